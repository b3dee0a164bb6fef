package com.samsung.android.sdhms.MaintenanceModeBatteryStatsManager;

public final class BuildConfig {
    public static final String ARTIFACT_ID = "1.15.1";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.samsung.android.sdhms.MaintenanceModeBatteryStatsManager";
}
