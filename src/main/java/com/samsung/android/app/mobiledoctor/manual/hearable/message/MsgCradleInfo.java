/*
 * Slices a cradle version and serial number out of fixed positions in a byte payload. The byte[]
 * parse fills cradleVer and cradleSn, and every overload returns false, even after both fields
 * have been set.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import java.util.Arrays;

public class MsgCradleInfo extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgCradleInfo";

    public String cradleVer;
    public String cradleSn;

    public MsgCradleInfo(MessageType msgType, String msg) {
        super(msgType, msg);
    }

    public MsgCradleInfo(MessageType msgType, byte[] msg) {
        super(msgType, msg);
    }

    public MsgCradleInfo(MessageType msgType, byte msg) {
        super(msgType, msg);
    }

    @Override
    protected boolean parse(String str) {
        return false;
    }

    @Override
    protected boolean parse(byte head) {
        return false;
    }

    @Override
    protected boolean parse(byte[] data) {
        if (data == null) {
            return false;
        }

            // The version comes from bytes 0 to 7 and the serial from bytes 9 to 19, so byte 8 is
            // in neither. Both use the platform default charset. With a payload of 9 to 19 bytes,
            // copyOfRange pads the serial with zero bytes. With fewer than 9 bytes it throws,
            // because the serial's start index lies beyond the array.
            cradleVer = new String(Arrays.copyOfRange(data, 0,8 ));
            cradleSn = new String(Arrays.copyOfRange(data, 9,20 ));

            Log.i(TAG, "cradleVer : " + cradleVer);
            Log.i(TAG, "cradleSn : " + cradleSn);

        return false;
    }
}
