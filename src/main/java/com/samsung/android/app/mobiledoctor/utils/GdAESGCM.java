/*
 * Encrypts and authenticates UTF-8 strings with AES in GCM mode, using a key and IV that must be
 * set first, from hex text or raw bytes. Each encrypt or decrypt call builds a new Cipher from
 * those fields. Static helpers convert bytes to and from URL-safe Base64 and lowercase hex.
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GdAESGCM {
	private final String MODE_PADDING = "AES/GCM/NoPadding";
	private SecretKey mSecretKey;
	private byte[] mIV;

	public void setKey(String iHex) {
		setKey(genHexBytes(iHex));
	}

	public void setIV(String iHex) {
		setIV(genHexBytes(iHex));
	}

	public void setKey(byte[] bytes) {
		mSecretKey = new SecretKeySpec(bytes, 0, bytes.length, "AES");
	}

	public void setIV(byte[] bytes) {
		mIV = bytes;
	}

	/**
	 * There is no padding: the output is the plaintext length plus the authentication tag appended
	 * at the end.
	 */
	public byte[] encrypt(String iString) throws Exception {
		byte[] encryptedBytes = null;
		byte[] aesBytes = iString.getBytes("UTF-8");

		Cipher cipher = Cipher.getInstance(MODE_PADDING);
		cipher.init(Cipher.ENCRYPT_MODE, mSecretKey, new IvParameterSpec(mIV));

		encryptedBytes = cipher.doFinal(aesBytes);
		return encryptedBytes;
	}

	/**
	 * If the key, the IV or any ciphertext byte differs from encryption time, the tag check fails
	 * and doFinal throws instead of returning text.
	 */
	public String decrypt(byte[] iBytes) throws Exception {
		byte[] decryptedBytes = null;
		String decryptedString = "";

		Cipher cipher = Cipher.getInstance(MODE_PADDING);
		cipher.init(Cipher.DECRYPT_MODE, mSecretKey, new IvParameterSpec(mIV));

		decryptedBytes = cipher.doFinal(iBytes);

		decryptedString = new String(decryptedBytes, "UTF-8");

		return decryptedString;
	}

	/**
	 * URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP adds no line breaks;
	 * genBytesFromBase64 must decode with the same flags.
	 */
	public static String genBase64FromBytes(byte[] iBytes) {
		return new String(Base64.encode(iBytes, Base64.NO_WRAP | Base64.URL_SAFE));
	}

	public static byte[] genBytesFromBase64(String iBase64) {
		return Base64.decode(iBase64, Base64.NO_WRAP | Base64.URL_SAFE);
	}

	private static byte hexToByte(String s) {
		return (byte) ((toDigit(s.charAt(0)) << 4) + (toDigit(s.charAt(1))));
	}

	private static int toDigit(char hexChar) {
		int digit = Character.digit(hexChar, 16);
		if (digit == -1)
			throw new IllegalArgumentException(
					"Invalid Parameter: Not a Hexadecimal Character: "
							+ hexChar);
		return digit;
	}

	public static byte[] genHexBytes(String iHex) {
		if (iHex.length() % 2 == 1)
			throw new IllegalArgumentException(
					"Invalid Parameters: Not a hexadecimal String");

		byte[] bytes = new byte[iHex.length() / 2];

		for (int i = 0; i < iHex.length(); i += 2)
			bytes[(i / 2)] = hexToByte(iHex.substring(i, i + 2));

		return bytes;
	}

	/**
	 * Each byte becomes two lowercase digits, with negative bytes shown unsigned, so -1 gives
	 * "ff".
	 */
	public static String genHexString(byte[] iData) {
		StringBuilder sb = new StringBuilder(2 * iData.length);

		for (byte b : iData) {
			sb.append(String.format("%02x", new Object[] { Byte.valueOf(b) }));
		}

		return sb.toString();
	}
}
