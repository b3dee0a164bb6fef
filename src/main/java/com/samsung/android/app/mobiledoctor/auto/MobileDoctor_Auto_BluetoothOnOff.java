/*
 * Runs an automatic Bluetooth on/off check whose analysis happens on the host side. startDiagnosis
 * marks the test NA when it is excluded and NS below API level 24. Otherwise it registers a host
 * listener and sends a DIAG_START message carrying the output of dumpsys bluetooth_manager. The
 * listener records PASS when the host sends DIAG_COMPLETE, and answers FILL_APP_INFO by looking up
 * the label and icon of each listed package and sending the filled list back. Every outcome goes
 * through the one-argument setGdResult, which wraps the result type in result text tagged
 * AL/BTOnOff.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.content.pm.PackageManager;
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

import java.util.List;

@DiagnosticsUnitAnno(DiagType = DiagType.AUTO, DiagCode = "AL2", DiagOrder = 20000, Local = true, Repair = false)
public class MobileDoctor_Auto_BluetoothOnOff extends MobileDoctorBase {
    private static String TAG = "GdBluetoothOnOff";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle gdbundle) {
        Log.i(TAG, "startDiagnosis");
        if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
            return;
        }
        // The listener is set before DIAG_START goes out, so it is already in place when the host
        // answers.
        setHostNotificationListener(mHostNotificationListener);
        if (Build.VERSION.SDK_INT >= 24) {
            sendDiagMessage(new GDNotiBundle("DIAG_START")
                    .putString("BT_DUMPSYS", Utils.shellCommand("dumpsys bluetooth_manager")));
        } else {
            Log.i(TAG, "BTOnOff is not supported SDK_INT:" + Build.VERSION.SDK_INT);
            setGdResult(Defines.ResultType.NS);
        }
    }

    @Override
    public boolean onPreStart(GDBundle gdbundle) { return false; }

    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt txt = new GdResultTxt("AL", "BTOnOff", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(mContext,
                Utils.getResultString(resultType), getDiagCode(), "", txt));
    }

    /**
     * Results requested by the framework go into the same result text; the bundle and the integer
     * are ignored.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdbundle, int i) {
        setGdResult(resultType);
    }

    protected void SendResult(String strResult) { }

    /**
     * Any exception during the test is reported as NA rather than as a failure.
     */
    @Override
    public void handleGdException(GDBundle gdbundle) {
        setGdResult(Defines.ResultType.NA);
    }

    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage gdhostmessage) {
            if (gdhostmessage == null) return;
            String host_what = gdhostmessage.getWhat();
            if (host_what.contentEquals("DIAG_COMPLETE")) {
                setGdResult(Defines.ResultType.PASS);
            } else if (host_what.contentEquals("FILL_APP_INFO")) {
                // Items are filled in place and the same list is sent back, so any fields the host
                // put in each item are returned unchanged.
                List<GDBundle> tableItems = gdhostmessage.getBundleList("TABLE_ITEMS", "BtOnOffItem");
                PackageManager pm = mContext.getPackageManager();
                for (GDBundle item : tableItems) {
                    String appPkg = item.getString("PACKAGE_NAME", null);
                    // Items without a package name are skipped but still returned, without
                    // APP_NAME or APP_ICON.
                    if (appPkg == null) continue;
                    // These defaults stay if a lookup throws. For an uninstalled package both
                    // fields go back empty. If the label resolves but the icon lookup throws, the
                    // label is kept and the icon is empty.
                    String appLabel = "";
                    String icon = "";
                    try {
                        appLabel = pm.getApplicationLabel(pm.getApplicationInfo(appPkg, 0)).toString();
                        icon = Utils.getIconStringByapp(pm, appPkg);
                    } catch (Exception e) { }
                    item.putString("APP_NAME", appLabel);
                    item.putString("APP_ICON", icon);
                }
                sendDiagMessage(new GDNotiBundle("APP_INFO_RESULT")
                        .putBundleList("FILLED_TABLE_ITEMS", tableItems));
            }
        }
    };
}
