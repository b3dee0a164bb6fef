package com.samsung.android.app.mobiledoctor.auto;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A10: the water-proof unit's limit on charging while wet (from the quality data), and the reset and
 * wet-detect units on a machine with neither log.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetWaterUnitsTest {

    @Test
    public void unitsGiveVerdictsFromWetChargingTimeAndTheMissingLogs() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        DqaAgent.load("UUSB", "{\"CC_WLVTM\":\"600\"}"); // ten minutes of charging while wet
        try (ServiceHarness h = ServiceHarness.start("TARGET_KOREA", "true")) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "CC0,AA0,AA1,AA2,AHE");
            // Korea allows five minutes, elsewhere an hour.
            assertEquals("FAIL", h.verdict("CC0"));
            assertEquals("10", h.await("CC0", "TEST_RESULT").get("WLVTM"));
            assertEquals("N/A", h.verdict("AA0"));
            assertEquals("N/A", h.verdict("AA1"));
            assertEquals("N/A", h.verdict("AA2"));
            assertEquals("PASS", h.verdict("AHE"));

            GdPreferences.set(app, "TARGET_KOREA", "false");
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "CC0");
            assertEquals("PASS", h.verdict("CC0"));
            // OQC outside Korea does not run them.
            GdPreferences.set(app, "PROC_TYPE", "OQC");
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "CC0,AA0");
            assertEquals("NOT_SUPPORT", h.verdict("CC0"));
            assertEquals("NOT_SUPPORT", h.verdict("AA0"));
        }
    }
}
