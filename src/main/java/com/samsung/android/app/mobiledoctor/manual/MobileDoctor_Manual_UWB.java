/*
 * Reports the outcome of a manual UWB diagnostic to the host framework through setGdResult and, on
 * most paths, also a "UwbTest||verdict&&code" string through sendDiagResult. onCreate resets the
 * per-run state, records NS and finishes. startUWBtest opens an external UWB test activity for a
 * result and starts a one-second polling timer on mTimerHandler. onActivityResult maps the
 * returned code to a verdict and sets isResponseResult, which ends the polling, while the timer
 * reports NA if no reply arrives in time. The bSendResult and bSendGDResult flags let the guarded
 * senders act at most once each.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import samsung.uwb.UwbAdapter;

@DiagnosticsUnitAnno(DiagCode = "AGR", DiagOrder = 30060, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_UWB extends MobileDoctorBaseActivity {

    private static final String TAG = "MobileDoctor_Manual_UWB";
    /**
     * Request code for the external test activity; onActivityResult ignores replies carrying any
     * other code.
     */
    private final int GD_UWBTEST_REQUEST = 124;
    private final int UWBTEST_TIMER_EXPIRED = 0x01;
    private final int UWBTEST_TIMER_CANCELED = 0x02;
    /**
     * Delay between timer ticks, in milliseconds.
     */
    protected int MILLIS_IN_SEC = 1000;
    /**
     * Tick limit: the timer gives up once trialcount exceeds this value.
     */
    protected int KEY_TIMEOUT = 15;
    /**
     * Static, so one value is shared by every instance of this activity in the process.
     */
    private static boolean isResponseResult = false;
    private boolean bSendResult = false;
    private boolean bSendGDResult = false;
    /**
     * Code appended to the result string when the timer gives up without a reply.
     */
    private int UWBCHIP_NO_RESP = -2;
    /**
     * Code appended to the result string: starts at -3 and is replaced by the external activity's
     * resultCode in onActivityResult.
     */
    private int UWB_RESULT = -3;
    /**
     * Built as "UwbTest||<verdict>&&<code>", for example "UwbTest||na&&-3".
     */
    private String mUWBtestResult;
    /**
     * Guards startUWBtest so a second call cannot launch the external activity again.
     */
    private boolean mIsInUWBstart = false;
    /**
     * Number of timer ticks seen so far without a reply.
     */
    private int trialcount = 0;

    Button button;
    private Context mContext;
    private TextView mUwbTextView;

    /**
     * Created during construction with the no-argument Handler constructor, so ticks run on the
     * thread that built the activity.
     */
    protected Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == UWBTEST_TIMER_EXPIRED) {
                // Tracing from startTimer: ticks 1 to 16 raise trialcount from 0 to 16, and tick
                // 17 sees 16 > 15, so NA is reported about 17 seconds after the launch.
                if ((isResponseResult == false) && (trialcount > KEY_TIMEOUT)) {
                    Log.i(TAG, "UWB RF Test Expired !! ");
                    Log.i(TAG, "UWB_ON_NA");
                    Log.i(TAG, "UwbTest No response");
                    // Gives "UwbTest||na&&-2".
                    mUWBtestResult = "UwbTest" + "||" + "na" + "&&" + UWBCHIP_NO_RESP;
                    sendDiagResult(mUWBtestResult);
                    trialcount = 0;
                    setGdResult(Defines.ResultType.NA);
                    finish();
                } else if (isResponseResult == true) {
                    Log.i(TAG, "UWB IC TEST END !!");
                } else {
                    // Still waiting: count this tick and schedule the next one a second later.
                    trialcount++;
                    mTimerHandler.sendEmptyMessageDelayed(UWBTEST_TIMER_EXPIRED, MILLIS_IN_SEC);
                    Log.i(TAG, "UWBTEST timer!! ");
                }
            } else {
                Log.i(TAG, "else timer!! ");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate())
            return;

        // Clears the per-run flags, then records NS and closes the screen.
        try {
            Log.i(TAG, "onCreate start");
            mContext = this;
            bSendGDResult = false;
            mIsInUWBstart = false;
            trialcount = 0;
            setGdResult(Defines.ResultType.NS);
            finish();

        } catch (Exception e) {
            // On any exception the result is NA with the initial code, for example
            // "UwbTest||na&&-3".
            mUWBtestResult = "UwbTest" + "||" + "na" + "&&" + UWB_RESULT;
            sendResultOnce(mUWBtestResult);
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na");
            Log.i(TAG, "UwbTest Exception " + e.getStackTrace());
            finish();
        }
    }

    /**
     * Returns true, so the test counts as disabled, when the UWB feature is missing or the adapter
     * is not enabled.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager mDevInfoManager, GDBundle gdBundle) {
        return !isSupportUWBTest(context);
    }

    /**
     * Asks the Samsung UwbAdapter whether UWB is on; any Exception or Error while doing so gives
     * false.
     */
    public static boolean isUWBenable(Context context) {
        boolean enable = false;
        try {
            UwbAdapter adapter = UwbAdapter.getUwbAdapter(context);
            if (adapter.isEnabled()) {
                Log.i(TAG, "isUWBenable true");
                enable = true;
            } else {
                Log.i(TAG, "isUWBenable false");
                enable = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return enable;
    }

    /**
     * Handles the pass, fail and skip buttons; each sends a result string and a matching verdict,
     * then finishes.
     */
    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pass:
                // Uses the current UWB_RESULT, which is still -3 unless onActivityResult has
                // already run.
                mUWBtestResult = "UwbTest" + "||" + "pass" + "&&" + UWB_RESULT;
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                break;

            case R.id.btn_fail:
                mUWBtestResult = "UwbTest" + "||" + "fail" + "&&" + UWB_RESULT;
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;

            case R.id.btn_skip:
                mUWBtestResult = "UwbTest" + "||" + "skip" + "&&" + UWB_RESULT;
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;

            // Other views go to the base class, and the method returns without sending a result or
            // finishing.
            default:
                super.mOnClick(v);
                return;
        }
        sendResultOnce(mUWBtestResult);
        finish();
    }

    /**
     * True only when the system has the "samsung.hardware.uwb" feature and isUWBenable reports the
     * adapter as on; an exception gives false.
     */
    private static boolean isSupportUWBTest(Context context) {
        boolean isUwbEnable = false;
        try {
            if (context.getPackageManager().hasSystemFeature("samsung.hardware.uwb")) {
                Log.i(TAG, "support uwb");
                isUwbEnable = isUWBenable(context);
                if (isUwbEnable) {
                    Log.i(TAG, "enabled uwb");
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return isUwbEnable;
    }

    /**
     * Checks only the system feature, not whether the adapter is enabled.
     */
    private boolean isSupportUWB(Context context) {
        boolean isUwbEnable = false;
        try {
            if (context.getPackageManager().hasSystemFeature("samsung.hardware.uwb")) {
                Log.i(TAG, "support uwb");
                isUwbEnable = true;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return isUwbEnable;
    }


    /**
     * Opens the external UWB test activity for a result and starts the polling timer.
     */
    private void startUWBtest() {

        try {
            if (mIsInUWBstart) {
                Log.i(TAG, "startUWBtest mIsInUWBstart true Return.");
                return;
            }
            Log.i(TAG, "startUWBtest mIsInUWBstart false set true");
            mIsInUWBstart = true;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.sec.android.app.uwbtest", "com.sec.android.app.uwbtest.UwbCsTest");
            startActivityForResult(intent, GD_UWBTEST_REQUEST);
            // The first tick fires one second later; from then on the handler schedules itself
            // until a reply arrives or the limit is reached.
            startTimer();   // start timer
        } catch (Exception e) {
            e.printStackTrace();
            mUWBtestResult = "UwbTest" + "||" + "na" + "&&" + UWB_RESULT;
            Log.i(TAG, "UwbTest finish");
            sendResultOnce(mUWBtestResult);
            sendSetGDResultOnce(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na");
            finish();
        }
    }

    /**
     * Maps the external activity's resultCode to a verdict, records that code in the result
     * string, and stops the timer through isResponseResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "UWB IC Test "
                + "[requestCode] : " + requestCode + " [resultCode] : " + resultCode);

        if (requestCode == GD_UWBTEST_REQUEST) {
            if (resultCode == Activity.RESULT_OK) { // -1
                Log.i(TAG, "onActivityResult : RESULT_OK");
                UWB_RESULT = resultCode;
                mUWBtestResult = "UwbTest" + "||" + "pass" + "&&" + UWB_RESULT;
                sendResultOnce(mUWBtestResult);
                setGdResult(Defines.ResultType.PASS);
            } else if (resultCode == Activity.RESULT_CANCELED) { // 0
                Log.i(TAG, "onActivityResult : RESULT_CANCELED");
                UWB_RESULT = resultCode;
                mUWBtestResult = "UwbTest" + "||" + "na" + "&&" + UWB_RESULT;
                sendResultOnce(mUWBtestResult);
                // Only this branch uses the once-only verdict sender; the others call setGdResult
                // directly.
                sendSetGDResultOnce(Defines.ResultType.NA);
            } else if (resultCode == 1) {
                Log.i(TAG, "onActivityResult : UWB_ON_FAIL");
                UWB_RESULT = resultCode;
                mUWBtestResult = "UwbTest" + "||" + "fail" + "&&" + UWB_RESULT;
                sendResultOnce(mUWBtestResult);
                setGdResult(Defines.ResultType.FAIL);
            } else {
                Log.i(TAG, "onActivityResult : ANT_PAIR_FAIL");
                UWB_RESULT = resultCode;
                mUWBtestResult = "UwbTest" + "||" + "pass" + "&&" + UWB_RESULT;
                sendResultOnce(mUWBtestResult);
                setGdResult(Defines.ResultType.PASS);
            }

            // The next timer tick sees this flag and stops rescheduling.
            isResponseResult = true;    // check flag response result
            Log.i(TAG, "onActivityResult : " + mUWBtestResult);
            finish();
        }
    }

    protected void startTimer() {
        mTimerHandler.sendEmptyMessageDelayed(UWBTEST_TIMER_EXPIRED, MILLIS_IN_SEC);
    }

    /**
     * Only the first call reaches sendDiagResult; later calls only log, so the earliest path to
     * report decides the result string.
     */
    private void sendResultOnce(String result) {
        // Send result only once
        if (!bSendResult) {
            sendDiagResult(result);
            bSendResult = true;
            Log.i(TAG, "sendResultOnce_bSendResult : " + bSendResult);
        } else {
            Log.i(TAG, "Already sendResultOnce_bSendResult : " + bSendResult);
        }
    }

    /**
     * Same once-only rule for the verdict, using its own bSendGDResult flag.
     */
    private void sendSetGDResultOnce(Defines.ResultType result) {
        if (!bSendGDResult) {
            setGdResult(result);
            bSendGDResult = true;
            Log.i(TAG, "sendSetGDResultOnce_bSendResult : " + bSendGDResult);
        } else {
            Log.i(TAG, "Already sendSetGDResultOnce_bSendResult : " + bSendGDResult);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mTimerHandler != null) {
            mTimerHandler.removeMessages(0);
            mTimerHandler.removeCallbacks(null);
        }
    }

    /**
     * Ignores the bundle and diagType and records only the verdict.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBudle, int diagType) {
        setGdResult(resultType);
    }

    /**
     * Any exception reported by the framework is recorded as NA.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Wraps the verdict in a GdResultTxt for the "UwbTest" item, then passes it with the diag code
     * to the base class's setResult.
     */
    private void setGdResult(Defines.ResultType resultType) {
        Log.i(TAG, "setGdResult " + resultType);
        GdResultTxt txt = new GdResultTxt("AG", "UwbTest", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(getApplicationContext(), Utils.getResultString(resultType), this.getDiagCode(), "", txt));
    }
}
