/*
 * Splits a serial number reply into left and right earbud serials. Both are stored in
 * BudsDeviceInfo's static fields and in this message.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.manual.hearable.BudsDeviceInfo;

public class MsgSerialNumber extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_" + MsgSerialNumber.class.getSimpleName();

    public String leftSerialNumber;
    public String rightSerialNumber;


    public MsgSerialNumber(MessageType messageType, byte data){
        super(messageType,data);
    }

    public MsgSerialNumber(MessageType messageType, String data){
        super(messageType,data);
    }

    public MsgSerialNumber(MessageType messageType, byte[] data){
        super(messageType,data);
    }

    @Override
    protected boolean parse(byte data) {
        return false;
    }

    @Override
    protected boolean parse(byte[] data) {
        return false;
    }

    @Override
    protected boolean parse(String data) {
        if(data == null){
            return false;
        }


        // The string is cut at its midpoint, left half first. For a length of 7 the left gets 3
        // characters and the right 4, and an empty reply gives two empty serials.
        BudsDeviceInfo.serialNumberLeft = data.substring(0, data.length()/2);
        BudsDeviceInfo.serialNumberRight = data.substring(data.length()/2);

        // NUL characters are removed only after splitting, so they still count toward the
        // midpoint.
        BudsDeviceInfo.serialNumberLeft = BudsDeviceInfo.serialNumberLeft.replace("\0","");
        BudsDeviceInfo.serialNumberRight = BudsDeviceInfo.serialNumberRight.replace("\0","");

        leftSerialNumber = BudsDeviceInfo.serialNumberLeft;
        rightSerialNumber = BudsDeviceInfo.serialNumberRight;

        Log.i(TAG, "Data : " + data);
        Log.i(TAG, "leftSerialNumber : " + leftSerialNumber);
        Log.i(TAG, "rightSerialNumber : " + rightSerialNumber);

        return true;
    }

}
