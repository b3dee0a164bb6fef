/*
 * Keeps the raw text reply as hiddenMode without checking or splitting it; the byte and byte-array
 * parse overloads return false.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

public class MsgFactoryHiddenMode extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgFactoryHiddenMode";
    public String hiddenMode;


    public MsgFactoryHiddenMode(MessageType messageType, String result_string) {
        super(messageType, result_string);
    }

    public MsgFactoryHiddenMode(MessageType messageType, byte[] result_bytes) {
        super(messageType, result_bytes);
    }

    public MsgFactoryHiddenMode(MessageType messageType, byte result_code) {
        super(messageType, result_code);
    }

    @Override
    protected boolean parse(byte result_code) {
        return false;
    }

    @Override
    protected boolean parse(String result_string) {
        // Stored unchanged, null included, and true is returned for any string and any message
        // type.
        hiddenMode = result_string;
        return true;
    }

    @Override
    protected boolean parse(byte[] result_bytes) {
        return false;
    }
}
