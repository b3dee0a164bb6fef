/*
 * Runs a self-test of the sub accelerometer once the device has been held still, and reports the
 * outcome as a diagnostic result. onCreate checks support and sets up the main accelerometer.
 * onResume registers mAccListener, which feeds samples to GdAccMovement and moves mDiagStatus from
 * NOT_READY through READY to DIAG_STARTED. Reaching DIAG_STARTED calls startDiag, which reads the
 * sysfs selftest node on a worker thread and finishes with PASS or FAIL. setGdResult attaches part
 * of the node output to a FAIL, and the manual buttons can end the test earlier with skip, pass or
 * fail.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.GdAccMovement;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;

@DiagnosticsUnitAnno(DiagCode = "AY4", DiagOrder = 30040, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_AcceSubSelfTest extends MobileDoctorBaseActivity
{
	private final static String TAG = "GdAcceSubSelfTest";
	private final static int SEM_ACCELEROMETER_SUB = 65687;
	private TextView mMainMessageView;
	SensorManager mSensorManager;
	Sensor mMainAccSensor;
	private GdAccMovement mAccMovement;
	private DiagStatus mDiagStatus;
	/**
	 * States of the stillness gate: NOT_READY at start or after movement, READY while still and
	 * counting down, and DIAG_STARTED once the self-test thread is launched; nothing in this class
	 * leaves DIAG_STARTED.
	 */
	private enum DiagStatus
	{
		NOT_READY, READY, DIAG_STARTED
	}
	/**
	 * Still samples left before the self-test starts; it defaults to 0 and is set to
	 * MAX_WAIT_COUNT only when movement is seen.
	 */
	private int mWaitCount;
	private final int MAX_WAIT_COUNT = 50;
	/**
	 * Raw node output from runSelfTest, kept so setGdResult can attach it to a FAIL; it stays null
	 * until the self-test has run.
	 */
	private String mSelfTestResult;

	/**
	 * Returns true on JDM devices; otherwise it returns true only when neither
	 * Common.isFolderableModels() nor Common.hasMidSubDispModel() holds, which is the same model
	 * condition onCreate uses to report NS.
	 */
	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfo, GDBundle gdInfo)
	{
		if (DeviceInfoManager.mIsJDMSupport == true)
			return true;

		return !(Common.isFolderableModels() || Common.hasMidSubDispModel());
	}

	private void doNS()
	{
		finish();
		setGdResult(Defines.ResultType.NS);
	}

	private void doNA()
	{
		finish();
		setGdResult(Defines.ResultType.NA);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(handleOnCreate())
			return;

		// The gate is reset before any exit path, so the listener always starts from NOT_READY.
		mDiagStatus = DiagStatus.NOT_READY;
		if (DeviceInfoManager.mIsJDMSupport == true)
		{
			Log.i(TAG, "Not Support JDM");
			doNS();
			return;
		}
		// Support needs all three conditions: an accelerometer, a diag code not excluded by
		// isExceptedTest, and one of the two model checks. If any one is missing, the result is NS
		// and layout and sensor setup are skipped.
		if (!(DeviceInfoManager.mAccelerometer && !isExceptedTest(getDiagCode())
				&& (Common.isFolderableModels() || Common.hasMidSubDispModel())))
		{
			Log.i(TAG, "Not Support AcceMainSelfTest - N/S");
			doNS();
		}
		else
		{
			setContentView(R.layout.manual_acce_main);
			setTitleDescriptionText(getResources().getString(R.string.IDS_MANUAL_ACCESUB_SELFTEST), getResources()
					.getString(R.string.IDS_MANUAL_ACCESUB_SELFTEST_GUIDE));
			setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
			mAccMovement = new GdAccMovement();
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// The stillness gate watches the default main accelerometer, while the self-test
			// itself reads the sub sensor through sysfs.
			mMainAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mMainMessageView = (TextView) findViewById(R.id.operation_guide);

		}
	}

	@Override
	protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType()
	{
		return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
	}

	private void doPass()
	{
		finish();
		setGdResult(Defines.ResultType.PASS);
		Log.i(TAG, "[total count] pass");

	}

	private void doFail()
	{
		finish();
		setGdResult(Defines.ResultType.FAIL);
		Log.i(TAG, "[total count] fail");
	}

	private void startDiag()
	{
		Log.i(TAG, "startDiag");
		// A missing selftest node is reported as NA rather than as a fail.
		if(!isSelfTestFileExist()){
			Log.i(TAG, "file not exist");
			doNA();
			return;
		}
		// The shell read can block, so it runs off the main thread; doPass or doFail, and with
		// them finish and setGdResult, are then called from this worker thread.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean isPass = runSelfTest();
				if (isPass)
				{
					doPass();
				}
				else
				{
					doFail();
				}
			}
		});
		thread.start();
	}

	private final String mSelfTestFilePathName = "/sys/class/sensors/sub_accelerometer_sensor/selftest";
	
	private boolean isSelfTestFileExist()
	{
		File file = new File(mSelfTestFilePathName);
		return file.exists();
	}
	/**
	 * Reads the sub accelerometer self-test node; true when its output starts with "1".
	 */
	private boolean runSelfTest()
	{
		Log.i(TAG, "runSelfTest");
		String result = null;
		result = Utils.shellCommand(new String[]{"sh", "-c", "cat /sys/class/sensors/sub_accelerometer_sensor/selftest"});
		Log.i(TAG, "runSelfTest result=" + result);
		mSelfTestResult = result;
		
		// "1\n" passes, while "0\n" or a null result from shellCommand fails.
		return result != null && result.startsWith("1");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(handleOnResume())
			return;
		// Rate 1 is the SENSOR_DELAY_GAME constant. The listener is added on each resume and
		// removed in onPause, so the countdown only advances while the activity is in front.
		mSensorManager.registerListener(mAccListener, mMainAccSensor, 1);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (mSensorManager != null)
			mSensorManager.unregisterListener(mAccListener);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The buttons end the test at once with USKIP, PASS or FAIL, even while the self-test thread
	 * is still running.
	 */
	public void mOnClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_skip:
		{
			finish();
			setGdResult(Defines.ResultType.USKIP);
		}
			break;
		case R.id.btn_pass:
		{
			finish();
			setGdResult(Defines.ResultType.PASS);
		}
			break;
		case R.id.btn_fail:
		{
			finish();
			setGdResult(Defines.ResultType.FAIL);
		}
			break;
		default:
			super.mOnClick(v);
			break;
		}
	}

	private void setGdResult(Defines.ResultType resultType)
	{
		GdResultTxt gdResultTxt = new GdResultTxt("AY", "AcceSubSelfTest", Utils.getResultString(resultType));
		if (resultType == Defines.ResultType.FAIL)
		{
			String mResultString = "";
			if (mSelfTestResult != null && mSelfTestResult.length() >= 1)
			{
				// This drops the last character and caps the length at 200: "0\n" (length 2) keeps
				// "0", a 300-character output keeps its first 200, and a 1-character output gives
				// "".
				int length = Math.min(200, mSelfTestResult.length() - 1);
				mResultString = mSelfTestResult.substring(0, length);
			}

			gdResultTxt.addValue("AcceSubResult", mResultString);
		}

		setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "",
				gdResultTxt));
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
	protected void setGdResult(Defines.ResultType result, GDBundle bundle, int resultValue){
		setGdResult(result);
	}
	
	public boolean onPreStart(Context context)
	{
		return false;
	}

	/**
	 * No handler is passed at registration, so events arrive on the main thread; the runOnUiThread
	 * calls then run inline.
	 */
	SensorEventListener mAccListener = new SensorEventListener()
	{
		public void onAccuracyChanged(Sensor sensor, int acuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				// Samples keep flowing into mAccMovement even after DIAG_STARTED; values is cloned
				// because the framework may reuse that array.
				mAccMovement.putAccs(event.values.clone());
				if(mDiagStatus == DiagStatus.DIAG_STARTED)
					return;
				if (mAccMovement.isMoved())
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mMainMessageView.setText(R.string.IDS_MOVEMENT_DETECTED);
						}
					});
					// Movement resets the gate to NOT_READY with a full 50-sample countdown.
					mDiagStatus = DiagStatus.NOT_READY;
					mWaitCount = MAX_WAIT_COUNT;
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mMainMessageView.setText(R.string.IDS_SELFTEST_DIAG_STARTED);
						}
					});
					// Trace: with mWaitCount still 0 (no movement yet), the first still sample
					// sets READY and the check below starts the test at once. After a movement,
					// one still sample sets READY and 50 more decrement to 0, so the 51st still
					// sample starts it; any movement in between restarts the count.
					if(mDiagStatus == DiagStatus.NOT_READY)
					{
						mDiagStatus = DiagStatus.READY;
					}
					else if(mDiagStatus == DiagStatus.READY && mWaitCount > 0)
					{
						mWaitCount--;
					}
					if(mWaitCount <= 0 && mDiagStatus == DiagStatus.READY)
					{
						// DIAG_STARTED is set before startDiag so that later samples return early
						// and no second thread starts; it stays set even when startDiag reports
						// NA.
						mDiagStatus = DiagStatus.DIAG_STARTED;
						startDiag();
					}
					
				}
			}
		}
	};
}
