/*
 * Runs a manual magnetic sensor self-test as an Activity. It first waits, using accelerometer
 * readings fed to a movement tracker, until the device has stayed still long enough. It then reads
 * the magnetic sensor's sysfs self-test file on a background thread and turns its comma-separated
 * output into PASS or CHECK. Missing support gives NS, and a missing file or a test exception
 * gives NA. Every result goes through setGdResult, which attaches the raw output for FAIL and
 * CHECK.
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
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.DiagUnitAllowedScreenType;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.GdAccMovement;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;

@DiagnosticsUnitAnno(
        DiagCode = "AZ1",
        DiagType = DiagType.MANUAL,
        Repair = false
)
public class MobileDoctor_Manual_MagneticSelfTest extends MobileDoctorBaseActivity
{
	private static final String TAG = "GdMagneticSelfTest";
	/**
	 * Moves from NOT_READY to READY on the first still reading and to DIAG_STARTED when the
	 * countdown ends. Any movement before the start sends it back to NOT_READY.
	 */
	private enum DiagStatus { NOT_READY, READY, DIAG_STARTED };
	private DiagStatus mDiagStatus;
	private TextView mMainMessageView;
	private GdAccMovement mAccMovement;

	/**
	 * Number of extra still readings required after reaching READY before the self-test starts.
	 */
	private final int MAX_WAIT_COUNT = 50;
	private int mWaitCount = MAX_WAIT_COUNT;

	SensorManager mSensorManager;
	Sensor mMainAccSensor;

	private String mSelfTestResult;

	/**
	 * Registered in onResume and removed in onPause. Every accelerometer reading is pushed to
	 * mAccMovement, even after the test has started, so movement detection keeps a running
	 * history.
	 */
	SensorEventListener mAccListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor event, int accuracy) {}
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				mAccMovement.putAccs(event.values.clone());
				//noinspection StatementWithEmptyBody
				if (mDiagStatus == DiagStatus.DIAG_STARTED) {

				} else if (mAccMovement.isMoved()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mMainMessageView.setText(R.string.IDS_MOVEMENT_DETECTED);
						}
					});
					// Any detected movement restarts the whole still period from scratch.
					mDiagStatus = DiagStatus.NOT_READY;
					mWaitCount = MAX_WAIT_COUNT; // wait count reset
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mMainMessageView.setText(R.string.IDS_SELFTEST_DIAG_STARTED);
						}
					});
					// With MAX_WAIT_COUNT 50, the first still reading only sets READY, and the
					// next 50 count 50 down to 0. The test therefore starts on the 51st
					// consecutive still reading.
					if (mDiagStatus == DiagStatus.NOT_READY) {
						mDiagStatus = DiagStatus.READY;
					} else if (mDiagStatus == DiagStatus.READY && mWaitCount > 0) {
						--mWaitCount;
					}
					if (mWaitCount <= 0 && mDiagStatus == DiagStatus.READY) {
						mDiagStatus = DiagStatus.DIAG_STARTED;
						startDiag();
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		if (handleOnCreate())
		{
			return;
		}

		mDiagStatus = DiagStatus.NOT_READY;

		if (DeviceInfoManager.mIsJDMSupport) {
			Log.i(TAG, "Not Support JDM");
			doNS();
			return;
		}
		// Without a magnetic sensor, or when this diag code is listed as an excepted test, the
		// unit reports NS and closes before any layout or sensor setup.
		if (!DeviceInfoManager.mMagnetic
				|| isExceptedTest(getDiagCode())) {
			Log.i(TAG, "Not Support MagneticSelfTest - N/S");
			doNS();
			return;
		}

		setContentView(R.layout.manual_acce_main);
		setTitleDescriptionText(getResources().getString(R.string.IDS_MANUAL_MAGNETIC_SELFTEST), getResources().getString(R.string.IDS_MANUAL_MAGNETIC_SELFTEST_GUIDE));
		setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

		// mSensorManager is only assigned here, so it stays null on the early NS exits above.
		mAccMovement = new GdAccMovement();
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mMainAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		mMainMessageView = (TextView) findViewById(R.id.operation_guide);
	}
	
	@Override
	protected DiagUnitAllowedScreenType onSetAllowedScreenType()
	{
		return DiagUnitAllowedScreenType.MAIN_SUB;
	}

	private void doNS()
	{
		finish();
		setGdResult(ResultType.NS);
	}

	private void doNA()
	{
		finish();
		setGdResult(ResultType.NA);
	}

	private void doPass()
	{
		finish();
		setGdResult(ResultType.PASS);
		Log.i(TAG, "[total count] pass");
	}

	private void doFail()
	{
		finish();
		setGdResult(ResultType.FAIL);
		Log.i(TAG, "[total count] fail");
	}

	private void doCheck()
	{
		finish();
		setGdResult(ResultType.CHECK);
		Log.i(TAG, "[total count] check");
	}

	private void startDiag() {
		Log.i(TAG, "startDiag");
		// A missing sysfs node ends the unit with NA before any background work starts.
		boolean isFileExist = isSelfTestFileExist();
		if (!isFileExist) {
			Log.i(TAG, "file not exist");
			doNA();
			return;
		}

		// The shell read runs off the UI thread, and the final PASS or CHECK result is set from
		// this worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (runSelfTest()) {
					doPass();
				} else {
					doCheck();
				}
			}
		}).start();
	}

	private final String mSelfTestFilePathName = "/sys/class/sensors/magnetic_sensor/selftest";

	private boolean isSelfTestFileExist() {
		File accSelfTest = new File(mSelfTestFilePathName);
		return accSelfTest.exists();
	}

	// Passes only when fields 0, 1, 5 and 6 of the self-test output start with "0"
	private boolean runSelfTest() {
		Log.i(TAG, "runSelfTest");
		// The raw output is kept in mSelfTestResult so setGdResult can attach it to a CHECK
		// result.
		String result = Utils.shellCommand(new String[]{"sh", "-c", "cat " + mSelfTestFilePathName});
		Log.i(TAG, "runSelfTest result=" + result);
		mSelfTestResult = result;
		if(result != null) {
			// For example, "0,0,3,4,5,0,0" passes. "0,1,3,4,5,0,0", fewer than seven fields, or
			// null output all return false. Fields 2 to 4 are never checked.
			String[] elems = result.split(",");
			if(elems != null && elems.length >= 7) {
				if(elems[0] != null && elems[0].startsWith("0")) {
					if(elems[1] != null && elems[1].startsWith("0")) {
						if(elems[5] != null && elems[5].startsWith("0")) {
							if(elems[6] != null && elems[6].startsWith("0")) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (handleOnResume()) {
			return;
		}

		// Game-rate sampling keeps the 51-reading still period short, and the screen is kept on
		// while the user waits.
		mSensorManager.registerListener(mAccListener, mMainAccSensor, SensorManager.SENSOR_DELAY_GAME);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Needed because onCreate can return before mSensorManager is assigned.
		if (mSensorManager != null)
			mSensorManager.unregisterListener(mAccListener);

		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
	 * Handles the manual result buttons. Pass, fail and skip map to PASS, FAIL and USKIP, and any
	 * other view goes to the base handler.
	 */
	@Override
	public void mOnClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_fail:
		{
			finish();
			setGdResult(ResultType.FAIL);
			break;
		}
		case R.id.btn_pass:
		{
			finish();
			setGdResult(ResultType.PASS);
			break;
		}
		case R.id.btn_skip:
		{
			finish();
			setGdResult(ResultType.USKIP);
			break;
		}
		
		default :
		{
			super.mOnClick(v);
			break;
		}
		}
	}

	private void setGdResult(ResultType result) {
		GdResultTxt txt = new GdResultTxt("AZ", "MagneticSelfTest", Utils.getResultString(result));

		// Only FAIL and CHECK results carry the self-test output, capped at 200 characters. It is
		// empty if the test never ran or returned nothing.
		if(result == ResultType.FAIL || result == ResultType.CHECK) {
			String resultTxt = "";
			int resultMaxLen = 200;
			if(mSelfTestResult != null && mSelfTestResult.length() >= 1) {
				resultTxt = mSelfTestResult.substring(0, Math.min(resultMaxLen, mSelfTestResult.length() - 1));
			}
			txt.addValue("MagneticResult", resultTxt);
		}
		
		setResult(
				result,
				new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", txt));
	}

	@Override
	public void handleGdException(GDBundle gdbundle)
	{
		// Any diagnostic exception is reported as NA.
		setGdResult(ResultType.NA);
	}
	
	@Override
	protected void setGdResult(ResultType result, GDBundle gdBundle, int exitcode)
	{
		// Routes the base class's result callback to the local version, dropping the bundle and
		// exit code.
		setGdResult(result);
	}
	
	public boolean onPreStart(Context context)
	{
		return false;
	}
	
	/**
	 * Returns true when JDM support is set or no magnetic sensor is present. These are the same
	 * conditions that make onCreate report NS.
	 */
	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle) {
		if (DeviceInfoManager.mIsJDMSupport) {
			return true;
		}
		return (DeviceInfoManager.mMagnetic ? false : true);
	}
}
