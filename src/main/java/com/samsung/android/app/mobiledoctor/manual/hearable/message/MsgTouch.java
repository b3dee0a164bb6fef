/*
 * Extracts the raw value text for each side from touch-panel and pinch test replies. Thirteen
 * message types share one line format, and only the String overload of parse accepts input. The
 * reply is split on CRLF. Each line carrying a side's "OK_" tag yields the text after the line's
 * first underscore. Results stay strings, so callers do any numeric conversion.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

public class MsgTouch extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_" + MsgTouch.class.getSimpleName();

    private final String LEFT_TOUCH_TAG = "L+TSPPTEST:1,OK_";
    private final String RIGHT_TOUCH_TAG = "R+TSPPTEST:1,OK_";

    public String leftResult;
    public String rightResult;

    public MsgTouch(MessageType msgType, String data) {
        super(msgType, data);
    }

    public MsgTouch(MessageType msgType, byte[] data) {
        super(msgType, data);
    }

    public MsgTouch(MessageType msgType, byte data) {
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
        // "-1" marks a side with no matching line. This includes a side whose line reports a
        // status other than OK_, because such a line does not contain the tag.
        leftResult = "-1";
        rightResult = "-1";
        switch(msgType) {
            case TSP_ABS_NO_TOUCH:
            case TSP_2_CM_ABS_NO_TOUCH:
            case TSP_3_CM_ABS_NO_TOUCH:
            case TSP_1_DELTA_TOUCH:
            case TSP_2_CM_DELTA_NO_TOUCH:
            case TSP_3_CM_DELTA_NO_TOUCH:
            case TSP_1_DELTA_NO_TOUCH:
            case PINCH_TSP_ABS_NO_TOUCH:
            case PINCH_TSP_2_CM_ABS_NO_TOUCH:
            case PINCH_TSP_3_CM_ABS_NO_TOUCH:
            case PINCH_FORCE_ABS_NO_TOUCH:
            case PINCH_FORCE_DELTA_TOUCH:
            case PINCH_FORCE_DELTA_NO_TOUCH:
                // L+TSPPTEST:1,OK_<value>\r\nR+TSPPTEST:1,OK_<value>\r\n
                String[] message = data.split("\r\n");
                for(String line : message) {
                    if(line.contains(LEFT_TOUCH_TAG)) {
                        try {
                            // The tag itself ends in "_", so for an untouched line the first
                            // underscore is the one inside the tag. For example,
                            // "L+TSPPTEST:1,OK_1234 " yields "1234". Text before the tag that
                            // holds an underscore would move the cut point.
                            leftResult = line.substring(line.indexOf("_") + 1).trim();
                            Log.i(TAG, msgType.getName() + " left = " + leftResult);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if(line.contains(RIGHT_TOUCH_TAG)) {
                        try {
                            rightResult = line.substring(line.indexOf("_") + 1).trim();
                            Log.i(TAG, msgType.getName() + " right = " + rightResult);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
        }
        // Types outside the listed touch cases return false, although both results were already
        // reset to "-1".
        return false;
    }
}
