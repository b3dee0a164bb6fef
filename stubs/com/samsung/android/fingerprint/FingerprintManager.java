// Stand-in for the vendor firmware's legacy fingerprint manager: a stock platform has none, so getInstance gives null.
package com.samsung.android.fingerprint;

import android.content.Context;

public class FingerprintManager {
    public static FingerprintManager getInstance(Context context, int provider) {
        return null;
    }

    public boolean isSensorReady() {
        return false;
    }
}
