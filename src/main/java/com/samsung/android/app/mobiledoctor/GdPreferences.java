package com.samsung.android.app.mobiledoctor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.utils.GdSecureLog;

/**
 * @brief To process SharedPreference
 */
public final class GdPreferences {
    /**
     * Every value lives in the one "default" preferences file, opened with MODE_PRIVATE.
     */
    private static final String TAG = "GdPreferences";
    // key = {"default"}
    private static final String DEFAULT_CATEGORY_NAME = "default";

    /**
     * @brief To get Preference key value.
     * @param context context
     * @param key key to get
     * @param defaultValue default value
     * @return value of the key
     */
    public static String get(Context context, String key, String defaultValue) {
        // Returns defaultValue when context is null or the key is absent. getString throws
        // ClassCastException if the key holds a non-string value.
        String result = defaultValue;
        if (context == null) {
            Log.e(TAG, "get() - context is null");
            return result;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEFAULT_CATEGORY_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            result = sharedPreferences.getString(key, defaultValue);
        }
        return result;
    }

    /**
     * @brief store SharedPreference.
     * @param context context
     * @param key key to write
     * @param value value to write
     */
    public static void set(Context context, String key, String value) {
        if (context == null) {
            Log.e(TAG, "set() - context is null");
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEFAULT_CATEGORY_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // The value is written to the log through GdSecureLog.
                GdSecureLog.log(TAG, "set() - key=" + key + " value=" + value);
                editor.putString(key, value);
                // apply() updates memory at once and writes to disk later, so a get right after
                // sees the new value.
                editor.apply();
            }
        }
    }

    /**
     * @brief clear stored values
     * @param context context
     */
    public static void clearDefault(Context context) {
        if (context == null) {
            Log.e(TAG, "clearDefault() - context is null");
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEFAULT_CATEGORY_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Removes every key in the "default" file, not only those written through set().
                editor.clear();
                editor.apply();
            }
        }
    }

}
