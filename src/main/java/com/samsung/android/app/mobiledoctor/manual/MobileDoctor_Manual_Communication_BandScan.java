/*
 * Runs a manual band scan test. The Start button builds a raw request with OemCommands and sends
 * it as message 1101 to the bound phone service through a Messenger, with a local Messenger set as
 * replyTo. A reply with a nonzero error reports "BandScan||" plus the current result and closes
 * the screen, while error zero only shows a waiting toast. The scan's end arrives later as a
 * broadcast: the receiver reads the scan log file or its ".old" copy, reports "BandScan||pass||"
 * plus the file text, and finishes. The receiver and the service binding are set up in onCreate
 * and released in onDestroy.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.OemCommands;
import com.samsung.gdproxy.GdSystemProperties;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class MobileDoctor_Manual_Communication_BandScan extends MobileDoctorBaseActivity {
	private static final String TAG = "MobileDoctor_Manual_Communication_BandScan";
	private PackageManager _packageManager;
	private ActivityManager _activityManager;
	Handler _basicTestHandler;


	public boolean mIsBound = false;

	/**
	 * Read once at class load, defaulting to "NONE", then trimmed and upper-cased so later
	 * comparisons ignore case and padding.
	 */
	private static final String chipSet = GdSystemProperties.get("ro.chipname", "NONE").trim().toUpperCase();
	private static final String cpuPro = GdSystemProperties.get("ro.product.board", "NONE").trim().toUpperCase();
	boolean check_evdo_rf = false;
	boolean check_Config = false;
	boolean check_lte_eng = false;

	final String mKeyString = "0011";
	static final int CHARS_PER_LINE = 34;
	static final int MAX_LINE = 50;
	private String mStrings[] = new String[MAX_LINE];
	private Handler mMenuHandler = new Handler();
	View view;

	public static boolean _isLogcatReading;

	public static Activity mActivity;

	public static boolean _isRFInfoGathering;
	public static int _rfTryCount;
	OemCommands mOem;
	char currentSVMode;
	char currentModeTypeForEnd;
	Messenger mServiceMessenger;
	IntentFilter mIntentFilter;
	public static int mRFRequestModule = 1;

	Socket client;
	/**
	 * Socket streams and a connection flag held in static fields, so they are shared across the
	 * whole process rather than tied to one activity instance.
	 */
	public static class Globals {
		public static DataInputStream socketIn = null;
		public static DataOutputStream socketOut = null;
		public static boolean connected;
	}

	/**
	 * Stays "NA" until the end-of-scan broadcast reads a log file. Both the failure reply and the
	 * receiver send it after the "BandScan||" prefix.
	 */
	public String mResult = "NA";

	public static enum BasicTestDatas {
		DEVICE_DATA, BLACKLIST_DATA, CALL_DATA, ALL_APP_DATA, BATTERY_DATA, SENSOR_DATA, TOUCH_DATA,
		// Call Quality
		CALL_QUALITY_DATA, WATERPROOF_DATA, SDCARD_DATA, ROOTING_DATA, SLOW_APP_DATA, RF_DATA
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the base class handles creation itself, setup stops here, so no receiver is
		// registered and no service is bound. onDestroy relies on mIntentFilter and mIsBound to
		// skip the matching teardown.
		if (handleOnCreate()) {

			return;
		}

		Bundle bundle = getIntent().getExtras();

		// If OemCommands construction throws, mOem stays null and a later Start press sends
		// nothing.
		try {
			mOem = new OemCommands();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setContentView(R.layout.spk_cal_test);


		Button button;



		button=(Button) findViewById(R.id.btn_start);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				Log.i(TAG, "start - Band Scan ");
				Toast.makeText(MobileDoctor_Manual_Communication_BandScan.this, R.string.start ,Toast.LENGTH_SHORT).show();
				sendDiagScanMessage();
			}
		});

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("kr.co.avad.diagnostictool.action.ConnectionActivity.endofbandlocking");
		// From Android O on, the receiver is registered with the exported flag so a broadcast from
		// another package can reach it; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
			registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_EXPORTED);
		}else{
			registerReceiver(mReceiver, mIntentFilter);
		}
		// A static reference to the latest created instance, reachable from outside this class.
		mActivity = this;

		Intent phone = new Intent();
		phone.setClassName("com.sec.phone", "com.sec.phone.SecPhoneService");
		// bindService reports whether the bind was accepted, and that result alone decides whether
		// onDestroy unbinds.
		mIsBound = bindService(phone, mSecPhoneServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// mIntentFilter is non-null only when onCreate ran past its early return, which is exactly
		// when the receiver was registered.
		if (mIntentFilter != null) {
			unregisterReceiver(mReceiver);
		}
		if (mIsBound) {
			unbindService(mSecPhoneServiceConnection);
			mIsBound = false;
		}
		super.onDestroy();
	}

	/**
	 * Holds the service's Messenger while connected and clears it on disconnect.
	 * invokeOemRilRequestRaw checks it for null before sending.
	 */
	private ServiceConnection mSecPhoneServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG, "phone service connected");
			mServiceMessenger = new Messenger(service);
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "phone service disconnected");
			mServiceMessenger = null;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		if (handleOnResume()) {
			return;
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}


	// Handles the reply to the band scan request; on failure the result is reported and the screen closes
	public Handler _phoneServiceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// 1101 is the code given to obtainMessage in sendDiagScanMessage, so only replies to
			// the scan request are handled.
			if (msg.what == 1101) {
				Bundle receivedBundle = msg.getData();
				int error = receivedBundle.getInt("error");
				Log.e(TAG, msg.getData().toString());
				String returnState = "SUCCESS";
				if (error != 0) {
					returnState = "FAIL";
				}
				// Error 0 only means the scan started; the actual result arrives later through
				// mReceiver.
				if (error == 0) {

					Toast.makeText(
						getApplicationContext(),"Band Scan Start and wait for a while",Toast.LENGTH_LONG).show();
					Log.i(TAG, "QUERY_BANDLOCKING_START");
				} else {

					Toast.makeText(
						getApplicationContext(), returnState, Toast.LENGTH_LONG).show();
					Log.e(TAG, "QUERY_BANDLOCKING_START " + returnState + " / code =" + error);
					// The receiver has not run yet, so mResult is normally still "NA" here, giving
					// "BandScan||NA".
					String result = "BandScan||"+mResult;
					sendDiagResult(result);

					finish();
				}
			}
		}
	};

	/**
	 * Sent as replyTo, so the phone service's answers come back to _phoneServiceHandler on this
	 * thread.
	 */
	private Messenger mSvcModeMessenger = new Messenger(_phoneServiceHandler);

	private void sendDiagScanMessage() {

		Log.w(TAG, "sendDiagScanMessage!!!!!");

		try {
			if(mOem!=null)
				invokeOemRilRequestRaw(mOem.sendRequestDiagScanMessage(),_phoneServiceHandler.obtainMessage(1101));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds the request bytes under the key "request" to the message's existing bundle and sets the
	 * reply target. If the service has not connected yet, the message is dropped with a log line,
	 * and the press has no effect.
	 */
	private void invokeOemRilRequestRaw(byte[] request, final Message result) {
		Log.e(TAG, "invokeOemRilRequestRaw");
		Bundle data = result.getData();
		data.putByteArray("request", request);
		result.setData(data);
		result.replyTo = mSvcModeMessenger;

		try {
			if(mServiceMessenger != null) {
				mServiceMessenger.send(result);
			}else{
				Log.i(TAG,"mServiceMessenger is null");
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
	}

	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Log.i(TAG, extras.toString());
			}

			String strLine = "NA";
			if ("kr.co.avad.diagnostictool.action.ConnectionActivity.endofbandlocking".equals(intent.getAction())) {

				Log.i(TAG, "end of band locking in mReceiver");
				// The two paths are tried in order. The ".old" file is read only when the first
				// file is absent or reading it threw.
				String[] filePath = new String[2];
				filePath[0] = "data/log/err/csdiag_network_scan_Info.dat";
				filePath[1] = "data/log/err/csdiag_network_scan_Info.dat.old";
				for (int i = 0; i < 2; i++) {
					// strLine still holding "NA" means no file has been read yet, and the catch
					// resets it so the second path gets its turn. For example, if only the ".old"
					// file exists, the first pass skips it and the second sets mResult to "pass||"
					// plus that file's text.
					if (strLine == "NA") {
						File networkScanFile = new File(filePath[i]);
						if (networkScanFile.exists()) {
							try {
								strLine = readBandScanLogFile(networkScanFile);
								mResult = "pass||"+strLine;
								Toast.makeText(
									getApplicationContext(),"Band scan done",Toast.LENGTH_LONG).show();
								Log.i(TAG, "network scan Info Read " + mResult);
							} catch (Exception e) {
								Log.i(TAG, "Exception" + e);
								e.printStackTrace();
								strLine = "NA";
							}
						}
					}
				}
				// Sent even when neither file was found, in which case the result is
				// "BandScan||NA".
				String result = "BandScan||"+mResult;
				sendDiagResult(result);
				Log.i(TAG, "finish network scan Info Read");

				finish();
			}
		}
	};

	/**
	 * Reads the whole file as text, adding "\n" after every line. A file with lines "a" and "b"
	 * gives "a\nb\n", and an empty file gives "". Read errors are logged, and whatever was
	 * collected before the error is returned.
	 */
	public String readBandScanLogFile(File file) {

		StringBuilder sb = new StringBuilder();
		FileInputStream fis = null;
		BufferedReader bufferedReader = null;

		try {
			fis = new FileInputStream(file);
			bufferedReader = new BufferedReader(new InputStreamReader(fis));
			String line = "";

			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Read FileNotFoundException: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "Read IOException: " + e.getMessage());
		} finally {
			try {
				bufferedReader.close();
			} catch (IOException e) {
				Log.e(TAG, "close IOException: " + e.getMessage());
			}

			try {
				fis.close();
			} catch (IOException e) {
				Log.e(TAG, "FileInputStream IOException: " + e.getMessage());
			}
		}
		return sb.toString();
	}

	/**
	 * The base class's error and result hooks are left empty, so results leave this screen only
	 * through the two sendDiagResult calls above.
	 */
	@Override
	public void handleGdException(GDBundle errBundle) {
		// Intentionally empty.
	}

	@Override
	protected void setGdResult(final Defines.ResultType result, final GDBundle gdResultBundle, final int errorCode) {
		// Intentionally empty.
	}

}
