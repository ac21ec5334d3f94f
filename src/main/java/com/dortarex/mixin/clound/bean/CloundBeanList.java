/*
 * Turns a cloud file-listing response into a list of CloudBaseInfo entries. parse reads the stream
 * as text and checks the "errCode" field against the success code. On success it serializes "data"
 * back to JSON and hands it to jsonToBean, which builds one entry per array element. On failure it
 * keeps only the server's message.
 */
package com.dortarex.mixin.clound.bean;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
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

public class CloundBeanList extends Base {

	private static final long serialVersionUID = 1005592531460732172L;

	private static CloudFilesDb cfDb=new CloudFilesDb(AppContext.getApplication());

	List<CloudBaseInfo> cloundBeanList = new ArrayList<CloudBaseInfo>();

	public List<CloudBaseInfo> getCloundBeanList() {
		return cloundBeanList;
	}

	public void setCloundBeanList(List<CloudBaseInfo> cloundBeanList) {
		this.cloundBeanList = cloundBeanList;
	}

	/**
	 * When the response can't be read as a map or has no errCode, the result is an empty list with
	 * neither error code nor message set.
	 */
	public static CloundBeanList parse(AppContext ac, InputStream inputStream)
			throws AppException {
		String result = AppClient.convertStream2String(ac, inputStream);
		CloundBeanList cloundBeanList = new CloundBeanList();
		Map<?, ?> resultMap = JsonUtil.json2Map(result);
		if (resultMap != null && resultMap.get("errCode") != null) {
			// The cast expects errCode to arrive as a JSON string; a number there would fail with
			// a ClassCastException.
			String code = (String) resultMap.get("errCode");
			if (code.equals(UIConfig.JSON_SUCCESS_CODE)) {
				// "data" has already been parsed into objects, so it is written back to JSON text
				// because jsonToBean takes a string.
				String json = JsonUtil.object2Json(resultMap.get("data"));
				if (StringUtils.isNotEmpty(json)) {
					// This replaces the empty list made above, so the error code set next lands on
					// the parsed list.
					cloundBeanList = jsonToBean(json);
				}
				// The error code is set on success even when "data" is empty, so callers can tell
				// an empty listing from a failed one.
				cloundBeanList.setErrorCode(code);
			} else {
				cloundBeanList.setErrorMsg((String) resultMap.get("errMessage"));
			}
			resultMap.clear();
		}
		return cloundBeanList;
	}

	public static CloundBeanList jsonToBean(String data) {
		CloundBeanList cloundBeanList = new CloundBeanList();

		if (StringUtils.isNotEmpty(data)) {
			List<Object> dataList = JsonUtil.json2List(data);

			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < dataList.size(); i++) {
				Map<?, ?> dataMap = JsonUtil.json2Map(JsonUtil
						.object2Json(dataList.get(i)));

				CloudBaseInfo cloundBean = new CloudBaseInfo(false);

				// Numeric fields are expected to arrive as Double and are then narrowed, e.g.
				// 12345.0 becomes fileID 12345.
				if (dataMap.get("fileID") != null) {
					double fileId = (Double) dataMap.get("fileID");
					cloundBean.setFileID((long) fileId);
				}
				if (dataMap.get("fileType") != null) {
					double fileType = (Double) dataMap.get("fileType");
					cloundBean.setType((int) fileType);
				}
				if (dataMap.get("fileName") != null) {
					cloundBean.setName((String) dataMap.get("fileName"));
				}
				// This must follow the name and type setters. Only entries typed as files with a
				// non-empty name get an icon type derived from the name.
				if(!"".equals(cloundBean.getName())&&cloundBean.getType()==EnumType.CloundFolderFile.File.value){
					
					cloundBean.setFileType(ImageTypeIcon.getFileType(cloundBean.getName()));
				}
				if (dataMap.get("thumb") != null) {
					String fileTumb= (String) dataMap.get("thumb");
					cloundBean.setFileThumb(fileTumb);
				}
				if (dataMap.get("fileSize") != null) {
					double fileSize = (Double) dataMap.get("fileSize");
					cloundBean.setSize((long) fileSize);
				}
				if (dataMap.get("updateTime") != null) {
					double createTime = (Double) dataMap.get("updateTime");
					cloundBean.setTime((long) createTime);
				}
				// The "key" field is stored as the entry's random key.
				if (dataMap.get("key") != null) {
					String updateTime = (String) dataMap.get("key");
					cloundBean.setRandom_key(updateTime);
				}
				if (dataMap.get("downloadUrl") != null) {
					String downloadUrl = (String) dataMap.get("downloadUrl");
					cloundBean.setServerPath(downloadUrl);
				}
				// Every entry is tagged as coming from the cloud files source, whatever the
				// response holds.
				cloundBean.setFrom_type(EnumType.SafeFileFromType.CloudFiles.value);

				cloundBeanList.getCloundBeanList().add(cloundBean);

			}
		}

		return cloundBeanList;
	}

	@SuppressWarnings("unused")
	private String fileLocalPath(String url) {
		String tmepUrl = "http://api.cloud.example/" + url;
		return "";
	}

}
