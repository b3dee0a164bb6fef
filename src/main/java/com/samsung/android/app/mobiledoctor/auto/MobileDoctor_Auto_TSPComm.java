/*
 * Produces the result of the auto diagnostic with code CCE from values already stored in the
 * report database, not from a live test. startDiagnosis runs a TSPCommResultTask inline, which
 * fills the package-visible fields strTSPCOMCNT and mTSPCommResult and then calls the one-argument
 * setGdResult. That method packs the result type and the stored count, under the key
 * TSP_ERROR_CNT, into a GdResultTxt and passes it to setResult. handleGdException goes through the
 * same method with NA.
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

/**
 * Auto unit whose outcome from stored data is applied by TSPCommResultTask through setGdResult.
 */
@DiagnosticsUnitAnno(
        DiagCode = "CCE",
        DiagType = DiagType.AUTO, Repair = false
)
public class MobileDoctor_Auto_TSPComm extends MobileDoctorBase {
    static String TAG = "MobileDoctor_Auto_TSPComm";

    String mTSPCommResult = "";
    String strTSPCOMCNT = "";


    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        // run is called directly rather than on a new thread, so the result is already set when
        // startDiagnosis returns.
        new TSPCommResultTask(this).run();
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType t, GDBundle bundle, int ticket) {
        setGdResult(t);
    }

    protected void SendResult(String result) {

    }

    final void setGdResult(Defines.ResultType t) {

        GdResultTxt res = new GdResultTxt("CC", "UpdateTSPComm", Utils.getResultString(t));
        res.addValue("TSP_ERROR_CNT", strTSPCOMCNT);
        setResult(t,
                new GdResultTxtBuilder(
                        mContext,
                        Utils.getResultString(t),
                        getDiagCode(),
                        "",
                        res));
    }
}
