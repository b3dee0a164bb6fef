/*
 * Parses per-earbud charging readings from a multi-line text reply. CHARGING_VOLTAGE and
 * CHARGING_CURRENT share one path: the reply is split on CRLF, lines with a side's tag are found,
 * and the text after the first comma is parsed as a float into leftResult or rightResult. Both
 * byte overloads always return false.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

public class MsgChargingCurrent extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgChargingCurrent";

    /**
     * Both tags end in a comma, so any matching line has at least one comma and the substring
     * below never falls back to the whole line.
     */
    private final String LEFT_CHARING_CURRENT_TAG = "L+BATTTEST:1,";
    private final String RIGHT_CHARING_CURRENT_TAG = "R+BATTTEST:1,";

    public float leftResult;
    public float rightResult;

    public MsgChargingCurrent(MessageType msgType, byte msg) {
        super(msgType, msg);
    }

    public MsgChargingCurrent(MessageType msgType, String msg) {
        super(msgType, msg);
    }

    public MsgChargingCurrent(MessageType msgType, byte[] msg) {
        super(msgType, msg);
    }

    @Override
    protected boolean parse(String str) {
        if (str == null) {
            return false;
        }

        // -999 stays on a side whose tag never appears or whose value fails to parse.
        leftResult = -999.0F;
        rightResult = -999.0F;

        switch (msgType) {
            case CHARGING_VOLTAGE:
            case CHARGING_CURRENT:
                String[] result = str.split("\r\n");
                for (String s : result) {
                    if (s.contains(LEFT_CHARING_CURRENT_TAG)) {
                        try {
                            // "L+BATTTEST:1, 512.3" gives 512.3. Text such as "L+BATTTEST:1,5,6"
                            // yields "5,6", parseFloat throws, the exception is only printed, and
                            // the side keeps -999.
                            String temp = s.substring(s.indexOf(",") + 1).trim();
                            leftResult = Float.parseFloat(temp);
                            Log.i(TAG, msgType.getName() + " left = " + temp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (s.contains(RIGHT_CHARING_CURRENT_TAG)) {
                        try {
                            String temp = s.substring(s.indexOf(",") + 1).trim();
                            rightResult = Float.parseFloat(temp);
                            Log.i(TAG, msgType.getName() + " right = " + temp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached for either accepted type regardless of how many sides were found.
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
