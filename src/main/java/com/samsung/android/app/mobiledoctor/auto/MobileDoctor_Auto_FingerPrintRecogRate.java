/*
 * Reports the fingerprint recognition-rate check, diag code AS1, as not supported the moment it
 * starts, without any measurement or thread. Every result carries the "AS" and
 * "FingerPrintRecogRate" labels in its text, and an exception during the run yields NA instead of
 * NS.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "AS1", DiagType = DiagType.AUTO, Repair = false)

public class MobileDoctor_Auto_FingerPrintRecogRate extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_FingerPrintRecogRate";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG,"startDiagnosis");

        // Set synchronously on the caller's thread, so the diagnosis is finished before
        // startDiagnosis returns.
        setGdResult(Defines.ResultType.NS);
        return;
    }


    private void setGdResult(Defines.ResultType result) {
        GdResultTxt grt = new GdResultTxt("AS", "FingerPrintRecogRate", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", grt));
    }

    /**
     * Not called anywhere in this class.
     */
    protected void SendResult(String result_msg){

    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // Always NA status not allowed between starting and stopping a diagnosis
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Drops the bundle and error code and passes only the type on.
     */
    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle bundle, int errorcode) {
        setGdResult(type);
    }
}
