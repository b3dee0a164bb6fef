package com.samsung.android.app.mobiledoctor.auto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.Debug;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.AutoInputs;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.HostStandIn.Notification;

/**
 * A09: the running apps' CPU, memory and background mobile data, and the count of the user's
 * contents, from what the system gives per process, per app and per provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessUnitsTest.ProcessMemory.class)
public class ProcessUnitsTest {
    /** Each process's memory (total PSS in KB, by pid), which Robolectric's ActivityManager does not give. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        static final Map<Integer, Integer> sPssKb = new HashMap<>();

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].otherPss = sPssKb.getOrDefault(pids[i], 0);
            }
            return infos;
        }
    }

    private final Application mApp = ApplicationProvider.getApplicationContext();
    private final List<ActivityManager.RunningAppProcessInfo> mProcesses = new ArrayList<>();

    /** A user's app, running as one process that takes pssKb of memory. */
    private int run(String packageName, int pssKb) throws Exception {
        AutoInputs.install(packageName, "1.0");
        int pid = 1000 + mProcesses.size();
        mProcesses.add(new ActivityManager.RunningAppProcessInfo(packageName, pid, new String[] {packageName}));
        shadowOf(mApp.getSystemService(ActivityManager.class)).setProcesses(mProcesses);
        ProcessMemory.sPssKb.put(pid, pssKb);
        return mApp.getPackageManager().getApplicationInfo(packageName, 0).uid;
    }

    /** The system's network stats service: each uid's mobile bytes over the last hours. */
    private static void mobileData(Map<Integer, Long> bytesByUid) {
        INetworkStatsSession session = new INetworkStatsSession.Default() {
            @Override
            public NetworkStatsHistory getHistoryForNetwork(NetworkTemplate template, int fields) {
                return history(0);
            }

            @Override
            public NetworkStatsHistory getHistoryForUid(NetworkTemplate template, int uid, int set, int tag, int fields) {
                return history(bytesByUid.getOrDefault(uid, 0L));
            }
        };
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                new INetworkStatsService.Default() {
                    @Override
                    public INetworkStatsSession openSession() {
                        return session;
                    }
                });
    }

    private static NetworkStatsHistory history(long bytes) {
        long hour = 3600 * 1000L;
        long start = (System.currentTimeMillis() / hour - 3) * hour;
        return new NetworkStatsHistory.Builder(hour, 1)
                .addEntry(new NetworkStatsHistory.Entry(start, 0, bytes / 2, 0, bytes - bytes / 2, 0, 0)).build();
    }

    @Test
    public void unitsGradeRunningAppsByMemoryCountAndMobileData() throws Exception {
        int big = run("org.example.big", 400 * 1024);
        int small = run("org.example.small", 400 * 1024 - 100);
        for (int i = 0; i < 37; i++) run("org.example.app" + i, 1024);
        Map<Integer, Long> bytes = new HashMap<>();
        bytes.put(big, 140000001L);
        bytes.put(small, 140000000L);
        mobileData(bytes);
        try (ServiceHarness h = ServiceHarness.start()) {
            // 400 MB of memory is too much; over 140 MB of mobile data in the week too.
            assertEquals("{AE0=PASS, AE1=CHECK, AE3=PASS, AE6=CHECK}", AutoInputs.verdicts(h, "AE0", "AE1", "AE3", "AE6").toString());
            JSONArray heavy = new JSONArray(h.await("AE1", "MEMORY_USAGE").get("APP_LIST"));
            assertEquals(1, heavy.length());
            assertEquals("400.00MB", new JSONObject(heavy.getString(0)).getJSONObject("APP_INFO").getString("MEM_USAGE"));
            Notification running = h.await("AE3", "RUNNING_APP_TEST_RESULT");
            assertEquals("39", running.get("RESULT_APP_NUMBER"));
            JSONObject first = new JSONObject(new JSONArray(running.get("APP_INFO_LIST")).getString(0)).getJSONObject("APP_INFO");
            assertEquals("org.example.big", first.getString("PACKAGE_NAME"));
            JSONArray data = new JSONArray(h.await("AE6", "BG_USAGE").get("APP_LIST"));
            assertEquals(1, data.length());
            assertEquals("140000001", new JSONObject(data.getString(0)).getJSONObject("APP_INFO").getString("BG_DATA_USAGE"));

            // Forty running apps ask for a check; below the limits the others pass.
            run("org.example.app37", 1024);
            ProcessMemory.sPssKb.put(1000, 1024);
            bytes.clear();
            assertEquals("{AE1=PASS, AE3=CHECK, AE6=PASS}", AutoInputs.verdicts(h, "AE1", "AE3", "AE6").toString());
            assertEquals("40", h.await("AE3", "RUNNING_APP_TEST_RESULT").get("RESULT_APP_NUMBER"));
        }
    }

    @Test
    public void contentsCountAsksForTheHeatingNoteOnAKoreanPhoneFullOfPhotos() throws Exception {
        String[] contents = {"contacts=3", "sms=2", "mms=1", "images=10000", "videos=4"};
        for (String count : contents) System.setProperty("contents." + count.split("=")[0], count.split("=")[1]);
        AutoInputs.install("com.sec.android.mimage.photoretouching", null);
        System.setProperty("metadata", "com.sec.android.mimage.photoretouching:support_generative_edit=true");
        try (ServiceHarness h = ServiceHarness.start("TARGET_KOREA", "true")) {
            h.host.setAnswer((host, n) -> {
                if (n.what.equals("CHECK_HEATING_VALUE")) {
                    host.send(n.receiver, "RESULT_CHECK_VALUE", "IS_HEAT_SYMPTOM", "true", "SMART_SWITCH_USED", "true");
                }
            });
            // A phone that heats, moved with Smart Switch, with 10000 photos or more.
            assertEquals("CHECK", AutoInputs.verdicts(h, "ZL2").get("ZL2"));
            Notification counts = h.await("ZL2", "TEST_RESULT");
            assertEquals("3/2/1/10000/4", counts.get("CONTACT_CNT") + "/" + counts.get("SMS_CNT") + "/" + counts.get("MMS_CNT")
                    + "/" + counts.get("IMAGE_CNT") + "/" + counts.get("VIDEO_CNT"));
            assertEquals("10.00 MB", counts.get("IMAGE_T_SIZE"));
            assertEquals("4.00 KB", counts.get("VIDEO_T_SIZE"));
            assertEquals("true", counts.get("NEED_DISPLAY_HEATING_DESC"));

            System.setProperty("contents.images", "9999");
            assertEquals("PASS", AutoInputs.verdicts(h, "ZL2").get("ZL2"));
            assertEquals("false", h.await("ZL2", "TEST_RESULT").get("NEED_DISPLAY_HEATING_DESC"));
        } finally {
            for (String count : contents) System.clearProperty("contents." + count.split("=")[0]);
            System.clearProperty("metadata");
        }
    }
}
