/*
 * Pulls a loopback test result out of a text reply. The message type picks a left or a right
 * marker, and parse scans the reply line by line for it. Byte and byte-array input are refused
 * with false.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

public class MsgMicLoopback extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_" + MsgMicLoopback.class.getSimpleName();
    public String result;

    public MsgMicLoopback(MessageType messageType, byte data){
        super(messageType,data);
    }

    public MsgMicLoopback(MessageType messageType, String data){
        super(messageType,data);
    }

    public MsgMicLoopback(MessageType messageType, byte[] data){
        super(messageType,data);
    }

    @Override
    protected boolean parse(byte data) {
        return false;
    }

    @Override
    protected boolean parse(byte[] data) {
        return false;
    }

    @Override
    protected boolean parse(String data) {
        String checkString;

        switch (msgType) {
            case MIC_1_1000HZ_LOOPBACK_LEFT:
            case MIC_2_1000HZ_LOOPBACK_LEFT:
            case MIC_3_1000HZ_LOOPBACK_LEFT:
            case MIC_1_500HZ_LOOPBACK_LEFT:
            case MIC_2_500HZ_LOOPBACK_LEFT:
            case MIC_3_500HZ_LOOPBACK_LEFT:
            case MIC_1_1500HZ_LOOPBACK_LEFT:
            case MIC_2_1500HZ_LOOPBACK_LEFT:
            case MIC_3_1500HZ_LOOPBACK_LEFT: {
                checkString = "L+SPKSTEST";
                break;
            }
            case MIC_1_1000HZ_LOOPBACK_RIGHT:
            case MIC_2_1000HZ_LOOPBACK_RIGHT:
            case MIC_3_1000HZ_LOOPBACK_RIGHT:
            case MIC_1_500HZ_LOOPBACK_RIGHT:
            case MIC_2_500HZ_LOOPBACK_RIGHT:
            case MIC_3_500HZ_LOOPBACK_RIGHT:
            case MIC_1_1500HZ_LOOPBACK_RIGHT:
            case MIC_2_1500HZ_LOOPBACK_RIGHT:
            case MIC_3_1500HZ_LOOPBACK_RIGHT:
            {
                checkString = "R+SPKSTEST";
                break;
            }
            default:
                // Types outside the listed loopback cases search for the literal text NONE
                // instead.
                checkString = "NONE";
        }

        // Lines are split only on CRLF, so a reply using bare LF stays one line and matches only
        // if the marker appears somewhere in it.
        String[] strArray = data.split("\r\n");

        for(String str : strArray) {
            if (str.contains(checkString)) {
                try {
                    // Keeps the text after the first comma, so a line "R+SPKSTEST:0,37" would give
                    // "37". With no comma, indexOf is -1 and the whole trimmed line is kept.
                    result = str.substring(str.indexOf(",") + 1).trim();
                    Log.i(TAG, msgType.getName() + " result = " + result);
                    // The first matching line wins; false means no line carried the marker.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

}
