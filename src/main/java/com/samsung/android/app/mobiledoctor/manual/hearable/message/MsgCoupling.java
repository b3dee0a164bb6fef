/*
 * Turns a multi-line coupling test reply into a PASS, FAIL or NOT_FINISHED result for each earbud.
 * Only the String parse does work, and only for the COUPLING type. It splits the reply on CRLF and
 * grades each line that carries a side's tag. Both byte overloads always return false.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import com.samsung.android.app.mobiledoctor.common.Defines;

public class MsgCoupling extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgCoupling";

    public Defines.ResultType leftResult;
    public Defines.ResultType rightResult;

    private final String LEFT_COUPLING_TAG = "L+COUPLING:1";
    private final String RIGHT_COUPLING_IC_TAG = "R+COUPLING:1";

    public MsgCoupling(MessageType msgType, byte msg) {
        super(msgType, msg);
    }

    public MsgCoupling(MessageType msgType, String msg) {
        super(msgType, msg);
    }

    public MsgCoupling(MessageType msgType, byte[] msg) {
        super(msgType, msg);
    }

    @Override
    protected boolean parse(String str) {
        if (str == null) {
            return false;
        }

        switch (msgType) {
            case COUPLING:
                // The reset happens only inside the COUPLING case, so for any other type the
                // fields keep their earlier values, null on a new object.
                leftResult = Defines.ResultType.NOT_FINISHED;
                rightResult = Defines.ResultType.NOT_FINISHED;

                String[] results = str.split("\r\n");
                for (String result : results) {
                    // "NG" anywhere in the tagged line outside the tag means FAIL, and any other content means
                    // PASS. A side whose tag never appears stays NOT_FINISHED.
                    if (result.contains(LEFT_COUPLING_TAG)) {
                        // The tag is removed before the search, so only the remainder of the line
                        // is checked: "L+COUPLING:1,NG" gives FAIL and "L+COUPLING:1,OK" gives
                        // PASS. The match is case-sensitive, so "ng" gives PASS, and a later
                        // tagged line overwrites an earlier one.
                        if(result.replace(LEFT_COUPLING_TAG, "").contains("NG")) {
                            leftResult = Defines.ResultType.FAIL;
                        }else{
                            leftResult = Defines.ResultType.PASS;
                        }
                    }
                    if (result.contains(RIGHT_COUPLING_IC_TAG)) {
                        if(result.replace(RIGHT_COUPLING_IC_TAG, "").contains("NG")) {
                            rightResult = Defines.ResultType.FAIL;
                        }else{
                            rightResult = Defines.ResultType.PASS;
                        }
                    }
                }
                // True for any COUPLING reply, including one where both sides remain NOT_FINISHED.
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
