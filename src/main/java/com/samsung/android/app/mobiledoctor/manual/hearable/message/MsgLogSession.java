/*
 * Holds the raw text reply in result with no parsing; the byte and byte-array parse overloads
 * return false and leave it unset.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

public class MsgLogSession extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgLogSession";

    /* result */
    public String result;

    public MsgLogSession(MessageType messageType, String result_string) {
        super(messageType, result_string);
    }

    public MsgLogSession(MessageType messageType, byte[] result_bytes) {
        super(messageType, result_bytes);
    }

    public MsgLogSession(MessageType messageType, byte result_code) {
        super(messageType, result_code);
    }

    @Override
    protected boolean parse(byte result_code) {
        return false;
    }

    @Override
    protected boolean parse(String result_string) {
        // Copied as is, null included, and true is returned for any message type.
        result = result_string;
        return true;
    }

    @Override
    protected boolean parse(byte[] result_bytes) {
        return false;
    }
}
