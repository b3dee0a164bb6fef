/*
 * Collects the one-byte message identifiers used by the hearable message classes as static
 * constants, along with a small set of factory hidden mode values. The class holds no state and
 * does no work, so other code only reads these values when building or matching messages.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.message;

/**
 * MessageId
 */
public class MessageId {
    /**
     * Each value is cast to byte, so anything above 0x7F is negative in Java: 0xCD is stored as
     * -51, and comparing it with an unmasked int read from a stream, such as 205, never matches.
     */
    public static final byte MSG_ID_CRADLE_INFO = (byte)0xCD;
    public static final byte MSG_ID_READ_BATTERY_RECOVERTY_VOLATE = (byte)0xCC;
    public static final byte MSG_ID_READ_BATTERY_SOC_CYCLE = (byte)0xCE;
    /**
     * The read and reset IDs for the same battery item do not follow one pattern: this reset ID is
     * 0x0D while its read ID is 0xCC, whereas the cycle pair is 0xCE and 0xCF.
     */
    public static final byte MSG_ID_RESET_BATTERY_RECOVERTY_VOLATE = (byte)0x0D;
    public static final byte MSG_ID_RESET_BATTERY_SOC_CYCLE = (byte)0xCF;
    public static final byte MSG_ID_READ_WATER_DETECTION_HISTORY = (byte)0x23;
    public static final byte MSG_ID_BUILD_SKU = (byte)0x22;
    public static final byte MSG_ID_BUILD_INFO = (byte)0x28;
    public static final byte MSG_ID_BUILD_SERIAL = (byte)0x29;
    public static final byte MSG_ID_BUILD_ACC_SENSOR_LOGGING = (byte)0x2A;
    public static final byte MSG_ID_SET_LOCAL_TIME = (byte)0xA7;
    public static final byte MSG_ID_SELF_TEST = (byte)0xAB;
    public static final byte MSG_ID_READ_COUPLINGHELPER = (byte)0xA9;
    public static final byte MSG_ID_WRITE_COUPLINGHELPER = (byte)0xAA;
    /**
     * The mode constants use 0x00, 0x01, 0x02, 0x04 and 0x05; no 0x03 is defined here.
     */
    public static final byte MSG_FACTORY_HIDDEN_MODE_OFF = (byte)0x00;
    public static final byte MSG_FACTORY_HIDDEN_MODE_PE_ONLY = (byte)0x01;
    public static final byte MSG_FACTORY_HIDDEN_MODE_ALL = (byte)0x02;
    public static final byte MSG_FACTORY_HIDDEN_MODE_4 = (byte)0x04;
    public static final byte MSG_FACTORY_HIDDEN_MODE_5 = (byte)0x05;
    public static final byte MSG_ID_FACTORY_HIDDEN_CMD_MODE = (byte)0x12;
    public static final byte MSG_ID_COMMAND_FOR_TEST_HANDLER = (byte)0x15;
    public static final byte MSG_ID_FACTORY_HIDDEN_CMD_DATA = (byte)0x13;
    /**
     * The IDs from 0xB0 to 0xB6 form one contiguous block, though they are declared out of numeric
     * order.
     */
    public static final byte MSG_ID_FOTA_CLEAR_UPDATE_STATE = (byte)0xB6;
    public static final byte MSG_ID_FOTA_ABORT = (byte)0xB5;
    public static final byte MSG_ID_DN_CTRL = (byte)0xB1;
    public static final byte MSG_ID_DN_DATA = (byte)0xB2;
    public static final byte MSG_ID_DN_UPDATE = (byte)0xB3;
    public static final byte MSG_ID_VERSION = (byte)0xB4;
    public static final byte MSG_ID_SESSION = (byte)0xB0;
    public static final byte MSG_ID_MANAGER_INFO = (byte)0x88;
    public static final byte MSG_ID_GAMING_MODE = (byte)0x87;
    public static final byte MSG_ID_PAIRING_MODE = (byte)0x72;
    public static final byte MSG_ID_DEBUG_ALL_DATA = (byte) 0x26;
    public static final byte MSG_ID_DEBUG_FACTORY_RESET = (byte) 0x50;
    public static final byte MSG_ID_DEBUG_COMMON_RESPONSE = (byte) 0x51;
    public static final byte MSG_ID_DEBUG_SWREBOOT = (byte) 0x52;
    public static final byte MSG_ID_DEBUG_POWEROFF = (byte) 0x53;
    public static final byte MSG_ID_DEBUG_ROLE_SWTICH = (byte) 0x70;
    public static final byte MSG_ID_RFTESTMODE = (byte) 0x56;
    /**
     * The MGR_ and MSG_ names for the debug string share 0xF1, and the error code pair shares
     * 0xF2, so a received byte cannot tell them apart and the two names of a pair cannot both be
     * case labels in one switch.
     */
    public static final byte MGR_MSG_ID_DEBUG_STRING = (byte)0xF1;
    public static final byte MSG_ID_DEBUG_STRING = (byte) 0xF1;
    public static final byte MGR_MSG_ID_DEBUG_ERROR_CODE = (byte)0xF2;
    public static final byte MSG_ID_DEBUG_ERROR_CODE = (byte)0xF2;
    public static final byte MSG_ID_STATUS_UPDATED = (byte)0x60;
    public static final byte MSG_ID_EXTENDED_STATUS_UPDATED = (byte)0x61;
    public static final byte MSG_ID_VERSION_INFO = (byte)0x63;
    public static final byte MSG_ID_VERSION_INFO2 = (byte)0x68;

    public static final byte MGR_MSG_ID_A2DP_SOUND_PATH = (byte)0x76;

    /** Message ID for metering */
    public static final byte MGR_MSG_ID_METERING_REPORT = (byte)0x41;
    public static final byte MGR_MSG_ID_FOTA2_NOTIFY_RESULT = (byte)0xB9;
    public static final byte MSG_ID_SALOGGING_REPORT = (byte)0x47;

    /** Message ID for Logging */
    public static final byte MSG_ID_LOG_COREDUMP_DATA_SIZE = (byte)0x31;
    public static final byte MSG_ID_LOG_COREDUMP_DATA = (byte)0x32;
    public static final byte MSG_ID_LOG_COREDUMP_COMPLETE = (byte)0x33;
    public static final byte MSG_ID_LOG_TRACE_START = (byte)0x34;
    public static final byte MSG_ID_LOG_TRACE_DATA = (byte)0x35;
    public static final byte MSG_ID_LOG_TRACE_COMPLETE = (byte)0x36;
    public static final byte MSG_ID_LOG_TRACE_ROLE_SWITCH = (byte)0x37;
    public static final byte MSG_ID_LOG_COREDUMP_DATA_DONE = (byte)0x38;
    public static final byte MSG_ID_LOG_TRACE_DATA_DONE = (byte)0x39;
    public static final byte MSG_ID_LOG_SESSION_OPEN = (byte)0x3A;
    public static final byte MSG_ID_LOG_SESSION_CLOSE = (byte)0x3B;

    public static final byte MSG_ID_LOG_GET_CONFIG = (byte)0x3C;
    public static final byte MSG_ID_LOG_SET_CONFIG = (byte)0x3D;
}
