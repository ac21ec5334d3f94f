/*
 * Holds one entry of a group activity feed, which is either an invitation or a notice, as a Base
 * subclass with plain getters and setters. The fields createTime, groupID, groupName and
 * groupAvatar are shared by both kinds. infoType says which of the two field groups is filled.
 * FriendCircleInfoList.jsonToBean_invite fills the invitation group and tags the entry with
 * EnumType.GroupNotifyType.APPLY, and jsonToBean_notice fills the notice group and tags it with
 * NOTICE. Fields of the other kind stay at 0 or null.
 */
package com.dortarex.mixin.friend.bean;

import com.dortarex.mixin.app.bean.base.Base;

public class FriendCircleInfo extends Base {
	private static final long serialVersionUID = 1616773107042782796L;
	/**
	 * The parsers read this from a JSON number cast to double and truncate it to long, so 1.4E12
	 * becomes 1400000000000.
	 */
	private long createTime;
	private long groupID;
	private String groupName;
	private String groupAvatar;

	/**
	 * The parsers set this from EnumType.GroupNotifyType.APPLY.value or NOTICE.value. Read it
	 * before reading either field group, because the unused group holds only defaults.
	 */
	private int infoType;// 1：邀请数据 2：通知数据

	// 通知数据
	private long noticeID;
	private long actionID;
	private String actionName;
	private String actionNicheng;
	private String actionAvatar;
	/**
	 * Declared long, but jsonToBean_notice narrows the parsed double to int before storing it, so
	 * this never holds more than the int range.
	 */
	private long actionType;// 动作类型

	// 邀请数据
	private long applyID;// 邀请ID
	private long inviteID;
	private String inviteName;
	private String inviteNicheng;
	private String inviteAvatar;
	/**
	 * No parser shown here sets this, so it stays 0 unless a caller assigns it.
	 */
	private int agreenType;

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getGroupID() {
		return groupID;
	}

	public void setGroupID(long groupID) {
		this.groupID = groupID;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupAvatar() {
		return groupAvatar;
	}

	public void setGroupAvatar(String groupAvatar) {
		this.groupAvatar = groupAvatar;
	}

	public int getInfoType() {
		return infoType;
	}

	public void setInfoType(int infoType) {
		this.infoType = infoType;
	}

	public long getNoticeID() {
		return noticeID;
	}

	public void setNoticeID(long noticeID) {
		this.noticeID = noticeID;
	}

	public long getActionID() {
		return actionID;
	}

	public void setActionID(long actionID) {
		this.actionID = actionID;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getActionNicheng() {
		return actionNicheng;
	}

	public void setActionNicheng(String actionNicheng) {
		this.actionNicheng = actionNicheng;
	}

	public String getActionAvatar() {
		return actionAvatar;
	}

	public void setActionAvatar(String actionAvatar) {
		this.actionAvatar = actionAvatar;
	}

	public long getActionType() {
		return actionType;
	}

	public void setActionType(long actionType) {
		this.actionType = actionType;
	}

	public long getApplyID() {
		return applyID;
	}

	public void setApplyID(long applyID) {
		this.applyID = applyID;
	}

	public long getInviteID() {
		return inviteID;
	}

	public void setInviteID(long inviteID) {
		this.inviteID = inviteID;
	}

	public String getInviteName() {
		return inviteName;
	}

	public void setInviteName(String inviteName) {
		this.inviteName = inviteName;
	}

	public String getInviteNicheng() {
		return inviteNicheng;
	}

	public void setInviteNicheng(String inviteNicheng) {
		this.inviteNicheng = inviteNicheng;
	}

	public String getInviteAvatar() {
		return inviteAvatar;
	}

	public void setInviteAvatar(String inviteAvatar) {
		this.inviteAvatar = inviteAvatar;
	}

	public int getAgreenType() {
		return agreenType;
	}

	public void setAgreenType(int agreenType) {
		this.agreenType = agreenType;
	}

}
