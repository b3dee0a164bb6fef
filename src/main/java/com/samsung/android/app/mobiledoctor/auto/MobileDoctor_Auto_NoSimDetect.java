/*
 * Runs an automatic SIM-detection diagnostic and reports PASS, CHECK, NA or NS through
 * setGdResult. startDiagnosis resets every per-run field and picks one of three paths. When the
 * Korea-target preference is set and DeviceInfoManager.mSimLastCmdId is true, a per-slot UICC
 * check is driven by messages on a main-looper handler (slot 0, then slot 1 on dual-SIM devices),
 * and the Korea verdict is computed only when that handler receives SIM_UICC_TEST_FINISH.
 * Otherwise the Korea or global verdict is computed at once. Both verdicts parse SIMD big-data
 * lines from the last month and flag sudden rises between successive NOS1 and RCR1 counters; the
 * Korea verdict also weighs the UICC slot results, ICCID and operator name, error-popup counts and
 * USIM/ISIM auth status.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdCpManager;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.control.GDSimCardUiccCheck;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import com.samsung.android.compat.SemCompat;

/**
 * Registered as an automatic diagnostic under code AG6.
 */
@DiagnosticsUnitAnno(DiagCode = "AG6", DiagType = DiagType.AUTO)
public class MobileDoctor_Auto_NoSimDetect extends MobileDoctorBase {
    public MobileDoctor_Auto_NoSimDetect() {

    }
    @Override

    public void Initialize(Context context, Handler handler) {
        // Keeps the context for telephony and preference lookups. The path array holds the ".old"
        // rotation of the count file at index 0 and the current file at index 1; the path fields
        // are instance finals, so they are already set when this runs.
        mContext = context;
        mTotalSim1Count = 0;
        mTotalNos1Count = 0;
        mTotalRCR1Count = 0;
        mPreNos1Cnt = 0;
        mPreRcr1Cnt = 0;
        mPreSim1Cnt = 0;
        CSDIAG_NoSimDetectPath = new String[2];
        CSDIAG_NoSimDetectPath[0] = CSDIAG_NOSIMDETECT_COUNT_FILEPATH + OLD_FLAG;  //  /data/log/err/csdiag_simdetetct_count.dat.old
        CSDIAG_NoSimDetectPath[1] = CSDIAG_NOSIMDETECT_COUNT_FILEPATH;     //  /data/log/err/csdiag_simdetetct_count.dat
    }
    @Override
    public void startDiagnosis(GDBundle data) {
        Log.i(TAG, "startDiagnosis");
        // Every per-run field is reset here because getNoSIMResult measures deltas against the
        // previous counters and latches mTotalSimBigDataResult. Without this reset, a repeated run
        // would start from the last run's baselines and maxima.
        misExistSIMDData = false;
        mTotalSimBigDataResult = false;
        mTotalSim1Count = 0;
        mTotalNos1Count = 0;
        mTotalRCR1Count = 0;
        mPreNos1Cnt = 0;
        mPreRcr1Cnt = 0;
        mPreSim1Cnt = 0;
        mMaxTR1D = 0;
        mMaxRCR1 = 0;
        mMaxNOS1 = 0;
        mMaxSIM1 = 0;
        mRcrChangeCount = 0;
        mInitvalueCheckedRCR1 = false;
        mInitvalueCheckedNOS1 = false;
        mInitvalueCheckedSIM1 = false;
        mCheckedOldIccid = false;
        mIsSupportWrongSIM = false;
        mCheckedSimAuth = false;
        mIccid = "";
        mOperatorName = "";
        // Starts at 1 so that resultChecking sends SIM_UICC_TEST_FINISH on the second slot's
        // result, when the count has reached 2.
        modemTestedCount = 1;
        isSuccessFirst = false;
        isSuccessSecond = false;
        // "NoTest" is the cause reported for a slot whose checker never produced a result, for
        // example after a timeout.
        mSIMCardUiccCheckSlot_0 = "NoTest";
        mSIMCardUiccCheckSlot_1 = "NoTest";
        // An excluded diag code gives NA and a Wi-Fi-only device gives NS; only when neither
        // applies is any SIM data read.
        if(!isExceptedTest(getDiagCode()) && !DeviceInfoManager.mWifiOnly) {
            NosimDetectInfoList.clear();
            // The preference is stored as text, so it is compared with "true", and its default is
            // "false".
            if(GdPreferences.get(mContext, "TARGET_KOREA","false").contentEquals("true")) {
                if (isNeededuicctest()) {
                    Log.i(TAG, "TARGET_KOREA");
                    mResultCheckingTrial = 0;
                    // One checker is made per slot on dual-SIM devices; the array has exactly two
                    // entries, matching DEFAULT_SIM_SLOT_COUNT.
                    if (isDualSimSupport()) {
                        for (int i = 0; i < 2; i++) {
                            mGdSimCardUiccCheck[i] = new GDSimCardUiccCheck();
                            mGdSimCardUiccCheck[i].setmContext(mContext);
                        }
                    } else {
                        mGdSimCardUiccCheck[0] = new GDSimCardUiccCheck();
                        mGdSimCardUiccCheck[0].setmContext(mContext);
                    }
                    // Returns at once; the verdict is set later from the handler, after both slots
                    // have finished or timed out.
                    checkUicc();
                } else {
                    sendKorSimTestResult();
                }
            } else {
                sendGlobalSimTestResult();
            }
        } else {
            if(isExceptedTest(getDiagCode())) {
                Log.i(TAG, "not support");
                setGdResult(Defines.ResultType.NA);
                Log.i(TAG, "[total count] na isExceptedTest(getDiagCode()) == true");
            } else if(DeviceInfoManager.mWifiOnly) {
                Log.i(TAG, "not support");
                setGdResult(Defines.ResultType.NS);
                Log.i(TAG, "[total count] ns isExceptedTest(getDiagCode()) == false && !DeviceInfoManager.mWifiOnly");
            } else {
                Log.i(TAG, "not support");
                setGdResult(Defines.ResultType.NA);
                Log.i(TAG, "other case !!");
            }
        }
    }
    /**
     * Reads the SIM serial number through a TelephonyManager scoped to subscription id 1. Below
     * API 24 createForSubscriptionId does not exist, so the result stays an empty string. Any
     * exception, such as a denied phone-state permission, yields the fixed text "Can't Read Iccid"
     * instead.
     */
    private String getICCID(){
        String simSerialNumber = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int subid = 1;
                telephonyManager= telephonyManager.createForSubscriptionId(subid);
                simSerialNumber = telephonyManager.getSimSerialNumber();
            }
            Log.i(TAG, "getICCID() : getICCID : " +simSerialNumber);
        }catch (Exception e) {
            e.printStackTrace();
            return "Can't Read Iccid";
        }
        return simSerialNumber;
    }
    private String getOperatorName(){
        String operatorName = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int subid = 1;
                telephonyManager= telephonyManager.createForSubscriptionId(subid);
                // The characters + - * and / are stripped, so the name can be matched exactly
                // against SKT_NAME in isOldIccid.
                operatorName = telephonyManager.getNetworkOperatorName().replace("+","")
                        .replace("-","")
                        .replace("*","")
                        .replace("/","");
            }
            Log.i(TAG, "network operatorName() : : " +operatorName);
        }catch (Exception e) {
            e.printStackTrace();
            return "Can't Read name";
        }
        return operatorName;
    }
    /**
     * Also stores the ICCID and operator name in fields so SendResult can publish them. The method
     * returns true only when characters 4 to 7 of the ICCID equal OLDSKT_SIM and the cleaned
     * operator name equals SKT_NAME; for "1234567890" the substring is "5678". An ICCID shorter
     * than 8 characters makes substring throw, which is caught and gives false.
     */
    private boolean isOldIccid(){
        boolean ret = false;
        try {
            mIccid = getICCID();
            mOperatorName = getOperatorName();
            String substring = mIccid.substring(4,8);
            Log.i(TAG, "oldiccid substringed : " +substring);
            // old SKT SIM code in the ICCID together with the SKTelecom operator name
            if (OLDSKT_SIM.contentEquals(substring)&& mOperatorName.contentEquals(SKT_NAME)) {
                ret = true;
            }else {
                Log.i(TAG, "oldiccid : " +substring);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    private void sendKorSimTestResult() {
        // Big Data SIM Detect
        misExistSIMDData = getNoSimDetectInfo();
        // wrong sim insertion
        mIsSupportWrongSIM = updateResult();
        // oldiccid check, only for SKTelecom
        mCheckedOldIccid = isOldIccid();
        // check sim auth popup
        mCheckedSimAuth = getTotalPopup();
        // check usim and isim auth status
        boolean usimAuthFailed = getUsimAuthResult();
        boolean isimAuthFailed = getIsimAuthResult();
        // Any single signal gives CHECK. Big-data counts only when SIMD lines were read and at
        // least one record crossed a delta threshold.
        if ((misExistSIMDData && mTotalSimBigDataResult)||mIsSupportWrongSIM||
                mCheckedSimAuth||mCheckedOldIccid||usimAuthFailed||isimAuthFailed) {
            SendResult();//SIMLOG
            setGdResult(Defines.ResultType.CHECK);
            Log.i(TAG, "SIMD CHECK");
        }
        else {
            SendResult();//SIMLOG
            setGdResult(Defines.ResultType.PASS);
            Log.i(TAG, "mCheckedOldIccid && mIsSupportWrongSIM PASS &&  pass");
        }
    }
    /**
     * Runs the same collection steps as the Korea path so that SendResult has ICCID and slot data
     * to publish. Only the big-data check decides this verdict.
     */
    private void sendGlobalSimTestResult() {
        // Big Data SIM Detect
        misExistSIMDData = getNoSimDetectInfo();
        // wrong sim insertion
        mIsSupportWrongSIM = updateResult();
        // oldiccid check, only for SKTelecom
        mCheckedOldIccid = isOldIccid();
        if (misExistSIMDData && mTotalSimBigDataResult) {
            SendResult();//SIMLOG
            setGdResult(Defines.ResultType.CHECK);
            Log.i(TAG, "[total count] check");
        }
        else {
            SendResult();//SIMLOG
            setGdResult(Defines.ResultType.PASS);
            Log.i(TAG, "isSupportWrongSIM PASS &&  pass");
        }
    }
    /**
     * The UICC test runs only when DeviceInfoManager.mSimLastCmdId is true.
     */
    private boolean isNeededuicctest() {
        boolean ret = true;
        if(DeviceInfoManager.mSimLastCmdId ) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }
    /**
     * Starts the asynchronous UICC sequence at slot 0; the handler chains any later slot.
     */
    private void checkUicc() {
            Log.i(TAG, "checkUicc");
            if (mGdSimCardUiccCheck == null) {
                Log.i(TAG, "checkUicc return");
                return;
            }
            requestUicc(0);
    }
    /**
     * mSlotIndex is static, so it is shared by every instance. It is set before posting so that
     * the START case labels its first FINISH poll with this slot. The zero delay still queues the
     * work on the main looper instead of running it inline.
     */
    private void requestUicc(int slotId) {
        Log.i(TAG, "requestUicc");
        mSlotIndex=slotId;
        Message msg = mUiccResultHandler.obtainMessage();
        msg.what = SIM_UICC_SLOT_TEST_START;
        msg.arg1 = mSlotIndex;
        mUiccResultHandler.sendMessageDelayed(msg, 0);
    }
    /**
     * Acts as a three-state machine on the main looper. START asks a slot's checker to run and
     * schedules a FINISH poll after one second. FINISH polls mSIMTestFinished up to
     * MAX_RESULT_CHECKING_TRIAL times, then records the result and moves on to slot 1 or to
     * TEST_FINISH. TEST_FINISH computes the Korea verdict, clears pending messages and unbinds the
     * checkers.
     */
    public Handler mUiccResultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "mUiccResultHandler");
            Log.i(TAG, "msg.what : "+msg.what + " msg.arg1 : "+msg.arg1);
            Message topmsg = mUiccResultHandler.obtainMessage();
            switch (msg.what) {
                case SIM_UICC_SLOT_TEST_FINISH:
                    Log.i(TAG, "SIM_UICC_SLOT_TEST_FINISH : " + mGdSimCardUiccCheck[msg.arg1].mSIMTestFinished );
                    // A result is taken only while the trial budget is left; a check that finishes
                    // exactly when the counter reaches 7 still takes the timeout branch below.
                    if(mGdSimCardUiccCheck[msg.arg1].mSIMTestFinished && mResultCheckingTrial < MAX_RESULT_CHECKING_TRIAL) {
                        resultChecking(mGdSimCardUiccCheck[msg.arg1],mSlotIndex);
                        // After slot 1, resultChecking has already queued TEST_FINISH ahead of
                        // this START message. Handling TEST_FINISH removes pending START messages,
                        // so the sequence ends there and does not rerun slot 1. On single-SIM
                        // devices, the duplicate TEST_FINISH below is removed in the same way.
                        if(isDualSimSupport()) {
                            mSlotIndex=1;
                            topmsg.what = SIM_UICC_SLOT_TEST_START;
                            topmsg.arg1 = mSlotIndex;
                            mUiccResultHandler.sendMessageDelayed(topmsg, 0);
                        } else {
                            mUiccResultHandler.sendEmptyMessageDelayed(SIM_UICC_TEST_FINISH,0);
                        }
                    } else {
                        Log.i(TAG, "SIM_UICC_SLOT_TEST ELSE");
                        topmsg.what = SIM_UICC_SLOT_TEST_FINISH;
                        topmsg.arg1 = msg.arg1;
                        mUiccResultHandler.sendMessageDelayed(topmsg, 1000);
                        if (mResultCheckingTrial < MAX_RESULT_CHECKING_TRIAL) {
                            mResultCheckingTrial++;
                        }  else {
                            Log.i(TAG, "Time out !! Test Finished");
                            mUiccResultHandler.sendEmptyMessageDelayed(SIM_UICC_TEST_FINISH, 0);
                            // Drops the FINISH poll posted just above, so that polling stops after
                            // the timeout.
                            mUiccResultHandler.removeMessages(SIM_UICC_SLOT_TEST_FINISH);
                            mUiccResultHandler.removeCallbacks(null);
                            mResultCheckingTrial = 0;
                        }
                    }
                    break;
                case SIM_UICC_TEST_FINISH:
                    Log.i(TAG, "SIM_UICC_TEST_FINISH" );
                    // The verdict is computed first, while the slot fields are still set; the
                    // queue is then cleared of any leftover START or TEST_FINISH, and the bound
                    // service connections are released.
                    sendKorSimTestResult();
                    mUiccResulthandlerremoveMessages();
                    unBindService();
                    break;
                case SIM_UICC_SLOT_TEST_START:
                    Log.i(TAG, "SIM_UICC_SLOT_TEST_START");
                    // Each slot gets its own budget of polls.
                    mResultCheckingTrial = 0;
                    mGdSimCardUiccCheck[msg.arg1].requestUicc(msg.arg1);
                    topmsg.what = SIM_UICC_SLOT_TEST_FINISH;
                    // Uses mSlotIndex rather than msg.arg1; in this sequence both hold the same
                    // slot, because mSlotIndex is set before each START is posted.
                    topmsg.arg1 = mSlotIndex;
                    mUiccResultHandler.sendMessageDelayed(topmsg, 1000);
                    break;
            }
        }
    };
    /**
     * Clears all three message kinds so that no stale step runs after the verdict.
     */
    private void mUiccResulthandlerremoveMessages(){
        Log.i(TAG, "mUiccResulthandlerremoveMessages");
        mUiccResultHandler.removeMessages(SIM_UICC_SLOT_TEST_START);
        mUiccResultHandler.removeMessages(SIM_UICC_SLOT_TEST_FINISH);
        mUiccResultHandler.removeMessages(SIM_UICC_TEST_FINISH);
        mUiccResultHandler.removeCallbacks(null);
    }
    /**
     * On dual-SIM devices both array entries were created in startDiagnosis; on single-SIM devices
     * only entry 0 exists.
     */
    private void unBindService() {
        Log.i(TAG, "unBindService");
        if (isDualSimSupport()) {
            for (int i = 0; i < mGdSimCardUiccCheck.length; i++) {
                mGdSimCardUiccCheck[i].unbindSecPhoneService(mContext);
            }
        } else {
            mGdSimCardUiccCheck[0].unbindSecPhoneService(mContext);
        }
    }
    /**
     * Maps a slot's result string to that slot's flag, where true marks a problem. "FAIL" and
     * "NoSIM" set it, "PASS" and "NoTest" clear it, and any other string leaves it unchanged. The
     * raw string is kept as the slot's cause for updateResult. The parameters shadow the fields of
     * the same names.
     */
    private void resultChecking(GDSimCardUiccCheck mGdSimCardUiccCheck,int mSlotIndex) {
        Log.i(TAG, "mSlotIndex is "+ mSlotIndex + " Result : " + mGdSimCardUiccCheck.mSIMCardUiccCheckResult);
        if(mGdSimCardUiccCheck.mSIMCardUiccCheckResult.contentEquals("PASS")) {
            if(mSlotIndex == 0) isSuccessFirst = false;
            else if(mSlotIndex == 1) isSuccessSecond = false;
        } else if(mGdSimCardUiccCheck.mSIMCardUiccCheckResult.contentEquals("FAIL")||
                mGdSimCardUiccCheck.mSIMCardUiccCheckResult.contentEquals("NoSIM")) {
            if(mSlotIndex == 0) isSuccessFirst = true;
            else if(mSlotIndex == 1) isSuccessSecond = true;
        } else if(mGdSimCardUiccCheck.mSIMCardUiccCheckResult.contentEquals("NoTest")) {
            if(mSlotIndex == 0) isSuccessFirst = false;
            else if(mSlotIndex == 1) isSuccessSecond = false;
        }
        if(mSlotIndex == 0) {
            Log.i(TAG, "mSlotIndex is "+ mSlotIndex + " isSuccessFirst : " + isSuccessFirst);
            mSIMCardUiccCheckSlot_0 = mGdSimCardUiccCheck.mSIMCardUiccCheckResult;
        } else if(mSlotIndex == 1) {
            Log.i(TAG, "mSlotIndex is "+ mSlotIndex + " isSuccessSecond : " + isSuccessSecond);
            mSIMCardUiccCheckSlot_1 = mGdSimCardUiccCheck.mSIMCardUiccCheckResult;
        }
        // On the first slot, the count goes from 1 to 2 with no message sent. On the second slot
        // it is 2, so TEST_FINISH is sent and the count becomes 3.
        if(isDualSimSupport()) {
            Log.i(TAG, "modemTestedCount = "+modemTestedCount);
            if (modemTestedCount == 2) {
                mUiccResultHandler.sendEmptyMessageDelayed(SIM_UICC_TEST_FINISH, 0);
            }
            modemTestedCount++;
        } else {
            mUiccResultHandler.sendEmptyMessageDelayed(SIM_UICC_TEST_FINISH, 0);
        }
    }
    /**
     * Turns the slot flags into a TEST_OLD_SIMCARD_RESULT message plus a count-and-cause message.
     * isFailed is set only in the dual-SIM branch, when either flag is true. On the global path
     * the flags are still at their reset false values, so dual-SIM devices report "PASS BOTH".
     */
    private boolean updateResult() {
        boolean isFailed = false;
        if(isDualSimSupport()) {
            Log.i(TAG, "isSuccessFirst : " + isSuccessFirst + " isSuccessSecond : " + isSuccessSecond);
            if(isSuccessFirst & isSuccessSecond) {
                isFailed = true;
                Log.i(TAG, "UICC BOTH CHECK");
                sendDiagMessage(new GDNotiBundle("TEST_OLD_SIMCARD_RESULT").putString("OLD_SIM_CARD","BOTH_FAIL"));
            } else if(isSuccessFirst && !isSuccessSecond) {
                isFailed = true;
                Log.i(TAG, "UICC SLOT 1 CHECK");
                sendDiagMessage(new GDNotiBundle("TEST_OLD_SIMCARD_RESULT").putString("OLD_SIM_CARD","SLOT1_FAIL"));
            } else if(!isSuccessFirst && isSuccessSecond){
                isFailed = true;
                Log.i(TAG, "UICC SLOT 2 CHECK");
                sendDiagMessage(new GDNotiBundle("TEST_OLD_SIMCARD_RESULT").putString("OLD_SIM_CARD","SLOT2_FAIL"));
            } else if(!isSuccessFirst && !isSuccessSecond){
                Log.i(TAG, "UICC SLOT BOTH PASS");
                sendDiagMessage(new GDNotiBundle("TEST_OLD_SIMCARD_RESULT").putString("OLD_SIM_CARD","PASS BOTH"));
            }
            // modemTestedCount is one more than the number of results recorded: 3 after both
            // slots, and 1 if slot 0 timed out.
            sendDiagMessage(new GDNotiBundle("TEST_OLD_SIMCARD_TEST_RESULT").putString("OLD_SIM_CARD_SLOT_MODEM_COUNT",Integer.toString(modemTestedCount))
                    .putString("OLD_SIM_CARD_SLOT_0_FAIL_CAUSE",mSIMCardUiccCheckSlot_0)
                    .putString("OLD_SIM_CARD_SLOT_1_FAIL_CAUSE",mSIMCardUiccCheckSlot_1));
        } else {
            Log.i(TAG, "isSuccessFirst : " + isSuccessFirst);
            if(isSuccessFirst) {
                Log.i(TAG, "UICC SLOT 1 CHECK");
                sendDiagMessage(new GDNotiBundle("TEST_OLD_SIMCARD_RESULT").putString("OLD_SIM_CARD","SLOT1_FAIL"));
            } else {
                Log.i(TAG, "UICC SLOT 1 PASS");
                sendDiagMessage(new GDNotiBundle("TEST_OLD_SIMCARD_RESULT").putString("OLD_SIM_CARD","SLOT1_PASS"));
            }
            sendDiagMessage(new GDNotiBundle("TEST_OLD_SIMCARD_TEST_RESULT").putString("OLD_SIM_CARD_SLOT_MODEM_COUNT",Integer.toString(1))
                    .putString("OLD_SIM_CARD_SLOT_0_FAIL_CAUSE",mSIMCardUiccCheckSlot_0));
        }
        return isFailed;
    }
    /**
     * Returns true only when the modem count equals exactly 2. API 30 and later use
     * getActiveModemCount and older releases use getPhoneCount. Error is caught too, so a missing
     * telephony method also gives false.
     */
    private boolean isDualSimSupport() {
        boolean is_dual_sim_supported = false;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            int phoneCount = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                phoneCount = telephonyManager.getActiveModemCount();
            }else {
                phoneCount = telephonyManager.getPhoneCount();
            }
            Log.i(TAG, "Modem count is = "+phoneCount);
            is_dual_sim_supported =  phoneCount == DEFAULT_SIM_SLOT_COUNT;
        } catch (Exception | Error e) {
            e.printStackTrace();
            return false;
        }
        return is_dual_sim_supported;
    }
    /**
     * Reads each slot's SIM init-failure count property, with "0" as the default. It returns true
     * when either value parses to a number above zero; for example "0" and "2" give true. A
     * non-numeric value throws NumberFormatException, which is caught and gives false. The raw
     * strings are kept for SendResult.
     */
    private boolean getTotalPopup(){
        boolean ret = false;
        try {
            mPopupCount_0 = SemCompat.semGetTelephonyProperty(0, "persist.radio.sim.initfail", "0");
            mPopupCount_1 = SemCompat.semGetTelephonyProperty(1, "persist.radio.sim.initfail", "0");
            Log.i(TAG, "slot 0 persist.radio.sim.initfail : " + mPopupCount_0);
            Log.i(TAG, "slot 1 persist.radio.sim.initfail : " + mPopupCount_1);
            if (!mPopupCount_0.contentEquals("0") || mPopupCount_0.contentEquals("0")) {
                if (Integer.valueOf(mPopupCount_0)>0 || Integer.valueOf(mPopupCount_1)>0) {
                    ret =true;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Returns true when either slot's ISIM auth status is exactly "NG"; an unset property reads as
     * "" and gives false.
     */
    private boolean getIsimAuthResult(){
        boolean ret = false;
        try {
            mIsimAuthResult_0 = SemCompat.semGetTelephonyProperty(0, "ril.isimAuth.status", "");
            mIsimAuthResult_1 = SemCompat.semGetTelephonyProperty(1, "ril.isimAuth.status", "");
            if (mIsimAuthResult_0.contentEquals("NG") || mIsimAuthResult_1.contentEquals("NG")) {
                ret = true;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Same rule as the ISIM check, applied to the USIM auth status properties.
     */
    private boolean getUsimAuthResult() {
        boolean ret = false;
        try {
            mUsimAuthResult_0 = SemCompat.semGetTelephonyProperty(0, "ril.usimAuth.status", "");
            mUsimAuthResult_1 = SemCompat.semGetTelephonyProperty(1, "ril.usimAuth.status", "");
            if (mUsimAuthResult_0.contentEquals("NG") || mUsimAuthResult_1.contentEquals("NG")) {
                ret = true;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Publishes the per-record bundles, the maximum deltas, the test-SIM flag, the ICCID, the
     * operator name and the raw slot properties. It must run after the collection steps, because
     * it only reads the fields they fill.
     */
    protected void SendResult() {
        sendDiagMessage(new GDNotiBundle("NOSIM_TEST_RESULT").putBundleList("NOSIM_LIST",NosimDetectInfoList));
        Log.i(TAG, "NosimDetectInfoList.size() : " + NosimDetectInfoList.size());
        sendDiagMessage(new GDNotiBundle("USIM_DETECT_FAIL").putString("SIM1_Cnt", String.valueOf(mMaxSIM1))
                .putString("NOS1_Cnt", String.valueOf(mMaxNOS1))
                .putString("RCR1_Cnt", String.valueOf(mMaxRCR1))
                .putString("TR1D_Cnt", String.valueOf(mMaxTR1D)));
        Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
        sendDiagMessage(new GDNotiBundle("TEST_SIM").putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
        sendDiagMessage(new GDNotiBundle("READ_ICCID_SIM_RESULT").putBoolean("ICCID_RESULT",mCheckedOldIccid));
        Log.i(TAG, "ICCID_RESULT : " + mCheckedOldIccid );
        sendDiagMessage(new GDNotiBundle("READ_ICCID_SIM").putString("ICCID",mIccid));
        sendDiagMessage(new GDNotiBundle("READ_OPERATOR_NAME").putString("OPERATOR_NAME",mOperatorName));
        sendDiagMessage(new GDNotiBundle("READ_ISIM_AUTH_RESULT").putString("ISIM_0_AUTH_RESULT",mIsimAuthResult_0)
                .putString("ISIM_1_AUTH_RESULT",mIsimAuthResult_1));
        sendDiagMessage(new GDNotiBundle("READ_USIM_AUTH_RESULT").putString("USIM_0_AUTH_RESULT",mUsimAuthResult_0)
                .putString("USIM_1_AUTH_RESULT",mUsimAuthResult_1));
        sendDiagMessage(new GDNotiBundle("READ_TOTAL_ERROR_POPUP_COUNT").putString("TOTAL_SLOT0_ERROR_POPUP_COUNT",mPopupCount_0)
                .putString("TOTAL_SLOT1_ERROR_POPUP_COUNT",mPopupCount_1));
    }
    /**
     * Returns true whenever records were read and processed, even if no record crossed a
     * threshold; the callers therefore also require mTotalSimBigDataResult before giving CHECK.
     */
    private boolean getNoSimDetectInfo(){
        if(!readNoSimDetectLogFile()) return false;
        if(makeNoSimDetectLogText()) return true;
        return false;
    }
    /**
     * Big data is read only when MainReportDatabaseManager.isDqaModel() is true; otherwise the
     * method returns false, and the big-data signal cannot give CHECK. Lines are tab-separated as
     * date, type and JSON payload.
     */
    private boolean readNoSimDetectLogFile() {
        try {
            Log.i(TAG, "readNoSimDetectLogFile()");
            String date		 	= null;
            String loglinetype = null;
            mNoSimDetect_info_Lines.clear();
            logCount = 0;
            if (MainReportDatabaseManager.isDqaModel()) {
                ArrayList<String> st = MainReportDatabaseManager.getCommunicationBigData();
                if (st == null) return false;
                for(String mSIMDline : st) {
                    String logLine = mSIMDline;
                    String[] token = mSIMDline.split("\t");
                    // date and loglinetype live outside the loop. A line with fewer than three tab
                    // fields is therefore judged with the previous line's type and date, and its
                    // whole text is used as the payload.
                    if (token.length >= 3) {
                        logLine = token[2];
                        loglinetype = token[1];
                        date = token[0];
                    }
                    if(loglinetype != null && loglinetype.contains("SIMD")) {
                        SimDInfo simd_info = new SimDInfo();
                        simd_info.OccurTime = date;
                        if (!MainReportDatabaseManager.valid_json(logLine)) {
                            continue;
                        }
                        // Flattens one level of JSON by removing braces and quotes and splitting
                        // on commas. Each pair is then split at its first colon only. For example,
                        // {"SIM1":"3","NOS1":"1"} yields SIM1:3 and NOS1:1, so mSIM1 becomes "3".
                        String[] fields = logLine.replaceAll("\\{|\\}|\"", "").split(",");
                        for(String field:fields) {
                            if(field.contains(":")) {
                                String[] pair = field.split(":", 2);
                                if(pair[0].equals("SIM1")) {
                                    simd_info.mSIM1= pair[1];
                                }
                                if(pair[0].equals("TR1D")) {
                                    simd_info.mTR1D= pair[1];
                                    // A TR1D key marks the record as type 1; records without it
                                    // keep type 0 and the default TR1D of "0".
                                    simd_info.mNewType=1;
                                }
                                if(pair[0].equals("NOS1")) {
                                    simd_info.mNOS1= pair[1];
                                }
                                if(pair[0].equals("RCR1")) {
                                    simd_info.mRCR1= pair[1];
                                }
                            }
                        }
                        mNoSimDetect_info_Lines.add(simd_info);
                        logCount++;
                    }
                }
            }else {
                Log.i(TAG, " else MainReportDatabaseManager.isDqaModel()");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }
        return true;
    }
    /**
     * make SimDetect log text.
     * @return	process result
     */
    private boolean makeNoSimDetectLogText() {
        try {
            Log.i(TAG, "makeNoSimDetectLogText");
            // The cutoff is one month before now, formatted as yyyyMMdd. Calendar months are
            // zero-based, which is why 1 is added. Because both sides have eight digits, comparing
            // them as integers orders them the same way as dates.
            NosimDetectInfoList.clear();
            Calendar currentDate 	= Calendar.getInstance();
            currentDate.add(Calendar.MONTH, -1);

            int nYear			= currentDate.get(Calendar.YEAR);
            int nMonth			= currentDate.get(Calendar.MONTH) + 1;
            int nDay			= currentDate.get(Calendar.DAY_OF_MONTH);
            m_Date			= String.format(Locale.US, "%04d%02d%02d", nYear, nMonth, nDay);

            Log.i(TAG, "m_Date: " + m_Date);

            String occurTime 		= "";
            mRcrChangeCount = 0;
            // With no SIMD records, this returns false, so getNoSimDetectInfo is false as well.
            if(logCount > 0)  {
                for(int i = 0; i < mNoSimDetect_info_Lines.size(); i++) {
                    occurTime = mNoSimDetect_info_Lines.get(i).OccurTime;
                    String fullTime = occurTime;
                    // An occur time without a four-digit year is taken as a two-digit year and
                    // prefixed. After underscores and dashes are handled, the first 8 characters
                    // must read as yyyyMMdd for the numeric compare.
                    if (!Utils.isFourDigitYear(occurTime)) {
                        fullTime = "20" + occurTime;
                    }
                    // After "20" is prefixed to a year without four digits, underscores become
                    // spaces and dashes are dropped, so the first eight characters are the date
                    // digits.
                    String log_date = fullTime.replace("_"," ").replace("-","").substring(0,8);
                    if (Integer.valueOf(log_date) < Integer.valueOf(m_Date))
                        continue;
                    try {
                        boolean result = getNoSIMResult(occurTime,mNoSimDetect_info_Lines.get(i));
                        // Once any record trips, the flag latches true. Later records are still
                        // processed so that the list and the maxima cover the whole month.
                        if(!mTotalSimBigDataResult) {
                            mTotalSimBigDataResult = result;
                            Log.i(TAG, "after mTotalSimBigDataResult = " + mTotalSimBigDataResult);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                    }
                }
            } else {
                Log.i(TAG, "No Sim information...");
                return false;
            }
            return true;
        }
        catch(Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }
    }
    /**
     * Compares each record's counters with the previous record's counters. The first parsed value
     * of each counter becomes its own baseline, giving a delta of 0. An NOS1 rise of 1 or more
     * trips the result, and an RCR1 rise of 5 or more trips it too. For example, RCR1 values 10,
     * 13, 16 and 19 give three rises of 3, and the third trips. A non-numeric or missing counter
     * throws; the record is then dropped and false is returned, but any counters already updated
     * keep their new values.
     */
    private boolean getNoSIMResult(String occurTime, SimDInfo simd_info) {
        boolean result = false;
        try {
            Log.i(TAG, "getNoSIMResult() ");
            mTotalNos1Count = Integer.parseInt(simd_info.mNOS1);
            if(mPreNos1Cnt == 0 && !mInitvalueCheckedNOS1) {
                mPreNos1Cnt = mTotalNos1Count;
                mInitvalueCheckedNOS1 = true;
            }
            int minNos1Cnt = mTotalNos1Count - mPreNos1Cnt;
            if(minNos1Cnt >= 1) result = true;
            mPreNos1Cnt = mTotalNos1Count;

            mTotalRCR1Count =  Integer.parseInt(simd_info.mRCR1);
            if(mPreRcr1Cnt == 0 && !mInitvalueCheckedRCR1) {
                mPreRcr1Cnt = mTotalRCR1Count;
                mInitvalueCheckedRCR1 = true;
            }
            int minRCR1Cnt = mTotalRCR1Count - mPreRcr1Cnt;
            if(minRCR1Cnt >= 5) result = true;
            else if(minRCR1Cnt >= 2) {
                // Rises of 2 to 4 are counted across records, and the third such rise trips the
                // result and restarts the count.
                mRcrChangeCount = mRcrChangeCount +1;
                Log.i(TAG, "getNoSIMResult() init mRcrChangeCount = " +mRcrChangeCount);
                if (mRcrChangeCount >= 3) {
                    Log.i(TAG, "getNoSIMResult() mRcrChangeCount = " +mRcrChangeCount);
                    result = true;
                    mRcrChangeCount = 0;
                }
            }
            mPreRcr1Cnt = mTotalRCR1Count;
            // TR1D must be numeric, otherwise the entry is rejected
            Integer.parseInt(simd_info.mTR1D);

            mTotalSim1Count = Integer.parseInt(simd_info.mSIM1);
            if(mPreSim1Cnt == 0 && !mInitvalueCheckedSIM1) {
                mPreSim1Cnt = mTotalSim1Count;
                mInitvalueCheckedSIM1 = true;
            }
            // The SIM1 delta only feeds mMaxSIM1 and reporting; it never affects the result.
            int minSim1Cnt = mTotalSim1Count - mPreSim1Cnt;
            mPreSim1Cnt = mTotalSim1Count;

            GDBundle noSimdetectInfo = new GDBundle("NOSIM_DETECTION_INFO");
            noSimdetectInfo.putString("DATE",occurTime);
            noSimdetectInfo.putString("TYPE",String.valueOf(simd_info.mNewType));
            // The bundle holds the absolute counters, while the maxima below hold deltas.
            noSimdetectInfo.putString("SIM1",String.valueOf(mTotalSim1Count));
            noSimdetectInfo.putString("NOS1",String.valueOf(mTotalNos1Count));
            noSimdetectInfo.putString("RCR1",String.valueOf(mTotalRCR1Count));
            noSimdetectInfo.putString("TR1D",simd_info.mTR1D);
            NosimDetectInfoList.add(noSimdetectInfo);

            // The maxima start at 0, so a counter that drops never raises them. They are reported
            // by SendResult and written into the result text.
            if(mMaxRCR1 < minRCR1Cnt) mMaxRCR1 = minRCR1Cnt;
            if(mMaxNOS1 < minNos1Cnt) mMaxNOS1 = minNos1Cnt;
            if(mMaxSIM1 < minSim1Cnt) mMaxSIM1 = minSim1Cnt;
            if(mMaxTR1D < Integer.parseInt(simd_info.mTR1D)) mMaxTR1D= Integer.parseInt(simd_info.mTR1D);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return result;
    }
    @Override
    public void handleGdException(GDBundle data) {
            // Any exception raised during the diagnostic is reported as NA.
            setGdResult(Defines.ResultType.NA);
    }


    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle imgPaths, int detailCode) {
        // The image paths and detail code are ignored; only the result type is used.
        setGdResult(result);
    }

    /**
     * set test result.
     *
     * @param resultVal result type to report
     */

    private void setGdResult(Defines.ResultType resultVal) {
        // The result text records the three largest deltas next to the result string.
        GdResultTxt resultTxt = new GdResultTxt("AG", "NoSimDetect", Utils.getResultString(resultVal));
        resultTxt.addValue("mMaxSIM1", mMaxSIM1);
        resultTxt.addValue("mMaxNOS1", mMaxNOS1);
        resultTxt.addValue("mMaxRCR1", mMaxRCR1);
        Log.i(TAG, "setGdResult mTotalmNoSimDetectCnt = mMaxSIM1 = " +mMaxSIM1+ " mMaxNOS1 = "+mMaxNOS1+ " mMaxRCR1 = "+mMaxRCR1);
        GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultVal), getDiagCode(), "", resultTxt);
        setResult(resultVal, gdResultTxtBuilder);

    }
    public String[] CSDIAG_NoSimDetectPath;
    private final String DETECT_DIR = "/data/log/err";
    private final String CSDIAG_NOSIMDETECT_COUNTFILE = "csdiag_simdetetct_count.dat";
    private final String CSDIAG_NOSIMDETECT_COUNT_FILEPATH = DETECT_DIR + "/" + CSDIAG_NOSIMDETECT_COUNTFILE;
    private final int FINISH_UICC_TEST = 1;

    /**
     * Holds one parsed SIMD line. The counters stay strings until getNoSIMResult parses them. The
     * TR1D default of "0" lets lines without TR1D pass its numeric check.
     */
    public static class SimDInfo {
        private String OccurTime;
        private int mNewType;
        private String mSIM1;
        private String mTR1D = "0";
        private String mNOS1;
        private String mRCR1;
    }
    private static final String TAG =
            MobileDoctor_Auto_NoSimDetect.class.getSimpleName();
    /**
     * Records are kept in source order, and the deltas in getNoSIMResult depend on that order.
     */
    private final List<SimDInfo> mNoSimDetect_info_Lines = new ArrayList<SimDInfo>();
    /**
     * Latches true once any record trips a threshold during this run.
     */
    public boolean mTotalSimBigDataResult = false;
    private String m_Date;
    private final List<GDBundle> NosimDetectInfoList = new ArrayList<GDBundle>();
    public final String OLD_FLAG = ".old";
    private boolean mIsSupportWrongSIM = false;
    /**
     * Holds one checker per slot. The entries are created only on the UICC path, and the handler
     * and unBindService index into them.
     */
    private GDSimCardUiccCheck[] mGdSimCardUiccCheck  = new GDSimCardUiccCheck[2];
    private static int mSlotIndex;
    private int logCount;
    /**
     * true marks a failing or empty slot, as set by resultChecking.
     */
    private boolean isSuccessFirst;
    private boolean isSuccessSecond;
    Handler mHandler = new Handler();
    private final int SIM_UICC_SLOT_TEST_FINISH = 0;
    private final int SIM_UICC_TEST_FINISH = 2;
    private final int SIM_UICC_SLOT_TEST_START = 4;
    /**
     * With a one-second poll interval, this allows about eight seconds per slot before the run
     * times out.
     */
    private final int MAX_RESULT_CHECKING_TRIAL = 7;
    private int mResultCheckingTrial = 0;
    private final int DEFAULT_SIM_SLOT_COUNT = 2;
    private boolean misExistSIMDData = false;
    private int modemTestedCount = 1;
    public String mSIMCardUiccCheckSlot_0 = "NoTest";
    public String mSIMCardUiccCheckSlot_1 = "NoTest";
    private int mTotalSim1Count = 0;
    private int mTotalNos1Count = 0;
    private int mTotalRCR1Count = 0;
    private int mPreNos1Cnt = 0;
    private int mPreRcr1Cnt = 0;
    private int mPreSim1Cnt = 0;
    private int mMaxTR1D = 0;
    private int mMaxRCR1 = 0;
    private int mMaxNOS1 = 0;
    private int mMaxSIM1 = 0;
    private String mUsimAuthResult_0 = "";
    private String mIsimAuthResult_0 = "";
    private String mUsimAuthResult_1 = "";
    private String mIsimAuthResult_1 = "";
    /**
     * Counts RCR1 rises of 2 to 4 since the last trip.
     */
    private int mRcrChangeCount = 0;
    /**
     * These flags are needed because a counter can truly read 0, so a zero previous value alone
     * cannot show whether the baseline was already taken.
     */
    private boolean mInitvalueCheckedRCR1 = false;
    private boolean mInitvalueCheckedNOS1 = false;
    private boolean mInitvalueCheckedSIM1 = false;
    private boolean mCheckedOldIccid = false;
    private boolean mCheckedSimAuth =false;
    private String mIccid = "";
    private String mOperatorName = "";
    private String mPopupCount_0 = "";
    private String mPopupCount_1 = "";
    private final String OLDSKT_SIM = "0514";
    private final String SKT_NAME = "SKTelecom";



}
