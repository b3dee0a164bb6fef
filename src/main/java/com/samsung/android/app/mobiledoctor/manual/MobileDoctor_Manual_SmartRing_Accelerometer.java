/*
 * Runs a manual smart ring accelerometer test driven by callbacks from the ring. Once the
 * diagnostics service is bound, it takes the RingManager, registers ringListener, and starts by
 * asking for ring status. An "NG" status shows a not-connected message. Any other status sends
 * HIDDEN_MODE_ON, and the reply to that requests GET_ACCEL_ONESHOT. Each "ACSENSOR:" line in the
 * reply is sent as TEST_RESULT_INFO. The first such line containing "OK" gives PASS; if there is
 * none, the result is FAIL. The private setGdResult unregisters the listener, builds the result
 * text and finishes the activity.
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

@DiagnosticsUnitAnno(DeviceType = DeviceType.SMARTRING, DiagType = DiagType.MANUAL, DiagCode = "QA1", DiagOrder = 40310)
public class MobileDoctor_Manual_SmartRing_Accelerometer extends MobileDoctorBaseActivity {
    private static final String TAG = "GDRING_" + MobileDoctor_Manual_SmartRing_Accelerometer.class.getSimpleName();
    RingManager mRingManager;
    /**
     * REQUESTING marks a status or command exchange in progress, and startTest uses it as a
     * re-entry guard.
     */
    enum TEST_STEP {
        IDLE,
        REQUESTING,
        NOT_CONNECTED,
    }
    TEST_STEP mTestStep;
    /**
     * Each reply triggers the next request, so the order of the commands is fixed by these
     * callbacks.
     */
    IRingCmdListener ringListener = new IRingCmdListener() {
        @Override
        public void onRingStatus(String status) {
            // The comparison ignores case, so "ng" also counts as not connected; any other text,
            // including "", moves on to hidden mode.
            if(status.equalsIgnoreCase("NG")) updateTestStep(TEST_STEP.NOT_CONNECTED);
            else mRingManager.requestCmd(RingCmd.HIDDEN_MODE_ON);
        }

        @Override
        public void onRingCmdReceived(RingCmd cmd, String out) {
            switch(cmd) {
                case HIDDEN_MODE_ON:
                    // The accelerometer read is requested only after the ring has answered
                    // HIDDEN_MODE_ON.
                    mRingManager.requestCmd(RingCmd.GET_ACCEL_ONESHOT);
                    break;
                case GET_ACCEL_ONESHOT:
                    // The reply is split on CRLF; only lines containing "ACSENSOR:" are used, and
                    // other lines are skipped.
                    String[] tempReciver = out.split("\r\n");
                    for(String temp: tempReciver){
                        if(temp.contains("ACSENSOR:")){
                            GDNotiBundle bundle = new GDNotiBundle("TEST_RESULT_INFO");
                            bundle.putString("Values",temp);
                            String[] mValues = temp.split(",");
                            // For fields f0,f1,f2,f3,f4 split on commas, ValueX=f2, ValueY=f3 and
                            // ValueZ=f4; a line with fewer than five fields is sent with only the
                            // raw Values.
                            if(mValues.length>=5){
                                bundle.putString("ValueX",mValues[2]);
                                bundle.putString("ValueY",mValues[3]);
                                bundle.putString("ValueZ",mValues[4]);
                            }
                            sendDiagMessage(bundle);

                            // Returning stops the scan at the first line that contains "OK";
                            // ACSENSOR lines before it have already been sent.
                            if (temp.contains("OK")) {
                                setGdResult(Defines.ResultType.PASS);
                                return;
                            }
                        }
                    }
                    // Reached when no ACSENSOR line contained "OK", which includes empty output.
                    setGdResult(Defines.ResultType.FAIL);
                    break;
                default:
                    // Replies to other commands are only logged, so the test keeps waiting.
                    Log.i(TAG, "wrong cmd : " + out);
                    break;
            }
        }

    };
    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);
        // mDiagnosticsService is set by the base class, so the manager can be obtained only after
        // the super call.
        mRingManager = mDiagnosticsService.getRingManager();
        mRingManager.registerRingListener(ringListener);
        // IDLE is set and the test starts at once, with no tap on Start.
        updateTestStep(TEST_STEP.IDLE);
        startTest();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState  ) {
        super.onCreate(savedInstanceState);

        if(handleOnCreate()) return;

        setContentView(R.layout.activity_mobile_doctor_manual_smart_ring_accelerometer);
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

    }

    private void updateTestStep(TEST_STEP step) {
        TextView tv = (TextView) findViewById(R.id.textViewDescription);
        Button btnStart = (Button) findViewById(R.id.buttonStart);
        mTestStep = step;
        if (step == TEST_STEP.IDLE) {
            tv.setText(R.string.IDS_SMARTRING_DESCRIPTION_IN_CRADLE_THEN_START);
            btnStart.setEnabled(false);

        } else if (step == TEST_STEP.REQUESTING) {
            btnStart.setEnabled(false);

        } else if (step == TEST_STEP.NOT_CONNECTED) {
            tv.setText(R.string.IDS_SMARTRING_DESCRIPTION_NOT_CONNECTED);
            btnStart.setEnabled(false);
        }
    }

    private void startTest() {
        Log.i(TAG, "startTest()");
        // While a request is outstanding, repeated calls do nothing; from IDLE or NOT_CONNECTED a
        // new status request is sent.
        if (mTestStep != TEST_STEP.REQUESTING) {
            updateTestStep(TEST_STEP.REQUESTING);
            mRingManager.requestRingStatus();
        }
    }

    /**
     * The Start button handler goes through the same REQUESTING guard.
     */
    public void onClickStart(View v) {
        Log.i(TAG, "onClickStart()");
        startTest();
    }

    /**
     * The listener is unregistered and the manager nulled first, so a second call skips that step
     * and late replies are not handled; the result is then built under category "QA" and the
     * activity finishes.
     */
    private void setGdResult(Defines.ResultType rst) {
        if(mRingManager!=null){
            mRingManager.unregisterRingListener(ringListener);
            mRingManager = null;
        }
        GdResultTxt resultTxt = new GdResultTxt("QA","SmartRingAccelerometer", Utils.getResultString(rst));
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

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            // Only the fail button is handled here; every other view goes to the base class.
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
