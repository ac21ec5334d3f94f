package com.dortarex.mixin.friend.utils;

import android.text.TextUtils;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.net.AppClient;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

import java.io.File;

/**
 * Downloads pictures (avatars, group avatars, thumbnails, link pictures) from their server URL into
 * one local folder. getStartImageFiles runs the callback's Start on a pool thread, where Start
 * calls getSingle / getSingleForExternal per picture; each saved file is reported through
 * updateSql, then complete is called.
 */
public class GetImageFileResource {

	private final String dir;
	private IGetHeadPortrait head;

	/**
	 * @param dir folder the pictures are saved in
	 */
	public GetImageFileResource(String dir) {
		this.dir = dir;
	}

	public void setHeadInterFace(IGetHeadPortrait head) {
		this.head = head;
	}

	public void getStartImageFiles() {
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				new File(dir).mkdirs();
				head.Start();
				head.complete();
			}
		});
	}

	/**
	 * Downloads url unless localPath already holds it; on success updateSql(id, saved path),
	 * on failure getErrorInfo.
	 */
	public void getSingle(String url, String localPath, long id) {
		if (TextUtils.isEmpty(url) || isSaved(url, localPath)) {
			return;
		}
		try {
			head.updateSql(id, AppClient.getNetFile(url, dir, 1));
		} catch (AppException e) {
			head.getErrorInfo(e.getMessage());
		}
	}

	/**
	 * As getSingle for a link outside the app's server; updateSql may get a null path when the
	 * picture could not be saved.
	 */
	public void getSingleForExternal(String url, String localPath, long id) {
		if (TextUtils.isEmpty(url) || isSaved(url, localPath)) {
			return;
		}
		try {
			head.updateSql(id, AppClient.getNetFileForExternal(url, dir, 1));
		} catch (AppException e) {
			head.getErrorInfo(e.getMessage());
		}
	}

	/** A local file named as the URL's file is taken as that picture. */
	private boolean isSaved(String url, String localPath) {
		if (TextUtils.isEmpty(localPath)) {
			return false;
		}
		File file = new File(localPath);
		return file.exists() && file.getName().equals(FileUtils.getFileName(url));
	}

	public interface IGetHeadPortrait {
		/** Runs on the pool thread; calls getSingle / getSingleForExternal. */
		void Start();

		void getErrorInfo(String e);

		/** After Start has returned. */
		void complete();

		/** A picture was saved at filePath for the item id. */
		void updateSql(long id, String filePath);
	}
}
