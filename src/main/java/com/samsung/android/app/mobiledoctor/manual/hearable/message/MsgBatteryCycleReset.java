/*
 * Captures the text of a battery cycle reset response. The byte[] parse turns the whole payload
 * into the public result string when the type is BATTERY_CYCLE_RESET_RESPONSE, and the String and
 * single-byte overloads always return false.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.utils.ByteUtil;

public class MsgBatteryCycleReset extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgBatteryCycleReset";

    /**
     * Set only by the byte[] parse for BATTERY_CYCLE_RESET_RESPONSE, and null until then.
     */
    public String result;

    public MsgBatteryCycleReset(MessageType msgType, String msg) {
        super(msgType, msg);
    }

    public MsgBatteryCycleReset(MessageType msgType, byte[] msg) {
        super(msgType, msg);
    }

    public MsgBatteryCycleReset(MessageType msgType, byte msg) {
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

        switch (msgType) {
            case BATTERY_CYCLE_RESET_RESPONSE:
                // The full array length is passed, so every byte of the payload goes into result,
                // and an empty array is accepted rather than rejected.
                result = ByteUtil.byteBufferToString(data, data.length);
                Log.i(TAG, msgType.getName() + " result : " + result);
                return true;
        }
        return false;
    }
}
