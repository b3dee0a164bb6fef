package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;

/**
 * Marks each earbud's proximity calibration as pass or fail from the text response.
 */
public class MsgProximitySensorCal extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_" + MsgProximitySensorCal.class.getSimpleName();
    private final String LEFT_PROXIMITY_TAG = "L+PROXIMIT:1";
    private final String RIGHT_PROXIMITY_TAG = "R+PROXIMIT:1";

    public ResultType leftResult;
    public ResultType rightResult;


    public MsgProximitySensorCal(MessageType messageType, byte data){
        super(messageType,data);
    }

    public MsgProximitySensorCal(MessageType messageType, String data){
        super(messageType,data);
    }

    public MsgProximitySensorCal(MessageType messageType, byte[] data){
        super(messageType,data);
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
        if(data == null){
            return false;
        }

        // NOT_FINISHED stays for other message types and for the left side of a response
        // without a right tag.
        leftResult = ResultType.NOT_FINISHED;
        rightResult = ResultType.NOT_FINISHED;

        switch (msgType) {
            case PROXIMITY_CAL:{
                // Everything before the first right tag is the left section, and the rest is the
                // right section. Without a right tag the right bud sent no result, so that side
                // fails.
                int rightIndex = data.indexOf(RIGHT_PROXIMITY_TAG);
                if(rightIndex < 0){
                    rightResult = ResultType.FAIL;
                    return false;
                }
                String left = data.substring(0, rightIndex);
                String right = data.substring(rightIndex);

                // Any "NG" in a section fails that side. Anything else, including an empty
                // section, passes.
                if(left.contains("NG")){
                    leftResult = ResultType.FAIL;
                } else {
                    leftResult = ResultType.PASS;
                }

                if(right.contains("NG")){
                    rightResult = ResultType.FAIL;
                } else {
                    rightResult = ResultType.PASS;
                }

                return true;

            }
        }
        return false;
    }

}
