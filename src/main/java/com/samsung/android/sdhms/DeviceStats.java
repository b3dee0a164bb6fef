/*
 * Holds battery usage totals for a time span: power, screen power, screen-on and screen-off time
 * and discharge, screen-on count, and time spent at high brightness and high refresh rate. One
 * constructor takes every value directly. The other copies one SemBatteryUsageStats, and addUsage
 * then folds further samples into the running sums.
 */
package com.samsung.android.sdhms;

class DeviceStats {
    long start;
    long end;
    double power;
    double screenPower;
    long screenOnTime;
    long screenOffTime;
    int screenOnDischarge;
    int screenOffDischarge;
    int screenOnCount;
    long screenHighBrightnessTime;
    long screenHighRefreshRateTime;

    /**
     * Assigns each argument to the field of the same name, in order.
     */
    DeviceStats(long start, long end, double power, double screenPower, long screenOnTime,
                long screenOffTime, int screenOnDischarge, int screenOffDischarge, int screenOnCount,
                long screenHighBrightnessTime, long screenHighRefreshRateTime) {
        this.start = start;
        this.end = end;
        this.power = power;
        this.screenPower = screenPower;
        this.screenOnTime = screenOnTime;
        this.screenOffTime = screenOffTime;
        this.screenOnDischarge = screenOnDischarge;
        this.screenOffDischarge = screenOffDischarge;
        this.screenOnCount = screenOnCount;
        this.screenHighBrightnessTime = screenHighBrightnessTime;
        this.screenHighRefreshRateTime = screenHighRefreshRateTime;
    }
    
    /**
     * Start and end come from the sample's own timestamps, so this record first covers exactly
     * that sample's span.
     */
    DeviceStats(SemBatteryUsageStats usage) {
        this.start = usage.getStartTimestamp();
        this.end = usage.getEndTimestamp();
        this.power = usage.getTotalPowerUsage();
        this.screenPower = usage.getScreenPowerUsage();
        this.screenOnTime = usage.getScreenOnTime();
        this.screenOffTime = usage.getScreenOffTime();
        this.screenOnDischarge = usage.getScreenOnDischarge();
        this.screenOffDischarge = usage.getScreenOffDischarge();
        this.screenOnCount = usage.getScreenOnCount();
        this.screenHighBrightnessTime = usage.getHighBrightnessTime();
        this.screenHighRefreshRateTime = usage.getHighRefreshRateTime();
    }

    /**
     * Adds every usage field of the sample but leaves start and end untouched, so a merged record
     * keeps the first sample's bounds; for example, power 1.5 plus a sample of 2.0 becomes 3.5.
     */
    void addUsage(SemBatteryUsageStats usage) {
        this.power += usage.getTotalPowerUsage();
        this.screenPower += usage.getScreenPowerUsage();
        this.screenOnTime += usage.getScreenOnTime();
        this.screenOffTime += usage.getScreenOffTime();
        this.screenOnDischarge += usage.getScreenOnDischarge();
        this.screenOffDischarge += usage.getScreenOffDischarge();
        this.screenOnCount += usage.getScreenOnCount();
        this.screenHighBrightnessTime += usage.getHighBrightnessTime();
        this.screenHighRefreshRateTime += usage.getHighRefreshRateTime();
    }
}
