/*
 * Runs a manual diagnostic screen that resets the battery charge-cycle counter on connected
 * earbuds over an SPP link. When the diagnostics service binds, the activity takes the hearable
 * manager, registers a listener and moves through TEST_STEP: NOT_CONNECTED until the buds connect,
 * REQUESTING while factory hidden mode is being switched off, and READY once the start button may
 * send a reset. The user picks right, left, both or none, and the reply to the chosen reset
 * message decides PASS or FAIL. Each result path in this class ends in setGdResult, which
 * unregisters the listener, reports the chosen side, records the result and finishes the activity.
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
import android.widget.RadioButton;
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
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgBatteryCycleReset;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(
        DeviceType = DeviceType.BUDS,
        DiagType = DiagType.MANUAL,
        DiagCode = "RA6",
        Repair = true,
        DiagOrder = 40010
)

public class MobileDoctor_Manual_Hearable_BatteryCycleCountReset extends MobileDoctorBaseActivity {
    private static final String TAG = "GDBUDS_" + MobileDoctor_Manual_Hearable_BatteryCycleCountReset.class.getSimpleName();
    private HearableManager mHearableManager = null;
    /**
     * Fixed item checked against SpecificationFactory to decide whether the connected model
     * supports this test; an unsupported model ends with NS.
     */
    private final HearableTestItem mHearableTestItem = HearableTestItem.BATTERY_CYCLE_RESET;

    private RadioButton radioButtonRight;
    private RadioButton radioButtonLeft;
    private RadioButton radioButtonBoth;
    private RadioButton radioButtonNone;
    /**
     * Holds one of the four labels below and is reported in both the notification bundle and the
     * result text; it is "None" after onCreate, is overwritten by onClickStart, and stays null if
     * onCreate returns early.
     */
    private String cycleResetDevice;
    private final String left = "Left";
    private final String right = "Right";
    private final String both = "Both";
    private final String none = "None";

    /**
     * updateTestStep handles only the first three steps, and the start button is enabled only in
     * READY.
     */
    enum TEST_STEP {
        NOT_CONNECTED,
        READY,
        REQUESTING,
        FAILED
    }
    /**
     * Gates onClickStart: a reset is sent only while this is READY.
     */
    TEST_STEP mTestStep;

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);
        mHearableManager = mDiagnosticsService.getHearableManager();
        mHearableManager.registerSppMessageListener(mSppListener);
        updateConnectionStatus();
        updateTestStep(TEST_STEP.NOT_CONNECTED);
        if (mHearableManager.isConnected()) {
            // An unsupported model ends the test at once with NS, and setGdResult also finishes
            // the activity.
            if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                Log.i(TAG, "Not supported");
                setGdResult(Defines.ResultType.NS);
                return;
            }
            // If hidden mode is already off the screen is ready; otherwise it waits for the
            // FACTORY_HIDDEN_MODE_OFF reply, which onSppMessage turns into READY.
            if (mHearableManager.isFactoryHiddenModeOff()) {
                updateTestStep(TEST_STEP.READY);
            } else {
                updateTestStep(TEST_STEP.REQUESTING);
                mHearableManager.requestFactoryHiddenModeOff();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate reports true, the method returns before the layout is set, so no
        // radio buttons are looked up.
        if (handleOnCreate()) return;
        setContentView(R.layout.activity_mobile_doctor_manual_hearable_battery_cycle_count_reset);
        Log.i(TAG, "onCreate()");
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        // An excepted test ends with NA before cycleResetDevice is set, so null is reported as the
        // reset device.
        if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
            return;
        }

        radioButtonRight = (RadioButton) findViewById(R.id.rb_right);
        radioButtonLeft = (RadioButton) findViewById(R.id.rb_left);
        radioButtonBoth = (RadioButton) findViewById(R.id.rb_both);
        radioButtonNone = (RadioButton) findViewById(R.id.rb_none);
        // Preselecting None means pressing start without a choice passes without sending anything
        // to the buds.
        radioButtonNone.setChecked(true);
        cycleResetDevice = none;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
        // Still null if the service never connected.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

    /**
     * Rebuilds the icon, text and colour from the manager's current state: blue when connected,
     * red when not.
     */
    private void updateConnectionStatus() {
        if (mHearableManager.isConnected()) {
            ImageView image = (ImageView) findViewById(R.id.imageBtConnection);
            image.setImageResource(R.drawable.img_hearable_bt_connected);
            TextView text = (TextView) findViewById(R.id.textViewBtConnection);
            text.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            text.setTextColor(Color.BLUE);
        } else {
            ImageView image = (ImageView) findViewById(R.id.imageBtConnection);
            image.setImageResource(R.drawable.img_hearable_bt_disconnected);
            TextView text = (TextView) findViewById(R.id.textViewBtConnection);
            text.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            text.setTextColor(Color.RED);
        }
    }

    /**
     * mTestStep is stored before the views change; FAILED matches no branch, so it would change
     * only mTestStep and leave the button and text as they were.
     */
    private void updateTestStep(TEST_STEP step) {
        TextView textViewDescription = (TextView) findViewById(R.id.textViewDescription);
        Button buttonStart = (Button) findViewById(R.id.buttonStart);
        mTestStep = step;
        if (step == TEST_STEP.NOT_CONNECTED) {
            buttonStart.setEnabled(false);
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
        } else if (step == TEST_STEP.READY) {
            buttonStart.setEnabled(true);
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_BATTERY_CYCLE_RESET_DESCRIPTION));
        } else if (step == TEST_STEP.REQUESTING) {
            buttonStart.setEnabled(false);
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_CHECKING));
        }
    }

    /**
     * Unregistering first stops further SPP messages from reaching this activity while it
     * finishes. The notification bundle and the result text both carry cycleResetDevice, so they
     * name the same side.
     */
    private void setGdResult(Defines.ResultType resultType) {
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }

        GDNotiBundle gdNotiBundle = new GDNotiBundle("HEARABLE_BATTERY_CYCLE_RESET_RESULT");
        gdNotiBundle.putString("CYCLE_RESET_DEVICE", cycleResetDevice);
        sendDiagMessage(gdNotiBundle);

        GdResultTxt gdResultTxt = new GdResultTxt("RA", "HearableBatteryCycleCoundReset", Utils.getResultString(resultType));
        gdResultTxt.addValue("CycleResetDevice", cycleResetDevice);
        GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt);
        setResult(resultType, gdResultTxtBuilder);
        finish();
    }

    /**
     * Registered in onDiagnosticsServiceConnected and removed in setGdResult and onDestroy; it
     * handles link-state changes and the device's replies.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onBtStatusMessage(MessageType messageType) {
            switch (messageType) {
                // On a lost link the start button is disabled until the buds reconnect.
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;
                // Only the status text changes; the step and the start button keep their state.
                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    TextView text = (TextView) findViewById(R.id.textViewBtConnection);
                    text.setText(getString(R.string.IDS_CONNECTING));
                    break;
                // Repeats the support and hidden-mode checks from onDiagnosticsServiceConnected
                // for buds that connect later.
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();
                    if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        Log.i(TAG, "Not supported");
                        setGdResult(Defines.ResultType.NS);
                        return;
                    }
                    if (mHearableManager.isFactoryHiddenModeOff()) {
                        updateTestStep(TEST_STEP.READY);
                    } else {
                        updateTestStep(TEST_STEP.REQUESTING);
                        mHearableManager.requestFactoryHiddenModeOff();
                    }
                    break;
            }
        }

        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
            // A null message is dropped without changing the step.
            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }

            switch (receivedMsgInfo.msgType) {
                case FACTORY_HIDDEN_MODE_OFF:
                    // The type is checked before the cast; a mismatched object is logged and
                    // dropped, leaving the step unchanged.
                    if (receivedMsgInfo instanceof MsgFactoryHiddenMode) {
                        MsgFactoryHiddenMode msgObj = (MsgFactoryHiddenMode) receivedMsgInfo;
                        Log.i(TAG, msgObj.msgType.getName() + ": mode = " + msgObj.hiddenMode);
                        updateTestStep(TEST_STEP.READY);
                    } else {
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_OFF : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                        return;
                    }
                    break;
                case BATTERY_CYCLE_RESET_RESPONSE:
                    if (receivedMsgInfo instanceof MsgBatteryCycleReset) {
                        MsgBatteryCycleReset msgObj = (MsgBatteryCycleReset) receivedMsgInfo;
                        Log.i(TAG, msgObj.msgType.getName());
                        // Any result containing "1" or "NG" is a failure: "0" gives PASS, while
                        // "NG", "01" or "10" give FAIL.
                        if (msgObj.result.contains("1") || msgObj.result.contains("NG")) {
                            setGdResult(Defines.ResultType.FAIL);
                        } else {
                            setGdResult(Defines.ResultType.PASS);
                        }
                    } else {
                        Log.i(TAG, "BATTERY_CYCLE_RESET : receivedMsgInfo is not instance of MsgBatteryCycleReset, so skip!");
                        return;
                    }
                    break;
            }
        }
    };

    /**
     * A GD exception ends the test as NA through the same exit path.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        Log.i(TAG, "handleGdException()");
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The base-class overload ignores the bundle and the remaining time and delegates to the
     * single-argument exit.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle recvGDBundle, int timeLeftInSeconds) {
        setGdResult(resultType);
    }

    /**
     * Does nothing before the diagnostics service has connected.
     */
    public void onClickConnect(View v) {
        Log.i(TAG, "onClickConnect()");
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    /**
     * When connected it asks again for hidden mode off, and the FACTORY_HIDDEN_MODE_OFF reply
     * moves the step to READY; otherwise it offers the connect dialog.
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
     * The connect dialog also appears when the buds are connected but the step is still
     * REQUESTING, because only READY passes this check.
     */
    public void onClickStart(View v) {
        Log.i(TAG, "onClickStart()");
        if (!mHearableManager.isConnected() || mTestStep != TEST_STEP.READY) {
            mHearableManager.showConnectDialog(this);
            return;
        }
        // The radio buttons are tested in order. Each send path moves the step to REQUESTING,
        // which disables start until the BATTERY_CYCLE_RESET_RESPONSE reply ends the test.
        if (radioButtonRight.isChecked()) {
            Log.i(TAG, "reset right buds");
            cycleResetDevice = right;
            updateTestStep(TEST_STEP.REQUESTING);
            mHearableManager.sendSppMessage(MessageType.BATTERY_CYCLE_RESET_RIGHT);
        } else if (radioButtonLeft.isChecked()) {
            Log.i(TAG, "reset left buds");
            cycleResetDevice = left;
            updateTestStep(TEST_STEP.REQUESTING);
            mHearableManager.sendSppMessage(MessageType.BATTERY_CYCLE_RESET_LEFT);
        } else if (radioButtonBoth.isChecked()) {
            Log.i(TAG, "reset both buds");
            updateTestStep(TEST_STEP.REQUESTING);
            cycleResetDevice = both;
            mHearableManager.sendSppMessage(MessageType.BATTERY_CYCLE_RESET_BOTH);
        } else if (radioButtonNone.isChecked()) {
            // No message is sent: choosing None records PASS with "None" as the device.
            Log.i(TAG, "none, so just pass");
            cycleResetDevice = none;
            setGdResult(Defines.ResultType.PASS);
        }
    }

    @Override
    public void mOnClick(View v) {
        // Skip records USKIP and fail records FAIL; every other view id goes to the base class.
        // Each log line still runs after setGdResult, because finish does not stop the method.
        switch (v.getId()) {
            case R.id.btn_skip:
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "mOnClick Skip");
                break;
            case R.id.btn_fail:
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "mOnClick fail");
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }
}
