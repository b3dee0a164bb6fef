/*
 * Runs the automatic CC5 diagnostic and decides the result locally from the stored value
 * "AUDI+SPK_TEMP_MAX_F"; it does not wait for a host reply. The gates run in this order: an OQC,
 * non-Korea process gives NS; then a non-DQA model or a "not support" value gives NS; then an
 * excepted test gives NA. Otherwise it sends TEST_RESULT with the speaker and receiver maximum
 * values and records PASS or CHECK right away. Every result text carries SPK_TEMP_MAX.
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

//Speaker connection (CC5)
@DiagnosticsUnitAnno(DiagCode = "CC5", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_SpeakerConnection extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_SpeakerConnection";

    /**
     * mSpeaker1Result is only ever set to "pass" or "check". setGdResult reads strSpkTempMax_F, so
     * a result set at the OQC gate still shows whatever value the field held before.
     */
    String mSpeaker1Result = "";
    String strSpkTempMax_F = "";

    public void Initialize( Context context, Handler handler ) {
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
        
        // This value is read once and used for the support gate, the pass/check decision, the host
        // message and the result text.
        strSpkTempMax_F = MainReportDatabaseManager.getDataValue("AUDI+SPK_TEMP_MAX_F");

        // The test asks whether the stored value is a substring of "not support", not the other
        // way round. "not support" matches, and so do fragments such as "support", but a reading
        // like "41" does not.
        if (!MainReportDatabaseManager.isDqaModel() || "not support".contains(strSpkTempMax_F)) {
            Log.i(TAG, "Not support DQAgent");
            setGdResult(ResultType.NS);
            return;
        } else {

            if (isExceptedTest(getDiagCode()) == false) {
                // This uses the same substring test. A value contained in "not exist yet" means
                // pass, and any other value, for example "41", means check.
                if( "not exist yet".contains(strSpkTempMax_F) )
                    mSpeaker1Result = "pass";
                else
                    mSpeaker1Result = "check";
                // The receiver value is fetched only here and goes to the host alone; it is not
                // added to the result text.
                sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("SPK_TEMP_MAX", strSpkTempMax_F).putString("RCV_TEMP_MAX", MainReportDatabaseManager.getDataValue("AUDI+RCV_TEMP_MAX_F")));

                // Set the diagnostic results
                if (mSpeaker1Result == "pass") {
                    setGdResult(ResultType.PASS);
                }else if (mSpeaker1Result == "fail" || mSpeaker1Result == "check") {
                    setGdResult(ResultType.CHECK);
                }

                // The string is only logged, for example "SPEAKER_CON||check&&41".
                String strDiagResult = "SPEAKER_CON||" + mSpeaker1Result + "&&" + strSpkTempMax_F;
                Log.i(TAG, "Result : " + strDiagResult);
            } else {
                setGdResult(ResultType.NA);
            }
        }
    }

    private void setGdResult(ResultType result) {
        GdResultTxt resultTxt = new GdResultTxt("CC", "SpeakerConnection", Utils.getResultString(result));
        // SPK_TEMP_MAX is added to every outcome, including NS, NA and the exception path.
        resultTxt.addValue("SPK_TEMP_MAX", strSpkTempMax_F);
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
