/*
 * Decodes a four-byte self-test result word into nineteen pass/fail fields, one per checked item,
 * and logs each one. Only the byte-array form is decoded; the string and single-byte forms return
 * false without touching the fields.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines;

import java.nio.ByteBuffer;

public class MsgBasicTest extends ReceivedMsgInfo {
    final private static String TAG = "GDBUDS_MsgBasicTest";

    /**
     * Every field is null until parse(byte[]) runs, and each is then set to PASS when its bit is
     * clear and FAIL when it is set.
     */
    public Defines.ResultType hwVer, swVer, touchFwVer, leftSn, rightSn, leftBtAddress, rightBtAddress, leftAcceleratorX, leftAcceleratorY, leftAcceleratorZ, rightAcceleratorX, rightAcceleratorY, rightAcceleratorZ, leftProximity, rightProximity, leftThermistor, rightThermistor, leftHall, rightHall;

    public MsgBasicTest(MessageType msgType, String dataStr) {
        super(msgType, dataStr);
    }

    public MsgBasicTest(MessageType msgType, byte[] dataBytes){
        super(msgType, dataBytes);
    }

    public MsgBasicTest(MessageType msgType, byte dataByte) {
        super(msgType, dataByte);
    }

    @Override
    protected boolean parse(String dataStr) {
        return false;
    }

    @Override
    protected boolean parse(byte dataByte) {
        return false;
    }

    /**
     * ByteBuffer.wrap reads the first four bytes big-endian, so {0x00, 0x80, 0x00, 0x01} becomes
     * 0x00800001; bytes past the fourth are ignored, and fewer than four make getInt throw
     * BufferUnderflowException.
     */
    @Override
    protected boolean parse(byte[] dataBytes){
            // Each set bit marks a failed item
            int result = ByteBuffer.wrap(dataBytes).getInt();
            Log.i(TAG, "result : " + result);
        // Bit 0 maps to hwVer and the next bits follow the field order, so a result of 0x00000005
        // fails hwVer and touchFwVer and passes swVer.
        if((result & 0x0001) == 0 ) hwVer = Defines.ResultType.PASS;
        else hwVer = Defines.ResultType.FAIL;

        if((result & 0x0002) == 0 ) swVer = Defines.ResultType.PASS;
        else swVer = Defines.ResultType.FAIL;

        if((result & 0x0004) == 0 ) touchFwVer = Defines.ResultType.PASS;
        else touchFwVer = Defines.ResultType.FAIL;

        if((result & 0x0008) == 0 ) leftSn = Defines.ResultType.PASS;
        else leftSn = Defines.ResultType.FAIL;

        if((result & 0x0010) == 0 ) rightSn = Defines.ResultType.PASS;
        else rightSn = Defines.ResultType.FAIL;

        if((result & 0x0020) == 0 ) leftBtAddress = Defines.ResultType.PASS;
        else leftBtAddress = Defines.ResultType.FAIL;

        if((result & 0x0040) == 0 ) rightBtAddress = Defines.ResultType.PASS;
        else rightBtAddress = Defines.ResultType.FAIL;

        // Bits 7 to 12 cover the six accelerometer axes: left X, Y, Z, then right X, Y, Z.
        if((result & 0x0080) == 0 ) leftAcceleratorX = Defines.ResultType.PASS;
        else leftAcceleratorX = Defines.ResultType.FAIL;

        if((result & 0x0100) == 0 ) leftAcceleratorY = Defines.ResultType.PASS;
        else leftAcceleratorY = Defines.ResultType.FAIL;

        if((result & 0x0200) == 0 ) leftAcceleratorZ = Defines.ResultType.PASS;
        else leftAcceleratorZ = Defines.ResultType.FAIL;

        if((result & 0x0400) == 0 ) rightAcceleratorX = Defines.ResultType.PASS;
        else rightAcceleratorX = Defines.ResultType.FAIL;

        if((result & 0x0800) == 0 ) rightAcceleratorY = Defines.ResultType.PASS;
        else rightAcceleratorY = Defines.ResultType.FAIL;

        if((result & 0x1000) == 0 ) rightAcceleratorZ = Defines.ResultType.PASS;
        else rightAcceleratorZ = Defines.ResultType.FAIL;

        // Proximity uses bits 13 and 14 and the thermistors bits 15 and 16, left before right in
        // each pair.
        if((result & 0x2000) == 0 ) leftProximity = Defines.ResultType.PASS;
        else leftProximity = Defines.ResultType.FAIL;

        if((result & 0x4000) == 0 ) rightProximity = Defines.ResultType.PASS;
        else rightProximity = Defines.ResultType.FAIL;

        if((result & 0x8000) == 0 ) leftThermistor = Defines.ResultType.PASS;
        else leftThermistor = Defines.ResultType.FAIL;

        if((result & 0x10000) == 0 ) rightThermistor = Defines.ResultType.PASS;
        else rightThermistor = Defines.ResultType.FAIL;

        // The checks jump from bit 16 to bit 23, so bits 17 to 22 and bits 25 and up change no
        // field; with 0x00800001 only hwVer and leftHall fail.
        if((result & 0x800000) == 0 ) leftHall = Defines.ResultType.PASS;
        else leftHall = Defines.ResultType.FAIL;

        if((result & 0x1000000) == 0 ) rightHall = Defines.ResultType.PASS;
        else rightHall = Defines.ResultType.FAIL;


        // Logging happens after all nineteen fields are set, so every line shows the result of
        // this call.
        Log.i(TAG, "hwVer : " + hwVer);
        Log.i(TAG, "swVer : " + swVer);
        Log.i(TAG, "touchFwVer : " + touchFwVer);
        Log.i(TAG, "leftSn : " + leftSn);
        Log.i(TAG, "rightSn : " + rightSn);
        Log.i(TAG, "str_L_BTAddress : " + leftBtAddress);
        Log.i(TAG, "str_R_BTAddress : " + rightBtAddress);
        Log.i(TAG, "leftAcceleratorX : " +leftAcceleratorX);
        Log.i(TAG, "leftAcceleratorY : " +leftAcceleratorY);
        Log.i(TAG, "leftAcceleratorZ : " +leftAcceleratorZ);
        Log.i(TAG, "rightAcceleratorX : " +rightAcceleratorX);
        Log.i(TAG, "rightAcceleratorY : " +rightAcceleratorY);
        Log.i(TAG, "rightAcceleratorZ : " +rightAcceleratorZ);

        Log.i(TAG, "leftProximity : " + leftProximity);
        Log.i(TAG, "rightProximity : " + rightProximity);
        Log.i(TAG, "leftThermistor : " + leftThermistor);
        Log.i(TAG, "rightThermistor : " + rightThermistor);
        Log.i(TAG, "leftHall : " + leftHall);
        Log.i(TAG, "rightHall : " + rightHall);

        return false;
    }

}
