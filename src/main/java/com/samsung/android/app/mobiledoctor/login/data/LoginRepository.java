/*
 * Wraps a LoginDataSource in a single process-wide repository. It keeps the user from the last
 * successful login and counts failed attempts. Callers pass the data source only so the first
 * getInstance call can create the repository; login forwards to it, and its Result decides whether
 * the user is stored or the counter goes up.
 */
package com.samsung.android.app.mobiledoctor.login.data;

import com.samsung.android.app.mobiledoctor.login.data.model.LoggedInUser;

/**
 * Class that requests authentication and user information from the remote data source and
 * maintains an in-memory cache of login status and user credentials information.
 */
public class LoginRepository {

    /**
     * The repository made by the first getInstance call; later calls return it and ignore their
     * argument.
     */
    private static volatile LoginRepository instance;

    private LoginDataSource dataSource;
    /**
     * Number of failed login attempts. Only login increments it, and neither logout nor a success
     * resets it.
     */
    private int retryCount;

    /**
     * null means logged out; isLoggedIn tests exactly this.
     */
    private LoggedInUser user = null;

    // private constructor : singleton access
    private LoginRepository(LoginDataSource dataSource) {
        this.dataSource = dataSource;
        retryCount = 0;
    }

    public static LoginRepository getInstance(LoginDataSource dataSource) {
        if (instance == null) {
            instance = new LoginRepository(dataSource);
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
     * Returns the data source's Result unchanged. A Success stores its user, and any other Result
     * adds one to retryCount.
     */
    public Result<LoggedInUser> login(String userId, String motpStr, String compCode, String ascCode, String utcTime, String hashVal, String url) {
        // handle login
        Result<LoggedInUser> result = dataSource.login(userId, motpStr, compCode, ascCode, utcTime, hashVal, url);

        if (result instanceof Result.Success) {
            setLoggedInUser(((Result.Success<LoggedInUser>) result).getData());
        } else {
            retryCount++;
        }
        
        return result;
    }
}
