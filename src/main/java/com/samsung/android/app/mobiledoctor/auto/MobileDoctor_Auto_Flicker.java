/*
 * Checks the flicker sensor on a fixed list of models by listening to it for half a second.
 * startDiagnosis registers a listener for the flicker sensor type and posts a check to the main
 * looper 500 ms later; the listener only raises mIsFlickerData when an event of that type arrives,
 * and the delayed check turns that flag into PASS or FAIL. SendResult unregisters the listener,
 * and every ending path calls it before setting the verdict. Unlisted models or an excluded diag
 * code give NS without touching the sensor.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "AX1", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Flicker extends MobileDoctorBase {

	private static String TAG = "MobileDoctor_Auto_Flicker";
	private SensorManager mSensorManager;
	private Sensor mFlickerSensor;
	private FlickerSensorEventListener mFlickerSensorEventListener = new FlickerSensorEventListener();
	float[] mValues;
	/**
	 * Written by the listener and read by the delayed check; nothing resets it to false once it is
	 * set.
	 */
	private boolean mIsFlickerData = false;

	@Override
	public void Initialize(Context context, Handler handler) {
		mContext = context;
	}

	@Override
	public void startDiagnosis(GDBundle bundle) {
		Log.i(TAG,"startDiagnosis");

		// Matching is by substring of Build.MODEL, so any model name containing one of these codes
		// qualifies whatever its suffix.
		if(!isExceptedTest(getDiagCode())
				&&(Build.MODEL.contains("G970")||Build.MODEL.contains("G977")||Build.MODEL.contains("F900")||Build.MODEL.contains("SCV44")||Build.MODEL.contains("W2019")||Build.MODEL.contains("SM-S90"))){

			mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			// 65577: flicker sensor type
			mFlickerSensor = mSensorManager.getDefaultSensor(65577);

			// A missing sensor on a listed model counts as FAIL, not NS.
			if (mFlickerSensor != null) {
				mSensorManager.registerListener(mFlickerSensorEventListener, mFlickerSensor, SensorManager.SENSOR_DELAY_NORMAL);
				// One matching event within the 500 ms window is enough for PASS; no event in that
				// time gives FAIL.
				Handler delayHandler = new Handler(Looper.getMainLooper());
				delayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mIsFlickerData) {
							Log.i(TAG,"onSensorChanged() - Flicker Pass");
							SendResult("Flicker" + "||" + "pass");
							setGdResult(Defines.ResultType.PASS);
						}else{
							Log.i(TAG,"onSensorChanged() - Flicker Fail");
							SendResult("Flicker" + "||" + "fail");
							setGdResult(Defines.ResultType.FAIL);
						}
					}
				}, 500);
			}else{
				Log.i(TAG,"onSensorChanged() - Flicker Fail");
				SendResult("Flicker" + "||" + "fail");
				setGdResult(Defines.ResultType.FAIL);
			}

		}else {
			Log.i(TAG, "not support");
			SendResult("Flicker" + "||" + "na");
			setGdResult(Defines.ResultType.NS);
			Log.i(TAG, "[total count] na");
		}
	}

	/**
	 * Stops the listener before the verdict is set; the null check covers the NS path, where no
	 * sensor manager was fetched.
	 */
	protected void SendResult(String result_msg){
		if (mSensorManager != null){
			mSensorManager.unregisterListener(mFlickerSensorEventListener, mFlickerSensor);
		}
	}
	private void setGdResult(Defines.ResultType result){
		GdResultTxt grt = new GdResultTxt("AX", "UpdateFlickerSensor", Utils.getResultString(result));
		setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", grt));
	}

	@Override
	public void handleGdException(GDBundle bundle) {
		// Always NA status not allowed between starting and stopping a diagnosis
		setGdResult(Defines.ResultType.NA);
	}

	@Override
	protected void setGdResult(Defines.ResultType type, GDBundle bundle, int errorCode) {
		setGdResult(type);
	}
	class FlickerSensorEventListener implements SensorEventListener
	{

		@Override
		public void onSensorChanged(SensorEvent event) {
			Log.i(TAG,"onSensorChanged() Flicker!");
			mValues = event.values;
			// Only events of the flicker type raise the flag; the stored values are not examined.
			if (event.sensor.getType() == 65577) {
				Log.i(TAG,"[Flicker Event] getType : 65577");
				mIsFlickerData = true;
			}
			
		}

		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {
			
		}
	}


}
