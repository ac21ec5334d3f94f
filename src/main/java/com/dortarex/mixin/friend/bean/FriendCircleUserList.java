/*
 * Parses a server JSON response into a FriendCircleUserList, which holds FriendCircleUser entries
 * and a comma-joined string of their relationIDs. Both parse overloads check errCode against
 * UIConfig.JSON_SUCCESS_CODE. One reads a stream through AppClient.convertStream2String, and the
 * other passes a string through BeanUtil.checkResult. On success the re-serialized "data" array is
 * handed to jsonToBean, which builds a new object that replaces the one created at the start. The
 * error code is then set on whichever object is returned.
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

public class FriendCircleUserList extends Base {
	private static final long serialVersionUID = -9221916745567239485L;

	private List<FriendCircleUser> userList = new ArrayList<FriendCircleUser>();

	/**
	 * Stays null until jsonToBean processes non-empty data. It then holds each relationID in array
	 * order, joined by commas.
	 */
	private String FCUserIds = null;

	public String getFCUserIds() {
		return FCUserIds;
	}

	public void setFCUserIds(String fCUserIds) {
		FCUserIds = fCUserIds;
	}

	/**
	 * Returns the live list, not a copy. jsonToBean adds users through this getter.
	 */
	public List<FriendCircleUser> getUserList() {
		return userList;
	}

	public void setUserList(List<FriendCircleUser> userList) {
		this.userList = userList;
	}

	public static FriendCircleUserList parse(AppContext ac,
			InputStream inputStream) throws AppException {
		// This empty object is returned as it is when json2Map gives null. In that case it carries
		// neither an error code nor a message.
		FriendCircleUserList fCUser = new FriendCircleUserList();
		String result = AppClient.convertStream2String(ac, inputStream);
		Map<?, ?> resultMap = JsonUtil.json2Map(result);
		if (resultMap != null) {
			String code = (String) resultMap.get("errCode");
			if (code.equals(UIConfig.JSON_SUCCESS_CODE)) {
				String json = JsonUtil.object2Json(resultMap.get("data"));
				if (StringUtils.isNotEmpty(json)) {
					// Replacing the object here is safe because nothing has been set on the first
					// one yet. The error code is assigned afterwards, so it lands on the returned
					// object.
					fCUser = jsonToBean(json);
				}
			} else {
				fCUser.setErrorMsg((String) resultMap.get("errMessage"));
			}
			fCUser.setErrorCode(code);
			// All needed values are already copied into fCUser, so clearing the map does not
			// change the result.
			resultMap.clear();
		}
		return fCUser;
	}

	/**
	 * Same flow as the stream overload, applied to whatever BeanUtil.checkResult returns for the
	 * given string.
	 */
	public static FriendCircleUserList parse(AppContext ac, String result)
			throws AppException {
		String result1 = BeanUtil.checkResult(ac, result);
		FriendCircleUserList fCUser = new FriendCircleUserList();
		Map<?, ?> resultMap = JsonUtil.json2Map(result1);
		if (resultMap != null) {
			String code = (String) resultMap.get("errCode");
			if (code.equals(UIConfig.JSON_SUCCESS_CODE)) {
				String json = JsonUtil.object2Json(resultMap.get("data"));
				if (StringUtils.isNotEmpty(json)) {
					fCUser = jsonToBean(json);
				}
			} else {
				fCUser.setErrorMsg((String) resultMap.get("errMessage"));
			}
			fCUser.setErrorCode(code);
			resultMap.clear();
		}
		return fCUser;
	}

	/**
	 * Returns an object with an empty list and a null FCUserIds when data is null or empty.
	 * Otherwise it builds one FriendCircleUser per array element, and keys that are missing leave
	 * fields at their defaults.
	 */
	public static FriendCircleUserList jsonToBean(String data) {
		FriendCircleUserList userList = new FriendCircleUserList();
		if (StringUtils.isNotEmpty(data)) {
			List<Object> dataList = JsonUtil.json2List(data);
			// Collects the relationIDs that become FCUserIds.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < dataList.size(); i++) {
				Map<?, ?> dataMap = JsonUtil.json2Map(JsonUtil
						.object2Json(dataList.get(i)));
				FriendCircleUser user = new FriendCircleUser();
				if (dataMap.get("relationID") != null) {
					// Numbers are expected as Double. The long cast truncates, so 42.0 becomes 42.
					double value = (Double) dataMap.get("relationID");
					user.setRelationID((long) value);
				}
				if (dataMap.get("accountID") != null) {
					double value = (Double) dataMap.get("accountID");
					user.setAccountID((long) value);
				}
				if (dataMap.get("inviteID") != null) {
					double value = (Double) dataMap.get("inviteID");
					user.setInviteID((long) value);
				}
				if (dataMap.get("isDelete") != null) {
					double value = (Double) dataMap.get("isDelete");
					user.setIsDelete((int) value);
				}
				if (dataMap.get("createTime") != null) {
					double value = (Double) dataMap.get("createTime");
					user.setCreateTime((long) value);
				}
				if (dataMap.get("updateTime") != null) {
					double value = (Double) dataMap.get("updateTime");
					user.setUpdateTime((long) value);
				}
				if (dataMap.get("mark") != null) {
					user.setMark((String) dataMap.get("mark"));
				}

				String accountUserNameKey = "accountName";
				if (dataMap.get(accountUserNameKey) != null) {
					user.setAccountName((String) dataMap
							.get(accountUserNameKey));
				}
				String accountNicknameKey = "accountNicheng";
				if (dataMap.get(accountNicknameKey) != null) {
					user.setAccountNicheng((String) dataMap
							.get(accountNicknameKey));
				}

				if (dataMap.get("accountMark") != null) {
					user.setAccountMark((String) dataMap.get("accountMark"));
				}

				if (dataMap.get("accountAvatar") != null) {
					user.setAccountAvatar((String) dataMap.get("accountAvatar"));
				}
				String inviteUsernameKey = "inviteName";
				if (dataMap.get(inviteUsernameKey) != null) {
					user.setInviteName((String) dataMap.get(inviteUsernameKey));
				}

				String inviteNicknameKey = "inviteNicheng";
				if (dataMap.get(inviteNicknameKey) != null) {
					user.setInviteNicheng((String) dataMap
							.get(inviteNicknameKey));
				}
				if (dataMap.get("inviteAvatar") != null) {
					user.setInviteAvatar((String) dataMap.get("inviteAvatar"));
				}
				// Appended even when the relationID key was missing, which adds a 0. Three users
				// with IDs 3, 8 and 15 give "3,8,15".
				sb.append(user.getRelationID());
				// A comma is written after every element except the last index, so there is no
				// trailing separator.
				if (i != dataList.size() - 1) {
					sb.append(",");
				}
				userList.getUserList().add(user);
			}
			// Set only inside the non-empty branch. An empty JSON array leaves sb empty, so
			// FCUserIds becomes "" rather than null.
			userList.setFCUserIds(sb.toString());
		}
		return userList;
	}

}
