/*
 * Checks the memory use of running user apps on a background thread. It reports CHECK when any of
 * them reaches roughly 400 MB and PASS otherwise. First, scanMemoryUsage turns each running
 * process's total PSS into a formatted usage string. Then every installed app that is neither
 * excluded nor a system app is matched to running processes by package name. A match at or over
 * the threshold is appended to the delimited text in mMemoryUsageAppList and added as an APP_INFO
 * bundle to a list kept sorted by size. That list is sent as a MEMORY_USAGE notification before
 * the result. Initialize must run first, since it supplies the package and activity managers the
 * scan uses.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@DiagnosticsUnitAnno(DiagCode = "AE1", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_MemoryUsage extends MobileDoctorBase {

    private static String TAG = "MobileDoctor_Auto_MemoryUsage";
    private ActivityManager mActivityManager;
    private PackageManager mPackageManager;
    /**
     * Counts flagged apps; it is incremented once per flagged match and reported as the Memory_Cnt
     * value.
     */
    private int mNumOfFailApp;
    /**
     * Delimited report text: each record is "status&&label&&package&&usage", and records are
     * separated by "||". It is reset in startDiagnosis before each scan.
     */
    private String mMemoryUsageAppList;
    private boolean isAppSearching = false;
    /**
     * Sorts largest usage first by converting each MEM_USAGE string to KB. For example, "1.5GB"
     * becomes 1.5*1024*1024 = 1572864, "500MB" becomes 512000 and "300KB" stays 300. A string
     * without a unit, or a missing key (default "0"), counts as 0, and Float.compare(size2, size1)
     * puts the larger value first.
     */
    private static Comparator<GDBundle> CompareSizesByValue = new Comparator<GDBundle>() {
        @Override public int compare(GDBundle o1, GDBundle o2) {
            String str1 = o1.getString("MEM_USAGE", "0");
            String str2 = o2.getString("MEM_USAGE", "0");

            Float size1 = 0f;
            Float size2 = 0f;

            if (str1.contains("KB") == true) {
                str1 = str1.replace("KB", "");
                size1 = Float.parseFloat(str1);
            }
            if (str1.contains("MB") == true) {
                str1 = str1.replace("MB", "");
                size1 = Float.parseFloat(str1) * 1024;
            }
            if (str1.contains("GB") == true) {
                str1 = str1.replace("GB", "");
                size1 = Float.parseFloat(str1) * 1024 * 1024;
            }

            if (str2.contains("KB") == true) {
                str2 = str2.replace("KB", "");
                size2 = Float.parseFloat(str2);
            }
            if (str2.contains("MB") == true) {
                str2 = str2.replace("MB", "");
                size2 = Float.parseFloat(str2) * 1024;
            }
            if (str2.contains("GB") == true) {
                str2 = str2.replace("GB", "");
                size2 = Float.parseFloat(str2) * 1024 * 1024;
            }

            return Float.compare(size2, size1);
        }
    };

    @Override
    public void Initialize(Context context, Handler handler) {
        this.mContext = context;
        this.mPackageManager = this.mContext.getPackageManager();
        this.mActivityManager = (ActivityManager) this.mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");
        if (isExceptedTest(getDiagCode())) {
            // Excepted code: the report text becomes "na" and NA is set with the current fail
            // count, with no scan.
            mMemoryUsageAppList = "na";
            SendResult("MemoryUsage" + "||" + mMemoryUsageAppList);
            setGdResult(Defines.ResultType.NA, mNumOfFailApp);
            Log.i(TAG, "[total count] NA");
            return;
        } else {
            // Every scan report starts with one pass placeholder record; flagged apps are appended
            // after it.
            mMemoryUsageAppList = "pass"+"&&"+"null"+"&&"+"null"+"&&"+"null"+"||";
            CheckMemoryUsage();
        }

    }

    private void setGdResult(Defines.ResultType resultType, String value) {
        GdResultTxt resultTxt = new GdResultTxt("AE", "Memory", Utils.getResultString(resultType));
        resultTxt.addValue("Memory_Cnt", value);

        GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt);
        setResult(resultType, builder);
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA, "");
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int timeout) {
        setGdResult(resultType, "");
    }
    public void CheckMemoryUsage() {
        // The scan and result reporting run on a new thread, so startDiagnosis returns before any
        // result is set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isAppSearching == false) {
                    isAppSearching = true;
                }

                // The per-process usage snapshot is taken once here; every later lookup reads this
                // list rather than querying again.
                ArrayList<Apps_Memory_Usage> davlik_memInfo = scanMemoryUsage();
                try {
                    List<ApplicationInfo> mApplicationInfo = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ActivityManager.RunningAppProcessInfo> runningApp = mActivityManager.getRunningAppProcesses();

                    // counts matched running apps; stays 0 when no user app is running
                    int index = 0;
                    ApplicationInfo applicationInfo;
                    String memoryUsage;

                    List<GDBundle> memoryUsageList = new ArrayList<GDBundle>();
                    Iterator appIterator = mApplicationInfo.iterator();
                    while (appIterator.hasNext()) {
                        applicationInfo = (ApplicationInfo) appIterator.next();
                        String[] pkgNames = mPackageManager.getPackagesForUid(applicationInfo.uid);
                        // System status is judged from the app's uid and all package names sharing
                        // it; only non-system apps are examined further.
                        boolean isSystemApp = Utils.isTypeSystem(applicationInfo.uid, pkgNames);

                        // Excluded packages are skipped before any usage lookup or process
                        // matching.
                        if (Utils.checkExcluedPackage(applicationInfo.packageName)) {
                            continue;
                        }
                        // Gives "0MB" when no running process has this package's name, which
                        // parses to 0 and is never flagged.
                        memoryUsage = getMemoryUsage(applicationInfo, davlik_memInfo);

                        if (isSystemApp == false) {
                            Iterator processIterator = runningApp.iterator();
                            while (processIterator.hasNext()) {
                                ActivityManager.RunningAppProcessInfo mRunningAppProcessInfo = (ActivityManager.RunningAppProcessInfo) processIterator.next();

                                // A process counts only if its name equals the package name,
                                // ignoring case, so a process named with a suffix after the
                                // package name does not match.
                                if (mRunningAppProcessInfo.processName.equalsIgnoreCase(applicationInfo.packageName)) {
                                    ++index;
                                    Log.i(TAG, "getDisCharging_MemoryUsage() [Running App] packageName :  " + applicationInfo.packageName + ", memoryUsage : " + memoryUsage);
                                    // A comma decimal separator is turned into a dot so
                                    // Float.parseFloat can read it; "412,5MB" becomes "412.5MB".
                                    if(memoryUsage.contains(","))
                                    { memoryUsage = memoryUsage.replace(",", ".");
                                        Log.i(TAG, " -> memoryUsage : " + memoryUsage);
                                    }
                                    // Thresholds differ by unit: 400 in MB, 0.4 in GB, and
                                    // 400*1024 = 409600 in KB. For example, "412.5MB" gives 412.5,
                                    // which reaches 400 and is flagged.
                                    if( memoryUsage.contains("MB"))
                                    {
                                        float size = Float.parseFloat(memoryUsage.replace("MB", ""));
                                        index++;

                                        if (size >= 400.0f) {
                                            mNumOfFailApp++;
                                            // The label lookup by package name can throw if the
                                            // package is gone; that exception reaches the outer
                                            // catch and ends the whole scan.
                                            mMemoryUsageAppList = mMemoryUsageAppList + "fail"+"&&"
                                                    + mPackageManager.getApplicationLabel(mPackageManager.getApplicationInfo(applicationInfo.packageName, PackageManager.GET_META_DATA)).toString()
                                                    + "&&"+applicationInfo.packageName
                                                    + "&&"+memoryUsage+"||";

                                            GDBundle appBundle = new GDBundle("APP_INFO");
                                            appBundle.putString("APP_ICON", Utils.getIconStringByapp(mPackageManager, applicationInfo.packageName));
                                            appBundle.putString("APP_NAME", applicationInfo != null ? mPackageManager.getApplicationLabel(applicationInfo).toString() : "(unknown)");
                                            appBundle.putString("MEM_USAGE", memoryUsage);

                                            memoryUsageList.add(appBundle);

                                            // The list is re-sorted after each addition, so it
                                            // always stays in descending size order.
                                            Collections.sort(memoryUsageList, CompareSizesByValue);
                                        }
                                    } else if(memoryUsage.contains("GB"))
                                    {
                                        float size = Float.parseFloat(memoryUsage.replace("GB", ""));
                                        if (size >= 0.4) {
                                            mNumOfFailApp++;
                                            mMemoryUsageAppList = mMemoryUsageAppList + "fail"+"&&"
                                                    + mPackageManager.getApplicationLabel(mPackageManager.getApplicationInfo(applicationInfo.packageName, PackageManager.GET_META_DATA)).toString()
                                                    + "&&"+applicationInfo.packageName
                                                    + "&&"+memoryUsage+"||";

                                            GDBundle appBundle = new GDBundle("APP_INFO");
                                            appBundle.putString("APP_ICON", Utils.getIconStringByapp(mPackageManager, applicationInfo.packageName));
                                            appBundle.putString("APP_NAME", applicationInfo != null ? mPackageManager.getApplicationLabel(applicationInfo).toString() : "(unknown)");
                                            appBundle.putString("MEM_USAGE", memoryUsage);

                                            memoryUsageList.add(appBundle);

                                            Collections.sort(memoryUsageList, CompareSizesByValue);
                                        }
                                    } else if(memoryUsage.contains("KB"))
                                    {
                                        float size = Float.parseFloat(memoryUsage.replace("KB", ""));
                                        if (size >= 400.0f*1024) {
                                            mNumOfFailApp++;
                                            mMemoryUsageAppList = mMemoryUsageAppList + "fail"+"&&"
                                                    + mPackageManager.getApplicationLabel(mPackageManager.getApplicationInfo(applicationInfo.packageName, PackageManager.GET_META_DATA)).toString()
                                                    + "&&"+applicationInfo.packageName
                                                    + "&&"+memoryUsage+"||";

                                            GDBundle appBundle = new GDBundle("APP_INFO");
                                            appBundle.putString("APP_ICON", Utils.getIconStringByapp(mPackageManager, applicationInfo.packageName));
                                            appBundle.putString("APP_NAME", applicationInfo != null ? mPackageManager.getApplicationLabel(applicationInfo).toString() : "(unknown)");
                                            appBundle.putString("MEM_USAGE", memoryUsage);

                                            memoryUsageList.add(appBundle);

                                            Collections.sort(memoryUsageList, CompareSizesByValue);
                                        }
                                    }
                                }

                            }

                        }
                    }

                    // With no matched running app, a second pass record is appended without a
                    // trailing "||", giving "pass&&null&&null&&null||pass&&null&&null&&null".
                    if (index == 0) {
                        mMemoryUsageAppList = mMemoryUsageAppList + "pass"+"&&"
                                +"null"+"&&"
                                +"null"+"&&"
                                +"null";
                    }

                    SendResult("MemoryUsage" + "||" + mMemoryUsageAppList);
                    // The outcome is decided by searching the report text for "fail", and a
                    // flagged run is reported as CHECK rather than FAIL.
                    if (mMemoryUsageAppList.contains("fail")) {
                        // The notification is sent only when at least one app bundle was
                        // collected.
                        if (memoryUsageList.size() > 0) {
                            GDNotiBundle bundle = new GDNotiBundle("MEMORY_USAGE");
                            sendDiagMessage(bundle.putBundleList("APP_LIST", memoryUsageList));
                        }
                        setGdResult(Defines.ResultType.CHECK, mNumOfFailApp);
                        Log.i(TAG, "[total count] fail");
                    } else {
                        setGdResult(Defines.ResultType.PASS, mNumOfFailApp);
                        Log.i(TAG, "[total count] pass");
                    }

                } catch (Exception e) {
                    // Any exception is logged and ends the run without reaching either setGdResult
                    // call.
                    e.printStackTrace();
                    Log.e(TAG, "Unable to execute top command");
                }
            }
        }).start();
    }

    /**
     * The int overload is used for the normal NA, PASS and CHECK results; the String overload
     * serves the exception and timeout paths with an empty count.
     */
    private void setGdResult(Defines.ResultType resultType, int value) {
        GdResultTxt resultTxt = new GdResultTxt("AE", "Memory", Utils.getResultString(resultType));
        resultTxt.addValue("Memory_Cnt", value);

        GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt);
        setResult(resultType, builder);
    }

    /**
     * Linear search of the snapshot: the first process whose name matches the package name,
     * ignoring case, gives the usage string. Without a match the result is "0MB".
     */
    private String getMemoryUsage(ApplicationInfo apps, ArrayList<Apps_Memory_Usage> memoryUsageList) {

        for (int i = 0; i < memoryUsageList.size(); i++) {
            if (apps.packageName.equalsIgnoreCase(memoryUsageList.get(i).getAppProcessName())) {
                return memoryUsageList.get(i).getAppMemoryUsage();
            }
        }
        return "0MB";
    }

    /**
     * Builds the usage snapshot in two passes. Running processes are first put into a TreeMap
     * keyed by pid, so they come out in pid order and a repeated pid keeps the last name. Each pid
     * is then queried on its own through getProcessMemoryInfo.
     */
    private ArrayList<Apps_Memory_Usage> scanMemoryUsage() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ArrayList<Apps_Memory_Usage> mApps_Memory_Usage_List = new ArrayList();

        this.mActivityManager.getMemoryInfo(memoryInfo);
        List<ActivityManager.RunningAppProcessInfo> runningApp = this.mActivityManager.getRunningAppProcesses();
        Map<Integer, String> pidMap = new TreeMap();
        Iterator iterator = runningApp.iterator();

        while(iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo runningAppProcessInfo = (ActivityManager.RunningAppProcessInfo)iterator.next();
            pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
        }

        iterator = pidMap.keySet().iterator();

        while(iterator.hasNext()) {
            Integer pid = (Integer)iterator.next();
            int[] pids = new int[]{pid};
            Debug.MemoryInfo[] allocateInfos = this.mActivityManager.getProcessMemoryInfo(pids);
            int count = allocateInfos.length;

            for(int i = 0; i < count; ++i) {
                Debug.MemoryInfo meminfo = allocateInfos[i];
                // getTotalPss is in KB, so multiplying by 1024 passes bytes to
                // Utils.chageStrAppUsageData. The unit checks in the scan expect the string it
                // returns to end in KB, MB or GB.
                mApps_Memory_Usage_List.add(new Apps_Memory_Usage(pidMap.get(pids[0]), Utils.chageStrAppUsageData((float)meminfo.getTotalPss() * 1024.0F)));
            }
        }
        return mApps_Memory_Usage_List;
    }

    /**
     * Pairs a process name with its formatted usage string for lookup by package name.
     */
    private class Apps_Memory_Usage {
        private String mAppMemoryUsage;
        private String mProcessName;

        public Apps_Memory_Usage(String processName, String appMemoryUsage) {
            this.mProcessName = processName;
            this.mAppMemoryUsage = appMemoryUsage;
        }

        public String getAppProcessName() {
            return this.mProcessName;
        }

        public String getAppMemoryUsage() {
            return this.mAppMemoryUsage;
        }
    }

    /**
     * No-op here, so the report text built above is not delivered by this class.
     */
    protected void SendResult(String str) {
    }
}
