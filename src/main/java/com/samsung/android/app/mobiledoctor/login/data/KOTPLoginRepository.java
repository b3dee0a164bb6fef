/*
 * Keeps the login state for the process in one shared instance on top of KOTPLoginDataSource. It
 * stores the user from a successful login and counts wrong-password results.
 */
package com.samsung.android.app.mobiledoctor.login.data;

import com.samsung.android.app.mobiledoctor.login.data.model.LoggedInUser;

public class KOTPLoginRepository
{
    private static volatile KOTPLoginRepository instance;

    private KOTPLoginDataSource dataSource;
    private int retryCount;

    private LoggedInUser user = null;

    private KOTPLoginRepository(KOTPLoginDataSource dataSource)
    {
        this.dataSource = dataSource;
        retryCount = 0;
    }

    public static KOTPLoginRepository getInstance(KOTPLoginDataSource dataSource)
    {
        // Only the first call's data source is used; later calls return the existing instance and
        // ignore their argument.
        if (instance == null)
        {
            instance = new KOTPLoginRepository(dataSource);
        }
        return instance;
    }

    public boolean isLoggedIn()
    {
        // The app-defines grant counts as logged in even when no user has been stored.
        if (dataSource.isLoginAllowedFromAppDefines()) return true;

        return user != null;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public void logout()
    {
        user = null;
        dataSource.logout();
    }

    private void setLoggedInUser(LoggedInUser user)
    {
        this.user = user;
    }

    public Result<LoggedInUser> login(String email, String otpcode, String authcode, String ServerUrl)
    {
        Result<LoggedInUser> result = dataSource.login(email, otpcode, authcode, ServerUrl);
        if (result instanceof Result.Success)
        {
            setLoggedInUser(((Result.Success<LoggedInUser>) result).getData());
        }
        else if (result instanceof Result.WrongPasswordError)
        {
            // Only wrong-password results are counted, and other errors leave the count as it is.
            // Nothing in this class resets it, including logout.
            retryCount++;
        }
        return result;
    }
}
