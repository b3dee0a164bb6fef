/*
 * Reports apps recorded in the shared MainReportDatabaseManager.WifiAppList for the AK2 check.
 * Unsupported devices get NS: an excepted test, no Wi-Fi flag, no WifiManager, or an API level
 * below 26. Otherwise the list is walked backwards from its last entry, and a fixed set of system
 * packages and this app's own package are skipped. Up to five remaining entries get a label and
 * icon through PackageManager and are sent in a WIFI_APP_LIST message. Sending anything gives
 * CHECK; an empty list, or one where every entry is filtered, gives PASS.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

@DiagnosticsUnitAnno(
        DiagCode = "AK2",
        DiagType = DiagType.AUTO,
        Repair = false
)

public class MobileDoctor_Auto_Wifi_App extends MobileDoctorBase {

    /**
     * Used only as the prefix of the log line written by doNA.
     */
    private final String PARSE_AUTO_TEST_WIFI_APP = "WifiApp";
    private static String TAG = "MobileDoctor_Auto_Wifi_App";


    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");

        WifiManager mWifiManager = (WifiManager) mContext.getSystemService(mContext.WIFI_SERVICE);

        // Any one of these four conditions ends the test as NS before the list is read.
        if (isExceptedTest(getDiagCode()) || !DeviceInfoManager.mWifi || mWifiManager == null
                || Build.VERSION.SDK_INT < 26) {
            doNS();
            return;
        }

        // An empty list takes the outer else and passes without sending a message.
        if (!MainReportDatabaseManager.WifiAppList.isEmpty()) {
            GDNotiBundle lNotiBundle = new GDNotiBundle("WIFI_APP_LIST");
            List<GDBundle> lBundleList = new ArrayList<GDBundle>();
            int lTotal = MainReportDatabaseManager.WifiAppList.size();
            if (lTotal > 0) {
                // Counts bundles actually added, not entries visited, so filtered packages do not
                // use up any of the five slots.
                int lMaxCount = 0;
                // Walks indices from the end down to 0. For example, with 8 entries where indices
                // 7 and 6 are filtered, bundles come from 5, 4, 3, 2 and 1, and the loop breaks
                // before reaching 0.
                for(int i = lTotal - 1; i >= 0; i--) {
                    MainReportDatabaseManager.WifiAppInfo lData = MainReportDatabaseManager.WifiAppList.get(i);
                    // skip system packages and this app itself
                    if (lData.mPackageName.contentEquals("android")
                            || lData.mPackageName.contentEquals("com.android.settings")
                            || lData.mPackageName.contentEquals("com.google.android.setupwizard")
                            || lData.mPackageName.contentEquals("com.android.shell")
                            || lData.mPackageName.contentEquals("com.android.systemui")
                            || lData.mPackageName.contentEquals("com.sec.android.app.SecSetupWizard")
                            || lData.mPackageName.contentEquals("com.samsung.android.app.mobiledoctor"))
                        continue;

                    // These defaults are kept when lookup fails, for example for a package that is
                    // no longer installed. The entry is still sent, labelled unknown and with an
                    // empty icon.
                    String lAppName = "unknown";
                    String lAppIcon = "";

                    PackageManager pm = mContext.getPackageManager();

                    // Every exception is swallowed. The label is set before the icon call, so if
                    // only the icon fails the real label is kept with an empty icon.
                    try {
                        ApplicationInfo ai = pm.getApplicationInfo(lData.mPackageName, 0);
                        lAppName = pm.getApplicationLabel(ai).toString();
                        lAppIcon = Utils.getIconStringByapp(pm, lData.mPackageName);
                    } catch (Exception e) {

                    }

                    // The stored time and on/off values are passed through as they are, alongside
                    // the resolved label and icon.
                    GDBundle lBundle = new GDBundle("WIFI_CONNECTION");
                    lBundle.putString("TIME", lData.mTime);
                    lBundle.putString("PACKAGE_NAME", lData.mPackageName);
                    lBundle.putString("ON_OFF", lData.mOnOff);
                    lBundle.putString("APP_NAME", lAppName);
                    lBundle.putString("APP_ICON", lAppIcon);
                    lBundleList.add(lBundle);
                    lMaxCount++;
                    if (lMaxCount >= 5) break;
                }

                // CHECK rather than PASS marks that at least one app was reported to the host.
                if (lMaxCount > 0) {
                    sendDiagMessage(lNotiBundle.putBundleList("APP_LIST", lBundleList));
                    setGdResult(Defines.ResultType.CHECK);

                } else {
                    setGdResult(Defines.ResultType.PASS);
                    return;
                }

            } else {
                setGdResult(Defines.ResultType.PASS);
            }
        } else {
            setGdResult(Defines.ResultType.PASS);
        }
    }

    private void doNA() {
        Log.i(TAG, "not support");
        SendResult(PARSE_AUTO_TEST_WIFI_APP + "||na");
        setGdResult(Defines.ResultType.NA);
        Log.i(TAG, "[total count] na");
    }

    private void doNS() {
        setGdResult(Defines.ResultType.NS);
    }

    protected void SendResult(String result) {
        Log.i(TAG, result);
    }

    /**
     * Every outcome in this class is filed here, under AK with the name WifiApp.
     */
    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt gdResultTxt = new GdResultTxt("AK", "WifiApp", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) { setGdResult(Defines.ResultType.NA); }

    @Override
    protected void setGdResult(Defines.ResultType checkResult, GDBundle diagBundle, int errCode) {
        setGdResult(checkResult);
    }

}
