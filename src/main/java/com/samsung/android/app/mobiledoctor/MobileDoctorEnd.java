/*
 * Shows the closing screen of a diagnostic run. onCreate binds to DiagnosticsService without the
 * auto-create flag, listens for power and USB state broadcasts, blocks the home, recents and wink
 * keys, shows the device channel label and colour, and copies the result counts from the global
 * counter. The screen can be left in two ways: a double back press followed by a confirm dialog,
 * or a cable disconnect. Both finish the activity and ask the bound service to uninstall the app,
 * passing true from the dialog and false on disconnect. The binder field is shared by both paths
 * and is null whenever no binding exists, so each use checks it first.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.utils.Utils;

public class MobileDoctorEnd extends Activity {

	private static final int SAMSUNG_INPUTKEYCODE = 1000;
	private static final String TAG = "MobileDoctorEnd";
	/**
	 * Custom key code blocked in onCreate together with home and recents.
	 */
	public static final int KEYCODE_WINK = 1082;

	private int mTotalCnt = 0;							/* Total count of diagnostic */
	private int mPassCnt = 0;							/* Pass count of diagnostic */
	private int mFailCnt = 0;							/* Fail count of diagnostic */
	private int mCheckCnt = 0;							/* Check count of diagnostic */
	private int mNaCnt = 0;								/* NA count of diagnostic */
	/**
	 * Count of USKIP results, filled by countResult like the counters above.
	 */
	private int mSkipCnt = 0;
	private int mDeviceNum;
    private boolean mIsWirelessConnected = false;

	public LinearLayout mDeviceLayout;

	/**
	 * Static reference that onCreate sets to the newest instance.
	 */
	public static Activity thisActivity;

	/**
	 * Binder to the service. It is null until onServiceConnected and is null again after
	 * disconnect, null binding, binding death or onDestroy.
	 */
	protected DiagnosticsService.LocalBinder mDiagnosticsService = null;

	/**
	 * Only onServiceDisconnected closes the screen; the null-binding and binding-died callbacks
	 * just drop the binder, so the exit paths then skip the uninstall call.
	 */
	private ServiceConnection mDiagnosticsServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mDiagnosticsService = (DiagnosticsService.LocalBinder) service;
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mDiagnosticsService = null;
			finish();
		}

		@Override
		public void onNullBinding(ComponentName name) {
			Log.i(TAG, "DiagnosticsService onNullBinding.");
			mDiagnosticsService = null;
		}

		@Override
		public void onBindingDied(ComponentName name) {
			Log.i(TAG, "DiagnosticsService onBindingDied.");
			mDiagnosticsService = null;
		}
	};

	/**
	 * The total is read with getAllResultCount rather than summed from the five values, so it is
	 * not tied to those five types.
	 */
	private void countResult() {
		/* Get local result information from global result counter */
		mPassCnt = GdGlobal.mTotalResultCounter.getCount(Defines.ResultType.PASS);
		mFailCnt = GdGlobal.mTotalResultCounter.getCount(Defines.ResultType.FAIL);
		mCheckCnt = GdGlobal.mTotalResultCounter.getCount(Defines.ResultType.CHECK);
		mNaCnt = GdGlobal.mTotalResultCounter.getCount(Defines.ResultType.NA);
		mSkipCnt = GdGlobal.mTotalResultCounter.getCount(Defines.ResultType.USKIP);

		/* Calculate total count of diagnostic for this device */
		mTotalCnt = GdGlobal.mTotalResultCounter.getAllResultCount();

		Log.i(TAG, "mTotalCnt: " + mTotalCnt);
		Log.i(TAG, "mPassCnt: " + mPassCnt);
		Log.i(TAG, "mFailCnt: " + mFailCnt);
		Log.i(TAG, "mCheckCnt: " + mCheckCnt);
		Log.i(TAG, "mNaCnt: " + mNaCnt);
		Log.i(TAG, "mSkipCnt: " + mSkipCnt);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry extras; a missing key reads as false, which means a
		// cable unplug will end the screen.
		mIsWirelessConnected = getIntent().getExtras().getBoolean("IS_WIRELESS_CONNECTED");
		Log.i(TAG, "MobileDoctorEnd isWirelessConnection: " + mIsWirelessConnected);

        /*
         * bind the service to stop if Android device was disconnected to PC.
         * */
        if (!bindService(new Intent(this, DiagnosticsService.class), mDiagnosticsServiceConnection, 0)) {
            // finish() does not return from onCreate, so the rest of the setup below still runs.
            Log.e(TAG, "fail to bind diagnosticsservice. finished.");
            finish();
        }

        // Clearing the keep flag here makes the receiver act on a later disconnect unless
        // something sets it again.
        DiagnosticsService.setWantKeep(false);
        IntentFilter filterConnection = new IntentFilter();
        filterConnection.addAction(Intent.ACTION_POWER_CONNECTED);
        filterConnection.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // With both power and USB state actions, an unplug reported by either broadcast reaches
        // the receiver.
        filterConnection.addAction("android.hardware.usb.action.USB_STATE");
        // The three-argument registerReceiver exists from API 26; RECEIVER_EXPORTED lets
        // broadcasts sent from outside the app be delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mUsbConnectionReceiver, filterConnection, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mUsbConnectionReceiver, filterConnection);
        }

		thisActivity = this;

		setContentView(R.layout.activity_diagnostics_end);

		// Wakes the screen and keeps it on so the result stays visible.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		/* Disable default key event of system */
		Utils.setSystemKeyBlock(this.getComponentName(), KeyEvent.KEYCODE_APP_SWITCH, true);
		Utils.setSystemKeyBlock(this.getComponentName(), KeyEvent.KEYCODE_HOME, true);
		Utils.setSystemKeyBlock(this.getComponentName(), KEYCODE_WINK, true);

		TextView tv = (TextView) this.findViewById(R.id.device_channel_num);

		// The channel is stored zero-based as a string: "3" shows "Device 4", and the default "9"
		// shows "Device 10". A non-numeric value throws NumberFormatException.
		mDeviceNum = Integer.parseInt(GdPreferences.get(this, "CHANNEL_NUMBER", "9"));
		tv.setText("Device " + (mDeviceNum + 1));

		mDeviceLayout = (LinearLayout) this.findViewById(R.id.device_num_layout);
		mDeviceLayout.setBackgroundColor(Common.getDeviceColor(mDeviceNum));
		countResult();
	}

	/**
	 * Arms the double-press exit. With presses at 0 ms and 1500 ms the dialog opens; at 0 ms and
	 * 2500 ms the flag has already been reset, so the second press only shows the toast again.
	 */
	private boolean mBackPressedOnce = false;

	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");

		if (mBackPressedOnce == true) {
			showExitAlertMessage();
		} else {
			mBackPressedOnce = true;
			Toast.makeText(MobileDoctorEnd.this, R.string.IDS_PRESS_BACK_AGAIN_TO_EXIT, Toast.LENGTH_SHORT).show();
			// The Handler is created on the UI thread, so the reset runs there too and does not
			// race with onBackPressed.
			Handler hd = new Handler();
			hd.postDelayed(new Runnable()
			{
				@Override
				public void run() {
					mBackPressedOnce = false;
				}
			}, 2000);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown " + keyCode);
		/* Key event process of system for diagnostics */
		switch (keyCode) {
			/* Ignore hot keys of system - recent apps and menu */
			case KeyEvent.KEYCODE_APP_SWITCH:// recent apps
			case KeyEvent.KEYCODE_MENU:
			    Log.i(TAG, "KeyEvent.KEYCODE_MENU");
				break;

			default:
				return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	AlertDialog mExitAlertDialog = null;

	/**
	 * The dialog is not cancelable, so only its buttons close it. The positive button dismisses
	 * it, requests the uninstall with true when bound, then finishes.
	 */
	void showExitAlertMessage() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setTitle(R.string.IDS_REALLY_EXIT_TITLE)
				.setMessage(R.string.IDS_REALLY_EXIT)
				.setPositiveButton(R.string.IDS_REALLY_EXIT_OK_BUTTON,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(android.content.DialogInterface dialog, int which)
							{
								removeExitAlertMessage();

								if (mDiagnosticsService != null) {
									mDiagnosticsService.uninstallApp(true);
								}

								finish();
							}
						})
				.setNegativeButton(R.string.IDS_REALLY_EXIT_NO_BUTTON,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(android.content.DialogInterface dialog, int which)
							{
								removeExitAlertMessage();
							}
						})
				.setCancelable(false);

		mExitAlertDialog = dialogBuilder.create();
		if (mExitAlertDialog != null)
			mExitAlertDialog.show();
	}

	/**
	 * Clears the field after dismissing, so a second call does nothing.
	 */
	void removeExitAlertMessage() {
		if (mExitAlertDialog != null) {
			mExitAlertDialog.dismiss();
			mExitAlertDialog = null;
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		/* Delete temp file */
		Common.removeTempFile();
	}

	@Override
	protected void onDestroy() {
		// Undoes the receiver and binding made in onCreate. Nulling the binder keeps later
		// callbacks from using it.
		super.onDestroy();
		unregisterReceiver(mUsbConnectionReceiver);
		unbindService(mDiagnosticsServiceConnection);
		mDiagnosticsService = null;
	}

	private BroadcastReceiver mUsbConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String ACTION_USB_STATE =  "android.hardware.usb.action.USB_STATE";
            final String USB_CONNECTED = "connected";

            String action = intent.getAction();
            // Defaults to connected, so power broadcasts and a USB state broadcast with no extras
            // never count as unplugged. A USB state broadcast with "connected" false takes the
            // disconnect branch below.
            boolean on = true;
            if (action.equals(ACTION_USB_STATE)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    on = extras.getBoolean(USB_CONNECTED);
                }
            }

            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                Log.i(TAG, "UsbConnectionReceiver ACTION_POWER_CONNECTED");
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED) || !on) {
                Log.i(TAG, "UsbConnectionReceiver ACTION_POWER_DISCONNECTED action=" + action);
                // Over a wireless link, losing the cable must not end the session.
                if (mIsWirelessConnected) {
                    Log.i(TAG, "ignored.. wireless connection");
                    return;
                }
                if (DiagnosticsService.isWantKeep()) {
                    Log.i(TAG, "ignored..");
                    return;
                }
                Log.i(TAG, "will be finished");
                // The screen finishes before the uninstall request; false is passed here, unlike
                // the true used by the exit dialog.
                finish();
                if (mDiagnosticsService != null) {
                    mDiagnosticsService.uninstallApp(false);
                }
            }
        }
    };
};
