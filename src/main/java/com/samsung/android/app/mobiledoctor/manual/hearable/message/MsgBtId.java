/*
 * Extracts the left and right Bluetooth ID strings from a multi-line text reply. The String parse
 * splits on CRLF and, for each line carrying a side's tag, keeps the trimmed text after the first
 * comma in leftResult or rightResult. Both byte overloads always return false.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

public class MsgBtId extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgBtId";

    private final String LEFT_BT_ID_TAG = "L+BTIDTEST:";
    private final String RIGHT_BT_ID_TAG = "R+BTIDTEST:";

    public String leftResult;
    public String rightResult;

    public MsgBtId(MessageType msgType, byte msg) {
        super(msgType, msg);
    }

    public MsgBtId(MessageType msgType, String msg) {
        super(msgType, msg);
    }

    public MsgBtId(MessageType msgType, byte[] msg) {
        super(msgType, msg);
    }

    @Override
    protected boolean parse(String str) {
        if (str == null) {
            return false;
        }

        // Unlike the numeric messages, the fields are not reset first, so a side whose tag is
        // absent keeps its earlier value, or null on a new object.
        switch (msgType) {
            case BT_ID:
                String[] results = str.split("\r\n");
                for (String result : results) {
                    if (result.contains(LEFT_BT_ID_TAG)) {
                        try {
                            // Values are kept as text: "L+BTIDTEST:1, AB12" gives "AB12". Without
                            // a comma, indexOf returns -1 and the whole line, tag included, is
                            // stored.
                            leftResult = result.substring(result.indexOf(",") + 1).trim();
                            Log.i(TAG, msgType.getName() + " left = " + leftResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (result.contains(RIGHT_BT_ID_TAG)) {
                        try {
                            rightResult = result.substring(result.indexOf(",") + 1).trim();
                            Log.i(TAG, msgType.getName() + " right = " + rightResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // True whenever the type is BT_ID, even if no tagged line appeared.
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
