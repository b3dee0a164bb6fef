/*
 * Sends a login request built from a user id, one-time code, company and ASC codes, UTC time and
 * hash, and turns the server's JSON reply into a Result. The only public path is login, which
 * calls requestGdLogin; that builds a JSON body in generateGdLoginParameter, passes it through
 * encryptParameter and posts it with requestHttpsPost. requestHttpsPost uses HttpsURLConnection on
 * API 24 and above and a blocking Volley request below that. mUserName is shared state: building
 * the parameters stores the user id, which login later uses as the LoggedInUser display name.
 * Failures come back as Result.Error instead of being thrown.
 */
package com.samsung.android.app.mobiledoctor.login.data;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.samsung.android.app.mobiledoctor.control.GdVolleyHttp;
import com.samsung.android.app.mobiledoctor.login.data.model.LoggedInUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

/**
 * Class that handles authentication w/ login credentials and retrieves user information.
 */
public class LoginDataSource {

    private final static String TAG = "GdLogin";
    private Context mContext;
    /**
     * Display name for the next LoggedInUser; generateGdLoginParameter overwrites it with the user
     * id, so it only holds "DefaultUser" until a request is built.
     */
    private String mUserName;

    public LoginDataSource(Context context) {
        mContext = context;
        mUserName = "DefaultUser";
        // Construction always ends with this exception, so callers never receive an instance, and
        // the message points them to the OTP data source.
        throw new RuntimeException("MOTP login is not supported. Please use OTP.");
    }

    /**
     * Posts params as a form-encoded body and returns the whole reply, with a "\n" after every
     * line, so any non-empty reply ends in a newline. Any exception while connecting or reading,
     * including the IOException that getInputStream throws for HTTP error statuses, makes it
     * return null.
     */
    private String callHttpsURLConnection(String url, String params) {
        String responseStr = "";
        try {
            HostnameVerifier hv = new HostnameVerifier() {
                public boolean verify(String urlHostName, SSLSession session) {
                    HostnameVerifier hv = HttpsURLConnection
                            .getDefaultHostnameVerifier();
                    return (hv.verify("service-portal.example", session) || hv
                            .verify("service-portal-cn.example", session));
                }
            };
            URL connectUrl = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) connectUrl.openConnection();
            conn.setHostnameVerifier(hv); 
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Connecting and reading each time out after 10 seconds; a timeout lands in the outer
            // catch and yields null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            // Write errors are caught separately, so the reply is still read even if sending the
            // body failed.
            try {
                OutputStreamWriter ow = new OutputStreamWriter(conn.getOutputStream());
                ow.write(params);
                ow.flush();
                ow.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
             
            InputStream is = conn.getInputStream();
             
            StringBuilder buffer = new StringBuilder();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String line;
            while((line = reader.readLine()) != null) {
                buffer.append(line).append("\n");
            }

            responseStr = buffer.toString();

            reader.close();
        } catch(Exception e) {
            Log.i(TAG, e.getMessage());
            e.printStackTrace();
            responseStr = null;
        }
        return responseStr;
    }

    /**
     * Turns Volley's asynchronous request into a blocking call. The calling thread waits on a
     * latch until a listener fires. Only a String reply is returned; a VolleyError or an
     * interrupted wait gives null.
     */
    private String callVolleyHttp(String url, String params, Context context) {
        String responseStr = null;
        // A one-element array lets the anonymous listeners hand their result back, since captured
        // locals must be effectively final.
        Object volleyResponse[] = new Object[1];
        Log.i(TAG,"call volley");
        GdVolleyHttp volleyHttp = new GdVolleyHttp(context); 
        // Count 1: the first callback, success or error, releases the waiting thread.
        CountDownLatch countDownLatch = new CountDownLatch(1); 
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            
            @Override
            public void onResponse(String response) {
                Log.i(TAG,"volley got response");
                Log.i(TAG,response);
                volleyResponse[0] = response;
                countDownLatch.countDown();
            }
        
        }, new Response.ErrorListener() {
        
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG,"volley error : " + error.toString());
                countDownLatch.countDown();
                volleyResponse[0] = error;
            }
        }){
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return params == null ? null : params.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };            
        
        volleyHttp.addRequest(request);
        try {
            countDownLatch.await();
        } catch (InterruptedException e1) {
            Log.e(TAG, "volley exception");
            e1.printStackTrace();
        } 
        
        if (volleyResponse[0] instanceof String) {
            responseStr = (String)volleyResponse[0];
        }
        
        return responseStr;
    }

    private String requestHttpsPost(String url, String params, Context context) {
        String responseStr = null;
        Log.i(TAG, "url:" + url);
        
        // API 24 is the cut-off: 24 and above use HttpsURLConnection, older releases go through
        // Volley.
        if (Build.VERSION.SDK_INT >= 24) {
            responseStr = callHttpsURLConnection(url, params);
        } else {
            responseStr = callVolleyHttp(url, params, context);
        }
        
        return responseStr;
    }
    
    private String requestGdLogin(String userId, String motpStr, String compCode, String ascCode, String utcTime, String hashVal, String url, Context context) {
        String response;
        String postData = generateGdLoginParameter(userId, motpStr, compCode, ascCode, utcTime, hashVal);
        String encryptedData = encryptParameter(postData);
        response = requestHttpsPost(url, encryptedData, context);
        return response;
    }
    
    private String encryptParameter(String postData) {
        // No encryption is applied; the data is returned unchanged
        return postData;
    }
    
    /**
     * Builds the JSON body with keys COMP_CODE, ASC_CODE, USER_ID, UTC_TIME, HASH_VAL and MOTP.
     * org.json drops a key whose value is null. postData is assigned only after every put
     * succeeds, so an exception returns an empty string.
     */
    private String generateGdLoginParameter(String userId, String motpStr, String compCode, String ascCode, String utcTime, String hashVal) {
        String postData = "";

        try {
            // Stored before the JSON is built, so the user id becomes the display name even if
            // building the body fails.
            mUserName = userId;
            JSONObject obj = new JSONObject();    
            obj.put("COMP_CODE", compCode);
            obj.put("ASC_CODE", ascCode);
            obj.put("USER_ID", userId);
            obj.put("UTC_TIME", utcTime);
            obj.put("HASH_VAL", hashVal);
            obj.put("MOTP", motpStr);
            postData = obj.toString();
        } catch(Exception e) {
            Log.e(TAG, "exception in generating login param");
            e.printStackTrace();
        }
        
        return postData;
    }
    
    /**
     * Copies each top-level key of the JSON reply into a Bundle as a string, coercing non-string
     * values through getString. If the reply does not parse, the Bundle stays empty and a later
     * SUCCESS lookup gives null.
     */
    private Bundle parseResponse(String response) {
        Bundle res = new Bundle();
        
        JSONObject obj;
        String key;
        try {
            obj = new JSONObject(response);  
            for (Iterator<?> it = obj.keys(); it.hasNext();) {
                key = (String) it.next();
                res.putString(key, obj.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return res;
    }

    /**
     * A null reply and a SUCCESS value other than "true" each produce their own Result.Error. A
     * missing SUCCESS key makes getString return null, so trim throws and the outer catch returns
     * the generic error.
     */
    public Result<LoggedInUser> login(String userId, String motpStr, String compCode, String ascCode, String utcTime, String hashVal, String url) {

        try {
            String response = requestGdLogin(userId, motpStr, compCode, ascCode, utcTime, hashVal, url, mContext);
            if (response == null) { 
                Log.e(TAG, "response is null");
                return new Result.Error(new IOException("Error logging in. server response error"));
            }
            
            Bundle bundle = parseResponse(response);
            // Trimmed and compared without case, so " TRUE " passes but "1" or "yes" fail.
            if (bundle.getString("SUCCESS").trim().equalsIgnoreCase("true") == false) {
                return new Result.Error(new IOException("Error logging in. server response success false"));
            }
            
            Log.i(TAG,"response:");
            
            bundle = parseResponse("");
            if (bundle.getString("SUCCESS").trim().equalsIgnoreCase("true") == false) {
                Log.e(TAG, "server response was false");
                return new Result.Error(new IOException("Error logging in. invalid password"));
            }
            
            // The id is a fresh random UUID on every login, so it cannot identify the same user
            // across sessions.
            LoggedInUser loggedInUser =
                    new LoggedInUser(
                            UUID.randomUUID().toString(),
                            mUserName);
            
            return new Result.Success<>(loggedInUser);
            
        } catch (Exception e) {
            Log.e(TAG, "Login error");
            return new Result.Error(new IOException("Error logging in", e));
        }
    }

    public void logout() {
    }
}
