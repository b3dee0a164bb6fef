package com.samsung.android.sdhms;

/**
 * Version of the battery-stats history schema that BatteryDatabase opens.
 */
class BatteryStatsCollector {
    static final int BATTERY_STATS_DATABASE_VERSION = 18;
}
