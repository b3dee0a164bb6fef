/*
 * Tests the units that read the quality agent's report. AutoInputs.dqa loads the report as
 * records, and each record holds a function name, a time and a JSON body. Some tests also write
 * the wet-detect log file. Each test loads the report before starting a ServiceHarness session,
 * then checks the verdicts and the details sent to the host. The @After method unloads the report
 * and deletes the log, so a session with no report sees the agent as missing. Storage counters are
 * checked one step below and one step above their limits, as missing keys, and with no report at
 * all.
 */
package com.samsung.android.app.mobiledoctor.auto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.AutoInputs;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import host.HostStandIn.Notification;

/**
 * Units that read the quality agent's report: UFS and SD card counters, cool-downs,
 * background battery, sluggish and low-temperature-burn apps, and the wet-charging history.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportHistoryUnitsTest {
    /**
     * Written by wetLog and deleted after every test.
     */
    private static final String WET_LOG = "/data/log/wet_detect.log";

    @After
    public void unloadReport() {
        // After clearDqa no agent exists at all, which the app units treat differently from an
        // agent with nothing reported.
        AutoInputs.clearDqa();
        new File(WET_LOG).delete();
    }

    private static String record(String function, String json) {
        // Stamps the record with the present time, so every record a test loads carries the same
        // recent time.
        return AutoInputs.record(function, System.currentTimeMillis(), json);
    }

    /** The storage units' verdicts in a session whose report holds these UFS and SD card records (null: no report). */
    private static Map<String, String> counters(String ufs, String sdcard) throws Exception {
        // The SD card record is loaded only together with the UFS one. With ufs null nothing is
        // loaded, which gives every unit NOT_SUPPORT.
        if (ufs != null) AutoInputs.dqa(record("EUFS", ufs), record("SDMC", sdcard));
        try (ServiceHarness h = ServiceHarness.start()) {
            // The map's toString lists the codes in the order asked, which the assertions compare
            // as one string.
            return AutoInputs.verdicts(h, "CC1", "CCP", "CC2", "CC3");
        }
    }

    @Test
    public void storageUnitsGradeTheirCountersFromTheReport() throws Exception {
        // Marks the device as having an SD card so the card units run instead of skipping.
        ShadowSystemProperties.override("storage.support.sdcard", "1");
        // Every counter sits one step below its limit: HWRESET 9, LINKFAIL 19, LIFEA 8, the card's
        // error counters 9, WP 0 and CDCNT 999. All four units pass.
        AutoInputs.dqa(record("EUFS", "{\"HWRESET\":\"9\",\"LINKFAIL\":\"19\",\"LIFEA\":\"8\"}"), record("SDMC",
                "{\"GE\":\"9\",\"CC\":\"9\",\"ECC\":\"9\",\"WP\":\"0\",\"OOR\":\"9\",\"CDCNT\":\"999\",\"CRC\":\"9\"}"));
        try (ServiceHarness h = ServiceHarness.start()) {
            // The SD card units read the device info that the session starts with, which finds the card.
            Map<String, String> v = AutoInputs.verdicts(h, "CC1", "CCP", "CC2", "CC3");
            assertEquals("{CC1=PASS, CCP=PASS, CC2=PASS, CC3=PASS}", v.toString());
            assertEquals("8", h.await("CCP", "TEST_RESULT").get("LIFEA"));
            Notification card = h.await("CC2", "TEST_RESULT");
            assertEquals("N/A", card.get("ERROR_CNT")); // no I/O error node on this machine
            assertEquals("999", h.await("CC3", "TEST_RESULT").get("CDCNT"));
        }

        // One step over each limit.
        assertEquals("{CC1=FAIL, CCP=FAIL, CC2=CHECK, CC3=FAIL}", counters("{\"HWRESET\":\"10\",\"LINKFAIL\":\"0\",\"LIFEA\":\"9\"}",
                "{\"GE\":\"0\",\"CC\":\"0\",\"ECC\":\"0\",\"WP\":\"1\",\"OOR\":\"0\",\"CDCNT\":\"1000\",\"CRC\":\"0\"}").toString());
        // Without LIFEA the life unit has nothing to grade.
        assertEquals("{CC1=FAIL, CCP=N/A, CC2=CHECK, CC3=FAIL}", counters("{\"HWRESET\":\"0\",\"LINKFAIL\":\"20\"}",
                "{\"GE\":\"10\",\"CC\":\"0\",\"ECC\":\"0\",\"WP\":\"0\",\"OOR\":\"0\",\"CDCNT\":\"0\",\"CRC\":\"10\"}").toString());

        // A counter the report does not hold yet: N/A; no report at all: not supported.
        assertEquals("{CC1=N/A, CCP=N/A, CC2=N/A, CC3=N/A}", counters("{\"HWRESET\":\"0\"}", "{\"CRC\":\"0\"}").toString());
        // The report loaded by the last counters call has to be removed first, or the null case
        // would still find it.
        AutoInputs.clearDqa();
        assertEquals("{CC1=NOT_SUPPORT, CCP=NOT_SUPPORT, CC2=NOT_SUPPORT, CC3=NOT_SUPPORT}", counters(null, null).toString());
    }

    private static void install(String packageName, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label is the part after the last dot, so org.example.drain shows as "drain" in the
        // lists.
        info.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
        // FLAG_SYSTEM marks the app as a system app; such apps must not appear in the units'
        // lists.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(ApplicationProvider.<Application>getApplicationContext().getPackageManager()).installPackage(info);
    }

    @Test
    public void appUnitsListTheUserAppsThatTheReportNames() throws Exception {
        install("org.example.drain", false);
        install("org.example.slow", false);
        install("org.example.warm", false);
        install("com.android.phone", true);
        // The agent exists but holds no records, so every unit passes and the lists are sent as
        // the text "null".
        AutoInputs.dqa(); // the agent, with nothing reported yet
        try (ServiceHarness h = ServiceHarness.start()) {
            assertEquals("{CC8=PASS, CC9=PASS, CCR=PASS, CCQ=PASS}", AutoInputs.verdicts(h, "CC8", "CC9", "CCR", "CCQ").toString());
            assertEquals("null", h.await("CC8", "TEST_RESULT").get("LOG_LIST"));
            assertEquals("null", h.await("CC9", "TEST_RESULT").get("LOG_LIST"));
        }
        AutoInputs.clearDqa(); // no agent
        try (ServiceHarness h = ServiceHarness.start()) {
            // Without an agent, CC8 and CC9 are not supported, while CCR and CCQ give N/A.
            assertEquals("{CC8=NOT_SUPPORT, CC9=NOT_SUPPORT, CCR=N/A, CCQ=N/A}", AutoInputs.verdicts(h, "CC8", "CC9", "CCR", "CCQ").toString());
        }

        long now = System.currentTimeMillis();
        // This format matches the time the units write into their lists, all at the same minute as
        // the records.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(now));
        // AAPP, SLUG and CMHT each get one user app that stays in the list and one entry that is
        // dropped: a system app or a package that is not installed.
        AutoInputs.dqa(AutoInputs.record("AAPP", now, "{\"PACK\":\"org.example.drain\",\"PERC\":\"12\",\"POWR\":\"340\"}"),
                AutoInputs.record("AAPP", now, "{\"PACK\":\"com.android.phone\",\"PERC\":\"30\",\"POWR\":\"900\"}"),
                AutoInputs.record("SLUG", now, "{\"TIME\":\"1\", \"PACK\":\"org.example.slow\"}"),
                AutoInputs.record("SLUG", now, "{\"TIME\":\"1\", \"PACK\":\"com.android.phone\"}"),
                AutoInputs.record("CMHT", now, "{\"TYPE\":\"1\",\"PKG\":\"org.example.warm\"}"),
                AutoInputs.record("CMHT", now, "{\"TYPE\":\"1\",\"PKG\":\"org.example.gone\"}"),
                AutoInputs.record("COOL", now, "{\"LV\":\"3\"}"), record("EUFS", "{\"HWRESET\":\"0\",\"LINKFAIL\":\"0\",\"LIFEA\":\"0\"}"));
        try (ServiceHarness h = ServiceHarness.start()) {
            assertEquals("{CC8=CHECK, CC9=CHECK, CCR=CHECK, CCQ=CHECK}", AutoInputs.verdicts(h, "CC8", "CC9", "CCR", "CCQ").toString());
            // System apps and apps no longer installed are left out.
            assertEquals("drain|" + time + "|12|340&&", h.await("CC8", "TEST_RESULT").get("LOG_LIST"));
            assertEquals("slow|" + time + "&&", h.await("CC9", "TEST_RESULT").get("LOG_LIST"));
            JSONArray burns = new JSONArray(h.await("CCR", "LOWTEMPBURN").get("LOW_TEMP_BURN_LIST"));
            assertEquals(1, burns.length());
            assertEquals("warm", new JSONObject(burns.getString(0)).getJSONObject("LOW_TEMP_BURN_INFO").getString("APP_NAME"));
            // Cool-down entries are time=level, each ending with "&".
            assertEquals(time + "=3&", h.await("CCQ", "TEST_RESULT").get("COOLDOWN_LIST"));

        }
        // OQC outside Korea does not run the report's units.
        try (ServiceHarness h = ServiceHarness.start("PROC_TYPE", "OQC", "TARGET_KOREA", "false")) {
            assertEquals("{CC1=NOT_SUPPORT, CCP=NOT_SUPPORT, CC8=NOT_SUPPORT, CC9=NOT_SUPPORT}",
                    AutoInputs.verdicts(h, "CC1", "CCP", "CC8", "CC9").toString());
        }
    }

    private static void wetLog(String... lines) throws Exception {
        // Creates /data/log if needed. Each call rewrites the whole file.
        new File(WET_LOG).getParentFile().mkdirs();
        // Every line is prefixed with today's date and a "/", so "10:00 WD" becomes a full stamp
        // for today.
        String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        try (FileWriter w = new FileWriter(WET_LOG)) {
            for (String line : lines) w.write(day + "/" + line + "\n");
        }
    }

    private static Notification waterProof(ServiceHarness h) throws Exception {
        // Runs CCZ alone in an AUTO diagnosis; its details come in the TEST_RESULT notification.
        h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "CCZ");
        assertEquals("NOT_SUPPORT", h.verdict("CCZ")); // the verdict goes to the host in the data alone
        return h.await("CCZ", "TEST_RESULT");
    }

    @Test
    public void waterProofReportSumsChargingWhileWet() throws Exception {
        // Wet at 10:00, charged from 10:01 to 10:05, dry at 10:30; two minutes of charging while wet in the report.
        wetLog("10:00 WD", "10:01 CD", "10:05 CR", "10:30 DD");
        // CC_WLVTM 120 is reported as WLVTM 2, that is 120 / 60 minutes. AICL_IS 1 with AICL_COUNT
        // 3 gives AICL_RESULT "check".
        AutoInputs.dqa(record("UUSB", "{\"CC_WLVTM\":\"120\"}"), record("BATD", "{\"AICL_IS\":\"1\",\"AICL_COUNT\":\"3\"}"));
        try (ServiceHarness h = ServiceHarness.start()) {
            Notification n = waterProof(h);
            assertEquals("1", n.get("WET_COUNT"));
            assertEquals("1", n.get("CHARGING_CNT"));
            // From 10:01 to 10:05 is 4 minutes. TEST_LIST joins today's yyyyMMdd, the start 1001,
            // "|", the minutes and "&&".
            assertEquals("4", n.get("CHARGING_TIME"));
            assertEquals("2", n.get("WLVTM"));
            assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()) + "1001|4&&", n.get("TEST_LIST"));
            assertEquals("check", n.get("AICL_RESULT"));
            assertEquals("3", n.get("AICL"));
            assertEquals("pass", n.get("SWELLING_RESULT"));
            // Outside Korea an hour is allowed, in Korea five minutes.
            assertEquals("pass", n.get("mWaterResult"));
            // A single charge of over ten minutes while wet fails anywhere.
            wetLog("10:00 WD", "10:01 CD", "10:12 CR");
            assertEquals("fail", waterProof(h).get("mWaterResult"));
        }
        wetLog("10:00 WD", "10:01 CD", "10:05 CR", "10:30 DD");
        // The same four-minute log with TARGET_KOREA true fails where it passed before.
        try (ServiceHarness h = ServiceHarness.start("TARGET_KOREA", "true")) {
            assertEquals("fail", waterProof(h).get("mWaterResult"));
        }
    }

    @Test
    public void waterProofReportSkipsALineWithoutItsType() throws Exception {
        // The bare "10:01" line has no type and is skipped, so the charge from 10:01 CD to 10:05
        // CR still sums to 4 minutes.
        wetLog("10:00 WD", "10:01", "10:01 CD", "10:05 CR", "10:30 DD");
        try (ServiceHarness h = ServiceHarness.start()) {
            Notification n = waterProof(h);
            assertEquals("4", n.get("CHARGING_TIME"));
            assertEquals("pass", n.get("mWaterResult"));
        }
    }
}
