/*
 * Holds one uid's battery usage figures for a window from start to end: power, screen power,
 * foreground, background, CPU and wakelock time, mobile and Wi-Fi data, wakeup alarms, GPS, audio
 * and mobile radio time, and Bluetooth scans. It is filled either from raw values or from a
 * SemBatteryUsageStats.AppDetailUsage, and addUsage then sums further details into it. Fields are
 * package-private and mutable.
 */
package com.samsung.android.sdhms;

class AppStats {
    /**
     * Takes the raw figures in field order; power_screen, fgt, bgt, cpu, wl, mobile, wifi, wakeup,
     * gps, audio, mobileradio and bt map to screenPower through bluetoothScanCount.
     */
    AppStats(long start, long end, int uid, double power,
             double power_screen, long fgt, long bgt,
             long cpu, long wl, long mobile,
             long wifi, int wakeup, long gps,
             long audio, long mobileradio, int bt) {
        this.start = start;
        this.end = end;
        this.uid = uid;
        this.power = power;
        this.screenPower = power_screen;
        this.fgTime = fgt;
        this.bgTime = bgt;
        this.cpuTime = cpu;
        this.wakelockTime = wl;

        this.mobilePacket = mobile;
        this.wifiPacket = wifi;
        this.wakeupAlarm = wakeup;

        this.gpsTime = gps;
        this.audioTime = audio;
        this.mobileActiveTime = mobileradio;

        this.bluetoothScanCount = bt;
    }

    /**
     * Takes the window from the arguments and every figure, uid included, from detail.
     */
    AppStats(long start, long end, SemBatteryUsageStats.AppDetailUsage detail) {
        this.start = start;
        this.end = end;

        this.uid = detail.getUid();
        this.power = detail.getPowerUsage();
        this.screenPower = detail.getScreenPowerUsage();
        this.fgTime = detail.getForegroundTime();
        this.bgTime = detail.getBackgroundTime();
        this.cpuTime = detail.getCpuTime();
        this.wakelockTime = detail.getWakelockTime();

        this.mobilePacket = detail.getMobileDataUsage();
        this.wifiPacket = detail.getWifiDataUsage();
        this.wakeupAlarm = detail.getWakeAlarmCount();

        this.gpsTime = detail.getGpsTime();
        this.audioTime = detail.getAudioTime();
        this.mobileActiveTime = detail.getMobileRadioActiveTime();

        this.bluetoothScanCount = detail.getBluetoothScanCount();
    }

    /**
     * Adds each figure of detail onto the running totals, e.g. power 1.5 plus 0.5 gives 2.0; start
     * and end are left unchanged.
     */
    void addUsage(SemBatteryUsageStats.AppDetailUsage detail) {
        // A detail for another uid is dropped silently, so the totals never mix apps.
        if (this.uid != detail.getUid()) {
            return;
        }

        this.power += detail.getPowerUsage();
        this.screenPower += detail.getScreenPowerUsage();
        this.fgTime += detail.getForegroundTime();
        this.bgTime += detail.getBackgroundTime();
        this.cpuTime += detail.getCpuTime();
        this.wakelockTime += detail.getWakelockTime();

        this.mobilePacket += detail.getMobileDataUsage();
        this.wifiPacket += detail.getWifiDataUsage();
        this.wakeupAlarm += detail.getWakeAlarmCount();

        this.gpsTime += detail.getGpsTime();
        this.audioTime += detail.getAudioTime();
        this.mobileActiveTime += detail.getMobileRadioActiveTime();

        this.bluetoothScanCount += detail.getBluetoothScanCount();
    }

    long start;

    long end;

    int uid;
    double power;
    double screenPower;

    long fgTime;
    long bgTime;
    long cpuTime;
    long wakelockTime;

    long mobilePacket;
    long wifiPacket;
    int wakeupAlarm;

    long gpsTime;
    long audioTime;
    long mobileActiveTime;

    int bluetoothScanCount;
}
