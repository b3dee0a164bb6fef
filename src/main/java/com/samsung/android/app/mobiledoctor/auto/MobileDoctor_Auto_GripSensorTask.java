/*
 * Decides the grip sensor result: on G965F or G960F models not on the exception list, it passes
 * when /sys/class/sensors/grip_sensor exists and fails otherwise; every other device gets NA.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.os.Build;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines;

import java.io.File;

class MobileDoctor_Auto_GripSensorTask implements Runnable {
    final MobileDoctor_Auto_GripSensor mSensor;

    MobileDoctor_Auto_GripSensorTask(MobileDoctor_Auto_GripSensor mobileDoctor_Auto_GripSensor) {
        this.mSensor = mobileDoctor_Auto_GripSensor;
    }

    public void run() {
        if (!this.mSensor.isExceptedTest(this.mSensor.getDiagCode()) && (Build.MODEL.contains("G965F") || Build.MODEL.contains("G960F"))) {
            boolean isSupport = new File("/sys/class/sensors/grip_sensor").exists();
            Log.i(MobileDoctor_Auto_GripSensor.TAG, "GripSensor Support : " + isSupport);
            if (isSupport) {
                this.mSensor.mGripSensorResult = "pass";
            } else {
                this.mSensor.mGripSensorResult = "fail";
            }
        } else {
            // NA is set here directly, and "na" matches neither comparison below, so no second
            // result is set.
            this.mSensor.mGripSensorResult = "na";
            this.mSensor.setGdResult(Defines.ResultType.NA);
        }
        // Comparing with == works here because every assignment uses a string literal, and
        // identical literals are the same interned object.
        if (this.mSensor.mGripSensorResult == "pass") {
            this.mSensor.setGdResult(Defines.ResultType.PASS);
        } else if (this.mSensor.mGripSensorResult == "fail" || this.mSensor.mGripSensorResult == "check") {
            this.mSensor.setGdResult(Defines.ResultType.FAIL);
        }
        // Example: a supported model with the sysfs node produces "GripSensor||pass".
        String GripSensor_StateLogs = "GripSensor||" + this.mSensor.mGripSensorResult;
        Log.i(MobileDoctor_Auto_GripSensor.TAG, "Result : " + GripSensor_StateLogs);
        this.mSensor.SendResult(GripSensor_StateLogs);
    }
}
