/*
 * Reads per-earbud Bluetooth signal strength text from a BT_RSSI reply. parse splits on CRLF and,
 * for each line with a left or right test marker, keeps the trimmed text after the first comma as
 * a string. Other types and the byte overloads return false.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

public class MsgSignalStrength extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_" + MsgSignalStrength.class.getSimpleName();
    private final String LEFT_RSSI_TAG = "L+FCBTTEST:";
    private final String RIGHT_RSSI_TAG = "R+FCBTTEST:";

    /**
     * These are not reset by parse, so a side whose marker is absent keeps its earlier value,
     * which is null on a new object.
     */
    public String leftResult;
    public String rightResult;


    public MsgSignalStrength(MessageType messageType, byte data){
        super(messageType,data);
    }

    public MsgSignalStrength(MessageType messageType, String data){
        super(messageType,data);
    }

    public MsgSignalStrength(MessageType messageType, byte[] data){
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
        if(data == null)
            return false;

        switch (msgType) {
            case BT_RSSI:{
                String[] strArray = data.split("\r\n");

                for(String str : strArray) {
                    if (str.contains(LEFT_RSSI_TAG)) {
                        try {
                            // A later line with the same marker overwrites an earlier one, so the
                            // last match wins.
                            leftResult = str.substring(str.indexOf(",") + 1).trim();
                            Log.i(TAG, msgType.getName() + " left = " + leftResult);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (str.contains(RIGHT_RSSI_TAG)) {
                        try {
                            rightResult = str.substring(str.indexOf(",") + 1).trim();
                            Log.i(TAG, msgType.getName() + " right = " + rightResult);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Returns true for every BT_RSSI reply, whether or not a marker was found.
                return true;
            }
        }
        return false;
    }

}
