package com.samsung.android.app.mobiledoctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.os.storage.StorageManager;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import dqagent.AgentProvider;
import host.HostStandIn;

/** What the device gives the auto units in the tests: the battery, the quality agent's records. */
public class AutoInputs {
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
     * (host.AutoUnitAnswers), -Dinstalled (comma list of package[:version], apps the user installed).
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
            String[] nameVersion = app.split(":", 2);
            if (!app.isEmpty()) install(nameVersion[0], nameVersion.length > 1 ? nameVersion[1] : null);
        }
        Map<String, String> readings = new HashMap<>();
        if (temperature != null) readings.put("FOLDING_TEMPERATURE", temperature);
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("host.")) readings.put(name.substring(5), System.getProperty(name));
        }
        return readings;
    }

    /** An app that the user installed: an app's uid. */
    public static void install(String packageName, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = 10000 + (packageName.hashCode() & 0xfff);
        shadowOf(ApplicationProvider.<Application>getApplicationContext().getPackageManager()).installPackage(info);
    }

    /**
     * The device's side that the app reads through its own code, from the start's inputs (README), which
     * a test gives as system properties too: -Dprop.NAME=value (also Robolectric's system properties),
     * -Dfeatures (comma list, also Robolectric's system features), -Dfloating.NAME=value (the vendor's
     * floating features, which the SemFloatingFeature stand-in reads), -Ddumpsys.NAME=FILE, the installed apps,
     * each on the internal volume with its storage stats (empty unless given), the quality agent with
     * the records of -Ddqa=FILE, one a line, and -Ddisplays=N built-in displays (1 unless given; a flip's
     * cover screen is the second). Writes the device file that the shell-tool stand-in
     * (stubs/shell) answers from, one per JVM.
     */
    public static void device() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        if (System.getProperty("dqa") != null) {
            PackageInfo agent = new PackageInfo();
            agent.packageName = AgentProvider.PACKAGE;
            agent.versionCode = AgentProvider.VERSION;
            shadowOf(app.getPackageManager()).installPackage(agent);
            Robolectric.setupContentProvider(AgentProvider.class, AgentProvider.AUTHORITY).mRecords
                    .addAll(Files.readAllLines(Paths.get(System.getProperty("dqa"))));
        }
        StringBuilder device = new StringBuilder();
        for (String name : new TreeSet<>(System.getProperties().stringPropertyNames())) {
            if (name.startsWith("prop.")) {
                ShadowSystemProperties.override(name.substring(5), System.getProperty(name));
                device.append("prop ").append(name.substring(5)).append('=').append(System.getProperty(name)).append('\n');
            } else if (name.startsWith("floating.")) {
                device.append("floating ").append(name.substring(9)).append('=').append(System.getProperty(name)).append('\n');
            } else if (name.startsWith("dumpsys.")) {
                device.append("dumpsys ").append(name.substring(8)).append('=')
                        .append(new File(System.getProperty(name)).getAbsolutePath()).append('\n');
            } else if (name.startsWith("sensor.")) {
                Sensor sensor = ShadowSensor.newInstance(Integer.parseInt(name.substring(7)));
                shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
                feed(app.getSystemService(SensorManager.class), sensor, System.getProperty(name).split(";"), 0);
            }
        }
        for (String feature : System.getProperty("features", "").split(",")) {
            if (feature.isEmpty()) continue;
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
            device.append("feature ").append(feature).append('\n');
        }
        int displays = Integer.parseInt(System.getProperty("displays", "1"));
        for (int i = app.getSystemService(DisplayManager.class).getDisplays().length; i < displays; i++) ShadowDisplayManager.addDisplay("");
        StorageStatsManager stats = app.getSystemService(StorageStatsManager.class);
        for (PackageInfo info : app.getPackageManager().getInstalledPackages(0)) {
            device.append("package ").append(info.packageName).append('\n');
            ApplicationInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(info.packageName).applicationInfo;
            if (installed.storageUuid == null) installed.storageUuid = StorageManager.UUID_DEFAULT;
            try {
                stats.queryStatsForPackage(installed.storageUuid, info.packageName, Process.myUserHandle());
            } catch (PackageManager.NameNotFoundException e) {
                shadowOf(stats).addStorageStats(installed.storageUuid, info.packageName, Process.myUserHandle(),
                        ReflectionHelpers.callConstructor(StorageStats.class));
            }
        }
        File file = new File(System.getenv("DEVICE_DIR"), "device." + ProcessHandle.current().pid());
        file.getParentFile().mkdirs();
        file.deleteOnExit();
        Files.write(file.toPath(), device.toString().getBytes());
    }

    /** Sends the sensor's next reading to its listeners on the main looper 50 ms from now, and so on in turn, over and over. */
    private static void feed(SensorManager sensors, Sensor sensor, String[] readings, int next) {
        String[] axes = readings[next].split(",");
        float[] values = new float[axes.length];
        for (int i = 0; i < axes.length; i++) values[i] = Float.parseFloat(axes[i]);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
            feed(sensors, sensor, readings, (next + 1) % readings.length);
        }, 50);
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
     * The quality agent with these records, on a device that supports it: the start's -Ddqa (a file of
     * the records) and -Dprop.sys.hqm.support=true, which the app reads on GRAP_DEVICE_INFO. Forgets the
     * records of an earlier session first.
     */
    public static void dqa(String... records) throws Exception {
        clearDqa();
        File file = File.createTempFile("dqa", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(records));
        System.setProperty("dqa", file.getPath());
        System.setProperty("prop.sys.hqm.support", "true");
    }

    /** Forgets the agent: its inputs, and the records that the app keeps in static fields, as a new process would. */
    public static void clearDqa() {
        System.clearProperty("dqa");
        System.clearProperty("prop.sys.hqm.support");
        MainReportDatabaseManager.param.clear();
        MainReportDatabaseManager.isSupport = false;
        MainReportDatabaseManager.HearableSoundMute.clear();
    }
}
