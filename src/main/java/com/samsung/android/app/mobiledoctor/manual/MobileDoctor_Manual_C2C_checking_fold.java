/*
 * Runs a manual fold-cycle check on the listed foldable models. A folding-state sensor counts each
 * move from open to half-folded, and those counts drive the test. Opening the device starts the
 * power-connection polling and the DSP icon and shows progress on the cover display. The first
 * fold starts a microphone recording while a tone loops; the sixth stops it and analyses the peak
 * frequencies; the tenth ends the test early if a part has already failed; the twentieth ends it.
 * On models in the Wi-Fi list, a handler-driven cycle turns Wi-Fi on, scans and turns it off.
 * Every icon update recomputes mTotalResult, and sendResult packs all sub-results into one bundle,
 * reports the total and finishes.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.GdAudioTrackPlayer;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Marks the activity as a manual diagnostic unit with repair disabled; the result text built in
 * setGdResult uses its own "AY" prefix.
 */
@DiagnosticsUnitAnno(DiagCode = "AY9", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_C2C_checking_fold extends MobileDoctorBaseActivity {
    private static final String TAG = "MobileDoctor_Manual_C2C_checking_fold";
    MobileDoctor_Manual_HingeResistance.DrawView mDrawView;
    DisplayManager mDisplayManager;
    Display[] mDisplays;

    /**
     * Set only after Common.SetFactoryRunning(true) reports success. While it is false, each OPEN
     * sensor reading prepares the test again, and onDestroy uses it to know the flag must be
     * lowered.
     */
    private boolean isSetFactoryRunning = false;

    private TextView mNotiText;

    private TextView mDescText;
    private Button button_start;
    private Button mStartButton;
    private Button mStartNormalButton;
    private Button mStartNgButton;
    private Button mSendResultButton;

    private ImageView icon_power;
    private ImageView icon_audio;
    private ImageView icon_black_dsp;
    private ImageView icon_wifi;
    private ImageView icon_therm;
    private ImageView icon_gyro;
    private ImageView icon_subPba;

    public Animation anim1;
    public Animation anim3;
    private boolean isSent;
    private AudioManager mAudioManager;
    /**
     * Stage of the fold test, holding one of the mHandler message codes. It stays IDLE until the
     * first fold, which tells onResume whether to register the sensor or re-check the DSP result,
     * and it chooses the listener's progress text.
     */
    private int mStatus = 0;
    private float mFoldingState = TABLE_MODE_EVENT_OPEN;
    /**
     * Number of open-to-half-folded transitions; the values 1, 6, 10 and 20 trigger the test
     * stages.
     */
    private int close_cnt = 0;
    /**
     * Set by an OPEN reading and cleared when a half-folded reading is counted, so repeated
     * half-folded readings without reopening count once.
     */
    private boolean isOpened = false;
    private SensorManager mSensorManager;
    private Sensor mFoldingSensor;
    private FoldingStateListener mFoldingSensorEvtListener = new FoldingStateListener();
    private AlertDialog mDialog;
    /**
     * Starts as FAIL and changes only through updateTotalResult or the pass, fail and skip
     * buttons, so FAIL is reported while no rule in updateTotalResult has matched.
     */
    private Defines.ResultType mTotalResult = Defines.ResultType.FAIL;
    private LinearLayout mBtnGrop;
    private TextView mCoverView;
    Presentation mPresentation;
    private Boolean isNewCTCVer = false;
    private Boolean isConfirmCTCVerPopUp = false;
    private MyPlayTask mRecordedPlayTask;
    private MediaPlayer mMediaPlayer_NG;
    private MediaPlayer mMediaPlayer_Normal;

    // method : power
    static final String LOG_PATH_E = "/data/system/users/service/data/eRR.p";
    /**
     * Count of NP entries judged abnormal by CheckResetLogE; five or more mark the power history
     * as CHECK.
     */
    private int abnormal_NP_count;
    /**
     * Music volume saved in init; -1 means nothing was saved, and onDestroy then leaves the volume
     * alone.
     */
    private int mCurrentMusicVolume = -1;

    /**
     * Polls the power connection nodes every 100 ms from startTestPower until stopTest cancels it.
     */
    Timer timer_Pwr;
    private TimerTask timerJob_Pwr;
    private Defines.ResultType mResult_Pwr_total = Defines.ResultType.NOT_FINISHED;
    private Defines.ResultType mResult_pwr_main = Defines.ResultType.NOT_FINISHED;
    private Defines.ResultType mResult_pwr_sub = Defines.ResultType.NOT_FINISHED;
    /**
     * Becomes CHECK when CheckResetLogE finds at least five abnormal entries; checkResult turns
     * any other value into PASS.
     */
    private Defines.ResultType mResult_pwr_history = Defines.ResultType.NOT_FINISHED;

    //Audio
    private Defines.ResultType mResult_Audio_Record = Defines.ResultType.NOT_FINISHED;
    /**
     * Derived from mResult_Audio_Record by setAudioResult. It stays NOT_FINISHED until the sixth
     * fold's check runs, and while it does, an early finish waits 3 s.
     */
    private Defines.ResultType mResult_Audio_total = Defines.ResultType.NOT_FINISHED;

    // method : Black DSP
    private boolean islogging = false;
    /**
     * True when reading the display debug node in init gives any output. It decides whether
     * onResume parses the dump or asks the user, and it is reported in the bundle.
     */
    private Boolean mIsSupportDspDbgLog = false;
    /**
     * Per-marker counts of matching dump lines from checkDspDbgLog; the total is their sum.
     */
    private int BlackDSP_total_cnt, BlackDSP_deb_reg_cnt, BlackDSP_esd_irq_cnt, BlackDSP_ss_is_ub_cnt;       //Black DSP fail counts
    /**
     * Set by checkDspDbgLog; removeKenelLog deletes the file it names.
     */
    private String mDspDebugLog_path;
    private Defines.ResultType mResult_BlackDSP_total = Defines.ResultType.NOT_FINISHED;
    private Defines.ResultType mResult_BlackDSP_deb_reg = Defines.ResultType.NOT_FINISHED;
    private Defines.ResultType mResult_BlackDSP_esd_irq = Defines.ResultType.NOT_FINISHED;
    private Defines.ResultType mResult_BlackDSP_ss_is_ub = Defines.ResultType.NOT_FINISHED;
    /**
     * Becomes FAIL only when the user answers yes in the display dialog.
     */
    private Defines.ResultType mResult_BlackDSP_popUp = Defines.ResultType.NOT_FINISHED;

    // method : AudioAnalyzer
    private boolean mIsPlayAudio = false;
    private MyRecordTask mRecorderTask;
    /**
     * Copied from the recording task when recording stops; MyPlayTask plays nothing while it is
     * null.
     */
    private String mRecordedPcmFilePath;
    private static final boolean ENABLE_AUDIO_ANALYSIS = true;
    /**
     * Top three frequencies from the analyzer string, parsed by genFreqTop; they stay null until
     * parsing succeeds.
     */
    private String freq_1, freq_2, freq_3;
    private String f_strth_1, f_strth_2, f_strth_3;
    /**
     * mSpkResultCode is NORMAL_PASS, NEED_MIC_CHECK or NO_1K after checkResult_AudioFreq;
     * mAudioAnalyResult holds the raw analyzer string.
     */
    private String mSpkResultCode, mAudioAnalyResult;

    // method : WIFI
    private Defines.ResultType mResult_wifi_total = Defines.ResultType.NOT_FINISHED;
    private Defines.ResultType mResult_wifi_on_off = Defines.ResultType.NOT_FINISHED;
    private Defines.ResultType mResult_wifi_scan = Defines.ResultType.NOT_FINISHED;
    /**
     * Current step of the Wi-Fi cycle. WIFI_TEST_FINISH stops onResume from restarting it, and the
     * receiver acts only during WIFI_TEST_SCAN.
     */
    private int mWifiTestStatus = WIFI_TEST_IDLE;
    private WifiManager mWifiManager;
    private GdWifiReceiver mWifiReceiver;
    /**
     * Wi-Fi state seen at onCreate, restored by tryRollbackWifiEnableStatus when the test stops.
     */
    private boolean mIsWifiEnabledAtStart;
    /**
     * Enable attempts in the current cycle; reset once Wi-Fi is seen on.
     */
    private int tryCnt_WIFI = 0;

    /**
     * Message codes for mHandler; the same values are stored in mStatus.
     */
    private static final int IDLE = 0;
    private static final int START_FOLDING_TEST = 1;
    private static final int FINISH_FOLDING_TEST_EARLY = 2;
    private static final int FINISH_FOLDING_TEST = 3;
    private static final int FINISH_BLACK_DSP = 4;
    private static final int FINISH_AUDIO_TEST = 5;
    private static final int CHECK_AUDIO_TEST_RESULT = 6;
    private static final int SEND_RESULT = 7;

    /**
     * Values of the folding sensor's first reading handled by the listener; any other value is
     * ignored.
     */
    private static final float TABLE_MODE_EVENT_CLOSE = 0;
    private static final float TABLE_MODE_EVENT_HALF_FOLDED = 1;
    private static final float TABLE_MODE_EVENT_OPEN = 3;

    // WIFI Test step
    private static final int WIFI_TEST_IDLE = 0;
    private static final int WIFI_TEST_PAUSE = 1;
    private static final int WIFI_TEST_START = 2;
    private static final int WIFI_TEST_ON = 3;
    private static final int WIFI_TEST_SCAN = 4;
    private static final int WIFI_TEST_CHECKED = 5;
    private static final int WIFI_TEST_OFF = 6;
    private static final int WIFI_TEST_FINISH = 7;

    /**
     * Drives the Wi-Fi cycle. START checks support and goes to ON; ON enables Wi-Fi and queues
     * SCAN a second later; SCAN registers the receiver and scans once Wi-Fi is on, or else goes
     * back to ON. After a good scan the receiver queues OFF, and OFF disables Wi-Fi and queues
     * START again. The cycle therefore repeats until setWifiResult or stopTestWIFI clears the
     * queue.
     */
    private Handler mWifiTestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "mWifiTestHandler : " + msg.what);
            switch (msg.what) {
                case WIFI_TEST_START:
                    mWifiTestStatus = WIFI_TEST_START;
                    startTestWifi();
                    break;
                case WIFI_TEST_ON:
                    mWifiTestStatus = WIFI_TEST_ON;
                    // tryCnt_WIFI rises on each ON step. Starting from 0, the steps at counts 0 to
                    // 3 each try to enable Wi-Fi, and the fifth ON step, at count 4, fails the
                    // test.
                    if (tryCnt_WIFI > 3) {
                        mResult_wifi_on_off = Defines.ResultType.FAIL;
                        setWifiResult(Defines.ResultType.FAIL);
                    } else {
                        turnOnWIFI();
                        tryCnt_WIFI++;
                    }
                    break;
                case WIFI_TEST_OFF:
                    Log.i(TAG, "WIFI Turn Off");
                    mWifiTestStatus = WIFI_TEST_OFF;
                    mWifiManager.setWifiEnabled(false);
                    mWifiTestHandler.sendEmptyMessageDelayed(WIFI_TEST_START, 2000);
                    break;
                case WIFI_TEST_SCAN:
                    // Clearing the count here gives the next turn of the cycle its own four
                    // attempts.
                    if (mWifiManager.isWifiEnabled()) {
                        mResult_wifi_on_off = Defines.ResultType.PASS;
                        mWifiTestStatus = WIFI_TEST_SCAN;
                        tryCnt_WIFI = 0;
                        regiRcvWIFI();
                        scanWifi();
                    } else {
                        mWifiTestHandler.sendEmptyMessageDelayed(WIFI_TEST_ON, 1000);
                    }
                    break;
            }
        }
    };
    // GdWifiReceiver
    private class GdWifiReceiver extends BroadcastReceiver {
        /**
         * Rescans after empty results: counts 0, 1 and 2 rescan, and the fourth empty result fails
         * the scan. Each receiver starts at 0, and stopTestWIFI drops the receiver, so a new
         * registration starts the count again.
         */
        private int mRetryCount = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "GdWifiReceiver " + intent.getAction() + " mWifiTestStatus : " + mWifiTestStatus);
            // Only scan results during the SCAN step are used; the network and state actions in
            // the filter fall through.
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                    && mWifiTestStatus == WIFI_TEST_SCAN) {
                try {
                    // Without fine location permission the event is dropped and no result is set,
                    // so the scan sub-result stays as it was.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "GdWifiReceiver no permission");
                        return;
                    }
                    List<ScanResult> scanResultList = mWifiManager.getScanResults();
                    if (scanResultList.size() == 0) {
                        if (mRetryCount < 3) {
                            Log.i(TAG, "WifiReceiver wifi rescan... mRetryCount : " + mRetryCount);
                            mRetryCount++;
                            mWifiManager.startScan();
                        } else {
                            Log.i(TAG, "GdWifiReceiver scan error");
                            mResult_wifi_scan = Defines.ResultType.FAIL;
                            setWifiResult(Defines.ResultType.FAIL);
                        }
                    } else if (mWifiTestStatus != WIFI_TEST_CHECKED) {
                        // The status guard lets only the first non-empty result pass the scan; the
                        // switch to OFF two seconds later starts the next turn of the cycle.
                        Log.i(TAG, "GdWifiReceiver scan success result : " + scanResultList.size());
                        mRetryCount = 0;
                        mWifiTestStatus = WIFI_TEST_CHECKED;
                        mResult_wifi_scan = Defines.ResultType.PASS;
                        mWifiTestHandler.sendEmptyMessageDelayed(WIFI_TEST_OFF, 2000);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error getting the scanResult e=" + e.getMessage());
                    setWifiResult(Defines.ResultType.FAIL);
                }
            }
        }
    }

    /**
     * Runs the fold-test stages posted by the sensor listener, each 200 ms after its fold.
     * CHECK_AUDIO_TEST_RESULT is posted 3 s after FINISH_AUDIO_TEST, and SEND_RESULT is posted by
     * the send button.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(TAG, "mHandler msg.what: " + msg.what);
            if (msg.what == START_FOLDING_TEST) {
                Log.i(TAG, "[START_FOLDING_TEST]");
                startTestAudio();
            } else if (msg.what == FINISH_AUDIO_TEST) {
                Log.i(TAG, "[FINISH_AUDIO_TEST]");
                stopAudioTest();
            } else if (msg.what == CHECK_AUDIO_TEST_RESULT) {
                Log.i(TAG, "[CHECK_AUDIO_TEST_RESULT]");
                checkResult_AudioFreq();
                setAudioResult();
            } else if (msg.what == FINISH_FOLDING_TEST_EARLY) {
                Log.i(TAG, "[FINISH_FOLDING_TEST_EARLY]");
                // Ends early only when power, DSP or Wi-Fi has already failed. With audio still
                // NOT_FINISHED the end waits 3 s; otherwise it is immediate. Without a failure
                // nothing happens and the test runs on to the twentieth fold.
                if (isEarlyFinish()) {
                    int delay = (mResult_Audio_total == Defines.ResultType.NOT_FINISHED) ? 3000 : 0;
                    mHandler.sendEmptyMessageDelayed(FINISH_FOLDING_TEST, delay);
                }
            } else if (msg.what == FINISH_FOLDING_TEST) {
                Log.i(TAG, "[FINISH_FOLDING_TEST]");
                mDescText.setVisibility(View.GONE);
                // stopTest clears every pending mHandler message before the DSP and total checks
                // run.
                stopTest();
                checkResult_BlackDSP();
                checkResult();
            } else if (msg.what == FINISH_BLACK_DSP) {
                Log.i(TAG, "[FINISH_BLACK_DSP]");
            } else if (msg.what == SEND_RESULT) {
                Log.i(TAG, "[SEND_RESULT]");
                sendResult();
            } else {
                Log.i(TAG, "[ELSE]");
            }
        }
    };

    /**
     * Matches Build.MODEL by substring, so any model string containing one of the listed tokens
     * counts as supported.
     */
    private static boolean isSupportModel() {
        return (Build.MODEL.contains("F92") || Build.MODEL.contains("W2022") || Build.MODEL.contains("SC-55B") || Build.MODEL.contains("SCG11")
                || Build.MODEL.contains("F93") || Build.MODEL.contains("SC-55C") || Build.MODEL.contains("SCG16") || Build.MODEL.contains("W9023")
                || Build.MODEL.contains("F94") || Build.MODEL.contains("SC-55D") || Build.MODEL.contains("SCG22") || Build.MODEL.contains("W9024")
                || Build.MODEL.contains("F95") || Build.MODEL.contains("SC-55E") || Build.MODEL.contains("SCG29") || Build.MODEL.contains("W9025"));
    }

    /**
     * Subset of the models above on which the Wi-Fi cycle runs; other models hide the Wi-Fi row
     * and report NS.
     */
    private boolean isSupportWIFItest() {
        return (Build.MODEL.contains("F93") || Build.MODEL.contains("SC-55C") || Build.MODEL.contains("SCG16") || Build.MODEL.contains("W9023"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleOnCreate in the base activity may take over creation; returning then skips all
        // setup here.
        if (this.handleOnCreate()) { return; }

        Log.i(TAG, "onCreate");
        
        // Excluded units report NA with reason EXCEPTED, and unsupported models report NS; both
        // finish the activity before the layout is set.
        if (isExceptedTest(getDiagCode())) {
            doNA("EXCEPTED");
            return;
        }

        if (!isSupportModel()) {
            doNS();
            return;
        }

        setContentView(R.layout.activity_c2c_checking_fold);
        setTitleDescriptionText(getResources().getString(R.string.IDS_C2C_CHECKING_TITLE),null);

        mNotiText = (TextView) findViewById(R.id.operation_guide);
        mDescText = (TextView) findViewById(R.id.desc);

        // Keeps the SKIP style until updateTotalResult sees a failure and switches it to
        // FAIL_SKIP.
        setResultPopupStyle(Defines.ResultPopupStyle.SKIP);
         
        icon_power = (ImageView) findViewById(R.id.icon_power);
        icon_audio = (ImageView) findViewById(R.id.icon_audio);
        icon_black_dsp = (ImageView) findViewById(R.id.icon_black_dsp);
        icon_wifi = (ImageView) findViewById(R.id.icon_wifi);

        anim1 = AnimationUtils.loadAnimation(this, R.anim.blink_anim_reverse1);
        anim3 = AnimationUtils.loadAnimation(this, R.anim.blink_anim_reverse3);

        mBtnGrop = (LinearLayout) findViewById(R.id.btnPlayGroup);
        mSendResultButton = (Button) findViewById(R.id.send_result_button);
        mStartButton = (Button) findViewById(R.id.play_sound_button);
        mStartNormalButton = (Button) findViewById(R.id.play_normal_button);
        mStartNgButton = (Button) findViewById(R.id.play_ng_button);

        // The playback group and send button stay hidden until the fold test reaches its later
        // stages.
        mBtnGrop.setVisibility(View.INVISIBLE);
        mSendResultButton.setVisibility(View.INVISIBLE);

        if (!isSupportWIFItest()) {
            TableRow tableRow = findViewById(R.id.table_sub_wifi);
            tableRow.setVisibility(View.GONE);
        } else {
            // The Wi-Fi manager is obtained only on supported models; elsewhere it stays null, and
            // startTestWifi reports NS before touching it.
            mWifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mIsWifiEnabledAtStart = mWifiManager.isWifiEnabled();
        }

        init();
    }

    /**
     * Probes the display debug node and saves the music volume, so onResume can raise the volume
     * to maximum and onDestroy can restore it.
     */
    private void init() {
        Log.i(TAG, "[init]");
        try {

            // Any output from the node marks the DSP dump as supported; an empty result leaves the
            // flag false.
            if (!"".equals(Utils.shellCommand("cat /dev/sec_display_debug"))) {
                Log.i(TAG, "mIsSupportDspDbgLog  true");
                mIsSupportDspDbgLog = true;
            }

            // Save current volume
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mCurrentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the folding-state listener. When no sensor of that type exists, get(0) throws, and
     * the unit ends as NA with reason MAIN_GYRO_FAIL.
     */
    private void registFoldingSensor() {

        try {
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // device-specific folding state sensor type
            mFoldingSensor = mSensorManager.getSensorList(65695).get(0);
            mSensorManager.registerListener(mFoldingSensorEvtListener, mFoldingSensor, SensorManager.SENSOR_DELAY_NORMAL);

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "foldingSensor error_1");
            doNA("MAIN_GYRO_FAIL");
        } catch (Error e) {
            e.printStackTrace();
            Log.i(TAG, "foldingSensor error_2");
            doNA("MAIN_GYRO_FAIL");
        }
    }

    /**
     * Runs on an OPEN reading before the test has marked itself running. It shows the folding
     * instructions, raises the factory-running flag and starts power polling and the DSP icon.
     */
    private void doReady_foldingtest() {

        mDescText.setAnimation(anim3);
        mDescText.setTextColor(Color.RED);
        mDescText.setText(getString(R.string.IDS_C2C_CHECKING_DESC));
        mNotiText.setGravity(Gravity.LEFT);
        mNotiText.setText(getString(R.string.IDS_C2C_CHECKING_FOLDING_DESC) + "\n\n" + getString(R.string.IDS_C2C_CHECKING_FOLDING_DESC_1));

        // Once this succeeds, later OPEN readings no longer re-enter this method.
        if (Common.SetFactoryRunning(true)) isSetFactoryRunning = true;

        // Posting with zero delay runs both starts after the current sensor callback returns.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startTestPower();
                startTestBlackDSP();
            }
        }, 0);
    }

    // Initialize Display Main and Subs
    private void init_DisplaySubs() {

        // Takes the built-in displays and treats index 1 as the cover screen, so fewer than two
        // built-in displays throws here. The listener later rewrites the cover text with fold
        // progress.
        mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        mDisplays = mDisplayManager.getDisplays("com.samsung.android.hardware.display.category.BUILTIN");

        // Define a cover display, present a text
        Display coverDisplay = mDisplays[1];
        Log.i(TAG, "init_DisplaySub coverDisplay : " + coverDisplay);

        if(coverDisplay != null){
            mPresentation = new Presentation(this, coverDisplay);
            Log.i(TAG, "init_DisplaySub mPresentation : " + mPresentation);

            mCoverView = new TextView(this);
            mCoverView.setText(getResources().getString(R.string.IDS_C2C_CHECKING_TITLE));
            mCoverView.setBackgroundColor(getResources().getColor(R.color.white));
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mCoverView.setGravity(Gravity.CENTER);
            mCoverView.setTextSize(30);
            mPresentation.addContentView(mCoverView, layoutParams);

            // show the cover presentation
            mPresentation.show();
            // Keeps the cover screen on while the presentation shows; onDestroy clears the flag
            // and dismisses it.
            mPresentation.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

    }

    /**
     * Home, menu and app-switch keys are passed on as MENU. Volume keys are consumed, so the
     * maximum music volume set in onResume stays in place during the tone.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH:
            case KeyEvent.KEYCODE_HOME:
                Log.i(TAG, "onKeyDown : KEYCODE_MENU");
                keyCode = KeyEvent.KEYCODE_MENU;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.i(TAG, "skip KEYCODE_VOLUME_UP KEYCODE_VOLUME_DOWN");
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static hook returning true for models this unit does not support.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager infoManager, GDBundle diagMessageInfo) {
        return !isSupportModel();
    }

    /**
     * Settles the final icons after the fold test. The DSP and Wi-Fi icons are set on the next
     * loop turn, the power icon after 1.5 s, and the send button appears after 1.8 s, once the
     * power icon is set.
     */
    private void checkResult() {
        Log.i(TAG, "[checkResult]");

        // POWER 
        Handler handler_Power = new Handler();
        handler_Power.postDelayed(new Runnable() {
            public void run() {
                Log.i(TAG, "mResult_pwr_history : " + mResult_pwr_history);
                Log.i(TAG, "abnormal_NP_count : " + abnormal_NP_count);


                // Sub-results not marked as failing become PASS. The icon is then chosen from the
                // sub connection and the history only.
                if (Defines.ResultType.FAIL.equals(mResult_pwr_main) == false)
                    mResult_pwr_main = Defines.ResultType.PASS;

                if (Defines.ResultType.FAIL.equals(mResult_pwr_sub) == false)
                    mResult_pwr_sub = Defines.ResultType.PASS;

                if (Defines.ResultType.CHECK.equals(mResult_pwr_history) == false)
                    mResult_pwr_history = Defines.ResultType.PASS;

                // icon
                if (Defines.ResultType.FAIL.equals(mResult_pwr_sub)) {
                    setPowerRersult(Defines.ResultType.FAIL);
                } else if (Defines.ResultType.CHECK.equals(mResult_pwr_history)) {
                    setPowerRersult(Defines.ResultType.CHECK);
                } else {
                    setPowerRersult(Defines.ResultType.PASS);
                }

            }
        }, 1500);

        //BlackDSP
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Leaves a FAIL from the dump or the dialog in place and marks everything else
                // PASS.
                if (Defines.ResultType.FAIL.equals(mResult_BlackDSP_total)) {
                    setBlackDSPResult(Defines.ResultType.FAIL);
                } else {
                    setBlackDSPResult(Defines.ResultType.PASS);
                }
            }
        }, 0);

        // wifi
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // FAIL wins, then NS for unsupported models. Otherwise both on/off and scan must
                // be PASS; any other mix, such as a cycle stopped before its first scan, gives NA.
                if (Defines.ResultType.FAIL.equals(mResult_wifi_total)) {
                    setWifiResult(Defines.ResultType.FAIL);
                } else if (Defines.ResultType.NS.equals(mResult_wifi_on_off)) {
                    setWifiResult(Defines.ResultType.NS);
                } else {
                    Log.i(TAG, "mResult_wifi_on_off : " + mResult_wifi_on_off + " mResult_wifi_scan : " + mResult_wifi_scan);
                    if (Defines.ResultType.PASS.equals(mResult_wifi_on_off) && Defines.ResultType.PASS.equals(mResult_wifi_scan)) {
                        setWifiResult(Defines.ResultType.PASS);
                    } else {
                        Log.i(TAG, "WIFI result set NA");
                        setWifiResult(Defines.ResultType.NA);
                    }
                }
            }
        }, 0);

        // send button
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSendResultButton.setVisibility(View.VISIBLE);
                mSendResultButton.setEnabled(true);
            }
        }, 1800);
    }

    /**
     * Packs every sub-result and count into one FOLDING_CTC_INFO bundle, sends it, maps
     * mTotalResult to the unit result and finishes the activity. The isSent flag turns repeated
     * calls, from the send button and from the pass, fail or skip buttons, into no-ops.
     */
    private void sendResult() {
        Log.i(TAG, "[sendResult] isSent : " + isSent);
        if (isSent) return;
        isSent = true;
        try {
            List<GDBundle> GdBundleList = new ArrayList<GDBundle>();
            GDBundle bundleData = new GDBundle("FOLDING_CTC_INFO");

            bundleData.putString("AUDIO_RESULT_TOTAL", mResult_Audio_total.toString());
            bundleData.putString("AUDIO_RECORD", mResult_Audio_Record.toString());
            bundleData.putString("AUDIO_RECORD_RESULT_CODE", mSpkResultCode);
            bundleData.putString("AUDIO_ANALYZER_FREQ_1", freq_1);
            bundleData.putString("AUDIO_ANALYZER_FREQ_2", freq_2);
            bundleData.putString("AUDIO_ANALYZER_FREQ_3", freq_3);
            bundleData.putString("AUDIO_ANALYZER_F_STRTH_1", f_strth_1);
            bundleData.putString("AUDIO_ANALYZER_F_STRTH_2", f_strth_2);
            bundleData.putString("AUDIO_ANALYZER_F_STRTH_3", f_strth_3);

            bundleData.putString("POWER_TOTAL_RESULT", mResult_Pwr_total.toString());
            bundleData.putString("POWER_INFO_MAIN", mResult_pwr_main.toString());
            bundleData.putString("POWER_INFO_SUB", mResult_pwr_sub.toString());
            bundleData.putString("POWER_INFO_NP_RESULT", mResult_pwr_history.toString());
            bundleData.putString("POWER_INFO_NP_CNT", Integer.toString(abnormal_NP_count));

            bundleData.putString("BLACK_DSP_TOTAL_RESULT", mResult_BlackDSP_total.toString());
            bundleData.putString("BLACK_DSP_TOTAL_RESULT_CNT", Integer.toString(BlackDSP_total_cnt));
            bundleData.putString("BLACK_DSP_DSP_REG", mResult_BlackDSP_deb_reg.toString());
            bundleData.putString("BLACK_DSP_DSP_REG_CNT", Integer.toString(BlackDSP_deb_reg_cnt));
            bundleData.putString("BLACK_DSP_ESDIRQ", mResult_BlackDSP_esd_irq.toString());
            bundleData.putString("BLACK_DSP_ESDIRQ_CNT", Integer.toString(BlackDSP_esd_irq_cnt));
            bundleData.putString("BLACK_DSP_SS_IS_UB", mResult_BlackDSP_ss_is_ub.toString());
            bundleData.putString("BLACK_DSP_SS_IS_UB_CNT", Integer.toString(BlackDSP_ss_is_ub_cnt));
            bundleData.putString("BLACK_DSP_SUPPORT_NODE", mIsSupportDspDbgLog.toString());
            bundleData.putString("BLACK_DSP_POPUP", mResult_BlackDSP_popUp.toString());

            bundleData.putString("WIFI_TOTAL_RESULT", mResult_wifi_total.toString());
            bundleData.putString("WIFI_ON_OFF_RESULT", mResult_wifi_on_off.toString());
            bundleData.putString("WIFI_SCAN_RESULT", mResult_wifi_scan.toString());

            GdBundleList.add(bundleData);

            GDNotiBundle foldingCtcGdBundle = new GDNotiBundle("FOLDING_CTC_FOLD")
                    .putBundleList("FOLDING_CTC_LIST", GdBundleList);
            sendDiagMessage(foldingCtcGdBundle);

            Log.i(TAG, "folding C2C bundle : " + bundleData.toJsonString());

            // NS and NOT_FINISHED match no branch, so no unit result is set before finish().
            if (Defines.ResultType.PASS.equals(mTotalResult)) {
                Log.i(TAG, "[total count] pass");
                setGdResult(Defines.ResultType.PASS);
            } else if (Defines.ResultType.FAIL.equals(mTotalResult)) {
                Log.i(TAG, "[total count] fail");
                setGdResult(Defines.ResultType.FAIL);
            } else if (Defines.ResultType.CHECK.equals(mTotalResult)) {
                Log.i(TAG, "[total count] check");
                setGdResult(Defines.ResultType.CHECK);
            } else if (Defines.ResultType.USKIP.equals(mTotalResult)) {
                Log.i(TAG, "[total count] uskip");
                setGdResult(Defines.ResultType.USKIP);
            } else if (Defines.ResultType.NA.equals(mTotalResult)) {
                Log.i(TAG, "[total count] NA");
                setGdResult(Defines.ResultType.NA);
            } else {
                Log.i(TAG, "No case!!");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        finish();
    }

    /**
     * Parses the reset log on a background thread, then starts polling the connection nodes at
     * once and every 100 ms after that.
     */
    private void startTestPower() {
        Log.i(TAG, "startTestPower");

        //NP
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (new File(LOG_PATH_E).exists())
                        CheckResetLogE();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        setChekPowerJob();
        timer_Pwr = new Timer();
        timer_Pwr.schedule(timerJob_Pwr, 0, 100);
        // The icon blinks only while power has no verdict yet.
        if (mResult_Pwr_total == Defines.ResultType.NOT_FINISHED) setIcon(icon_power, null, true);
    }

    /**
     * Only starts the DSP icon blinking; the DSP verdict comes from checkResult_BlackDSP,
     * checkResult or the dialog.
     */
    private void startTestBlackDSP() {
        Log.i(TAG, "startTestBlackDSP");
        if (mResult_BlackDSP_total == Defines.ResultType.NOT_FINISHED) setIcon(icon_black_dsp, null, true);

    }

    /**
     * Called after every icon change. Any FAIL gives FAIL and the FAIL_SKIP popup style; all four
     * PASS, with Wi-Fi NS also accepted, gives PASS; failing that, any CHECK gives CHECK;
     * otherwise mTotalResult keeps its value. Example: power PASS, DSP PASS, audio PASS and Wi-Fi
     * NA match no rule, so the earlier value, FAIL at start, stays.
     */
    private void updateTotalResult() {
        Log.i(TAG, "updateTotalResult mResult_Pwr_total :" + mResult_Pwr_total + " + mResult_BlackDSP_total :" + mResult_BlackDSP_total + " + mResult_wifi_total :" + mResult_wifi_total + " + mResult_Audio_total :" + mResult_Audio_total);

        if (Defines.ResultType.FAIL.equals(mResult_Pwr_total)
                || Defines.ResultType.FAIL.equals(mResult_BlackDSP_total)
                || Defines.ResultType.FAIL.equals(mResult_Audio_total)
                || Defines.ResultType.FAIL.equals(mResult_wifi_total)) {
            Log.i(TAG, "updateTotalResult FAIL");
            mTotalResult = Defines.ResultType.FAIL;
            setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
        } else if (Defines.ResultType.PASS.equals(mResult_Pwr_total)
                && Defines.ResultType.PASS.equals(mResult_BlackDSP_total)
                && Defines.ResultType.PASS.equals(mResult_Audio_total)
                && (Defines.ResultType.PASS.equals(mResult_wifi_total) || Defines.ResultType.NS.equals(mResult_wifi_total))) {
            Log.i(TAG, "updateTotalResult PASS");
            mTotalResult = Defines.ResultType.PASS;
        } else if (Defines.ResultType.CHECK.equals(mResult_Pwr_total)
                || Defines.ResultType.CHECK.equals(mResult_BlackDSP_total)
                || Defines.ResultType.CHECK.equals(mResult_Audio_total)
                || Defines.ResultType.CHECK.equals(mResult_wifi_total)) {
            Log.i(TAG, "updateTotalResult CHECK");
            mTotalResult = Defines.ResultType.CHECK;
        }

        //update send result button
        if(Defines.ResultType.PASS.equals(mTotalResult)){
            mSendResultButton.setText(R.string.pass);
            mSendResultButton.setBackgroundResource(R.drawable.btn_solid_blue);
        }else if(Defines.ResultType.FAIL.equals(mTotalResult)){
            mSendResultButton.setText(R.string.fail);
            mSendResultButton.setBackgroundResource(R.drawable.btn_solid_red);
        }else{
            mSendResultButton.setText(R.string.check);
            mSendResultButton.setBackgroundResource(R.drawable.btn_solid_orange);
        }
    }

    /**
     * Dumps the display debug node to a file under GDDump and counts marker lines in it, each
     * match marking its sub-result FAIL. It runs on the thread started by checkResult_BlackDSP.
     * The counts only grow, so a second run adds its matches to those of the first.
     */
    private void checkDspDbgLog() {
        Log.i(TAG, "checkDspDbgLog");

        // Repair mode writes under /data/log and widens that folder's permissions; otherwise the
        // dump goes under /sdcard.
        boolean isRepair = Utils.isDeviceUserRepairMode(this);
        String path = "";
        if (isRepair) {
            path = "/data/log/GDDump";
        } else {
            path = "/sdcard/GDDump";
        }

        tryCreateDir(path); // make dir

        if (isRepair) {
            try {
                Runtime.getRuntime().exec("chmod -R 707 /data/log/GDDump");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mDspDebugLog_path = path + "/" + getDiagCode() + "_sec_display_debug.txt";
        String cmd = "cat /dev/sec_display_debug > " + mDspDebugLog_path;
        // Redirection needs a shell, so the command runs through sh -c.
        Utils.shellCommand(new String[]{"sh", "-c", cmd});

        FileReader mFileReader = null;
        BufferedReader mBufferedReader = null;
        try {
            File f = new File(mDspDebugLog_path);

            // If the dump file was not written, no counts change and the sub-results stay as they
            // were.
            if (f.exists()) {
                mFileReader = new FileReader(mDspDebugLog_path);
                mBufferedReader = new BufferedReader(mFileReader);

                String line ="";
                while ((line = mBufferedReader.readLine()) != null) {

                    // Markers are matched by substring; a line holding several markers counts
                    // toward each one.
                    if (line.contains("ss_read_ddi_debug_reg => 0")) {
                        Log.i(TAG, "ss_read_ddi_debug_reg !!");
                        BlackDSP_deb_reg_cnt++;
                        mResult_BlackDSP_deb_reg = Defines.ResultType.FAIL;
                    }
                    if (line.contains("esd_irq_handler => 0")) {
                        Log.i(TAG, "esd_irq_handler !!");
                        BlackDSP_esd_irq_cnt++;
                        mResult_BlackDSP_esd_irq = Defines.ResultType.FAIL;
                    }
                    if (line.contains("ss_is_ub_connected")) {
                        Log.i(TAG, "ss_is_ub_connected !!");
                        BlackDSP_ss_is_ub_cnt++;
                        mResult_BlackDSP_ss_is_ub = Defines.ResultType.FAIL;
                    }
                }

                mBufferedReader.close();
                mFileReader.close();

            } else {
                Log.i(TAG, "No file!!!");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the dump check off the UI thread and sets the DSP verdict. FAIL is set whenever any
     * sub-result failed. This thread sets PASS only at the end of the test, when the stage is
     * FINISH_FOLDING_TEST or the early finish applies, after every sub-result not already FAIL has
     * been promoted to PASS.
     */
    private void checkResult_BlackDSP() {
        Log.i(TAG, "checkResult_BlackDSP");

        new Thread(new Runnable() {
            public void run() {
                // Skips a run while another is marked as running, for example when the onResume
                // check and the final check overlap.
                if (islogging) {
                    Log.i(TAG, "islogging already.. return!!");
                    return;
                } else {
                    islogging = true;
                }

                checkDspDbgLog();

                BlackDSP_total_cnt = BlackDSP_deb_reg_cnt + BlackDSP_esd_irq_cnt + BlackDSP_ss_is_ub_cnt;

                if (Defines.ResultType.FAIL.equals(mResult_BlackDSP_deb_reg)
                        || Defines.ResultType.FAIL.equals(mResult_BlackDSP_esd_irq)
                        || Defines.ResultType.FAIL.equals(mResult_BlackDSP_ss_is_ub)
                        || Defines.ResultType.FAIL.equals(mResult_BlackDSP_popUp)){
                    setBlackDSPResult(Defines.ResultType.FAIL);
                }

                // icon
                if ((mStatus == FINISH_FOLDING_TEST)
                        || (mStatus == FINISH_FOLDING_TEST_EARLY && isEarlyFinish())) {
                    if (Defines.ResultType.FAIL.equals(mResult_BlackDSP_deb_reg) == false) {
                        mResult_BlackDSP_deb_reg = Defines.ResultType.PASS;
                    }
                    if (Defines.ResultType.FAIL.equals(mResult_BlackDSP_esd_irq) == false) {
                        mResult_BlackDSP_esd_irq = Defines.ResultType.PASS;
                    }
                    if (Defines.ResultType.FAIL.equals(mResult_BlackDSP_ss_is_ub) == false) {
                        mResult_BlackDSP_ss_is_ub = Defines.ResultType.PASS;
                    }
                    if (Defines.ResultType.FAIL.equals(mResult_BlackDSP_popUp) == false) {
                        mResult_BlackDSP_popUp = Defines.ResultType.PASS;
                    }

                    Log.i(TAG, "mResult_BlackDSP_deb_reg : " + mResult_BlackDSP_deb_reg + "(" + BlackDSP_deb_reg_cnt + ")"
                            + " mResult_BlackDSP_esd_irq : " + mResult_BlackDSP_esd_irq + "(" + BlackDSP_esd_irq_cnt + ")"
                            + " mResult_BlackDSP_ss_is_ub : " + mResult_BlackDSP_ss_is_ub + "(" + BlackDSP_ss_is_ub_cnt + ")"
                            + " mResult_BlackDSP_popUp : " + mResult_BlackDSP_popUp
                            + " BlackDSP_total_cnt : " + BlackDSP_total_cnt);

                    //setup icon result
                    if (Defines.ResultType.PASS.equals(mResult_BlackDSP_deb_reg)
                            && Defines.ResultType.PASS.equals(mResult_BlackDSP_esd_irq)
                            && Defines.ResultType.PASS.equals(mResult_BlackDSP_ss_is_ub)
                            && Defines.ResultType.PASS.equals(mResult_BlackDSP_popUp)) {
                        setBlackDSPResult(Defines.ResultType.PASS);
                    }
                }

                islogging = false;
            }
        }).start();
    }

    /**
     * Handles the sixth fold. It plays the end tone, stops recording so the background task can
     * analyse the data, stops any playback and checks the audio result 3 s later. The wait exists
     * because the recording task fills the analysis fields only after its record call returns.
     */
    private void stopAudioTest() {

        Log.i(TAG, "stopAudioTest");

        // Sound end
        MediaPlayer mp = MediaPlayer.create(this, R.raw.ddiring);
        // The tone player releases itself on completion, since no field keeps it.
        mp.setLooping(false);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();

        if (mRecorderTask != null) {
            mRecorderTask.stopRecord();
        }

        if (mRecordedPlayTask != null) {
            mRecordedPlayTask.cancelPlaying();
        }

        mHandler.sendEmptyMessageDelayed(CHECK_AUDIO_TEST_RESULT, 3000);
    }

    /**
     * Stops every running part: pending stages, power polling, recording, playback, sample
     * players, the sensor and, on Wi-Fi models, the cycle and the Wi-Fi state. It is reached from
     * the final stage, from setGdResult and from onDestroy, so it can run more than once.
     */
    private void stopTest() {
        Log.i(TAG, "stopTest");

        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (timer_Pwr != null) timer_Pwr.cancel();

        // finishPlay also sets up the replay buttons while the activity is alive and clears
        // mRecorderTask, so a second stopTest skips this step.
        if (null != mRecorderTask) {
            mRecorderTask.finishPlay();
        }

        if (null != mRecordedPlayTask) {
            mRecordedPlayTask.cancelPlaying();
        }

        if(mMediaPlayer_NG!=null) mMediaPlayer_NG.release();
        if(mMediaPlayer_Normal!=null) mMediaPlayer_Normal.release();

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mFoldingSensorEvtListener);
        }

        // Leaving the test puts Wi-Fi back into the state onCreate found it in.
        if (isSupportWIFItest()) {
            stopTestWIFI();
            if (mWifiManager != null) tryRollbackWifiEnableStatus();
        }

        removeKenelLog();
    }

    /**
     * Turns Wi-Fi off if it was off at start and is on now, turns it on in the reverse case, and
     * changes nothing when the two states agree.
     */
    public void tryRollbackWifiEnableStatus() {

        Log.i(TAG, "mIsWifiEnabledAtStart: " + mIsWifiEnabledAtStart + "isWifiEnabled: " + mWifiManager.isWifiEnabled());

        if (!mIsWifiEnabledAtStart && mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(false);
            Log.i(TAG, "turn off WIFI");
        } else if (mIsWifiEnabledAtStart && !mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
            Log.i(TAG, "turn on WIFI");
        } else {
            Log.i(TAG, "keep WIFI setting");
        }
    }

    /**
     * Returns the value after target in a semicolon-separated list, or -1 when either argument is
     * null or empty or target is absent. Example: keys "a=0;g_factory_echoref_value=1" with target
     * "g_factory_echoref_value=" gives "1". If several entries start with target, the last one
     * wins.
     */
    private String getParameter(String keys, String target) {
        Log.i(TAG, "getParameter keys: " + keys);
        Log.i(TAG, "getParameter target: " + target);

        String param = "-1";
        if (keys != null && !keys.isEmpty() && target != null && !target.isEmpty()) {
            if (keys.contains(target)) {
                String[] item = keys.split(";");
                for (String str : item) {
                    if (str.startsWith(target)) {
                        param = str.replaceAll(target, "");
                    }
                }
            }
            Log.i(TAG, "getParameter target param: " + param);
        }
        return param;
    }

    /**
     * Builds the polling job that startTestPower schedules. Empty node text means the node is
     * unsupported and is skipped; text equal to 0 marks that connection FAIL. A sub failure also
     * sets the power verdict at once, while a main failure only sets its own sub-result.
     */
    private void setChekPowerJob(){
        Log.i(TAG, "setChekPowerJob");
        try {

            // check main & sub power connection
            timerJob_Pwr = new TimerTask() {
                public void run() {

                    String con_mainBatt = Utils.readOneLine("sys/class/power_supply/battery/batt_main_con_det");
                    String con_subBatt = Utils.readOneLine("sys/class/power_supply/battery/batt_sub_con_det");

                    if ("".equals(con_mainBatt)) {
                        Log.i(TAG, "con_mainBatt Not Support!!");
                    } else {
                        try {
                            // A main value that is not an integer throws here and skips the check
                            // for that poll.
                            Integer.parseInt(con_mainBatt);
                            // Once the text is non-empty, "0".contains(text) holds only for
                            // exactly "0", so values such as 1 or 00 do not fail.
                            if ("0".contains(con_mainBatt) == true) {
                                Log.i(TAG, "fail con_mainBatt");
                                mResult_pwr_main = Defines.ResultType.FAIL;
                            }
                        } catch (NumberFormatException e) {
                            // Handle the NumberFormatException if the string is not a valid integer
                            Log.e(TAG, "Handling NumberFormatException");
                            e.printStackTrace();
                        }

                    }
    
                    if ("".equals(con_subBatt)) {
                        Log.i(TAG, "con_subBatt Not Support!!");
                    } else {
                        try {
                            if ("0".contains(con_subBatt) == true) {
                                Log.i(TAG, "fail con_subBatt");
                                mResult_pwr_sub = Defines.ResultType.FAIL;

                                // icon
                                setPowerRersult(Defines.ResultType.FAIL);
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Handling NumberFormatException");
                            e.printStackTrace();
                        }
                    }

                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the power verdict on the calling thread, which can be the timer thread, and sets the
     * icon on the UI thread; that icon update also recomputes the total.
     */
    private void setPowerRersult(final Defines.ResultType result) {
        mResult_Pwr_total = result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setIcon(icon_power, result, false);
            }
        });
        Log.i(TAG, "setPowerRersult result : " + result);
    }

    /**
     * Uses the same pattern for the DSP verdict, which is called from the dump thread, the dialog
     * and checkResult.
     */
    private void setBlackDSPResult(final Defines.ResultType result) {
        mResult_BlackDSP_total = result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setIcon(icon_black_dsp, result, false);
            }
        });
        Log.i(TAG, "setBlackDSPResult result : " + result);
    }

    /**
     * Entry of the Wi-Fi cycle. Unsupported models get NS in all Wi-Fi fields and the FINISH step,
     * so onResume stops restarting the cycle. Otherwise the icon blinks and the ON step starts.
     */
    private void startTestWifi() {
        Log.i(TAG, "startTestWifi");

        if (!isSupportWIFItest()) {
            Log.i(TAG, "Not support WIFI CTC test model. NS");
            mResult_wifi_total = Defines.ResultType.NS;
            mResult_wifi_on_off = Defines.ResultType.NS;
            mResult_wifi_scan = Defines.ResultType.NS;
            mWifiTestStatus = WIFI_TEST_FINISH;
            return;
        }

        // A null manager here fails the Wi-Fi test at once.
        if (mWifiManager == null) {
            Log.i(TAG, "WIFI_SERVICE null");
            setWifiResult(Defines.ResultType.FAIL);
        } else {
            setIcon(icon_wifi, null, true);
            mWifiTestHandler.sendEmptyMessageDelayed(WIFI_TEST_ON, 0);
        }
    }

    private void turnOnWIFI() {
        tryEnableWifi();
        mWifiTestHandler.sendEmptyMessageDelayed(WIFI_TEST_SCAN, 1000);
    }

    /**
     * Fixes the Wi-Fi verdict, marks the cycle finished and drops queued steps and the receiver,
     * so no later scan event can change it.
     */
    private void setWifiResult(Defines.ResultType result) {
        mResult_wifi_total = result;
        setIcon(icon_wifi, result, false);
        mWifiTestStatus = WIFI_TEST_FINISH;
        stopTestWIFI();
    }

    /**
     * Clears queued Wi-Fi steps and unregisters the receiver. Setting the field to null lets
     * regiRcvWIFI register a fresh one and prevents a second unregister.
     */
    private void stopTestWIFI() {
        mWifiTestHandler.removeCallbacksAndMessages(null);

        if (mWifiReceiver != null) {
            unregisterReceiver(mWifiReceiver);
            mWifiReceiver = null;
            Log.i(TAG, "unregisterReceiver WIFI status : " + mWifiTestStatus);
        }
    }

    private void tryEnableWifi() {
        Log.i(TAG, "tryEnableWifi()  tryCnt : " + tryCnt_WIFI);

        if (!mWifiManager.isWifiEnabled()) {
            Log.i(TAG, "try WIFI Turn ON");
            mWifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Registers one receiver for scan, network and state events; from Android O on, the call with
     * the exported flag is used.
     */
    private void regiRcvWIFI() {
        if (mWifiReceiver == null) {
            mWifiReceiver = new GdWifiReceiver();
            IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.registerReceiver(mWifiReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                this.registerReceiver(mWifiReceiver, filter);
            }
            Log.i(TAG, "mWifiReceiver registered ");
        }
    }

    /**
     * A refused scan request fails both the scan and the Wi-Fi test; an accepted one is judged
     * later by the receiver.
     */
    private void scanWifi() {
        Log.i(TAG, "startScan... ");
        if (mWifiManager.startScan()) {
            Log.i(TAG, "scanWifi OK");
        } else {
            Log.i(TAG, "FAIL : scanWifi failed");
            mResult_wifi_scan = Defines.ResultType.FAIL;
            setWifiResult(Defines.ResultType.FAIL);
        }
    }

    /**
     * Judges the recording. If any of the three top frequencies lies within 990 to 1010 Hz, the
     * result is NORMAL_PASS. Otherwise a top strength of at most 10 gives a conditional pass,
     * NEED_MIC_CHECK, and anything else fails with NO_1K. Example: tops 1000, 500 and 2000 pass at
     * once; tops 480, 960 and 1500 with strength 8 pass as NEED_MIC_CHECK. Missing values make
     * parseDouble throw, which is caught and leaves the record result NOT_FINISHED.
     */
    private void checkResult_AudioFreq() {
        Log.i(TAG, "checkResult_AudioFreq");

        try {
            // check Main MIC

            if ((Double.parseDouble(freq_1) >= 990 && Double.parseDouble(freq_1) <= 1010)
                    || (Double.parseDouble(freq_2) >= 990 && Double.parseDouble(freq_2) <= 1010)
                    || (Double.parseDouble(freq_3) >= 990 && Double.parseDouble(freq_3) <= 1010)) {
                Log.i(TAG, "[checkResult_AudioFreq] Normal PASS");
                mResult_Audio_Record = Defines.ResultType.PASS;
                mSpkResultCode = "NORMAL_PASS";
            } else {
                // Conditional Pass
                if (Double.parseDouble(f_strth_1) <= 10) {
                    Log.i(TAG, "[checkResult_AudioFreq] Conditional PASS[NEED_MIC_CHECK] Top1 : " + freq_1 + "(" + f_strth_1 + ")");
                    mResult_Audio_Record = Defines.ResultType.PASS;
                    mSpkResultCode = "NEED_MIC_CHECK";
                } else {
                    // FAIL
                    Log.i(TAG, "[checkResult_AudioFreq] FAIL.");
                    mResult_Audio_Record = Defines.ResultType.FAIL;
                    mSpkResultCode = "NO_1K";
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * True when power, DSP or Wi-Fi has failed; audio is not considered.
     */
    private boolean isEarlyFinish() {
        return (Defines.ResultType.FAIL.equals(mResult_Pwr_total)
                || Defines.ResultType.FAIL.equals(mResult_BlackDSP_total)
                || Defines.ResultType.FAIL.equals(mResult_wifi_total));
    }

    /**
     * Copies the record result into the audio total. A NOT_FINISHED record matches no branch, so
     * the total keeps its value, and the icon call then only stops the blinking.
     */
    private void setAudioResult() {
        Log.i(TAG, "setAudioResult mResult_Audio_Record : " + mResult_Audio_Record);

        if (Defines.ResultType.FAIL.equals(mResult_Audio_Record)) {
            Log.i(TAG, "setAudioResult FAIL");
            mResult_Audio_total = Defines.ResultType.FAIL;
        } else if (Defines.ResultType.CHECK.equals(mResult_Audio_Record)) {
            Log.i(TAG, "setAudioResult CHECK");
            mResult_Audio_total = Defines.ResultType.CHECK;
        } else if (Defines.ResultType.PASS.equals(mResult_Audio_Record)) {
            Log.i(TAG, "setAudioResult PASS");
            mResult_Audio_total = Defines.ResultType.PASS;
        } else {
            Log.i(TAG, "No case!!!");
        }

        setIcon(icon_audio, mResult_Audio_total, false);
        Log.i(TAG, "setAudioResult result : " + mResult_Audio_total);
    }

    /**
     * Null shows the inactive image; PASS, FAIL and CHECK show their own images; other results
     * such as NS or NA leave the image as it was. State true starts the blink animation. Every
     * call ends with updateTotalResult, which is why all result setters go through here.
     */
    private void setIcon(ImageView icon, Defines.ResultType result, boolean state) {
        Log.i(TAG, "[setIcon] icon : " + icon + "  Result : " + result);
        try {
            if (result == null) {
                icon.setImageResource(R.drawable.pass_inactive);
            } else if (result == Defines.ResultType.PASS) {
                icon.setImageResource(R.drawable.pass_active);
            } else if (result == Defines.ResultType.FAIL) {
                icon.setImageResource(R.drawable.fail_active);
            } else if (result == Defines.ResultType.CHECK) {
                icon.setImageResource(R.drawable.check_active);
            }

            if (state) {
                icon.setAnimation(anim1);
            } else {
                icon.setAnimation(null);
            }

            updateTotalResult();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * After recorded playback ends, turns the play button back into a replay toggle. Pressing it
     * cancels a running playback or starts a new one, unless a sample clip is playing.
     */
    private void goConfirmRecordedAudioPlay() {
        Log.i(TAG, "goConfirmRecordedAudioPlay");
        mNotiText.setText(R.string.IDS_C2C_CHECKING_AUDIO_NOTI_FOLD);
        mBtnGrop.setVisibility(View.VISIBLE);
        mStartButton.setText(R.string.IDS_C2C_CHECKING_PLAY_RECORDED);
        mStartButton.setEnabled(true);
        mIsPlayAudio = false;
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsPlayAudio) {
                    Log.i(TAG, "playing...  return");
                } else {
                    if (mRecordedPlayTask != null) {
                        mRecordedPlayTask.cancelPlaying();
                        mStartButton.setText(R.string.IDS_C2C_CHECKING_PLAY_RECORDED);
                    } else {
                        goReplayRecordedAudio();
                    }
                }
            }
        });
    }

    private void goReplayRecordedAudio() {
        Log.i(TAG, "goReplayRecordedAudio");
        playRecordedAudioAsync();
    }

    /**
     * @param dirPath : The full path of the directory to create
     * @return void
     */
    private void tryCreateDir(String dirPath) {

        // Creates only the last folder level, and any failure is ignored.
        try {
            File fileDir = new File(dirPath);
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Starts the background recording and the looping tone on the first fold, and keeps the audio
     * icon blinking until a verdict is set.
     */
    private void startTestAudio() {

        if (mRecorderTask != null) {
            Log.i(TAG, "Ignored. Recorder task is already running.");
        }
        mRecorderTask = new MyRecordTask(MobileDoctor_Manual_C2C_checking_fold.this);
        mRecorderTask.execute();
        setIcon(icon_audio, null, true);
        Log.i(TAG, "record audio ready");
    }

    /**
     * Called when the recording task finishes while the activity is alive; shows the playback
     * group and wires its buttons. Each sample button plays a bundled clip and resets its label
     * after 7.5 s or 8.5 s, and a second press while the clip plays stops it. mIsPlayAudio and
     * mRecordedPlayTask keep only one kind of playback going at a time.
     */
    private void goPlayRecordedAudio() {

        mNotiText.setText(R.string.IDS_C2C_CHECKING_AUDIO_NOTI_FOLD);
        mBtnGrop.setVisibility(View.VISIBLE);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mStartButton clicked goPlayRecordedAudio");
                playRecordedAudioAsync();
            }
        });

        // Each click listener owns its handler, so stopping one clip cancels only that clip's
        // label reset.
        mStartNgButton.setOnClickListener(new View.OnClickListener() {
            private Handler localHnd = new Handler();
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mStartNgButton onClick");
                if (mMediaPlayer_NG != null && mMediaPlayer_NG.isPlaying()) {
                    localHnd.removeCallbacksAndMessages(null);
                    mIsPlayAudio = false;
                    mNotiText.setText(R.string.IDS_C2C_CHECKING_AUDIO_NOTI_FOLD);
                    mStartNgButton.setText(R.string.IDS_C2C_CHECKING_PLAY_NG);
                    mMediaPlayer_NG.stop();
                } else if (mIsPlayAudio || mRecordedPlayTask != null) {
                    Log.i(TAG, "playing...  return");
                } else {
                    Log.i(TAG, "start play");
                    mIsPlayAudio = true;
                    // Releasing the old player first keeps at most one NG player alive.
                    if (mMediaPlayer_NG != null) mMediaPlayer_NG.release();
                    mMediaPlayer_NG = MediaPlayer.create(getApplicationContext(), R.raw.ctc_ng_5s);
                    mMediaPlayer_NG.start();
                    mNotiText.setText(R.string.IDS_C2C_CHECKING_PLAYING_NG);
                    mStartNgButton.setText(R.string.IDS_C2C_CHECKING_STOP_NG);
                    localHnd.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIsPlayAudio = false;
                            mNotiText.setText(R.string.IDS_C2C_CHECKING_AUDIO_NOTI_FOLD);
                            mStartNgButton.setText(R.string.IDS_C2C_CHECKING_PLAY_NG);
                        }
                    }, 7500);
                }
            }
        });

        mStartNormalButton.setOnClickListener(new View.OnClickListener() {
            private Handler localHnd = new Handler();
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mStartNormalButton onClick");
                if (mMediaPlayer_Normal != null && mMediaPlayer_Normal.isPlaying()) {
                    Log.i(TAG, "mStartNormalButton StopAudio");
                    localHnd.removeCallbacksAndMessages(null);
                    mIsPlayAudio = false;
                    mNotiText.setText(R.string.IDS_C2C_CHECKING_AUDIO_NOTI_FOLD);
                    mStartNormalButton.setText(R.string.IDS_C2C_CHECKING_PLAY_NORMAL);
                    mMediaPlayer_Normal.stop();
                } else if (mIsPlayAudio || mRecordedPlayTask != null) {
                    Log.i(TAG, "playing...  return");
                } else {
                    Log.i(TAG, "start play");
                    mIsPlayAudio = true;
                    if (mMediaPlayer_Normal != null) mMediaPlayer_Normal.release();
                    mMediaPlayer_Normal = MediaPlayer.create(getApplicationContext(), R.raw.ctc_normal_5s);
                    mMediaPlayer_Normal.start();
                    mNotiText.setText(R.string.IDS_C2C_CHECKING_PLAYING_NORMAL);
                    mStartNormalButton.setText(R.string.IDS_C2C_CHECKING_STOP_NORMAL);
                    localHnd.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIsPlayAudio = false;
                            mNotiText.setText(R.string.IDS_C2C_CHECKING_AUDIO_NOTI_FOLD);
                            mStartNormalButton.setText(R.string.IDS_C2C_CHECKING_PLAY_NORMAL);
                        }
                    }, 8500);
                }
            }
        });

        // Sends the result 500 ms after the click; sendResult ignores any further clicks.
        mSendResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mSendResultButton clicked");
                mHandler.sendEmptyMessageDelayed(SEND_RESULT, 500);
            }
        });
    }

    /**
     * Starts recorded playback, or stops it when a playback task already exists; does nothing
     * while a sample clip plays.
     */
    private void playRecordedAudioAsync() {
        if (mIsPlayAudio) {
            return;
        }
        if (mRecordedPlayTask == null) {
            mRecordedPlayTask = new MyPlayTask(this);
            mRecordedPlayTask.execute();
        } else {
            Log.i(TAG, "Ignored. Maybe already playing the recorded audio.");
            stopPlayingRecordedAudio();
            mStartButton.setText(R.string.IDS_C2C_CHECKING_PLAY_RECORDED);
        }
    }

    private void stopPlayingRecordedAudio() {
        if (mRecordedPlayTask != null) {
            mRecordedPlayTask.cancelPlaying();
        }
    }

    /**
     * Records from the main microphone on its own thread while a tone loops, then stores the
     * analyzer string and parses the top frequencies into the activity. stopRecord and finishPlay
     * end the recording from the UI thread.
     */
    private static class MyRecordTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Upper bound on recording length; the sixth fold normally stops recording well before it.
         */
        private final int RECORDING_TIME_SECONDS = 3 * 60; // 3 min
        private MediaPlayer mMediaPlayer;
        private String mOutputFilePath;
        private AudioRecorder_fold mRecorder;
        private MobileDoctor_Manual_C2C_checking_fold mActivity;

        public MyRecordTask(MobileDoctor_Manual_C2C_checking_fold activity) {
            mActivity = activity;
            mRecorder = null;
        }

        public void cancelRecording() {
            if (mRecorder != null) {
                mRecorder.cancelRecording();
            }
        }

        /**
         * @param dirPath : The full path of the directory to create
         * @return void
         */
        private void tryCreateDir(String dirPath) {

            try {
                File fileDir = new File(dirPath);
                if (!fileDir.exists()) {
                    fileDir.mkdir();
                }
            } catch (Exception e) {

            }
        }

        @Override
        protected Boolean doInBackground(Object... objects) {
            Log.i(TAG, "record audio thread started");

            // Audio priority keeps the recording thread ahead of normal background work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // Records 48 kHz stereo 16-bit PCM; MyPlayTask plays the file back in the same format.
            int sampleRate = 48000;
            int channels = AudioFormat.CHANNEL_IN_STEREO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int bufSize = 16384;
            mRecorder = new AudioRecorder_fold(sampleRate, channels, audioFormat, bufSize);
            mRecorder.createMainMicRecord();
            mRecorder.enableAudioAnalyzer(ENABLE_AUDIO_ANALYSIS);

            boolean isRepair = Utils.isDeviceUserRepairMode(mActivity);
            String defaultDir_path = "";
            if (isRepair) {
                defaultDir_path = "/data/log/GDDump";
            } else {
                defaultDir_path = "/sdcard/GDDump";
            }

            tryCreateDir(defaultDir_path); // make dir

            if (isRepair) {
                try {
                    Runtime.getRuntime().exec("chmod -R 707 /data/log/GDDump");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The file name uses the diag code, so each run overwrites the previous recording.
            mOutputFilePath = defaultDir_path + "/" + mActivity.getDiagCode() + "_48000_16bit_default.pcm";
            mRecorder.setOutputFileName(mOutputFilePath);

            publishProgress(RECORDING_TIME_SECONDS);
            // This tone is the signal the analysis looks for; checkResult_AudioFreq expects a peak
            // between 990 and 1010 Hz.
            mMediaPlayer = MediaPlayer.create(mActivity, R.raw.one_khz);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.start();
            // The lines after this call read the analyzer result, so they run once record returns,
            // after the time limit or a cancel from stopRecord or finishPlay.
            mRecorder.record(RECORDING_TIME_SECONDS, new AudioRecorder_fold.GdRecordingStateListener() {
                @Override
                public void onRecordProgress(int remainedSecond) {
                    publishProgress(RECORDING_TIME_SECONDS - remainedSecond);
                }
            });

            //get audioAnalyzer result
            mActivity.mAudioAnalyResult = mRecorder.getAudioAnalyzerResult();
            Log.i(TAG, "[stopRecord] mAudioAnalyResult : " + mActivity.mAudioAnalyResult);

            mActivity.genFreqTop();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Used at the sixth fold: cancels recording, stops the tone and hands the output path to
         * the activity, keeping the task reference.
         */
        public void stopRecord() {
            Log.i(TAG, "record audio finished");
            if (mRecorder != null) {
                mRecorder.cancelRecording();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mActivity.mRecordedPcmFilePath = mOutputFilePath;
        }

        /**
         * Used by stopTest: does what stopRecord does, then shows the playback buttons if the
         * activity is still alive and clears mRecorderTask.
         */
        public void finishPlay() {
            Log.i(TAG, "record audio finished");
            if (mRecorder != null) {
                mRecorder.cancelRecording();
            }

            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }

            mActivity.mRecordedPcmFilePath = mOutputFilePath;

            if (!mActivity.isDestroyed() && !mActivity.isFinishing()) {
                mActivity.goPlayRecordedAudio();
            }
            mActivity.mRecorderTask = null;
        }
    }

    /**
     * Plays the recorded PCM file through the speaker on a background thread; onPreExecute and
     * onPostExecute switch the play button between stop and replay.
     */
    private static class MyPlayTask extends AsyncTask<Void, Void, Void> {
        private GdAudioTrackPlayer mPlayer;
        private MobileDoctor_Manual_C2C_checking_fold mActivity;

        public MyPlayTask(MobileDoctor_Manual_C2C_checking_fold activity) {
            mActivity = activity;
            mPlayer = null;
        }

        public void cancelPlaying() {
            if (mPlayer != null) {
                Log.i(TAG, "MyPlayTask cancelPlaying");
                mPlayer.cancelPlaying();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mActivity.mNotiText.setText(R.string.IDS_C2C_CHECKING_PLAYING_RECORDED);
            mActivity.mStartButton.setText(R.string.IDS_C2C_CHECKING_STOP_RECORDED);
        }

        private void playRecordedAudio() {
            Log.i(TAG, "playRecordedAudio enter");
            // Without a recording path there is nothing to play, but onPostExecute still restores
            // the buttons.
            if (mActivity.mRecordedPcmFilePath == null) {
                Log.i(TAG, "mRecordedPcmFilePath is null");
                return;
            }

            int sampleRate = 48000;
            int channels = AudioFormat.CHANNEL_OUT_STEREO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int bufSize = 1024;
            mPlayer = new GdAudioTrackPlayer(sampleRate, channels, audioFormat, bufSize);
            mPlayer.setPlayingBufferSize(bufSize);
            mPlayer.createSpeakerTrack();
            mPlayer.setInputSource(new File(mActivity.mRecordedPcmFilePath));
            mPlayer.play();
            mPlayer.release();

            Log.i(TAG, "playRecordedAudio finished");
        }

        @Override
        protected Void doInBackground(Void... aVoid) {
            playRecordedAudio();
            return null;
        }

        /**
         * The task reference is cleared only while the activity is alive, which lets the next
         * press start a fresh playback.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!mActivity.isDestroyed() && !mActivity.isFinishing()) {
                mActivity.goConfirmRecordedAudioPlay();
                mActivity.mRecordedPlayTask = null;
            }
        }
    }

    /**
     * Counts folds from the folding sensor. An OPEN reading arms the count, the next HALF_FOLDED
     * reading adds one, and CLOSE readings are ignored. Example: open, half, close, open, half
     * gives close_cnt 2.
     */
    private class FoldingStateListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            mFoldingState = event.values[0];
            if (event.values[0] == TABLE_MODE_EVENT_CLOSE) {
                // fully folded: nothing to do
            } else if (event.values[0] == TABLE_MODE_EVENT_HALF_FOLDED) {
                if (isOpened) {
                    isOpened = false;
                    close_cnt++;

                    Log.i(TAG, "FoldingStateListener, onSensorChanged close_cnt:" + close_cnt);

                    // Counts 1, 6, 10 and 20 post their stage messages 200 ms later. Other counts
                    // only update the progress text, and counts past 20 return before reaching it.
                    if (close_cnt == 1) {
                        mStatus = START_FOLDING_TEST;
                        mHandler.sendEmptyMessageDelayed(START_FOLDING_TEST, 200);
                    } else if (close_cnt == 6) {
                        // finish audio test
                        mStatus = FINISH_AUDIO_TEST;
                        mDescText.setAnimation(null);
                        mHandler.sendEmptyMessageDelayed(FINISH_AUDIO_TEST, 200);
                    }else if (close_cnt == 10) {
                        // finish folding test early
                        mStatus = FINISH_FOLDING_TEST_EARLY;
                        mHandler.sendEmptyMessageDelayed(FINISH_FOLDING_TEST_EARLY, 200);
                    } else if (close_cnt == 20) {
                        // finish folding test
                        mStatus = FINISH_FOLDING_TEST;
                        mHandler.sendEmptyMessageDelayed(FINISH_FOLDING_TEST, 200);
                    } else if (close_cnt > 20) {
                        // nothing to do
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNotiText.setGravity(Gravity.CENTER);
                            // From the sixth fold on, only the count is shown. Before that, the
                            // text also says the sound is playing, and the cover screen repeats
                            // this only while the stage is START_FOLDING_TEST.
                            if (mStatus == FINISH_AUDIO_TEST || mStatus == FINISH_FOLDING_TEST_EARLY) {
                                mDescText.setTextColor(Color.BLACK);
                                mDescText.setText(getString(R.string.IDS_C2C_CHECKING_DESC1) + "(" + close_cnt + "/20)");
                                mCoverView.setText(getString(R.string.IDS_C2C_CHECKING_DESC1) + "(" + close_cnt + "/20)");
                                mNotiText.setText(getString(R.string.IDS_C2C_CHECKING_FOLDING_DESC_1));
                            } else {
                                mNotiText.setText(getString(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_PLAYING) + "\n" + getString(R.string.IDS_C2C_CHECKING_DESC1) + "(" + close_cnt + "/20)");
                                if (mStatus == 1) {
                                    mCoverView.setText(getString(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_PLAYING) + "\n" + getString(R.string.IDS_C2C_CHECKING_DESC1) + "(" + close_cnt + "/20)");
                                } else {
                                    mCoverView.setText(getString(R.string.IDS_C2C_CHECKING_DESC1) + "(" + close_cnt + "/20)");
                                }
                            }
                        }
                    });
                }

            } else if (event.values[0] == TABLE_MODE_EVENT_OPEN) {
                // UNFOLD
                 isOpened = true;
                 // Until the factory flag is set, each OPEN reading prepares the test again and
                 // builds a new cover presentation.
                 if(!isSetFactoryRunning) {
                     doReady_foldingtest();

                     init_DisplaySubs();
                 }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    }

    /**
     * Counts suspicious NP entries in the reset log from the last three days and sets the history
     * to CHECK at five. Each dated line splits on | into date, state, type and an optional reason.
     * The decision for a line uses the reason and LPM flags left by the line before it.
     */
    public void CheckResetLogE() throws IOException {
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        BufferedReader bufferReader = null;

        abnormal_NP_count = 0;
        String m_Data;

        // The cutoff is today minus three days as a yyyyMMdd number, compared with each line's
        // date after its dashes are removed.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, -3);

        int iYear = now.get(Calendar.YEAR);
        int iMonth = now.get(Calendar.MONTH) + 1;
        int iDay = now.get(Calendar.DATE);
        // previous entry was LPM without a preceding "no power" reason
        boolean bLPM=false;
        // previous entry was LPM following a "no power" reason
        boolean bNoPowLPM=false;
        // Set when an NP entry follows a no-power reason, so the next LPM line is treated as
        // following that reason.
        boolean bYesPOW=false;

        m_Data = String.format(Locale.US, "%04d%02d%02d", iYear, iMonth, iDay);
        Log.i(TAG, "m_Data: " + m_Data);

        try {
            inputStream = new FileInputStream(LOG_PATH_E);
            dataInputStream = new DataInputStream(inputStream);
            bufferReader = new BufferedReader(new InputStreamReader(dataInputStream));

            String check3;
            String logCode = "";
            ArrayList<String> readLines = new ArrayList<>();

            String s;
            // Cleared after the first dated line, whatever its type, so only that line can be
            // skipped.
            boolean skipOnce = true;

            do {
                s = bufferReader.readLine();
                if (s != null && !"".equals(s.trim())) {
                    readLines.add(s);
                    // Only lines starting with 202 are parsed as entries; other non-blank lines
                    // are kept in readLines but not parsed.
                    if (s.startsWith("202")) {

                        String[] check = s.split("\\|");
                        // Takes the text before the first space and drops its dashes, giving an
                        // eight-digit number comparable with m_Data.
                        String check2 = check[0].split(" ")[0].trim().replace("-", "").trim();

                        if (check.length > 2) {
                            check3 = check[2].trim();
                        } else {
                            check3 = "";
                        }

                        // an NP entry on the first dated line is skipped
                        if (!(skipOnce && check3.equals("NP"))) {
                            checkEntry:
                            {
                                // An NP entry counts only if it is recent and the previous line's
                                // reason was not a user request or recovery together with ON. A
                                // user-request reason alone skips it, and a no-power reason sets
                                // bYesPOW instead. Breaking out also skips the LPM and reason
                                // updates below, so that reason stays in effect for the next line.
                                if (Integer.valueOf(check2) >= Integer.valueOf(m_Data) && check3.matches("NP")
                                        && !(logCode.contains("userrequested") && check[1].contains("ON"))
                                        && !(logCode.contains("recovery") && check[1].contains("ON"))) {
                                    if (logCode.contains("userrequested")) {
                                        break checkEntry;
                                    }
                                    if (logCode.contains("no power")) {
                                        bYesPOW = true;
                                        break checkEntry;
                                    }
                                    // Counted only for ON after a line that was not LPM and
                                    // carried no reason.
                                    if (!bLPM && !bNoPowLPM && logCode.equals("") && check[1].contains("ON")) {
                                        abnormal_NP_count++;

                                        if (abnormal_NP_count >= 5) {
                                            mResult_pwr_history = Defines.ResultType.CHECK;
                                        }
                                    }
                                }

                                // LPM lines set bNoPowLPM after a no-power NP and bLPM otherwise;
                                // any other state clears both flags.
                                if (check[1].contains("LPM")) {
                                    if (bYesPOW) {
                                        bNoPowLPM = true;
                                        bLPM = false;
                                        bYesPOW = false;
                                    } else {
                                        bLPM = true;
                                        bNoPowLPM = false;
                                    }
                                } else {
                                    bLPM = false;
                                    bNoPowLPM = false;
                                }

                                // get logCode
                                if (check.length > 3 && check[3].contains("REASON")) {
                                    logCode = check[3].trim();
                                } else {
                                    logCode = "";
                                }
                            }
                        }
                        skipOnce = false;
                    }
                }
            } while (s != null);

            bufferReader.close();
            dataInputStream.close();
            inputStream.close();

        } catch (Exception e) {
            // Any read or parse error, such as a line without a state field or with a non-numeric
            // date, ends the scan with the count reached so far.
            Log.i(TAG, "OpenLogFile() ", e);

        } finally {
            if (bufferReader != null) bufferReader.close();
            if (dataInputStream != null) dataInputStream.close();
            if (inputStream != null) inputStream.close();
        }
    }

    /**
     * Parses an analyzer string of exactly ten comma-separated freq:strength pairs and keeps the
     * first three. Example: "1000.5:32.1,2000:12,..." sets freq_1 to 1000.5 and f_strth_1 to 32.1.
     * Any other pair count leaves all six fields unchanged, and a malformed pair leaves only its
     * own two fields unchanged.
     */
    private void genFreqTop() {

        try {
            String[] pairs = mAudioAnalyResult.split(",");

            if (pairs.length == 10) {
                if (pairs[0].split(":").length == 2) {
                    freq_1 = pairs[0].split(":")[0];
                    f_strth_1 = pairs[0].split(":")[1];
                } else {
                    Log.i(TAG, "1st value invalid. : " + pairs[0].split(":"));
                }

                if (pairs[1].split(":").length == 2) {
                    freq_2 = pairs[1].split(":")[0];
                    f_strth_2 = pairs[1].split(":")[1];
                } else {
                    Log.i(TAG, "2nd value invalid. : " + pairs[1].split(":"));
                }

                if (pairs[2].split(":").length == 2) {
                    freq_3 = pairs[2].split(":")[0];
                    f_strth_3 = pairs[2].split(":")[1];
                } else {
                    Log.i(TAG, "3rd value invalid. : " + pairs[2].split(":"));
                }
                Log.i(TAG, "Top1 : " + freq_1 + "(" + f_strth_1 + ") Top2 : " + freq_2 + "(" + f_strth_2 + ") Top3 : " + freq_3 + "(" + f_strth_3 + ")");
            } else {
                Log.i(TAG, "The value has invalid. num of pair : " + pairs.length);
            }
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the user whether a display problem appeared; this path is used when the DSP dump is not
     * supported. Yes sets the popup and DSP results to FAIL, and no changes nothing. The dialog is
     * built once and never shown twice at the same time.
     */
    private void Dialog() {
        if (mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.IDS_C2C_CHECKING_BLACK_DSP));
            builder.setMessage(getString(R.string.IDS_C2C_CHECKING_OCCUR_DSP));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Log.i(TAG, "Display problem occured");
                    mResult_BlackDSP_popUp = Defines.ResultType.FAIL;
                    setBlackDSPResult(Defines.ResultType.FAIL);
                    dialogInterface.dismiss();
                }
            });

            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Log.i(TAG, "Display problem occured");
                    dialogInterface.dismiss();
                }
            });

            mDialog = builder.create();
        }

        if (mDialog.isShowing() == false) {
            mDialog.show();
        }
    }

    /**
     * On every resume the music stream goes to maximum volume. Before the first fold the folding
     * sensor is registered. After it, the DSP check runs again from the dump or, without dump
     * support, through the dialog unless DSP has already failed. An unfinished Wi-Fi cycle
     * restarts from START.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(this.handleOnResume()) return;

        Log.i(TAG, "onResume mStatus : " + mStatus);

        // audio
        if (mAudioManager != null) {
            int max_vol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max_vol, 0);
        }

        if (mStatus == IDLE) {
            registFoldingSensor();
        } else {
            if (mIsSupportDspDbgLog) {
                checkResult_BlackDSP();
            } else {
                if (!Defines.ResultType.FAIL.equals(mResult_BlackDSP_total)) {
                    Dialog();
                }
            }
        }

        if (mWifiTestStatus != WIFI_TEST_FINISH) {
            mWifiTestHandler.sendEmptyMessageDelayed(WIFI_TEST_START, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");
        // Pausing marks the cycle as PAUSE and drops the receiver and queued steps; onResume
        // restarts the cycle.
        if (mWifiTestStatus != WIFI_TEST_FINISH) {
            mWifiTestStatus = WIFI_TEST_PAUSE;
        }

        if (isSupportWIFItest()) {
            stopTestWIFI();
        }
    }

    /**
     * Stops everything, lowers the factory flag, restores the saved volume and removes the cover
     * presentation before the base class teardown.
     */
    @Override
    protected void onDestroy() {
        stopTest();

        if (isSetFactoryRunning) {
            if (Common.SetFactoryRunning(false)) {
                isSetFactoryRunning = false;
            }
        }

        // The volume is restored only if init saved one, which also means mAudioManager is set.
        if (mCurrentMusicVolume != -1) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentMusicVolume, 0);
        }

        if(mPresentation != null) {
            mPresentation.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            mPresentation.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Lets the unit run on both the main and the sub screen.
     */
    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
    }

    /**
     * Runs a loopback for 5 s on a background thread, reads the echo-reference status from the
     * audio parameters and logs it. 0 means initial or testing, 1 pass and 2 fail; anything else,
     * including getParameter's -1, is logged as NA. Nothing is stored from the result.
     */
    private void startSpkFBTest() {
        new Thread(new Runnable() {
            public void run() {
                final ModuleAudio audio = ModuleAudio.instance(getApplicationContext());
                audio.startLoopback(0, 0, false);
                mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                String strEcho = mAudioManager.getParameters("g_factory_echoref_status").trim();
                Log.i(TAG, "echoRef: " + strEcho);
                String resultEchoRef = getParameter(strEcho, "g_factory_echoref_value=");

                audio.stopMedia();
                mAudioManager.setParameters("factory_test_loopback=off");
                mAudioManager.setParameters("factory_test_spkpath=off");

                if ("0".equalsIgnoreCase(resultEchoRef)) { // init value or Testing.
                    Log.i(TAG, "init value or Testing. resultEchoRef: " + 0);
                } else if ("1".equalsIgnoreCase(resultEchoRef)) { // Passed.
                    Log.i(TAG, "PASS resultEchoRef: " + 1);

                } else if ("2".equalsIgnoreCase(resultEchoRef)) {
                    Log.i(TAG, "FAIL resultEchoRef: " + 2);

                } else {
                    Log.i(TAG, "NA resultEchoRef: " + resultEchoRef);

                }
            }
        }).start();

    }

    /**
     * Deletes the DSP dump file. When no dump was made the path is null, the File constructor
     * throws, and the exception is caught.
     */
    private void removeKenelLog(){
        try {
            File f = new File(mDspDebugLog_path);
            if (f.exists()) {
                f.delete();
            }
        }catch (Exception e){
            e.printStackTrace();
        }catch (Error e){
            e.printStackTrace();
        }
    }

    /**
     * The fail, pass and skip buttons override the total, and other ids go to the base class.
     * Every click, whatever its id, then calls sendResult, which acts only once.
     */
    @Override
    public void mOnClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_fail) {
            mTotalResult = Defines.ResultType.FAIL;
        } else if (id == R.id.btn_pass) {
            mTotalResult = Defines.ResultType.PASS;
        } else if (id == R.id.btn_skip) {
            mTotalResult = Defines.ResultType.USKIP;
        } else {
            super.mOnClick(v);
        }

        sendResult();
    }

    /**
     * Stops the test, then reports the result with a result text built from the type.
     */
    private void setGdResult(Defines.ResultType type) {
        stopTest();

        GdResultTxt gdResultTxt = new GdResultTxt("AY", "foldingC2C", Utils.getResultString(type));
        gdResultTxt.addValue("dummy", "0");
        GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(this, Utils.getResultString(type), getDiagCode(), "",
                gdResultTxt);

        setResult(type, gdResultTxtBuilder);
    }

    /**
     * Any exception reported through this hook ends the unit as NA.
     */
    @Override
    public void handleGdException(GDBundle diagMessageInfo) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle diagMessageInfo, int guiMode) {
        setGdResult(resultType);
    }

    /**
     * Sends a FOLDING_CTC_FOLD_NA notice with the reason, then reports NA and finishes; a failure
     * while sending still reaches the NA result.
     */
    private void doNA(String reason) {

        try {
            GDNotiBundle foldingCtcGdBundle = new GDNotiBundle("FOLDING_CTC_FOLD_NA");
            sendDiagMessage(foldingCtcGdBundle.putString("NA_REASON", reason));
            Log.i(TAG, "folding C2C bundle : " + foldingCtcGdBundle.toJsonString());

        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        setGdResult(Defines.ResultType.NA);
        Log.i(TAG, "[total count] NA");
        finish();
    }

    /**
     * Reports NS and finishes without touching any test state.
     */
    private void doNS() {
        setGdResult(Defines.ResultType.NS);
        Log.i(TAG, "[total count] NS");
        finish();
    }
}
