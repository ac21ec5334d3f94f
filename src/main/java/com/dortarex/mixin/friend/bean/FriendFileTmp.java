package com.dortarex.mixin.friend.bean;

import com.dortarex.mixin.friend.view.ItemViewFriendCircleUpload;

/**
 * A file waiting to be uploaded to a friend circle (FriendFileTmp table). It is a
 * FriendCircleFile, so the file list rows and their state fields apply to it too.
 */
public class FriendFileTmp extends FriendCircleFile {
	private static final long serialVersionUID = 1L;

	private long userId;	//用户ID
	private String serPath;	//上传地址
	private long currentSize;	//已上传大小
	private String validDay;	//有效期
	private String randomKey;	//随机密钥
	private int uploadState;	//上传状态
	/** The upload row showing this file; not serialized. */
	public transient ItemViewFriendCircleUpload view;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	/** Same value as getGroupID. */
	public long getGroupId() {
		return groupID;
	}

	public void setGroupId(long groupId) {
		this.groupID = groupId;
	}

	public String getSerPath() {
		return serPath;
	}

	public void setSerPath(String serPath) {
		this.serPath = serPath;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}

	public String getValidDay() {
		return validDay;
	}

	public void setValidDay(String validDay) {
		this.validDay = validDay;
	}

	public String getRandomKey() {
		return randomKey;
	}

	public void setRandomKey(String randomKey) {
		this.randomKey = randomKey;
	}

	public int getUploadState() {
		return uploadState;
	}

	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}
}
