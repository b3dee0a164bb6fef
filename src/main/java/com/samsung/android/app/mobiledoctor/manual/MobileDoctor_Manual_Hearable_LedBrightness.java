/*
 * Runs a manual repair step in which a technician raises or lowers the LED brightness of each
 * earbud over an SPP link and then records the outcome. When the diagnostics service connects, the
 * activity registers an SPP listener, checks both earbud firmware versions and whether the test is
 * supported, turns factory hidden mode on if needed, and then reads the current brightness.
 * Replies arrive in the listener. A hidden-mode reply triggers the read, a read reply fills the
 * value fields and enables the buttons, and a write reply either triggers a fresh read or shows a
 * failure. The four step buttons write a new value only while left and right stay within the
 * allowed gap. Done, Skip and Fail go through sendResult, which reports the first and latest
 * values before unregistering the listener and finishing.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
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
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DeviceType;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.BudsDeviceInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgLedBrightnessRead;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgLedBrightnessWrite;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

/**
 * Activity for the brightness adjustment, registered as a manual, repair-capable diagnostics unit
 * for buds; its state is changed only from the SPP listener and the button handlers.
 */
@DiagnosticsUnitAnno(DiagCode = "RAO", DiagType = DiagType.MANUAL, Repair = true, DiagOrder = 40021, DeviceType = DeviceType.BUDS)
public class MobileDoctor_Manual_Hearable_LedBrightness extends MobileDoctorBaseActivity {
    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_LedBrightness";

    // Member Variable
    private  HearableManager mHearableManager = null;
    /**
     * Single test item used both for the support check and for deciding whether hidden mode must
     * be switched on.
     */
    private  final HearableTestItem mHearableTestItem = HearableTestItem.LED_BRIGHTNESS;

    /**
     * Records the last step passed to updateTestStep.
     */
    TEST_STEP mCurrentStep;

    /**
     * Brightness change applied by one button press.
     */
    final int unitValue = 5;
    /**
     * Largest gap allowed between left and right after a press; for example left 120 and right 100
     * give a gap of 20, which passes.
     */
    final int range = 40;

    /**
     * Hold the first brightness read from the buds. They are set only while still -1, so later
     * reads never overwrite them and they keep the values from before any change.
     */
    int currentLeftValue;
    int currentRightValue;
    /**
     * Hold the latest brightness read back from the buds and serve as the base for every button
     * press.
     */
    int changedLeftValue;
    int changedRightValue;

    /**
     * UI states; updateTestStep maps each one to which buttons are enabled and which texts are
     * shown.
     */
    enum TEST_STEP {
        NOT_CONNECTED,
        READY,
        REQUESTING,
        FAILED,
        OUT_OF_RANGE
    };

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);

        // 0. get HearableManager Instance
        mHearableManager = mDiagnosticsService.getHearableManager();
        // The listener is registered before any request is sent, so replies to sendSppMessage are
        // not missed.
        mHearableManager.registerSppMessageListener(mSppListener);

        // 1. update connection status
        updateConnectionStatus();

        // String.compareTo compares lexicographically, so the test runs only when both sides'
        // version strings sort at or after this one; otherwise a dialog leads to an NA result.
        if ("R630XXU0AXG3".compareTo(BudsDeviceInfo.swVersionLeft) <= 0 &&
                "R630XXU0AXG3".compareTo(BudsDeviceInfo.swVersionRight) <= 0) {

            // 2. check connection status
            if (mHearableManager.isConnected()) {
                // 3. check spec
                if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                    Log.i(TAG, "Not supported");
                    sendResult(ResultType.NS);
                    return;
                }

                // Disables the buttons before any request, so no press can send a write while a
                // mode change or read is pending.
                updateTestStep(TEST_STEP.REQUESTING);
                // 4. check hiddenmode
                if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                    // The reply comes back as FACTORY_HIDDEN_MODE_ON in onSppMessage, which then
                    // issues the brightness read.
                    mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                } else {
                    updateTestStep(TEST_STEP.REQUESTING);
                    mHearableManager.sendSppMessage(MessageType.READ_LED_BRIGHTNESS);
                }
            } else {
                // The activity waits here; a later BT_STATUS_CONNECTED in the listener resumes the
                // same sequence.
                updateTestStep(TEST_STEP.NOT_CONNECTED);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.IDS_HEARABLE_SW_VERSION_WARN));
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(TAG, "Version is not matched! so n/a");
                    sendResult(ResultType.NA);
                }
            });

            AlertDialog dialog = builder.create();
            // Not cancelable, so the only way out is the Ok button and its NA result.
            dialog.setCancelable(false);
            dialog.show();
        }

    }

    /**
     * Drives all test progress after start-up: connection changes rerun the start sequence and
     * each reply moves the step forward.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {

        @Override
        public void onBtStatusMessage(MessageType messageType) {
            switch (messageType) {
                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    TextView connectionView = (TextView) findViewById(R.id.textViewBtConnection);
                    connectionView.setText(getString(R.string.IDS_CONNECTING));
                    break;

                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();

                    // Same sequence as onDiagnosticsServiceConnected, but the firmware version
                    // check is not repeated on reconnect.
                    if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        Log.i(TAG, "Not supported");
                        sendResult(ResultType.NS);
                        return;
                    }

                    // check hiddenmode
                    if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                        updateTestStep(TEST_STEP.REQUESTING);
                        mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                    } else {
                        updateTestStep(TEST_STEP.REQUESTING);
                        mHearableManager.sendSppMessage(MessageType.READ_LED_BRIGHTNESS);
                    }
                    break;

                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;
            }
        }


        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
            // A null message, or a message whose class does not match its type, is logged and
            // dropped without changing the step, so the buttons stay disabled.
            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }
            Log.i(TAG, "onSppMessage() msgType:" + receivedMsgInfo.msgType);

            switch (receivedMsgInfo.msgType) {
                case FACTORY_HIDDEN_MODE_ON:
                    if (!(receivedMsgInfo instanceof MsgFactoryHiddenMode)) {
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                        return;
                    }

                    MsgFactoryHiddenMode readMsg = (MsgFactoryHiddenMode) receivedMsgInfo;
                    Log.i(TAG, readMsg.msgType.getName() + ": mode = " + readMsg.hiddenMode);

                    // Once hidden mode is confirmed, the current brightness is requested.
                    updateTestStep(TEST_STEP.REQUESTING);
                    mHearableManager.sendSppMessage(MessageType.READ_LED_BRIGHTNESS);
                    break;

                case READ_LED_BRIGHTNESS:
                    if (!(receivedMsgInfo instanceof MsgLedBrightnessRead)) {
                        Log.i(TAG, "READ_LED_BRIGHTNESS : receivedMsgInfo is not instance of MsgLedBrightnessRead, so skip!");
                        return;
                    }

                    MsgLedBrightnessRead readBrightnessMsg = (MsgLedBrightnessRead) receivedMsgInfo;

                    // The -1 marker set in onCreate means only the first read fills the current
                    // values.
                    if (currentLeftValue == -1) {
                        currentLeftValue = readBrightnessMsg.leftValue;
                    }

                    if (currentRightValue == -1) {
                        currentRightValue = readBrightnessMsg.rightValue;
                    }

                    changedLeftValue = readBrightnessMsg.leftValue;
                    changedRightValue = readBrightnessMsg.rightValue;

                    // updateValue may refuse to display values outside 80 to 160, but READY is
                    // still set and the changed fields keep the raw values.
                    updateValue(changedLeftValue, changedRightValue);
                    updateTestStep(TEST_STEP.READY);
                    break;

                case WRITE_LED_BRIGHTNESS:
                    if (!(receivedMsgInfo instanceof MsgLedBrightnessWrite)) {
                        Log.i(TAG, "WRITE_LED_BRIGHTNESS : receivedMsgInfo is not instance of MsgLedBrightnessWrite, so skip!");
                        return;
                    }

                    MsgLedBrightnessWrite writeBrightnessMsg = (MsgLedBrightnessWrite) receivedMsgInfo;

                    // Both sides must report PASS even though only one side was written. On
                    // success the values are read again, so the changed fields match the device.
                    // Otherwise FAILED re-enables the buttons and the changed fields keep the last
                    // read.
                    if (writeBrightnessMsg.leftResult == ResultType.PASS && writeBrightnessMsg.rightResult == ResultType.PASS) {
                        updateTestStep(TEST_STEP.REQUESTING);
                        mHearableManager.sendSppMessage(MessageType.READ_LED_BRIGHTNESS);
                    } else {
                        updateTestStep(TEST_STEP.FAILED);
                    }
                    break;
            }
        }

        // Accepts only values from 80 to 160 on both sides, the same bounds sendLedBrightness
        // clamps to, and shows each one as value/160, for example 125/160.
        private void updateValue(int left, int right) {
            if (left < 80 || left > 160 || right < 80 || right > 160) {
                Log.i(TAG, "updateValue wrong left:" + left + " right:" + right);
                return;
            }

            TextView viewLeft = (TextView) findViewById(R.id.textViewLeftValue);
            TextView viewRight = (TextView) findViewById(R.id.textViewRightValue);

            viewLeft.setText(left + "/160");
            viewRight.setText(right + "/160");

            Log.i(TAG, "updateValue left:" + left + " right:" + right);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A true return means the base class has dealt with this start, so the layout is not set.
        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.activity_mobile_doctor_manual_hearable_led_brightness);
        Log.i(TAG, "onCreate()");

        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        // An excepted test reports NA before the fields below are set, so its result bundle
        // carries the int default 0 for all four values.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Excepted Test!");
            sendResult(ResultType.NA);
            return;
        }

        // 1. Init Variable
        currentLeftValue = -1;
        currentRightValue = -1;
        changedLeftValue = -1;
        changedRightValue = -1;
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

        // mHearableManager is still null if the service never connected.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

    private void updateConnectionStatus() {
        // Connected shows the connected image and blue text; anything else falls through to the
        // disconnected image and red text.
        if (mHearableManager.isConnected()) {
            ImageView connectionView = (ImageView) findViewById(R.id.imageBtConnection);
            connectionView.setImageResource(R.drawable.img_hearable_bt_connected);

            TextView textViewBtConnection = (TextView) findViewById(R.id.textViewBtConnection);
            textViewBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            textViewBtConnection.setTextColor(Color.BLUE);

            return;
        }

        ImageView connectionView = (ImageView) findViewById(R.id.imageBtConnection);
        connectionView.setImageResource(R.drawable.img_hearable_bt_disconnected);

        TextView textViewBtConnection = (TextView) findViewById(R.id.textViewBtConnection);
        textViewBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
        textViewBtConnection.setTextColor(Color.RED);
    }

    private void updateTestStep(TEST_STEP testStep) {
        TextView textViewDescription = (TextView) findViewById(R.id.textViewDescription);
        Button buttonLeftUp = (Button) findViewById(R.id.buttonLeftUp);
        Button buttonRightUp = (Button) findViewById(R.id.buttonRightUp);
        Button buttonLeftDown = (Button) findViewById(R.id.buttonLeftDown);
        Button buttonRightDown = (Button) findViewById(R.id.buttonRightDown);
        TextView textViewFail = (TextView) findViewById(R.id.textViewFail);

        // Stored before the views are updated.
        mCurrentStep = testStep;

        if (testStep == TEST_STEP.NOT_CONNECTED) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));

            buttonLeftUp.setEnabled(false);
            buttonRightUp.setEnabled(false);
            buttonLeftDown.setEnabled(false);
            buttonRightDown.setEnabled(false);

            textViewFail.setText("");
        } else if (testStep == TEST_STEP.READY) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_LED_BRIGHTNESS_DESCRIPTION));

            buttonLeftUp.setEnabled(true);
            buttonRightUp.setEnabled(true);
            buttonLeftDown.setEnabled(true);
            buttonRightDown.setEnabled(true);

            textViewFail.setText("");
        } else if (testStep == TEST_STEP.REQUESTING) {
            buttonLeftUp.setEnabled(false);
            buttonRightUp.setEnabled(false);
            buttonLeftDown.setEnabled(false);
            buttonRightDown.setEnabled(false);

            textViewFail.setText("");
        } else if (testStep == TEST_STEP.FAILED) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_LED_BRIGHTNESS_DESCRIPTION));

            buttonLeftUp.setEnabled(true);
            buttonRightUp.setEnabled(true);
            buttonLeftDown.setEnabled(true);
            buttonRightDown.setEnabled(true);

            textViewFail.setText(getString(R.string.fail));
        } else if (testStep == TEST_STEP.OUT_OF_RANGE) {
            textViewFail.setText(getString(R.string.IDS_HEARABLE_LED_BRIGHTNESS_OUT_OF_RANGE));
        }
    }

    /**
     * Clamps to 80 to 160: for example 160 + 5 = 165 is sent as 160, and 80 - 5 = 75 is sent as
     * 80. The click handlers check the gap before this clamp, so they test the unclamped value.
     */
    private void sendLedBrightness(int value, boolean isRight) {
        if (value < 80) {
            value = 80;
        }

        if (value > 160) {
            value = 160;
        }

        Log.i(TAG, "sendLedBrightness() value:" + value + (isRight ? " - R" : " - L"));

        // Buttons stay disabled until the WRITE_LED_BRIGHTNESS reply arrives.
        updateTestStep(TEST_STEP.REQUESTING);

        GDBundle bundle = new GDBundle("LED_BRIGHTNESS");
        bundle.putString("POSITION", isRight ? "R" : "L");
        bundle.putString("VALUE", String.valueOf(value));

        // The reply is handled in onSppMessage under WRITE_LED_BRIGHTNESS.
        mHearableManager.sendSppMessage(MessageType.WRITE_LED_BRIGHTNESS, bundle);
    }

    public void onClickLeftUp(View view) {
        // Example: left 120 and right 100 give 125, a gap of 25, which is at most 40, so the value
        // is written. Left 140 and right 100 give 145, a gap of 45, so OUT_OF_RANGE is shown and
        // nothing is sent.
        int value = changedLeftValue + unitValue;

        Log.i(TAG, "onClickLeftUp() " + value);

        if (Math.abs(value - changedRightValue) <= range) {
            sendLedBrightness(value, false); // left
        } else {
            updateTestStep(TEST_STEP.OUT_OF_RANGE);
        }
    }

    public void onClickRightUp(View view) {
        // Mirror of onClickLeftUp, with the new right value checked against the latest left value.
        int value = changedRightValue + unitValue;

        Log.i(TAG, "onClickRightUp()" + value);

        if (Math.abs(value - changedLeftValue) <= range) {
            sendLedBrightness(value, true); // right
        } else {
            updateTestStep(TEST_STEP.OUT_OF_RANGE);
        }
    }

    public void onClickLeftDown(View view) {
        // Lowering left is checked against right with the same 40 limit; for example left 80 and
        // right 120 give 75, a gap of 45, which is rejected.
        int value = changedLeftValue - unitValue;

        Log.i(TAG, "onClickLeftDown()" + value);

        if (Math.abs(value - changedRightValue) <= range) {
            sendLedBrightness(value, false); // left
        } else {
            updateTestStep(TEST_STEP.OUT_OF_RANGE);
        }
    }

    public void onClickRightDown(View view) {
        // Mirror of onClickLeftDown for the right side.
        int value = changedRightValue - unitValue;

        Log.i(TAG, "onClickRightDown()" + value);

        if (Math.abs(value - changedLeftValue) <= range) {
            sendLedBrightness(value, true); // right
        } else {
            updateTestStep(TEST_STEP.OUT_OF_RANGE);
        }
    }

    public void onClickDone(View view) {
        Log.i(TAG, "onClickDone()");
        // Reports PASS whether or not any value was changed.
        sendResult(ResultType.PASS);
    }

    private void sendResult(ResultType resultType) {
        Log.i(TAG, "SendResult : " + resultType);

        // Fields that were never read are reported as -1.
        GDNotiBundle bundle = new GDNotiBundle("TEST_RESULT_INFO");
        bundle.putString("L_CURRENT_VALUE", String.valueOf(currentLeftValue));
        bundle.putString("R_CURRENT_VALUE", String.valueOf(currentRightValue));
        bundle.putString("L_CHANGED_VALUE", String.valueOf(changedLeftValue));
        bundle.putString("R_CHANGED_VALUE", String.valueOf(changedRightValue));
        sendDiagMessage(bundle);

        setGdResult(resultType);
    }

    private void setGdResult(ResultType resultType) {
        if (mHearableManager != null) {
            Log.i(TAG, "setGdResult() unregisterSppMessageListener");
            // Unregistering before finish stops later replies from reaching the finishing
            // activity.
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }

        String category = "RA";
        String type = "HearableLedBrightness";
        // The result string is built from the result type and used both as the entry name and as
        // the builder's text argument.
        String name = Utils.getResultString(resultType);

        GdResultTxt gdResultTxt = new GdResultTxt(category, type, name);
        GdResultTxtBuilder builder = new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt);
        setResult(resultType, builder);
        finish();
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        Log.i(TAG, "handleGdException()");
        // Exceptions are reported as NA through setGdResult directly, so no value bundle is sent.
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType resultType, GDBundle gdBundle, int modelType) {
        // The bundle and model type are ignored; only the result type is used.
        setGdResult(resultType);
    }

    public void onClickConnect(View view) {
        Log.i(TAG, "onClickConnect()");
        // Does nothing before the service has connected.
        if (mHearableManager == null) return;

        mHearableManager.showReconnectDialog(this);
    }

    public void onClickReset(View view) {
        Log.i(TAG, "onClickReset()");
        if (mHearableManager == null) return;

        // When connected, it asks to switch hidden mode off; otherwise it offers the connect
        // dialog instead.
        if (mHearableManager.isConnected()) {
            mHearableManager.requestFactoryHiddenModeOff();
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    @Override
    public void mOnClick(View view) {
        final int viewId = view.getId();

        // Skip reports USKIP and Fail reports FAIL, both with the value bundle; any other view is
        // passed to the base class.
        switch (viewId) {
            case R.id.btn_skip:
                Log.i(TAG, "mOnClick Skip");
                sendResult(ResultType.USKIP);
                break;
            case R.id.btn_fail:
                Log.i(TAG, "mOnClick fail");
                sendResult(ResultType.FAIL);
                break;
            default:
                super.mOnClick(view);
                break;
        }
    }
}
