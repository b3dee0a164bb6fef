package com.samsung.android.devicedata.result;

/**
 * Part of the replacement for the device-data client library (see DeviceData): receives a
 * request's outcome.
 */
public interface ResultHandler {
    void onSuccess(Result result);

    void onFail(Result result);
}
