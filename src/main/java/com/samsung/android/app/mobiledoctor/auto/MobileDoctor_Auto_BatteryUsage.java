/*
 * Runs the battery-usage auto diagnostic. startDiagnosis reports NA when the test is excluded or
 * the stored process type contains OQC. Otherwise it records whether the device is in user repair
 * mode, registers a host listener and asks the host to start parsing battery stats. After that the
 * host drives the work by messages: app-list requests are answered from installed-package info,
 * and a graph-app-list request is answered on a worker thread with a period summary plus the top
 * five apps by power usage. The graph-complete message sets the result from the daily current
 * figure, while CheckBatteryUsage is a separate path that copies battery logs and scores running
 * processes by CPU time.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.control.AppDetailUsageReplica;
import com.samsung.android.app.mobiledoctor.control.PeriodBatteryUsageData;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.sdhms.SemBatteryStats;
import com.samsung.android.sdhms.SemBatteryUsageStats;
import com.samsung.android.sdhms.SemDeviceHealthManager;
import com.samsung.android.sdhms.SemMaintenanceModeBatteryStatsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

// This class collect BatteryUsage Log data
@DiagnosticsUnitAnno(DiagCode = "BN1", DiagType = DiagType.AUTO)
public class MobileDoctor_Auto_BatteryUsage extends MobileDoctorBase {

    /**
     * Accumulates records shaped type&&name&&package&&usage, each failing record followed by "||";
     * only getRunningProcess appends to it, and nothing in this class resets it.
     */
    private String mBatteryUsageAppList;
    private final String TAG = "Auto_BatteryUsage";
    /**
     * Number of non-system processes whose CPU share reached 5 percent in the latest
     * getRunningProcess run; every result reports it as Battery_Cnt, so results set by other paths
     * after Initialize carry 0.
     */
    private int mFailedAppCount;
    /**
     * Sum of the user and system fields of the first /proc/stat line, written by CheckBatteryUsage
     * and used as the divisor in getRunningProcess, which therefore has to run after it.
     */
    private double totalTime;
    private PackageManager mPackageManager;
    private ActivityManager mActivityManager;
    /**
     * Set in startDiagnosis and read by the host listener, sendAppList and every
     * AppDetailUsageReplica built here, so it must be set before host messages arrive.
     */
    private boolean mIsMaintenanceMode = false;

    @Override
    public void Initialize(Context context, Handler handler) {
        // Must run before startDiagnosis, because the listener, the package lookups and
        // setGdResult all use mContext and mPackageManager.
        this.mContext = context;
        this.mPackageManager = this.mContext.getPackageManager();
        // "activity" is the value of Context.ACTIVITY_SERVICE, so this yields the ActivityManager
        // used by getRunningProcess.
        this.mActivityManager = (ActivityManager)this.mContext.getSystemService("activity");
        this.mFailedAppCount = 0x0;
    }

    @Override
    public void startDiagnosis(GDBundle cmd) {
        Log.i(TAG, "startDiagnosis");
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "isExceptedTest");
            this.setGdResult(Defines.ResultType.NA);
            return;
        }

        // An unset preference defaults to "IQC", so the test proceeds; any stored value containing
        // OQC ends the test with NA.
        if (GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("OQC")) {
            Log.i(TAG, "isOQCTest. Result NA");
            setGdResult(Defines.ResultType.NA);
            return;
        }

        mIsMaintenanceMode = Utils.isDeviceUserRepairMode(mContext);
        Log.i(TAG, "MaintenanceMode : "+ mIsMaintenanceMode);

        // Registering before the start notification means host replies to that notification find a
        // listener already in place.
        setHostNotificationListener(mHostNotificationListener);

        sendDiagMessage(new GDNotiBundle("BATTERY_STATS_PARSING_START"));
    }

    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage gdHostMessage) {
            // A null message and any message kind not matched below are ignored.
            if(gdHostMessage != null){
                Log.i(TAG, "mHostNotificationListener");
                String data = gdHostMessage.getWhat();

                if (data.contentEquals("GET_TOP_PACKAGE")) {
                    Log.i(TAG, "GET_TOP_PACKAGE");
                    List<String> getList = gdHostMessage.getList("TOPAPPLIST");
                    sendAppList(getList, true);
                } else if (data.contentEquals("GET_USAGE_PACKAGE")) {
                    Log.i(TAG, "GET_USAGE_PACKAGE");
                    List<String> getList = gdHostMessage.getList("USAGEAPPLIST");
                    sendAppList(getList, false);
                } else if (data.contentEquals("BATTERY_GRAPH_PARSING_COMPLETE")) {
                    Log.i(TAG, "BATTERY_GRAPH_PARSING_COMPLETE received");
                    // Missing keys default to 0; only currentPerDay decides the result: 120 gives
                    // CHECK, 99 gives PASS, and an absent value gives PASS. tempPerDay is only
                    // logged.
                    int currentPerDay = gdHostMessage.getInt("CURRENT_PER_DAY", 0);
                    int tempPerDay = gdHostMessage.getInt("TEMP_PER_DAY", 0);
                    Log.i(TAG,"currentPerDay : " + currentPerDay);
                    Log.i(TAG,"tempPerDay : " + tempPerDay);
                    setGdResult(currentPerDay >= 100 ? Defines.ResultType.CHECK : Defines.ResultType.PASS);
                } else if (data.contentEquals("REQUEST_BATTERY_GRAPH_APP_LIST")) {
                    Log.i(TAG, "REQUEST_BATTERY_GRAPH_APP_LIST received");
                    // Read on the listener's thread before the worker starts; it is -1 if the
                    // reflective lookup fails.
                    int capacity = getBatteryTotalCapacity(mContext);
                    // Both times must arrive as decimal strings, because the empty default makes
                    // parseLong throw NumberFormatException before any reply is built.
                    long start = Long.parseLong(gdHostMessage.getString("START_TIME", ""));
                    long end = Long.parseLong(gdHostMessage.getString("END_TIME", ""));

                    Log.i(TAG, "start : " + start + " / end : " + end);
                    // The stats query runs off the listener thread and a reply is always sent:
                    // "NOTSUPPORT" below API 29 or when the query throws before value is assigned,
                    // "" when the summary finds no data, otherwise the summary.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String value = "NOTSUPPORT";

                            if (Build.VERSION.SDK_INT >= 29) {
                                // The maintenance-mode manager needs both repair mode and API 35;
                                // repair mode on API 29 to 34 falls through to the device health
                                // manager.
                                if (mIsMaintenanceMode && Build.VERSION.SDK_INT >= 35) {
                                    try {
                                        SemMaintenanceModeBatteryStatsManager semMaintenanceModeBatteryStatsManager = new SemMaintenanceModeBatteryStatsManager(mContext);
                                        List<SemBatteryUsageStats> batteryStatList = semMaintenanceModeBatteryStatsManager.getBatteryStats(start, end);
                                        value = dumpStatsSummaryMaintenanceMode(batteryStatList);
                                    } catch (NoSuchMethodError e) {
                                        e.printStackTrace();
                                    } catch (NoClassDefFoundError e) {
                                        e.printStackTrace();
                                    } catch (NoSuchFieldError e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        SemDeviceHealthManager mDeviceHealthManager = new SemDeviceHealthManager();
                                        List<SemBatteryStats> batteryStatList = mDeviceHealthManager.getBatteryStats(0, start, end, true);
                                        value = dumpStatsSummary(batteryStatList);
                                    } catch (NoSuchMethodError e) {
                                        e.printStackTrace();
                                    } catch (NoClassDefFoundError e) {
                                        e.printStackTrace();
                                    } catch (NoSuchFieldError e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The reply carries the capacity figure together with either the
                            // "summary|json" string or one of the fallback values.
                            GDNotiBundle message = new GDNotiBundle("BATTERY_USING_APP_LIST");
                            message.putInt("TOTAL_CAPACITY", capacity);
                            message.putString("APP_LIST", value);
                            sendDiagMessage(message);
                        }
                    });
                    thread.start();
                }
            }
        }
    };
    /**
     * Answers an app-list request. For each requested name, in request order, it takes the first
     * installed app whose trimmed package name matches and bundles its icon string, label and
     * package name. Names with no match are dropped, and nothing is sent when none match. A null
     * list or any lookup failure is caught and logged, so the host gets no reply in those cases.
     */
    private void sendAppList(List<String> key2List, boolean isTopApp) {
        List<GDBundle> appList = new ArrayList<>();

        try {
            List<ApplicationInfo> installedApps;
            // In repair mode the installed-app list comes from the maintenance-aware helper
            // instead of the normal PackageManager query.
            if (mIsMaintenanceMode) {
                installedApps = Utils.getApplicationInfoListMaintenance(mPackageManager);
            } else {
                installedApps = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            }

            Log.i(TAG, "installedApps size : " + installedApps.size());
            Log.i(TAG, "key2List size : " + key2List.size());

            for(String key2 : key2List) {
                for(ApplicationInfo pkg : installedApps) {
                    if(pkg.packageName.trim().equals(key2.trim())) {
                        GDBundle appInfo = new GDBundle("APP_INFO");
                        String getIconStringByapp = Utils.getIconStringByapp(mPackageManager, pkg.packageName);
                        appInfo.putString("APP_ICON", getIconStringByapp);
                        appInfo.putString("APP_NAME", mPackageManager.getApplicationLabel(pkg).toString());
                        appInfo.putString("PACKAGE_NAME", pkg.packageName);
                        appList.add(appInfo);
                        break;
                    }
                }
            }

            if(appList.size() > 0) {
                Log.i(TAG, "appList.size() : " + appList.size());
                // The same bundle list is sent under one of two message kinds, chosen by which
                // request triggered it.
                GDNotiBundle message = new GDNotiBundle(isTopApp ? "BATTERY_TOP_APP_LIST" : "BATTERY_USAGE_APP_LIST");
                message.putBundleList("APP_LIST", appList);
                sendDiagMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "exception : " +  e);
        }
    }
    /**
     * Runs the command and returns its standard output with every line ending in '\n'. If the
     * command fails partway, it returns whatever was read before the failure, possibly an empty
     * string.
     */
    public String shellCommand(String[] cmd) {
        StringBuilder sb = new StringBuilder();
        Process proc = null;

        try {
            proc = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while (true) {

                String str = reader.readLine();
                if (str == null) {
                    break;
                }
                sb.append(str);
                sb.append('\n');
            }
            proc.destroy();
        }catch(Exception e) {
            e.fillInStackTrace();
            Log.i(TAG,"Unable to execute ["+cmd[0]+"] command");
            Log.i(TAG,"Unable to execute ["+cmd[1]+"] command");
        }

        return sb.toString();

    }
    /**
     * Reads "battery.capacity" from the internal PowerProfile by reflection and truncates the
     * double to an int, so 4855.0 becomes 4855; it returns -1 when the class, constructor or
     * method cannot be used.
     */
    public int getBatteryTotalCapacity(Context context) {
        int value = -1;
        try {
            Class<?> powerProfileClass = Class.forName("com.android.internal.os.PowerProfile");
            Object powerProfile = powerProfileClass.getConstructor(Context.class).newInstance(context);
            value = (int) (double) Class.forName("com.android.internal.os.PowerProfile").getMethod("getAveragePower", String.class).invoke(powerProfile, "battery.capacity");
        }catch(Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Serializes only the AppDetailUsageReplica elements through their toJSONObject and skips any
     * other type, so an empty list gives "[]".
     */
    public <T> String list2JSONString(List<T> arr) {
        String json = "";
        Log.i(TAG, "list size =" + arr.size());

        org.json.JSONArray jsonArray = new org.json.JSONArray();
        for (T element : arr) {
            if (element instanceof AppDetailUsageReplica) {
                AppDetailUsageReplica extendedElement = (AppDetailUsageReplica) element;
                jsonArray.put(extendedElement.toJSONObject());
            }
        }

        json = jsonArray.toString();
        Log.i(TAG, json);
        return json;
    }

    /**
     * Merges per-period stats into one string of the form "period summary|top-five JSON". It
     * returns "" for a null list or for a list whose entries are all null; callers pass that value
     * to the host unchanged.
     */
    private String dumpStatsSummary(List<SemBatteryStats> batteryStatList) {
        if(batteryStatList == null) {
            Log.i(TAG, "batteryStatList is null");
            return "";
        }
        Log.i(TAG, "batteryStatList : " + batteryStatList.size());

        StringBuilder ret = new StringBuilder();
        List<AppDetailUsageReplica> appList = new ArrayList<AppDetailUsageReplica>();

        boolean isValid = false;
        HashMap<Integer, AppDetailUsageReplica> mergedUsageList = new HashMap<>();
        double totalPowerUsage = 0;
        double screenPowerUsage = 0;
        long totalUsageTime = 0;
        long screenOffTime = 0;
        long screenOnDischarge = 0;
        long screenOffDischarge = 0;
        long startTimestamp = -1;
        long endTimestamp = -1;

        for (SemBatteryStats batteryStat : batteryStatList) {
            if (batteryStat == null) {
                continue;
            }

            isValid = true;
            // -1 marks an unset bound. The earliest start and the latest end are kept, so periods
            // [100,200] and [50,150] give 50 to 200.
            if (startTimestamp == -1 || startTimestamp > batteryStat.getStartTimestamp()) {
                startTimestamp = batteryStat.getStartTimestamp();
            }
            if (endTimestamp == -1 || endTimestamp < batteryStat.getEndTimestamp()) {
                endTimestamp = batteryStat.getEndTimestamp();
            }

            // Total usage time is screen-on time plus screen-off time; screen-off time is also
            // summed on its own for the summary.
            totalUsageTime += batteryStat.getScreenOnTime();
            totalUsageTime += batteryStat.getScreenOffTime();
            // Each period's discharge is cast to long before it is added, so the fractional part
            // is dropped per period rather than once on the total.
            screenOnDischarge += (long) batteryStat.getScreenOnDischarge();
            screenOffDischarge += (long) batteryStat.getScreenOffDischarge();
            totalPowerUsage += batteryStat.getTotalPowerUsage();
            screenPowerUsage += batteryStat.getScreenPowerUsage();
            screenOffTime += batteryStat.getScreenOffTime();

            Log.i(TAG, "batteryStat.getAppDetailUsages() : "+batteryStat.getAppDetailUsages().size());
            // The cast through the raw List lets the returned list be iterated as AppDetailUsage;
            // an element of another type would fail here with ClassCastException.
            for (SemBatteryStats.AppDetailUsage usage : (List<SemBatteryStats.AppDetailUsage>) (List) batteryStat.getAppDetailUsages()) {
                // Usages are merged by UID: an existing entry is copied with the copy constructor
                // and then extended with append, and a new UID gets a fresh replica, so the same
                // app seen in two periods becomes one entry.
                if (mergedUsageList.containsKey(usage.getUid()) == true) {
                    AppDetailUsageReplica origin = mergedUsageList.get(usage.getUid());
                    origin = new AppDetailUsageReplica(Objects.requireNonNull(origin),mContext,mIsMaintenanceMode);
                    mergedUsageList.put(usage.getUid(), origin.append(usage));
                } else {
                    mergedUsageList.put(usage.getUid(), new AppDetailUsageReplica(usage,mContext,mIsMaintenanceMode));
                }
            }
        }

        if (!isValid) {
            Log.i(TAG, "isValid : " + isValid);
            return "";
        }

        // HashMap iteration order is arbitrary, so the final order of the list comes only from the
        // sort below.
        for(Integer appIndex : mergedUsageList.keySet()) {
            appList.add(new AppDetailUsageReplica(Objects.requireNonNull(mergedUsageList.get(appIndex)),mContext,mIsMaintenanceMode));
        }

        // Sorts in descending order of power usage, so 3.2, 7.5 and 1.0 become 7.5, 3.2, 1.0;
        // Collections.sort is stable, so ties keep their insertion order.
        Collections.sort(appList, new Comparator<AppDetailUsageReplica>() {
            @Override
            public int compare(AppDetailUsageReplica t1, AppDetailUsageReplica t2) {
                return Double.compare(t2.get_powerUsage(), t1.get_powerUsage());
            }
        });
        // Discharge totals are divided by 10 as floats: screen-on 123 plus screen-off 45 gives
        // 16.8 total and 4.5 screen-off. The summary enters the string through its toString.
        ret.append(new PeriodBatteryUsageData(startTimestamp, endTimestamp, totalUsageTime, screenOffTime,
                (float)(screenOnDischarge + screenOffDischarge) / 10.f, (float)screenOffDischarge / 10.f, totalPowerUsage, screenPowerUsage));

        ret.append('|');

        try {
            // Takes at most the first five apps after sorting. If serialization throws, the result
            // still ends with the '|' separator and has no JSON part.
            ret.append(list2JSONString(appList.subList(0, Math.min(appList.size(), 5))));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret.toString();
    }

    /**
     * Builds the same "summary|json" aggregation for the maintenance-mode stats type, with the
     * same null and empty rules. Its per-app list needs no cast.
     */
    private String dumpStatsSummaryMaintenanceMode(List<SemBatteryUsageStats> batteryStatList) {
        if(batteryStatList == null) {
            Log.i(TAG, "dumpStatsSummaryMaintenanceMode() ] batteryStatList is null");
            return "";
        }
        Log.i(TAG, "dumpStatsSummaryMaintenanceMode() ] batteryStatList : " + batteryStatList.size());

        StringBuilder ret = new StringBuilder();
        List<AppDetailUsageReplica> appList = new ArrayList<AppDetailUsageReplica>();

        boolean isValid = false;
        HashMap<Integer, AppDetailUsageReplica> mergedUsageList = new HashMap<>();
        double totalPowerUsage = 0;
        double screenPowerUsage = 0;
        long totalUsageTime = 0;
        long screenOnDischarge = 0;
        long screenOffDischarge = 0;
        long screenOffTime = 0;
        long startTimestamp = -1;
        long endTimestamp = -1;

        for (SemBatteryUsageStats batteryStat : batteryStatList) {
            if (batteryStat == null) {
                continue;
            }

            isValid = true;
            if (startTimestamp == -1 || startTimestamp > batteryStat.getStartTimestamp()) {
                startTimestamp = batteryStat.getStartTimestamp();
            }
            if (endTimestamp == -1 || endTimestamp < batteryStat.getEndTimestamp()) {
                endTimestamp = batteryStat.getEndTimestamp();
            }

            totalUsageTime += batteryStat.getScreenOnTime();
            totalUsageTime += batteryStat.getScreenOffTime();
            screenOnDischarge += (long) batteryStat.getScreenOnDischarge();
            screenOffDischarge += (long) batteryStat.getScreenOffDischarge();
            totalPowerUsage += batteryStat.getTotalPowerUsage();
            screenPowerUsage += batteryStat.getScreenPowerUsage();
            screenOffTime += batteryStat.getScreenOffTime();

            for (SemBatteryUsageStats.AppDetailUsage usage : batteryStat.getAppDetailUsages()) {
                if (mergedUsageList.containsKey(usage.getUid()) == true) {
                    AppDetailUsageReplica origin = mergedUsageList.get(usage.getUid());
                    origin = new AppDetailUsageReplica(Objects.requireNonNull(origin),mContext,mIsMaintenanceMode);
                    mergedUsageList.put(usage.getUid(), origin.append(usage));
                } else {
                    mergedUsageList.put(usage.getUid(), new AppDetailUsageReplica(usage,mContext,mIsMaintenanceMode));
                }
            }
        }

        if (!isValid) {
            Log.i(TAG, "dumpStatsSummaryMaintenanceMode() ] isValid : " + isValid);
            return "";
        }

        for(Integer appIndex : mergedUsageList.keySet()) {
            appList.add(new AppDetailUsageReplica(Objects.requireNonNull(mergedUsageList.get(appIndex)), mContext, mIsMaintenanceMode));
        }

        // Sorts in the same descending power order as dumpStatsSummary, so the top five are chosen
        // the same way in both modes.
        Collections.sort(appList, (t1, t2) -> Double.compare(t2.get_powerUsage(), t1.get_powerUsage()));
        ret.append(new PeriodBatteryUsageData(startTimestamp, endTimestamp,
                totalUsageTime, screenOffTime, (float)(screenOnDischarge + screenOffDischarge) / 10.0f,
                (float)screenOffDischarge / 10.0f, totalPowerUsage, screenPowerUsage));
        ret.append('|');

        try {
            ret.append(list2JSONString(appList.subList(0, Math.min(appList.size(), 5))));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret.toString();
    }

    //Pass or Check 판정 method
    private void setGdResult(Defines.ResultType result) {
        // Every result is reported under code BN as "Battery", with the current mFailedAppCount
        // attached as Battery_Cnt.
        GdResultTxt resultTxt = new GdResultTxt("BN", "Battery", Utils.getResultString(result));
        resultTxt.addValue("Battery_Cnt", mFailedAppCount);

        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", resultTxt));
    }

    //Exception 결과 판정 method
    @Override
    public void handleGdException(GDBundle bundle) {
        // Any exception reported to this unit ends the test as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle resultInfo, int elapsedTimeMs) {
        // resultInfo and elapsedTimeMs are ignored, so results set through the base class go
        // through the same text builder.
        setGdResult(resultType);
    }

    //battery log 저장
    public void CheckBatteryUsage() {
        // Saves battery logs and judges running apps. It reads the aggregate CPU time first, then
        // copies /data/log/batterystats under the external storage log directory, then scores
        // processes. Any exception skips the remaining steps, and in that case no result is set.
        Log.i(TAG, "CheckBatteryUsage()");
        try {
            // /proc/stat
            FileReader stateIn = new FileReader("/proc/stat");
            BufferedReader stateReader = new BufferedReader(stateIn);
            // The first /proc/stat line is the aggregate cpu line. For "cpu 4705 356 584 ...",
            // field 1 is 4705 and field 3 is 584, which gives a totalTime of 5289.
            String line = stateReader.readLine().trim();
            String[] toks = line.split("\\s+");
            stateReader.close();
            stateIn.close();
            //cpu-time 계산, user-time + system-time        //toks[1]: user-time , toks[3]: system-time
            totalTime = (Double.parseDouble(toks[1]) + Double.parseDouble(toks[3]));

            String sdPath = Environment.getExternalStorageDirectory().getPath() + "/log";

            File sdcardLogDirectory = new File(sdPath);
            // mkdir creates only the last level. A failure is logged but the copy is still
            // attempted, and each file that cannot be written is then reported by copyDirectory.
            if (!sdcardLogDirectory.exists()) {
                if (!sdcardLogDirectory.mkdir()) {
                    Log.e(TAG, "CheckBatteryUsage() - failed to make sdcardLogDirectory");
                }

            }

            copyDirectory(new File("/data/log/batterystats"),new File(sdPath + "/batterystats"));

            getRunningProcess();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Directory 복사. 파일이 아닌 directory 내부의 자식 directory 까지 모두 복사해준다.
    public void copyDirectory(File srcDir, File dstDir) {
        // Mirrors directories and copies their children recursively. Anything that is not a
        // directory is treated as a file, so a missing source path reaches FileInputStream, which
        // throws, and the error is printed to stderr.
        if (srcDir.isDirectory()) {
            if (!dstDir.exists()) {
                if(!dstDir.mkdir()){
                    Log.e(TAG, "copyDirectory() - failed to make dest directory");
                }
            }

            // list() returns null when the directory cannot be read; in that case nothing below it
            // is copied, but the destination directory still exists.
            String[] children = srcDir.list();
            if (children != null) {
                for (String child : children) {
                    copyDirectory(new File(srcDir, child), new File(dstDir, child));
                }
            }
        } else {
            try (FileInputStream in = new FileInputStream(srcDir);
                 FileOutputStream out = new FileOutputStream(dstDir)) {

                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop; each chunk is at most
                // 1024 bytes.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                out.flush();

            } catch (Exception e) {
                System.err.println("// Exception from " + e.getMessage());
            }
        }
    }

    //system package name list를 구해주는 method
    private String getAllSystemPackages() {
        // Returns a semicolon-terminated list of package names flagged as system or updated-system
        // apps, for example "a;b;".
        StringBuilder sb = new StringBuilder();
        for (ApplicationInfo applicationInfo : mPackageManager.getInstalledApplications(0)) {
            if ((applicationInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) > 0) {
                sb.append(applicationInfo.packageName);
                sb.append(';');
            }
        }
        return sb.toString();
    }

    // getRunningProcess 설명
    // proc/%pid%/stat 의 값들을 이용해서 CPU score를 구한다.
    // usertime,systemtime,childrenUserTime,childrenSystemTime 을 더한 값을 /proc/stat의 cpu-time 를 나눈 값이 CPU score 이다.
    // 예외처리 : 0% 및 시스템 앱인경우 pass, 5 % 이상인 경우 Fail
    private void getRunningProcess() {

        Log.i(TAG, "getRunningProcess()");
        int usageProcAppCount=0;

        // The count is reset on each run so Battery_Cnt reflects only this scan.
        mFailedAppCount = 0x0;
        //여기서 RunningProcess들의 이름들을 빼옴.
        List<ActivityManager.RunningAppProcessInfo> listRunProc = mActivityManager.getRunningAppProcesses();
        // A package is scored only when the process name starts with it and Utils does not exclude
        // it, so several packages sharing one process can each read the same stat file.
        for (ActivityManager.RunningAppProcessInfo proc : listRunProc) {
            //pkgList로 loop 돌면서 stat 확인, 패키지이름 없는 애들 필터링.
            for (int i = 0; i < proc.pkgList.length; i++) {
                //check와 패키지이름 값이 없는 애들은 필터링
                if (proc.processName.startsWith(proc.pkgList[i])&&!Utils.checkExcluedPackage(proc.pkgList[i])) {
                    try (BufferedReader reader = new BufferedReader(
                                new FileReader("/proc/" + proc.pid + "/stat"))) {
                        // After splitting on whitespace, fields 13 to 16 are the process's user,
                        // system, child-user and child-system times in the same clock ticks as
                        // /proc/stat.
                        String line = reader.readLine().trim();
                        String[] toks = line.split("\\s+");

                        //각 프로세스의 CPU-time 계산
                        double procTime = (double) ((Long.parseLong(toks[13])        //user-time
                                + Long.parseLong(toks[14])        //system-time
                                + Long.parseLong(toks[15])        // childrenUserTime
                                + Long.parseLong(toks[16])) * 10000);        // childrenSystemTime

                        // Worked example: times 200+100+0+0 times 10000 give 3,000,000; divided by
                        // a totalTime of 5289 that is 567.2, truncated to 567. p is then "5.67%",
                        // which is at or above 5 and so counts as a failure.
                        float cpuScore = (int) (procTime / totalTime);
                        String p = cpuScore / 100.0f + "%";
                        boolean isTypeSystem = false;

                        // 예외 발생 시 system 앱이 아닌 것으로 처리
                        try {
                            // If the system check throws, isTypeSystem stays false and the process
                            // is treated as a user app.
                            isTypeSystem = Utils.isTypeSystem(proc.uid, mPackageManager.getPackagesForUid(proc.uid));
                        }catch(Exception e) { e.printStackTrace();}


                        if(cpuScore>0&&!isTypeSystem) {

                            p = p.replace(",", ".");
                            // Strips the percent sign so the displayed figure parses back to a
                            // number, for example "5.67%" becomes 5.67.
                            float s = Float.parseFloat(p.replace("%",""));
                            usageProcAppCount++;
                            if (s >= 5.0f) {
                                try {
                                    // The counter is incremented before the label lookup, so an
                                    // app whose label cannot be found is still counted but gets no
                                    // record in the list.
                                    mFailedAppCount++;
                                    // [type]&&[name]&&[package]&&[usage]

                                    mBatteryUsageAppList = mBatteryUsageAppList + "fail&&" + mPackageManager.getApplicationLabel(mPackageManager.getApplicationInfo(proc.pkgList[i], PackageManager.GET_META_DATA)).toString() + "&&" + proc.pkgList[i] + "&&" + p+"||";
                                } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        //pass, na 모두 APP이 실행되지 않은 경우이므로 PASS로 처리
        Defines.ResultType mBatteryResultType = Defines.ResultType.NA;

        // usageProcAppCount is never negative, so NA is never kept: no scored user app gives PASS,
        // and any app with a positive score gives CHECK, even below 5 percent.
        if(usageProcAppCount == 0) {
            mBatteryResultType = Defines.ResultType.PASS;
            mBatteryUsageAppList = mBatteryUsageAppList+"pass"+"&&"+"null"+"&&"+"null"+"&&"+"null";
        }else if(usageProcAppCount > 0)
        {
            mBatteryResultType = Defines.ResultType.CHECK;
        }

        setGdResult(mBatteryResultType);

        // Logs "fail" when any failure record has been accumulated in the list, and "pass"
        // otherwise.
        Log.i(TAG, "[total count] " + (!mBatteryUsageAppList.contains("fail")?"pass":"fail"));
    }

}
