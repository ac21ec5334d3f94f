/*
 * Turns server replies into Result objects. The two map-based parse methods read a JSON object
 * whose errCode decides whether its data becomes the value or its errMessage becomes the error
 * text. The two list-based methods read a JSON array and set a success or failure code themselves.
 * The error code and the value are held by Base and filled through its setters.
 */
package com.dortarex.mixin.app.bean;

import android.annotation.SuppressLint;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.bean.base.Base;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.net.AppClient;
import com.dortarex.mixin.app.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**   
 * 返同结果实体基类，包含错误码和错误信息
 * 
 */
@SuppressLint("DefaultLocale") 
public class Result extends Base{

	private static final long serialVersionUID = -6647609470813864105L;
	private String errorMessage="";
	  
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	/**
	 * Formats the error code held by Base together with this class's errorMessage field.
	 */
	public String toString() {
        return String.format("RESULT: CODE:%s,MSG:%s", errorCode, errorMessage);
    }
	
	public static Result parse(AppContext ac, InputStream inputStream){   		
		Result res = new Result();
        String result = AppClient.convertStream2String(ac, inputStream); 
        Map<?, ?> resultMap=JsonUtil.json2Map(result);
        // When the text cannot be turned into a map, the Result is returned with no code and no
        // value set.
        if(null != resultMap){
        	String code = (String)resultMap.get("errCode");
        	res.setErrorCode(code);
        	if(UIConfig.JSON_SUCCESS_CODE.equals(code)){
        		res.setValue(resultMap.get("data"));
        	}else{
        		res.setErrorMsg((String)resultMap.get("errMessage"));
        	}
        	// Clearing empties only the map; the data object already passed to setValue stays
        	// referenced by res.
        	resultMap.clear();
        }
        return res;
	}
	
	public static Result parse(AppContext ac, String result){
		Result res = new Result();
		// Runs the text through BeanUtil.checkResult before parsing; after that, the steps match
		// the stream version.
		result = BeanUtil.checkResult(ac, result);
        Map<?, ?> resultMap=JsonUtil.json2Map(result);
        if(null != resultMap){
        	String code = (String)resultMap.get("errCode");
        	res.setErrorCode(code);
        	if(UIConfig.JSON_SUCCESS_CODE.equals(code)){
        		res.setValue(resultMap.get("data"));
        	}else{
        		res.setErrorMsg((String)resultMap.get("errMessage"));
        	}
        	resultMap.clear();
        }
        return res;
	}
	
	public static Result parse(InputStream is){   		
		Result res = new Result();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
    	try {    		
    		// A null stream gives the failure code and no value.
    		if(null != is){
    			byte[] buffer = new byte[1024]; 
                int len = -1; 
                while((len = is.read(buffer)) != -1){ 
                   out.write(buffer, 0, len); 
                } 
                // new String(byte[]) decodes with the platform default charset.
                String ipAddress = new String(out.toByteArray());
                List<Object> ipList = JsonUtil.json2List(ipAddress);
                
                res.setValue(ipList);
				res.setErrorCode(UIConfig.JSON_SUCCESS_CODE);
    		}else{
				res.setErrorCode(UIConfig.JSON_FAILURE_CODE);
    		}
    		
		} catch (IOException e) {
			e.printStackTrace();
			res.setErrorCode(UIConfig.JSON_FAILURE_CODE);
		}finally{
			// Only the local buffer is closed here; the input stream is left open for the caller.
			try {
				out.close();				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}    	
        return res;
	}
	
	public static Result parse(String ipAddress){		
		Result res = new Result();		
		// If json2List throws, setValue is never reached, so the Result carries the failure code
		// and no value.
		try{
			List<Object> ipList = JsonUtil.json2List(ipAddress);
            
            res.setValue(ipList);
			res.setErrorCode(UIConfig.JSON_SUCCESS_CODE);
		}catch(Exception e){
			e.printStackTrace();
			res.setErrorCode(UIConfig.JSON_FAILURE_CODE);
		}
		
        return res;
	}
}
