/*
 * Collects request parameters for BaseRequest.generateRequestBody, with text values and files each
 * kept as an ordered list per key, so adding a key again appends rather than replaces.
 */
package com.dortarex.mixin.app.net.okgo.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 请求参数：普通参数和文件参数，按加入顺序保存
 */
public class HttpParams implements Serializable {
    private static final long serialVersionUID = 7369819159227055048L;

    /** 普通的键值对参数 */
    public LinkedHashMap<String, List<String>> urlParamsMap = new LinkedHashMap<String, List<String>>();

    /** 文件的键值对参数 */
    public LinkedHashMap<String, List<File>> fileParamsMap = new LinkedHashMap<String, List<File>>();

    public void put(String key, String value) {
        List<String> values = urlParamsMap.get(key);
        if (values == null) {
            values = new ArrayList<String>();
            urlParamsMap.put(key, values);
        }
        values.add(value);
    }

    /**
     * The key is created even when files is empty; BaseRequest treats an empty list as no file, so
     * the body stays a plain form.
     */
    public void putFileParams(String key, List<File> files) {
        List<File> values = fileParamsMap.get(key);
        if (values == null) {
            values = new ArrayList<File>();
            fileParamsMap.put(key, values);
        }
        values.addAll(files);
    }
}
