package com.samsung.android.app.mobiledoctor.manual.hearable.spp;

import com.samsung.android.app.mobiledoctor.manual.hearable.message.RequestMsgInfo;

/**
 * Frames requests and responses in the protocol of the connected model and writes them to the link.
 */
public interface ISppPacketSender {
    void sendSppMessage(RequestMsgInfo requestMsgInfo);

    void sendSppResponse(byte sppMsgId, byte[] data);
}
