package com.samsung.android.app.mobiledoctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Process;
import android.os.UserManager;
import android.os.storage.StorageManager;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.HostStandIn;

/** What the device gives the auto units in the tests: the battery, the quality agent's records. */
public class AutoInputs {
    private static final List<String> sRecords = new ArrayList<>();

    /**
     * Starts the units as the host does, the local ones on their own queue, and returns each
     * verdict by DiagCode once all have reported.
     */
    public static Map<String, String> verdicts(ServiceHarness h, String... codes) throws Exception {
        h.runControl("GET_DIAG_UNIT_INFO");
        List<String> local = new ArrayList<>(HostStandIn.list(h.await("DIAG_MANAGER", "DIAG_UNIT_INFO").get("AUTO_LOCAL_UNITS")));
        List<String> normal = new ArrayList<>(Arrays.asList(codes));
        local.retainAll(normal);
        normal.removeAll(local);
        if (!normal.isEmpty()) h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", String.join(",", normal));
        if (!local.isEmpty()) h.runControl("START_LOCAL_DIAGNOSIS", "DIAG_LIST", String.join(",", local));
        Map<String, String> verdicts = new LinkedHashMap<>();
        for (String code : codes) verdicts.put(code, h.verdict(code));
        return verdicts;
    }

    /**
     * The start command's inputs: -Dbattery.level (percent), -Dbattery.health (good, overheat, dead,
     * overvoltage, failure, cold), -Dbattery.temperature (degrees C, which the PC also reads as the
     * folding temperature), -Dmodel, and -Dhost.NAME=value for the other readings of the PC
     * (host.AutoUnitAnswers), -Dinstalled (comma list of package:version, apps the user installed).
     * Sets the device's and returns the PC's.
     */
    public static Map<String, String> fromProperties() {
        String temperature = System.getProperty("battery.temperature");
        if (System.getProperty("battery.level") != null || System.getProperty("battery.health") != null || temperature != null) {
            int health = Arrays.asList("unknown", "good", "overheat", "dead", "overvoltage", "failure", "cold")
                    .indexOf(System.getProperty("battery.health", "good")) + 1;
            battery(Integer.parseInt(System.getProperty("battery.level", "80")), Math.max(health, 1),
                    (int) Math.round(Double.parseDouble(temperature == null ? "30" : temperature) * 10));
        }
        if (System.getProperty("model") != null) ShadowBuild.setModel(System.getProperty("model"));
        for (String app : System.getProperty("installed", "").split(",")) {
            if (!app.isEmpty()) install(app.split(":")[0], (app + ":").split(":")[1]);
        }
        Map<String, String> readings = new HashMap<>();
        if (temperature != null) readings.put("FOLDING_TEMPERATURE", temperature);
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("host.")) readings.put(name.substring(5), System.getProperty(name));
        }
        return readings;
    }

    /** An app that the user installed: an app's uid, on the internal volume, with its (empty) storage stats. */
    public static void install(String packageName, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = 10000 + (packageName.hashCode() & 0xfff);
        info.applicationInfo.storageUuid = StorageManager.UUID_DEFAULT;
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getSystemService(StorageStatsManager.class)).addStorageStats(StorageManager.UUID_DEFAULT, packageName,
                Process.myUserHandle(), ReflectionHelpers.callConstructor(StorageStats.class));
    }

    /** The device's current user, as Android switches to it: 77 is the one that the app takes as maintenance mode. */
    public static void user(int id) {
        UserManager users = ApplicationProvider.getApplicationContext().getSystemService(UserManager.class);
        shadowOf(users).addUser(id, "user " + id, 0);
        shadowOf(users).switchUser(id);
    }

    /** The sticky battery broadcast: level in percent, a BatteryManager health, temperature in 0.1 degrees C. */
    public static void battery(int level, int health, int temperature) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_HEALTH, health).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4000).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        ApplicationProvider.<Application>getApplicationContext().sendStickyBroadcast(intent);
    }

    /** One quality-agent record: function code, time and the JSON log, in the agent's field format. */
    public static String record(String function, long time, String json) {
        return "ftn\u0003" + function + "\u0002ts\u0003" + time + "\u0002nlg\u0003" + json;
    }

    /**
     * Installs the quality agent with these records and lets the app read them, as its DQA task
     * does at the start of a session.
     */
    public static void dqa(String... records) {
        Application app = ApplicationProvider.getApplicationContext();
        PackageInfo agent = new PackageInfo();
        agent.packageName = "com.samsung.android.dqagent";
        agent.versionCode = 1;
        shadowOf(app.getPackageManager()).installPackage(agent);
        sRecords.clear();
        for (String r : records) sRecords.add(r);
        Robolectric.setupContentProvider(Agent.class, "com.samsung.android.dqagent.csprovider");
        MainReportDatabaseManager.param.clear();
        new MainReportDatabaseManager(app).getDataDQA();
    }

    /** Forgets the agent's records, which the app keeps in static fields. */
    public static void clearDqa() {
        MainReportDatabaseManager.param.clear();
        MainReportDatabaseManager.isSupport = false;
    }

    /** The quality agent's provider: its log rows. */
    public static class Agent extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "data", "timestamp"});
            for (int i = 0; i < sRecords.size(); i++) cursor.addRow(new Object[] {i, sRecords.get(i), 0L});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
