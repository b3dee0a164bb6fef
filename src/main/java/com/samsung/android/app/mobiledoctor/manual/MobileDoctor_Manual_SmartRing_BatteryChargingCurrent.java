/*
 * Measures a smart ring's battery voltage and charging current while it sits in its cradle, then
 * passes, fails or offers a retry. Once the diagnostics service connects, the ring listener is
 * registered and startTest asks for the ring status. Each reply in ringListener sends the next
 * command in a fixed chain: status, HIDDEN_MODE_ON, HALL_IC_IN_CRADLE, GET_BATTERY_VOLTAGE, then
 * IN_BATTERY_VOLTAGE_READ3. mTestStep, mVoltage and mCurrent are shared by the UI code and the
 * listener. setGdResult detaches the listener, reports both readings and finishes the activity.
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

@DiagnosticsUnitAnno(
    DeviceType = DeviceType.SMARTRING,
    DiagCode = "QA0",
    DiagOrder = 40300,
    DiagType = DiagType.MANUAL
)
public class MobileDoctor_Manual_SmartRing_BatteryChargingCurrent extends MobileDoctorBaseActivity {
    private static final String TAG = "GDRING_" + MobileDoctor_Manual_SmartRing_BatteryChargingCurrent.class.getSimpleName();

    /**
     * UI states of the test. REQUESTING is the only state in which startTest refuses to send a new
     * request.
     */
    enum TEST_STEP {
        IDLE,
        REQUESTING,
        NOT_CONNECTED,
        NOT_IN_CRADLE,
        FAIL
    }

    /**
     * Sentinel for a reading that was never taken or could not be parsed. It is also what gets
     * reported if the test ends before a value arrives.
     */
    final float INVALID = -99999.0F;
    TEST_STEP mTestStep;
    float mVoltage;
    float mCurrent;
    RingManager mRingManager;

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);

        mRingManager = mDiagnosticsService.getRingManager();
        mRingManager.registerRingListener(ringListener);

        // Setting IDLE first lets startTest's REQUESTING check pass, so the test starts as soon as
        // the service connects, with no button press.
        updateTestStep(TEST_STEP.IDLE);

        startTest();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When handleOnCreate returns true, the rest of setup is skipped: the layout, the popup
        // style and the reset of both readings.
        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.activity_mobile_doctor_manual_smart_ring_battery_charging_current);
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL);

        mVoltage = INVALID;
        mCurrent = INVALID;
    }

    @Override
    protected void onDestroy() {
        // The listener is not unregistered here. That happens only in setGdResult.
        super.onDestroy();
        Log.i(TAG, "onDestroy");

    }

    /**
     * Splits the reply on CRLF and returns true on the first line that holds both "HAICTEST:" and
     * correctStr. For example, the reply "HAICTEST: ON" checked against "ON" gives true. An empty
     * reply gives false.
     */
    private boolean parseHallIcValue(String val, String correctStr) {
        String[] outputArray = val.split("\r\n");
        for (String line : outputArray) {
            if (line.contains("HAICTEST:") && line.contains(correctStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the first line containing "BATTTEST:", parses the text after its first comma and
     * divides it by 1000. For example, "BATTTEST:x,3850" gives 3.85. If a line has no comma,
     * indexOf returns -1 and the whole line is parsed; that throws, the error is caught and the
     * loop goes on to the next line. With no parsable line the result is INVALID.
     */
    private float parseValue(String val) {
        String[] outputArray = val.split("\r\n");
        float ret;
        for (String line : outputArray) {
            if (line.contains("BATTTEST:")) {
                try {
                    String tmp = line.substring(line.indexOf(",") + 1).trim();
                    float res = Float.parseFloat(tmp);
                    ret = res / 1000;
                    return ret;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return INVALID;
    }

    /**
     * Records the step and updates the views. The start button is enabled only in FAIL and
     * NOT_IN_CRADLE, the two states the user can retry from. The description text changes only for
     * IDLE and NOT_CONNECTED.
     */
    private void updateTestStep(TEST_STEP step) {
        TextView textViewDescription = (TextView)findViewById(R.id.textViewDescription);
        TextView textViewFail = (TextView)findViewById(R.id.textViewFail);
        Button buttonStart = (Button)findViewById(R.id.buttonStart);

        mTestStep = step;

        if (step == TEST_STEP.IDLE) {
            textViewDescription.setText(R.string.IDS_SMARTRING_DESCRIPTION_IN_CRADLE_THEN_START);
            buttonStart.setEnabled(false);
        } else if (step == TEST_STEP.REQUESTING) {
            textViewFail.setVisibility(View.INVISIBLE);
            buttonStart.setEnabled(false);
        } else if (step == TEST_STEP.NOT_CONNECTED) {
            textViewDescription.setText(R.string.IDS_SMARTRING_DESCRIPTION_NOT_CONNECTED);
            buttonStart.setEnabled(false);
        } else if (step == TEST_STEP.FAIL) {
            textViewFail.setText(R.string.IDS_SMARTRING_FAILED_TRY_AGAIN);
            textViewFail.setVisibility(View.VISIBLE);
            buttonStart.setEnabled(true);
        } else if (step == TEST_STEP.NOT_IN_CRADLE) {
            textViewFail.setText(R.string.IDS_SMARTRING_NOT_IN_CRADLE);
            textViewFail.setVisibility(View.VISIBLE);
            buttonStart.setEnabled(true);
        }
    }

    /**
     * Prevents a second chain from starting while one is in flight. From any other step, the whole
     * chain restarts with a status request.
     */
    private void startTest() {
        Log.i(TAG, "startTest()");

        if (mTestStep != TEST_STEP.REQUESTING) {
            updateTestStep(TEST_STEP.REQUESTING);
            mRingManager.requestRingStatus();
        }
    }

    /**
     * The start button goes through the same REQUESTING check as the automatic start.
     */
    public void onClickStart(View view) {
        Log.i(TAG, "onClickStart()");
        startTest();
    }

    /**
     * Detaching the listener first stops later ring replies from driving the chain once a result
     * is chosen. Both readings are sent as-is, so a FAIL chosen from the button before any
     * measurement reports -99999.0.
     */
    private void setGdResult(Defines.ResultType resultType) {
        if (mRingManager != null) {
            mRingManager.unregisterRingListener(ringListener);
            mRingManager = null;
        }

        GDNotiBundle gdInfo = new GDNotiBundle("TEST_RESULT_INFO");
        gdInfo.putString("Voltage", Float.toString(mVoltage));
        gdInfo.putString("Current", Float.toString(mCurrent));

        sendDiagMessage(gdInfo);

        GdResultTxt qaInfo = new GdResultTxt("QA", "SmartRingBatteryChargingCurrent", Utils.getResultString(resultType));
        qaInfo.addValue("SmartRing_CharingCurrentVoltage", mVoltage);
        qaInfo.addValue("SmartRing_CharingCurrentCurrent", mCurrent);

        GdResultTxtBuilder gData = new GdResultTxtBuilder(MobileDoctor_Manual_SmartRing_BatteryChargingCurrent.this, Utils.getResultString(resultType), getDiagCode(), "", qaInfo);
        setResult(resultType, gData);
        finish();
    }

    @Override
    public void handleGdException(GDBundle data) {
        // An exception reported by the framework ends the test as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle data, int connectedIndex) {
        // The base-class result hook goes through the same path; data and connectedIndex are
        // ignored.
        setGdResult(resultType);
    }

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fail:
                Log.i(TAG, "mOnClick fail");
                // The manual fail button ends the test at once, with whatever readings exist so
                // far.
                setGdResult(Defines.ResultType.FAIL);
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

    /**
     * Drives the command chain. Each reply decides which request goes next or where the chain
     * stops.
     */
    IRingCmdListener ringListener = new IRingCmdListener() {
        @Override
        public void onRingStatus(String status) {
            // Any status other than "NG", in any letter case, counts as connected.
            if (status.equalsIgnoreCase("NG")) {
                updateTestStep(TEST_STEP.NOT_CONNECTED);
            } else {
                mRingManager.requestCmd(RingCmd.HIDDEN_MODE_ON);
            }
        }

        @Override
        public void onRingCmdReceived(RingCmd cmd, String value) {
            switch (cmd) {
                case HIDDEN_MODE_ON:
                    mRingManager.requestCmd(RingCmd.HALL_IC_IN_CRADLE);
                    break;
                case HALL_IC_IN_CRADLE:
                    // If the ring is out of the cradle, the chain stops at NOT_IN_CRADLE, which
                    // re-enables start so the user can retry.
                    boolean is_in_cradle = parseHallIcValue(value,"ON");
                    if (is_in_cradle) {
                        Log.i(TAG, "HALL_IC_IN_CRADLE ON");
                        mRingManager.requestCmd(RingCmd.GET_BATTERY_VOLTAGE);
                    } else {
                        Log.i(TAG, "HALL_IC_IN_CRADLE OFF, so stop test!");
                        updateTestStep(TEST_STEP.NOT_IN_CRADLE);
                    }
                    break;
                case GET_BATTERY_VOLTAGE:
                    // The voltage is stored even if it is INVALID. The next request is sent
                    // regardless.
                    mVoltage = parseValue(value);
                    mRingManager.requestCmd(RingCmd.IN_BATTERY_VOLTAGE_READ3);
                    break;
                case IN_BATTERY_VOLTAGE_READ3:
                    mCurrent = parseValue(value);
                    // The pass window for the current depends on the voltage. At 3.8 or above, the
                    // current must lie in [-25, 5]; below 3.8, it must lie in [-25, -1.5]. For
                    // example, voltage 3.9 with current -0.5 passes, while voltage 3.7 with
                    // current -0.5 fails. An INVALID voltage falls into the lower branch. An
                    // INVALID current fails both windows.
                    if (mVoltage >= 3.8f) {
                        if (mCurrent >= -25 && mCurrent <= 5) {
                            setGdResult(Defines.ResultType.PASS);
                        } else {
                            updateTestStep(TEST_STEP.FAIL);
                        }
                    } else {
                        if (mCurrent >= -25 && mCurrent <= -1.5) {
                            setGdResult(Defines.ResultType.PASS);
                        } else {
                            updateTestStep(TEST_STEP.FAIL);
                        }
                    }
                    break;
                default:
                    // Replies to commands this test never sends are only logged.
                    Log.i(TAG, "wrong cmd : " + value);
                    break;
            }
        }
    };
}
