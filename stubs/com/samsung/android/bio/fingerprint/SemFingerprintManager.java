// Stand-in for the vendor firmware's fingerprint manager: reports sensor type 0 (no vendor sensor type known).
package com.samsung.android.bio.fingerprint;

import android.content.Context;

public class SemFingerprintManager {
    public static SemFingerprintManager createInstance(Context context) {
        return new SemFingerprintManager();
    }

    public Characteristics getCharacteristics() {
        return new Characteristics();
    }

    public static class Characteristics {
        public int getSensorType() {
            return 0;
        }
    }
}
