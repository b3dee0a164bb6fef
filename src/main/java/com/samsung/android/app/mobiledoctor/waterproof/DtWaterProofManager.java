/*
 * Tracks a water-resistance barometer test by polling a data file at a fixed path.
 * runManualStep(STEP_READY) clears the flags and starts a Timer. Every 2 seconds the Timer's task
 * calls readBarometerRecentFile to parse 23 comma-separated values, then moves from the reference
 * step to the measurement step and finally to completion, where it cancels itself and the timer.
 * Each stage is reported through the sendResult overloads, which build KEY=value strings joined by
 * '|'. The timer task and runManualStep lock the same instance, so a reset cannot interleave with
 * a poll.
 */
package com.samsung.android.app.mobiledoctor.waterproof;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DtWaterProofManager {
	public static final String WATERPROOF_BAROMETER_FILE_PATH = "/data/data/com.sec.android.app.hwmoduletest/files/barometerData";
	private Context mContext;
	public DtWaterProofManager(Context ctx){
		mContext = ctx;
	}
	Timer _timer;
	/**
	 * Set on the first poll that sees a positive first value; once true, readBarometerRecentFile
	 * reads the file even when it is older than the freshness window.
	 */
	Boolean isRefRead = false;
	Boolean isMeasuring = false;
	Boolean isTestCompleted = false;
	/**
	 * Recomputed by every successful parse as 5 per positive value, so 3 positive readings give
	 * 15.
	 */
	int progress = 0;

	/**
	 * Static, so every instance shares one current step; runManualStep sets it and the timer task
	 * overwrites it with the reference or measurement step.
	 */
	static int _currentStep;

	TimerTask _timerTask;
	/**
	 * A new TimerTask is built for each run because a cancelled task cannot be scheduled again.
	 */
	private void initTimerTask() {
		_timerTask = new TimerTask(){

			@Override
			public void run() {
				synchronized (DtWaterProofManager.this) {
				// A run of a task that has since been replaced returns at once, so only the newest
				// task updates the state.
				if (_timerTask != this) return;
				// check reference data, then measurement data
				float[] barometers = readBarometerRecentFile(Calendar.SECOND, 30);
				// The array is prefilled with -1, so a stale, missing or unparsable file leaves
				// the first value non-positive and the poll does nothing.
				if (barometers != null && barometers.length > 0 && barometers[0] > 0) {

					if (!isRefRead) {
						isRefRead = true;
						_currentStep = STEP_READ_REFERENCE;
						sendResult(_currentStep);
					}
					else if (barometers[barometers.length - 1] > 0) { // measurement complete
						isTestCompleted = true;
						isMeasuring = false;
						sendResult(_currentStep, barometers);
						_timerTask.cancel();
						_timer.cancel();
					}
					else if (barometers[1] > 0) {
						isTestCompleted = false;
						isMeasuring = true;
						_currentStep = STEP_READ_MEASUREMENT;
						sendResult(_currentStep, progress, barometers);
					}
					else {
						Log.d("Tovik", "waiting to measure");
						isTestCompleted = false;
						isMeasuring = false;
					}

				}
				}
			}

		};
	}
	/**
	 * Stops any earlier polling and clears the flags; the old Timer cannot be reused afterwards,
	 * which is why initializeTimer creates a new one.
	 */
	private void initializeTest() {
		if (_timer != null)
			_timer.cancel();
		if (_timerTask != null)
			_timerTask.cancel();
		isRefRead = false;
		isMeasuring = false;
		isTestCompleted = false;
		progress = 0;
	}
	private void initializeTimer() {
		initTimerTask();
		_timer = new Timer();
		_timer.schedule(_timerTask, 0, 2000);
	}
	public synchronized void runManualStep(int step) {
		Log.d("Tovik", "step=" + step);
		_currentStep = step;
		switch(step) {
		case STEP_CHECK_CONNECTION:
			sendResult(step);
			break;
		// Because the timer task waits on the same lock, resetting, reporting READY and then
		// starting the timer means READY always precedes this run's later messages.
		case STEP_READY:
			initializeTest();
			sendResult(step);
			initializeTimer();
			break;
		// Stops polling but leaves the flags unchanged, so isTestCompleted still shows whether the
		// last slot was reached.
		case STEP_COMPLETE:
			if (_timerTask != null)
				_timerTask.cancel();
			if (_timer != null)
				_timer.cancel();
			break;
		default:
			break;
		}
	}
	/**
	 * Returns the file text if it was modified less than the interval ago, a fixed message if
	 * older, and an empty string if the file is missing or reading throws. For example, modified
	 * at 12:00:00 with SECOND and 30 gives a cutoff of 12:00:30, so a call at 12:00:20 reads it.
	 * isRefRead does not widen this window.
	 */
	public String readBarometerStringRecentFile(int interval_type, int time_interval ){ //기준 시간 보다 최근 파일을 리턴한다.

		File fd = new File(WATERPROOF_BAROMETER_FILE_PATH);
		String str = "";

		boolean booExist = fd.exists();
		if (booExist) {
			Date currentDate = new Date(System.currentTimeMillis());
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(fd.lastModified()));
			cal.add(interval_type, time_interval);
			Date newDate = cal.getTime();

			SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String cur_date = fm.format(currentDate);
			String modi_date = fm.format(newDate);

			Log.d("waterproof", "cur_date : " + cur_date + " modi_date : "  + modi_date);

			if (currentDate.before(newDate)){
				try {
					str = readStream(fd);
				} catch (Exception e) {

				}

			} else {
				str = "There isn't history of water Proof Test";
			}

		}

		Log.d("waterproof", "readBarometerStringRecentFile_readStream : " + str);
		return str;
	}
	/**
	 * Joins lines without separators, so line breaks vanish; on an error it returns what was read
	 * so far, possibly empty. Each close has its own try so one failure does not skip the other.
	 */
	public String readStream(File fd){

		FileInputStream fis   = null;
		BufferedReader bufferReader = null;
		StringBuilder sb = new StringBuilder();
		try {
			fis = new FileInputStream(fd);
			bufferReader = new BufferedReader(new InputStreamReader(fis));
			String temp = "";
			while ( (temp = bufferReader.readLine()) != null ){
				sb.append(temp);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


		try {
			if (bufferReader != null)
				bufferReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (fis != null)
				fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String str = sb.toString();
		Log.d("waterproof", "readStream : " + str);

		return sb.toString();
	}
	/**
	 * Always returns 23 floats, all -1 unless the file is recent or a reference was already read,
	 * in which case the slots are filled in order.
	 */
	public float[] readBarometerRecentFile(int interval_type, int time_interval ){ //기준 시간 보다 최근 파일을 리턴한다.

		File fd = new File(WATERPROOF_BAROMETER_FILE_PATH);
		float[] cur = new float[23]; //measure_data.length = 23
		Arrays.fill(cur, -1);
		boolean booExist = fd.exists();
		if (booExist) {
			Date currentDate = new Date(System.currentTimeMillis());
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(fd.lastModified()));
			cal.add(interval_type, time_interval);
			Date newDate = cal.getTime();

			if (currentDate.before(newDate) || isRefRead ){
				try {
					String str = readStream(fd);
					String[] strarray = str.split(",");
					progress = 0;
					for( int i = 0, len = cur.length ; i < len ; i++){
						// Fewer than 23 fields or a non-numeric field throws; the exception is
						// swallowed, earlier slots keep their values and the rest stay -1.
						cur[i] = Float.parseFloat(strarray[i]);
						if (cur[i] > 0) progress += 5;
					}

				} catch (Exception e) {
				}
			}

		}
		return cur;
	}
	protected static final String KEY_BAR_DATA = "DATA";
	protected static final String KEY_PROGRESS = "PROGRESS";
	protected static final String KEY_STEP = "STEP";
	/**
	 * Steps 3 and 4 are set only by the timer task; the others arrive through runManualStep.
	 */
	protected static final int STEP_CHECK_CONNECTION = 1;
	protected static final int STEP_READY = 2;
	protected static final int STEP_READ_REFERENCE = 3;
	protected static final int STEP_READ_MEASUREMENT = 4;
	protected static final int STEP_COMPLETE = 5;	

	/**
	 * Produces, for example, STEP=4|PROGRESS=15|DATA=1.0,2.0,... with a comma after every value,
	 * the last included.
	 */
	public void sendResult(int step, int progress, float[] measure_data) {  
	    StringBuilder resultStr = new StringBuilder();
	    resultStr.append(KEY_STEP + "=" + step + "|");
	    resultStr.append(KEY_PROGRESS + "=" + progress + "|");
	    resultStr.append(KEY_BAR_DATA + "=");
	    for(float data : measure_data){
	    	resultStr.append(data + ",");
	    }
	    sendResult(resultStr.toString()); 

	}
	public void sendResult(int step, int progress) {
	    StringBuilder resultStr = new StringBuilder();
	    resultStr.append(KEY_STEP + "=" + step + "|");
	    resultStr.append(KEY_PROGRESS + "=" + progress);
	    sendResult(resultStr.toString()); 
	}

	/**
	 * Entries follow HashMap iteration order, which is unspecified.
	 */
	public void sendResult(int step, HashMap<String,String> map) {  
	    StringBuilder resultStr = new StringBuilder();
	    resultStr.append(KEY_STEP + "=" + step + "|");
	    for(String key : map.keySet()){
	    	resultStr.append(key + "=" + map.get(key) + "|");
	    }
	    sendResult(resultStr.toString()); 

	}
	/**
	 * Used on completion; progress is written as 100 whatever the progress field holds.
	 */
	public void sendResult(int step, float[] measure_data) { 
	    StringBuilder resultStr = new StringBuilder();
	    resultStr.append(KEY_STEP + "=" + step + "|");
	    resultStr.append(KEY_PROGRESS + "=100|");
	    resultStr.append(KEY_BAR_DATA + "=");
	    for(float data : measure_data){
	    	resultStr.append(data + ",");
	    }
	    sendResult(resultStr.toString());
	}
	public void sendResult(int step) { 
	    StringBuilder resultStr = new StringBuilder();
	    resultStr.append(KEY_STEP + "=" + step);
	    sendResult(resultStr.toString());
	}
	private void sendResult(String string) {

	}
	
}
