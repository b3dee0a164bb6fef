/*
 * Switches the device's Wi-Fi on, connects or disconnects it, and reports its state, taking one
 * path on API levels up to 28 and another above. setConnectionInfo stores the credentials in
 * static fields, so every instance shares the last pair set. On the older path, connectWifi builds
 * a network profile from that pair, adds it and reconnects, polling every 500 ms up to 8 times
 * each for Wi-Fi to switch on and then to connect. Above 28, connecting only switches Wi-Fi on,
 * disconnecting does nothing, and the connected check reads the flag kept by GdWifiMonitor.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

public class GdWifiManager {
    private final String TAG = "GdWifiManager";

    private WifiManager mWifiManager;
    private Context mContext;

    /**
     * Static, so a value set through any instance is seen by all of them; null until
     * setConnectionInfo runs.
     */
    private static String mSSID;
    private static String mPswd;

    public GdWifiManager(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }


    public void setConnectionInfo (String ssid, String pswd) {
        mSSID = ssid;
        mPswd = pswd;
    }

    public void disconnectWifi() {
        // Levels above 28 take the Q methods and 28 or below the P methods; connectWifi and
        // isWifiConnected split on the same test.
        if (Build.VERSION.SDK_INT > 28) {
            disconnectWifiAutoQ();
        } else {
            disconnectWifiAutoP();
        }
    }

    private void disconnectWifiAutoP() {
        if (mWifiManager != null) {
            mWifiManager.disconnect();
        }
    }

    private void disconnectWifiAutoQ() {
        // do nothing.
    }

    public void connectWifi() {
        if (Build.VERSION.SDK_INT > 28) {
            connectWifiAutoQ();
        } else {
            connectWifiAutoP(mSSID, mPswd);
        }
    }

    public boolean isWifiConnected() {
        if (Build.VERSION.SDK_INT > 28) {
            return isWifiConnectedQ();
        } else {
            return isWifiConnectedP();
        }
    }

    private boolean isWifiConnectedP() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses the per-type connectivity query for Wi-Fi; a null result counts as not connected.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
            Log.i(TAG, "wifi is connected P");
            return true;
        }
        Log.i(TAG, "wifi is not connected P");
        return false;
    }

    private boolean isWifiConnectedQ() {
        // Reads the static flag that GdWifiMonitor's callback sets, so the answer stays false
        // until a registered monitor has seen a Wi-Fi network come up or
        // setWirelessConnected(true) was called.
        boolean connected = GdWifiMonitor.isWifiConnected();
        if (connected) {
            Log.i(TAG, "wifi is connected Q");
        } else {
            Log.i(TAG, "wifi is not connected Q");
        }

        return connected;
    }

    /**
     * Polls every 500 ms, at most maxCount times. With 8 tries the caller blocks for about 4 s at
     * most. The caller is not told whether the wait ended on connection or timeout; an interrupt
     * stays set on the thread.
     */
    private void timedWaitForWifiConnected(WifiManager wifiManager, int maxCount) {
        // A null manager or a count below 1 returns at once without sleeping.
        if ( wifiManager == null || maxCount < 1 ) return;

        for (int count = 0; count < maxCount; ++count) {
            try {
                Log.i(TAG, "wait for enabling the wifi : count = " + count);
                Thread.sleep(500);
                if (isWifiConnected()) {
                    Log.i(TAG, "timed wait done.");
                    break;
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "timedWait for wifi enabled was failed");
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    private void timedWaitForWifiEnabled(WifiManager wifiManager, int maxCount) {
        if ( wifiManager == null || maxCount < 1 ) return;

        for (int count = 0; count < maxCount; ++count) {
            try {
                Log.i(TAG, "wait for enabling the wifi : count = " + count);
                Thread.sleep(500);
                if (isWifiEnabled()) {
                    Log.i(TAG, "wifi state enabled. timed wait done");
                    break;
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "timedWait for wifi enabled was failed");
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private void connectWifiAutoQ() {
        Log.i(TAG, "connectWifiAutoQ");

        if ( mWifiManager == null ) {
            Log.e(TAG, "connectWifiAutoQ wifimanager is null.");
            return;
        }

        if (!isWifiEnabled()) {
            setWifiEnabled(true);
        }
    }

    private void connectWifiAutoP(String ssid, String pswd) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes a plain-text SSID and passphrase wrapped in double quotes, so an
        // SSID Lab is stored as "Lab" with the quote marks.
        config.SSID = String.format("\"%s\"", ssid);
        config.preSharedKey = String.format("\"%s\"", pswd);

        Log.i(TAG, "connectWifiAutoP try on :" + config.SSID);

        if ( mWifiManager == null ) {
            Log.e(TAG, "connectWifiAutoQ wifimanager is null.");
            return;
        }

        if (!isWifiEnabled()) {
            setWifiEnabled(true);
            // Gives the radio up to 8 polls of 500 ms to come up before addNetwork runs; the wait
            // ends early once Wi-Fi reports enabled.
            timedWaitForWifiEnabled(mWifiManager, 8 /*try count*/);
        }

        // Try to connect to SSID
        int netId = mWifiManager.addNetwork(config);
        if (netId == -1) {
            Log.e(TAG, "tryConnectWifi net id is -1");
            return;
        }

        // Drops the current link, makes the new profile the one to connect to (enableNetwork with
        // true disables the others), then starts association. Each step's result is only logged,
        // so a false from disconnect or enableNetwork does not stop the sequence, while the
        // connection wait runs only if reconnect succeeds.
        if (mWifiManager.disconnect()) {
            Log.i(TAG, "tryConnectWifi disconnect done.");
        }

        if (mWifiManager.enableNetwork(netId, true)) {
            Log.i(TAG, "tryConnectWifi enable network done.");
        }

        if (mWifiManager.reconnect()) {
            Log.i(TAG, "tryConnectWifi reconnect done.");
            timedWaitForWifiConnected(mWifiManager, 8 /*try count*/);
        }
    }

    public void setWifiEnabled(boolean enable) {
        if (mWifiManager == null) {
            Log.e(TAG, "setWifiEnabled wifimanager is null.");
            return;
        }
        mWifiManager.setWifiEnabled(enable);
        Log.i(TAG, "set wifi enabled done. enable="+enable);
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }
}
