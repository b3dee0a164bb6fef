/*
 * Reports recent Wi-Fi connections from MainReportDatabaseManager.WifiConnectionList for the AK1
 * check. When the device qualifies, it ends with PASS whether or not anything was sent. The same
 * four checks as the app test lead to NS first. The connection list is walked from its last entry,
 * and only entries whose connection time parses to 10 or more are kept. Up to five of these become
 * bundles, which are sent in a WIFI_CONNECTION_LIST message only if at least one was kept.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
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
        DiagCode = "AK1",
        DiagType = DiagType.AUTO,
        Repair = false
)

public class MobileDoctor_Auto_Wifi_Connection extends MobileDoctorBase {

    private final String PARSE_AUTO_TEST_WIFI_CONNECTION = "WifiConnection";
    private static String TAG = "Wifi_Connection";

    /**
     * Reassigned on every startDiagnosis call; only the null check below reads it.
     */
    private WifiManager wifiManager;

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");

        wifiManager = (WifiManager) mContext.getSystemService(mContext.WIFI_SERVICE);

        // Any of these leaves the test at NS with nothing sent.
        if (isExceptedTest(getDiagCode()) || !DeviceInfoManager.mWifi || wifiManager == null
                || Build.VERSION.SDK_INT < 26) {
            doNS();
            return;
        }

        // When this gate is false, or nothing qualifies, no message is sent and the test still
        // reaches PASS below.
        if (!MainReportDatabaseManager.WifiAppList.isEmpty()) {
            GDNotiBundle lNotiBundle = new GDNotiBundle("WIFI_CONNECTION_LIST");
            List<GDBundle> lBundleList = new ArrayList<GDBundle>();
            int lTotal = MainReportDatabaseManager.WifiConnectionList.size();
            if (lTotal > 0) {
                int lMaxCount = 0;
                for(int i = lTotal - 1; i >= 0; i--) {
                    MainReportDatabaseManager.WifiConnectionInfo lData = MainReportDatabaseManager.WifiConnectionList.get(i);
                    // only report connections of at least 10
                    if (Integer.valueOf(lData.mConnectionTime).intValue() < 10) continue;

                    GDBundle lBundle = new GDBundle("WIFI_CONNECTION");
                    lBundle.putString("TIME", lData.mTime);
                    lBundle.putString("APNAME", lData.mAPName);
                    lBundle.putString("CONNECTION_TIME", lData.mConnectionTime);
                    lBundleList.add(lBundle);
                    // Only kept entries are counted, so skipped short connections do not use up
                    // slots. For example, times 3, 12 and 40 read from the end give two bundles.
                    lMaxCount++;
                    if (lMaxCount >= 5) break;
                }

                // An empty CONNECTION_LIST is never sent; the message goes out only with at least
                // one bundle.
                if (lMaxCount > 0) {
                    sendDiagMessage(lNotiBundle.putBundleList("CONNECTION_LIST", lBundleList));
                }
            }

        }
        // Reached on every non-NS path, whether or not a message was sent.
        SendResult(PARSE_AUTO_TEST_WIFI_CONNECTION + "||pass");
        setGdResult(Defines.ResultType.PASS);
    }

    private void doNA() {
        Log.i(TAG, "not support");
        SendResult(PARSE_AUTO_TEST_WIFI_CONNECTION + "||na");
        setGdResult(Defines.ResultType.NA);
        Log.i(TAG, "[total count] na");
    }

    private void doNS() {
        setGdResult(Defines.ResultType.NS);
    }

    protected void SendResult(String result) {
        Log.i(TAG, result);
    }

    private void setGdResult(Defines.ResultType resultType) {
        // Result text is filed under AK with the name WifiCon.
        GdResultTxt gdResultTxt = new GdResultTxt("AK", "WifiCon", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) { setGdResult(Defines.ResultType.NA); }

    @Override
    protected void setGdResult(Defines.ResultType checkResult, GDBundle diagBundle, int errCode) {
        setGdResult(checkResult);
    }

}
