/*
 * Checks that a pair of earbuds is connected over the hearable link and reports PASS as soon as a
 * connection is seen. The connection can already be up when the diagnostics service connects, or
 * arrive later as a BT_STATUS_CONNECTED message. While there is no connection, the screen asks for
 * one and the activity waits. The connect and reset buttons open dialogs and send requests through
 * the shared HearableManager. SPP data messages are ignored. The results reported by this class go
 * through the private setGdResult, which unregisters the listener, builds the result text and
 * finishes the activity.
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
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagOrder = 40020, Local = true, DiagCode = "RAG", DiagType = DiagType.MANUAL, DeviceType = DeviceType.BUDS)
public class MobileDoctor_Manual_Hearable_BasicInfo extends MobileDoctorBaseActivity {
    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_BasicInfo";


    // CM 정형 로직 [Start] //

    private HearableManager mHearableManager = null;
    /**
     * Only selects the description text; no field keeps the current step.
     */
    enum TEST_STEP {
        NOT_CONNECTED,
        REQUESTING
    }

    // CM 정형 로직 [End] //


    @Override
    public void handleGdException(GDBundle bundle) {
        // An exception ends the test as NA, which also removes the listener.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);


        // CM 정형 로직 [Start] //

        mHearableManager = mDiagnosticsService.getHearableManager();
        // Registered so that a later BT_STATUS_CONNECTED can finish the test; it is removed in
        // setGdResult or onDestroy.
        mHearableManager.registerSppMessageListener(mSppListener);

        updateConnectionStatus();
        // Already connected means the check is done: the checking text is shown and PASS is
        // reported at once.
        if (mHearableManager.isConnected()) {
            updateTestStep(TEST_STEP.REQUESTING);
            setGdResult(Defines.ResultType.PASS);
        } else {
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }

        // CM 정형 로직 [End] //
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, the layout and the excepted-test check are skipped.
        if (handleOnCreate()) return;
        setContentView(R.layout.activity_mobile_doctor_manual_hearable_basic_info);
        Log.i(TAG, "onCreate()");

        // fail, skip popup setting.
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        // An excepted diagnostic code ends the test as NA; mHearableManager may still be null
        // here, which setGdResult allows for.
        if (isExceptedTest(getDiagCode()))
        {
            Log.i(TAG, "Excepted Test!");
            setGdResult(Defines.ResultType.NA);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        // Null when the diagnostics service never connected.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }
    /**
     * Dereferences mHearableManager without a check, so it is only called after
     * onDiagnosticsServiceConnected has assigned it.
     */
    private void updateConnectionStatus() {
        ImageView connectionImageView = (ImageView) findViewById(R.id.imageBtConnection);
        if (mHearableManager.isConnected()) {
            connectionImageView.setImageResource(R.drawable.img_hearable_bt_connected);
            TextView textViewBtConnection = (TextView) findViewById(R.id.textViewBtConnection);
            textViewBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            textViewBtConnection.setTextColor(Color.BLUE);
        } else {
            connectionImageView.setImageResource(R.drawable.img_hearable_bt_disconnected);
            TextView textViewBtConnection = (TextView) findViewById(R.id.textViewBtConnection);
            textViewBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            textViewBtConnection.setTextColor(Color.RED);
        }
    }
    private void updateTestStep(TEST_STEP testStep) {
        TextView textViewDescription = (TextView) findViewById(R.id.textViewDescription);
        if (testStep == TEST_STEP.NOT_CONNECTED) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
        } else if (testStep == TEST_STEP.REQUESTING) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_CHECKING));
        }
    }
    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onBtStatusMessage(MessageType messageType) {
            switch (messageType) {
                case BT_STATUS_CONNECTING:
                    TextView textViewBtConnection = (TextView) findViewById(R.id.textViewBtConnection);
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    textViewBtConnection.setText(getString(R.string.IDS_CONNECTING));
                    break;
                // A disconnect only updates the screen; the test keeps waiting for a connection
                // instead of failing.
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;
                // A connection that comes up later gives PASS through the same steps as the
                // connected case in onDiagnosticsServiceConnected.
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();
                    updateTestStep(TEST_STEP.REQUESTING);
                    setGdResult(Defines.ResultType.PASS);
                    break;
                default:
                    break;
            }
        }

        // Data messages play no part in this check.
        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {

        }
    };

    /**
     * The result text carries only the verdict string; unlike other hearable checks it has no
     * per-side values.
     */
    private void setGdResult(Defines.ResultType paramResult)
    {
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
        final GdResultTxt gdResultTxt = new GdResultTxt("RA", "HearableBasicInfo", Utils.getResultString(paramResult));
        setResult(paramResult, new GdResultTxtBuilder(this, Utils.getResultString(paramResult), getDiagCode(), "", gdResultTxt));
        finish();
    }

    /**
     * The base-class hook is routed into the private overload; gdBundle and nID are not used.
     */
    @Override
    protected void setGdResult(Defines.ResultType paramResult, GDBundle gdBundle, int nID) {

        // CM 정형 로직 [Start] //

        setGdResult(paramResult);

        // CM 정형 로직 [End] //
    }


    public void onClickConnect(View v) {
        Log.i(TAG, "onClickConnect()");
        // Button taps before the service connects do nothing.
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    /**
     * When connected, asks the buds to leave factory hidden mode; otherwise it opens the connect
     * dialog.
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
     * The fail and skip buttons of the FAIL_SKIP popup end the test as FAIL or USKIP; other views
     * go to the base handler.
     */
    @Override
    public void mOnClick(View v)
    {
        switch (v.getId()) {
            case R.id.btn_fail:
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "mOnClick : fail");
                break;
            case R.id.btn_skip:
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "mOnClick : Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }
}
