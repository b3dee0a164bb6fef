/*
 * Holds one link record of a date, a Bluetooth address, counters, RSSI values and a delay, all
 * kept as raw strings. lastRssi and delay are parsed only on request, with defaults for empty or
 * bad text. makeBundle copies all seven strings unchanged into a "SOUND_MUTE_INFO" GDBundle.
 * printLog writes the same fields to the debug log under TAG.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.core.GDBundle;

public class SoundMuteInfo {

    private static final String TAG = "GDBUDS_SoundMuteInfo";

    public String date = "";            // date
    public String btAddress = "";       // String
    public String hecCnt = "";
    public String crcCnt = "";
    public String lastRssi = "";        // number
    public String preRssi = "";
    public String delay = "";           // number

    /**
     * Returns -99 for an empty or unparsable lastRssi, and prints the exception instead of
     * throwing it.
     */
    public float getLastRssi() {
        try {
            if (!"".equalsIgnoreCase(lastRssi)) {
                return Float.parseFloat(lastRssi);
            }
        } catch(NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -99;
    }

    /**
     * Defaults to 0, so an empty or bad delay reads the same as a real zero delay.
     */
    public float getDelay() {
        try {
            if (!"".equalsIgnoreCase(delay)) {
                return Float.parseFloat(delay);
            }
        } catch(NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    public GDBundle makeBundle() {
        GDBundle bundle = new GDBundle("SOUND_MUTE_INFO");
        bundle.putString("DATE", this.date);
        bundle.putString("BT_ADDRESS", this.btAddress);
        bundle.putString("HEC_CNT", this.hecCnt);
        bundle.putString("CRC_CNT", this.crcCnt);
        bundle.putString("LAST_RSSI", this.lastRssi);
        // preRssi goes out under the key "PREV_RSSI", not a key matching the field name.
        bundle.putString("PREV_RSSI", this.preRssi);
        bundle.putString("DELAY", this.delay);
        return bundle;
    }

    public void printLog() {
        String str = "date : " + date + " btAddress : " + btAddress + " hecCnt : " + hecCnt + " crcCnt : " + crcCnt + " lastRssi : " + lastRssi + " preRssi : " + preRssi + " delay : " + delay;
        Log.d(TAG, str);
    }
}
