/*
 * Runs a manual inclinometer check. While the activity is resumed it listens to the orientation
 * sensor and turns pitch and roll into hundredths of a degree. It clamps them in two stages and
 * pushes them to a horizontal bar, a vertical bar and a two-axis marker view. The operator then
 * taps pass, fail or skip, which records a GD result, finishes the activity and sends an
 * "Inclinometer||<result>" string. The listener is registered in onResume and removed in onStop,
 * and a failed registration ends the test as NA.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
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

/**
 * Registers the unit as a manual test under diag code AW0, while setGdResult reports its text
 * result under "AW".
 */
@DiagnosticsUnitAnno(DiagCode = "AW0", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Inclinometer extends MobileDoctorBaseActivity {
    private static final String TAG = "Inclinometer";
    boolean isMenu = false;
    private MobileDoctor_Manual_Inclinometer_View progress;
    private MobileDoctor_Manual_Inclinometer_HorizontalView progressX;
    private MobileDoctor_Manual_Inclinometer_VerticalView progressY;
    /**
     * Latest pitch and roll in hundredths of a degree after both clamp stages, written by the
     * listener and passed to all three views.
     */
    private int valueX;
    private int valueY;
    /**
     * Result word used in the string sent by sendDiagResult: one of pass, fail, skip or na.
     */
    private String mTotalResult;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private float[] mValues;
    /**
     * Reads the display size on every event, so the first-stage limits follow the current screen.
     */
    private final SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            Log.i(TAG, "onSensorChanged");
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            // Scale factors relative to a 480x800 reference screen
            float scaleX = 1.0f + (480 / (float) width - 1.0f) / 2.0f;
            // Height uses the same halfway blend. On an 800-pixel-high screen it is 1.0, and on
            // 1920 it is 1 + (0.4167 - 1) / 2, about 0.708, so the later 6600 limit becomes about
            // 4675.
            float scaleY = 1.0f + (800 / (float) height - 1.0f) / 2.0f;

            mValues = event.values;

            // Only orientation events are handled, where values[1] is pitch and values[2] is roll
            // in degrees, so other sensor types leave the views unchanged.
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                Log.i(TAG, "onSensorChanged : TYPE_ORIENTATION");
                // The cast binds before the multiply, so the angle is truncated to whole degrees
                // first: a pitch of 12.7 gives -(12) * 100 = -1200.
                valueY = -(int) event.values[1] * 100;
                valueX = (int) event.values[2] * 100;
                Log.i(TAG, "valueX1 : " + valueX + " valueY1 :" + valueY);
                // First stage uses screen-scaled limits. On a 1080-pixel-wide display scaleX is
                // about 0.722, so valueX is held between about -4477 and 5055, while on a 480-wide
                // screen the limits stay at -6200 and 7000.
                if (valueX >= 7000 * scaleX) {
                    valueX = (int) (7000 * scaleX);
                } else if (valueX <= -6200 * scaleX) {
                    valueX = (int) (-6200 * scaleX);
                }

                if (valueY >= 6600 * scaleY) {
                    valueY = (int) (6600 * scaleY);
                } else if (valueY <= -7000 * scaleY) {
                    valueY = (int) (-7000 * scaleY);
                }
                Log.i(TAG, "valueX2 : " + valueX + " valueY2 :" + valueY);

                // Second stage uses fixed limits, with the corners checked first, and only one
                // branch of this chain runs per event. For valueX 4000 and valueY 4000 the result
                // is 3000 and 3700, but for valueX 4000 and valueY 1000 only the X limit applies,
                // giving 3300.
                if (valueX >= 3000 && valueY >= 3700) {
                    valueX = 3000;
                    valueY = 3700;
                } else if (valueX <= -3200 && valueY <= -3700) {
                    valueX = -3000;
                    valueY = -3700;
                } else if (valueX <= -3200 && valueY >= 3600) {
                    valueX = -3200;
                    valueY = 3600;
                } else if (valueX >= 3300 && valueY <= -3600) {
                    valueX = 3300;
                    valueY = -3600;
                } else if (valueX >= 3300) {
                    valueX = 3300;
                } else if (valueX <= -3200) {
                    valueX = -3200;
                } else if (valueY <= -3700) {
                    valueY = -3700;
                } else if (valueY >= 3600) {
                    valueY = 3600;
                }
                Log.i(TAG, "valueX3 : " + valueX + " valueY3 :" + valueY);

                // The same clamped pair drives both one-axis bars and the two-axis marker, and
                // each view scales it by 0.85 and drops values beyond its own max.
                progressX.setPos(valueX);
                progressY.setPos(valueY);

                progress.setPosX(valueX);
                progress.setPosY(valueY);
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    };

    /**
     * Returns the negation of DeviceInfoManager.mGyroFeature, so it is true only when that flag is
     * false.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager manager, GDBundle data) {
        return !DeviceInfoManager.mGyroFeature;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When handleOnCreate returns true, setup stops here; otherwise doNS finishes the activity
        // and records an NS result.
        if (handleOnCreate()) return;

        doNS();

    }

    @Override
    public void mOnClick(View v) {
        // Pass, fail and skip each set mTotalResult and a matching GD result, then reach the
        // shared send below. Any other view goes to the base handler and returns without sending.
        switch (v.getId()) {
            case R.id.btn_pass:
                Toast.makeText(MobileDoctor_Manual_Inclinometer.this, R.string.pass, Toast.LENGTH_SHORT).show();
                mTotalResult = "pass";
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                break;

            case R.id.btn_fail:
                Toast.makeText(MobileDoctor_Manual_Inclinometer.this, R.string.fail, Toast.LENGTH_SHORT).show();
                mTotalResult = "fail";
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;

            case R.id.btn_skip:
                Toast.makeText(MobileDoctor_Manual_Inclinometer.this, R.string.skipped, Toast.LENGTH_SHORT).show();
                mTotalResult = "skip";
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                return;
        }

        // A pass tap produces "Inclinometer||pass", and the activity is finished before the string
        // is sent.
        String result = TAG + "||" + mTotalResult;
        Log.i(TAG, "Inclinometer test pass and go to next TC");
        finish();
        sendDiagResult(result);
    }

    /**
     * Ends the test as not applicable by finishing, sending "Inclinometer||na" and only then
     * recording the NA GD result, the reverse of the order used in mOnClick.
     */
    private void doNA() {
        Toast.makeText(MobileDoctor_Manual_Inclinometer.this, R.string.na, Toast.LENGTH_SHORT).show();
        mTotalResult = "na";
        String result = TAG + "||" + mTotalResult;
        Log.i(TAG, "Inclinometer test not support");
        finish();
        sendDiagResult(result);
        setGdResult(Defines.ResultType.NA);
        Log.i(TAG, "[total count] na");
    }

    private void doNS() {
        finish();
        setGdResult(Defines.ResultType.NS);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (handleOnResume()) return;

        // SENSOR_DELAY_GAME asks for frequent updates, and a false return from registerListener
        // ends the test through doNA.
        boolean mSensorResult = mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
        if (mSensorResult == false) {
            doNA();
        }

    }

    @Override
    protected void onStop() {
        // The null check lets onStop run even when no sensor manager is set.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mListener);
        }
        super.onStop();
    }

    /**
     * Wraps the result in a GdResultTxt built from "AW", TAG and the result string, then passes it
     * to setResult with the diag code and an empty field.
     */
    private void setGdResult(Defines.ResultType aResult) {
        GdResultTxt result = new GdResultTxt("AW", TAG, Utils.getResultString(aResult));
        setResult(aResult, new GdResultTxtBuilder(MobileDoctor_Manual_Inclinometer.this, Utils.getResultString(aResult), getDiagCode(), "", result));
    }

    /**
     * Base-class hook that ignores the bundle and count and records only the result type.
     */
    @Override
    protected void setGdResult(Defines.ResultType aResult, GDBundle data, int count) {
        setGdResult(aResult);
    }

    /**
     * Any GD exception is recorded as NA without finishing the activity or sending a result
     * string.
     */
    @Override public void handleGdException(GDBundle data) {
        setGdResult(Defines.ResultType.NA);
    }

}
