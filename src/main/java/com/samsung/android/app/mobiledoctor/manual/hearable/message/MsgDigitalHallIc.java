/*
 * Reads a CRLF-separated text reply and sets leftResult and rightResult to PASS, FAIL or
 * NOT_FINISHED per side. Only the String parse overload acts, and only when msgType is
 * DIGITAL_HALL_IC; the other overloads return false.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import com.samsung.android.app.mobiledoctor.common.Defines;

public class MsgDigitalHallIc extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgDigitalHallIc";

    /* result */
    public Defines.ResultType leftResult;
    public Defines.ResultType rightResult;

    /* Result Data - L */
    private final String LEFT_DIGITAL_HALL_IC_TAG = "L+" + "HAICTEST" + ":0";

    /* Result Data - R */
    private final String RIGHT_DIGITAL_HALL_IC_TAG = "R+" + "HAICTEST" + ":0";


    public MsgDigitalHallIc(MessageType messageType, byte result_code) {
        super(messageType, result_code);
    }

    public MsgDigitalHallIc(MessageType messageType, String result_string) {
        super(messageType, result_string);
    }

    public MsgDigitalHallIc(MessageType messageType, byte[] result_bytes) {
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

        switch (msgType) {
            case DIGITAL_HALL_IC:
                // Reset only inside this case: for another message type, or a null string, the
                // fields keep their previous values.
                leftResult = Defines.ResultType.NOT_FINISHED;
                rightResult = Defines.ResultType.NOT_FINISHED;

                String[] splitedText = result_string.split("\r\n");
                for (String s : splitedText) {
                    if (s.contains(LEFT_DIGITAL_HALL_IC_TAG)) {
                        // An uppercase NG anywhere in the matched line gives FAIL, otherwise PASS:
                        // L+HAICTEST:0,NG fails and L+HAICTEST:0,OK passes. A later matching line
                        // overwrites the earlier verdict.
                        if (s.contains("NG")) {
                            leftResult = Defines.ResultType.FAIL;
                        }
                        else {
                            leftResult = Defines.ResultType.PASS;
                        }
                    }
                    if (s.contains(RIGHT_DIGITAL_HALL_IC_TAG)) {
                        if (s.contains("NG")) {
                            rightResult = Defines.ResultType.FAIL;
                        }
                        else {
                            rightResult = Defines.ResultType.PASS;
                        }
                    }
                }
                // True once the type matches, even if neither tag appeared and both sides stay
                // NOT_FINISHED.
                return true;
        }

        return false;
    }

    @Override
    protected boolean parse(byte[] result_bytes) {
        return false;
    }


}
