/*
 * Builds outgoing request descriptors: createMsgInfo maps a MessageType, plus values read from a
 * GDBundle for a few types, to an SPP message id and a payload, and stores the three in a
 * RequestMsgInfo. Most test types share the factory-hidden data id with an empty payload, so in
 * those objects only msgType tells them apart. Plain queries carry a null payload, and a few types
 * build their payload from fixed bytes or bundle values. getMsgTypeText later renders a stored
 * request as text.
 */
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
    /**
     * Message id taken from MessageId. Several MessageTypes map to the same id, so this value
     * alone does not identify the request.
     */
    public byte sppMsgId;
    /**
     * Payload sent with the id. A null value means the request has no payload, which is not the
     * same as an empty array, either here or in getMsgTypeText. The array is kept by reference,
     * not copied.
     */
    public byte[] data;


    // function
    RequestMsgInfo(MessageType msgType, byte sppMsgId, byte[] data) {
        // Package-private, so code outside this package gets instances only through createMsgInfo.
        // The constructor stores its arguments as given, without checks.
        this.msgType = msgType;
        this.sppMsgId = sppMsgId;
        this.data = data;
    }

    /**
     * Returns null for any MessageType without a case below and for an unmatched hidden-mode
     * option, while a null msgType makes the switch throw NullPointerException. Only SKU_WRITE,
     * FACTORY_HIDDEN_MODE_ON, LOG_TRACE_DATA and WRITE_LED_BRIGHTNESS read bundle. Of these, all
     * but LOG_TRACE_DATA dereference it without a null check, so callers must pass a bundle for
     * those three types.
     */
    public static RequestMsgInfo createMsgInfo(MessageType msgType, GDBundle bundle) {
        switch (msgType) {
            case VERSION_INFO:
                // Plain queries like this one send their own MessageId with a null payload.
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_VERSION_INFO, null);
            case BUILD_INFO:
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_BUILD_INFO, null);
            case BT_ID:
                // Factory-hidden data commands go out on one shared id with an empty, non-null
                // payload. The same pattern repeats for most test cases below, apart from
                // SKU_WRITE, REBOOT and WRITE_LED_BRIGHTNESS.
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            case BT_RSSI:
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            case WATER_DETECT_HISTORY:
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_READ_WATER_DETECTION_HISTORY, null);
            case SELF_TEST:
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_SELF_TEST, null);
            case BATTERY_CYCLE_READ:
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_READ_BATTERY_SOC_CYCLE, null);
            case BATTERY_CYCLE_RESET_RIGHT:
                // The three reset cases share one id and differ only in a single selector byte:
                // 0x00 for the right case, 0x01 for the left case and 0x02 for both.
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_RESET_BATTERY_SOC_CYCLE, new byte[]{0x00});
            case BATTERY_CYCLE_RESET_LEFT:
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_RESET_BATTERY_SOC_CYCLE, new byte[]{0x01});
            case BATTERY_CYCLE_RESET_BOTH:
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_RESET_BATTERY_SOC_CYCLE, new byte[]{0x02});
            case TSP_ABS_NO_TOUCH: {
                // Each touch-panel variant has its own case even though the request is identical
                // apart from msgType. A new variant therefore needs its own case here, or it
                // reaches the final return null.
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case TSP_2_CM_ABS_NO_TOUCH: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case TSP_3_CM_ABS_NO_TOUCH: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case PINCH_TSP_ABS_NO_TOUCH: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case PINCH_TSP_2_CM_ABS_NO_TOUCH: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case PINCH_TSP_3_CM_ABS_NO_TOUCH: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case TSP_1_DELTA_NO_TOUCH: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case TSP_1_DELTA_TOUCH: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case TSP_2_CM_DELTA_NO_TOUCH: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case TSP_3_CM_DELTA_NO_TOUCH: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case PINCH_FORCE_ABS_NO_TOUCH: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case PINCH_FORCE_DELTA_NO_TOUCH: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case PINCH_FORCE_DELTA_TOUCH: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            // The mic cases, like those before them, differ only by msgType. The side and
            // frequency in each name are not encoded in the payload.
            case MIC_CRADLE_TEST_MODE_ON: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_CRADLE_TEST_MODE_OFF: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_LOOPBACK_VOLUME_MAX: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_1_1000HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_1_1000HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_2_1000HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_2_1000HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_3_1000HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_3_1000HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_1_500HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_1_500HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_2_500HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_2_500HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_3_500HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_3_500HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_1_1500HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_1_1500HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_2_1500HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_2_1500HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_3_1500HZ_LOOPBACK_LEFT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case MIC_3_1500HZ_LOOPBACK_RIGHT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case SKU_READ:
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_BUILD_SKU, null);
            case SKU_WRITE:
                // The payload is the string returned by getString, encoded with the platform
                // default charset. The leading "" concatenation turns a null result into the text
                // "null" instead of throwing.
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, ("" + bundle.getString("", "")).getBytes());
            // Charging, battery, current, proximity and temperature requests all use the shared
            // data id with an empty payload.
            case CHARGING_CURRENT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case CHARGING_VOLTAGE: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case BATTERY_LEVEL: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case CONSUMPTION_CURRENT: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case PROXIMITY_ON: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case PROXIMITY_MANUAL: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case PROXIMITY_OFF: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case PROXIMITY_CAL: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case TEMPERATURE: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case REBOOT:
                // Unlike the other data commands, REBOOT carries a fixed four-byte payload whose
                // bytes are all 0x39.
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{(byte) 0x39, (byte) 0x39, (byte) 0x39, (byte) 0x39});
            case DEVICE_ID: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case SERIAL_NUMBER:
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_BUILD_SERIAL, null);
            case FACTORY_HIDDEN_MODE_ON: {
                // The option picks the mode byte. It is compared, ignoring case, with the
                // toString() of FactoryHiddenMode ONE to FIVE in turn, and the first match yields
                // a byte from 0x01 to 0x05. For example, an option equal to
                // FactoryHiddenMode.THREE.toString() in any letter case gives the payload {0x03}.
                // With no match, the break leads to the final return null.
                String extra1 = bundle.getString("HIDDEN_MODE_OPTION", "");
                Log.i(TAG, "FACTORY_HIDDEN_MODE_ON, extra1 = " + extra1);
                if (extra1.equalsIgnoreCase(FactoryHiddenMode.ONE.toString())) {
                    return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_MODE, new byte[]{0x01});
                } else if (extra1.equalsIgnoreCase(FactoryHiddenMode.TWO.toString())) {
                    return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_MODE, new byte[]{0x02});
                } else if (extra1.equalsIgnoreCase(FactoryHiddenMode.THREE.toString())) {
                    return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_MODE, new byte[]{0x03});
                } else if (extra1.equalsIgnoreCase(FactoryHiddenMode.FOUR.toString())) {
                    return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_MODE, new byte[]{0x04});
                } else if (extra1.equalsIgnoreCase(FactoryHiddenMode.FIVE.toString())) {
                    return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_MODE, new byte[]{0x05});
                }
                break;
            }
            case FACTORY_HIDDEN_MODE_OFF: {
                Log.i(TAG, "FACTORY_HIDDEN_MODE_OFF");
                // Turning the mode off uses the same id as turning it on, with the selector 0x00,
                // just below the five mode bytes.
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_MODE, new byte[]{0x00});
            }
            case FACTORY_RESET:
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_DEBUG_FACTORY_RESET, null);
            // The mic sound, hall IC, moisture, accelerometer and remaining sensor cases again
            // send the shared data id with an empty payload.
            case ANC_MIC_SOUND: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case AMBIENT_MIC_SOUND: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case DIGITAL_HALL_IC: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case CRADLE_MOISTURE_DETECTTION:{
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case ACCELEROMETER: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case COUPLING: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case DC_CAL: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case TEST_NV_READ: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case TEST_NV_WRITE_P: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case SKIN_SENSOR: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case LOG_SESSION_OPEN:
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_LOG_SESSION_OPEN, null);
            case LOG_SESSION_CLOSE:
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_LOG_SESSION_CLOSE, null);
            case LOG_TRACE_START:
                // Trace start carries a single 0x00 byte, while session open and close, trace
                // complete and role switch carry no payload.
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_LOG_TRACE_START, new byte[]{(byte) 0x00});
            case LOG_TRACE_DATA: {
                // OFFSET and then SIZE are written as two ints through BufferBuilder, with 0
                // passed as the default for each. For example, OFFSET 512 and SIZE 256 give a
                // payload holding 512 followed by 256 in BufferBuilder's encoding. With a null
                // bundle nothing is returned here and control falls through into
                // LOG_TRACE_COMPLETE. The result then keeps msgType LOG_TRACE_DATA but carries
                // MSG_ID_LOG_TRACE_COMPLETE and no payload.
                if (bundle != null) {
                    BufferBuilder builder = new BufferBuilder();
                    builder.putInt(bundle.getInt("OFFSET", 0));
                    builder.putInt(bundle.getInt("SIZE", 0));
                    return new RequestMsgInfo(msgType, MessageId.MSG_ID_LOG_TRACE_DATA, builder.array());
                }
            }
            case LOG_TRACE_COMPLETE:
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_LOG_TRACE_COMPLETE, null);
            case LOG_TRACE_ROLE_SWITCH:
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_LOG_TRACE_ROLE_SWITCH, null);
            case READ_LED_BRIGHTNESS: {
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, new byte[]{});
            }
            case WRITE_LED_BRIGHTNESS: {
                // POSITION and VALUE are inserted verbatim into the text 0157"position,value" and
                // sent as bytes in the default charset. For example, POSITION "2" and VALUE "80"
                // give the bytes of 0157"2,80".
                String position = bundle.getString("POSITION", "");
                String value = bundle.getString("VALUE", "");
                return new RequestMsgInfo(msgType, MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA, ("0157\"" + position + "," + value + "\"").getBytes());
            }
        }
        // Reached by types without a case and by unmatched hidden-mode options, so callers must
        // handle a null result.
        return null;
    }

    /**
     * The result is the type name, a space, then the payload rendered by
     * ByteUtil.byteBufferToString. A null payload leaves only the name and the trailing space, and
     * a null msgType gives the empty string.
     */
    public String getMsgTypeText(){
        if(msgType == null){
            return "";
        }

        return msgType.getName() + " " + ((data != null) ? ByteUtil.byteBufferToString(data) : "");

    }
}
