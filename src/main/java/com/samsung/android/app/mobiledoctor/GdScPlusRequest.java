/*
 * Sends HTTPS POST requests and returns the response body as text, or null when the exchange
 * fails. On API level 24 and above, requests go through HttpsURLConnection. A JSON body is written
 * as text, and image streams are sent as a multipart form. Below 24, JSON posts go through a
 * Volley StringRequest whose callbacks are awaited on a latch, and image uploads are not
 * attempted. Both connection paths apply the caller's headers, then set Content-Type and 30-second
 * timeouts. They also install a hostname verifier that defers to the platform default, and read
 * either the success or the error stream line by line. Every public call blocks its thread until a
 * reply or a failure.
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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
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

public class GdScPlusRequest {
    private static final String TAG = "GdScPlusRequest";

    public String requestHttpsPost(Context context, String url, String reqBody, Map<String, String> requestHeader) {
        Log.i(TAG, "postscpUrl:" + url + " body:" + reqBody);
        // Only the secure log gets the headers; the plain log line carries the URL and body.
        GdSecureLog.log(TAG, "postscpUrl:" + url + " body:" + reqBody + " header:" + requestHeader);

        String res = null;
        // On API 24 and up the request uses HttpsURLConnection, and below that it uses Volley;
        // either helper yields null on failure.
        if (Build.VERSION.SDK_INT >= 24) {
            res = callHttpsURLConnection(url, reqBody, requestHeader);
        } else {
            res = callVolleyHttp(context, url, reqBody, requestHeader);
        }
        GdSecureLog.log(TAG, "postscpResponse:" + res);
        return res;
    }

    /**
     * Returns an empty string below API 24, because nothing is sent there, and null when the
     * upload or the response read fails.
     */
    public String requestHttpsPostImage(Context context, String url, InputStream[] is, Map<String, String> requestHeader) {
        Log.i(TAG, "postscpUrl:" + url + " body: is");
        GdSecureLog.log(TAG, "postscpUrl:" + url + " body:is header:" + requestHeader);

        // image upload is only supported on API 24 and above
        String res = "";
        if (Build.VERSION.SDK_INT >= 24) {
            res = callHttpsURLConnectionImage(url, is, requestHeader);
        }
        GdSecureLog.log(TAG, "postscpResponse:" + res);
        return res;
    }

    /**
     * Copies the stream into writebuffer in 8192-byte chunks and always closes is through its
     * wrapper. writebuffer is left open so more parts can follow. A read or write error is
     * logged, stops the copy and is rethrown unchecked.
     */
    private void writeFile(InputStream is, BufferedOutputStream writebuffer){
        int len = 0;
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(is);
            byte[] buffer = new byte[8192];
            while( (len = bufferedInputStream.read(buffer)) != -1){
                writebuffer.write(buffer, 0, len);
                Log.i(TAG, "scpimage len: "+  len);
            }
        } catch (Exception e){
            Log.e(TAG,"scpimage exception");
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if(bufferedInputStream != null){
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uploads each stream as one multipart/form-data part named "file". Returns the response text,
     * or null when the connection, the upload or the read fails.
     */
    private String callHttpsURLConnectionImage(String address, InputStream[] ins, Map<String, String> requestHeader) {
        try {
            // The verifier logs the host and returns the platform default verifier's answer, so it
            // accepts exactly what the default would; it only adds logging.
            HostnameVerifier hostnameverifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    HostnameVerifier hv =
                            HttpsURLConnection.getDefaultHostnameVerifier();
                    Log.i(TAG, "onlyscp hostName:" + hostname);
                    return hv.verify(hostname, session);
                }
            };

            URL url = new URL(address);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setHostnameVerifier(hostnameverifier);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            {
                // Caller headers go in before Content-Type, so a caller's "Content-Type" entry is
                // overwritten by the multipart value set next.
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
            // The declared boundary is "--WebKitFormBoundaryGD11". Each delimiter line written
            // below is "--" plus that boundary, giving "----WebKitFormBoundaryGD11", and the
            // closing line adds a trailing "--".
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=--WebKitFormBoundaryGD11");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            // With a null array no body is written, and the request goes out empty when the
            // response is requested.
            if (ins != null) {

                BufferedOutputStream bufferedWriter = null;
                try {
                    bufferedWriter = new BufferedOutputStream(conn.getOutputStream());

                    // For each stream, a part is written: delimiter line, disposition header,
                    // blank line, raw bytes, then CRLF. With two streams, the files are named
                    // scp0.png and scp1.png.
                    for (int imageIndex = 0; imageIndex < ins.length; imageIndex++) {
                        bufferedWriter.write("----WebKitFormBoundaryGD11\r\n".getBytes());
                        bufferedWriter.flush();

                        bufferedWriter.write(("Content-Disposition: form-data; name=\"file\"; filename=\"scp"+imageIndex+".png\"\r\n").getBytes());
                        bufferedWriter.write("\r\n".getBytes());
                        bufferedWriter.flush();
                        bufferedWriter.flush();
                        // writeFile closes the stream it is given but leaves bufferedWriter open
                        // for the next part.
                        writeFile(ins[imageIndex], bufferedWriter);
                        bufferedWriter.flush();
                        bufferedWriter.write("\r\n".getBytes());
                        bufferedWriter.flush();
                    }
                    bufferedWriter.write("----WebKitFormBoundaryGD11--\r\n".getBytes());
                    bufferedWriter.flush();
                    // The body must be complete and closed before getInputStream, which is what
                    // sends the request and waits for the reply.
                    bufferedWriter.close();
                } catch (Exception e){
                    e.printStackTrace();
                    closeQuietly(bufferedWriter);
                    for (InputStream in : ins) {
                        closeQuietly(in);
                    }
                    conn.disconnect();
                    return null;
                }
            }

            InputStream is = null;

            // getInputStream throws on HTTP error statuses. The error stream is then read instead,
            // so a server's error text is returned just like a success body. If there is no error
            // stream, the method returns null.
            try {
                is = conn.getInputStream();
            } catch (Exception e) {
                try {
                    Log.e(TAG, "getErrorStream");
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

                // Each line is appended with "\n", so CRLF endings are normalised. For example,
                // "a\r\nb" comes back as "a\nb\n", and an empty body gives "".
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
        }
        return null;
    }

    /**
     * Closes c if non-null. An IOException is printed and swallowed, so cleanup never throws.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as the image upload, but the body is a JSON string. A failed body write is only
     * logged, and the response is still read afterwards instead of returning null.
     */
    private String callHttpsURLConnection(String address, String body, Map<String, String> requestHeader) {
        try {
            HostnameVerifier hostnameverifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    HostnameVerifier hv =
                            HttpsURLConnection.getDefaultHostnameVerifier();
                    Log.i(TAG, "onlyscp hostName:" + hostname);
                    return hv.verify(hostname, session);
                }
            };

            URL url = new URL(address);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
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
            // Set after the caller headers, so this JSON Content-Type replaces any caller value
            // for the same key.
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            if (body != null) {

                OutputStreamWriter os = null;
                try {
                    // OutputStreamWriter uses the platform default charset, which is UTF-8 on
                    // Android, matching the declared charset.
                    os = new OutputStreamWriter(conn.getOutputStream());
                    os.write(body);
                    os.flush();
                    os.close();
                } catch (Exception e){
                    e.printStackTrace();
                    closeQuietly(os);
                }
            }

            InputStream is = null;

            // If there is a success stream, it is read; otherwise the error stream is read, as in
            // the image variant.
            try {
                is = conn.getInputStream();
            } catch (Exception e) {
                try {
                    Log.e(TAG, "getErrorStream");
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
        }
        return null;
    }

    /**
     * Creates a fresh GdVolleyHttp, queues the request and blocks on a one-count latch until
     * either listener counts it down. An interrupt ends the wait early, and the result is then
     * whatever has already been stored.
     */
    private String callVolleyHttp(Context context, String url, final String reqBody, final Map<String, String> requestHeader) {
        Log.i(TAG, "call volley");
        GdVolleyHttp volleyHttp = new GdVolleyHttp(context);

        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // A one-element array lets the anonymous listeners hand back a result, since captured
        // locals must be final. It holds either the String response or the VolleyError.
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
                    // The body is UTF-8 bytes of reqBody; a null reqBody sends no body.
                    body = (reqBody == null ? null : reqBody.getBytes("utf-8"));
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }
                return body;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Content-Type goes in first, so a caller entry with the same key replaces it
                // here. That is the opposite of the connection path, where the fixed value wins.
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

        // Only a String counts as success. A stored VolleyError, or no value at all, yields null.
        if (response[0] instanceof String) {
            return (String) response[0];
        } else {
            return null;
        }
    }
}
