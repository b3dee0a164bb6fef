/*
 * Runs a username, password and OTP login against a given request URL on a background task and
 * publishes the outcome through LiveData. login packs its seven arguments into an AsyncTask, whose
 * doInBackground calls the repository. onPostExecute maps the Result to a LoginResult on the main
 * thread. Unlike the OTP-only variant, every failure is reported the same way.
 */
package com.samsung.android.app.mobiledoctor.login.ui.login;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.login.data.LoginRepository;
import com.samsung.android.app.mobiledoctor.login.data.Result;
import com.samsung.android.app.mobiledoctor.login.data.model.LoggedInUser;

public class LoginViewModel extends ViewModel {

    private MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();
    private MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();
    private LoginRepository loginRepository;
    /**
     * Set while a login runs and cleared when its result is posted; login uses it to drop
     * overlapping requests.
     */
    AsyncTask<String, String, Result<LoggedInUser>> loginTask = null;

    LoginViewModel(LoginRepository loginRepository) {
        this.loginRepository = loginRepository;
    }

    LiveData<LoginFormState> getLoginFormState() {
        return loginFormState;
    }

    LiveData<LoginResult> getLoginResult() {
        return loginResult;
    }

    /**
     * Ignored while a previous login is still in flight, so a second tap does not queue another
     * request.
     */
    public void login(String username, String password, String token, String otpId, String otp, String deviceId, String requestURL) {
        if (loginTask == null) {
            loginTask = new AsyncTask<String, String, Result<LoggedInUser>>() {
                @Override
                protected Result<LoggedInUser> doInBackground(String... strings) {
                    // Positions must match the execute call below: username first, requestURL
                    // seventh.
                    String username = strings[0];
                    String password = strings[1];
                    String token = strings[2];
                    String otpId = strings[3];
                    String otp = strings[4];
                    String deviceId = strings[5];
                    String requestURL = strings[6];

                    return loginRepository.login(username, password, token, otpId, otp, deviceId, requestURL);
                }

                @Override
                protected void onPostExecute(Result<LoggedInUser> result) {
                    super.onPostExecute(result);

                    if (result instanceof Result.Success) {
                        LoggedInUser data = ((Result.Success<LoggedInUser>) result).getData();
                        loginResult.setValue(new LoginResult(new LoggedInUserView(data.getDisplayName())));
                    } else {
                        // Every non-success result, whatever its kind, yields the login_failed
                        // string plus the repository's current retry count.
                        loginResult.setValue(new LoginResult(R.string.login_failed, loginRepository.getRetryCount()));
                    }
                    // Reset only after posting, so a new login can start once observers have the
                    // result.
                    loginTask = null;
                }
            };

            loginTask.execute(username, password, token, otpId, otp, deviceId, requestURL);
        }
    }

    public void loginDataChanged(String username, String password) {
        // Both arguments are ignored and the form is always reported valid.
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
