/*
 * Turns a server reply into a list of FriendCircleFile objects and a comma-joined string of their
 * fileIDs. Both parse overloads read the same envelope: first errCode, then on success the data
 * field is turned back into JSON text and handed to jsonToBean; otherwise errMessage is kept. The
 * stream overload first reads the stream to text, and the string overload first passes it through
 * BeanUtil.checkResult. jsonToBean copies each known key of every array element into a new
 * FriendCircleFile.
 */
package com.dortarex.mixin.friend.bean;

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

public class FriendCircleFileList extends Base {

	private static final long serialVersionUID = -6219685070609469389L;
	
	/**
	 * A plain ArrayList, so two entries with the same fileID are both kept.
	 */
	private List<FriendCircleFile> FCList = new ArrayList<FriendCircleFile>();
	/**
	 * Stays empty until jsonToBean sets it; files 7 and 9 give "7,9".
	 */
	private String FCIds = "";

	public String getFCIds() {
		return FCIds;
	}

	public void setFCIds(String FCIds) {
		this.FCIds = FCIds;
	}

	public List<FriendCircleFile> getFCList() {
		return FCList;
	}

	public void setFCList(List<FriendCircleFile> fCList) {
		this.FCList = fCList;
	}

	public static FriendCircleFileList parse(AppContext ac, InputStream inputStream)throws AppException {
		String result = AppClient.convertStream2String(ac, inputStream);
		FriendCircleFileList FClist_tmp = new FriendCircleFileList();
		Map<?, ?> resultMap = JsonUtil.json2Map(result);

		// 数据非空判断
		if(resultMap != null){
			String code = (String) resultMap.get("errCode");
			if (code.equals(UIConfig.JSON_SUCCESS_CODE)) {// 表示执行操作成功
				// Whatever JSON type data holds is serialised back to text so jsonToBean can parse
				// it as a list.
				String json = JsonUtil.object2Json(resultMap.get("data"));// 获取数据json对象的字符串
				if(StringUtils.isNotEmpty(json)){
					// Replaces the empty instance, so the error code set below lands on the parsed
					// result.
					FClist_tmp = FriendCircleFileList.jsonToBean(json);
				}
			}else{
				// On failure the list stays empty and carries the server message.
				FClist_tmp.setErrorMsg((String)resultMap.get("errMessage"));
			}
			// Placed after the branch so that success and failure both carry the code.
			FClist_tmp.setErrorCode(code);

			resultMap.clear();
		}
		// If the text did not become a map, an empty list with no error code comes back.
		return FClist_tmp;
	}
	public static FriendCircleFileList parse(AppContext ac, String result)throws AppException {
		// The text returned by checkResult replaces the argument before parsing; the rest matches
		// the stream overload.
		result = BeanUtil.checkResult(ac, result);
		FriendCircleFileList FClist_tmp = new FriendCircleFileList();
		Map<?, ?> resultMap = JsonUtil.json2Map(result);

		// 数据非空判断
		if(resultMap != null){
			String code = (String) resultMap.get("errCode");
			if (code.equals(UIConfig.JSON_SUCCESS_CODE)) {// 表示执行操作成功
				String json = JsonUtil.object2Json(resultMap.get("data"));// 获取数据json对象的字符串
				if(StringUtils.isNotEmpty(json)){
					FClist_tmp = FriendCircleFileList.jsonToBean(json);
				}
			}else{
				FClist_tmp.setErrorMsg((String)resultMap.get("errMessage"));
			}
			FClist_tmp.setErrorCode(code);

			resultMap.clear();
		}
		return FClist_tmp;
	}

	/**
	 * json转圈子文件列表
	 *
	 * @param data
	 */
	public static FriendCircleFileList jsonToBean(String data) {
		// Never returns null: for empty input the list is empty and FCIds keeps its initial empty
		// text.
		FriendCircleFileList friendCircleFiles = new FriendCircleFileList();
		if (StringUtils.isNotEmpty(data)) {
			List<Object> dataList = JsonUtil.json2List(data);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < dataList.size(); i++) {
				// Each element is serialised and parsed again to obtain a map of its keys.
				Map<?, ?> dataMap = JsonUtil.json2Map(JsonUtil.object2Json(dataList.get(i)));
				FriendCircleFile friendCircleFile = new FriendCircleFile();
				if (dataMap.get("fileID") != null) {
					// Numbers arrive as Double and are narrowed with a cast, so 12.0 becomes 12
					// and any fraction is dropped.
					double fileID = (Double) dataMap.get("fileID");
					friendCircleFile.setFileID((long) fileID);
				}
				if (dataMap.get("filePath") != null) {
					String filePath = (String) dataMap.get("filePath");
					friendCircleFile.setFilePath(filePath);
				}
				if (dataMap.get("fileName") != null) {
					String fileName = (String) dataMap.get("fileName");
					friendCircleFile.setFileName(fileName);
				}
				if(dataMap.get("fileSize") !=null){
					double fileSize=(Double)dataMap.get("fileSize");
					friendCircleFile.setFileSize((long)fileSize);
				}
				if(dataMap.get("deleteTime") !=null){
					double deleteTime=(Double)dataMap.get("deleteTime");
					friendCircleFile.setDeleteTime((long)deleteTime);
				}
				if(dataMap.get("createTime") !=null){
					double createTime=(Double)dataMap.get("createTime");
					friendCircleFile.setCreateTime((long)createTime);
				}
				if(dataMap.get("downloadNumber") !=null){
					String downloadNumber= String.valueOf(dataMap.get("downloadNumber"));
					friendCircleFile.setDownloadNumber(downloadNumber);
				}
				if (dataMap.get("createUserID") != null) {
					double createUserID = (Double) dataMap.get("createUserID");
					friendCircleFile.setCreateUserID((long) createUserID);
				}
				if (dataMap.get("createUserName") != null) {
					friendCircleFile.setCreateUserName((String) dataMap.get("createUserName"));
				}
				if (dataMap.get("createUserNicheng") != null) {
					friendCircleFile.setCreateUserNicheng((String) dataMap.get("createUserNicheng"));
				}
				if (dataMap.get("createUserAvatar") != null) {
					friendCircleFile.setCreateUserAvatar((String) dataMap.get("createUserAvatar"));
				}
				if(dataMap.get("groupMark") !=null){
					String groupMark=(String) dataMap.get("groupMark");
					friendCircleFile.setGroupMark(groupMark);
				}
				if(dataMap.get("effectDay") !=null){
					String effectDay=(String) dataMap.get("effectDay");
					friendCircleFile.setEffectDay(effectDay);
				}
				if(dataMap.get("key") !=null){
					String key=(String) dataMap.get("key");
					friendCircleFile.setKey(key);
				}
				if(dataMap.get("fileType") !=null){
					double fileType=(Double) dataMap.get("fileType");
					friendCircleFile.setFileType((int)fileType);
				}
				if(dataMap.get("downloadUrl") !=null){
					String downloadUrl=(String) dataMap.get("downloadUrl");
					friendCircleFile.setDownloadPath(downloadUrl);
				}

				// Appended for every element, reading 0 when fileID was absent. A comma follows
				// all but the last ID, so IDs 3, 5 and 8 give "3,5,8".
				sb.append(friendCircleFile.getFileID());
				if(i !=(dataList.size()-1)){
					sb.append(",");
				}
				friendCircleFiles.getFCList().add(friendCircleFile);
			}
			friendCircleFiles.setFCIds(sb.toString());
		}

		return friendCircleFiles;
	}

}
