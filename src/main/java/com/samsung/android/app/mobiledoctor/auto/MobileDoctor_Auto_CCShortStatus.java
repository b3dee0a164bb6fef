/*
 * Reports USB CC short status from values stored in the main report database. startDiagnosis
 * returns NS at once for OQC runs that do not target Korea. Otherwise a worker thread reads the
 * status, the count and the history list. The worker returns NS when the model or value is
 * unsupported and NA when the test is excluded; otherwise it sends the list and count to the host
 * and records PASS or CHECK. The worker writes strSHORTLCount and strSHORT_List, and setGdResult
 * adds the count to every result text.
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

@DiagnosticsUnitAnno(DiagType = DiagType.AUTO, DiagCode = "CCA", Repair = false)
public class MobileDoctor_Auto_CCShortStatus extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_CCShortStatus";
    String mCCShortResult = "";
    /**
     * Empty until the worker stores the database count, so the early NS from the OQC check reports
     * an empty CCSHORT_COUNT.
     */
    String strSHORTLCount = "";
    StringBuilder strSHORT_List = new StringBuilder();

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle gdbundle) {
        Log.i(TAG, "startDiagnosis");
        // Unset preferences default to IQC and to targeting Korea, so the test runs unless
        // PROC_TYPE contains OQC and TARGET_KOREA is exactly "false".
        if (GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("OQC")
                && GdPreferences.get(mContext, "TARGET_KOREA", "true").contentEquals("false")) {
            setGdResult(Defines.ResultType.NS);
            return;
        }
        // Database reads run off the calling thread, and the result is set from the worker when it
        // finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String cc_short = MainReportDatabaseManager.getDataValue("UUSB+CC_SHORT");
                String cc_short_count = MainReportDatabaseManager.getDataValue("UUSB+CC_SHORT_CNT");
                // The count is stored before any early return, so the NS and NA results below also
                // carry it.
                strSHORTLCount = cc_short_count;
                strSHORT_List = MainReportDatabaseManager.getCCSHORTCountList();
                // The literal is the receiver, so this is true when the stored value is any part
                // of "not support", such as the whole phrase.
                if (!MainReportDatabaseManager.isDqaModel() || "not support".contains(cc_short)) {
                    Log.i(TAG, "Not support DQAgent");
                    setGdResult(Defines.ResultType.NS);
                    return;
                }
                if (isExceptedTest(getDiagCode())) {
                    setGdResult(Defines.ResultType.NA);
                    return;
                }
                // The host gets the list and the count before the result is recorded.
                sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                        .putString("CCSHORT_LIST", strSHORT_List.toString())
                        .putString("CCSHORT_COUNT", cc_short_count));
                // This uses the same reversed check: a value such as "not exist yet" means no
                // short was recorded and gives pass, while any other value gives check.
                if ("not exist yet".contains(cc_short)) {
                    mCCShortResult = "pass";
                } else {
                    mCCShortResult = "check";
                }
                if (mCCShortResult == "pass") {
                    setGdResult(Defines.ResultType.PASS);
                } else if (mCCShortResult == "fail" || mCCShortResult == "check") {
                    setGdResult(Defines.ResultType.CHECK);
                }
                String tmpResult = "CCShort||" + mCCShortResult;
                Log.i(TAG, "Result : " + tmpResult);
            }
        }).start();
    }

    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt txt = new GdResultTxt("CC", "UpdateCCShortStatus", Utils.getResultString(resultType));
        txt.addValue("CCSHORT_COUNT", strSHORTLCount);
        setResult(resultType, new GdResultTxtBuilder(mContext,
                Utils.getResultString(resultType), getDiagCode(), "", txt));
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdbundle, int i) {
        setGdResult(resultType);
    }

    @Override
    public void handleGdException(GDBundle gdbundle) {
        setGdResult(Defines.ResultType.NA);
    }
}
