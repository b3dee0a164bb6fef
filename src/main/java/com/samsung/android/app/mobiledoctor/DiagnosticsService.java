/*
 * Runs the device side of a diagnostic session as an Android service. Start intents carry base64
 * string extras, which are decoded into preferences and a few globals. The first start builds the
 * socket server, the device-state backup, the uninstaller and every diagnostic manager, then opens
 * the main screen. Host messages arrive through one listener keyed DIAG_MANAGER and are dispatched
 * by WHAT to the auto, manual or device-info managers, whose callbacks become notifications sent
 * back under that same key. The in-process binder hands those managers to activities and carries
 * the OTP login result, which releases a manual run held back until the operator logs in.
 */
package com.samsung.android.app.mobiledoctor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.ResultCounter;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.core.SocketManager;
import com.samsung.android.app.mobiledoctor.login.ui.login.KOTPLoginActivity;
import com.samsung.android.app.mobiledoctor.login.ui.login.OTPLoginActivity;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableManager;
import com.samsung.android.app.mobiledoctor.manual.smartring.RingManager;
import com.samsung.android.app.mobiledoctor.signpad.mobiledoctor_signpad;
import com.samsung.android.app.mobiledoctor.utils.GdStopWatch;
import com.samsung.android.app.mobiledoctor.utils.Support;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.List;

/**
 * Hub of a session. The PC host starts it over adb with base64 string extras (Utils.fromAdbEsParam);
 * every extra is kept under its own name in GdPreferences. On the first start it creates the managers
 * that the rest of the app reaches through LocalBinder, listens on SERVER_PORT for the host and opens
 * GdMainActivity. The host drives the run through the listener registered under DIAG_MANAGER, whose
 * WHATs are named after the manager calls they make; verdicts and device information go back to the
 * host under the same receiver name.
 */
public class DiagnosticsService extends Service {
    private static final String TAG = "DiagnosticsService";
    /**
     * Every notification this service sends goes out under this name, and the run-control listener
     * is registered under it too.
     */
    private static final String DIAG_MANAGER = "DIAG_MANAGER";

    /** Comma list of DiagCodes that the units report as NA (extra EXCEPT_TEST_LIST). */
    public static String mExceptTestList = null;
    public static String mLastErroStackTrace = null;
    /**
     * Volatile so that a write on one thread is seen by readers on others; uninstallApp clears it
     * before uninstalling.
     */
    private static volatile boolean mWantKeep = false;
    /**
     * Process-wide login state. Each startSession clears it, and only the binder's
     * startDiagnosticsOtpVerified sets it; it decides whether a manual run that needs OTP may
     * start.
     */
    private static volatile boolean mIsOtpLoggedIn = false;

    private final LocalBinder mBinder = new LocalBinder();
    private SocketManager mSocketManager;
    private GdAutoManager mAutoManager;
    private GdManualManager mManualManager;
    private DeviceInfoManager mDeviceInfoManager;
    private GdCpManager mGdCpManager;
    private GdFACMManager mFACMManager;
    private GdTspCmdScheduler mGdTspCmdScheduler;
    private RiskAppManager mRiskAppManager;
    private HearableManager mHearableManager;
    private RingManager mRingManager;
    private GdVoiceRecordingManager mGdVRManager;
    private DeviceStateManager mDeviceStateManager;
    private AppUninstaller mAppUninstaller;
    /**
     * Read from IS_WIRELESS_CONNECTED before the managers are built on the first start. Later
     * starts update this field, but the managers keep the value they were given at creation.
     */
    private boolean mIsWirelessConnected;
    /**
     * True while a manual run is in check mode; it is passed to startNextDiagnosis after each
     * manual result so the next unit runs in the same mode.
     */
    private boolean mIsManualChecking;
    /**
     * Holds {list, localList} of a manual START_DIAGNOSIS that waits for OTP login. Only one is
     * kept, so a later request replaces an earlier one.
     */
    private String[] mPendingManualDiagnosis;

    /** A run is in progress: losing USB must not end the session. */
    public static boolean isWantKeep() {
        return mWantKeep;
    }

    public static void setWantKeep(boolean wantKeep) {
        mWantKeep = wantKeep;
    }

    /**
     * The context is not consulted; the answer is the process-wide flag.
     */
    public static boolean isLoggedIn(Context context) {
        return mIsOtpLoggedIn;
    }

    /**
     * Every start with extras refreshes the preferences, but the session is built only once:
     * mSocketManager stays set after the first start, so later starts only update settings.
     * START_NOT_STICKY means the system does not recreate the service after the process dies until
     * a new start intent arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        if (intent != null && intent.getExtras() != null) {
            keepSessionSettings(intent.getExtras());
        }
        if (mSocketManager == null) {
            startSession();
        }
        return START_NOT_STICKY;
    }

    private void keepSessionSettings(Bundle extras) {
        // Only String extras are kept, each decoded with "" as the fallback and stored under its
        // own key. A later start therefore overwrites the keys it carries, and keys it lacks keep
        // their earlier values.
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String) {
                GdPreferences.set(this, key, Utils.fromAdbEsParam((String) value, ""));
            }
        }
        // The comparison is exact, so "TRUE" or a missing key reads as false.
        mIsWirelessConnected = GdPreferences.get(this, "IS_WIRELESS_CONNECTED", "false").contentEquals("true");
        // Stays null if no EXCEPT_TEST_LIST was ever given.
        mExceptTestList = GdPreferences.get(this, "EXCEPT_TEST_LIST", null);
        // Falls back to the current global, so the list survives a start that has no
        // SELECTED_PARTS_LIST.
        GdGlobal.mSelectedPartsList = GdPreferences.get(this, "SELECTED_PARTS_LIST", GdGlobal.mSelectedPartsList);
        GdGlobal.IS_TARGET_KOREA = GdPreferences.get(this, "TARGET_KOREA", "false").contentEquals("true");
    }

    /**
     * The order matters. Counters and the stopwatch exist before any unit can report, and the
     * device state is backed up before any manager is built. The leaf managers come before the
     * auto and manual managers, and every object the listener calls exists before startServer
     * opens the port. The main activity is launched last.
     */
    private void startSession() {
        // A new session starts logged out, even if the process kept the flag from an earlier
        // session.
        mIsOtpLoggedIn = false;
        // GdGlobal's readers (the TSP calibration unit, the repair checks) need both before any result.
        GdGlobal.mTotalResultCounter = new ResultCounter("TotalResultCounter");
        GdGlobal.mRepairResultCounter = new ResultCounter("RepairResultCounter");
        GdGlobal.mStopWatch = new GdStopWatch();
        GdGlobal.mStopWatch.start();
        // The XML support data is parsed once per process; a later session reuses it.
        if (!Support.instance().wasCompletedParsing())
            Support.instance().ParseXML(this);
        Utils.createDefaultIcon(this);
        mSocketManager = new SocketManager();
        // Registering the listener this early is harmless, because no host message can arrive
        // before startServer below.
        mSocketManager.setHostNotificationListener(DIAG_MANAGER, mRunControlListener);

        mDeviceStateManager = new DeviceStateManager(this);
        // Captures the device state at session start, before any unit changes it; AppUninstaller
        // receives this same instance through its static setter.
        mDeviceStateManager.backupState();
        AppUninstaller.setDeviceStateManager(mDeviceStateManager);
        mAppUninstaller = new AppUninstaller(this);

        // The units look these up while their managers create them.
        mGdCpManager = new GdCpManager(this);
        mFACMManager = new GdFACMManager(this);
        mGdTspCmdScheduler = new GdTspCmdScheduler(this);
        mRiskAppManager = new RiskAppManager(this);
        mHearableManager = new HearableManager(this);
        mRingManager = new RingManager(this);
        mGdVRManager = new GdVoiceRecordingManager(this);

        mDeviceInfoManager = new DeviceInfoManager(this, new DQATasker());
        mDeviceInfoManager.setFACMManager(mFACMManager);
        mDeviceInfoManager.setDeviceInfoListener(mDeviceInfoListener);

        mAutoManager = new GdAutoManager(this, mBinder);
        mAutoManager.initialize();
        // Both managers take the wireless flag right after initialize() and before their status
        // listeners are attached.
        mAutoManager.setWirelessConnected(mIsWirelessConnected);
        mAutoManager.setDiagStatusListener(mAutoDiagStatusListener);

        mManualManager = new GdManualManager(this, mBinder);
        mManualManager.initialize();
        mManualManager.setWirelessConnected(mIsWirelessConnected);
        mManualManager.setDiagStatusListener(mManualDiagStatusListener);

        // The port comes from SERVER_PORT, with "0" when the key is absent. A non-numeric value
        // throws NumberFormatException here, which ends startSession before the receivers are
        // registered and before the main screen opens.
        mSocketManager.startServer(Integer.parseInt(GdPreferences.get(this, "SERVER_PORT", "0")));

        IntentFilter filter = new IntentFilter(Defines.ACTION_SHOW_OTP_ACTIVITY);
        IntentFilter uninstallFilter = new IntentFilter(Defines.ACTION_UNINSTALL_APP);
        // From Android 13 on, a dynamic receiver must be declared exported or not. The OTP
        // receiver is exported but requires WRITE_SECURE_SETTINGS from the sender, while the
        // uninstall receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mSessionReceiver, filter, android.Manifest.permission.WRITE_SECURE_SETTINGS, null, Context.RECEIVER_EXPORTED);
            registerReceiver(mUninstallReceiver, uninstallFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mSessionReceiver, filter, android.Manifest.permission.WRITE_SECURE_SETTINGS, null);
            registerReceiver(mUninstallReceiver, uninstallFilter);
        }

        // FLAG_ACTIVITY_NEW_TASK is required because a service has no task to start an activity
        // into.
        Intent main = new Intent(this, GdMainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        main.putExtra("START_FROM_SERVICE", true);
        main.putExtra("IS_WIRELESS_CONNECTED", mIsWirelessConnected);
        startActivity(main);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Teardown runs only when startSession got as far as creating mSocketManager. The server
     * socket is closed before the server itself is stopped.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        if (mSocketManager != null) {
            unregisterReceiver(mSessionReceiver);
            unregisterReceiver(mUninstallReceiver);
            mSocketManager.stopServerSocket();
            mSocketManager.stopServer();
        }
        super.onDestroy();
    }

    /**
     * Precondition for this method and sendNotification: a session has started, since
     * mSocketManager is created in startSession.
     */
    public boolean addHostNotificationListener(String name, IHostNotificationListener listener) {
        return mSocketManager.setHostNotificationListener(name, listener);
    }

    public int sendNotification(String receiverName, GDNotiBundle msg) {
        return mSocketManager.sendNotification(receiverName, msg);
    }

    /**
     * The check mode is recorded before the start, so the per-unit callback continues in the same
     * mode.
     */
    private void startManualDiagnosis(String list, String localList, boolean checking) {
        mIsManualChecking = checking;
        mManualManager.startDiagnosis(list, localList, checking);
    }

    /**
     * ACTION_SHOW_OTP_ACTIVITY: the PC's broadcast, its extras base64 as at the start, opens the OTP
     * login screen (the KOTP one for TARGET_KOREA). ACTION_UNINSTALL_APP: the login screens give up.
     */
    private final BroadcastReceiver mSessionReceiver = new BroadcastReceiver() {
        // Both receivers end here. The uninstall action is tested first and returns; any other
        // action opens a login screen.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive " + intent.getAction());
            if (Defines.ACTION_UNINSTALL_APP.equals(intent.getAction())) {
                mBinder.uninstallApp(true);
                return;
            }
            // Read from preferences when the broadcast arrives, so the newest TARGET_KOREA value
            // picks the screen.
            boolean korea = GdPreferences.get(context, "TARGET_KOREA", "false").contentEquals("true");
            Intent login = new Intent(context, korea ? KOTPLoginActivity.class : OTPLoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Each extra is read with getString, which gives null for a non-String value, and
                // is decoded the same way as the start extras before it is passed on.
                for (String key : extras.keySet()) {
                    login.putExtra(key, Utils.fromAdbEsParam(extras.getString(key), ""));
                }
            }
            startActivity(login);
        }
    };

    /** ACTION_UNINSTALL_APP from the app's own login screens only. */
    private final BroadcastReceiver mUninstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Delegates so that both actions share one handler; through this receiver's filter
            // only ACTION_UNINSTALL_APP arrives.
            mSessionReceiver.onReceive(context, intent);
        }
    };

    /** One WHAT per manager call that the host drives. DIAG_TYPE is AUTO or MANUAL, lists are comma lists. */
    private final IHostNotificationListener mRunControlListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage msg) {
            String what = msg.getWhat();
            String list = msg.getString("DIAG_LIST", "");
            // DIAG_LIST defaults to "" and DIAG_TYPE defaults to AUTO; any DIAG_TYPE other than
            // exactly "AUTO" counts as manual.
            boolean isAuto = msg.getString("DIAG_TYPE", "AUTO").contentEquals("AUTO");
            Log.i(TAG, "run control " + what);
            // Each paired WHAT tests isAuto first, so the plain branch that follows it is the
            // manual path.
            if ("GET_DIAG_UNIT_INFO".equals(what)) {
                sendNotification(DIAG_MANAGER, new GDNotiBundle("DIAG_UNIT_INFO")
                        .putString("AUTO_NORMAL_UNITS", mAutoManager.getDiagUnitInfo())
                        .putString("AUTO_LOCAL_UNITS", mAutoManager.getLocalDiagUnitInfo())
                        .putString("MANUAL_NORMAL_UNITS", mManualManager.getDiagUnitInfo())
                        .putString("MANUAL_LOCAL_UNITS", mManualManager.getLocalDiagUnitInfo()));
            } else if ("START_DIAGNOSIS".equals(what) && isAuto) {
                // An auto start is never held back for OTP.
                mAutoManager.startDiagnosis(list, false);
            } else if ("START_DIAGNOSIS".equals(what)) {
                String localList = msg.getString("LOCAL_DIAG_LIST", "");
                // Joining and splitting lets one check cover both lists. For example, list "A,B"
                // with localList "" gives {"A","B"}, because split drops the trailing empty
                // string. If a profile needs OTP and no login has happened, the run is parked and
                // later started by startDiagnosticsOtpVerified.
                if (!mIsOtpLoggedIn && mManualManager.hasOtpRequiredProfile((list + "," + localList).split(","))) {
                    Log.i(TAG, "manual diagnosis waits for the OTP login");
                    mPendingManualDiagnosis = new String[] {list, localList};
                } else {
                    startManualDiagnosis(list, localList, false);
                }
            } else if ("START_LOCAL_DIAGNOSIS".equals(what)) {
                // Local diagnosis has only an auto path, whatever DIAG_TYPE says.
                mAutoManager.startLocalDiagnosis(list);
            } else if ("CHECK_DIAGNOSIS".equals(what) && isAuto) {
                mAutoManager.checkDiagnosis(list);
            } else if ("CHECK_DIAGNOSIS".equals(what)) {
                // Set here directly, so the units that follow through the manual callback also run
                // as checks.
                mIsManualChecking = true;
                mManualManager.checkDiagnosis(list);
            } else if ("STOP_DIAGNOSIS".equals(what)) {
                // A stop always goes to the auto manager, whatever DIAG_TYPE says.
                mAutoManager.stopDiagnosis(list);
            } else if ("CANCEL_DIAGNOSIS".equals(what) && isAuto) {
                mAutoManager.cancelDiagnosis();
            } else if ("CANCEL_DIAGNOSIS".equals(what)) {
                mManualManager.cancelDiagnosis();
            } else if ("SEND_NOT_TEST_DISABLE_RESULT".equals(what)) {
                // A fresh bundle is built for each request.
                mManualManager.sendNotTestDisableResult(DiagnosticsService.this, mDeviceInfoManager,
                        new GDBundle("NOT_TEST_DISABLE_BUNDLE"));
            } else if ("GRAP_DEVICE_INFO".equals(what)) {
                mDeviceInfoManager.grapDeviceInfo();
            } else if ("START_SIGNPAD".equals(what)) {
                startActivity(new Intent(DiagnosticsService.this, mobiledoctor_signpad.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if ("SEND_RESULT_TO_SERVER".equals(what)) {
                // Stores the result, gm result, running time and end time in preferences before
                // the upload screen opens with SEND_RESULT_TO_SERVER "T".
                GdPreferences.set(DiagnosticsService.this, "TEST_RESULT", GdGlobal.getTestResult());
                GdPreferences.set(DiagnosticsService.this, "GM_TEST_RESULT", GdGlobal.getGmTestResult());
                GdPreferences.set(DiagnosticsService.this, "TOTAL_TIME", GdGlobal.getRunningTime());
                GdPreferences.set(DiagnosticsService.this, "TEST_END_TIME", GdGlobal.getTestEndTime());
                startActivity(new Intent(DiagnosticsService.this, MobileDoctorSendResult.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("SEND_RESULT_TO_SERVER", "T")
                        .putExtra("IS_WIRELESS_CONNECTED", mIsWirelessConnected));
            } else if ("UNINSTALL_APP".equals(what)) {
                // An uninstall requested by the host passes byUser false; the broadcast path
                // passes true.
                mBinder.uninstallApp(false);
            } else {
                // An unknown WHAT is only logged; nothing is sent back.
                Log.w(TAG, "run control ignored: " + what);
            }
        }
    };

    /**
     * Forwards each auto verdict as PROGRESS_DIAG_FINISHED with DIAG_TYPE AUTO. Unlike the manual
     * listener, nothing here starts the next unit.
     */
    private final IAutoDiagStatusListener mAutoDiagStatusListener = new IAutoDiagStatusListener() {
        @Override
        public void OnProgressAutoDiagFinished(String diagCode, Defines.ResultType result) {
            sendNotification(DIAG_MANAGER, new GDNotiBundle("PROGRESS_DIAG_FINISHED").putString("DIAG_CODE", diagCode)
                    .putString("DIAG_TYPE", "AUTO").putString("RESULT", result.getString()));
        }

        @Override
        public void OnAllAutoDiagFinished() {
            sendNotification(DIAG_MANAGER, new GDNotiBundle("ALL_DIAG_FINISHED").putString("DIAG_TYPE", "AUTO"));
        }
    };

    private final IManualDiagStatusListener mManualDiagStatusListener = new IManualDiagStatusListener() {
        @Override
        public void OnProgressManualDiagFinished(String diagCode, Defines.ResultType result) {
            sendNotification(DIAG_MANAGER, new GDNotiBundle("PROGRESS_DIAG_FINISHED").putString("DIAG_CODE", diagCode)
                    .putString("DIAG_TYPE", "MANUAL").putString("RESULT", result.getString()));
            // The manual run is chained here: after the host is notified, the next unit starts in
            // the current checking mode, with the finished code passed along.
            mManualManager.startNextDiagnosis(mIsManualChecking, diagCode, false, null);
        }

        @Override
        public void OnAllManualDiagFinished() {
            sendNotification(DIAG_MANAGER, new GDNotiBundle("ALL_DIAG_FINISHED").putString("DIAG_TYPE", "MANUAL"));
        }
    };

    /**
     * Each device-info callback becomes one notification, and the hint it received is passed
     * through unchanged.
     */
    private final IDeviceInfoListener mDeviceInfoListener = new IDeviceInfoListener() {
        @Override
        public void OnDeviceInfoCompleted(String deviceInfo, String smartManagerVersion, int hint) {
            sendNotification(DIAG_MANAGER, new GDNotiBundle("DEVICE_INFO_COMPLETED").putString("DEVICE_INFO", deviceInfo)
                    .putString("SMARTMANAGER_VERSION", smartManagerVersion).setHint(hint));
        }

        @Override
        public void OnAppInfoCompleted(List<GDBundle> appInfoList, int hint) {
            sendNotification(DIAG_MANAGER, new GDNotiBundle("APP_INFO_COMPLETED")
                    .putBundleList("APP_INFO_LIST", appInfoList).setHint(hint));
        }

        @Override
        public void OnBigDataCompleted(String bigData, int hint) {
            sendNotification(DIAG_MANAGER, new GDNotiBundle("BIG_DATA_COMPLETED").putString("BIG_DATA", bigData).setHint(hint));
        }

        @Override
        public void OnFotaInfoCompleted(String fotaUpdate, int hint) {
            sendNotification(DIAG_MANAGER, new GDNotiBundle("FOTA_INFO_COMPLETED").putString("FOTA_UPDATE", fotaUpdate).setHint(hint));
        }

        @Override
        public void OnSvcAgentInfoCompleted(String sgdType, String changeList, int hint) {
            sendNotification(DIAG_MANAGER, new GDNotiBundle("SVC_AGENT_INFO_COMPLETED").putString("SGD_TYPE", sgdType)
                    .putString("SGD_CHANGELIST", changeList).setHint(hint));
        }
    };

    /**
     * Serves in-process clients and forwards to this service's fields, so every call assumes
     * startSession has run.
     */
    public class LocalBinder extends Binder {
        public int sendNotification(String receiverName, GDNotiBundle msg) {
            return DiagnosticsService.this.sendNotification(receiverName, msg);
        }

        public boolean addHostNotificationListener(String name, IHostNotificationListener listener) {
            return DiagnosticsService.this.addHostNotificationListener(name, listener);
        }

        /**
         * The key and IV are passed straight to SocketManager.
         */
        public void setEncKey(byte[] key, byte[] iv) {
            mSocketManager.setEncKey(key, iv);
        }

        public void uninstallApp(boolean byUser) {
            Log.i(TAG, "uninstallApp byUser=" + byUser);
            // wantKeep is cleared first, so a loss of connection during uninstall is not taken for
            // a run in progress.
            setWantKeep(false);
            mAppUninstaller.uninstallApp();
        }

        public HearableManager getHearableManager() {
            return mHearableManager;
        }

        public RingManager getRingManager() {
            return mRingManager;
        }

        public GdCpManager getGdCpManager() {
            return mGdCpManager;
        }

        public GdFACMManager getFACMManager() {
            return mFACMManager;
        }

        public GdTspCmdScheduler getGdTspCmdScheduler() {
            return mGdTspCmdScheduler;
        }

        public RiskAppManager getRiskAppManager() {
            return mRiskAppManager;
        }

        /**
         * Recording runs in the same GdVoiceRecordingManager that getGdVRManager returns, so
         * callers can stop it through that.
         */
        public void startVoiceRecording() {
            mGdVRManager.startRecordVoice();
        }

        public GdVoiceRecordingManager getGdVRManager() {
            return mGdVRManager;
        }

        public void updateBudsInfo(GDBundle bundle) {
            mDeviceInfoManager.grapBudsDeviceInfo(bundle);
        }

        public void updateSmartRingInfo(GDBundle bundle) {
            mDeviceInfoManager.grapSmartRingDeviceInfo(bundle);
        }

        public void logVersion() {
            Log.i(TAG, "version " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        }

        public boolean isOTPLoggedIn() {
            return mIsOtpLoggedIn;
        }

        /** The login screen verified the operator: the manual run that waited for it starts. */
        public void startDiagnosticsOtpVerified() {
            mIsOtpLoggedIn = true;
            // The flag is set before the pending run starts, so it passes the OTP check. The
            // pending run is taken and cleared first so it starts at most once; with nothing
            // pending, only the flag changes.
            String[] pending = mPendingManualDiagnosis;
            mPendingManualDiagnosis = null;
            if (pending != null) {
                startManualDiagnosis(pending[0], pending[1], false);
            }
        }

        public void recreateManualDiag(String diagCode) {
            // Restarts the given unit through startNextDiagnosis with the recreate flag and no
            // finished code, keeping the current checking mode.
            mManualManager.startNextDiagnosis(mIsManualChecking, null, true, diagCode);
        }
    }
}
