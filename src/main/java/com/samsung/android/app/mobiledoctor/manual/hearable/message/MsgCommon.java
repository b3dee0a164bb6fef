/*
 * Carries a message type and payload without decoding anything: every parse overload returns
 * false, and the class adds no result fields of its own.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

public class MsgCommon extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgCommon";

    public MsgCommon(MessageType msgType, String msg) {
        super(msgType, msg);
    }

    public MsgCommon(MessageType msgType, byte[] msg) {
        super(msgType, msg);
    }

    public MsgCommon(MessageType msgType, byte msg) {
        super(msgType, msg);
    }

    @Override
    protected boolean parse(String str) {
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
