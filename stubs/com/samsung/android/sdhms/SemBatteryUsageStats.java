/*
 * Holds one period's totals in final fields, while its nested entries are filled through Builders
 * that write into a single entry and return that same object from build, so a builder used again
 * after build changes the entry already handed out; an entry whose uid or drain type is never set
 * reports 0.
 */
package com.samsung.android.sdhms;

import java.util.List;

/**
 * Stand-in for the firmware's battery usage record of one period, as the maintenance-mode library
 * builds it from its database rows: device totals, with the usage of each app and of each system
 * consumer. A plain holder of what it is given; the screen-on count and the high brightness and
 * high refresh rate times are not among its constructor's values and read 0.
 */
public class SemBatteryUsageStats {
    private final long mStartTimestamp;
    private final long mEndTimestamp;
    private final double mTotalPowerUsage;
    private final double mScreenPowerUsage;
    private final long mScreenOnTime;
    private final long mScreenOffTime;
    private final int mScreenOnDischarge;
    private final int mScreenOffDischarge;
    private final List<AppDetailUsage> mAppDetailUsages;
    private final List<SysDetailUsage> mSysDetailUsages;

    public SemBatteryUsageStats(long startTimestamp, long endTimestamp, double totalPowerUsage,
                                double screenPowerUsage, long screenOnTime, long screenOffTime,
                                int screenOnDischarge, int screenOffDischarge,
                                List<AppDetailUsage> appDetailUsages, List<SysDetailUsage> sysDetailUsages) {
        mStartTimestamp = startTimestamp;
        mEndTimestamp = endTimestamp;
        mTotalPowerUsage = totalPowerUsage;
        mScreenPowerUsage = screenPowerUsage;
        mScreenOnTime = screenOnTime;
        mScreenOffTime = screenOffTime;
        mScreenOnDischarge = screenOnDischarge;
        mScreenOffDischarge = screenOffDischarge;
        mAppDetailUsages = appDetailUsages;
        mSysDetailUsages = sysDetailUsages;
    }

    public long getStartTimestamp() { return mStartTimestamp; }
    public long getEndTimestamp() { return mEndTimestamp; }
    public double getTotalPowerUsage() { return mTotalPowerUsage; }
    public double getScreenPowerUsage() { return mScreenPowerUsage; }
    public long getScreenOnTime() { return mScreenOnTime; }
    public long getScreenOffTime() { return mScreenOffTime; }
    public int getScreenOnDischarge() { return mScreenOnDischarge; }
    public int getScreenOffDischarge() { return mScreenOffDischarge; }
    public int getScreenOnCount() { return 0; }
    public long getHighBrightnessTime() { return 0; }
    public long getHighRefreshRateTime() { return 0; }
    public List<AppDetailUsage> getAppDetailUsages() { return mAppDetailUsages; }
    public List<SysDetailUsage> getSysDetailUsages() { return mSysDetailUsages; }

    /** One app's usage in the period; times in ms, data in bytes. */
    public static class AppDetailUsage {
        private int mUid;
        private double mPowerUsage;
        private double mScreenPowerUsage;
        private long mForegroundTime;
        private long mBackgroundTime;
        private long mCpuTime;
        private long mWakelockTime;
        private long mMobileDataUsage;
        private long mWifiDataUsage;
        private int mWakeAlarmCount;
        private long mGpsTime;
        private long mAudioTime;
        private long mMobileRadioActiveTime;
        private int mBluetoothScanCount;

        /** An entry for uid with no usage. */
        public AppDetailUsage(int uid) {
            mUid = uid;
        }

        public int getUid() { return mUid; }
        public double getPowerUsage() { return mPowerUsage; }
        public double getScreenPowerUsage() { return mScreenPowerUsage; }
        public long getForegroundTime() { return mForegroundTime; }
        public long getBackgroundTime() { return mBackgroundTime; }
        public long getCpuTime() { return mCpuTime; }
        public long getWakelockTime() { return mWakelockTime; }
        public long getMobileDataUsage() { return mMobileDataUsage; }
        public long getWifiDataUsage() { return mWifiDataUsage; }
        public int getWakeAlarmCount() { return mWakeAlarmCount; }
        public long getGpsTime() { return mGpsTime; }
        public long getAudioTime() { return mAudioTime; }
        public long getMobileRadioActiveTime() { return mMobileRadioActiveTime; }
        public int getBluetoothScanCount() { return mBluetoothScanCount; }

        public static class Builder {
            private final AppDetailUsage mUsage = new AppDetailUsage(0);

            public Builder uid(int uid) { mUsage.mUid = uid; return this; }
            public Builder power(double power) { mUsage.mPowerUsage = power; return this; }
            public Builder screenPower(double power) { mUsage.mScreenPowerUsage = power; return this; }
            public Builder fgTime(long time) { mUsage.mForegroundTime = time; return this; }
            public Builder bgTime(long time) { mUsage.mBackgroundTime = time; return this; }
            public Builder cpuTime(long time) { mUsage.mCpuTime = time; return this; }
            public Builder wakelockTime(long time) { mUsage.mWakelockTime = time; return this; }
            public Builder mobilePackets(long bytes) { mUsage.mMobileDataUsage = bytes; return this; }
            public Builder wifiPackets(long bytes) { mUsage.mWifiDataUsage = bytes; return this; }
            public Builder walarm(int count) { mUsage.mWakeAlarmCount = count; return this; }
            public Builder gpsTime(long time) { mUsage.mGpsTime = time; return this; }
            public Builder audioTime(long time) { mUsage.mAudioTime = time; return this; }
            public Builder mobileRadioActiveTime(long time) { mUsage.mMobileRadioActiveTime = time; return this; }
            public Builder bluetoothScanCount(int count) { mUsage.mBluetoothScanCount = count; return this; }

            public AppDetailUsage build() {
                return mUsage;
            }
        }
    }

    /** One system consumer's usage in the period (drain type as in the maintenance-mode manager). */
    public static class SysDetailUsage {
        private int mDrainType;
        private double mPowerUsage;
        private long mUsedTime;

        /** An entry for drainType with no usage. */
        public SysDetailUsage(int drainType) {
            mDrainType = drainType;
        }

        public int getDrainType() { return mDrainType; }
        public double getPowerUsage() { return mPowerUsage; }
        public long getUsedTime() { return mUsedTime; }

        public static class Builder {
            private final SysDetailUsage mUsage = new SysDetailUsage(0);

            public Builder drainType(int drainType) { mUsage.mDrainType = drainType; return this; }
            public Builder power(double power) { mUsage.mPowerUsage = power; return this; }
            public Builder usedTime(long time) { mUsage.mUsedTime = time; return this; }

            public SysDetailUsage build() {
                return mUsage;
            }
        }
    }
}
