/*
 * Captures skin sensor results for both earbuds from a SKIN_SENSOR text reply as raw strings.
 * parse splits on CRLF and, for each line containing the left or right marker, stores the trimmed
 * text after the first comma.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

public class MsgSkinSensor extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_" + MsgProximity.class.getSimpleName();
    private final String LEFT_SKIN_TAG = "L+SKINSENS:0";
    private final String RIGHT_SKIN_TAG = "R+SKINSENS:0";

    public String leftResult;
    public String rightResult;


    public MsgSkinSensor(MessageType messageType, byte data){
        super(messageType,data);
    }

    public MsgSkinSensor(MessageType messageType, String data){
        super(messageType,data);
    }

    public MsgSkinSensor(MessageType messageType, byte[] data){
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

        // Empty string is the no-result value and is reset on each parse, so callers can test
        // isEmpty rather than null.
        leftResult = "";
        rightResult = "";

        switch (msgType) {
            case SKIN_SENSOR:{
                String[] strArray = data.split("\r\n");

                for(String str : strArray) {
                    if (str.contains(LEFT_SKIN_TAG)) {
                        try {
                            // With no comma in the line, indexOf returns -1 and substring(0) keeps
                            // the whole trimmed line, marker included.
                            leftResult = str.substring(str.indexOf(",") + 1).trim();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (str.contains(RIGHT_SKIN_TAG)) {
                        try {
                            rightResult = str.substring(str.indexOf(",") + 1).trim();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Returns true for every SKIN_SENSOR reply, even when neither marker occurs.
                return true;
            }
        }
        return false;
    }

}
