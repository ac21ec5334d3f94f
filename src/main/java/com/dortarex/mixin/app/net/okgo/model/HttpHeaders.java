/*
 * Ordered map from header name to value. Putting a name that already exists replaces its value but
 * keeps its first position, as LinkedHashMap does, and merging a null set does nothing.
 */
package com.dortarex.mixin.app.net.okgo.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * 请求头，按加入顺序保存；同名的后加入者覆盖先加入者
 */
public class HttpHeaders implements Serializable {
    private static final long serialVersionUID = 8458647755751403873L;

    public LinkedHashMap<String, String> headersMap = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        headersMap.put(key, value);
    }

    public void put(HttpHeaders headers) {
        if (headers != null) {
            headersMap.putAll(headers.headersMap);
        }
    }
}
