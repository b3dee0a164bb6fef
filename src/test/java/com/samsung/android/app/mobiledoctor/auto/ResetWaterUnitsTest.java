/*
 * Tests the CC0 water-proof unit, the AA0, AA1 and AA2 reset units, and the AHE unit. Each test
 * prepares quality data or a log file, starts a ServiceHarness session with the wanted target
 * options, and runs the units in an AUTO diagnosis. It then checks each verdict and the
 * TEST_RESULT details. The @After method unloads the quality data after every test, and the file
 * tests delete their logs in finally blocks.
 */
package com.samsung.android.app.mobiledoctor.auto;

import static org.junit.Assert.assertEquals;

import com.samsung.android.app.mobiledoctor.AutoInputs;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The water-proof unit's limit on charging while wet (from the quality data), the reset and
 * wet-detect units on a machine with neither log, and the software reset unit on a reset log.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetWaterUnitsTest {

    @After
    public void unloadQualityData() {
        AutoInputs.clearDqa();
    }

    @Test
    public void unitsGiveVerdictsFromWetChargingTimeAndTheMissingLogs() throws Exception {
        // 600 seconds of charging while wet is reported as WLVTM 10 minutes.
        AutoInputs.dqa(AutoInputs.record("UUSB", System.currentTimeMillis(), "{\"CC_WLVTM\":\"600\"}")); // ten minutes of charging while wet
        try (ServiceHarness h = ServiceHarness.start("TARGET_KOREA", "true")) {
            // All five units run in one AUTO diagnosis; their verdicts are read one by one.
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "CC0,AA0,AA1,AA2,AHE");
            // Korea allows five minutes, elsewhere an hour.
            assertEquals("FAIL", h.verdict("CC0"));
            assertEquals("10", h.await("CC0", "TEST_RESULT").get("WLVTM"));
            // Without their logs the reset units give N/A, not a failure.
            assertEquals("N/A", h.verdict("AA0"));
            assertEquals("N/A", h.verdict("AA1"));
            assertEquals("N/A", h.verdict("AA2"));
            assertEquals("PASS", h.verdict("AHE"));

        }
        try (ServiceHarness h = ServiceHarness.start("TARGET_KOREA", "false")) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "CC0");
            // The same ten minutes is within the hour allowed outside Korea.
            assertEquals("PASS", h.verdict("CC0"));
        }
        // OQC outside Korea does not run them.
        try (ServiceHarness h = ServiceHarness.start("PROC_TYPE", "OQC", "TARGET_KOREA", "false")) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "CC0,AA0");
            assertEquals("NOT_SUPPORT", h.verdict("CC0"));
            assertEquals("NOT_SUPPORT", h.verdict("AA0"));
        }
    }

    @Test
    public void waterProofTimesAChargeOverTheTurnOfAMonth() throws Exception {
        File log = new File("/data/log/wet_detect.log");
        log.getParentFile().mkdirs();
        Calendar cal = Calendar.getInstance();
        // Sets the calendar to 00:20 on the first day of the month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 20);
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy/MM/dd/HH:mm", Locale.US);
        String end = stamp.format(cal.getTime());
        // Going back 25 minutes crosses into the previous month, so the charge spans a change of
        // both day and month.
        cal.add(Calendar.MINUTE, -25); // 23:55 on the last day of the month before
        String start = stamp.format(cal.getTime());
        // The charge starts at the start stamp (CD) and ends at the end stamp (CR); WD and DD
        // bracket the wet period.
        Files.write(log.toPath(), (start + " WD\n" + start + " CD\n" + end + " CR\n" + end + " DD\n").getBytes());
        try (ServiceHarness h = ServiceHarness.start("TARGET_KOREA", "false")) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "CC0");
            assertEquals("FAIL", h.verdict("CC0")); // over ten minutes
            // 25 minutes is counted across the turn of the month. Outside Korea this fails because
            // the single charge is over ten minutes.
            assertEquals("25", h.await("CC0", "TEST_RESULT").get("CHARGING_TIME"));
        } finally {
            log.delete();
        }
    }

    @Test
    public void abnormalSwResetChecksAKernelPanicOfTheLastMonth() throws Exception {
        File log = new File("/data/system/users/service/data/RR.p");
        log.getParentFile().mkdirs();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The first line holds only a time and has no type; only the second line, of type KP, is
        // reported.
        Files.write(log.toPath(), (now + "\n" + now + " KP|\n").getBytes()); // a line without a type, then a panic
        try (ServiceHarness h = ServiceHarness.start()) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "AA2");
            assertEquals("CHECK", h.verdict("AA2"));
            // The entry is type|time with the date's dashes turned into dots, ending with "&&".
            assertEquals("KP|" + now.replace('-', '.') + "&&", h.await("AA2", "TEST_RESULT").get("LOG_LIST"));
        } finally {
            // delete fails on a folder that is not empty, so the loop stops at the first parent
            // that still holds other files.
            for (File made = log; made.delete(); made = made.getParentFile()) { } // and the folders left empty
        }
    }
}
