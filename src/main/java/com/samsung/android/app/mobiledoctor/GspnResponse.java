/*
 * Wraps a JSON response and reads typed values from it, returning a default or null when the
 * object is null or a key is missing or unreadable.
 */
package com.samsung.android.app.mobiledoctor;

import org.json.JSONArray;
import org.json.JSONObject;

public class GspnResponse {
	private JSONObject mJsonResponse;

	public GspnResponse(JSONObject json) {
		this.mJsonResponse = json;
	}

	public boolean isSuccess() {
		String success = getStringValue("SUCCESS", null);
		// Only the exact string "true" counts. A missing key gives null and therefore false.
		return success != null && success.contentEquals("true");
	}

	public String getStringValue(String key, String defaultValue) {
		String jsonValue = defaultValue;
		try {
			if (this.mJsonResponse != null) {
				jsonValue = this.mJsonResponse.getString(key);
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so callers see the default value instead of an
			// exception.
			e.printStackTrace();
		}

		return jsonValue;
	}

	public JSONArray getJSONArrayValue(String key) {
		JSONArray jsonValue = null;
		try {
			if (this.mJsonResponse != null) {
				jsonValue = this.mJsonResponse.getJSONArray(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonValue;
	}
}
