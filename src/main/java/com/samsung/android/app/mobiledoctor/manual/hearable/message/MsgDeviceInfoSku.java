/*
 * Splits a SKU reply string in half, storing the first half as the left value and the second as
 * the right, both in the static BudsDeviceInfo fields and in leftSKU and rightSKU on this object.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.manual.hearable.BudsDeviceInfo;

public class MsgDeviceInfoSku extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgDeviceInfoSku";

    /* result */
    public String leftSKU;
    public String rightSKU;


    public MsgDeviceInfoSku(MessageType messageType, String result_string) {
        super(messageType, result_string);
    }

    public MsgDeviceInfoSku(MessageType messageType, byte[] result_bytes) {
        super(messageType, result_bytes);
    }

    public MsgDeviceInfoSku(MessageType messageType, byte result_code) {
        super(messageType, result_code);
    }

    @Override
    protected boolean parse(byte result_code) {
        return false;
    }

    @Override
    protected boolean parse(String result_string) {
        if (result_string == null) {
            return false;
        }

        String left;
        String right;
        int len = result_string.length();
        // For an odd length the extra character goes right: length 7 gives 3 left and 4 right
        // characters. An empty string yields two empty halves.
        left = result_string.substring(0, len/2);
        right = result_string.substring(len/2);

        // These are static, so each parse replaces the values every other reader of BudsDeviceInfo
        // sees.
        BudsDeviceInfo.skuLeft = left;
        BudsDeviceInfo.skuRight = right;

        Log.i(TAG, "left : " + BudsDeviceInfo.skuLeft);
        Log.i(TAG, "right : " + BudsDeviceInfo.skuRight);

        leftSKU = BudsDeviceInfo.skuLeft;
        rightSKU = BudsDeviceInfo.skuRight;
        return true;
    }

    @Override
    protected boolean parse(byte[] result_bytes) {
        return false;
    }
}
