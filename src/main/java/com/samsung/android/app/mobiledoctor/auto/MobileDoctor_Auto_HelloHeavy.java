/*
 * Automatic diagnostic that reports PASS after a one-second wait on a worker thread, unless the
 * diag code is excepted, in which case NA is reported immediately. The host listener is registered
 * before the worker starts but only reads the message type, so host messages never influence the
 * result.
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
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "ZZA", DiagType = DiagType.AUTO, Local = true, Repair = false)
public class MobileDoctor_Auto_HelloHeavy extends MobileDoctorBase {

    private static String TAG = "Auto_HelloHeavy";

    @Override
    public void Initialize(Context context, Handler handler) {
        // Only the context is stored; setGdResult passes it to GdResultTxtBuilder.
        mContext = context;
    }

    private Runnable mHelloRunnable = new Runnable() {
        @Override
        public void run() {
            // An interruption or any other exception during the sleep is swallowed, so PASS is
            // still reported, possibly after less than a second.
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
            }
            setGdResult(Defines.ResultType.PASS);
        }
    };

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");
        if (!isExceptedTest(getDiagCode())) {
            setHostNotificationListener(mHostNotificationListener);
            new Thread(mHelloRunnable).start();
        } else {
            setGdResult(Defines.ResultType.NA);
        }
    }

    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage gdHostMessage) {
            if (gdHostMessage == null) {
                return;
            }
            // The message type is read and discarded; no reply and no result follow.
            gdHostMessage.getWhat();
        }
    };

    private void setGdResult(Defines.ResultType result) {
        GdResultTxt gdResultTxt = new GdResultTxt("ZZ", "Test1", Utils.getResultString(result));
        // Labels are fixed to "ZZ" and "Test1"; the result string, context and diag code go to the
        // builder.
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Framework-routed exceptions are reported as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int action) {
        setGdResult(result);
    }

}
