/*
 * Turns a server JSON reply into a list of credit history entries, together with the reply's error
 * code and message. Both parse overloads read errCode and, on success, descend into data and then
 * data.list, re-serializing each level to JSON before parsing it again. The array found there goes
 * to jsonToBean, which builds one IntegralDetail per element. A missing level leaves the list
 * empty; a failing code also leaves it empty and records errMessage instead.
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
 * Description: 用户积分明细列表
 */
public class IntegralDetailList extends Base {

    private static final long serialVersionUID = -5438015576956218660L;

    /**
     * Starts empty, so a reply with no list still yields a usable, empty collection.
     */
    private List<IntegralDetail> details = new ArrayList<>();

    public List<IntegralDetail> getDetails() {
        return details;
    }

    public void setDetails(List<IntegralDetail> details) {
        this.details = details;
    }

    /**
     * Reads the whole stream into text through AppClient, then follows the same steps as the
     * String overload.
     */
    public static IntegralDetailList parse(AppContext ac, InputStream inputStream) throws AppException {
        String result = AppClient.convertStream2String(ac, inputStream);

        IntegralDetailList list_tmp = new IntegralDetailList();
        Map<?, ?> resultMap = JsonUtil.json2Map(result);
        if (resultMap != null) {
            String code = (String) resultMap.get("errCode");
            // The reply must carry errCode as a string. Whether it matches
            // UIConfig.JSON_SUCCESS_CODE alone decides between reading data and keeping
            // errMessage.
            if (code.equals(UIConfig.JSON_SUCCESS_CODE)) {
                String json = JsonUtil.object2Json(resultMap.get("data"));
                if (StringUtils.isNotEmpty(json)) {
                    Map<?, ?> listMap = JsonUtil.json2Map(json);
                    if (listMap != null) {
                        String json_list = JsonUtil.object2Json(listMap.get("list"));
                        if (StringUtils.isNotEmpty(json_list)) {
                            // Replaces the empty placeholder with a fresh object, which is why the
                            // error code is set further down rather than earlier.
                            list_tmp = jsonToBean(json_list);
                        }
                    }
                }
            } else {
                list_tmp.setErrorMsg((String) resultMap.get("errMessage"));
            }
            // Runs on both paths and after any replacement above, so the returned object carries
            // the reply's code whenever the top-level map parsed.
            list_tmp.setErrorCode(code);
            resultMap.clear();
        }
        return list_tmp;
    }

    /**
     * Same steps as the stream overload, except the text first passes through BeanUtil.checkResult
     * and parsing uses the string it returns.
     */
    public static IntegralDetailList parse(AppContext ac, String result) throws AppException {
        result = BeanUtil.checkResult(ac, result);

        IntegralDetailList list_tmp = new IntegralDetailList();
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
     * Expects a JSON array. Each element is turned back into JSON and parsed as a map so its
     * fields can be read by key. Keys that are absent or null leave that field of the
     * IntegralDetail unset. Every element adds one entry, in array order, even when all its keys
     * are missing.
     */
    public static IntegralDetailList jsonToBean(String data) {
        IntegralDetailList list = new IntegralDetailList();
        if (StringUtils.isNotEmpty(data)) {
            List<Object> dataList = JsonUtil.json2List(data);
            for (int i = 0; i < dataList.size(); i++) {
                Map<?, ?> dataMap = JsonUtil.json2Map(JsonUtil.object2Json(dataList.get(i)));
                IntegralDetail detail = new IntegralDetail();
                if (dataMap.get("id") != null) {
                    // Numbers are read as Double and truncated toward zero: an id of 1024.0
                    // becomes 1024, and 3.7 would become 3. A value of any other type throws
                    // ClassCastException.
                    double a = (double) dataMap.get("id");
                    detail.setId((long) a);
                }
                if (dataMap.get("change_type") != null) {
                    double a = (double) dataMap.get("change_type");
                    detail.setChange_type((int) a);
                }
                if (dataMap.get("credits") != null) {
                    double a = (double) dataMap.get("credits");
                    detail.setCredits((long) a);
                }
                if (dataMap.get("content") != null) {
                    String a = (String) dataMap.get("content");
                    detail.setContent(a);
                }
                if (dataMap.get("created_at") != null) {
                    String a = (String) dataMap.get("created_at");
                    detail.setCreated_at(a);
                }
                list.getDetails().add(detail);
            }
        }
        return list;
    }
}
