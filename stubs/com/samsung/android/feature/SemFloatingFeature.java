// Stand-in for the vendor firmware's floating feature table: it answers from the device file that the start
// writes for this JVM ($DEVICE_DIR/device.<pid>, lines "floating NAME=value" from -Dfloating.NAME=value), read
// on each call, so that each session sees its own inputs; a key not given reads false, 0, "" or the given default.
package com.samsung.android.feature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SemFloatingFeature {
    private static final SemFloatingFeature sInstance = new SemFloatingFeature();

    public static SemFloatingFeature getInstance() {
        return sInstance;
    }

    private static String get(String key) {
        try {
            for (String line : Files.readAllLines(Paths.get(String.valueOf(System.getenv("DEVICE_DIR")),
                    "device." + ProcessHandle.current().pid()))) {
                if (line.startsWith("floating " + key + "=")) return line.substring(key.length() + 10);
            }
        } catch (IOException e) {
            // No device file: no feature is set.
        }
        return null;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }
}
