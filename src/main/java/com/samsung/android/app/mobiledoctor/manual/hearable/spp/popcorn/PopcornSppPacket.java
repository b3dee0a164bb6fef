package com.samsung.android.app.mobiledoctor.manual.hearable.spp.popcorn;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.manual.hearable.models.DeviceConfig;
import com.samsung.android.app.mobiledoctor.utils.ByteUtil;

/**
 * One received packet: SOM, 16-bit little-endian header (bit 12 response, bits 9-0 length of
 * MSG ID + payload + CRC), MSG ID, payload, CRC-16 of MSG ID and payload (little-endian), EOM.
 * isInitiated() is true only when markers, length and CRC all hold.
 */
public class PopcornSppPacket {
    private static final String TAG = "GDBUDS_PopcornSppPacket";

    private byte[] mPacket;
    private int mMsgType;
    private int mPyldLen;
    private byte mMsgId;
    private byte[] mData;
    private boolean mInitiated = false;

    public PopcornSppPacket(byte[] buf, int len) {
        mPacket = new byte[len];
        System.arraycopy(buf, 0, mPacket, 0, len);
        if (len < 7 || buf[0] != DeviceConfig.SOM || buf[len - 1] != DeviceConfig.EOM) {
            Log.e(TAG, "invalid SOM/EOM or length : " + len);
            return;
        }
        int header = ((buf[2] & 0xFF) << 8) | (buf[1] & 0xFF);
        mMsgType = (header & 0x1000) >> 12;
        mPyldLen = header & 0x03FF;
        if (mPyldLen + 4 != len) {
            Log.e(TAG, "length mismatch : pyldLen " + mPyldLen + ", packet " + len);
            return;
        }
        int crc = ((buf[len - 2] & 0xFF) << 8) | (buf[len - 3] & 0xFF);
        if (crc != crc16_ccitt(buf, 3, len - 3)) {
            Log.e(TAG, "CRC mismatch");
            return;
        }
        mMsgId = buf[3];
        mData = new byte[mPyldLen - 3];
        System.arraycopy(buf, 4, mData, 0, mData.length);
        mInitiated = true;
    }

    /**
     * CRC-16/CCITT (polynomial 0x1021, initial value 0) of buf from index start up to, not
     * including, end.
     */
    public static int crc16_ccitt(byte[] buf, int start, int end) {
        int crc = 0;
        for (int i = start; i < end; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
            }
        }
        return crc & 0xFFFF;
    }

    public boolean isInitiated() {
        return mInitiated;
    }

    public byte getMsgId() {
        return mMsgId;
    }

    /** 0 : request or notification, 1 : response */
    public int getMsgType() {
        return mMsgType;
    }

    public int getpyldLen() {
        return mPyldLen;
    }

    public byte[] getDataArray() {
        return mData;
    }

    public int getDataLen() {
        return mData == null ? 0 : mData.length;
    }

    @Override
    public String toString() {
        return ByteUtil.byteBufferToString(mPacket, mPacket.length);
    }
}
