/*
 * Judges UFS link health from two counters in the main report database, "EUFS+HWRESET" and
 * "EUFS+LINKFAIL". The OQC-outside-Korea gate, the DQA-model check and the support check lead to
 * NS. An excluded test or either value not yet present gives NA. Otherwise both values are parsed
 * as integers, and the run passes only when both stay under their limits. Every outcome is
 * recorded with both raw values.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(Repair = false, DiagType = DiagType.AUTO, DiagCode = "CC1")
public class MobileDoctor_Auto_UfsStatus extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_UfsStatus";
    /**
     * Set to "pass" or "fail" once both counters are parsed.
     */
    String mUfsResult = "";
    String strHWREST = "";
    String strLINKFAIL = "";

    @Override
    public void Initialize(Context con, Handler handler) {
        mContext = con;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        // Same gate as the UFS life test: NS only when PROC_TYPE contains "OQC" and TARGET_KOREA
        // is exactly "false".
        if (GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("OQC") && GdPreferences.get(mContext, "TARGET_KOREA", "true").contentEquals("false")) {
            setGdResult(ResultType.NS);
            return;
        }
        strHWREST = MainReportDatabaseManager.getDataValue("EUFS+HWRESET");
        strLINKFAIL = MainReportDatabaseManager.getDataValue("EUFS+LINKFAIL");
        // A counter whose value is contained in the text "not support" makes the whole test NS,
        // not only that counter.
        if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(strHWREST) && !"not support".contains(strLINKFAIL)) {
            if (isExceptedTest(getDiagCode()) || "not exist yet".contains(strHWREST) || "not exist yet".contains(strLINKFAIL)) {
                setGdResult(ResultType.NA);
                final String send = "UFS||na" + "&&" + strHWREST + "&&" + strLINKFAIL;
                Log.i(TAG, "Result : " + send);
            } else {
                int hwrest = Integer.parseInt(strHWREST);
                int linkfail = Integer.parseInt(strLINKFAIL);

                // Limits are strict: hwrest 9 with linkfail 19 passes, while hwrest 10 or linkfail
                // 20 fails whatever the other value is.
                if (hwrest < 10 && linkfail < 20)
                    mUfsResult = "pass";
                else
                    mUfsResult = "fail";

                if (mUfsResult == "pass") {
                    setGdResult(ResultType.PASS);
                } else if (mUfsResult == "fail" || mUfsResult == "check") {
                    setGdResult(ResultType.FAIL);
                }
                final String send = "UFS||" + mUfsResult + "&&" + strHWREST + "&&" + strLINKFAIL;
                Log.i(TAG, "Result : " + send);
            }
        } else {
            Log.i(TAG, "Not support DQAgent");
            setGdResult(ResultType.NS);
        }
    }

    private void setGdResult(ResultType result) {
        GdResultTxt resultBuilder = new GdResultTxt("CC", "UfsStatus", Utils.getResultString(result));
        // These are the raw texts, not parsed numbers, so NA and NS records keep values such as
        // the not-yet-present marker.
        resultBuilder.addValue("HWREST", strHWREST);
        resultBuilder.addValue("LINKFAIL", strLINKFAIL);
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result),
                getDiagCode(), "", resultBuilder));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle bundledata, int measuredResult) {
        setGdResult(result);
    }
}
