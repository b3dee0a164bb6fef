/*
 * Runs the AK3 check by passing the device's Wi-Fi dump to the host and then waiting for the host
 * to reply. startDiagnosis settles the result at once in two cases: NA for an excepted test, and
 * NS below API 22. In every other case it registers mHostNotificationListener and sends a
 * DIAG_START message that carries the output of dumpsys wifi. PASS comes later, when that listener
 * sees DIAG_COMPLETE. Every outcome, including exceptions, goes through the one-argument
 * setGdResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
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

/***
 * Diag Code : AK3
 * Description : Wifi usage check test
 */

@DiagnosticsUnitAnno(
        DiagCode = "AK3",
        DiagType = DiagType.AUTO,
        Local = true,
        Repair = false
)
public class MobileDoctor_Auto_WifiUsage extends MobileDoctorBase {
    private static String TAG = "GdWifiUsage";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public boolean onPreStart(GDBundle gdBundle) {
        return false;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {

        Log.i(TAG, "startDiagnosis");

        if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);

        } else {
            // The listener is registered before any message goes out, so the host's reply has a
            // receiver. It is also registered on the below-API-22 branch, where nothing is sent.
            setHostNotificationListener(mHostNotificationListener);
            if (Build.VERSION.SDK_INT >= 22) {
                // The whole dump travels as one string under WIFI_DUMPSYS, and this class never
                // reads it.
                sendDiagMessage(new GDNotiBundle("DIAG_START").putString("WIFI_DUMPSYS", Utils.shellCommand("dumpsys wifi")));
            } else {
                Log.i(TAG, "WifiUsage is not supported SDK_INT:" + Build.VERSION.SDK_INT);
                setGdResult(Defines.ResultType.NS);
            }
        }
    }

    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage message) {
            // Null messages, and any message whose what-value is not DIAG_COMPLETE, are ignored.
            // The test stays pending until that exact reply arrives, and this path never sets a
            // non-PASS result.
            if (message != null) {
                if (message.getWhat().contentEquals("DIAG_COMPLETE")) {
                    setGdResult(Defines.ResultType.PASS);
                }
            }
        }
    };

    /**
     * Every result in this class is filed through here: the result string goes into a GdResultTxt,
     * which is handed to setResult along with the type.
     */
    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt gdResultTxt = new GdResultTxt("AL", "WifiUsage", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType checkResult, GDBundle diagBundle, int errCode) {
        setGdResult(checkResult);
    }

    protected void SendResult(String result) {
    }
}
