/*
 * Runs a manual camera diagnostic that hands the actual testing to an external factory camera
 * script activity. onCreate registers an accelerometer listener and checks the platform; an
 * excluded test, an SDK or first SDK below 33, or a JDM model is reported as N/A and the activity
 * finishes. The listener shows a ready screen while the device lies flat, and launches the script
 * once the device has been off flat for several samples. onActivityResult either records a PASS
 * and finishes, or sets retry mode so that onResume shows the error text and a start button. Pass,
 * fail and skip buttons finish through mOnClick.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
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

import java.io.FileNotFoundException;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagOrder = 30169, DiagCode = "AJI", Repair = false, DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_Camera_Sequential_Test extends MobileDoctorBaseActivity {

    /**
     * Static reference to this activity, assigned only when onResume draws the retry screen.
     */
    public static Activity activity;
    private static final String TAG = MobileDoctor_Manual_Camera_Sequential_Test.class.getSimpleName();
    /**
     * Set true once the platform check passes, and false on the N/A path.
     */
    public static boolean mCameraAllTest;
    private String mTotalResult;
    private static final int AllCamera = 1;
    private Context mContext;
    private SensorManager mSensorManager;
    /**
     * Stays "None" until a script result arrives, then holds the result code: hex on failure,
     * decimal on success.
     */
    String errCode = "None";
    private Sensor mMainAccSensor;
    private PopupWindow mPopupWindow;
    TextView operation_guide;
    /**
     * Replaced by the script's "all_test" extra whenever result data comes back, so it can become
     * null if that extra is absent.
     */
    String sequential_result = "None";
    private TextView result_txt;
    String error_solution = "Null";
    /**
     * Set after a failed script run; it makes onResume draw the retry screen and stops the
     * listener from redrawing the ready layout.
     */
    private boolean isretrymode = false;
    private boolean mIsRegistered = false;
    /**
     * Last stability state, used only so that isStable logs transitions rather than every sample.
     */
    private boolean isStable = false;
    /**
     * Guards the launch so the script starts at most once while this stays false.
     */
    private boolean istried = false;
    /**
     * Counts consecutive non-flat samples; any flat sample resets it to 0.
     */
    private int mStableCnt = 0;
    /**
     * Captured when the instance is built and sent as SUCC_TIME in every TEST_RESULT message.
     */
    private String currentDateandTime = Common.getCurrentDateTime();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(super.handleOnCreate()){
            return;
        }

        Log.i(TAG, "onCreate");
        mContext = this;
        // The listener is registered before the platform check, which is why the N/A branch below
        // has to unregister it.
        if (!mIsRegistered) {
            mIsRegistered = true;
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mMainAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener(mAccListener, mMainAccSensor, SensorManager.SENSOR_DELAY_GAME);
        }

        try {
            // An excluded diag code goes through the same N/A path as an unsupported platform, by
            // throwing the exception that path catches.
            if (this.isExceptedTest(this.getDiagCode())) {
                throw new FileNotFoundException();
            }

            this.init();
            mCameraAllTest = true;
            // FAIL is the popup style until a successful script run switches it to PASS_FAIL.
            this.setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
            Log.i(TAG, "currentDateandTime : " + currentDateandTime);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "Camera Sequential Test - N/A");
            mCameraAllTest = false;
            // errCode is still the default here, so this yields "na&&None".
            mTotalResult = "na" + "&&" + errCode;

            setGdResult(Defines.ResultType.NS, errCode);

            sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                    .putString("ERR_CODE", errCode)
                    .putString("SUCC_TIME", currentDateandTime));

            Log.i(TAG, "[total count] na");
            Log.i(TAG, "FileNotFoundException");

            if (mIsRegistered) {
                if (mSensorManager != null) {
                    mSensorManager.unregisterListener(mAccListener);
                }
            }
            this.finish();
        }
    }

    private void init() throws FileNotFoundException {
        // Both values must be at least 33; a device that first shipped on SDK 32 and now runs 33
        // still fails the second test.
        if(Build.VERSION.SDK_INT < 33 || SemCompat.SEM_FIRST_SDK_INT < 33 ) {
            throw new FileNotFoundException("Camera Sequential Test - JDM OR T UNDER");
        } else if(Common.isJDMmodel()) {
            throw new FileNotFoundException("Camera Sequential Test - JDM OR T UNDER");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        if(super.handleOnResume()) {
            return;
        }


        // Retry mode exists only after a failed script run; otherwise nothing is drawn here, and
        // the layout comes from checkStable in the listener.
        if (isretrymode) {
            Log.i(TAG, "Camera Sequential isretrymode onResume");

            setContentView(R.layout.camera_start);
            result_txt = (TextView) findViewById(R.id.tv_tof_result);
            activity = this;
            result_txt.setText(error_solution);

            setTitleDescriptionText(getResources().getString(R.string.IDS_CAM_SEQUENTIAL_TEST),
                    getResources().getString(R.string.start_diagnosis));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Button mStart = (Button) findViewById(R.id.btn_start);
            mStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "Camera Sequential Retry");
                    retryDiag();
                }
            });
        } else {
            Log.i(TAG, "onResume");
        }
    }

    private void checkStable(){
        // Called on every flat sample, about every 500 ms outside retry mode, so the layout is
        // inflated again each time.
        setContentView(R.layout.camera_sequential_ready);
        setTitleDescriptionText(getResources().getString(R.string.IDS_CAM_SEQUENTIAL_TEST),
                getResources().getString(R.string.start_diagnosis));

        operation_guide = (TextView)findViewById(R.id.operation_guide);
        operation_guide.setVisibility(View.VISIBLE);
        operation_guide.setText(getString(R.string.sequential_camera_ready));
    }

    public void startSequentialCamera() {
        Log.i(TAG, "start - Camera Sequential Test");
        // The explicit component pins the factory camera package; request code AllCamera routes
        // the answer to onActivityResult.
        Intent intent = new Intent("com.sec.factory.camera.ACTION_CAMERASCRIPT");
        intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");
        intent.putExtra("page", "/ascenter/all_test.html");
        startActivityForResult(intent,AllCamera);
    }

    SensorEventListener mAccListener = new SensorEventListener() {
        private long lastUpdate = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                long curTime = System.currentTimeMillis();

                // Evaluates at most one sample per 500 ms; the first event always passes because
                // lastUpdate starts at 0.
                if ((curTime - lastUpdate) > 500) {
                    lastUpdate = curTime;

                    // Limit 1 means x and y under 1 and z above 9.
                    if (!isStable(1, event.values[0], event.values[1], event.values[2])) {
                        // With 500 ms spacing, the fourth consecutive non-flat sample makes the
                        // count 4, which is more than 3, so the launch comes roughly two seconds
                        // after pickup.
                        mStableCnt++;
                        Log.i(TAG, "Not Stable!!");

                        // Device picked up from a flat position: launch the camera test once
                        if (getCurrentScreenType() == Defines.DeviceScreenType.MAIN_LCD && mStableCnt > 3 && !istried) {
                            isStable = false;
                            istried = true;
                            startSequentialCamera();
                        }
                    } else {
                        Log.i(TAG, "Stable!!");
                        if(!isretrymode){
                            checkStable();
                        }
                        // Both fields are updated after checkStable, so a flat device keeps the
                        // counter at zero.
                        isStable = true;
                        mStableCnt = 0;
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    @Override
    public void mOnClick(View view) {
        // Pass and skip store errCode as TestResult, while fail stores the script's result string.
        switch (view.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass" + "&&" + errCode;
                setGdResult(Defines.ResultType.PASS, errCode);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                mTotalResult = "fail" + "&&" + errCode;
                setGdResult(Defines.ResultType.FAIL, sequential_result);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                mTotalResult = "skip" + "&&" + errCode;

                setGdResult(Defines.ResultType.USKIP, errCode);

                Log.i(TAG, "[total count] Skip");
                break;
            // Other views go to the base handler, and the code after the switch still runs for
            // them.
            default:
                super.mOnClick(view);
        }

        // For example "CameraSequentialTest||pass&&None" when pass is pressed before any script
        // result.
        String resultData = "CameraSequentialTest||" + mTotalResult;

        Log.i(TAG, "Camera Sequential Test Finish");

        if(mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }

        sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                .putString("ERR_CODE",errCode)
                .putString("SUCC_TIME",currentDateandTime));
        // The activity finishes before the result string is sent.
        finish();

        sendDiagResult(resultData);
    }

    // Lying flat: x and y near zero, z near gravity
    private boolean isStable(float limit, float x, float y, float z) {
        // Example with limit 1: x=0.2, y=-0.3, z=9.7 gives 9 < 9.7, so flat; z=8.5 is not flat.
        // Because abs(z) is used, lying face down also counts as flat.
        if (Math.abs(x) < limit && Math.abs(y) < limit && 10 - limit < Math.abs(z)) {
            if (!isStable) {
                Log.i(TAG, "isStable true");
            }
            return true;
        }

        if (isStable) {
            Log.i(TAG, "isStable false");
        }
        return false;
    }

    protected void onDestroy() {
        super.onDestroy();
        if (mIsRegistered) {

            if (mSensorManager != null) {
                mSensorManager.unregisterListener(mAccListener);
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "Camera Sequential Test [requestCode] : " + requestCode + " [resultCode] : " + resultCode);

        // With no data the previous value is kept; with data but no extra it becomes null.
        if (data != null) {
            sequential_result = data.getStringExtra("all_test");
        }

        if (requestCode == AllCamera) {
            // Any code other than RESULT_OK counts as failure; for example RESULT_CANCELED (0)
            // gives errCode "0", and a code of 26 gives "1a".
            if (resultCode != Activity.RESULT_OK) {
                Log.i(TAG, "Camera Sequential Fail result = " + sequential_result);

                sendDiagMessage(new GDNotiBundle("TEST_CAM_RESULT").putString("CAM_RESULT",sequential_result));
                errCode = Integer.toHexString(resultCode);
                Log.i(TAG,"Camera_Sequential_errCode_default"+errCode);
                error_solution = mContext.getResources().getString(R.string.sequential_camera_error);
                // After this activity returns to the foreground, onResume shows error_solution
                // with a start button.
                isretrymode=true;

            } else {
                Log.i(TAG, "Camera Sequential Success result = " + sequential_result);
                sendDiagMessage(new GDNotiBundle("TEST_CAM_RESULT").putString("CAM_RESULT",sequential_result));
                // RESULT_OK is -1, so errCode becomes "-1".
                errCode =  Integer.toString(resultCode);
                error_solution = "" + mContext.getResources().getString(R.string.pass);
                this.setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);

                mTotalResult = "pass" + "&&" + errCode;
                setGdResult(Defines.ResultType.PASS, sequential_result);
                Log.i(TAG, "[total count] pass");

                if(mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                }
                // On success the result is reported through setGdResult and the TEST_CAM_RESULT
                // message before finishing.
                finish();
            }
        }
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
            Log.i(TAG, "onKeyDown : KEYCODE_MENU");
        }

        return super.onKeyDown(keyCode, event);
    }

    private void setGdResult(Defines.ResultType result, String camResult) {
        // Wraps the result string and camResult, stored under TestResult, into the builder passed
        // to setResult with this diag code.
        GdResultTxt gdResultTxt = new GdResultTxt("AJ","CameraSequentialTest", Utils.getResultString(result));
        gdResultTxt.addValue("TestResult", camResult);
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Any GD exception is recorded as NA with an empty TestResult.
        setGdResult(Defines.ResultType.NA, "");
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int itemCount) {
    }
}
