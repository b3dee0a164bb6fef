/*
 * Checks the main accelerometer by having the user turn the device to landscape and then back to
 * portrait, with auto-rotate forced on so that the turns reach onConfigurationChanged. onResume
 * saves the auto-rotate setting (and the second-display one on dual-LCD folders), turns it on and
 * registers AcceSensorTask; onPause restores both and unregisters it. onConfigurationChanged
 * counts landscape changes: the first one sets mIsLandscapePass and swaps the image, and a later
 * portrait finishes with PASS. The skip and fail buttons end the test with USKIP or FAIL, and
 * setGdResult builds the result text for each outcome.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Support;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

@DiagnosticsUnitAnno(DiagCode = "AY0", DiagOrder=30160, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Accelerometer  extends MobileDoctorBaseActivity 
{
	 private static final String TAG = "GdAccelerometer";

	 /**
	  * The test is disabled exactly when DeviceInfoManager reports no accelerometer; unlike
	  * onCreate, this does not consult isExceptedTest.
	  */
	 public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfo, GDBundle gdInfo)

	 {
		 boolean ret;

		 ret = !DeviceInfoManager.mAccelerometer;
		 return ret;
	}

	 
	 
	/**
	 * Besides the GD result, this sends the string "Accelerometer||na" through sendDiagResult, as
	 * the skip, fail and pass paths do with their own suffix.
	 */
	private void doNA() 
	{
		Log.i(TAG, "Not Support Accelerometer feature - N/A");
		finish();
		sendDiagResult("Accelerometer||na");
		setGdResult(Defines.ResultType.NA);
		Log.i(TAG, "[total count] na");
	}

	private void doNS() 
	{
		finish();
		setGdResult(Defines.ResultType.NS);
	}

	AcceSensorTask mAcceSensorTask;
	Sensor mAccelerometerSensor;
	SensorManager mSensorManager;

	private View mBackground;
	private ImageView mImageView;
	Timer mTimer;
	/**
	 * Period in milliseconds for the TimerTask schedule set up in onCreate.
	 */
	private final int TIMER_TASK_PERIOD = 100;

	boolean isMenu = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		if(handleOnCreate())
			return;
		// Cleared before any exit, so each new instance needs its own landscape turn.
		mIsLandscapePass = false;
		if (!DeviceInfoManager.mAccelerometer || isExceptedTest(getDiagCode())) 
		{
			doNS();
			return;
		}
		setContentView(R.layout.acc_image_test);
		setTitleDescriptionText(getResources().
									getString(R.string.IDS_FAULTY_SUB_ACCELER),
								getResources().
									getString(R.string.IDS_FAULTY_SUB_ACCELER_GUIDE));
		setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
		
		mBackground = findViewById(R.id.background);
		mTimer = new Timer();
		mSensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		mAcceSensorTask = new AcceSensorTask();
		// The task starts at once with a 100 ms period, and its run body is empty; it stays
		// scheduled until onDestroy cancels the Timer.
		mTimer.schedule(mAcceSensorTask, 0, TIMER_TASK_PERIOD);

		// This evaluates the starting orientation. If the device is already in landscape, that
		// counts as the first landscape turn, but mImageView is still null here, so the portrait
		// hint image is not set.
		onConfigurationChanged(Resources.getSystem().getConfiguration());

		mImageView = (ImageView) findViewById(R.id.imageView1);
	}

	@Override
	protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
		return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		if(handleOnResume())
			return;
		mSensorManager.registerListener(mAcceSensorTask, mAccelerometerSensor,SensorManager.SENSOR_DELAY_FASTEST);
		mAcceSensorTask.resume();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A missing value reads as 0, and the saved value is written back in onPause.
		mAutoRotateState = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		// Auto-rotate is forced on so that a physical turn changes the configuration, which is
		// what drives the pass in onConfigurationChanged.
		Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		
		// Dual-LCD folders also have auto rotation for the second display
		String IsSupportDualLcdFolder = Support.instance().GetStringById("SUPPORT_DUAL_LCD_FOLDER");
		Log.i(TAG,"IsSupportDualLcdFolder = "+IsSupportDualLcdFolder);
		if("true".equals(IsSupportDualLcdFolder)){
			// The second display has its own auto-rotate key. It is saved and forced on only when
			// the Support flag reads "true", and onPause restores it under the same check.
			mAutoRotateState2 = Settings.System.getInt(getContentResolver(), "accelerometer_rotation_second", 0);
			Settings.System.putInt(getContentResolver(), "accelerometer_rotation_second", 1);
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		if (null != mAcceSensorTask)
		{
			mAcceSensorTask.pause();
		}
		if (null != mSensorManager) 
		{
			mSensorManager.unregisterListener(mAcceSensorTask);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The setting is restored on every pause, so a test left in the background does not keep
		// auto-rotate forced on.
		Settings.System.putInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, mAutoRotateState);
		String IsSupportDualLcdFolder = Support.instance().GetStringById("SUPPORT_DUAL_LCD_FOLDER");
		Log.i(TAG,"IsSupportDualLcdFolder = "+IsSupportDualLcdFolder);
		if("true".equals(IsSupportDualLcdFolder)){
			Settings.System.putInt(getContentResolver(),
					"accelerometer_rotation_second", mAutoRotateState2);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling the Timer also stops the scheduled AcceSensorTask, and setting it to null
		// skips the cancel on a later call.
		if (null != mTimer)
		{
			mTimer.cancel();
			mTimer = null;
			Log.i(TAG, "mTimer canceled ...");
		}

		super.onDestroy();
	}

	public void mOnClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.btn_skip: 
			{
				Log.i(TAG, "Accelerometer test pass and go to next TC");
				finish();
				sendDiagResult("Accelerometer||skip");
				setGdResult(Defines.ResultType.USKIP);
				Log.i(TAG, "[total count] Skip");
			}
		break;
		// The pass button does nothing here; a pass comes from the rotation sequence.
		case R.id.btn_pass: 
		break;
		case R.id.btn_fail: 
			{
				Log.i(TAG, "Accelerometer test pass and go to next TC");
				finish();
				sendDiagResult("Accelerometer||fail");
				setGdResult(Defines.ResultType.FAIL);
				Log.i(TAG, "[total count] fail");
			}
		break;
		default:
				super.mOnClick(v);
		}
	}
	private Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			int cmd = msg.what;
			switch (cmd) 
			{
			default:
				break;
			}
		}
	};

	/**
	 * Reports PASS with the same steps as the portrait branch of onConfigurationChanged.
	 */
	private Runnable mRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			Log.i(TAG, "Accelerometer test pass and go to next TC");
			finish();
			sendDiagResult("Accelerometer||pass");
			setGdResult(Defines.ResultType.PASS);
			Log.i(TAG, "[total count] pass");
		}
	};

	/**
	 * Counts every landscape configuration change and is never reset while the activity lives.
	 */
	private int landscape_count = 0;
	private boolean mIsLandscapePass = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			landscape_count++;
			// Only the first landscape change counts, and isFinishing stops a late change from
			// acting once a result is being set.
			if(landscape_count == 1 && !isFinishing()) 
			{
				mIsLandscapePass = true;
				Log.i(TAG, "ORIENTATION_LANDSCAPE");
				Log.i(TAG, "Accelerometer test pass and please set portrait");

				if (mImageView != null) 
				{

					mImageView.setImageResource(R.drawable.accelerometer_portrait);

				}

			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			// Trace: a portrait at start does nothing (count 0); a landscape sets count 1 and the
			// flag; the next portrait passes. A second landscape (count 2) changes nothing, and
			// isFinishing blocks a repeat report on a later portrait.
			if(landscape_count >= 1 && mIsLandscapePass && !isFinishing()) 
			{
				Log.i(TAG, "Accelerometer test pass and go to next TC");
				finish();
				sendDiagResult("Accelerometer||pass");
				setGdResult(Defines.ResultType.PASS);
				Log.i(TAG, "[total count] pass");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Combines a timer task and a sensor listener in one object. The listener keeps a clone of the
	 * latest accelerometer values in accSensorValues, and resume and pause flip isRunningTask from
	 * onResume and onPause.
	 */
	private class AcceSensorTask extends TimerTask implements SensorEventListener {
		private float[] accSensorValues;
		private int[] rawData;
		private int[] angle;
		private boolean isRunningTask = false;

		public AcceSensorTask() {
			// Each array holds three entries, one per axis: x, y and z.
			accSensorValues = new float[3];
			rawData = new int[3];
			angle = new int[3];
		}

		@Override
		public void run() {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				accSensorValues = event.values.clone();
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			/* Do Nothing */
		}

		private void resume() {
			isRunningTask = true;
		}

		private void pause() {
			isRunningTask = false;
		}

		private String getRawdataString() {
			return ("ACC Raw Data - x: " + rawData[0] + ", y: " + rawData[1] + ", z: " + rawData[2]);
		}

		private String getAngleString() {
			// Angles are printed negated, so a stored 30 prints as -30.
			return ("Angle - x: " + (-1) * angle[0] + ", y: " + (-1) * angle[1] + ", z: "
					+ (-1) * angle[2]);
		}
	}

	private void setGdResult(Defines.ResultType resultType)
	{
		// Uses the same "AY" group as the sub self-test, with "Accelerometer" as the item name and
		// no extra values.
		GdResultTxt gdResultTxt = new GdResultTxt("AY", "Accelerometer", Utils.getResultString(resultType));
		setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(),"", gdResultTxt));
	}

	@Override
	public void handleGdException(GDBundle gdBundle)
	{
		setGdResult(Defines.ResultType.NA);
	}

	/**
	 * The bundle and value are ignored, and the call is routed to the one-argument version.
	 */
	@Override
	protected void setGdResult(Defines.ResultType result, GDBundle bundle,
			int resultValue) {
		setGdResult(result);
	}

	/**
	 * Auto-rotate settings of the main and second display, captured in onResume and written back
	 * in onPause.
	 */
	private int mAutoRotateState;
	private int mAutoRotateState2;
}
