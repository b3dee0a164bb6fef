/*
 * Holds a peer's reply to a notification, read from the "Result", "ResultMessage" and "Hint"
 * fields of its "default" object.
 */
package com.samsung.android.app.mobiledoctor.core;

import android.util.Log;

import org.json.JSONObject;

public class GDNotificationResponse {

	private static final String TAG = "GDNotificationResponse";
	
	/**
	 * Stays -1 unless parse reads "Result". NotificationHandler counts only 0 as success.
	 */
	private int mResult = -1;
	private String mResultMessage = "";
	private int mHint = 0;
	
	public String getResultMessage() {
		return mResultMessage;
	}
	
	public int getResult() {
		return mResult;
	}
	
	public int getHint() {
		return mHint;
	}
	
	public GDNotificationResponse() {
	}
	
	/**
	 * Errors are printed and swallowed. Fields read before a failure keep their new values.
	 */
	public void parse(String jsonString) throws Exception {
		try {
			JSONObject jo = new JSONObject(jsonString);
			JSONObject joDefault = jo.getJSONObject("default"); 
			if( null == joDefault) {
				Log.e(TAG, "FAIL to get the default section");
				return;
			}
			mResult = joDefault.getInt("Result");
			mResultMessage = joDefault.getString("ResultMessage");
			mHint = joDefault.getInt("Hint");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
