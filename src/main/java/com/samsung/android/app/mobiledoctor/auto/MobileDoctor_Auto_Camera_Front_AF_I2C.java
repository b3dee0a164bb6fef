/*
 * Checks the front camera autofocus I2C failure history kept by MainReportDatabaseManager, only on
 * devices whose model contains G988U. startDiagnosis does the work on a new thread: it loads the
 * history into the CamF_AF_I2C field, sends it joined into one message, and sets FAIL or PASS from
 * the number of entries. setGdResult reads that same field into the stored result, so the result
 * reports whatever list the worker thread last loaded.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;

@DiagnosticsUnitAnno(DiagCode = "AJF", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Camera_Front_AF_I2C extends MobileDoctorBase {

    private static String TAG = MobileDoctor_Auto_Camera_Front_AF_I2C.class.getSimpleName();
    /**
     * Last loaded history; it stays null until a DQA target run loads it, and setGdResult then
     * writes the text null through string concatenation.
     */
    ArrayList<String> CamF_AF_I2C;
    /**
     * Sum of the counts in well-formed entries; it is only logged and plays no part in the
     * verdict.
     */
    private int mTotalCount=0;

    @Override
    public void Initialize(Context context, Handler Handler) {
        this.mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.d(TAG, "startDiagnosis");
        // The check runs off the caller's thread, and the result is set from the worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(isTargetModel()) {
                    // Excepted tests and non-DQA models give NA.
                    if (!isExceptedTest(getDiagCode()) && MainReportDatabaseManager.isDqaModel()) {
                        try {
                            CamF_AF_I2C = MainReportDatabaseManager.getCamF_AF_I2C_List();
                            StringBuilder test = new StringBuilder();

                            mTotalCount = 0;
                            // Entries are "date=count"
                            for (String i2cFailHistory:CamF_AF_I2C){
                                test.append(i2cFailHistory);
                                test.append("&");

                                // Only entries that split into exactly two parts add to the total.
                                // Every entry is still appended to the message, each followed by
                                // &, so the text ends with &. A count that is not a number throws
                                // and gives NA.
                                String[] histories = i2cFailHistory.split("=");
                                if(histories.length == 2) {
                                    String date = histories[0];
                                    String count = histories[1];
                                    mTotalCount += Integer.parseInt(count);
                                    Log.i(TAG, "i2cFailHistory : [date]" + date + "  [count]" + count);
                                }
                            }

                            Log.i(TAG, "CamF_AF_I2C size : " + CamF_AF_I2C.size() + " mTotalCount : " + mTotalCount);
                            sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                                    .putString("CAM_F_AF_I2C_LIST", test.toString()));

                            // The verdict counts entries, not summed failures: five entries with a
                            // count of 1 each fail, while one entry with a count of 100 passes.
                            if (CamF_AF_I2C.size() >= 5) {
                                Log.i(TAG, "send CHECK");
                                setGdResult(ResultType.FAIL);
                            } else {
                                Log.i(TAG, "send PASS");
                                setGdResult(ResultType.PASS);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            setGdResult(ResultType.NA);
                        }
                    } else {
                        Log.i(TAG, "send NA");
                        setGdResult(ResultType.NA);
                    }
                } else {
                    Log.i(TAG, "send NS, Not target model");
                    setGdResult(ResultType.NS);
                }
            }
        }).start();
    }

    protected void SendResult(String Data) {

    }

    private boolean isTargetModel() {
        // Matches any model name that contains G988U anywhere, longer names included.
        if(Build.MODEL.contains("G988U")) {
            return true;
        }
        return false;
    }

    private void setGdResult(ResultType result) {
        GdResultTxt resultJson = new GdResultTxt("AJ", "CamF_AF_I2C",
                Utils.getResultString(result));
        resultJson.addValue("CamF_AF_I2C_LIST", ""+CamF_AF_I2C);
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result),
                getDiagCode(), "", resultJson));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // Any exception raised during the check is recorded as NA.
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle gdData, int stage) {
        // Ignores the bundle and stage and records only the result.
        setGdResult(result);
    }

}
