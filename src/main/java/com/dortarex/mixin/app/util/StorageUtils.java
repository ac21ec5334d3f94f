/*
 * Delegates to Universal Image Loader's StorageUtils.getCacheDirectory to pick the app cache
 * directory.
 */
package com.dortarex.mixin.app.util;

import android.content.Context;

import java.io.File;

/**
 * 存储目录工具
 */
public class StorageUtils {

	/**
	 * 应用缓存目录：preferExternal 时优先用外部存储，不可用时用内部缓存目录
	 */
	public static File getCacheDirectory(Context context, boolean preferExternal) {
		return com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(context, preferExternal);
	}
}
