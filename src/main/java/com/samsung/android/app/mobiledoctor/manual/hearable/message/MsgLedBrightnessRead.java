/*
 * Pulls one integer per side from a CRLF-separated text reply into leftValue and rightValue, with
 * -1 meaning no value was read. Only the String parse overload acts, and only for
 * READ_LED_BRIGHTNESS.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

public class MsgLedBrightnessRead extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgLedBrightnessRead";

    /* result */
    public int leftValue;
    public int rightValue;

    /* Result Data - L */
    private final String LEFT_TAG = "L+" + "LEDBRITE" + ":1";

    /* Result Data - R */
    private final String RIGHT_TAG = "R+" + "LEDBRITE" + ":1";


    public MsgLedBrightnessRead(MessageType messageType, byte result_code) {
        super(messageType, result_code);
    }

    public MsgLedBrightnessRead(MessageType messageType, String result_string) {
        super(messageType, result_string);
    }

    public MsgLedBrightnessRead(MessageType messageType, byte[] result_bytes) {
        super(messageType, result_bytes);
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

        // Set to -1 before the type check, so a non-matching type still clears them; a null string
        // returns earlier and leaves them unchanged.
        leftValue = -1;
        rightValue = -1;

        switch (msgType) {
            case READ_LED_BRIGHTNESS:
                String[] splitedText = result_string.split("\r\n");
                for (String s : splitedText) {
                    if (s.contains(LEFT_TAG)) {
                        try {
                            // Text after the first comma, or the whole line if there is none.
                            // Example: R+LEDBRITE:1,25 gives 25.
                            String result = s.substring(s.indexOf(",") + 1).trim();
                            Log.i(TAG, msgType.getName() + " left result = " + result);

                            try {
                                // An empty value keeps -1; a non-numeric value throws
                                // NumberFormatException, which is caught, so that side also keeps
                                // -1 and the loop moves to the next line.
                                if (!"".equals(result)) {
                                    leftValue = Integer.parseInt(result);
                                }
                            }
                            catch (NumberFormatException e) { e.printStackTrace(); }
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                    if (s.contains(RIGHT_TAG)) {
                        try {
                            String result = s.substring(s.indexOf(",") + 1).trim();
                            Log.i(TAG, msgType.getName() + " right result = " + result);

                            try {
                                if (!"".equals(result)) {
                                    rightValue = Integer.parseInt(result);
                                }
                            }
                            catch (NumberFormatException e) { e.printStackTrace(); }
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                }
                // True for the matching type whether or not any tag was found.
                return true;
        }

        return false;
    }

    @Override
    protected boolean parse(byte[] result_bytes) {
        return false;
    }


}
