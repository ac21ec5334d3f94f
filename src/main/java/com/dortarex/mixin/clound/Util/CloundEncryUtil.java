/*
 * Encrypts a file by AES-encrypting only its first read chunk (at most 512 KB) with a random
 * per-file key, copying the remaining bytes as they are, and appending a trailer. The trailer
 * holds that key encrypted under MainKey, followed by an 8-byte text giving the encrypted chunk's
 * length. decryption reverses this: it reads the last 56 bytes to recover the key and header
 * length, decrypts the header, then copies the middle bytes up to the trailer. MD5 makes the key,
 * getlength formats the length, and subBytes, subArray and concat slice and join byte arrays.
 * Intermediate arrays and decryption's streams live in static fields, so each call overwrites
 * them.
 */
package com.dortarex.mixin.clound.Util;

import com.dortarex.mixin.app.util.rsa.EncDecUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

public class CloundEncryUtil {
	private static FileOutputStream fileOutputStream;
	private static RandomAccessFile accessFile;
	/**
	 * The per-file key encrypted under MainKey; it becomes the first part of the trailer.
	 */
	private static byte[] mEncryptKeys;
	/**
	 * The encrypted first chunk, whose length is also recorded in the trailer.
	 */
	private static byte[] mEncryptTexts;

	static String MainKey = "REPLACE_WITH_32_BYTE_MAIN_KEY___";

	/**
	 * Scratch array for joined output before it is written.
	 */
	private static byte[] mixedBytes;

	/**
	 * 加密
	 */
	public static boolean encrypt(String filePath, String desPath)
			throws Exception {
		File fileFrom = new File(filePath);
		File fileTo = new File(desPath);
		if (!fileFrom.exists()) {
			return false;
		}

		FileInputStream fileInputStream = new FileInputStream(fileFrom);
		FileOutputStream fileOutputStream = new FileOutputStream(fileTo);

		// The buffer is 512 KB, so the first read yields at most that many bytes, and those bytes
		// form the only encrypted part.
		byte[] buf = new byte[524288];
		int len = 0;
		boolean isfirst = true;
		// A 32-character hex key from MD5. It encrypts the first chunk and is itself encrypted
		// under MainKey for the trailer.
		String rankey = MD5();
		try {
			while ((len = fileInputStream.read(buf)) != -1) {
				if (isfirst == true) {
					if (len > 524288) { // when the length is more than 512K.
						mEncryptKeys = EncDecUtils.encAES(rankey.getBytes(),
								MainKey.getBytes(), 1); // key AES
						byte[] cache = subBytes(buf, 0, 524288);
						byte[] leftbytes = subBytes(buf, 512,
								buf.length - cache.length);
						mEncryptTexts = EncDecUtils.encAES(cache,
								rankey.getBytes(), 1);
						mixedBytes = concat(mEncryptTexts, leftbytes);
						fileOutputStream.write(mixedBytes);
					} // 长度不超过512K的
					else {
						// Only the bytes actually read are encrypted, so a 1000-byte file encrypts
						// just those 1000 bytes.
						byte[] cache = subBytes(buf, 0, len);
						mEncryptTexts = EncDecUtils.encAES(cache,
								rankey.getBytes(), 1);
						mEncryptKeys = EncDecUtils.encAES(rankey.getBytes(),
								MainKey.getBytes(), 1); // key AES

						fileOutputStream.write(mEncryptTexts);
					}

					isfirst = false;
				} else {
					// Every later chunk is copied unencrypted after the header.
					fileOutputStream.write(buf, 0, len);
				}
			}

			// An empty file never enters the loop. An empty array is still encrypted here so that
			// a header and a trailer exist for decryption to read.
			if (isfirst) {
				mEncryptTexts = EncDecUtils.encAES(new byte[0],
						rankey.getBytes(), 1);
				mEncryptKeys = EncDecUtils.encAES(rankey.getBytes(),
						MainKey.getBytes(), 1); // key AES

				fileOutputStream.write(mEncryptTexts);
			}

			// Trailer layout: the encrypted key, then the 8-byte length text of the encrypted
			// header. decryption reads these as the final 56 bytes, 48 and then 8.
			mixedBytes = concat(mEncryptKeys, getlength(mEncryptTexts));

			fileOutputStream.write(mixedBytes);
			fileOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			fileInputStream.close();
			fileOutputStream.close();
		}

		return true;
	}

	public static boolean decryption(String srcPath, String desPath) {
		try {
			// 获取加密源文件
			File encryptedFile = new File(srcPath);
			accessFile = new RandomAccessFile(encryptedFile, "rw");

			// 存放文件信息,新建一个目标文件，用于存储加密/解密后的信息
			File decryptedFile = new File(desPath);
			fileOutputStream = new FileOutputStream(decryptedFile);

			// Sized to 512 KB plus 16 bytes, room for the encrypted first chunk plus one AES
			// block. The same array is reused for the trailer, the header and the copy loop.
			byte[] Enclength = new byte[1024 * 512 + 16];
			// 读出加密文件ID(通过挪文件指针来取文件尾的KEY)
			accessFile.seek(encryptedFile.length() - 56);// 此时文件指针的意义就是我们开始读文件的位置
			accessFile.read(Enclength);

			// ----------------------读出文件内容
			// 通过头文件中的长度值来得到文件内容的长度值
			String len = new String(Enclength, 48, 8);
			// The text is the length, then '=', then '1' padding. For example "524304=1" yields
			// 524304.
			String len1 = len.substring(0, len.indexOf("="));

			byte[] keySource = subArray(Enclength, 48);
			byte[] textKey = EncDecUtils.decAES(keySource, MainKey.getBytes(),
					1); // AES

			String key = new String(textKey);

			accessFile.seek(0);
			// The encrypted header starts at offset 0 and is exactly len1 bytes long.
			accessFile.read(Enclength, 0, new Integer(len1));

			// copy数组
			byte[] arrEncHeader = new byte[new Integer(len1)];
			System.arraycopy(Enclength, 0, arrEncHeader, 0, new Integer(len1));

			Enclength = EncDecUtils.decAES(arrEncHeader, key.getBytes(), 1);// AES解密
			// 写入解密后的文件头
			fileOutputStream.write(Enclength);
			// 移动指针到文件内容位置

			accessFile.seek(new Integer(len1));
			// cont is the size of the plain middle section. For a 600000-byte file with a
			// 524304-byte header it is 600000 - 56 - 524304 = 75640 bytes.
			long cont = encryptedFile.length() - 56 - new Integer(len1);// 要读出文件的真实长度

			int i;
			long current_len = 0;
			// 以字节的方法读取源文件
			while (-1 != (i = accessFile.read(Enclength))) {
				current_len += i;
				// Once the running total passes cont, the count is cut so that no trailer bytes
				// are written. Later reads give i <= 0 and are skipped.
				if (current_len > cont) {
					i = (int) (i - (current_len - cont)); // 更新真实的长度
				}
				if (i > 0) {
					fileOutputStream.write(Enclength, 0, i);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (accessFile != null) {
					accessFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;

	}

	public static <T> byte[] concat(byte[] first, byte[] second) {
		// copyOf gives an array of the combined length holding first; arraycopy then fills the
		// tail with second.
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;

	}

	/**
	 * 自定义数组拷贝
	 *
	 * @param src
	 *            ； 源数组
	 * @param begin
	 *            : 开始点
	 * @param count
	 *            ；copy 长度
	 * @return 返回一个新 数组
	 */
	public static byte[] subBytes(byte[] src, int begin, int count) {
		// Throws if begin + count exceeds the source length.
		byte[] bs = new byte[count];

		for (int i = begin; i < begin + count; i++) {

			bs[i - begin] = src[i];
		}
		return bs;
	}

	/**
	 * 获取随机 16位的KEY
	 *
	 * @return
	 */
	public static String MD5() {
		// Hashes 16 random bytes with MD5 and hex-encodes the 16-byte digest into 32 uppercase
		// characters. Returns null if MD5 is unavailable.
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		try {
			byte[] btInput = new byte[16];
			new SecureRandom().nextBytes(btInput);
			// 获得MD5摘要算法的 MessageDigest 对象
			MessageDigest mdInst = MessageDigest.getInstance("MD5");

			// 使用指定的字节更新摘要

			mdInst.update(btInput);// (128固定)

			// 获得密文
			byte[] md = mdInst.digest();
			// 把密文转换成十六进制的字符串形式
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte b = md[i];
				// b is sign-extended to int, but & 0xf keeps only the high nibble. For example, b
				// = 0xA7 gives 'A' and then '7'.
				str[k++] = hexDigits[b >>> 4 & 0xf];
				str[k++] = hexDigits[b & 0xf];
			}
			return new String(str);
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	public static byte[] getlength(byte[] data) {
		int len = data.length;
		String src = len + "";
		// Pads the text to 8 bytes: the digits, '=', then '1's. For 1040 this gives "1040=111".
		// Only lengths of up to 7 digits give the 8 bytes that decryption reads.
		int length = 7 - src.length();

		src = src + "=";
		for (int i = 0; i < length; i++) {
			src = src + "1";
		}

		return src.getBytes();
	}

	public static byte[] subArray(byte[] source, int length) {
		// Copies the first length bytes; source must hold at least that many.
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++)
			bytes[i] = source[i];
		return bytes;
	}
}
