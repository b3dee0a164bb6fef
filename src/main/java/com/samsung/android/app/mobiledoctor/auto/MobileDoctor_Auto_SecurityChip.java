/*
 * Runs a security-chip self test that combines a boot property with two checks answered over
 * broadcasts by another package, then reports one aggregated result. startDiagnosis registers the
 * reply receiver, grades the property through isSupportGRDM and checkStatus, sends two requests,
 * and then blocks its thread in a Looper. Each reply is graded in the receiver and followed by
 * checkFinished, which reports PASS, CHECK or FAIL once all three statuses leave "None"; a
 * 60-second timer reports FAIL if they never do. mIsSentResult lets only the first reporting path
 * through, and sendResultOnce then unregisters the receiver and quits the Looper.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.GdSystemProperties;

@DiagnosticsUnitAnno(DiagCode = "BF3",
        DiagType = DiagType.AUTO,
        Repair = false)

public class MobileDoctor_Auto_SecurityChip extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_SecurityChip";

    /**
     * "None" marks a check that has not answered yet. The three status fields mGRDM_status,
     * mChipAttackCheck and mKeyCertCheck are only ever assigned string literals, so checkFinished
     * can compare them to literals with ==.
     */
    private String mTotalResult = "None";
    private String mChipAttackCheck = "None";
    private String mKeyCertCheck = "None";
    private String mGRDM_status = "None";
    /**
     * The *Data fields keep the raw text each check returned, reported next to the graded status.
     */
    private String mChipAttackCheckData = "None";
    private String mKeyCertCheckData = "None";
    private String mGRDM_statusData = "None";
    /**
     * Replies come back under ACTION_GRDM_RECEIVER and carry the same DATA_INTEGER value, which
     * tells the receiver which check answered.
     */
    public static final String ACTION_GRDM_REQUEST = "com.samsung.android.grdm.test.action.CS_REQUEST";
    public static final String ACTION_GRDM_RECEIVER = "com.samsung.android.grdm.test.action.CS_RESPONSE";

    /**
     * Set by whichever path reports first; every sender tests it, so only one result goes out per
     * run.
     */
    private boolean mIsSentResult = false;
    /**
     * Looper of the thread blocked in startDiagnosis, kept so sendResultOnce can quit it and let
     * startDiagnosis return; it stays null on the NA and NS paths.
     */
    private Looper mLooper = null;

    /**
     * Resets the statuses to "None" so checkFinished cannot count answers from an earlier run;
     * mIsSentResult is reset in startDiagnosis instead.
     */
    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        mTotalResult = "None";
        mChipAttackCheck = "None";
        mKeyCertCheck = "None";
        mGRDM_status = "None";
        mChipAttackCheckData = "None";
        mKeyCertCheckData = "None";
        mGRDM_statusData = "None";
    }

    protected void SendResult(String result) { }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");

        // Registered before any branch, because sendResultOnce unregisters it on the NA and NS
        // paths as well. It is also registered before the requests go out so that no reply is
        // missed. On Android O and later the flags overload marks it exported, which lets the
        // other package's reply be delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.registerReceiver(mBroadcastReceiverCecurityChip, new IntentFilter(ACTION_GRDM_RECEIVER), Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mBroadcastReceiverCecurityChip, new IntentFilter(ACTION_GRDM_RECEIVER));
        }

        mIsSentResult = false;

        // Precedence: an excluded diagnostic code reports NA and an empty boot property reports
        // NS; only otherwise are the requests sent. isSupportGRDM also grades the property, so
        // mGRDM_status is already set before any reply arrives.
        if (isExceptedTest(getDiagCode())) {
            sendNA();
        } else if (!isSupportGRDM()) {
            sendNS();
        } else {
            // 1: chip attack check, 2: key/certificate check
            sendBroad(1);
            sendBroad(2);

            // Keep this thread looping so the timeout below can fire
            Looper.prepare();
            // Looper.prepare throws if the thread already has a Looper, so startDiagnosis must run
            // on a thread without one; the Handler created next binds to this Looper.
            mLooper = Looper.myLooper();

            // After 60000 ms (60 s) the runnable calls checkFinished. If any status is still
            // "None", it sends FAIL with whatever partial values arrived. If all three are set,
            // checkFinished reports the result, unless one was already sent.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    boolean alreadyFinished = checkFinished();
                    if (alreadyFinished == false) {
                        Log.i(TAG, "Timeout 60s SEND FAIL!!");
                        sendFail();
                    }
                }
            }, 60000);

            // Blocks here until sendResultOnce calls quit, after the second reply or after the
            // timeout.
            Looper.loop();
        }
    }

    /**
     * Stores the raw property in mGRDM_statusData. An empty value leads to NS; any other value is
     * graded by checkStatus before returning true.
     */
    private boolean isSupportGRDM() {
        mGRDM_statusData = GdSystemProperties.get("ro.boot.grdm_status");
        Log.i(TAG, "isSupportGRDM : " + mGRDM_statusData);

        if ("".equals(mGRDM_statusData)) {
            Log.i(TAG, "Not support");
            return false;
        }
        checkStatus();
        return true;
    }

    /**
     * Returns true exactly when the same boot property is empty, the same condition under which
     * startDiagnosis reports NS.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle) {
        String grdm_status = GdSystemProperties.get("ro.boot.grdm_status");
        Log.i(TAG, "isSupportGRDM : " + grdm_status);

        if ("".equals(grdm_status)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Puts "na" in the total and in all six detail slots, keeping the seven-field layout that
     * sendFail and checkFinished use.
     */
    private void sendNA () {
        if (mIsSentResult == true) {
            return;
        }

        mIsSentResult = true;

        Log.i(TAG, "[total count] NA");
        mTotalResult = "na";

        String strResult = "SecurityChip||" + mTotalResult +
                "&&" + "na" +
                "&&" + "na" +
                "&&" + "na" +
                "&&" + "na" +
                "&&" + "na" +
                "&&" + "na";

        sendResultOnce(Defines.ResultType.NA, strResult);
    }

    /**
     * Builds the same string as sendNA but reports it as NS; used when the boot property is empty.
     */
    private void sendNS () {
        if (mIsSentResult == true) {
            return;
        }

        mIsSentResult = true;

        Log.i(TAG, "[total count] NA");
        mTotalResult = "na";

        String strResult = "SecurityChip||" + mTotalResult +
                "&&" + "na" +
                "&&" + "na" +
                "&&" + "na" +
                "&&" + "na" +
                "&&" + "na" +
                "&&" + "na";


        sendResultOnce(Defines.ResultType.NS, strResult);
    }

    /**
     * Shared by sendNA, sendNS, sendFail and checkFinished, each of which sets mIsSentResult
     * first. It records the result, passes the text to SendResult, unregisters the receiver, and
     * quits the Looper if one is running.
     */
    private void sendResultOnce(Defines.ResultType type, String strResult) {
        Log.i(TAG, "[sendResultOnce] : " + type + " data : " + strResult);

        setGdResult(type);

        SendResult(strResult);

        if (mBroadcastReceiverCecurityChip != null) {
            mContext.unregisterReceiver(mBroadcastReceiverCecurityChip);
        }

        if (mLooper != null) {
            mLooper.quit();
            mLooper = null;
        }
    }

    /**
     * Timeout report: any check that never answered appears as "None" in the string.
     */
    private void sendFail() {
        if (mIsSentResult == true) {
            return;
        }

        mIsSentResult = true;

        Log.i(TAG, "[total count] FAIL");
        mTotalResult = "fail";

        String strResult = "SecurityChip||" + mTotalResult +
                "&&" + mGRDM_status +
                "&&" + mGRDM_statusData +
                "&&" + mChipAttackCheck +
                "&&" + mChipAttackCheckData +
                "&&" + mKeyCertCheck +
                "&&" + mKeyCertCheckData;


        sendResultOnce(Defines.ResultType.FAIL, strResult);
    }

    /**
     * Case-insensitive grading: "normal" is pass, "abnormal" or "fail" is check, and anything else
     * is fail. For example, "Abnormal" gives check and "unknown" gives fail.
     */
    private void checkStatus() {
        if ("normal".equalsIgnoreCase(mGRDM_statusData)) {
            Log.i(TAG, "mGRDM_status PASS");
            mGRDM_status = "pass";
        } else if ("abnormal".equalsIgnoreCase(mGRDM_statusData) ||
                "fail".equalsIgnoreCase(mGRDM_statusData)) {
            Log.i(TAG, "mGRDM_status CHECK");
            mGRDM_status = "check";
        } else {
            Log.i(TAG, "mGRDM_status FAIL");
            mGRDM_status = "fail";
        }
    }

    /**
     * Sends one request with command 0. iData 1 asks for the chip attack check and 2 for the
     * key/certificate check, and the reply echoes the number.
     */
    private void sendBroad(int iData) {
        Log.i(TAG, "[sendBroad] param :" + iData);

        Intent intent;
        intent = new Intent(ACTION_GRDM_REQUEST);
        intent.setPackage("com.sem.factoryapp");
        intent.putExtra("com.samsung.android.grdm.test.extra.CMD", 0);
        intent.putExtra("com.samsung.android.grdm.test.extra.DATA_INTEGER", iData);
        mContext.sendBroadcast(intent);
    }

    /**
     * Registered without a Handler, so onReceive runs on the application's main thread, not on the
     * thread blocked in startDiagnosis.
     */
    private BroadcastReceiver mBroadcastReceiverCecurityChip = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.i(TAG, "mBroadcastReceiver - action : " + action);

            // Replies with any other DATA_INTEGER, including a missing one read as -1, are logged
            // and change no status, but checkFinished still runs.
            if (action.equals(ACTION_GRDM_RECEIVER)) {
                int id = intent.getIntExtra("com.samsung.android.grdm.test.extra.CMD", -1);
                int iData = intent.getIntExtra("com.samsung.android.grdm.test.extra.DATA_INTEGER", -1);
                String returnCode = intent.getStringExtra("com.samsung.android.grdm.test.extra.DATA_STRING");

                Log.i(TAG, "mBroadcastReceiver - cmdId : " + id + " iData : " + iData + " returnCode :" + returnCode);

                // Tested in this order: null is fail, "OK,00,NONE" in any case is pass, any text
                // containing "NG_ATTACKED" is fail, exactly "NG,NONE,NONE" (case-sensitive) is
                // check, and anything else is fail. For example, "ng,none,none" falls through to
                // fail.
                if (iData == 1) {
                    mChipAttackCheckData = returnCode;
                    if (mChipAttackCheckData == null) {
                        Log.i(TAG, "mChipAttackCheckData FAIL");
                        mChipAttackCheck = "fail";
                    } else if ("OK,00,NONE".equalsIgnoreCase(mChipAttackCheckData)) {
                        Log.i(TAG, "mChipAttackCheckData PASS");
                        mChipAttackCheck = "pass";
                    } else if (mChipAttackCheckData.contains("NG_ATTACKED")) {
                        Log.i(TAG, "mChipAttackCheckData FAIL");
                        mChipAttackCheck = "fail";
                    } else if ("NG,NONE,NONE".equals(mChipAttackCheckData)) {
                        Log.i(TAG, "mChipAttackCheckData CHECK");
                        mChipAttackCheck = "check";
                    } else {
                        Log.i(TAG, "mChipAttackCheckData FAIL");
                        mChipAttackCheck = "fail";
                    }
                } else if (iData == 2) {
                    mKeyCertCheckData = returnCode;
                    // "OK" or "NG" in any case gives pass or check. Any other text gives fail, and
                    // so does a null extra, because equalsIgnoreCase(null) returns false.
                    if ("OK".equalsIgnoreCase(mKeyCertCheckData)) {
                        Log.i(TAG, "mKeyCertCheckData PASS");
                        mKeyCertCheck = "pass";
                    } else if ("NG".equalsIgnoreCase(mKeyCertCheckData)) {
                        Log.i(TAG, "mKeyCertCheckData CHECK");
                        mKeyCertCheck = "check";
                    } else {
                        Log.i(TAG, "mKeyCertCheckData FAIL");
                        mKeyCertCheck = "fail";
                    }
                } else {
                    Log.i(TAG, "Invalid iData : " + iData);
                }

                // After only one reply the other check is still "None", so this returns false
                // until both replies have arrived.
                checkFinished();
            }
        }
    };

    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle bundle, int diagCode) { setGdResult(type); }

    @Override
    public void handleGdException(GDBundle d) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Records all six graded and raw values as they stand when the result is set, so
     * handleGdException's NA records whatever had arrived.
     */
    private void setGdResult(Defines.ResultType type) {
        GdResultTxt result = new GdResultTxt("BF", "SecurityChip", Utils.getResultString(type));
        result.addValue("GRDM_status", mGRDM_status);
        result.addValue("GRDM_statusData", mGRDM_statusData);
        result.addValue("ChipAttackCheck", mChipAttackCheck);
        result.addValue("ChipAttackCheckData", mChipAttackCheckData);
        result.addValue("KeyCertCheck", mKeyCertCheck);
        result.addValue("KeyCertCheckData", mKeyCertCheckData);

        setResult(type, new GdResultTxtBuilder(mContext, Utils.getResultString(type), getDiagCode(), "", result));
    }

    /**
     * Returns false while any status is "None"; otherwise it reports once and returns true, or
     * returns true without sending if a result already went out. Any fail gives FAIL, else any
     * check gives CHECK, else PASS. For example, pass, check, fail gives FAIL, and pass, check,
     * pass gives CHECK.
     */
    private boolean checkFinished() {
        String strResult = null;
        Defines.ResultType type = Defines.ResultType.NA;

        if ((mGRDM_status == "None") || (mChipAttackCheck == "None") || (mKeyCertCheck == "None")) {
            Log.i(TAG, "not finished the test");
            return false;
        } else {
            if (mIsSentResult == true) {
                return true;
            }

            mIsSentResult = true;

            if ((mGRDM_status == "fail")||(mChipAttackCheck == "fail")||(mKeyCertCheck == "fail")) {
                Log.i(TAG, "[total count] FAIL");
                mTotalResult = "fail";
                type = Defines.ResultType.FAIL;
            } else if ((mGRDM_status == "check")||(mChipAttackCheck == "check")||(mKeyCertCheck == "check")) {
                Log.i(TAG, "[total count] CHECK");
                mTotalResult = "check";
                type = Defines.ResultType.CHECK;
            } else {
                Log.i(TAG, "[total count] PASS");
                mTotalResult = "pass";
                type = Defines.ResultType.PASS;
            }

            strResult = "SecurityChip||" + mTotalResult +
                    "&&" + mGRDM_status +
                    "&&" + mGRDM_statusData +
                    "&&" + mChipAttackCheck +
                    "&&" + mChipAttackCheckData +
                    "&&" + mKeyCertCheck +
                    "&&" + mKeyCertCheckData;
        }

        sendResultOnce(type, strResult);

        return true;
    }
}
