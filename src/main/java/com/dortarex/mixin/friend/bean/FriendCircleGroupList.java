/*
 * Turns a server reply into a list of FriendCircleGroup objects and a comma-joined string of their
 * relationIDs, using the same errCode, errMessage and data envelope as FriendCircleFileList.
 * jsonToBean accepts an array, or a single object when the list parse gives null. jsonToBeanSingle
 * maps the keys of one group and returns null for empty text. jsonToBean leaves such null results
 * out of both the list and FCIds.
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

public class FriendCircleGroupList extends Base {

	private static final long serialVersionUID = -6219685070609469389L;
	
	/**
	 * Filled in response order by jsonToBean; it is a plain ArrayList, so repeated relationIDs are
	 * kept.
	 */
	private List<FriendCircleGroup> FCList = new ArrayList<FriendCircleGroup>();
	/**
	 * Holds joined relationIDs, not groupIDs, and stays empty when no group was built.
	 */
	private String FCIds = "";

	public String getFCIds() {
		return FCIds;
	}

	public void setFCIds(String FCIds) {
		this.FCIds = FCIds;
	}

	public List<FriendCircleGroup> getFCList() {
		return FCList;
	}

	public void setFCList(List<FriendCircleGroup> fCList) {
		this.FCList = fCList;
	}

	public static FriendCircleGroupList parse(AppContext ac, InputStream inputStream)throws AppException {
		String result = AppClient.convertStream2String(ac, inputStream);
		FriendCircleGroupList FClist_tmp = new FriendCircleGroupList();
		Map<?, ?> resultMap = JsonUtil.json2Map(result);

		// 数据非空判断
		if(resultMap != null){
			String code = (String) resultMap.get("errCode");
			// On success data is serialised back to text for jsonToBean; on failure the list stays
			// empty and carries errMessage.
			if (code.equals(UIConfig.JSON_SUCCESS_CODE)) {// 表示执行操作成功
				String json = JsonUtil.object2Json(resultMap.get("data"));// 获取数据json对象的字符串
				if(StringUtils.isNotEmpty(json)){
					FClist_tmp = FriendCircleGroupList.jsonToBean(json);
				}
			}else{
				FClist_tmp.setErrorMsg((String)resultMap.get("errMessage"));
			}
			// Set after the branch so both outcomes carry the code.
			FClist_tmp.setErrorCode(code);

			resultMap.clear();
		}
		return FClist_tmp;
	}
	public static FriendCircleGroupList parse(AppContext ac, String result)throws AppException {
		// The text from checkResult replaces the argument, and the parse then matches the stream
		// overload.
		result = BeanUtil.checkResult(ac, result);
		FriendCircleGroupList FClist_tmp = new FriendCircleGroupList();
		Map<?, ?> resultMap = JsonUtil.json2Map(result);

		// 数据非空判断
		if(resultMap != null){
			String code = (String) resultMap.get("errCode");
			if (code.equals(UIConfig.JSON_SUCCESS_CODE)) {// 表示执行操作成功
				String json = JsonUtil.object2Json(resultMap.get("data"));// 获取数据json对象的字符串
				if(StringUtils.isNotEmpty(json)){
					FClist_tmp = FriendCircleGroupList.jsonToBean(json);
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
	 * json转圈子群组列表
	 * 
	 * @param data
	 */
    public static FriendCircleGroupList jsonToBean(String data) {
        // Never returns null; empty input gives an empty list.
        FriendCircleGroupList FriendCircles = new FriendCircleGroupList();
        if (StringUtils.isNotEmpty(data)) {
            List<Object> dataList = JsonUtil.json2List(data);
            StringBuffer sb = new StringBuffer();
            // When the array result is null, data is parsed as a single group object
            // instead.
            if(dataList != null) {
                for (Object obj : dataList) {
                    FriendCircleGroup friendCircle = jsonToBeanSingle(JsonUtil.object2Json(obj));
                    if(friendCircle != null){
                        // Each ID gets a trailing comma here, which is trimmed after the loop.
                        sb.append(friendCircle.getRelationID()).append(",");
                        FriendCircles.getFCList().add(friendCircle);
                    }
                }
                // Removes the last comma: relationIDs 4 and 6 build "4,6," and end as "4,6". An
                // empty buffer is left alone.
                if(sb.length() > 0) sb.setLength(sb.length()-1);
            } else {
                // The whole text is mapped as one group, so FCIds holds a single ID with no comma.
                FriendCircleGroup friendCircle = jsonToBeanSingle(data);
                if(friendCircle != null) {
                    sb.append(friendCircle.getRelationID());
                    FriendCircles.setFCIds(sb.toString());
                    FriendCircles.getFCList().add(friendCircle);
                }
            }
            // Runs on both paths and overwrites any earlier value with the buffer's text.
            FriendCircles.setFCIds(sb.toString());
        }
        return FriendCircles; 
    }

	/**
	 * json转单个圈子群组
	 * 
	 * @param data
	 */
    public static FriendCircleGroup jsonToBeanSingle(String data) {
		// Stays null for empty text; callers here skip a null result rather than store a null
		// entry.
		FriendCircleGroup friendCircle = null;
		if (StringUtils.isNotEmpty(data)) {
			friendCircle = new FriendCircleGroup();
			Map<?, ?> dataMap = JsonUtil.json2Map(data);
			// A missing key leaves its field at the default, so an absent relationID joins FCIds
			// as 0.
			if(dataMap.get("relationID") !=null){
				// JSON numbers arrive as Double and are narrowed with a cast, e.g. 15.0 becomes
				// 15.
				double relationID=(Double)dataMap.get("relationID");
				friendCircle.setRelationID((long)relationID);
			}
			if(dataMap.get("createTime") !=null){
				double createTime=(Double)dataMap.get("createTime");
				friendCircle.setCreateTime((long)createTime);
			}
			if(dataMap.get("updateTime") !=null){
				double updateTime=(Double)dataMap.get("updateTime");
				friendCircle.setUpdateTime((long)updateTime);
			}
			if(dataMap.get("groupID") !=null){
				double groupID=(Double)dataMap.get("groupID");
				friendCircle.setGroupID((long)groupID);
			}
			if(dataMap.get("createUserID") !=null){
				double createUserID=(Double)dataMap.get("createUserID");
				friendCircle.setCreateUserID((long)createUserID);
			}
			if(dataMap.get("groupName") !=null){
				// Text fields are cast to String directly.
				friendCircle.setGroupName((String)dataMap.get("groupName"));
			}
			if(dataMap.get("groupAvatar") !=null){
				friendCircle.setGroupAvatar((String)dataMap.get("groupAvatar"));
			}
			if(dataMap.get("pubkey") !=null){
				friendCircle.setPubkey((String)dataMap.get("pubkey"));
			}
			if(dataMap.get("mark") !=null){
				friendCircle.setMark((String)dataMap.get("mark"));
			}
			if(dataMap.get("createName") !=null){
				friendCircle.setCreateName((String)dataMap.get("createName"));
			}
			if(dataMap.get("createNicheng") !=null){
				friendCircle.setCreateNicheng((String)dataMap.get("createNicheng"));
			}
			if(dataMap.get("createMark") !=null){
				friendCircle.setCreateMark((String)dataMap.get("createMark"));
			}
			if(dataMap.get("createAvatar") !=null){
				friendCircle.setCreateAvatar((String)dataMap.get("createAvatar"));
			}
			// The fields isPush, isDelete and isDepart are narrowed to int, so 1.0 becomes 1.
			if(dataMap.get("isPush") !=null){
				double isPush=(Double)dataMap.get("isPush");
				friendCircle.setIsPush((int)isPush);
			}
			if(dataMap.get("isDelete") !=null){
				double isDelete=(Double)dataMap.get("isDelete");
				friendCircle.setIsDelete((int)isDelete);
			}
			if(dataMap.get("isDepart") !=null){
				double isDepart=(Double)dataMap.get("isDepart");
				friendCircle.setIsDepart((int)isDepart);
			}
			if(dataMap.get("identity") !=null){
				double identity=(Double)dataMap.get("identity");
				friendCircle.setIdentity((int)identity);
			}
			// maxPerson and nowPerson are narrowed to int in the same way.
			if(dataMap.get("maxPerson") !=null){
				double maxPerson=(Double)dataMap.get("maxPerson");
				friendCircle.setMaxPerson((int)maxPerson);
			}
			if(dataMap.get("nowPerson") !=null){
				double nowPerson=(Double)dataMap.get("nowPerson");
				friendCircle.setNowPerson((int)nowPerson);
			}
			// spaceSize and usedSize become long. A double holds whole numbers exactly only up to
			// 2^53, so larger sizes are already rounded before the cast.
			if(dataMap.get("spaceSize") !=null){
				double spaceSize=(Double)dataMap.get("spaceSize");
				friendCircle.setSpaceSize((long)spaceSize);
			}
			if(dataMap.get("usedSize") !=null){
				double usedSize=(Double)dataMap.get("usedSize");
				friendCircle.setUsedSize((long)usedSize);
			}
		}
		return friendCircle;
	}

}
