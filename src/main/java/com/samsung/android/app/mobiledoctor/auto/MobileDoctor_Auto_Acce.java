/*
 * Measures whether the accelerometer reports changing values during a two-second window.
 * startDiagnosis resets the stored readings, registers AcceSensorEventListener and posts a delayed
 * message. The listener updates the shared previous and current readings and a change counter on
 * each event. mAcceHandler later unregisters the listener and turns the counter into PASS or FAIL.
 * Every result, including NS and NA, is published with the latest X, Y and Z values through
 * setGdResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "AU3", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Acce extends MobileDoctorBase {

	private static String TAG = "GdAutoAcce";

	private SensorManager mSensorManager;
	private Sensor mSensor;
    private SensorEventListener mSensorEnentListener = new AcceSensorEventListener();

	/**
	 * Number of events at which the two most recent stored readings differed on all three axes;
	 * any value above zero passes.
	 */
	long mValueChangedCount;
	float mPrevValueX;
	float mPrevValueY;
	float mPrevValueZ;

    float mValueX;
	float mValueY;
	float mValueZ;

	/**
	 * Sentinel meaning no reading is stored yet; a stored reading of exactly 11.0 on an axis is
	 * treated the same way.
	 */
	private final float VALUE_DEFAULT = (float) 11.0;

	@Override
	public void Initialize(Context c, Handler h) {
		mContext = c;
	}

	@Override
	public void startDiagnosis(GDBundle gDBundle) {
		Log.i(TAG, "startDiagnosis");

		// Reset before each run so readings and counts from an earlier run cannot carry over.
		mPrevValueX = VALUE_DEFAULT;
		mPrevValueY = VALUE_DEFAULT;
		mPrevValueZ = VALUE_DEFAULT;

		mValueX = VALUE_DEFAULT;
		mValueY = VALUE_DEFAULT;
		mValueZ = VALUE_DEFAULT;

		mValueChangedCount = 0;

		// The sensor is not touched when the test is excluded or no accelerometer is reported; the
		// NS result then carries the sentinel values.
		if (isExceptedTest(getDiagCode()) || !DeviceInfoManager.mAccelerometer) {
			setGdResult(ResultType.NS);
		} else {

			mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(mSensorEnentListener,
					mSensor,
					SensorManager.SENSOR_DELAY_NORMAL);

			// Message 0 is the only case mAcceHandler handles; it closes the sampling window two
			// seconds from now.
			mAcceHandler.sendEmptyMessageDelayed(0, 2000);
		}
	}

	private void setGdResult(ResultType resultType) {
		GDNotiBundle bundle = new GDNotiBundle("ACCE_VALUES");
		bundle.putDouble("X", mValueX).
			putDouble("Y", mValueY).
			putDouble("Z", mValueZ);
		sendDiagMessage(bundle);

		GdResultTxt resultTxt = new GdResultTxt("AU", "Acce", Utils.getResultString(resultType));
		GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType),
				getDiagCode(), "", resultTxt);
		setResult(resultType, builder);
	}

    class AcceSensorEventListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {

            if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The check runs before the shift below, so it compares the two readings stored by
                // earlier events, not the incoming one. From a reset, events 1 and 2 still find a
                // sentinel in the previous values, so the earliest increment is at event 3, and
                // only if events 1 and 2 differ on every axis.
                if (mPrevValueX != VALUE_DEFAULT
                        &&mPrevValueY != VALUE_DEFAULT
                        &&mPrevValueZ != VALUE_DEFAULT
                        &&mPrevValueX != mValueX
                        &&mPrevValueY != mValueY
                        &&mPrevValueZ != mValueZ) {
                    mValueChangedCount++;
                }

                mPrevValueX = mValueX;
                mPrevValueY = mValueY;
                mPrevValueZ = mValueZ;

                mValueX = event.values[0];
                mValueY = event.values[1];
                mValueZ = event.values[2];

                Log.i(TAG, "onSensorChanged TYPE_ACCELEROMETER x="+mValueX+",y="+mValueY+",z="+mValueZ+",count="+ mValueChangedCount);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

	Handler mAcceHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// Unregistering first stops further events from changing the values that are
					// about to be reported.
					mSensorManager.unregisterListener(mSensorEnentListener, mSensor);

					if (mValueChangedCount > 0) {
						setGdResult(ResultType.PASS);
					} else {
						setGdResult(ResultType.FAIL);
					}

					break;
			}
		}
	};

	@Override
	public void handleGdException(GDBundle gDBundle) {
		setGdResult(ResultType.NA);
	}

	protected void SendResult(String acceResult) {

	}

	/**
	 * The bundle and id are ignored; only the result type is reported.
	 */
	@Override
	protected void setGdResult(ResultType resultType, GDBundle bundle, int id) {
		setGdResult(resultType);
	}
}
