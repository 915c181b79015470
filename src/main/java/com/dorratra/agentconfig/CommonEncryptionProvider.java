package com.dorratra.agentconfig;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords that the config wizards store in their properties files, and decrypts
 * them for the programs that read those files. AES with a key fixed in this class; each value gets
 * a random IV, which is written in front of the cipher text, and the whole is stored as Base64.
 */
public class CommonEncryptionProvider {

	private static final String kAlgorithm = "AES";
	private static final String kTransformation = "AES/CBC/PKCS5Padding";
	private static final String kCharset = "UTF-8";
	/**
	 * This is the AES block length. CBC needs an IV of exactly this size, and decrypt splits
	 * stored values at this offset.
	 */
	private static final int kIvLength = 16;
	private static final byte[] kKey = { 0x4b, 0x57, (byte) 0xc7, 0x56, 0x66, (byte) 0xa6, 0x0B, (byte) 0x9e,
			0x10, (byte) 0xe6, 0x77, 0x71, (byte) 0xca, 0x59, (byte) 0x93, 0x49 };

	private SecureRandom fRandom = new SecureRandom();

	/**
	 * Returns the Base64 text of the IV followed by the AES cipher text of the UTF-8 bytes of the
	 * given string.
	 */
	public String encrypt(String plainText) throws Exception {
		byte[] iv = new byte[kIvLength];
		// A fresh IV for every value, so the same password encrypts to different text each time.
		fRandom.nextBytes(iv);
		byte[] cipherText = getCipher(Cipher.ENCRYPT_MODE, iv).doFinal(plainText.getBytes(kCharset));
		byte[] result = new byte[kIvLength + cipherText.length];
		System.arraycopy(iv, 0, result, 0, kIvLength);
		System.arraycopy(cipherText, 0, result, kIvLength, cipherText.length);
		return Base64.getEncoder().encodeToString(result);
	}

	/**
	 * Reverses encrypt. A value that was not written by encrypt fails with an exception.
	 */
	public String decrypt(String encryptedText) throws Exception {
		// Trim drops whitespace that a properties file may leave around the value, since the basic
		// Base64 decoder rejects it.
		byte[] data = Base64.getDecoder().decode(encryptedText.trim());
		// Encrypt always writes the IV plus at least one 16-byte padded block, so 16 bytes or
		// fewer cannot come from it.
		if (data.length <= kIvLength) {
			throw new IllegalArgumentException("Not an encrypted value: " + encryptedText);
		}
		byte[] iv = Arrays.copyOf(data, kIvLength);
		byte[] plainText = getCipher(Cipher.DECRYPT_MODE, iv).doFinal(data, kIvLength, data.length - kIvLength);
		return new String(plainText, kCharset);
	}

	/**
	 * A new Cipher on each call, so concurrent encrypt and decrypt calls share no cipher state.
	 */
	private static Cipher getCipher(int mode, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(kTransformation);
		cipher.init(mode, new SecretKeySpec(kKey, kAlgorithm), new IvParameterSpec(iv));
		return cipher;
	}
}
