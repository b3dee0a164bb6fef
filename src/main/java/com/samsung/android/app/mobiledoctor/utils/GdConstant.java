/*
 * Holds only string literals that other code uses to probe device hardware: package and class
 * names, feature names, system property keys, sysfs and efs paths, and complete shell command
 * lines. Entries beginning with "cat" or "echo" are whole commands that need a shell to run, since
 * redirection with ">" is shell syntax, while bare paths are for opening as files. Several nodes
 * appear in both forms as separate constants, so a path change must be made in each. Nothing is
 * computed or changed at run time.
 */
package com.samsung.android.app.mobiledoctor.utils;

/**
 * Every field is a compile-time constant, so Java copies its value into each class that reads it;
 * after changing a value, those classes must be recompiled to see it.
 */
public class GdConstant {

    /**
     * Package names and fully qualified class names, kept as plain text; nothing here checks that
     * they exist on the device.
     */
    public static final String SEC_FAC = "com.sec.factory";
    public static final String FAC_TEST = "com.sec.android.app.factorytest";
    public static final String ANDRO_CAM = "com.sec.android.app.camera.Camera";
    public static final String FAC_CAM = "com.sec.factory.camera";
    public static final String IRIS_CLS = "com.sec.android.app.iris.usertest.UserTest";
    public static final String IRIS_USER_CAM = "com.sec.factory.iris.usercamera";

    /**
     * Identifiers for support checks: most are feature names of the kind listed by the PM_LIST
     * command, while TB_SPT is a system property key and DS_SPT and SM_SPT have the form of
     * package names, so each is checked differently from the others.
     */
    public static final String SPEN_SPT = "com.sec.feature.spen";
    public static final String HOVER_SPT = "com.sec.feature.hovering_ui";
    public static final String IRIS_SPT = "com.samsung.android.camera.iris";
    public static final String FINGER_SPT = "android.hardware.fingerprint";
    public static final String FINGER_MGR_SPT = "com.sec.feature.fingerprint_manager_service";
    public static final String DS_SPT = "com.samsung.android.sm.devicesecurity";
    public static final String SM_SPT = "com.samsung.android.sm";
    public static final String TB_SPT = "ro.build.characteristics";
    public static final String SD_SPT = "storage.support.sdcard";
    public static final String WIFI_SPT = "android.hardware.wifi";
    public static final String BT_SPT = "android.hardware.bluetooth";
    public static final String ACCEL_SPT = "android.hardware.sensor.accelerometer";
    public static final String AMBI_SPT = "android.hardware.sensor.light";
    public static final String HRM_SPT = "android.hardware.sensor.heartrate";
    public static final String GYRO_SPT = "android.hardware.sensor.gyroscope";
    public static final String COMPASS_SPT = "android.hardware.sensor.compass";
    public static final String PROX_SPT = "android.hardware.sensor.proximity";
    public static final String FCAM_SPT = "android.hardware.camera.front";
    public static final String OTG_SPT = "android.hardware.usb.host";
    /**
     * Package manager shell commands; PM_LIST prints the device's features and PMLIST_PKG its
     * installed packages.
     */
    public static final String PM_LIST = "pm list features";
    public static final String PMLIST_PKG = "pm list packages";
    /**
     * Audio device type names stored as text rather than taken from a framework API, so they only
     * work in string comparisons and must match the spelling exactly.
     */
    public static final String EARPIECE_RECEIVER = "AUDIO_DEVICE_OUT_EARPIECE";
    public static final String BUILTIN_MIC = "AUDIO_DEVICE_IN_BUILTIN_MIC";
    public static final String BUILTIN_2MIC = "AUDIO_DEVICE_IN_2MIC";
    public static final String SUB_MIC = "AUDIO_DEVICE_IN_BACK_MIC";
    /**
     * The initialiser writes 0 to the same file that GET_SLIDE_CAM_MOTOR_CNT reads, so running it
     * resets the value the read reports.
     */
    public static final String SLIDE_CAM_MOTOR_INIT = "echo 0 > /efs/CamMotorSlideCnt";
    public static final String GET_SLIDE_CAM_MOTOR_CNT = "cat /efs/CamMotorSlideCnt";
    public static final String AUDIO_POLICY = "dumpsys media.audio_policy";
    public static final String SET_MAG = "setMagnitude";

    /**
     * Touchscreen commands share one write node: each echo constant writes a command name, with
     * comma-separated arguments where present, to /sys/class/sec/tsp/cmd, and output comes back
     * through TSP_RESULT (cmd_result) or TSP_GET_STATUS (cmd_status), not from the echo, which
     * prints nothing.
     */
    public static final String ECHO = "echo get_pat_information > /sys/class/sec/tsp/cmd";
    public static final String CAL_CMD = "echo run_force_calibration,67 > /sys/class/sec/tsp/cmd";
    public static final String MISCAL_ECHO = "echo run_miscalibration > /sys/class/sec/tsp/cmd";
    public static final String TSP_RESULT = "cat /sys/class/sec/tsp/cmd_result";
    public static final String WET_ECHO = "echo get_wet_mode > /sys/class/sec/tsp/cmd";
    /**
     * Directory name fragments with a slash at both ends, so text joined before or after them
     * needs no extra separator.
     */
    public static final String TSP_PARENT_PATH = "/tsp/";
    public static final String TSP_MAIN_PARENT_PATH = "/tsp1/";
    public static final String TSP_SUB_PARENT_PATH = "/tsp2/";
    public static final String TSP_DO_FIRM_UPDATE = "echo fw_update,1 > /sys/class/sec/tsp/cmd";
    public static final String TSP_READ_FORCE_IDX = "echo get_pressure_data_index > /sys/class/sec/tsp/cmd";
    /**
     * The two force-value commands send the same command name and differ only in the last
     * argument, 2 versus 3.
     */
    public static final String TSP_FAC_FORCE_VAL = "echo get_pressure_strength,2 > /sys/class/sec/tsp/cmd";
    public static final String TSP_SVC_FORCE_VAL = "echo get_pressure_strength,3 > /sys/class/sec/tsp/cmd";
    public static final String TSP_GET_STATUS = "cat sys/class/sec/tsp/cmd_status";
    /**
     * TSP_SHORT_TEST and TSP_OPEN_TEST send the same command and differ only in the final
     * argument, 2 versus 1; swapping them silently runs the other test.
     */
    public static final String TSP_SHORT_TEST = "echo run_trx_short_test,1,2 > /sys/class/sec/tsp/cmd";
    public static final String TSP_OPEN_TEST = "echo run_trx_short_test,1,1 > /sys/class/sec/tsp/cmd";
    public static final String TSP_FIRM_PATH = "sys/module/firmware_class/parameters/path";
    /**
     * Bare sysfs path meant to be opened directly, unlike the cat and echo commands around it.
     */
    public static final String TSP_SUPPORT_FEATURE_FILE_PATH = "/sys/class/sec/tsp/support_feature";
    public static final String WACOM_FW = "cat /sys/class/sec/sec_epen/ver_of_ic";
    /**
     * Bare battery temperature paths to be read as files; each names one node under the same
     * battery directory.
     */
    public static final String IDS_THERMISTOR_BATT_TEMP = "/sys/class/power_supply/battery/batt_temp";
    public static final String IDS_THERMISTOR_CHG_TEMP = "/sys/class/power_supply/battery/chg_temp";
    public static final String IDS_THERMISTOR_USB_TEMP = "/sys/class/power_supply/battery/usb_temp";
    public static final String IDS_THERMISTOR_BATT_WPC_TEMP = "/sys/class/power_supply/battery/batt_wpc_temp";
    public static final String IDS_THERMISTOR_SUB_BAT_TEMP = "/sys/class/power_supply/battery/sub_bat_temp";
    public static final String IDS_THERMISTOR_SLAVE_CHG_TEMP = "/sys/class/power_supply/battery/slave_chg_temp";
    public static final String IDS_SENSOR_HUB_FIRM_VER = "/sys/class/sensors/ssp_sensor/mcu_rev";
    /**
     * Wireless power sharing nodes, all bare paths in the same battery directory as the
     * temperature nodes above.
     */
    public static final String IDS_WIRELESS_POWER_SHARING_EN = "/sys/class/power_supply/battery/wc_tx_en";
    public static final String IDS_WIRELESS_POWER_SHARING_VOLTAGE = "/sys/class/power_supply/battery/wc_tx_mfc_vin_from_uno";
    public static final String IDS_WIRELESS_POWER_SHARING_CURRENT = "/sys/class/power_supply/battery/wc_tx_mfc_iin_from_uno";
    public static final String IDS_WIRELESS_POWER_SHARING_THRESHOLD = "/sys/class/power_supply/battery/wc_tx_stop_capacity";
    public static final String TSP_GET_VER = "echo get_fw_ver_ic > /sys/class/sec/tsp/cmd";

    /**
     * HIGH and LOW write the same command with argument 1 and 0; the escaped quotes are removed by
     * the shell, so the node receives the text without them.
     */
    public static final String HIGH = "echo \"fp_int_control,1\" > /sys/class/sec/tsp/cmd";
    public static final String LOW = "echo \"fp_int_control,0\" > /sys/class/sec/tsp/cmd";
    /**
     * WUHB writes to cbgecnt, while its result is read from a different node, wuhbtest, through
     * RET_WUHB.
     */
    public static final String WUHB = "echo \"wuhb\" > /sys/class/fingerprint/fingerprint/cbgecnt";
    public static final String RET_WUHB = "cat /sys/class/fingerprint/fingerprint/wuhbtest";
    /**
     * Read-only cat commands on efs files; nothing in this class writes these two files.
     */
    public static final String DEVICE_FOLDING_COUNT = "cat /efs/SlideCount";
    public static final String R_History = "cat /efs/sec_efs/SVC";
    /**
     * The same afc_disable node name under two different sysfs class directories.
     */
    public static final String AFC_NODE = "/sys/class/sec/switch/afc_disable";
    public static final String AFC_NODE_A = "/sys/class/sec/afc/afc_disable";

    public static final String EAR_DTEC = "/sys/class/switch/h2w/state";
    public static final String BARCODE_2D = "cat /efs/FactoryApp/control_no";
    public static final String LED_NODE = "/sys/class/sec/led/led_r";
    public static final String BRIGHT_NODE = "/sys/class/leds/led_r/brightness";
    public static final String WIRELESS_CHARG_NODE = "/sys/class/power_supply/wireless/present";
    /**
     * Module ID read commands: rear numbered 1 to 4 and front 1 to 3, where number 1 maps to a
     * node with no numeric suffix and each number above 1 maps to a node ending in that number.
     */
    public static final String RCAM_MODULE_ID1 = "cat /sys/devices/svc/Camera/SVC_rear_module";
    public static final String RCAM_MODULE_ID2 = "cat /sys/devices/svc/Camera/SVC_rear_module2";
    public static final String RCAM_MODULE_ID3 = "cat /sys/devices/svc/Camera/SVC_rear_module3";
    public static final String RCAM_MODULE_ID4 = "cat /sys/devices/svc/Camera/SVC_rear_module4";
    public static final String FCAM_MODULE_ID1 = "cat /sys/devices/svc/Camera/SVC_front_module";
    public static final String FCAM_MODULE_ID2 = "cat /sys/devices/svc/Camera/SVC_front_module2";
    public static final String FCAM_MODULE_ID3 = "cat /sys/devices/svc/Camera/SVC_front_module3";

    public static final String CAM_OIS_POWER = "/sys/class/camera/ois/ois_power";
    public static final String CAM_OIS_NODE = "/sys/class/camera/ois/oisfw";
    public static final String CAM_OIS_CAL_VAL2 = "/sys/class/camera/ois/autotest_2nd";

    /**
     * The JDM pair names one file twice, as a bare path and wrapped in cat, so both must change
     * together.
     */
    public static final String CAM_CAL_NODE_JDM = "/mnt/vendor/persist/camera/calib_result";
    public static final String CAM_CAL_HISTORY_JDM = "cat /mnt/vendor/persist/camera/calib_result";
    /**
     * Five tilt calibration files that differ only in their two-number suffix.
     */
    public static final String RCAM_CAL_PATH1 = "/efs/FactoryApp/camera_tilt_calibration_info_0_1";
    public static final String RCAM_CAL_PATH2 = "/efs/FactoryApp/camera_tilt_calibration_info_0_3";
    public static final String RCAM_CAL_PATH3 = "/efs/FactoryApp/camera_tilt_calibration_info_1_2";
    public static final String RCAM_CAL_PATH4 = "/efs/FactoryApp/camera_tilt_calibration_info_3_1";
    public static final String RCAM_CAL_PATH5 = "/efs/FactoryApp/camera_tilt_calibration_info_1_4";

    /**
     * GET_RTC reads the file that RTC_INIT further down resets to 0.
     */
    public static final String GET_RTC = "cat /efs/FactoryApp/rtc_status";
    public static final String CRNT_NOW = "/sys/class/power_supply/battery/batt_current_ua_now";
    public static final String SYSFS = "/sys/class/power_supply/battery/hv_charger_status";
    /**
     * BSOH comes in three forms for one file: a read command, the bare path, and an initialiser
     * writing 100; the ASOC group below follows the same pattern.
     */
    public static final String GET_BSOH = "cat /efs/FactoryApp/bsoh";
    public static final String BSOH_PATH = "/efs/FactoryApp/bsoh";
    public static final String BSOH_INIT = "echo 100 > /efs/FactoryApp/bsoh";
    public static final String GET_FRONT_TOFCAL_DATA = "/efs/FactoryApp/front_tof_cal_data";
    public static final String GET_REAR_TOFCAL_DATA = "/efs/FactoryApp/rear_tof_cal_data";
    public static final String GET_REAR_TOFCAL_DATA2 = "/efs/FactoryApp/rear_tof_cal_data_2";
    /**
     * CISD is read from two places, a JSON node under the battery class and an efs file; CISD_INIT
     * writes -1 to the efs file only.
     */
    public static final String GET_CISD_DATA_JSON = "cat /sys/class/power_supply/battery/cisd_data_json";
    public static final String GET_CISD = "cat /efs/FactoryApp/cisd_data";
    public static final String CISD_INIT = "echo -1 > /efs/FactoryApp/cisd_data";
    /**
     * The battery cycle read and initialiser target the same node, the initialiser writing 0.
     */
    public static final String GET_POWER_SUPPLY_BATTERY_CYCLE = "cat /sys/class/power_supply/battery/battery_cycle";
    public static final String POWER_SUPPLY_BATTERY_CYCLE_INIT = "echo 0 > /sys/class/power_supply/battery/battery_cycle";
    public static final String WINDOW_COLOR_PATH = "/sys/class/lcd/panel/window_color";
    public static final String GET_ASOC = "cat /efs/FactoryApp/asoc";
    public static final String ASOC_PATH = "/efs/FactoryApp/asoc";
    public static final String ASOC_INIT = "echo 100 > /efs/FactoryApp/asoc";
    /**
     * Read commands on nodes inside BATTERY_IC_DIR_PATH, declared further down; a change to that
     * directory must also be made in each of these strings.
     */
    public static final String GET_BATTERY_IC_GENUINE = "cat /sys/class/power_supply/sec_auth/batt_auth";
    public static final String GET_BATTERY_IC_CYCLE = "cat /sys/class/power_supply/sec_auth/batt_discharge_level";
    public static final String GET_BATTERY_IC_BEGINNING_DATE = "cat /sys/class/power_supply/sec_auth/first_use_date";
    public static final String GET_BATTERY_IC_MOUNTING = "cat /sys/class/power_supply/sec_auth/presense";
    public static final String GET_BATTERY_IC_QR_CODE = "cat /sys/class/power_supply/sec_auth/qr_code";
    public static final String GET_BATTERY_IC_ASOC = "cat /sys/class/power_supply/sec_auth/asoc";

    /**
     * Range sensor nodes: calibration values and distance are read through cat commands, while
     * enable, open_calibration and calibration are bare paths for direct file access.
     */
    public static final String CHECK_RANGE_SENSOR_CAL_OFFSET = "cat /sys/class/sensors/range_sensor/cal01";
    public static final String CHECK_RANGE_SENSOR_CAL_XTALK = "cat /sys/class/sensors/range_sensor/cal02";
    public static final String SET_RANGE_SENSOR = "/sys/class/sensors/range_sensor/enable";
    public static final String CHECK_RANGE_DIST = "cat /sys/class/sensors/range_sensor/test01";
    public static final String CAM_RANGE_SUPPORT = "/sys/class/sensors/range_sensor/open_calibration";
    public static final String SET_RANGE_SENSOR_CAL = "/sys/class/sensors/range_sensor/calibration";

    /**
     * Hall sensor paths used as files; the first two live in the sec_key class, the third under
     * sensors.
     */
    public static final String GET_HALL_IC_CAL_DATA = "/sys/class/sec/sec_key/calHALL ";
    public static final String GET_HALL_IC_REVERSE_CAL_DATA = "/sys/class/sec/sec_key/calReverseHALL ";
    public static final String HALL_IC_DATA = "/sys/class/sensors/digital_hall/read_data";

    // CAMERA LOG
    public static final String CAMERAINFO = "/sys/class/camera/rear/supported_cameraIds";
    /**
     * Camera info nodes for the second, third and fourth rear cameras and the second front camera,
     * read as files alongside CAMERAINFO.
     */
    public static final String REAR_DURAL_CAMERAINFO = "/sys/class/camera/rear/rear2_caminfo";
    public static final String REAR_TRIPLE_CAMERAINFO = "/sys/class/camera/rear/rear3_caminfo";
    public static final String REAR_QUAD_CAMERAINFO = "/sys/class/camera/rear/rear4_caminfo";
    public static final String FRONT_DURAL_CAMERAINFO = "/sys/class/camera/front/front2_caminfo";

    /**
     * Direct charging nodes; DIRECT_CHARG_CURR holds the same path as CRNT_NOW above.
     */
    public static final String DIRECT_CHARG_STATUS = "/sys/class/power_supply/battery/direct_charging_status";
    public static final String DIRECT_CHARG_STEP = "/sys/class/power_supply/battery/direct_charging_step";
    public static final String DIRECT_CHARG_CURR = "/sys/class/power_supply/battery/batt_current_ua_now";

    /**
     * System property keys; combined with GETPROP, a lookup is the command getprop followed by one
     * key, for example "getprop ro.csc.countryiso_code".
     */
    public static final String CTR_ISO = "ro.csc.countryiso_code";
    public static final String WRT_BIT = "ro.boot.warranty_bit";
    public static final String SKU_CODE = "ril.product_code";
    public static final String SD_CHK_NODE = "sys/class/sec/sdcard/status";

    /**
     * The set command writes 1 to the companion check node and the get command reads that same
     * node back.
     */
    public static final String SET_CAMERA_COMPANION = "echo 1 > /sys/class/camera/rear/companion_ic_check";// companion check
    public static final String GET_CAMERA_COMPANION = "cat sys/class/camera/rear/companion_ic_check";// companion check
    public static final String SIM_LASTSUBCMD_ID = "ril.sim.lastSubCmdId";
    public static final String BATT_SOC = "/sys/class/power_supply/battery/capacity";
    public static final String VOLT_NOW = "sys/class/power_supply/battery/batt_voltage_now";
    /**
     * WIFI_ONLY is a bare token, neither path nor command, so it only works as text to compare
     * against.
     */
    public static final String WIFI_ONLY = "wifi-only";
    /**
     * The reset command writes 0 to the same node that COIL_THM_ERROR names as a bare path.
     */
    public static final String COIL_THM_ERROR = "/sys/class/power_supply/battery/err_wthm";
    public static final String RESET_COIL_THM_ERROR = "echo 0 > /sys/class/power_supply/battery/err_wthm";

    public static final String RO_SerialNum = "ro.serialno";
    public static final String SerialNum = "ril.serialnumber";
    /**
     * Holds the same path as SYSFS above.
     */
    public static final String CHARGER_STATUS = "/sys/class/power_supply/battery/hv_charger_status";

    /**
     * Battery QR files for a main and a second battery, distinguished only by the _2nd suffix.
     */
    public static final String BATTERY_QR_FILE = "/efs/FactoryApp/HwParamBattQR";
    public static final String SUB_BATTERY_QR_FILE = "/efs/FactoryApp/HwParamBattQR_2nd";
    public static final String BATTERY_IC_DIR_PATH = "/sys/class/power_supply/sec_auth";
    public static final String BATTERY_BEGINNING_DATE_FILE = "/efs/FactoryApp/batt_beginning_date";
    public static final String BATTERY_CYCLE_PATH = "/efs/FactoryApp/batt_discharge_level";
    /**
     * Smart battery pack nodes in two directories, sbp-fg and sbp-fg-2; the _2nd constants repeat
     * the first pack's reads against the second directory.
     */
    public static final String SMART_BATTERY_PACK_DIR_PATH = "/sys/class/power_supply/sbp-fg";
    public static final String SMART_BATTERY_PACK_DIR_PATH_2nd = "/sys/class/power_supply/sbp-fg-2";
    public static final String SMART_BATTERY_PACK_PRESENCE_PATH = "/sys/class/power_supply/sbp-fg/type";
    public static final String SMART_BATTERY_PACK_GET_CYCLE = "cat /sys/class/power_supply/sbp-fg/cycle";
    public static final String SMART_BATTERY_PACK_GET_CYCLE_2nd = "cat /sys/class/power_supply/sbp-fg-2/cycle";
    public static final String SMART_BATTERY_PACK_GET_SOH = "cat /sys/class/power_supply/sbp-fg/battery_state_of_health";
    public static final String SMART_BATTERY_PACK_GET_SOH_2nd = "cat /sys/class/power_supply/sbp-fg-2/battery_state_of_health";
    /**
     * Initialisers write 0; DISCHAR_LEV_INIT and GET_DISCHAR_LEV work on the file named by
     * BATTERY_CYCLE_PATH.
     */
    public static final String RTC_INIT = "echo 0 > /efs/FactoryApp/rtc_status";
    public static final String DISCHAR_LEV_INIT = "echo 0 > /efs/FactoryApp/batt_discharge_level";
    public static final String GET_DISCHAR_LEV = "cat /efs/FactoryApp/batt_discharge_level";
    public static final String SVC_CAL_NV = "cat /efs/FactoryApp/svc_cal_nv";

    /**
     * The getprop command name alone; appending a property key from this class forms a full
     * lookup.
     */
    public static final String GETPROP = "getprop";

    /**
     * JDM settings: a property key, the bare reset node, and a command that writes 1 to that same
     * node.
     */
    public static final String IS_JDM_SUPPORT = "ro.vendor.audio.wt";
    public static final String CYCLE_INIT_PATH_JDM = "/sys/class/power_supply/battery/reset_battery_cycle";
    public static final String CMD_INIT_CYCLE_JDM = "echo 1 > /sys/class/power_supply/battery/reset_battery_cycle";

    /**
     * MST checks use three forms: a property key, the path of a permissions XML file whose
     * presence can be tested, and a read command on a driver node.
     */
    public static final String MST_SPT = "ro.mst.support";
    public static final String MST_FEATURE ="/system/etc/permissions/com.sec.feature.support_mst.xml";
    public static final String MST_ENABLE = "cat /sys/class/mstldo/mst_drv/transmit";

    public static final String MAIN_BATT = "sys/class/power_supply/battery/batt_main_current_ma";
    public static final String SUB_BATT = "sys/class/power_supply/battery/batt_sub_current_ma";

}
