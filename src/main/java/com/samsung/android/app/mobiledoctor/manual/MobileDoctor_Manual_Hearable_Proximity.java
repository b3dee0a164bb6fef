/*
 * A manual diagnostic screen reads an earbud's left and right proximity sensors twice, first
 * uncovered and then covered, and grades the difference between the two readings. It gets a
 * HearableManager from the diagnostics service and exchanges SPP messages through it. The
 * mSppListener callbacks and the button handlers share mTestStep, which decides whether an
 * incoming reading is the uncovered or the covered one. Every ending goes through sendResult or
 * setGdResult. setGdResult unregisters the listener, records the per-side values and finishes the
 * activity.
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
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgProximity;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

/**
 * The annotation tags this activity with device type BUDS, diag code RA4, order 40150 and the
 * MANUAL diag type.
 */
@DiagnosticsUnitAnno(
    DeviceType = DeviceType.BUDS,
    DiagCode = "RA4",
    DiagOrder = 40150,
    DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_Hearable_Proximity extends MobileDoctorBaseActivity {

    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_Proximity";
    /**
     * Stays null until onDiagnosticsServiceConnected runs, which is why onDestroy, setGdResult and
     * the connect and reset handlers check it first.
     */
    private HearableManager mHearableManager = null;
    /**
     * This fixed item is passed to the support check, the factory hidden mode requests and the
     * specification grading, so all three apply to the proximity test.
     */
    private final HearableTestItem mHearableTestItem = HearableTestItem.PROXIMITY;
    /**
     * Written only by updateTestStep; the SPP listener reads it to tell whether a PROXIMITY_MANUAL
     * reply belongs to the uncovered or the covered measurement.
     */
    private TEST_STEP mTestStep;
    /**
     * Per-side results that getTotalResult combines into the overall result.
     */
    private Defines.ResultType mLeftResult;
    private Defines.ResultType mRightResult;
    /**
     * Raw sensor readings; initValues sets them to -1, so -1 in a report means that reading was
     * never taken.
     */
    private int mLeftValueNoCover;
    private int mRightValueNoCover;
    private int mLeftValueCover;
    private int mRightValueCover;
    /**
     * Covered reading minus uncovered reading for each side; this is the value graded by the
     * specification, and it is 0 until the covered step completes.
     */
    private int mLeftDiff;
    private int mRightDiff;

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);
        mHearableManager = mDiagnosticsService.getHearableManager();
        // The listener is registered before any request is sent, so the FACTORY_HIDDEN_MODE_ON
        // reply and later proximity replies can reach mSppListener.
        mHearableManager.registerSppMessageListener(mSppListener);
        updateConnectionStatus();

        if (mHearableManager.isConnected()) {
            // An unsupported item marks both sides NS, and sendResult ends the activity at once.
            if (SpecificationFactory.getInstance().isSupported(mHearableTestItem) == false) {
                Log.i(TAG, "Not supported");
                initValues(Defines.ResultType.NS);
                sendResult();
                return;
            }

            // When the mode must change, the screen waits in REQUESTING until the
            // FACTORY_HIDDEN_MODE_ON reply moves it to PROXIMITY_NO_COVER.
            if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                updateTestStep(TEST_STEP.REQUESTING);
                mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
            } else {
                updateTestStep(TEST_STEP.PROXIMITY_NO_COVER);
            }
        } else {
            // With no connection the start button stays disabled; a later BT_STATUS_CONNECTED in
            // onBtStatusMessage repeats the flow above.
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate() returns true, the method returns before any layout or result
        // handling.
        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.activity_mobile_doctor_manual_hearable_proximity);
        Log.i(TAG, "onCreate()");

        // FAIL_SKIP pairs with mOnClick, which handles the btn_fail and btn_skip ids.
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        // An excepted diag code reports NA for both sides, and sendResult finishes the activity.
        if (isExceptedTest(getDiagCode())) {
            initValues(Defines.ResultType.NA);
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
        // The check covers the case where the service never connected and the manager is still
        // null.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

    /**
     * Connected shows the connected image with blue text; otherwise it shows the disconnected
     * image with red text.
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
     * Stores the step first, then sets the guide text, image and start button for it. The
     * requesting steps disable the button, so a second tap cannot send another PROXIMITY_ON while
     * a reply is pending. The two proximity requesting steps leave the text and image as they
     * were.
     */
    private void updateTestStep(TEST_STEP testStep) {
        final TextView textViewDescription = (TextView) findViewById(R.id.textViewDescription);
        final Button buttonStart = (Button) findViewById(R.id.buttonStart);
        final ImageView imageViewGuide = (ImageView) findViewById(R.id.imageViewGuide);

        mTestStep = testStep;

        if (testStep == TEST_STEP.NOT_CONNECTED) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
            imageViewGuide.setImageResource(R.drawable.img_hearable_basic_test);
            buttonStart.setEnabled(false);
        } else if (testStep == TEST_STEP.PROXIMITY_NO_COVER) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_BASIC_TEST_DESCRIPTION));
            imageViewGuide.setImageResource(R.drawable.img_hearable_basic_test);
            buttonStart.setEnabled(true);
        } else if (testStep == TEST_STEP.PROXIMITY_COVER) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_PROXIMITY_DESCRIPTION));
            imageViewGuide.setImageResource(R.drawable.img_hearable_proximity);
            buttonStart.setEnabled(true);
        } else if (testStep == TEST_STEP.REQUESTING) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_CHECKING));
            buttonStart.setEnabled(false);
        } else if (testStep == TEST_STEP.PROXIMITY_NO_COVER_REQUESTING) {
            buttonStart.setEnabled(false);
        } else if (testStep == TEST_STEP.PROXIMITY_COVER_REQUESTING) {
            buttonStart.setEnabled(false);
        }
    }

    /**
     * Gives both sides the same result and clears the measurements: readings become -1 and diffs
     * become 0.
     */
    private void initValues(Defines.ResultType resultType) {
        mLeftResult = resultType;
        mRightResult = resultType;
        mLeftValueNoCover = -1;
        mRightValueNoCover = -1;
        mLeftValueCover = -1;
        mRightValueCover = -1;
        mLeftDiff = 0;
        mRightDiff = 0;
    }

    /**
     * Sends the values as strings in a TEST_RESULT_INFO bundle, then hands the combined result to
     * setGdResult, which finishes the activity.
     */
    private void sendResult() {
        Log.i(TAG, "sendResult");

        GDNotiBundle bundle = new GDNotiBundle("TEST_RESULT_INFO");
        bundle.putString("L_RESULT", mLeftResult.toString());
        bundle.putString("R_RESULT", mRightResult.toString());
        bundle.putString("L_VALUE_NO_COVER", String.valueOf(mLeftValueNoCover));
        bundle.putString("R_VALUE_NO_COVER", String.valueOf(mRightValueNoCover));
        bundle.putString("L_VALUE_COVER", String.valueOf(mLeftValueCover));
        bundle.putString("R_VALUE_COVER", String.valueOf(mRightValueCover));
        bundle.putString("L_DIFF", String.valueOf(mLeftDiff));
        bundle.putString("R_DIFF", String.valueOf(mRightDiff));
        sendDiagMessage(bundle);

        final Defines.ResultType result = getTotalResult(mLeftResult, mRightResult);
        setGdResult(result);
    }

    /**
     * Either side at FAIL gives FAIL. NA, USKIP or NS is kept only when both sides share it, and
     * any other mix gives PASS. For example, left PASS with right NA gives PASS, and left NA with
     * right NS also gives PASS.
     */
    private Defines.ResultType getTotalResult(Defines.ResultType left, Defines.ResultType right) {
        Defines.ResultType result = Defines.ResultType.PASS;

        if (left == Defines.ResultType.FAIL || right == Defines.ResultType.FAIL) {
            result = Defines.ResultType.FAIL;
        } else if (left == Defines.ResultType.NA && right == Defines.ResultType.NA) {
            result = Defines.ResultType.NA;
        } else if (left == Defines.ResultType.USKIP && right == Defines.ResultType.USKIP) {
            result = Defines.ResultType.USKIP;
        } else if (left == Defines.ResultType.NS && right == Defines.ResultType.NS) {
            result = Defines.ResultType.NS;
        } else {
            result = Defines.ResultType.PASS;
        }

        return result;
    }

    /**
     * The listener is removed first, so that SPP replies arriving after the result is set no
     * longer update this activity. The report then holds both per-side results, the four readings
     * and both diffs.
     */
    private void setGdResult(final Defines.ResultType result) {
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
        final GdResultTxt gdResultTxt = new GdResultTxt("RA", "HearableProximity", Utils.getResultString(result));
        gdResultTxt.addValue("L_Result", mLeftResult);
        gdResultTxt.addValue("R_Result", mRightResult);
        gdResultTxt.addValue("L_NoCover_Value", mLeftValueNoCover);
        gdResultTxt.addValue("R_NoCover_Value", mRightValueNoCover);
        gdResultTxt.addValue("L_Cover_Value", mLeftValueCover);
        gdResultTxt.addValue("R_Cover_Value", mRightValueCover);
        gdResultTxt.addValue("L_Diff", mLeftDiff);
        gdResultTxt.addValue("R_Diff", mRightDiff);

        setResult(result, new GdResultTxtBuilder(MobileDoctor_Manual_Hearable_Proximity.this,
                Utils.getResultString(result), getDiagCode(), "", gdResultTxt));
        finish();
    }

    /**
     * Any diagnostics exception reports NA overall, with whatever per-side values are stored at
     * that moment.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int goodsState) {
        setGdResult(result);
    }

    public void onClickConnect(View v) {
        Log.i(TAG, "onClickConnect()");
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    /**
     * When connected, asks the device to leave factory hidden mode; otherwise it opens the connect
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
     * Starts one measurement. On the uncovered step it resets all values to NA and -1 before
     * asking. The covered step keeps the stored uncovered readings, because the diff needs them.
     * The reading itself arrives later through mSppListener.
     */
    public void onClickStart(View v) {
        Log.i(TAG, "onClickStart()");
        if (mHearableManager.isConnected()) {
            if (mTestStep == TEST_STEP.PROXIMITY_NO_COVER) {
                updateTestStep(TEST_STEP.PROXIMITY_NO_COVER_REQUESTING);
                initValues(Defines.ResultType.NA);
                mHearableManager.sendSppMessage(MessageType.PROXIMITY_ON);
            } else if (mTestStep == TEST_STEP.PROXIMITY_COVER) {
                updateTestStep(TEST_STEP.PROXIMITY_COVER_REQUESTING);
                mHearableManager.sendSppMessage(MessageType.PROXIMITY_ON);
            }
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    /**
     * Fail and skip give both sides FAIL or USKIP with cleared readings and end the test; other
     * ids go to the base class.
     */
    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fail:
                initValues(Defines.ResultType.FAIL);
                sendResult();
                Log.i(TAG, "mOnClick fail");
                break;
            case R.id.btn_skip:
                initValues(Defines.ResultType.USKIP);
                sendResult();
                Log.i(TAG, "mOnClick Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

    /**
     * A measurement takes several steps. A PROXIMITY_ON reply triggers PROXIMITY_MANUAL. The
     * PROXIMITY_MANUAL reply carries the readings, and PROXIMITY_OFF is then sent. Replies whose
     * object is not the expected type are dropped without a state change.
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
                    if (!(receivedMsgInfo instanceof MsgFactoryHiddenMode)) {
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                        return;
                    }
                    MsgFactoryHiddenMode msgFactoryHiddenMode = (MsgFactoryHiddenMode) receivedMsgInfo;
                    Log.i(TAG, msgFactoryHiddenMode.msgType.getName() + ": mode = " + msgFactoryHiddenMode.hiddenMode);
                    // Any hidden mode reply enables the uncovered step; the logged mode value is
                    // not checked.
                    updateTestStep(TEST_STEP.PROXIMITY_NO_COVER);
                    break;
                case PROXIMITY_ON:
                    Log.i(TAG, "PROXIMITY_ON");
                    // Requesting the reading only after the PROXIMITY_ON reply means the sensor
                    // has been switched on before it is read.
                    mHearableManager.sendSppMessage(MessageType.PROXIMITY_MANUAL);
                    break;
                case PROXIMITY_OFF:
                    Log.i(TAG, "PROXIMITY_OFF");
                    break;
                case PROXIMITY_MANUAL:
                    if (!(receivedMsgInfo instanceof MsgProximity)) {
                        Log.i(TAG, "PROXIMITY_MANUAL : receivedMsgInfo is not instance of MsgProximity, so skip!");
                        return;
                    }
                    // PROXIMITY_OFF is sent before the step check, so the sensor is switched off
                    // even when the reading is ignored.
                    mHearableManager.sendSppMessage(MessageType.PROXIMITY_OFF);
                    MsgProximity msgProximity = (MsgProximity) receivedMsgInfo;
                    Log.i(TAG, msgProximity.msgType.getName() + " : L-Proximity = " + msgProximity.leftResult + ", R-Proximity = " + msgProximity.rightResult);
                    // Readings that arrive in any step other than the two requesting steps are
                    // logged and discarded.
                    if (mTestStep == TEST_STEP.PROXIMITY_NO_COVER_REQUESTING) {
                        Log.i(TAG, "PROXIMITY_MANUAL : PROXIMITY_NO_COVER");
                        mLeftValueNoCover = msgProximity.leftResult;
                        mRightValueNoCover = msgProximity.rightResult;
                        updateTestStep(TEST_STEP.PROXIMITY_COVER);
                    } else if (mTestStep == TEST_STEP.PROXIMITY_COVER_REQUESTING) {
                        Log.i(TAG, "PROXIMITY_MANUAL : PROXIMITY_COVER");
                        // The diff is covered minus uncovered; for example, an uncovered 120 and a
                        // covered 870 give a diff of 750 for that side, which getResult grades.
                        mLeftDiff = msgProximity.leftResult - mLeftValueNoCover;
                        mRightDiff = msgProximity.rightResult - mRightValueNoCover;
                        mLeftValueCover = msgProximity.leftResult;
                        mRightValueCover = msgProximity.rightResult;

                        // If no specification instance exists, that side is NA; with the other
                        // side PASS, getTotalResult still yields PASS.
                        if (SpecificationFactory.getInstance() != null) {
                            mLeftResult = SpecificationFactory.getInstance().getResult(mHearableTestItem, mLeftDiff);
                        } else {
                            mLeftResult = Defines.ResultType.NA;
                        }
                        if (SpecificationFactory.getInstance() != null) {
                            mRightResult = SpecificationFactory.getInstance().getResult(mHearableTestItem, mRightDiff);
                        } else {
                            mRightResult = Defines.ResultType.NA;
                        }

                        // Both sides are graded here, so reporting ends the test after the covered
                        // reading.
                        sendResult();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onBtStatusMessage(MessageType arg0) {
            switch (arg0) {
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();
                    // Repeats the support and hidden mode checks from
                    // onDiagnosticsServiceConnected, so a test that starts disconnected continues
                    // the same way.
                    if (SpecificationFactory.getInstance().isSupported(mHearableTestItem) == false) {
                        Log.i(TAG, "Not supported");
                        initValues(Defines.ResultType.NS);
                        sendResult();
                        return;
                    }
                    if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                        updateTestStep(TEST_STEP.REQUESTING);
                        mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                    } else {
                        updateTestStep(TEST_STEP.PROXIMITY_NO_COVER);
                    }
                    break;
                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    // While connecting, only the status text changes; the image and the test step
                    // stay as they are.
                    TextView textViewBtConnection = (TextView) findViewById(R.id.textViewBtConnection);
                    textViewBtConnection.setText(getString(R.string.IDS_CONNECTING));
                    break;
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    // Losing the connection returns to NOT_CONNECTED and disables the start
                    // button, and any pending reading is abandoned; the stored values are kept
                    // until the next uncovered start resets them.
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The flow moves from NOT_CONNECTED or REQUESTING to PROXIMITY_NO_COVER, then to its
     * requesting step, then to PROXIMITY_COVER, then to its requesting step, and then to the
     * result.
     */
    enum TEST_STEP {
        NOT_CONNECTED,
        PROXIMITY_NO_COVER,
        PROXIMITY_NO_COVER_REQUESTING,
        PROXIMITY_COVER,
        PROXIMITY_COVER_REQUESTING,
        REQUESTING
    }
}
