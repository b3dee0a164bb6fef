/*
 * Sends one JSON post. setParameter supplies the URL and body, and post parses the body and reads
 * the region code, PC version, portal id and certificate token from stored preferences. It hands
 * these to GdCertManager.postGSPN and returns that call's success flag.
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.content.Context;

import com.samsung.android.app.mobiledoctor.GdCertManager;
import com.samsung.android.app.mobiledoctor.GdPreferences;

import java.security.InvalidParameterException;

import org.json.JSONObject;

public class GdBurninWebRequester {
	private final static String TAG = "GdBurninWebRequester";

	private GdWebRequestParameters mParameter;
	private Context mContext = null;
	
	public GdBurninWebRequester(Context context) {
		mContext = context;
	}
	
	public boolean post() throws Exception {
		// setParameter must be called before post, otherwise it throws before anything is read or
		// sent.
		if (null == mParameter)
			throw new InvalidParameterException("GdBurninWebRequester param is null");
	
		boolean bRet = true;	
		String jsonString = mParameter.getPostData();

		// Throws if the post data is not a JSON object, before any preferences are read or any
		// request is made.
		JSONObject jsonData = new JSONObject (jsonString);
		
		// Missing preferences are passed on as empty strings.
		String regionCode = GdPreferences.get(mContext, "REGION_CODE", "");
		String pcVersion = GdPreferences.get(mContext, "PC_VER", "");
		String portalId = GdPreferences.get(mContext, "PORTAL_ID", "");

		GdCertManager tokenManger = new GdCertManager();
		String certToken = GdPreferences.get(mContext, "CERT_TOKEN", "");
		tokenManger.setToken(certToken);

		bRet = tokenManger.postGSPN(mContext, mParameter.getURL(), jsonData, regionCode, pcVersion, portalId).isSuccess(); 
		
		return bRet;
	}

	public void setParameter(GdWebRequestParameters param) {
		mParameter = param;
	}
}
