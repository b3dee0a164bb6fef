/*
 * Reads the qrandom self-test status from a text node and turns it into a diagnostic result.
 * CheckQRNGStatus sets the mTotalResult field to "ns", "na", "check" or "pass". startDiagnosis
 * calls it on the same thread and then maps that text to the matching result type through
 * setGdResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.io.IOException;

@DiagnosticsUnitAnno(DiagCode = "BF2", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_CheckQRNGStatus extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_CheckQRNGStatus";
    /**
     * Starts as "na", so the result is NA unless CheckQRNGStatus sets another value.
     */
    String mTotalResult = "na";
    String QRandom_Status = "";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle disableBundle) {
        Log.i(TAG, "startDiagnosis");
        try {
            CheckQRNGStatus();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // "pass" maps to PASS, "na" to NA and "ns" to NS; any other text becomes CHECK.
        if (mTotalResult == "pass") {
            setGdResult(Defines.ResultType.PASS);
            Log.i(TAG, "[total count] pass");
        } else if (mTotalResult == "na") {
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na");
        } else if (mTotalResult == "ns") {
            setGdResult(Defines.ResultType.NS);
            Log.i(TAG, "[total count] ns");
        } else {
            setGdResult(Defines.ResultType.CHECK);
            Log.i(TAG, "[total count] check");
        }
    }

    private void setGdResult(Defines.ResultType result) {
        // Tags the result text with the fixed code "BF" and the label "CheckQRNGStatus".
        final GdResultTxt gdTxt = new GdResultTxt("BF", "CheckQRNGStatus", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", gdTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, final int index) {
        setGdResult(result);
    }

    public void CheckQRNGStatus() throws IOException {
        Log.i(TAG, "CheckQRNGStatus");
        File connDet = new File("sys/class/misc/qrandom/status/selftest_status");
        try {
            // An excepted test is handled like a missing node, so it reports NS rather than NA.
            if (isExceptedTest(getDiagCode())) {
                connDet = null;
            }

            if (connDet == null || !connDet.exists()) {
                Log.i(TAG, "QRNG_Status.exists() EMPTY!");
                mTotalResult = "ns";
                return;
            }
            QRandom_Status = Common.GetTextFromFile("sys/class/misc/qrandom/status/selftest_status");
            Log.i(TAG, "connDet.exists() :  connDet - " + QRandom_Status);

            // These are exact, case-sensitive matches. "NA" gives na, "failed" gives check, and
            // any other text, including an empty one, gives pass.
            if ("NA".equals(QRandom_Status)) {
                mTotalResult = "na";
            } else if ("failed".equals(QRandom_Status)) {
                mTotalResult = "check";
            } else {
                mTotalResult = "pass";
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception : NA");
            mTotalResult = "na";
        }
    }
}
