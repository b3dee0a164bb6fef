/*
 * Maps each diag code to its latest result in a ConcurrentHashMap, so a repeated setResult
 * overwrites the earlier one. Counts therefore include each code once, with its last result.
 * Unknown codes read as NOT_FINISHED.
 */
package com.samsung.android.app.mobiledoctor.common;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResultCounter {
    private static String TAG = "ResultCounter";

    private String mTagName = "";
    private Map<String, Defines.ResultType> mResult;

    public ResultCounter(String tagName) {
        if (tagName != null)
            mTagName = tagName;

        mResult = new ConcurrentHashMap<>();
    }

    public void setResult(String diagCode, Defines.ResultType result) {
        // ConcurrentHashMap rejects null keys and values, so such calls are logged and dropped
        // instead of throwing.
        if (diagCode == null || result == null) {
            Log.e(TAG, "ResultCount parameter is null. Ignored");
            return;
        }
        mResult.put(diagCode, result);
        Log.i(TAG, "total count diagResult tagName=" + mTagName + " id = " + diagCode + ", result = " + result);
    }

    public int getAllResultCount() {
        return mResult.size();
    }

    /**
     * Compares by identity. With {A: PASS, B: FAIL, C: PASS}, getCount(PASS) returns 2, and the
     * result is 0 for null.
     */
    public int getCount(Defines.ResultType type) {
        int allCount = 0;
        for (Defines.ResultType result : mResult.values()) {
            if (result == type)
                allCount++;
        }
        return allCount;
    }

    public Defines.ResultType getResult(String diagCode) {
        if (diagCode == null)
            return Defines.ResultType.NOT_FINISHED;

        Defines.ResultType result = mResult.get(diagCode);
        if (result == null)
            return Defines.ResultType.NOT_FINISHED;
        else
            return result;
    }

    /**
     * Unlike getResult, an absent or null code gives false rather than NOT_FINISHED.
     */
    public boolean hasResult(String diagCode) {
        if (diagCode == null)
            return false;

        return (mResult.get(diagCode) != null);
    }

    public void printAllResultDebug() {
        Log.i(TAG, "PRINT_ALL_RESULT************");
        for (Map.Entry<String, Defines.ResultType> res : mResult.entrySet()) {
            Log.i(TAG, "diagCode=" + res.getKey() + " [" + res.getValue() + "]");
        }

        Log.i(TAG, "****************************");
    }
}
