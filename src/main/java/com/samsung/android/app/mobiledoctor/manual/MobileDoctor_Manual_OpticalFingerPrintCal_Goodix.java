/*
 * Runs an optical fingerprint sensor calibration as a script: TEST_SEQUENCES holds
 * command/argument pairs that runCommand consumes two at a time, rescheduling itself on mHandler
 * through mRunCommand, and stopping wherever the script waits for the Next button. Sensor work
 * goes to the fingerprint service through SemCompat.request. The 3D chart response is kept in
 * mResultString and judged by checkSpec in one of two text formats. checkSpecification then either
 * saves the data and stores a success timestamp, offers a retry up to MAX_RETRY_COUNT, or ends
 * with a failure result. Along the way the panel brightness, the sensor light source and overlay
 * guide boxes are driven, and the screen mode may be switched to vivid in onCreate and restored in
 * finishTest.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.IWindowManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.displaysolution.SemDisplaySolutionManager;
import com.samsung.android.hardware.display.SemMdnieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.samsung.android.compat.SemCompat;

public class MobileDoctor_Manual_OpticalFingerPrintCal_Goodix
        extends MobileDoctorBaseActivity
        implements Button.OnClickListener
{
    /**
     * Holds the time of the last successful calibration as decimal milliseconds text. It is
     * assigned in onCreate, so getSuccessTimestamp and setSuccessTimestamp must not run before it.
     */
    private File FILE_CALIBRATION_RESULT;

    private static final String TAG = "OpticalFingerPrintCal";

    private SemMdnieManager mMdnieManager;

	private static final int MSG_CHANGE_SCREEN_MODE_TO_VIVID = 201;
	private static final int MSG_RESTORE_SCREEN_MODE_FROM_VIVID = 202;
    public static final int SCREEN_MODE_NATURAL = 3;
    public static final int SCREEN_MODE_VIVID = 4;
    /**
     * Settings.System keys read and written through getIntDb and putIntDb to switch the screen
     * mode and later restore it.
     */
    public static final String DB_SCREEN_MODE_SETTING = "screen_mode_setting";
    public static final String DB_SCREEN_MODE_AUTOMATIC_SETTING = "screen_mode_automatic_setting";
    /**
     * Set only when onCreate actually switched the screen to vivid, which happens only after
     * mMdnieManager was found non-null. finishTest restores the natural mode only when this is
     * true, so a screen that was already vivid is left alone.
     */
    private boolean mIsDisplayModeChanged = false;

    /**
     * Every REQUEST_* sub-command below is sent by requestCommand under this one request id, with
     * the sub-command passed as the integer argument.
     */
    private static final int REQUEST_VENDOR_GOODIX_CALIBRATION = 31;
    private static final int REQUEST_FT_INIT = 6;
    private static final int REQUEST_FT_EXIT = 15;
    private static final int REQUEST_FLESH_AUTO_EXPOSURE = 7;
    private static final int REQUEST_FLESH_H_FLESH = 8;
    private static final int REQUEST_FLESH_L_FLESH = 9;
    private static final int REQUEST_BLACK_H_DARK = 10;
    private static final int REQUEST_BLACK_L_DARK = 11;
    private static final int REQUEST_BLACK_DARK_SCREEN = 12;
    private static final int REQUEST_3D_PRE_CHART = 13;
    private static final int REQUEST_3D_CHART = 14;
    private static final int REQUEST_SAVE_DATA = 17;
    /**
     * Sent by readBrightnessInfo; the reply is a comma-separated list whose first two fields
     * become mBrightnessHigh and mBrightnessLow.
     */
    private static final int REQUEST_GET_BRIGHTNESS = 32;
    /**
     * Sent by setLightSource, with the light-source level as the argument.
     */
    private static final int REQUEST_OPTICAL_CALIBRATION = 1016;

    /*
     * sequence consists of [command, argument] pairs
     */
    private static final int CMD_SET_GUIDE_TEXT = 1001;
    private static final int CMD_SET_GUIDE_LINE = 1002;
    private static final int CMD_SET_LIGHT_SOURCE = 1003;
    private static final int CMD_SET_BRIGHT = 1004;
    private static final int CMD_SLEEP = 1005;
    /**
     * CMD_SET_NEXT_BUTTON and CMD_CHECK_SPEC are the only commands that leave the delay at -1 in
     * runCommand, so the script stops scheduling itself there. It resumes only when Next is
     * pressed, or it ends in checkSpecification.
     */
    private static final int CMD_SET_NEXT_BUTTON = 1100;
    private static final int CMD_REQUEST_COMMAND = 1101;
    private static final int CMD_CHECK_SPEC = 1102;
    /**
     * The script has three phases: white box, black box and 3D box, followed by the spec check.
     * Each phase shows its guide text and boxes and waits for Next, then hides the boxes and
     * drives brightness, light and sensor requests with one-second sleeps. The array length must
     * stay even because each step reads two entries. For example, index 0 runs CMD_SET_GUIDE_TEXT
     * with the white-box string, and the next step starts at index 2.
     */
    private static final int[] TEST_SEQUENCES = new int[] {
            CMD_SET_GUIDE_TEXT, R.string.msg_put_white_box_on_the_sensor_area, CMD_SET_GUIDE_LINE, 1, CMD_SET_BRIGHT, 1, CMD_SET_LIGHT_SOURCE, 1, CMD_SET_NEXT_BUTTON, 0,
            CMD_SET_GUIDE_TEXT, R.string.auto_camera_wait_loading, CMD_SET_GUIDE_LINE, 0, CMD_REQUEST_COMMAND, REQUEST_FT_INIT,
            CMD_SLEEP, 1000, CMD_REQUEST_COMMAND, REQUEST_FLESH_AUTO_EXPOSURE, CMD_REQUEST_COMMAND, REQUEST_FLESH_H_FLESH,
            CMD_SET_BRIGHT, 2, CMD_SET_LIGHT_SOURCE, 2, CMD_SLEEP, 1000, CMD_REQUEST_COMMAND, REQUEST_FLESH_L_FLESH, CMD_SET_LIGHT_SOURCE, 0,

            CMD_SET_GUIDE_TEXT, R.string.msg_put_black_box_on_the_sensor_area, CMD_SET_GUIDE_LINE, 1, CMD_SET_NEXT_BUTTON, 0,
            CMD_SET_GUIDE_TEXT, R.string.auto_camera_wait_loading, CMD_SET_GUIDE_LINE, 0, CMD_SET_BRIGHT, 1, CMD_SET_LIGHT_SOURCE, 1,
            CMD_SLEEP, 1000, CMD_REQUEST_COMMAND, REQUEST_BLACK_H_DARK, CMD_SET_BRIGHT, 2, CMD_SET_LIGHT_SOURCE, 2,
            CMD_SLEEP, 1000, CMD_REQUEST_COMMAND, REQUEST_BLACK_L_DARK, CMD_SET_LIGHT_SOURCE, 0, CMD_SLEEP, 1000, CMD_REQUEST_COMMAND, REQUEST_BLACK_DARK_SCREEN,

            CMD_SET_GUIDE_TEXT, R.string.msg_put_3d_box_on_the_sensor_area, CMD_SET_GUIDE_LINE, 1, CMD_SET_NEXT_BUTTON, 0,
            CMD_SET_GUIDE_TEXT, R.string.auto_camera_wait_loading, CMD_SET_GUIDE_LINE, 0, CMD_SET_BRIGHT, 1, CMD_SET_LIGHT_SOURCE, 1,
            CMD_SLEEP, 1000, CMD_REQUEST_COMMAND, REQUEST_3D_PRE_CHART, CMD_REQUEST_COMMAND, REQUEST_3D_CHART, CMD_SET_LIGHT_SOURCE, 0,

            CMD_CHECK_SPEC, 0
    };
    /**
     * These values act both as CMD_SET_BRIGHT selectors (1 means high, 2 means low in runCommand)
     * and as light-source levels passed to setLightSource, where 0 turns the light off.
     */
    private static final int BRIGHTNESS_OFF = 0;
    private static final int BRIGHTNESS_ON = 1;
    private static final int BRIGHTNESS_HIGH = BRIGHTNESS_ON;
    private static final int BRIGHTNESS_LOW = 2;
    private static final int BRIGHTNESS_COLOR = 5;

    /**
     * checkSpecification pre-increments mRetryCount before comparing it with this value. With 3,
     * the first two failures offer a retry and the third ends the test.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static final int WAIT_200 = 1000;

    private Handler mHandler = new Handler();
    private Button mBtnStart;
    private Button mBtnNext;
    private Button mBtnReboot;
    private Button mBtnSkip;
    private TextView mTxtMsgFailure;
    private TextView mTxtMsgSuccess;
    private TextView mTxtMsgGuide;
    private WindowManager mWindowManager = null;
    private FingerprintManager mFpManager = null;
    private DisplayMetrics mDisplayMetrics = null;
    private View mViewOuterGuideBox = null;
    private View mViewInnerGuideBox = null;
    /**
     * The next index into TEST_SEQUENCES. It is even whenever a step starts, and Start resets it
     * to 0 so every run replays the whole script.
     */
    private int mCommandIdx = 0;
    /**
     * Reset in onResume only when the fingerprint service exists, not by Start, so retries add up
     * across runs until the activity is resumed again.
     */
    private int mRetryCount = 0;
    /**
     * Set when an SNR item reads exactly "0.0". It selects the retry message that asks the user to
     * place the jig inside the box.
     */
    private boolean mNeedToAdjustJigLocation = false;
    /**
     * The 3D chart reply's byte count minus one. The spec checks use it as the end of the
     * substring they parse.
     */
    private int mRequestLength = 0;
    /**
     * The trimmed text of the 3D chart reply. Start clears it, so a run whose chart request
     * returns -1 reaches checkSpecification with null and fails.
     */
    private String mResultString = null;
    private String mSensorSpec = null;
    /**
     * Guide text for the failed item chosen in checkSpecVer1 or checkSpecVer2. checkSpecification
     * shows it in a popup when a retry is offered.
     */
    private String mNoticeSentence = null;
    private String mTotalResult = null;
    private int mBrightnessHigh = 0;
    private int mBrightnessLow = 0;
    /**
     * True when the brightness reply has at least five fields. When true, setLightSource passes
     * level 2 through unchanged and the low-brightness step keeps mBrightnessHigh.
     */
    private boolean mIsExistSecondColor = false;
    private boolean mIsNeedToUseLowBrightness = false;
    /**
     * Used by getBrightnessCorrespondingToNits when the nits conversion gives no positive value.
     */
    private static final int DEFAULT_MAX_BRIGHTNESS = 319;
    /**
     * Token of the mask view added by setLightSource on API levels up to Q. It is non-null while
     * that view is shown.
     */
    private IBinder mFpMaskToken = null;
	/**
	 * setBrightness writes the panel level to this sysfs node as decimal text.
	 */
	private static final String BRIGHTNESS_PATH_SET = "/sys/class/lcd/panel/mask_brightness";

    private long successTime = 0x00;
    private String sensor_type = "Goodix";
    /**
     * finish_date, mNew_cell_info and mFailReason are sent as result extras and in the failure
     * diag message. They keep "None" until the code below sets them.
     */
    private String finish_date = "None";
    private String mNew_cell_info = "None";
    private String mFailReason = "None";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class's handleOnCreate returns true, the rest of setup is skipped and no
        // views, managers or brightness values are loaded.
        if (handleOnCreate()) return;

        setContentView(R.layout.activity_optical_sensor_calibration);

        // Keeps the display on during the sleeps and the waits for Next.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The timestamp file lives in the app's private files directory.
        FILE_CALIBRATION_RESULT = new File(getFilesDir(), "fingerprint_calibration");
        Log.i(TAG, "Cal Result Path : " + FILE_CALIBRATION_RESULT);

        mTxtMsgSuccess = (TextView) findViewById(R.id.txtResultSuccess);
        mTxtMsgFailure = (TextView) findViewById(R.id.txtResultFailure);
        mTxtMsgGuide = (TextView) findViewById(R.id.txtResultGuide);

        mBtnStart = (Button) findViewById(R.id.btnStart);
        mBtnStart.setOnClickListener(this);
        mBtnNext = (Button) findViewById(R.id.btnNext);
        mBtnNext.setOnClickListener(this);
        mBtnReboot = (Button) findViewById(R.id.btnReboot);
        mBtnReboot.setOnClickListener(this);
        mBtnSkip = (Button) findViewById(R.id.btnSkip);
        mBtnSkip.setOnClickListener(this);

        // cal bin file check: copy the default file and reboot when it is missing
        if((Build.MODEL.contains("G78") || Build.MODEL.contains("A716B") || Build.MODEL.contains("A7160") || Build.MODEL.contains("A716S"))&& !Common.getPath(this, "/efs/biometrics/meta/gf_cali_data.bin")){
            // For the listed models, a missing calibration file is copied into place and the user
            // is asked to reboot. The rest of onCreate still runs behind the dialog.
            Common.copyFile("gf_cali_data.bin", "/efs/biometrics/meta", this);
            rebootDialog();
        }

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // mFpManager stays null without the fingerprint feature. onResume then keeps Start hidden,
        // so the script can never begin.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            mFpManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        }

        if (mFpManager == null) {
            mTxtMsgGuide.setText(R.string.msg_no_fingerprint_service);
        }

        mMdnieManager = getApplicationContext().getSystemService(SemMdnieManager.class);
        // Vivid mode is forced only when the mdnie manager exists, the screen is not already
        // vivid, and the model is in isNeedScreenModeChangeModel.
        if(mMdnieManager != null){
            if(!isEnableVividMode()) {
                if(isNeedScreenModeChangeModel()) {
                    updateScreenModeToVivid(true);
                    mIsDisplayModeChanged = true;
                }
            }
        }

        // setGuideLine needs these metrics for its millimetre conversion. readBrightnessInfo must
        // run here, before onResume calls setBrightness(mBrightnessHigh). If it fails, high and
        // low both stay 0, so setBrightness(0) matches mBrightnessLow and writes 145.
        mDisplayMetrics = getResources().getDisplayMetrics();
        readBrightnessInfo();
    }

    /**
     * Shows a dialog that cannot be cancelled, whose only button broadcasts ACTION_REBOOT with the
     * same extras as the Reboot button and notifies the diag channel with "REBOOT". Nothing is
     * shown when the activity is already finishing.
     */
    private void rebootDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Reboot to make Cal data").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Log.i(TAG, "Start Reboot to make Cal data ");
                        Log.i(TAG, "BroadcastReceiver : ACTION_REBOOT");
                        Intent rebt = new Intent();
                        rebt.setAction(Intent.ACTION_REBOOT);
                        rebt.putExtra("nowait", 1);
                        rebt.putExtra("interval", 1);
                        rebt.putExtra("window", 0);
                        sendBroadcast(rebt);
                        sendDiagMessage(new GDNotiBundle("REBOOT"));
                    }
                });

        if (!isFinishing()) {
            AlertDialog alert = builder.create();
            alert.setTitle("Reboot");
            alert.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (handleOnResume()) return;

        // Hides the navigation bar in immersive sticky mode, so the overlay boxes and the sensor
        // area are not covered.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        // All buttons are hidden first, then Start is shown only when a fingerprint service
        // exists. The retry count and high brightness are reset along with it.
        mBtnStart.setVisibility(View.GONE);
        mBtnNext.setVisibility(View.GONE);
        mBtnReboot.setVisibility(View.GONE);
        mBtnSkip.setVisibility(View.GONE);
        if (mFpManager != null) {
            mBtnStart.setVisibility(View.VISIBLE);
            mRetryCount = 0;
            setBrightness(mBrightnessHigh);
        }
    }

    @Override
    protected void onPause() {
        // Removing the single mRunCommand callback stops the script mid-phase. Brightness, guide
        // boxes and light are then reset, so a later Start replays from index 0.
        mHandler.removeCallbacks(mRunCommand);
        setBrightness(mBrightnessHigh);
        setGuideLine(false);
        setLightSource(BRIGHTNESS_OFF);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Start clears the per-run state and runs the first step at once. Each step after that
        // runs through the handler.
        if (v.equals(mBtnStart)) {
            Log.i(TAG, "sensorInfo : " + SemCompat.semGetSensorInfo(mFpManager));
            mBtnStart.setVisibility(View.GONE);
            mCommandIdx = 0;
            mResultString = null;
            mNeedToAdjustJigLocation = false;
            mTxtMsgSuccess.setVisibility(View.GONE);
            mTxtMsgFailure.setVisibility(View.GONE);

            runCommand();
        } else if (v.equals(mBtnNext)) {
            mBtnNext.setVisibility(View.GONE);
            mHandler.post(mRunCommand);
        } else if (v.equals(mBtnReboot)) {
            mBtnReboot.setVisibility(View.GONE);
            Log.i(TAG, "BroadcastReceiver : ACTION_REBOOT");
            Intent rebt = new Intent();
            rebt.setAction(Intent.ACTION_REBOOT);
            rebt.putExtra("nowait", 1);
            rebt.putExtra("interval", 1);
            rebt.putExtra("window", 0);
            sendBroadcast(rebt);
            sendDiagMessage(new GDNotiBundle("REBOOT"));
        } else if (v == mBtnSkip) {
            mBtnSkip.setVisibility(View.GONE);
            mBtnStart.setVisibility(View.VISIBLE);
            mTxtMsgSuccess.setVisibility(View.GONE);
            mTxtMsgGuide.setText(R.string.ready_test);

            Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
            Log.i(TAG, "[total count] pass");
            mTotalResult = "pass";

            try{
                String cell_id = Utils.readOneLine("/sys/class/lcd/panel/cell_id");
                Log.i(TAG, "cell_info : " + cell_id);
                Utils.write("/efs/biometrics/meta/cell_id", cell_id);
                mNew_cell_info =Utils.readOneLine("/efs/biometrics/meta/cell_id");
                Log.i(TAG, "new_cell_info : " + cell_id.equals(mNew_cell_info) + " " +mNew_cell_info);
            }catch(Exception e){
                e.printStackTrace();
            }

            Log.i(TAG,"finishTest 1");
            finishTest(Activity.RESULT_OK, true);
        }
    }
    /**
     * Executes one pair and schedules the next one after delay milliseconds when delay is 0 or
     * more. An index outside the array stops the script without a result.
     */
    private void runCommand() {
        if (mCommandIdx < 0 || mCommandIdx >= TEST_SEQUENCES.length) {
            Log.e(TAG, "runCommand: Invalid test sequence (" + mCommandIdx + ")");
            return;
        }

        int cmd = TEST_SEQUENCES[mCommandIdx++];
        int arg = TEST_SEQUENCES[mCommandIdx++];
        long delay = -1;
        // on is used only by CMD_SET_GUIDE_LINE, where argument 1 shows the boxes and 0 removes
        // them.
        boolean on = (arg == BRIGHTNESS_ON);

        switch (cmd) {
            case CMD_SET_GUIDE_TEXT:
                Log.i(TAG, "CMD_SET_GUIDE_TEXT: " + getString(arg).replace('\n', ' '));
                mTxtMsgGuide.setText(arg);
                delay = 0;
                break;

            case CMD_SET_GUIDE_LINE:
                Log.i(TAG, "CMD_SET_GUIDE_LINE: " + on);
                setGuideLine(on);
                delay = 0;
                break;

            case CMD_SET_LIGHT_SOURCE:
                Log.i(TAG, "CMD_SET_LIGHT_SOURCE: " + arg);
                setLightSource(arg);
                delay = 0;
                break;

            case CMD_SET_BRIGHT:
                // Selector 1 maps to mBrightnessHigh. Selector 2 maps to mBrightnessLow only
                // without a second color and with a positive low value; otherwise it also maps to
                // high. For a reply "300,150": high is 300, low is 150, and the low step sets 150.
                // A reply with five fields keeps 300.
                if (arg == BRIGHTNESS_HIGH) {
                    arg = mBrightnessHigh;
                } else if (!mIsExistSecondColor && mIsNeedToUseLowBrightness) {
                    arg = mBrightnessLow;
                } else {
                    arg = mBrightnessHigh;
                }
                Log.i(TAG, "CMD_SET_BRIGHT: " + arg);
                setBrightness(arg);
                delay = 0;
                break;

            case CMD_SLEEP:
                Log.i(TAG, "CMD_SLEEP: " + arg);
                // The pause is a delayed post on the handler, so the UI thread is not blocked
                // during it.
                delay = arg;
                break;

            case CMD_SET_NEXT_BUTTON:
                mBtnNext.setVisibility(View.VISIBLE);
                break;

            case CMD_REQUEST_COMMAND:
                Log.i(TAG, "CMD_REQUEST_COMMAND: " + arg);
                // requestCommand runs synchronously on the UI thread. Its return value is ignored
                // here; only the 3D chart reply is kept.
                requestCommand(arg);
                delay = 0;
                break;

            case CMD_CHECK_SPEC:
                Log.i(TAG, "CMD_CHECK_SPEC");
                // No further step is scheduled; checkSpecification decides what happens next.
                checkSpecification();
                break;

            default:
                // An unknown command is skipped and the script moves on immediately.
                delay = 0;
                break;
        }
        if (delay >= 0) {
            mHandler.postDelayed(mRunCommand, delay);
        }
    }

    /**
     * A single shared instance, so that removeCallbacks in onPause cancels whichever step is
     * pending.
     */
    Runnable mRunCommand = new Runnable() {
        @Override
        public void run() {
            runCommand();
        }
    };

  @Override
  protected void retryDiag() {
        // Ends the test through finishTest with result code -2.
        finishTest(-2, true);
  }

  private boolean isDoneTest() {
        long successTime = getSuccessTimestamp();
        boolean isDoneTest = false;

        /*
         * A calibration that succeeded within the last ten minutes counts as done;
         * the stored timestamp is then cleared.
         */
        Log.i(TAG, "Current Time = " + System.currentTimeMillis());
        if ((System.currentTimeMillis() - successTime) < (60 * 10 * 1000)) {
            setSuccessTimestamp(-1);
            isDoneTest = true;
        }

        Log.i(TAG, "isDoneTest() returns " + isDoneTest);
        return isDoneTest;
    }

    @Override
    public void mOnClick(View v) {
        // The pass, skip and fail ids map to RESULT_OK, -3 and RESULT_CANCELED. Any other id is
        // first handed to the base class, and the test still finishes with RESULT_CANCELED.
        int resultCode = Activity.RESULT_CANCELED;

        switch (v.getId()) {

            case R.id.btn_pass:
                Log.i(TAG, "[total count] pass");
                resultCode = Activity.RESULT_OK;
                break;

            case R.id.btn_skip:
                Log.i(TAG, "[total count] Skip");
                resultCode = -3;
                break;

            case R.id.btn_fail:
                break;

            default:
                super.mOnClick(v);
                break;
        }
        Log.i(TAG,"finishTest 2");
        finishTest(resultCode, true);
    }


    private int requestCommand(int command) {
        // Sends the sub-command with a 4096-byte reply buffer and returns the service's result,
        // where -1 counts as failure. Only a successful REQUEST_3D_CHART reply is kept: it is
        // decoded and trimmed, which strips the unused zero bytes at the end. The returned count
        // minus one becomes mRequestLength; for example, 120 gives 119.
        byte[] rsp = new byte[4096];
        int res = SemCompat.request(mFpManager, REQUEST_VENDOR_GOODIX_CALIBRATION, null, rsp, command, null);
        Log.i(TAG, "request(" + REQUEST_VENDOR_GOODIX_CALIBRATION + ", " + command + ") returns " + res);

        if ((command == REQUEST_3D_CHART) && res != -1) {
            mResultString = new String(rsp).trim();
            Log.i(TAG, "mResultString = " + mResultString);

            mRequestLength = res;
            mRequestLength--;
            Log.i(TAG, "result length= " + mRequestLength);
        }

        return res;
    }
    private void checkSpecification() {
        // Passing needs a kept chart reply, a passing spec and a successful REQUEST_SAVE_DATA. If
        // the save fails, the code falls through to the failure path without sending
        // REQUEST_FT_EXIT. REQUEST_FT_EXIT is sent only when the spec fails.
        boolean isPass = false;

        if (mResultString != null) {
            isPass = checkSpec();
        }
        if (isPass) {
            int res = requestCommand(REQUEST_SAVE_DATA);
            if (res != -1) {
                /*
                 * Test ended normally: read the stored success time and record the finish date.
                 */
                successTime = getSuccessTimestamp();
                // The finish date is local time down to the minute, as yyyyMMddHHmm.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
                finish_date = formatter.format(new Date());

                Log.i(TAG, "Cal Data SAVE");
                Log.i(TAG, "[finish_date] : " + finish_date);

                /* Write the current time to the timestamp file */
                setSuccessTimestamp(System.currentTimeMillis());

                // Success shows the message and the Skip button and returns. The script is already
                // at its end, so nothing further is scheduled.
                mTxtMsgSuccess.setVisibility(View.VISIBLE);
                mBtnSkip.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            requestCommand(REQUEST_FT_EXIT);
        }

        Log.i(TAG, "Cal Data Not SAVE");

        mTxtMsgGuide.setText("");
        mTxtMsgFailure.setVisibility(View.VISIBLE);

        // The counts passed to the retry text are the new retry number and the limit. The first
        // failure shows "1 of 3" style values, the second shows 2, and the third reaches 3 and
        // ends the test.
        if (++mRetryCount < MAX_RETRY_COUNT) {
            // Show the guide for the failure reason
            if(mNoticeSentence !=null && !mNoticeSentence.contentEquals(""))
            {
                GuidePopupDialog();
            }
            if(mNeedToAdjustJigLocation) {
                mTxtMsgGuide.setText(String.format(getString(R.string.msg_need_to_retry_put_the_jig_in_the_rectangular_box_correctly), mRetryCount, MAX_RETRY_COUNT));
            } else {
                mTxtMsgGuide.setText(String.format(getString(R.string.msg_need_to_retry), mRetryCount, MAX_RETRY_COUNT));
            }
            mBtnStart.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
            Log.i(TAG, "[total count] fail");
            // A final failure reports the scan status, sensor type, finish date, cell info and
            // fail reason to the diag channel, then finishes with RESULT_CANCELED.
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("NORMAL_SCAN", NormalScan)
                    .putString("SENSOR_TYPE", sensor_type)
                    .putString("SUCC_TIME", finish_date)
                    .putString("New_cell_info",mNew_cell_info)
                    .putString("Fail_Reason",mFailReason));
            Log.i(TAG, "finishTest 3");
            finishTest(Activity.RESULT_CANCELED, true);
        }
    }
    /**
     * Parses the comma format. Every "Result," is removed, and the fields are read in groups of
     * four: name, min, max, value. Any trailing group of fewer than four fields is ignored. It
     * returns true when any item fails. For example, "Result,SNR,10,100,0.0" sets the jig flag,
     * fails because 0.0 is below 10, and appends "SNR : 10/100/0.0, ".
     */
    private boolean checkSpecVer1(StringBuilder reasonCode) {
        Log.i(TAG, "checkSpecVer1");
        String temp_str = mResultString.substring(0, mRequestLength);
        boolean ret = false;

        Log.i(TAG, "Result : " + temp_str);
        temp_str = temp_str.replace("Result,", "");
        String[] array = temp_str.split(",");
        for (int i = 0; i <= array.length - 4; i += 4) {
            String item_name = array[i];
            String min = array[i + 1];
            String max = array[i + 2];
            String val = array[i + 3];

            // For models containing this string, the minimum for Signal and for Flesh Touch Diff
            // is replaced before the check.
            if (Build.MODEL.contains("A525")) {
                if (item_name.contentEquals("Signal")) {
                    Log.i(TAG, "A525 checkSpec: " + item_name + "(100," + max + " - " + val + ")");
                    min = "100";
                } else if (item_name.contentEquals("Flesh Touch Diff")) {
                    Log.i(TAG, "A525 checkSpec: " + item_name + "(800," + max + " - " + val + ")");
                    min = "800";
                } else {
                    Log.i(TAG, "A525 checkSpec: " + item_name + "(" + min + "," + max + " - " + val + ")");
                }
            } else {
                Log.i(TAG, "checkSpec: " + item_name + "(" + min + "," + max + " - " + val + ")");
            }

            // Items with an empty minimum or maximum are not checked at all.
            if (min.length() != 0 && max.length() != 0) {
                if ("SNR".equals(item_name) && "0.0".equals(val)) {
                    mNeedToAdjustJigLocation = true;
                }

                if (!checkValIn(item_name, min, max, val)) {
                    reasonCode.append(item_name + " : " + min + "/" + max + "/" + val + ", ");
                    // Guide for the first failed item
                    if(ret !=true)
                        mNoticeSentence = popupGuide(item_name,val);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Parses the line format. Each line after the header is title;min;max;value. A line with fewer
     * than four fields throws, and checkSpec treats that as a failure. Like checkSpecVer1, it
     * returns true when any item fails.
     */
    private boolean checkSpecVer2(StringBuilder reasonCode) {
        Log.i(TAG, "checkSpecVer2");
        String temp_str = mResultString.substring(0, mRequestLength);
        boolean ret = false;

        Log.i(TAG, "Result : " + temp_str);

        String[] array = temp_str.split("\\n");
        // skip the column header
        for (int i = 1; i < array.length; i++) {
            String[] list = array[i].split(";");
            String title = list[0];
            String min = list[1];
            String max = list[2];
            String val = list[3];

            Log.i(TAG, "checkSpec: " + title + "(" + min + "," + max + " - " + val + ")");

            // Rows with "NA" limits are skipped, except a ReasonCode row with value 58. That row
            // goes on to checkValIn, where parsing "NA" fails, so it always counts as a failed
            // item.
            if ("NA".equals(min) || "NA".equals(max)) {
                Log.i(TAG, title + "(" + min + "," + max + " - " + val + ")");
                if(title.contentEquals("ReasonCode") && val.contentEquals("58"))
                {
                    Log.i(TAG, "name.contentEquals(\"ReasonCode\")&&val.contentEquals(\"58\")");
                }
                else
                {continue;}
            }

            if ("SNR".equals(title) && "0.0".equals(val)) {
                mNeedToAdjustJigLocation = true;
            }

            if (!checkValIn(title, min, max, val)) {
                Log.i(TAG, "checkValIn: " + title + "(" + min + "," + max + " - " + val + ")");
                reasonCode.append(title + " : " + min + "/" + max + "/" + val + ", ");
                // Guide for the first failed item, or for a reason code
                if(ret !=true || title.contentEquals("ReasonCode"))
                    mNoticeSentence = popupGuide(title,val);
                ret = true;
            }
        }
        return ret;
    }
    // Guide text for a failed calibration item
     private String popupGuide (String Itemname, String val){
        // Matching is checked in order: exact names first, case-insensitive, then substrings,
        // case-sensitive. Signal gets a separate guide only when its value is exactly "0.00". An
        // unmatched name yields "No guide", and models containing this string get a film-check
        // line added in front.
        String Guide ="";
        Log.i(TAG, "popupGuide: " + Itemname + "(" + val + ")");
        if(Itemname.contentEquals("ReasonCode") && val.contentEquals("58")) {Guide = getString(R.string.IDS_GOODIX_OPTICAL_FINGER_PRINT_REASONCODE_58); Log.i(TAG, "popupGuide: " + Guide);}
        else if(Itemname.equalsIgnoreCase("Signal")){
            if(val.equalsIgnoreCase("0.00")) Guide = getString(R.string.IDS_GOODIX_OPTICAL_FINGER_PRINT_SIGNAL_0);
            else if(!val.equalsIgnoreCase("0.00")) Guide = getString(R.string.IDS_GOODIX_OPTICAL_FINGER_PRINT_SNR);
            else {Log.i(TAG, "other  case checkSpec: " + Itemname); Guide = "";}}
        else if(Itemname.equalsIgnoreCase("T-Noise")||Itemname.equalsIgnoreCase("Dark T Noise")||Itemname.equalsIgnoreCase("Dark S Noise")) Guide = getString(R.string.IDS_GOODIX_OPTICAL_FINGER_PRINT_T_NOISE);
        else if(Itemname.equalsIgnoreCase("SNR")) Guide = getString(R.string.IDS_GOODIX_OPTICAL_FINGER_PRINT_SNR);
        else if(Itemname.equalsIgnoreCase("Scale")) Guide = getString(R.string.IDS_GOODIX_OPTICAL_FINGER_PRINT_SCALE);
        else if(Itemname.equalsIgnoreCase("Screen Struct Ratio")) Guide = getString(R.string.IDS_GOODIX_OPTICAL_FINGER_PRINT_SCREEN_STRUCT_RADIO);
        else if(Itemname.contains("Relative illuminance")) Guide = getString(R.string.IDS_GOODIX_OPTICAL_FINGER_PRINT_RELATIVE);
        else if(Itemname.contains("Cluster Number")||Itemname.contains("Bad Pixel")||Itemname.contains("Largest Bad Cluster")) Guide = getString(R.string.IDS_GOODIX_OPTICAL_FINGER_PRINT_BAD_PIXEL);
        else if(Itemname.contains("Shelter")) Guide = getString(R.string.IDS_GOODIX_OPTICAL_FINGER_PRINT_SHELTER);
        else if(Itemname.contains("Tilt Level")) Guide = getString(R.string.IDS_GOODIX_OPTICAL_FINGER_PRINT_TILT_LEVEL);
        else if(Itemname.contains("Flesh Touch Diff")) Guide = getString(R.string.IDS_GOODIX_OPTICAL_FINGER_PRINT_FLESH_TOUCH_DIFF);
        else if(Itemname.contains("Light Leak Ratio")) Guide = getString(R.string.IDS_GOODIX_OPTICAL_FINGER_PRINT_LIGHT_LEAK_RADIO);
        else {Guide = "No guide";Log.i(TAG, "Others" + Itemname);}
        if(Build.MODEL.contains("S721")){
             Guide = getString(R.string.IDS_GOODIX_OPTICAL_CHECK_FILM_FIRST) + "\n\n" + Guide;
        }
        return Guide;
    }

    private boolean checkSpec() {
        // The format is chosen by whether the reply starts with "Date". The version checks return
        // true on failure, so the result is negated at the end. Any exception, such as a reply
        // shorter than four characters or an mRequestLength past its end, counts as a failure and
        // leaves mFailReason unchanged.
        StringBuilder reasonCode = new StringBuilder();
        boolean ret = true;

        try {
            Log.i(TAG, "mResultString = " + mResultString);
            if (!mResultString.substring(0, 4).equals("Date")) {
                ret = checkSpecVer1(reasonCode);
            } else {
                ret = checkSpecVer2(reasonCode);
            }
            Log.i(TAG, "detail_result = " + reasonCode);

            if (ret) {
                Log.e(TAG, "checkSpec: ------------------- FAILED TO CALIBRATION -------------------");
                mFailReason = reasonCode.toString();
            } else {
                mFailReason = "PASS";
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = true;
        }

        return !ret;
    }

    /**
     * Both bounds are inclusive, and any field that does not parse as a float fails. With min 10
     * and max 100, a value of 100 passes and 100.1 fails.
     */
    private boolean checkValIn(String item, String min, String max, String value) {
        try {
            float min_f = Float.parseFloat(min);
            float max_f = Float.parseFloat(max);
            float val_f = Float.parseFloat(value);

            if (val_f < min_f || val_f > max_f) {
                Log.e(TAG, "checkSpec: out of spec");
                return false;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "checkSpec: not number format");
            return false;
        }
        return true;
    }

    /**
     * Adds two square overlay windows centred on the sensor rectangle: the outer one is 23 mm and
     * the inner one 15 mm. With a sensor spanning x 500 to 700 and an outer size of 300 px, lp.x
     * is 600 - 150 = 450. Both windows are not focusable and not touchable, so touches reach the
     * buttons beneath them.
     */
    private void setGuideLine(boolean show) {
        if (show) {
            Rect rect = SemCompat.semGetSensorAreaInDisplay(mFpManager);
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 23, mDisplayMetrics);
            int in_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 15, mDisplayMetrics);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    2036,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT
            );

            // Allowing the short-edge cutout keeps the window coordinates in the same full-display
            // space as the sensor rectangle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            lp.gravity = Gravity.START | Gravity.TOP;

            lp.x = (rect.left + rect.right) / 2 - size / 2;
            lp.y = (rect.top + rect.bottom) / 2 - size / 2;
            lp.width = size;
            lp.height = size;

            mViewOuterGuideBox = new View(this);
            mViewOuterGuideBox.setBackgroundResource(R.drawable.white_rect);
            mWindowManager.addView(mViewOuterGuideBox, lp);

            // The same LayoutParams object is resized for the inner box after the outer box has
            // been added.
            lp.x = (rect.left + rect.right) / 2 - in_size / 2;
            lp.y = (rect.top + rect.bottom) / 2 - in_size / 2;
            lp.width = in_size;
            lp.height = in_size;

            mViewInnerGuideBox = new View(this);
            mViewInnerGuideBox.setBackgroundResource(R.drawable.white_rect);
            mWindowManager.addView(mViewInnerGuideBox, lp);
        } else {
            // The null checks make hiding repeatable. onPause calls it even when no boxes are
            // shown.
            if (mViewOuterGuideBox != null) {
                mWindowManager.removeView(mViewOuterGuideBox);
                mViewOuterGuideBox = null;
            }

            if (mViewInnerGuideBox != null) {
                mWindowManager.removeView(mViewInnerGuideBox);
                mViewInnerGuideBox = null;
            }
        }
    }

    private void setLightSource(int arg) {
        if (mFpManager == null) {
            return;
        }

        // Without a second color, any non-zero level becomes 1; with one, levels such as 2 pass
        // through unchanged.
        if (mIsExistSecondColor || arg == BRIGHTNESS_OFF) {
            ;
        } else {
            arg = BRIGHTNESS_ON;
        }

        // Up to API Q, the mask view is removed before the light-off request and added after a
        // light-on request. mFpMaskToken tracks whether it is present.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if ((mFpMaskToken != null) && (arg == BRIGHTNESS_OFF)) {
                SemCompat.semRemoveMaskView(mFpManager, mFpMaskToken);
                mFpMaskToken = null;
            }
        }

        SemCompat.request(mFpManager, REQUEST_OPTICAL_CALIBRATION, null, null, arg, null);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if ((mFpMaskToken == null) && (arg != BRIGHTNESS_OFF)) {
                mFpMaskToken = SemCompat.semAddMaskView(mFpManager);
            }
        }
    }

    private void readBrightnessInfo() {
        if (mFpManager == null) {
            Log.e(TAG, "Failed to readBrightnessInfo");
            return;
        }

        // The reply is decoded only up to the returned byte count and split on commas. It is
        // expected to hold at least two integer fields: high first, then low.
        byte[] res = new byte[2048];
        int bytes = SemCompat.request(mFpManager, REQUEST_GET_BRIGHTNESS, null, res, 0, null);

        if (bytes <= 0) {
            Log.e(TAG, "Failed to readBrightnessInfo");
            return;
        }

        String[] bright_str_array = new String(res, 0, bytes).split(",");

        mBrightnessHigh = getParams(bright_str_array, 1);
        mBrightnessLow = getParams(bright_str_array, 2);
        mIsExistSecondColor = bright_str_array.length >= 5 ? true : false;
        // A low value of 0 or less means CMD_SET_BRIGHT never selects a low brightness.
        mIsNeedToUseLowBrightness = (mBrightnessLow > 0) ? true : false;
        Log.i(TAG, "readBrightnessInfo() high=" + mBrightnessHigh + ", low=" + mBrightnessLow);

    }

    private int getParams(String[] params, int num) {
        // num is 1-based, so 1 reads the first field.
        return Integer.valueOf(params[num-1]);
    }

    private void setBrightness(int nit) {
        // Nits go through getBrightnessCorrespondingToNits, and a negative value becomes -1. A
        // value equal to mBrightnessLow is replaced by 145. When high equals low, the high setting
        // is therefore written as 145 too. The result is truncated to an int before it is written.
        float brightness = nit >= 0 ? getBrightnessCorrespondingToNits(nit) : -1.0f;

        if (nit == mBrightnessLow) {
            brightness = 145;
        }
        String strBrightness = Integer.toString((int) brightness);
        Log.i(TAG, "setBrightness(" + nit + " nit) brightness=" + brightness);
        writeFile(new File(BRIGHTNESS_PATH_SET), strBrightness.getBytes());
    }

    private long getSuccessTimestamp(){
        // Returns -1 when the file is missing or empty, or when its trimmed text is not a decimal
        // long.
        long successTime = -1;

        byte[] rawTimeStr = readFile(FILE_CALIBRATION_RESULT);
        if (rawTimeStr != null) {
            String timeStr = new String(rawTimeStr).trim();
            Log.i(TAG, "SuccessTime =" + timeStr);

            try{
                successTime = Long.parseLong(timeStr, 10);
            }catch(NumberFormatException e){
                successTime = -1;
            }
        }
        return successTime;
    }

    private void setSuccessTimestamp(long timestamp) {
        // -1 deletes the timestamp file. Any other value overwrites the file with its decimal
        // text.
        if (timestamp == -1) {
            if (FILE_CALIBRATION_RESULT.exists() && !FILE_CALIBRATION_RESULT.delete()) {
                Log.e(TAG, "Failed to calibration timestamp file.");
            }
        } else {
            String ts = Long.toString(timestamp);
            writeFile(FILE_CALIBRATION_RESULT, ts.getBytes());
        }
    }

    private float getBrightnessCorrespondingToNits(int nits){
        // Both Exception and Error are caught, so a missing manager method at runtime also falls
        // back. Any result of zero or below is replaced with DEFAULT_MAX_BRIGHTNESS.
        float brightness = 0.0f;
        int defBrightness = DEFAULT_MAX_BRIGHTNESS;
        SemDisplaySolutionManager manager = getApplicationContext().getSystemService(SemDisplaySolutionManager.class);
        if (manager != null){
            try {
                brightness = manager.getFingerPrintBacklightValue(nits);
            } catch (Exception e){
                e.printStackTrace();
            } catch (Error err){
                err.printStackTrace();
            }
        }
        if (brightness <= 0.0f){
            Log.w(TAG, "getBrightnessCorrespondingToNits: use default value, " + brightness);
            brightness = defBrightness;
        }
        return brightness;
    }

    public static byte[] readFile(File file) {
        // Reads with one read call into a buffer the size of the file. It returns null for a null
        // or missing file or when the read reports end of stream. On an IOException the exception
        // is logged and the buffer is returned as it stands, or null if opening failed.
        if (file == null || !file.exists()) {
            return null;
        }

        byte[] bytes = null;

        try (FileInputStream fis = new FileInputStream(file)) {
            bytes = new byte[(int) file.length()];
            int length = fis.read(bytes);
            if (length < 0) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    private void writeFile(File file, byte[] data) {
        // Replaces the file's contents. An IOException is only logged, so callers cannot tell the
        // write failed.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void finishTest(int retCode, boolean finish) {
        // The intent is only the result data carrying the extras; it is not started here.
        Intent intent = new Intent(this, MobileDoctor_Manual_OpticalFingerPrintCal.class);
        intent.putExtra("successTime", finish_date);
        intent.putExtra("NormalScan", NormalScan);
        intent.putExtra("New_cell_info", mNew_cell_info);
        intent.putExtra("Fail_Reason", mFailReason);
         if(retCode == Activity.RESULT_CANCELED)
        {
            Log.i(TAG,"Result canceled");
        }
        else
        {
            Log.i(TAG,"Result OK");
        }

		// The screen mode is restored before setResult and finish, and only when onCreate changed
		// it.
		if (mIsDisplayModeChanged){
			if(isNeedScreenModeChangeModel())
                updateScreenModeToVivid(false);
		}

        setResult(retCode, intent);
        Log.i(TAG,"setResult finger");
        finish();
    }
    /**
     * Shows mNoticeSentence in a dialog that cannot be cancelled and has only an OK button. Any
     * exception while building it is logged.
     */
    private void GuidePopupDialog() {
          try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(mNoticeSentence).setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick (DialogInterface dialog, int id) {
                                    Log.i(TAG, "Finger Print Cal Notice Popup");
                                    dialog.dismiss();
                                }
                            }
                    );
            if (!isFinishing()) {
                AlertDialog alert = builder.create();
                alert.setTitle("Notification");
                alert.show();
            }
        }catch(Exception e)
        {
            Log.e(TAG, "Exception");
        }
    }

    /**
     * Only ever holds "Scan_ok". It is sent as the NormalScan extra and in the failure diag
     * message.
     */
    private String NormalScan = "Scan_ok";
    /**
     * The result text is given the value valid_percent + "/" + reason, which is "0/" for both
     * callers below.
     */
    private void setGdResult(Defines.ResultType resultType, Long valid_percent, String reason) {
        GdResultTxt gdResultTxt = new GdResultTxt("DA", "FingerprintCalOpt", Utils.getResultString(resultType));
        gdResultTxt.addValue("FpOptCal_Value", valid_percent + "/" + reason);

        setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        Defines.ResultType resultType = Defines.ResultType.NA;
        setGdResult(resultType, 0L, "");
    }


    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int exitCode) {
        setGdResult(resultType, 0L, "");
    }

	/**
	 * true writes automatic mode 1 and the vivid mode to settings, sets display color 1 and
	 * applies vivid mode. false writes 0 and the natural mode, sets display color 0 and applies
	 * mode 0. mMdnieManager must be non-null, which holds because both callers check it first.
	 */
	void updateScreenModeToVivid(boolean isVivid){

		if (isVivid){
			putIntDb(DB_SCREEN_MODE_AUTOMATIC_SETTING, false, 1);
			putIntDb(DB_SCREEN_MODE_SETTING, false, SCREEN_MODE_VIVID);

            setDisplayColor(1);
            mMdnieManager.setScreenMode(SCREEN_MODE_VIVID);

		}else{
			putIntDb(DB_SCREEN_MODE_AUTOMATIC_SETTING, false, 0);
			putIntDb(DB_SCREEN_MODE_SETTING, false, SCREEN_MODE_NATURAL);

            setDisplayColor(0);
            mMdnieManager.setScreenMode(0);
		}
	}

	private void setDisplayColor(int mode){

		IBinder wm = null;

		try {
			wm = ServiceManager.getService("window");
			final IWindowManager windowManager = IWindowManager.Stub.asInterface(wm);
		} catch (Exception e) {
			Log.e(TAG, "Failed to set display color to system properties", e);
		}

		// The mode is written after the interface token and sent with transaction code 1023, flags
		// 0 and no reply parcel. The parcel is recycled in finally whether or not the call
		// succeeds.
		final IBinder fswm = ServiceManager.getService("SurfaceFlinger");
		if (fswm != null) {
			Parcel data = Parcel.obtain();
			data.writeInterfaceToken("android.ui.ISurfaceComposer");
			data.writeInt(mode);
			try {
				fswm.transact(1023, data, null, 0);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to set display color", e);
			} finally {
				data.recycle();
			}
		}
	}

    boolean isEnableVividMode() {
        // Missing settings default to automatic 1 and vivid, so a device without these entries
        // counts as already vivid and is not changed. It returns true only for automatic 1
        // together with mode 4.
        int mode = getIntDb(DB_SCREEN_MODE_AUTOMATIC_SETTING, false, 1);
        int screenMode = getIntDb(DB_SCREEN_MODE_SETTING, false, SCREEN_MODE_VIVID);

        Log.i(TAG, "isEnableVividMode: adaptiveValue = "+mode+", "+screenMode);

        return (mode == 1) && (screenMode == SCREEN_MODE_VIVID);
    }

    public void putIntDb(String key, boolean secure, int value) {
        // secure selects Settings.Secure rather than Settings.System. Any exception is only
        // logged.
        ContentResolver cr = getApplicationContext().getContentResolver();
        try {
            if (secure){
                Settings.Secure.putInt(cr, key, value);
            } else {
                Settings.System.putInt(cr, key, value);
            }
        } catch (Exception e) {
            Log.w(TAG, "putIntDb: " + e.getMessage());
        }
    }
    public int getIntDb(String key, boolean secure, int defaultValue) {
        // Returns defaultValue when the key is missing or the read throws.
        ContentResolver cr = getApplicationContext().getContentResolver();
        int ret = defaultValue;
        try {
            if (secure){
                ret = Settings.Secure.getInt(cr, key, defaultValue);
            } else {
                ret = Settings.System.getInt(cr, key, defaultValue);
            }
        } catch (Exception e) {
            Log.w(TAG, "getIntDb: " + e.getMessage());
        }
        return ret;
    }

    public boolean isNeedScreenModeChangeModel() {
        // The models that get the vivid screen mode in onCreate and have it restored in
        // finishTest.
        return Build.MODEL.contains("SM-A346") || Build.MODEL.contains("SM-A546") || Build.MODEL.contains("SM-S711");
    }
}
