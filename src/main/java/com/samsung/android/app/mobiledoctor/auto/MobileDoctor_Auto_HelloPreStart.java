/*
 * Runs an auto diagnostic under code ZZ5 that checks a round trip with the host. startDiagnosis
 * registers a host notification listener and then, on a new thread, sends a notification carrying
 * a flag and the tag auto_hello. The result becomes PASS only when the host replies with
 * NOTI_MESSAGE1 whose KEY2 echoes that tag. Excepted tests, the pre-start step and exceptions all
 * report NA through the same private setGdResult.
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

@DiagnosticsUnitAnno(DiagCode = "ZZ5",
        DiagType = DiagType.AUTO ,
        Repair = false)
public class MobileDoctor_Auto_HelloPreStart extends MobileDoctorBase {

    private static String TAG = "Auto_HelloPreStart";

    @Override
    public boolean onPreStart(GDBundle bundle) {

        // Records NA before diagnosis runs, so a result exists even if no matching reply ever
        // arrives.
        setGdResult(Defines.ResultType.NA);

        return true;
    }

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");

        if(isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
        } else {
            // The listener is set before the thread starts, so a reply to the sent notification
            // cannot arrive before anyone is listening for it.
            setHostNotificationListener(mHostNotificationListener);
            new Thread(mHelloRunnable).start();
        }

    }

    private void setGdResult(Defines.ResultType type) {

        // Every result goes through here, wrapping the type's result string under code ZZ and
        // label Test1 together with this unit's diag code.
        GdResultTxt gdTxt = new GdResultTxt("ZZ", "Test1", Utils.getResultString(type));
        GdResultTxtBuilder resultTxt = new GdResultTxtBuilder(mContext, Utils.getResultString(type), getDiagCode(), "", gdTxt);
        setResult(type, resultTxt);
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle bundle, int errorCode) {
        setGdResult(type);
    }

    protected void SendResult(String res) {

    }

    private Runnable mHelloRunnable = new Runnable() {
        @Override
        public void run() {
            GDNotiBundle notiBundle = new GDNotiBundle("HELLO_NOTI_GET_MESSAGE1");
            notiBundle.putBoolean("KEY1", true);
            notiBundle.putString("KEY2", "auto_hello");

            sendDiagMessage(notiBundle);
        }
    };

    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage message) {
            // Null messages and messages with another name are ignored and leave the earlier
            // result in place. A reply whose KEY2 does not carry the tag likewise changes nothing.
            if(message != null && message.getWhat().contentEquals("NOTI_MESSAGE1")) {
                if(message.getString("KEY2", "").contentEquals("auto_hello")) {
                    setGdResult(Defines.ResultType.PASS);
                }
            }

        }
    };
}
