/*
 * Collects battery consumption per app and per subsystem on the device and reports it to the
 * diagnostics host as delimited text and JSON. startDiagnosis picks one of three sources by SDK
 * level and maintenance mode: hidden platform classes reached by reflection, the device health
 * manager, or the maintenance-mode stats manager. Records from the last two are folded into the
 * two SparseArrays and serialised by makeConsumerData. Separately, getBatteryWeeklyStats reads a
 * content provider with one row per start_time, sums per-uid usage into mTablePowerObj and emits
 * summaries plus a JSON array. That weekly report goes out with TEST_RESULT and again, on a new
 * thread, for each WEEKLY_BATTERYSTATS host message.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.control.AppDetailUsageReplica;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.sdhms.SemBatteryEventHistory;
import com.samsung.android.sdhms.SemBatteryStats;
import com.samsung.android.sdhms.SemBatteryStatsHistory;
import com.samsung.android.sdhms.SemBatteryUsageStats;
import com.samsung.android.sdhms.SemDeviceHealthManager;
import com.samsung.android.sdhms.SemMaintenanceModeBatteryStatsManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DiagnosticsUnitAnno(DiagCode = "BN7", DiagType = DiagType.AUTO, Local = true)
public class MobileDoctor_Battery extends MobileDoctorBase {
    private static final String TAG = "MobileDoctor_Battery";
    private final String PROVIDER_NAME = "com.sec.smartmanager.provider";
    private final String URL = "content://com.sec.smartmanager.provider";
    /**
     * Same provider reached through the 0@ user prefix, which addresses the provider of user 0.
     * getUri and getUrl switch to this form whenever the device reports user repair mode, so every
     * query follows that check.
     */
    private final String URL_REPAIR = "content://0@com.sec.smartmanager.provider";
    /**
     * Summary table with one row per period, keyed by start_time. Each period's per-uid table
     * lives at /batterystat_ext/ followed by that start_time; setAppUsage builds that address.
     */
    private final Uri CONTENT_URI_EXT_ALL_POWER = Uri.parse(URL + "/batterystat_ext/all_power");
    private final Uri CONTENT_URI_EXT_ALL_POWER_REPAIR = Uri.parse(URL_REPAIR + "/batterystat_ext/all_power");

    /**
     * Column names of the summary table. Each row gives a period's start time, total power,
     * battery level delta and screen on/off durations.
     */
    private final String KEY_START_TIME = "start_time";
    private final String KEY_ALL_POWER = "all_power";
    private final String KEY_BATTERY_DELTA = "battery_delta";
    private final String KEY_SCREEN_ON_TIME = "screen_on_time";
    private final String KEY_SCREEN_OFF_TIME = "screen_off_time";

    /**
     * Optional summary columns. Their presence, tested by isBatteryExtContainDischarge, switches
     * the TOTAL report from one summed object to a per-row list.
     */
    private final String KEY_SCREEN_ON_DISCHARGE = "screen_on_discharge";
    private final String KEY_SCREEN_OFF_DISCHARGE = "screen_off_discharge";

    /**
     * Columns of each per-period uid table, in foreground and bg_ pairs. getProjection picks
     * either the smeared or the plain power column, decided per table by isSmearedPower.
     */
    private final String KEY_UID = "uid";
    private final String KEY_POWER = "power";
    private final String KEY_SMEARED_POWER = "smeared_power";
    private final String KEY_CPU_TIME = "cpu_time";
    private final String KEY_WAKE_TIME = "wake_time";
    private final String KEY_MOBILE_ACTIVE = "mobile_active";
    private final String KEY_MOBILE_PACKETS = "mobile_packets";
    private final String KEY_WIFI_PACKETS = "wifi_packets";
    private final String KEY_WALARM = "walarm";

    private final String KEY_BG_POWER = "bg_power";
    private final String KEY_BG_SMEARED_POWER = "bg_smeared_power";
    private final String KEY_BG_CPU_TIME = "bg_cpu_time";
    private final String KEY_BG_WAKE_TIME = "bg_wake_time";
    private final String KEY_BG_MOBILE_ACTIVE = "bg_mobile_active";
    private final String KEY_BG_MOBILE_PACKETS = "bg_mobile_packets";
    private final String KEY_BG_WIFI_PACKETS = "bg_wifi_packets";
    private final String KEY_BG_WALARM = "bg_walarm";

    /**
     * Report modes for getBatteryWeeklyStats. The host TYPE value is passed straight through, so a
     * missing TYPE (default 0) selects DAILY.
     */
    private final int DAILY = 0;
    private final int TOTAL = 1;

    /**
     * Time window emitted as start= and end= in the weekly report. getDailyUsageList sets it to
     * the matched row's bounds (both 0 if none match); getTotalUsageList sets it to the earliest
     * start_time and now.
     */
    private long _start = 0;
    private long _end = 0;

    private AppDetailUsageReplica mAppDetailUsageReplica;
    /**
     * Per-uid accumulators for the weekly report, filled by setPowerObject. Cleared at the start
     * of each list build so one request's sums never carry into the next.
     */
    private final Hashtable<Integer, PowerObject> mTablePowerObj = new Hashtable<Integer, PowerObject>();
    /**
     * App consumers keyed by uid; the system map below is keyed by drain type instead. Both are
     * cleared at the start of the S and maintenance-mode paths and read by makeConsumerData.
     */
    private final SparseArray<AppBatteryConsumer> mAppConsumedPower = new SparseArray<AppBatteryConsumer>();
    private final SparseArray<AppBatteryConsumer> mSysConsumedPower = new SparseArray<AppBatteryConsumer>();
    private PackageManager mPackageManager;
    /**
     * Set at each startDiagnosis; setPackageInfo, setPowerObject and getAppLabel use it to choose
     * the maintenance lookup for ApplicationInfo.
     */
    private boolean mIsMaintenanceMode = false;

    @Override
    public void Initialize(Context context, Handler handler) {
        mPackageManager = mContext.getPackageManager();
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "StartDiagnosis");
        // Registers the listener first, so WEEKLY_BATTERYSTATS requests can be served after the
        // initial result is sent.
        setHostNotificationListener(mHostNotificationListener);

        mIsMaintenanceMode = Utils.isDeviceUserRepairMode(mContext);
        Log.i(TAG, "Maintenance mode : " + mIsMaintenanceMode);

        mAppDetailUsageReplica = new AppDetailUsageReplica();
        String battery_list;
        // Below SDK 31 the reflection path is used regardless of maintenance mode. From 31 up,
        // maintenance mode needs SDK 35 and the log agreement, otherwise the usage list is the
        // literal NA.
        if (Build.VERSION.SDK_INT < 31) {
            battery_list = getBatteryInfo();
        } else if (mIsMaintenanceMode) {
            if (Build.VERSION.SDK_INT >= 35 && Utils.isAgreeLogMaintenanceMode()) {
                battery_list = getBatteryInfoMaintenanceMode();
            } else {
                Log.i(TAG, "Maintenance mode - NA");
                battery_list = "NA";
            }
        } else {
            battery_list = getBatteryInfoFromS();
        }

        // One message carries both reports: the comma-separated consumer list and the TOTAL weekly
        // stats, which ignore the "0" date because only DAILY reads it.
        sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                .putString("USAGE_LIST", battery_list)
                .putString("USAGE_WEEK", getBatteryWeeklyStats(TOTAL, "0")));

        // The unit always reports PASS here; failures in data collection only change the text sent
        // above.
        setGdResult(Defines.ResultType.PASS);
    }

    /**
     * Immutable-by-convention summary of one or more summary-table rows. toString yields its JSON
     * text, which getTotalBatteryData embeds in the weekly report.
     */
    private static class TotalBatteryData {
        public long startTime;
        public double totalPower;
        public int totalDelta;
        public long totalScreenOnTime;
        public long totalScreenOffTime;

        private TotalBatteryData(long startTime, double totalPower, int totalDelta, long totalScreenOnTime, long totalScreenOffTime) {
            this.startTime = startTime;
            this.totalPower = totalPower;
            this.totalDelta = totalDelta;
            this.totalScreenOnTime = totalScreenOnTime;
            this.totalScreenOffTime = totalScreenOffTime;
        }

        public JSONObject toJSONObject() {
            JSONObject json = new JSONObject();

            try {
                json.put("startTime", startTime);
                json.put("totalPower", totalPower);
                json.put("totalDelta", totalDelta);
                json.put("totalScreenOnTime", totalScreenOnTime);
                json.put("totalScreenOffTime", totalScreenOffTime);
            } catch (JSONException e) {
                Log.e(TAG, "toJSONObject() ] TotalBatteryData JSONException ex : " + e.getMessage());
            }

            return json;
        }

        @Override
        public String toString() {
            return toJSONObject().toString();
        }
    }

    /**
     * Adds the screen-on and screen-off discharge columns to the base summary. It is built per row
     * only when isBatteryExtContainDischarge finds those columns.
     */
    private class TotalBatteryNewData extends TotalBatteryData {
        public long endTime;
        public double totalScreenOnDischarge;
        public double totalScreenOffDischarge;

        public TotalBatteryNewData(long startTime, double totalPower, int totalDelta, long totalScreenOnTime, long totalScreenOffTime, double totalScreenOnDischarge, double totalScreenOffDischarge) {
            super(startTime, totalPower, totalDelta, totalScreenOnTime, totalScreenOffTime);
            this.totalScreenOnDischarge = totalScreenOnDischarge;
            this.totalScreenOffDischarge = totalScreenOffDischarge;
        }

        @Override
        public JSONObject toJSONObject() {
            // Starts from the base fields so the JSON holds all seven values under their field
            // names.
            JSONObject json = super.toJSONObject();
            try {
                json.put("totalScreenOnDischarge", totalScreenOnDischarge);
                json.put("totalScreenOffDischarge", totalScreenOffDischarge);
            } catch (JSONException e) {
                Log.e(TAG, "toJSONObject() ] TotalBatteryNewData JSONException ex : " + e.getMessage());
            }

            return json;
        }

        @Override
        public String toString() {
            return toJSONObject().toString();
        }
    }

    /**
     * Appends the section terminator even when no data exists, so a report keeps its "|" layout; a
     * null summary yields just "||".
     */
    private String getTotalBatteryData(int mode, String selected) {
        TotalBatteryData totalUsage = getTotalPower(mode, selected);
        if (totalUsage != null) {
            return totalUsage.toString() + "||";
        }
        return "||";
    }

    /**
     * Builds the weekly report string. For TOTAL with discharge columns it reads, e.g.,
     * TYPE=1|[rows JSON]|t1,t2|start=t1|end=now|[apps JSON]; without them the summary object plus
     * "||" replaces the rows JSON and its "|".
     */
    private String getBatteryWeeklyStats(int mode, String selected) {
        ArrayList<? extends PowerObject> powerList = null;
        Log.i(TAG, "getBatteryWeeklyStats : " + mode);

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("TYPE=");
        strBuilder.append(mode);
        strBuilder.append("|");

        String[] tableCheckColumns = {KEY_START_TIME};
        // Probes the summary table for at least one row; without one the whole report is N/S and
        // no list is built.
        if (!isSupportDB(getUri(), tableCheckColumns)) {
            Log.i(TAG, "isSupportDB false");
            return "N/S";
        }
        if (mode == DAILY) {
            powerList = getDailyUsageList(selected);
            strBuilder.append(getTotalBatteryData(DAILY, selected));
        } else if (mode == TOTAL) {
            powerList = getTotalUsageList();

            // Chooses between one per-row summary list and one summed summary; both are followed
            // by the comma-joined start times.
            if (isBatteryExtContainDischarge()) {
                ArrayList<TotalBatteryNewData> totalSummaryList = getNewPowerDailySummary();

                if (totalSummaryList != null) {
                    strBuilder.append(list2JSONString(totalSummaryList));
                    strBuilder.append("|");
                }
            } else {
                strBuilder.append(getTotalBatteryData(TOTAL, selected));
            }

            strBuilder.append(getTotalRowStartTimes());
            strBuilder.append("|");
        }

        // A null list means the provider was missing, empty or failed, so the partly built text is
        // dropped and N/S returned.
        if (powerList == null) {
            Log.i(TAG, "powerList is null");
            return "N/S";
        }

        strBuilder.append("start");
        strBuilder.append("=");
        strBuilder.append(_start);
        strBuilder.append("|");

        strBuilder.append("end");
        strBuilder.append("=");
        strBuilder.append(_end);
        strBuilder.append("|");

        // Serialises the accumulated PowerObjects; after the start/end fields this JSON array is
        // always the last section.
        strBuilder.append(list2JSONString(powerList));

        return strBuilder.toString();
    }

    /**
     * Returns the summary table's start times joined by commas, in cursor order, or NONE when the
     * table is empty or unreadable.
     */
    private String getTotalRowStartTimes() {
        try {
            ArrayList<Long> startTime_column = getTotalStartTime();
            if (startTime_column == null) {
                return "NONE";
            }
            return TextUtils.join(",", startTime_column);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "NONE";
    }

    /**
     * Walks the event list from its last element toward its first, keeping the latest type-2 and
     * type-1 values seen. While the type-2 value is 0 and the type-1 value is at least 90, it
     * keeps taking that event's timestamp, so it moves further back. Example walking back: status
     * 0, level 95 at t2, then status 2 gives t2. Returns 0 when the list is null or nothing
     * qualifies.
     */
    private long getStartTimeForBatteryStats(SemDeviceHealthManager batteryManager, long mStartTime) {
        List<SemBatteryEventHistory> batteryHistories = batteryManager.getBatteryEventHistory(0, mStartTime, 3);

        int STATUS_BATTERY = 2;
        int LEVEL_BATTERY = 1;

        if (batteryHistories == null) {
            return 0;
        }

        // Starting at -1 means no timestamp is taken until a type-2 event with value 0 has been
        // seen.
        int statusVal = -1;
        int levelVal = 0;
        long startTime = 0;

        for (int index = batteryHistories.size() - 1; index >= 0; --index) {
            SemBatteryEventHistory history = batteryHistories.get(index);
            if (history.getType() == STATUS_BATTERY) {
                statusVal = history.getValue();
            } else if (history.getType() == LEVEL_BATTERY) {
                levelVal = history.getValue();
            }

            // Once a timestamp is held, the first event with a non-zero type-2 value ends the walk
            // with it.
            if (statusVal == 0) {
                if (levelVal >= 90) {
                    startTime = history.getUpdatedTimestamp();
                }
            } else if(startTime != 0) {
                return startTime;
            }
        }

        return startTime;
    }

    /**
     * Same backward walk as getStartTimeForBatteryStats, applied to the maintenance-mode history
     * type. The two copies need to stay in step so both paths choose the same window start.
     */
    private long getStartTimeForBatteryStatsMaintenanceMode(SemMaintenanceModeBatteryStatsManager batteryManager, long mStartTime) {
        List<SemBatteryStatsHistory> batteryHistories = batteryManager.getBatteryEventHistory(0, mStartTime, 3);

        int STATUS_BATTERY = 2;
        int LEVEL_BATTERY = 1;

        if (batteryHistories == null) {
            return 0;
        }

        int statusVal = -1;
        int levelVal = 0;
        long startTime = 0;

        for (int index = batteryHistories.size() - 1; index >= 0; --index) {
            SemBatteryStatsHistory history = batteryHistories.get(index);
            if (history.getType() == STATUS_BATTERY) {
                statusVal = history.getValue();
            } else if (history.getType() == LEVEL_BATTERY) {
                levelVal = history.getValue();
            }

            if (statusVal == 0) {
                if (levelVal >= 90) {
                    startTime = history.getUpdatedTimestamp();
                }
            } else if(startTime != 0) {
                return startTime;
            }
        }

        return startTime;
    }

    /**
     * Maps the integer drain types of system usages to localized labels. Types 1 to 7 have their
     * own strings; any other value, including 0, falls back to the OS process label.
     */
    private String getSystemName(int drainType) {
        String drainTypeName;

        Context context = mContext.getApplicationContext();
        Resources resources = context.getResources();

        switch (drainType) {
            case 1:
                drainTypeName = resources.getString(R.string.power_phone); //Phone call
                break;

            case 2:
                drainTypeName = resources.getString(R.string.power_screen); //Screen
                break;

            case 3:
                drainTypeName = resources.getString(R.string.power_ambient_display); //Ambient Display
                break;

            case 4:
                drainTypeName = resources.getString(R.string.power_cell); //Mobile Data
                break;

            case 5:
                drainTypeName = resources.getString(R.string.power_wifi); //Wifi
                break;

            case 6:
                drainTypeName = resources.getString(R.string.power_bluetooth); //Bluetooth
                break;

            case 7:
                drainTypeName = resources.getString(R.string.power_idle);
                break;

            default:
                drainTypeName = resources.getString(R.string.android_os_process);
                break;
        }
        return drainTypeName;
    }

    /**
     * Mutable accumulator shared by the app and system maps. Text fields start empty and mThirdApp
     * starts as "true" until setPackageInfo decides otherwise; system entries never pass through
     * it.
     */
    private static class AppBatteryConsumer {
        private String mIcon = "";
        private String mLabel = "";
        private String mPackageName = "";
        private String mThirdApp = "true";
        private long mWakeLockTime = 0;
        private long mCpuUsageTime = 0;
        private long mUsageTime = 0;
        private double mPercentOfConsumedPower = 0;
        private double mConsumedPower = 0;
    }

    /**
     * Merges one stats record's system usages into mSysConsumedPower by drain type. Entries with
     * zero or negative power are dropped, so every stored consumer has positive consumed power.
     */
    private void makeSysConsumer(SemBatteryStats batteryStats) {
        List<SemBatteryStats.SysDetailUsage> sysDetailUsages = batteryStats.getSysDetailUsages();

        for (SemBatteryStats.SysDetailUsage sysDetailUsage : sysDetailUsages) {
            int drainType = sysDetailUsage.getDrainType();
            long usageTime = sysDetailUsage.getUsedTime();
            double PowerUsage = sysDetailUsage.getPowerUsage();

            if (PowerUsage > 0) {
                AppBatteryConsumer sysConsumer = mSysConsumedPower.get(drainType);

                if (sysConsumer == null) {
                    sysConsumer = new AppBatteryConsumer();
                }
                sysConsumer.mUsageTime += usageTime;
                sysConsumer.mConsumedPower += PowerUsage;

                // The put is needed for a newly created consumer; for an existing one it stores
                // the same object again.
                mSysConsumedPower.put(drainType, sysConsumer);
            }
        }
    }

    /**
     * Maintenance-mode copy of makeSysConsumer over the maintenance usage type, feeding the same
     * map.
     */
    private void makeSysConsumerMaintenanceMode(SemBatteryUsageStats batteryStats) {
        List<SemBatteryUsageStats.SysDetailUsage> sysDetailUsages = batteryStats.getSysDetailUsages();

        for (SemBatteryUsageStats.SysDetailUsage sysDetailUsage : sysDetailUsages) {
            int drainType = sysDetailUsage.getDrainType();
            long usageTime = sysDetailUsage.getUsedTime();
            double PowerUsage = sysDetailUsage.getPowerUsage();

            if (PowerUsage > 0) {
                AppBatteryConsumer sysConsumer = mSysConsumedPower.get(drainType);

                if (sysConsumer == null) {
                    sysConsumer = new AppBatteryConsumer();
                }
                sysConsumer.mUsageTime += usageTime;
                sysConsumer.mConsumedPower += PowerUsage;

                mSysConsumedPower.put(drainType, sysConsumer);
            }
        }
    }

    /**
     * Merges one record's app usages into mAppConsumedPower by uid, summing across records. Usage
     * time is foreground plus background, e.g. 300 ms plus 200 ms gives 500 ms; non-positive power
     * entries are dropped.
     */
    private void makeAppConsumer(SemBatteryStats batteryStats) {
        List<SemBatteryStats.AppDetailUsage> appDetailUsages = batteryStats.getAppDetailUsages();

        for (SemBatteryStats.AppDetailUsage appDetailUsage : appDetailUsages) {
            int uid = appDetailUsage.getUid();
            long cpuUsageTime = appDetailUsage.getCpuTime();
            long wakeLockTime = appDetailUsage.getWakelockTime();
            long recordUsageTime = appDetailUsage.getForegroundTime() + appDetailUsage.getBackgroundTime();
            double PowerUsage = appDetailUsage.getPowerUsage();

            if (PowerUsage > 0) {
                AppBatteryConsumer appConsumer = mAppConsumedPower.get(uid);

                if (appConsumer == null) {
                    appConsumer = new AppBatteryConsumer();
                }
                appConsumer.mCpuUsageTime += cpuUsageTime;
                appConsumer.mWakeLockTime += wakeLockTime;
                appConsumer.mUsageTime += recordUsageTime;
                appConsumer.mConsumedPower += PowerUsage;
                mAppConsumedPower.put(uid, appConsumer);
            }
        }
    }

    /**
     * Maintenance-mode copy of makeAppConsumer, with the same positive-power filter and the same
     * sums.
     */
    private void makeAppConsumerMaintenanceMode(SemBatteryUsageStats batteryStats) {
        List<SemBatteryUsageStats.AppDetailUsage> appDetailUsages = batteryStats.getAppDetailUsages();

        for (SemBatteryUsageStats.AppDetailUsage appDetailUsage : appDetailUsages) {
            int uid = appDetailUsage.getUid();
            long cpuUsageTime = appDetailUsage.getCpuTime();
            long wakeLockTime = appDetailUsage.getWakelockTime();
            long recordUsageTime = appDetailUsage.getForegroundTime() + appDetailUsage.getBackgroundTime();
            double PowerUsage = appDetailUsage.getPowerUsage();

            if (PowerUsage > 0) {
                AppBatteryConsumer appConsumer = mAppConsumedPower.get(uid);

                if (appConsumer == null) {
                    appConsumer = new AppBatteryConsumer();
                }
                appConsumer.mCpuUsageTime += cpuUsageTime;
                appConsumer.mWakeLockTime += wakeLockTime;
                appConsumer.mUsageTime += recordUsageTime;
                appConsumer.mConsumedPower += PowerUsage;
                mAppConsumedPower.put(uid, appConsumer);
            }
        }
    }

    /**
     * Fills label, package, icon and the third-party flag from the first package of the uid that
     * resolves with an icon. A resolved package without an icon still sets the label, so a later
     * package may overwrite it. For uid 1000 only the package named android is examined.
     */
    private void setPackageInfo(int uid, AppBatteryConsumer appBatteryConsumer) {
        ApplicationInfo applicationInfo = null;
        String[] packageInfo = mPackageManager.getPackagesForUid(uid);

        if (packageInfo != null) {
            for (String PackageName : packageInfo) {
                if (uid == 1000 && !"android".equals(PackageName)) {
                    continue;
                }
                try {
                    if (mIsMaintenanceMode) {
                        applicationInfo = Utils.getApplicationInfoMaintenance(mPackageManager, PackageName);
                    } else {
                        applicationInfo = mPackageManager.getApplicationInfo(PackageName, 0);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "NameNotFoundException : " + e.getMessage());
                    applicationInfo = null;
                }
                if (applicationInfo != null) {
                    appBatteryConsumer.mLabel = applicationInfo.loadLabel(mContext.getPackageManager()).toString();
                    if (applicationInfo.icon != 0) {
                        appBatteryConsumer.mPackageName = PackageName;
                        // Not third-party when checkApp matches the package or the application
                        // carries the system flag bit.
                        if (checkApp(appBatteryConsumer.mPackageName, uid) || (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                            appBatteryConsumer.mThirdApp = "false";
                        }
                        appBatteryConsumer.mIcon = Utils.getIconStringByapp(mPackageManager, applicationInfo.packageName);
                        // Stops at the first package that has an icon, so its label and icon
                        // describe the entry.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Serialises one map as comma-separated records of
     * pkg|label|percent|usage|cpu|wake|thirdApp|icon. isUidApp selects the app map, else the
     * system map. Entries under 0.1 percent are omitted before any package lookup runs.
     */
    private String makeConsumerData(double totalPowerUsage, boolean isUidApp) {
        StringBuilder strBuilder = new StringBuilder();
        int NumItems = 0;

        if (isUidApp) {
            NumItems = mAppConsumedPower.size();
        } else {
            NumItems = mSysConsumedPower.size();
        }

        for (int i = 0; i < NumItems; i++) {
            int uid = 0;
            if (isUidApp) {
                uid = mAppConsumedPower.keyAt(i);
            } else {
                uid = mSysConsumedPower.keyAt(i);
            }
            AppBatteryConsumer appBatteryConsumer = null;
            if (isUidApp) {
                appBatteryConsumer = mAppConsumedPower.get(uid);
            } else {
                appBatteryConsumer = mSysConsumedPower.get(uid);
            }
            // Percent rounded to two places through US-locale text. Example: 12.3456 of 200 gives
            // 6.1728, stored as 6.17; 0.15 of 200 gives 0.075, rounded to 0.08, which the next
            // test drops.
            appBatteryConsumer.mPercentOfConsumedPower = Double.parseDouble(
                    String.format(
                            Locale.US,
                            "%.2f",
                            appBatteryConsumer.mConsumedPower / totalPowerUsage * 100.0
                    )
            );

            if (appBatteryConsumer.mPercentOfConsumedPower < 0.1) {
                continue;
            }

            if (isUidApp) {
                // Keys are uids for apps and drain types for system entries, which is why the
                // label source differs.
                setPackageInfo(uid, appBatteryConsumer);
            } else {
                appBatteryConsumer.mLabel = getSystemName(uid);
            }

            if (strBuilder.length() > 0) {
                strBuilder.append(',');
            }
            strBuilder
                    .append(appBatteryConsumer.mPackageName)
                    .append('|')
                    .append(appBatteryConsumer.mLabel)
                    .append('|')
                    .append(appBatteryConsumer.mPercentOfConsumedPower)
                    .append('|')
                    .append(appBatteryConsumer.mUsageTime)
                    .append('|')
                    .append(appBatteryConsumer.mCpuUsageTime)
                    .append('|')
                    .append(appBatteryConsumer.mWakeLockTime)
                    .append('|')
                    .append(appBatteryConsumer.mThirdApp)
                    .append('|')
                    .append(appBatteryConsumer.mIcon);
        }

        return strBuilder.toString();
    }

    /**
     * Path for SDK 31 and up outside maintenance mode. It chooses a window start from the battery
     * event history, sums total power over all returned records, and emits system records before
     * app records.
     */
    private String getBatteryInfoFromS() {
        Log.i(TAG, "getBatteryInfoFromS");

        long mEndTime = System.currentTimeMillis();
        long mStartTime = 0;
        double totalPowerUsage = 0;

        // Clears both maps so repeated diagnoses do not add onto previous sums.
        mSysConsumedPower.clear();
        mAppConsumedPower.clear();

        SemDeviceHealthManager batteryManager = new SemDeviceHealthManager();
        mStartTime = getStartTimeForBatteryStats(batteryManager, mEndTime);

        List<SemBatteryStats> batteryStats = batteryManager.getBatteryStats(0, mStartTime, mEndTime, true);

        for (SemBatteryStats bs : batteryStats) {
            totalPowerUsage += bs.getTotalPowerUsage();
            makeSysConsumer(bs);
            makeAppConsumer(bs);
        }

        String strSysData = makeConsumerData(totalPowerUsage, false);

        // A comma joins the two parts only when system data exists, so app-only output has no
        // leading comma.
        if (!strSysData.isEmpty()) {
            strSysData += ',';
        }

        String strBuilder = strSysData + makeConsumerData(totalPowerUsage, true);

        // When neither part has an entry at or above 0.1 percent, the result is NA followed by a
        // comma.
        if (strBuilder.isEmpty()) {
            strBuilder = "NA,";
        }
        return strBuilder;
    }

    /**
     * Maintenance-mode counterpart of getBatteryInfoFromS, over the maintenance manager's history
     * and stats. The same clearing, percentage filter and NA fallback apply.
     */
    private String getBatteryInfoMaintenanceMode() {
        Log.i(TAG, "getBatteryInfoMaintenanceMode()");

        long mEndTime = System.currentTimeMillis();
        long mStartTime = 0;
        double totalPowerUsage = 0;

        mSysConsumedPower.clear();
        mAppConsumedPower.clear();

        SemMaintenanceModeBatteryStatsManager mManager = new SemMaintenanceModeBatteryStatsManager(mContext);
        mStartTime = getStartTimeForBatteryStatsMaintenanceMode(mManager, mEndTime);

        List<SemBatteryUsageStats> mStateList = mManager.getBatteryStats(mStartTime, mEndTime);
        for (SemBatteryUsageStats bs : mStateList) {
            totalPowerUsage += bs.getTotalPowerUsage();
            makeSysConsumerMaintenanceMode(bs);
            makeAppConsumerMaintenanceMode(bs);
        }

        String strSysData = makeConsumerData(totalPowerUsage, false);

        if (!strSysData.isEmpty()) {
            strSysData += ',';
        }

        String strBuilder = strSysData + makeConsumerData(totalPowerUsage, true);

        if (strBuilder.isEmpty()) {
            strBuilder = "NA,";
        }
        return strBuilder;
    }

    // Legacy path: BatteryStatsHelper and BatterySipper are hidden platform classes reached by reflection
    private String getBatteryInfo() {
        int k = 0;
        StringBuilder stringbuilder = new StringBuilder();
        String drainType = "";
        String packageName = "";
        String icon = "";
        String thirdApp = "true";
        double percentOfconsumedPower;

        Class BatteryStatsHelperClass = null;
        Class BatterySipperClass = null;
        Class constructorlistTypes1[] = null;
        Object obj = null;
        java.lang.reflect.Constructor constructors[];

        try {
            BatteryStatsHelperClass = Class.forName("com.android.internal.os.BatteryStatsHelper");
            BatterySipperClass = Class.forName("com.android.internal.os.BatterySipper");
            constructors = BatteryStatsHelperClass.getConstructors();

            // Keeps the parameter types of the last public two-argument constructor found. If the
            // class lookup failed, the helper class stays null and the next block logs the
            // resulting exception.
            for (int k2 = constructors.length; k < k2; k++) {
                java.lang.reflect.Constructor constructor = constructors[k];
                if (constructor.getParameterTypes().length == 2) {
                    Log.i(TAG, (new StringBuilder()).append(constructor.getParameterTypes()[0].getName()).append(" / ").append(constructor.getParameterTypes()[1].getName()).toString());
                    constructorlistTypes1 = constructor.getParameterTypes();
                }
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, (new StringBuilder()).append("getBatteryInfo() ] ClassNotFoundException : ").append(e.getMessage()).toString());
        }

        java.lang.reflect.Constructor constructor1;
        try {
            constructor1 = BatteryStatsHelperClass.getDeclaredConstructor(constructorlistTypes1);

            try {
                // Instantiates the helper with the application context and true, matching the
                // two-argument constructor chosen above.
                obj = constructor1.newInstance(new Object[]{mContext.getApplicationContext(), Boolean.valueOf(true)});
            } catch (InstantiationException instantiationexception) {
                instantiationexception.printStackTrace();
            } catch (IllegalAccessException illegalaccessexception) {
                illegalaccessexception.printStackTrace();
            } catch (IllegalArgumentException illegalargumentexception) {
                illegalargumentexception.printStackTrace();
            } catch (InvocationTargetException invocationtargetexception) {
                invocationtargetexception.printStackTrace();
            }
        } catch (Exception e2){
            Log.e(TAG, (new StringBuilder()).append("getBatteryInfo() ] BatteryStatsHelperClass Exception : ").append(e2.getMessage()).toString());
        }

        // Runs create, clearStats and then refreshStats on the helper. Any failure in these
        // lookups or calls, including a null helper class, returns a lone comma.
        try {
            Method method = BatteryStatsHelperClass.getDeclaredMethod("create", new Class[]{
                    android.os.Bundle.class
            });
            method.setAccessible(true);
            method.invoke(obj, new Object[]{
                    new Bundle()
            });
            method = BatteryStatsHelperClass.getDeclaredMethod("clearStats", new Class[0]);
            method.setAccessible(true);
            method.invoke(obj, new Object[0]);

            // Before SDK 21 refreshStats takes one boolean; from 21 on it takes an int and the
            // user profile list.
            if (Build.VERSION.SDK_INT < 21) {
                Method localObject2 = null;
                localObject2 = BatteryStatsHelperClass.getDeclaredMethod("refreshStats", new Class[]{
                        Boolean.TYPE
                });
                localObject2.setAccessible(true);
                localObject2.invoke(obj, new Object[]{
                        Boolean.valueOf(false)
                });
            } else {
                // The user profiles come through reflection as well. If that or the refresh fails,
                // the failure is only logged and the listing continues with the helper's current
                // state.
                UserManager k3 = (UserManager) mContext.getApplicationContext().getSystemService("user");

                try {
                    Method method1 = k3.getClass().getMethod("getUserProfiles", new Class[0]);
                    method1.setAccessible(true);
                    java.util.List userProfiles = (java.util.List) method1.invoke(k3, new Object[0]);
                    method1 = BatteryStatsHelperClass.getDeclaredMethod("refreshStats", new Class[]{
                            Integer.TYPE, java.util.List.class
                    });
                    method1.setAccessible(true);
                    method1.invoke(obj, new Object[]{
                            Integer.valueOf(0), userProfiles
                    });
                } catch (Exception exception) {
                    Log.e(TAG, (new StringBuilder()).append("getBatteryInfo() ] getUserProfiles Exception : ").append(exception.getMessage()).toString());
                }
            }
        } catch (Exception exception1) {
            exception1.printStackTrace();
            stringbuilder.append(',');
            return stringbuilder.toString();
        }

        try {
            Thread.sleep(100L);
            Method method = BatteryStatsHelperClass.getDeclaredMethod("getUsageList", new Class[0]);
            method.setAccessible(true);
            java.util.List usageList = (java.util.List) method.invoke(obj, new Object[0]);
            method = BatteryStatsHelperClass.getDeclaredMethod("getTotalPower", new Class[0]);
            method.setAccessible(true);
            double totalPower = ((Double) method.invoke(obj, new Object[0])).doubleValue();
            // Per entry: read drain type, uid and packages, choose name, icon and third-party
            // flag, compute the percent of total power, then append a
            // pkg|label|percent|usage|cpu|wake|thirdApp|icon record.
            for (int j = 0; j < usageList.size(); j++) {
                packageName = "";
                icon = "";
                thirdApp = "true";
                drainType = "";
                Field totalPowerField;
                try {
                    totalPowerField = BatterySipperClass.getDeclaredField("totalPowerMah");
                    totalPowerField.get(usageList.get(j));
                } catch (NoSuchFieldException e) {
                    Log.e(TAG, (new StringBuilder()).append("getBatteryInfo() ] totalPowerMah Exception : ").append(e.getMessage()).toString());
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    Log.e(TAG, (new StringBuilder()).append("getBatteryInfo() ] totalPowerMahField.get Exception : ").append(e.getMessage()).toString());
                }
                // This field lookup is outside the inner try, so a missing field ends the whole
                // listing through the outer catch, which appends a comma.
                totalPowerField = BatterySipperClass.getDeclaredField("drainType");
                try {
                    drainType = totalPowerField.get(usageList.get(j)).toString();
                } catch (IllegalAccessException | IllegalArgumentException | NullPointerException e) {
                    Log.w(TAG, e.getMessage());
                    drainType = "";
                }

                method = BatterySipperClass.getDeclaredMethod("getUid", new Class[0]);
                method.setAccessible(true);
                int uid = ((Integer) method.invoke(usageList.get(j), new Object[0])).intValue();
                method = BatterySipperClass.getDeclaredMethod("getPackages", new Class[0]);
                method.setAccessible(true);
                String[] Packages = (String[]) method.invoke(usageList.get(j), new Object[0]);

                if (Packages != null) {

                    for (String str : Packages) {
                        // For uid 1000 only the android package is tried; other uids try each
                        // package until one with an icon resolves.
                        if (uid != 1000 || "android".equals(str)) {

                            try {
                                ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(str, 0);
                                CharSequence labelChar = applicationInfo.loadLabel(mContext.getPackageManager());
                                if (labelChar != null) {
                                    packageName = labelChar.toString();
                                }
                                if (applicationInfo.icon != 0) {
                                    // Marked not third-party when the package matches the
                                    // excluded-cache check, the listed prefixes, the system-type
                                    // check or the tested flag bits.
                                    if (Utils.checkExcluedDataCachePackage(applicationInfo.packageName) || applicationInfo.packageName.startsWith("sec_container") || applicationInfo.packageName.startsWith("com.samsung") || applicationInfo.packageName.startsWith("com.sec") || applicationInfo.packageName.equalsIgnoreCase("com.samsung.android.app.mobiledoctor")
                                            || Utils.isTypeSystem(applicationInfo.uid, mPackageManager.getPackagesForUid(applicationInfo.uid)) || (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1 || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1) {
                                        thirdApp = "false";
                                    }
                                    icon = Utils.getIconStringByapp(mPackageManager, applicationInfo.packageName);
                                    // packageName first holds the label and is then replaced by
                                    // the package name once a package with an icon is found.
                                    packageName = str;
                                    break;
                                }
                            } catch (PackageManager.NameNotFoundException ex) {
                                // packages that cannot be resolved are skipped
                            }
                        }
                    }

                }

                String appLabel = getAppLabel(uid, mContext.getApplicationContext(), drainType);
                try {
                    // Power comes from sumPower, or from the first value of getValues when
                    // sumPower is unavailable. An entry whose power cannot be read either way is
                    // skipped.
                    Method sumPowerMethod = BatterySipperClass.getDeclaredMethod("sumPower", new Class[0]);
                    sumPowerMethod.setAccessible(true);
                    percentOfconsumedPower = ((Double) sumPowerMethod.invoke(usageList.get(j), new Object[0])).doubleValue();

                } catch (Exception exception2) {
                    try {
                        Method sumPowerMethod = BatterySipperClass.getDeclaredMethod("getValues", new Class[0]);
                        sumPowerMethod.setAccessible(true);
                        double ldouble[] = (double[]) sumPowerMethod.invoke(usageList.get(j), new Object[0]);
                        percentOfconsumedPower = ldouble[0];
                    } catch (Exception exception4) {
                        Log.e(TAG, (new StringBuilder()).append("getBatteryInfo() ] sumPowerMethod Exception : ").append(exception4.getMessage()).toString());
                        continue;
                    }
                }

                try {
                    // Same two-place rounding and 0.1 percent cut-off as makeConsumerData,
                    // computed against the helper's total power.
                    percentOfconsumedPower = Double.parseDouble(String.format(Locale.US, "%.2f", percentOfconsumedPower / totalPower * 100D));
                } catch (Exception exception4) {
                    Log.e(TAG, (new StringBuilder()).append("getBatteryInfo() ] sumPowerMethod Exception : ").append(exception4.getMessage()).toString());
                    continue;
                }

                if(percentOfconsumedPower < 0.10) {
                    continue;
                }

                long usageTime;
                try {
                    // Tries the field names ending in Ms, then the shorter names. If both fail,
                    // the exception ends the listing through the outer catch.
                    usageTime = BatterySipperClass.getDeclaredField("usageTimeMs").getLong(usageList.get(j));
                } catch (Exception exception3) {
                    Log.w(TAG, exception3.getMessage());
                    usageTime = BatterySipperClass.getDeclaredField("usageTime").getLong(usageList.get(j));
                }
                long cpuTime;
                try {
                    cpuTime = BatterySipperClass.getDeclaredField("cpuTimeMs").getLong(usageList.get(j));
                } catch (Exception exception3) {
                    Log.w(TAG, exception3.getMessage());
                    cpuTime = BatterySipperClass.getDeclaredField("cpuTime").getLong(usageList.get(j));
                }
                long wakeLockTime;
                try {
                    wakeLockTime = BatterySipperClass.getDeclaredField("wakeLockTimeMs").getLong(usageList.get(j));
                } catch (Exception exception3) {
                    Log.w(TAG, exception3.getMessage());
                    wakeLockTime = BatterySipperClass.getDeclaredField("wakeLockTime").getLong(usageList.get(j));
                }

                if (stringbuilder.length() > 0) {
                    stringbuilder.append(',');
                }
                stringbuilder.append(packageName).append('|').append(appLabel).append('|').append(percentOfconsumedPower).append('|').append(usageTime).append('|').append(cpuTime).append('|').append(wakeLockTime).append('|').append(thirdApp).append('|').append(icon);
            }
        } catch (Exception exception5) {
            exception5.printStackTrace();
            stringbuilder.append(',');
        }

        return stringbuilder.toString();
    }

    /**
     * True only when the provider exists and the query returns at least one row. Any exception,
     * including a missing column, makes it false, and the client is always released.
     */
    private boolean isSupportDB(Uri uri, String[] projection) {
        try {
            ContentProviderClient cp = getProvider(uri);
            if (cp != null) {
                try (Cursor cursor = cp.query(getUri(), projection, null, null, null)) {
                    if (cursor.moveToFirst()) {
                        return true;
                    }
                    Log.i(TAG, "cursor moveToFirst() fail");
                } catch (Exception e) {
                    Log.e(TAG, "isSupportDB() ] contentProvider query fail e : " + e.getMessage());
                } finally {
                    cp.release();
                }
            } else {
                Log.i(TAG, "content provider for all table is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "isSupportDB() ] get contentProvider fail e : " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns the accumulator for a uid, creating a zeroed one the first time so repeated rows for
     * that uid add up.
     */
    private PowerObject getStats(int uid) {
        if (!mTablePowerObj.containsKey(uid)) {
            mTablePowerObj.put(uid, new PowerObject(uid));
        }
        return mTablePowerObj.get(uid);
    }

    /**
     * Parses the host's date as epoch milliseconds. Unparsable input, such as the default empty
     * string, gives 0, which no DAILY window matches.
     */
    private long getSelectedDate(String date) {
        long selectedDate;
        try {
            selectedDate = Long.parseLong(date);
        } catch (Exception e) {
            e.printStackTrace();
            selectedDate = 0;
        }
        return selectedDate;
    }

    /**
     * Walks the summary table from its last row back. TOTAL sums every row and keeps the first
     * start time it sees; DAILY adds only rows whose start is at most the selected date and whose
     * end is later. Each row's end is the next row's start, or now for the last row. Example:
     * starts 100, 200, 300, now 400 and selected 250 sum only the row starting at 200.
     */
    private TotalBatteryData getTotalPower(int mode, String seletedDate) {
        TotalBatteryData data = null;
        Uri uri = getUri();
        long startTime = 0;
        double totalPower = 0;
        int totalDelta = 0;
        long totalScreenOnTime = 0;
        long totalScreenOffTime = 0;
        long selectedDate = getSelectedDate(seletedDate);
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();

        try {
            ContentProviderClient cp = getProvider(uri);
            if (cp != null) {
                String[] projection = new String[]{KEY_START_TIME, KEY_ALL_POWER, KEY_BATTERY_DELTA, KEY_SCREEN_ON_TIME, KEY_SCREEN_OFF_TIME};
                try (Cursor cursor = cp.query(uri, projection, null, null, null)) {
                    Log.i(TAG, "# of Total Power row: " + cursor.getCount());
                    if (cursor.moveToLast() && cursor.getCount() > 0) {
                        int startTimeIdx = cursor.getColumnIndex(KEY_START_TIME);
                        int allPowerIdx = cursor.getColumnIndex(KEY_ALL_POWER);
                        int batteryDeltaIdx = cursor.getColumnIndex(KEY_BATTERY_DELTA);
                        int screenOnTimeIdx = cursor.getColumnIndex(KEY_SCREEN_ON_TIME);
                        int screenOffTimeIdx = cursor.getColumnIndex(KEY_SCREEN_OFF_TIME);
                        do {
                            Log.i(TAG, "type = " + mode + " start = " + new Date(startTime) + " / end = " + new Date(currentTimeMillis) + " / selected = " + new Date(selectedDate));
                            if (mode == TOTAL) {
                                if (startTime == 0) {
                                    startTime = cursor.getLong(startTimeIdx);
                                }
                                totalPower += cursor.getDouble(allPowerIdx);
                                totalDelta += cursor.getInt(batteryDeltaIdx);
                                totalScreenOnTime += cursor.getLong(screenOnTimeIdx);
                                totalScreenOffTime += cursor.getLong(screenOffTimeIdx);
                            } else if (mode == DAILY) {
                                startTime = cursor.getLong(startTimeIdx);
                                if (selectedDate == 0) {
                                    Log.i(TAG, "invalid date parsing : type=" + mode + "date=" + seletedDate);
                                } else if (!(selectedDate >= startTime && selectedDate < currentTimeMillis)) {
                                    Log.i(TAG, "condition bypass~");
                                } else {
                                    startTime = cursor.getLong(startTimeIdx);
                                    totalPower += cursor.getDouble(allPowerIdx);
                                    totalDelta += cursor.getInt(batteryDeltaIdx);
                                    totalScreenOnTime += cursor.getLong(screenOnTimeIdx);
                                    totalScreenOffTime += cursor.getLong(screenOffTimeIdx);
                                }
                            }
                            // Carries this row's start back as the end bound of the earlier row
                            // visited next.
                            currentTimeMillis = startTime;
                        } while (cursor.moveToPrevious());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getTotalPower() ] contentProvider query fail e : " + e.getMessage());
                } finally {
                    cp.release();
                }

                // A summary is built once the client is acquired, even if the query failed, so
                // zeros are reported rather than null.
                data = new TotalBatteryData(startTime, totalPower, totalDelta, totalScreenOnTime, totalScreenOffTime);
            } else {
                Log.i(TAG, "content provider for all table is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "getTotalPower() ] get contentProvider fail e : " + e.getMessage());
        }
        return data;
    }

    /**
     * Decides which power columns a per-period table has. A query naming missing columns throws,
     * which yields false; true needs a first row and both smeared columns present.
     */
    private boolean isSmearedPower(ContentProviderClient providerClient, Uri uri, String[] projection) {
        try (Cursor columnCheckCursor = providerClient.query(uri, projection, null, null, null)) {
            if (columnCheckCursor != null && columnCheckCursor.moveToFirst()) {
                int colSmearedPower = columnCheckCursor.getColumnIndex(KEY_SMEARED_POWER);
                int colBgSmearedPower = columnCheckCursor.getColumnIndex(KEY_BG_SMEARED_POWER);
                return colSmearedPower > -1 && colBgSmearedPower > -1;
            }
        } catch (Exception e) {
            Log.e(TAG, "fail to get columnCheckCursor exception : " + e.getMessage());
        }
        return false;
    }

    private ContentProviderClient getProvider(Uri uri) {
        return mContext.getContentResolver().acquireContentProviderClient(uri);
    }

    /**
     * The two projections differ only in the foreground and background power columns, so
     * setPowerObject reads the other columns by the same names.
     */
    private String[] getProjection(boolean bSmearedPower) {
        String[] projection = bSmearedPower ? new String[]{KEY_UID, KEY_SMEARED_POWER, KEY_CPU_TIME, KEY_WAKE_TIME, KEY_MOBILE_ACTIVE, KEY_MOBILE_PACKETS, KEY_WIFI_PACKETS, KEY_WALARM, KEY_BG_SMEARED_POWER, KEY_BG_CPU_TIME, KEY_BG_WAKE_TIME, KEY_BG_MOBILE_ACTIVE, KEY_BG_MOBILE_PACKETS, KEY_BG_WIFI_PACKETS, KEY_BG_WALARM} : new String[]{KEY_UID, KEY_POWER, KEY_CPU_TIME, KEY_WAKE_TIME, KEY_MOBILE_ACTIVE, KEY_MOBILE_PACKETS, KEY_WIFI_PACKETS, KEY_WALARM, KEY_BG_POWER, KEY_BG_CPU_TIME, KEY_BG_WAKE_TIME, KEY_BG_MOBILE_ACTIVE, KEY_BG_MOBILE_PACKETS, KEY_BG_WIFI_PACKETS, KEY_BG_WALARM};
        return projection;
    }

    /**
     * True for packages to exclude from the third-party set: the excluded-cache check, the listed
     * name prefixes, this app itself, or a uid the system-type check flags.
     */
    private boolean checkApp(String packageName, int packageuid) {
        return Utils.checkExcluedDataCachePackage(packageName)
                || packageName.startsWith("sec_container") || packageName.startsWith("com.samsung") || packageName.startsWith("com.sec")
                || packageName.equalsIgnoreCase("com.samsung.android.app.mobiledoctor")
                || Utils.isTypeSystem(packageuid, mPackageManager.getPackagesForUid(packageuid));
    }

    /**
     * Adds one per-uid row into mTablePowerObj. Uids 0 to 9999 are skipped, as are packages that
     * do not resolve, have no icon or match checkApp. Name and icon are overwritten on every row
     * for that uid, while the counters accumulate.
     */
    private void setPowerObject(Cursor cursor, boolean smearedPower) {
        String defaultPkg = "";
        int uid = Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_UID)));
        defaultPkg = mAppDetailUsageReplica.getDefaultPackageName(mContext, uid);
        if (uid >= 0 && uid < 10000) {
            return;
        }
        ApplicationInfo applicationInfo;
        try {
            if (mIsMaintenanceMode) {
                applicationInfo = Utils.getApplicationInfoMaintenance(mPackageManager, defaultPkg);
            } else {
                applicationInfo = mPackageManager.getApplicationInfo(defaultPkg, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "setPowerObject() ] NameNotFoundException : " + defaultPkg);
            return;
        }

        if (applicationInfo != null && applicationInfo.icon != 0) {
            String label;
            String iconString;
            String packageName = applicationInfo.packageName;
            boolean flagCheck = checkApp(packageName, applicationInfo.uid);
            if (flagCheck) {
                return;
            }
            label = mPackageManager.getApplicationLabel(applicationInfo).toString();
            iconString = Utils.getIconStringByapp(mPackageManager, packageName);

            double power = cursor.getDouble(cursor.getColumnIndex(smearedPower ? KEY_SMEARED_POWER : KEY_POWER));
            long cpuTime = cursor.getLong(cursor.getColumnIndex(KEY_CPU_TIME));
            long wakeTime = cursor.getLong(cursor.getColumnIndex(KEY_WAKE_TIME));
            long mobilActive = cursor.getLong(cursor.getColumnIndex(KEY_MOBILE_ACTIVE));
            long mobilPackets = cursor.getLong(cursor.getColumnIndex(KEY_MOBILE_PACKETS));
            long wifiPackets = cursor.getLong(cursor.getColumnIndex(KEY_WIFI_PACKETS));
            int walarms = cursor.getInt(cursor.getColumnIndex(KEY_WALARM));
            double bg_power = cursor.getDouble(cursor.getColumnIndex(smearedPower ? KEY_BG_SMEARED_POWER : KEY_BG_POWER));
            long bg_cpuTime = cursor.getLong(cursor.getColumnIndex(KEY_BG_CPU_TIME));
            long bg_wakeTime = cursor.getLong(cursor.getColumnIndex(KEY_BG_WAKE_TIME));
            long bg_mobilActive = cursor.getLong(cursor.getColumnIndex(KEY_BG_MOBILE_ACTIVE));
            long bg_mobilPackets = cursor.getLong(cursor.getColumnIndex(KEY_BG_MOBILE_PACKETS));
            long bg_wifiPackets = cursor.getLong(cursor.getColumnIndex(KEY_BG_WIFI_PACKETS));
            int bg_walarms = cursor.getInt(cursor.getColumnIndex(KEY_BG_WALARM));

            PowerObject obj = getStats(uid);
            obj.name = label;
            obj.icon = iconString;
            obj.totalPower += power;
            obj.cpuTime += cpuTime;
            obj.wakeLockTime += wakeTime;
            obj.mobileActive += mobilActive;
            obj.mobilePackets += mobilPackets;
            obj.wifiPackets += wifiPackets;
            obj.walarm += walarms;
            obj.totalPower_bg += bg_power;
            obj.cpuTime_bg += bg_cpuTime;
            obj.wakeLockTime_bg += bg_wakeTime;
            obj.mobileActive_bg += bg_mobilActive;
            obj.mobilePackets_bg += bg_mobilPackets;
            obj.wifiPackets_bg += bg_wifiPackets;
            obj.walarm_bg += bg_walarms;
        }
    }

    /**
     * Reads the per-uid table of the period starting at startTime and merges each row into
     * mTablePowerObj. Callers may invoke it for several periods to sum them.
     */
    private void setAppUsage(long startTime) {
        String contentUrl = getUrl() + "/batterystat_ext/" + startTime;
        Uri uri = Uri.parse(contentUrl);

        try {
            ContentProviderClient providerClient = getProvider(uri);

            if (providerClient != null) {
                try {
                    boolean bSmearedPower = isSmearedPower(providerClient, uri, new String[]{KEY_SMEARED_POWER, KEY_BG_SMEARED_POWER});
                    Log.i(TAG, "check_smeared_power_column : " + bSmearedPower);
                    String[] projection = getProjection(bSmearedPower);

                    try (Cursor appCursor = providerClient.query(uri, projection, null, null, null)) {
                        if (appCursor != null && appCursor.moveToFirst()) {
                            do {
                                setPowerObject(appCursor, bSmearedPower);
                            } while (appCursor.moveToNext());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "fail to get cursor app exception : " + e.getMessage());
                    }
                } finally {
                    // Released in finally so the client is returned even when the column check or
                    // the row loop throws.
                    providerClient.release();
                }
            } else {
                Log.e(TAG, "content provider app table is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "fail to get ContentProviderClient exception : " + e.getMessage());
        }
    }

    private ArrayList<PowerObject> getPowerEntries() {
        ArrayList<PowerObject> powerEntries = new ArrayList<PowerObject>();
        for (Map.Entry<Integer, PowerObject> entry : mTablePowerObj.entrySet()) {
            powerEntries.add(entry.getValue());
        }
        return powerEntries;
    }

    /**
     * Finds the period containing the given date and accumulates only that period's apps. Returns
     * null when the provider is missing or the table is empty, and a possibly empty list
     * otherwise.
     */
    private ArrayList<PowerObject> getDailyUsageList(String date) {
        _end = 0;
        _start = 0;

        mTablePowerObj.clear();
        long selectedDate = getSelectedDate(date);

        ArrayList<PowerObject> powerEntries = null;
        Uri uri = getUri();

        try {
            ContentProviderClient contentProvider = getProvider(uri);
            if (contentProvider != null) {
                try (Cursor cursor = contentProvider.query(uri, new String[]{KEY_START_TIME}, null, null, null)) {
                    if (!cursor.moveToLast()) {
                        cursor.close();
                        Log.e(TAG, "getDailyUsageList() ] no tables found, closing cursor");
                        return powerEntries;
                    }

                    long start = 0;
                    long end = 0;

                    // Walks from the last row back. end is now for the first row visited and the
                    // previous row's start after that. A row matches when start <= selected < end.
                    for (int i = 0; i < cursor.getCount(); ++i) {
                        if (end == 0) {
                            end = System.currentTimeMillis();
                        } else {
                            end = start;
                        }

                        start = cursor.getLong(cursor.getColumnIndex(KEY_START_TIME));

                        if (selectedDate >= start && selectedDate < end) {
                            _start = start;
                            _end = end;

                            setAppUsage(start);
                        }

                        cursor.moveToPrevious();
                    }

                    powerEntries = getPowerEntries();
                } finally {
                    contentProvider.release();
                }
            } else {
                Log.e(TAG, "getDailyUsageList() ] content provider for all table is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "getDailyUsageList() ] fail to get ContentProviderClient exception : " + e.getMessage());
        }
        return powerEntries;

    }

    /**
     * Accumulates every period's per-uid table into one set of totals, so the same uid's usage
     * from different periods is summed. _start ends as the smallest start_time seen.
     */
    private ArrayList<PowerObject> getTotalUsageList() {
        ArrayList<PowerObject> powerEntries = null;
        _end = System.currentTimeMillis();
        _start = 0;

        mTablePowerObj.clear();

        Uri uri = getUri();

        try {
            ContentProviderClient contentProvider = getProvider(uri);
            if (contentProvider != null) {
                String[] projection = new String[]{KEY_START_TIME, KEY_ALL_POWER};

                try (Cursor cursor = contentProvider.query(uri, projection, null, null, null)) {
                    // An empty table returns null, which getBatteryWeeklyStats turns into N/S.
                    if (!cursor.moveToFirst() || cursor.getCount() <= 0) {
                        cursor.close();
                        Log.e(TAG, "getTotalUsageList() ] no tables found, closing cursor");
                        return powerEntries;
                    }

                    do {
                        long start_time = cursor.getLong(cursor.getColumnIndex(KEY_START_TIME));
                        if (_start == 0 || _start > start_time) {
                            _start = start_time;
                        }
                        Log.i(TAG, "getTotalUsageList() ] start_time : " + start_time + " / allPower : " + cursor.getDouble(cursor.getColumnIndex(KEY_ALL_POWER)));

                        setAppUsage(start_time);

                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    Log.e(TAG, "getTotalUsageList() ] fail to query ContentProviderClient exception : " + e.getMessage());
                } finally {
                    contentProvider.release();
                }

                // After a query failure the list still holds whatever was accumulated before the
                // failure, possibly nothing.
                powerEntries = getPowerEntries();
            } else {
                Log.e(TAG, "getTotalUsageList() ] content provider for all table is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "getTotalUsageList() ] powerEntries exception : " + e.getMessage());
        }
        return powerEntries;
    }

    @SuppressWarnings("unused")
    private void checkPowerEntriesForDebug(ArrayList<PowerObject> powerEntries) {
        Collections.sort(powerEntries, new Comparator<PowerObject>() {
            public int compare(PowerObject a, PowerObject b) {
                return Double.compare(b.totalPower, a.totalPower);
            }
        });
        Log.i(TAG, "=> Total # of Apps : " + powerEntries.size());
        double weeklyTotalPowermkyLogic_between_Legacy = 0;
        for (int i = 0; i < powerEntries.size(); ++i) {
            PowerObject comUsage = powerEntries.get(i);
            if (comUsage.totalPower < 0.01) {
                continue;
            }
            Log.i(TAG, "[getUsageList] " + comUsage);
            weeklyTotalPowermkyLogic_between_Legacy += comUsage.totalPower;
        }
        Log.i(TAG, "weeklyTotalPowermkyLogic : " + weeklyTotalPowermkyLogic_between_Legacy);
    }

    /**
     * Builds a JSON array from PowerObject or TotalBatteryNewData elements; elements of any other
     * type are left out, so the array may be shorter than the list.
     */
    private <T> String list2JSONString(List<T> list) {
        Log.i(TAG, "list2JSONString() ] list size =" + list.size());

        JSONArray jsonArray = new JSONArray();
        for (T object : list){
            if (object instanceof PowerObject) {
                jsonArray.put(((PowerObject) object).toJsonObject());
            } else if (object instanceof TotalBatteryNewData) {
                jsonArray.put(((TotalBatteryNewData) object).toJSONObject());
            }
        }

        String result = jsonArray.toString();
        Log.i(TAG, "list2JSONString() ] result : " + result);
        return result;
    }

    /**
     * Per-uid sums for the weekly report, foreground and _bg counterparts. Instances exist only
     * inside mTablePowerObj and are created zeroed by getStats.
     */
    private class PowerObject {
        int uid;
        String name;
        String icon;
        double totalPower;
        long cpuTime;
        long wakeLockTime;
        long mobileActive;
        long mobilePackets;
        long wifiPackets;
        int walarm;
        double totalPower_bg;
        long cpuTime_bg;
        long wakeLockTime_bg;
        long mobileActive_bg;
        long mobilePackets_bg;
        long wifiPackets_bg;
        int walarm_bg;

        private PowerObject(int uid) {
            this.uid = uid;
            totalPower = 0;
            cpuTime = 0;
            wakeLockTime = 0;
            mobileActive = 0;
            mobilePackets = 0;
            wifiPackets = 0;
            walarm = 0;
            totalPower_bg = 0;
            cpuTime_bg = 0;
            wakeLockTime_bg = 0;
            mobileActive_bg = 0;
            mobilePackets_bg = 0;
            wifiPackets_bg = 0;
            walarm_bg = 0;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "UID %d : power %f cpu %d wake %d mobileActive %d mobilePackets %d wifiPackets %d walarm %d", uid, totalPower, cpuTime, wakeLockTime, mobileActive, mobilePackets, wifiPackets, walarm);
        }

        public JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            try {
                // The package is resolved again from the uid at serialisation time; power values
                // are text with three decimals in the device locale.
                String pkgName = mAppDetailUsageReplica.getDefaultPackageName(mContext, uid);
                json.put("Package", pkgName);
                json.put("Name", name);
                json.put("Iconpath", icon);
                json.put("TotalPower", String.format(Locale.getDefault(), "%.3f", totalPower));
                json.put("CpuTime", cpuTime);
                json.put("WakeLockTime", wakeLockTime);
                json.put("MobilePackets", mobilePackets);
                json.put("WifiPackets", wifiPackets);
                json.put("Walarm", walarm);
                json.put("TotalPower_bg", String.format(Locale.getDefault(), "%.3f", totalPower_bg));
                json.put("CpuTime_bg", cpuTime_bg);
                json.put("WakeLockTime_bg", wakeLockTime_bg);
                json.put("MobileActive_bg", mobileActive_bg);
                json.put("MobilePackets_bg", mobilePackets_bg);
                json.put("WifiPackets_bg", wifiPackets_bg);
                json.put("Walarm_bg", walarm_bg);
            } catch (JSONException e) {
                Log.e(TAG, "toJSONObject() ] PowerObject JSONException e : " + e.getMessage());
            }
            return json;
        }
    }

    /**
     * True when the summary table's cursor exposes either discharge column. A query for absent
     * columns throws and so yields false; cursor and client are released on every path.
     */
    private boolean isBatteryExtContainDischarge() {
        ContentProviderClient providerClient = null;
        Cursor cursor = null;

        try {
            providerClient = mContext.getContentResolver().acquireContentProviderClient(getUri());
            if (providerClient == null) {
                return false;
            }

            String[] projection = {KEY_SCREEN_ON_DISCHARGE, KEY_SCREEN_OFF_DISCHARGE};

            try {
                cursor = providerClient.query(getUri(), projection, null, null, null);

                String[] columnNames = cursor.getColumnNames();
                for (String columnName : columnNames) {
                    if (columnName.equals(KEY_SCREEN_ON_DISCHARGE) || columnName.equals(KEY_SCREEN_OFF_DISCHARGE)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "isBatteryExtContainDischarge() ] fail to get cursor ex : " + e.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "isBatteryExtContainDischarge() ] fail to get provider ex : " + e.getMessage());
        } finally {
            if (providerClient != null) providerClient.release();
        }

        return false;
    }

    /**
     * One TotalBatteryNewData per summary row, newest row first, since the cursor is walked from
     * its last row back. Null when the table has no rows or no provider is available; a failing
     * query returns the rows read so far.
     */
    private ArrayList<TotalBatteryNewData> getNewPowerDailySummary() {
        ArrayList<TotalBatteryNewData> totalNewList = new ArrayList<>();

        if (getTotalStartTime() == null) {
            return null;
        }
        ContentProviderClient cp = null;
        Cursor cursor = null;
        try {
            cp = mContext.getContentResolver().acquireContentProviderClient(getUri());
            if (cp != null) {
                String[] projection = new String[]{KEY_START_TIME, KEY_ALL_POWER, KEY_BATTERY_DELTA, KEY_SCREEN_ON_TIME, KEY_SCREEN_OFF_TIME, KEY_SCREEN_ON_DISCHARGE, KEY_SCREEN_OFF_DISCHARGE};
                try {
                    cursor = cp.query(getUri(), projection, null, null, null);
                    if (cursor.moveToLast()) {
                        int startTimeIdx = cursor.getColumnIndex(KEY_START_TIME);
                        int allPowerIdx = cursor.getColumnIndex(KEY_ALL_POWER);
                        int batteryDeltaIdx = cursor.getColumnIndex(KEY_BATTERY_DELTA);
                        int screenOnTimeIdx = cursor.getColumnIndex(KEY_SCREEN_ON_TIME);
                        int screenOffTimeIdx = cursor.getColumnIndex(KEY_SCREEN_OFF_TIME);
                        int screenOnDischargeIdx = cursor.getColumnIndex(KEY_SCREEN_ON_DISCHARGE);
                        int screenOffDischargeIdx = cursor.getColumnIndex(KEY_SCREEN_OFF_DISCHARGE);
                        while (!cursor.isBeforeFirst()) {
                            long startTime = cursor.getLong(startTimeIdx);
                            double totalPower = cursor.getDouble(allPowerIdx);
                            int totalDelta = cursor.getInt(batteryDeltaIdx);
                            long totalScreenOnTime = cursor.getLong(screenOnTimeIdx);
                            long totalScreenOffTime = cursor.getLong(screenOffTimeIdx);
                            double totalScreenOnDischarge = cursor.getDouble(screenOnDischargeIdx);
                            double totalScreenOffDischarge = cursor.getDouble(screenOffDischargeIdx);

                            TotalBatteryNewData data = new TotalBatteryNewData(startTime, totalPower, totalDelta, totalScreenOnTime, totalScreenOffTime, totalScreenOnDischarge, totalScreenOffDischarge);

                            totalNewList.add(data);
                            cursor.moveToPrevious();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getNewPowerDailySummary() ] content provider query fail e : " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                Log.e(TAG, "getNewPowerDailySummary() ] content provider for all table is null");
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "getNewPowerDailySummary() ] fail to get content provider e : " + e.getMessage());
        } finally {
            if (cp != null) {
                cp.release();
            }
        }
        return totalNewList;
    }

    /**
     * Start times of every summary row in cursor order. Null covers an empty table, a missing
     * provider and any query failure, so callers need not tell these apart.
     */
    private ArrayList<Long> getTotalStartTime() {
        ArrayList<Long> startTimeList = new ArrayList<>();
        ContentProviderClient cp = null;
        Cursor cursor = null;

        try {
            cp = mContext.getContentResolver().acquireContentProviderClient(getUri());
            if (cp != null) {
                String[] projection = new String[]{KEY_START_TIME};
                try {
                    cursor = cp.query(getUri(), projection, null, null, null);
                    int startTimeIdx = cursor.getColumnIndex(KEY_START_TIME);

                    if (!cursor.moveToFirst()) {
                        return null;
                    }

                    while (!cursor.isAfterLast()) {
                        long startTime = cursor.getLong(startTimeIdx);
                        startTimeList.add(startTime);
                        cursor.moveToNext();
                    }

                } catch (Exception e) {
                    Log.e(TAG, "getTotalStartTime() ] cursor exception : " + e.getMessage());
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                Log.e(TAG, "content provider for all table is null");
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "getTotalStartTime() ] ContentProviderClient exception : " + e.getMessage());
            return null;
        } finally {
            if (cp != null) {
                cp.release();
            }
        }

        return startTimeList;
    }

    /**
     * Maps drain-type names from the reflection path to localized labels. APP and USER share the
     * OS process label; any other name is returned unchanged.
     */
    private String getApplicationName(Resources res, String drainType) {
        switch (drainType) {
            case "PHONE":
                drainType = res.getString(R.string.power_phone);
                break;

            case "CELL":
                drainType = res.getString(R.string.power_cell);
                break;

            case "SCREEN":
                drainType = res.getString(R.string.power_screen);
                break;

            case "WIFI":
                drainType = res.getString(R.string.power_wifi);
                break;

            case "BLUETOOTH":
                drainType = res.getString(R.string.power_bluetooth);
                break;

            case "APP":
                drainType = res.getString(R.string.android_os_process);
                break;

            case "USER":
                drainType = res.getString(R.string.android_os_process);
                break;

            case "IDLE":
                drainType = res.getString(R.string.power_idle);
                break;

            default:
                break;
        }
        return drainType;
    }

    /**
     * Picks a display label for a uid. With no packages, uid 0 maps by drain type, 1000 to Android
     * System and others to Unknown. With packages, labels replace entries up to the first one with
     * an icon; a single package gives its label directly.
     */
    private String getAppLabel(int uid, Context context, String drainType) {
        String label = "";
        String[] packages = null;
        String[] resultPkg = null;
        PackageManager pm = context.getPackageManager();
        packages = pm.getPackagesForUid(uid);
        if (packages != null) {
            resultPkg = new String[packages.length];
            System.arraycopy(packages, 0, resultPkg, 0, packages.length);
            for (int i = 0; i < resultPkg.length; i++) {
                try {
                    ApplicationInfo aInfo;
                    if (mIsMaintenanceMode) {
                        aInfo = Utils.getApplicationInfoMaintenance(pm, resultPkg[i]);
                    } else {
                        aInfo = pm.getApplicationInfo(resultPkg[i], 0);
                    }
                    if (aInfo != null) {
                        CharSequence c = aInfo.loadLabel(pm);

                        resultPkg[i] = c.toString();
                        if (aInfo.icon != 0) {
                            break;
                        }
                    }

                } catch (PackageManager.NameNotFoundException e) {
                }

            }

        } else {
            resultPkg = null;
            if (uid == 0) {
                label = getApplicationName(context.getResources(), drainType);
            } else if (uid == 1000) {
                label = "Android System";
            } else {
                label = "Unknown";
            }
        }
        if (resultPkg != null) {
            if (resultPkg.length == 1) {
                label = resultPkg[0];
            } else if (resultPkg.length > 1) {
                // With several packages, the first package whose info carries a shared-user label
                // decides: uid 0 and 1000 get fixed labels, others the shared-user text. If none
                // applies, the label stays empty.
                for (String nAPkg : resultPkg) {

                    try {
                        PackageInfo oPinfo = pm.getPackageInfo(nAPkg, 0);
                        if (oPinfo.sharedUserLabel != 0) {
                            if (uid == 0) {
                                label = getApplicationName(context.getResources(), drainType);
                            } else if (uid == 1000) {
                                label = "Android System";
                            } else {
                                CharSequence nm = pm.getText(nAPkg, oPinfo.sharedUserLabel, oPinfo.applicationInfo);
                                if (nm != null) {
                                    label = nm.toString();
                                    break;
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {

                    }
                }
            }
        }
        return label;
    }

    /**
     * Re-checks repair mode on every call, so all summary-table queries follow the current mode.
     */
    private Uri getUri() {
        Uri uri;

        if (Utils.isDeviceUserRepairMode(mContext)) {
            uri = CONTENT_URI_EXT_ALL_POWER_REPAIR;
        } else {
            uri = CONTENT_URI_EXT_ALL_POWER;
        }
        Log.i(TAG, "getUri : " + uri);
        return uri;
    }

    /**
     * Base address used to build the per-period table URIs in setAppUsage, with the same
     * repair-mode switch as getUri.
     */
    private String getUrl() {
        String url;

        if (Utils.isDeviceUserRepairMode(mContext)) {
            url = URL_REPAIR;
        } else {
            url = URL;
        }
        Log.i(TAG, "getURL : " + url);
        return url;
    }

    /**
     * Wraps the result in the host's result-text form, giving the one item ZL the result string as
     * its value.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt resultString1 = new GdResultTxt("ZL", "Test1", Utils.getResultString(result));
        GdResultTxtBuilder resultBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", resultString1);
        setResult(result, resultBuilder);
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // A host-reported exception during diagnosis is recorded as NA instead of PASS.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int numOfDefect) {
        setGdResult(result);
    }

    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(final GDHostMessage hostMessage) {
            if (hostMessage == null) return;

            // Other message kinds are ignored. TYPE defaults to DAILY and DATE to an empty string,
            // so a request without a date gets an empty DAILY report.
            if (hostMessage.getWhat().contentEquals("WEEKLY_BATTERYSTATS")) {
                final int type = hostMessage.getInt("TYPE", 0);
                final String date = hostMessage.getString("DATE", "");

                // The report is built on a new thread, off the thread that delivered the message;
                // it uses the same shared fields as startDiagnosis.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendDiagMessage(new GDNotiBundle("WEEK_RESULT").putString("USAGE_WEEK", getBatteryWeeklyStats(type, date)));
                    }
                });
                thread.start();
            }
        }
    };

}//MobileDoctor_Battery
