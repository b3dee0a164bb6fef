/*
 * Runs a manual diagnostic that passes once optical sensor readings jump sharply, as when a finger
 * is placed on the sensor. onCreate looks up and registers either four single-channel sensors or a
 * two-channel sensor plus one more, chosen by Common.isHRGBHRMSensor(), and then calls startTest.
 * The listener keeps the latest and previous reading of each channel in volatile fields. A
 * background AsyncTask loop sets a flag per channel when two consecutive readings differ by at
 * least THD, and a 500 ms Timer checks those flags on the UI thread. checkSensorStatus must run
 * before startTest, since it sets mSensorManager, and endTest relies on the objects both of them
 * create.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

@DiagnosticsUnitAnno(DiagCode = "AX2", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_HRM extends MobileDoctorBaseActivity
{
	private static String TAG = "MobileDoctor_Manual_HRM";
	private SensorManager mSensorManager;
	private Sensor IrSensor = null;
	private Sensor RedSensor = null;
	private Sensor GreenSensor = null;
	private Sensor BlueSensor = null;
	private Sensor IrRedSensor = null;
	private Sensor HrmSensor = null;

	/**
	 * Latest and previous reading per channel, written by the listener and read by the background
	 * loop and setGdResult on other threads, so volatile keeps each write visible.
	 */
	private volatile float mIr = 0.0f;
	private volatile float mRed = 0.0f;
	private volatile float mGreen = 0.0f;
	private volatile float mBlue = 0.0f;
	private volatile float mPrevIr = 0.0f;
	private volatile float mPrevRed = 0.0f;
	private volatile float mPrevGreen = 0.0f;
	private volatile float mPrevBlue = 0.0f;
	/**
	 * Per-channel pass flags, set only by the background loop and read by the timer's UI runnable.
	 */
	private volatile boolean mIrResult = false;
	private volatile boolean mRedResult = false;
	private volatile boolean mGreenResult = false;
	private volatile boolean mBlueResult = false;
	/**
	 * Set by endTest to end the background polling loop.
	 */
	private volatile boolean mHandlerStop = false;
	
	/**
	 * Sensor type ids, used both to look sensors up and to route events in onSensorChanged.
	 */
	private static final int IR_SENSOR = 65571;
	private static final int RED_SENSOR = 65572;
	private static final int GREEN_SENSOR = 65573;
	private static final int BLUE_SENSOR = 65574;
	private static final int IRRED_SENOSR = 65561;
	private static final int HRM_SENSOR = 65562;
	
	/**
	 * Minimum absolute change between two consecutive readings of one channel that marks that
	 * channel as passed.
	 */
	private static final int THD = 10000;
	Timer mTimer;
	TimerTask mTimertask;
	SensorEventTask mSensorEventTask;
	
	/**
	 * Starting value for every reading; it is also what HRM_INFO reports for a channel that never
	 * delivered an event.
	 */
	private final float DEFAULT_VALUE = -9999f;
	
	/**
	 * The result depends only on DeviceInfoManager.mHrm and is true only when that flag is false.
	 */
	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle)
    {
		// check hw info
    	if(!DeviceInfoManager.mHrm)
    	{
    		return true;
    	}  
    	return false;
    }
	   
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When handleOnCreate returns true, no layout is set and no test starts.
		if (handleOnCreate())
		{
			return;
		}
 
		setContentView(R.layout.activity_manual_hrm);

		setTitleDescriptionText("HRM", "Put your finger on the HRM sensor");
		setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);
		
		// Init
		mIrResult = false;
		mRedResult = false;
		mGreenResult = false;
		mBlueResult = false;
		mHandlerStop = false;
		
		// Previous and current start equal, so no channel shows a change before its first event.
		mIr = DEFAULT_VALUE;
		mPrevIr = DEFAULT_VALUE;
		mRed = DEFAULT_VALUE;
		mPrevRed = DEFAULT_VALUE;
		mGreen = DEFAULT_VALUE;
		mPrevGreen = DEFAULT_VALUE;
		mBlue = DEFAULT_VALUE;
		mPrevBlue = DEFAULT_VALUE;
			
		// An excepted diag code or a cleared mHrm flag reports NA. Missing sensors report FAIL at
		// once, before startTest, so mTimer stays null.
		if (!isExceptedTest(getDiagCode()) && DeviceInfoManager.mHrm == true)
		{
			if(checkSensorStatus())
			{
				startTest();
			}
			else 
			{
				setGdResult(ResultType.FAIL);
				Log.i(TAG, "result : fail");
			}
		}
		else
		{
			setGdResult(ResultType.NA);
			Log.i(TAG, "result : na");
		}
	}

	private boolean checkSensorStatus()
	{
		// Stored for endTest, which unregisters through this same manager.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
		if(Common.isHRGBHRMSensor())
		{
			IrSensor = mSensorManager.getDefaultSensor(IR_SENSOR);
			RedSensor  = mSensorManager.getDefaultSensor(RED_SENSOR);
			GreenSensor  = mSensorManager.getDefaultSensor(GREEN_SENSOR);
			BlueSensor  = mSensorManager.getDefaultSensor(BLUE_SENSOR);
						
			// If any one of the four is missing, the check fails before anything is registered, so
			// there is nothing to unregister.
			if (IrSensor == null 
					|| RedSensor == null 
					|| GreenSensor == null 
					|| BlueSensor == null)
			{
				return false;
			}
			else
			{
				mSensorManager.registerListener(mEventListener, IrSensor, SensorManager.SENSOR_DELAY_NORMAL);
				mSensorManager.registerListener(mEventListener, RedSensor, SensorManager.SENSOR_DELAY_NORMAL);
				mSensorManager.registerListener(mEventListener, GreenSensor, SensorManager.SENSOR_DELAY_NORMAL);
				mSensorManager.registerListener(mEventListener, BlueSensor, SensorManager.SENSOR_DELAY_NORMAL);
				
				return true;
			}
		}
		else
		{
			IrRedSensor = mSensorManager.getDefaultSensor(IRRED_SENOSR);
			HrmSensor = mSensorManager.getDefaultSensor(HRM_SENSOR);
			
			if (IrRedSensor == null 
					|| HrmSensor == null)
			{
				return false;
			}
			else
			{
				mSensorManager.registerListener(mEventListener, IrRedSensor, SensorManager.SENSOR_DELAY_NORMAL);
				mSensorManager.registerListener(mEventListener, HrmSensor, SensorManager.SENSOR_DELAY_NORMAL);
				
				return true;
			}
		}
	}
	
	private SensorEventListener mEventListener = new SensorEventListener()
	{
		public void onSensorChanged(SensorEvent event)
		{

			// Each case moves the current value to previous before overwriting it. For the
			// two-channel type, values[0] is taken as IR and values[1] as red.
			switch (event.sensor.getType())
			{
					
				case IRRED_SENOSR:
					mPrevIr = mIr;
					mIr = event.values[0];
					mPrevRed = mRed;
					mRed = event.values[1];
					break;
				case IR_SENSOR:
					mPrevIr = mIr;
					mIr = event.values[0];
					break;
				case RED_SENSOR:
					mPrevRed = mRed;
					mRed = event.values[0];
					break;
				case GREEN_SENSOR:
					mPrevGreen = mGreen;
					mGreen = event.values[0];
					break;
				case BLUE_SENSOR:
					mPrevBlue = mBlue;
					mBlue = event.values[0];
					break;
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};
	
	/**
	 * Polls the shared readings off the UI thread until mHandlerStop is set.
	 */
	private class SensorEventTask extends AsyncTask<String, Void, Void>
	{
		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
			try {
				// onPreExecute runs before doInBackground, so this delays the first comparison by
				// 500 ms.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		@Override
		protected Void doInBackground(String... params) 
		{	
			// Flags are never cleared inside the loop, so one qualifying jump per channel is
			// enough. For example, green going from 18000 to 30000 gives a diff of 12000, which is
			// at least 10000, so mGreenResult becomes true.
			while(!mHandlerStop)
			{
				float diff = 0; 
				// Uses the same layout check as checkSensorStatus, so only the channels that were
				// registered are compared.
				if(Common.isHRGBHRMSensor())
				{
					diff = Math.abs(mGreen-mPrevGreen);
					if(diff >= THD)
					{
						Log.i(TAG, "GREEN true!");
						mGreenResult = true;
					}
					diff = Math.abs(mBlue-mPrevBlue);
					if(diff >= THD)
					{
						Log.i(TAG, "BLUE true!");
						mBlueResult = true;
					}
				}
				else
				{
					diff = Math.abs(mIr-mPrevIr);
		    		if(diff >= THD)
		    		{
		    			Log.i(TAG, "IR true!");
		    			mIrResult = true;
		    		}
		    		diff = Math.abs(mRed-mPrevRed);
		    		if(diff >= THD)
		    		{
		    			Log.i(TAG, "RED true!");
		    			mRedResult = true;
		    		}
				}
			}
			return null;
		}
	}
	

	/**
	 * Clears the flags and the stop signal, then starts the polling task and the checking timer.
	 */
	private void startTest()
	{
		Log.i(TAG, "StartTest()");
		
		mIrResult = false;
		mRedResult = false;
		mGreenResult = false;
		mBlueResult = false;
		mHandlerStop = false;
		// A fresh task is created each time because an AsyncTask instance can execute only once.
		mSensorEventTask = new SensorEventTask();
		mSensorEventTask.execute();
		
		mTimertask = new TimerTask () 
		{

	        @Override
	        public void run () {

	            // Timer callbacks run on the timer's own thread, so the result check and reporting
	            // are posted to the UI thread.
	            runOnUiThread(new Runnable() {
	    	    	public void run()
	    			{
	    				if(Common.isHRGBHRMSensor())
	    				{
	    					if(mGreenResult == true 
	    							&& mBlueResult == true)
	    					{
	    						// endTest runs before the result is set, so the timer and
	    						// listeners are stopped first and the readings reported are the
	    						// last ones stored.
	    						endTest();
	    						setGdResult(ResultType.PASS);
	    						Log.i(TAG, "Result : pass");
	    					}
	    				}
	    				else
	    				{
	    					if(mIrResult == true 
	    							&& mRedResult == true)
	    					{
	    						endTest();
	    						setGdResult(ResultType.PASS);
	    						Log.i(TAG, "Result : pass");
	    					}
	    				}
	    			}
	    		});
	        }
	    };
	    mTimer = new Timer ();
	    // First check runs immediately, then repeats every 500 ms.
	    mTimer.schedule (mTimertask , 0, 500);	

	}

	/**
	 * Each sensor is unregistered only if it is non-null, because only one layout's sensors were
	 * looked up.
	 */
	private void endTest()
	{
		Log.i(TAG, "EndTest()");
		mHandlerStop = true;
		
		mTimer.cancel ();
		if(IrSensor != null)
			mSensorManager.unregisterListener(mEventListener, IrSensor);
		if(RedSensor != null)
			mSensorManager.unregisterListener(mEventListener, RedSensor);
		if(GreenSensor != null)
			mSensorManager.unregisterListener(mEventListener, GreenSensor);
		if(BlueSensor != null)
			mSensorManager.unregisterListener(mEventListener, BlueSensor);
		if(IrRedSensor != null)
			mSensorManager.unregisterListener(mEventListener, IrRedSensor);
		if(HrmSensor != null)
			mSensorManager.unregisterListener(mEventListener, HrmSensor);
	}

	@Override
	protected void onDestroy()
	{
		// mTimer is non-null only after startTest has run, so this skips endTest when no test was
		// started.
		if (mTimer != null)
		{
			endTest();
		}
		super.onDestroy();
	}

	/**
	 * Fail and skip stop the test before reporting; any other view id goes to the base handler.
	 */
	public void mOnClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_fail:
				endTest();
				setGdResult(ResultType.FAIL);
				Log.i(TAG, "click : fail");
				break;
			case R.id.btn_skip:
				endTest();
				setGdResult(ResultType.USKIP);
				Log.i(TAG, "click : skip");
				break;
			default:
				super.mOnClick(v);
				break;
		}
	}
	
	/**
	 * Sends an HRM_INFO notification with all eight readings as strings. Its exceptions are
	 * caught, so the result below is still set even if sending fails.
	 */
	private void setGdResult(ResultType _type)
	{
		try {
			GDNotiBundle noti = new GDNotiBundle("HRM_INFO");
			noti.putString("IR", Float.toString(mIr));
			noti.putString("PREV_IR", Float.toString(mPrevIr));
			noti.putString("RED", Float.toString(mRed));
			noti.putString("PREV_RED", Float.toString(mPrevRed));
			noti.putString("GREEN", Float.toString(mGreen));
			noti.putString("PREV_GREEN", Float.toString(mPrevGreen));
			noti.putString("BLUE", Float.toString(mBlue));
			noti.putString("PREV_BLUE", Float.toString(mPrevBlue));
			sendDiagMessage(noti);
		} catch (Exception e) {
			e.printStackTrace();
		}
		GdResultTxt result = new GdResultTxt("AX", "HRM_MANUAL", Utils.getResultString(_type));
		setResult(
				_type,
				new GdResultTxtBuilder(this,
						Utils.getResultString(_type),
						getDiagCode(),
						"",
						result
				)
		);
	}
	
	@Override
	public void handleGdException(GDBundle gdBundle)
	{
        setGdResult(ResultType.NA);
	}
	
	/**
	 * Ignores the bundle and result code and reports through the single-argument version.
	 */
	@Override
	protected void setGdResult(ResultType _type, GDBundle _bundle, int _resultCode)
	{
		setGdResult(_type);
	}
}
