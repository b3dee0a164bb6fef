/*
 * Runs a manual smart ring info check that sends no commands to the ring. Once the diagnostics
 * service is bound, it registers ringListener and asks for ring status. An "NG" status shows a
 * not-connected message and enables Start for a retry. Any other status reads six ring attributes
 * stored in GdPreferences, logs them, and sends them as TEST_RESULT_INFO. It then reports PASS and
 * finishes. The listener is unregistered either when the result is set or in onDestroy, whichever
 * comes first.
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

@DiagnosticsUnitAnno(DeviceType = DeviceType.SMARTRING, DiagType = DiagType.MANUAL, DiagCode = "QA6", DiagOrder = 40290, Local = true)
public class MobileDoctor_Manual_SmartRing_BasicInfo extends MobileDoctorBaseActivity {
    private static final String TAG = "GDRING_" + MobileDoctor_Manual_SmartRing_BasicInfo.class.getSimpleName();
    RingManager mRingManager;
    enum TEST_STEP {
        IDLE,
        REQUESTING,
        NOT_CONNECTED,
    }
    TEST_STEP mTestStep;

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);
        // mDiagnosticsService is set by the base class's service callback, so it is read only
        // after the super call.
        mRingManager = mDiagnosticsService.getRingManager();
        mRingManager.registerRingListener(ringListener);
        updateTestStep(TEST_STEP.IDLE);
        // The check starts as soon as the service is bound; Start is needed only for a retry.
        startTest();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState  ) {
        super.onCreate(savedInstanceState);

        if(handleOnCreate()) return;

        setContentView(R.layout.activity_mobile_doctor_manual_smart_ring_basic_info);
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
        // The listener is set in code; Start is enabled only in the NOT_CONNECTED step, so it acts
        // as a retry button.
        findViewById(R.id.buttonStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });
    }


    @Override
    protected void onDestroy() {
        // The null check covers the case where setGdResult has already unregistered the listener
        // and nulled the manager.
        if (mRingManager != null) {
            mRingManager.unregisterRingListener(ringListener);
            mRingManager = null;
        }
        super.onDestroy();
        Log.i(TAG, "onDestroy");

    }

    private void updateTestStep(TEST_STEP step) {
        TextView tv = (TextView) findViewById(R.id.textViewDescription);
        Button btnStart = (Button) findViewById(R.id.buttonStart);
        mTestStep = step;
        // IDLE disables Start and leaves the text unchanged; REQUESTING shows the checking text.
        if (step == TEST_STEP.IDLE) {
            btnStart.setEnabled(false);
        } else if (step == TEST_STEP.REQUESTING) {
            tv.setText(R.string.IDS_SMARTRING_CHECKING);
            btnStart.setEnabled(false);
        } else if (step == TEST_STEP.NOT_CONNECTED) {
            tv.setText(R.string.IDS_SMARTRING_DESCRIPTION_NOT_CONNECTED);
            // This is the only step that enables Start, so the user can try again after
            // reconnecting the ring.
            btnStart.setEnabled(true);
        }
    }

    /**
     * There is no step check, so each call sends a new status request; it needs mRingManager to be
     * set, which happens on service binding.
     */
    private void startTest() {
        Log.i(TAG, "startTest()");
        updateTestStep(TEST_STEP.REQUESTING);
        mRingManager.requestRingStatus();
    }

    /**
     * Unregisters once and nulls the manager so that later status callbacks are not handled; then
     * it builds the "QA" result named SmartRingBasicInfo and finishes.
     */
    private void setGdResult(Defines.ResultType rst) {
        if(mRingManager!=null){
            mRingManager.unregisterRingListener(ringListener);
            mRingManager = null;
        }
        GdResultTxt resultTxt = new GdResultTxt("QA","SmartRingBasicInfo", Utils.getResultString(rst));
        setResult(rst, new GdResultTxtBuilder(this, Utils.getResultString(rst), getDiagCode(), "", resultTxt));
        finish();
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // A diagnostics exception is reported as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType rst, GDBundle bundle, int requestCode) {
        // Forwards the base-class hook to the private overload; the bundle and request code are
        // not used.
        setGdResult(rst);
    }

    /**
     * Only the status callback does any work; no ring command is requested here.
     */
    IRingCmdListener ringListener = new IRingCmdListener() {
        @Override
        public void onRingStatus(String status) {
            // The comparison ignores case; any status other than "NG", including "", counts as
            // connected.
            if(status.equalsIgnoreCase("NG")) updateTestStep(TEST_STEP.NOT_CONNECTED);
            else {
                GDNotiBundle bundle = new GDNotiBundle("TEST_RESULT_INFO");
                // The values come from stored preferences, not from the ring; each missing key
                // gives "", and each key is read twice, once to log it and once for the bundle.
                Log.i(TAG, "ModelName " + GdPreferences.get(getApplicationContext(), "SMARTRING_MODEL_NAME", ""));
                Log.i(TAG, "SerialNumber " + GdPreferences.get(getApplicationContext(), "SMARTRING_SERIAL_NUMBER", ""));
                Log.i(TAG, "CradleSerialNumber " + GdPreferences.get(getApplicationContext(), "SMARTRING_CRADLE_SERIAL_NUMBER", ""));
                Log.i(TAG, "SwVersion " + GdPreferences.get(getApplicationContext(), "SMARTRING_SW_VERSION", ""));
                Log.i(TAG, "HwVersion " + GdPreferences.get(getApplicationContext(), "SMARTRING_HW_VERSION", ""));
                Log.i(TAG, "RingSize " + GdPreferences.get(getApplicationContext(), "SMARTRING_RING_SIZE", ""));
                bundle.putString("ModelName",GdPreferences.get(getApplicationContext(), "SMARTRING_MODEL_NAME", ""));
                bundle.putString("SerialNumber",GdPreferences.get(getApplicationContext(), "SMARTRING_SERIAL_NUMBER", ""));
                bundle.putString("CradleSerialNumber",GdPreferences.get(getApplicationContext(), "SMARTRING_CRADLE_SERIAL_NUMBER", ""));
                bundle.putString("SwVersion",GdPreferences.get(getApplicationContext(), "SMARTRING_SW_VERSION", ""));
                bundle.putString("HwVersion",GdPreferences.get(getApplicationContext(), "SMARTRING_HW_VERSION", ""));
                bundle.putString("RingSize",GdPreferences.get(getApplicationContext(), "SMARTRING_RING_SIZE", ""));
                // The info is sent before the result, and PASS is set whether or not the stored
                // values are empty.
                sendDiagMessage(bundle);
                setGdResult(Defines.ResultType.PASS);
            }
        }

        @Override
        public void onRingCmdReceived(RingCmd cmd, String out) {
            switch(cmd) {
                // Because this unit sends no commands, every reply is only logged.
                default:
                    Log.i(TAG, "wrong cmd : " + out);
                    break;
            }
        }

    };
}
