/*
 * Handles the CCK automatic unit, which measures nothing and reports NS as soon as it is started.
 * Framework exceptions are reported as NA, and both paths build the same CC / UpdateProxiLight
 * result text through the private setGdResult.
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
 * Package name : com.samsung.android.app.mobiledoctor.auto
 */

@DiagnosticsUnitAnno(
        DiagCode = "CCK",
        DiagType = DiagType.AUTO,
        Repair = false)
public class MobileDoctor_Auto_ProxiLight extends MobileDoctorBase {
    private static String TAG = MobileDoctor_Auto_ProxiLight.class.getSimpleName();

    String mProxiLightResult = "";

    @Override
    public void Initialize(Context context, Handler resultHandler) {
        this.mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");
        // The result is set synchronously on the caller's thread, with no worker thread.
        setGdResult(Defines.ResultType.NS);
    }

    /**
     * Only the result type goes into the text; no measured values are added.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt gdTxt = new GdResultTxt("CC", "UpdateProxiLight", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(),"", gdTxt));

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
        // The bundle and error code are ignored; only the type reaches the result text.
        setGdResult(resultType);
    }

}
