/*
 * Reports touch screen check status from the TTSP+TITO value stored in the main report database.
 * startDiagnosis runs StoredValueCheck on the calling thread. It reads the value, maps it to NA,
 * PASS or CHECK, and reports through setGdResult and through SendResult, which does nothing in
 * this class.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

/**
 * startDiagnosis runs the check of the stored TTSP+TITO value.
 */
@DiagnosticsUnitAnno(DiagType = DiagType.AUTO, DiagCode = "CCF", Repair = false)

public class MobileDoctor_Auto_TSPCheck extends MobileDoctorBase {

    static String TAG = "MobileDoctor_Auto_TSPCheck";
    /**
     * Set by StoredValueCheck to pass or check before the result is sent.
     */
    String mTSPCheckResult = "";

    @Override
    public void Initialize(Context mContext, Handler mHandler) {
        this.mContext = mContext;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG,"startDiagnosis");
        new StoredValueCheck(this).run();
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(ResultType.NA);
    }

    protected void SendResult(String result) {
    }

    @Override
    protected void setGdResult(ResultType resultCode, GDBundle resultBundle, int diagErrCode) {
        setGdResult(resultCode);
    }

    /**
     * Wraps the result in a CC/UpdateTSPCheck text entry before handing it to setResult.
     */
    final void setGdResult(ResultType resultCode){
        GdResultTxt mGdResultTxt = new GdResultTxt("CC", "UpdateTSPCheck", Utils.getResultString(resultCode));
        GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultCode), getDiagCode(),"", mGdResultTxt);
        setResult(resultCode, builder);
    }

    /** Evaluates the stored TTSP+TITO value and reports it through the unit. */
    static class StoredValueCheck implements Runnable {
        final MobileDoctor_Auto_TSPCheck tspCheck;

        StoredValueCheck(MobileDoctor_Auto_TSPCheck mobileDoctor_Auto_TSPCheck) {
            this.tspCheck = mobileDoctor_Auto_TSPCheck;
        }

        public void run() {
            // The value is read on every run, not cached.
            String resultStr = MainReportDatabaseManager.getDataValue("TTSP+TITO");
            try {
                // Last two characters hold the check code
                String resultCode = resultStr.substring(resultStr.length() - 2, resultStr.length());
                // The last two characters are taken before the other checks, so a null value or
                // one shorter than two characters throws and ends in NA through the catch. NA also
                // applies when the test is excepted, or when the whole value is a substring of not
                // support or not exist yet, for example either phrase itself.
                if (this.tspCheck.isExceptedTest(this.tspCheck.getDiagCode()) || "not support".contains(resultStr) || "not exist yet".contains(resultStr)) {
                    this.tspCheck.setGdResult(ResultType.NA);
                    Log.i(MobileDoctor_Auto_TSPCheck.TAG, "Result : TSPCheck||na");
                    this.tspCheck.SendResult("TSPCheck||na");
                    return;
                }
                // Only 00 passes; any other code, for example a value ending in 01, gives check
                // and therefore CHECK.
                if ("00".equals(resultCode)) {
                    this.tspCheck.mTSPCheckResult = "pass";
                } else {
                    this.tspCheck.mTSPCheckResult = "check";
                }
                if (this.tspCheck.mTSPCheckResult == "pass") {
                    this.tspCheck.setGdResult(ResultType.PASS);
                } else if (this.tspCheck.mTSPCheckResult == "fail" || this.tspCheck.mTSPCheckResult == "check") {
                    this.tspCheck.setGdResult(ResultType.CHECK);
                }
                String checkValue = "TSPCheck||" + this.tspCheck.mTSPCheckResult;
                Log.i(MobileDoctor_Auto_TSPCheck.TAG, "Result : " + checkValue);
                this.tspCheck.SendResult(checkValue);
            } catch (Exception e) {
                this.tspCheck.setGdResult(ResultType.NA);
                Log.i(MobileDoctor_Auto_TSPCheck.TAG, "Result : TSPCheck||na");
                this.tspCheck.SendResult("TSPCheck||na");
            }
        }
    }
}
