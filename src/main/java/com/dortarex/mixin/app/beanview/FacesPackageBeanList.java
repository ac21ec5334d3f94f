/*
 * Turns a server JSON reply into a list of FacesPackageBean, one for each element of the reply's
 * data array. The two parse overloads share envelope handling: on success they pass the
 * re-serialized data to jsonToBean, and on failure they store errMessage. In both cases errCode is
 * recorded afterwards. jsonToBean copies each known field only when its key is present and
 * converts JSON numbers from Double to long or int.
 */
package com.dortarex.mixin.app.beanview;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.bean.BeanUtil;
import com.dortarex.mixin.app.bean.FacesPackageBean;
import com.dortarex.mixin.app.bean.base.Base;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.net.AppClient;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FacesPackageBeanList extends Base{
	
	/**
	 * The field starts as an empty list, and the setter replaces the list instance rather than
	 * copying into it.
	 */
	List<FacesPackageBean> facesPackageList = new ArrayList<FacesPackageBean>();

	public List<FacesPackageBean> getFacesPackageList() {
		return facesPackageList;
	}

	public void setFacesPackageList(List<FacesPackageBean> facesPackageList) {
		this.facesPackageList = facesPackageList;
	}
	
	//解析json数据至bean
    public static FacesPackageBeanList parse(AppContext ac,InputStream istream) throws AppException {
        String result = AppClient.convertStream2String(ac, istream);
    	
        FacesPackageBeanList list_tmp = new FacesPackageBeanList();
         
        Map<?,?> resultMap = JsonUtil.json2Map(result);
         
        if (resultMap != null) {
            String code = (String) resultMap.get("errCode");
            // A reply without errCode leaves code null, and the equals call then throws
            // NullPointerException.
            if (code.equals(UIConfig.JSON_SUCCESS_CODE)) { 
                String json = JsonUtil.object2Json(resultMap.get("data"));
                if (StringUtils.isNotEmpty(json))
                	list_tmp = jsonToBean(json);
               
            } else {
                String errmsg = (String) resultMap.get("errMessage");
                list_tmp.setErrorMsg(errmsg);
            }
            // Runs on both branches, after jsonToBean may have replaced list_tmp, so the code is
            // set on the object that is returned.
            list_tmp.setErrorCode(code);
            resultMap.clear();
        }
        return list_tmp;
    }
	
    public static FacesPackageBeanList parse(AppContext ac,String result) throws AppException {
    	
    	// Apart from this BeanUtil.checkResult step, the body matches the stream overload.
    	result = BeanUtil.checkResult(ac,result);
    	
        FacesPackageBeanList list_tmp = new FacesPackageBeanList();
         
        Map<?,?> resultMap = JsonUtil.json2Map(result);
         
        if (resultMap != null) {
            String code = (String) resultMap.get("errCode");
            if (code.equals(UIConfig.JSON_SUCCESS_CODE)) { 
                String json = JsonUtil.object2Json(resultMap.get("data"));
                if (StringUtils.isNotEmpty(json))
                	list_tmp = jsonToBean(json);
               
            } else {
                String errmsg = (String) resultMap.get("errMessage");
                list_tmp.setErrorMsg(errmsg);
            }
            list_tmp.setErrorCode(code);
            resultMap.clear();
        }
        return list_tmp;
    }
    
    public static FacesPackageBeanList jsonToBean(String json) {
		
        FacesPackageBeanList list = new FacesPackageBeanList();
        if (StringUtils.isNotEmpty(json)) {
        	
            List<Object> packageList = JsonUtil.json2List(json);
            
            for (int i = 0; i < packageList.size(); i++) {
                
            	// Each element is written back to JSON and read again as a map before its fields
            	// are read.
            	Map<?,?> map = JsonUtil.json2Map(JsonUtil.object2Json(packageList.get(i)));
            	
            	FacesPackageBean face = new FacesPackageBean();
                
            	
			if (map.get("id") != null){
                // JSON numbers are read as Double and truncated, so 42.0 becomes 42.
                double ddoubel = (Double) map.get("id");
                face.setId((long) ddoubel);
            }
			if (map.get("isVip") != null){
                double ddoubel = (Double) map.get("isVip");
                // isVip is narrowed to int, so 1.0 becomes 1.
                face.setIsVip((int) ddoubel);
            }
			if (map.get("nameZhCn") != null){
                String nameZhCn = (String) map.get("nameZhCn");
                face.setNameZhCn(nameZhCn);
            }
            if (map.get("detailEn") != null)
                face.setDetailEn((String) map.get("detailEn"));
            if (map.get("detailZhCn") != null)
            	face.setDetailZhCn((String) map.get("detailZhCn"));
            if (map.get("detailZhHant") != null)
            	face.setDetailZhHant((String) map.get("detailZhHant"));
            if (map.get("nameZhHant") != null)
            	face.setNameZhHant((String) map.get("nameZhHant"));
            if (map.get("nameEn") != null){
				String nameEn = (String) map.get("nameEn");
                face.setNameEn(nameEn);
            }
            if (map.get("icons") != null){
				String icons = (String) map.get("icons");
				face.setIcons(icons);
			}
            if (map.get("download") != null){
                String  download = (String) map.get("download");
                face.setDownload(download);
            }
            if (map.get("downloadFlag") != null){
                // Only the presence of downloadFlag matters: its value is never read, and any
                // present flag sets the status to FileControlStatus.NOT.
                face.setDownloadStatus(EnumType.FileControlStatus.NOT.value);
            }
            if (map.get("updateTime") != null){
				double updateTime = (Double) map.get("updateTime");
				// Unlike the contact parser, the time is truncated but not multiplied by 1000, so
				// 1500000000.0 is stored as 1500000000.
				face.setUpdateTime((long)updateTime);
			}

			// Every element adds a package, even when none of the keys above were present.
			list.getFacesPackageList().add(face);

				map.clear();
			}
        }

        return list;
    }

}
