/*
 * Builds and parses Friday SPP frames: SOM, message ID, parameter length, parameters, EOM. To
 * send, a factory builds an object from an ID and parameters, and encodeToByteBuffer then writes
 * the frame bytes. To receive, the constructor copies raw bytes and decodeToMessage(frameType)
 * checks them and fills in the ID and parameters. checkFrameType links the two directions, because
 * the ID alone decides whether the length field is one byte or two.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.spp.friday;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.manual.hearable.models.DeviceConfig;
import com.samsung.android.app.mobiledoctor.utils.ByteUtil;

/**
 * One Friday frame: SOM, message ID, parameter length, parameters, EOM. The message ID selects the
 * frame type (checkFrameType): type 0 has a one-byte length, type 1 a two-byte big-endian length.
 * Responses go out under the response ID 0xFD.
 */
public class FridaySppMessage {
    private static final String TAG = "GDBUDS_" + FridaySppMessage.class.getSimpleName();

    /**
     * Only the factories set the message type; decodeToMessage never changes it, so a received
     * message keeps the MSG_TYPE_REQ default.
     */
    public static final int MSG_TYPE_REQ = 0;
    public static final int MSG_TYPE_RSP = 1;
    public static final int FRAME_TYPE_SIMPLE = 0;
    public static final int FRAME_TYPE_EXTENDED = 1;

    private byte[] mByteBuffer;
    private int mByteBufferLen;
    private int mMessageType = MSG_TYPE_REQ;
    private byte mMessageID;
    private byte[] mParameters = new byte[0];

    /**
     * Copies the first len bytes, so later writes to the caller's buffer do not change this frame.
     * The ID and parameters stay unset until decodeToMessage succeeds.
     */
    public FridaySppMessage(byte[] buf, int len) {
        mByteBuffer = new byte[len];
        System.arraycopy(buf, 0, mByteBuffer, 0, len);
        mByteBufferLen = len;
    }

    private FridaySppMessage(int messageType, byte messageID, byte[] parameters) {
        mMessageType = messageType;
        mMessageID = messageID;
        // Null becomes an empty array, so the length sums and getParametersLen work. A non-null
        // array is kept as it is, not copied.
        mParameters = (parameters == null) ? new byte[0] : parameters;
    }

    public static FridaySppMessage createReqMessage(byte messageID, byte[] parameters) {
        return new FridaySppMessage(MSG_TYPE_REQ, messageID, parameters);
    }

    public static FridaySppMessage createReqMessage(byte messageID, String parameters) {
        // The string is encoded with the platform default charset.
        return new FridaySppMessage(MSG_TYPE_REQ, messageID, parameters.getBytes());
    }

    public static FridaySppMessage createRspMessage(byte messageID, byte[] parameters) {
        return new FridaySppMessage(MSG_TYPE_RSP, messageID, parameters);
    }

    /**
     * The factory hidden data message carries long text and uses the two-byte length.
     */
    public static int checkFrameType(byte messageID) {
        return (messageID == (byte) 0x13) ? FRAME_TYPE_EXTENDED : FRAME_TYPE_SIMPLE;
    }

    public void encodeToByteBuffer() {
        boolean extended = checkFrameType(mMessageID) == FRAME_TYPE_EXTENDED;
        int offset = 0;
        // The frame length is SOM + ID + length field + parameters + EOM. Five parameters in a
        // simple frame give 1+1+1+5+1 = 9 bytes; 300 parameters in an extended frame give
        // 1+1+2+300+1 = 305.
        mByteBufferLen = 1 + 1 + (extended ? 2 : 1) + mParameters.length + 1;
        mByteBuffer = new byte[mByteBufferLen];
        mByteBuffer[offset++] = DeviceConfig.SOM;
        mByteBuffer[offset++] = mMessageID;
        if (extended) {
            // The extended frame writes the high byte first, so the length is big-endian. For 300
            // this writes 0x01 here and 0x2C on the next line.
            mByteBuffer[offset++] = (byte) (mParameters.length >> 8);
        }
        mByteBuffer[offset++] = (byte) mParameters.length;
        System.arraycopy(mParameters, 0, mByteBuffer, offset, mParameters.length);
        mByteBuffer[mByteBufferLen - 1] = DeviceConfig.EOM;
    }

    /**
     * Checks the markers and that the length field matches the frame, then takes the ID and the
     * parameters. Returns false when any of them does not hold.
     */
    public boolean decodeToMessage(int frameType) {
        // The header covers SOM, ID and the length field, and the parameters start right after it.
        // The caller chooses frameType, and the ID at index 1 is not checked against it.
        int header = (frameType == FRAME_TYPE_EXTENDED) ? 4 : 3;
        // The smallest frame is the header plus EOM, which means no parameters. That is 4 bytes
        // for a simple frame and 5 for an extended one.
        if (mByteBufferLen < header + 1 || mByteBuffer[0] != DeviceConfig.SOM
                || mByteBuffer[mByteBufferLen - 1] != DeviceConfig.EOM) {
            Log.e(TAG, "decodeToMessage : invalid frame " + ByteUtil.byteArrayToHex(mByteBuffer, mByteBufferLen));
            return false;
        }
        int paramLen = (frameType == FRAME_TYPE_EXTENDED)
                ? (((mByteBuffer[2] & 0xFF) << 8) | (mByteBuffer[3] & 0xFF)) : (mByteBuffer[2] & 0xFF);
        // The declared length must account for every byte. A simple frame declaring 5 parameters
        // must be exactly 3+5+1 = 9 bytes long.
        if (header + paramLen + 1 != mByteBufferLen) {
            Log.e(TAG, "decodeToMessage : length mismatch " + paramLen + "/" + mByteBufferLen);
            return false;
        }
        mMessageID = mByteBuffer[1];
        mParameters = new byte[paramLen];
        System.arraycopy(mByteBuffer, header, mParameters, 0, paramLen);
        return true;
    }

    public byte[] getByteBuffer() {
        return mByteBuffer;
    }

    public byte getMessageID() {
        return mMessageID;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public byte[] getParameters() {
        return mParameters;
    }

    public int getParametersLen() {
        return mParameters.length;
    }

    /**
     * Keeps the message ID and the message type; only the buffer and the parameters are dropped.
     */
    public void clear() {
        mByteBuffer = null;
        mByteBufferLen = 0;
        mParameters = new byte[0];
    }
}
