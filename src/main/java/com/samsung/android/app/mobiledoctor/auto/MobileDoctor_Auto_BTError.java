/*
 * Reports Bluetooth error status read from the main report database: the stored error value
 * decides PASS or CHECK, and the stored error count is sent to the host and written into the
 * result text. The check is NS on non-DQA models, when the value reads as not supported, or for
 * OQC runs whose Korea target is "false", and NA when the test is excluded.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "CCG", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_BTError extends MobileDoctorBase {
    private static String TAG = MobileDoctor_Auto_BTError.class.getSimpleName();
    String mBTErrorResult = "";
    /**
     * Kept in a field because setGdResult adds it to every result text, including the NS and NA
     * cases, where it may still hold an earlier or empty value.
     */
    String strBTERRORCNT = "";

    @Override
    public void Initialize(Context context, Handler handler) {
        this.mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle param) {
        Log.i(TAG, "startDiagnosis");
        // Skipped as NS only when PROC_TYPE contains OQC and TARGET_KOREA is exactly "false"; with
        // the defaults IQC and "true" the check runs.
        if (!GdPreferences.get(this.mContext, "PROC_TYPE", "IQC").contains("OQC") || !GdPreferences.get(this.mContext, "TARGET_KOREA", "true").contentEquals("false")) {
            String m_BTError_Result = MainReportDatabaseManager.getDataValue("BTHW+BT_ERROR");
            this.strBTERRORCNT = MainReportDatabaseManager.getDataValue("BTHW+BT_ERROR_CNT");
            // The test asks whether the literal contains the stored value, so an empty value also
            // counts as not supported.
            if (!MainReportDatabaseManager.isDqaModel() || "not support".contains(m_BTError_Result)) {
                Log.i(TAG, "Not support DQAgent");
                setGdResult(Defines.ResultType.NS);
            } else if (isExceptedTest(getDiagCode())) {
                setGdResult(Defines.ResultType.NA);
            } else {
                // Same containment direction: only a value that is a substring of "not exist yet"
                // yields pass, and any other value is a check.
                if ("not exist yet".contains(m_BTError_Result)) {
                    this.mBTErrorResult = "pass";
                } else {
                    this.mBTErrorResult = "check";
                }
                sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("BT_ERROR_CNT", this.strBTERRORCNT));
                String str = this.mBTErrorResult;
                // Identity comparison matches here because mBTErrorResult was set from the same
                // string literals just above.
                if (str == "pass") {
                    setGdResult(Defines.ResultType.PASS);
                } else if (str == "fail" || str == "check") {
                    setGdResult(Defines.ResultType.CHECK);
                }
                Log.i(TAG, "Result : BTError||" + this.mBTErrorResult + "&&" + this.strBTERRORCNT);
            }
        } else {
            setGdResult(Defines.ResultType.NS);
        }
    }

    private void setGdResult(Defines.ResultType result) {
        GdResultTxt resultTxt = new GdResultTxt("CC", "UpdateBTErrorCheck", Utils.getResultString(result));
        resultTxt.addValue("BT_ERROR_CNT", this.strBTERRORCNT);
        setResult(result, new GdResultTxtBuilder(this.mContext, Utils.getResultString(result), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle msg) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle msg, int data) {
        setGdResult(result);
    }
}
