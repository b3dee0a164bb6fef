/*
 * Reads ANC or ambient microphone sound test replies and reduces them to one level per microphone
 * for each earbud. parse splits the text on CRLF, looks for the left and right loop test markers,
 * and averages nine comma-separated readings into three values per side. Every value starts at
 * -999, which remains whenever a side is missing or malformed.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

public class MsgMicSoundTest extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_" + MsgMicSoundTest.class.getSimpleName();
    /**
     * The marker ends with a comma, so in a line that begins with it, the first comma sits right
     * before the readings.
     */
    private final String LEFT_MIC_SOUND_TEST_TAG = "L+LOOPTEST:0,";
    private final String RIGHT_MIC_SOUND_TEST_TAG = "R+LOOPTEST:0,";

    public int leftMic1Value;
    public int leftMic2Value;
    public int leftMic3Value;

    public int rightMic1Value;
    public int rightMic2Value;
    public int rightMic3Value;

    public MsgMicSoundTest(MessageType messageType, byte data){
        super(messageType,data);
    }

    public MsgMicSoundTest(MessageType messageType, String data){
        super(messageType,data);
    }

    public MsgMicSoundTest(MessageType messageType, byte[] data){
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
        if(data == null){
            return false;
        }

        // -999 marks a value that was not measured. It is reset on every non-null parse so values
        // from an earlier reply are not carried over.
        leftMic1Value = -999;
        leftMic2Value = -999;
        leftMic3Value = -999;
        rightMic1Value = -999;
        rightMic2Value = -999;
        rightMic3Value = -999;

        switch (msgType) {
            case ANC_MIC_SOUND:
            case AMBIENT_MIC_SOUND: {
                String[] strArray = data.split("\r\n");

                for (String str : strArray) {
                    if (str.contains(LEFT_MIC_SOUND_TEST_TAG)) {
                        try {
                            String[] micData = str.substring(str.indexOf(",") + 1).trim().split(",");
                            // Exactly nine readings are required. split drops trailing empty
                            // fields, so "1,2,3,4,5,6,7,8," counts as eight and that side is
                            // skipped.
                            if (micData.length == 9) {
                                try {
                                    // Each mic value is the integer mean of three readings,
                                    // truncated: 10, 11 and 13 sum to 34, and 34 / 3 gives 11. A
                                    // parse failure partway leaves the earlier mics set and the
                                    // later ones at -999.
                                    leftMic1Value = (Integer.parseInt(micData[0]) + Integer.parseInt(micData[1]) + Integer.parseInt(micData[2])) / 3;
                                    leftMic2Value = (Integer.parseInt(micData[3]) + Integer.parseInt(micData[4]) + Integer.parseInt(micData[5])) / 3;
                                    leftMic3Value = (Integer.parseInt(micData[6]) + Integer.parseInt(micData[7]) + Integer.parseInt(micData[8])) / 3;
                                    Log.i(TAG, "leftMic1Value : " + leftMic1Value);
                                    Log.i(TAG, "leftMic2Value : " + leftMic2Value);
                                    Log.i(TAG, "leftMic3Value : " + leftMic3Value);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // This is checked separately from the left tag, so a single line holding both
                    // markers updates both sides.
                    if (str.contains(RIGHT_MIC_SOUND_TEST_TAG)) {
                        try {
                            String[] micData = str.substring(str.indexOf(",") + 1).trim().split(",");
                            if (micData.length == 9) {
                                try {
                                    rightMic1Value = (Integer.parseInt(micData[0]) + Integer.parseInt(micData[1]) + Integer.parseInt(micData[2])) / 3;
                                    rightMic2Value = (Integer.parseInt(micData[3]) + Integer.parseInt(micData[4]) + Integer.parseInt(micData[5])) / 3;
                                    rightMic3Value = (Integer.parseInt(micData[6]) + Integer.parseInt(micData[7]) + Integer.parseInt(micData[8])) / 3;
                                    Log.i(TAG, "rightMic1Value : " + rightMic1Value);
                                    Log.i(TAG, "rightMic2Value : " + rightMic2Value);
                                    Log.i(TAG, "rightMic3Value : " + rightMic3Value);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Returns true for any ANC or ambient reply, even if neither marker was found, so
                // callers must test for -999.
                return true;
            }
        }
        return false;
    }

}
