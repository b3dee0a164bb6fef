/*
 * Wraps an OTPLoginDataSource in a single process-wide repository. It stores the user from the
 * last successful OTP login and counts failures. The first getInstance call fixes which data
 * source is used; login forwards to it and updates the stored user or the retry count depending on
 * the Result type.
 */
package com.samsung.android.app.mobiledoctor.login.data;

import com.samsung.android.app.mobiledoctor.login.data.model.LoggedInUser;

/**
 * Class that requests authentication and user information from the remote data source and
 * maintains an in-memory cache of login status and user credentials information.
 */
public class OTPLoginRepository {

    /**
     * Created by the first getInstance call; every later call returns it and ignores its argument.
     */
    private static volatile OTPLoginRepository instance;

    private OTPLoginDataSource dataSource;
    /**
     * Counts failed OTP logins. Only login changes it, by one per failure, and nothing shown
     * resets it.
     */
    private int retryCount;

    /**
     * Stays null until a successful login and is set back to null by logout.
     */
    private LoggedInUser user = null;

    // private constructor : singleton access
    private OTPLoginRepository(OTPLoginDataSource dataSource) {
        this.dataSource = dataSource;
        retryCount = 0;
    }

    public static OTPLoginRepository getInstance(OTPLoginDataSource dataSource) {
        if (instance == null) {
            instance = new OTPLoginRepository(dataSource);
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return user != null;
    }
    
    public int getRetryCount() {
        return retryCount;
    }

    public void logout() {
        user = null;
        dataSource.logout();
    }

    private void setLoggedInUser(LoggedInUser user) {
        this.user = user;
    }

    /**
     * Returns the data source's Result unchanged. A Success stores its user; any other Result
     * raises retryCount by one.
     */
    public Result<LoggedInUser> login(String token, String otp, String modelName, String serialNo, String serverAddress) {
        // handle login
        Result<LoggedInUser> result = dataSource.login(token, otp, modelName, serialNo, serverAddress);

        if (result instanceof Result.Success) {
            setLoggedInUser(((Result.Success<LoggedInUser>) result).getData());
        } else {
            retryCount++;
        }
        
        return result;
    }
}
