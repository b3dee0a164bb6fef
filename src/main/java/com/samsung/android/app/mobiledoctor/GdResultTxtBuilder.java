package com.samsung.android.app.mobiledoctor;

import android.content.Context;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.core.GDBundle;

/**
 * One unit's result as it is uploaded: {"<diag code>":{"RESULT":..,"DETAIL":..,"RESULT_TXT":..}}
 * with the unit's GdResultTxt as JSON text, the extras the unit adds and, for a repair run,
 * REPAIR_MODE. toString() is that JSON; GdResultCertHubBuilder joins these into an array.
 */
public class GdResultTxtBuilder extends GDBundle {
    private static final String TAG = "GdResultTxtBuilder";
    private GdResultTxt mResultTxt;

    public GdResultTxtBuilder(Context context, String result, String diagCode, String detail, GdResultTxt resultTxt) {
        super(diagCode);
        putString("RESULT", result);
        putString("DETAIL", detail);
        mResultTxt = resultTxt;
    }

    public GdResultTxtBuilder addExtra(String key, String value) {
        putString(key, value);
        return this;
    }

    public void setRepairMode(boolean repairMode) {
        putBoolean("REPAIR_MODE", repairMode);
    }

    @Override
    public String toString() {
        try {
            // Taken now, so values the unit adds after building this one are kept.
            if (mResultTxt != null)
                putString("RESULT_TXT", mResultTxt.toString());
            return toJsonString();
        } catch (Exception e) {
            Log.e(TAG, "toString failed " + e.getMessage());
            return "{}";
        }
    }
}
