package com.samsung.android.devicedata.data;

/**
 * Part of the replacement for the device-data client library (see DeviceData): one quality-agent
 * record, its text as the agent stored it.
 */
public class DeviceQualityData extends BigData {
    private final String mData;

    public DeviceQualityData(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }
}
