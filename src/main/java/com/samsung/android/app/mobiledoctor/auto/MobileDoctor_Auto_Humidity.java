/*
 * Reports the relative humidity diagnostic (code BH0) and keeps a sampled humidity reading while
 * it runs. Initialize registers the inner sensor manager for the humidity sensor and starts a
 * one-second timer. Each tick formats the latest event values into HumidSensorMgrValue and posts
 * message 0, which makes the internal handler call GetTemperatureInfo to parse that string into
 * compensated, raw and accuracy fields. startDiagnosis reports NA with a summary string for an
 * excepted test, or PASS otherwise, and then stops the sensor, the timer and any pending parses.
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

@DiagnosticsUnitAnno(DiagCode = "BH0",
        DiagType = DiagType.AUTO,
        Repair = false)

public class MobileDoctor_Auto_Humidity extends MobileDoctorBase {

    private MobileDoctorManager_HumiditySensorBase mSensorHumid;
    private Handler mHandler;
    private Handler mInternalHandler;
    private String mValues;
    private String mHumid_Acc, mHumid_Comp, mHumid_Raw;
    private static String TAG = "MobileDoctor_Auto_Humidity";
    /**
     * Holds the last parsed sample: index 0 is the compensated humidity, 1 the raw value and 2 the
     * accuracy.
     */
    public String[] humiCompRaw = {"0","0","0"};
    private String HumidSensorMgrValue;
    private Timer mTimer;

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        // Seeds the shared string with three zeros, so a tick that comes before the first sensor
        // event still parses.
        HumidSensorMgrValue = String.valueOf("0,0,0");
        // Created without a Looper argument, the handler binds to the thread calling Initialize,
        // so GetTemperatureInfo runs there rather than on the Timer thread that posts message 0.
        mInternalHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what ==0) {
                    GetTemperatureInfo();
                }
            }
        };

        // Type code 10 is the only code SensorOn maps to the humidity sensor, and 1000 is the
        // timer period in milliseconds.
        int[] sensorType1 = new int[1];
        sensorType1[0] = 10;
        mSensorHumid = new MobileDoctorManager_HumiditySensorBase(mContext);
        mSensorHumid.SensorOn(sensorType1,1000);
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        boolean Exist_feature = isExceptedTest(getDiagCode());

        if (Exist_feature) {
            Log.i(TAG, "Not Support Humidity feature - N/A");
            setGdResult(Defines.ResultType.NA);

            String mHumidityTotal;
            // The fields hold whatever the last parse left, and they are null if no tick has been
            // handled yet.
            mHumidityTotal = "Humidity||na&&"+mHumid_Comp+"&&"+mHumid_Acc+"&&"+mHumid_Raw;
            Log.i(TAG, "[total count] na");

            Log.i(TAG, "Send Data = " +mHumidityTotal);
            SendResult(mHumidityTotal);

        } else {
            setGdResult(Defines.ResultType.PASS);
        }
        // Runs on both paths, so the sensor listener and the timer do not outlive the diagnosis.
        onSensorOff();
    }

    private void setGdResult(Defines.ResultType type) {

        GdResultTxt gdTxt = new GdResultTxt("BH", "Humidity", Utils.getResultString(type));
        GdResultTxtBuilder resultTxt = new GdResultTxtBuilder(mContext,Utils.getResultString(type), getDiagCode(),"", gdTxt);
        setResult(type,resultTxt);
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle bundle, int errorCode) {
        setGdResult(type);
    }


    protected void SendResult(String res) {

    }

    public void GetTemperatureInfo() {
        // A string without a comma, such as the null marker written when no buffer exists, keeps
        // the previous sample.
        if (HumidSensorMgrValue != null&& HumidSensorMgrValue.contains(",")) {
            humiCompRaw = HumidSensorMgrValue.split(",");
        }

        // For example, the seeded 0,0,0 fails this check, so the else branch sets comp to 0.0,
        // accuracy to 0 and raw to 0.
        if(Float.valueOf(humiCompRaw[2]) > 0) {
            if (Float.valueOf(humiCompRaw[0]) > 0) {

                // The first positive reading is taken as it is, and after that only a higher
                // compensated value replaces it, so mHumid_Comp keeps the maximum seen. For
                // example, 45.2,44.0,3.0 gives comp 45.2, accuracy 3 (truncated) and raw 44.0. A
                // later 47.1 replaces that reading, while 46.0 does not.
                if (mHumid_Comp == null || mHumid_Comp.equals("na")) {
                    mHumid_Comp = humiCompRaw[0];
                    mHumid_Acc = String.valueOf((int) (Float.parseFloat(humiCompRaw[2])));
                    mHumid_Raw = humiCompRaw[1];
                }
                if (Float.valueOf(humiCompRaw[0]) > Float.valueOf(mHumid_Comp)) {
                    Log.i(TAG, "TempComp value is changed.");
                    mHumid_Comp = humiCompRaw[0];
                    mHumid_Acc = String.valueOf((int) (Float.parseFloat(humiCompRaw[2])));
                    mHumid_Raw = humiCompRaw[1];
                }
            } else {
                // An accuracy string of exactly 3.0 stops the sensor and keeps the reported
                // compensated value, while any other accuracy forces comp to 0.0.
                if (String.valueOf("3.0").equals(humiCompRaw[2])) {
                    onSensorOff();
                    mHumid_Comp = humiCompRaw[0];
                } else {
                    mHumid_Comp = "0.0";
                }
                mHumid_Acc = String.valueOf((int) (Float.parseFloat(humiCompRaw[2])));
                mHumid_Raw = humiCompRaw[1];
            }
        } else {
            if (String.valueOf("3.0").equals(humiCompRaw[2])) {
                onSensorOff();
                mHumid_Comp = humiCompRaw[0];
            } else {
                mHumid_Comp = "0.0";
            }
            mHumid_Acc = String.valueOf((int) (Float.parseFloat(humiCompRaw[2])));
            mHumid_Raw = humiCompRaw[1];
        }

    }

    public void onSensorOff() {
        Log.i(TAG, "onSensorOff : " + humiCompRaw[2] + ", Humid Raw :"+ humiCompRaw[1] + ", Humid Comp :" + humiCompRaw[0]);
        mSensorHumid.SensorOff();
        // Removing queued message 0 drops a parse that was posted before the timer was cancelled.
        if(this.mInternalHandler!=null)
            this.mInternalHandler.removeMessages(0);

    }

    /**
     * Plain holder for one reading. Its constructor takes accuracy and raw before the humidity
     * value.
     */
    public class MobileDoctor_Humid_Info {
        private String mHumid;
        private String mAcc;
        private String mRaw;
        public MobileDoctor_Humid_Info(String acc, String raw, String humid) {
            mHumid = humid;
            mAcc = acc;
            mRaw = raw;
        }

        public String getHumid() { return mHumid;  }
        public String getAcc() { return mAcc;  }
        public String getRaw() { return mRaw;  }
    }


    /**
     * Connects SensorManager callbacks to the timer: onSensorChanged stores the latest values, and
     * the timer started in SensorOn copies them into the outer class's string at a fixed period.
     */
    public class MobileDoctorManager_HumiditySensorBase implements SensorEventListener {
        private static final String TAG = "SensorHumid";
        private final boolean DEBUG = true;

        private Context mContext;
        private Timer mTimer = null;
        private boolean isHumidMGROn = false;
        private String[] mSensorValues = null;
        private SensorManager mSensorManager = null;
        private Sensor mHumidSensor = null;
        private float[] mBuffer_SensorValue_Humid =null;

        public MobileDoctorManager_HumiditySensorBase(Context context) {
            Log.i(TAG, "SensorHumid_Constructor");
            this.mContext = context;
        }

        public void SensorOff() {
            Log.i(TAG, "Sensor Off");

            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
                if (DEBUG) Log.i(TAG, "mTimer canceled...");
            }

            if(mSensorManager != null) {
                mSensorManager.unregisterListener(this);
            }

            // Clearing mHumidSensor lets a later SensorOn register again, since it only registers
            // while that field is null.
            isHumidMGROn = false;
            mSensorManager = null;
            mHumidSensor = null;
            mBuffer_SensorValue_Humid = null;
        }


        public void SensorOn(int[] sensorList, int delay) {
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            // Without a SensorManager the method returns before the timer is created, so no ticks
            // and no parses happen.
            if(mSensorManager == null) {
                Log.i(TAG, "SensorOn SensorManager null !!!");
                return ;
            }


            for(int i=0; i<sensorList.length; i++) {
                switch (sensorList[i]) {
                    case 10:
                        if (null == mHumidSensor){
                            mHumidSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
                            // The listener runs at the UI delay rate, which is independent of the
                            // timer period that decides how often the values are read.
                            mSensorManager.registerListener(this, mHumidSensor, SensorManager.SENSOR_DELAY_UI);
                            Log.i(TAG, "SensorOn register-HumidSensor");

                        }
                        break;
                    default:
                        String message = "unregistered: " + sensorList[i];
                        Log.i(TAG, "SensorOn : " + message);
                    }
            }
            mTimer = new Timer();
            // The first tick fires at once and then every delay milliseconds, on the Timer's own
            // thread.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    returnSensorValues();
                }
            }, 0, delay);
        }



        public void returnSensorValues() {
            float[] buff_humid = null;

            // The string is left unchanged until a humidity event has arrived. The message is
            // still posted on every tick, so the handler reparses the last value.
            if(isHumidMGROn) {
                if(mBuffer_SensorValue_Humid != null){
                    buff_humid = mBuffer_SensorValue_Humid;
                    // Joins three entries of the event values with commas, in the order
                    // GetTemperatureInfo splits them.
                    HumidSensorMgrValue = String.valueOf(buff_humid[0])+","+String.valueOf(buff_humid[1])+","+String.valueOf(buff_humid[2]);
                } else {
                    HumidSensorMgrValue = String.valueOf("null");
                }
            }
            mInternalHandler.sendEmptyMessage(0);
        }


        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY) {
                isHumidMGROn = true;
            }
            // Clones the values so the buffer the timer reads is not changed by later events.
            mBuffer_SensorValue_Humid = event.values.clone();

        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    }


}
