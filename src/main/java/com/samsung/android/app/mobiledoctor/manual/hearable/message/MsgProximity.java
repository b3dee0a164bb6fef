/*
 * Extracts one integer proximity reading per earbud from a manual proximity test reply. parse
 * splits on CRLF, finds lines with the left or right marker, and takes the third value after the
 * first comma. Sides not found stay -1, and only PROXIMITY_MANUAL string input returns true.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

public class MsgProximity extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_" + MsgProximity.class.getSimpleName();
    private final String LEFT_PROXIMITY_TAG = "L+PROXIMIT:1";
    private final String RIGHT_PROXIMITY_TAG = "R+PROXIMIT:1";

    public int leftResult;
    public int rightResult;


    public MsgProximity(MessageType messageType, byte data){
        super(messageType,data);
    }

    public MsgProximity(MessageType messageType, String data){
        super(messageType,data);
    }

    public MsgProximity(MessageType messageType, byte[] data){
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

        // -1 means no reading for that side; it is reset on each non-null parse.
        leftResult = -1;
        rightResult = -1;

        switch (msgType) {
            case PROXIMITY_MANUAL:{
                String[] strArray = data.split("\r\n");

                for(String str : strArray) {
                    if (str.contains(LEFT_PROXIMITY_TAG)) {
                        try {
                            // For a line "L+PROXIMIT:1,a,b,7" the text after the first comma is
                            // "a,b,7", which gives three fields and a leftResult of 7.
                            String[] leftResultValues = str.substring(str.indexOf(",") + 1).trim().split(",");
                            // Any other field count leaves the side at -1. A non-numeric third
                            // field throws NumberFormatException, which the catch logs.
                            if (leftResultValues.length == 3) {
                                leftResult = Integer.parseInt(leftResultValues[2]);
                                Log.i(TAG, msgType.getName() + " left = " + leftResultValues[2]);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (str.contains(RIGHT_PROXIMITY_TAG)) {
                        try {
                            // The right side uses the same parsing and the same three-field rule.
                            String[] leftResultValues = str.substring(str.indexOf(",") + 1).trim().split(",");
                            if (leftResultValues.length == 3) {
                                rightResult = Integer.parseInt(leftResultValues[2]);
                                Log.i(TAG, msgType.getName() + " right = " + leftResultValues[2]);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Returns true even when neither marker appeared, so -1 must be checked.
                return true;
            }
        }
        return false;
    }

}
