/*
 * Runs a manual water-resistance diagnostic as an Activity. onCreate sorts the device, by build
 * model, an NV file flag and a sensor flag, into a plain barometer path, a bMLC_BLE path or a
 * fold/flip path, or it reports NA/NS and finishes at once. The barometer path first looks for a
 * recent pressure history in one of two log files and turns it into leak percentages with
 * getLLeak, getSLeak or getLLeak_2. When resultLeak accepts those percentages, the test passes
 * without showing a screen. Otherwise one of two screens launches a measuring child Activity with
 * a request code from 0 to 4, and onActivityResult stores the returned leaks, history and six
 * barometer readings in shared fields. Results go out through sendDiagMessage bundles and the
 * setGdResult overloads, while onResume re-evaluates after a 500 ms delay and the pass/fail/skip
 * buttons in mOnClick close the test.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.DtWaterProofManager;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Support;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The annotation marks the class as a manual diagnostic with DiagCode DA1, Repair set and
 * DiagOrder 20000. Every result text built by the setGdResult overloads uses the fixed group "DA"
 * and item "WaterProofTest".
 */
@DiagnosticsUnitAnno(Repair = true, DiagCode = "DA1", DiagOrder = 20000, DiagType = DiagType.MANUAL)
@SuppressLint("NewApi")
public class MobileDoctor_Manual_WaterProofTest extends MobileDoctorBaseActivity {

    /**
     * Static views shared by every listener, runnable and handler callback. They are assigned only
     * when makeWaterTestScreen or makeWaterTestFoldFlipScreen inflates a layout, so on the early
     * NA/NS/pass paths of onCreate they are never set by this instance.
     */
    static TextView tv_result, tv_explain;
    /**
     * Side labels of the fold/flip layout: fold models write the left/right labels and flip models
     * the top/bottom labels in makeWaterTestFoldFlipScreen.
     */
    static TextView mTextTop, mTextBottom, mTextRignt, mTextLeft;
    private Button mBtnStart;
    /**
     * Toggle for the left side on fold models or the down side on flip models, which is the sub
     * grid. Chosen alone it gives request code 3 with Folder_Sub, and failed sub-grid returns in
     * cases 1 and 3 repaint it with the fail drawable.
     */
    private static Button mLeftDown_check;
    /**
     * Toggle for the right side on fold models or the up side on flip models, which is the main
     * grid. Chosen alone it gives request code 2 with Folder_Main, and failed main-grid returns in
     * cases 1 and 2 repaint it with the fail drawable.
     */
    private static Button mRightUp_check;
    private Button mEachButton;
    private Button mBothButton;
    /**
     * Holders of the each/both button pair for the flip and fold layouts. Only one of them is
     * inflated, chosen by isSupportFoldWaterProofModels, and newjigButtonVisibility uses the same
     * test to reach the inflated one.
     */
    private LinearLayout mNewButtonLayout_flip;
    private LinearLayout mNewButtonLayout_fold;
    /**
     * Summary of the outcome and fields joined by "&&", e.g. pass&&0&&10.00&&0.00 followed by &&
     * and the history. It is prefixed with WaterProofTest|| for the log lines.
     */
    private String mTotalResult;
    /**
     * Static reference to the instance that last built a test screen; nothing in this class clears
     * it.
     */
    public static Activity activityWaterProof;
    /**
     * Shared progress dialog handled by startLoading and endLoading. Because it is static, one
     * dialog is tracked across all instances.
     */
    public static ProgressDialog loadingDialog;
    private static final String TAG = "MobileDoctor_Manual_WaterProofTest";
    private static Button imgBtn_pass;
    private static Button imgBtn_fail;
    /**
     * Set once a stored history is accepted in onCreate or a measuring Activity is launched.
     * onResume and its handler read it to choose between showing Null and evaluating a result.
     */
    private boolean checkWaterProof = false;
    /**
     * Replaced by a message-handling Handler in every onResume. onDestroy clears messages 0 and 1
     * from whichever handler is current at that point.
     */
    private Handler mMenuHandler = new Handler();
    boolean isMenu = false;
    /**
     * Created on the first getWaterProofTestHistory call with the application context, then reused
     * for both history files.
     */
    private DtWaterProofManager mWaterProofManager = null;
    /**
     * Latest history and leak values; they read "null" until getWaterProofTestHistory or
     * onActivityResult fills them. getWaterProofTestHistory resets lleak and sleak to "0.0",
     * history_data to "null" and both dates to "0" before it reads anything.
     */
    String history_data = "null";
    String expireDate = "null";
    String expireDate_2 = "null";
    String lleak = "null";
    String sleak = "null";
    /**
     * Fourth value sent only by the five-argument setGdResult. onActivityResult sets it to "0.0",
     * so it reads "null" only before any child Activity has returned.
     */
    String tLeak = "null";

    // main grid results
    String mhistory_data = "NoHistory";
    /**
     * Per-grid copies kept across child Activity returns, so that a later combined report (a case
     * 1 pass or the fail button) can include both sides. The "null"/"0.0" defaults are what a side
     * that was never stored reports.
     */
    String mexpireDate = "null";
    String mlleak = "0.0";
    String msleak = "0.0";

    // sub grid results
    String shistory_data = "NoHistory";
    /**
     * Sub-grid counterparts, filled only on sub-grid returns in onActivityResult. A case 2 pass
     * reports them as the skipped sub grid, so they still show these defaults unless an earlier
     * run stored sub data.
     */
    String sexpireDate = "null";
    String slleak = "0.0";
    String ssleak = "0.0";
    /**
     * Six readings copied from the child's result extras barometer[0], [6], [10], [15], [16] and
     * [25], in that order, so index 1 holds barometer[6] and index 5 holds barometer[25].
     */
    String[] mBarometer = new String[6];
    /**
     * Main and sub grid copies of mBarometer. makeWaterTestFoldFlipScreen fills both with "0", so
     * a side that was never measured reports zeros instead of nulls.
     */
    String[] mMBarometer = new String[6];
    String[] mSBarometer = new String[6];

    /**
     * Static copy of isWRTNVsupport() equalling "true". isbMLCModels and isBlueToothMLCModels read
     * it, so onCreate or isSupportWaterResistance must set it before calling them.
     */
    private static boolean mWaterResistance;

    private Intent intent;
    /**
     * Minimum drop between the first two history samples. When the drop is smaller and both
     * samples are above 1, every leak method returns the -100 sentinel; e.g. 1020 followed by 1019
     * drops by 1, which is below 2.0, so the result is -100.
     */
    public static final float L_LEAK_INITIAL_CHECK_SPEC = 2.0f;

    /**
     * Runs connectionCheckRunnable; the runnable clears its own pending copies before it
     * evaluates.
     */
    private Handler connectionCheckHandler = new Handler();

    /**
     * Becomes 1 after onSaveInstanceState, or when onCreate receives saved state. onResume then
     * evaluates a result instead of just showing Null.
     */
    int bCheck = 0;
    /**
     * Set in onCreate for bMLC_BLE-type models that are neither flip nor fold. These models use
     * the Blemlc Activity with request code 0.
     */
    private boolean bMLC_BLE = false;
    /**
     * Per-grid outcomes of a fold/flip run. Each stays "NA" until a run for that grid returns with
     * RESULT_OK, and case 1 reports a combined pass only when both read "pass".
     */
    private String bMLC_BLE_MAIN_RESULT = "NA";
    private String bMLC_BLE_SUB_RESULT = "NA";
    /**
     * Reset to false at the start of every onActivityResult and set true only by a passing request
     * 0 or 4. onResume's handler and connectionCheckRunnable read it.
     */
    private boolean bMLC_BLE_Result = false;
    /**
     * True when the history came from the self-test log or the Barometer Activity was started. It
     * sends resultLeak down the checks that depend on the field count.
     */
    private boolean mWaterTestSelf = false;

    /**
     * Set in onCreate for flip and fold models. These models use makeWaterTestFoldFlipScreen and
     * request codes 1 to 3.
     */
    private boolean bMLC_BLE_FLIP = false;
    private boolean is_FLIP = false;
    private boolean is_FOLD = false; // flip = false, fold = true

    /**
     * Makes onResume register UsbConnectionReceiver only once and onDestroy unregister it only
     * once.
     */
    private boolean mIsRegistered = false;

    private int main_water = 0;
    private int sub_water = 0;

    /**
     * Last request code used: 1 for both grids, 2 for main only, 3 for sub only and 4 for the self
     * barometer test. 0 is the initial value and the bMLC_BLE code. The fail branch of mOnClick
     * picks what to report from it.
     */
    private int requestTestCode = 0;

    /**
     * Both flags are toggled by the side buttons and cleared after passing runs in
     * onActivityResult. mBtnStart's listener maps their combination to a request code.
     */
    private boolean selected_leftDown = false; // false: left unselected. true: left selected
    private  boolean selected_rightUp = false; // there 4 case, "both" / "left only" / "right only" / "none"

    /**
     * Built by either make*Screen method. onResume registers the receiver with it, so one of those
     * methods must have run first.
     */
    IntentFilter mUSBIntentFilter;
    /**
     * Evaluates the outcome and closes the test on a pass. For bMLC_BLE it relies on
     * bMLC_BLE_Result; otherwise it reloads the history and needs checkWaterProof, a real history
     * and resultLeak(). A failure only turns tv_result red and leaves the Activity open, and when
     * getWaterProofTestHistory returns false nothing is shown at all.
     */
    final Runnable connectionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Waterproof Connection Check
            endLoading();
            // Clearing pending copies first stops a second posted run from evaluating again after
            // this one.
            connectionCheckHandler.removeCallbacks(connectionCheckRunnable);
            if (bMLC_BLE) {
                if (bMLC_BLE_Result) {
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Pass");
                    mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&"
                            + history_data;
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate)
                            .putString("LLEAK", lleak)
                            .putString("SLEAK", sleak).putString("HISTORY", history_data));
                    setGdResult(ResultType.PASS, expireDate, lleak, sleak);
                    Log.i(TAG, "[total count] pass");
                    String result = "WaterProofTest||" + mTotalResult;
                    connectionCheckHandler.removeCallbacks(connectionCheckRunnable);
                    finish();
                    Log.i(TAG, "data " + result);
                } else {
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                    tv_result.setTextColor(Color.RED);
                }
            }
            else {
                // getWaterProofTestHistory must run before resultLeak, because resultLeak reads
                // the history_data and mWaterTestSelf values that it sets.
                if (getWaterProofTestHistory()) {
                    // leakage test
                    if ((checkWaterProof == true) && (history_data != "NoHistory")
                            && (resultLeak() == true) == true) {
                        tv_result.setText(getString(R.string.IDS_RESULT) + " : Pass");
                        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate)
                                .putString("LLEAK", lleak)
                                .putString("SLEAK", sleak).putString("HISTORY", history_data));
                        // Passed, then Pass
                        mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&"
                                + history_data;

                        setGdResult(ResultType.PASS, expireDate, lleak, sleak);
                        Log.i(TAG, "[total count] pass");
                        String result = "WaterProofTest||" + mTotalResult;
                        connectionCheckHandler.removeCallbacks(connectionCheckRunnable);
                        finish();
                        Log.i(TAG, "data " + result);
                    } else {
                        // failed
                        tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                        tv_result.setTextColor(Color.RED);
                    }
                }
            }
        }
    };

    /**
     * Reacts to the power connect and disconnect actions once onResume has registered it. Only a
     * connect does anything beyond logging.
     */
    private BroadcastReceiver UsbConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive start, action : " + action);

            if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_CONNECTED");
                // Instrumentation's synchronous key injection cannot run on the main thread, so
                // the two BACK presses, 100 ms apart, are sent from a new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Instrumentation mInst = new Instrumentation();
                        mInst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                        SystemClock.sleep(100);
                        mInst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                        SystemClock.sleep(100);
                    }
                }).start();
                Log.i(TAG, "connected with GD");
                new Thread() {
                    public void run() {
                        super.run();
                    }
                }.start();
            }
            else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_DISCONNECTED");
            }
        }
    };

    /**
     * Sorts the device into a type, then either reports NA or NS, reports a pass from stored
     * history, or builds a test screen. The screen builders also create mUSBIntentFilter, which
     * the following onResume needs.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class can take over the start through handleOnCreate(); in that case none of
        // the sorting below runs.
        if (handleOnCreate())
            return;
        checkWaterProof = false;
        String bMLC = Support.instance().GetStringById("MLC");
        Log.i(TAG, "Not Support WaterProof Test feature - bMLC : " + bMLC);

        // Must be set before isbMLCModels and isBlueToothMLCModels run below, because both read
        // this static flag. Any isWRTNVsupport result other than "true", such as "false" or
        // "NSNV", leaves it false.
        mWaterResistance = isWRTNVsupport().contentEquals("true");
        Log.i(TAG, "isWRTNVsupport: " + mWaterResistance);

        // Barometer models are checked first, so a model matching both a barometer rule and a
        // bMLC_BLE rule takes the barometer path. Forcing bMLC to "true" keeps such a model out of
        // the NS branch below.
        if(isbMLCModels()) {
            //Barometer
            bMLC = "true";
            Log.i(TAG, "WaterResistance - bMLC : " + mWaterResistance);
            Log.i(TAG, "DeviceInfoManager.mBarometer : " + DeviceInfoManager.mBarometer);
        }
        else if (isBlueToothMLCModels()) {
            //bluetooth type
            Log.i(TAG, "DeviceInfoManager.mBarometer : " + DeviceInfoManager.mBarometer);
            // Flip and fold models are kept apart from plain bMLC_BLE models, because the two
            // groups use different screens and request codes.
            if (isSupportFlipWaterProofModels() || isSupportFoldWaterProofModels()) {
                bMLC_BLE_FLIP = true;
            }
            else {
                bMLC_BLE = true;
            }
            Log.i(TAG, "WaterResistance - bMLC_BLE : " + bMLC_BLE);
        }
        // A recreated Activity marks bCheck, so onResume evaluates a result instead of showing
        // Null.
        if(savedInstanceState != null)
            bCheck = 1;
        // Source MLC status check
        if (isExceptedTest(getDiagCode()) || isSupportXcoverNoBarometerWaterProofModels()) {
            Log.i(TAG, "Not Support WaterProof Test feature - N/A");
            mTotalResult = "na";
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE",
                    expireDate).putString("LLEAK", lleak).putString("SLEAK", sleak).putString("HISTORY",
                    history_data));
            setGdResult(ResultType.NA, expireDate, lleak, sleak);
            finish();
            Log.i(TAG, "[total count] na");

        } else if (bMLC.contains("false") && !bMLC_BLE && !bMLC_BLE_FLIP || Build.MODEL.contains("A305")) {
            Log.i(TAG, "(bMLC.contains(\"false\") && !bMLC_BLE) Not Support WaterProof Test feature - N/A");
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE",
                    expireDate).putString("LLEAK", lleak).putString("SLEAK", sleak).putString("HISTORY",
                    history_data));
            mTotalResult = "na";
            // The only place that reports ResultType.NS. It also sends
            // "WaterProofTest||na&&na&&na&&na&&na" through sendDiagResult.
            setGdResult(ResultType.NS, expireDate, lleak, sleak);
            String data = "WaterProofTest||" + mTotalResult + "&&na&&na&&na&&na";
            finish();
            sendDiagResult(data);
            Log.i(TAG, "[total count] na");
        } else {
            // Only plain barometer models can pass here from stored history; bMLC_BLE and
            // flip/fold models always get a screen.
            if (getWaterProofTestHistory() && !bMLC_BLE && !bMLC_BLE_FLIP) {
                checkWaterProof = true;
                Log.i(TAG, "checkWaterProof " + checkWaterProof);

                // A history that loads but fails resultLeak still shows the manual screen, so the
                // measurement can be run again.
                if ((history_data.contentEquals("NoHistory") == false) && resultLeak() == true) {
                    mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate)
                            .putString("LLEAK", lleak).putString("SLEAK", sleak).putString("HISTORY", history_data));
                    setGdResult(ResultType.PASS ,expireDate, lleak, sleak);
                    Log.i(TAG, "onCreate [total count] pass");
                    finish();

                    Log.i(TAG, "data " + mTotalResult);

                } else {
                    Log.i(TAG, "getWaterProofTestHistory true");
                    Log.i(TAG, "makeWaterTestScreen" + checkWaterProof);
                    makeWaterTestScreen();
                }
            } else {
                Log.i(TAG, "getWaterProofTestHistory false");
                // Without a usable history, flip/fold models get the side-selection screen and
                // every other model gets the single start button.
                if (bMLC_BLE_FLIP) {
                    makeWaterTestFoldFlipScreen();
                }
                else {
                    makeWaterTestScreen();
                }
            }
        }
    }

    /**
     * Undoes the registration made in onResume and drops pending messages 0 and 1, so the delayed
     * evaluation cannot run after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mIsRegistered){
            unregisterReceiver(UsbConnectionReceiver);
            mIsRegistered = false;
        }

        if (mMenuHandler != null) {
            mMenuHandler.removeMessages(0);
            mMenuHandler.removeMessages(1);
            mMenuHandler.removeCallbacks(null);
        }
    }

    /**
     * True for the BLC model list or the flip and fold lists. It is also true for NV-flagged water
     * resistance without a barometer sensor, unless the model is on the no-barometer list. Call it
     * only after mWaterResistance is set.
     */
    public static boolean isBlueToothMLCModels() {
        return isSupportBLCWaterProofModels()
                || (mWaterResistance && !isSupportBarometerSensor() // for BoardModels
                && !isSupportXcoverNoBarometerWaterProofModels()) // for XcoverModels
                || isSupportFlipWaterProofModels()
                || isSupportFoldWaterProofModels()
                ;
    }

    /**
     * True for the barometer model list, or for NV-flagged water resistance with a barometer
     * sensor on a model outside the flip, fold and no-barometer lists. Its callers test it before
     * isBlueToothMLCModels, so it wins when both would be true.
     */
    public static boolean isbMLCModels() {
        return isSupportBarometerWaterProofModels()
                || (mWaterResistance && isSupportBarometerSensor()
                && !isSupportFoldWaterProofModels()
                && !isSupportFlipWaterProofModels()
                && !isSupportXcoverNoBarometerWaterProofModels())
                ;
    }

    /**
     * Returns DeviceInfoManager.mBarometer unchanged and logs it; no sensor detection happens
     * here.
     */
    public static boolean isSupportBarometerSensor() {
        boolean support = false;

        if (DeviceInfoManager.mBarometer) {
            support = true;
            Log.i(TAG, "DeviceInfoManager.mBarometer return: " + support + " ");
        } else {
            Log.i(TAG, "DeviceInfoManager.mBarometer return: " + support + " ");
        }
        return support;
    }

    /**
     * Returns true when the Water Proof Test is not supported on this device.
     */
    public static boolean onIsNotTestDisable(Context c, DeviceInfoManager deviceInfoManager,
                                             GDBundle gdbundle) {
        // The result is the negation of isSupportWaterResistance(), which also refreshes the
        // static mWaterResistance as a side effect.
        boolean support = false;

        if (!isSupportWaterResistance()) {
            support = true;
            Log.i(TAG, "onIsNotTestDisable return: " + support + " ");
        } else {
            Log.i(TAG, "onIsNotTestDisable return: " + support + " ");
        }
        return support;
    }

    /**
     * Matching uses String.contains, so each entry covers every model string that contains it;
     * e.g. "G99" matches any model containing those three characters. It logs only on a match.
     */
    public static boolean isSupportBarometerWaterProofModels() {
        boolean support = false;

        if (Build.MODEL.contains("N98")
                || Build.MODEL.contains("SC-53A") || Build.MODEL.contains("SCG06")
                || Build.MODEL.contains("G99")
                || Build.MODEL.contains("SCG10") || Build.MODEL.contains("A526U") || Build.MODEL.contains("S90")
                || Build.MODEL.contains("A546V")
        )
        {
            support = true;
            Log.i(TAG, "isSupportBarometerWaterProofModels : " + support + " ");
        }

        return support;
    }

    /**
     * Substring list of models that onCreate reports as NA. These models are also excluded from
     * the NV-based clauses of isbMLCModels and isBlueToothMLCModels.
     */
    public static boolean isSupportXcoverNoBarometerWaterProofModels() {
        boolean support = false;

        if (Build.MODEL.contains("G525")
                || Build.MODEL.contains("G390")
                || Build.MODEL.contains("G715")
                || Build.MODEL.contains("G398")
                || Build.MODEL.contains("T395")
                || Build.MODEL.contains("T397")
                || Build.MODEL.contains("T570")
                || Build.MODEL.contains("T575")
                || Build.MODEL.contains("T577")
                || Build.MODEL.contains("T390")
                || Build.MODEL.contains("G736")
                || Build.MODEL.contains("T636")
                || Build.MODEL.contains("G556")
                || Build.MODEL.contains("X306")
                )
        {
            support = true;
            Log.i(TAG, "isSupportXcoverNoBarometerWaterProofModels : " + support + " ");
        } else {
            Log.i(TAG, "Build.MODEL : " + Build.MODEL + " isSupportXcoverNoBarometerWaterProofModels : " + support + " ");
        }

        return support;
    }

    /**
     * Substring list for the bMLC_BLE type, which also returns true for every flip or fold model.
     * Because matching is by substring, "A546" here also matches a model containing "A546V", and
     * isbMLCModels claims that model first through its own list.
     */
    public static boolean isSupportBLCWaterProofModels() {
        boolean support = false;

        if (Build.MODEL.contains("A102D")
                || Build.MODEL.contains("A102J")
                || Build.MODEL.contains("SCV46")
                || Build.MODEL.contains("SC-02M")
                || Build.MODEL.contains("A415D")
                || Build.MODEL.contains("A415J")
                || Build.MODEL.contains("SCV48")
                || Build.MODEL.contains("SC-41")
                || Build.MODEL.contains("G78")
                || Build.MODEL.contains("SCG08") || Build.MODEL.contains("A526B")
                || Build.MODEL.contains("A526F") || Build.MODEL.contains("A725F")
                || Build.MODEL.contains("A102DU") || Build.MODEL.contains("A102JU")
                || Build.MODEL.contains("SC-42A") || Build.MODEL.contains("SCV49")
                || Build.MODEL.contains("A525F")
                || Build.MODEL.contains("A526N") || Build.MODEL.contains("SC-56B")
                || Build.MODEL.contains("A336")
                || Build.MODEL.contains("A536")
                || Build.MODEL.contains("SC-54A")
                || Build.MODEL.contains("SC-56C")
                || Build.MODEL.contains("A346")
                || Build.MODEL.contains("A546")
                || Build.MODEL.contains("X710")
                || Build.MODEL.contains("X926")
                || Build.MODEL.contains("X626")
                || isSupportFlipWaterProofModels()
                || isSupportFoldWaterProofModels()
                )
        {
            support = true;
            Log.i(TAG, "isSupportBLCWaterProofModels : " + support + " ");
        } else {
            Log.i(TAG, "isSupportBLCWaterProofModels : " + support + " ");
        }

        return support;
    }

    /**
     * Substring list for flip models. onCreate sets bMLC_BLE_FLIP for them, and they get the
     * layout with up/down side buttons.
     */
    public static boolean isSupportFlipWaterProofModels() {
        boolean support = false;

        if (Build.MODEL.contains("F71")
                || Build.MODEL.contains("SC-54B")
                || Build.MODEL.contains("SCG12")
                || Build.MODEL.contains("F72")
                || Build.MODEL.contains("SC-54C")
                || Build.MODEL.contains("SCG17")
                || Build.MODEL.contains("W7023")
                || Build.MODEL.contains("F73")
                || Build.MODEL.contains("W7024")
                || Build.MODEL.contains("SC-54D")
                || Build.MODEL.contains("SCG23")
                || Build.MODEL.contains("F74")
                || Build.MODEL.contains("W7025")
                || Build.MODEL.contains("SC-54E")
                || Build.MODEL.contains("SCG29")
        )
        {
            support = true;
            Log.i(TAG, "isSupportFlipWaterProofModels : " + support + " ");
        }

        return support;
    }

    /**
     * Substring list for fold models. It is checked before the flip list when the layout is
     * chosen, so a model matching both gets the fold layout with is_FOLD true.
     */
    public static boolean isSupportFoldWaterProofModels() {
        boolean support = false;

        if (Build.MODEL.contains("F92")
                || Build.MODEL.contains("SC-55B")
                || Build.MODEL.contains("SCG11")
                || Build.MODEL.contains("W2022")
                || Build.MODEL.contains("F93")
                || Build.MODEL.contains("SC-55C")
                || Build.MODEL.contains("SCG16")
                || Build.MODEL.contains("W9023")
                || Build.MODEL.contains("F94")
                || Build.MODEL.contains("W9024")
                || Build.MODEL.contains("SC-55D")
                || Build.MODEL.contains("SCG22")
                || Build.MODEL.contains("F95")
                || Build.MODEL.contains("SC-55E")
                || Build.MODEL.contains("SCG28")
                || Build.MODEL.contains("W9025")
        )
        {
            support = true;
            Log.i(TAG, "isSupportFoldWaterProofModels : " + support + " ");

        }
        return support;
    }

    /**
     * Repeats onCreate's sorting with local flags instead of instance fields, so it can be called
     * statically. It still updates the static mWaterResistance. It returns false only when the MLC
     * string contains "false" with no bMLC_BLE-type match, or when the model contains A305; e.g.
     * MLC "false" on a flip model sets bMLCFlipFold and therefore returns true.
     */
    public static boolean isSupportWaterResistance() {

        boolean support = false;
        String bMLC = Support.instance().GetStringById("MLC");

        Log.i(TAG, "onIsNotTestDisable Support WaterProof Test feature - bMLC : " + bMLC);
        // Set before isbMLCModels and isBlueToothMLCModels, which read it.
        mWaterResistance = isWRTNVsupport().contentEquals("true");
        Log.i(TAG, "isSupportWaterResistance: " + mWaterResistance);

        boolean bMLCBle = false;
        boolean bMLCFlipFold = false;
        if(isbMLCModels()) {
            //Barometer
            bMLC = "true";

            Log.i(TAG, "isbMLCModels() : true");
        }
        else if (isBlueToothMLCModels()) {
            //bluetooth type
            Log.i(TAG, "isBlueToothMLCModels : true");
            if (isSupportFlipWaterProofModels() || isSupportFoldWaterProofModels()) {
                bMLCFlipFold = true;
            }
            else {
                bMLCBle = true;
            }
        }

        // Same precedence as in onCreate: the A305 check overrides everything else.
        if ((bMLC.contains("false") && !bMLCBle && !bMLCFlipFold)
                // for exceptional cases for models without NV setting
                || Build.MODEL.contains("A305")
           ) {
            support = false;
        } else {
            support = true;
            Log.i(TAG, "isSupportWaterResistance() : true");
        }
        return support;
    }

    @SuppressLint("InlinedApi")
    public void makeWaterTestScreen() {

        setContentView(R.layout.water_proof_test);
        setResultPopupStyle(ResultPopupStyle.FAIL);
        // keep screen alive && ready
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        activityWaterProof = this;

        tv_result = (TextView) findViewById(R.id.tv_result);
        tv_explain = (TextView) findViewById(R.id.tv_expain);

        Button btn_start = (Button) findViewById(R.id.btn_start);

        btn_start.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.i(TAG, "start - Water Proof test features: ");
                if (bMLC_BLE) {
                    // Resets the six readings to "0" before launch; onActivityResult then
                    // overwrites each slot from the result extras.
                    for (int i = 0; i < mBarometer.length; i++) {
                        mBarometer[i] = "0";
                    }

                    // Marks a test as started, so the next onResume posts the evaluation message
                    // instead of Null.
                    checkWaterProof = true;

                    Intent i = new Intent(MobileDoctor_Manual_WaterProofTest.this,
                            MobileDoctor_Manual_Waterproof_Blemlc.class);
                    // start connect activity
                    startActivityForResult(i, 0);

                } else {
                    // Marks the run as a self test, so the checks in resultLeak depend on the
                    // field count; request code 4 sends the return to case 4 of onActivityResult.
                    checkWaterProof = true;
                    mWaterTestSelf = true;
                    if (mWaterTestSelf == true) {
                        requestTestCode = 4;
                        intent = new Intent(MobileDoctor_Manual_WaterProofTest.this,
                                MobileDoctor_Manual_WaterProofTest_Barometer.class);
                        startActivityForResult(intent, requestTestCode);
                    } else {
                        intent = new Intent();
                        intent.setClassName("com.sec.android.app.hwmoduletest",
                                "com.sec.android.app.hwmoduletest.BarometerWaterProofTest");
                        startActivity(intent);
                    }
                }
            }
        });
        // Filter for the power connect and disconnect actions; onResume registers
        // UsbConnectionReceiver with it.
        mUSBIntentFilter = new IntentFilter();
        mUSBIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        mUSBIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    }

    @SuppressLint("InlinedApi")
    public void makeWaterTestFoldFlipScreen() {

        if (isSupportFoldWaterProofModels()) {
            setContentView(R.layout.water_test_fold);
            mNewButtonLayout_fold = (LinearLayout) findViewById(R.id.new_button_layout_fold);
            // Hidden at first; newjigButtonVisibility shows it once both sides are selected.
            mNewButtonLayout_fold.setVisibility(View.INVISIBLE);
        } else { // flip default
            setContentView(R.layout.water_test_flip);
            mNewButtonLayout_flip = (LinearLayout) findViewById(R.id.new_button_layout_flip);
            mNewButtonLayout_flip.setVisibility(View.INVISIBLE);
        }

        mEachButton = (Button) findViewById(R.id.sidebyside_button);
        mBothButton = (Button) findViewById(R.id.alltogether_button);

        // Zeroed here, so a grid that never returns data still reports "0" readings from mOnClick
        // or onActivityResult.
        for (int i = 0; i < mMBarometer.length; i++) {
            mMBarometer[i] = "0";
        }

        for (int i = 0; i < mSBarometer.length; i++) {
            mSBarometer[i] = "0";
        }

        setResultPopupStyle(ResultPopupStyle.FAIL);
        // keep screen alive && ready
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        activityWaterProof = this;
        tv_result = (TextView) findViewById(R.id.tv_result);
        tv_explain = (TextView) findViewById(R.id.tv_expain);
        tv_explain.setText(getString(R.string.IDS_WRT_SELECT_SIDE));
        mTextRignt = (TextView) findViewById(R.id.txt_right);
        mTextLeft = (TextView) findViewById(R.id.txt_left);
        mTextTop = (TextView) findViewById(R.id.txt_top);
        mTextBottom = (TextView) findViewById(R.id.txt_bottom);

        // Fold models use left/right status buttons and flip models down/up. In both,
        // mRightUp_check is the main grid and mLeftDown_check the sub grid.
        if (isSupportFoldWaterProofModels()) {
            mLeftDown_check = (Button) findViewById(R.id.imageview_left_status);
            mRightUp_check = (Button) findViewById(R.id.imageview_right_status);
            mTextRignt.setText(R.string.IDS_WRT_FOLD_RIGHT);
            mTextLeft.setText(R.string.IDS_WRT_FOLD_LEFT);
            is_FOLD = true;
        } else {
            mLeftDown_check = (Button) findViewById(R.id.imageview_down_status);
            mRightUp_check = (Button) findViewById(R.id.imageview_up_status);
            mTextTop.setText(R.string.IDS_WRT_FLIP_TOP);
            mTextBottom.setText(R.string.IDS_WRT_FLIP_BOTTOM);
            is_FOLD = false;
        }

        mBtnStart = (Button) findViewById(R.id.btn_start);

        // Toggles the sub-grid side between the active and inactive pass drawables, then lets
        // newjigButtonVisibility decide which buttons to show.
        mLeftDown_check.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (selected_leftDown == false) { // unselected
                    Log.i(TAG, "selected fold Folder_left requestTestCode  = " + requestTestCode);
                    mLeftDown_check.setBackgroundResource(R.drawable.pass_active_t);
                    selected_leftDown = true;
                    newjigButtonVisibility(true);
                } else { // selected status
                    Log.i(TAG, "selected fold Folder_left requestTestCode  = " + requestTestCode);
                    mLeftDown_check.setBackgroundResource(R.drawable.pass_inactive_t);
                    selected_leftDown = false;
                    newjigButtonVisibility(false);
                }
            }
        });
        // Same toggle for the main-grid side. The boolean passed on is true for a select and false
        // for a deselect.
        mRightUp_check.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (selected_rightUp == false) { // unselected
                    Log.i(TAG, "selected fold Folder_right main requestTestCode  = " + requestTestCode);
                    mRightUp_check.setBackgroundResource(R.drawable.pass_active_t);
                    selected_rightUp = true;
                    newjigButtonVisibility(true);
                } else { // selected status
                    Log.i(TAG, "selected fold Folder_right main requestTestCode  = " + requestTestCode);
                    mRightUp_check.setBackgroundResource(R.drawable.pass_inactive_t);
                    selected_rightUp = false;
                    newjigButtonVisibility(false);
                }
            }
        });
        // Tests the device as one unit through the Blemlc Activity with request code 0, so the
        // return is handled by case 0 like a bMLC_BLE run.
        mBothButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MobileDoctor_Manual_WaterProofTest.this,
                        MobileDoctor_Manual_Waterproof_Blemlc.class);
                // start connect activity
                startActivityForResult(intent, 0);
            }
        });
        // Runs the sides one after the other. Request code 1 starts the main grid first, and case
        // 1 of onActivityResult launches the sub grid when main_result comes back as -1. If both
        // flags are not set, requestTestCode keeps its previous value and the intent carries no
        // side extras.
        mEachButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (selected_rightUp && selected_leftDown) {
                    requestTestCode = 1;

                }
                Intent intent = new Intent(MobileDoctor_Manual_WaterProofTest.this,
                        MobileDoctor_Manual_Waterproof_FoldFlip_Bmlc.class);
                if (requestTestCode == 1) {
                    Log.i(TAG, "intent mEachButton requestTestCode = " + requestTestCode +
                            " selected_rightUp = " + selected_rightUp + " is_FOLD = " + is_FOLD);
                    intent.putExtra("Folder_Main", selected_rightUp);
                    intent.putExtra("Fold_Flip", is_FOLD);
                    checkWaterProof = true;
                }
                startActivityForResult(intent, requestTestCode);
            }
        });
        // With no side selected it shows the select-side alert. Otherwise both sides give code 1
        // (main grid first), right/up alone gives code 2 with Folder_Main, and left/down alone
        // gives code 3 with Folder_Sub. Each of these intents also carries Fold_Flip set to
        // is_FOLD.
        mBtnStart.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.i(TAG, "start - Water Proof test features: ");
                if ((selected_leftDown || selected_rightUp) == false) { // none selected
                    unselectedDialog();
                } else {
                    if (selected_rightUp && selected_leftDown) {
                        requestTestCode = 1;

                    } else if (selected_rightUp && (selected_leftDown == false)) {
                        requestTestCode = 2;
                    } else if ((selected_rightUp == false) && selected_leftDown) {
                        requestTestCode = 3;
                    } else {
                        Log.i(TAG,
                                " else requestTestCode = " + requestTestCode + " selected_rightUp  = "
                                        + selected_rightUp + " selected_leftDown = "
                                        + selected_leftDown);
                    }

                    Log.i(TAG, "requestTestCode = " + requestTestCode + "selected_rightUp  = "
                            + selected_rightUp + " selected_leftDown = " + selected_leftDown);

                    Intent intent = new Intent(MobileDoctor_Manual_WaterProofTest.this,
                            MobileDoctor_Manual_Waterproof_FoldFlip_Bmlc.class);
                    if (requestTestCode == 1) {
                        Log.i(TAG, "intent Both requestTestCode = " + requestTestCode +
                                " selected_rightUp = " + selected_rightUp + " is_FOLD = " + is_FOLD);
                        // Case 1 always starts with the main grid; Folder_Main is true here
                        // because both sides are selected.
                        intent.putExtra("Folder_Main", selected_rightUp);
                        intent.putExtra("Fold_Flip", is_FOLD);
                        checkWaterProof = true;
                    } else if (requestTestCode == 2) {
                        Log.i(TAG, "intent Folder_Main requestTestCode  = " + requestTestCode +
                                " selected_rightUp = " + selected_rightUp + " is_FOLD = " + is_FOLD);
                        intent.putExtra("Folder_Main", selected_rightUp);
                        intent.putExtra("Fold_Flip", is_FOLD);
                        checkWaterProof = true;
                    } else if (requestTestCode == 3) {
                        Log.i(TAG, "before intent Folder_Sub requestTestCode  = " + requestTestCode +
                                " selected_leftDown = " + selected_leftDown + " is_FOLD = " + is_FOLD);
                        // The sub-only run is identified by the Folder_Sub extra, not by
                        // Folder_Main.
                        intent.putExtra("Folder_Sub", selected_leftDown);
                        intent.putExtra("Fold_Flip", is_FOLD);
                        checkWaterProof = true;
                    } else {
                        Log.i(TAG, "else requestTestCode  = " + requestTestCode);
                    }
                    startActivityForResult(intent, requestTestCode);
                }
            }
        });
        // Rebuilt here because this screen replaces makeWaterTestScreen for flip/fold models, and
        // onResume registers with this filter.
        mUSBIntentFilter = new IntentFilter();
        mUSBIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        mUSBIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    }

    /**
     * Shows the each/both layout and hides start only when both sides are selected and the caller
     * was a select click. Any deselect, or a single selection, restores start. E.g. select left,
     * then right: the second call sees both flags true with check true, so the pair appears.
     */
    private void newjigButtonVisibility(boolean check){
        if (selected_rightUp && selected_leftDown && check) { // 2nd selected status
            if (isSupportFoldWaterProofModels()) {
                mNewButtonLayout_fold.setVisibility(View.VISIBLE);
                Log.i(TAG, "mNewButtonLayout_fold");
            } else {
                mNewButtonLayout_flip.setVisibility(View.VISIBLE);
                Log.i(TAG, "mNewButtonLayout_flip");
            }
            mBtnStart.setVisibility(View.INVISIBLE);
            Log.i(TAG, "mBtnStart invisible");
        } else {
            if (isSupportFoldWaterProofModels()) {
                mNewButtonLayout_fold.setVisibility(View.INVISIBLE);
                Log.i(TAG, "mNewButtonLayout_fold invisible");
            } else {
                mNewButtonLayout_flip.setVisibility(View.INVISIBLE);
                Log.i(TAG, "mNewButtonLayout_flip invisible");
            }
            mBtnStart.setVisibility(View.VISIBLE);
            Log.i(TAG, "mBtnStart visible");
        }
    }

    /**
     * onSaveInstanceState also runs while a child test Activity covers this one, so bCheck is
     * normally 1 by the time that child returns.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        bCheck = 1;
        Log.i(TAG, "[onSaveInstanceState] bCheck : " + bCheck);
    }

    /**
     * Alert asking for a side; the isFinishing check keeps a dialog from being shown on an
     * Activity that is closing.
     */
    private void unselectedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("select side").setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.i(TAG, "select side ");
                    }
                });
        if (!this.isFinishing()) {
            AlertDialog waterProofAlert = builder.create();
            waterProofAlert.setTitle("Alert");
            waterProofAlert.show();
        }
    }

    /**
     * After the base handling, installs a fresh handler. It posts message 1 (evaluate) after 500
     * ms when the Activity came back or a test was started, and message 0 (Null) otherwise.
     * onActivityResult runs before onResume, so the delayed evaluation sees the fields it has just
     * set. It also registers the power receiver once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (handleOnResume())
            return;
        Log.i(TAG, "[onResume] bCheck : " + bCheck);
        mMenuHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Nothing has been started yet, so only the result label is reset.
                if (msg.what == 0) {
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Null");
                } else if (msg.what == 1) {
                    Log.i(TAG, "[onResume] msg.what = 1 ");
                    // bMLC_BLE and flip/fold models use the flags set by onActivityResult instead
                    // of rereading history. A pass reports and closes; Fail appears only when the
                    // Activity came back and a test was started; otherwise Null.
                    if (bMLC_BLE || bMLC_BLE_FLIP) {
                        if (bMLC_BLE_Result) {
                            tv_result.setText(getString(R.string.IDS_RESULT) + " : Pass");
                            mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                            sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                                    .putString("EXPIRE", expireDate)
                                    .putString("LLEAK", lleak)
                                    .putString("SLEAK", sleak).putString("HISTORY", history_data)
                                    .putString("barometer[0]", mBarometer[0])
                                    .putString("barometer[6]", mBarometer[1])
                                    .putString("barometer[10]", mBarometer[2])
                                    .putString("barometer[15]", mBarometer[3])
                                    .putString("barometer[16]", mBarometer[4])
                                    .putString("barometer[25]", mBarometer[5]));
                            // The BLE value is the text form of bMLC_BLE, so it reads "false" when
                            // a flip/fold model reaches this branch.
                            sendDiagMessage(new GDNotiBundle("TEST_BLE_WARTER_RESULT").putString("BLE",
                                    String.valueOf(bMLC_BLE)));

                            setGdResult(ResultType.PASS, expireDate, lleak, sleak);
                            Log.i(TAG, "[total count] pass");

                            String result = "WaterProofTest||" + mTotalResult;
                            finish();
                            Log.i(TAG, "data " + result);
                        } else if (bCheck != 0 && checkWaterProof) {
                            tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                            tv_result.setTextColor(Color.RED);
                        } else {
                            tv_result.setText(getString(R.string.IDS_RESULT) + " : Null");
                        }
                    } else {
                        // Barometer path: rereads the history and shows Pass and closes, shows a
                        // no-history message in a smaller font, or shows Fail with an explanation
                        // in blue.
                        if (checkWaterProof == true) {
                            Log.i(TAG, "checkWaterProof 1");
                            if (getWaterProofTestHistory()) {
                                // leakage test
                                if ((checkWaterProof == true) && (history_data.contentEquals("NoHistory") == false)
                                        && (resultLeak() == true) == true) {
                                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Pass");
                                    // Passed, then Pass
                                    mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&"
                                            + history_data;
                                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate)
                                            .putString("LLEAK", lleak)
                                            .putString("SLEAK", sleak).putString("HISTORY", history_data));
                                    setGdResult(ResultType.PASS, expireDate, lleak, sleak);
                                    Log.i(TAG, "[total count] pass");

                                    String result = "WaterProofTest||" + mTotalResult;
                                    finish();
                                    Log.i(TAG, "data " + result);
                                } else if ((checkWaterProof == true)
                                        && (history_data.contentEquals("NoHistory") == true)) {
                                    Log.i(TAG, "no history");
                                    tv_result.setText(getString(R.string.IDS_RESULT) + " : "
                                            + getString(R.string.IDS_REPAIR_NO_WATER_TEST_HISTORY));
                                    tv_result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                                } else {
                                    Log.i(TAG, "fail");
                                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                                    tv_result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                                    tv_result.setTextColor(Color.RED);
                                    tv_explain.setText(getString(R.string.IDS_REPAIR_WATER_TEST_FAIL));
                                    tv_explain.setTextColor(Color.BLUE);
                                }

                            } else {
                                // A false return from getWaterProofTestHistory means no usable
                                // history, so the label falls back to Null in the default size and
                                // colour.
                                Log.i(TAG, "checkWaterProof 2");
                                tv_result.setText(getString(R.string.IDS_RESULT) + " : Null");
                                tv_result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                                tv_result.setTextColor(Color.BLACK);
                                tv_explain.setText(getString(R.string.IDS_REPAIR_NO_WATER_TEST_HISTORY));
                                tv_explain.setText("");
                            }
                        } else {
                            Log.i(TAG, "checkWaterProof 0");
                            tv_result.setText(getString(R.string.IDS_RESULT) + " : Null");
                            tv_result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                            tv_result.setTextColor(Color.BLACK);
                            tv_explain.setText("");
                        }
                    }
                }
            }
        };
        // The history reload is skipped only for plain bMLC_BLE models. Its return value is
        // ignored, but it refreshes the fields that the handler reads 500 ms later.
        if (bCheck != 0 || (checkWaterProof == true)) {
            if (!bMLC_BLE || bMLC_BLE_FLIP) {
                getWaterProofTestHistory();
            }
            mMenuHandler.sendEmptyMessageDelayed(1, 500);
        } else {
            mMenuHandler.sendEmptyMessageDelayed(0, 500);
        }
        // Registers once; onDestroy clears the flag when it unregisters. On Android O and later
        // the registration also passes a flags argument.
        if (!mIsRegistered) {
            mIsRegistered = true;
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                registerReceiver(UsbConnectionReceiver, mUSBIntentFilter, 2);
            } else {
                registerReceiver(UsbConnectionReceiver, mUSBIntentFilter);
            }
        }
    }

    /**
     * Turns the first line of the NV file into "true", "false" or "NSNV". "NS" (missing file or
     * read error), an empty line and lines of 9 or fewer characters give "NSNV"; otherwise the
     * character at index 8 decides, with "P" giving "true". E.g. a 12-character line with P at
     * index 8 gives "true". Callers only compare against "true", so "false" and "NSNV" act the
     * same there.
     */
    public static String isWRTNVsupport() {
        String wrt = "NS";
        String wrtReultNV;
        String wrtNV;
        Log.i(TAG, "isWRTNVsupport()");
        wrtReultNV = WRT_nv_Read();
        try {
            if (wrtReultNV.equals("NS")) {
                wrt = "NS";
                return wrt + "NV"; // for NS case
            }
            else if (wrtReultNV != null) {
                Log.i(TAG, "wrt : " + wrtReultNV);
            }
            if (wrtReultNV != "NS" && wrtReultNV.length() > 9) {
                // substring(8, 9) takes exactly one character, the ninth.
                wrtNV = wrtReultNV.substring(8, 9);
                Log.i(TAG, "wrtNV : " + wrtNV);
                if (wrtNV.equals("P")) {
                    Log.i(TAG, "true " + wrtNV);
                    wrt = "true";
                    return wrt;
                } else {
                    Log.i(TAG, "false " + wrtNV);
                    wrt = "false";
                    return wrt;
                }
            } else {
                Log.i(TAG, "Not support ");
                wrt = "NS";
                return wrt + "NV";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Exception Not support ");
            wrt = "NS";
            return wrt + "NV";
        }
    }

    /**
     * Returns the trimmed first line of the NV file, "" for an empty file, or "NS" when the file
     * is missing or reading throws; it never returns null.
     */
    public static String WRT_nv_Read() {
        String wrt = "NS";
        Log.i(TAG, "WRT_nv_Read()");
        try {
            File recordFile = new File("/efs/FactoryApp/svc_cal_nv");
            if (recordFile.exists()) {
                BufferedReader recordFileReader = new BufferedReader(new FileReader(recordFile));
                wrt = recordFileReader.readLine();
                if (wrt == null) {
                    wrt = "";
                } else {
                    wrt = wrt.trim();
                }
                Log.i(TAG, "WRT_nv_Read WRT : " + wrt);
                recordFileReader.close();

            } else {
                wrt = "NS";
                Log.i(TAG, "WRT_nv_Read WRT : " + wrt);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "WRT_nv_Read READ_WRT FAIL : " + "NS");
            wrt = "NS";
        }

        return wrt;
    }

    /**
     * Copies the child's extras into the shared fields, then handles the outcome by request code:
     * 4 and 0 are single-unit runs, 1 is both grids, 2 main only and 3 sub only. main_result and
     * sub_result default to 0. Under RESULT_OK a -1 counts as that grid passing; under failure a
     * -2 stores the returned data for that grid, and other values store nothing per grid.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "waterproof [resultCode] - " + resultCode + " [requestCode] - "
                + requestCode);
        // Only the five-argument setGdResult reports tLeak, and it receives "0.0" from here on.
        tLeak = "0.0";

        lleak = data.getExtras().getString("lleak");
        sleak = data.getExtras().getString("sleak");

        history_data = data.getExtras().getString("history_data");
        expireDate = data.getExtras().getString("expireDate");
        int mainresult = data.getExtras().getInt("main_result", 0);
        int subresult = data.getExtras().getInt("sub_result", 0);
        mBarometer[0] = data.getExtras().getString("barometer[0]");
        mBarometer[1] = data.getExtras().getString("barometer[6]");
        mBarometer[2] = data.getExtras().getString("barometer[10]");
        mBarometer[3] = data.getExtras().getString("barometer[15]");
        mBarometer[4] = data.getExtras().getString("barometer[16]");
        mBarometer[5] = data.getExtras().getString("barometer[25]");

        // Cleared before the switch, so only a passing case 4 or 0 leaves it true for onResume's
        // handler.
        bMLC_BLE_Result = false;

        Log.i(TAG, "lleak " + lleak);
        Log.i(TAG, "sleak " + sleak);
        Log.i(TAG, "history_data " + history_data);
        Log.i(TAG, "expireDate " + expireDate);
        Log.i(TAG, "mainResult " + mainresult);
        Log.i(TAG, "subResult " + subresult);


        switch (requestCode) {
            // Self barometer test. A pass reports all six readings plus tLeak through the
            // five-argument setGdResult, clears both selections and closes. A failure only updates
            // the label, leaving the fail button to report.
            case 4: // barometer self test
                String result4;
                if (resultCode == RESULT_OK) {
                    mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                    result4 = "WaterProofTest||" + mTotalResult;
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                            .putString("EXPIRE", expireDate)
                            .putString("LLEAK", lleak)
                            .putString("SLEAK", sleak)
                            .putString("HISTORY", history_data)
                            .putString("barometer[0]", mBarometer[0])
                            .putString("barometer[6]", mBarometer[1])
                            .putString("barometer[10]", mBarometer[2])
                            .putString("barometer[15]", mBarometer[3])
                            .putString("barometer[16]", mBarometer[4])
                            .putString("barometer[25]", mBarometer[5]));

                    setGdResult(ResultType.PASS, expireDate, lleak, sleak, tLeak);
                    Log.i(TAG, "onActivityResult 0 [total count] pass");
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : pass");
                    tv_result.setTextColor(Color.BLUE);
                    bMLC_BLE_Result = true;

                    selected_leftDown = false;
                    selected_rightUp = false;

                    finish();
                } else { // has been tested and failed
                    mTotalResult = "fail" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                    result4 = "WaterProofTest||" + mTotalResult;
                    Log.i(TAG, "[total count] fail");
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                    tv_result.setTextColor(Color.RED);
                    bMLC_BLE_Result = false;
                }
                Log.i(TAG, "data4Ble 1 " + result4);
                break;

            // Sub grid only. A pass reports the sub grid as PASS with the returned values and the
            // main grid as USKIP with the stored main fields, which keep their defaults unless an
            // earlier run stored main data. A failure with sub_result -2 keeps the returned data
            // in the s* fields for the fail button.
            case 3: // only Sub Grid starts
                if (resultCode == RESULT_OK) {
                    bMLC_BLE_SUB_RESULT = "pass";
                    if (isSupportFlipWaterProofModels()) {
                        sendDiagMessage(new GDNotiBundle("TEST_FLIP_RESULT").putString("FLIP",
                                String.valueOf(isSupportFlipWaterProofModels())));
                    } else {
                        sendDiagMessage(new GDNotiBundle("TEST_FOLD_RESULT").putString("FOLD",
                                String.valueOf(isSupportFoldWaterProofModels())));
                    }
                    mSBarometer[0] = mBarometer[0];
                    mSBarometer[1] = mBarometer[1];
                    mSBarometer[2] = mBarometer[2];
                    mSBarometer[3] = mBarometer[3];
                    mSBarometer[4] = mBarometer[4];
                    mSBarometer[5] = mBarometer[5];

                    sendDiagMessage(new GDNotiBundle("TEST_SUB_RESULT")
                            .putString("SEXPIRE", expireDate)
                            .putString("SLLEAK", lleak)
                            .putString("SSLEAK", sleak)
                            .putString("SHISTORY", history_data)
                            .putString("Sbarometer[0]", mSBarometer[0])
                            .putString("Sbarometer[6]", mSBarometer[1])
                            .putString("Sbarometer[10]", mSBarometer[2])
                            .putString("Sbarometer[15]", mSBarometer[3])
                            .putString("Sbarometer[16]", mSBarometer[4])
                            .putString("Sbarometer[25]", mSBarometer[5]));

                    // The first ResultType is the overall result; the second and sixth arguments
                    // are the main and sub grid results that go into the value text.
                    setGdResult(ResultType.PASS, Defines.ResultType.USKIP, mexpireDate,
                            mlleak, msleak, ResultType.PASS, expireDate, lleak, sleak);
                    Log.i(TAG, "onActivityResult 3 [total count] pass");
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : pass");
                    tv_result.setTextColor(Color.BLUE);

                    selected_leftDown = false;

                    finish();
                } else { // has been tested and failed
                    if (subresult == -2) {
                        sexpireDate = expireDate;
                        slleak = lleak;
                        ssleak = sleak;
                        shistory_data = history_data;
                        mSBarometer[0] = mBarometer[0];
                        mSBarometer[1] = mBarometer[1];
                        mSBarometer[2] = mBarometer[2];
                        mSBarometer[3] = mBarometer[3];
                        mSBarometer[4] = mBarometer[4];
                        mSBarometer[5] = mBarometer[5];
                        mLeftDown_check.setBackgroundResource(R.drawable.fail_active_t);
                    } else {
                        Log.i(TAG, "sub = " + subresult);
                    }
                    mTotalResult = "fail" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                    Log.i(TAG, "[total count] fail");
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                    tv_result.setTextColor(Color.RED);
                    mLeftDown_check.setBackgroundResource(R.drawable.fail_active_t);
                }
                String result = "WaterProofTest||" + mTotalResult;
                Log.i(TAG, "data4Ble 1 " + result);
                break;

            // Main grid only, mirroring case 3. A pass reports the main grid as PASS and the sub
            // grid as USKIP with the s* fields. A failure with main_result -2 stores the m* fields
            // and paints the main toggle with the fail drawable.
            case 2: //only Main Grid start
                Log.i(TAG, "[requestCode] - " + requestCode);
                if (resultCode == RESULT_OK) { // success
                    bMLC_BLE_MAIN_RESULT = "pass";
                    selected_leftDown = false;
                    selected_rightUp = false;
                    if (isSupportFlipWaterProofModels()) {
                        sendDiagMessage(new GDNotiBundle("TEST_FLIP_RESULT").putString("FLIP",
                                String.valueOf(isSupportFlipWaterProofModels())));
                    } else {
                        sendDiagMessage(new GDNotiBundle("TEST_FOLD_RESULT").putString("FOLD",
                                String.valueOf(isSupportFoldWaterProofModels())));
                    }

                    mMBarometer[0] = mBarometer[0];
                    mMBarometer[1] = mBarometer[1];
                    mMBarometer[2] = mBarometer[2];
                    mMBarometer[3] = mBarometer[3];
                    mMBarometer[4] = mBarometer[4];
                    mMBarometer[5] = mBarometer[5];

                    sendDiagMessage(new GDNotiBundle("TEST_MAIN_RESULT")
                            .putString("MEXPIRE", expireDate)
                            .putString("MLLEAK", lleak)
                            .putString("MSLEAK", sleak)
                            .putString("MHISTORY", history_data)
                            .putString("Mbarometer[0]", mMBarometer[0])
                            .putString("Mbarometer[6]", mMBarometer[1])
                            .putString("Mbarometer[10]", mMBarometer[2])
                            .putString("Mbarometer[15]", mMBarometer[3])
                            .putString("Mbarometer[16]", mMBarometer[4])
                            .putString("Mbarometer[25]", mMBarometer[5]));

                    // The sub grid is reported as USKIP with the s* fields, which keep their
                    // "null"/"0.0" defaults unless an earlier run stored sub data.
                    setGdResult(ResultType.PASS, ResultType.PASS, expireDate,
                            lleak, sleak, ResultType.USKIP, sexpireDate, slleak, ssleak);
                    Log.i(TAG, "onActivityResult 2 [total count] pass");
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : pass");
                    tv_result.setTextColor(Color.BLUE);
                    finish();
                } else { // has been tested and failed
                    if (mainresult == -2) {
                        mexpireDate = expireDate;
                        mlleak = lleak;
                        msleak = sleak;
                        mhistory_data = history_data;
                        mMBarometer[0] = mBarometer[0];
                        mMBarometer[1] = mBarometer[1];
                        mMBarometer[2] = mBarometer[2];
                        mMBarometer[3] = mBarometer[3];
                        mMBarometer[4] = mBarometer[4];
                        mMBarometer[5] = mBarometer[5];
                        mRightUp_check.setBackgroundResource(R.drawable.fail_active_t);
                    } else {
                        Log.i(TAG, "main = " + mainresult);
                    }
                    mTotalResult = "fail" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                    Log.i(TAG, "[total count] fail");
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                    tv_result.setTextColor(Color.RED);
                }
                String result2 = "WaterProofTest||" + mTotalResult;
                Log.i(TAG, "data4Ble 1 " + result2);
                break;

            // Both grids run in sequence under one request code. The first return, with
            // main_result -1, stores the main data and launches the sub grid; the second, with
            // sub_result -1, stores the sub data. Only when both per-grid flags read "pass" is a
            // combined PASS reported and the Activity closed. A failing return stores whichever
            // grid came back -2 and shows Fail.
            case 1: // both grid start
                Log.i(TAG, "[requestCode] - " + requestCode);
                if (resultCode == RESULT_OK) { // success
                    mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                    if (mainresult == -1) {
                        Log.i(TAG, "mainResult = " + mainresult);
                        bMLC_BLE_MAIN_RESULT = "pass";
                        Log.i(TAG, "bMLC_BLE_MAIN_RESULT = " + bMLC_BLE_MAIN_RESULT);
                        mexpireDate = expireDate;
                        mlleak = lleak;
                        msleak = sleak;
                        mhistory_data = history_data;
                        mMBarometer[0] = mBarometer[0];
                        mMBarometer[1] = mBarometer[1];
                        mMBarometer[2] = mBarometer[2];
                        mMBarometer[3] = mBarometer[3];
                        mMBarometer[4] = mBarometer[4];
                        mMBarometer[5] = mBarometer[5];
                        // main grid passed, continue with the sub grid
                        Intent subIntent = new Intent(MobileDoctor_Manual_WaterProofTest.this,
                                MobileDoctor_Manual_Waterproof_FoldFlip_Bmlc.class);
                        subIntent.putExtra("Folder_Sub", selected_leftDown);
                        subIntent.putExtra("Fold_Flip", is_FOLD);
                        // Reuses requestTestCode, which is 1 here, so the sub-grid return also
                        // lands in case 1.
                        startActivityForResult(subIntent, requestTestCode);
                    } else if (subresult == -1) {
                        Log.i(TAG, "subResult = " + subresult);
                        bMLC_BLE_SUB_RESULT = "pass";
                        Log.i(TAG, "bMLC_BLE_SUB_RESULT = " + bMLC_BLE_SUB_RESULT);
                        sexpireDate = expireDate;
                        slleak = lleak;
                        ssleak = sleak;
                        shistory_data = history_data;
                        mSBarometer[0] = mBarometer[0];
                        mSBarometer[1] = mBarometer[1];
                        mSBarometer[2] = mBarometer[2];
                        mSBarometer[3] = mBarometer[3];
                        mSBarometer[4] = mBarometer[4];
                        mSBarometer[5] = mBarometer[5];
                    } else {
                        Log.i(TAG, "both else ");
                        Log.i(TAG, "bMLC_BLE_MAIN_RESULT = " + bMLC_BLE_MAIN_RESULT);
                        Log.i(TAG, "bMLC_BLE_SUB_RESULT = " + bMLC_BLE_SUB_RESULT);
                    }
                    // After the first return only the main flag reads "pass", so nothing is
                    // reported yet; e.g. main -1 on the first return and sub -1 on the second
                    // makes both flags "pass" on the second.
                    if (bMLC_BLE_MAIN_RESULT.contentEquals("pass") && bMLC_BLE_SUB_RESULT.contentEquals("pass")) {
                        tv_result.setText(getString(R.string.IDS_RESULT) + " : pass");
                        tv_result.setTextColor(Color.BLUE);
                        selected_leftDown = false;
                        selected_rightUp = false;
                        if (isSupportFlipWaterProofModels()) {
                            sendDiagMessage(new GDNotiBundle("TEST_FLIP_RESULT").putString("FLIP",
                                    String.valueOf(isSupportFlipWaterProofModels())));
                        } else {
                            sendDiagMessage(new GDNotiBundle("TEST_FOLD_RESULT").putString("FOLD",
                                    String.valueOf(isSupportFoldWaterProofModels())));
                        }
                        sendDiagMessage(new GDNotiBundle("TEST_MAIN_RESULT")
                                .putString("MEXPIRE", mexpireDate)
                                .putString("MLLEAK", mlleak)
                                .putString("MSLEAK", msleak)
                                .putString("MHISTORY", mhistory_data)
                                .putString("Mbarometer[0]", mMBarometer[0])
                                .putString("Mbarometer[6]", mMBarometer[1])
                                .putString("Mbarometer[10]", mMBarometer[2])
                                .putString("Mbarometer[15]", mMBarometer[3])
                                .putString("Mbarometer[16]", mMBarometer[4])
                                .putString("Mbarometer[25]", mMBarometer[5]));
                        sendDiagMessage(new GDNotiBundle("TEST_SUB_RESULT")
                                .putString("SEXPIRE", sexpireDate)
                                .putString("SLLEAK", slleak)
                                .putString("SSLEAK", ssleak)
                                .putString("SHISTORY", shistory_data)
                                .putString("Sbarometer[0]", mSBarometer[0])
                                .putString("Sbarometer[6]", mSBarometer[1])
                                .putString("Sbarometer[10]", mSBarometer[2])
                                .putString("Sbarometer[15]", mSBarometer[3])
                                .putString("Sbarometer[16]", mSBarometer[4])
                                .putString("Sbarometer[25]", mSBarometer[5]));

                        setGdResult(ResultType.PASS, ResultType.PASS, mexpireDate,
                                mlleak, msleak, ResultType.PASS, sexpireDate, slleak, ssleak);
                        Log.i(TAG, "onActivityResult 1 [total count] pass");
                        finish();
                    } else {
                        Log.i(TAG, "bMLC_BLE_MAIN_RESULT = " + bMLC_BLE_MAIN_RESULT +
                                "bMLC_BLE_SUB_RESULT = " + bMLC_BLE_SUB_RESULT);
                    }
                } else { // has been tested and failed

                    // Main is checked first, so if a return carried -2 for both grids only the
                    // main data would be stored.
                    if (mainresult == -2) {
                        mexpireDate = expireDate;
                        mlleak = lleak;
                        msleak = sleak;
                        mhistory_data = history_data;
                        mMBarometer[0] = mBarometer[0];
                        mMBarometer[1] = mBarometer[1];
                        mMBarometer[2] = mBarometer[2];
                        mMBarometer[3] = mBarometer[3];
                        mMBarometer[4] = mBarometer[4];
                        mMBarometer[5] = mBarometer[5];
                        mRightUp_check.setBackgroundResource(R.drawable.fail_active_t);
                    } else if (subresult == -2) {
                        sexpireDate = expireDate;
                        slleak = lleak;
                        ssleak = sleak;
                        shistory_data = history_data;
                        mSBarometer[0] = mBarometer[0];
                        mSBarometer[1] = mBarometer[1];
                        mSBarometer[2] = mBarometer[2];
                        mSBarometer[3] = mBarometer[3];
                        mSBarometer[4] = mBarometer[4];
                        mSBarometer[5] = mBarometer[5];
                        mLeftDown_check.setBackgroundResource(R.drawable.fail_active_t);
                    } else {
                        Log.i(TAG, "No Test");
                        Log.i(TAG, "main = " + mainresult);
                        Log.i(TAG, "sub = " + subresult);
                    }
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                    tv_result.setTextColor(Color.RED);
                }
                break;

            // Single-unit bMLC_BLE run, also started by the both button on flip/fold screens. A
            // pass sends the readings and a TEST_BLE_WARTER_RESULT bundle and sets bMLC_BLE_Result
            // for onResume's handler.
            case 0: // bMLC_BLE
                String result0;
                if (resultCode == RESULT_OK) {
                    mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                    result0 = "WaterProofTest||" + mTotalResult;
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                            .putString("EXPIRE", expireDate)
                            .putString("LLEAK", lleak)
                            .putString("SLEAK", sleak)
                            .putString("HISTORY", history_data)
                            .putString("barometer[0]", mBarometer[0])
                            .putString("barometer[6]", mBarometer[1])
                            .putString("barometer[10]", mBarometer[2])
                            .putString("barometer[15]", mBarometer[3])
                            .putString("barometer[16]", mBarometer[4])
                            .putString("barometer[25]", mBarometer[5]));
                    sendDiagMessage(new GDNotiBundle("TEST_BLE_WARTER_RESULT").putString("BLE",
                            String.valueOf(bMLC_BLE)));

                    setGdResult(ResultType.PASS, expireDate, lleak, sleak);
                    Log.i(TAG, "onActivityResult 0 [total count] pass");
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : pass");
                    tv_result.setTextColor(Color.BLUE);
                    bMLC_BLE_Result = true;

                    finish();
                } else { // has been tested and failed
                    mTotalResult = "fail" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                    result0 = "WaterProofTest||" + mTotalResult;
                    Log.i(TAG, "[total count] fail");
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                    tv_result.setTextColor(Color.RED);
                    bMLC_BLE_Result = false;
                }
                Log.i(TAG, "data4Ble 1 " + result0);
                break;
        }
    }

    @Override
    public void mOnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_skip:
                sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate)
                        .putString("LLEAK", lleak)
                        .putString("SLEAK", sleak).putString("HISTORY", history_data));
                mTotalResult = "skip" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                setGdResult(ResultType.USKIP, expireDate, lleak, sleak);
                Log.i(TAG, "[total count] Skip");
                break;
            case R.id.btn_pass:
                sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate)
                        .putString("LLEAK", lleak)
                        .putString("SLEAK", sleak).putString("HISTORY", history_data));
                mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                setGdResult(ResultType.PASS, expireDate, lleak, sleak);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                mTotalResult = "fail" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                // bMLC_BLE models also send the six readings and use the five-argument report with
                // tLeak.
                if (bMLC_BLE == true) {
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate)
                            .putString("LLEAK", lleak)
                            .putString("SLEAK", sleak).putString("HISTORY", history_data));

                    sendDiagMessage(new GDNotiBundle("TEST_BLE_WARTER_RESULT").putString("BLE",
                            String.valueOf(bMLC_BLE)).putString("barometer[0]", mBarometer[0])
                            .putString("barometer[6]", mBarometer[1]).putString("barometer[10]", mBarometer[2])
                            .putString("barometer[15]", mBarometer[3]).putString("barometer[16]", mBarometer[4])
                            .putString("barometer[25]", mBarometer[5]));
                    Log.i(TAG, "mOnClick expireDate = " + expireDate + " lleak = " + lleak + "sleak = "
                            + sleak + "tleak = " + tLeak);
                    setGdResult(ResultType.FAIL, expireDate, lleak, sleak, tLeak);
                } else if (bMLC_BLE_FLIP == true) {
                    // Each flip/fold case sends the stored per-grid fields, so a grid that never
                    // stored data reports its "null"/"0.0" defaults and "0" readings.
                    if (requestTestCode == 1) { // both
                        if (isSupportFlipWaterProofModels()) {
                            sendDiagMessage(new GDNotiBundle("TEST_FLIP_RESULT").putString("FLIP",
                                    String.valueOf(isSupportFlipWaterProofModels())));
                        } else {
                            sendDiagMessage(new GDNotiBundle("TEST_FOLD_RESULT").putString("FOLD",
                                    String.valueOf(isSupportFoldWaterProofModels())));
                        }
                        sendDiagMessage(new GDNotiBundle("TEST_MAIN_RESULT").putString("MEXPIRE",
                                mexpireDate).putString("MLLEAK", mlleak).putString("MSLEAK", msleak)
                                .putString("MHISTORY", mhistory_data)
                                .putString("Mbarometer[0]", mMBarometer[0])
                                .putString("Mbarometer[6]", mMBarometer[1])
                                .putString("Mbarometer[10]", mMBarometer[2])
                                .putString("Mbarometer[15]", mMBarometer[3])
                                .putString("Mbarometer[16]", mMBarometer[4])
                                .putString("Mbarometer[25]", mMBarometer[5]));

                        sendDiagMessage(new GDNotiBundle("TEST_SUB_RESULT").putString("SEXPIRE",
                                sexpireDate).putString("SLLEAK", slleak).putString("SSLEAK", ssleak)
                                .putString("SHISTORY", shistory_data)
                                .putString("Sbarometer[0]", mSBarometer[0])
                                .putString("Sbarometer[6]", mSBarometer[1])
                                .putString("Sbarometer[10]", mSBarometer[2])
                                .putString("Sbarometer[15]", mSBarometer[3])
                                .putString("Sbarometer[16]", mSBarometer[4])
                                .putString("Sbarometer[25]", mSBarometer[5]));

                        Log.i(TAG, "Both mOnClick mexpireDate = " + mexpireDate + " mlleak = " + mlleak
                                + " msleak = " + msleak + " mhistory_data = " + mhistory_data);

                        Log.i(TAG, "Both mOnClick sexpireDate = " + sexpireDate + " slleak = " + slleak
                                + " ssleak = " + ssleak + " shistory_data = " + shistory_data);
                    } else if (requestTestCode == 2) { // main grid only
                        if (isSupportFlipWaterProofModels()) {
                            sendDiagMessage(new GDNotiBundle("TEST_FLIP_RESULT").putString("FLIP",
                                    String.valueOf(isSupportFlipWaterProofModels())));
                        } else {
                            sendDiagMessage(new GDNotiBundle("TEST_FOLD_RESULT").putString("FOLD",
                                    String.valueOf(isSupportFoldWaterProofModels())));
                        }
                        sendDiagMessage(new GDNotiBundle("TEST_MAIN_RESULT").putString("MEXPIRE",
                                mexpireDate).putString("MLLEAK", mlleak).putString("MSLEAK", msleak)
                                .putString("MHISTORY", mhistory_data)
                                .putString("Mbarometer[0]", mMBarometer[0])
                                .putString("Mbarometer[6]", mMBarometer[1])
                                .putString("Mbarometer[10]", mMBarometer[2])
                                .putString("Mbarometer[15]", mMBarometer[3])
                                .putString("Mbarometer[16]", mMBarometer[4])
                                .putString("Mbarometer[25]", mMBarometer[5]));
                        Log.i(TAG, "Main mOnClick mexpireDate = " + mexpireDate + " mlleak = " + mlleak
                                + " msleak = " + msleak + " mhistory_data = " + mhistory_data);
                    } else if (requestTestCode == 3) { // sub grid only
                        if (isSupportFlipWaterProofModels()) {
                            sendDiagMessage(new GDNotiBundle("TEST_FLIP_RESULT").putString("FLIP",
                                    String.valueOf(isSupportFlipWaterProofModels())));
                        } else {
                            sendDiagMessage(new GDNotiBundle("TEST_FOLD_RESULT").putString("FOLD",
                                    String.valueOf(isSupportFoldWaterProofModels())));
                        }
                        sendDiagMessage(new GDNotiBundle("TEST_SUB_RESULT").putString("SEXPIRE",
                                sexpireDate).putString("SLLEAK", slleak).putString("SSLEAK", ssleak)
                                .putString("SHISTORY", shistory_data)
                                .putString("Sbarometer[0]", mSBarometer[0])
                                .putString("Sbarometer[6]", mSBarometer[1])
                                .putString("Sbarometer[10]", mSBarometer[2])
                                .putString("Sbarometer[15]", mSBarometer[3])
                                .putString("Sbarometer[16]", mSBarometer[4])
                                .putString("Sbarometer[25]", mSBarometer[5]));
                        Log.i(TAG, "Main mOnClick sexpireDate = " + sexpireDate + " slleak = " + slleak
                                + " ssleak = " + ssleak + " shistory_data = " + shistory_data);
                    } else {
                        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate)
                                .putString("LLEAK", lleak)
                                .putString("SLEAK", sleak).putString("HISTORY", history_data)
                                .putString("barometer[0]", mBarometer[0])
                                .putString("barometer[6]", mBarometer[1])
                                .putString("barometer[10]", mBarometer[2])
                                .putString("barometer[15]", mBarometer[3])
                                .putString("barometer[16]", mBarometer[4])
                                .putString("barometer[25]", mBarometer[5]));
                    }
                    Log.i(TAG, "bMLC_BLE_FLIP fail requestTestCode = " + requestTestCode);
                    // A sub-grid-only run reports the main grid as user-skipped and the sub grid
                    // as FAIL; otherwise the main grid is FAIL and the sub grid user-skipped.
                    setGdResult(ResultType.FAIL, requestTestCode == 3 ? ResultType.USKIP : ResultType.FAIL, mexpireDate, mlleak, msleak,
                            requestTestCode == 3 ? ResultType.FAIL : ResultType.USKIP, sexpireDate, slleak, ssleak);
                } else {
                    // Plain barometer models report only expire, lleak and sleak.
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate)
                            .putString("LLEAK", lleak)
                            .putString("SLEAK", sleak).putString("HISTORY", history_data));
                    setGdResult(ResultType.FAIL, expireDate, lleak, sleak);
                }
                Log.i(TAG, "[total count] fail");
                break;
            default:
                super.mOnClick(view);
                break;
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and app-switch keys refresh the history for plain barometer models. The key still
        // goes to the base class, so its default handling is unchanged.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH:
                Log.i(TAG, "onKeyDown : KEYCODE_MENU");
                if (bMLC_BLE == false && bMLC_BLE_FLIP == false) {
                    Log.i(TAG, "onKeyDown : KEYCODE_MENU bMLC_BLE == false && bMLC_BLE_FLIP == false");
                    getWaterProofTestHistory();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dismisses and clears the shared dialog, so a later startLoading creates a new one; when no
     * dialog is tracked it does nothing.
     */
    public void endLoading() {

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

    }

    /**
     * Decides pass or fail from the leak percentages of history_data, so getWaterProofTestHistory
     * must run first. A self-test history is judged by its comma-separated field count: 8 fields
     * need getLLeak_2 in (-15, 6], 13 need getLLeak in (-30, 16], and 23 also need getSLeak in
     * (-30, 12]. Other counts, a null history or any exception give false. The HWTest path applies
     * the 23-field limits whatever the count, and the -100 sentinel always fails.
     */
    public boolean resultLeak() {
        float l_leak, s_leak;

        // self water test history
        if (mWaterTestSelf == true) {
            try {
                if (history_data != null) {
                    String[] temp_history = history_data.split(",");

                    // Estimate History
                    if (temp_history.length == 8) {
                        Log.i(TAG, "temp_history.length == 8");
                        l_leak = getLLeak_2();
                        Log.i(TAG, "resultLeak getLLeak_2() = " + l_leak);
                        // E.g. s0 = 1020, s3 = 1000 and s7 = 1001 give 1/20*100 = 5, which passes;
                        // s7 = 1003 gives 15 and fails.
                        if ((l_leak > -15) && (l_leak <= 6)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                    // Without Sub Grid Status
                    if (temp_history.length == 13) {
                        Log.i(TAG, "temp_history.length == 13");
                        l_leak = getLLeak();
                        Log.i(TAG, "resultLeak getLLeak() = " + l_leak);
                        // E.g. s0 = 1020, s3 = 1000 and s12 = 1002 give 10%, which is inside the
                        // range; s12 = 1004 gives 20% and fails.
                        if ((l_leak > -30) && (l_leak <= 16)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                    // Sub Grid Status
                    else if (temp_history.length == 23) {
                        Log.i(TAG, "temp_history.length == 23");
                        l_leak = getLLeak();
                        s_leak = getSLeak();
                        Log.i(TAG, "resultLeak getLLeak = " + l_leak + " grtSLeak = " + s_leak);
                        // E.g. lleak 10 with s13 = 1001 and s22 = 1003 gives sleak 10% and passes;
                        // s22 = 1004 gives 15%, above 12, and fails.
                        if ((l_leak > -30) && (l_leak <= 16) && (s_leak > -30)
                                && (s_leak <= 12)) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        Log.i(TAG, "else resultLeak");
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else // HWTest App
        {
            // Here the field count is not checked; the leak methods return -100 for an empty
            // field, which fails these bounds.
            l_leak = getLLeak();
            s_leak = getSLeak();
            if ((l_leak > -30) && (l_leak <= 16) && (s_leak > -30) && (s_leak <= 12)) {
                return true;
            } else {
                return false;
            }
        }

    }


    /**
     * Loads the most recent pressure history and fills history_data, expireDate, lleak, sleak and
     * mWaterTestSelf. It has two sources, the HWTest file and the self-test log, and when both
     * exist their dates decide which is used. A usable history returns true after its leaks are
     * formatted with two decimals; "NoHistory" or "NA" histories, or no file at all, return false.
     */
    public boolean getWaterProofTestHistory() {
        Log.i(TAG, "WaterProofTestHistory start ");
        // Reset first, so values from an earlier call cannot carry into this result.
        lleak = "0.0";
        sleak = "0.0";

        //HWTest App File
        File file = new File("/data/data/com.sec.android.app.hwmoduletest/files/barometerData");
        //WaterProofApp File
        File file2 = new File("/data/log/barometerData.LOG");

        history_data = "null";
        expireDate = "0";
        expireDate_2 = "0";
        Date dateNow = new Date(); //expire date
        Date dateNow_2 = new Date();
        // Both recorded dates are parsed with this pattern so they can be compared.
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMddhhss");

        if (mWaterProofManager == null) {
            mWaterProofManager = new DtWaterProofManager(getApplicationContext());
        }

        if (file.exists()) {
            Log.i(TAG, "WaterProofTestHistory file.exists() ");
            // Get History
            history_data = mWaterProofManager.readBarometerStringRecentFile(12, 10);
            // Get date
            expireDate = mWaterProofManager.readRecentFileDate();
            // With no self-test log, the flag is 1 and the HWTest history is used if it holds
            // data.
            int expireFlag2 = 0; // 1: use the HWTest App history
            if (file2.exists()) {
                try {
                    mWaterProofManager.readBarometerStringRecentFile_for_Second(12, 10);
                    expireDate_2 = mWaterProofManager.readRecentFileDate_for_Second();

                    if (expireDate != "0" && expireDate != null) {
                        dateNow = mFormat.parse(expireDate);
                    }
                    if (expireDate_2 != "0" && expireDate_2 != null) {
                        dateNow_2 = mFormat.parse(expireDate_2);
                    }

                    // Equal dates are not "before", so on a tie the HWTest history is kept.
                    if (dateNow.before(dateNow_2)) { // HWTest App history is older than the self test history
                        Log.i(TAG, "WaterProofTestHistory internal ");
                        expireFlag2 = 0;
                    } else {
                        expireFlag2 = 1;
                        Log.i(TAG, "WaterProofTestHistory Original ");
                    }
                } catch (Exception e) {
                    // A parse failure sets the flag to 0, so the self-test log is tried instead.
                    e.printStackTrace();
                    expireFlag2 = 0;
                } catch (java.lang.Error e) {
                    e.printStackTrace();
                    expireFlag2 = 0;
                }
            } else {
                Log.i(TAG, "WaterProofTestHistory no self water");  //no file2
                expireFlag2 = 1;
            }

            // The HWTest history is used only when it holds data and the date check chose it;
            // otherwise the self-test log below gets its turn.
            if ((history_data.contentEquals("NoHistory") == false) && history_data.contentEquals("NA") == false && expireFlag2 == 1) {
                lleak = String.format("%.2f", getLLeak());
                sleak = String.format("%.2f", getSLeak());
                Log.i(TAG, "WaterProofTestHistory : " + history_data + " lleak : " + lleak + " sleak : " + sleak + " expireDate : " + expireDate);

                return true;
            }
            if (file2.exists()) {
                history_data = mWaterProofManager.readBarometerStringRecentFile_for_Second(12, 10);
                expireDate = mWaterProofManager.readRecentFileDate_for_Second();
                Log.i(TAG, "file2.exists() " + history_data);
                // Using the self-test log sets mWaterTestSelf, so resultLeak applies the rules
                // that depend on the field count.
                mWaterTestSelf = true;
                if ((history_data.contentEquals("NoHistory") == false) && history_data.contentEquals("NA") == false) {
                    if (history_data != null) {
                        String[] temp_history = history_data.split(",");

                        // Estimate History
                        if (temp_history.length == 8) {
                            lleak = String.format("%.2f", getLLeak_2());
                            Log.i(TAG, "else if file2 historydata.length == 8  getLLeak_2 : " + lleak);
                        }
                        // Without Sub Grid Status
                        else if (temp_history.length == 13) {
                            lleak = String.format("%.2f", getLLeak());
                            Log.i(TAG, "else if file2 historydata.length == 13 : " + lleak);
                        }
                        // Sub Grid Status
                        else if (temp_history.length == 23) {
                            lleak = String.format("%.2f", getLLeak());
                            sleak = String.format("%.2f", getSLeak());
                            Log.i(TAG, "else if file2 historydata.length == 23 : lleak = " + lleak + " sleak = " + sleak);
                        } else {
                            Log.i(TAG, "else file2.exists() ");
                        }
                    } else {
                        Log.i(TAG, "History data is null");
                    }
                    Log.i(TAG, "file2 WaterProofTestHistory : " + history_data + " lleak : " + lleak + " sleak : " + sleak + " expireDate : " + expireDate);
                    return true;
                }
                Log.i(TAG, "WaterProofTestHistory file 1 exist, file2 exist, but file 2 10min past already");
                history_data = "NoHistory";
                Log.i(TAG, "else history_data  NoHistory ");
                mWaterTestSelf = false;
                return false;
            }
            Log.i(TAG, "WaterProofTestHistory no file 1 10 min past , no water self test");
            mWaterTestSelf = false;
            return false;
        } else if (file2.exists()) {
            // Same self-test handling as above, for when no HWTest file exists. mWaterTestSelf is
            // set for any usable history, whatever its field count.
            history_data = mWaterProofManager.readBarometerStringRecentFile_for_Second(12, 10);
            expireDate = mWaterProofManager.readRecentFileDate_for_Second();
            Log.i(TAG, "else if file2.exists() " + history_data);

            if ((history_data.contentEquals("NoHistory") == false) && history_data.contentEquals("NA") == false) {
                if (history_data != null) {
                    String[] temp_history = history_data.split(",");

                    // Estimate History
                    if (temp_history.length == 8) {
                        lleak = String.format("%.2f", getLLeak_2());
                        Log.i(TAG, "else if(file2.exists()) historydata.length == 8 " +
                                "WaterProofTestHistory getLLeak_2 : " + lleak);
                        mWaterTestSelf = true;
                    }
                    // Without Sub Grid Status
                    else if (temp_history.length == 13) {
                        lleak = String.format("%.2f", getLLeak());
                        Log.i(TAG, "else if(file2.exists())  historydata.length == 13 : " + lleak);
                        mWaterTestSelf = true;
                    }
                    // Sub Grid Status
                    else if (temp_history.length == 23) {
                        lleak = String.format("%.2f", getLLeak());
                        sleak = String.format("%.2f", getSLeak());
                        Log.i(TAG, "else if(file2.exists()) historydata.length == 23 : " +
                                "lleak = " + lleak + " sleak = " + sleak);
                        mWaterTestSelf = true;
                    } else {
                        mWaterTestSelf = true;
                        Log.i(TAG, "else file2.exists() ");
                    }
                }
                Log.i(TAG, "else if file2.exists() WaterProofTestHistory : " + history_data + " lleak : " + lleak + " sleak : " + sleak + " expireDate : " + expireDate);

                return true;
            } else {
                Log.i(TAG, "else if file2 10 min past ");
                history_data = "NoHistory";
                mWaterTestSelf = false;
                return false;
            }
        } else {
            Log.i(TAG, "WaterProofTestHistory : Not file exist");
            // With no history file, history_data becomes 23 zeros, "0,0,...,0". getLLeak on it
            // returns -100 because s0 is not above 1.
            history_data = "0";
            for (int i = 1; i < 23; i++) { //Barometer_count
                history_data = history_data + "," + "0";
            }
            return false;
        }
    }

    /**
     * Leak percentage for the 8-sample history: the rise from s3 to s7 as a share of the drop from
     * s0 to s3, times 100. It returns -100 for an empty field, a first drop below
     * L_LEAK_INITIAL_CHECK_SPEC, or when s0, s3 or s7 is not above 1. E.g. s0 = 1020, s1 = 1015,
     * s3 = 1000 and s7 = 1001 give (1001-1000)/(1020-1000)*100 = 5.
     */
    public float getLLeak_2() {
        String[] split;
        Float[] number = new Float[23];
        float v1;
        float v2;
        float v3;
        float leak = -100;

        split = history_data.split(",");
        for (int i = 0; i < split.length; i++) {
            if ((split[i] == null) || (split[i].contentEquals(""))) {
                return -100;
            }
            // Float.parseFloat throws NumberFormatException on a field that is not a number.
            number[i] = Float.parseFloat(split[i]);
            Log.i(TAG, "getLLeak_2 number[" + i + "] = " + number[i]);
            Log.i(TAG, "getLLeak_2 number[" + i + "] = " + number[i]);
        }

        // initial pressure gap too small
        if (((number[0]) > 1) && ((number[1]) > 1) && ((number[0] - number[1]) < L_LEAK_INITIAL_CHECK_SPEC)) {
            return -100;
        }
        if (((number[0]) > 1) && ((number[3]) > 1) && ((number[7]) > 1)) {
            v1 = number[7] - number[3];
            v2 = number[0] - number[3];
            v3 = v1 / v2;
            Log.i(TAG, "CalculatePressure:getLLeak_1=" + String.valueOf(v1) + ", v2=" + String.valueOf(v2) + ", v3=" + String.valueOf(v3));
            leak = 100.0f * v3;
        }
        {
            String v = String.format("%.2f", leak);
            Log.i(TAG, "CalculatePressure:getLLeak_value=" + v + "%");
        }

        return leak;
    }

    /**
     * The same ratio with s12 as the later sample, (s12 - s3) / (s0 - s3) * 100, reading at most
     * 23 fields. E.g. s0 = 1020, s1 = 1015, s3 = 1000 and s12 = 1002 give 2/20*100 = 10. It
     * returns -100 for empty fields, a small first drop, or any of s0, s3 and s12 not above 1.
     */
    public float getLLeak() {
        String[] split;
        Float[] number = new Float[23];
        float v1;
        float v2;
        float v3;
        float leak = -100;

        split = history_data.split(",");
        for (int i = 0; (i < split.length) && (i < 23); i++) {
            if ((split[i] == null) || (split[i].contentEquals(""))) {
                return -100;
            }

            number[i] = Float.parseFloat(split[i]);
            Log.i(TAG, "number[" + i + "] = " + number[i]);
            Log.i(TAG, "number[" + i + "] = " + number[i]);
        }

        // initial pressure gap too small
        if (((number[0]) > 1) && ((number[1]) > 1) && ((number[0] - number[1]) < L_LEAK_INITIAL_CHECK_SPEC)) {
            return -100;
        }
        if (((number[0]) > 1) && ((number[3]) > 1) && ((number[12]) > 1)) {
            v1 = number[12] - number[3];
            v2 = number[0] - number[3];
            v3 = v1 / v2;
            leak = v3 * 100.0f;
            Log.i(TAG, "CalculatePressure:getLLeak_1=" + String.valueOf(v1) + ", v2=" + String.valueOf(v2) + ", v3=" + String.valueOf(v3));
        }
        {
            String v = String.format("%.2f", leak);
            Log.i(TAG, "CalculatePressure:getLLeak_value=" + v + "%");
        }

        return leak;

    }

    /**
     * Sub-grid ratio: the rise from s13 to s22 divided by the main initial drop s0 - s3, times
     * 100. E.g. s0 = 1020, s3 = 1000, s13 = 1001 and s22 = 1003 give 2/20*100 = 10. It needs s0,
     * s3, s13 and s22 all above 1, otherwise it returns -100.
     */
    public float getSLeak() {
        String[] split;
        Float[] number = new Float[23];
        float v1;
        float v2;
        float v3;
        float leak = -100;

        split = history_data.split(",");
        for (int i = 0; (i < split.length) && (i < 23); i++) {
            if ((split[i] == null) || (split[i].contentEquals(""))) {
                Log.i(TAG, "getSLeak split[i] ==null || split[i].contentEquals()");
                return -100;
            }
            number[i] = Float.parseFloat(split[i]);

            Log.i(TAG, "number[" + i + "] = " + number[i]);
            Log.i(TAG, "number[" + i + "] = " + number[i]);
        }

        // initial pressure gap too small
        if (((number[0]) > 1) && ((number[1]) > 1) && ((number[0] - number[1]) < L_LEAK_INITIAL_CHECK_SPEC)) {
            return -100;
        }
        if (((number[0]) > 1) && ((number[3]) > 1) && ((number[13]) > 1) && ((number[22]) > 1)) {
            v1 = number[22] - number[13];
            v2 = number[0] - number[3];
            v3 = v1 / v2;
            leak = v3 * 100.0f;
            Log.i(TAG, "CalculatePressure:getSLeak_v1=" + String.valueOf(v1) + ", v2=" + String.valueOf(v2) + ", v3=" + String.valueOf(v3));
        }
        {
            String v = String.format("%.2f", leak);
            Log.i(TAG, "CalculatePressure:getSLeak_value=" + v + "%");
        }

        return leak;
    }

    public void startLoading(Context context) {
        // Creates the shared dialog only when none is tracked, so repeated calls do not stack
        // dialogs; the last argument lets the user cancel it.
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show(context, "Connecting...", "Please Wait...", false,
                    true);
        }
    }

    /**
     * Set GD result for WaterTest
     */
    private void setGdResult(ResultType testResult, String expireDate, String lleak, String sleak, String tleak) {
        // The value text is expire/lleak/sleak/tleak; e.g. "0", "10.00", "0.00" and "0.0" give
        // 0/10.00/0.00/0.0. The same result string from Utils.getResultString goes into the text
        // entry and the builder.
        GdResultTxt gdResultTxt = new GdResultTxt("DA", "WaterProofTest", Utils.getResultString(testResult));
        gdResultTxt.addValue("WaterProofTest_Value", expireDate + "/" + lleak + "/" + sleak + "/" + tleak);
        setResult(testResult, new GdResultTxtBuilder(this, Utils.getResultString(testResult), getDiagCode(), "", gdResultTxt));
    }

    private void setGdResult(ResultType testResult, String expireDate, String lleak, String sleak) {
        // Three-field form; e.g. expireDate "0", lleak "10.00" and sleak "0.00" give 0/10.00/0.00.
        GdResultTxt gdResultTxt = new GdResultTxt("DA", "WaterProofTest", Utils.getResultString(testResult));
        gdResultTxt.addValue("WaterProofTest_Value", expireDate + "/" + lleak + "/" + sleak);
        setResult(testResult, new GdResultTxtBuilder(this, Utils.getResultString(testResult), getDiagCode(), "", gdResultTxt));
    }

    private void setGdResult(ResultType testResult, ResultType mainTestResult, String mExpireDate, String mLeadk, String mSleak, ResultType subTestResult, String sExpireDate, String sLeadk, String sSleak) {
        // Two-grid form. The value joins the main result, its expire, lleak and sleak, then the
        // sub result and its three values, all with "/". The ResultType values appear in their
        // string form.
        GdResultTxt gdResultTxt = new GdResultTxt("DA", "WaterProofTest", Utils.getResultString(testResult));
        gdResultTxt.addValue("WaterProofTest_Value", mainTestResult + "/" + mExpireDate + "/" + mLeadk + "/" + mSleak + "/" + subTestResult + "/" + sExpireDate + "/" + sLeadk + "/" + sSleak);
        setResult(testResult, new GdResultTxtBuilder(this, Utils.getResultString(testResult), getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // The exception path reports NA with empty fields, so the value text is just "//".
        String expierDate = "";
        String lleak = "";
        String sleak = "";
        setGdResult(ResultType.NA, expierDate, lleak, sleak);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle gdBundle, int viewId) {
        // Base-class result hook: reports the given result with the current single-unit fields.
        setGdResult(result, expireDate, lleak, sleak);
    }

}
