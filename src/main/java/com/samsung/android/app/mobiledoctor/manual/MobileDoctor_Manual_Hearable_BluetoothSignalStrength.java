/*
 * Runs a manual check of the Bluetooth signal strength reported by a pair of earbuds, scoring each
 * side and the gap between them. Once the diagnostics service connects, the activity takes the
 * hearable manager and registers an SPP listener. It then reports NS, asks for factory hidden mode
 * first, or sends a BT_RSSI request. Replies arrive through the listener: a hidden-mode reply
 * triggers the request, and an RSSI reply is scored and passed to sendResult. The mTestStep field
 * drives the description text and start button, and it blocks a second request while one is
 * pending.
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

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DeviceType;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgSignalStrength;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(
        DeviceType = DeviceType.BUDS,
        DiagCode = "RA2",
        DiagOrder = 40120,
        DiagType = DiagType.MANUAL
)
public class MobileDoctor_Manual_Hearable_BluetoothSignalStrength extends MobileDoctorBaseActivity {

    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_BluetoothSignalStrength";

    /**
     * Stays null until onDiagnosticsServiceConnected sets it, which is why onDestroy, setGdResult
     * and the click handlers check it before use.
     */
    private HearableManager mHearableManager = null;

    private final HearableTestItem mHearableTestItem = HearableTestItem.SIGNAL_STRENGTH;

    /**
     * Outcomes and text values for each side and for the gap. They are set either from an RSSI
     * reply or all at once by initValues, and sendResult and setGdResult copy all six out.
     */
    private ResultType mLeftResult;
    private ResultType mRightResult;
    private ResultType mDiffResult;
    private String mLeftValue = "0";
    private String mRightValue = "0";
    private String mDiffValue = "";

    private Button mStartButton;

    /**
     * States shown to the user; updateTestStep maps each state to description text and start
     * button state.
     */
    enum TEST_STEP {
        NOT_CONNECT, READY, NG, REQUESTING, TIME_OUT
    }

    /**
     * REQUESTING here makes startTest skip sending, so only one request is outstanding at a time.
     */
    private TEST_STEP mTestStep;

    /**
     * Callbacks from the hearable manager. The listener is registered in
     * onDiagnosticsServiceConnected and removed in onDestroy and setGdResult.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onBtStatusMessage(MessageType msgType) {
            switch (msgType) {
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();

                    // Same three-way choice as in onDiagnosticsServiceConnected: NS if the item is
                    // unsupported, a hidden-mode request if one is needed, otherwise start right
                    // away.
                    if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        Log.i(TAG, "Not supported");
                        initValues(ResultType.NS, "ns");
                        sendResult(ResultType.NS);
                    } else if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                        mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                        updateTestStep(TEST_STEP.REQUESTING);
                    } else {
                        updateTestStep(TEST_STEP.READY);
                        startTest();
                    }
                    break;
                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    // Only the label changes while connecting; the icon keeps its last image until
                    // updateConnectionStatus runs again.
                    TextView textView = findViewById(R.id.textViewBtConnection);
                    textView.setText(getString(R.string.IDS_CONNECTING));
                    break;
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }

            switch (receivedMsgInfo.msgType) {
                // Any hidden-mode reply counts as ready; the reported mode is only logged.
                case FACTORY_HIDDEN_MODE_ON: {
                    if (!(receivedMsgInfo instanceof MsgFactoryHiddenMode)) {
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                        return;
                    }

                    MsgFactoryHiddenMode receivedMsg = (MsgFactoryHiddenMode) receivedMsgInfo;
                    Log.i(TAG, receivedMsg.msgType.getName() + ": mode = " + receivedMsg.hiddenMode);
                    // READY must replace REQUESTING (set when hidden mode was requested) before
                    // startTest, or startTest would skip the RSSI request.
                    updateTestStep(TEST_STEP.READY);
                    startTest();
                    break;
                }
                case BT_RSSI: {
                    if (!(receivedMsgInfo instanceof MsgSignalStrength)) {
                        Log.i(TAG, "BT_RSSI : receivedMsgInfo is not instance of MsgSignalStrength, so skip!");
                        return;
                    }

                    MsgSignalStrength receivedMsg = (MsgSignalStrength) receivedMsgInfo;
                    Log.i(TAG, receivedMsg.msgType.getName() + " : L = " + receivedMsg.leftResult + ", R = " + receivedMsg.rightResult);

                    // If either side's text contains NG, both labels are shown and the step moves
                    // to NG without sending a result. NG re-enables the start button, so the user
                    // can retry.
                    if (receivedMsg.leftResult.contains("NG") || receivedMsg.rightResult.contains("NG")) {
                        TextView textViewLeft = findViewById(R.id.textViewLeftStatus);
                        TextView textViewRight = findViewById(R.id.textViewRightStatus);

                        if (receivedMsg.leftResult.contains("NG")) {
                            textViewLeft.setText("NG");
                            textViewLeft.setTextColor(Color.RED);
                        } else {
                            textViewLeft.setText("OK");
                            textViewLeft.setTextColor(Color.BLUE);
                        }

                        if (receivedMsg.rightResult.contains("NG")) {
                            textViewRight.setText("NG");
                            textViewRight.setTextColor(Color.RED);
                        } else {
                            textViewRight.setText("OK");
                            textViewRight.setTextColor(Color.BLUE);
                        }

                        updateTestStep(TEST_STEP.NG);
                        break;
                    }

                    // Otherwise both strings are read as numbers, and the gap is their absolute
                    // difference. Example: L = -55 and R = -72 give a gap of 17.
                    final float L_VALUE = Float.parseFloat(receivedMsg.leftResult);
                    final float R_VALUE = Float.parseFloat(receivedMsg.rightResult);
                    final float DIFF_VALUE = Math.abs(L_VALUE - R_VALUE);

                    mLeftValue = String.valueOf(L_VALUE);
                    mRightValue = String.valueOf(R_VALUE);
                    mDiffValue = String.valueOf(DIFF_VALUE);

                    // A side passes at -60 or above. In the example, left -55 passes and right -72
                    // fails.
                    if (L_VALUE >= -60) {
                        mLeftResult = ResultType.PASS;
                    } else {
                        mLeftResult = ResultType.FAIL;
                    }

                    if (R_VALUE >= -60) {
                        mRightResult = ResultType.PASS;
                    } else {
                        mRightResult = ResultType.FAIL;
                    }

                    // The gap passes only below 20, so 17 passes and exactly 20 fails.
                    if (DIFF_VALUE < 20) {
                        mDiffResult = ResultType.PASS;
                    } else {
                        mDiffResult = ResultType.FAIL;
                    }

                    // In the example, the right side's FAIL makes the total FAIL even though the
                    // gap passed. sendResult ends in finish(), but the log lines below still run.
                    sendResult(getTotalResult(mLeftResult, mRightResult, mDiffResult));

                    Log.i(TAG, "MSG_BT_RSSI LEFT = " + L_VALUE);
                    Log.i(TAG, "MSG_BT_RSSI RIGHT = " + R_VALUE);
                    Log.i(TAG, "MSG_BT_RSSI DIFF = " + DIFF_VALUE);
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When handleOnCreate returns true, creation stops here, before the layout and start
        // button are set up.
        if (handleOnCreate()) {
            return;
        }
        setContentView(R.layout.activity_mobile_doctor_manual_hearable_bluetooth_signal_strength);

        Log.i(TAG, "onCreate()");

        mStartButton = findViewById(R.id.buttonStart);

        setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);

        // An excepted diag code ends the test at once, with NA in every outcome and value.
        if (isExceptedTest(getDiagCode())) {
            initValues(ResultType.NA, "na");
            sendResult(ResultType.NA);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy()");

        // The manager is still null if the service never connected.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);

        // The listener is registered before any request is sent below, so the reply to that
        // request reaches it.
        mHearableManager = mDiagnosticsService.getHearableManager();

        mHearableManager.registerSppMessageListener(mSppListener);

        updateConnectionStatus();

        if (mHearableManager.isConnected()) {
            if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                Log.i(TAG, "Not supported");
                initValues(ResultType.NS, "ns");
                sendResult(ResultType.NS);
            } else if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                updateTestStep(TEST_STEP.REQUESTING);
            } else {
                updateTestStep(TEST_STEP.READY);
                startTest();
            }
        } else {
            updateTestStep(TEST_STEP.NOT_CONNECT);
        }
    }

    /**
     * Draws the icon and label from the manager's current state. It reads mHearableManager without
     * a null check, and it is only called from the listener and from
     * onDiagnosticsServiceConnected, both after the manager is set.
     */
    private void updateConnectionStatus() {
        if (mHearableManager.isConnected()) {
            ImageView imageView = findViewById(R.id.imageBtConnection);
            imageView.setImageResource(R.drawable.img_hearable_bt_connected);
            TextView textView = findViewById(R.id.textViewBtConnection);
            textView.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            textView.setTextColor(Color.BLUE);
        } else {
            ImageView imageView = findViewById(R.id.imageBtConnection);
            imageView.setImageResource(R.drawable.img_hearable_bt_disconnected);
            TextView textView = findViewById(R.id.textViewBtConnection);
            textView.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            textView.setTextColor(Color.RED);
        }
    }

    /**
     * Stores the step, then updates the description and button. NOT_CONNECT also clears both side
     * labels, and REQUESTING leaves the description unchanged. TIME_OUT has no branch, so it only
     * stores the step.
     */
    private void updateTestStep(TEST_STEP testStep) {
        TextView textViewDescription = findViewById(R.id.textViewDescription);

        mTestStep = testStep;

        if (mTestStep == TEST_STEP.NOT_CONNECT) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
            mStartButton.setEnabled(false);
            TextView textViewLeft = findViewById(R.id.textViewLeftStatus);
            TextView textViewRight = findViewById(R.id.textViewRightStatus);
            textViewLeft.setText("");
            textViewRight.setText("");
        } else if (mTestStep == TEST_STEP.READY) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_BT_RSSI_DESCRIPTION));
            mStartButton.setEnabled(true);
        } else if (mTestStep == TEST_STEP.NG) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_NG_DESCRIPTION));
            mStartButton.setEnabled(true);
        } else if (mTestStep == TEST_STEP.REQUESTING) {
            mStartButton.setEnabled(false);
        }
    }

    /**
     * Fills all three outcomes and values with one result. It is used when there is no
     * measurement: NS, NA, or a user fail or skip.
     */
    private void initValues(ResultType result, String value) {
        mLeftResult = mRightResult = mDiffResult = result;
        mLeftValue = mRightValue = mDiffValue = value;
    }

    /**
     * Posts a TEST_RESULT_INFO message with the six stored fields, then records the overall
     * result. The fields must be set before this call, by an RSSI reply or by initValues.
     */
    private void sendResult(ResultType result) {
        Log.i(TAG, "SendResult");

        GDNotiBundle bundle = new GDNotiBundle("TEST_RESULT_INFO");

        bundle.putString("L_RESULT", mLeftResult.toString());
        bundle.putString("R_RESULT", mRightResult.toString());
        bundle.putString("L_VALUE", mLeftValue);
        bundle.putString("R_VALUE", mRightValue);
        bundle.putString("DIFF_RESULT", mDiffResult.toString());
        bundle.putString("DIFF_VALUE", mDiffValue);

        sendDiagMessage(bundle);

        setGdResult(result);
    }

    /**
     * Precedence: NS only if both sides are NS, then NA if either side is NA, then FAIL if any of
     * the three failed, then USKIP, otherwise PASS. DIFF is not checked for NS or NA. Example: L
     * PASS, R FAIL and DIFF PASS give FAIL.
     */
    private ResultType getTotalResult(ResultType L, ResultType R, ResultType DIFF) {
        if (L == ResultType.NS && R == ResultType.NS) {
            return ResultType.NS;
        }

        if (L == ResultType.NA || R == ResultType.NA) {
            return ResultType.NA;
        }

        if (L == ResultType.FAIL || R == ResultType.FAIL || (DIFF == ResultType.FAIL)) {
            return ResultType.FAIL;
        }

        if (L == ResultType.USKIP || R == ResultType.USKIP || (DIFF == ResultType.USKIP)) {
            return ResultType.USKIP;
        }

        return ResultType.PASS;
    }

    /**
     * Unregisters the listener first so no further replies reach this activity. It then builds the
     * result text from the six stored fields, sets the result and finishes.
     */
    private void setGdResult(ResultType result) {
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }

        GdResultTxt resultTxt = new GdResultTxt("RA", "HearableBtSignalStrength", Utils.getResultString(result));
        resultTxt.addValue("L", mLeftResult);
        resultTxt.addValue("R", mRightResult);
        resultTxt.addValue("LValue", mLeftValue);
        resultTxt.addValue("RValue", mRightValue);
        resultTxt.addValue("Diff", mDiffResult);
        resultTxt.addValue("DiffValue", mDiffValue);

        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultTxt));
        finish();
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        //suspend or stop test
        setGdResult(ResultType.NA);
    }

    /**
     * Results set through the base class with a bundle and resource id take the local path; the
     * bundle and id are ignored.
     */
    @Override
    protected void setGdResult(ResultType result, GDBundle bundle, int resId) {
        setGdResult(result);
    }

    /**
     * Does nothing until the service has connected.
     */
    public void onClickConnect(View view) {
        Log.i(TAG, "onClickConnect()");
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    /**
     * Reset turns factory hidden mode off when connected; otherwise it offers the connect dialog.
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

    /**
     * When connected, marks the step REQUESTING and sends one BT_RSSI request, so repeat taps and
     * callbacks are ignored until the step changes. When disconnected, it shows the connect dialog
     * instead.
     */
    private void startTest() {
        Log.i(TAG, "startTest()");

        if (mHearableManager.isConnected()) {
            if (mTestStep != TEST_STEP.REQUESTING) {
                updateTestStep(TEST_STEP.REQUESTING);
                mHearableManager.sendSppMessage( MessageType.BT_RSSI);
            } else {
                Log.i(TAG, "mTestStep == TEST_STEP.REQUESTING, so skip!");
            }
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    /**
     * Start is enabled in READY and NG, so a tap after an NG reply sends a fresh request.
     */
    public void onClickStart(View view) {
        Log.i(TAG, "onClickStart()");
        startTest();
    }

    @Override
    public void mOnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_fail:
                initValues(ResultType.FAIL, "fail");
                sendResult(ResultType.FAIL);
                Log.i(TAG, "mOnClick fail");
                break;
            case R.id.btn_skip:
                initValues(ResultType.USKIP, "skip");
                sendResult(ResultType.USKIP);
                Log.i(TAG, "mOnClick Skip");
                break;
            default:
                super.mOnClick(view);
                break;
        }
    }

}
