/*
 * Runs a two-phase manual check of the left and right skin sensors on connected earbuds, then
 * reports per-side results and an overall verdict. After the diagnostics service connects, or when
 * Bluetooth later connects, the activity checks that the test is supported. It may turn on a
 * factory hidden mode, then waits in the no-cover step. Each Start press sends a SKIN_SENSOR
 * request, and the SPP listener stores the reply in the fields for the current step. The no-cover
 * reply leads to the cover step, and the cover reply ends the test. mTestStep is shared between
 * the click handlers and the listener callbacks. The endings shown here pass through setGdResult,
 * which unregisters the listener and finishes the activity.
 */
package com.samsung.android.app.mobiledoctor.manual;

import static com.samsung.android.app.mobiledoctor.common.Defines.ResultType.NA;
import static com.samsung.android.app.mobiledoctor.common.Defines.ResultType.NS;
import static com.samsung.android.app.mobiledoctor.common.Defines.ResultType.USKIP;
import static com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_SkinSensor.TEST_STEP.NOT_CONNECTED;
import static com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_SkinSensor.TEST_STEP.REQUESTING;
import static com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_SkinSensor.TEST_STEP.SKIN_COVER;
import static com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_SkinSensor.TEST_STEP.SKIN_COVER_REQUESTING;
import static com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_SkinSensor.TEST_STEP.SKIN_NO_COVER;
import static com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_SkinSensor.TEST_STEP.SKIN_NO_COVER_REQUESTING;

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
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DeviceType;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgSkinSensor;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

/**
 * Registered as a manual diagnostic for the BUDS device type under diag code RAL.
 */
@DiagnosticsUnitAnno(DiagType = DiagType.MANUAL, DiagOrder = 40160, DiagCode = "RAL", DeviceType = DeviceType.BUDS)
public class MobileDoctor_Manual_Hearable_SkinSensor extends MobileDoctorBaseActivity {
    private final static String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_SkinSensor";

    private HearableManager mHearableManager = null;
    /**
     * The item passed to the support check and to both factory-hidden-mode calls.
     */
    private final HearableTestItem mHearableTestItem = HearableTestItem.SKIN_SENSOR;
    /**
     * SKIN_NO_COVER and SKIN_COVER wait for a Start press. The two matching *_REQUESTING values
     * mark an outstanding sensor request, so the listener knows which pair of fields a reply
     * fills. REQUESTING waits for the hidden-mode confirmation.
     */
    enum TEST_STEP {
        NOT_CONNECTED,
        SKIN_NO_COVER,
        SKIN_NO_COVER_REQUESTING,
        SKIN_COVER,
        SKIN_COVER_REQUESTING,
        REQUESTING
    }
    /**
     * Null until the first updateTestStep call; the listener compares it to decide whether a
     * sensor reply is used.
     */
    private TEST_STEP mTestStep;
    /**
     * Per-side, per-phase verdicts. They are null until initValues or a sensor reply assigns them.
     */
    private Defines.ResultType mLeftNoCoverResult;
    private Defines.ResultType mRightNoCoverResult;
    private Defines.ResultType mLeftCoverResult;
    private Defines.ResultType mRightCoverResult;
    /**
     * Raw strings reported by each earbud; initValues sets them to empty.
     */
    private String mLeftNoCoverValue;
    private String mRightNoCoverValue;
    private String mLeftCoverValue;
    private String mRightCoverValue;

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);
        // The manager only becomes available through this callback, which is why the connect and
        // reset handlers test it for null.
        mHearableManager = mDiagnosticsService.getHearableManager();
        mHearableManager.registerSppMessageListener(mSppListener);
        updateConnectionStatus();

        if (mHearableManager.isConnected()) {
            // An unsupported device ends at once: all four results become NS, so sendResult's
            // overall verdict is NS.
            if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                Log.i(TAG, "Not supported");
                initValues(NS);
                sendResult();
                return;
            }

            // When the hidden mode must be switched, the UI waits in REQUESTING until the listener
            // sees FACTORY_HIDDEN_MODE_ON.
            if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                updateTestStep(REQUESTING);
                mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
            } else {
                updateTestStep(SKIN_NO_COVER);
            }
        } else {
            updateTestStep(NOT_CONNECTED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before the layout is set whenever handleOnCreate reports true.
        if (handleOnCreate()) return;

        setContentView(R.layout.activity_mobile_doctor_manual_hearable_skin_sensor);

        Log.i(TAG, "onCreate()");
        setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);

        // An excepted diag code ends the test with NA on all four results before any Bluetooth
        // work.
        if (isExceptedTest(getDiagCode())) {
            initValues(NA);
            sendResult();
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
        // Still null if the service never connected, so there is nothing to unregister.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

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
     * Stores the step and sets the description, guide image and Start button. Start is enabled
     * only in SKIN_NO_COVER and SKIN_COVER, so a second request cannot be sent while one is
     * outstanding. The *_REQUESTING steps leave the text and image as they were.
     */
    private void updateTestStep(TEST_STEP testStep) {
        TextView description = ((TextView) findViewById(R.id.textViewDescription));
        Button button = ((Button) findViewById(R.id.buttonStart));
        ImageView image = ((ImageView) findViewById(R.id.imageViewGuide));
        mTestStep = testStep;

        if (testStep == NOT_CONNECTED) {
            description.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
            image.setImageResource(R.drawable.img_buds3_skin_sensor_no_touch);
            button.setEnabled(false);

        } else if (testStep == SKIN_NO_COVER) {
            description.setText(getString(R.string.IDS_HEARABLE_NO_SKIN_SENSOR_DESCRIPTION));
            image.setImageResource(R.drawable.img_buds3_skin_sensor_no_touch);
            button.setEnabled(true);

        } else if (testStep == SKIN_COVER) {
            description.setText(getString(R.string.IDS_HEARABLE_SKIN_SENSOR_DESCRIPTION));
            image.setImageResource(R.drawable.img_buds3_skin_sensor_touch);
            button.setEnabled(true);

        } else if (testStep == REQUESTING) {
            description.setText(getString(R.string.IDS_HEARABLE_CHECKING));
            button.setEnabled(false);

        } else if (testStep == SKIN_NO_COVER_REQUESTING) {
            button.setEnabled(false);

        } else if (testStep == SKIN_COVER_REQUESTING) {
            button.setEnabled(false);
        }
    }

    /**
     * Sets one verdict for all four results and clears the four values. It is used for the NS, NA,
     * USKIP and FAIL endings, and before the no-cover request.
     */
    private void initValues(Defines.ResultType resultType) {
        mLeftNoCoverResult = mRightNoCoverResult = mLeftCoverResult = mRightCoverResult = resultType;
        mLeftNoCoverValue = mRightNoCoverValue = mLeftCoverValue = mRightCoverValue = "";
    }

    private void sendResult() {
        Log.i(TAG, "sendResult");

        // Passes the verdicts as enum names and the raw values as strings. String.valueOf turns a
        // null value into "null" instead of throwing.
        GDNotiBundle gdNotiBundle = new GDNotiBundle("TEST_RESULT_INFO");
        gdNotiBundle.putString("L_SKIN_NO_COVER_RESULT", mLeftNoCoverResult.toString());
        gdNotiBundle.putString("R_SKIN_NO_COVER_RESULT", mRightNoCoverResult.toString());
        gdNotiBundle.putString("L_SKIN_COVER_RESULT", mLeftCoverResult.toString());
        gdNotiBundle.putString("R_SKIN_COVER_RESULT", mRightCoverResult.toString());
        gdNotiBundle.putString("L_SKIN_NO_COVER_VALUE", String.valueOf(mLeftNoCoverValue));
        gdNotiBundle.putString("R_SKIN_NO_COVER_VALUE", String.valueOf(mRightNoCoverValue));
        gdNotiBundle.putString("L_SKIN_COVER_VALUE", String.valueOf(mLeftCoverValue));
        gdNotiBundle.putString("R_SKIN_COVER_VALUE", String.valueOf(mRightCoverValue));
        sendDiagMessage(gdNotiBundle);

        // Priority order: any FAIL wins. Otherwise NA, USKIP or NS is chosen only when all four
        // results equal it, and every other mix is PASS. For example, three PASS and one FAIL
        // gives FAIL, while all four PASS gives PASS.
        ResultType result = (mLeftNoCoverResult == ResultType.FAIL || mRightNoCoverResult == ResultType.FAIL ||
                mLeftCoverResult == ResultType.FAIL || mRightCoverResult == ResultType.FAIL) ?
                ResultType.FAIL : (mLeftNoCoverResult == ResultType.NA && mRightNoCoverResult == ResultType.NA &&
                        mLeftCoverResult == ResultType.NA && mRightCoverResult == ResultType.NA) ? ResultType.NA :
                (mLeftNoCoverResult == ResultType.USKIP && mRightNoCoverResult == ResultType.USKIP &&
                        mLeftCoverResult == ResultType.USKIP && mRightCoverResult == ResultType.USKIP) ?
                        ResultType.USKIP : (mLeftNoCoverResult == ResultType.NS && mRightNoCoverResult == ResultType.NS &&
                        mLeftCoverResult == ResultType.NS && mRightCoverResult == ResultType.NS) ? ResultType.NS :
                        ResultType.PASS;

        setGdResult(result);
    }

    /**
     * Applies the same priority to two values. For example, FAIL with anything gives FAIL, NA with
     * NA gives NA, and PASS with NA gives PASS.
     */
    private ResultType getTotalResult(ResultType left, ResultType right) {
        return (left == ResultType.FAIL || right == ResultType.FAIL) ? ResultType.FAIL : (left == ResultType.NA && right == ResultType.NA) ? ResultType.NA : (left == ResultType.USKIP && right == ResultType.USKIP) ? ResultType.USKIP : (left == ResultType.NS && right == ResultType.NS) ? ResultType.NS : ResultType.PASS;
    }

    /**
     * Any diagnostics exception ends the test with an NA verdict.
     */
    @Override
    public void handleGdException(GDBundle e) {
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle args, int resId) {
        setGdResult(result);
    }

    private void setGdResult(ResultType result) {
        // Unregisters first so that a late SPP reply cannot change fields or call sendResult again
        // while the activity is finishing.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }

        // The text record carries the overall verdict plus the same eight per-side entries sent in
        // the notification bundle.
        GdResultTxt resultTxt = new GdResultTxt("RA", "HearableSkinSensor", Utils.getResultString(result));

        resultTxt.addValue("L_SKIN_NO_COVER_RESULT", mLeftNoCoverResult);
        resultTxt.addValue("R_SKIN_NO_COVER_RESULT", mRightNoCoverResult);
        resultTxt.addValue("L_SKIN_COVER_RESULT", mLeftCoverResult);
        resultTxt.addValue("R_SKIN_COVER_RESULT", mRightCoverResult);
        resultTxt.addValue("L_SKIN_NO_COVER_VALUE", mLeftNoCoverValue);
        resultTxt.addValue("R_SKIN_NO_COVER_VALUE", mRightNoCoverValue);
        resultTxt.addValue("L_SKIN_COVER_VALUE", mLeftCoverValue);
        resultTxt.addValue("R_SKIN_COVER_VALUE", mRightCoverValue);

        setResult(result, new GdResultTxtBuilder(
                MobileDoctor_Manual_Hearable_SkinSensor.this,
                Utils.getResultString(result),
                getDiagCode(),
                "",
                resultTxt));

        // onDestroy will try to unregister again, which its null check on the manager permits.
        finish();
    }

    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
            // Null messages are ignored without changing the step.
            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;

            } else {
                switch (receivedMsgInfo.msgType) {
                    case SKIN_SENSOR:
                        if (receivedMsgInfo instanceof MsgSkinSensor) {
                            MsgSkinSensor skinSensor = (MsgSkinSensor) receivedMsgInfo;
                            Log.i(TAG, skinSensor.msgType.getName() + " : L-Skin = " + skinSensor.leftResult + ", R-Skin = " + skinSensor.rightResult);

                            // A reply is used only while a request step is current. In any other
                            // step, for example SKIN_COVER before Start is pressed, it is dropped.
                            if (mTestStep == SKIN_NO_COVER_REQUESTING) {
                                Log.i(TAG, "SKIN_SENSOR : NO_COVER");
                                mLeftNoCoverValue = skinSensor.leftResult;
                                // This is a case-sensitive substring test. A value containing
                                // "NOT" passes the no-cover phase, and any other value, including
                                // an empty one, fails.
                                mLeftNoCoverResult = (mLeftNoCoverValue.contains("NOT")) ? ResultType.PASS : ResultType.FAIL;

                                mRightNoCoverValue = skinSensor.rightResult;
                                mRightNoCoverResult = (mRightNoCoverValue.contains("NOT")) ? ResultType.PASS : ResultType.FAIL;

                                // Moves to the cover step, which enables Start again for the
                                // second measurement.
                                updateTestStep(SKIN_COVER);

                            } else if (mTestStep == SKIN_COVER_REQUESTING) {
                                Log.i(TAG, "SKIN_SENSOR : COVER");

                                mLeftCoverValue = skinSensor.leftResult;
                                // A cover reading passes only if the value contains "SKIN".
                                mLeftCoverResult = (mLeftCoverValue.contains("SKIN")) ? ResultType.PASS : ResultType.FAIL;

                                mRightCoverValue = skinSensor.rightResult;
                                mRightCoverResult = (mRightCoverValue.contains("SKIN")) ? ResultType.PASS : ResultType.FAIL;

                                // The cover reply completes both phases, so the result is reported
                                // and the activity finishes.
                                sendResult();
                            }
                        } else {
                            Log.i(TAG, "SKIN_SENSOR : receivedMsgInfo is not instance of MsgSkinSensor, so skip!");
                        }
                        break;

                    case FACTORY_HIDDEN_MODE_ON:
                        if (receivedMsgInfo instanceof MsgFactoryHiddenMode) {
                            MsgFactoryHiddenMode factoryHiddenMode = (MsgFactoryHiddenMode) receivedMsgInfo;
                            Log.i(TAG, factoryHiddenMode.msgType.getName() + ": mode = " + factoryHiddenMode.hiddenMode);
                            // Moves to SKIN_NO_COVER whatever the reported mode value is and
                            // whatever step was current.
                            updateTestStep(SKIN_NO_COVER);

                        } else {
                            Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                        }
                        break;
                }
            }
        }

        @Override
        public void onBtStatusMessage(MessageType msgType) {
            switch (msgType) {
                // Repeats the service-connected logic, so after a reconnect the test restarts from
                // the no-cover step. Earlier readings stay until the next no-cover Start resets
                // them.
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();

                    if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        Log.i(TAG, "Not supported");
                        initValues(NS);
                        sendResult();
                        return;
                    }

                    if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                        updateTestStep(REQUESTING);
                        mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                    } else {
                        updateTestStep(SKIN_NO_COVER);
                    }
                    break;

                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    ((TextView) findViewById(R.id.textViewBtConnection)).setText(getString(R.string.IDS_CONNECTING));
                    break;

                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    // Replacing any pending request step means a late sensor reply after the
                    // disconnect is ignored.
                    updateTestStep(NOT_CONNECTED);
                    break;
            }
        }
    };


    ///////////////////////////////////////////////////////////////////
    // OnClick
    ///////////////////////////////////////////////////////////////////
    public void onClickConnect(View v) {
        Log.i(TAG, "onClickConnect()");
        // The manager is null until the diagnostics service has connected.
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    public void onClickReset(View v) {
        Log.i(TAG, "onClickReset()");
        if (mHearableManager == null) return;
        if (mHearableManager.isConnected()) {
            // Only asks for hidden mode off and leaves mTestStep unchanged.
            mHearableManager.requestFactoryHiddenModeOff();
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    public void onClickStart(View v) {
        Log.i(TAG, "onClickStart()");

        // Does nothing in the REQUESTING or *_REQUESTING steps, but the button is disabled there
        // anyway.
        if (mHearableManager.isConnected()) {
            if (mTestStep == SKIN_NO_COVER) {
                updateTestStep(SKIN_NO_COVER_REQUESTING);
                // Clears the previous round, so the cover results stay NA until the cover reply
                // arrives.
                initValues(NA);

                mHearableManager.sendSppMessage(MessageType.SKIN_SENSOR);

            } else if (mTestStep == SKIN_COVER) {
                updateTestStep(SKIN_COVER_REQUESTING);
                // Sends the same request without reset, keeping the no-cover readings.
                mHearableManager.sendSppMessage(MessageType.SKIN_SENSOR);
            }

        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_skip:
                // Skip marks all four results USKIP, so the overall verdict is USKIP.
                initValues(USKIP);
                sendResult();
                Log.i(TAG, "mOnClick Skip");
                break;

            case R.id.btn_fail:
                // Fail marks all four results FAIL, so the overall verdict is FAIL with empty
                // values.
                initValues(ResultType.FAIL);
                sendResult();
                Log.i(TAG, "mOnClick fail");
                break;

            default:
                // Any other view id goes to the base class handler.
                super.mOnClick(v);
                break;
        }
    }
}
