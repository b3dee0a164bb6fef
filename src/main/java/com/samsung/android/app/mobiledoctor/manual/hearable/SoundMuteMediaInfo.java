/*
 * A media-side record that holds the same seven link fields as SoundMuteInfo plus four status
 * strings, all kept as raw text. Getters parse single fields on demand and swallow parse errors.
 * The fallbacks differ by field: lastRssi gives 999, the HEC and CRC counts give -1, and delay
 * gives 0. makeBundle exports every field unparsed into a "SOUND_MUTE_MEDIA_INFO" GDBundle, and
 * toString prints the same raw strings.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable;

import com.samsung.android.app.mobiledoctor.core.GDBundle;

public class SoundMuteMediaInfo {

    private static final String TAG = "GDBUDS_SoundMuteMediaInfo";

    public String date = "";            // date
    public String btAddress = "";       // String
    public String hecCnt = "";          // number
    public String crcCnt = "";          // number
    public String lastRssi = "";        // number
    public String preRssi = "";
    public String delay = "";           // number

    public String leftBudsStatus = "";
    public String rightBudsStatus = "";
    public String retransmission = "";
    public String rxPoll = "";

    /**
     * The fallback here is 999, unlike the -99 of the other two record classes, so callers
     * comparing across classes must check which default applies.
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

        return 999;
    }

    /**
     * Integer.decode accepts a sign and either decimal, hex with "0x" or "#", or octal with a
     * leading 0. So "0x1A" gives 26 and "010" gives 8, while "08" fails and gives -1. An empty
     * hecCnt also gives -1.
     */
    public int getHec() {
        try {
            if (!"".equalsIgnoreCase(hecCnt)) {
                return Integer.decode(hecCnt);
            }
        } catch(NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }

    /**
     * The same decoding rules as getHec, applied to crcCnt, with -1 on empty or invalid text.
     */
    public int getCrc() {
        try {
            if (!"".equalsIgnoreCase(crcCnt)) {
                return Integer.decode(crcCnt);
            }
        } catch(NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }

    /**
     * Returns 0 for an empty or bad delay, the same as a genuine zero.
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
        GDBundle bundle = new GDBundle("SOUND_MUTE_MEDIA_INFO");
        bundle.putString("DATE", this.date);
        bundle.putString("BT_ADDRESS", this.btAddress);
        bundle.putString("HEC_CNT", this.hecCnt);
        bundle.putString("CRC_CNT", this.crcCnt);
        bundle.putString("LAST_RSSI", this.lastRssi);
        // The previous RSSI is exported under "PREV_RSSI", matching the key used by SoundMuteInfo.
        bundle.putString("PREV_RSSI", this.preRssi);
        bundle.putString("DELAY", this.delay);
        bundle.putString("LEFT_BUDS_STATUS", this.leftBudsStatus);
        bundle.putString("RIGHT_BUDS_STATUS", this.rightBudsStatus);
        bundle.putString("RETRANSMISSION", this.retransmission);
        bundle.putString("RX_POLL", this.rxPoll);
        return bundle;
    }

    public String toString() {
        return "date : " + date + " btAddress : " + btAddress + " hecCnt : " + hecCnt + " crcCnt : " + crcCnt + " lastRssi : " + lastRssi + " preRssi : " + preRssi + " delay : " + delay + " leftBudsStatus : " + leftBudsStatus + " rightBudsStatus : " + rightBudsStatus + " retransmission : " + retransmission+ " rxPoll : " + rxPoll;
    }
}
