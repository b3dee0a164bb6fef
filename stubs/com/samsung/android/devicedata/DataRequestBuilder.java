package com.samsung.android.devicedata;

import com.samsung.android.devicedata.result.ResultHandler;

/**
 * Part of the replacement for the device-data client library (see DeviceData): collects what
 * DeviceData.requestData asks for.
 */
public class DataRequestBuilder {
    private String mModule;
    private int mMode;
    private ResultHandler mHandler;

    public DataRequestBuilder setModule(String module) {
        mModule = module;
        return this;
    }

    public DataRequestBuilder setMode(int mode) {
        mMode = mode;
        return this;
    }

    public DataRequestBuilder setResultHandler(ResultHandler handler) {
        mHandler = handler;
        return this;
    }

    public DataRequest build() {
        return new DataRequest(mModule, mMode, mHandler);
    }

    /** One request: the module, its mode (0 unless set) and the handler of its result. */
    public static class DataRequest {
        final String module;
        final int mode;
        final ResultHandler handler;

        DataRequest(String module, int mode, ResultHandler handler) {
            this.module = module;
            this.mode = mode;
            this.handler = handler;
        }
    }
}
