package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.HashMap;
import java.util.Map;

import host.AutoUnitAnswers;

/** The sensor, thermal and biometric units, run by the host as a session does. */
@RunWith(RobolectricTestRunner.class)
public class AutoSensorUnitsTest {
    private final Map<String, String> mMeasured = new HashMap<>();

    @Before
    @After
    public void forgetFeatures() {
        AutoInputs.clearDqa();
        System.clearProperty("features");
        System.clearProperty("sensor." + Sensor.TYPE_ACCELEROMETER);
        System.clearProperty("sensor." + Sensor.TYPE_MAGNETIC_FIELD);
    }

    /** Accelerometer and compass inputs of the device: each sends its readings in turn every 50 ms. */
    private static void sensors(String accelerometer, String magnetic) {
        System.setProperty("features", "android.hardware.sensor.accelerometer,android.hardware.sensor.compass");
        System.setProperty("sensor." + Sensor.TYPE_ACCELEROMETER, accelerometer);
        System.setProperty("sensor." + Sensor.TYPE_MAGNETIC_FIELD, magnetic);
    }

    private Map<String, String> run(String... codes) throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            h.host.setAnswer(new AutoUnitAnswers(mMeasured, null));
            return AutoInputs.verdicts(h, codes);
        }
    }

    @Test
    public void everySensorUnitReachesItsVerdict() throws Exception {
        ShadowBuild.setModel("F700"); // a folding model
        mMeasured.put("FOLDING_TEMPERATURE", "40");
        sensors("0.1,1.1,2.1;0.2,1.2,2.2;0.3,1.3,2.3", "0.1,0,0;0.2,0,0;0.3,0,0");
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
        sensors("0,1,2", "0,0,0");
        assertEquals("{AU3=FAIL, AZ0=FAIL, BO2=CHECK}", run("AU3", "AZ0", "BO2").toString());
    }

    /** The humidity unit lets its sensor and its once-a-second timer go once it has its verdict. */
    @Test
    public void humidityReleasesItsSensorAfterItsVerdict() throws Exception {
        assertEquals("{BH0=PASS}", run("BH0").toString());
        SensorManager sensors = ApplicationProvider.getApplicationContext().getSystemService(SensorManager.class);
        for (SensorEventListener listener : shadowOf(sensors).getListeners()) {
            assertFalse(listener.getClass().getName().contains("Humidity"));
        }
    }

    @Test
    public void foldingUnitsAreNotSupportedOnABarModel() throws Exception {
        mMeasured.put("FOLDING_TEMPERATURE", "40");
        assertEquals("{BO2=NOT_SUPPORT}", run("BO2").toString());
    }
}
