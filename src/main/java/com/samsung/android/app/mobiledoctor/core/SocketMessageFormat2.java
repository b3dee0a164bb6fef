/*
 * Wraps a JSON message for the socket channel. With a key, the text is AES-CBC encrypted through
 * GdAESCBC, Base64 encoded and prefixed with ",2,"; without a key it passes through unchanged.
 */
package com.samsung.android.app.mobiledoctor.core;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.utils.GdAESCBC;

public class SocketMessageFormat2 {
    private final static String TAG = "SocketMessageFormat2";

    private byte []mEncKey;
    private byte []mIv;

    public SocketMessageFormat2(byte []encKey, byte []iv)
    {
        mEncKey = encKey;
        mIv = iv;
    }

    public String packFormat2(String jsonString)
    {
        // With no key the message is sent in the plain, unprefixed format. With a key, an empty
        // string yields just ",2,", because encryptMessage returns empty input as it is.
        if (mEncKey == null)
        {
            return jsonString;
        }
        StringBuffer sb = new StringBuffer("");
        sb.append(",2,");
        sb.append(encryptMessage(jsonString));
        return sb.toString();
    }

    private String encryptMessage(String msg)
    {
        if ((mEncKey == null) || (msg == null))
        {
            return msg;
        }

        if (msg.length() < 1)
        {
            Log.i(TAG, "encMessage no message");
            return msg;
        }

        String result = msg;

        try
        {
            GdAESCBC aesLib = new GdAESCBC();

            aesLib.setKey(mEncKey);
            aesLib.setIV(mIv);

            byte[] aesResult = aesLib.encrypt(msg);
            result = GdAESCBC.genBase64FromBytes(aesResult);
        }
        catch (Exception e)
        {
            Log.e(TAG,"encMessage has exception.");
            e.printStackTrace();
        }
        return result;
    }
}
