/*
 * Runs the earbuds' proximity-sensor calibration check as a manual diagnostic screen. Once the
 * diagnostics service connects, it takes the hearable manager and registers an SPP listener. If
 * the buds are connected and the item is supported, it either asks for factory hidden mode first
 * or sends the calibration request directly. Replies arriving at the listener drive the rest: a
 * hidden-mode-on reply triggers the calibration request, and the calibration reply gives PASS
 * unless either side reports FAIL. Every outcome, including the skip and fail buttons and
 * exceptions, ends in setGdResult, which unregisters the listener, records the result and finishes
 * the activity.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.ComponentName;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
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
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgProximitySensorCal;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "RA5", DiagOrder = 40020, DiagType = DiagType.MANUAL, DeviceType = DeviceType.BUDS, Repair = true)
public class MobileDoctor_Manual_Hearable_ProximitySensorCal extends MobileDoctorBaseActivity {
    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_ProximitySensorCal";

    /**
     * Stays null until onDiagnosticsServiceConnected runs, which is why the click handlers,
     * onDestroy and setGdResult check it before use.
     */
    private HearableManager mHearableManager = null;
    /**
     * Used both for the support check and for deciding whether factory hidden mode must be
     * switched on before calibrating.
     */
    private final HearableTestItem mHearableTestItem = HearableTestItem.PROXIMITY_CAL;

    /**
     * Only picks the description text in updateTestStep; the current step is not stored anywhere.
     */
    enum TEST_STEP {
        NOT_CONNECTED,
        REQUESTING,
        FAILED,
    }

    /**
     * Registered in onDiagnosticsServiceConnected and unregistered by setGdResult or onDestroy, so
     * replies reach it only while the test is running.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
            ReceivedMsgInfo mReceivedMessage = null;

            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }

            mReceivedMessage = receivedMsgInfo;
            switch (mReceivedMessage.msgType) {
                case FACTORY_HIDDEN_MODE_ON:
                    // The cast below needs this guard: a message tagged with this type but of
                    // another class is logged and ignored, and the test keeps waiting.
                    if (!(mReceivedMessage instanceof MsgFactoryHiddenMode)) {
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                        return;
                    }

                    MsgFactoryHiddenMode msgFactoryHiddenMode = (MsgFactoryHiddenMode) mReceivedMessage;
                    Log.i(TAG, msgFactoryHiddenMode.msgType.getName() + ": mode = " + msgFactoryHiddenMode.hiddenMode);

                    // Hidden mode is now confirmed on, so the calibration request is sent next;
                    // this is the second half of the two-step path started by
                    // requestFactoryHiddenModeOn.
                    updateTestStep(TEST_STEP.REQUESTING);
                    mHearableManager.sendSppMessage(MessageType.PROXIMITY_CAL);

                    break;

                case PROXIMITY_CAL:
                    if (!(mReceivedMessage instanceof MsgProximitySensorCal)) {
                        Log.i(TAG, "PROXIMITY_CAL : receivedMsgInfo is not instance of MsgProximitySensorCal, so skip!");
                        return;
                    }

                    MsgProximitySensorCal msgProximitySensorCal = (MsgProximitySensorCal) mReceivedMessage;
                    Log.i(TAG, msgProximitySensorCal.msgType.getName() + " : L-ProximityCal = "
                            + msgProximitySensorCal.leftResult.getString() + ", R-ProximityCal = "
                            + msgProximitySensorCal.rightResult.getString());

                    // Only an explicit FAIL on either side fails the test; any other value on both
                    // sides passes. Example: left PASS and right FAIL takes the else branch, and
                    // the result is FAIL.
                    if ((msgProximitySensorCal.leftResult != Defines.ResultType.FAIL)
                            && (msgProximitySensorCal.rightResult != Defines.ResultType.FAIL)) {
                        sendResult(Defines.ResultType.PASS);
                    } else {
                        // The text is set before sendResult, because sendResult finishes the
                        // activity.
                        updateTestStep(TEST_STEP.FAILED);
                        sendResult(Defines.ResultType.FAIL);
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onBtStatusMessage(MessageType type) {
            switch (type) {
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();

                    // Support is checked again on every connect event. A reconnect after a
                    // disconnect mid-test therefore repeats the same start sequence as
                    // onDiagnosticsServiceConnected.
                    if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        Log.i(TAG, "Not supported");
                        sendResult(Defines.ResultType.NS);
                        break;
                    }

                    updateTestStep(TEST_STEP.REQUESTING);

                    // Same choice as at service connect: when hidden mode is needed, the
                    // calibration request waits for the FACTORY_HIDDEN_MODE_ON reply handled
                    // above.
                    if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                        mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                    } else {
                        mHearableManager.sendSppMessage(MessageType.PROXIMITY_CAL);
                    }
                    break;

                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");

                    // Connecting changes only the text; the connection image keeps its last state
                    // until CONNECTED or NONE arrives.
                    TextView textViewBtConnection = findViewById(R.id.textViewBtConnection);
                    textViewBtConnection.setText(getString(R.string.IDS_CONNECTING));
                    break;

                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    // A disconnect does not end the test; the screen asks for a connection and
                    // waits for the next BT_STATUS_CONNECTED.
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);

        // The listener is registered before the connection check, so connect events that arrive
        // later still reach it.
        mHearableManager = mDiagnosticsService.getHearableManager();
        mHearableManager.registerSppMessageListener(mSppListener);

        updateConnectionStatus();

        if (mHearableManager.isConnected()) {
            if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                Log.i(TAG, "Not supported");
                sendResult(Defines.ResultType.NS);
                return;
            }

            updateTestStep(TEST_STEP.REQUESTING);

            if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
            } else {
                mHearableManager.sendSppMessage(MessageType.PROXIMITY_CAL);

            }
        } else {
            // Not connected yet, so nothing is sent; the test starts from the BT_STATUS_CONNECTED
            // callback instead.
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.activity_mobile_doctor_manual_hearable_proximity_sensor_cal);
        Log.i(TAG, "onCreate()");

        // Sets the popup style to FAIL_SKIP, matching the btn_fail and btn_skip cases handled in
        // mOnClick.
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        // An excepted test ends at once with NA. This can happen before the service connects, when
        // mHearableManager is still null.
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
        // The service may never have connected, for example when the test ended in onCreate, so
        // there may be nothing to unregister.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

    /**
     * Dereferences mHearableManager without a check, so it must only be called after
     * onDiagnosticsServiceConnected has set it.
     */
    private void updateConnectionStatus() {
        if (mHearableManager.isConnected()) {
            ImageView imageBtConnection = findViewById(R.id.imageBtConnection);
            imageBtConnection.setImageResource(R.drawable.img_hearable_bt_connected);

            TextView textViewBtConnection = findViewById(R.id.textViewBtConnection);
            textViewBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            textViewBtConnection.setTextColor(Color.BLUE);
        } else {
            ImageView imageBtConnection = findViewById(R.id.imageBtConnection);
            imageBtConnection.setImageResource(R.drawable.img_hearable_bt_disconnected);

            TextView textViewBtConnection = findViewById(R.id.textViewBtConnection);
            textViewBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            textViewBtConnection.setTextColor(Color.RED);
        }
    }

    private void updateTestStep(TEST_STEP step) {
        TextView textViewDescription = findViewById(R.id.textViewDescription);

        if (step == TEST_STEP.NOT_CONNECTED) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
        } else if (step == TEST_STEP.REQUESTING) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_CHECKING));
        } else if (step == TEST_STEP.FAILED) {
            textViewDescription.setText(getString(R.string.failed));
        }
    }

    private void sendResult(Defines.ResultType result) {
        Log.i(TAG, "SendResult : " + result);
        setGdResult(result);
    }

    /**
     * Unregistering first stops later SPP or Bluetooth callbacks from calling sendResult again on
     * a finishing activity. The same result string goes into both the result text and the builder.
     */
    private void setGdResult(Defines.ResultType result) {
        if (mHearableManager != null) {
            Log.i(TAG, "setGdResult() unregisterSppMessageListener");
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
        GdResultTxt gdResultTxt = new GdResultTxt("RA",
                "HearableProximitySensorCal", Utils.getResultString(result));
        GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(this,
                Utils.getResultString(result), getDiagCode(), "", gdResultTxt);

        setResult(result, gdResultTxtBuilder);
        finish();
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        Log.i(TAG, "handleGdException()");
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int count) {
        setGdResult(result);
    }

    /**
     * This does nothing until the diagnostics service is connected, since mHearableManager is
     * null before then.
     */
    public void onClickConnect(View v) {
        Log.i(TAG, "onClickConnect()");
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    /**
     * When connected, this asks the buds to leave factory hidden mode; otherwise it only opens the
     * connect dialog.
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

    @Override
    public void mOnClick(View v) {
        final int id = v.getId();

        switch(id) {
            case R.id.btn_skip:
                Log.i(TAG, "mOnClick Skip");
                sendResult(Defines.ResultType.USKIP);
                break;

            case R.id.btn_fail:
                Log.i(TAG, "mOnClick fail");
                sendResult(Defines.ResultType.FAIL);
                break;

            default:
                super.mOnClick(v);
                break;
        }
    }
}
