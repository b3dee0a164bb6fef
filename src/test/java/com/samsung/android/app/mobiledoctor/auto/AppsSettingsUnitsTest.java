/*
 * Runs the app-list, settings, rooting and centre-code units through ServiceHarness sessions on a
 * Robolectric device that each test prepares first. The device state comes from several places:
 * packages with cache stats in the shadow package manager, quality-agent records loaded through
 * AutoInputs.dqa, global animation scales held as "setting.global." system properties, and boot
 * properties overridden through ShadowSystemProperties. setAnswer callbacks script the host's
 * replies to what the units send, so a verdict depends on both the device state and that exchange.
 * The @After hook clears the loaded records and those properties so the next test starts without
 * them.
 */
package com.samsung.android.app.mobiledoctor.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultCertHubBuilder;
import com.samsung.android.app.mobiledoctor.AutoInputs;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import host.AutoUnitAnswers;
import host.HostStandIn.Notification;

/** Risk apps from the host's list, third-party apps, overheating apps, developer and touch settings, rooting and the centre code, run from the host. */
@RunWith(RobolectricTestRunner.class)
public class AppsSettingsUnitsTest {
    private static final String[] ANIMATION_SCALES = {"window_animation_scale", "transition_animation_scale", "animator_duration_scale"};

    /**
     * Registers the package with the shadow package manager and adds storage stats with 5L << 20 =
     * 5,242,880 bytes of cache, which AC2's app list shows as "5.00MB".
     */
    private static void install(Application app, String packageName, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // For example, "org.example.risky" (17 characters) gets uid 10017.
        info.applicationInfo.uid = 10000 + packageName.length(); // an app's uid, not a system one
        info.applicationInfo.storageUuid = StorageManager.UUID_DEFAULT;
        shadowOf(app.getPackageManager()).installPackage(info);
        // StorageStats offers no public way to build or fill one, so reflection creates it and
        // sets the field.
        StorageStats stats = ReflectionHelpers.callConstructor(StorageStats.class);
        ReflectionHelpers.setField(stats, "cacheBytes", 5L << 20);
        shadowOf(app.getSystemService(StorageStatsManager.class)).addStorageStats(StorageManager.UUID_DEFAULT, packageName,
                Process.myUserHandle(), stats);
    }

    /**
     * Each entry is a JSON string, not a nested object, so the host's list is an array of strings
     * that each wrap RiskAppFileInfo with a version range and a registration date.
     */
    private static String riskEntry(String packageName, String from, String to, String regDate) throws Exception {
        return new JSONObject().put("RiskAppFileInfo", new JSONObject().put("PackageName", packageName)
                .put("AppName", packageName).put("AppVerFrom", from).put("AppVerTo", to).put("RegDate", regDate)).toString();
    }

    /**
     * One OVHT record stamped now, with the battery average fixed at 40. An AP of 160 is 120 over
     * the battery and an AP of 130 is 90 over it, the two cases that the test's comment contrasts.
     */
    private static String overheat(String packageName, int apTemperature) throws Exception {
        return AutoInputs.record("OVHT", System.currentTimeMillis(), new JSONObject().put("OVHT_FG_PKG", packageName).put("OVHT_TOP_1", "p1").put("OVHT_TOP_2", "p2")
                .put("OVHT_TYPE_Tot", "5").put("AVG_AP", String.valueOf(apTemperature)).put("AVG_BAT", "40").toString());
    }

    @After
    public void unloadQualityData() {
        AutoInputs.clearDqa();
        for (String key : ANIMATION_SCALES) System.clearProperty("setting.global." + key);
    }

    @Test
    public void unitsGiveVerdictsFromInstalledRiskAppsSettingsAndHostReplies() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        install(app, "org.example.risky", "2.0");
        install(app, "org.example.fixed", "5.0");
        install(app, "org.example.recent", "5.0");
        // Registration time of "now", in the same format as the old entries; it makes
        // org.example.recent a lately listed app.
        String recent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Overheating while in front: the AP 120 degrees over the battery counts, 90 does not.
        AutoInputs.dqa(overheat("org.example.risky", 160), overheat("org.example.fixed", 130));
        try (ServiceHarness h = ServiceHarness.start()) { // an OQC session does not read the agent
            // AutoInputs.verdicts runs the given unit and returns its verdict keyed by code.
            assertEquals("CHECK", AutoInputs.verdicts(h, "CC7").get("CC7"));
            String overheated = h.await("CC7", "TEST_RESULT").get("LOG_LIST");
            // The overheated list must begin with the 160-degree app and its "|" separator, and
            // must not name the 130-degree one.
            assertTrue(overheated, overheated.startsWith("org.example.risky|") && !overheated.contains("org.example.fixed"));
        }
        // With all three scales at 1.0, CD2 passes on the first run, so the second run's CHECK can
        // only come from the window scale changed later.
        for (String key : ANIMATION_SCALES) System.setProperty("setting.global." + key, "1.0"); // the defaults
        try (ServiceHarness h = ServiceHarness.start("TARGET_KOREA", "true", "PROC_TYPE", "OQC")) {
            // The callback sees every notification a unit sends and replies to n.receiver, the
            // unit that sent it.
            h.host.setAnswer((host, n) -> {
                if (n.what.equals("GET_RISK_APP_LIST")) {
                    // In range; out of range and listed long ago; out of range but listed lately.
                    JSONArray list = new JSONArray().put(riskEntry("org.example.risky", "1.0", "3.0", "2000-01-01 00:00:00"))
                            .put(riskEntry("org.example.fixed", "1.0", "3.0", "2000-01-01 00:00:00"))
                            .put(riskEntry("org.example.recent", "1.0", "3.0", recent))
                            .put(riskEntry("org.example.absent", "all", "", ""));
                    host.send("RISK_APP_MANAGER", "GET_RISK_APP_LIST_COMPLETE", new JSONObject().put("RiskAppInfoList", list), null);
                } else if (n.what.equals("DIAG_START")) {
                    JSONArray apps = new JSONArray().put(new JSONObject().put("DT3rdApp",
                            new JSONObject().put("PACKAGE_NAME", "org.example.fixed")).toString());
                    // On DIAG_START the host asks for details of org.example.fixed, one of the
                    // installed packages.
                    host.send(n.receiver, "GET_MORE_APP_INFO", new JSONObject().put("PACKAGE_LIST", apps), null);
                } else if (n.what.equals("GET_MORE_APP_INFO_RESULT") && n.get("PACKAGE_LIST").contains("IS_DELETABLE_APK\\\":true")) {
                    host.send(n.receiver, "DIAG_COMPLETE");
                } else if (n.what.equals("GET_CENTER_CODE")) {
                    host.send(n.receiver, "RESULT_CENTER_CODE", "CENTER_CODE", "C123");
                }
            });
            ShadowSystemProperties.override("ro.boot.warranty_bit", "0");
            ShadowSystemProperties.override("ro.boot.flash.locked", "1");
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "AC0,AC3,CD2,CD3,BF0");
            h.runControl("START_LOCAL_DIAGNOSIS", "DIAG_LIST", "LA1,AC2,ZL4");
            assertEquals("CHECK", h.verdict("AC0"));
            assertEquals("CHECK", h.verdict("AC3"));
            String installed = h.await("RISK_APP_MANAGER", "UPDATE_INSTALLED_RISK_APP").get("InstalledRiskAppInfoList");
            assertTrue(installed, installed != null && installed.contains("org.example.risky") && installed.contains("org.example.recent"));
            assertTrue(installed, !installed.contains("org.example.fixed") && !installed.contains("org.example.absent"));
            assertEquals("PASS", h.verdict("CD2"));
            assertEquals("PASS", h.verdict("CD3"));
            assertEquals("PASS", h.verdict("ZL4"));
            assertEquals("PASS", h.verdict("BF0"));
            assertEquals("PASS", h.verdict("LA1"));
            // The centre code from the host's reply ends up stored under ASC_CODE.
            assertEquals("C123", GdPreferences.get(app, "ASC_CODE", ""));
            // Any third-party app installed asks for a check, with each app's version and cache.
            assertEquals("CHECK", h.verdict("AC2"));
            String apps = h.await("AC2", "3RD_PARTY_APP_LIST_TEST_RESULT").get("APP_LIST");
            assertTrue(apps, apps.contains("org.example.fixed") && apps.contains("5.0") && apps.contains("5.00MB"));

            Settings.Global.putFloat(app.getContentResolver(), "window_animation_scale", 0.5f); // the user, between the runs
            ShadowSystemProperties.override("ro.boot.flash.locked", "0"); // an unlocked boot loader
            Settings.Secure.putInt(app.getContentResolver(), "long_press_timeout", 1000); // the user too
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "CD2,CD3,BF0");
            assertEquals("CHECK", h.verdict("CD2"));
            assertEquals("CHECK", h.verdict("CD3"));
            // The key and value make await pick the notification carrying the setting of 1000,
            // reported as the float "1000.0".
            assertEquals("1000.0", h.await("CD3", "TOUCH_SETTINGS", "LONG_PRESS_TIMEOUT", "1000.0").get("LONG_PRESS_TIMEOUT"));
            assertEquals("FAIL", h.verdict("BF0"));
            // Filtering on FLASH_LOCKED_VALUE "0" selects the report made after the unlock.
            Notification rooting = h.await("BF0", "ROOTING_INFO", "FLASH_LOCKED_VALUE", "0");
            // The warranty bit is still 0, so that part passes even though BF0 as a whole fails.
            assertEquals("PASS", rooting.get("KNOX_WARRANTY_BIT_RESULT"));
            Notification options = h.await("CD2", "DEVELOPER_OPTIONS", "WINDOW_ANI_SCALE", "0.5");
            // Only the window scale was changed, so the animator scale keeps its 1.0 property.
            assertEquals("1.0", options.get("ANIMATOR_DURATION_SCALE"));
        }
    }

    @Test
    public void developerOptionsNeverSetAreDefaults() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) { // no animation scale stored
            // No scale property is set and nothing is stored, yet CD2 passes.
            assertEquals("PASS", AutoInputs.verdicts(h, "CD2").get("CD2"));
        }
    }

    @Test
    public void anInstalledAppListedForAllVersionsIsCountedAsARiskApp() throws Exception {
        AutoInputs.install("org.example.risky", "2.0");
        try (ServiceHarness h = ServiceHarness.start("TARGET_KOREA", "true")) { // a Korean session asks the PC
            // RISK_APPS is given as "package:all" entries. Only risky is installed, so the built
            // parameter data reports a count of 1.
            h.host.setAnswer(new AutoUnitAnswers(Map.of("RISK_APPS", "org.example.risky:all,org.example.absent:all"), null));
            assertEquals("CHECK", AutoInputs.verdicts(h, "AC0").get("AC0"));
            assertTrue(GdResultCertHubBuilder.buildParamData().contains("RiskAppList_Cnt\\\":\\\"1\\\""));
        }
    }

    @Test
    public void anInstalledAppWithoutAVersionNameLeavesTheRiskScanWhole() throws Exception {
        AutoInputs.install("org.example.plain", null);
        AutoInputs.install("org.example.risky", "2.0");
        try (ServiceHarness h = ServiceHarness.start("TARGET_KOREA", "true")) {
            // plain has no version name but is listed for the range 1.0 to 3.0. risky must still
            // appear in the list while plain stays out.
            h.host.setAnswer(new AutoUnitAnswers(Map.of("RISK_APPS", "org.example.plain:1.0:3.0,org.example.risky:all"), null));
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "AC0");
            String installed = h.await("RISK_APP_MANAGER", "UPDATE_INSTALLED_RISK_APP").get("InstalledRiskAppInfoList");
            assertTrue(installed, installed != null && installed.contains("org.example.risky") && !installed.contains("org.example.plain"));
            assertEquals("CHECK", h.verdict("AC0"));
        }
    }
}
