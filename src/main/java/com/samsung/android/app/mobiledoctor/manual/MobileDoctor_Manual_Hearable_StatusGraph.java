/*
 * Runs a manual earbud check in which the host is asked to parse device log data, and the test
 * passes only if the host replies PARSING_SUCCESS. When the diagnostics service connects, the
 * activity takes the hearable manager and registers two listeners: an SPP listener for Bluetooth
 * status and a host notification listener. If the device is connected and the test item is
 * supported, it sends the parse request; otherwise it shows a connection prompt, and a later
 * BT_STATUS_CONNECTED event repeats the support check and the request. Every result goes through
 * the private setGdResult, which unregisters the SPP listener, builds the result text, sets the
 * result and finishes the activity.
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
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.manual.hearable.BudsDeviceInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DeviceType = DeviceType.BUDS, DiagOrder = 40030,
        DiagType = DiagType.MANUAL, DiagCode = "RAF", Local = true)
public class MobileDoctor_Manual_Hearable_StatusGraph extends MobileDoctorBaseActivity {
    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_StatusGraph";

    /**
     * Only selects which description string updateTestStep shows; no other state depends on it.
     */
    enum TEST_STEP {NOT_CONNECTED, REQUESTING }

    private HearableManager mHearableManager = null;
    /**
     * The item passed to the specification's support check; a connected device that does not
     * support it ends with NS.
     */
    private final HearableTestItem mHearableTestItem = HearableTestItem.STATUS_GRAPH;

    /**
     * mHearableManager stays null until this callback runs, which is why onDestroy, the click
     * handlers and setGdResult check it for null first.
     */
    @Override
    protected void onDiagnosticsServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onDiagnosticsServiceConnected(componentName, iBinder);

        mHearableManager = mDiagnosticsService.getHearableManager();
        mHearableManager.registerSppMessageListener(mSppListener);
        setHostNotificationListener(mHostNotificationListener);

        // Must follow the manager assignment, because updateConnectionStatus dereferences
        // mHearableManager without a null check.
        updateConnectionStatus();

        if (mHearableManager.isConnected()) {
            if(!SpecificationFactory.getInstance().isSupported(mHearableTestItem)){
                Log.i(TAG, "Not supported");
                sendResult(Defines.ResultType.NS);
            } else {
                requestParsing();
            }
        } else {
            // Nothing is requested here; the test waits for BT_STATUS_CONNECTED on mSppListener.
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When handleOnCreate returns true, no layout is set and the steps below are skipped.
        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.activity_mobile_doctor_manual_hearable_status_graph);
        Log.i(TAG, "onCreate()");

        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        // An excepted diagnostic code ends the test at once with NA, before any device
        // interaction.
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

        // Unregisters here as well as in setGdResult, so the listener is also removed when the
        // activity is destroyed without reporting a result.
        if(mHearableManager != null) mHearableManager.unregisterSppMessageListener(mSppListener);
    }

    /**
     * Reacts only to Bluetooth status changes; onSppMessage is empty because the result comes from
     * the host, not from SPP replies.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onBtStatusMessage(MessageType messageType) {
            switch (messageType) {
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();

                    // Repeats the support check from service connection, so a device that connects
                    // after the activity has started still ends with NS when the item is
                    // unsupported.
                    if(!SpecificationFactory.getInstance().isSupported(mHearableTestItem)){
                        Log.i(TAG, "Not supported");
                        sendResult(Defines.ResultType.NS);
                        return;
                    }

                    requestParsing();
                    break;

                // Only the text changes; the connection icon keeps its previous state.
                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    ((TextView) findViewById(R.id.textViewBtConnection)).setText(getString(R.string.IDS_CONNECTING));
                    break;

                // Refreshes the icon and text to the current state; the description text is left
                // as it was.
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    break;
            }
        }

        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {}
    };

    /**
     * Any message other than PARSING_SUCCESS, including a parse failure, ends the test with NA
     * rather than FAIL; a null message is ignored and the test keeps waiting.
     */
    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage gdHostMessage) {
            if (gdHostMessage != null) {
                String what = gdHostMessage.getWhat();
                if (what.contentEquals("PARSING_SUCCESS")) {
                    Log.i(TAG, "Received : PARSING_SUCCESS");
                    sendResult(Defines.ResultType.PASS);
                } else {
                    Log.i(TAG, "Received : what = " + what);
                    sendResult(Defines.ResultType.NA);
                }
            }
        }
    };

    /**
     * Sends a PARSE_DATA notification carrying the device alias name and the specification's log
     * prefix; the answer arrives later through mHostNotificationListener.
     */
    private void requestParsing(){
        updateTestStep(TEST_STEP.REQUESTING);

        GDNotiBundle notiBundle = new GDNotiBundle("PARSE_DATA");
        notiBundle.putString("MODEL_NAME", BudsDeviceInfo.deviceAliasName);
        notiBundle.putString("LOG_FILE_PREFIX", SpecificationFactory.getInstance().getLogPrefix());
        this.sendDiagMessage(notiBundle);
    }

    /**
     * Blue text with the connected image when connected, red text with the disconnected image
     * otherwise.
     */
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
     * Logs the result and delegates to setGdResult, which ends the activity.
     */
    private void sendResult(Defines.ResultType result) {
        Log.i(TAG, "SendResult : " + result);

        setGdResult(result);
    }

    /**
     * Unregisters the SPP listener first, so a Bluetooth event arriving after the result is set
     * cannot start a second request or a second result.
     */
    private void setGdResult(Defines.ResultType result) {
        if(mHearableManager != null) mHearableManager.unregisterSppMessageListener(mSppListener);

        GdResultTxt resultTxt = new GdResultTxt("RA", "HearableStatusGraph", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(MobileDoctor_Manual_Hearable_StatusGraph.this, Utils.getResultString(result), getDiagCode(), "", resultTxt));
        finish();
    }

    /**
     * Any diagnostics exception ends the test with NA.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The bundle and test case number are ignored; only the result type is reported.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int TestCaseNumber) {
        setGdResult(result);
    }

    /**
     * Does nothing until the service has connected and the manager is set.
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
     * The fail and skip buttons end the test with FAIL or USKIP; any other view goes to the base
     * class.
     */
    @Override
    public void mOnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_fail:
                sendResult(Defines.ResultType.FAIL);
                Log.i(TAG, "mOnClick fail");
                break;
            case R.id.btn_skip:
                sendResult(Defines.ResultType.USKIP);
                Log.i(TAG, "mOnClick Skip");
                break;
            default:
                super.mOnClick(view);
                break;
        }
    }
}
