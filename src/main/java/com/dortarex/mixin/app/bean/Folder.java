/*
 * Plain holder of one folder's row values: every field is private and moves only through its
 * accessor, and no setter checks or converts what it is given, so flags such as isLock and
 * isActive keep any int a caller passes.
 */
package com.dortarex.mixin.app.bean;

/**
 * A safe folder (Folder table). countSize is the summed size of its files, filled by
 * SafeDb.getFolderInfo.
 */
public class Folder {
	/**
	 * An int, the same type as SafeFile.folderId.
	 */
	private int folderId;	//文件夹ID
	private long userId;	//用户ID
	private String folderName;	//文件夹名称
	private int folderType;	//文件夹类型
	private int isLock;	//是否系统文件夹
	private int isActive;	//是否有效
	private int identity;	//访客是否可见
	private String coverPath;	//封面路径
	private long createTime;	//创建时间
	/**
	 * A long like SafeFile.size, so a total of many file sizes is not cut to int range; 0 until
	 * set.
	 */
	private long countSize;	//文件总大小

	public int getFolderId() {
		return folderId;
	}

	public void setFolderId(int folderId) {
		this.folderId = folderId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public int getFolderType() {
		return folderType;
	}

	public void setFolderType(int folderType) {
		this.folderType = folderType;
	}

	public int getIsLock() {
		return isLock;
	}

	public void setIsLock(int isLock) {
		this.isLock = isLock;
	}

	public void setIsActive(int isActive) {
		this.isActive = isActive;
	}

	public int getIdentity() {
		return identity;
	}

	public void setIdentity(int identity) {
		this.identity = identity;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getCountSize() {
		return countSize;
	}

	public void setCountSize(long countSize) {
		this.countSize = countSize;
	}
}
