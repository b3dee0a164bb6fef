/*
 * Reports apps flagged for background battery usage, taking the list from the report database
 * manager. startDiagnosis first rules out three cases: OQC process runs on non-Korean targets
 * report NS, models without DQA support report NS, and excluded units report NA. Otherwise an
 * empty list means PASS and a non-empty list means CHECK. The list is sent to the host in a
 * "TEST_RESULT" notification before the result is set, and the private setGdResult stores the same
 * builder in the result text.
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

import java.util.Objects;

@DiagnosticsUnitAnno(DiagCode = "CC8", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_BackgroundBatteryUsage extends MobileDoctorBase {

    private static String TAG = "MobileDoctor_Auto_BackgroundBatteryUsage";
    String mBatteryUsageResult = "";
    /**
     * Replaced on each run by the manager's list. It is read by setGdResult, so NS and NA results
     * carry whatever content it holds at that point.
     */
    StringBuilder BackgroundBattUsageList = new StringBuilder();
    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    private void setGdResult(ResultType result) {
        GdResultTxt resultTxt = new GdResultTxt("CC", "BackgroundBattery",Utils.getResultString(result));
        resultTxt.addValue("BackgroundBattUsageList", BackgroundBattUsageList);
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", resultTxt));

    }

    @Override
    public void startDiagnosis(GDBundle param) {
        Log.i(TAG, "StartDiagnosis()");
        // The defaults "IQC" and "true" mean that with no stored preferences the OQC rule below
        // never applies.
        String procType = GdPreferences.get(mContext, "PROC_TYPE", "IQC");
        String koreanModel = GdPreferences.get(mContext, "TARGET_KOREA", "true");

        // The process type is matched by substring, while the Korea flag must equal "false"
        // exactly. For example, "OQC" with "false" gives NS, but "OQC" with "true" continues.
        if(procType.contains("OQC") && koreanModel.contentEquals("false"))  {
            setGdResult(ResultType.NS);
            return;
        }         

        if (!MainReportDatabaseManager.isDqaModel()) {
            Log.i(TAG, "Not support DQAgent");
            setGdResult(ResultType.NS);
            return;
        }

        if (isExceptedTest(getDiagCode()) || !MainReportDatabaseManager.isDqaModel()) {
            setGdResult(ResultType.NA);
            return;
        }
        BackgroundBattUsageList  = MainReportDatabaseManager.getBackgroundBattUsageList();
        // An empty list passes, and "null" is appended so that the notification and result text
        // carry "null" rather than an empty value.
        if(BackgroundBattUsageList.length() != 0){
            mBatteryUsageResult = "check";
        }
        else {
            mBatteryUsageResult  = "pass";
            BackgroundBattUsageList.append("null");

        }
        // The host gets the list before the final result is recorded.
        GDNotiBundle gdNoti = new GDNotiBundle("TEST_RESULT");
        gdNoti.putString("LOG_LIST", BackgroundBattUsageList.toString());
        sendDiagMessage(gdNoti);
        if (mBatteryUsageResult  == "pass") {
            setGdResult(ResultType.PASS);
        } else if (mBatteryUsageResult == "fail"){
            setGdResult(ResultType.CHECK);
        }else if (mBatteryUsageResult == "check"){
            setGdResult(ResultType.CHECK);
        }

        Objects.toString(BackgroundBattUsageList);
        return;
    }

    @Override
    public void handleGdException(GDBundle param) {
        setGdResult(ResultType.NA);
        return;
    }

    @Override
    protected void setGdResult(ResultType rst, GDBundle result, int resultID) {
        // Discards the bundle and id and records only the result type with the current list.
        setGdResult(rst);
        return;
    }
}
