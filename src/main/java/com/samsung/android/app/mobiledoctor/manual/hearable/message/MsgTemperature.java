/*
 * Parses a text reply that carries left and right temperature readings into two floats. The
 * constructors pass the message type and payload to ReceivedMsgInfo. Only the String overload of
 * parse does any work; the byte and byte[] overloads return false. The reply is split on CRLF,
 * each line is searched for a side tag, and the text after the line's first comma is parsed as a
 * float.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

public class MsgTemperature extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_" + MsgTemperature.class.getSimpleName();

    private final String LEFT_TEMPERATURE_TAG = "L+TEMPTEST:1";
    private final String RIGHT_TEMPERATURE_TAG = "R+TEMPTEST:1";

    public float leftResult;
    public float rightResult;

    public MsgTemperature(MessageType msgType, String data) {
        super(msgType, data);
    }

    public MsgTemperature(MessageType msgType, byte[] data) {
        super(msgType, data);
    }

    public MsgTemperature(MessageType msgType, byte data) {
        super(msgType, data);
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
        // Both sides start at -99.0. A side whose tagged line is absent or whose number fails to
        // parse keeps that value, and the method still returns true.
        leftResult = -99.0F;
        rightResult = -99.0F;
        switch(msgType) {
            case TEMPERATURE:
                // Receive the temperature : L+TEMPTEST:1,<value>\r\nR+TEMPTEST:1,<value>\r\n
                String[] message = data.split("\r\n");
                // Lines without either tag are skipped. If a tag appears on several lines, the
                // last one parsed wins.
                for(String line : message) {
                    if(line.contains(LEFT_TEMPERATURE_TAG)) {
                        try {
                            // The tag holds no comma, so the first comma is the separator. For
                            // example, "L+TEMPTEST:1,36.5" leaves "36.5" and gives 36.5f. A
                            // NumberFormatException is caught here, so -99.0 stays.
                            leftResult = Float.parseFloat(line.substring(line.indexOf(",") + 1).trim());
                            Log.i(TAG, msgType.getName() + " left = " + leftResult);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if(line.contains(RIGHT_TEMPERATURE_TAG)) {
                        try {
                            rightResult = Float.parseFloat(line.substring(line.indexOf(",") + 1).trim());
                            Log.i(TAG, msgType.getName() + " right = " + rightResult);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
        }
        // Any other message type returns false, but both results have already been reset to -99.0.
        return false;
    }
}
