/*
 * Sends a JSON HTTPS POST and returns the response text, or null on failure. It uses
 * HttpsURLConnection on API 24 and above and a latched Volley request below. The connection path
 * replaces normal host checking with a verifier that accepts the session only when its certificate
 * matches one of two fixed host names. It also disconnects in a finally block once the response
 * has been read.
 */
package com.samsung.android.app.mobiledoctor;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.samsung.android.app.mobiledoctor.control.GdVolleyHttp;
import com.samsung.android.app.mobiledoctor.utils.GdSecureLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class GdSecuRequest {
    private static final String TAG = "GdSecuRequest";

    public String requestHttpsPost(Context context, String url, String reqBody, Map<String, String> requestHeader) {
        // The plain log holds only the URL; body and headers go to the secure log alone.
        Log.i(TAG, "postUrl:" + url);
        GdSecureLog.log(TAG, "postUrl:" + url + " body:" + reqBody + " header:" + requestHeader);

        String res = null;
        if (Build.VERSION.SDK_INT >= 24) {
            res = callHttpsURLConnection(url, reqBody, requestHeader);
        } else {
            res = callVolleyHttp(context, url, reqBody, requestHeader);
        }
        GdSecureLog.log(TAG, "postResponse:" + res);
        return res;
    }

    private String callHttpsURLConnection(String address, String body, Map<String, String> requestHeader) {
        // Declared outside the try block so the finally clause can disconnect on every exit path.
        HttpsURLConnection conn = null;
        try {
            // The requested hostname is only logged and never compared. A session passes if its
            // certificate is valid for either fixed name, whatever host the URL names.
            HostnameVerifier hostnameverifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    HostnameVerifier hv =
                            HttpsURLConnection.getDefaultHostnameVerifier();
                    // accept only certificates issued for the known service hosts
                    Log.i(TAG, "onlycs hostName:" + hostname);
                    return hv.verify("support-one.example", session) || hv.verify("support-two.example", session);
                }
            };

            URL url = new URL(address);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setHostnameVerifier(hostnameverifier);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            {
                if (requestHeader != null) {
                    Iterator it = requestHeader.entrySet().iterator();

                    while (it.hasNext()) {
                        Map.Entry<String, String> header = (Map.Entry<String, String>) it.next();
                        String headerKey = header.getKey();
                        String headerValue = header.getValue();
                        GdSecureLog.log(TAG, "requestHeader: key:" + headerKey + " value:" + headerValue);
                        conn.setRequestProperty(headerKey, headerValue);
                    }
                }
            }
            // Set after the caller headers, so it replaces any caller Content-Type.
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            // A failed body write is printed and skipped, and the response is still requested. The
            // writer is not closed on that path.
            if (body != null) {

                try {
                    OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
                    os.write(body);
                    os.flush();
                    os.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            InputStream is = null;

            // HTTP error statuses make getInputStream throw. The error stream is then read, so
            // error text is returned as if it were a normal body.
            try {
                is = conn.getInputStream();
            } catch (Exception e) {
                try {
                    Log.e(TAG, "getErrorStream e="+e.getMessage());
                    is = conn.getErrorStream();
                } catch (Exception ie) {
                    Log.i(TAG, ie.getMessage());
                    e.printStackTrace();
                }
            }

            if (is != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is)
                );

                // Lines are joined with "\n" after each, so "x\r\ny" becomes "x\ny\n". An empty
                // response gives "", not null.
                String request = "";
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        request += line;
                        request += "\n";
                    }
                } finally {
                    reader.close();
                }

                return request;
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }


    /**
     * Queues a Volley POST and blocks on a one-count latch until a listener fires. A String
     * response is returned; an error or an interrupted wait returns null.
     */
    private String callVolleyHttp(Context context, String url, final String reqBody, final Map<String, String> requestHeader) {
        Log.i(TAG, "call volley");
        GdVolleyHttp volleyHttp = new GdVolleyHttp(context);

        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final Object[] response = new Object[1];
        volleyHttp.addRequest(new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String resp) {
                        Log.i(TAG, "volley got response");
                        Log.i(TAG, resp);
                        response[0] = resp;
                        countDownLatch.countDown();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "volley error : " + error.toString());
                countDownLatch.countDown();
                response[0] = error;
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] body = null;
                try {
                    // A null reqBody sends the request without a body.
                    body = (reqBody == null ? null : reqBody.getBytes("utf-8"));
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }
                return body;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Entered first, so a caller header with the same key overrides this default.
                params.put("Content-Type", "application/json; charset=UTF-8");
                if (requestHeader != null) {
                    Iterator it = requestHeader.entrySet().iterator();

                    while (it.hasNext()) {
                        Map.Entry<String, String> header = (Map.Entry<String, String>) it.next();
                        String headerKey = header.getKey();
                        String headerValue = header.getValue();
                        GdSecureLog.log(TAG, "requestHeader: key:" + headerKey + " value:" + headerValue);
                        params.put(headerKey, headerValue);
                    }
                }
                return params;
            }
        });

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "volley exception");
            e.printStackTrace();
        }

        // The slot holds a String only on success; a VolleyError, or an unset slot, falls through
        // to null.
        if (response[0] instanceof String) {
            return (String) response[0];
        } else {
            return null;
        }
    }
}
