/*
 * Runs a manual ambient-light check on the main screen. onResume starts the diagnosis when no
 * sensor manager is held: it writes 1 to two fstate nodes, registers a light-sensor listener and
 * schedules a poll on the main looper. The listener stores each reading in mValues and shows it.
 * Every second the handler copies the reading into mValue1 and passes once it reaches 50,
 * otherwise it reposts itself. Pass, skip and fail buttons, a missing sensor, or an excluded or
 * unsupported unit also end the test, and every result goes through setGdResult, which reports
 * both readings to the host.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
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

@DiagnosticsUnitAnno(DiagCode="BD0", DiagType=DiagType.MANUAL, Repair=false)
public class MobileDoctor_Manual_Ambient extends MobileDoctorBaseActivity {
	private static final String TAG = "Manual_Ambient";

	/**
	 * Both nodes are written on every writeFstate call; a failed write to either one is only
	 * logged.
	 */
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
	 * Snapshot of mValues taken at each poll and reported to the host as VALUE1.
	 */
	private float mValue1;

	private final AmbientSensorEventListener mAmbientSensorEnentListener = new AmbientSensorEventListener();
	
	private static final int HANDLE_FIRST_SENSOR = 0;
	
	/**
	 * A poll passes at or above this level: a reading of 49.9 reposts the poll, while 50.0 passes.
	 */
	private final float PASS_THRESHOLD = 50f;
	/**
	 * Delay in milliseconds before each poll, both the first and every repost.
	 */
	private final int CHECK_INTERVAL = 1000;	
	
	private TextView mValueText;	
	
	class AmbientSensorEventListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Only light events are used, and only values[0], the light level.
			if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
				mValues = event.values[0];
				Log.i(TAG, "ambient sensor value : " + mValues);
				// Truncated to int for display, so 73.8 shows as 73.
				mValueText.setText((int) mValues +"");
			}
		}		
	}
	
	/**
	 * Bound to the main looper, so it can call finish() and setGdResult directly; its pending
	 * messages are removed on destroy and on each button press.
	 */
	Handler mAmbientHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "ambient value : " + mValues);

			switch (msg.what) {
			// first sensor
			case HANDLE_FIRST_SENSOR:
				// The snapshot is taken before the threshold test, so the reported VALUE1 is the
				// reading that decided this poll.
				mValue1 = mValues;
				if (mValues >= PASS_THRESHOLD) {
					doPass();
					finish();
				} else {
					Log.i(TAG, "handle 1 sensor - invalid value, try again");
					// The loop continues until a reading passes, a button removes the message, or
					// the activity is destroyed.
					mAmbientHandler.sendEmptyMessageDelayed(
							HANDLE_FIRST_SENSOR, CHECK_INTERVAL);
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
		// Limits this unit to the main screen; the sub-screen unit returns SUB_ONLY.
		return Defines.DiagUnitAllowedScreenType.MAIN_ONLY;
	}	

	private void handle1Sensor() {
		Log.i(TAG, "handle 1 sensor");
		// Both nodes get 1 before the listener is registered; 0 is written back once the test
		// ends.
		writeFstate(1);
		// A non-null mSensorManager also keeps onResume from starting the test again.
		mSensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		mAmbientSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		if(mAmbientSensor != null) {			
			mSensorManager.registerListener(mAmbientSensorEnentListener, mAmbientSensor, SensorManager.SENSOR_DELAY_NORMAL);
			mAmbientHandler.sendEmptyMessageDelayed(HANDLE_FIRST_SENSOR, CHECK_INTERVAL);
		} else {
			// No light sensor: NA is reported and 0 is written back to the nodes.
			doNA();
		}
	}
	
	public void startDiagnosis(GDBundle gdBundle) {
		Log.i(TAG, "startDiagnosis");
		// has sensor?
		mValues = 0f;
		mValue1 = 0f;
		// Excluded diag code or no ambient support: NS is reported without touching the sensor or
		// the nodes.
		if(!isExceptedTest(this.getDiagCode()) && DeviceInfoManager.mAmbient) {
			handle1Sensor();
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
		// nothing because the guard then fails.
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
		return true;
	}
	
	public boolean onPreStart(Context context) {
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

		setContentView(R.layout.manual_ambient);
		setTitleDescriptionText(getResources().getString(R.string.IDS_MANUAL_AMBIENT), getResources().getString(R.string.IDS_MANUAL_AMBIENT_GUIDE));
		setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);

		setHostNotificationListener(new IHostNotificationListener() {
			@Override
			public void onHostMessageReceived(GDHostMessage gdHostMessage) {
			}
		});	
		mValueText = (TextView)findViewById(R.id.value_view);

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
		mAmbientHandler.removeMessages(HANDLE_FIRST_SENSOR);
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
			case R.id.btn_pass:
				// Each button removes the pending poll, writes 0 to the nodes, finishes and
				// records the matching result.
				mAmbientHandler.removeMessages(HANDLE_FIRST_SENSOR);
				writeFstate(0);
				finish();
				setGdResult(ResultType.PASS);

				break;			
			case R.id.btn_skip:
				mAmbientHandler.removeMessages(HANDLE_FIRST_SENSOR);
				writeFstate(0);
				finish();
				setGdResult(ResultType.USKIP);

				break;
			case R.id.btn_fail:
				mAmbientHandler.removeMessages(HANDLE_FIRST_SENSOR);
				writeFstate(0);
				finish();
				setGdResult(ResultType.FAIL);

				break;
			default:
				super.mOnClick(v);
		}
	}	

	private void setGdResult(ResultType resultType) {
		// Both readings go to the host before the result is set; a pass at 62 lux sends VALUE 62
		// and VALUE1 62.
		sendDiagMessage(new GDNotiBundle("AMBIENT_VALUES").putDouble("VALUE", mValues).putDouble("VALUE1", mValue1));

		GdResultTxt subResult = new GdResultTxt("BD", "Ambient", Utils.getResultString(resultType));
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

}
