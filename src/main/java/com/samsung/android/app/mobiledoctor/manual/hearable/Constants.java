/*
 * Holds the shared log tag prefix, the integer message codes for the hearable module and some
 * string key names. Most codes are a band base plus an offset, and each base's comment gives the
 * range that band covers, so a code's value is base plus offset. The low codes 0 to 4 and 14 to 19
 * are plain literals instead, and bases and offsets are written in a mix of decimal and hex.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable;

public class Constants {

    /**
     * Prefix for log tags; BudsLogTraceDialog appends its simple class name to it.
     */
    public final static String BUDS_TAG = "GDBUDS_";

    /**
     * These literal codes sit at 0 to 4 and 14 to 19; the second run lies inside the 10 to 59
     * band, between its offsets 3 and 10.
     */
    public static final int MESSAGE_STATE_CHANGE = 0;
    public static final int MESSAGE_READ = 1;
    public static final int MESSAGE_WRITE = 2;
    public static final int MESSAGE_DEVICE_NAME = 3;
    public static final int MESSAGE_UPDATED_BLUETOOTH_RECEIVER = 4;
    public static final int MESSAGE_DEV_INFO_SERIAL = 14;
    public static final int MESSAGE_DEV_INFO_SKU = 15;
    public static final int MESSAGE_DEV_INFO_ADDR = 16;
    public static final int MESSAGE_DEV_HIDDEN_MODE = 17;
    public static final int MESSAGE_VERSION_INFO = 18;
    public static final int MESSAGE_VERSION_INFO2 = 19;

    /**
     * In decimal, 0x0A is 10, 0x3C is 60, 0x50 is 80 and 0xC8 is 200, matching each range comment;
     * the upper bound in each name is exclusive, as the 0 ~ 9 style notes show.
     */
    static final int MESSAGE_BASE_FROM_00_TO_10 = 0x00; // 0 ~ 9
    static final int MESSAGE_BASE_FROM_10_TO_60 = 0x0A; // 10 ~ 59
    static final int MESSAGE_BASE_FROM_60_TO_80 = 0x3C;  // 60 ~ 79
    static final int MESSAGE_BASE_FROM_80_TO_150 = 0x50; // 80 ~ 149
    static final int MESSAGE_BASE_FROM_200_TO_210 = 0xC8; // 200 ~ 209

    /**
     * This band uses offsets 0 to 3 and 10, giving 10 to 13 and 20; offsets 4 to 9 would land on
     * the literal codes 14 to 19 above.
     */
    public static final int MESSAGE_ODIN_VERSION = MESSAGE_BASE_FROM_10_TO_60 + 0;
    public static final int MESSAGE_STATUS_UPDATED = MESSAGE_BASE_FROM_10_TO_60 + 1;
    public static final int MESSAGE_EXTENDED_STATUS_UPDATED = MESSAGE_BASE_FROM_10_TO_60 + 2;
    public static final int MESSAGE_EARBUD_COLOR = MESSAGE_BASE_FROM_10_TO_60 + 3;
    public static final int MESSAGE_EARBUD_STATUS_PARTIAL_UPDATE = MESSAGE_BASE_FROM_10_TO_60 + 10;

    /**
     * This band uses offsets 0 to 4, giving 60 to 64, with MESSAGE_LOG_STRING at 64 declared ahead
     * of the others.
     */
    public static final int MESSAGE_LOG_STRING = MESSAGE_BASE_FROM_60_TO_80 + 4;
    public static final int MESSAGE_ODIN_STATUS = MESSAGE_BASE_FROM_60_TO_80 + 0;
    public static final int MESSAGE_ODIN_OPEN_SESSION_STATUS_DEV = MESSAGE_BASE_FROM_60_TO_80 + 0x01;
    public static final int MESSAGE_ODIN_STATUS_DEV = MESSAGE_BASE_FROM_60_TO_80 + 0x02;
    public static final int MESSAGE_NOTIFY = MESSAGE_BASE_FROM_60_TO_80 + 3;

    /**
     * Decimal offsets 0 to 31 give 80 to 111, and hex offsets 0x20 to 0x3E (32 to 62) continue
     * them without a gap up to 142, so the next free code is 143 and the band ends at 149.
     */
    public static final int MESSAGE_CONNECT = MESSAGE_BASE_FROM_80_TO_150 + 0;
    public static final int MESSAGE_DOWNLOAD = MESSAGE_BASE_FROM_80_TO_150 + 1;
    public static final int MESSAGE_UNPAIR = MESSAGE_BASE_FROM_80_TO_150 + 2;
    public static final int MESSAGE_FOTA_ABORT = MESSAGE_BASE_FROM_80_TO_150 + 3;
    public static final int MESSAGE_FACTORY_RESET = MESSAGE_BASE_FROM_80_TO_150 + 4;
    public static final int MESSAGE_DISCONNECT = MESSAGE_BASE_FROM_80_TO_150 + 5;
    public static final int MESSAGE_CHECK_GET_LOG_CONFIG = MESSAGE_BASE_FROM_80_TO_150 + 6;
    public static final int MESSAGE_EARBUD_GET_LOG_CONFIG = MESSAGE_BASE_FROM_80_TO_150 + 7;
    public static final int MESSAGE_EARBUD_SET_LOG_CONFIG = MESSAGE_BASE_FROM_80_TO_150 + 8;
    public static final int MESSAGE_DEV_INFO_RESET = MESSAGE_BASE_FROM_80_TO_150 + 9;
    public static final int MESSAGE_DEV_INFO_CHECK_SEARCHED_DEVICE = MESSAGE_BASE_FROM_80_TO_150 + 10;
    public static final int MESSAGE_UPDATE_UI_OF_EARBUD_STATUS = MESSAGE_BASE_FROM_80_TO_150 + 11;
    public static final int MESSAGE_CLEAR_DOWNLOAD_UNLOCK = MESSAGE_BASE_FROM_80_TO_150 + 0x22;
    /**
     * 0x22 to 0x25 give 114 to 117, while 0x20 and 0x21 (112 and 113) are declared after them, so
     * declaration order does not follow value order.
     */
    public static final int MESSAGE_DIGNOSIS_START = MESSAGE_BASE_FROM_80_TO_150 + 0x23;
    public static final int MESSAGE_DIGNOSIS_PROGRESSING = MESSAGE_BASE_FROM_80_TO_150 + 0x24;
    public static final int MESSAGE_ENABLE_HIDDEN_TIMEOUT_SELECT_BINARY_FILE = MESSAGE_BASE_FROM_80_TO_150 + 0x20;
    public static final int MESSAGE_ENABLE_HIDDEN_TIMEOUT_SKIP_DIAGNOSIS = MESSAGE_BASE_FROM_80_TO_150 + 0x21;
    public static final int MESSAGE_ENABLE_HIDDEN_DEBUGGING_MODE = MESSAGE_BASE_FROM_80_TO_150 + 0x2D;
    public static final int MESSAGE_DIGNOSIS_STOP = MESSAGE_BASE_FROM_80_TO_150 + 0x25;
    public static final int MESSAGE_RESET_LR_CONN_START = MESSAGE_BASE_FROM_80_TO_150 + 0x26;
    public static final int MESSAGE_RESET_LR_CONN_PROGRESSING = MESSAGE_BASE_FROM_80_TO_150 + 0x27;
    public static final int MESSAGE_RESET_LR_CONN_STOP = MESSAGE_BASE_FROM_80_TO_150 + 0x28;
    public static final int MESSAGE_SEND_HIDDEN_POWER_OFF = MESSAGE_BASE_FROM_80_TO_150 + 0x29;
    public static final int MESSAGE_SEND_ROLE_SWITCH = MESSAGE_BASE_FROM_80_TO_150 + 0x2A;
    public static final int MESSAGE_SEND_ROLE_SWITCH_CHECK_COMPLETE = MESSAGE_BASE_FROM_80_TO_150 + 0x2B;
    public static final int MESSAGE_MESSAGE_COUPLING = MESSAGE_BASE_FROM_80_TO_150 + 0x2C;
    public static final int MESSAGE_FACTORY_HIDDEN_CMD_MODE = MESSAGE_BASE_FROM_80_TO_150 + 0x2F;
    public static final int MESSAGE_FACTORY_HIDDEN_CMD_DATA = MESSAGE_BASE_FROM_80_TO_150 + 0x30;

    public static final int MESSAGE_READ_SKU = MESSAGE_BASE_FROM_80_TO_150 + 0x31;
    public static final int MESSAGE_WRITE_SKU = MESSAGE_BASE_FROM_80_TO_150 + 0x32;
    /**
     * Example: MESSAGE_LOG_SESSION_OPEN is 0x50 + 0x33 = 80 + 51 = 131; the trace codes 0x38 to
     * 0x3B become 136 to 139, and MESSAGE_LOG_TRACE_DATA_DONE is 141.
     */
    public static final int MESSAGE_LOG_SESSION_OPEN = MESSAGE_BASE_FROM_80_TO_150 + 0x33;
    public static final int MESSAGE_LOG_SESSION_CLOSE = MESSAGE_BASE_FROM_80_TO_150 + 0x34;
    public static final int MESSAGE_LOG_COREDUMP_DATA_SIZE = MESSAGE_BASE_FROM_80_TO_150 + 0x35;
    public static final int MESSAGE_LOG_COREDUMP_DATA = MESSAGE_BASE_FROM_80_TO_150 + 0x36;
    public static final int MESSAGE_LOG_COREDUMP_COMPLETE = MESSAGE_BASE_FROM_80_TO_150 + 0x37;
    public static final int MESSAGE_LOG_TRACE_START = MESSAGE_BASE_FROM_80_TO_150 + 0x38;
    public static final int MESSAGE_LOG_TRACE_DATA = MESSAGE_BASE_FROM_80_TO_150 + 0x39;
    public static final int MESSAGE_LOG_TRACE_COMPLETE = MESSAGE_BASE_FROM_80_TO_150 + 0x3A;
    public static final int MESSAGE_LOG_TRACE_ROLE_SWITCH = MESSAGE_BASE_FROM_80_TO_150 + 0x3B;
    public static final int MESSAGE_LOG_COREDUMP_DATA_DONE = MESSAGE_BASE_FROM_80_TO_150 + 0x3C;
    public static final int MESSAGE_LOG_TRACE_DATA_DONE = MESSAGE_BASE_FROM_80_TO_150 + 0x3D;

    /**
     * Decimal offsets 12 to 31 fill 92 to 111, directly below 0x20 (112), so extending this run
     * would reach the hex codes.
     */
    public static final int MESSAGE_SEND_DEBUG_GET_ALL_DATA = MESSAGE_BASE_FROM_80_TO_150 + 12;
    public static final int MESSAGE_RECV_DEBUG_GET_ALL_DATA = MESSAGE_BASE_FROM_80_TO_150 + 13;
    public static final int MESSAGE_SEND_SELF_TEST = MESSAGE_BASE_FROM_80_TO_150 + 14;
    public static final int MESSAGE_RECV_SELF_TEST = MESSAGE_BASE_FROM_80_TO_150 + 15;
    public static final int MESSAGE_SEND_READ_SOC_CYCLE = MESSAGE_BASE_FROM_80_TO_150 + 16;
    public static final int MESSAGE_RECV_READ_SOC_CYCLE = MESSAGE_BASE_FROM_80_TO_150 + 17;
    public static final int MESSAGE_SEND_RESET_SOC_CYCLE = MESSAGE_BASE_FROM_80_TO_150 + 18;
    public static final int MESSAGE_RECV_RESET_SOC_CYCLE = MESSAGE_BASE_FROM_80_TO_150 + 19;
    public static final int MESSAGE_SEND_READ_RECOVERY_VOLTAGE = MESSAGE_BASE_FROM_80_TO_150 + 20;
    public static final int MESSAGE_RECV_READ_RECOVERY_VOLTAGE = MESSAGE_BASE_FROM_80_TO_150 + 21;
    public static final int MESSAGE_SEND_RESET_RECOVERY_VOLTAGE = MESSAGE_BASE_FROM_80_TO_150 + 22;
    public static final int MESSAGE_RECV_RESET_RECOVERY_VOLTAGE = MESSAGE_BASE_FROM_80_TO_150 + 23;
    public static final int MESSAGE_SEND_READ_WATER_DETECT_HISTORY = MESSAGE_BASE_FROM_80_TO_150 + 24;
    public static final int MESSAGE_RECV_READ_WATER_DETECT_HISTORY = MESSAGE_BASE_FROM_80_TO_150 + 25;

    public static final int MESSAGE_SEND_GET_SERIAL_NUMBER = MESSAGE_BASE_FROM_80_TO_150 + 26;
    public static final int MESSAGE_RECV_GET_SERIAL_NUMBER = MESSAGE_BASE_FROM_80_TO_150 + 27;
    public static final int MESSAGE_SEND_READ_COUPLING_HELPER = MESSAGE_BASE_FROM_80_TO_150 + 28;
    public static final int MESSAGE_RECV_READ_COUPLING_HELPER = MESSAGE_BASE_FROM_80_TO_150 + 29;
    public static final int MESSAGE_SEND_WRITE_COUPLING_HELPER = MESSAGE_BASE_FROM_80_TO_150 + 30;
    public static final int MESSAGE_RECV_WRITE_COUPLING_HELPER = MESSAGE_BASE_FROM_80_TO_150 + 31;

    /**
     * The only code in the 200 to 209 band, equal to 200.
     */
    public static final int MESSAGE_SAVE_SENSOR_DATA_TO_FILE = MESSAGE_BASE_FROM_200_TO_210 + 0;

    /**
     * 0x3E is 62, giving 142, the highest code in the 80 to 149 band.
     */
    public static final int MESSAGE_CRADLE_INFO = MESSAGE_BASE_FROM_80_TO_150 + 0x3E;

    // used for requesting that the App should be finished
    public static final int MESSAGE_APPLICATION_FINISH = MESSAGE_BASE_FROM_80_TO_150 + 0x2E;

    // Key names
    public static String EXTRA_DEVICE_NAME = "device_name";
    /**
     * Each key string is the field name after EXTRA_ in lower case, such as device_address here.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    public static String EXTRA_SEARCHED_DEVICE_NUM = "searched_device_num";

}
