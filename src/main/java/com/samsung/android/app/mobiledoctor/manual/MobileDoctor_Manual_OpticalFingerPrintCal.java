/*
 * Calibrates an optical fingerprint sensor as a manual diagnostic step and reports the outcome as
 * pass, fail, NA, NS or user skip. onCreate decides whether the test applies. It then either
 * builds its own calibration screen or starts a separate activity, whose outcome returns through
 * onActivityResult. The in-activity path is a state machine on mHandler. Each script is first
 * prepared on screen (text, sensor mask, guide boxes, Next button), then run on a worker thread,
 * and its return value picks the next script or the spec check. Every final result goes out as a
 * TEST_RESULT notification and through setGdResult, which finishes the activity.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.Context;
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
import android.os.Message;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.statusbar.IStatusBarService;
import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.bio.fingerprint.SemFingerprintManager;
import com.samsung.gdproxy.SEPVerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import com.samsung.android.compat.SemCompat;

  @DiagnosticsUnitAnno(
	         DiagCode = "DA7",
	 		DiagType = DiagType.MANUAL,
	 		Repair = true,
	 		DiagOrder = 10000,
	 		OTPRequired = true)

public class MobileDoctor_Manual_OpticalFingerPrintCal extends MobileDoctorBaseActivity {
    private static final String TAG = MobileDoctor_Manual_OpticalFingerPrintCal.class.getSimpleName();

    /**
     * Request type passed by runCommand to every SemCompat.request call; the script id itself
     * travels in the integer argument.
     */
    public static final int SEM_REQUEST_VENDOR_EGIS_CALIBRATION = 23;

    public static final String STATUS_BAR_SERVICE = "statusbar";

    /**
     * Handler message codes. A normal run goes START_TEST, RUN of the init script, FINISH, then
     * READY for each box step, RUN after the Next button and FINISH again. After the chart step,
     * one of the three SET_RESULT messages is posted.
     */
    private static final int MSG_INIT_TEST = 0;
    private static final int MSG_START_TEST = 100;
    private static final int MSG_READY_COMMAND = 101;
    private static final int MSG_RUN_COMMAND = 102;
    private static final int MSG_FINISH_COMMAND = 103;
    private static final int MSG_STOP_TEST = 104;
    private static final int MSG_SET_RESULT_AS_SUCCESS = 105;
    private static final int MSG_SET_RESULT_AS_FAILURE = 106;
    private static final int MSG_SET_RESULT_AS_RETRY = 107;

    // Calibration script ids passed to the fingerprint vendor request
    private static final int REQUEST_SNR1_INIT_SCRIPT_ID = 1003; // SNR - Init
    private static final int REQUEST_SNR_WKBOX_ON_SCRIPT_ID = 1005; // SNR - White Box On
    private static final int REQUEST_SNR_BKBOX_ON_SCRIPT_ID = 1006; // SNR - Black Box On
    private static final int REQUEST_SNR_CHART_ON_SCRIPT_ID = 1007; // SNR - Chart On
    /**
     * The two uninit scripts are run only from checkSpecification: 1008 after a passing spec check
     * and 1009 once the retry limit is reached. finishCommand answers either one with
     * MSG_STOP_TEST.
     */
    private static final int REQUEST_SNR_UNINIT_SCRIPT_ID = 1008; // SNR - Uninit for Good Result :
                                                                  // Save
                                                                  // Calibration Result
    private static final int REQUEST_SNR_UNINIT_WITHOUT_SAVE_EFS_SCRIPT_ID = 1009; // SNR - Uninit for Bad
                                                                                   // Result : Without Save Calibration
                                                                                   // Result

    private static final int JIG_OUTER_SIZE_MM = 22; // mm
    /**
     * Side lengths of the square guide boxes drawn around the sensor. createGuideBox adds 1 mm to
     * each, and the inner box is drawn only when SEM_FIRST_SDK_INT is 33 or higher.
     */
    private static final int JIG_INNER_SIZE_MM = 14; // mm

    /**
     * checkSpecification pre-increments mRetryCount before comparing, so failed attempts count 1
     * (retry), 2 (retry), 3 (fail). Only the Start button resets the counter to 0.
     */
    private static final int MAX_RETRY_COUNT = 3;

    private Intent intent;
    private Handler mMenuHandler = new Handler();
    boolean isMenu = false;
    /**
     * Sensor type read from SemFingerprintManager in onCreate. It stays -1 on the legacy branch,
     * and that is the value fpTypeCheck then receives.
     */
    private int bSupport = -1;
    private Context mContext;
    private WindowManager mWindowManager;

    private FingerprintManager mFpManager;
    /**
     * Token returned by semAddMaskView; non-null means a mask is on screen. showMask adds a mask
     * only while this is null and hideMask clears it, so at most one token is held.
     */
    private IBinder mMaskToken = null;
    private DisplayMetrics mDisplayMetrics;

    /**
     * Guide-box windows added to the WindowManager by showMask. hideMask detaches them and empties
     * the list whenever a command finishes and on pause.
     */
    private List<View> mViewGuideBoxes = new ArrayList<View>();

    /**
     * Script id the Next button will run. 0 means nothing is pending. REQUEST_SNR1_INIT_SCRIPT_ID,
     * set after a failed attempt, makes Next restart the whole sequence through startTest.
     */
    private int mNextCommand = 0;
    private int mRetryCount = 0;
    /**
     * Set by onResume's recent-success check or by the success message. It decides whether the
     * success view offers Skip, which records the pass, or Reboot.
     */
    private boolean mAlreadySuccess = false;
    /**
     * Set when a parsed SNR value is exactly "0.0"; it switches the retry text to ask for the jig
     * to be placed inside the box. Only startTest clears it.
     */
    private boolean mNeedToAdjustJigLocation = false;
    /**
     * Guide text for the first out-of-range item of the last parsed result. It is shown as a popup
     * when an attempt is retried.
     */
    private String mNoticeSentence = null;


    /**
     * Output buffer of the running script. Each runCommand worker replaces it with a fresh
     * 2048-byte array, and it is decoded as text only after the chart step.
     */
    private byte[] mBuff = null;
    /**
     * Text result of the chart step. It is null after startTest and stays null when a step fails
     * before the chart, which makes checkSpecification count the attempt as failed.
     */
    private String mResultString = null;
    private TextView mTxtMsgGuide, mTxtMsgSuccess, mTxtMsgFailure;
    private Button mBtnStart, mBtnNext, mBtnReboot, mBtnSkip;

    private String mTotalResult;
    /**
     * NormalScan and successTime go into every setGdResult call as the "FpOptCal_Value" pair
     * passTime/normalScan. checkSpec_v1 sets NormalScan to "CJIG" on a zero SNR, and
     * onActivityResult overwrites it with the value returned by the delegate activity.
     */
    private String NormalScan = "None";
    private long successTime = 0;
    /**
     * Sent as SUCC_TIME. onResume fills it with the current time to the minute; onActivityResult
     * replaces it with the delegate's "successTime" extra.
     */
    private String finish_date = "None";
    /**
     * Takes vendorChk's result when both sysfs reads return text, and is sent as SENSOR_TYPE.
     */
    private String sensor_type = "None";

    /**
     * Result format chosen by the last checkSpec call: 1 for the fixed CSV table, 2 for "Result"
     * groups, 3 for "Date" lines. popupGuide uses it to pick the signal/noise text.
     */
    private int mCheckSpeck_ver = 0;
    private String mNeedCal = "None";
    private String mNew_cell_info = "None";
    /**
     * Sent as DETAILS: either "PASS" or the failing items written as name : min/max/value.
     */
    private String mResultDetail = "None";
    /**
     * Becomes true once the re-register notice popup has been confirmed. This lets the second PASS
     * call in setGdResult go through to finish.
     */
    private boolean isCheckPopUp = false;

    /**
     * Bound to the main thread that creates the activity, so every UI change and every step of the
     * command state machine runs there. Only the vendor request itself runs on runCommand's worker
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage(" + msg.what + ", " + msg.arg1 + ", " + msg.arg2 + ", " + msg.obj + ")");
            switch (msg.what) {
                case MSG_INIT_TEST:
                    // MSG_INIT_TEST only forwards to MSG_START_TEST.
                    mHandler.sendEmptyMessage(MSG_START_TEST);
                    break;

                case MSG_START_TEST:
                    // When start button clicked, initialize view
                    String sensorInfo = SemCompat.semGetSensorInfo(mFpManager);
                    Log.i(TAG, "sensorInfo : " + sensorInfo);
                    mTxtMsgGuide.setText("");
                    mTxtMsgSuccess.setVisibility(View.GONE);
                    mTxtMsgFailure.setVisibility(View.GONE);
                    mBtnReboot.setVisibility(View.GONE);
                    mBtnSkip.setVisibility(View.GONE);
                    // startTest queues the init script. The Start button is hidden afterwards so
                    // it is not pressed again in the middle of a run.
                    startTest();
                    mBtnStart.setVisibility(View.GONE);
                    break;

                case MSG_READY_COMMAND:
                    readyCommand(msg.arg1);
                    break;

                case MSG_RUN_COMMAND:
                    runCommand(msg.arg1);
                    break;

                case MSG_FINISH_COMMAND:
                    finishCommand(msg.arg1, msg.arg2);
                    break;

                case MSG_STOP_TEST:
                    stopTest();
                    break;

                case MSG_SET_RESULT_AS_SUCCESS:
                    // Posted by checkSpecification after a pass, or by onResume for a recent
                    // stored pass. No result is reported here; the pass is reported only when Skip
                    // is clicked.
                    mTxtMsgSuccess.setVisibility(View.VISIBLE);
                    // Holds the main thread for one second while the success text is shown, before
                    // the buttons change.
                    SystemClock.sleep(1000);
                    boolean mTZLock = false;
                    // calHistoryCheck returns true as written, so mAlreadySuccess is set here and
                    // this path shows the Skip button.
                    if( calHistoryCheck() ){
                        mTZLock = true;}
                    if (mTZLock) {
                        mAlreadySuccess = true;
                    }
                    if (mAlreadySuccess) {
                        mTxtMsgGuide.setText("");
                        mBtnStart.setVisibility(View.GONE);
                        mBtnSkip.setVisibility(View.VISIBLE);
                    } else {
                        mBtnReboot.setVisibility(View.VISIBLE);
                    }
                    break;

                case MSG_SET_RESULT_AS_FAILURE:
                    Log.i(TAG, "[total count] fail");
                    mTxtMsgFailure.setVisibility(View.VISIBLE);
                    // Failure is final: the notification and setGdResult(FAIL) end the activity.
                    // checkSpecification has already queued the uninit-without-save script ahead
                    // of this message.
                    mTotalResult = "fail";

                    sendMsg("FAIL");
                    setGdResult(Defines.ResultType.FAIL, successTime, NormalScan);
                    break;

                case MSG_SET_RESULT_AS_RETRY:
                    // Resetting mNextCommand to the init id makes the next Next click call
                    // startTest, so a retry repeats the whole sequence from the init script. The
                    // guide text is formatted with mRetryCount and MAX_RETRY_COUNT, for example 1
                    // and 3 after the first failure.
                    mNextCommand = REQUEST_SNR1_INIT_SCRIPT_ID;
                    if (mNeedToAdjustJigLocation) {
                        mTxtMsgGuide.setText(String
                                .format(getString(R.string.msg_need_to_retry_put_the_jig_in_the_rectangular_box_correctly),
                                        mRetryCount, MAX_RETRY_COUNT));
                    } else {
                        mTxtMsgGuide.setText(String.format(getString(R.string.msg_need_to_retry), mRetryCount, MAX_RETRY_COUNT));
                    }
                    mBtnNext.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Shared click listener for the four buttons of the calibration layout; egisCmd attaches it.
     */
    View.OnClickListener fpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "onClick: view=" + v);
            if (v == mBtnStart) {
                // Start begins a fresh run with the full retry budget, while retries started with
                // Next keep the current count.
                mRetryCount = 0;
                mHandler.sendEmptyMessage(MSG_START_TEST);
            } else if (v == mBtnNext) {
                // Next either restarts the sequence after a failed attempt or runs the script
                // readyCommand stored in mNextCommand. The wait text stays until finishCommand
                // clears it.
                if (mNextCommand == REQUEST_SNR1_INIT_SCRIPT_ID) {
                    startTest();
                } else if (mNextCommand != 0) {
                    requestCommand(mNextCommand, true);
                }
                mTxtMsgGuide.setText(R.string.auto_camera_wait_loading);
                mBtnNext.setVisibility(View.GONE);
            } else if (v == mBtnReboot) {
                Log.i(TAG, "BroadcastReceiver : ACTION_REBOOT");
                // Reboot asks the system to restart through a broadcast and tells the diagnostics
                // host with a REBOOT notification. No activity result is set on this path.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.REBOOT");
                intent.putExtra("nowait", 1);
                intent.putExtra("interval", 1);
                intent.putExtra("window", 0);
                sendBroadcast(intent);

                GDNotiBundle noti = new GDNotiBundle("REBOOT");
                sendDiagMessage(noti);

            } else if (v == mBtnSkip) {
                Toast.makeText(MobileDoctor_Manual_OpticalFingerPrintCal.this, R.string.pass, Toast.LENGTH_SHORT).show();
                Log.i(TAG, "[total count] pass");
                mTotalResult = "pass";
                // Before the pass is reported, the panel cell id is copied into the biometrics
                // meta file and read back. The read-back value becomes CELL_ID in the
                // notification. Errors are only printed, so the pass is reported either way.
                try {
                    String cell_info = Utils.readOneLine("/sys/class/lcd/panel/cell_id");
                    Log.i(TAG, "cell_info : " + cell_info);
                    Utils.write("/efs/biometrics/meta/cell_id", cell_info);

                    mNew_cell_info = Utils.readOneLine("/efs/biometrics/meta/cell_id");
                    Log.i(TAG,
                            "new_cell_info : " + cell_info.equals(mNew_cell_info)
                            + " " + mNew_cell_info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendMsg("PASS");
                setGdResult(Defines.ResultType.PASS, successTime, NormalScan);

            }
        }
    };

    /**
     * Sends a TEST_RESULT notification with the given STATUS plus sensor type, time, detail and
     * cell id, read from the fields at call time. Callers run this before setGdResult, so those
     * fields must already be filled.
     */
    private void sendMsg(String Status) {
        GDNotiBundle forSyntho = new GDNotiBundle("TEST_RESULT").putString("STATUS", Status)
                .putString("SENSOR_TYPE", sensor_type)
                .putString("SUCC_TIME", finish_date)
                .putString("DETAILS", mResultDetail)
                .putString("CELL_ID", mNew_cell_info);
        Log.i(TAG, "[sendMsg] "+ Status +  forSyntho.toJsonString());
        sendDiagMessage(forSyntho);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Base-class handling can end onCreate early, in which case none of the fields below are
        // set.
        if (handleOnCreate()) {
            return;
        }

        mContext = this;
        mNoticeSentence = "";
        mCheckSpeck_ver = 0;

        // Timestamp file of the last successful in-activity calibration, kept in the app's private
        // files directory. onResume reads it and checkSpecification writes it.
        FILE_CALIBRATION_RESULT = new File(getFilesDir(), "fingerprint_calibration");
        Log.i(TAG, "Cal Result Path : " + FILE_CALIBRATION_RESULT);

        // failure popup setting
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL);

        // The applicability checks run in order and each one ends the test. An excepted diag code
        // gives NA; no fingerprint, or a model that is not optical, gives NS; only after both are
        // vendor paths considered.
        if(isExceptedTest(getDiagCode())) {
            Log.i(TAG, "[total count] na");
            mTotalResult = "na";
            sendMsg("Excepted");
            setGdResult(Defines.ResultType.NA, successTime, NormalScan);

        } else if(!(DeviceInfoManager.mFingerPrint&&Common.isOpticalFPModels(mContext))) {
            Log.i(TAG, "[total count] NS");
            sendMsg("NS FingerPrint");
            setGdResult(Defines.ResultType.NS, successTime, NormalScan);

        } else {
            mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                mFpManager = (FingerprintManager)getSystemService(Context.FINGERPRINT_SERVICE);
            }

            // Applies only when the caller passed a selected-parts list. For one model string, if
            // the list names INT but not PBA, DSP or OPT, the sensor is asked whether calibration
            // is needed. mFpManager must already be fetched here because isNeedCal queries it.
            // Only the answer "false" ends the test as NS; "true", "NoField", "NoSensorInfo" and
            // "NA" all continue.
            if( getIntent().getExtras() != null ){
                String selctedParts = getIntent().getExtras().getString("SELECTED_PARTS_LIST");
                Log.i(TAG, "selctedParts : " + selctedParts);

                if( (Build.MODEL.contains("S721"))
                                     && !(selctedParts.contains("PBA"))
                                     && !(selctedParts.contains("DSP"))
                                     && !(selctedParts.contains("OPT"))
                                     && (selctedParts.contains("INT"))
                                     ){

                    String needCal = isNeedCal();
                    if("false".equals(needCal)){
                      Log.i(TAG, "No need Cal [total count] NS");
                      sendMsg("NoNeedCal");
                      setGdResult(Defines.ResultType.NS, successTime, NormalScan);
                     return;
                    } else {Log.i(TAG, "Needed Cal.");}
                }
            }

            // From API version 2801 on, the sensor type from SemFingerprintManager selects the
            // vendor path. Below that version only the legacy type check runs, and it ends the
            // test only for a touch or swipe sensor or when no fingerprint is present.
            int directReturnInt = SEPVerManager.getSEPApiVer();
            if(directReturnInt >= 2801) {
                bSupport = SemFingerprintManager.createInstance(getApplicationContext()).getCharacteristics().getSensorType();
                Log.i(TAG, "SEPApiVer SENSOR_TYPE : " + bSupport);
                // sensor type 2 is the optical sensor
                if(bSupport == 2){
                    // --------------------------------------- vendor branch ---------------------------------
                    if("EGIS".equals(vendorChk())){
                        egisCmd();
                    } else if("GDIX".equals(vendorChk())){
                        gdixCmd();
                    } else {
                        Log.i(TAG, "Invalid vendor: " + vendorChk());
                    }
                    // -------------------------------------------------------------------
                }else {// Other sensor types
                    Log.i(TAG, "Not Support OpticalFingerPrint feature - N/A");
                    Log.i(TAG, "[total count] na");
                    mTotalResult = "na";
                    sendMsg("Not OpticalSensor");
                    setGdResult(Defines.ResultType.NA, successTime, NormalScan);
                }

            } else  { // legacy SEP
                // bSupport is still -1 on this branch, so fpTypeCheck skips its shortcut and asks
                // the legacy manager by reflection.
                String fingerPrintType = fpTypeCheck(bSupport);
                if( !(DeviceInfoManager.mFingerPrint) || (fingerPrintType == "Touch") || (fingerPrintType == "Swipe") ){
                    Log.i(TAG, "[Legacy]Not Support OpticalFingerPrint feature - N/A");
                    Log.i(TAG, "[total count] na");
                    mTotalResult = "na";
                    sendMsg("[Legacy]NS FingerPrint");
                    setGdResult(Defines.ResultType.NA, successTime, NormalScan);
                }
            }

        }
    }//OnCreate

    /**
     * Reads the "Calibration : " field of the sensor info text, taking the value up to the next
     * newline and trimming it. Text "...Calibration : 0\nX" returns "false", and any other value
     * returns "true". A missing field gives "NoField", null info gives "NoSensorInfo", and an
     * exception gives "NA" while setting mNeedCal to "exception".
     */
    private String isNeedCal(){
        Log.i(TAG, "isNeedCal()");
        String retV = "false";
         try{
              String sensorInfo = SemCompat.semGetSensorInfo(mFpManager);
              Log.i(TAG, "sensorInfo : " + sensorInfo);
              if(sensorInfo != null){
                 if(sensorInfo.contains("Calibration : ")){
                    String needCal = sensorInfo.split("Calibration : ")[1].split("\n")[0].trim();
                    Log.i(TAG, "needCal : " + needCal);
                    if("0".equals(needCal)){ retV = "false"; } else { retV = "true"; }
                 } else { retV = "NoField"; }
              } else { retV = "NoSensorInfo"; }
             } catch(Exception e){
                  Log.i(TAG, "Handled Exception : " + e);
                  mNeedCal = "exception";
                  retV = "NA";
             }
             Log.i(TAG, "retV : " + retV);
        return retV;
    }


    private void egisCmd(){
        Log.i(TAG, "egisCmd Start ");
                // The calibration layout is inflated only on this path, so the text and button
                // fields stay null on every other path.
                setContentView(R.layout.activity_optical_sensor_calibration);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                mTxtMsgGuide = (TextView)findViewById(R.id.txtResultGuide);
                mTxtMsgSuccess = (TextView)findViewById(R.id.txtResultSuccess);
                mTxtMsgFailure = (TextView)findViewById(R.id.txtResultFailure);

                mBtnStart = (Button)findViewById(R.id.btnStart);
                mBtnStart.setOnClickListener(fpListener);
                mBtnNext = (Button)findViewById(R.id.btnNext);
                mBtnNext.setOnClickListener(fpListener);
                mBtnReboot = (Button)findViewById(R.id.btnReboot);
                mBtnReboot.setOnClickListener(fpListener);
                mBtnSkip = (Button)findViewById(R.id.btnSkip);
                mBtnSkip.setOnClickListener(fpListener);

                // mWindowManager and mFpManager are fetched again here, the same way onCreate
                // fetched them.
                mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                    mFpManager = (FingerprintManager)getSystemService(Context.FINGERPRINT_SERVICE);
                }

                // Without a fingerprint service the test fails at once through
                // MSG_SET_RESULT_AS_FAILURE. Otherwise nothing starts until the Start button is
                // pressed or onResume finds a recent pass.
                if (mFpManager == null) {
                    mBtnStart.setVisibility(View.GONE);
                    mTxtMsgGuide.setText(R.string.msg_no_fingerprint_service);
                    Log.i(TAG, "Failure 2");
                    mHandler.sendEmptyMessage(MSG_SET_RESULT_AS_FAILURE);
                }

                // createGuideBox needs these metrics to convert millimetres to pixels.
                mDisplayMetrics = getResources().getDisplayMetrics();
    }

    /**
     * Hands the whole calibration to a separate activity with request code 0. Its outcome comes
     * back through onActivityResult, which reports the result.
     */
    private void gdixCmd(){
                  Log.i(TAG, "gdixCmd Start ");
                  Intent intent =new Intent();
                  intent.setClass(MobileDoctor_Manual_OpticalFingerPrintCal.this, MobileDoctor_Manual_OpticalFingerPrintCal_Goodix.class);
                  startActivityForResult(intent, 0);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // As in onCreate, base-class handling can stop here.
        if (handleOnResume()) {
            return;
        }

        // The delegate-vendor path skips this setup because the started activity owns the screen.
        if(!"GDIX".equals(vendorChk())){
           getWindow().getDecorView().setSystemUiVisibility(
                   View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

           // successTime keeps the stored timestamp, or -1 when the file is missing or unparsable,
           // for reporting.
           long successTimeStamp = getSuccessTimestamp(-1);
           successTime = successTimeStamp;
           // finish_date is the resume moment written as year, month, day, hour and minute with no
           // separators.
           SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
           Date date = new Date();
           finish_date = dateFormat.format(date);
           Log.i(TAG, "[finish_date] : " + finish_date);

           // For one model string, a success stored less than 600000 ms (10 minutes) ago counts as
           // finished. For example, returning 240000 ms after a pass posts the success view. The
           // stored timestamp is then deleted, so it can be used only once.
           if(Build.MODEL.contains("A505")){
                if (System.currentTimeMillis() - successTimeStamp < 600000) { // 10 minutes
                   mAlreadySuccess = true;
                   mHandler.sendEmptyMessage(MSG_SET_RESULT_AS_SUCCESS);
                   setSuccessTimestamp(-1);
                   Log.i(TAG, "[onResume]  MSG_SET_RESULT_AS_SUCCESS: ");
                } else {
                   Log.i(TAG, "[onResume]  MSG_INIT_TEST ");
                   }
           }

           Log.i(TAG, "[onResume]  successTimeStamp : " + successTimeStamp + " currentTimeMillis() : " + System.currentTimeMillis());
        } // if("GDIX")
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");
        // Leaving the screen removes the mask, turns the sensor circle off and detaches the guide
        // boxes, so no overlay window stays behind. stopTest only logs.
        if(!"GDIX".equals(vendorChk())){
           hideMask();
           stopTest();
       } //if("GDIX")
    }

    @Override
    public void mOnClick(View view) {
        // Handles the manual pass, fail and skip button ids, each reporting with STATUS "Manual
        // input". Any other id goes to the base class.
        switch(view.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass";
                sendMsg("Manual input");
                setGdResult(Defines.ResultType.PASS, successTime, NormalScan);
                Log.i(TAG, "[total count] pass");
                break;

            case R.id.btn_fail:
                mTotalResult = "fail";
                sendMsg("Manual input");
                setGdResult(Defines.ResultType.FAIL, successTime, NormalScan);
                Log.i(TAG, "[total count] fail");
                break;

            case R.id.btn_skip:
                mTotalResult = "skip";
                sendMsg("Manual input");
                setGdResult(Defines.ResultType.USKIP, successTime, NormalScan);
                Log.i(TAG, "[total count] Skip");
                break;

            default:
                super.mOnClick(view);
                break;
        }
    }


    /**
     * Extras from the delegate activity overwrite the reported time, scan marker, cell id and
     * detail before the result is chosen. RESULT_OK maps to PASS, -2 to a retry through the base
     * class, and -3 to user skip. Anything else, including a cancel with code 0, maps to FAIL.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult() requestCode " + requestCode + " resultCode " + resultCode);

        if(data != null){
            // getExtras is used without a null check, so any data intent the delegate returns must
            // carry extras.
            finish_date = data.getExtras().getString("successTime");
            NormalScan = data.getExtras().getString("NormalScan");
            mNew_cell_info = data.getExtras().getString("New_cell_info");
            mResultDetail = data.getExtras().getString("Fail_Reason");
            Log.i(TAG, "[data] finish_date : " + finish_date + " mNew_cell_info : " + mNew_cell_info + " mResultDetail : " + mResultDetail);

        }

        if (resultCode == RESULT_OK) {
            Log.i(TAG, "PASS");
            sendMsg("PASS");
            setGdResult(Defines.ResultType.PASS, successTime, NormalScan);
        } else if (resultCode == -2) {

            Log.i(TAG, "retryDiag()");
            super.retryDiag();
        } else if (resultCode == -3) {
            Log.i(TAG, "skip()");
            sendMsg("User skip");
            setGdResult(Defines.ResultType.USKIP, successTime, NormalScan);
        } else {
            Log.i(TAG, "FAIL");
            sendMsg("FAIL");
            setGdResult(Defines.ResultType.FAIL, successTime, NormalScan);
         }
    }


    /**
     * Posts the script id to the handler instead of calling directly, so the step runs after the
     * current message finishes. run=true runs the script; run=false only prepares its screen and
     * waits for Next.
     */
    private void requestCommand(final int command, boolean run) {
        Message msg = new Message();
        msg.what = (run ? MSG_RUN_COMMAND : MSG_READY_COMMAND);
        msg.arg1 = command;
        mHandler.sendMessage(msg);
    }


    /**
     * Clears the previous chart text and the jig flag, then runs the init script at once without a
     * ready step. mRetryCount and mNoticeSentence keep their values.
     */
    private void startTest() {
        mResultString = null;
        mNeedToAdjustJigLocation = false;
         requestCommand(REQUEST_SNR1_INIT_SCRIPT_ID, true);
    }


    /**
     * Shows the placement instruction for a box step together with the sensor mask. Next is
     * offered only if the mask could be shown; otherwise Start is shown so the run can begin
     * again. Ids without a case, such as the init and uninit scripts, do nothing here.
     */
    private void readyCommand(int command) {
        Log.i(TAG, "readyCommand(" + command + ")");

        switch (command) {
            case REQUEST_SNR_WKBOX_ON_SCRIPT_ID:
                mTxtMsgGuide.setText(R.string.msg_put_white_box_on_the_sensor_area);
                if (showMask()) {
                    mNextCommand = REQUEST_SNR_WKBOX_ON_SCRIPT_ID;
                    mBtnNext.setVisibility(View.VISIBLE);
                } else {
                    mTxtMsgGuide.setText(R.string.msg_failed_to_show_sensor_circle);
                    mBtnStart.setVisibility(View.VISIBLE);
                }
                break;

            case REQUEST_SNR_BKBOX_ON_SCRIPT_ID:
                mTxtMsgGuide.setText(R.string.msg_put_black_box_on_the_sensor_area);
                mBtnNext.setVisibility(View.VISIBLE);
                if (showMask()) {
                    mNextCommand = REQUEST_SNR_BKBOX_ON_SCRIPT_ID;
                    mBtnNext.setVisibility(View.VISIBLE);
                } else {
                    mTxtMsgGuide.setText(R.string.msg_failed_to_show_sensor_circle);
                    mBtnNext.setVisibility(View.GONE);
                    mBtnStart.setVisibility(View.VISIBLE);
                }
                break;

            case REQUEST_SNR_CHART_ON_SCRIPT_ID:
                // The chart instruction depends on the first SDK level. From 33 on it uses the 3D
                // box wording, matching the extra inner guide box showMask draws at that level.
                if( SemCompat.SEM_FIRST_SDK_INT >= 33 ){
                   mTxtMsgGuide.setText(R.string.msg_put_3d_box_on_the_sensor_area);
                }else {
                   mTxtMsgGuide.setText(R.string.msg_put_charter_box_on_the_sensor_area);
                 }
                mBtnNext.setVisibility(View.VISIBLE);
                if (showMask()) {
                    mNextCommand = REQUEST_SNR_CHART_ON_SCRIPT_ID;
                    mBtnNext.setVisibility(View.VISIBLE);
                } else {
                    mTxtMsgGuide.setText(R.string.msg_failed_to_show_sensor_circle);
                    mBtnNext.setVisibility(View.GONE);
                    mBtnStart.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * The vendor request runs on a new thread, and its outcome returns to the main thread as
     * MSG_FINISH_COMMAND with the command in arg1 and the return value in arg2. The wait text set
     * first is cleared by finishCommand.
     */
    private void runCommand(final int command) {
        Log.i(TAG, "runCommand(" + command + ")");
        mTxtMsgGuide.setText(R.string.auto_camera_wait_loading);

        new Thread(new Runnable() {
            public void run() {
                int result = 0;
                Log.i(TAG, "request(" + command + ")");
                // A new buffer on every run means a chart result never contains bytes from an
                // older run. finishCommand reads the buffer only after this thread has posted its
                // message.
                mBuff = new byte[2048];
	            result = SemCompat.request(mFpManager, SEM_REQUEST_VENDOR_EGIS_CALIBRATION, null, mBuff,
	                                      command, null);
                Log.i(TAG, "request(" + command + ") returns " + result);
                Message msg = new Message();
                msg.what = MSG_FINISH_COMMAND;
                msg.arg1 = command;
                msg.arg2 = result;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * A 0 result moves from init to white box, then black box, then chart, each waiting for Next.
     * Any other value skips the remaining steps and goes to checkSpecification with mResultString
     * still null, which counts as a failed attempt.
     */
    private void finishCommand(int command, int result) {
        Log.i(TAG, "finishCommand(" + command + ", " + result + ")");
        mTxtMsgGuide.setText("");
        hideMask();

        switch (command) {
            case REQUEST_SNR1_INIT_SCRIPT_ID : // SNR - Init
                if (result == 0) {
                    requestCommand(REQUEST_SNR_WKBOX_ON_SCRIPT_ID, false);
                } else {
                    checkSpecification();
                }
                break;
            case REQUEST_SNR_WKBOX_ON_SCRIPT_ID : // SNR - White Box On
                if (result == 0) {
                    requestCommand(REQUEST_SNR_BKBOX_ON_SCRIPT_ID, false);
                } else {
                    checkSpecification();
                }
                break;
            case REQUEST_SNR_BKBOX_ON_SCRIPT_ID : // SNR - Black Box On
                if (result == 0) {
                    requestCommand(REQUEST_SNR_CHART_ON_SCRIPT_ID, false);
                } else {
                    checkSpecification();
                }
                break;
            case REQUEST_SNR_CHART_ON_SCRIPT_ID : // SNR - Chart On, the result text is returned in mBuff
                // For the chart step the return value is the byte length of the result text; with
                // result 120, the first 120 bytes are decoded. A negative value, or one above
                // 2048, gives an empty string. The CSV parser then sees one field against
                // thirteen, so the attempt fails.
                mResultString = ((mBuff != null && result >= 0 && result <= mBuff.length)
                        ? (new String(mBuff, 0, result)) : "");
                checkSpecification();
                break;
            case REQUEST_SNR_UNINIT_SCRIPT_ID : // SNR - Uninit for Good Result : Save Calibration Result
            case REQUEST_SNR_UNINIT_WITHOUT_SAVE_EFS_SCRIPT_ID : // SNR - Uninit for Bad Result : Without Save Calibration Result
                mHandler.sendEmptyMessage(MSG_STOP_TEST);
                break;
        }
    }

    private void stopTest() {
        Log.i(TAG, "stopTest()");
    }

    /**
     * There are three outcomes. A passing spec queues the save-and-uninit script, then the success
     * message, then stores the time. A third failed attempt in a row queues the
     * uninit-without-save script and the failure message. Any other failure shows the guide popup
     * and offers a retry. Run messages are posted before result messages, so the handler sees them
     * in that order.
     */
    private void checkSpecification() {
        if (mResultString != null && checkSpec()) {
                requestCommand(REQUEST_SNR_UNINIT_SCRIPT_ID, true);
                mHandler.sendEmptyMessage(MSG_SET_RESULT_AS_SUCCESS);
                setSuccessTimestamp(System.currentTimeMillis());

        } else if (++mRetryCount >= MAX_RETRY_COUNT) {
                requestCommand(REQUEST_SNR_UNINIT_WITHOUT_SAVE_EFS_SCRIPT_ID, true);
                Log.i(TAG, "FAILURE 1");
                mHandler.sendEmptyMessage(MSG_SET_RESULT_AS_FAILURE);
        } else {

            // mNoticeSentence starts empty and is filled only when a parser finds an out-of-range
            // item. A failure before the chart step therefore shows a popup only if an earlier
            // attempt left text.
            if ((mNoticeSentence != null) && !(mNoticeSentence.contentEquals(""))){
                GuidePopupDialog(mNoticeSentence, false);
            }
            mHandler.sendEmptyMessage(MSG_SET_RESULT_AS_RETRY);
        }
    }

  /**
   * Picks the parser from the start of the text: "Result" selects grouped CSV, "Date" selects line
   * records, and anything else selects the fixed-position CSV checked against a per-model table.
   * The chosen version is stored for popupGuide.
   */
  private boolean checkSpec() {
     if(mResultString.startsWith("Result")) {
        mCheckSpeck_ver = 2;
      return checkSpec_v2();
     } else  if(mResultString.startsWith("Date")) {
             mCheckSpeck_ver = 3;
             return checkSpec_v3();

     }else {
        mCheckSpeck_ver = 1;
        return checkSpec_v1();
      }
   }

  /**
   * Skips the first line, then checks each line's value against that line's own min and max. A
   * line with fewer than four fields fails the whole result and stops the loop. Items with "NA" as
   * either limit are ignored. For "SNR;0.55;9999;0.0" the jig flag is set and the item fails,
   * because 0.0 is below 0.55.
   */
  private boolean checkSpec_v3() { // lines of "name;min;max;value"
        Log.i(TAG, "checkSpec(): buff=" + mResultString);
        // split drops trailing empty strings, so a final newline adds no record. An empty line in
        // the middle has one field and fails the check.
        String[] items = mResultString.split("\\n");
        String[] valArr;
        String val1 = "";
        String val2 = "";
        String val3 = "";
        String val4 = "";

        boolean fail = false;
        String detailResult = "";
        for (int i = 1; i < items.length; i++) { // index [0] is the Date line
            valArr = items[i].split(";");

            if (valArr.length < 4) {
                fail = true;
                break;
            }
            val1 = valArr[0]; // name
            val2 = valArr[1]; // min
            val3 = valArr[2]; // max
            val4 = valArr[3]; // cal value
            Log.i(TAG, "checkSpec: " + val1 + "(" + val2 + "," + val3 + " - " + val4 + ")");
            if (!"NA".equals(val2) && !"NA".equals(val3)) {
                if("SNR".equals(val1)) {
                   if("0.0".equals(val4)){
                  mNeedToAdjustJigLocation = true;
                  }
                }

                if (!checkValIn(val2, val3, val4)) {
                    detailResult += val1 + " : " + val2 + "/" + val3 + "/" + val4 + ", ";
                    if (!fail) {
                        mNoticeSentence = popupGuide(val1, val4);
                    }
                    fail = true;
                }
            }
        }

        if (fail) {
            Log.e(TAG, "checkSpec: ------------------- FAILED TO CALIBRATION -------------------");
            mResultDetail = detailResult;
        } else {
            mResultDetail = "PASS";
        }

        return (!fail);
  }

   /**
    * Removes the "Result," prefix and reads the remaining tokens in groups of four. A tail shorter
    * than four tokens is ignored: with 10 tokens the loop runs only for i = 0 and i = 4. An item
    * with an empty min or max is skipped before the SNR check, so it can neither fail nor set the
    * jig flag.
    */
   private boolean checkSpec_v2() {
       Log.i(TAG, "checkSpec(): buff=" + mResultString);
       // "Result," followed by groups of name,min,max,value
       String[] valArr = mResultString.replace("Result,", "").split(",");
       String val1 = "";
       String val2 = "";
       String val3 = "";
       String val4 = "";
       boolean fail = false;
       String detailResult = "";
       for (int i = 0; i <= (valArr.length - 4); i += 4) {
           val1 = valArr[i+0]; // name
           val2 = valArr[i+1]; // min
           val3 = valArr[i+2]; // max
           val4 = valArr[i+3]; // cal value
           Log.i(TAG, "checkSpec: " + val1 + "(" + val2 + "," + val3 + " - " + val4 + ")");

           if (val2.length() == 0 || val3.length() == 0) {
               continue;
           } else if ("SNR".equals(val1)) {
               if("0.0".equals(val4)){
               mNeedToAdjustJigLocation = true;
               }

            }
            // Only the first failing item sets the guide sentence; later failures are only
            // appended to the detail text.
            if( !(checkValIn(val2, val3, val4)) ) {
                detailResult += val1 + " : " + val2 + "/" + val3 + "/" + val4 + ", ";

                if ( !(fail) ) {
                   mNoticeSentence = popupGuide(val1, val4);
                }
                fail = true;
            }
       } // for loop end.
       if (fail) {
            Log.i(TAG, "checkSpec: ------------------- FAILED TO CALIBRATION -------------------");
            mResultDetail = detailResult;
       } else {
            mResultDetail = "PASS";
       }
       return (!fail);
   }

   /**
    * Maps a failing item's name to a guide string, testing in a fixed order: exact
    * case-insensitive names first, then substrings. "MSS Bad Pixel Total" is tested before the
    * "Bad Pixel" substring so it gets its own text. The substring tests are case-sensitive, which
    * is why "Bad pixel block" from the v1 table reaches the last "Bad pixel" branch. Unknown names
    * give "No guide".
    */
   private String popupGuide(String input, String sigVal) { // sigVal is currently unused
       String guideSen = "";
       Log.i(TAG, "popupGuide " + input);
       if (input.equalsIgnoreCase("CET")) {
           guideSen += getString(R.string.IDS_EGIS_OPTICAL_FINGER_PRINT_CET);
       } else if (input.equalsIgnoreCase("Signal") || input.equalsIgnoreCase("Noise") || input.equalsIgnoreCase("SNR") ) {
         // The older signal/noise text is used only for a v1 result on a device whose first SDK
         // level is below 33.
         if(mCheckSpeck_ver == 1 && !(SemCompat.SEM_FIRST_SDK_INT >= 33)) {
            guideSen += getString(R.string.IDS_EGIS_OPTICAL_FINGER_PRINT_SIGNAL_NOISE_SNR_VER1);
         } else {
            guideSen += getString(R.string.IDS_EGIS_OPTICAL_FINGER_PRINT_SIGNAL_NOISE_SNR);
           }
       } else if (input.equalsIgnoreCase("M factor")) {
            guideSen += getString(R.string.IDS_EGIS_OPTICAL_FINGER_PRINT_M_FACTOR);
       } else if (input.contains("FEA")) {
            guideSen += getString(R.string.IDS_EGIS_OPTICAL_FINGER_PRINT_FEA);
       } else if (input.equalsIgnoreCase("MSS Bad Pixel Total")) {
            guideSen += getString(R.string.IDS_EGIS_OPTICAL_FINGER_PRINT_MSS_BAD_PIXEL_TOTAL);
       } else if (input.equalsIgnoreCase("Bubble Pixel Total")) {
            guideSen += getString(R.string.IDS_EGIS_OPTICAL_FINGER_PRINT_BUBBLE_PIXEL_TOTAL);
       } else if (input.equalsIgnoreCase("Partial Shift")) {
            guideSen += getString(R.string.IDS_EGIS_OPTICAL_FINGER_PRINT_PARTIAL_SHIFT);
       } else if (input.equalsIgnoreCase("Partial Cover")) {
           guideSen += getString(R.string.IDS_EGIS_OPTICAL_FINGER_PRINT_PARTIAL_COVER);
       } else if (input.contains("Bad Pixel")) {
           guideSen += getString(R.string.IDS_EGIS_OPTICAL_FINGER_PRINT_BAD_PIXEL);
       } else if (input.contains("White Pixel")) {
           guideSen += getString(R.string.IDS_EGIS_OPTICAL_FINGER_PRINT_WHITE_PIXEL);
       } else if (input.contains("Bad pixel")) {
          guideSen += getString(R.string.IDS_EGIS_OPTICAL_FINGER_PRINT_BAD_PIXEL);
       } else {
           Log.i(TAG, "Others" + input);
           guideSen += "No guide";
       }

        return guideSen;
   }


    /**
     * Shows a non-cancelable OK dialog unless the activity is finishing. With isCheckRebooting
     * true, OK marks the popup as seen and reports PASS again, which setGdResult now lets through;
     * with false, OK only closes the dialog. Errors while building or showing the dialog are only
     * logged.
     */
    private void GuidePopupDialog(String msg, boolean isCheckRebooting) {
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        if(isCheckRebooting) {
                            isCheckPopUp = true;
                            setGdResult(Defines.ResultType.PASS, successTime, NormalScan);
                        }
                        Log.i(TAG, "Finger Print Cal Notice Popup");
                        dialog.dismiss();
                    }
                });

            if( !(isFinishing()) ) { // check popup exception
                AlertDialog guideCheck = builder.create();
                guideCheck.setTitle("Notification");
                guideCheck.show(); }
       } catch(Exception e){ Log.e(TAG, "Exception"); }
    }


    /**
     * Row order in each table is the expected field order of the comma-separated result. The table
     * is chosen by Build.MODEL containing a model string, with a default table as fallback. Every
     * table has 13 rows, so the result must split into exactly 13 fields or the check fails at
     * once.
     */
    private boolean checkSpec_v1() {
        Log.i(TAG, "checkSpec 1(): buff=" + mResultString);
        String[][] checkTable = null;
        if (Build.MODEL.contains("T86")) {
            checkTable = new String[][] {
                    { "CET", "", "" },
                    { "Signal", "30", "9999" },
                    { "Noise", "0", "55" },
                    { "SNR", "0.55", "9999" },
                    { "M factor", "7.5", "9.5"	},
                    { "FEA X1", "3500", "5500" },
                    { "FEA X2", "3500", "5500" },
                    { "FEA Y1", "3500", "5500" },
                    { "FEA Y2", "3500", "5500" },
                    { "Bad pixel block", "0", "5" },
                    { "Bad pixel consecutive", "0", "30" },
                    { "Bad pixel total", "0", "100" },
                    { "Calibration save", "", ""}
            };
        }else if (Build.MODEL.contains("A908")) {
            checkTable = new String[][] {
                    { "CET", "", "" },
                    { "Signal", "60", "9999" },
                    { "Noise", "0", "70" },
                    { "SNR", "0.85", "9999" },
                    { "M factor", "4.5", "6.5"    },
                    { "FEA X1", "2600", "4600" },
                    { "FEA X2", "2600", "4600" },
                    { "FEA Y1", "2600", "4600" },
                    { "FEA Y2", "2600", "4600" },
                    { "Bad pixel block", "0", "5" },
                    { "Bad pixel consecutive", "0", "30" },
                    { "Bad pixel total", "0", "100" },
                    { "Calibration save", "", ""}
        };
        } else if (Build.MODEL.contains("A307")) {
            checkTable = new String[][] {
                    { "CET", "", "" },
                    { "Signal", "60", "9999" },
                    { "Noise", "0", "70" },
                    { "SNR", "0.85", "9999" },
                    { "M factor", "5.5", "7.5"    },
                    { "FEA X1", "3100", "5600" },
                    { "FEA X2", "3100", "5600" },
                    { "FEA Y1", "3100", "5600" },
                    { "FEA Y2", "3100", "5600" },
                    { "Bad pixel block", "0", "5" },
                    { "Bad pixel consecutive", "0", "30" },
                    { "Bad pixel total", "0", "100" },
                    { "Calibration save", "", ""}

            };
        }  else if (Build.MODEL.contains("A507")) {
            checkTable = new String[][] {
                    { "CET", "", "" },
                    { "Signal", "30", "9999" },
                    { "Noise", "0", "55" },
                    { "SNR", "0.55", "9999" },
                    { "M factor", "6.5", "8.5"	},
                    { "FEA X1", "3100", "5600" },
                    { "FEA X2", "3100", "5600" },
                    { "FEA Y1", "3100", "5600" },
                    { "FEA Y2", "3100", "5600" },
                    { "Bad pixel block", "0", "5" },
                    { "Bad pixel consecutive", "0", "30" },
                    { "Bad pixel total", "0", "100" },
                    { "Calibration save", "", ""}

            };
        }  else if (Build.MODEL.contains("G770")) {
            checkTable = new String[][] {
                    { "CET", "", "" },
                    { "Signal", "60", "9999" },
                    { "Noise", "0", "70" },
                    { "SNR", "0.85", "9999" },
                    { "M factor", "4.0", "6.0"	},
                    { "FEA X1", "2300", "4300" },
                    { "FEA X2", "2300", "4300" },
                    { "FEA Y1", "2300", "4300" },
                    { "FEA Y2", "2300", "4300" },
                    { "Bad pixel block", "0", "5" },
                    { "Bad pixel consecutive", "0", "30" },
                    { "Bad pixel total", "0", "100" },
                    { "Calibration save", "", ""}

            };
        } else if (Build.MODEL.contains("A515")) {
            checkTable = new String[][] {
                    { "CET", "", "" },
                    { "Signal", "30", "9999" },
                    { "Noise", "0", "55" },
                    { "SNR", "0.55", "9999" },
                    { "M factor", "5.0", "7.0"	},
                    { "FEA X1", "2600", "4600" },
                    { "FEA X2", "2600", "4600" },
                    { "FEA Y1", "2600", "4600" },
                    { "FEA Y2", "2600", "4600" },
                    { "Bad pixel block", "0", "5" },
                    { "Bad pixel consecutive", "0", "30" },
                    { "Bad pixel total", "0", "100" },
                    { "Calibration save", "", ""}

            };
        } else if (Build.MODEL.contains("N770")) {
            checkTable = new String[][] {
                    { "CET", "", "" },
                    { "Signal", "30", "9999" },
                    { "Noise", "0", "55" },
                    { "SNR", "0.55", "9999" },
                    { "M factor", "5.1", "7.1"    },
                    { "FEA X1", "2600", "4600" },
                    { "FEA X2", "2600", "4600" },
                    { "FEA Y1", "2600", "4600" },
                    { "FEA Y2", "2600", "4600" },
                    { "Bad pixel block", "0", "5" },
                    { "Bad pixel consecutive", "0", "30" },
                    { "Bad pixel total", "0", "100" },
                    { "Calibration save", "", ""}

           };
       } else if (Build.MODEL.contains("A715")) {
             checkTable = new String[][] {
                   { "CET", "", "" },
                   { "Signal", "30", "9999" },
                   { "Noise", "0", "55" },
                   { "SNR", "0.55", "9999" },
                   { "M factor", "4.8", "6.8"    },
                   { "FEA X1", "2400", "4400" },
                   { "FEA X2", "2400", "4400" },
                   { "FEA Y1", "2400", "4400" },
                   { "FEA Y2", "2400", "4400" },
                   { "Bad pixel block", "0", "5" },
                   { "Bad pixel consecutive", "0", "30" },
                   { "Bad pixel total", "0", "100" },
                   { "Calibration save", "", ""}

           };
        }    else {
            // default
            checkTable = new String[][] {
                    { "CET", "", "" },
                    { "Signal", "30", "9999" },
                    { "Noise", "0", "55" },
                    { "SNR", "0.55", "9999" },
                    { "M factor", "6.5", "8.5"	},
                    { "FEA X1", "3000", "5000" },
                    { "FEA X2", "3000", "5000" },
                    { "FEA Y1", "3000", "5000" },
                    { "FEA Y2", "3000", "5000" },
                    { "Bad pixel block", "0", "5" },
                    { "Bad pixel consecutive", "0", "30" },
                    { "Bad pixel total", "0", "100" },
                    { "Calibration save", "", ""}

            };
        }

        // Example: in a 13-field result the fourth field is compared with the SNR row. "0.0" there
        // sets the jig flag and NormalScan to "CJIG", and fails against the 0.55 or 0.85 minimum.
        // Rows with empty limits (CET, Calibration save) are skipped.
        String[] valArr = mResultString.split(",");
        String val1 = "";
        String val2 = "";
        String val3 = "";

        // A wrong field count returns before mResultDetail is updated, so the detail keeps its
        // previous value.
        if (valArr.length != checkTable.length) {
            Log.i(TAG, "checkSpec: result length (" + valArr.length + ") is not matched to xml (" + checkTable.length + ")");
            return false;
        }

        boolean fail = false;
        Log.i(TAG, "checkSpec: start to compare");
        String detailResult = "";
        for (int i = 0; i < valArr.length; i++) {
            val1 = valArr[i];
            val2 = checkTable[i][1];
            val3 = checkTable[i][2];
            Log.i(TAG, "checkSpec: " + checkTable[i][0] + "(" + val2 + " ~ " + val3 + ") - " + val1);
            if (val2.length() == 0 || val3.length() == 0) {
                continue;
            } else if ("SNR".equals(checkTable[i][0])) {
                if("0.0".equals(val1)){
                  mNeedToAdjustJigLocation = true;
                  NormalScan = "CJIG";
                }
            }

            if (!checkValIn(val2, val3, val1)) {
                // Failures are joined with " && " here, while the v2 and v3 parsers use ", ".
                detailResult += checkTable[i][0] + " : " + val2 + "/" + val3 + "/" + val1 + " && ";
                if (!fail) {
                 // The guide lookup is wrapped so an error while fetching the string does not stop
                 // the comparison of the remaining fields.
                 try{
                     mNoticeSentence = popupGuide(checkTable[i][0], val1);
                     Log.i(TAG, "popup :" + mNoticeSentence);
                    } catch(Exception e){
                        e.printStackTrace();
                       }
                }
                fail = true;
            }
        }

        if (fail) {
            Log.i(TAG, "checkSpec: ------------------- FAILED TO CALIBRATION -------------------");
            mResultDetail = detailResult;
        } else {
            mResultDetail = "PASS";
        }

        return (!fail);
    }

    /**
     * Inclusive float range test. checkValIn("0.55", "9999", "0.6") is true and checkValIn("0.55",
     * "9999", "0.5") is false. Any argument that does not parse, such as "NA" or "", counts as out
     * of spec.
     */
    private boolean checkValIn(String val1, String val2, String val3) {
        try {
            float low = Float.parseFloat(val1);
            float high = Float.parseFloat(val2);
            float in = Float.parseFloat(val3);
            if (in < low || in > high) {
                Log.i(TAG, "checkSpec: out of spec");
                return false;
            }
        } catch (NumberFormatException ne) {
            Log.i(TAG, "checkSpec: not number format");
            return false;
        }
        return true;
    }


    /**
     * Puts the sensor mask and guide boxes on screen and returns whether that worked. On SDK 28
     * the status bar service is told about the event by reflection, and any reflection error
     * removes the mask again and returns false. On other levels the sensor circle is turned on
     * through request 1016 first.
     */
    private boolean showMask() {
        // Only SDK 28 exactly takes the reflection path; every other level, older ones included,
        // uses the request call.
        if (Build.VERSION.SDK_INT == 28) {
            // P
            if (mMaskToken == null) {
                // Reusing an existing token stops a second call from adding another mask.
                mMaskToken = SemCompat.semAddMaskView(mFpManager);
            }
            IStatusBarService statusBarService =
                    IStatusBarService.Stub.asInterface(ServiceManager.getService(STATUS_BAR_SERVICE));
            try {
                Method method =
                        IStatusBarService.class
                                .getMethod("onFingerprintEvent", new Class[] { int.class, int.class, String.class });
                method.invoke(statusBarService,
                        301,
                        1,
                        null);
            } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                e.printStackTrace();
                Toast.makeText(this, "Exception in showMask\n" + e.toString(), Toast.LENGTH_SHORT).show();
                hideMask();
                return false;
            }
        } else {
            // request 1016 with 1 turns the sensor circle guide on
            SemCompat.request(mFpManager, 1016, null, null, 1, null);
            if (mMaskToken == null) {
                mMaskToken = SemCompat.semAddMaskView(mFpManager);
            }
        }

        // Each box is a separate window added on every call. Callers pair this with hideMask,
        // which finishCommand runs before the next step is prepared, so boxes do not pile up.
        mViewGuideBoxes.add(createGuideBox(JIG_OUTER_SIZE_MM));
	    if (SemCompat.SEM_FIRST_SDK_INT >= 33) {
        mViewGuideBoxes.add(createGuideBox(JIG_INNER_SIZE_MM));
	    }

        return true;
    }

    /**
     * Adds a square overlay centred on the sensor area that neither takes focus nor receives
     * touches. Worked example: for 22 mm at an xdpi of 400, applyDimension gives 23 × 400 / 25.4 ≈
     * 362 px. For a sensor spanning x 400 to 680 the centre is 540, so lp.x = 540 − 181 = 359.
     */
    private View createGuideBox(int mm) {
        Rect boundary = SemCompat.semGetSensorAreaInDisplay(mFpManager);
        int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm + 1, mDisplayMetrics);

        View view = new View(this);
        view.setBackgroundResource(R.drawable.white_rect);

        WindowManager.LayoutParams lp =
                new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        2036,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                        PixelFormat.TRANSLUCENT);
        // From SDK 28 on, the window may lay out into the short-edge cutout, so its top-left
        // origin is not pushed below a cutout.
        if (Build.VERSION.SDK_INT >= 28) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        lp.gravity = Gravity.TOP | Gravity.START;
        // Integer division rounds the centre and the half size down, so the box can sit up to a
        // pixel off centre.
        int cx = (boundary.left + boundary.right) / 2;
        int cy = (boundary.top + boundary.bottom) / 2;
        lp.x = cx - size / 2;
        lp.y = cy - size / 2;
        lp.width = size;
        lp.height = size;
        mWindowManager.addView(view, lp);
        return view;
    }

    /**
     * Undoes showMask: removes the mask if a token is held, turns the sensor circle off above SDK
     * 28, and detaches every guide box still attached before clearing the list. Each part checks
     * its own state, so a call with nothing shown only sends the off request.
     */
    private void hideMask() {
        Log.i(TAG, "hideMask()");
        if (mMaskToken != null && mFpManager != null) {
            Log.i(TAG, "onPause: RemoveMaskView(token=" + mMaskToken + ")");
            SemCompat.semRemoveMaskView(mFpManager, mMaskToken);
            mMaskToken = null;
        }
        if (Build.VERSION.SDK_INT > 28 && mFpManager != null) {
            // request 1016 with 0 turns the sensor circle guide off
            SemCompat.request(mFpManager, 1016, null, null, 0, null);
        }

        for (View view : mViewGuideBoxes) {
            // Only attached views are removed, because removeView throws for a view the
            // WindowManager does not hold.
            if (view.getWindowToken() != null) {
                mWindowManager.removeView(view);
            }
        }
        mViewGuideBoxes.clear();
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private File FILE_CALIBRATION_RESULT;

    /**
     * Returns the stored millisecond time, or defValue when the file is missing, empty or not a
     * decimal number. An empty file reads as an empty array, trims to "" and fails parsing.
     */
    private long getSuccessTimestamp(long defValue) {
        long time = defValue;
        byte[] bytes = readFile(FILE_CALIBRATION_RESULT);
        if (bytes != null) {
            // trim drops surrounding whitespace such as a trailing newline before parsing.
            String str = new String(bytes).trim();
            try {
                time = Long.parseLong(str, 10);
            } catch (NumberFormatException e) {
                // DO NOTHING
            }
        }
        return time;
    }

    /**
     * -1 deletes the file; any other value overwrites it with its decimal text, so a 13-digit
     * millisecond value becomes 13 ASCII bytes.
     */
    private void setSuccessTimestamp(long time) {
        if (time == -1) {
            if (FILE_CALIBRATION_RESULT.exists()) {
                if (!FILE_CALIBRATION_RESULT.delete()) {
                    Log.i(TAG, "Failed to calibration timestamp file.");
                }
            }
        } else {
            writeFile(FILE_CALIBRATION_RESULT, Long.toString(time).getBytes());
        }
    }

    /**
     * Reads the file with a single read call into an array sized from its length. It returns null
     * for a null or missing path or when read reports end of stream, and the stream is closed
     * whenever it was opened.
     */
    public static byte[] readFile(File path) {
        FileInputStream fileInputStream = null;
        byte readBytes[] = null;
        if (path != null && path.exists()) {
            try {
                fileInputStream = new FileInputStream(path);
                readBytes = new byte[(int)path.length()];
                if (fileInputStream.read(readBytes) < 0) {
                    readBytes = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {
                        // DO NOTHING
                    }
                }
            }
        }
        return readBytes;
    }

    /**
     * Opens without append, so the old contents are replaced. Errors are only printed and the
     * stream is closed whenever it was opened.
     */
    private void writeFile(File path, byte[] buff) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(path);
            fileOutputStream.write(buff);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    // DO NOTHING
                }
            }
        }
    }


    //----------------------------------------------------------------------------------------
    private String fpTypeCheck(int sensorType) {
        // Classifies a legacy sensor. Type 1 returns "Touch" at once. Otherwise the legacy
        // manager's static getSensorType is compared by reflection with its SENSOR_TYPE_TOUCH
        // constant, giving "Touch" or "Swipe". Any caught reflection error leaves "na", which
        // onCreate does not treat as a reason to end the test.
        String fingerPrintType = "na";
        if( sensorType == 1 ) {
            fingerPrintType = "Touch";
            return fingerPrintType;
        }
       try {
           Class<?> classFpMgr = Class.forName("com.samsung.android.fingerprint.FingerprintManager");

           if (classFpMgr != null) {
            Method methodGetSensorTye = classFpMgr.getMethod("getSensorType");
               Object fingerprint_getSensorType = methodGetSensorTye.invoke(null);
               Field fingerprint_touchType = classFpMgr.getField("SENSOR_TYPE_TOUCH");
               if( fingerprint_touchType.getInt(null) == ((Integer) fingerprint_getSensorType).intValue()) {
                   Log.i(TAG, "fingerprint_touchType : SENSOR_TYPE_TOUCH");
                   fingerPrintType = "Touch";
               } else {
                         fingerPrintType = "Swipe";
               }
           } else { Log.i(TAG, "fingerprint_classFpMgr = Null"); }

           Log.i(TAG, "fingerPrintType " + fingerPrintType);
           return fingerPrintType;
       } catch( ClassNotFoundException e ) {
                Log.i(TAG, "fingerprint_ClassNotFoundException");
                e.printStackTrace();
       } catch( NoSuchMethodException e ) {
                Log.i(TAG, "fingerprint_NoSuchMethodException");
                e.printStackTrace();
       } catch( IllegalAccessException e ) {
                Log.i(TAG, "fingerprint_IllegalAccessException");
                e.printStackTrace();
       } catch( IllegalArgumentException e ) {
                Log.i(TAG, "fingerprint_IllegalArgumentException");
                e.printStackTrace();
       } catch( InvocationTargetException e ) {
                Log.i(TAG, "fingerprint_InvocationTargetException");
                e.printStackTrace();
       } catch( NoSuchFieldException e ) {
                Log.i(TAG, "fingerprint_NoSuchFieldException");
                e.printStackTrace();
       }

       return fingerPrintType;
   }
   //----------------------------------------------------------------------------------------

   private boolean calHistoryCheck() {
       // Always reports true, so the success handler always marks the calibration as already
       // successful.
       Log.i(TAG, "calHistoryCheck" );
       boolean isSolved;
         isSolved = true;
       return isSolved;
   }

   /**
    * Asks for confirmation, and on Yes sends the same reboot broadcast and REBOOT notification as
    * the Reboot button. The dialog is shown only while the activity is not finishing.
    */
   private void rebootDialog() {
       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setMessage("Reboot to make Cal data")
           .setCancelable(false)
           .setPositiveButton("Yes",
               new DialogInterface.OnClickListener() {

               public void onClick(DialogInterface dialog, int id) {
                   Log.i(TAG, "Start Reboot to make Cal data ");
                   Log.i(TAG, "BroadcastReceiver : ACTION_REBOOT");
                   Intent intent = new Intent();
                   intent.setAction("android.intent.action.REBOOT");
                   intent.putExtra("nowait", 1);
                   intent.putExtra("interval", 1);
                   intent.putExtra("window", 0);
                   sendBroadcast(intent);

                   GDNotiBundle noti = new GDNotiBundle("REBOOT");
                   sendDiagMessage(noti);
               }
           });

       if( !(isFinishing()) ) {
           AlertDialog rebootCheck = builder.create();
           rebootCheck.setTitle("Reboot");
           rebootCheck.show();
       }
   }


  // ------------------------------------------- vendor checker
  // returns command. "EGIS" to do egisCmd. "GDIX" to do gdixCmd.
  private String vendorStr = "empty";
  /**
   * Last texts read from the sysfs vendor and name nodes, kept for logging.
   */
  private String nameStr = "empty";

  /**
   * Returns "na" when either sysfs node is missing, and "EGIS" or "GDIX" when the vendor text and
   * name prefix match one of the two pairings. It returns null when the nodes exist but do not
   * match or cannot be read. sensor_type is updated only when both reads return text, so it can
   * become null.
   */
  private String vendorChk(){
     File vendorNode = new File("/sys/class/fingerprint/fingerprint/vendor");
     File nameNode = new File("/sys/class/fingerprint/fingerprint/name");
     String retVal = "na";
     if (vendorNode.exists() && nameNode.exists()){
        vendorStr = Common.GetTextFromFile("/sys/class/fingerprint/fingerprint/vendor");
        nameStr = Common.GetTextFromFile("/sys/class/fingerprint/fingerprint/name");
        retVal = null;
          if((vendorStr != null) && (nameStr != null)) {
             Log.i(TAG, "vendorStr : " + vendorStr + " nameStr : " + nameStr);
             // A name prefix of ET7 or EL7 with the first vendor string selects the in-activity
             // path. GW9 with the second vendor string selects the delegate activity.
             if("EGISTEC".equals(vendorStr) && (nameStr.startsWith("ET7")||nameStr.startsWith("EL7"))) {
                 retVal = "EGIS";
             }else if("GOODIX".equals(vendorStr) && (nameStr.startsWith("GW9"))) {
                  retVal = "GDIX";
                  }

                  sensor_type = retVal;
          }
      }
      return retVal;
  }

   /**
    * Any exception passed here ends the test as NA with time 0 and an empty scan marker, instead
    * of successTime and NormalScan.
    */
   @Override
   public void handleGdException(GDBundle bundle) {
       setGdResult(Defines.ResultType.NA, 0L, "");
   }

  /**
   * Base-class result calls are routed to the private overload, dropping the bundle and count, so
   * every result carries this class's time and scan marker.
   */
  @Override
  protected void setGdResult(Defines.ResultType resultCode, GDBundle gdBundle, int totalCal) {
      setGdResult(resultCode, successTime, NormalScan);
  }

  /**
   * Final reporting step. For the model string tested first, the first PASS is held back: the
   * re-register popup is shown, the global reboot-popup flag is set and the activity stays open
   * until the popup's OK repeats the call. Otherwise a "DA"/"FingerprintCalOpt" record is built
   * with value passTime/normalScan, for example "-1/None" when no success was stored. That record
   * is set as the activity result and the activity finishes.
   */
  private void setGdResult(Defines.ResultType resultCode, Long passTime, String normalScan) {
      if(Build.MODEL.contains("A36")){
         if(resultCode == Defines.ResultType.PASS){
                    if( !(isCheckPopUp) ) {
                    Log.i(TAG, "A36 serise Cal PASSed. Noti re-register fingerprint and reboot!");
                    GuidePopupDialog(getString(R.string.IDS_FINGER_PRINT_NEED_RE_RGT_FP), true);
                        GdGlobal.mShowRebootPopup = true;
                        return;
                    }
         }
     }

      GdResultTxt gdResultTxt = new GdResultTxt("DA", "FingerprintCalOpt", Utils.getResultString(resultCode));
      gdResultTxt.addValue("FpOptCal_Value", passTime + "/" + normalScan);

      setResult(resultCode, new GdResultTxtBuilder(MobileDoctor_Manual_OpticalFingerPrintCal.this,
                                                   Utils.getResultString(resultCode),
                                                   getDiagCode(),
                                                   "",
                                                   gdResultTxt));
       // finish runs after setResult so the caller receives this result.
       finish();
   }


}
