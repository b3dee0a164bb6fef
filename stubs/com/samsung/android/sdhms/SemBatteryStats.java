/*
 * Keeps one period's battery totals and the per-app and per-system usage lists in final fields set
 * once by the constructor; the lists are stored as the caller passed them, not copied, so later
 * changes to those lists show through the getters.
 */
package com.samsung.android.sdhms;

import java.util.List;

/**
 * Stand-in for the firmware's battery usage record of one period: device totals, with the usage
 * of each app and of each system consumer. A plain holder of what it is given.
 */
public class SemBatteryStats {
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

    public SemBatteryStats(long startTimestamp, long endTimestamp, double totalPowerUsage,
                           double screenPowerUsage, long screenOnTime, long screenOffTime,
                           int screenOnDischarge, int screenOffDischarge, List<AppDetailUsage> appDetailUsages,
                           List<SysDetailUsage> sysDetailUsages) {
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
    public List<AppDetailUsage> getAppDetailUsages() { return mAppDetailUsages; }
    public List<SysDetailUsage> getSysDetailUsages() { return mSysDetailUsages; }

    /** One app's usage in the period; times in ms, data in bytes. */
    public static class AppDetailUsage {
        private final int mUid;
        private final double mPowerUsage;
        private final double mScreenPowerUsage;
        private final long mForegroundTime;
        private final long mBackgroundTime;
        private final long mCpuTime;
        private final long mWakelockTime;
        private final long mMobileDataUsage;
        private final long mWifiDataUsage;
        private final int mWakeAlarmCount;
        private final long mGpsTime;
        private final long mAudioTime;
        private final long mMobileRadioActiveTime;

        public AppDetailUsage(int uid, double powerUsage, double screenPowerUsage, long foregroundTime,
                              long backgroundTime, long cpuTime, long wakelockTime, long mobileDataUsage,
                              long wifiDataUsage, int wakeAlarmCount, long gpsTime, long audioTime,
                              long mobileRadioActiveTime) {
            mUid = uid;
            mPowerUsage = powerUsage;
            mScreenPowerUsage = screenPowerUsage;
            mForegroundTime = foregroundTime;
            mBackgroundTime = backgroundTime;
            mCpuTime = cpuTime;
            mWakelockTime = wakelockTime;
            mMobileDataUsage = mobileDataUsage;
            mWifiDataUsage = wifiDataUsage;
            mWakeAlarmCount = wakeAlarmCount;
            mGpsTime = gpsTime;
            mAudioTime = audioTime;
            mMobileRadioActiveTime = mobileRadioActiveTime;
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
    }

    /** One system consumer's usage in the period (drain type as in the maintenance-mode manager). */
    public static class SysDetailUsage {
        private final int mDrainType;
        private final double mPowerUsage;
        private final long mUsedTime;

        public SysDetailUsage(int drainType, double powerUsage, long usedTime) {
            mDrainType = drainType;
            mPowerUsage = powerUsage;
            mUsedTime = usedTime;
        }

        public int getDrainType() { return mDrainType; }
        public double getPowerUsage() { return mPowerUsage; }
        public long getUsedTime() { return mUsedTime; }
    }
}
