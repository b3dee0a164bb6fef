package com.samsung.android.devicedata;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.samsung.android.devicedata.data.BigData;
import com.samsung.android.devicedata.data.DeviceQualityData;
import com.samsung.android.devicedata.result.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for the device-data client library (which can't be had). It reads
 * the requested module's records from the quality agent's data provider, the one the app itself
 * reads for data ("data" column), with the module and mode passed as query parameters, and hands
 * them to the request's handler: onSuccess with one DeviceQualityData per row, or onFail with
 * RESULT_FAIL when the agent's provider does not answer.
 */
public class DeviceData {
    private static final String TAG = "DeviceData";
    static final String DATA_URI = "content://com.samsung.android.dqagent.csprovider/getdata";

    private final Context mContext;

    private DeviceData(Context context) {
        mContext = context;
    }

    public static DeviceData getDeviceData(Context context) {
        return new DeviceData(context);
    }

    public void requestData(DataRequestBuilder.DataRequest request) {
        Uri uri = Uri.parse(DATA_URI).buildUpon()
                .appendQueryParameter("module", request.module)
                .appendQueryParameter("mode", String.valueOf(request.mode)).build();
        List<BigData> data = new ArrayList<>();
        try (Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor == null) {
                Log.i(TAG, "no provider for " + uri);
                request.handler.onFail(new Result(Result.RESULT_FAIL, null));
                return;
            }
            int column = cursor.getColumnIndexOrThrow("data");
            while (cursor.moveToNext()) {
                data.add(new DeviceQualityData(cursor.getString(column)));
            }
        }
        request.handler.onSuccess(new Result(Result.RESULT_OK, data));
    }
}
