package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.manual.hearable.BudsDeviceInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;

/**
 * VERSION_INFO reply, the older layout of MsgVersionInfo2: five characters a side, left first,
 * type ('E' or 'U'), OS level, year, month and revision. It builds the same version text as
 * MsgVersionInfo2 and publishes it to BudsDeviceInfo.
 */
public class MsgVersionInfo extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_" + MsgVersionInfo.class.getSimpleName();

    public String leftSwVersion;
    public String rightSwVersion;

    public MsgVersionInfo(MessageType msgType, byte[] data) {
        super(msgType, data);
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
        leftSwVersion = "";
        rightSwVersion = "";
        if (data == null || data.length < 10) {
            Log.e(TAG, "INVALID VERSION_INFO FORMAT(LENGTH)!");
            return false;
        }
        String modelNumber = SpecificationFactory.getInstance().getModelNumber();
        leftSwVersion = modelNumber + "XX" + (char) data[0] + "0" + new String(data, 1, 4);
        rightSwVersion = modelNumber + "XX" + (char) data[5] + "0" + new String(data, 6, 4);
        Log.d(TAG, "SW version left : " + leftSwVersion + " right : " + rightSwVersion);
        BudsDeviceInfo.swVersionLeft = leftSwVersion;
        BudsDeviceInfo.swVersionRight = rightSwVersion;
        return true;
    }
}
