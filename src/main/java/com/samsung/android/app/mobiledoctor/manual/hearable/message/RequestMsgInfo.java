package com.samsung.android.app.mobiledoctor.manual.hearable.message;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.BufferBuilder;
import com.samsung.android.app.mobiledoctor.manual.hearable.FactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.utils.ByteUtil;

public class RequestMsgInfo {
    private static final String TAG = "GDBUDS_RequestMsgInfo";

    // variables
    public MessageType msgType;
    public byte sppMsgId;
    public byte[] data;


    // function
    RequestMsgInfo(MessageType msgType, byte sppMsgId, byte[] data) {
        this.msgType = msgType;
        this.sppMsgId = sppMsgId;
        this.data = data;
    }

    public static RequestMsgInfo createMsgInfo(MessageType msgType, GDBundle bundle) {
        switch (msgType) {
            case VERSION_INFO:
                return new RequestMsgInfo(msgType, (byte) 99, null);
            case BUILD_INFO:
                return new RequestMsgInfo(msgType, (byte) 40, null);
            case BT_ID:
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            case BT_RSSI:
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            case WATER_DETECT_HISTORY:
                return new RequestMsgInfo(msgType, (byte) 35, null);
            case SELF_TEST:
                return new RequestMsgInfo(msgType, (byte) -85, null);
            case BATTERY_CYCLE_READ:
                return new RequestMsgInfo(msgType, (byte) -50, null);
            case BATTERY_CYCLE_RESET_RIGHT:
                return new RequestMsgInfo(msgType, (byte) -49, new byte[]{0x00});
            case BATTERY_CYCLE_RESET_LEFT:
                return new RequestMsgInfo(msgType, (byte) -49, new byte[]{0x01});
            case BATTERY_CYCLE_RESET_BOTH:
                return new RequestMsgInfo(msgType, (byte) -49, new byte[]{0x02});
            case TSP_ABS_NO_TOUCH: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case TSP_2_CM_ABS_NO_TOUCH: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case TSP_3_CM_ABS_NO_TOUCH: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case PINCH_TSP_ABS_NO_TOUCH: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case PINCH_TSP_2_CM_ABS_NO_TOUCH: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case PINCH_TSP_3_CM_ABS_NO_TOUCH: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case TSP_1_DELTA_NO_TOUCH: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case TSP_1_DELTA_TOUCH: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case TSP_2_CM_DELTA_NO_TOUCH: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case TSP_3_CM_DELTA_NO_TOUCH: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case PINCH_FORCE_ABS_NO_TOUCH: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case PINCH_FORCE_DELTA_NO_TOUCH: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case PINCH_FORCE_DELTA_TOUCH: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_CRADLE_TEST_MODE_ON: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_CRADLE_TEST_MODE_OFF: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_LOOPBACK_VOLUME_MAX: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_1_1000HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_1_1000HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_2_1000HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_2_1000HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_3_1000HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_3_1000HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_1_500HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_1_500HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_2_500HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_2_500HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_3_500HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_3_500HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_1_1500HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_1_1500HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_2_1500HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_2_1500HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_3_1500HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case MIC_3_1500HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case SKU_READ:
                return new RequestMsgInfo(msgType, (byte) 34, null);
            case SKU_WRITE:
                return new RequestMsgInfo(msgType, (byte) 19, ("" + bundle.getString("", "")).getBytes());
            case CHARGING_CURRENT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case CHARGING_VOLTAGE: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case BATTERY_LEVEL: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case CONSUMPTION_CURRENT: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case PROXIMITY_ON: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case PROXIMITY_MANUAL: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case PROXIMITY_OFF: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case PROXIMITY_CAL: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case TEMPERATURE: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case REBOOT:
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{(byte) 0x39, (byte) 0x39, (byte) 0x39, (byte) 0x39});
            case DEVICE_ID: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case SERIAL_NUMBER:
                return new RequestMsgInfo(msgType, (byte) 41, null);
            case FACTORY_HIDDEN_MODE_ON: {
                String extra1 = bundle.getString("HIDDEN_MODE_OPTION", "");
                Log.i(TAG, "FACTORY_HIDDEN_MODE_ON, extra1 = " + extra1);
                if (extra1.equalsIgnoreCase(FactoryHiddenMode.ONE.toString())) {
                    return new RequestMsgInfo(msgType, (byte) 18, new byte[]{0x01});
                } else if (extra1.equalsIgnoreCase(FactoryHiddenMode.TWO.toString())) {
                    return new RequestMsgInfo(msgType, (byte) 18, new byte[]{0x02});
                } else if (extra1.equalsIgnoreCase(FactoryHiddenMode.THREE.toString())) {
                    return new RequestMsgInfo(msgType, (byte) 18, new byte[]{0x03});
                } else if (extra1.equalsIgnoreCase(FactoryHiddenMode.FOUR.toString())) {
                    return new RequestMsgInfo(msgType, (byte) 18, new byte[]{0x04});
                } else if (extra1.equalsIgnoreCase(FactoryHiddenMode.FIVE.toString())) {
                    return new RequestMsgInfo(msgType, (byte) 18, new byte[]{0x05});
                }
                break;
            }
            case FACTORY_HIDDEN_MODE_OFF: {
                Log.i(TAG, "FACTORY_HIDDEN_MODE_OFF");
                return new RequestMsgInfo(msgType, (byte) 18, new byte[]{0x00});
            }
            case FACTORY_RESET:
                return new RequestMsgInfo(msgType, (byte) 80, null);
            case ANC_MIC_SOUND: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case AMBIENT_MIC_SOUND: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case DIGITAL_HALL_IC: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case CRADLE_MOISTURE_DETECTTION:{
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case ACCELEROMETER: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case COUPLING: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case DC_CAL: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case TEST_NV_READ: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case TEST_NV_WRITE_P: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case SKIN_SENSOR: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case LOG_SESSION_OPEN:
                return new RequestMsgInfo(msgType, (byte) 58, null);
            case LOG_SESSION_CLOSE:
                return new RequestMsgInfo(msgType, (byte) 59, null);
            case LOG_TRACE_START:
                return new RequestMsgInfo(msgType, (byte) 52, new byte[]{(byte) 0x00});
            case LOG_TRACE_DATA: {
                if (bundle != null) {
                    BufferBuilder builder = new BufferBuilder();
                    builder.putInt(bundle.getInt("OFFSET", 0));
                    builder.putInt(bundle.getInt("SIZE", 0));
                    return new RequestMsgInfo(msgType, (byte) 53, builder.array());
                }
            }
            case LOG_TRACE_COMPLETE:
                return new RequestMsgInfo(msgType, (byte) 54, null);
            case LOG_TRACE_ROLE_SWITCH:
                return new RequestMsgInfo(msgType, (byte) 55, null);
            case READ_LED_BRIGHTNESS: {
                return new RequestMsgInfo(msgType, (byte) 19, new byte[]{});
            }
            case WRITE_LED_BRIGHTNESS: {
                String position = bundle.getString("POSITION", "");
                String value = bundle.getString("VALUE", "");
                return new RequestMsgInfo(msgType, (byte) 19, ("0157\"" + position + "," + value + "\"").getBytes());
            }
        }
        return null;
    }

    public String getMsgTypeText(){
        if(msgType == null){
            return "";
        }

        return msgType.getName() + " " + ((data != null) ? ByteUtil.byteBufferToString(data) : "");

    }
}
