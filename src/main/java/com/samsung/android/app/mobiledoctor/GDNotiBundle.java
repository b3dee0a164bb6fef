/*
 * Builds a notification payload that turns every typed value into a string inside one GDBundle.
 * Byte arrays, a priority flag and an int hint are kept in separate fields outside that bundle.
 * Setters return this so calls can be chained. toJsonString serializes only the GDBundle part, so
 * whoever sends the payload must also read getBinaryBundle, getHint and isPriority. WHAT and
 * MESSAGE are ordinary keys in the same bundle, so putString with either key replaces them.
 */
package com.samsung.android.app.mobiledoctor;

import com.samsung.android.app.mobiledoctor.core.GDBundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class GDNotiBundle {
	private GDBundle mBundle = new GDBundle("GDNotiBundle");
	private int mHint;
	private Map<String, byte[]> mBinaryBundle;
	private boolean isPrio;

	public GDNotiBundle() {
		this("");
	}

	public GDNotiBundle(String what) {
		this(what, "");
	}

	/**
	 * Both WHAT and MESSAGE are always written; the shorter constructors write them as empty
	 * strings.
	 */
	public GDNotiBundle(String what, String message) {
		setWhat(what);
		setMessage(message);
		mBinaryBundle = new HashMap<>();
		isPrio = false;
	}

	public GDNotiBundle setPriority() {
		isPrio = true;
		return this;
	}

	public boolean isPriority() {
		return isPrio;
	}

	/**
	 * A null key or value is dropped without notice, and a repeated key replaces the earlier
	 * array.
	 */
	public GDNotiBundle putByteArray(String key, byte[] value) {
		if (key == null || value == null) {
			return this;
		}

		mBinaryBundle.put(key, value);

		return this;
	}

	public GDNotiBundle putInt(String key, int value) {
		String strValue = String.valueOf(value);
		putString(key, strValue);
		return this;
	}

	/**
	 * String.valueOf writes 2.5 as "2.5" and 3.0 as "3.0", so readers must parse the text back
	 * into a number.
	 */
	public GDNotiBundle putDouble(String key, double value) {
		String strValue = String.valueOf(value);
		putString(key, strValue);
		return this;
	}

	public GDNotiBundle putLong(String key, long value) {
		String strValue = String.valueOf(value);
		putString(key, strValue);
		return this;
	}

	public GDNotiBundle putBoolean(String key, boolean value) {
		final String TRUE = "true";
		final String FALSE = "false";

		if (value)
			putString(key, TRUE);
		else
			putString(key, FALSE);
		return this;
	}

	public GDNotiBundle setWhat(String what) {
		mBundle.putString("WHAT", what);
		return this;
	}

	public GDNotiBundle setMessage(String message) {
		mBundle.putString("MESSAGE", message);
		return this;
	}

	public GDNotiBundle putString(String key, String value) {
		mBundle.putString(key, value);
		return this;
	}

	public GDNotiBundle setHint(int hint) {
		mHint = hint;
		return this;
	}

	/**
	 * The list is iterated directly, so it must be non-null; a list of a and b is stored as the
	 * text ["a","b"].
	 */
	public GDNotiBundle putList(String key, List<String> list) {
		JSONArray jsonArray = new JSONArray();
		for (String string : list) {
			jsonArray.put(string);
		}
		mBundle.putString(key, jsonArray.toString());
		return this;
	}

	public GDNotiBundle putList(String key, String[] list) {
		if (list != null) {
			JSONArray jsonArray = new JSONArray();
			for (String string : list) {
				jsonArray.put(string);
			}
			mBundle.putString(key, jsonArray.toString());
		}
		return this;
	}

	/**
	 * If serialization throws, an empty string is stored under the key instead.
	 */
	public GDNotiBundle putBundle(String key, GDBundle gdBundle) {
		String buffer = "";
		try {
			buffer = gdBundle.toJsonString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mBundle.putString(key, buffer);
		return this;
	}

	/**
	 * Each element is a bundle's JSON stored as a string, so the array holds quoted, escaped JSON
	 * text rather than nested objects.
	 */
	public GDNotiBundle putBundleList(String key, List<GDBundle> gdBundleList) {
		JSONArray jsonArray = new JSONArray();
		String buffer = "";

		for (GDBundle bundle : gdBundleList) {
			try {
				buffer = bundle.toJsonString();
			} catch (Exception e) {
				e.printStackTrace();
			}

			jsonArray.put(buffer);

			// Resetting the buffer stops a bundle that fails to serialize from repeating the
			// previous bundle's JSON; it adds "" instead.
			buffer = "";
		}

		mBundle.putString(key, jsonArray.toString());
		return this;
	}

	public int getHint() {
		return mHint;
	}

	public Map<String, byte[]> getBinaryBundle() {
		return mBinaryBundle;
	}

	/**
	 * Returns null when serialization fails.
	 */
	public String toJsonString() {
		try {
			return mBundle.toJsonString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String toString() {
		return mBundle.getString("WHAT", "");
	}
}
