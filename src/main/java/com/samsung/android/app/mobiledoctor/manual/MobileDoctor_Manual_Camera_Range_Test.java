/*
 * Runs a manual camera range sensor check through sysfs files under
 * /sys/class/sensors/range_sensor and reports pass, fail, not applicable or not supported to the
 * diagnostics framework. Support is decided by whether the open_calibration file exists, in the
 * static check or in init(), and the result is stored in a static flag that onResume reads. A
 * start button and a confirmation dialog queue PRE_START on mHandler, which then chains to
 * START_TEST and FINISH_CAL, each one second apart. Each finishing path calls finish() and sends a
 * TEST_RESULT message carrying diff_dist, plus a result string such as
 * "CameraRangeTest||pass&&120".
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import com.samsung.android.compat.SemCompat;

/**
 * Registers the activity as manual diagnostic AJE with order 30260 and no repair step.
 */
@DiagnosticsUnitAnno
    (
    	DiagType   = DiagType.MANUAL,
    	DiagCode   = "AJE",
	DiagOrder  = 30260,
	Repair     = false
    )
public class MobileDoctor_Manual_Camera_Range_Test extends MobileDoctorBaseActivity {
    private static final String TAG = MobileDoctor_Manual_Camera_Range_Test.class.getSimpleName();
	
    private String mTotalResult;
    private PopupWindow mPopupWindow;
    View popupView;
    public static Activity activity;
    // Static, so a true value set by onIsNotTestDisable in an earlier check carries into this
    // instance; nothing in this class sets it back to false.
    public static boolean mCameraRangeSupport = false;
    // Holds -1 until a PRE_START reading above zero is stored, so any report sent before that
    // carries -1.
    private Integer diff_dist = -1;
    // Last raw distance parsed from test01, overwritten on every read.
    private Integer dist = -1;
    private TextView result_txt;
    // Set only by a successful PRE_START reading and cleared by a successful START_TEST one, so
    // START_TEST can pass only once after each pre-check.
    private boolean checkTest = false;

    private static final int PRE_START = 100;
    private static final int START_TEST = 101;
    private static final int FINISH_CAL = 102;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns early when the base class has already handled creation.
        if (handleOnCreate())
            return;

        try {
            // Excluded test codes are sent down the same path as a missing file, so both are
            // reported as NA.
            if (isExceptedTest(getDiagCode()))
                throw new FileNotFoundException();
            init();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "Not Support mCameraRangeSupport - N/A");
            finish();
            mTotalResult = "na";
            // NA reports carry the current diff_dist, which is still -1 at this point.
            setGdResult(ResultType.NA, diff_dist);
            String result = "CameraRangeTest" + "||" + mTotalResult + "&&" + diff_dist;
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putInt("DIFF_DISTANCE", diff_dist));
            sendDiagResult(result);
            Log.i(TAG, "[total count] na");

            Log.i(TAG, "FileNotFoundException");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (handleOnResume())
            return;

        // Reached also after the NA path in onCreate, because finish() does not stop the lifecycle
        // callbacks; a sensor without open_calibration is reported here as NS.
        if (mCameraRangeSupport == false) {
            Log.i(TAG, "Not Support CAMERA_RANGE_TEST feature - N/A");
            Log.i(TAG, "CAMERA_RANGE_TEST Finish");
            finish();
            mTotalResult = "na";
            setGdResult(ResultType.NS, diff_dist);
            String result = "CameraRangeTest" + "||" + mTotalResult + "&&" + diff_dist;
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putInt("DIFF_DISTANCE", diff_dist));
            sendDiagResult(result);
            Log.i(TAG, "[total count] na");
        } else {
            setContentView(R.layout.camera_start);
            activity = this;

            result_txt = (TextView) findViewById(R.id.tv_tof_result);

            this.setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_CAM_RANGE_TEST),
                    getResources().getString(R.string.start_diagnosis));

            this.setResultPopupStyle(ResultPopupStyle.FAIL);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            final Button button = (Button) findViewById(R.id.btn_start);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Performing action on button click
                    button.setEnabled(false);
                    Dialog();
                }
            });
        }
    }
    
    // Framework hook that returns true, meaning the test is disabled, when open_calibration is
    // absent; when present it also sets the shared support flag.
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle) {
	File device = new File("/sys/class/sensors/range_sensor/open_calibration");
	
	if (device.exists())
		mCameraRangeSupport = true;
	
	return !mCameraRangeSupport;
    }

    // Sets the support flag when open_calibration exists; when it is absent it only logs, and
    // onResume then reports NS.
    private void init() throws FileNotFoundException {
        File device = new File("/sys/class/sensors/range_sensor/open_calibration");

        if (device.exists()) {
            mCameraRangeSupport = true;
            Log.i(TAG, "mCameraRangeSupport = true");
        } else {
            Log.i(TAG, "mCameraRangeNotSupport = false");
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any queued PRE_START, START_TEST or FINISH_CAL so no sysfs step runs after the
        // activity is gone, then writes "0" to enable to switch the sensor off.
        mHandler.removeCallbacksAndMessages(null);
        Utils.write("/sys/class/sensors/range_sensor/enable", "0");
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH:
                Log.i(TAG, "onKeyDown : KEYCODE_MENU");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void mOnClick(View view) {
        // Any view other than pass or fail goes to the base class, after which the same dismiss,
        // finish and report steps below still run with whatever mTotalResult holds.
        switch (view.getId()) {
            case R.id.btn_fail:
                mTotalResult = "fail";
                setGdResult(ResultType.FAIL, diff_dist);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_pass:
                mTotalResult = "pass";
                setGdResult(ResultType.PASS, diff_dist);
                Log.i(TAG, "[total count] pass");
                break;
            default:
                super.mOnClick(view);
        }

        String result = "CameraRangeTest" + "||" + mTotalResult + "&&" + diff_dist;

        Log.i(TAG, "CameraRangeTest Test Finish");
        
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }

        finish();
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putInt("DIFF_DISTANCE", diff_dist));
        sendDiagResult(result);       
    }

    // Gets the window manager binder and asks SemCompat to route the given system key to the
    // component; a RemoteException is only printed.
    public static void setSystemKeyBlock(ComponentName componentName, int keyCode) {
        IBinder b = ServiceManager.getService(Context.WINDOW_SERVICE);
        IWindowManager wm = IWindowManager.Stub.asInterface(b);

        try {
            SemCompat.requestSystemKeyEvent(wm, keyCode, componentName, true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // Builds the result entry under code "AJ" with diffDist as CamRangeCal_Value, then hands it to
    // the base class with this activity's diag code.
    private void setGdResult(ResultType resultType, Integer diffDist) {
        GdResultTxt gdResultTxt
	                = new GdResultTxt("AJ", "CamRangeTest", Utils.getResultString(resultType));
        gdResultTxt.addValue("CamRangeCal_Value", diffDist.intValue());
	GdResultTxtBuilder builder = new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt);
	setResult(resultType, builder);
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
	// Exceptions are reported as NA with a value of 0 instead of the stored diff_dist.
	setGdResult(ResultType.NA, 0);
    }

    @Override
    protected void setGdResult(ResultType resultType, GDBundle gdBundle, int errCode) {	
	// Ignores gdBundle and errCode and reports the stored diff_dist.
	setGdResult(resultType, diff_dist);
    }

    // Steps the test in order: PRE_START stores a baseline distance, START_TEST needs a different
    // reading, and FINISH_CAL checks the stored calibration. Any failed reading reopens the start
    // dialog, whose Yes restarts from PRE_START.
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.i(TAG, "mHandler msg.what: " + msg.what);
            if (msg.what == PRE_START) {
                String distPreCheck_value = distPreCheck(PRE_START);
                if (distPreCheck_value.contains("OK")) {
                    mHandler.sendEmptyMessageDelayed(START_TEST, 1000);
                } else {
                    Log.i(TAG, "startCal for CameraRangeSensor distPreCheck Cal:" + distPreCheck_value);
                    if (!isFinishing())
                        Dialog();
                }
            } else if (msg.what == START_TEST) {
                String distPreCheck_valueStart = distPreCheck(START_TEST);
                if (distPreCheck_valueStart.contains("OK")) {
                    // Shows the PRE_START baseline: a pre-check reading of 120 and a test reading
                    // of 85 display "Distance : 120 mm".
                    result_txt.setText("Distance : " + String.valueOf(diff_dist) + " mm ");
                    mHandler.sendEmptyMessageDelayed(FINISH_CAL, 1000);
                } else {
                    Log.i(TAG, "startCal for CameraRangeSensor Cal:" + distPreCheck_valueStart);
                    if (!isFinishing()) {
                        Dialog();

                    }
                }
            } else if (msg.what == FINISH_CAL) {
                String checkCalHistory_value = checkCalHistory();
                // Only an "OK" range check passes; "OffSet_FAIL", "Xcross_FAIL" or "NA" open the
                // calibration dialog, which reports FAIL.
                if (checkCalHistory_value.contains("OK")) {
                    finish();
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putInt("DIFF_DISTANCE",diff_dist));
                    mTotalResult = "pass";
                    setGdResult(ResultType.PASS, diff_dist);
                    String result = "CameraRangeTest" + "||" + mTotalResult + "&&" + String.valueOf(diff_dist);
                    sendDiagResult(result);
                    Log.i(TAG, "[total count] pass");
                } else {
                    Dialog4History();
                }
            }
        }
    };

    // Returns "-1" if writing enable fails, "NA" if test01 has no "Distance", "OK" or "FAIL"
    // otherwise; index 5 of the comma-split test01 output is taken as the distance.
    private String distPreCheck(int Start_value) {
        Log.i(TAG, "START_distPreCheck");
        boolean checkCal = false;
        int TestDivision = 50;
        String distPreCheck_value = "-1";
        boolean offSensor = false;

        checkCal = Utils.write("/sys/class/sensors/range_sensor/enable", "1");

        if (checkCal == true) {
            Log.i(TAG, "distPreCheck_onSensor");
            // Waits 200 ms after enabling and then 100 ms (TestDivision * 2) before reading
            // test01.
            SystemClock.sleep(200);
            String[] value = {"sh", "-c", "cat /sys/class/sensors/range_sensor/test01"};
            SystemClock.sleep((TestDivision * 2));
            String calHistory = shellCommand(value);
            Log.i(TAG, "distPreCheck()_calHistory:" + calHistory);

            if (calHistory.contains("Distance")) {
                String[] calHistory_save = calHistory.split(",");

                dist = Integer.parseInt(calHistory_save[5]);
                distPreCheck_value = "OK";
                // PRE_START accepts any reading above zero: a reading of 120 sets diff_dist to 120
                // and arms checkTest, while 0 or below gives "FAIL".
                if (dist > 0 && Start_value == PRE_START) {
                    diff_dist = dist;
                    checkTest = true;
                    Log.i(TAG, "PRE_START_diff_dist:" + diff_dist);
                } else if (!diff_dist.equals(dist) && diff_dist > 0 && Start_value == START_TEST && checkTest == true) {
                    offSensor = Utils.write("/sys/class/sensors/range_sensor/enable", "0");
                    checkTest = false;
                    Log.i(TAG, "START_TEST_dist:" + dist);
                    Log.i(TAG, "Check offSensor ------- :" + offSensor);
                } else {
                    distPreCheck_value = "FAIL";
                    Log.i(TAG, "Check your jig ------- dist:" + dist);
                }
            } else {
                distPreCheck_value = "NA";
                Log.i(TAG, "NA - distPreCheck()");
            }
        }
        return distPreCheck_value;
    }

    // Reads cal01 and cal02, but only the cal01 output is parsed; cal02 is logged. Fields 1 to 4
    // are taken as low, high, target and shift.
    private String checkCalHistory() {
        Log.i(TAG, "checkCalHistory for CameraRangeSensor");
        String calHistoryOffset = "";
        String calHistoryXtalk = "";
        String calHistory_save0 = "NA";
        String[] value_offset = {"sh", "-c", "cat /sys/class/sensors/range_sensor/cal01"};
        String[] value_Xcross = {"sh", "-c", "cat /sys/class/sensors/range_sensor/cal02"};
        calHistoryOffset = shellCommand(value_offset);
        SystemClock.sleep(100);
        Log.i(TAG, "startCal_calHistoryOffset:" + calHistoryOffset);

        calHistoryXtalk = shellCommand(value_Xcross);
        SystemClock.sleep((100));
        Log.i(TAG, "startCal_calHistoryXtalk:" + calHistoryXtalk);

        if (calHistoryOffset.contains("offset")) {
            String[] calHistory_save = calHistoryOffset.split(",");

            Integer Result_low = Integer.parseInt(calHistory_save[1]);
            Integer Result_high = Integer.parseInt(calHistory_save[2]);
            Integer Result_target = Integer.parseInt(calHistory_save[3]);
            Integer Result_shift = Integer.parseInt(calHistory_save[4]);

            // Both target and shift must lie strictly inside low and high: with low 10 and high
            // 50, target 30 and shift 25 give "OK", while shift 50 gives a failure.
            if (Result_low < Result_target && Result_high > Result_target && Result_low < Result_shift && Result_high > Result_shift) {
                calHistory_save0 = "OK";
            } else {
                calHistory_save0 = "OffSet_FAIL";
            }
        } else if (calHistoryOffset.contains("crosstalk")) {
            String[] calHistory_save = calHistoryOffset.split(",");

            Integer Result_low = Integer.parseInt(calHistory_save[1]);
            Integer Result_high = Integer.parseInt(calHistory_save[2]);
            Integer Result_target = Integer.parseInt(calHistory_save[3]);
            Integer Result_shift = Integer.parseInt(calHistory_save[4]);

            if (Result_low < Result_target && Result_high > Result_target && Result_low < Result_shift && Result_high > Result_shift) {
                calHistory_save0 = "OK";
            } else {
                calHistory_save0 = "Xcross_FAIL";
            }
        } else {
            calHistory_save0 = "NA";
            Log.i(TAG, "NA - distPreCheck()");
        }
        return calHistory_save0;
    }


    // Non-cancelable prompt whose Yes queues PRE_START after 500 ms and shows the progress text;
    // nothing is shown once the activity is finishing.
    private void Dialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.IDS_CAMERA_SUB_TOF_GUIDE))
                .setCancelable(false).setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Log.i(TAG, "Start Calibration for Camera_Range_Sensor");

                                mHandler.sendEmptyMessageDelayed(PRE_START, 500);
                                result_txt.setText("" + getString(R.string.progress_diagnosis));
                            }
                        }
                );
        if (!isFinishing()) {
            final AlertDialog alert = builder.create();
            String dialog_title = "Camera Range Sensor Test";
            alert.setTitle(dialog_title);
            alert.show();
        }
    }

    // Non-cancelable prompt whose Yes shows the calibration message as a toast, then finishes and
    // reports FAIL with the stored diff_dist.
    private void Dialog4History() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.IDS_CAMERA_CALIBRATION))
                .setCancelable(false).setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Toast.makeText(MobileDoctor_Manual_Camera_Range_Test.this, R.string.IDS_CAMERA_CALIBRATION, Toast.LENGTH_LONG).show();

                                finish();

                                mTotalResult = "fail";
                                setGdResult(ResultType.FAIL, diff_dist);
                                String result = "CameraRangeTest" + "||" + mTotalResult + "&&" + String.valueOf(diff_dist);
                                sendDiagMessage(new GDNotiBundle("TEST_RESULT").putInt("DIFF_DISTANCE", diff_dist));
                                sendDiagResult(result);
                                Log.i(TAG, "[total count] fail");
                            }
                        }
                );
        if (!isFinishing()) {
            final AlertDialog alert = builder.create();
            String dialog_title = "Camera Range Sensor Test";
            alert.setTitle(dialog_title);
            alert.show();
        }
    }

    // Runs the command and joins each stdout line with a trailing newline; if exec or reading
    // throws, the output gathered so far (possibly empty) is returned, which the callers treat as
    // "NA".
    public String shellCommand(String cmd[]) {
        StringBuffer output = new StringBuffer();
        Process p;
        try {
            p = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";
            while ((line = reader.readLine()) != null) {
                output.append(line + "\n");
            }
            p.destroy();
        } catch (Exception e1) {
            e1.fillInStackTrace();
            Log.i(TAG, "Unable to execute [" + cmd + "] command" );
        }
        return output.toString();
    }

}
