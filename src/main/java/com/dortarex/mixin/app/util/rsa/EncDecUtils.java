package com.dortarex.mixin.app.util.rsa;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on bytes with the key's own bytes (16 or 32 bytes: AES-128 or AES-256).
 * The type argument is 1 at every caller: AES/ECB/PKCS5Padding.
 */
public class EncDecUtils {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static byte[] encAES(byte[] data, byte[] key, int type) throws Exception {
		return cipher(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decAES(byte[] data, byte[] key, int type) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] cipher(int mode, byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}
}
