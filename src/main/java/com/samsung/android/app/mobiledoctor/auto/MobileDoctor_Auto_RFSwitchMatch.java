/*
 * Checks that the main and sub board revisions, read from system properties, form a matching pair,
 * for two model families only. startDiagnosis either reports NA for excepted tests or starts a
 * worker that runs CheckRFSwitchMatch, sends both revisions in a TEST_RESULT message and maps the
 * stored verdict string to a result. CheckRFSwitchMatch reports only through the fields mMainPBA,
 * mSubPBA and mTotalResult, so it must finish before the worker reads them. setGdResult copies the
 * two revisions into the result text.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.IOException;

/**
 * Package name : com.samsung.android.app.mobiledoctor.auto
 *
 * <br> Check RF Switch Status
 */

@DiagnosticsUnitAnno(
        DiagCode = "AGV",
        DiagType = DiagType.AUTO,
        Repair = false)
public class MobileDoctor_Auto_RFSwitchMatch extends MobileDoctorBase {
    private static String TAG = MobileDoctor_Auto_RFSwitchMatch.class.getSimpleName();

    /**
     * Revisions as strings; Initialize resets them to "ns", so a model that is skipped reports
     * "ns" for both.
     */
    String mMainPBA = "na";
    String mSubPBA = "na";
    /**
     * Holds "pass", "fail", "ns" or "na"; the worker maps "na" and any other value to NA.
     */
    String mTotalResult = "na";

    @Override
    public void Initialize(Context context, Handler resultHandler) {
        this.mContext = context;
        mMainPBA = "ns";
        mSubPBA = "ns";
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "ExceptedTest()");
            setGdResult(Defines.ResultType.NA);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CheckRFSwitchMatch();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Sent after the check so the message carries the revisions just read, or "ns"
                    // when the model was skipped.
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                            .putString("MAIN_PBA", mMainPBA)
                            .putString("SUB_PBA", mSubPBA)
                    );

                    // Compared against the same literals that CheckRFSwitchMatch assigns; "na"
                    // falls through to the final branch.
                    if(mTotalResult == "pass") {
                        setGdResult(Defines.ResultType.PASS);
                        Log.i(TAG, "[total count] pass");
                    } else if(mTotalResult == "ns") {
                        setGdResult(Defines.ResultType.NS);
                        Log.i(TAG, "[total count] ns");
                    } else if(mTotalResult == "fail") {
                        setGdResult(Defines.ResultType.FAIL);
                        Log.i(TAG, "[total count] fail");
                    } else {
                        setGdResult(Defines.ResultType.NA);
                        Log.i(TAG, "[total count] NA");
                    }
                }
            }).start();
        }
    }

    private void setGdResult(Defines.ResultType result) {
        GdResultTxt gdTxt = new GdResultTxt("AG", "RFSwitchMatch", Utils.getResultString(result));

        gdTxt.addValue("MainPBA", mMainPBA);
        gdTxt.addValue("SubPBA", mSubPBA);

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
        setGdResult(resultType);
    }


    /**
     * <br> check RF Switch Setting Configuration
     */
    public void CheckRFSwitchMatch() throws IOException {

        Log.i(TAG, "CheckRFSwitchMatch");

        try {

            // A model name containing neither G990U nor G990W is not supported; it gets "ns", and
            // the revisions keep their Initialize values.
            if (!Build.MODEL.contains("G990U") && !Build.MODEL.contains("G990W")) {
                mTotalResult = "ns";
                return;
            }

            // getprop ends its value with a newline, so the values are trimmed before they are
            // compared.
            mMainPBA = Utils.shellCommand("getprop ro.boot.revision").trim();
            mSubPBA = Utils.shellCommand("getprop ro.boot.subpcb").trim();

            Log.i(TAG, "main PBA revision :" + mMainPBA);
            Log.i(TAG, "sub PBA revision :" + mSubPBA);

            // && binds tighter than ||, so this reads (9,0) or (10,7); for example main "10" with
            // sub "7" passes, while main "10" with sub "0" fails below.
            if((mMainPBA.equals("9") && mSubPBA.equals("0") || (mMainPBA.equals("10") && mSubPBA.equals("7")))) {
                mTotalResult = "pass";
            }
            else if((mMainPBA.equals("9") && mSubPBA.equals("7") || (mMainPBA.equals("10") && mSubPBA.equals("0")))){
                mTotalResult = "fail";
            }
            else {
                // Any other pair is unrecognised and yields NA rather than FAIL.
                mTotalResult = "na";
            }


        } catch (Exception e) {
            Log.i(TAG, "Exception : NA");
            e.printStackTrace();
            // Any exception here gives NA, and the revisions keep whatever was assigned before it
            // was thrown.
            mTotalResult = "na";
        }
    }
}
