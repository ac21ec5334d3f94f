/*
 * Holds one friend request row as plain fields with unchecked accessors. As a Base subclass it
 * also carries a reply's error code, message and data, and it is Serializable through Base, so the
 * whole object can be passed on.
 */
package com.dortarex.mixin.app.bean;

import com.dortarex.mixin.app.bean.base.Base;

/**
 * A friend request (NewFriend table): who asked whom, its status and the attached remark.
 */
public class NewFriend extends Base {
	/**
	 * Fixed at 1: a serialized form stays readable while this stays unchanged, and any field the
	 * stream lacks is left at its default.
	 */
	private static final long serialVersionUID = 1L;

	private long contactId;	//请求ID
	private long userId;	//用户ID
	private long friendId;	//请求方ID
	/**
	 * A String compared as stored; no set of allowed values is defined here.
	 */
	private String status;	//请求状态
	private String remark;	//附言
	private long updateTime;	//更新时间
	private int identity;	//身份
	private String nickName;	//昵称
	private String avatar;	//头像

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getFriendId() {
		return friendId;
	}

	public void setFriendId(long friendId) {
		this.friendId = friendId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public void setIdentity(int identity) {
		this.identity = identity;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
