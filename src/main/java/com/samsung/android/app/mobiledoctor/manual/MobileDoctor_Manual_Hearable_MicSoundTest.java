/*
 * Runs a manual microphone check on a pair of connected earbuds: twelve mics are measured, an ANC
 * set and an ambient set of three mics on each side, each reading is graded against a spec, and
 * the activity ends with a verdict. Every step is driven by a reply on the SPP link owned by
 * HearableManager. Connecting the diagnostics service or the buds requests factory hidden mode.
 * That reply triggers the cradle test mode request, whose reply enables Start. Start asks for ANC
 * readings, the ANC reply asks for ambient readings, and the ambient reply either reports PASS or
 * returns to READY for a retry. The twelve value/result field pairs are the shared state read by
 * sendResult, setGdResult and isAllPassed, and any path that ends the test goes through
 * setGdResult, which finishes the activity.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.ComponentName;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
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
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgMicSoundTest;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The annotation tags this activity as a manual buds diagnostic under the code RAH with order
 * 40110.
 */
@DiagnosticsUnitAnno(DeviceType = DeviceType.BUDS, DiagCode = "RAH", DiagOrder = 40110, DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_Hearable_MicSoundTest extends MobileDoctorBaseActivity {

    private final static String TAG = "GDBUDS_" + MobileDoctor_Manual_Hearable_MicSoundTest.class.getSimpleName();

    /**
     * Steps only decide the description text and whether Start is enabled, as handled in
     * updateTestStep.
     */
    enum TEST_STEP {IDLE, REQUESTING, READY, TESTING, TEST_FINISHED}

    /**
     * Sentinel that initValues writes into every mic value, so a report sent before any
     * measurement carries -999 rather than a plausible zero reading.
     */
    private final int UNKNOWN_VALUE = -999;
    /**
     * Stays null until the diagnostics service connects, which is why onDestroy and most click
     * handlers check it first.
     */
    private HearableManager mHearableManager = null;

    /**
     * Item used for the support check and for the hidden mode request; each individual mic is
     * graded against its own separate item instead.
     */
    private final HearableTestItem mHearableTestItem = HearableTestItem.MIC_SOUND_TEST;
    /**
     * Each mic and side has a graded result and a raw value; initValues resets all of them, the
     * ANC_MIC_SOUND and AMBIENT_MIC_SOUND replies fill them, and sendResult, setGdResult and
     * isAllPassed read them.
     */
    private Defines.ResultType mAncMic1LeftResult;
    private Defines.ResultType mAncMic1RightResult;
    private int mAncMic1LeftValue;
    private int mAncMic1RightValue;
    private Defines.ResultType mAncMic2LeftResult;
    private Defines.ResultType mAncMic2RightResult;
    private int mAncMic2LeftValue;
    private int mAncMic2RightValue;
    private Defines.ResultType mAncMic3LeftResult;
    private Defines.ResultType mAncMic3RightResult;
    private int mAncMic3LeftValue;
    private int mAncMic3RightValue;
    private Defines.ResultType mAmbientMic1LeftResult;
    private Defines.ResultType mAmbientMic1RightResult;
    private int mAmbientMic1LeftValue;
    private int mAmbientMic1RightValue;
    private Defines.ResultType mAmbientMic2LeftResult;
    private Defines.ResultType mAmbientMic2RightResult;
    private int mAmbientMic2LeftValue;
    private int mAmbientMic2RightValue;
    private Defines.ResultType mAmbientMic3LeftResult;
    private Defines.ResultType mAmbientMic3RightResult;
    private int mAmbientMic3LeftValue;
    private int mAmbientMic3RightValue;
    /**
     * Result cells, looked up in onCreate and written only through updateResult.
     */
    private TextView mAncMic1LeftTextView;
    private TextView mAncMic1RightTextView;
    private TextView mAncMic2LeftTextView;
    private TextView mAncMic2RightTextView;
    private TextView mAncMic3LeftTextView;
    private TextView mAncMic3RightTextView;
    private TextView mAmbientMic1LeftTextView;
    private TextView mAmbientMic1RightTextView;
    private TextView mAmbientMic2LeftTextView;
    private TextView mAmbientMic2RightTextView;
    private TextView mAmbientMic3LeftTextView;
    private TextView mAmbientMic3RightTextView;

    /**
     * Holds the 20-second timeout armed by onClickStart; it is cancelled on destroy, on every
     * final result, and when the ambient reply arrives in time.
     */
    private Timer mTimer;

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName componentName, IBinder service) {
        super.onDiagnosticsServiceConnected(componentName, service);

        // The manager comes from the bound service, so nothing earlier in the activity can talk to
        // the buds.
        mHearableManager = mDiagnosticsService.getHearableManager();

        // The listener is registered before any request is sent, so the reply to the hidden mode
        // request below reaches mSppListener.
        mHearableManager.registerSppMessageListener(mSppListener);
        updateConnectionStatus();

        // When the buds are not connected yet, the test waits in IDLE; the BT_STATUS_CONNECTED
        // case in the listener repeats this same support check and request later.
        if (mHearableManager.isConnected()) {
            if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                Log.i(TAG, "Not supported");
                // sendResult calls toString on every result field, so they must be set first; here
                // all twelve become NS with values of -999.
                initValues(Defines.ResultType.NS);
                sendResult(Defines.ResultType.NS);
            } else {
                // REQUESTING keeps Start disabled until the cradle test mode reply moves the test
                // to READY.
                updateTestStep(TEST_STEP.REQUESTING);
                mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
            }

        } else {
            updateTestStep(TEST_STEP.IDLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, the method stops before the layout, timer or views are
        // set up.
        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.activity_mobile_doctor_manual_hearable_mic_sound_test);
        Log.i(TAG, "onCreate()");
        // mOnClick below handles the skip and fail buttons of this popup style.
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        // Created before the excepted-test check, so every path past handleOnCreate leaves a timer
        // that onDestroy and setGdResult can cancel.
        mTimer = new Timer();

        // An excepted test finishes with NA straight away, before the result cells are looked up.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Excepted Test!");
            initValues(Defines.ResultType.NA);
            sendResult(Defines.ResultType.NA);
            return;
        }

        // Each field is bound to its matching cell in the layout, with the left and right sides of
        // each mic shown separately.
        mAncMic1LeftTextView = findViewById(R.id.anc_mic_1_left);
        mAncMic1RightTextView = findViewById(R.id.anc_mic_1_right);
        mAncMic2LeftTextView = findViewById(R.id.anc_mic_2_left);
        mAncMic2RightTextView = findViewById(R.id.anc_mic_2_right);
        mAncMic3LeftTextView = findViewById(R.id.anc_mic_3_left);
        mAncMic3RightTextView = findViewById(R.id.anc_mic_3_right);

        mAmbientMic1LeftTextView = findViewById(R.id.ambient_mic_1_left);
        mAmbientMic1RightTextView = findViewById(R.id.ambient_mic_1_right);
        mAmbientMic2LeftTextView = findViewById(R.id.ambient_mic_2_left);
        mAmbientMic2RightTextView = findViewById(R.id.ambient_mic_2_right);
        mAmbientMic3LeftTextView = findViewById(R.id.ambient_mic_3_left);
        mAmbientMic3RightTextView = findViewById(R.id.ambient_mic_3_right);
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

        // Cancelling prevents a pending timeout from posting to mUiUpdateHandler after the
        // activity is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }

        // The null check covers the case where the service never connected before destruction.
        if (null != mHearableManager) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

    /**
     * Mirrors isConnected in the connection icon and label, using blue text when connected and red
     * text when not.
     */
    private void updateConnectionStatus() {
        if (mHearableManager.isConnected()) {
            ((ImageView) findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_connected);
            TextView textStatus = findViewById(R.id.textViewBtConnection);
            textStatus.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            textStatus.setTextColor(Color.BLUE);
        } else {
            ((ImageView) findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_disconnected);
            TextView textStatus = findViewById(R.id.textViewBtConnection);
            textStatus.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            textStatus.setTextColor(Color.RED);
        }
    }

    /**
     * Views are looked up on every call rather than cached, and each step sets the enabled state
     * of Start explicitly.
     */
    private void updateTestStep(TEST_STEP testStep) {
        TextView textViewDescription = findViewById(R.id.textViewDescription);
        Button buttonStart = findViewById(R.id.buttonStart);

        if (testStep == TEST_STEP.IDLE) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
            buttonStart.setEnabled(false);
        } else if (testStep == TEST_STEP.REQUESTING) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_CHECKING));
            buttonStart.setEnabled(false);
        } else if (testStep == TEST_STEP.READY) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_MIC_LOOPBACK_DESCRIPTION));
            buttonStart.setEnabled(true);
        } else if (testStep == TEST_STEP.TESTING) {
            buttonStart.setEnabled(false);
        } else if (testStep == TEST_STEP.TEST_FINISHED) {
            buttonStart.setEnabled(true);
        }
    }

    /**
     * Clears the previous run and asks the buds for ANC readings only; the ambient request is sent
     * later by the listener once the ANC reply has been handled.
     */
    private void requestMicSoundTest() {
        // Resetting to NA keeps the grades of a previous attempt out of isAllPassed and out of any
        // report sent during this run.
        initValues(Defines.ResultType.NA);
        // An empty text with NA blanks each cell and gives it the neutral background colour.
        updateResult("", Defines.ResultType.NA, mAncMic1LeftTextView);
        updateResult("", Defines.ResultType.NA, mAncMic1RightTextView);
        updateResult("", Defines.ResultType.NA, mAncMic2LeftTextView);
        updateResult("", Defines.ResultType.NA, mAncMic2RightTextView);
        updateResult("", Defines.ResultType.NA, mAncMic3LeftTextView);
        updateResult("", Defines.ResultType.NA, mAncMic3RightTextView);

        updateResult("", Defines.ResultType.NA, mAmbientMic1LeftTextView);
        updateResult("", Defines.ResultType.NA, mAmbientMic1RightTextView);
        updateResult("", Defines.ResultType.NA, mAmbientMic2LeftTextView);
        updateResult("", Defines.ResultType.NA, mAmbientMic2RightTextView);
        updateResult("", Defines.ResultType.NA, mAmbientMic3LeftTextView);
        updateResult("", Defines.ResultType.NA, mAmbientMic3RightTextView);

        try {
            // This blocks the calling thread for one second before the request is sent; when
            // called from onClickStart, that thread is the main thread.
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The reply arrives in onSppMessage as ANC_MIC_SOUND.
        mHearableManager.sendSppMessage(MessageType.ANC_MIC_SOUND);
    }

    /**
     * Each reply handled here sends the next request in the chain: hidden mode on, then cradle
     * test mode on, then READY; and later ANC, then ambient, then a verdict.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {

        @Override
        public void onBtStatusMessage(MessageType messageType) {
            // Any status other than the three handled here is ignored.
            switch (messageType) {
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    break;

                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    // Only the label text changes here; the icon and text colour keep their last
                    // state until NONE or CONNECTED arrives.
                    TextView textStatus = findViewById(R.id.textViewBtConnection);
                    textStatus.setText(getString(R.string.IDS_CONNECTING));
                    break;

                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();

                    // Reconnecting while the activity is open restarts the flow from the hidden
                    // mode request, the same way the service connection does.
                    if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        Log.i(TAG, "Not supported");
                        initValues(Defines.ResultType.NS);
                        sendResult(Defines.ResultType.NS);
                        return;
                    }

                    updateTestStep(TEST_STEP.REQUESTING);
                    mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);

                    break;
            }

        }

        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {

            // A null message is dropped without changing the step or sending anything.
            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }

            switch (receivedMsgInfo.msgType) {
                case FACTORY_HIDDEN_MODE_ON:
                    // A message of the wrong class is dropped without sending the next request, so
                    // the test stays in REQUESTING.
                    if (!(receivedMsgInfo instanceof MsgFactoryHiddenMode)) {
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                        return;
                    }

                    MsgFactoryHiddenMode msg = (MsgFactoryHiddenMode) receivedMsgInfo;

                    // The hidden mode value is only logged; the next request is sent whatever that
                    // value is.
                    Log.i(TAG, msg.msgType.getName() + ": mode = " + msg.hiddenMode);

                    // The reply to this request is handled by the MIC_CRADLE_TEST_MODE_ON case
                    // below.
                    mHearableManager.sendSppMessage(MessageType.MIC_CRADLE_TEST_MODE_ON);

                    break;

                case MIC_CRADLE_TEST_MODE_ON:
                    // Reaching READY with all values reset to NA and -999 enables Start for the
                    // first run.
                    initValues(Defines.ResultType.NA);
                    updateConnectionStatus();
                    updateTestStep(TEST_STEP.READY);

                    break;

                case ANC_MIC_SOUND:
                    // When the class does not match, no ambient request is sent, and only the
                    // 20-second timeout brings the step back to READY.
                    if (!(receivedMsgInfo instanceof MsgMicSoundTest)) {
                        Log.i(TAG, "ANC_MIC_SOUND : receivedMsgInfo is not instance of MsgMicSoundTest, so skip!");
                        return;
                    }

                    Log.i(TAG, "ANC_MIC_SOUND : ");

                    MsgMicSoundTest msg2 = (MsgMicSoundTest) receivedMsgInfo;

                    Log.i(TAG, msg2.msgType.getName());

                    // The same message class carries both ANC and ambient readings; only msgType
                    // tells them apart, so these six values are stored as ANC values.
                    mAncMic1LeftValue = msg2.leftMic1Value;
                    mAncMic1RightValue = msg2.rightMic1Value;
                    mAncMic2LeftValue = msg2.leftMic2Value;
                    mAncMic2RightValue = msg2.rightMic2Value;
                    mAncMic3LeftValue = msg2.leftMic3Value;
                    mAncMic3RightValue = msg2.rightMic3Value;

                    // The left and right readings of one mic are graded against the same item, so
                    // both sides share one spec.
                    mAncMic1LeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_SOUND_ANC_MIC_1, mAncMic1LeftValue);
                    mAncMic1RightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_SOUND_ANC_MIC_1, mAncMic1RightValue);

                    mAncMic2LeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_SOUND_ANC_MIC_2, mAncMic2LeftValue);
                    mAncMic2RightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_SOUND_ANC_MIC_2, mAncMic2RightValue);

                    mAncMic3LeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_SOUND_ANC_MIC_3, mAncMic3LeftValue);
                    mAncMic3RightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_SOUND_ANC_MIC_3, mAncMic3RightValue);

                    // Cells show the raw number, coloured by its grade.
                    updateResult(Integer.toString(mAncMic1LeftValue), mAncMic1LeftResult, mAncMic1LeftTextView);
                    updateResult(Integer.toString(mAncMic2LeftValue), mAncMic2LeftResult, mAncMic2LeftTextView);
                    updateResult(Integer.toString(mAncMic3LeftValue), mAncMic3LeftResult, mAncMic3LeftTextView);

                    updateResult(Integer.toString(mAncMic1RightValue), mAncMic1RightResult, mAncMic1RightTextView);
                    updateResult(Integer.toString(mAncMic2RightValue), mAncMic2RightResult, mAncMic2RightTextView);
                    updateResult(Integer.toString(mAncMic3RightValue), mAncMic3RightResult, mAncMic3RightTextView);

                    // The ambient request goes out only after all ANC grades are stored, so the
                    // ambient reply completes the full set of twelve.
                    mHearableManager.sendSppMessage(MessageType.AMBIENT_MIC_SOUND);
                    break;

                case AMBIENT_MIC_SOUND:
                    if (!(receivedMsgInfo instanceof MsgMicSoundTest)) {
                        Log.i(TAG, "AMBIENT_MIC_SOUND : receivedMsgInfo is not instance of MsgMicSoundTest, so skip!");
                        return;
                    }

                    Log.i(TAG, "AMBIENT_MIC_SOUND : ");

                    MsgMicSoundTest msg3 = (MsgMicSoundTest) receivedMsgInfo;

                    Log.i(TAG, msg3.msgType.getName());

                    mAmbientMic1LeftValue = msg3.leftMic1Value;
                    mAmbientMic1RightValue = msg3.rightMic1Value;
                    mAmbientMic2LeftValue = msg3.leftMic2Value;
                    mAmbientMic2RightValue = msg3.rightMic2Value;
                    mAmbientMic3LeftValue = msg3.leftMic3Value;
                    mAmbientMic3RightValue = msg3.rightMic3Value;

                    mAmbientMic1LeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_SOUND_AMBIENT_MIC_1, mAmbientMic1LeftValue);
                    mAmbientMic1RightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_SOUND_AMBIENT_MIC_1, mAmbientMic1RightValue);

                    mAmbientMic2LeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_SOUND_AMBIENT_MIC_2, mAmbientMic2LeftValue);
                    mAmbientMic2RightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_SOUND_AMBIENT_MIC_2, mAmbientMic2RightValue);

                    mAmbientMic3LeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_SOUND_AMBIENT_MIC_3, mAmbientMic3LeftValue);
                    mAmbientMic3RightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_SOUND_AMBIENT_MIC_3, mAmbientMic3RightValue);

                    updateResult(Integer.toString(mAmbientMic1LeftValue), mAmbientMic1LeftResult, mAmbientMic1LeftTextView);
                    updateResult(Integer.toString(mAmbientMic2LeftValue), mAmbientMic2LeftResult, mAmbientMic2LeftTextView);
                    updateResult(Integer.toString(mAmbientMic3LeftValue), mAmbientMic3LeftResult, mAmbientMic3LeftTextView);

                    updateResult(Integer.toString(mAmbientMic1RightValue), mAmbientMic1RightResult, mAmbientMic1RightTextView);
                    updateResult(Integer.toString(mAmbientMic2RightValue), mAmbientMic2RightResult, mAmbientMic2RightTextView);
                    updateResult(Integer.toString(mAmbientMic3RightValue), mAmbientMic3RightResult, mAmbientMic3RightTextView);

                    // A reply that arrives in time cancels the pending timeout, so the handler
                    // does not reset the step afterwards.
                    if (mTimer != null) {
                        mTimer.cancel();
                        // A cancelled Timer cannot schedule again, so a fresh one is needed for a retest
                        mTimer = new Timer();
                    }

                    // Only a full pass is reported from here, and sendResult then ends the
                    // activity; after any failing reading, Start is enabled again so the tester
                    // can retry while the coloured grades stay on screen.
                    if (isAllPassed()) {
                        sendResult(Defines.ResultType.PASS);
                    } else {
                        updateTestStep(TEST_STEP.READY);
                    }

                    break;
            }
        }
    };

    /**
     * Gives all twelve results the same verdict and sets every value to UNKNOWN_VALUE; for
     * example, the Fail button calls it with FAIL, so the report carries FAIL for each mic and
     * -999 for each value.
     */
    private void initValues(Defines.ResultType result) {
        mAncMic1LeftResult = result;
        mAncMic1RightResult = result;

        mAncMic1LeftValue = UNKNOWN_VALUE;
        mAncMic1RightValue = UNKNOWN_VALUE;

        mAncMic2LeftResult = result;
        mAncMic2RightResult = result;

        mAncMic2LeftValue = UNKNOWN_VALUE;
        mAncMic2RightValue = UNKNOWN_VALUE;

        mAncMic3LeftResult = result;
        mAncMic3RightResult = result;

        mAncMic3LeftValue = UNKNOWN_VALUE;
        mAncMic3RightValue = UNKNOWN_VALUE;

        mAmbientMic1LeftResult = result;
        mAmbientMic1RightResult = result;

        mAmbientMic1LeftValue = UNKNOWN_VALUE;
        mAmbientMic1RightValue = UNKNOWN_VALUE;

        mAmbientMic2LeftResult = result;
        mAmbientMic2RightResult = result;

        mAmbientMic2LeftValue = UNKNOWN_VALUE;
        mAmbientMic2RightValue = UNKNOWN_VALUE;

        mAmbientMic3LeftResult = result;
        mAmbientMic3RightResult = result;

        mAmbientMic3LeftValue = UNKNOWN_VALUE;
        mAmbientMic3RightValue = UNKNOWN_VALUE;
    }

    /**
     * Posts a TEST_RESULT_INFO bundle with L_ and R_ keys for every mic, holding each result as a
     * string and each value as an int, then finalises through setGdResult. Every caller has either
     * graded the results or called initValues first, because null result fields would fail on
     * toString.
     */
    private void sendResult(Defines.ResultType result) {
        Log.i(TAG, "SendResult : " + result);
        GDNotiBundle gdNotiBundle = new GDNotiBundle("TEST_RESULT_INFO");
        gdNotiBundle.putString("L_ANC_MIC1_RESULT", mAncMic1LeftResult.toString());
        gdNotiBundle.putString("R_ANC_MIC1_RESULT", mAncMic1RightResult.toString());

        gdNotiBundle.putInt("L_ANC_MIC1_VALUE", mAncMic1LeftValue);
        gdNotiBundle.putInt("R_ANC_MIC1_VALUE", mAncMic1RightValue);

        gdNotiBundle.putString("L_ANC_MIC2_RESULT", mAncMic2LeftResult.toString());
        gdNotiBundle.putString("R_ANC_MIC2_RESULT", mAncMic2RightResult.toString());

        gdNotiBundle.putInt("L_ANC_MIC2_VALUE", mAncMic2LeftValue);
        gdNotiBundle.putInt("R_ANC_MIC2_VALUE", mAncMic2RightValue);

        gdNotiBundle.putString("L_ANC_MIC3_RESULT", mAncMic3LeftResult.toString());
        gdNotiBundle.putString("R_ANC_MIC3_RESULT", mAncMic3RightResult.toString());

        gdNotiBundle.putInt("L_ANC_MIC3_VALUE", mAncMic3LeftValue);
        gdNotiBundle.putInt("R_ANC_MIC3_VALUE", mAncMic3RightValue);

        gdNotiBundle.putString("L_AMBIENT_MIC1_RESULT", mAmbientMic1LeftResult.toString());
        gdNotiBundle.putString("R_AMBIENT_MIC1_RESULT", mAmbientMic1RightResult.toString());

        gdNotiBundle.putInt("L_AMBIENT_MIC1_VALUE", mAmbientMic1LeftValue);
        gdNotiBundle.putInt("R_AMBIENT_MIC1_VALUE", mAmbientMic1RightValue);

        gdNotiBundle.putString("L_AMBIENT_MIC2_RESULT", mAmbientMic2LeftResult.toString());
        gdNotiBundle.putString("R_AMBIENT_MIC2_RESULT", mAmbientMic2RightResult.toString());

        gdNotiBundle.putInt("L_AMBIENT_MIC2_VALUE", mAmbientMic2LeftValue);
        gdNotiBundle.putInt("R_AMBIENT_MIC2_VALUE", mAmbientMic2RightValue);

        gdNotiBundle.putString("L_AMBIENT_MIC3_RESULT", mAmbientMic3LeftResult.toString());
        gdNotiBundle.putString("R_AMBIENT_MIC3_RESULT", mAmbientMic3RightResult.toString());

        gdNotiBundle.putInt("L_AMBIENT_MIC3_VALUE", mAmbientMic3LeftValue);
        gdNotiBundle.putInt("R_AMBIENT_MIC3_VALUE", mAmbientMic3RightValue);

        // The bundle is sent before setGdResult finishes the activity.
        sendDiagMessage(gdNotiBundle);
        setGdResult(result);
    }

    /**
     * Single exit path: stops the timeout, takes the buds out of cradle test mode, detaches the
     * listener, records the detail log and finishes.
     */
    private void setGdResult(Defines.ResultType result) {
        if (mTimer != null) {
            mTimer.cancel();
        }

        if (mHearableManager != null) {
            // The listener is unregistered right after the mode-off request, so any reply to that
            // request is not handled by this activity.
            mHearableManager.sendSppMessage(MessageType.MIC_CRADLE_TEST_MODE_OFF);
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }

        // The detail log stores every result and value under its own name, next to the overall
        // result string.
        GdResultTxt detailLog = new GdResultTxt("RA", "HearableAncAmbientNoiseTest", Utils.getResultString(result));
        detailLog.addValue("AncMic1L", mAncMic1LeftResult);
        detailLog.addValue("AncMic1R", mAncMic1RightResult);
        detailLog.addValue("AncMic1LValue", mAncMic1LeftValue);
        detailLog.addValue("AncMic1RValue", mAncMic1RightValue);
        detailLog.addValue("AncMic2L", mAncMic2LeftResult);
        detailLog.addValue("AncMic2R", mAncMic2RightResult);
        detailLog.addValue("AncMic2LValue", mAncMic2LeftValue);
        detailLog.addValue("AncMic2RValue", mAncMic2RightValue);
        detailLog.addValue("AncMic3L", mAncMic3LeftResult);
        detailLog.addValue("AncMic3R", mAncMic3RightResult);
        detailLog.addValue("AncMic3LValue", mAncMic3LeftValue);
        detailLog.addValue("AncMic3RValue", mAncMic3RightValue);
        detailLog.addValue("AmbientMic1L", mAmbientMic1LeftResult);
        detailLog.addValue("AmbientMic1R", mAmbientMic1RightResult);
        detailLog.addValue("AmbientMic1LValue", mAmbientMic1LeftValue);
        detailLog.addValue("AmbientMic1RValue", mAmbientMic1RightValue);
        detailLog.addValue("AmbientMic2L", mAmbientMic2LeftResult);
        detailLog.addValue("AmbientMic2R", mAmbientMic2RightResult);
        detailLog.addValue("AmbientMic2LValue", mAmbientMic2LeftValue);
        detailLog.addValue("AmbientMic2RValue", mAmbientMic2RightValue);
        detailLog.addValue("AmbientMic3L", mAmbientMic3LeftResult);
        detailLog.addValue("AmbientMic3R", mAmbientMic3RightResult);
        detailLog.addValue("AmbientMic3LValue", mAmbientMic3LeftValue);
        detailLog.addValue("AmbientMic3RValue", mAmbientMic3RightValue);

        // The result is stored before finish so the caller receives it together with the detail
        // log.
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", detailLog));
        finish();
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int causeCode) {
        setGdResult(result);
    }

    public void onClickConnect(View view) {
        Log.i(TAG, "onClickConnect()");
        // Does nothing until the service has connected and supplied the manager.
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    public void onClickReset(View view) {
        Log.i(TAG, "onClickReset()");
        if (mHearableManager == null) return;
        // When the buds are connected, this requests hidden mode off; otherwise it opens the
        // connect dialog.
        if (mHearableManager.isConnected()) {
            mHearableManager.requestFactoryHiddenModeOff();
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    public void onClickStart(View view) {
        Log.i(TAG, "onClickStart()");
        if (mHearableManager.isConnected()) {
            // TESTING disables Start before the request, so a repeated tap cannot start another
            // run.
            updateTestStep(TEST_STEP.TESTING);
            requestMicSoundTest();
            // The timer is armed after requestMicSoundTest returns, so the 20000 ms window starts
            // after the one-second wait and the ANC request. The task runs on the timer thread,
            // which is why it posts to mUiUpdateHandler instead of touching views itself.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.i(TAG, "Timeout!!");
                    mUiUpdateHandler.obtainMessage(1).sendToTarget();

                }
            }, 20000);
        } else {
            mHearableManager.showConnectDialog(this);
        }

    }

    /**
     * Any message it receives returns the step to READY whatever its content; only the timeout
     * posts to it in this activity.
     */
    public Handler mUiUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTestStep(TEST_STEP.READY);
        }
    };

    @Override
    public void mOnClick(View v) {
        // Skip and Fail end the test with that verdict applied to every mic; any other view is
        // passed on to the base class.
        switch (v.getId()) {
            case R.id.btn_skip:
                initValues(Defines.ResultType.USKIP);
                sendResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;

            case R.id.btn_fail:
                initValues(Defines.ResultType.FAIL);
                sendResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;

            default:
                super.mOnClick(v);
                break;
        }
    }

    /**
     * NA, PASS and FAIL each give the cell its own background colour with black text; any other
     * result type, such as NS or USKIP, leaves the cell and its text unchanged.
     */
    private void updateResult(String s, Defines.ResultType resultType, TextView textView) {
        if (resultType == Defines.ResultType.NA) {
            textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setText(s);

        } else if (resultType == Defines.ResultType.PASS) {
            textView.setBackgroundColor(Color.parseColor("#649ff2"));
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setText(s);
        } else if (resultType == Defines.ResultType.FAIL) {
            textView.setBackgroundColor(Color.parseColor("#ee94ae"));
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setText(s);
        }
    }


    /**
     * Returns true only when all twelve results are PASS, so any NA left by initValues keeps it
     * false.
     */
    private boolean isAllPassed() {
        return mAncMic1LeftResult == Defines.ResultType.PASS &&
                mAncMic2LeftResult == Defines.ResultType.PASS &&
                mAncMic3LeftResult == Defines.ResultType.PASS &&
                mAncMic1RightResult == Defines.ResultType.PASS &&
                mAncMic2RightResult == Defines.ResultType.PASS &&
                mAncMic3RightResult == Defines.ResultType.PASS &&
                mAmbientMic1LeftResult == Defines.ResultType.PASS &&
                mAmbientMic2LeftResult == Defines.ResultType.PASS &&
                mAmbientMic3LeftResult == Defines.ResultType.PASS &&
                mAmbientMic1RightResult == Defines.ResultType.PASS &&
                mAmbientMic2RightResult == Defines.ResultType.PASS &&
                mAmbientMic3RightResult == Defines.ResultType.PASS;
    }
}
