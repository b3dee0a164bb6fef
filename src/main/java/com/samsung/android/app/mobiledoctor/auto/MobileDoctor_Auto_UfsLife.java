/*
 * Grades UFS storage wear from the "EUFS+LIFEA" value in the main report database. The run is NS
 * for OQC runs outside the Korea target, for non-DQA models and for an unsupported value. An
 * excluded test or a value not yet present gives NA. Otherwise the value is parsed and banded into
 * pass, fail or na, then sent as a TEST_RESULT notification and recorded with the raw text.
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
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(Repair = false, DiagType = DiagType.AUTO, DiagCode = "CCP")
public class MobileDoctor_Auto_UfsLife extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_UfsLife";
    /**
     * Holds "pass", "fail" or "na" after a graded run; the branches below compare it against those
     * literals.
     */
    String mUfsResult = "";
    String strLIFEA = "";
    /**
     * When parsing fails this keeps its previous value, which is still put into the notification.
     */
    int LIFEA;

    @Override
    public void Initialize(Context con, Handler handler) {
        mContext = con;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        // Both conditions are needed for NS: with the defaults "IQC" and "true" the run continues,
        // while PROC_TYPE "OQC" with TARGET_KOREA "false" stops here.
        if (GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("OQC") && GdPreferences.get(mContext, "TARGET_KOREA", "true").contentEquals("false")) {
            setGdResult(ResultType.NS);
            return;
        }
        strLIFEA = MainReportDatabaseManager.getDataValue("EUFS+LIFEA");

        // Substring test: a stored value that is contained in the text "not support" sends the run
        // to NS.
        if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(strLIFEA)) {
            if (isExceptedTest(getDiagCode()) || "not exist yet".contains(strLIFEA)) {
                setGdResult(ResultType.NA);
            } else {
                try {
                    LIFEA = Integer.parseInt(strLIFEA);
                    // Bands: below 0 or above 10 gives na, 9 and 10 give fail, and 0 to 8 give
                    // pass; for example "9" fails and "11" is na.
                    if (LIFEA > 10 || LIFEA < 0)
                        mUfsResult = "na";
                    else if (LIFEA >= 9)
                        mUfsResult = "fail";
                    else
                        mUfsResult = "pass";
                } catch (Exception e) {
                    // Non-numeric text ends as na, so the record shows NA alongside the raw
                    // string.
                    mUfsResult = "na";
                }

                GDNotiBundle notibundle = new GDNotiBundle("TEST_RESULT");
                notibundle.putInt("LIFEA", LIFEA);
                sendDiagMessage(notibundle);

                // An "na" outcome matches neither of the first two branches and is reported as NA.
                if (mUfsResult == "pass") {
                    setGdResult(ResultType.PASS);
                } else if (mUfsResult == "fail" || mUfsResult == "check") {
                    setGdResult(ResultType.FAIL);
                } else {
                    setGdResult(ResultType.NA);
                }
                final String send = "UFSLife||" + mUfsResult + "&&" + strLIFEA;
                Log.i(TAG, "Result : " + send);
            }
        } else {
            Log.i(TAG, "Not support DQAgent");
            setGdResult(ResultType.NS);
        }
    }

    private void setGdResult(ResultType result) {
        GdResultTxt resultBuilder = new GdResultTxt("CC", "UfsLife", Utils.getResultString(result));
        // strLIFEA is the raw text, so NA and NS records carry whatever text was last read.
        resultBuilder.addValue("LIFEA", strLIFEA);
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
