/*
 * Turns a text reply of CRLF-separated lines into a PASS, FAIL or NOT_FINISHED verdict for each
 * side, held in leftResult and rightResult. Only the String parse overload does work; the byte and
 * byte-array overloads return false and set nothing. A side leaves NOT_FINISHED only when a line
 * carrying its tag is found.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines;

public class MsgDcCal extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgDcCal";

    /* result */
    public Defines.ResultType leftResult;
    public Defines.ResultType rightResult;

    /* Result Data - L */
    private final String LEFT_DC_CAL_TAG = "L+" + "DCCALCHK" + ":";

    /* Result Data - R */
    private final String RIGHT_DC_CAL_TAG = "R+" + "DCCALCHK" + ":";


    public MsgDcCal(MessageType messageType, byte result_code) {
        super(messageType, result_code);
    }

    public MsgDcCal(MessageType messageType, String result_string) {
        super(messageType, result_string);
    }

    public MsgDcCal(MessageType messageType, byte[] result_bytes) {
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

        // Reset before the type check, so a non-DC_CAL message still leaves both sides
        // NOT_FINISHED; a null string returns earlier and leaves the fields untouched.
        leftResult = Defines.ResultType.NOT_FINISHED;
        rightResult = Defines.ResultType.NOT_FINISHED;

        switch (msgType) {
            case DC_CAL:
                // Each line is tested against both tags, and a later matching line overwrites an
                // earlier verdict for the same side.
                String[] splitedText = result_string.split("\r\n");
                for (String s : splitedText) {
                    if (s.contains(LEFT_DC_CAL_TAG)) {
                        try {
                            // With no comma, indexOf gives -1 and the whole line is used. Example:
                            // L+DCCALCHK:0,OK yields OK, so PASS; L+DCCALCHK:0,1 yields 1, so
                            // FAIL.
                            String result = s.substring(s.indexOf(",") + 1).trim();
                            Log.i(TAG, msgType.getName() + " left result = " + result);
                            // Only OK in any case, or 0, counts as PASS; every other value, an
                            // empty one included, is FAIL.
                            if (result.equalsIgnoreCase("OK") ||
                                    result.equalsIgnoreCase("0")) {
                                leftResult = Defines.ResultType.PASS;
                            }
                            else {
                                leftResult = Defines.ResultType.FAIL;
                            }
                            Log.i(TAG, msgType.getName() + " left = " + leftResult);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                    if (s.contains(RIGHT_DC_CAL_TAG)) {
                        try {
                            String result = s.substring(s.indexOf(",") + 1).trim();
                            Log.i(TAG, msgType.getName() + " right result = " + result);
                            if (result.equalsIgnoreCase("OK") ||
                                    result.equalsIgnoreCase("0")) {
                                rightResult = Defines.ResultType.PASS;
                            }
                            else {
                                rightResult = Defines.ResultType.FAIL;
                            }
                            Log.i(TAG, msgType.getName() + " right = " + rightResult);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                }
                // True means the type was DC_CAL, not that any tag was found.
                return true;
        }

        return false;
    }

    @Override
    protected boolean parse(byte[] result_bytes) {
        return false;
    }


}
