/*
 * Runs the manual proximity check by counting cover-and-release cycles on a proximity sensor.
 * onCreate looks up the PHYSICAL_PROXIMITY sensor type and falls back to the standard proximity
 * sensor. It records NS for excluded tests or devices that isNaCondition rejects, and NA when no
 * sensor can be registered. The listener counts zero readings in mTryCount and records PASS on a
 * non-zero reading once more than one cover was seen; button presses end the test from the UI.
 * unregisterListener runs on each result path and nulls mSensorManager, so repeat calls do
 * nothing.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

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
import com.samsung.gdproxy.SEPVerManager;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(
        DiagCode = "BC0",
        DiagOrder = 30140,
        DiagType = DiagType.MANUAL,
        Repair = false)
public class MobileDoctor_Manual_Proximity extends MobileDoctorBaseActivity {

    private static final String TAG = "GdProximity";

    /**
     * Sensor type tried before Sensor.TYPE_PROXIMITY; the listener handles events of either type.
     */
    private static final int PHYSICAL_PROXIMITY = 65592;

    /**
     * Used only to show the remaining covers as TRY_COUNT - mTryCount; the pass check tests
     * mTryCount > 1 directly, so with TRY_COUNT at 2 both mean two covers.
     */
    private static final int TRY_COUNT = 2;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * Number of exact-zero (covered) readings; it is never reset within an instance.
     */
    private int mTryCount = 0;

    /**
     * True only when the default proximity sensor exists and its name contains "ProToS". Any
     * exception in the lookup, for example from a null name, is printed and yields false.
     */
    private static boolean isProtos(SensorManager sm) {
        Sensor prox;
        try {
            prox=sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if(prox != null) {
                String proxName= prox.getName();
                Log.i(TAG, "proxName is " + proxName);
                if(proxName.contains("ProToS")) {
                    Log.i(TAG, "protos is ok.");
                    return true;
                }
            }else{
                Log.i(TAG, "prox is null...");
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "protos false");
            return false;
    }

    private boolean isMainDisplay() {
        // True when the SEP API version is below 2802 or the configuration's display device type
        // is anything other than 5. Only type 5 on a newer version returns false, and then the
        // listener drops every event.
        if (SEPVerManager.getSEPApiVer() < 2802) {
            return true;
        }

        if (SemCompat.semDisplayDeviceType(getResources().getConfiguration()) != 5) {
            return true;
        }

        return false;
    }

    private void doNS() {
        // Called from onCreate before the listener is registered; unregisterListener still nulls
        // mSensorManager here.
        unregisterListener();
        finish();
        setGdResult(Defines.ResultType.NS);
    }

    /**
     * Needs both the manager and the sensor. Nulling mSensorManager afterwards turns later calls
     * from onDestroy, mOnClick or handleGdException into no-ops.
     */
    private void unregisterListener() {
        if (mSensorManager != null && mSensor != null) {
            mSensorManager.unregisterListener(mSensorListener, mSensor);
            mSensorManager = null;
        }
    }

    private void doNA() {

        Log.i(TAG, "Not Support Proximity feature - N/A : proximity=" + DeviceInfoManager.mProximity);
        unregisterListener();
        finish();
        setGdResult(Defines.ResultType.NA);
        Log.i(TAG, "[total count] na");
    }

    /**
     * Static entry that ignores dim and mGDBundle and returns isNaCondition for the given context.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager dim, GDBundle mGDBundle) {
        return isNaCondition(context);
    }

    /**
     * Returns false when the context yields no SensorManager. Otherwise, a false mProximity flag
     * returns true first; after that, a missing default proximity sensor, a sensor that isProtos
     * accepts, or a listed model code also returns true.
     */
    private static boolean isNaCondition(Context context) {
        SensorManager sMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sMgr != null) {
            Sensor prox = sMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);

            // A null sensor is only logged here; because the mProximity check comes first, a
            // device with that flag off returns true whatever this lookup gave.
            if (prox == null) {
                Log.i(TAG, "Getting proximity sensor is null");
            }

            if (DeviceInfoManager.mProximity == false) {
                Log.i(TAG, "proximity feature is false");
                return true;
            }

            // Model codes match as substrings of Build.MODEL, so "F91" matches any model
            // containing those three characters anywhere, for example "AB-F9100".
            if (prox == null
                    || isProtos(sMgr)
                    || Build.MODEL.contains("F91") || Build.MODEL.contains("F92") || Build.MODEL.contains("F93")
                    || Build.MODEL.contains("F94") || Build.MODEL.contains("F95") || Build.MODEL.contains("W9023")
                    || Build.MODEL.contains("W9024") || Build.MODEL.contains("W9025") || Build.MODEL.contains("SC-55C")
                    || Build.MODEL.contains("SCG16") || Build.MODEL.contains("SC-55B") || Build.MODEL.contains("SC-55D")
                    || Build.MODEL.contains("SC-55E") || Build.MODEL.contains("SCG11") || Build.MODEL.contains("SCG22")
                    || Build.MODEL.contains("W2021") || Build.MODEL.contains("W2022")
                    || Build.MODEL.contains("SCG05") || Build.MODEL.contains("SCG28")
            ) {
                Log.i(TAG, "isNaCondition true");
                return true;
            }
        }
        Log.i(TAG, "isNaCondition false");
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) {
            return;
        }
        Log.i(TAG, "onCreate");

        // mSensor stays null when the manager is missing or both lookups fail, which leads to NA
        // below unless NS is chosen first.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager != null) {
            mSensor = mSensorManager.getDefaultSensor(PHYSICAL_PROXIMITY);

            if (mSensor == null) {
                Log.i(TAG, "physical proximity is null.");
                mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

                if (mSensor == null) {
                    Log.i(TAG, "type_proximity is null.");
                }
            }
        }

        // isNaCondition looks at the default TYPE_PROXIMITY sensor, not at mSensor, so a device
        // whose only sensor is PHYSICAL_PROXIMITY still ends in NS here.
        if (isExceptedTest(getDiagCode()) || isNaCondition(this)) {
            doNS();
            finish();
            return;
        }

        if (mSensorManager != null && mSensor != null) {
            // A false return from registerListener and a missing sensor or manager both end in NA
            // before any layout is shown.
            boolean result = mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
            if (result == false) {
                Log.i(TAG, "registerListener false");
                doNA();
                return;
            }
        } else {
            Log.i(TAG, "registerListener was failed");
            doNA();
            return;
        }

        // The layout and instruction view are set only after registration succeeds. Events
        // registered without a Handler arrive on the main thread, so none reaches the listener
        // before mInstructionTextView is assigned below.
        setContentView(R.layout.sensor_proximity);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTitleDescriptionText(getResources().getString(R.string.IDS_FAULTY_SUB_PROXIMITY),
                getResources().getString(R.string.IDS_FAULTY_SUB_PROXIMITY_GUIDE));
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        mInstructionTextView = (TextView) findViewById(R.id.prox_txt);
    }

    private TextView mInstructionTextView;

    SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            int remain_count;
            final float proximity_sensor_values;
            Log.i(TAG, "sensor got value");
            // While isMainDisplay is false, events are dropped without counting or updating the
            // text.
            if (!isMainDisplay()) {
                Log.i(TAG, "returned : not main display");
                return;
            }

            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY || event.sensor.getType() == PHYSICAL_PROXIMITY) {
                proximity_sensor_values = event.values[0];
                Log.i(TAG, " Proximity_sensor_values : " + proximity_sensor_values);
                // The pass check runs before the count update, so the release event that passes
                // still falls through to the else branch and shows "release : 0". With TRY_COUNT
                // 2: the first cover makes the count 1 (1 left), the release shows 1 left without
                // passing, the second cover makes it 2 (0 left), and the next release passes.
                if (mTryCount > 1 && event.values[0] > 0) {
                    Log.i(TAG, "Proximity Sensor : PASS");
                    unregisterListener();
                    finish();
                    setGdResult(Defines.ResultType.PASS);
                    Log.i(TAG, "[total count] pass");
                }
                // Only an exact 0 counts as a cover; any other value, negatives included, takes
                // the release branch. remain_count goes negative if more than TRY_COUNT zero
                // readings arrive before a pass.
                if (event.values[0] == 0) {
                    mTryCount++;
                    remain_count = TRY_COUNT - mTryCount;
                    mInstructionTextView.setText(getResources().getString(R.string.working) + " : "
                            + remain_count);
                    Log.i(TAG, "Proximity Sensor working count : " + mTryCount);
                } else {
                    remain_count = TRY_COUNT - mTryCount;
                    mInstructionTextView.setText(getResources().getString(R.string.release) + " : "
                            + remain_count);
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Not used
        }
    };


    /**
     * Each branch records its result, or defers to the base handler for other views; after the
     * switch, the listener is unregistered and the activity finished in every case.
     */
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pass:
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }
        unregisterListener();
        Log.i(TAG, "Proximity Sensor test finished");
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the sensor if the activity ends by another route; it does nothing after an
        // earlier unregister.
        unregisterListener();
        super.onDestroy();
    }

    /**
     * Result text goes under "BC" and "Proximity"; every result recorded in this class passes
     * through here.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt gdResultTxt = new GdResultTxt("BC", "Proximity", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result),
                getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle mGDBundle) {
        // Unregisters before recording NA so a later sensor event can't replace it with PASS.
        unregisterListener();
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle mGDBundle, int errorCode) {
        // The bundle and error code are dropped; only the result type is used.
        setGdResult(result);
    }
}
