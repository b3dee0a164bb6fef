/*
 * Tests the water-proof units DA1, DAA and BG6 through ServiceHarness sessions, and calls the leak
 * arithmetic of MobileDoctor_Manual_WaterProofTest_Barometer directly. runBarometer feeds pressure
 * readings to the barometer screen through ShadowSensorManager, one per second of looper time,
 * until the screen finishes, and returns its result code. startSelfTest adds a pressure sensor,
 * starts DA1 and presses its start button. The two end-to-end DA1 paths use different models and
 * reach different screens, the barometer screen or the Bluetooth sensor screen. The Bluetooth test
 * holds the socket's connect on a second thread, to show that picking the sensor returns before
 * the connection is made.
 */
package com.samsung.android.app.mobiledoctor.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The water-proof units and the pressure-drop rule of the barometer self test. */
@RunWith(RobolectricTestRunner.class)
public class WaterProofUnitsTest {

    /** Reference 1013 hPa, a drop to 1010, then one reading a second rising by slope hPa. */
    private static int runBarometer(Activity barometer, float slope) {
        SensorManager sm = (SensorManager) barometer.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sm);
        Sensor pressure = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // Reading 0 is the 1013 hPa reference and reading 1 the drop to 1010, both sent without
        // advancing the clock.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[] {1013f}).build());
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[] {1010f}).build());
        // i runs from 2 to 25, so at most 24 more readings are sent, up to 26 in all, each
        // followed by one second of looper time; the loop stops early once the screen finishes.
        for (int i = 2; i < 26 && !barometer.isFinishing(); i++) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure)
                    .setValues(new float[] {1010f + slope * (i - 2)}).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The screen must have finished within the 26 readings; otherwise the test fails here.
        assertTrue(barometer.isFinishing());
        // The two tests expect RESULT_OK for a pass and RESULT_CANCELED for a fail.
        return shadowOf(barometer).getResultCode();
    }

    private static void addBarometer(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Registers a pressure sensor, so getDefaultSensor(TYPE_PRESSURE) returns one.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
    }

    /** The host starts DA1 on a device with a barometer, and the operator starts its self test: returns the unit. */
    private static Activity startSelfTest(ServiceHarness h) throws Exception {
        // The sensor is added before DA1 starts.
        addBarometer(h.main);
        h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "DA1");
        Activity unit = h.awaitActivity();
        // btn_start begins the self test; the caller then awaits the screen it opens.
        unit.findViewById(R.id.btn_start).performClick();
        return unit;
    }

    @Test
    public void waterProofSelfTestOnTheBarometerPassesAndReachesTheHost() throws Exception {
        ShadowBuild.setModel("SM-N986U"); // a model of the barometer self-test list
        try (ServiceHarness h = ServiceHarness.start()) {
            startSelfTest(h);
            // The barometer screen is the activity that follows the DA1 unit.
            Activity barometer = h.awaitActivity();
            assertTrue(barometer instanceof MobileDoctor_Manual_WaterProofTest_Barometer);
            // A slow rise of 0.02 hPa a second ends with RESULT_OK.
            assertEquals(Activity.RESULT_OK, runBarometer(barometer, 0.02f));
            // As the fail test shows, openActivities returns the DA1 unit to RESUMED, and only
            // then is the verdict read.
            h.openActivities();
            assertEquals("PASS", h.verdict("DA1"));
        }
    }

    @Test
    public void iqcUnitAndXcoverUnitReportNotSupportedOnADeviceWithoutTheJig() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            // BG6 becomes NOT_SUPPORT on opening alone, while DAA, in the same session, needs the
            // operator's skip.
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "BG6");
            h.awaitActivity();
            assertEquals("NOT_SUPPORT", h.verdict("BG6"));
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "DAA");
            Activity xcover = h.awaitActivity();
            ServiceHarness.pressResult(xcover, R.id.btn_skip);
            assertEquals("SKIP", h.verdict("DAA"));
        }
    }

    /** The unit waits stopped under its barometer screen, comes back on its Fail and sends the operator's verdict. */
    @Test
    public void selfTestFailsWhenThePressureRecoversTooFast() throws Exception {
        ShadowBuild.setModel("SM-N986U");
        try (ServiceHarness h = ServiceHarness.start()) {
            Activity unit = startSelfTest(h);
            Activity barometer = h.awaitActivity();
            // While the barometer screen is on top, the DA1 unit is STOPPED.
            assertEquals(Stage.STOPPED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(unit));
            // A rise of 0.2 hPa a second is a recovery too fast to pass: the screen cancels and
            // shows FAIL in final_result.
            assertEquals(Activity.RESULT_CANCELED, runBarometer(barometer, 0.2f));
            assertEquals("FAIL", ((android.widget.TextView) barometer.findViewById(R.id.final_result)).getText().toString());
            h.openActivities();
            assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(unit));
            // The verdict comes from the operator's btn_fail on the resumed DA1 unit.
            ServiceHarness.pressResult(unit, R.id.btn_fail);
            assertEquals("FAIL", h.verdict("DA1"));
        }
    }

    /** The operator picks a paired pressure sensor that answers late: the screen waits for it off its own thread, then measures with it. */
    @Test
    public void bluetoothSensorIsConnectedWithoutBlockingTheScreen() throws Exception {
        ShadowBuild.setModel("SM-A526B"); // a model of the Bluetooth sensor list
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("P Sensor 01");
        // The named device is made the only bonded device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(null));
        // connect on this socket does not return until unblockConnect is called.
        socket.blockConnect();
        CountDownLatch picked = new CountDownLatch(1);
        AtomicBoolean screenWaited = new AtomicBoolean();
        // Waits up to 5 s for the pick to return, then releases connect. If clickOnItem had
        // blocked on connect, the latch would time out first and screenWaited would be true.
        Thread sensor = new Thread(() -> {
            try {
                screenWaited.set(!picked.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                screenWaited.set(true);
            }
            socket.unblockConnect();
        });
        try (ServiceHarness h = ServiceHarness.start()) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "DA1");
            h.awaitActivity().findViewById(R.id.btn_start).performClick();
            MobileDoctor_Manual_Waterproof_Blemlc ble = h.awaitScreen(MobileDoctor_Manual_Waterproof_Blemlc.class);
            sensor.start();
            // Picking the first item must return while connect is still held.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            picked.countDown();
            // join makes sure connect has been released before the measurement steps.
            sensor.join();
            assertFalse(screenWaited.get());
            // Waits until the screen sets bSensorCheck.
            h.until(() -> ble.bSensorCheck);
            ble.findViewById(R.id.start_button).performClick();
            // 1100 ms of looper time after start lets the first query be written to the socket.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            InputStream sent = socket.getOutputStreamSink();
            // Everything written so far must be exactly the battery query, ending in a carriage
            // return.
            byte[] query = new byte[sent.available()];
            assertEquals("AT+GETBATTERY?\r", new String(query, 0, sent.read(query)));
        }
    }

    @Test
    public void leakLimits() {
        // 26 readings, one a second as in runBarometer, with the reference at index 0 and the
        // bottom of a 10 hPa drop at index 6.
        float[] p = new float[26];
        p[0] = 1013f;
        p[6] = 1003f;
        p[15] = 1004.6f;   // 16 % of the 10 hPa drop: the large-leak limit
        p[16] = 1004.6f;
        p[25] = 1005.8f;   // 12 %: the small-leak limit
        float l = MobileDoctor_Manual_WaterProofTest_Barometer.getLLeak(p);
        float s = MobileDoctor_Manual_WaterProofTest_Barometer.getSLeak(p);
        // By the test's figures, 1004.6 is 1.6 hPa above 1003 (16 % of the drop), and 1005.8 is
        // 1.2 hPa above p[16] (12 %).
        assertEquals(16f, l, 0.01f);
        assertEquals(12f, s, 0.01f);
        // Both limits are strict: 15.99 with 11.99 passes, while 16.01 or 12.01 fails.
        assertTrue(MobileDoctor_Manual_WaterProofTest_Barometer.isPass(15.99f, 11.99f));
        assertFalse(MobileDoctor_Manual_WaterProofTest_Barometer.isPass(16.01f, 0f));
        assertFalse(MobileDoctor_Manual_WaterProofTest_Barometer.isPass(0f, 12.01f));
        // A large leak of −30 also fails, so the passing range has a lower bound as well.
        assertFalse(MobileDoctor_Manual_WaterProofTest_Barometer.isPass(-30f, 0f));
        // a drop under 2 hPa is no test: both leaks read -100 and fail
        p[6] = 1011.5f;
        assertEquals(-100f, MobileDoctor_Manual_WaterProofTest_Barometer.getLLeak(p), 0f);
        assertFalse(MobileDoctor_Manual_WaterProofTest_Barometer.isPass(
                MobileDoctor_Manual_WaterProofTest_Barometer.getLLeak(p), MobileDoctor_Manual_WaterProofTest_Barometer.getSLeak(p)));
    }
}
