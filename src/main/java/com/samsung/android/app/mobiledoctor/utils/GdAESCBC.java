/*
 * Encrypts and decrypts UTF-8 strings with AES in CBC mode with PKCS5 padding, using a key and IV
 * that must be set first, from hex text or raw bytes. Each call builds a new Cipher from those
 * fields. Static helpers convert between bytes and URL-safe Base64 or lowercase hex.
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GdAESCBC {
	private final String MODE_PADDING = "AES/CBC/PKCS5PADDING";
	private SecretKey mSecretKey;
	private byte[] mIV;

	public void setKey(String iHex) {
		setKey(genHexBytes(iHex));
	}

	public void setIV(String iHex) {
		setIV(genHexBytes(iHex));
	}

	/**
	 * The key length picks the AES variant (16, 24 or 32 bytes); any other length fails when the
	 * cipher is initialised.
	 */
	public void setKey(byte[] bytes) {
		mSecretKey = new SecretKeySpec(bytes, 0, bytes.length, "AES");
	}

	public void setIV(byte[] bytes) {
		mIV = bytes;
	}

	/**
	 * Output is padded up to the next 16-byte block: a 5-byte string gives 16 bytes, and a 16-byte
	 * string gives 32.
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
	 * A wrong key or an altered last block usually fails the padding check and throws; a wrong IV
	 * only garbles the first 16 bytes of text.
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

	public static String genBase64FromBytes(byte[] iBytes) {
		return new String(Base64.encode(iBytes, Base64.NO_WRAP | Base64.URL_SAFE));
	}

	public static byte[] genBytesFromBase64(String iBase64) {
		return Base64.decode(iBase64, Base64.NO_WRAP | Base64.URL_SAFE);
	}

	/**
	 * Combines two hex digits: "a7" gives 10<<4 + 7 = 167, stored as the byte -89.
	 */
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
	
    /**
     * Odd lengths are rejected; "0aff" gives the two bytes 0x0a and 0xff.
     */
    public static byte[] genHexBytes(String iHex) {
        if (iHex.length() % 2 == 1)
            throw new IllegalArgumentException(
                    "Invalid Parameters: Not a hexadecimal String");

        byte[] bytes = new byte[iHex.length() / 2];

        for (int i = 0; i < iHex.length(); i += 2)
            bytes[(i / 2)] = hexToByte(iHex.substring(i, i + 2));
        return bytes;
    }

    public static String genHexString(byte[] iData) {
        StringBuilder sb = new StringBuilder(2 * iData.length);

        for (byte b : iData) {
            sb.append(String.format("%02x", new Object[] { Byte.valueOf(b) }));
        }
        return sb.toString();
    }
}
