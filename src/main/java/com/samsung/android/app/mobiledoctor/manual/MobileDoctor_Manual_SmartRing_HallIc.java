/*
 * Checks a smart ring's hall sensor in two phases: the sensor must read ON while the ring sits in
 * its cradle, and OFF once the user wears it and presses start. startTest either runs the full
 * chain (status, HIDDEN_MODE_ON, HALL_IC_IN_CRADLE) or sends only the out-of-cradle query,
 * depending on mTestStep. ringListener stores each phase's outcome in mInCradleResult and
 * mOutCradleResult and moves the step forward. The result is PASS only when both phases pass. The
 * listener is detached in setGdResult or, failing that, in onDestroy.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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
    DiagCode = "QA2",
    DiagOrder = 40320,
    DiagType = DiagType.MANUAL
)
public class MobileDoctor_Manual_SmartRing_HallIc extends MobileDoctorBaseActivity {
    private static final String TAG = "GDRING_" + MobileDoctor_Manual_SmartRing_HallIc.class.getSimpleName();

    /**
     * IDLE and FAIL start a full run; READY_HALL_IC_OUT_CRADLE starts only the second phase. Both
     * REQUESTING steps and NOT_CONNECTED make startTest do nothing.
     */
    enum TEST_STEP {
        IDLE,
        REQUESTING_HALL_IC_IN_CRADLE,
        READY_HALL_IC_OUT_CRADLE,
        REQUESTING_HALL_IC_OUT_CRADLE,
        NOT_CONNECTED,
        FAIL
    }

    RingManager mRingManager;
    TEST_STEP mTestStep;
    /**
     * Outcome of each phase. Both are reset to NA at the start of every full run, so a retry never
     * reuses an earlier phase result.
     */
    Defines.ResultType mInCradleResult;
    Defines.ResultType mOutCradleResult;

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);

        mRingManager = mDiagnosticsService.getRingManager();
        mRingManager.registerRingListener(ringListener);

        // IDLE makes the startTest call below begin a full run right away.
        updateTestStep(TEST_STEP.IDLE);

        startTest();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A true return skips the layout and popup setup.
        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.activity_mobile_doctor_manual_smart_ring_hall_ic);
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
    }

    @Override
    protected void onDestroy() {
        // Unregisters only if setGdResult has not already done so. setGdResult nulls mRingManager,
        // so the check prevents a second unregister.
        if (mRingManager != null) {
            mRingManager.unregisterRingListener(ringListener);
            mRingManager = null;
        }
        super.onDestroy();
        Log.i(TAG, "onDestroy");

    }

    /**
     * Returns true if any CRLF-separated line of the reply holds both "HAICTEST:" and correctStr.
     * For example, "HAICTEST: OFF" checked against "ON" gives false, because "OFF" does not
     * contain "ON".
     */
    private boolean parseValue(String val, String correctStr) {
        String[] outputArray = val.split("\r\n");
        for (String line : outputArray) {
            if (line.contains("HAICTEST:") && line.contains(correctStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the step and updates the views. Start is enabled only in READY_HALL_IC_OUT_CRADLE
     * and FAIL. The wear-on-finger guide image is shown only in READY_HALL_IC_OUT_CRADLE; every
     * other step that sets an image uses the cradle image.
     */
    private void updateTestStep(TEST_STEP step) {
        TextView textViewDescription = (TextView)findViewById(R.id.textViewDescription);
        TextView textViewFail = (TextView)findViewById(R.id.textViewFail);
        ImageView imageViewGuide = (ImageView)findViewById(R.id.imageViewGuide);
        Button buttonStart = (Button)findViewById(R.id.buttonStart);

        mTestStep = step;

        if (step == TEST_STEP.IDLE) {
            textViewDescription.setText(R.string.IDS_SMARTRING_DESCRIPTION_IN_CRADLE_THEN_START);
            imageViewGuide.setImageResource(R.drawable.img_smartring_cradle);
            buttonStart.setEnabled(false);
        } else if (step == TEST_STEP.REQUESTING_HALL_IC_IN_CRADLE) {
            textViewFail.setVisibility(View.INVISIBLE);
            buttonStart.setEnabled(false);
        } else if (step == TEST_STEP.READY_HALL_IC_OUT_CRADLE) {
            textViewDescription.setText(R.string.IDS_SMARTRING_DESCRIPTION_WEAR_THEN_START);
            imageViewGuide.setImageResource(R.drawable.img_smartring_wear_your_finger);
            buttonStart.setEnabled(true);
        } else if (step == TEST_STEP.REQUESTING_HALL_IC_OUT_CRADLE) {
            buttonStart.setEnabled(false);
        } else if (step == TEST_STEP.NOT_CONNECTED) {
            textViewDescription.setText(R.string.IDS_SMARTRING_DESCRIPTION_NOT_CONNECTED);
            imageViewGuide.setImageResource(R.drawable.img_smartring_cradle);
            buttonStart.setEnabled(false);
        } else if (step == TEST_STEP.FAIL) {
            textViewFail.setVisibility(View.VISIBLE);
            imageViewGuide.setImageResource(R.drawable.img_smartring_cradle);
            buttonStart.setEnabled(true);
        }
    }

    private void startTest() {
        Log.i(TAG, "startTest()");

        // A failed run restarts from the status request, so both phases are repeated.
        if (mTestStep == TEST_STEP.IDLE || mTestStep == TEST_STEP.FAIL) {
            mInCradleResult = Defines.ResultType.NA;
            mOutCradleResult = Defines.ResultType.NA;
            updateTestStep(TEST_STEP.REQUESTING_HALL_IC_IN_CRADLE);
            mRingManager.requestRingStatus();
        } else if (mTestStep == TEST_STEP.READY_HALL_IC_OUT_CRADLE) {
            // The second phase skips the status and HIDDEN_MODE_ON requests and queries the sensor
            // directly.
            updateTestStep(TEST_STEP.REQUESTING_HALL_IC_OUT_CRADLE);
            mRingManager.requestCmd(RingCmd.HALL_IC_OUT_CRADLE);
        }
    }

    public void onClickStart(View view) {
        Log.i(TAG, "onClickStart()");
        startTest();
    }

    /**
     * Detaches the listener so later replies cannot change the result. No sensor values are
     * attached, only the result string.
     */
    private void setGdResult(Defines.ResultType resultType) {
        if (mRingManager != null) {
            mRingManager.unregisterRingListener(ringListener);
            mRingManager = null;
        }

        GdResultTxt qaInfo = new GdResultTxt("QA", "SmartRingHallIc", Utils.getResultString(resultType));

        GdResultTxtBuilder gData = new GdResultTxtBuilder(MobileDoctor_Manual_SmartRing_HallIc.this, Utils.getResultString(resultType), getDiagCode(), "", qaInfo);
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
                // The manual fail button ends the test at once, whichever phase is in progress.
                setGdResult(Defines.ResultType.FAIL);
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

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
                    // The in-cradle outcome is only stored. Whether it passes or fails, the test
                    // moves on to the wear phase, so an in-cradle failure is shown only after the
                    // second phase.
                    if (parseValue(value,"ON")) {
                        Log.i(TAG, "HALL_IC_IN_CRADLE pass");
                        mInCradleResult = Defines.ResultType.PASS;
                    } else {
                        Log.i(TAG, "HALL_IC_IN_CRADLE fail");
                        mInCradleResult = Defines.ResultType.FAIL;
                    }
                    updateTestStep(TEST_STEP.READY_HALL_IC_OUT_CRADLE);
                    break;
                case HALL_IC_OUT_CRADLE:
                    if (parseValue(value,"OFF")) {
                        Log.i(TAG, "HALL_IC_OUT_CRADLE pass");
                        mOutCradleResult = Defines.ResultType.PASS;
                    } else {
                        Log.i(TAG, "HALL_IC_OUT_CRADLE fail");
                        mOutCradleResult = Defines.ResultType.FAIL;
                    }
                    // Both phases must pass. For example, in-cradle PASS with out-cradle FAIL goes
                    // to FAIL, and the next start reruns both phases.
                    if ((mInCradleResult == Defines.ResultType.PASS) && (mOutCradleResult == Defines.ResultType.PASS)) {
                        setGdResult(Defines.ResultType.PASS);
                    } else {
                        updateTestStep(TEST_STEP.FAIL);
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
