/*
 * Parses the four-byte extended status payload into fields and copies them into the shared
 * BudsDeviceInfo statics, where other code reads the latest battery and coupling state.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.manual.hearable.BudsDeviceInfo;

/**
 * EXTENDED_STATUS_UPDATED notification: battery level of the left bud, the right bud, coupling
 * (1 = coupled) and battery level of the case, one byte each, and publishes them to BudsDeviceInfo.
 */
public class MsgExtendedStatusUpdated extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgExtendedStatusUpdated";

    public int batteryLeft;
    public int batteryRight;
    public int batteryCase;
    public boolean coupled;

    public MsgExtendedStatusUpdated(MessageType msgType, byte[] data) {
        super(msgType, data);
    }

    @Override
    protected boolean parse(byte value) {
        // This message is parsed only from a byte array; the single-byte and string forms are
        // rejected.
        return false;
    }

    @Override
    protected boolean parse(String value) {
        return false;
    }

    @Override
    protected boolean parse(byte[] data) {
        if (data == null || data.length < 4) {
            Log.e(TAG, "INVALID EXTENDED_STATUS_UPDATED FORMAT(LENGTH)!");
            return false;
        }
        // Bytes are signed, so each level reads as -128 to 127. For example, payload 80, 75, 1, 50
        // gives left 80, right 75, coupled true and case 50. Bytes after the fourth are ignored.
        batteryLeft = data[0];
        batteryRight = data[1];
        coupled = data[2] == 1;
        batteryCase = data[3];
        Log.i(TAG, "battery L/R/case : " + batteryLeft + "/" + batteryRight + "/" + batteryCase + ", coupled : " + coupled);

        BudsDeviceInfo.batteryLeft = batteryLeft;
        BudsDeviceInfo.batteryRight = batteryRight;
        BudsDeviceInfo.batteryCase = batteryCase;
        BudsDeviceInfo.coupled = coupled;
        return true;
    }
}
