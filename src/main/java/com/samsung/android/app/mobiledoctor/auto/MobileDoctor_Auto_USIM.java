/*
 * Diagnoses SIM card state as the AG3 automatic test and reports it in a USIM_INFO notification.
 * startDiagnosis resets the per-run fields and exits with NA for an excepted test or NS for a
 * Wi-Fi-only device. Otherwise it gathers the SMSC address, slot count, eSIM and SIM-manager
 * flags, and each slot's state into mSIM_STATES, and checkSimState picks the result. Every exit
 * path goes through sendDiagMessageTestResult, which reads those fields back, so the reset at the
 * start keeps values from an earlier run out of an early NA or NS report.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.euicc.EuiccManager;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdCpManager;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode = "AG3", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_USIM extends MobileDoctorBase {

    private final String TAG = getClass().getSimpleName();
    private TelephonyManager mTelephonyManager;
    /**
     * 0 for a single slot and 1 when the device has more than one slot; getSimState sets it to 3
     * on an exception. It is sent as a string in ISDUALSIM, and only the value 1 counts as dual in
     * isDualSimSupport.
     */
    private int mIsDualSim = 0;
    private boolean mIsESIMSupport = false;
    private int[] mSIM_STATES;
    private boolean mIsSimSettingTurnON = false;
    /**
     * Starts true so that below Android R, where the SMSC lookup is skipped, the result never
     * becomes CHECK because of a missing SMSC address.
     */
    private boolean mIsExistSmscAddress = true;

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        mIsDualSim = 0;
        mIsESIMSupport = false;
        mIsSimSettingTurnON = false;
        mIsExistSmscAddress = true;
        mSIM_STATES = null;

        if(isExceptedTest(getDiagCode())) {
            sendDiagMessageTestResult(ResultType.NA);
            return;
        }
        if(DeviceInfoManager.mWifiOnly) { // Wifi only
            sendDiagMessageTestResult(ResultType.NS);
            return;
        }

        // sent Test Mode Sim Card Notification
        if(GdCpManager.mIsTestSimCard && GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            // Sent in addition to the USIM_INFO report, only when the TARGET_KOREA preference is
            // "true". It does not change the result.
            sendDiagMessage((new GDNotiBundle("TEST_SIM"))
                    .putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard)
            );
        }

        mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A null SMSC address makes checkSimState return CHECK whatever the SIM states are.
            mIsExistSmscAddress = SmsManager.getDefault().getSmscAddress() != null;
            Log.i(TAG, "Exist SmscAddress : " + mIsExistSmscAddress );
        }

        // Number of SIM slots
        int SIMCount = getSimCount();

        // Check Dual or Single
        if(SIMCount > 1)
            mIsDualSim = 1;

        // The eSIM and SIM-manager checks run only on multi-slot devices. A single-slot device
        // reports eSIM_SUPPORT false and sends no SIM_MANAGER notification.
        if(isDualSimSupport()) {
            // eSIM support check
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                EuiccManager mgr = (EuiccManager) mContext.getSystemService(Context.EUICC_SERVICE);
                mIsESIMSupport = mgr != null && mgr.isEnabled();
            }

            // Sim Manager turn setting on/off check
            mIsSimSettingTurnON = getSimManager();
            Log.i(TAG, "getSimManager SIM1 : " + mIsSimSettingTurnON + " mIsDualSim = " + mIsDualSim + " eSIM support = " + mIsESIMSupport);
        }

        // The array gets one entry per reported slot. The D6 check only writes to the log and does
        // not affect the result.
        mSIM_STATES = new int[SIMCount];
        for(int i = 0; i < SIMCount; i++) {
            mSIM_STATES[i] =  getSimState(i);
            if(!checkTpD6Error(i))
                Log.i(TAG, "TP fail or D6 error, old SIM - slot num : " + i);
        }

        checkSimState();
    }

    /**
     * Order of checks: a missing SMSC gives CHECK; otherwise the first READY slot gives PASS; all
     * slots ABSENT gives NA; anything else gives CHECK. For example, {ABSENT, READY} gives PASS,
     * {ABSENT, ABSENT} gives NA, and {ABSENT, PIN_REQUIRED} gives CHECK. With zero slots the
     * absent count 0 equals the length 0, so the result is NA.
     */
    private void checkSimState() {

        if(!mIsExistSmscAddress) {
            Log.i(TAG, "checkSimState - Not Exist SMSC, Check");
            sendDiagMessageTestResult(ResultType.CHECK);
            return;
        }

        int nAbsentCount = 0;
        for(int simState : mSIM_STATES) {
            Log.i(TAG, "checkSimState - simState : " + simState);
            if(simState == TelephonyManager.SIM_STATE_READY) {
                sendDiagMessageTestResult(ResultType.PASS);
                return;
            }

            if(simState == TelephonyManager.SIM_STATE_ABSENT) {
                nAbsentCount++;
            }
        }

        if(nAbsentCount == mSIM_STATES.length) {
            sendDiagMessageTestResult(ResultType.NA);
        } else {
            sendDiagMessageTestResult(ResultType.CHECK);
        }
    }

    private boolean isDualSimSupport() {
        if(mIsDualSim == 1) {
            return true;
        } else {
            return false;
        }
    }

    private boolean checkTpD6Error(int slotNum) {
        // Any value other than "NG" counts as no error, including the "OK" fallback for an unset
        // property.
        String tpD6ResultValue = SemCompat.semGetTelephonyProperty(slotNum, "ril.sim.dignosis.status", "OK");
        Log.i(TAG, "tpD6Error : " + slotNum + ", " + tpD6ResultValue);

        return !"NG".equals(tpD6ResultValue);
    }

    private int getSimState(int subId) {

        int semGetSimState = 0;
        try {
            // On Android S and later this uses the public getSimState(slot). Older versions, and a
            // TelephonyManager that lacks that method (NoSuchMethodError), go through SemCompat
            // instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                semGetSimState = mTelephonyManager.getSimState(subId);
            }else {
                semGetSimState = SemCompat.semGetSimState(mTelephonyManager, subId);
            }
        } catch (NoSuchMethodError e) {
            Log.i(TAG, "getSimState - NoSuchMethodError : " + e.getMessage());
            semGetSimState = SemCompat.semGetSimState(mTelephonyManager, subId);
        } catch (Exception e) {
            e.printStackTrace();
            // On exception the state stays 0 (unknown), which getSimStateResult() then reports.
            mIsDualSim = 3;
            semGetSimState = TelephonyManager.SIM_STATE_UNKNOWN;
        }

        return semGetSimState;
    }
    private int getSimStateResult(int subId) {
        int simState = TelephonyManager.SIM_STATE_UNKNOWN;
        // On a non-dual device any slot above 0 reports unknown. This also keeps STATUS2 from
        // reading past the end of a one-element array.
        if(!isDualSimSupport() && subId > 0) { // For single SIM
            return simState;
        }

        // Without recorded states the result stays 0 (unknown).
        if(mSIM_STATES != null && mSIM_STATES.length > 0) {
            simState = mSIM_STATES[subId];
        }

        return simState;
    }

    private int getSimCount() {
        int nPhoneCount = 1;
        try {
            // Uses the active modem count on Android R and later and the phone count before that.
            // Any Exception or Error falls back to one slot.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                nPhoneCount = mTelephonyManager.getActiveModemCount();
            else
                nPhoneCount = mTelephonyManager.getPhoneCount();

            Log.i(TAG,"Modem count is = "+nPhoneCount);

        } catch (Exception|Error e) {
            Log.e(TAG,"getSimCount() - Exception or Error : " + e.getMessage());
            nPhoneCount = 1;
        }

        return nPhoneCount;
    }

    private boolean getSimManager() {
        boolean result = false;
        try {
            // The fallback of 1 means a missing phone1_on setting counts as turned on; any other
            // stored value counts as off.
            result = Settings.System.getInt(mContext.getContentResolver(), "phone1_on", 1) == 1;
            Log.i(TAG,"getSimManager() : enabled : " + result);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    private void sendDiagMessageTestResult(ResultType result) {
        // STATUS1 and STATUS2 are filled through getSimStateResult for slots 0 and 1, so both keys
        // are present even on a single-slot device or before the states are collected.
        sendDiagMessage((new GDNotiBundle("USIM_INFO"))
                .putString("ISDUALSIM", String.valueOf(mIsDualSim))
                .putString("STATUS1", String.valueOf(getSimStateResult(0)))
                .putString("STATUS2", String.valueOf(getSimStateResult(1)))
                .putBoolean("eSIM_SUPPORT", mIsESIMSupport)
                .putBoolean("SMSC_CHECK_RESULT", mIsExistSmscAddress)
        );

        if(isDualSimSupport()) {
            sendDiagMessage((new GDNotiBundle("SIM_MANAGER"))
                    .putBoolean("SIM_MANAGER_TURN_ON", mIsSimSettingTurnON)
            );
        }

        setGdResult(result);
    }

    private void setGdResult(ResultType result) {
        GdResultTxt resultTxt = new GdResultTxt("AG", "USIM", Utils.getResultString(result));
        // Wraps the result string under category AG and item USIM. Both the overridden
        // three-argument form and handleGdException route through this method.
        GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", resultTxt);
        this.setResult(result, gdResultTxtBuilder);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle bundle, int i) {
        setGdResult(result);
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // Records NA without sending a USIM_INFO notification.
        setGdResult(ResultType.NA);
    }

}
