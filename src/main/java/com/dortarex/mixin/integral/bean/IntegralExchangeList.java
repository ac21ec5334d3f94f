/*
 * Turns a server JSON reply into the list of items that credits can be exchanged for, together
 * with the reply's error code and message. The two parse overloads differ only in how they obtain
 * the text. Both check errCode and, on success, descend into data and then data.list,
 * re-serializing each level before parsing it again. jsonToBean maps every array element to an
 * IntegralExchange, copying the text fields and truncating the numeric ones. A missing level gives
 * an empty list; a failing code gives an empty list that carries errMessage.
 */
package com.dortarex.mixin.integral.bean;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.bean.BeanUtil;
import com.dortarex.mixin.app.bean.base.Base;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.net.AppClient;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Description: 积分兑换列表类
 */
public class IntegralExchangeList extends Base {

    private static final long serialVersionUID = -8150405272290223670L;

    /**
     * Starts empty, so a reply with no list still yields a usable collection; setExchanges swaps
     * in the caller's reference.
     */
    private List<IntegralExchange> exchanges = new ArrayList<IntegralExchange>();

    public List<IntegralExchange> getExchanges() {
        return exchanges;
    }

    public void setExchanges(List<IntegralExchange> exchanges) {
        this.exchanges = exchanges;
    }

    /**
     * Converts the stream to text through AppClient before any parsing.
     */
    public static IntegralExchangeList parse(AppContext ac, InputStream inputStream) throws AppException {
        String result = AppClient.convertStream2String(ac, inputStream);
        IntegralExchangeList list_tmp = new IntegralExchangeList();
        Map<?, ?> resultMap = JsonUtil.json2Map(result);
        if (resultMap != null) {
            // The reply's errCode is read as a String. Whether it matches
            // UIConfig.JSON_SUCCESS_CODE decides between reading data and keeping errMessage.
            String code = (String) resultMap.get("errCode");
            if (code.equals(UIConfig.JSON_SUCCESS_CODE)) {
                String json = JsonUtil.object2Json(resultMap.get("data"));
                if (StringUtils.isNotEmpty(json)) {
                    Map<?, ?> listMap = JsonUtil.json2Map(json);
                    if (listMap != null) {
                        // data.list is serialized back to JSON so jsonToBean can parse it as an
                        // array. An empty result keeps the empty placeholder.
                        String json_list = JsonUtil.object2Json(listMap.get("list"));
                        if (StringUtils.isNotEmpty(json_list)) {
                            list_tmp = jsonToBean(json_list);
                        }
                    }
                }
            } else {
                list_tmp.setErrorMsg((String) resultMap.get("errMessage"));
            }
            // Set after jsonToBean may have replaced the placeholder, so the code lands on the
            // object actually returned.
            list_tmp.setErrorCode(code);
            resultMap.clear();
        }
        return list_tmp;
    }

    /**
     * Differs from the stream overload only in passing the text through BeanUtil.checkResult
     * first.
     */
    public static IntegralExchangeList parse(AppContext ac, String result) throws AppException {
        result = BeanUtil.checkResult(ac, result);
        IntegralExchangeList list_tmp = new IntegralExchangeList();
        Map<?, ?> resultMap = JsonUtil.json2Map(result);
        if (resultMap != null) {
            String code = (String) resultMap.get("errCode");
            if (code.equals(UIConfig.JSON_SUCCESS_CODE)) {
                String json = JsonUtil.object2Json(resultMap.get("data"));
                if (StringUtils.isNotEmpty(json)) {
                    Map<?, ?> listMap = JsonUtil.json2Map(json);
                    if (listMap != null) {
                        String json_list = JsonUtil.object2Json(listMap.get("list"));
                        if (StringUtils.isNotEmpty(json_list)) {
                            list_tmp = jsonToBean(json_list);
                        }
                    }
                }
            } else {
                list_tmp.setErrorMsg((String) resultMap.get("errMessage"));
            }
            list_tmp.setErrorCode(code);
            resultMap.clear();
        }
        return list_tmp;
    }

    /**
     * Each array element is round-tripped through JSON into a map. Every element yields one
     * IntegralExchange, in array order, even when all its keys are missing; in that case the item
     * keeps whatever IntegralExchange starts with.
     */
    public static IntegralExchangeList jsonToBean(String data) {
        IntegralExchangeList list = new IntegralExchangeList();
        if (StringUtils.isNotEmpty(data)) {
            List<Object> dataList = JsonUtil.json2List(data);
            for (int i = 0; i < dataList.size(); i++) {
                Map<?, ?> dataMap = JsonUtil.json2Map(JsonUtil.object2Json(dataList.get(i)));
                IntegralExchange exchange = new IntegralExchange();
                if (dataMap.get("id") != null) {
                    // JSON numbers arrive as Double and are truncated toward zero when narrowed to
                    // long, so 25.9 becomes 25. A non-Double value throws ClassCastException.
                    double a = (double) dataMap.get("id");
                    exchange.setId((long) a);
                }
                if (dataMap.get("name") != null) {
                    String a = (String) dataMap.get("name");
                    exchange.setName(a);

                }
                if (dataMap.get("picture") != null) {
                    String a = (String) dataMap.get("picture");
                    exchange.setPicture(a);
                }
                if (dataMap.get("link") != null) {
                    String a = (String) dataMap.get("link");
                    exchange.setLink(a);
                }
                if (dataMap.get("category") != null) {
                    String a = (String) dataMap.get("category");
                    exchange.setCategory(a);
                }
                if (dataMap.get("price") != null) {
                    // Price, stock number and used count go through the same Double-to-long
                    // truncation as id; for example, a price of 500.0 is stored as 500.
                    double a = (double) dataMap.get("price");
                    exchange.setPrice((long) a);
                }

                if (dataMap.get("number") != null) {
                    double a = (double) dataMap.get("number");
                    exchange.setNumber((long) a);
                }
                if (dataMap.get("used") != null) {
                    double a = (double) dataMap.get("used");
                    exchange.setUsed((long) a);
                }
                list.getExchanges().add(exchange);
            }
        }
        return list;
    }

}
