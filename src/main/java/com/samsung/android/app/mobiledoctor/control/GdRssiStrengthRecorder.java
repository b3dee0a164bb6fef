/*
 * Samples the RSSI of the current Wi-Fi connection on each checkValue call and keeps the latest
 * ten readings in arrival order. printValue joins them with a trailing underscore after each one,
 * so two readings give "-55_-60_".
 */
package com.samsung.android.app.mobiledoctor.control;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.LinkedList;
import java.util.Queue;

public class GdRssiStrengthRecorder {

    private static final String TAG = "GdRssiStrengthRecorder";
    
    private Context mContext = null;
    /**
     * FIFO order: remove takes the oldest sample first.
     */
    private Queue<Integer> mValues = new LinkedList<Integer>();

    public GdRssiStrengthRecorder(Context c) {
        mContext = c;
    }

    public String printValue() {
        StringBuilder sb = new StringBuilder();
        for (Integer intval : mValues) {
            sb.append(intval);
            sb.append('_');
        }
        return sb.toString();
    }

    /**
     * Any exception or error from the Wi-Fi lookup is swallowed, so a failed call simply adds no
     * sample; a null context also returns without sampling.
     */
    public void checkValue() {
        if (mContext == null)
            return;

        try {
            WifiManager ms_wlanManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

            WifiInfo wifiInfo = ms_wlanManager.getConnectionInfo();

            wifiInfo.getSSID();
            int rssi = wifiInfo.getRssi();

            // Keep only the latest 10 samples
            if (mValues.size() >= 10) {
                // Dropping the oldest sample before adding keeps the queue at no more than ten
                // entries.
                mValues.remove();
            }
            mValues.add(rssi);
           
        } catch (Exception e) {

        } catch (Error e2) {

        }
        return;
    }
    
}
