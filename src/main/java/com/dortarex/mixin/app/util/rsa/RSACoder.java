package com.dortarex.mixin.app.util.rsa;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import com.dortarex.mixin.app.util.aes.Base64;

/**
 * RSA key pairs and the encryption of message keys. Keys are Base64 text (standard alphabet,
 * no line breaks): the public key its X.509 encoding (216 chars for 1024 bits), the private key
 * its PKCS#8 encoding. Cipher RSA/ECB/PKCS1Padding; the text is encrypted as UTF-8 and the
 * cipher bytes are given as Base64 text.
 */
public class RSACoder {

	private static final String KEY_ALGORITHM = "RSA";
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private String public_key;
	private String private_key;

	/**
	 * Makes a new key pair of the given size in bits.
	 */
	public RSACoder(int keySize) throws NoSuchAlgorithmException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
		generator.initialize(keySize);
		KeyPair keyPair = generator.generateKeyPair();
		public_key = encode(keyPair.getPublic().getEncoded());
		private_key = encode(keyPair.getPrivate().getEncoded());
	}

	public String getPublic_key() {
		return public_key;
	}

	public String getPrivate_key() {
		return private_key;
	}

	public static String encryptByPublicKey(String data, String publicKey) throws Exception {
		PublicKey key = KeyFactory.getInstance(KEY_ALGORITHM)
				.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey.getBytes("UTF-8"))));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return encode(cipher.doFinal(data.getBytes("UTF-8")));
	}

	public static String decryptByPrivateKey(String data, String privateKey) throws Exception {
		PrivateKey key = KeyFactory.getInstance(KEY_ALGORITHM)
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey.getBytes("UTF-8"))));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.decode(data.getBytes("UTF-8"))), "UTF-8");
	}

	private static String encode(byte[] data) {
		return new String(Base64.encode(data));
	}
}
