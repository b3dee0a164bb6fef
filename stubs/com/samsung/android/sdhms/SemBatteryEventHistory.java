package com.samsung.android.sdhms;

/**
 * Stand-in for the firmware's battery event record: one event type, its value and the time it
 * was recorded.
 */
public class SemBatteryEventHistory {
    private final long mUpdatedTimestamp;
    private final int mType;
    private final int mValue;

    public SemBatteryEventHistory(long updatedTimestamp, int type, int value) {
        mUpdatedTimestamp = updatedTimestamp;
        mType = type;
        mValue = value;
    }

    public long getUpdatedTimestamp() {
        return mUpdatedTimestamp;
    }

    public int getType() {
        return mType;
    }

    public int getValue() {
        return mValue;
    }
}
