/*
 * Runs the fold, key, port, connectivity, charging and repair manual units one DiagCode at a time
 * through a single ServiceHarness per test. The run helper sends START_DIAGNOSIS with a MANUAL
 * type, waits for the unit's screen, optionally presses a result button and reads the verdict at
 * the host. Some tests build a screen directly with Robolectric, to check that a bound service
 * gets its request or that receivers are released when the screen ends. The last two call private
 * checkSpec methods by reflection to pin the charging-current and fingerprint-calibration limits.
 * System properties, the static OTP login flag and files on disk outlive a test, hence the finally
 * blocks that reset them.
 */
package com.samsung.android.app.mobiledoctor.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.nfc.NfcAdapter;
import android.view.KeyEvent;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DiagnosticsService;
import com.samsung.android.app.mobiledoctor.GdResultCertHubBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.ServiceHarness;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.AutoUnitAnswers;

/**
 * The fold, key and port, connectivity, charging and repair manual units, each started by its
 * DiagCode from the host stand-in on the stand-in device (no fold, hinge, S Pen, UWB, NFC or
 * repair jig), its screen opened, the operator's input given where the unit asks for it, and its
 * verdict read at the host; then the limits that the charging and calibration verdicts rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualPart2UnitsTest {

    /** Starts one unit, opens its screen, presses button (0: none) and returns its verdict. */
    private static String run(ServiceHarness h, String code, int button) throws Exception {
        // The button is pressed only after awaitActivity has returned the screen. With button 0
        // the verdict is whatever the unit reports on its own.
        h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", code);
        Activity unit = h.awaitActivity();
        if (button != 0) {
            ServiceHarness.pressResult(unit, button);
        }
        return h.verdict(code);
    }

    private static void assertVerdicts(ServiceHarness h, String expected, String... codes) throws Exception {
        for (String code : codes) {
            // Each code runs in turn on the same harness; the code doubles as the assertion
            // message, so a mismatch names the unit that broke.
            assertEquals(code, expected, run(h, code, 0));
        }
    }

    @Test
    public void foldHingeAndCoverUnitsReportNotSupportedOnABarPhone() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            assertVerdicts(h, "NOT_SUPPORT", "AY1", "AY2", "AY3", "AY6", "AY7", "AY8", "AY9", "AYA", "BO0", "BO1");
        }
    }

    @Test
    public void keysVibratorLedAndPortUnits() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "AO0");
            Activity buttons = h.awaitActivity();
            // Releasing each of these six keys is what completes AO0; no result button is pressed.
            for (int key : new int[] {KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK,
                    KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
                buttons.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
            }
            assertEquals("PASS", h.verdict("AO0"));
            // Later units run on the same harness: AN0 and BR0 wait for Fail, and BJ0, BK0 and BS0
            // report N/A with no input.
            assertEquals("FAIL", run(h, "AN0", R.id.btn_fail));
            assertEquals("FAIL", run(h, "BR0", R.id.btn_fail));
            assertVerdicts(h, "N/A", "BJ0", "BK0", "BS0");
            assertVerdicts(h, "NOT_SUPPORT", "AP0", "AR3", "AR0", "AR1", "AR2", "BK1", "BL0");
        }
    }

    @Test
    public void aKeyLeftUnpressedFailsTheKeyTest() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "AO0");
            Activity buttons = h.awaitActivity();
            buttons.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            // With only MENU released, pumping 200 ms must bring no finish message for AO0, so the
            // unit is still waiting for the other keys.
            h.pump(200);
            assertNull(h.next("DIAG_MANAGER", "PROGRESS_DIAG_FINISHED", "DIAG_CODE", "AO0"));
            // The screen's own button_fail ends the key test, rather than the popup's btn_fail
            // used elsewhere.
            buttons.findViewById(R.id.button_fail).performClick();
            assertEquals("FAIL", h.verdict("AO0"));
        }
    }

    @Test
    public void otgWaitsForTheOperatorOnAUsbHost() throws Exception {
        // The USB host feature makes BS0 wait for the operator's Fail, where
        // keysVibratorLedAndPortUnits sees it report N/A.
        System.setProperty("features", "android.hardware.usb.host");
        try (ServiceHarness h = ServiceHarness.start()) {
            assertEquals("FAIL", run(h, "BS0", R.id.btn_fail));
        } finally {
            ManualUnits.clearDeviceInfo();
        }
    }

    @Test
    public void connectivityAndTelephonyUnits() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "BG1");
            Activity call = h.awaitActivity();
            // Start must be clicked before the popup's Pass is pressed.
            call.findViewById(R.id.btn_start).performClick();
            ServiceHarness.pressResult(call, R.id.btn_pass);
            assertEquals("PASS", h.verdict("BG1"));
            assertVerdicts(h, "NOT_SUPPORT", "AGR", "AGS", "AK0", "AK6", "AL0", "AM0", "BG3", "BG7", "BGC");
        }
    }

    /** Fail pressed during the off/on cycle after a tag read ends its watchdog, which then reports no fail into the next run. */
    @Test
    public void nfcFailedDuringItsOnOffCycleLeavesNoFailForTheNextRun() throws Exception {
        // With the NFC feature AM0 opens its screen, whereas connectivityAndTelephonyUnits sees
        // NOT_SUPPORT without it.
        System.setProperty("features", "android.hardware.nfc");
        List<Runnable> watchdog = new ArrayList<>();
        try (ServiceHarness h = ServiceHarness.start()) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "AM0");
            Activity nfc = h.awaitActivity();
            // the tag as foreground dispatch hands it to the screen; the watchdog's ticks are kept to run below
            ShadowPausedAsyncTask.overrideExecutor(watchdog::add);
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(nfc,
                    new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
            // Restoring the executor straight after the tag keeps in watchdog only the tasks
            // queued while handling it.
            ShadowPausedAsyncTask.reset();
            ServiceHarness.pressResult(nfc, R.id.btn_fail);
            assertEquals("FAIL", h.verdict("AM0"));
            // A second AM0 run is started before the captured watchdog task runs, so any fail it
            // still reported would land on this new run.
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "AM0");
            h.awaitActivity();
            watchdog.get(0).run();
            h.pump(200);
            // No finish message for the new AM0 after 200 ms shows that the ended watchdog sent
            // nothing.
            assertNull(h.next("DIAG_MANAGER", "PROGRESS_DIAG_FINISHED", "DIAG_CODE", "AM0"));
        } finally {
            // Repeated here so the executor is restored even when an assertion above throws first.
            ShadowPausedAsyncTask.reset();
            ManualUnits.clearDeviceInfo();
        }
    }

    /** Skip pressed during the three-second wait ends the screen, and the external test is then not started. */
    @Test
    public void uwbLoopbackEndedDuringItsWaitStartsNoTest() throws Exception {
        System.setProperty("features", "samsung.hardware.uwb");
        System.setProperty("prop.ro.product_ship", "true");
        try (ServiceHarness h = ServiceHarness.start()) {
            assertEquals("SKIP", run(h, "AGS", R.id.btn_skip));
            h.openActivities();
            // Pumping 3.5 s runs past the three-second wait; the application must have started no
            // activity in that time.
            h.pump(3500);
            assertNull(shadowOf((Application) ApplicationProvider.getApplicationContext()).peekNextStartedActivity());
        } finally {
            System.clearProperty("prop.ro.product_ship");
            ManualUnits.clearDeviceInfo();
        }
    }

    @Test
    public void batteryAndChargingUnits() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            assertEquals("SKIP", run(h, "BM1", R.id.btn_skip));
            assertEquals("FAIL", run(h, "BW0", R.id.btn_fail));
            // the host counts the charging failures 1 and 3 days ago: 1 + 2 + 2 in the last 2, 7 and 30 days
            h.host.setAnswer(new AutoUnitAnswers(Map.of("CHARGING_FAILURE_DAYS", "1,3"), null));
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "BW3");
            Activity charging = h.awaitActivity();
            // Polls the chargingError_result field every 50 ms, up to 100 times (5 s at most),
            // until it leaves "NA".
            Field error = MobileDoctor_Manual_ChargingTotal.class.getDeclaredField("chargingError_result");
            for (int i = 0; i < 100 && "NA".equals(error.get(charging)); i++) {
                h.pump(50);
            }
            // The failure history grades as CHECK, yet the verdict still comes from the operator's
            // Fail.
            assertEquals("CHECK", error.get(charging));
            ServiceHarness.pressResult(charging, R.id.btn_fail);
            assertEquals("FAIL", h.verdict("BW3"));
            assertVerdicts(h, "NOT_SUPPORT", "BW1");
        }
    }

    @Test
    public void repairAndCalibrationUnitsWaitForTheLoginThenRun() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "DA0");
            // Without a login, DA0 has neither opened a screen nor finished after 500 ms; the run
            // is held.
            h.pump(500);
            assertNull(h.openActivities());
            assertNull(h.next("DIAG_MANAGER", "PROGRESS_DIAG_FINISHED", "DIAG_CODE", "DA0"));
            // what the login screen calls once the operator is verified
            ((DiagnosticsService.LocalBinder) h.service.onBind(null)).startDiagnosticsOtpVerified();
            // Only after the verified call does the held DA0 screen open.
            h.awaitActivity();
            assertEquals("NOT_SUPPORT", h.verdict("DA0"));

            assertEquals("PASS", run(h, "AF9", R.id.btn_pass));
            // The PASS of AF9 must appear in the cert hub parameters as a DisplayDefect item, its
            // quotes escaped inside a string.
            assertTrue(GdResultCertHubBuilder.buildParamData().contains("\\\"ITEM\\\":\\\"DisplayDefect\\\""));
            assertEquals("FAIL", run(h, "DA4", R.id.btn_fail));
            assertEquals("FAIL", run(h, "DAD", R.id.btn_fail));
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "DAN");
            h.awaitActivity();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("NOT_SUPPORT", h.verdict("DAN"));
            assertVerdicts(h, "NOT_SUPPORT", "DA3", "DA7", "DA8", "DA9", "DAB", "DAC", "DAE", "DAF", "DAG",
                    "DAH", "DAI", "DAJ", "DAM", "DAO", "DAY");
        } finally {
            // mIsOtpLoggedIn is static, so it is set back to false; otherwise later tests would
            // start logged in.
            Field login = DiagnosticsService.class.getDeclaredField("mIsOtpLoggedIn");
            login.setAccessible(true);
            login.set(null, false);
        }
    }

    /** The band scan screen binds the phone service, so that the start button's request reaches it. */
    @Test
    public void bandScanStartSendsItsRequestToThePhoneService() throws Exception {
        List<Message> received = new ArrayList<>();
        // Each message is copied with Message.obtain, because the looper recycles the original
        // once it has been handled.
        Messenger phone = new Messenger(new Handler(Looper.getMainLooper(), m -> received.add(Message.obtain(m))));
        ComponentName service = new ComponentName("com.sec.phone", "com.sec.phone.SecPhoneService");
        // Binding an intent for this component hands the screen the phone messenger's binder, so
        // its requests land in received.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(service), service, phone.getBinder());
        try (ServiceHarness h = ServiceHarness.start()) {
            Activity unit = Robolectric.buildActivity(MobileDoctor_Manual_Communication_BandScan.class).setup().get();
            // Idling lets the bind callback run before Start is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            unit.findViewById(R.id.btn_start).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The first request to reach the service must carry what 1101.
            assertEquals(1101, received.get(0).what);
        }
    }

    /**
     * At the end of band locking the screen reports the scan file that the modem has just written, and
     * once it is gone it holds no receiver.
     */
    @Test
    public void bandScanReportsTheFreshScanFileAndReleasesItsReceiver() throws Exception {
        // Records whether "data" already existed, so cleanup removes the directory only if this
        // test created it.
        boolean hadData = new File("data").exists();
        // A relative path, so the scan file lands under the working directory.
        File scan = new File("data/log/err/csdiag_network_scan_Info.dat");
        scan.getParentFile().mkdirs();
        Files.write(scan.toPath(), "LTE B3\n".getBytes());
        try (ServiceHarness h = ServiceHarness.start()) {
            ActivityController<MobileDoctor_Manual_Communication_BandScan> screen = Robolectric.buildActivity(MobileDoctor_Manual_Communication_BandScan.class).setup();
            MobileDoctor_Manual_Communication_BandScan unit = screen.get();
            // The end-of-band-locking broadcast makes the screen read the file; idling the main
            // looper delivers it.
            unit.sendBroadcast(new Intent("kr.co.avad.diagnostictool.action.ConnectionActivity.endofbandlocking"));
            shadowOf(Looper.getMainLooper()).idle();
            // mResult holds "pass", then "||", then the file's text with its newline kept.
            assertEquals("pass||LTE B3\n", unit.mResult);
            // After pause, stop and destroy, no registered receiver may be the screen's own
            // mReceiver.
            screen.pause().stop().destroy();
            for (ShadowApplication.Wrapper receiver : shadowOf((Application) ApplicationProvider.getApplicationContext()).getRegisteredReceivers()) {
                assertFalse(receiver.getBroadcastReceiver() == unit.mReceiver);
            }
        } finally {
            scan.delete();
            if (!hadData) {
                // rm -rf removes the whole tree that mkdirs created above.
                Runtime.getRuntime().exec(new String[] {"rm", "-rf", "data"}).waitFor();
            }
        }
    }

    /** A ToF calibration screen keeps its power receiver while it is up and releases it when it ends. */
    @Test
    public void tofCalibrationScreensReleaseThePowerReceiver() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            ShadowBuild.setModel("SM-G977N");
            ((DiagnosticsService.LocalBinder) h.service.onBind(null)).startDiagnosticsOtpVerified();
            for (String code : new String[] {"DA8", "DA9"}) {
                // Each of DA8 and DA9 opens on this model and ends with the Fail button.
                assertEquals("FAIL", run(h, code, R.id.btn_fail));
                h.openActivities();
            }
            for (ShadowApplication.Wrapper receiver : shadowOf((Application) ApplicationProvider.getApplicationContext()).getRegisteredReceivers()) {
                // Matching on the class name catches any receiver class whose name contains
                // ToF_Cal, not one instance.
                assertFalse(receiver.getBroadcastReceiver().getClass().getName().contains("ToF_Cal"));
            }
        } finally {
            Field login = DiagnosticsService.class.getDeclaredField("mIsOtpLoggedIn");
            login.setAccessible(true);
            login.set(null, false);
        }
    }

    /** On a GTS9 tablet the seamless screen shows the first step that is set and reports the second once Start applies it. */
    @Test
    public void seamlessCalOnAGts9TabletStepsFromOneToTwo() throws Exception {
        // Name and value pairs: each even index is a property name and the next entry is its
        // value, and the finally clears the same names.
        String[] device = {"floating.SEC_FLOATING_FEATURE_LCD_CONFIG_HFR_MODE", "2",
                "prop.persist.dm.passive.ambient_brightness", "251,300000", "prop.persist.dm.passive.display_brightness", "103,456"};
        for (int i = 0; i < device.length; i += 2) System.setProperty(device[i], device[i + 1]);
        ShadowBuild.setModel("SM-X710");
        try (ServiceHarness h = ServiceHarness.start()) {
            ((DiagnosticsService.LocalBinder) h.service.onBind(null)).startDiagnosticsOtpVerified();
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "DAN");
            Activity unit = h.awaitActivity();
            assertEquals("Step 1", ((TextView) unit.findViewById(R.id.textStep)).getText().toString());
            unit.findViewById(R.id.btn_start).performClick();
            // await blocks until DAN's TEST_RESULT arrives, whose STAGE must read "2" once Start
            // has applied the second step.
            assertEquals("2", h.await("DAN", "TEST_RESULT").get("STAGE"));
        } finally {
            for (int i = 0; i < device.length; i += 2) System.clearProperty(device[i]);
            Field login = DiagnosticsService.class.getDeclaredField("mIsOtpLoggedIn");
            login.setAccessible(true);
            login.set(null, false);
        }
    }

    /** Start on a ToF device whose factory camera app lacks the calibration page leaves the screen up for the verdict. */
    @Test
    public void tofCalibrationWithoutTheCameraPageWaitsForTheOperator() throws Exception {
        // checkActivities(true) makes starting an activity that no component handles throw, so the
        // camera page counts as absent.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).checkActivities(true);
        try (ServiceHarness h = ServiceHarness.start()) {
            ShadowBuild.setModel("SM-G977N");
            ((DiagnosticsService.LocalBinder) h.service.onBind(null)).startDiagnosticsOtpVerified();
            for (String code : new String[] {"DA8", "DA9"}) {
                h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", code);
                Activity unit = h.awaitActivity();
                ManualUnits.click(unit, R.id.btn_start);
                // With the camera page absent the screen stays up, so the popup's Fail can still
                // be pressed after Start.
                ServiceHarness.pressResult(unit, R.id.btn_fail);
                assertEquals(code, "FAIL", h.verdict(code));
                h.openActivities();
            }
        } finally {
            // Turned off again, since later tests expect unchecked activity starts.
            shadowOf((Application) ApplicationProvider.getApplicationContext()).checkActivities(false);
            Field login = DiagnosticsService.class.getDeclaredField("mIsOtpLoggedIn");
            login.setAccessible(true);
            login.set(null, false);
        }
    }

    /** On a listed model the operator confirms, writes the fingerprint flag and accepts the reboot. */
    @Test
    public void fingerprintFlagIsWrittenThenTheRebootPasses() throws Exception {
        // Records whether /efs already existed, so cleanup removes it only if this test created
        // it.
        boolean hadEfs = new File("/efs").exists();
        try (ServiceHarness h = ServiceHarness.start()) {
            ShadowBuild.setModel("SM-G950F");
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "DAL");
            Activity unit = h.awaitActivity();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            unit.findViewById(R.id.btn_start).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("PASS", h.verdict("DAL"));
            // The flag file must hold the single line "1".
            assertEquals("1", Utils.readOneLine("/efs/biometrics/meta/es"));
            List<Intent> sent = shadowOf((Application) ApplicationProvider.getApplicationContext()).getBroadcastIntents();
            // The last broadcast sent must carry the reboot action.
            assertEquals("android.intent.action.REBOOT", sent.get(sent.size() - 1).getAction());
        } finally {
            if (!hadEfs) {
                Runtime.getRuntime().exec(new String[] {"rm", "-rf", "/efs"}).waitFor();
            }
        }
    }

    @Test
    public void fingerprintFlagIsNaOnAModelOffItsList() throws Exception {
        // With no listed model set, DAL reports N/A on opening.
        assertEquals("N/A", ManualUnits.openOnly("DAL"));
    }

    /**
     * Sets a field by reflection and returns the same object. getDeclaredField sees only fields
     * the runtime class declares itself, so a field inherited from a superclass throws
     * NoSuchFieldException.
     */
    private static Object field(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
        return o;
    }

    @Test
    public void chargingCurrentLimits() throws Exception {
        // The activity is built but not set up, so onCreate never runs and checkSpec sees only the
        // fields set below.
        MobileDoctor_Manual_ChargingTotal unit = Robolectric.buildActivity(MobileDoctor_Manual_ChargingTotal.class).get();
        Method check = MobileDoctor_Manual_ChargingTotal.class.getDeclaredMethod("checkSpec", String.class, int.class, int.class);
        check.setAccessible(true);
        // At 50 %, under the 80 % mark below, the current is graded.
        field(unit, "mBatt_soc", 50);
        field(unit, "level", 50);
        // NORMAL returns 1 only from 651 to 2500 inclusive: 650 and 2501 both return 0.
        assertEquals(0, check.invoke(unit, "NORMAL", 650, 0));
        assertEquals(1, check.invoke(unit, "NORMAL", 651, 0));
        assertEquals(1, check.invoke(unit, "NORMAL", 2500, 0));
        assertEquals(0, check.invoke(unit, "NORMAL", 2501, 0));
        // AFC fails at 1000 and passes at 4000.
        assertEquals(0, check.invoke(unit, "AFC", 1000, 0));
        assertEquals(1, check.invoke(unit, "AFC", 4000, 0));
        assertEquals(0, check.invoke(unit, "WIRELESS", 700, 0));
        // For WPS_1 at 1600 the third argument decides: 9000 returns 1 and 6500 returns 0.
        assertEquals(1, check.invoke(unit, "WPS_1", 1600, 9000));
        assertEquals(0, check.invoke(unit, "WPS_1", 1600, 6500));
        assertEquals(0, check.invoke(unit, "WPS_2", 2001, 8000));
        // the direct charger passes only on a PPS charging type, which the stand-in device lacks
        assertEquals(0, check.invoke(unit, "DC", 3000, 0));
        // no unknown type passes
        assertEquals(0, check.invoke(unit, "none", 3000, 0));
        // at 80 % and above the current is not graded
        field(unit, "level", 80);
        // NORMAL returns 2 even at zero current.
        assertEquals(2, check.invoke(unit, "NORMAL", 0, 0));
        // WPS_1 at 1600 with 9000 still returns 1 at this level.
        assertEquals(1, check.invoke(unit, "WPS_1", 1600, 9000));
        // A disconnect flagged during measuring turns the same reading into -3.
        field(unit, "mIsDisConDuringMeasureing", true);
        assertEquals(-3, check.invoke(unit, "WPS_1", 1600, 9000));
    }

    @Test
    public void fingerprintCalibrationFailsOnAReadingOutOfItsLimits() throws Exception {
        // onCreate never runs, so checkSpec works on mResultString alone.
        MobileDoctor_Manual_OpticalFingerPrintCal unit = Robolectric.buildActivity(MobileDoctor_Manual_OpticalFingerPrintCal.class).get();
        Method check = MobileDoctor_Manual_OpticalFingerPrintCal.class.getDeclaredMethod("checkSpec");
        check.setAccessible(true);
        // After the first line, each line reads name;low;high;value. 25.5 lies within 10 to 40 and
        // 450 within 100 to 900, and a Noise line with NA limits does not fail the check.
        field(unit, "mResultString", "Date 20261216\nSNR;10;40;25.5\nSignal;100;900;450\nNoise;NA;NA;9999");
        assertTrue((Boolean) check.invoke(unit));
        // 901 is above the Signal limit of 900.
        field(unit, "mResultString", "Date 20261216\nSNR;10;40;25.5\nSignal;100;900;901");
        assertFalse((Boolean) check.invoke(unit));
        // 9.9 is below the SNR limit of 10.
        field(unit, "mResultString", "Date 20261216\nSNR;10;40;9.9");
        assertFalse((Boolean) check.invoke(unit));
        // A line with no value fails as well.
        field(unit, "mResultString", "Date 20261216\nSNR;10;40");
        assertFalse((Boolean) check.invoke(unit));
    }
}
