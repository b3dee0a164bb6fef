/*
 * Runs a manual check that reads each earbud's Bluetooth ID over an SPP link and reports a left
 * and right result. When the diagnostics service connects, the activity gets the hearable manager
 * and registers a listener. It then reports NS if the item is unsupported, asks for factory hidden
 * mode first, or sends the BT_ID request directly, and the listener repeats this choice when the
 * link comes up later. A BT_ID reply marks each side PASS with its ID or FAIL with "empty".
 * sendResult broadcasts the per-side data, merges the two sides into one result, unregisters the
 * listener and finishes the activity, and the fail/skip buttons and exceptions end the test the
 * same way.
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
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DeviceType;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgBtId;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DeviceType = DeviceType.BUDS, DiagCode = "RA3",
        DiagOrder = 40050, DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_Hearable_BluetoothIdCheck extends MobileDoctorBaseActivity {

    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_BluetoothIdCheck";
    /**
     * Null until onDiagnosticsServiceConnected assigns it, which is why onDestroy, the click
     * handlers and setGdResult check for null first.
     */
    private HearableManager mHearableManager = null;
    private final HearableTestItem mHearableTestItem = HearableTestItem.BT_ID_CHECK;
    /**
     * Stays null until initValues runs or a BT_ID reply arrives; handleGdException relies on this
     * null to detect that no per-side result exists yet.
     */
    private ResultType mLeftResult;
    private ResultType mRightResult;
    /**
     * Holds "" at first, then "ns", "na", "fail", "skip", "empty" or the ID reported by the
     * earbud. The same value is sent in the notification bundle and in the result text.
     */
    private String mLeftValue = "";
    private String mRightValue = "";

    /**
     * The two steps only choose which description text updateTestStep shows.
     */
    enum TEST_STEP{
        NOT_CONNECTED,
        REQUESTING
    }

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);

        // The manager must be assigned before the listener is registered and before
        // updateConnectionStatus, because both dereference it.
        mHearableManager = mDiagnosticsService.getHearableManager();
        mHearableManager.registerSppMessageListener(mSppListener);

        updateConnectionStatus();
        if (mHearableManager.isConnected()) {
            // An unsupported item ends the test at once with NS on both sides and the value "ns".
            // sendResult finishes the activity, so no request is sent.
            if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)){
                Log.i(TAG, "Not supported");
                initValues(ResultType.NS, "ns");
                sendResult(ResultType.NS, ResultType.NS);
                return;
            }
            updateTestStep(TEST_STEP.REQUESTING);
            // If hidden mode must change for this item, the BT_ID request waits for the
            // FACTORY_HIDDEN_MODE_ON reply handled in onSppMessage. Otherwise the values are reset
            // to NA/"" and the request goes out now.
            if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)){
                mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
            } else {
                initValues(ResultType.NA, "");
                mHearableManager.sendSppMessage(MessageType.BT_ID);
            }
        } else {
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }
    }

    /**
     * Gets link state changes and parsed SPP replies from the manager. It stays registered until
     * setGdResult or onDestroy unregisters it.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onBtStatusMessage(MessageType messageType) {
            switch (messageType){
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;

                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    // While connecting, only the status text changes; the connection icon and the
                    // description are left as they were.
                    TextView connectionStatus = findViewById(R.id.textViewBtConnection);
                    connectionStatus.setText(getString(R.string.IDS_CONNECTING));
                    break;

                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();
                    // Repeats the startup decision, so a link made after the activity opened
                    // starts the same flow.
                    if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)){
                        Log.i(TAG, "Not supported");
                        initValues(ResultType.NS, "ns");
                        sendResult(ResultType.NS, ResultType.NS);
                        return;
                    }
                    updateTestStep(TEST_STEP.REQUESTING);
                    if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)){
                        mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                    } else {
                        initValues(ResultType.NA, "");
                        mHearableManager.sendSppMessage(MessageType.BT_ID);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
            if (receivedMsgInfo == null){
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }

            switch (receivedMsgInfo.msgType){
                case FACTORY_HIDDEN_MODE_ON:
                {
                    // A reply whose type tag doesn't match its class is logged and ignored,
                    // leaving the test waiting.
                    if (!(receivedMsgInfo instanceof MsgFactoryHiddenMode)){
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                        return;
                    }

                    MsgFactoryHiddenMode msgFactoryHiddenMode = (MsgFactoryHiddenMode) receivedMsgInfo;
                    Log.i(TAG, msgFactoryHiddenMode.msgType.getName() + ": mode = " + msgFactoryHiddenMode.hiddenMode);
                    // The hiddenMode value is only logged; any FACTORY_HIDDEN_MODE_ON reply goes
                    // on to the BT_ID request.
                    initValues(ResultType.NA, "");
                    mHearableManager.sendSppMessage(MessageType.BT_ID);
                    break;
                }

                case BT_ID:
                {
                    if (!(receivedMsgInfo instanceof MsgBtId)){
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgBtId, so skip!");
                        return;
                    }

                    MsgBtId msgBtId = (MsgBtId) receivedMsgInfo;
                    Log.i(TAG, msgBtId.msgType.getName() + " : L = " + msgBtId.leftResult
                            + ", R = " + msgBtId.rightResult);

                    // Each side is judged on its own. For example, left "" and right "A1" give
                    // left FAIL with "empty" and right PASS with "A1".
                    if ("".equals(msgBtId.leftResult)) {
                        mLeftResult = ResultType.FAIL;
                        mLeftValue = "empty";
                    } else {
                        mLeftResult = ResultType.PASS;
                        mLeftValue = msgBtId.leftResult;
                    }
                    if ("".equals(msgBtId.rightResult)) {
                        mRightResult = ResultType.FAIL;
                        mRightValue = "empty";
                    } else {
                        mRightResult = ResultType.PASS;
                        mRightValue = msgBtId.rightResult;
                    }

                    // Continuing the example, FAIL and PASS combine in getTotalResult to an
                    // overall FAIL.
                    sendResult(mLeftResult, mRightResult);
                    break;
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, the layout is never set and the excepted-test check
        // below is skipped.
        if (handleOnCreate()) {
            return;
        }
        setContentView(R.layout.activity_mobile_doctor_manual_hearable_bluetooth_id_check);
        Log.i(TAG, "onCreate()");
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        // An excepted diagnostic code ends the test right away, with NA and "na" on both sides.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Excepted Test!");
            initValues(ResultType.NA, "na");
            sendResult(ResultType.NA, ResultType.NA);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
        // The manager is null here if the service never connected.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

    /**
     * Callers must run this only after mHearableManager is set, since it has no null check.
     */
    private void updateConnectionStatus(){
        if (mHearableManager.isConnected()) {
            ImageView imageView = findViewById(R.id.imageBtConnection);
            imageView.setImageResource(R.drawable.img_hearable_bt_connected);

            TextView connectionStatus = findViewById(R.id.textViewBtConnection);
            connectionStatus.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            connectionStatus.setTextColor(Color.BLUE);
        } else {
            ImageView imageView = findViewById(R.id.imageBtConnection);
            imageView.setImageResource(R.drawable.img_hearable_bt_disconnected);

            TextView connectionStatus = findViewById(R.id.textViewBtConnection);
            connectionStatus.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            connectionStatus.setTextColor(Color.RED);
        }
    }

    private void updateTestStep(TEST_STEP step) {
        TextView textViewDescription = findViewById(R.id.textViewDescription);
        if (step == TEST_STEP.NOT_CONNECTED) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
        } else if (step == TEST_STEP.REQUESTING) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_CHECKING));
        }
    }

    /**
     * Sets both sides to the same result and value. It is used to reset before a request and to
     * fill in both sides when the test ends without a reply.
     */
    private void initValues(ResultType def, String notTest) {
        mLeftResult = def;
        mRightResult = def;
        mLeftValue = notTest;
        mRightValue = notTest;
    }

    /**
     * The per-side values come from the fields rather than the arguments, so initValues or a BT_ID
     * reply must set them first.
     */
    private void sendResult(ResultType left, ResultType right) {
        Log.i(TAG, "sendResult");
        GDNotiBundle gdNotiBundle = new GDNotiBundle("TEST_RESULT_INFO");
        gdNotiBundle.putString("L_RESULT", left.toString());
        gdNotiBundle.putString("R_RESULT", right.toString());
        gdNotiBundle.putString("L_VALUE", mLeftValue);
        gdNotiBundle.putString("R_VALUE", mRightValue);
        sendDiagMessage(gdNotiBundle);

        setGdResult(getTotalResult(left, right));
    }

    /**
     * Priority is FAIL, then NA, then USKIP, then NS, else PASS. For example, NA with USKIP gives
     * NA, and NS with PASS gives NS.
     */
    private ResultType getTotalResult(ResultType left, ResultType right) {
        ResultType totalResult = ResultType.PASS;

        if (left == ResultType.FAIL || right == ResultType.FAIL) {
            totalResult = ResultType.FAIL;
        } else if (left == ResultType.NA || right == ResultType.NA) {
            totalResult = ResultType.NA;
        } else if (left == ResultType.USKIP || right == ResultType.USKIP) {
            totalResult = ResultType.USKIP;
        } else if (left == ResultType.NS || right == ResultType.NS) {
            totalResult = ResultType.NS;
        }

        return totalResult;
    }


    /**
     * The listener is unregistered first, so no later SPP message can send a second result while
     * the activity finishes.
     */
    private void setGdResult(ResultType resultType) {

        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }

        GdResultTxt resultTxt = new GdResultTxt("RA", "HearableBtId", Utils.getResultString(resultType));
        // The text records the stored per-side results alongside the combined result passed in.
        resultTxt.addValue("L", mLeftResult.toString());
        resultTxt.addValue("R", mRightResult.toString());
        resultTxt.addValue("LValue", mLeftValue);
        resultTxt.addValue("RValue", mRightValue);

        GdResultTxtBuilder builder = new GdResultTxtBuilder(this, Utils.getResultString(resultType),
                getDiagCode(), "", resultTxt);
        setResult(resultType, builder);
        finish();
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // If neither side has been set, both are filled with NA/"na" before the result is built.
        // Values already set by a reply or initValues are kept.
        if (mLeftResult == null) {
            initValues(ResultType.NA, "na");
        }
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle bundle, int cause) {
        setGdResult(result);
    }

    public void onClickConnect(View view) {
        Log.i(TAG, "onClickConnect()");
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    /**
     * When connected, Reset asks the earbuds to turn factory hidden mode off; when not connected,
     * it shows the connect dialog instead.
     */
    public void onClickReset(View view) {
        Log.i(TAG, "onClickReset()");
        if (mHearableManager == null) return;
        if (mHearableManager.isConnected()){
            mHearableManager.requestFactoryHiddenModeOff();
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    @Override
    public void mOnClick(View v) {

        // Fail and skip set both sides and end the test through sendResult; any other view id goes
        // to the base handler.
        switch (v.getId()) {
            case R.id.btn_fail:
                initValues(ResultType.FAIL, "fail");
                sendResult(ResultType.FAIL, ResultType.FAIL);
                Log.i(TAG, "mOnClick fail");
                break;
            case R.id.btn_skip:
                initValues(ResultType.USKIP, "skip");
                sendResult(ResultType.USKIP, ResultType.USKIP);
                Log.i(TAG, "mOnClick Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }

    }
}
