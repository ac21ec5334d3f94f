/*
 * Hashes UTF-8 strings with MD5 into 32 lowercase hex characters; MD5RandomKey and generate only
 * delegate to MD5.
 */
package com.dortarex.mixin.app.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要，结果为 32 位小写十六进制
 */
public class Md5Util {

	/**
	 * 字符串（UTF-8）的 MD5，用于密码和文件名
	 */
	public static String MD5(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Each byte gives two hex digits, high nibble first; the 0xf mask drops sign
				// extension, so byte -1 becomes "ff".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both checked exceptions are rethrown as unchecked; a null str still throws
			// NullPointerException at getBytes.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 随机密钥的 MD5，消息的校验码取其前 4 位
	 */
	public static String MD5RandomKey(String randomKey) {
		return MD5(randomKey);
	}

	/**
	 * 按网址生成下载文件名（网址的 MD5）
	 */
	public static String generate(String url) {
		return MD5(url);
	}
}
