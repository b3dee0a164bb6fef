/*
 * Runs a manual test of how much current the battery draws while the screen is off, and reports a
 * pass, fail, NA or NS result plus the measured values to the host. onCreate first rules out
 * unsupported cases, then registers a battery receiver and calls init. mSleepCurCheckHandler then
 * drives the flow through three messages. Message 2 polls until the auto diagnostics end, then
 * prepares the device and clicks the start button. The click kills apps and posts message 3, which
 * turns the screen off and starts a Timer that samples current every second. When sampling ends,
 * mHandler checks the spec and message 1 waits for the host's history value before sendResult
 * reports once, guarded by bSentResult.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.GdWifiManager;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import com.samsung.android.compat.SemCompat;

/**
 * Registers the activity as a manual, non-repair diagnostic unit, with its code and ordering given
 * as annotation values.
 */
@DiagnosticsUnitAnno(DiagCode = "BM1", Repair = false, DiagOrder = 60000, DiagType = DiagType.MANUAL)

public class MobileDoctor_Manual_PwrConsumption_History extends MobileDoctorBaseActivity {
    /**
     * Log tag shared by every log line here, including the static helpers.
     */
    private static String TAG = "MobileDoctor_Manual_PwrConsumption_History";
    /**
     * Extra key read from the vendor battery event to get the plug type on API levels above 29.
     */
    public static final String EXTRA_SEC_PLUG_TYPE_SUMMARY = "sec_plug_type";
    public static final String ACTION_SEC_BATTERY_EVENT = "com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT";

    /**
     * Settings.System key for the always-on display flag; it is cleared before measuring and
     * restored to 1 in onDestroy when AODMODE records that it was on.
     */
    public static final String AOD_MODE_ON = "aod_mode";

    public static Animation anim;
    public ProgressDialog loadingDialog;
    public Activity activityCurrent;

    Button btn_start;
    TextView desc;
    /**
     * Set by sendResult before reporting; once true, every later handler message and sendResult
     * call returns at once, so only one result is sent.
     */
    public boolean bSentResult = false;
    boolean mIsRegistered = false;

    /**
     * Outcome string, one of "na", "ns", "skip", "fail", "pass" or "" after init; checkFinish and
     * sendResult branch on it.
     */
    private static String mTotalResult;

    /**
     * One-based sample counter for the timer job; it is reset to 0 at the stop point and then
     * incremented, so a restarted measurement begins again at 1.
     */
    public int cnt = 1;
    private static final int FINISH_CURRENT = 0;
    /**
     * Running sum of the samples taken so far, cleared when sampling stops.
     */
    public int result_current = 0;
    /**
     * Number of one-second retries spent waiting for Wi-Fi after measuring; at most 21 are made,
     * for values 0 through 20.
     */
    public int cnt4wifi;
    /**
     * Full wake lock that wakes the screen when sampling ends.
     */
    PowerManager.WakeLock mWakeLock_On;

    /**
     * Partial wake lock taken once the screen is turned off, so the CPU keeps running and the
     * Timer keeps sampling.
     */
    PowerManager.WakeLock mWakeLock_partial;

    /**
     * Becomes true only after mHandler accepts a measurement with at least five positive minima;
     * checkFinish needs it.
     */
    private boolean isFinishMeasuring;

    Timer timer;
    private TimerTask timerJob;
    private MediaPlayer mMediaPlayer;
    /**
     * Average of the five smallest positive samples, in mA; it stays -1 until a measurement
     * completes and is sent as the reported value.
     */
    public int mCurrentAvg = -1;
    public int mCurrent_1 = -1;
    public int mCurrent_2 = -1;
    public int mCurrent_3 = -1;
    public int mCurrent_4 = -1;
    public int mCurrent_5 = -1;

    PowerManager mPowerManager = null;

    // -------------------------------------------------------------------------//
    // variable for current condition
    private static Context mContext;
    /**
     * Counts the one-second polls of message 1 while it waits for checkFinish; the wait stops
     * after 30 polls.
     */
    private int cnt_check = 0;
    /**
     * Last plug type seen by the battery receiver; it is only logged when the timer job is built.
     */
    public int plugType = 0;
    public int level = 0;
    public int min = 0, max = 0;
    /**
     * Every sample of the current run, in mA with discharge positive, in the order taken; it is
     * cleared at each new run.
     */
    public ArrayList<Integer> arrayList = new ArrayList<>();
    /**
     * The five smallest positive samples of the run, kept in sample order; sendResult needs five
     * of them before it reports values.
     */
    ArrayList<Integer> minList = new ArrayList<>();
    // -------------------------------------------------------------------------//

    private Handler connectionCheckHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class handles creation itself, the test setup below is skipped.
        if (handleOnCreate()) return;

        setTitleDescriptionText(getString(R.string.IDS_CURRENT_CONSUMPTION), null);

        setContentView(R.layout.sleep_current_history);
        Log.i(TAG, "onCreate()");

        // Lets the test window show over the keyguard and keeps the screen on until message 3 puts
        // the device to sleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        btn_start = (Button) findViewById(R.id.btn_start_current);
        btn_start.setVisibility(View.INVISIBLE);

        activityCurrent = this;

        mContext = getApplicationContext();
        // Three early exits, checked in order: an excluded diag code gives NA, a wireless charger
        // gives NS, and API levels below 26 give NS. Each one finishes the activity without any
        // measuring.
        if (isExceptedTest(getDiagCode())) {
            mTotalResult = "na";
            Log.i(TAG, "PwrConsumption_History NA");
            finish();
            sendDiagResult("CurretConsumption_History||" + mTotalResult);
            setGdResult(Defines.ResultType.NA, "NA");
            Log.i(TAG, "[total count] NA");

        } else if (isWirelessConnected()) {
            mTotalResult = "ns";
            Log.i(TAG, "isWirelessConnected NS");
            finish();
            sendDiagResult("CurretConsumption_History||" + mTotalResult);
            setGdResult(Defines.ResultType.NS, "NS");
            Log.i(TAG, "[total count] NS");

        } else if (Build.VERSION.SDK_INT < 26) {
            mTotalResult = "ns";
            Log.i(TAG, "Not support SDK ver. : " + Build.VERSION.SDK_INT);
            finish();
            sendDiagResult("CurretConsumption_History||" + mTotalResult);
            setGdResult(Defines.ResultType.NS, "NS");
            Log.i(TAG, "[total count] NS");

        } else {

            // From here on the host can deliver SLEEP_CURRENT_HISTORY, which supplies
            // mHistoryMinCurr for checkFinish and the verdict.
            setHostNotificationListener(mHostNotificationListener);

            IntentFilter filter = new IntentFilter();

            // Above API 29 plug changes are taken from the vendor battery event; otherwise the
            // standard battery-changed broadcast is used.
            if (Build.VERSION.SDK_INT > 29) {
                filter.addAction(ACTION_SEC_BATTERY_EVENT);
            } else {
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            }

            // mIsRegistered pairs this registration with the single unregister in onDestroy.
            if (!mIsRegistered) {
                mIsRegistered = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    registerReceiver(mBroadcastReceiverCurrent, filter, Context.RECEIVER_EXPORTED);
                } else
                    registerReceiver(mBroadcastReceiverCurrent, filter);
            }


            init();

            // Starts the message-2 poll one second from now; it repeats every second until the
            // auto diagnostics report finished.
            mSleepCurCheckHandler.sendEmptyMessageDelayed(2, 1000);


            // The click is issued by message 2 automatically, and again by the user after a failed
            // run, when mHandler makes the button visible.
            btn_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        /*
                         * force to stop all of activity background
                         */
                        killAllApplications();
                        // Gives the stopped apps three seconds before message 3 turns the screen
                        // off and sampling begins.
                        mSleepCurCheckHandler.sendEmptyMessageDelayed(3, 3 * 1000);
                    } catch (SecurityException se) {
                        se.printStackTrace();
                        Log.e(TAG, "SecurityException");
                    }
                }
            });
        }

    }

    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
    }

    /**
     * Prepares one run: it saves and maxes the music volume, creates both wake locks, clears the
     * result state and tells the host that battery stats parsing has started.
     */
    public void init() {
        desc = (TextView) findViewById(R.id.desc);
        desc.setText(getString(R.string.IDS_CURRENT_CONSUMPTION_WAIT));

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The saved volume is restored in onDestroy.
        mMusicCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);


        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // With ACQUIRE_CAUSES_WAKEUP this lock turns the screen on when the timer job acquires it
        // at the end of sampling.
        mWakeLock_On = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "wakeLock");

        mWakeLock_partial = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLock");


        cnt_check = 0;
        mTotalResult = "";
        mHistoryMinCurr = "";
        total_result = false;
        isFinishMeasuring = false;

        // Filled by killAllApplications with the apps it force-stops; sendResult attaches it when
        // it is not empty.
        killedAppList = new ArrayList<>();
        Log.i(TAG, "BATTERY_STATS_PARSING_START ");

        GDNotiBundle mBundle = new GDNotiBundle("BATTERY_STATS_PARSING_START");
        sendDiagMessage(mBundle);
    }

    /**
     * Drives the test with three message codes. Code 2 waits for the auto tests, then prepares the
     * device and starts the run. Code 3 turns the screen off and starts sampling. Code 1 waits
     * after measuring for the host history and for Wi-Fi, then reports.
     */
    private Handler mSleepCurCheckHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.i(TAG, " mSleepCurCheckHandler msg.what: " + msg.what);
            // Once a result has been sent, leftover delayed messages do nothing.
            if (bSentResult) return;

            if (msg.what == 1) {
                // Keeps polling each second while checkFinish is false. After 30 polls it reports
                // anyway, so a missing history value ends as NA or fail rather than a hang.
                if (!checkFinish() && cnt_check < 30) {
                    mSleepCurCheckHandler.sendEmptyMessageDelayed(1, 1000);
                    desc.setText(getString(R.string.IDS_CURRENT_CONSUMPTION_WAIT_HISTORY));
                    cnt_check++;
                } else {
                    mSleepCurCheckHandler.removeMessages(1);
                    // Airplane mode is switched off before waiting for Wi-Fi, since message 2
                    // turned it on for the measurement.
                    Utils.setAirplaneMode(mContext, false);
                    // When the TARGET_KOREA preference is "true" the Wi-Fi wait is skipped;
                    // otherwise up to 21 extra one-second retries are made before sendResult.
                    if (!GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
                        if (!isWifiConnected() && cnt4wifi <= 20) {
                            Log.i(TAG, " waiting for connect wifi..." + cnt4wifi);
                            cnt4wifi++;
                            mSleepCurCheckHandler.sendEmptyMessageDelayed(1, 1000);

                        } else {
                            sendResult();
                        }
                    } else {
                        sendResult();
                    }
                }
            } else if (msg.what == 2) {

                if (isAllAutoDiagFinished() == false) {
                    mSleepCurCheckHandler.sendEmptyMessageDelayed(2, 1000);

                } else {
                    mSleepCurCheckHandler.removeMessages(2);
                    Log.i(TAG, "finish auto, ready to start");

                    // The AOD flag is read once for the log and again for the decision; only a
                    // value of 1 is turned off and recorded in AODMODE.
                    int aod_check = Settings.System.getInt(getContentResolver(), AOD_MODE_ON, 0);
                    Log.i(TAG, "aod_check : " + aod_check);
                    if (Settings.System.getInt(getContentResolver(), AOD_MODE_ON, 0) == 1) {
                        AODMODE = true;
                        Log.i(TAG, "AODMODE_1 : " + AODMODE);
                        Settings.System.putInt(getContentResolver(), AOD_MODE_ON, 0);
                        Log.i(TAG, "AOD Mode Disabled! : " + Settings.System.getInt(getContentResolver(), AOD_MODE_ON, 0));
                    }

                    // Airplane mode and slate mode are set before sampling; onDestroy writes 0
                    // back to the slate node.
                    Utils.setAirplaneMode(mContext, true);

                    Utils.shellCommand(new String[]{"sh", "-c", "echo 1 > /sys/class/power_supply/battery/batt_slate_mode"});
                    Log.i(TAG, "slate mode on : " + Utils.shellCommand("cat /sys/class/power_supply/battery/batt_slate_mode"));

                    Log.i(TAG, "Start automatically.");

                    // Runs the same path as a user tap: kill apps, then message 3 after three
                    // seconds.
                    btn_start.callOnClick();
                }
            } else if (msg.what == 3) {
                try {

                    Log.i(TAG, "Turn off screen");
                    PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // The sleep call depends on the SEP API level: the platform goToSleep is used
                    // below 2402, the compat wrapper otherwise.
                    if (SEPVerManager.getSEPApiVer() < 2402) {
                        mPowerManager.goToSleep(SystemClock.uptimeMillis());
                    } else {
                        SemCompat.semGoToSleep(mPowerManager, SystemClock.uptimeMillis());
                    }
                    // Taken after the screen is off, so sampling continues in sleep; onResume and
                    // onDestroy release it.
                    mWakeLock_partial.acquire();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
                // Sampling starts even if putting the device to sleep threw, because the catch
                // blocks only log.
                mSleepCurCheckHandler.removeMessages(3);
                btn_start.setVisibility(View.INVISIBLE);
                startMeasure();
            }
        }
    };

    /**
     * Replaces any running timer with a fresh one. It waits 2.5 s, then runs the sampling job
     * every second, so a full 30-sample run ends about 32.5 s after the start.
     */
    private void startMeasure() {
        desc.setText(getString(R.string.IDS_CURRENT_CONSUMPTION_MEASURING));

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // The job must be rebuilt before scheduling, because a TimerTask cannot be scheduled again
        // after its Timer is cancelled.
        setCaptureTimerJob();
        timer = new Timer();
        timer.schedule(timerJob, 2500, 1000);
    }

    /**
     * When the activity comes back to the foreground, both wake locks taken during the measurement
     * are released.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (handleOnResume()) return;
        Log.i(TAG, "onResume()");
        if (mWakeLock_partial.isHeld()) {
            mWakeLock_partial.release();
        }
        if (mWakeLock_On.isHeld()) {
            mWakeLock_On.release();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        if (mIsRegistered) {
            mIsRegistered = false;
            unregisterReceiver(mBroadcastReceiverCurrent);
        }
        if (AODMODE) {
            Settings.System.putInt(getContentResolver(), AOD_MODE_ON, 1);
            Log.i(TAG, "AOD Mode Enabled!! : " + Settings.System.getInt(getContentResolver(), AOD_MODE_ON, 0));
            AODMODE = false;
        }
        mTimerHandler.removeCallbacks(mRunnable);
        mSleepCurCheckHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);

        if (mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMusicCurrentVolume, 0);
        }

        Utils.shellCommand(new String[]{"sh", "-c", "echo 0 > /sys/class/power_supply/battery/batt_slate_mode"});
        Log.i(TAG, "slate mode off : " + Utils.shellCommand("cat /sys/class/power_supply/battery/batt_slate_mode"));

        if (timer != null) {
            timer.cancel();
        }

        if (mWakeLock_On != null && mWakeLock_On.isHeld()) {
            mWakeLock_On.release();
        }
        if (mWakeLock_partial != null && mWakeLock_partial.isHeld()) {
            mWakeLock_partial.release();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        super.onDestroy();
    }

    // ----------------------------------------------------
    // mBroadcastReceiverCurrent
    // ----------------------------------------------------
    private BroadcastReceiver mBroadcastReceiverCurrent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "mBroadcastReceiver - action : " + action);

            if (action.equals(ACTION_SEC_BATTERY_EVENT)) {
                plugType = intent.getIntExtra(EXTRA_SEC_PLUG_TYPE_SUMMARY, 0);
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            }


            // The dialog is dismissed for both actions, whatever plug type arrived.
            if (action.equals(Intent.ACTION_BATTERY_CHANGED) || action.equals(ACTION_SEC_BATTERY_EVENT)) {
                Log.i(TAG, "connectStatus char_usb");

                endLoading();
                Log.i(TAG, "Reconnecting popup");
            }

        }
    };

    // End mBroadcastReceiverCurrent------------------------------------

    // configure capturing timer job
    private void setCaptureTimerJob() {
        // Clears the sample lists and builds the TimerTask, which runs on the Timer's own thread.
        Log.i(TAG, "[ysyoon] plugType : " + plugType);
        try {

            arrayList.clear();
            minList.clear();
            timerJob = new TimerTask() {
                @Override
                public void run() {
                    // Reads the node in microamps; currentNow returns 0 when the node is missing
                    // or empty, and that 0 is kept as a sample.
                    int current = currentNow();
                    // Turned into milliamps with the sign flipped, so a discharge reading of
                    // -45000 becomes 45 and one of -5000 becomes 5.
                    current = current / -1000;
                    arrayList.add(current);
                    Log.i(TAG, "[" + cnt + "] curr : " + current + " min : " + Collections.min(arrayList));
                    // Samples are recorded while cnt is at most 30. After the stop point cnt
                    // becomes 1 again, and the timer is already cancelled.
                    if (cnt < 31) {
                        result_current += current;
                        // Example: if sample 10 is taken and the smallest so far is 45 mA,
                        // sampling stops with 10 samples; if the smallest is 120 mA it goes on to
                        // 20, and then to 30.
                        if (((cnt == 10 || cnt == 20) && Collections.min(arrayList) <= 100) || cnt == 30) { // stop early at 10 or 20 samples if the minimum is within spec, otherwise at 30

                            mWakeLock_On.acquire();// screen on
                            max = Collections.max(arrayList);
                            min = Collections.min(arrayList);
                            // getAvgOf5Min also fills minList and mCurrent_1 to mCurrent_5 from
                            // this run's samples.
                            mCurrentAvg = getAvgOf5Min();
                            cnt = 0;
                            min = 0;
                            max = 0;
                            result_current = 0;
                            timer.cancel();
                            // The result is judged on the main thread 0.5 s later, because this
                            // job runs on the Timer thread.
                            mHandler.sendEmptyMessageDelayed(FINISH_CURRENT, 500);
                            btn_start.setVisibility(View.INVISIBLE);

                            if (mMediaPlayer != null) {
                                mMediaPlayer.release();
                            }
                            // Plays a chime to signal the end of sampling; any earlier player is
                            // released first.
                            mMediaPlayer = MediaPlayer.create(mContext, R.raw.airplane_ding_dong);
                            mMediaPlayer.setLooping(false);
                            mMediaPlayer.start();
                        }

                        cnt++;
                    }

                }
            };
        } catch (Exception e) {
            Log.i(TAG, "timerJob Exception");
            e.printStackTrace();
        }
    }

    // function getAvgOf5Min
    // return: average of the five smallest positive samples
    private int getAvgOf5Min() {
        // Example: samples [40, -3, 12, 12, 55, 8, 30] give minima 8, 12, 12, 30, 40, so minList
        // becomes [40, 12, 12, 8, 30] with sum 102 and average 20.
        int sum = 0;
        int avgOf5Min = 0;
        max = 0;

        try {
            ArrayList<Integer> tempArray = (ArrayList<Integer>) arrayList.clone();
            ArrayList<Integer> tempMin = new ArrayList<Integer>();

            int cnt;

            cnt = 0;
            // Repeatedly takes the smallest remaining value: positive ones are counted, and zero
            // or negative ones are discarded without counting, until five are found or the copy is
            // empty.
            while (tempArray.size() > 0) {

                if (cnt >= 5) break;

                int min = Collections.min(tempArray);
                Log.i(TAG, "getAvgOf5Min()  min :" + min);
                if (min > 0) {
                    //add min value to new array list.
                    tempMin.add(min);
                    //remove the found minimum so the next iteration finds the next smallest value
                    tempArray.remove(tempArray.indexOf(Collections.min(tempArray)));
                    cnt++;
                } else {
                    tempArray.remove(tempArray.indexOf(Collections.min(tempArray)));
                }
            }

            Log.i(TAG, "arrayList :" + arrayList);
            Log.i(TAG, "tempMin :" + tempMin);
            cnt = 0;
            // Walks the original samples so minList keeps sampling order; removing each match from
            // tempMin makes duplicate values count only as often as they were chosen.
            for (int i = 0; i < arrayList.size(); i++) {
                if (cnt >= 5) break;
                if (tempMin.contains(arrayList.get(i))) {
                    sum += arrayList.get(i);
                    minList.add(arrayList.get(i));
                    tempMin.remove(tempMin.indexOf(arrayList.get(i)));
                    cnt++;
                }
            }
            Log.i(TAG, "minList :" + minList);

            // If no positive sample exists, cnt is 0, this division throws, and the catch leaves
            // the average at 0.
            avgOf5Min = sum / cnt;
            Log.i(TAG, "getAvgOf5Min()  sum :" + sum + " avgOf5Min : " + avgOf5Min);

            // With fewer than five minima these reads throw after the average is set, so the
            // average is still returned.
            mCurrent_1 = minList.get(0);
            mCurrent_2 = minList.get(1);
            mCurrent_3 = minList.get(2);
            mCurrent_4 = minList.get(3);
            mCurrent_5 = minList.get(4);
        } catch (Exception e) {
            Log.i(TAG, "Exception!!!");
            e.printStackTrace();
        }

        return avgOf5Min;
    }

    /**
     * Judges a finished run on the main thread: fewer than five positive minima shows a retry
     * message and the start button, while five or more sets total_result and starts the message-1
     * wait.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.i(TAG, " mHandler msg.what: " + msg.what + " level : " + level + " avg : " + mCurrentAvg);


            try {

                if (msg.what == FINISH_CURRENT) {
                    if (minList.size() < 5) {
                        desc.setText(getString(R.string.IDS_CURRENT_CONSUMPTION_NOT_MEASURE) + " " + getString(R.string.IDS_CURRENT_CONSUMPTION_RETRY_NO_USB));
                        // Pressing the visible button runs killAllApplications and message 3
                        // again; setCaptureTimerJob clears both lists for the new run.
                        btn_start.setVisibility(View.VISIBLE);


                    } else {
                        desc.setText("Finish mesasuring.");
                        Log.i(TAG, "FINISH_CURRENT_Wake_Up");
                        // Records pass or fail from checkSpec; isFinishMeasuring then lets
                        // checkFinish succeed once the history value is also present.
                        total_result = checkSpec();
                        isFinishMeasuring = true;
                        mSleepCurCheckHandler.sendEmptyMessageDelayed(1, 1000);
                        desc.setText(getString(R.string.IDS_CURRENT_CONSUMPTION_FINISH));
                    }
                }
            } catch (Exception e) {
                desc.setText("Not measured properly!!");
                e.printStackTrace();
            }

        }
    };
    // ----------------------------------------------------
    // force stop applications.
    // ----------------------------------------------------

    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(Context con) {
        try {
            ActivityManager manager = (ActivityManager) con.getSystemService(Activity.ACTIVITY_SERVICE);

            if (manager != null) {
                return manager.getRunningAppProcesses();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private List<GDBundle> killedAppList;

    /**
     * Stops third-party apps before measuring; this package and system apps are left alone. When
     * TARGET_GLOBAL is "true" every other app only gets killBackgroundProcesses. Otherwise only
     * visible, foreground-service or perceptible processes are recorded and force-stopped, and the
     * rest get killBackgroundProcesses.
     */
    void killAllApplications() {

        ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
        PackageManager pm = getPackageManager();

        List<ActivityManager.RunningAppProcessInfo> mAppProcessList = getRunningAppProcesses(this);
        if (mAppProcessList == null) return;

        for (ActivityManager.RunningAppProcessInfo app : mAppProcessList) {
            String processName = app.processName;
            try {
                // The process name is used as a package name; when no package matches, the lookup
                // throws and the catch skips that process.
                ApplicationInfo mAppInfo = pm.getApplicationInfo(processName, 0);
                String packageName = mAppInfo.packageName;

                if (packageName.contains("com.samsung.android.app.mobiledoctor") || (mAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }

                if (GdPreferences.get(this, "TARGET_GLOBAL", "false").contentEquals("true")) {
                    am.killBackgroundProcesses(packageName);
                    continue;
                }
                // 130: perceptible importance value used before O
                if (!(app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE || app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE || app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE || app.importance == 130)) {
                    am.killBackgroundProcesses(packageName);
                    continue;
                }
                Log.i(TAG, "KillAllApplications : " + packageName);

                GDBundle appInfobundle = new GDBundle("APP_INFO");
                appInfobundle.putString("APP_ICON", Utils.getIconStringByapp(pm, mAppInfo.packageName));
                appInfobundle.putString("APP_NAME", String.valueOf(mAppInfo != null ? pm.getApplicationLabel(mAppInfo) : packageName));

                if (!killedAppList.contains(appInfobundle)) {
                    killedAppList.add(appInfobundle);
                }

                SemCompat.semForceStopPackage(am, packageName);

            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }

        }
    }


    private Runnable mRunnable;
    private Handler mTimerHandler = new Handler();
    boolean isMenu = false;

    /**
     * Returns true only below API 26, where onCreate would also report NS.
     */
    public static boolean onIsNotTestDisable(Context mContext, DeviceInfoManager deviceMgr, GDBundle mBundle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Skip and fail report at once through sendResult; pass does nothing here, so a pass comes
     * only from measurement.
     */
    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_skip:

                mTotalResult = "skip";
                sendResult();
                break;
            case R.id.btn_pass:
                break;
            case R.id.btn_fail:

                mTotalResult = "fail";
                sendResult();
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

    boolean total_result = false;
    private boolean AODMODE = false;

    /**
     * Returns the raw reading from the battery current node, or 0 when the node is missing or
     * reads as empty.
     */
    private int currentNow() {
        int result = 0;

        Log.i(TAG, "current Now Check ");
        if ((new File("/sys/class/power_supply/battery/batt_current_ua_now")).exists()) {
            Log.i(TAG, "file exist - currentNow");
            String value = GetTextFromFile("/sys/class/power_supply/battery/batt_current_ua_now");
            if (!value.isEmpty() || !"".equals(value)) {
                result = Integer.parseInt(value);
            }
        } else {
            Log.i(TAG, "file not exist - currentNow");
        }
        return result;
    }

    private boolean isWifiConnected() {
        GdWifiManager wifi = new GdWifiManager(this);
        return wifi.isWifiConnected();
    }

    /**
     * Passes if any of the five minima is at most 100 mA; for example [140, 120, 95, 130, 150]
     * passes because of 95.
     */
    private boolean checkSpec() {
        // pass threshold in mA
        int spec = 100;
        for (int i = 0; i < minList.size(); i++) {
            if (minList.get(i) <= spec) {
                return true; // PASS
            }
        }
        return false; // Fail
    }

    /**
     * Maps the host history value to 0 when it is at most 100, 1 when it is above 100, and 2 when
     * it is absent or equals the 10000 default. For example "85" gives 0 and "150" gives 1.
     */
    private int checkHistoryMinCurr() {
        int result = 2;

        if (mHistoryMinCurr != "") {
            int cond = Integer.parseInt(mHistoryMinCurr);

            if (cond == 10000) {
                result = 2;
            } else if (cond <= 100) {
                result = 0;
            } else {
                result = 1;
            }
        }

        return result;
    }

    private boolean checkFinish() {
        Log.i(TAG, "checkFinish() " + "total_result: " + total_result + "mHistoryMinCurr: " + mHistoryMinCurr + "isFinishMeasuring : " + isFinishMeasuring);


        // Finished when the user skipped, or when both the host history and a measurement with
        // five minima are in.
        return mTotalResult == "skip" || (!"".equals(mHistoryMinCurr) && isFinishMeasuring);
    }

    private AudioManager mAudioManager;
    private int mMusicCurrentVolume = 0;
    private String mHistoryMinCurr = "";

    /**
     * Sends the single final result. Skip and fail report directly. Otherwise the measured values
     * go to the host, and the verdict is pass if the measurement or the history meets spec, NA if
     * neither exists, and fail otherwise.
     */
    private void sendResult() {

        if (bSentResult) {
            Log.i(TAG, "sendResult() : Not finished test Or sent result already : " + "total_result : " + total_result + "bSentResult : " + bSentResult);
            return;
        }

        bSentResult = true;
        if (mTotalResult == "skip") {
            Log.i(TAG, "skip");
            Utils.setAirplaneMode(mContext, false);
            finish();
            sendDiagResult("CurretConsumption_History||" + mTotalResult);
            setGdResult(Defines.ResultType.USKIP, "NA");
            Log.i(TAG, "[total count] Skip");

        } else if (mTotalResult == "fail") {
            Log.i(TAG, "fail");
            Utils.setAirplaneMode(mContext, false);
            finish();
            sendDiagResult("CurretConsumption_History||" + mTotalResult);
            setGdResult(Defines.ResultType.FAIL, "NA");
        } else {

            // The value bundle is sent only when five minima exist; the verdict below is still
            // reported without it.
            if (minList.size() >= 5) {
                List<GDBundle> mList = new ArrayList<GDBundle>();
                GDBundle mBundle = new GDBundle("MEASURED_VALUE");
                mBundle.putInt("VALUE_1", minList.get(0));
                mBundle.putInt("VALUE_2", minList.get(1));
                mBundle.putInt("VALUE_3", minList.get(2));
                mBundle.putInt("VALUE_4", minList.get(3));
                mBundle.putInt("VALUE_5", minList.get(4));
                mBundle.putInt("AVG", mCurrentAvg);
                mList.add(mBundle);

                GDNotiBundle mSendValues = new GDNotiBundle("SLEEP_CURRENT_HISTORY");
                mSendValues.putBundleList("MEASURED_LIST", mList);

                if (killedAppList.size() > 0) {
                    mSendValues.putBundleList("KILLED_APP_LIST", killedAppList);
                }

                mSendValues.putBoolean("MEASURED_RESULT", total_result);
                Log.i(TAG, "sendDiagMessage : " + mSendValues);
                sendDiagMessage(mSendValues);
            }
            if (total_result || checkHistoryMinCurr() == 0) {
                mTotalResult = "pass";
            } else if (!total_result && checkHistoryMinCurr() == 2) {
                mTotalResult = "na";
            } else {
                mTotalResult = "fail";
            }

            // Example: "pass&&20&&[40, 12, 12, 8, 30]&&[all samples]&&85", joining the verdict,
            // average, minima, raw samples and history.
            String mDiagResult = mTotalResult + "&&" + mCurrentAvg + "&&" + minList.toString() + "&&" + arrayList.toString() + "&&" + mHistoryMinCurr;
            Log.i(TAG, "CurretConsumption_History : ||" + mDiagResult);

            finish();
            sendDiagResult("CurretConsumption_History||" + mDiagResult);
            Log.i(TAG, "setGdResult sending ");

            if ("pass".equals(mTotalResult)) {
                setGdResult(Defines.ResultType.PASS, String.valueOf(mCurrentAvg));
            } else if ("na".equals(mTotalResult)) {
                setGdResult(Defines.ResultType.NA, String.valueOf(mCurrentAvg));
            } else {
                setGdResult(Defines.ResultType.FAIL, String.valueOf(mCurrentAvg));
            }
        }
    }

    /**
     * Stores the VALUE of a SLEEP_CURRENT_HISTORY host message, defaulting to "10000";
     * checkHistoryMinCurr reads that default as no history.
     */
    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage message) {
            if (message != null) {
                if (message.getWhat().contentEquals("SLEEP_CURRENT_HISTORY")) {
                    mHistoryMinCurr = message.getString("VALUE", "10000");
                    Log.i(TAG, "mHistoryMinCurr : " + mHistoryMinCurr);
                    Log.i(TAG, "SLEEP_CURRENT_HISTORY  message : " + message + "  " + Integer.parseInt(mHistoryMinCurr));

                }
            }
        }
    };

    /**
     * Builds the result record with the given value (the average in most calls) and the host
     * history, then passes it to the base class setResult.
     */
    private void setGdResult(Defines.ResultType type, String skipCode) {
        GdResultTxt resultTxt = new GdResultTxt("DA", "CurretConsumption_History", Utils.getResultString(type));
        resultTxt.addValue("CurretConsumption_History_AvgMin5", skipCode);
        resultTxt.addValue("CurretConsumption_History_HistoryMinCurr", mHistoryMinCurr);

        GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(type), getDiagCode(), "", resultTxt);

        setResult(type, gdResultTxtBuilder);

    }

    @Override
    public void handleGdException(GDBundle mBundle) {
        setGdResult(Defines.ResultType.NA, "");
    }

    /**
     * Ignores the supplied bundle and try count, and reports the current average instead.
     */
    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle result, int numOfTryAuto) {
        setGdResult(type, String.valueOf(mCurrentAvg));
    }

    /**
     * Returns the trimmed first line of the file, or "" when the file is empty or reading fails.
     */
    private static String GetTextFromFile(String filePath) {
        String result = "";
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(filePath), 8096);
            result = in.readLine();
            if (result == null) result = "";
            else result = result.trim();
            Log.i(TAG, "GetTextFromFile : result - " + result);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            if (in != null) try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (result == null) result = "";
        return result;
    }

    // ----------------------------------------------------
    // Handle hardware keys
    // ----------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH:
            case KeyEvent.KEYCODE_HOME:
                if (!total_result && checkHistoryMinCurr() != 1) {
                    if (!total_result && checkHistoryMinCurr() == 2) {
                        setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
                    } else {
                        setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
                    }
                } else {
                    setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
                }
                setResultPopupStyle(Defines.ResultPopupStyle.SKIP);
                Log.i(TAG, "onKeyDown : KEYCODE_MENU");
                keyCode = KeyEvent.KEYCODE_MENU;
                break;
            case KeyEvent.KEYCODE_BACK:
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);

    }

    // shows a progress dialog unless one is already showing
    public void startLoading(Context context, boolean flag) {

        if (loadingDialog == null) {

            if (flag) {
                loadingDialog = ProgressDialog.show(context, "Checking for wifi Connection...", "Please Wait...", false, true);
            } else {
                loadingDialog = ProgressDialog.show(context, "Connecting...", "Please Wait...", false, true);
            }


        }

    }

    /**
     * Dismisses the loading dialog when run as a TimerTask, on the Timer's thread.
     */
    class endLoader extends TimerTask {

        @Override
        public void run() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    public void endLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Dismisses the loading dialog, then repeats the AOD and airplane-mode step that message 2
     * does before measuring.
     */
    final Runnable checkWifiTestRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Auto_WifiTest checkWifiTestRunnable");

            endLoading();

            Log.i(TAG, "Auto_WifiTest finished ");
            int aod_check = Settings.System.getInt(getContentResolver(), AOD_MODE_ON, 0);
            Log.i(TAG, "aod_check : " + aod_check);
            if (Settings.System.getInt(getContentResolver(), AOD_MODE_ON, 0) == 1) {
                AODMODE = true;
                Log.i(TAG, "AODMODE_1 : " + AODMODE);
                Settings.System.putInt(getContentResolver(), AOD_MODE_ON, 0);
                Log.i(TAG, "AOD Mode Disabled! : " + Settings.System.getInt(getContentResolver(), AOD_MODE_ON, 0));
            }

            Utils.setAirplaneMode(mContext, true);
        }

    };

    /**
     * Writes a value to a sysfs node.
     *
     * @param path
     *            node path
     * @param command
     *            value to write
     * @return 0 on success, -1 otherwise
     */
    public static int writeSysfs(String path, String command) {
        boolean isExist = false;
        int result = -1;

        File fileCheck = new File(path);
        isExist = fileCheck.exists();
        // Fails with -1 before opening when the node is missing or not writable, or when the
        // command is null.
        if (!isExist || !fileCheck.canWrite() || command == null) {
            Log.i(TAG, "writeSysfs:: path() : " + path + " exist() : " + fileCheck.exists() + " canWrite() : " + fileCheck.canWrite());
            return result;
        }

        Log.i(TAG, "writeSysfs:: path = " + path + ", value = " + command);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(path);
            fos.write(command.getBytes("UTF-8"));
            fos.flush();
            result = 0;
            Log.i(TAG, "writeSysfs: OKAY " + command);
        } catch (IOException e) {
            Log.i(TAG, "e = " + e.getMessage());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e2) {
                Log.i(TAG, "e = " + e2.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns the trimmed first line, or "" when the file is empty. When opening or reading
     * throws, the initial "55" is returned.
     */
    private static String readNode(String fileName) {
        String result = "55";
        BufferedReader in = null;
        Log.i(TAG, "readNodefilepath: " + fileName);

        try {
            in = new BufferedReader(new FileReader(fileName), 8096);
            result = in.readLine();
            if (result != null) result = result.trim();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (result == null) result = "";
        return result;
    }
}
