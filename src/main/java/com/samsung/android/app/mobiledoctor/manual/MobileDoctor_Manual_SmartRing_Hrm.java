/*
 * Runs a manual smart-ring heart-rate sensor self test as an activity. When the diagnostics
 * service connects, the activity takes the ring manager, registers a listener and asks for ring
 * status. Each reply from the ring triggers the next request: hidden mode on, then the HRM self
 * test. The self-test reply is parsed into six optical readings, and all six must exceed 60000 for
 * PASS; any other reply gives FAIL. Every result path goes through setGdResult, which drops the
 * listener, reports the readings and finishes the activity.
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

@DiagnosticsUnitAnno(DeviceType = DeviceType.SMARTRING, DiagCode = "QA4", DiagOrder = 40340, DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_SmartRing_Hrm extends MobileDoctorBaseActivity {
    private static final String TAG = "GDRING_MobileDoctor_Manual_SmartRing_Hrm";
    RingManager mRingManager;

    /**
     * Six readings taken from fields 3 to 8 of the self-test reply. startTest resets them to
     * INVALID, so a run that never parses reports that sentinel in the result.
     */
    float mGreen1, mGreen2, mIr1, mIr2, mRed1, mRed2;

    final float INVALID = -99999.0f;

    /**
     * startTest checks this to avoid sending a second status request while one is in flight.
     */
    TEST_STEP mTestStep;

    enum TEST_STEP {
        IDLE, REQUESTING, NOT_CONNECTED
    }

    /**
     * Drives the command chain: each reply triggers the next request, so the test advances only as
     * the ring answers.
     */
    IRingCmdListener ringListener = new IRingCmdListener() {
        @Override
        public void onRingStatus(String log) {
            // An NG status, in any letter case, stops the chain and shows the not-connected text.
            // mTestStep then leaves REQUESTING, so a later startTest call would send the status
            // request again.
            if (log.equalsIgnoreCase("NG")) {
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
                    mRingManager.requestCmd(RingCmd.HRM_SELF_TEST);
                    break;
                case HRM_SELF_TEST:
                    // Any parse failure, including a missing or malformed HRMOSENS line, counts as
                    // FAIL rather than NA.
                    if (parseValue(log)) {
                        setGdResult(Defines.ResultType.PASS);
                    } else {
                        setGdResult(Defines.ResultType.FAIL);
                    }
                    break;
                // Replies for commands this test never sends are only logged, and the chain keeps
                // waiting.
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
        // goes out. REQUESTING changes no text, so the wear-then-start prompt set by IDLE stays on
        // screen during the run.
        mRingManager.registerRingListener(ringListener);
        updateTestStep(TEST_STEP.IDLE);
        startTest();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class handles creation itself, the layout is not inflated and nothing else
        // here runs.
        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.activity_mobile_doctor_manual_smart_ring_hrm);

        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
    }

    @Override
    protected void onDestroy() {
        // setGdResult may already have unregistered and nulled the manager; the null check skips a
        // second unregister.
        if (mRingManager != null) {
            mRingManager.unregisterRingListener(ringListener);
            mRingManager = null;
        }
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    /**
     * Scans CRLF-separated lines for one containing HRMOSENS: with exactly 32 comma-separated
     * fields, then parses fields 3 to 8. Example: 61000, 62000, 60500, 65000, 63000 and 60001
     * pass, but a single 60000 fails because the test is strictly greater. A number-format error
     * is caught and the scan moves on to later lines. Returns false if no line passes.
     */
    private boolean parseValue(String result) {
        String[] lines = result.split("\r\n");
        for (String line : lines) {
            if (line.contains("HRMOSENS:")) {
                String[] subs = line.split(",");
                Log.i(TAG, "line : " + subs.length);
                if (subs.length == 32) {
                    try {
                        mGreen1 = Float.parseFloat(subs[3]);
                        mGreen2 = Float.parseFloat(subs[4]);
                        mIr1 = Float.parseFloat(subs[5]);
                        mIr2 = Float.parseFloat(subs[6]);
                        mRed1 = Float.parseFloat(subs[7]);
                        mRed2 = Float.parseFloat(subs[8]);

                        System.out.println("mGreen1 : " + mGreen1);
                        System.out.println("mGreen2 : " + mGreen2);
                        System.out.println("mIr1 : " + mIr1);
                        System.out.println("mIr2 : " + mIr2);
                        System.out.println("mRed1 : " + mRed1);
                        System.out.println("mRed2 : " + mRed2);

                        if (mGreen1 > 60000f && mGreen2 > 60000f &&
                                mIr1 > 60000f && mIr2 > 60000f &&
                                mRed1 > 60000f && mRed2 > 60000f) {
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Stores the step and updates the description and the Start button. Every step used in this
     * class leaves Start disabled.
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
        // A second call while REQUESTING does nothing, so runs cannot overlap.
        if (mTestStep != TEST_STEP.REQUESTING) {
            mGreen1 = mGreen2 = mIr1 = mIr2 = mRed1 = mRed2 = INVALID;

            updateTestStep(TEST_STEP.REQUESTING);
            mRingManager.requestRingStatus();
        }
    }

    public void onClickStart(View v) {
        Log.i(TAG, "onClickStart()");
        startTest();
    }

    /**
     * Single exit point. It unregisters the listener first, sends the six readings as strings in a
     * TEST_RESULT_INFO notification, then records result text with the same readings and finishes.
     */
    private void setGdResult(Defines.ResultType result) {
        if (mRingManager != null) {
            mRingManager.unregisterRingListener(ringListener);
            mRingManager = null;
        }

        GDNotiBundle data = new GDNotiBundle("TEST_RESULT_INFO");
        data.putString("Green1", Float.toString(mGreen1));
        data.putString("Green2", Float.toString(mGreen2));
        data.putString("Ir1", Float.toString(mIr1));
        data.putString("Ir2", Float.toString(mIr2));
        data.putString("Red1", Float.toString(mRed1));
        data.putString("Red2", Float.toString(mRed2));
        sendDiagMessage(data);

        GdResultTxt txt = new GdResultTxt("QA", "SmartRingHrm", Utils.getResultString(result));

        txt.addValue("SmartRing_TempValueGreen1", mGreen1);
        txt.addValue("SmartRing_TempValueGreen2", mGreen2);
        txt.addValue("SmartRing_TempValueIr1", mIr1);
        txt.addValue("SmartRing_TempValueIr2", mIr2);
        txt.addValue("SmartRing_TempValueRed1", mRed1);
        txt.addValue("SmartRing_TempValueRed2", mRed2);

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
