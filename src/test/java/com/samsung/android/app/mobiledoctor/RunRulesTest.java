/*
 * Shows the run-control rules with the probe units ZZ0 to ZZ8 through ServiceHarness. An AUTO run
 * keeps at most three units running, and a cancel stops queued units from starting. A unit on the
 * session's except list reports N/A. Only the first result of a unit counts. A completion for a
 * code outside the run does not advance a manual run. Each test starts the session, sends control
 * commands and watches the DIAG_MANAGER messages.
 */
package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.samsung.android.app.mobiledoctor.common.Defines;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that run control rests on, shown with the probe units. */
@RunWith(RobolectricTestRunner.class)
public class RunRulesTest {

    @Test
    public void autoRunsAtMostThreeAtOnceAndCancelKeepsTheRestFromStarting() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            // ZZ0 holds its slot until the host answers; ZZ5 would finish at once.
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "ZZ0,ZZ0,ZZ0,ZZ5");
            // Three PROGRESS_STATUS messages for ZZ0 mean the three copies hold all three slots.
            for (int i = 0; i < 3; i++) {
                h.await("DIAG_MANAGER", "PROGRESS_STATUS", "DIAG_CODE", "ZZ0");
            }
            h.pump(500);
            // After 500 ms, ZZ5 has still not started, so the fourth unit waits for a free slot.
            assertNull(h.next("DIAG_MANAGER", "PROGRESS_STATUS", "DIAG_CODE", "ZZ5"));
            // The host's answer ends one ZZ0 with PASS, which frees a slot, and ZZ5 starts and
            // reports N/A.
            h.host.send("ZZ0", "NOTI_MESSAGE1", "KEY2", "auto_hello");
            assertEquals("PASS", h.verdict("ZZ0"));
            h.await("DIAG_MANAGER", "PROGRESS_STATUS", "DIAG_CODE", "ZZ5");
            assertEquals("N/A", h.verdict("ZZ5"));

            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "ZZ0,ZZ0,ZZ0,ZZ5");
            for (int i = 0; i < 3; i++) {
                h.await("DIAG_MANAGER", "PROGRESS_STATUS", "DIAG_CODE", "ZZ0");
            }
            // The cancel comes while all three slots are held and ZZ5 is still queued.
            h.runControl("CANCEL_DIAGNOSIS", "DIAG_TYPE", "AUTO");
            h.pump(300);
            // A unit already running can still finish with PASS after the cancel, but the slot it
            // frees is not given to ZZ5.
            h.host.send("ZZ0", "NOTI_MESSAGE1", "KEY2", "auto_hello");
            assertEquals("PASS", h.verdict("ZZ0"));
            h.pump(500);
            assertNull(h.next("DIAG_MANAGER", "PROGRESS_STATUS", "DIAG_CODE", "ZZ5"));
        }
    }

    @Test
    public void unitsOnTheSessionsExceptListReportNA() throws Exception {
        try (ServiceHarness h = ServiceHarness.start("EXCEPT_TEST_LIST", "ZZ3,ZZ0")) {
            h.echoProbes();
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "ZZ0");
            // ZZ0 is on the except list, so it reports N/A instead of running.
            assertEquals("N/A", h.verdict("ZZ0"));
        }
    }

    @Test
    public void theFirstResultOfAUnitWins() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "LOCAL_DIAG_LIST", "ZZ8");
            h.await("DIAG_MANAGER", "PROGRESS_STATUS", "DIAG_CODE", "ZZ8");
            Activity unit = h.awaitActivity();
            ServiceHarness.pressResult(unit, R.id.btn_pass);
            assertEquals("PASS", h.verdict("ZZ8"));
            // A second result after PASS produces no further PROGRESS_DIAG_FINISHED within 500 ms.
            ServiceHarness.pressResult(unit, R.id.btn_fail);
            h.pump(500);
            assertNull(h.next("DIAG_MANAGER", "PROGRESS_DIAG_FINISHED", "DIAG_CODE", "ZZ8"));
        }
    }

    @Test
    public void aCompletionForAnotherCodeDoesNotAdvanceTheManualRun() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "ZZ1,ZZ2");
            h.await("DIAG_MANAGER", "PROGRESS_STATUS", "DIAG_CODE", "ZZ1");
            Activity unit = h.awaitActivity();
            // ZZ6 is not in the run. Its FAIL must neither open the next screen, so openActivities
            // finds nothing, nor move the run past ZZ1.
            GdManualManager.setResultCounter("ZZ6", Defines.ResultType.FAIL, false);
            h.pump(300);
            assertNull(h.openActivities());
            ServiceHarness.pressResult(unit, R.id.btn_pass);
            // Only ZZ1's own pass moves the run on to ZZ2.
            h.await("DIAG_MANAGER", "PROGRESS_STATUS", "DIAG_CODE", "ZZ2");
        }
    }
}
