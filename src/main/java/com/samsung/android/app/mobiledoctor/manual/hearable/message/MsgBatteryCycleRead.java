/*
 * Decodes a battery cycle reply for both earbuds from a raw byte payload. The byte[] parse splits
 * the payload into two equal halves, reads each half as a number through ByteUtil, and scales it
 * into the public leftResult and rightResult. The String and single-byte overloads always return
 * false, so only byte payloads typed BATTERY_CYCLE_READ produce values.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.utils.ByteUtil;

public class MsgBatteryCycleRead extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgBatteryCycleRead";

    public int leftResult;
    public int rightResult;

    public MsgBatteryCycleRead(MessageType msgType, String msg) {
        super(msgType, msg);
    }

    public MsgBatteryCycleRead(MessageType msgType, byte[] msg) {
        super(msgType, msg);
    }

    public MsgBatteryCycleRead(MessageType msgType, byte msg) {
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

        // Both sides start at -1 so a failed parse leaves a visible marker. The left value is
        // assigned before the right, so an exception while handling the right half leaves left
        // filled and right at -1.
        leftResult = -1;
        rightResult = -1;

        // Halves use integer division: with 5 bytes each half is 2 bytes (offsets 0 and 2), and
        // the last byte is never read.
        switch (msgType) {
            case BATTERY_CYCLE_READ:
                try {
                    // 좌측
                    Long leftCharger = ByteUtil.byteBufferToLong(data, 0, data.length / 2, true);
                    // 우측
                    Long rightCharger = ByteUtil.byteBufferToLong(data, data.length / 2, data.length / 2, true);

                    Log.i(TAG, "raw - left : " + leftCharger);
                    Log.i(TAG, "raw - right : " + rightCharger);

                    // The raw count is divided by 10000 and rounded to a whole number by the
                    // "%.0f" format: raw 1234567 gives 123.4567 and then 123, while 1235000 gives
                    // 123.5 and then 124.
                    leftResult = Integer.parseInt(String.format("%.0f", leftCharger / 10000d));
                    rightResult = Integer.parseInt(String.format("%.0f", rightCharger / 10000d));

                    Log.i(TAG, "calculated left : " + leftResult);
                    Log.i(TAG, "calculated right : " + rightResult);

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
        }
        return false;
    }
}
