/*
 * Assembles a result upload body. Parameter keys held by one instance become a JSON object, and
 * per-diagnostic result builders collected in a class-wide map become a JSON array text. setResult
 * fills the static map, clear() replaces it for a new run, and build() joins both parts. Because
 * mResult is static, every instance and the static buildParamData see the same results, while
 * parameter keys belong to a single instance.
 */
package com.samsung.android.app.mobiledoctor;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * @brief GdResult class making JSON format from GdParamKey list.
 */
public class GdResultCertHubBuilder {
    private static final String TAG = "GdResultBuilder";
    /**
     * A limit in characters: a longer parameter value is cut, and a longer result entry is
     * dropped.
     */
    private static final int MAX_VALUE_LENGTH = 10000;
    /**
     * Null until clear() or the first setResult is called. A later setResult with the same diag
     * code replaces the earlier entry.
     */
    private static HashMap<String, GdResultTxtBuilder> mResult = null;
    private JSONObject mParamKey = null;


    public GdResultCertHubBuilder() {
        mParamKey = new JSONObject();
    }

    /**
     * @brief clear Result
     */
    public static void clear() {
        // Replaces the map, so every earlier result is gone for all instances.
        mResult = new HashMap<>();
    }

    /**
     * @brief put Key param
     */
    public boolean putParamKey(String key, String value) {
        // Returns false on a null key or value, or when JSONObject.put throws; a repeated key
        // overwrites its earlier value.
        try {
            if (mParamKey == null) {
                Log.i(TAG, "mParamKey is null. created.");
                mParamKey = new JSONObject();
            }

            if (key == null || value == null) {
                Log.e(TAG, "key or value is null. key " + key + " value " + value);
                return false;
            }

            if (value.length() > MAX_VALUE_LENGTH) {
                Log.w(TAG, "ParamKey length is over max key=" + key);
                // For example, a 12000-character value keeps its first 9999 characters.
                value = value.substring(0, MAX_VALUE_LENGTH - 1);
            }
            value.replace("\r", "");
            value.replace("\n", "");
            value.replace("\0", "");

            // Control characters are stripped after the cut, so the stored value can end up
            // shorter still.
            value = value.replace("\b", "")
                    .replace("\f", "")
                    .replace("\n", "")
                    .replace("\r", "")
                    .replace("\t", "")
                    .replace("\0", "");

            Log.i(TAG, "putParamKey key=" + key + " value=" + value);
            mParamKey.put(key, value);
        } catch (Exception e) {
            Log.e(TAG, "Failed to add param key " + key + " value " + value);
            return false;
        }
        return true;
    }

    /**
     * @brief build Key param
     */
    public String buildParamKey() {
        if (mParamKey == null) {
            Log.e(TAG, "mParamKey is null");
            return "{}";
        }
        // org.json escapes '/' as '\/'; undoing that keeps paths and URLs as plain text in the
        // body.
        String ParamKeyStr = mParamKey.toString();
        ParamKeyStr = ParamKeyStr.replace("\\/", "/");
        ParamKeyStr = ParamKeyStr.replace("\\]", "]");
        return ParamKeyStr;
    }

    /**
     * @brief build result
     */
    public boolean setResult(String strDiagCode, GdResultTxtBuilder gdResultTxtBuilder) {
        // The map is created lazily, so setResult works without a prior clear(); null arguments
        // return false and store nothing.
        if (mResult == null) {
            Log.i(TAG, "mResult is null. created.");
            mResult = new HashMap<>();
        }

        if (strDiagCode == null || gdResultTxtBuilder == null) {
            Log.e(TAG, "Parameter is null diagCode " + strDiagCode + " result " + gdResultTxtBuilder);
            return false;
        }

        mResult.put(strDiagCode, gdResultTxtBuilder);
        return true;
    }

    /**
     * @brief build request body: {"ParamKey":{..param keys..},"ParamData":[..results..]}
     */
    public String build() {
        String paramData = buildParamData();
        // buildParamData returns "" only when no result was ever set, and that case still yields
        // "ParamData":[].
        return "{\"ParamKey\":" + buildParamKey() + ",\"ParamData\":" + (paramData.isEmpty() ? "[]" : paramData) + "}";
    }

    /**
     * @brief build result
     */
    public static String buildParamData() {
        if (mResult == null) {
            Log.e(TAG, "mResult is null");
            return "";
        }

        int index = 0;
        StringBuilder gdResultStringBuilder = new StringBuilder("[");

        // HashMap iteration order, so entries come out in no fixed order, not in the order they
        // were set.
        Set<Map.Entry<String, GdResultTxtBuilder>> set = mResult.entrySet();
        Iterator it = set.iterator();

        while (it.hasNext()) {
            Map.Entry<String, GdResultTxtBuilder> entry = (Map.Entry) it.next();
            String ParamKey = entry.getKey();
            String ParamData = entry.getValue().toString();

            //check Clip
            if (ParamData.length() > MAX_VALUE_LENGTH) {
                // A too-long entry is dropped whole rather than cut, and it does not advance
                // index.
                Log.e(TAG, "ParamData length is over max key=" + ParamKey + ". Ignored!");
                continue;
            }

            try {
                // index counts the entries already appended, so ", " goes only between entries;
                // for example, entries A and B give [A, B].
                if (index > 0) {
                    gdResultStringBuilder.append(", ");
                }
                gdResultStringBuilder.append(ParamData);
                Log.i(TAG, ParamData);

                //increase index
                ++index;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "failed to make GdResult String");
            }
        }
        gdResultStringBuilder.append("]");

        return gdResultStringBuilder.toString();
    }
}
