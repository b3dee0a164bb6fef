package com.samsung.android.app.mobiledoctor.auto;

import static org.junit.Assert.assertEquals;

import com.samsung.android.app.mobiledoctor.AutoInputs;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A10: the water-proof unit's limit on charging while wet (from the quality data), and the reset and
 * wet-detect units on a machine with neither log.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetWaterUnitsTest {

    @After
    public void unloadQualityData() {
        AutoInputs.clearDqa();
    }

    @Test
    public void unitsGiveVerdictsFromWetChargingTimeAndTheMissingLogs() throws Exception {
        AutoInputs.dqa(AutoInputs.record("UUSB", System.currentTimeMillis(), "{\"CC_WLVTM\":\"600\"}")); // ten minutes of charging while wet
        try (ServiceHarness h = ServiceHarness.start("TARGET_KOREA", "true")) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "CC0,AA0,AA1,AA2,AHE");
            // Korea allows five minutes, elsewhere an hour.
            assertEquals("FAIL", h.verdict("CC0"));
            assertEquals("10", h.await("CC0", "TEST_RESULT").get("WLVTM"));
            assertEquals("N/A", h.verdict("AA0"));
            assertEquals("N/A", h.verdict("AA1"));
            assertEquals("N/A", h.verdict("AA2"));
            assertEquals("PASS", h.verdict("AHE"));

        }
        try (ServiceHarness h = ServiceHarness.start("TARGET_KOREA", "false")) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "CC0");
            assertEquals("PASS", h.verdict("CC0"));
        }
        // OQC outside Korea does not run them.
        try (ServiceHarness h = ServiceHarness.start("PROC_TYPE", "OQC", "TARGET_KOREA", "false")) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "CC0,AA0");
            assertEquals("NOT_SUPPORT", h.verdict("CC0"));
            assertEquals("NOT_SUPPORT", h.verdict("AA0"));
        }
    }
}
