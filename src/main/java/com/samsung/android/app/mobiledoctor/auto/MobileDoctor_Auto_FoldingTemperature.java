/*
 * Hands the folding-temperature check to the host and waits for its answer. On a supported folding
 * model whose diag code is not excluded, startDiagnosis registers mHostNotificationListener and
 * then, on a new thread, sends a START_FOLDING_TEMPERATURE message; the listener turns a
 * DIAG_COMPLETE reply into PASS, CHECK or NS. Unsupported models get NS and an excluded code gets
 * NA at once, without contacting the host.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "BO2", DiagType = DiagType.AUTO)
public class MobileDoctor_Auto_FoldingTemperature extends MobileDoctorBase {
    private static final String TAG = MobileDoctor_Auto_FoldingTemperature.class.getSimpleName();

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");

        if(!isFoldingModeSupport()) {
            setGdResult(Defines.ResultType.NS);
        } else if(!isExceptedTest(this.getDiagCode())) {
            // Registered before the start thread runs, so the listener is in place as soon as the
            // request can go out.
            setHostNotificationListener(mHostNotificationListener);
            (new Thread(mHelloRunnable)).start();
        } else {
            setGdResult(Defines.ResultType.NA);
        }
    }

    @Override
    public boolean onPreStart(GDBundle bundle) {
        return false;
    }

    /**
     * True when the model name contains one of the listed codes or when either Common check
     * reports a folding or mid sub display model.
     */
    private static boolean isFoldingModeSupport() {
        return Build.MODEL.contains("F70") || Build.MODEL.contains("SCV47") || Build.MODEL.contains("SCG04")
                || Common.isFolderableModels() || Common.hasMidSubDispModel();
    }

    private void setGdResult(Defines.ResultType result){
        GdResultTxt grt = new GdResultTxt("BO", "FoldingTemperature", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), this.getDiagCode(), "", grt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // Always NA status not allowed between starting and stopping a diagnosis
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle bundle, int errorCode) {
        setGdResult(type);
    }

    /**
     * Sends the start request from its own thread rather than the caller's.
     */
    private final Runnable mHelloRunnable = new Runnable() {
        public void run() {
            MobileDoctor_Auto_FoldingTemperature.this.sendDiagMessage(new GDNotiBundle("START_FOLDING_TEMPERATURE"));
        }
    };

    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        public void onHostMessageReceived(GDHostMessage message) {
            // Messages other than DIAG_COMPLETE are ignored and leave the diagnosis waiting for
            // the host.
            if(message != null && message.getWhat().contentEquals("DIAG_COMPLETE")) {
                // A missing RESULT defaults to "NA", which, like any value other than PASS or
                // CHECK, ends as NS.
                if(message.getString("RESULT", "NA").contentEquals("PASS")) {
                    MobileDoctor_Auto_FoldingTemperature.this.setGdResult(Defines.ResultType.PASS);
                } else {
                    if(message.getString("RESULT", "NA").contentEquals("CHECK")) {
                        MobileDoctor_Auto_FoldingTemperature.this.setGdResult(Defines.ResultType.CHECK);
                    } else {
                        MobileDoctor_Auto_FoldingTemperature.this.setGdResult(Defines.ResultType.NS);
                    }
                }

            }

        }
    };
}
