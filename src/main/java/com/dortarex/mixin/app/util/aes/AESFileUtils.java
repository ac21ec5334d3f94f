package com.dortarex.mixin.app.util.aes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the app's texts and files (Safe, chats, groups). The format:
 * <ul>
 * <li>cipher AES/ECB/PKCS5Padding, no IV;</li>
 * <li>key: the 16-byte MD5 digest of the key string's UTF-8 bytes (AES-128), for a key string
 * of any length;</li>
 * <li>text: the UTF-8 bytes of the text are encrypted, the result is the Base64 text (standard
 * alphabet, padded, no line breaks) of the cipher bytes;</li>
 * <li>file: the whole file is encrypted as it is, with no header.</li>
 * </ul>
 * The same text and key always give the same result (the gesture passwords are compared
 * encrypted). The _Clound methods use this same format.
 */
public class AESFileUtils {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static String encryptText(String sSrc, String sKey) throws Exception {
		byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, sKey).doFinal(sSrc.getBytes("UTF-8"));
		return new String(Base64.encode(encrypted), "UTF-8");
	}

	public static String decryptText(String sSrc, String sKey) throws Exception {
		byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, sKey).doFinal(Base64.decode(sSrc.getBytes("UTF-8")));
		return new String(decrypted, "UTF-8");
	}

	public static String encryptText_Clound(String sSrc, String sKey) throws Exception {
		return encryptText(sSrc, sKey);
	}

	public static String decryptText_Clound(String sSrc, String sKey) throws Exception {
		return decryptText(sSrc, sKey);
	}

	/**
	 * Encrypts the file at srcPath into outPath.
	 * @return the size of the encrypted file, 0 when it failed
	 */
	public static long encryptFile(String srcPath, String outPath, String sKey) {
		try {
			cipherFile(Cipher.ENCRYPT_MODE, srcPath, outPath, sKey);
			return new File(outPath).length();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Decrypts the file at srcPath into outPath.
	 * @return outPath, or "" when there is no file at srcPath yet (a received video still on the
	 * server: the chat screens download it when its content is an mp4 with an empty result)
	 */
	public static String decryptFile(String srcPath, String outPath, String sKey) throws Exception {
		if (!new File(srcPath).isFile()) {
			return "";
		}
		cipherFile(Cipher.DECRYPT_MODE, srcPath, outPath, sKey);
		return outPath;
	}

	private static void cipherFile(int mode, String srcPath, String outPath, String sKey) throws Exception {
		Cipher cipher = getCipher(mode, sKey);
		File outFile = new File(outPath);
		if (outFile.getParentFile() != null) {
			outFile.getParentFile().mkdirs();
		}
		InputStream in = new BufferedInputStream(new FileInputStream(srcPath));
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(outFile));
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				byte[] part = cipher.update(buffer, 0, len);
				if (part != null) {
					out.write(part);
				}
			}
			// A wrong key fails here, on the padding.
			out.write(cipher.doFinal());
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	private static Cipher getCipher(int mode, String sKey) throws Exception {
		byte[] key = MessageDigest.getInstance("MD5").digest(sKey.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}
}
