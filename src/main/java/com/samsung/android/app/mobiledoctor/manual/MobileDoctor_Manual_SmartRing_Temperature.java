/*
 * Runs a manual smart-ring skin temperature test. After the diagnostics service connects, it
 * registers a listener on the ring manager and requests ring status. Each reply triggers the next
 * command: hidden mode on, skin temperature on, a one-second wait, then a value read. The value
 * reply is parsed and rounded to one decimal. A rounded reading from 5.0 to 50.0 inclusive gives
 * PASS and anything else gives FAIL; setGdResult reports the value and finishes the activity.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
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

@DiagnosticsUnitAnno(DeviceType = DeviceType.SMARTRING, DiagCode = "QA5", DiagOrder = 40350, DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_SmartRing_Temperature extends MobileDoctorBaseActivity {
    private static final String TAG = "GDRING_MobileDoctor_Manual_SmartRing_Temperature";
    RingManager mRingManager;

    /**
     * Last parsed temperature. startTest resets it to INVALID, so a run that never parses reports
     * -999.0.
     */
    double mTempValue;

    final double INVALID = -999.0;

    TEST_STEP mTestStep;

    enum TEST_STEP {
        IDLE, REQUESTING, NOT_CONNECTED
    }

    IRingCmdListener ringListener = new IRingCmdListener() {
        @Override
        public void onRingStatus(String string) {
            // NG ends the chain on the not-connected prompt without a result. The step leaves
            // REQUESTING, so a later startTest could send the status request again.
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
                    mRingManager.requestCmd(RingCmd.SKIN_TEMPERATURE_ON);
                    break;
                case SKIN_TEMPERATURE_ON:
                    //wait 1 second before reading the value
                    waitFor(1000);
                    mRingManager.requestCmd(RingCmd.GET_SKIN_TEMPERATURE_VALUE);
                    break;
                // Only this reply decides the outcome; a parse failure or an out-of-range value is
                // FAIL.
                case GET_SKIN_TEMPERATURE_VALUE:
                    if (parseValue(log)) {
                        setGdResult(Defines.ResultType.PASS);
                    } else {
                        setGdResult(Defines.ResultType.FAIL);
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
        mRingManager = mDiagnosticsService.getRingManager();
        // The listener is registered before startTest, so it is in place when the status request
        // is sent. The IDLE prompt stays visible because REQUESTING sets no text.
        mRingManager.registerRingListener(ringListener);
        updateTestStep(TEST_STEP.IDLE);
        startTest();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class handles creation itself, the layout is skipped.
        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.activity_mobile_doctor_manual_smart_ring_temperature);

        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    /**
     * Looks for a CRLF-separated line containing TEMPSSOR: that splits into exactly three comma
     * fields, and takes the middle field as the temperature. The first such line whose rounded
     * value is in range returns true. Out-of-range lines let the scan continue.
     */
    private boolean parseValue(String result) {
        String[] lines = result.split("\r\n");
        for (String line : lines) {
            if (line.contains("TEMPSSOR:")) {
                String[] subs = line.split(",");
                if (subs.length == 3) {
                    double temp = Double.parseDouble(subs[1]);
                    //round to one decimal place
                    mTempValue = (double) Math.round(temp * 10) / 10;
                    // Both bounds are inclusive. 4.96 rounds to 5.0 and passes, while 50.06 rounds
                    // to 50.1 and fails.
                    if (mTempValue >= 5.0 && mTempValue <= 50.0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Stores the step and sets the description. Start stays disabled in every step used here.
     */
    private void updateTestStep(TEST_STEP s) {
        TextView textViewDescription = findViewById(R.id.textViewDescription);
        Button start = findViewById(R.id.buttonStart);

        mTestStep = s;

        if (s == TEST_STEP.IDLE) {
            textViewDescription.setText(R.string.IDS_SMARTRING_DESCRIPTION_WEAR_THEN_START);
            start.setEnabled(false);

        } else if (s == TEST_STEP.REQUESTING) {
            start.setEnabled(false);
        } else if (s == TEST_STEP.NOT_CONNECTED) {
            textViewDescription.setText(R.string.IDS_SMARTRING_DESCRIPTION_NOT_CONNECTED);
            start.setEnabled(false);
        }
    }

    private void startTest() {
        Log.i(TAG, "startTest()");
        // Ignored while REQUESTING, so runs cannot overlap.
        if (mTestStep != TEST_STEP.REQUESTING) {
            mTempValue = INVALID;

            updateTestStep(TEST_STEP.REQUESTING);
            mRingManager.requestRingStatus();
        }
    }

    public void onClickStart(View v) {
        Log.i(TAG, "onClickStart()");
        startTest();
    }

    /**
     * Single exit point. It unregisters the listener when present, sends the temperature in a
     * TEST_RESULT_INFO notification, records it in the result text and finishes.
     */
    private void setGdResult(Defines.ResultType result) {
        if (mRingManager != null) {
            mRingManager.unregisterRingListener(ringListener);
            mRingManager = null;
        }

        GDNotiBundle data = new GDNotiBundle("TEST_RESULT_INFO");
        data.putDouble("Temperature", mTempValue);
        sendDiagMessage(data);

        GdResultTxt txt = new GdResultTxt("QA", "SmartRingTemperature", Utils.getResultString(result));

        txt.addValue("SmartRing_TempValue", mTempValue);

        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", txt));
        finish();
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle bundle, int resultType) {
        setGdResult(type);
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
