/*
 * Keeps the whole byte payload of a mic cradle test reply as text in result, converted by ByteUtil
 * over the array's full length. Null data, the byte overload and the String overload all return
 * false.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.ByteUtil;

public class MsgMicCradleTestMode extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_" + MsgMicCradleTestMode.class.getSimpleName();
    public String result;

    public MsgMicCradleTestMode(MessageType messageType, byte data){
        super(messageType,data);
    }

    public MsgMicCradleTestMode(MessageType messageType, String data){
        super(messageType,data);
    }

    public MsgMicCradleTestMode(MessageType messageType, byte[] data){
        super(messageType,data);
    }

    @Override
    protected boolean parse(byte data) {
        return false;
    }

    @Override
    protected boolean parse(String data) {
        return false;
    }

    @Override
    protected boolean parse(byte[] data) {
        GDBundle bundle = new GDBundle(null);
        if(data == null)
            return false;

        // result is set only here, so it stays null when parse fails.
        result = ByteUtil.byteBufferToString(data, data.length);
        return true;

    }
}
