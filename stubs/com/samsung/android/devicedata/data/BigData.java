package com.samsung.android.devicedata.data;

/**
 * Part of the replacement for the device-data client library (see DeviceData): one record that a
 * request returns.
 */
public class BigData {
}
