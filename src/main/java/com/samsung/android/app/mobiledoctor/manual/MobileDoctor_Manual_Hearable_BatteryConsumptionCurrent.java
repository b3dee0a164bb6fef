/*
 * Runs a manual diagnostic that asks a connected pair of earbuds over an SPP link for their left
 * and right consumption current, grades each value against a specification, and reports one
 * combined result before closing the screen. Once the diagnostics service connects, the activity
 * takes the hearable manager from it, registers its listener, and moves through test steps that
 * enable or disable the Start button. A factory hidden mode may have to be switched on before a
 * measurement is requested. Bluetooth status changes and SPP replies both arrive through the one
 * listener, and a reply, an unsupported item, Skip, Fail or an exception all end in setGdResult,
 * which unregisters the listener and finishes.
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
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgConsumptionCurrent;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "RAB", DiagType = DiagType.MANUAL, DiagOrder = 40_130, DeviceType = DeviceType.BUDS)
public class MobileDoctor_Manual_Hearable_BatteryConsumptionCurrent extends MobileDoctorBaseActivity {
    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_BatteryConsumptionCurrent";

    /**
     * REQUESTING marks an outstanding request to the earbuds; updateTestStep keeps Start disabled
     * in that step and in NOT_CONNECTED, and enables it in the other two.
     */
    enum TEST_STEP { NOT_CONNECTED, CONSUMPTION_CURRENT, REQUESTING, TIME_OUT };
    private HearableManager mHearableManager = null;
    private TEST_STEP mTestStep;
    /**
     * Passed to the specification lookups and the hidden-mode checks, so every grading and support
     * decision in this screen uses this one item.
     */
    private final HearableTestItem mHearableTestItem = HearableTestItem.BATTERY_CUNSUMPTION_CURRENT;
    /**
     * Last reported values for each side; set to -1 when the test ends without a measurement, and
     * 0 until something is stored. Both go into the notification bundle and the result text.
     */
    private float mLeftValue;
    private float mRightValue;

    /**
     * Receives SPP replies and Bluetooth status changes from the hearable manager for as long as
     * it stays registered; setGdResult and onDestroy remove it.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }

            switch (receivedMsgInfo.msgType) {
                case FACTORY_HIDDEN_MODE_ON:
                     // A reply whose object type does not match its message type is ignored,
                     // leaving the test step unchanged.
                     if (!(receivedMsgInfo instanceof MsgFactoryHiddenMode)) {
                         Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                         return;
                     }

                     MsgFactoryHiddenMode msgHiddenMode = (MsgFactoryHiddenMode) receivedMsgInfo;
                     Log.i(TAG, msgHiddenMode.msgType.getName()+ ": mode = " + msgHiddenMode.hiddenMode);

                     // The reported mode value is only logged; any hidden-mode reply moves to the
                     // step that enables Start.
                     updateTestStep(TEST_STEP.CONSUMPTION_CURRENT);
                    break;
                case CONSUMPTION_CURRENT:
                    if (!(receivedMsgInfo instanceof MsgConsumptionCurrent)) {
                        Log.i(TAG, "CONSUMPTION_CURRENT : receivedMsgInfo is not instance of MsgConsumptionCurrent, so skip!");
                        return;
                    }

                    MsgConsumptionCurrent msgConsumptionCurrent = (MsgConsumptionCurrent) receivedMsgInfo;
                    Log.i(TAG, msgConsumptionCurrent.msgType.getName() + " : L-ConsumptionCurrent = " + msgConsumptionCurrent.leftResult
                            + ", R-ConsumptionCurrent = " + msgConsumptionCurrent.rightResult);

                    // Raw values are stored before grading so that sendResult and setGdResult
                    // report them alongside the pass/fail verdicts.
                    mLeftValue = msgConsumptionCurrent.leftResult;
                    mRightValue = msgConsumptionCurrent.rightResult;

                    // Without a specification instance each side is graded NA; getTotalResult then
                    // gives NA for the whole test, since neither side can be FAIL.
                    Defines.ResultType leftResult = (SpecificationFactory.getInstance() != null)
                            ? SpecificationFactory.getInstance().getResult(mHearableTestItem, msgConsumptionCurrent.leftResult) : Defines.ResultType.NA;
                    Defines.ResultType rightResult = (SpecificationFactory.getInstance() != null)
                            ? SpecificationFactory.getInstance().getResult(mHearableTestItem, msgConsumptionCurrent.rightResult) : Defines.ResultType.NA;

                    // Ends the test: the result is sent and the activity finishes.
                    sendResult(leftResult, rightResult);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onBtStatusMessage(MessageType messageType) {
            switch (messageType) {
                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    // Only the text changes here; the icon and the test step keep their previous
                    // state until the next status message.
                    TextView tv_bt_connection = (TextView) findViewById(R.id.textViewBtConnection);
                    tv_bt_connection.setText(getString(R.string.IDS_CONNECTING));
                    break;
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    // No link is treated as a disconnect: icon and text switch to the disconnected
                    // look and Start is disabled.
                    updateConnectionStatus();
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();

                    // An unsupported item ends the test at once with NS on both sides and -1
                    // values.
                    if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        Log.i(TAG, "Not supported");

                        initValues(-1);
                        sendResult(Defines.ResultType.NS, Defines.ResultType.NS);
                        return;
                    }

                    // When the hidden mode must change, Start stays disabled until the
                    // FACTORY_HIDDEN_MODE_ON reply moves the step on.
                    if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                        updateTestStep(TEST_STEP.REQUESTING);
                        mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                    } else {
                        updateTestStep(TEST_STEP.CONSUMPTION_CURRENT);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder iBinder) {
        super.onDiagnosticsServiceConnected(name, iBinder);

        // The listener is registered before the connection check so that later status changes and
        // replies reach this screen.
        mHearableManager = mDiagnosticsService.getHearableManager();
        mHearableManager.registerSppMessageListener(mSppListener);

        updateConnectionStatus();

        // Same decision as the BT_STATUS_CONNECTED case, for earbuds that were already connected
        // when the service bound.
        if (mHearableManager.isConnected()) {
            if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                Log.i(TAG, "Not supported");

                initValues(-1);
                sendResult(Defines.ResultType.NS, Defines.ResultType.NS);
                return;
            }

            if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                updateTestStep(TEST_STEP.REQUESTING);
                mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
            } else {
                updateTestStep(TEST_STEP.CONSUMPTION_CURRENT);
            }
        } else {
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true the layout is never set and nothing else runs here.
        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.activity_mobile_doctor_manual_hearable_battery_consumption_current);
        Log.i(TAG, "onCreate()");

        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
        // An excepted diagnostic code is reported as NA on both sides with -1 values and the
        // screen finishes without testing.
        if (isExceptedTest(getDiagCode())) {
            initValues(-1);
            sendResult(Defines.ResultType.NA, Defines.ResultType.NA);
            return;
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

        // The manager is still null if the service never connected, hence the check.
        if(mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

    /**
     * Expects mHearableManager to be set; it is called only from the service-connected path and
     * from listener callbacks.
     */
    private void updateConnectionStatus() {
        if (mHearableManager.isConnected()) {
            ((ImageView)findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_connected);

            TextView tv_bt_connection = (TextView) findViewById(R.id.textViewBtConnection);
            tv_bt_connection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            tv_bt_connection.setTextColor(Color.BLUE);
        }
        else {
            ((ImageView)findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_disconnected);

            TextView tv_bt_connection = (TextView) findViewById(R.id.textViewBtConnection);
            tv_bt_connection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            tv_bt_connection.setTextColor(Color.RED);
        }
    }

    /**
     * The step is stored before the UI is updated; REQUESTING leaves the description text as it
     * was and only disables Start.
     */
    private void updateTestStep(TEST_STEP testStep) {
        TextView tvDescription = findViewById(R.id.textViewDescription);
        Button btnStart = findViewById(R.id.buttonStart);
        mTestStep = testStep;

        if (mTestStep == TEST_STEP.NOT_CONNECTED) {
            tvDescription.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
            btnStart.setEnabled(false);
        } else if (mTestStep == TEST_STEP.CONSUMPTION_CURRENT) {
            tvDescription.setText(getString(R.string.IDS_HEARABLE_CONSUMPTION_CURRENT_DESCRIPTION));
            btnStart.setEnabled(true);
        } else if (mTestStep == TEST_STEP.REQUESTING) {
            btnStart.setEnabled(false);
        } else if (mTestStep == TEST_STEP.TIME_OUT) {
            tvDescription.setText(getString(R.string.IDS_HEARABLE_CONSUMPTION_CURRENT_DESCRIPTION));
            btnStart.setEnabled(true);
        }
    }

    private void initValues(float value) {
        mLeftValue = value;
        mRightValue = value;
    }

    private void sendResult(Defines.ResultType leftResult, Defines.ResultType rightResult) {
        Log.i(TAG, "sendResult");

        // Values are written with Float.toString, so a -1 from initValues appears as "-1.0".
        GDNotiBundle notiBundle = new GDNotiBundle("TEST_RESULT_INFO");
        notiBundle.putString("L_RESULT", leftResult.toString());
        notiBundle.putString("R_RESULT", rightResult.toString());
        notiBundle.putString("L_VALUE", Float.toString(mLeftValue));
        notiBundle.putString("R_VALUE", Float.toString(mRightValue));

        // The notification is sent before setGdResult because that call finishes the activity.
        sendDiagMessage(notiBundle);

        setGdResult(getTotalResult(leftResult, rightResult));
    }

    /**
     * Precedence is FAIL, then NA, then USKIP, then NS, else PASS: for example left PASS and right
     * NA gives NA, while left NA and right FAIL gives FAIL.
     */
    private Defines.ResultType getTotalResult(Defines.ResultType left, Defines.ResultType right) {
        return left == Defines.ResultType.FAIL || right == Defines.ResultType.FAIL ? Defines.ResultType.FAIL :
                left == Defines.ResultType.NA || right == Defines.ResultType.NA ? Defines.ResultType.NA :
                        left == Defines.ResultType.USKIP || right == Defines.ResultType.USKIP ? Defines.ResultType.USKIP :
                                left == Defines.ResultType.NS || right == Defines.ResultType.NS ? Defines.ResultType.NS : Defines.ResultType.PASS;
    }

    /**
     * Unregistering first keeps replies that arrive after the result from producing a second
     * result.
     */
    private void setGdResult(Defines.ResultType result) {
        if(mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }

        GdResultTxt resultTxt = new GdResultTxt("RA", "HearableBatteryConsumptionCurrent", Utils.getResultString(result));
        // The same stored left and right values as in the notification are attached to the result
        // text.
        resultTxt.addValue("L_HearableConsumptionCurrent", mLeftValue);
        resultTxt.addValue("R_HearableConsumptionCurrent", mRightValue);
        setResult(result, new GdResultTxtBuilder(MobileDoctor_Manual_Hearable_BatteryConsumptionCurrent.this,
                Utils.getResultString(result), getDiagCode(), "", resultTxt));

        finish();
    }

    /**
     * Any exception reported by the base class ends the test as NA with whatever values are stored
     * at that point.
     */
    @Override
    public void handleGdException(GDBundle exceptionData) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The bundle and resource id are ignored; the result goes through the same path as every other
     * outcome.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int resId) {
        setGdResult(result);
    }

    /**
     * Does nothing until the diagnostics service has supplied the manager.
     */
    public void onClickConnect(View view) {
        Log.i(TAG, "onClickConnect()");
        if (mHearableManager == null) return;

        mHearableManager.showReconnectDialog(this);
    }

    /**
     * When connected, asks the earbuds to turn the hidden mode off without changing the test step;
     * otherwise offers the connect dialog.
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
     * The REQUESTING guard keeps repeated taps from sending duplicate requests; the answer comes
     * back as a CONSUMPTION_CURRENT message in the listener.
     */
    public void onClickStart(View view) {
        Log.i(TAG, "onClickStart()");

        if (mHearableManager.isConnected()) {
            if (mTestStep != TEST_STEP.REQUESTING) {
                updateTestStep(TEST_STEP.REQUESTING);

                mHearableManager.sendSppMessage(MessageType.CONSUMPTION_CURRENT);
            } else {
                Log.i(TAG, "mTestStep == REQUESTING, so skip!");
            }
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    @Override
    public void mOnClick(View view) {
        // Skip and Fail end the test with -1 values and the matching result on both sides; any
        // other view goes to the base handler.
        switch (view.getId()) {
            case R.id.btn_skip:
                initValues(-1);
                sendResult(Defines.ResultType.USKIP, Defines.ResultType.USKIP);
                Log.i(TAG, "mOnClick Skip");

                return;
            case R.id.btn_fail:
                initValues(-1);
                sendResult(Defines.ResultType.FAIL, Defines.ResultType.FAIL);
                Log.i(TAG, "mOnClick fail");

                return;
        }

        super.mOnClick(view);
    }
}
