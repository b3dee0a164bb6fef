/*
 * Builds a device report and hands it to an IDeviceInfoListener. grapDeviceInfo starts a worker
 * that spawns threads for the installed-app list, the DQA big-data dump and ten RSSI samples. The
 * worker itself reads identifiers, panel, camera, battery and account values from telephony,
 * system properties and files, saves many in GdPreferences and fills the process-wide static
 * bundle. The 2Fix-global gate is evaluated before its flags are copied in; deviceInfoCompleted
 * then sends the JSON, refreshes the static feature flags and starts the FOTA and service-agent
 * checks. Earbud and ring reports reuse the same bundle and are sent once until GetInfoAutoManager
 * clears the sent flag.
 */
package com.samsung.android.app.mobiledoctor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.euicc.EuiccManager;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.control.GdRssiStrengthRecorder;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.ModuleCommon;
import com.samsung.android.app.mobiledoctor.utils.AppDefinesManager;
import com.samsung.android.app.mobiledoctor.utils.ExternalStorage;
import com.samsung.android.app.mobiledoctor.utils.GdSecureLog;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.gdproxy.GdSystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoManager {

    private static final String TAG = "DeviceInfoManager";
    /**
     * One bundle for the whole process: every instance and every worker thread writes into this
     * same object. Nothing in this class clears it, so keys put by an earlier report stay in it,
     * and each serialization takes whatever keys it holds at that moment.
     */
    private static final GDBundle mBundle = new GDBundle("deviceinfo");
    /**
     * Directory of the call-fail count file that getServiceOpenDate reads as a last resort for the
     * activation date on some models.
     */
    private static final String DETECT_NEWCALLFAIL_DIR = "/data/log/err";

    /**
     * Text forms of the reset data and the CP DQA data, written by the big-data thread only when
     * MainReportDatabaseManager returns non-null values; otherwise they keep their previous
     * contents.
     */
    public static String mResetData = "";
    public static String mCPLogData = "";

    /**
     * Written by GetInfoAutoManager. The flags from mAmbient to mWifi are only ever set to true,
     * never cleared, so once a feature is seen the flag stays true for the life of the process.
     */
    public static boolean mAmbient = false;
    public static boolean mBT = false;
    public static boolean mGyro = false;
    public static boolean mMagnetic = false;
    public static boolean mBarometer = false;
    public static boolean mWifi = false;
    /**
     * Raw ril.serialnumber property as read by GetInfoAutoManager, without the trimming and
     * fallbacks the worker applies before sending SERIAL_NUMBER.
     */
    public static String serialNum = null;
    /**
     * Raw output of getprop ro.mst.support; consulted for mMst only below Android O.
     */
    public static String mstSupport = null;
    /**
     * Taken from a floating feature flag; keeps its previous value when that lookup throws.
     */
    public static boolean mWPS = false;

    /**
     * Written by GetInfoManualManager from its own feature scan. mFingerPrintFeature and
     * mFingerPrint come from the same test, and so do mSpen and mHoveringSpen, so each pair always
     * agrees after a scan.
     */
    public static boolean mAccelerometer = false;
    public static boolean mCameraFront = false;
    public static boolean mFingerPrintFeature = false;
    public static boolean mSpen = false;
    public static boolean mIris = false;
    public static boolean mProximity = false;
    public static boolean mHoveringFinger = false;
    public static boolean mHoveringSpen = false;
    public static boolean mGyroFeature = false;
    public static boolean mHRMFeature = false;
    public static boolean mCompassFeature = false;
    public static boolean mAmbientFeature = false;
    public static boolean mBluetoothFeature = false;
    public static boolean mWifiFeature = false;

    /**
     * Raised by GetInfoManualManager from several sources: system properties, the package list,
     * the audio policy dump and a sysfs node. countryIso holds the raw ro.csc.countryiso_code
     * property.
     */
    public static boolean mSdCard = false;
    public static boolean mTablet = false;
    public static boolean mMst = false;
    public static boolean mWifiOnly = false;
    public static boolean mWarranty = false;
    public static boolean mSmartManager = false;
    public static boolean mDeviceScan = false;
    public static boolean mOtg = false;
    public static String countryIso = null;
    public static boolean mBuintInMic = false;
    public static boolean mSubMic = false;
    public static boolean mFingerPrint = false;
    public static boolean mHistoryCharger = false;
    public static boolean mHistoryWPS = false;

    /**
     * Set when the audio policy dump lists an earpiece output device; it is separate from
     * mIsJDMSupport, which comes from a property and a list of model names.
     */
    public static boolean mEarpieceReceiver = false;

    private final Context mContext;
    /**
     * Optional; every use below checks it for null first.
     */
    private final DQATasker mDqaTasker;
    /**
     * Both checkers run from deviceInfoCompleted, after the main report has been handed to the
     * listener.
     */
    private final FOTAVersionChecker mFotaVersionChecker;
    private final GdSvcAgentChecker mSvcAgentChecker;
    /**
     * Set through setFACMManager and read only by the repair-role branch of the worker, which
     * hands it to GdEmTokenChecker.
     */
    private GdFACMManager mFACMManager;

    /**
     * Cleared by GetInfoAutoManager and set only after an earbud or ring report has reached a
     * listener; grapBudsDeviceInfo and grapSmartRingDeviceInfo return early while it is true.
     */
    private boolean mIsDeviceInfoSent;
    public static boolean mIsJDMSupport = false;
    public static boolean mHrm = false;
    /**
     * True once ril.sim.lastSubCmdId has parsed to 24 or more; a later parse failure sets it back
     * to false.
     */
    public static boolean mSimLastCmdId = false;

    /**
     * Suffix of the rotated copy of a log file; readFirstLine reads the rotated copy rather than
     * the current one when both exist.
     */
    public static final String OLD_FLAG = ".old";

    /**
     * Receives every callback; when it is null each callback site logs an error and drops its
     * result.
     */
    private IDeviceInfoListener mDeviceInfoListener;

    /**
     * Exposes the shared static bundle itself, so callers see keys written by any thread at any
     * time.
     */
    public static GDBundle GetBundle() {
        return mBundle;
    }

    /**
     * dqaTasker may be null. The two checkers are created once here and reused for every report
     * this instance sends.
     */
    public DeviceInfoManager(Context context, DQATasker dqaTasker) {
        mContext = context;
        mDqaTasker = dqaTasker;
        mFotaVersionChecker = new FOTAVersionChecker();
        mSvcAgentChecker = new GdSvcAgentChecker();
    }

    /**
     * Scans the package manager feature list with plain substring tests, so a feature name also
     * matches any longer name it prefixes; for example android.hardware.wifi matches a line for
     * android.hardware.wifi.direct. Each call clears the sent flag, which re-enables accessory
     * reports, and deviceInfoCompleted calls it after every phone report.
     */
    public void GetInfoAutoManager() {
        mIsDeviceInfoSent = false;
        String shellRet = Utils.shellCommand("pm list features");
        if (shellRet.contains("android.hardware.sensor.light")) {
            mAmbient = true;
        }
        if (shellRet.contains("android.hardware.bluetooth")) {
            mBT = true;
        }
        if (shellRet.contains("android.hardware.fingerprint") ||
                shellRet.contains("com.sec.feature.fingerprint_manager_service")) {
            mFingerPrint = true;
        }
        if (shellRet.contains("android.hardware.sensor.gyroscope")) {
            mGyro = true;
        }
        if (shellRet.contains("android.hardware.sensor.compass")) {
            mMagnetic = true;
        }
        if (shellRet.contains("android.hardware.sensor.barometer")) {
            mBarometer = true;
        }
        if (shellRet.contains("android.hardware.wifi")) {
            mWifi = true;
        }
        // Heart rate is recorded here only below Android 13; GetInfoManualManager raises mHrm on
        // any version.
        if (shellRet.contains("android.hardware.sensor.heartrate")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                mHrm = true;
            }
        }

        // Searches the whole getprop dump, so any property name or value containing wifi-only sets
        // the flag.
        String makeListfeature = Utils.shellCommand("getprop");
        if (makeListfeature.contains("wifi-only")) {
            mWifiOnly = true;
        }

        mstSupport = Utils.shellCommand("getprop ro.mst.support");
        File file1 = new File("/system/etc/permissions/com.sec.feature.support_mst.xml");
        // Below O the property decides, and any output containing 1, such as "1" or "10", sets
        // mMst; from O on the permission file's presence alone decides and the property is
        // ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mMst = (mstSupport != null && mstSupport.contains("1"));
        } else {
            mMst = (file1.exists());
        }

        // NoClassDefFoundError is an Error rather than an Exception, so it is named separately;
        // without it a device lacking the floating feature class would throw out of this method.
        try {
            mWPS = SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_BATTERY_SUPPORT_WIRELESS_TX");
        } catch (NoClassDefFoundError | Exception e) {
            e.printStackTrace();
        }

        serialNum = GdSystemProperties.get("ril.serialnumber");
        Log.i(TAG, "serialNum :" + serialNum);
    }

    /**
     * Runs the heavier probes: a second feature scan, property reads, the full package list and an
     * audio policy dump. Every flag here is only raised, so calling it again can add features but
     * never removes one; mSimLastCmdId is the one exception, since a parse failure resets it.
     */
    public void GetInfoManualManager() {
        String shellRet = Utils.shellCommand("pm list features");
        if (shellRet.contains("android.hardware.camera.front")) {
            mCameraFront = true;
        }
        if (shellRet.contains("android.hardware.sensor.accelerometer")) {
            mAccelerometer = true;
        }
        if (shellRet.contains("android.hardware.fingerprint") ||
                shellRet.contains("com.sec.feature.fingerprint_manager_service")) {
            mFingerPrintFeature = true;
        }
        if (shellRet.contains("com.sec.feature.spen")) {
            mSpen = true;
        }
        if (shellRet.contains("com.samsung.android.camera.iris")) {
            mIris = true;
        }
        if (shellRet.contains("android.hardware.sensor.proximity")) {
            mProximity = true;
        }
        // Finger hovering counts only when the hovering UI is present without the pen feature;
        // with the pen feature the hover is recorded in mHoveringSpen instead.
        if (shellRet.contains("com.sec.feature.hovering_ui")) {
            if (!shellRet.contains("com.sec.feature.spen")) {
                mHoveringFinger = true;
            }
        }
        if (shellRet.contains("com.sec.feature.spen")) {
            mHoveringSpen = true;
        }
        if (shellRet.contains("android.hardware.sensor.gyroscope")) {
            mGyroFeature = true;
        }
        if (shellRet.contains("android.hardware.sensor.heartrate")) {
            mHRMFeature = true;
        }
        if (shellRet.contains("android.hardware.sensor.compass")) {
            mCompassFeature = true;
        }
        if (shellRet.contains("android.hardware.sensor.light")) {
            mAmbientFeature = true;
        }
        if (shellRet.contains("android.hardware.bluetooth")) {
            mBluetoothFeature = true;
        }
        if (shellRet.contains("android.hardware.wifi")) {
            mWifiFeature = true;
        }
        if (shellRet.contains("android.hardware.usb.host")) {
            mOtg = true;
        }
        if (shellRet.contains("android.hardware.fingerprint") ||
                shellRet.contains("com.sec.feature.fingerprint_manager_service")) {
            mFingerPrint = true;
        }
        if (shellRet.contains("android.hardware.sensor.heartrate")) {
            mHrm = true;
        }

        String makeListfeature = Utils.shellCommand("getprop");
        // The property checks below all use contains, so a value such as "1" or "10" sets the flag
        // while "0" or an empty value leaves it unchanged.
        String sdcardCheck = GdSystemProperties.get("storage.support.sdcard");
        if (sdcardCheck.contains("1")) {
            mSdCard = true;
        }
        // Matches any characteristics string naming tablet, for example "tablet" or a comma list
        // that includes it.
        String tabletCheck = GdSystemProperties.get("ro.build.characteristics");
        if (tabletCheck.contains("tablet")) {
            mTablet = true;
        }
        String mstCheck = GdSystemProperties.get("ro.mst.support");
        if (mstCheck.contains("1")) {
            mMst = true;
        }
        String warrantyCheck = GdSystemProperties.get("ro.boot.warranty_bit");
        if (warrantyCheck.contains("1")) {
            mWarranty = true;
        }
        if (makeListfeature.contains("wifi-only")) {
            mWifiOnly = true;
        }

        // Example: "24" or "30" sets the flag, "23" leaves it as it was, and an empty or
        // non-numeric value throws NumberFormatException and clears it.
        String simLastCmdId = GdSystemProperties.get("ril.sim.lastSubCmdId");
        try {
            if (Integer.parseInt(simLastCmdId) >= 24) {
                mSimLastCmdId = true;
            }
        } catch (Exception e) {
            mSimLastCmdId = false;
        }

        // Raised when the ro.vendor.audio.wt property contains 1, when the model name contains any
        // listed code, or when Common.isJDMmodel agrees; it is never cleared.
        String earpieceReceiverCheck = GdSystemProperties.get("ro.vendor.audio.wt");
        if (earpieceReceiverCheck.contains("1")
                || Build.MODEL.contains("T290")
                || Build.MODEL.contains("A107")
                || Build.MODEL.contains("T295")
                || Build.MODEL.contains("A015")
                || Build.MODEL.contains("S111DL")
                || Build.MODEL.contains("A207")
                || Common.isJDMmodel()) {
            mIsJDMSupport = true;
        }
        Log.i(TAG, "mIsJDMSupport=" + mIsJDMSupport);

        // Substring test on the whole package list; the first package name is a prefix of the
        // second, so a device with the second package always sets both flags.
        String package_list = Utils.shellCommand("pm list packages");
        if (package_list.contains("com.samsung.android.sm")) {
            mSmartManager = true;
        }
        if (package_list.contains("com.samsung.android.sm.devicesecurity")) {
            mDeviceScan = true;
        }

        // Built-in mic counts when either the single or the dual built-in input device is listed;
        // the back mic sets mSubMic and an earpiece output sets mEarpieceReceiver.
        String dumpsysMediaAudioPolicy = Utils.shellCommand("dumpsys media.audio_policy");
        if (dumpsysMediaAudioPolicy.contains("AUDIO_DEVICE_IN_BUILTIN_MIC")) {
            mBuintInMic = true;
        }
        if (dumpsysMediaAudioPolicy.contains("AUDIO_DEVICE_IN_2MIC")) {
            mBuintInMic = true;
        }
        if (dumpsysMediaAudioPolicy.contains("AUDIO_DEVICE_IN_BACK_MIC")) {
            mSubMic = true;
        }
        if (dumpsysMediaAudioPolicy.contains("AUDIO_DEVICE_OUT_EARPIECE")) {
            mEarpieceReceiver = true;
        }
        countryIso = GdSystemProperties.get("ro.csc.countryiso_code");
        Log.i(TAG, "countryIso = " + countryIso);

        // The sysfs status node is a second route to mSdCard, checked after the property so either
        // source can raise it.
        if (new File("/sys/class/sec/sdcard/status").exists()) {
            mSdCard = true;
        }
    }

    public void setDeviceInfoListener(IDeviceInfoListener listener) {
        mDeviceInfoListener = listener;
    }

    /**
     * Must be called before grapDeviceInfo for the repair-role branch to see the manager.
     */
    public void setFACMManager(GdFACMManager mgr) {
        mFACMManager = mgr;
    }

    /**
     * Created once per instance; a Thread can be started only once, so a second grapDeviceInfo on
     * the same instance throws IllegalThreadStateException. The run method launches three helper
     * threads without joining them, so app info, big data and the device report reach the listener
     * in no fixed order.
     */
    private final Thread mGrapThread = new Thread(new Runnable() {
        public void run() {
            Log.i(TAG, "SendDeviceInfo");
            try {
                // App-list thread: a failure while reading packages is logged and no app-info
                // callback is made for it.
                new Thread(new Runnable() {
                    public void run() {
                        Log.i(TAG, "SendDeviceInfo getAllAppInfo t start");
                        if (mDeviceInfoListener != null) {
                            try {
                                List<GDBundle> appInfoList = getAllAppInfo(mContext);
                                mDeviceInfoListener.OnAppInfoCompleted(appInfoList, 0);
                            } catch (Exception e) {
                                Log.e(TAG, "GrapThread ] Exception : " + e.getMessage());
                            }
                        } else {
                            Log.e(TAG, "SendDeviceInfo listener is null");
                        }
                        Log.i(TAG, "SendDeviceInfo getAllAppInfo t end");
                    }
                }).start();

                new Thread(new Runnable() {
                    public void run() {
                        Log.i(TAG, "SendDeviceInfo running get big data");

                        // execute starts the tasker, a 50 ms sleep follows, and waitForReady then
                        // blocks; the database reads below run only after it returns.
                        if (mDqaTasker != null) {
                            mDqaTasker.execute(mContext);

                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                Log.e(TAG, "waitForReady() Exception - " + e.getMessage());
                            }
                            mDqaTasker.waitForReady();
                        }

                        // Each static string is left as it was when the database returns null.
                        if (MainReportDatabaseManager.getResetData() != null) {
                            mResetData = MainReportDatabaseManager.getResetData().toString();
                        }

                        if (MainReportDatabaseManager.getCPDqaData() != null) {
                            mCPLogData = MainReportDatabaseManager.getCPDqaData().toString();
                        }

                        Log.i(TAG, "SendDeviceInfo try to get big data");
                        String bigData = MainReportDatabaseManager.getBigData().toString();

                        // Each step uses integer division, so the cut-off falls at 16 MiB:
                        // 16,000,000 bytes gives 15625 KB and 15 MB and is kept, while 16,777,216
                        // bytes gives 16384 KB and 16 MB and is replaced by an empty string. The
                        // byte count uses the platform default charset.
                        long bytes = bigData.getBytes().length;
                        long kilobytes = (bytes / 1024);
                        long megabytes = (kilobytes / 1024);
                        Log.i(TAG, "CS DB SIZE : " + bytes);
                        Log.i(TAG, "CS DB SIZE (KB): " + kilobytes);
                        Log.i(TAG, "CS DB SIZE (MB): " + megabytes);

                        if (megabytes > 15) {
                            bigData = "";
                        }

                        // An oversized dump still triggers the callback, with an empty string in
                        // place of the data.
                        if (mDeviceInfoListener != null) {
                            mDeviceInfoListener.OnBigDataCompleted(bigData, 0);
                        } else {
                            Log.e(TAG, "SendDeviceInfo listener is null");
                        }
                    }
                }).start();

                // RSSI thread: ten samples 10 seconds apart, about 100 seconds in all. After every
                // sample GD_RSSI_STRENGTH_VALUES is rewritten with printValue, so a reader during
                // that time sees the values recorded so far; an interrupted sleep is ignored and
                // the loop goes on.
                new Thread(new Runnable() {
                    public void run() {
                        Log.i(TAG, "RSSI Strength recorder is started");
                        GdRssiStrengthRecorder instance = new GdRssiStrengthRecorder(mContext);
                        for (int i = 0; i < 10; i++) {
                            instance.checkValue();
                            GdPreferences.set(mContext, "GD_RSSI_STRENGTH_VALUES", instance.printValue());
                            try {
                                Thread.sleep(10000);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }).start();

                // From here on everything runs on mGrapThread itself; any exception before the
                // listener is called lands in the catch below and is reported through
                // handleDeviceInfoException in place of a device report.
                TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String imei2 = null;
                String imei1 = null;
                // IMEI source by version: getDeviceId below O, getImei(0) from O up to Android 13,
                // and getPrimaryImei from Android 14. A SecurityException from any of them aborts
                // the whole report through the outer catch.
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        imei1 = telephonyManager.getDeviceId();
                        GdSecureLog.log(TAG, "getDeviceId : " + imei1);
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            imei1 = telephonyManager.getImei(0);
                            GdSecureLog.log(TAG, "getImei 0 : " + imei1);
                        } else {
                            // If getPrimaryImei throws, slot 0 is read instead; an exception there
                            // also falls to the outer catch.
                            try {
                                imei1 = telephonyManager.getPrimaryImei();
                                GdSecureLog.log(TAG, "getPrimaryImei : " + imei1);
                            } catch (Exception e) {
                                Log.i(TAG, "getPrimaryImei exception, so use getImei");
                                Log.i(TAG, "getPrimaryImei exception : " + e.getMessage());
                                imei1 = telephonyManager.getImei(0);
                            }
                        }
                    }

                    if (TextUtils.isEmpty(imei1)) {
                        imei1 = "None";
                    }
                    GdSecureLog.log(TAG, "IMEI : " + imei1);

                    // Slot 1 is read for the second IMEI; if it equals the first, as when the
                    // primary IMEI lives in slot 1, slot 0 is read instead. Example: imei1 comes
                    // from slot 1 as X, getImei(1) also gives X, so imei2 becomes the slot 0
                    // value. Empty or "NA" becomes "None", as does every value below O.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        imei2 = telephonyManager.getImei(1);
                        if (imei2 != null) {
                            if (imei2.equals(imei1)) {
                                Log.i(TAG, "IMEI2 == IMEI, getImei other slot");
                                imei2 = telephonyManager.getImei(0);
                            }
                        }
                        if (TextUtils.isEmpty(imei2) || "NA".equals(imei2)) {
                            imei2 = "None";
                        }
                    } else {
                        imei2 = "None";
                    }
                    GdSecureLog.log(TAG, "IMEI2 : " + imei2);

                    String cameraModuleID = "";
                    String cameraModuleID2 = "";
                    String cameraModuleID3 = "";
                    String cameraModuleID4 = "";
                    String cameraModuleID5 = "";
                    String cameraModuleID6 = "";
                    String cameraModuleID7 = "";
                    // Switch states are sent as the strings "true" or "false", not as booleans.
                    String sdcard = CheckExternalSDCardExist();
                    String wifiMode = IsWifiModeOn();
                    String btMode = IsBtModeOn();

                    String airplaneMode = "false";
                    if (IsAirplaneModeOn()) {
                        airplaneMode = "true";
                    }
                    String mobileDataMode = Is3GDataModeOn();
                    // Panel and storage-number reads return "" when their file is missing, which
                    // is mapped to "None"; a file that fails with a permission error comes back as
                    // "PermissionDenied" and is sent as it is.
                    String octa = ReadOCTACellID();
                    if ("".equals(octa)) {
                        octa = "None";
                    }
                    String un = ReadUniqueNumber();
                    if ("".equals(un)) {
                        un = "None";
                    }
                    String octaDDI = ReadOCTADDI();
                    if ("".equals(octaDDI)) {
                        octaDDI = "None";
                    }
                    String octaSubDDI = ReadSubOCTADDI();
                    if ("".equals(octaSubDDI)) {
                        octaSubDDI = "None";
                    }

                    // Camera module IDs for seven position codes; 11 to 13 fill the three front
                    // slots and 1 to 4 the four rear slots, in the order they are stored in
                    // preferences and the bundle.
                    cameraModuleID = ModuleCommon.getCameraModuleID(mContext, 11);
                    cameraModuleID2 = ModuleCommon.getCameraModuleID(mContext, 12);
                    cameraModuleID3 = ModuleCommon.getCameraModuleID(mContext, 13);
                    cameraModuleID4 = ModuleCommon.getCameraModuleID(mContext, 1);
                    cameraModuleID5 = ModuleCommon.getCameraModuleID(mContext, 2);
                    cameraModuleID6 = ModuleCommon.getCameraModuleID(mContext, 3);
                    cameraModuleID7 = ModuleCommon.getCameraModuleID(mContext, 4);

                    String openDate = getServiceOpenDate();

                    // cat through sh gives an empty string when the file is missing; that case
                    // becomes "NA", a different placeholder from the "None" used for the sysfs
                    // reads.
                    String d_folding_count = Utils.shellCommand(new String[]{"sh", "-c", "cat /efs/SlideCount"});
                    if (d_folding_count.isEmpty()) {
                        d_folding_count = "NA";
                    }

                    String barcode2DReading = Utils.shellCommand(new String[]{"sh", "-c", "cat /efs/FactoryApp/control_no"});
                    if (barcode2DReading.isEmpty()) {
                        barcode2DReading = "NA";
                    }

                    String wacomfw = Utils.shellCommand(new String[]{"sh", "-c", "cat /sys/class/sec/sec_epen/ver_of_ic"});
                    if (wacomfw.isEmpty()) {
                        wacomfw = "NA";
                    }

                    // The two chip IDs and the second cell ID use the same "" to "None" mapping as
                    // the first cell ID.
                    String display_ID2 = ReadOCTAChipID();
                    if ("".equals(display_ID2)) {
                        display_ID2 = "None";
                    }
                    String octa2 = ReadOCTACellID2();
                    if ("".equals(octa2)) {
                        octa2 = "None";
                    }
                    String display_ID3 = ReadOCTAChipID2();
                    if ("".equals(display_ID3)) {
                        display_ID3 = "None";
                    }

                    // false reads the main battery QR file and true the second one; null or empty
                    // becomes "None".
                    String BatQR = ReadBatteryQR(false);
                    if (TextUtils.isEmpty(BatQR)) {
                        BatQR = "None";
                    }
                    GdSecureLog.log(TAG, "Battery QR : " + BatQR);
                    String BatQR_sub = ReadBatteryQR(true);
                    if (TextUtils.isEmpty(BatQR_sub)) {
                        BatQR_sub = "None";
                    }
                    GdSecureLog.log(TAG, "Sub Battery QR : " + BatQR_sub);

                    // ReadBatteryVoltage returns volts as text; the unit is appended only when a
                    // value came back, so "3.85" becomes "3.85 V" and an empty result becomes
                    // "None".
                    String batteryVoltage = ReadBatteryVoltage(false);
                    if (TextUtils.isEmpty(batteryVoltage)) {
                        batteryVoltage = "None";
                    } else {
                        batteryVoltage += " V";
                    }
                    GdSecureLog.log(TAG, "Battery voltage : " + batteryVoltage);

                    String batteryVoltage_sub = ReadBatteryVoltage(true);
                    if (TextUtils.isEmpty(batteryVoltage_sub)) {
                        batteryVoltage_sub = "None";
                    } else {
                        batteryVoltage_sub += " V";
                    }
                    GdSecureLog.log(TAG, "Sub Battery voltage : " + batteryVoltage_sub);

                    String callRHistory;
                    String serialNumber = "NA";

                    // An empty AP info read becomes "NA"; the raw value is logged before that
                    // mapping.
                    String strAPInfo = ReadAPInfo();
                    Log.i(TAG, "APInfo = " + strAPInfo);
                    if ("".equals(strAPInfo)) {
                        strAPInfo = "NA";
                    }

                    // Serial cascade: ril.serialnumber, then ro.serialno, then Build.getSerial
                    // from O, each rejected when empty, eleven zeros or longer than 11 characters.
                    // SVCVALSN records the last source tried, set before its value is checked.
                    // Example: ril.serialnumber "00000000000" is rejected, ro.serialno "ABC123"
                    // has six characters and is kept, and SVCVALSN ends as "2".
                    try {
                        serialNumber = GdSystemProperties.get("ril.serialnumber").trim();
                        Log.i(TAG, "GdSystemProperties ril_serial");
                        GdPreferences.set(mContext, "SVCVALSN", "1");

                        if ("".equals(serialNumber) || "00000000000".equals(serialNumber) || serialNumber.length() > 11) {
                            serialNumber = GdSystemProperties.get("ro.serialno").trim();
                            GdPreferences.set(mContext, "SVCVALSN", "2");
                            Log.i(TAG, "GdSystemProperties ro.serial");
                            if (("".equals(serialNumber) || "00000000000".equals(serialNumber) || serialNumber.length() > 11)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    serialNumber = Build.getSerial().trim();
                                    GdPreferences.set(mContext, "SVCVALSN", "3");
                                    Log.i(TAG, "GdSystemProperties getSerial()");
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ReadEID();

                    // An empty product code is sent as "NA".
                    String skuCode = GdSystemProperties.get("ril.product_code").trim();
                    if (skuCode.isEmpty()) {
                        skuCode = "NA";
                    }

                    // Both usage-history files go through cat; an empty result marks that file as
                    // absent for the choice below.
                    String sraNormalUsageHistory = Utils.shellCommand(new String[]{"sh", "-c", "cat /efs/FactoryApp/sra_usage_history"});
                    boolean normalUsageHistoryIsEmpty = sraNormalUsageHistory.isEmpty();
                    if (normalUsageHistoryIsEmpty) {
                        sraNormalUsageHistory = "";
                    }

                    String sraMaintenanceUsageHistory = Utils.shellCommand(new String[]{"sh", "-c", "cat /efs/FactoryApp/sra_usage_history_maintenance"});
                    boolean maintenanceUsageHistoryIsEmpty = sraMaintenanceUsageHistory.isEmpty();
                    if (maintenanceUsageHistoryIsEmpty) {
                        sraMaintenanceUsageHistory = "";
                    }

                    // Both present gives the merged JSON, or "" if either fails to parse; only the
                    // maintenance file gives that file alone; otherwise the normal file's text is
                    // used, which may be empty.
                    String sraUsageHistory = sraNormalUsageHistory;
                    if (!normalUsageHistoryIsEmpty && !maintenanceUsageHistoryIsEmpty) {
                        sraUsageHistory = mergeJson(sraNormalUsageHistory, sraMaintenanceUsageHistory);
                    } else if (normalUsageHistoryIsEmpty && !maintenanceUsageHistoryIsEmpty) {
                        sraUsageHistory = sraMaintenanceUsageHistory;
                    }

                    // The same serial is stored under two preference keys, as is the first IMEI
                    // below; readers of either key get the same value.
                    GdPreferences.set(mContext, "SERIAL_NO", serialNumber);
                    GdPreferences.set(mContext, "SN_GD", serialNumber);

                    callRHistory = callRHistory();

                    GdPreferences.set(mContext, "IMEI_GD", imei1);
                    GdPreferences.set(mContext, "IMEI_NO", imei1);
                    GdPreferences.set(mContext, "IMEI2_NO", imei2);
                    GdPreferences.set(mContext, "UN_GD", un);
                    GdPreferences.set(mContext, "OCTA_CELL_ID_GD", octa);
                    GdPreferences.set(mContext, "OCTA_CHIP_ID_GD", display_ID2);
                    GdPreferences.set(mContext, "OCTA_CELL_ID_GD2", octa2);
                    GdPreferences.set(mContext, "OCTA_CHIP_ID_GD2", display_ID3);

                    GdPreferences.set(mContext, "BATTERY_QR_GD", BatQR);
                    GdPreferences.set(mContext, "SUB_BATTERY_QR_GD", BatQR_sub);

                    GdPreferences.set(mContext, "OCTA_DDI_GD", octaDDI);
                    GdPreferences.set(mContext, "SUB_OCTA_DDI_GD", octaSubDDI);

                    GdPreferences.set(mContext, "CAM_FRONT", cameraModuleID);
                    GdPreferences.set(mContext, "CAM_FRONT2", cameraModuleID2);
                    GdPreferences.set(mContext, "CAM_FRONT3", cameraModuleID3);
                    GdPreferences.set(mContext, "CAM_REAR", cameraModuleID4);
                    GdPreferences.set(mContext, "CAM_REAR2", cameraModuleID5);
                    GdPreferences.set(mContext, "CAM_REAR3", cameraModuleID6);
                    GdPreferences.set(mContext, "CAM_REAR4", cameraModuleID7);
                    // This reads control_no directly and stores the trimmed first line, while
                    // BARCODE2D above sends the whole cat output, so the two can differ in
                    // whitespace and extra lines.
                    GdPreferences.set(mContext, "PBA_2D_BARCODE_GD", ReadPba2dBarcodeControlNo());

                    GdPreferences.set(mContext, "SKU_CODE", skuCode);

                    GdPreferences.set(mContext, "AP_INFO", strAPInfo);

                    // The resource is looked up by name in the system package; when it is absent
                    // getIdentifier gives 0, getInteger throws, and the AFPC key is left out of
                    // the bundle.
                    try {
                        int id = Resources.getSystem().getIdentifier("config_AFC_type", "integer", "android");
                        int afc_type = mContext.getResources().getInteger(id);
                        mBundle.putInt("AFPC", afc_type);
                    } catch (Exception e) {
                        Log.d(TAG, "Not support AFPC");
                    }

                    try {
                        mBundle.putString("LCD_TYPE", Utils.getLcdType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The key names here are what readers of the JSON look up; renaming one
                    // changes the report format.
                    mBundle.putString("IMEI", imei1);
                    mBundle.putString("IMEI2", imei2);
                    mBundle.putString("SDCARD_EXIST", sdcard);
                    mBundle.putString("WIFI_MODE", wifiMode);
                    mBundle.putString("BT_MODE", btMode);
                    mBundle.putString("AIRPLAIN_MODE", airplaneMode);
                    mBundle.putString("MOBILE_DATA_MODE", mobileDataMode);
                    mBundle.putString("OCTA_CELL_ID", octa);
                    mBundle.putString("UN", un);
                    mBundle.putString("FRONT_CAMERA_ID", cameraModuleID);
                    mBundle.putString("REAR_CAMERA_ID", cameraModuleID4);
                    mBundle.putString("ACTIVATION_DATE", openDate);

                    mBundle.putString("DEVICE_FOLDING_COUNT", d_folding_count);
                    mBundle.putString("BARCODE2D", barcode2DReading);
                    mBundle.putString("WACOMFW", wacomfw);
                    mBundle.putString("OCTA_CHIP_ID", display_ID2);
                    mBundle.putString("FRONT_CAMERA_ID2", cameraModuleID2);
                    mBundle.putString("FRONT_CAMERA_ID3", cameraModuleID3);
                    mBundle.putString("REAR_CAMERA_ID2", cameraModuleID5);
                    mBundle.putString("REAR_CAMERA_ID3", cameraModuleID6);
                    mBundle.putString("REAR_CAMERA_ID4", cameraModuleID7);
                    mBundle.putString("OCTA_CELL_ID2", octa2);
                    mBundle.putString("OCTA_CHIP_ID2", display_ID3);
                    mBundle.putString("BATTERY_QR", BatQR);
                    mBundle.putString("SUB_BATTERY_QR", BatQR_sub);
                    mBundle.putString("BATTERY_VOLTAGE", batteryVoltage);
                    mBundle.putString("SUB_BATTERY_VOLTAGE", batteryVoltage_sub);
                    mBundle.putString("R_HISTORY", callRHistory);

                    mBundle.putString("OCTA_DDI", octaDDI);
                    mBundle.putString("SUB_OCTA_DDI", octaSubDDI);

                    mBundle.putString("SERIAL_NUMBER", serialNumber);
                    mBundle.putString("SKU_CODE", skuCode);
                    mBundle.putString("AP_INFO", strAPInfo);
                    mBundle.putString("SRA_USAGE_HISTORY", sraUsageHistory);

                    // The account ID is fetched only when the TARGET_KOREA preference is "true";
                    // otherwise, or when the lookup throws, the key is sent as an empty string.
                    String uuidString = "";
                    boolean isTargeted = GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true");
                    if (isTargeted) {
                        try {
                            uuidString = getSamsungAccount();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mBundle.putString("SAMSUNG_ACCOUNT_ID", uuidString);

                    // Package name and version name are each sent as "" if their lookup fails.
                    String pkgName = "";
                    String pkgVer = "";
                    try {
                        PackageInfo pkgInfo;
                        pkgName = mContext.getPackageName();
                        pkgInfo = mContext.getPackageManager().getPackageInfo(pkgName, 0);
                        pkgVer = pkgInfo.versionName;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mBundle.putString("APP_VERSION_NAME", pkgVer);
                    mBundle.putString("APP_PACKAGE_NAME", pkgName);

                    // If hasSystemFeature throws, support stays false and neither the preference
                    // nor the SUPPORT_MAINTENANCE_MODE key is written.
                    boolean isSupportMaintenanceMode = false;
                    try {
                        isSupportMaintenanceMode = mContext.getPackageManager().hasSystemFeature("com.samsung.feature.support_repair_mode");
                        Log.i(TAG, "Android OS Version : " + Build.VERSION.RELEASE);
                        Log.i(TAG, "isSupportMaintenanceMode : " + isSupportMaintenanceMode);
                        GdPreferences.set(mContext, "SUPPORT_MAINTENANCE_MODE", String.valueOf(isSupportMaintenanceMode));
                        mBundle.putBoolean("SUPPORT_MAINTENANCE_MODE", isSupportMaintenanceMode);
                    } catch (Exception e) {
                        Log.i(TAG, "Check Maintenance mode Exception : " + e.getMessage());
                    }

                    // Short-circuiting means the repair-mode and log-consent checks run only on
                    // devices that report the feature, and the dump check also needs the device to
                    // be in that mode.
                    boolean isDeviceMaintenanceMode = isSupportMaintenanceMode && Utils.isDeviceUserRepairMode(mContext);
                    mBundle.putBoolean("IS_DEVICE_MAINTENANCE_MODE", isDeviceMaintenanceMode);

                    boolean existDumpOnMaintenanceMode = isSupportMaintenanceMode && isDeviceMaintenanceMode && Utils.isAgreeLogMaintenanceMode();
                    mBundle.putBoolean("EXIST_MAINTENANCE_DUMP", existDumpOnMaintenanceMode);

                    // The full package dumpsys output is sent as one string; unlike the big-data
                    // dump, its size is not checked.
                    String dumpsysCmd = "dumpsys package -f p";
                    String dumpsysresult = Utils.shellCommand(dumpsysCmd);
                    mBundle.putString("PACKAGE_DUMPSYS", dumpsysresult);

                    mBundle.putBoolean("IS_DISPLAY_DAMAGE_CHECK_MODEL", Common.isFolderableModels());

                    // Must run before the reads below, which copy the preferences it writes into
                    // the bundle. When TARGET_GLOBAL is "false" it returns at once, and the values
                    // from an earlier run are copied instead.
                    set2FixGlobalSetting();

                    boolean isAllowed = Boolean.parseBoolean(GdPreferences.get(mContext, "IS_2FIX_GLOBAL_ENABLED", "false"));
                    mBundle.putBoolean("IS_2FIX_GLOBAL_ENABLED", isAllowed);
                    isAllowed = Boolean.parseBoolean(GdPreferences.get(mContext, "IS_2FIX_GLOBAL_BLOCKED", "false"));
                    mBundle.putBoolean("IS_2FIX_GLOBAL_BLOCKED", isAllowed);
                    String iqcProfiles = GdPreferences.get(mContext, "IS_2FIX_GLOBAL_IQC_DEFAULT", "");
                    mBundle.putString("IS_2FIX_GLOBAL_IQC_DEFAULT", iqcProfiles);
                    String oqcProfiles = GdPreferences.get(mContext, "IS_2FIX_GLOBAL_OQC_DEFAULT", "");
                    mBundle.putString("IS_2FIX_GLOBAL_OQC_DEFAULT", oqcProfiles);

                    String majors = GdPreferences.get(mContext, "2FIX_GLOBAL_MAJOR_PROFILE", "");
                    mBundle.putString("2FIX_GLOBAL_MAJOR_PROFILE", majors);
                    String minors = GdPreferences.get(mContext, "2FIX_GLOBAL_MINOR_PROFILE", "");
                    mBundle.putString("2FIX_GLOBAL_MINOR_PROFILE", minors);

                    // In the repair-role branch the report is sent from the checker's callback
                    // instead of this thread, so deviceInfoCompleted runs whenever the check
                    // finishes; the preference is only ever set to "true" here, never back to
                    // false.
                    if (Common.isUsedRepairRole(mContext)) {
                        new GdEmTokenChecker(mFACMManager, null, isQualified -> {
                            try {
                                Log.i(TAG, "OnEmTokenCheckerResult - " + isQualified);
                                mBundle.putBoolean("IS_USED_REPAIR_QUALIFIED", isQualified);
                                if (isQualified) {
                                    GdPreferences.set(mContext, "IS_USED_REPAIR_QUALIFIED", "true");
                                }
                                deviceInfoCompleted("");
                            } catch (Exception e) {
                                handleDeviceInfoException(e);
                            }
                        }).startCheck();
                    } else {
                        deviceInfoCompleted("");
                    }
                } catch (Exception e) {
                    handleDeviceInfoException(e);
                }
            } catch (Exception e) {
                handleDeviceInfoException(e);
            }
        }
    });

    /**
     * Starts the single-use worker thread; see mGrapThread for the order in which results arrive.
     */
    public void grapDeviceInfo() {
        mGrapThread.start();
    }

    /**
     * Hands the accessory bundle to its own thread; skipped while the sent flag is set.
     */
    public void grapBudsDeviceInfo(GDBundle bundle) {
        if (mIsDeviceInfoSent) {
            Log.i(TAG, "grapBudsDeviceInfo() mIsDeviceInfoSent so skip");
            return;
        }
        new Thread(new BudsGrapThread(bundle)).start();
    }

    /**
     * Same guard as grapBudsDeviceInfo, with the ring report thread.
     */
    public void grapSmartRingDeviceInfo(GDBundle bundle) {
        if (mIsDeviceInfoSent) {
            Log.i(TAG, "grapSmartRingDeviceInfo() mIsDeviceInfoSent so skip");
            return;
        }
        new Thread(new SmartRingGrapThread(bundle)).start();
    }

    /**
     * Reports a failure through the same callback as a success: the payload is
     * "EXCEPTION_DEVICE_INFO:" followed by the message, which reads "null" when there is none, and
     * "NA" fills the version argument. The receiver must tell the two cases apart by that prefix.
     */
    void handleDeviceInfoException(Exception e) {
        Log.i(TAG, "SendDeviceInfo try send deviceInfo : exception");
        if (mDeviceInfoListener != null) {
            mDeviceInfoListener.OnDeviceInfoCompleted("EXCEPTION_DEVICE_INFO:" + e.getMessage(), "NA", 0);
        } else {
            Log.e(TAG, "SendDeviceInfo listener is null");
        }
    }

    /**
     * The JSON is taken before the feature scans run, so the scans change only the static flags,
     * not this report. A serialization failure, a null or an empty string all become "{}", so the
     * listener always gets a string. The FOTA and service-agent checks start after the callback,
     * with the same listener reference.
     */
    private void deviceInfoCompleted(String smartmanagerVersion) {
        String deviceInfo;
        try {
            deviceInfo = mBundle.toJsonString();
        } catch (Exception e) {
            Log.e(TAG, "SendDeviceInfo exception error in making jsonString");
            e.printStackTrace();
            deviceInfo = "{}";
        }

        if (deviceInfo == null || deviceInfo.equals("")) {
            deviceInfo = "{}";
        }

        GetInfoAutoManager();
        GetInfoManualManager();

        Log.i(TAG, "SendDeviceInfo try send deviceInfo");
        if (mDeviceInfoListener != null) {
            mDeviceInfoListener.OnDeviceInfoCompleted(deviceInfo, smartmanagerVersion, 0);
        } else {
            Log.e(TAG, "SendDeviceInfo listener is null");
        }

        mFotaVersionChecker.CheckFOTAVersion(mContext, mDeviceInfoListener);
        mSvcAgentChecker.CheckSvcAgentChecker(mContext, mDeviceInfoListener);
    }

    /**
     * Accessory report built from the caller's bundle. It records the model and ring serial as
     * MODEL_NO and SERIAL_NO, overwrites the three IMEI preferences with empty strings, and stores
     * the SMARTRING_ preferences with "" defaults while the bundle gets "N/A" defaults. It then
     * serializes the shared bundle, sends it, and starts the DQA tasker.
     */
    private class SmartRingGrapThread implements Runnable {
        private final GDBundle mBundleParam;

        public SmartRingGrapThread(GDBundle bundleParam) {
            mBundleParam = bundleParam;
        }

        public void run() {
            Log.i(TAG, "SmartRingGrapThread start");

            try {
                Log.i(TAG, "SmartRingGrapThread MODEL_NAME :" + mBundleParam.getString("MODEL_NAME", "N/A"));
                Log.i(TAG, "SmartRingGrapThread SERIAL_NUMBER :" + mBundleParam.getString("SERIAL_NUMBER", "N/A"));
                Log.i(TAG, "SmartRingGrapThread SW_VERSION :" + mBundleParam.getString("SW_VERSION", "N/A"));
                Log.i(TAG, "SmartRingGrapThread HW_VERSION :" + mBundleParam.getString("HW_VERSION", "N/A"));
                Log.i(TAG, "SmartRingGrapThread RING_SIZE :" + mBundleParam.getString("RING_SIZE", "N/A"));

                GdPreferences.set(mContext, "MODEL_NO", mBundleParam.getString("MODEL_NAME", "N/A"));
                GdPreferences.set(mContext, "SERIAL_NO", mBundleParam.getString("SERIAL_NUMBER", "N/A"));

                GdPreferences.set(mContext, "IMEI_GD", "");
                GdPreferences.set(mContext, "IMEI_NO", "");
                GdPreferences.set(mContext, "IMEI2_NO", "");

                GdPreferences.set(mContext, "SMARTRING_MODEL_NAME", mBundleParam.getString("MODEL_NAME", ""));
                GdPreferences.set(mContext, "SMARTRING_SERIAL_NUMBER", mBundleParam.getString("SERIAL_NUMBER", ""));
                GdPreferences.set(mContext, "SMARTRING_CRADLE_SERIAL_NUMBER", mBundleParam.getString("CRADLE_SERIAL_NUMBER", ""));
                GdPreferences.set(mContext, "SMARTRING_SW_VERSION", mBundleParam.getString("SW_VERSION", ""));
                GdPreferences.set(mContext, "SMARTRING_HW_VERSION", mBundleParam.getString("HW_VERSION", ""));
                GdPreferences.set(mContext, "SMARTRING_RING_SIZE", mBundleParam.getString("RING_SIZE", ""));

                mBundle.putString("PRODUCT_TYPE", "SMARTRING");
                mBundle.putString("MODEL_NAME", mBundleParam.getString("MODEL_NAME", "N/A"));
                mBundle.putString("SERIAL_NUMBER", mBundleParam.getString("SERIAL_NUMBER", "N/A"));
                mBundle.putString("CRADLE_SERIAL_NUMBER", mBundleParam.getString("CRADLE_SERIAL_NUMBER", "N/A"));
                mBundle.putString("SW_VERSION", mBundleParam.getString("SW_VERSION", "N/A"));
                mBundle.putString("HW_VERSION", mBundleParam.getString("HW_VERSION", "N/A"));
                mBundle.putString("RING_SIZE", mBundleParam.getString("RING_SIZE", "N/A"));

                String deviceInfo;
                try {
                    deviceInfo = mBundle.toJsonString();
                } catch (Exception e) {
                    Log.e(TAG, "SendDeviceInfo exception error in making jsonString");
                    e.printStackTrace();
                    deviceInfo = "{}";
                }

                if ("".equals(deviceInfo)) {
                    deviceInfo = "{}";
                }

                if (mDeviceInfoListener != null) {
                    mDeviceInfoListener.OnDeviceInfoCompleted(deviceInfo, "", 0);
                    // The sent flag is set only when a listener was present, so a report dropped
                    // for lack of a listener can be retried.
                    mIsDeviceInfoSent = true;
                } else {
                    Log.e(TAG, "SendDeviceInfo listener is null");
                }

                // The tasker is started without waiting for it, and no big-data callback comes
                // from this path.
                if (mDqaTasker != null) {
                    mDqaTasker.execute(mContext);
                }

            } catch (Exception e) {
                // Failures are only logged; the listener is not told.
                Log.e(TAG, "SmartRingGrapThread exception : " + e.getMessage());
            }
        }
    }

    /**
     * Same flow as the ring report, with earbud keys. The right earbud's serial becomes SERIAL_NO.
     * Source keys use an L_ or R_ prefix while report keys are spelled LEFT_ and RIGHT_, and
     * WEARABLE_APP_VERSION is copied into the bundle without being logged.
     */
    private class BudsGrapThread implements Runnable {
        private final GDBundle mBundleParam;

        public BudsGrapThread(GDBundle bundleParam) {
            mBundleParam = bundleParam;
        }

        public void run() {
            Log.i(TAG, "BudsGrapThread start");

            try {
                Log.i(TAG, "BudsGrapThread MODEL_NAME :" + mBundleParam.getString("MODEL_NAME", "N/A"));
                Log.i(TAG, "BudsGrapThread LEFT_SERIAL_NUMBER :" + mBundleParam.getString("L_SERIAL_NUMBER", "N/A"));
                Log.i(TAG, "BudsGrapThread RIGHT_SERIAL_NUMBER :" + mBundleParam.getString("R_SERIAL_NUMBER", "N/A"));
                Log.i(TAG, "BudsGrapThread LEFT_COLOR :" + mBundleParam.getString("L_COLOR", "N/A"));
                Log.i(TAG, "BudsGrapThread RIGHT_COLOR :" + mBundleParam.getString("R_COLOR", "N/A"));
                Log.i(TAG, "BudsGrapThread LEFT_SW_VERSION :" + mBundleParam.getString("L_SW_VERSION", "N/A"));
                Log.i(TAG, "BudsGrapThread RIGHT_SW_VERSION :" + mBundleParam.getString("R_SW_VERSION", "N/A"));
                Log.i(TAG, "BudsGrapThread LEFT_BATTERY_LEVEL :" + mBundleParam.getString("L_BATTERY_LEVEL", "N/A"));
                Log.i(TAG, "BudsGrapThread RIGHT_BATTERY_LEVEL :" + mBundleParam.getString("R_BATTERY_LEVEL", "N/A"));
                Log.i(TAG, "BudsGrapThread CRADLE_BATTERY_LEVEL :" + mBundleParam.getString("CRADLE_BATTERY_LEVEL", "N/A"));
                Log.i(TAG, "BudsGrapThread COUPLING_STATUS :" + mBundleParam.getString("COUPLING_STATUS", "N/A"));

                GdPreferences.set(mContext, "MODEL_NO", mBundleParam.getString("MODEL_NAME", "N/A"));
                GdPreferences.set(mContext, "SERIAL_NO", mBundleParam.getString("R_SERIAL_NUMBER", "N/A"));

                GdPreferences.set(mContext, "IMEI_GD", "");
                GdPreferences.set(mContext, "IMEI_NO", "");
                GdPreferences.set(mContext, "IMEI2_NO", "");

                mBundle.putString("PRODUCT_TYPE", "BUDS");
                mBundle.putString("MODEL_NAME", mBundleParam.getString("MODEL_NAME", "N/A"));
                mBundle.putString("LEFT_SERIAL_NUMBER", mBundleParam.getString("L_SERIAL_NUMBER", "N/A"));
                mBundle.putString("RIGHT_SERIAL_NUMBER", mBundleParam.getString("R_SERIAL_NUMBER", "N/A"));
                mBundle.putString("LEFT_COLOR", mBundleParam.getString("L_COLOR", "N/A"));
                mBundle.putString("RIGHT_COLOR", mBundleParam.getString("R_COLOR", "N/A"));
                mBundle.putString("LEFT_SW_VERSION", mBundleParam.getString("L_SW_VERSION", "N/A"));
                mBundle.putString("RIGHT_SW_VERSION", mBundleParam.getString("R_SW_VERSION", "N/A"));
                mBundle.putString("LEFT_BATTERY_LEVEL", mBundleParam.getString("L_BATTERY_LEVEL", "N/A"));
                mBundle.putString("RIGHT_BATTERY_LEVEL", mBundleParam.getString("R_BATTERY_LEVEL", "N/A"));
                mBundle.putString("CRADLE_BATTERY_LEVEL", mBundleParam.getString("CRADLE_BATTERY_LEVEL", "N/A"));
                mBundle.putString("COUPLING_STATUS", mBundleParam.getString("COUPLING_STATUS", "N/A"));
                mBundle.putString("WEARABLE_APP_VERSION", mBundleParam.getString("WEARABLE_APP_VERSION", "N/A"));

                String deviceInfo;
                try {
                    deviceInfo = mBundle.toJsonString();
                } catch (Exception e) {
                    Log.e(TAG, "SendDeviceInfo exception error in making jsonString");
                    e.printStackTrace();
                    deviceInfo = "{}";
                }

                if ("".equals(deviceInfo)) {
                    deviceInfo = "{}";
                }

                if (mDeviceInfoListener != null) {
                    mDeviceInfoListener.OnDeviceInfoCompleted(deviceInfo, "", 0);
                    mIsDeviceInfoSent = true;
                } else {
                    Log.e(TAG, "SendDeviceInfo listener is null");
                }

                if (mDqaTasker != null) {
                    mDqaTasker.execute(mContext);
                }
            } catch (Exception e) {
                Log.e(TAG, "BudsGrapThread exception : " + e.getMessage());
            }
        }
    }

    /**
     * The due date must be in yyyy-MM-dd-HH-mm-ss form, read in the default time zone. A missing
     * key parses "" and throws, giving false. Only a date strictly before now fails, so one equal
     * to now passes. Parsing is lenient, so an out-of-range field rolls over instead of failing;
     * month 13 becomes January of the next year.
     */
    private boolean is2FixGlobalDateEndAllowed(GDBundle bundle) {

        Date today = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date dueDate;
        try {
            dueDate = sdf.parse(bundle.getString("ALLOWED_DUE_DATE", ""));
        } catch (ParseException e) {
            Log.e(TAG, "2FixGlobal Allowed Due Date parsing exception raised! Please check the app define.");
            return false;
        }

        Log.i(TAG, "2FixGlobal today=" + today + " dueDate=" + dueDate);

        if (dueDate == null || dueDate.before(today)) {
            Log.i(TAG, "2FixGlobal duedate not allowed");
            return false;
        } else {
            Log.i(TAG, "2FixGlobal duedate allowed");
            return true;
        }
    }

    /**
     * Exact, case-sensitive match of the stored USER_ID against ALLOWED_ID; an empty user ID or a
     * missing list gives false.
     */
    private boolean is2FixGlobalUserAllowed(GDBundle bundle) {
        String userId = GdPreferences.get(mContext, "USER_ID", "");
        ArrayList<String> allowedIds = bundle.getStringArrayList("ALLOWED_ID");
        if (allowedIds != null && !userId.isEmpty()) {
            for (String id : allowedIds) {
                if (userId.contentEquals(id)) {
                    Log.i(TAG, "2FixGlobal user allowed, id:" + userId);
                    return true;
                }
            }
        }
        Log.i(TAG, "2FixGlobal user not allowed, id:" + userId);
        return false;
    }

    /**
     * Substring match: an allowed entry "X10" accepts the model "AB-X105". Because contains("") is
     * true, an empty entry in the list accepts every model.
     */
    private boolean is2FixGlobalModelAllowed(GDBundle bundle) {
        String model = Build.MODEL;
        ArrayList<String> allowedModels = bundle.getStringArrayList("ALLOWED_MODEL");
        if (allowedModels != null && !model.isEmpty()) {
            for (String allowedModel : allowedModels) {
                if (model.contains(allowedModel)) {
                    Log.i(TAG, "2FixGlobal Model allowed, model:" + model);
                    return true;
                }
            }
        }
        Log.i(TAG, "2FixGlobal Model not allowed, model:" + model);
        return false;
    }

    /**
     * Exact match of the stored COMP_CODE against ALLOWED_COMP_CODE; an empty code or a missing
     * list gives false.
     */
    private boolean is2FixGlobalCompCodeAllowed(GDBundle bundle) {
        String compCode = GdPreferences.get(mContext, "COMP_CODE", "");
        ArrayList<String> allowedCompCodes = bundle.getStringArrayList("ALLOWED_COMP_CODE");
        if (allowedCompCodes != null && !compCode.isEmpty()) {
            for (String allowedCompCode : allowedCompCodes) {
                if (compCode.contentEquals(allowedCompCode)) {
                    Log.i(TAG, "2FixGlobal CompCode allowed, CompCode:" + compCode);
                    return true;
                }
            }
        }
        Log.i(TAG, "2FixGlobal CompCode not allowed, CompCode:" + compCode);
        return false;
    }

    /**
     * Exact match of the stored ASC_CODE against ALLOWED_ASC_CODE, with the same empty and missing
     * rules as the company code.
     */
    private boolean is2FixGlobalAscCodeAllowed(GDBundle bundle) {
        String ascCode = GdPreferences.get(mContext, "ASC_CODE", "");
        ArrayList<String> allowedAscCodes = bundle.getStringArrayList("ALLOWED_ASC_CODE");
        if (allowedAscCodes != null && !ascCode.isEmpty()) {
            for (String allowedAscCode : allowedAscCodes) {
                if (ascCode.contentEquals(allowedAscCode)) {
                    Log.i(TAG, "2FixGlobal AscCode allowed, AscCode:" + ascCode);
                    return true;
                }
            }
        }
        Log.i(TAG, "2FixGlobal AscCode not allowed, AscCode:" + ascCode);
        return false;
    }

    /**
     * Only VERSION 1 passes; a missing key reads as 0 and fails.
     */
    private boolean is2FixGlobalVersionAllowed(GDBundle bundle) {
        int version = bundle.getInt("VERSION", 0);
        Log.i(TAG, "2FixGlobal version " + version);
        return version == 1;
    }

    /**
     * Decodes the stored app defines into the 2Fix-global bundle and writes its result to
     * preferences. The ENABLED and BLOCKED flags and four profile strings are the outputs, which
     * the worker copies into the report. Any exception is logged and leaves the flags as last
     * written.
     */
    private void set2FixGlobalSetting() {

        // An unset preference counts as "false", so nothing is touched unless TARGET_GLOBAL holds
        // some other value.
        boolean isNotGlobal = GdPreferences.get(mContext, "TARGET_GLOBAL", "false").contentEquals("false");
        if (isNotGlobal) return;

        try {
            // Both flags are reset first, so every early return below leaves the feature disabled
            // and unblocked; the four profile preferences are not reset and keep older values.
            GdPreferences.set(mContext, "IS_2FIX_GLOBAL_ENABLED", "false");
            GdPreferences.set(mContext, "IS_2FIX_GLOBAL_BLOCKED", "false");

            String encAppDefines = GdPreferences.get(mContext, "GD_APP_DEFINES", "");

            if (encAppDefines.isEmpty()) {
                Log.i(TAG, "2FixGlobal disabled");
                return;
            }

            GDBundle bundle = null;
            try {
                Log.i(TAG, "encAppDefines=" + encAppDefines);

                // Throwable is caught around decryption and parsing, so even an Error ends the
                // method with both flags false; a null result leaves bundle null and the feature
                // disabled.
                String appDefines = new AppDefinesManager().decryptAppDefines(encAppDefines);
                if (appDefines != null) {
                    GdSecureLog.log(TAG, "appDefines=" + appDefines);
                    bundle = GDBundle.parse("2ND_FIX_GLOBAL", appDefines);
                }

            } catch (Throwable e) {
                Log.i(TAG, Objects.requireNonNull(e.getMessage()));
                Log.i(TAG, "2FixGlobal parsing error.");
                return;
            }

            // Parsed defines enable the feature and block it at once; the block is lifted only if
            // every check below passes.
            if (bundle != null) {
                Log.i(TAG, "2FixGlobal enabled.");
                GdPreferences.set(mContext, "IS_2FIX_GLOBAL_ENABLED", "true");
                GdPreferences.set(mContext, "IS_2FIX_GLOBAL_BLOCKED", "true");

                // Each list is joined with commas, so [A, B] becomes "A,B"; a missing list makes
                // String.join throw, which is ignored and leaves that preference unchanged.
                try {
                    String allowedDefaultIqcString = String.join(",", bundle.getStringArrayList("ALLOWED_DEFAULT_IQC"));
                    GdPreferences.set(mContext, "IS_2FIX_GLOBAL_IQC_DEFAULT", allowedDefaultIqcString);
                } catch (Exception ignore) {
                }

                try {
                    String allowedDefaultOqcString = String.join(",", bundle.getStringArrayList("ALLOWED_DEFAULT_OQC"));
                    GdPreferences.set(mContext, "IS_2FIX_GLOBAL_OQC_DEFAULT", allowedDefaultOqcString);
                } catch (Exception ignore) {
                }

                try {
                    String majorProfileString = String.join(",", bundle.getStringArrayList("MAJOR_PROFILE"));
                    GdPreferences.set(mContext, "2FIX_GLOBAL_MAJOR_PROFILE", majorProfileString);
                } catch (Exception ignore) {
                }

                try {
                    String minorProfileString = String.join(",", bundle.getStringArrayList("MINOR_PROFILE"));
                    GdPreferences.set(mContext, "2FIX_GLOBAL_MINOR_PROFILE", minorProfileString);
                } catch (Exception ignore) {
                }

                // The checks run in this order and stop at the first false, so the later checks
                // and their log lines are skipped.
                if (is2FixGlobalVersionAllowed(bundle)
                        && is2FixGlobalDateEndAllowed(bundle)
                        && is2FixGlobalUserAllowed(bundle)
                        && is2FixGlobalModelAllowed(bundle)
                        && is2FixGlobalCompCodeAllowed(bundle)
                        && is2FixGlobalAscCodeAllowed(bundle)
                ) {
                    GdPreferences.set(mContext, "IS_2FIX_GLOBAL_BLOCKED", "false");
                    Log.i(TAG, "2FixGlobal run allowed.");

                } else {
                    Log.i(TAG, "2FixGlobal not satisfied");
                }

            }
        } catch (Exception e) {
            Log.i(TAG, "2FixGlobal parsing  exception, e=" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Merges the group array of sraRefJson into the group array of sraJson in place, matching
     * entries by groupid without regard to case. For a match the sraJson entry keeps the later
     * TIME_INFO by string order and the two CALIBRATIONS arrays are merged the same way by
     * CALIBRATION_CODE; an unmatched entry with a non-empty id is appended. Nothing is merged when
     * either array is empty. A missing key throws JSONException, which reaches mergeJson; each
     * matched pair at every level needs TIME_INFO and CALIBRATIONS.
     */
    private void mergePartInfo(JSONObject sraJson, JSONObject sraRefJson, String grouphead, String groupid) throws JSONException {

        JSONArray target = sraRefJson.getJSONArray(grouphead);
        JSONArray src = sraJson.getJSONArray(grouphead);
        // Lengths are fixed before the loop, so entries appended during the merge are never
        // compared again.
        int src_length = src.length();
        int target_length = target.length();

        if (target_length > 0 && src_length > 0) {
            for (int i = 0; i < target_length; i++) {
                JSONObject target_obj = target.getJSONObject(i);
                String Part_type = " ";
                Part_type = (String) target_obj.get(groupid);
                if (!TextUtils.isEmpty(Part_type)) {
                    boolean match_flag = false;

                    for (int j = 0; j < src_length; j++) {
                        JSONObject src_obj = src.getJSONObject(j);
                        String target_Part_type = " ";
                        target_Part_type = (String) src_obj.get(groupid);
                        // Example: sraJson has {PART_TYPE:"BATT", TIME_INFO:"100"} and sraRefJson
                        // has {PART_TYPE:"batt", TIME_INFO:"200"} and {PART_TYPE:"LCD"}. BATT
                        // matches ignoring case, "100" sorts before "200" so the entry takes
                        // "200", and LCD is appended. Only the first match is used.
                        if (Part_type.equalsIgnoreCase(target_Part_type)) {
                            String source_time_value = (String) target_obj.get("TIME_INFO");
                            String target_time_value = (String) src_obj.get("TIME_INFO");
                            match_flag = true;
                            if (!TextUtils.isEmpty(source_time_value) && !TextUtils.isEmpty(target_time_value)) {
                                int compare_time = -1;
                                // String order, not numeric: "9" compares greater than "10", so
                                // times must share a fixed-width form for the later one to win.
                                compare_time = target_time_value.compareTo(source_time_value);
                                if (compare_time < 0) {
                                    src_obj.put("TIME_INFO", source_time_value);
                                }
                            }
                            JSONObject new_target_obj = src_obj;
                            JSONObject new_src_obj = target_obj;
                            mergePartInfo(new_target_obj, new_src_obj, "CALIBRATIONS", "CALIBRATION_CODE");
                            break;
                        }
                    }

                    if (!match_flag) {
                        Log.i(TAG, "mergePartInfo ) not match : " + sraRefJson);
                        src.put(target_obj);
                    }
                }
            }
        }
    }

    private String changeHiddenString(String str) {
        if (!TextUtils.isEmpty(str)) {
            int start = 1;
            int end = str.indexOf('@');
            if (end <= 0) {
                end = 2;
            }

            String hidden = "";
            for (int i = start; i < end; i++) {
                hidden += "*";
            }

            StringBuilder res = new StringBuilder(str);
            res.replace(start, end, hidden);
            str = res.toString();
        }
        return str;
    }

    /**
     * From Android 12 the ID comes from the account content provider; below that, from the first
     * account of the given type, whose full name is returned and masked only in the log. No
     * accounts gives "".
     */
    private String getSamsungAccount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return getSamsungAccountIdFromS();
        } else {
            AccountManager accountManager = AccountManager.get(mContext);
            Account[] accounts = accountManager.getAccountsByType("com.osp.app.signin");
            if (accounts.length > 0) {
                String account = accounts[0].name;
                Log.i(TAG, "GetSamsungAccount1 : " + changeHiddenString(account));
                return account;
            } else {
                Log.i(TAG, "GetSamsungAccount2 : null");
                return "";
            }
        }
    }

    /**
     * result_code defaults to 1, so only an explicit 0 with a non-empty message yields an ID; a
     * null reply, another code or any exception leaves "".
     */
    private String getSamsungAccountIdFromS() {
        Uri AM_CP = Uri.parse("content://com.samsung.android.samsungaccount.accountmanagerprovider");

        String samsung_account_id = "";
        try {
            Bundle extra = mContext.getContentResolver().call(
                    AM_CP,
                    "getSamsungAccountId",
                    "<SAMSUNG_ACCOUNT_CLIENT_ID>",
                    null
            );
            if (null != extra) {
                int result_code = extra.getInt("result_code", 1);
                String result_message = extra.getString("result_message", "");
                Log.i(TAG, "GetSamsungAccountIdFromS() - resultCode : " + result_code);
                if (result_code == 0) {
                    if (!TextUtils.isEmpty(result_message)) {
                        samsung_account_id = result_message;
                    } else {
                        Log.e(TAG, "GetSamsungAccountIdFromS() - resultMessage is empty");
                    }
                } else {
                    Log.e(TAG, "GetSamsungAccountIdFromS() - result code not valid - not signed in");
                }
            }
            Log.i(TAG, "GetSamsungAccountIdFromS() - samsungAccountId : " + changeHiddenString(samsung_account_id));
        } catch (Exception e) {
            Log.e(TAG, "GetSamsungAccountIdFromS() - Exception : " + e.getMessage());
        }
        return samsung_account_id;
    }

    /**
     * Parses both histories and merges the maintenance PART_INFO entries into the normal JSON by
     * PART_TYPE; the merged normal JSON is returned as text. Either input empty, or any parse or
     * merge failure, gives "".
     */
    private String mergeJson(String sraUsageHistoryNormal, String sraUsageHistoryMaintenance) {
        if (TextUtils.isEmpty(sraUsageHistoryNormal) || TextUtils.isEmpty(sraUsageHistoryMaintenance)) {
            return "";
        }

        String groupHead = "PART_INFO";
        String groupId = "PART_TYPE";

        try {
            JSONObject sraNormalJson = new JSONObject(sraUsageHistoryNormal);
            JSONObject sraMaintenanceJson = new JSONObject(sraUsageHistoryMaintenance);
            mergePartInfo(sraNormalJson, sraMaintenanceJson, groupHead, groupId);
            Log.i(TAG, "mergeFile ) sraNormalJson : " + sraNormalJson);
            return sraNormalJson.toString();
        } catch (Exception e) {
            Log.e(TAG, "jsonMerge exception : " + e.getMessage());
            return "";
        }
    }

    /**
     * From Android 10, the trimmed EID when eUICC is enabled and "NA" when it is not; below 10
     * "NS"; any exception gives "NONE". The value is only logged as read, not stored.
     */
    private String ReadEID() {
        String eid;
        Log.i(TAG, "Read EID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                EuiccManager euiccMgr = mContext.getSystemService(EuiccManager.class);
                if (euiccMgr.isEnabled()) {
                    eid = euiccMgr.getEid().trim();
                    Log.i(TAG, "EID Read success");
                } else {
                    eid = "NA";
                    Log.i(TAG, "EID = NA");
                }
            } else {
                eid = "NS";
                Log.i(TAG, "EID = NS");
            }
        } catch (Exception e) {
            e.printStackTrace();
            eid = "NONE";
        }

        return eid;
    }

    private String getLength(String str) {
        if (str == null) {
            return "null";
        }

        try {
            return String.valueOf(str.length());
        } catch (Exception e) {
            return "exception";
        }
    }

    private String getLengthSymbol(String str) {
        if (str == null) {
            return "9";
        }

        try {
            if (str.contains("||")) {
                return "8";
            } else if (str.length() > 0) {
                return "1";
            } else {
                return "0";
            }
        } catch (Exception e) {
            return "6";
        }
    }

    /**
     * Reads the SVC file and, if it mentions type, splits on commas, takes the first piece
     * containing type, and strips the first and last character of its value after the colon.
     * Example: {"type":"A","x":"1"} gives the piece {"type":"A", whose value "A" becomes A. An
     * empty file or one without type gives "NA".
     */
    public String callRHistory() {
        String rsadgetData = Utils.shellCommand(new String[]{"sh", "-c", "cat /efs/sec_efs/SVC"});
        String shellRetSize = rsadgetData;
        String typeValueRHistory;
        if (!shellRetSize.isEmpty()) {
            if (rsadgetData.contains("type")) {
                typeValueRHistory = rsadgetData;
                String[] array = rsadgetData.split(",");
                for (String test : array) {
                    if (test.contains("type")) {
                        String[] array1 = test.split(":");
                        typeValueRHistory = array1[1].substring(1, array1[1].length() - 1);
                        Log.i(TAG, "typeValue_R_History=" + typeValueRHistory);
                        break;
                    }
                }
            } else {
                typeValueRHistory = "NA";
                Log.i(TAG, "NA - R_History");
            }
        } else {
            typeValueRHistory = "NA";
        }

        Log.i(TAG, "R_History:" + typeValueRHistory);
        return typeValueRHistory;
    }

    /**
     * Looks up the externalSdCard entry in the storage location map; no entry or a path that does
     * not exist gives "false".
     */
    private String CheckExternalSDCardExist() {
        String res = "false";
        boolean exist = false;
        File getDir = ExternalStorage.getAllStorageLocations().get("externalSdCard");


        if (getDir != null) {
            exist = getDir.exists();
        }

        if (exist) {
            res = "true";
        }

        return res;
    }

    private String IsWifiModeOn() {
        String res = "false";
        // The service is taken from the application context; a null manager counts as Wi-Fi off.
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            res = "true";
        }

        return res;
    }

    private String IsBtModeOn() {
        String res = "false";
        // No default adapter, as on a device without Bluetooth, gives "false".
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            return res;
        } else {
            if (mBluetoothAdapter.isEnabled()) {
                res = "true";
            }
        }

        return res;
    }

    private boolean IsAirplaneModeOn() {

        // Any nonzero setting counts as on; a missing setting reads as 0.
        boolean isEnabled;
        if (Utils.getAndroidVersionCheck()) {
            isEnabled = Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            isEnabled = Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }

        return isEnabled;
    }

    /**
     * getNetworkInfo returns null when the device has no mobile network type, and the
     * NullPointerException from that becomes "false"; a link that is still connecting counts as
     * on.
     */
    private String Is3GDataModeOn() {
        boolean isOn = false;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            isOn = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
        } catch (NullPointerException e) {
            isOn = false;
        }

        if (isOn) {
            return "true";
        } else {
            return "false";
        }
    }

    /**
     * Joins all lines of the file with no separator between them. A missing or unreadable file
     * gives "", except that a permission error gives "PermissionDenied". The stream and reader are
     * closed in finally whether or not the read succeeded.
     */
    private String getResultContents(String fileName) {
        String results = "";
        BufferedReader bufferedReader = null;
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(fileName);
            bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            results = stringBuilder.toString();

        } catch (Exception e) {
            Log.e(TAG, "getResultContents ] not available exception : " + e.getMessage());
            if (e.toString().contains("Permission denied")) {
                results = "PermissionDenied";
                Log.e(TAG, "getResultContents ] Permission denied exception");
            }

        } finally {
            try {
                if (fileInputStream != null) fileInputStream.close();
                if (bufferedReader != null) bufferedReader.close();
            } catch (IOException e) {
                Log.e(TAG, "getResultContents ] IOException : " + e.getMessage());
            }
        }

        return results;
    }

    /**
     * The panel and panel1 wrappers here and below only choose a path; their empty, missing and
     * permission results are those of getResultContents.
     */
    private String ReadOCTADDI() {

        return getResultContents("/sys/class/lcd/panel/manufacture_code");
    }

    private String ReadAPInfo() {

        return getResultContents("/sys/class/sec/ap_pmic/ap_info");
    }

    private String ReadSubOCTADDI() {

        return getResultContents("/sys/class/lcd/panel1/manufacture_code");
    }

    /**
     * The first line trimmed, null for an empty file, "NA" when the file cannot be read.
     */
    public String ReadPba2dBarcodeControlNo() {

        String control_no = null;

        try {
            BufferedReader buffRead = new BufferedReader(new FileReader("/efs/FactoryApp/control_no"));
            control_no = buffRead.readLine();
            buffRead.close();
            if (null != control_no) {
                control_no = control_no.trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A missing or unreadable file yields "NA" here, unlike the sysfs reads above, which
            // yield "".
            control_no = "NA";
            return control_no;
        }

        return control_no;
    }

    private String ReadOCTACellID() {

        return getResultContents("/sys/class/lcd/panel/cell_id");
    }

    private String ReadOCTACellID2() {

        return getResultContents("/sys/class/lcd/panel1/cell_id");
    }

    private String ReadOCTAChipID() {

        return getResultContents("/sys/class/lcd/panel/octa_id");
    }

    private String ReadOCTAChipID2() {

        return getResultContents("/sys/class/lcd/panel1/octa_id");
    }

    private String ReadBatteryQR(boolean isSub) {
        String filePath;
        if (!isSub) {
            filePath = "/efs/FactoryApp/HwParamBattQR";
        } else {
            filePath = "/efs/FactoryApp/HwParamBattQR_2nd";
        }
        return getResultContents(filePath);
    }

    /**
     * Main battery: batt_main_voltage in millivolts, else batt_voltage_now in microvolts; sub
     * battery only from batt_sub_voltage, else "". Example: 3850 from the millivolt node and
     * 3850000 from the microvolt node both give "3.85". Any exception gives "".
     */
    private String ReadBatteryVoltage(boolean isSub) {
        try {
            String battPath;
            // true: value is in millivolts, false: value is in microvolts
            boolean isMilliVoltage = true;
            if (!isSub) {
                if (new File("/sys/class/power_supply/battery/batt_main_voltage").exists()) {
                    battPath = "/sys/class/power_supply/battery/batt_main_voltage";
                } else {
                    battPath = "/sys/class/power_supply/battery/batt_voltage_now";
                    isMilliVoltage = false;
                }
            } else {
                if (new File("/sys/class/power_supply/battery/batt_sub_voltage").exists()) {
                    battPath = "/sys/class/power_supply/battery/batt_sub_voltage";
                } else {
                    battPath = "";
                    isMilliVoltage = false;
                }
            }

            String value = TextUtils.isEmpty(battPath) ? "" : getResultContents(battPath);
            if (TextUtils.isEmpty(value)) {
                return "";
            }

            // Only whole-number text parses; "PermissionDenied" or a decimal throws
            // NumberFormatException and the catch returns "".
            int res = Integer.parseInt(value);

            double voltage;
            if (isMilliVoltage)
                voltage = ((double) res / 1000);
            else
                voltage = ((double) res / 1000000);

            value = String.valueOf(voltage);
            return value;
        } catch (Exception e) {
            Log.i(TAG, "ReadBatteryVoltage() ] Exception : " + e.getMessage());
        }
        return "";
    }

    /**
     * First line of the file, trimmed; an empty file gives "" and an IOException gives "NA". It
     * never returns null.
     */
    private String GetTextFromFile(String filePath) {
        String ret = "NA";

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(filePath), 8096);
            String str = br.readLine();
            ret = str == null ? "" : str.trim();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Takes the storage unique number from the first of four nodes that exists; with none, it
     * builds one from the eMMC cid and device name. The result is upper-cased with line separators
     * removed, and any exception, such as a cid shorter than 30 characters, gives "Unknown".
     */
    private String ReadUniqueNumber() {
        String mID = "";
        try {
            File f1 = new File("/sys/class/sec/ufs/un");
            File f2 = new File("/sys/class/scsi_host/host0/unique_number");
            File f3 = new File("/sys/class/sec/mmc/un");
            File f4 = new File("/sys/block/mmcblk0/device/unique_number");

            // GetTextFromFile never returns null, so the first existing node supplies the number
            // even when it reads as "" or "NA".
            if (f1.exists() && (mID = GetTextFromFile("/sys/class/sec/ufs/un")) != null) {
            } else if (f2.exists() && (mID = GetTextFromFile("/sys/class/scsi_host/host0/unique_number")) != null) {
            } else if (f3.exists() && (mID = GetTextFromFile("/sys/class/sec/mmc/un")) != null) {
            } else if (f4.exists() && (mID = GetTextFromFile("/sys/block/mmcblk0/device/unique_number")) != null) {
            } else {
                // With no cid node either, mID stays "" and the caller sends "None".
                File cidFile = new File("/sys/block/mmcblk0/device/cid");
                if (cidFile.exists()) {
                    String cid = GetTextFromFile("/sys/block/mmcblk0/device/cid");
                    String memory_name = GetTextFromFile("/sys/block/mmcblk0/device/name");
                    Log.i(TAG, "cid : " + cid + ", memory_name : " + memory_name);

                    Class c = null;
                    try {
                        c = Class.forName("com.sec.android.app.SecProductFeature_COMMON");
                    } catch (ClassNotFoundException e) {
                        Log.i(TAG, "SecProductFeature_COMMON not found");
                    }
                    if (c != null) {
                        // The manufacturing type is read by reflection from a static field; when
                        // the class is missing the non-"jdm" layout below is used. A missing field
                        // throws, and the method returns "Unknown".
                        Object deviceManufType = c.getField("SEC_PRODUCT_FEATURE_COMMON_CONFIG_DEVICE_MANUFACTURING_TYPE").get(null);
                        if ("jdm".equals(deviceManufType)) {
                            // "jdm" layout: "w", then cid characters 0-1, 6-10 and 18-29.
                            mID = "w" + cid.substring(0, 2);
                            mID += cid.substring(6, 11);
                            mID += cid.substring(18, 30);
                        } else {
                            // Otherwise "c", two characters of the device name picked by the
                            // manufacturer ID in cid 0-1, then cid characters 18-29. Example: ID
                            // "15" with name "ABCDEF" gives "cAB" plus those cid characters. An
                            // unlisted ID adds no name characters.
                            String manufID = cid.substring(0, 2);
                            String memoryType = "c";
                            if (manufID.equalsIgnoreCase("15")) {
                                memoryType += memory_name.substring(0, 2);
                            } else if (manufID.equalsIgnoreCase("02") || manufID.equalsIgnoreCase("45")) {
                                memoryType += memory_name.substring(3, 5);
                            } else if (manufID.equalsIgnoreCase("11") || manufID.equalsIgnoreCase("90")) {
                                memoryType += memory_name.substring(1, 3);
                            } else if (manufID.equalsIgnoreCase("FE")) {
                                memoryType += memory_name.substring(4, 6);
                            }

                            mID = memoryType;
                            mID += cid.substring(18, 20);
                            mID += cid.substring(20, 28);
                            mID += cid.substring(28, 30);
                        }
                    } else {
                        String manufID = cid.substring(0, 2);
                        String memoryType = "c";
                        if (manufID.equalsIgnoreCase("15")) {
                            memoryType += memory_name.substring(0, 2);
                        } else if (manufID.equalsIgnoreCase("02") || manufID.equalsIgnoreCase("45")) {
                            memoryType += memory_name.substring(3, 5);
                        } else if (manufID.equalsIgnoreCase("11") || manufID.equalsIgnoreCase("90")) {
                            memoryType += memory_name.substring(1, 3);
                        } else if (manufID.equalsIgnoreCase("FE")) {
                            memoryType += memory_name.substring(4, 6);
                        }

                        mID = memoryType;
                        mID += cid.substring(18, 20);
                        mID += cid.substring(20, 28);
                        mID += cid.substring(28, 30);
                    }
                }
            }

            // Upper-cased and stripped of the platform line separator, so a lower-case hex cid
            // comes out upper-case.
            mID = mID.toUpperCase();
            String line_separator_replace = System.getProperty("line.separator");
            mID = mID.replace(Objects.requireNonNull(line_separator_replace), "");

            Log.i(TAG, "Unique Number : " + mID);
            return mID;
        } catch (Exception e) {
            e.printStackTrace();
            return "Unknown";
        }
    }

    private String front_Camera_ID() {

        String front_file = "/sys/devices/svc/Camera/SVC_front_module";
        File front_file_check = new File(front_file);
        String fr_ID = "N/A";

        if (front_file_check.exists()) {
            Log.i(TAG, "front_file.exists() ");
            fr_ID = GetTextFromFile(front_file);
        }
        return fr_ID;

    }

    private String rear_Camera_ID() {

        String rear_file = "/sys/devices/svc/Camera/SVC_rear_module";
        File rear_file_check = new File(rear_file);
        String re_ID = "N/A";

        if (rear_file_check.exists()) {
            re_ID = GetTextFromFile(rear_file);
        }
        return re_ID;

    }

    /**
     * Activation date from ril.actdate. An empty, "unknown" or "0000"-containing value is read
     * again through android.os.SystemProperties by reflection. Models containing N96 then fall
     * back to the call-fail count file. Any exception outside those inner handlers gives "NA".
     */
    public String getServiceOpenDate() {
        String openDate;
        try {
            openDate = GdSystemProperties.get("ril.actdate", "unknown");

            if (openDate.equals("") || openDate.equals("unknown") || openDate.contains("0000")) {
                try {

                    // A reflection failure is printed and the first value is kept.
                    Class<?> propClass = Class.forName("android.os.SystemProperties");
                    Method getMethod = propClass.getMethod("get", String.class, String.class);
                    openDate = (String) getMethod.invoke(propClass, "ril.actdate", "unknown");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i(TAG, "getServiceOpenDate() - Model : " + Build.MODEL + " / " + Build.MODEL.contains("96"));

            if (Build.MODEL.contains("N96")) {
                if (Objects.equals(openDate, "") || Objects.equals(openDate, "unknown") || Objects.requireNonNull(openDate).contains("0000")) {
                    String csediagDate;
                    csediagDate = readFirstLine(new String[]{DETECT_NEWCALLFAIL_DIR + File.separator + "csdiag_callfail_count.dat", DETECT_NEWCALLFAIL_DIR + File.separator + "csdiag_callfail_count.dat" + OLD_FLAG});
                    if (!csediagDate.equals("")) {
                        // The first tab-separated column is parsed as yy-MM-dd_HH:mm:ss and
                        // rewritten as yyyyMMdd. A parse failure keeps the earlier value, and an
                        // empty file line leaves it unchanged.
                        String firstColumn = csediagDate.split("\t")[0];
                        SimpleDateFormat formatter;
                        formatter = new SimpleDateFormat("yy-MM-dd_HH:mm:ss");
                        Date date = null;
                        try {
                            date = formatter.parse(firstColumn);
                            formatter = new SimpleDateFormat("yyyyMMdd");
                            if (date != null) {
                                openDate = formatter.format(date);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            openDate = "NA";
        }

        Log.i(TAG, "getServiceOpenDate at " + openDate);

        return openDate;
    }

    // Returns the first line of the last existing file among fileNames.
    private String readFirstLine(String[] fileNames) {
        // Each existing file restarts content and closes the previous reader first, so with both
        // the current and rotated file present the rotated one's line wins; none existing gives
        // "".
        StringBuilder content = new StringBuilder();
        FileReader fileReader = null;
        BufferedReader reader = null;
        try {
            for (String filename : fileNames) {
                File file = new File(filename);
                if (file.exists()) {
                    content = new StringBuilder();
                    if (reader != null) reader.close();
                    fileReader = new FileReader(file.getAbsolutePath());
                    reader = new BufferedReader(fileReader);
                    String line = reader.readLine();
                    if (line != null)
                        content.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileReader != null) fileReader.close();
                if (reader != null) reader.close();
            } catch (Exception e) {
                Log.e("readFirstLine", "Exception : " + e.getMessage());
            }
        }
        return content.toString();
    }

    /**
     * True when Utils.isTypeSystem accepts the uid's packages or the FLAG_SYSTEM bit is set; any
     * exception during the check gives false.
     */
    private boolean isSystemApp(ApplicationInfo app, PackageManager pm) {
        boolean ret = true;

        try {
            boolean is_type_system = Utils.isTypeSystem(app.uid, pm.getPackagesForUid(app.uid));

            if (is_type_system || (app.flags & ApplicationInfo.FLAG_SYSTEM) == 1 || (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1) {
                ret = true;
            } else {
                ret = false;
            }
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    /**
     * Builds one APP_INFO bundle per installed application. A failure part way through is
     * swallowed and the bundle is still added, holding only the fields set before the failure,
     * possibly none.
     */
    private List<GDBundle> getAllAppInfo(Context context) {
        final PackageManager pm = mContext.getPackageManager();

        List<GDBundle> appList = new LinkedList<>();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            GDBundle bundle = new GDBundle("APP_INFO");
            String pkgName = packageInfo.packageName;

            try {
                ApplicationInfo appinfo = pm.getApplicationInfo(pkgName, 0);
                String appName = pm.getApplicationLabel(appinfo).toString();
                bundle.putString("APP_NAME", appName);
                PackageInfo package_Info = pm.getPackageInfo(appinfo.packageName, 0);
                String appVer = package_Info.versionName;

                if (appVer != null) appVer = appVer.trim();

                Boolean isSystemApp = isSystemApp(packageInfo, pm);

                bundle.putString("APP_VER", appVer);
                bundle.putString("PACKAGE_NAME", pkgName);
                bundle.putBoolean("IS_SYSTEM_APP", isSystemApp);
            } catch (Exception e) {
            }
            appList.add(bundle);
        }
        Log.i(TAG, "getAllAppInfo end");
        return appList;
    }

    /**
     * Returns null when the first lookup of pkgName fails. After that the bundle is always
     * returned; a failure while reading name, icon or version is swallowed and leaves the later
     * fields unset.
     */
    public GDBundle getAppInfo(Context context, String pkgName) {
        final PackageManager pm = mContext.getPackageManager();
        GDBundle bundle;

        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            if (info != null) {
                String[] packageList = pm.getPackagesForUid(info.uid);
                Utils.isTypeSystem(info.uid, packageList);
                bundle = new GDBundle("APP_INFO");
            } else {
                Log.i(TAG, "getAppInfo end");
                return null;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            Log.e(TAG, "fail to getAppInfo exeption");
            Log.i(TAG, "getAppInfo end");
            return null;
        }

        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(pkgName, 0);
            String appName = pm.getApplicationLabel(appinfo).toString();
            String icon_string = Utils.getIconStringByapp(pm, pkgName);
            bundle.putString("APP_NAME", appName);
            bundle.putString("APP_ICON", icon_string);
            PackageInfo package_Info = pm.getPackageInfo(appinfo.packageName, 0);
            String appVer = package_Info.versionName;

            if (appVer != null) appVer = appVer.trim();

            bundle.putString("APP_VER", appVer);
            bundle.putString("PACKAGE_NAME", pkgName);
        } catch (Exception e) {
        }
        return bundle;
    }

}
