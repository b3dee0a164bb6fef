/*
 * Holds one Bluetooth disconnection record as strings, turns the RSSI text into a number, and
 * packs all five fields into a GDBundle or a debug log line.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.core.GDBundle;

/**
 * One Bluetooth disconnection record of a bud's trace log, as BudsLogManager parses it.
 */
public class BtDisconnectionInfo {

    private static final String TAG = "GDBUDS_BtDisconnectionInfo";

    public String date = "";
    public String btAddress = "";
    public String role = "";
    public String linkRole = "";
    public String rssi = "";

    /**
     * Empty or non-numeric text yields -99, as SoundMuteInfo.getLastRssi.
     */
    public float getRssi() {
        // For example, "-72" gives -72.0 and "" skips parsing, while "abc" or null throws inside
        // the try; these last three all return -99.
        try {
            if (!"".equalsIgnoreCase(rssi)) {
                return Float.parseFloat(rssi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -99;
    }

    public GDBundle makeBundle() {
        // Keys are fixed upper-case names, and RSSI is stored as its original text rather than the
        // parsed number.
        GDBundle bundle = new GDBundle("BT_DISCONNECTION_INFO");
        bundle.putString("DATE", this.date);
        bundle.putString("BT_ADDRESS", this.btAddress);
        bundle.putString("ROLE", this.role);
        bundle.putString("LINK_ROLE", this.linkRole);
        bundle.putString("RSSI", this.rssi);
        return bundle;
    }

    public void printLog() {
        Log.d(TAG, "date : " + date + " btAddress : " + btAddress + " role : " + role + " linkRole : " + linkRole + " rssi : " + rssi);
    }
}
