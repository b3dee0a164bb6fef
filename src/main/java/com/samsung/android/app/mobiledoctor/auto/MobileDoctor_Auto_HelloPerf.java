/*
 * Automatic diagnostic that registers a listener for host requests and reports PASS straight away
 * without waiting for any of them, or NA for an excepted diag code. "NOTI_GET_100_SHORT" is
 * answered with 100 small indexed notifications, "NOTI_GET_100_LONG" with 10 notifications each
 * carrying a million-byte array, and "NOTI_GET_WIFI_RSSI" with one notification holding the Wi-Fi
 * signal level, IPv4 address, device model and SDK level. The two Wi-Fi helpers return fallback
 * values instead of throwing.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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

@DiagnosticsUnitAnno(DiagCode = "ZZ9", DiagType = DiagType.AUTO, Local = true)
public class MobileDoctor_Auto_HelloPerf extends MobileDoctorBase {

    private static final String TAG = "Auto_HelloPerf";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    private String getWifiIpAddress() {
        // Returns "NA" without a context, and also when any Exception or Error is thrown, for
        // example from a null service or null connection info.
        if(mContext == null) return "NA";
        try {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            return String.format("%d.%d.%d.%d",(ipAddress & 0xff),(ipAddress >> 8 & 0xff),(ipAddress >> 16 & 0xff),(ipAddress >> 24 & 0xff));
        } catch(Exception|Error ex) {
            return "NA";
        }
    }

    private int getWifiRssi() {
        // Returns -999999 when there is no context and -999998 when the lookup throws, so the two
        // fallback cases stay distinct from each other.
        if(mContext == null) return -999999;
        try {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getRssi();
        } catch (Exception|Error ex) {
            return -999998;
        }
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");
        if (!isExceptedTest(getDiagCode())) {
            setHostNotificationListener(mHostNotificationListener);
            // PASS is set right after registering the listener; the result does not depend on any
            // host message.
            setGdResult(Defines.ResultType.PASS);
        } else {
            setGdResult(Defines.ResultType.NA);
        }
    }

    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage gdHostMessage) {
            if (gdHostMessage == null) {
                return;
            }
            String action = gdHostMessage.getWhat();
            if (action.contentEquals("NOTI_GET_100_SHORT")) {
                // Sends 100 notifications with INDEX 0 through 99, one sendDiagMessage call each.
                for (int i = 0; i < 100; i++) {
                    GDNotiBundle dataBundle = new GDNotiBundle("SHORT_100_MESSAGE");
                    dataBundle.putInt("INDEX", i);
                    sendDiagMessage(dataBundle);
                }
            } else if (action.contentEquals("NOTI_GET_100_LONG")) {
                // Sends 10 notifications, each with a fresh 1,000,000-byte array that is zero
                // except byte i set to i; for i = 3 index 3 holds 3, while for i = 0 the array
                // stays all zero.
                for (int i = 0; i < 10; i++) {
                    GDNotiBundle dataBundle = new GDNotiBundle("LONG_100_MESSAGE");
                    byte[] binaryData = new byte[1000000];
                    binaryData[i] = (byte) i;
                    dataBundle.putByteArray("DUMMY_BYTES", binaryData);
                    dataBundle.putInt("INDEX", i);
                    sendDiagMessage(dataBundle);
                }
            } else if (action.contentEquals("NOTI_GET_WIFI_RSSI")) {
                GDNotiBundle dataBundle = new GDNotiBundle("RES_GET_WIFI_RSSI");
                // RSSI and IP come from the helpers above, so their fallback values appear here
                // when Wi-Fi info cannot be read.
                dataBundle.putInt("WIFI_RSSI", getWifiRssi());
                dataBundle.putString("IP_ADDRESS", getWifiIpAddress());
                dataBundle.putString("MODEL_NAME", android.os.Build.MODEL);
                dataBundle.putInt("SDK_INT", android.os.Build.VERSION.SDK_INT);
                sendDiagMessage(dataBundle);
            }
        }
    };

    @Override
    public boolean onPreStart(GDBundle gdBundle) {
        return false;
    }

    private void setGdResult(Defines.ResultType result) {
        // Labels are fixed to "ZZ" and "Test1"; the builder also gets the context, diag code and
        // an empty string.
        GdResultTxt gdResultTxt = new GdResultTxt("ZZ", "Test1", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Framework-routed exceptions are reported as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int action) {
        setGdResult(result);
    }
}
