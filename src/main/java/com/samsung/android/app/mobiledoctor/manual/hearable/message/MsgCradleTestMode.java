/*
 * Acknowledges cradle test mode on and off replies. The String parse returns true for
 * MIC_CRADLE_TEST_MODE_ON or MIC_CRADLE_TEST_MODE_OFF without reading the text, and false for null
 * or any other type. Nothing in this class assigns leftResult, rightResult or reads the tags. Both
 * byte overloads always return false.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines;

public class MsgCradleTestMode extends ReceivedMsgInfo {
    private final static String TAG = "GDBUDS_MsgCradleTestMode";

    public Defines.ResultType leftResult;
    public Defines.ResultType rightResult;

    private final String LEFT_CRADLE_TEST_MODE_TAG = "L+SPKSTEST:0";
    private final String RIGHT_CRADLE_TEST_MODE_TAG = "R+SPKSTEST:0";

    public MsgCradleTestMode(MessageType msgType, byte msg) {
        super(msgType, msg);
    }

    public MsgCradleTestMode(MessageType msgType, String msg) {
        super(msgType, msg);
    }

    public MsgCradleTestMode(MessageType msgType, byte[] msg) {
        super(msgType, msg);
    }

    @Override
    protected boolean parse(String str) {
        if (str == null) {
            return false;
        }

        switch (msgType) {
            case MIC_CRADLE_TEST_MODE_ON:
            case MIC_CRADLE_TEST_MODE_OFF:
                // The reply content is only logged as a marker and never checked, so any non-null
                // text for these two types counts as success.
                Log.i(TAG, "parse");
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
