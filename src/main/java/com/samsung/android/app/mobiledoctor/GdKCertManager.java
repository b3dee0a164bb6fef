/*
 * Verifies a one-time password with a remote server over HTTPS and records the outcome as a
 * numeric error code. verifyOtp builds a JSON body, posts it through GdSecuRequest to a URL joined
 * by makeFullUrl, and maps the reply to one of the ERROR_CODE values. The server address and the
 * last error code are static, so every instance shares them, and getLastErrorCode returns whatever
 * the latest verifyOtp stored.
 */
package com.samsung.android.app.mobiledoctor;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

public class GdKCertManager {
    private static final String TAG = "GdKCertManager";

    public static int ERROR_CODE_NO_ERROR = 100000;
    public static int ERROR_CODE_NO_SERVER_RESPONSE = 100010;
    public static int ERROR_CODE_SERVER_RESPONSE_ERROR = 100020;
    public static int ERROR_CODE_WRONG_PASSWORD = 100030;
    public static int ERROR_CODE_SERVER_RESPONSE_JSON_ERROR = 100040;
    public static int ERROR_CODE_SERVER_OTP_EXPIRED = 100050;
    public static int ERROR_CODE_SERVER_OTP_NOT_ISSUED = 100060;
    public static int ERROR_CODE_SERVER_RESPONSE_UNKNOWN_ERROR = 100070;

    private static String mCertServerAddress = "https://203.0.113.4/";
    private static int mLastErrorCode;

    /**
     * Instance method, but it writes the static address, so the change applies to every instance
     * and to later calls.
     */
    public void setServerAddress(String serverAddress) {
        mCertServerAddress = serverAddress;
    }

    public static int getLastErrorCode() {
        return mLastErrorCode;
    }

    /**
     * @brief string to byte[]
     */
    public static byte[] genBytesFromBase64(String inputStr) {
        // Uses the URL-safe alphabet ('-' and '_') with no line wrapping; Base64.decode throws
        // IllegalArgumentException on malformed input.
        return Base64.decode(inputStr, Base64.URL_SAFE | Base64.NO_WRAP);
    }


    /**
     * @brief verify OTP
     */
    public boolean verifyOtp(Context context, String model, String madeNo, String otp) {
        JSONObject inputInfo = new JSONObject();
        try {
            inputInfo.put("model", model);
            inputInfo.put("made_no", madeNo);
            inputInfo.put("otp", otp);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Putting info was failed");
            // Returns before any request is sent and leaves mLastErrorCode as it was.
            return false;
        }

        // Send
        GdSecuRequest npsHttpsRequest = new GdSecuRequest();
        String response = npsHttpsRequest.requestHttpsPost(context, makeFullUrl(mCertServerAddress, "/OTP_CheckAPI/2.0.0/OTP_CheckAPI"), inputInfo.toString(), null);
        if (response == null) {
            Log.e(TAG, "Verifying otp result was null");
            mLastErrorCode = ERROR_CODE_NO_SERVER_RESPONSE;
            return false;
        }

        try {
            JSONObject error = new JSONObject(response);
            // getString throws when a key is missing, and the catch below turns that into a JSON
            // error.
            String result = error.getString("result");
            if (result.contentEquals("Y") == false) {
                // cause is read for every reply other than "Y", so such a reply without a cause
                // key also ends as a JSON error rather than a server error.
                String cause = error.getString("cause");
                if (result.contentEquals("N")) {
                    if (cause.contentEquals("E001")) {
                        mLastErrorCode = ERROR_CODE_SERVER_OTP_EXPIRED;
                    } else if (cause.contentEquals("E002")) {
                        mLastErrorCode = ERROR_CODE_WRONG_PASSWORD;
                    } else if (cause.contentEquals("E003")) {
                        mLastErrorCode = ERROR_CODE_SERVER_OTP_NOT_ISSUED;
                    } else {
                        mLastErrorCode = ERROR_CODE_SERVER_RESPONSE_UNKNOWN_ERROR;
                    }
                } else {
                    // Any result value other than "Y" or "N" maps to the generic server error.
                    mLastErrorCode = ERROR_CODE_SERVER_RESPONSE_ERROR;
                }
                Log.e(TAG, "verifyOtp not success:" + result + " cause:" + cause);
                return false;
            }
            mLastErrorCode = ERROR_CODE_NO_ERROR;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Verifying otp has exception");
            e.printStackTrace();
            mLastErrorCode = ERROR_CODE_SERVER_RESPONSE_JSON_ERROR;
            return false;
        }
    }

    private String makeFullUrl(String host, String appUrl) {
        if (host == null || host.length() < 1 || appUrl == null || appUrl.length() < 1) {
            return "";
        }
        if (host.charAt(host.length()-1) == '/' && appUrl.charAt(0) == '/') {
            return host + appUrl.substring(1);
        } else {
            return host + appUrl;
        }
    }
}
