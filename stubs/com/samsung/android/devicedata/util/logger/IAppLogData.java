package com.samsung.android.devicedata.util.logger;

/**
 * Stand-in for the device-data client library's logger interface, which AppLogData implements.
 */
public interface IAppLogData {
    int v(String tag, String msg);

    int d(String tag, String msg);

    int i(String tag, String msg);

    int w(String tag, String msg);

    int e(String tag, String msg);
}
