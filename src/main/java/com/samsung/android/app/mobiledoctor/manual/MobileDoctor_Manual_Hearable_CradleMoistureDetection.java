/*
 * Runs a manual earbud check: over a Bluetooth serial-port (SPP) link, it asks the earbuds to test
 * their cradle for moisture and reports the device's answer as the result. When the diagnostics
 * service binds, the activity registers a listener with the hearable manager. Connection events
 * and incoming messages then move a step state through not connected, requesting, ready and
 * testing. That state also enables or disables the start button. If the item needs factory hidden
 * mode, that mode is requested first, and the test starts only when the device confirms it. Each
 * result path unregisters the listener, stores the result and finishes the activity.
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
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgCradleMoistureDetection;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "RAI", DiagOrder = 40100, DeviceType = DeviceType.BUDS, DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_Hearable_CradleMoistureDetection extends MobileDoctorBaseActivity {
    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_CradleMoistureDetection";

    private HearableManager mHearableManager = null;
    /**
     * Fixed test item, used both for the support check and for deciding whether factory hidden
     * mode must be switched on first.
     */
    private final HearableTestItem mHearableTestItem = HearableTestItem.CRADLE_MOISTURE_DETECTION;

    /**
     * Current step, written only by updateTestStep. startTest reads it so that the moisture
     * request goes out only from READY. It is null until the first updateTestStep call.
     */
    private TEST_STEP mTestStep;

    enum TEST_STEP {
        NOT_CONNECTED, REQUESTING, READY, TESTING
    }

    /**
     * Registered once the service binds. Removed in onDestroy and again when a result is set, so
     * late messages cannot produce a second result.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onBtStatusMessage(MessageType messageType) {
            switch (messageType) {
                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    {
                        TextView textView = (TextView) findViewById(R.id.textViewBtConnection);
                        textView.setText(getString(R.string.IDS_CONNECTING));
                    }
                    break;
                // Makes the same decision as onDiagnosticsServiceConnected. If the item is
                // unsupported, the result is NS and the activity finishes. If hidden mode is
                // needed, the step becomes REQUESTING and waits for FACTORY_HIDDEN_MODE_ON.
                // Otherwise the test starts at once.
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");

                    updateConnectionStatus();

                    if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        Log.i(TAG, "Not supported");
                        sendResult(ResultType.NS);
                    } else {
                        if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                            updateTestStep(TEST_STEP.REQUESTING);
                            mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                        } else {
                            updateTestStep(TEST_STEP.READY);
                            startTest();
                        }
                    }
                    break;
                // Disconnecting sends no result. It only disables the start button and asks for a
                // connection, so the flow resumes on the next BT_STATUS_CONNECTED.
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");

                    updateConnectionStatus();

                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
            // Null messages are ignored, so no result is set from them.
            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }

            switch (receivedMsgInfo.msgType) {
                // The confirmed mode value is only logged, not checked. The step goes to READY,
                // and startTest then moves it to TESTING and sends the moisture request.
                case FACTORY_HIDDEN_MODE_ON: {
                    if (receivedMsgInfo instanceof MsgFactoryHiddenMode) {
                        MsgFactoryHiddenMode msg = (MsgFactoryHiddenMode) receivedMsgInfo;

                        Log.i(TAG, msg.msgType.getName() + ": mode = " + msg.hiddenMode);
                        updateTestStep(TEST_STEP.READY);
                        startTest();
                    } else {
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                        return;
                    }
                }
                break;
                // The device's reply already carries a ResultType, which becomes the final result
                // unchanged and ends the activity.
                case CRADLE_MOISTURE_DETECTTION: {
                    if (receivedMsgInfo instanceof MsgCradleMoistureDetection) {
                        MsgCradleMoistureDetection msg = (MsgCradleMoistureDetection) receivedMsgInfo;

                        Log.i(TAG, msg.msgType.getName() + ", " + msg.result.getString());
                        sendResult(msg.result);
                    } else {
                        Log.i(TAG, "CRADLE_MOISTURE_DETECTTION : receivedMsgInfo is not instance of MsgCradleMoistureDetection, so skip!");
                        return;
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);

        // mDiagnosticsService comes from the base activity. The manager exists only after binding,
        // which is why the click handlers and onDestroy check it for null.
        mHearableManager = mDiagnosticsService.getHearableManager();

        mHearableManager.registerSppMessageListener(mSppListener);

        updateConnectionStatus();

        // Handles earbuds that are already connected at bind time, using the same decision the
        // listener makes on BT_STATUS_CONNECTED.
        if (mHearableManager.isConnected()) {
            if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                Log.i(TAG, "Not supported");
                sendResult(ResultType.NS);
            } else {
                if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                    updateTestStep(TEST_STEP.REQUESTING);
                    mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                } else {
                    updateTestStep(TEST_STEP.READY);
                    startTest();
                }
            }
        } else {
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, the layout is never set and the rest of setup is
        // skipped.
        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.activity_mobile_doctor_manual_hearable_cradle_moisture_detection);

        Log.i(TAG, "onCreate()");

        // With this popup style, btn_fail and btn_skip reach mOnClick below.
        setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);

        String diagCode = getDiagCode();
        // Excepted tests end with NA right away. mHearableManager is still null at this point, so
        // setGdResult has no listener to unregister.
        if (isExceptedTest(diagCode)) {
            Log.i(TAG, "Excepted Test!");
            sendResult(ResultType.NA);
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy()");

        // Guards against the service never having bound, for example after an early finish in
        // onCreate.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

    /**
     * Requires mHearableManager to be set. It is called only from the bind callback and the
     * listener, both of which run after it is assigned.
     */
    private void updateConnectionStatus () {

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

    /**
     * REQUESTING and TESTING leave the description text as it was and only disable the button.
     * NOT_CONNECTED and READY replace the text as well.
     */
    private void updateTestStep(TEST_STEP testStep) {
        TextView textView = (TextView) findViewById(R.id.textViewDescription);
        Button button = (Button) findViewById(R.id.buttonStart);

        mTestStep = testStep;

        if (testStep == TEST_STEP.NOT_CONNECTED) {
            textView.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
            button.setEnabled(false);
        } else if (testStep == TEST_STEP.REQUESTING) {
            button.setEnabled(false);
        } else if (testStep == TEST_STEP.READY) {
            textView.setText(getString(R.string.IDS_HEARABLE_CRADLE_MOISTURE_DETECTION_DESCRIPTION));
            button.setEnabled(true);
        } else if (testStep == TEST_STEP.TESTING) {
            button.setEnabled(false);
        }
    }

    private void sendResult(ResultType resultType) {

        Log.i(TAG, "SendResult");

        setGdResult(resultType);
    }

    /**
     * Unregisters before recording the result, so no further SPP message can call sendResult after
     * the activity starts finishing.
     */
    private void setGdResult(ResultType resultType)
    {
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }

        // The result line is built from the code "RA", a fixed item name and the text form of the
        // result type.
        GdResultTxt GdResultTxt = new GdResultTxt("RA", "HearableCradleMoistureDetection", Utils.getResultString(resultType));

        GdResultTxtBuilder resultinfo = new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", GdResultTxt);

        setResult(resultType, resultinfo);

        finish();
    }

    /**
     * Any exception reported to the base activity ends the test as NA.
     */
    @Override
    public void handleGdException(GDBundle dialogParam) {
        setGdResult(ResultType.NA);
    }

    /**
     * Routes the base class's result call into the local path. dialogParam and failReasonCode are
     * ignored, so the listener is unregistered and the activity finishes the same way.
     */
    @Override
    protected void setGdResult(ResultType resultType, GDBundle dialogParam, int failReasonCode) {

        setGdResult(resultType);
    }

    public void onClickConnect(View view) {
        Log.i(TAG, "onClickConnect()");
        if (mHearableManager == null) return;

        mHearableManager.showReconnectDialog(this);
    }

    /**
     * When connected, this only requests hidden mode off and leaves mTestStep unchanged. When not
     * connected, it opens the connect dialog instead.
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
     * With no connection, the connect dialog is shown and the step is left as it was. Any step
     * other than READY, including TESTING, is skipped. So a repeated tap after the request has
     * gone out cannot send it twice.
     */
    private void startTest() {
        Log.i(TAG, "startTest()");

        if (mHearableManager.isConnected()) {
            if (mTestStep == TEST_STEP.READY) {
                updateTestStep(TEST_STEP.TESTING);

                mHearableManager.sendSppMessage(MessageType.CRADLE_MOISTURE_DETECTTION);
            } else {
                Log.i(TAG, "mTestStep == REQUESTING, so skip!");
            }
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    /**
     * The start button is enabled only in READY, but startTest checks the step again because the
     * listener also calls it directly.
     */
    public void onClickStart(View view) {
        Log.i(TAG, "onClickStart()");
        startTest();
    }

    @Override
    public void mOnClick(View view)
    {
        // The fail and skip buttons end the test as FAIL or USKIP. Any other view id falls through
        // to the base handler.
        switch (view.getId()) {
            case R.id.btn_fail:
                sendResult(ResultType.FAIL);
                Log.i(TAG, "mOnClick fail");
                break;
            case R.id.btn_skip:
                sendResult(ResultType.USKIP);
                Log.i(TAG, "mOnClick Skip");
                break;
            default:
                super.mOnClick(view);
                break;
        }
    }
}
