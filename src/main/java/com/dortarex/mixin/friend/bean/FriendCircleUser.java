/*
 * Holds one member of a friend circle as a Base subclass with plain getters and setters. Its
 * fields cover the relation, the account itself and the account that invited it.
 * FriendCircleUserList.jsonToBean fills most fields from the server JSON and joins each relationID
 * into that list's FCUserIds string. It leaves letter and LocalAvatar untouched, so those hold
 * only what callers assign.
 */
package com.dortarex.mixin.friend.bean;

import com.dortarex.mixin.app.bean.base.Base;

public class FriendCircleUser extends Base {
	private static final long serialVersionUID = -9009721962516347619L;
	/**
	 * Each user's value becomes one comma-separated entry of FriendCircleUserList.FCUserIds. A
	 * user whose JSON lacks the key contributes 0.
	 */
	private long relationID;
	private long accountID;
	private String accountName;
	private String accountNicheng;
	private String accountAvatar;
	/**
	 * Starts as an empty string rather than null, and jsonToBean overwrites it only when the key
	 * is present. So getAccountMark returns "" for a response without accountMark.
	 */
	private String accountMark = "";
	private long inviteID;
	private String inviteName;
	private String inviteNicheng;
	private String inviteAvatar;
	private String mark;
	/**
	 * Also starts as an empty string, so getLocalAvatar never returns null unless a caller sets
	 * null.
	 */
	private String LocalAvatar = "";
	/**
	 * Parsed by narrowing a JSON double to int, so 1.0 becomes 1.
	 */
	private int isDelete;
	private long createTime;
	private long updateTime;
	private String letter;

	public String getAccountMark() {
		return accountMark;
	}

	public void setAccountMark(String accountMark) {
		this.accountMark = accountMark;
	}

	public String getLocalAvatar() {
		return LocalAvatar;
	}

	public void setLocalAvatar(String localAvatar) {
		LocalAvatar = localAvatar;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public long getRelationID() {
		return relationID;
	}

	public void setRelationID(long relationID) {
		this.relationID = relationID;
	}

	public long getAccountID() {
		return accountID;
	}

	public void setAccountID(long accountID) {
		this.accountID = accountID;
	}

	public long getInviteID() {
		return inviteID;
	}

	public void setInviteID(long inviteID) {
		this.inviteID = inviteID;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public int getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(int isDelete) {
		this.isDelete = isDelete;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountNicheng() {
		return accountNicheng;
	}

	public void setAccountNicheng(String accountNicheng) {
		this.accountNicheng = accountNicheng;
	}

	public String getAccountAvatar() {
		return accountAvatar;
	}

	public void setAccountAvatar(String accountAvatar) {
		this.accountAvatar = accountAvatar;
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

}
