/*
 * Holds one system drain row: a period's start and end timestamps, a drain type, the power
 * consumed and the time used. addUsage adds a SysDetailUsage's power and time only when its drain
 * type equals this row's type, and it ignores a usage of any other type.
 */
package com.samsung.android.sdhms;

class SysStats {
    long start = 0;

    long end = 0;

    int type = 0;

    double power = 0;

    long time = 0;

    SysStats(long start, long end, int type, double power, long time) {
        this.start = start;
        this.end = end;
        this.type = type;
        this.power = power;
        this.time = time;
    }

    SysStats(long start, long end, SemBatteryUsageStats.SysDetailUsage sysUsage) {
        this.start = start;
        this.end = end;
        this.type = sysUsage.getDrainType();
        this.power = sysUsage.getPowerUsage();
        this.time = sysUsage.getUsedTime();
    }

    void addUsage(SemBatteryUsageStats.SysDetailUsage usage) {
        if(this.type != usage.getDrainType()) return;
        this.power += usage.getPowerUsage();
        this.time += usage.getUsedTime();
    }
}
