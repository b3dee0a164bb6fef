package com.samsung.android.app.mobiledoctor.manual.hearable.spp;

import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;

/**
 * Receives the link state changes and the parsed messages of the buds SPP connection from
 * HearableManager.
 */
public interface ISppMessageListener {
    void onBtStatusMessage(MessageType msgType);

    void onSppMessage(ReceivedMsgInfo receivedMsgInfo);
}
