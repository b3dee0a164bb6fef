package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

import java.util.HashMap;
import java.util.Map;

import host.AutoUnitAnswers;

/** The sensor, thermal and biometric units (A05), run by the host as a session does. */
@RunWith(RobolectricTestRunner.class)
public class AutoSensorUnitsTest {
    private final Map<String, String> mMeasured = new HashMap<>();
    private volatile boolean mFeeding;

    @Before
    @After
    public void forgetFeatures() {
        AutoInputs.clearDqa();
        System.clearProperty("features");
    }

    /** Accelerometer and compass that report every 50 ms, with moving readings or a fixed one. */
    private Thread sensors(boolean moving) {
        System.setProperty("features", "android.hardware.sensor.accelerometer,android.hardware.sensor.compass");
        SensorManager sm = (SensorManager) ApplicationProvider.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(accelerometer);
        shadowOf(sm).addSensor(magnetic);
        mFeeding = true;
        Thread feeder = new Thread(() -> {
            for (int i = 1; mFeeding; i++) {
                float v = moving ? i * 0.1f : 0f;
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {v, v + 1, v + 2}).build(), accelerometer);
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {v, 0, 0}).build(), magnetic);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        feeder.start();
        return feeder;
    }

    private Map<String, String> run(String... codes) throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            h.host.setAnswer(new AutoUnitAnswers(mMeasured, null));
            return AutoInputs.verdicts(h, codes);
        } finally {
            mFeeding = false;
        }
    }

    @Test
    public void everySensorUnitReachesItsVerdict() throws Exception {
        ShadowBuild.setModel("F700"); // a folding model
        mMeasured.put("FOLDING_TEMPERATURE", "40");
        sensors(true);
        // Moving accelerometer and compass readings; the host's folding temperature under its
        // limit; no other sensors, sysfs nodes or quality agent on this device.
        assertEquals("{AS1=NOT_SUPPORT, AU0=NOT_SUPPORT, AU3=PASS, AX0=N/A, AX1=NOT_SUPPORT, AZ0=PASS, BG0=PASS, "
                + "BH0=PASS, BI0=NOT_SUPPORT, BO2=PASS, BO3=PASS, BQ0=N/A, BU0=N/A, CCJ=NOT_SUPPORT, CCK=NOT_SUPPORT, "
                + "CCS=NOT_SUPPORT, CE0=NOT_SUPPORT, CE1=NOT_SUPPORT, ZL6=PASS, ZL7=PASS}",
                run("AS1", "AU0", "AU3", "AX0", "AX1", "AZ0", "BG0", "BH0", "BI0", "BO2", "BO3", "BQ0", "BU0", "CCJ",
                        "CCK", "CCS", "CE0", "CE1", "ZL6", "ZL7").toString());
    }

    @Test
    public void stillReadingsFailAndAHotFoldIsChecked() throws Exception {
        ShadowBuild.setModel("F700");
        mMeasured.put("FOLDING_TEMPERATURE", "47");
        sensors(false);
        assertEquals("{AU3=FAIL, AZ0=FAIL, BO2=CHECK}", run("AU3", "AZ0", "BO2").toString());
    }

    @Test
    public void foldingUnitsAreNotSupportedOnABarModel() throws Exception {
        mMeasured.put("FOLDING_TEMPERATURE", "40");
        assertEquals("{BO2=NOT_SUPPORT}", run("BO2").toString());
    }
}
