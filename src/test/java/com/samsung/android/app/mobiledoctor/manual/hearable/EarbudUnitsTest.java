package com.samsung.android.app.mobiledoctor.manual.hearable;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;


import com.samsung.android.app.mobiledoctor.AutoInputs;
import com.samsung.android.app.mobiledoctor.DiagnosticsService;
import com.samsung.android.app.mobiledoctor.EarbudsSessionTest;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.RingSessionTest;
import com.samsung.android.app.mobiledoctor.ServiceHarness;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_BasicTest;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_BatteryConsumptionCurrent;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_BatteryCycleCountReset;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_BluetoothSignalStrength;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_MicLoopback;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_Proximity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

import earbuds.EarbudPeer;
import host.HostStandIn.Notification;

/** Earbud units judged from what the earbud peer stand-in answers, run from the start of an earbuds session. */
@RunWith(RobolectricTestRunner.class)
public class EarbudUnitsTest {
    private static final String BUDS2 = "Galaxy Buds2 (4455)";
    private EarbudPeer mPeer;

    @After
    public void stopPeer() {
        // The stores for records and disconnections are static and would otherwise carry over into
        // the next test.
        AutoInputs.clearDqa();
        MainReportDatabaseManager.HearableBtDisconnection.clear();
        if (mPeer != null) {
            mPeer.shutdown();
        }
    }

    /** An earbuds session with the named earbuds paired and connected through the popup. */
    private ServiceHarness session(String name, boolean separateSides) throws Exception {
        // separateSides is set before the session starts, so the peer answers in that mode from
        // the very first connection.
        mPeer = EarbudsSessionTest.pair(name);
        mPeer.separateSides = separateSides;
        ServiceHarness h = ServiceHarness.start("PRODUCT_TYPE", "BUDS", "USE_VPN", "ON");
        EarbudsSessionTest.connect(h, mPeer);
        return h;
    }

    /** Queues the buds' answer to one factory command: a line for each side. */
    private void reply(String tag, String left, String right) {
        // Both sides' lines, each ending in CRLF, go in one queue entry, so a single command gets
        // both answers at once.
        mPeer.factoryReplies.add("L+" + tag + "," + left + "\r\nR+" + tag + "," + right + "\r\n");
    }

    /** Both proximity rounds, uncovered and covered: sensor on, reading, sensor off. */
    private void proximity(String left, String right, String leftCovered, String rightCovered) {
        // Each round queues three replies in the order the unit sends them: on, reading, off. The
        // reading follows the 0,0 fields.
        for (String[] reading : new String[][]{{left, right}, {leftCovered, rightCovered}}) {
            reply("PROXIMIT:0", "OK", "OK");
            reply("PROXIMIT:1", "0,0," + reading[0], "0,0," + reading[1]);
            reply("PROXIMIT:0", "OK", "OK");
        }
    }

    /** The cradle test mode, then each mic reading in the order the app asks (left, right), then the mode's end. */
    private void loopback(String... readings) {
        reply("SPKSTEST:0", "OK", "OK");
        for (int i = 0; i < readings.length; i++) {
            // Each reading is a separate entry from one side, alternating left then right, placed
            // between the mode-on and mode-off replies.
            mPeer.factoryReplies.add((i % 2 == 0 ? "L" : "R") + "+SPKSTEST:1," + readings[i] + "\r\n");
        }
        reply("SPKSTEST:0", "OK", "OK");
    }

    /** Waits until the app has handed the buds' reply of the given type to the screens the given number of times. */
    private static void awaitHanded(ServiceHarness h, String type, int times) throws Exception {
        // Counts the manager's log lines that end with the type, so waiting for 2 in the second
        // run skips the line left from the first run.
        h.until(() -> ShadowLog.getLogsForTag("GDBUDS_HearableManager").stream().filter(l -> l.msg.endsWith("msgType = " + type)).count() >= times);
    }

    /** One record of the phone's quality agent: an hour of the buds' play time and the mutes in it. */
    private static void soundMuteRecord(int playTime, int mutes) throws Exception {
        // The record carries the buds' name, the play time in STDU_I and the mute count in EVCT.
        AutoInputs.dqa(AutoInputs.record("CINF", 1733050800000L, "{\"NAME\":\"" + BUDS2 + "\",\"STDU_I\":" + playTime + ",\"EVCT\":" + mutes + "}"));
    }

    /** Presses Start on the unit's screen once it shows the given step. */
    private static void start(ServiceHarness h, Class<? extends Activity> type, int step) throws Exception {
        EarbudsSessionTest.pressStartOn(h, h.awaitScreen(type), step);
    }

    /** Waits until a view of the screen shows the text. */
    private static void awaitText(ServiceHarness h, Activity a, int id, String text) throws Exception {
        h.until(() -> text.equals(((TextView) a.findViewById(id)).getText().toString()));
        assertEquals(text, ((TextView) a.findViewById(id)).getText().toString());
    }

    @Test
    public void buds2UnitsJudgeTheValuesTheBudsSend() throws Exception {
        soundMuteRecord(4000, 1112); // 1000 mutes an hour
        try (ServiceHarness h = session(BUDS2, false)) {
            // the units run by DiagOrder: RAD, RA0, RA2, RAB, RA4, RA8
            reply("FCBTTEST:1", "-60", "-41");
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RA8,RA4,RAB,RA2,RA0,RAD");
            assertEquals("PASS", RingSessionTest.run(h, "RAD"));
            assertEquals("NOT_SUPPORT", RingSessionTest.run(h, "RA0")); // the self test is for the first Buds only
            assertEquals("PASS", RingSessionTest.run(h, "RA2"));
            assertEquals("19.0", h.await("RA2", "TEST_RESULT_INFO").get("DIFF_VALUE"));
            // Both currents pass here; in the second run 7.1 fails.
            reply("BATTTEST:1", "7.0", "6.5");
            start(h, MobileDoctor_Manual_Hearable_BatteryConsumptionCurrent.class, R.string.IDS_HEARABLE_CONSUMPTION_CURRENT_DESCRIPTION);
            assertEquals("PASS", h.verdict("RAB"));
            // Uncovered 120 and 130, then covered 1121 and 1200: the left difference of 1001
            // passes, giving the L_DIFF checked below.
            proximity("120", "130", "1121", "1200");
            // The first Start runs the uncovered round and the second the covered round.
            start(h, MobileDoctor_Manual_Hearable_Proximity.class, R.string.IDS_HEARABLE_BASIC_TEST_DESCRIPTION);
            start(h, MobileDoctor_Manual_Hearable_Proximity.class, R.string.IDS_HEARABLE_PROXIMITY_DESCRIPTION);
            assertEquals("PASS", h.verdict("RA4"));
            assertEquals("1001", h.await("RA4", "TEST_RESULT_INFO").get("L_DIFF"));
            // 1000 Hz mic 1 to 3 at their lower and upper limits, 500 and 1500 Hz at 1 and 50000
            loopback("690", "21830", "489", "15450", "1377", "43570",
                    "1", "50000", "1", "50000", "1", "50000", "1", "50000", "1", "50000", "1", "50000");
            h.awaitScreen(MobileDoctor_Manual_Hearable_MicLoopback.class);
            // Start is pressed only once the cradle mode-on reply has been handed to the screens.
            awaitHanded(h, "MIC_CRADLE_TEST_MODE_ON", 1);
            start(h, MobileDoctor_Manual_Hearable_MicLoopback.class, R.string.IDS_HEARABLE_MIC_LOOPBACK_DESCRIPTION);
            assertEquals("PASS", h.verdict("RA8"));
            assertEquals("43570", h.await("RA8", "TEST_RESULT_INFO").get("R_1000HZ_MIC3_VALUE"));
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "MANUAL");

            // each value just across its limit
            reply("FCBTTEST:1", "-40", "-60"); // 20 apart
            h.runControl("CHECK_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RA2,RAB,RA4,RA8");
            assertEquals("FAIL", RingSessionTest.run(h, "RA2"));
            Notification rssi = h.await("RA2", "TEST_RESULT_INFO");
            // Each side passes on its own, but 20 apart fails the difference, while 19 passed in
            // the first run.
            assertEquals("PASS PASS FAIL", rssi.get("L_RESULT") + " " + rssi.get("R_RESULT") + " " + rssi.get("DIFF_RESULT"));
            reply("BATTTEST:1", "6.5", "7.1");
            start(h, MobileDoctor_Manual_Hearable_BatteryConsumptionCurrent.class, R.string.IDS_HEARABLE_CONSUMPTION_CURRENT_DESCRIPTION);
            assertEquals("FAIL", h.verdict("RAB"));
            // Left covered 1120 is exactly 1000 above its uncovered reading and fails; the right
            // side is unchanged and passes.
            proximity("120", "130", "1120", "1200");
            start(h, MobileDoctor_Manual_Hearable_Proximity.class, R.string.IDS_HEARABLE_BASIC_TEST_DESCRIPTION);
            start(h, MobileDoctor_Manual_Hearable_Proximity.class, R.string.IDS_HEARABLE_PROXIMITY_DESCRIPTION);
            assertEquals("FAIL", h.verdict("RA4"));
            Notification proximity = h.await("RA4", "TEST_RESULT_INFO");
            assertEquals("FAIL PASS", proximity.get("L_RESULT") + " " + proximity.get("R_RESULT"));
            // Each changed reading sits just past a limit: 689 below 690, 43571 above 43570, 0.9
            // below 1, and 50001 above 50000.
            loopback("689", "21830", "489", "15450", "1377", "43571",
                    "1", "50000", "0.9", "50000", "1", "50000", "1", "50001", "1", "50000", "1", "50000");
            Activity mics = h.awaitScreen(MobileDoctor_Manual_Hearable_MicLoopback.class);
            awaitHanded(h, "MIC_CRADLE_TEST_MODE_ON", 2);
            start(h, MobileDoctor_Manual_Hearable_MicLoopback.class, R.string.IDS_HEARABLE_MIC_LOOPBACK_DESCRIPTION);
            // a run with a reading out of range stays open for the operator
            awaitText(h, mics, R.id.mic_3_loopback_1500hz_right, "50000");
            ServiceHarness.pressResult(mics, R.id.btn_fail);
            assertEquals("FAIL", h.verdict("RA8"));
            Notification mic = h.await("RA8", "TEST_RESULT_INFO");
            // Readings go left then right for each mic, mics 1 to 3 for each frequency, so
            // position 8 (0.9) is left 500 Hz mic 2 and position 13 (50001) is right 1500 Hz mic
            // 1.
            assertEquals("FAIL PASS FAIL FAIL FAIL PASS", mic.get("L_1000HZ_MIC1_RESULT") + " " + mic.get("R_1000HZ_MIC1_RESULT")
                    + " " + mic.get("R_1000HZ_MIC3_RESULT") + " " + mic.get("L_500HZ_MIC2_RESULT")
                    + " " + mic.get("R_1500HZ_MIC1_RESULT") + " " + mic.get("L_1500HZ_MIC3_RESULT"));
        }
    }

    @Test
    public void signalStrengthWaitsForARetryAfterNgAndGradesEachSide() throws Exception {
        try (ServiceHarness h = session(BUDS2, false)) {
            // NG makes the unit wait for Start and ask again. In the second reply -60.1 fails the
            // left side, while a gap of 10.1 still passes the difference.
            reply("FCBTTEST:1", "NG", "-50");
            reply("FCBTTEST:1", "-60.1", "-50");
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RA2");
            start(h, MobileDoctor_Manual_Hearable_BluetoothSignalStrength.class, R.string.IDS_HEARABLE_NG_DESCRIPTION);
            assertEquals("FAIL", h.verdict("RA2"));
            Notification rssi = h.await("RA2", "TEST_RESULT_INFO");
            assertEquals("FAIL PASS PASS", rssi.get("L_RESULT") + " " + rssi.get("R_RESULT") + " " + rssi.get("DIFF_RESULT"));
        }
    }

    @Test
    public void soundMuteIsNotApplicableWithoutRecords() throws Exception {
        try (ServiceHarness h = session(BUDS2, false)) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RAD");
            // With no records, the result is N/A rather than PASS.
            assertEquals("N/A", RingSessionTest.run(h, "RAD"));
        }
    }

    @Test
    public void soundMuteFailsPastAThousandMutesAnHour() throws Exception {
        soundMuteRecord(4000, 1113); // 1001 mutes an hour
        try (ServiceHarness h = session(BUDS2, false)) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RAD");
            assertEquals("FAIL", RingSessionTest.run(h, "RAD"));
            // The regex pulls the first number after MUTE_COUNT out of the history text; the raw
            // count of 1113 is reported, not the hourly figure.
            assertEquals("1113", h.await("RAD", "TEST_RESULT_INFO_DB").get("SOUND_MUTE_HISTORY").replaceAll("(?s).*MUTE_COUNT\\D*(\\d+).*", "$1"));
        }
    }

    @Test
    public void btDisconnectionSendsOneSummaryOfTheDaysDrops() throws Exception {
        String drop = "{\"LI_DEV\":\"" + BUDS2 + "\",\"LI_RSS\":-60,\"LI_RES\":";
        // Two drop records with LI_RES 0 and 2, which the summary is expected to count as one of
        // each timeout kind.
        AutoInputs.dqa(AutoInputs.record("LLDI", 1733050800000L, drop + "0}"), AutoInputs.record("LLDI", 1733050860000L, drop + "2}"));
        try (ServiceHarness h = session(BUDS2, false)) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RAC");
            assertEquals("PASS", RingSessionTest.run(h, "RAC"));
            // the one summary, sent once every record is counted
            assertEquals("1 1", h.await("RAC", "TEST_RESULT_INFO_DB").get("DISCONNECTION_HISTORY")
                    .replaceAll("(?s).*SUPER_VISION_TIMEOUT\\D*(\\d+).*LMP_TIMEOUT_LOCAL\\D*(\\d+).*", "$1 $2"));
        }
    }

    @Test
    public void soundMuteFlagsTheMutesInTheLogsPulledFromTheBuds() throws Exception {
        soundMuteRecord(4000, 0);
        try (ServiceHarness h = session("Galaxy Buds2 Pro (4455)", false)) {
            h.timeoutMs = 40000;
            // each side has one entry at its limits and one just across a limit
            mPeer.logLeft = "A2dpSink {2024-12-01 10:00:00, btAddr=AA L_rssi=-70 Delay=120 hec=5 crc=5}\n"
                    + "Sco {2024-12-01 10:30:00, lowestRssi=-70 total:499 lost:50}\n";
            // Left media (Delay 120) and right call (total 500) are expected to be flagged, while
            // left call and right media are not.
            mPeer.logRight = "A2dpSink {2024-12-01 11:00:00, btAddr=AB L_rssi=-70 Delay=119 hec=5 crc=5}\n"
                    + "Sco {2024-12-01 11:30:00, lowestRssi=-70 total:500 lost:50}\n";
            ((DiagnosticsService.LocalBinder) h.service.onBind(null)).getHearableManager().showBudsLogTraceDialog(h.main);
            Activity pull = h.awaitActivity();
            // Waits for the pull screen to finish so the logs are in place before RAD starts.
            h.until(pull::isFinishing);
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RAD");
            // With zero recorded mutes, the flags from the logs alone give CHECK.
            assertEquals("CHECK", RingSessionTest.run(h, "RAD"));
            assertEquals("[LEFT_MEDIA_MUTE_RESULT_BUDS, RIGHT_CALL_MUTE_RESULT_BUDS]", String.valueOf(h.host.received().stream()
                    .filter(n -> n.what.endsWith("_MUTE_RESULT_BUDS")).map(n -> n.what).collect(Collectors.toList())));
        }
    }

    @Test
    public void firstBudsSelfTestFailsOnAnyFailedItem() throws Exception {
        try (ServiceHarness h = session("Galaxy Buds (4455)", false)) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RA0");
            start(h, MobileDoctor_Manual_Hearable_BasicTest.class, R.string.IDS_HEARABLE_BASIC_TEST_DESCRIPTION);
            assertEquals("PASS", h.verdict("RA0"));
            assertEquals("PASS", h.await("RA0", "TEST_RESULT_INFO").get("R_HALL"));
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "MANUAL");

            mPeer.selfTestFailBits = 1 << 24; // the right hall sensor
            h.runControl("CHECK_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RA0");
            start(h, MobileDoctor_Manual_Hearable_BasicTest.class, R.string.IDS_HEARABLE_BASIC_TEST_DESCRIPTION);
            assertEquals("FAIL", h.verdict("RA0"));
            assertEquals("FAIL", h.await("RA0", "TEST_RESULT_INFO").get("R_HALL"));
        }
    }

    @Test
    public void repairUnitsResetAndCalibrateTheBudsPlus() throws Exception {
        try (ServiceHarness h = session("Galaxy Buds+ (4455)", true)) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RA5,RA6");
            Activity reset = h.awaitScreen(MobileDoctor_Manual_Hearable_BatteryCycleCountReset.class);
            // Picks the left bud as the reset target before Start is pressed.
            reset.findViewById(R.id.rb_left).performClick();
            // This reply is for the proximity calibration (RA5), which runs after the reset
            // screen.
            reply("PROXIMIT:1", "OK", "OK");
            start(h, MobileDoctor_Manual_Hearable_BatteryCycleCountReset.class, R.string.IDS_HEARABLE_BATTERY_CYCLE_RESET_DESCRIPTION);
            assertEquals("PASS", h.verdict("RA6"));
            assertEquals("Left", h.await("RA6", "HEARABLE_BATTERY_CYCLE_RESET_RESULT").get("CYCLE_RESET_DEVICE"));
            // Only the left count goes back to 0; the right stays at 100.
            assertEquals("0 100", mPeer.cycleLeft + " " + mPeer.cycleRight);
            assertEquals("PASS", RingSessionTest.run(h, "RA5"));
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "MANUAL");

            // With the peer answering 1, the reset fails and the left count keeps the 300 set
            // here.
            mPeer.cycleResetReply = 1;
            mPeer.cycleLeft = 300;
            // NG on the right makes the calibration fail.
            reply("PROXIMIT:1", "OK", "NG");
            h.runControl("CHECK_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RA6,RA5");
            reset = h.awaitScreen(MobileDoctor_Manual_Hearable_BatteryCycleCountReset.class);
            reset.findViewById(R.id.rb_both).performClick();
            start(h, MobileDoctor_Manual_Hearable_BatteryCycleCountReset.class, R.string.IDS_HEARABLE_BATTERY_CYCLE_RESET_DESCRIPTION);
            assertEquals("FAIL", h.verdict("RA6"));
            assertEquals("300 100", mPeer.cycleLeft + " " + mPeer.cycleRight);
            assertEquals("FAIL", RingSessionTest.run(h, "RA5"));
        }
    }

    @Test
    public void proximityCalibrationFailsWithoutTheRightBudsLine() throws Exception {
        try (ServiceHarness h = session("Galaxy Buds+ (4455)", true)) {
            mPeer.factoryReplies.add("L+PROXIMIT:1,OK\r\nL+PROXIMIT:1,OK\r\n"); // only the left bud answers
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RA5");
            // Two left lines are not enough: each side must answer with its own line.
            assertEquals("FAIL", RingSessionTest.run(h, "RA5"));
        }
    }

    @Test
    public void statusGraphPassesOnlyWhenTheHostParsedTheLogs() throws Exception {
        try (ServiceHarness h = session(BUDS2, false)) {
            String[] answer = {"PARSING_SUCCESS"};
            // Only PARSE_DATA requests with this log prefix get an answer, taken from answer[0] so
            // that the second run can change it.
            h.host.setAnswer((host, n) -> {
                if (n.what.equals("PARSE_DATA") && n.get("LOG_FILE_PREFIX").equals("Buds2_")) {
                    host.send(n.receiver, answer[0]);
                }
            });
            // This unit is requested through LOCAL_DIAG_LIST, not DIAG_LIST.
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "LOCAL_DIAG_LIST", "RAF");
            assertEquals("PASS", RingSessionTest.run(h, "RAF"));
            assertEquals(BUDS2, h.await("RAF", "PARSE_DATA").get("MODEL_NAME"));
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "MANUAL");

            answer[0] = "PARSING_FAIL";
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "LOCAL_DIAG_LIST", "RAF");
            // A parse failure gives N/A, not FAIL.
            assertEquals("N/A", RingSessionTest.run(h, "RAF"));
        }
    }
}
