/*
 * Turns a server JSON reply into a list of cloud file entries. Either parse overload checks the
 * reply's errCode against the success code. On success it writes the data value back to JSON and
 * hands it to jsonToBean, which builds one CloudBaseInfo per array element. On failure only the
 * error message is copied.
 */
package com.dortarex.mixin.clound.bean;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.bean.BeanUtil;
import com.dortarex.mixin.app.bean.base.Base;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.net.AppClient;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.db.CloudFilesDb;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloudBeanList extends Base
{

	private static final long			serialVersionUID	= 1005592531460732172L;

	private static CloudFilesDb cfDb = new CloudFilesDb(AppContext.getApplication());

	List<CloudBaseInfo> cloundBeanList = new ArrayList<CloudBaseInfo>();
	
	/**
	 * Reads the whole stream into text first. If the map is null or has no errCode, the result is
	 * an empty list with neither a code nor a message set.
	 */
	public static CloudBeanList parse(AppContext ac, InputStream inputStream)
			throws AppException
	{
		String result = AppClient.convertStream2String(ac, inputStream);
		CloudBeanList cloudBeanList = new CloudBeanList();
		Map<?, ?> resultMap = JsonUtil.json2Map(result);
		if (resultMap != null && resultMap.get("errCode") != null)
		{
			String code = (String) resultMap.get("errCode");
			if (code.equals(UIConfig.JSON_SUCCESS_CODE))
			{
				// If data serializes to an empty string, the empty list made above is kept and
				// still receives the success code.
				String json=JsonUtil.object2Json(resultMap.get("data"));
				if(StringUtils.isNotEmpty(json))
					cloudBeanList=jsonToBean(json);
				// Only the success path sets the error code; the failure branch sets only the
				// message.
				cloudBeanList.setErrorCode(code);
			} else
			{
				cloudBeanList.setErrorMsg((String) resultMap.get("errMessage"));
			}
			resultMap.clear();
		}
		return cloudBeanList;
	}
	/**
	 * Same flow as the stream overload, except the raw string first passes through
	 * BeanUtil.checkResult and that output is what gets parsed.
	 */
	public static CloudBeanList parse(AppContext ac, String result)
			throws AppException
	{
		String result1 = BeanUtil.checkResult(ac, result);
		CloudBeanList cloudBeanList = new CloudBeanList();
		Map<?, ?> resultMap = JsonUtil.json2Map(result1);
		if (resultMap != null && resultMap.get("errCode") != null)
		{
			String code = (String) resultMap.get("errCode");
			if (code.equals(UIConfig.JSON_SUCCESS_CODE))
			{
				String json=JsonUtil.object2Json(resultMap.get("data"));
				if(StringUtils.isNotEmpty(json))
					cloudBeanList=jsonToBean(json);
				cloudBeanList.setErrorCode(code);
			} else
			{
				cloudBeanList.setErrorMsg((String) resultMap.get("errMessage"));
			}
			resultMap.clear();
		}
		return cloudBeanList;
	}
	
	/**
	 * Each element is written back to JSON and reparsed as a map so its fields can be read by key.
	 * A null or empty input gives an empty list.
	 */
	public static CloudBeanList jsonToBean(String data){
		CloudBeanList cloudBeanList = new CloudBeanList();
		if(StringUtils.isNotEmpty(data)) 
			{
			List<Object> dataList = JsonUtil.json2List(data);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < dataList.size(); i++)
			{
				Map<?, ?> dataMap = JsonUtil
						.json2Map(JsonUtil.object2Json(dataList.get(i)));
				
				CloudBaseInfo cloudBean = new CloudBaseInfo(false);
				
				// Numbers are read as Double and cast down, dropping any fraction: fileID 12.0
				// becomes 12 and fileSize 2048.0 becomes 2048. A missing key leaves that field
				// unset.
				if (dataMap.get("fileID") != null)
				{
					double fileId = (Double) dataMap.get("fileID");
					cloudBean.setFileID((long)fileId);
				}

				if (dataMap.get("fileType") != null)
				{
					double fileType = (Double) dataMap.get("fileType");
					cloudBean.setType((int) fileType);
				}
				
				if (dataMap.get("fileName") != null)
				{
					cloudBean.setName((String) dataMap.get("fileName"));
				}
				
				// The file-type category is derived from the name only for entries whose type
				// equals the File value and whose name is not empty.
				if (!"".equals(cloudBean.getName()) && cloudBean.getType()==EnumType.CloundFolderFile.File.value)
				{
					cloudBean.setFileType(ImageTypeIcon.getFileType(cloudBean.getName()));
				}
				
				if (dataMap.get("thumb") != null)
				{
					String fileTumb = (String) dataMap.get("thumb");
					cloudBean.setFileThumb(fileTumb);
				}

				// 文件大小
				if (dataMap.get("fileSize") != null)
				{
					double fileSize = (Double) dataMap.get("fileSize");
					cloudBean.setSize((long)fileSize);
				}

				// 上传时间
				if (dataMap.get("updateTime") != null)
				{
					double createTime = (Double) dataMap.get("updateTime");
					cloudBean.setTime((long)createTime);
				}
				// 获取 randomKey
				if (dataMap.get("key") != null)
				{
					String updateTime = (String) dataMap.get("key");
					cloudBean.setRandom_key(updateTime);
				}
				
				if (dataMap.get("downloadUrl") != null)
				{
					String downloadUrl = (String) dataMap.get("downloadUrl");
					cloudBean.setServerPath(downloadUrl);
				}
				// Every entry is tagged as coming from cloud files, whatever the data holds.
				cloudBean.setFrom_type(EnumType.SafeFileFromType.CloudFiles.value);

				cloudBeanList.getCloundBeanList().add(cloudBean);
			
			}
		}
		return cloudBeanList;
	}
	public List<CloudBaseInfo> getCloundBeanList()
	{
		return cloundBeanList;
	}
	public void setCloundBeanList(List<CloudBaseInfo> cloundBeanList)
	{
		this.cloundBeanList = cloundBeanList;
	}
	/**
	 * 本地下载地址
	 */
	private String fileLocalPath(String downloadUrl){
		String localPath= "https://files.example/"+downloadUrl;
		
		return "";
	}


}
