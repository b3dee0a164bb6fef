/*
 * Turns one stored value, ESES+NFC_CHECK from MainReportDatabaseManager, into a PASS, CHECK, NA or
 * NS result. OQC runs on non-Korean targets, and models where isDqaModel is false, get NS. An
 * excepted diag code gets NA.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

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

@DiagnosticsUnitAnno(DiagType = DiagType.AUTO, DiagCode = "CCI")
public class MobileDoctor_Auto_NFCCheck extends MobileDoctorBase {

    private static String TAG = MobileDoctor_Auto_NFCCheck.class.getSimpleName();
    String mNFCCheckResult = "";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        // Both preferences must match. PROC_TYPE defaults to IQC and TARGET_KOREA defaults to
        // "true", so NS here requires OQC to be set and TARGET_KOREA to be set to "false".
        if (GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("OQC") && GdPreferences.get(mContext, "TARGET_KOREA", "true").contentEquals("false")) {
            setGdResult(Defines.ResultType.NS);
            return;
        }

        Log.i(TAG, "startDiagnosis");
        String strNFCInfo = "";
        strNFCInfo = MainReportDatabaseManager.getDataValue("ESES+NFC_CHECK");
        // NS also covers a stored value that occurs within the text "not support".
        if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(strNFCInfo)) {
            if (isExceptedTest(getDiagCode())) {
                setGdResult(Defines.ResultType.NA);
            } else {
                // A stored value found within the text "not exist yet" is treated as having no
                // record and passes; any other value gives check.
                if ("not exist yet".contains(strNFCInfo)) {
                    mNFCCheckResult = "pass";
                } else {
                    mNFCCheckResult = "check";
                }
                // mNFCCheckResult holds only "pass" or "check" at this point, so exactly one of
                // these branches sets the result.
                if (mNFCCheckResult == "pass")
                    setGdResult(Defines.ResultType.PASS);
                else if (mNFCCheckResult == "fail" || mNFCCheckResult == "check") {
                    setGdResult(Defines.ResultType.CHECK);
                }
                // This line is only written to the log and is not part of the reported result.
                String log_line = "NFCCheck" + "||" + mNFCCheckResult;

                Log.i(TAG, "Result : " + log_line);
            }


        } else {
            Log.i(TAG, "Not support DQAgent");
            setGdResult(Defines.ResultType.NS);
        }
    }

    /**
     * Every outcome is reported with group CC and name UpdateNFCCheck.
     */
    private void setGdResult(final Defines.ResultType resultType) {
        GdResultTxt resultTxt = new GdResultTxt("CC", "UpdateNFCCheck", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int stringId) {
        setGdResult(result);
    }
}
