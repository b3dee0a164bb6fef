/*
 * Automatic check of whether AICL charging events have been recorded, based on the BATD+AICL_IS
 * value in the main report database. startDiagnosis gives NS for OQC runs off the Korea target,
 * for non-DQA models, and when the value is contained in not support; it gives NA for excepted
 * tests. Otherwise it sends the AICL list and count to the UI, then gives PASS only when the value
 * is contained in not exist yet, and CHECK in any other case. The private setGdResult records each
 * result with the AICL count attached.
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

@DiagnosticsUnitAnno(DiagCode = "CCL", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_AICLCount extends MobileDoctorBase {
    private static String TAG = MobileDoctor_Auto_AICLCount.class.getSimpleName();

    /**
     * Set to pass or check in startDiagnosis and compared by reference with the same literals,
     * which match because string literals are interned.
     */
    String mAICLCountResult= "";
    /**
     * Count read in startDiagnosis and attached by setGdResult; on the early NS path it keeps its
     * initial value.
     */
    String strAICLCount= "";
    StringBuilder strAICL_List = new StringBuilder();

    @Override
    public void Initialize(Context context, Handler handler) {
        this.mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle extra) {
        Log.i(TAG, "startDiagnosis");

        // PROC_TYPE defaults to IQC and TARGET_KOREA to true, so this NS needs an OQC process type
        // together with TARGET_KOREA explicitly set to false.
        if ((GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("OQC")) && GdPreferences.get(mContext, "TARGET_KOREA", "true").contentEquals("false")) {
            setGdResult(Defines.ResultType.NS);
        } else {
            String AICLChargingIs = MainReportDatabaseManager.getDataValue("BATD+AICL_IS");
            strAICLCount = MainReportDatabaseManager.getDataValue("BATD+AICL_COUNT");
            strAICL_List = MainReportDatabaseManager.getAICLCountList();

            // contains is called on the literal, so the test is true when the stored value equals
            // not support or is any substring of it.
            if(!MainReportDatabaseManager.isDqaModel() || "not support".contains(AICLChargingIs)){
                Log.i(TAG, "Not support DQAgent");
                setGdResult(Defines.ResultType.NS);
            } else {
                if(isExceptedTest(getDiagCode())) {
                    setGdResult(Defines.ResultType.NA);
                    // Excepted runs log na with the count, e.g. AICL_COUNT||na&&2 for a stored
                    // count of 2.
                    String _result = "AICL_COUNT" + "||" + "na" + "&&" + strAICLCount;
                    Log.i(TAG, "Result : " + _result);
                }else{
                    // The list and count are sent before the result is decided, so the UI gets
                    // them for PASS and CHECK alike.
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("AICL_LIST", strAICL_List.toString()).putString("AICL", strAICLCount));
                    // PASS needs the AICL_IS value to be contained in not exist yet; any other
                    // value gives check.
                    if ("not exist yet".contains(AICLChargingIs))
                        mAICLCountResult = "pass";
                    else
                        mAICLCountResult = "check";

                    if (mAICLCountResult == "pass") {
                        setGdResult(Defines.ResultType.PASS);
                    } else if (mAICLCountResult == "fail" || mAICLCountResult == "check") {
                        setGdResult(Defines.ResultType.CHECK);
                    }
                    String _result = "AICL_COUNT" + "||" + mAICLCountResult + "&&" + strAICLCount;
                    Log.i(TAG, "Result : " + _result);
                }
            }
        }
    }

    /**
     * Builds result text under CC with key AICL and adds the count as AICLCount.
     */
    private void setGdResult(Defines.ResultType result){
        GdResultTxt txtList = new GdResultTxt("CC", "AICL", Utils.getResultString(result));
        txtList.addValue("AICLCount",strAICLCount);

        setResult(result,
                new GdResultTxtBuilder(mContext,
                        Utils.getResultString(result),
                        getDiagCode(),
                        "", txtList
                ));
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
