/*
 * Holds one cloud-disk entry, file or folder, as a serializable bean. Whether it is a folder is
 * fixed at construction and has no setter. Every other field is set and read through plain
 * accessors with no checks or conversions, and an unset field keeps its Java default of 0 or null.
 */
package com.dortarex.mixin.clound.bean;

import java.io.Serializable;

/**
 * A cloud-disk entry, file or folder (CloudFiles and CloudFolders tables).
 */
public class CloudBaseInfo implements Serializable {
	/**
	 * A fixed version id, so Java serialization does not derive one from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	private long fileID;	//文件ID
	/**
	 * A String here, whereas CloudDownlistInfo keeps its parent id as a long.
	 */
	private String pid;	//父文件夹ID
	private String lid;	//文件夹ID
	private long user_id;	//用户ID
	private String name;	//名称
	private int fileType;	//文件类型
	private long type;	//类型（文件/文件夹）
	private String fileThumb;	//缩略图
	private String serverPath;	//服务器路径
	/**
	 * When this is null or empty, CloudFileDetailPopupWindow hides its path row.
	 */
	private String localPath;	//本地路径
	private long file_width;	//宽度
	private long file_height;	//高度
	private long time_length;	//时长
	private String status;	//下载状态
	/**
	 * A double; CloudFileDetailPopupWindow passes it to UnitConversion.getConverValue to build the
	 * size text.
	 */
	private double size;	//大小
	private String random_key;	//随机密钥
	private String mark_info;	//备注
	/**
	 * CloudFileDetailPopupWindow formats this with UnitConversion.dateCurrentToDate for the time
	 * row.
	 */
	private long time;	//时间
	private String from_name;	//来源名称
	private int from_type;	//来源类型
	/**
	 * Final, so an entry cannot switch between file and folder after creation. Nothing in this
	 * class keeps the separate type field in step with it.
	 */
	private final boolean folder;	//是否文件夹

	/**
	 * There is no no-argument constructor, so every caller must decide file or folder up front.
	 */
	public CloudBaseInfo(boolean folder) {
		this.folder = folder;
	}

	public boolean isFolder() {
		return folder;
	}

	public long getFileID() {
		return fileID;
	}

	public void setFileID(long fileID) {
		this.fileID = fileID;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void setLid(String lid) {
		this.lid = lid;
	}

	public long getUser_id() {
		return user_id;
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

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public long getType() {
		return type;
	}

	public void setType(long type) {
		this.type = type;
	}

	public String getFileThumb() {
		return fileThumb;
	}

	public void setFileThumb(String fileThumb) {
		this.fileThumb = fileThumb;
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

	public long getFile_width() {
		return file_width;
	}

	public void setFile_width(long file_width) {
		this.file_width = file_width;
	}

	public long getFile_height() {
		return file_height;
	}

	public void setFile_height(long file_height) {
		this.file_height = file_height;
	}

	public long getTime_length() {
		return time_length;
	}

	public void setTime_length(long time_length) {
		this.time_length = time_length;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public String getFrom_name() {
		return from_name;
	}

	public void setFrom_name(String from_name) {
		this.from_name = from_name;
	}

	public int getFrom_type() {
		return from_type;
	}

	public void setFrom_type(int from_type) {
		this.from_type = from_type;
	}
}
