/*
 * Measures the device's sleep current as a manual diagnostic. After a start tap it puts the phone
 * to sleep, samples the battery's instantaneous current once a second for thirty samples, and
 * reports the average of the five smallest positive readings. Control moves through delayed
 * handler messages. Message 2 prepares the device and shows the start button; a tap stops other
 * apps and queues message 3, which starts a Timer whose task samples off the main thread. The task
 * hands the finished run to mHandler, which either offers a retry or grades it and queues message
 * 1, which turns airplane mode off, may wait for Wi-Fi and sends the result. Sample lists,
 * counters and result flags are fields shared by the timer task and both handlers.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.GdWifiManager;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import com.samsung.android.compat.SemCompat;

/*
sleep current
*/
@DiagnosticsUnitAnno(DiagCode = "DAD", DiagOrder = 60000, DiagType = DiagType.MANUAL, Repair = true)
public class MobileDoctor_Manual_PwrConsumption extends MobileDoctorBaseActivity {
	private static String TAG = MobileDoctor_Manual_PwrConsumption.class
			.getSimpleName();
	private final static int FINISH_CURRENT = 0;
	public Activity activityCurrent;

	/**
	 * Application context kept statically so the timer task and the handlers can reach system
	 * services; it is set in onCreate before any handler message is queued.
	 */
	private static Context mContext;

	/**
	 * Counts one-second waits for Wi-Fi in the message-1 loop; once it passes 20 the result is
	 * sent without a connection.
	 */
	public int cnt4wifi;

	TextView desc;
	Button btn_start;
	public static Animation anim;

	/**
	 * Set by sendResult so the result goes out once; it also makes mSleepCurCheckHandler ignore
	 * every later message.
	 */
	public boolean bSentResult = false;	
	/**
	 * Becomes true in FINISH_CURRENT only when at least five usable readings exist; checkFinish
	 * reads it to let message 1 proceed.
	 */
	private boolean isFinishMeasuring;

	/**
	 * Result keyword: "na" or "ns" for the early exits, "fail" from the fail button, and "pass" or
	 * "na" chosen in sendResult from total_result.
	 */
	private static String mTotalResult;
	boolean mIsRegistered = false;

	/**
	 * One-based sample index for the timer task; samples 1 to 30 are taken, then it is reset so a
	 * retry starts again at 1.
	 */
	public int cnt = 1;
	public int result_current = 0;
	/**
	 * Average of the five chosen readings; stays -1 until a run completes and is reported as the
	 * result value.
	 */
	public int mCurrentAvg = -1;
	/**
	 * Copies of the five chosen readings in sample order, filled by getAvgOf5Min.
	 */
	public int mCurrent_1 = -1;
	public int mCurrent_2 = -1;
	public int mCurrent_3 = -1;
	public int mCurrent_4 = -1;
	public int mCurrent_5 = -1;

	PowerManager mPowerManager = null;
	PowerManager.WakeLock mWakeLock;
	PowerManager.WakeLock mPartialWakeLock;
	private int cnt_check = 0;
	public int plugType = 0;
	public int level=0;
	public int min = 0;
	public int max = 0;

	/**
	 * Every milliamp reading of the current run in sample order; cleared by setCaptureTimerJob
	 * before each run.
	 */
	public ArrayList<Integer> arrayList  = new ArrayList<>();
	/**
	 * The five smallest positive readings, kept in the order they were sampled; its size decides
	 * between retry and grading.
	 */
	ArrayList<Integer> minList = new ArrayList<>();

	/**
	 * Apps force-stopped by killAllApplications, attached to the report when the list is not
	 * empty.
	 */
	private List<GDBundle> killedAppList;

	private Handler connectionCheckHandler = new Handler();
	public ProgressDialog loadingDialog;
	private Handler mTimerHandler = new Handler();
	private Runnable mRunnable;

	Timer timer;
	private TimerTask timerJob;

	boolean isMenu = false;
	boolean total_result = false;

	public static final String EXTRA_SEC_PLUG_TYPE_SUMMARY = "sec_plug_type";
	public static final String ACTION_SEC_BATTERY_EVENT = "com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT";
	public static final String AOD_MODE_ON = "aod_mode";

	/**
	 * Records that always-on display was on before this test turned it off, so onDestroy turns it
	 * back on.
	 */
	private boolean AODMODE = false;
	/**
	 * Music volume saved before init raises it to maximum; onDestroy sets it back.
	 */
	private int mMusicCurrentVolume = 0;

	private AudioManager mAudioManager;
	private MediaPlayer mMediaPlayer;
	/**
	 * Set only by message 2 after it turns airplane mode on, so onDestroy turns airplane mode off
	 * only when this activity turned it on.
	 */
	private boolean mAirplaneModeSet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When handleOnCreate returns true the rest of the setup below is skipped.
		if (handleOnCreate())
			return;

		setContentView(R.layout.sleep_current_history);
		Log.i(TAG, "onCreate()");

		btn_start = (Button) findViewById(R.id.btn_start_current);
		// Stays hidden until message 2 has prepared the device.
		btn_start.setVisibility(View.INVISIBLE);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		activityCurrent = this;
		mContext = getApplicationContext();

		// [exception] accessory charger test or not support sdkver
		if (isExceptedTest(getDiagCode())) {
			mTotalResult = "na";
			Log.i(TAG, "Accessory Charger test NA");
			finish();

			sendDiagResult("CurretConsumption" + "||" + mTotalResult);

			Toast.makeText(mContext, R.string.na, Toast.LENGTH_SHORT).show();
			setGdResult(ResultType.NA, "NA");
			Log.i(TAG, "[total count] NA");
		} else if (isWirelessConnected()) {
			mTotalResult = "ns";
			Log.i(TAG, "isWirelessConnected NS");
			finish();

			sendDiagResult("CurretConsumption" + "_History" + "||" + mTotalResult);

			setGdResult(ResultType.NS, "NS");
			Log.i(TAG, "[total count] NS");

		} else if(Build.VERSION.SDK_INT < 26) {
			mTotalResult = "ns";
			Log.i(TAG, "Not support SDK ver. : " + Build.VERSION.SDK_INT);
			finish();

			sendDiagResult("CurretConsumption" + "||" + mTotalResult);

			setGdResult(ResultType.NS, "NS");
			Log.i(TAG, "[total count] NS");
		} else {
			IntentFilter filter = new IntentFilter();
			// Above API 29 plug changes come from the custom battery event action, otherwise from
			// ACTION_BATTERY_CHANGED; the receiver reads the plug type from the extra that matches
			// the action.
			if (Build.VERSION.SDK_INT > 29) {
				filter.addAction(ACTION_SEC_BATTERY_EVENT);
			}else {
				filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			}

			// Pairs with onDestroy so the receiver is unregistered only if it was registered here.
			if (!mIsRegistered) {
				mIsRegistered = true;
				if (Build.VERSION.SDK_INT >= 26){
					registerReceiver(mBroadcastReceiverCurrent, filter, Context.RECEIVER_EXPORTED);
				} else {
					registerReceiver(mBroadcastReceiverCurrent, filter);
				}
			}

			init();

			// Message 2 prepares the device one second later and then reveals the start button.
			mSleepCurCheckHandler.sendEmptyMessageDelayed(2, 1000);

			btn_start.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						// Stops other non-system apps before the device sleeps;
						// killAllApplications decides which are force-stopped and recorded.
						killAllApplications();

						// Sampling begins through message 3 three seconds after the tap, and the
						// timer adds its own 2.5 s delay, so the first sample comes about 5.5 s
						// after the tap.
						mSleepCurCheckHandler.sendEmptyMessageDelayed(3, 3000);

						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						// The partial wake lock keeps the CPU, and so the sampling timer, running
						// while the screen is off; the timer task releases it after the last
						// sample, and onDestroy releases it if it is still held.
						mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLock");
						mPartialWakeLock.acquire();
						// The sleep call differs by SEP API level; both branches put the device to
						// sleep with the current uptime as the event time.
						if (SEPVerManager.getSEPApiVer() < 2402) {
							pm.goToSleep(SystemClock.uptimeMillis());
							Log.i(TAG, "Sleep_for none SEP OK ");
						} else {
							Log.i(TAG, "Sleep_for SEP OK ");
							SemCompat.semGoToSleep(pm, SystemClock.uptimeMillis());
						}

					} catch (SecurityException e) {
						// A SecurityException from the lock or the sleep call is only logged;
						// message 3 is already queued, so sampling still starts.
						e.printStackTrace();
						Log.e(TAG, "SecurityException");
					}
				}
			});
		}
	}

	/**
	 * Cancels any earlier Timer, builds a fresh sampling task and runs it after 2.5 s, then every
	 * second. A new Timer is created each time because a cancelled java.util.Timer cannot schedule
	 * again.
	 */
	private void startMeasure(){
		desc.setText(getString(R.string.IDS_CURRENT_CONSUMPTION_MEASURING));
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		setCaptureTimerJob();
		timer = new Timer();
		timer.schedule(timerJob, 2500, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (handleOnResume())
			return;
		Log.i(TAG, "onResume()");

	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");
		if (mIsRegistered) {
			mIsRegistered = false;
			unregisterReceiver(mBroadcastReceiverCurrent);
		}
		// Restores only the settings this activity changed: AOD, airplane mode, music volume and
		// the slate mode node.
		if (this.AODMODE) {
			Settings.System.putInt(getContentResolver(), "aod_mode", 1);
			Log.i(TAG, "AOD Mode Enabled!! : " + Settings.System.getInt(getContentResolver(), "aod_mode", 0));
			this.AODMODE = false;
		}

		// Pending handler messages are dropped so no delayed step touches the views or sends a
		// result after the activity is gone.
		mTimerHandler.removeCallbacks(mRunnable);
		mSleepCurCheckHandler.removeCallbacksAndMessages(null);
		mHandler.removeCallbacksAndMessages(null);

		if (mAirplaneModeSet) {
			mAirplaneModeSet = false;
			Utils.setAirplaneMode(mContext, false);
		}

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mPartialWakeLock != null && mPartialWakeLock.isHeld()) {
			mPartialWakeLock.release();
			mPartialWakeLock = null;
		}

		if(mAudioManager != null){
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,mMusicCurrentVolume,0);
		}

		// Runs whether or not message 2 ever wrote 1 to the node; the shell output is only logged.
		String[] shellCommand = { "sh", "-c", "echo 0 > /sys/class/power_supply/battery/batt_slate_mode" };
		Log.i(TAG, Utils.shellCommand(shellCommand));

		super.onDestroy();
	}

	/**
	 * Called once from onCreate after the receiver is registered; saves the music volume before
	 * raising it to maximum and resets the result flags and the killed-app list.
	 */
	public void init() {
		desc = (TextView) findViewById(R.id.desc);

		desc.setText(getString(R.string.IDS_CURRENT_CONSUMPTION_WAIT));
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mMusicCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),0);

		mTotalResult = "";
		total_result = false;
		isFinishMeasuring = false;
		killedAppList = new ArrayList<>();

	}

	/**
	 * Returns null rather than throwing when the service is missing or the call fails, so callers
	 * must check for null.
	 */
	public static List<RunningAppProcessInfo> getRunningAppProcesses(Context context) {
		List<RunningAppProcessInfo> runningAppProcesses = null;
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (activityManager != null) runningAppProcesses = activityManager.getRunningAppProcesses();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return runningAppProcesses;
	}

	/**
	 * Treats each running process name as a package name; a name that is not a package makes
	 * getApplicationInfo throw, and the catch skips it. This app's own package and system apps are
	 * left alone.
	 */
	void killAllApplications() {
		final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final PackageManager pm = getPackageManager();

		String processName;
		String packageName;

		List<RunningAppProcessInfo> procList = getRunningAppProcesses(this);
		if (procList == null) return;

		for (RunningAppProcessInfo proc : procList) {
			processName = proc.processName;

			try {
				ApplicationInfo info = pm.getApplicationInfo(processName, 0);
				packageName = info.packageName;

				if (!packageName.contains("com.samsung.android.app.mobiledoctor")) {
					if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						// With TARGET_GLOBAL set, every remaining app only gets
						// killBackgroundProcesses, and nothing is recorded.
						if (GdPreferences.get(this, "TARGET_GLOBAL", "false").contentEquals("true")) {
							am.killBackgroundProcesses(packageName);
						} else {
							// Processes whose importance is one of the four listed values are
							// force-stopped and recorded in killedAppList; all others get
							// killBackgroundProcesses.
							if (proc.importance != 200 && proc.importance != 125 && proc.importance != 230 && proc.importance != 130) {
								am.killBackgroundProcesses(packageName);
							} else {
								Log.i(TAG, "KillAllApplications : " + packageName);
								GDBundle app = new GDBundle("APP_INFO");
								app.putString("APP_ICON", Utils.getIconStringByapp(pm, info.packageName));
								app.putString("APP_NAME", String.valueOf((info != null) ? pm.getApplicationLabel(info) : packageName));
								if (!killedAppList.contains(app)) killedAppList.add(app);
								SemCompat.semForceStopPackage(am, packageName);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the battery's instantaneous current in microamps from the sysfs node. It returns 0
	 * when the node is missing or reads as empty; the timer task turns that into 0 mA, which
	 * getAvgOf5Min skips as non-positive.
	 */
	private int currentNow() {
		Log.i(TAG, "current Now Check ");
		int batteryCurrentNow = 0;
		
		if (new File("/sys/class/power_supply/battery/batt_current_ua_now").exists()) {
			Log.i(TAG, "file exist - currentNow");
			String str_current_now = GetTextFromFile("/sys/class/power_supply/battery/batt_current_ua_now");

			if (!str_current_now.isEmpty() || !"".equals(str_current_now)) {
				batteryCurrentNow = Integer.parseInt(str_current_now);
			}
		} else {
			Log.i(TAG, "file not exist - currentNow");

		}
		return batteryCurrentNow;
	}

	/**
	 * Clears the previous run's lists and builds the TimerTask. The task runs on the Timer's
	 * background thread and hands the finished run to the main thread through mHandler.
	 */
	private void setCaptureTimerJob() {
		Log.i(TAG, "[ysyoon] plugType : " + plugType);
		try {
			arrayList.clear();
			minList.clear();
			timerJob = new TimerTask() {

				@Override
				public void run() {
					int cur = currentNow();
					// Microamp readings are divided by -1000, which gives milliamps and flips their
					// sign: 45000 gives -45 and -5678 gives 5 (integer division truncates).
					cur=cur/-1000;
					Log.i(TAG, "[" + cnt +"] curr : " + cur);
					arrayList.add(cur);
					// Samples 1 to 30 are recorded; at 30 the run is closed out, and the increment
					// below brings cnt from 0 back to 1.
					if (cnt < 31) {
						result_current = result_current + cur;
						if (cnt == 30) {
							// A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when
							// acquired, and ON_AFTER_RELEASE keeps it on for a while after the
							// immediate release.
							mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
							mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,"wakeLock");
							mWakeLock.acquire();
							
							if (mWakeLock != null) {
								mWakeLock.release();
								mWakeLock = null;
							}
							
							if (mPartialWakeLock != null) {
								mPartialWakeLock.release();
								mPartialWakeLock = null;
							}
							max = Collections.max(arrayList);
							min = Collections.min(arrayList);
							// Fills minList and mCurrent_1 to mCurrent_5 and returns the average;
							// it has to run before FINISH_CURRENT reads minList.
							mCurrentAvg = getAvgOf5Min();
							cnt = 0;
							min = 0;
							max = 0;
							result_current = 0;
							// Stops further runs; a retry gets a new Timer from startMeasure.
							timer.cancel();
							// The 500 ms message moves grading to the main thread, where
							// FINISH_CURRENT chooses between retry and result.
							mHandler.sendEmptyMessageDelayed(FINISH_CURRENT, 500);
							btn_start.setVisibility(View.INVISIBLE);
							if (mMediaPlayer != null) {
								mMediaPlayer.release();
							}
							// Plays the raw sound resource once; any earlier player is released
							// first, and onDestroy releases this one.
							mMediaPlayer = MediaPlayer.create(mContext, R.raw.airplane_ding_dong);
							mMediaPlayer.setLooping(false);
							mMediaPlayer.start();
						}
						cnt++;
					}

				}

			};
		} catch (Exception e) {
		}
	}

	/**
	 * Picks the five smallest positive readings and averages them in sample order. Example:
	 * readings [-3, 12, 8, 40, 9, 10, 11, 7] give smallest positives 7, 8, 9, 10 and 11; scanning
	 * in order adds 8, 9, 10, 11, 7 to minList, with sum 45 and average 9.
	 */
	private int getAvgOf5Min(){
		int avgOf5Min = 0;
		int sum = 0;
		max = 0;
		try {
			ArrayList<Integer> tempminList = (ArrayList<Integer>) arrayList.clone();
			ArrayList<Integer> tempMin = new ArrayList<>();

			int tempCnt = 0;
			// Repeatedly takes the current minimum; non-positive values are dropped without
			// counting, so at most five positive ones are kept, and equal values count separately.
			while (tempminList.size() > 0 && tempCnt < 5) {
				int tempValue = Collections.min(tempminList);
				Log.i(TAG, "getAvgOf5Min()  max :" + max);
				if (tempValue > 0) {
					tempMin.add(tempValue);
					tempminList.remove(tempminList.indexOf(Collections.min(tempminList)));
					tempCnt++;
				} else {
					tempminList.remove(tempminList.indexOf(Collections.min(tempminList)));
				}
			}
			Log.i(TAG, "arrayList :"+arrayList);
			Log.i(TAG, "tempMin :"+tempMin);

			int arraycnt = 0;
			// The second pass restores sampling order; removing each match from tempMin lets a
			// repeated value be taken only as often as it was chosen.
			for (int index = 0; index < arrayList.size(); index ++) {
				if (arraycnt >= 5) break;
				if (tempMin.contains(arrayList.get(index))) {
					arraycnt++;
					sum += arrayList.get(index);
					minList.add(arrayList.get(index));
					tempMin.remove(tempMin.indexOf(arrayList.get(index)));
				}
			}
			Log.i(TAG, "minList :"+minList);

			// With no positive readings arraycnt is 0 and the division throws ArithmeticException;
			// the catch makes the method return 0 and leaves minList empty, which FINISH_CURRENT
			// treats as a retry.
			avgOf5Min = sum / arraycnt;
			Log.i(TAG, "getAvgOf5Min()  sum :" + sum + " avgOf5Min : " + avgOf5Min);

			// With fewer than five chosen values a get throws IndexOutOfBoundsException after the
			// average is set; the catch keeps that average and leaves the remaining mCurrent
			// fields unchanged.
			mCurrent_1 = minList.get(0);
			mCurrent_2 = minList.get(1);
			mCurrent_3 = minList.get(2);
			mCurrent_4 = minList.get(3);
			mCurrent_5 = minList.get(4);
		} catch (Exception e) {
			Log.i(TAG, "Exception!!!");
			e.printStackTrace();
		}
		return avgOf5Min;
	}

	/**
	 * TimerTask that dismisses and clears the loading dialog, the same steps as endLoading.
	 */
	class endLoader extends TimerTask {
		@Override
		public void run() {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}

	/*
	 * Broadcast Receiver
	 */
	private BroadcastReceiver mBroadcastReceiverCurrent = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.i(TAG, "mBroadcastReceiver - action : " + action);

			// The plug type comes from the extra that matches whichever action was registered in
			// onCreate.
			if (action.equals(ACTION_SEC_BATTERY_EVENT)) {
				plugType = intent.getIntExtra(EXTRA_SEC_PLUG_TYPE_SUMMARY, 0);
			} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			}

			if (action.equals(Intent.ACTION_BATTERY_CHANGED)
					|| action.equals(ACTION_SEC_BATTERY_EVENT)) {
				Log.i(TAG, "connectStatus char_usb");
				// Any battery broadcast dismisses the loading dialog if one is showing.
				endLoading();

				Log.i(TAG, "Reconnecting popup");
			}
		}
	};

	/**
	 * Dismisses the loading dialog, turns always-on display off if it was on (recording that in
	 * AODMODE), then turns airplane mode on. These are the same steps as message 2, except that
	 * mAirplaneModeSet stays false here.
	 */
	final Runnable checkWifiTestRunnable = new Runnable() {
		public void run() {
			Log.i(TAG, "Auto_WifiTest checkWifiTestRunnable ");

			endLoading();
			Log.i(TAG, "Auto_WifiTest finished ");
			int aod_check = Settings.System.getInt(getContentResolver(), AOD_MODE_ON, 0);
			Log.i(TAG, "aod_check : " + aod_check);
			if (Settings.System.getInt(getContentResolver(), AOD_MODE_ON, 0) == 1) {
				AODMODE = true;
				Log.i(TAG, "AODMODE_1 : " + AODMODE);

				Settings.System.putInt(getContentResolver(), "aod_mode", 0);
				Log.i(TAG, "AOD Mode Disabled! : " + Settings.System.getInt(getContentResolver(), "aod_mode", 0));
			}

			Utils.setAirplaneMode(mContext, true);

		}
	};

	/*
	SleepCurCheckHandler
	 */
	private Handler mSleepCurCheckHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, " mSleepCurCheckHandler msg.what: " + msg.what);
			// Once the result has been sent, every queued step is ignored.
			if (bSentResult) {
				return;
			}
			if (msg.what == 1) {
				// Message 1 repeats each second until checkFinish is true or 30 retries pass. It
				// is first queued only after isFinishMeasuring is set, so normally the first check
				// succeeds.
				if (!checkFinish() && cnt_check < 30) {
					mSleepCurCheckHandler.sendEmptyMessageDelayed(1, 1000);
					desc.setText(getString(R.string.IDS_CURRENT_CONSUMPTION_WAIT_HISTORY));
					cnt_check++;
				} else {
					mSleepCurCheckHandler.removeMessages(1);
					// Airplane mode is turned off before sending, which lets Wi-Fi reconnect.
					// Unless TARGET_KOREA is set, the send waits up to 21 more one-second rounds
					// for Wi-Fi.
					Utils.setAirplaneMode(mContext, false);
					if (GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true") || isWifiConnected() || cnt4wifi > 20) {
						sendResult();
					} else {
						Log.i(TAG, " waiting for connect wifi..."+cnt4wifi);
						cnt4wifi++;
						mSleepCurCheckHandler.sendEmptyMessageDelayed(1, 1000);
					}

				}
			} else if (msg.what == 2) {
				mSleepCurCheckHandler.removeMessages(2);

				Log.i(TAG, "finish auto, ready to start");

				int aod_check = Settings.System.getInt(getContentResolver(), AOD_MODE_ON, 0);
				Log.i(TAG, "aod_check : " + aod_check);
				// AODMODE records that always-on display was on, so onDestroy restores only a
				// setting this step changed.
				if (Settings.System.getInt(getContentResolver(), AOD_MODE_ON, 0) == 1) {
					AODMODE = true;
					Log.i(TAG, "AODMODE_1 : " + AODMODE);

					Settings.System.putInt(getContentResolver(), "aod_mode", 0);
					Log.i(TAG, "AOD Mode Disabled! : " + Settings.System.getInt(getContentResolver(), "aod_mode", 0));
				}

				Utils.setAirplaneMode(mContext, true);
				mAirplaneModeSet = true;

				String[] shellCommand = { "sh", "-c", "echo 1 > /sys/class/power_supply/battery/batt_slate_mode" };
				// The shell command's output is only logged; a failed write does not stop the
				// test.
				String strGdDmesg = Utils.shellCommand(shellCommand);
				Log.i(TAG, strGdDmesg);
				btn_start.setVisibility(View.VISIBLE);
				btn_start.setText(mContext.getResources().getString(R.string.IDS_CHARGING_SUB_CURRENT));
				desc.setText(getString(R.string.IDS_CURRENT_CONSUMPTION_START));
			} else if (msg.what == 3) {
				mSleepCurCheckHandler.removeMessages(3);
				// Hides the button so it cannot start a second run during sampling.
				btn_start.setVisibility(View.INVISIBLE);
				startMeasure();
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, " mHandler msg.what: " + msg.what
					+ " level : " + level
					+ " avg : " + mCurrentAvg);

			try {
				switch (msg.what) {
				case FINISH_CURRENT:
					// With fewer than five positive readings the run cannot be graded; the button
					// comes back, and the next run starts from lists cleared by
					// setCaptureTimerJob.
					if (minList.size() < 5) {
						desc.setText(getString(R.string.IDS_CURRENT_CONSUMPTION_NOT_MEASURE)+" "+getString(R.string.IDS_CURRENT_CONSUMPTION_RETRY_NO_USB));
						btn_start.setVisibility(View.VISIBLE);
					} else {
						desc.setText("Finish mesasuring.");
						Log.i(TAG, "FINISH_CURRENT_Wake_Up");
						// Grading happens before isFinishMeasuring is set, so message 1 always
						// sees the final total_result.
						total_result = checkSpec();
						isFinishMeasuring = true;
						mSleepCurCheckHandler.sendEmptyMessageDelayed(1, 1000);
						desc.setText(getString(R.string.IDS_CURRENT_CONSUMPTION_FINISH));
					}
					break;

				}
			} catch (Exception e) {
				// An exception while grading shows a message and leaves isFinishMeasuring false,
				// so message 1 is not queued.
				desc.setText("Not measured properly!!");
				e.printStackTrace();
			}
		}
	};

	@Override
	public void mOnClick(View v) {
		switch (v.getId()) {
		// The fail button forces a fail result through sendResult; the pass and skip buttons do
		// nothing here.
		case R.id.btn_fail:
			mTotalResult = "fail";
			sendResult();
			break;

		case R.id.btn_pass:
		case R.id.btn_skip:
			break;

		default:
			super.mOnClick(v);
			break;
		}
	}

	private boolean isWifiConnected() {
		GdWifiManager wifiManager = new GdWifiManager(this);
		return wifiManager.isWifiConnected();
	}

	/**
	 * True once measuring has finished, or when mTotalResult is the "skip" literal.
	 */
	private boolean checkFinish() {
		Log.i(TAG, "checkFinish() total_result: " + total_result
				+ "isFinishMeasuring : "
				+ isFinishMeasuring);
		if (mTotalResult == "skip")
			return true;

		return (isFinishMeasuring);
	}

	private void sendResult() {
		// Both the fail button and message 1 call this; the flag lets only the first call through.
		if (bSentResult) {
			Log.i(TAG, "sendResult() : Not finished test Or sent result already : total_result : " + total_result + "bSentResult : " + bSentResult);
			return;
		}
		bSentResult = true;
		if (mTotalResult == "skip") {
			Log.i(TAG, "skip");
			finish();

			sendDiagResult("CurretConsumption" + "||" + mTotalResult);

			setGdResult(ResultType.USKIP, "NA");

			Log.i(TAG, "[total count] Skip");

		} else if (mTotalResult == "fail") {
			Log.i(TAG, "fail");
			finish();

			sendDiagResult("CurretConsumption" + "||" + mTotalResult);

			setGdResult(ResultType.FAIL, "NA");

		} else {

			// The detailed report with the five values, the average and any killed apps is sent
			// only when five readings exist.
			if (minList.size() >= 5) {
				List<GDBundle> measured_list = new ArrayList<GDBundle>();

				GDBundle value = new GDBundle("MEASURED_VALUE");
				value.putInt("VALUE_1", minList.get(0));
				value.putInt("VALUE_2", minList.get(1));
				value.putInt("VALUE_3", minList.get(2));
				value.putInt("VALUE_4", minList.get(3));
				value.putInt("VALUE_5", minList.get(4));
				value.putInt("AVG", mCurrentAvg);
				measured_list.add(value);

				GDNotiBundle dumpsys_root = new GDNotiBundle("SLEEP_CURRENT");
				dumpsys_root.putBundleList("MEASURED_LIST", measured_list);
				if (killedAppList.size() > 0) {
					dumpsys_root.putBundleList("KILLED_APP_LIST", killedAppList);
				}
				Log.i(TAG, "sendDiagMessage : " + dumpsys_root);
				sendDiagMessage(dumpsys_root);
			}

			// total_result true gives pass and false gives na, so a reading above the limit is
			// reported as na rather than fail.
			if (total_result) {
				mTotalResult = "pass";
			} else {
				mTotalResult = "na";
			}

			String result = "";

			// Example: with pass, an average of 9 and minList [8, 9, 10, 11, 7], the string starts
			// "pass&&9&&[8, 9, 10, 11, 7]&&", followed by all thirty readings.
			result = mTotalResult + "&&" + mCurrentAvg + "&&" + minList.toString() + "&&"+
					arrayList.toString();

			Log.i(TAG, "CurretConsumption : ||" + result);
			// The activity finishes before the result is sent, the same order the early exits in
			// onCreate use.
			finish();
			sendDiagResult("CurretConsumption" + "||" + result);

			Log.i(TAG, "setGdResult sending ");
			if ("pass".equals(mTotalResult)) {
				setGdResult(ResultType.PASS, String.valueOf(mCurrentAvg));
			} else if ("na".equals(mTotalResult)) {
				setGdResult(ResultType.NA, String.valueOf(mCurrentAvg));
			} else {
				setGdResult(ResultType.FAIL, String.valueOf(mCurrentAvg));
			}

		}

	}

	private void setGdResult(ResultType result, String cur){

		// Builds the result text with the given value as CurrentConsumption_AvgMin5 and hands it
		// to setResult with the diag code.
		GdResultTxt resultTxt = new GdResultTxt("DA", "CurrentConsumption", Utils.getResultString(result));
		resultTxt.addValue("CurrentConsumption_AvgMin5", cur);

		setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", resultTxt));
	}

	//skip exception
	@Override
	public void handleGdException(GDBundle info) {
		// Exceptions reported through the base class end the test as NA with an empty value.
		setGdResult(ResultType.NA,"");
	}

	@Override
	protected void setGdResult(ResultType result, GDBundle info, int loopCnt) {
		// Ignores info and loopCnt and reports mCurrentAvg, which is -1 before any run completes.
		setGdResult(result, String.valueOf(mCurrentAvg));
	}

	/**
	 * Returns the file's first line trimmed, or an empty string when the file is missing, empty or
	 * unreadable.
	 */
	private static String GetTextFromFile(String filepath) {
		String readstr = "";

		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(filepath), 8096);
			readstr = reader.readLine();
			readstr = (readstr != null) ? readstr.trim() : "";
			Log.i(TAG, "GetTextFromFile : result - " + readstr);
		} catch (FileNotFoundException nullException) {
			nullException.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException eNullPoint) {
			eNullPoint.printStackTrace();
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return readstr != null ? readstr : "";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_APP_SWITCH:

		case KeyEvent.KEYCODE_HOME:
			// Menu, app switch and home all choose the result popup style from total_result and
			// are passed to the base class as the menu key.
			if (total_result) {
				setResultPopupStyle(ResultPopupStyle.PASS_FAIL); 
			} else {
				setResultPopupStyle(ResultPopupStyle.FAIL);  
			}
			Log.i(TAG, "onKeyDown : KEYCODE_MENU");
			keyCode = KeyEvent.KEYCODE_MENU;
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back dismisses a showing loading dialog and still goes on to the base class.
			if (loadingDialog != null) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void startLoading(final Context context, boolean check_wifi) {
		// Only one dialog exists at a time; a call while one is held does nothing. The dialog is
		// shown as cancelable.
		if (loadingDialog != null) {
			return;
		}
		if (check_wifi) {
			loadingDialog = ProgressDialog.show(context, "Checking for wifi Connection...", "Please Wait...", false, true);
		} else {
			loadingDialog = ProgressDialog.show(context, "Connecting...", "Please Wait...", false, true);
		}

	}

	public void endLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

	}

	/**
	 * Passes if any chosen reading is at most 100 mA. Because minList holds the smallest positive
	 * readings, this holds whenever the smallest of them is 100 or less; for example [120, 95,
	 * 130, 140, 150] passes because of 95.
	 */
	private boolean checkSpec(){
		boolean currentTestResult = false;

		for (int i=0; i<minList.size(); i++){
			if(minList.get(i) <= 100){
				currentTestResult = true;
				break;
			}
		}

		return currentTestResult;
	}

	/**
	 * Writes the message as UTF-8 to an existing writable file. Returns 0 on success and -1 when
	 * the file is missing or not writable, the message is null, or the write fails.
	 */
	public static int writeSysfs(String file, String message) {
		File f = null;
		int result = -1;

		f = new File(file);

		if(f.exists() && f.canWrite() && message != null) {
			Log.i(TAG, "writeSysfs:: path = " + file + ", value = " + message);
		} else {
			Log.i(TAG, "writeSysfs:: path() : " + file + " exist() : " + f.exists() + " canWrite() : " + f.canWrite());
			return result;
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write((message).getBytes("UTF-8"));
			out.flush();
			Log.i(TAG, "writeSysfs: OKAY " + message);
			result = 0;
		} catch (IOException e) {
			Log.i(TAG, "e = " + e.getMessage());
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.i(TAG, "e = " + e.getMessage());
				}
				out = null;
			}
		}

		return result;
	}

	/**
	 * Returns the trimmed first line, or an empty string for an empty file. It keeps the initial
	 * value when the file cannot be opened or readLine throws.
	 */
	private static String
	readNode(String filepath) {
		String readstr = "55"; //default value
		BufferedReader reader = null;

		Log.i(TAG, "readNodefilepath: " + filepath);

		try {
			reader = new BufferedReader(new FileReader(filepath), 8096);
			readstr = reader.readLine();
			readstr = (readstr != null) ? readstr.trim() : readstr;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return readstr != null ? readstr : "";
	}

}
