/*
 * Reads per-side OK/NG outcomes from a CRLF-separated text reply into leftResult and rightResult.
 * Only the String parse overload acts, and only when msgType is WRITE_LED_BRIGHTNESS; the byte and
 * byte-array overloads return false.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines;

public class MsgLedBrightnessWrite extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgLedBrightnessWrite";

    /* result */
    public Defines.ResultType leftResult;
    public Defines.ResultType rightResult;
    public int leftValue;
    public int rightValue;

    /* Result Data - L */
    private final String LEFT_TAG = "L+" + "LEDBRITE" + ":0";

    /* Result Data - R */
    private final String RIGHT_TAG = "R+" + "LEDBRITE" + ":0";


    public MsgLedBrightnessWrite(MessageType messageType, byte result_code) {
        super(messageType, result_code);
    }

    public MsgLedBrightnessWrite(MessageType messageType, String result_string) {
        super(messageType, result_string);
    }

    public MsgLedBrightnessWrite(MessageType messageType, byte[] result_bytes) {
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

        // Only the integer fields are reset; leftResult and rightResult are not, so a side with no
        // tagged line keeps its earlier result, null on a new object.
        leftValue = -1;
        rightValue = -1;

        switch (msgType) {
            case WRITE_LED_BRIGHTNESS:
                // Each line is tested against both tags; a later matching line overwrites the
                // earlier result for that side.
                String[] splitedText = result_string.split("\r\n");
                for (String s : splitedText) {
                    if (s.contains(LEFT_TAG)) {
                        try {
                            // The value is the trimmed text after the first comma, or the whole
                            // line when there is no comma.
                            String result = s.substring(s.indexOf(",") + 1).trim();
                            Log.i(TAG, msgType.getName() + " left result = " + result);
                            // Only OK, in any case, gives PASS; NG and every other value give
                            // FAIL. Example: L+LEDBRITE:0,ok passes and L+LEDBRITE:0,ERR fails.
                            if (result.equalsIgnoreCase("OK")) {
                                leftResult = Defines.ResultType.PASS;
                            }
                            else if (result.equalsIgnoreCase("NG")) {
                                leftResult = Defines.ResultType.FAIL;
                            }
                            else {
                                leftResult = Defines.ResultType.FAIL;
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                    if (s.contains(RIGHT_TAG)) {
                        try {
                            String result = s.substring(s.indexOf(",") + 1).trim();
                            Log.i(TAG, msgType.getName() + " right result = " + result);
                            if (result.equalsIgnoreCase("OK")) {
                                rightResult = Defines.ResultType.PASS;
                            }
                            else if (result.equalsIgnoreCase("NG")) {
                                rightResult = Defines.ResultType.FAIL;
                            }
                            else {
                                rightResult = Defines.ResultType.FAIL;
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                }
                // True whenever the type matches, even if no tag was present.
                return true;
        }

        return false;
    }

    @Override
    protected boolean parse(byte[] result_bytes) {
        return false;
    }


}
