/*
 * Runs the main screen of a diagnostics app that a PC drives through a bound socket service: it
 * binds the service, waits for its socket, and reacts to permission-guarded broadcasts that start
 * auto and manual test runs, copy or delete logs, reset the device or uninstall the app. A device
 * number received by broadcast picks a colour and label and triggers the bind. Once the socket
 * reports ready, a worker thread posts to UI-thread handlers that send device info, or resend
 * saved auto results after a disconnect during an accessory test. Test lists run on worker threads
 * through two static managers, and their status, read through IsTesting, decides whether new runs,
 * uninstalls and back-key exits go ahead. Wi-Fi and Bluetooth turned on at start are turned off
 * again by rollbackStatus, which runs before and 3 s after each uninstall request and after
 * destruction. Start-up order in onCreate is initialize, registerReceivers, then the two managers.
 */
package com.samsung.android.app.mobiledoctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.auto.MobileDoctor_AutoManager;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_ManualManager;
import com.samsung.android.app.mobiledoctor.signpad.mobiledoctor_signpad;
import com.samsung.android.app.mobiledoctor.socket.MobileDoctorSocketService;
import com.samsung.android.app.mobiledoctor.utils.Support;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MobileDoctorMainActivity extends Activity {

	private static String TAG = "MobileDoctorMainActivity";

	public static final boolean MENU_SETTING_STATE = true;
	/**
	 * Value the wireless charger's "online" battery extra must equal for ChargerReceiver to record
	 * a pass.
	 */
	public static final int WIRELESS_CHARGER_STATE = 10;

	// Static values
	private static MobileDoctor_AutoManager mAutoTestManager;
	/**
	 * Both managers are static and are created in onCreate after the duplicate-launch check, so
	 * each such onCreate replaces them; IsTesting and the receivers read them.
	 */
	private static MobileDoctor_ManualManager mManualTestManager;

	public Handler mDiagnosisRunningHandler = new Handler();

	// Member variables related with the status of the service
	public static volatile MobileDoctorSocketService mSocketService;

	/**
	 * Created in initialize on the UI thread; its message 0 clears mBackFlag 2 s after the first
	 * back press, so the second press only exits inside that window.
	 */
	private static Handler mBackHandler;
	private boolean mIsAutoTest = false;

	// Variables for finishing the MobileDoctor on pressing back button
	private boolean mBackFlag = false;

	/**
	 * Set when onCreate rejects a launcher start; onDestroy then skips unregistering receivers
	 * that were never registered, and resets it.
	 */
	boolean mIgnoreCreate = false;
	/**
	 * True only when initialize turned Wi-Fi on (checkBluetooth likewise for Bluetooth), so
	 * rollbackStatus switches off just what this activity switched on.
	 */
	private boolean checkWifi = false;
	private boolean checkBluetooth = false;

	/**
	 * Re-entry guard for mMobileDoctorMainReceiver, set at the top of onReceive and cleared on
	 * each return path there.
	 */
	public boolean mbIsBroadcastProcessing = false;

	/**
	 * Last instance that ran initialize; getInstance hands it to code outside the activity and to
	 * the DQA delete branch.
	 */
	private static MobileDoctorMainActivity mInstance;

	/**
	 * Raw "uniqueNum" extra; deviceNumReceiver parses mSerialNum and mDeviceNum from it, and
	 * mDeviceNum later goes to the socket service as its own "uniqueNum" extra.
	 */
	private String mDeviceUniqueNum = "";
	private String mSerialNum = "";
	private int mDeviceNum = 0;

	/**
	 * Each Runnable is reused: every start wraps the same instance in a new Thread, so runs share
	 * these objects but not a thread.
	 */
	private AutoTestThread mAutoTestThread = new AutoTestThread();
	private ManualTestThread mManualTestThread = new ManualTestThread();
	private CheckSocketConnectionThread mCheckSocketConnectionThread = new CheckSocketConnectionThread();

	/**
	 * Set true by CheckSocketConnectionThread once the socket reports ready, false by
	 * unbindCurrentService; volatile because a worker writes it and the UI thread reads it.
	 */
	private volatile boolean mSocketConnect = false;
	/**
	 * Set when power is lost during an accessory test; the next successful connection then resends
	 * auto results instead of device info.
	 */
	private boolean mOnceSocketDisconnect = false;

	public LinearLayout mDeviceLayout;
	private ImageView mLogoImage;
	private TextView mAutoListProg;
	private ProgressBar progBar;
	private TextView text;
	// Intent variables
	private String mManualTestList;
	/**
	 * Lists from the last start broadcast; written on the UI thread and read by the test threads
	 * when they start.
	 */
	private String mAutoTestList;

	private Handler mHandler = new Handler();
	/**
	 * connectionCheckHandler drives connectionCheckRunnable and autoItemCheckHandler drives
	 * autoItemCheckRunnable; both run their posts on the UI thread that created them.
	 */
	private Handler connectionCheckHandler = new Handler();
	private Handler autoItemCheckHandler = new Handler();

	/**
	 * Set from the screen density in onResume.
	 */
	public int mTitleBottomMargin = 0;

	/**
	 * Cached in initialize; uninstallApps looks up deletePackage on its runtime class.
	 */
	private PackageManager mPackageMgr;

	/**
	 * Socket Service
	 */
	private ServiceConnection mSocketServiceConnection = new ServiceConnection(){
		/**
		 * Service Connection
		 */
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The cast holds only for the in-process service's LocalBinder, which gives direct
			// access to the service object.
			MobileDoctorSocketService.LocalBinder localBinder = (MobileDoctorSocketService.LocalBinder) binder;
			// A bound service does not mean a ready socket, so a worker thread polls the socket
			// state before mSocketConnect is set.
			mSocketService = localBinder.getService();

			// Check socket connection
			new Thread(mCheckSocketConnectionThread).start();
		}

		// Called by the framework when the bound service is lost, not on an ordinary unbind;
		// unbindCurrentService then stops and unbinds it and clears mSocketService and
		// mSocketConnect.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			//Finish service
			unbindCurrentService();

			//Notify disconnect
			Log.i(TAG, "Service disconnected");
			Toast.makeText(getApplicationContext(), "Service disconnected", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * For sending device info
	 */
	Handler mSendDeviceInfoHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Posted with a 1 s delay from CheckSocketConnectionThread or deviceInfoReceiver;
			// handleMessage runs on the UI thread because the handler was created there, and
			// ignores the message contents.
			MobileDoctor_DeviceInfo deviceInfo = new MobileDoctor_DeviceInfo();
			deviceInfo.SendDeviceInfo();

			Log.i(TAG, "Send DeviceInfo");
		}
	};

	/**
	 * For sending auto test result after reconnection
	 */
	Handler mSendTestResultHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Retries once a second until nothing is left to send: a TEST_FINISHED manager gets
			// another SendAllTestResult attempt, while SEND_FINISHED or NONE ends the loop. For
			// example TESTING or SENDING leaves the flag false and reschedules, so the loop ends
			// only when a later check reaches one of the ending states.
			boolean bSendingAutoTestResult = false;

			Log.i(TAG, "mAutoTestManager.GetStatus() = "
					+ mAutoTestManager.GetStatus());
			if (mAutoTestManager.GetStatus() == Defines.DiagnosticManagerStatus.TEST_FINISHED) {
				// try sending saved test results
				if (mAutoTestManager.SendAllTestResult()) {
					bSendingAutoTestResult = true;
				}
			} else if ((mAutoTestManager.GetStatus() == Defines.DiagnosticManagerStatus.SEND_FINISHED)
					|| (mAutoTestManager.GetStatus() == Defines.DiagnosticManagerStatus.NONE)) {
				bSendingAutoTestResult = true;
			}

			Log.i(TAG, "bSendingAutoTestResult = " + bSendingAutoTestResult);

			if (!bSendingAutoTestResult) {
				// Self-rescheduling 1000 ms later; no code here removes these messages, so the
				// loop continues until the condition above holds.
				mSendTestResultHandler.sendEmptyMessageDelayed(0, 1000);
			} else {
				Log.i(TAG,
						"mSendTestResultHandler : Finished to send all test result");
			}
		}
	};

	/**
	 * BroadcastReceiver zone
	 */
	private BroadcastReceiver RecreateSocketReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extra = intent.getExtras();

			String state = action + " : " + extra;
			Log.d(TAG, "onReceive start, action : " + action);
			Log.d(TAG, "RecreateSocketReceiver state : " + state);

			// This receiver has its own filter with only this action; it drops the service
			// reference and binds again through reStartSocketService.
			if (action.equals("com.samsung.android.app.mobiledoctor.action.RECREATE_SOCKET")) {
				Log.d(TAG, "BroadcastReceiver ACTION_RECONNECT_SOCKET");
				reStartSocketService();
			}
		}
	};

	BroadcastReceiver mMobileDoctorMainReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extra = intent.getExtras();

			Log.d(TAG, "onReceive start, action : " + action);
			Log.d(TAG, "onReceive start, extra : " + extra);

			// onReceive runs on the UI thread, so this flag only blocks nested re-entry; every
			// early return below resets it, as does the last line.
			if (mbIsBroadcastProcessing) {
				Log.d(TAG,
						"Skip re enter request mMobileDoctorMainReceiver Broadcast  action.");
				return;
			} else {
				mbIsBroadcastProcessing = true;
			}

			// While the socket service reports it is running, every action here is dropped, not
			// queued.
			if (isSending()) {
				Log.d(TAG,
						"skip mMobileDoctorMainReceiver XML Sending  broadcast ...");
				mbIsBroadcastProcessing = false;
				return;
			}

			// Manual-only start: ignored when the manual manager is TESTING, TEST_FINISHED or
			// SENDING; otherwise the manager is reset and the list runs on a new thread.
			if (action.equals("com.samsung.android.app.mobiledoctor.action.ACTION_START_MANUAL_DIAGNOSIS"))
			{
				Log.d(TAG, "BroadcastReceiver : ACTION_START_MANUAL_DIAGNOSIS");

				if (IsTesting(Defines.TestType.MANUAL)) {
					Log.d(TAG, "On testing, skip it");
				} else {
					// Get manual test list
					mManualTestList = extra.getString("ManualTestList");
					Log.d(TAG, "ManualTestList = " + mManualTestList);
					mManualTestManager.Initialize();
					new Thread(mManualTestThread).start();
				}
			} else if (action.equals("com.samsung.android.app.mobiledoctor.action.ACTION_WRITE_BATTQR")) {
				Log.d(TAG, "BroadcastReceiver : ACTION_WRITE_BATTQR");

				// The BattQR extra is written as it is to a fixed file; FileWriter without append
				// replaces earlier contents. Any failure, a null param included, only logs.
				String param = extra.getString("BattQR");
				Log.d(TAG, "ACTION_WRITE_BATTQR : param = " + param);

				try {
					BufferedWriter out =  new BufferedWriter(new FileWriter("/efs/FactoryApp/HwParamBattQR"));
					out.write(param);
					out.close();
				} catch (Exception e) {
					Log.d(TAG, "WRITE_BATTQR FAIL");
				}
			} else if (action.equals("com.samsung.android.app.mobiledoctor.action.ACTION_DEL_DQA")){
				// Clears stored DQA data, then deletes three fixed files and the external-storage
				// log directory; each step checks existence first and only logs its outcome.
				MainReportDatabaseManager mrdbm = new MainReportDatabaseManager(MobileDoctorMainActivity.getInstance());
				Log.d(TAG, "BroadcastReceiver : ACTION_DEL_DQA");
				mrdbm.deleteDataDQA();
				File f1 = new File("/data/system/users/service/data/RR.p");
				if (f1.exists()) {
					if (f1.delete())
						Log.d(TAG, "RR del : success");
					else
						Log.d(TAG, "RR del : fail");
				}
				File f2 = new File("/data/system/users/service/data/RC.p");
				if (f2.exists()) {
					if (f2.delete())
						Log.d(TAG, "RC del : success");
					else
						Log.d(TAG, "RC del : fail");
				}
				File f3 = new File("/data/log/CallDropInfoLog.txt");
				if (f3.exists()) {
					if (f3.delete())
						Log.d(TAG, "Call del : success");
					else
						Log.d(TAG, "Call del : fail");
				}

				// removeDIR deletes this directory tree, which includes the copy
				// ACTION_COPY_DEVICE_LOG makes there.
				String baseSDCardPath  =  Environment.getExternalStorageDirectory().getPath() + "/log";
				File fbc = new File(baseSDCardPath);
				if (fbc.exists()) {
					if (removeDIR(baseSDCardPath))
						Log.d(TAG, "_BC_ : success");
					else
						Log.d(TAG, "_BC_ : fail");
				}

			}

			else if (action.equals("com.samsung.android.app.mobiledoctor.action.ACTION_START_ALL_DIAGNOSIS"))
			{
				Log.d(TAG, "BroadcastReceiver : ACTION_START_ALL_DIAGNOSIS");
				String param = extra.getString("TestList");
				Log.d(TAG, "ACTION_START_ALL_DIAGNOSIS : param = " + param);

				// Splits on a literal asterisk into manual list then auto list. "AA1,AE0*AI0"
				// gives manual "AA1,AE0" and auto "AI0"; "*AI0" gives an empty manual list; "AA1*"
				// yields one element because split drops trailing empty strings, so it is rejected
				// below.
				String[] TestList = param.split("\\*");

				Log.d(TAG, "ACTION_START_ALL_DIAGNOSIS : split!! "
					);

				if (TestList.length == 2)
				{
					Log.d(TAG, "ACTION_START_ALL_DIAGNOSIS : length = 2 "
							);

					mManualTestList = TestList[0];
					mAutoTestList = TestList[1];

					// Close End Dialog
					if (MobileDoctor_End.thisActivity != null) {
						// Any end-of-diagnosis screen still open is closed before the new run
						// starts.
						MobileDoctor_End.thisActivity.finish();
					}

					// run auto test
					if (!IsTesting(Defines.TestType.AUTO)) {
						// The auto manager is reset only when no auto run is in progress; it gets
						// true when the manual list is non-empty and not "empty" in any letter
						// case, false otherwise.
						if (!mManualTestList.isEmpty() && !"empty".equalsIgnoreCase(mManualTestList))
						{
							mAutoTestManager.Initialize(true);
						} else {
							mAutoTestManager.Initialize(false);
						}
					}

					// Starting the auto run swaps the logo for the progress bar and text and
					// starts the once-a-second progress poll.
					if (!mAutoTestList.isEmpty() && !"empty".equalsIgnoreCase(mAutoTestList))
					{
						if (IsTesting(Defines.TestType.AUTO)) {
							Log.d(TAG, "Auto : On testing, skip it");
						} else {
							new Thread(mAutoTestThread).start();
							mLogoImage.setVisibility(View.INVISIBLE);
							progBar.setVisibility(View.VISIBLE);
							mAutoListProg.setVisibility(View.VISIBLE);
							autoItemCheckHandler.postDelayed(autoItemCheckRunnable,1000);
						}

					}
					else{
						Log.d(TAG, "Auto : Test List is empty, skip it");
					}
					// run manual test
					if (!IsTesting(Defines.TestType.MANUAL)) {
						// The manual manager is reset even when its list is empty, as long as no
						// manual run is in progress.
						mManualTestManager.Initialize();
					}
					if (!mManualTestList.isEmpty() && !"empty".equalsIgnoreCase(mManualTestList))
					{
						if (IsTesting(Defines.TestType.MANUAL)) {
							Log.d(TAG, "Manual : On testing, skip it");
						} else {
							new Thread(mManualTestThread).start();
						}
					}
					else{
						Log.d(TAG, "Manual : Test List is empty, skip it");
					}
					// UpdateButtonUI scans the whole unsplit param, so a code in either list
					// highlights its category.
					UpdateButtonUI(param);
				} else {
					Log.d(TAG, "ACTION_START_ALL_DIAGNOSIS : wrong param !"
					);
					mbIsBroadcastProcessing = false;
					return;
				}
			} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)
					|| action.equals(Intent.ACTION_REBOOT)
					|| action.equals(Intent.ACTION_SHUTDOWN)) {
				// Boot, reboot and shutdown all request the non-forced uninstall, which a running
				// or unsent test blocks.
				uninstallApp(false);
			}
			else if (action.equals("com.samsung.android.app.mobiledoctor.action.RECREATE_SOCKET")) {
				Log.d(TAG, "BroadcastReceiver : ACTION_RECONNECT_SOCKET");
				reStartSocketService();
			} else if (action.equals("com.samsung.android.app.mobiledoctor.action.ACTION_UNINSTALL_APP")) {
				Log.d(TAG, "BroadcastReceiver : ACTION_UNINSTALL_APP");
				// Forced: uninstalls even while a test is running or unsent.
				uninstallApp(true);
			} else if (action.equals("com.samsung.android.app.mobiledoctor.action.ACTION_FACTORY_RESET")) {

				// Keep the CPU awake for the reset
				Utils.acquireCpuWakeLock(getApplicationContext());

				// The reset is carried out by whatever receives this system broadcast; this code
				// only sends it with a reason extra.
				Intent i = new Intent("android.intent.action.MASTER_CLEAR");
				i.putExtra("android.intent.extra.REASON", "GDApp");
				sendBroadcast(i);

			} else if (action.equals("com.samsung.android.app.mobiledoctor.action.START_SIGNPAD")) {
				// Opens the signature pad screen on top of this activity.
				Intent intent_SignPad = new Intent(MobileDoctorMainActivity.this,
						mobiledoctor_signpad.class);
				startActivity(intent_SignPad);
			} else if (action.equals("com.samsung.android.app.mobiledoctor.action.DIAGNOSIS_END")) {
				Log.d(TAG, "BroadcastReceiver ACTION_DIAGNOSIS_END");
				// Opens the end-of-diagnosis screen; REMOVE_DIAGNOSIS_END_DIALOG and a new full
				// start close it through its static reference.
				Intent intent_End = new Intent(MobileDoctorMainActivity.this,
						MobileDoctor_End.class);
				startActivity(intent_End);

			} else if (action.equals("com.samsung.android.app.mobiledoctor.action.REMOVE_DIAGNOSIS_END_DIALOG")) {
				Log.d(TAG, "BroadcastReceiver ACTION_REMOVE_DIAGNOSIS_END_DIALOG");
				if (MobileDoctor_End.thisActivity != null) {
					MobileDoctor_End.thisActivity.finish();
				}

			} else if (action.equals("com.samsung.android.app.mobiledoctor.action.ACTION_COPY_DEVICE_LOG")) {

				// File copying runs on a new thread so the UI thread returns at once;
				// mbIsBroadcastProcessing is cleared before the copy finishes.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String baseSDCardPath = Environment
								.getExternalStorageDirectory().getPath()
								+ "/log";

						Log.i(TAG, "_BC_ : getDump_Log_Files");

						File sdcardLogDirectory = new File(baseSDCardPath);
						if (!sdcardLogDirectory.exists()) {
							// mkdir creates one level only, so the external-storage root must
							// already exist.
							sdcardLogDirectory.mkdir();
						}

						File dataLogDirectory = new File("/data/log");
						// Contents of the data log directory land directly in the external log
						// folder, next to the subfolders added below.
						copyDirectory(dataLogDirectory, sdcardLogDirectory);

						File dropboxLogDirectory = new File(
								"/data/system/dropbox");
						File sdcardDropboxLogDirectory = new File(baseSDCardPath
								+ "/dropbox");
						copyDirectory(dropboxLogDirectory,
								sdcardDropboxLogDirectory);
						
						
						File RRpLogDirectory = new File(
								"/data/system/users/service/data/RR.p");
						File sdcardRRpLogDirectory = new File(baseSDCardPath
								+ "/RR.p");
						// RR.p is a single file, so copyDirectory copies it to a file of the same
						// name instead of making a directory.
						copyDirectory(RRpLogDirectory,
								sdcardRRpLogDirectory);
						
						File dqmLogDirectory = new File(
								"/data/system/dqm");
						File sdcardDqmLogDirectory = new File(baseSDCardPath
								+ "/dqm");
						copyDirectory(dqmLogDirectory,
								sdcardDqmLogDirectory);
						

						// Reports completion to the PC as "ok" tagged with the port number in text
						// form, "5554", and only when the socket has connected.
						if (mSocketConnect) {
							mSocketService.sendDataToPc(
									Integer.toString(SECONDARY_SERVER_PORT),
									"ok");
						} else {
							Log.d(TAG, "mSocketConnect is not connected");
						}

					}
				}).start();
			} else if (action.equals("com.samsung.android.app.mobiledoctor.action.ACTION_COPY_DEVICE_DQM")){

				new Thread(new Runnable() {
					@Override
					public void run() {
						String baseSDCardPath = Environment
								.getExternalStorageDirectory().getPath()
								+ "/log";

						// Copies only the dqm folder and sends no reply to the PC.
						File sdcardLogDirectory = new File(baseSDCardPath);
						if (!sdcardLogDirectory.exists()) {
							sdcardLogDirectory.mkdir();
						}
						File dqmLogDirectory = new File(
								"/data/system/dqm");
						File sdcardDqmLogDirectory = new File(baseSDCardPath
								+ "/dqm");
						copyDirectory(dqmLogDirectory,
								sdcardDqmLogDirectory);
				}
				}).start();
			}

			mbIsBroadcastProcessing = false;
		}

		// Marks each of the eleven category buttons as selected or empty by whether param contains
		// any of that category's test codes, matched as plain substrings. Tablets use
		// diag_selected / diag_empty and the _t icons, phones the "2" backgrounds and the plain
		// icons; text is opaque white on a selected button and opaque black otherwise. For example
		// "AE0*AJ2" selects the power and camera buttons and empties the other nine.
		private void UpdateButtonUI(String param) {
			Button EssentialBtn = (Button) findViewById(R.id.Button01);
			Button InputBtn = (Button) findViewById(R.id.Button02);
			Button powerBtn = (Button) findViewById(R.id.Button03);
			Button displayBtn = (Button) findViewById(R.id.Button04);
			Button chargeBtn = (Button) findViewById(R.id.Button05);
			Button camBtn = (Button) findViewById(R.id.Button06);
			Button sndBtn = (Button) findViewById(R.id.Button07);
			Button callBtn = (Button) findViewById(R.id.Button08);
			Button connBtn = (Button) findViewById(R.id.Button09);
			Button cosmeBtn = (Button) findViewById(R.id.Button10);
			Button faultyBtn = (Button) findViewById(R.id.Button11);

			// mTablet is a static flag on the manual manager; both branches test the same codes
			// and differ only in drawables.
			if (MobileDoctor_ManualManager.mTablet) {
				//Tablet
				if (param.contains("AA1") || param.contains("AA2")||
						param.contains("AC1") || param.contains("AE5")||
						param.contains("AG4") || param.contains("BF0")||
						param.contains("BN0") || param.contains("BN2")||
						param.contains("CC0")) {
					// The essential and power buttons share the power icon pair.
					EssentialBtn.setBackgroundResource(R.drawable.diag_selected);
					EssentialBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_power_t_w, 0, 0, 0);
					EssentialBtn.setTextColor(0xffffffff);
				}else{
					EssentialBtn.setBackgroundResource(R.drawable.diag_empty);
					EssentialBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_power_t, 0, 0, 0);
					EssentialBtn.setTextColor(0xFF000000);
				}

				if (param.contains("AE0") || param.contains("AE1")||
						param.contains("AE3") || param.contains("AE4")||
						param.contains("AE7") || param.contains("AE8")||
						param.contains("AD5")) {
					powerBtn.setBackgroundResource(R.drawable.diag_selected);
					powerBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_power_t_w, 0, 0, 0);
					powerBtn.setTextColor(0xffffffff);
				}else{
					powerBtn.setBackgroundResource(R.drawable.diag_empty);
					powerBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_power_t, 0, 0, 0);
					powerBtn.setTextColor(0xFF000000);
				}

				if (param.contains("AI0") || param.contains("AI1")||
						param.contains("AI2") || param.contains("AI3")||
						param.contains("AI4") || param.contains("AI5")||
						param.contains("AI6") || param.contains("AR0")||
						param.contains("BK0") || param.contains("BK1")) {
					InputBtn.setBackgroundResource(R.drawable.diag_selected);
					InputBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_input_t_w, 0, 0, 0);
					InputBtn.setTextColor(0xffffffff);
				}else{
					InputBtn.setBackgroundResource(R.drawable.diag_empty);
					InputBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_input_t, 0, 0, 0);
					InputBtn.setTextColor(0xFF000000);
				}

				if (param.contains("BW0") || param.contains("AB0")||
						param.contains("AB1") || param.contains("AB3")||
						param.contains("AB4") || param.contains("AB5")||
						param.contains("AE6")) {
					chargeBtn.setBackgroundResource(R.drawable.diag_selected);
					chargeBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_char_t_w, 0, 0, 0);
					chargeBtn.setTextColor(0xffffffff);
				}else{
					chargeBtn.setBackgroundResource(R.drawable.diag_empty);
					chargeBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_char_t, 0, 0, 0);
					chargeBtn.setTextColor(0xFF000000);
				}

				if (param.contains("AF0") || param.contains("AF1")||
						param.contains("AF2") || param.contains("AF3")||
						param.contains("BM0")) {
					displayBtn.setBackgroundResource(R.drawable.diag_selected);
					displayBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_disp_t_w, 0, 0, 0);
					displayBtn.setTextColor(0xffffffff);
				}else{
					displayBtn.setBackgroundResource(R.drawable.diag_empty);
					displayBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_disp_t, 0, 0, 0);
					displayBtn.setTextColor(0xFF000000);
				}

				if (param.contains("AJ0") || param.contains("AJ1")||
						param.contains("AJ2") || param.contains("AJ3")||
						param.contains("AJ4") || param.contains("AJ5")||
						param.contains("AJ6")) {
					camBtn.setBackgroundResource(R.drawable.diag_selected);
					camBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cam_t_w, 0, 0, 0);
					camBtn.setTextColor(0xffffffff);
				}else{
					camBtn.setBackgroundResource(R.drawable.diag_empty);
					camBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cam_t, 0, 0, 0);
					camBtn.setTextColor(0xFF000000);
				}

				if (param.contains("AH0") || param.contains("AH1")||
						param.contains("AH2") || param.contains("AH4")||
						param.contains("AP0") || param.contains("AH3")) {
					sndBtn.setBackgroundResource(R.drawable.diag_selected);
					sndBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_snd_t_w, 0, 0, 0);
					sndBtn.setTextColor(0xffffffff);
				}else{
					sndBtn.setBackgroundResource(R.drawable.diag_empty);
					sndBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_snd_t, 0, 0, 0);
					sndBtn.setTextColor(0xFF000000);
				}

				if (param.contains("AG0") || param.contains("AG1")||
						param.contains("AG2") || param.contains("AG3")||
						param.contains("BA0") || param.contains("BA1")) {
					callBtn.setBackgroundResource(R.drawable.diag_selected);
					callBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_t_w, 0, 0, 0);
					callBtn.setTextColor(0xffffffff);
				}else{
					callBtn.setBackgroundResource(R.drawable.diag_empty);
					callBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_t, 0, 0, 0);
					callBtn.setTextColor(0xFF000000);
				}

				if (param.contains("AL0") || param.contains("AK0")||
						param.contains("AT0") || param.contains("AM0")||
						param.contains("BO0") || param.contains("BR0")||
						param.contains("BS0")) {
					connBtn.setBackgroundResource(R.drawable.diag_selected);
					connBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_conn_t_w, 0, 0, 0);
					connBtn.setTextColor(0xffffffff);
				}else{
					connBtn.setBackgroundResource(R.drawable.diag_empty);
					connBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_conn_t, 0, 0, 0);
					connBtn.setTextColor(0xFF000000);
				}

				// The cosmetic button has a single code.
				if (param.contains("AO0")) {
					cosmeBtn.setBackgroundResource(R.drawable.diag_selected);
					cosmeBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cosm_t_w, 0, 0, 0);
					cosmeBtn.setTextColor(0xffffffff);
				}else{
					cosmeBtn.setBackgroundResource(R.drawable.diag_empty);
					cosmeBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cosm_t, 0, 0, 0);
					cosmeBtn.setTextColor(0xFF000000);
				}

				// The faulty category has the longest code list; any one of its codes selects it.
				if (param.contains("AS0") || param.contains("CA0")||
						param.contains("AU0") || param.contains("AV0")||
						param.contains("AW0") || param.contains("AX0")||
						param.contains("AY0") || param.contains("AZ0")||
						param.contains("BB0") || param.contains("BC0")||
						param.contains("BD0") || param.contains("BG0")||
						param.contains("BH0") || param.contains("BI0")||
						param.contains("AQ0") || param.contains("BL0")||
						param.contains("AN0") || param.contains("BV0")||
						param.contains("AC0") || param.contains("BE0")||
						param.contains("BJ0") || param.contains("BP0")||
						param.contains("BQ0")) {
					faultyBtn.setBackgroundResource(R.drawable.diag_selected);
					faultyBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_faul_t_w, 0, 0, 0);
					faultyBtn.setTextColor(0xffffffff);
				}else{
					faultyBtn.setBackgroundResource(R.drawable.diag_empty);
					faultyBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_faul_t, 0, 0, 0);
					faultyBtn.setTextColor(0xFF000000);
				}
			} else {
				//Phone
				if (param.contains("AA1") || param.contains("AA2")||
					param.contains("AC1") || param.contains("AE5")||
					param.contains("AG4") || param.contains("BF0")||
					param.contains("BN0") || param.contains("BN2")||
					param.contains("CC0")) {
					EssentialBtn.setBackgroundResource(R.drawable.diag_selected2);
					EssentialBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_power_w, 0, 0, 0);
					EssentialBtn.setTextColor(0xffffffff);
				}else{
					EssentialBtn.setBackgroundResource(R.drawable.diag_empty2);
					EssentialBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_power, 0, 0, 0);
					EssentialBtn.setTextColor(0xFF000000);
				}

				if (param.contains("AE0") || param.contains("AE1")||
					param.contains("AE3") || param.contains("AE4")||
					param.contains("AE7") || param.contains("AE8")||
					param.contains("AD5")) {
					powerBtn.setBackgroundResource(R.drawable.diag_selected2);
					powerBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_power_w, 0, 0, 0);
					powerBtn.setTextColor(0xffffffff);
				}else{
					powerBtn.setBackgroundResource(R.drawable.diag_empty2);
					powerBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_power, 0, 0, 0);
					powerBtn.setTextColor(0xFF000000);
				}

				if (param.contains("AI0") || param.contains("AI1")||
					param.contains("AI2") || param.contains("AI3")||
					param.contains("AI4") || param.contains("AI5")||
					param.contains("AI6") || param.contains("AR0")||
					param.contains("BK0") || param.contains("BK1")) {
					InputBtn.setBackgroundResource(R.drawable.diag_selected2);
					InputBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_input_w, 0, 0, 0);
					InputBtn.setTextColor(0xffffffff);
				}else{
					InputBtn.setBackgroundResource(R.drawable.diag_empty2);
					InputBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_input, 0, 0, 0);
					InputBtn.setTextColor(0xFF000000);
				}

				if (param.contains("BW0") || param.contains("AB0")||
					param.contains("AB1") || param.contains("AB3")||
					param.contains("AB4") || param.contains("AB5")||
					param.contains("AE6")) {
					chargeBtn.setBackgroundResource(R.drawable.diag_selected2);
					chargeBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_char_w, 0, 0, 0);
					chargeBtn.setTextColor(0xffffffff);
				}else{
					chargeBtn.setBackgroundResource(R.drawable.diag_empty2);
					chargeBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_char, 0, 0, 0);
					chargeBtn.setTextColor(0xFF000000);
				}

				if (param.contains("AF0") || param.contains("AF1")||
					param.contains("AF2") || param.contains("AF3")||
					param.contains("BM0")) {
					displayBtn.setBackgroundResource(R.drawable.diag_selected2);
					displayBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_disp_w, 0, 0, 0);
					displayBtn.setTextColor(0xffffffff);
				}else{
					displayBtn.setBackgroundResource(R.drawable.diag_empty2);
					displayBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_disp, 0, 0, 0);
					displayBtn.setTextColor(0xFF000000);
				}

				if (param.contains("AJ0") || param.contains("AJ1")||
					param.contains("AJ2") || param.contains("AJ3")||
					param.contains("AJ4") || param.contains("AJ5")||
					param.contains("AJ6")) {
					camBtn.setBackgroundResource(R.drawable.diag_selected2);
					camBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cam_w, 0, 0, 0);
					camBtn.setTextColor(0xffffffff);
				}else{
					camBtn.setBackgroundResource(R.drawable.diag_empty2);
					camBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cam, 0, 0, 0);
					camBtn.setTextColor(0xFF000000);
				}

				if (param.contains("AH0") || param.contains("AH1")||
					param.contains("AH2") || param.contains("AH4")||
					param.contains("AP0") || param.contains("AH3")) {
					sndBtn.setBackgroundResource(R.drawable.diag_selected2);
					sndBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_snd_w, 0, 0, 0);
					sndBtn.setTextColor(0xffffffff);
				}else{
					sndBtn.setBackgroundResource(R.drawable.diag_empty2);
					sndBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_snd, 0, 0, 0);
					sndBtn.setTextColor(0xFF000000);
				}

				if (param.contains("AG0") || param.contains("AG1")||
					param.contains("AG2") || param.contains("AG3")||
					param.contains("BA0") || param.contains("BA1")) {
					callBtn.setBackgroundResource(R.drawable.diag_selected2);
					callBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_w, 0, 0, 0);
					callBtn.setTextColor(0xffffffff);
				}else{
					callBtn.setBackgroundResource(R.drawable.diag_empty2);
					callBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call, 0, 0, 0);
					callBtn.setTextColor(0xFF000000);
				}

				if (param.contains("AL0") || param.contains("AK0")||
					param.contains("AT0") || param.contains("AM0")||
					param.contains("BO0") || param.contains("BR0")||
					param.contains("BS0")) {
					connBtn.setBackgroundResource(R.drawable.diag_selected2);
					connBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_conn_w, 0, 0, 0);
					connBtn.setTextColor(0xffffffff);
				}else{
					connBtn.setBackgroundResource(R.drawable.diag_empty2);
					connBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_conn, 0, 0, 0);
					connBtn.setTextColor(0xFF000000);
				}

				if (param.contains("AO0")) {
					cosmeBtn.setBackgroundResource(R.drawable.diag_selected2);
					cosmeBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cosm_w, 0, 0, 0);
					cosmeBtn.setTextColor(0xffffffff);
				}else{
					cosmeBtn.setBackgroundResource(R.drawable.diag_empty2);
					cosmeBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cosm, 0, 0, 0);
					cosmeBtn.setTextColor(0xFF000000);
				}

				if (param.contains("AS0") || param.contains("CA0")||
					param.contains("AU0") || param.contains("AV0")||
					param.contains("AW0") || param.contains("AX0")||
					param.contains("AY0") || param.contains("AZ0")||
					param.contains("BB0") || param.contains("BC0")||
					param.contains("BD0") || param.contains("BG0")||
					param.contains("BH0") || param.contains("BI0")||
					param.contains("AQ0") || param.contains("BL0")||
					param.contains("AN0") || param.contains("BV0")||
					param.contains("AC0") || param.contains("BE0")||
					param.contains("BJ0") || param.contains("BP0")||
					param.contains("BQ0")) {
					faultyBtn.setBackgroundResource(R.drawable.diag_selected2);
					faultyBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_faul_w, 0, 0, 0);
					faultyBtn.setTextColor(0xffffffff);
				}else{
					faultyBtn.setBackgroundResource(R.drawable.diag_empty2);
					faultyBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_faul, 0, 0, 0);
					faultyBtn.setTextColor(0xFF000000);
				}
			}
		}

		// Recursively copies src into dest: a directory becomes a directory, made with mkdir if
		// missing, and each child is copied under the same name; anything else is copied byte for
		// byte in 1 KB chunks.
		public void copyDirectory(File src, File dest) {
			if (src.isDirectory()) {
				if (!dest.exists()) {
					dest.mkdir();
				}

				String[] fileList = src.list();
				// list() returns null on an I/O error; the destination directory then stays empty.
				if (fileList != null && fileList.length > 0) {
					for (int i = 0; i < fileList.length; i++) {
						copyDirectory(new File(src, fileList[i]), new File(
								dest, fileList[i]));
					}
				}
			} else {
				FileInputStream fin = null;
				FileOutputStream fout = null;

				try {
					// The source is opened before the destination, so a missing or unreadable
					// source throws before any empty destination file is created.
					fin = new FileInputStream(src);
					fout = new FileOutputStream(dest);

					byte[] buffer = new byte[1024];
					int len;

					// read returns -1 at end of stream, which ends the loop; with a non-empty
					// buffer it never returns 0.
					while ((len = fin.read(buffer)) > 0) {
						fout.write(buffer, 0, len);
					}

					fout.flush();
				} catch (FileNotFoundException e) {
					// An error stops only this file's copy; the recursion in the caller goes on
					// with the next sibling.
					System.err.println("// Exception from");
				} catch (Exception e) {
				} finally {
					// Each stream is closed in its own try, so a failure closing one still closes
					// the other.
					if (fin != null) {
						try {
							fin.close();
						} catch (Exception ignore) {
						}
					}
					if (fout != null) {
						try {
							fout.close();
						} catch (Exception ignore) {
						}
					}
				}
			}
		}

		// Deletes a directory tree depth first and returns whether the top directory itself was
		// deleted. Files are deleted directly, subdirectories by recursion, and delete is then
		// called on each entry once more, which only returns false for anything already gone. An
		// empty directory skips the loop; a path that is not a readable directory gives
		// listFiles() null, the length check throws inside the try, and the method returns false.
		public boolean removeDIR(String source)
		{
			File[] listFile = null;
			boolean success;

			File dir = new File(source);
			listFile = dir.listFiles();
			try{
				if(listFile.length > 0){
					for(int i=0; i< listFile.length; i++){
						if(listFile[i].isFile()){
							listFile[i].delete();
						}else{
							removeDIR(listFile[i].getPath());
						}
						listFile[i].delete();
					}
				}
			}catch(Exception e){
				Log.d(TAG, "DIR REMOVE FAIL!!");
				return false;
			}
			success = dir.delete();

			return success;
		}
		
		private void setSettings(int airMode) {

			if (Utils.getAndroidVersionCheck()) {
				Settings.System.putInt(getContentResolver(),
						Settings.Global.AIRPLANE_MODE_ON, airMode);
			}
			else {

				// Change Airplane mode setting
				Settings.System.putInt(getContentResolver(),
						Settings.Global.AIRPLANE_MODE_ON, airMode);

				// Show airplane mode manual control
				Toast.makeText(getApplicationContext(),
						getString(R.string.airplane_manualcontrol),
						Toast.LENGTH_LONG).show();

				// Start airplane settings for manual controlling
				Intent intent = new Intent(
						Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				startActivity(intent);
			}
		}
	};

	int persentage=0;

	private BroadcastReceiver deviceNumReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extra = intent.getExtras();

			Log.d(TAG, "get deviceNumReceiver for socketStart ");
			if (action.equals("com.samsung.android.app.mobiledoctor.action.SEND_UNIQUE_NUM")) {
				mDeviceUniqueNum = extra.getString("uniqueNum");
				Log.d(TAG, "Receive succeess ! : " + mDeviceUniqueNum);

				// With a comma the extra is "serial,index": "ABC,3" sets mSerialNum "ABC" and
				// mDeviceNum 3, paints the layout rgb(146, 149, 201) and later shows "Device 4".
				// Indexes 0 to 9 each have a colour; any other index keeps the current background.
				if (mDeviceUniqueNum.contains(",")) {
					String[] temp  = mDeviceUniqueNum.split(",");
					mSerialNum = temp[0].trim();

					mDeviceNum = Integer.parseInt(temp[1].trim());

					if (mDeviceNum ==0 )
						mDeviceLayout.setBackgroundColor(Color.rgb(249, 157, 29));
					else if (mDeviceNum ==1 )
						mDeviceLayout.setBackgroundColor(Color.rgb(101, 86, 164));
					else if ( mDeviceNum ==2 )
						mDeviceLayout.setBackgroundColor(Color.rgb(169, 101, 56));
					else if ( mDeviceNum ==3 )
						mDeviceLayout.setBackgroundColor(Color.rgb(146, 149, 201));
					else if ( mDeviceNum ==4 )
						mDeviceLayout.setBackgroundColor(Color.rgb(226, 59, 62));
					else if (mDeviceNum ==5 )
						mDeviceLayout.setBackgroundColor(Color.rgb(30, 153, 174));
					else if ( mDeviceNum ==6 )
						mDeviceLayout.setBackgroundColor(Color.rgb(230, 21, 114));
					else if ( mDeviceNum ==7 )
						mDeviceLayout.setBackgroundColor(Color.rgb(44, 184, 132));
					else if ( mDeviceNum ==8 )
						mDeviceLayout.setBackgroundColor(Color.rgb(150, 79, 159));
					else if (mDeviceNum ==9 ){
						mDeviceLayout.setBackgroundColor(Color.rgb(170, 206, 56));
					}

					// Both branches end by binding the socket service through
					// mDeviceIdUpdateHandler; this one also updates the label.
					mDeviceIdUpdateHandler.sendEmptyMessage(DEVICE_ID_UPDATE);
				} else {
					// Without a comma the whole extra is the index, as in "2"; no colour or label
					// changes, only the bind.
					mDeviceNum = Integer.parseInt(mDeviceUniqueNum);
					mDeviceIdUpdateHandler.sendEmptyMessage(SECONDARY_SOCKET_START);
				}
			}
		}
	};

	/**
	 * Message codes for mDeviceIdUpdateHandler.
	 */
	private static final int DEVICE_ID_UPDATE = 0;
	private static final int SECONDARY_SOCKET_START = 1;

	/**
	 * Passed in text form as the first argument of sendDataToPc when a log copy finishes.
	 */
	private static final int SECONDARY_SERVER_PORT = 5554;

	private BroadcastReceiver deviceInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Bundle extra = intent.getExtras();

			Log.d(TAG, "get deviceInfoReceiver for socketStart ");
			if (action.equals("com.samsung.android.app.mobiledoctor.action.GET_DEVICE_INFO")) {
				// A GET_DEVICE_INFO request is answered 1 s later by mSendDeviceInfoHandler on the
				// UI thread.
				mSendDeviceInfoHandler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};

	Handler mDeviceIdUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG,
					"socket connect and send serialNum or configNum => msg.what : "
							+ msg.what);
			switch (msg.what) {

			case DEVICE_ID_UPDATE:
				// The label shows the index plus one, so index 0 reads "Device 1".
				mTvChannelNum.setText("Device " + (mDeviceNum + 1));
				Log.i(TAG, "configNum : " + mDeviceNum);
				// falls through to start the socket service
			case SECONDARY_SOCKET_START:
				// startSocketService reads mDeviceNum when the message is handled, not when it was
				// sent.
				startSocketService();
				break;
			}
		}

	};

	private BroadcastReceiver ChargerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extra = intent.getExtras();

			String state = action + " : " + extra;

			// ACTION_BATTERY_CHANGED is sticky, so registering also delivers the current state at
			// once; a missing EXTRA_PLUGGED reads as 0, unplugged.
			int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

			// Results are recorded only while the manual manager runs a charging accessory test;
			// USB power and unplugging change nothing.
			if (mManualTestManager.IsAccessoryTest(Defines.AccessoryType.CHARGING.ordinal()))
			{
				if (plugType == BatteryManager.BATTERY_PLUGGED_AC) {
					Log.d(TAG, "ChargerReceiver : BATTERY_PLUGGED_AC");
					// AC power marks both the AFC and the normal charging items as passed.
					mManualTestManager.UpdateAccessoryResult(Defines.AccessoryType.CHARGING_AFC, true);
					mManualTestManager.UpdateAccessoryResult(Defines.AccessoryType.CHARGING_NORMAL, true);
				} else if (plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
					Log.d(TAG, "ChargerReceiver : BATTERY_PLUGGED_WIRELESS");
					// Wireless passes only when "online" equals WIRELESS_CHARGER_STATE, 10; any
					// other value, a missing one (0) included, records a fail.
					int online = extra.getInt("online", 0);
					mManualTestManager.UpdateAccessoryResult(Defines.AccessoryType.CHARGING_WIRELESS, (online == WIRELESS_CHARGER_STATE));
				}
			}
		}
	};

	private BroadcastReceiver OTGReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (mManualTestManager.IsAccessoryTest(Defines.AccessoryType.OTG.ordinal()))
			{
				// Attach records a pass and detach a fail, so the latest event overwrites the
				// earlier result.
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
					mManualTestManager.UpdateAccessoryResult(Defines.AccessoryType.OTG, true);
					Log.d(TAG, "OTG USB device attached");
				} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					mManualTestManager.UpdateAccessoryResult(Defines.AccessoryType.OTG, false);
					Log.d(TAG, "OTG USB device detached");
				}
			}
		}
	};

	private BroadcastReceiver HDMIReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extra = intent.getExtras();

			Log.d(TAG, "HDMIReceiver : detected");
			// A state above zero means an HDMI audio sink is plugged in; a missing extra reads as
			// 0, unplugged.
			int state = extra.getInt("state", 0);
			if (mManualTestManager.IsAccessoryTest(Defines.AccessoryType.HDMI.ordinal())) {
				// Both action names are accepted, though only the one matching the SDK level is
				// registered.
				if (action.equals("android.intent.action.HDMI_AUDIO_PLUG") || action.equals("android.media.action.HDMI_AUDIO_PLUG")) {
					mManualTestManager.UpdateAccessoryResult(Defines.AccessoryType.HDMI, (state > 0));
				}
			}
		}
	};

	final Runnable autoItemCheckRunnable = new Runnable() {
		public void run() {
			{
				Log.d(TAG, "AutoItem_currentindex "+MobileDoctor_AutoManager.mCurrentIndex+"/"+MobileDoctor_AutoManager.mTotalCount );
				// Integer percentage of auto items done: index 3 of 8 gives 300 / 8 = 37. The poll
				// stops once the index equals the total; otherwise it runs again in 1 s.
				int percent=( MobileDoctor_AutoManager.mCurrentIndex*100)/MobileDoctor_AutoManager.mTotalCount;
				Log.d(TAG, "AutoItem_percent "+percent );
				mAutoListProg.setText("Diagnosing auto items "+percent+"%");
				progBar.setProgress(percent);
				if (MobileDoctor_AutoManager.mCurrentIndex==MobileDoctor_AutoManager.mTotalCount) {
					autoItemCheckHandler.removeCallbacks(autoItemCheckRunnable);
					Log.d(TAG, "AutoItem_Completed");
				} else {
					autoItemCheckHandler.postDelayed(this, 1000);
				}
			}
		}
	};


	final Runnable connectionCheckRunnable = new Runnable() {
		public void run() {
			{
				// Shows the connecting dialog (startLoading keeps one already showing) and checks
				// again every second until the socket is up, then dismisses it.
				if ( mSocketConnect==false) {
					Log.d(TAG, "startLoading_mSocketConnect :  "+mSocketConnect );
					startLoading(MobileDoctorMainActivity
							.getInstance());
					connectionCheckHandler.postDelayed(this, 1000);
				} else {
					Log.d(TAG, "endLoading" );
					endLoading();

				}
			}
		}
	};

	private BroadcastReceiver UsbConnectionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.d(TAG, "onReceive start, action : " + action);
			// USB cable connected
			if (action.equals(Intent.ACTION_POWER_CONNECTED)) {

				Log.d(TAG, "UsbConnectionReceiver() ACTION_POWER_CONNECTED");
				// Power returning cancels the disconnect dialog if one was created; only then, and
				// only without a socket, the loading dialog is reset and polling starts 200 ms
				// later.
				if (alert_disconnect != null) {
					alert_disconnect.cancel();
					if(mSocketConnect==false) {
						endLoading();
						connectionCheckHandler.postDelayed(connectionCheckRunnable,200);

					}
				}
			}// USB cable disconnected
			else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {

				Log.d(TAG, "UsbConnectionReceiver() ACTION_POWER_DISCONNECTED");

				// Every power loss shows this toast, whatever happens next.
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.IDS_FAULTY_SUB_DISCONNECTED),
						Toast.LENGTH_LONG).show();
				/* Accessory test, so do not exit until finished */

				if (mManualTestManager
						.IsAccessoryTest(Defines.AccessoryType.ALL.ordinal())
						|| mManualTestManager
								.IsAccessoryTest(Defines.AccessoryType.GALAXY_MUST
										.ordinal())) {
					Log.d(TAG, "Accessory Testing.. so not exit !");
					mOnceSocketDisconnect = true;
					/*
					 * When re-connected, the test results are sent again
					 */
					unbindCurrentService();

				} else {
					/* Normal case. so exit when cable disconnected */
					Log.d(TAG, "NormalCase!");
					unbindCurrentService();
					// Outside those accessory tests the app uninstalls itself 100 ms after
					// unbinding; unInstallApp does not check IsTesting.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							unInstallApp();
						}
					}, 100);
				}
			}
		}
	};

	/**
	 * Null until initialize runs on some instance.
	 */
	public static MobileDoctorMainActivity getInstance() {
		return mInstance;
	}

	public MobileDoctorSocketService getSocketService() {
		return mSocketService;
	}

	/**
	 * True while the socket service reports it is running; mMobileDoctorMainReceiver drops its
	 * broadcasts then.
	 */
	public boolean isSending() {
		return MobileDoctorSocketService.GetRunningState();
	}

	// Operations for Diagnosis
	public void unInstallApp() {
		// Unconditional uninstall: rolls back radio and audio state, requests removal of both
		// packages, and rolls back again after 3 s; rollbackStatus clears its flags, so the second
		// call only resets the audio parameter unless a flag was set again.
		Log.d(TAG, "unInstallApp !!");

		rollbackStatus();
		Log.d(TAG, "unInstallApp !!");
		// Uninstall myself.
		String[] myApp = { "com.samsung.android.app.mobiledoctor",
				"com.samsung.benchmarks" };
		uninstallApps(myApp);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				rollbackStatus();
			}
		}, 3000);
	}

	/**
	 * Counts a manager as busy in TESTING, TEST_FINISHED or SENDING, so results still waiting to
	 * be sent also block; NONE, SEND_FINISHED and other statuses do not. AUTO and MANUAL check one
	 * manager, any other type such as ALL checks both. For example auto SEND_FINISHED with manual
	 * TEST_FINISHED gives false for AUTO and true for MANUAL or ALL.
	 */
	public static boolean IsTesting(Defines.TestType type) {
		boolean bResult = false;
		Defines.DiagnosticManagerStatus AutoTestStatus = mAutoTestManager
				.GetStatus();
		Defines.DiagnosticManagerStatus ManualTestStatus = mManualTestManager
				.GetStatus();

		Log.d(TAG, "IsTesting AutoTestStatus = " + AutoTestStatus);
		Log.d(TAG, "IsTesting ManualTestStatus = " + ManualTestStatus);

		if (type == Defines.TestType.AUTO) {
			if (AutoTestStatus == Defines.DiagnosticManagerStatus.TESTING
					|| AutoTestStatus == Defines.DiagnosticManagerStatus.TEST_FINISHED
					|| AutoTestStatus == Defines.DiagnosticManagerStatus.SENDING)
				bResult = true;
		} else if (type == Defines.TestType.MANUAL) {
			if (ManualTestStatus == Defines.DiagnosticManagerStatus.TESTING
					|| ManualTestStatus == Defines.DiagnosticManagerStatus.TEST_FINISHED
					|| ManualTestStatus == Defines.DiagnosticManagerStatus.SENDING)
				bResult = true;
		} else {
			// STATUS IS NONE / TESTING / SENDING
			if (AutoTestStatus == Defines.DiagnosticManagerStatus.TESTING
					|| AutoTestStatus == Defines.DiagnosticManagerStatus.SENDING
					|| AutoTestStatus == Defines.DiagnosticManagerStatus.TEST_FINISHED
					|| ManualTestStatus == Defines.DiagnosticManagerStatus.TESTING
					|| ManualTestStatus == Defines.DiagnosticManagerStatus.SENDING
					|| ManualTestStatus == Defines.DiagnosticManagerStatus.TEST_FINISHED)
				bResult = true;
		}

		return bResult;
	}

	protected void finishMainActivity() {
		Log.d(TAG, "finishMainActivity");
		finish();
	}

	/**
	 * Functions for disconnect
	 */

	AlertDialog alert_disconnect;
	AlertDialog.Builder alt_bld;

	/**
	 * Builds a non-cancelable dialog whose only button rolls back state and uninstalls both
	 * packages; it is shown only while the activity is not finishing, and kept in alert_disconnect
	 * so UsbConnectionReceiver can cancel it.
	 */
	private void unInstallPopUpDialog() {
		alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(getString(R.string.IDS_FAULTY_SUB_DISCONNECTED_GUIDE))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.uninstall_app),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getPackageManager();
								rollbackStatus();
								Log.d(TAG, "unInstallApp !!");
								String[] myApp = {
										"com.samsung.android.app.mobiledoctor",
										"com.samsung.benchmarks" };
								uninstallApps(myApp);
							}
						});

		if (!isFinishing())
		{
			alert_disconnect = alt_bld.create();
			alert_disconnect
					.setTitle(getString(R.string.IDS_FAULTY_SUB_DISCONNECTED));
			alert_disconnect.setIcon(R.drawable.caution);
			alert_disconnect.show();
		}
	}

	/**
	 * Functions for back-key press control
	 */
	public static boolean isMenuSelected(int keyCode, KeyEvent event,
			Activity activity) {
		// Takes the activity as a parameter, so it works for any screen: the menu and recent-apps
		// keys open its options menu and count as handled, and any other key returns false.
		boolean returnValue = false;

		Log.d(TAG, "isMenuSelected onKeyDown : " + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_APP_SWITCH:
			activity.openOptionsMenu();
			returnValue = true;
			break;

		default:
			returnValue = false;
			break;
		}

		return returnValue;
	}

	public static void toastBackkey(Activity activity) {
		Toast.makeText(activity, activity.getString(R.string.backkey_pressed),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = false;

        Log.d(TAG, "onKeyDown1 : " + keyCode);

 		switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back needs two presses within 2 s: the first shows a hint and arms mBackFlag, the
            // second requests the non-forced uninstall and then lets default handling finish the
            // activity. With mIsAutoTest set, back is swallowed with a toast.
            if(!mIsAutoTest){
                if (mBackFlag == false) {
                    Toast.makeText(this, getString(R.string.twice_backkey_press),
                            Toast.LENGTH_SHORT).show();
                    mBackFlag = true;
                    // Message 0 makes mBackHandler clear mBackFlag after 2000 ms.
                    mBackHandler.sendEmptyMessageDelayed(0, 2000);
                } else {
                	uninstallApp(false);
                    returnValue = super.onKeyDown(keyCode, event);
                }
            }else{
                Toast.makeText(this, getString(R.string.Auto_backkey_press),
                        Toast.LENGTH_SHORT).show();
                returnValue = true;
            }
            break;

        default:
     		returnValue = isMenuSelected(keyCode, event, this);
            break;
        }


         return returnValue;
	}

	/**
	 * uninstall Application
	 *
	 */

	public void uninstallApp(boolean bForce) {
		// Without force, any running or unsent test blocks the uninstall and only a toast appears;
		// with force, or when idle, the same sequence as unInstallApp runs.
		if (bForce == false && IsTesting(Defines.TestType.ALL)) {
			Toast.makeText(this, "cable disconnected", Toast.LENGTH_SHORT).show();
		}
		else {
			Log.d(TAG, "unInstallApp !!");

			rollbackStatus();
			Log.d(TAG, "unInstallApp !!");
			// Uninstall myself.
			String[] myApp = { "com.samsung.android.app.mobiledoctor",
					"com.samsung.benchmarks" };
			uninstallApps(myApp);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					rollbackStatus();
				}
			}, 3000);
		}
	}

	/**
	 * starts socket service
	 */
	public void startSocketService() {

		Log.i(TAG, "startSocketService");

		// The service gets mDeviceNum as the int extra "uniqueNum"; BIND_AUTO_CREATE creates it if
		// needed, and onServiceConnected fires once it is bound.
		Intent srv = new Intent(this,
				MobileDoctorSocketService.class);

		srv.putExtra("uniqueNum", mDeviceNum);

		// Bind socket service
		bindService(srv, mSocketServiceConnection, BIND_AUTO_CREATE);
	}

	public void reStartSocketService() {

		Log.i(TAG, "reStartSocketService");

		// Clearing the reference makes a waiting CheckSocketConnectionThread stop and return; the
		// new bind then starts a fresh wait.
		mSocketService = null;

		startSocketService();
	}

	public void unbindCurrentService() {
		Log.d(TAG, "unbindCurrentService");
		// Does nothing when no service is held; otherwise stops and unbinds it and clears the
		// reference and the connection flag, so later checks see a disconnected state.
		if (mSocketService != null) {
			mSocketService.stopSelf();
			unbindService(mSocketServiceConnection);

			mSocketService = null;
			mSocketConnect = false;
			Log.d(TAG, "!mService_data_init");
		}
	}

	public boolean IsSocketConnected()
	{
		return mSocketConnect;
	}

	/**
	 * Activity related operations
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d(TAG, "MobileDoctorMainActivity onConfigurationChanged()");
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d(TAG, "MobileDoctorMainActivity onConfigurationChanged()");
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "MobileDoctorMainActivity onResume()");

		// Picks mTitleBottomMargin from the density bucket: 320, 480 or 640 dpi give 100, 120 or
		// 160 give 5, 240 gives 20, and any other value such as 213 or 420 gives 200.
		DisplayMetrics mMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		Log.d(TAG, "DENSITY_: " + mMetrics.densityDpi);
		switch(mMetrics.densityDpi){
		case DisplayMetrics.DENSITY_XHIGH:
		case DisplayMetrics.DENSITY_XXHIGH:
		case DisplayMetrics.DENSITY_XXXHIGH:
			mTitleBottomMargin=100;
			Log.d(TAG, "DENSITY_HIGH or High more");
			if (MobileDoctor_ManualManager.mTablet) {
				//tablet
			}
			break;
		case DisplayMetrics.DENSITY_LOW:
		case DisplayMetrics.DENSITY_MEDIUM:
			mTitleBottomMargin=5;
			Log.d(TAG, "DENSITY_MID_or_LOW");
			break;
		case DisplayMetrics.DENSITY_HIGH:
			mTitleBottomMargin=20;
			break;
		default:
			mTitleBottomMargin=200;
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The service is unbound on every destroy, a rejected launch included, where nothing is
		// held and the call does nothing.
		unbindCurrentService();

		Log.d(TAG, "MobileDoctorMainActivity onDestroy()");

		// A rejected launch never registered receivers, and unregisterReceiver throws for one that
		// is not registered, so only the flag is reset.
		if (mIgnoreCreate) {
			mIgnoreCreate = false;
		} else {
			if (mMobileDoctorMainReceiver != null) {
				unregisterReceiver(mMobileDoctorMainReceiver);
			}
			unregisterReceiver(UsbConnectionReceiver);
			unregisterReceiver(deviceNumReceiver);
			unregisterReceiver(deviceInfoReceiver);
			unregisterReceiver(RecreateSocketReceiver);
			unregisterReceiver(ChargerReceiver);
			unregisterReceiver(OTGReceiver);
			unregisterReceiver(HDMIReceiver);

			// After unregistering, the disconnect dialog is shown and rollbackStatus runs 3 s
			// later.
			unInstallPopUpDialog();

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					rollbackStatus();
				}
			}, 3000);
		}
	}

	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags turn the screen on, show it over the lock screen and keep it on while this
        // activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The home and recent-apps keys are blocked for this component through Utils.
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_APP_SWITCH, true);
		Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_HOME, true);

		setContentView(R.layout.activity_select_diagnostic);

		mDeviceLayout = (LinearLayout) findViewById(R.id.mDeviceLayout);
		mLogoImage = (ImageView) findViewById(R.id.mobilecare_logo);
		mAutoListProg = (TextView) findViewById(R.id.autolist);
		mAutoListProg.setVisibility(View.INVISIBLE);
		progBar = (ProgressBar) findViewById(R.id.progressBar1);
		progBar.setVisibility(View.GONE);


		// A launcher MAIN start where this activity is not the root of its task is rejected: it
		// finishes at once and sets mIgnoreCreate for onDestroy.
		if (!isTaskRoot()) {
			// START POINT
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				// reject
				mIgnoreCreate = true;
				finish();
				return;
			}
		}

		// initialize sets mInstance, mPackageMgr, mTvChannelNum and the back handler that later
		// callbacks use.
		initialize();

		registerReceivers();

		// The intro screen starts on top of this one.
		Intent iIntro = new Intent(MobileDoctorMainActivity.this, IntroActivity.class);
		startActivity(iIntro);

		Log.d(TAG, "MobileDoctorMainActivity onCreate()");

		KeyguardManager myManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		boolean lockSecureStatus;

		// The managers are created after the receivers are registered; IsTesting and the receivers
		// read these static fields.
		mAutoTestManager = new MobileDoctor_AutoManager(this);
		mManualTestManager = new MobileDoctor_ManualManager(this);

        MainReportDatabaseManager mrdbm = new MainReportDatabaseManager(this);
		mrdbm.getDataDQA();

        // Support is a singleton that records completion, so the XML is parsed at most once per
        // process.
        if(!Support.instance().wasCompletedParsing())
        	Support.instance().ParseXML(this);
		// A secure lock screen is only logged.
		lockSecureStatus = myManager.isKeyguardSecure();
		if (lockSecureStatus)
		{
			Log.d(TAG, "MobileDoctorMainActivity - Plz Unlock the device (lockSecureStatus) : " + lockSecureStatus);
		}

	}

	private void Dialog()
	{
		AlertDialog.Builder alt_bld;
		alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(getString(R.string.IDS_INPUT_SUB_LOCKED_GUIDE))
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.d(TAG, " Please Unlock the device for GalaxyDiagnostics. ");
				unInstallApp();
			}
		});
		AlertDialog alert = alt_bld.create();

		alert.setTitle(" Device Locked ");
		alert.setIcon(R.drawable.caution);
		alert.show();
	}

	/**
	* Initializes member variables and others
	*/
	@SuppressLint("HandlerLeak")
	private void initialize() {
		Log.d(TAG, "initialize()");

		mBackHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0)
					mBackFlag = false;
			}
		};

		// Get BT adapter and set true

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter != null)
		{
			// A radio turned on here is flagged so rollbackStatus turns off only that one; a radio
			// already on is left alone, and the same holds for Wi-Fi below.
			if (!mBluetoothAdapter.isEnabled())
			{
				mBluetoothAdapter.enable();
				checkBluetooth = true;
			}

		}

		// Get WiFi manager and set true
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			if (!wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(true);
				checkWifi = true;
			}
		}

		mInstance = this;

		mPackageMgr = getPackageManager();

		mTvChannelNum = (TextView) findViewById(R.id.device_channel_num);

		mManualTestList = "";
		mAutoTestList = "";

		// Clears the uninstall guard for this instance.
		mIsUninstallingApp = false;
	}

	/**
	* Register receivers
	*/
	private void registerReceivers() {
		// Common broadcast reactions
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_REBOOT);
		filter.addAction(Intent.ACTION_SHUTDOWN);
		filter.addAction(Intent.ACTION_BOOT_COMPLETED);
		filter.addAction("com.samsung.android.app.mobiledoctor.action.START_SIGNPAD");
		filter.addAction("com.samsung.android.app.mobiledoctor.action.ACTION_START_MANUAL_DIAGNOSIS");
		filter.addAction("com.samsung.android.app.mobiledoctor.action.ACTION_START_ALL_DIAGNOSIS");
		filter.addAction("com.samsung.android.app.mobiledoctor.action.ACTION_UNINSTALL_APP");
		filter.addAction("com.samsung.android.app.mobiledoctor.action.ACTION_FACTORY_RESET");
		filter.addAction("com.samsung.android.app.mobiledoctor.action.ACTION_COPY_DEVICE_LOG");
		filter.addAction("com.samsung.android.app.mobiledoctor.action.DIAGNOSIS_END");
		filter.addAction("com.samsung.android.app.mobiledoctor.action.REMOVE_DIAGNOSIS_END_DIALOG");
		filter.addAction("com.samsung.android.app.mobiledoctor.action.ACTION_WRITE_BATTQR");
		filter.addAction("com.samsung.android.app.mobiledoctor.action.ACTION_DEL_DQA");
		filter.addAction("com.samsung.android.app.mobiledoctor.action.ACTION_COPY_DEVICE_DQM");
		// Only senders that hold WRITE_SECURE_SETTINGS reach this and the PC's receivers below: the PC
		// through adb, this app and the system
		registerReceiver(mMobileDoctorMainReceiver, filter, android.Manifest.permission.WRITE_SECURE_SETTINGS, null, Context.RECEIVER_EXPORTED);

		// Add action for disconnecting, and register
		filter = new IntentFilter();
		// The power, battery, USB and HDMI receivers take system broadcasts and are registered
		// without a sender permission.
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(UsbConnectionReceiver, new IntentFilter(filter));

		filter = new IntentFilter();
		filter.addAction("com.samsung.android.app.mobiledoctor.action.SEND_UNIQUE_NUM");
		registerReceiver(deviceNumReceiver, new IntentFilter(filter), android.Manifest.permission.WRITE_SECURE_SETTINGS, null, Context.RECEIVER_EXPORTED);

		filter = new IntentFilter();
		filter.addAction("com.samsung.android.app.mobiledoctor.action.GET_DEVICE_INFO");
		registerReceiver(deviceInfoReceiver, new IntentFilter(filter), android.Manifest.permission.WRITE_SECURE_SETTINGS, null, Context.RECEIVER_EXPORTED);

		filter = new IntentFilter();
		filter.addAction("com.samsung.android.app.mobiledoctor.action.RECREATE_SOCKET");
		registerReceiver(RecreateSocketReceiver, new IntentFilter(filter), android.Manifest.permission.WRITE_SECURE_SETTINGS, null, Context.RECEIVER_EXPORTED);

		// Only Accessory testing
		// Check charger
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(ChargerReceiver, new IntentFilter(filter));

		// Check OTG
		filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(OTGReceiver, new IntentFilter(filter));

		// Check HDMI
		String ACTION_HDMI_AUDIO_PLUG ;
		// SDK 20 and below use the older intent action name, newer versions the media one.
		if (Build.VERSION.SDK_INT<= 20)
			ACTION_HDMI_AUDIO_PLUG ="android.intent.action.HDMI_AUDIO_PLUG";
		else
			ACTION_HDMI_AUDIO_PLUG = "android.media.action.HDMI_AUDIO_PLUG";

		filter = new IntentFilter();
		filter.addAction(ACTION_HDMI_AUDIO_PLUG);
		registerReceiver(HDMIReceiver, new IntentFilter(filter));
	}

   /**
	* Auto Tester Thread
	*
	*/
	private class AutoTestThread implements Runnable {

		@Override
		public void run() {
			// A Looper is prepared so code run by StartDiagnosis can create Handlers or Toasts on
			// this thread; Looper.loop() then keeps the thread processing messages until its
			// looper quits.
			Looper.prepare();

			mAutoTestManager.StartDiagnosis(mAutoTestList);

			Looper.loop();

		}
	}


	/**
	 * Check socket connect status
	 *
	 */
	private class CheckSocketConnectionThread implements Runnable {
		@Override
		public void run() {
			Looper.prepare();

			MobileDoctorSocketService service;
			// Polls every 100 ms until the socket is ready, testing a snapshot of the volatile
			// field; if unbinding or a restart clears it meanwhile, the loop ends and the thread
			// returns without marking a connection.
			while ((service = mSocketService) != null && !service.getSocketState()) {
				try {
					Thread.sleep(100);

					Log.d(TAG, " waitingForSocketState() ----------- ");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (service == null) {
				return;
			}

			Log.i(TAG, "Service connected");

			// Toast.makeText needs a Looper on the calling thread, which is why Looper.prepare()
			// runs first.
			Toast.makeText(getApplicationContext(), "Service connected", Toast.LENGTH_LONG).show();

			// If once disconnected and connected, check and send
			// test result here
			if (mOnceSocketDisconnect)
			{
				// After a disconnect during an accessory test the auto results are resent;
				// otherwise the connection sends device info.
				Log.i(TAG,
						"Reconnected : Start checking to send test results");
				mSendTestResultHandler.sendEmptyMessageDelayed(0, 1000);
			}
			else
				mSendDeviceInfoHandler.sendEmptyMessageDelayed(0, 1000);

			// Set last, after the message is queued; connectionCheckRunnable watches this flag.
			mSocketConnect = true;
		}
	}

	/**
	 * Manaul Tester Thread
	 *
	 */
	private class ManualTestThread implements Runnable
	{
		@Override
		public void run()
		{
			// Runs directly on the worker thread, without a Looper.
			mManualTestManager.StartDiagnosis(mManualTestList);
		}
	}
	private Handler mResultMessagesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "mMessagesHandler()");
			switch (msg.what) {
			// Only message 4 changes state: it clears mIsUninstallingApp and is posted 1.5 s after
			// the observer reports the list's last package as deleted.
			case 0: // Cache clear
				Log.i(TAG, "Cache clear completed!");
				break;
			case 1: // Data clear
				Log.i(TAG, "Data clear completed!");
				break;
			case 2: // Search cache Matched with packeage name
				Log.i(TAG, "Cache search completed!");
				break;
			case 4: // App uninstall finished
				Log.i(TAG, "Apps uninstall completed!");
				mIsUninstallingApp = false;
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Guards uninstallApps against overlapping requests; set before deletePackage is called and
	 * cleared by message 4.
	 */
	private boolean mIsUninstallingApp;

	/**
	 * Shows "Device N"; looked up in initialize.
	 */
	private TextView mTvChannelNum;

	private void rollbackStatus(){

		// Turns off only the radios initialize turned on and that are still on, clearing each flag
		// so a repeat call leaves them alone.
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		if (checkWifi && wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
			checkWifi = false;
		}

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (checkBluetooth && mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.disable();
			checkBluetooth = false;
		}

		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The loopback parameter is set to off on every call, regardless of the radio flags.
		mAudioManager.setParameters("factory_test_loopback=off;");
	}

	private static Handler handlerForConnection = new Handler();
	static Thread threadWaitingForConnection = null;
	/**
	 * Re-posts itself every 100 ms on handlerForConnection, then keeps checking the socket state
	 * until threadWaitingForConnection is interrupted; on connection it interrupts and clears that
	 * thread and removes the pending posts.
	 */
	static Runnable runnable = new Runnable(){
		@Override
		public void run() {
			handlerForConnection.postDelayed(this, 100);
			while(!threadWaitingForConnection.isInterrupted()){
				if(mSocketService.getSocketState()){
					threadWaitingForConnection.interrupt();
					threadWaitingForConnection = null;
					Log.i(TAG, "Service connected.. send Result..");
					removeThreadForConnection();
				}else{
					Log.i(TAG, "trying connect..");
				}
			}
		}
	};

	private static void removeThreadForConnection(){
		handlerForConnection.removeCallbacks(runnable);
		Log.i(TAG, "removeThreadForConnection.. remove runnable..");
	}

	/**
	 * Restarts the wait only when an earlier waiting thread exists and has been interrupted; when
	 * the field is null nothing happens.
	 */
	public static void waitingConnection(){
		Log.i(TAG, "waitingConnection");
		if(threadWaitingForConnection != null){
			if(threadWaitingForConnection.isInterrupted()){
				threadWaitingForConnection = null;
				threadWaitingForConnection = new Thread(runnable);
				threadWaitingForConnection.start();
				Log.i(TAG, "threadWaitingForConnection start ");
			}
		}
	}
	public ProgressDialog connectingDialog;
	/**
	 * At most one connecting dialog exists: later calls keep the current one. It can be cancelled
	 * by the user.
	 */
	public void startLoading(Context ctx) {
		if (connectingDialog == null) {
			connectingDialog = ProgressDialog.show(ctx, "Connecting...", "Please Wait...", false, true);

		}
	}

	/**
	 * Dismisses and forgets the dialog so the next startLoading shows a new one.
	 */
	public void endLoading() {
		if (connectingDialog != null) {
			connectingDialog.dismiss();
			connectingDialog = null;
		}
	}

	/**
	 * Removes each listed package through PackageManager.deletePackage(String,
	 * IPackageDeleteObserver, int), found by reflection, with flags 0. A null or empty array only
	 * logs, and while mIsUninstallingApp is set another call does nothing.
	 */
	public void uninstallApps(final String[] uninstallApps) {
		Class[] uninstalltypes = new Class[3];
		uninstalltypes[0] = String.class; // package name 
		uninstalltypes[1] = IPackageDeleteObserver.class;
		uninstalltypes[2] = int.class; // flags

		Log.i(TAG, "uninstallApps()");
		if(uninstallApps == null || uninstallApps.length == 0){
			Log.i(TAG, "uninstallApps() There is no package name.");
		}else{
			if(mIsUninstallingApp == false){
				mIsUninstallingApp = true;
				Log.i(TAG, "uninstallApps()");
				if(uninstallApps.length == 2){
					// For a two-name list naming this app first or the second package second, ADB
					// and developer options are switched off before deletion; writing these secure
					// settings needs WRITE_SECURE_SETTINGS.
					if(uninstallApps[0].equalsIgnoreCase("com.samsung.android.app.mobiledoctor")
					|| uninstallApps[1].equalsIgnoreCase("com.samsung.benchmarks")){
						Settings.Secure.putInt(getContentResolver(),
								Settings.Secure.ADB_ENABLED, 0);
						Settings.Secure.putInt(getContentResolver(),
								Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0);
					}
				}
				Method uninstallMethod;
				try {
					uninstallMethod = mPackageMgr.getClass().getMethod("deletePackage", uninstalltypes);
					uninstallMethod.setAccessible(true);
					for(int i = 0; i < uninstallApps.length; i++){
						try {
							// A new observer for each package; only the report for the list's last
							// name posts message 4, which clears the guard 1.5 s later.
							IPackageDeleteObserver observerdelete = new IPackageDeleteObserver.Stub() {
								@Override
								public void packageDeleted(String packageName, int returnCode) throws RemoteException {
									Log.d(TAG, "packageDeleted() packageName = "+packageName+", returnCode "+returnCode);
									if(packageName.equals(uninstallApps[uninstallApps.length-1])){
										mResultMessagesHandler.sendEmptyMessageDelayed(4, 1500);
									}
								}

								public void packageDeleted(boolean succeeded) throws RemoteException {
									Log.d(TAG, "packageDeleted() succeeded"+succeeded);
								}

							};
							// The call returns without waiting for deletion; an error for one
							// package is printed and the loop moves to the next.
							uninstallMethod.invoke(mPackageMgr, uninstallApps[i],observerdelete, 0);

						} catch (IllegalArgumentException e  ) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
