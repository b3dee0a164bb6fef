/*
 * Records the battery VSYS over-voltage check as an automatic test. startDiagnosis hands the
 * decision to VsysOvpCheck. That class writes the count text into strVSYSOVPCNT and the outcome
 * into mVSYSOVPResult, then calls setGdResult and SendResult on this object.
 */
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

@DiagnosticsUnitAnno(Repair = false, DiagType = DiagType.AUTO, DiagCode = "CCB")
public class MobileDoctor_Auto_VSYSOVP extends MobileDoctorBase {

    static String TAG = "MobileDoctor_Auto_VSYSOVP";
    String mVSYSOVPResult = "";
    /**
     * Must be filled before setGdResult runs, because each record carries it as VSYS_OVP_CNT;
     * VsysOvpCheck reads it first.
     */
    String strVSYSOVPCNT = "";

    @Override
    public void Initialize(Context con, Handler handler) {
        mContext = con;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        // The NA, PASS and CHECK decision is made in VsysOvpCheck.
        new VsysOvpCheck(this).run();
    }

    /**
     * Package-private so VsysOvpCheck can record NA, PASS or CHECK; the record is named
     * "UpdateVSYSOVP".
     */
    final void setGdResult(ResultType result) {
        GdResultTxt resultBuilder = new GdResultTxt("CC", "UpdateVSYSOVP", Utils.getResultString(result));
        resultBuilder.addValue("VSYS_OVP_CNT", strVSYSOVPCNT);
        setResult(result, new GdResultTxtBuilder(mContext,
                Utils.getResultString(result),
                getDiagCode(), "",
                resultBuilder));
    }

    /**
     * Records NA with whatever count text was last read.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle bundledata, int measuredResult) {
        setGdResult(result);
    }

    protected void SendResult(String result) {
    }
}
