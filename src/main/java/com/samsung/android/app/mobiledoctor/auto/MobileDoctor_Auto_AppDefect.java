/*
 * Scans the device's dropbox event log for app crash, ANR and native-crash records, matches each
 * record to an installed package, and reports CHECK with the matched records or PASS when none
 * match. Initialize must run first: it creates the package manager handle and every collection the
 * scans use. startDiagnosis either reports NA or calls checkErrorApps, which builds the
 * package-name map and then calls checkAppDefectDropBoxLog to parse the log and report. In a
 * second path, GetInstalledAppInfoList fills mInstalledAppList and posts a delayed message; the
 * handler then runs CheckAppDefectCrash, which collects logcat crash-buffer records, and then
 * CheckAppDefectDropBox, which merges those records with its own. setGdResult reads mAppCount and
 * mAllappList when it is called, so each path assigns them before it calls setGdResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.AppInfo;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The annotation registers this unit as an automatic diagnostic under code AC1 with no repair
 * step.
 */
@DiagnosticsUnitAnno(DiagCode = "AC1", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_AppDefect extends MobileDoctorBase{
    private static String TAG = "MobileDoctor_Auto_AppDefect";

    private IPackageStatsObserver mPkgStatsObserver;
    /**
     * Filled by GetInstalledAppInfoList. CheckAppDefectDropBox and CheckAppDefectCrash search it
     * linearly to resolve each logged package to a label and version.
     */
    private ArrayList<AppInfo> mInstalledAppList;
    private ArrayList<AppInfo> mAppDefectList;
    /**
     * Holds the dropbox records that CheckAppDefectDropBox matched to an installed app; the list
     * is cleared at the start of each run.
     */
    private ArrayList<ErrorAppInfo> mErrorAppList;
    /**
     * Holds the "FATAL EXCEPTION" records from the logcat crash buffer, filled by
     * CheckAppDefectCrash. CheckAppDefectDropBox reads it without clearing it and emits these
     * records ahead of its own.
     */
    private ArrayList<ErrorAppInfo> mErrorAppList2;
    /**
     * Maps package name to AppInfo for checkAppDefectDropBoxLog, which looks up keys exactly as
     * given (case-sensitive). checkErrorApps and updateAppInfo clear and rebuild it.
     */
    private HashMap<String, AppInfo> mAllAppList;
    private PackageManager mPackageManager;
    private int mInstalledAppCount;
    private int mCount;
    /**
     * Holds the encoded record list that setGdResult reports as ErrorApp_List. It is "na" until a
     * scan assigns the concatenated records, which is "" when nothing matched.
     */
    private String mAllappList;
    /**
     * setGdResult reports this value as ErrorApp_Cnt. Every path in this class sets it to "na".
     */
    private String mAppCount;

    /**
     * The what-code that GetInstalledAppInfoList posts to mMessagesHandler 1500 ms after it
     * processes the last installed app.
     */
    private final int MESSAGE_CACHE_DATA_SEARCH_COMPLETED = 1;

    /**
     * Resets both reported values to "na" and creates fresh collections. Calling it again discards
     * the results of any earlier scan.
     */
    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        mAllappList = "na";
        mAppCount = "na";
        mPackageManager = mContext.getPackageManager();
        mInstalledAppList = new ArrayList<AppInfo>();
        mAppDefectList = new ArrayList<AppInfo>();
        mErrorAppList = new ArrayList<ErrorAppInfo>();
        mErrorAppList2 = new ArrayList<ErrorAppInfo>();
        mAllAppList = new HashMap<String, AppInfo>();
    }

    /**
     * An excepted diagnostic code skips all scanning and reports NA. Otherwise the scan runs
     * synchronously on the calling thread.
     */
    @Override
    public void startDiagnosis(final GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        if(!isExceptedTest(getDiagCode())) {
            checkErrorApps();
        }
        else {
            // These fields are set before setGdResult because it copies them into the result text
            // at call time.
            mAllappList = "na";
            mAppCount = "na";
            setGdResult(Defines.ResultType.NA);
            // The reported string has the shape "AppDefect||<status>||<records>", with an empty
            // records part here.
            SendResult("AppDefect||" + "na" + "||" + "");
        }
    }

    /**
     * Builds mAllAppList and then always continues to the log parse. If listing packages throws,
     * the map stays empty or partial, fewer records can match, and the result leans toward PASS.
     */
    private void checkErrorApps() {
        try {
            Log.i(TAG, "updateAppInfoEx - start");
            mAllAppList.clear();
            boolean isUserApp;
            List<ApplicationInfo> apps = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo app : apps) {
                // An app counts as a user app unless its flags satisfy one of the two comparisons.
                // The value is carried into each reported bundle as THIRD_PARTY.
                isUserApp = ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1 || (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1)
                        ? false : true;
                // Leaving this package out of the map means log records for it never match, so it
                // never reports itself.
                if (app.packageName.equalsIgnoreCase("com.samsung.android.app.mobiledoctor")) {
                    continue;
                }

                // The inner try limits a failure, such as getPackageInfo throwing for a package
                // removed mid-scan, to that one app; the others are still mapped.
                try {
                    String label = (app != null ? mPackageManager.getApplicationLabel(app).toString() : "(unknown)");

                    AppInfo item = new AppInfo();
                    item.appName = label;
                    item.packageName = app.packageName;
                    item.thirdParty = isUserApp;
                    item.version = mPackageManager.getPackageInfo(app.packageName, 0).versionName;

                    // A repeated package name overwrites the earlier entry, so the last one listed
                    // wins.
                    mAllAppList.put(item.packageName, item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.i(TAG, "updateAppInfoEx - end : ");

        } catch (Exception e) {
            e.printStackTrace();
        }
        checkAppDefectDropBoxLog();
    }

    /**
     * Parses the dropbox listing line by line. Each matched header adds one bundle and one encoded
     * record, and the presence of any bundle decides CHECK versus PASS.
     */
    private void checkAppDefectDropBoxLog() {
        String logString = "";
        boolean isMaintenanceMode = Utils.isDeviceUserRepairMode(mContext);
        Log.i(TAG, "checkAppDefectDropBoxLog() - start, isMaintenanceMode : " + isMaintenanceMode);

        // In repair mode the log comes from a saved file read through sh and is trimmed. Otherwise
        // the output of "dumpsys dropbox" is used as returned.
        if(isMaintenanceMode)
            logString = Utils.shellCommand(new String[]{"sh", "-c", "cat " + "/data/log/dropbox.txt"}).trim();
        else
            logString = Utils.shellCommand("dumpsys dropbox");

        // An empty log splits into a single empty line that matches no tag, so the scan ends with
        // PASS and an empty record list.
        String[] logList = logString.split("\n");

        Log.i(TAG, "CheckAppDefect() logList.length = " + logList.length);

        mAppDefectList.clear();
        List<GDBundle> bundles  = new ArrayList<>();
        String applist = "";

        for (int i = 0; i < logList.length; i++) {
            // A header line is selected by a substring match on any of the six data_ or system_
            // tags; the loop does not stop at the first tag found.
            if (logList[i].contains("data_app_crash") || logList[i].contains("data_app_anr")
                    || logList[i].contains("data_app_native_crash") || logList[i].contains("system_app_crash")
                    || logList[i].contains("system_app_anr") || logList[i].contains("system_app_native_crash")) {
                // Splitting on single spaces assumes the header starts with date, time and tag as
                // its first three tokens.
                String[] tempList = logList[i].split(" ");

                AppInfo temp = new AppInfo();
                temp.appName = "";
                temp.date = tempList[0];
                temp.time = tempList[1];
                temp.errorType = tempList[2];
                temp.date.replace("-", ".");

                // The package is taken only from a "Process:" line immediately below the header;
                // the index check keeps a header on the last line from reading past the end.
                // Example: "Process: com.example.app/extra" is cut at "/" to "Process:
                // com.example.app", and removing the prefix and trimming leaves "com.example.app".
                if(i + 1 < logList.length && logList[i+1].contains("Process:")) {
                    String process = logList[i+1];
                    if(process.contains("/")) {
                        int endIndex = process.indexOf("/");
                        process = process.substring(0, endIndex);
                    }
                    temp.packageName = process.replace("Process:","").trim();
                }

                // A record is dropped unless its package is a key in mAllAppList, so uninstalled
                // packages and this tool itself are never reported. Each occurrence that matches
                // is kept, so one app can appear several times.
                if(mAllAppList.containsKey(temp.packageName)) {
                    AppInfo appInfo = mAllAppList.get(temp.packageName);
                    Log.i(TAG, "add : " + appInfo.appName + ", " + appInfo.version);

                    GDBundle bundle = new GDBundle("APP_INFO");
                    bundle.putString("APP_NAME", appInfo.appName);
                    bundle.putString("PACKAGE_NAME", temp.packageName);
                    bundle.putString("DATE", temp.date);
                    bundle.putString("TIME", temp.time);
                    bundle.putString("ERROR_TYPE", temp.errorType);
                    bundle.putString("VERSION", appInfo.version);
                    bundle.putBoolean("THIRD_PARTY", appInfo.thirdParty);

                    bundles.add(bundle);

                    // Each record is appended as label&&package&&date&&time&&tag&&version followed
                    // by "||". Two records therefore give "A&&p&&d&&t&&e&&v||B&&q&&d&&t&&e&&v||",
                    // with a trailing separator.
                    applist = applist+appInfo.appName+"&&"+temp.packageName+"&&"+temp.date+"&&"+temp.time+"&&"+temp.errorType+"&&"+appInfo.version+"||";
                }
            }
        }

        Defines.ResultType resultType = Defines.ResultType.PASS;
        mAppCount = "na";
        // Assigned before either setGdResult call below, so the result text carries this scan's
        // records.
        mAllappList = applist;
        if (bundles.size() > 0){
            // The notification bundle is sent only when at least one record matched, and always
            // before the final result string.
            GDNotiBundle gdNotiBundle = new GDNotiBundle("AP_DEFECT_TEST_RESULT");
            gdNotiBundle.putBundleList("APP_LIST", bundles);
            sendDiagMessage(gdNotiBundle);
            resultType = Defines.ResultType.CHECK;
            setGdResult(Defines.ResultType.CHECK);
            Log.i(TAG, "[total count] check");
        } else {
            resultType = Defines.ResultType.PASS;
            setGdResult(Defines.ResultType.PASS);
            Log.i(TAG, "[total count] pass");
        }
        
        SendResult("AppDefect||" + (resultType == Defines.ResultType.CHECK ? "check" : "pass") + "||" + applist);
    }

    /**
     * Builds mAllAppList with icons and a uid-based system test, then hands off to
     * CheckAppDefectDropBox. That method resolves names from mInstalledAppList, not from this map,
     * so that list must be filled separately for any record to match.
     */
    private void updateAppInfo() {
        try {
            Log.i(TAG, "updateAppInfoEx - start");
            mAllAppList.clear();
            List<ApplicationInfo> apps = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo app : apps) {
                // noSystemFlags is true only when neither the system bit nor the updated-system
                // bit is set.
                boolean noSystemFlags = (app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0;
                boolean isUserApp = false;
                // isUserApp takes noSystemFlags only when Utils.isTypeSystem returns true for the
                // app's uid and packages. Otherwise it stays false.
                if (Utils.isTypeSystem(app.uid, mPackageManager.getPackagesForUid(app.uid)))
                    isUserApp = noSystemFlags;

                try {
                    String label = (app != null ? mPackageManager.getApplicationLabel(app).toString() : "(unknown)");
                    AppInfo item = new AppInfo();
                    item.appName = label;
                    item.packageName = app.packageName;
                    // getApplicationIcon(String) throws NameNotFoundException for a missing
                    // package. The catch below then skips that app.
                    item.appIcon = mPackageManager.getApplicationIcon(item.packageName);
                    item.thirdParty = isUserApp;
                    mAllAppList.put(item.packageName, item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.i(TAG, "updateAppInfoEx - end : ");

        } catch (Exception e) {
            e.printStackTrace();
        }
        CheckAppDefectDropBox();
    }

    /**
     * Wraps the result under category "AC" and name "ErrorApp" with two values read from the
     * fields at call time. The same result string is passed both to the text and to the builder.
     */
    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt gdResult = new GdResultTxt("AC", "ErrorApp", Utils.getResultString(resultType));
        gdResult.addValue("ErrorApp_Cnt", mAppCount);
        gdResult.addValue("ErrorApp_List", mAllappList);
        setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), this.getDiagCode(), "", gdResult));
    }

    /**
     * On an exception the unit reports NA with whatever mAppCount and mAllappList hold at that
     * moment.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Builds mInstalledAppList, skipping excluded packages, and starts the delayed scan when it
     * reaches the final listed app. Only an empty installed list reports directly, with PASS.
     */
    private void GetInstalledAppInfoList(){
        final List<ApplicationInfo> installedApps = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        mInstalledAppList.clear();

        Log.i(TAG, "GetInstalledAppInfoList() installedApps.size() = " + installedApps.size());

        String label = "";
        for (ApplicationInfo info : installedApps) {
            // Skip packages excluded from the check.
            if(Utils.checkExcluedDataCachePackage(info.packageName))
                continue;

            ApplicationInfo app = null;

            try {
                app = mPackageManager.getApplicationInfo(info.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }

            try {
                label = (app != null ? mPackageManager.getApplicationLabel(app).toString() : "(unknown)");

                AppInfo item = new AppInfo();
                item.appName = label;
                item.packageName = app.packageName;
                item.appIcon = mPackageManager.getApplicationIcon(item.packageName);
                item.version = mPackageManager.getPackageInfo(app.packageName, 0).versionName;

                mInstalledAppList.add(item);

                // Completion is detected by matching the final entry of installedApps. If that
                // entry is excluded or throws, no message is posted and the loop simply runs out.
                if (app.packageName.equals(installedApps.get(installedApps.size() - 1).packageName)
                ) {
                    // Last app reached, so start the diagnosis.
                    Message msg = new Message();
                    // After 1500 ms the handler runs CheckAppDefectCrash and then
                    // CheckAppDefectDropBox on the looper that mMessagesHandler is bound to.
                    mMessagesHandler.sendEmptyMessageDelayed(MESSAGE_CACHE_DATA_SEARCH_COMPLETED, 1500);
                    return;
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Only an empty installed-app list reaches this direct PASS report with an empty record
        // list.
        if (!(installedApps.size() > 0)) {
            mAllappList = "na";
            mAppCount = "na";
            setGdResult(Defines.ResultType.PASS);
            SendResult("AppDefect||" + "pass" + "||" + "");
        }
    }

    /**
     * Every branch below parses records the same way, but only the three data_ tags set the result
     * to CHECK. Example: if only a system_app_anr record matches, it is listed and sent in the
     * notification, yet the result is PASS and the string is "AppDefect||pass||<that record>".
     */
    private void CheckAppDefectDropBox() {
        String logString = "";
        boolean isMaintenanceMode = Utils.isDeviceUserRepairMode(mContext);
        Log.i(TAG, "CheckAppDefectDropBox() - start, isMaintenanceMode : " + isMaintenanceMode);

        if(isMaintenanceMode)
            logString = Utils.shellCommand(new String[]{"sh", "-c", "cat " + "/data/log/dropbox.txt"}).trim();
        else
            logString = Utils.shellCommand("dumpsys dropbox");

        String[] logList = logString.split("\n");

        Log.i(TAG, "CheckAppDefect() logList.length = " + logList.length);

        mErrorAppList.clear();

        Defines.ResultType type = Defines.ResultType.PASS;
        for (int i = 0; i < logList.length; i++) {
            if (logList[i].contains("data_app_crash")) {
                String[] tempList = logList[i].split(" ");

                ErrorAppInfo temp = new ErrorAppInfo();
                temp.mAppName = "";
                temp.mDate = tempList[0];
                temp.mTime = tempList[1];
                temp.mErrorType = tempList[2];
                temp.mDate.replace("-", ".");

                // The next line is parsed for "Process:" just as in checkAppDefectDropBoxLog,
                // cutting at "/" and stripping the prefix.
                if(logList[i+1].contains("Process:")) {
                    String process = logList[i+1];
                    if(process.contains("/")) {
                        int endIndex = process.indexOf("/");
                        process = process.substring(0, endIndex);
                    }
                    temp.mPackageName = process.replace("Process:","").trim();
                }

                // Case-insensitive linear search by package. If mInstalledAppList is empty,
                // nothing matches and every record is dropped.
                for (int j = 0; j < mInstalledAppList.size(); j++) {
                    AppInfo appInfo = mInstalledAppList.get(j);
                    if (appInfo.packageName.equalsIgnoreCase(temp.mPackageName)) {
                        Log.i(TAG, "found : " + appInfo.appName + ", " + appInfo.version);
                        temp.mAppName = appInfo.appName;
                        temp.mVersion = appInfo.version;
                        break;
                    }
                }

                // An unmatched record still holds the literal "" assigned above, which is the same
                // interned instance. The reference comparison therefore separates matched records
                // from unmatched ones.
                if(temp.mAppName != "") {
                    Log.i(TAG, "data_app_crash : " + temp.mAppName + ", " + temp.mPackageName + ", " + temp.mDate + ", " + temp.mTime + ", " + temp.mErrorType + ", " + temp.mVersion);
                    mErrorAppList.add(temp);
                    type = Defines.ResultType.CHECK;
                }
            }
            else if (logList[i].contains("data_app_anr")) {
                String[] tempList = logList[i].split(" ");

                ErrorAppInfo temp = new ErrorAppInfo();
                temp.mAppName = "";
                temp.mDate = tempList[0];
                temp.mTime = tempList[1];
                temp.mErrorType = tempList[2];
                temp.mDate.replace("-", ".");

                if(logList[i+1].contains("Process:")) {
                    String process = logList[i+1];
                    if(process.contains("/")) {
                        int endIndex = process.indexOf("/");
                        process = process.substring(0, endIndex);
                    }
                    temp.mPackageName = process.replace("Process:","").trim();
                }

                for (int j = 0; j < mInstalledAppList.size(); j++) {
                    AppInfo appInfo = mInstalledAppList.get(j);
                    if (appInfo.packageName.equalsIgnoreCase(temp.mPackageName)) {
                        Log.i(TAG, "found : " + appInfo.appName + ", " + appInfo.version);
                        temp.mAppName = appInfo.appName;
                        temp.mVersion = appInfo.version;
                        break;
                    }
                }

                if(temp.mAppName != "") {
                    Log.i(TAG, "data_app_anr : " + temp.mAppName + ", " + temp.mPackageName + ", " + temp.mDate + ", " + temp.mTime + ", " + temp.mErrorType + ", " + temp.mVersion);
                    mErrorAppList.add(temp);
                    type = Defines.ResultType.CHECK;
                }
            }
            else if (logList[i].contains("data_app_native_crash")) {
                String[] tempList = logList[i].split(" ");

                ErrorAppInfo temp = new ErrorAppInfo();
                temp.mAppName = "";
                temp.mDate = tempList[0];
                temp.mTime = tempList[1];
                temp.mErrorType = tempList[2];
                temp.mDate.replace("-", ".");

                if(logList[i+1].contains("Process:")) {
                    String process = logList[i+1];
                    if(process.contains("/")) {
                        int endIndex = process.indexOf("/");
                        process = process.substring(0, endIndex);
                    }
                    temp.mPackageName = process.replace("Process:","").trim();
                }

                for (int j = 0; j < mInstalledAppList.size(); j++) {
                    AppInfo appInfo = mInstalledAppList.get(j);
                    if (appInfo.packageName.equalsIgnoreCase(temp.mPackageName)) {
                        Log.i(TAG, "found : " + appInfo.appName + ", " + appInfo.version);
                        temp.mAppName = appInfo.appName;
                        temp.mVersion = appInfo.version;
                        break;
                    }
                }

                if(temp.mAppName != "") {
                    Log.i(TAG, "data_app_native_crash : " + temp.mAppName + ", " + temp.mPackageName + ", " + temp.mDate + ", " + temp.mTime + ", " + temp.mErrorType + ", " + temp.mVersion);
                    mErrorAppList.add(temp);
                    type = Defines.ResultType.CHECK;
                }
            }
            else if(logList[i].contains("system_app_crash")) {
                String[] tempList = logList[i].split(" ");

                ErrorAppInfo temp = new ErrorAppInfo();
                temp.mAppName = "";
                temp.mDate = tempList[0];
                temp.mTime = tempList[1];
                temp.mErrorType = tempList[2];
                temp.mDate.replace("-", ".");

                if(logList[i+1].contains("Process:")) {
                    String process = logList[i+1];
                    if(process.contains("/")) {
                        int endIndex = process.indexOf("/");
                        process = process.substring(0, endIndex);
                    }
                    temp.mPackageName = process.replace("Process:","").trim();
                }

                for (int j = 0; j < mInstalledAppList.size(); j++) {
                    AppInfo appInfo = mInstalledAppList.get(j);
                    if (appInfo.packageName.equalsIgnoreCase(temp.mPackageName)) {
                        Log.i(TAG, "found : " + appInfo.appName + ", " + appInfo.version);
                        temp.mAppName = appInfo.appName;
                        temp.mVersion = appInfo.version;
                        break;
                    }
                }

                // system_app_crash records are listed but leave the result type unchanged.
                if(temp.mAppName != "") {
                    Log.i(TAG, "system_app_crash : " + temp.mAppName + ", " + temp.mPackageName + ", " + temp.mDate + ", " + temp.mTime + ", " + temp.mErrorType + ", " + temp.mVersion);
                    mErrorAppList.add(temp);
                }
            }
            else if (logList[i].contains("system_app_anr")) {
                String[] tempList = logList[i].split(" ");

                ErrorAppInfo temp = new ErrorAppInfo();
                temp.mAppName = "";
                temp.mDate = tempList[0];
                temp.mTime = tempList[1];
                temp.mErrorType = tempList[2];
                temp.mDate.replace("-", ".");

                if(logList[i+1].contains("Process:")) {
                    String process = logList[i+1];
                    if(process.contains("/")) {
                        int endIndex = process.indexOf("/");
                        process = process.substring(0, endIndex);
                    }
                    temp.mPackageName = process.replace("Process:","").trim();
                }

                for (int j = 0; j < mInstalledAppList.size(); j++) {
                    AppInfo appInfo = mInstalledAppList.get(j);
                    if (appInfo.packageName.equalsIgnoreCase(temp.mPackageName)) {
                        Log.i(TAG, "found : " + appInfo.appName + ", " + appInfo.version);
                        temp.mAppName = appInfo.appName;
                        temp.mVersion = appInfo.version;
                        break;
                    }
                }

                // system_app_anr records are listed but leave the result type unchanged.
                if(temp.mAppName != "") {
                    Log.i(TAG, "system_app_anr : " + temp.mAppName + ", " + temp.mPackageName + ", " + temp.mDate + ", " + temp.mTime + ", " + temp.mErrorType + ", " + temp.mVersion);
                    mErrorAppList.add(temp);
                }
            }
            else if (logList[i].contains("system_app_native_crash")) {
                String[] tempList = logList[i].split(" ");

                ErrorAppInfo temp = new ErrorAppInfo();
                temp.mAppName = "";
                temp.mDate = tempList[0];
                temp.mTime = tempList[1];
                temp.mErrorType = tempList[2];
                temp.mDate.replace("-", ".");

                if(logList[i+1].contains("Process:")) {
                    String process = logList[i+1];
                    if(process.contains("/")) {
                        int endIndex = process.indexOf("/");
                        process = process.substring(0, endIndex);
                    }
                    temp.mPackageName = process.replace("Process:","").trim();
                }

                for (int j = 0; j < mInstalledAppList.size(); j++) {
                    AppInfo appInfo = mInstalledAppList.get(j);
                    if (appInfo.packageName.equalsIgnoreCase(temp.mPackageName)) {
                        Log.i(TAG, "found : " + appInfo.appName + ", " + appInfo.version);
                        temp.mAppName = appInfo.appName;
                        temp.mVersion = appInfo.version;
                        break;
                    }
                }

                // system_app_native_crash records are listed but leave the result type unchanged.
                if(temp.mAppName != "") {
                    Log.i(TAG, "system_app_native_crash : " + temp.mAppName + ", " + temp.mPackageName + ", " + temp.mDate + ", " + temp.mTime + ", " + temp.mErrorType + ", " + temp.mVersion);
                    mErrorAppList.add(temp);
                }
            }
        }

        // Builds the output with logcat crash records first and dropbox records after. Both use
        // the same encoding and bundle keys, but without THIRD_PARTY.
        String applist = "";
        List<GDBundle> bundles  = new ArrayList<>();
        // mErrorAppList2 is not cleared here. It holds whatever the latest CheckAppDefectCrash run
        // left in it.
        for (int i = 0; i < mErrorAppList2.size(); i++) {
            ErrorAppInfo appInfo = mErrorAppList2.get(i);
            applist = applist+appInfo.mAppName+"&&"+appInfo.mPackageName+"&&"+appInfo.mDate+"&&"+appInfo.mTime+"&&"+appInfo.mErrorType+"&&"+appInfo.mVersion+"||";

            GDBundle bundle = new GDBundle("APP_INFO");
            bundle.putString("APP_NAME", appInfo.mAppName);
            bundle.putString("PACKAGE_NAME", appInfo.mPackageName);
            bundle.putString("DATE", appInfo.mDate);
            bundle.putString("TIME", appInfo.mTime);
            bundle.putString("ERROR_TYPE", appInfo.mErrorType);
            bundle.putString("VERSION", appInfo.mVersion);

            bundles.add(bundle);
        }

        for (int i = 0; i < mErrorAppList.size(); i++) {
            ErrorAppInfo appInfo = mErrorAppList.get(i);
            applist = applist+appInfo.mAppName+"&&"+appInfo.mPackageName+"&&"+appInfo.mDate+"&&"+appInfo.mTime+"&&"+appInfo.mErrorType+"&&"+appInfo.mVersion+"||";

            GDBundle bundle = new GDBundle("APP_INFO");
            bundle.putString("APP_NAME", appInfo.mAppName);
            bundle.putString("PACKAGE_NAME", appInfo.mPackageName);
            bundle.putString("DATE", appInfo.mDate);
            bundle.putString("TIME", appInfo.mTime);
            bundle.putString("ERROR_TYPE", appInfo.mErrorType);
            bundle.putString("VERSION", appInfo.mVersion);

            bundles.add(bundle);
        }

        mAllappList = applist;
        mAppCount = "na";
        // type can only be PASS or CHECK here, so exactly one branch runs.
        if(type == Defines.ResultType.CHECK) {
            setGdResult(Defines.ResultType.CHECK);
            Log.i(TAG, "[total count] check");
        }
        else if(type == Defines.ResultType.PASS) {
            setGdResult(Defines.ResultType.PASS);
            Log.i(TAG, "[total count] pass");
        }

        // The notification goes out whenever any record exists, even when the result stays PASS
        // because all of them are system_ records.
        if (bundles.size() > 0){
            GDNotiBundle gdNotiBundle = new GDNotiBundle("AP_DEFECT_TEST_RESULT");
            gdNotiBundle.putBundleList("APP_LIST", bundles);
            sendDiagMessage(gdNotiBundle);
        }

        SendResult("AppDefect||" + (type == Defines.ResultType.CHECK ? "check" : "pass") + "||" + applist);
    }

    /**
     * Dumps the logcat crash buffer (-d prints and exits) and collects each "FATAL EXCEPTION"
     * entry whose package is installed. Results land in mErrorAppList2 for CheckAppDefectDropBox.
     */
    private void CheckAppDefectCrash() {
        String logString = "";

        logString = Utils.shellCommand("logcat -d -b crash");

        String[] logList = logString.split("\n");

        mErrorAppList2.clear();

        for (int i = 0; i < logList.length; i++) {
            if (logList[i].contains("FATAL EXCEPTION")) {
                // Logcat's default line format starts with date and time, which become the first
                // two tokens here.
                String[] tempList = logList[i].split(" ");

                ErrorAppInfo temp = new ErrorAppInfo();
                temp.mAppName = "";
                temp.mDate = tempList[0];
                temp.mTime = tempList[1];
                temp.mErrorType = "FATAL_EXCEPTION";
                temp.mDate.replace("-", ".");

                if(logList[i+1].contains("Process:")) {
                    // The package is the text between "Process:" and the first comma. Example:
                    // "Process: com.example.app, PID: 42" yields "com.example.app".
                    temp.mPackageName = logList[i+1].substring(logList[i+1].indexOf("Process:"),logList[i+1].indexOf(",")).replace("Process:","").trim();
                }

                for (int j = 0; j < mInstalledAppList.size(); j++) {
                    AppInfo appInfo = mInstalledAppList.get(j);
                    // Entries with a null package name are skipped before the case-insensitive
                    // comparison.
                    if (appInfo.packageName != null && appInfo.packageName.equalsIgnoreCase(temp.mPackageName)) {
                        Log.i(TAG, "found : " + appInfo.appName + ", " + appInfo.version);
                        temp.mAppName = appInfo.appName;
                        temp.mVersion = appInfo.version;
                        break;
                    }
                }

                // The same interned-"" reference comparison keeps only records that were resolved
                // to an installed app.
                if(temp.mAppName != "") {
                    Log.i(TAG, "FATAL EXCEPTION : " + temp.mAppName + ", " + temp.mPackageName + ", " + temp.mDate + ", " + temp.mTime + ", " + temp.mErrorType + ", " + temp.mVersion);
                    mErrorAppList2.add(temp);
                }
            }
        }
    }

    /**
     * Routes the three-argument form to the one-argument setGdResult. Only the result type is
     * used, and the text comes from the current fields.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int res) {
        setGdResult(result);
    }

    /**
     * A protected hook that receives the "AppDefect||status||records" string. Its body in this
     * class is empty, so any output depends on an override.
     */
    protected void SendResult(String result){}

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object. The
     * crash scan runs first because CheckAppDefectDropBox reads mErrorAppList2.
     */
    private Handler mMessagesHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "mMessagesHandler()");
            switch (msg.what) {
                case MESSAGE_CACHE_DATA_SEARCH_COMPLETED:
                    Log.i(TAG, "Apps search completed!");
                    CheckAppDefectCrash();
                    CheckAppDefectDropBox();

                    break;
            }
        }
    };

    /**
     * Holds one matched log record. Its label and version come from mInstalledAppList, and its
     * date, time and type come from the log header.
     */
    class ErrorAppInfo {
        public String mAppName;
        public String mPackageName;
        public String mDate;
        public String mTime;
        public String mErrorType;
        public String mVersion;
        public Drawable mAppIcon;
    }
}
