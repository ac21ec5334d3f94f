/*
 * Builds strings from 62 letters and digits, each character picked independently by one shared
 * SecureRandom, so every position has 62 equally likely values.
 */
package com.dortarex.mixin.app.util;

import java.security.SecureRandom;

/**
 * 随机字符串生成，用作加密文件和消息的随机密钥
 */
public class GenerateRandomUtils {

	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 由大小写字母和数字组成的 length 位随机字符串
	 */
	public static String generateRandomCharAndNumber(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
