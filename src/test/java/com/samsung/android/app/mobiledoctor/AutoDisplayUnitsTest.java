/*
 * Runs the display, touch and pen units through a ServiceHarness and checks their verdicts. Touch
 * IC results come in as quality-agent TTSP records and the device log as a logcat file. Agent
 * state is cleared around each test, and each run call gets a fresh harness whose host answers
 * with no readings.
 */
package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import host.AutoUnitAnswers;

/** The display, touch and pen units, run by the host as a session does. */
@RunWith(RobolectricTestRunner.class)
public class AutoDisplayUnitsTest {
    @Before
    @After
    public void forgetAgentRecords() {
        AutoInputs.clearDqa();
    }

    private static java.util.Map<String, String> run(String... codes) throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            h.host.setAnswer(new AutoUnitAnswers(new HashMap<>(), null));
            return AutoInputs.verdicts(h, codes);
        }
    }

    @Test
    public void everyDisplayUnitReachesItsVerdict() throws Exception {
        long now = System.currentTimeMillis();
        // A TITO value of 0201 makes CCF CHECK and 0200 makes it PASS, as
        // storedTouchResultsDecideTheTouchChecks shows.
        AutoInputs.dqa(AutoInputs.record("TTSP", now, "{\"TITO\":\"0201\"}"));
        try (ServiceHarness h = ServiceHarness.start()) {
            h.host.setAnswer(new AutoUnitAnswers(java.util.Map.of("DISPLAY_TOUCH_APPS", "org.example.game"), null));
            // The agent holds a touch IC check ending in a failure code and no TSP communication
            // error; no panel, pen or digitizer nodes on this device.
            assertEquals("{AF8=NOT_SUPPORT, AID=PASS, AIF=NOT_SUPPORT, AIJ=PASS, AIZ=PASS, AR4=NOT_SUPPORT, CCE=PASS, "
                    + "CCF=CHECK, CCN=NOT_SUPPORT, CCO=NOT_SUPPORT, ZL0=PASS, ZL1=PASS}",
                    AutoInputs.verdicts(h, "AF8", "AID", "AIF", "AIJ", "AIZ", "AR4", "CCE", "CCF", "CCN", "CCO", "ZL0", "ZL1").toString());
            assertEquals("35", h.await("AIZ", "TSP_SHORT_TYPE").get("ANDROID_VERSION"));
        }
    }

    @Test
    public void storedTouchResultsDecideTheTouchChecks() throws Exception {
        long now = System.currentTimeMillis();
        // The TCOM record is the TSP communication error, and it turns CCE from PASS into CHECK
        // alongside TITO 0201.
        AutoInputs.dqa(AutoInputs.record("TTSP", now, "{\"TITO\":\"0201\"}"), AutoInputs.record("TTSP", now, "{\"TCOM\":\"1500\"}"));
        assertEquals("{CCE=CHECK, CCF=CHECK}", run("CCE", "CCF").toString());
        // dqa clears the two earlier records, so only TITO 0200 is left and both checks pass.
        AutoInputs.dqa(AutoInputs.record("TTSP", now, "{\"TITO\":\"0200\"}"));
        assertEquals("{CCE=PASS, CCF=PASS}", run("CCE", "CCF").toString());
        AutoInputs.clearDqa();
        // With no agent records and agent support turned off, neither check has anything to judge
        // and both are N/A.
        assertEquals("{CCE=N/A, CCF=N/A}", run("CCE", "CCF").toString());
    }

    @Test
    public void touchDelayFailsWhenInputReaderWaitsForTheApp() throws Exception {
        // inputFile creates an empty temp file and points -Dlogcat at it, and AutoInputs.device
        // writes that path into the device file as a logcat line.
        File log = AutoInputs.inputFile("logcat");
        try {
            // A single threadtime line from InputDispatcher saying it waits for the app is enough
            // for AID to fail.
            Files.write(log.toPath(), "12-16 07:00:01.000  1000  1011 I InputDispatcher: Waiting for application to become ready for input\n".getBytes());
            assertEquals("{AID=FAIL}", run("AID").toString());
            // Files.write overwrites the file, so this run sees only the InputReader line, and a
            // wait logged under that tag fails too.
            Files.write(log.toPath(), "12-16 07:00:02.000  1000  1012 I InputReader: Waiting for application to become ready for input\n".getBytes());
            assertEquals("{AID=FAIL}", run("AID").toString());
        } finally {
            // Clears the property even when an assertion fails, so later tests start with no
            // device log.
            System.clearProperty("logcat");
        }
    }
}
