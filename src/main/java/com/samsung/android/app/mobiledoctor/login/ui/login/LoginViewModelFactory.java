/*
 * Builds the three login view models, each around the repository returned by its getInstance,
 * given a new data source made from the stored context. create tests the requested class against
 * each view model in turn and throws IllegalArgumentException for any other class.
 */
package com.samsung.android.app.mobiledoctor.login.ui.login;

import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.login.data.KOTPLoginDataSource;
import com.samsung.android.app.mobiledoctor.login.data.KOTPLoginRepository;
import com.samsung.android.app.mobiledoctor.login.data.LoginDataSource;
import com.samsung.android.app.mobiledoctor.login.data.LoginRepository;
import com.samsung.android.app.mobiledoctor.login.data.OTPLoginDataSource;
import com.samsung.android.app.mobiledoctor.login.data.OTPLoginRepository;

/**
 * ViewModel provider factory to instantiate the login ViewModels.
 * Required given they have non-empty constructors
 */
public class LoginViewModelFactory implements ViewModelProvider.Factory {
    /**
     * Passed to every data source; the activity creating this factory supplies the application
     * context.
     */
    private Context mContext;

    public LoginViewModelFactory(Context context) {
        mContext = context;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            // isAssignableFrom also holds when modelClass is a supertype such as ViewModel, so the
            // first branch wins in that case.
            return (T) new LoginViewModel(LoginRepository.getInstance(new LoginDataSource(mContext)));
        } else if (modelClass.isAssignableFrom(OTPLoginViewModel.class)) {
            return (T) new OTPLoginViewModel(OTPLoginRepository.getInstance(new OTPLoginDataSource(mContext)));
        } else if (modelClass.isAssignableFrom(KOTPLoginViewModel.class)) {
            // The KOTP data source also receives the value stored under the GD_APP_DEFINES
            // preference key.
            return (T) new KOTPLoginViewModel(KOTPLoginRepository.getInstance(new KOTPLoginDataSource(mContext, GdPreferences.get(mContext, "GD_APP_DEFINES", ""))));
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
