package com.dortarex.mixin.app.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

/**
 * 多媒体工具
 */
public class MediaUtils {

	/**
	 * 视频缩略图，kind 为 MediaStore.Video.Thumbnails 的 MINI_KIND(1) 或 FULL_SCREEN_KIND(2)；
	 * 取不到时返回 null
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap getVideoThumbnail(String path, int kind) {
		return ThumbnailUtils.createVideoThumbnail(path, kind);
	}
}
