/*
 * Collects one received packet byte by byte and works out, from its two-byte header, how long the
 * packet should be. A caller starts with resetAndInsertSOM and feeds each further byte with
 * insertByte while isInsertPossible holds. isTimeToInsertEOM and isOverflowEstimatedPacketLength
 * compare the byte count with that expected length. getDataPacket then wraps the collected bytes
 * in a PopcornSppPacket, or returns null if the packet does not initialise. The header is decoded
 * once per packet, as soon as four bytes are held.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.spp.popcorn;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.manual.hearable.models.DeviceConfig;
import com.samsung.android.app.mobiledoctor.utils.ByteUtil;

/**
 * This class is for encapsulating the functionality of the [Parsing & Packet Confirm] in this class.
 */
public class PopcornSppPacketFormatVerifier {
    private static final String TAG = "GDBUDS_"+ PopcornSppPacketFormatVerifier.class.getSimpleName();

    private int hdr_sequnceNumber; // rfu
    private int hdr_fragmented;
    private int hdr_isRspMsgType;
    private int hdr_pyldLen;
    private final int pkt_len_som = 1;
    private final int pkt_len_header = 2;
    private final int pkt_len_crc = 2;
    private final int pkt_len_eom = 1;

    /**
     * Expected total length: SOM + two header bytes + payload length from the header + EOM; only
     * valid once isAnalyzedHeader is true.
     */
    int estimatedPktFullLen = 0;
    boolean isAnalyzedHeader = false;

    // Parsing variables.
    public static final int MAX_PAKCET_LENGTH = 2048;
    /**
     * insertByte does no bounds check of its own, so callers must test isInsertPossible before
     * each insert.
     */
    private byte[] mParsedBuffer = new byte[MAX_PAKCET_LENGTH];
    private int mParsedBufferCntr = 0;

    /** Default constructor */
    public PopcornSppPacketFormatVerifier() {
    }

    /**
     * This function erases remained parsed data and inserts the very first byte(SOM)
     * @param somByte : SOM byte
     */
    public void resetAndInsertSOM(byte somByte) {
        reset();
        insertByte(somByte);
    }

    /**
     * Leaves the old bytes and estimatedPktFullLen in place; clearing isAnalyzedHeader makes the
     * next header decode overwrite the estimate.
     */
    public void reset() {
        mParsedBufferCntr = 0;
        isAnalyzedHeader = false;
    }

    public void insertByte(byte data) {
        mParsedBuffer[mParsedBufferCntr++] = data;

        if (mParsedBufferCntr > 3 && isAnalyzedHeader == false) {
            // The header is read little-endian from indices 1 and 2. For bytes 0x0A and 0x10 the
            // field is 0x100A, giving sequence 0, fragmented 0, response 1 and payload 10, so the
            // estimate is 1 + 2 + 10 + 1 = 14.
            int headerField = ((0xFF & mParsedBuffer[2] ) << 8) | (0xFF & mParsedBuffer[1]);
            hdr_sequnceNumber = (headerField & 0xC000) >> 14; // rfu
            hdr_fragmented = (headerField & 0x2000) >> 13;
            hdr_isRspMsgType = (headerField & 0x1000) >> 12;
            hdr_pyldLen = (headerField & 0x03FF);
            if ( DeviceConfig.instance().LOGGING_RX_PARSING)
                Log.e(TAG, "Header[" + hdr_sequnceNumber + " | " + hdr_fragmented + " | " + hdr_isRspMsgType + "] pyldLen[" + hdr_pyldLen + "]");

            // Both branches compute the same value, so the fragment bit does not change the
            // estimate.
            if (hdr_fragmented == 0) {
                estimatedPktFullLen =  pkt_len_som + pkt_len_header + hdr_pyldLen + pkt_len_eom;
            } else {
                estimatedPktFullLen =  pkt_len_som + pkt_len_header + hdr_pyldLen + pkt_len_eom;
            }

            isAnalyzedHeader = true;
            if ( DeviceConfig.instance().LOGGING_RX_PARSING) Log.i(TAG, String.format("AnalyzedHeader complete. TotalLen(" + estimatedPktFullLen + "), pyldLen(" + hdr_pyldLen + ")"));
        }

        if (DeviceConfig.instance().LOGGING_RX_PARSING) {
            String a = String.format("[" + (mParsedBufferCntr - 1) + "] %02x ", mParsedBuffer[mParsedBufferCntr - 1]);
            Log.i(TAG, a);
        }
    }

    public int getPacketLength() {
        return mParsedBufferCntr;
    }

    public boolean isTimeToInsertEOM() {
        if (DeviceConfig.instance().LOGGING_RX_PARSING) Log.i(TAG, "isTimeToInsertEOM()>> "
                + " Cntr(" + mParsedBufferCntr + "), est(" + estimatedPktFullLen + ") MIN("
                + 7 +"), " + "pyldLen(" + hdr_pyldLen + ")");

        // True when every byte except the EOM has arrived: with an estimate of 14, at a count of
        // 13. The minimum of 7 means a header announcing fewer than 4 payload bytes never triggers
        // it.
        if (isAnalyzedHeader == true &&
                (mParsedBufferCntr == (estimatedPktFullLen - pkt_len_eom) && mParsedBufferCntr >= 7)) {
            return true;
        }

        return false;
    }

    public boolean isInsertPossible() {
        // Keeps at least one slot free, so at most 2047 bytes are ever held.
        return mParsedBufferCntr < mParsedBuffer.length - 1;
    }

    public boolean isOverflowEstimatedPacketLength() {
        // Same test as isTimeToInsertEOM but with >=, so it stays true once the expected length
        // without EOM is reached or passed.
        if (isAnalyzedHeader == true &&
                (mParsedBufferCntr >= (estimatedPktFullLen - pkt_len_eom) && mParsedBufferCntr >= 7)) {
            Log.e(TAG, "isOverflowEstimatedPacketLength()>> "
                    + " cctr(" + mParsedBufferCntr + "), est(" + estimatedPktFullLen + ") MIN("
                    + 7 +"), " + "pyldLen(" + hdr_pyldLen + ")");
            return true;
        }
        return false;
    }

    public PopcornSppPacket getDataPacket() {
        // The packet is built from the shared buffer and the current count; a packet that reports
        // isInitiated() false is returned as null.
        PopcornSppPacket packet = new PopcornSppPacket(mParsedBuffer, mParsedBufferCntr);
        if (packet.isInitiated() == false) {
            return null;
        }
        return packet;
    }

    @Override
    public String toString() {
        return ByteUtil.byteBufferToString(mParsedBuffer, mParsedBufferCntr);
    }
}
