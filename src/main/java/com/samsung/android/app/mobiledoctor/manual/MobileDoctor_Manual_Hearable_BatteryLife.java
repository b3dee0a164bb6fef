/*
 * Runs a manual battery-life check on a pair of earbuds. Once the diagnostics service is bound, it
 * asks the hearable manager over the SPP link for each bud's charge-cycle count and rates each
 * side through the specification singleton. Control runs as a chain of requests and replies: a
 * factory hidden mode off request if that mode is not yet off, then the cycle read, then a water
 * detection history read where the model supports it. Each reply arrives in the listener and
 * triggers the next step, and connection changes reported to the same listener restart the chain
 * or show the not-connected prompt. Every path ends in sendResult, which publishes per-bud values,
 * merges the two ratings, detaches the listener and finishes the activity.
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
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgBatteryCycleRead;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgWaterDetectHistory;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.List;

@DiagnosticsUnitAnno(DiagCode = "RA1", DiagOrder = 40030, DiagType = DiagType.MANUAL, DeviceType = DeviceType.BUDS)
public class MobileDoctor_Manual_Hearable_BatteryLife extends MobileDoctorBaseActivity {

    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_BatteryLife";

    /**
     * Only two UI states exist, and updateTestStep maps each one to a description string; nothing
     * else reads the step.
     */
    enum TEST_STEP {
        NOT_CONNECTED, REQUESTING;
    }


    private HearableManager mHearableManager = null;
    private final HearableTestItem mHearableTestItem = HearableTestItem.BATTERY_LIFE;

    /**
     * -1 marks a count that is not yet read or was cleared by initValues; on the NS, NA, fail and
     * skip paths this -1 is what reaches the result bundle and the result text.
     */
    private int mLeftBatteryCycle = -1;
    private int mRightBatteryCycle = -1;
    /**
     * Set true when a cycle reply's count exceeds 600, and false until such a reply arrives.
     */
    private boolean mLeftBatteryAged = false;
    private boolean mRightBatteryAged = false;
    /**
     * Set only in the BATTERY_CYCLE_READ branch and passed on to sendResult from there or from the
     * later water history reply.
     */
    private ResultType mLeftResult;
    private ResultType mRightResult;
    /**
     * Written to the result text as the water detection value. It holds the reported history, an
     * empty string when the model lacks that feature, or the marker given to initValues.
     */
    private String mWaterDetectHistory = "";
    private List<GDBundle> mWaterDetectionList;

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName className, IBinder service) {
        super.onDiagnosticsServiceConnected(className, service);

        // The listener is registered before any request is sent so that replies to the requests
        // below reach mSppListener; setGdResult and onDestroy remove it again.
        mHearableManager = mDiagnosticsService.getHearableManager();
        mHearableManager.registerSppMessageListener(mSppListener);


        // Clears the list and refreshes the connection icon and text before branching on the
        // connection state.
        mWaterDetectionList = null;
        updateConnectionStatus();
        if (mHearableManager.isConnected()) {

            // An unsupported model ends the test at once with NS on both sides, and no SPP message
            // is sent.
            if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                Log.i(TAG, "Not supported");
                initValues("ns");
                sendResult(ResultType.NS, ResultType.NS);
                return;
            }

            updateTestStep(TEST_STEP.REQUESTING);

            // The cycle read is sent directly only when factory hidden mode is already off.
            // Otherwise the mode-off request goes out, and the FACTORY_HIDDEN_MODE_OFF reply in
            // mSppListener sends the cycle read.
            if (mHearableManager.isFactoryHiddenModeOff()) {
                mHearableManager.sendSppMessage(MessageType.BATTERY_CYCLE_READ);
            } else {
                mHearableManager.requestFactoryHiddenModeOff();
            }
        } else {
            // Nothing is requested while disconnected; the BT_STATUS_CONNECTED callback later
            // starts the same sequence.
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(handleOnCreate()) return;
        setContentView(R.layout.activity_mobile_doctor_manual_hearable_battery_life);

        Log.i(TAG, "onCreate()");
        setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);

        // Excepted : Skip Test
        if (isExceptedTest(getDiagCode())) {
            // An excepted diag code reports NA for both buds straight away. The cycle counts stay
            // at -1 and na becomes the water history text, and sendResult finishes the activity.
            Log.i(TAG, "Excepted Test!");
            initValues("na");
            sendResult(ResultType.NA, ResultType.NA);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");

        // Null when the service never connected, in which case the listener was never registered.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }


    /**
     * Carries the whole request chain. Each reply decides what to send next or ends the test, and
     * Bluetooth status changes restart or pause it.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {

        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {

            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }

            switch (receivedMsgInfo.msgType) {
                case FACTORY_HIDDEN_MODE_OFF:
                    // Each branch checks the concrete message class before casting; a mismatch is
                    // logged and ignored, so the chain waits on that step rather than throwing.
                    if (receivedMsgInfo instanceof MsgFactoryHiddenMode) {
                        MsgFactoryHiddenMode recvInfo = (MsgFactoryHiddenMode) receivedMsgInfo;

                        Log.i(TAG, recvInfo.msgType.getName() + ": mode = " + recvInfo.hiddenMode);
                        // The hidden mode value is only logged; any reply of this type moves on to
                        // the cycle read.
                        updateTestStep(TEST_STEP.REQUESTING);
                        mHearableManager.sendSppMessage(MessageType.BATTERY_CYCLE_READ);

                    } else {
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_OFF : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                    }

                    break;
                case BATTERY_CYCLE_READ:
                    if (receivedMsgInfo instanceof MsgBatteryCycleRead) {
                        MsgBatteryCycleRead recvInfo = (MsgBatteryCycleRead) receivedMsgInfo;
                        Log.i(TAG, recvInfo.msgType.getName() + " : L-BatteryCycle = " + recvInfo.leftResult + ", R-BatteryCycle = " + recvInfo.rightResult);

                        // Raw counts are kept for the bundle and result text, while the
                        // specification turns each count into a per-bud ResultType; with no
                        // specification instance, that side is rated NA.
                        mLeftBatteryCycle = recvInfo.leftResult;
                        mRightBatteryCycle = recvInfo.rightResult;


                        if (SpecificationFactory.getInstance() != null) {
                            mLeftResult = SpecificationFactory.getInstance().getResult(mHearableTestItem, recvInfo.leftResult);
                        } else {
                            mLeftResult = ResultType.NA;

                        }
                        // more than 600 charge cycles counts as an aged battery
                        mLeftBatteryAged = mLeftBatteryCycle > 600;

                        if (SpecificationFactory.getInstance() != null) {
                            mRightResult = SpecificationFactory.getInstance().getResult(mHearableTestItem, recvInfo.rightResult);
                        } else {
                            mRightResult = ResultType.NA;

                        }
                        // Uses the same threshold as the left bud: a count of 601 is aged, 600 is
                        // not.
                        mRightBatteryAged = mRightBatteryCycle > 600;

                        // When water history is supported, finishing waits for the
                        // WATER_DETECT_HISTORY reply, which reuses the ratings stored above;
                        // otherwise an empty history is recorded and the result is sent now.
                        if (SpecificationFactory.getInstance().isSupportedWaterDetectHistory()) {
                            mHearableManager.sendSppMessage(MessageType.WATER_DETECT_HISTORY);
                        } else {
                            mWaterDetectHistory = "";
                            sendResult(mLeftResult, mRightResult);
                        }

                    } else {
                        Log.i(TAG, "BATTERY_CYCLE_READ : receivedMsgInfo is not instance of MsgBatteryCycleRead, so skip!");
                    }


                    break;
                case WATER_DETECT_HISTORY:
                    if (receivedMsgInfo instanceof MsgWaterDetectHistory) {
                        MsgWaterDetectHistory recvInfo = (MsgWaterDetectHistory) receivedMsgInfo;
                        Log.i(TAG, recvInfo.msgType.getName());
                        // Only the history text changes here; the ratings stored from the cycle
                        // reply are what get sent, so this reply does not affect pass or fail.
                        mWaterDetectHistory = recvInfo.waterDetectionHistory;

                        sendResult(mLeftResult, mRightResult);

                    } else {
                        Log.i(TAG, "WATER_DETECT_HISTORY : receivedMsgInfo is not instance of MsgWaterDetectHistory, so skip!");
                    }

                // The history case runs on into default, which only breaks.
                default:
                    break;
            }

        }

        @Override
        public void onBtStatusMessage(MessageType state) {
            switch (state) {
                // Only the label text changes while connecting; the icon keeps its previous image.
                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    ((TextView) findViewById(R.id.textViewBtConnection)).setText(getString(R.string.IDS_CONNECTING));
                    break;
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();
                    // Repeats the start sequence of onDiagnosticsServiceConnected for a connection
                    // made after the screen opened, including the NS ending for unsupported
                    // models.
                    if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        Log.i(TAG, "Not supported");
                        initValues("ns");
                        sendResult(ResultType.NS, ResultType.NS);
                    } else {
                        updateTestStep(TEST_STEP.REQUESTING);

                        if (mHearableManager.isFactoryHiddenModeOff()) {
                            mHearableManager.sendSppMessage(MessageType.BATTERY_CYCLE_READ);
                        } else {
                            mHearableManager.requestFactoryHiddenModeOff();
                        }

                    }
                    break;
                // Losing the link only updates the screen. Stored values are kept and no result is
                // sent, so the test waits for a reconnect.
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Picks the connected or disconnected icon and label, in blue or red, from the manager's live
     * state; mHearableManager must already be set.
     */
    private void updateConnectionStatus() {
        if (mHearableManager.isConnected()) {
            ((ImageView) findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_connected);
            TextView tvBtConn = (TextView) findViewById(R.id.textViewBtConnection);
            tvBtConn.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            tvBtConn.setTextColor(Color.BLUE);
        } else {
            ((ImageView) findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_disconnected);
            TextView tvBtConn = (TextView) findViewById(R.id.textViewBtConnection);
            tvBtConn.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            tvBtConn.setTextColor(Color.RED);
        }
    }


    private void updateTestStep(TEST_STEP step) {
        TextView textViewDescription = (TextView) findViewById(R.id.textViewDescription);
        if (step == TEST_STEP.NOT_CONNECTED) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
        } else if (step == TEST_STEP.REQUESTING) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_CHECKING));
        }
    }


    /**
     * Serves the paths that end without a reading. It resets the cycle counts and aged flags and
     * stores the given marker, such as ns or fail, as the water history text that setGdResult
     * writes out.
     */
    private void initValues(String result) {
        mLeftBatteryCycle = -1;
        mRightBatteryCycle = -1;
        mLeftBatteryAged = false;
        mRightBatteryAged = false;
        mWaterDetectHistory = result;
        mWaterDetectionList = null;
    }

    /**
     * Sends the per-bud values to the service as a TEST_RESULT_INFO notification first, then sets
     * the merged result, which also finishes the activity. The fields must therefore hold their
     * final values before this call.
     */
    private void sendResult(final ResultType leftResult, final ResultType rightResult) {

        Log.i(TAG, "SendResult");

        GDNotiBundle bundle = new GDNotiBundle("TEST_RESULT_INFO");
        bundle.putString("L_RESULT", leftResult.getString());
        bundle.putString("R_RESULT", rightResult.getString());
        bundle.putInt("L_BATTERY_CYCLE", mLeftBatteryCycle);
        bundle.putInt("R_BATTERY_CYCLE", mRightBatteryCycle);
        bundle.putBoolean("L_BATTERY_AGED", mLeftBatteryAged);
        bundle.putBoolean("R_BATTERY_AGED", mRightBatteryAged);
        if (mWaterDetectionList != null) {
            bundle.putBundleList("WATER_DETECTION_LIST", mWaterDetectionList);
        }
        sendDiagMessage(bundle);
        setGdResult(getTotalResult(leftResult, rightResult));
    }


    /**
     * Precedence when the two buds differ: FAIL beats CHECK, CHECK beats NA, NA beats USKIP, and USKIP beats NS. For
     * example, CHECK on one side and NS on the other gives CHECK.
     */
    private ResultType getTotalResult(final ResultType leftResult, final ResultType rightResult) {
        // Starts at PASS and ends at PASS only when neither side matches a listed type. For
        // example, PASS and PASS gives PASS, while PASS and USKIP gives USKIP.
        ResultType result = ResultType.PASS;

        if (leftResult == ResultType.FAIL || rightResult == ResultType.FAIL) {
            result = ResultType.FAIL;
        } else if (leftResult == ResultType.CHECK || rightResult == ResultType.CHECK) {
            result = ResultType.CHECK;
        } else if (leftResult == ResultType.NA || rightResult == ResultType.NA) {
            result = ResultType.NA;
        } else if (leftResult == ResultType.USKIP || rightResult == ResultType.USKIP) {
            result = ResultType.USKIP;
        } else if (leftResult == ResultType.NS || rightResult == ResultType.NS) {
            result = ResultType.NS;
        } else {
            result = ResultType.PASS;
        }

        return result;
    }

    private void setGdResult(ResultType pResultType) {

        // Detaching the listener before finishing keeps late SPP replies from sending a second
        // result.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }

        // The result text carries the raw counts and the water history marker under the keys L, R
        // and WaterDecect, with the result string taken from Utils.
        GdResultTxt resultTxt = new GdResultTxt("RA", "HearableBatteryLife", Utils.getResultString(pResultType));
        resultTxt.addValue("L", mLeftBatteryCycle);
        resultTxt.addValue("R", mRightBatteryCycle);
        resultTxt.addValue("WaterDecect", mWaterDetectHistory);

        // setResult gets the same total result that the builder text uses, and finish then closes
        // the screen.
        setResult(pResultType, new GdResultTxtBuilder(this, Utils.getResultString(pResultType), getDiagCode(), "", resultTxt));
        finish();
    }

    /**
     * Any diagnostics exception ends the test as NA with whatever values are stored at that
     * moment.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(ResultType.NA);
    }

    /**
     * The three-argument form ignores the bundle and retry index and uses this class's single
     * ending.
     */
    @Override
    protected void setGdResult(ResultType pResultType, GDBundle resultBundle, int retryIndex) {
        setGdResult(pResultType);
    }

    /**
     * Both buttons do nothing until the service has supplied the manager.
     */
    public void onClickConnect(View view) {
        Log.i(TAG, "onClickConnect()");
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    public void onClickReset(View view) {
        Log.i(TAG, "onClickReset()");
        if (mHearableManager == null) return;
        // When connected, reset restarts the chain at the hidden mode request, whose reply then
        // sends the cycle read; when not connected, a connect dialog is shown instead.
        if (mHearableManager.isConnected()) {
            mHearableManager.requestFactoryHiddenModeOff();
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    @Override
    public void mOnClick(View view) {

        // Fail and skip end the test by hand, giving both buds the same rating and using the
        // button's marker as the water history. Other views go to the base class.
        switch (view.getId()) {
            case R.id.btn_fail:
                initValues("fail");
                sendResult(ResultType.FAIL, ResultType.FAIL);
                Log.i(TAG, "mOnClick fail");
                break;
            case R.id.btn_skip:
                initValues("skip");
                sendResult(ResultType.USKIP, ResultType.USKIP);
                Log.i(TAG, "mOnClick Skip");
                break;
            default:
                super.mOnClick(view);
                break;
        }
    }
}
