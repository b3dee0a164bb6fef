/*
 * Runs a requested set of automatic device checks and sends their combined results to a connected
 * PC through the socket service. The constructor builds the test objects, probes device features
 * on a background thread, and starts a handler thread whose handler collects each test's result
 * message. Initialize must run before StartDiagnosis: it resets the counters and the result
 * buffer, hands the handler to every test and picks how many tests may run at once. StartDiagnosis
 * drops overlapping codes, counts the runnable ones and starts them from a worker thread. When the
 * handler has received that many results, it sends the joined text if the socket is connected;
 * otherwise SendAllTestResult can send it later.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.MobileDoctorMainActivity;
import com.samsung.android.app.mobiledoctor.MobileDoctor_End;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.socket.MobileDoctorSocketService;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileDoctor_AutoManager {
    private static String TAG = "MobileDoctor_AutoManager";
    /**
     * One Runnable instance, reused each time SendAllTestResult starts a new sending thread.
     */
    private SendAllTestResultThread mSendAllTestResultThread = new SendAllTestResultThread();
    private Context mContext = null;
    private List<MobileDoctorBase> mAutoTestList = null;
    /**
     * Moves through TESTING, TEST_FINISHED, SENDING and SEND_FINISHED, and is written from the
     * starter thread, the handler thread and the sending thread.
     */
    private Defines.DiagnosticManagerStatus mStatus = Defines.DiagnosticManagerStatus.NONE;
    private StartAutoTestThread mStartAutoTestThread = new StartAutoTestThread();
    /**
     * Cap on tests started but not yet reported, where -1 means no cap; Initialize replaces this
     * starting value.
     */
    private int mMaxRunningThreadNum = 5;
    /**
     * Tests started whose result message has not been handled yet. The starter thread raises it
     * and the handler lowers it, both while holding this manager's lock.
     */
    private volatile int mCurrentRunningThreadNum;
    private String[] mRequestedAutoTestList;
    /**
     * Number of result messages the handler waits for before it treats the run as finished.
     */
    public static int mTotalCount;
    /**
     * Static so each test can post its result here; every test receives it in Initialize.
     */
    static Handler AutoTestHandler;
    /**
     * Result messages handled so far in the current run, compared against mTotalCount.
     */
    public static int mCurrentIndex;
    /**
     * Stays null until Initialize, so a result message arriving before then would throw in the
     * handler.
     */
    private StringBuilder mTotalResult;
    /**
     * These three counters are only reset in Initialize here.
     */
    public static int mTotalPassCount;
    public static int mTotalFailCount;
    public static int mTotalNaCount;
    /**
     * Feature flags filled in by the probe thread started in the constructor; static so other
     * classes can read them without this instance.
     */
    public static boolean mAmbient = false;
    public static boolean mBT = false;
    public static boolean mWifiOnly = false;
    public static boolean mFingerPrint = false;
    public static boolean mGyro = false;
    public static boolean mHrm = false;
    public static boolean mMagnetic = false;
    public static boolean mWifi = false;
    public static boolean mMst = false;
    public static String serialNum = null;
    /**
     * Only cleared here, in Initialize.
     */
    Map<Integer, String> AutoTestResultMap;
    HandlerThread AutoTestLooperThread;

    public MobileDoctor_AutoManager(Context context) {
        mContext = context;
        mAutoTestList = new ArrayList<MobileDoctorBase>();
        // GetItemIndexByTestCode returns an AutoTestItems ordinal that is used directly as an
        // index into this list, so the order of these adds must match the enum's declaration
        // order, or a code would start the wrong test.
        mAutoTestList.add(new MobileDoctor_Auto_AbnormalHwReset());
        mAutoTestList.add(new MobileDoctor_Auto_AbnormalSwReset());
        mAutoTestList.add(new MobileDoctor_Auto_CpuUsage());
        mAutoTestList.add(new MobileDoctor_Auto_MemoryUsage());
        mAutoTestList.add(new MobileDoctor_Auto_BatteryUsage());
        mAutoTestList.add(new MobileDoctor_Auto_RunningApps());
        mAutoTestList.add(new MobileDoctor_Auto_InstalledApps());
        mAutoTestList.add(new MobileDoctor_Auto_SignalStrength());
        mAutoTestList.add(new MobileDoctor_Auto_AppDefect());
        mAutoTestList.add(new MobileDoctor_Auto_StorageUsage());
        mAutoTestList.add(new MobileDoctor_Auto_BackgroundDataUsage());
        mAutoTestList.add(new MobileDoctor_Auto_FileCount());
        mAutoTestList.add(new MobileDoctor_Auto_CpuBenchmark());
        mAutoTestList.add(new MobileDoctor_Auto_NetworkRegistration());
        mAutoTestList.add(new MobileDoctor_Auto_ModemRecognition());
        mAutoTestList.add(new MobileDoctor_Auto_USIM());
        mAutoTestList.add(new MobileDoctor_Auto_CallDrop());
        mAutoTestList.add(new MobileDoctor_Auto_Wifi());
        mAutoTestList.add(new MobileDoctor_Auto_Bluetooth());
        mAutoTestList.add(new MobileDoctor_Auto_UsbConnection());
        mAutoTestList.add(new MobileDoctor_Auto_FingerPrint());
        mAutoTestList.add(new MobileDoctor_Auto_Gyro());
        mAutoTestList.add(new MobileDoctor_Auto_HRM());
        mAutoTestList.add(new MobileDoctor_Auto_Magnetic());
        mAutoTestList.add(new MobileDoctor_Auto_Gps());
        mAutoTestList.add(new MobileDoctor_Auto_Gps_Network());
        mAutoTestList.add(new MobileDoctor_Auto_Ambient());
        mAutoTestList.add(new MobileDoctor_Auto_Rooting());
        mAutoTestList.add(new MobileDoctor_Auto_Temperature());
        mAutoTestList.add(new MobileDoctor_Auto_Humidity());
        mAutoTestList.add(new MobileDoctor_Auto_Barometer());
        mAutoTestList.add(new MobileDoctor_Auto_BatteryInfo());
        mAutoTestList.add(new MobileDoctor_Auto_BatteryLife());
        mAutoTestList.add(new MobileDoctor_Auto_UV());
        mAutoTestList.add(new MobileDoctor_Auto_WaterProof());
        mAutoTestList.add(new MobileDoctor_Auto_MST());
        mAutoTestList.add(new MobileDoctor_Auto_UfsStatus());
        mAutoTestList.add(new MobileDoctor_Auto_SdcardStatus());
        mAutoTestList.add(new MobileDoctor_Auto_SdcardTrayConnection());
        mAutoTestList.add(new MobileDoctor_Auto_ModemChipset());
        mAutoTestList.add(new MobileDoctor_Auto_SpeakerConnection());
        mAutoTestList.add(new MobileDoctor_Auto_SpeakerStatus());
        mAutoTestList.add(new MobileDoctor_Auto_AppOverheat());
        mAutoTestList.add(new MobileDoctor_Auto_BackgroundBatteryUsage());
        mAutoTestList.add(new MobileDoctor_Auto_AppSluggish());
        mAutoTestList.add(new MobileDoctor_Auto_AttachFail());
        // Probes device features off the calling thread, since the shell commands can be slow.
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The whole feature listing is one string, and each check below is a substring
                // search on it.
                String features = Utils.shellCommand("pm list features");
                if (features.contains("android.hardware.sensor.light")) {
                    mAmbient = true;
                }
                if (features.contains("android.hardware.bluetooth")) {
                    mBT = true;
                }
                if (features.contains("android.hardware.fingerprint")||features.contains("com.sec.feature.fingerprint_manager_service")) {
                    mFingerPrint = true;
                }
                if (features.contains("android.hardware.sensor.gyroscope")) {
                    mGyro = true;
                }
                if (features.contains("android.hardware.sensor.compass")) {
                    mMagnetic = true;
                }
                if (features.contains("android.hardware.wifi")) {
                    mWifi = true;
                }
                if (features.contains(mContext.getResources().getString(R.string.HRM_SPT))) {
                    mHrm = true;
                }
                // The same variable is reused for the output of a second command; the MST and
                // wifi-only checks below search this output, not the feature listing.
                features = Utils.shellCommand(mContext.getResources().getString(R.string.GETPROP));
                if (features.contains(mContext.getResources().getString(R.string.MST_SPT))) {
                    mMst = true;
                }
                if (features.contains("wifi-only")) {
                    mWifiOnly = true;
                }
                // Reads the serial number from the system property named by the resource string.
                serialNum = SystemProperties.get(mContext.getResources().getString(R.string.SerialNum));
                Log.d(TAG, "serialNum :" + serialNum);
            }
        });
        // The thread is not joined, so the flags stay false until it finishes, even if Initialize
        // or the tests run earlier.
        t.start();
        AutoTestResultMap = new HashMap<Integer, String>();
        // The handler runs on its own looper thread, so result messages are handled one at a time
        // in arrival order.
        AutoTestLooperThread = new HandlerThread(TAG);
        AutoTestLooperThread.start();
        AutoTestHandler = new Handler(AutoTestLooperThread.getLooper()) {
            public void handleMessage(Message msg) {
                Log.d(TAG, "msg arrived :" + msg.what);
                StringBuilder outputResult = new StringBuilder();
                Log.d(TAG, "msg.what - " + msg.what + " obj - " + msg.obj);
                mTotalResult.append(((String)msg.obj) + "<*/>");
                mCurrentIndex++;
                synchronized (MobileDoctor_AutoManager.this) {
                    // Freeing a slot lets the capped starter loop launch its next waiting test.
                    mCurrentRunningThreadNum--;
                }
                Log.d(TAG, "AutoItem_currentindex " + mCurrentIndex + "/"
                        + mTotalCount);
                // mTotalCount counts the requested codes that start a test, after duplicates are
                // removed.
                if (mCurrentIndex == mTotalCount) {
                    Log.d(TAG, "Test Finished");
                    mStatus = Defines.DiagnosticManagerStatus.TEST_FINISHED;
                    // The socket service and connection state both come from the main activity's
                    // singleton instance.
                    MobileDoctorSocketService SocketService = MobileDoctorMainActivity
                            .getInstance().getSocketService();
                    boolean isConnected = MobileDoctorMainActivity
                            .getInstance().IsSocketConnected();
                    if (isConnected) {
                        mStatus = Defines.DiagnosticManagerStatus.SENDING;
                        Log.d(TAG, "Test Finished - result = "
                                + mTotalResult.toString());
                        SocketService.sendDataToPc(Integer.toString(5551),
                                mTotalResult.toString());
                        mStatus = Defines.DiagnosticManagerStatus.SEND_FINISHED;
                        // Clearing the buffer after a send leaves SendAllTestResult nothing to
                        // resend.
                        mTotalResult.setLength(0);
                    } else {
                        // Status stays TEST_FINISHED and the buffer is kept, which is the case
                        // SendAllTestResult checks for when sending later.
                        Log.d(TAG, "mSocketConnect is not connected");
                    }
                }
            }

        };
    }

    /**
     * Resets all per-run state and chooses the concurrency cap. When a manual test also exists,
     * the cap follows screen density; otherwise tests run without a cap.
     */
    public void Initialize(boolean bIsExsitManualTest) {
        Log.d(TAG, "Initialize()");
        AutoTestResultMap.clear();
        mTotalCount = 0;
        mRequestedAutoTestList = null;
        mCurrentIndex = 0;
        mTotalResult = new StringBuilder();
        mTotalPassCount = 0;
        mTotalFailCount = 0;
        mTotalNaCount = 0;

        // Closes the end screen left over from an earlier run, if it is still open.
        if (MobileDoctor_End.thisActivity != null) {
            MobileDoctor_End.thisActivity.finish();
        }

        for (MobileDoctorBase AutoTest : mAutoTestList) {
            // Every test, requested or not, is initialized with the shared handler it will report
            // through.
            AutoTest.Initialize(mContext, AutoTestHandler);
        }

        if (bIsExsitManualTest) {
            DisplayMetrics dm = new DisplayMetrics();
            MobileDoctorMainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // For example, DENSITY_XHIGH gives a cap of 30, XXHIGH and XXXHIGH give no cap, and
            // any density not listed falls to the default cap of 5.
            switch (dm.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    mMaxRunningThreadNum = 10;
                    Log.d(TAG, "DisplayMetrics : DENSITY_LOW " + mMaxRunningThreadNum);
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    mMaxRunningThreadNum = 10;
                    Log.d(TAG, "DisplayMetrics : DENSITY_MEDIUM " + mMaxRunningThreadNum);
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    mMaxRunningThreadNum = 20;
                    Log.d(TAG, "DisplayMetrics : DENSITY_HIGH " + mMaxRunningThreadNum);
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    mMaxRunningThreadNum = 30;
                    Log.d(TAG, "DisplayMetrics : DENSITY_XHIGH " + mMaxRunningThreadNum);
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    mMaxRunningThreadNum = -1;
                    Log.d(TAG, "DisplayMetrics : DENSITY_XXHIGH " + mMaxRunningThreadNum);
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    mMaxRunningThreadNum = -1;
                    Log.d(TAG, "DisplayMetrics : DENSITY_XXXHIGH " + mMaxRunningThreadNum);
                    break;
                default:
                    Log.d(TAG, "DisplayMetrics : DisplayMetrics " + mMaxRunningThreadNum);
                    mMaxRunningThreadNum = 5;
                    break;
            }
        } else {
            mMaxRunningThreadNum = -1;
        }
    }

    /**
     * Takes a comma-separated list of test codes. For example, "AE0,AB0,ZZ9" becomes "AE0,ZZ9"
     * after overlap removal, splits into two codes, and mTotalCount ends at 1 because ZZ9 maps to
     * no test.
     */
    public void StartDiagnosis(String testList) {
        Log.d(TAG, "StartDiagnosis()");
        Log.d(TAG, "AutoTestList = " + testList);
        String str = RemoveDuplicatedItems(testList);
        // String.split drops trailing empty strings, so a list left as "AE0,BN1," by overlap
        // removal still yields two codes.
        mRequestedAutoTestList = str.split(",");
        mTotalCount = mRequestedAutoTestList.length;
        for (String code : mRequestedAutoTestList) {
            // Codes with no matching test never start and never report, so they must not be
            // counted, or the handler's finished check would not be reached.
            if (GetItemIndexByTestCode(code) == -1) {
                mTotalCount--;
            }
        }
        // The starter runs on a new thread each call, so this method returns before any test
        // starts.
        new Thread(mStartAutoTestThread).start();
    }

    public Defines.DiagnosticManagerStatus GetStatus() {
        return mStatus;
    }

    /**
     * Resends results held back because the socket was down when the run finished. The send runs
     * on its own thread, and bResult is never changed, so this returns false whether or not a send
     * was started.
     */
    public boolean SendAllTestResult() {
        boolean bResult = false;

        Log.d(TAG, "SendAllTestResult()");

        // Results are held only when status is still TEST_FINISHED and the buffer is non-empty;
        // after a successful send the buffer is cleared, so nothing is sent twice.
        if (mStatus == Defines.DiagnosticManagerStatus.TEST_FINISHED
                && mTotalResult != null && mTotalResult.length() != 0) {
            boolean isConnected = MobileDoctorMainActivity.getInstance().IsSocketConnected();
            if (isConnected) {
                new Thread(mSendAllTestResultThread).start();
            } else {
                Log.d(TAG, "Need to send test result but socket is not connected");
            }
        }

        return bResult;
    }

    /**
     * Drops one code from each pair that maps to the same test, so that test is neither started
     * twice nor counted twice. For example, "AE0,AB0,BN1" becomes "AE0,BN1".
     */
    private String RemoveDuplicatedItems(String Items) {
        String result = Items;
        Log.d(TAG, "RemoveDuplicatedItems - before = " + result);
        // contains matches substrings, and replaceAll removes the code together with a following
        // comma, if any.
        if (result.contains("AE0") && result.contains("AB0"))
            result = result.replaceAll("AB0,?", "");
        if (result.contains("AE1") && result.contains("AB1"))
            result = result.replaceAll("AB1,?", "");
        if (result.contains("AE3") && result.contains("AB3"))
            result = result.replaceAll("AB3,?", "");
        if (result.contains("AB4") && result.contains("AE4"))
            result = result.replaceAll("AE4,?", "");
        if (result.contains("AB5") && result.contains("AD5"))
            result = result.replaceAll("AD5,?", "");
        // Rules apply in order: "AB5,AD5,AG0" first loses AD5 to become "AB5,AG0", then this rule
        // no longer matches, and the next rule removes AG0 because AB5 remains, giving "AB5".
        if (result.contains("AD5") && result.contains("AG0"))
            result = result.replaceAll("AG0,?", "");
        if (result.contains("AB5") && result.contains("AG0"))
            result = result.replaceAll("AG0,?", "");
        if (result.contains("AG3") && result.contains("AQ0"))
            result = result.replaceAll("AQ0,?", "");
        Log.d(TAG, "RemoveDuplicatedItems - after = " + result);

        return result;
    }

    /**
     * Maps a test code, compared without regard to case, to an AutoTestItems ordinal that indexes
     * mAutoTestList; unknown codes give -1.
     */
    private int GetItemIndexByTestCode(String code) {
        int nIndex;

        nIndex = -1;
        // Several codes share one test, as here and for the other multi-code branches;
        // RemoveDuplicatedItems relies on these pairings.
        if ("AE0".equalsIgnoreCase(code) || "AB0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.CPU_USAGE.ordinal();
        } else if ("AE1".equalsIgnoreCase(code) || "AB1".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.MEMORY_USAGE.ordinal();
        } else if ("BN1".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.BATTERY_USAGE.ordinal();
        } else if ("AE3".equalsIgnoreCase(code) || "AB3".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.RUNNING_APPS.ordinal();
        } else if ("AB4".equalsIgnoreCase(code) || "AE4".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.INSTALLED_APPS.ordinal();
        } else if ("AB5".equalsIgnoreCase(code) || "AD5".equalsIgnoreCase(code) || "AG0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.SIGNAL_STRENGTH.ordinal();
        } else if ("AC1".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.APP_DEFECT.ordinal();
        } else if ("AE5".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.STORAGE_USAGE.ordinal();
        } else if ("AE6".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.BACKGROUND_DATA.ordinal();
        } else if ("AE7".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.FILE_COUNT.ordinal();
        } else if ("AE8".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.CPU_BENCHMARK.ordinal();
        } else if ("AG1".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.NW_REGISTRATION_STATE.ordinal();
        } else if ("AG2".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.MODEM_RECOGNITION.ordinal();
        } else if ("AG3".equalsIgnoreCase(code) || "AQ0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.USIM.ordinal();
        } else if ("AG4".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.CALL_DROP.ordinal();
        } else if ("AK0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.WIFI.ordinal();
        } else if ("AL0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.BLUETOOTH.ordinal();
        } else if ("AT0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.USB_CONNECTION.ordinal();
        } else if ("AS0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.FINGER_PRINT.ordinal();
        } else if ("AU0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.GYRO.ordinal();
        } else if ("AX0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.HRM.ordinal();
        } else if ("AZ0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.MAGNETIC.ordinal();
        } else if ("BA0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.GPS.ordinal();
        } else if ("BA1".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.GPS_NETWORK.ordinal();
        } else if ("BD0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.AMBIENT.ordinal();
        } else if ("BF0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.ROOTING.ordinal();
        } else if ("BG0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.TEMPERATURE.ordinal();
        } else if ("BH0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.HUMIDITY.ordinal();
        } else if ("BI0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.BAROMETER.ordinal();
        } else if ("BN0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.BATTERY_INFO.ordinal();
        } else if ("BN2".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.BATTERY_LIFE.ordinal();
        } else if ("BQ0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.UV.ordinal();
        } else if ("BV0".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.MST.ordinal();
        } else if ("AA1".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.ABNORMAL_HW_RESET.ordinal();
        } else if ("AA2".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.ABNORMAL_SW_RESET.ordinal();
        } else if ("CC0".equalsIgnoreCase(code)){
            nIndex = Defines.AutoTestItems.WATERPROOF.ordinal();
        } else if ("CC1".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.UFS_STATUS.ordinal();
        } else if ("CC2".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.SDCARD_STATUS.ordinal();
        } else if ("CC3".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.SDCARD_TRAY_CONNECTION.ordinal();
        } else if ("CC4".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.MODEM_CHIPSET.ordinal();
        } else if ("CC5".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.SPEAKER_CONNECTION.ordinal();
        } else if ("CC6".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.SPEAKER_STATUS.ordinal();
        } else if ("CC7".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.APP_OVERHEAT.ordinal();
        } else if ("CC8".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.BACKGROUND_BATTERY_USAGE.ordinal();
        } else if ("CC9".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.APP_SLUGGISH.ordinal();
        }else if ("AG5".equalsIgnoreCase(code)) {
            nIndex = Defines.AutoTestItems.ATTACH_FAIL.ordinal();
        } else {
            Log.d(TAG, "GetIitemIndexByTestCode() else! ");
        }
        Log.d(TAG, "GetIitemIndexByTestCode() nIndex = " + nIndex + ", code = " + code);

        return nIndex;
    }

    /**
     * Sends the held results on a separate thread, rechecking the connection first because it may
     * have dropped since SendAllTestResult checked it.
     */
    private class SendAllTestResultThread implements Runnable {
        @Override
        public void run() {
            // Each run happens on a new Thread, so preparing a looper here does not meet an
            // existing one.
            Looper.prepare();
            boolean isConnected = MobileDoctorMainActivity.getInstance().IsSocketConnected();
            if (isConnected) {
                MobileDoctorSocketService SocketService = MobileDoctorMainActivity.getInstance().getSocketService();

                mStatus = Defines.DiagnosticManagerStatus.SENDING;
                Log.d(TAG, "Test Finished - result = " + mTotalResult.toString());
                SocketService.sendDataToPc(Integer.toString(5551), mTotalResult.toString());
                mStatus = Defines.DiagnosticManagerStatus.SEND_FINISHED;
                mTotalResult.setLength(0);
            } else {
                Log.d(TAG, "Need to send test result but socket is not connected");
            }
            // loop blocks and keeps this thread alive processing its queue until the looper is
            // quit.
            Looper.loop();
        }
    }

    /**
     * Starts the requested tests, either all at once with short gaps or throttled by the
     * concurrency cap. Results come back later through AutoTestHandler.
     */
    private class StartAutoTestThread implements Runnable {
        @Override
        public void run() {
            int nIndex = 0;
            Looper.prepare();
            mStatus = Defines.DiagnosticManagerStatus.TESTING;
            Log.d(TAG, "StartAutoTestThread()");

            // Reset at the start of every run so the cap counts only this run's tests.
            mCurrentRunningThreadNum = 0;
            // No cap: every known code is started in list order, 100 ms apart.
            if (mMaxRunningThreadNum == -1) {
                for (int i = 0; i < mRequestedAutoTestList.length; i++) {
                    nIndex = GetItemIndexByTestCode(mRequestedAutoTestList[i]);
                    if (nIndex != -1) {
                        // StartDiagnosis only begins the test; its result arrives later as a
                        // message on AutoTestHandler.
                        mAutoTestList.get(nIndex).StartDiagnosis();

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Start tests one by one while fewer than mMaxRunningThreadNum are running
                while (nIndex < mRequestedAutoTestList.length) {
                    // At the cap, nIndex is not advanced, so the same code is retried after each
                    // 100 ms sleep. With a cap of 5, the sixth test waits until the handler has
                    // handled one result.
                    if (mCurrentRunningThreadNum < mMaxRunningThreadNum) {
                        int testCase = GetItemIndexByTestCode(mRequestedAutoTestList[nIndex]);
                        if (testCase != -1) {
                            Log.d(TAG, "Start Auto = " + mRequestedAutoTestList[nIndex]);
                            mAutoTestList.get(testCase).StartDiagnosis();
                            nIndex++;
                            synchronized (MobileDoctor_AutoManager.this) {
                                mCurrentRunningThreadNum++;
                            }
                        } else {
                            // Unknown codes are skipped without taking a slot.
                            nIndex++;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // After all tests are started, this thread stays in its looper instead of ending.
            Looper.loop();
        }
    }
}
