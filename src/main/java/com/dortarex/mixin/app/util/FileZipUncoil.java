/*
 * Unpacks a face-package zip entry by entry into outPath, creating folders as needed. It then
 * hands the zip, package bean and both paths to FacesDataPageUtil and returns its result. The zip
 * stream is closed before parsing begins.
 */
package com.dortarex.mixin.app.util;

import com.dortarex.mixin.app.bean.FacesPackageBean;
import com.dortarex.mixin.app.db.FacesDetailsDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 表情包 zip 的解压
 */
public class FileZipUncoil {

	/**
	 * 把 zipFile 解压到 outPath，再交给 FacesDataPageUtil 解析入库（解析完会删除 dir 下的 unzip 目录）。
	 * 返回数据是否完整有效；读写出错时抛出 IOException。
	 */
	public static boolean UnZipFolder(FacesDetailsDb facesDetailsDb, FacesPackageBean bean, String zipFile,
			String outPath, String dir) throws IOException {
		File outDir = new File(outPath);
		outDir.mkdirs();
		// The trailing separator makes the prefix test match only paths inside the folder, so a
		// sibling such as "facesX" next to "faces" fails it.
		String outCanonical = outDir.getCanonicalPath() + File.separator;
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			byte[] buf = new byte[8192];
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(outDir, entry.getName());
				// 条目路径不能跳出解压目录
				if (!file.getCanonicalPath().startsWith(outCanonical)) {
					throw new IOException("bad zip entry " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(file);
				try {
					int len;
					// zis.read stops at the end of the current entry, so each file gets only its
					// own bytes.
					while ((len = zis.read(buf)) != -1) {
						os.write(buf, 0, len);
					}
				} finally {
					os.close();
				}
			}
		} finally {
			zis.close();
		}
		return FacesDataPageUtil.getInstace().FacesPackageParse(facesDetailsDb, zipFile, bean, outPath, dir);
	}
}
