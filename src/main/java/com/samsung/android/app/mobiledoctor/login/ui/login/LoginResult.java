/*
 * Holds one login outcome for the UI: a LoggedInUserView on success, otherwise an error string
 * resource id and retry count. Each constructor sets only its own fields, so the rest stay null or
 * zero.
 */
package com.samsung.android.app.mobiledoctor.login.ui.login;

import androidx.annotation.Nullable;

/**
 * Authentication result : success (user details) or error message.
 */
class LoginResult {
    private LoggedInUserView mSuccess;
    private Integer mError;
    private int mRetryCount;

    LoginResult(@Nullable Integer error) {
        mError = error;
    }

    LoginResult(@Nullable Integer error, int retry) {
        mError = error;
        mRetryCount = retry;
    }

    LoginResult(@Nullable LoggedInUserView success) {
        mSuccess = success;
    }

    @Nullable
    LoggedInUserView getSuccess() {
        return mSuccess;
    }

    @Nullable
    Integer getError() {
        return mError;
    }

    int getRetryCount() {
        return mRetryCount;
    }
}
