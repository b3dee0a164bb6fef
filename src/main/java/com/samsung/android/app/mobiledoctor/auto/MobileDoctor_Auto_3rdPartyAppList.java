/*
 * Lists the user-installed apps on the device and reports them to the host as notification
 * bundles, together with per-app crash and ANR counts and daily foreground usage over the last six
 * days. startDiagnosis runs updateAppInfo. That method filters installed applications and fills
 * mPackageNameList, then sends the APP_LIST. It then calls updateAppDefect and updateUsageTime,
 * which use that list as their filter, so they must run after it. While the unit is active, a host
 * listener handles commands that switch background-data restriction or notification permission for
 * one package and replies with a success or failure bundle. Initialize must run first, because
 * every path dereferences the context and package manager it stores.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.annotation.SuppressLint;
import android.app.INotificationManager;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.os.ServiceManager;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@DiagnosticsUnitAnno(DiagCode = "AC2", DiagType = DiagType.AUTO, Local = true, Repair = false)
public class MobileDoctor_Auto_3rdPartyAppList extends MobileDoctorBase {
    private static final String TAG = MobileDoctor_Auto_3rdPartyAppList.class.getSimpleName();

    /**
     * Bit tested in the uid policy mask by getAppRestrictBackground. setAppRestrictBackground
     * writes either this bit alone or 0, without reading the current policy first.
     */
    private final int POLICY_REJECT_METERED_BACKGROUND = 1;
    /**
     * Name passed to getSystemService. The returned object is only used through reflection, so no
     * compile-time type is needed.
     */
    private final String NETWORK_POLICY_SERVICE = "netpolicy";

    private PackageManager mPackageManager;
    /**
     * One APP_INFO bundle per app that passed the filter in updateAppInfo, sent to the host as
     * APP_LIST.
     */
    private List<GDBundle> mBundleList;
    /**
     * Package names of the listed apps, kept unique. It acts as the allow-list for crash counting
     * and usage reporting, so it is empty until updateAppInfo has run.
     */
    private List<String> mPackageNameList;
    /**
     * Each of the four commands reads PACKAGE_NAME, resolves its uid, applies the change and
     * replies with the command name plus _SUCCESS or _FAIL, carrying the package name. An empty
     * package name produces no reply at all. An unknown package replies _FAIL without attempting
     * the change.
     */
    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        public void onHostMessageReceived(GDHostMessage message) {
            if (null != message) {
                String command = message.getWhat();
                if (command.contentEquals("BACKGROUND_DATA_RISTRICT_ON")) {
                    Log.i(TAG, "BACKGROUND_DATA_RISTRICT_ON received");
                    String package_name = message.getString("PACKAGE_NAME", "");
                    if (package_name != "") {
                        // getUIDForPackage returns -1 when the package lookup fails, so no policy
                        // call is made with an invalid uid.
                        int nUid = getUIDForPackage(package_name);
                        if (nUid != -1) {
                            if (setAppRestrictBackground(nUid, true) == true) {
                                GDNotiBundle GDBundle = new GDNotiBundle("BACKGROUND_DATA_RISTRICT_ON_SUCCESS");
                                GDBundle.putString("PACKAGE_NAME", package_name);
                                sendDiagMessage(GDBundle);
                            } else {
                                GDNotiBundle GDBundle = new GDNotiBundle("BACKGROUND_DATA_RISTRICT_ON_FAIL");
                                GDBundle.putString("PACKAGE_NAME", package_name);
                                sendDiagMessage(GDBundle);
                            }
                        } else {
                            GDNotiBundle GDBundle = new GDNotiBundle("BACKGROUND_DATA_RISTRICT_ON_FAIL");
                            GDBundle.putString("PACKAGE_NAME", package_name);
                            sendDiagMessage(GDBundle);
                        }
                    }
                } else if (command.contentEquals("BACKGROUND_DATA_RISTRICT_OFF")) {
                    Log.i(TAG, "BACKGROUND_DATA_RISTRICT_OFF received");
                    String package_name = message.getString("PACKAGE_NAME", "");
                    if (package_name != "") {
                        int nUid = getUIDForPackage(package_name);
                        if (nUid != -1) {
                            // Passing false writes policy 0 for the uid, which clears the
                            // restriction bit.
                            if (setAppRestrictBackground(nUid, false) == true) {
                                GDNotiBundle GDBundle = new GDNotiBundle("BACKGROUND_DATA_RISTRICT_OFF_SUCCESS");
                                GDBundle.putString("PACKAGE_NAME", package_name);
                                sendDiagMessage(GDBundle);
                            } else {
                                GDNotiBundle GDBundle = new GDNotiBundle("BACKGROUND_DATA_RISTRICT_OFF_FAIL");
                                GDBundle.putString("PACKAGE_NAME", package_name);
                                sendDiagMessage(GDBundle);
                            }
                        } else {
                            GDNotiBundle GDBundle = new GDNotiBundle("BACKGROUND_DATA_RISTRICT_OFF_FAIL");
                            GDBundle.putString("PACKAGE_NAME", package_name);
                            sendDiagMessage(GDBundle);
                        }
                    }
                } else if (command.contentEquals("ALLOW_NOTIFICATION_ON")) {
                    Log.i(TAG, "ALLOW_NOTIFICATION_ON received");
                    String package_name = message.getString("PACKAGE_NAME", "");
                    if (package_name != "") {
                        int nUid = getUIDForPackage(package_name);
                        if (nUid != -1) {
                            // Both the uid and the package name go to the notification service, so
                            // the uid must match the package resolved above.
                            if (setNotificationEnabledForPackage(package_name, nUid, true) == true) {
                                GDNotiBundle GDBundle = new GDNotiBundle("ALLOW_NOTIFICATION_ON_SUCCESS");
                                GDBundle.putString("PACKAGE_NAME", package_name);
                                sendDiagMessage(GDBundle);
                            } else {
                                GDNotiBundle GDBundle = new GDNotiBundle("ALLOW_NOTIFICATION_ON_FAIL");
                                GDBundle.putString("PACKAGE_NAME", package_name);
                                sendDiagMessage(GDBundle);
                            }
                        } else {
                            GDNotiBundle GDBundle = new GDNotiBundle("ALLOW_NOTIFICATION_ON_FAIL");
                            GDBundle.putString("PACKAGE_NAME", package_name);
                            sendDiagMessage(GDBundle);
                        }
                    }
                } else if (command.contentEquals("ALLOW_NOTIFICATION_OFF")) {
                    Log.i(TAG, "ALLOW_NOTIFICATION_OFF received");
                    String package_name = message.getString("PACKAGE_NAME", "");
                    if (package_name != "") {
                        int nUid = getUIDForPackage(package_name);
                        if (nUid != -1) {
                            if (setNotificationEnabledForPackage(package_name, nUid, false) == true) {
                                GDNotiBundle GDBundle = new GDNotiBundle("ALLOW_NOTIFICATION_OFF_SUCCESS");
                                GDBundle.putString("PACKAGE_NAME", package_name);
                                sendDiagMessage(GDBundle);
                            } else {
                                GDNotiBundle GDBundle = new GDNotiBundle("ALLOW_NOTIFICATION_OFF_FAIL");
                                GDBundle.putString("PACKAGE_NAME", package_name);
                                sendDiagMessage(GDBundle);
                            }
                        } else {
                            GDNotiBundle GDBundle = new GDNotiBundle("ALLOW_NOTIFICATION_OFF_FAIL");
                            GDBundle.putString("PACKAGE_NAME", package_name);
                            sendDiagMessage(GDBundle);
                        }
                    }
                }
            }
        }
    };

    protected void SendResult(String result) {

    }

    @Override
    public void Initialize(Context ctx, Handler hostHandler) {
        // Later calls read mContext and mPackageManager without null checks, so this must be
        // called before startDiagnosis or any host command.
        mContext = ctx;
        mPackageManager = mContext.getPackageManager();

        // The lists are created here once and cleared at the start of each updateAppInfo run.
        mBundleList = new ArrayList<GDBundle>();
        mPackageNameList = new ArrayList<String>();
    }

    @Override
    public void startDiagnosis(GDBundle params) {
        Log.i(TAG, "startDiagnosis");

        // An excepted unit reports NS without registering the listener, so host commands are not
        // handled in that case.
        if (!isExceptedTest(getDiagCode())) {
            // Registered before the app list is sent, so the host can issue commands for the
            // packages it receives.
            setHostNotificationListener(mHostNotificationListener);

            updateAppInfo();
        } else {
            Log.i(TAG, "Excepted list so, NS()");
            setGdResult(ResultType.NS);
        }
    }

    /**
     * Returns the number of apps listed and sets the unit result: CHECK when at least one app
     * passes the filter, NA when none do or when any exception escapes the loop.
     */
    private int updateAppInfo() {
        GDBundle GDBundleChild;
        int iRet = 0;

        try {
            GDNotiBundle GDBundleNoti = new GDNotiBundle("3RD_PARTY_APP_LIST_TEST_RESULT");

            // Clearing first keeps a repeated run from reporting duplicate entries or stale
            // package names.
            mBundleList.clear();
            mPackageNameList.clear();

            List<ApplicationInfo> list;

            // In repair mode the app list and package info come from Utils helpers instead of the
            // PackageManager calls used otherwise.
            boolean isMaintenanceMode = Utils.isDeviceUserRepairMode(mContext);
            Log.i(TAG, "updateAppInfo - start, isMaintenanceMode : " + isMaintenanceMode);
            if (isMaintenanceMode) {
                list = Utils.getApplicationInfoListMaintenance(mPackageManager);
            } else {
                list = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            }

            // A null list returns 0 before setGdResult is called, so no result is set on this
            // path.
            if (list == null) {
                Log.i(TAG, "updateAppInfo - applicationInfoList is null");
                return 0;
            }

            Log.i(TAG, "updateAppInfo - applicationInfoList size : " + list.size());

            for (ApplicationInfo applicationInfo : list) {

                // An app is skipped if it carries the system or updated-system flag, is on the
                // Utils exclusion list, has one of the listed name prefixes, is this tool's own
                // package, or has a uid that Utils.isTypeSystem classifies as system.
                if ((applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 ||
                        Utils.checkExcluedDataCachePackage(applicationInfo.packageName) ||
                        applicationInfo.packageName.startsWith("sec_container") ||
                        applicationInfo.packageName.startsWith("com.samsung") ||
                        applicationInfo.packageName.startsWith("com.sec") ||
                        applicationInfo.packageName.equalsIgnoreCase("com.samsung.android.app.mobiledoctor") ||
                        Utils.isTypeSystem(applicationInfo.uid, mPackageManager.getPackagesForUid(applicationInfo.uid))) {
                    continue;
                }

                GDBundleChild = new GDBundle("APP_INFO");
                GDBundleChild.putString("APP_ICON", Utils.getIconStringByapp(mPackageManager, applicationInfo.packageName));
                GDBundleChild.putString("APP_NAME", mPackageManager.getApplicationLabel(applicationInfo).toString());
                GDBundleChild.putString("PACKAGE_NAME", applicationInfo.packageName);
                // In repair mode a null PackageInfo leaves VERSION unset. In normal mode
                // getPackageInfo throws NameNotFoundException for a missing package, and that is
                // caught by the outer handler, which ends the whole listing with NA.
                if (isMaintenanceMode) {
                    PackageInfo packageInfo = Utils.getPackageInfoMaintenance(mPackageManager, applicationInfo.packageName);
                    if (packageInfo != null) {
                        GDBundleChild.putString("VERSION", packageInfo.versionName);
                    }
                } else {
                    GDBundleChild.putString("VERSION", mPackageManager.getPackageInfo(applicationInfo.packageName, 0).versionName);
                }
                // The contains check keeps names unique even if the source list repeats a package.
                if (!mPackageNameList.contains(applicationInfo.packageName)) {
                    mPackageNameList.add(applicationInfo.packageName);
                }

                // Stored as 1 for enabled, 0 for disabled, or -1 when the notification service
                // could not be queried.
                int nNotification = checkNotification(applicationInfo.packageName, applicationInfo.uid);
                GDBundleChild.putInt("ALLOW_NOTIFICATION", nNotification);

                // A string, not a boolean: "true", "false" or "unknown" when the reflective policy
                // read fails.
                String restrict = getAppRestrictBackground(applicationInfo);
                GDBundleChild.putString("BACKGROUND_DATA_LIMIT", restrict);

                // Cache size and installer are only gathered on API 26 and above outside repair
                // mode. Otherwise CACHE_MEMORY is an empty string and INSTALL_PATH is absent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isMaintenanceMode) {
                    StorageStatsManager storageStatsManager = (StorageStatsManager) mContext.getSystemService(Context.STORAGE_STATS_SERVICE);
                    // Queried for the current user's handle. Any exception thrown here is not
                    // caught per app, so it aborts the listing with NA.
                    long cache_memory = storageStatsManager.queryStatsForPackage(
                            applicationInfo.storageUuid, applicationInfo.packageName, Process.myUserHandle()
                    ).getCacheBytes();

                    GDBundleChild.putString("CACHE_MEMORY", Utils.chageStrAppUsageData(cache_memory).toString());
                    GDBundleChild.putString("INSTALL_PATH", mPackageManager.getInstallerPackageName(applicationInfo.packageName));
                } else {
                    GDBundleChild.putString("CACHE_MEMORY", "");
                }

                // This inner try limits a failed lookup to the INSTALL_DATE field, so the app is
                // still added to the list.
                try {
                    long firstInstallTime;
                    if (isMaintenanceMode) {
                        PackageInfo packageInfo = Utils.getPackageInfoMaintenance(mPackageManager, applicationInfo.packageName);
                        if (packageInfo != null) {
                            firstInstallTime = packageInfo.firstInstallTime;
                        } else {
                            firstInstallTime = 0;
                        }
                    } else {
                        firstInstallTime = mPackageManager.getPackageInfo(applicationInfo.packageName, 0).firstInstallTime;
                    }

                    // A zero install time, including the repair-mode case with no PackageInfo, is
                    // reported as "Unknown" rather than formatted as the epoch.
                    if (firstInstallTime > 0) {
                        // The pattern has minute precision and uses the device's default time zone
                        // and locale.
                        @SuppressLint("SimpleDateFormat") SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        GDBundleChild.putString("INSTALL_DATE", s.format(new Date(firstInstallTime)));
                    } else {
                        GDBundleChild.putString("INSTALL_DATE", "Unknown");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // The fallback text used on a lookup exception differs from the "Unknown" text
                    // used for a zero install time.
                    GDBundleChild.putString("INSTALL_DATE", "미확인");
                }

                mBundleList.add(GDBundleChild);
                iRet++;
            }

            Log.i(TAG, "updateAppInfo - end : " + iRet);

            // The list is sent before the crash and usage passes run. Those passes need
            // mPackageNameList already filled by the loop above. CHECK is set only after both of
            // them return.
            if (iRet > 0) {
                if (mBundleList != null) {
                    GDBundleNoti.putBundleList("APP_LIST", mBundleList);
                    sendDiagMessage(GDBundleNoti);
                }

                updateAppDefect();
                updateUsageTime();
                setGdResult(ResultType.CHECK);
            } else {
                setGdResult(ResultType.NA);
            }

        } catch (Exception e) {
            Log.e(TAG, "updateAppInfo - Exception : " + e.getMessage());
            e.printStackTrace();
            setGdResult(ResultType.NA);
        }

        return iRet;
    }

    /**
     * Returns 1 if notifications are enabled for the package, 0 if they are disabled, and -1 if
     * the binder is unavailable or either call throws.
     */
    private int checkNotification(String pkg, int uid) {
        INotificationManager notiBinder;
        int nVal = -1;

        try {
            notiBinder = INotificationManager.Stub.asInterface(ServiceManager.getService(Context.NOTIFICATION_SERVICE));

            if (notiBinder != null) {
                try {
                    // Both the package name and the uid go to the service.
                    boolean Notification = notiBinder.areNotificationsEnabledForPackage(pkg, uid);

                    if (Notification == true) {
                        nVal = 1;
                    } else {
                        nVal = 0;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nVal;
    }

    /**
     * Counts crash, native-crash and ANR entries per listed package from the dropbox listing and
     * sends APP_DEFECT_COUNT. Packages not in mPackageNameList are logged and ignored.
     */
    private void updateAppDefect() {
        Map<String, Integer> resultArray = new HashMap<>();

        boolean isMaintenanceMode = Utils.isDeviceUserRepairMode(mContext);
        Log.i(TAG, "updateAppDefect() - start, isMaintenanceMode : " + isMaintenanceMode);

        final String LOG_DATA_APP_CRASH = "data_app_crash";
        final String LOG_DATA_APP_ANR = "data_app_anr";
        final String LOG_DATA_APP_NATIVE_CRASH = "data_app_native_crash";
        final String LOG_SYSTEM_APP_CRASH = "system_app_crash";
        final String LOG_SYSTEM_APP_ANR = "system_app_anr";
        final String LOG_SYSTEM_APP_NATIVE_CRASH = "system_app_native_crash";

        String[] logList;
        // Repair mode reads a saved text file through the shell, and normal mode reads the live
        // dumpsys dropbox output. Both outputs are split into lines.
        if (isMaintenanceMode) {
            logList = Utils.shellCommand(new String[]{"sh", "-c", "cat /data/log/dropbox.txt"}).trim().split("\n");
        } else {
            logList = Utils.shellCommand("dumpsys dropbox").split("\n");
        }

        Log.i(TAG, "updateAppDefect() logList.length = " + logList.length);

        String logListString;

        for (int i = 0; i < logList.length; i++) {
            // A header line matching any of the six tags counts only when the next line contains
            // "Process:". The bounds check stops the last line from reading past the array.
            if (logList[i].contains(LOG_DATA_APP_CRASH) || logList[i].contains(LOG_DATA_APP_ANR) || logList[i].contains(LOG_DATA_APP_NATIVE_CRASH)
                    || logList[i].contains(LOG_SYSTEM_APP_CRASH) || logList[i].contains(LOG_SYSTEM_APP_ANR) || logList[i].contains(LOG_SYSTEM_APP_NATIVE_CRASH)) {
                if (i + 1 < logList.length && logList[i + 1].contains("Process:")) {
                    logListString = logList[i + 1];
                    if (logListString.contains("/")) {
                        // Text from the first slash onward is dropped. For example, a next line of
                        // "Process: com.example.app/extra" becomes "Process: com.example.app", and
                        // the replace and trim steps then yield "com.example.app".
                        logListString = logListString.substring(0, logListString.indexOf("/"));
                    }
                    String packageName = logListString.replace("Process:", "").trim();
                    // Each matching entry adds 1 to that package's count, so an app with two
                    // crashes and one ANR reports ERROR_COUNT 3.
                    if (mPackageNameList.contains(packageName)) {
                        if (resultArray.containsKey(packageName)) {
                            resultArray.put(packageName, resultArray.get(packageName) + 1);
                            Log.i(TAG, "updateAppDefect() packageName = " + packageName);
                        } else {
                            resultArray.put(packageName, 1);
                            Log.i(TAG, "updateAppDefect() packageName = " + packageName);
                        }
                    } else {
                        Log.i(TAG, "updateAppDefect() not exist, packageName = " + packageName);
                    }
                }
            }
        }

        // The notification is only sent when at least one listed package had a matching entry. Map
        // iteration order is not defined, so the host receives entries in no fixed order.
        if (resultArray.size() > 0) { //send Noti - APP_DEFECT_COUNT
            GDNotiBundle DEFECT_COUNT = new GDNotiBundle("APP_DEFECT_COUNT");
            List<GDBundle> arrValue = new ArrayList<>();
            Iterator it = resultArray.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                GDBundle entry = new GDBundle("DEFECT_INFO");
                entry.putString("PACKAGE_NAME", pair.getKey().toString());
                entry.putInt("ERROR_COUNT", (Integer) pair.getValue());
                arrValue.add(entry);
            }

            DEFECT_COUNT.putBundleList("DEFECT_COUNT_LIST", arrValue);
            sendDiagMessage(DEFECT_COUNT);
        }
    }

    /**
     * Builds per-day and total foreground time for each listed package over six daily windows and
     * sends APP_USAGE_TIME_LIST with the largest single-day value as MAX_TIME. Any exception is
     * printed and nothing is sent.
     */
    private void updateUsageTime() {
        Log.i(TAG, "updateUsageTime()");
        Map<String, AppUsageInfo> mapUsageInfo = new HashMap<>();
        Long maxMillis = 0L;

        if (Build.VERSION.SDK_INT >= 21) {
            try {
                @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

                Context context = mContext;
                Context mContext = this.mContext;
                UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

                List<GDBundle> startDateList = new ArrayList<>();
                // The loop covers i = 1 down to -4, which is six windows, each from midnight to
                // the next midnight. i=1 gives today, i=0 gives yesterday, and i=-4 gives the day
                // five days before today.
                for (int i = 1; i > -5; i--) {
                    Calendar calendar_startTime = Calendar.getInstance();
                    calendar_startTime.set(Calendar.HOUR_OF_DAY, 0);
                    calendar_startTime.set(Calendar.MINUTE, 0);
                    calendar_startTime.set(Calendar.SECOND, 0);
                    calendar_startTime.set(Calendar.MILLISECOND, 0);
                    // The start is i-1 days from today's midnight and the end is i days from it,
                    // so each window is exactly one calendar day.
                    calendar_startTime.add(Calendar.DATE, i - 1);

                    Calendar calendar_endTime = Calendar.getInstance();
                    calendar_endTime.set(Calendar.HOUR_OF_DAY, 0);
                    calendar_endTime.set(Calendar.MINUTE, 0);
                    calendar_endTime.set(Calendar.SECOND, 0);
                    calendar_endTime.set(Calendar.MILLISECOND, 0);
                    calendar_endTime.add(Calendar.DATE, i);

                    String strStartDate = dateFormat.format(new Date(calendar_startTime.getTimeInMillis()));
                    String strEndDate = dateFormat.format(new Date(calendar_endTime.getTimeInMillis()));

                    GDBundle GdStartDateChild = new GDBundle("START_DATE_INFO");
                    GdStartDateChild.putString("START_DATE", strStartDate);
                    // Every window's start date is added, even a day with no usage, so
                    // START_DATE_LIST always has six entries in this loop.
                    startDateList.add(GdStartDateChild);

                    // The daily query can return several buckets per package for one window.
                    // summaryUsage merges them into one total per package.
                    List<UsageStats> listUsageStats = mUsageStatsManager.queryUsageStats(
                            UsageStatsManager.INTERVAL_DAILY, calendar_startTime.getTimeInMillis(), calendar_endTime.getTimeInMillis());
                    Map<String, Long> mapUsageStats = summaryUsage(listUsageStats);
                    for (String packageName : mapUsageStats.keySet()) {
                        if (!mPackageNameList.contains(packageName)) {
                            continue;
                        }

                        if (!mapUsageInfo.containsKey(packageName)) {
                            mapUsageInfo.put(packageName, new AppUsageInfo());
                        }

                        // maxMillis holds the largest one-day total of any listed package, not the
                        // largest six-day total.
                        if (maxMillis < mapUsageStats.get(packageName)) {
                            maxMillis = mapUsageStats.get(packageName);
                        }

                        AppUsageInfo usageInfo = mapUsageInfo.get(packageName);
                        // Per-day values are keyed by the window's yyyyMMdd start date and added
                        // to any value already stored for that date.
                        if (usageInfo.TimeList.containsKey(strStartDate)) {
                            long time = usageInfo.TimeList.get(strStartDate);
                            usageInfo.TimeList.put(strStartDate, time + mapUsageStats.get(packageName));
                        } else {
                            usageInfo.TimeList.put(strStartDate, mapUsageStats.get(packageName));
                        }

                        usageInfo.TotalTime += mapUsageStats.get(packageName);
                    }
                }

                // Nothing is sent when no listed package appears in any window.
                if (!mapUsageInfo.isEmpty()) {
                    GDNotiBundle SEND_USAGE_TIME_BUNDLE = new GDNotiBundle("APP_USAGE_TIME_LIST");
                    // MAX_TIME and all usage values are sent as decimal strings of milliseconds.
                    SEND_USAGE_TIME_BUNDLE.putString("MAX_TIME", String.valueOf(maxMillis));
                    SEND_USAGE_TIME_BUNDLE.putBundleList("START_DATE_LIST", startDateList);

                    List<GDBundle> arrValue = new ArrayList<>();

                    for (Map.Entry<String, AppUsageInfo> e : mapUsageInfo.entrySet()) {
                        GDBundle entry = new GDBundle("APP_USAGE_TIME_DETAIL_LIST");
                        entry.putString("PACKAGE_NAME", e.getKey());
                        AppUsageInfo value = e.getValue();
                        entry.putString("TOTAL_USAGE_TIME", value.TotalTime.toString());

                        long checkTime = value.TotalTime;

                        List<GDBundle> arrTimeValue = new ArrayList<>();
                        for (Map.Entry<String, Long> entry_child : value.TimeList.entrySet()) {
                            GDBundle child_entry = new GDBundle("USAGE_TIME_DETAIL_INFO");
                            child_entry.putString("DATE", entry_child.getKey());
                            child_entry.putString("USAGE_TIME", entry_child.getValue().toString());
                            arrTimeValue.add(child_entry);
                        }
                        entry.putBundleList("USAGE_TIME_DETAIL_LIST", arrTimeValue);
                        arrValue.add(entry);
                    }
                    SEND_USAGE_TIME_BUNDLE.putBundleList("APP_USAGE_TIME_LIST", arrValue);
                    sendDiagMessage(SEND_USAGE_TIME_BUNDLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "updateUsageTime() Build.VERSION.SDK_INT < 21");
        }
    }

    /**
     * Holds one package's usage. TotalTime is the sum over all windows, and TimeList maps each
     * yyyyMMdd start date to that day's milliseconds.
     */
    public static class AppUsageInfo {
        public Long TotalTime = 0L;
        public Map<String, Long> TimeList = new HashMap<>();
    }

    /**
     * Sums foreground time per package across all entries. The first entry for a package triggers
     * a scan of the whole list, and later entries for it are skipped via containsKey. For example,
     * entries A=100, B=50 and A=30 give A=130 and B=50.
     */
    private Map<String, Long> summaryUsage(List<UsageStats> listUsageStats) {
        long totalTime = 0L;
        Map<String, Long> mapUsageStats = new HashMap<>();
        for (UsageStats usageStats : listUsageStats) {
            if (mapUsageStats.containsKey(usageStats.getPackageName())) {
                continue;
            }

            for (UsageStats u : listUsageStats) {
                if (usageStats.getPackageName().equals(u.getPackageName())) {
                    totalTime += u.getTotalTimeInForeground();
                }
            }
            mapUsageStats.put(usageStats.getPackageName(), totalTime);
            // Resetting here stops one package's total from carrying into the next package.
            totalTime = 0;
        }
        return mapUsageStats;
    }

    /**
     * Every result path funnels through here, so the result text always uses group "AC" and the
     * name "3rdPartyAppList" with the string for the given type.
     */
    private void setGdResult(ResultType result) {
        GdResultTxt txt = new GdResultTxt("AC", "3rdPartyAppList", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", txt));
    }

    /**
     * The bundle and value arguments are ignored; only the type is reported.
     */
    @Override
    protected void setGdResult(ResultType type, GDBundle data, int value) {
        setGdResult(type);
    }

    /**
     * Any exception the host reports for this unit ends it with NA.
     */
    @Override
    public void handleGdException(GDBundle data) {
        setGdResult(ResultType.NA);
    }

    /**
     * Reads the uid's network policy by reflection on the netpolicy service and reports whether
     * the metered-background bit is set. Any reflection or invocation failure leaves the result
     * "unknown".
     */
    public String getAppRestrictBackground(ApplicationInfo packageInfo) {
        String strRet = "unknown";
        Object mPolicyService;

        mPolicyService = mContext.getSystemService(NETWORK_POLICY_SERVICE);
        try {
            Method method = mPolicyService.getClass().getMethod("getUidPolicy", int.class);
            try {
                // The boxed return value is cast to int. If invoke returns null, the
                // NullPointerException is caught and "unknown" is kept.
                int mUidPolicy = (int) method.invoke(mPolicyService, packageInfo.uid);
                strRet = (mUidPolicy & POLICY_REJECT_METERED_BACKGROUND) != 0 ? "true" : "false";
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strRet;
    }

    /**
     * Returns true only if the reflective setUidPolicy call completes without an exception. A null
     * service object is caught by the general handler and gives false.
     */
    public boolean setAppRestrictBackground(int nUid, boolean bVal) {
        Object mPolicyService;

        mPolicyService = mContext.getSystemService(NETWORK_POLICY_SERVICE);

        try {
            Method method = mPolicyService.getClass().getMethod("setUidPolicy", int.class, int.class);
            try {
                // true writes the metered-background bit alone and false writes 0.
                method.invoke(mPolicyService, nUid, bVal == true ? POLICY_REJECT_METERED_BACKGROUND : 0);
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true only if the binder call completes. A null binder throws inside the try and
     * yields false, so the result shows whether the call went through, not what the setting is
     * afterwards.
     */
    public boolean setNotificationEnabledForPackage(String pkg, int uid, boolean enabled) {
        INotificationManager notiBinder;

        try {
            notiBinder = INotificationManager.Stub.asInterface(ServiceManager.getService(Context.NOTIFICATION_SERVICE));
            notiBinder.setNotificationsEnabledForPackage(pkg, uid, enabled);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the application's uid, or -1 when the package is not found or the lookup throws.
     * Every command path in the listener checks for -1 before acting.
     */
    public int getUIDForPackage(String package_name) {
        int nUid = -1;
        try {
            ApplicationInfo appInfo = mPackageManager.getApplicationInfo(package_name, 0);
            nUid = appInfo.uid;
            Log.d(TAG, "getUIDForPackage uid=" + nUid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nUid;
    }

}
