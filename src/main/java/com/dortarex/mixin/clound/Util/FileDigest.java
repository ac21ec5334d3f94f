/*
 * Computes a file's MD5 as lowercase hex, streaming its contents in 8 KB blocks so a large file is
 * never held whole in memory.
 */
package com.dortarex.mixin.clound.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件摘要
 */
public class FileDigest {

	/**
	 * 文件内容的 MD5（32 位小写十六进制）；文件为 null、不存在或读不了时返回 null
	 */
	public static String getFileMD5(File file) {
		// Directories and missing paths fail isFile and return null without opening anything.
		if (file == null || !file.isFile()) {
			return null;
		}
		InputStream is = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			is = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) != -1) {
				digest.update(buf, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// Each byte gives two digits, high nibble first; the 0xf mask drops sign
				// extension, so byte -1 yields ff.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and on both failure paths, so the stream is always released.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
