/*
 * Holds one call record as raw strings, with getters that parse selected fields into numbers and
 * fall back to fixed defaults when a field is empty or unparsable. makeBundle copies the text
 * fields into a "SOUND_MUTE_CALL_INFO" GDBundle. Both makeBundle and toString work out the lost
 * ratio from total and lost at call time through getLostRatio.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable;

import com.samsung.android.app.mobiledoctor.core.GDBundle;

public class SoundMuteCallInfo {

    private static final String TAG = "GDBUDS_SoundMuteCallInfo";

    public String date = "";            // date
    public String lowestRssi = "";      // number
    public String avgRssi = "";
    public String total = "";           // number
    public String lost = "";            // number
    public int lostPercent = 0;

    /**
     * Returns -99 when lowestRssi is empty or not a float. Parse failures are printed as a stack
     * trace, not thrown.
     */
    public float getLowestRssi() {
        try {
            if (!"".equalsIgnoreCase(lowestRssi)) {
                return Float.parseFloat(lowestRssi);
            }
        } catch(NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -99;
    }

    /**
     * The percentage is truncated by the int cast, so total "40" and lost "3" give 7.5, then 7. It
     * returns 0 if either field is empty or unparsable. With total "0", a nonzero lost gives
     * Infinity, which the cast turns into Integer.MAX_VALUE, while lost "0" gives NaN, which casts
     * to 0.
     */
    public int getLostRatio() {
        try {
            if (!"".equalsIgnoreCase(total) && !"".equalsIgnoreCase(lost)) {
                float tot = Float.parseFloat(total);
                float los = Float.parseFloat(lost);

                return (int)((los / tot) * 100);
            }
        } catch(NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Uses Integer.parseInt, so "12.0" yields 0 here even though getLostRatio accepts it as a
     * float.
     */
    public int getTotal() {
        try {
            if (!"".equalsIgnoreCase(total)) {
                return Integer.parseInt(total);
            }
        } catch(NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    public GDBundle makeBundle() {
        GDBundle bundle = new GDBundle("SOUND_MUTE_CALL_INFO");
        bundle.putString("DATE", this.date);
        bundle.putString("LOWEST_RSSI", this.lowestRssi);
        bundle.putString("AVG_RSSI", this.avgRssi);
        bundle.putString("TOTAL", this.total);
        bundle.putString("LOST", this.lost);
        // LOST_RATIO is recomputed on every call, so it follows any change to total or lost.
        bundle.putInt("LOST_RATIO", getLostRatio());
        return bundle;
    }

    public String toString() {
        return "date : " + date + " lowestRssi : " + lowestRssi + " avgRssi : " + this.avgRssi + " total : " + total + " lost : " + lost + " ratio : " + getLostRatio();
    }
}
