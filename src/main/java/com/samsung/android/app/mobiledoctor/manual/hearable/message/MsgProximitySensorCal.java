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

        // NOT_FINISHED stays only for other message types.
        leftResult = ResultType.NOT_FINISHED;
        rightResult = ResultType.NOT_FINISHED;

        switch (msgType) {
            case PROXIMITY_CAL:{
                // Everything before the first right tag is the left section, and the rest is the
                // right section. Without a right tag, indexOf gives -1 and substring throws here.
                String left = data.substring(0, data.indexOf(RIGHT_PROXIMITY_TAG));
                String right = data.substring(data.indexOf(RIGHT_PROXIMITY_TAG));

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
