/*
 * Builds the reply to a request: a result code plus an optional message and hint, serialized as a
 * "default" JSON object that ServerChannel writes back with a length prefix.
 */
package com.samsung.android.app.mobiledoctor.core;

import org.json.JSONException;
import org.json.JSONObject;

public class GDRequestResponse {

	private final static String TAG = "GDRequestResponse";
	
	private int mResult;
	private String mResultMessage;
	private int mHint;
	
	public GDRequestResponse(int result) {
		mResult = result;
		mResultMessage = "";
		mHint = 0;
	}
	
	public void setResultMessage(String message) {
		mResultMessage = message;
	}
	
	public void setHint(int hint) {
		mHint = hint;
	}
	
	/**
	 * Failures are printed and rethrown as a generic Exception, never returned as null.
	 */
	public String ToJsonString() throws Exception {
		try {
			JSONObject jo = new JSONObject();
			try {
				JSONObject joDefault = new JSONObject(); 
				joDefault.put("Result", mResult);
				joDefault.put("ResultMessage", mResultMessage); 
				joDefault.put("Hint", mHint);
				jo.put("default", joDefault);
			} catch (JSONException e) {
				throw e;
			}
			return jo.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		throw new Exception("Fail to create Json request message");
	}
}
