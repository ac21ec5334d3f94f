/*
 * Pairs a stored file row with state that only lives in memory, all as private fields behind plain
 * accessors that check nothing. The class is Serializable itself rather than through Base, and no
 * field is transient, so a serialized copy carries the decryption paths and the selection and
 * display flags along with the stored columns. It holds three separate paths, largePath, decryPath
 * and encryPath, and setting one never touches the others.
 */
package com.dortarex.mixin.app.bean;

import java.io.Serializable;

/**
 * A file kept in the safe (SafeFile table), plus the in-memory state the safe lists keep for it:
 * decryption, selection and the message type used when it is forwarded.
 */
public class SafeFile implements Serializable {
	/**
	 * Fixed at 1, so a serialized copy still reads back after fields are added, with the new
	 * fields taking their defaults.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A long, while folderId below is an int matching Folder.getFolderId.
	 */
	private long fileId;	//文件ID
	private int folderId;	//文件夹ID
	private String folderName;	//文件夹名称
	private long userId;	//用户ID
	private String name;	//文件名
	private String largePath;	//加密文件路径
	private String thumbPath;	//缩略图路径
	private long size;	//文件大小
	private long fileWidth;	//宽度
	private long fileHeight;	//高度
	private long timeLength;	//时长
	/**
	 * Not transient, so it is written out with everything else whenever the object is serialized.
	 */
	private String randomKey;	//随机密钥
	private String markInfo;	//备注
	private int fileType;	//文件类型
	private int isActive;	//是否有效
	private long createTime;	//创建时间
	private String fileText;	//文本内容
	private String fromName;	//来源名称
	private int fromType;	//来源类型
	/**
	 * Null until set; a caller that decrypts the file must store the result here itself, and
	 * decryptStatus is not updated along with it.
	 */
	private String decryPath;	//解密文件路径
	/**
	 * 0 until setDecryptStatus is called; the meaning of its values is not defined here.
	 */
	private int decryptStatus;	//解密状态
	/**
	 * Kept apart from largePath, so a forwarded copy can have its own path while the stored one
	 * stays as it is.
	 */
	private String encryPath;	//转发用的加密文件路径
	private int encrytorType;	//加密方式
	private String msgType;	//转发消息类型
	/**
	 * Both flags start false and are serialized too, so a serialized copy keeps whatever selection
	 * and display state it had.
	 */
	private boolean selected;	//是否选中
	private boolean showData;	//是否显示

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public int getFolderId() {
		return folderId;
	}

	public void setFolderId(int folderId) {
		this.folderId = folderId;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLargePath() {
		return largePath;
	}

	public void setLargePath(String largePath) {
		this.largePath = largePath;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getFileWidth() {
		return fileWidth;
	}

	public void setFileWidth(long fileWidth) {
		this.fileWidth = fileWidth;
	}

	public long getFileHeight() {
		return fileHeight;
	}

	public void setFileHeight(long fileHeight) {
		this.fileHeight = fileHeight;
	}

	public long getTimeLength() {
		return timeLength;
	}

	public void setTimeLength(long timeLength) {
		this.timeLength = timeLength;
	}

	public String getRandomKey() {
		return randomKey;
	}

	public void setRandomKey(String randomKey) {
		this.randomKey = randomKey;
	}

	public String getMarkInfo() {
		return markInfo;
	}

	public void setMarkInfo(String markInfo) {
		this.markInfo = markInfo;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public int getIsActive() {
		return isActive;
	}

	public void setIsActive(int isActive) {
		this.isActive = isActive;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getFileText() {
		return fileText;
	}

	public void setFileText(String fileText) {
		this.fileText = fileText;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public int getFromType() {
		return fromType;
	}

	public void setFromType(int fromType) {
		this.fromType = fromType;
	}

	public String getDecryPath() {
		return decryPath;
	}

	public void setDecryPath(String decryPath) {
		this.decryPath = decryPath;
	}

	public int getDecryptStatus() {
		return decryptStatus;
	}

	public void setDecryptStatus(int decryptStatus) {
		this.decryptStatus = decryptStatus;
	}

	public String getEncryPath() {
		return encryPath;
	}

	public void setEncryPath(String encryPath) {
		this.encryPath = encryPath;
	}

	public void setEncrytorType(int encrytorType) {
		this.encrytorType = encrytorType;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isShowData() {
		return showData;
	}

	public void setShowData(boolean showData) {
		this.showData = showData;
	}
}
