/*
 * Samples the ambient temperature sensor for the BG0 auto diagnostic, then reports NA when the
 * test is excepted and PASS otherwise. Initialize registers a listener and starts a one-second
 * Timer. Each tick formats the latest event values into TempSensorMgrValue and posts message 0 to
 * mInternalHandler, whose thread runs GetTemperatureInfo to parse that string into tempCompRaw and
 * the mTemp_Comp, mTemp_Raw and mTemp_Acc fields. TempSensorMgrValue is therefore shared between
 * the timer thread and the handler thread. startDiagnosis must follow Initialize, because its
 * onSensorOff call stops the timer, unregisters the listener and drops queued messages.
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

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

@DiagnosticsUnitAnno(
        DiagCode = "BG0",
        DiagType = DiagType.AUTO, Repair = false
)
public class MobileDoctor_Auto_Temperature extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_Temperature";
    private Handler mHandler;

    private Sensor mTemperatureSensor;
    private MobileDoctorManager_TemperatureSensorBase mSensorTemp;
    private Timer mTimer;
    private Handler mInternalHandler;

    private String mTemp_Raw;
    private String mTemp_Acc;
    private String mTemp_Comp;
    private String mValues;
    private String TempSensorMgrValue;

    public String[] humiCompRaw = {"0", "0", "0"};
    /**
     * Last parsed triple: index 0 feeds mTemp_Comp, index 1 feeds mTemp_Raw, and index 2,
     * truncated to an int, feeds mTemp_Acc; the zero defaults let GetTemperatureInfo parse before
     * any reading arrives.
     */
    public String[] tempCompRaw = {"0", "0", "0"};

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        // Placeholder read by GetTemperatureInfo until the first sensor event; with index 2 at "0"
        // it takes the branch that sets mTemp_Comp to "0.0".
        TempSensorMgrValue = "0,0,0";

        // Created without a Looper argument, so GetTemperatureInfo runs on the thread that called
        // Initialize, not on the Timer thread that posts message 0.
        mInternalHandler = new Handler() {
            @Override
            public void handleMessage(Message m) {

                if (m.what == 0) {
                    // start to get temp info
                    GetTemperatureInfo();
                }
            }
        };

        int sensors[] = new int[1];
        sensors[0] = 9; // id that SensorOn maps to the temperature sensor
        mSensorTemp = new MobileDoctorManager_TemperatureSensorBase(mContext);
        // Requests id 9 with a 1000 ms timer period, so returnSensorValues fires at once and then
        // about every second until onSensorOff.
        mSensorTemp.SensorOn(sensors, 1000);
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na");
            // If no handler message has been processed yet, the mTemp fields are still null and
            // the concatenation writes "null" for them.
            String res = "Temperature||na&&" + mTemp_Comp + "&&" + mTemp_Acc + "&&" + mTemp_Raw;
            Log.i(TAG, "Send Data = " + res);
            SendResult(res);
        } else {
            setGdResult(Defines.ResultType.PASS);
        }
        // Runs on both branches, so sampling stops once a result has been set.
        onSensorOff();
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType t, GDBundle bundle, int ticket) {
        setGdResult(t);
    }

    protected void SendResult(String result) {

    }

    /**
     * The constructor takes acc, then raw, then the temperature value as its third argument.
     */
    public class MobileDoctor_Temperature_Info {

        private String mTemperature;
        private String mAcc;
        private String mRaw;

        public MobileDoctor_Temperature_Info(String acc, String raw, String value){
            mTemperature = value;
            mAcc = acc;
            mRaw = raw;
        }

        public String getTemperature(){
            return mTemperature;
        }
        public String getAcc(){
            return mAcc;
        }
        public String getRaw(){
            return mRaw;
        }
    }

    private void setGdResult(Defines.ResultType t) {

        GdResultTxt res = new GdResultTxt("BG", "Temperature", Utils.getResultString(t));
        setResult(t,
                new GdResultTxtBuilder(
                        mContext,
                        Utils.getResultString(t),
                        getDiagCode(),
                        "",
                        res));
    }

    public class MobileDoctorManager_TemperatureSensorBase implements SensorEventListener {
        private static final String TAG = "SensorTemp";
        private final boolean DEBUG = true;

        private Timer mTimer = null;
        private Context mContext;

        /**
         * Becomes true on the first ambient temperature event; until then returnSensorValues
         * leaves TempSensorMgrValue unchanged but still posts message 0.
         */
        private boolean isTempMGROn = false;

        private String[] mSensorValues = null;

        private SensorManager mSensorManager = null;

        private Sensor mTempSensor = null;

        private float[] mBuffer_SensorValue_Temp = null;

        public MobileDoctorManager_TemperatureSensorBase(Context context) {
            Log.i(TAG, "SensorTemp Constructor");

            mContext = context;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            switch (event.sensor.getType()) {
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    isTempMGROn = true;
                    break;
            }
            // Copied so the buffer read on the timer thread does not depend on the event object's
            // own array.
            mBuffer_SensorValue_Temp = event.values.clone();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public void SensorOn(final int[] sensorlist, int msec) {
            mSensorManager = (SensorManager) mContext
                    .getSystemService(Context.SENSOR_SERVICE);
            String log;

            if (mSensorManager != null) {
                for (int i = 0; i < sensorlist.length; i++) {

                    switch (sensorlist[i]) {
                        // 9 requests the ambient temperature sensor
                        case 9:
                            // Prevents repeated SensorOn calls from registering the same listener
                            // twice; SensorOff resets it to null.
                            if (mTempSensor == null) {
                                mTempSensor = mSensorManager
                                        .getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                                mSensorManager.registerListener(this, mTempSensor,
                                        SensorManager.SENSOR_DELAY_UI);
                                Log.i(TAG, "SensorOn register-TempSensor");
                            }
                            break;

                        default:
                            log = "unregistered: " + sensorlist[i];
                            Log.i(TAG, "SensorOn" + log);
                            Log.i(TAG, "Sensor Temp SensorOn" + log);
                    }
                }

                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        returnSensorValues();
                    }

                }, 0, msec);

            } else {
                Log.i(TAG, "SensorOn SensorManager null !!!");
            }
        }

        public void SensorOff() {
            Log.i(TAG, "sensorOff Sensor Off");
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
                Log.i(TAG, "mTimer canceled ...");
            }

            if (mSensorManager != null)
                mSensorManager.unregisterListener(this);

            // Clearing these lets a later SensorOn register again, and makes returnSensorValues
            // skip updates until a new event arrives.
            isTempMGROn = false;
            mSensorManager = null;
            mTempSensor = null;
            mBuffer_SensorValue_Temp = null;

        }

        public void returnSensorValues() {
            if(isTempMGROn == true) {

                if (mBuffer_SensorValue_Temp != null) {
                    try {
                        // Joins the first three event values; for example, [25.5, 1.2, 3.0] gives
                        // "25.5,1.2,3.0". An array with fewer than three values throws and is
                        // caught, storing "null".
                        TempSensorMgrValue = String.valueOf(mBuffer_SensorValue_Temp[0]) + ","
                                + String.valueOf(mBuffer_SensorValue_Temp[1]) + ","
                                + String.valueOf(mBuffer_SensorValue_Temp[2]);
                    }catch (Exception e) {
                        TempSensorMgrValue = "null";
                    }
                } else {
                    TempSensorMgrValue = "null";
                }
            }

            // Posted on every tick, whether or not a new value was stored.
            mInternalHandler.sendEmptyMessage(0);
        }
    }

    public void GetTemperatureInfo(){
        String raw = TempSensorMgrValue;
        // A "null" string has no comma, so tempCompRaw keeps the previous triple and that triple
        // is parsed again.
        if(raw != null && raw.contains(",")){
            tempCompRaw = TempSensorMgrValue.split(",");
        }

        // When index 2 and index 0 are both positive, the highest index-0 value seen is kept. For
        // example, a first "25.5,1.2,3.0" sets comp 25.5, acc "3" and raw "1.2". A later
        // "26.0,1.3,3.0" replaces them, while a later "24.0,1.1,3.0" does not.
        if (Float.valueOf(tempCompRaw[2]) > 0.0) {
            if (Float.valueOf(tempCompRaw[0]) > 0) {
                String temp = tempCompRaw[0];
                // The first valid reading seeds mTemp_Comp so the comparison below has a number to
                // parse; that reading then compares equal and logs "not changed".
                if (mTemp_Comp == null || mTemp_Comp.equals("na")) {
                    mTemp_Comp = temp;
                    mTemp_Acc = "" + (int) Float.parseFloat(tempCompRaw[2]);
                    mTemp_Raw = tempCompRaw[1];
                }
                if (Float.valueOf(temp) > Float.valueOf(mTemp_Comp)) {
                    Log.i(TAG, "TempComp value is changed.");
                    mTemp_Comp = temp;
                    mTemp_Acc = "" + (int) Float.parseFloat(tempCompRaw[2]);
                    mTemp_Raw = tempCompRaw[1];
                }else{
                    Log.i(TAG, "TempComp value is not changed.");
                }
            } else {
                // Index 0 is not positive here. When index 2 is exactly "3.0", that index 0 value
                // is kept and sampling stops; any other index 2 sets comp to "0.0".
                if ("3.0".equals(tempCompRaw[2])) {
                    mTemp_Comp = tempCompRaw[0];
                    onSensorOff();
                } else {
                    mTemp_Comp = "0.0";
                }
                Log.i(TAG, "TempComp value is NA 1.");
                mTemp_Acc = "" + (int) Float.parseFloat(tempCompRaw[2]);
                mTemp_Raw = tempCompRaw[1];
            }
        }else{
            if ("3.0".equals(tempCompRaw[2])) {
                mTemp_Comp = tempCompRaw[0];
                onSensorOff();
            } else {
                mTemp_Comp = "0.0";
            }
            mTemp_Acc = "" + (int) Float.parseFloat(tempCompRaw[2]);
            mTemp_Raw = tempCompRaw[1];
        }
    }

    public void onSensorOff() {
        Log.i(TAG, "onSensorOff : " + "Temp ACC :" + tempCompRaw[2] + ", Temp Raw :" + tempCompRaw[1] + ", Temp Comp :");
        mSensorTemp.SensorOff();

        // Removing pending message 0 keeps GetTemperatureInfo from running for ticks queued before
        // the timer was cancelled.
        if (mInternalHandler != null)
            mInternalHandler.removeMessages(0);
    }
}
