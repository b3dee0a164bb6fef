/*
 * Runs a manual touch-sensor check on a pair of earbuds over a serial Bluetooth link and reports
 * one graded result. When the diagnostics service connects, the activity gets a HearableManager,
 * registers mSppListener, and then reports not-supported, switches the buds into factory hidden
 * mode, or goes straight to the no-touch step. Each press of Start sends one request, and the
 * listener chains the no-touch readings (which ones depends on the model) before moving to the
 * touch step. The touch reading ends the run: sendResult publishes and grades all ten left/right
 * values, and setGdResult unregisters the listener and finishes. mTestStep is the state shared by
 * the buttons, the screen and the listener.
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
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DeviceType;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgTouch;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.DeviceConfig;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.ModelName;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(
        DeviceType = DeviceType.BUDS,
        DiagCode  = "RA7",
        DiagOrder = 40140,
        DiagType  = DiagType.MANUAL
)

public class MobileDoctor_Manual_Hearable_TouchSensor extends MobileDoctorBaseActivity {
    private final static String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_TouchSensor";


    /**
     * Sentinel written by initValues into every raw value; a value keeps it until its reply
     * arrives, so readings that were never taken are reported as 9999.
     */
    private final int UNKNOWN_VALUE = 9999;

    /**
     * Stays null until onDiagnosticsServiceConnected runs, which is why onDestroy, onClickConnect,
     * onClickReset and setGdResult check it first.
     */
    private HearableManager mHearableManager = null;
    /**
     * The overall item used for the support and hidden-mode checks; each single reading is graded
     * against its own item, such as TOUCH_ABS_NO_TOUCH, in onSppMessage.
     */
    private final HearableTestItem mHearableTestItem = HearableTestItem.TOUCH;

    /**
     * Flow through the steps: NOT_CONNECTED or REQUESTING, then NO_TOUCH_TEST, then
     * NO_TOUCH_TEST_REQUESTING while the no-touch chain runs, then TOUCH_TEST, then
     * TOUCH_TEST_REQUESTING until the final reply.
     */
    enum TEST_STEP {NOT_CONNECTED, NO_TOUCH_TEST, NO_TOUCH_TEST_REQUESTING, TOUCH_TEST, TOUCH_TEST_REQUESTING, REQUESTING}
    /**
     * Null until the first updateTestStep call; requestTouchSensor acts only when this is
     * NO_TOUCH_TEST or TOUCH_TEST.
     */
    private TEST_STEP mTestStep;

    /**
     * Each reading is kept as a left/right pair of grades plus a pair of raw values; a grade comes
     * from SpecificationFactory.getResult on the matching raw value, or is NA when no factory
     * instance exists.
     */
    private Defines.ResultType mTspAbsLeftResult;
    private Defines.ResultType mTspAbsRightResult;
    private int mTspAbsLeftValue = UNKNOWN_VALUE;
    private int mTspAbsRightValue = UNKNOWN_VALUE;

    /**
     * Filled only when the model is not BudsPro, Buds2 or BudsFe; otherwise this pair keeps the NA
     * and 9999 set by initValues.
     */
    private Defines.ResultType mTsp2CmAbsLeftResult;
    private Defines.ResultType mTsp2CmAbsRightResult;
    private int mTsp2CmAbsLeftValue = UNKNOWN_VALUE;
    private int mTsp2CmAbsRightValue = UNKNOWN_VALUE;

    /**
     * Filled only after the 2 cm reply on models other than BudsLive.
     */
    private Defines.ResultType mTsp3CmAbsLeftResult;
    private Defines.ResultType mTsp3CmAbsRightResult;
    private int mTsp3CmAbsLeftValue = UNKNOWN_VALUE;
    private int mTsp3CmAbsRightValue = UNKNOWN_VALUE;

    /**
     * Last reading of the no-touch chain for every model; its reply moves the screen to
     * TOUCH_TEST.
     */
    private Defines.ResultType mTsp1DeltaNoTouchLeftResult;
    private Defines.ResultType mTsp1DeltaNoTouchRightResult;
    private int mTsp1DeltaNoTouchLeftValue = UNKNOWN_VALUE;
    private int mTsp1DeltaNoTouchRightValue = UNKNOWN_VALUE;

    /**
     * Only reading taken with a finger on the sensor; its reply triggers sendResult.
     */
    private Defines.ResultType mTsp1DeltaTouchLeftResult;
    private Defines.ResultType mTsp1DeltaTouchRightResult;
    private int mTsp1DeltaTouchLeftValue = UNKNOWN_VALUE;
    private int mTsp1DeltaTouchRightValue = UNKNOWN_VALUE;

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName className, IBinder iBinder) {
        super.onDiagnosticsServiceConnected(className, iBinder);

        mHearableManager = mDiagnosticsService.getHearableManager();
        // The listener is registered before the connection check, so status changes arriving later
        // still reach mSppListener.
        mHearableManager.registerSppMessageListener(mSppListener);

        updateConnectionStatus();

        if (mHearableManager.isConnected()) {
            // An unsupported item sets all ten grades to NS, so sendResult reports NS and the
            // activity finishes without any request being sent.
            if (SpecificationFactory.getInstance().isSupported(mHearableTestItem) == false) {
                Log.i(TAG, "Not supported");
                initValues(Defines.ResultType.NS);
                sendResult();
            } else if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem) == true) {
                // Start stays disabled until a FACTORY_HIDDEN_MODE_ON reply moves the step to
                // NO_TOUCH_TEST.
                updateTestStep(TEST_STEP.REQUESTING);
                mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
            } else {
                updateTestStep(TEST_STEP.NO_TOUCH_TEST);
            }
        } else {
            // In this step Start stays enabled; pressing it while disconnected opens the connect
            // dialog instead of sending a request.
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, the layout and the rest of the setup are skipped.
        if (handleOnCreate()) return;

        setContentView(R.layout.activity_mobile_doctor_manual_hearable_touch_sensor);
        Log.i(TAG, "onCreate()");
        // The popup's fail and skip buttons are delivered to mOnClick below.
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        // An excepted diagnostic code reports NA and finishes at once, before any Bluetooth work.
        if (isExceptedTest(getDiagCode())) {
            initValues(Defines.ResultType.NA);
            sendResult();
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
        // Null when the service never connected, so there is nothing to unregister.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

    /**
     * Views are looked up again on each call; connected shows the connected image with blue text,
     * otherwise the disconnected image with red text.
     */
    private void updateConnectionStatus() {
        if (mHearableManager.isConnected() == true) {
            ((ImageView)findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_connected);
            TextView textViewBtConnection = (TextView)findViewById(R.id.textViewBtConnection);
            textViewBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            textViewBtConnection.setTextColor(Color.BLUE);
        } else {
            ((ImageView)findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_disconnected);
            TextView textViewBtConnection = (TextView)findViewById(R.id.textViewBtConnection);
            textViewBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            textViewBtConnection.setTextColor(Color.RED);
        }
    }

    private void updateTestStep(TEST_STEP testStep) {
        TextView textViewDescription = (TextView)findViewById(R.id.textViewDescription);
        ImageView imageViewGuide = (ImageView)findViewById(R.id.imageViewGuide);
        Button startButton = (Button)findViewById(R.id.buttonStart);

        // The step is stored before any UI change, so the requesting states are recorded even
        // though they only disable Start.
        mTestStep = testStep;

        if (mTestStep == TEST_STEP.NOT_CONNECTED) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
            imageViewGuide.setImageResource(R.drawable.img_hearable_touch_no_touch);
            startButton.setEnabled(true);
        } else if (mTestStep == TEST_STEP.NO_TOUCH_TEST) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_NO_TOUCH_DESCRIPTION_01));
            imageViewGuide.setImageResource(R.drawable.img_hearable_touch_no_touch);
            startButton.setEnabled(true);
        } else if (mTestStep == TEST_STEP.TOUCH_TEST) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_TOUCH_DESCRIPTION));
            imageViewGuide.setImageResource(R.drawable.img_hearable_touch_touch);
            startButton.setEnabled(true);
        } else if (mTestStep == TEST_STEP.REQUESTING) {
            startButton.setEnabled(false);
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_CHECKING));
        } else if (mTestStep == TEST_STEP.TOUCH_TEST_REQUESTING) {
            startButton.setEnabled(false);
        } else if (mTestStep == TEST_STEP.NO_TOUCH_TEST_REQUESTING) {
            startButton.setEnabled(false);
        }
    }

    /**
     * Sets all five pairs to the same grade and resets every raw value to the sentinel. NA starts
     * a fresh run so readings a model skips stay NA; FAIL, USKIP and NS make a whole-test outcome
     * that sendResult reports unchanged.
     */
    private void initValues(Defines.ResultType result) {
        mTspAbsLeftResult = result;
        mTspAbsRightResult = result;
        mTspAbsLeftValue = UNKNOWN_VALUE;
        mTspAbsRightValue = UNKNOWN_VALUE;

        mTsp2CmAbsLeftResult = result;
        mTsp2CmAbsRightResult = result;
        mTsp2CmAbsLeftValue = UNKNOWN_VALUE;
        mTsp2CmAbsRightValue = UNKNOWN_VALUE;

        mTsp3CmAbsLeftResult = result;
        mTsp3CmAbsRightResult = result;
        mTsp3CmAbsLeftValue = UNKNOWN_VALUE;
        mTsp3CmAbsRightValue = UNKNOWN_VALUE;

        mTsp1DeltaNoTouchLeftResult = result;
        mTsp1DeltaNoTouchRightResult = result;
        mTsp1DeltaNoTouchLeftValue = UNKNOWN_VALUE;
        mTsp1DeltaNoTouchRightValue = UNKNOWN_VALUE;

        mTsp1DeltaTouchLeftResult = result;
        mTsp1DeltaTouchRightResult = result;
        mTsp1DeltaTouchLeftValue = UNKNOWN_VALUE;
        mTsp1DeltaTouchRightValue = UNKNOWN_VALUE;
    }

    /**
     * Sends a request only in the two ready steps; in NOT_CONNECTED or any requesting step it does
     * nothing, so extra presses while a reply is pending send nothing.
     */
    private void requestTouchSensor() {
        Log.i(TAG, "sendResult");
        if (mTestStep == TEST_STEP.NO_TOUCH_TEST) {
            // Reset happens only at the start of the no-touch run; the touch branch does not
            // reset, so the no-touch results are kept for the final report.
            initValues(Defines.ResultType.NA);
            updateTestStep(TEST_STEP.NO_TOUCH_TEST_REQUESTING);
            // First request of the chain; each reply handler in onSppMessage sends the next
            // request.
            mHearableManager.sendSppMessage(MessageType.TSP_ABS_NO_TOUCH);
        } else if (mTestStep == TEST_STEP.TOUCH_TEST) {
            updateTestStep(TEST_STEP.TOUCH_TEST_REQUESTING);
            mHearableManager.sendSppMessage(MessageType.TSP_1_DELTA_TOUCH);
        }
    }

    /**
     * Needs all ten grade fields to be non-null for toString; every path that reaches here has
     * first gone through initValues.
     */
    private void sendResult() {
        Log.i(TAG, "sendResult");
        GDNotiBundle bundle;

        // Every reading goes out as an L_/R_ pair of grade strings and raw ints under fixed key
        // names.
        bundle = new GDNotiBundle("TEST_RESULT_INFO");
        bundle.putString("L_TSP_ABS_RESULT", mTspAbsLeftResult.toString());
        bundle.putString("R_TSP_ABS_RESULT", mTspAbsRightResult.toString());
        bundle.putInt("L_TSP_ABS_VALUE", mTspAbsLeftValue);
        bundle.putInt("R_TSP_ABS_VALUE", mTspAbsRightValue);
        bundle.putString("L_TSP2_ABS_RESULT", mTsp2CmAbsLeftResult.toString());
        bundle.putString("R_TSP2_ABS_RESULT", mTsp2CmAbsRightResult.toString());
        bundle.putInt("L_TSP2_ABS_VALUE", mTsp2CmAbsLeftValue);
        bundle.putInt("R_TSP2_ABS_VALUE", mTsp2CmAbsRightValue);
        bundle.putString("L_TSP3_ABS_RESULT", mTsp3CmAbsLeftResult.toString());
        bundle.putString("R_TSP3_ABS_RESULT", mTsp3CmAbsRightResult.toString());
        bundle.putInt("L_TSP3_ABS_VALUE", mTsp3CmAbsLeftValue);
        bundle.putInt("R_TSP3_ABS_VALUE", mTsp3CmAbsRightValue);
        bundle.putString("L_TSP_1_DELTA_NO_TOUCH_RESULT", mTsp1DeltaNoTouchLeftResult.toString());
        bundle.putString("R_TSP_1_DELTA_NO_TOUCH_RESULT", mTsp1DeltaNoTouchRightResult.toString());
        bundle.putInt("L_TSP_1_DELTA_NO_TOUCH_VALUE", mTsp1DeltaNoTouchLeftValue);
        bundle.putInt("R_TSP_1_DELTA_NO_TOUCH_VALUE", mTsp1DeltaNoTouchRightValue);
        bundle.putString("L_TSP_1_DELTA_TOUCH_RESULT", mTsp1DeltaTouchLeftResult.toString());
        bundle.putString("R_TSP_1_DELTA_TOUCH_RESULT", mTsp1DeltaTouchRightResult.toString());
        bundle.putInt("L_TSP_1_DELTA_TOUCH_VALUE", mTsp1DeltaTouchLeftValue);
        bundle.putInt("R_TSP_1_DELTA_TOUCH_VALUE", mTsp1DeltaTouchRightValue);

        // The diagnostic message is sent before grading, so the raw values go out whatever the
        // overall outcome.
        sendDiagMessage(bundle);

        // Any FAIL wins; otherwise a uniform NA / USKIP / NS is reported as such, else PASS
        Defines.ResultType result = Defines.ResultType.PASS;
        if (        mTspAbsLeftResult == Defines.ResultType.FAIL ||
                mTspAbsRightResult == Defines.ResultType.FAIL ||
                mTsp2CmAbsLeftResult == Defines.ResultType.FAIL ||
                mTsp2CmAbsRightResult == Defines.ResultType.FAIL ||
                mTsp3CmAbsLeftResult == Defines.ResultType.FAIL ||
                mTsp3CmAbsRightResult == Defines.ResultType.FAIL ||
                mTsp1DeltaNoTouchLeftResult == Defines.ResultType.FAIL ||
                mTsp1DeltaNoTouchRightResult == Defines.ResultType.FAIL ||
                mTsp1DeltaTouchLeftResult == Defines.ResultType.FAIL ||
                mTsp1DeltaTouchRightResult == Defines.ResultType.FAIL) {
            result = Defines.ResultType.FAIL;
        } else if (
                mTspAbsLeftResult == Defines.ResultType.NA &&
                mTspAbsRightResult == Defines.ResultType.NA &&
                mTsp2CmAbsLeftResult == Defines.ResultType.NA &&
                mTsp2CmAbsRightResult == Defines.ResultType.NA &&
                mTsp3CmAbsLeftResult == Defines.ResultType.NA &&
                mTsp3CmAbsRightResult == Defines.ResultType.NA &&
                mTsp1DeltaNoTouchLeftResult == Defines.ResultType.NA &&
                mTsp1DeltaNoTouchRightResult == Defines.ResultType.NA &&
                mTsp1DeltaTouchLeftResult == Defines.ResultType.NA &&
                mTsp1DeltaTouchRightResult == Defines.ResultType.NA) {
            result = Defines.ResultType.NA;
        } else if (
                mTspAbsLeftResult == Defines.ResultType.USKIP &&
                mTspAbsRightResult == Defines.ResultType.USKIP &&
                mTsp2CmAbsLeftResult == Defines.ResultType.USKIP &&
                mTsp2CmAbsRightResult == Defines.ResultType.USKIP &&
                mTsp3CmAbsLeftResult == Defines.ResultType.USKIP &&
                mTsp3CmAbsRightResult == Defines.ResultType.USKIP &&
                mTsp1DeltaNoTouchLeftResult == Defines.ResultType.USKIP &&
                mTsp1DeltaNoTouchRightResult == Defines.ResultType.USKIP &&
                mTsp1DeltaTouchLeftResult == Defines.ResultType.USKIP &&
                mTsp1DeltaTouchRightResult == Defines.ResultType.USKIP) {
            result = Defines.ResultType.USKIP;
        } else if (
                mTspAbsLeftResult == Defines.ResultType.NS &&
                mTspAbsRightResult == Defines.ResultType.NS &&
                mTsp2CmAbsLeftResult == Defines.ResultType.NS &&
                mTsp2CmAbsRightResult == Defines.ResultType.NS &&
                mTsp3CmAbsLeftResult == Defines.ResultType.NS &&
                mTsp3CmAbsRightResult == Defines.ResultType.NS &&
                mTsp1DeltaNoTouchLeftResult == Defines.ResultType.NS &&
                mTsp1DeltaNoTouchRightResult == Defines.ResultType.NS &&
                mTsp1DeltaTouchLeftResult == Defines.ResultType.NS &&
                mTsp1DeltaTouchRightResult == Defines.ResultType.NS) {
            result = Defines.ResultType.NS;
        }

        // Mixed grades fall through every branch and stay PASS; on a BudsPro run, for example, the
        // 2 cm and 3 cm pairs stay NA while the other six grades pass, so the result is PASS.
        setGdResult(result);
    }

    /**
     * Unregisters first so no further replies reach the activity while it finishes; this path is
     * shared by sendResult, handleGdException and the base-class override.
     */
    private void setGdResult(Defines.ResultType result) {
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }

        // Carries the same ten raw values as the diagnostic bundle, so skipped or never-received
        // readings show the sentinel here too.
        GdResultTxt txt = new GdResultTxt("RA", "HearableTouchSensor", Utils.getResultString(result));
        txt.addValue("L_TspAbs", mTspAbsLeftValue);
        txt.addValue("R_TspAbs", mTspAbsRightValue);
        txt.addValue("L_Tsp2Abs", mTsp2CmAbsLeftValue);
        txt.addValue("R_Tsp2Abs", mTsp2CmAbsRightValue);
        txt.addValue("L_Tsp3Abs", mTsp3CmAbsLeftValue);
        txt.addValue("R_Tsp3Abs", mTsp3CmAbsRightValue);
        txt.addValue("L_Tsp1DeltaNoTouch", mTsp1DeltaNoTouchLeftValue);
        txt.addValue("R_Tsp1DeltaNoTouch", mTsp1DeltaNoTouchRightValue);
        txt.addValue("L_Tsp1DeltaTouch", mTsp1DeltaTouchLeftValue);
        txt.addValue("R_Tsp1DeltaTouch", mTsp1DeltaTouchRightValue);

        GdResultTxtBuilder builder = new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", txt);
        // setResult hands the outcome to the base class, then finish closes the screen; nothing in
        // this activity runs after this.
        setResult(result, builder);
        finish();
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // Reports NA directly without sendDiagMessage, keeping whatever raw values were measured
        // before the exception.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int unused) {
        setGdResult(result);
    }

    public void onClickConnect(View v) {
        Log.i(TAG, "onClickConnect()");
        if (mHearableManager == null) return;
        // Does nothing if the service has not connected yet.
        mHearableManager.showReconnectDialog(this);
    }

    public void onClickReset(View v) {
        Log.i(TAG, "onClickReset()");
        if (mHearableManager == null) return;
        if (mHearableManager.isConnected() == true) {
            // When connected, this asks the buds to leave factory hidden mode; when disconnected,
            // the connect dialog opens instead.
            mHearableManager.requestFactoryHiddenModeOff();
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    public void onClickStart(View v) {
        Log.i(TAG, "onClickStart()");
        // Whether a request is actually sent is decided by requestTouchSensor from mTestStep.
        if (mHearableManager.isConnected() == true) {
            requestTouchSensor();
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fail:
                // Every grade becomes FAIL and every value the sentinel, so sendResult reports
                // FAIL with 9999 for all ten readings.
                initValues(Defines.ResultType.FAIL);
                sendResult();
                Log.i(TAG, "mOnClick fail");
                break;

            case R.id.btn_skip:
                // Likewise every grade becomes USKIP, which matches sendResult's all-USKIP branch.
                initValues(Defines.ResultType.USKIP);
                sendResult();
                Log.i(TAG, "mOnClick Skip");
                break;

            default:
                super.mOnClick(v);
                break;
        }
    }

    /**
     * Drives the test from connection changes and measurement replies; unregistered in setGdResult
     * and in onDestroy.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onBtStatusMessage(MessageType msgType) {

            switch (msgType) {
                // Only the status text changes; the test step is left as is until connected or
                // none arrives.
                case BT_STATUS_CONNECTING:
                    Log.v(TAG, "BT_STATUS_CONNECTING");
                    TextView textView = (TextView)MobileDoctor_Manual_Hearable_TouchSensor.this.findViewById(R.id.textViewBtConnection);
                    textView.setText(getString(R.string.IDS_CONNECTING));
                    break;

                // Repeats the decision from onDiagnosticsServiceConnected, so a reconnect restarts
                // from the support check.
                case BT_STATUS_CONNECTED:
                {
                    Log.v(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();

                    if (SpecificationFactory.getInstance().isSupported(mHearableTestItem) == false) {
                        Log.i(TAG, "Not supported");
                        initValues(Defines.ResultType.NS);
                        sendResult();
                    } else if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem) == true) {
                        updateTestStep(TEST_STEP.REQUESTING);
                        mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                    } else {
                        updateTestStep(TEST_STEP.NO_TOUCH_TEST);
                    }
                }
                    break;

                // The step returns to NOT_CONNECTED but measured values are kept; the next Start
                // in NO_TOUCH_TEST after a reconnect resets them through initValues.
                case BT_STATUS_NONE:
                    Log.v(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {

            // Null replies are logged and dropped without any state change.
            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }

            switch (receivedMsgInfo.msgType) {
                // Any FACTORY_HIDDEN_MODE_ON reply of the right type enables the no-touch step;
                // the reported mode is only logged.
                case FACTORY_HIDDEN_MODE_ON: {
                    if (receivedMsgInfo instanceof MsgFactoryHiddenMode) {
                        MsgFactoryHiddenMode msgFactoryHiddenMode = (MsgFactoryHiddenMode) receivedMsgInfo;
                        Log.i(TAG, msgFactoryHiddenMode.msgType.getName() + ": mode = " + msgFactoryHiddenMode.hiddenMode);

                        updateTestStep(TEST_STEP.NO_TOUCH_TEST);
                    } else {
                        // A reply of the wrong type leaves mTestStep unchanged and sends nothing.
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                        return;
                    }
                }
                    break;

                case TSP_ABS_NO_TOUCH: {
                    if (receivedMsgInfo instanceof MsgTouch) {
                        MsgTouch msgTouch = (MsgTouch) receivedMsgInfo;
                        Log.i(TAG, msgTouch.msgType.getName() + ": left = " + msgTouch.leftResult + ", right = " + msgTouch.rightResult);

                        // The raw readings arrive as text and are parsed as decimal ints before
                        // grading.
                        mTspAbsLeftValue = Integer.parseInt(msgTouch.leftResult);
                        mTspAbsRightValue = Integer.parseInt(msgTouch.rightResult);
                        // Each side is graded on its own against the TOUCH_ABS_NO_TOUCH limits, so
                        // one earbud can pass while the other fails.
                        if (SpecificationFactory.getInstance() != null) {
                            mTspAbsLeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.TOUCH_ABS_NO_TOUCH, mTspAbsLeftValue);
                        } else {
                            mTspAbsLeftResult = Defines.ResultType.NA;
                        }
                        if (SpecificationFactory.getInstance() != null) {
                            mTspAbsRightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.TOUCH_ABS_NO_TOUCH, mTspAbsRightValue);
                        } else {
                            mTspAbsRightResult = Defines.ResultType.NA;
                        }
                        Log.i(TAG, msgTouch.msgType.getName() + ": left = " + mTspAbsLeftResult + ", right = " + mTspAbsRightResult);

                        // Picks the next request by model: BudsPro, Buds2 and BudsFe go straight
                        // to the 1 delta reading (ABS then DELTA), while other models take the 2
                        // cm reading next.
                        if (DeviceConfig.instance().getModelName() == ModelName.BudsPro || DeviceConfig.instance().getModelName() == ModelName.Buds2 || DeviceConfig.instance().getModelName() == ModelName.BudsFe) {
                            mHearableManager.sendSppMessage(MessageType.TSP_1_DELTA_NO_TOUCH);
                        } else {
                            mHearableManager.sendSppMessage(MessageType.TSP_2_CM_ABS_NO_TOUCH);
                        }

                    } else {
                        Log.i(TAG, "TSP_ABS_NO_TOUCH : receivedMsgInfo is not instance of MsgTouch, so skip!");
                        return;
                    }
                }
                    break;

                case TSP_2_CM_ABS_NO_TOUCH: {
                    if (receivedMsgInfo instanceof MsgTouch) {
                        MsgTouch msgTouch = (MsgTouch) receivedMsgInfo;
                        Log.i(TAG, msgTouch.msgType.getName() + ": left = " + msgTouch.leftResult + ", right = " + msgTouch.rightResult);

                        // Same parse-and-grade pattern as the absolute reading, against the
                        // TOUCH_2_CM_ABS_NO_TOUCH limits.
                        mTsp2CmAbsLeftValue = Integer.parseInt(msgTouch.leftResult);
                        mTsp2CmAbsRightValue = Integer.parseInt(msgTouch.rightResult);
                        if (SpecificationFactory.getInstance() != null) {
                            mTsp2CmAbsLeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.TOUCH_2_CM_ABS_NO_TOUCH, mTsp2CmAbsLeftValue);
                        } else {
                            mTsp2CmAbsLeftResult = Defines.ResultType.NA;
                        }
                        if (SpecificationFactory.getInstance() != null) {
                            mTsp2CmAbsRightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.TOUCH_2_CM_ABS_NO_TOUCH, mTsp2CmAbsRightValue);
                        } else {
                            mTsp2CmAbsRightResult = Defines.ResultType.NA;
                        }
                        Log.i(TAG, msgTouch.msgType.getName() + ": left = " + mTsp2CmAbsLeftResult + ", right = " + mTsp2CmAbsRightResult);

                        // BudsLive skips the 3 cm reading (ABS, 2 cm, DELTA); every other model
                        // reaching here also takes it (ABS, 2 cm, 3 cm, DELTA).
                        if (DeviceConfig.instance().getModelName() == ModelName.BudsLive) {
                            mHearableManager.sendSppMessage(MessageType.TSP_1_DELTA_NO_TOUCH);
                        } else {
                            mHearableManager.sendSppMessage(MessageType.TSP_3_CM_ABS_NO_TOUCH);
                        }
                    } else {
                        Log.i(TAG, "TSP_2_CM_ABS_NO_TOUCH : receivedMsgInfo is not instance of MsgTouch, so skip!");
                        return;
                    }
                }
                    break;

                case TSP_3_CM_ABS_NO_TOUCH: {
                    if (receivedMsgInfo instanceof MsgTouch) {
                        MsgTouch msgTouch = (MsgTouch) receivedMsgInfo;
                        Log.i(TAG, msgTouch.msgType.getName() + ": left = " + msgTouch.leftResult + ", right = " + msgTouch.rightResult);

                        // Graded against the TOUCH_3_CM_ABS_NO_TOUCH limits for each side.
                        mTsp3CmAbsLeftValue = Integer.parseInt(msgTouch.leftResult);
                        mTsp3CmAbsRightValue = Integer.parseInt(msgTouch.rightResult);
                        if (SpecificationFactory.getInstance() != null) {
                            mTsp3CmAbsLeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.TOUCH_3_CM_ABS_NO_TOUCH, mTsp3CmAbsLeftValue);
                        } else {
                            mTsp3CmAbsLeftResult = Defines.ResultType.NA;
                        }
                        if (SpecificationFactory.getInstance() != null) {
                            mTsp3CmAbsRightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.TOUCH_3_CM_ABS_NO_TOUCH, mTsp3CmAbsRightValue);
                        } else {
                            mTsp3CmAbsRightResult = Defines.ResultType.NA;
                        }
                        Log.i(TAG, msgTouch.msgType.getName() + ": left = " + mTsp3CmAbsLeftResult + ", right = " + mTsp3CmAbsRightResult);

                        // Every model that reaches the 3 cm reading continues with the 1 delta
                        // no-touch reading.
                        mHearableManager.sendSppMessage(MessageType.TSP_1_DELTA_NO_TOUCH);
                    } else {
                        Log.i(TAG, "TSP_3_CM_ABS_NO_TOUCH : receivedMsgInfo is not instance of MsgTouch, so skip!");
                        return;
                    }
                }
                    break;

                case TSP_1_DELTA_NO_TOUCH: {
                    if (receivedMsgInfo instanceof MsgTouch) {
                        MsgTouch msgTouch = (MsgTouch) receivedMsgInfo;
                        Log.i(TAG, msgTouch.msgType.getName() + ": left = " + msgTouch.leftResult + ", right = " + msgTouch.rightResult);

                        // Graded against the TOUCH_1_DELTA_NO_TOUCH limits; this reply ends the
                        // no-touch chain for every model.
                        mTsp1DeltaNoTouchLeftValue = Integer.parseInt(msgTouch.leftResult);
                        mTsp1DeltaNoTouchRightValue = Integer.parseInt(msgTouch.rightResult);
                        if (SpecificationFactory.getInstance() != null) {
                            mTsp1DeltaNoTouchLeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.TOUCH_1_DELTA_NO_TOUCH, mTsp1DeltaNoTouchLeftValue);
                        } else {
                            mTsp1DeltaNoTouchLeftResult = Defines.ResultType.NA;
                        }
                        if (SpecificationFactory.getInstance() != null) {
                            mTsp1DeltaNoTouchRightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.TOUCH_1_DELTA_NO_TOUCH, mTsp1DeltaNoTouchRightValue);
                        } else {
                            mTsp1DeltaNoTouchRightResult = Defines.ResultType.NA;
                        }
                        Log.i(TAG, msgTouch.msgType.getName() + ": left = " + mTsp1DeltaNoTouchLeftResult + ", right = " + mTsp1DeltaNoTouchRightResult);

                        // Re-enables Start and switches the guide to the touch image; the next
                        // press sends TSP_1_DELTA_TOUCH.
                        updateTestStep(TEST_STEP.TOUCH_TEST);
                    } else {
                        Log.i(TAG, "TSP_1_DELTA_NO_TOUCH : receivedMsgInfo is not instance of MsgTouch, so skip!");
                        return;
                    }
                }
                    break;

                case TSP_1_DELTA_TOUCH: {
                    if (receivedMsgInfo instanceof MsgTouch) {
                        MsgTouch msgTouch = (MsgTouch) receivedMsgInfo;
                        Log.i(TAG, msgTouch.msgType.getName() + ": left = " + msgTouch.leftResult + ", right = " + msgTouch.rightResult);

                        // Graded against the TOUCH_1_DELTA_TOUCH limits, the only limits applied
                        // while the sensor is touched.
                        mTsp1DeltaTouchLeftValue = Integer.parseInt(msgTouch.leftResult);
                        mTsp1DeltaTouchRightValue = Integer.parseInt(msgTouch.rightResult);
                        if (SpecificationFactory.getInstance() != null) {
                            mTsp1DeltaTouchLeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.TOUCH_1_DELTA_TOUCH, mTsp1DeltaTouchLeftValue);
                        } else {
                            mTsp1DeltaTouchLeftResult = Defines.ResultType.NA;
                        }
                        if (SpecificationFactory.getInstance() != null) {
                            mTsp1DeltaTouchRightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.TOUCH_1_DELTA_TOUCH, mTsp1DeltaTouchRightValue);
                        } else {
                            mTsp1DeltaTouchRightResult = Defines.ResultType.NA;
                        }
                        Log.i(TAG, msgTouch.msgType.getName() + ": left = " + mTsp1DeltaTouchLeftResult + ", right = " + mTsp1DeltaTouchRightResult);

                        // Last reply of the run: the overall result is computed from all ten
                        // grades and the activity finishes.
                        sendResult();
                    } else {
                        Log.i(TAG, "TSP_1_DELTA_TOUCH : receivedMsgInfo is not instance of MsgTouch, so skip!");
                        return;
                    }
                }
                    break;

                default:
                    break;
            }
        }
    };
}
