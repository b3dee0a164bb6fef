/*
 * A manual diagnostic that runs a kernel self-test for a secondary gyro sensor, but only after the
 * device has been held still. onCreate ends unsupported devices with an NS result; otherwise it
 * prepares the guide text, a movement detector and the default accelerometer, which onResume
 * registers and onPause unregisters. Each accelerometer sample moves the activity through
 * NOT_READY, READY and DIAG_STARTED, with a countdown that restarts on movement. Once the device
 * has stayed still, startDiag reads the sysfs self-test file on a background thread and maps its
 * fields to a pass or fail. Results go through setGdResult, which attaches the raw self-test text
 * on failure.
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
import com.samsung.android.app.mobiledoctor.common.Defines.DiagUnitAllowedScreenType;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.GdAccMovement;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;

@DiagnosticsUnitAnno(
		DiagCode     = "AU2", 
		DiagOrder    = 30020,
		DiagType     = DiagType.MANUAL,
		Repair       = false
)
public class MobileDoctor_Manual_GyroSubSelfTest extends MobileDoctorBaseActivity {
	private static final String TAG = "GdGyroSubSelfTest";

	/**
	 * NOT_READY means waiting or movement was just seen, READY means the device is still and
	 * counting down, and DIAG_STARTED means the self-test has been launched, after which the
	 * listener stops changing state.
	 */
	private enum DiagStatus {
		NOT_READY,
		READY,
		DIAG_STARTED
	}
	
	SensorManager mSensorManager;
	Sensor mMainAccSensor;
	private static final int SEM_ACCELEROMETER_SUB = 65687;

	private GdAccMovement mAccMovement;
	private DiagStatus mDiagStatus;
	private TextView mMainMessageView;
	private String mSelfTestResult;

	/**
	 * Still samples left before the self-test may start. The field starts at 0, so a device that
	 * is still from the first sample starts the test on that sample. Movement sets it to
	 * MAX_WAIT_COUNT, so after a move 51 still samples are needed: one to reach READY, then 50
	 * decrements.
	 */
	private int mWaitCount;
	private final int MAX_WAIT_COUNT = 50;
	

	/**
	 * Returns true when mIsJDMSupport is set, or when the device is neither foldable nor a
	 * mid-sub-display model; returns false for foldable or mid-sub-display devices without that
	 * flag.
	 */
	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager manager, GDBundle gdBundle)
	{
		if(DeviceInfoManager.mIsJDMSupport) return true;
		return !Common.isFolderableModels() &&	!Common.hasMidSubDispModel() ? true : false;
	}
	
	private void doNS() {
		finish();
		setGdResult(ResultType.NS);
	}

	private void doNA() {
		finish();
		setGdResult(ResultType.NA);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(handleOnCreate()) return;
		mDiagStatus = DiagStatus.NOT_READY;
		if (DeviceInfoManager.mIsJDMSupport) {
			Log.i(TAG, "Not Support JDM");
			doNS();
			return;
		}

		// Any of these three conditions ends the test as NS before the layout or the sensors are
		// set up.
		if (!DeviceInfoManager.mGyroFeature ||
			isExceptedTest(getDiagCode()) ||
			(!Common.isFolderableModels() && !Common.hasMidSubDispModel())) {
			Log.i(TAG, "Not Support AcceMainSelfTest - N/S");
			doNS();
			return;
		}

		setContentView(R.layout.manual_acce_main);
		setTitleDescriptionText(
				getResources().getString(R.string.IDS_MANUAL_GYROSUB_SELFTEST),
				getResources().getString(R.string.IDS_MANUAL_GYROSUB_SELFTEST_GUIDE));
		setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);
		mAccMovement = new GdAccMovement();
		mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		// Only the default accelerometer is watched, and only to detect stillness; the gyro itself
		// is checked through the sysfs file.
		mMainAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMainMessageView = (TextView)findViewById(R.id.operation_guide);
	}
	
	@Override
	protected DiagUnitAllowedScreenType onSetAllowedScreenType() {
		return DiagUnitAllowedScreenType.MAIN_SUB;
	}

	private void doPass() {
		finish();
		setGdResult(ResultType.PASS);
		Log.i(TAG, "[total count] pass");
	}

	private void doFail() {
		finish();
		setGdResult(ResultType.FAIL);
		Log.i(TAG, "[total count] fail");
	}

	/**
	 * A missing self-test file gives NA. Otherwise the shell read runs on its own thread so the
	 * blocking command stays off the thread that delivers sensor events.
	 */
	private void startDiag() {
		Log.i(TAG, "startDiag");
		if(!isSelfTestFileExist()) {
			Log.i(TAG, "file not exist");
			doNA();
			return;
		}

		new Thread(new Runnable() {
			public void run() {
				if (runSelfTest()) {
					doPass();
				} else {
					doFail();
				}
			}
		}).start();
	}

	private final String mSelfTestFilePathName = "/sys/class/sensors/sub_gyro_sensor/selftest";
	private boolean isSelfTestFileExist() {
		File f = new File(mSelfTestFilePathName);
		return  f.exists();
	}

	/**
	 * The output must split on commas into at least 14 fields, and both field 12 and field 13
	 * (zero-based) must start with "1". For example "a,b,c,d,e,f,g,h,i,j,k,l,1,1" passes, while
	 * null output or 13 fields fails. The raw text is kept in mSelfTestResult for setGdResult.
	 */
	private boolean runSelfTest() {
		Log.i(TAG, "runSelfTest");
		String result = Utils.shellCommand(new String[]{"sh", "-c", "cat " + mSelfTestFilePathName});
		Log.i(TAG, "runSelfTest result=" + result);
		mSelfTestResult = result;
		if (result != null) {
			String[] arrResult = result.split(",");
			if (arrResult != null && arrResult.length >= 14) {
				if (arrResult[12] != null && arrResult[12].startsWith("1") && arrResult[13] != null && arrResult[13].startsWith("1")) return true;
			}
		}
		return false;
	}

	
	SensorEventListener mAccListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				mAccMovement.putAccs(event.values.clone());
				// Once DIAG_STARTED is set, samples are still passed to the detector but no longer
				// change the state or the guide text.
				if(mDiagStatus != DiagStatus.DIAG_STARTED) {
					if (mAccMovement.isMoved()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mMainMessageView.setText(R.string.IDS_MOVEMENT_DETECTED);
							}
						});
						// Movement drops the state back and reloads the full countdown, so
						// stillness has to be continuous.
						mDiagStatus = DiagStatus.NOT_READY;
						mWaitCount = MAX_WAIT_COUNT;
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mMainMessageView.setText(R.string.IDS_SELFTEST_DIAG_STARTED);
							}
						});

						if (mDiagStatus == DiagStatus.NOT_READY) {
							mDiagStatus = DiagStatus.READY;
						} else if (mDiagStatus == DiagStatus.READY && mWaitCount > 0) {
							--mWaitCount;
						}

						// This check sits after the transition, so with mWaitCount at 0 the same
						// sample that sets READY also starts the test.
						if(mWaitCount <= 0 && mDiagStatus == DiagStatus.READY) {
							mDiagStatus = DiagStatus.DIAG_STARTED;
							startDiag();
						}
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		if(handleOnResume()) return;
		// SENSOR_DELAY_GAME sets how often samples arrive, and therefore how long the 50-sample
		// countdown takes in real time.
		mSensorManager.registerListener(mAccListener, mMainAccSensor, SensorManager.SENSOR_DELAY_GAME);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// mSensorManager is still null if onCreate returned early.
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mAccListener);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void mOnClick(View view) {
		// These buttons come from the result popup set to FAIL_SKIP in onCreate; other ids go to
		// the base class.
		switch (view.getId()) {
		case R.id.btn_pass:
			finish();
			setGdResult(ResultType.PASS);
			break;
		case R.id.btn_fail:
			finish();
			setGdResult(ResultType.FAIL);
			break;
		case R.id.btn_skip:
			finish();
			setGdResult(ResultType.USKIP);
			break;
		default:
			super.mOnClick(view);
			break;
		}
	}

	/**
	 * Only FAIL carries the raw self-test text. The end index is min(200, length - 1), so 300
	 * characters give the first 200, 50 characters give 49 (the last character is dropped), and a
	 * single character gives an empty value.
	 */
	private void setGdResult(ResultType resultType) {
		GdResultTxt gdResultTxt = new GdResultTxt("AU", "GyroSubSelfTest", Utils.getResultString(resultType));
		if (resultType == ResultType.FAIL) {
			String gyroSubResult = "";
			if(mSelfTestResult != null && mSelfTestResult.length() >= 1) {
				gyroSubResult = mSelfTestResult.substring(0, Math.min(200, mSelfTestResult.length() - 1));
			}
			gdResultTxt.addValue("GyroSubResult", gyroSubResult);
		}
		setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt));
	}


	@Override
	public void handleGdException(GDBundle gdBundle)
	{
		setGdResult(ResultType.NA);
	}

	/**
	 * Routes the base class's result call to the local builder, ignoring the bundle and the
	 * reason.
	 */
	@Override
	protected void setGdResult(ResultType type, GDBundle gdBundle, int reason)
	{
		setGdResult(type);
	}

	public boolean onPreStart(Context context)
	{
		return false;
	}
}
