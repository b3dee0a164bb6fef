/*
 * Builds a Volley request queue whose HTTPS connections use a pinning hostname verifier, and
 * queues StringRequests through addRequest. The verifier checks the session against one fixed host
 * when the TARGET_KOREA preference is "true", or against either of two other fixed hosts
 * otherwise. It ignores the hostname argument except for logging. It then accepts only if the
 * Base64 SHA-256 of some peer certificate's public key matches a pin text read from the
 * network_security_config XML resource. The context is held in a static field that each new
 * instance overwrites, and each connection's verifier uses it.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Base64;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public class GdVolleyHttp {
    private static final String TAG = "GdVolleyHttp";
    RequestQueue mRequestQueue;
    /**
     * Static and shared by all instances; the most recently constructed instance's context is the
     * one later connections use.
     */
    private static Context mContext;

    public static class PinningHostnameVerifier implements HostnameVerifier {
        private final HostnameVerifier delegate;
        private Context mContext;
        private PinningHostnameVerifier(HostnameVerifier delegate, Context context) {
            this.delegate = delegate;
            this.mContext = context;
        }

        /**
         * Reparsed on every verify call. Each pin end tag adds the text of the last TEXT event
         * seen before it. A parse error is printed, and the pins collected so far are returned.
         */
        private Set<String> getValidPins() {
            Set<String> validPins = new HashSet<String>();
            XmlResourceParser xrp = null;
            try {
                String text = "";
                String tag = null;
                xrp = mContext.getResources().getXml(R.xml.network_security_config);
                xrp.next();
                int eventType = xrp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName = xrp.getName();
                    switch (eventType) {
                    case XmlPullParser.END_TAG:
                        tag = tagName;
                        Log.i(TAG, "tag: " + tag + " text " + text);
                        if (tag != null) {
                            if (tag.equals("pin") && text != null) {
                                validPins.add(new String(text));
                                text = "";
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xrp.getText();
                        break;
                    }
                    eventType = xrp.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (xrp != null) {
                    xrp.close();
                }
            }
            return validPins;
        }

        /**
         * Only the exact stored string "true" enables the single-host branch; a missing preference
         * defaults to "false".
         */
        private static boolean isTargetKoreaEnabled(Context context) {
            String targetKorea = GdPreferences.get(context,"TARGET_KOREA","false");
            if(targetKorea.contentEquals("true")) {
                return true;
            } else {
                return false;
            }
        }
        private boolean isSessionNameVerified(HostnameVerifier delegate, SSLSession session) {
            boolean isTargetKore =  isTargetKoreaEnabled(mContext);
            if(isTargetKore) {
                return delegate.verify("service-one.example", session);
            } else {
                if (delegate.verify("service-two.example", session) || delegate.verify("service-three.example", session)) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Session checks use the platform default verifier fetched here, not the delegate
            // field passed to the constructor.
            HostnameVerifier delegate = HttpsURLConnection.getDefaultHostnameVerifier();
            boolean sessionVerified;
            Log.i(TAG, "volley onlycs hostname:"+hostname);
            sessionVerified = isSessionNameVerified(delegate,session);
            if (sessionVerified) {
                try {
                    Certificate[] certs = session.getPeerCertificates();
                    // Any exception while reading peer certificates or pins rejects the
                    // connection.
                    return validatePinning(certs, getValidPins());
                } catch (Exception e) {
                    Log.e(TAG, "failed to verify pin");
                    e.printStackTrace();
                    return false;
                }
            } else {
                Log.e(TAG, "verify session was failed");
            }
            return false;
        }
    }

    /**
     * md.digest() resets the digest, so each certificate's key is hashed on its own, and the first
     * match returns true. An empty chain, no match, or any exception returns false.
     */
    private static boolean validatePinning(Certificate[] chain, Set<String> pin) throws SSLException {
        try {
            Log.i(TAG, "volley validate pinning");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            int len = chain.length;
            for (int i = 0; i < len; i++) {
                byte[] publicKey = chain[i].getPublicKey().getEncoded();
                md.update(publicKey, 0, publicKey.length);
                String hashed = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                Log.i(TAG, "try pin= " + hashed);
                if (pin.contains(hashed)) {
                    Log.i(TAG, "pin matched");
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to check valid pin");
            e.printStackTrace();
        }
        return false;
    }

    public GdVolleyHttp(Context context) {
        mContext = context;
        // Every connection HurlStack opens passes through this override, so each HTTPS connection
        // gets a fresh pinning verifier.
        mRequestQueue = Volley.newRequestQueue(context, new HurlStack() {
                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {
                    HttpURLConnection connection = super.createConnection(url);
                    if (connection instanceof HttpsURLConnection) {
                        HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                        HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                        PinningHostnameVerifier pinningVerifier = new PinningHostnameVerifier(defaultVerifier, mContext);
                        httpsConnection.setHostnameVerifier(pinningVerifier);
                    }
                    return connection;
                }
            });
    }

    public void addRequest(StringRequest req) {
        // Requests are queued only when the queue was created; the constructor always assigns it.
        if(mRequestQueue != null)
            mRequestQueue.add(req);
    }
}
