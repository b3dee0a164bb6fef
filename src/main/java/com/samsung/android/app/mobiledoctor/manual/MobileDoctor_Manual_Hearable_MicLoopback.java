/*
 * Runs a manual microphone loopback check on a pair of connected earbuds, driven by replies that
 * arrive on the hearable manager's SPP listener. After the diagnostics service connects, the
 * activity checks support and firmware, asks the buds for cradle test mode and waits for the user
 * to press Start; for ModelName.BudsPlus a reboot of the buds must be confirmed first. Start
 * requests the loopback test mode. Each later reply stores one microphone reading, grades it
 * through SpecificationFactory and sends the request for the next reading: mic 1 to 3, left then
 * right, at 1000 Hz, then at 500 Hz and 1500 Hz unless the model stops after 1000 Hz. initValues
 * resets the shared result and value fields, and sendResult reads them, reports them as a bundle
 * and as result text, turns the test modes off and closes the activity.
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
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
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
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgMicLoopback;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.DeviceConfig;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.ModelName;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

/**
 * Marks the activity as a manual diagnostic for BUDS devices under code RA8 with order 60000. Its
 * state lives in instance fields: one grade and one raw value per frequency, microphone and side,
 * plus the UI step and the reboot flag. The listener callbacks and the click handlers read and
 * write all of these fields.
 */
@DiagnosticsUnitAnno(DeviceType = DeviceType.BUDS, DiagCode = "RA8", DiagOrder = 60000, DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_Hearable_MicLoopback extends MobileDoctorBaseActivity {
    private static final String TAG = "GDBUDS_" + MobileDoctor_Manual_Hearable_MicLoopback.class.getSimpleName();
    /**
     * Placeholder raw value for any reading that has not arrived. sendResult and setGdResult
     * report it for the 500 Hz and 1500 Hz values on models that stop after 1000 Hz, and for every
     * value not yet read when the test ends early by skip, fail or exception.
     */
    private final String UNKNOWN_VALUE = "-999";

    /**
     * Obtained from the diagnostics service in onDiagnosticsServiceConnected and null until then,
     * which is why onDestroy, setGdResult and the connect and reset handlers check it before use.
     */
    private HearableManager mHearableManager = null;
    /**
     * The overall item used for the support check and for the loopback hidden-mode request in
     * requestLoopback; each reading is graded under its own per-frequency, per-mic item instead.
     */
    private final HearableTestItem mHearableTestItem = HearableTestItem.MIC_LOOPBACK;

    /**
     * Grades for the 18 readings (3 frequencies, 3 mics, 2 sides). The SPP listener fills them
     * from SpecificationFactory.getResult, or sets NA when no specification instance exists;
     * initValues resets them all to NA.
     */
    private ResultType m1000hzMic1LeftResult;
    private ResultType m1000hzMic1RightResult;
    /**
     * Raw reading text as sent by the buds, kept next to each grade so the report carries both the
     * number and its verdict.
     */
    private String m1000hzMic1LeftValue = UNKNOWN_VALUE;
    private String m1000hzMic1RightValue = UNKNOWN_VALUE;
    private ResultType m1000hzMic2LeftResult;
    private ResultType m1000hzMic2RightResult;
    private String m1000hzMic2LeftValue = UNKNOWN_VALUE;
    private String m1000hzMic2RightValue = UNKNOWN_VALUE;
    private ResultType m1000hzMic3LeftResult;
    private ResultType m1000hzMic3RightResult;
    private String m1000hzMic3LeftValue = UNKNOWN_VALUE;
    private String m1000hzMic3RightValue = UNKNOWN_VALUE;

    /**
     * The 500 Hz set follows the same pattern; on models that test 1000 Hz only, these grades are
     * forced to NA when the run ends, and the values keep the placeholder.
     */
    private ResultType m500hzMic1LeftResult;
    private ResultType m500hzMic1RightResult;
    private String m500hzMic1LeftValue = UNKNOWN_VALUE;
    private String m500hzMic1RightValue = UNKNOWN_VALUE;
    private ResultType m500hzMic2LeftResult;
    private ResultType m500hzMic2RightResult;
    private String m500hzMic2LeftValue = UNKNOWN_VALUE;
    private String m500hzMic2RightValue = UNKNOWN_VALUE;
    private ResultType m500hzMic3LeftResult;
    private ResultType m500hzMic3RightResult;
    private String m500hzMic3LeftValue = UNKNOWN_VALUE;
    private String m500hzMic3RightValue = UNKNOWN_VALUE;

    /**
     * The 1500 Hz set is read last, after all six 500 Hz readings.
     */
    private ResultType m1500hzMic1LeftResult;
    private ResultType m1500hzMic1RightResult;
    private String m1500hzMic1LeftValue = UNKNOWN_VALUE;
    private String m1500hzMic1RightValue = UNKNOWN_VALUE;
    private ResultType m1500hzMic2LeftResult;
    private ResultType m1500hzMic2RightResult;
    private String m1500hzMic2LeftValue = UNKNOWN_VALUE;
    private String m1500hzMic2RightValue = UNKNOWN_VALUE;
    private ResultType m1500hzMic3LeftResult;
    private ResultType m1500hzMic3RightResult;
    private String m1500hzMic3LeftValue = UNKNOWN_VALUE;
    private String m1500hzMic3RightValue = UNKNOWN_VALUE;

    /**
     * Graded only for ModelName.BudsPro, from the mic 3 1000 Hz readings. Both the left and the
     * right reply write it, so the right reading's grade is the one kept. It stays NA for other
     * models.
     */
    private ResultType mWaterDetectResult;
    /**
     * Result cells, one per reading. onCreate binds them and updateResult colours them; initValues
     * and updateResult accept null so they can run before the views are bound.
     */
    private TextView m1000hzMic1LoopbackLeftTextView;
    private TextView m1000hzMic1LoopbackRightTextView;
    private TextView m1000hzMic2LoopbackLeftTextView;
    private TextView m1000hzMic2LoopbackRightTextView;
    private TextView m1000hzMic3LoopbackLeftTextView;
    private TextView m1000hzMic3LoopbackRightTextView;
    private TextView m500hzMic1LoopbackLeftTextView;
    private TextView m500hzMic1LoopbackRightTextView;
    private TextView m500hzMic2LoopbackLeftTextView;
    private TextView m500hzMic2LoopbackRightTextView;
    private TextView m500hzMic3LoopbackLeftTextView;
    private TextView m500hzMic3LoopbackRightTextView;
    private TextView m1500hzMic1LoopbackLeftTextView;
    private TextView m1500hzMic1LoopbackRightTextView;
    private TextView m1500hzMic2LoopbackLeftTextView;
    private TextView m1500hzMic2LoopbackRightTextView;
    private TextView m1500hzMic3LoopbackLeftTextView;
    private TextView m1500hzMic3LoopbackRightTextView;

    /**
     * Current UI phase. Besides the Start button state, it decides what a FACTORY_HIDDEN_MODE_ON
     * reply means, because that same reply answers both the cradle test mode request and the
     * loopback request.
     */
    private TEST_STEP mTestStep;
    /**
     * True once the buds are ready for the loopback. It is set at connection for every model
     * except ModelName.BudsPlus, and for BudsPlus only after the user confirms the reboot dialog.
     * While it is false, Start and the cradle-mode reply lead to the reboot dialog instead of the
     * test.
     */
    private boolean mIsFinishedReboot;

    /**
     * Entry point once the diagnostics service is bound. If the buds are already connected, the
     * flow goes straight to the support check, the version check and the cradle test mode request.
     * Otherwise it waits for BT_STATUS_CONNECTED, which runs the same checks from the listener.
     */
    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);
        mHearableManager = mDiagnosticsService.getHearableManager();
        // Registering before any request is sent means the replies to the requests below reach
        // this activity.
        mHearableManager.registerSppMessageListener(mSppListener);

        // Buds+ must reboot into the test mode before the loopback can start
        if (DeviceConfig.instance().getModelName() != ModelName.BudsPlus) {
            mIsFinishedReboot = true;
        } else {
            mIsFinishedReboot = false;
        }

        // Refreshes the connection icon and text before branching, so the screen matches
        // isConnected on either path.
        updateConnectionStatus();
        if (mHearableManager.isConnected()) {
            if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                Log.i(TAG, "Not supported");
                // sendResult dereferences every grade field, so these fields must already hold the
                // NA values set by initValues.
                sendResult(ResultType.NS);
                return;
            }

            // checkVersion shows its own dialog on a mismatch and reports NA from that dialog's
            // button, so the flow simply stops here.
            if (!checkVersion()) {
                return;
            }

            requestCradleTestModeOn();
        } else {
            // Disables Start and asks for a connection; the listener resumes the flow on
            // BT_STATUS_CONNECTED.
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }
    }

    /**
     * Receives connection changes and device replies from the hearable manager. The loopback is a
     * request/reply chain: only a reading reply sends the request for the next reading, so the run
     * advances one step per reply received.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onBtStatusMessage(MessageType messageType) {
            switch (messageType) {
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    // Every (re)connection repeats the full start-up check and requests cradle
                    // test mode again, including the reconnect that follows a BudsPlus reboot.
                    updateConnectionStatus();

                    if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        Log.i(TAG, "Not supported");
                        // initValues runs before sendResult because sendResult calls toString on
                        // every grade field.
                        initValues();
                        sendResult(ResultType.NS);
                        return;
                    }

                    // With the reboot step done (always the case for models other than BudsPlus),
                    // the manager is told to stop reconnecting now that the link is up, for
                    // example after the reconnect started from showRebootDialog.
                    if (mIsFinishedReboot) {
                        mHearableManager.cancelReconnectDevice();
                    }

                    if (!checkVersion()) {
                        return;
                    }

                    Log.i(TAG, "mIsFinishedReboot : " + mIsFinishedReboot);

                    // Restarts the test from its first step on every connect, so a run interrupted
                    // by a disconnect begins again from cradle test mode.
                    requestCradleTestModeOn();
                    break;

                // Link lost: Start is disabled until the buds connect again, while readings
                // already shown stay on screen.
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;

                // Only the status text changes here; the icon keeps its previous state until
                // updateConnectionStatus runs again.
                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    TextView textViewBtConnection = (TextView) findViewById(R.id.textViewBtConnection);
                    textViewBtConnection.setText(getString(R.string.IDS_CONNECTING));
                    break;

                default:
                    break;
            }
        }

        // Dispatches device replies by msgType. Each branch checks the concrete message class
        // before casting. A mismatching reply is only logged, so the chain does not advance from
        // it.
        @Override
        public void onSppMessage(final ReceivedMsgInfo receivedMsgInfo) {
            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }

            switch (receivedMsgInfo.msgType) {
                case FACTORY_HIDDEN_MODE_ON:
                    if (receivedMsgInfo instanceof MsgFactoryHiddenMode) {
                        MsgFactoryHiddenMode msg = (MsgFactoryHiddenMode) receivedMsgInfo;
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : " + msg.hiddenMode);
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : " + mTestStep.name());
                        // The reply to requestCradleTestModeOn arrives in TEST_MODE_ON. If the
                        // reboot step is done, reconnecting stops, the cradle mic test mode is
                        // switched on and Start is enabled. Otherwise the reboot dialog is shown
                        // and the flow waits for the reconnect. Replies in steps other than
                        // TEST_MODE_ON and TESTING are ignored.
                        if (mTestStep == TEST_STEP.TEST_MODE_ON) {
                            if (mIsFinishedReboot) {
                                mHearableManager.cancelReconnectDevice();
                                mHearableManager.sendSppMessage(MessageType.MIC_CRADLE_TEST_MODE_ON);
                                // The step is set to LOOPBACK at once; the MIC_CRADLE_TEST_MODE_ON
                                // reply then sets it again after clearing the values.
                                updateTestStep(TEST_STEP.LOOPBACK);
                            } else
                                showRebootDialog();
                        } else if (mTestStep == TEST_STEP.TESTING) {
                            // In TESTING the reply confirms the loopback mode requested by
                            // requestLoopback. The readings are cleared and the first request of
                            // the chain, mic 1 left at 1000 Hz, is sent.
                            initValues();
                            updateConnectionStatus();
                            mHearableManager.sendSppMessage(MessageType.MIC_1_1000HZ_LOOPBACK_LEFT);
                        }
                    } else
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");

                    break;

                // Confirms the cradle mic test mode: old readings are cleared, and the LOOPBACK
                // step enables Start and shows the loopback description.
                case MIC_CRADLE_TEST_MODE_ON:
                    Log.i(TAG, "MIC_CRADLE_TEST_MODE_ON");

                    initValues();
                    updateConnectionStatus();
                    updateTestStep(TEST_STEP.LOOPBACK);
                    break;

                // First reading of the chain. Every reading case below follows the same steps:
                // parse the reply's result text as a float, grade it with the item for this
                // frequency and mic, keep the raw text, colour the cell, then request the next
                // reading. Left and right of the same mic pass the same item to getResult.
                case MIC_1_1000HZ_LOOPBACK_LEFT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        // Without a SpecificationFactory instance the reading is recorded as NA.
                        // updateResult shows NA as a white cell, and isAllPassed counts NA as not
                        // passed.
                        if (SpecificationFactory.getInstance() != null)
                            m1000hzMic1LeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC1, Float.parseFloat(msg.result));
                        else
                            m1000hzMic1LeftResult = ResultType.NA;
                        // The raw text is stored unparsed, so the report shows exactly what the
                        // buds sent.
                        m1000hzMic1LeftValue = msg.result;
                        updateResult(msg.result, m1000hzMic1LeftResult, m1000hzMic1LoopbackLeftTextView);
                        // Sending the next request is what moves the chain: mic 1 left is followed
                        // by mic 1 right.
                        mHearableManager.sendSppMessage(MessageType.MIC_1_1000HZ_LOOPBACK_RIGHT);
                    } else
                        Log.i(TAG, "MIC_1_1000HZ_LOOPBACK_LEFT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");
                    break;

                case MIC_1_1000HZ_LOOPBACK_RIGHT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m1000hzMic1RightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC1, Float.parseFloat(msg.result));
                        else
                            m1000hzMic1RightResult = ResultType.NA;
                        m1000hzMic1RightValue = msg.result;
                        updateResult(msg.result, m1000hzMic1RightResult, m1000hzMic1LoopbackRightTextView);
                        // Both sides of mic 1 are done, so the chain moves to mic 2 left.
                        mHearableManager.sendSppMessage(MessageType.MIC_2_1000HZ_LOOPBACK_LEFT);
                    } else
                        Log.i(TAG, "MIC_1_1000HZ_LOOPBACK_RIGHT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");
                    break;

                case MIC_2_1000HZ_LOOPBACK_LEFT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m1000hzMic2LeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC2, Float.parseFloat(msg.result));
                        else
                            m1000hzMic2LeftResult = ResultType.NA;
                        m1000hzMic2LeftValue = msg.result;
                        updateResult(msg.result, m1000hzMic2LeftResult, m1000hzMic2LoopbackLeftTextView);
                        // Mic 2 left is followed by mic 2 right.
                        mHearableManager.sendSppMessage(MessageType.MIC_2_1000HZ_LOOPBACK_RIGHT);
                    } else
                        Log.i(TAG, "MIC_2_1000HZ_LOOPBACK_LEFT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");
                    break;

                case MIC_2_1000HZ_LOOPBACK_RIGHT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m1000hzMic2RightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC2, Float.parseFloat(msg.result));
                        else
                            m1000hzMic2RightResult = ResultType.NA;
                        m1000hzMic2RightValue = msg.result;
                        updateResult(msg.result, m1000hzMic2RightResult, m1000hzMic2LoopbackRightTextView);
                        // Mic 2 is done at 1000 Hz, so the chain moves to mic 3 left.
                        mHearableManager.sendSppMessage(MessageType.MIC_3_1000HZ_LOOPBACK_LEFT);
                    } else
                        Log.i(TAG, "MIC_2_1000HZ_LOOPBACK_RIGHT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");
                    break;

                case MIC_3_1000HZ_LOOPBACK_LEFT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m1000hzMic3LeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC3, Float.parseFloat(msg.result));
                        else
                            m1000hzMic3LeftResult = ResultType.NA;

                        // ModelName.BudsPro also grades this same reading under the water-detect
                        // item. The right-side reply repeats this, so the stored water result ends
                        // up from the right reading.
                        if(DeviceConfig.instance().getModelName() == ModelName.BudsPro){
                            mWaterDetectResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_WATER_DETECT, Float.parseFloat(msg.result));
                        }

                        m1000hzMic3LeftValue = msg.result;
                        updateResult(msg.result, m1000hzMic3LeftResult, m1000hzMic3LoopbackLeftTextView);
                        mHearableManager.sendSppMessage(MessageType.MIC_3_1000HZ_LOOPBACK_RIGHT);
                    } else
                        Log.i(TAG, "MIC_3_1000HZ_LOOPBACK_LEFT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");
                    break;

                case MIC_3_1000HZ_LOOPBACK_RIGHT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m1000hzMic3RightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_1000HZ_MIC3, Float.parseFloat(msg.result));
                        else
                            m1000hzMic3RightResult = ResultType.NA;

                        // Replaces the water grade taken from the left reply with the one for this
                        // right reading.
                        if(DeviceConfig.instance().getModelName() == ModelName.BudsPro){
                            mWaterDetectResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_WATER_DETECT, Float.parseFloat(msg.result));
                        }

                        m1000hzMic3RightValue = msg.result;
                        updateResult(msg.result, m1000hzMic3RightResult, m1000hzMic3LoopbackRightTextView);

                        /* These models test 1000Hz only */
                        if (DeviceConfig.instance().getModelName() == ModelName.BudsLive
                                || DeviceConfig.instance().getModelName() == ModelName.BudsPro
                                || DeviceConfig.instance().getModelName() == ModelName.Buds3
                                || DeviceConfig.instance().getModelName() == ModelName.Buds3Pro)
                        {
                            // For ModelName.BudsLive, BudsPro, Buds3 and Buds3Pro the run ends
                            // after the sixth 1000 Hz reading. Start is re-enabled for a rerun,
                            // and the 500 Hz and 1500 Hz grades are set to NA, which matches
                            // isAllPassed checking only the 1000 Hz grades for these models.
                            updateTestStep(TEST_STEP.TEST_FINISHED);
                            m500hzMic1LeftResult = m500hzMic1RightResult = ResultType.NA;
                            m500hzMic2LeftResult = m500hzMic2RightResult = ResultType.NA;
                            m500hzMic3LeftResult = m500hzMic3RightResult = ResultType.NA;
                            m1500hzMic1LeftResult = m1500hzMic1RightResult = ResultType.NA;
                            m1500hzMic2LeftResult = m1500hzMic2RightResult = ResultType.NA;
                            m1500hzMic3LeftResult = m1500hzMic3RightResult = ResultType.NA;

                            /* Reset finished Flag(mIsFinishedReboot) */
                            if (DeviceConfig.instance().getModelName() == ModelName.BudsPlus) {
                                mIsFinishedReboot = false;
                            }

                            // PASS is reported and the activity closes only when every counted
                            // grade passed. Otherwise nothing is sent, the failing cells stay
                            // coloured, and the user can press Start again or choose fail or skip.
                            if (isAllPassed()) {
                                sendResult(ResultType.PASS);
                            }
                        } else {
                            // Every other model continues with the 500 Hz pass, again starting at
                            // mic 1 left.
                            mHearableManager.sendSppMessage(MessageType.MIC_1_500HZ_LOOPBACK_LEFT);
                        }
                    } else
                        Log.i(TAG, "MIC_3_1000HZ_LOOPBACK_RIGHT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");
                    break;

                // The 500 Hz readings repeat the same per-reading steps with the 500 Hz items.
                case MIC_1_500HZ_LOOPBACK_LEFT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m500hzMic1LeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_500HZ_MIC1, Float.parseFloat(msg.result));
                        else
                            m500hzMic1LeftResult = ResultType.NA;
                        m500hzMic1LeftValue = msg.result;
                        updateResult(msg.result, m500hzMic1LeftResult, m500hzMic1LoopbackLeftTextView);
                        // Mic 1 left at 500 Hz is followed by mic 1 right.
                        mHearableManager.sendSppMessage(MessageType.MIC_1_500HZ_LOOPBACK_RIGHT);
                    } else
                        Log.i(TAG, "MIC_1_500HZ_LOOPBACK_LEFT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");

                    break;

                case MIC_1_500HZ_LOOPBACK_RIGHT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m500hzMic1RightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_500HZ_MIC1, Float.parseFloat(msg.result));
                        else
                            m500hzMic1RightResult = ResultType.NA;
                        m500hzMic1RightValue = msg.result;
                        updateResult(msg.result, m500hzMic1RightResult, m500hzMic1LoopbackRightTextView);
                        // Moves on to mic 2 left at 500 Hz.
                        mHearableManager.sendSppMessage(MessageType.MIC_2_500HZ_LOOPBACK_LEFT);
                    } else
                        Log.i(TAG, "MIC_1_500HZ_LOOPBACK_RIGHT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");
                    break;

                case MIC_2_500HZ_LOOPBACK_LEFT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m500hzMic2LeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_500HZ_MIC2, Float.parseFloat(msg.result));
                        else
                            m500hzMic2LeftResult = ResultType.NA;
                        m500hzMic2LeftValue = msg.result;
                        updateResult(msg.result, m500hzMic2LeftResult, m500hzMic2LoopbackLeftTextView);
                        // Mic 2 left is followed by mic 2 right.
                        mHearableManager.sendSppMessage(MessageType.MIC_2_500HZ_LOOPBACK_RIGHT);
                    } else
                        Log.i(TAG, "MIC_2_500HZ_LOOPBACK_LEFT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");
                    break;

                case MIC_2_500HZ_LOOPBACK_RIGHT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m500hzMic2RightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_500HZ_MIC2, Float.parseFloat(msg.result));
                        else
                            m500hzMic2RightResult = ResultType.NA;
                        m500hzMic2RightValue = msg.result;
                        updateResult(msg.result, m500hzMic2RightResult, m500hzMic2LoopbackRightTextView);
                        // Moves on to mic 3 left at 500 Hz.
                        mHearableManager.sendSppMessage(MessageType.MIC_3_500HZ_LOOPBACK_LEFT);
                    } else
                        Log.i(TAG, "MIC_2_500HZ_LOOPBACK_RIGHT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");
                    break;

                case MIC_3_500HZ_LOOPBACK_LEFT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m500hzMic3LeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_500HZ_MIC3, Float.parseFloat(msg.result));
                        else
                            m500hzMic3LeftResult = ResultType.NA;
                        m500hzMic3LeftValue = msg.result;
                        updateResult(msg.result, m500hzMic3LeftResult, m500hzMic3LoopbackLeftTextView);
                        // Mic 3 left is followed by mic 3 right.
                        mHearableManager.sendSppMessage(MessageType.MIC_3_500HZ_LOOPBACK_RIGHT);
                    } else
                        Log.i(TAG, "MIC_3_500HZ_LOOPBACK_LEFT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");
                    break;

                case MIC_3_500HZ_LOOPBACK_RIGHT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m500hzMic3RightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_500HZ_MIC3, Float.parseFloat(msg.result));
                        else
                            m500hzMic3RightResult = ResultType.NA;
                        m500hzMic3RightValue = msg.result;
                        updateResult(msg.result, m500hzMic3RightResult, m500hzMic3LoopbackRightTextView);
                        // All six 500 Hz readings are done, so the chain moves to 1500 Hz, mic 1
                        // left.
                        mHearableManager.sendSppMessage(MessageType.MIC_1_1500HZ_LOOPBACK_LEFT);
                    } else
                        Log.i(TAG, "MIC_3_500HZ_LOOPBACK_RIGHT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");
                    break;

                // The 1500 Hz readings are the last six of the full 18-reading run.
                case MIC_1_1500HZ_LOOPBACK_LEFT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m1500hzMic1LeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC1, Float.parseFloat(msg.result));
                        else
                            m1500hzMic1LeftResult = ResultType.NA;
                        m1500hzMic1LeftValue = msg.result;
                        updateResult(msg.result, m1500hzMic1LeftResult, m1500hzMic1LoopbackLeftTextView);
                        // Mic 1 left at 1500 Hz is followed by mic 1 right.
                        mHearableManager.sendSppMessage(MessageType.MIC_1_1500HZ_LOOPBACK_RIGHT);
                    } else
                        Log.i(TAG, "MIC_1_1500HZ_LOOPBACK_LEFT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");

                    break;

                case MIC_1_1500HZ_LOOPBACK_RIGHT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m1500hzMic1RightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC1, Float.parseFloat(msg.result));
                        else
                            m1500hzMic1RightResult = ResultType.NA;
                        m1500hzMic1RightValue = msg.result;
                        updateResult(msg.result, m1500hzMic1RightResult, m1500hzMic1LoopbackRightTextView);
                        // Moves on to mic 2 left at 1500 Hz.
                        mHearableManager.sendSppMessage(MessageType.MIC_2_1500HZ_LOOPBACK_LEFT);
                    } else
                        Log.i(TAG, "MIC_1_1500HZ_LOOPBACK_RIGHT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");
                    break;

                case MIC_2_1500HZ_LOOPBACK_LEFT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m1500hzMic2LeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC2, Float.parseFloat(msg.result));
                        else
                            m1500hzMic2LeftResult = ResultType.NA;
                        m1500hzMic2LeftValue = msg.result;
                        updateResult(msg.result, m1500hzMic2LeftResult, m1500hzMic2LoopbackLeftTextView);
                        // Mic 2 left is followed by mic 2 right.
                        mHearableManager.sendSppMessage(MessageType.MIC_2_1500HZ_LOOPBACK_RIGHT);
                    } else
                        Log.i(TAG, "MIC_2_1500HZ_LOOPBACK_LEFT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");
                    break;

                case MIC_2_1500HZ_LOOPBACK_RIGHT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m1500hzMic2RightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC2, Float.parseFloat(msg.result));
                        else
                            m1500hzMic2RightResult = ResultType.NA;
                        m1500hzMic2RightValue = msg.result;
                        updateResult(msg.result, m1500hzMic2RightResult, m1500hzMic2LoopbackRightTextView);
                        // Moves on to mic 3 left, the second-to-last request of the run.
                        mHearableManager.sendSppMessage(MessageType.MIC_3_1500HZ_LOOPBACK_LEFT);
                    } else
                        Log.i(TAG, "MIC_2_1500HZ_LOOPBACK_RIGHT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");
                    break;

                case MIC_3_1500HZ_LOOPBACK_LEFT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m1500hzMic3LeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC3, Float.parseFloat(msg.result));
                        else
                            m1500hzMic3LeftResult = ResultType.NA;
                        m1500hzMic3LeftValue = msg.result;
                        updateResult(msg.result, m1500hzMic3LeftResult, m1500hzMic3LoopbackLeftTextView);
                        // Requests the last reading of the run.
                        mHearableManager.sendSppMessage(MessageType.MIC_3_1500HZ_LOOPBACK_RIGHT);
                    } else
                        Log.i(TAG, "MIC_3_1500HZ_LOOPBACK_LEFT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");
                    break;

                case MIC_3_1500HZ_LOOPBACK_RIGHT:
                    if (receivedMsgInfo instanceof MsgMicLoopback) {
                        MsgMicLoopback msg = (MsgMicLoopback) receivedMsgInfo;
                        Log.i(TAG, msg.msgType + msg.result);
                        if (SpecificationFactory.getInstance() != null)
                            m1500hzMic3RightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.MIC_LOOPBACK_1500HZ_MIC3, Float.parseFloat(msg.result));
                        else
                            m1500hzMic3RightResult = ResultType.NA;
                        m1500hzMic3RightValue = msg.result;
                        updateResult(msg.result, m1500hzMic3RightResult, m1500hzMic3LoopbackRightTextView);
                        // Last reading of the full run; no further request is sent, and Start is
                        // re-enabled so the user can retry if anything failed.
                        updateTestStep(TEST_STEP.TEST_FINISHED);

                        /* Reset finished Flag(mIsFinishedReboot) */
                        if (DeviceConfig.instance().getModelName() == ModelName.BudsPlus) {
                            // Clearing the flag makes the next Start on BudsPlus ask for a reboot
                            // again before another run.
                            mIsFinishedReboot = false;
                        }

                        // On the full run, isAllPassed requires all 18 grades to be PASS.
                        if (isAllPassed()) {
                            sendResult(ResultType.PASS);
                        }
                    } else
                        Log.i(TAG, "MIC_3_1500HZ_LOOPBACK_RIGHT : receivedMsgInfo is not instance of MsgMicLoopback, so skip!");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Builds the screen: binds the 18 result cells, sets the fail/skip result popup style, fills
     * the ANC support label and clears all results. When handleOnCreate returns true, setup stops
     * before the layout is set. A test listed as excepted is reported as NA right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (handleOnCreate()) return;

        // The layout must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.activity_mobile_doctor_manual_hearable_mic_loopback);
        Log.i(TAG, "onCreate()");

        m1000hzMic1LoopbackLeftTextView = (TextView) findViewById(R.id.mic_1_loopback_1000hz_left);
        m1000hzMic1LoopbackRightTextView = (TextView) findViewById(R.id.mic_1_loopback_1000hz_right);
        m1000hzMic2LoopbackLeftTextView = (TextView) findViewById(R.id.mic_2_loopback_1000hz_left);
        m1000hzMic2LoopbackRightTextView = (TextView) findViewById(R.id.mic_2_loopback_1000hz_right);
        m1000hzMic3LoopbackLeftTextView = (TextView) findViewById(R.id.mic_3_loopback_1000hz_left);
        m1000hzMic3LoopbackRightTextView = (TextView) findViewById(R.id.mic_3_loopback_1000hz_right);

        m1500hzMic1LoopbackLeftTextView = (TextView) findViewById(R.id.mic_1_loopback_1500hz_left);
        m1500hzMic1LoopbackRightTextView = (TextView) findViewById(R.id.mic_1_loopback_1500hz_right);
        m1500hzMic2LoopbackLeftTextView = (TextView) findViewById(R.id.mic_2_loopback_1500hz_left);
        m1500hzMic2LoopbackRightTextView = (TextView) findViewById(R.id.mic_2_loopback_1500hz_right);
        m1500hzMic3LoopbackLeftTextView = (TextView) findViewById(R.id.mic_3_loopback_1500hz_left);
        m1500hzMic3LoopbackRightTextView = (TextView) findViewById(R.id.mic_3_loopback_1500hz_right);

        m500hzMic1LoopbackLeftTextView = (TextView) findViewById(R.id.mic_1_loopback_500hz_left);
        m500hzMic1LoopbackRightTextView = (TextView) findViewById(R.id.mic_1_loopback_500hz_right);
        m500hzMic2LoopbackLeftTextView = (TextView) findViewById(R.id.mic_2_loopback_500hz_left);
        m500hzMic2LoopbackRightTextView = (TextView) findViewById(R.id.mic_2_loopback_500hz_right);
        m500hzMic3LoopbackLeftTextView = (TextView) findViewById(R.id.mic_3_loopback_500hz_left);
        m500hzMic3LoopbackRightTextView = (TextView) findViewById(R.id.mic_3_loopback_500hz_right);

        // FAIL_SKIP matches the two buttons handled in mOnClick, which report FAIL or USKIP.
        setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);

        /* support ANC */
        TextView textViewSupportANC = (TextView) findViewById(R.id.textViewSupportANC);
        textViewSupportANC.setText(getString(R.string.IDS_HEARABLE_MIC_LOOPBACK_ANC_SUPPORT));

        // Must run before any sendResult, because sendResult calls toString on each grade field,
        // and those fields stay null until set here.
        initValues();

        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Excepted Test!");
            // mHearableManager may still be null here; setGdResult checks for that before sending
            // anything to the buds.
            sendResult(ResultType.NA);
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
        // setGdResult also removes the listener; removing it here covers the activity ending
        // without a result.
        if (mHearableManager != null) mHearableManager.unregisterSppMessageListener(mSppListener);
    }

    /**
     * Returns true when the model needs no firmware check, or when both earbuds' software versions
     * sort at or after the model's minimum. Only ModelName.BudsPro and ModelName.BudsPlus have a
     * minimum. On a mismatch it shows a warning whose Ok button reports NA, and returns false so
     * callers stop.
     */
    private boolean checkVersion() {
        ModelName modelName = DeviceConfig.instance().getModelName();
        Log.i(TAG, "checkVersion() modelName = " + modelName);

        String SupportVersion = null;

        if (modelName == ModelName.BudsPro) {
            SupportVersion = "R190XXU0AUB3";
        } else if (modelName == ModelName.BudsPlus) {
            SupportVersion = "R175XXU0ATE3";
        } else {
            /*
             * Other models need no version check.
             */
            return true;
        }

        // The versions come from static fields of BudsDeviceInfo rather than from a request, so
        // they reflect whatever was stored there earlier.
        String leftSwVersion = BudsDeviceInfo.swVersionLeft;
        String rightSwVersion = BudsDeviceInfo.swVersionRight;
        Log.i(TAG, "checkVersion() leftSwVersion = " + leftSwVersion);
        Log.i(TAG, "checkVersion() rightSwVersion = " + rightSwVersion);
        Log.i(TAG, "checkVersion() SupportVersion = " + SupportVersion);

        // String.compareTo is lexicographic and returns a negative value when the reading sorts
        // later. For example, a minimum of ABC against a reading of ABD gives -1 and passes, an
        // equal reading gives 0 and passes, and ABB gives 1 and fails. Both sides must pass.
        if (SupportVersion.compareTo(leftSwVersion) <= 0 && SupportVersion.compareTo(rightSwVersion) <= 0) {
            return true;
        }

        // NA is sent from the Ok button, which ends the test through sendResult.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.IDS_HEARABLE_MIC_LOOPBACK_VERSION_WARN));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG, "Version is not matched! so n/a");
                sendResult(ResultType.NA);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        return false;
    }

    /**
     * Reflects isConnected on screen: a connected or disconnected icon, with the status text in
     * blue or red.
     */
    private void updateConnectionStatus() {
        if (mHearableManager.isConnected()) {
            ImageView imageViewBtConnection = (ImageView) findViewById(R.id.imageBtConnection);
            imageViewBtConnection.setImageResource(R.drawable.img_hearable_bt_connected);
            TextView textViewBtConnection = (TextView) findViewById(R.id.textViewBtConnection);
            textViewBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            textViewBtConnection.setTextColor(Color.BLUE);
        } else {
            ImageView imageViewBtConnection = (ImageView) findViewById(R.id.imageBtConnection);
            imageViewBtConnection.setImageResource(R.drawable.img_hearable_bt_disconnected);
            TextView textViewBtConnection = (TextView) findViewById(R.id.textViewBtConnection);
            textViewBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            textViewBtConnection.setTextColor(Color.RED);
        }
    }

    /**
     * Stores the step and sets the screen for it. Start is enabled only in LOOPBACK and
     * TEST_FINISHED. The description changes only for NOT_CONNECTED and LOOPBACK, so the other
     * steps keep the text already shown.
     */
    private void updateTestStep(TEST_STEP testStep) {
        TextView textViewDescription = (TextView) findViewById(R.id.textViewDescription);
        Button buttonStart = (Button) findViewById(R.id.buttonStart);

        mTestStep = testStep;
        if (mTestStep == TEST_STEP.NOT_CONNECTED) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
            buttonStart.setEnabled(false);
        } else if (mTestStep == TEST_STEP.TEST_MODE_ON) {
            buttonStart.setEnabled(false);
        } else if (mTestStep == TEST_STEP.LOOPBACK) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_MIC_LOOPBACK_DESCRIPTION));
            buttonStart.setEnabled(true);
        } else if (mTestStep == TEST_STEP.TESTING) {
            buttonStart.setEnabled(false);
        } else if (mTestStep == TEST_STEP.TEST_FINISHED) {
            buttonStart.setEnabled(true);
        }
    }

    /**
     * Sets the step to TEST_MODE_ON before sending the request, because the FACTORY_HIDDEN_MODE_ON
     * reply is handled according to the current step.
     */
    private void requestCradleTestModeOn() {
        updateTestStep(TEST_STEP.TEST_MODE_ON);
        mHearableManager.requestFactoryHiddenModeOn(HearableTestItem.CRADLE_TEST_MODE);
    }

    /**
     * Called from Start: clears old results, pauses one second, then moves to TESTING before
     * requesting the loopback hidden mode, again so the reply finds the right step.
     */
    private void requestLoopback() {
        initValues();

        try {
            // Thread.sleep holds the calling thread for 1000 ms; an interruption is only printed,
            // and the request still follows.
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateTestStep(TEST_STEP.TESTING);
        mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
    }

    /**
     * Resets all 18 grades to NA, all 18 raw values to the placeholder and the water result to NA.
     * It then blanks each cell and runs it through updateResult with NA, so leftover pass or fail
     * colours return to the NA style. The null checks allow calls before the views are bound.
     */
    private void initValues() {
        m1000hzMic1LeftResult = ResultType.NA;
        m1000hzMic1RightResult = ResultType.NA;
        m1000hzMic1LeftValue = UNKNOWN_VALUE;
        m1000hzMic1RightValue = UNKNOWN_VALUE;

        m1000hzMic2LeftResult = ResultType.NA;
        m1000hzMic2RightResult = ResultType.NA;
        m1000hzMic2LeftValue = UNKNOWN_VALUE;
        m1000hzMic2RightValue = UNKNOWN_VALUE;

        m1000hzMic3LeftResult = ResultType.NA;
        m1000hzMic3RightResult = ResultType.NA;
        m1000hzMic3LeftValue = UNKNOWN_VALUE;
        m1000hzMic3RightValue = UNKNOWN_VALUE;

        m500hzMic1LeftResult = ResultType.NA;
        m500hzMic1RightResult = ResultType.NA;
        m500hzMic1LeftValue = UNKNOWN_VALUE;
        m500hzMic1RightValue = UNKNOWN_VALUE;

        m500hzMic2LeftResult = ResultType.NA;
        m500hzMic2RightResult = ResultType.NA;
        m500hzMic2LeftValue = UNKNOWN_VALUE;
        m500hzMic2RightValue = UNKNOWN_VALUE;

        m500hzMic3LeftResult = ResultType.NA;
        m500hzMic3RightResult = ResultType.NA;
        m500hzMic3LeftValue = UNKNOWN_VALUE;
        m500hzMic3RightValue = UNKNOWN_VALUE;

        m1500hzMic1LeftResult = ResultType.NA;
        m1500hzMic1RightResult = ResultType.NA;
        m1500hzMic1LeftValue = UNKNOWN_VALUE;
        m1500hzMic1RightValue = UNKNOWN_VALUE;

        m1500hzMic2LeftResult = ResultType.NA;
        m1500hzMic2RightResult = ResultType.NA;
        m1500hzMic2LeftValue = UNKNOWN_VALUE;
        m1500hzMic2RightValue = UNKNOWN_VALUE;

        m1500hzMic3LeftResult = ResultType.NA;
        m1500hzMic3RightResult = ResultType.NA;
        m1500hzMic3LeftValue = UNKNOWN_VALUE;
        m1500hzMic3RightValue = UNKNOWN_VALUE;

        mWaterDetectResult = ResultType.NA;

        if (m1000hzMic1LoopbackLeftTextView != null)
            m1000hzMic1LoopbackLeftTextView.setText("");
        if (m1000hzMic1LoopbackRightTextView != null)
            m1000hzMic1LoopbackRightTextView.setText("");

        if (m1000hzMic2LoopbackLeftTextView != null)
            m1000hzMic2LoopbackLeftTextView.setText("");
        if (m1000hzMic2LoopbackRightTextView != null)
            m1000hzMic2LoopbackRightTextView.setText("");

        if (m1000hzMic3LoopbackLeftTextView != null)
            m1000hzMic3LoopbackLeftTextView.setText("");
        if (m1000hzMic3LoopbackRightTextView != null)
            m1000hzMic3LoopbackRightTextView.setText("");

        if (m1500hzMic1LoopbackLeftTextView != null)
            m1500hzMic1LoopbackLeftTextView.setText("");
        if (m1500hzMic1LoopbackRightTextView != null)
            m1500hzMic1LoopbackRightTextView.setText("");

        if (m1500hzMic2LoopbackLeftTextView != null)
            m1500hzMic2LoopbackLeftTextView.setText("");
        if (m1500hzMic2LoopbackRightTextView != null)
            m1500hzMic2LoopbackRightTextView.setText("");

        if (m1500hzMic3LoopbackLeftTextView != null)
            m1500hzMic3LoopbackLeftTextView.setText("");
        if (m1500hzMic3LoopbackRightTextView != null)
            m1500hzMic3LoopbackRightTextView.setText("");

        if (m500hzMic1LoopbackLeftTextView != null)
            m500hzMic1LoopbackLeftTextView.setText("");
        if (m500hzMic1LoopbackRightTextView != null)
            m500hzMic1LoopbackRightTextView.setText("");

        if (m500hzMic2LoopbackLeftTextView != null)
            m500hzMic2LoopbackLeftTextView.setText("");
        if (m500hzMic2LoopbackRightTextView != null)
            m500hzMic2LoopbackRightTextView.setText("");

        if (m500hzMic3LoopbackLeftTextView != null)
            m500hzMic3LoopbackLeftTextView.setText("");
        if (m500hzMic3LoopbackRightTextView != null)
            m500hzMic3LoopbackRightTextView.setText("");

        // Passing NA restores the white background; blanking the text alone would keep the
        // previous colour.
        updateResult("", m1000hzMic1LeftResult, m1000hzMic1LoopbackLeftTextView);
        updateResult("", m1000hzMic1RightResult, m1000hzMic1LoopbackRightTextView);
        updateResult("", m1000hzMic2LeftResult, m1000hzMic2LoopbackLeftTextView);
        updateResult("", m1000hzMic2RightResult, m1000hzMic2LoopbackRightTextView);
        updateResult("", m1000hzMic3LeftResult, m1000hzMic3LoopbackLeftTextView);
        updateResult("", m1000hzMic3RightResult, m1000hzMic3LoopbackRightTextView);

        updateResult("", m1500hzMic1LeftResult, m1500hzMic1LoopbackLeftTextView);
        updateResult("", m1500hzMic1RightResult, m1500hzMic1LoopbackRightTextView);
        updateResult("", m1500hzMic2LeftResult, m1500hzMic2LoopbackLeftTextView);
        updateResult("", m1500hzMic2RightResult, m1500hzMic2LoopbackRightTextView);
        updateResult("", m1500hzMic3LeftResult, m1500hzMic3LoopbackLeftTextView);
        updateResult("", m1500hzMic3RightResult, m1500hzMic3LoopbackRightTextView);

        updateResult("", m500hzMic1LeftResult, m500hzMic1LoopbackLeftTextView);
        updateResult("", m500hzMic1RightResult, m500hzMic1LoopbackRightTextView);
        updateResult("", m500hzMic2LeftResult, m500hzMic2LoopbackLeftTextView);
        updateResult("", m500hzMic2RightResult, m500hzMic2LoopbackRightTextView);
        updateResult("", m500hzMic3LeftResult, m500hzMic3LoopbackLeftTextView);
        updateResult("", m500hzMic3RightResult, m500hzMic3LoopbackRightTextView);
    }

    /**
     * Reports the current state and ends the test. A bundle tagged TEST_RESULT_INFO carries a
     * grade and a raw value per reading, under keys built from side, frequency and mic, plus the
     * water result. It is sent through sendDiagMessage, then setGdResult records the final result
     * and finishes. Every grade field is dereferenced, so initValues must have run.
     */
    private void sendResult(ResultType result) {
        Log.i(TAG, "SendResult : " + result);

        // The 36 reading entries below are followed by one water entry, 37 in all.
        GDNotiBundle bundle = new GDNotiBundle("TEST_RESULT_INFO");

        bundle.putString("L_1000HZ_MIC1_RESULT", m1000hzMic1LeftResult.toString());
        bundle.putString("R_1000HZ_MIC1_RESULT", m1000hzMic1RightResult.toString());
        bundle.putString("L_1000HZ_MIC1_VALUE", m1000hzMic1LeftValue);
        bundle.putString("R_1000HZ_MIC1_VALUE", m1000hzMic1RightValue);

        bundle.putString("L_1000HZ_MIC2_RESULT", m1000hzMic2LeftResult.toString());
        bundle.putString("R_1000HZ_MIC2_RESULT", m1000hzMic2RightResult.toString());
        bundle.putString("L_1000HZ_MIC2_VALUE", m1000hzMic2LeftValue);
        bundle.putString("R_1000HZ_MIC2_VALUE", m1000hzMic2RightValue);

        bundle.putString("L_1000HZ_MIC3_RESULT", m1000hzMic3LeftResult.toString());
        bundle.putString("R_1000HZ_MIC3_RESULT", m1000hzMic3RightResult.toString());
        bundle.putString("L_1000HZ_MIC3_VALUE", m1000hzMic3LeftValue);
        bundle.putString("R_1000HZ_MIC3_VALUE", m1000hzMic3RightValue);

        bundle.putString("L_500HZ_MIC1_RESULT", m500hzMic1LeftResult.toString());
        bundle.putString("R_500HZ_MIC1_RESULT", m500hzMic1RightResult.toString());
        bundle.putString("L_500HZ_MIC1_VALUE", m500hzMic1LeftValue);
        bundle.putString("R_500HZ_MIC1_VALUE", m500hzMic1RightValue);

        bundle.putString("L_500HZ_MIC2_RESULT", m500hzMic2LeftResult.toString());
        bundle.putString("R_500HZ_MIC2_RESULT", m500hzMic2RightResult.toString());
        bundle.putString("L_500HZ_MIC2_VALUE", m500hzMic2LeftValue);
        bundle.putString("R_500HZ_MIC2_VALUE", m500hzMic2RightValue);

        bundle.putString("L_500HZ_MIC3_RESULT", m500hzMic3LeftResult.toString());
        bundle.putString("R_500HZ_MIC3_RESULT", m500hzMic3RightResult.toString());
        bundle.putString("L_500HZ_MIC3_VALUE", m500hzMic3LeftValue);
        bundle.putString("R_500HZ_MIC3_VALUE", m500hzMic3RightValue);

        bundle.putString("L_1500HZ_MIC1_RESULT", m1500hzMic1LeftResult.toString());
        bundle.putString("R_1500HZ_MIC1_RESULT", m1500hzMic1RightResult.toString());
        bundle.putString("L_1500HZ_MIC1_VALUE", m1500hzMic1LeftValue);
        bundle.putString("R_1500HZ_MIC1_VALUE", m1500hzMic1RightValue);

        bundle.putString("L_1500HZ_MIC2_RESULT", m1500hzMic2LeftResult.toString());
        bundle.putString("R_1500HZ_MIC2_RESULT", m1500hzMic2RightResult.toString());
        bundle.putString("L_1500HZ_MIC2_VALUE", m1500hzMic2LeftValue);
        bundle.putString("R_1500HZ_MIC2_VALUE", m1500hzMic2RightValue);

        bundle.putString("L_1500HZ_MIC3_RESULT", m1500hzMic3LeftResult.toString());
        bundle.putString("R_1500HZ_MIC3_RESULT", m1500hzMic3RightResult.toString());
        bundle.putString("L_1500HZ_MIC3_VALUE", m1500hzMic3LeftValue);
        bundle.putString("R_1500HZ_MIC3_VALUE", m1500hzMic3RightValue);

        // Sent for every model; it stays NA unless the model is ModelName.BudsPro and a mic 3 1000
        // Hz reading arrived.
        bundle.putString("WATER_DETECTION", mWaterDetectResult.toString());

        sendDiagMessage(bundle);

        // The bundle goes out first, then setGdResult closes the activity.
        setGdResult(result);
    }

    /**
     * Tells the buds to leave cradle test mode and hidden mode, then drops the listener so no
     * further replies reach this activity. It then records a result text with every grade and
     * value and finishes. It is reached from sendResult and directly from handleGdException and
     * the override below; on those two direct paths no bundle is sent.
     */
    private void setGdResult(ResultType result) {
        if (mHearableManager != null) {
            // The cradle mode is switched off before hidden mode, the reverse of the order in
            // which they were switched on.
            mHearableManager.sendSppMessage(MessageType.MIC_CRADLE_TEST_MODE_OFF);
            mHearableManager.requestFactoryHiddenModeOff();
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
        // The same Utils.getResultString value goes into the text and into the builder passed to
        // setResult.
        GdResultTxt txt = new GdResultTxt("RA", "HearableMicLoopback", Utils.getResultString(result));
        txt.addValue("1000hzMic1L", m1000hzMic1LeftResult);
        txt.addValue("1000hzMic1R", m1000hzMic1RightResult);
        txt.addValue("1000hzMic1LValue", m1000hzMic1LeftValue);
        txt.addValue("1000hzMic1RValue", m1000hzMic1RightValue);

        txt.addValue("1000hzMic2L", m1000hzMic2LeftResult);
        txt.addValue("1000hzMic2R", m1000hzMic2RightResult);
        txt.addValue("1000hzMic2LValue", m1000hzMic2LeftValue);
        txt.addValue("1000hzMic2RValue", m1000hzMic2RightValue);

        txt.addValue("1000hzMic3L", m1000hzMic3LeftResult);
        txt.addValue("1000hzMic3R", m1000hzMic3RightResult);
        txt.addValue("1000hzMic3LValue", m1000hzMic3LeftValue);
        txt.addValue("1000hzMic3RValue", m1000hzMic3RightValue);

        txt.addValue("500hzMic1L", m500hzMic1LeftResult);
        txt.addValue("500hzMic1R", m500hzMic1RightResult);
        txt.addValue("500hzMic1LValue", m500hzMic1LeftValue);
        txt.addValue("500hzMic1RValue", m500hzMic1RightValue);

        txt.addValue("500hzMic2L", m500hzMic2LeftResult);
        txt.addValue("500hzMic2R", m500hzMic2RightResult);
        txt.addValue("500hzMic2LValue", m500hzMic2LeftValue);
        txt.addValue("500hzMic2RValue", m500hzMic2RightValue);

        txt.addValue("500hzMic3L", m500hzMic3LeftResult);
        txt.addValue("500hzMic3R", m500hzMic3RightResult);
        txt.addValue("500hzMic3LValue", m500hzMic3LeftValue);
        txt.addValue("500hzMic3RValue", m500hzMic3RightValue);

        txt.addValue("1500hzMic1L", m1500hzMic1LeftResult);
        txt.addValue("1500hzMic1R", m1500hzMic1RightResult);
        txt.addValue("1500hzMic1LValue", m1500hzMic1LeftValue);
        txt.addValue("1500hzMic1RValue", m1500hzMic1RightValue);

        txt.addValue("1500hzMic2L", m1500hzMic2LeftResult);
        txt.addValue("1500hzMic2R", m1500hzMic2RightResult);
        txt.addValue("1500hzMic2LValue", m1500hzMic2LeftValue);
        txt.addValue("1500hzMic2RValue", m1500hzMic2RightValue);

        txt.addValue("1500hzMic3L", m1500hzMic3LeftResult);
        txt.addValue("1500hzMic3R", m1500hzMic3RightResult);
        txt.addValue("1500hzMic3LValue", m1500hzMic3LeftValue);
        txt.addValue("1500hzMic3RValue", m1500hzMic3RightValue);
        
        // As in the bundle, the water result is recorded for every model.
        txt.addValue("WaterDetect", mWaterDetectResult);

        // setResult receives the result together with a builder holding the text; finish then
        // closes the screen.
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", txt));
        finish();
    }

    /**
     * Asks whether to reboot the buds. Yes sends REBOOT, marks the reboot step done, calls waitFor
     * and asks the manager to reconnect; the following BT_STATUS_CONNECTED requests cradle test
     * mode again, which now proceeds. No only closes the dialog, so the flag stays false and the
     * next attempt asks again.
     */
    private void showRebootDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.IDS_HEARABLE_MIC_LOOPBACK_REBOOT));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mHearableManager.sendSppMessage(MessageType.REBOOT);
                // The flag is set before reconnecting, so the reply that follows the reconnect is
                // treated as ready for the loopback.
                mIsFinishedReboot = true;
                // The argument is 9 * 1000, that is 9000, given to waitFor before the reconnect is
                // requested.
                waitFor(9 * 1000);
                mHearableManager.tryToReconnectDevice(MobileDoctor_Manual_Hearable_MicLoopback.this);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Any diagnostics exception ends the test as NA without sending the result bundle.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(ResultType.NA);
    }

    /**
     * Result requests from the base class reuse the same teardown; the bundle and the int are not
     * used.
     */
    @Override
    protected void setGdResult(ResultType result, GDBundle gdBundle, int i) {
        setGdResult(result);
    }

    /**
     * Offers the manager's reconnect dialog; it does nothing until the service has supplied a
     * manager.
     */
    public void onClickConnect(View view) {
        Log.i(TAG, "onClickConnect()");
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    /**
     * With a link, turns hidden mode off on the buds; without one, offers the connect dialog
     * instead.
     */
    public void onClickReset(View view) {
        Log.i(TAG, "onClickReset()");
        if (mHearableManager == null) return;
        if (mHearableManager.isConnected())
            mHearableManager.requestFactoryHiddenModeOff();
        else
            mHearableManager.showConnectDialog(this);
    }

    /**
     * Runs the loopback only after the reboot step and while connected. Before the reboot step it
     * shows the reboot dialog, and without a link it offers the connect dialog.
     */
    public void onClickStart(View view) {
        Log.i(TAG, "onClickStart()");
        if (!mIsFinishedReboot) {
            showRebootDialog();
            return;
        }

        if (mHearableManager.isConnected())
            requestLoopback();
        else
            mHearableManager.showConnectDialog(this);
    }

    /**
     * The skip and fail buttons report USKIP or FAIL with whatever readings were collected so far;
     * other views go to the base handler.
     */
    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_skip:
                sendResult(ResultType.USKIP);
                Log.i(TAG, "mOnClick Skip");
                break;
            case R.id.btn_fail:
                sendResult(ResultType.FAIL);
                Log.i(TAG, "mOnClick fail");
                break;
            default:
                super.mOnClick(v);
        }
    }

    /**
     * Phases in their usual order. TESTING covers the whole reading chain, and Start can begin
     * another run from TEST_FINISHED.
     */
    enum TEST_STEP {
        NOT_CONNECTED, TEST_MODE_ON, LOOPBACK, TESTING, TEST_FINISHED
    }

    /**
     * Colours a result cell by grade: NA white, PASS and FAIL each with its own background, all
     * with black text. A grade other than these three leaves the cell unchanged, text included,
     * and a null view is ignored.
     */
    private void updateResult(String value, ResultType resultType, TextView textView) {
        if (textView == null) return;

        if (resultType == ResultType.NA) {
            textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setText(value);
        } else if (resultType == ResultType.PASS) {
            textView.setBackgroundColor(Color.parseColor("#649ff2"));
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setText(value);
        } else if (resultType == ResultType.FAIL) {
            textView.setBackgroundColor(Color.parseColor("#ee94ae"));
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setText(value);
        }
    }

    /**
     * For ModelName.BudsLive, BudsPro, Buds3 and Buds3Pro only the six 1000 Hz grades count, and
     * every other model needs all 18. NA counts as not passed, so a missing specification instance
     * blocks the PASS report. The water result is not checked here.
     */
    private boolean isAllPassed() {
        if (DeviceConfig.instance().getModelName() == ModelName.BudsLive || DeviceConfig.instance().getModelName() == ModelName.BudsPro || DeviceConfig.instance().getModelName() == ModelName.Buds3 || DeviceConfig.instance().getModelName() == ModelName.Buds3Pro) {
            return (   m1000hzMic1LeftResult == ResultType.PASS
                    && m1000hzMic1RightResult == ResultType.PASS
                    && m1000hzMic2LeftResult == ResultType.PASS
                    && m1000hzMic2RightResult == ResultType.PASS
                    && m1000hzMic3LeftResult == ResultType.PASS
                    && m1000hzMic3RightResult == ResultType.PASS
            );
        } else {
            // Any single grade that is not PASS, in any of the three frequencies, returns false
            // here.
            if (m1000hzMic1LeftResult != ResultType.PASS
                    || m1000hzMic1RightResult != ResultType.PASS
                    || m1000hzMic2LeftResult != ResultType.PASS
                    || m1000hzMic2RightResult != ResultType.PASS
                    || m1000hzMic3LeftResult != ResultType.PASS
                    || m1000hzMic3RightResult != ResultType.PASS
                    || m500hzMic1LeftResult != ResultType.PASS
                    || m500hzMic1RightResult != ResultType.PASS
                    || m500hzMic2LeftResult != ResultType.PASS
                    || m500hzMic2RightResult != ResultType.PASS
                    || m500hzMic3LeftResult != ResultType.PASS
                    || m500hzMic3RightResult != ResultType.PASS
                    || m1500hzMic1LeftResult != ResultType.PASS
                    || m1500hzMic1RightResult != ResultType.PASS
                    || m1500hzMic2LeftResult != ResultType.PASS
                    || m1500hzMic2RightResult != ResultType.PASS
                    || m1500hzMic3LeftResult != ResultType.PASS
                    || m1500hzMic3RightResult != ResultType.PASS
            ) {
                return false;
            }
            return true;
        }
    }
}
