/*
 * Posts one JSON request through GdCertManager.postGSPN, adding the region code, PC version,
 * portal id and cert token saved in GdPreferences, each defaulting to "". Callers call
 * setParameter, then post(), then read EV_SEQ and EV_TEMP_OBJECT_ID through the getters, which
 * hold the values from the latest post.
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.content.Context;

import com.samsung.android.app.mobiledoctor.GdCertManager;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GspnResponse;

import java.security.InvalidParameterException;

import org.json.JSONObject;

public class GdWebRequester {
    private static final String TAG = "GdWebRequester";

    private Context mContext;
    private String mEvSeq;
    private String mEvTempObjectId;
    private GdWebRequestParameters mParameter;

    public GdWebRequester(Context context) {
        mContext = context;
    }

    /**
     * Throws InvalidParameterException if setParameter was never given a value, and org.json's
     * JSONException if getPostData() is not a JSON object; returns true only for a non-null
     * response whose isSuccess() is true.
     */
    public boolean post() throws Exception {
        if (mParameter == null) {
            throw new InvalidParameterException("GdWebRequestParameters is null");
        }
        // Cleared first so a null response leaves both getters null instead of showing values from
        // an earlier post.
        mEvSeq = null;
        mEvTempObjectId = null;

        JSONObject jsonObject = new JSONObject(mParameter.getPostData());
        String subRegionCode = GdPreferences.get(mContext, "REGION_CODE", "");
        String pcVer = GdPreferences.get(mContext, "PC_VER", "");
        String portalId = GdPreferences.get(mContext, "PORTAL_ID", "");

        GdCertManager gdCertManager = new GdCertManager();
        gdCertManager.setToken(GdPreferences.get(mContext, "CERT_TOKEN", ""));

        GspnResponse response = gdCertManager.postGSPN(mContext, mParameter.getURL(), jsonObject, subRegionCode, pcVer, portalId);
        if (response != null) {
            mEvSeq = response.getStringValue("EV_SEQ", null);
            mEvTempObjectId = response.getStringValue("EV_TEMP_OBJECT_ID", null);
        }
        return response != null && response.isSuccess();
    }

    public String getEvSeq() {
        return mEvSeq;
    }

    public String getEvTempObjectId() {
        return mEvTempObjectId;
    }

    public void setParameter(GdWebRequestParameters param) {
        mParameter = param;
    }
}
