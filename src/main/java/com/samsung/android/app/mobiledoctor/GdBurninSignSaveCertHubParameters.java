/*
 * Holds the URL and POST body for a web request behind the GdWebRequestParameters interface.
 * Callers set both before the request reads getURL and getPostData.
 */
package com.samsung.android.app.mobiledoctor;

import com.samsung.android.app.mobiledoctor.utils.GdWebRequestParameters;

public class GdBurninSignSaveCertHubParameters implements GdWebRequestParameters {

	private static final String TAG = "GdBurninSignSaveParameters";

	// private members
	private String mURL = null;
	private String mGdVersion = null;
	/**
	 * The body defaults to an empty string, while the URL stays null until setURL is called.
	 */
	private String mRequestBody = "";

	// override methods
	@Override
	public String getURL() {
		return mURL;
	}

	@Override
	public String getPostData() {
		return mRequestBody;
	}

	// setters
	public void setURL(String url) {
		mURL = url;
	}

	/**
	 * Always returns true; the body is stored exactly as given.
	 */
	public boolean setRequestBody(String body) {
		mRequestBody = body;
		return true;
	}

	public void setGdVersion(String gdVersion) {
		mGdVersion = gdVersion;
	}

}
