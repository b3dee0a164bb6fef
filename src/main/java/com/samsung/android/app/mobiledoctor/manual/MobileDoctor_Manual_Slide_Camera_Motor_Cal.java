/*
 * Runs a slide camera motor counter check and reports the outcome as a text result. On a supported
 * device the counter file is reset to 0 through a shell and then read back. The test passes if the
 * text read back contains "0" and fails otherwise. Unsupported devices report "na" at once. The
 * timed steps run through mHandler: onCreate posts INIT_CAL after 1 s, INIT_CAL writes the file
 * and posts START_CAL after 500 ms, and START_CAL reads the file and reports. The pass, fail and
 * skip buttons offer a manual way to report. Every path ends with finish() followed by
 * sendDiagResult("SlideCameraMotorCnt||<status>&&<count field>").
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class MobileDoctor_Manual_Slide_Camera_Motor_Cal extends MobileDoctorBaseActivity {

    private static final String TAG = MobileDoctor_Manual_Slide_Camera_Motor_Cal.class.getSimpleName();
    private boolean checkSlideMotorCnt = false;
    /**
     * These are the what codes that mHandler dispatches on.
     */
    private static final int INIT_CAL = 0;
    private static final int START_CAL = 1;
    private static final int FINISH_CAL = 2;
    /**
     * Holds "<status>&&<count field>", for example "pass&&null", before the
     * "SlideCameraMotorCnt||" prefix is added.
     */
    private String mTotalResult;
    private Context mContext;
    private Handler mMenuHandler = new Handler();
    boolean isMenu = false;
    /**
     * Static, so the value set by the latest init() call is shared by every instance of the class.
     */
    public static boolean mSlideCamera;
    /**
     * Appended after "&&" as the count field of every result; the shown code never reassigns it.
     */
    private String getSlideMotorCnt = "null";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class has already handled creation, all setup and scheduling here is
        // skipped.
        if (handleOnCreate())
            return;

        mContext = this;
        try {
            // The && short-circuits, so init() runs only when the diag code is not excluded; both
            // conditions must hold for the timed test to run.
            if (!isExceptedTest(getDiagCode()) && init()) {
                setContentView(R.layout.slidecam_motor_init);
                setTitleDescriptionText("", "");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Toast.makeText(MobileDoctor_Manual_Slide_Camera_Motor_Cal.this, R.string.start, Toast.LENGTH_SHORT).show();
                // Starts the automatic sequence one second after the layout is shown.
                mHandler.sendEmptyMessageDelayed(INIT_CAL, 1000);
                Button start_btn = (Button)findViewById(R.id.btn_start);
                // Hidden because the sequence starts by itself, with no tap needed.
                start_btn.setVisibility(View.INVISIBLE);
            } else {
                Log.i(TAG, "Not Support SlideCameraMotorCnt - N/A");
                Toast.makeText(MobileDoctor_Manual_Slide_Camera_Motor_Cal.this, R.string.na, Toast.LENGTH_SHORT).show();
                // With the count field unchanged, the sent string is
                // "SlideCameraMotorCnt||na&&null".
                mTotalResult = "na&&"+getSlideMotorCnt;
                String Batt_result_data = "SlideCameraMotorCnt||" + mTotalResult;
                Log.i(TAG, "Batt_result_data : " + Batt_result_data);
                finish();
                sendDiagResult(Batt_result_data);
                Log.i(TAG, "[total count] na");
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created without a Looper, so it is bound to the thread that builds the activity, the main
     * thread; the sleeps inside therefore block the UI.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Log.i(TAG, "SlideMotorCnt mHandler msg.what: " + msg.what);
            if (msg.what == INIT_CAL) {
                Log.i(TAG, "INIT_CAL - checkSlideMotorCnt ");
                checkSlideMotorCnt = true;
                // The command runs through "sh -c" so the shell performs the "> file" redirect;
                // the output is not used.
                String SlideMotorCntStr = "echo 0 > /efs/CamMotorSlideCnt";
                String[] command = {"sh", "-c", SlideMotorCntStr};
                shellCommand(command);

                try {
                    // A short pause after the write; START_CAL then waits another 500 ms before
                    // reading.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mHandler.sendEmptyMessageDelayed(START_CAL, 500);
            } else if (msg.what == START_CAL) {
                String SlideMotorCntStr = "cat /efs/CamMotorSlideCnt";
                String[] command = {"sh", "-c", SlideMotorCntStr};
                // shellCommand returns an empty string when the command fails, and that leads to
                // the fail branch.
                String getSlideMotorCnt_tmp = shellCommand(command);
                SystemClock.sleep(100);

                Log.i(TAG, "getSlideMotorCnt_tmp : " + getSlideMotorCnt_tmp);
                // The pass rule is a substring test: output "0\n" passes, while empty output
                // fails.
                if (getSlideMotorCnt_tmp.contains("0")) {
                    Toast.makeText(MobileDoctor_Manual_Slide_Camera_Motor_Cal.this, R.string.pass, Toast.LENGTH_SHORT).show();
                    mTotalResult = "pass&&"+ getSlideMotorCnt;
                    Log.i(TAG, "[total count] pass");
                } else {
                    Toast.makeText(MobileDoctor_Manual_Slide_Camera_Motor_Cal.this, R.string.fail, Toast.LENGTH_SHORT).show();
                    mTotalResult = "fail&&" + getSlideMotorCnt;
                    Log.i(TAG, "[total count] fail");
                }

                String result_data = "SlideCameraMotorCnt||" + mTotalResult;
                Log.i(TAG, "SlideCameraMotorCnt : " + result_data);
                finish();
                sendDiagResult(result_data);
            } else if (msg.what == FINISH_CAL) {

            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops any pending INIT_CAL or START_CAL, so neither runs shell commands or sends a
        // result after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {

    }

    @Override
    protected void setGdResult(Defines.ResultType rst, GDBundle bundle, int requestCode) {

    }

    @Override
    public void mOnClick(View v) {
        // Each handled button sets mTotalResult and breaks to the shared send below; the default
        // case returns, so no result is sent for other views.
        switch (v.getId()) {
            case R.id.btn_pass:
                Toast.makeText(MobileDoctor_Manual_Slide_Camera_Motor_Cal.this, R.string.pass, Toast.LENGTH_SHORT).show();
                mTotalResult = "pass&&" + getSlideMotorCnt;
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                Toast.makeText(MobileDoctor_Manual_Slide_Camera_Motor_Cal.this, R.string.fail, Toast.LENGTH_SHORT).show();
                mTotalResult = "fail&&" + getSlideMotorCnt;
                Log.i(TAG, "[total count] fail");
                break;

            case R.id.btn_skip:
                Toast.makeText(MobileDoctor_Manual_Slide_Camera_Motor_Cal.this, R.string.skipped, Toast.LENGTH_SHORT).show();
                mTotalResult = "skip&&" + getSlideMotorCnt;
                Log.i(TAG, "[total count] Skip");
                break;

            default:
                super.mOnClick(v);
                return;
        }
        String result_data = "SlideCameraMotorCnt||" + mTotalResult;
        Log.i(TAG, "SlideCameraMotorCnt_result_data : " + result_data);
        finish();
        sendDiagResult(result_data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // Menu and app-switch presses are only logged and consumed by returning true; every
            // other key goes to the base class.
            case KeyEvent.KEYCODE_MENU: // 82
            case KeyEvent.KEYCODE_APP_SWITCH:
                Log.i(TAG, "onKeyDown : KEYCODE_MENU");
                break;

            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Runs the command, reads its standard output to end of stream, and returns the lines, each
     * ending in "\n"; standard error is not read. On an exception it logs and returns whatever was
     * collected so far, which can be "".
     */
    public static String shellCommand(String[] command) {
        Process process = null;
        BufferedReader reader = null;
        InputStreamReader ins = null;

        StringBuffer log = new StringBuffer();
        try {
            process = Runtime.getRuntime().exec(command);
            ins = new InputStreamReader(process.getInputStream());
            reader = new BufferedReader(ins);
            String line;

            while ((line = reader.readLine()) != null) {
                log.append(line + "\n");
            }

            process.destroy();
            process = null;
        } catch (Exception e) {
            e.fillInStackTrace();
            // Reads command[1], so the array must have at least two elements or this catch block
            // throws.
            Log.i(TAG, "Unable to execute [" + command[0] + "] command");
            Log.i(TAG, "Unable to execute [" + command[1] + "] command");

        }
        return log.toString();
    }

    private boolean init() {
        // The value is only logged; support is decided by the model check below.
        String CameraInfo = Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds");
        Log.i(TAG, "CameraInfo : " + CameraInfo);

        // Support depends only on Build.MODEL containing "A805"; the result is stored in the
        // static field and returned.
        if (Build.MODEL.contains("A805")) {
            mSlideCamera = true;
            Log.i(TAG, "Support_mSlideCamera");
        } else {
            mSlideCamera = false;
            Log.i(TAG, "Not_Support_mSlideCamera");
        }

        return mSlideCamera;
    }

}
