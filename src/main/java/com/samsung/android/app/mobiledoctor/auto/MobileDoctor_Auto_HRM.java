/*
 * Runs an automatic check of the heart-rate optical sensor channels: it looks up the needed
 * sensors, registers one listener for them, polls in a background loop for a change between two
 * consecutive readings of each judged channel, and lets a one-shot timer decide pass or fail.
 * Common.isHRGBHRMSensor() picks one of two layouts: four single-channel sensors judged on green
 * and blue, or a combined IR/red sensor plus a second sensor judged on IR and red. The listener
 * writes the current and previous readings, the loop reads them and sets the volatile result
 * flags, and the timer task reads the flags. startDiagnosis must reset state and register
 * listeners before startTest runs, and endTest stops the loop and unregisters.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/*
 IR, Red led test
 blue, green led test
 */
@DiagnosticsUnitAnno(DiagCode = "AX0", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_HRM extends MobileDoctorBase
{
    private static String TAG = MobileDoctor_Auto_HRM.class.getSimpleName();
    private SensorManager mSensorManager;
    private Sensor IrSensor;
    private Sensor RedSensor;
    private Sensor GreenSensor;
    private Sensor BlueSensor;
    private Sensor IrRedSensor;
    private Sensor HrmSensor;
    Timer mTimer;
    /**
     * Sentinel for "no reading yet"; a channel is compared only once both its current and previous
     * values differ from it, which takes at least two events. Example: first event 120.0 gives
     * prev -9999.0 and current 120.0, so it is skipped; a second event 121.0 gives prev 120.0 and
     * current 121.0, so the channel passes.
     */
    private final float DEFAULT_VALUE = -9999.0F;
    /**
     * Latest readings, written by the sensor listener and read by the background loop and by the
     * report in setGdResult.
     */
    private float mIr;
    private float mRed;
    private float mGreen;
    private float mBlue;

    /**
     * Each is overwritten with the current value just before a new reading replaces it.
     */
    private float mPrevIr;
    private float mPrevRed;
    private float mPrevGreen;
    private float mPrevBlue;

    /**
     * Set only by the background loop and read by the timer task on the Timer thread; once true, a
     * flag stays true until the next startDiagnosis.
     */
    private volatile boolean mIrResult = false;
    private volatile boolean mRedResult = false;
    private volatile boolean mGreenResult = false;
    private volatile boolean mBlueResult = false;

    /**
     * Exit condition of the polling loop in SensorEventTask, set by endTest.
     */
    private volatile boolean mHandlerStop;
    private boolean mIsHrmSensorWorking;

    /**
     * Sensor type ids passed to getDefaultSensor and matched by the listener's switch.
     */
    private static final int IR_SENSOR = 65571;
    private static final int RED_SENSOR = 65572;
    private static final int GREEN_SENSOR = 65573;
    private static final int BLUE_SENSOR = 65574;
    private static final int IRRED_SENOSR = 65561;
    private static final int HRM_SENSOR = 65562;
    SensorEventTask mSensorEventTask;
    TimerTask mTimertask;

    @Override
    public void Initialize(Context context, Handler handler) {
        // The context is needed later by checkSensorStatus for the sensor service and by the
        // result text builder.
        mContext = context;
        mIsHrmSensorWorking = false;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");

        // Clears results so a rerun cannot inherit a pass from an earlier run.
        mIrResult = false;
        mRedResult = false;
        mGreenResult = false;
        mBlueResult = false;

        mHandlerStop = false;

        // Resets every reading to the sentinel so the loop waits for two fresh events per channel.
        mIr = DEFAULT_VALUE;
        mPrevIr = DEFAULT_VALUE;
        mRed = DEFAULT_VALUE;
        mPrevRed = DEFAULT_VALUE;
        mGreen = DEFAULT_VALUE;
        mPrevGreen = DEFAULT_VALUE;
        mBlue = DEFAULT_VALUE;
        mPrevBlue = DEFAULT_VALUE;

        /* Start test if diagnosis is available and HRM device exists */
        if(isExceptedTest(getDiagCode()) || !DeviceInfoManager.mHrm) {
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "result : na");
        }
        else if(checkSensorStatus()) {
            startTest();
        }
        else {
            setGdResult(Defines.ResultType.FAIL);
            Log.i(TAG, "result : fail");
        }
    }

    private void startTest() {
        Log.i(TAG, "StartTest()");

        // execute() runs onPreExecute on this thread first, so its 500 ms sleep delays the timer
        // scheduling below by that much.
        mSensorEventTask = new SensorEventTask();
        mSensorEventTask.execute();

        // Runs once on the Timer thread and calls endTest before setGdResult, so the loop has been
        // told to stop and the listeners are unregistered before the readings are reported.
        mTimertask = new TimerTask() {
            @Override
            public void run() {
                // Only green and blue decide in this layout, even though IR and red are also
                // registered and recorded.
                if(Common.isHRGBHRMSensor()){
                    if (mGreenResult && mBlueResult) {
                        endTest();
                        setGdResult(Defines.ResultType.PASS);
                        Log.i(TAG, "result : pass");
                    }
                    else {
                        endTest();
                        setGdResult(Defines.ResultType.FAIL);
                        Log.i(TAG, "result : fail");
                    }
                }else {
                    if (mIrResult && mRedResult) {
                        endTest();
                        setGdResult(Defines.ResultType.PASS);
                        Log.i(TAG, "result : pass");
                    }
                    else {
                        endTest();
                        setGdResult(Defines.ResultType.FAIL);
                        Log.i(TAG, "result : fail");
                    }
                }
            }
        };

        mTimer = new Timer();
        // Single run 5000 ms after scheduling; any judged channel that has not changed by then
        // makes the result FAIL.
        mTimer.schedule(mTimertask, 5000);
    }

    private void endTest() {
        Log.i(TAG, "EndTest()");

        // Stops the loop first; cancelling the Timer from inside its own task lets the running
        // task finish and schedules nothing more.
        mHandlerStop = true;
        mTimer.cancel();

        // Each unregister is guarded because only one layout's sensors were looked up in this run.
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

    private boolean checkSensorStatus() {
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        // All four single-channel sensors must exist; if any is missing, none is registered and
        // the method returns false.
        if (Common.isHRGBHRMSensor()) {
            IrSensor = mSensorManager.getDefaultSensor(IR_SENSOR);
            RedSensor = mSensorManager.getDefaultSensor(RED_SENSOR);
            GreenSensor = mSensorManager.getDefaultSensor(GREEN_SENSOR);
            BlueSensor = mSensorManager.getDefaultSensor(BLUE_SENSOR);

            if (IrSensor != null && RedSensor != null && GreenSensor != null && BlueSensor != null) {
                mSensorManager.registerListener(mEventListener, IrSensor, SensorManager.SENSOR_DELAY_NORMAL);
                mSensorManager.registerListener(mEventListener, RedSensor, SensorManager.SENSOR_DELAY_NORMAL);
                mSensorManager.registerListener(mEventListener, GreenSensor, SensorManager.SENSOR_DELAY_NORMAL);
                mSensorManager.registerListener(mEventListener, BlueSensor, SensorManager.SENSOR_DELAY_NORMAL);
                return true;
            }

        }else {
            // The combined sensor feeds both IR and red values.
            IrRedSensor = mSensorManager.getDefaultSensor(IRRED_SENOSR); // 65561
            HrmSensor = mSensorManager.getDefaultSensor(HRM_SENSOR); // 65562

            // Both sensors must exist before either is registered.
            if (IrRedSensor != null && HrmSensor != null) {
                mSensorManager.registerListener(mEventListener, IrRedSensor, SensorManager.SENSOR_DELAY_NORMAL);
                mSensorManager.registerListener(mEventListener, HrmSensor, SensorManager.SENSOR_DELAY_NORMAL);
                return true;
            }
        }
        return false;
    }

    private SensorEventListener mEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Each case moves the current value into the previous one before storing the new one,
            // so the pair always holds the last two events; HRM_SENSOR events match no case and
            // are dropped.
            switch (event.sensor.getType()) {
                case IR_SENSOR:
                    mPrevIr = mIr;
                    mIr = event.values[0];
                    break;
                case IRRED_SENOSR:
                    /* IR and red values arrive in one event */
                    mPrevIr = mIr;
                    mIr = event.values[0];
                    mPrevRed = mRed;
                    mRed = event.values[1];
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

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private class SensorEventTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
                // Sleeps on the thread that called execute(), delaying both the loop start and the
                // return to startTest.
                Thread.sleep(500);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... notused) {
            // Polls with no pause until endTest sets mHandlerStop; each channel is checked only
            // until its flag is set. Example: prev 300.0 and current 300.0 logs the pair on every
            // pass, and a later 301.5 sets the flag.
            while (!mHandlerStop) {
                if(Common.isHRGBHRMSensor()) {
                    if (mGreen != DEFAULT_VALUE && mPrevGreen != DEFAULT_VALUE) {
                        if (!mGreenResult) {
                            if (mGreen != mPrevGreen) {
                                Log.i(TAG, "GREEN true!");
                                mGreenResult = true;
                            } else {
                                Log.i(TAG, "mPrevGreen : " + mPrevGreen + ", mGreen : " + mGreen);
                            }
                        }
                    }

                    if (mBlue != DEFAULT_VALUE && mPrevBlue != DEFAULT_VALUE) {
                        if (!mBlueResult) {
                            if (mBlue != mPrevBlue) {
                                Log.i(TAG, "BLUE true!");
                                mBlueResult = true;
                            } else {
                                Log.i(TAG, "mPrevBlue : " + mPrevBlue + ", mBlue : " + mBlue);
                            }
                        }
                    }
                } else {
                    // Same rule as above, applied to IR and red for the combined-sensor layout.
                    if (mIr != DEFAULT_VALUE && mPrevIr != DEFAULT_VALUE) {
                        if (!mIrResult) {
                            if (mIr != mPrevIr) {
                                Log.i(TAG, "IR true!");
                                mIrResult = true;
                            } else {
                                Log.i(TAG, "mPrevIr : " + mPrevIr + ", mIr : " + mIr);
                            }
                        }
                    }
                    if (mRed != DEFAULT_VALUE && mPrevRed != DEFAULT_VALUE) {
                        if (!mRedResult) {
                            if (mRed != mPrevRed) {
                                Log.i(TAG, "RED true!");
                                mRedResult = true;
                            } else {
                                Log.i(TAG, "mPrevRed : " + mPrevRed + ", mRed : " + mRed);
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Reports all eight readings (a sentinel shows as "-9999.0"); an exception while sending is
     * only printed, so the result below is still set.
     */
    private void setGdResult(final Defines.ResultType result) {
        /* send sensor values as diag message */
        try
        {
            sendDiagMessage(new GDNotiBundle("HRM_INFO").putString("IR", Float.toString(mIr))
                    .putString("PREV_IR", Float.toString(mPrevIr))
                    .putString("RED", Float.toString(mRed))
                    .putString("PREV_RED", Float.toString(mPrevRed))
                    .putString("GREEN", Float.toString(mGreen))
                    .putString("PREV_GREEN", Float.toString(mPrevGreen))
                    .putString("BLUE", Float.toString(mBlue))
                    .putString("PREV_BLUE", Float.toString(mPrevBlue)));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Builds the result text under code "AX" and hands the result to the base class.
        GdResultTxt GdResult = new GdResultTxt("AX", "HRM", Utils.getResultString(result));
        GdResultTxtBuilder resultText = new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", GdResult);
        setResult(result, resultText);
    }


    /**
     * Base-class hook routed to the local version; bundle and errorCode are ignored.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int errorCode) {
        setGdResult(result);
    }

    @Override
    public void handleGdException(GDBundle resultBundle) {
        // Any exception reported by the framework ends this unit as NA.
        setGdResult(Defines.ResultType.NA);
    }
}
