/*
 * Builds request and response frames and writes them to the SPP connection. Each public send
 * method creates a FridaySppMessage, encodes it into its byte buffer and passes it to sendMessage.
 * For request-type messages (type 0), sendMessage also posts a delayed Message keyed by the
 * message ID to mHandler. It then writes the bytes through SppConnectionManager and clears the
 * message. mHandler only logs what it receives.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.spp.friday;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.manual.hearable.message.RequestMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppPacketSender;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.SppConnectionManager;

public class FridaySppPacketSender implements ISppPacketSender {
    private static final String TAG = "GDBUDS_"+ FridaySppPacketSender.class.getSimpleName();
    /**
     * Delay in milliseconds before the queued request check reaches mHandler.
     */
    public static final long SPP_MSG_TIMEOUT = 3000;

    private static int retry_cnt_spp_sync_data_check_result=0;

    /* Spp MSG Variables */
    private Handler mHandler;
    private SppConnectionManager mSppConnectMgr;

    private final int MAX_COUNT_SPP_SYNC_DATA_CHECK_RESULT = 4;

    public FridaySppPacketSender(SppConnectionManager sppConnectionManger) {
        // Receives the delayed messages posted by sendMessage, with what set to the message ID,
        // and only logs them; -3 is the ID that send_SPP_RESP uses for its response.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                Log.i(TAG, "handleMessage() : " + msg.what);
                if (msg.what == -3) {
                    Log.i(TAG, "retransfer spp_general_rsp");
                }
            }
        };

        mSppConnectMgr = sppConnectionManger;
    }

    @Override
    public void sendSppMessage(RequestMsgInfo requestMsgInfo) {
        Log.i(TAG, "sendSppMessage : "+requestMsgInfo.msgType);

        // A null payload selects the overload that sends an empty parameter array.
        if (requestMsgInfo.data == null) {
            send_SPP_Message(requestMsgInfo.sppMsgId);
        } else {
            send_SPP_Message(requestMsgInfo.sppMsgId, requestMsgInfo.data);
        }
    }

    @Override
    public void sendSppResponse(byte sppMsgId, byte[] data) {
        Log.i(TAG, "sendSppResponse : "+sppMsgId);
        FridaySppMessage msg = FridaySppMessage.createRspMessage(sppMsgId, data);
        msg.encodeToByteBuffer();
        sendMessage(msg);
    }

    /**
     * Only logs the ID; messages already queued on mHandler are left in place.
     */
    public void stopReSending(byte messageId) {
        Log.i(TAG, "stopReSending() "+messageId);
    }

    private boolean sendMessage(FridaySppMessage msg) {
        Log.i(TAG, "sendMessage() : " + Integer.toHexString(msg.getMessageID()&0xFF));
        
        // request messages are queued for a delayed retransmission check
        if (msg.getMessageType() == 0) {
            Log.i(TAG, "re Send Message ID : " + msg.getMessageID());
            // The queued Message holds this same FridaySppMessage object, which is cleared just
            // after the write below.
            Message message = mHandler.obtainMessage(msg.getMessageID(), msg);
            mHandler.sendMessageDelayed(message, SPP_MSG_TIMEOUT);
        } else {
            Log.i(TAG, "msg.getMessageType() != FridaySppMessage.MSG_TYPE_REQ");
        }

        // The encoded bytes must be written before clear() runs, since the message is cleared
        // right after.
        mSppConnectMgr.write(msg.getByteBuffer());
        msg.clear();

        return true;
    }

    /**
     * Sends a request message without parameters.
     *
     * @param msgId : message ID
     */
    public void send_SPP_Message(byte msgId) {
        FridaySppMessage geu_spp_msg = FridaySppMessage.createReqMessage(msgId, new byte[0]);

        geu_spp_msg.encodeToByteBuffer();
        boolean result = sendMessage(geu_spp_msg);
        Log.i(TAG, "send_SPP_Message result : " +result);
    }

    /**
     * Wraps the single parameter byte in a one-element array.
     */
    public void send_SPP_Message(byte msgId, byte param) {
        byte[] value = new byte[1];
        value[0] = param;

        FridaySppMessage geu_spp_msg = FridaySppMessage.createReqMessage(msgId, value);
        geu_spp_msg.encodeToByteBuffer();

        boolean result = sendMessage(geu_spp_msg);
        Log.i(TAG, "send_SPP_Message result: " + result);
    }

    public boolean send_SPP_Message(byte msgId, byte[] data) {
        boolean result = false;

        FridaySppMessage geu_spp_msg = FridaySppMessage.createReqMessage(msgId, data);
        geu_spp_msg.encodeToByteBuffer();

        result = sendMessage(geu_spp_msg);
        Log.i(TAG, "send_SPP_Message result: " + result);
        return result;
    }

    public void send_SPP_Message(byte groupId, String target) {
        FridaySppMessage geu_spp_msg = FridaySppMessage.createReqMessage(groupId, target);

        geu_spp_msg.encodeToByteBuffer();
        sendMessage(geu_spp_msg);
    }

    /**
     * Replies to a received message with ID -3 and payload {received ID, result}, where result is
     * 0 if its parameter length equals paramLen and 1 otherwise. For example, a message with ID
     * 0xAB and 4 parameters checked against 4 sends {0xAB, 0} and returns 0.
     */
    public byte send_SPP_RESP(FridaySppMessage rxMsg, int paramLen) {
        byte result = 0;

        if (rxMsg.getParametersLen() != paramLen) {
            result = 1;
        }

        byte[] value = {rxMsg.getMessageID(), result};

        FridaySppMessage msg = FridaySppMessage.createRspMessage((byte) -3, value);
        msg.encodeToByteBuffer();
        sendMessage(msg);
        return result;
    }
}
