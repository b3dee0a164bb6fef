/*
 * Runs a manual earbud charging check over an SPP link and reports a left and a right result. When
 * the diagnostics service connects, the activity gets the HearableManager and registers
 * mSppListener. If the device is connected and the item is supported, it either asks for factory
 * hidden mode first or starts right away. startTest sends BATTERY_LEVEL. Each reply stores its
 * values and sends the next request: CHARGING_VOLTAGE, then CHARGING_CURRENT. The final reply is
 * judged per side and passed to sendResult, which reports, unregisters the listener and finishes.
 * mTestStep controls the start button and blocks duplicate request chains.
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
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DeviceType;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgBatteryLevel;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgChargingCurrent;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

/**
 * Metadata for this unit: diagnostic code "RAA", order 40080, a manual test for the BUDS device
 * type.
 */
@DiagnosticsUnitAnno(
        DiagCode = "RAA",
        DiagOrder = 40080,
        DiagType = DiagType.MANUAL,
        DeviceType = DeviceType.BUDS
)
public class MobileDoctor_Manual_Hearable_BatteryChargingCurrent extends MobileDoctorBaseActivity {
    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_BatteryChargingCurrent";

    /**
     * UI states: each one sets the description text and whether the start button is enabled, and
     * REQUESTING also makes startTest ignore further starts while a request chain is pending.
     */
    private enum TEST_STEP {
        NOT_CONNECTED,
        CHARGING_CURRENT,
        REQUESTING,
        TIME_OUT,
    }
    /**
     * Stays null until onDiagnosticsServiceConnected runs, so every path that uses it must come
     * after the service connection.
     */
    private HearableManager mHearableManager = null;
    private TEST_STEP mTestStep;
    /**
     * Measurements are filled in reply order (battery level, then voltage, then current), and
     * initValues(-1) marks them as not measured.
     */
    private float mLeftCurrent;
    private float mRightCurrent;
    private float mLeftVoltage;
    private float mRightVoltage;
    private float mLeftBatteryLevel;
    private float mRightBatteryLevel;
    /**
     * One fixed item is used for the support check, the hidden-mode request and the spec lookup,
     * so all three refer to the same test.
     */
    private final HearableTestItem mHearableTestItem = HearableTestItem.BATTERY_CHARGING_CURRENT;


    @Override
    protected void onDiagnosticsServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onDiagnosticsServiceConnected(componentName, iBinder);

        // The listener is registered before any request is sent below, so replies to those
        // requests reach mSppListener.
        mHearableManager = mDiagnosticsService.getHearableManager();
        mHearableManager.registerSppMessageListener(mSppListener);

        updateConnectionStatus();

        // This repeats the BT_STATUS_CONNECTED handling in mSppListener; when not yet connected,
        // that event starts the test later.
        if (mHearableManager.isConnected()) {
            if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                Log.i(TAG, "Not supported");
                // Values are set to -1 before the NS report so the reported voltages and currents
                // show that nothing was measured.
                initValues(-1);
                sendResult(ResultType.NS, ResultType.NS);
                return;
            }
            // When hidden mode must change, the test starts only after the FACTORY_HIDDEN_MODE_ON
            // reply arrives in onSppMessage.
            if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                updateTestStep(TEST_STEP.REQUESTING);
                mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
            } else {
                updateTestStep(TEST_STEP.CHARGING_CURRENT);
                startTest();
            }
        } else {
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If handleOnCreate returns true, the activity skips setting its layout and the
        // excepted-test check.
        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.activity_mobile_doctor_manual_hearable_battery_charging_current);
        Log.i(TAG, "onCreate()");
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        // An excepted test reports NA straight away; mHearableManager is still null here, so
        // setGdResult skips unregistering and just finishes.
        if (isExceptedTest(this.getDiagCode())) {
            Log.i(TAG, "Excepted Test!");
            initValues(-1);
            sendResult(ResultType.NA, ResultType.NA);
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
        // Unregisters in case no result was sent; if setGdResult already ran, this is a second
        // unregister of the same listener.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

    /**
     * Shows the current isConnected state with a matching icon, text and color (blue when
     * connected, red when not).
     */
    private void updateConnectionStatus() {
        if (mHearableManager.isConnected()) {
            ((ImageView) findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_connected);
            TextView textView = ((TextView) findViewById(R.id.textViewBtConnection));
            textView.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            textView.setTextColor(Color.BLUE);
        } else {
            ((ImageView) findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_disconnected);
            TextView textView = ((TextView) findViewById(R.id.textViewBtConnection));
            textView.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            textView.setTextColor(Color.RED);
        }
    }

    /**
     * mTestStep is stored before the views change; REQUESTING only disables the button and keeps
     * the previous description.
     */
    private void updateTestStep(TEST_STEP step) {
        TextView descriptionTextView = findViewById(R.id.textViewDescription);
        Button startButton = findViewById(R.id.buttonStart);
        mTestStep = step;
        if (step == TEST_STEP.NOT_CONNECTED) {
            descriptionTextView.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
            startButton.setEnabled(false);
        } else if (step == TEST_STEP.CHARGING_CURRENT) {
            descriptionTextView.setText(getString(R.string.IDS_HEARABLE_CHARGING_CURRENT_DESCRIPTION));
            startButton.setEnabled(true);
        } else if (step == TEST_STEP.REQUESTING) {
            startButton.setEnabled(false);
        } else if (step == TEST_STEP.TIME_OUT) {
            descriptionTextView.setText(getString(R.string.IDS_HEARABLE_CHARGING_CURRENT_DESCRIPTION));
            startButton.setEnabled(true);
        }
    }

    /**
     * Every call in this class passes -1, which resets the battery levels as well as the reported
     * voltages and currents.
     */
    private void initValues(float value) {
        mLeftBatteryLevel = value;
        mRightBatteryLevel = value;
        mLeftVoltage = value;
        mRightVoltage = value;
        mLeftCurrent = value;
        mRightCurrent = value;
    }

    /**
     * Sends a notification with both per-side results and the voltages and currents (battery
     * levels are not included), then sets the combined result. setGdResult finishes the activity,
     * so this call ends the test.
     */
    private void sendResult(ResultType resultL, ResultType resultR) {
        Log.i(TAG, "sendResult");
        GDNotiBundle gdNotiBundle = new GDNotiBundle("TEST_RESULT_INFO");
        gdNotiBundle.putString("L_RESULT", resultL.toString());
        gdNotiBundle.putString("R_RESULT", resultR.toString());
        gdNotiBundle.putString("L_CHARGING_CURRENT", Float.toString(mLeftCurrent));
        gdNotiBundle.putString("R_CHARGING_CURRENT", Float.toString(mRightCurrent));
        gdNotiBundle.putString("L_CHARGING_VOLTAGE", Float.toString(mLeftVoltage));
        gdNotiBundle.putString("R_CHARGING_VOLTAGE", Float.toString(mRightVoltage));
        sendDiagMessage(gdNotiBundle);

        setGdResult(getTotalResult(resultL, resultR));
    }

    /**
     * Order of precedence: any FAIL wins; then both NA, both USKIP or both NS; any other mix
     * counts as PASS. For example, PASS with NA gives PASS, and NA with NS also falls through to
     * PASS.
     */
    private ResultType getTotalResult(ResultType resultL, ResultType resultR) {
        if (resultL == ResultType.FAIL || resultR == ResultType.FAIL) {
            return ResultType.FAIL;
        } else if (resultL == ResultType.NA && resultR == ResultType.NA) {
            return ResultType.NA;
        } else if ((resultL == ResultType.USKIP && resultR == ResultType.USKIP)) {
            return ResultType.USKIP;
        } else if ((resultL == ResultType.NS && resultR == ResultType.NS)) {
            return ResultType.NS;
        } else {
            return ResultType.PASS;
        }
    }

    private void setGdResult(ResultType mResultType) {
        // The listener is unregistered first so late SPP replies cannot trigger another sendResult
        // while the activity finishes.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }

        // The result text holds the voltage and current of each side, not the battery levels, and
        // the same result string goes into the builder.
        GdResultTxt gdResultTxt = new GdResultTxt("RA", "HearableBatteryChargingCurrent", Utils.getResultString(mResultType));
        gdResultTxt.addValue("L_HearableChargingVoltage", Float.toString(mLeftVoltage));
        gdResultTxt.addValue("R_HearableChargingVoltage", Float.toString(mRightVoltage));
        gdResultTxt.addValue("L_HearableChargingCurrent", Float.toString(mLeftCurrent));
        gdResultTxt.addValue("R_HearableChargingCurrent", Float.toString(mRightCurrent));
        setResult(mResultType, new GdResultTxtBuilder(this, Utils.getResultString(mResultType), this.getDiagCode(), "", gdResultTxt));
        finish();
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Any exception is reported as NA, together with whatever values are held at that moment.
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType resultType, GDBundle gdBundle, int i) {
        // The base-class variant is sent to the single-argument version; the bundle and int are
        // ignored.
        setGdResult(resultType);
    }

    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onBtStatusMessage(MessageType msgType) {
            // Status types not listed here fall through the switch and are ignored.
            switch (msgType) {
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;
                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    // Only the connection text changes; the icon and the test step stay as they
                    // were.
                    TextView textView = findViewById(R.id.textViewBtConnection);
                    textView.setText(getString(R.string.IDS_CONNECTING));
                    break;
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();
                    if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        Log.i(TAG, "Not supported");
                        initValues(-1);
                        sendResult(ResultType.NS, ResultType.NS);
                        break;
                    }
                    if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                        updateTestStep(TEST_STEP.REQUESTING);
                        mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                    } else {
                        updateTestStep(TEST_STEP.CHARGING_CURRENT);
                        startTest();
                    }
                    break;
            }
        }

        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
            // Null or mismatched messages return without changing any state, so mTestStep stays
            // REQUESTING and the start button stays disabled.
            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }

            switch (receivedMsgInfo.msgType) {
                case FACTORY_HIDDEN_MODE_ON:
                    if (!(receivedMsgInfo instanceof MsgFactoryHiddenMode)) {
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                        return;
                    }
                    MsgFactoryHiddenMode factoryHiddenMode = (MsgFactoryHiddenMode) receivedMsgInfo;
                    Log.i(TAG, factoryHiddenMode.msgType.getName() + ": mode = " + factoryHiddenMode.hiddenMode);
                    // The step must move off REQUESTING before startTest is called. Otherwise the
                    // REQUESTING state set when hidden mode was requested would make startTest
                    // skip the test.
                    updateTestStep(TEST_STEP.CHARGING_CURRENT);
                    startTest();
                    break;
                case BATTERY_LEVEL:
                    if (!(receivedMsgInfo instanceof MsgBatteryLevel)) {
                        Log.i(TAG, "BATTERY_LEVEL : receivedMsgInfo is not instance of MsgBatteryLevel, so skip!");
                        return;
                    }
                    MsgBatteryLevel batteryLevel = (MsgBatteryLevel) receivedMsgInfo;
                    Log.i(TAG, batteryLevel.msgType.getName() + " : " + "L-BatteryLevel = " + batteryLevel.leftResult
                            + ", R-BatteryLevel = " + batteryLevel.rightResult);
                    // Battery levels are kept only for the 8000 threshold check in the
                    // CHARGING_CURRENT reply.
                    mLeftBatteryLevel = batteryLevel.leftResult;
                    mRightBatteryLevel = batteryLevel.rightResult;
                    mHearableManager.sendSppMessage(MessageType.CHARGING_VOLTAGE);
                    break;
                case CHARGING_VOLTAGE:
                    // The voltage reply uses the MsgChargingCurrent type, so its leftResult and
                    // rightResult are read as voltages.
                    if (!(receivedMsgInfo instanceof MsgChargingCurrent)) {
                        Log.i(TAG, "CHARGING_VOLTAGE : receivedMsgInfo is not instance of MsgChargingCurrent, so skip!");
                        return;
                    }
                    MsgChargingCurrent chargingVoltage = (MsgChargingCurrent) receivedMsgInfo;
                    Log.i(TAG, chargingVoltage.msgType.getName());
                    mLeftVoltage = chargingVoltage.leftResult;
                    mRightVoltage = chargingVoltage.rightResult;
                    mHearableManager.sendSppMessage(MessageType.CHARGING_CURRENT);
                    break;
                case CHARGING_CURRENT:
                    if (!(receivedMsgInfo instanceof MsgChargingCurrent)) {
                        Log.i(TAG, "CHARGING_CURRENT : receivedMsgInfo is not instance of MsgChargingCurrent, so skip!");
                        return;
                    }
                    MsgChargingCurrent chargingCurrent = (MsgChargingCurrent) receivedMsgInfo;
                    Log.i(TAG, chargingCurrent.msgType.getName());
                    // A battery level of 8000 or more on either side skips the spec check and passes both sides
                    if (mLeftBatteryLevel >= 8000 || mRightBatteryLevel >= 8000) {
                        Log.i(TAG, "receivedMsgInfo is null, so skip!");
                        // Currents are still stored so the PASS report contains the measured
                        // values.
                        mLeftCurrent = chargingCurrent.leftResult;
                        mRightCurrent = chargingCurrent.rightResult;
                        sendResult(ResultType.PASS, ResultType.PASS);
                        return;
                    }
                    mLeftCurrent = chargingCurrent.leftResult;
                    mRightCurrent = chargingCurrent.rightResult;
                    // If there is no SpecificationFactory instance, a side stays NA; each side is
                    // judged on its own with its own VOLTAGE and CURRENT.
                    ResultType leftTotal = ResultType.NA;
                    if (SpecificationFactory.getInstance() != null) {
                        GDBundle gdBundleSPP = new GDBundle(null);
                        // Converting the float through Float.toString gives a double equal to the
                        // shown decimal. For example, 4.2f becomes 4.2 instead of the widened
                        // 4.199999809265137.
                        gdBundleSPP.putDouble("VOLTAGE", Double.parseDouble(Float.toString(mLeftVoltage)));
                        gdBundleSPP.putDouble("CURRENT", chargingCurrent.leftResult);
                        leftTotal = SpecificationFactory.getInstance().getResult(mHearableTestItem, gdBundleSPP);
                    }
                    ResultType rightTotal = ResultType.NA;
                    if (SpecificationFactory.getInstance() != null) {
                        GDBundle gdBundleSPP = new GDBundle(null);
                        gdBundleSPP.putDouble("VOLTAGE", Double.parseDouble(Float.toString(mRightVoltage)));
                        gdBundleSPP.putDouble("CURRENT", chargingCurrent.rightResult);
                        rightTotal = SpecificationFactory.getInstance().getResult(mHearableTestItem, gdBundleSPP);
                    }
                    // The sides are combined by getTotalResult: for example, left PASS and right
                    // FAIL gives FAIL overall.
                    sendResult(leftTotal, rightTotal);
                    break;
            }
        }
    };

    public void onClickConnect(View view) {
        Log.i(TAG, "onClickConnect()");
        // Does nothing before the diagnostics service has connected.
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    /**
     * When connected and not already requesting, this marks the step REQUESTING, resets all values
     * to -1 and sends BATTERY_LEVEL to start the chain. Repeated starts are ignored until the step
     * changes. When not connected, it shows the connect dialog.
     */
    private void startTest() {
        Log.i(TAG, "startTest()");
        if (mHearableManager.isConnected()) {
            if (mTestStep != TEST_STEP.REQUESTING) {
                updateTestStep(TEST_STEP.REQUESTING);
                initValues(-1);
                mHearableManager.sendSppMessage(MessageType.BATTERY_LEVEL);
            } else {
                Log.i(TAG, "mTestStep == REQUESTING, so skip!");
            }
        } else {
            mHearableManager.showConnectDialog(MobileDoctor_Manual_Hearable_BatteryChargingCurrent.this);
        }
    }

    public void onClickStart(View view) {
        Log.i(TAG, "onClickStart()");
        startTest();
    }

    public void onClickReset(View view) {
        Log.i(TAG, "onClickReset()");
        if (mHearableManager == null) return;
        if (mHearableManager.isConnected()) {
            // Turns factory hidden mode off without changing the test step or the stored values.
            mHearableManager.requestFactoryHiddenModeOff();
        } else {
            mHearableManager.showConnectDialog(MobileDoctor_Manual_Hearable_BatteryChargingCurrent.this);
        }
    }

    @Override
    public void mOnClick(View view) {
        // The fail and skip buttons give both sides the same result and -1 values, so the total
        // becomes FAIL or USKIP; other ids go to the base class.
        switch (view.getId()) {
            case R.id.btn_fail:
                initValues(-1);
                sendResult(ResultType.FAIL, ResultType.FAIL);
                Log.i(TAG, "mOnClick fail");
                break;
            case R.id.btn_skip:
                initValues(-1);
                sendResult(ResultType.USKIP, ResultType.USKIP);
                Log.i(TAG, "mOnClick Skip");
                break;
            default:
                super.mOnClick(view);
                break;
        }
    }
}
