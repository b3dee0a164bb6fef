/*
 * Runs a one-time-password login on a background task and hands its outcome to the UI through
 * LiveData. login starts an AsyncTask that calls the repository off the main thread. onPostExecute
 * then turns the repository Result into a LoginResult on the main thread: a success, a
 * wrong-password message with the repository's retry count, or another error's string resource id.
 */
package com.samsung.android.app.mobiledoctor.login.ui.login;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.login.data.KOTPLoginRepository;
import com.samsung.android.app.mobiledoctor.login.data.Result;
import com.samsung.android.app.mobiledoctor.login.data.model.LoggedInUser;

public class KOTPLoginViewModel extends ViewModel {

    private MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();
    private MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();
    private KOTPLoginRepository loginRepository;
    /**
     * Non-null only while a login is in flight; login checks it to ignore repeat calls.
     */
    AsyncTask<String, String, Result<LoggedInUser>> loginTask = null;

    KOTPLoginViewModel(KOTPLoginRepository loginRepository) {
        this.loginRepository = loginRepository;
    }

    LiveData<LoginFormState> getLoginFormState() {
        return loginFormState;
    }

    LiveData<LoginResult> getLoginResult() {
        return loginResult;
    }

    /**
     * A call made while an earlier login is still running does nothing, so a double tap sends only
     * one request.
     */
    public void login(String token, String otpId, String otp, String deviceId) {
        if (loginTask == null) {
            loginTask = new AsyncTask<String, String, Result<LoggedInUser>>() {
                @Override
                protected Result<LoggedInUser> doInBackground(String... strings) {
                    // These indexes must follow the argument order of the execute call below.
                    String token = strings[0];
                    String otpId = strings[1];
                    String otp = strings[2];
                    String deviceId = strings[3];

                    return loginRepository.login(token, otpId, otp, deviceId);
                }

                @Override
                protected void onPostExecute(Result<LoggedInUser> result) {
                    super.onPostExecute(result);

                    if (result instanceof Result.Success) {
                        LoggedInUser data = ((Result.Success<LoggedInUser>) result).getData();
                        loginResult.setValue(new LoginResult(new LoggedInUserView(data.getDisplayName())));
                    } else if (result instanceof Result.WrongPasswordError) {
                        loginResult.setValue(new LoginResult(R.string.login_failed_message, loginRepository.getRetryCount()));
                    } else {
                        // Any result that is neither Success nor WrongPasswordError is cast to
                        // Result.Error, so another Result subtype would make this cast throw
                        // ClassCastException.
                        Integer errorId = ((Result.Error) result).getErrorMessageResId();
                        loginResult.setValue(new LoginResult(errorId));
                    }
                    // Clearing the task here, after the result is posted, lets the next login call
                    // start a fresh task.
                    loginTask = null;
                }
            };

            loginTask.execute(token, otpId, otp, deviceId);
        }
    }

    public void loginDataChanged(String password) {
        // The state posted is valid whatever the text, so the login button is enabled after any
        // edit.
        loginFormState.setValue(new LoginFormState(true));
    }

    // A placeholder username validation check
    private boolean isUserNameValid(String username) {
        if (username != null) {
            return true;
        }
        return false;
    }

    // A placeholder password validation check
    private boolean isPasswordValid(String password) {
        if (password != null) {
            return true;
        }
        return false;
    }
}
