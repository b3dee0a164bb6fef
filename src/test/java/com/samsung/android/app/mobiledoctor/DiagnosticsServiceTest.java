/*
 * Starts the app's service through ServiceHarness for each test and plays the host's side. Control
 * commands go in through runControl, and the tests wait for the app's DIAG_MANAGER notifications
 * and read each unit's verdict. The tests cover the opening screen, the built-in link answers, the
 * device info and the unit lists. They also cover automatic and local runs, check reruns, and
 * manual screens driven by pressing their result buttons.
 */
package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import host.AutoUnitAnswers;
import host.HostStandIn;
import host.HostStandIn.Notification;

/** The session jobs, each through the app's own start as the PC host drives it. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsServiceTest {
    /**
     * The imei property is process-wide, so it is cleared after every test to keep it from
     * reaching a later start.
     */
    @After
    public void forgetImei() {
        System.clearProperty("imei");
    }

    @Test
    public void sessionStartOpensTheScreenForTheChannel() throws Exception {
        try (ServiceHarness h = ServiceHarness.start("CHANNEL_NUMBER", "2", "PRODUCT_TYPE", "BUDS")) {
            assertTrue(h.main instanceof GdMainActivity);
            // CHANNEL_NUMBER 2 is shown as Device 3, one above the number sent.
            assertEquals("Device 3", ((TextView) h.main.findViewById(R.id.device_channel_num)).getText().toString());
            assertEquals("BUDS", GdPreferences.get(h.main, "PRODUCT_TYPE", ""));
        }
    }

    @Test
    public void hostLinkAnswersTheBuiltIns() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            assertEquals("GDApp", h.host.whoAreYou());
            String uuid = h.host.getAppUUID();
            // fromString throws if the answer is not in UUID form, and the second call must give
            // the same value.
            UUID.fromString(uuid);
            assertEquals(uuid, h.host.getAppUUID());
            assertEquals(2, h.host.getAppServerChannelVersion(2));
            assertEquals("Heartbeat", h.host.heartbeat());
        }
    }

    @Test
    public void deviceIdentityReachesTheHost() throws Exception {
        System.setProperty("imei", "356938035643809");
        try (ServiceHarness h = ServiceHarness.start()) {
            JSONObject device = new JSONObject(h.deviceInfo.get("DEVICE_INFO")).getJSONObject("deviceinfo");
            assertEquals("356938035643809", device.getString("IMEI"));
            assertEquals(BuildConfig.VERSION_NAME, device.getString("APP_VERSION_NAME"));
        }
    }

    @Test
    public void unitListsAndDisabledUnitsReachTheHost() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            h.runControl("GET_DIAG_UNIT_INFO");
            // The four lists are checked by membership only, so other units on the device do not
            // break the test; ZZ7 must be in the local list and not in the normal one.
            Notification info = h.await("DIAG_MANAGER", "DIAG_UNIT_INFO");
            assertTrue(HostStandIn.list(info.get("AUTO_NORMAL_UNITS")).containsAll(Arrays.asList("ZZ0", "ZZ3", "ZZ5")));
            assertTrue(HostStandIn.list(info.get("AUTO_LOCAL_UNITS")).containsAll(Arrays.asList("ZZ7", "ZZ9", "ZZA")));
            assertTrue(HostStandIn.list(info.get("MANUAL_NORMAL_UNITS")).containsAll(Arrays.asList("ZZ1", "ZZ2", "ZZ4", "ZZ6")));
            assertTrue(HostStandIn.list(info.get("MANUAL_LOCAL_UNITS")).contains("ZZ8"));
            assertTrue(!HostStandIn.list(info.get("AUTO_NORMAL_UNITS")).contains("ZZ7"));

            h.runControl("SEND_NOT_TEST_DISABLE_RESULT");
            // The disabled list is matched on its text form, which is enough to find ZZ1 in it.
            List<String> disable = HostStandIn.list(h.await("DIAG_MANAGER", "NOT_TEST_DISABLE_RESULT")
                    .get("NOT_TEST_DISABLE_BUNDLE_LIST"));
            assertTrue(disable.toString().contains("ZZ1"));
        }
    }

    @Test
    public void autoUnitsRunAndAreChecked() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            h.echoProbes();
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "ZZ5,ZZ0");
            // The execution order keeps the order of DIAG_LIST, ZZ5 before ZZ0.
            assertEquals(Arrays.asList("ZZ5", "ZZ0"),
                    HostStandIn.list(h.await("DIAG_MANAGER", "DIAG_EXECUTION_ORDER").get("AUTO_NORMAL_ORDER")));
            // The wait for the last unit's progress, with IS_CHECKING_DIAG false, comes before
            // either verdict is read.
            h.await("DIAG_MANAGER", "PROGRESS_STATUS", "DIAG_CODE", "ZZ0", "DIAG_TYPE", "AUTO", "IS_CHECKING_DIAG", "false");
            assertEquals("N/A", h.verdict("ZZ5"));
            assertEquals("PASS", h.verdict("ZZ0"));
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "AUTO");

            h.runControl("START_LOCAL_DIAGNOSIS", "DIAG_LIST", "ZZA");
            // A local run reports under its own key, AUTO_LOCAL_ORDER, as a JSON array string.
            h.await("DIAG_MANAGER", "DIAG_EXECUTION_ORDER", "AUTO_LOCAL_ORDER", "[\"ZZA\"]");
            assertEquals("PASS", h.verdict("ZZA"));

            // CHECK_DIAGNOSIS reruns one unit, and its progress carries IS_CHECKING_DIAG true.
            h.runControl("CHECK_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "ZZ0");
            h.await("DIAG_MANAGER", "PROGRESS_STATUS", "DIAG_CODE", "ZZ0", "IS_CHECKING_DIAG", "true");
            assertEquals("PASS", h.verdict("ZZ0"));

            // The host's probe message carries bundle lists and binary frames to the app.
            h.host.setAnswer(new AutoUnitAnswers(new HashMap<>(), h.host.getAnswer()));
            h.runControl("START_LOCAL_DIAGNOSIS", "DIAG_LIST", "ZZ7");
            assertEquals("PASS", h.verdict("ZZ7"));
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "ZZ3");
            assertEquals("PASS", h.verdict("ZZ3"));
        }
    }

    @Test
    public void manualUnitsRunOneScreenAtATime() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            // The local unit ZZ8 runs before the normal ZZ1 and ZZ2, one screen after another,
            // each closed by its pass or fail button.
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "ZZ1,ZZ2", "LOCAL_DIAG_LIST", "ZZ8");
            h.await("DIAG_MANAGER", "DIAG_EXECUTION_ORDER", "MANUAL_LOCAL_ORDER", "[\"ZZ8\"]");
            h.await("DIAG_MANAGER", "PROGRESS_STATUS", "DIAG_CODE", "ZZ8", "DIAG_TYPE", "MANUAL");
            Activity unit = h.awaitActivity();
            assertEquals("ZZ8", unitCode(unit));
            ServiceHarness.pressResult(unit, R.id.btn_pass);
            assertEquals("PASS", h.verdict("ZZ8"));
            unit = h.awaitActivity();
            assertEquals("ZZ1", unitCode(unit));
            ServiceHarness.pressResult(unit, R.id.btn_fail);
            assertEquals("FAIL", h.verdict("ZZ1"));
            unit = h.awaitActivity();
            assertEquals("ZZ2", unitCode(unit));
            ServiceHarness.pressResult(unit, R.id.btn_pass);
            assertEquals("PASS", h.verdict("ZZ2"));
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "MANUAL");

            h.runControl("CHECK_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "ZZ1");
            h.await("DIAG_MANAGER", "PROGRESS_STATUS", "DIAG_CODE", "ZZ1", "IS_CHECKING_DIAG", "true");
            // In a check the unit's screen opens again, and its new pass replaces the earlier
            // FAIL.
            ServiceHarness.pressResult(h.awaitActivity(), R.id.btn_pass);
            assertEquals("PASS", h.verdict("ZZ1"));

            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "ZZ1,ZZ2");
            unit = h.awaitActivity();
            // Cancelling while ZZ1's screen is open still lets its button record PASS, and after
            // the pumps no screen is left open.
            h.runControl("CANCEL_DIAGNOSIS", "DIAG_TYPE", "MANUAL");
            h.pump(300);
            ServiceHarness.pressResult(unit, R.id.btn_pass);
            assertEquals("PASS", h.verdict("ZZ1"));
            h.pump(300);
            assertEquals(null, h.openActivities());
        }
    }

    /**
     * Reads the code from the DiagnosticsUnitAnno annotation on the activity's class; a class
     * without it makes this throw NullPointerException.
     */
    private static String unitCode(Activity unit) {
        return unit.getClass().getAnnotation(com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno.class).DiagCode();
    }
}
