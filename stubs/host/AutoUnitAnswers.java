package host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PC host's side of the auto units that converse with it (battery, Wi-Fi,
 * Bluetooth, GPS, folding, display, sluggish-app, notification, third-party app, snore-mode, center-code
 * and probe units) and of the manual charging (BW3) and sleep-current (BM1) units. The
 * host answers each unit's request with the message that unit's listener reads, filled from what it
 * was given: the readings the PC takes from the device (measured, a map of name to value) and the dumps
 * and items the device sends. A request whose reading
 * was not given gets no answer, as a PC that could not take the reading sends none.
 * Readings: BATTERY_CURRENT_PER_DAY, BATTERY_TEMP_PER_DAY (parsed battery graph), BATTERY_GRAPH_APP_HOURS
 * (the last hours of the graph for which the PC asks BN1 for its apps first), CHARGING_FAILURE_DAYS
 * (comma list, days ago of each charging failure in the battery stats), FOLDING_TEMPERATURE (degrees C),
 * RISK_APPS (the PC's risk-app list: comma list of package:fromVersion:toVersion, "all" for any version),
 * HEAT_SYMPTOM and SMART_SWITCH_USED (true or false, what the PC found for the heating check),
 * SLUGGISH_APPS and SLUGGISH_EVENT_APPS (comma lists of packages: the apps the PC found slow, and those in
 * its slow-event log), NOTIFICATION_APPS (comma list of packages whose notifications the PC found, for
 * which it asks names and icons), SOUND_APPS, CONNECTIVITY_APPS, CAMERA_APPS, GPS_APPS and DISPLAY_TOUCH_APPS
 * (comma lists of the third-party packages of that kind that the PC lists), SNORE_MODE (PASS or CHECK, the
 * PC's snore-mode finding), CENTER_CODE (the service center's code), SLEEP_CURRENT_HISTORY (mA, the lowest
 * sleep current in the device's history). The probe units get the host's probe message:
 * their own items back, with the host's list items and its large binary frame.
 * What is not an auto unit's request goes on to the answer given with them.
 */
public class AutoUnitAnswers implements HostStandIn.Answer {
    /** The folding temperature, in degrees C, from which the host reports CHECK. */
    public static final double FOLDING_TEMPERATURE_LIMIT = 45.0;

    private static final Pattern PACKAGE = Pattern.compile("\\b([a-z][a-z0-9_]*(?:\\.[a-z0-9_]+){2,})\\b");

    private final Map<String, String> mMeasured;
    private final HostStandIn.Answer mOther;

    public AutoUnitAnswers(Map<String, String> measured, HostStandIn.Answer other) {
        mMeasured = measured;
        mOther = other;
    }

    /** The units answered here; the others' notifications go on to the other answer. */
    private static final Set<String> UNITS = new HashSet<>(Arrays.asList("BN1", "BN5", "BNA", "BNC", "AGW", "AK3",
            "AK4", "AK5", "AL1", "AL2", "AL3", "AL4", "AL5", "BO2", "BO3", "ZL1", "ZL2", "RISK_APP_MANAGER", "AE2", "AE9",
            "AN1", "ZL3", "ZL4", "ZL5", "ZZ3", "ZZ7", "BN9", "LA1", "BW3", "BM1"));

    /** The reading that lists each third-party app unit's kind of apps. */
    private static final Map<String, String> THIRD_PARTY_APPS = Map.of("ZL3", "SOUND_APPS", "ZL4", "CONNECTIVITY_APPS",
            "ZL5", "CAMERA_APPS", "AGW", "GPS_APPS", "ZL1", "DISPLAY_TOUCH_APPS");

    @Override
    public void onNotification(HostStandIn host, HostStandIn.Notification n) throws Exception {
        String unit = n.receiver;
        switch (UNITS.contains(unit) ? n.what : "") {
            case "BATTERY_USING_APP_LIST":
            case "BATTERY_STATS_PARSING_START":
                if (unit.equals("BN1") && n.what.startsWith("BATTERY_STATS") && mMeasured.containsKey("BATTERY_GRAPH_APP_HOURS")) {
                    long now = System.currentTimeMillis();
                    long hours = (long) (Double.parseDouble(mMeasured.get("BATTERY_GRAPH_APP_HOURS")) * 3600000);
                    host.send(unit, "REQUEST_BATTERY_GRAPH_APP_LIST", "START_TIME", String.valueOf(now - hours),
                            "END_TIME", String.valueOf(now));
                } else if (unit.equals("BN1") && mMeasured.containsKey("BATTERY_CURRENT_PER_DAY")) {
                    host.send(unit, "BATTERY_GRAPH_PARSING_COMPLETE",
                            "CURRENT_PER_DAY", mMeasured.get("BATTERY_CURRENT_PER_DAY"),
                            "TEMP_PER_DAY", mMeasured.getOrDefault("BATTERY_TEMP_PER_DAY", "0"));
                } else if ((unit.equals("BN5") || unit.equals("BW3")) && mMeasured.containsKey("CHARGING_FAILURE_DAYS")) {
                    int[] counts = new int[3];
                    int[] days = {2, 7, 30};
                    for (String day : mMeasured.get("CHARGING_FAILURE_DAYS").split(",")) {
                        for (int i = 0; i < days.length; i++) {
                            if (!day.trim().isEmpty() && Double.parseDouble(day.trim()) <= days[i]) counts[i]++;
                        }
                    }
                    host.send(unit, "NOTI_BATT_INFO", "CHARGING_FAIL_COUNT2", String.valueOf(counts[0]),
                            "CHARGING_FAIL_COUNT7", String.valueOf(counts[1]), "CHARGING_FAIL_COUNT30", String.valueOf(counts[2]));
                } else if (unit.equals("BM1") && mMeasured.containsKey("SLEEP_CURRENT_HISTORY")) {
                    host.send(unit, "SLEEP_CURRENT_HISTORY", "VALUE", mMeasured.get("SLEEP_CURRENT_HISTORY"));
                }
                break;
            case "START_SNORE_MODE":
                if (mMeasured.containsKey("SNORE_MODE")) host.send(unit, "DIAG_COMPLETE", "RESULT", mMeasured.get("SNORE_MODE"));
                break;
            case "GET_CENTER_CODE":
                if (mMeasured.containsKey("CENTER_CODE")) host.send(unit, "RESULT_CENTER_CODE", "CENTER_CODE", mMeasured.get("CENTER_CODE"));
                break;
            case "SWELLING_DAYS":
                host.send(unit, "DIAG_COMPLETE");
                break;
            case "TEST_RESULT":
                if (unit.equals("BNA")) host.send(unit, "SEND_EVENT");
                break;
            case "BT_HW_ERROR_VALUE":
                host.send(unit, "VALUE_RECEIVE_COMPLETE");
                break;
            case "DIAG_START":
                String dump = n.bundle.optString("WIFI_DUMPSYS", n.bundle.optString("BT_DUMPSYS", ""));
                if (unit.equals("AK4") || unit.equals("AL2")) {
                    host.send(unit, "FILL_APP_INFO", "TABLE_ITEMS", items(dump, unit.equals("AK4") ? "WifiOnOffItem" : "BtOnOffItem"));
                } else if (THIRD_PARTY_APPS.containsKey(unit)) {
                    if (mMeasured.containsKey(THIRD_PARTY_APPS.get(unit))) {
                        host.send(unit, "GET_MORE_APP_INFO", "PACKAGE_LIST", listed(mMeasured.get(THIRD_PARTY_APPS.get(unit)), "DT3rdApp"));
                    }
                } else {
                    host.send(unit, "DIAG_COMPLETE");
                }
                break;
            case "APP_INFO_RESULT":
                host.send(unit, "DIAG_COMPLETE");
                break;
            case "START_BT_FULL_SCAN":
                host.send(unit, "GET_MORE_APP_INFO", "PACKAGE_LIST", items(scanners(n.get("BT_DUMPSYS")), "BTFullScanApp"));
                break;
            case "GET_MORE_APP_INFO_RESULT":
                if (unit.equals("AL4")) {
                    // An app that scans for Bluetooth devices in the dump is what the host reports.
                    boolean scanned = new JSONArray(n.get("PACKAGE_LIST")).length() > 0;
                    host.send(unit, "DIAG_COMPLETE", "RESULT", scanned ? "CHECK" : "PASS");
                } else {
                    // The host has the names it asked for and closes the exchange.
                    host.send(unit, unit.equals("AN1") ? "READY_FOR_RESULT" : unit.startsWith("AE") ? "COMPLETE" : "DIAG_COMPLETE");
                }
                break;
            case "START":
                if (mMeasured.containsKey("SLUGGISH_APPS")) {
                    host.send(unit, "GET_MORE_APP_INFO", "PACKAGE_LIST1", listed(mMeasured.get("SLUGGISH_APPS"), "DTApp"),
                            "PACKAGE_LIST2", listed(mMeasured.getOrDefault("SLUGGISH_EVENT_APPS", ""), "DTApp"));
                }
                break;
            case "TOAST_APP":
                if (mMeasured.containsKey("NOTIFICATION_APPS")) {
                    host.send(unit, "GET_APP_INFO", "PACKAGE_NAME_LIST", listed(mMeasured.get("NOTIFICATION_APPS"), "RequestApp"));
                }
                break;
            case "HELLO_NOTI_GET_MESSAGE1":
                host.send(unit, "NOTI_MESSAGE1", probe(n.bundle), probeFrames());
                break;
            case "START_FOLDING_TEMPERATURE":
                if (mMeasured.containsKey("FOLDING_TEMPERATURE")) {
                    double temperature = Double.parseDouble(mMeasured.get("FOLDING_TEMPERATURE"));
                    host.send(unit, "DIAG_COMPLETE", "RESULT", temperature < FOLDING_TEMPERATURE_LIMIT ? "PASS" : "CHECK");
                }
                break;
            case "CHECK_HEATING_VALUE":
                if (mMeasured.containsKey("HEAT_SYMPTOM")) {
                    host.send(unit, "RESULT_CHECK_VALUE", "IS_HEAT_SYMPTOM", mMeasured.get("HEAT_SYMPTOM"),
                            "SMART_SWITCH_USED", mMeasured.getOrDefault("SMART_SWITCH_USED", "false"));
                }
                break;
            case "GET_RISK_APP_LIST":
                if (mMeasured.containsKey("RISK_APPS")) {
                    JSONArray list = new JSONArray();
                    for (String app : mMeasured.get("RISK_APPS").split(",")) {
                        String[] f = (app + "::").split(":", -1);
                        list.put(new JSONObject().put("RiskAppFileInfo", new JSONObject().put("PackageName", f[0])
                                .put("AppName", f[0]).put("AppVerFrom", f[1]).put("AppVerTo", f[2])).toString());
                    }
                    host.send(unit, "GET_RISK_APP_LIST_COMPLETE", new JSONObject().put("RiskAppInfoList", list), null);
                }
                break;
            default:
                if (mOther != null) mOther.onNotification(host, n);
                break;
        }
    }

    /** The package names on the dump's lines that tell of a scan. */
    static String scanners(String dump) {
        StringBuilder lines = new StringBuilder();
        for (String line : (dump == null ? "" : dump).split("\n")) {
            if (line.toLowerCase().contains("scan")) lines.append(line).append('\n');
        }
        return lines.toString();
    }

    /** The host's probe message: the unit's own items, KEY7 as the host's two list items. */
    static JSONObject probe(JSONObject sent) throws Exception {
        JSONObject values = new JSONObject(sent.toString());
        values.remove("MESSAGE");
        JSONArray items = new JSONArray();
        for (int i = 1; i <= 2; i++) {
            items.put(new JSONObject().put("IN_BUNDLE_LIST_ITEM", new JSONObject().put("ITEM" + i, "item" + i)).toString());
        }
        return values.put("KEY7", items);
    }

    /** The host's binary frames for the probe: a 1,000,000-byte frame marked at both ends and a one-byte frame. */
    static Map<String, byte[]> probeFrames() {
        byte[] large = new byte[1000000];
        large[0] = 1;
        large[1] = 2;
        large[9] = 9;
        large[99999] = 8;
        large[999998] = 2;
        large[999999] = 1;
        Map<String, byte[]> frames = new LinkedHashMap<>();
        frames.put("KEY8", large);
        frames.put("KEY9", new byte[] {9});
        return frames;
    }

    /** The package names of a comma list as bundles {subKey: {PACKAGE_NAME}}. */
    static String listed(String names, String subKey) throws Exception {
        return bundles(Arrays.asList(names.split(",")), subKey);
    }

    /** One bundle {subKey: {PACKAGE_NAME}} for each package name in text, as the app's bundle lists hold them. */
    static String items(String text, String subKey) throws Exception {
        Set<String> packages = new LinkedHashSet<>();
        Matcher m = PACKAGE.matcher(text == null ? "" : text);
        while (m.find()) packages.add(m.group(1));
        return bundles(packages, subKey);
    }

    private static String bundles(Collection<String> packages, String subKey) throws Exception {
        JSONArray array = new JSONArray();
        for (String p : packages) {
            if (!p.trim().isEmpty()) array.put(new JSONObject().put(subKey, new JSONObject().put("PACKAGE_NAME", p.trim())).toString());
        }
        return array.toString();
    }
}
