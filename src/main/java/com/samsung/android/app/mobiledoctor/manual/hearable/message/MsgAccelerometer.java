/*
 * Turns a text reply into separate left and right accelerometer results. Only the string form for
 * the ACCELEROMETER message type is parsed, and both byte forms are rejected by returning false.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import com.samsung.android.app.mobiledoctor.common.Defines;

/**
 * MsgAccelerometer
 */
public class MsgAccelerometer extends ReceivedMsgInfo {

    private static final String TAG = "GDBUDS_MsgAccelerometer";
    private final String LEFT_ACCELEROMETER_TAG = "L+ACSENSOR:0";
    private final String RIGHT_ACCELEROMETER_TAG = "R+ACSENSOR:0";
    /**
     * Both stay null until the string parse runs for ACCELEROMETER, after which each is PASS or
     * FAIL.
     */
    public Defines.ResultType leftResult, rightResult;

    public MsgAccelerometer(MessageType msgType, byte dataByte) {
        super(msgType, dataByte);
    }

    public MsgAccelerometer(MessageType msgType, String dataStr) {
        super(msgType, dataStr);
    }

    public MsgAccelerometer(MessageType msgType, byte[] dataBytes) {
        super(msgType, dataBytes);
    }


    @Override
    protected boolean parse(byte dataByte) {
        return false;
    }

    @Override
    protected boolean parse(String dataStr) {

        if(dataStr == null) {
            return false;
        }

        switch (msgType) {
            case ACCELEROMETER: {
                // Splitting on CRLF means lines separated by a lone newline stay in one string,
                // where a tag and an NG count together.
                String strArray[] = dataStr.split("\r\n");
                // Each side starts at PASS and only an NG line carrying its tag flips it, so a
                // reply with no tag lines passes both; for example, "L+ACSENSOR:0 NG" and
                // "R+ACSENSOR:0 OK" give left FAIL and right PASS.
                leftResult = Defines.ResultType.PASS;
                rightResult = Defines.ResultType.PASS;

                for (String str : strArray) {
                    if (str.contains(LEFT_ACCELEROMETER_TAG) && str.contains("NG")) {
                        leftResult = Defines.ResultType.FAIL;
                    }
                    if (str.contains(RIGHT_ACCELEROMETER_TAG) && str.contains("NG")) {
                        rightResult = Defines.ResultType.FAIL;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean parse(byte[] dataBytes) {
        return false;
    }

}
