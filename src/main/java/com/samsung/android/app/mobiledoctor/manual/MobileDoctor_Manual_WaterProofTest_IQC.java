/*
 * Runs a manual water-resistance diagnostic as a single activity. On creation it sorts the device
 * by model string, a calibration line read from a file and whether a barometer is present, then
 * does one of three things: it reports NA or NS at once, reports a pass from a stored barometer
 * history, or shows a start screen. The start screen launches a sub-test activity through
 * startActivityForResult, using request code 0 (BLE), 4 (barometer self test) or 1, 2 and 3
 * (fold/flip both sides, main side only, sub side only). onActivityResult reads leak figures and
 * six barometer readings from the returned extras, keeps per-side copies and reports through
 * sendDiagMessage and the setGdResult overloads before finishing. onResume posts a delayed handler
 * message that re-reads history and updates the result text, and it registers a power-connection
 * receiver that onDestroy unregisters.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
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
 * One activity holds all test state. Many fields and the model checks are static, so
 * onIsNotTestDisable and isSupportWaterResistance can classify the device without an instance; the
 * static mWaterResistance is written both there and in onCreate.
 */
@DiagnosticsUnitAnno(DiagCode = "BG6", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_WaterProofTest_IQC extends MobileDoctorBaseActivity
{
    private static final String TAG = MobileDoctor_Manual_WaterProofTest_IQC.class.getSimpleName();
    /**
     * getLLeak, getLLeak_2 and getSLeak return the -100 sentinel when the first two samples are
     * both above 1 but the first exceeds the second by less than this value. For example, samples
     * 1013.0 and 1012.5 differ by 0.5, so the record is rejected before any leak is computed.
     */
    public static final float L_LEAK_INITIAL_CHECK_SPEC = 2.0f;
    /**
     * Static reference to the running instance, set by both screen builders when a test screen is
     * shown.
     */
    public static Activity activityWaterProof;
    /**
     * Shared between instances; startLoading creates it only while it is null, and endLoading
     * dismisses it and resets it to null so it can be shown again.
     */
    public static ProgressDialog loadingDialog = null;
    /**
     * True only when isWRTNVsupport returns exactly "true". isbMLCModels and isBlueToothMLCModels
     * read it, so it must be assigned before either is called, which onCreate and
     * isSupportWaterResistance both do.
     */
    private static boolean mWaterResistance;
    private static Button imgBtn_fail;
    private static Button imgBtn_pass;
    /**
     * Static side labels, assigned only in the fold/flip screen, where fold models fill left/right
     * and flip models fill top/bottom.
     */
    static TextView mTextTop;
    static TextView mTextBottom;
    static TextView mTextRignt;
    static TextView mTextLeft;
    /**
     * Side toggles. On fold this is the left button and on flip the down button; its selection is
     * sent as the "Folder_Sub" extra and a failed sub leg turns it red.
     */
    private static Button mLeftDown_check;
    /**
     * The right button on fold or up button on flip; its selection is sent as "Folder_Main" and a
     * failed main leg turns it red.
     */
    private static Button mRightUp_check;
    private Button mBtnStart;
    static TextView tv_result;
    static TextView tv_explain;
    private Button mEachButton;
    private Button mBothButton;
    private LinearLayout mNewButtonLayout_flip;
    private LinearLayout mNewButtonLayout_fold;
    /**
     * Either "na" or five fields joined by "&&": result word, expire date, long leak, short leak
     * and history. Only the NS branch passes it on through sendDiagResult; elsewhere it is only
     * logged.
     */
    private String mTotalResult;
    /**
     * Becomes true once a test is started or stored history was found. onResume combines it with
     * bCheck to choose between handler message 0 and message 1.
     */
    private boolean checkWaterProof = false;
    private Intent intent;
    /**
     * Replaced by a fresh anonymous handler on every onResume; onDestroy removes its pending
     * messages so a delayed message cannot update views after the activity is gone.
     */
    private Handler mMenuHandler = new Handler();
    boolean isMenu = false;
    /**
     * Created lazily on the first history read, with the application context, and reused
     * afterwards.
     */
    private DtWaterProofManager mWaterProofManager = null;

    /**
     * These hold the literal text "null", not a Java null, until a history read or a sub-test
     * result replaces them; the NA and NS reports in onCreate send them as they stand.
     */
    String history_data = "null";
    String expireDate = "null";
    String expireDate_2 = "null";
    String lleak = "null";
    String sleak = "null";
    String tLeak = "null";

    /**
     * Main-side (m-prefixed) and sub-side (s-prefixed) copies for the fold/flip flow. They keep
     * these defaults, "NoHistory", "null" and "0.0", when that side never returned a result, and
     * the defaults are then what gets reported.
     */
    String mhistory_data = "NoHistory";
    String mexpireDate = "null";
    String mlleak = "0.0";
    String msleak = "0.0";
    String shistory_data = "NoHistory";
    String sexpireDate = "null";
    String slleak = "0.0";
    String ssleak = "0.0";

    // Barometer data
    String[] mBarometer = new String[6];
    /**
     * The six slots follow the extras order barometer[0], [6], [10], [15], [16] and [25], so slot
     * 1 holds the "barometer[6]" extra and slot 5 the "barometer[25]" extra. The main-side and
     * sub-side arrays are slot-by-slot copies of mBarometer.
     */
    String[] mMBarometer = new String[6];
    String[] mSBarometer = new String[6];

    /**
     * Used only by connectionCheckRunnable to cancel further pending posts of itself.
     */
    private Handler connectionCheckHandler = new Handler();

    /**
     * 0 on a fresh launch and 1 after the state has been saved or restored. onResume treats any
     * nonzero value as a sign that a result should be shown.
     */
    int bCheck = 0;
    /**
     * Set in onCreate for BLE-classified models that are neither fold nor flip; bMLC_BLE_FLIP is
     * set instead for fold and flip models, so at most one of the two is true.
     */
    private boolean bMLC_BLE = false;

    /**
     * Per-side pass markers for the fold/flip flow, "NA" until that side passes. Request code 1
     * finishes only once both read "pass".
     */
    private String bMLC_BLE_MAIN_RESULT = "NA";
    private String bMLC_BLE_SUB_RESULT = "NA";

    /**
     * Reset to false at the start of every onActivityResult and set true only on RESULT_OK for
     * request codes 0 and 4. onResume and connectionCheckRunnable read it afterwards.
     */
    private boolean bMLC_BLE_Result = false;
    /**
     * Chooses the branch used by resultLeak. The start button sets it, and
     * getWaterProofTestHistory sets or clears it depending on which history file it used.
     */
    private boolean mWaterTestSelf = false;

    private boolean bMLC_BLE_FLIP = false;
    private boolean is_FLIP = false;
    /**
     * Sent to the fold/flip sub-test as the "Fold_Flip" extra: true on fold models, false on flip
     * models.
     */
    private boolean is_FOLD = false;

    /**
     * Ensures the receiver is registered at most once and unregistered only when it was
     * registered.
     */
    private boolean mIsRegistered = false;
    private int main_water = 0;
    private int sub_water = 0;

    /**
     * 1 means both sides, 2 main only, 3 sub only and 4 the barometer self test; it stays 0 until
     * one of those is chosen. Nothing resets it to 0 afterwards, and mOnClick reads its last value
     * to decide which per-side results a Fail press reports.
     */
    private int requestTestCode = 0;
    /**
     * Toggled by the side buttons and cleared after a passing run; they decide the request code
     * and whether the both-sides button row is shown.
     */
    private boolean selected_leftDown = false;
    private boolean selected_rightUp = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Nothing below runs when the base class's handleOnCreate returns true.
        if(handleOnCreate()) return;

        String bMLC = "";
        String wrtnv = "";

        checkWaterProof = false;
        // Starts as the stored "MLC" string; the NS branch below tests whether it contains
        // "false", and barometer models overwrite it with "true" so that branch cannot match them.
        bMLC = Support.instance().GetStringById("MLC");
        Log.i(TAG, "Not Support WaterProof Test feature - bMLC : " + bMLC);

        // Must run before isbMLCModels and isBlueToothMLCModels, because both read
        // mWaterResistance.
        wrtnv = isWRTNVsupport();
        mWaterResistance = wrtnv.contentEquals("true");
        Log.i(TAG, "isWRTNVsupport: " + mWaterResistance);

        // isbMLCModels is tested first, so a model matching both groupings takes the barometer
        // path with neither BLE flag set.
        if (isbMLCModels())
        {
            bMLC = "true";
            Log.i(TAG, "WaterResistance - bMLC : " + mWaterResistance);
            Log.i(TAG, "DeviceInfoManager.mBarometer : " + DeviceInfoManager.mBarometer);
        } else if (isBlueToothMLCModels())
        {
            Log.i(TAG, "DeviceInfoManager.mBarometer : " + DeviceInfoManager.mBarometer);
            // Fold and flip models get the two-sided screen through bMLC_BLE_FLIP; every other BLE
            // model gets the single start screen with bMLC_BLE.
            if(isSupportFlipWaterProofModels() || isSupportFoldWaterProofModels())
            {
                bMLC_BLE_FLIP = true;
            }
            else
            {
                bMLC_BLE = true;
            }
            Log.i(TAG, "WaterResistance - bMLC_BLE : " + bMLC_BLE);
        }

        // A non-null saved state means the activity is being recreated. Setting bCheck to 1 makes
        // onResume post message 1, which shows a result instead of "Null".
        if (savedInstanceState != null)
        {
            bCheck = 1;
        }

        // The order of these checks matters. Excepted codes and models on the no-barometer list
        // report NA first, even when the later checks would have matched them.
        if (isExceptedTest(getDiagCode()) || isSupportXcoverNoBarometerWaterProofModels())
        {
            Log.i(TAG, "Not Support WaterProof Test feature - N/A");

            mTotalResult = "na";

            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate).putString("LLEAK", lleak).putString
                    ("SLEAK", sleak).putString("HISTORY", history_data));
            // NA is reported with the placeholder strings, because no history has been read on
            // this path.
            setGdResult(ResultType.NA, expireDate, lleak, sleak);
            finish();
            Log.i(TAG, "[total count] na");

        } else if ((bMLC.contains("false")) && (!bMLC_BLE) && (!bMLC_BLE_FLIP) || (Build.MODEL.contains("A305")))
        {
            Log.i(TAG, "(bMLC.contains(\"false\") && !bMLC_BLE) Not Support WaterProof Test feature - N/A");

            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate).putString("LLEAK", lleak).putString
                    ("SLEAK", sleak).putString("HISTORY", history_data));
            mTotalResult = "na";
            // Unlike the NA branch, this one also sends the composed string through
            // sendDiagResult, giving "WaterProofTest||na&&na&&na&&na&&na".
            setGdResult(ResultType.NS, expireDate, lleak, sleak);
            finish();
            sendDiagResult("WaterProofTest||" + mTotalResult + "&&na&&na&&na&&na");
            Log.i(TAG, "[total count] na");


        } else if (getWaterProofTestHistory() && (!bMLC_BLE) && (!bMLC_BLE_FLIP))
        {
            checkWaterProof = true;
            Log.i(TAG, "checkWaterProof " + checkWaterProof);

            // A pass straight from stored history needs an actual record, not "NoHistory", whose
            // leak values resultLeak accepts; the activity then finishes without showing a screen.
            if ((!history_data.contentEquals("NoHistory")) && resultLeak())
            {
                mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate).putString("LLEAK",
                        lleak).putString("SLEAK", sleak).putString("HISTORY", history_data));
                setGdResult(ResultType.PASS, expireDate, lleak, sleak);
                Log.i(TAG, "onCreate [total count] pass");
                finish();
                Log.i(TAG, "data " + mTotalResult);

            } else
            {
                Log.i(TAG, "getWaterProofTestHistory true");
                Log.i(TAG, "makeWaterTestScreen" + checkWaterProof);
                // History exists but is absent or out of range, so the user must run the test.
                makeWaterTestScreen();
            }
        } else
        {
            Log.i(TAG, "getWaterProofTestHistory false");
            // Plain BLE and barometer devices share the single-button screen; only fold/flip
            // devices get the two-sided layout.
            if(bMLC_BLE_FLIP)
            {
                makeWaterTestFoldFlipScreen();
            }
            else {
                makeWaterTestScreen();
            }
        }


    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The receiver is registered only in onResume. The flag prevents calling
        // unregisterReceiver for a receiver that was never registered, for example when onCreate
        // finished early; that call would throw IllegalArgumentException.
        if(mIsRegistered) {
            unregisterReceiver(UsbConnectionReceiver);
            mIsRegistered = false;
        }
        // Drops delayed result messages still pending, so their handler cannot touch the views
        // after destruction.
        if (mMenuHandler != null)
        {
            mMenuHandler.removeMessages(0);
            mMenuHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returns true for models on the BLE list (which itself includes fold and flip), for fold/flip
     * models, and for devices whose calibration line reports support while no barometer is present
     * and the model is not on the no-barometer list. For example, mWaterResistance true, no
     * barometer and an unlisted model give true.
     */
    public static boolean isBlueToothMLCModels()
    {
        if (isSupportBLCWaterProofModels()
                || (mWaterResistance == true && (isSupportBarometerSensor() == false) && (isSupportXcoverNoBarometerWaterProofModels() == false))
                || isSupportFlipWaterProofModels() || isSupportFoldWaterProofModels())
        {
            return true;
        }
        return false;
    }

    /**
     * An explicit barometer-list model is always included. Any other device needs calibration
     * support, a barometer, and must not be fold, flip or on the no-barometer list. Some model
     * strings can match both this and the BLE grouping; callers test this method first.
     */
    public static boolean isbMLCModels()
    {
        if ((isSupportBarometerWaterProofModels())
                || (mWaterResistance == true && isSupportBarometerSensor() == true && (isSupportFoldWaterProofModels() == false)
                && (isSupportFlipWaterProofModels() == false) && (isSupportXcoverNoBarometerWaterProofModels() == false)))
        {
            return true;
        }
        return false;
    }

    /**
     * Reads the static barometer flag from DeviceInfoManager and only logs it.
     */
    public static boolean isSupportBarometerSensor()
    {
        if (DeviceInfoManager.mBarometer)
        {
            Log.i(TAG, "DeviceInfoManager.mBarometer return: " + true + " ");
            return true;
        } else
            Log.i(TAG, "DeviceInfoManager.mBarometer return: " + false + " ");
        return false;
    }

    /**
     * Returns the inverse of isSupportWaterResistance: true disables the test when water
     * resistance is not supported. The context, service and bundle arguments are not read.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager service, GDBundle bundle)
    {
        if (isSupportWaterResistance() == false)
        {
            Log.i(TAG, "onIsNotTestDisable return: " + true + " ");
            return true;
        } else
            Log.i(TAG, "onIsNotTestDisable return: " + false + " ");
        return false;
    }

    /**
     * Matching is a substring test on Build.MODEL, so each entry matches every model string that
     * contains it, not only an exact name.
     */
    public static boolean isSupportBarometerWaterProofModels()
    {
        if (Build.MODEL.contains("N98") || (Build.MODEL.contains("SC-53A"))
                || (Build.MODEL.contains("SCG06")) || (Build.MODEL.contains("G99")) || (Build.MODEL.contains("A526U"))
                || (Build.MODEL.contains("S90"))) {
            Log.i(TAG, "isSupportBarometerWaterProofModels : " + true + " ");
            return true;
        }
        return false;
    }

    /**
     * Models here are reported NA in onCreate and excluded from both groupings.
     * isSupportWaterResistance does not consult this list, so these models can still count as
     * supported there.
     */
    public static boolean isSupportXcoverNoBarometerWaterProofModels()
    {
        if (Build.MODEL.contains("G525") || (Build.MODEL.contains("G390"))
                || (Build.MODEL.contains("G715")) || (Build.MODEL.contains("G398")) || (Build.MODEL.contains("T395")) || (Build.MODEL.contains("T397"))
                || (Build.MODEL.contains("T575")) || (Build.MODEL.contains("T577"))|| (Build.MODEL.contains("T570")) || (Build.MODEL.contains("T390"))
                || (Build.MODEL.contains("G736")) || (Build.MODEL.contains("T636"))
                || (Build.MODEL.contains("G556")) || (Build.MODEL.contains("X306"))) {
            Log.i(TAG, "isSupportXcoverNoBarometerWaterProofModels : " + true + " ");
            return true;
        }
        else
        {
            Log.i(TAG, "Build.MODEL : "+ Build.MODEL + " isSupportXcoverNoBarometerWaterProofModels : " + false + " ");
        }
        return false;
    }

    /**
     * The list ends with the flip and fold checks, so every fold and flip model also counts as a
     * BLE model here.
     */
    public static boolean isSupportBLCWaterProofModels()
    {
        if ((Build.MODEL.contains("A102D")) || (Build.MODEL.contains("A102J"))
                || (Build.MODEL.contains("SCV46")) || (Build.MODEL.contains("SC-02M"))
                || (Build.MODEL.contains("A415D")) || (Build.MODEL.contains("A415J"))
                || (Build.MODEL.contains("SCV48")) || (Build.MODEL.contains("SC-41"))
                || (Build.MODEL.contains("G78")) || (Build.MODEL.contains("SCG08"))
                || (Build.MODEL.contains("A526B")) || (Build.MODEL.contains("A526F"))
                || (Build.MODEL.contains("A725F"))
                || (Build.MODEL.contains("A102DU")) || (Build.MODEL.contains("A102JU"))
                || (Build.MODEL.contains("SC-42A")) || (Build.MODEL.contains("SCV49"))
                || (Build.MODEL.contains("A525F")) || (Build.MODEL.contains("A526N"))
                || (Build.MODEL.contains("SC-56B")) || (Build.MODEL.contains("A336")) || (Build.MODEL.contains("A536"))
                || (Build.MODEL.contains("SC-54A")) || (Build.MODEL.contains("SC-56C"))
                || (Build.MODEL.contains("A346")) || (Build.MODEL.contains("A546"))
                || (Build.MODEL.contains("X926")) || (Build.MODEL.contains("X626"))
                || isSupportFlipWaterProofModels() || isSupportFoldWaterProofModels())
        {
            Log.i(TAG, "isSupportBLCWaterProofModels : " + true + " ");
            return true;
        }
        Log.i(TAG, "isSupportBLCWaterProofModels : " + false + " ");
        return false;
    }

    /**
     * Flip models take the two-sided flow with top/bottom labels and the up and down buttons.
     */
    public static boolean isSupportFlipWaterProofModels()
    {
        if ((Build.MODEL.contains("F71")) || (Build.MODEL.contains("SC-54B"))
                || (Build.MODEL.contains("SCG12")) || (Build.MODEL.contains("F72"))
                || (Build.MODEL.contains("SC-54C")) || (Build.MODEL.contains("SCG17"))
                || (Build.MODEL.contains("W7023"))
                || (Build.MODEL.contains("F73")) || (Build.MODEL.contains("W7024"))
                || (Build.MODEL.contains("SC-54D")) || (Build.MODEL.contains("SCG23"))
                || (Build.MODEL.contains("F74")) || (Build.MODEL.contains("W7025"))
                || (Build.MODEL.contains("SC-54E")) || (Build.MODEL.contains("SCG29")))
        {
            Log.i(TAG, "isSupportFlipWaterProofModels : " + true + " ");
            return true;
        }
        return false;
    }

    /**
     * Fold models take the two-sided flow with left/right labels and the fold layout.
     */
    public static boolean isSupportFoldWaterProofModels()
    {
        if ((Build.MODEL.contains("F92")) || (Build.MODEL.contains("SC-55B"))
                || (Build.MODEL.contains("SCG11")) || (Build.MODEL.contains("W2022"))
                || (Build.MODEL.contains("F93")) || (Build.MODEL.contains("SC-55C"))
                || (Build.MODEL.contains("SCG16")) || (Build.MODEL.contains("W9023"))
                || (Build.MODEL.contains("F94")) || (Build.MODEL.contains("W9024"))
                || (Build.MODEL.contains("SC-55D")) || (Build.MODEL.contains("SCG22"))
                || (Build.MODEL.contains("F95")) || (Build.MODEL.contains("SC-55E"))
                || (Build.MODEL.contains("SCG28")) || (Build.MODEL.contains("W9025")))
        {
            Log.i(TAG, "isSupportFoldWaterProofModels : " + true + " ");
            return true;
        }
        return false;
    }

    /**
     * Static version of the classification in onCreate, usable without an instance; it also
     * refreshes the static mWaterResistance. It returns false only when the MLC string contains
     * "false" and the device is neither plain BLE nor fold/flip, or when the model contains
     * "A305". Barometer models turn bMLC into "true", so they return true even though
     * supportResistance stays false.
     */
    public static boolean isSupportWaterResistance()
    {
        boolean supportResistance = false;
        boolean bleWaterResistance_fold = false;
        String bMLC = "";
        String wrtnv = "";

        bMLC = Support.instance().GetStringById("MLC");
        Log.i(TAG, "onIsNotTestDisable Support WaterProof Test feature - bMLC : " + bMLC);

        wrtnv = isWRTNVsupport();
        mWaterResistance = wrtnv.contentEquals("true");
        Log.i(TAG, "isSupportWaterResistance: " + mWaterResistance);

        if (isbMLCModels())
        {
            Log.i(TAG, "isbMLCModels() : " + true);
            bMLC = "true";
            supportResistance = false;
        } else if (isBlueToothMLCModels())
        {
            Log.i(TAG, "isBlueToothMLCModels : " + true);
            if(isSupportFoldWaterProofModels() || isSupportFlipWaterProofModels())
            {
                bleWaterResistance_fold = true;
            }
            else {
                supportResistance = true;
            }
        }

        // Worked case: an MLC string containing "false" on a fold model sets
        // bleWaterResistance_fold, so the first clause fails and the method returns true.
        if ((bMLC.contains("false") && !supportResistance && !bleWaterResistance_fold) || (Build.MODEL.contains("A305")))
        {
            return false;
        } else
        {
            Log.i(TAG, "isSupportWaterResistance() : " + true);
            return true;
        }
    }

    /**
     * Builds the single-button screen used by barometer and plain BLE devices. Its start button
     * chooses the sub-test from bMLC_BLE, so onCreate's classification must already have run.
     */
    public void makeWaterTestScreen()
    {
        setContentView(R.layout.water_proof_test);
        setResultPopupStyle(ResultPopupStyle.FAIL);

        // The screen is kept on while the user waits for the sub-test to come back.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activityWaterProof = this;

        tv_result = (TextView) findViewById(R.id.tv_result);
        tv_explain = (TextView) findViewById(R.id.tv_expain);

        final Button mStart = (Button) findViewById(R.id.btn_start);

        mStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i(TAG, "start - Water Proof test features: ");
                // Plain BLE devices clear the six readings to "0" and launch the BLE activity with
                // request code 0, so the result lands in case 0 of onActivityResult.
                if (bMLC_BLE)
                {
                    for (int stateI = 0; stateI < mBarometer.length; stateI++)
                    {
                        mBarometer[stateI] = "0";
                    }
                    checkWaterProof = true;
                    Intent intent = new Intent(MobileDoctor_Manual_WaterProofTest_IQC.this, MobileDoctor_Manual_Waterproof_Blemlc.class);
                    startActivityForResult(intent, 0);
                } else
                {
                    checkWaterProof = true;
                    // Setting this makes resultLeak use the field-count rules meant for self-test
                    // records when history is checked after the run.
                    mWaterTestSelf = true;
                    if (mWaterTestSelf)
                    {
                            // Request code 4 sends the result to the barometer self-test case in
                            // onActivityResult, which reports the extra tLeak field.
                            requestTestCode = 4;
                        intent = new Intent(MobileDoctor_Manual_WaterProofTest_IQC.this, MobileDoctor_Manual_WaterProofTest_Barometer.class);
                        startActivityForResult(intent, requestTestCode);
                    } else
                    {
                        intent = new Intent();
                        intent.setClassName("com.sec.android.app.hwmoduletest", "com.sec.android.app.hwmoduletest.BarometerWaterProofTest");
                        startActivity(intent);
                    }
                }
            }
        });

        // onResume registers the power receiver with this filter, so a screen builder must create
        // it before the first onResume that reaches the registration.
        mUSBIntentFilter = new IntentFilter();
        mUSBIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        mUSBIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    }

    /**
     * Builds the two-sided screen for fold and flip devices. The side toggles decide the request
     * code; the each/both button row appears only when both sides are selected and replaces the
     * start button.
     */
    public void makeWaterTestFoldFlipScreen()
    {
        if (isSupportFoldWaterProofModels())
        {
            setContentView(R.layout.water_test_fold);
            mNewButtonLayout_fold = (LinearLayout) findViewById(R.id.new_button_layout_fold);
            // Hidden at first; newjigButtonVisibility shows it once both sides are selected.
            mNewButtonLayout_fold.setVisibility(View.INVISIBLE);
        }
        else
        {
            setContentView(R.layout.water_test_flip);
            mNewButtonLayout_flip = (LinearLayout) findViewById(R.id.new_button_layout_flip);
            mNewButtonLayout_flip.setVisibility(View.INVISIBLE);
        }

        mEachButton = (Button) findViewById(R.id.sidebyside_button);
        mBothButton = (Button) findViewById(R.id.alltogether_button);

        // Per-side readings are reset to "0", so a side that never returns reports zeros rather
        // than "null".
        for (int stateI = 0; stateI < mMBarometer.length; stateI++)
        {
            mMBarometer[stateI] = "0";
        }

        for (int stateI = 0; stateI < mSBarometer.length; stateI++)
        {
            mSBarometer[stateI] = "0";
        }

        setResultPopupStyle(ResultPopupStyle.FAIL);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activityWaterProof = this;

        tv_result = (TextView) findViewById(R.id.tv_result);
        tv_explain = (TextView) findViewById(R.id.tv_expain);
        // Prompts the user to choose a side before starting.
        tv_explain.setText(getString(R.string.IDS_WRT_SELECT_SIDE));

        mTextRignt = (TextView) findViewById(R.id.txt_right);
        mTextLeft = (TextView) findViewById(R.id.txt_left);
        mTextTop = (TextView) findViewById(R.id.txt_top);
        mTextBottom = (TextView) findViewById(R.id.txt_bottom);

        // The model decides which buttons map to the main and sub sides: right and left on fold,
        // up and down on flip. is_FOLD is passed on so the sub-test knows which layout it serves.
        if (isSupportFoldWaterProofModels())
        {
            mLeftDown_check = (Button) findViewById(R.id.imageview_left_status);
            mRightUp_check = (Button) findViewById(R.id.imageview_right_status);
            mTextRignt.setText(R.string.IDS_WRT_FOLD_RIGHT);
            mTextLeft.setText(R.string.IDS_WRT_FOLD_LEFT);
            is_FOLD = true;
        } else
        {
            mLeftDown_check = (Button) findViewById(R.id.imageview_down_status);
            mRightUp_check = (Button) findViewById(R.id.imageview_up_status);
            mTextTop.setText(R.string.IDS_WRT_FLIP_TOP);
            mTextBottom.setText(R.string.IDS_WRT_FLIP_BOTTOM);
            is_FOLD = false;
        }

        mBtnStart = (Button) findViewById(R.id.btn_start);

        // Each press flips the side's selection and its drawable, then re-evaluates whether the
        // both-sides button row should replace the start button.
        mLeftDown_check.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (selected_leftDown == false)
                {
                    Log.i(TAG, "selected fold Folder_left requestTestCode  = "+ requestTestCode);
                    mLeftDown_check.setBackgroundResource(R.drawable.pass_active_t);
                    selected_leftDown = true;
                    newjigButtonVisibility(true);
                } else
                {
                    Log.i(TAG, "selected fold Folder_left requestTestCode  = "+ requestTestCode);
                    mLeftDown_check.setBackgroundResource(R.drawable.pass_inactive_t);
                    selected_leftDown = false;
                    newjigButtonVisibility(false);
                }
            }
        });

        // Same toggle for the main side; selecting it second, after the sub side, is what reveals
        // the button row.
        mRightUp_check.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (selected_rightUp == false)
                {
                    Log.i(TAG, "selected fold Folder_right main requestTestCode  = " + requestTestCode);
                    mRightUp_check.setBackgroundResource(R.drawable.pass_active_t);
                    selected_rightUp = true;
                    newjigButtonVisibility(true);
                } else
                {
                    Log.i(TAG, "selected fold Folder_right main requestTestCode  = " + requestTestCode);
                    mRightUp_check.setBackgroundResource(R.drawable.pass_inactive_t);
                    selected_rightUp = false;
                    newjigButtonVisibility(false);
                }
            }
        });

        // Runs the BLE activity with request code 0. Its result is handled as a single-device
        // result, and the reported BLE flag is bMLC_BLE, which is false on fold/flip devices.
        mBothButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(MobileDoctor_Manual_WaterProofTest_IQC.this,
                        MobileDoctor_Manual_Waterproof_Blemlc.class);
                startActivityForResult(intent, 0);
            }
        });

        // This row is visible only when both sides are selected, so the code becomes 1. Only
        // "Folder_Main" is sent; onActivityResult launches the sub leg itself once the main leg
        // returns RESULT_OK with main_result -1.
        mEachButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (selected_rightUp && selected_leftDown)
                {
                    requestTestCode = 1;
                }
                Intent intent = new Intent(MobileDoctor_Manual_WaterProofTest_IQC.this,
                        MobileDoctor_Manual_Waterproof_FoldFlip_Bmlc.class);
                if (requestTestCode == 1)
                {
                    Log.i(TAG, "intent mEachButton requestTestCode = "+ requestTestCode+
                            " selected_rightUp = "+selected_rightUp + " is_FOLD = " +is_FOLD);
                    intent.putExtra("Folder_Main", selected_rightUp);
                    intent.putExtra("Fold_Flip", is_FOLD);
                    checkWaterProof = true;
                }
                // requestTestCode is reused as the request code, so the result arrives in the
                // matching case of onActivityResult.
                startActivityForResult(intent, requestTestCode);
            }
        });

        // Maps the selection to a request code: both sides give 1, main only gives 2, sub only
        // gives 3, and no selection shows a dialog and launches nothing.
        mBtnStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i(TAG, "start - Water Proof test features: ");
                if (selected_leftDown == false && selected_rightUp == false)
                {
                    unselectedDialog();
                    return;
                }
                else if (selected_rightUp && selected_leftDown)
                {
                    requestTestCode = 1;
                }
                else if (selected_rightUp && !selected_leftDown)
                {
                    requestTestCode = 2;
                }
                else if (!selected_rightUp && selected_leftDown)
                {
                    requestTestCode = 3;
                }
                else
                {
                    Log.i(TAG, " else requestTestCode = "+ requestTestCode + " selected_rightUp  = " + selected_rightUp +
                            " selected_leftDown = " + selected_leftDown);
                }
                Log.i(TAG, "requestTestCode = "+ requestTestCode + "selected_rightUp  = " + selected_rightUp +
                        " selected_leftDown = " + selected_leftDown);

                Intent intent = new Intent(MobileDoctor_Manual_WaterProofTest_IQC.this,
                        MobileDoctor_Manual_Waterproof_FoldFlip_Bmlc.class);
                // Codes 1 and 2 send the main-side flag and code 3 the sub-side flag, each with
                // is_FOLD, and each marks the test as started.
                if (requestTestCode == 1)
                {
                    Log.i(TAG, "intent Both requestTestCode = "+ requestTestCode+
                            " selected_rightUp = "+selected_rightUp + " is_FOLD = " +is_FOLD);
                    intent.putExtra("Folder_Main", selected_rightUp);
                    intent.putExtra("Fold_Flip", is_FOLD);
                    checkWaterProof = true;
                }
                else if (requestTestCode == 2)
                {
                    Log.i(TAG, "intent Folder_Main requestTestCode  = "+ requestTestCode +
                            " selected_rightUp = "+ selected_rightUp + " is_FOLD = " + is_FOLD);
                    intent.putExtra("Folder_Main", selected_rightUp);
                    intent.putExtra("Fold_Flip", is_FOLD);
                    checkWaterProof = true;
                }
                else if (requestTestCode == 3)
                {
                    Log.i(TAG, "before intent Folder_Sub requestTestCode  = "+ requestTestCode +
                            " selected_leftDown = "+ selected_leftDown + " is_FOLD = " + is_FOLD);
                    intent.putExtra("Folder_Sub", selected_leftDown);
                    intent.putExtra("Fold_Flip", is_FOLD);
                    checkWaterProof = true;
                }
                else
                {
                    Log.i(TAG, "else requestTestCode  = "+ requestTestCode);
                }
                startActivityForResult(intent, requestTestCode);
            }
        });

        mUSBIntentFilter = new IntentFilter();
        mUSBIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        mUSBIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    }

    /**
     * The row is shown and the start button hidden only when both sides are selected and bFlag is
     * true. Selecting the second side shows the row; deselecting either side hides it and brings
     * the start button back.
     */
    private void newjigButtonVisibility(boolean bFlag)
    {
        if((selected_rightUp && selected_leftDown) && bFlag)
        {
            if (isSupportFoldWaterProofModels())
            {
                mNewButtonLayout_fold.setVisibility(View.VISIBLE);
                Log.i(TAG, "mNewButtonLayout_fold");
            }
            else
            {
                mNewButtonLayout_flip.setVisibility(View.VISIBLE);
                Log.i(TAG, "mNewButtonLayout_flip");
            }
            mBtnStart.setVisibility(View.INVISIBLE);
            Log.i(TAG, "mBtnStart invisible");
        }
        else
        {
            if (isSupportFoldWaterProofModels())
            {
                mNewButtonLayout_fold.setVisibility(View.INVISIBLE);
                Log.i(TAG, "mNewButtonLayout_fold invisible");
            }
            else
            {
                mNewButtonLayout_flip.setVisibility(View.INVISIBLE);
                Log.i(TAG, "mNewButtonLayout_flip invisible");
            }
            mBtnStart.setVisibility(View.VISIBLE);
            Log.i(TAG, "mBtnStart visible");
        }
    }

    /**
     * Marks that state was saved, so the next onResume posts message 1 and shows a result instead
     * of "Null".
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        bCheck = 1;
        Log.i(TAG, "[onSaveInstanceState] bCheck : " + bCheck);
    }

    /**
     * Shown when Start is pressed with no side chosen; the Yes button only logs and closes the
     * dialog.
     */
    private void unselectedDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("select side")
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Log.i(TAG, "select side ");
                    }
                });
        // The dialog is not shown while the activity is finishing, since it would have no live
        // window to attach to.
        if (!isFinishing())
        {
            AlertDialog alert = builder.create();
            alert.setTitle("Alert");
            alert.show();
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onResume()
    {
        super.onResume();
        // Nothing below runs when the base class's handleOnResume returns true, including the
        // receiver registration.
        if(handleOnResume()) return;

        Log.i(TAG, "[onResume] bCheck : " + bCheck);

        // Message 0 only shows "Null". Message 1 evaluates the outcome: BLE and fold/flip devices
        // use bMLC_BLE_Result, while barometer devices re-read stored history and check it with
        // resultLeak.
        mMenuHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == 0)
                {
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Null");

                } else if (msg.what == 1)
                {
                    Log.i(TAG, "[onResume] msg.what = 1 ");

                    if (bMLC_BLE || bMLC_BLE_FLIP)
                    {
                        // Case 0 and case 4 set this only on pass and finish right away, so this
                        // branch reports the pass again if the handler still runs afterwards.
                        if (bMLC_BLE_Result)
                        {
                            tv_result.setText(getString(R.string.IDS_RESULT) + " : Pass");
                            mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate).putString("LLEAK",
                                    lleak).putString("SLEAK", sleak).putString("HISTORY", history_data).putString
                                    ("barometer[0]", mBarometer[0]).putString("barometer[6]", mBarometer[1])
                                    .putString("barometer[10]", mBarometer[2]).putString("barometer[15]", mBarometer[3])
                                    .putString("barometer[16]", mBarometer[4]).putString("barometer[25]", mBarometer[5]));
                            sendDiagMessage(new GDNotiBundle("TEST_BLE_WARTER_RESULT").putString("BLE", String.valueOf(bMLC_BLE)));
                            setGdResult(ResultType.PASS, expireDate, lleak, sleak);
                            Log.i(TAG, "[total count] pass");
                            finish();
                            Log.i(TAG, "data " + "WaterProofTest||" + mTotalResult);

                        } else if (bCheck != 0 && checkWaterProof)
                        {
                            tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                            tv_result.setTextColor(Color.RED);
                        } else
                        {
                            tv_result.setText(getString(R.string.IDS_RESULT) + " : Null");
                        }

                    } else
                    {
                        if (checkWaterProof)
                        {
                            Log.i(TAG, "checkWaterProof 1");
                            // The history is re-read here, so a run finished in another app since
                            // the last check is picked up when this screen returns.
                            if (getWaterProofTestHistory())
                            {
                                if (!history_data.contentEquals("NoHistory") && resultLeak())
                                {
                                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Pass");
                                    mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate).putString("LLEAK",
                                            lleak).putString("SLEAK", sleak).putString("HISTORY", history_data));
                                    setGdResult(ResultType.PASS, expireDate, lleak, sleak);
                                    Log.i(TAG, "[total count] pass");
                                    finish();
                                    Log.i(TAG, "data " + "WaterProofTest||" + mTotalResult);

                                } else
                                {
                                    // "NoHistory" shows a smaller explanatory text; any other
                                    // record that fails the range check shows a red Fail with an
                                    // explanation.
                                    if (history_data.contentEquals("NoHistory"))
                                    {
                                        Log.i(TAG, "no history");
                                        tv_result.setText(getString(R.string.IDS_RESULT) + " : " + getString(R
                                                .string.IDS_REPAIR_NO_WATER_TEST_HISTORY));
                                        tv_result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                                    } else
                                    {
                                        Log.i(TAG, "fail");
                                        tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                                        tv_result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                                        tv_result.setTextColor(Color.RED);
                                        tv_explain.setText(getString(R.string.IDS_REPAIR_WATER_TEST_FAIL));
                                        tv_explain.setTextColor(Color.BLUE);
                                    }
                                }
                            } else
                            {
                                Log.i(TAG, "checkWaterProof 2");
                                tv_result.setText(getString(R.string.IDS_RESULT) + " : Null");
                                tv_result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                                tv_result.setTextColor(Color.BLACK);
                                tv_explain.setText(getString(R.string.IDS_REPAIR_NO_WATER_TEST_HISTORY));
                                tv_explain.setText("");
                            }
                        } else
                        {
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

        // Example: on a fresh launch with nothing started, message 0 is posted after 500 ms. After
        // returning from a test, checkWaterProof is true, so history is refreshed (except on plain
        // BLE devices) and message 1 is posted.
        if (bCheck == 0 && (!checkWaterProof))
        {
            mMenuHandler.sendEmptyMessageDelayed(0, 500);

        } else
        {
            if ((!bMLC_BLE) || (bMLC_BLE_FLIP))
            {
                getWaterProofTestHistory();
            }
            mMenuHandler.sendEmptyMessageDelayed(1, 500);
        }
        // The flag keeps repeated resumes from registering the receiver again. On SDK 26 and above
        // the overload that takes a flags argument is used, with RECEIVER_EXPORTED.
        if (!mIsRegistered) {
            mIsRegistered = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // SDK 26
            {
                registerReceiver(UsbConnectionReceiver, mUSBIntentFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(UsbConnectionReceiver, mUSBIntentFilter);
            }
        }
    }

    /**
     * Returns "true", "false" or "NSNV". An "NS" line or a line of 9 characters or fewer gives
     * "NSNV". Otherwise the character at index 8 decides: "P" gives "true" and anything else gives
     * "false". For example, a 12-character line with "P" at index 8 yields "true". Callers compare
     * with contentEquals("true"), so "false" and "NSNV" both leave mWaterResistance false.
     */
    public static String isWRTNVsupport()
    {
        Log.i(TAG, "isWRTNVsupport()");

        String isNVsupport = WRT_nv_Read();

        String wrtNV = "";

        try
        {

            if (isNVsupport.equals("NS"))
            {
                return "NSNV";
            } else
            {

                if (isNVsupport != null)
                {
                    Log.i(TAG, "wrt : " + isNVsupport);
                }

                if (isNVsupport != "NS" && isNVsupport.length() > 9)
                {
                    // substring(8, 9) takes exactly one character, the ninth one.
                    wrtNV = isNVsupport.substring(8, 9);
                    Log.i(TAG, "wrtNV : " + wrtNV);
                } else
                {

                    Log.i(TAG, "Not support ");
                    return "NSNV";
                }

                if (wrtNV.equals("P"))
                {
                    Log.i(TAG, "true " + wrtNV);
                    return "true";
                } else
                {
                    Log.i(TAG, "false " + wrtNV);
                    return "false";
                }
            }
        } catch (Exception e)
        {

            // Any failure while examining the line is reported as not supported.
            e.printStackTrace();
            Log.i(TAG, "Exception Not support ");
            return "NSNV";
        }
    }

    /**
     * Returns the first line of the file, trimmed; an empty string when the file has no lines; and
     * "NS" when the file is missing or cannot be read.
     */
    public static String WRT_nv_Read()
    {
        String inLine = "NS";
        Log.i(TAG, "WRT_nv_Read()");
        BufferedReader in;
        try
        {
            File file = new File("/efs/FactoryApp/svc_cal_nv");
            if (file.exists())
            {
                in = new BufferedReader(new FileReader(file));
                inLine = in.readLine();
                if (inLine == null)
                    inLine = "";
                else
                    inLine = inLine.trim();

                Log.i(TAG, "WRT_nv_Read WRT : " + inLine);
                in.close();
            } else
            {
                Log.i(TAG, "WRT_nv_Read WRT : " + inLine);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            inLine = "NS";
            Log.i(TAG, "WRT_nv_Read READ_WRT FAIL : " + inLine);
        }
        return inLine;
    }

    /**
     * Every extra is read up front whatever the request code. main_result and sub_result default
     * to 0, and the cases treat -1 as a side pass and -2 as a side fail. tLeak is reset to "0.0"
     * and is reported only by case 4 and by the BLE fail path in mOnClick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, "waterproof [resultCode] - " + resultCode + " [requestCode] - " + requestCode);
        int main, sub;
        tLeak = "0.0";
        lleak = data.getExtras().getString("lleak");
        sleak = data.getExtras().getString("sleak");
        history_data = data.getExtras().getString("history_data");
        expireDate = data.getExtras().getString("expireDate");
        main = data.getExtras().getInt("main_result", 0);
        sub = data.getExtras().getInt("sub_result", 0);
        String resultData = "";
        mBarometer[0] = data.getExtras().getString("barometer[0]");
        mBarometer[1] = data.getExtras().getString("barometer[6]");
        mBarometer[2] = data.getExtras().getString("barometer[10]");
        mBarometer[3] = data.getExtras().getString("barometer[15]");
        mBarometer[4] = data.getExtras().getString("barometer[16]");
        mBarometer[5] = data.getExtras().getString("barometer[25]");

        // Cleared before the switch, so only an OK result in case 0 or case 4 leaves it true for
        // onResume and connectionCheckRunnable.
        bMLC_BLE_Result = false;

        Log.i(TAG, "lleak " + lleak);
        Log.i(TAG, "sleak " + sleak);
        Log.i(TAG, "history_data " + history_data);
        Log.i(TAG, "expireDate " + expireDate);
        Log.i(TAG, "mainResult " + main);
        Log.i(TAG, "subResult " + sub);

        switch (requestCode)
        {
            // On OK the full result with barometer readings and the BLE flag is reported and the
            // activity finishes. On failure the screen stays open with a red Fail, and the result
            // is reported only when the user then presses a button handled in mOnClick.
            case 0: // bluetooth MLC test
                if (resultCode == RESULT_OK)
                {
                    mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                    resultData = "WaterProofTest||" + mTotalResult;
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate).putString("LLEAK",
                            lleak).putString("SLEAK", sleak).putString("HISTORY", history_data).putString
                            ("barometer[0]", mBarometer[0]).putString("barometer[6]", mBarometer[1])
                            .putString("barometer[10]", mBarometer[2]).putString("barometer[15]", mBarometer[3])
                            .putString("barometer[16]", mBarometer[4]).putString("barometer[25]", mBarometer[5]));
                    sendDiagMessage(new GDNotiBundle("TEST_BLE_WARTER_RESULT").putString("BLE", String.valueOf(bMLC_BLE)));
                    setGdResult(ResultType.PASS, expireDate, lleak, sleak);
                    Log.i(TAG, "onActivityResult 0 [total count] pass");

                    tv_result.setText(getString(R.string.IDS_RESULT) + " : pass");
                    tv_result.setTextColor(Color.BLUE);
                    bMLC_BLE_Result = true;
                    finish();
                } else
                {
                    mTotalResult = "fail" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                    resultData = "WaterProofTest||" + mTotalResult;
                    Log.i(TAG, "[total count] fail");
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                    tv_result.setTextColor(Color.RED);
                    bMLC_BLE_Result = false;
                }
                Log.i(TAG, "data4Ble 1 " + resultData);
                break;

            // Same as case 0, but it does not send the BLE flag message and it uses the five-value
            // report, which appends tLeak ("0.0") as a fourth value. It also clears both side
            // selections.
            case 4: // barometer self test
                if (resultCode == RESULT_OK)
                {
                    mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                    resultData = "WaterProofTest||" + mTotalResult;
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate).putString("LLEAK",
                            lleak).putString("SLEAK", sleak).putString("HISTORY", history_data).putString
                            ("barometer[0]", mBarometer[0]).putString("barometer[6]", mBarometer[1])
                            .putString("barometer[10]", mBarometer[2]).putString("barometer[15]", mBarometer[3])
                            .putString("barometer[16]", mBarometer[4]).putString("barometer[25]", mBarometer[5]));
                    setGdResult(ResultType.PASS, expireDate, lleak, sleak, tLeak);
                    Log.i(TAG, "onActivityResult 0 [total count] pass");

                    tv_result.setText(getString(R.string.IDS_RESULT) + " : pass");
                    tv_result.setTextColor(Color.BLUE);
                    bMLC_BLE_Result = true;
                    selected_leftDown = false;
                    selected_rightUp = false;
                    finish();
                } else
                {
                    mTotalResult = "fail" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                    resultData = "WaterProofTest||" + mTotalResult;
                    Log.i(TAG, "[total count] fail");
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                    tv_result.setTextColor(Color.RED);
                    bMLC_BLE_Result = false;
                }
                Log.i(TAG, "data4Ble 1 " + resultData);
                break;

            // Worked flow: the main leg returns OK with main = -1, so the main copies are stored
            // and the sub leg is launched with the same code. The sub leg returns OK with sub =
            // -1, so the sub copies are stored; both markers now read "pass", and the combined
            // result is reported before finishing.
            case 1: // both sides
                Log.i(TAG, "[requestCode] - " + requestCode);
                if (resultCode == RESULT_OK)
                {
                    mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                    if (main == -1)
                    {
                        Log.i(TAG, "mainResult = " + main);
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

                        // main side passed, continue with the sub side
                        Intent intent = new Intent(MobileDoctor_Manual_WaterProofTest_IQC.this, MobileDoctor_Manual_Waterproof_FoldFlip_Bmlc.class);
                        // selected_leftDown is true here, since code 1 requires both sides, and
                        // the same request code brings the sub leg's result back into this case.
                        intent.putExtra("Folder_Sub", selected_leftDown);
                        intent.putExtra("Fold_Flip", is_FOLD);
                        startActivityForResult(intent, requestTestCode);
                    } else if (sub == -1)
                    {
                        Log.i(TAG, "subResult = " + sub);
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

                    } else
                    {
                        Log.i(TAG, "both else ");
                        Log.i(TAG, "bMLC_BLE_MAIN_RESULT = " + bMLC_BLE_MAIN_RESULT);
                        Log.i(TAG, "bMLC_BLE_SUB_RESULT = " + bMLC_BLE_SUB_RESULT);
                    }

                    // Checked after either leg. After the main leg only the main marker is "pass",
                    // so nothing is reported until the sub leg returns.
                    if (bMLC_BLE_MAIN_RESULT.contentEquals("pass") && bMLC_BLE_SUB_RESULT.contentEquals("pass"))
                    {
                        tv_result.setText(getString(R.string.IDS_RESULT) + " : pass");
                        tv_result.setTextColor(Color.BLUE);
                        selected_leftDown = false;
                        selected_rightUp = false;
                        if (isSupportFlipWaterProofModels())
                        {
                            sendDiagMessage(new GDNotiBundle("TEST_FLIP_RESULT").putString("FLIP",
                                    String.valueOf(isSupportFlipWaterProofModels())));
                        }
                        else
                        {
                            sendDiagMessage(new GDNotiBundle("TEST_FOLD_RESULT").putString("FOLD",
                                    String.valueOf(isSupportFoldWaterProofModels())));
                        }
                        sendDiagMessage(new GDNotiBundle("TEST_MAIN_RESULT").putString("MEXPIRE", mexpireDate).putString("MLLEAK",
                                mlleak).putString("MSLEAK", msleak).putString("MHISTORY", mhistory_data).putString
                                ("Mbarometer[0]", mMBarometer[0]).putString("Mbarometer[6]", mMBarometer[1])
                                .putString("Mbarometer[10]", mMBarometer[2]).putString("Mbarometer[15]", mMBarometer[3]) .putString("Mbarometer[16]", mMBarometer[4]).putString("Mbarometer[25]",
                                mMBarometer[5]));
                        sendDiagMessage(new GDNotiBundle("TEST_SUB_RESULT").putString("SEXPIRE", sexpireDate).putString("SLLEAK",
                                slleak).putString("SSLEAK", ssleak).putString("SHISTORY", shistory_data).putString
                                ("Sbarometer[0]", mSBarometer[0]).putString("Sbarometer[6]", mSBarometer[1])
                                .putString("Sbarometer[10]", mSBarometer[2]).putString("Sbarometer[15]", mSBarometer[3])
                                .putString("Sbarometer[16]", mSBarometer[4]).putString("Sbarometer[25]", mSBarometer[5]));
                        // Overall PASS, with main and sub each PASS, followed by their stored
                        // expire, long-leak and short-leak values.
                        setGdResult(ResultType.PASS, ResultType.PASS, mexpireDate, mlleak, msleak, ResultType.PASS, sexpireDate, slleak, ssleak);
                        Log.i(TAG, "onActivityResult 1 [total count] pass");
                        finish();
                    } else
                    {
                        Log.i(TAG, "bMLC_BLE_MAIN_RESULT = " + bMLC_BLE_MAIN_RESULT + "bMLC_BLE_SUB_RESULT = " + bMLC_BLE_SUB_RESULT);
                    }
                } else
                {
                    // A failed leg stores that side's values and turns its button red, so a later
                    // Fail press in mOnClick can report them. Any other marker value only logs,
                    // and the screen shows Fail in every case.
                    if (main == -2)
                    {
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
                    } else if (sub == -2)
                    {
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
                    } else
                    {
                        Log.i(TAG, "No Test");
                        Log.i(TAG, "main = " + main);
                        Log.i(TAG, "sub = " + sub);

                    }
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                    tv_result.setTextColor(Color.RED);
                }
                break;

            // Main-only run. On pass the sub side is reported as USKIP with whatever the
            // s-prefixed fields hold (their defaults unless an earlier run changed them); the main
            // values come straight from this result's extras.
            case 2: // main side only
                Log.i(TAG, "[requestCode] - " + requestCode);
                if (resultCode == RESULT_OK)
                {
                    bMLC_BLE_MAIN_RESULT = "pass";
                    selected_leftDown = false;
                    selected_rightUp = false;

                    if (isSupportFlipWaterProofModels())
                    {
                        sendDiagMessage(new GDNotiBundle("TEST_FLIP_RESULT").putString("FLIP",
                                String.valueOf(isSupportFlipWaterProofModels())));
                    }
                    else
                    {
                        sendDiagMessage(new GDNotiBundle("TEST_FOLD_RESULT").putString("FOLD",
                                String.valueOf(isSupportFoldWaterProofModels())));
                    }
                    mMBarometer[0] = mBarometer[0];
                    mMBarometer[1] = mBarometer[1];
                    mMBarometer[2] = mBarometer[2];
                    mMBarometer[3] = mBarometer[3];
                    mMBarometer[4] = mBarometer[4];
                    mMBarometer[5] = mBarometer[5];

                    sendDiagMessage(new GDNotiBundle("TEST_MAIN_RESULT").putString("MEXPIRE", expireDate).putString("MLLEAK",
                            lleak).putString("MSLEAK", sleak).putString("MHISTORY", history_data).putString("Mbarometer[0]",
                            mMBarometer[0]).putString("Mbarometer[6]", mMBarometer[1]).putString("Mbarometer[10]",
                            mMBarometer[2]).putString("Mbarometer[15]", mMBarometer[3]).putString("Mbarometer[16]",
                            mMBarometer[4]).putString("Mbarometer[25]", mMBarometer[5]));
                    setGdResult(ResultType.PASS, ResultType.PASS, expireDate, lleak, sleak, ResultType.USKIP, sexpireDate, slleak, ssleak);
                    Log.i(TAG, "onActivityResult 2 [total count] pass");

                    tv_result.setText(getString(R.string.IDS_RESULT) + " : pass");
                    tv_result.setTextColor(Color.BLUE);
                    finish();
                } else
                {
                    // A main_result of -2 keeps this run's values in the main-side copies for a
                    // later Fail report and turns the main button red.
                    if (main == -2)
                    {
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
                    } else
                    {
                        Log.i(TAG, "main = " + main);
                    }
                    mTotalResult = "fail" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                    Log.i(TAG, "[total count] fail");
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                    tv_result.setTextColor(Color.RED);
                }
                // The composed string is only logged.
                resultData = "WaterProofTest||" + mTotalResult;
                Log.i(TAG, "data4Ble 1 " + resultData);
                break;

            // Sub-only run. On pass the main side is reported as USKIP with the m-prefixed fields,
            // and the sub side as PASS with this result's values.
            case 3: // sub side only
                if (resultCode == RESULT_OK)
                {
                    bMLC_BLE_SUB_RESULT = "pass";
                    if (isSupportFlipWaterProofModels())
                    {
                        sendDiagMessage(new GDNotiBundle("TEST_FLIP_RESULT").putString("FLIP",
                                String.valueOf(isSupportFlipWaterProofModels())));
                    }
                    else
                    {
                        sendDiagMessage(new GDNotiBundle("TEST_FOLD_RESULT").putString("FOLD",
                                String.valueOf(isSupportFoldWaterProofModels())));
                    }
                    mSBarometer[0] = mBarometer[0];
                    mSBarometer[1] = mBarometer[1];
                    mSBarometer[2] = mBarometer[2];
                    mSBarometer[3] = mBarometer[3];
                    mSBarometer[4] = mBarometer[4];
                    mSBarometer[5] = mBarometer[5];

                    sendDiagMessage(new GDNotiBundle("TEST_SUB_RESULT").putString("SEXPIRE", expireDate).putString("SLLEAK",
                            lleak).putString("SSLEAK", sleak).putString("SHISTORY", history_data).putString("Sbarometer[0]",
                            mSBarometer[0]).putString("Sbarometer[6]", mSBarometer[1]).putString("Sbarometer[10]",
                            mSBarometer[2]).putString("Sbarometer[15]", mSBarometer[3]).putString("Sbarometer[16]",
                            mSBarometer[4]).putString("Sbarometer[25]", mSBarometer[5]));

                    setGdResult(ResultType.PASS, ResultType.USKIP, mexpireDate, mlleak, msleak, ResultType.PASS, expireDate, lleak, sleak);
                    Log.i(TAG, "onActivityResult 3 [total count] pass");

                    tv_result.setText(getString(R.string.IDS_RESULT) + " : pass");
                    tv_result.setTextColor(Color.BLUE);
                    selected_leftDown = false;
                    finish();
                }
                else
                {
                    // A sub_result of -2 keeps this run's values in the sub-side copies for a
                    // later Fail report.
                    if(sub == -2)
                    {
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
                    }
                    else
                    {
                        Log.i(TAG, "sub = " + sub);
                    }

                    mTotalResult = "fail" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                    Log.i(TAG, "[total count] fail");
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                    tv_result.setTextColor(Color.RED);
                    // The sub button turns red on any failed sub-only run, whether or not
                    // sub_result was -2.
                    mLeftDown_check.setBackgroundResource(R.drawable.fail_active_t);
                }
                resultData = "WaterProofTest||" + mTotalResult;
                Log.i(TAG, "data4Ble 1 " + resultData);
                break;
        }
    }

    /**
     * Handles the pass, fail and skip buttons; every path, including the default one that defers
     * to the base class, ends in finish().
     */
    @Override
    public void mOnClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_pass:
                sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate).putString("LLEAK", lleak).putString
                        ("SLEAK", sleak).putString("HISTORY", history_data));
                mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                // Pass reports the current single-result strings, which may still be the
                // placeholders if no history or sub-test filled them.
                setGdResult(ResultType.PASS, expireDate, lleak, sleak);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                mTotalResult = "fail" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                // Plain BLE devices report Fail with the readings from the last result and the
                // extra tLeak field.
                if (bMLC_BLE)
                {
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate).putString("LLEAK", lleak).putString
                            ("SLEAK", sleak).putString("HISTORY", history_data));
                    sendDiagMessage(new GDNotiBundle("TEST_BLE_WARTER_RESULT").putString("BLE", String.valueOf(bMLC_BLE)).putString
                            ("barometer[0]", mBarometer[0]).putString("barometer[6]", mBarometer[1]).putString("barometer[10]",
                            mBarometer[2]).putString("barometer[15]", mBarometer[3]).putString("barometer[16]", mBarometer[4])
                            .putString("barometer[25]", mBarometer[5]));
                    Log.i(TAG, "mOnClick expireDate = " + expireDate + " lleak = " + lleak + "sleak = " + sleak + "tleak = "+ tLeak);
                    setGdResult(ResultType.FAIL, expireDate, lleak, sleak, tLeak);
                } else if(bMLC_BLE_FLIP)
                {
                    // The last request code picks what is reported: 1 sends both stored sides, 2
                    // the main side, 3 the sub side, and any other value (0 or 4) sends the single
                    // result with this run's readings.
                    if(requestTestCode == 1)
                    {
                        if (isSupportFlipWaterProofModels())
                        {
                            sendDiagMessage(new GDNotiBundle("TEST_FLIP_RESULT").putString("FLIP",
                                    String.valueOf(isSupportFlipWaterProofModels())));
                        }
                        else
                        {
                            sendDiagMessage(new GDNotiBundle("TEST_FOLD_RESULT").putString("FOLD",
                                    String.valueOf(isSupportFoldWaterProofModels())));
                        }
                        sendDiagMessage(new GDNotiBundle("TEST_MAIN_RESULT").putString("MEXPIRE", mexpireDate).putString("MLLEAK",
                                mlleak).putString("MSLEAK", msleak).putString("MHISTORY", mhistory_data).putString
                                ("Mbarometer[0]", mMBarometer[0]).putString("Mbarometer[6]", mMBarometer[1])
                                .putString("Mbarometer[10]", mMBarometer[2]).putString("Mbarometer[15]", mMBarometer[3]).putString("Mbarometer[16]",
                                mMBarometer[4]).putString("Mbarometer[25]", mMBarometer[5]));
                        sendDiagMessage(new GDNotiBundle("TEST_SUB_RESULT").putString("SEXPIRE", sexpireDate).putString("SLLEAK",
                                slleak).putString("SSLEAK", ssleak).putString("SHISTORY", shistory_data).putString
                                ("Sbarometer[0]", mSBarometer[0]).putString("Sbarometer[6]", mSBarometer[1])
                                .putString("Sbarometer[10]", mSBarometer[2]).putString("Sbarometer[15]", mSBarometer[3])
                                .putString("Sbarometer[16]", mSBarometer[4]).putString("Sbarometer[25]", mSBarometer[5]));
                        Log.i(TAG, "Both mOnClick mexpireDate = " + mexpireDate
                                + " mlleak = " + mlleak + " msleak = " + msleak + " mhistory_data = " + mhistory_data);
                        Log.i(TAG, "Both mOnClick sexpireDate = " + sexpireDate
                                + " slleak = " + slleak + " ssleak = " + ssleak + " shistory_data = " + shistory_data);
                    }
                    else if(requestTestCode == 2)
                    {
                        if (isSupportFlipWaterProofModels())
                        {
                            sendDiagMessage(new GDNotiBundle("TEST_FLIP_RESULT").putString("FLIP",
                                    String.valueOf(isSupportFlipWaterProofModels())));
                        }
                        else
                        {
                            sendDiagMessage(new GDNotiBundle("TEST_FOLD_RESULT").putString("FOLD",
                                    String.valueOf(isSupportFoldWaterProofModels())));
                        }
                        sendDiagMessage(new GDNotiBundle("TEST_MAIN_RESULT").putString("MEXPIRE", mexpireDate).putString("MLLEAK",
                                mlleak).putString("MSLEAK", msleak).putString("MHISTORY", mhistory_data).putString
                                ("Mbarometer[0]", mMBarometer[0]).putString("Mbarometer[6]", mMBarometer[1])
                                .putString("Mbarometer[10]", mMBarometer[2]).putString("Mbarometer[15]", mMBarometer[3]).putString("Mbarometer[16]",
                                mMBarometer[4]).putString("Mbarometer[25]", mMBarometer[5]));
                        Log.i(TAG, "Main mOnClick mexpireDate = " + mexpireDate
                                + " mlleak = " + mlleak + " msleak = " + msleak + " mhistory_data = " + mhistory_data);
                    }
                    else if(requestTestCode == 3)
                    {
                        if (isSupportFlipWaterProofModels())
                        {
                            sendDiagMessage(new GDNotiBundle("TEST_FLIP_RESULT").putString("FLIP",
                                    String.valueOf(isSupportFlipWaterProofModels())));
                        }
                        else
                        {
                            sendDiagMessage(new GDNotiBundle("TEST_FOLD_RESULT").putString("FOLD",
                                    String.valueOf(isSupportFoldWaterProofModels())));
                        }
                        sendDiagMessage(new GDNotiBundle("TEST_SUB_RESULT").putString("SEXPIRE", sexpireDate).putString("SLLEAK",
                                slleak).putString("SSLEAK", ssleak).putString("SHISTORY", shistory_data).putString
                                ("Sbarometer[0]", mSBarometer[0]).putString("Sbarometer[6]", mSBarometer[1])
                                .putString("Sbarometer[10]", mSBarometer[2]).putString("Sbarometer[15]", mSBarometer[3])
                                .putString("Sbarometer[16]", mSBarometer[4]).putString("Sbarometer[25]", mSBarometer[5]));
                        Log.i(TAG, "Main mOnClick sexpireDate = " + sexpireDate
                                + " slleak = " + slleak + " ssleak = " + ssleak + " shistory_data = " + shistory_data);
                    }
                    else
                    {
                        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate).putString("LLEAK", lleak).putString
                                ("SLEAK", sleak).putString("HISTORY", history_data).putString
                                ("barometer[0]", mBarometer[0]).putString("barometer[6]", mBarometer[1]).putString("barometer[10]",
                                mBarometer[2]).putString("barometer[15]", mBarometer[3]).putString("barometer[16]", mBarometer[4])
                                .putString("barometer[25]", mBarometer[5]));
                    }
                    // Example: after a main-only run (code 2), the main side is reported FAIL with
                    // the m-prefixed values and the sub side USKIP with the s-prefixed defaults.
                    Log.i(TAG, "bMLC_BLE_FLIP fail requestTestCode = "+ requestTestCode);
                    // For fold/flip a sub-only run stores main USKIP and sub FAIL; otherwise main
                    // FAIL and sub USKIP.
                    setGdResult(ResultType.FAIL, requestTestCode == 3 ? ResultType.USKIP : ResultType.FAIL, mexpireDate, mlleak, msleak,
                            requestTestCode == 3 ? ResultType.FAIL : ResultType.USKIP, sexpireDate, slleak, ssleak);

                } else
                {
                    // Barometer devices report Fail with the strings from the last history read or
                    // sub-test result.
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate).putString("LLEAK", lleak).putString
                            ("SLEAK", sleak).putString("HISTORY", history_data));
                    setGdResult(ResultType.FAIL, expireDate, lleak, sleak);
                }
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate).putString("LLEAK", lleak).putString
                        ("SLEAK", sleak).putString("HISTORY", history_data));
                mTotalResult = "skip" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                // Skip is reported as USKIP with the current strings.
                setGdResult(ResultType.USKIP, expireDate, lleak, sleak);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Menu and app-switch presses refresh the stored history on barometer devices. The key is
        // still passed to the base class, so default handling is unchanged.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH)
        {
            Log.i(TAG, "onKeyDown : KEYCODE_MENU");
            if (!bMLC_BLE && !bMLC_BLE_FLIP)
            {
                Log.i(TAG, "onKeyDown : KEYCODE_MENU bMLC_BLE == false && bMLC_BLE_FLIP == false");
                getWaterProofTestHistory();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Safe to call repeatedly: it does nothing once the dialog has been dismissed and cleared.
     */
    public void endLoading()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * When run, it closes the loading dialog and cancels further posts of itself. It then shows or
     * reports the outcome: plain BLE devices use bMLC_BLE_Result, and all other devices re-read
     * history and pass only when a test was started and the leak is in range.
     */
    final Runnable connectionCheckRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            endLoading();

            connectionCheckHandler.removeCallbacks(connectionCheckRunnable);

            if (bMLC_BLE)
            {
                if (bMLC_BLE_Result == true)
                {
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Pass");
                    mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate).putString("LLEAK",
                            lleak).putString("SLEAK", sleak).putString("HISTORY", history_data));
                    setGdResult(ResultType.PASS, expireDate, lleak, sleak);
                    Log.i(TAG, "[total count] pass");
                    connectionCheckHandler.removeCallbacks(connectionCheckRunnable);
                    finish();
                    Log.i(TAG, "data " + "WaterProofTest||" + mTotalResult);

                } else
                {
                    tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                    tv_result.setTextColor(Color.RED);
                }
            } else
            {
                // When no usable history is found, the result text is left as it was.
                if (getWaterProofTestHistory())
                {
                    if (checkWaterProof && (!history_data.contentEquals("NoHistory")) && resultLeak())
                    {
                        tv_result.setText(getString(R.string.IDS_RESULT) + " : Pass");
                        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("EXPIRE", expireDate).putString("LLEAK",
                                lleak).putString("SLEAK", sleak).putString("HISTORY", history_data));
                        mTotalResult = "pass" + "&&" + expireDate + "&&" + lleak + "&&" + sleak + "&&" + history_data;
                        setGdResult(ResultType.PASS, expireDate, lleak, sleak);
                        Log.i(TAG, "[total count] pass");
                        connectionCheckHandler.removeCallbacks(connectionCheckRunnable);
                        finish();
                        Log.i(TAG, "data " + "WaterProofTest||" + mTotalResult);

                    } else
                    {
                        tv_result.setText(getString(R.string.IDS_RESULT) + " : Fail");
                        tv_result.setTextColor(Color.RED);
                    }
                }
            }
        }
    };

    /**
     * A self-test record is judged by its field count. 8 fields need getLLeak_2 in (-15, 6]; 13
     * fields need getLLeak in (-30, 16]; 23 fields also need getSLeak in (-30, 12]; any other
     * count gives false. Records that are not self-test always use the 23-field rule. For example,
     * a 13-field record with a long leak of 10.5 passes, while 17.0 or the -100 sentinel fails.
     */
    public boolean resultLeak()
    {
        if (mWaterTestSelf)
        {
            try
            {
                if (history_data == null)
                {
                    return false;
                }

                // The field count alone decides which formula and which limits apply.
                String[] temp_history = history_data.split(",");
                if (temp_history.length == 8)
                {
                    Log.i(TAG, "temp_history.length == 8");
                    float tLeak = -15.0f;

                    tLeak = getLLeak_2();

                    Log.i(TAG, "resultLeak getLLeak_2() = " + tLeak);
                    if ((tLeak > -15.0f) && (tLeak <= 6.0f))
                    {
                        return true;
                    }
                    return false;
                } else if (temp_history.length == 13)
                {
                    Log.i(TAG, "temp_history.length == 13");
                    float tLeak = -30.0f;

                    tLeak = getLLeak();

                    Log.i(TAG, "resultLeak getLLeak() = " + tLeak);
                    if ((tLeak > -30.0f) && (tLeak <= 16.0f))
                    {
                        return true;
                    }
                    return false;
                } else if (temp_history.length == 23)
                {
                    Log.i(TAG, "temp_history.length == 23");
                    float decLeak = -30.0f;
                    float grtSLeak = -30.0f;
                    decLeak = getLLeak();
                    grtSLeak = getSLeak();
                    Log.i(TAG, "resultLeak getLLeak = " + decLeak + " grtSLeak = " + grtSLeak);

                    if ((decLeak > -30.0f) && (decLeak <= 16.0f) && (grtSLeak > -30.0f) && (grtSLeak <= 12.0f))
                    {
                        return true;
                    }
                    return false;
                } else
                {
                    Log.i(TAG, "else resultLeak");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        } else
        {
            float decLeak = -30.0f;
            float grtSLeak = -30.0f;
            decLeak = getLLeak();
            grtSLeak = getSLeak();

            if ((decLeak > -30.0f) && (decLeak <= 16.0f) && (grtSLeak > -30.0f) && (grtSLeak <= 12.0f))
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * When external power connects, a background thread injects two Back key presses 100 ms apart
     * through Instrumentation, which normally closes this screen. A disconnect is only logged.
     */
    private BroadcastReceiver UsbConnectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.i(TAG, "onReceive start, action : " + action);
            if (action.equals(Intent.ACTION_POWER_CONNECTED))
            {
                Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_CONNECTED");

                Thread thread = new Thread(new Runnable()
                {
                    public void run()
                {
                    new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                    SystemClock.sleep(100);
                    new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                    SystemClock.sleep(100);
                }
                });
                thread.start();
                Log.i(TAG, "connected with GD");

                Thread t = new Thread()
                {
                    @Override
                    public void run()
                    {
                        super.run();
                    }
                };
                t.start();

            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED))
            {
                Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_DISCONNECTED");
            }
        }
    };
    /**
     * Assigned by whichever screen builder ran; onResume registers the receiver with it.
     */
    IntentFilter mUSBIntentFilter;

    /**
     * Chooses between two history sources, the first file and a second log file, and fills
     * history_data, expireDate, lleak and sleak. When both files exist the newer record wins, and
     * a date that cannot be parsed favours the second file. Using the second file sets
     * mWaterTestSelf. It returns true only when history_data holds a record; when neither file
     * exists it leaves a record of 23 zero fields and returns false.
     */
    public boolean getWaterProofTestHistory()
    {
        Log.i(TAG, "WaterProofTestHistory start ");

        // Leaks default to "0.0", and history_data and expireDate are reset, so values from a
        // previous read do not survive a path that finds no record.
        lleak = "0.0";
        sleak = "0.0";

        File file = new File("/data/data/com.sec.android.app.hwmoduletest/files/barometerData");
        File file2 = new File("/data/log/barometerData.LOG");

        history_data = "null";
        expireDate = "0";
        expireDate_2 = "0";

        Date Data1 = new Date();
        Date Data2 = new Date();
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMddhhss");
        boolean RC_first = true;

        if (mWaterProofManager == null)
        {
            mWaterProofManager = new DtWaterProofManager(getApplicationContext());
        }

        if (file.exists())
        {
            Log.i(TAG, "WaterProofTestHistory file.exists() ");
            // Reads the most recent record and its date from the first source; the sentinel
            // strings "NoHistory" or "NA" mean no usable record.
            history_data = mWaterProofManager.readBarometerStringRecentFile(12, 10);
            expireDate = mWaterProofManager.readRecentFileDate();

            if (file2.exists())
            {

                try
                {
                    // Only the date of the second source is needed at this point; its record is
                    // read again below if it turns out to be newer.
                    mWaterProofManager.readBarometerStringRecentFile_for_Second(12, 10);
                    expireDate_2 = mWaterProofManager.readRecentFileDate_for_Second();

                    // A date string of null or "0" leaves that Date at the time it was
                    // constructed, so the comparison then uses the current time for that side.
                    Data1 = (expireDate != null && expireDate != "0") ? s.parse(expireDate) : Data1;
                    Data2 = (expireDate_2 != null && expireDate_2 != "0") ? s.parse(expireDate_2) : Data2;

                    // the more recent of the two records is used
                    if (Data1.before(Data2))
                    {
                        // The second source is newer, so RC_first is cleared and the block below
                        // switches to the second file.
                        Log.i(TAG, "WaterProofTestHistory internal ");
                        RC_first = false;
                    } else
                    {
                        Log.i(TAG, "WaterProofTestHistory Original ");
                        RC_first = true;
                    }

                } catch (Exception e)
                {
                    e.printStackTrace();
                    // A date that cannot be parsed, or an Error raised while reading, makes the
                    // code prefer the second file.
                    RC_first = false;
                } catch (Error e)
                {
                    e.printStackTrace();
                    RC_first = false;
                }

            } else
            {
                RC_first = true;
                Log.i(TAG, "WaterProofTestHistory no self water");
            }

            // The second file is used when the first has no usable record or is older. If the
            // second file does not exist here, the method reports no history even though the first
            // file exists.
            if ((history_data.contentEquals("NoHistory")) || (history_data.contentEquals("NA")) || (RC_first == false))
            {
                if (file2.exists())
                {
                    history_data = mWaterProofManager.readBarometerStringRecentFile_for_Second(12, 10);
                    expireDate = mWaterProofManager.readRecentFileDate_for_Second();

                    Log.i(TAG, "file2.exists() " + history_data);
                    mWaterTestSelf = true;

                    // Unusable second-file data normalises history_data to "NoHistory" and clears
                    // the self-test flag, so resultLeak and the result screen treat it as absent
                    // history.
                    if ((history_data.contentEquals("NoHistory")) || (history_data.contentEquals("NA")))
                    {
                        Log.i(TAG, "WaterProofTestHistory file 1 exist, file2 exist, but file 2 10min past already");
                        history_data = "NoHistory";
                        mWaterTestSelf = false;
                        Log.i(TAG, "else history_data  NoHistory ");
                        return false;
                    } else
                    {
                        if (history_data != null)
                        {
                            String[] temp_history = history_data.split(",");

                            if (temp_history.length == 8)
                            {
                                // The leak is kept as a two-decimal string; for example, a
                                // computed 12.3456 becomes "12.35" and the -100 sentinel becomes
                                // "-100.00".
                                lleak = String.format("%.2f", getLLeak_2());
                                Log.i(TAG, "else if file2 historydata.length == 8  getLLeak_2 : " + lleak);
                            } else if (temp_history.length == 13)
                            {
                                lleak = String.format("%.2f", getLLeak());
                                Log.i(TAG, "else if file2 historydata.length == 13 : " + lleak);
                            } else if (temp_history.length == 23)
                            {
                                // Only 23-field records carry a short leak; for 8 and 13 fields
                                // sleak stays "0.0".
                                lleak = String.format("%.2f", getLLeak());
                                sleak = String.format("%.2f", getSLeak());
                                Log.i(TAG, "else if file2 historydata.length == 23 : " + "lleak = " + lleak + " sleak = " + sleak);
                            } else
                            {
                                Log.i(TAG, "else file2.exists() ");
                            }
                        } else
                        {
                            Log.i(TAG, "History data is null");
                        }
                        Log.i(TAG, "file2 WaterProofTestHistory : " + history_data + " lleak : " + lleak + " sleak : " + sleak +
                                " expireDate : " + expireDate);
                        return true;
                    }
                } else
                {

                    Log.i(TAG, "WaterProofTestHistory no file 1 10 min past , no water self test");
                    mWaterTestSelf = false;
                    return false;
                }
            } else
            {

                // The first file's record is newer and usable, so both leaks come from the
                // 13/23-field formulas. mWaterTestSelf is left as it was before this call.
                lleak = String.format("%.2f", getLLeak());
                sleak = String.format("%.2f", getSLeak());
            }
            Log.i(TAG, "WaterProofTestHistory : " + history_data + " lleak : " + lleak + " sleak : " + sleak + " expireDate : " + expireDate);
            return true;
        } else
        {
            if (file2.exists())
            {
                history_data = mWaterProofManager.readBarometerStringRecentFile_for_Second(12, 10);
                expireDate = mWaterProofManager.readRecentFileDate_for_Second();

                Log.i(TAG, "else if file2.exists() " + history_data);

                if ((history_data.contentEquals("NoHistory")) || (history_data.contentEquals("NA")))
                {
                    Log.i(TAG, "else if file2 10 min past ");
                    history_data = "NoHistory";
                    mWaterTestSelf = false;
                    return false;
                } else
                {
                    if (history_data != null)
                    {
                        String[] temp_history = history_data.split(",");

                        if (temp_history.length == 8)
                        {
                            lleak = String.format("%.2f", getLLeak_2());
                            Log.i(TAG, "else if(file2.exists()) historydata.length == 8 WaterProofTestHistory getLLeak_2 : " + lleak);
                            // Every usable second-file record marks the run as a self test,
                            // including records whose field count fits no formula.
                            mWaterTestSelf = true;
                        } else if (temp_history.length == 13)
                        {
                            lleak = String.format("%.2f", getLLeak());
                            Log.i(TAG, "else if(file2.exists())  historydata.length == 13 : " + lleak);
                            mWaterTestSelf = true;
                        } else if (temp_history.length == 23)
                        {
                            lleak = String.format("%.2f", getLLeak());
                            sleak = String.format("%.2f", getSLeak());
                            Log.i(TAG, "else if(file2.exists()) historydata.length == 23 : " + "lleak = " + lleak + " sleak = " + sleak);
                            mWaterTestSelf = true;
                        } else
                        {
                            mWaterTestSelf = true;
                            Log.i(TAG, "else file2.exists() ");
                        }
                    }
                    Log.i(TAG, "else if file2.exists() WaterProofTestHistory : " + history_data + " lleak : " + lleak + " sleak : " +
                            sleak + " expireDate : " + expireDate);
                    return true;
                }
            } else
            {
                Log.i(TAG, "WaterProofTestHistory : Not file exist");
                // Builds "0" followed by 22 copies of ",0", giving 23 fields. On that record the
                // leak formulas find sample 0 not above 1 and return the -100 sentinel.
                history_data = "0";
                for (int i = 1; i < 23; i++)
                {
                    history_data += ",0";
                }
                return false;
            }
        }
    }

    /**
     * Long leak for 8-field records, computed as 100 × (sample 7 − sample 3) / (sample 0 − sample
     * 3). For example, samples 0, 3 and 7 of 1020, 1000 and 1001 give 100 × 1 / 20 = 5%, which
     * resultLeak accepts. An empty field gives -100.
     */
    public float getLLeak_2()
    {
        float grtLLeak = -100f;
        String[] temp = history_data.split(",");
        Float number[] = new Float[23];
        float v1 = -1, v2 = -1, v3 = -1;

        for (int cal = 0; cal < (temp.length); cal++)
        {
            if ((temp[cal] == null) || (temp[cal].contentEquals("")))
            {
                return -100f;
            } else
            {
                number[cal] = Float.parseFloat(temp[cal]);
                Log.i(TAG, "getLLeak_2 number[" + cal + "] = " + number[cal]);
            }
            Log.i(TAG, "getLLeak_2 number[" + cal + "] = " + number[cal]);
        }

        // Sentinel check on the first drop: both samples above 1 but dropping by less than 2.0
        // means the record is rejected.
        if (number[0] > 1 && number[1] > 1)
        {
            if ((number[0] - number[1]) < L_LEAK_INITIAL_CHECK_SPEC)
            {
                return -100f;
            }
        }

        // Every sample used must be above 1; otherwise the result stays at -100, which fails every
        // range in resultLeak.
        if ((number[0] > 1) && (number[3] > 1) && (number[7] > 1))
        {

            v1 = number[7] - number[3];
            v2 = number[0] - number[3];
            v3 = v1 / v2;
            grtLLeak = 100 * v3;

            Log.i(TAG, "CalculatePressure:getLLeak_1=" + String.valueOf(v1) + ", v2=" + String.valueOf(v2) + ", v3=" +
                    String.valueOf(v3));
        }
        String val = String.format("%.2f", grtLLeak);

        Log.i(TAG, "CalculatePressure:getLLeak_value=" + val + "%");
        return grtLLeak;
    }

    /**
     * Long leak for 13- and 23-field records, computed as 100 × (sample 12 − sample 3) / (sample 0
     * − sample 3). For example, 1020, 1000 and 1003 give 100 × 3 / 20 = 15%, inside (-30, 16].
     * Fields beyond the 23rd are ignored.
     */
    public float getLLeak()
    {
        float grtLLeak = -100f;
        String[] temp = history_data.split(",");
        Float number[] = new Float[23];
        float v1 = -1, v2 = -1, v3 = -1;

        for (int cal = 0; (cal < temp.length) && (cal < 23); cal++)
        {
            if ((temp[cal] == null) || (temp[cal].contentEquals("")))
            {
                return -100f;
            } else
            {
                number[cal] = Float.parseFloat(temp[cal]);
                Log.i(TAG, "number[" + cal + "] = " + number[cal]);
            }
            Log.i(TAG, "number[" + cal + "] = " + number[cal]);
        }

        if (number[0] > 1 && number[1] > 1)
        {
            if ((number[0] - number[1]) < L_LEAK_INITIAL_CHECK_SPEC)
            {
                return -100f;
            }
        }

        // Samples 0, 3 and 12 must all be above 1; otherwise the -100 sentinel is returned.
        if ((number[0] > 1) && (number[3] > 1) && (number[12] > 1))
        {
            v1 = number[12] - number[3];
            v2 = number[0] - number[3];
            v3 = v1 / v2;
            grtLLeak = 100 * v3;
            Log.i(TAG, "CalculatePressure:getLLeak_1=" + String.valueOf(v1) + ", v2=" + String.valueOf(v2) + ", v3=" +
                    String.valueOf(v3));
        }
        String val = String.format("%.2f", grtLLeak);
        Log.i(TAG, "CalculatePressure:getLLeak_value=" + val + "%");
        return grtLLeak;
    }

    /**
     * Short leak for 23-field records: the change between samples 13 and 22, scaled by the same
     * first drop. For example, samples 13 and 22 of 1005 and 1007 with samples 0 and 3 of 1020 and
     * 1000 give 100 × 2 / 20 = 10%, within the limit of 12 used by resultLeak.
     */
    public float getSLeak()
    {
        float grtSLeak = -100f;
        String[] temp = history_data.split(",");
        Float number[] = new Float[23];
        float v1 = -1, v2 = -1, v3 = -1;

        for (int cal = 0; (cal < temp.length) && (cal < 23); cal++)
        {
            if ((temp[cal] == null) || (temp[cal].contentEquals("")))
            {
                Log.i(TAG, "getSLeak split[i] ==null || split[i].contentEquals()");
                return -100f;
            } else
            {
                number[cal] = Float.parseFloat(temp[cal]);
                Log.i(TAG, "number[" + cal + "] = " + number[cal]);
            }
            Log.i(TAG, "number[" + cal + "] = " + number[cal]);
        }

        if (number[0] > 1 && number[1] > 1)
        {
            if ((number[0] - number[1]) < L_LEAK_INITIAL_CHECK_SPEC)
            {
                return -100f;
            }
        }

        // All four samples must be above 1; otherwise the -100 sentinel is returned, which fails
        // the short-leak range.
        if ((number[0] > 1) && (number[3] > 1) && (number[13] > 1) && (number[22] > 1))
        {

            v1 = number[22] - number[13];
            v2 = number[0] - number[3];
            v3 = v1 / v2;
            grtSLeak = 100 * v3;

            Log.i(TAG, "CalculatePressure:getSLeak_v1=" + String.valueOf(v1) + ", v2=" + String.valueOf(v2) + ", v3=" +
                    String.valueOf(v3));
        }
        String val = String.format("%.2f", grtSLeak);
        Log.i(TAG, "CalculatePressure:getSLeak_value=" + val + "%");
        return grtSLeak;
    }

    /**
     * Creates one cancelable ProgressDialog at most; later calls do nothing until endLoading
     * clears it.
     */
    public void startLoading(Context context)
    {
        if (loadingDialog == null)
        {
            loadingDialog = ProgressDialog.show(context, "Connecting...", "Please Wait...", false, true);

        }
    }

    /**
     * Single-result report; the value joins expire date, long leak and short leak with "/", for
     * example "0/5.00/0.00".
     */
    private void setGdResult(ResultType result, String expireDate, String lleak, String sleak)
    {
        GdResultTxt gdResultTxt = new GdResultTxt("DA", "WaterProofTest", Utils.getResultString(result));
        gdResultTxt.addValue("WaterProofTest_Value", expireDate + "/" + lleak + "/" + sleak);
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", gdResultTxt));
    }

    /**
     * Same report as the three-value form with tLeak appended as a fourth "/" field, used by the
     * barometer self-test pass and the BLE fail path.
     */
    private void setGdResult(ResultType result, String expireDate, String lleak, String sleak, String tLeak)
    {
        GdResultTxt gdResultTxt = new GdResultTxt("DA", "WaterProofTest", Utils.getResultString(result));
        gdResultTxt.addValue("WaterProofTest_Value", expireDate + "/" + lleak + "/" + sleak + "/" + tLeak);
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", gdResultTxt));
    }

    /**
     * Two-sided report. The overall result labels the entry, and the value holds eight "/" fields:
     * the main result in its string form, the main expire, long and short leak, then the same four
     * fields for the sub side.
     */
    private void setGdResult(ResultType result, ResultType mResult, String mExpireDate, String mLLeak, String mSLeak, ResultType sResult,
                             String sExpireDate, String sLLeak, String sSLeak)
    {
        GdResultTxt gdResultTxt = new GdResultTxt("DA", "WaterProofTest", Utils.getResultString(result));
        gdResultTxt.addValue("WaterProofTest_Value", mResult + "/" + mExpireDate + "/" + mLLeak + "/" + mSLeak + "/" + sResult +
                "/" + sExpireDate + "/" + sLLeak + "/" + sSLeak);
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle e)
    {
        // A GD exception is reported as NA with empty values, so the value reads "//".
        setGdResult(ResultType.NA, "", "", "");
    }

    @Override
    protected void setGdResult(ResultType resultType, GDBundle bundle, int type)
    {
        // The bundle and type are ignored; the current single-result fields are reported instead.
        setGdResult(resultType, expireDate, lleak, sleak); // ignore GDBundle
    }
}
