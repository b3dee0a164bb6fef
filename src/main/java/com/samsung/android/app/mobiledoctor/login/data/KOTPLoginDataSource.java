/*
 * Decides whether a user may use the app, either through a time-limited grant in encrypted app
 * defines or through OTP verification against a server. isLoginAllowedFromAppDefines decrypts the
 * defines with AppDefinesManager, parses them as a GDBundle and compares its DUE_DATE with the
 * current time. login passes the email, OTP and auth code to a new GdKCertManager. On failure it
 * reads that class's static last error code to choose the Result type and message resource.
 */
package com.samsung.android.app.mobiledoctor.login.data;

import android.content.Context;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdKCertManager;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.login.data.model.LoggedInUser;
import com.samsung.android.app.mobiledoctor.utils.AppDefinesManager;
import com.samsung.android.app.mobiledoctor.utils.GdSecureLog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class KOTPLoginDataSource {
    private static final String TAG = "KOTPGdLogin";

    private Context mContext;
    private String mEncAppDefines;

    public KOTPLoginDataSource(Context context, String encAppDefines)
    {
        mContext = context;
        mEncAppDefines = encAppDefines;
    }

    public boolean isLoginAllowedFromAppDefines()
    {
        boolean allow = false;

        try {
            Log.i(TAG, "encAppDefines=" + mEncAppDefines);

            String defines = (new AppDefinesManager()).decryptAppDefines(mEncAppDefines);

            if (defines != null) {
                GdSecureLog.log(TAG, "appDefines=" + defines);

                GDBundle bundle = GDBundle.parse("LOGIN_DEFINES", defines);

                if (bundle != null) {
                    Date today = new Date(System.currentTimeMillis());
                    // DUE_DATE is read as year, month, day, hour, minute and second separated by
                    // hyphens, in the device's default time zone. A missing key gives an empty
                    // string, which fails to parse, so the method ends with false.
                    Date dueDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse(bundle.getString("DUE_DATE",""));

                    Log.i(TAG, "appDefines today=" + today + " dueDate=" + dueDate);

                    // The comparison is strict: at or after the due instant, the grant no longer
                    // applies.
                    if (today.before(dueDate)) {
                        Log.i(TAG, "login allowed from app defines.");
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Error e) {
            e.printStackTrace();
        }
        Log.i(TAG, "login NOT allowed from app defines.");
        return allow;
    }
    private boolean requestGdLogin(String email, String otpcode, String authcode, String ServerUrl, Context context)
    {
        boolean bResult = false;
        Log.i(TAG, "requestGdLogin");

        // A new manager is made for each attempt and pointed at the server URL given for this
        // login.
        GdKCertManager kCert = new GdKCertManager();
        kCert.setServerAddress(ServerUrl);

        bResult = kCert.verifyOtp(context, email, otpcode, authcode);
        return bResult;
    }

    public Result<LoggedInUser> login(String email, String otpcode, String authcode, String ServerUrl)
    {
        try {
            boolean result = requestGdLogin(email, otpcode, authcode, ServerUrl, mContext);
            if (!result) {
                // Read from the class rather than the instance, so it holds the code left by the
                // latest verifyOtp call.
                int lastErrorCode = GdKCertManager.getLastErrorCode();
                Log.e(TAG, "server response was false. lastErrorCode=" + lastErrorCode);

                if (lastErrorCode == GdKCertManager.ERROR_CODE_WRONG_PASSWORD)
                {
                    return new Result.WrongPasswordError();
                }
                else if (lastErrorCode == GdKCertManager.ERROR_CODE_SERVER_OTP_NOT_ISSUED)
                {
                    return new Result.Error(new IOException("Error logging in. otp not issued"), R.string.login_failed_otp_not_issued);
                }
                else if (lastErrorCode == GdKCertManager.ERROR_CODE_SERVER_OTP_EXPIRED)
                {
                    return new Result.Error(new IOException("Error logging in. otp expired"), R.string.login_failed_otp_expired);
                }
                else if (lastErrorCode == GdKCertManager.ERROR_CODE_NO_SERVER_RESPONSE)
                {
                    return new Result.Error(new IOException("Error logging in. no server response"), R.string.login_failed_no_server_response);
                }
                // Codes not matched above produce an Error without a message resource.
                return new Result.Error(new IOException("Error logging in. unknown error"));
            }

            // The user id is a random UUID created for this login, not a value returned by the
            // server.
            LoggedInUser fakeUser = new LoggedInUser(UUID.randomUUID().toString(), email);
            return new Result.Success<>(fakeUser);
        } catch (Exception e)
        {
            Log.e(TAG, "Login error");
            // Exceptions raised during verification are wrapped as the cause of a generic Error
            // instead of being thrown to the caller.
            return new Result.Error(new IOException("Error logging in", e));
        }
    }

    public void logout() {
    }
}
