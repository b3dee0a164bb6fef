package com.samsung.android.devicedata.result;

import java.util.List;

/**
 * Part of the replacement for the device-data client library (see DeviceData): a request's
 * outcome code and the records it returned (null on failure).
 */
public class Result {
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAIL = -1;

    private final int mResultCode;
    private final List mResultData;

    public Result(int resultCode, List resultData) {
        mResultCode = resultCode;
        mResultData = resultData;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public List getResultData() {
        return mResultData;
    }
}
