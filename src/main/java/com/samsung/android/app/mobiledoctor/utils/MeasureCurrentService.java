/*
 * Samples battery voltage, current and temperature on a java.util.Timer thread and reports
 * averages to a client's Handler. A client binds, gets the instance through LocalBinder, calls
 * setHandler, then setCaptureTimerJob(step, seconds). The task fills a measuredScenCurrInfo, then
 * averages it, posts a Message whose what comes from the step, and cancels the timer. The counter,
 * flags and _measureInfo are shared between the timer thread and callers such as
 * isMeasuredProperly(); a new job or onDestroy cancels any running timer.
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.samsung.android.os.SemTemperatureManager;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class MeasureCurrentService extends Service {
    private static final String TAG = "MeasureCurrent";
    double AvgCurrent = 0;
    double AvgVoltage = 0;
    double AvgTemperature = 0;
    /**
     * Ticks run in the current job and the index of the next sample; setCaptureTimerJob resets it
     * to 0.
     */
    public int _measureCnt = 1;
    long forTestSec = 0;
    /**
     * Leading samples left out of the current and voltage averages; at 10 samples per second these
     * are the first 3 s of a job.
     */
    private final int EXCEPT_TIMES = 30;
    /**
     * False while a job runs until 90% of its ticks are done, and true on completion.
     */
    private boolean isMeasuredProperly = true;

    /**
     * Recomputed on every tick by the voltage read; the value left by the last tick picks the
     * averaging branch.
     */
    private boolean isSupportVoltage = false;
    private boolean isSupportTemperature = false;

    /**
     * Step given by the client; it selects the Message what sent on completion, and steps 3, 5 and
     * 7 are advanced by one in place.
     */
    public int _currentStep;

    Timer _currentTimer;

    /**
     * Per-job results with one slot per 100 ms tick for t seconds, plus averages filled in at
     * completion; the getters return the arrays themselves.
     */
    public class measuredScenCurrInfo {
        double[] voltage;
        double[] current;
        double[] temperature;
        public double voltageAVG;
        public double currentAVG;
        public double temperaturAVG;

        public measuredScenCurrInfo(int t) {
            this.voltage = new double[t * 10];
            this.current = new double[t * 10];
            this.temperature = new double[t * 10];
        }

        public double[] getCurrentInfo() {
            return this.current;
        }

        public double[] getVoltageInfo() {
            return this.voltage;
        }

        public double[] getTemperatureInfo() {
            return this.temperature;
        }
    }

    measuredScenCurrInfo _measureInfo;

    public class LocalBinder extends Binder {
        public MeasureCurrentService getService() {
            // Return this service instance so clients can call public methods
            return MeasureCurrentService.this;
        }
    }

    private TimerTask _getCurrentTimerTask;

    /**
     * Must be set through setHandler before a job completes, since the timer thread calls
     * obtainMessage on it; messages are handled on the Handler's own thread.
     */
    Handler mHandler;


    // Binder given to clients
    IBinder mBinder = new LocalBinder();


    @Override
    public void onCreate() {
        super.onCreate();

            // The service is being created
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A client is binding to the service with bindService()
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return super.onUnbind(intent);
    }

    public boolean isMeasuredProperly() {
        return this.isMeasuredProperly;
    }

    public void stopCaptureTimerJob() {
        if (_currentTimer != null)
            _currentTimer.cancel();
    }

    /**
     * With second = 5 the buffers hold 50 samples, the first tick runs 1000 ms after the call and
     * the last about 5900 ms after it.
     */
    public void setCaptureTimerJob(int step, int second) {
        stopCaptureTimerJob();
        _currentStep = step;
        _measureInfo = new measuredScenCurrInfo(second);
        AvgCurrent = 0;
        AvgVoltage = 0;
        this.forTestSec = second;

        _measureCnt = 0;
        this.isMeasuredProperly = false;

        /*
            별도의 Timer 쓰레드에서 0.1초마다 전압, 전류, 온도 값을 수집하고
            second * 10 회 수집 후 평균을 계산하여 Handler 로 전달한 뒤 종료
         */
        _getCurrentTimerTask =
        new TimerTask() {
            public void run() {
                String TempVoltage = "";
                int TempCurrent;

                TempVoltage = Utils.readOneLine("sys/class/power_supply/battery/batt_voltage_now");
                // battery Voltage 를 재는 경로가 지원하지 않는 모델이 있다. 그래서 지원하면마나 read 해야한다.
                if(TempVoltage != "") {
                    isSupportVoltage = true;
                    // Raw value divided by 1,000,000, so 3850000 becomes 3.85; the length check
                    // keeps the index inside the buffer.
                    if(_measureCnt<_measureInfo.voltage.length) _measureInfo.voltage[_measureCnt] = Integer.parseInt(TempVoltage) / 1000000.0;
                }else{
                    isSupportVoltage = false;
                }

                // Integer.parseInt throws NumberFormatException if the file gives no number; an
                // exception escaping a TimerTask ends the Timer thread, so no further ticks or
                // result message follow.
                TempCurrent = Integer.parseInt(Utils.readOneLine("/sys/class/power_supply/battery/batt_current_ua_now"));
                // Dividing by -1000.0 flips the sign and scales, so a reading of -250000 is stored
                // as 250.0.
                if(_measureCnt<_measureInfo.current.length) _measureInfo.current[_measureCnt] = TempCurrent / -1000.0;
                Log.i(TAG, (_measureCnt) + " tempcurrent : " + TempCurrent);

                int tempTemperature;

                // Exceptions and Errors are caught so a device without this thermistor still
                // samples current and voltage; a null thermistor just skips the reading.
                try {
                    SemTemperatureManager.Thermistor sktherm = SemTemperatureManager.getThermistor(9);
                    if (sktherm != null) {
                        // Stored divided by 10.0, so a reading of 312 becomes 31.2.
                        tempTemperature = sktherm.getTemperature();
                        Log.i(TAG, (_measureCnt) + " tempTemperature : " + tempTemperature);
                        isSupportTemperature = true;
                        // battery Temperature 를 재는 경로가 지원하지 않는 모델이 있다. 그래서 지원하면마나 read 해야한다.
                        if(_measureCnt<_measureInfo.temperature.length) _measureInfo.temperature[_measureCnt] = tempTemperature / 10.0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }

                _measureCnt++;
                // forTestSec * 10 equals the buffer length, so with second = 5 the 50th tick
                // computes the averages; with second = 0 the buffers are empty, the first tick
                // completes and every average is NaN.
                if (_measureCnt >= (forTestSec * 10)) {
                    isMeasuredProperly = true;
                    double TempCur = 0;
                    // Buffers longer than EXCEPT_TIMES drop their first 30 samples, so 50 samples
                    // average indices 30 to 49; a buffer of 30 or fewer is averaged whole.
                    if(_measureInfo.current.length>EXCEPT_TIMES) TempCur = findAverageUsingStream(Arrays.copyOfRange(_measureInfo.current, EXCEPT_TIMES, _measureInfo.current.length));
                    else TempCur = findAverageUsingStream(_measureInfo.current);
                    // An average of 1000 or more in magnitude is divided by 1000 again, so 1500.0
                    // becomes 1.5.
                    if(Math.abs(TempCur)>=1000){
                        TempCur = TempCur/1000; // changed mA
                    }

                    if (isSupportVoltage) { // voltage 경로가 존재하는 모델
                        if(_measureInfo.voltage.length>EXCEPT_TIMES) AvgVoltage = findAverageUsingStream(Arrays.copyOfRange(_measureInfo.voltage, EXCEPT_TIMES, _measureInfo.voltage.length));
                        else AvgVoltage = findAverageUsingStream(_measureInfo.voltage);

                        // Scales current by a quarter of the average voltage: 250.0 with 3.85 V
                        // gives 250.0 * 0.9625 = 240.625.
                        AvgCurrent = (TempCur) * (AvgVoltage / 4);
                        _measureInfo.currentAVG = AvgCurrent;
                        _measureInfo.voltageAVG = AvgVoltage;
                        Log.i(TAG, "Avg Current=" + String.valueOf(AvgCurrent));
                        Log.i(TAG, "Avg Voltage=" + String.valueOf(AvgVoltage));
                        Log.i(TAG, "count : " + String.valueOf(_measureCnt));
                    }else{ // voltage 경로가 존재하지 않는 일부모델
                        // Without a voltage reading the current average is reported as is, and
                        // voltageAVG stays 0.
                        AvgCurrent = TempCur;
                        _measureInfo.currentAVG = AvgCurrent;
                        Log.i(TAG, "Avg Current=" + String.valueOf(AvgCurrent));
                        Log.i(TAG, "count : " + String.valueOf(_measureCnt));
                    }

                    if (isSupportTemperature) { // temperature 경로
                        // Temperature is averaged over the whole buffer, the first 30 samples
                        // included.
                        AvgTemperature = findAverageUsingStream(_measureInfo.temperature);
                        Log.i(TAG, "Avg Temperature : " + _measureInfo.temperature.toString());
                        _measureInfo.temperaturAVG = AvgTemperature;
                    }

                    // Steps 3, 5 and 7 send step + 1 and keep it in _currentStep; 10 sends 11, 13
                    // sends 14 and 15 sends 16; any other step sends nothing, but the timer is
                    // still cancelled.
                    if (_currentStep == 3 || _currentStep == 5 || _currentStep == 7) {
                        _currentStep++;
                        Message msg = mHandler.obtainMessage(_currentStep);
                        msg.obj = _measureInfo;
                        mHandler.sendMessage(msg);
                    } else if (_currentStep == 10) {
                        Message msg = mHandler.obtainMessage(11);
                        msg.obj = _measureInfo;
                        mHandler.sendMessage(msg);
                    } else if (_currentStep == 13) {
                        Message msg = mHandler.obtainMessage(14);
                        msg.obj = _measureInfo;
                        mHandler.sendMessage(msg);
                    } else if (_currentStep == 15) {
                        try {
                            // With ACQUIRE_CAUSES_WAKEUP the wake lock turns the screen on when
                            // acquired, and ON_AFTER_RELEASE keeps it on briefly after the
                            // immediate release; if this throws, message 16 is not sent.
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            PowerManager.WakeLock m_wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK
                                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    | PowerManager.ON_AFTER_RELEASE), "wakeLock");
                            m_wakeLock.acquire();
                            if (m_wakeLock != null) {
                                m_wakeLock.release();
                            }

                            Message msg = mHandler.obtainMessage(16);
                            msg.obj = _measureInfo;
                            mHandler.sendMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Error e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.i(TAG, "Wrong Step!!!");
                    }

                    // Cancelling from inside the task stops later ticks, while the result fields
                    // stay set for the client to read.
                    _currentTimer.cancel();

                }else{
                    // Once 90% of the ticks have run, such as 45 of 50, the job counts as properly
                    // measured even if stopped before completion.
                    if(_measureCnt >= (forTestSec * 9)) isMeasuredProperly = true; // over most of the count
                }
            }
        };

        // stop all prev TimerTasks
        try {
            if (_currentTimer != null)
                _currentTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // start new TimerTAsk in other thread
        _currentTimer = new Timer();
        _currentTimer.schedule(_getCurrentTimerTask, 1000, 100);
    }


    /**
     * Returns NaN for an empty array instead of throwing.
     */
    private double findAverageUsingStream(double[] data) {

        return Arrays.stream(data)
                .average()
                .orElse(Double.NaN);
    }

    private double findAverageUsingStream(long[] data) {

        return Arrays.stream(data)
                .average()
                .orElse(Double.NaN);
    }

    private double findAverageUsingStream(int[] data) {

        return Arrays.stream(data)
                .average()
                .orElse(Double.NaN);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancels the timer so no task keeps sampling after the service is destroyed.
        stopCaptureTimerJob();
        super.onDestroy();
    }

    public void setHandler(Handler _handler) {
        Log.e(TAG,"setHandler");
        mHandler = _handler;
    }
}
