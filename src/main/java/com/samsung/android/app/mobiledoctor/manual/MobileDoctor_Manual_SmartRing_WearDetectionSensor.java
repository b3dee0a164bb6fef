/*
 * Runs a manual smart-ring wear detection test that stays open after a negative reading so the
 * user can retry. On service connection, a stored serial number decides support: unsupported
 * devices end at once as NA, and otherwise a listener is registered and ring status is requested.
 * A non-NG status leads to hidden mode on, then the wear-detection IR check, whose HRMOSENS reply
 * passes only when its last field is 1. A failing reading shows the fail text and enables Start,
 * and pressing Start runs the chain again. Only PASS, NA, the fail button, an exception or the
 * base-class result hook end the activity.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DeviceType;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.smartring.IRingCmdListener;
import com.samsung.android.app.mobiledoctor.manual.smartring.RingCmd;
import com.samsung.android.app.mobiledoctor.manual.smartring.RingManager;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DeviceType = DeviceType.SMARTRING, DiagCode = "QA3", DiagOrder = 40330, DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_SmartRing_WearDetectionSensor extends MobileDoctorBaseActivity {
    private static final String TAG = "GDRING_MobileDoctor_Manual_SmartRing_WearDetectionSensor";
    RingManager mRingManager = null;

    /**
     * FAIL here is a retry state, not a result: it keeps the activity open.
     */
    TEST_STEP mTestStep;

    enum TEST_STEP {
        IDLE, REQUESTING, NOT_CONNECTED, FAIL
    }

    IRingCmdListener ringListener = new IRingCmdListener() {
        @Override
        public void onRingStatus(String string) {
            if (string.equalsIgnoreCase("NG")) {
                updateTestStep(TEST_STEP.NOT_CONNECTED);
            } else {
                //switch the ring to hidden mode first
                mRingManager.requestCmd(RingCmd.HIDDEN_MODE_ON);
            }
        }

        @Override
        public void onRingCmdReceived(RingCmd c, String log) {
            switch (c) {
                case HIDDEN_MODE_ON:
                    mRingManager.requestCmd(RingCmd.WEAR_DETECTION_IR_CHECK);
                    break;
                case WEAR_DETECTION_IR_CHECK:
                    //example
                    //HRMOSENS: 63531,80605,55564,31519,1
                    //HRMOSENS: 48513,36619,81639,151100,0
                    if (parseValue(log)) {
                        setGdResult(Defines.ResultType.PASS);
                    } else {
                        // A reply ending in 0, as in the second example, leads to the FAIL step
                        // instead of a FAIL result.
                        updateTestStep(TEST_STEP.FAIL);
                    }
                    break;
                default:
                    Log.i(TAG, "wrong cmd : " + log);
                    break;
            }
        }
    };

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);
        // Support is checked before the manager is fetched. An unsupported device never registers
        // a listener, and setGdResult finds mRingManager null.
        if (!isSupported()) {
            setGdResult(Defines.ResultType.NA);
        } else {
            mRingManager = mDiagnosticsService.getRingManager();
            mRingManager.registerRingListener(ringListener);
            updateTestStep(TEST_STEP.IDLE);
            startTest();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.activity_mobile_doctor_manual_smart_ring_wear_detection_sensor);

        // Uses the FAIL popup style rather than FAIL_SKIP.
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
    }

    /**
     * Reads the stored SERIAL_NO preference, which is empty when absent. A non-empty serial is
     * supported when it sorts at or after the reference serial in String.compareTo order. That
     * comparison goes character by character, is case-sensitive and is not numeric.
     */
    private boolean isSupported() {
        String serialNumber = GdPreferences.get(getApplicationContext(), "SERIAL_NO", "");

        //supported from this serial number onwards
        if (!"".equalsIgnoreCase(serialNumber) && "RFAX629Y0AL".compareTo(serialNumber) <= 0) {
            return true;
        }

        Log.i(TAG, "not support : " + serialNumber);
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    /**
     * Takes the first CRLF-separated line containing HRMOSENS: that splits into exactly five comma
     * fields, and returns whether its trimmed last field is 1. Lines with other field counts are
     * skipped. For the example line the fields are the prefixed 63531, three more readings and 1,
     * so it returns true.
     */
    private boolean parseValue(String result) {
        String[] lines = result.split("\r\n");
        for (String line : lines) {
            if (line.contains("HRMOSENS:")) {
                //example
                //HRMOSENS: 63531,80605,55564,31519,1
                String[] subs = line.split(",");
                if (subs.length == 5) {
                    Log.i(TAG, "parseValue : " + subs[4].trim());
                    return "1".equalsIgnoreCase(subs[4].trim());
                }
            }
        }

        return false;
    }

    /**
     * Shows the fail text only in FAIL and hides it again in REQUESTING. FAIL is the only step
     * that enables Start.
     */
    private void updateTestStep(TEST_STEP s) {
        TextView textViewDescription = findViewById(R.id.textViewDescription);
        TextView textViewFail = findViewById(R.id.textViewFail);
        Button start = findViewById(R.id.buttonStart);

        mTestStep = s;

        if (s == TEST_STEP.IDLE) {
            textViewDescription.setText(R.string.IDS_SMARTRING_DESCRIPTION_WEAR_THEN_START);
            start.setEnabled(false);

        } else if (s == TEST_STEP.REQUESTING) {
            textViewFail.setVisibility(View.INVISIBLE);
            start.setEnabled(false);
        } else if (s == TEST_STEP.NOT_CONNECTED) {
            textViewDescription.setText(R.string.IDS_SMARTRING_DESCRIPTION_NOT_CONNECTED);
            start.setEnabled(false);
        } else if (s == TEST_STEP.FAIL) {
            textViewFail.setVisibility(View.VISIBLE);
            start.setEnabled(true);
        }
    }

    private void startTest() {
        Log.i(TAG, "startTest()");
        // FAIL is not REQUESTING, so a Start press after a failed reading reruns the whole chain,
        // status request included.
        if (mTestStep != TEST_STEP.REQUESTING) {
            updateTestStep(TEST_STEP.REQUESTING);
            mRingManager.requestRingStatus();
        }
    }

    public void onClickStart(View v) {
        Log.i(TAG, "onClickStart()");
        startTest();
    }

    /**
     * Unregisters the listener when one is held, which is not the case for unsupported devices.
     * Then it records a result with no readings and finishes.
     */
    private void setGdResult(Defines.ResultType result) {
        if (mRingManager != null) {
            mRingManager.unregisterRingListener(ringListener);
            mRingManager = null;
        }

        GdResultTxt txt = new GdResultTxt("QA", "SmartRingWearDetectionSensor", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", txt));
        finish();
    }

    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle bundle, int resultType) {
        setGdResult(type);
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            // The fail button ends the test as FAIL; other clicks go to the base class.
            case R.id.btn_fail:
                Log.i(TAG, "mOnClick fail");
                setGdResult(Defines.ResultType.FAIL);
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }
}
