/*
 * Holds integer codes for three ways of generating file names.
 */
package com.dortarex.mixin.app.util;

/**
 * 描述：文件管理类
 */
public class FileManager {
	
	public static final int URL_FILENAME_GENERATOR = 1;
	public static final int MD5_FILENAME_GENERATOR = 2;
	public static final int HASHCODE_FILENAME_GENERATOR = 3;		

}
