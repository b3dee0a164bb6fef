/*
 * Base for parsed replies: it records the MessageType and at once hands the raw value to the
 * subclass's parse overload that matches the constructor used, whether a single byte, a byte array
 * or a string.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ReceivedMsgInfo {
    //--------------------------------------------------------------------------
    private static final String TAG = "GDBUDS_ReceivedMsgInfo";


    // variables
    public MessageType msgType;


    // functions
    ReceivedMsgInfo(MessageType msgType, byte value) {
        this.msgType = msgType;
        // parse runs inside the base constructor, before the subclass's constructor body and field
        // initializers.
        parse(value);
    }

    ReceivedMsgInfo(MessageType msgType, byte[] value) {
        this.msgType = msgType;
        parse(value);
    }

    ReceivedMsgInfo(MessageType msgType, String value) {
        this.msgType = msgType;
        parse(value);
    }

    public String getRequestMsgIdStr() {
        return (msgType == null) ? "" : msgType.getName();
    }

    public ByteBuffer getRecvDataByteBuffer(byte[] buf) {
        if (buf == null) {
            return null;
        }

        // wrap shares buf rather than copying it, and little-endian order makes getShort read the
        // bytes 0x01 0x02 as 0x0201.
        ByteBuffer buffer = ByteBuffer.wrap(buf, 0, buf.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        return buffer;
    }

    protected abstract boolean parse(byte value);
    protected abstract boolean parse(byte[] data);
    protected abstract boolean parse(String value);
}
