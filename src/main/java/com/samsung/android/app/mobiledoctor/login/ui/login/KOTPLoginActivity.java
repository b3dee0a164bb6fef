/*
 * Shows a one-time-password login screen whose code can be typed, passed in through the intent, or
 * scanned from a QR or Data Matrix code. Model, serial number, OTP and request URL come from
 * intent extras. The activity binds to an already running DiagnosticsService and hands the entered
 * code to KOTPLoginViewModel. The view model's form state enables the login button, and its login
 * result either starts OTP-verified diagnostics and finishes with RESULT_OK, or shows an error
 * with the retry count. On the fifth failure, and on the second back press, it broadcasts an
 * uninstall action. Home and app-switch keys are blocked while the screen is open.
 */
package com.samsung.android.app.mobiledoctor.login.ui.login;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.samsung.android.app.mobiledoctor.DiagnosticsService;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.utils.GdSecureLog;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KOTPLoginActivity extends AppCompatActivity {
    private KOTPLoginViewModel mLoginViewModel;
    /**
     * Binder of the bound DiagnosticsService; null until connected and again after the binding
     * dies or disconnects.
     */
    private DiagnosticsService.LocalBinder mDiagnosticsService;
    private ServiceConnection mDiagnosticsServiceConnection = null;
    private String mModelName;
    private String mSerialNumber;
    private String mOtp;
    /**
     * Back presses left before the uninstall broadcast; onResume resets it to 2.
     */
    private int mBackCount;
    String mLoginRequestURL;
    private final static String TAG = KOTPLoginActivity.class.getSimpleName();
    public static final int KEYCODE_WINK = 1082;
    private static final int SAMSUNG_INPUTKEYCODE = 1000;
    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * is started. An empty or cancelled scan leaves the field untouched. A non-empty one replaces
     * the password text, which fires the TextWatcher and so revalidates the form.
     */
    private final ActivityResultLauncher<ScanOptions> mQRScannerLauncher = registerForActivityResult(
            new ScanContract(), result -> {
        String scanData = result.getContents();
        if (!TextUtils.isEmpty(scanData)) {
            Log.i(TAG, "scanData received");
            EditText editText = findViewById(R.id.password);
            editText.setText(scanData);
        }
    });

    /**
     * Reads R.xml.hosts into a map from the domain attribute of each ip element to that element's
     * text. For example, an ip element with domain "portal\.example" and text "mirror.example"
     * gives the entry portal\.example -> mirror.example. Any parse error, including an ip element
     * without a domain attribute (its trim throws), returns null instead of a partial map.
     */
    private Map<String, String> getHosts() {
        XmlResourceParser parser = null;
        Map<String, String> hosts = null;
        hosts = new HashMap<String, String>();
        try {
            parser = getResources().getXml(R.xml.hosts);
            // Moves past START_DOCUMENT so the loop begins at the first real event.
            parser.next();
            int eventType = parser.getEventType();
            String tag = null;
            String text = "", tagAttr = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                tag = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagAttr = parser.getAttributeValue(null, "domain");
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        Log.i(TAG, "tag: " + tag + " text:" + text + " tagAttr:" + tagAttr);
                        // Only a closing ip tag stores a pair. Clearing text and tagAttr
                        // afterwards keeps a later ip element from reusing them.
                        if (tag != null && tag.equals("ip") && text != null) {
                            hosts.put(tagAttr.trim(), text.trim());
                            text = "";
                            tagAttr = "";
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        return hosts;
    }

    private String replaceDomain(String gdURL) {
        try {
            Map<String, String> hosts = getHosts();
            String serverUrl = new String(gdURL);
            // Groups: 1 scheme, 2 host up to ':' or '/', 3 optional port, 4 the rest.
            String regexServerAddress = "(https?://)([^:^/]*)(:\\d*)?(.*)?";
            Pattern pattern = Pattern.compile(regexServerAddress);
            Matcher match = pattern.matcher(gdURL);
            String domain = "";
            match.find();
            domain = match.group(1) + match.group(2) + 
                        ((match.group(3) != null && !match.group(3).contains("null")) ? match.group(3) : "") +
                        ((match.group(4) != null) ? match.group(4) : "");
            for (Map.Entry<String, String> entry : hosts.entrySet()) {
                // Map keys are regular expressions that must match the whole host. HashMap
                // iteration order is unspecified, so if several keys match, any one of them may
                // win.
                if (match.group(2).matches(entry.getKey())) {
                    domain = match.group(1) + entry.getValue() + 
                                ((match.group(3) != null && !match.group(3).contains("null")) ? match.group(3) : "") +
                                ((match.group(4) != null) ? match.group(4) : "");
                    serverUrl = domain;
                    break;
                }
            }
            gdURL = serverUrl;
        } catch (Exception e){
            Log.e(TAG, "gdURL = " + gdURL);
            e.printStackTrace();
        }
        return gdURL;
    }
    
    private String makeLoginURL(String gdURL) {
        String retStr = null;
        if (gdURL.isEmpty()) {
            Log.e(TAG, "Login URL was invalid. Please check the base address first.");
            return null;
        }

        StringBuffer url = new StringBuffer(replaceDomain(gdURL));
        if (!gdURL.endsWith("/")) {
            url.append("/");
        }                    
        url.append("gd/authCheck.gspn?");
        retStr = url.toString();
                
        return retStr;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only regaining focus moves focus back to the OTP field; losing focus needs no action.
        if (!hasFocus) {
            return;
        }
        focusOTPEditText();
    }

    @Override
    protected void onResume() {
        Log.i(TAG,"onResume");
        super.onResume();
        // Every return to the screen restores two back presses before the uninstall broadcast.
        mBackCount = 2;
        focusOTPEditText();
    }

    /**
     * findViewById can return null if the current layout lacks the field, so the method does
     * nothing then. SHOW_IMPLICIT lets the system decide whether the keyboard actually appears.
     */
    private void focusOTPEditText() {
        EditText passwordEditText = findViewById(R.id.password);
        if (passwordEditText == null) {
            return;
        }
        passwordEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * A 14-digit UTC timestamp in year-month-day-hour-minute-second order.
     */
    private String getUtcTime() {
        return Utils.getUtcTime("yyyyMMddHHmmss");
    }

    /**
     * Only PARAM_VER "1", which is also the value when the key is absent, fills the fields.
     * Missing keys fall back to "0", "0", an empty OTP and a fixed URL. Null extras or another
     * version leave all four fields null.
     */
    private void setParameters(Bundle extras) {
        String paramVer;
        if (extras != null) {
            paramVer = extras.getString("PARAM_VER", "1");
            if (paramVer.equals("1") == true) {
                mModelName = extras.getString("MODEL_NO", "0");
                mSerialNumber = extras.getString("SERIAL_NO", "0");
                mOtp = extras.getString("OTP", "");
                mLoginRequestURL = extras.getString("REQUEST_URL", "https://203.0.113.4/");
                GdSecureLog.log(TAG, "KOtpLogin paramver1 modelName:" + mModelName + " serialNumber:" + mSerialNumber + " otp:" + mOtp);            
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otplogin_korea_qr);

        // The factory receives the application context rather than the activity, so the view model
        // does not hold on to this screen.
        mLoginViewModel = ViewModelProviders
                .of(this, new LoginViewModelFactory(this.getApplicationContext()))
                .get(KOTPLoginViewModel.class);


        Bundle extras = getIntent().getExtras();
        setParameters(extras);

        final EditText passwordEditText = findViewById(R.id.password);
        final Button loginButton = findViewById(R.id.login);
        final ProgressBar loadingProgressBar = findViewById(R.id.loading);
        final Button qrLoginButton = findViewById(R.id.qrlogin);
        
        mDiagnosticsService = null;
        mDiagnosticsServiceConnection = new ServiceConnection() {
            @Override
            public void onBindingDied(ComponentName arg0) {
                Log.i(TAG, "DiagnosticsService onBindingDied.");
                mDiagnosticsService = null;
            }

            @Override
            public void onNullBinding(ComponentName arg0) {
                Log.i(TAG, "DiagnosticsService onNullBinding.");
                mDiagnosticsService = null;
            }

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                mDiagnosticsService = (DiagnosticsService.LocalBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                mDiagnosticsService = null;
                // Losing the service ends the login screen, because a successful login could no
                // longer start diagnostics.
                finish();
            }
        };

        Intent diagnosticsServiceIntent = new Intent(KOTPLoginActivity.this, DiagnosticsService.class);
        // Flags 0 omit BIND_AUTO_CREATE, so the connection only succeeds if DiagnosticsService is
        // already running.
        bindService(diagnosticsServiceIntent, mDiagnosticsServiceConnection, 0);


        mLoginViewModel.getLoginFormState().observe(this, new Observer<LoginFormState>() {
            @Override
            public void onChanged(@Nullable LoginFormState loginFormState) {
                if (loginFormState == null) {
                    return;
                }
                Log.i(TAG,"LoginFormState onChanged isDataValid="+loginFormState.isDataValid());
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
                Log.i(TAG,"getLoginResult onChanged");
                loadingProgressBar.setVisibility(View.GONE);
                // After a failure the button is not re-enabled here. Clearing the text fires the
                // TextWatcher, and the resulting form state re-enables it.
                passwordEditText.setEnabled(true);

                if (loginResult.getError() != null) {
                    showLoginFailed(loginResult.getError(), loginResult.getRetryCount());
                    passwordEditText.setText("");
                    return;
                }
                
                if (loginResult.getSuccess() != null) {
                    updateUiWithUser(loginResult.getSuccess());
                }
                setResult(Activity.RESULT_OK);
                
                //Complete and destroy login activity once successful
                finish();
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
                Log.i(TAG,"afterTextChangedListener afterTextChanged");
                String password = passwordEditText.getText().toString();
                mLoginViewModel.loginDataChanged(password);
            }
        };
        // The watcher is attached before the prefilled OTP is set, so that text is validated at
        // once and a valid code enables the button without any typing.
        passwordEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the keyboard action to the default handling; it does not
                // start a login.
                return false;
            }
        });

        passwordEditText.setText(mOtp);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "KOTP Login button pressed");

                // The field and button stay disabled while the request runs. The result observer
                // re-enables the field, and the form state after validation re-enables the button.
                loadingProgressBar.setVisibility(View.VISIBLE);
                passwordEditText.setEnabled(false);
                loginButton.setEnabled(false);
                mLoginViewModel.login(mModelName, mSerialNumber, passwordEditText.getText().toString(), mLoginRequestURL);
                
                focusOTPEditText();
            }
        });

        qrLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText) findViewById(R.id.password);
                // Clearing first means a cancelled scan leaves an empty field, not the previous
                // code.
                editText.setText("");
                
                ScanOptions options = new ScanOptions();
                // Accepts QR and Data Matrix codes through QRScannerActivity on camera 0, with
                // orientation locked and no beep or saved image.
                options.setDesiredBarcodeFormats(ScanOptions.QR_CODE, ScanOptions.DATA_MATRIX);
                options.setCaptureActivity(QRScannerActivity.class);
                options.setOrientationLocked(true);
                options.setCameraId(0);
                options.setBeepEnabled(false);
                options.setBarcodeImageEnabled(false);
                mQRScannerLauncher.launch(options);
            }
        });

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.samsung.android.app.mobiledoctor.action.ACTION_REFRESH_OTP");

        // Turns the screen on and keeps it on while the login screen is shown.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Block the hard key
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_APP_SWITCH, true);
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_HOME, true);
        Utils.setSystemKeyBlock(getComponentName(), KEYCODE_WINK, true);

    }

    @Override
    protected void onDestroy() {
        Log.i(TAG,"onDestroy");
        super.onDestroy();
        
        // Releases the binding made in onCreate; the connection object is created there, so it
        // exists by the time onDestroy runs.
        unbindService(mDiagnosticsServiceConnection);
        mDiagnosticsService = null;
    }

    private void updateUiWithUser(LoggedInUserView model) {
        getString(R.string.welcome); 
        GdSecureLog.log(TAG, "Logged in successfully: " + model.getDisplayName());
        
        // Diagnostics start only if the service binding is connected; otherwise nothing is started
        // here, and the caller still finishes the activity.
        if (mDiagnosticsService != null) {
            mDiagnosticsService.startDiagnosticsOtpVerified();
        }
    }

    private void showLoginFailed(@StringRes Integer errorString, int retryCount) { 
        Log.i(TAG,"showLoginFailed");
        String errorMessage;
        // Only the generic failure message takes the retry count as a format argument; any other
        // resource is shown as is.
        if (errorString.intValue() == R.string.login_failed_message) {
            errorMessage = getString(R.string.login_failed_message, retryCount);
        } else {
            errorMessage = getString(errorString.intValue());
        }
        
        TextView errorMsg = (TextView)findViewById(R.id.errorMessage);
        errorMsg.setText(errorMessage);
        Log.e(TAG, errorMessage);
        
        //uninstall app if sent 5 times which exceeded wrong password try limits
        if (retryCount > 4) {
            uninstallApp();
        }
    }

    private void uninstallApp() {
        // Sends a broadcast with a fixed custom action; the action string is the whole contract
        // with its receiver.
        Intent uninstallIntent = new Intent("com.samsung.android.app.mobiledoctor.action.ACTION_UNINSTALL_APP");
        sendBroadcast(uninstallIntent);
    }

    /**
     * Back never closes the screen because super is not called. With the count at 2, the first
     * press shows a toast and the second sends the uninstall broadcast.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG,"onBackPressed");
        mBackCount--;
        if (mBackCount < 1) {
            uninstallApp();
        } else {
            Toast.makeText(KOTPLoginActivity.this,
                    getString(R.string.twice_backkey_press),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
