/*
 * Serializable holder passed in intent extras between the decrypted-file viewers and the detail
 * screen; name, size, creation time and time length are kept as display strings, while source,
 * width and height are ints.
 */
package com.dortarex.mixin.app.util.FileBrower;

import java.io.Serializable;

/**
 * What the file-detail screen shows about a file, already formatted for display.
 */
public class ShowFileInfo implements Serializable {
	/**
	 * An explicit serialVersionUID means the id is not computed from the class shape, so editing
	 * fields does not by itself change it.
	 */
	private static final long serialVersionUID = 1L;

	private String File_Name;	//文件名
	private int File_From;	//来源
	private String File_CreateTime;	//创建时间
	private String File_Size;	//大小
	/**
	 * Width and height stay 0 when never set.
	 */
	private int File_Width;	//宽度
	private int File_Height;	//高度
	private String Time_Length;	//时长

	public String getFile_Name() {
		return File_Name;
	}

	public void setFile_Name(String File_Name) {
		this.File_Name = File_Name;
	}

	public int getFile_From() {
		return File_From;
	}

	public void setFile_From(int File_From) {
		this.File_From = File_From;
	}

	public String getFile_CreateTime() {
		return File_CreateTime;
	}

	public void setFile_CreateTime(String File_CreateTime) {
		this.File_CreateTime = File_CreateTime;
	}

	public String getFile_Size() {
		return File_Size;
	}

	public void setFile_Size(String File_Size) {
		this.File_Size = File_Size;
	}

	public int getFile_Width() {
		return File_Width;
	}

	public void setFile_Width(int File_Width) {
		this.File_Width = File_Width;
	}

	public int getFile_Height() {
		return File_Height;
	}

	public void setFile_Height(int File_Height) {
		this.File_Height = File_Height;
	}

	public String getTime_Length() {
		return Time_Length;
	}

	public void setTime_Length(String Time_Length) {
		this.Time_Length = Time_Length;
	}
}
