/*
 * Holds the Bundle key names for a request's command, request id, success flag, error message and
 * result value. It also holds the command strings for a self test and for battery level,
 * connection state, address, firmware version and RSSI queries.
 */
package com.samsung.android.app.mobiledoctor.manual;

class BindingApiConstants {

    static String BUNDLE_KEY_IS_SUCCESS =
            "isSuccess";
    static String BUNDLE_KEY_REQUEST_ID =
            "requestId";
    static String BUNDLE_KEY_ERROR_MSG =
            "errorMsg";
    static String BUNDLE_KEY_RESULT_VALUE =
            "resultValue";
    static String BUNDLE_KEY_CMD =
            "cmd";

    // Commands
    static String CMD_SELF_TEST =
            "sendSelfTestCmd";
    static String CMD_GET_BATTERY_LEVEL =
            "getBleSpenBatteryLevel";
    static String CMD_GET_CONNECTION_STATE =
            "getBleSpenConnectionState";
    static String CMD_GET_ADDRESS =
            "getBleSpenAddress";
    static String CMD_GET_FIRMWARE_VER =
            "getBleSpenFirmwareVersion";
    static String CMD_GET_RSSI =
            "getBleSpenRssi";
}
