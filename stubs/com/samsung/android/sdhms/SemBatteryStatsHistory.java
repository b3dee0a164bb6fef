package com.samsung.android.sdhms;

/**
 * Stand-in for the firmware's battery event record that the maintenance-mode library builds from
 * its BATTERY_EVENT_HISTORY rows: one event type, its value and the time it was recorded.
 */
public class SemBatteryStatsHistory {
    private long mUpdatedTimestamp;
    private int mType;
    private int mValue;

    public long getUpdatedTimestamp() {
        return mUpdatedTimestamp;
    }

    public int getType() {
        return mType;
    }

    public int getValue() {
        return mValue;
    }

    public static class Builder {
        private final SemBatteryStatsHistory mHistory = new SemBatteryStatsHistory();

        public Builder updateTime(long time) {
            mHistory.mUpdatedTimestamp = time;
            return this;
        }

        public Builder eventType(int type) {
            mHistory.mType = type;
            return this;
        }

        public Builder eventValue(int value) {
            mHistory.mValue = value;
            return this;
        }

        public SemBatteryStatsHistory build() {
            return mHistory;
        }
    }
}
