/*
 * Reads left and right earbud fuel gauge levels from a multi-line text reply. The String parse
 * splits the reply on CRLF, picks lines carrying the left or right tag, and parses the text after
 * the first comma as a float into leftResult or rightResult. Both byte overloads always return
 * false.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

public class MsgBatteryLevel extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgBatteryLevel";

    private final String LEFT_BATTERY_LEVEL_TAG = "L+FUELGAIC:1";
    private final String RIGHT_BATTERY_LEVEL_TAG = "R+FUELGAIC:1";

    public float leftResult;
    public float rightResult;

    public MsgBatteryLevel(MessageType msgType, byte msg) {
        super(msgType, msg);
    }

    public MsgBatteryLevel(MessageType msgType, String msg) {
        super(msgType, msg);
    }

    public MsgBatteryLevel(MessageType msgType, byte[] msg) {
        super(msgType, msg);
    }

    @Override
    protected boolean parse(String str) {
        if (str == null) {
            return false;
        }

        // -999 marks a side whose tagged line is missing or unparsable, which keeps it apart from
        // a real reading of 0.
        leftResult = -999.0F;
        rightResult = -999.0F;

        switch (msgType) {
            case BATTERY_LEVEL:
                String[] results = str.split("\r\n");
                for (String result : results) {
                    if (result.contains(LEFT_BATTERY_LEVEL_TAG)) {
                        try {
                            // Everything after the first comma is taken, so "L+FUELGAIC:1, 87.5"
                            // gives 87.5. A line with no comma makes indexOf return -1, the whole
                            // line is parsed, parseFloat throws, and the side stays at -999. A
                            // later matching line overwrites an earlier one.
                            String temp = result.substring(result.indexOf(",") + 1).trim();
                            leftResult = Float.parseFloat(temp);
                            Log.i(TAG, msgType.getName() + " left = " + leftResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (result.contains(RIGHT_BATTERY_LEVEL_TAG)) {
                        try {
                            String temp = result.substring(result.indexOf(",") + 1).trim();
                            rightResult = Float.parseFloat(temp);
                            Log.i(TAG, msgType.getName() + " right = " + rightResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Returns true even when neither tag was found, so true only means the message
                // type matched.
                return true;
        }
        return false;
    }

    @Override
    protected boolean parse(byte head) {
        return false;
    }

    @Override
    protected boolean parse(byte[] data) {
        return false;
    }
}
