/*
 * Runs the AK4 Wi-Fi on/off check on the host side, sending it the device's "dumpsys wifi" output
 * with DIAG_START on API 22 and higher. The host listener then serves two requests. DIAG_COMPLETE
 * records PASS. FILL_APP_INFO adds an app label and icon to each table item that names a package
 * and sends the list back as APP_INFO_RESULT. Lower API levels give NS, and an excepted diag code
 * gives NA.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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

@DiagnosticsUnitAnno(DiagCode = "AK4", DiagType = DiagType.AUTO, Local = true)
public class MobileDoctor_Auto_WifiOnOff extends MobileDoctorBase {

    private static final String TAG = "GdWifiOnOff";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(final GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");

        // An excepted test gives NA and no listener is registered.
        if (!isExceptedTest(getDiagCode())) {
            setHostNotificationListener(mHostNotificationListener);
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            if (sdkVersion >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                // The dumpsys output is captured once, at start, and travels with the DIAG_START
                // message.
                sendDiagMessage(new GDNotiBundle("DIAG_START")
                        .putString("WIFI_DUMPSYS", Utils.shellCommand("dumpsys wifi")));
            } else {
                Log.i(TAG, "WifiOnOff is not supported SDK_INT:" + android.os.Build.VERSION.SDK_INT);
                setGdResult(Defines.ResultType.NS);
            }
        } else {
            setGdResult(Defines.ResultType.NA);
        }
    }

    private void setGdResult(final Defines.ResultType resultType) {
        // Result text uses code "AL" and name "WifiOnOff".
        GdResultTxt resultTxt = new GdResultTxt("AL", "WifiOnOff", Utils.getResultString(resultType));
        GdResultTxtBuilder resultBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt);
        setResult(resultType, resultBuilder);
    }

    /**
     * Returns false unconditionally.
     */
    @Override
    public boolean onPreStart(final GDBundle gdBundle) {
        return false;
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle gdBundle, int reason) {
        setGdResult(type);
    }

    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage message) {
            if (message == null) return;
            String msgType = message.getWhat();
            if (msgType.contentEquals("DIAG_COMPLETE")) {
                setGdResult(Defines.ResultType.PASS);
            } else if (msgType.contentEquals("FILL_APP_INFO")) {

                // Items are read from the "TABLE_ITEMS" list and changed in place, so the same
                // objects are sent back below.
                List<GDBundle> tableItems = message.getBundleList("TABLE_ITEMS", "WifiOnOffItem");
                PackageManager pm = mContext.getPackageManager();

                for (GDBundle item : tableItems) {
                    String packageName = item.getString("PACKAGE_NAME", null);
                    // Items without a PACKAGE_NAME are left unchanged but are still included in
                    // the reply.
                    if (packageName == null) continue;

                    String appName = "";
                    String appIcon = "";
                    // getApplicationInfo throws NameNotFoundException for a package that is not
                    // installed, which leaves both fields empty; if only the icon lookup fails,
                    // the label is kept.
                    try {
                        ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                        appName = pm.getApplicationLabel(ai).toString();
                        appIcon = Utils.getIconStringByapp(pm, packageName);
                    } catch (Exception e) {
                        // keep whatever could be resolved, icon falls back to empty
                    }

                    item.putString("APP_NAME", appName);
                    item.putString("APP_ICON", appIcon);
                }

                // Sent once for each FILL_APP_INFO request, after every item has been processed.
                sendDiagMessage(new GDNotiBundle("APP_INFO_RESULT")
                        .putBundleList("FILLED_TABLE_ITEMS", tableItems));
            }
        }
    };
}
