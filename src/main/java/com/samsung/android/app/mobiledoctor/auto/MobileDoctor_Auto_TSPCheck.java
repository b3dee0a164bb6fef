package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

/**
 * startDiagnosis runs the check of the stored TTSP+TITO value.
 */
@DiagnosticsUnitAnno(DiagType = DiagType.AUTO, DiagCode = "CCF", Repair = false)

public class MobileDoctor_Auto_TSPCheck extends MobileDoctorBase {

    static String TAG = "MobileDoctor_Auto_TSPCheck";
    /**
     * Set to "pass" or "check" by the Runnable that evaluates the stored TTSP+TITO value.
     */
    String mTSPCheckResult = "";

    @Override
    public void Initialize(Context mContext, Handler mHandler) {
        this.mContext = mContext;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG,"startDiagnosis");
        new MobileDoctor_Auto_TSPCheck$1(this).run();
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(ResultType.NA);
    }

    protected void SendResult(String result) {
    }

    @Override
    protected void setGdResult(ResultType resultCode, GDBundle resultBundle, int diagErrCode) {
        setGdResult(resultCode);
    }

    /**
     * final, so the Runnable's calls always reach this builder. Results are reported under
     * "CC"/"UpdateTSPCheck".
     */
    final void setGdResult(ResultType resultCode){
        GdResultTxt mGdResultTxt = new GdResultTxt("CC", "UpdateTSPCheck", Utils.getResultString(resultCode));
        GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultCode), getDiagCode(),"", mGdResultTxt);
        setResult(resultCode, builder);
    }
}
