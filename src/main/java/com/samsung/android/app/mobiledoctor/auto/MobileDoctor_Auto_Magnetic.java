/*
 * Samples the default magnetic-field sensor for two seconds and passes when the last reading has
 * any nonzero component. startDiagnosis registers the listener and posts a delayed message. The
 * listener keeps overwriting the shared mValues with each event. When the message arrives, the
 * handler unregisters the listener, sums the absolute X, Y and Z values, and reports PASS if the
 * sum is positive and FAIL otherwise. A missing reading also gives FAIL. setGdResult first sends
 * the X/Y/Z values as a MAGNETIC_VALUES notification whenever a reading exists, then wraps the
 * result under code "AZ".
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
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "AZ0", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Magnetic extends MobileDoctorBase {
    private static String TAG = "GdAutoMagnetic";
    /**
     * Set only in startDiagnosis; the handler dereferences it, so the delayed message must not run
     * before registration.
     */
    private Sensor mMagneticSensor;
    /**
     * The listener actually registered with the sensor manager; it writes each magnetic event into
     * mValues.
     */
    private MagneticSensorEventListener mMagneticSensorEnentListener = new MagneticSensorEventListener();
    private SensorManager mSensorManager;
    private final SensorEventListener mListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            MobileDoctor_Auto_Magnetic.this.mValues = event.values;
        }
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * Handles message 0, posted 2000 ms after registration. By then mValues holds the last reading
     * or is still null.
     */
    Handler mMagneticHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (MobileDoctor_Auto_Magnetic.this.mValues != null) {
                    // Example: values (-20.5, 3.0, 40.0) give sum 63.5 and PASS, while (0, 0, 0)
                    // gives 0 and FAIL.
                    float sum = Math.abs(MobileDoctor_Auto_Magnetic.this.mValues[0]) + Math.abs(MobileDoctor_Auto_Magnetic.this.mValues[1]) + Math.abs(MobileDoctor_Auto_Magnetic.this.mValues[2]);
                    MobileDoctor_Auto_Magnetic.this.mMagneticSensor.getMaximumRange();
                    // Unregistering before the result is set stops further events from replacing
                    // mValues while setGdResult reads it.
                    MobileDoctor_Auto_Magnetic.this.mSensorManager.unregisterListener(MobileDoctor_Auto_Magnetic.this.mMagneticSensorEnentListener, MobileDoctor_Auto_Magnetic.this.mMagneticSensor);
                    Log.i(MobileDoctor_Auto_Magnetic.TAG, "sum : " + sum);
                    if ( sum > 0 ) {
                        MobileDoctor_Auto_Magnetic.this.setGdResult(Defines.ResultType.PASS);
                    } else {
                        Log.i(MobileDoctor_Auto_Magnetic.TAG, "onSensorChanged Magnetic Fail");

                        MobileDoctor_Auto_Magnetic.this.setGdResult(Defines.ResultType.FAIL);
                    }
                } else {
                    // No event arrived within the two seconds, so the listener is removed and the
                    // run fails.
                    MobileDoctor_Auto_Magnetic.this.mSensorManager.unregisterListener(MobileDoctor_Auto_Magnetic.this.mMagneticSensorEnentListener, MobileDoctor_Auto_Magnetic.this.mMagneticSensor);
                    Log.i(MobileDoctor_Auto_Magnetic.TAG, "onSensorChanged Magnetic Fail : value is null");
                    MobileDoctor_Auto_Magnetic.this.setGdResult(Defines.ResultType.FAIL);
                }
            }
        }
    };
    /**
     * Latest X/Y/Z reading, shared between the listener callback, the handler and setGdResult. It
     * is null until the first event.
     */
    float[] mValues;

    @Override
    public void Initialize(Context context, Handler handler) {
        this.mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");
        // An excepted code or a device without the magnetic flag reports NS here. No sensor is
        // touched on that path.
        if (!isExceptedTest(getDiagCode()) && DeviceInfoManager.mMagnetic) {
            this.mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            this.mMagneticSensor = this.mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            this.mSensorManager.registerListener(this.mMagneticSensorEnentListener, this.mMagneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
            // The two-second delay is the whole sampling window; the handler takes whatever
            // reading is present when it fires.
            mMagneticHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            setGdResult(Defines.ResultType.NS);
        }
    }

    class MagneticSensorEventListener implements SensorEventListener {
        MagneticSensorEventListener() {
        }

        public void onSensorChanged(SensorEvent sensorEvent) {
            // The event type is checked because the listener object could be registered for other
            // sensors; only magnetic events update mValues.
            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                MobileDoctor_Auto_Magnetic.this.mValues = sensorEvent.values;
                if (MobileDoctor_Auto_Magnetic.this.mValues != null) {
                    Log.i(MobileDoctor_Auto_Magnetic.TAG, "onSensorChanged() TYPE_MAGNETIC_FIELD [0]=" + MobileDoctor_Auto_Magnetic.this.mValues[0] + ",[1]=" + MobileDoctor_Auto_Magnetic.this.mValues[1] + ",[2]=" + MobileDoctor_Auto_Magnetic.this.mValues[2]);
                } else {
                    Log.i(MobileDoctor_Auto_Magnetic.TAG, "onSensorChanged() TYPE_MAGNETIC_FIELD null");
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    }

    /**
     * The X/Y/Z notification is skipped when mValues is null. So the NS path and the no-reading
     * FAIL path report a result without values.
     */
    private void setGdResult(Defines.ResultType resultType) {
        if (mValues != null) {
            GDNotiBundle bundle = new GDNotiBundle("MAGNETIC_VALUES");
            bundle.putDouble("X", mValues[0]);
            bundle.putDouble("Y", mValues[1]);
            bundle.putDouble("Z", mValues[2]);
            sendDiagMessage(bundle);
        }

        GdResultTxt resultTxt = new GdResultTxt("AZ", "Magnetic", Utils.getResultString(resultType));
        GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt);
        setResult(resultType, builder);
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Exceptions are reported as NA, with any reading already captured still sent as values.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int timeout) {
        // The bundle and timeout are ignored; the result type alone is forwarded.
        setGdResult(resultType);
    }

    protected void SendResult(String str) {
    }
}
