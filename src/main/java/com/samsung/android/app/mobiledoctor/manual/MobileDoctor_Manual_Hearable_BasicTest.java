/*
 * Runs a self test on connected earbuds over an SPP link and records the outcome as a diagnostic
 * result. When the diagnostics service binds, the activity takes the hearable manager, registers
 * mSppListener and decides between reporting "not supported", asking non-Buds models to turn
 * factory hidden mode off, or going straight to the ready step. The Start button sends a SELF_TEST
 * request. The reply arrives in onSppMessage, which logs every field, posts a TEST_RESULT_INFO
 * notification, folds the fields into PASS or FAIL and calls setGdResult. The fail and skip
 * buttons, exception handling, and the not-supported and excepted cases also end in the same
 * two-argument setGdResult, which unregisters the listener, builds the result text and finishes
 * the activity.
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
import com.samsung.android.app.mobiledoctor.manual.hearable.BudsDeviceInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgBasicTest;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.DeviceConfig;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.ModelName;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

/**
 * The annotation's fields mark this screen as a manual test for the BUDS device type under code
 * RA0, with an ordering value.
 */
@DiagnosticsUnitAnno(
        DeviceType = DeviceType.BUDS,
        DiagCode = "RA0",
        DiagOrder = 40040,
        DiagType = DiagType.MANUAL
)
public class MobileDoctor_Manual_Hearable_BasicTest extends MobileDoctorBaseActivity {

    /**
     * The log tag is "GDBUDS_" followed by the simple class name, so this screen's logs can be
     * filtered together with the other earbud tests.
     */
    private static final String TAG = "GDBUDS_" + MobileDoctor_Manual_Hearable_BasicTest.class.getSimpleName();

    /**
     * Stays null until onDiagnosticsServiceConnected runs. onDestroy, setGdResult, onClickConnect
     * and onClickReset all check for null before using it.
     */
    private HearableManager mHearableManager = null;

    /**
     * Fixed test item passed to SpecificationFactory to decide whether the connected model
     * supports this test at all.
     */
    private final HearableTestItem mHearableTestItem = HearableTestItem.SELF_TEST;

    /**
     * UI states handled by updateTestStep, which sets the description text and whether the Start
     * button is enabled.
     */
    enum TEST_STEP {
        NOT_CONNECTED,
        BASIC_TEST,
        REQUESTING,
        TIME_OUT
    }

    /**
     * The listener is registered before the connection check so that later Bluetooth status
     * changes and SPP replies reach this activity. For non-Buds models, Start is enabled only
     * after the FACTORY_HIDDEN_MODE_OFF reply arrives. Plain Buds skip that request. The same
     * decision is repeated in the BT_STATUS_CONNECTED branch below, so a change here must be
     * mirrored there.
     */
    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder binder) {
        super.onDiagnosticsServiceConnected(name, binder);

        mHearableManager = mDiagnosticsService.getHearableManager();
        mHearableManager.registerSppMessageListener(mSppListener);

        // Must run after mHearableManager is assigned, because updateConnectionStatus calls
        // isConnected on it without a null check.
        updateConnectionStatus();

        if (mHearableManager.isConnected()) {
            if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                Log.i(TAG, "Not supported");
                // Reporting NS goes through setGdResult, which finishes the activity, so no test
                // step is shown for unsupported models.
                setGdResult(Defines.ResultType.NS, null);
            } else {
                if (DeviceConfig.instance().getModelName() == ModelName.Buds) {
                    updateTestStep(TEST_STEP.BASIC_TEST);
                } else {
                    mHearableManager.requestFactoryHiddenModeOff();
                }
            }
        } else {
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class's handling reports true, the method returns before the layout is set
        // and before the exception check below runs.
        if (handleOnCreate()) {
            return;
        }
        setContentView(R.layout.activity_mobile_doctor_manual_hearable_basic_test);
        Log.i(TAG, "onCreate()");
        // The result popup style uses FAIL_SKIP, which matches the btn_fail and btn_skip ids
        // handled in mOnClick.
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        // An excepted diagnostic code reports NA at once. This can happen before the service
        // connects; mHearableManager is then still null, so setGdResult skips the unregister and
        // the wait.
        if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA, null);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // The listener is removed so that the manager stops calling back into an activity whose
        // views are being torn down. The null check covers an activity that was destroyed before
        // the service bound.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
        super.onDestroy();
    }

    /**
     * A single listener instance is kept in a field, so the same reference can be passed to both
     * register and unregister.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onBtStatusMessage(MessageType spp) {
            switch (spp) {
                // A fresh connection repeats the support and model check done at service
                // connection. This lets a user who connects after opening the screen proceed
                // without reopening it.
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();
                    if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        Log.i(TAG, "Not supported");
                        setGdResult(Defines.ResultType.NS, null);
                    } else {
                        if (DeviceConfig.instance().getModelName() == ModelName.Buds) {
                            updateTestStep(TEST_STEP.BASIC_TEST);
                        } else {
                            mHearableManager.requestFactoryHiddenModeOff();
                        }
                    }
                    break;
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    // On disconnect, the Start button stays enabled; pressing it then opens the
                    // connect dialog instead of sending a request.
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;
                // Only the status text changes here. The image and the test step keep whatever
                // they showed before.
                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    final TextView textView = (TextView) MobileDoctor_Manual_Hearable_BasicTest.this.
                            findViewById(R.id.textViewBtConnection);
                    textView.setText(getString(R.string.IDS_CONNECTING));
                    break;
            }
        }

        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
            // A null message is ignored, and the current step and result are left as they were.
            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }

            switch (receivedMsgInfo.msgType) {
                // Reply to requestFactoryHiddenModeOff. The reported hiddenMode value is only
                // logged, so any value moves the screen to the ready step.
                case FACTORY_HIDDEN_MODE_OFF:
                    if (!(receivedMsgInfo instanceof MsgFactoryHiddenMode)) {
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_OFF : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                        return;
                    }
                    MsgFactoryHiddenMode msgFactoryHiddenMode = (MsgFactoryHiddenMode) receivedMsgInfo;
                    Log.i(TAG, msgFactoryHiddenMode.msgType.getName() + ": mode = " + msgFactoryHiddenMode.hiddenMode);
                    // A message whose type is FACTORY_HIDDEN_MODE_OFF but whose class is different
                    // is dropped above, so the step changes only for a well-formed reply.
                    updateTestStep(TEST_STEP.BASIC_TEST);
                    break;
                // Reply to the SELF_TEST request sent by onClickStart. Setting BASIC_TEST
                // re-enables the Start button that REQUESTING disabled, although setGdResult
                // finishes the activity shortly after.
                case SELF_TEST:
                    if (!(receivedMsgInfo instanceof MsgBasicTest)) {
                        Log.i(TAG, "SELF_TEST : receivedMsgInfo is not instance of MsgBasicTest, so skip!");
                        return;
                    }
                    updateTestStep(TEST_STEP.BASIC_TEST);
                    final MsgBasicTest msgBasicTest = (MsgBasicTest) receivedMsgInfo;
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": hwVer; = " + msgBasicTest.hwVer.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": swVer = " + msgBasicTest.swVer.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": touchFwVer; = " + msgBasicTest.touchFwVer.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": leftSn; = " + msgBasicTest.leftSn.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": rightSn; = " + msgBasicTest.rightSn.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": leftBtAddress; = " + msgBasicTest.leftBtAddress.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": rightBtAddress; = " + msgBasicTest.rightBtAddress.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": leftAcceleratorX; = " + msgBasicTest.leftAcceleratorX.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": leftAcceleratorY; = " + msgBasicTest.leftAcceleratorY.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": leftAcceleratorZ; = " + msgBasicTest.leftAcceleratorZ.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": rightAcceleratorX = " + msgBasicTest.rightAcceleratorX.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": rightAcceleratorY = " + msgBasicTest.rightAcceleratorY.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": rightAcceleratorZ = " + msgBasicTest.rightAcceleratorZ.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": leftProximity = " + msgBasicTest.leftProximity.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": rightProximity = " + msgBasicTest.rightProximity.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": leftThermistor = " + msgBasicTest.leftThermistor.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": rightThermistor = " + msgBasicTest.rightThermistor.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": leftHall = " + msgBasicTest.leftHall.getString());
                    Log.i(TAG, msgBasicTest.msgType.getName() + ": rightHall = " + msgBasicTest.rightHall.getString());

                    // Every measured field is sent to the diagnostics side as a string under a
                    // fixed key. These keys differ from the shorter names, such as "L_Accel_X",
                    // that setGdResult writes into the result text.
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT_INFO")
                            .putString("HW_VERSION", msgBasicTest.hwVer.getString())
                            .putString("SW_VERSION", msgBasicTest.swVer.getString())
                            .putString("L_SERIAL_NUMBER", msgBasicTest.leftSn.getString())
                            .putString("R_SERIAL_NUMBER", msgBasicTest.rightSn.getString())
                            .putString("TOUCH_FW_VERSION", msgBasicTest.touchFwVer.getString())
                            .putString("L_SERIAL_NUMBER", msgBasicTest.leftSn.getString())
                            .putString("R_SERIAL_NUMBER", msgBasicTest.rightSn.getString())
                            .putString("L_BT_ADDRESS", msgBasicTest.leftBtAddress.getString())
                            .putString("R_BT_ADDRESS", msgBasicTest.rightBtAddress.getString())
                            .putString("L_ACCELERATOR_X", msgBasicTest.leftAcceleratorX.getString())
                            .putString("L_ACCELERATOR_Y", msgBasicTest.leftAcceleratorY.getString())
                            .putString("L_ACCELERATOR_Z", msgBasicTest.leftAcceleratorZ.getString())
                            .putString("R_ACCELERATOR_X", msgBasicTest.rightAcceleratorX.getString())
                            .putString("R_ACCELERATOR_Y", msgBasicTest.rightAcceleratorY.getString())
                            .putString("R_ACCELERATOR_Z", msgBasicTest.rightAcceleratorZ.getString())
                            .putString("L_PROXIMITY", msgBasicTest.leftProximity.getString())
                            .putString("R_PROXIMITY", msgBasicTest.rightProximity.getString())
                            .putString("L_THERMISTOR", msgBasicTest.leftThermistor.getString())
                            .putString("R_THERMISTOR", msgBasicTest.rightThermistor.getString())
                            .putString("L_HALL", msgBasicTest.leftHall.getString())
                            .putString("R_HALL", msgBasicTest.rightHall.getString())
                    );
                    // The total is decided first, then the same message is passed on so the result
                    // text carries the per-field values.
                    setGdResult(getTotalResult(msgBasicTest), msgBasicTest);
                    break;
            }
        }
    };

    /**
     * Returns FAIL if any one of the nineteen fields is identical to ResultType.FAIL, and PASS
     * otherwise. For example, if eighteen fields are PASS and leftHall is FAIL, the test fails.
     * Any value other than FAIL, such as NA, still counts toward PASS.
     */
    private Defines.ResultType getTotalResult(MsgBasicTest msgBasicTest) {
        if (msgBasicTest.hwVer == Defines.ResultType.FAIL ||
                msgBasicTest.swVer == Defines.ResultType.FAIL ||
                msgBasicTest.touchFwVer == Defines.ResultType.FAIL ||
                msgBasicTest.leftSn == Defines.ResultType.FAIL ||
                msgBasicTest.rightSn == Defines.ResultType.FAIL ||
                msgBasicTest.leftBtAddress == Defines.ResultType.FAIL ||
                msgBasicTest.rightBtAddress == Defines.ResultType.FAIL ||
                msgBasicTest.leftAcceleratorX == Defines.ResultType.FAIL ||
                msgBasicTest.leftAcceleratorY == Defines.ResultType.FAIL ||
                msgBasicTest.leftAcceleratorZ == Defines.ResultType.FAIL ||
                msgBasicTest.rightAcceleratorX == Defines.ResultType.FAIL ||
                msgBasicTest.rightAcceleratorY == Defines.ResultType.FAIL ||
                msgBasicTest.rightAcceleratorZ == Defines.ResultType.FAIL ||
                msgBasicTest.leftProximity == Defines.ResultType.FAIL ||
                msgBasicTest.rightProximity == Defines.ResultType.FAIL ||
                msgBasicTest.leftThermistor == Defines.ResultType.FAIL ||
                msgBasicTest.rightThermistor == Defines.ResultType.FAIL ||
                msgBasicTest.leftHall == Defines.ResultType.FAIL ||
                msgBasicTest.rightHall == Defines.ResultType.FAIL) {
            return Defines.ResultType.FAIL;
        } else {
            return Defines.ResultType.PASS;
        }
    }


    /**
     * Sets the connection image and message, shown in blue when connected and in red when not. The
     * method calls isConnected directly, so mHearableManager must already be set.
     */
    private void updateConnectionStatus() {
        if (mHearableManager.isConnected()) {
            ((ImageView) findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_connected);

            final TextView textView = (TextView) findViewById(R.id.textViewBtConnection);
            textView.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            textView.setTextColor(Color.BLUE);
        } else {
            ((ImageView) findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_disconnected);

            final TextView textView = (TextView) findViewById(R.id.textViewBtConnection);
            textView.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            textView.setTextColor(Color.RED);
        }
    }

    /**
     * REQUESTING only disables the button and keeps the description text already on screen. The
     * other three steps set a description and enable Start.
     */
    private void updateTestStep(TEST_STEP testStep) {
        final TextView textViewDescription = (TextView) findViewById(R.id.textViewDescription);
        final Button buttonStart = (Button) findViewById(R.id.buttonStart);

        if (testStep == TEST_STEP.NOT_CONNECTED) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
            buttonStart.setEnabled(true);
        } else if (testStep == TEST_STEP.BASIC_TEST) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_BASIC_TEST_DESCRIPTION));
            buttonStart.setEnabled(true);
        } else if (testStep == TEST_STEP.REQUESTING) {
            buttonStart.setEnabled(false);
        } else if (testStep == TEST_STEP.TIME_OUT) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_BASIC_TEST_DESCRIPTION));
            buttonStart.setEnabled(true);
        }
    }

    /**
     * The listener is unregistered first, so that a late SELF_TEST reply or status change cannot
     * report a second result during the waitFor call with 3000L that follows.
     */
    private void setGdResult(Defines.ResultType resultType, MsgBasicTest msgBasicTest) {
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
            waitFor(3000L);
        }

        GdResultTxt hearableTest = new GdResultTxt(
                "RA",
                "HearableBasicTest",
                Utils.getResultString(resultType)
        );

        // The serial numbers come from BudsDeviceInfo rather than from the message. They are
        // recorded even for fail, skip and NA results that carry no message.
        hearableTest.addValue("L_Sn", BudsDeviceInfo.serialNumberLeft);
        hearableTest.addValue("R_Sn", BudsDeviceInfo.serialNumberRight);
        // Without a message, every measured field is written as "na". The keys and their order
        // match the else branch, so the result text has the same shape whatever the outcome.
        if (msgBasicTest == null) {
            hearableTest.addValue("Hw_Ver", "na");
            hearableTest.addValue("Sw_Ver", "na");
            hearableTest.addValue("Touch_Fw_Ver", "na");
            hearableTest.addValue("L_Bt_Addr", "na");
            hearableTest.addValue("R_Bt_Addr", "na");
            hearableTest.addValue("L_Accel_X", "na");
            hearableTest.addValue("L_Accel_Y", "na");
            hearableTest.addValue("L_Accel_Z", "na");
            hearableTest.addValue("R_Accel_X", "na");
            hearableTest.addValue("R_Accel_Y", "na");
            hearableTest.addValue("R_Accel_Z", "na");
            hearableTest.addValue("L_Proxi", "na");
            hearableTest.addValue("R_Proxi", "na");
            hearableTest.addValue("L_Thermistor", "na");
            hearableTest.addValue("R_Thermistor", "na");
            hearableTest.addValue("L_Hall", "na");
            hearableTest.addValue("R_Hall", "na");
        } else {
            hearableTest.addValue("Hw_Ver", msgBasicTest.hwVer.getString());
            hearableTest.addValue("Sw_Ver", msgBasicTest.swVer.getString());
            hearableTest.addValue("Touch_Fw_Ver", msgBasicTest.touchFwVer.getString());
            hearableTest.addValue("L_Bt_Addr", msgBasicTest.leftBtAddress.getString());
            hearableTest.addValue("R_Bt_Addr", msgBasicTest.rightBtAddress.getString());
            hearableTest.addValue("L_Accel_X", msgBasicTest.leftAcceleratorX.getString());
            hearableTest.addValue("L_Accel_Y", msgBasicTest.leftAcceleratorY.getString());
            hearableTest.addValue("L_Accel_Z", msgBasicTest.leftAcceleratorZ.getString());
            hearableTest.addValue("R_Accel_X", msgBasicTest.rightAcceleratorX.getString());
            hearableTest.addValue("R_Accel_Y", msgBasicTest.rightAcceleratorY.getString());
            hearableTest.addValue("R_Accel_Z", msgBasicTest.rightAcceleratorZ.getString());
            hearableTest.addValue("L_Proxi", msgBasicTest.leftProximity.getString());
            hearableTest.addValue("R_Proxi", msgBasicTest.rightProximity.getString());
            hearableTest.addValue("L_Thermistor", msgBasicTest.leftThermistor.getString());
            hearableTest.addValue("R_Thermistor", msgBasicTest.rightThermistor.getString());
            hearableTest.addValue("L_Hall", msgBasicTest.leftHall.getString());
            hearableTest.addValue("R_Hall", msgBasicTest.rightHall.getString());
        }

        // The fourth builder argument is passed as an empty string. The builder, together with the
        // result type, goes to setResult before finish closes the screen.
        GdResultTxtBuilder builder = new GdResultTxtBuilder(this,
                Utils.getResultString(resultType),
                getDiagCode(),
                "",
                hearableTest);

        setResult(resultType, builder);
        finish();
    }

    @Override
    public void handleGdException(GDBundle exceptionBundle) {
        // Any exception reported by the base class becomes an NA result with no measured data.
        setGdResult(Defines.ResultType.NA, null);
    }

    /**
     * Overrides the base class's three-argument version and discards the bundle and reason.
     * Results reported by the base class therefore take the local path, which unregisters the
     * listener and writes this test's result format.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int reason) {
        setGdResult(result, null);
    }

    /**
     * Does nothing until the service is connected; mHearableManager is null before that.
     */
    public void onClickConnect(View v) {
        Log.i(TAG, "onClickConnect()");
        if (mHearableManager == null) return;
        // Unlike onClickReset and onClickStart, this always shows the reconnect dialog, even when
        // a device is already connected.
        mHearableManager.showReconnectDialog(this);
    }

    /**
     * When connected, this asks again for factory hidden mode off. The reply then re-enables the
     * ready step through onSppMessage. When not connected, it shows the connect dialog instead.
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
     * The button is disabled through REQUESTING before the request is sent, so it cannot be
     * pressed again until the SELF_TEST reply sets BASIC_TEST. The request is sent with a null
     * payload.
     */
    public void onClickStart(View v) {
        Log.i(TAG, "onClickStart()");
        if (mHearableManager.isConnected()) {
            updateTestStep(TEST_STEP.REQUESTING);
            mHearableManager.sendSppMessage(MessageType.SELF_TEST, null);
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    @Override
    public void mOnClick(View v) {
        // The fail and skip buttons report FAIL and USKIP without a message, so their result text
        // holds the stored serial numbers and "na" for every other field. All other views go to
        // the base handler.
        switch (v.getId()) {
            case R.id.btn_fail:
                Log.i(TAG, "mOnClick : fail");
                setGdResult(Defines.ResultType.FAIL, null);
                break;
            case R.id.btn_skip:
                Log.i(TAG, "mOnClick : Skip");
                setGdResult(Defines.ResultType.USKIP, null);
                break;
            default:
                super.mOnClick(v);
        }
    }
}
