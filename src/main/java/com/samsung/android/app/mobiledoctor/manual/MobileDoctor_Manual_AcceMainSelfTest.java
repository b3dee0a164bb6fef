/*
 * Runs the main accelerometer self-test once the device has been held still: it reads the sensor's
 * sysfs selftest file through a shell and passes only if the output starts with "1". onCreate ends
 * the test as not supported on JDM devices or when no accelerometer is reported; otherwise it sets
 * up the view and the sensor. onResume registers the listener and onPause removes it. Each sample
 * feeds GdAccMovement, whose movement check drives the DiagStatus state until startDiag runs the
 * read on a worker thread. The pass, fail and skip buttons also end the test, and a fail result
 * carries up to 200 characters of the self-test output.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.GdAccMovement;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;

/*
    This class is for main accelerometer self-test.
 */
@DiagnosticsUnitAnno(DiagCode = "AY5", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_AcceMainSelfTest extends MobileDoctorBaseActivity {

    private static final String TAG = "GdAcceMainSelfTest";
    private GdAccMovement mAccMovement;

    SensorManager mSensorManager;
    Sensor mMainAccSensor;
    private TextView mMainMessageView;

    /**
     * NOT_READY holds at start and after movement, READY holds while still samples are counted
     * down, and DIAG_STARTED is set once the self-test has been launched; this last state stops
     * further transitions.
     */
    private enum DiagStatus {
        NOT_READY,
        READY,
        DIAG_STARTED
    }

    private DiagStatus mDiagStatus;
    /**
     * Counts the still samples left before the test starts. It begins at 0, so without movement
     * the test starts on the first still sample. A movement resets it to MAX_WAIT_COUNT, after
     * which 51 still samples are needed: one to reach READY and 50 to count down.
     */
    private int mWaitCount;
    private final int MAX_WAIT_COUNT = 50;
    private String mSelfTestResult;

    /**
     * Reports the test as disabled for JDM devices or when the device has no accelerometer.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle) {
        if (deviceInfoManager.mIsJDMSupport) {
            return true;
        }
        return !deviceInfoManager.mAccelerometer;
    }

    /**
     * doNS, doNA, doPass and doFail each finish the activity and then set the matching result.
     */
    private void doNS() {
        finish();
        setGdResult(Defines.ResultType.NS);
    }

    private void doNA(){
        finish();
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean err = handleOnCreate();
        if (err) return;

        mDiagStatus = DiagStatus.NOT_READY;

        if( DeviceInfoManager.mIsJDMSupport ) {
            Log.i(TAG, "Not Support JDM");
            doNS();
            return;
        }

        if (DeviceInfoManager.mAccelerometer == false || isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Not Support AcceMainSelfTest - N/S");
            doNS();
            return;
        }

        setContentView(R.layout.manual_acce_main);
        setTitleDescriptionText(getResources().getString(R.string.IDS_MANUAL_ACCEMAIN_SELFTEST),
                getResources().getString(R.string.IDS_MANUAL_ACCEMAIN_SELFTEST_GUIDE));
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        mAccMovement = new GdAccMovement();
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mMainAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mMainMessageView = (TextView)findViewById(R.id.operation_guide);
    }

    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
    }

    private void doPass(){
        finish();
        setGdResult(Defines.ResultType.PASS);
        Log.i(TAG, "[total count] pass");
    }

    private void doFail(){
        finish();
        setGdResult(Defines.ResultType.FAIL);
        Log.i(TAG, "[total count] fail");
    }

    /**
     * Ends with NA when the selftest file is missing; otherwise the shell read runs on a new
     * thread so the sensor callback is not held up, and its outcome becomes PASS or FAIL.
     */
    private void startDiag(){
        Log.i(TAG, "startDiag");
        if (isSelfTestFileExist() == false) {
            Log.i(TAG, "file not exist");
            doNA();
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean resultSelfTest = runSelfTest();
                if (resultSelfTest) {
                    doPass();
                } else {
                    doFail();
                }
            }
        });
        thread.start();
    }

    private final String mSelfTestFilePathName = "/sys/class/sensors/accelerometer_sensor/selftest";

    private boolean isSelfTestFileExist() {
        File file = new File(mSelfTestFilePathName);
        return file.exists();
    }

    /**
     * Stores the raw output for the fail detail; null output, or output not starting with "1",
     * counts as a fail.
     */
    private boolean runSelfTest() {
        Log.i(TAG, "runSelfTest");
        String cmd = "cat " + mSelfTestFilePathName;
        String result = Utils.shellCommand(new String[]{"sh", "-c", cmd});
        Log.i(TAG, "runSelfTest result=" + result);
        mSelfTestResult = result;
        return (result != null && result.startsWith("1"));
    }

    SensorEventListener mAccListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Samples are cloned because the framework may reuse the event's value array, and
                // they are fed in even after the test has started.
                mAccMovement.putAccs(event.values.clone());

                if(mDiagStatus == DiagStatus.DIAG_STARTED) {
                    return;
                }

                if (mAccMovement.isMoved()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMainMessageView.setText(R.string.IDS_MOVEMENT_DETECTED);
                        }
                    });

                    // Any movement restarts the wait, even from READY, so the count only reaches
                    // zero after an unbroken run of still samples.
                    mDiagStatus = DiagStatus.NOT_READY;
                    mWaitCount = MAX_WAIT_COUNT;
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMainMessageView.setText(R.string.IDS_SELFTEST_DIAG_STARTED);
                        }
                    });

                    if(mDiagStatus == DiagStatus.NOT_READY) {
                        mDiagStatus = DiagStatus.READY;
                    }
                    else if(mDiagStatus ==  DiagStatus.READY && mWaitCount > 0) {
                        mWaitCount--;
                    }

                    // Moving to DIAG_STARTED before startDiag makes later samples return early, so
                    // the self-test is launched at most once per activity.
                    if(mWaitCount <= 0 && mDiagStatus == DiagStatus.READY) {
                        mDiagStatus = DiagStatus.DIAG_STARTED;
                        startDiag();
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        final boolean err = handleOnResume();
        if (err) return;

        // The listener is active only between onResume and onPause, with game-rate delivery, and
        // the screen is kept on until onPause clears the flag.
        mSensorManager.registerListener(mAccListener, mMainAccSensor, SensorManager.SENSOR_DELAY_GAME);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mAccListener);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    public boolean onPreStart(Context context) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The manual buttons end the test directly with skip, fail or pass; other views go to the base
     * handler.
     */
    @Override
    public void mOnClick(View v) {

        switch (v.getId()) {
            case R.id.btn_skip:
                finish();
                setGdResult(Defines.ResultType.USKIP);
                break;
            case R.id.btn_fail:
                finish();
                setGdResult(Defines.ResultType.FAIL);
                break;
            case R.id.btn_pass:
                finish();
                setGdResult(Defines.ResultType.PASS);
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

    private void setGdResult(Defines.ResultType result){

        String detail = "";

        GdResultTxt resultString = new GdResultTxt("AY", "AcceMainSelfTest", Utils.getResultString(result));
        // Debug detail is added only to FAIL results; null or empty self-test output gives an
        // empty detail.
        if (result == Defines.ResultType.FAIL) {
            // Add debugging information
            if (mSelfTestResult == null || mSelfTestResult.length() < 1) {
                detail = "";
            } else {
                int max = 200;
                // Takes min(200, length - 1) characters: 10 characters of output give 9, 500 give
                // 200, and a single character gives an empty string.
                detail = mSelfTestResult.substring(0, Math.min(max, mSelfTestResult.length() - 1));
            }
            resultString.addValue("AcceMainResult", detail);
        }
        GdResultTxtBuilder builder = new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultString);
        setResult(result, builder);
    }

    /**
     * An exception reported by the base class ends the test as NA.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int testResult) {
        setGdResult(result);
    }
}
