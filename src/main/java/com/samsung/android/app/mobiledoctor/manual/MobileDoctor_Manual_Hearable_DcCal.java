/*
 * Runs a manual diagnostic that has connected earbuds perform a DC calibration and reports the
 * outcome to the diagnostics framework. Once the diagnostics service connects, the activity takes
 * the hearable manager and registers an SPP listener. If the item is supported, it then either
 * requests factory hidden mode first or sends the calibration command directly. The listener
 * drives the rest. A reply with a failing side moves to FAILED so the user can retry. A
 * non-failing reply is stored, the buds are rebooted and reconnected, and on reconnection both
 * sides at PASS give a PASS result. Results go through setGdResult, which unregisters the listener
 * and finishes the activity.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.ComponentName;
import android.graphics.Color;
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
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgDcCal;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "RAK", DiagOrder = 40030, DiagType = DiagType.MANUAL, DeviceType = DeviceType.BUDS, Repair = true)
public class MobileDoctor_Manual_Hearable_DcCal extends MobileDoctorBaseActivity {
    private final static String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_DcCal";
    /**
     * Null until onDiagnosticsServiceConnected runs, which is why onDestroy, setGdResult and the
     * click handlers check it before use.
     */
    private HearableManager mHearableManager = null;
    private final HearableTestItem mHearableTestItem = HearableTestItem.DC_CAL;
    /**
     * Written only by updateTestStep; startTest reads it to decide whether DC_CAL may be sent. It
     * is null before the first update, and a null step matches neither READY nor FAILED, so
     * nothing is sent.
     */
    private TEST_STEP mTestStep;

    /**
     * Holds the last DC_CAL reply with no failing side, kept across the reboot so the
     * BT_STATUS_CONNECTED handler can decide the result. It is cleared on service connection and
     * on a failing reply.
     */
    private MsgDcCal mMsgDcCal;

    /**
     * NOT_CONNECTED, REQUESTING and TESTING disable the start button, while READY and FAILED
     * enable it; only those two also let startTest send the command.
     */
    enum TEST_STEP {
        NOT_CONNECTED,
        REQUESTING,
        READY,
        TESTING,
        FAILED
    }

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName className, IBinder service) {
        super.onDiagnosticsServiceConnected(className, service);

        // This must come before updateConnectionStatus and the other manager calls below, which
        // dereference the manager without a null check.
        mHearableManager = mDiagnosticsService.getHearableManager();
        mHearableManager.registerSppMessageListener(mSppListener);
        mMsgDcCal = null;

        updateConnectionStatus();
        if (mHearableManager.isConnected()) {
            if (SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                updateTestStep(TEST_STEP.REQUESTING);
                // When the mode must change, the test waits for the FACTORY_HIDDEN_MODE_ON reply
                // in onSppMessage, which moves to READY and starts the test.
                if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                    updateTestStep(TEST_STEP.REQUESTING);
                    mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                } else {
                    updateTestStep(TEST_STEP.READY);
                    // With the step at READY, startTest sends DC_CAL immediately, without a button
                    // press.
                    startTest();
                }
            } else {
                Log.i(TAG, "Not supported");
                sendResult(Defines.ResultType.NS);
            }
        } else {
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, the rest of setup is skipped, including setting the
        // layout.
        if (handleOnCreate()) return;
        setContentView(R.layout.activity_mobile_doctor_manual_hearable_dc_cal);
        Log.i(TAG, "onCreate()");
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        // An excepted diag code is reported as NA, which finishes the activity at once.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Excepted Test!");
            sendResult(Defines.ResultType.NA);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");

        // This covers an activity destroyed without a result; on the result path setGdResult has
        // already unregistered the listener.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

    /**
     * Requires mHearableManager to be set, so it is only called after the service connection or
     * from listener callbacks.
     */
    private void updateConnectionStatus() {

        if (mHearableManager.isConnected()) {
            ImageView imageView = (ImageView) findViewById(R.id.imageBtConnection);
            imageView.setImageResource(R.drawable.img_hearable_bt_connected);

            TextView textView = (TextView) findViewById(R.id.textViewBtConnection);
            textView.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            textView.setTextColor(Color.BLUE);

        } else {
            ImageView imageView = (ImageView) findViewById(R.id.imageBtConnection);
            imageView.setImageResource(R.drawable.img_hearable_bt_disconnected);

            TextView textView = (TextView) findViewById(R.id.textViewBtConnection);
            textView.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            textView.setTextColor(Color.RED);
        }
    }

    private void updateTestStep(TEST_STEP status) {
        TextView textView = (TextView) findViewById(R.id.textViewDescription);
        Button btnStart = (Button) findViewById(R.id.buttonStart);
        // The step is stored before the views change. REQUESTING, TESTING and FAILED leave the
        // description text as it was, and FAILED re-enables start so the calibration can be
        // retried.
        mTestStep = status;

        if (status == TEST_STEP.NOT_CONNECTED) {
            textView.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
            btnStart.setEnabled(false);
        } else if (status == TEST_STEP.REQUESTING) {
            btnStart.setEnabled(false);
        } else if (status == TEST_STEP.READY) {
            textView.setText(getString(R.string.IDS_HEARABLE_DC_CAL_DESCRIPTION));
            btnStart.setEnabled(true);
        } else if (status == TEST_STEP.TESTING) {
            btnStart.setEnabled(false);
        } else if (status == TEST_STEP.FAILED) {
            btnStart.setEnabled(true);
        }
    }

    private void sendResult(Defines.ResultType resultType) {
        Log.i(TAG, "SendResult : " + resultType);
        setGdResult(resultType);
    }

    /**
     * The listener is unregistered first so that no later SPP callback acts on an activity that is
     * finishing. The result text is built from resultType's string, then setResult is called and
     * the activity finishes.
     */
    private void setGdResult(Defines.ResultType resultType) {
        if (mHearableManager != null) {
            Log.i(TAG, "setGdResult() unregisterSppMessageListener");
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
        GdResultTxt resultTxt = new GdResultTxt("RA", "HearableAudiAmpVoltageCal", Utils.getResultString(resultType));
        setResult(resultType,
                new GdResultTxtBuilder(this, Utils.getResultString(resultType),
                        getDiagCode(), "", resultTxt));
        finish();
    }

    /**
     * Any framework exception ends the test as NA.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        Log.i(TAG, "handleGdException()");
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The bundle and callback code are ignored; only the result type is passed on.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int callbackTestResultCode) {
        setGdResult(resultType);
    }

    public void onClickConnect(View view) {
        Log.i(TAG, "onClickConnect()");
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    /**
     * When connected, this asks the buds to leave factory hidden mode; otherwise it only opens the
     * connect dialog.
     */
    public void onClickReset(View view) {
        Log.i(TAG, "onClickReset()");
        if (mHearableManager == null) return;
        if (mHearableManager.isConnected()) {
            mHearableManager.requestFactoryHiddenModeOff();
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }


    private void startTest() {
        Log.i(TAG, "startTest()");
        if (mHearableManager.isConnected()) {
            // DC_CAL is sent only from READY or FAILED, so a click while REQUESTING or TESTING
            // sends nothing.
            if (mTestStep == TEST_STEP.READY || mTestStep == TEST_STEP.FAILED) {
                updateTestStep(TEST_STEP.TESTING);
                mHearableManager.sendSppMessage(MessageType.DC_CAL);
            } else {
                Log.i(TAG, "mTestStep == REQUESTING, so skip!");
            }
        } else {
            // When the buds are disconnected, the connect dialog is shown and the step is left
            // unchanged.
            mHearableManager.showConnectDialog(this);
        }
    }

    public void onClickStart(View view) {
        Log.i(TAG, "onClickStart()");
        startTest();
    }

    @Override
    public void mOnClick(View v) {
        // The fail and skip buttons end the test as FAIL and USKIP; any other view is handled by
        // the base class.
        switch (v.getId()) {
            case R.id.btn_fail:
                Log.i(TAG, "mOnClick fail");
                sendResult(Defines.ResultType.FAIL);
                break;

            case R.id.btn_skip:
                Log.i(TAG, "mOnClick Skip");
                sendResult(Defines.ResultType.USKIP);
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onBtStatusMessage(MessageType msgType) {
            switch (msgType) {
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    // A dropped connection disables the start button until BT_STATUS_CONNECTED
                    // arrives.
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;

                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    // Only the status text changes while connecting; the step and button state
                    // stay as they were.
                    TextView textView = (TextView) findViewById(R.id.textViewBtConnection);
                    textView.setText(getString(R.string.IDS_CONNECTING));
                    break;

                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();
                    if (SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        // A stored message means a non-failing DC_CAL reply came in before the
                        // reboot, so this connection is the reconnect and further reconnect
                        // attempts are cancelled. Both sides must be PASS to pass. For example,
                        // left PASS and right any other non-FAIL value falls through and the
                        // calibration runs again.
                        if (mMsgDcCal != null) {
                            mHearableManager.cancelReconnectDevice();
                            if (mMsgDcCal.leftResult == Defines.ResultType.PASS && mMsgDcCal.rightResult == Defines.ResultType.PASS) {
                                Log.i(TAG, "result pass");
                                sendResult(Defines.ResultType.PASS);
                                // This break leaves the switch so that hidden mode is not
                                // requested again on an activity that is already finishing.
                                break;
                            }
                        }
                        if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                            updateTestStep(TEST_STEP.REQUESTING);
                            mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                        } else {
                            updateTestStep(TEST_STEP.READY);
                            startTest();
                        }
                    } else {
                        Log.i(TAG, "Not supported");
                        sendResult(Defines.ResultType.NS);
                    }
                    break;
            }
        }

        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
            // A null message is ignored, so the step and UI stay unchanged.
            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }

            switch (receivedMsgInfo.msgType) {
                case DC_CAL:
                    if (receivedMsgInfo instanceof MsgDcCal) {
                        MsgDcCal msgDcCal = (MsgDcCal) receivedMsgInfo;
                        Log.i(TAG, msgDcCal.msgType.getName()
                                + " : " + "L-DcCal = " + msgDcCal.leftResult.getString()
                                + ", R-DcCal = " + msgDcCal.rightResult.getString());
                        // One failing side is enough. For example, left PASS and right FAIL moves
                        // to FAILED, and clearing the stored message stops a later reconnect from
                        // reusing an old reply.
                        if (msgDcCal.leftResult == Defines.ResultType.FAIL || msgDcCal.rightResult == Defines.ResultType.FAIL) {
                            mMsgDcCal = null;
                            updateTestStep(TEST_STEP.FAILED);
                        } else {
                            mMsgDcCal = (MsgDcCal) receivedMsgInfo;
                            // The reply is stored before REBOOT is sent so that the
                            // BT_STATUS_CONNECTED handler can judge it once the buds return.
                            mHearableManager.sendSppMessage(MessageType.REBOOT);

                            // give the buds time to reboot before reconnecting
                            final long RECONNECTION_DELAY_TIME = 9 * 1000L;
                            waitFor(RECONNECTION_DELAY_TIME);

                            // After the 9000 ms wait, the reconnect should lead to
                            // BT_STATUS_CONNECTED, where the stored reply is evaluated.
                            mHearableManager.tryToReconnectDevice(MobileDoctor_Manual_Hearable_DcCal.this);

                        }
                    } else {
                        Log.i(TAG, "DC_CAL : receivedMsgInfo is not instance of MsgDcCal, so skip!");
                    }
                    break;

                case FACTORY_HIDDEN_MODE_ON:
                    if (receivedMsgInfo instanceof MsgFactoryHiddenMode) {
                        MsgFactoryHiddenMode msgFactoryHiddenMode = (MsgFactoryHiddenMode) receivedMsgInfo;
                        Log.i(TAG, msgFactoryHiddenMode.msgType.getName()
                                + ": mode = " + msgFactoryHiddenMode.hiddenMode);
                        // The reported mode is only logged, not checked; any
                        // FACTORY_HIDDEN_MODE_ON reply moves to READY and sends DC_CAL.
                        updateTestStep(TEST_STEP.READY);
                        startTest();
                    } else {
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                    }
                    break;


            }
        }
    };

}
