package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import com.samsung.android.app.mobiledoctor.common.Defines;

/**
 * Reduces the left and right cradle moisture lines of a text reply to one combined result. It
 * starts at PASS and becomes CHECK if either side's tagged line contains a "1". Both byte
 * overloads always return false.
 */
public class MsgCradleMoistureDetection extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgCradleMoistureDetection";

    public Defines.ResultType result;

    private final String LEFT_CRADLE_MOISTURE_DETECT_TAG = "L+WDETECCC:0";
    private final String RIGHT_CRADLE_MOISTURE_DETECT_TAG = "R+WDETECCC:0";

    public MsgCradleMoistureDetection(MessageType msgType, byte msg) {
        super(msgType, msg);
    }

    public MsgCradleMoistureDetection(MessageType msgType, String msg) {
        super(msgType, msg);
    }

    public MsgCradleMoistureDetection(MessageType msgType, byte[] msg) {
        super(msgType, msg);
    }

    @Override
    protected boolean parse(String str) {
        if (str == null) {
            return false;
        }

        switch (msgType) {
            case CRADLE_MOISTURE_DETECTTION:
                // PASS is the default, so a reply with no tagged lines at all also reports PASS.
                result = Defines.ResultType.PASS;

                String[] results = str.split("\r\n");
                // The loop variable shadows the field, which is why the assignments below go
                // through this.result.
                for (String result : results) {
                    if (result.contains(LEFT_CRADLE_MOISTURE_DETECT_TAG)) {
                        // Neither tag holds a "1", so this looks only at the rest of the line:
                        // "L+WDETECCC:0,1" gives CHECK and "L+WDETECCC:0,0" keeps PASS. Any "1",
                        // as in "10", also counts. Once CHECK is set, no later line resets it.
                        if(result.contains("1")) {
                            this.result = Defines.ResultType.CHECK;
                        }
                    }
                    if (result.contains(RIGHT_CRADLE_MOISTURE_DETECT_TAG)) {
                        if(result.contains("1")) {
                            this.result = Defines.ResultType.CHECK;
                        }
                    }
                }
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
