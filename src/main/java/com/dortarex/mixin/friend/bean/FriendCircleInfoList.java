/*
 * Turns a server JSON response into a FriendCircleInfoList whose list holds invitations followed
 * by notices. The two parse overloads differ only in where the text comes from. One reads a stream
 * through AppClient.convertStream2String, and the other passes a string through
 * BeanUtil.checkResult. Both compare errCode with UIConfig.JSON_SUCCESS_CODE. On success they
 * re-serialize the "data" object, take its "apply" and "notice" arrays, and hand each array as
 * JSON text to jsonToBean_invite or jsonToBean_notice. On failure the errMessage is stored
 * instead. The error code is stored in both cases.
 */
package com.dortarex.mixin.friend.bean;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.bean.BeanUtil;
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

public class FriendCircleInfoList extends Base {
	private static final long serialVersionUID = 4137963205041871971L;
	private String FCInvteIds;
	private String FCNoticeIds;

	/**
	 * getInfoList returns this same list rather than a copy, and parse appends into it through
	 * that getter. Replacing it with setInfoList changes what later additions go into.
	 */
	public List<FriendCircleInfo> infoList = new ArrayList<FriendCircleInfo>();

	public List<FriendCircleInfo> getInfoList() {
		return infoList;
	}

	public void setInfoList(List<FriendCircleInfo> infoList) {
		this.infoList = infoList;
	}

	public String getFCInvteIds() {
		return FCInvteIds;
	}

	public void setFCInvteIds(String fCInvteIds) {
		FCInvteIds = fCInvteIds;
	}

	public String getFCNoticeIds() {
		return FCNoticeIds;
	}

	public void setFCNoticeIds(String fCNoticeIds) {
		FCNoticeIds = fCNoticeIds;
	}

	/**
	 * Always returns a non-null object. If json2Map gives null, the result has an empty list and
	 * no error code or message.
	 */
	public static FriendCircleInfoList parse(AppContext ac,
			InputStream inputStream) throws AppException {
		FriendCircleInfoList infoList = new FriendCircleInfoList();
		String result = AppClient.convertStream2String(ac, inputStream);
		Map<?, ?> resultMap = JsonUtil.json2Map(result);
		if (resultMap != null) {
			String code = (String) resultMap.get("errCode");
			if (code.equals(UIConfig.JSON_SUCCESS_CODE)) {
				// The nested value is turned back into JSON text so it can be parsed again as a
				// map and its "apply" and "notice" keys read.
				String json = JsonUtil.object2Json(resultMap.get("data"));
				if (StringUtils.isNotEmpty(json)) {
					Map<?, ?> resultMap_apply = JsonUtil.json2Map(json);
					if (resultMap_apply != null) {
						FriendCircleInfoList invtieList_data = new FriendCircleInfoList();
						String json_apply = JsonUtil.object2Json(resultMap_apply
								.get("apply"));
						if (StringUtils.isNotEmpty(json_apply)) {
							// Invitations are added before notices, so the final order is every
							// invite in array order, then every notice in array order.
							List<FriendCircleInfo> invites = jsonToBean_invite(json_apply);
							infoList.getInfoList().addAll(invites);
						}
						String json_notice = JsonUtil
								.object2Json(resultMap_apply.get("notice"));
						if (StringUtils.isNotEmpty(json_notice)) {
							List<FriendCircleInfo> notices = jsonToBean_notice(json_notice);
							infoList.getInfoList().addAll(notices);
						}
					}
				}
			} else {
				// The message is stored only on the failure path, so on success the error message
				// is left as it was.
				infoList.setErrorMsg((String) resultMap.get("errMessage"));
			}
			// The code is set on both paths, so callers can tell success from failure by comparing
			// it with UIConfig.JSON_SUCCESS_CODE.
			infoList.setErrorCode(code);
			// Every value the result needs has already been copied into infoList, so clearing the
			// map does not affect what is returned.
			resultMap.clear();
		}
		return infoList;
	}

	/**
	 * Same flow as the stream overload, except that the text parsed is whatever
	 * BeanUtil.checkResult returns for the given string.
	 */
	public static FriendCircleInfoList parse(AppContext ac, String result)
			throws AppException {
		String result1 = BeanUtil.checkResult(ac, result);
		FriendCircleInfoList infoList = new FriendCircleInfoList();
		Map<?, ?> resultMap = JsonUtil.json2Map(result1);
		if (resultMap != null) {
			String code = (String) resultMap.get("errCode");
			if (code.equals(UIConfig.JSON_SUCCESS_CODE)) {
				String json = JsonUtil.object2Json(resultMap.get("data"));
				if (StringUtils.isNotEmpty(json)) {
					Map<?, ?> resultMap_apply = JsonUtil.json2Map(json);
					if (resultMap_apply != null) {
						FriendCircleInfoList invtieList_data = new FriendCircleInfoList();
						String json_apply = JsonUtil.object2Json(resultMap_apply
								.get("apply"));
						if (StringUtils.isNotEmpty(json_apply)) {
							List<FriendCircleInfo> invites = jsonToBean_invite(json_apply);
							infoList.getInfoList().addAll(invites);
						}
						String json_notice = JsonUtil
								.object2Json(resultMap_apply.get("notice"));
						if (StringUtils.isNotEmpty(json_notice)) {
							List<FriendCircleInfo> notices = jsonToBean_notice(json_notice);
							infoList.getInfoList().addAll(notices);
						}
					}
				}
			} else {
				infoList.setErrorMsg((String) resultMap.get("errMessage"));
			}
			infoList.setErrorCode(code);
			resultMap.clear();
		}
		return infoList;
	}

	/**
	 * Builds one FriendCircleInfo per element of a JSON array. Each element is re-serialized and
	 * parsed into a map. A key that is missing or null leaves that field at its default. Null or
	 * empty content gives an empty list.
	 */
	public static List<FriendCircleInfo> jsonToBean_invite(String content) {
		List<FriendCircleInfo> inviteList = new ArrayList<FriendCircleInfo>();
		if (StringUtils.isNotEmpty(content)) {
			List<Object> dataList = JsonUtil.json2List(content);
			for (int i = 0; i < dataList.size(); i++) {
				Map<?, ?> dataMap = JsonUtil.json2Map(JsonUtil
						.object2Json(dataList.get(i)));
				FriendCircleInfo invite = new FriendCircleInfo();
				if (dataMap.get("applyID") != null) {
					// The cast expects JSON numbers to arrive as Double. For example, 57.0 becomes
					// applyID 57 through the truncating long cast.
					double value = (Double) dataMap.get("applyID");
					invite.setApplyID((long) value);
				}
				if (dataMap.get("createTime") != null) {
					double value = (Double) dataMap.get("createTime");
					invite.setCreateTime((long) value);
				}
				if (dataMap.get("groupID") != null) {
					double value = (Double) dataMap.get("groupID");
					invite.setGroupID((long) value);
				}
				if (dataMap.get("inviteID") != null) {
					double value = (Double) dataMap.get("inviteID");
					invite.setInviteID((long) value);
				}
				if (dataMap.get("groupName") != null) {
					invite.setGroupName((String) dataMap.get("groupName"));
				}
				if (dataMap.get("groupAvatar") != null) {
					invite.setGroupAvatar((String) dataMap.get("groupAvatar"));
				}

				String inviteUsernameKey = "inviteName";
				if (dataMap.get(inviteUsernameKey) != null) {
					invite.setInviteName((String) dataMap
							.get(inviteUsernameKey));
				}

				String inviteNicknameKey = "inviteNicheng";
				if (dataMap.get(inviteNicknameKey) != null) {
					invite.setInviteNicheng((String) dataMap
							.get(inviteNicknameKey));
				}
				if (dataMap.get("inviteAvatar") != null) {
					invite.setInviteAvatar((String) dataMap.get("inviteAvatar"));
				}
				// Every entry built here is tagged as an invitation, whatever keys it carried.
				invite.setInfoType(EnumType.GroupNotifyType.APPLY.value);
				inviteList.add(invite);
			}
		}
		return inviteList;
	}

	/**
	 * Mirrors jsonToBean_invite for the notice fields, reading noticeID and the action* keys
	 * instead of applyID and the invite* keys.
	 */
	public static List<FriendCircleInfo> jsonToBean_notice(String content) {
		List<FriendCircleInfo> noticeList = new ArrayList<FriendCircleInfo>();
		if (StringUtils.isNotEmpty(content)) {
			List<Object> dataList = JsonUtil.json2List(content);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < dataList.size(); i++) {
				Map<?, ?> dataMap = JsonUtil.json2Map(JsonUtil
						.object2Json(dataList.get(i)));
				FriendCircleInfo notice = new FriendCircleInfo();
				if (dataMap.get("noticeID") != null) {
					double value = (Double) dataMap.get("noticeID");
					notice.setNoticeID((long) value);
				}

				if (dataMap.get("createTime") != null) {
					double value = (Double) dataMap.get("createTime");
					notice.setCreateTime((long) value);
				}
				if (dataMap.get("groupID") != null) {
					double value = (Double) dataMap.get("groupID");
					notice.setGroupID((long) value);
				}
				if (dataMap.get("actionID") != null) {
					double value = (Double) dataMap.get("actionID");
					notice.setActionID((long) value);
				}
				if (dataMap.get("actionType") != null) {
					double value = (Double) dataMap.get("actionType");
					// The double is narrowed to int, then widened back to long by setActionType.
					// Java saturates an out-of-range double, so 3.0E9 is stored as 2147483647.
					notice.setActionType((int) value);
				}
				if (dataMap.get("groupName") != null) {
					notice.setGroupName((String) dataMap.get("groupName"));
				}
				if (dataMap.get("groupAvatar") != null) {
					notice.setGroupAvatar((String) dataMap.get("groupAvatar"));
				}
				String actionUsernameKey = "actionName";
				if (dataMap.get(actionUsernameKey) != null) {
					notice.setActionName((String) dataMap
							.get(actionUsernameKey));
				}
				String actionNicknameKey = "actionNicheng";
				if (dataMap.get(actionNicknameKey) != null) {
					notice.setActionNicheng((String) dataMap
							.get(actionNicknameKey));
				}
				if (dataMap.get("actionAvatar") != null) {
					notice.setActionAvatar((String) dataMap.get("actionAvatar"));
				}
				// Every entry built here is tagged as a notice.
				notice.setInfoType(EnumType.GroupNotifyType.NOTICE.value);
				noticeList.add(notice);
			}
		}
		return noticeList;
	}

}
