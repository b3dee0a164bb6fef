/*
 * Full-screen popup shown during a diagnostic session that watches USB and power broadcasts and
 * ends the session when the cable is pulled. onCreate registers the receiver, binds
 * DiagnosticsService, keeps the screen on, blocks system keys and shows the USB message when the
 * intent asks for it. On a disconnect the receiver finishes the activity and calls
 * uninstallApp(false), unless the link is wireless or the service wants to keep running. Two back
 * presses within 2 seconds open a confirm dialog whose OK calls uninstallApp(true). Pausing
 * finishes the activity, and onDestroy undoes the registration and the binding.
 */
package com.samsung.android.app.mobiledoctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.utils.Utils;

public class GdPopupActivity extends Activity {
    private static String TAG = "GdPopupActivity";
    protected DiagnosticsService.LocalBinder mDiagnosticsService;
    TextView mMessageBody;
    TextView mMessageTitle;
    boolean mShowMessage;
    public static final int KEYCODE_WINK = 1082;
    private static final int SAMSUNG_INPUTKEYCODE = 1000;
    private boolean mIsWirelessConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()Aloha");
        //usb 제거 브로드 케스트 등록
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction("android.hardware.usb.action.USB_STATE");

        // The flags overload exists from API 26; there the receiver is registered as exported so
        // broadcasts from other senders reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.registerReceiver(mUsbConnectionReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(mUsbConnectionReceiver, filter);
        }

        Bundle extras = getIntent().getExtras();
        // Assumes the launch intent carries extras; a missing key reads as false, so disconnects
        // are then acted on.
        mIsWirelessConnected = extras.getBoolean("IS_WIRELESS_CONNECTED");
        Log.i(TAG, "GdPopupActivity isWirelessConnection: " + mIsWirelessConnected);

        //diagnostics service 바인드 시도.
        Intent intent = new Intent(this, DiagnosticsService.class);
        // Flags 0 omit BIND_AUTO_CREATE, so this binding does not start the service, and
        // onServiceConnected arrives only once the service is running. finish() does not stop
        // onCreate, so the rest of it still runs after a failed bind.
        if (!bindService(intent, mDiagnosticsServiceConnection, 0)) {
            Log.e(TAG, "fail to bind diagnosticsservice. finished.");
            finish();
        }

        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        getWindow().addFlags(flags);

        //Recent apps, home, wink key 막기
        Utils.setSystemKeyBlock(this.getComponentName(), KeyEvent.KEYCODE_APP_SWITCH, true); //187
        Utils.setSystemKeyBlock(this.getComponentName(), KeyEvent.KEYCODE_HOME, true); //3
        Utils.setSystemKeyBlock(this.getComponentName(), KEYCODE_WINK , true); //1082
        setContentView(R.layout.activity_connect_usb);

        mMessageBody = (TextView) findViewById(R.id.connect_usb_message_desc);
        mMessageTitle = (TextView) findViewById(R.id.connect_usb_message_title);

        Intent busLoadIntent = getIntent();
        // Without the extra the title and body stay blank, and the receiver never writes the
        // connecting text because mShowMessage is false.
        mShowMessage = busLoadIntent.getBooleanExtra("SHOW_CONNECT_USB_POPUP", false);

        if (mShowMessage) {
            mMessageBody.setText(R.string.USB_CONNECTION_POPUP_DESC);
            mMessageTitle.setText(R.string.USB_CONNECTION_POPUP_TITLE);
        } else {
            mMessageBody.setText("");
            mMessageTitle.setText("");
        }
    }

    private ServiceConnection mDiagnosticsServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast works because the service returns its local binder in the same process,
            // giving direct calls into the service.
            mDiagnosticsService = (DiagnosticsService.LocalBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only a lost connection closes the popup. A dead or null binding just drops the
            // reference, and every use below checks it for null first.
            mDiagnosticsService = null;
            finish();
        }

        @Override
        public void onBindingDied(ComponentName componentName) {
            mDiagnosticsService = null;
        }

        @Override
        public void onNullBinding(ComponentName componentName) {
            mDiagnosticsService = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any loss of foreground closes the popup; clearing mShowMessage also stops a late
        // broadcast from writing the connecting text.
        mMessageTitle.setText("");
        mMessageBody.setText("");
        mShowMessage = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the receiver registration and the service binding made in onCreate.
        unregisterReceiver(mUsbConnectionReceiver);
        unbindService(mDiagnosticsServiceConnection);
        mDiagnosticsService = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown" + keyCode);
        // Returning true consumes the menu and recent-apps keys, so their default handling never
        // runs.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
            Log.i(TAG, "KeyEvent.KEYCODE_MENU");
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private BroadcastReceiver mUsbConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stays true unless a USB_STATE broadcast has extras whose connected value is false or
            // absent. Such a broadcast is handled like a power disconnect, while one with no
            // extras at all changes nothing.
            boolean connected = true;

            if (action.equals("android.hardware.usb.action.USB_STATE")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    connected = extras.getBoolean("connected");
                }
            }

            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                Log.i(TAG, "UsbConnectionReceiver ACTION_POWER_CONNECTED");
                //usb 연결되었습니다. 를 표시
                if (mShowMessage) {
                    mMessageBody.setText(R.string.USB_CONNECTION_POPUP_CONNECTING);
                }
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED) || connected == false) {
                Log.i(TAG, "UsbConnectionReceiver ACTION_POWER_DISCONNECTED action=" + action);
                // A wireless session, or a service that asks to be kept, ignores the disconnect
                // and leaves the popup open.
                if (mIsWirelessConnected) {
                    Log.i(TAG, "ignored.. wireless connection");
                    return;
                }

                if (DiagnosticsService.isWantKeep()) {
                    Log.i(TAG, "ignored..");
                    return;
                }
                Log.i(TAG, "will be finished");
                // finish() only schedules teardown, so the uninstall request below still runs with
                // the binder reference in place.
                finish();
                if (mDiagnosticsService != null) {
                    mDiagnosticsService.uninstallApp(false);
                }
            }
        }
    };

    private boolean mBackPressedOnce = false;

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        // A second press while the flag is still set opens the exit dialog instead of the toast.
        if (mBackPressedOnce == true) {
            showExitAlertMessage();
            return;
        }
        mBackPressedOnce = true;
        Toast.makeText(this, R.string.IDS_PRESS_BACK_AGAIN_TO_EXIT, Toast.LENGTH_SHORT).show();
        // Clears the flag 2000 ms later on the current thread's looper, so the second press must
        // come within that window.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mBackPressedOnce = false;
            }
        }, 2000);
    }

    AlertDialog mExitAlertDialog = null;

    void showExitAlertMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so back or an outside tap cannot dismiss it; one of the
        // two buttons has to be chosen.
        builder.setTitle(R.string.IDS_REALLY_EXIT_TITLE)
                .setMessage(R.string.IDS_REALLY_EXIT)
                .setPositiveButton(R.string.IDS_REALLY_EXIT_OK_BUTTON, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeExitAlertMessage();
                        if (mDiagnosticsService != null) {
                            // Called with true here, while the disconnect path passes false.
                            mDiagnosticsService.uninstallApp(true);
                        }
                        finish();
                    }
                })
                .setNegativeButton(R.string.IDS_REALLY_EXIT_NO_BUTTON, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeExitAlertMessage();
                    }
                }).setCancelable(false);;
        mExitAlertDialog = builder.create();
        if (mExitAlertDialog != null) {
            mExitAlertDialog.show();
        }
    }

    void removeExitAlertMessage() {
        // Null-safe, and clearing the field keeps a second call from dismissing again.
        if (mExitAlertDialog != null) {
            mExitAlertDialog.dismiss();
            mExitAlertDialog = null;
        }
    }
}
