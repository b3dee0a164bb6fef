/*
 * Tests the crash, toast, boot-state, security-chip, QRNG, settings and game-booster units. Inputs
 * come from Robolectric system-property overrides, files written under the working directory,
 * setting.* system properties and shadow broadcasts. Each session runs units through the host and
 * checks their verdicts and notifications. The security-chip test plays the factory app: it waits
 * for the unit's two request broadcasts and answers them. The @After method removes the files and
 * the setting properties, so each test starts without nodes.
 */
package com.samsung.android.app.mobiledoctor.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.AutoInputs;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import host.AutoUnitAnswers;

/** Crashed apps, toasts, USB, boot and security-chip states, the QRNG and MST nodes, device settings and game booster, run from the host. */
@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsUnitsTest {
    // The unit names the node without a leading "/": on the device that is the root, here the working directory.
    private static final File QRNG = new File("sys/class/misc/qrandom/status/selftest_status");
    /**
     * An absolute path, unlike QRNG. The test writes the saved dropbox text here.
     */
    private static final File DROPBOX = new File("/data/log/dropbox.txt");
    private static final File TOASTS = new File("/data/log/err/mobiledata_blockhistory.dat");
    /**
     * Prefix shared by every extra key of the factory app's answer intent.
     */
    private static final String GRDM = "com.samsung.android.grdm.test.extra.";

    private static void write(File file, String text) throws Exception {
        // Creates the missing folders; the file's old content is replaced.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @After
    public void removeNodes() {
        QRNG.delete();
        // Tries to remove every parent up to the relative root. A folder that is not empty is left
        // in place.
        for (File dir = QRNG.getParentFile(); dir != null; dir = dir.getParentFile()) dir.delete();
        DROPBOX.delete();
        TOASTS.delete();
        // These are the settings the tests set through properties. Clearing them keeps one test's
        // game booster or timeout from reaching another.
        for (String name : new String[] {"system.screen_off_timeout", "secure.allow_more_heat_value", "secure.allow_more_heat_history"}) {
            System.clearProperty("setting." + name);
        }
    }

    @Test
    public void unitsGiveVerdictsFromNodesPropertiesAndSettings() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        ContentResolver resolver = app.getContentResolver();
        // A 60000 ms screen timeout, away from the recommended value, so CD0 reports it.
        System.setProperty("setting.system.screen_off_timeout", "60000");
        try (ServiceHarness h = ServiceHarness.start()) {
            // No HDM state, QRNG node, game booster setting, MST node or MST permission file.
            ShadowSystemProperties.override("ro.boot.hdm_status", "");
            Map<String, String> verdicts = AutoInputs.verdicts(h, "BF1", "BF2", "CD1", "BV0", "AT0", "CD0");
            assertEquals("N/A", verdicts.get("BF1"));
            assertEquals("N/A", h.await("BF1", "TEST_RESULT").get("STATE"));
            assertEquals("NOT_SUPPORT", verdicts.get("BF2"));
            assertEquals("NOT_SUPPORT", verdicts.get("CD1"));
            assertEquals("NOT_SUPPORT", verdicts.get("BV0"));
            assertEquals("PASS", verdicts.get("AT0"));
            // A setting off its recommended value is reported, and the verdict stays PASS.
            assertEquals("PASS", verdicts.get("CD0"));
            assertEquals("60000", h.await("CD0", "SETTING_OPT_INFO").get("SCREEN_OFF_TIMEOUT"));
            // The host asks CD0 to change the setting. The unit then answers with 30000, and the
            // resolver shows the setting written.
            h.host.send("CD0", "SCREEN_OFF_TIMEOUT");
            h.await("CD0", "SETTING_OPT_INFO", "SCREEN_OFF_TIMEOUT", "30000");
            assertEquals(30000L, Settings.System.getLong(resolver, "screen_off_timeout"));
        }
        // A device whose game booster allows more heat, with its history: a session of its own.
        System.setProperty("setting.secure.allow_more_heat_value", "1");
        // Each history entry is package-date-level. Level 3 is shown as ON and level 0 as OFF in
        // GAME_BOOSTER, and the unit asks for a check.
        System.setProperty("setting.secure.allow_more_heat_history", "com.example.game-20261201-3,com.example.game-20261202-0");
        try (ServiceHarness h = ServiceHarness.start()) {
            ShadowSystemProperties.override("ro.boot.hdm_status", "NONE");
            write(QRNG, "passed\n");
            Map<String, String> verdicts = AutoInputs.verdicts(h, "BF1", "BF2", "CD1");
            assertEquals("PASS", verdicts.get("BF1"));
            assertEquals("NONE", h.await("BF1", "TEST_RESULT").get("STATE"));
            assertEquals("PASS", verdicts.get("BF2"));
            assertEquals("CHECK", verdicts.get("CD1"));
            assertEquals("PASS|com.example.game 20261201-ON&com.example.game 20261202-OFF&",
                    h.await("CD1", "TEST_RESULT").get("GAME_BOOSTER"));

            // The lower-case value fails BF1, so the state must match exactly. With a QRNG status
            // of failed, BF2 asks for a check.
            ShadowSystemProperties.override("ro.boot.hdm_status", "none"); // matched exactly
            write(QRNG, "failed\n");
            verdicts = AutoInputs.verdicts(h, "BF1", "BF2");
            assertEquals("FAIL", verdicts.get("BF1"));
            assertEquals("CHECK", verdicts.get("BF2"));

            // "NA" in the node gives N/A instead of a pass or a check.
            write(QRNG, "NA\n");
            assertEquals("N/A", AutoInputs.verdicts(h, "BF2").get("BF2"));
        }
    }

    /** Answers the unit's two requests as the device's factory app does; a null answer is not sent. */
    private static void factoryAnswers(ServiceHarness h, String attackCheck, String keyCertCheck) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Waits until the unit has sent both GRDM requests, so no answer arrives before the unit
        // asks.
        h.until(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> MobileDoctor_Auto_SecurityChip.ACTION_GRDM_REQUEST.equals(i.getAction())).count() >= 2);
        String[] answers = {attackCheck, keyCertCheck};
        // Answer 1 carries the attack check and answer 2 the key certificate check. Each sets CMD
        // 0, the check number in DATA_INTEGER and the answer in DATA_STRING.
        for (int check = 1; check <= 2; check++) {
            if (answers[check - 1] != null) {
                app.sendBroadcast(new Intent(MobileDoctor_Auto_SecurityChip.ACTION_GRDM_RECEIVER).putExtra(GRDM + "CMD", 0)
                        .putExtra(GRDM + "DATA_INTEGER", check).putExtra(GRDM + "DATA_STRING", answers[check - 1]));
            }
        }
    }

    @Test
    public void securityChipFollowsTheBootStateAndTheFactoryAppsAnswers() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Columns: boot grdm status, attack-check answer, key-check answer, expected verdict. An
        // empty status means the unit sends no requests.
        String[][] cases = {
                {"normal", "OK,00,NONE", "OK", "PASS"},
                {"normal", "NG,NONE,NONE", "OK", "CHECK"},
                {"normal", "NG_ATTACKED", "OK", "FAIL"},
                {"abnormal", "OK,00,NONE", "ERROR", "FAIL"}, // a failed check outweighs a state to check
                {"normal", "OK,00,NONE", null, "FAIL"}, // no answer within 60 s
                {"", null, null, "NOT_SUPPORT"}};
        for (String[] c : cases) { // a session each: the unit keeps its checks' states for the session
            ShadowSystemProperties.override("ro.boot.grdm_status", c[0]);
            // Clears the old broadcasts so factoryAnswers counts only this session's two requests.
            shadowOf(app).clearBroadcastIntents();
            try (ServiceHarness h = ServiceHarness.start()) {
                h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "BF3");
                // With an empty status no requests come, so nothing is awaited or answered.
                if (!c[0].isEmpty()) factoryAnswers(h, c[1], c[2]);
                // When only the key check goes unanswered, the main looper is moved 61 seconds on,
                // past the unit's 60-second wait, to reach the FAIL.
                if (c[2] == null && c[1] != null) {
                    h.pump(300);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
                }
                // The message names the case, so a failing row can be told apart.
                assertEquals(c[0] + " " + c[1] + " " + c[2], c[3], h.verdict("BF3"));
            }
        }
    }

    @Test
    public void appUnitsReportCrashedAppsAndToastsOfInstalledApps() throws Exception {
        // Installed with version 1.0, which must appear as VERSION in the crash list.
        AutoInputs.install("org.example.crashy", "1.0");
        PackageInfo toaster = new PackageInfo();
        toaster.packageName = "org.example.toaster";
        toaster.applicationInfo = new ApplicationInfo();
        toaster.applicationInfo.packageName = toaster.packageName;
        toaster.applicationInfo.nonLocalizedLabel = "Toaster";
        shadowOf(ApplicationProvider.<Application>getApplicationContext().getPackageManager()).installPackage(toaster);
        // Three toasts: one from an installed app, one from a package not installed, and one whose
        // message spans two lines and is reported joined as "Over twolines".
        write(TOASTS, "2026-12-16T07:00:01 org.example.toaster 'Saved to gallery' 1\n"
                + "2026-12-16T07:00:02 org.example.gone 'Not installed' 1\n"
                + "2026-12-16T07:00:03 org.example.toaster 'Over two\nlines' 1\n");
        try (ServiceHarness h = ServiceHarness.start()) {
            // The host names the toaster as the app whose notifications are asked about.
            h.host.setAnswer(new AutoUnitAnswers(Map.of("NOTIFICATION_APPS", "org.example.toaster"), null));
            // The device user in repair mode (77): the unit reads the saved dropbox text.
            ShadowProcess.setUid(77 * 100000 + Process.myUid() % 100000);
            // The only crash entries are an ANR of a package not installed and a wtf entry of the
            // crashy app, and AC1 passes on them.
            write(DROPBOX, "2026-12-16 07:10:00 system_app_anr (text, 10 bytes)\nProcess: org.example.gone\n"
                    + "2026-12-16 07:11:00 data_app_wtf (text, 10 bytes)\nProcess: org.example.crashy\n");
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "AC1,AN1");
            assertEquals("PASS", h.verdict("AC1"));
            String toasts = h.await("AN1", "TOAST_APP").get("TOAST_INFO_LIST");
            assertTrue(toasts, toasts.contains("Toaster") && toasts.contains("Saved to gallery") && toasts.contains("Over twolines"));
            assertTrue(toasts, !toasts.contains("Not installed"));
            String named = h.await("AN1", "GET_MORE_APP_INFO_RESULT").get("PACKAGE_LIST");
            assertTrue(named, named.contains("APP_NAME\\\":\\\"Toaster"));
            assertEquals("PASS", h.verdict("AN1"));

            // The crash of org.example.crashy/u0a12 matches the installed app despite its suffix.
            // The crash of the package not installed is left out.
            write(DROPBOX, "2026-12-16 07:12:00 data_app_crash (text, 120 bytes)\nProcess: org.example.crashy/u0a12\nFlags: 0x0\n"
                    + "2026-12-16 07:13:00 data_app_crash (text, 120 bytes)\nProcess: org.example.gone\n"
                    + "2026-12-16 07:14:00 data_app_anr (text, 0 bytes)\n"); // a header that ends the text
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "AC1");
            assertEquals("CHECK", h.verdict("AC1"));
            String crashed = h.await("AC1", "AP_DEFECT_TEST_RESULT").get("APP_LIST");
            assertTrue(crashed, crashed.contains("org.example.crashy") && crashed.contains("data_app_crash"));
            // APP_LIST holds JSON strings inside JSON, so the quotes around VERSION arrive
            // escaped.
            assertTrue(crashed, crashed.contains("VERSION\\\":\\\"1.0"));
            assertTrue(crashed, !crashed.contains("org.example.gone"));
        }
    }

    @Test
    public void exceptedUnitsAndTheGlobalTargetSkipTheirTests() throws Exception {
        ShadowSystemProperties.override("ro.boot.hdm_status", "NONE");
        ShadowSystemProperties.override("ro.boot.grdm_status", "normal");
        write(QRNG, "passed\n");
        System.setProperty("setting.secure.allow_more_heat_value", "1");
        // Every unit except AN1 is excepted, while its inputs would support it.
        try (ServiceHarness h = ServiceHarness.start("TARGET_GLOBAL", "true",
                "EXCEPT_TEST_LIST", "AC1,AT0,BF1,BF2,BF3,BV0,CD0,CD1")) {
            Map<String, String> verdicts = AutoInputs.verdicts(h, "AC1", "AN1", "AT0", "BF1", "BF2", "BF3", "BV0", "CD0", "CD1");
            // Excepted units give N/A instead of running.
            for (String code : new String[] {"AC1", "AT0", "BF1", "BF3", "BV0", "CD0"}) {
                assertEquals(code, "N/A", verdicts.get(code));
            }
            // BF2 and CD1 give NOT_SUPPORT even though they are excepted and their QRNG node and
            // heat setting exist.
            assertEquals("NOT_SUPPORT", verdicts.get("BF2"));
            assertEquals("NOT_SUPPORT", verdicts.get("CD1"));
            assertEquals("NOT_SUPPORT", verdicts.get("AN1")); // not offered outside the home market
        }
    }

    @Test
    public void gameBoosterWithoutHistoryIsNa() throws Exception {
        // The heat value is set but no history exists, so CD1 gives N/A instead of PASS or CHECK.
        System.setProperty("setting.secure.allow_more_heat_value", "1"); // supported, never used
        try (ServiceHarness h = ServiceHarness.start()) {
            assertEquals("N/A", AutoInputs.verdicts(h, "CD1").get("CD1"));
        }
    }
}
