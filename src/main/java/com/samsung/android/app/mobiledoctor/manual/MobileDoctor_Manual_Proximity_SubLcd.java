/*
 * Runs a manual check of the proximity sensor on the sub display, and only when
 * Common.isFolderableModels() holds. It reports PASS, FAIL, skip, NA or NS through setGdResult.
 * onCreate picks a sensor and registers senseventListener, and it shows the layout only when
 * registration succeeds. The listener counts near readings (value 0) in mTryCount and passes on a
 * later non-zero reading once at least two near readings were seen. Events that arrive while
 * isMainDisplay() is true are dropped. Pass, the buttons, exceptions and onDestroy all call
 * unregisterListener, which does nothing after its first effective call.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines.DiagUnitAllowedScreenType;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode = "BC1",
        DiagOrder = 50000, DiagType = DiagType.MANUAL,
        Repair = false)
public class MobileDoctor_Manual_Proximity_SubLcd extends MobileDoctorBaseActivity {
    private static final String TAG = "GdProximitySub";
    /**
     * Set to null by unregisterListener, so a null manager also means the listener is already
     * gone.
     */
    private SensorManager mSensorManager = null;
    private Sensor mSensor = null;

    /**
     * The sensor type that onCreate asks for first, with Sensor.TYPE_PROXIMITY as the fallback;
     * the listener accepts events of either type.
     */
    private static final int PHYSICAL_PROXIMITY = 65592 ;

    private TextView mInstructionTextView;

    /**
     * Counts readings equal to 0 and is never reset, so near readings from earlier attempts still
     * count toward passing.
     */
    private int mTryCount = 0;
    /**
     * Used only for the remaining count shown on screen; the pass check itself compares mTryCount
     * > 1, which for TRY_COUNT 2 means both near readings were seen.
     */
    private static final int TRY_COUNT = 2;

    /**
     * True when the SEP API version is below 2802 or when the current configuration reports
     * display device type 0; either case makes onSensorChanged ignore the event.
     */
    private boolean isMainDisplay(){
        int CmdVer = SEPVerManager.getSEPApiVer();
        return CmdVer < 2802 || SemCompat.semDisplayDeviceType(getResources().getConfiguration()) == 0;
    }

    @SuppressWarnings("unused")
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle) {
        // True only on models where Common.isFolderableModels() is false, the same model condition
        // that makes onCreate fall through to doNS.
        return !Common.isFolderableModels();
    }

    /**
     * Ends the activity with NA, for cases where no usable sensor could be registered.
     */
    private void doNA(){
        Log.i(TAG, "Not Support ProximitySubLcd feature - N/A");
        finish();
        setGdResult(ResultType.NA);
        Log.i(TAG, "[total count] NA");
    }

    /**
     * Ends the activity with NS, used for excepted diag codes and for models that are not
     * foldable.
     */
    private void doNS(){
        finish();
        setGdResult(ResultType.NS);
        Log.i(TAG, "[total count] NS");
    }

    /**
     * Runs on the main looper because onCreate registers it without a handler, so it can write
     * mInstructionTextView directly.
     */
    SensorEventListener senseventListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent event) {
            Log.i(TAG, "sensor got value");
            if(isMainDisplay()) {
                Log.i(TAG, "onSensorChanged ignored. main display");
                return;
            }
            // Both types are accepted because onCreate may have fallen back from
            // PHYSICAL_PROXIMITY to TYPE_PROXIMITY.
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY || event.sensor.getType() == PHYSICAL_PROXIMITY) {
                Log.i(TAG," Proximity_sensor_values : "+event.values[0]);
                // Trace: 0 gives count 1 and "working : 1"; 5 gives "release : 1"; 0 gives count 2
                // and "working : 0"; the next 5 passes here. A reading of 5 after only one near
                // reading does not pass, because the count is 1.
                if (mTryCount > 1 && event.values[0] > 0) {
                    Log.i(TAG, "ProximitySubLcd Sensor : PASS");
                    unregisterListener();
                    finish();
                    setGdResult(ResultType.PASS);
                    Log.i(TAG, "[total count] pass");
                }

                // Runs after the pass check on the same event, so the passing reading still takes
                // the else branch and shows "release : 0".
                if(event.values[0] == 0) {
                    mTryCount++;
                    int i = TRY_COUNT - mTryCount;
                    mInstructionTextView.setText(getResources().getString(R.string.working) + " : " + i);
                    Log.i(TAG, "Proximity Sensor working count : "+ mTryCount);
                } else {
                    int i = TRY_COUNT - mTryCount;
                    mInstructionTextView.setText(getResources().getString(R.string.release) + " : " + i);
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Unregisters only for mSensor, then nulls the manager so that later calls from onClick,
     * onDestroy or handleGdException skip the unregister.
     */
    private void unregisterListener() {
        if (mSensorManager != null && mSensor != null) {
            mSensorManager.unregisterListener(senseventListener, mSensor);
            mSensorManager = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) return;
        Log.i(TAG, "onCreate");

        // Three outcomes: excepted code gives NS, a foldable model runs the test, and any other
        // model gives NS.
        if (isExceptedTest(getDiagCode())) {
            doNS();
            finish();
        } else if (Common.isFolderableModels()) {
            // When DeviceInfoManager.mProximity is false, the result is NA and no sensor lookup is
            // tried.
            if (!DeviceInfoManager.mProximity) {
                Log.i(TAG, "Not Support Proximity feature - N/A");
                finish();
                setGdResult(ResultType.NA);
                Log.i(TAG, "[total count] na");
            } else {
                mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                if(mSensorManager != null) {
                    // The non-standard type is tried first; TYPE_PROXIMITY is looked up only when
                    // it is missing.
                    mSensor = mSensorManager.getDefaultSensor(PHYSICAL_PROXIMITY);
                    if(mSensor == null) {
                        Log.i(TAG, "physical proximity is null.");
                        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                        if(mSensor == null) {
                            Log.i(TAG, "type_proximity is null.");
                        }
                    }
                }
                // Reached with a null sensor when both lookups failed, and that case also ends in
                // NA.
                if (mSensorManager != null && mSensor != null) {
                    // With no handler given, events are delivered on the main looper, so the text
                    // view below is assigned before the first event arrives.
                    boolean result = mSensorManager.registerListener(senseventListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    // The layout, title and mInstructionTextView are set only after registration
                    // succeeds; a false return skips the UI and reports NA.
                    if(result) {
                        setContentView(R.layout.sensor_proximity);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        setTitleDescriptionText(
                                getResources().getString(R.string.IDS_FAULTY_SUB_PROXIMITY) + " - Sub LCD",
                                getResources().getString(R.string.IDS_FAULTY_SUB_PROXIMITY_GUIDE));
                        setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);
                        mInstructionTextView = (TextView) findViewById(R.id.prox_txt);
                    } else {
                        Log.i(TAG, "registerListener false");
                        doNA();
                    }
                } else {
                    Log.i(TAG, "registerListener was failed");
                    doNA();
                }
            }
        } else {
            doNS();
            finish();
        }
    }

    @Override
    protected DiagUnitAllowedScreenType onSetAllowedScreenType() {
        // Limits this unit to the sub screen, which matches the listener dropping events while
        // isMainDisplay() is true.
        return DiagUnitAllowedScreenType.SUB_ONLY;
    }

    /**
     * Pass, fail and skip buttons record their result; any other view goes to the base class.
     */
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pass:
                setGdResult(ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                setGdResult(ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                setGdResult(ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
        }
        // Runs for every branch, including the default, so any click handled here stops the sensor
        // and finishes the activity.
        unregisterListener();
        Log.i(TAG, "ProximitySubLcd Sensor test finished");
        finish();
    }

    @Override
    protected void onDestroy() {
        // Makes sure the listener is removed even when the activity ends without a result click.
        unregisterListener();
        super.onDestroy();
    }

    /**
     * Builds a result record under "BC" / "ProximitySub" with the result word from
     * Utils.getResultString, then hands it to setResult with the diag code and an empty string.
     */
    private void setGdResult(ResultType resultType) {
        GdResultTxt resultTxt = new GdResultTxt("BC", "ProximitySub", Utils.getResultString(resultType));

        setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType),
                getDiagCode(), "", resultTxt));
    }

    @Override
    protected void setGdResult(ResultType resultType, GDBundle aGdBundle, int diagCodeRef) {
        setGdResult(resultType);

    }

    @Override
    public void handleGdException(GDBundle throwableGdBundle) {
        unregisterListener();
        setGdResult(ResultType.NA);
    }

}
