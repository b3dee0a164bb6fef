/*
 * Runs an automatic round-trip check with the host: it registers a host notification listener,
 * sends a notification from a new thread, and sets PASS when the host replies with a
 * "NOTI_MESSAGE1" whose "KEY2" is "auto_hello". The listener must be set before the send so the
 * reply cannot arrive unheard. This code has no timeout, so without a matching reply no result is
 * set here.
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
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "ZZ0", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Hello extends MobileDoctorBase {
    private static String TAG = "Auto_Hello";

    @Override
    public boolean onPreStart(GDBundle bundle) { return false; }

    @Override
    public void Initialize(Context context, Handler handler) {

        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");

        /* Start test if diagnosis is available */
        if(!isExceptedTest(getDiagCode())) {

            // Registered before the sending thread starts so a fast reply still reaches the
            // listener.
            setHostNotificationListener(mHostNotificationListener);
            new Thread(mHelloRunnable). start();
        }
        else
            setGdResult(Defines.ResultType.NA);
    }

    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage message)
        {
            // Null messages, other message names and other KEY2 values are ignored; the "" default
            // makes a missing KEY2 fail the match.
            if (message != null)
            {
                if (message.getWhat().contentEquals("NOTI_MESSAGE1"))
                {
                    String temp = message.getString("KEY2", "");

                    if (temp.contentEquals("auto_hello")) {
                        setGdResult(Defines.ResultType.PASS);
                    }
                }
            }
        }
    };

    private Runnable mHelloRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Sends the same "auto_hello" string that the listener expects to get back in KEY2.
            sendDiagMessage(new GDNotiBundle("HELLO_NOTI_GET_MESSAGE1")
                    .putBoolean("KEY1", true).putString("KEY2", "auto_hello"));
        }
    };

    private void setGdResult(final Defines.ResultType result)
    {
        // Builds the result text under code "ZZ" and name "Test1", then hands the result to the
        // base class.
        GdResultTxt GdResult = new GdResultTxt("ZZ", "Test1", Utils.getResultString(result));
        GdResultTxtBuilder resultText = new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", GdResult);
        setResult(result, resultText);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int errorCode) {
        // Base-class hook routed to the local version; bundle and errorCode are ignored.
        setGdResult(result);
    }

    @Override
    public void handleGdException(GDBundle resultBundle) {
        // Any exception reported by the framework ends this unit as NA.
        setGdResult(Defines.ResultType.NA);
    }

    protected void SendResult(final String result) {
        // Ignores the result string and does nothing.
        return;
    }
}
