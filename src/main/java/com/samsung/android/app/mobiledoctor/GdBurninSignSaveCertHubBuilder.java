/*
 * Collects string parameters into a JSONObject and renders them as JSON text, capping each value's
 * length and removing control characters first. Call putParamKey once for each pair, then call
 * build.
 */
package com.samsung.android.app.mobiledoctor;

import android.util.Log;

import org.json.JSONObject;

public class GdBurninSignSaveCertHubBuilder
{
	// < Private Member >
	private JSONObject mParamKey;

	// < Static Value >
	private static final String TAG = "GdBurninSignBuilder";
	private static final int MAX_VALUE_LENGTH = 10*1000;

	// 생성자
	public GdBurninSignSaveCertHubBuilder()
	{
		mParamKey = new JSONObject();

	}

	/**
	 * Returns false for a null key or value, or when put throws. The length cap applies before
	 * stripping, so a 12000-character value keeps its first 9999 characters and may then shrink
	 * further.
	 */
	public boolean putParamKey(String key, String value)
	{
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
				value = value.substring(0, MAX_VALUE_LENGTH - 1);
			}
			
			value.replace("\r", "");
			value.replace("\n", "");
			value.replace("\0", "");

			// strip control characters before putting the value into the JSON object
			value = value.replace("\b", "");
			value = value.replace("\f", "");
			value = value.replace("\n", "");
			value = value.replace("\r", "");
			value = value.replace("\t", "");
			value = value.replace("\0", "");

			Log.i(TAG, "putParamKey key=" + key + " value=" + value);
			mParamKey.put(key, value);
		} catch (Exception e) {
			Log.e(TAG, "Failed to add param key " + key + " value " + value);
			return false;
		}
		return true;
	}

	private String buildParamKey()
	{
		// If the object is null, the result is "{}".
		String paramKey = "{}";
		if(mParamKey != null) {
			paramKey = mParamKey.toString();
			// Turns escaped sequences in the serialized text back, so {"u":"a\/b"} becomes
			// {"u":"a/b"}.
			paramKey = paramKey.replace("\\/", "/");
			paramKey = paramKey.replace("\\]", "]");
		} else {
			Log.e(TAG, "mParamKey is null");
		}
		return paramKey;
	}

	public String build()
	{
		return buildParamKey();
	}
}
