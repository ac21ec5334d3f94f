/*
 * Static image helpers around Bitmap decoding and saving. The compress and thumbnail methods share
 * decodeScaled. It decodes a file at a power-of-two sample size or a stream at full size, then
 * either scales to fit or fills and center-crops. writeBitmap picks PNG or JPEG from the extension
 * and creates missing parent folders through openOutput, and each caller recycles the bitmap in a
 * finally block.
 */
package com.dortarex.mixin.app.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 图片工具类：取路径和尺寸、压缩、生成缩略图、保存
 */
public class ImageUtils {

	private static final String TAG = "ImageUtils";
	/** 压缩和缩略图的 JPEG 质量 */
	private static final int QUALITY = 85;

	/**
	 * file:// 形式的 Uri 直接取路径，其他 Uri 返回 null
	 */
	public static String getAbsolutePathFromNoStandardUri(Uri uri) {
		if (uri != null && "file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	/**
	 * 通过媒体库查询 content:// Uri 对应的图片文件路径，查不到时返回 null
	 */
	public static String getAbsoluteImagePath(Context context, Uri uri) {
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws when the provider has no DATA column; the catch
				// turns that into null.
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * 图片的宽和高；不能解码时为 -1
	 */
	public static long[] getImagePicWidthAndHeight(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// inJustDecodeBounds reads only the header, so no pixel memory is allocated.
		return new long[] { options.outWidth, options.outHeight };
	}

	/**
	 * 把图片等比缩小到不超过 maxWidth x maxHeight（小图不放大）后存到 dest。
	 * 返回新图的宽和高；源图无法解码或写入失败时抛出 IOException。
	 */
	public static int[] createCompressedImage(Context context, String src, String dest, int maxWidth, int maxHeight) throws IOException {
		Bitmap bitmap = decodeScaled(src, null, maxWidth, maxHeight, false);
		try {
			writeBitmap(bitmap, dest, QUALITY);
			// Width and height are read before the finally block recycles the bitmap.
			return new int[] { bitmap.getWidth(), bitmap.getHeight() };
		} finally {
			recycleBitmap(bitmap);
		}
	}

	/**
	 * 生成缩略图：crop 为 true 时居中裁成 width x height，否则等比缩到不超过 width x height
	 */
	public static void createImageThumbnailByWidth(Context context, String src, String dest, int width, int height, boolean crop) throws IOException {
		Bitmap bitmap = decodeScaled(src, null, width, height, crop);
		try {
			writeBitmap(bitmap, dest, QUALITY);
		} finally {
			recycleBitmap(bitmap);
		}
	}

	public static void createImageThumbnailByWidth(String src, String dest, int width, int height) throws IOException {
		createImageThumbnailByWidth(null, src, dest, width, height, false);
	}

	/**
	 * 头像缩略图：有输入流时从流中读图，否则读 src 文件；等比缩到不超过 width x height
	 */
	public static void createPhotoThum(InputStream in, String src, String dest, int width, int height) throws IOException {
		Bitmap bitmap = decodeScaled(src, in, width, height, false);
		try {
			writeBitmap(bitmap, dest, QUALITY);
		} finally {
			recycleBitmap(bitmap);
		}
	}

	/**
	 * 保存图片，扩展名为 .png 时存 PNG，否则存 JPEG；成功返回 true
	 */
	public static boolean saveBitmap2file(Bitmap bitmap, String path) {
		if (bitmap == null || path == null) {
			return false;
		}
		try {
			// Quality 100 is ignored by PNG, which is lossless.
			writeBitmap(bitmap, path, 100);
			return true;
		} catch (IOException e) {
			LogUtil.e(TAG, e.toString());
			return false;
		}
	}

	/**
	 * 以 JPEG 保存，逐步降低质量直到文件不超过 maxSizeKb（KB）
	 */
	public static void saveImageToSDBySize(String path, Bitmap bitmap, int maxSizeKb) throws IOException {
		if (bitmap == null) {
			throw new IOException("no bitmap for " + path);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		// Quality drops from 100 in steps of 10 down to 10 at most; if even 10 is too large, those
		// bytes are written anyway. maxSizeKb 200 means a 204800-byte limit.
		while (bos.size() > maxSizeKb * 1024 && quality > 10) {
			quality -= 10;
			bos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		}
		OutputStream os = openOutput(path);
		try {
			bos.writeTo(os);
		} finally {
			os.close();
		}
	}

	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * 读图（流优先，否则文件）并缩放：crop 时铺满后居中裁切成 width x height，否则等比缩小到其内
	 */
	private static Bitmap decodeScaled(String path, InputStream in, int width, int height, boolean crop) throws IOException {
		Bitmap source;
		if (in != null) {
			// A stream is decoded at full size with no sampling.
			source = BitmapFactory.decodeStream(in);
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sample = 1;
			// Doubles the sample while a further halving still leaves both sides at least the
			// target. A 4000x3000 source for 500x500 gives sample 4, decoding 1000x750. A zero or
			// negative target keeps sample 1.
			while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			source = BitmapFactory.decodeFile(path, options);
		}
		if (source == null) {
			throw new IOException("cannot decode image " + path);
		}
		int srcW = source.getWidth();
		int srcH = source.getHeight();
		// Fit uses the smaller ratio and crop the larger, so 1000x750 into 500x500 gives 0.5
		// (500x375) for fit and 0.667 (667x500) for crop.
		float scale = crop ? Math.max((float) width / srcW, (float) height / srcH)
				: Math.min((float) width / srcW, (float) height / srcH);
		// Fit mode never enlarges; crop mode always rescales, even upward.
		if (!crop && scale >= 1f) {
			return source;
		}
		int w = Math.max(1, Math.round(srcW * scale));
		int h = Math.max(1, Math.round(srcH * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(source, w, h, true);
		// createScaledBitmap can return the source itself when the size is unchanged, so the
		// source is recycled only if a new bitmap came back.
		if (scaled != source) {
			source.recycle();
		}
		if (!crop || (w == width && h == height)) {
			return scaled;
		}
		int cw = Math.min(width, w);
		int ch = Math.min(height, h);
		// Centers the crop: for 667x500 into 500x500 the offsets are (83, 0).
		Bitmap cropped = Bitmap.createBitmap(scaled, (w - cw) / 2, (h - ch) / 2, cw, ch);
		if (cropped != scaled) {
			scaled.recycle();
		}
		return cropped;
	}

	private static void writeBitmap(Bitmap bitmap, String path, int quality) throws IOException {
		// Locale.US keeps the lowercase check independent of the device language.
		Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		OutputStream os = openOutput(path);
		try {
			if (!bitmap.compress(format, quality, os)) {
				throw new IOException("cannot write image " + path);
			}
		} finally {
			os.close();
		}
	}

	private static OutputStream openOutput(String path) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		return new FileOutputStream(file);
	}
}
