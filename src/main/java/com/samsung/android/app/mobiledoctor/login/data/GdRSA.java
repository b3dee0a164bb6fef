/*
 * Holds an RSA key pair, encrypting with the public key and decrypting with the private key under
 * PKCS#1 v1.5 padding, with URL-safe Base64 without line breaks for text. Keys come either from
 * initialize, which generates a fresh 2048-bit pair, or from the setters, which load a public key
 * in X.509 form and a private key in PKCS#8 form. getPublicKeyBase64 exports in the same X.509
 * form, so a peer can load the result with setPublicKeyBase64.
 */
package com.samsung.android.app.mobiledoctor.login.data;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class GdRSA
{
    private PrivateKey mPrivateKey;
    private PublicKey mPublicKey;

    public String getPublicKeyBase64()
    {
        // Needs a public key from initialize or setPublicKeyBase64 first, since mPublicKey is null
        // until one of them runs.
        return Base64.encodeToString(mPublicKey.getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public void setPublicKeyBase64(String B64Key)
    {
        // Decode and key errors are only printed, so on bad input the previously held key stays in
        // place.
        try
        {
            // get bytes from Base64
            byte[] pubKey = Base64.decode(B64Key, Base64.URL_SAFE);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            mPublicKey = keyFactory.generatePublic(new X509EncodedKeySpec(pubKey));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public void setPrivateKeyBase64(String B64Key)
    {
        try
        {
            // get bytes from Base64
            byte[] priKey = Base64.decode(B64Key, Base64.URL_SAFE);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            mPrivateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(priKey));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public void initialize() throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.genKeyPair();

        mPublicKey = keyPair.getPublic();
        mPrivateKey = keyPair.getPrivate();
    }

    public String encrypt(String text) throws Exception
    {
        return encrypt(text.getBytes("UTF-8"));
    }

    public String encrypt(byte [] textB) throws Exception
    {
        // With a 2048-bit key and PKCS#1 padding, one call takes at most 245 bytes (256 minus 11
        // bytes of padding); longer input makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, mPublicKey);
        byte[] cryptedBytes = cipher.doFinal(textB);
        return new String(Base64.encode(cryptedBytes, Base64.NO_WRAP | Base64.URL_SAFE));
    }

    public byte[] decrypt(String textB64) throws Exception
    {
        byte[] textB = Base64.decode(textB64, Base64.NO_WRAP | Base64.URL_SAFE);
        return decrypt(textB);
    }

    public byte[] decrypt(byte [] textB) throws Exception
    {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, mPrivateKey);
        return cipher.doFinal(textB);
    }
}
