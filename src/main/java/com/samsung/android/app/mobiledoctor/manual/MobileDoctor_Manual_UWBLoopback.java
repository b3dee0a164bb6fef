/*
 * Runs a manual UWB loopback diagnostic: it checks that the device has the UWB feature, that UWB
 * is enabled and that the build is a ship product, then opens an external UWB test activity for a
 * result. onCreate shows a "Checking..." screen and posts startUWBTest on mTimerHandler.
 * startUWBTest launches the activity and starts a one-second polling timer. onActivityResult maps
 * the returned code to PASS, FAIL or NA and sets isResponseResult, which ends the polling.
 * Otherwise the timer reports NA after about 17 seconds without a reply, and onDestroy clears
 * everything pending on the handler.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.uwb.UwbManager;
import android.view.View;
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
import com.samsung.gdproxy.GdSystemProperties;

import samsung.uwb.UwbAdapter;

@DiagnosticsUnitAnno(DiagCode = "AGS", DiagOrder = 30070, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_UWBLoopback extends MobileDoctorBaseActivity {

    private final String TAG = "Manual_UWBLoopback";
    /**
     * Request code sent with the launch; onActivityResult ignores replies carrying any other code.
     */
    private final int GD_UWB_LOOPBACK_REQUEST = 125;
    private final int UWB_LOOPBACK_TIMER_EXPIRED = 0x05;
    private final int MILLIS_IN_SEC = 1000;
    /**
     * Set once a reply arrives; the timer checks it on each tick.
     */
    private boolean isResponseResult = false;
    /**
     * Guards startUWBTest so a second call cannot launch the activity again.
     */
    private boolean mIsInUWBStart = false;
    private int trialCount = 0;

    /**
     * Bound to the main looper, so ticks and the posted launch run on the UI thread, the same
     * thread as onActivityResult.
     */
    private final Handler mTimerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            Log.i(TAG, "TimerHandler - msg.what : " + msg.what);

            if (msg.what == UWB_LOOPBACK_TIMER_EXPIRED) {
                // Tracing from startTimer: ticks 1 to 16 raise trialCount from 0 to 16, and tick
                // 17 sees 16 > 15, so NA is recorded about 17 seconds after the launch.
                if ((isResponseResult == false) && (trialCount > 15)) {
                    Log.i(TAG, "UWB Test No response - NA");

                    // Drops any pending tick before finishing so no later tick can record a second
                    // result.
                    if (mTimerHandler.hasMessages(UWB_LOOPBACK_TIMER_EXPIRED)) {
                        mTimerHandler.removeMessages(UWB_LOOPBACK_TIMER_EXPIRED);
                    }
                    trialCount = 0;
                    setGdResult(Defines.ResultType.NA);
                    finish();

                } else if (isResponseResult == true) {
                    Log.i(TAG, "UWB LOOPBACK TEST END !!");

                    if (mTimerHandler.hasMessages(UWB_LOOPBACK_TIMER_EXPIRED)) {
                        mTimerHandler.removeMessages(UWB_LOOPBACK_TIMER_EXPIRED);
                    }
                    // A reply came: stop scheduling and reset the counter.
                    trialCount = 0;
                } else {
                    trialCount++;
                    mTimerHandler.sendEmptyMessageDelayed(UWB_LOOPBACK_TIMER_EXPIRED, MILLIS_IN_SEC);
                    Log.i(TAG, "UWB LOOPBACK timer!! ");
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate())
            return;

        try {
            mIsInUWBStart = false;
            trialCount = 0;

            // Tests excepted for this diag code are recorded as NA without any check.
            if (isExceptedTest(getDiagCode())) {
                Log.i(TAG, "onCreate - excepted, na");
                setGdResult(Defines.ResultType.NA);
                finish();
            } else if (isSupportUWBTest(this) && isUWBEnable(this)) {

                // Only ship builds run the test; any other build records NA.
                if (!isShipProduct()) {
                    setGdResult(Defines.ResultType.NA);
                    Log.i(TAG, "onCreate - na, Not ship product");
                    finish();
                    return;
                }
                setContentView(R.layout.uwbloopback);
                TextView mUwbLoopbackTextView = findViewById(R.id.UWBTesting);
                mUwbLoopbackTextView.setVisibility(View.VISIBLE);
                mUwbLoopbackTextView.setTextColor(Color.GRAY);
                mUwbLoopbackTextView.setText("Checking...");
                // The launch waits 3000 ms after "Checking..." is shown. It is posted on the timer
                // handler, so onDestroy drops it when the screen ends first.
                mTimerHandler.postDelayed(new Runnable() {
                    public void run() {
                        startUWBTest();
                    }
                }, 3000);
            } else {
                // The device has no UWB feature or UWB is switched off, so the result is NS.
                setGdResult(Defines.ResultType.NS);
                Log.i(TAG, "onCreate - ns");
                finish();
            }
        } catch (Exception e) {
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "onCreate - na, Exception : " + e.getMessage());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending tick and the posted launch runnable.
        mTimerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * True when the device lacks the UWB system feature; an exception leaves the test enabled.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager mDevInfoManager, GDBundle gdBundle) {
        try {
            return !isSupportUWBTest(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The pass, fail and skip buttons record a verdict and finish; other views go to the base
     * class without finishing.
     */
    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pass:
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "OnClick pass");
                break;

            case R.id.btn_fail:
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "OnClick fail");
                break;

            case R.id.btn_skip:
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "OnClick Skip");
                break;
            default:
                super.mOnClick(v);
                return;
        }
        finish();
    }

    /**
     * Checks only the system feature; onCreate checks separately whether UWB is enabled.
     */
    private static boolean isSupportUWBTest(Context context) {
        try {
            if (context.getPackageManager().hasSystemFeature("samsung.hardware.uwb")) {
                Log.i("Manual_UWBLoopback", "isSupportUWBTest - has uwb system feature, true");
                return true;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        Log.i("Manual_UWBLoopback", "isSupportUWBTest : false");
        return false;
    }

    /**
     * From API 35 it asks the platform UwbManager, and on earlier releases the Samsung UwbAdapter.
     * Any Exception or Error, including a null service, gives false.
     */
    private boolean isUWBEnable(Context context) {
        try {
            boolean uwbenabled = false;
            if (Build.VERSION.SDK_INT >= 35) { // VANILLA_ICE_CREAM
                UwbManager uwbManager = this.getSystemService(UwbManager.class);
                Log.i(TAG, "isUWBEnable - after V OS");
                uwbenabled = uwbManager.isUwbEnabled();
            } else {
                UwbAdapter adapter = UwbAdapter.getUwbAdapter(context);
                uwbenabled = adapter.isEnabled();
            }
            Log.i(TAG, "isUWBEnable - " + uwbenabled);
            return uwbenabled;
        } catch (Exception | Error e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the ro.product_ship property, defaulting to "false", and returns true only if its
     * value equals "true", ignoring case.
     */
    private boolean isShipProduct() {
        String ret = GdSystemProperties.get("ro.product_ship", "false");
        Log.i(TAG, "isShipProduct - " + ret);
        return "true".equalsIgnoreCase(ret);
    }

    private void startUWBTest() {
        try {
            if (mIsInUWBStart) {
                Log.i(TAG, "startUWBTest is running, Return.");
                return;
            }
            mIsInUWBStart = true;
            Log.i(TAG, "startUWBTest - startActivity");
            // Uses a custom action string together with an explicit class name for the external
            // test activity.
            Intent intent = new Intent("com.sec.android.app.uwbtest.ACTION_MAIN");
            intent.setClassName("com.sec.android.app.uwbtest", "com.sec.android.app.uwbtest.UwbCsTest");
            startActivityForResult(intent, GD_UWB_LOOPBACK_REQUEST);
            startTimer();   // start timer
        } catch (Exception e) {
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "startUWBTest() - na, Exception : " + e.getMessage());
            finish();
        }
    }

    /**
     * Maps resultCode to a verdict: -1 gives PASS; 1, 2 and 3 give FAIL; 0 and any other code give
     * NA.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult - " + "[requestCode] : " + requestCode + " [resultCode] : " + resultCode);

        if (requestCode == GD_UWB_LOOPBACK_REQUEST) {
            if (resultCode == Activity.RESULT_OK) { // -1
                Log.i(TAG, "onActivityResult : RESULT_OK");
                setGdResult(Defines.ResultType.PASS);
            } else if (resultCode == Activity.RESULT_CANCELED) { // 0
                Log.i(TAG, "onActivityResult : RESULT_CANCELED");
                setGdResult(Defines.ResultType.NA);
            } else if (resultCode == 1) {
                Log.i(TAG, "onActivityResult : UWB_ON_FAIL");
                setGdResult(Defines.ResultType.FAIL);
            } else if (resultCode == 2) {
                Log.i(TAG, "onActivityResult : ANT_PAIR2_FAIL");
                setGdResult(Defines.ResultType.FAIL);
            } else if (resultCode == 3) {
                Log.i(TAG, "onActivityResult : ANT_PAIR3_FAIL");
                setGdResult(Defines.ResultType.FAIL);
            } else {
                Log.i(TAG, "onActivityResult : Unknown");
                setGdResult(Defines.ResultType.NA);
            }
            // Lets the next timer tick see the reply, stop scheduling and reset the counter.
            isResponseResult = true;    // check flag response result
            finish();
        }
    }

    /**
     * Schedules the first tick one second later; the handler then schedules each later tick
     * itself.
     */
    protected void startTimer() {
        mTimerHandler.sendEmptyMessageDelayed(UWB_LOOPBACK_TIMER_EXPIRED, MILLIS_IN_SEC);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBudle, int diagType) {
        setGdResult(resultType);
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Wraps the verdict in a GdResultTxt for the "UwbLoopbackTest" item, then hands it with the
     * diag code to the base class's setResult.
     */
    private void setGdResult(Defines.ResultType resultType) {
        Log.i(TAG, "setGdResult : " + resultType);
        GdResultTxt txt = new GdResultTxt("AG", "UwbLoopbackTest", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(getApplicationContext(), Utils.getResultString(resultType), this.getDiagCode(), "", txt));
    }
}
