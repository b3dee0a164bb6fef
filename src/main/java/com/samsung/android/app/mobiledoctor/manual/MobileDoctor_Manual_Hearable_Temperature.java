/*
 * Runs a manual earbud temperature check that grades the left and right sides against the device
 * specification and reports a combined result. After the service connects, the activity registers
 * an SPP listener. If the device is connected and the item is supported, it either asks the device
 * to turn factory hidden mode on first or sends the TEMPERATURE request directly. The
 * FACTORY_HIDDEN_MODE_ON reply triggers that request, and the TEMPERATURE reply stores the
 * per-side results and values before calling sendResult. sendResult posts TEST_RESULT_INFO to the
 * host and passes the combined result to setGdResult, which records both sides and finishes; paths
 * that end without a measurement call initValues first.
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
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgTemperature;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DeviceType = DeviceType.BUDS, DiagOrder = 40060,
        DiagType = DiagType.MANUAL, DiagCode = "RA9")
public class MobileDoctor_Manual_Hearable_Temperature extends MobileDoctorBaseActivity {
    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_Temperature";

    /**
     * Only selects which description string updateTestStep shows.
     */
    enum TEST_STEP {NOT_CONNECTED, REQUESTING }

    private HearableManager mHearableManager = null;
    private final HearableTestItem mHearableTestItem = HearableTestItem.TEMPERATURE;

    /**
     * Each per-side result is null until initValues or a TEMPERATURE reply sets it; every path
     * that calls sendResult sets both sides first, so setGdResult never records the initial null.
     */
    private Defines.ResultType mLeftResult;
    private Defines.ResultType mRightResult;

    /**
     * String forms of the measured floats, for example 36.5f becomes "36.5"; they stay "0" when
     * the test ends without a measurement.
     */
    private String mLeftValue = "0";
    private String mRightValue = "0";

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onDiagnosticsServiceConnected(componentName, iBinder);

        // Until this assignment the manager is null; updateConnectionStatus below relies on it
        // being set.
        mHearableManager = mDiagnosticsService.getHearableManager();
        mHearableManager.registerSppMessageListener(mSppListener);
        updateConnectionStatus();

        if (mHearableManager.isConnected()) {
            // Shows the checking text before the support check; an unsupported device then ends
            // with NS on both sides.
            updateTestStep(TEST_STEP.REQUESTING);

            if(!SpecificationFactory.getInstance().isSupported(mHearableTestItem)){
                Log.i(TAG, "Not supported");
                initValues();
                sendResult(Defines.ResultType.NS, Defines.ResultType.NS);
                return;
            }

            updateTestStep(TEST_STEP.REQUESTING);
            // When the manager reports that the hidden mode must change, the TEMPERATURE request
            // is deferred until the FACTORY_HIDDEN_MODE_ON reply reaches onSppMessage.
            if(mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)){
                mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
            } else {
                mHearableManager.sendSppMessage(MessageType.TEMPERATURE);
            }
        } else {
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.activity_mobile_doctor_manual_hearable_temperature);
        Log.i(TAG, "onCreate()");

        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        // An excepted diagnostic code ends the test with NA on both sides and zero values.
        if (isExceptedTest(getDiagCode())) {
            initValues();
            sendResult(Defines.ResultType.NA, Defines.ResultType.NA);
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

        if(mHearableManager != null) mHearableManager.unregisterSppMessageListener(mSppListener);
    }

    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onBtStatusMessage(MessageType messageType) {
            switch (messageType) {
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();

                    // Same support check as on service connection, covering a device that connects
                    // after the activity has started.
                    if(!SpecificationFactory.getInstance().isSupported(mHearableTestItem)){
                        Log.i(TAG, "Not supported");
                        initValues();
                        sendResult(Defines.ResultType.NS, Defines.ResultType.NS);
                        return;
                    }

                    updateTestStep(TEST_STEP.REQUESTING);
                    if(mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)){
                        mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                    } else {
                        mHearableManager.sendSppMessage(MessageType.TEMPERATURE);
                    }
                    break;

                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    ((TextView) findViewById(R.id.textViewBtConnection)).setText(getString(R.string.IDS_CONNECTING));
                    break;

                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    // Unlike BT_STATUS_CONNECTING, this also resets the description to the
                    // connection prompt.
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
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
                case FACTORY_HIDDEN_MODE_ON:
                    // A reply of the wrong class is only logged, and the test keeps waiting for a
                    // usable reply.
                    if (receivedMsgInfo instanceof MsgFactoryHiddenMode) {
                        MsgFactoryHiddenMode msgFactoryHiddenMode = (MsgFactoryHiddenMode) receivedMsgInfo;

                        Log.i(TAG, msgFactoryHiddenMode.msgType.getName() + ": mode = " + msgFactoryHiddenMode.hiddenMode);
                        // The reported mode is logged but not checked; the temperature request is
                        // sent whatever mode comes back.
                        mHearableManager.sendSppMessage(MessageType.TEMPERATURE);
                    } else {
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                    }
                    break;

                case TEMPERATURE:
                    if (receivedMsgInfo instanceof MsgTemperature) {
                        MsgTemperature msgTemperature = (MsgTemperature) receivedMsgInfo;

                        Log.i(TAG, msgTemperature.msgType.getName() + " : L-Temperature = " + msgTemperature.leftResult + ", R-Temperature = " + msgTemperature.rightResult);

                        // Each side is graded separately by the specification, with NA if no
                        // specification instance is available; for example, left FAIL and right
                        // PASS gives FAIL overall in getTotalResult.
                        Defines.ResultType lResult = (SpecificationFactory.getInstance() != null) ? SpecificationFactory.getInstance().getResult(mHearableTestItem, msgTemperature.leftResult) : Defines.ResultType.NA;
                        Defines.ResultType rResult = (SpecificationFactory.getInstance() != null) ? SpecificationFactory.getInstance().getResult(mHearableTestItem, msgTemperature.rightResult) : Defines.ResultType.NA;

                        // The fields must be set before sendResult, because it reads the values
                        // from these fields, not from its parameters.
                        mLeftResult = lResult;
                        mRightResult = rResult;
                        mLeftValue = Float.toString(msgTemperature.leftResult);
                        mRightValue = Float.toString(msgTemperature.rightResult);

                        sendResult(lResult, rResult);
                    } else {
                        Log.i(TAG, "TEMPERATURE : receivedMsgInfo is not instance of MsgTemperature, so skip!");
                    }
                    break;
            }
        }
    };

    private void updateConnectionStatus(){
        if(mHearableManager.isConnected()){
            ((ImageView) findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_connected);
            TextView textViewConnection = (TextView) findViewById(R.id.textViewBtConnection);
            textViewConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            textViewConnection.setTextColor(Color.BLUE);
        } else {
            ((ImageView) findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_disconnected);
            TextView textViewConnection = (TextView) findViewById(R.id.textViewBtConnection);
            textViewConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            textViewConnection.setTextColor(Color.RED);
        }
    }

    private void updateTestStep(TEST_STEP step){
        TextView textView = (TextView)findViewById(R.id.textViewDescription);

        if(step == TEST_STEP.NOT_CONNECTED){
            textView.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
        } else if(step == TEST_STEP.REQUESTING){
            textView.setText(getString(R.string.IDS_HEARABLE_CHECKING));
        }
    }

    /**
     * Resets both sides to NA and "0", so a result reported without a measurement carries no stale
     * readings.
     */
    private void initValues() {
        mLeftResult = Defines.ResultType.NA;
        mRightResult = Defines.ResultType.NA;

        mLeftValue = "0";
        mRightValue = "0";
    }

    /**
     * The host message takes each side's result from the parameters and each side's value from
     * mLeftValue and mRightValue; the activity result uses the combination from getTotalResult.
     */
    private void sendResult(Defines.ResultType lResult, Defines.ResultType rResult) {
        Log.i(TAG, "sendResult");

        GDNotiBundle notiBundle = new GDNotiBundle("TEST_RESULT_INFO");
        notiBundle.putString("L_RESULT", lResult.toString());
        notiBundle.putString("R_RESULT", rResult.toString());
        notiBundle.putString("L_VALUE", mLeftValue);
        notiBundle.putString("R_VALUE", mRightValue);
        sendDiagMessage(notiBundle);

        setGdResult(getTotalResult(lResult, rResult));
    }

    /**
     * FAIL on either side wins. NA, USKIP or NS is returned only when both sides share it, and any
     * other combination gives PASS; for example, NA and PASS gives PASS, and NS and NA also gives
     * PASS.
     */
    private Defines.ResultType getTotalResult(Defines.ResultType lResult, Defines.ResultType rResult) {
        if (lResult == Defines.ResultType.FAIL || rResult == Defines.ResultType.FAIL) {
            return Defines.ResultType.FAIL;
        }
        if (lResult == Defines.ResultType.NA && rResult == Defines.ResultType.NA) {
            return Defines.ResultType.NA;
        }
        if (lResult == Defines.ResultType.USKIP && rResult == Defines.ResultType.USKIP) {
            return Defines.ResultType.USKIP;
        }
        if (lResult == Defines.ResultType.NS && rResult == Defines.ResultType.NS) {
            return Defines.ResultType.NS;
        }
        return Defines.ResultType.PASS;
    }

    /**
     * Unregisters before finishing, so a late SPP reply cannot produce a second result. It then
     * records both per-side results and values in the result text.
     */
    private void setGdResult(Defines.ResultType result) {
        if(mHearableManager != null) mHearableManager.unregisterSppMessageListener(mSppListener);

        GdResultTxt resultTxt = new GdResultTxt("RA", "HearableTemperature", Utils.getResultString(result));
        resultTxt.addValue("L", mLeftResult);
        resultTxt.addValue("R", mRightResult);
        resultTxt.addValue("LValue", mLeftValue);
        resultTxt.addValue("RValue", mRightValue);
        setResult(result, new GdResultTxtBuilder(MobileDoctor_Manual_Hearable_Temperature.this, Utils.getResultString(result), getDiagCode(), "", resultTxt));
        finish();
    }

    /**
     * Any diagnostics exception ends the test with NA on both sides and zero values.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        initValues();
        sendResult(Defines.ResultType.NA, Defines.ResultType.NA);
    }

    /**
     * The bundle and test case number are ignored; only the result type is forwarded.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int TestCaseNumber) {
        setGdResult(result);
    }

    /**
     * Does nothing until the service has connected.
     */
    public void onClickConnect(View view){
        Log.i(TAG, "onClickConnect()");
        if(mHearableManager == null) return;

        mHearableManager.showReconnectDialog(this);
    }

    /**
     * When connected, asks the device to leave factory hidden mode; otherwise it opens the connect
     * dialog.
     */
    public void onClickReset(View view){
        Log.i(TAG, "onClickReset()");
        if(mHearableManager == null) return;

        if(mHearableManager.isConnected()){
            mHearableManager.requestFactoryHiddenModeOff();
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    /**
     * Fail and skip clear the measured values first, so the reported values are "0" even if a
     * reading had arrived.
     */
    @Override
    public void mOnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_fail:
                initValues();
                sendResult(Defines.ResultType.FAIL, Defines.ResultType.FAIL);
                Log.i(TAG, "mOnClick fail");
                break;
            case R.id.btn_skip:
                initValues();
                sendResult(Defines.ResultType.USKIP, Defines.ResultType.USKIP);
                Log.i(TAG, "mOnClick USKIP");
                break;
            default:
                super.mOnClick(view);
                break;
        }
    }
}
