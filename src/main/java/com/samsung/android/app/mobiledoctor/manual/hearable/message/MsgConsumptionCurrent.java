/*
 * Parses per-earbud consumption current from a multi-line text reply typed CONSUMPTION_CURRENT.
 * The reply is split on CRLF, and lines carrying a side's tag have the text after the first comma
 * parsed as a float into leftResult or rightResult. It uses the same tags as the charging reply,
 * so msgType alone decides which class handles a reply. Both byte overloads always return false.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

public class MsgConsumptionCurrent extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgConsumptionCurrent";

    /**
     * Each tag ends in a comma, so a matching line always has one, and the value is whatever
     * follows the first comma.
     */
    private final String LEFT_CHARING_CURRENT_TAG = "L+BATTTEST:1,";
    private final String RIGHT_CHARING_CURRENT_TAG = "R+BATTTEST:1,";

    public float leftResult;
    public float rightResult;

    public MsgConsumptionCurrent(MessageType msgType, byte msg) {
        super(msgType, msg);
    }

    public MsgConsumptionCurrent(MessageType msgType, String msg) {
        super(msgType, msg);
    }

    public MsgConsumptionCurrent(MessageType msgType, byte[] msg) {
        super(msgType, msg);
    }

    @Override
    protected boolean parse(String str) {
        if (str == null) {
            return false;
        }

        // -999 stays on a side that is missing or fails to parse, so callers can tell it apart
        // from a measured 0.
        leftResult = -999.0F;
        rightResult = -999.0F;

        switch (msgType) {
            case CONSUMPTION_CURRENT:
                String[] results = str.split("\r\n");
                for (String result : results) {
                    if (result.contains(LEFT_CHARING_CURRENT_TAG)) {
                        try {
                            // "R+BATTTEST:1, 3.2" gives 3.2. A non-numeric remainder throws inside
                            // the try, is only printed, and the side keeps -999, while the other
                            // side is still parsed.
                            String temp = result.substring(result.indexOf(",") + 1).trim();
                            leftResult = Float.parseFloat(temp);
                            Log.i(TAG, msgType.getName() + " left = " + temp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (result.contains(RIGHT_CHARING_CURRENT_TAG)) {
                        try {
                            String temp = result.substring(result.indexOf(",") + 1).trim();
                            rightResult = Float.parseFloat(temp);
                            Log.i(TAG, msgType.getName() + " right = " + temp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // True for any CONSUMPTION_CURRENT reply, even one with no tagged lines.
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
