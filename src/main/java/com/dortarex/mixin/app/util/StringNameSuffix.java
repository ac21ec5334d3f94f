/*
 * Splits file names at the extension dot found by extensionDot, which both public methods share.
 */
package com.dortarex.mixin.app.util;

/**
 * 文件名后缀的处理
 */
public class StringNameSuffix {

	/**
	 * 带点的扩展名，如 ".gif"；没有扩展名时为 ""
	 */
	public static String getExtensionNameDot(String fileName) {
		int dot = extensionDot(fileName);
		return dot < 0 ? "" : fileName.substring(dot);
	}

	/**
	 * 去掉扩展名后的文件名（含路径时保留路径）
	 */
	public static String getFileNameNoEx(String fileName) {
		int dot = extensionDot(fileName);
		return dot < 0 ? (fileName == null ? "" : fileName) : fileName.substring(0, dot);
	}

	/** 最后一个路径分隔符之后的最后一个点的位置 */
	private static int extensionDot(String fileName) {
		if (fileName == null) {
			return -1;
		}
		int dot = fileName.lastIndexOf('.');
		// A dot before the last slash belongs to a directory, so "dir.v1/file" has no extension
		// while "a/b.gif" gives ".gif".
		return dot > fileName.lastIndexOf('/') ? dot : -1;
	}
}
