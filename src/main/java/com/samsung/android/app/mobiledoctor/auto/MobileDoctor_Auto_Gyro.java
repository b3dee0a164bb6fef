/*
 * Samples the gyroscope for two seconds and fails when the last reading on any axis exceeds 40 in
 * absolute value. startDiagnosis seeds the stored values with 11, registers
 * GyroSensorEventListener and posts message 0 to mGyroHandler with a 2000 ms delay. The listener
 * overwrites mValueX, mValueY and mValueZ on each event, and the handler then unregisters it and
 * judges only the final sample. setGdResult sends the stored values in a GYRO_VALUES notice before
 * setting the result.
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

@DiagnosticsUnitAnno(DiagCode = "AU0", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Gyro extends MobileDoctorBase {
    private static String TAG = "GdAutoGyro";
    private Sensor mGyroSensor;
    private SensorManager mSensorManager;
    private GyroSensorEventListener mGyroSensorEnentListener = new GyroSensorEventListener();
    /**
     * Created with the no-argument Handler constructor during object construction, so it is bound
     * to the Looper of the constructing thread.
     */
    Handler mGyroHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                float lastX = MobileDoctor_Auto_Gyro.this.mValueX;
                float lastY = MobileDoctor_Auto_Gyro.this.mValueY;
                float lastZ = MobileDoctor_Auto_Gyro.this.mValueZ;
                // Unregistering stops further samples, so the values read just above are the ones
                // judged and then reported by setGdResult.
                MobileDoctor_Auto_Gyro.this.mSensorManager.unregisterListener(MobileDoctor_Auto_Gyro.this.mGyroSensorEnentListener, MobileDoctor_Auto_Gyro.this.mGyroSensor);
                // Gyroscope values are in rad/s. Example: a last sample of (0.2, -41.5, 0.0) fails
                // on Y. If no event arrived within two seconds, all values remain 11.0 and the
                // test passes.
                if (Math.abs(lastX) > 40.0f || Math.abs(lastY) > 40.0f || Math.abs(lastZ) > 40.0f) {
                    Log.i(MobileDoctor_Auto_Gyro.TAG, "onSensorChanged() - Gyro Fail");
                    MobileDoctor_Auto_Gyro.this.setGdResult(Defines.ResultType.FAIL);
                    return;
                }
                Log.i(MobileDoctor_Auto_Gyro.TAG, "onSensorChanged() - Gyro Pass");
                MobileDoctor_Auto_Gyro.this.setGdResult(Defines.ResultType.PASS);
            }
        }
    };
    float mValueX;
    float mValueY;
    float mValueZ;
    /**
     * Seed value below the 40 threshold, reported as-is when no sample replaces it.
     */
    private final float VALUE_DEFAULT = 11.0f;

    class GyroSensorEventListener implements SensorEventListener {
        GyroSensorEventListener() {
        }

        public void onSensorChanged(SensorEvent event) {
            // The log runs before the update, so it prints the previous sample.
            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                Log.i(MobileDoctor_Auto_Gyro.TAG, "onSensorChanged() - TYPE_GYROSCOPE x=" + MobileDoctor_Auto_Gyro.this.mValueX + ",y=" + MobileDoctor_Auto_Gyro.this.mValueY + ",z=" + MobileDoctor_Auto_Gyro.this.mValueZ);
                // Only the latest event is kept; earlier samples are overwritten, not accumulated.
                MobileDoctor_Auto_Gyro.this.mValueX = event.values[0];
                MobileDoctor_Auto_Gyro.this.mValueY = event.values[1];
                MobileDoctor_Auto_Gyro.this.mValueZ = event.values[2];
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    public void Initialize(Context context, Handler handler) {
        this.mContext = context;
    }

    public void startDiagnosis(GDBundle item) {
        Log.i(TAG, "startDiagnosis");
        // Reseeding on every start discards values left from a previous run.
        this.mValueX = VALUE_DEFAULT;
        this.mValueY = VALUE_DEFAULT;
        this.mValueZ = VALUE_DEFAULT;
        // Excepted tests and devices without a gyroscope skip sensor registration and report NS,
        // not NA.
        if (!isExceptedTest(getDiagCode()) && DeviceInfoManager.mGyro) {
            // "sensor" is the sensor service name.
            this.mSensorManager = (SensorManager) this.mContext.getSystemService("sensor");
            this.mGyroSensor = this.mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            this.mSensorManager.registerListener(this.mGyroSensorEnentListener, this.mGyroSensor, SensorManager.SENSOR_DELAY_NORMAL);
            // Message 0 is the only one the handler acts on; it fires once, 2000 ms after
            // registration.
            this.mGyroHandler.sendEmptyMessageDelayed(0, 2000);
            return;
        }
        setGdResult(Defines.ResultType.NS);
    }

    protected void SendResult(String result) {
    }

    private void setGdResult(Defines.ResultType result) {
        // The float fields are widened to doubles and sent on every result path, including NS and
        // NA, where they hold the seed or the last sampled values.
        GDNotiBundle Noti_bundle = new GDNotiBundle("GYRO_VALUES");
        Noti_bundle.putDouble("X", (double) this.mValueX);
        Noti_bundle.putDouble("Y", (double) this.mValueY);
        Noti_bundle.putDouble("Z", (double) this.mValueZ);
        sendDiagMessage(Noti_bundle);
        GdResultTxt mGdResultTxt = new GdResultTxt("AU", "Gyro", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(this.mContext, Utils.getResultString(result), getDiagCode(), "", mGdResultTxt));
    }

    protected void setGdResult(Defines.ResultType eResult, GDBundle item, int icon) {
        setGdResult(eResult);
    }

    public void handleGdException(GDBundle mGdBundle) {
        setGdResult(Defines.ResultType.NA);
    }
}
