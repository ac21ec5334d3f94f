package com.dortarex.mixin.app.util.FileBrower;

import android.os.Environment;
import android.os.StatFs;

/**
 * The internal and external storage records that IDev supplies.
 */
class Dev_MountInfo implements IDev {

	/** A mounted storage: its path and its total and free bytes. */
	static class DevInfo {
		String path;
		long totalSize;
		long freeSize;

		DevInfo(String path) {
			this.path = path;
			StatFs stat = new StatFs(path);
			totalSize = stat.getTotalBytes();
			freeSize = stat.getAvailableBytes();
		}
	}

	@Override
	public DevInfo getInternalInfo() {
		return new DevInfo(Environment.getDataDirectory().getPath());
	}

	@Override
	public DevInfo getExternalInfo() {
		return new DevInfo(Environment.getExternalStorageDirectory().getPath());
	}
}
