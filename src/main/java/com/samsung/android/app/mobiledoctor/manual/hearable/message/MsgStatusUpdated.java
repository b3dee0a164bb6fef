package com.samsung.android.app.mobiledoctor.manual.hearable.message;

/**
 * STATUS_UPDATED notification of the buds. Nothing reads its payload; it is kept as received.
 */
public class MsgStatusUpdated extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgStatusUpdated";

    public byte[] status;

    public MsgStatusUpdated(MessageType msgType, byte[] data) {
        super(msgType, data);
    }

    @Override
    protected boolean parse(byte value) {
        return false;
    }

    @Override
    protected boolean parse(String value) {
        return false;
    }

    @Override
    protected boolean parse(byte[] data) {
        status = data;
        return data != null;
    }
}
