/*
 * Runs an automatic Bluetooth usage check whose analysis happens on the host side. startDiagnosis
 * marks the test NA when it is excluded and NS below API level 24. Otherwise it registers a host
 * listener and sends DIAG_START with the dumpsys bluetooth_manager output. The only host message
 * acted on is DIAG_COMPLETE, which records PASS. Results are built by the one-argument setGdResult
 * with AL/BTUsage tags.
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

@DiagnosticsUnitAnno(DiagType = DiagType.AUTO, DiagCode = "AL1", DiagOrder = 20000, Local = true)
public class MobileDoctor_Auto_BluetoothUsage extends MobileDoctorBase {
    private static final String TAG = "GdBluetoothUsage";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle gdbundle) {
        Log.i(TAG, "startDiagnosis");
        // The exclusion check runs first, so an excluded test reports NA even on a device too old
        // to run it.
        if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
            return;
        }
        setHostNotificationListener(mHostNotificationListener);
        // Below API level 24 no message is sent and the result is NS at once, although the
        // listener is already registered.
        if (Build.VERSION.SDK_INT >= 24) {
            sendDiagMessage(new GDNotiBundle("DIAG_START")
                    .putString("BT_DUMPSYS", Utils.shellCommand("dumpsys bluetooth_manager")));
        } else {
            Log.i(TAG, "BTUsage is not supported SDK_INT:" + Build.VERSION.SDK_INT);
            setGdResult(Defines.ResultType.NS);
        }
    }

    @Override
    public boolean onPreStart(GDBundle gdbundle) { return false; }

    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt txt = new GdResultTxt("AL", "BTUsage", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(mContext,
                Utils.getResultString(resultType), getDiagCode(), "", txt));
    }

    /**
     * The bundle and the integer are dropped; only the result type reaches the result text.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdbundle, int i) {
        setGdResult(resultType);
    }

    @Override
    public void handleGdException(GDBundle gdbundle) {
        setGdResult(Defines.ResultType.NA);
    }

    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage gdhostmessage) {
            if (gdhostmessage == null) return;
            String host_what = gdhostmessage.getWhat();
            // Any other message is ignored, so no result is recorded from the listener until
            // DIAG_COMPLETE arrives.
            if (host_what.contentEquals("DIAG_COMPLETE")) {
                setGdResult(Defines.ResultType.PASS);
            }
        }
    };
}
