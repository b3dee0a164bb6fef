package com.samsung.android.app.mobiledoctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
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

    /** An app that the user installed: an app's uid, and its icon (a plain grey square), as each app has on a phone. */
    public static void install(String packageName, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = 10000 + (packageName.hashCode() & 0xfff);
        ShadowPackageManager packages = shadowOf(ApplicationProvider.<Application>getApplicationContext().getPackageManager());
        packages.installPackage(info);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.GRAY);
        packages.setApplicationIcon(packageName, new BitmapDrawable(null, icon));
    }

    /**
     * The device's side that the app reads through its own code, from the start's inputs (README), which
     * a test gives as system properties too: -Dprop.NAME=value (also Robolectric's system properties),
     * -Dfeatures (comma list, also Robolectric's system features), -Dfloating.NAME=value (the vendor's
     * floating features, which the SemFloatingFeature stand-in reads), -Ddumpsys.NAME=FILE, -Dlogcat=FILE (the
     * device's log, in logcat's threadtime lines), -Dlogcat.crash=FILE (its crash buffer), -Dtop=FILE (the
     * snapshot that top prints), the installed apps,
     * each on the internal volume with its storage stats (empty unless given), the quality agent with
     * the records of -Ddqa=FILE, one a line, -Ddisplays=N built-in displays (1 unless given; a flip's
     * cover screen is the second), the phone's contents providers with -Dcontents.contacts, .sms, .mms,
     * .images and .videos rows (DeviceContents; none unless one is given) and -Dmetadata (comma list of
     * package:NAME=value, an installed app's metadata, true and false as booleans),
     * -Dlocation=lat,lon (the last GPS fix), the SIM and network: -Dsim.state
     * (TelephonyManager's SIM_STATE number), -Dsim.operator (MCCMNC), -Dsim.service (ServiceState's number),
     * -Dsim.smsc (the SMS centre, none unless given), -Dsim.signal (the serving cell's dBm, as LTE's RSRP and GSM's
     * RSSI, which DeviceTelephonyShadow reports to each listener of signal strengths; none unless given), -Dimei (the
     * first slot's, the primary), and the device's
     * settings, -Dsetting.system.NAME=value, -Dsetting.secure.NAME=value, -Dsetting.global.NAME=value.
     * -Drunning=package:pssKB,... runs each app (installed if not yet) as one process with that memory, beside the
     * app itself; -Dmobiledata=package:bytes,... gives each app (installed if not yet) its mobile bytes over the last
     * hours in the network stats service; -Dsensor.TYPE=x,y,z;... a sensor of that type that sends the readings in
     * turn every 50 ms, over and over. Writes the device file that the shell-tool stand-in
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
        if (System.getProperties().stringPropertyNames().stream().anyMatch(name -> name.startsWith("contents."))) {
            for (String authority : DeviceContents.AUTHORITIES) Robolectric.setupContentProvider(DeviceContents.class, authority);
        }
        for (String entry : System.getProperty("metadata", "").split(",")) {
            String[] parts = entry.split("[:=]", 3); // package, name, value
            if (entry.isEmpty()) continue;
            ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(parts[0]).applicationInfo;
            if (info.metaData == null) info.metaData = new Bundle();
            if (parts[2].equals("true") || parts[2].equals("false")) info.metaData.putBoolean(parts[1], Boolean.parseBoolean(parts[2]));
            else info.metaData.putString(parts[1], parts[2]);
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
            } else if (name.equals("logcat") || name.equals("logcat.crash") || name.equals("top")) {
                device.append(name).append('=').append(new File(System.getProperty(name)).getAbsolutePath()).append('\n');
            } else if (name.startsWith("setting.system.")) {
                Settings.System.putString(app.getContentResolver(), name.substring(15), System.getProperty(name));
            } else if (name.startsWith("setting.secure.")) {
                Settings.Secure.putString(app.getContentResolver(), name.substring(15), System.getProperty(name));
            } else if (name.startsWith("setting.global.")) {
                Settings.Global.putString(app.getContentResolver(), name.substring(15), System.getProperty(name));
            } else if (name.startsWith("sensor.")) {
                Sensor sensor = ShadowSensor.newInstance(Integer.parseInt(name.substring(7)));
                shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
                feed(app.getSystemService(SensorManager.class), sensor, System.getProperty(name).split(";"), 0);
            }
        }
        if (System.getProperty("location") != null) {
            String[] latLon = System.getProperty("location").split(",");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLon[0]));
            fix.setLongitude(Double.parseDouble(latLon[1]));
            shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        if (System.getProperty("sim.state") != null) {
            shadowOf(telephony).setSimState(Integer.parseInt(System.getProperty("sim.state")));
            shadowOf(telephony).setSimState(0, Integer.parseInt(System.getProperty("sim.state")));
        }
        if (System.getProperty("sim.operator") != null) shadowOf(telephony).setNetworkOperator(System.getProperty("sim.operator"));
        if (System.getProperty("sim.service") != null) {
            ServiceState service = new ServiceState();
            service.setState(Integer.parseInt(System.getProperty("sim.service")));
            shadowOf(telephony).setServiceState(service);
        }
        DeviceTelephonyShadow.sSignal = null;
        if (System.getProperty("sim.signal") != null) {
            int dbm = Integer.parseInt(System.getProperty("sim.signal"));
            DeviceTelephonyShadow.sSignal = new SignalStrength(new CellSignalStrengthCdma(),
                    new CellSignalStrengthGsm(dbm, CellInfo.UNAVAILABLE, CellInfo.UNAVAILABLE), new CellSignalStrengthWcdma(),
                    new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(CellInfo.UNAVAILABLE, dbm, CellInfo.UNAVAILABLE,
                    CellInfo.UNAVAILABLE, CellInfo.UNAVAILABLE, CellInfo.UNAVAILABLE, CellInfo.UNAVAILABLE), new CellSignalStrengthNr());
        }
        shadowOf(SmsManager.getDefault()).setSmscAddressPermission(true); // the device lets the app read it, as its own diagnostics app
        shadowOf(SmsManager.getDefault()).setSmscAddress(System.getProperty("sim.smsc"));
        if (System.getProperty("imei") != null) {
            shadowOf(telephony).setImei(0, System.getProperty("imei"));
            shadowOf(telephony).setPrimaryImeiSlotIndex(0);
        }
        for (String feature : System.getProperty("features", "").split(",")) {
            if (feature.isEmpty()) continue;
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
            device.append("feature ").append(feature).append('\n');
        }
        int displays = Integer.parseInt(System.getProperty("displays", "1"));
        for (int i = app.getSystemService(DisplayManager.class).getDisplays().length; i < displays; i++) ShadowDisplayManager.addDisplay("");
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), new String[] {app.getPackageName()}));
        DeviceProcessShadow.sPssKb.clear();
        for (String running : System.getProperty("running", "").split(",")) {
            if (running.isEmpty()) continue;
            String[] namePss = running.split(":");
            uid(namePss[0]);
            int pid = 1000 + processes.size();
            processes.add(new ActivityManager.RunningAppProcessInfo(namePss[0], pid, new String[] {namePss[0]}));
            DeviceProcessShadow.sPssKb.put(pid, Integer.parseInt(namePss[1]));
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(processes);
        Map<Integer, Long> mobileBytes = new HashMap<>();
        for (String data : System.getProperty("mobiledata", "").split(",")) {
            String[] nameBytes = data.split(":");
            if (!data.isEmpty()) mobileBytes.merge(uid(nameBytes[0]), Long.parseLong(nameBytes[1]), Long::sum);
        }
        INetworkStatsSession session = new INetworkStatsSession.Default() {
            @Override
            public NetworkStatsHistory getHistoryForNetwork(NetworkTemplate template, int fields) {
                return history(0);
            }

            @Override
            public NetworkStatsHistory getHistoryForUid(NetworkTemplate template, int uid, int set, int tag, int fields) {
                return history(mobileBytes.getOrDefault(uid, 0L));
            }
        };
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                new INetworkStatsService.Default() {
                    @Override
                    public INetworkStatsSession openSession() {
                        return session;
                    }
                });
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

    /** The uid of an app on the device, which is installed (with no version) if it is not yet. */
    private static int uid(String packageName) {
        try {
            return ApplicationProvider.getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            install(packageName, null);
            return uid(packageName);
        }
    }

    /** The network stats of an app or the network: these bytes, half received and half sent, in an hour of the last hours. */
    private static NetworkStatsHistory history(long bytes) {
        long hour = 3600 * 1000L;
        long start = (System.currentTimeMillis() / hour - 3) * hour;
        return new NetworkStatsHistory.Builder(hour, 1)
                .addEntry(new NetworkStatsHistory.Entry(start, 0, bytes / 2, 0, bytes - bytes / 2, 0, 0)).build();
    }

    /** Sends the sensor's next reading to its listeners on the main looper 50 ms from now, and so on in turn, over and over. */
    private static void feed(SensorManager sensors, Sensor sensor, String[] readings, int next) {
        String[] axes = readings[next].split(",");
        float[] values = new float[axes.length];
        for (int i = 0; i < axes.length; i++) values[i] = Float.parseFloat(axes[i]);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
            } catch (ConcurrentModificationException e) {
                // the shadow's listener map is not thread-safe: a unit's thread registered a listener meanwhile,
                // and the reading comes again in turn
            }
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
        Files.write(inputFile("dqa").toPath(), Arrays.asList(records));
        System.setProperty("prop.sys.hqm.support", "true");
    }

    /** A new empty file (deleted on exit) that the start's input of this name (-Ddqa, -Dlogcat, -Dtop, ...) names. */
    public static File inputFile(String input) throws IOException {
        File file = File.createTempFile(input, ".txt");
        file.deleteOnExit();
        System.setProperty(input, file.getPath());
        return file;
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
