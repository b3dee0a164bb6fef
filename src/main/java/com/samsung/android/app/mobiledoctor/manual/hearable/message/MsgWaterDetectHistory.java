/*
 * Turns a 180-byte water-detection history into a comma-separated list of twenty entries. Each
 * 9-byte item holds a timestamp, read from its leading bytes through ByteUtil.byteBufferToLong,
 * and a final flag byte. Non-zero timestamps are formatted as yyMMddHHmmss; zero timestamps are
 * shown as "NoDate". Only the byte[] overload of parse handles input.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.utils.ByteUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class MsgWaterDetectHistory extends ReceivedMsgInfo {
    private static final String TAG = "GDBUDS_" + MsgWaterDetectHistory.class.getSimpleName();

    public String waterDetectionHistory;

    public MsgWaterDetectHistory(MessageType msgType, String data) {
        super(msgType, data);
    }

    public MsgWaterDetectHistory(MessageType msgType, byte[] data) {
        super(msgType, data);
    }

    public MsgWaterDetectHistory(MessageType msgType, byte data) {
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
        if(data == null)
            return false;
        switch(msgType) {
            case WATER_DETECT_HISTORY:
                StringBuilder sb = new StringBuilder();

                // These two locals are overwritten for every item and carry no value from one item
                // to the next.
                long unixTime = 0;
                byte waterDetect = 0;
                int BuddsINFO_WATER_DETECT_HISTORY_BUFF_SIZE = 180;
                int BuddsINFO_WATER_DETECT_HISTORY_ITEM_SIZE = 9;

                // 180 is exactly twenty items of nine bytes, so copyOfRange never reads past the
                // end of the buffer. Any other length takes the "na" path.
                if(data.length == BuddsINFO_WATER_DETECT_HISTORY_BUFF_SIZE) {
                    // make a string like this.
                    // "yyMMddHHmmss=<flag>,yyMMddHHmmss=<flag>,NoDate=<flag>,..."
                    for(int offset = 0; offset < BuddsINFO_WATER_DETECT_HISTORY_BUFF_SIZE; offset += BuddsINFO_WATER_DETECT_HISTORY_ITEM_SIZE) {
                        String dateString;

                        // create the time stamp
                        byte[] dataBuf = Arrays.copyOfRange(data, offset, offset + BuddsINFO_WATER_DETECT_HISTORY_ITEM_SIZE);
                        unixTime = ByteUtil.byteBufferToLong(dataBuf, 0, dataBuf.length - 1, false);
                        if(unixTime != 0) {
                            // Date takes the value as milliseconds since the epoch.
                            // SimpleDateFormat then formats it in the device's default time zone.
                            Date date = new Date(unixTime);
                            SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyMMddHHmmss");
                            dateString = timeStampFormat.format(date);
                        } else {
                            dateString = "NoDate";
                        }

                        // create the water detect flag
                        waterDetect = dataBuf[dataBuf.length - 1];

                        // add the item
                        sb.append(dateString).append("=").append(waterDetect).append(",");
                    }
                    // Every entry, including the last, is followed by a comma. For example, an
                    // all-zero buffer gives "NoDate=0," repeated twenty times.
                    waterDetectionHistory = sb.toString();
                    Log.i(TAG, "waterDetectionHistory : " + waterDetectionHistory);
                } else {
                    Log.i(TAG, "MESSAGE_RECV_READ_WATER_DETECT_HISTORY : wrong data!");
                    waterDetectionHistory = "na";
                }
                // The method returns true even for a wrong length, so callers must check for "na"
                // to detect bad data.
                return true;
        }
        // Message types other than WATER_DETECT_HISTORY return false and leave
        // waterDetectionHistory unchanged.
        return false;
    }
}
