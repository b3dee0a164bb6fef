/*
 * Carries whether the login form's data is valid, plus an optional password-error string resource
 * id; the two-argument constructor drops its first argument and marks the data invalid.
 */
package com.samsung.android.app.mobiledoctor.login.ui.login;

/**
 * Data validation state of the login form.
 */
class LoginFormState {
    private Integer passwordError;
    private boolean isDataValid;

    LoginFormState(Integer usernameError, Integer passwordError) {
        this.passwordError = passwordError;
        this.isDataValid = false;
    }

    LoginFormState(boolean isDataValid) {
        this.passwordError = null;
        this.isDataValid = isDataValid;
    }

    Integer getPasswordError() {
        return passwordError;
    }

    boolean isDataValid() {
        return isDataValid;
    }
}
