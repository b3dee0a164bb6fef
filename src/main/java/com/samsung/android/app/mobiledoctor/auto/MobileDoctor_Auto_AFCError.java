/*
 * Automatic check of whether AFC error or DCD timeout events have been recorded, using values read
 * from the main report database. startDiagnosis gives NS for OQC runs off the Korea target, for
 * non-DQA models, and when either value is contained in the text not support; it gives NA for
 * excepted tests. Otherwise it sends the AFC count list and count to the UI, then gives PASS only
 * when both values are contained in not exist yet, and CHECK in any other case. The private
 * setGdResult records each result with both counts attached.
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

@DiagnosticsUnitAnno(DiagCode = "CCC", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_AFCError extends MobileDoctorBase {
    private static String TAG = MobileDoctor_Auto_AFCError.class.getSimpleName();

    /**
     * Set to pass or check in startDiagnosis and compared by reference with the same literals,
     * which match because string literals are interned.
     */
    String mAFCErrorResult= "";
    /**
     * Counts read in startDiagnosis and attached by setGdResult; on the early NS path they keep
     * their initial values.
     */
    String strAFCERRORCNT= "";
    String strDCDTMOCNT= "";
    StringBuilder strAFC_List = new StringBuilder();

    @Override
    public void Initialize(Context context, Handler handler) {
        this.mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle extra) {
        Log.i(TAG, "startDiagnosis");
        // PROC_TYPE defaults to IQC and TARGET_KOREA to true, so this NS needs an OQC process type
        // together with TARGET_KOREA explicitly set to false.
        if ((GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("OQC"))
                && GdPreferences.get(mContext, "TARGET_KOREA", "true").contentEquals("false")) {
            setGdResult(Defines.ResultType.NS);
        } else {
            String AFCError= MainReportDatabaseManager.getDataValue("UUSB+AFCERROR");
            strAFCERRORCNT= MainReportDatabaseManager.getDataValue("UUSB+AFCERROR_CNT");
            String DCDTMO= MainReportDatabaseManager.getDataValue("UUSB+DCDTMO");
            strDCDTMOCNT= MainReportDatabaseManager.getDataValue("UUSB+DCDTMO_CNT");
            strAFC_List = MainReportDatabaseManager.getAFCCountList();

            // contains is called on the literal, so each test is true when the stored value equals
            // not support or is any substring of it.
            if(!MainReportDatabaseManager.isDqaModel() || "not support".contains(AFCError) || "not support".contains(DCDTMO)){
                Log.i(TAG, "Not support DQAgent");
                setGdResult(Defines.ResultType.NS);
            } else {
                if(isExceptedTest(getDiagCode())) {
                    setGdResult(Defines.ResultType.NA);
                }else{
                    // The list and count are sent before the result is decided, so the UI gets
                    // them for PASS and CHECK alike.
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("AFC_LIST", strAFC_List.toString()).putString("AFC", strAFCERRORCNT));

                    // PASS needs both values to be contained in not exist yet; any other value of
                    // either one gives check.
                    if (("not exist yet".contains(AFCError)) && ("not exist yet".contains(DCDTMO)))
                        mAFCErrorResult = "pass";
                    else
                        mAFCErrorResult = "check";

                    if (mAFCErrorResult == "pass") {
                        setGdResult(Defines.ResultType.PASS);
                    } else if (mAFCErrorResult == "fail" || mAFCErrorResult == "check") {
                        setGdResult(Defines.ResultType.CHECK);
                    }
                    // Logged as, for example, AFCError||check&&3 when the stored count is 3.
                    String _result = "AFCError"+"||" + mAFCErrorResult+"&&"+strAFCERRORCNT;
                    Log.i(TAG, "Result : "+_result);
                }
            }
        }
    }

    /**
     * Builds result text under CC with key UpdateAFCErrorCheck and adds both counts as
     * AFC_ERROR_CNT and DCD_TMO_CNT.
     */
    private void setGdResult(Defines.ResultType result){
        GdResultTxt txtList = new GdResultTxt("CC", "UpdateAFCErrorCheck", Utils.getResultString(result));
        txtList.addValue("AFC_ERROR_CNT",strAFCERRORCNT);
        txtList.addValue("DCD_TMO_CNT",strDCDTMOCNT);
        setResult(result,
                new GdResultTxtBuilder(mContext,
                        Utils.getResultString(result),
                        getDiagCode(),
                        "", txtList
                )
        );
    }

    /**
     * Any reported exception ends the test as NA.
     */
    @Override
    public void handleGdException(GDBundle exception) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Ignores the bundle and request code and records only the result type.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle resultbundle, int requestCode) {
        setGdResult(result);
    }
}
