/*
 * Runs the automatic CC6 diagnostic and decides the result locally from the stored value
 * "AUDI+SPK_TEMP_OVERCNT_F". The gates run in this order: an OQC, non-Korea process gives NS; then
 * a non-DQA model or a "not support" value gives NS; then an excepted test gives NA. Otherwise it
 * sends TEST_RESULT with the speaker and receiver over-count values to the host and records PASS
 * or CHECK immediately, without waiting for a reply. Every result text includes SPK_TEMP_OVERCNT.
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

//Speaker status (CC6)
@DiagnosticsUnitAnno(DiagCode = "CC6", DiagType = DiagType.AUTO)
public class MobileDoctor_Auto_SpeakerStatus extends MobileDoctorBase {
    private static final String TAG = "MobileDoctor_Auto_SpeakerStatus";

    /**
     * mSpeaker2Result is only ever "pass" or "check". setGdResult reads strTempOverCnt_F, so at
     * the OQC gate it still holds its earlier value.
     */
    private String mSpeaker2Result = "";
    private String strTempOverCnt_F = "";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");

        String proctype = GdPreferences.get(mContext, "PROC_TYPE", "IQC");
        String targetKorea = GdPreferences.get(mContext, "TARGET_KOREA", "true");
        if(proctype.contains("OQC") && targetKorea.contentEquals("false"))
        {
            setGdResult(ResultType.NS);
            return;  
        }
        
        // This single read feeds the support gate, the decision, the host message and the result
        // text.
        strTempOverCnt_F = MainReportDatabaseManager.getDataValue("AUDI+SPK_TEMP_OVERCNT_F");

        // The check is whether the stored value is a substring of "not support". "not support"
        // itself and fragments such as "not" match, but a count like "3" does not.
        if (!MainReportDatabaseManager.isDqaModel() || "not support".contains(strTempOverCnt_F)) {
            Log.i(TAG, "Not support DQAgent");
            setGdResult(ResultType.NS);
            return;
        } else {

            if (isExceptedTest(getDiagCode())) {
                setGdResult(ResultType.NA);
            } else {
                // A value contained in "not exist yet" means pass, and anything else, for example
                // "3", means check.
                if( "not exist yet".contains(strTempOverCnt_F) )
                    mSpeaker2Result = "pass";
                else
                    mSpeaker2Result = "check";
                // The receiver over-count is read only at this point, goes to the host alone and
                // is not kept in the result text.
                sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("SPK_TEMP_OVERCNT", strTempOverCnt_F).putString("RCV_TEMP_OVERCNT", MainReportDatabaseManager.getDataValue("AUDI+RCV_TEMP_OVERCNT_F")));
                // "fail" is never assigned, so CHECK arises only from "check".
                if (mSpeaker2Result.equals("pass")) {
                    setGdResult(ResultType.PASS);
                } else if (mSpeaker2Result.equals("fail") || mSpeaker2Result.equals("check")) {
                    setGdResult(ResultType.CHECK);
                }

                // This string is only logged, for example "SPEAKER_STATUS||check&&3".
                String strDiagResult = "SPEAKER_STATUS||" + mSpeaker2Result + "&&" + strTempOverCnt_F;
                Log.i(TAG, "Result : " + strDiagResult);
            }
        }
    }

    private void setGdResult(ResultType result) {
        GdResultTxt resultTxt = new GdResultTxt("CC", "SpeakerStatus", Utils.getResultString(result));
        // SPK_TEMP_OVERCNT is attached to every outcome, including NS, NA and the exception hook.
        resultTxt.addValue("SPK_TEMP_OVERCNT", strTempOverCnt_F);
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle bundle, int customResult) {
        setGdResult(result);
    }
}
