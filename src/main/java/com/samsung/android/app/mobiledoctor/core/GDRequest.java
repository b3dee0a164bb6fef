/*
 * Parses a JSON request whose "default" object carries call type, message body, sender, receiver
 * and an optional hint. Each instance takes an id from a static counter shared by all GDRequest
 * objects. The call type decides whether ServerChannel answers the request inline or queues it.
 */
package com.samsung.android.app.mobiledoctor.core;

import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class GDRequest {
	
	private final static String TAG = "GDRequest";
	
	/**
	 * "Sync" is answered inline and "Prio" is queued at the front. Anything else, including the
	 * empty default, is queued normally.
	 */
	public boolean isSync() {
		return (mCallType.contentEquals("Sync"));
	}
	
	public boolean isPriority() {
		return (mCallType.contentEquals("Prio"));
	}
		
	private long mId;
	private static long mIdCount = 0;
	private static Object mLock = new Object();

	private void setId() {
		synchronized(mLock) {
			mIdCount++;
			mId = mIdCount;
		}
	}
	
	public long getId() {
		return mId;
	}
	
	public GDRequest() {
		setId();
	}
	
	public Map<String, byte []> mBinaryData;
	
	public int mHint = 0;
	public String mCallType = "";
	public String mMessageBody = "";
	public String mSendorName = "";
	public String mReceiverName = "";

	/**
	 * A missing string key makes getString throw, and the exception is rethrown. A missing Hint
	 * keeps the current value.
	 */
	public void parse(String jsonString) throws Exception {
		try {
			JSONObject jo = new JSONObject(jsonString);
			JSONObject joDefault = jo.getJSONObject("default");
			if( null == joDefault) {
				Log.e(TAG, "FAIL to get the default section");
				return;
			}
			mCallType = joDefault.getString("CallType");
			mMessageBody = joDefault.getString("MessageBody");
			mSendorName = joDefault.getString("SenderName");
			mReceiverName = joDefault.getString("ReceiverName");
			mHint = joDefault.optInt("Hint", mHint);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
}
