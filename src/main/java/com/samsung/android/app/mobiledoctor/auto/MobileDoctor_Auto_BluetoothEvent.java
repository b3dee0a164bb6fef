/*
 * Runs a Bluetooth event check whose verdict comes from the host. Unless the test is excluded, it
 * registers a host listener. On API 24 and above it then sends DIAG_START with the output of
 * "dumpsys bluetooth_manager" attached. PASS is recorded only when the host replies with
 * DIAG_COMPLETE. Below API 24 the result is NS, and an excluded test gives NA.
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

@DiagnosticsUnitAnno(DiagCode = "AL3", DiagOrder = 20000, DiagType = DiagType.AUTO, Local = true)
public class MobileDoctor_Auto_BluetoothEvent extends MobileDoctorBase {

    private static final String TAG = "GdBluetoothEvent";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    private void setGdResult(Defines.ResultType resultType) {
        // The result text is labelled "BTOnEvent" under the "AL" group.
        GdResultTxt result = new GdResultTxt("AL", "BTOnEvent", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", result));
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        if (!isExceptedTest(getDiagCode())) {
            // The listener is registered before DIAG_START is sent, so a quick host reply is not
            // missed.
            setHostNotificationListener(mHostNotificationListener);

            if (Build.VERSION.SDK_INT >= 24) {
                // The shell command runs on the calling thread before the message is sent. The
                // whole dump travels with DIAG_START.
                sendDiagMessage(new GDNotiBundle("DIAG_START")
                .putString("BT_DUMPSYS", Utils.shellCommand("dumpsys bluetooth_manager"))
                );
            } else {
                Log.i(TAG, "BTEvent is not supported SDK_INT:"+Build.VERSION.SDK_INT);
                setGdResult(Defines.ResultType.NS);
            }
        } else {
            setGdResult(Defines.ResultType.NA);
        }
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle errorBundle, int subItemIndex) {
        setGdResult(resultType);
    }

    @Override
    public boolean onPreStart(GDBundle receivedBundle) {
        return false;
    }

    /**
     * Listener for GD Host's messages.
     * Reports PASS once the host sends DIAG_COMPLETE.
     */
    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {

        @Override
        public void onHostMessageReceived(GDHostMessage hostMessage) {
            // A null message is ignored. Any message other than DIAG_COMPLETE also leaves the
            // result unset, because this class sets no timeout of its own.
            if (hostMessage == null) {
                return;
            }

            if (hostMessage.getWhat().contentEquals("DIAG_COMPLETE")) {
                setGdResult(Defines.ResultType.PASS);
            }
        }

    };
}
