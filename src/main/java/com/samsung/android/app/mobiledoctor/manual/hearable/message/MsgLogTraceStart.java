/*
 * Decodes the binary header that opens a log trace transfer: the total size, the largest chunk
 * size, the device side and a coupling flag. From these it works out how many chunks to expect.
 * Only LOG_TRACE_START byte arrays are accepted; other types and the other overloads return false.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import java.nio.ByteBuffer;

public class MsgLogTraceStart extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_" + MsgLogTraceStart.class.getSimpleName();

    public int dataSize; // 4
    public int partialDataMaxSize; // 2
    public int deviceType; // 1
    public boolean coupled; // 1
    public int traceCount;
    public int traceReadOffset;

    public MsgLogTraceStart(MessageType messageType, byte data){
        super(messageType,data);
    }

    public MsgLogTraceStart(MessageType messageType, String data){
        super(messageType,data);
    }

    public MsgLogTraceStart(MessageType messageType, byte[] data){
        super(messageType,data);
    }

    @Override
    protected boolean parse(byte data) {
        return false;
    }

    @Override
    protected boolean parse(String data) {
        return false;
    }


    @Override
    protected boolean parse(byte[] data) {
        switch (msgType) {
            case LOG_TRACE_START: {
                ByteBuffer b = getRecvDataByteBuffer(data);
                dataSize = b.getInt();
                partialDataMaxSize = b.getShort();
                deviceType = b.get();
                // Any byte other than 1 counts as not coupled.
                coupled = (b.get() == 1) ? true : false;
                // This is the number of chunks needed, rounded up. A dataSize of 1000 with a
                // partialDataMaxSize of 240 gives 1000/240 ≈ 4.17, so traceCount is 5.
                traceCount = (int)Math.ceil((double)dataSize / (double)partialDataMaxSize);
                Log.i(TAG, "LOG_TRACE_START: dataSize: " + dataSize + ", partialDataMaxSize : " + partialDataMaxSize + ", traceCount : " + traceCount + ", deviceType : " + ((deviceType > 0) ? "Left" : "Right"));
                break;
            }
            default:
                return false;
        }

        return true;
    }

}
