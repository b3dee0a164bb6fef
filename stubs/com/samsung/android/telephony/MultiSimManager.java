// Stand-in for the vendor firmware's multi-SIM helper: no subscriber id is known.
package com.samsung.android.telephony;

public class MultiSimManager {
    public static String getSubscriberId(int slot) {
        return null;
    }
}
