/*
 * Reports whether battery swelling was recorded during charging, using values read from
 * MainReportDatabaseManager. startDiagnosis first returns NS when the preferences mark an OQC
 * process on a non-Korean target. Otherwise a background thread reads the stored flag, the counts
 * and the list, and sends them in a TEST_RESULT notification. It then grades the flag as PASS or
 * CHECK. The thread sets the count fields that setGdResult later reads.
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

@DiagnosticsUnitAnno(DiagCode = "CCM", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_SwellingCharging  extends MobileDoctorBase{
    private static String TAG = "MobileDoctor_Auto_SwellingCharging";

    /**
     * These fields are written by the worker thread and read by setGdResult, so a result set
     * before the thread runs carries their initial values.
     */
    String mSwellingChargingResult = "";
    String strSwellingCharingCount = "";
    String strSwellingTotalCount = "";
    StringBuilder strSwelling_List = new StringBuilder();

    @Override
    public void Initialize(Context mContext, Handler mHandler) {
        this.mContext = mContext;
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");
        // Preference defaults are "IQC" and "true", so the early NS happens only when both keys
        // are set to other values.
        String strProc_Type = GdPreferences.get(mContext, "PROC_TYPE", "IQC");
        String strKoreanModel = GdPreferences.get(mContext, "TARGET_KOREA", "true");

        if (strProc_Type.contains("OQC") && strKoreanModel.contentEquals("false")) {
            setGdResult(ResultType.NS);
            return;
        }

        // startDiagnosis returns before any result is set, because the database reads and
        // setGdResult run on this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strSwelling_Charging = MainReportDatabaseManager.getDataValue("BATD+SWELLING_CHARGING_IS");
                strSwellingCharingCount = MainReportDatabaseManager.getDataValue("BATD+SWELLING_CHARGING_COUNT");
                strSwellingTotalCount = MainReportDatabaseManager.getDataValue("BATT+HIGH_SWELLING_CNT");
                strSwelling_List = MainReportDatabaseManager.getSwellingCountList();

                // Non-DQA models, or a flag value that the literal "not support" contains, end as
                // NS without a notification.
                if (MainReportDatabaseManager.isDqaModel()
                        && !"not support".contains(strSwelling_Charging)) {

                    GDNotiBundle notiBundle = new GDNotiBundle("TEST_RESULT");
                    notiBundle.putString("SWELLING", strSwellingCharingCount)
                            .putString("SWELLING_TOTAL", strSwellingTotalCount)
                            .putString("SWELLING_LIST", strSwelling_List.toString());
                    sendDiagMessage(notiBundle);

                    // An excepted test still sends the notification above but records NA.
                    if(isExceptedTest(getDiagCode())){
                        setGdResult(ResultType.NA);
                    }else {
                        //Check if Swelling has Occurred during Charging
                        if ("not exist yet".contains(strSwelling_Charging)) {
                            mSwellingChargingResult = "pass";
                        } else {
                            mSwellingChargingResult = "check";
                        }
                        // Only "pass" or "check" can be assigned above, so the result is always
                        // PASS or CHECK here.
                        if (mSwellingChargingResult == "pass") {
                            setGdResult(ResultType.PASS);
                        } else if (mSwellingChargingResult == "fail" || mSwellingChargingResult == "check")
                            setGdResult(ResultType.CHECK);

                        // This text is only logged and is not stored anywhere.
                        String mResultTxt = "SWELLING_CHARGING||" + mSwellingChargingResult
                                                + "&&" + strSwellingCharingCount;
                        Log.i(TAG, "Result : " + mResultTxt);
                    }
                } else {
                    Log.i(TAG, "Not support DQAgent");
                    setGdResult(ResultType.NS);
                }

            }
        }).start();
    }

    private void setGdResult(ResultType mResultType) {
        // Both counts are added as strings exactly as they were read from the database.
        GdResultTxt gdResultTxt = new GdResultTxt("CC", "SwellingCharging", Utils.getResultString(mResultType));
        gdResultTxt.addValue("SwellingChargingCount", strSwellingCharingCount);
        gdResultTxt.addValue("SwellingTotalCount", strSwellingTotalCount);
        setResult(mResultType, new GdResultTxtBuilder(mContext, Utils.getResultString(mResultType), getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType resultType, GDBundle gdBundle, int index) {
        setGdResult(resultType);
    }

}
