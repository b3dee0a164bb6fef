/*
 * Runs an ambient light sensor check. startDiagnosis picks a one-stage or a two-stage path
 * depending on whether a factory fac_fstate node exists, then registers a light-sensor listener
 * that stores the latest reading in mValues. Two seconds later, mAmbientHandler on the main looper
 * judges that reading. On the two-stage path the fstate nodes are set to 1 and then to 2, with a
 * fresh 2-second read for each, before the final verdict. Every outcome is reported through
 * setGdResult, and doPass and doNA also unregister the listener and write 0 back to the nodes.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;

/**
 * Ambient diag
 */
public class MobileDoctor_Auto_Ambient extends MobileDoctorBase {
	private static final String TAG = "GdAmbient";
	private static final String AMBIENT_LIGHT_SENSOR_LSI = "/sys/class/sensors/light_sensor/fac_fstate";
	private static final String AMBIENT_LIGHT_SENSOR_QC = "/sys/class/sensors/ssc_core/fac_fstate";
	private static final int HANDLE_FIRST_SENSOR = 0;
	private static final int HANDLE_SECOND_SENSOR = 1;
	/**
	 * Holds the latest light reading. The listener writes it and the main-looper handler reads it,
	 * hence volatile; it is reset to 0 before each read window.
	 */
	private volatile float mValues;
	private SensorManager mSensorManager;
	private final AmbientSensorEventListener mAmbientSensorEnentListener = new AmbientSensorEventListener();
	private Sensor mAmbientSensor;

	/**
	 * Only the context is kept; the passed handler is unused because timing runs through
	 * mAmbientHandler.
	 */
	public void Initialize(Context contextBase, Handler handler) {
		this.mContext = contextBase;
	}

	/**
	 * Either node existing counts as two sensors; the order of the checks only affects which
	 * message is logged.
	 */
	private boolean has2Sensor() {
		File fileLsi = new File(AMBIENT_LIGHT_SENSOR_LSI);
		File fileQc = new File(AMBIENT_LIGHT_SENSOR_QC);
		if (fileLsi.exists()) {
			Log.i(TAG, "ambient LSI detected");
			return true;
		} else if (fileQc.exists()) {
			Log.i(TAG, "ambient QC detected");
			return true;
		} else
			return false;
	}

	private void writeNodeData(final String node, int value) {
		String data = String.valueOf(value);
		if (Utils.write(node, data)) {
			Log.i(TAG, "ambient node " + node + " writed " + data);
		} else
			Log.w(TAG, "ambient write FAIL : NODE " + node + " value " + data);
	}

	/**
	 * Writes both nodes whichever platform was detected, so the absent node's write just logs a
	 * warning.
	 */
	private void writeFstate(int value) {
		writeNodeData(AMBIENT_LIGHT_SENSOR_LSI, value);
		writeNodeData(AMBIENT_LIGHT_SENSOR_QC, value);
	}

	private void handle2Sensor() {
		Log.i(TAG, "handle 2 sensor - first");
		// Value 1 selects the first sensor stage before the listener is registered.
		writeFstate(1);
		mValues = 0;
		mSensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		mAmbientSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		if (mAmbientSensor != null) {
			mSensorManager.registerListener(mAmbientSensorEnentListener,
					mAmbientSensor, SensorManager.SENSOR_DELAY_NORMAL);

			// Stage one is judged by HANDLE_SECOND_SENSOR, which then starts stage two rather than
			// finishing.
			mAmbientHandler.sendEmptyMessageDelayed(HANDLE_SECOND_SENSOR, 2000);
		} else
			doNA();
	}

	private void handle1Sensor() {
		Log.i(TAG, "handle 1 sensor");
		mSensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		mAmbientSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		if (mAmbientSensor != null) {
			mSensorManager.registerListener(mAmbientSensorEnentListener,
					mAmbientSensor, SensorManager.SENSOR_DELAY_NORMAL);

			mAmbientHandler.sendEmptyMessageDelayed(HANDLE_FIRST_SENSOR, 2000);
		} else {
			// Nothing was registered and no fstate was written on this path, so NA is set directly
			// instead of through doNA.
			setGdResult(ResultType.NA);
		}
	}

	public void startDiagnosis(GDBundle options) {
		Log.i(TAG, "startDiagnosis");
		mValues = 0;
		// NS is reported when the test is excluded or the device has no ambient sensor flagged.
		if (isExceptedTest(getDiagCode()) || !DeviceInfoManager.mAmbient) {
			setGdResult(ResultType.NS);
		} else {
			if(has2Sensor()){
				handle2Sensor();
			} else {
				handle1Sensor();
			}
		}
	}

	// Ambient Handler
	Handler mAmbientHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			Log.i(TAG, "ambient value : " + mValues);
			if (msg.what == HANDLE_FIRST_SENSOR) {
				// Only a negative reading fails, and mValues starts each window at 0, so a window
				// with no event still passes. For example, 0.0 or 35.5 passes while -1 gives NA.
				if (mValues >= 0) {
					doPass();
				} else {
					doNA();
				}
			} else if(msg.what == HANDLE_SECOND_SENSOR) {
				if (mValues >= 0) {
					Log.i(TAG, "handle 2 sensor - first passed and try sencond one");
					// Stage two sets fstate 2, clears the reading, re-registers the same listener
					// and ends with HANDLE_FIRST_SENSOR, so the final verdict uses the one-sensor
					// rule.
					writeFstate(2);
					mValues = 0;
					mSensorManager = (SensorManager) mContext
							.getSystemService(Context.SENSOR_SERVICE);
					mAmbientSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
					if (mAmbientSensor != null) {
						mSensorManager.registerListener(mAmbientSensorEnentListener,
								mAmbientSensor, SensorManager.SENSOR_DELAY_NORMAL);

						mAmbientHandler.sendEmptyMessageDelayed(HANDLE_FIRST_SENSOR, 2000);
					} else {
						doNA();
					}
				} else {
					doNA();
				}
			}
		}
	};

	/*
	 * unregister the listener and report a pass
	 */
	private void doPass() {
		unregisterAmbientListener();
		setGdResult(ResultType.PASS);
		// The nodes are reset to 0 after the result is set, on both the pass and the NA route.
		writeFstate(0);
	}

	private void unregisterAmbientListener() {
		if (mSensorManager != null && mAmbientSensor != null) {
			mSensorManager.unregisterListener(mAmbientSensorEnentListener,
					mAmbientSensor);
		}
	}

	private void doNA() {
		unregisterAmbientListener();
		setGdResult(ResultType.NA);
		writeFstate(0);
	}

	private void setGdResult(ResultType resultval) {
		// The notification carries mValues as it stands at that moment, which is 0 if no event
		// arrived since the last reset.
		this.sendDiagMessage(new GDNotiBundle("AMBIENT_VALUES").putDouble("VALUE", mValues));

		GdResultTxt resultTxt = new GdResultTxt("BD", "Ambient", Utils.getResultString(resultval));
		setResult(resultval, new GdResultTxtBuilder(mContext,
				Utils.getResultString(resultval), this.getDiagCode(), "",
				resultTxt));
	}

	/*
	 * Ambient Sensor Listener
	 */
	class AmbientSensorEventListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
				// Only values[0], the illuminance, is kept; each event overwrites the previous
				// one.
				mValues = event.values[0];
				Log.i(TAG, "ambient sensor value : " + mValues);
			}
		}
	}

	@Override
	public void handleGdException(GDBundle gdop) {
		setGdResult(ResultType.NA);
	}

	@Override
	protected void setGdResult(ResultType resultval, GDBundle resultMention,
			int failPins) {
		// The mention and failPins are ignored; only the result type is passed on.
		setGdResult(resultval);
	}
}
