/*
 * Sends BATTERY_STATS_PARSING_START to the host and records PASS in the same call. No listener is
 * registered and no reply is awaited, so the result never depends on any parsed data.
 * handleGdException records NA, and both result paths go through the one-argument setGdResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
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

@DiagnosticsUnitAnno(DiagCode = "BN6", DiagType = DiagType.AUTO, Local = true)
public class MobileDoctor_ChargingInformation extends MobileDoctorBase {
    private static final String TAG = MobileDoctor_ChargingInformation.class.getSimpleName();

    @Override
    public void startDiagnosis(final GDBundle controlInBundle) {
        Log.i(TAG, "StartDiagnosis");


        // The PASS below is set right after this send, so the test passes even if parsing yields
        // nothing.
        sendDiagMessage(new GDNotiBundle("BATTERY_STATS_PARSING_START"));

        setGdResult(Defines.ResultType.PASS);
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // Diagnostics was not terminated normally
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle extra, int optionCode) {
        setGdResult(resultType);
    }

    private void setGdResult(Defines.ResultType resultType) {
        // The result text carries fixed labels and no measured values.
        GdResultTxt resultTxt = new GdResultTxt("ZL", "Test1", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));
    }

    @Override
    public void Initialize(Context context, Handler guiHandler) {

    }
}
