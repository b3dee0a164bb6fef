/*
 * Shows an OTP entry screen that logs in through OTPLoginViewModel and, on success, tells a bound
 * DiagnosticsService that the OTP was verified. Token, OTP id, OTP, device id and request URL come
 * from the launch intent's extras; a refresh broadcast can later replace most of them and refill
 * the OTP field. The login button sends the field's current text; the result observer either shows
 * a failure message or sets RESULT_OK and finishes. While shown, it keeps the screen on and blocks
 * the recents, home and KEYCODE_WINK keys; repeated failures or back presses broadcast an
 * uninstall action.
 */
package com.samsung.android.app.mobiledoctor.login.ui.login;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.samsung.android.app.mobiledoctor.DiagnosticsService;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.utils.GdSecureLog;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OTPLoginActivity extends AppCompatActivity {

    private static String TAG = "OTPLoginActivity";
    private String mToken;
    private String mOtpId;
    private String mOtp;
    private String mDeviceId;
    String mLoginRequestURL;

    private OTPLoginViewModel mLoginViewModel;

    private static final int SAMSUNG_INPUTKEYCODE = 1000;
    public static final int KEYCODE_WINK = 1082;
    private int mBackCount;
    private DiagnosticsService.LocalBinder mDiagnosticsService;
    private ServiceConnection mDiagnosticsServiceConnection = null;

    /**
     * Reads R.xml.hosts into a map from domain pattern to replacement address, returning null if
     * parsing throws.
     */
    private Map<String, String> getHosts() {
        Map<String, String> hosts = new HashMap<>();
        try {
            XmlResourceParser xrp = getResources().getXml(R.xml.hosts);
            // Steps past the document start so the loop begins at the first element.
            xrp.next();
            int eventType = xrp.getEventType();
            String text = "";
            String tagAttr = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag = xrp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Every start tag overwrites tagAttr, the ip element's own included, so
                        // the domain attribute has to sit on the ip element.
                        tagAttr = xrp.getAttributeValue(null, "domain");
                        break;
                    case XmlPullParser.TEXT:
                        text = xrp.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        Log.i(TAG, "tag: " + tag + " text:" + text + " tagAttr:" + tagAttr);
                        // Only an ip end tag stores a pair, keyed by the trimmed domain with the
                        // trimmed text as value, then clears both; a repeated domain replaces the
                        // earlier address.
                        if (tag != null && tag.equals("ip") && text != null) {
                            hosts.put(tagAttr.trim(), text.trim());
                            text = "";
                            tagAttr = "";
                        }
                        break;
                }
                eventType = xrp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return hosts;
    }

    /**
     * Swaps the host of gdURL for the address mapped in getHosts; gdURL comes back unchanged when
     * no key matches or anything throws, such as a null map or a URL the pattern cannot find.
     */
    private String replaceDomain(String gdURL) {
        try {
            Map<String, String> hosts = getHosts();

            String addr = new String(gdURL);
            // Groups are scheme, host, optional colon-and-digits port, and the rest; with port
            // 8443 and path /gd, group 3 is :8443 and group 4 is /gd.
            Pattern pattern = Pattern.compile("(https?://)([^:^/]*)(:\\d*)?(.*)?");
            Matcher matcher = pattern.matcher(addr);
            matcher.find();
            String httpPart = matcher.group(1);
            String domainPart = matcher.group(2);
            String portPart = matcher.group(3);

            // An absent port, or one containing the text null, adds nothing to the rebuilt URL.
            if (portPart == null || portPart.contains("null")) {
                portPart = "";
            }
            String etcPart = matcher.group(4);
            if (etcPart == null) {
                etcPart = "";
            }

            // Keys act as regular expressions that must match the whole host; when several match,
            // HashMap iteration order picks the winner.
            for (Map.Entry<String, String> entry : hosts.entrySet()) {
                if (domainPart.matches(entry.getKey())) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(httpPart).append(entry.getValue()).append(portPart).append(etcPart);
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "gdURL = " + gdURL);
            e.printStackTrace();
        }

        return gdURL;
    }

    /**
     * Builds the authCheck address from baseAddr after domain replacement; an empty baseAddr
     * yields null, and the trailing-slash test looks at baseAddr, not the replaced URL.
     */
    private String makeLoginURL(String baseAddr) {
        if (baseAddr.isEmpty()) {
            Log.e(TAG, "Login URL was invalid. Please check the base address first.");
            return null;
        }

        String loginURL = replaceDomain(baseAddr);
        StringBuffer sb = new StringBuffer(loginURL);
        if (!baseAddr.endsWith("/")) {
            sb.append("/");
        }
        sb.append("gd/authCheck.gspn?");

        return sb.toString();
    }

    private String getUtcTime() {
        return Utils.getUtcTime("yyyyMMddHHmmss");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Back presses are counted afresh after each resume, so leaving and returning restores two
        // presses.
        mBackCount = 2;
    }

    /**
     * Only PARAM_VER 1, also the default when absent, is read; another version or a null bundle
     * leaves all five fields null, and each missing key takes its default.
     */
    private void setParameters(Bundle params) {
        if (params != null) {
            String ver = params.getString("PARAM_VER", "1");
            if (ver.equals("1")) {
                mToken = params.getString("CERT_TOKEN", "0");
                mOtpId = params.getString("OTP_ID", "0");
                mOtp = params.getString("OTP", "000000");
                mDeviceId = params.getString("DEVICE_ID", "Unknown");
                mLoginRequestURL = params.getString("REQUEST_URL", "https://1.2.3.4/");

                GdSecureLog.log(TAG, "OtpLogin paramver1 token:" + mToken + " otpId:" + mOtpId + " otp:" + mOtp + " deviceId:" + mDeviceId);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otplogin);

        // The factory supplies the view model's repository; the same view model is returned across
        // configuration changes, so an in-flight login keeps running.
        mLoginViewModel = ViewModelProviders.of(this, new LoginViewModelFactory(getApplicationContext()))
                .get(OTPLoginViewModel.class);

        setParameters(getIntent().getExtras());

        final EditText passwordEditText = findViewById(R.id.password);
        final Button loginButton = findViewById(R.id.login);
        final ProgressBar loadingProgressBar = findViewById(R.id.loading);

        mDiagnosticsService = null;
        mDiagnosticsServiceConnection = new ServiceConnection() {
            @Override
            public void onBindingDied(ComponentName name) {
                Log.i(TAG, "DiagnosticsService onBindingDied.");
                mDiagnosticsService = null;
            }

            @Override
            public void onNullBinding(ComponentName name) {
                Log.i(TAG, "DiagnosticsService onNullBinding.");
                mDiagnosticsService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mDiagnosticsService = (DiagnosticsService.LocalBinder) binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mDiagnosticsService = null;
                finish();
            }
        };

        // With flags 0 the bind does not create the service, so mDiagnosticsService stays null
        // until a running service connects.
        Intent diagnosticsServiceIntent = new Intent(this, DiagnosticsService.class);
        bindService(diagnosticsServiceIntent, mDiagnosticsServiceConnection, 0);

        mLoginViewModel.getLoginFormState().observe(this, new Observer<LoginFormState>() {
            @Override
            public void onChanged(@Nullable LoginFormState loginFormState) {
                if (loginFormState == null) {
                    return;
                }
                loginButton.setEnabled(loginFormState.isDataValid());
                if (loginFormState.getPasswordError() != null) {
                    passwordEditText.setError(getString(loginFormState.getPasswordError()));
                }
            }
        });

        mLoginViewModel.getLoginResult().observe(this, new Observer<LoginResult>() {
            @Override
            public void onChanged(@Nullable LoginResult loginResult) {
                if (loginResult == null) {
                    return;
                }
                // Any result ends the loading state and unlocks the field; the button comes back
                // through the form state once the field text changes.
                loadingProgressBar.setVisibility(View.GONE);
                passwordEditText.setEnabled(true);

                if (loginResult.getError() != null) {
                    showLoginFailed(loginResult.getError(), loginResult.getRetryCount());

                    // Clearing the field fires the text watcher, which posts a valid form state
                    // and re-enables the login button.
                    passwordEditText.setText("");
                } else {
                    if (loginResult.getSuccess() != null) {
                        updateUiWithUser(loginResult.getSuccess());
                    }

                    // A result without an error counts as success even when getSuccess is null, so
                    // the caller gets RESULT_OK either way.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                String password = passwordEditText.getText().toString();
                mLoginViewModel.loginDataChanged(password);
            }
        };

        passwordEditText.addTextChangedListener(afterTextChangedListener);
        // Returning false leaves editor actions to default handling, so the keyboard's action key
        // does not start a login.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        // Filling the field with the launch OTP fires the watcher, which enables the button; the
        // user still has to press it.
        passwordEditText.setText(mOtp);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locking the field and button until a result arrives, together with the view
                // model's in-flight check, keeps one request at a time.
                loadingProgressBar.setVisibility(View.VISIBLE);
                passwordEditText.setEnabled(false);
                loginButton.setEnabled(false);

                String otp = passwordEditText.getText().toString();
                mLoginViewModel.login(mToken, mOtpId, otp, mDeviceId, mLoginRequestURL);
            }
        });

        IntentFilter otpFilter = new IntentFilter();
        otpFilter.addAction("com.samsung.android.app.mobiledoctor.action.ACTION_REFRESH_OTP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(RefreshOtpReceiver, otpFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(RefreshOtpReceiver, otpFilter);
        }
        
        // Block user's action
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // The recents, home and KEYCODE_WINK keys are blocked through Utils for this component;
        // back is counted in onBackPressed.
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_APP_SWITCH, true);
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_HOME, true);
        Utils.setSystemKeyBlock(getComponentName(), KEYCODE_WINK, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (RefreshOtpReceiver != null) {
            unregisterReceiver(RefreshOtpReceiver);
        }

        // Pairs with the bindService call in onCreate.
        unbindService(mDiagnosticsServiceConnection);
        mDiagnosticsService = null;
    }

    private void updateUiWithUser(LoggedInUserView model) {
        getString(R.string.welcome);
        String displayName = model.getDisplayName();
        GdSecureLog.log(TAG, "Logged in successfully: " + displayName);

        // Skipped when no service is bound, in which case a successful login only logs the name.
        if (mDiagnosticsService != null) {
            mDiagnosticsService.startDiagnosticsOtpVerified();
        }
    }

    private void showLoginFailed(@StringRes Integer errorString, int retryCount) {
        TextView message = findViewById(R.id.errorMessage);
        // The text shown is always login_failed_message with retryCount as its format argument.
        String errorMessage = getString(R.string.login_failed_message, retryCount);
        message.setText(errorMessage);
        Log.e(TAG, errorMessage);

        // Uninstall this app after more than 4 failed attempts
        if (retryCount > 4) {
            // With retryCount 5 this broadcasts the uninstall action; with 4 only the message is
            // shown.
            uninstallApp();
        }
    }

    /**
     * Replaces the OTP id, OTP, device id and URL on ACTION_REFRESH_OTP and shows the new OTP;
     * mToken keeps its launch value.
     */
    private BroadcastReceiver RefreshOtpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive start, action : " + action);

            if (action.equals("com.samsung.android.app.mobiledoctor.action.ACTION_REFRESH_OTP")) {
                Log.i(TAG, "RefreshOtpReceiver() ACTION_REFRESH_OTP");
                if (intent != null) {
                    Bundle params = intent.getExtras();
                    if (params != null) {
                        // Each value passes through Utils.fromAdbEsParam with its fallback; the
                        // URL comes from OTPLOGIN_URL here, not REQUEST_URL as at launch.
                        String ver = Utils.fromAdbEsParam(params.getString("PARAM_VER"), "1");
                        if (ver.equals("1")) {
                            mOtpId = Utils.fromAdbEsParam(params.getString("OTP_ID"), "0");
                            mOtp = Utils.fromAdbEsParam(params.getString("OTP"), "000000");
                            mDeviceId = Utils.fromAdbEsParam(params.getString("DEVICE_ID"), "Unknown");
                            mLoginRequestURL = Utils.fromAdbEsParam(params.getString("OTPLOGIN_URL"), "https://1.2.3.4/");

                            GdSecureLog.log(TAG, "Refresh OtpLogin paramver1 token:" + mToken + " otpId:" + mOtpId + " otp:" + mOtp + " deviceId:" + mDeviceId);
                            EditText editText = (EditText) findViewById(R.id.password);
                            if (editText != null) {
                                // Setting the text fires the watcher and posts a fresh form state;
                                // nothing is sent until the button is pressed.
                                editText.setText(mOtp);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Only broadcasts the uninstall action; this activity itself removes nothing.
     */
    private void uninstallApp() {
        Intent intent = new Intent("com.samsung.android.app.mobiledoctor.action.ACTION_UNINSTALL_APP");
        sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // With mBackCount reset to 2 in onResume, the first press drops it to 1 and shows a toast;
        // the second drops it to 0 and broadcasts uninstall.
        mBackCount -= 1;
        if (mBackCount < 1) {
            uninstallApp();
        } else {
            Toast.makeText(this, getString(R.string.twice_backkey_press), Toast.LENGTH_SHORT).show();
        }
    }
}
