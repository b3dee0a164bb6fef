/*
 * Runs a manual pinch-sensor check on a pair of connected earbuds over a Bluetooth SPP link and
 * reports one overall verdict. Once the diagnostics service connects, the activity checks the
 * connection, whether the model is supported and whether factory hidden mode must be switched,
 * then waits for Start. A first Start sends a chain of five no-touch requests. Each reply is
 * parsed, graded per side against SpecificationFactory, shown in its cell and used to send the
 * next request. A second Start requests the touch reading, whose reply triggers the final
 * evaluation. Twelve left/right value and grade pairs are the shared state: initValues resets
 * them, the SPP handlers fill them and sendResult aggregates them; a FAIL returns to the no-touch
 * step for a retry, while any other verdict is recorded through setGdResult and closes the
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
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgTouch;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

/**
 * Lifecycle order matters: onCreate binds the twelve result cells, but the test flow only starts
 * in onDiagnosticsServiceConnected. If onCreate returns early, the cells stay null, which
 * updateResult tolerates.
 */
@DiagnosticsUnitAnno(DeviceType = DeviceType.BUDS, DiagCode = "RAM", DiagType = DiagType.MANUAL, DiagOrder = 40170)
public class MobileDoctor_Manual_Hearable_PinchSensor extends MobileDoctorBaseActivity {
    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_PinchSensor";

    /**
     * Sentinel stored in every reading field until the buds report a value. It is what the
     * notification bundle and the final result carry for any reading never received, for example
     * all twelve after Skip.
     */
    private final int UNKNOWN_VALUE = 9999;

    /**
     * Set from the diagnostics service on connection and null until then, which is why onDestroy
     * and most click handlers check it before use.
     */
    private HearableManager mHearableManager = null;
    /**
     * Whole-test item used for the support and hidden-mode checks; each individual reading is
     * graded against its own sub-item instead, such as PINCH_TSP_ABS_NO_TOUCH.
     */
    private final HearableTestItem mHearableTestItem = HearableTestItem.PINCH_SENSOR;

    /**
     * Current UI phase. requestTouchSensor reads it to decide which request Start sends, and only
     * NO_TOUCH_TEST and TOUCH_TEST make Start do anything.
     */
    private TEST_STEP mTestStep;

    /**
     * Grade and raw reading per side for the PINCH_TSP_ABS_NO_TOUCH reading, the first one
     * requested. Grades come from SpecificationFactory, or NA without it, and stay null until
     * initValues or a reply sets them.
     */
    private Defines.ResultType mTspAbsLeftResult;
    private Defines.ResultType mTspAbsRightResult;
    private int mTspAbsLeftValue = UNKNOWN_VALUE;
    private int mTspAbsRightValue = UNKNOWN_VALUE;

    /**
     * Same pair for the PINCH_TSP_2_CM_ABS_NO_TOUCH reading, requested second in the no-touch
     * chain.
     */
    private Defines.ResultType mTsp2CmAbsLeftResult;
    private Defines.ResultType mTsp2CmAbsRightResult;
    private int mTsp2CmAbsLeftValue = UNKNOWN_VALUE;
    private int mTsp2CmAbsRightValue = UNKNOWN_VALUE;

    /**
     * Same pair for the PINCH_TSP_3_CM_ABS_NO_TOUCH reading, requested third.
     */
    private Defines.ResultType mTsp3CmAbsLeftResult;
    private Defines.ResultType mTsp3CmAbsRightResult;
    private int mTsp3CmAbsLeftValue = UNKNOWN_VALUE;
    private int mTsp3CmAbsRightValue = UNKNOWN_VALUE;

    /**
     * Same pair for the PINCH_FORCE_ABS_NO_TOUCH reading, requested fourth.
     */
    private Defines.ResultType mForceAbsLeftResult;
    private Defines.ResultType mForceAbsRightResult;
    private int mForceAbsLeftValue = UNKNOWN_VALUE;
    private int mForceAbsRightValue = UNKNOWN_VALUE;

    /**
     * Same pair for the PINCH_FORCE_DELTA_NO_TOUCH reading, the last of the no-touch chain.
     */
    private Defines.ResultType mForceDeltaLeftResult;
    private Defines.ResultType mForceDeltaRightResult;
    private int mForceDeltaLeftValue = UNKNOWN_VALUE;
    private int mForceDeltaRightValue = UNKNOWN_VALUE;

    /**
     * Same pair for PINCH_FORCE_DELTA_TOUCH, the only reading taken in the TOUCH_TEST phase.
     */
    private Defines.ResultType mForceDeltaTouchLeftResult;
    private Defines.ResultType mForceDeltaTouchRightResult;
    private int mForceDeltaTouchLeftValue = UNKNOWN_VALUE;
    private int mForceDeltaTouchRightValue = UNKNOWN_VALUE;

    /**
     * Result cells, one per reading and side. They are all null if onCreate returned early, so
     * every write goes through the null-tolerant updateResult.
     */
    private TextView mTspAbsLeftTextView;
    private TextView mTspAbsRightTextView;

    private TextView mTsp2AbsLeftTextView;
    private TextView mTsp2AbsRightTextView;

    private TextView mTsp3AbsLeftTextView;
    private TextView mTsp3AbsRightTextView;

    private TextView mForceAbsLeftTextView;
    private TextView mForceAbsRightTextView;

    private TextView mForceDeltaLeftTextView;
    private TextView mForceDeltaRightTextView;

    private TextView mForceDeltaTouchLeftTextView;
    private TextView mForceDeltaTouchRightTextView;

    /**
     * Entry point of the test flow. The manager is only available once the service binds, so the
     * listener is registered and the first step chosen here.
     */
    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);
        mHearableManager = mDiagnosticsService.getHearableManager();
        // Registered before any request is sent, so that the hidden-mode reply and Bluetooth
        // status changes reach mSppListener.
        mHearableManager.registerSppMessageListener(mSppListener);

        updateConnectionStatus();

        // Disconnected buds leave the screen in NOT_CONNECTED; a later BT_STATUS_CONNECTED message
        // repeats the same checks below.
        if (mHearableManager.isConnected()) {
            // An unsupported model ends the test at once: all twelve grades become NS, so
            // sendResult's all-NS branch records NS and finishes.
            if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                Log.i(TAG, "Not supported");
                initValues(Defines.ResultType.NS);
                sendResult();
                return;
            }

            // When the buds must switch factory hidden mode first, Start stays disabled under
            // REQUESTING until the FACTORY_HIDDEN_MODE_ON reply moves the screen to NO_TOUCH_TEST.
            if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                updateTestStep(TEST_STEP.REQUESTING);
                mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                return;
            }

            updateTestStep(TEST_STEP.NO_TOUCH_TEST);
        } else {
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class reports that it handled creation, no layout or views are set up
        // here.
        if(handleOnCreate()) {
            return;
        }
        setContentView(R.layout.activity_mobile_doctor_manual_hearable_pinch_sensor);
        Log.i(TAG, "onCreate()");
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        // An excluded diag code ends the test before the views are bound. initValues(NA) writes to
        // null cells without effect, and the all-NA grades make sendResult finish with NA.
        if (isExceptedTest(getDiagCode())) {
            initValues(Defines.ResultType.NA);
            sendResult();
            return;
        }

        // Cells are only looked up here; each id pairs with the left or right field that the
        // matching SPP handler updates.
        mTspAbsLeftTextView = findViewById(R.id.tsp_abs_left);
        mTspAbsRightTextView = findViewById(R.id.tsp_abs_right);
        mTsp2AbsLeftTextView = findViewById(R.id.tsp2_abs_left);
        mTsp2AbsRightTextView = findViewById(R.id.tsp2_abs_right);
        mTsp3AbsLeftTextView = findViewById(R.id.tsp3_abs_left);
        mTsp3AbsRightTextView = findViewById(R.id.tsp3_abs_right);
        mForceAbsLeftTextView = findViewById(R.id.force_abs_left);
        mForceAbsRightTextView = findViewById(R.id.force_abs_right);
        mForceDeltaLeftTextView = findViewById(R.id.force_delta_left);
        mForceDeltaRightTextView = findViewById(R.id.force_delta_right);
        mForceDeltaTouchLeftTextView = findViewById(R.id.force_delta_touch_left);
        mForceDeltaTouchRightTextView = findViewById(R.id.force_delta_touch_right);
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
        // The manager is still null if the service never connected, so removal is guarded.
        if (mHearableManager != null) mHearableManager.unregisterSppMessageListener(mSppListener);
    }

    /**
     * Reflects only the manager's current connection state in the icon and label, blue when
     * connected and red when not; it never changes the test step.
     */
    private void updateConnectionStatus() {
        if (mHearableManager.isConnected()) {
            ((ImageView) findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_connected);

            TextView tvBtConnection = findViewById(R.id.textViewBtConnection);
            tvBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            tvBtConnection.setTextColor(Color.BLUE);
        } else {
            ((ImageView) findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_disconnected);
            TextView tvBtConnection = findViewById(R.id.textViewBtConnection);
            tvBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            tvBtConnection.setTextColor(Color.RED);
        }
    }

    /**
     * Applies a step's UI and stores it in mTestStep. The four views are looked up again on every
     * call rather than cached.
     */
    private void updateTestStep(TEST_STEP testStep) {
        TextView mTvStep = findViewById(R.id.textViewDescription);
        TextView mTvCaution = findViewById(R.id.textViewCaution);
        ImageView mIvBudsGuide = findViewById(R.id.imageViewGuide);
        Button mBtnStart = findViewById(R.id.buttonStart);

        // Stored before the UI branches, so requestTouchSensor also sees the request-in-flight
        // steps, which only disable Start.
        mTestStep = testStep;

        // NOT_CONNECTED keeps Start enabled; onClickStart then offers the connect dialog because
        // the manager reports disconnected.
        if (testStep == TEST_STEP.NOT_CONNECTED) {
            mTvStep.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
            mTvCaution.setText("");
            mIvBudsGuide.setImageResource(R.drawable.img_buds3_pinch_sensor_01);
            mBtnStart.setEnabled(true);
        } else if (testStep == TEST_STEP.NO_TOUCH_TEST) {
            mTvStep.setText(getString(R.string.IDS_HEARABLE_NO_PINCH_SENSOR_DESCRIPTION));
            mTvCaution.setText("");
            mIvBudsGuide.setImageResource(R.drawable.img_buds3_pinch_sensor_01);
            mBtnStart.setEnabled(true);
        } else if (testStep == TEST_STEP.TOUCH_TEST) {
            mTvStep.setText(getString(R.string.IDS_HEARABLE_PINCH_SENSOR_DESCRIPTION));
            mTvCaution.setText(getString(R.string.IDS_HEARABLE_PINCH_SENSOR_CAUTION));
            mIvBudsGuide.setImageResource(R.drawable.img_buds3_pinch_sensor_02);
            mBtnStart.setEnabled(true);
        } else if (testStep == TEST_STEP.REQUESTING) {
            // Waiting for the hidden-mode switch: the guide image is unchanged and the description
            // shows a checking message.
            mBtnStart.setEnabled(false);
            mTvStep.setText(getString(R.string.IDS_HEARABLE_CHECKING));
            mTvCaution.setText("");
        } else if (testStep == TEST_STEP.TOUCH_TEST_REQUESTING) {
            // The two in-flight steps keep the previous texts and image and only block Start, so
            // no second request can be sent while replies are pending.
            mBtnStart.setEnabled(false);
        } else if (testStep == TEST_STEP.NO_TOUCH_TEST_REQUESTING) {
            mBtnStart.setEnabled(false);
        }
    }

    /**
     * Resets all six measurement pairs to the given grade with the sentinel reading, then blanks
     * every cell. Callers pick the grade that sendResult's aggregation turns into the same
     * verdict, for example USKIP for Skip or NS for an unsupported model.
     */
    private void initValues(Defines.ResultType resultType) {
        mTspAbsLeftResult = resultType;
        mTspAbsRightResult = resultType;
        mTspAbsLeftValue = UNKNOWN_VALUE;
        mTspAbsRightValue = UNKNOWN_VALUE;

        mTsp2CmAbsLeftResult = resultType;
        mTsp2CmAbsRightResult = resultType;
        mTsp2CmAbsLeftValue = UNKNOWN_VALUE;
        mTsp2CmAbsRightValue = UNKNOWN_VALUE;

        mTsp3CmAbsLeftResult = resultType;
        mTsp3CmAbsRightResult = resultType;
        mTsp3CmAbsLeftValue = UNKNOWN_VALUE;
        mTsp3CmAbsRightValue = UNKNOWN_VALUE;

        mForceAbsLeftResult = resultType;
        mForceAbsRightResult = resultType;
        mForceAbsLeftValue = UNKNOWN_VALUE;
        mForceAbsRightValue = UNKNOWN_VALUE;

        mForceDeltaLeftResult = resultType;
        mForceDeltaRightResult = resultType;
        mForceDeltaLeftValue = UNKNOWN_VALUE;
        mForceDeltaRightValue = UNKNOWN_VALUE;

        mForceDeltaTouchLeftResult = resultType;
        mForceDeltaTouchRightResult = resultType;
        mForceDeltaTouchLeftValue = UNKNOWN_VALUE;
        mForceDeltaTouchRightValue = UNKNOWN_VALUE;

        // Cells are always cleared as NA whatever resultType was passed, so FAIL or USKIP set by
        // the buttons never colors the screen.
        updateResult("", Defines.ResultType.NA, mTspAbsLeftTextView);
        updateResult("", Defines.ResultType.NA, mTspAbsRightTextView);
        updateResult("", Defines.ResultType.NA, mTsp2AbsLeftTextView);
        updateResult("", Defines.ResultType.NA, mTsp2AbsRightTextView);
        updateResult("", Defines.ResultType.NA, mTsp3AbsLeftTextView);
        updateResult("", Defines.ResultType.NA, mTsp3AbsRightTextView);
        updateResult("", Defines.ResultType.NA, mForceAbsLeftTextView);
        updateResult("", Defines.ResultType.NA, mForceAbsRightTextView);
        updateResult("", Defines.ResultType.NA, mForceDeltaLeftTextView);
        updateResult("", Defines.ResultType.NA, mForceDeltaRightTextView);
        updateResult("", Defines.ResultType.NA, mForceDeltaTouchLeftTextView);
        updateResult("", Defines.ResultType.NA, mForceDeltaTouchRightTextView);
    }

    /**
     * Colors a cell by grade and shows the text. A null cell is ignored, and any other grade such
     * as NS or USKIP leaves the cell untouched, text included.
     */
    private void updateResult(String value, Defines.ResultType resultType, TextView textView) {
        if (textView == null) return;

        if (resultType == Defines.ResultType.NA) {
            textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setText(value);
        } else if (resultType == Defines.ResultType.PASS) {
            textView.setBackgroundColor(Color.parseColor("#649ff2"));
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setText(value);
        } else if (resultType == Defines.ResultType.FAIL) {
            textView.setBackgroundColor(Color.parseColor("#ee94ae"));
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setText(value);
        }
    }

    /**
     * Starts one of the two measurement phases depending on mTestStep. In any other step, such as
     * a request already in flight, Start has no effect.
     */
    private void requestTouchSensor() {
        Log.i(TAG, "sendResult");

        if (mTestStep == TEST_STEP.NO_TOUCH_TEST) {
            // A new no-touch run discards all previous readings and grades, including a failed
            // touch reading, so a retry after FAIL is evaluated from scratch.
            initValues(Defines.ResultType.NA);
            updateTestStep(TEST_STEP.NO_TOUCH_TEST_REQUESTING); // 버튼 비활성화
            // Only the first of five no-touch requests is sent here; each reply handler in
            // mSppListener sends the next one.
            mHearableManager.sendSppMessage(MessageType.PINCH_TSP_ABS_NO_TOUCH);
        } else if (mTestStep == TEST_STEP.TOUCH_TEST) {
            updateTestStep(TEST_STEP.TOUCH_TEST_REQUESTING); // 버튼 비활성화
            // The touch phase is a single request whose reply calls sendResult. The no-touch
            // grades from the previous phase are kept and count in the verdict.
            mHearableManager.sendSppMessage(MessageType.PINCH_FORCE_DELTA_TOUCH);
        }
    }

    /**
     * Publishes all readings, reduces the twelve grades to one verdict, then either returns to the
     * no-touch step or finishes.
     */
    private void sendResult() {
        Log.i(TAG, "sendResult");

        Log.i(TAG, "==============================================");
        Log.i(TAG, "L_TspAbs : " + mTspAbsLeftValue + " " + mTspAbsLeftResult.getString());
        Log.i(TAG, "R_TspAbs : " + mTspAbsRightValue + " " + mTspAbsRightResult.getString());
        Log.i(TAG, "L_Tsp2Abs : " + mTsp2CmAbsLeftValue + " " + mTsp2CmAbsLeftResult.getString());
        Log.i(TAG, "R_Tsp2Abs : " + mTsp2CmAbsRightValue + " " + mTsp2CmAbsRightResult.getString());
        Log.i(TAG, "L_Tsp3Abs : " + mTsp3CmAbsLeftValue + " " + mTsp3CmAbsLeftResult.getString());
        Log.i(TAG, "R_Tsp3Abs : " + mTsp3CmAbsRightValue + " " + mTsp3CmAbsRightResult.getString());
        Log.i(TAG, "L_ForceAbs : " + mForceAbsLeftValue + " " + mForceAbsLeftResult.getString());
        Log.i(TAG, "R_ForceAbs : " + mForceAbsRightValue + " " + mForceAbsRightResult.getString());
        Log.i(TAG, "L_ForceDelta : " + mForceDeltaLeftValue + " " + mForceDeltaLeftResult.getString());
        Log.i(TAG, "R_ForceDelta : " + mForceDeltaRightValue + " " + mForceDeltaRightResult.getString());
        Log.i(TAG, "L_ForceDeltaTouch : " + mForceDeltaTouchLeftValue + " " + mForceDeltaTouchLeftResult.getString());
        Log.i(TAG, "R_ForceDeltaTouch : " + mForceDeltaTouchRightValue + " " + mForceDeltaTouchRightResult.getString());
        Log.i(TAG, "==============================================");

        // The detail bundle is sent on every call, so a run that fails and is retried sends one
        // bundle per attempt before the final one.
        GDNotiBundle notiBundle = new GDNotiBundle("TEST_RESULT_INFO");
        notiBundle.putString("L_TSP_ABS_RESULT", mTspAbsLeftResult.toString());
        notiBundle.putString("R_TSP_ABS_RESULT", mTspAbsRightResult.toString());
        notiBundle.putInt("L_TSP_ABS_VALUE", mTspAbsLeftValue);
        notiBundle.putInt("R_TSP_ABS_VALUE", mTspAbsRightValue);

        notiBundle.putString("L_TSP2_ABS_RESULT", mTsp2CmAbsLeftResult.toString());
        notiBundle.putString("R_TSP2_ABS_RESULT", mTsp2CmAbsRightResult.toString());
        notiBundle.putInt("L_TSP2_ABS_VALUE", mTsp2CmAbsLeftValue);
        notiBundle.putInt("R_TSP2_ABS_VALUE", mTsp2CmAbsRightValue);

        notiBundle.putString("L_TSP3_ABS_RESULT", mTsp3CmAbsLeftResult.toString());
        notiBundle.putString("R_TSP3_ABS_RESULT", mTsp3CmAbsRightResult.toString());
        notiBundle.putInt("L_TSP3_ABS_VALUE", mTsp3CmAbsLeftValue);
        notiBundle.putInt("R_TSP3_ABS_VALUE", mTsp3CmAbsRightValue);

        notiBundle.putString("L_FORCE_ABS_RESULT", mForceAbsLeftResult.toString());
        notiBundle.putString("R_FORCE_ABS_RESULT", mForceAbsRightResult.toString());
        notiBundle.putInt("L_FORCE_ABS_VALUE", mForceAbsLeftValue);
        notiBundle.putInt("R_FORCE_ABS_VALUE", mForceAbsRightValue);

        notiBundle.putString("L_FORCE_DELTA_RESULT", mForceDeltaLeftResult.toString());
        notiBundle.putString("R_FORCE_DELTA_RESULT", mForceDeltaRightResult.toString());
        notiBundle.putInt("L_FORCE_DELTA_VALUE", mForceDeltaLeftValue);
        notiBundle.putInt("R_FORCE_DELTA_VALUE", mForceDeltaRightValue);

        notiBundle.putString("L_FORCE_DELTA_TOUCH_RESULT", mForceDeltaTouchLeftResult.toString());
        notiBundle.putString("R_FORCE_DELTA_TOUCH_RESULT", mForceDeltaTouchRightResult.toString());
        notiBundle.putInt("L_FORCE_DELTA_TOUCH_VALUE", mForceDeltaTouchLeftValue);
        notiBundle.putInt("R_FORCE_DELTA_TOUCH_VALUE", mForceDeltaTouchRightValue);

        sendDiagMessage(notiBundle);

        Defines.ResultType resultType;

        // Precedence: a single FAIL anywhere wins. Otherwise NA, USKIP or NS is chosen only when
        // all twelve grades agree, and any mix falls through to PASS. For example, eleven PASS and
        // one NA gives PASS, six NA and six PASS also gives PASS, and ten PASS with two FAIL gives
        // FAIL.
        if (mTspAbsLeftResult == Defines.ResultType.FAIL ||
                mTspAbsRightResult == Defines.ResultType.FAIL ||
                mTsp2CmAbsLeftResult == Defines.ResultType.FAIL ||
                mTsp2CmAbsRightResult == Defines.ResultType.FAIL ||
                mTsp3CmAbsLeftResult == Defines.ResultType.FAIL ||
                mTsp3CmAbsRightResult == Defines.ResultType.FAIL ||
                mForceAbsLeftResult == Defines.ResultType.FAIL ||
                mForceAbsRightResult == Defines.ResultType.FAIL ||
                mForceDeltaLeftResult == Defines.ResultType.FAIL ||
                mForceDeltaRightResult == Defines.ResultType.FAIL ||
                mForceDeltaTouchLeftResult == Defines.ResultType.FAIL ||
                mForceDeltaTouchRightResult == Defines.ResultType.FAIL) {
            resultType = Defines.ResultType.FAIL;
        } else {
            if (mTspAbsLeftResult == Defines.ResultType.NA &&
                    mTspAbsRightResult == Defines.ResultType.NA &&
                    mTsp2CmAbsLeftResult == Defines.ResultType.NA &&
                    mTsp2CmAbsRightResult == Defines.ResultType.NA &&
                    mTsp3CmAbsLeftResult == Defines.ResultType.NA &&
                    mTsp3CmAbsRightResult == Defines.ResultType.NA &&
                    mForceAbsLeftResult == Defines.ResultType.NA &&
                    mForceAbsRightResult == Defines.ResultType.NA &&
                    mForceDeltaLeftResult == Defines.ResultType.NA &&
                    mForceDeltaRightResult == Defines.ResultType.NA &&
                    mForceDeltaTouchLeftResult == Defines.ResultType.NA &&
                    mForceDeltaTouchRightResult == Defines.ResultType.NA) {
                resultType = Defines.ResultType.NA;
            } else if (mTspAbsLeftResult == Defines.ResultType.USKIP &&
                    mTspAbsRightResult == Defines.ResultType.USKIP &&
                    mTsp2CmAbsLeftResult == Defines.ResultType.USKIP &&
                    mTsp2CmAbsRightResult == Defines.ResultType.USKIP &&
                    mTsp3CmAbsLeftResult == Defines.ResultType.USKIP &&
                    mTsp3CmAbsRightResult == Defines.ResultType.USKIP &&
                    mForceAbsLeftResult == Defines.ResultType.USKIP &&
                    mForceAbsRightResult == Defines.ResultType.USKIP &&
                    mForceDeltaLeftResult == Defines.ResultType.USKIP &&
                    mForceDeltaRightResult == Defines.ResultType.USKIP &&
                    mForceDeltaTouchLeftResult == Defines.ResultType.USKIP &&
                    mForceDeltaTouchRightResult == Defines.ResultType.USKIP) {
                resultType = Defines.ResultType.USKIP;
            } else if (mTspAbsLeftResult == Defines.ResultType.NS &&
                    mTspAbsRightResult == Defines.ResultType.NS &&
                    mTsp2CmAbsLeftResult == Defines.ResultType.NS &&
                    mTsp2CmAbsRightResult == Defines.ResultType.NS &&
                    mTsp3CmAbsLeftResult == Defines.ResultType.NS &&
                    mTsp3CmAbsRightResult == Defines.ResultType.NS &&
                    mForceAbsLeftResult == Defines.ResultType.NS &&
                    mForceAbsRightResult == Defines.ResultType.NS &&
                    mForceDeltaLeftResult == Defines.ResultType.NS &&
                    mForceDeltaRightResult == Defines.ResultType.NS &&
                    mForceDeltaTouchLeftResult == Defines.ResultType.NS &&
                    mForceDeltaTouchRightResult == Defines.ResultType.NS) {
                resultType = Defines.ResultType.NS;
            } else {
                resultType = Defines.ResultType.PASS;
            }
        }

        // FAIL does not end the activity: the screen returns to NO_TOUCH_TEST so the user can
        // rerun from the first reading. For this reason the Fail button calls setGdResult itself.
        if (resultType == Defines.ResultType.FAIL) {
            updateTestStep(TEST_STEP.NO_TOUCH_TEST);
        } else {
            setGdResult(resultType);
        }
    }

    /**
     * Final step of every finishing path. It detaches the listener so late SPP replies no longer
     * reach the UI, records the twelve raw readings with the verdict and closes the activity.
     */
    private void setGdResult(Defines.ResultType resultType) {
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }

        GdResultTxt result = new GdResultTxt("RA", "HearablePinchSensor", Utils.getResultString(resultType));
        result.addValue("L_TspAbs", mTspAbsLeftValue);
        result.addValue("R_TspAbs", mTspAbsRightValue);

        result.addValue("L_Tsp2Abs", mTsp2CmAbsLeftValue);
        result.addValue("R_Tsp2Abs", mTsp2CmAbsRightValue);

        result.addValue("L_Tsp3Abs", mTsp3CmAbsLeftValue);
        result.addValue("R_Tsp3Abs", mTsp3CmAbsRightValue);

        result.addValue("L_ForceAbs", mForceAbsLeftValue);
        result.addValue("R_ForceAbs", mForceAbsRightValue);

        result.addValue("L_ForceDelta", mForceDeltaLeftValue);
        result.addValue("R_ForceDelta", mForceDeltaRightValue);

        result.addValue("L_ForceDeltaTouch", mForceDeltaTouchLeftValue);
        result.addValue("R_ForceDeltaTouch", mForceDeltaTouchRightValue);
        // Utils.getResultString supplies the verdict text for both the summary and the builder;
        // finish() follows immediately after the result is set.
        setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", result));
        finish();
    }

    /**
     * Any exception reported through the base class ends the test as NA, carrying whatever
     * readings were collected so far.
     */
    @Override
    public void handleGdException(final GDBundle mGdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Result requests from the base class are routed to the single-argument version; the bundle
     * and value arguments are ignored.
     */
    @Override
    protected void setGdResult(Defines.ResultType mResult, GDBundle mGdBundle, int mVal) {
        setGdResult(mResult);
    }

    /**
     * The reconnect dialog is offered whether or not the buds are connected. The click does
     * nothing until the service has supplied the manager.
     */
    public void onClickConnect(View view) {
        Log.i(TAG, "onClickConnect()");
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    /**
     * Reset asks connected buds to leave factory hidden mode and otherwise offers the connect
     * dialog. It changes neither the test step nor the readings.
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
     * Start either advances the measurement through requestTouchSensor or, when disconnected,
     * offers the connect dialog without changing the step.
     */
    public void onClickStart(View view) {
        Log.i(TAG, "onClickStart()");

        if (mHearableManager.isConnected()) {
            requestTouchSensor();
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fail:
                // Fail marks every grade FAIL. sendResult then publishes the bundle and, seeing
                // FAIL, only resets the step, so setGdResult is called next to finish.
                initValues(Defines.ResultType.FAIL);
                sendResult();
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "mOnClick fail");
                break;
            case R.id.btn_skip:
                // Skip marks every grade USKIP, which sendResult's all-USKIP branch turns into a
                // finishing USKIP verdict.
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
     * Receives connection changes and replies from the buds and drives the no-touch chain. It
     * stays registered from service connection until setGdResult or onDestroy removes it.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {

        @Override
        public void onBtStatusMessage(MessageType messageType) {
            switch (messageType) {
                // Losing the connection mid-run drops back to NOT_CONNECTED. Readings already
                // collected stay until the next no-touch run calls initValues.
                case BT_STATUS_NONE:
                    Log.v(TAG, "BT_STATUS_NONE");
                    updateConnectionStatus();
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;
                case BT_STATUS_CONNECTING:
                    // Only the label changes while connecting; the icon and the step stay as they
                    // were.
                    Log.v(TAG, "BT_STATUS_CONNECTING");
                    TextView textViewConnecting = findViewById(R.id.textViewBtConnection);
                    textViewConnecting.setText(getString(R.string.IDS_CONNECTING));
                    break;
                case BT_STATUS_CONNECTED:
                    Log.v(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();

                    // Mirrors onDiagnosticsServiceConnected, so buds connected after the activity
                    // opened go through the same support and hidden-mode checks.
                    if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        Log.i(TAG, "Not supported");
                        initValues(Defines.ResultType.NS);
                        sendResult();
                        return;
                    }

                    if (mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem)) {
                        updateTestStep(TEST_STEP.REQUESTING);
                        mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
                        return;
                    }

                    // Reaching here restarts at NO_TOUCH_TEST even if some readings were taken
                    // before the disconnect.
                    updateTestStep(TEST_STEP.NO_TOUCH_TEST);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
            // A null or mistyped message is logged and dropped, and nothing is resent. The step
            // stays as it was; for example, Start remains disabled in NO_TOUCH_TEST_REQUESTING.
            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }

            switch (receivedMsgInfo.msgType) {
                case FACTORY_HIDDEN_MODE_ON: {
                    if (!(receivedMsgInfo instanceof MsgFactoryHiddenMode)) {
                        Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
                        return;
                    }
                    MsgFactoryHiddenMode msgFactoryHiddenMode = (MsgFactoryHiddenMode) receivedMsgInfo;
                    // The reported mode is only logged; any FACTORY_HIDDEN_MODE_ON reply of the
                    // right type moves the screen to NO_TOUCH_TEST.
                    Log.i(TAG, msgFactoryHiddenMode.msgType.getName() + ": mode = " + msgFactoryHiddenMode.hiddenMode);

                    updateTestStep(TEST_STEP.NO_TOUCH_TEST);
                }
                break;
                // First reply of the no-touch chain. Each case below follows the same pattern:
                // parse both sides, grade them, color the cells, then request the next reading.
                case PINCH_TSP_ABS_NO_TOUCH: {
                    if (!(receivedMsgInfo instanceof MsgTouch)) {
                        Log.i(TAG, "PINCH_TSP_ABS_NO_TOUCH : receivedMsgInfo is not instance of MsgTouch, so skip!");
                        return;
                    }
                    MsgTouch msg = (MsgTouch) receivedMsgInfo;
                    Log.i(TAG, msg.msgType.getName() + ": left = " + msg.leftResult + ", right = " + msg.rightResult);

                    // leftResult and rightResult arrive as strings and must hold decimal integers;
                    // otherwise Integer.parseInt throws NumberFormatException.
                    mTspAbsLeftValue = Integer.parseInt(msg.leftResult);
                    mTspAbsRightValue = Integer.parseInt(msg.rightResult);

                    // Without a specification instance a side is graded NA. Because any mix
                    // without FAIL aggregates to PASS, such an ungraded side does not fail the
                    // run.
                    if (SpecificationFactory.getInstance() != null) {
                        // getResult checks the reading against the limits for this sub-item. Left
                        // and right are graded separately, so one failing side is enough to fail
                        // the whole run.
                        mTspAbsLeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.PINCH_TSP_ABS_NO_TOUCH, mTspAbsLeftValue);
                    } else {
                        mTspAbsLeftResult = Defines.ResultType.NA;
                    }

                    if (SpecificationFactory.getInstance() != null) {
                        mTspAbsRightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.PINCH_TSP_ABS_NO_TOUCH, mTspAbsRightValue);
                    } else {
                        mTspAbsRightResult = Defines.ResultType.NA;
                    }

                    updateResult(String.valueOf(mTspAbsLeftValue), mTspAbsLeftResult, mTspAbsLeftTextView);
                    updateResult(String.valueOf(mTspAbsRightValue), mTspAbsRightResult, mTspAbsRightTextView);

                    Log.i(TAG, msg.msgType.getName() + ": left = " + mTspAbsLeftResult + ", right = " + mTspAbsRightResult);

                    // The next request goes out only after this reply is stored, which keeps the
                    // five no-touch readings strictly sequential.
                    mHearableManager.sendSppMessage(MessageType.PINCH_TSP_2_CM_ABS_NO_TOUCH);
                }
                break;
                // Second reply in the chain, answering the request sent by the
                // PINCH_TSP_ABS_NO_TOUCH case.
                case PINCH_TSP_2_CM_ABS_NO_TOUCH: {
                    if (!(receivedMsgInfo instanceof MsgTouch)) {
                        Log.i(TAG, "PINCH_TSP_2_CM_ABS_NO_TOUCH : receivedMsgInfo is not instance of MsgTouch, so skip!");
                        return;
                    }
                    MsgTouch msg = (MsgTouch) receivedMsgInfo;
                    Log.i(TAG, msg.msgType.getName() + ": left = " + msg.leftResult + ", right = " + msg.rightResult);

                    mTsp2CmAbsLeftValue = Integer.parseInt(msg.leftResult);
                    mTsp2CmAbsRightValue = Integer.parseInt(msg.rightResult);

                    if (SpecificationFactory.getInstance() != null) {
                        mTsp2CmAbsLeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.PINCH_TSP_2_CM_ABS_NO_TOUCH, mTsp2CmAbsLeftValue);
                    } else {
                        mTsp2CmAbsLeftResult = Defines.ResultType.NA;
                    }

                    if (SpecificationFactory.getInstance() != null) {
                        mTsp2CmAbsRightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.PINCH_TSP_2_CM_ABS_NO_TOUCH, mTsp2CmAbsRightValue);
                    } else {
                        mTsp2CmAbsRightResult = Defines.ResultType.NA;
                    }

                    updateResult(String.valueOf(mTsp2CmAbsLeftValue), mTsp2CmAbsLeftResult, mTsp2AbsLeftTextView);
                    updateResult(String.valueOf(mTsp2CmAbsRightValue), mTsp2CmAbsRightResult, mTsp2AbsRightTextView);

                    Log.i(TAG, msg.msgType.getName() + ": left = " + mTsp2CmAbsLeftResult + ", right = " + mTsp2CmAbsRightResult);

                    mHearableManager.sendSppMessage(MessageType.PINCH_TSP_3_CM_ABS_NO_TOUCH);
                }
                break;
                // Third reply in the chain; its handler asks for the force reading next.
                case PINCH_TSP_3_CM_ABS_NO_TOUCH: {
                    if (!(receivedMsgInfo instanceof MsgTouch)) {
                        Log.i(TAG, "PINCH_TSP_3_CM_ABS_NO_TOUCH : receivedMsgInfo is not instance of MsgTouch, so skip!");
                        return;
                    }
                    MsgTouch msg = (MsgTouch) receivedMsgInfo;
                    Log.i(TAG, msg.msgType.getName() + ": left = " + msg.leftResult + ", right = " + msg.rightResult);

                    mTsp3CmAbsLeftValue = Integer.parseInt(msg.leftResult);
                    mTsp3CmAbsRightValue = Integer.parseInt(msg.rightResult);

                    if (SpecificationFactory.getInstance() != null) {
                        mTsp3CmAbsLeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.PINCH_TSP_3_CM_ABS_NO_TOUCH, mTsp3CmAbsLeftValue);
                    } else {
                        mTsp3CmAbsLeftResult = Defines.ResultType.NA;
                    }

                    if (SpecificationFactory.getInstance() != null) {
                        mTsp3CmAbsRightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.PINCH_TSP_3_CM_ABS_NO_TOUCH, mTsp3CmAbsRightValue);
                    } else {
                        mTsp3CmAbsRightResult = Defines.ResultType.NA;
                    }

                    updateResult(String.valueOf(mTsp3CmAbsLeftValue), mTsp3CmAbsLeftResult, mTsp3AbsLeftTextView);
                    updateResult(String.valueOf(mTsp3CmAbsRightValue), mTsp3CmAbsRightResult, mTsp3AbsRightTextView);

                    Log.i(TAG, msg.msgType.getName() + ": left = " + mTsp3CmAbsLeftResult + ", right = " + mTsp3CmAbsRightResult);

                    mHearableManager.sendSppMessage(MessageType.PINCH_FORCE_ABS_NO_TOUCH);
                }
                break;
                // Fourth reply in the chain; its handler asks for the force delta reading next.
                case PINCH_FORCE_ABS_NO_TOUCH: {
                    if (!(receivedMsgInfo instanceof MsgTouch)) {
                        Log.i(TAG, "PINCH_FORCE_ABS_NO_TOUCH : receivedMsgInfo is not instance of MsgTouch, so skip!");
                        return;
                    }
                    MsgTouch msg = (MsgTouch) receivedMsgInfo;
                    Log.i(TAG, msg.msgType.getName() + ": left = " + msg.leftResult + ", right = " + msg.rightResult);

                    mForceAbsLeftValue = Integer.parseInt(msg.leftResult);
                    mForceAbsRightValue = Integer.parseInt(msg.rightResult);

                    if (SpecificationFactory.getInstance() != null) {
                        mForceAbsLeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.PINCH_FORCE_ABS_NO_TOUCH, mForceAbsLeftValue);
                    } else {
                        mForceAbsLeftResult = Defines.ResultType.NA;
                    }

                    if (SpecificationFactory.getInstance() != null) {
                        mForceAbsRightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.PINCH_FORCE_ABS_NO_TOUCH, mForceAbsRightValue);
                    } else {
                        mForceAbsRightResult = Defines.ResultType.NA;
                    }

                    updateResult(String.valueOf(mForceAbsLeftValue), mForceAbsLeftResult, mForceAbsLeftTextView);
                    updateResult(String.valueOf(mForceAbsRightValue), mForceAbsRightResult, mForceAbsRightTextView);

                    Log.i(TAG, msg.msgType.getName() + ": left = " + mForceAbsLeftResult + ", right = " + mForceAbsRightResult);

                    mHearableManager.sendSppMessage(MessageType.PINCH_FORCE_DELTA_NO_TOUCH);
                }
                break;
                // Last no-touch reply. Instead of sending another request, it moves to TOUCH_TEST,
                // which re-enables Start and shows the touch guide.
                case PINCH_FORCE_DELTA_NO_TOUCH: {
                    if (!(receivedMsgInfo instanceof MsgTouch)) {
                        Log.i(TAG, "PINCH_FORCE_DELTA_NO_TOUCH : receivedMsgInfo is not instance of MsgTouch, so skip!");
                        return;
                    }
                    MsgTouch msg = (MsgTouch) receivedMsgInfo;
                    Log.i(TAG, msg.msgType.getName() + ": left = " + msg.leftResult + ", right = " + msg.rightResult);

                    mForceDeltaLeftValue = Integer.parseInt(msg.leftResult);
                    mForceDeltaRightValue = Integer.parseInt(msg.rightResult);

                    if (SpecificationFactory.getInstance() != null) {
                        mForceDeltaLeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.PINCH_FORCE_DELTA_NO_TOUCH, mForceDeltaLeftValue);
                    } else {
                        mForceDeltaLeftResult = Defines.ResultType.NA;
                    }

                    if (SpecificationFactory.getInstance() != null) {
                        mForceDeltaRightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.PINCH_FORCE_DELTA_NO_TOUCH, mForceDeltaRightValue);
                    } else {
                        mForceDeltaRightResult = Defines.ResultType.NA;
                    }

                    updateResult(String.valueOf(mForceDeltaLeftValue), mForceDeltaLeftResult, mForceDeltaLeftTextView);
                    updateResult(String.valueOf(mForceDeltaRightValue), mForceDeltaRightResult, mForceDeltaRightTextView);

                    Log.i(TAG, msg.msgType.getName() + ": left = " + mForceDeltaLeftResult + ", right = " + mForceDeltaRightResult);

                    // A FAIL among the no-touch grades is not acted on here; the run continues to
                    // the touch phase, and the verdict is only formed in sendResult.
                    updateTestStep(TEST_STEP.TOUCH_TEST);
                }
                break;
                // Only reply of the TOUCH_TEST phase; its handler ends the run.
                case PINCH_FORCE_DELTA_TOUCH: {
                    if (!(receivedMsgInfo instanceof MsgTouch)) {
                        Log.i(TAG, "PINCH_FORCE_DELTA_TOUCH : receivedMsgInfo is not instance of MsgTouch, so skip!");
                        return;
                    }
                    MsgTouch msg = (MsgTouch) receivedMsgInfo;
                    Log.i(TAG, msg.msgType.getName() + ": left = " + msg.leftResult + ", right = " + msg.rightResult);

                    mForceDeltaTouchLeftValue = Integer.parseInt(msg.leftResult);
                    mForceDeltaTouchRightValue = Integer.parseInt(msg.rightResult);

                    if (SpecificationFactory.getInstance() != null) {
                        mForceDeltaTouchLeftResult = SpecificationFactory.getInstance().getResult(HearableTestItem.PINCH_FORCE_DELTA_TOUCH, mForceDeltaTouchLeftValue);
                    } else {
                        mForceDeltaTouchLeftResult = Defines.ResultType.NA;
                    }

                    if (SpecificationFactory.getInstance() != null) {
                        mForceDeltaTouchRightResult = SpecificationFactory.getInstance().getResult(HearableTestItem.PINCH_FORCE_DELTA_TOUCH, mForceDeltaTouchRightValue);
                    } else {
                        mForceDeltaTouchRightResult = Defines.ResultType.NA;
                    }

                    updateResult(String.valueOf(mForceDeltaTouchLeftValue), mForceDeltaTouchLeftResult, mForceDeltaTouchLeftTextView);
                    updateResult(String.valueOf(mForceDeltaTouchRightValue), mForceDeltaTouchRightResult, mForceDeltaTouchRightTextView);

                    Log.i(TAG, msg.msgType.getName() + ": left = " + mForceDeltaTouchLeftResult + ", right = " + mForceDeltaTouchRightResult);

                    // Evaluates all twelve grades: FAIL returns to NO_TOUCH_TEST, and any other
                    // verdict finishes the activity.
                    sendResult();
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * The *_REQUESTING steps mark work in flight and only disable Start. REQUESTING covers the
     * hidden-mode switch, and the other two cover the measurement phases.
     */
    enum TEST_STEP {
        NOT_CONNECTED,
        NO_TOUCH_TEST,
        NO_TOUCH_TEST_REQUESTING,
        TOUCH_TEST,
        TOUCH_TEST_REQUESTING,
        REQUESTING,
    }
}
