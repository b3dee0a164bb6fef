package com.samsung.android.app.mobiledoctor.manual.hearable.spp;

/**
 * Takes the raw bytes read from the SPP socket and reassembles them into frames.
 */
public interface ISppPacketParser {
    int insertRawRecvData(byte[] buf, int len);
}
