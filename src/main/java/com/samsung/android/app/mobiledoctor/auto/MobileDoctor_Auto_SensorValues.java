/*
 * Samples the gyroscope, accelerometer, light and magnetic-field sensors for five seconds and
 * reports up to five readings per axis, with min, max, average and delta, as a diagnostic message.
 * startDiagnosis starts mHelloRunnable on a new thread unless the test is excepted. The runnable
 * creates fresh GdFiveValues buffers, registers a listener for each sensor flagged in
 * DeviceInfoManager, sleeps, unregisters all four listeners, then sends one GDNotiBundle and sets
 * PASS. The listeners and the runnable share the buffer fields, and every outcome goes through
 * setGdResult to setResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.control.GdFiveValues;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "ZL7", DiagType = DiagType.AUTO, Local = true)
public class MobileDoctor_Auto_SensorValues extends MobileDoctorBase {
    /**
     * Tag for every Log call in this class, including the per-event sensor logs.
     */
    private static String TAG = "SensorValues";

    /**
     * Per-axis gyroscope buffers. They are reassigned on each run, filled by
     * mGyroSensorEventListener during the wait, and read by the runnable after the listeners are
     * unregistered.
     */
    private GdFiveValues mGyroXs;
    private GdFiveValues mGyroYs;
    private GdFiveValues mGyroZs;

    private GdFiveValues mAcceXs;
    private GdFiveValues mAcceYs;
    private GdFiveValues mAcceZs;

    /**
     * A single buffer because the light listener only records values[0].
     */
    private GdFiveValues mAmbientXs;

    private GdFiveValues mMagneticXs;
    private GdFiveValues mMagneticYs;
    private GdFiveValues mMagneticZs;

    /**
     * Only the context is kept. The runnable uses it to get the SensorManager, and setGdResult
     * passes it to GdResultTxtBuilder, so Initialize must run before startDiagnosis.
     */
    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    private Runnable mHelloRunnable = new Runnable() {
        public void run() {
            // Buffers are created before any listener is registered, because the listeners call
            // size() and add() on these fields. Fresh objects also keep samples from an earlier
            // run out of this report.
            mGyroXs = new GdFiveValues();
            mGyroYs = new GdFiveValues();
            mGyroZs = new GdFiveValues();

            mAcceXs = new GdFiveValues();
            mAcceYs = new GdFiveValues();
            mAcceZs = new GdFiveValues();

            mAmbientXs = new GdFiveValues();

            mMagneticXs = new GdFiveValues();
            mMagneticYs = new GdFiveValues();
            mMagneticZs = new GdFiveValues();

            SensorManager mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

            // Without a SensorManager nothing is sampled and no SENSOR_VALUES message is sent; the
            // result is NA.
            if (mSensorManager == null) {
                setGdResult(ResultType.NA);
                return;
            }

            /*********************************************
             Register Sensor Listener
             *********************************************/
            try {
                // Each registration has its own try block, so an exception for one sensor is
                // swallowed and the remaining sensors are still registered. A sensor whose
                // DeviceInfoManager flag is false keeps an empty buffer.
                if (DeviceInfoManager.mGyro)
                    mSensorManager.registerListener(mGyroSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
            } catch (Exception e) {
            }

            try {
                if (DeviceInfoManager.mAccelerometer)
                    mSensorManager.registerListener(mAcceSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            } catch (Exception e) {
            }

            try {
                if (DeviceInfoManager.mAmbient)
                    mSensorManager.registerListener(mAmbientSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
            } catch (Exception e) {
            }

            try {
                if (DeviceInfoManager.mMagnetic)
                    mSensorManager.registerListener(mMagneticSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
            } catch (Exception e) {
            }

            // This is the whole sampling window. At SENSOR_DELAY_NORMAL, a nominal 200 ms
            // interval, five seconds allows about 25 events per sensor, far more than the five
            // each buffer keeps.
            waitFor5Sec();

            /*********************************************
             UnRegister Sensor Listener
             *********************************************/

            try {
                // All four listeners are unregistered whether or not they were registered, each in
                // its own try, so the buffers stop changing before they are read below.
                mSensorManager.unregisterListener(mGyroSensorEventListener);
            } catch (Exception e) {
            }
            try {
                mSensorManager.unregisterListener(mAcceSensorEventListener);
            } catch (Exception e) {
            }
            try {
                mSensorManager.unregisterListener(mAmbientSensorEventListener);
            } catch (Exception e) {
            }
            try {
                mSensorManager.unregisterListener(mMagneticSensorEventListener);
            } catch (Exception e) {
            }



            // For each axis, one message carries the buffered readings as CSV plus MIN, MAX, AVG
            // and DELTA under fixed key names. Light has only an X set and the other sensors have
            // X, Y and Z.
            sendDiagMessage(new GDNotiBundle("SENSOR_VALUES")
                    .putString("GYRO_X_VALUES", mGyroXs.VALUE_CSV())
                    .putDouble("GYRO_X_MIN", mGyroXs.MIN()).putDouble("GYRO_X_MAX", mGyroXs.MAX()).putDouble("GYRO_X_AVG", mGyroXs.AVERAGE()).putDouble("GYRO_X_DELTA", mGyroXs.DELTA())
                    .putString("GYRO_Y_VALUES", mGyroYs.VALUE_CSV())
                    .putDouble("GYRO_Y_MIN", mGyroYs.MIN()).putDouble("GYRO_Y_MAX", mGyroYs.MAX()).putDouble("GYRO_Y_AVG", mGyroYs.AVERAGE()).putDouble("GYRO_Y_DELTA", mGyroYs.DELTA())
                    .putString("GYRO_Z_VALUES", mGyroZs.VALUE_CSV())
                    .putDouble("GYRO_Z_MIN", mGyroZs.MIN()).putDouble("GYRO_Z_MAX", mGyroZs.MAX()).putDouble("GYRO_Z_AVG", mGyroZs.AVERAGE()).putDouble("GYRO_Z_DELTA", mGyroZs.DELTA())
                    .putString("ACCE_X_VALUES", mAcceXs.VALUE_CSV())
                    .putDouble("ACCE_X_MIN", mAcceXs.MIN()).putDouble("ACCE_X_MAX", mAcceXs.MAX()).putDouble("ACCE_X_AVG", mAcceXs.AVERAGE()).putDouble("ACCE_X_DELTA", mAcceXs.DELTA())
                    .putString("ACCE_Y_VALUES", mAcceYs.VALUE_CSV())
                    .putDouble("ACCE_Y_MIN", mAcceYs.MIN()).putDouble("ACCE_Y_MAX", mAcceYs.MAX()).putDouble("ACCE_Y_AVG", mAcceYs.AVERAGE()).putDouble("ACCE_Y_DELTA", mAcceYs.DELTA())
                    .putString("ACCE_Z_VALUES", mAcceZs.VALUE_CSV())
                    .putDouble("ACCE_Z_MIN", mAcceZs.MIN()).putDouble("ACCE_Z_MAX", mAcceZs.MAX()).putDouble("ACCE_Z_AVG", mAcceZs.AVERAGE()).putDouble("ACCE_Z_DELTA", mAcceZs.DELTA())
                    .putString("AMBIENT_X_VALUES", mAmbientXs.VALUE_CSV())
                    .putDouble("AMBIENT_X_MIN", mAmbientXs.MIN()).putDouble("AMBIENT_X_MAX", mAmbientXs.MAX()).putDouble("AMBIENT_X_AVG", mAmbientXs.AVERAGE()).putDouble("AMBIENT_X_DELTA", mAmbientXs.DELTA())
                    .putString("MAGNETIC_X_VALUES", mMagneticXs.VALUE_CSV())
                    .putDouble("MAGNETIC_X_MIN", mMagneticXs.MIN()).putDouble("MAGNETIC_X_MAX", mMagneticXs.MAX()).putDouble("MAGNETIC_X_AVG", mMagneticXs.AVERAGE()).putDouble("MAGNETIC_X_DELTA", mMagneticXs.DELTA())
                    .putString("MAGNETIC_Y_VALUES", mMagneticYs.VALUE_CSV())
                    .putDouble("MAGNETIC_Y_MIN", mMagneticYs.MIN()).putDouble("MAGNETIC_Y_MAX", mMagneticYs.MAX()).putDouble("MAGNETIC_Y_AVG", mMagneticYs.AVERAGE()).putDouble("MAGNETIC_Y_DELTA", mMagneticYs.DELTA())
                    .putString("MAGNETIC_Z_VALUES", mMagneticZs.VALUE_CSV())
                    .putDouble("MAGNETIC_Z_MIN", mMagneticZs.MIN()).putDouble("MAGNETIC_Z_MAX", mMagneticZs.MAX()).putDouble("MAGNETIC_Z_AVG", mMagneticZs.AVERAGE()).putDouble("MAGNETIC_Z_DELTA", mMagneticZs.DELTA())
            );

            // PASS is set whenever a SensorManager was obtained, regardless of how many samples
            // any buffer holds.
            setGdResult(ResultType.PASS);
        }
    };

    /**
     * Blocks the runnable's thread for 5000 ms. An interruption is swallowed, so the wait can end
     * early and the run simply continues.
     */
    private void waitFor5Sec() {
        Log.i(TAG, "Waiting for 5 sec for getting sensor values...");
        try {
            Thread.sleep(5000);
        } catch (Exception e) {
        }
        Log.i(TAG, "Done sending values...");
    }

    /**
     * Records gyroscope readings until five samples are held.
     */
    private SensorEventListener mGyroSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // Events from any other sensor type are ignored, so this listener only fills the
                // gyro buffers.
                if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                    Log.i(TAG, "SensorValues:TYPE_GYROSCOPE x=" + event.values[0] + ",y=" + event.values[1] + ",z=" + event.values[2]);
                    // Only the X buffer size is checked. Y and Z are added in the same step, so
                    // all three sizes stay equal. For example, a sixth event arriving when size is
                    // 5 is logged but not stored.
                    if (mGyroXs.size() < 5) {
                        mGyroXs.add(event.values[0]);
                        mGyroYs.add(event.values[1]);
                        mGyroZs.add(event.values[2]);
                    }
                }
            } catch (Exception e) {

            }
        }

        // Accuracy changes do not affect the recorded values.
        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    /**
     * Same capped five-sample pattern as the gyro listener, applied to accelerometer events.
     */
    private SensorEventListener mAcceSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    Log.i(TAG, "SensorValues:TYPE_ACCELEROMETER x=" + event.values[0] + ",y=" + event.values[1] + ",z=" + event.values[2]);
                    if (mAcceXs.size() < 5) {
                        mAcceXs.add(event.values[0]);
                        mAcceYs.add(event.values[1]);
                        mAcceZs.add(event.values[2]);
                    }
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    /**
     * Records only the first value of each light event, capped at five samples.
     */
    private SensorEventListener mAmbientSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                    Log.i(TAG, "SensorValues:TYPE_LIGHT x=" + event.values[0]);
                    if (mAmbientXs.size() < 5) {
                        mAmbientXs.add(event.values[0]);
                    }
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    /**
     * Same capped pattern for magnetic-field events, filling the X, Y and Z buffers together.
     */
    private SensorEventListener mMagneticSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    Log.i(TAG, "SensorValues:TYPE_MAGNETIC_FIELD x=" + event.values[0] + ",y=" + event.values[1] + ",z=" + event.values[2]);
                    if (mMagneticXs.size() < 5) {
                        mMagneticXs.add(event.values[0]);
                        mMagneticYs.add(event.values[1]);
                        mMagneticZs.add(event.values[2]);
                    }
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    /**
     * Returns false without looking at the bundle.
     */
    @Override
    public boolean onPreStart(GDBundle gdBundle) {
        return false;
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");

        // An excepted diag code gets NA without any sampling. Otherwise the runnable gets its own
        // thread, so the five-second sleep never blocks the caller.
        if (!isExceptedTest(getDiagCode()))
            new Thread(mHelloRunnable).start();
        else
            setGdResult(ResultType.NA);
    }

    /**
     * Wraps the result in a GdResultTxt with the fixed code ZZ and the label SensorValues, builds
     * the info with this unit's diag code and an empty string, then passes both to setResult.
     */
    private void setGdResult(ResultType resultType)
    {

        String cdCode = "ZZ";
        GdResultTxt mGdResultTxt = new GdResultTxt(cdCode, "SensorValues", Utils.getResultString(resultType));

        GdResultTxtBuilder mGdResultInfo=new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", mGdResultTxt);

        setResult(resultType,mGdResultInfo);
    }

    /**
     * Any exception reported for this unit ends it with NA.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(ResultType.NA);
    }

    /**
     * Ignores the bundle and the int and delegates to the single-argument overload, so every path
     * builds its result the same way.
     */
    @Override
    protected void setGdResult(ResultType resultType, GDBundle gdBundle, int i) {
        setGdResult(resultType);
    }

    protected void SendResult(String data) {

    }

}
