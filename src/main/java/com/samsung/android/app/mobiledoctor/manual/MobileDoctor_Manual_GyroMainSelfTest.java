/*
 * Runs the gyro sensor's sysfs self-test, but only once the accelerometer shows that the device is
 * holding still. onCreate reports N/S when JDM support is set, when the gyro feature is absent or
 * when the test is excluded; otherwise it prepares the layout, the movement tracker and the
 * accelerometer. onResume registers the accelerometer listener, which moves through NOT_READY,
 * READY and DIAG_STARTED and then calls startDiag. startDiag reports N/A if the self-test file is
 * missing; otherwise it reads the file on a worker thread and reports pass or fail from two fields
 * of the output.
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

@DiagnosticsUnitAnno(DiagCode = "AU1", DiagOrder = 30030, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_GyroMainSelfTest extends MobileDoctorBaseActivity {
    private static final String TAG = "GdGyroMainSelfTest";
    private static final int SEM_ACCELEROMETER_SUB = 65687;

    private TextView mMainMessageView;
    private GdAccMovement mAccMovement;
    private String mSelfTestResult;
    private int mWaitCount;
    private final int MAX_WAIT_COUNT = 50;

    private final String mSelfTestFilePathName = "/sys/class/sensors/gyro_sensor/selftest";

    /**
     * Returns true when JDM support is flagged or when the device lacks the gyro feature.
     */
    public static boolean onIsNotTestDisable (Context context, DeviceInfoManager deviceInformation, GDBundle bundle) {
        if (DeviceInfoManager.mIsJDMSupport) {
            return true;
        }
        return !DeviceInfoManager.mGyroFeature;
    }

    private void doNS() {
        finish();
        setGdResult(Defines.ResultType.NS);
    }

    private void doNA() {
        finish();
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (handleOnCreate()) {
            return;
        }
        // The listener's state machine starts out not ready, so the first still sample only moves
        // it to READY.
        mDiagStatus = DiagStatus.NOT_READY;
        if (DeviceInfoManager.mIsJDMSupport) {
            Log.i(TAG, "Not Support JDM");
            doNS();
            return;
        }

        if (DeviceInfoManager.mGyroFeature && !isExceptedTest(getDiagCode())) {

            setContentView(R.layout.manual_acce_main);

            setTitleDescriptionText(getResources().getString(R.string.IDS_MANUAL_GYROMAIN_SELFTEST),
                    getResources().getString(R.string.IDS_MANUAL_GYROMAIN_SELFTEST_GUIDE));
            setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

            mAccMovement = new GdAccMovement();

            // The sensor manager stays null on the N/S paths, which is why onPause checks it
            // before unregistering.
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mMainAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mMainMessageView = (TextView) findViewById(R.id.operation_guide);
        } else {
            Log.i(TAG, "Not Support AcceMainSelfTest - N/S");
            doNS();
            return;
        }

    }

    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
    }

    private void doPass() {
        finish();
        setGdResult(Defines.ResultType.PASS);
        Log.i(TAG, "[total count] pass");
    }

    private void doFail() {
        finish();
        setGdResult(Defines.ResultType.FAIL);
        Log.i(TAG, "[total count] fail");
    }

    private void startDiag() {
        Log.i(TAG, "startDiag");
        // A missing self-test node is reported as N/A, whereas a failed read or bad output is
        // reported as fail.
        if (!isSelfTestFileExist()) {
            Log.i(TAG,"file not exist");
            doNA();
            return ;
        }

        // The shell read runs off the UI thread, and its verdict is reported from that worker
        // thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(runSelfTest())
                    doPass();
                else
                    doFail();
            }
        });
        thread.start();
    }

    private boolean isSelfTestFileExist() {
        File f = new File(mSelfTestFilePathName);
        return f.exists();
    }

    // Passes when the 13th and 14th comma-separated fields of the self-test output start with "1"
    private boolean runSelfTest() {
        Log.i(TAG, "runSelfTest");
        final String result = Utils.shellCommand(new String[] {"sh", "-c", "cat " + mSelfTestFilePathName});
        Log.i(TAG, "runSelfTest result=" + result);
        mSelfTestResult = result;
        // startsWith lets a field carry text after its leading "1". Output with fewer than 14
        // fields, or a null result, fails before any index is read.
        if (result == null ||
                (result != null && result.split(",").length < 14) ||
                (result != null && !result.split(",")[12].startsWith("1")) ||
                (result != null && !result.split(",")[13].startsWith("1")))
            return false;
        return true;
    }

    /**
     * NOT_READY means movement was just seen, READY means the device is still and counting down,
     * and DIAG_STARTED means the self-test has been launched and further samples are ignored.
     */
    private enum DiagStatus {
        NOT_READY,
        READY,
        DIAG_STARTED,
    }

    private DiagStatus mDiagStatus;
    Sensor mMainAccSensor;
    SensorManager mSensorManager;

    // Starts the self test once the device has stayed still for MAX_WAIT_COUNT samples
    SensorEventListener mAccListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The sample is copied before it is stored, so the tracker keeps its own values
                // after the event is reused.
                mAccMovement.putAccs(event.values.clone());

                if (mDiagStatus != DiagStatus.DIAG_STARTED) {
                    if (mAccMovement.isMoved()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mMainMessageView.setText(R.string.IDS_MOVEMENT_DETECTED);
                            }
                        });
                        mDiagStatus = DiagStatus.NOT_READY;
                        // Movement resets the countdown to 50. The next still sample only sets
                        // READY, the following 50 still samples count down to 0, and the test
                        // starts on the 51st still sample.
                        mWaitCount = MAX_WAIT_COUNT;
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mMainMessageView.setText(R.string.IDS_SELFTEST_DIAG_STARTED);
                            }
                        });

                        if (mDiagStatus == DiagStatus.NOT_READY) {
                            mDiagStatus = DiagStatus.READY;
                        } else if (mDiagStatus == DiagStatus.READY && mWaitCount > 0) {
                            mWaitCount--;
                        }

                        // mWaitCount starts at 0, so if no movement is seen first, the test starts
                        // on the very first still sample.
                        if (mWaitCount <= 0 && mDiagStatus == DiagStatus.READY) {
                            // The state changes before startDiag is called, so samples that arrive
                            // during the run cannot launch a second self-test.
                            mDiagStatus = DiagStatus.DIAG_STARTED;
                            startDiag();
                        }
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();

        if (handleOnResume())
            return;
        // Game-rate sampling supplies the stillness countdown; onPause unregisters the listener,
        // which stops the countdown.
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
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void mOnClick(View view) {
        // Buttons finish and report directly; other views go to the base handler without
        // finishing.
        switch (view.getId()) {
            case R.id.btn_pass:
                finish();
                setGdResult(Defines.ResultType.PASS);
                break;
            case R.id.btn_fail:
                finish();
                setGdResult(Defines.ResultType.FAIL);
                break;
            case R.id.btn_skip:
                finish();
                setGdResult(Defines.ResultType.USKIP);
                break;
            default:
                super.mOnClick(view);
                return;
        }
    }

    private void setGdResult(Defines.ResultType result) {
        GdResultTxt resultFormatTxt = new GdResultTxt("AU", "GyroMainSelfTest", Utils.getResultString(result));
        if (result == Defines.ResultType.FAIL)
            resultFormatTxt.addValue("GyroMainResult", mSelfTestResult == null || mSelfTestResult.length() < 1 ? "" : mSelfTestResult.substring(0, Math.min(200, mSelfTestResult.length() - 1)));
        GdResultTxtBuilder resultTxt = new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultFormatTxt);
        setResult(result, resultTxt);
    }

    /**
     * Reports N/A when the client hits an exception.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int someErrorNum) {
        setGdResult(result);
    }

    public boolean onPreStart(Context context) {
        return false;
    }
}
