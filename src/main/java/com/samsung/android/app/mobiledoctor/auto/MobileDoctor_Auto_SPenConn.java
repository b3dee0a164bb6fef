/*
 * Reads S Pen disconnect-reason counters for airplane mode and UPSM from the main report database
 * and reports PASS, CHECK or NS. The gated work runs on a new thread. On the pass and check paths
 * it first sends a TEST_RESULT notification with both counters, then sets the result. The fields
 * are written on that thread and read by setGdResult, so they must be assigned before it is
 * called.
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
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

/**
 * Registers this unit as automatic, non-repair diagnostic code CCO.
 */
@DiagnosticsUnitAnno(DiagCode = "CCO", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_SPenConn extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_SPenConn";
    /**
     * Holds "pass" or "check" once an IS value has been read.
     */
    String mSPenConnResult = "";
    /**
     * Counter strings from the database; setGdResult adds them to the detail as Airplane and UPSM.
     */
    String strDRSN_AIRPLANE = "";
    String strDRSN_UPSM = "";



    @Override
    public void Initialize(Context context, Handler handler) {
        this.mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        // Skipped as NS only when PROC_TYPE contains OQC and TARGET_KOREA is exactly "false";
        // unset preferences let it run.
        if (!GdPreferences.get(this.mContext, "PROC_TYPE", "IQC").contains("OQC") || !GdPreferences.get(this.mContext, "TARGET_KOREA", "true").contentEquals("false")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String strIS = MainReportDatabaseManager.getDataValue("BPCN+DRSN_IS");
                    strDRSN_AIRPLANE = MainReportDatabaseManager.getDataValue("BPCN+DRSN_AIRPLANE");
                    strDRSN_UPSM = MainReportDatabaseManager.getDataValue("BPCN+DRSN_UPSM");

                    // "not support".contains(strIS) is also true for an empty value, so that case
                    // gives NS as well.
                    if (!MainReportDatabaseManager.isDqaModel() || "not support".contains(strIS)) {
                        Log.i(TAG, "Not support DQAgent");
                        setGdResult(Defines.ResultType.NS);
                        return;
                    }

                    if (isExceptedTest(getDiagCode()) || !Common.isSpenBtModels()) {
                        // The result is set before the counters are zeroed, so the detail keeps
                        // the database values and only the logged string shows 0.
                        setGdResult(Defines.ResultType.NS);
                        strDRSN_AIRPLANE = "0";
                        strDRSN_UPSM = "0";
                        String sResult = "SPEN_CONN||na&&" + strDRSN_AIRPLANE + "&&" + strDRSN_UPSM;
                        Log.i(TAG, "Result : " + sResult);
                        return;
                    }

                    // A missing IS record counts as a pass, and both counters are zeroed before
                    // the notification and the result use them.
                    if ("not exist yet".contains(strIS)) {
                        mSPenConnResult = "pass";
                        strDRSN_AIRPLANE = "0";
                        strDRSN_UPSM = "0";
                    } else {
                        mSPenConnResult = "check";
                    }

                    // The notification goes out before the result is set, carrying the same
                    // counter values that setGdResult attaches.
                    GDNotiBundle resultNoti = new GDNotiBundle("TEST_RESULT").putString("AIRPLANE", strDRSN_AIRPLANE).putString("UPSM", strDRSN_UPSM);

                    sendDiagMessage(resultNoti);

                    if (mSPenConnResult == "pass") {
                        setGdResult(Defines.ResultType.PASS);

                    } else if (mSPenConnResult == "fail" || mSPenConnResult == "check") {
                        setGdResult(Defines.ResultType.CHECK);
                    }

                    String sResult = "SPEN_CONN||" + mSPenConnResult + "&&" + strDRSN_AIRPLANE + "&&" + strDRSN_UPSM;
                    Log.i(TAG, "Result : " + sResult);
                }
            }).start();
        } else {
            setGdResult(Defines.ResultType.NS);
        }
    }

    /**
     * Detail category CC, labelled UpdateSPENConn, with the Airplane and UPSM counters attached.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt gdResultDetailText = new GdResultTxt("CC", "UpdateSPENConn", Utils.getResultString(result));
        gdResultDetailText.addValue("Airplane", this.strDRSN_AIRPLANE);
        gdResultDetailText.addValue("UPSM", this.strDRSN_UPSM);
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
