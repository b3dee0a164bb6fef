/*
 * Runs a manual Wi-Fi check that passes when the device is already connected or when a scan finds
 * at least one access point, reporting the strongest signal level as MAX_RSSI. onCreate clicks the
 * start button itself, and the click posts startDiagnosis. That either passes at once or switches
 * Wi-Fi on, registers GdWifiReceiver and starts a scan. The receiver turns the scan results into
 * the result. onPause unregisters the receiver and, if Wi-Fi was off at launch, turns it back off,
 * so the enable and rollback steps share mWifiManager and mIsWifiEnabledAtStart.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.GdWifiManager;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.Iterator;
import java.util.List;

@DiagnosticsUnitAnno(
        DiagCode = "AK0",
        DiagType = DiagType.MANUAL,
        Repair = false
)
public class MobileDoctor_Manual_Wifi extends MobileDoctorBaseActivity {
    private static final String TAG = "Manual_Wifi";
    /**
     * Sentinel meaning no RSSI reading; the code writes the literal 999 instead of this field, so
     * both must change together.
     */
    private final int DEFAULT_RSSI = 999;
    private WifiManager mWifiManager;
    /**
     * Non-null only between a successful setScanReady and the next onPause; onPause nulls it so a
     * second pause does not unregister twice.
     */
    private GdWifiReceiver mWifiReceiver;
    private TextView mMessageView;
    private Button mStartButton;
    /**
     * Captured in onCreate so tryRollbackWifiEnableStatus only turns Wi-Fi off when this screen
     * was the one that turned it on.
     */
    private boolean mIsWifiEnabledAtStart;

    public MobileDoctor_Manual_Wifi() {
    }

    public boolean onPreStart(Context context) {
        return false;
    }

    /**
     * Returns true on every target except Korea, which matches onCreate reporting NS when
     * GdGlobal.IS_TARGET_KOREA is set.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle parameter) {
        boolean isKorModel = GdGlobal.IS_TARGET_KOREA;
        return !isKorModel;
    }

    protected void onPause() {
        super.onPause();

        try {
            if (this.mWifiReceiver != null) {
                this.unregisterReceiver(this.mWifiReceiver);
                this.mWifiReceiver = null;
            }
        } catch (Exception e) {
        }

        // Runs after the receiver is gone, so any scan still pending cannot set a result once
        // Wi-Fi has been switched back off.
        this.tryRollbackWifiEnableStatus();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is built only when handleOnCreate returns false; otherwise the activity does
        // nothing further here.
        if (!this.handleOnCreate()) {
            this.setContentView(R.layout.manual_wifi);
            this.setTitleDescriptionText(this.getResources().getString(R.string.IDS_MANUAL_WIFI_DISCOVER), this.getResources().getString(R.string.IDS_MANUAL_WIFI_DISCOVER_GUIDE));
            this.setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);
            this.mMessageView = (TextView)this.findViewById(R.id.wifi_message_view);
            this.mStartButton = (Button)this.findViewById(R.id.wifi_start_botton);
            this.mStartButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("Manual_Wifi", "Wifi start button clicked");
                    // Disabling the button stops a second run while one is in progress; each
                    // failure path in startDiagnosis enables it again.
                    v.setEnabled(false);
                    (new Handler()).postDelayed(new Runnable() {
                        public void run() {
                            MobileDoctor_Manual_Wifi.this.startDiagnosis((GDBundle)null);
                        }
                    }, 10L);
                }
            });
            this.mWifiManager = (WifiManager)this.getApplicationContext().getSystemService("wifi");
            if (this.mWifiManager != null) {
                // Read before anything here changes the Wi-Fi state; if the manager is null it
                // stays false.
                this.mIsWifiEnabledAtStart = this.mWifiManager.isWifiEnabled();
            }
            // The test starts automatically only on non-Korea targets that have Wi-Fi, are not
            // excluded and got a WifiManager. Every other case reports NS.
            if (!this.isExceptedTest(this.getDiagCode()) && DeviceInfoManager.mWifi && this.mWifiManager != null && !GdGlobal.IS_TARGET_KOREA) {
                this.mStartButton.performClick();
            } else {
                this.doNS();
            }

        }
    }

    public void onResume() {
        super.onResume();
        this.handleOnResume();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
        return super.onKeyDown(aKeyCode, aEvent);
    }

    /**
     * Maps the pass, fail and skip buttons to PASS, FAIL and USKIP results, each reported with
     * MAX_RSSI 999 because no reading is tied to a manual choice.
     */
    public void mOnClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_fail) {
            this.finish();
            this.setGdResult(ResultType.FAIL);
        } else if (id == R.id.btn_pass) {
            this.finish();
            this.setGdResult(ResultType.PASS);
        } else if (id == R.id.btn_skip) {
            this.finish();
            this.setGdResult(ResultType.USKIP);
        } else {
            super.mOnClick(v);
        }

    }

    private void setGdResult(ResultType rst) {
        this.setGdResult(rst, 999);
    }

    /**
     * Builds the "AK"/"Wifi" result record with the MAX_RSSI value, also sends it as a WIFI_MSG
     * diag message, and then sets the activity result.
     */
    private void setGdResult(ResultType rst, int maxRssi) {
        GdResultTxt tc = new GdResultTxt("AK", "Wifi", Utils.getResultString(rst));
        tc.addValue("MAX_RSSI", maxRssi);
        this.sendDiagMessage((new GDNotiBundle("WIFI_MSG")).putInt("MAX_RSSI", maxRssi));
        this.setResult(rst, new GdResultTxtBuilder(this, Utils.getResultString(rst), this.getDiagCode(), "", tc));
    }

    /**
     * Any exception routed here by the base class ends the test as NA with no RSSI.
     */
    public void handleGdException(GDBundle parameter) {
        this.setGdResult(ResultType.NA);
    }

    protected void setGdResult(ResultType rst, GDBundle parameter, int version) {
        this.setGdResult(rst);
    }

    private boolean isWifiConnected() {
        return (new GdWifiManager(this)).isWifiConnected();
    }

    /**
     * Returns the highest level in the list, or 999 for an empty list; startDiagnosis relies on
     * the receiver calling this only with a non-empty list.
     */
    private int getMaxRSSI(List<ScanResult> results) {
        int maxRssi = 999;

        ScanResult result;
        // The update part runs after each next(), so the first result always replaces the 999
        // sentinel. For levels -70, -50, -80 the value goes to -70, then -50, and stays at -50.
        for(Iterator<ScanResult> iterator = results.iterator(); iterator.hasNext(); maxRssi = (maxRssi == 999 || result.level > maxRssi) ? result.level : maxRssi) {
            result = iterator.next();
        }

        return maxRssi;
    }

    /**
     * Requests Wi-Fi on and then polls up to three times, sleeping one second whenever it is still
     * off. This blocks the calling thread for about three seconds at most, and returns at once if
     * Wi-Fi is already on.
     */
    private void tryEnableWifi() {
        if (!this.mWifiManager.isWifiEnabled()) {
            this.mWifiManager.setWifiEnabled(true);

            for(int i = 0; i < 3; ++i) {
                try {
                    if (!this.mWifiManager.isWifiEnabled()) {
                        Thread.sleep(1000L);
                    }
                } catch (InterruptedException e) {
                }
            }
        }

    }

    /**
     * Only turns Wi-Fi off when it was off at launch and is on now, so a user who started with
     * Wi-Fi on keeps it on.
     */
    public void tryRollbackWifiEnableStatus() {
        if (this.mWifiManager != null && !this.mIsWifiEnabledAtStart && this.mWifiManager.isWifiEnabled()) {
            this.mWifiManager.setWifiEnabled(false);
        }

    }

    /**
     * Two enable rounds give Wi-Fi up to about six seconds to come on. It returns false without
     * registering anything if it is still off after both.
     */
    private boolean setScanReady() {
        Log.i("Manual_Wifi", "setScanReady() wifi is off. - 1st");
        this.tryEnableWifi();
        Log.i("Manual_Wifi", "setScanReady() wifi is off. - 2nd.");
        this.tryEnableWifi();
        if (!this.mWifiManager.isWifiEnabled()) {
            Log.i("Manual_Wifi", "setScanReady() wifi is off. - 3rd");
            return false;
        } else {
            // The receiver is registered only after Wi-Fi is confirmed on. It stays registered
            // until onPause or the next registration.
            if (this.mWifiReceiver != null) {
                try {
                    this.unregisterReceiver(this.mWifiReceiver);
                } catch (Exception e) {
                }
            }
            this.mWifiReceiver = new GdWifiReceiver();
            // Scan completion is what drives the result; the two state actions only reach the
            // receiver's logging branch.
            IntentFilter filter = new IntentFilter("android.net.wifi.SCAN_RESULTS");
            filter.addAction("android.net.wifi.STATE_CHANGE");
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            // The three-argument registerReceiver overload that takes a flags value is used only
            // from API 26 on.
            if (Build.VERSION.SDK_INT < 26) {
                this.registerReceiver(this.mWifiReceiver, filter);
            } else {
                this.registerReceiver(this.mWifiReceiver, filter, 2);
            }

            Log.i("Manual_Wifi", "mWifiReceiver registered ");
            return true;
        }
    }

    /**
     * Each run ends one of three ways: at once with PASS and the connected link's RSSI, with NA
     * when scanning is unsupported, or, after a scan starts, with a result from GdWifiReceiver.
     */
    public void startDiagnosis(GDBundle bundle) {
        Log.i("Manual_Wifi", "startDiagnosis");
        if (this.isWifiConnected()) {
            int maxRssi = 999;
            WifiInfo wi = this.mWifiManager.getConnectionInfo();
            // If connection info is missing, the pass is still reported, but with the 999 sentinel
            // as MAX_RSSI.
            if (wi != null) {
                maxRssi = wi.getRssi();
            }

            this.setGdResult(ResultType.PASS, maxRssi);
        } else if (!this.isWifiScanSupported()) {
            this.doNA();
        } else {
            boolean ret = this.setScanReady();
            if (ret) {
                Log.i("Manual_Wifi", "startScan... ");
                // A true return only means the scan request was accepted; the result arrives later
                // as a SCAN_RESULTS broadcast.
                if (this.mWifiManager.startScan()) {
                    this.mMessageView.setText(R.string.IDS_MANUAL_WIFI_START_SCAN);
                } else {
                    Log.i("Manual_Wifi", "FAIL : startScan failed");
                    this.mMessageView.setText(R.string.IDS_MANUAL_WIFI_START_SCAN_FAIL);
                    // Failures here set no result and only re-enable the button, so the user can
                    // retry or end the test with the result buttons.
                    this.mStartButton.setEnabled(true);
                }
            } else {
                Log.i("Manual_Wifi", "FAIL : setScanReady failed");
                this.mMessageView.setText(R.string.IDS_MANUAL_WIFI_SCAN_READY_FAIL);
                this.mStartButton.setEnabled(true);
            }

        }
    }

    private boolean isWifiScanSupported() {
        return true;
    }

    private void doNA() {
        this.setGdResult(ResultType.NA);
    }

    private void doNS() {
        this.setGdResult(ResultType.NS);
    }

    /**
     * A new instance is made for each setScanReady, so its retry budget starts fresh for every
     * press of the start button.
     */
    private class GdWifiReceiver extends BroadcastReceiver {
        /**
         * Limits rescans after an empty result to one per run.
         */
        private int mRetryCount = 0;

        public GdWifiReceiver() {
        }

        public void onReceive(Context c, Intent intent) {
            Log.i("Manual_Wifi", "GdWifiReceiver " + intent.getAction());
            // Wi-Fi going to state 0 or 1 is only logged; it does not end the test or unregister
            // the receiver.
            if (intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED") && (MobileDoctor_Manual_Wifi.this.mWifiManager.getWifiState() == 0 || MobileDoctor_Manual_Wifi.this.mWifiManager.getWifiState() == 1)) {
                Log.i("Manual_Wifi", "GdWifiReceiver finish");
            }

            if (intent.getAction().equals("android.net.wifi.SCAN_RESULTS")) {
                try {
                    // Without fine location permission the broadcast is ignored and no result is
                    // set, so the screen waits for a manual choice.
                    if (ActivityCompat.checkSelfPermission(MobileDoctor_Manual_Wifi.this.getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != 0) {
                        Log.i("Manual_Wifi", "GdWifiReceiver no permission");
                        return;
                    }

                    List<ScanResult> results = MobileDoctor_Manual_Wifi.this.mWifiManager.getScanResults();
                    if (results.size() == 0) {
                        // The first empty list triggers one more scan. A second empty list shows
                        // the scan error text and sets no result.
                        if (this.mRetryCount < 1) {
                            Log.i("Manual_Wifi", "WifiReceiver wifi rescan... wifiSearchCount : " + this.mRetryCount);
                            ++this.mRetryCount;
                            MobileDoctor_Manual_Wifi.this.mWifiManager.startScan();
                        } else {
                            MobileDoctor_Manual_Wifi.this.mMessageView.setText(R.string.IDS_MANUAL_WIFI_SCAN_ERROR);
                            Log.i("Manual_Wifi", "GdWifiReceiver scan error");
                        }
                    } else {
                        // Any non-empty scan counts as PASS, whatever the signal strengths, with
                        // the strongest level from getMaxRSSI reported.
                        MobileDoctor_Manual_Wifi.this.setGdResult(ResultType.PASS, MobileDoctor_Manual_Wifi.this.getMaxRSSI(results));
                        Log.i("Manual_Wifi", "GdWifiReceiver scan success");
                    }
                } catch (Exception e) {
                    Log.e("Manual_Wifi", "Error getting the scanResult e=" + e.getMessage());
                    MobileDoctor_Manual_Wifi.this.mMessageView.setText(R.string.IDS_MANUAL_WIFI_SCAN_ERROR);
                }
            }

        }
    }
}
