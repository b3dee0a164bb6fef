/*
 * Holds the app-wide constants: enums for result states, popup styles, screens, manager status,
 * test types, accessory groups and the ordered auto and manual test items, plus package names,
 * intent action strings, lower-case result tokens, separators and threshold numbers. The enum
 * orders matter: AutoTestItems ordinals index a list, and ManualTestItems brackets its runnable
 * items with START and END.
 */
package com.samsung.android.app.mobiledoctor.common;

@SuppressWarnings("WeakerAccess")
public class Defines {

    /**
     * Each result state carries the text that getString returns, and that text is not always the
     * constant's name: NA gives "N/A", USKIP gives "SKIP" and NS gives "NOT_SUPPORT", while the
     * other four give their own names.
     */
    public enum ResultType {
        NOT_FINISHED("NOT_FINISHED"),
        PASS("PASS"),
        FAIL("FAIL"),
        NA("N/A"),
        CHECK("CHECK"),
        USKIP("SKIP"),
        NS("NOT_SUPPORT");

        /**
         * Fixed display text for each constant. Enum.name() still returns the Java identifier, for
         * example USKIP rather than SKIP.
         */
        final String name;

        ResultType(String name) {
            this.name = name;
        }

        public String getString() {
            return name;
        }
    }

    public enum ResultPopupStyle {
        PASS_FAIL_SKIP,
        PASS_FAIL,
        FAIL_SKIP,
        FAIL,
        SKIP,
        NONE,
        CUSTOM
    }

    // for DiagUnit runTest screen.
    public enum DiagUnitAllowedScreenType {
        MAIN_ONLY,
        SUB_ONLY,
        MAIN_SUB,
        EXT_ONLY
    }

    /**
     * Names one screen each, whereas DiagUnitAllowedScreenType above also has the MAIN_SUB
     * combination.
     */
    public enum DeviceScreenType {
        MAIN_LCD,
        SUB_LCD,
        EXT_LCD
    }

    // status of the older family's auto and manual managers.
    public enum DiagnosticManagerStatus {
        NONE,
        TESTING,
        ACCESSORY_TESTING,
        TEST_FINISHED,
        SENDING,
        SEND_FINISHED
    }

    public enum TestType {
        ALL,
        AUTO,
        MANUAL
    }

    public enum AccessoryType {
        ALL,
        CHARGING,
        CHARGING_NORMAL,
        CHARGING_AFC,
        CHARGING_WIRELESS,
        HDMI,
        OTG,
        GALAXY_MUST
    }

    /**
     * The order is the add order of MobileDoctor_AutoManager's test list: an ordinal is an index
     * into that list.
     */
    public enum AutoTestItems {
        /**
         * ABNORMAL_HW_RESET has ordinal 0, and ATTACH_FAIL, the 46th constant, has ordinal 45.
         * Inserting or moving a constant shifts every ordinal after it.
         */
        ABNORMAL_HW_RESET,
        ABNORMAL_SW_RESET,
        CPU_USAGE,
        MEMORY_USAGE,
        BATTERY_USAGE,
        RUNNING_APPS,
        INSTALLED_APPS,
        SIGNAL_STRENGTH,
        APP_DEFECT,
        STORAGE_USAGE,
        BACKGROUND_DATA,
        FILE_COUNT,
        CPU_BENCHMARK,
        NW_REGISTRATION_STATE,
        MODEM_RECOGNITION,
        USIM,
        CALL_DROP,
        WIFI,
        BLUETOOTH,
        USB_CONNECTION,
        FINGER_PRINT,
        GYRO,
        HRM,
        MAGNETIC,
        GPS,
        GPS_NETWORK,
        AMBIENT,
        ROOTING,
        TEMPERATURE,
        HUMIDITY,
        BAROMETER,
        BATTERY_INFO,
        BATTERY_LIFE,
        UV,
        WATERPROOF,
        MST,
        UFS_STATUS,
        SDCARD_STATUS,
        SDCARD_TRAY_CONNECTION,
        MODEM_CHIPSET,
        SPEAKER_CONNECTION,
        SPEAKER_STATUS,
        APP_OVERHEAT,
        BACKGROUND_BATTERY_USAGE,
        APP_SLUGGISH,
        ATTACH_FAIL
    }

    /**
     * Test items of MobileDoctor_ManualManager, in test code order. Runnable items lie strictly
     * between START and END.
     */
    public enum ManualTestItems {
        /**
         * START has ordinal 0 and END has ordinal 52, so iterating from START.ordinal() + 1 while
         * staying below END.ordinal() visits exactly the 51 runnable items.
         */
        START,
        APP_BLACK_LIST,
        DISPLAY_COLOR_BAD_PIXEL,
        DISPLAY_DISTORTION,
        DISPLAY_DIMMING,
        DISPLAY_BRIGHTNESS,
        SOUND_SPEAKER_2ND_MIC,
        SOUND_RECEIVER_1ST_MIC,
        SOUND_FREQUENCY_PLAYBACK,
        SOUND_EARPHONE_LOOPBACK,
        SOUND_STEREO_SPEAKER,
        TOUCH_SINGLE_TOUCH,
        TOUCH_MULTI_TOUCH,
        TOUCH_DRAG_GRID,
        TOUCH_DRAG_DRAWING,
        TOUCH_EDGE_TOUCH,
        TSP_CAL,
        FORCE_TOUCH_CAL,
        CAMERA_FRONT,
        CAMERA_REAR,
        CAMERA_FRONT_MULTISHOT,
        CAMERA_REAR_MULTISHOT,
        CAMERA_VIDEO,
        CAMERA_REAR_DUAL,
        CAMERA_FRONT_DUAL,
        NFC,
        VIBRATOR,
        BUTTON,
        EARPHONE,
        S_PEN,
        ORIENTATION,
        INCLINOMETER,
        ACCELEROMETER,
        GESTURE,
        PROXIMITY,
        IR_LED,
        LED_ALERT,
        HOVERING_FINGER,
        HOVERING_SPEN,
        SD_CARD,
        SLEEP_MODE,
        S_VIEW_COVER,
        BARCODE,
        /**
         * HDMI and OTG also exist in AccessoryType, but they are distinct constants of different
         * enum types, so ManualTestItems.HDMI never equals AccessoryType.HDMI.
         */
        HDMI,
        OTG,
        CHARGER,
        IRIS,
        FORCE_TOUCH_TEST,
        WATER_PROOF_TEST,
        TSP_CAL_TEST,
        BATTERY_INIT,
        DIAGNOSTIC_RESULT,
        END
    }

    public static final String PACKAGEINSTALLER_PACKAGE_NAME = "com.android.packageinstaller";
    public static final String SYSTEMUI_PACKAGE_NAME = "com.android.systemui";
    public static final String SETTINGS_PROVIDERS_PACKAGE_NAME = "com.android.providers.settings";
    public static final String CALENDARPROVIDER_PACKAGE_NAME = "com.android.providers.calendar";
    public static final String CONTACTSPROVIDER_PACKAGE_NAME = "com.android.providers.contacts";
    public static final String INPUT_METHOD_PACKAGE_NAME = "com.sec.android.inputmethod";
    public static final String DIALER_PACKAGE_NAME = "com.android.providers.telephony";
    /**
     * These lower-case result tokens differ in case from ResultType.getString(), for example
     * "pass" against "PASS". USKIP and SKIP hold the same text "skip", so a stored token cannot
     * tell them apart.
     */
    public static final String PASS = "pass";
    public static final String FAIL = "fail";
    public static final String NONE = "None";
    public static final String CHECK = "check";
    public static final String USKIP = "skip";
    public static final String SKIP = "skip";

    /**
     * These are separators for result text. In the SendResult format "Name||result&&...", BAR
     * splits a name from its result and DBAND splits one entry from the next, so
     * "A||pass&&B||fail" holds two entries.
     */
    public static final String BAR = "||";
    public static final String COMMA = ",";
    public static final String DBAND = "&&";
    public static final String BLKAPP = "!@!";
    public static final String NOSVC = "!&!";

    /**
     * These are plain int thresholds. MEMORY_USAGE_VALUE is 400 * 1024 = 409600, and
     * INSTALL_APP_VALUE is hex 0x200000 = 2097152.
     */
    public static final int INSTALL_APP_VALUE = 0x200000;
    public static final int CPU_USAGE_VALUE = 1;
    public static final int MEMORY_USAGE_VALUE = 400 * 1024;
    public static final int BATTERY_USAGE_VALUE = 5;
    public static final int RUNNING_APP_VALUE = 40;

    /**
     * These are lower-case tokens like PASS and FAIL above, not the ResultType texts "N/A" and
     * "NOT_SUPPORT".
     */
    public static final String NA = "na";
    public static final String NS = "ns";
    /**
     * Full intent action names. Android matches an intent filter action as a whole string, so
     * changing any character breaks delivery to receivers registered for the old value.
     */
    public static final String ACTION_REFRESH_OTP = "com.samsung.android.app.mobiledoctor.action.ACTION_REFRESH_OTP";
    public static final String ACTION_SHOW_OTP_ACTIVITY = "com.samsung.android.app.mobiledoctor.action.ACTION_SHOW_OTP_ACTIVITY";
    public static final String ACTION_UNINSTALL_APP = "com.samsung.android.app.mobiledoctor.action.ACTION_UNINSTALL_APP";
    public static final String ACTION_BURN_IN_CAL = "com.samsung.android.app.mobiledoctor.action.ACTION_BURN_IN_CAL";
    public static final String ACTION_5GMODEM_FILE = "com.samsung.android.mobiledoctor.DIAGTOOLEX";
    public static final String ACTION_APMMODE_FILE = "com.samsung.android.mobiledoctor.GETAPMDATAFILES";

    public static final String RING_TAG = "GDRING_";

    public static final String SAMSUNG_ACCOUNT_PACKAGE_NAME = "com.osp.app.signin";
    public static final String BT_PACKAGE_NAME = "com.android.bluetooth";
    public static final String ACTIVEAPPLICATION_PACKAGE_NAME = "com.sec.android.widgetapp.activeapplicationwidget";
    public static final String SETTINGS_PACKAGE_NAME = "com.android.settings";
    public static final String CONTACTS_PACKAGE_NAME = "com.android.contacts";
    public static final String MTP_PACKAGE_NAME = "com.samsung.android.MtpApplication";
    public static final String CHATON_PACKAGE_NAME = "com.sec.chaton";
    public static final String MOBILEDOCTOR_PACKAGE_NAME = "com.samsung.android.app.mobiledoctor";
    public static final String SAMSUNG_SETUP_WIZARD_PACKAGE_NAME = "com.sec.android.app.SecSetupWizard";
    public static final String LAUNCHER_PACKAGE_NAME = "com.sec.android.app.launcher";
    public static final String KNOX_NOTIFICATION_MANAGER_PACKAGE_NAME = "com.sec.knox.seandroid";
    public static final String SAMSUNG_PUSH_SERVICE_PACKAGE_NAME = "com.sec.spp.push";
    public final static String BACKUP_PACKAGE_NAME = "com.samsung.android.scloud.backup";
    public static final String GMS_PACKAGE_NAME = "com.google.android.gms";
    public static final String BENCHMARK_PACKAGE_NAME = "com.samsung.benchmarks";
    public static final String SAMSUNG_KEYBOARD_PACKAGE_NAME = "com.samsung.android.honeyboard";

    public static final String SAMSUNG_CAMERA_PACKAGE_NAME = "com.sec.factory.camera";
    public static final String SAMSUNG_CAMERALYZER_PACKAGE_NAME = "com.sec.factory.cameralyzer";
    public static final String GDVPN_PACKAGE_NAME   = "com.samsung.android.app.mobiledoctor.gdvpn";
    /**
     * CAMERA_TYPE's value is its own name, and so is each camera value after it except
     * REAR_TRIP_CAMERA, whose text is REAR_TRIPLE_CAMERA.
     */
    public static final String CAMERA_TYPE = "CAMERA_TYPE";
    public static final String REAR_CAMERA = "REAR_CAMERA";
    public static final String FRONT_CAMERA = "FRONT_CAMERA";
    public static final String REAR_DUAL_CAMERA = "REAR_DUAL_CAMERA";
    public static final String REAR_TRIP_CAMERA = "REAR_TRIPLE_CAMERA";
    public static final String REAR_QUAD_CAMERA = "REAR_QUAD_CAMERA";
    public static final String FRONT_DUAL_CAMERA = "FRONT_DUAL_CAMERA";

    /**
     * These form request and response pairs, and each RESPONSE action differs from its REQUEST
     * only in its last word.
     */
    public static final String ACTION_SVCAGENT_SGD_REQUEST = "com.samsung.android.service.svcagent.INTENT_ACTION_SGD_REQUEST";
    public static final String ACTION_SVCAGENT_SGD_RESPONSE = "com.samsung.android.service.svcagent.INTENT_ACTION_SGD_RESPONSE";
    public static final String ACTION_SVCAGENT_LATEST_LIST_REQUEST = "com.samsung.android.service.svcagent.INTENT_ACTION_LATEST_LIST_REQUEST";
    public static final String ACTION_SVCAGENT_LATEST_LIST_RESPONSE = "com.samsung.android.service.svcagent.INTENT_ACTION_LATEST_LIST_RESPONSE";

    public static final String ACTION_SPEN_SIDE_BUTTON = "com.samsung.android.support.REMOTE_ACTION";
}
