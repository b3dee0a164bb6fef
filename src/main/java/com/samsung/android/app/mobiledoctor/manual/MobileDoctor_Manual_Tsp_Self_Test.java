/*
 * Runs an automatic touch-panel self test as a diagnostic activity. A static probe reads a sysfs
 * support_feature value to decide whether the device supports the test, then the activity turns
 * off always-on display features, raises music volume and waits for a quiet period with no touches
 * on the main screen. mMenuHandler decides when to start. mHandler then runs the steps in order
 * (panel enable, open test, short test, firmware read, finish), each writing a command to the
 * sysfs cmd node and polling cmd_result. mStatus records the current step and mTryCnt bounds the
 * retries. Results go to sendDiagResult as "TspSelfTest||status&&open&&short" and to setGdResult,
 * and onDestroy restores the changed settings.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import com.samsung.android.compat.SemCompat;

/**
 * The activity is both the screen and the controller of the test. mType is static because the
 * static support probe writes it before checkTSPNode and the command methods read it.
 */
@DiagnosticsUnitAnno(DiagCode = "AIC", DiagOrder = 59990, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Tsp_Self_Test extends MobileDoctorBaseActivity {
    private static final String TAG = "MobileDoctor_Manual_TspSelfTest";

    /**
     * Candidate panel-enable nodes. checkTSPNode keeps the older path of a pair when that file
     * exists; the tsp1 pair is used only when mType is 1.
     */
    private static final String TSP_TYPE1_OLD = "/sys/class/sec/tsp1/input/enabled";
    private static final String TSP_TYPE1_NEW = "/sys/class/sec/tsp1/enabled";
    private static final String TSP_LEGACY_OLD = "/sys/class/sec/tsp/input/enabled";
    private static final String TSP_LEGACY_NEW = "/sys/class/sec/tsp/enabled";

    /**
     * Bit tested against the support_feature value, which is parsed as decimal. For example "256"
     * gives 256 & 0x100 = 256, so the test is supported; "255" gives 0, so it is not.
     */
    private static final int INPUT_SUPPORT_OPEN_SHORT_TEST = 0x100;
    /**
     * These mirror the 0 to 3 return values of getTspShortTypeGd, which returns the literals
     * rather than these fields.
     */
    private final int NOTSUPPORT = 0;
    private final int S8_N8 = 1;
    private final int S9_OLD_MR = 2;
    private final int NEWEST = 3;

    /**
     * Values stored in mStatus, which starts at IDLE, and used as mHandler message codes. mHandler
     * acts only on TSP_ON, START_OPEN_TEST, START_SHORT_TEST, CHECK_FW_VER, READ_RESULT and
     * FINISH_TEST.
     */
    private static final int IDLE = 0x00;
    private static final int LCD_ON = 0X01;
    private static final int LCD_OFF = 0X02;
    private static final int TSP_ON = 0X03;
    private static final int TSP_OFF = 0X04;
    private static final int START_OPEN_TEST = 0X05;
    private static final int START_SHORT_TEST = 0X06;
    private static final int CHECK_FW_VER = 0X07;
    private static final int READ_RESULT = 0X08;
    private static final int FINISH_TEST = 0x09;

    /**
     * The plain fields hold the text after the last colon of each reply; the pass rule needs both
     * to be "OK" and they stay "null" until their step returns a valid reply. The _RDM fields hold
     * the raw cmd_result text or the parsed firmware version, sent in the TEST_RESULT bundle.
     */
    String mResultTSP_OpenTest = "null";
    String mResultTSP_OpenTest_RDM = "None";
    String mResultTSP_ShortTest = "null";
    String mResultTSP_ShortTest_RDM = "None";
    String mResultTSP_FWver_RDM = "None";

    /**
     * The string handed to sendDiagResult, always shaped "TspSelfTest||<status>&&<open>&&<short>".
     */
    private String mTspSelfTestResult;

    private View myView;
    private FrameLayout frame;

    /**
     * Set to 1 by isSupportTSP_SelfTest when the tsp1 support_feature node returns text; while 1,
     * every command and read uses the tsp1 paths instead of tsp.
     */
    private static int mType = 0;

    /**
     * Values saved by AOD_off and written back by AOD_ReSet from onDestroy; -99 marks a setting
     * that was absent when read.
     */
    private int mOriginalAODMode = 0;
    private int mOriginalChargingInfo = 0;
    private int mOriginalFingerPrintAlwaysOn = 0;
    private int mOriginalEdgeLightShowCon = 0;

    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;
    /**
     * Music volume from before it was raised to the maximum. It is restored in FINISH_TEST, or in
     * onDestroy if the test never reached FINISH_TEST.
     */
    private int mMusicCurrentVolume = 0;

    /**
     * Set in FINISH_TEST on some models instead of reporting a failure; onResume then shows
     * Dialog4CheckWater, which reports the failure.
     */
    private boolean ShowDialogWater = false;
    private TextView mNotiText;

    private AlertDialog.Builder alt_bld;
    /**
     * Stops a second start from message 1 or from the dialog button while the step chain is
     * already running.
     */
    private boolean isTesting = false;
    private int cmdType;

    private Handler mMenuHandler;

    /**
     * True selects the touch-watching flow, which starts from message 1; false selects the
     * confirmation dialog, reached through message 0.
     */
    private boolean isAuto = true;

    /**
     * checkTSPNode sets the node and both commands; TSP_ON and rollBackTSP skip the command while
     * it is null.
     */
    private String mTSPnode = TSP_LEGACY_OLD;
    String[] mTspOnCMD = null;
    String[] mTspOffCMD = null;
    private int mStatus = IDLE;
    /**
     * Counts READ_RESULT rounds for the current step and returns to 0 when a valid reply arrives,
     * so each step gets its own budget of 100.
     */
    private int mTryCnt = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, none of the setup below runs and mAudioManager and
        // mMenuHandler stay null; onDestroy null-checks both.
        if (handleOnCreate()) return;

        Log.i(TAG, "onCreate");

        // Excluded tests finish at once, reporting NA through setGdResult and "na" through
        // sendDiagResult.
        if (isExceptedTest(getDiagCode())) {
            mTspSelfTestResult = "TspSelfTest||na&&null&&null";
            Log.i(TAG, "TSP Cal finish");
            finish();
            sendDiagResult(mTspSelfTestResult);
            setGdResult(Defines.ResultType.NA, mResultTSP_OpenTest, mResultTSP_ShortTest);
            Log.i(TAG, "[total count] na");

        } else if ("false".equals(isSupportTSP_SelfTest())) {
            // An unsupported device reports NS through setGdResult but still sends "na" in the
            // diag string.
            mTspSelfTestResult = "TspSelfTest||na&&null&&null";
            Log.i(TAG, "TSP Cal finish");
            finish();
            sendDiagResult(mTspSelfTestResult);
            setGdResult(Defines.ResultType.NS, mResultTSP_OpenTest, mResultTSP_ShortTest);
            Log.i(TAG, "[total count] na");

        } else {
            // The probe runs again here. It returns "feature_NG" only when the node text is
            // literally NG; that case reports FAIL through setGdResult and sends no diag string.
            if("feature_NG".equals(isSupportTSP_SelfTest())){
                Log.i(TAG, "TSP self fail.  feature_NG!");
                setGdResult(Defines.ResultType.FAIL, "feature_NG", "feature_NG");
                finish();
                return;
            }

            setTitleDescriptionText(getString(R.string.IDS_INPUT_SUB_TSP_SELF_TEST), null);
            setContentView(R.layout.tsp_cal_bg);

            // The current volume is saved before the stream is set to its maximum, so the
            // FINISH_TEST chime plays at full music volume.
            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            mMusicCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);


            // AOD_off must run before the test turns the screen off. checkTSPNode depends on
            // mType, which the probe above has already set (it stays 0 on the model-name path of a
            // fresh process).
            AOD_off();
            checkTSPNode();

            // These window flags let the activity show over the lock screen and keep the display
            // on after wake() in FINISH_TEST.
            if (GdPreferences.get(this, "TARGET_KOREA", "false").contentEquals("true") == true) {
                Log.i(TAG, "TARGET_KOREA true, Set Tsp Self test as AUTO mode!!");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                isAuto = true;
            }

            // TouchAreaView fills the frame, so any touch anywhere pushes the start back by 3
            // seconds through showTextByTouch.
            if (isAuto) {
                frame = (FrameLayout) findViewById(R.id.frame);
                myView = new TouchAreaView(this);
                frame.addView(myView);

                mNotiText = (TextView) findViewById(R.id.notiText);
                mNotiText.setText(getString(R.string.IDS_INPUT_SUB_TSP_SELF_TEST_GUIDE));
                mNotiText.setVisibility(View.VISIBLE);
            }

            // Message 0 (dialog flow) retries every second until the main display is active, then
            // shows Dialog. Message 1 tries to start the test. Message 2 waits for the main
            // display, then schedules message 1 after 3 seconds.
            mMenuHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Log.i(TAG, "mMenuHandler msg.what : " + msg.what);
                    if (msg.what == 0) {
                        Log.i(TAG, "onResume for TSP Self Test ");
                        if (getCurrentScreenType() != Defines.DeviceScreenType.MAIN_LCD) {
                            mMenuHandler.sendEmptyMessageDelayed(0, 1000);
                        } else {
                            Dialog();
                        }
                    } else if (msg.what == 1) {
                        // Off the main display, control passes to message 2, which polls every
                        // second and comes back here.
                        if (getCurrentScreenType() != Defines.DeviceScreenType.MAIN_LCD) {
                            Log.i(TAG, "Not main display.. try later.. ");
                            mMenuHandler.sendEmptyMessageDelayed(2, 0);
                        } else if (isAllAutoDiagFinished() == false) {
                            Log.i(TAG, "waiting finish.. ");
                            mNotiText.setText(getString(R.string.IDS_CURRENT_CONSUMPTION_WAIT) + "\n" + getString(R.string.IDS_INPUT_SUB_TSP_SELF_TEST_GUIDE));
                            mMenuHandler.sendEmptyMessageDelayed(1, 1000);
                        } else {
                            if (isTesting) {
                                Log.i(TAG, "Test is doing already.. Do nothing!");
                                return;
                            }
                            isTesting = true;
                            Log.i(TAG, "Start TSP self test ");

                            // The display goes off first; TSP_ON follows 1 second later, so the
                            // panel commands run with the screen asleep.
                            sleep();

                            mHandler.sendEmptyMessageDelayed(TSP_ON, 1000);
                        }

                    } else if (msg.what == 2) {
                        if (getCurrentScreenType() == Defines.DeviceScreenType.MAIN_LCD) {
                            Log.i(TAG, "MAIN_LCD Do test");
                            mMenuHandler.sendEmptyMessageDelayed(1, 3000);
                        } else {
                            Log.i(TAG, "Not main display.. try later.. ");
                            mMenuHandler.sendEmptyMessageDelayed(2, 1000);
                        }
                    }
                }
            };
        }
    }

    /**
     * Returns true only when the probe returns "false"; "true" and "feature_NG" both give false.
     * Calling it also sets mType as a side effect.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager info, GDBundle bundle) {
        return  "false".equals(isSupportTSP_SelfTest());
    }

    /**
     * Probes which raw-read command the tsp node answers, always on the tsp path regardless of
     * mType. It returns 3 when run_cs_raw_read_all produces more than 100 comma-separated fields,
     * 1 when run_rawdata_read_all's result contains OK, 2 when the ghost variant's does, and 0
     * otherwise or on any exception.
     */
    private int getTspShortTypeGd() {


        // Exceptions from the first command are swallowed so the later probes still run.
        try{
            String cmd_str1 = "echo run_cs_raw_read_all > /sys/class/sec/tsp/cmd";

            String result = Utils.shellCommand(new String[]{"sh", "-c", cmd_str1});
            Log.i(TAG, "run_cs_raw_read_all : " + result);
            // A 1 ms pause between writing the command and reading cmd_result.
            Thread.sleep(1);
        } catch (Exception e) {

        }


        try {

            String cmd_str1 = "cat /sys/class/sec/tsp/cmd_result";

            String readVal = Utils.shellCommand(new String[]{"sh", "-c", cmd_str1});
            Log.i(TAG, "read : " + readVal);

            // For example, a reply with 150 comma-separated values gives 150 > 100, so the method
            // returns 3; 100 values or a reply with no comma falls through to the next probe.
            if(readVal.contains(",") == true){
                int numCount = readVal.split(",").length;
                if(numCount > 100){
                    return 3; // Newest
                }
            }

            String cmd = "echo run_rawdata_read_all > /sys/class/sec/tsp/cmd";
            String result = Utils.shellCommand(new String[]{"sh", "-c", cmd});
            Log.i(TAG, "TSPShort : " + result);

            Thread.sleep(1);

            String cmd_str = "cat /sys/class/sec/tsp/cmd_result";

            readVal = Utils.shellCommand(new String[]{"sh", "-c", cmd_str});
            Log.i(TAG, "TSPShort : " + readVal);

            if(readVal.contains("OK") == true){
                return 1;
            }

            cmd = "echo run_rawdata_read_all_for_ghost > /sys/class/sec/tsp/cmd";
            result = Utils.shellCommand(new String[]{"sh", "-c", cmd});
            Log.i(TAG, "TSPShort : " + result);

            Thread.sleep(1);

            cmd_str = "cat /sys/class/sec/tsp/cmd_result";

            readVal = Utils.shellCommand(new String[]{"sh", "-c", cmd_str});
            Log.i(TAG, "TSPShort : " + readVal);

            if(readVal.contains("OK") == true){
                return 2;
            }

            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A full-frame view that consumes every touch event, used only to detect that the panel is
     * being touched.
     */
    class TouchAreaView extends View {
        public TouchAreaView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            Log.i(TAG, "onTouchEvent" + event.getAction());

            if (event == null) {
                return true;
            }

            // Returning true keeps this view receiving the rest of the gesture, so every move
            // event also resets the countdown.
            showTextByTouch();
            return true;
        }
    }


    /**
     * Removes the pending message 1 and schedules it 3 seconds later, so the test starts only
     * after 3 touch-free seconds. It shows a touch-detected note that reverts to the guide text
     * after 1 second.
     */
    private void showTextByTouch() {
        mMenuHandler.removeMessages(1);
        mMenuHandler.sendEmptyMessageDelayed(1, 3000);

        // While the note is already shown, only the countdown is reset, so repeated moves do not
        // queue extra revert runnables.
        if (mNotiText.getText().equals(getString(R.string.IDS_INPUT_SUB_TSP_SELF_TEST_TOUCH_DETECTED) + "\n" + getString(R.string.IDS_INPUT_SUB_TSP_SELF_TEST_GUIDE))) {
            return;
        }

        mNotiText.setText(getString(R.string.IDS_INPUT_SUB_TSP_SELF_TEST_TOUCH_DETECTED) + "\n" + getString(R.string.IDS_INPUT_SUB_TSP_SELF_TEST_GUIDE));
        // The revert is posted on mMenuHandler so onDestroy's removeCallbacksAndMessages also
        // drops it.
        mMenuHandler.postDelayed(new Runnable() {
            public void run() {
                mNotiText.setText(getString(R.string.IDS_INPUT_SUB_TSP_SELF_TEST_GUIDE));
            }
        }, 1000);
    }


    /**
     * Runs the test steps in order. Each command step writes to the cmd node and queues
     * READ_RESULT carrying the command name. READ_RESULT polls cmd_result until that name appears,
     * stores the result, then starts the next step.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "TSP_CAL mHandler msg.what: " + msg.what);

            if (msg.what == START_OPEN_TEST) {
                try {
                    mStatus = START_OPEN_TEST;
                    doTSP_openTest();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == START_SHORT_TEST) {
                try {
                    mStatus = START_SHORT_TEST;
                    doTSP_shortTest();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == CHECK_FW_VER) {
                try {
                    mStatus = CHECK_FW_VER;
                    getTSPFirmVer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == READ_RESULT) {
                // Trace with no valid reply: rounds 1 to 9 read and retry every 100 ms; round 10
                // reissues the step command, which queues a fresh READ_RESULT; rounds 20 to 90 do
                // the same; round 100 gives up with FINISH_TEST and mTryCnt left at 100.
                mTryCnt++;
                if (mTryCnt >= 100) {
                    Log.i(TAG, "Finish test STATUS " + mStatus + " mTryCnt " + mTryCnt);
                    mHandler.sendEmptyMessageDelayed(FINISH_TEST, 0);
                } else if (mTryCnt % 10 == 0) {
                    if (mStatus == START_OPEN_TEST) {
                        mHandler.sendEmptyMessageDelayed(START_OPEN_TEST, 0);
                    } else if (mStatus == START_SHORT_TEST) {
                        mHandler.sendEmptyMessageDelayed(START_SHORT_TEST, 0);
                    } else if (mStatus == CHECK_FW_VER) {
                        mHandler.sendEmptyMessageDelayed(CHECK_FW_VER, 0);
                    }
                } else {
                    // msg.obj is the command text; readResult accepts the reply only if it
                    // contains that text.
                    String readVal = readResult((String) msg.obj);
                    if (readVal.equals("Invalid")) {
                        Log.i(TAG, "Invalid result STATUS " + mStatus + " result : " + readVal + " mTryCnt " + mTryCnt);
                        Message msgTemp = mHandler.obtainMessage();
                        msgTemp.what = READ_RESULT;
                        // The retry carries the same command text so the next read checks for the
                        // same reply.
                        msgTemp.obj = msg.obj;
                        mHandler.sendMessageDelayed(msgTemp, 100);
                    } else {

                        // Reset here so the next step starts its own budget. After a normal run
                        // FINISH_TEST therefore sees 0, and it sees 100 only after a timeout.
                        mTryCnt = 0;
                        if (mStatus == START_OPEN_TEST) {
                            mResultTSP_OpenTest_RDM = readVal;
                            // getVal keeps the trimmed text after the last colon; for example a
                            // reply ending ":OK" plus a newline gives "OK".
                            mResultTSP_OpenTest = getVal(mResultTSP_OpenTest_RDM);

                            mHandler.sendEmptyMessageDelayed(START_SHORT_TEST, 0);

                        } else if (mStatus == START_SHORT_TEST) {
                            mResultTSP_ShortTest_RDM = readVal;
                            mResultTSP_ShortTest = getVal(mResultTSP_ShortTest_RDM);

                            // rollBackTSP runs between the short test and the firmware read; it
                            // writes the off command only while the screen is not interactive.
                            rollBackTSP();

                            mHandler.sendEmptyMessageDelayed(CHECK_FW_VER, 0);

                        } else if (mStatus == CHECK_FW_VER) {
                            // getVer expects a single colon; anything else leaves "NotAvailable".
                            mResultTSP_FWver_RDM = getVer(readVal);

                            mHandler.sendEmptyMessageDelayed(FINISH_TEST, 0);

                        }
                    }
                }
            } else if (msg.what == FINISH_TEST) {
                mStatus = FINISH_TEST;
                wake();

                // Plays a one-shot chime; the completion listener releases the player once
                // playback ends.
                mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.airplane_ding_dong);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mMediaPlayer.start();

                // Volume is restored here; onDestroy skips its own restore when mStatus is
                // FINISH_TEST, so it is not written twice.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMusicCurrentVolume, 0);

                // Checked in order: both results "OK" gives PASS. mTryCnt above 9, which only a
                // timeout leaves (at 100), gives NA with no diag string. Two model families defer
                // to the water dialog. Anything else gives FAIL.
                if (isPassAllTest()) {
                    mTspSelfTestResult = "TspSelfTest||" + "pass" + "&&" + mResultTSP_OpenTest + "&&" + mResultTSP_ShortTest;
                    finish();
                    sendDiagResult(mTspSelfTestResult);
                    setGdResult(Defines.ResultType.PASS, mResultTSP_OpenTest, mResultTSP_ShortTest);
                    Log.i(TAG, "[total count] pass" + mTspSelfTestResult);

                } else if (mTryCnt > 9) {
                    finish();
                    setGdResult(Defines.ResultType.NA, mResultTSP_OpenTest, mResultTSP_ShortTest);
                    Log.i(TAG, "[total count] NA " + mTspSelfTestResult);

                } else if( Build.MODEL.contains("A325") == true || Build.MODEL.contains("A425") == true) {
                    // Nothing is reported here; onResume reads the flag and shows
                    // Dialog4CheckWater, whose button reports FAIL.
                    ShowDialogWater = true;
                } else {
                    mTspSelfTestResult = "TspSelfTest||" + "fail" + "&&" + mResultTSP_OpenTest + "&&" + mResultTSP_ShortTest;
                    finish();
                    sendDiagResult(mTspSelfTestResult);
                    setGdResult(Defines.ResultType.FAIL, mResultTSP_OpenTest, mResultTSP_ShortTest);
                    Log.i(TAG, "[total count] fail" + mTspSelfTestResult);
                }

            } else if (msg.what == TSP_ON) {
                // Writes the panel-enable command chosen by checkTSPNode, then waits 1 second
                // before the open test.
                Log.i(TAG, "TSP_ON");
                mStatus = TSP_ON;

                if (mTspOnCMD != null) shellCommand(mTspOnCMD);

                mHandler.sendEmptyMessageDelayed(START_OPEN_TEST, 1000);
            }
        }

    };


    @Override
    public void onResume() {
        super.onResume();
        if (handleOnResume()) return;
        // The water flag takes priority; otherwise the dialog flow polls after 500 ms and the auto
        // flow tries to start after a 3-second quiet period.
        if (ShowDialogWater) {
            Dialog4CheckWater();
        } else if (isAuto == false) {
            mMenuHandler.sendEmptyMessageDelayed(0, 500);
        } else {
            mMenuHandler.sendEmptyMessageDelayed(1, 3000);
        }
    }

    @Override
    protected void onDestroy() {

        // A non-null mAudioManager shows onCreate got past setup, so the settings saved by AOD_off
        // exist to restore.
        if (mAudioManager != null) {
            AOD_ReSet();
            if (mStatus != FINISH_TEST) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMusicCurrentVolume, 0);
            }
        }
        // Clearing both handlers keeps queued test steps or retries from running after the
        // activity is gone.
        if (mMenuHandler != null) {
            mMenuHandler.removeCallbacksAndMessages(null);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }


    /**
     * Returns "true", "false" or "feature_NG". Models whose name contains G96, N96 or G97 return
     * "true" without reading any node. Otherwise tsp1's support_feature is read first; text there
     * sets mType to 1, and an empty read falls back to tsp.
     */
    private static String isSupportTSP_SelfTest() {
        boolean ret = true;

        if (Build.MODEL.contains("G96") || Build.MODEL.contains("N96") || Build.MODEL.contains("G97")) {
            Log.i(TAG, "Support TSP SelfTest by model name :  " + Build.MODEL);

        } else {
            String sysfsVal = Utils.readOneLine("/sys/class/sec/tsp1/support_feature");        //get value from sysfs here
            Log.i(TAG, "tsp1 :  " + sysfsVal);

            // An empty read is treated as a missing node.
            if ("".equals(sysfsVal)) {
                sysfsVal = Utils.readOneLine("/sys/class/sec/tsp/support_feature");
            } else {
                mType = 1;
            }
            Log.i(TAG, "mType :  " + mType);
            Log.i(TAG, "isSupportTSP_SelfTest support_feature :  " + sysfsVal);

            // If both nodes read empty, the result is "false".
            if ("".equals(sysfsVal)) {
                ret = false;
                Log.i(TAG, "Not support TSP SelfTest no node !!");
            } else {
                try {
                    // Integer.parseInt reads decimal text, so the value must be written in decimal
                    // for the bit test to match.
                    int val = Integer.parseInt(sysfsVal);
                    boolean res = (val & INPUT_SUPPORT_OPEN_SHORT_TEST) != 0 ? true : false;
                    if (res == true) {
                        Log.i(TAG, "Support TSP SelfTest by node:  " + Build.MODEL + " sysfsVal : " + sysfsVal);
                    } else {
                        Log.i(TAG, "Not support TSP SelfTest!! : " + Build.MODEL + " sysfsVal : " + sysfsVal);
                        ret = false;
                    }
                } catch (Error | Exception e1) {
                    ret = false;
                    if("NG".equals(sysfsVal)){
                        Log.i(TAG, "NG returned!!");
                        return "feature_NG";
                    }
                    e1.printStackTrace();
                }
            }
        }

        return String.valueOf(ret);
    }


    /**
     * Confirmation for the non-auto flow; it cannot be cancelled, and Yes runs the same start
     * sequence as message 1. It is shown only while the activity is not finishing.
     */
    private void Dialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(getString(R.string.IDS_INPUT_SUB_TSP_SELF_TEST_GUIDE))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isTesting) {
                            Log.i(TAG, "Test is doing already.. Do nothing!");
                            return;
                        }
                        isTesting = true;
                        Log.i(TAG, "Start TSP self test ");

                        sleep();

                        mHandler.sendEmptyMessageDelayed(TSP_ON, 1000);
                    }
                });



        if (isFinishing() == false) {

            AlertDialog dialog = dlg.create();
            dialog.setTitle("TSP Self Test");
            // Display the alert dialog on interface
            dialog.show();
        }
    }

    private void AOD_off(){

        // charging_info_always is saved only when it is 1, then set to 0; any other value is
        // recorded as 0, so AOD_ReSet leaves it alone.
        mOriginalChargingInfo = Settings.System.getInt(getContentResolver(), "charging_info_always", 0);
        Log.i(TAG, "mOriginalChargingInfo : " + mOriginalChargingInfo );


        if(mOriginalChargingInfo == 1){
            Log.i(TAG, "Charging Info off");

            Log.i(TAG, "before charging_info_always : " +
                    Settings.System.getInt(getContentResolver(), "charging_info_always", -1));

            Settings.System.putInt(getContentResolver(), "charging_info_always", 0);

            Log.i(TAG, "after charging_info_always : " +
                    Settings.System.getInt(getContentResolver(), "charging_info_always", -1));
        } else {
            mOriginalChargingInfo = 0;
        }


        // aod_mode is recorded as 1 only when it was on, and is then turned off.
        if(Settings.System.getInt(getContentResolver(), "aod_mode", 0) == 1){
            mOriginalAODMode = 1;
            Log.i(TAG, "AOD off");
            Settings.System.putInt(getContentResolver(), "aod_mode", 0);
        }else {
            mOriginalAODMode = 0;
        }

        // doze_always_on is forced to 0 without saving its value; AOD_ReSet deletes the key
        // instead of writing a value back.
        Log.i(TAG, "before doze_always_on : " + Settings.Secure.getInt(getContentResolver(), "doze_always_on", -1));
        Settings.Secure.putInt(getContentResolver(), "doze_always_on", 0);
        Log.i(TAG, "doze_always_on : " + Settings.Secure.getInt(getContentResolver(), "doze_always_on", -1));


        // -99 is the getInt default, marking a missing key. Only a key that is present and
        // non-zero is set to 0, and AOD_ReSet checks the same condition.
        mOriginalFingerPrintAlwaysOn = Settings.Secure.getInt(getContentResolver(), "fingerprint_always_on", -99);
        Log.i(TAG, "fingerprint_always_on : " + mOriginalFingerPrintAlwaysOn);


        if(mOriginalFingerPrintAlwaysOn != 0 && mOriginalFingerPrintAlwaysOn != -99){
            Settings.Secure.putInt(getContentResolver(), "fingerprint_always_on", 0);
            Log.i(TAG, "Changed fingerprint_always_on : " + Settings.Secure.getInt(getContentResolver(), "fingerprint_always_on", -99));
        }

        // edge_lighting_show_condition is set to 1 only when present and not already 1; AOD_ReSet
        // restores it under the same condition.
        mOriginalEdgeLightShowCon = Settings.System.getInt(getContentResolver(), "edge_lighting_show_condition", -99);
        Log.i(TAG, "edge_lighting_show_condition : " + mOriginalEdgeLightShowCon);

        if(mOriginalEdgeLightShowCon != 1 && mOriginalEdgeLightShowCon != -99){
            Settings.System.putInt(getContentResolver(), "edge_lighting_show_condition", 1);
            Log.i(TAG, "Changed edge_lighting_show_condition : " + Settings.System.getInt(getContentResolver(), "edge_lighting_show_condition", -99));
        }
    }
    /**
     * Reverses AOD_off under the same conditions AOD_off used, so settings it did not change are
     * not touched.
     */
    private void AOD_ReSet(){

        Log.i(TAG, "charging_info_always : " + Settings.System.getInt(getContentResolver(), "charging_info_always", -1));

        if(mOriginalChargingInfo == 1){
            Log.i(TAG, "Charging Info On");

            Settings.System.putInt(getContentResolver(), "charging_info_always", 1);
        }

        if(mOriginalFingerPrintAlwaysOn != 0 && mOriginalFingerPrintAlwaysOn != -99){
            Settings.Secure.putInt(getContentResolver(), "fingerprint_always_on", mOriginalFingerPrintAlwaysOn);

            Log.i(TAG, "rollback after fingerprint_always_on : "
                    + Settings.Secure.getInt(getContentResolver(), "fingerprint_always_on", -99));
        }

        if(mOriginalEdgeLightShowCon != 1 && mOriginalEdgeLightShowCon != -99){
            Settings.System.putInt(getContentResolver(), "edge_lighting_show_condition", mOriginalEdgeLightShowCon);

            Log.i(TAG, "rollback after edge_lighting_show_condition : "
                    + Settings.System.getInt(getContentResolver(), "edge_lighting_show_condition", -99));
        }

        // The doze key is removed through a shell command rather than restored, because AOD_off
        // never saved its value.
        Utils.shellCommand("settings delete secure doze_always_on");
        Log.i(TAG, "doze_always_on : " + Settings.Secure.getInt(getContentResolver(), "doze_always_on", -1));
        if(mOriginalAODMode == 1){
            Log.i(TAG, "AOD On");
            Settings.System.putInt(getContentResolver(),"aod_mode", 1);
        }
    }

    private void sleep() {
        Log.i(TAG, "SLEEP.....");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The power API is chosen by the version number SEPVerManager returns.
        if (SEPVerManager.getSEPApiVer() < 2402) {
            pm.goToSleep(SystemClock.uptimeMillis());
        } else {
            SemCompat.semGoToSleep(pm, SystemClock.uptimeMillis());
        }
    }

    private void wake() {
        Log.i(TAG, "WakeUP!!");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Three wake paths are chosen by that version: the plain wakeUp, and two compat calls with
        // or without a tag string.
        if (SEPVerManager.getSEPApiVer() < 2402) {
            pm.wakeUp(SystemClock.uptimeMillis());
        } else {
            if (SEPVerManager.getSEPApiVer() > 2901) {
                SemCompat.semWakeUp(pm, SystemClock.uptimeMillis(), 32, "GdWakeUp");
            } else {
                SemCompat.semWakeUp(pm, SystemClock.uptimeMillis(), 32);
            }
        }
    }

    public void doTSP_openTest() throws InterruptedException {
        Log.i(TAG, "Start TSP Open Test!!");

        // Writes the command to the cmd node for mType, then queues READ_RESULT carrying the same
        // command text that readResult looks for.
        String cmd_str = "echo run_trx_short_test,1,1 > /sys/class/sec/tsp/cmd";

        if (mType == 1) {
            cmd_str = "echo run_trx_short_test,1,1 > /sys/class/sec/tsp1/cmd";
        }

        shellCommand(new String[]{"sh", "-c", cmd_str});

        Message msgTemp = mHandler.obtainMessage();
        msgTemp.what = READ_RESULT;
        msgTemp.obj = "run_trx_short_test,1,1";
        mHandler.sendMessageDelayed(msgTemp, 0);
    }

    public void doTSP_shortTest() throws InterruptedException {

        Log.i(TAG, "Start TSP Short Test!!");

        // Same flow as the open test, with the command's last argument set to 2.
        String cmd_str = "echo run_trx_short_test,1,2 > /sys/class/sec/tsp/cmd";

        if (mType == 1) {
            cmd_str = "echo run_trx_short_test,1,2 > /sys/class/sec/tsp1/cmd";
        }

        shellCommand(new String[]{"sh", "-c", cmd_str});


        Message msgTemp = mHandler.obtainMessage();
        msgTemp.what = READ_RESULT;
        msgTemp.obj = "run_trx_short_test,1,2";
        mHandler.sendMessageDelayed(msgTemp, 0);
    }

    private void getTSPFirmVer() throws InterruptedException {
        Log.i(TAG, "Start getTSPFirmVer!!");

        try {
            // Shell failures are caught inside shellCommand, so READ_RESULT is queued even when
            // the write fails.
            String cmd_str = "echo get_fw_ver_ic > /sys/class/sec/tsp/cmd";

            if (mType == 1) {
                cmd_str = "echo get_fw_ver_ic > /sys/class/sec/tsp1/cmd";
            }

            shellCommand(new String[]{"sh", "-c", cmd_str});

            Message msgTemp = mHandler.obtainMessage();
            msgTemp.what = READ_RESULT;
            msgTemp.obj = "get_fw_ver_ic";
            mHandler.sendMessageDelayed(msgTemp, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the raw cmd_result text when it contains cmd, and otherwise "Invalid". A failed
     * shell read yields an empty string, which also becomes "Invalid".
     */
    private String readResult(String cmd) {

        String readVal = "Invalid";
        String cmd_str = "cat /sys/class/sec/tsp/cmd_result";

        if (mType == 1) {
            cmd_str = "cat /sys/class/sec/tsp1/cmd_result";
        }

        readVal = shellCommand(new String[]{"sh", "-c", cmd_str});

        if (readVal.contains(cmd)) {
            Log.i(TAG, "result : " + readVal);
        } else {
            Log.i(TAG, "Invalid result [cmd] : " + cmd + " readVal : " + readVal);
            readVal = "Invalid";
        }
        return readVal;
    }

    public String shellCommand(String[] command) {
        StringBuffer output = new StringBuffer();

        Process p;

        try {

            Log.i(TAG, "[shellCommand] : " + Arrays.toString(command));
            // Only stdout is read; each line is appended with a trailing newline.
            p = Runtime.getRuntime().exec(command);

            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line = "";

            while ((line = reader.readLine()) != null) {
                output.append(line + "\n");
            }
            // The result is never null: on an exception it holds whatever was read before the
            // failure, possibly an empty string.
            p.destroy();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.i(TAG, "Unable to execute [" + command + "] command");
        }

        return output.toString();

    }

    @Override
    public void mOnClick(View v) {
        // Pass, fail and skip buttons report that result with the current parsed values and
        // finish; other ids go to the base class.
        switch (v.getId()) {
            case R.id.btn_fail:
                mTspSelfTestResult = "TspSelfTest||" + "fail" + "&&" + mResultTSP_OpenTest + "&&" + mResultTSP_ShortTest;
                setGdResult(Defines.ResultType.FAIL, mResultTSP_OpenTest, mResultTSP_ShortTest);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_pass:
                mTspSelfTestResult = "TspSelfTest||" + "pass" + "&&" + mResultTSP_OpenTest + "&&" + mResultTSP_ShortTest;
                setGdResult(Defines.ResultType.PASS, mResultTSP_OpenTest, mResultTSP_ShortTest);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_skip:
                mTspSelfTestResult = "TspSelfTest||" + "skip" + "&&" + mResultTSP_OpenTest + "&&" + mResultTSP_ShortTest;
                setGdResult(Defines.ResultType.USKIP, mResultTSP_OpenTest, mResultTSP_ShortTest);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                return;
        }

        finish();
        sendDiagResult(mTspSelfTestResult);
    }

    private boolean isPassAllTest() {

        Log.i(TAG, "[isPassAllTest] mResultTSP_OpenTest : " + mResultTSP_OpenTest + "  mResultTSP_ShortTest : " + mResultTSP_ShortTest);

        // Strict comparison: a missing result ("null") or "NotAvailable" counts as not passed.
        if ("OK".equals(mResultTSP_OpenTest) && "OK".equals(mResultTSP_ShortTest)) {
            return true;
        } else {
            return false;
        }
    }

    private void checkTSPNode() {

        // Picks the panel enable node. If the input/enabled path exists, the on and off commands
        // write 1 and 0; otherwise the other path gets the 22,0 and 21,0 strings.
        if (mType == 1) {

            mTSPnode = TSP_TYPE1_OLD;

            File f = new File(mTSPnode);

            if (f.exists() == false) {
                mTSPnode = TSP_TYPE1_NEW;

                Log.i(TAG, "[checkTSPNode][TSP_TYPE1_NEW] mTSPnode : " + mTSPnode);

                mTspOnCMD = new String[]{"sh", "-c", "echo 22,0 > " + mTSPnode};
                mTspOffCMD = new String[]{"sh", "-c", "echo 21,0 > " + mTSPnode};
            } else {
                Log.i(TAG, "[checkTSPNode][TSP_TYPE1_OLD] mTSPnode : " + mTSPnode);

                mTspOnCMD = new String[]{"sh", "-c", "echo 1 > " + mTSPnode};
                mTspOffCMD = new String[]{"sh", "-c", "echo 0 > " + mTSPnode};
            }

        } else {

            mTSPnode = TSP_LEGACY_OLD;

            File f = new File(mTSPnode);

            if (f.exists() == false) {

                mTSPnode = TSP_LEGACY_NEW;

                Log.i(TAG, "[checkTSPNode][TSP_LEGACY_NEW] mTSPnode : " + mTSPnode);

                mTspOnCMD = new String[]{"sh", "-c", "echo 22,0 > " + mTSPnode};
                mTspOffCMD = new String[]{"sh", "-c", "echo 21,0 > " + mTSPnode};
            } else {
                Log.i(TAG, "[checkTSPNode][TSP_LEGACY_OLD] mTSPnode : " + mTSPnode);

                mTspOnCMD = new String[]{"sh", "-c", "echo 1 > " + mTSPnode};
                mTspOffCMD = new String[]{"sh", "-c", "echo 0 > " + mTSPnode};
            }
        }

        Log.i(TAG, "[checkTSPNode] mType : " + mType + " mTSPnode : " + mTSPnode);
    }

    private void setGdResult(Defines.ResultType result, String str1, String str2) {

        // The raw results and firmware version are sent first, whatever the outcome.
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("TSP_OPEN_RESULT", mResultTSP_OpenTest_RDM).putString("TSP_COLSE_RESULT", mResultTSP_ShortTest_RDM).putString("TSP_FW_VER", mResultTSP_FWver_RDM));

        try {
            // The model check and the sorted report lists are optional extras; errors there are
            // caught so setResult below still runs.
            if(MainReportDatabaseManager.isDqaModel()){

                Collections.sort(MainReportDatabaseManager.TAAS_CASA, MainReportDatabaseManager.DateCountInfo.CompareDate);
                Collections.sort(MainReportDatabaseManager.TAAS_CASB, MainReportDatabaseManager.DateCountInfo.CompareDate);
                Collections.sort(MainReportDatabaseManager.TTSP_TCHK, MainReportDatabaseManager.DateCountInfo.CompareDate);
                Collections.sort(MainReportDatabaseManager.TTSP_TCHK2, MainReportDatabaseManager.DateCountInfo.CompareDate);
                Collections.sort(MainReportDatabaseManager.TTSP_TCOM, MainReportDatabaseManager.DateCountInfo.CompareDate);
                Collections.sort(MainReportDatabaseManager.TTSP_TCOM2, MainReportDatabaseManager.DateCountInfo.CompareDate);
                Collections.sort(MainReportDatabaseManager.TTSP_TITO, MainReportDatabaseManager.DateCountInfo.CompareDate);
                Collections.sort(MainReportDatabaseManager.TTSP_TITO2, MainReportDatabaseManager.DateCountInfo.CompareDate);

                sendDiagMessage(new GDNotiBundle("TSP_BD")
                        .putString("TAAS_CASA", MainReportDatabaseManager.TAAS_CASA.toString())
                        .putString("TAAS_CASB", MainReportDatabaseManager.TAAS_CASB.toString())
                        .putString("TTSP_TCHK", MainReportDatabaseManager.TTSP_TCHK.toString())
                        .putString("TTSP_TCHK2", MainReportDatabaseManager.TTSP_TCHK2.toString())
                        .putString("TTSP_TCOM", MainReportDatabaseManager.TTSP_TCOM.toString())
                        .putString("TTSP_TCOM2", MainReportDatabaseManager.TTSP_TCOM2.toString())
                        .putString("TTSP_TITO", MainReportDatabaseManager.TTSP_TITO.toString())
                        .putString("TTSP_TITO2", MainReportDatabaseManager.TTSP_TITO2.toString())
                );
            }

        }catch (Error | Exception e){
            e.printStackTrace();
        }

        // The result text joins both values, for example "OK/null" when the short test never
        // returned.
        GdResultTxt txt = new GdResultTxt("AI", "TspSelfTest", Utils.getResultString(result));
        txt.addValue("TspSelfTest_result", str1 + "/" + str2);
        setResult(result, new GdResultTxtBuilder(getApplicationContext(), Utils.getResultString(result), getDiagCode(), "", txt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Reports NA with empty values, so the result text is just "/".
        setGdResult(Defines.ResultType.NA, "", "");
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int resultCode) {
        // Forwards to the private overload with the current parsed results; gdBundle and
        // resultCode are not used.
        setGdResult(result, mResultTSP_OpenTest, mResultTSP_ShortTest);
    }

    /**
     * Single-button notice; Confirm reports FAIL and finishes. Like Dialog, it is shown only while
     * the activity is not finishing.
     */
    private void Dialog4CheckWater() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(getString(R.string.IDS_INPUT_SUB_TSP_SELF_TEST_WATER))
                .setCancelable(false)
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "Dialog4CheckWater");
                        mTspSelfTestResult = "TspSelfTest||fail&&" + mResultTSP_OpenTest + "&&" + mResultTSP_ShortTest;
                        finish();
                        sendDiagResult(mTspSelfTestResult);
                        setGdResult(Defines.ResultType.FAIL, mResultTSP_OpenTest, mResultTSP_ShortTest);
                        Log.i(TAG, "[total count] fail" + mTspSelfTestResult);
                    }
                });

        if (isFinishing() == false) {
            AlertDialog dialog = dlg.create();
            dialog.setTitle("TSP Self Test - " + getString(R.string.fail));
            dialog.show();
        }
    }

    private String getVal(String src) {

        String result = "";

        // trim also drops the newline shellCommand appends; for example "a:b:OK\n" gives "OK".
        // Text with no colon gives "NotAvailable".
        if (src.contains(":")) {
            String[] array = src.split(":");
            result = array[array.length - 1].trim();

            Log.i(TAG, "result : " + result);
        } else {
            Log.i(TAG, "Not found - :");
            result = "NotAvailable";
        }

        return result;
    }

    private String getVer(String src) {

        String result = "NotAvailable";

        if (src.contains(":")) {
            String[] array = src.split(":");
            // String.split drops trailing empty parts, so "name:X" gives "X" and "name:" gives one
            // part, "name". Two or more colons leave "NotAvailable".
            if(array.length == 2){
                result = array[1].trim();
            } else if(array.length == 1){
                result = array[0].trim();
            } else {
                Log.i(TAG, "length err");
            }


            Log.i(TAG, "ver result: " + result);
        } else {
            Log.i(TAG, "Not found - :");
        }

        return result;
    }


    private void rollBackTSP(){
        try {
            // When the screen is already interactive the off command is skipped; exceptions and
            // errors are only logged, so the step chain continues.
            if (Build.VERSION.SDK_INT >= 20 && ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive()) {
                Log.i(TAG, "LCD already On. Skip TSP Off");
            } else {
                Log.i(TAG, "TSP Off");
                if(mTspOffCMD != null){
                    shellCommand(mTspOffCMD);
                }
            }
        }catch (Exception e) {
                e.printStackTrace();
        }catch (Error e) {
                e.printStackTrace();
        }
    }
}
