// Stand-in for the vendor firmware's floating feature table: no feature is set, so every key reads false, 0, "" or the given default.
package com.samsung.android.feature;

public class SemFloatingFeature {
    private static final SemFloatingFeature sInstance = new SemFloatingFeature();

    public static SemFloatingFeature getInstance() {
        return sInstance;
    }

    public boolean getBoolean(String key) {
        return false;
    }

    public int getInt(String key) {
        return 0;
    }

    public int getInt(String key, int defaultValue) {
        return defaultValue;
    }

    public String getString(String key) {
        return "";
    }

    public String getString(String key, String defaultValue) {
        return defaultValue;
    }
}
