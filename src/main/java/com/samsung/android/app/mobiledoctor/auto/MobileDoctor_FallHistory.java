/*
 * Reports the device's stored fall history as a diagnostic result. Initialize reads the
 * accelerometer's version once, and startDiagnosis uses that version to decide whether to fetch
 * the fall list from MainReportDatabaseManager. When the version does not match, the list stays
 * empty. Either way the list text is sent to the host in a TEST_RESULT message, and the unit
 * records PASS. An exception routed to handleGdException records NA instead.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "ZL6", DiagType = DiagType.AUTO, Local = true)
public class MobileDoctor_FallHistory extends MobileDoctorBase {
    private static final String TAG = MobileDoctor_FallHistory.class.getSimpleName();
    /**
     * Stays 0 if there is no sensor service, no accelerometer, or getVersion throws, and
     * isEnhancedFreeFallSupported then returns false.
     */
    private int mAccSensorVersion = 0;
    /**
     * Starts empty, so an unsupported device still sends a FALL_LIST entry, holding an empty
     * string.
     */
    private StringBuilder FallList = new StringBuilder();

    @Override
    public void Initialize(Context context, Handler handler) {
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor accSensor = null;
        if (sensorManager != null) {
            accSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accSensor != null) {
                try {
                    mAccSensorVersion = accSensor.getVersion();
                    Log.i(TAG, "AccSensorVersion : " + Integer.toHexString(mAccSensorVersion));
                } catch (Exception e) {
                    Log.e(TAG, "Exception_AccSensorVersion : " + mAccSensorVersion);
                    Log.e(TAG, "Exception : " + e.getMessage());
                }
            }
        }
    }

    /**
     * True only for one exact accelerometer version value; any other version, including the
     * default 0, means no support.
     */
    private boolean isEnhancedFreeFallSupported() {
        if (mAccSensorVersion == 0x3e3d) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "StartDiagnosis");
        if (isEnhancedFreeFallSupported()) {
            Log.i(TAG, "FreeFallSupported : true");
            FallList = MainReportDatabaseManager.getFallList();
        }
        // Sent on both branches, and the result set afterwards is PASS whether or not the list was
        // fetched.
        sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                .putString("FALL_LIST", FallList.toString()));
        setGdResult(Defines.ResultType.PASS);
    }

    @Override
    public void handleGdException(GDBundle data) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle data, int subKey) {
        // Ignores data and subKey and delegates to the private overload, so every result path
        // builds the same text record.
        setGdResult(resultType);
    }

    private void setGdResult(Defines.ResultType resultType) {
        // The record carries the fixed labels ZL and Test1 with the result string, and setResult
        // pairs it with this unit's diag code.
        GdResultTxt txt = new GdResultTxt("ZL", "Test1", Utils.getResultString(resultType));

        setResult(resultType,
                new GdResultTxtBuilder(mContext,
                        Utils.getResultString(resultType),
                        getDiagCode(),
                        "",
                        txt));
    }
}
