/*
 * Builds an outgoing notification: a static counter gives each instance a unique, increasing id,
 * and toJsonString wraps message, hint, sender and receiver in a "default" JSON object. Binary
 * data is kept alongside the notification but is not part of the JSON.
 */
package com.samsung.android.app.mobiledoctor.core;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GDNotification {

 	private static final String TAG = "GDNotification";

	/**
	 * NotificationHandler treats this Message.what value as a heartbeat. It treats every other
	 * value as a normal message and retries it on failure.
	 */
	public final static int NOTI_TYPE_HEART_BEAT = 1;
	public final static int NOTI_TYPE_NORMAL_MESSAGE = 1000;

	private long mId;
	private static long mIdCount = 0;
	private static Object mLock = new Object();

	private int mHint = 0;
	private String mMessage = "";
	private String mSenderName = "";
	private String mReceiverName = "";
	private Map<String, byte []> mBinaryData;

	/**
	 * Ids start at 1. The static lock stops two instances built on different threads from getting
	 * the same id.
	 */
	private void setId() {
		synchronized(mLock) {
			mIdCount++;
			mId = mIdCount;
		}
	}
	
	public GDNotification() {
		setId();
	}
	
	public GDNotification(String message) {
		setId();
		mMessage = message;
	}

	public long getId() {
		return mId;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public void setMessage(String message) {
		mMessage = message;
	}
	
	public void setHint(int hint) {
		mHint = hint;
	}
	
	public void setSenderName(String name) {
		mSenderName = name;
	}
	
	public void setReceiverName(String name) {
		mReceiverName = name;
	}
	
	public void setBinaryData( Map<String, byte []> binaryData) {
		mBinaryData = binaryData;
	}
	
	public Map<String, byte []> getBinaryData() {
		return mBinaryData;
	}
	
	/**
	 * Any failure is printed and turned into a generic Exception, so this method never returns
	 * null.
	 */
	public String toJsonString() throws Exception {
		try {
			JSONObject jo = new JSONObject();
			try {
				JSONObject joDefault = new JSONObject(); 
				joDefault.put("MessageBody", mMessage);
				joDefault.put("Hint", mHint);
				joDefault.put("SenderName", mSenderName);
				joDefault.put("ReceiverName", mReceiverName);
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
