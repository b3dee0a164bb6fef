/*
 * Runs the sensor and biometric units through ServiceHarness, with the device's hardware given as
 * system properties. "features" names the hardware features, and each "sensor.TYPE" property set
 * by addSensor holds readings for that sensor type. Before and after each test the fixture clears
 * device info and every "sensor." property, since system properties persist across tests in the
 * JVM. A test either opens a unit and reads its reported fields and verdict, or uses openOnly or
 * press to get a verdict with no input or after one button.
 */
package com.samsung.android.app.mobiledoctor.manual;

import static com.samsung.android.app.mobiledoctor.manual.ManualUnits.openOnly;
import static com.samsung.android.app.mobiledoctor.manual.ManualUnits.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.os.Looper;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

/** The sensor and biometric units, each started by the host and answered on its screen. */
@RunWith(RobolectricTestRunner.class)
public class ManualSensorUnitsTest {

    /**
     * Both annotations, so that properties left by a failed test are still cleared.
     */
    @Before
    @After
    public void clearDeviceInfo() throws Exception {
        ManualUnits.clearDeviceInfo();
        // stringPropertyNames returns a set that is not backed by the properties, so clearing
        // inside the loop is allowed.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("sensor.")) System.clearProperty(name);
        }
    }

    private static final String FOLDABLE = "SM-F916N";

    /** A sensor of the device (-Dsensor.TYPE), which sends these readings in turn every 50 ms. */
    private static void addSensor(int type, String readings) {
        // Readings are separated by ';', as in "0;5", and a multi-axis reading separates its axes
        // with ',', as in "0,0,9.8".
        System.setProperty("sensor." + type, readings);
    }

    @Test
    public void proximityPassesAfterTwoCoversAndARelease() throws Exception {
        System.setProperty("features", "android.hardware.sensor.proximity");
        // "0;5" yields two readings 50 ms apart, so 100 ms of idling delivers both.
        addSensor(Sensor.TYPE_PROXIMITY, "0;5");
        try (ServiceHarness h = ServiceHarness.start()) {
            ManualUnits.open(h, "BC0");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // one cover, one release
            assertNull(h.next("DIAG_MANAGER", "PROGRESS_DIAG_FINISHED", "DIAG_CODE", "BC0"));
            assertEquals("PASS", h.verdict("BC0"));
        }
    }

    @Test
    public void proximitySubFailsOnAFoldable() throws Exception {
        ShadowBuild.setModel(FOLDABLE);
        System.setProperty("features", "android.hardware.sensor.proximity");
        // A single reading is enough for BC1 to reach the Fail button on the foldable model.
        addSensor(Sensor.TYPE_PROXIMITY, "5");
        assertEquals("FAIL", press("BC1", R.id.btn_fail));
    }

    @Test
    public void fingerPrintFailsWithoutAScanValue() throws Exception {
        System.setProperty("features", "android.hardware.fingerprint");
        try (ServiceHarness h = ServiceHarness.start()) {
            ManualUnits.open(h, "AS0");
            // NORMAL_SCAN_VAL reads "None" when no scan value exists, and the unit then fails by
            // itself.
            assertEquals("None", h.await("AS0", "TEST_RESULT").get("NORMAL_SCAN_VAL"));
            assertEquals("FAIL", h.verdict("AS0"));
        }
    }

    @Test
    public void gyroMainSelfTestFails() throws Exception {
        System.setProperty("features", "android.hardware.sensor.gyroscope");
        addSensor(Sensor.TYPE_ACCELEROMETER, "0,0,9.8");
        assertEquals("FAIL", press("AU1", R.id.btn_fail));
    }

    @Test
    public void gyroSubSelfTestFailsOnAFoldable() throws Exception {
        ShadowBuild.setModel(FOLDABLE);
        System.setProperty("features", "android.hardware.sensor.gyroscope");
        addSensor(Sensor.TYPE_ACCELEROMETER, "0,0,9.8");
        assertEquals("FAIL", press("AU2", R.id.btn_fail));
    }

    @Test
    public void orientationPassesWithACompass() throws Exception {
        System.setProperty("features", "android.hardware.sensor.compass");
        // The compass feature alone lets AV0 pass on opening.
        assertEquals("PASS", openOnly("AV0"));
    }

    @Test
    public void inclinometerIsNotSupported() throws Exception {
        System.setProperty("features", "android.hardware.sensor.gyroscope");
        // The gyroscope feature does not make AW0 supported.
        assertEquals("NOT_SUPPORT", openOnly("AW0"));
    }

    @Test
    public void hrmFailsWithoutItsSensors() throws Exception {
        System.setProperty("features", "android.hardware.sensor.heartrate");
        try (ServiceHarness h = ServiceHarness.start()) {
            ManualUnits.open(h, "AX2");
            // With no heart-rate readings set, IR is reported as -9999.0 and the unit fails on its
            // own.
            assertEquals("-9999.0", h.await("AX2", "HRM_INFO").get("IR"));
            assertEquals("FAIL", h.verdict("AX2"));
        }
    }

    @Test
    public void accelerometerFails() throws Exception {
        System.setProperty("features", "android.hardware.sensor.accelerometer");
        addSensor(Sensor.TYPE_ACCELEROMETER, "0,0,9.8");
        assertEquals("FAIL", press("AY0", R.id.btn_fail));
    }

    @Test
    public void accelerometerSubSelfTestFailsOnAFoldable() throws Exception {
        ShadowBuild.setModel(FOLDABLE);
        System.setProperty("features", "android.hardware.sensor.accelerometer");
        addSensor(Sensor.TYPE_ACCELEROMETER, "0,0,9.8");
        assertEquals("FAIL", press("AY4", R.id.btn_fail));
    }

    @Test
    public void accelerometerMainSelfTestFails() throws Exception {
        System.setProperty("features", "android.hardware.sensor.accelerometer");
        addSensor(Sensor.TYPE_ACCELEROMETER, "0,0,9.8");
        assertEquals("FAIL", press("AY5", R.id.btn_fail));
    }

    @Test
    public void magneticSelfTestFails() throws Exception {
        System.setProperty("features", "android.hardware.sensor.compass");
        addSensor(Sensor.TYPE_ACCELEROMETER, "0,0,9.8");
        assertEquals("FAIL", press("AZ1", R.id.btn_fail));
    }

    @Test
    public void gestureIsNotSupportedWithoutItsSensor() throws Exception {
        // No feature is set at all, so BB0 finds no sensor.
        assertEquals("NOT_SUPPORT", openOnly("BB0"));
    }

    @Test
    public void ambientFails() throws Exception {
        System.setProperty("features", "android.hardware.sensor.light");
        addSensor(Sensor.TYPE_LIGHT, "100");
        assertEquals("FAIL", press("BD0", R.id.btn_fail));
    }

    @Test
    public void ambientSubIsNotSupportedWithoutBothLightNodes() throws Exception {
        ShadowBuild.setModel(FOLDABLE);
        System.setProperty("features", "android.hardware.sensor.light");
        addSensor(Sensor.TYPE_LIGHT, "100");
        // Even with the light feature and a reading set, BD1 reports NOT_SUPPORT on the foldable
        // model.
        assertEquals("NOT_SUPPORT", openOnly("BD1"));
    }

    @Test
    public void hdmiIsSkippedWhenTheMainDisplayIsDamaged() throws Exception {
        // start takes key and value pairs; "T" for IS_MAIN_DISPLAY_DAMANGED makes BR0 skip as soon
        // as it opens.
        try (ServiceHarness h = ServiceHarness.start("IS_MAIN_DISPLAY_DAMANGED", "T")) {
            ManualUnits.open(h, "BR0");
            assertEquals("SKIP", h.verdict("BR0"));
        }
    }

    @Test
    public void irisFails() throws Exception {
        System.setProperty("features", "com.samsung.android.camera.iris");
        // With the iris feature set, CA0 opens and waits for Fail.
        assertEquals("FAIL", press("CA0", R.id.btn_fail));
    }
}
