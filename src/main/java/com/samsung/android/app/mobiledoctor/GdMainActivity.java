/*
 * Runs a full-screen diagnostics session, but only when launched with the START_FROM_SERVICE
 * extra. It binds to DiagnosticsService and builds the Wi-Fi, certificate and uninstall helpers
 * from stored preferences. With USE_VPN on, it first launches an external VPN activity and
 * connects Wi-Fi only after that activity returns OK; otherwise it connects straight away. Each
 * resume, and each Wi-Fi availability callback, reruns a network check; with USE_OTP on, a
 * background task checks the server and certificate key, hands the key to the bound service and
 * then shows a toast or a blocking Wi-Fi popup. A power/USB receiver and the exit dialog end the
 * session through the service's uninstall call or the local uninstaller.
 */
package com.samsung.android.app.mobiledoctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.control.GdWifiManager;
import com.samsung.android.app.mobiledoctor.control.GdWifiMonitor;
import com.samsung.android.app.mobiledoctor.control.GdWindowManagerWrapper;
import com.samsung.android.app.mobiledoctor.manual.smartring.GdSmartRingPopupActivity;
import com.samsung.android.app.mobiledoctor.utils.Utils;

/**
 * Holds the binder reference, dialog references and resume flag as instance state; the background
 * task in checkNetworkAlive reads some of these, and the main thread writes them.
 */
public class GdMainActivity extends Activity {
    private final static String TAG = "GdMainActivity";

    /**
     * Passed to Utils.setSystemKeyBlock in onCreate together with the HOME and APP_SWITCH key
     * codes.
     */
    public final int KEYCODE_WINK = 1082;
    /* define normal and vpn request code */
    private final int GD_VPN_SETUP_REQUEST = 123;
    /**
     * Set just before the VPN activity is launched. onActivityResult ignores a
     * GD_VPN_SETUP_REQUEST result unless this is true. If the launch throws, it is reset to false.
     */
    private boolean mIsStartingVpnServiceCalled = false;

    /**
     * Null until onServiceConnected runs. It is cleared again on disconnect, binding death, null
     * binding and in onDestroy. It is read from the AsyncTask background thread as well as the
     * main thread.
     */
    private DiagnosticsService.LocalBinder mDiagnosticsService;
    private ServiceConnection mDiagnosticsServiceConnection;

    /**
     * Only the exact value "ON" lets tryConnectWifi call connectWifi; the stored default is "OFF".
     */
    String mWifiAutoConnect = "";

    /**
     * Static, so it outlives this instance and covers later instances in the same process; nothing
     * in this class sets it back to false, so the warning dialog appears at most once per process.
     */
    private static boolean mIsAlertMessageShown = false;
    /**
     * The check-Wi-Fi popup. At most one is referenced, because showCheckWifiPopup dismisses the
     * previous one first.
     */
    private AlertDialog mAliveAlertDialog = null;
    /**
     * True between onResume and onPause. onPostExecute checks it so that no dialog or toast is
     * raised on a paused activity.
     */
    private boolean mIsResumed = false;
    AlertDialog mAlertDialog = null;

    public LinearLayout mDeviceLayout;
    private TextView mMainMessage;
    private TextView mMainDebugMessage;
    private AppUninstaller mAppUninstaller;
    private GdWifiManager mWifiManager;
    private GdWifiMonitor mWifiMonitor;
    private GdCertManager mCertManager;
    /**
     * Copied from the launch extra. When true, power and USB broadcasts are ignored and the main
     * message starts empty.
     */
    private boolean mIsWirelessConnected;

    private Context mContext;

    //request code for wifi connecting dialog
    private final int OPEN_WIFI_SETTINFG_FROM_GD_STARTING_REQUEST = 1112349;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used for preferences, helpers and the service intent.
        // onDestroy sets it to null.
        mContext = getApplicationContext();

        Log.i(TAG,"GdMainActivity onCreate Aloha");
        Intent intent = getIntent();

        // An activity started without extras cannot tell whether the service launched it, so it
        // closes at once. This return skips all registration below, and onDestroy has to cope with
        // that.
        if(intent == null || intent.getExtras() == null){
            Log.i(TAG, "GdMainActivity finished. no extras");
            finish();
            return;
        }

        if(!intent.getExtras().getBoolean("START_FROM_SERVICE")) {
            Log.i(TAG, "GdMainActivity finished. it is not started from service.");
            finish();
            return;
        }

        // Bundle.getBoolean gives false when the key is absent, so a launch without this extra is
        // treated as a wired session.
        mIsWirelessConnected = intent.getExtras().getBoolean("IS_WIRELESS_CONNECTED");
        Log.i(TAG,"GdMainActivity isWirelessConnection: " + mIsWirelessConnected);

        setContentView(R.layout.activity_select_diagnostic2);

        /* add usb action filter for monitering USB connection status change */
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction("android.hardware.usb.action.USB_STATE");
        // From Android O on, the overload with flags is used, passing RECEIVER_EXPORTED; earlier
        // releases use the two-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mUsbConnectionReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mUsbConnectionReceiver, filter);
        }

        mDiagnosticsService = null;
        mDiagnosticsServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG,"DiagnosticsService conntected.");
                mDiagnosticsService = (DiagnosticsService.LocalBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG,"DiagnosticsService disconntected.");
                mDiagnosticsService = null;
                // Only a disconnect ends the activity. Binding death and a null binding just drop
                // the reference, which makes later service calls fall into their null branches.
                finish();
            }

            @Override
            public void onBindingDied(ComponentName name) {
                Log.i(TAG,"DiagnosticsService onBindingDied.");
                mDiagnosticsService = null;
            }

            @Override
            public void onNullBinding(ComponentName name) {
                Log.i(TAG,"DiagnosticsService onNullBinding.");
                mDiagnosticsService = null;
            }
        };

        // With flags 0 there is no BIND_AUTO_CREATE, so the connection fires only while the
        // service is running by other means. A false return calls finish(), but onCreate still
        // runs the setup below.
        if (!bindService(new Intent(mContext, DiagnosticsService.class), mDiagnosticsServiceConnection, 0)) {
            Log.e(TAG, "fail to bind diagnosticsservice. finished.");
            finish();
        }

        /* init uninstaller */
        mAppUninstaller = new AppUninstaller(mContext);
        mWifiManager = new GdWifiManager(mContext);
        mWifiMonitor = new GdWifiMonitor(mContext);
        // Registered here and unregistered in onDestroy. The listener that reacts to Wi-Fi
        // availability is attached only in onResume and detached in onPause.
        mWifiMonitor.register();
        mWifiMonitor.setWirelessConnected(mIsWirelessConnected);

        //turn the screen on and keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Blocks these keys for this component while the session runs; onKeyDown passes other keys
        // through.
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_APP_SWITCH, true);
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_HOME, true);
        Utils.setSystemKeyBlock(getComponentName(), KEYCODE_WINK, true);

        mMainDebugMessage = (TextView)findViewById(R.id.main_debug_message);
        mMainMessage = (TextView)findViewById(R.id.main_message);
        if(mIsWirelessConnected){
            mMainMessage.setText("");
        }

        // The channel is stored as a string and shown one-based. For example, the default "9"
        // parses to 9 and the label reads "Device 10". A non-numeric value makes parseInt throw.
        int channel = Integer.parseInt(GdPreferences.get(mContext, "CHANNEL_NUMBER", "9"));
        TextView deviceChannelNumView = (TextView)findViewById(R.id.device_channel_num);
        deviceChannelNumView.setText("Device " + (channel+1));
        mDeviceLayout = (LinearLayout) findViewById(R.id.device_num_layout);
        // Common.getDeviceColor picks the background colour from the same zero-based channel
        // number.
        mDeviceLayout.setBackgroundColor(Common.getDeviceColor(channel));

        /* check for wifi connection */
        mWifiAutoConnect = GdPreferences.get(GdMainActivity.this, "LOGIN_WIFI_AUTO_CONNECT", "OFF");
        // When they are unset, SSID and password fall back to the literal "OFF" and are handed to
        // the Wi-Fi manager as they are.
        String mWifiAutoConnectSSID = GdPreferences.get(GdMainActivity.this, "LOGIN_WIFI_AUTO_CONNECT_SSIDv", "OFF");
        String mWifiAutoConnectPW = GdPreferences.get(GdMainActivity.this, "LOGIN_WIFI_AUTO_CONNECT_PW", "OFF");
        mWifiManager.setConnectionInfo(mWifiAutoConnectSSID,mWifiAutoConnectPW);
        Log.i(TAG,"mWifiAutoConnect:"+mWifiAutoConnect+" mWifiAutoConnectSSID:"+mWifiAutoConnectSSID);

        mCertManager = new GdCertManager();
        // Token and server address default to empty strings; isAlive and the key checks later run
        // against whatever was stored.
        mCertManager.setToken(GdPreferences.get(mContext, "CERT_TOKEN", ""));
        mCertManager.setServerAddress(GdPreferences.get(mContext, "OTPLOGIN_URL", ""));

        // Raised before any network step, so it sits over the screen while the VPN or Wi-Fi
        // start-up runs.
        showAlertMessage();

        // With VPN in use, Wi-Fi is not touched here; onActivityResult starts it once the VPN
        // activity returns OK.
        if(isUseVpnEnabled()) {
            startVpnService();
        } else {
            tryConnectWifi();
        }
    }

    private void startVpnService() {
        Log.i(TAG,"start vpn service");
        // Clearing the grant first makes tryConnectWifi and handleNetwork wait until
        // onActivityResult sets it again.
        GdGlobal.mIsUseVpnGranted = false;
        try {
            /* start vpn popup */
            mIsStartingVpnServiceCalled = true; /* for distinguish other activity */
            Intent i = new Intent();
            i.setClassName("com.samsung.android.app.mobiledoctor.gdvpn", "com.samsung.android.app.mobiledoctor.gdvpn.MainActivity");
            i.setAction(Intent.ACTION_MAIN);
            i.putExtra("START_OPTION","DEFAULT");
            // If the VPN package or activity is missing, startActivityForResult throws. The catch
            // resets the flag, and no Wi-Fi attempt follows on this path.
            startActivityForResult(i, GD_VPN_SETUP_REQUEST);
            Log.i(TAG,"StartGdVpnService in GD");
        } catch (Exception ex) {
            mIsStartingVpnServiceCalled = false;
            ex.printStackTrace();
            Log.i(TAG,"The GdVpn apk is not existed. ignored.");
        }
    }
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data){
        super.onActivityResult(reqCode, resCode, data);
        if(reqCode == GD_VPN_SETUP_REQUEST) {
            if (mIsStartingVpnServiceCalled == false) {
                Log.i(TAG,"Ignored. VPN Setup request");
                return;
            }

            if(resCode == RESULT_OK) {
                GdGlobal.mIsUseVpnGranted = true;
                Log.i(TAG,"GD_VPN_SETUP_REQUEST result ok arrived");
                // Asks the service to enable Wi-Fi and then tries to connect at once.
                // tryConnectWifi now passes its VPN guard because the grant was just set.
                enableWifiAsync();
                tryConnectWifi();
                // The stored product type picks the follow-up popup: "BUDS" or "SMARTRING". Any
                // other value starts no popup.
                if(GdPreferences.get(mContext, "PRODUCT_TYPE", "").contentEquals("BUDS")) {
                    Intent i = new Intent(getApplicationContext(), GdBudsPopupActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                } else if(GdPreferences.get(mContext, "PRODUCT_TYPE", "").contentEquals("SMARTRING")) {
                    Intent i = new Intent(getApplicationContext(), GdSmartRingPopupActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                }
            } else {
                Log.i(TAG,"User pressed cancell button.");
                // Any result other than RESULT_OK, including a cancel, removes the app through
                // AppUninstaller.
                mAppUninstaller.uninstallApp();
            }
        } else if(reqCode == OPEN_WIFI_SETTINFG_FROM_GD_STARTING_REQUEST) {
            Log.i(TAG,"OPEN_WIFI_SETTINFG_FROM_GD_STARTING_REQUEST arrived");
            return;
        }
    }

    /**
     * Sends an ENABLE_WIFI notification to "DIAG_MANAGER" through the bound service. If the
     * service is not bound yet, it only logs, and exceptions from the call are printed and
     * swallowed.
     */
    private void enableWifiAsync() {
        Log.i(TAG,"enable wifi async");
        try {
            if(mDiagnosticsService != null) {
                mDiagnosticsService.sendNotification("DIAG_MANAGER",
                        new GDNotiBundle("ENABLE_WIFI"));
            } else {
                Log.i(TAG,"failed to send command : enable wifi");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the process-wide grant that startVpnService clears and onActivityResult sets.
     */
    private boolean isVpnReady() {

        return GdGlobal.mIsUseVpnGranted;
    }
    /**
     * Guards run in order: an existing Wi-Fi connection stops early, then a pending VPN grant, and
     * only then is the auto-connect setting consulted.
     */
    private void tryConnectWifi() {
        if(isWifiConnected()) {
            Log.i(TAG,"tryConnectWifi: already wifi turned on");
            return;
        }

        if(isUseVpnEnabled() && !isVpnReady()) {
            Log.i(TAG,"tryConnectWifi: ignored. vpn is not ready.");
            return;
        }

        if(mWifiAutoConnect.equals("ON")){
            mWifiManager.connectWifi();
        } else {
            Log.i(TAG,"tryConnectWifi try off");
        }
    }

    private boolean isWifiConnected() {
        return mWifiManager.isWifiConnected();
    }

    /**
     * Only the exact value "ON" counts; a missing preference defaults to "OFF".
     */
    private boolean isUseVpnEnabled() {
        String useVpn = GdPreferences.get(getApplicationContext(), "USE_VPN", "OFF");
        if(useVpn.contentEquals("ON")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Attaching the listener here and detaching it in onPause means Wi-Fi availability triggers
     * handleNetwork only while the activity is in front.
     */
    @Override
    public void onResume(){
        super.onResume();

        Log.i(TAG, "GdMainActivity onResume");
        mIsResumed = true;

        if(mWifiMonitor != null) {
            mWifiMonitor.setGdWifiListener(mGdWifiListener);
        }

        handleNetwork();
    }

    /**
     * Static and context-based, so the background task can call it with the application context.
     */
    private static boolean isUseOtpEnabled(Context context){
        if(GdPreferences.get(context, "USE_OTP", "OFF").contentEquals("ON")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs from onResume and from the Wi-Fi listener. It does nothing unless OTP is on and, when
     * VPN is used, the VPN grant has arrived. Otherwise it attempts a connection and starts the
     * asynchronous liveness check.
     */
    private void handleNetwork() {
        if(!isUseOtpEnabled(getApplicationContext())) {
            return;
        }

        if(isTestRunning()) {
            Log.i(TAG,"Ignored checking network alive. test is running...");
            return;
        }

        /* wait until vpn ready */
        if(isUseVpnEnabled() && !isVpnReady()) {
            return;
        }

        /* check connection */
        tryConnectWifi();
        checkNetworkAlive();
    }

    /**
     * Delegates to the certificate manager; with no manager it reports false, which ends the
     * background check with failure.
     */
    private boolean isAlive(){
        if(mCertManager != null) {
            return mCertManager.isAlive(getApplicationContext());
        } else {
            return false;
        }
    }

    private void createEncKey(){
        if(mCertManager != null) {
            mCertManager.createEncKey(getApplicationContext());
        }
    }
    /**
     * User ID, certificate hint and IV come from preferences with empty defaults and are checked
     * together by the certificate manager.
     */
    private boolean isEncKeyValid() {
        String userId = GdPreferences.get(getApplicationContext(), "USER_ID", "");
        String certHint = GdPreferences.get(getApplicationContext(), "CERT_HINT", "");
        String iv = GdPreferences.get(getApplicationContext(), "CERT_IV", "");
        if(mCertManager != null) {
            return mCertManager.isEncKeyValid(certHint, userId, iv);
        } else {
            return false;
        }
    }

    /**
     * Polls up to ten times with one-second sleeps, so it can block for about ten seconds. That is
     * why it is called only from doInBackground. On timeout it returns quietly, and the caller
     * checks the reference again.
     */
    private void waitForDiagnosticsServiceConnected() {
        int i = 0;
        while(i < 10) {
            if (mDiagnosticsService != null) {
                Log.i(TAG, "diagnosticsservice.connected");
                return;
            }

            try{
                Log.i(TAG,"waiting diagnosticsservice.connection " + i);
                Thread.sleep(1000);
                i++;
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * The background step returns true only when OTP is on, Wi-Fi is connected, the server answers
     * and the key checks valid. For example, OTP on with Wi-Fi off returns false, and
     * onPostExecute shows the popup.
     */
    private void checkNetworkAlive(){
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                if(isUseOtpEnabled(getApplicationContext()) && isWifiConnected()) {
                    if(isAlive()){
                        // The key is created only after the liveness check succeeds, and it must
                        // exist before isEncKeyValid can judge it.
                        createEncKey();
                        if(isEncKeyValid()){
						/* set key to service */
                            /* wait until diagnostics service connected for Wifi monitoring */
                            waitForDiagnosticsServiceConnected();


                            // Checked again because the wait above can time out with the service
                            // still unbound.
                            if (mDiagnosticsService != null) {
                                if(mCertManager != null) {
                                    mDiagnosticsService.setEncKey(mCertManager.getEncKey(), mCertManager.getIv());
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "KeyValid", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Service not ready", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            // Returns true even when the service was not ready, so the popup is
                            // removed and the network-alive toast still appears.
                            return true;
                        } else {
                            // mCertManager is non-null here, because isAlive returns false without
                            // it. The error code "5231" gets its own string resource shown as a
                            // long toast; any other code gets a short generic toast.
                            if(mCertManager.getLastErrorCode().contentEquals("5231")) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.IDS_CERTHUB_PCMOBILESECRETKEY_ERRORCODE_5231),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "KeyNotValid.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(!mIsResumed) { /* paused or gone: onResume checks again */
                    return;
                }
                // Failure raises the blocking Wi-Fi popup; success dismisses any earlier popup and
                // shows a short confirmation.
                if(result == false) {
                    /* check network alive failed */
                    showCheckWifiPopup();
                } else {
                    removeCheckWifiPopup();
                    /* show message for network is well connected */
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.IDS_NETWORK_ALIVE),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * From Tiramisu on, the picker is aimed at the settings package with button-bar extras and
     * kept out of recents, and a missing activity is logged. Earlier releases send the bare action
     * with no catch. Both paths use the request code that onActivityResult ignores.
     */
    private void openWifiConnectionSetting() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.i(TAG,"open wifi connection setting tiramisu");
            Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
            intent.setPackage("com.android.settings");
            intent.putExtra("extra_prefs_show_button_bar", true);
            intent.putExtra("wifi_enable_next_on_connect", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            try {
                startActivityForResult(intent, OPEN_WIFI_SETTINFG_FROM_GD_STARTING_REQUEST);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG," openWifiConnectionSetting: Failed to start Settings Activity");
            }
        } else {
            Log.i(TAG,"open wifi connection setting previous");
            Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
            startActivityForResult(intent, OPEN_WIFI_SETTINFG_FROM_GD_STARTING_REQUEST);
        }
    }

    /*
     * This is a procedure when the network is not available.
     * The user can open the wifi settings or terminate the app.
     */
    private void showCheckWifiPopup(){
        // Dismissing first keeps at most one popup referenced and on screen.
        removeCheckWifiPopup();

        Log.i(TAG,"show checkWifiPopup");
        AlertDialog.Builder builder = new AlertDialog.Builder(GdMainActivity.this);
        builder.setTitle(R.string.alive_warning_popup_title)
                .setMessage(R.string.alive_warning_popup_body)
                .setPositiveButton(R.string.alive_warning_popup_okbutton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The dialog cannot be cancelled, so the user must either open
                                // Wi-Fi settings here or uninstall through the negative button.
                                openWifiConnectionSetting();
                            }
                        })
                .setNegativeButton(R.string.alive_warning_popup_nobutton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Log.i(TAG,"User pressed terminate button.");
                                mAppUninstaller.uninstallApp();
                            }
                        })
                .setCancelable(false);

        mAliveAlertDialog = builder.create();
        if(mAliveAlertDialog != null) {
            mAliveAlertDialog.show();
        }
    }

    private void removeCheckWifiPopup(){
        Log.i(TAG,"remove checkWifiPopup");
        if(mAliveAlertDialog != null){
            mAliveAlertDialog.dismiss();
            mAliveAlertDialog = null;
        }
    }

    /**
     * The OK listener is empty; pressing the button just dismisses the dialog through
     * AlertDialog's default behaviour.
     */
    void showAlertMessage(){
        if(mIsAlertMessageShown) { /* if previous popup is shown, ignor */
            return;
        }

        mIsAlertMessageShown = true; /* update status before showing */

        AlertDialog.Builder builder = new AlertDialog.Builder(GdMainActivity.this);
        builder.setTitle(R.string.warning_popup_title)
                .setMessage(R.string.warning_popup_body)
                .setPositiveButton(R.string.warning_popup_okbutton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setCancelable(false);

        mAlertDialog = builder.create();
        if(mAlertDialog != null) {
            mAlertDialog.show();
        }
    }

    /**
     * Called from onPause. Because the static flag stays true, a dialog dismissed this way is not
     * shown again on resume.
     */
    void removeAlertMessage() {
        if(mAlertDialog != null){
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * For levels at or above the threshold, it trims the window manager wrapper and requests
     * garbage collection.
     */
    @Override
    public void onTrimMemory(int level) {
        Log.i(TAG,"GdMainActivity onTrimMemory : " + level);
        super.onTrimMemory(level);

		/* clean up if level is background release */
        if(level >= 60) { //TRIM_MEMORY_BACKGROUND=60 in android
            GdWindowManagerWrapper.trimMemory(level);
            System.gc();
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "GdMainActivity onPause");
        super.onPause();
        // Cleared before the listener is detached, so a background check that finishes while
        // paused skips its UI work; onResume starts a fresh check.
        mIsResumed = false;

        if(mWifiMonitor != null) {
            mWifiMonitor.setGdWifiListener(null);
        }

        // Dialogs are dismissed on pause so they are not left tied to a window that is going away.
        removeAlertMessage();
        removeCheckWifiPopup();
    }

    /**
     * Cleanup tolerates a partial onCreate, where an early return may have left the receiver
     * unregistered and the helpers null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "GdMainActivity onDestroy");

        try {
            // unregisterReceiver throws for a receiver that was never registered, which happens
            // when onCreate returned early, so the exception is swallowed.
            unregisterReceiver(mUsbConnectionReceiver);
        } catch(Exception ex) {}
        if(mWifiMonitor != null) {
            mWifiMonitor.unregister();
        }

        // Unbinds only while a service reference is held, then clears it so later callbacks see
        // null.
        if(mDiagnosticsService != null) {
            unbindService(mDiagnosticsServiceConnection);
            mDiagnosticsService = null;
        }

        mContext = null;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown" + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Always returns false, so handleNetwork's test-running guard never stops it.
     */
    private boolean isTestRunning() {
        return false;
    }

    /**
     * Writes the DEBUG_MESSAGE extra into the debug text view; a null intent leaves an empty
     * string.
     */
    private final BroadcastReceiver mDebugMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mMainDebugMessage != null) {
                String message = "";
                if(intent != null) {
                    message = intent.getStringExtra("DEBUG_MESSAGE");
                }
                mMainDebugMessage.setText(message);
            }
        }
    };

    /**
     * Each Wi-Fi availability callback reruns the full handleNetwork sequence, including a new
     * liveness check.
     */
    private final GdWifiMonitor.IGdWifiListener mGdWifiListener = new GdWifiMonitor.IGdWifiListener() {
        @Override
        public void onGdWifiAvailable(Network network) {
            Log.i(TAG,"onGdWifiAvailable called");
            handleNetwork();
        }
    };


    /**
     * connected starts as true, so only a USB_STATE broadcast whose extras carry connected=false
     * counts as a disconnect. For example, USB_STATE with connected=false takes the disconnect
     * branch, while USB_STATE with connected=true changes nothing.
     */
    private final BroadcastReceiver mUsbConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            boolean connected = true;

            if (action.equals("android.hardware.usb.action.USB_STATE")) {
                Bundle extras = intent.getExtras();
                if (extras != null)
                    connected = extras.getBoolean("connected");
            }

            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                Log.i(TAG, "UsbConnectionReceiver ACTION_POWER_CONNECTED");
                if(mIsWirelessConnected) {
                    Log.i(TAG,"ignored.. wireless connection");
                    return;
                }

                if (mMainMessage != null) {
                    mMainMessage.setText("");
                }
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED) || (!connected)) {
                Log.i(TAG, "UsbConnectionReceiver ACTION_POWER_DISCONNECTED action=" + action);
                if(mIsWirelessConnected) {
                    Log.i(TAG,"ignored.. wireless connection");
                    return;
                }

                // When the service wants to keep the session, only a reconnect prompt is shown;
                // otherwise it asks the service to uninstall with false and closes the activity.
                if (DiagnosticsService.isWantKeep()) {
                    Log.i(TAG, "ignored..");
                    if(!mIsWirelessConnected && mMainMessage != null) {
                        mMainMessage.setText(R.string.IDS_CONNECT_USB_TO_GO_NEXT_STEP);
                    }
                } else {
                    if (mDiagnosticsService != null) {
                        mDiagnosticsService.uninstallApp(false);
                    }
                    Log.i(TAG, "will be finished");
                    finish();
                }
            }
        }
    };


    /**
     * A second back press within 2000 ms opens the exit dialog; the delayed runnable clears the
     * flag after that window.
     */
    private boolean mBackPressedOnce = false;
    @Override
    public void onBackPressed() {
        Log.i(TAG,"onBackPressed");
        if(mBackPressedOnce){
            showExitAlertMessage(); //shows dialog
            return;
        }
        mBackPressedOnce = true;
        Toast.makeText(mContext, R.string.IDS_PRESS_BACK_AGAIN_TO_EXIT, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mBackPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Confirming calls the service's uninstall with true and finishes; declining only dismisses
     * the dialog. The dialog cannot be cancelled, so one button must be pressed.
     */
    AlertDialog mExitAlertDialog = null;
    void showExitAlertMessage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(GdMainActivity.this);
        builder.setTitle(R.string.IDS_REALLY_EXIT_TITLE)
                .setMessage(R.string.IDS_REALLY_EXIT)
                .setPositiveButton(R.string.IDS_REALLY_EXIT_OK_BUTTON,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                removeExitAlertMessage();
                                if(mDiagnosticsService != null) {
                                    mDiagnosticsService.uninstallApp(true);
                                }
                                finish();
                            }
                        })
                .setNegativeButton(R.string.IDS_REALLY_EXIT_NO_BUTTON,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                removeExitAlertMessage();
                            }
                        })
                .setCancelable(false);

        mExitAlertDialog = builder.create();
        if(mExitAlertDialog != null) {
            mExitAlertDialog.show();
        }
    }

    void removeExitAlertMessage() {
        if(mExitAlertDialog != null){
            mExitAlertDialog.dismiss();
            mExitAlertDialog = null;
        }
    }
}
