/*
 * Runs a manual aperture diagnostic on a fixed list of device models. It opens a camera preview
 * through the control object and switches to manual exposure. It then steps the lens through each
 * supported f-number and records nine luminance readings for each measurement. A chain of delayed
 * messages on the main-thread handler drives the test: MSG_TEST_MAIN counts rounds,
 * MSG_APERTURE_SETTING sets the next aperture, MSG_LUMINANCE_MEASURE_START waits for the reported
 * iris to match, and MSG_LUMINANCE_MEASURE_ACQUISITION stores readings before looping. After
 * mTotalCount rounds the readings become ratios, are checked against fixed ranges, are optionally
 * written to files, and go to a result activity whose result code becomes pass or fail.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.util.Range;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.GdSystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode = "AJ7", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Camera_Aperture extends MobileDoctorBaseActivity
        implements View.OnClickListener {
    private static final String TAG = "Camera_Aperture";

    /**
     * Created in onCreate only on a supported model, so it stays null otherwise; onResume and
     * onPause both check for null before using it.
     */
    private MobileDoctor_Manual_Camera_Aperture_Control camApertureControl;

    private static final String KEY_TEST_TYPE = "test_type";

    private static final String TEST_TYPE_AUTO = "autotest";

    /**
     * Appended to Environment.getDataDirectory() by saveResultLog; saveResultToFile builds its own
     * "/log" path under external storage instead.
     */
    private static final String DATA_FILE_PATH = "/log";

    private TextureView mBackground;

    private TextureView mTextureView;

    private Range<Long> mExpTimeRange;

    private long mSs, mEvc;

    private Range<Integer> mIsoRange;

    private int mIso;

    private float[] mApertureRange;

    private float mCurrentAperture;

    /**
     * All delays below are in milliseconds, as passed to sendEmptyMessageDelayed. This one is the
     * wait from the first shutter click to the AE-off step, and from MSG_DISPLAY_UI to the first
     * round in normal mode.
     */
    public static final int MANUAL_SETTING_DELAY = 1000;

    public static final int AE_OFF_UI_DELAY = 500;

    /**
     * Polling interval used while the iris reported by the control object still differs from the
     * aperture just requested.
     */
    public static final int APERTURE_STABLE_WAIT = 50;

    public static final int MEASURE_IN_BETWEEN_DELAY = 10;

    /**
     * Wait between requesting a new aperture and the first check of whether the iris has reached
     * it.
     */
    public static final int MEASURE_IRIS_CHANGE_DELAY = 200;

    public static final int LUMINABCE_MEASURE_DURATION = 200;

    public static final int DISPLAY_RESULT_DELAY = 10;

    /**
     * Message codes handled by MainHandler; each step of the measurement cycle schedules the next
     * one with one of these.
     */
    public static final int MSG_MANUAL_SETTING = 1;

    public static final int MSG_DISPLAY_UI = 2;

    public static final int MSG_TEST_MAIN = 3;

    public static final int MSG_APERTURE_SETTING = 4;

    public static final int MSG_LUMINANCE_MEASURE_START = 5;

    public static final int MSG_LUMINANCE_MEASURE_STOP = 6;

    public static final int MSG_LUMINANCE_MEASURE_ACQUISITION = 7;

    public static final int MSG_DISPLAY_RESULT = 8;

    /**
     * Default round count; doubled, it also sizes every per-round table to 10 rows, which is why
     * the stores below guard with a count of at most 10.
     */
    public static final int TEST_CNT_15_MODE = 5;

    /**
     * Bound to the main looper so every handled message may update views; public, so any holder of
     * the activity can post to it.
     */
    public Handler mMainHandler = new MainHandler(Looper.getMainLooper());

    /**
     * Rounds started so far; MSG_TEST_MAIN stops the test once it reaches mTotalCount + 1.
     */
    int mMesaureCnt = 0;

    int mTotalCount = TEST_CNT_15_MODE;

    /**
     * Counts of measurements started at exactly f/1.5 and f/2.4; each count minus one is the table
     * row the next acquisition writes to.
     */
    int mMesaureCntF15 = 0;

    int mMesaureCntF24 = 0;

    /**
     * Last aperture requested; MSG_LUMINANCE_MEASURE_START compares it by exact float equality
     * with the aperture the control object reports.
     */
    float mCurrentTestAperture = 0;

    Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
        }
    };

    Runnable mCheckState = new Runnable() {
        @Override
        public void run() {
        }
    };

    private TextView mShutterSpeedText;

    private TextView mIsoText;

    private TextView mEvcText;

    private TextView mApertureText;

    private TextView mTestCountText;

    public EditText mTestNumInputEditText;

    private Button mInputButton;

    private ImageView mShutterButton;

    private PopupWindow mPopupWindow;

    private boolean mIsAutoTest = false;

    /**
     * Becomes true on the first preview frame while previewing, so the supported-aperture list is
     * read only once.
     */
    private boolean mSetManualSetting = false;

    /**
     * Acquired in onCreate, released and set to null in onPause, and created again in onResume
     * when null.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Set only when onPause actually closed the camera, so onResume restarts the background thread
     * and camera only after a real pause.
     */
    private boolean mIsPaused = false;

    private int mIndex = 0;

    /**
     * Index into mApertureRange of the next aperture to set; it wraps to 0 after the last one.
     */
    private int mTestIndex = 0;

    /**
     * True from the start of a measurement cycle until MSG_TEST_MAIN passes the last round; it
     * stops a second cycle from being scheduled.
     */
    private boolean mIsMeasuring = false;

    /**
     * One row per measurement at that aperture (up to 10) and nine readings per row; cell 4 is the
     * one the center ratio uses.
     */
    private int[][] mMeaseredLuminanceF15 = new int[TEST_CNT_15_MODE * 2][9];

    private int[][] mMeaseredLuminanceF24 = new int[TEST_CNT_15_MODE * 2][9];

    /**
     * Latest nine readings returned by the control object for that aperture, before being copied
     * into the table.
     */
    private int[] mMeaseredLuminance15 = new int[9];

    private int[] mMeaseredLuminance24 = new int[9];

    /**
     * Per-row ratios in normal mode; in durability mode, when not displaying all rows, they hold a
     * window of the last five failing results.
     */
    private float[] mResultMinMaxF15 = new float[TEST_CNT_15_MODE * 2];

    private float[] mResultMinMaxF24 = new float[TEST_CNT_15_MODE * 2];

    private float[] mResultCenterF24F15 = new float[TEST_CNT_15_MODE * 2];

    /**
     * Durability-only window of the last five passing results, filled by
     * calculateDurabilityResult.
     */
    private float[] mResultMinMaxF15Pass = new float[TEST_CNT_15_MODE * 2];

    private float[] mResultMinMaxF24Pass = new float[TEST_CNT_15_MODE * 2];

    private float[] mResultCenterF24F15Pass = new float[TEST_CNT_15_MODE * 2];

    /**
     * Each range is {low, high}, compared inclusively by checkInRange.
     */
    private float mCenterRange[] = new float[2];

    private float mF15Range[] = new float[2];

    private float mF24Range[] = new float[2];

    /**
     * Read from the "durability_test" intent extra; it decides where readings are stored, which
     * result path runs and which extras the result activity gets.
     */
    private boolean mIsDurabilityTest = false;

    /**
     * Set when a cycle starts: true if mTotalCount is 5 or less. With the starting value of 5 it
     * becomes true, so every row is stored and computed at the end.
     */
    private boolean mIsResultDisplayAll = false;

    /**
     * True after the last aperture of a round has been set; the next MSG_APERTURE_SETTING then
     * closes the round instead of setting another aperture.
     */
    private boolean mApertureRoundCheck = false;

    private String mTestNumber = null;

    /**
     * Durability totals; they can exceed 5, but only the last five results of each kind are kept
     * in the arrays.
     */
    private int mFailCount = 0;

    private int mSuccessCount = 0;

    /**
     * Only the first click starts anything; later clicks are only counted and logged.
     */
    private int shuttercount = 0;

    View popupView;

    /**
     * Hides the preview and all test controls just before the result activity is started;
     * mBackground is left as it is.
     */
    public void clearDisplay() {
        mTextureView.setVisibility(View.GONE);
        mShutterSpeedText.setVisibility(View.GONE);
        mIsoText.setVisibility(View.GONE);
        mEvcText.setVisibility(View.GONE);
        mApertureText.setVisibility(View.GONE);
        mTestCountText.setVisibility(View.GONE);
        mTestNumInputEditText.setVisibility(View.GONE);
        mInputButton.setVisibility(View.GONE);
        mShutterButton.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shutter_button: {
                shuttercount++;
                Log.i(TAG, "Shutter_button_clicked : " + shuttercount + " times");
                if (shuttercount == 1) {

                    // Resets a static field shared through the control class before manual
                    // settings are applied.
                    MobileDoctor_Manual_Camera_Aperture_Control.mState = 0;

                    // In normal mode MSG_TEST_MAIN below is due after 10 ms, well before this 1000
                    // ms AE-off step; by the time MSG_DISPLAY_UI runs, mIsMeasuring is already
                    // true and it does not start the cycle a second time.
                    mMainHandler.sendEmptyMessageDelayed(MSG_MANUAL_SETTING, MANUAL_SETTING_DELAY);
                    if (!mIsMeasuring) {
                        if (mTotalCount <= 5) {
                            mIsResultDisplayAll = true;
                        } else {
                            mIsResultDisplayAll = false;
                        }
                        mTestNumInputEditText.setVisibility(View.GONE);
                        mInputButton.setVisibility(View.GONE);
                        mMainHandler.sendEmptyMessageDelayed(MSG_TEST_MAIN, MEASURE_IN_BETWEEN_DELAY);
                        mMainHandler.post(mShowProgress);
                        mIsMeasuring = true;
                    }


                }
                break;
            }
        }
    }


    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (handleOnCreate())
            return;

        Log.i(TAG, "onCreate");

        // A device listed as excepted throws here on purpose, so the catch below can report NA and
        // end the activity.
        try {

            if (isExceptedTest(getDiagCode()))

                throw new FileNotFoundException();


        } catch (FileNotFoundException e) {

            e.printStackTrace();
            Log.i(TAG, "Not Support Camera Aperture - N/A, " + "Build.MODEL : " + android.os.Build.MODEL);
            Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
            this.finish();
            setGdResult(Defines.ResultType.NA);
            sendDiagResult("CameraAperture" + "||" + "na");
            Log.i(TAG, "[total count] na");
            Log.i(TAG, "FileNotFoundException");
            return;
        }

        // Same model list as onIsNotTestDisable; both must change together or the launcher and the
        // activity will disagree on support.
        if (Build.MODEL.contains("G96") || Build.MODEL.contains("N96") || Build.MODEL.contains("SC-02K") || Build.MODEL.contains("SCV38") ||
                Build.MODEL.contains("SC-03K") || Build.MODEL.contains("SCV39") || Build.MODEL.contains("SC-01L") || Build.MODEL.contains("SCV40"))

        {
            // Home, power, recents, volume and back keys are all requested for this activity, so
            // the user cannot leave mid-test through them.
            setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_HOME);
            setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_POWER);
            setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_APP_SWITCH);
            setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_VOLUME_UP);
            setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_VOLUME_DOWN);
            setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_BACK);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setContentView(R.layout.cam_aperture_test);


            // A bright-screen wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on at once and
            // keeps it bright for the measurement.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);

            mWakeLock.acquire();

            mIsDurabilityTest = getIntent().getBooleanExtra("durability_test", false);
            Log.i(TAG, "mIsDurabilityTest : " + mIsDurabilityTest);

            // Both branches set the same bounds: the f/2.4-to-f/1.5 center ratio must lie in
            // 0.25–0.65, and each min/max ratio in 0.6–1.0.
            if (mIsDurabilityTest) {
                mCenterRange[0] = 0.25f;
                mCenterRange[1] = 0.65f;
                mF15Range[0] = 0.6f;
                mF15Range[1] = 1.0f;
                mF24Range[0] = 0.6f;
                mF24Range[1] = 1.0f;
            } else {
                mCenterRange[0] = 0.25f;
                mCenterRange[1] = 0.65f;
                mF15Range[0] = 0.6f;
                mF15Range[1] = 1.0f;
                mF24Range[0] = 0.6f;
                mF24Range[1] = 1.0f;
            }

            Log.i(TAG, GdSystemProperties.get("ro.product.name"));

            mIsAutoTest = isATCmd();
            mTextureView = (TextureView) findViewById(R.id.texture_view);
            mBackground = (TextureView) findViewById(R.id.background);

            mShutterSpeedText = (TextView) findViewById(R.id.shutter_speed);

            mIsoText = (TextView) findViewById(R.id.iso);

            mEvcText = (TextView) findViewById(R.id.ev);

            mApertureText = (TextView) findViewById(R.id.aperture);

            mTestCountText = (TextView) findViewById(R.id.test_count);

            mTestNumInputEditText = (EditText) findViewById(R.id.test_number_input);
            mTestNumInputEditText.setText("10");


            mInputButton = (Button) findViewById(R.id.input_number_buttom);

            mShutterButton = (ImageView) findViewById(R.id.shutter_button);
            mShutterButton.setOnClickListener(this);

            // The background thread is started before the texture listener is set, so openCamera
            // from onSurfaceTextureAvailable already has a thread to run on.
            camApertureControl = new MobileDoctor_Manual_Camera_Aperture_Control(this, getApplication());

            camApertureControl.startBackgroundThread();

            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);

        } else {
            // Unsupported models report NS to the result builder while sending the "na" string,
            // the same string used by the excepted-device path.
            Log.i(TAG, "Not Support Camera Aperture - N/A, " + "Build.MODEL : " + android.os.Build.MODEL);
            Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
            this.finish();
            setGdResult(Defines.ResultType.NS);
            sendDiagResult("CameraAperture" + "||" + "na");
            Log.i(TAG, "[total count] na");
        }
    }

    /**
     * Returns false for any model whose name contains one of the eight listed substrings, and true
     * for all others.
     */
    public static boolean onIsNotTestDisable(Context c, DeviceInfoManager dim, GDBundle b) {
        return !(Build.MODEL.contains("G96") || Build.MODEL.contains("N96") || Build.MODEL.contains("SC-02K") || Build.MODEL.contains("SCV38")
                || Build.MODEL.contains("SC-03K") || Build.MODEL.contains("SCV39") || Build.MODEL.contains("SC-01L") || Build.MODEL.contains("SCV40"));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (handleOnResume())
            return;

        Log.w(TAG, "onResume()");

        // After a pause, the camera reopens here only if the preview surface still exists;
        // otherwise onSurfaceTextureAvailable opens it when the surface returns.
        if (mIsPaused && camApertureControl != null) {
            mIsPaused = false;
            camApertureControl.startBackgroundThread();
            if (mTextureView.isAvailable()) {
                camApertureControl.openCamera(mTextureView.getWidth(), mTextureView.getHeight(), mTextureView);
            }
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
                mWakeLock.acquire();
            }
        }

        // Shown on every resume, including the first one; its Yes button only logs and starts
        // nothing.
        Dialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and recents presses are consumed here; all other keys go to the base class.
        if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_APP_SWITCH)) {
            Log.i(TAG, "onKeyDown : KEYCODE_MENU");
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Builds a non-cancelable explanation dialog, so it can only be closed with its single button.
     */
    private void Dialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.camera_aperture_explain))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i(TAG, "Start Camera Aperture Test");

                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle("Camera Aperture Test");
        alert.setIcon(R.drawable.caution);
        alert.show();
    }

    /**
     * Passes true with the key code and this component to SemCompat.requestSystemKeyEvent; a
     * RemoteException is only printed, and onCreate continues.
     */
    public void setSystemKeyBlock(ComponentName componentName, int keyCode) {
        IWindowManager windowService = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
        try {
            SemCompat.requestSystemKeyEvent(windowService, keyCode, componentName, true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * OK only dismisses the dialog; the test sequence is left as it is.
     */
    public void showErrorDialog(String msg) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        arg0.cancel();

                    }

                }

        ).create();

        dialog.show();
    }


    /**
     * OK schedules MSG_DISPLAY_RESULT 10 ms later, so closing this dialog leads to the result
     * screen.
     */
    public void showMessageDialog(String msg) {

        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        mMainHandler.sendEmptyMessageDelayed(MSG_DISPLAY_RESULT, DISPLAY_RESULT_DELAY);
                        arg0.cancel();
                    }

                }

        ).create();

        dialog.show();
    }

    /**
     * Turns the stored readings into ratios, then starts the result activity with request code 1
     * and passes all six result arrays and the three ranges.
     */
    public void startResultDisplay() {
        if (!mIsDurabilityTest) {
            // Order matters: saveResultToFile sets mLastTestIndex and calculate15ModeResult fills
            // the ratio arrays, and saveResultLog writes both.
            saveResultToFile();

            calculate15ModeResult();
            saveResultLog();
        } else {
            // When not displaying all rows, durability ratios were already computed round by round
            // in calculateDurabilityResult, so nothing is recomputed here.
            if (mIsResultDisplayAll) {
                calculate15ModeResult();
            }
        }
        Log.i(TAG, "startResultDisplay()");
        clearDisplay();

        Intent resultIntent = new Intent(this, MobileDoctor_Manual_Camera_Aperture_Result.class);


        resultIntent.putExtra("result_min_max_f15", mResultMinMaxF15);
        resultIntent.putExtra("result_min_max_f24", mResultMinMaxF24);
        resultIntent.putExtra("result_center_f24_f15", mResultCenterF24F15);
        resultIntent.putExtra("result_min_max_f15_pass", mResultMinMaxF15Pass);
        resultIntent.putExtra("result_min_max_f24_pass", mResultMinMaxF24Pass);
        resultIntent.putExtra("result_center_f24_f15_pass", mResultCenterF24F15Pass);
        Log.i(TAG, "mCenterRange " + Arrays.toString(mCenterRange));
        Log.i(TAG, "mF15Range " + Arrays.toString(mF15Range));
        Log.i(TAG, "mF24Range " + Arrays.toString(mF24Range));

        resultIntent.putExtra("center_range", mCenterRange);
        resultIntent.putExtra("f15_range", mF15Range);
        resultIntent.putExtra("f24_range", mF24Range);


        resultIntent.putExtra("durability_test", mIsDurabilityTest);


        // Only durability runs pass the fail count, total count and display-all flag.
        if (mIsDurabilityTest) {


            resultIntent.putExtra("fail_count", mFailCount);
            resultIntent.putExtra("total_count", mTotalCount);
            Log.i(TAG, "mIsResultDisplayAll : " + mIsResultDisplayAll);
            resultIntent.putExtra("result_display_all", mIsResultDisplayAll);


        }

        startActivityForResult(resultIntent, 1);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent;
        intent = getIntent();
        Log.i(TAG, "onActivityResult() requestCode " + requestCode + " resultCode " + resultCode);
        // Durability runs do not forward the child's result code to this activity's caller.
        if (!mIsDurabilityTest) {

            setResult(resultCode, intent);

        }
        String result = "";
        if (resultCode == Activity.RESULT_OK) {
            setGdResult(Defines.ResultType.PASS);
            result = "pass";
        } else {
            setGdResult(Defines.ResultType.FAIL);
            result = "fail";
        }

        // The diagnostic string is "CameraAperture||pass" or "CameraAperture||fail".
        String resultData = "CameraAperture" + "||" + result;

        Log.i(TAG, "qauser resultData : " + resultData);

        sendDiagResult(resultData);

        this.finish();
    }


    @Override
    protected void onDestroy() {

        Log.i(TAG, "onDestroy");
        super.onDestroy();

    }

    @Override
    protected void onPause() {

        Log.i(TAG, "onPause");

        if(camApertureControl != null)
        {
            camApertureControl.closeCamera();
            camApertureControl.stopBackgroundThread();
            mIsPaused = true;
        }

        if (mWakeLock != null) {

            if (mWakeLock.isHeld()) {

                Log.i(TAG, "releaseWakelock");
                mWakeLock.release();

            }

            // Nulled so that onResume builds and acquires a new wake lock.
            mWakeLock = null;
        }

        super.onPause();
    }



    /**
     * For each of the 10 rows it computes min/max over the nine f/1.5 readings, the same for
     * f/2.4, and center f/2.4 divided by center f/1.5. A row that was never filled keeps its
     * previous value, 0 at start.
     */
    private void calculate15ModeResult() {

        int[] tempSetF15 = new int[9];
        int[] tempSetF24 = new int[9];

        for (int i = 0; i < 10; i++) {

            for (int j = 0; j < 9; j++) {
                tempSetF15[j] = mMeaseredLuminanceF15[i][j];
                tempSetF24[j] = mMeaseredLuminanceF24[i][j];

            }

            // Example: readings with minimum 60 and maximum 100 give 0.6, which is inside 0.6–1.0.
            // A row of all zeros has maximum 0 and is skipped, so there is no divide-by-zero.
            if (getMax(tempSetF15) != 0)
                mResultMinMaxF15[i] = (float) getMin(tempSetF15) / (float) getMax(tempSetF15);

            if (getMax(tempSetF24) != 0)
                mResultMinMaxF24[i] = (float) getMin(tempSetF24) / (float) getMax(tempSetF24);

            // Example: center f/2.4 reading 40 over center f/1.5 reading 100 gives 0.4, inside
            // 0.25–0.65.
            if (tempSetF15[4] != 0)
                mResultCenterF24F15[i] = (float) tempSetF24[4] / (float) tempSetF15[4];
        }
        Log.i(TAG, "mResultMinMaxF15 " + Arrays.toString(mResultMinMaxF15));
        Log.i(TAG, "mResultMinMaxF24 " + Arrays.toString(mResultMinMaxF24));
        Log.i(TAG, "mResultCenterF24F15 " + Arrays.toString(mResultCenterF24F15));

    }

    /**
     * Computes the same three ratios as calculate15ModeResult, but only for row 0, which
     * durability mode overwrites each round. The round counts as a pass only if all three ratios
     * are in range.
     */
    private void calculateDurabilityResult() {

        int[] tempSetF15 = new int[9];
        int[] tempSetF24 = new int[9];
        float tempMinMaxF15 = 0;
        float tempMinMaxF24 = 0;
        float tempCenterF24F15 = 0;

        for (int i = 0; i < 9; i++) {
            tempSetF15[i] = mMeaseredLuminanceF15[0][i];
            tempSetF24[i] = mMeaseredLuminanceF24[0][i];
        }

        if (getMax(tempSetF15) != 0)
            tempMinMaxF15 = (float) getMin(tempSetF15) / (float) getMax(tempSetF15);

        if (getMax(tempSetF24) != 0)
            tempMinMaxF24 = (float) getMin(tempSetF24) / (float) getMax(tempSetF24);

        if (tempSetF15[4] != 0)
            tempCenterF24F15 = (float) tempSetF24[4] / (float) tempSetF15[4];

        // Only the five most recent results are kept; older ones are shifted out.
        if (checkInRange(tempMinMaxF15, mF15Range) == true && checkInRange(tempMinMaxF24, mF24Range) == true
                && checkInRange(tempCenterF24F15, mCenterRange) == true) {
            // Example: on the sixth pass, slots 1–4 move down to 0–3 and the new ratios go to slot
            // 4; the first five passes fill slots 0–4 directly.
            mSuccessCount++;
            if (mSuccessCount > 5) {
                for (int i = 1; i < 5; i++) {
                    mResultMinMaxF15Pass[i - 1] = mResultMinMaxF15Pass[i];
                    mResultMinMaxF24Pass[i - 1] = mResultMinMaxF24Pass[i];
                    mResultCenterF24F15Pass[i - 1] = mResultCenterF24F15Pass[i];
                }
                mResultMinMaxF15Pass[4] = tempMinMaxF15;
                mResultMinMaxF24Pass[4] = tempMinMaxF24;
                mResultCenterF24F15Pass[4] = tempCenterF24F15;
            } else {
                mResultMinMaxF15Pass[mSuccessCount - 1] = tempMinMaxF15;
                mResultMinMaxF24Pass[mSuccessCount - 1] = tempMinMaxF24;
                mResultCenterF24F15Pass[mSuccessCount - 1] = tempCenterF24F15;
            }
            Log.e(TAG, "mResultMinMaxF15Pass " + Arrays.toString(mResultMinMaxF15Pass));
            Log.e(TAG, "mResultMinMaxF24Pass " + Arrays.toString(mResultMinMaxF24Pass));
            Log.e(TAG, "mResultCenterF24F15Pass " + Arrays.toString(mResultCenterF24F15Pass));

        } else {
            // Failures use the same five-slot scheme, but in the main result arrays, which hold
            // per-row ratios in normal mode.
            mFailCount++;
            Log.e(TAG, "Result gets fail");
            if (mFailCount > 5) {
                for (int i = 1; i < 5; i++) {
                    mResultMinMaxF15[i - 1] = mResultMinMaxF15[i];
                    mResultMinMaxF24[i - 1] = mResultMinMaxF24[i];
                    mResultCenterF24F15[i - 1] = mResultCenterF24F15[i];
                }
                mResultMinMaxF15[4] = tempMinMaxF15;
                mResultMinMaxF24[4] = tempMinMaxF24;
                mResultCenterF24F15[4] = tempCenterF24F15;
            } else {
                mResultMinMaxF15[mFailCount - 1] = tempMinMaxF15;
                mResultMinMaxF24[mFailCount - 1] = tempMinMaxF24;
                mResultCenterF24F15[mFailCount - 1] = tempCenterF24F15;
            }
            Log.e(TAG, "mResultMinMaxF15 " + Arrays.toString(mResultMinMaxF15));
            Log.e(TAG, "mResultMinMaxF24 " + Arrays.toString(mResultMinMaxF24));
            Log.e(TAG, "mResultCenterF24F15 " + Arrays.toString(mResultCenterF24F15));
        }
    }

    /**
     * Both bounds are inclusive, so 0.6 passes the range {0.6, 1.0}; a NaN value fails, because
     * both comparisons are false.
     */
    private boolean checkInRange(float mainVal, float[] range) {
        if (!(mainVal >= range[0] && mainVal <= range[1])) {
            Log.v(TAG, "result : " + mainVal + " " + range[0] + " ~ " + range[1] + " -> false");
            return false;
        } else {
            Log.v(TAG, "result : " + mainVal + " " + range[0] + " ~ " + range[1] + " -> true");
            return true;
        }
    }

    /**
     * Integer average that truncates, so {1, 2} gives 1; an empty array causes a division by zero
     * and throws ArithmeticException.
     */
    private int getAvg(int[] mainArray) {
        int avg = 0;

        for (int i = 0; i < mainArray.length; i++)
            avg += mainArray[i];

        avg = avg / mainArray.length;


        return avg;
    }

    /**
     * Starts at 0, so all-negative or empty input returns 0; callers treat 0 as "no data" and skip
     * the division.
     */
    private int getMax(int[] mainArray) {
        int max = 0;

        for (int i = 0; i < mainArray.length; i++)

            if (max < mainArray[i])
                max = mainArray[i];


        return max;
    }

    /**
     * Starts at Integer.MAX_VALUE, so an empty array returns that value.
     */
    private int getMin(int[] mainArray) {
        int min = Integer.MAX_VALUE;

        for (int i = 0; i < mainArray.length; i++)

            if (min > mainArray[i])
                min = mainArray[i];

        return min;
    }

    /**
     * True only when the "test_type" extra equals "autotest"; a missing extra returns false,
     * because the constant's equals receives null.
     */
    private boolean isATCmd() {
        if (TEST_TYPE_AUTO.equals(getIntent().getStringExtra(KEY_TEST_TYPE))) {
            Log.i(TAG, "isATCmd() - true");
            return true;
        } else {
            Log.i(TAG, "isATCmd() - false");
            return false;
        }

    }

    /**
     * Writes one comma-separated line to ApertureData.log under the data directory, replacing
     * earlier contents: verdict, file index, shutter speed, ISO, then 10 ratios each for f/1.5
     * min/max, f/2.4 min/max and center, 34 fields in all.
     */
    private void saveResultLog() {

        final String directoryName = Environment.getDataDirectory().getAbsolutePath() + DATA_FILE_PATH;
        File directoryToSave = new File(directoryName);
        Log.i(TAG, "directoryName : " + directoryName);
        if (!directoryToSave.isDirectory()) {
            directoryToSave.mkdirs();
        }
        String fileToSave = directoryName + "/ApertureData.log";
        File file = new File(fileToSave);


        try {
            // A failure to create the file is only printed; the FileWriter below still tries to
            // open the path.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileWriter fwriter = null;
        Log.i(TAG, "saveResultLog() : " + fileToSave);

        Log.i(TAG, "-- Aperture Test Result data to save file --");


        String fail = null;

        Log.i(TAG, "F15Min/Max :" + Arrays.toString(mResultMinMaxF15));
        Log.i(TAG, "F24Min/Max : " + Arrays.toString(mResultMinMaxF24));
        Log.i(TAG, "F15/24Center : " + Arrays.toString(mResultCenterF24F15));


        // Only the first five rows decide the verdict: "F" at the first out-of-range ratio,
        // otherwise "P".
        for (int i = 0; i < 5; i++) {
            if (checkInRange(mResultMinMaxF15[i], mF15Range) == false || checkInRange(mResultMinMaxF24[i], mF24Range) == false ||
                    checkInRange(mResultCenterF24F15[i], mCenterRange) == false) {
                fail = "F";
                break;
            } else {
                fail = "P";
            }
        }

        String saveBuffer = fail + "," + mLastTestIndex + "," + mSs + "," + mIso + "," +
                mResultMinMaxF15[0] + "," + mResultMinMaxF15[1] + "," + mResultMinMaxF15[2] + "," + mResultMinMaxF15[3] + "," + mResultMinMaxF15[4]
                + "," + mResultMinMaxF15[5] + "," + mResultMinMaxF15[6] + "," + mResultMinMaxF15[7] + "," + mResultMinMaxF15[8] + "," + mResultMinMaxF15[9] + ","
                + mResultMinMaxF24[0] + "," + mResultMinMaxF24[1] + "," + mResultMinMaxF24[2] + "," + mResultMinMaxF24[3] + "," + mResultMinMaxF24[4] + ","
                + mResultMinMaxF24[5] + "," + mResultMinMaxF24[6] + "," + mResultMinMaxF24[7] + "," + mResultMinMaxF24[8] + "," + mResultMinMaxF24[9] + ","
                + mResultCenterF24F15[0] + "," + mResultCenterF24F15[1] + "," + mResultCenterF24F15[2] + "," + mResultCenterF24F15[3] + "," + mResultCenterF24F15[4] + ","
                + mResultCenterF24F15[5] + "," + mResultCenterF24F15[6] + "," + mResultCenterF24F15[7] + "," + mResultCenterF24F15[8] + "," + mResultCenterF24F15[9];

        try {
            // FileWriter without append mode truncates the file, so only the latest run's line
            // remains.
            fwriter = new FileWriter(fileToSave);
            fwriter.write(saveBuffer);
            fwriter.flush();
        } catch (IOException e) {
            Log.e(TAG, fileToSave + "IOException");
        } finally {
            if (fwriter != null) {
                try {
                    fwriter.close();
                } catch (IOException e) {
                    Log.e(TAG, fileToSave + "IOException");
                }
            }
        }
    }

    /**
     * Number of the ApertureNNN.txt file chosen by saveResultToFile; saveResultLog writes it so
     * both files can be matched.
     */
    private int mLastTestIndex = 0;

    /**
     * Logs both reading tables, then writes them to a new numbered file under external storage.
     * The file starts with "A : " shutter speed and "B : " ISO, followed by 90 C lines for f/1.5
     * and 90 D lines for f/2.4.
     */
    private void saveResultToFile() {

        int[] tempSet = new int[9];

        Log.i(TAG, "-- F1.5 data to save file --");

        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 9; j++)

                tempSet[j] = mMeaseredLuminanceF15[i][j];

            Log.i(TAG, "F15 " + i + " " + Arrays.toString(tempSet));
        }

        Log.i(TAG, "-- F2.4 data to save file --");

        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 9; j++)

                tempSet[j] = mMeaseredLuminanceF24[i][j];

            Log.i(TAG, "F24 " + i + " " + Arrays.toString(tempSet));
        }

        FileWriter fwriter = null;

        int lastTestIndex = 0;

        String fileToSave = null;


        // The log directory is created when missing; a failed mkdirs is only logged, and the file
        // open below then fails with an IOException that is logged.
        File storage = Environment.getExternalStorageDirectory();

        Log.i(TAG, "Storage dir : " + storage.getAbsolutePath());
        String directoryName = storage.getAbsolutePath() + "/log";

        Log.i(TAG, "Dir to save file : " + directoryName);

        File temp = new File(directoryName);

        Boolean isSuccess = false;

        if (!temp.exists()) {
            Log.i(TAG, temp.getAbsolutePath() + " does not exist");

            isSuccess = temp.mkdirs();
            Log.i(TAG, "Make " + temp.getAbsolutePath() + " -> " + isSuccess);
        }


        // The search covers numbers 1 to 999.
        lastTestIndex = 1000;

        // Pick the first unused ApertureNNN.txt name.
        for (int i = 1; i < lastTestIndex; i++) {
            // Example: if Aperture001 to Aperture006 exist, i = 7 gives Aperture007.txt and
            // mLastTestIndex becomes 7.
            String str_Num = String.format("%03d", i);

            File f = new File(directoryName + "/" + "Aperture" + str_Num + ".txt");
            if (!f.exists()) {
                fileToSave = directoryName + "/" + "Aperture" + str_Num + ".txt";
                mLastTestIndex = i;
                break;
            }
        }

        Log.i(TAG, "saveResultToFile() : " + fileToSave);

        // If all 999 names are taken, nothing is written and mLastTestIndex keeps its earlier
        // value.
        if (fileToSave == null) {
            Log.e(TAG, "No free file name in " + directoryName);
            return;
        }

        try {
            String num = null;

            String saveBuffer = null;


            fwriter = new FileWriter(fileToSave);

            saveBuffer = "A : " + mSs + "\n";
            fwriter.write(saveBuffer);
            saveBuffer = "B : " + mIso + "\n";
            fwriter.write(saveBuffer);

            // The key is the letter, the two-digit row and the cell number: row 1, cell 3 of f/1.5
            // gives "C013 : value"; row 10, cell 9 gives "C109".
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 9; j++) {
                    num = String.format("%02d", (i + 1));

                    saveBuffer = "C" + num + (j + 1) + " : " + mMeaseredLuminanceF15[i][j] + "\n";
                    fwriter.write(saveBuffer);
                }
            }
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 9; j++) {
                    num = String.format("%02d", (i + 1));

                    saveBuffer = "D" + num + (j + 1) + " : " + mMeaseredLuminanceF24[i][j] + "\n";
                    fwriter.write(saveBuffer);
                }
            }


            fwriter.flush();
        } catch (IOException e) {
            Log.e(TAG, fileToSave + "IOException");
        } finally {
            if (fwriter != null) {
                try {
                    fwriter.close();
                } catch (IOException e) {
                    Log.e(TAG, fileToSave + "IOException");
                }
            }
        }

    }

    /**
     * Wraps the result type into a text record tagged "AJ"/"Aperture" and hands it, with this
     * test's diag code, to the base class's setResult.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt resultTxt = new GdResultTxt("AJ", "Aperture", 
                Utils.getResultString(result));
        
        setResult(result, new GdResultTxtBuilder(this, 
                Utils.getResultString(result),
                getDiagCode(), "", resultTxt));
    }

    /**
     * Any diagnostic exception from the base class is reported as NA.
     */
    @Override
    public void handleGdException(GDBundle b) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The bundle and mask are ignored; only the result type is recorded.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int mask) {
        setGdResult(result);
    }

    /**
     * Runs each step of the test on the main thread; each case schedules the next step, so exactly
     * one delayed message carries the cycle forward at a time.
     */
    private class MainHandler extends Handler {

        public MainHandler(Looper looper)

        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            Log.i(TAG, "handleMessage msg : " + msg.what);

            switch (msg.what) {
                // Applies manual settings through the control object (AE off, as the log says),
                // then reads the settings back 500 ms later.
                case MSG_MANUAL_SETTING: {
                    Log.i(TAG, "Manual Setting -> AE off");
                    camApertureControl.setManualSetting();
                    mMainHandler.sendEmptyMessageDelayed(MSG_DISPLAY_UI, AE_OFF_UI_DELAY);
                    break;
                }
                // Shows the shutter speed and ISO now in effect. In durability mode it also shows
                // the controls; in normal mode it starts the rounds unless a cycle is already
                // running.
                case MSG_DISPLAY_UI: {
                    Log.i(TAG, "Measuring Current ISO, SS, Aperture");
                    mIso = camApertureControl.getCurrentISO();
                    mSs = camApertureControl.getCurrentShutterSpeed();
                    mEvc = camApertureControl.getCurrentEvLevel();
                    mShutterSpeedText.setText("SS " + String.valueOf(mSs) + " nano second");
                    mIsoText.setText("ISO " + String.valueOf(mIso));

                    if (mIsDurabilityTest) {
                        mShutterButton.setVisibility(View.VISIBLE);
                        mTestNumInputEditText.setVisibility(View.VISIBLE);
                        mInputButton.setVisibility(View.VISIBLE);
                    } else {
                        if (!mIsMeasuring) {
                            if (mTotalCount <= 5) {
                                mIsResultDisplayAll = true;
                            } else {
                                mIsResultDisplayAll = false;
                            }

                            mMainHandler.sendEmptyMessageDelayed(MSG_TEST_MAIN, MANUAL_SETTING_DELAY);
                            mIsMeasuring = true;
                        }
                    }

                    mTestCountText.setVisibility(View.VISIBLE);
                    break;
                }
                // Example with mTotalCount 5: counts 1 to 5 each start a round, and count 6 meets
                // the stop test and schedules the result display.
                case MSG_TEST_MAIN: {

                    mMesaureCnt++;
                    Log.i(TAG, "<< mMesaureCnt : " + mMesaureCnt);

                    // mIsMeasuring is cleared here, although mMesaureCnt is not reset, so a later
                    // cycle would stop at once.
                    if (mMesaureCnt >= mTotalCount + 1) {
                        mIsMeasuring = false;
                        mMainHandler.sendEmptyMessageDelayed(MSG_DISPLAY_RESULT, DISPLAY_RESULT_DELAY);
                    } else {
                        mTestCountText.setText("Test Count : " + String.valueOf(mMesaureCnt) + "/" + String.valueOf(mTotalCount));
                        mMainHandler.sendEmptyMessageDelayed(MSG_APERTURE_SETTING, MEASURE_IN_BETWEEN_DELAY);
                    }
                    break;
                }
                // Reads mApertureRange, so the first preview frame must already have filled it.
                case MSG_APERTURE_SETTING: {
                    Log.i(TAG, "mApertureRoundCheck " + mApertureRoundCheck + " mApertureRange.length : " + mApertureRange.length);
                    // Example with apertures {1.5, 2.4}: the first call sets 1.5, the second sets
                    // 2.4 and marks the round done, and the third, after 2.4 is measured, takes
                    // the else branch and returns to MSG_TEST_MAIN.
                    if (!mApertureRoundCheck) {
                        if (mTestIndex < mApertureRange.length) {
                            camApertureControl.setManualAperture(mApertureRange[mTestIndex]);
                            mApertureText.setText("F" + mApertureRange[mTestIndex]);
                            Log.i(TAG, "Aperture for test setting " + mApertureRange[mTestIndex]);
                            mCurrentTestAperture = mApertureRange[mTestIndex];
                            mTestIndex++;

                            // Wrapping here means the round's last aperture is still measured
                            // before the round closes on the next call.
                            if (mTestIndex >= mApertureRange.length) {
                                mTestIndex = 0;
                                mApertureRoundCheck = true;
                            }
                        }

                        mMainHandler.sendEmptyMessageDelayed(MSG_LUMINANCE_MEASURE_START, MEASURE_IRIS_CHANGE_DELAY);
                    } else {
                        // Closing a round is where durability mode judges that round's row-0
                        // readings, unless all rows are being kept for the end.
                        mApertureRoundCheck = false;
                        if (mIsDurabilityTest) {
                            if (!mIsResultDisplayAll) {
                                calculateDurabilityResult();
                            }
                        }
                        mMainHandler.sendEmptyMessageDelayed(MSG_TEST_MAIN, MEASURE_IN_BETWEEN_DELAY);
                    }
                    break;
                }
                // Starts a measurement only once the reported aperture exactly equals the
                // requested one; otherwise it checks again every 50 ms.
                case MSG_LUMINANCE_MEASURE_START: {
                    float currentIris = camApertureControl.getCurrentIAperture();
                    Log.e(TAG, "mCurrentTestAperture : " + mCurrentTestAperture);
                    Log.e(TAG, "getCurrentIAperture() : " + String.valueOf(currentIris));
                    if (currentIris == mCurrentTestAperture) {
                        // Only exactly 1.5 or 2.4 raise a row counter; other apertures are
                        // measured but have no row to be stored in.
                        if (mCurrentTestAperture == 1.5f)
                            mMesaureCntF15++;
                        if (mCurrentTestAperture == 2.4f)
                            mMesaureCntF24++;
                        camApertureControl.startMeasure();
                    } else {
                        Log.e(TAG, "Current measured aperture is not same as current test aperture -> wait for stabilzation");
                        mMainHandler.sendEmptyMessageDelayed(MSG_LUMINANCE_MEASURE_START, APERTURE_STABLE_WAIT);
                    }
                    break;
                }
                // Stops the control object's measurement; nothing in this class posts this
                // message.
                case MSG_LUMINANCE_MEASURE_STOP: {
                    camApertureControl.stopMeasure();
                    break;
                }
                // Stores the readings from the control object under the aperture it now reports,
                // then schedules the next aperture 10 ms later. Nothing in this class posts this
                // message, so the cycle pauses until it arrives on mMainHandler.
                case MSG_LUMINANCE_MEASURE_ACQUISITION: {
                    float currentIris = camApertureControl.getCurrentIAperture();

                    if (currentIris == 1.5f) {
                        Log.e(TAG, "mMesaureCntf15 : " + mMesaureCntF15);
                        mMeaseredLuminance15 = camApertureControl.getMeaseuredLuminance();

                        // Normal mode stores the readings in row count − 1, so the first f/1.5
                        // measurement goes to row 0. Counts above 10 are dropped to stay within
                        // the 10 rows.
                        if (!mIsDurabilityTest) {
                            if (mMesaureCntF15 <= 10) {
                                for (int i = 0; i < 9; i++) {
                                    mMeaseredLuminanceF15[mMesaureCntF15 - 1][i] = mMeaseredLuminance15[i];
                                    Log.e(TAG, "Check F15 " + mMeaseredLuminanceF15[mMesaureCntF15 - 1][i] + " " + mMeaseredLuminance15[i]);
                                }
                            }
                        } else {
                            // Durability rounds judged one by one reuse row 0, which
                            // calculateDurabilityResult reads when the round closes.
                            if (!mIsResultDisplayAll) {
                                for (int i = 0; i < 9; i++) {
                                    mMeaseredLuminanceF15[0][i] = mMeaseredLuminance15[i];
                                }
                            } else {

                                if (mMesaureCntF15 <= 10) {
                                    for (int i = 0; i < 9; i++) {
                                        mMeaseredLuminanceF15[mMesaureCntF15 - 1][i] = mMeaseredLuminance15[i];
                                        Log.e(TAG, "Check F15 " + mMeaseredLuminanceF15[mMesaureCntF15 - 1][i] + " " + mMeaseredLuminance15[i]);
                                    }
                                }
                            }
                        }

                    } else if (currentIris == 2.4f) {
                        Log.e(TAG, "mMesaureCntf24 : " + mMesaureCntF24);
                        mMeaseredLuminance24 = camApertureControl.getMeaseuredLuminance();

                        // Same storage rules as for f/1.5, using the f/2.4 count and table.
                        if (!mIsDurabilityTest) {
                            if (mMesaureCntF24 <= 10) {
                                for (int i = 0; i < 9; i++)
                                    mMeaseredLuminanceF24[mMesaureCntF24 - 1][i] = mMeaseredLuminance24[i];
                            }
                        } else {
                            if (!mIsResultDisplayAll) {
                                for (int i = 0; i < 9; i++) {
                                    mMeaseredLuminanceF24[0][i] = mMeaseredLuminance24[i];
                                }
                            } else {
                                if (mMesaureCntF24 <= 10) {
                                    for (int i = 0; i < 9; i++) {
                                        mMeaseredLuminanceF24[mMesaureCntF24 - 1][i] = mMeaseredLuminance24[i];
                                    }
                                }
                            }
                        }

                    } else {
                        // Readings taken at any other aperture are discarded; only the counts are
                        // logged.
                        Log.e(TAG, "empty  mMesaureCntF15 : " + mMesaureCntF15 + " mMesaureCntF24 : " + mMesaureCntF24);
                    }

                    mMainHandler.sendEmptyMessageDelayed(MSG_APERTURE_SETTING, MEASURE_IN_BETWEEN_DELAY);
                    break;
                }

                case MSG_DISPLAY_RESULT: {
                    startResultDisplay();
                    break;
                }
            }
        }
    }





    /**
     * Opens the camera when the preview surface appears and reads the supported apertures from the
     * first frame drawn while previewing.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener
            = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {

            Log.i(TAG, "onSurfaceTextureAvailable(), width=" + width + ",height=" + height);

            Log.i(TAG, "Open Camera");
            // On first launch the camera opens only from here, because onResume reopens it only
            // after a pause.
            camApertureControl.openCamera(width, height,mTextureView);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            Log.i(TAG, "onSurfaceTextureDestroyed()");

            return true;

        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                int width, int height) {
            Log.i(TAG, "onSurfaceTextureSizeChanged()");

        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // The supported apertures are read once, after preview frames are flowing; every later
            // frame skips this check because of the flag.
            if ((!mSetManualSetting) && (camApertureControl.isPreviewing())) {
                mSetManualSetting = true;
                mApertureRange = camApertureControl.getSupportedAperture();
            }
        }

    };


}
