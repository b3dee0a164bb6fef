/*
 * Runs the manual orientation (compass) check. If the test is excluded or DeviceInfoManager
 * reports no compass feature, onCreate records NS through doNS; otherwise it inflates the layout,
 * records PASS and finishes at once. Once registered in onResume, the sensor listener reads
 * orientation events and posts rotateCompass to the UI thread to turn the compass image. Button
 * presses send an "Orientation||<result>" string through sendDiagResult. Every recorded result,
 * including the two exception and result hooks, ends in the private setGdResult.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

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

@DiagnosticsUnitAnno(
        DiagCode = "AV0",
        DiagType = DiagType.MANUAL,
        Repair = false)
public class MobileDoctor_Manual_Orientation extends MobileDoctorBaseActivity {

    private static final String TAG = "GdOrientation";

    private ImageView gagueImage;
    private ImageView compassImage;
    /**
     * Only read, by the log line in the listener's UI-thread task; this class never assigns them,
     * so they keep their default value 0.
     */
    private int valueX;
    private int valueY;
    boolean isMenu = false;

    private float[] mValues;

    /**
     * Static, so one animation object is shared by every instance of this activity; the listener
     * attaches it to n_directionImage on each orientation event.
     */
    public static Animation anim;

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private String mTotalResult;
    private ImageView n_directionImage;

    private Matrix matrixObj;
    private final SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Stores the event's value array for any sensor type, before the type check below.
            mValues = event.values;

            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                // For an orientation event, DATA_X, DATA_Y and DATA_Z are indexes 0, 1 and 2:
                // azimuth, pitch and roll in degrees. The int cast truncates toward zero, so -12.8
                // becomes -12.
                int pitch = (int) event.values[SensorManager.DATA_Y];
                int roll = (int) event.values[SensorManager.DATA_Z];
                // Cast through int, so angle carries whole degrees only (123.7 becomes 123.0); it
                // is final so the Runnable below can capture it.
                final float angle = (int) event.values[SensorManager.DATA_X];
                String valuecheck = "Azimuth : " + (int) angle + " ptich :" + pitch + " roll :" + roll;
                Log.i(TAG, valuecheck);
                n_directionImage.setAnimation(anim);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, " valueX : " + valueX + " valueY : " + valueY);
                        rotateCompass(angle);
                    }
                });
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            //Not used
        }
    };

    /**
     * Turns the compass image against the heading: setRotation(360 - angle) shows an azimuth of 90
     * as 270 degrees, a quarter turn the other way, and an azimuth of 0 as 360, the same as no
     * turn. The matrix lines run first and switch the image to MATRIX scaling.
     */
    private void rotateCompass(float angle) {

        Log.i(TAG, "angle : "+ angle);
        matrixObj.postRotate(0, gagueImage.getWidth(),gagueImage.getHeight());
        compassImage.setScaleType(ImageView.ScaleType.MATRIX);
        compassImage.setImageMatrix(matrixObj);
        compassImage.setRotation(360.0F - angle);
    }

    @Override
    public void mOnClick(View v) {
        // Each button stores a lowercase result word and records the matching result type; any
        // other view goes to the base handler and leaves mTotalResult unchanged.
        switch (v.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass";
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                mTotalResult = "fail";
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                mTotalResult = "skip";
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }

        // If no button set mTotalResult yet, it is null and string concatenation yields
        // "Orientation||null".
        String GdResult = "Orientation||" + mTotalResult;
        Log.i(TAG, "Orientation test pass and go to next TC");
        // finish() only schedules teardown, so sendDiagResult still runs on this instance
        // afterwards.
        finish();
        sendDiagResult(GdResult);
    }

    /**
     * Same reporting path as a button press but with "na"; here the string is sent before
     * setGdResult records NA, the reverse of the order in mOnClick.
     */
    private void doNA() {

        mTotalResult = "na";
        String GdResult = "Orientation||" + mTotalResult;
        Log.i(TAG, "Orientation test pass and go to next TC");
        finish();
        sendDiagResult(GdResult);
        setGdResult(Defines.ResultType.NA);
        Log.i(TAG, "[total count] na");
    }

    private void doNS() {
        finish();
        setGdResult(Defines.ResultType.NS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) {
            return;
        }

        // An excluded test and a missing compass feature both end in NS without the layout being
        // shown.
        if (isExceptedTest(getDiagCode()) || !DeviceInfoManager.mCompassFeature) {
            doNS();
            return;
        }

        setContentView(R.layout.sensor_orientation);

        // On a supported device PASS is recorded and finish() called straight after the layout is
        // set, so onCreate waits for no input.
        setGdResult(Defines.ResultType.PASS);
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When handleOnResume returns true, this resume skips sensor registration.
        if (handleOnResume()) {
            return;
        }
        Log.i(TAG, "onResume");
        mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");

        // The null check lets onStop run even when no sensor manager was obtained.
        if (mSensorManager != null)
            mSensorManager.unregisterListener(mListener);

        super.onStop();
    }

    /**
     * Builds the result text under "AV" and "Orientation" with the result's string form, then
     * passes it, with the diag code and an empty string, to the base setResult.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt gdResultTxt = new GdResultTxt("AV", "Orientation",
                Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result),
                getDiagCode(), "", gdResultTxt));
    }

    /**
     * Any reported exception is recorded as NA.
     */
    @Override
    public void handleGdException(GDBundle mGDBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The bundle and error code are dropped; only the result type is used.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle mGDBundle, int errorCode) {
        setGdResult(result);
    }
}
