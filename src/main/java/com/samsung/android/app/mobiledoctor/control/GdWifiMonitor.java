/*
 * Tracks whether a Wi-Fi network is up by registering a connectivity callback limited to the Wi-Fi
 * transport, on API level 21 and later. The callback writes a static volatile flag that
 * GdWifiManager reads through isWifiConnected. It also passes each newly available network to a
 * static listener, so the flag and the listener are shared by all instances. register must run
 * before the callback can change the flag; until then it moves only through setWirelessConnected.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

public class GdWifiMonitor {
    private static final String TAG = "WifiMonitor";

    public interface IGdWifiListener {
        void onGdWifiAvailable(Network network);
    }

    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    /**
     * Volatile because the callback writes it on a system callback thread while other threads read
     * it.
     */
    private static volatile boolean mIsWifiConnected;

    private static IGdWifiListener mGdWifiListener;

    ConnectivityManager.NetworkCallback mNetworkCallback;
    private NetworkRequest mNetworkRequest;

    public void setGdWifiListener (IGdWifiListener listener) {
        mGdWifiListener = listener;
    }

    public void setWirelessConnected(boolean connected) {
        // Can only raise the flag; a false argument is ignored, and only onLost clears it again.
        if (connected) {
            Log.i(TAG, "Set wifiConnection as true, because of wireless connected.");
            mIsWifiConnected = true;
        }
    }

    public GdWifiMonitor(Context context) {
        mContext = context;
        // Clears the static listener, so building a new monitor drops a listener set through any
        // earlier instance.
        mGdWifiListener = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNetworkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    public boolean register() {
        boolean ret = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Log.i(TAG, "Wifi Connected");
                    mIsWifiConnected = true;
                    if (mGdWifiListener != null) {
                        mGdWifiListener.onGdWifiAvailable(network);
                    }
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    Log.i(TAG, "Wifi Disonnected");
                    // Sets the flag false when a matching network is lost; the listener is not
                    // told.
                    mIsWifiConnected = false;
                }
            };

            mConnectivityManager.registerNetworkCallback(mNetworkRequest, mNetworkCallback);
            Log.i(TAG, "wifi monitor registered");
            ret = true;
        }

        return ret;
    }

    public boolean unregister() {
        boolean ret = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Handles unregister before register, when no callback exists; the method still
            // reports true on level 21 and later.
            if (mNetworkCallback != null) {
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            }

            Log.i(TAG, "wifi monitor unregistered");
            ret = true;
        }

        return ret;
    }

    public static boolean isWifiConnected() {
        return mIsWifiConnected;
    }
}
