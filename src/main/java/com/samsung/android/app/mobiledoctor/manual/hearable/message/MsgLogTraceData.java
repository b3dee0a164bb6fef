/*
 * Decodes one binary chunk of a log trace. parse reads a 4-byte offset and an unsigned 2-byte
 * length from the buffer that getRecvDataByteBuffer builds, then copies that many following bytes
 * into rawData. The byte and String parse overloads refuse every input by returning false.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import java.nio.ByteBuffer;

public class MsgLogTraceData extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_" + MsgLogTraceData.class.getSimpleName();
    /**
     * Position of this chunk within the whole trace, as sent by the device.
     */
    public int partialDataOffset; // 4
    public int partialDataSize; // 2

    public byte[] rawData;
    public int storedDataSize;

    public MsgLogTraceData(MessageType messageType, byte data){
        super(messageType,data);
    }

    public MsgLogTraceData(MessageType messageType, String data){
        super(messageType,data);
    }

    public MsgLogTraceData(MessageType messageType, byte[] data){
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
            case LOG_TRACE_DATA: {
                if (data == null) {
                    return false;
                }
                ByteBuffer b = getRecvDataByteBuffer(data);
                partialDataOffset = b.getInt();
                // Masking keeps the length unsigned, so a field of 0xFFFF gives 65535 rather than
                // -1.
                partialDataSize = b.getShort() & 0xFFFF;
                rawData = new byte[partialDataSize];

                try{
                    b.get(rawData);
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e(TAG, "MsgLogTraceData() : Exception : " + e );
                    // If the buffer holds fewer bytes than announced, get throws. The size is then
                    // zeroed so callers see no usable bytes, while rawData keeps its allocated
                    // length.
                    partialDataSize = 0;
                }
                Log.i(TAG, "MsgLogTraceData: partialDataOffset: "+partialDataOffset + ", partialDataSize : " + partialDataSize);
                break;
            }
        }
        return true;
    }



}
