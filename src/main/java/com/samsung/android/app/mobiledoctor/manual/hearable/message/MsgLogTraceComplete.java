/*
 * Captures the full text reply as allLogData when the message type is LOG_TRACE_COMPLETE; other
 * types and the byte-based overloads store nothing.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

public class MsgLogTraceComplete extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_MsgLogTraceComplete";


    public String allLogData;


    public MsgLogTraceComplete(MessageType messageType, String result_string) {
        super(messageType, result_string);
    }

    public MsgLogTraceComplete(MessageType messageType, byte[] result_bytes) {
        super(messageType, result_bytes);
    }

    public MsgLogTraceComplete(MessageType messageType, byte result_code) {
        super(messageType, result_code);
    }

    @Override
    protected boolean parse(byte result_code) {
        return false;
    }

    @Override
    protected boolean parse(String result_string) {
        // Any other message type leaves allLogData as it was, null on a new object.
        switch (msgType) {
            case LOG_TRACE_COMPLETE:
                allLogData = result_string;
                break;
        }

        // False is returned on every path, whether or not allLogData was set.
        return false;
    }

    @Override
    protected boolean parse(byte[] result_bytes) {
        return false;
    }


}
