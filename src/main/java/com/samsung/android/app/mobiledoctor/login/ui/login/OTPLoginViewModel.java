/*
 * Runs a login through the repository on a background AsyncTask and publishes the outcome through
 * LiveData. On the main thread the task posts either a LoggedInUserView built from the user's
 * display name, or a failure carrying a string resource and the repository's retry count.
 */
package com.samsung.android.app.mobiledoctor.login.ui.login;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.login.data.OTPLoginRepository;
import com.samsung.android.app.mobiledoctor.login.data.Result;
import com.samsung.android.app.mobiledoctor.login.data.model.LoggedInUser;

public class OTPLoginViewModel extends ViewModel {

    /**
     * The mutable holders stay private, and the getters expose them as read-only LiveData, so only
     * this class sets values.
     */
    private MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();
    private MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();
    private OTPLoginRepository loginRepository;

    OTPLoginViewModel(OTPLoginRepository loginRepository) {
        this.loginRepository = loginRepository;
    }

    LiveData<LoginFormState> getLoginFormState() {
        return loginFormState;
    }

    LiveData<LoginResult> getLoginResult() {
        return loginResult;
    }

    /**
     * Non-null while a login is in flight. It keeps a second login() call from starting another
     * task, and onPostExecute clears it.
     */
    AsyncTask<String, String, Result<LoggedInUser>> loginTask = null;

    public void login(final String serialNumber, final String email, final String accessToken, final String empSerialNumber, final String empKey) {

        // Calls made while a task is pending are dropped rather than queued, so their arguments
        // are lost.
        if (loginTask == null) {
            loginTask = new AsyncTask<String, String, Result<LoggedInUser>>() {
                @Override
                protected Result<LoggedInUser> doInBackground(String... strings) {
                    // can be safely called on a background thread.
                    String serialNumber = strings[0];
                    String savedEmail = strings[1];
                    String savedAccessToken = strings[2];
                    String empSerialNumber = strings[3];
                    String empKey = strings[4];
                    return loginRepository.login(serialNumber, savedEmail, savedAccessToken, empSerialNumber, empKey);
                }

                @Override
                protected void onPostExecute(Result<LoggedInUser> result) {
                    super.onPostExecute(result);
                    // Any result other than Result.Success, including null, is reported as a
                    // failure.
                    if (result instanceof Result.Success) {
                        LoggedInUser data = ((Result.Success<LoggedInUser>) result).getData();
                        loginResult.setValue(new LoginResult(new LoggedInUserView(data.getDisplayName())));
                    } else {
                        loginResult.setValue(new LoginResult(R.string.login_failed, loginRepository.getRetryCount()));
                    }
                    // Cleared only after the result is posted, so a new login can start once
                    // observers have the outcome.
                    loginTask = null;
                }
            };
            // The argument order here must match the strings[0] to strings[4] reads in
            // doInBackground.
            loginTask.execute(serialNumber, email, accessToken, empSerialNumber, empKey);
        }
    }

    public void loginDataChanged(String serialNumber) {
        // Every call posts a fresh state built from the constant true, whatever the serial number.
        loginFormState.setValue(new LoginFormState(true));
    }

    // A placeholder username validation check
    private boolean isUserNameValid(String username) {
        return username != null;
    }

    // A placeholder password validation check
    private boolean isPasswordValid(String password) {
        return password != null;
    }
}
