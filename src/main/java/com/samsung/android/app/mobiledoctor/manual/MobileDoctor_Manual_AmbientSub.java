/*
 * Runs the same ambient-light check for the sub screen, adding a node check that the main-screen
 * unit lacks. The test starts only when the unit is not excluded, the device reports ambient
 * support and at least one of the two fstate nodes exists; the same node check decides
 * onIsNotTestDisable. It writes 2 to the nodes, registers a light listener whose readings land in
 * mValues, and polls every second on the main looper until a reading reaches 50, then passes and
 * writes 0. Button presses finish with the chosen result and reset the nodes, and every outcome
 * reports both readings under AMBIENT_SUB_VALUES.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;

@DiagnosticsUnitAnno(DiagCode="BD1", DiagType=DiagType.MANUAL, Repair=false)
public class MobileDoctor_Manual_AmbientSub extends MobileDoctorBaseActivity {
	private static final String TAG = "Manual_AmbientSub";

	private static final String AMBIENT_LIGHT_SENSOR_LSI = "/sys/class/sensors/light_sensor/fac_fstate";
	private static final String AMBIENT_LIGHT_SENSOR_QC 		= "/sys/class/sensors/ssc_core/fac_fstate";

	private SensorManager mSensorManager;
	private Sensor mAmbientSensor;
	/**
	 * Latest lux reading, written by the listener, read by the poll handler and reset to 0 at each
	 * start.
	 */
	private volatile float mValues;
	/**
	 * Snapshot of mValues taken at each poll and reported as VALUE1.
	 */
	private float mValue1;

	private final AmbientSensorEventListener mAmbientSensorEnentListener = new AmbientSensorEventListener();
	
	private static final int HANDLE_SENSOR = 0;
	
	/**
	 * A poll passes at or above this level: 49.9 reposts, 50.0 passes.
	 */
	private final float PASS_THRESHOLD = 50f;
	private final int CHECK_INTERVAL = 1000;	
	
	private TextView mValueText;	
	
	class AmbientSensorEventListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
				mValues = event.values[0];
				Log.i(TAG, "ambient sub sensor value : " + mValues);
				// Truncated to int for display, so 73.8 shows as 73.
				mValueText.setText((int) mValues +"");
			}
		}		
	}
	
	/**
	 * Bound to the main looper, so it can call finish() and setGdResult directly; onDestroy
	 * removes its pending messages.
	 */
	Handler mAmbientHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "ambient sub value : " + mValues);

			switch (msg.what) {
			// first sensor
			case HANDLE_SENSOR:
				// The snapshot is taken before the threshold test, so VALUE1 is the reading that
				// decided this poll.
				mValue1 = mValues;
				if (mValues >= PASS_THRESHOLD) {
					doPass();
					finish();
				} else {
					Log.i(TAG, "handle 1 sensor - invalid value, try again");
					// The loop continues until a reading passes or the activity is destroyed.
					mAmbientHandler.sendEmptyMessageDelayed(
							HANDLE_SENSOR, CHECK_INTERVAL);
				}
				break;
			}
		}
	};

	/**
	 * A failed write is logged rather than thrown, so writeFstate still goes on to the second
	 * node.
	 */
	private void writeNodeData(String node, int value) {
		String value_str = String.valueOf(value);
		if (Utils.write(node, value_str)) {
			Log.i(TAG, "ambient node " + node + " writed " + value_str);
		} else {
			Log.w(TAG, "ambient write FAIL : NODE " + node + " value " + value_str);
		}
	}
	
	private void writeFstate(int value) {
		writeNodeData(AMBIENT_LIGHT_SENSOR_LSI, value);
		writeNodeData(AMBIENT_LIGHT_SENSOR_QC, value);
	}	
	
	@Override
	protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
		// Limits this unit to the sub screen; the main-screen unit returns MAIN_ONLY.
		return Defines.DiagUnitAllowedScreenType.SUB_ONLY;
	}	
	

	/**
	 * Returns true if either node path exists, checking LSI first. A device with only the QC node
	 * logs "QC detected" and returns true. It checks only that a path exists, so it needs no
	 * sensor manager and can run from the static onIsNotTestDisable.
	 */
	private static boolean has2Sensor() {
		File file1;
		File file2;
		
		file1 = new File(AMBIENT_LIGHT_SENSOR_LSI);
		file2 = new File(AMBIENT_LIGHT_SENSOR_QC);		
		
		if(file1.exists()) {
			Log.i(TAG, "ambient LSI detected");
			return true;
		}

		if(file2.exists()) {
			Log.i(TAG, "ambient QC detected");
			return true;
		}
		
		return false;
	}

	private void handle2Sensor() {
		Log.i(TAG, "handle 2 sensor - first");
		// Writes 2, where the main-screen unit writes 1; 0 is written back once the test
		// ends.
		writeFstate(2);
		// Resets the reading so a poll that runs before the first event sees 0 and fails the
		// threshold.
		mValues = 0f;
		// A non-null mSensorManager also keeps onResume from starting the test again.
		mSensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		mAmbientSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		if(mAmbientSensor != null) {
			mSensorManager.registerListener(mAmbientSensorEnentListener, mAmbientSensor, SensorManager.SENSOR_DELAY_NORMAL);
			mAmbientHandler.sendEmptyMessageDelayed(HANDLE_SENSOR, CHECK_INTERVAL);
		} else {
			// No light sensor: NA is reported and 0 is written back to the nodes.
			doNA();
		}
	}
	
	public void startDiagnosis(GDBundle gdBundle) {
		Log.i(TAG, "startDiagnosis");
		// has sensor?
		mValues = 0f;
		// Clears both readings so a restart never reports values from an earlier run.
		mValue1 = 0f;
		if(!isExceptedTest(this.getDiagCode()) && DeviceInfoManager.mAmbient) {
			// Neither node exists: NS is reported and nothing is written.
			if(has2Sensor()) {
				handle2Sensor();
			} else {
				setGdResult(ResultType.NS);				
			}
		} else {
			setGdResult(ResultType.NS);
		}
	}

	private void doPass() {
		unregisterAmbientListener();
		setGdResult(ResultType.PASS);
		writeFstate(0);
	}

	private void unregisterAmbientListener() {
		// Clearing mSensorManager lets a later onResume start a new diagnosis; a second call does
		// nothing.
		if(mSensorManager != null && mAmbientSensor != null) {
			mSensorManager.unregisterListener(mAmbientSensorEnentListener, mAmbientSensor);
			mSensorManager = null;
		}	
	}

	private void doNA() {
		unregisterAmbientListener();
		setGdResult(ResultType.NA);
		writeFstate(0);
	}
	
	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceLibraryInfo, GDBundle gdExtraInfo){
		// test disable if ambient not supported
		if(!DeviceInfoManager.mAmbient) {
			return true;
		}
		
		// test disable if no ambient sensor node is found
		if(has2Sensor()==false) {
			return true;
		}
		
		// Reached only when ambient is supported and at least one node exists.
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (handleOnCreate()) {
			return;
		}

		Log.i(TAG, "onCreate");

		setContentView(R.layout.manual_ambient_sub);
		setTitleDescriptionText(getResources().getString(R.string.IDS_MANUAL_AMBIENT_SUB), getResources().getString(R.string.IDS_MANUAL_AMBIENT_SUB_GUIDE));
		setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);

		setHostNotificationListener(new IHostNotificationListener() {
			@Override
			public void onHostMessageReceived(GDHostMessage gdHostMessage) {
			}
		});	

		// When the model name matches, the guide message is replaced with a notice for those
		// models before the value view is bound.
		if(isZFlipModels()) {
			TextView txtView = (TextView)findViewById(R.id.message_view);
			txtView.setText(R.string.IDS_MANUAL_AMBIENT_SUB_NOTICE_ZFLIP);
		}
		
		mValueText = (TextView)findViewById(R.id.value_view);

	}

	/**
	 * Substring match on Build.MODEL, so any model string containing one of the five fragments
	 * matches.
	 */
	private static boolean isZFlipModels() {
    	return Build.MODEL.contains("F72") || Build.MODEL.contains("F73") || Build.MODEL.contains("W7024")
			|| Build.MODEL.contains("SC-54D") || Build.MODEL.contains("SCG23");
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if (handleOnResume()) {
			return;
		}
		// Starts only when no listener is held, so resuming mid-test neither registers twice nor
		// starts a second poll loop.
		if(mSensorManager == null) {
			this.startDiagnosis(null);
		}
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removing the pending poll first keeps it from running doPass after destroy.
		mAmbientHandler.removeMessages(HANDLE_SENSOR);
		unregisterAmbientListener();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void mOnClick(View v) {
		int id = v.getId();
		switch(id)  {
			// Each button finishes, records its result and writes 0 to the nodes; pending poll
			// messages are removed later, in onDestroy.
			case R.id.btn_pass:
				finish();
				setGdResult(ResultType.PASS);
				writeFstate(0);

				break;			
			case R.id.btn_skip:
				finish();
				setGdResult(ResultType.USKIP);
				writeFstate(0);

				break;
			case R.id.btn_fail:
				finish();
				setGdResult(ResultType.FAIL);
				writeFstate(0);

				break;
			default:
				super.mOnClick(v);
		}
	}	

	private void setGdResult(ResultType resultType) {
		// Both readings go to the host before the result is set; a pass at 62 lux sends VALUE 62
		// and VALUE1 62.
		sendDiagMessage(new GDNotiBundle("AMBIENT_SUB_VALUES").putDouble("VALUE", mValues).putDouble("VALUE1", mValue1));

		// The sub-result shares the "BD" group with the main-screen unit but is labelled
		// AmbientSub.
		GdResultTxt subResult = new GdResultTxt("BD", "AmbientSub", Utils.getResultString(resultType));
		setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", subResult));
	}
	
	@Override
	public void handleGdException(GDBundle gdBundle) {
		setGdResult(ResultType.NA);
	}

	@Override
	protected void setGdResult(ResultType resultType, GDBundle gdExtraInfo, int delayTime) {
		// Routes the base-class overload here, ignoring the extra info and the delay.
		setGdResult(resultType);
	}

	public boolean onPreStart(Context context) {
		return false;
	}

}
