/*
 * Reports the stored POSF+NFC_ERROR record as a PASS, CHECK, NA or NS result. It also sends the
 * stored POSF+NFC_ERROR_CNT count to the host and adds it to the result text. OQC runs on
 * non-Korean targets, and models where isDqaModel is false, get NS, and an excepted diag code gets
 * NA.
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

@DiagnosticsUnitAnno(Repair = false, DiagType = DiagType.AUTO, DiagCode = "CCH")
public class MobileDoctor_Auto_NFCError extends MobileDoctorBase {

    private static String TAG = MobileDoctor_Auto_NFCError.class.getSimpleName();
    String mNFCErrorResult = "";
    /**
     * Read in startDiagnosis and reused by setGdResult. A result set before it is read carries the
     * value already in the field, which is empty on the first run.
     */
    String strNFCERRORCNT = "";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");

        // Returns before the count is read, so this NS result carries whatever count the field
        // already holds.
        if (GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("OQC") && GdPreferences.get(mContext, "TARGET_KOREA", "true").contentEquals("false")) {
            setGdResult(Defines.ResultType.NS);
            return;
        }

        String strNFCInfo = "";
        strNFCInfo = MainReportDatabaseManager.getDataValue("POSF+NFC_ERROR");
        strNFCERRORCNT = MainReportDatabaseManager.getDataValue("POSF+NFC_ERROR_CNT");

        // NS also covers a stored value that occurs within the text "not support".
        if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(strNFCInfo)) {
            if (isExceptedTest(getDiagCode())) {
                setGdResult(Defines.ResultType.NA);
            } else {
                // A stored value found within the text "not exist yet" passes; any other value
                // gives check.
                if ("not exist yet".contains(strNFCInfo)) {
                    mNFCErrorResult = "pass";
                } else {
                    mNFCErrorResult = "check";
                }
                // The count is sent to the host before the result is set, whether the outcome is
                // pass or check.
                GDNotiBundle notiBundle = new GDNotiBundle("TEST_RESULT");
                notiBundle.putString("NFC_ERROR_CNT", strNFCERRORCNT);
                sendDiagMessage(notiBundle);
                if (mNFCErrorResult == "pass")
                    setGdResult(Defines.ResultType.PASS);
                else if (mNFCErrorResult == "fail" || mNFCErrorResult == "check") {
                    setGdResult(Defines.ResultType.CHECK);
                }
                // This line is only written to the log and is not part of the reported result.
                String log_line = "NFCError" + "||" + mNFCErrorResult + "&&" + strNFCERRORCNT;

                Log.i(TAG, "Result : " + log_line);
            }

        } else {
            Log.i(TAG, "Not support DQAgent");
            setGdResult(Defines.ResultType.NS);
        }
    }

    private void setGdResult(final Defines.ResultType resultType) {
        GdResultTxt resultTxt = new GdResultTxt("CC", "UpdateNFCError", Utils.getResultString(resultType));
        // The count is added to every result text, whatever the result type.
        resultTxt.addValue("NFC_ERROR_CNT", strNFCERRORCNT);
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
