/*
 * Tests the process, memory, mobile-data, CPU and contents units. Each test sets system properties
 * and files that the harness turns into the device's running apps, weekly background data, top
 * output and content counts. It then starts a ServiceHarness session, asks AutoInputs for the
 * units' verdicts, and reads the details each unit sends to the host as notifications. Inputs
 * changed inside a session, such as the top file and the image count, change the next run's
 * verdict. The @After method clears the shared properties so no test sees another's apps.
 */
package com.samsung.android.app.mobiledoctor.auto;

import static org.junit.Assert.assertEquals;

import com.samsung.android.app.mobiledoctor.AutoInputs;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import host.HostStandIn.Notification;

/**
 * The running apps' CPU, memory and background mobile data, and the count of the user's
 * contents, from what the system gives per process, per app and per provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessUnitsTest {
    @After
    public void forgetProperties() {
        // All three keys are cleared after every test, because a later test that leaves one unset
        // must not see this test's apps, data or top output.
        System.clearProperty("running");
        System.clearProperty("mobiledata");
        System.clearProperty("top");
    }

    /** The start's -Drunning: a big app taking bigKb of memory, a small one just under 400 MB, and more apps at 1 MB each. */
    private static void running(int bigKb, int more) {
        // Sizes are in KB. 400 * 1024 = 409600 KB is reported as 400.00MB and counts as heavy.
        // 409600 - 100 = 409500 KB stays just under, so the big app is the only heavy one.
        StringBuilder running = new StringBuilder("org.example.big:" + bigKb + ",org.example.small:" + (400 * 1024 - 100));
        // Each extra app takes 1024 KB, far below the limit, so the running count is 2 + more.
        for (int i = 0; i < more; i++) running.append(",org.example.app").append(i).append(":1024");
        System.setProperty("running", running.toString());
    }

    @Test
    public void unitsGradeRunningAppsByMemoryCountAndMobileData() throws Exception {
        // The running count is 2 + 37 = 39 apps, one below the count that asks for a check.
        running(400 * 1024, 37);
        // Only the value above 140000000 is listed; the app at exactly 140000000 is not.
        System.setProperty("mobiledata", "org.example.big:140000001,org.example.small:140000000");
        try (ServiceHarness h = ServiceHarness.start()) {
            // 400 MB of memory is too much; over 140 MB of mobile data in the week too.
            assertEquals("{AE0=PASS, AE1=CHECK, AE3=PASS, AE6=CHECK}", AutoInputs.verdicts(h, "AE0", "AE1", "AE3", "AE6").toString());
            // APP_LIST is a JSON array of strings, and each string is itself a JSON object that
            // must be parsed again to reach APP_INFO.
            JSONArray heavy = new JSONArray(h.await("AE1", "MEMORY_USAGE").get("APP_LIST"));
            assertEquals(1, heavy.length());
            assertEquals("400.00MB", new JSONObject(heavy.getString(0)).getJSONObject("APP_INFO").getString("MEM_USAGE"));
            Notification running = h.await("AE3", "RUNNING_APP_TEST_RESULT");
            // The count is 39: the big app, the small app and the 37 extras.
            assertEquals("39", running.get("RESULT_APP_NUMBER"));
            JSONObject first = new JSONObject(new JSONArray(running.get("APP_INFO_LIST")).getString(0)).getJSONObject("APP_INFO");
            assertEquals("org.example.big", first.getString("PACKAGE_NAME"));
            JSONArray data = new JSONArray(h.await("AE6", "BG_USAGE").get("APP_LIST"));
            assertEquals(1, data.length());
            assertEquals("140000001", new JSONObject(data.getString(0)).getJSONObject("APP_INFO").getString("BG_DATA_USAGE"));
        }
        // Forty running apps ask for a check; below the limits the others pass.
        running(1024, 38);
        // Without the mobiledata property no app has background data, so AE6 passes.
        System.clearProperty("mobiledata");
        try (ServiceHarness h = ServiceHarness.start()) {
            assertEquals("{AE1=PASS, AE3=CHECK, AE6=PASS}", AutoInputs.verdicts(h, "AE1", "AE3", "AE6").toString());
            assertEquals("40", h.await("AE3", "RUNNING_APP_TEST_RESULT").get("RESULT_APP_NUMBER"));
        }
    }

    @Test
    public void cpuUsageAsksForACheckWhenARunningAppTakesTheCpu() throws Exception {
        File top = AutoInputs.inputFile("top");
        System.setProperty("running", "org.example.busy:2048");
        // In the format, %% yields a literal % in the header; %s is the busy app's CPU cell.
        String row = "  PID PR CPU%% S  #THR     VSS     RSS PCY UID      Name\n 4321  0 %s S    30 1834560K 123456K  fg u0_a123  org.example.busy\n";
        try (ServiceHarness h = ServiceHarness.start()) {
            // The file is written after the session starts and again before the second run, and
            // each run gives a verdict from the newest share: 85% gives CHECK, 0% gives PASS.
            Files.write(top.toPath(), String.format(row, "85%").getBytes());
            assertEquals("CHECK", AutoInputs.verdicts(h, "AE0").get("AE0"));
            Files.write(top.toPath(), String.format(row, "0%").getBytes());
            assertEquals("PASS", AutoInputs.verdicts(h, "AE0").get("AE0"));
        }
    }

    @Test
    public void contentsCountAsksForTheHeatingNoteOnAKoreanPhoneFullOfPhotos() throws Exception {
        String[] contents = {"contacts=3", "sms=2", "mms=1", "images=10000", "videos=4"};
        // Each "name=count" pair becomes the property contents.<name>, the value the unit reads
        // for that provider.
        for (String count : contents) System.setProperty("contents." + count.split("=")[0], count.split("=")[1]);
        // The package is installed with a null version, and the metadata property gives it
        // support_generative_edit=true.
        AutoInputs.install("com.sec.android.mimage.photoretouching", null);
        System.setProperty("metadata", "com.sec.android.mimage.photoretouching:support_generative_edit=true");
        try (ServiceHarness h = ServiceHarness.start("TARGET_KOREA", "true")) {
            // The host answers the unit's CHECK_HEATING_VALUE request. It reports a heat symptom
            // and a phone moved from another device, so the photo count alone decides the note.
            h.host.setAnswer((host, n) -> {
                if (n.what.equals("CHECK_HEATING_VALUE")) {
                    host.send(n.receiver, "RESULT_CHECK_VALUE", "IS_HEAT_SYMPTOM", "true", "SMART_SWITCH_USED", "true");
                }
            });
            // A phone that heats, moved with Smart Switch, with 10000 photos or more.
            assertEquals("CHECK", AutoInputs.verdicts(h, "ZL2").get("ZL2"));
            Notification counts = h.await("ZL2", "TEST_RESULT");
            assertEquals("3/2/1/10000/4", counts.get("CONTACT_CNT") + "/" + counts.get("SMS_CNT") + "/" + counts.get("MMS_CNT")
                    + "/" + counts.get("IMAGE_CNT") + "/" + counts.get("VIDEO_CNT"));
            assertEquals("10.00 MB", counts.get("IMAGE_T_SIZE"));
            assertEquals("4.00 KB", counts.get("VIDEO_T_SIZE"));
            assertEquals("true", counts.get("NEED_DISPLAY_HEATING_DESC"));

            // One image below 10000 turns the verdict to PASS and the note off within the same
            // session.
            System.setProperty("contents.images", "9999");
            assertEquals("PASS", AutoInputs.verdicts(h, "ZL2").get("ZL2"));
            assertEquals("false", h.await("ZL2", "TEST_RESULT").get("NEED_DISPLAY_HEATING_DESC"));
        } finally {
            // The finally block clears the counts even when an assertion fails, so later tests
            // start without them.
            for (String count : contents) System.clearProperty("contents." + count.split("=")[0]);
            System.clearProperty("metadata");
        }
    }
}
