/*
 * Checks storage, folder, cache, sluggish-app, process and uptime units in one session, with
 * storage sizes set through ShadowStatFs and per-app stats through the shadow StorageStatsManager.
 * The storage helper re-registers the sizes and reruns AE5 for each case, so the threshold cases
 * run in turn against the same harness. Folders and cache stats are added between runs, and a
 * rerun must change the verdict. A second test installs an app after the start, so that app has no
 * storage stats.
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
import android.os.Environment;
import android.os.Process;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.AutoInputs;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import host.HostStandIn.Notification;

/** The storage, folder and cache limits, the sluggish-app exchange with the host and the uptime report. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceUnitsTest {
    /**
     * Mounts external storage, registers the sizes, runs AE5 and asserts its verdict with
     * "total/free" as the message. It returns the unit's TEST_RESULT.
     */
    private static Notification storage(ServiceHarness h, long totalMb, long freeMb, String verdict) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Blocks per MiB, so multiplying by totalMb and freeMb registers exactly that many MiB.
        int perMb = (1 << 20) / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) totalMb * perMb, (int) freeMb * perMb, (int) freeMb * perMb);
        h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "AE5");
        assertEquals(totalMb + "/" + freeMb, verdict, h.verdict("AE5"));
        return h.await("AE5", "TEST_RESULT");
    }

    /**
     * Gives an app the same number of bytes as cache and as data.
     */
    private static StorageStats stats(long cacheBytes) {
        StorageStats stats = ReflectionHelpers.callConstructor(StorageStats.class);
        ReflectionHelpers.setField(stats, "cacheBytes", cacheBytes);
        ReflectionHelpers.setField(stats, "dataBytes", cacheBytes);
        return stats;
    }

    @Test
    public void unitsGiveVerdictsFromStorageHostRepliesAndUptime() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        PackageInfo slow = new PackageInfo();
        slow.packageName = "org.example.slow";
        slow.applicationInfo = new ApplicationInfo();
        slow.applicationInfo.packageName = slow.packageName;
        slow.applicationInfo.nonLocalizedLabel = "Slow App";
        shadowOf(app.getPackageManager()).installPackage(slow);
        try (ServiceHarness h = ServiceHarness.start("IS_64BIT_PROCESS", "true")) {
            h.host.setAnswer((host, n) -> {
                // AE2 and AE9 get the same exchange. On START the host sends the slow app in
                // PACKAGE_LIST1 with an empty PACKAGE_LIST2. It sends COMPLETE only if the reply
                // carries the label "Slow App".
                boolean sluggish = n.receiver.equals("AE2") || n.receiver.equals("AE9");
                if (sluggish && n.what.equals("START")) {
                    JSONArray apps = new JSONArray().put(new JSONObject().put("DTApp",
                            new JSONObject().put("PACKAGE_NAME", "org.example.slow")).toString());
                    host.send(n.receiver, "GET_MORE_APP_INFO", new JSONObject().put("PACKAGE_LIST1", apps)
                            .put("PACKAGE_LIST2", new JSONArray()), null);
                } else if (sluggish && n.what.equals("GET_MORE_APP_INFO_RESULT") && n.get("PACKAGE_LIST").contains("Slow App")) {
                    host.send(n.receiver, "COMPLETE");
                }
            });
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "AE2,AE9,AEA");
            h.runControl("START_LOCAL_DIAGNOSIS", "DIAG_LIST", "AEB");
            assertEquals("PASS", h.verdict("AE2"));
            assertEquals("PASS", h.verdict("AE9"));
            assertEquals("PASS", h.verdict("AEB")); // a 64-bit process, as the session says
            assertEquals("PASS", h.verdict("AEA"));
            // The uptime must be three digits and then three two-digit groups, separated by
            // colons.
            assertTrue(h.await("AEA", "ELAPSED_TIME_RESULT").get("ELASPSED_TIME").matches("\\d{3}:\\d{2}:\\d{2}:\\d{2}"));

            // Over 5 GB in all, at least 500 MB must be free; below that, a tenth of the total.
            Notification result = storage(h, 16 * 1024, 256, "FAIL");
            // 16 × 1024 MB is reported as 16.00GB, and 256 MB free as 0.25GB. Below 500 MB free on
            // a total over 5 GB, AE5 fails.
            assertEquals("16.00GB", result.get("RESULT_TOTAL"));
            assertEquals("0.25GB", result.get("RESULT_FREE"));
            storage(h, 16 * 1024, 512, "PASS");
            // On 4096 MB a tenth is 409.6 MB, so 461 free passes and 307 fails.
            storage(h, 4 * 1024, 461, "PASS");
            storage(h, 4 * 1024, 307, "FAIL");

            // A folder with over 1000 subfolders asks for a check; an app caching 2 GB or more too.
            File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
            // The folder names run from d0 to d999, exactly 1000 subfolders, which is not over the
            // limit, so AE7 passes first.
            for (int i = 0; i < 1000; i++) {
                assertTrue(new File(pictures, "d" + i).mkdirs());
            }
            StorageStatsManager stats = app.getSystemService(StorageStatsManager.class);
            // The slow app caches 3 GiB, at or over the 2 GB limit, and is listed as "3.00GB".
            // Every other installed app caches 1 MiB and must stay out of the list.
            for (ApplicationInfo info : app.getPackageManager().getInstalledApplications(0)) {
                shadowOf(stats).addStorageStats(info.storageUuid, info.packageName, Process.myUserHandle(),
                        stats(info.packageName.equals("org.example.slow") ? 3L * 1024 * 1024 * 1024 : 1024 * 1024));
            }
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "AE7,AE4");
            assertEquals("PASS", h.verdict("AE7"));
            assertEquals("CHECK", h.verdict("AE4"));
            String cached = h.await("AE4", "CACHE_USAGE").get("APP_LIST");
            assertTrue(cached, cached.contains("Slow App") && cached.contains("3.00GB") && !cached.contains("1.00MB"));
            // A 1001st subfolder takes the folder over the limit, so the rerun asks for a check.
            assertTrue(new File(pictures, "d1000").mkdirs());
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "AE7");
            assertEquals("CHECK", h.verdict("AE7"));
        }
    }

    @Test
    public void installedAppsReportsWhenAnAppHasNoStorageStats() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            // The app is installed after the session started, so it has no storage stats, and AE4
            // must still give a PASS.
            AutoInputs.install("org.example.removed", "1.0"); // after the start: no storage stats
            assertEquals("PASS", AutoInputs.verdicts(h, "AE4").get("AE4"));
        }
    }
}
