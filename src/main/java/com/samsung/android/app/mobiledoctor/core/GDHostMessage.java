package com.samsung.android.app.mobiledoctor.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class GDHostMessage {
	/** JSON data contained in the bundle */
	private GDBundle mBundle;

	/** Hint value delivered with this message. */
	private int mHint;

	/** Binary data mapped with a string key accompanying this data. */
	private Map<String, byte[]> mBinaryData;

	/**
	 * Returns a short description of the GDHostMessage with its WHAT and hint values.
	 */
	public String toString()
	{
		try {
			String what = getWhat();
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append("GDHostMessage")
			.append(" what:" + (what == null ? "" : what))
			.append(" hint:" + mHint);
			
			return strBuilder.toString();
		} catch( Exception e) {
			// do nothing
		}
		
		return "GDHostMessage. ";
	}
	
	public GDHostMessage(String message, int hint, Map<String, byte[]> binaryData) {
		mBundle = GDBundle.parse("GdHostMessage", message);
		mHint = hint;
		mBinaryData = binaryData;
	}

	/**
	 * Get WHAT string from GDHostMessage.
	 * @return String object.
	 */
	public String getWhat() {
		return mBundle.getString("WHAT", null);
	}

	/**
	 * Returns the hint value delivered with this message.
	 * @return hint value
	 */
	public int getHint() {
		return mHint;
	}

	/** 
	 * Returns readable binary data mapped with a String key accompanying this data<br>
	 * If there are multiple binary data, this method returns those mapped by each String keys.<br>
	 * Binary data are optional.<br>
	 * It may return null or empty Map if the data doesn't have binary data.
	 * 
	 * @return Map of String, byte[]
	 */
	public Map<String, byte[]> getBinaryData() {
		return mBinaryData;
	}

	/**
	 * Get String value from within the GDHostBundle<br>
	 * @param key - String data key 
	 * @param defaultValue String value to return if key is not found from the Bundle.
	 * @return String object or defaultValue
	 */
	public String getString(String key, String defaultValue) {
		return mBundle.getString(key, defaultValue);
	}
	
	/** 
	 * Get boolean value from within the GDHostBundle<br>
	 * @param key - boolean data string key 
	 * @param defaultValue boolean value to return if key is not found from the Bundle.
	 * @return boolean value or defaultValue
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		String strValue = mBundle.getString(key, "");
		if (strValue.contentEquals("true")) {
			return true;
		} else if (strValue.contentEquals("false")) {
			return false;
		}				
		return mBundle.getBoolean(key, defaultValue);
	}
	
	/**
	 * Get integer value from within the GDHostBundle<br>
	 * @param key - int data string key 
	 * @param defaultValue int value to return if key is not found from the Bundle.
	 * @return integer value or defaultValue
	 */
	public int getInt(String key, int defaultValue) {
		String strValue = mBundle.getString(key, null);
		int value = mBundle.getInt(key, defaultValue);
		try {
			value = Integer.valueOf(strValue);
		} catch (Exception e) {}
		return value;
	}
	
	/**
	 * Get List object from within the GDHostBundle. <br>
	 * If the <b>key</b> is "SupportedFramework" and its value is "["Snap","Ordara"]",
	 * then ""Snap" is returned for ".get(0)" and "Ordara" is returned for ".get(1)". <br>
	 * @param key - String data key 
	 * @return List object that can be accessed with .get(index)
	 */
	public List<String> getList(String key) {
		String strValue = mBundle.getString(key, null);
		try {
			if (strValue == null)
				return mBundle.getStringArrayList(key);

			JSONArray ja = new JSONArray(strValue);
			int len = ja.length();
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < len; i++) {
				list.add((String) ja.get(i));
			}
			return list;
		} catch (Exception e) {
		}
		
		return null;
	}
	
	/** 
	 * Get another GDBundle value from the GD Bundle. <br>
	 * The string stored under <b>key</b> is parsed as a bundle named <b>subKey</b>.<br>
	 * @param key The <b>key</b> if from the original Bundle.
	 * @param subKey The <b>subKey</b> is used within the returned Bundle.
	 * @return Returns null if nothing is found in the JSON bundle.
	 */
	public GDBundle getBundle(String key, String subKey) {
		String strValue = mBundle.getString(key, null);
		try {
			if (strValue == null)
				return null;

			return GDBundle.parse(subKey, strValue);
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Returns List of GDBundle object retrieved from the JSON Bundle<br>
	 * 
	 * @param key The key of the original JSON Bundle.
	 * @param subKey The subKey is used within the returned Bundle.
	 * @return List of GDBundle retrieved from the original JSON Bundle. Each element within the list is another Bundle
	 */
	public List<GDBundle> getBundleList(String key, String subKey) {
		return getBundleList(key, subKey, false);
	}
	
	/**
	 * Returns List of GDBundle object retrieved from the JSON Bundle<br>
	 * 
	 * @param key The key of the original JSON Bundle.
	 * @param subKey The subKey is used within the returned Bundle. 
	 * @param sameContentCached Passed on to GDBundle.parse for each element.
	 * @return List of GDBundle, or null if the key is missing or parsing fails
	 */
	public List<GDBundle> getBundleList(String key, String subKey, boolean sameContentCached) {
		String strValue = mBundle.getString(key, null);
		List<GDBundle> bundleList = null;
		try {
			if (strValue == null)
				return null;

			JSONArray ja = new JSONArray(strValue);
			int len = ja.length();
			bundleList = new ArrayList<GDBundle>();
			for (int i = 0; i < len; i++) {
				GDBundle bundle = GDBundle.parse(subKey, (String) ja.get(i), sameContentCached);
				bundleList.add(bundle);
			}
		} catch (Exception e) {
			return null;
		}
		
		return bundleList;
	}
}
