/*
 * Holds one row of the cloud transfer list as a plain bean. It carries ids, names and paths,
 * progress as a percent alongside local and total sizes, and a status string. Every field except
 * status starts at its Java default, and all accessors store and return values unchanged.
 */
package com.dortarex.mixin.clound.bean;

import com.dortarex.mixin.app.config.EnumType;

/**
 * A row of the cloud upload or download list (CloudDownloadListFile table).
 */
public class CloudDownlistInfo {
	/**
	 * A long here, whereas CloudBaseInfo keeps its parent id as a String.
	 */
	private long pid;	//父文件夹ID
	private long fileID;	//文件ID
	private long user_id;	//用户ID
	private String name;	//名称
	private String fileThumb;	//缩略图
	private int fileType;	//文件类型
	private String serverPath;	//服务器路径
	private String localPath;	//本地路径
	/**
	 * Built by string concatenation, so the enum's numeric value is held as its decimal text and
	 * status is handled as a String throughout.
	 */
	private String status = "" + EnumType.FileDownloadStatus.NOT.value;	//状态: a new row is unfinished (the upload paths set none)
	/**
	 * Set on its own; nothing here recomputes it from localSize and size.
	 */
	private int percent;	//进度
	/**
	 * A double like size, so the two can be compared directly.
	 */
	private double localSize;	//本地大小
	private double size;	//大小
	private String random_key;	//随机密钥
	private String mark_info;	//备注
	private long time;	//时间

	public long getPid() {
		return pid;
	}

	public void setPid(long pid) {
		this.pid = pid;
	}

	public long getFileID() {
		return fileID;
	}

	public void setFileID(long fileID) {
		this.fileID = fileID;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileThumb() {
		return fileThumb;
	}

	public void setFileThumb(String fileThumb) {
		this.fileThumb = fileThumb;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public String getServerPath() {
		return serverPath;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public double getLocalSize() {
		return localSize;
	}

	public void setLocalSize(double localSize) {
		this.localSize = localSize;
	}

	public double getSize() {
		return size;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public String getRandom_key() {
		return random_key;
	}

	public void setRandom_key(String random_key) {
		this.random_key = random_key;
	}

	public String getMark_info() {
		return mark_info;
	}

	public void setMark_info(String mark_info) {
		this.mark_info = mark_info;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
