/*
 * Runs the AK5 Wi-Fi event check by handing the work to the host and passing on its verdict.
 * startDiagnosis registers the host listener and, on API 22 or higher, sends DIAG_START; PASS is
 * recorded only when the host answers with DIAG_COMPLETE. Lower API levels give NS, and a diag
 * code that isExceptedTest matches gives NA without contacting the host.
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

@DiagnosticsUnitAnno(DiagCode = "AK5", DiagType = DiagType.AUTO, Repair = false, Local = true)
public class MobileDoctor_Auto_WifiEvent extends MobileDoctorBase {

    private static final String TAG = "GdWifiEvent";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(final GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");

        // An excepted test gives NA and no listener is registered.
        if (!isExceptedTest(getDiagCode())) {
            // The listener must be set before DIAG_START is sent, so an early DIAG_COMPLETE reply
            // is not missed.
            setHostNotificationListener(mHostNotificationListener);
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            // LOLLIPOP_MR1 is API 22; anything below it is reported as NS.
            if (sdkVersion >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                sendDiagMessage(new GDNotiBundle("DIAG_START"));
            } else {
                Log.i(TAG, "WifiEvent is not supported SDK_INT:" + android.os.Build.VERSION.SDK_INT);
                setGdResult(Defines.ResultType.NS);
            }
        } else {
            setGdResult(Defines.ResultType.NA);
        }
    }

    private void setGdResult(final Defines.ResultType resultType) {
        // Result text uses code "AL" and name "WifiEvent".
        GdResultTxt resultTxt = new GdResultTxt("AL", "WifiEvent", Utils.getResultString(resultType));
        GdResultTxtBuilder resultBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt);
        setResult(resultType, resultBuilder);
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle gdBundle, int reason) {
        setGdResult(type);
    }

    /**
     * Returns false unconditionally, whatever the bundle holds.
     */
    @Override
    public boolean onPreStart(final GDBundle gdBundle) {
        return false;
    }

    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage message) {
            // A null message is ignored, and so is any message other than DIAG_COMPLETE; no FAIL
            // is ever set from here.
            if (message == null) return;
            if (message.getWhat().contentEquals("DIAG_COMPLETE")) {
                setGdResult(Defines.ResultType.PASS);
            }
        }
    };
}
