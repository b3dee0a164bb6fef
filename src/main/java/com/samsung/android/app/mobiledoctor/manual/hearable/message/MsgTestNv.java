/*
 * Parses a text reply to the test NV read into a PASS or FAIL result for each side. Only the
 * String overload of parse handles input; the byte and byte[] overloads return false. The reply is
 * split on CRLF. Each line holding a side's tag has the text after its first comma compared with
 * "P".
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines;

public class MsgTestNv extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_" + MsgTemperature.class.getSimpleName();

    private final String LEFT_TEST_NV_TAG = "L+GETTESTNV:33";
    private final String RIGHT_TEST_NV_TAG = "R+GETTESTNV:33";

    /**
     * These fields are not reset when parsing starts. A side whose tagged line is missing keeps
     * its earlier value, which is null on a fresh object.
     */
    public Defines.ResultType leftResult;
    public Defines.ResultType rightResult;

    public MsgTestNv(MessageType msgType, String data) {
        super(msgType, data);
    }

    public MsgTestNv(MessageType msgType, byte[] data) {
        super(msgType, data);
    }

    public MsgTestNv(MessageType msgType, byte data) {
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
        switch(msgType) {
            case TEST_NV_READ:
                // Receive the test NV result for left & right
                String[] message = data.split("\r\n");
                // Untagged lines are ignored. A tag repeated on later lines overwrites the earlier
                // result.
                for(String line : message) {
                    if(line.contains(LEFT_TEST_NV_TAG)) {
                        try {
                            String result = line.substring(line.indexOf(",") + 1).trim();
                            Log.i(TAG, msgType.getName() + " left = " + result);
                            // For example, "L+GETTESTNV:33,P" leaves "P" and gives PASS, and "p"
                            // also passes because case is ignored. Any other text, including an
                            // empty remainder after a trailing comma, gives FAIL.
                            if(result.equalsIgnoreCase("P")) {
                                leftResult = Defines.ResultType.PASS;
                            } else {
                                leftResult = Defines.ResultType.FAIL;
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if(line.contains(RIGHT_TEST_NV_TAG)) {
                        try {
                            String result = line.substring(line.indexOf(",") + 1).trim();
                            Log.i(TAG, msgType.getName() + " right = " + result);
                            if(result.equalsIgnoreCase("P")) {
                                rightResult = Defines.ResultType.PASS;
                            } else {
                                rightResult = Defines.ResultType.FAIL;
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
        }
        // Message types other than TEST_NV_READ return false without touching either result.
        return false;
    }
}
