/*
 * Runs a Wi-Fi scan diagnostic and reports PASS, FAIL or NA both through setGdResult and as a
 * "Wifi||..." result string passed to SendResult. The scan path is initWifi, which switches Wi-Fi
 * on and registers WifiReceiver, then scanDevice, which starts a scan and arms a 15-second
 * timeout. The receiver either rescans once or calls populateList, which builds a de-duplicated
 * network list, reports, cancels the timeout and unregisters itself. If the timeout fires first,
 * the handler reports fail. The static mIsRunning flag is shared by every instance.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.control.GdWifiManager;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MobileDoctor_Auto_Wifi extends MobileDoctorBase {

    private static String TAG = MobileDoctor_Auto_Wifi.class.getSimpleName();

    private WifiManager wifiManager;
    private WifiReceiver receiverWifi;
    private List<ScanResult> scanResults;
    private ArrayList<MobileDoctor_Check_Wifi_List> mWifiNameItemArray;

    /**
     * Static, so it is shared across instances; initWifi sets it while enabling Wi-Fi, and it is
     * cleared when a result is reported or Initialize runs.
     */
    private static boolean mIsRunning = false;
    private static boolean mNeedToDisconnect = true;
    /**
     * Counts scan-result broadcasts already handled; while it is 0, one empty scan triggers a
     * rescan instead of a report.
     */
    private int wifiSearchCount = 0;

    private final int MSG_WIFI_TIME_OUT = 0;
    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * created this object; its only message is the timeout that scanDevice queues.
     */
    private Handler mInternalHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_WIFI_TIME_OUT) {
                Log.i(TAG, "Wifi Time Out!!");

                // Unregistering and nulling the receiver here makes populateList skip its report
                // if it still runs, so only one result is sent.
                if (receiverWifi != null) {
                    mContext.unregisterReceiver(receiverWifi);
                    receiverWifi = null;
                }
                if (mInternalHandler != null) {
                    mInternalHandler.removeMessages(MSG_WIFI_TIME_OUT);
                }
                // Leaves an empty list rather than null after a timeout that happened before any
                // scan was listed.
                if (mWifiNameItemArray == null) mWifiNameItemArray = new ArrayList<>();
                setGdResult(Defines.ResultType.FAIL);
                SendResult("Wifi" + "||" + "fail");
                Log.i(TAG, "[total count] fail");
                mIsRunning = false;
            }
        }
    };

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        // The flag is static, so a new run must reset any state left by an earlier instance.
        mIsRunning = false;
    }

    private boolean isWifiConnected() {
        return new GdWifiManager(mContext).isWifiConnected();
    }

    @Override
    public void startDiagnosis(final GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");
        // Records PASS straight away; this method does not enable Wi-Fi or start a scan.
        setGdResult(Defines.ResultType.PASS);
    }

    private boolean isWifiScanSupported() {
        // API level 28 and higher are reported as unsupported.
        if (Build.VERSION.SDK_INT >= 28) {
            Log.i(TAG, "WifiScan is not supported");
            return false;
        }
        return true;
    }

    private void doNA() {
        Log.i(TAG, "not support");
        setGdResult(Defines.ResultType.NA);
        SendResult("Wifi" + "||" + "na");
        mIsRunning = false;
        Log.i(TAG, "[total count] na");
    }

    private void doNS() {
        setGdResult(Defines.ResultType.NS);
    }

    /**
     * Makes at most two enable attempts, each followed by a blocking 3-second sleep, so the
     * calling thread can stall for about 6 seconds; returns false without registering the receiver
     * if Wi-Fi is still off.
     */
    private boolean initWifi() {
        if (wifiManager.isWifiEnabled() == false) {
            Log.i(TAG, "initWifi() wifi is off. - 1st");
            mIsRunning = true;
            wifiManager.setWifiEnabled(true);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (wifiManager.isWifiEnabled() == false) {
            Log.i(TAG, "initWifi() wifi is off. - 2nd.");
            mIsRunning = true;
            wifiManager.setWifiEnabled(true);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (wifiManager.isWifiEnabled() == false) {
            Log.i(TAG, "initWifi() wifi is off. - 3rd");
            return false;
        }

        // The receiver must be registered before scanDevice runs, or the scan-results broadcast
        // would be missed.
        IntentFilter mIntentFilterWifi = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mIntentFilterWifi.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mIntentFilterWifi.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // API 26 and higher use the overload that takes a receiver flag; older levels use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= 26) {
            mContext.registerReceiver(receiverWifi, mIntentFilterWifi, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(receiverWifi, mIntentFilterWifi);
        }
        Log.i(TAG, "registerReceiver(receiverWifi) ");
        return true;
    }

    /**
     * The 15000 ms timeout is cancelled only by populateList or by the timeout handler itself.
     */
    private void scanDevice() {
        Log.i(TAG, "scanDevice() ");
        wifiManager.startScan();
        mInternalHandler.sendEmptyMessageDelayed(MSG_WIFI_TIME_OUT, 15000);
    }

    /**
     * The currently connected SSID gets connected=true along with its IP address and link speed;
     * every other network gets empty strings for those two fields.
     */
    private void populateList() {
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // Stays "" when there is no SSID; WifiInfo returns the SSID in quotes, so the quotes are
        // stripped before comparing it with the unquoted ScanResult.SSID.
        String ssid = "";
        if (connectionInfo.getSSID() != null) {
            ssid = connectionInfo.getSSID().replaceAll("\"", "");
        }
        mWifiNameItemArray = new ArrayList<>();
        for (ScanResult result : scanResults) {
            // only newly added networks are logged
            boolean added = false;
            // Matching ignores case, so a connection to "home" marks a scanned "Home" as
            // connected.
            if (ssid.equalsIgnoreCase(result.SSID)) {
                boolean duplicated = false;
                for (int i = 0; i < mWifiNameItemArray.size(); i++) {
                    if (result.SSID.equalsIgnoreCase(mWifiNameItemArray.get(i).getWifiname())) {
                        duplicated = true;
                        break;
                    }
                }

                // The first result for each SSID wins, ignoring case, so "Cafe" from two access
                // points or "Cafe"/"CAFE" yields one entry; results with an empty SSID are
                // skipped.
                if (!duplicated && !result.SSID.isEmpty()) {
                    mWifiNameItemArray.add(new MobileDoctor_Check_Wifi_List(
                            result.SSID,
                            getStrengthText(Integer.toString(result.level)),
                            true, result.capabilities,
                            Utils.getWifiConnectedIpAddress(mContext, connectionInfo),
                            String.format("%d Mbps", connectionInfo.getLinkSpeed()),
                            Integer.toString(result.level),
                            result.BSSID
                    ));
                    added = true;
                }
            } else {
                boolean duplicated = false;
                for (int i = 0; i < mWifiNameItemArray.size(); i++) {
                    if (result.SSID.equalsIgnoreCase(mWifiNameItemArray.get(i).getWifiname())) {
                        duplicated = true;
                        break;
                    }
                }

                if (!duplicated && !result.SSID.isEmpty()) {
                    mWifiNameItemArray.add(new MobileDoctor_Check_Wifi_List(
                            result.SSID,
                            getStrengthText(Integer.toString(result.level)),
                            false,
                            result.capabilities,
                            "", "",
                            Integer.toString(result.level),
                            result.BSSID
                    ));
                    added = true;
                }
            }
            if (added) {
                Log.i(TAG, "Wifi = " + result.SSID + "____" + Integer.toString(result.level) +
                        " BSSID : " + result.BSSID);
            }
        }
        // Cleared even when no report follows below.
        mIsRunning = false;
        // receiverWifi is null once the timeout has already reported, so this block sends at most
        // one result per registration.
        if (receiverWifi != null) {
            mInternalHandler.removeMessages(MSG_WIFI_TIME_OUT);
            String results = "";
            int count = mWifiNameItemArray.size();
            // Pass needs at least one named network; a scan containing only empty SSIDs counts as
            // fail.
            if (count > 0) {
                Log.i(TAG, "test - pass");
                results = "Wifi" + "||" + "pass" + "||";
                Log.i(TAG, "[total count] pass");
                setGdResult(Defines.ResultType.PASS);
            } else {
                Log.i(TAG, "test - fail");
                results = "Wifi" + "||" + "fail" + "||";
                Log.i(TAG, "[total count] fail");
                setGdResult(Defines.ResultType.FAIL);
            }

            for (int i = 0; i < count; i++) {
                String wifiName = mWifiNameItemArray.get(i).getWifiname();
                String securityType = mWifiNameItemArray.get(i).getSecurity();
                String wifiStrength = mWifiNameItemArray.get(i).getWifiStrength();
                boolean isConnected = mWifiNameItemArray.get(i).getWifiConnected();
                String ipAddress = mWifiNameItemArray.get(i).getIpAddress();
                String linkSpeed = mWifiNameItemArray.get(i).getLinkSpeed();
                String level = mWifiNameItemArray.get(i).getLevel();
                // Each entry is appended as name&&security&&strength&&connected&&level||; for
                // example, one connected network "Home" at -45 dBm gives
                // "Wifi||pass||Home&&<capabilities>&&Good&&true&&-45||".
                results += wifiName + "&&" + securityType + "&&" + wifiStrength + "&&"
                        + isConnected + "&&" + level + "||";
            }
            SendResult(results);
            mContext.unregisterReceiver(receiverWifi);
            receiverWifi = null;
        }
    }

    private void doPass() {
        Log.i(TAG, "test - pass only");
        String results = "Wifi" + "||" + "pass" + "||";
        Log.i(TAG, "[total count] pass");
        setGdResult(Defines.ResultType.PASS);
        SendResult(results);
    }

    private String getStrengthText(String level) {
        String wifi_strength = "";
        // Callers pass Integer.toString of an int, so parsing succeeds; -50 and above is Good, -70
        // and below is Bad, so -50 gives Good, -60 gives Normal and -70 gives Bad.
        int strength = Integer.valueOf(level);
        if (strength >= -50) {
            /* good */
            wifi_strength = "Good";
        } else if (strength <= -70) {
           /* bad */
            wifi_strength = "Bad";
        } else {
            /* normal */
            wifi_strength = "Normal";
        }
        return wifi_strength;
    }

    /**
     * Every "Wifi||..." result string ends here, and its body here does nothing.
     */
    protected void SendResult(String resultString) {
    }

    /**
     * Registered by initWifi and unregistered by populateList or the timeout handler.
     */
    private class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "WifiReceiver sss " + intent.getAction());
            // A disabled or disabling Wi-Fi state is only logged; it does not stop the run or
            // report a result.
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED ||
                        wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING) {
                    Log.i(TAG, "WifiReceiver finish");
                }
            }

            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // The old list is cleared before the new scan results replace it.
                if (scanResults != null) {
                    scanResults.clear();
                }
                scanResults = wifiManager.getScanResults();

		// First broadcast with no results: the count goes from 0 to 1 and a rescan starts; any
		// broadcast that has results goes to populateList.
		if (wifiSearchCount < 1 && scanResults.size() == 0) {
                    Log.i(TAG, "WifiReceiver wifi rescan... wifiSearchCount : " +
                            wifiSearchCount);
		    wifiSearchCount += 1;
                    Log.i(TAG, "scanDevice..wifiSearchCount < 1 && scanResults.size() == 0)");
                    scanResults.clear();
                    wifiManager.startScan();
                } else if (wifiSearchCount > 1 || scanResults.size() > 0) {
                    populateList();
                    wifiSearchCount += 1;
		}
            }
        }
    }

    /**
     * Builds result text with code "AK" and name "Wifi", adding the "SYS_INFO" preference under
     * WiNumb, or "NA" when that preference is absent.
     */
    private void setGdResult(final Defines.ResultType resultType) {
        GdResultTxt resultTxt = new GdResultTxt("AK", "Wifi", Utils.getResultString(resultType));
        resultTxt.addValue("WiNumb", GdPreferences.get(mContext, "SYS_INFO", "NA"));
        GdResultTxtBuilder resultBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt);
        setResult(resultType, resultBuilder);
    }

    /**
     * An exception during the run is reported as NA.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The base-class form ignores the bundle and reason and keeps only the result type.
     */
    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle gdBundle, int reason) {
        setGdResult(type);
    }

    /**
     * Holds one listed network as strings; populateList creates the entries and reads them back
     * through the getters when building the result string.
     */
    public class MobileDoctor_Check_Wifi_List {
        private String TAG = "MobileDoctorMenuList";

        private String mWifi_Name;
        private String mWifi_Strength;
        private boolean mWifi_Connected = false;
        private String mSecurityType;
        private String mIpAddress;
        private String mLinkSpeed;
        private String mLevel;
        private String mBSSID;

        public MobileDoctor_Check_Wifi_List(String wifiName, String wifiStrength, boolean connected,
                                            String securityType, String ipAddress, String linkSpeed,
                                            String level, String bssid) {
            Log.i(TAG, "MobileDoctor_Check_Wifi_List name=" + wifiName + "_" + wifiStrength + ", connected : " + connected + ", securityType : " + securityType);
            mWifi_Name = wifiName;
            mWifi_Strength = wifiStrength;
            mWifi_Connected = connected;
            mSecurityType = securityType;
            mIpAddress = ipAddress;
            mLinkSpeed = linkSpeed;
            mLevel = level;
            mBSSID = bssid;
        }

        public String getWifiname() {
            return mWifi_Name;
        }

        public String getWifiStrength() {
            return mWifi_Strength;
        }

        public boolean getWifiConnected() {
            return mWifi_Connected;
        }

        public String getSecurity() {
            return mSecurityType;
        }

        public String getIpAddress() {
            return mIpAddress;
        }

        public String getLinkSpeed() {
            return mLinkSpeed;
        }

        public String getLevel() { return mLevel; }

        public String getBssID() { return mBSSID; }
    }
}
