/*
 * Carries one friend circle as a Base subclass, with plain accessors and no logic of its own. It
 * holds server ids, the creator's details, membership flags, storage figures and member counts.
 * FriendGroupPinyin sorts these groups by the pinyin of groupName itself, not by the letter field.
 * Every field starts at its Java default until it is set.
 */
package com.dortarex.mixin.friend.bean;

import com.dortarex.mixin.app.bean.base.Base;

/**
 * A friend circle (group) as the server sends it and the FriendGroups table keeps it. letter is
 * the pinyin initial of the name, used to sort and index the list.
 */
public class FriendCircleGroup extends Base {
	/**
	 * A fixed version id for Java serialization of this class.
	 */
	private static final long serialVersionUID = 1L;

	private long relationID;	//关系ID
	/**
	 * A long, with no unit stated in this class; the same holds for updateTime.
	 */
	private long createTime;	//创建时间
	private long updateTime;	//更新时间
	private long groupID;	//群ID
	private long createUserID;	//创建者ID
	private String groupName;	//群名称
	private String groupAvatar;	//群头像
	/**
	 * Stored as a string, with no format check.
	 */
	private String pubkey;	//群公钥
	/**
	 * The user's own name in the group, kept apart from createMark, which belongs to the creator.
	 */
	private String mark;	//我在群里的昵称
	private String createName;	//创建者账号
	private String createNicheng;	//创建者昵称
	private String createAvatar;	//创建者头像
	private String createMark;	//创建者备注
	/**
	 * Held as an int rather than a boolean, as are isDelete and isDepart, with no range check on
	 * any of them.
	 */
	private int isPush;	//是否接收通知
	private int isDelete;	//删除状态
	private int isDepart;	//是否已退出
	private int identity;	//身份
	/**
	 * A path on the device, set separately from groupAvatar; this class does not link the two.
	 */
	private String localAvatar;	//本地头像路径
	/**
	 * Both sizes are longs with no stated unit, and nothing here keeps usedSize at or below
	 * spaceSize.
	 */
	private long spaceSize;	//空间大小
	private long usedSize;	//已用空间
	/**
	 * No check keeps nowPerson within maxPerson.
	 */
	private int maxPerson;	//最大人数
	private int nowPerson;	//当前人数
	/**
	 * Filled in by the caller; nothing in this class derives it from groupName.
	 */
	private String letter;	//拼音首字母

	public long getRelationID() {
		return relationID;
	}

	public void setRelationID(long relationID) {
		this.relationID = relationID;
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

	public long getGroupID() {
		return groupID;
	}

	public void setGroupID(long groupID) {
		this.groupID = groupID;
	}

	public long getCreateUserID() {
		return createUserID;
	}

	public void setCreateUserID(long createUserID) {
		this.createUserID = createUserID;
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

	public String getPubkey() {
		return pubkey;
	}

	public void setPubkey(String pubkey) {
		this.pubkey = pubkey;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public String getCreateName() {
		return createName;
	}

	public void setCreateName(String createName) {
		this.createName = createName;
	}

	public String getCreateNicheng() {
		return createNicheng;
	}

	public void setCreateNicheng(String createNicheng) {
		this.createNicheng = createNicheng;
	}

	public String getCreateAvatar() {
		return createAvatar;
	}

	public void setCreateAvatar(String createAvatar) {
		this.createAvatar = createAvatar;
	}

	public String getCreateMark() {
		return createMark;
	}

	public void setCreateMark(String createMark) {
		this.createMark = createMark;
	}

	public int getIsPush() {
		return isPush;
	}

	public void setIsPush(int isPush) {
		this.isPush = isPush;
	}

	public int getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(int isDelete) {
		this.isDelete = isDelete;
	}

	public int getIsDepart() {
		return isDepart;
	}

	public void setIsDepart(int isDepart) {
		this.isDepart = isDepart;
	}

	public int getIdentity() {
		return identity;
	}

	public void setIdentity(int identity) {
		this.identity = identity;
	}

	public String getLocalAvatar() {
		return localAvatar;
	}

	public void setLocalAvatar(String localAvatar) {
		this.localAvatar = localAvatar;
	}

	public long getSpaceSize() {
		return spaceSize;
	}

	public void setSpaceSize(long spaceSize) {
		this.spaceSize = spaceSize;
	}

	public long getUsedSize() {
		return usedSize;
	}

	public void setUsedSize(long usedSize) {
		this.usedSize = usedSize;
	}

	public int getMaxPerson() {
		return maxPerson;
	}

	public void setMaxPerson(int maxPerson) {
		this.maxPerson = maxPerson;
	}

	public int getNowPerson() {
		return nowPerson;
	}

	/**
	 * Stored as given, even if it exceeds maxPerson.
	 */
	public void setNowPerson(int nowPerson) {
		this.nowPerson = nowPerson;
	}

	public String getLetter() {
		return letter;
	}

	/**
	 * Takes the value as it is; no pinyin conversion or upper-casing happens here.
	 */
	public void setLetter(String letter) {
		this.letter = letter;
	}
}
