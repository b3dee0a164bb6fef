/*
 * Runs a manual accelerometer check on a pair of earbuds over the hearable SPP link and finishes
 * the activity with one verdict. When the diagnostics service connects, the activity takes the
 * shared HearableManager and registers its listener. It then reports NS if the item is
 * unsupported, asks the buds to enter factory hidden mode, or starts the test at once; a later
 * BT_STATUS_CONNECTED or FACTORY_HIDDEN_MODE_ON message resumes the same path. mTestStep gates
 * startTest so the ACCELEROMETER request goes out only from READY. The ACCELEROMETER reply stores
 * both sides' results, sends them as a notification and ends the test; the result paths in this
 * class all pass through the private setGdResult, which unregisters the listener before finishing.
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
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgAccelerometer;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagOrder = 40090, DiagCode = "RAN", DiagType = DiagType.MANUAL, DeviceType = DeviceType.BUDS)
public class MobileDoctor_Manual_Hearable_Accelerometer extends MobileDoctorBaseActivity {
    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_Accelerometer";


    // CM 정형 로직 [Start] //

    private HearableManager mHearableManager = null;
    /**
     * Used both for the support check and to decide whether factory hidden mode must be requested
     * first.
     */
    private final HearableTestItem mHearableTestItem = HearableTestItem.ACCELEROMETER;

    /**
     * Per-earbud results, set to NA in onCreate and overwritten only by an ACCELEROMETER reply, so
     * a result reached any other way (fail or skip button, NS, exception) reports NA for both
     * sides.
     */
    private Defines.ResultType mLeftResult;
    private Defines.ResultType mRightResult;
    /**
     * NOT_CONNECTED, REQUESTING and TESTING disable the start button and READY enables it;
     * startTest sends the request only from READY, so a tap while waiting for a reply does not
     * send a second one.
     */
    enum TEST_STEP {
        NOT_CONNECTED,
        REQUESTING,
        READY,
        TESTING
    }
    private TEST_STEP mTestStep;


    // CM 정형 로직 [End] //


    @Override
    public void handleGdException(GDBundle bundle) {
        // Ends the test as NA through the same path as every other result, so the listener is
        // removed here too.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);


        // CM 정형 로직 [Start] //

        mHearableManager = mDiagnosticsService.getHearableManager();
        // The listener stays registered until setGdResult or onDestroy removes it.
        mHearableManager.registerSppMessageListener(mSppListener);

        updateConnectionStatus();
        if (mHearableManager.isConnected()) {
            // The support check runs only once the buds are connected; when they are not, it is
            // deferred to the BT_STATUS_CONNECTED branch of the listener.
            if (SpecificationFactory.getInstance().isSupported(mHearableTestItem) == false) {
                Log.i(TAG, "Not supported");
                sendResult(Defines.ResultType.NS);
                return;
            }
            // The test then waits in REQUESTING until onSppMessage gets FACTORY_HIDDEN_MODE_ON,
            // which moves it to READY and calls startTest.
            if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                updateTestStep(TEST_STEP.REQUESTING);
                mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
            } else {
                // The step must be READY before startTest, or startTest only logs and sends
                // nothing.
                updateTestStep(TEST_STEP.READY);
                startTest();
            }
        } else {
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }

        // CM 정형 로직 [End] //
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, the layout and the rest of the setup are skipped.
        if (handleOnCreate()) return;
        setContentView(R.layout.activity_mobile_doctor_manual_hearable_accelerometer);
        Log.i(TAG, "onCreate()");

        // fail, skip popup setting.
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);


        // CM: create 딴거 설정..//
        mLeftResult = Defines.ResultType.NA;
        mRightResult = Defines.ResultType.NA;

        // An excepted diagnostic code ends the test as NA at once; mHearableManager may still be
        // null here, which setGdResult allows for.
        if (isExceptedTest(getDiagCode()))
        {
            Log.i(TAG, "Excepted Test!");
            sendResult(Defines.ResultType.NA);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");

        // Null when the diagnostics service never connected.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }
    /**
     * Dereferences mHearableManager without a check, so it may only be called after
     * onDiagnosticsServiceConnected has assigned it.
     */
    private void updateConnectionStatus() {
        ImageView connectionImageView = (ImageView) findViewById(R.id.imageBtConnection);
        if (mHearableManager.isConnected()) {
            connectionImageView.setImageResource(R.drawable.img_hearable_bt_connected);
            TextView textViewBtConnection = (TextView) findViewById(R.id.textViewBtConnection);
            textViewBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            textViewBtConnection.setTextColor(Color.BLUE);
        } else {
            connectionImageView.setImageResource(R.drawable.img_hearable_bt_disconnected);
            TextView textViewBtConnection = (TextView) findViewById(R.id.textViewBtConnection);
            textViewBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            textViewBtConnection.setTextColor(Color.RED);
        }
    }
    /**
     * Stores the step and sets the start button and description to match; REQUESTING and TESTING
     * leave the description text as it was.
     */
    private void updateTestStep(TEST_STEP testStep) {
        TextView textViewDescription = (TextView) findViewById(R.id.textViewDescription);
        Button buttonStart = (Button) findViewById(R.id.buttonStart);
        mTestStep = testStep;
        if (mTestStep == TEST_STEP.NOT_CONNECTED) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
            buttonStart.setEnabled(false);
        } else if (mTestStep == TEST_STEP.REQUESTING) {
            buttonStart.setEnabled(false);
        } else if (mTestStep == TEST_STEP.READY) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_CRADLE_MOISTURE_DETECTION_DESCRIPTION));
            buttonStart.setEnabled(true);
        } else if (mTestStep == TEST_STEP.TESTING) {
            buttonStart.setEnabled(false);
        }
    }
    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onBtStatusMessage(MessageType messageType) {
            switch (messageType) {
                case BT_STATUS_CONNECTING:
                    TextView textViewBtConnection = (TextView) findViewById(R.id.textViewBtConnection);
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    textViewBtConnection.setText(getString(R.string.IDS_CONNECTING));
                    break;
                // A disconnect drops to NOT_CONNECTED even while REQUESTING or TESTING, so a
                // pending hidden-mode or accelerometer request is no longer awaited from READY.
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;
                // Repeats the flow of onDiagnosticsServiceConnected for a connection that comes up
                // after the screen is shown.
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();
                    if (SpecificationFactory.getInstance().isSupported(mHearableTestItem) == false) {
                        Log.i(TAG, "Not supported");
                        sendResult(Defines.ResultType.NS);
                        return;
                    }
                    if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                        updateTestStep(TEST_STEP.REQUESTING);
                        mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                    } else {
                        updateTestStep(TEST_STEP.READY);
                        startTest();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
            // A null message is ignored rather than ending the test.
            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }
            switch (receivedMsgInfo.msgType) {
                case FACTORY_HIDDEN_MODE_ON:
                    // A message of the right type but the wrong class is logged and skipped,
                    // leaving the step unchanged.
                    if (receivedMsgInfo instanceof MsgFactoryHiddenMode == false) {
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                    } else {
                        MsgFactoryHiddenMode msgFactoryHiddenMode = (MsgFactoryHiddenMode) receivedMsgInfo;
                        // The hiddenMode value is only logged; any well-formed reply moves the
                        // test on to READY.
                        Log.i(TAG, msgFactoryHiddenMode.msgType.getName() + ": mode = " + msgFactoryHiddenMode.hiddenMode);
                        updateTestStep(TEST_STEP.READY);
                        startTest();
                    }
                    break;
                case ACCELEROMETER:
                    if (receivedMsgInfo instanceof MsgAccelerometer == false) {
                        Log.i(TAG, "ACCELEROMETER : receivedMsgInfo is not instance of MsgAccelerometer, so skip!");
                    } else {
                        MsgAccelerometer msgAccelerometer = (MsgAccelerometer) receivedMsgInfo;
                        Log.i(TAG, msgAccelerometer.msgType.getName() + ", leftResult = " + msgAccelerometer.leftResult.getString() + ", rightResult = " + msgAccelerometer.rightResult.getString());

                        // Stored before setGdResult so the result text carries the real per-side
                        // values instead of NA.
                        mLeftResult = msgAccelerometer.leftResult;
                        mRightResult = msgAccelerometer.rightResult;

                        // Sends both sides' results as a diag notification before the final result
                        // is set.
                        GDNotiBundle gdNotiBundle_left_result = new GDNotiBundle("BUDS_ACCELEROMETER_RESULT_INFO");
                        gdNotiBundle_left_result.putString("LEFT_RESULT", mLeftResult.toString());
                        gdNotiBundle_left_result.putString("RIGHT_RESULT", mRightResult.toString());
                        sendDiagMessage(gdNotiBundle_left_result);

                        // Only FAIL on a side counts as a failure: left PASS, right FAIL gives
                        // FAIL, while left PASS, right NA gives PASS.
                        if (mLeftResult == Defines.ResultType.FAIL || mRightResult == Defines.ResultType.FAIL) {
                            sendResult(Defines.ResultType.FAIL);
                        }else{
                            sendResult(Defines.ResultType.PASS);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Logs and delegates; the listener, click handlers and support checks report through here.
     */
    private void sendResult(Defines.ResultType result) {
        Log.i(TAG, "SendResult");
        setGdResult(result);
    }

    private void setGdResult(Defines.ResultType type) {
        if (mHearableManager != null) {
            // Removing the listener first means later SPP or BT status callbacks no longer reach
            // this activity once its result is set.
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
        // The result text holds the verdict string plus L_Result and R_Result, which are still NA
        // unless an ACCELEROMETER reply arrived.
        final GdResultTxt gdResultTxt = new GdResultTxt("RA", "HearableAccelerometer", Utils.getResultString(type));
        gdResultTxt.addValue("L_Result", mLeftResult);
        gdResultTxt.addValue("R_Result", mRightResult);
        setResult(type, new GdResultTxtBuilder(this, Utils.getResultString(type), getDiagCode(), "", gdResultTxt));
        finish();
    }

    /**
     * The base-class hook is routed into the private overload; gdBundle and nID are not used.
     */
    @Override
    protected void setGdResult(Defines.ResultType paramResult, GDBundle gdBundle, int nID) {

        // CM 정형 로직 [Start] //

        setGdResult(paramResult);

        // CM 정형 로직 [End] //
    }



    public void onClickConnect(View v) {
        Log.i(TAG, "onClickConnect()");
        // Button taps before the service connects do nothing.
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    /**
     * When connected, asks the buds to leave factory hidden mode without changing mTestStep;
     * otherwise it opens the connect dialog.
     */
    public void onClickReset(View v) {
        Log.i(TAG, "onClickReset()");
        if (mHearableManager == null) return;
        if (mHearableManager.isConnected()) {
            mHearableManager.requestFactoryHiddenModeOff();
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    /**
     * Entry point for both the automatic flow and the start button.
     */
    private void startTest() {
        Log.i(TAG, "startTest()");
        if (mHearableManager.isConnected()) {
            if (mTestStep == TEST_STEP.READY) {
                updateTestStep(TEST_STEP.TESTING);
                mHearableManager.sendSppMessage(MessageType.ACCELEROMETER);
            } else {
                Log.i(TAG, "mTestStep == REQUESTING, so skip!");
            }
        } else {
            // When not connected, it opens the connect dialog instead of changing the step.
            mHearableManager.showConnectDialog(this);
        }
    }

    public void onClickStart(View v) {
        Log.i(TAG, "onClickStart()");
        startTest();
    }

    /**
     * The fail and skip buttons of the FAIL_SKIP popup end the test as FAIL or USKIP; other views
     * fall through to the base handler.
     */
    @Override
    public void mOnClick(View v)
    {
        switch (v.getId()) {
            case R.id.btn_fail:
                sendResult(Defines.ResultType.FAIL);
                Log.i(TAG, "mOnClick fail");
                break;
            case R.id.btn_skip:
                sendResult(Defines.ResultType.USKIP);
                Log.i(TAG, "mOnClick Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

}
