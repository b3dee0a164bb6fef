/*
 * Reads S Pen battery counters from the main report database and reports PASS, CHECK or NS, with
 * the counters attached to the result detail. Everything runs on the caller's thread. The counter
 * fields are filled before any DQA branch sets a result, so setGdResult can attach them. The
 * "SPenBattery||..." strings are only logged.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

/**
 * Registers this unit as automatic, non-repair diagnostic code CCN.
 */
@DiagnosticsUnitAnno(DiagCode = "CCN", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_SPenBattery extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_SPenBattery";
    /**
     * Holds "pass" or "check" once an IS value has been read.
     */
    String mSPenBatteryResult = "";
    /**
     * Day, count and D_CNT values from the database; setGdResult reports count and day as
     * "cnt/day".
     */
    String strDAY = "";
    String strCNT = "";
    String strD_CNT = "";



    @Override
    public void Initialize(Context context, Handler handler) {
        this.mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        // Skipped as NS only when PROC_TYPE contains OQC and TARGET_KOREA is exactly "false". With
        // unset preferences the defaults IQC and "true" let it run.
        if (!GdPreferences.get(this.mContext, "PROC_TYPE", "IQC").contains("OQC") || !GdPreferences.get(this.mContext, "TARGET_KOREA", "true").contentEquals("false")) {
            String strIS = MainReportDatabaseManager.getDataValue("BPCN+BLVE_IS");
            strDAY = MainReportDatabaseManager.getDataValue("BPCN+BLVE_DAY");
            strCNT = MainReportDatabaseManager.getDataValue("BPCN+BLVE_CNT");
            strD_CNT = MainReportDatabaseManager.getDataValue("BPCN+BLVE_D_CNT");
            // "not support".contains(strIS) is also true for an empty value or any substring of
            // that phrase, and each of those gives NS.
            if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(strIS)) {
                // An excepted code or a model without a Bluetooth S Pen gives NS, and the detail
                // still carries the values just read.
                if (isExceptedTest(getDiagCode()) || !Common.isSpenBtModels()) {
                    setGdResult(Defines.ResultType.NS);
                    String sResult = "SPenBattery||na&&" + strCNT + "/" + strDAY + "&&" + strD_CNT;
                    Log.i(TAG, "Result : " + sResult);
                    return;
                }
                // A missing IS record ("not exist yet") counts as a pass; any other value means an
                // event was logged, so the result is CHECK.
                if ("not exist yet".contains(strIS)) {
                    mSPenBatteryResult = "pass";
                } else {
                    mSPenBatteryResult = "check";
                }

                if (mSPenBatteryResult == "pass") {
                    setGdResult(Defines.ResultType.PASS);

                } else if (mSPenBatteryResult == "fail" || mSPenBatteryResult == "check") {
                    setGdResult(Defines.ResultType.CHECK);
                }

                String sResult = "SPenBattery||" + mSPenBatteryResult + "&&" + strCNT + "/" + strDAY + "&&" + strD_CNT;
                Log.i(TAG, "Result : " + sResult);
            } else {
                Log.i(TAG, "Not support DQAgent");
                setGdResult(Defines.ResultType.NS);
            }
        } else {
            setGdResult(Defines.ResultType.NS);
        }
    }

    /**
     * Detail category CC, labelled UpdateSPENBatt, with CNT_DAY as count/day and D_CNT.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt gdResultDetailText = new GdResultTxt("CC", "UpdateSPENBatt", Utils.getResultString(result));
        gdResultDetailText.addValue("CNT_DAY", this.strCNT + "/" + this.strDAY);
        gdResultDetailText.addValue("D_CNT", this.strD_CNT);
        setResult(result, new GdResultTxtBuilder(this.mContext, Utils.getResultString(result), getDiagCode(), "", gdResultDetailText));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle noti, int errorCode) {
        setGdResult(result);
    }
}
