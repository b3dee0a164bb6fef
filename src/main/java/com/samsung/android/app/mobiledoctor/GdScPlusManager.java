package com.samsung.android.app.mobiledoctor;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the session report and its captured images to the SC+ server, whose address is the
 * SCP_SERVER_URL preference, with the session's CERT_TOKEN as authorization. GdScPlusRequest is
 * the transport.
 */
public class GdScPlusManager {
    private static final String TAG = "GdScPlusManager";

    /**
     * Posts {"IMEI_NO":..,"SERIAL_NO":..,"RESULT":[..]} to /mc/v4/diagnostic and returns the
     * diagnostic id of the reply ({"id":..}), or null on any failure.
     */
    public String postScPlusDiagReport(Context context, String imei, String serial, String data) {
        try {
            JSONObject body = new JSONObject();
            body.put("IMEI_NO", imei);
            body.put("SERIAL_NO", serial);
            body.put("RESULT", new JSONArray(data.isEmpty() ? "[]" : data));
            String response = new GdScPlusRequest().requestHttpsPost(context, makeUrl(context, "/mc/v4/diagnostic"), body.toString(), makeHeaders(context));
            if (response != null)
                return new JSONObject(response).getString("id");
        } catch (Exception e) {
            Log.e(TAG, "postScPlusDiagReport failed : " + e.getMessage());
        }
        return null;
    }

    public void postScPlusImage(Context context, String path, InputStream[] images) {
        String response = new GdScPlusRequest().requestHttpsPostImage(context, makeUrl(context, path), images, makeHeaders(context));
        Log.i(TAG, "postScPlusImage " + path + " response : " + response);
    }

    private String makeUrl(Context context, String path) {
        String server = GdPreferences.get(context, "SCP_SERVER_URL", "");
        if (server.endsWith("/"))
            server = server.substring(0, server.length() - 1);
        return server + path;
    }

    private Map<String, String> makeHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", GdPreferences.get(context, "CERT_TOKEN", ""));
        return headers;
    }
}
