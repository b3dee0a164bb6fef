/*
 * Runs a manual hinge-resistance check on a foldable device, using two accelerometers: one reports
 * whether the device sits on the test jig, and the other drives a state machine through timed
 * angle checks. Each sensor event is converted to per-axis angles by getAngle and averaged ten at
 * a time by AccAverage. Each average is dispatched on the UI thread to the handler that matches
 * mTestStatus. The operator picks hard or light mode and presses start. The volume key or a volume
 * broadcast then arms the test and moves it from the closing check to the opening check. Results
 * appear on the main screen and on a cover-display Presentation, and only a pass on both checks
 * enables reporting a pass through setGdResult.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Presentation;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagType = DiagType.MANUAL, DiagCode = "AY3", DiagOrder = 30390, Repair = false)
public class MobileDoctor_Manual_HingeResistance extends MobileDoctorBaseActivity {
    /**
     * Sensor type requested for the second accelerometer in startTest and matched in
     * onSensorChanged; events with this type feed mSubAverageCounter.
     */
    private static final int SEM_ACCELEROMETER_SUB = 65687;
    /**
     * Static, so all instances share it, and it is set only as a side effect of isFlexModeSupport;
     * it decides which accelerometer drives the test and which only reports jig placement, and
     * which guide DrawView draws.
     */
    private static boolean mIsVerticalFolderModel = false;
    /**
     * Current step of the test; onSensorChanged dispatches on it, and the volume key, the volume
     * broadcast and the handlers advance it.
     */
    private TestStatus mTestStatus = TestStatus.NONE;

    public static final String ACTION_SEC_BATTERY_EVENT = "com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT";
    public static final String EXTRA_SEC_PLUG_TYPE_SUMMARY = "sec_plug_type";

    /**
     * Test 1 starts only when the averaged z angle is within 170..180, and its pass/fail split is
     * at 170; test 2 splits at 10.
     */
    private static final int DIAG_1ST_TEST_ANGLE_MAX = 180;
    private static final int DIAG_1ST_TEST_ANGLE_MIN = 170;
    private static final int DIAG_2ND_TEST_ANGLE_MAX = 10;

    Display[] mDisplays;
    DisplayManager mDisplayManager;
    Presentation mPresentation;
    Sensor mMainAccSensor;
    Sensor mSubAccSensor;
    DrawView mDrawView;

    /**
     * Blue marks a pass, red a fail and yellow an open test reported as N/A.
     */
    private static final int COLOR_RED = Color.argb(255, 255, 0, 0);
    private static final int COLOR_BLUE = Color.argb(255, 0, 0, 255);
    private static final int COLOR_YELLOW = Color.argb(255, 255, 187, 0);

    private static final String TAG = "MobileDoctor_Manual_HingeResistance";

    /**
     * Guide overlay that init_DisplaySub adds on top of the main layout; it marks where to align
     * the device, and mIsVerticalFolderModel chooses its shape.
     */
    public class DrawView extends View {
        Paint paint = new Paint();
        Paint paint2 = new Paint();

        public DrawView(Context context) {
            super(context);
            init();
        }

        public DrawView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public DrawView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        /**
         * Sets the default blue stroke; onDraw changes the width for the thick bar and restores it
         * to 10 for the boundary lines.
         */
        private void init() {
            paint.setColor(Color.BLUE);
            paint.setStrokeWidth(10);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Vertical folders: a 20 px wide vertical bar at the horizontal centre from y=220 to
            // y=420, bounded by full-width lines at those two heights; coordinates are raw pixels,
            // not scaled by density.
            if (mIsVerticalFolderModel) {
                paint.setStrokeWidth(20.0f);
                canvas.drawLine(getWidth() / 2, 220, getWidth() / 2, 420, paint);
                paint.setStrokeWidth(10.0f);
                canvas.drawLine(0, 220, getWidth(), 220, paint);
                canvas.drawLine(0, 420, getWidth(), 420, paint);
            } else {
                // Other models: an 80 px thick horizontal bar from x=30 to x=170 at mid-height,
                // bounded by full-height lines at x=30 and x=170.
                paint.setStrokeWidth(80.0f);
                canvas.drawLine(30, getHeight() / 2, 170, getHeight() / 2, paint);
                paint.setStrokeWidth(10.0f);
                canvas.drawLine(30, 0, 30, getHeight(), paint);
                canvas.drawLine(170, 0, 170, getHeight(), paint);
            }
        }
    }

    /**
     * Pose hint recomputed by checkReadyTest on every averaged reading of the driving sensor; only
     * onKeyDown reads it, through getReadyStatus.
     */
    private TestStatus mIsReadyTest = TestStatus.NONE;

    /**
     * The flag comes from the other accelerometer's latest completed average, so it can lag the
     * driving sensor by up to ten of that sensor's events.
     */
    private boolean isPlacedOnZIG() {
        return mIsPlacedOnZIG;
    }

    /**
     * In state NONE the code only prompts the operator: each averaged reading taken while the
     * device is off the jig gives a 100 ms vibration.
     */
    private void handleNONE(long[] accAngle) {
        if (accAngle == null) {
            return;
        }
        long angleZ = accAngle[2];

        if (!isPlacedOnZIG()) {
            vibrate();
            return;
        }
    }

    private Handler connectionCheckHandler = new Handler();

    /**
     * Written only in onSensorChanged, by isPlaceOnZIG on the jig-sensing accelerometer's
     * averages; it stays false until that sensor has delivered ten samples.
     */
    private boolean mIsPlacedOnZIG;

    /**
     * Gate from READY to START_TEST1: the device must be on the jig and the driving sensor's z
     * angle within 170..180; 175 starts test 1, while 168 only shows the instruction to seat the
     * device correctly on the jig.
     */
    private void handleREADY(long[] accAngle) {
        if (accAngle == null) {
            return;
        }
        long angleZ = accAngle[2];

        if (!isPlacedOnZIG()) {
            vibrate();
            return;
        }

        Log.i(TAG, "handleStart1 angleZ : " + angleZ);
        if (angleZ < DIAG_1ST_TEST_ANGLE_MIN || angleZ > DIAG_1ST_TEST_ANGLE_MAX || mTestStatus != TestStatus.READY) {
            setOperationGuideText("지그에 정확히 장착하세요");
            return;
        }

        // Resetting the checker here starts test 1's five-second timer at the state change.
        if (isPlacedOnZIG()) {
            mTestStatus = TestStatus.START_TEST1;
            mTest1_Checker.reset();
        }
    }

    /**
     * Closing test: each averaged reading is compared with 170. Leaving the jig vibrates and
     * restarts the timer, so time spent off the jig is not counted.
     */
    private void handleTEST1(long[] accAngle) {
        if (accAngle == null) {
            return;
        }
        long angleZ = accAngle[2];
        if (!isPlacedOnZIG()) {
            vibrate();
            Log.i(TAG, "[handleTEST1] Not placed on ZIG properly.");
            mTest1_Checker.reset();
            return;
        }

        // Hard mode (1): a reading at or below 170 passes at once, while readings above 170 fail
        // only after five seconds on the timer; readings of 175 at 2 s and then 166 at 3 s give a
        // pass.
        if(mTest_mode == 1){
            if (angleZ <= DIAG_1ST_TEST_ANGLE_MIN) {
                Log.i(TAG, "[handleTEST1] FAIL");
                test1PassChecker(mTest_mode);
            } else {
                Log.i(TAG, "[handleTEST1] PASS");
                test1FailChecker(mTest_mode);
            }
        }
        else{
            // Light mode (2): a reading at or below 170 fails at once, while readings above 170
            // pass after five seconds; 175 at 1 s and then 174 at 5 s give a pass.
            if (angleZ <= DIAG_1ST_TEST_ANGLE_MIN) {
                Log.i(TAG, "[handleTEST1] FAIL");
                test1FailChecker(mTest_mode);
            } else {
                Log.i(TAG, "[handleTEST1] PASS");
                test1PassChecker(mTest_mode);
            }
        }
    }

    /**
     * In hard mode the fail waits for the five-second timer; in every other mode it is immediate.
     */
    private void test1FailChecker(int test_mode){
        if(test_mode == 1){
            if (mTest1_Checker.getElapsedSeconds() >= 5) {
                test1Fail();
            }
        }
        else{
            test1Fail();
        }
    }

    /**
     * Ends test 1 as failed. FINISH_TEST1 stops handleTEST1 from being called again, and the guide
     * asks the operator to close the folder and press a volume key. The window flags wake the
     * screen and show it over the keyguard until test 2 starts, when the broadcast receiver clears
     * them.
     */
    private void test1Fail(){
        Log.i(TAG, "[handleTEST1] FAIL");
        startFinishBeep(TestResultSound.FAIL);

        setOperationGuideText("폴더를 닫고 준비되면 볼륨키를 눌러주세요");
        mMinPassTextView.setText(R.string.IDS_FAULTY_SUB_ZFLIP_RESULT_FAIL_MSG);
        mCoverView.setText("Failed");
        mCoverView.setBackgroundColor(getResources().getColor(R.color.red));
        mMinPassTextView.setTextColor(COLOR_RED);
        mTest1_Checker.setResult(false);
        mTestStatus= TestStatus.FINISH_TEST1;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // In light mode FINISH_TEST1 completes the run, so checkTotalResult shows the final result
        // here; in hard mode it waits until test 2 finishes.
        checkTotalResult();
    }

    /**
     * Counterpart of test1FailChecker: immediate pass in hard mode, a pass after five seconds
     * otherwise.
     */
    private void test1PassChecker(int test_mode){
        if(test_mode == 1){
            test1Pass();
        }
        else{
            if (mTest1_Checker.getElapsedSeconds() >= 5) {
                test1Pass();
            }
        }
    }

    /**
     * Same transition as test1Fail but it records success, so only the stored result, the sound,
     * the colours and the cover text differ.
     */
    private void test1Pass(){
        startFinishBeep(TestResultSound.SUCCESS);
        setOperationGuideText("폴더를 닫고 준비되면 볼륨키를 눌러주세요");
        mTest1_Checker.setResult(true);
        mTestStatus = TestStatus.FINISH_TEST1;
        Log.i(TAG, "[handleTEST1] PASS");
        mMinPassTextView.setText(R.string.IDS_FAULTY_SUB_ZFLIP_RESULT_PASS_MSG);
        mCoverView.setText("Passed Test1");
        mCoverView.setBackgroundColor(getResources().getColor(R.color.green));
        mMinPassTextView.setTextColor(COLOR_BLUE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        checkTotalResult();
    }

    /**
     * Opening test. It runs only after the volume broadcast has moved FINISH_TEST1 to START_TEST2,
     * which happens only outside light mode. It follows handleTEST1's pattern with a threshold of
     * 10 and the test 2 timer.
     */
    private void handleTEST2(long[] accAngle) {
        if (accAngle == null) {
            return;
        }
        long angleZ = accAngle[2];
        if (!isPlacedOnZIG()) {
            vibrate();
            Log.i(TAG, "[handleTEST2] Not placed on ZIG properly.");
            mTest2_Checker.reset();
            return;
        }

        // Hard mode: a reading above 10 passes at once, while readings at or below 10 fail five
        // seconds after the START_TEST2 reset; 12 at 4 s passes, whereas 8 held until 5 s fails.
        if(mTest_mode == 1){
            if (angleZ > DIAG_2ND_TEST_ANGLE_MAX) {
                Log.i(TAG, "[handleTEST1] FAIL");
                test2PassChecker(mTest_mode);
            } else {
                Log.i(TAG, "[handleTEST1] PASS");
                test2FailChecker(mTest_mode);
            }
        }
        else{
            // Light-mode branch: above 10 fails at once, and at or below 10 passes after five
            // seconds.
            if (angleZ > DIAG_2ND_TEST_ANGLE_MAX) {
                Log.i(TAG, "[handleTEST1] FAIL");
                test2FailChecker(mTest_mode);
            } else {
                Log.i(TAG, "[handleTEST1] PASS");
                test2PassChecker(mTest_mode);
            }
        }
    }

    /**
     * Immediate fail in every mode except hard mode, where the timer must first reach five
     * seconds.
     */
    private void test2FailChecker(int test_mode) {
        if(test_mode == 1){
            if (mTest2_Checker.getElapsedSeconds() >= 5) {
                test2Fail();
            }
        }
        else{
            test2Fail();
        }
    }

    /**
     * Ends the run with FINISH_TEST2, which has no handler, so later readings are ignored;
     * checkTotalResult then shows FAIL because test 2's result is false.
     */
    private void test2Fail(){
        Log.i(TAG, "[handleTEST2] FAIL");
        startFinishBeep(TestResultSound.FAIL);
        mMaxPassTextView.setText(R.string.IDS_FAULTY_SUB_ZFLIP_RESULT_FAIL_MSG);
        mMaxPassTextView.setTextColor(COLOR_RED);
        mTest2_Checker.setResult(false);
        mTestStatus = TestStatus.FINISH_TEST2;
        mCoverView.setText("Failed");
        mCoverView.setBackgroundColor(getResources().getColor(R.color.red));
        Log.i(TAG, "[handleTEST2] FINISH TEST");
        setOperationGuideText("진단이 종료되었습니다.");
        checkTotalResult();
    }

    /**
     * Immediate pass in hard mode, a pass after five seconds otherwise.
     */
    private void test2PassChecker(int test_mode){
        if(test_mode == 1){
            test2Pass();
        }
        else{
            if (mTest2_Checker.getElapsedSeconds() >= 5) {
                test2Pass();
            }
        }
    }

    /**
     * Records success and moves to FINISH_TEST2; checkTotalResult then decides the overall result
     * from both checks.
     */
    private void test2Pass(){
        startFinishBeep(TestResultSound.SUCCESS);
        mTest2_Checker.setResult(true);
        mTestStatus = TestStatus.FINISH_TEST2;
        Log.i(TAG, "[handleTEST2] PASS");
        mMaxPassTextView.setText(R.string.IDS_FAULTY_SUB_ZFLIP_RESULT_PASS_MSG);
        mMaxPassTextView.setTextColor(COLOR_BLUE);
        mCoverView.setText("Passed Test2");
        mCoverView.setBackgroundColor(getResources().getColor(R.color.green));
        Log.i(TAG, "[handleTEST2] FINISH TEST");
        setOperationGuideText("진단이 종료되었습니다.");
        checkTotalResult();
    }

    /**
     * Called by startTest in light mode, where test 2 never runs; marking it successful lets
     * checkTotalResult decide from test 1 alone, and the label shows N/A in yellow.
     */
    private void test2NA() {
        mTest2_Checker.setResult(true);
        Log.i(TAG, "[handleTEST2] NA");
        mMaxPassTextView.setText(R.string.IDS_FAULTY_SUB_ZFLIP_RESULT_NA_MSG);
        mMaxPassTextView.setTextColor(COLOR_YELLOW);
    }

    /**
     * Runs after each test ends. Because && binds tighter than ||, the condition is FINISH_TEST2,
     * or light mode together with FINISH_TEST1. Only when both checks succeeded does the popup
     * switch to PASS_FAIL_SKIP and isAllowSendResult become true; otherwise the FAIL_SKIP style
     * set in onCreate stays.
     */
    private void checkTotalResult() {
        if ((mTestStatus == TestStatus.FINISH_TEST2) || (mTest_mode == 2) && (mTestStatus == TestStatus.FINISH_TEST1)) {
            mOperationGuideTextView.setBackground(null);
            mTotal_testResultText.setVisibility(View.VISIBLE);
            mTotal_testResult.setVisibility(View.VISIBLE);
            mGuideImg.setVisibility(View.GONE);
            mOperationGuideTextView.setVisibility(View.GONE);

            if ((mTest1_Checker.isSuccess()) && (mTest2_Checker.isSuccess())) {
                setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL_SKIP);
                mTotal_testResult.setText("PASS");
                mTotal_testResult.setTextColor(COLOR_BLUE);
                isAllowSendResult = true;
            } else {
                mTotal_testResult.setText("FAIL");
                mTotal_testResult.setTextColor(COLOR_RED);
            }
        }
    }

    private ImageView mGuideImg;
    private TextView mOperationGuideTextView;

    private enum TestResultSound {
        START, SUCCESS, FAIL
    }

    /**
     * Each result sound releases the previous MediaPlayer before creating a new one, so
     * mMediaPlayer holds at most one player; onDestroy releases the last one.
     */
    private void startFinishBeep(TestResultSound sound) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (sound) {
            case START:
                audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
                break;
            case SUCCESS:
                if (mMediaPlayer != null) mMediaPlayer.release();
                mMediaPlayer = MediaPlayer.create(this, R.raw.airplane_ding_dong);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.start();
                break;
            case FAIL:
                if (mMediaPlayer != null) mMediaPlayer.release();
                mMediaPlayer = MediaPlayer.create(this, R.raw.fail_buzzer);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.start();
                break;
        }
    }
   
    private MediaPlayer mMediaPlayer;

    /**
     * 100 ms buzz used as feedback for state changes and off-jig readings; nothing happens if no
     * vibrator service is returned.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator == null) return;
        vibrator.vibrate(100);
    }

    /**
     * Shows the opening (test 2) result; mMinPassTextView shows the closing (test 1) result.
     */
    private TextView mMaxPassTextView;

    /**
     * 0 until a radio button is chosen, 1 for hard mode and 2 for light mode; mOnClick refuses to
     * start while it is 0, and startTest hides the radio buttons, so the mode is fixed once the
     * test runs.
     */
    private int mTest_mode;

    private TextView mMinPassTextView;

    /**
     * Classifies the driving sensor's averaged pose. With the device on the jig, x and y in 87..93
     * and z in 177..180 give READY_TEST1, and the same x and y with z in 0..3 give READY_TEST2;
     * anything else gives NONE. For example (90, 89, 178) on the jig yields READY_TEST1.
     */
    private void checkReadyTest(long angle_x, long angle_y, long angle_z) {
        if (angle_x >= 87 && angle_x <= 93 && angle_y >= 87 && angle_y <= 93 && angle_z >= 177 && angle_z <= 180 && isPlacedOnZIG()) {
            mIsReadyTest = TestStatus.READY_TEST1;
        } else if (angle_x >= 87 && angle_x <= 93 && angle_y >= 87 && angle_y <= 93 && angle_z >= 0 && angle_z <= 3 && isPlacedOnZIG()) {
            mIsReadyTest = TestStatus.READY_TEST2;
        } else {
            mIsReadyTest = TestStatus.NONE;
        }
    }

    private TestStatus getReadyStatus() {
        return mIsReadyTest;
    }

    /**
     * One listener serves both accelerometers, and onSensorChanged tells them apart by sensor
     * type.
     */
    SensorEventListener mAccListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // getAverage returns null for nine of every ten events, so the state machine
                    // advances at one tenth of the sensor rate.
                    mMainAverageCounter.putAccs(getAngle(event.values.clone()));
                    final long[] accAngle = mMainAverageCounter.getAverage();
                    if (accAngle == null) return;

                    // Vertical folders let the main accelerometer drive the test and the second
                    // one report jig placement; other models swap those roles in the
                    // SEM_ACCELEROMETER_SUB case.
                    if (mIsVerticalFolderModel) {
                        checkReadyTest(accAngle[0], accAngle[1], accAngle[2]);
                        // The handlers update views, so they run through runOnUiThread; accAngle
                        // is final so the Runnable can capture it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (accAngle != null) {
                                    switch (mTestStatus) {
                                        case NONE:
                                            handleNONE(accAngle);
                                            break;
                                        case READY:
                                            handleREADY(accAngle);
                                            break;
                                        case START_TEST1:
                                            handleTEST1(accAngle);
                                            break;
                                        case START_TEST2:
                                            handleTEST2(accAngle);
                                            break;
                                        // States without a handler, such as FINISH_TEST1 while
                                        // waiting for the volume key, ignore readings.
                                        default:
                                            break;
                                    }
                                }
                            }
                        });
                    } else {
                        if (accAngle != null) {
                            // On other models the main accelerometer only decides whether the
                            // device sits on the jig.
                            mIsPlacedOnZIG = isPlaceOnZIG(accAngle[0], accAngle[1], accAngle[2]);
                        }
                    }
                    break;
                case SEM_ACCELEROMETER_SUB:
                    // The second accelerometer is averaged in its own counter so the two sensors'
                    // samples never mix in one block.
                    mSubAverageCounter.putAccs(getAngle(event.values.clone()));
                    final long[] subAccAngle = mSubAverageCounter.getAverage();
                    if (subAccAngle == null) return;

                    if (mIsVerticalFolderModel) {
                        if (subAccAngle != null) {
                            mIsPlacedOnZIG = isPlaceOnZIG(subAccAngle[0], subAccAngle[1], subAccAngle[2]);
                        }
                    } else {
                        checkReadyTest(subAccAngle[0], subAccAngle[1], subAccAngle[2]);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (subAccAngle != null) {
                                    switch (mTestStatus) {
                                        case NONE:
                                            handleNONE(subAccAngle);
                                            break;
                                        case READY:
                                            handleREADY(subAccAngle);
                                            break;
                                        case START_TEST1:
                                            handleTEST1(subAccAngle);
                                            break;
                                        case START_TEST2:
                                            handleTEST2(subAccAngle);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private TextView mCloseTestText;
    private TextView mOpenTestText;
    private TextView mTotal_testResultText;
    private TextView mTotal_testResult;

    private RadioGroup rd_g_test_mode;
    private RadioButton rd_btn_hard_mode, rd_btn_light_mode;
    private Button btn_start;

    private AccAverage mMainAverageCounter;
    private AccAverage mSubAverageCounter;

    private SensorManager mSensorManager;

    TableLayout table_1;

    private FreeStopChecker mMinFreeStopChecker;
    private FreeStopChecker mMaxFreeStopChecker;
    /**
     * Timers and results for the closing and opening tests; each is reset when its test starts or
     * the device leaves the jig, and checkTotalResult reads their results.
     */
    private FreeStopChecker mTest1_Checker;
    private FreeStopChecker mTest2_Checker;

    /**
     * Stopwatch plus a pass flag. The start time comes from elapsedRealtime, which keeps counting
     * during deep sleep and ignores wall-clock changes.
     */
    private class FreeStopChecker {
        private long mStartTime;
        private boolean mResult;

        public FreeStopChecker() {
            reset();
        }

        public void reset() {
            mStartTime = SystemClock.elapsedRealtime();
            mResult = false;
        }

        /**
         * Whole seconds since reset, taken modulo 60, so 65 s after reset reads as 5 and 59.9 s
         * reads as 59.
         */
        public int getElapsedSeconds() {
            return (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000) % 60;
        }

        public void setResult(boolean result) {
            mResult = result;
        }

        public boolean isSuccess() {
            return mResult;
        }
    }

    private TextView mTestMode;
    private TextView mCoverView;
    /**
     * Set only by checkTotalResult when both checks pass; sendResult checks it before calling
     * doPass.
     */
    private boolean isAllowSendResult;

    /**
     * Converts a raw 3-axis reading into the angle, in whole degrees, between the acceleration
     * vector and each axis, using acos(component / magnitude). A reading of (0, 0, 9.8) gives (90,
     * 90, 0), and (0, 0, -9.8) gives a z angle of 180. A zero vector yields NaN, which Math.round
     * turns into 0. Arrays of any length other than 3 give null, which putAccs ignores.
     */
    private long[] getAngle(float[] acc) {
        if (acc != null && acc.length == 3) {
            float x = acc[0];
            float y = acc[1];
            float z = acc[2];

            double magnitude = Math.sqrt(x * x + y * y + z * z);
            return new long[]{Math.round(Math.acos(x / magnitude) * 180 / 3.141592), Math.round(Math.acos(y / magnitude) * 180 / 3.141592), Math.round(Math.acos(z / magnitude) * 180 / 3.141592)};
        }
        return null;
    }

    /**
     * Static wake lock that keeps the screen bright during the test; startTest acquires it, and
     * onDestroy releases and clears it.
     */
    private static PowerManager.WakeLock sCpuWakeLock;

    PowerManager.WakeLock wakeLock;

    /**
     * Volume changes serve as the operator's signal to continue. On models other than vertical
     * folders, any volume change in NONE arms the test by moving it to READY; vertical folders use
     * onKeyDown instead. Battery actions are also registered, but only the volume action is acted
     * on.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "mBroadcastReceiver - action : " + action);
            if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                if (!mIsVerticalFolderModel) {
                    if (mTestStatus == TestStatus.NONE) {
                        mTestStatus = TestStatus.READY;
                        mCoverView.setText("Testing...");
                        mCoverView.setBackgroundColor(getResources().getColor(R.color.white));
                        vibrate();
                        Log.i(TAG, "Change into READY   mTestStatus : " + mTestStatus);
                    }
                }
                // On both models, in hard mode a volume change after test 1 starts test 2 and
                // restarts its timer from this moment.
                if (mTestStatus == TestStatus.FINISH_TEST1 && mTest_mode != 2) {
                    mTestStatus = TestStatus.START_TEST2;
                    mTest2_Checker.reset();
                    mCoverView.setText("Testing...");
                    mCoverView.setBackgroundColor(getResources().getColor(R.color.white));
                    vibrate();
                    Log.i(TAG, "Change into START_TEST2   mTestStatus : " + mTestStatus);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    };

    /**
     * Guards registration so that startTest registers the receiver and listener once, and
     * onDestroy unregisters only what was registered.
     */
    private boolean mIsRegistered;
    int mVolume;

    /**
     * Decides support from Build.MODEL substrings and, as a side effect, sets
     * mIsVerticalFolderModel: the first group sets it true, the "F91" match sets it false, and
     * when both match the later check wins. It must run before the flag is read; onCreate and
     * onIsNotTestDisable call it.
     */
    private static boolean isFlexModeSupport() {
        boolean ret = false;
        if (Build.MODEL.contains("F707") || Build.MODEL.contains("F700") || Build.MODEL.contains("SCV47")) {
            mIsVerticalFolderModel = true;
            ret = true;
        }
        if (Build.MODEL.contains("F91")) {
            mIsVerticalFolderModel = false;
            ret = true;
        }

        return ret;
    }

    /**
     * True only when the TARGET_GLOBAL preference is not "true", the accelerometer flag is set and
     * the model is supported; the support check also updates the vertical-folder flag.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle bundle) {
        return !(GdPreferences.get(context, "TARGET_GLOBAL", "false").contentEquals("true") || !DeviceInfoManager.mAccelerometer || !isFlexModeSupport());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, setup stops here.
        if (handleOnCreate()) return;
        Log.i(TAG, "tester onCreate ");

        // The checkers are created before the branches so that the fields exist on every path.
        mMinFreeStopChecker = new FreeStopChecker();
        mMaxFreeStopChecker = new FreeStopChecker();
        mTest1_Checker = new FreeStopChecker();
        mTest2_Checker = new FreeStopChecker();

        // Checks run in order: an excepted diag code reports NA, a TARGET_GLOBAL preference of
        // "true" reports NS, and only a supported model with an accelerometer builds the test UI;
        // every other case reports NS.
        if (isExceptedTest(getDiagCode())) {
            doNA();
        } else if (GdPreferences.get(this, "TARGET_GLOBAL", "false").contentEquals("true")) {
            doNS();
        } else if (DeviceInfoManager.mAccelerometer && isFlexModeSupport()) {

            // Lets content extend into the cutout on short edges; the catch handles platforms
            // where the field is missing at run time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                try {
                    Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    //perform changes to the current WindowManager.LayoutParams
                    getWindow().setAttributes(lp);
                } catch (NoSuchFieldError e) {
                    Log.i(TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                }
            }
            // Immersive full-screen, so the guide lines drawn by DrawView span the whole display.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            setContentView(R.layout.activity_flip_effort);

            mMainAverageCounter = new AccAverage();
            mSubAverageCounter = new AccAverage();

            mOperationGuideTextView = (TextView) findViewById(R.id.operation_guide);
            mOperationGuideTextView.setVisibility(View.GONE);
            mMinPassTextView = (TextView) findViewById(R.id.min_test_result);
            mMaxPassTextView = (TextView) findViewById(R.id.max_test_result);
            mTestMode = findViewById(R.id.test_mode);
            rd_g_test_mode = (RadioGroup) findViewById(R.id.mode);
            rd_btn_hard_mode = (RadioButton) findViewById(R.id.hard_mode);
            rd_btn_light_mode = (RadioButton) findViewById(R.id.light_mode);
            btn_start = (Button) findViewById(R.id.btn_start);
            table_1 = findViewById(R.id.tableLayout1);
            table_1.setVisibility(View.GONE);
            mCloseTestText = (TextView) findViewById(R.id.close_test_text);
            mOpenTestText = (TextView) findViewById(R.id.open_test_text);
            mTotal_testResultText = (TextView) findViewById(R.id.total_test_text);
            mTotal_testResultText.setVisibility(View.GONE);
            mTotal_testResult = (TextView) findViewById(R.id.total_test);
            mTotal_testResult.setVisibility(View.GONE);
            mGuideImg = findViewById(R.id.guide_image);
            mGuideImg.setVisibility(View.GONE);
            // Horizontal folder models get a shifted mode label, larger guide text, their own
            // guide image and shorter test labels.
            if (!mIsVerticalFolderModel) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTestMode.getLayoutParams();
                params.setMargins(0, 50, 0, 0);
                mOperationGuideTextView.setTextSize(28);
                mGuideImg.setImageResource(R.drawable.hinge_resistance_top);
                mCloseTestText.setText("닫힘 테스트");
                mOpenTestText.setText("열림 테스트");
            }

            // Must follow setContentView, because it adds DrawView to the activity content, and
            // must come before any result handler runs, because it creates mCoverView.
            init_DisplaySub();
            setTitleDescriptionText("Hinge resistance test", "");
            // Only fail and skip are offered at first; checkTotalResult switches to PASS_FAIL_SKIP
            // once both checks pass.
            setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
            isAllowSendResult = false;
            mIsSent = false;
            // Only the mode is recorded here; the test starts when btn_start is clicked.
            rd_g_test_mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.hard_mode:
                            mTest_mode = 1;
                            break;
                        case R.id.light_mode:
                            mTest_mode = 2;
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            Log.i(TAG, "Not Support zflip folding feature - N/A");
            doNS();
        }
    }

    /**
     * Called from the start button, which it then hides. It looks up both accelerometers,
     * registers the volume receiver and the listener, acquires the wake lock, resets the state
     * with goReady and labels the tests for the model and mode.
     */
    private void startTest() {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mMainAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSubAccSensor = mSensorManager.getDefaultSensor(SEM_ACCELEROMETER_SUB);

        // Passes the current system configuration to this activity's onConfigurationChanged before
        // the test begins.
        onConfigurationChanged(Resources.getSystem().getConfiguration());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");

        // Above Q the battery event action is added; otherwise the platform battery-changed action
        // is added.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            intentFilter.addAction(ACTION_SEC_BATTERY_EVENT);
        } else {
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        }

        if (!mIsRegistered) {
            mIsRegistered = true;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                registerReceiver(mBroadcastReceiver, intentFilter, RECEIVER_EXPORTED);
            } else {
                registerReceiver(mBroadcastReceiver, intentFilter);
            }
            mSensorManager.registerListener(mAccListener, mMainAccSensor, SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(mAccListener, mSubAccSensor, SensorManager.SENSOR_DELAY_GAME);
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "hi");
        sCpuWakeLock.acquire();
        // goReady needs the views found in onCreate; it puts the state back to NONE and clears the
        // result labels before the mode labels are set.
        goReady();
        // The labels carry a letter for each model and mode; in light mode the opening test has no
        // letter and test2NA marks it N/A.
        if (mIsVerticalFolderModel) {
            if (mTest_mode == 1) {
                mCloseTestText.setText("닫힘 테스트(E추)");
                mOpenTestText.setText("열림 테스트(C추)");
                mTestMode.setText(rd_btn_hard_mode.getText());
            } else {
                mCloseTestText.setText("닫힘 테스트(A추)");
                mOpenTestText.setText("열림 테스트");
                mTestMode.setText(rd_btn_light_mode.getText());
                test2NA();
            }
        } else {
            if (mTest_mode == 1) {
                mCloseTestText.setText("닫힘 테스트(F추)");
                mOpenTestText.setText("열림 테스트(D추)");
                mTestMode.setText(rd_btn_hard_mode.getText());
            } else {
                mCloseTestText.setText("닫힘 테스트(B추)");
                mOpenTestText.setText("열림 테스트");
                mTestMode.setText(rd_btn_light_mode.getText());
                test2NA();
            }
        }
        mOperationGuideTextView.setVisibility(View.VISIBLE);
        btn_start.setVisibility(View.GONE);
        table_1.setVisibility(View.VISIBLE);
        rd_btn_hard_mode.setVisibility(View.GONE);
        rd_btn_light_mode.setVisibility(View.GONE);
    }

    /**
     * Uses the second display in the built-in category as the cover display and shows a
     * Presentation on it holding mCoverView, which moves through Test Ready, Testing..., Passed
     * and Failed. DrawView is added to the main activity window, not to the Presentation.
     */
    private void init_DisplaySub() {
        mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        mDisplays = mDisplayManager.getDisplays("com.samsung.android.hardware.display.category.BUILTIN");

        Display coverDisplay = mDisplays[1];
        Log.i(TAG, "init_DisplaySub coverDisplay : " + coverDisplay);

        if (coverDisplay != null) {
            mPresentation = new Presentation(this, coverDisplay);
            Log.i(TAG, "init_DisplaySub mPresentation : " + mPresentation);
            mCoverView = new TextView(this);
            mCoverView.setText("Test Ready");
            mCoverView.setBackgroundColor(getResources().getColor(R.color.white));
            ViewGroup.LayoutParams topParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mCoverView.setGravity(Gravity.CENTER);
            mPresentation.addContentView(mCoverView, topParams);
            mDrawView = new DrawView(this);
            addContentView(mDrawView, topParams);

            if (!mIsVerticalFolderModel) {
                mCoverView.setTextSize(40);
            }

            mPresentation.show();
            // FLAG_TURN_SCREEN_ON on the Presentation window wakes the cover screen; onDestroy
            // clears the flag before dismissing the Presentation.
            mPresentation.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Centres the guide text; goReady then switches to left gravity for its longer instruction.
     */
    private void setOperationGuideText(String txt) {
        mOperationGuideTextView.setGravity(Gravity.CENTER);
        if (mOperationGuideTextView != null) mOperationGuideTextView.setText(txt);
    }

    /**
     * mIsReadyTest takes only NONE, READY_TEST1 or READY_TEST2, while mTestStatus moves through
     * NONE, READY, START_TEST1, FINISH_TEST1, START_TEST2 and FINISH_TEST2.
     */
    private enum TestStatus {
        NONE, READY, READY_TEST1, START_TEST1, READY_TEST2, FINISH_TEST1, START_TEST2, FINISH_TEST2
    }

    /**
     * Puts the state machine back to NONE, clears both result labels and the total result, and
     * shows the model's guide text and image.
     */
    private void goReady() {
        mTestStatus = TestStatus.NONE;

        Log.i(TAG, "mFoldingStatus NOT_READY");
        if (!mIsVerticalFolderModel) {
            setOperationGuideText(getResources().getString(R.string.IDS_FAULTY_SUB_HINGE_RESISTANCE_GUIDE_H));
        } else {
            setOperationGuideText(getResources().getString(R.string.IDS_FAULTY_SUB_HINGE_RESISTANCE_GUIDE));
        }
        // Overrides the centre gravity set by setOperationGuideText, so the multi-line guide reads
        // left-aligned.
        mOperationGuideTextView.setGravity(Gravity.LEFT);

        mMinPassTextView.setText("");
        mMinFreeStopChecker.reset();

        mMaxPassTextView.setText("");
        mMaxFreeStopChecker.reset();

        mTotal_testResult.setText("");
        mGuideImg.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handleOnResume()) return;
        Log.i(TAG, "tester onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Releases what startTest and init_DisplaySub acquired: the wake lock, the media player, the
     * receiver and sensor listener (only if registered) and the cover Presentation.
     */
    @Override
    protected void onDestroy() { // 액티비티 완전히 종료
        Log.i(TAG, "tester onDestory");
        super.onDestroy();
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mIsRegistered) {
            unregisterReceiver(mBroadcastReceiver);
            // unregisterListener without a sensor argument removes the listener from both
            // accelerometers.
            mSensorManager.unregisterListener(mAccListener);
        }
        if (mPresentation != null) {
            mPresentation.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            mPresentation.dismiss();
        }
    }

    /**
     * mIsSent makes the pass, fail, skip, NA and NS paths mutually exclusive, so only the first of
     * them reports a result.
     */
    private void doPass() {
        // Do not occur duplicated onClickEvent
        if (mIsSent) return;
        mIsSent = true;
        Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
        Log.i(TAG, "HingeResistance test pass and go to next TC");

        finish();
        setGdResult(Defines.ResultType.PASS);
        Log.i(TAG, "[total count] pass");
    }

    /**
     * Volume down is consumed here. On vertical folders it arms the test (NONE to READY) only when
     * checkReadyTest last found the device on the jig with z in 177..180. Back hides the result
     * popup instead of leaving. Home, app switch and volume up go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.i(TAG, "KEYCODE_VOLUME_UP KEYCODE_VOLUME_DOWN");
                if (mIsVerticalFolderModel) {
                    if (mTestStatus == TestStatus.NONE) {
                        if (getReadyStatus() == TestStatus.READY_TEST1) {
                            mTestStatus = TestStatus.READY;
                            mCoverView.setText("Testing...");
                            mCoverView.setBackgroundColor(getResources().getColor(R.color.white));
                            vibrate();
                            Log.i(TAG, "Change into READY   mTestStatus : " + mTestStatus);
                        }
                    }
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                Log.i(TAG, "KeyEvent.KEYCODE_BACK");
                hideResultPopup();
                return true;
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_APP_SWITCH:
                Log.i(TAG, "KeyEvent.KEYCODE_MENU");
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean mIsSent = false;

    /**
     * Reports NA once and closes; onCreate uses it for an excepted diag code.
     */
    private void doNA() {
        // Do not occur duplicated onClickEvent
        if (mIsSent) return;
        mIsSent = true;
        Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
        finish();
        setGdResult(Defines.ResultType.NA);
        Log.i(TAG, "[total count] na");
    }

    /**
     * Reports NS once and closes; onCreate uses it for TARGET_GLOBAL and for unsupported devices.
     */
    private void doNS() {
        // Do not occur duplicated onClickEvent
        if (mIsSent) return;
        mIsSent = true;
        Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
        finish();
        setGdResult(Defines.ResultType.NS);
        Log.i(TAG, "[total count] na");
    }

    /**
     * Start requires a chosen mode; pass, fail and skip each report once through the mIsSent guard
     * and close the activity.
     */
    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                if (mTest_mode != 0) {
                    startTest();
                } else {
                    Toast.makeText(this, "테스트 모드를 선택해주세요.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_pass:
                doPass();
                break;
            case R.id.btn_fail:
                // Do not occur duplicated onClickEvent
                if (mIsSent) return;
                mIsSent = true;
                Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
                Log.i(TAG, "HingeResistance test pass and go to next TC");

                finish();
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                // Do not occur duplicated onClickEvent
                if (mIsSent) return;
                mIsSent = true;
                Toast.makeText(this, R.string.skipped, Toast.LENGTH_SHORT).show();
                Log.i(TAG, "HingeResistance test pass and go to next TC");

                finish();
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
        }
    }

    /**
     * Any diagnostic exception is reported as NA.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Ignores the bundle and test count and reports through the private overload.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int totalTest) {
        setGdResult(resultType);
    }

    /**
     * Builds the result text from the code "AY", the name "HingeResistance" and the result string,
     * and passes it with the diag code to setResult.
     */
    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt txt = new GdResultTxt("AY", "HingeResistance", Utils.getResultString(resultType));
        GdResultTxtBuilder bundle = new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", txt);
        setResult(resultType, bundle);
    }

    /**
     * Reports a pass only after checkTotalResult has allowed it.
     */
    private void sendResult() {
        if (isAllowSendResult) {
            doPass();
        }
    }

    /**
     * Looser than checkReadyTest: x and y in 80..100 and z in 170..180, so (82, 97, 171) counts as
     * on the jig but is not a ready pose.
     */
    private boolean isPlaceOnZIG(long xAngle, long yAngle, long zAngle) {
        if (xAngle >= 80 && xAngle <= 100 && yAngle >= 80 && yAngle <= 100 && zAngle >= 170 && zAngle <= 180) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Block average of ten angle triples per sensor, returned only when a block is complete.
     */
    private class AccAverage {
        private static final int COUNT = 10;
        private long[] mAccXs = new long[COUNT];
        private long[] mAccYs = new long[COUNT];
        private long[] mAccZs = new long[COUNT];

        private int mIndex = 0;

        public AccAverage() {
        }

        /**
         * Stores the triple at mIndex and wraps the index to 0 after the tenth slot; null or short
         * inputs are dropped without moving the index.
         */
        public void putAccs(long[] acc) {
            if (acc == null || acc.length < 3) {
                return;
            }

            long x = acc[0];
            long y = acc[1];
            long z = acc[2];

            mAccXs[mIndex] = x;
            mAccYs[mIndex] = y;
            mAccZs[mIndex] = z;

            mIndex += 1;
            if (mIndex >= COUNT) {
                mIndex = 0;
            }
        }

        /**
         * Non-null only when mIndex is 0, which right after a put means ten new samples have
         * filled the arrays, so the blocks never overlap. If an input was dropped while mIndex was
         * 0, the same block is returned again.
         */
        public long[] getAverage() {
            if (mIndex != 0) {
                return null;
            }
            return new long[]{getAverage(mAccXs), getAverage(mAccYs), getAverage(mAccZs)};
        }

        /**
         * Integer division truncates, so angles summing to 1789 average to 178, not 178.9.
         */
        private long getAverage(long[] src) {
            long sum = 0;
            for (int i = 0; i < COUNT; ++i) {
                sum += src[i];
            }
            return sum / COUNT;
        }
    }

    public ProgressDialog loadingDialog;

    /**
     * Shows a cancelable progress dialog only if none is held; endLoading dismisses it and clears
     * the field so it can be shown again.
     */
    public void startLoading(Context c) {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show(c, "Connecting...", "Please Wait...", false, true);
        }
    }

    public void endLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Logs volume key codes from a media-button intent's key event and changes no state.
     */
    class MediaButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                Log.i("MediaButtonReceiver", " DOWN !!!!!!!!!! ");
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                Log.i("MediaButtonReceiver", " UP !!!!!!!!!! ");
            }
        }
    }
}
