/*
 * Wraps RSA for byte arrays: getKeys creates a 2048-bit pair as encoded bytes, getPublicKey and
 * getPrivateKey rebuild key objects from X.509 and PKCS#8 bytes, and encrypt and decrypt run RSA
 * with PKCS#1 v1.5 padding. Bytes travel as URL-safe Base64 without line breaks. Each method
 * reports failure by returning null, or a pair of nulls, instead of throwing.
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.util.Base64;
import android.util.Pair;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class GdRSA2 {
    private static final int GD_RSA_KEY_SIZE = 2048;
    /**
     * With PKCS#1 v1.5 padding, one call encrypts at most the key size in bytes minus 11, 256 − 11
     * = 245 bytes for 2048-bit keys, so larger input fails and encrypt returns null.
     */
    private static final String GD_RSA_MODE_PADDING = "RSA/ECB/PKCS1Padding";

    /**
     * The URL-safe alphabet uses - and _ instead of + and /, and NO_WRAP keeps the result on one
     * line; genBytesFromBase64 uses the same flags so it can read this back.
     */
    public static String genBase64FromBytes(byte[] data) {
        return new String(Base64.encode(data, Base64.URL_SAFE | Base64.NO_WRAP));
    }

    public static byte[] genBytesFromBase64(String strBase64) {
        return Base64.decode(strBase64, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * The first element is the public key and the second the private key, in the encodings that
     * getPublicKey and getPrivateKey accept.
     */
    public static Pair<byte[],byte[]> getKeys() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(GD_RSA_KEY_SIZE);
            KeyPair pub = gen.generateKeyPair();
            return new Pair<>(pub.getPublic().getEncoded(), pub.getPrivate().getEncoded());
        } catch (Exception e) { }
        return new Pair<>(null, null);
    }

    public byte[] encrypt(byte[] plainBytes, byte[] publicKey) {
        try {
            Cipher cipher = Cipher.getInstance(GD_RSA_MODE_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(publicKey));
            return cipher.doFinal(plainBytes);
        } catch (Exception e) { }
        return null;
    }

    public static PublicKey getPublicKey(byte[] pubKey) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pubKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static PrivateKey getPrivateKey(byte[] prvKey) {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(prvKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] decrypt(byte[] encryptedBytes, byte[] privateKey) {
        try {
            Cipher cipher = Cipher.getInstance(GD_RSA_MODE_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(privateKey));
            return cipher.doFinal(encryptedBytes);
        } catch (Exception e) { }
        return null;
    }

}
