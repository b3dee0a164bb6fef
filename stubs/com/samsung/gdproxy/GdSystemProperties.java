// Stand-in for the vendor's system property proxy: hands every call to the platform's android.os.SystemProperties.
package com.samsung.gdproxy;

import android.os.SystemProperties;

public class GdSystemProperties {
    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }

    public static void set(String key, String val) {
        SystemProperties.set(key, val);
    }
}
