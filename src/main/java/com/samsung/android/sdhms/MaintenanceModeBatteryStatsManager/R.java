package com.samsung.android.sdhms.MaintenanceModeBatteryStatsManager;

public final class R {
    private R() {}
}
