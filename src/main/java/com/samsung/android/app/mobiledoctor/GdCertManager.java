/*
 * Talks to a certificate server over HTTPS: it checks that the server is reachable, fetches an
 * encryption key using a token, verifies an OTP and forwards GSPN requests. It also checks locally
 * that the key decrypts a hint to an expected text. All state is held in static fields, so every
 * instance shares the server address, token, key, IV and last error code. setToken must be called
 * before createEncKey, verifyOtp or postGSPN, and a key from createEncKey or setEncKey must exist
 * before isEncKeyValid. Each server reply must contain a security_response object whose result
 * string is "true".
 */
package com.samsung.android.app.mobiledoctor;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.utils.GdAESCBC;
import com.samsung.android.app.mobiledoctor.utils.GdSecureLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GdCertManager {
	private static final String TAG = "GdCertManager";

	/**
	 * This address is shared by every instance, so setServerAddress changes it for all of them.
	 */
	private static String mCertServerAddress = "https://203.0.113.1/";
	private static String mToken = null;
	private static byte[] mEncKey = null;
	private static byte[] mIv = null;
	private static String mLastErrorCode = "";

	public GdCertManager() {
	}

	/**
	 * True once a key has been set or fetched; the key itself is not checked here.
	 */
	public boolean isCertReady() {
		return (mEncKey != null);
	}

	public void setServerAddress(String address) {
		mCertServerAddress = address;
	}

	public void setToken(String token) {
		mToken = token;
	}

	public void setEncKey(byte[] encKey) {
		mEncKey = encKey;
	}

	public byte[] getEncKey() {
		return mEncKey;
	}

	public byte[] getIv() {
		return mIv;
	}

	public String getLastErrorCode() {
		return mLastErrorCode;
	}

	public static byte[] genBytesFromBase64(String base64message) {
		// Decodes with the URL-safe alphabet, where '-' and '_' take the place of '+' and '/', and
		// expects no line breaks.
		return Base64.decode(base64message, (Base64.NO_WRAP | Base64.URL_SAFE));
	}

	/**
	 * Decrypts the Base64 hint with GdAESCBC using the stored key and the IV, then compares the
	 * text with expected exactly. Any exception gives false, including the one the length log
	 * raises when no key is set. The IV chosen here is kept in mIv, which getIv returns.
	 */
	public boolean isEncKeyValid(String hint, String expected, String iv) {
		try {
			Log.i(TAG, "encKeyValid ");
			GdSecureLog.log(TAG, "encKeyValid hint=" + hint);

			byte[] encKey = mEncKey;

			// A null or empty iv selects the fixed built-in IV.
			if (iv == null || iv.length() == 0) {
				Log.i(TAG, "iv set as default");
				mIv = new byte[] { (byte) 0x00, (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x55,
						(byte) 0x66, (byte) 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc,
						(byte) 0xdd, (byte) 0xee, (byte) 0xff };
			} else {
				GdSecureLog.log(TAG, "isEncKeyValid iv = " + iv);
				mIv = genBytesFromBase64(iv);
			}

			GdAESCBC algorithm = new GdAESCBC();

			algorithm.setKey(encKey);
			algorithm.setIV(mIv);
			Log.i(TAG, "encKey Length:" + (encKey).length);

			String decryptedText = null;
			// The hint is decoded with GdAESCBC's helper, not with this class's URL-safe decoder.
			decryptedText = algorithm.decrypt(GdAESCBC.genBytesFromBase64(hint));
			if (decryptedText.contentEquals(expected)) {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "encKey matching has exception.");
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends "{}" with no Authorization header and returns true only when the reply parses and its
	 * status is exactly "Connected".
	 */
	public boolean isAlive(Context context) {
		GdSecuRequest secuRequest = new GdSecuRequest();
		String body = "{}";
		String connectTestUrl = makeFullUrl(mCertServerAddress, "/security/util/connectTest");

		String response = secuRequest.requestHttpsPost(context, connectTestUrl, body, null);
		if (response != null) {
			try {
				JSONObject result = new JSONObject(response);

				if ("Connected".contentEquals((result.getString("status")))) {
					Log.i(TAG, "IsAlive connected");
					return true;
				}
			} catch (Exception e) {
				Log.e(TAG, "IsAlive has exception");
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Posts a null body with the token as Authorization, then stores the decoded pcMobileSecretKey
	 * as the shared key.
	 */
	public boolean createEncKey(Context context) {
		if (mToken == null || mToken.length() <= 0) {
			Log.e(TAG, "Getting EncKey was failed. Token is not valid. Please set token first.");
			return false;
		}

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", mToken);

		String newEncKeyUrl = makeFullUrl(mCertServerAddress, "/security/app/authentication/pcmobilesecretkey");

		GdSecuRequest secuRequest = new GdSecuRequest();

		String result = secuRequest.requestHttpsPost(context, newEncKeyUrl, null, headers);

		if (result == null) {
			Log.e(TAG, "newEncKey result is null");
			return false;
		}

		try {
			JSONObject total = new JSONObject(result);
			JSONObject srson = total.getJSONObject("security_response");
			if (srson == null) {
				Log.e(TAG, "newEncKey srson is null");
				return false;
			}
			String success = srson.getString("result");
			// The error code is recorded before the result check, so a refusal leaves it for
			// getLastErrorCode. A reply without error_code throws, returns false and leaves the
			// key unchanged.
			mLastErrorCode = srson.getString("error_code");
			if (!success.contentEquals("true")) {
				Log.e(TAG, "newEncKey not success:" + success);
				return false;
			}

			String encKeyBase64 = srson.getString("pcMobileSecretKey");
			Log.i(TAG, "newEncKey received");
			GdSecureLog.log(TAG, "newEncKey encKey:" + encKeyBase64);

			mEncKey = GdAESCBC.genBytesFromBase64(encKeyBase64);

			return true;

		} catch (Exception e) {
			Log.e(TAG, "Getting EncKey has exception");
			e.printStackTrace();

		}
		return false;
	}

	/**
	 * dummyToken is sent as otpId, alongside deviceId and otp.
	 */
	public boolean verifyOtp(Context context, String hardwareSerial, String otp, String dummyToken) {
		if (mToken == null || mToken.length() <= 0) {
			Log.e(TAG, "Verifying otp was failed. Token is not valid. Please set token first.");
			return false;
		}

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", mToken);

		String verifyOtpUrl = makeFullUrl(mCertServerAddress, "/security/app/otp/verify");

		GdSecuRequest secuRequest = new GdSecuRequest();

		JSONObject payloadJson = new JSONObject();

		String payload = "";
		try {
			payloadJson.put("deviceId", hardwareSerial);
			payloadJson.put("otpId", dummyToken);
			payloadJson.put("otp", otp);

			payload = payloadJson.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Putting info was failed");
			return false;
		}
		String result = secuRequest.requestHttpsPost(context, verifyOtpUrl, payload, headers);

		if (result == null) {
			Log.e(TAG, "Verifying otp result was null");
			return false;
		}

		try {

			JSONObject total = new JSONObject(result);

			JSONObject securityResponseJson = total.getJSONObject("security_response");

			if (securityResponseJson == null) {
				Log.e(TAG, "verifyOtp srson is null");
				return false;
			}

			String success = securityResponseJson.getString("result");
			if (!success.contentEquals("true")) {
				Log.e(TAG, "verifyOtp not success:" + success);
				return false;
			}

			// gdParam is read only for logging, yet a reply without it throws and so returns
			// false.
			String gdParam = securityResponseJson.getString("gdParam");

			Log.i(TAG, "verifyOtp gdParam:" + gdParam);

			return true;

		} catch (Exception e) {
			Log.e(TAG, "Verifying otp has exception");
			e.printStackTrace();

		}
		return false;
	}

	private String makeFullUrl(String url, String api) {
		if (url == null || url.length() < 1 || api == null || api.length() < 1) {
			return "";
		}

		if ((url.charAt(url.length() - 1) == '/') && (api.charAt(0) == '/')) {
			return (url + api.substring(1));
		}

		return (url + api);
	}

	/**
	 * Wraps the request as security_body (REGION_CODE, GD_VERSION, USER_ID) plus gspn_body, and
	 * returns null on any failure.
	 */
	public GspnResponse postGSPN(Context context, String resourcePath, JSONObject gspnRequestJson, String regionCode,
			String gdVersionProperty, String userId) {
		if (mToken == null || mToken.length() <= 0) {
			Log.e(TAG, "postGspn was failed. Token is not valid. Please set token first.");
			return null;
		}

		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", mToken);
			JSONObject securityBodyJson = new JSONObject();
			securityBodyJson.put("REGION_CODE", regionCode);
			securityBodyJson.put("GD_VERSION", gdVersionProperty);
			securityBodyJson.put("USER_ID", userId);

			JSONObject totalJson = new JSONObject();
			totalJson.put("security_body", securityBodyJson);
			totalJson.put("gspn_body", gspnRequestJson);

			String body = totalJson.toString();

			String resourceUrl = makeFullUrl(mCertServerAddress, resourcePath);

			GdSecuRequest secuRequest = new GdSecuRequest();

			String result = secuRequest.requestHttpsPost(context, resourceUrl, body, headers);

			if (result == null) {
				Log.e(TAG, "postGspn result was null. resourcePath:" + resourcePath);
				return null;
			}

			try {
				JSONObject srTotalJson = new JSONObject(result);

				JSONObject srsonJson = srTotalJson.getJSONObject("security_response");

				if (srsonJson == null) {
					Log.e(TAG, "postGspn srson is null. resourcePath:" + resourcePath);
					return null;
				}

				String success = srsonJson.getString("result");

				if (!success.contentEquals("true")) {
					Log.e(TAG, "postGspn not success. success:" + success);
					return null;
				}
				// gspn_response is read from the top level of the reply, beside security_response,
				// not from inside it.
				JSONObject gspnRespJson = srTotalJson.getJSONObject("gspn_response");

				if (gspnRespJson == null) {
					Log.i(TAG, "postGspn doesn't have GspnResponse");
					return null;
				} else {
					return new GspnResponse(gspnRespJson);
				}

			} catch (Exception e) {
				Log.e(TAG, "postGspn has exception..");
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "postGspn has exception");
		}
		return null;
	}
}
