/*
 * Runs a fixed series of current-draw measurements (three panel backlight levels, looping video
 * playback, one web page in the browser, and screen-off sleep) and reports each scenario's average
 * to the diagnostics host. A single Handler drives the series. Each message code is a step: the
 * handler stores it in the static _currentStep, performs the step, and posts the next one.
 * Measuring steps give a capture job to the bound MeasureCurrentService, then wait for the
 * matching _UI message with the samples, which arrives through the handler given to that service.
 * preInit saves and overrides device settings before the run, and postInit, called from onDestroy,
 * writes them back. STEP_FINISH deletes the cache folder and resets the static averages.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.AppDetailUsageReplica;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.CustomProgressDialog;
import com.samsung.android.app.mobiledoctor.utils.GdAESCBC;
import com.samsung.android.app.mobiledoctor.utils.MeasureCurrentService;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.gdproxy.SEPVerManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import com.samsung.android.compat.SemCompat;

public class MobileDoctor_Manual_ScenCurrentTest extends MobileDoctorBaseActivity {
    private static String TAG = MobileDoctor_Manual_ScenCurrentTest.class.getSimpleName();

    Button btn_start;
    View maskview;
    Context mContext;
    TextView tv_bright_result, tv_mp4_result, tv_webpage_result, tv_sleep_result, tv_notice;
    /**
     * One dialog is shared by every instance because the field is static; startLoading creates it
     * only while it is null, and endLoading dismisses it and nulls it so the next startLoading
     * builds a fresh one.
     */
    public static CustomProgressDialog loadingDialog;
    /**
     * Set by getFileCheck and read later by measureCurrentVideo, measureCurrentWebPage and
     * STEP_FINISH, so STEP_FILE_CHECK has to have run before any of those steps.
     */
    private static File cacheFolderPath;
    AlertDialog noticeDialog;
    VideoView mVideoView;

    PowerManager.WakeLock mWakeLock;
    PowerManager.WakeLock mPartialWakeLock;
    private MediaPlayer mMediaPlayer;
    GdAESCBC mAESManager;
    private KeyguardManager mKeyguardManager;

    // candidate brightness nodes, tried in order
    private static final String[] BrightnessNodeArr = {
            "/sys/class/backlight/panel0-backlight/brightness",
            "/sys/class/leds/lcd-backlight/brightness",
            "/sys/class/backlight/lcd-bl/brightness",
            "/sys/class/backlight/msmfb_bl0/brightness",
            "/sys/class/backlight/panel/brightness",
    };
    /**
     * Matches the last entry of BrightnessNodeArr, which is also what fallback index 4 in
     * getSupportBrightnessNode selects; onCreate overwrites it with the probed node.
     */
    private static String mBrightnessNode = "/sys/class/backlight/panel/brightness";

    public static final String SEM_AIR_COMMAND_ENABLE_FLOATING_ICON = "air_cmd_use_minimized";

    final String SamsungVideoPackageName = "com.samsung.android.video";
    final String MoviePlayerClassName = String.format("%s.player.activity.MoviePlayer", SamsungVideoPackageName);
    final String SBrowserPackageName = "com.sec.android.app.sbrowser";
    final String SBrowserClassName = String.format("%s.SBrowserMainActivity", SBrowserPackageName);
    /**
     * In this class measureCurrentWebPage is only called with index 0, so only the first address
     * is ever opened.
     */
    final String[] WEBPAGEArr = {"www.linkedin.com", "www.bing.com", "www.wikipedia.org"};

    /**
     * Step numbers serve as Handler message codes and also as startActivityForResult request
     * codes. Each measuring step is followed numerically by its _UI step, which onActivityResult
     * relies on when it advances _currentStep by one to skip a scenario.
     */
    public static final int STEP_FILE_CHECK = 0;
    public static final int STEP_SETTINGS_CHECK = 1;
    public static final int STEP_PRE_BRIGHTNESS = 2;
    public static final int STEP_BRIGHTNESS_1 = 3;
    public static final int STEP_BRIGHTNESS_1_UI = 4;
    public static final int STEP_BRIGHTNESS_2 = 5;
    public static final int STEP_BRIGHTNESS_2_UI = 6;
    public static final int STEP_BRIGHTNESS_3 = 7;
    public static final int STEP_BRIGHTNESS_3_UI = 8;
    public static final int STEP_PRE_VIDEO = 9;
    public static final int STEP_VIDEO = 10;
    public static final int STEP_VIDEO_UI = 11;
    public static final int STEP_PRE_WEBPAGE = 12;
    public static final int STEP_WEBPAGE_1 = 13;
    public static final int STEP_WEBPAGE_1_UI = 14;
    public static final int STEP_SLEEP = 15;
    public static final int STEP_SLEEP_UI = 16;
    /**
     * The result steps are numbered apart from the measuring steps and are reached only from
     * STEP_SLEEP_UI.
     */
    public static final int STEP_SEND_RESULT = 30;
    public static final int STEP_FINISH = 31;

    public static final int STEP_SCREEN_ROTATION = 100;

    /**
     * Static, so it outlives a recreated activity. onCreate passes it to mySetContentView to pick
     * the layout, the handler overwrites it with every message it handles, and only STEP_FINISH
     * sets it back to STEP_FILE_CHECK.
     */
    private static int _currentStep = STEP_FILE_CHECK;

    static List<GDBundle> measuredInfoList = new ArrayList<GDBundle>();
    /**
     * Collects one sub-bundle per finished scenario plus the summary list, and STEP_SEND_RESULT
     * sends it as a whole; being static, it is not rebuilt when the activity is recreated.
     */
    static GDNotiBundle notiBundle = new GDNotiBundle("SCEAN_CURR_DETAILS");

    /**
     * -1 marks a scenario that has not been measured yet; setTestUI and the summary format it with
     * %.2f, so it shows as "-1.00".
     */
    static double currentAvgBrightness = -1;
    static double currentAvgVideo = -1;
    static double currentAvgWebPage = -1;
    static double currentAvgSleep = -1;
    /**
     * One slot per backlight level, filled by STEP_BRIGHTNESS_1_UI to _3_UI; a slot whose message
     * had no data stays 0.0 and still counts in the average.
     */
    static double[] avgBrightnessArr = new double[3];

    /**
     * Cleared when starting video playback or launching the browser throws; onActivityResult reads
     * it to decide between skipping the step and restarting the brightness series.
     */
    public boolean isSystemAppExist = true;

    boolean bSentResult = false;
    boolean isTimeOver = false;
    /**
     * tryCount is shared by getFileCheck and measureCurrentWebPage, and only the OK button of a
     * retry dialog sets it back to 0.
     */
    final int TRY_MAX = 3;
    int tryCount = 0;

    MeasureCurrentService mBoundService;
    PowerManager mPowerManager = null;
    AudioManager mAudioManager = null;
    /**
     * This and the fields through mOriginalScreenSaverMode hold what preInit read before
     * overriding a setting, so that postInit can write the original back.
     */
    private int beforeAutoRotation;
    private int mBrightMode = 1;
    private int mBrightness = 255;
    private int mBlueLightFilter = 0;
    int mFloatingIcon = 0;
    private boolean mBeforeAirplaneMode = false;
    /**
     * Set as the very first action of preInit so that onDestroy restores settings even if preInit
     * stops part-way; it stays false when onCreate finishes early with NA or NS, so nothing is
     * restored then.
     */
    private boolean mSettingsSaved = false;
    /**
     * Guards doUnbindService, so unbindService is only called after bindService has been called on
     * this instance.
     */
    private boolean mMeasureSvcBindCalled = false;
    private String beforeScreenTimeout = "";
    private int beforeVolume;
    private WifiManager wifiManager;
    int mOriginalAODMode = 0;
    int mOriginalScreenSaverMode = 0;

    // using third party removal
    private List<String> mThirdAppPackageNameList;

    public int level = 0;

    /**
     * Becomes true only after onServiceConnected obtained a non-null service and handed it
     * mHandler; STEP_VIDEO keeps reposting itself every second until it is true.
     */
    private boolean mMeasureSvcIsBound = false;
    private ServiceConnection mMeasureServiceConnection = new ServiceConnection() {
        // Gives the service this activity's mHandler, which is the route by which measured results
        // come back as _UI step messages.
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("MeasureService", "service Connected");

            try {
                MeasureCurrentService.LocalBinder binder = (MeasureCurrentService.LocalBinder) service;
                mBoundService = binder.getService();
                if (mBoundService != null) {
                    mBoundService.setHandler(mHandler);
                    mMeasureSvcIsBound = true;
                } else {
                    Log.e("MeasureService", "Service is not bound successfully");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service is unexpectedly lost.
            Log.i("MeasureService", "service Disconnected");
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // When the base class reports it handled creation, none of the setup below runs, so no
        // settings are saved and no service is bound.
        if (handleOnCreate()) {
            return;
        }

        Log.e(TAG, "onCreate");
        // The checks run in order: an excepted diag code reports NA, a wireless connection reports
        // NS, and only otherwise does the test set up; either early finish leaves mSettingsSaved
        // false.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "isExceptedTest NA");
            setGdResult(Defines.ResultType.NA);
            finish();
        } else if (isWirelessConnected()) {
            Log.i(TAG, "isWirelessConnected NS");
            setGdResult(Defines.ResultType.NS);
            finish();
        } else {
            mContext = this;
            try {
                mAESManager = new GdAESCBC();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Binding starts here, well before the video step needs the service; the brightness
            // steps call mBoundService directly, and a null service there only gets logged inside
            // measureCurrentBrightness.
            doBindService();

            mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // A locked keyguard is only logged; the test goes on without unlocking the device.
            if (mKeyguardManager.isKeyguardLocked()) {
                boolean lockSecureStatus = mKeyguardManager.isKeyguardLocked();
                Log.i(TAG, "Plz Unlock the device (lockSecureStatus) : " + lockSecureStatus);
            }

            // Uses the static step, so an activity recreated during STEP_PRE_VIDEO or STEP_VIDEO
            // gets the video layout and resumes playback.
            mySetContentView(_currentStep);
            // preInit needs mContext and mAudioManager, which are assigned above, so it must stay
            // after them.
            preInit();
            Utils.setFullScreen(this, false);

            // Probing writes 109 to each candidate node it tests, so the panel backlight changes
            // as a side effect of this call.
            mBrightnessNode = BrightnessNodeArr[getSupportBrightnessNode()];
            Log.w(TAG, "Available node is " + mBrightnessNode);
            mThirdAppPackageNameList = getThirdAppPackageName();
        }
    }

    private void mySetContentView(final int currentStep) {
        Log.i(TAG, "mySetContentView  " + currentStep);
        // Entering the video steps posts STEP_VIDEO after one second; that message is what
        // continues the series after STEP_PRE_VIDEO changes the orientation, because
        // STEP_PRE_VIDEO posts no follow-up itself.
        if (currentStep == STEP_PRE_VIDEO || currentStep == STEP_VIDEO) {
            setContentView(R.layout.scen_current_test1);
            TextView tv_sequence = findViewById(R.id.tv_sequence);
            tv_sequence.setVisibility(View.GONE);
            mHandler.sendEmptyMessageDelayed(STEP_VIDEO, 1000);
        } else {
            setContentView(R.layout.scen_current_test);
            init();
        }
    }

    /**
     * Keeps packages without FLAG_SYSTEM whose names start with none of the listed prefixes and
     * that are not this app. For example, a user-installed "org.example.game" is kept, while
     * "com.sec.foo" is dropped by prefix.
     */
    private List<String> getThirdAppPackageName() {
        List<String> appPkgNameList = new ArrayList<>();
        List<ApplicationInfo> applicationInfoList = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : applicationInfoList) {
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM &&
                (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 1 &&
                !appInfo.packageName.startsWith("sec_container") && !appInfo.packageName.startsWith("com.samsung") && !appInfo.packageName.startsWith("com.sec") &&
                !appInfo.packageName.equalsIgnoreCase("com.samsung.android.app.mobiledoctor")) {
                appPkgNameList.add(appInfo.packageName);
            }
        }
        return appPkgNameList;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (handleOnResume()) {
            return;
        }

        Log.i(TAG, "onResume");
    }

    /**
     * Binds the result views, resets all four labels to "Ready", and wires the start button;
     * setTestUI then writes the text for the current step.
     */
    public void init() {
        Log.i(TAG, "INIT");
        btn_start = (Button)findViewById(R.id.btn_start);
        maskview = findViewById(R.id.maskview);

        tv_bright_result = (TextView)findViewById(R.id.tv_bright_info);
        tv_bright_result.setText("Ready");
        tv_mp4_result = (TextView)findViewById(R.id.tv_mp4_info);
        tv_mp4_result.setText("Ready");
        tv_webpage_result = (TextView)findViewById(R.id.tv_webpage_info);
        tv_webpage_result.setText("Ready");
        tv_sleep_result = (TextView)findViewById(R.id.tv_sleep_info);
        tv_sleep_result.setText("Ready");
        tv_notice = (TextView)findViewById(R.id.tv_notice);

        // Starting is only possible from the first step; at any later step the run is already
        // under way and the button stays disabled.
        if (_currentStep == STEP_FILE_CHECK) {
            btn_start.setEnabled(true);
        } else {
            btn_start.setEnabled(false);
        }
        Log.i(TAG, "_currentStep : " + _currentStep);
        setTestUI(_currentStep); //update UI
        btn_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // A click posts whatever step is current, so after a restart to
                    // STEP_PRE_BRIGHTNESS the button would resume there and not at the file check.
                    mHandler.sendEmptyMessage(_currentStep);
                    btn_start.setEnabled(false);
                } catch (SecurityException e) {
                    Log.i(TAG, e.toString());
                }
            }
        });
    }

    private void preInit() {
        mSettingsSaved = true;
        try {
            // The timeout is read through the shell as text and kept as a string; postInit trims
            // it and parses it as an integer.
            String[] cmd = {"sh", "-c", "settings get system screen_off_timeout"};
            beforeScreenTimeout = Utils.shellCommand(cmd);
            Log.i(TAG, "beforeScreenTimeout : " + beforeScreenTimeout);
            beforeAutoRotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            // Auto-rotation is switched off so that Utils.rotateScreen in the brightness, video
            // and web steps controls the orientation.
            if (beforeAutoRotation == 1) {
                Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            }

            String[] cmd1 = {"sh", "-c", "echo 1 > /sys/class/power_supply/battery/batt_slate_mode"};
            String ret = Utils.shellCommand(cmd1);
            Log.i(TAG, ret);
            // 15 * 60 * 1000 = 900000 ms, long enough that the screen does not turn off during the
            // 20 and 60 unit capture jobs.
            setScreenOffTimeOut(15 * 60 * 1000);
            beforeVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Music volume is set to 30% of the maximum, truncated; for example, a maximum of 15
            // gives (int) 4.5 = 4.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.3), AudioManager.FLAG_SHOW_UI);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }

        mBrightMode = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        mBrightness = Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);

        Log.e(TAG, "before Brightness = " + mBrightness);
        // Manual mode stops automatic brightness from changing the level while the panel node is
        // written directly.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        mBlueLightFilter = Settings.System.getInt(getContentResolver(), "blue_light_filter", 0);
        mFloatingIcon = Settings.System.getInt(getContentResolver(), SEM_AIR_COMMAND_ENABLE_FLOATING_ICON, 0);

        if (mBlueLightFilter == 1) {
            Settings.System.putInt(getContentResolver(), "blue_light_filter", 0);
        }

        // The prior airplane state is recorded first so that postInit only turns airplane mode off
        // when it was off before the test.
        mBeforeAirplaneMode = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        boolean isFilghtMode = Utils.setAirplaneMode(mContext, true);
        Log.i(TAG, "isFilghtMode = " + isFilghtMode);

        // AOD is switched off only when it was on, and mOriginalAODMode records that, so postInit
        // restores it only in that case.
        if (Settings.System.getInt(mContext.getContentResolver(), "aod_mode", 0) == 1) {
            mOriginalAODMode = 1;
            Settings.System.putInt(mContext.getContentResolver(), "aod_mode", 0);
        } else {
            mOriginalAODMode = 0;
        }

        // Same pattern as AOD: the screensaver is disabled only when it was enabled, and the flag
        // drives its restore.
        if (Settings.Secure.getInt(mContext.getContentResolver(), "screensaver_enabled", 0) == 1) {
            mOriginalScreenSaverMode = 1;
            Settings.Secure.putInt(mContext.getContentResolver(), "screensaver_enabled", 0);
        } else {
            mOriginalScreenSaverMode = 0;
        }
    }

    private void setScreenOffTimeOut(long timeOut) {
        Log.i(TAG, "setScreenOffTimeOut : " + timeOut);
        try {
            // Writes to SCREEN_OFF_TIMEOUT; a failure such as a missing write permission is
            // printed and the old timeout stays in effect.
            Settings.System.putLong(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes preInit. The shell and parsing steps sit in a try block, and the settings writes
     * after it run even if those fail.
     */
    private void postInit() {
        try {
            Log.i(TAG, "postInit");
            String[] cmd = {"sh", "-c", "echo 0 > /sys/class/power_supply/battery/batt_slate_mode"};
            String ret = Utils.shellCommand(cmd);
            Log.i(TAG, ret);
            Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, beforeAutoRotation);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, beforeVolume, AudioManager.FLAG_SHOW_UI);
            // This is the last statement of the try, so if beforeScreenTimeout is empty or not a
            // number only the timeout restore is lost; the NumberFormatException is logged.
            setScreenOffTimeOut(Integer.parseInt(beforeScreenTimeout.trim()));
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }

        Settings.System.putInt(getContentResolver(),SEM_AIR_COMMAND_ENABLE_FLOATING_ICON, mFloatingIcon);
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mBrightMode);
        Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, mBrightness);
        Settings.System.putInt(getContentResolver(), "blue_light_filter", mBlueLightFilter);

        // Airplane mode is turned off only when it was off before preInit forced it on; the call
        // is issued twice in a row.
        if (!mBeforeAirplaneMode) {
            Utils.setAirplaneMode(mContext, false);
            Utils.setAirplaneMode(mContext, false);
        }

        if (mOriginalAODMode == 1) {
            Settings.System.putInt(mContext.getContentResolver(), "aod_mode", mOriginalAODMode);
        }

        if (mOriginalScreenSaverMode == 1) {
            Settings.Secure.putInt(mContext.getContentResolver(), "screensaver_enabled", mOriginalScreenSaverMode);
        }
    }

    /**
     * Deletes the directory's files and subdirectories depth-first and then the directory itself.
     * Any exception, including one from a missing file list, is logged and stops the walk.
     */
    public void DeleteFiles(String strPath) {
        try {
            Log.i(TAG, "DeleteFiles :" + strPath);
            File dirFile = new File(strPath);
            File[] fileList = dirFile.listFiles();

            // A directory that does not exist is left alone.
            if (!dirFile.exists()) return;
            for (File tempFile : fileList) {
                if (tempFile.isDirectory()) {
                    DeleteFiles(tempFile.getAbsolutePath());
                } else {
                    tempFile.delete();
                }
            }
            dirFile.delete();
        } catch (Exception e) {
            Log.e(TAG, "DeleteFiles exception");
            e.printStackTrace();
        }
    }

    /**
     * Writes the system brightness setting. If it already holds the target, value - 1 is written
     * first, so that the final write is a change: for example, target 109 with stored 109 writes
     * 108, waits 50 ms, then writes 109.
     */
    private void setBrightness(int value) {
        try {
            int currentValue = Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            if (value == currentValue) {
                Log.i(TAG, "already setted " + value);
                Log.i(TAG, "set " + (value-1));
                Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (value-1));
            }
        } catch (Settings.SettingNotFoundException e) {

        }

        Log.i(TAG, "set " + value);
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
    }

    // mode 0: result layout, 1: mask layout without video, 2: video layout
    private void showMask(int mode) {
        Log.i(TAG, "showMask  : " + mode);
        // Mode 1 reuses the video layout with the VideoView hidden, so only the mask covers the
        // screen during the brightness steps.
        if (mode == 1) {
            setContentView(R.layout.scen_current_test1);
            VideoView mVideoView2 = (VideoView) findViewById(R.id.Videoview);
            mVideoView2.setVisibility(View.GONE);
        } else if (mode == 0) {
            setContentView(R.layout.scen_current_test);
            btn_start = (Button)findViewById(R.id.btn_start);

            if (_currentStep == STEP_FILE_CHECK) {
                btn_start.setEnabled(true);
            } else {
                btn_start.setEnabled(false);
            }
            tv_bright_result = (TextView)findViewById(R.id.tv_bright_info);
            tv_mp4_result = (TextView)findViewById(R.id.tv_mp4_info);
            tv_webpage_result = (TextView)findViewById(R.id.tv_webpage_info);
            tv_sleep_result = (TextView)findViewById(R.id.tv_sleep_info);
            tv_notice = (TextView)findViewById(R.id.tv_notice);
        } else if (mode == 2) {
            setContentView(R.layout.scen_current_test1);
            TextView tv_sequence = findViewById(R.id.tv_sequence);
            tv_sequence.setVisibility(View.GONE);

            mVideoView = (VideoView) findViewById(R.id.Videoview);
        }
    }

    /**
     * Arithmetic mean of the array; a null or empty array returns 0. For example, {100, 200, 300}
     * gives 600 / 3 = 200, and {120, 0, 180} gives 100, because an unfilled slot counts as 0.
     */
    private double getAverage(double arr[]) {
        double total = 0;
        if (arr != null && arr.length != 0) {
            for (int i = 0; i < arr.length; i++) {
                Log.i(TAG, "arr [" + i + "]=" + arr[i]);
                total += arr[i];
            }
            Log.i(TAG, "total : " + total / (double) arr.length);
            total = total / (double) arr.length;
        }
        return total;
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Queued steps are dropped before anything else is torn down, so no step can run against
        // an unbound service or restored settings.
        mHandler.removeCallbacksAndMessages(null);
        if (noticeDialog != null && noticeDialog.isShowing()) {
            noticeDialog.dismiss();
        }
        doUnbindService();
        releasePartialWakeLock();
        // Settings are restored only if preInit started, which the early NA and NS exits in
        // onCreate never reach.
        if (mSettingsSaved) {
            postInit();
        }
        super.onDestroy();
    }

    protected void sendResult(boolean isPass){
        // Returns at once once bSentResult is set and does nothing for a failure; for a pass it
        // formats the averages to two decimals, and any formatting exception is logged and
        // rethrown.
        if (bSentResult) return;
        if (isPass) {
            try {
                String strAvgBrightness1 = String.format("%.2f", avgBrightnessArr[0]);
                String strAvgBrightness2 = String.format("%.2f", avgBrightnessArr[1]);
                String strAvgBrightness3 = String.format("%.2f", avgBrightnessArr[2]);
                String strAvgVideo = String.format("%.2f", currentAvgVideo);
                String strAvgWebPage = String.format("%.2f", currentAvgWebPage);
                String strAvgSleep = String.format("%.2f", currentAvgSleep);

            } catch (Exception e) {
                Log.i(TAG, "occur Exception in sendResult()" + e.toString());
                throw e;
            }
        }
    }

    /**
     * Builds the app's folder under the external storage root; if that lookup throws, the fixed
     * path under /storage/emulated/0 is used instead.
     */
    public static String getCacheDirPath(Context context) {
        String sCacheDir = null;
        try {
            sCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "com.samsung.android.app.mobiledoctor" + File.separator;
        } catch (Exception e) {
            e.printStackTrace();
            sCacheDir = "/storage/emulated/0/com.samsung.android.app.mobiledoctor/";
        }
        return sCacheDir;
    }

    /**
     * Polls the cache folder for the video and the network-info file. It moves on once both are
     * present, and otherwise retries every second until it gives up with a dialog.
     */
    private void getFileCheck() {
        cacheFolderPath = new File(getCacheDirPath(this));
        Log.i(TAG, cacheFolderPath.getAbsolutePath());
        String[] list = cacheFolderPath.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Only these two names pass the filter, so the listed count is 0, 1 or 2.
                return filename.equals("currentVideo.mp4") || filename.equals("WIFIINFO.dat");
            }
        });
        // folder not there yet: treat as no files found and keep retrying
        if (list == null) {
            list = new String[0];
        }

        for (String name : list) {
            Log.i(TAG, name);
        }
        Log.i(TAG, String.valueOf(list.length));
        // More than one match means both required files exist; the settings step follows after 200
        // ms.
        if (list.length > 1) {
            Log.i(TAG, "[ysyoon] STEP_SETTINGS_CHECK");
            mHandler.sendEmptyMessageDelayed(STEP_SETTINGS_CHECK, 200);
        } else {
            // Post-increment against TRY_MAX = 3: checks at tryCount 0, 1, 2 and 3 repost the
            // step, and the fifth failing check, with tryCount 4, shows the wait dialog, whose OK
            // resets the count and retries.
            if (tryCount++ > TRY_MAX) {
                if (noticeDialog != null && noticeDialog.isShowing()) {
                    noticeDialog.dismiss();
                }
                showMessageDialog(getString(R.string.scen_waiting_test), true);
            } else {
                mHandler.sendEmptyMessageDelayed(STEP_FILE_CHECK, 1000);
            }

        }
    }

    /**
     * Only one notice dialog is kept: an older one is dismissed first. The dialog cannot be
     * cancelled, so OK is the only way out of it.
     */
    public void showMessageDialog(String message, final boolean bNessasaryTryAgain) {
        if (noticeDialog != null && noticeDialog.isShowing()) {
            noticeDialog.dismiss();
        }

        noticeDialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A retry dialog resets tryCount and reposts the current step after 200
                        // ms; without the flag, OK just closes the dialog and the series stays
                        // where it is.
                        if (bNessasaryTryAgain) {
                            tryCount = 0;
                            mHandler.sendEmptyMessageDelayed(_currentStep, 200);
                        }
                        dialog.cancel();
                    }
                }).create();
        noticeDialog.show();
    }

    /**
     * Writes the panel node directly for the given level and starts a 20-unit capture job under
     * the current step. Level 1 writes 109, 2 writes 285, 3 writes 425; any other level writes
     * nothing but still starts the capture.
     */
    private  void measureCurrentBrightness(int step) {
        Log.i(TAG, "measureCurrentBrightness");
        try {
            if (step == 1) {
                setPanelBacklightBrightness(mBrightnessNode, 109);
            } else if (step == 2) {
                setPanelBacklightBrightness(mBrightnessNode, 285);
            } else if (step == 3) {
                setPanelBacklightBrightness(mBrightnessNode, 425);
            }
            mBoundService.setCaptureTimerJob(_currentStep, 20);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }

    /**
     * Plays the cached video on a loop in the VideoView and starts a 60-unit capture job. Playback
     * runs until STEP_VIDEO_UI stops it.
     */
    private void measureCurrentVideo() {
        Log.i(TAG, "measureCurrentVideo");
        try {
            final File videoFile = new File(cacheFolderPath + File.separator + "currentVideo.mp4");
            Log.i(TAG, "cacheFolderPath : " + cacheFolderPath + " videoFile : " + videoFile);
            // The VM policy is replaced with one built from an empty builder, so no VM policy
            // checks stay active while the file URI below is used.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            Log.e(TAG, "videoFile exist : " + videoFile.exists());
            Uri uri = Uri.fromFile(videoFile);

            mVideoView = (VideoView) findViewById(R.id.Videoview);
            mVideoView.setVideoURI(uri);
            // Playback starts only once the player is prepared, and looping keeps it running for
            // the whole capture window however short the clip is.
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    Log.i(TAG, "[ysyoon]  loop true");
                    mp.setLooping(true);
                    mp.start();
                }
            });

            mBoundService.setCaptureTimerJob(_currentStep, 60);
        } catch (Exception e) {
            Log.i(TAG, "[ysyoon]  7");
            Log.i(TAG, e.toString());
            // Marking the video app as missing lets onActivityResult skip the video step instead
            // of restarting the brightness series.
            isSystemAppExist = false;
        }
    }

    /**
     * Turns Wi-Fi off, holds a partial wake lock, puts the screen to sleep and starts a 60-unit
     * capture job; STEP_SLEEP_UI releases the lock.
     */
    private void measureSleep() {
        try {
            // wifiManager is assigned only in measureCurrentWebPage, so this step relies on the
            // web step having run before it.
            if (wifiManager.isWifiEnabled()) {
                Log.i(TAG, "try wifi off");
                try {
                    if (!wifiManager.setWifiEnabled(false)) {
                        Log.i(TAG, "wifi off fail");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            PowerManager localPower = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, so the capture job
            // can keep sampling during sleep.
            mPartialWakeLock = localPower.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLock");
            mPartialWakeLock.acquire();

            // The sleep call depends on the SEP API level: below 2402 PowerManager.goToSleep is
            // used, and from 2402 on the SemCompat wrapper is used.
            if (SEPVerManager.getSEPApiVer() < 2402) {
                localPower.goToSleep(SystemClock.uptimeMillis());
                Log.i(TAG, "Sleep_for none SEP OK ");
            } else {
                Log.i(TAG, "Sleep_for SEP OK ");
                SemCompat.semGoToSleep(localPower, SystemClock.uptimeMillis());
            }

            mBoundService.setCaptureTimerJob(_currentStep, 60);
        } catch (SecurityException e) {
            e.printStackTrace();
            // Only a SecurityException is handled here: the wake lock is released and no capture
            // is started. Other exceptions reach the handler's catch.
            Log.e(TAG, "SecurityException");
            releasePartialWakeLock();
        }
    }

    /**
     * Can be called any number of times: it releases only a lock that is held and always clears
     * the reference.
     */
    private void releasePartialWakeLock() {
        if (mPartialWakeLock != null && mPartialWakeLock.isHeld()) {
            mPartialWakeLock.release();
        }
        mPartialWakeLock = null;
    }

    /**
     * Makes sure Wi-Fi is on and connected, then opens the page and starts a 60-unit capture job.
     * If it cannot connect, it retries the step and never starts the capture.
     */
    private void measureCurrentWebPage(int index) {
        Log.i(TAG, "WEB START!!  ");
        wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            try {
                if (!wifiManager.setWifiEnabled(true)) {
                    Log.i(TAG, "wifi on fail");
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // Connection details are gathered only when Wi-Fi is not already connected; an existing
        // connection goes straight to the page.
        if (!isWifiNetworkConnected()) {
            String ID = "";
            String PASSWORD = "";
            String SECURITY = "";
            try {
                String wifiInfo = Utils.readStream(new File(cacheFolderPath + File.separator + "WIFIINFO.dat"));
                String[] arrString = wifiInfo.split("\\r?\\n");
                int size = arrString.length;
                for (int i = 0; i < size; i++) {
                    String encrypted = arrString[i];
                    String decrypted = "";
                    Log.i(TAG, "decrypted : " + decrypted);
                    String[] arrStr = decrypted.split(":");

                    // Recognised keys are ID, PWD and SECURITY, matched ignoring case after
                    // trimming. Any other key is only logged, and a string without a colon is
                    // logged as the wrong length.
                    if (arrStr.length > 1) {
                        if ("ID".equalsIgnoreCase(arrStr[0].trim())) {
                            ID = arrStr[1].trim();
                        } else if ("PWD".equalsIgnoreCase(arrStr[0].trim())) {
                            PASSWORD = arrStr[1].trim();
                        } else if ("SECURITY".equalsIgnoreCase(arrStr[0].trim())) {
                            SECURITY = arrStr[1].trim();
                        } else {
                            Log.e(TAG, arrStr[0] + "/" + arrStr[1]);
                        }
                    } else {
                        Log.e(TAG, "split wrong length");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Uses the same post-increment retry as getFileCheck: the step reposts after one
            // second until tryCount passes 3, then the no-Wi-Fi dialog offers a retry. Returning
            // here means no capture job is started.
            if (!connectToAP(ID, PASSWORD, SECURITY)) {
                if (tryCount++ > TRY_MAX) {
                    if (noticeDialog != null && noticeDialog.isShowing()) {
                        noticeDialog.dismiss();
                    }
                    showMessageDialog(getString(R.string.scen_no_wifi), true);
                } else {
                    mHandler.sendEmptyMessageDelayed(_currentStep, 1000);
                }
                return;
            }
        }

        // The capture job starts right after the browser launch request, so the browser's start-up
        // time falls inside the measured window.
        connectToWebPage(index);
        mBoundService.setCaptureTimerJob(_currentStep, 60);
    }

    /**
     * Every branch, including the default delegation to the base class, ends with finish(), so any
     * click routed here closes the test.
     */
    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pass:
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }
        Log.i(TAG, "test pass and go to next TC");
        finish();
    }

    private void connectToWebPage(int index) {
        Uri webPage = null;
        try {
            // The address has no scheme and is passed to the browser exactly as written.
            webPage = Uri.parse(WEBPAGEArr[index]);
            // The browser is addressed by explicit package and class, so a device without that
            // activity throws here instead of offering another app.
            Intent intent = new Intent().setAction(Intent.ACTION_VIEW).setClassName(SBrowserPackageName,SBrowserClassName);
            intent.setData(webPage);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code is the current step, so onActivityResult can tell that this launch
            // is the one coming back.
            startActivityForResult(intent, _currentStep);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
            // A failed launch marks the browser as missing, so onActivityResult skips the web step
            // instead of restarting.
            isSystemAppExist = false;
        }
    }

    /**
     * Writes the labels for a step. Steps without a case, such as STEP_BRIGHTNESS_1_UI, leave the
     * screen unchanged, and an unmeasured average shows as "-1.00".
     */
    private void setTestUI(int step) {
        Log.i(TAG, "setTestUI step : " + step);
        switch (step) {
            case STEP_FILE_CHECK:
                tv_notice.setText(getString(R.string.scen_start_test));
                break;
            case STEP_PRE_BRIGHTNESS:
                // Covers the screen with the mask layout for the brightness series.
                showMask(1);
                break;
            case STEP_BRIGHTNESS_2_UI:
                tv_notice.setText(getString(R.string.scen_measure_video));
                break;
            case STEP_BRIGHTNESS_3_UI:
                // Returns to the result layout once the last brightness level is done, so the
                // brightness average can be shown.
                showMask(0);
                tv_bright_result.setText(String.format("%.2f", currentAvgBrightness));
                tv_notice.setText(getString(R.string.scen_measure_video));
                break;
            case STEP_PRE_VIDEO:
                tv_bright_result.setText(String.format("%.2f", currentAvgBrightness));
                tv_mp4_result.setText("Ready");
                tv_webpage_result.setText("Ready");
                tv_sleep_result.setText("Ready");
                tv_notice.setText(getString(R.string.scen_measure_video));
                break;
            case STEP_VIDEO_UI:
                // The result layout is restored after video playback, and the mp4 average is shown
                // next to the brightness value.
                showMask(0);
                mVideoView.setVisibility(View.VISIBLE);
                tv_bright_result.setText(String.format("%.2f", currentAvgBrightness));
                tv_mp4_result.setText(String.format("%.2f", currentAvgVideo));
                tv_webpage_result.setText("Ready");
                tv_sleep_result.setText("Ready");
                tv_notice.setText(getString(R.string.scen_measure_WEB));
                break;
            case STEP_PRE_WEBPAGE:
                tv_bright_result.setText(String.format("%.2f", currentAvgBrightness));
                tv_mp4_result.setText(String.format("%.2f", currentAvgVideo));
                tv_webpage_result.setText("Ready");
                tv_sleep_result.setText("Ready");
                tv_notice.setText(getString(R.string.scen_measure_WEB));
                break;
            case STEP_WEBPAGE_1:
            case STEP_WEBPAGE_1_UI:
                tv_bright_result.setText(String.format("%.2f", currentAvgBrightness));
                tv_mp4_result.setText(String.format("%.2f", currentAvgVideo));
                tv_webpage_result.setText(String.format("%.2f", currentAvgWebPage));
                tv_sleep_result.setText("Ready");
                tv_notice.setText(getString(R.string.scen_measure_WEB));
                break;
            // All four final steps show the same complete summary, including the sleep average.
            case STEP_SLEEP_UI:
            case STEP_SLEEP:
            case STEP_SEND_RESULT:
            case STEP_FINISH:
                showMask(0);
                Log.i(TAG, "ysyoon Display all info ");
                tv_bright_result.setText(String.format("%.2f", currentAvgBrightness));
                tv_mp4_result.setText(String.format("%.2f", currentAvgVideo));
                tv_webpage_result.setText(String.format("%.2f", currentAvgWebPage));
                tv_sleep_result.setText(String.format("%.2f", currentAvgSleep));
                tv_notice.setText(getString(R.string.scen_measure_finish) );
                break;
            default:
                break;
        }
    }

    /**
     * Created with the no-argument constructor as a field, so it belongs to the thread that builds
     * the activity and every step runs there, one message at a time.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, " mHandler msg.what: " + msg.what);
            // Every message overwrites the shared step, and that value is what the capture jobs,
            // retry dialogs and onActivityResult read.
            _currentStep = msg.what;
            try {
                switch (msg.what) {
                    case STEP_FILE_CHECK:
                        getFileCheck();
                        break;
                    case STEP_SETTINGS_CHECK:
                        kill3rdPartyApps();
                        // Background processes of user apps are killed before measuring so that
                        // they add less to the current draw.
                        mHandler.sendEmptyMessage(STEP_PRE_BRIGHTNESS);
                        break;
                    case STEP_PRE_BRIGHTNESS:
                        // The system setting is set to the first level before the panel node is
                        // written, so both agree when measuring starts.
                        setBrightness(109);
                        Utils.rotateScreen(getApplicationContext(),Surface.ROTATION_0);
                        setTestUI(_currentStep);
                        mHandler.sendEmptyMessageDelayed(STEP_BRIGHTNESS_1, 1000);
                        break;
                    case STEP_BRIGHTNESS_1:
                        measureCurrentBrightness(1);
                        break;
                    case STEP_BRIGHTNESS_1_UI:
                        // Each _UI step takes the average as the scenario's value and stores the
                        // current, voltage and temperature samples under its own key in
                        // notiBundle; a missing payload is logged and the series moves on anyway.
                        if (msg.obj != null) {
                            MeasureCurrentService.measuredScenCurrInfo measuredScenCurrInfo = (MeasureCurrentService.measuredScenCurrInfo) msg.obj;
                            avgBrightnessArr[0] = measuredScenCurrInfo.currentAVG;
                            GDBundle measureInfoBundle = new GDBundle("BRIGHTNESS_1");
                            measureInfoBundle.putDoubleArray("CURRENT", measuredScenCurrInfo.getCurrentInfo());
                            measureInfoBundle.putDoubleArray("VOLTAGE", measuredScenCurrInfo.getVoltageInfo());
                            measureInfoBundle.putDoubleArray("TEMPERATURE", measuredScenCurrInfo.getTemperatureInfo());
                            Log.i(TAG, " [ysyoon] bundle : " + measureInfoBundle.toJsonString());

                            notiBundle.putBundle("SCEAN_BRIGHTNESS_1_INFO", measureInfoBundle);
                        } else {
                            Log.i(TAG, " Invalid measuredInfo");
                        }

                        setTestUI(_currentStep);
                        mHandler.sendEmptyMessage(STEP_BRIGHTNESS_2);
                        break;
                    case STEP_BRIGHTNESS_2:
                        measureCurrentBrightness(2);
                        break;
                    case STEP_BRIGHTNESS_2_UI:
                        if (msg.obj != null) {
                            MeasureCurrentService.measuredScenCurrInfo measuredScenCurrInfo = (MeasureCurrentService.measuredScenCurrInfo) msg.obj;
                            avgBrightnessArr[1] = measuredScenCurrInfo.currentAVG;
                            GDBundle measureInfoBundle = new GDBundle("BRIGHTNESS_2");
                            measureInfoBundle.putDoubleArray("CURRENT", measuredScenCurrInfo.getCurrentInfo());
                            measureInfoBundle.putDoubleArray("VOLTAGE", measuredScenCurrInfo.getVoltageInfo());
                            measureInfoBundle.putDoubleArray("TEMPERATURE", measuredScenCurrInfo.getTemperatureInfo());
                            Log.i(TAG, " [ysyoon] bundle : " + measureInfoBundle.toJsonString());

                            notiBundle.putBundle("SCEAN_BRIGHTNESS_2_INFO", measureInfoBundle);
                        } else {
                            Log.i(TAG, " Invalid measuredInfo");
                        }

                        setTestUI(_currentStep);
                        mHandler.sendEmptyMessage(STEP_BRIGHTNESS_3);
                        break;
                    case STEP_BRIGHTNESS_3:
                        measureCurrentBrightness(3);
                        break;
                    case STEP_BRIGHTNESS_3_UI:
                        if (msg.obj != null) {
                            MeasureCurrentService.measuredScenCurrInfo measuredScenCurrInfo = (MeasureCurrentService.measuredScenCurrInfo) msg.obj;
                            avgBrightnessArr[2] = measuredScenCurrInfo.currentAVG;
                            GDBundle measureInfoBundle = new GDBundle("BRIGHTNESS_3");
                            measureInfoBundle.putDoubleArray("CURRENT", measuredScenCurrInfo.getCurrentInfo());
                            measureInfoBundle.putDoubleArray("VOLTAGE", measuredScenCurrInfo.getVoltageInfo());
                            measureInfoBundle.putDoubleArray("TEMPERATURE", measuredScenCurrInfo.getTemperatureInfo());
                            Log.i(TAG, " [ysyoon] bundle : " + measureInfoBundle.toJsonString());

                            notiBundle.putBundle("SCEAN_BRIGHTNESS_3_INFO", measureInfoBundle);
                        } else {
                            Log.i(TAG, " Invalid measuredInfo");
                        }

                        // Averages the three levels; for example, 150, 240 and 330 give 720 / 3 =
                        // 240.
                        currentAvgBrightness = getAverage(avgBrightnessArr);
                        setTestUI(_currentStep);
                        mHandler.sendEmptyMessageDelayed(STEP_PRE_VIDEO, 1000);
                        break;
                    case STEP_PRE_VIDEO:
                        // The video layout goes up here; STEP_VIDEO is posted by mySetContentView
                        // when onCreate runs with this step, not by this case.
                        showMask(2);
                        setPanelBacklightBrightness(mBrightnessNode, 109);
                        Utils.rotateScreen(getApplicationContext(),Surface.ROTATION_90);
                        setTestUI(_currentStep);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case STEP_VIDEO:
                        // Playback waits for the service binding and checks again every second
                        // until onServiceConnected has set the flag.
                        if (!mMeasureSvcIsBound) {
                            mHandler.sendEmptyMessageDelayed(STEP_VIDEO, 1000);
                        } else {
                            isSystemAppExist = true;
                            measureCurrentVideo();
                        }
                        break;
                    case STEP_VIDEO_UI:
                        if (mVideoView != null) {
                            mVideoView.stopPlayback();
                        }
                        if (msg.obj != null) {
                            MeasureCurrentService.measuredScenCurrInfo measuredScenCurrInfo = (MeasureCurrentService.measuredScenCurrInfo) msg.obj;
                            currentAvgVideo = measuredScenCurrInfo.currentAVG;
                            GDBundle measureInfoBundle = new GDBundle("VIDEO");
                            measureInfoBundle.putDoubleArray("CURRENT", measuredScenCurrInfo.getCurrentInfo());
                            measureInfoBundle.putDoubleArray("VOLTAGE", measuredScenCurrInfo.getVoltageInfo());
                            measureInfoBundle.putDoubleArray("TEMPERATURE", measuredScenCurrInfo.getTemperatureInfo());
                            Log.i(TAG, " [ysyoon] bundle : " + measureInfoBundle.toJsonString());

                            notiBundle.putBundle("SCEAN_VIDEO_INFO", measureInfoBundle);
                        } else {
                            Log.i(TAG, " Invalid measuredInfo");
                        }

                        setTestUI(_currentStep);
                        // Closes any activity started with the video step's request code before
                        // the web step begins.
                        finishActivity(STEP_VIDEO);
                        mHandler.sendEmptyMessage(STEP_PRE_WEBPAGE);
                        break;
                    case STEP_PRE_WEBPAGE:
                        // The portrait orientation and the first backlight level are set again, so
                        // the web measurement starts from the same panel state as the brightness
                        // series.
                        setPanelBacklightBrightness(mBrightnessNode, 109);
                        Utils.rotateScreen(getApplicationContext(), Surface.ROTATION_0);
                        setTestUI(_currentStep);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mHandler.sendEmptyMessageDelayed(STEP_WEBPAGE_1, 1000);
                        break;
                    case STEP_WEBPAGE_1:
                        isSystemAppExist = true;
                        measureCurrentWebPage(0);
                        break;
                    case STEP_WEBPAGE_1_UI:
                        if (msg.obj != null) {
                            MeasureCurrentService.measuredScenCurrInfo measuredScenCurrInfo = (MeasureCurrentService.measuredScenCurrInfo) msg.obj;
                            currentAvgWebPage = measuredScenCurrInfo.currentAVG;
                            GDBundle measureInfoBundle = new GDBundle("WEBPAGE");
                            measureInfoBundle.putDoubleArray("CURRENT", measuredScenCurrInfo.getCurrentInfo());
                            measureInfoBundle.putDoubleArray("VOLTAGE", measuredScenCurrInfo.getVoltageInfo());
                            measureInfoBundle.putDoubleArray("TEMPERATURE", measuredScenCurrInfo.getTemperatureInfo());
                            Log.i(TAG, " [ysyoon] bundle : " + measureInfoBundle.toJsonString());
                            notiBundle.putBundle("SCEAN_WEBPAGE_INFO", measureInfoBundle);
                        } else {
                            Log.i(TAG, " Invalid measuredInfo");
                        }
                        // Closes the browser that connectToWebPage started with this step's
                        // request code.
                        finishActivity(STEP_WEBPAGE_1);
                        setTestUI(_currentStep);
                        mHandler.sendEmptyMessageDelayed(STEP_SLEEP, 1000);
                        break;
                    case STEP_SLEEP:
                        measureSleep();
                        setTestUI(_currentStep);
                        break;
                    case STEP_SLEEP_UI:
                        // The partial wake lock from measureSleep is no longer needed once the
                        // sleep capture has ended.
                        if (mPartialWakeLock != null) {
                            mPartialWakeLock.release();
                            mPartialWakeLock = null;
                        }
                        if (msg.obj != null) {
                            MeasureCurrentService.measuredScenCurrInfo measuredScenCurrInfo = (MeasureCurrentService.measuredScenCurrInfo) msg.obj;
                            currentAvgSleep = measuredScenCurrInfo.currentAVG;
                            GDBundle measureInfoBundle = new GDBundle("SLEEP");
                            measureInfoBundle.putDoubleArray("CURRENT", measuredScenCurrInfo.getCurrentInfo());
                            measureInfoBundle.putDoubleArray("VOLTAGE", measuredScenCurrInfo.getVoltageInfo());
                            measureInfoBundle.putDoubleArray("TEMPERATURE", measuredScenCurrInfo.getTemperatureInfo());
                            Log.i(TAG, " [ysyoon] bundle : " + measureInfoBundle.toJsonString());

                            notiBundle.putBundle("SCEAN_SLEEP_INFO", measureInfoBundle);
                        } else {
                            Log.i(TAG, " Invalid measuredInfo");
                        }
                        mHandler.sendEmptyMessageDelayed(STEP_SEND_RESULT, 1000);
                        break;
                    case STEP_SEND_RESULT:
                        setTestUI(_currentStep);
                        // The summary holds each average as a two-decimal string, for example
                        // 240.0 becomes "240.00".
                        GDBundle measureListBundle = new GDBundle("SCEAN_CURR_INFO");
                        measureListBundle.putString("BRIGHT", String.format("%.2f", currentAvgBrightness));
                        measureListBundle.putString("VIDEO", String.format("%.2f", currentAvgVideo));
                        measureListBundle.putString("WEB", String.format("%.2f", currentAvgWebPage));
                        measureListBundle.putString("SLEEP", String.format("%.2f", currentAvgSleep));

                        notiBundle.putBundle("SCEAN_CURR_LIST", measureListBundle);

                        sendDiagMessage(notiBundle);
                        Log.i(TAG, " [ysyoon] sendDiagMessage : " + notiBundle.toJsonString());

                        mHandler.sendEmptyMessageDelayed(STEP_FINISH, 1000);
                        break;
                    case STEP_FINISH:
                        // Deleting the cache folder removes the video and the network-info file,
                        // so the next run waits for new copies at the file check.
                        DeleteFiles(cacheFolderPath.getPath());
                        // The statics outlive this instance, so they are reset here; otherwise a
                        // new run would start mid-series with old values.
                        _currentStep = STEP_FILE_CHECK;
                        currentAvgBrightness = -1;
                        currentAvgVideo = -1;
                        currentAvgWebPage = -1;
                        currentAvgSleep = -1;
                        avgBrightnessArr = new double[3];

                        setGdResult(Defines.ResultType.PASS);
                        finish();
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void endLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void startLoading(Context context) {
        if (loadingDialog == null) {
            loadingDialog = new CustomProgressDialog(context);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage("Connecting... Please Wait...");
            loadingDialog.show();

        }
    }

    /**
     * Adds and enables a network built from the given details, saves the configuration, then polls
     * for a Wi-Fi connection. This runs on the handler's thread, which is blocked while it waits.
     */
    public boolean connectToAP(String ID, String PASSWORD, String SECURITY) {
        Log.e(TAG,String.format("connect2AP %s/****/%s", ID, SECURITY));
        boolean ifConnecting = false;
        WifiConfiguration config = createAPConfiguration(ID, PASSWORD, SECURITY);
        int networkId = wifiManager.addNetwork(config);
        Log.i(TAG, "# addNetwork returned " + networkId);
        boolean es = wifiManager.enableNetwork(networkId, true);
        Log.i(TAG, "# enableNetwork returned " + es);

        wifiManager.setWifiEnabled(true);
        // The save result only decides which line gets logged; success is judged by the connection
        // poll below.
        boolean changeHappened = wifiManager.saveConfiguration();

        if (networkId != -1 && changeHappened) {
            Log.i(TAG, "# Change happen");
        } else {
            Log.i(TAG, "# Change NOT happen");
        }

        // The loop runs for retriesAtAssociation 0 through 3, four checks one second apart, so an
        // AP that takes longer than about four seconds counts as a failure.
        int retriesAtAssociation = 0;

        while (retriesAtAssociation <= TRY_MAX) {
            try {
                Thread.sleep(1000);
                ifConnecting = isWifiNetworkConnected();
            } catch (Exception e) {

            }
            if (ifConnecting) { // connected
                break;
            }
            retriesAtAssociation++;
        }
        return ifConnecting;
    }

    /**
     * Builds the network profile for the given security mode, with SSID and key wrapped in double
     * quotes. It returns null for any mode it does not handle.
     */
    private WifiConfiguration createAPConfiguration(String inSsid,
                                                    String inPassword,
                                                    String security) {

        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + inSsid + "\"";

        // OPEN and WEP must match exactly, ignoring case, while WPA only has to appear in the
        // mode: "WPA2" selects this branch but "wpa2" does not.
        if (security.equalsIgnoreCase("OPEN")) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (security.equalsIgnoreCase("WEP")) {

            conf.wepKeys[0] = "\"" + inPassword + "\"";
            conf.wepTxKeyIndex = 0;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else if (security.contains("WPA")) {
            conf.preSharedKey = "\"" + inPassword + "\"";
            conf.hiddenSSID = true;
            conf.status = WifiConfiguration.Status.ENABLED;
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        }
        else {
            Log.i(TAG, "# Unsupported security mode: " + security);
            return null;
        }
        return conf;
    }

    /**
     * Reports whether the Wi-Fi network info currently says it is connected.
     */
    private boolean isWifiNetworkConnected() {
        ConnectivityManager cm =(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        return isWifi;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult reqCode:" + requestCode + " /resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result for the launch made at the current step is handled; any other result just
        // refreshes the labels.
        if ((requestCode == _currentStep)) {
            if (!mBoundService.isMeasuredProperly()) {
                mBoundService.stopCaptureTimerJob();
                // When the measurement was not good and the app could not be launched, the step is
                // skipped. For example, STEP_WEBPAGE_1 (13) becomes 14, and the dialog's OK posts
                // STEP_WEBPAGE_1_UI with no data, so the series carries on to sleep.
                if (!isSystemAppExist) {
                    String sUnChecked = "";

                    if (_currentStep == STEP_VIDEO) {
                        sUnChecked = "비디오 플레이어";
                    } else if (_currentStep == STEP_WEBPAGE_1) {
                        sUnChecked = "삼성 인터넷";
                    }
                    _currentStep++;

                    showMessageDialog(String.format("%s 앱이 확인되지 않아 해당 단계를 수행할 수 없습니다.", sUnChecked), true);
                } else {
                    // Falls back to the start of the brightness series; the dialog's OK reposts
                    // that step.
                    _currentStep = STEP_PRE_BRIGHTNESS;
                    init();
                    showMessageDialog(getString(R.string.scen_measure_error), true);
                }
            }
        }

        setTestUI(_currentStep); //update UI
    }

    /**
     * Auto-create starts the service if needed; the connection callback, not this call, marks it
     * bound.
     */
    private void doBindService() {
        Intent measureIntent = new Intent(this, MeasureCurrentService.class);
        bindService(measureIntent, mMeasureServiceConnection, Context.BIND_AUTO_CREATE);
        mMeasureSvcBindCalled = true;
    }

    private void doUnbindService() {
        if (mMeasureSvcBindCalled) {
            unbindService(mMeasureServiceConnection);
            mMeasureSvcBindCalled = false;
        }
        // The bound flag is cleared even when no bind was made, so STEP_VIDEO will wait if it is
        // posted afterwards.
        mMeasureSvcIsBound = false;
    }

    /**
     * Returns the index of the first existing node whose probe write reads back correctly, or 4
     * when none do. For example, if only entries 1 and 2 exist and entry 1 rejects the write, the
     * result is 2.
     */
    private int getSupportBrightnessNode() {
        Log.i(TAG, "getSupportBrightnessNode");
        int index = 4;
        try {
            for (int i = 0; i < BrightnessNodeArr.length; i++) {
                File file = new File(BrightnessNodeArr[i]);
                if (file.exists() == true) {
                    Log.i(TAG, "found node~~~~ : " + BrightnessNodeArr[i] + " " + file.getPath());
                    index = i;
                    //먼저 해당 노드에 액세스 할 수 있는지 확인한다.
                    if (setPanelBacklightBrightness(BrightnessNodeArr[index], 109) == false) {
                        index = 4; //접근권한을 부여받지 못했을 경우, index 값을 4로 합니다.
                        Log.e(TAG, "this node is not working");
                        continue;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            index = 4;
        }
        return index;
    }

    /**
     * Reads the node through the shell and returns its integer value; output that does not parse
     * gives 0.
     */
    private int getPanelBacklightBrightness(String node) {
        Log.i(TAG, "getPanelBacklightBrightness : " + node);
        String cmd = String.format("cat %s", node);
        String[] getBrightCmd = {"sh", "-c", cmd};
        Log.i(TAG, "getPanelBrightCmd : " + getBrightCmd);

        String val = Utils.shellCommand(getBrightCmd);
        Log.i(TAG, "get panel backlightness val : " + val);

        int value = 0;

        try {
            value = Integer.parseInt(val.trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Writes the value with echo, waits 100 ms, reads the node back, and reports whether the
     * read-back equals what was written.
     */
    private boolean setPanelBacklightBrightness(String node, int brightness) {
        Log.i(TAG, "setPanelBacklightBrightness : " + node + " " + brightness);
        int LtoFval = 0;

        try {
            LtoFval = SemFloatingFeature.getInstance().getInt("SEC_FLOATING_FEATURE_LCD_CONFIG_CONTROL_AUTO_BRIGHTNESS", 3);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "SEC_FLOATING_FEATURE_LCD_CONFIG_CONTROL_AUTO_BRIGHTNESS = " + LtoFval);

        // When the floating feature value is 4, the node takes values 100 times larger; for
        // example, 109 is written as 10900, and the read-back is compared with 10900.
        if (LtoFval == 4) {
            brightness *= 100;
        }

        Log.i(TAG, "set panel backlightness val : " + brightness);

        String settingBrightCmd = String.format("echo %d > %s", brightness, node);
        String exitSettingBrightCmd[] = {"sh", "-c", settingBrightCmd};
        Log.e(TAG, "setPanelBrightCmd :  " + exitSettingBrightCmd.toString());
        Utils.shellCommand(exitSettingBrightCmd);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        int settedVal = getPanelBacklightBrightness(node);
        Log.e(TAG, "settedVal :  " + settedVal);
        return settedVal == brightness ? true : false;
    }

    /**
     * For each running process, maps its uid to a package and kills background processes of
     * packages in the third-party list, never this app. Returns false if anything throws.
     */
    private boolean kill3rdPartyApps() {
        try {
            AppDetailUsageReplica usageReplica = new AppDetailUsageReplica();
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            getPackageManager();
            List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();

            String packageName = "";
            for (ActivityManager.RunningAppProcessInfo info : appList) {
                packageName = usageReplica.getDefaultPackageName(this, info.uid);

                if (mThirdAppPackageNameList.contains(packageName) && !packageName.contains("com.samsung.android.app.mobiledoctor")) {
                    Log.w(TAG, String.format("kill process (%d) %s", info.pid, packageName));
                    am.killBackgroundProcesses(packageName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reports the outcome with the brightness, video and web averages attached; averages still at
     * -1 are reported as -1.
     */
    private void setGdResult(Defines.ResultType result) {
        final String SEP = "", VALUE_TAG = "SceanCurrentTest";
        GdResultTxt valueObj = new GdResultTxt("BW", VALUE_TAG, Utils.getResultString(result));
        valueObj.addValue(VALUE_TAG + "_" + "Bright", currentAvgBrightness);
        valueObj.addValue(VALUE_TAG + "_" + "Video", currentAvgVideo);
        valueObj.addValue(VALUE_TAG + "_" + "Web", currentAvgWebPage);

        GdResultTxtBuilder resultTxt = new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), SEP, valueObj);
        setResult(result, resultTxt);
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // Any exception the base class passes in turns into an NA result.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundleForLimits, int nextIndex) {
        // The limits bundle and next index are ignored, and only the result type is passed on.
        setGdResult(result);
    }
}
