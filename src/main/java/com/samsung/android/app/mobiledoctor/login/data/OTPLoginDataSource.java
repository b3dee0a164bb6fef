/*
 * Checks a one-time password through GdCertManager and turns the answer into a Result holding a
 * LoggedInUser. login is the entry point: requestGdLogin sets the token and server address on a
 * GdCertManager before asking it to verify the OTP for the given serial number and model. A false
 * answer or any exception becomes Result.Error; true yields a user whose display name is the
 * serial number.
 */
package com.samsung.android.app.mobiledoctor.login.data;

import android.content.Context;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdCertManager;
import com.samsung.android.app.mobiledoctor.login.data.model.LoggedInUser;

import java.io.IOException;
import java.util.UUID;

/**
 * Class that handles authentication w/ login credentials and retrieves user information.
 */
public class OTPLoginDataSource {

    private final static String TAG = "OTPGdLogin";
    private Context mContext;
    
    public OTPLoginDataSource(Context context) {
        mContext = context;
    }
    
    /**
     * Each call makes a fresh GdCertManager, so token and server address must be set on it before
     * verifyOtp runs.
     */
    private boolean requestGdLogin(String token, String otp, String modelName, String serialNo, String serverAddress, Context context) {
        GdCertManager gdCertManager = new GdCertManager();
        gdCertManager.setToken(token);
        gdCertManager.setServerAddress(serverAddress);
        return gdCertManager.verifyOtp(context, serialNo, modelName, otp);
    }
    
    /**
     * Catches every exception from verification and wraps it as the cause of the generic error, so
     * callers only receive a Result.
     */
    public Result<LoggedInUser> login(String token, String otp, String modelName, String serialNo, String serverAddress) {

        try {
            if (requestGdLogin(token, otp, modelName, serialNo, serverAddress, mContext) == false) {
                Log.e(TAG, "server response was false");
                return new Result.Error(new IOException("Error logging in. invalid password"));
            }
            
            // The id is a new random UUID each time, and the display name is the device serial
            // number, not a user name.
            LoggedInUser loggedInUser =
                    new LoggedInUser(
                            UUID.randomUUID().toString(),
                            serialNo);
            
            return new Result.Success<>(loggedInUser);
            
        } catch (Exception e) {
            Log.e(TAG, "Login error");
            return new Result.Error(new IOException("Error logging in", e));
        }
    }

    public void logout() {
    }
}
