/*
 * Reports whether the device's recorded PMIC stuck history calls for a check, doing the work on a
 * background thread. startDiagnosis reads the stored entries from MainReportDatabaseManager, logs
 * them, sends them as a TEST_RESULT message and then picks a result. Every outcome, including NA
 * and exceptions, goes through the private setGdResult, which attaches the list to the result
 * text. mPMIC_StuckList is shared between the worker and setGdResult, so it holds the fetched list
 * only once the worker has assigned it, and is null on the early NA path.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;

/**
 * Package name : com.samsung.android.app.mobiledoctor.auto
 *
 * <br>Checks the stored PMIC stuck history.
 */

@DiagnosticsUnitAnno(
        DiagCode = "BW4",
        DiagType = DiagType.AUTO,
        Repair = false)
public class MobileDoctor_Auto_PMIC_Stuck extends MobileDoctorBase {
    private static String TAG = MobileDoctor_Auto_PMIC_Stuck.class.getSimpleName();

    /**
     * Entries as read from the database; it stays null if startDiagnosis returns NA before the
     * read, and setGdResult then records the text "null".
     */
    ArrayList<String> mPMIC_StuckList;
    /**
     * Sum of the counts parsed from well-formed entries; it is only logged and does not decide the
     * result.
     */
    private int mTotalCount = 0;

    @Override
    public void Initialize(Context context, Handler resultHandler) {
        this.mContext = context;
    }

    /**
     * <br> start diagnosis and return result
     */
    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.d(TAG, "startDiagnosis");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Excepted tests and non-DQA models report NA before anything is read.
                if (isExceptedTest(getDiagCode()) || !MainReportDatabaseManager.isDqaModel()) {
                    Log.i(TAG, "send NA");
                     setGdResult(Defines.ResultType.NA);
                    return;
                }

                try {
                    mPMIC_StuckList = MainReportDatabaseManager.getPmicStuck_List();

                    StringBuilder builder = new StringBuilder();
                    mTotalCount = 0;
                    for (String item : mPMIC_StuckList) {
                        // Every entry is appended with a trailing "&", including entries skipped
                        // below, so ["a=1", "b=2"] is sent as "a=1&b=2&".
                        builder.append(item).append("&");

                        // entries have the form "date=count"
                        String[] temp = item.split("=");
                        // Entries that do not split into exactly two parts around "=" are left out
                        // of the total but stay in the sent list.
                        if (temp.length != 2) {
                            continue;
                        }
                        String date = temp[0];
                        String count = temp[1];

                        // A count that is not a number throws NumberFormatException, which the
                        // catch below turns into NA.
                        mTotalCount += Integer.parseInt(count);

                        Log.i(TAG, "mPMIC_StuckList : [date]" + date + "  [count]" + count);
                    }
                    Log.i(TAG, "mPMIC_StuckList size : " + mPMIC_StuckList.size() + " mTotalCount : " + mTotalCount);

                    sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                            .putString("PMIC_STUCK_LIST", builder.toString())
                    );

                    // The threshold counts entries, not summed counts: five entries of "x=1" give
                    // CHECK, while four entries totalling 100 give PASS.
                    if (mPMIC_StuckList.size() >= 5) {
                        Log.i(TAG, "send CHECK");
                        setGdResult(Defines.ResultType.CHECK);
                    } else {
                        Log.i(TAG, "send PASS");
                        setGdResult(Defines.ResultType.PASS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setGdResult(Defines.ResultType.NA);
                }
            }
        }).start();
    }

    protected void SendResult(String result) {}

    /**
     * Builds the BW / PMIC_STUCK result text with the list's string form and hands it to setResult
     * together with the type.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt gdTxt = new GdResultTxt("BW", "PMIC_STUCK", Utils.getResultString(result));
        gdTxt.addValue("PMIC_STUCK_LIST", mPMIC_StuckList+"");

        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", gdTxt));
    }

	/**
     * Called when internal Exception happens
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Set result
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle,int errorCode) {
        // Routes the base class's result requests to the same builder, ignoring the bundle and
        // error code.
        setGdResult(resultType);
    }

}
