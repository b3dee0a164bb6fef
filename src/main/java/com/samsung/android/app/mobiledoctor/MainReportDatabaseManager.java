/*
 * Pulls device-quality log records from the DQA agent package, either through the DeviceData
 * request API or by querying the agent's content provider, and turns them into report data held in
 * static fields. getDataDQA picks the source from the agent's version code and repair mode. It
 * stages each record as a SimpleLog, appends it to the Transfer_data upload text and passes it to
 * getStrToMap, which fills the static lists, counters, flags and the param map. The static getters
 * then format that shared state as strings joined by '|', '&&', '&' or newlines, or return the
 * lists themselves. An instance must be constructed first because the constructor sets the static
 * PackageManager used by the app-list getters, and callers poll isDone because the newer fetch
 * path completes in a callback.
 */
package com.samsung.android.app.mobiledoctor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.devicedata.DataRequestBuilder;
import com.samsung.android.devicedata.DeviceData;
import com.samsung.android.devicedata.data.BigData;
import com.samsung.android.devicedata.data.DeviceQualityData;
import com.samsung.android.devicedata.result.Result;
import com.samsung.android.devicedata.result.ResultHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All parsed results live in static fields, so every instance and every static getter sees one
 * shared set of results. mContext and mIsDone are the only per-instance state.
 */
public class MainReportDatabaseManager {

    /**
     * Sysfs files that getUn tries in a fixed order; the first one that exists supplies the
     * storage unique number. The eMMC CID and name files are used to build a value only when none
     * of the direct files exists.
     */
    private static final String JDM_FILE_PATH = "sys/block/mmcblk0/device/unique_number";
    private static final String UN_EMMC_CID_FILE_PATH = "/sys/block/mmcblk0/device/cid";
    private static final String UN_EMMC_MEMORYNAME_FILE_PATH = "/sys/block/mmcblk0/device/name";
    private static final String UN_EMMC_R_OS_FILE_PATH = "/sys/class/sec/mmc/un";
    private static final String UN_UFS_FILE_PATH = "sys/class/scsi_host/host0/unique_number";
    private static final String UN_UFS_R_OS_FILE_PATH = "/sys/class/sec/ufs/un";

    /**
     * Static, but assigned by the constructor. getOverHeatList, getSluggishList and
     * getBackgroundBattUsageList dereference it, so an instance must have been created before they
     * are called, and each new instance replaces it.
     */
    private static PackageManager mPackageManager;
    /**
     * Staging queue for fetched records. It is filled from a cursor or a result list and then
     * drained in arrival order, and each record is parsed before it is removed.
     */
    private static Queue<SimpleLog> list = new LinkedBlockingQueue<>();
    private static String TAG = MainReportDatabaseManager.class.getSimpleName();
    Context mContext;

    /**
     * Becomes true once a fetch ends: on the early returns of getDataDQA, at the end of the cursor
     * path, or in the success or failure callback of the request path.
     */
    private boolean mIsDone;

    /**
     * Content URIs of the agent's provider: the standard read, the delete used by deleteDataDQA,
     * the repair-mode read, and the data read used for one older version range.
     */
    private static String PROVIDER_URI = "content://com.samsung.android.dqagent.csprovider/getdb";
    private static String PROVIDER_URI_DEL = "content://com.samsung.android.dqagent.csprovider/deletedb";
    private static String PROVIDER_URI_REPAIR = "content://0@com.samsung.android.dqagent.decsprovider/getdb";
    private static String PROVIDER_URI_DATA = "content://com.samsung.android.dqagent.csprovider/getdata";

    /**
     * Stores the context, copies its package manager into the static field shared with the static
     * getters, and starts with mIsDone false.
     */
    public MainReportDatabaseManager(Context context) {
        this.mContext = context;
        this.mPackageManager = mContext.getPackageManager();
        mIsDone = false;
    }

    public boolean isDone() {
        return mIsDone;
    }

    /**
     * One fetched record. The cursor path fills id, data and timestamp from the provider row,
     * while the DeviceData path sets only data, leaving id null and timestamp 0.
     */
    public class SimpleLog {
        private String _id;
        private long timestamp;
        private String data;

        public SimpleLog() {

        }

        public SimpleLog(String data) {
            this.data = data;
        }

        /**
         * Delegates with an empty id rather than null, unlike the no-argument constructor.
         */
        public SimpleLog(long timestamp, String data) {
            this("", timestamp, data);
        }

        public SimpleLog(String id, long timestamp, String data) {
            this._id = id;
            this.timestamp = timestamp;
            this.data = data;
        }

        public String getId() {
            return this._id;
        }

        public void setId(String id) {
            this._id = id;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public String getData() {
            return this.data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }

    /**
     * Schema constants for a logs table. Its column names, timestamp and data plus BaseColumns._ID
     * ("_id"), are the same names getDataDQA reads from the provider cursor.
     */
    public class TableInfo implements BaseColumns {
        public static final String TABLE_NAME = "logs";

        public static final int DATABASE_VERSION = 1;
        public static final String DATABASE_NAME = "SamsungAnalytics.db";

        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_DATA = "data";

        /**
         * Expands to: create table logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER,
         * data TEXT).
         */
        public static final String SQL_CREATE_TABLE = "create table " + TABLE_NAME
                + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NAME_TIMESTAMP + " INTEGER, "
                + COLUMN_NAME_DATA + " TEXT)";
    }

    /**
     * Fetches and parses every record for one report. It resets the fingerprint counts, the upload
     * text and part of the static state, then picks a source from the agent's version code: the
     * DeviceData request API at 320400000 or above, otherwise a content-provider query. Records
     * are parsed in arrival order, so for fields that are overwritten rather than appended, the
     * last record wins. On the request path the method returns before any data arrives, and
     * completion is signalled only through mIsDone.
     */
    public void getDataDQA() {
        // Initialize Fingerprint Recognition Rate Data
        FingerPrintRate.FPQP_count = 0;
        FingerPrintRate.FPQI_count = 0;
        FingerPrintRate.FPQD_count = 0;
        FingerPrintRate.FPQS_count = 0;
        FingerPrintRate.FPQW_count = 0;
        FingerPrintRate.FPQF_count = 0;
        FingerPrintRate.FPIS_count = 0;
        FingerPrintRate.FPIF_count = 0;
        FingerPrintRate.FPQL_count = 0;

        // Empties the upload builder in place; getBigData hands out this same builder, so a caller
        // still holding it sees it cleared.
        Transfer_data.setLength(0);

        // Drops any records still staged from an earlier call before new ones are queued.
        list.clear();

        // Only the collections cleared here, plus the fingerprint counts above, start fresh.
        // param, the static counters and flags, and the overheat, sluggish, background-battery,
        // fall, reset, connector, count, cooldown, low-temperature, TSP, TAAS and TTSP lists keep
        // whatever earlier fetches added.
        CommunicationList.clear();

        NetworkList.clear();

        WifiAppList.clear();

        WifiConnectionList.clear();

        HearableBtDisconnection.clear();

        HearableSoundMute.clear();

        Cam_Front_AF_I2C_FAIL.clear();

        Pmic_stuck.clear();

        Thermistor_list.clear();

        Cursor cursor = null;
        PackageInfo packageInfo = null;
        try {
            // The agent's version code decides which fetch path is used. If the package is
            // missing, or the lookup throws any Exception or Error, the class is marked
            // unsupported and the fetch finishes at once.
            packageInfo = mPackageManager.getPackageInfo("com.samsung.android.dqagent", 0);
        } catch (PackageManager.NameNotFoundException e) {
            isSupport = false;
            Log.i(TAG, "Not support DQAgent package");
            e.printStackTrace();
            mIsDone = true;
            return;
        } catch (Exception e) {
            isSupport = false;
            Log.i(TAG, "Not support DQAgent package");
            e.printStackTrace();
            mIsDone = true;
            return;
        } catch (Error e) {
            isSupport = false;
            Log.i(TAG, "Not support DQAgent package");
            e.printStackTrace();
            mIsDone = true;
            return;
        }

        Log.i(TAG, "DQA version = " + packageInfo.versionCode);
        // 320400000 and above use the DeviceData request API; lower versions fall through to the
        // content-provider branch below.
        if (packageInfo.versionCode >= 320400000) {
            // support DeviceQuality module
            if (Utils.isDeviceUserRepairMode(mContext)) {
                // Repair mode differs from the branch below only by setMode(2); both handlers run
                // the same steps. requestData returns immediately, and mIsDone is set only when
                // onSuccess or onFail runs later.
                DeviceData.getDeviceData(mContext).requestData(new DataRequestBuilder().setModule("DQA").setMode(2).setResultHandler(new ResultHandler() {
                    @Override
                    public void onSuccess(Result arg0) {
                        // Get Result
                        List data = arg0.getResultData();

                        // A null result list skips staging, but the handler still runs the consent
                        // check and sets mIsDone, leaving isSupport at its earlier value.
                        if (data != null) {
                            for (BigData bigData : (List<BigData>) data) {
                                DeviceQualityData deviceQualityData = (DeviceQualityData) bigData;
                                SimpleLog simpleLog = new SimpleLog();
                                simpleLog.setData(deviceQualityData.getData());

                                list.add(simpleLog);
                            }
                        }

                        // Head put before every record: the key un, separator 0x03, the storage
                        // unique number, then field separator 0x02. Each uploaded record thus
                        // carries an extra un field in the same key/value form getStrToMap reads.
                        // getUn is evaluated once per batch, not once per record.
                        String head = "" + "un" + (char) 0x03 + MainReportDatabaseManager.getUn() + (char) 0x02;
                        // Drains in FIFO order: peek at the head, append head, record and a 0x0e
                        // terminator to the upload text, parse the record into the static state,
                        // then remove it.
                        while (!list.isEmpty()) {
                            String str;
                            SimpleLog simpleLog = list.element();
                            str = simpleLog.getData();
                            Transfer_data.append(head).append(str).append((char) 0x0e);

                            // The returned map is discarded; the call is made for the lists,
                            // counters and param entries it fills.
                            getStrToMap(str, (char) 0x02, (char) 0x03);

                            list.poll();
                        }

                        // Reads a system setting with default 0. When it is 0 the upload text is
                        // emptied, so getBigData will report NA, while the parsed lists and param
                        // stay filled.
                        int sems_agreed_status = Settings.System
                                .getInt(mContext.getContentResolver(), "samsung_errorlog_agree", 0);
                        Log.i(TAG, "samsung_errorlog_agree : " + sems_agreed_status);

                        if (sems_agreed_status == 0) {
                            Transfer_data.setLength(0);
                        }

                        // isSupport turns true only for a non-null result list; a null list leaves
                        // its previous value.
                        if (data != null) {
                            Log.i(TAG, "list getCount = " + data.size());
                            isSupport = true;
                        }
                        mIsDone = true;
                        Log.i(TAG, "getDataDQA finished normally.");
                    }

                    @Override
                    public void onFail(Result arg0) {
                        // A failure only finishes the fetch: nothing is parsed and isSupport keeps
                        // its previous value.
                        mIsDone = true;
                        Log.i(TAG, "getDataDQA FAIL : " + arg0.getResultCode());
                    }
                }).build());
            } else {
                // Non-repair request with the default mode; its handler body matches the repair
                // handler step for step.
                DeviceData.getDeviceData(mContext).requestData(new DataRequestBuilder().setModule("DQA").setResultHandler(new ResultHandler() {
                    @Override
                    public void onSuccess(Result arg0) {
                        // Get Result
                        List data = arg0.getResultData();

                        if (data != null) {
                            for (BigData bigData : (List<BigData>) data) {
                                DeviceQualityData deviceQualityData = (DeviceQualityData) bigData;
                                SimpleLog simpleLog = new SimpleLog();
                                simpleLog.setData(deviceQualityData.getData());

                                list.add(simpleLog);
                            }
                        }

                        // Same record head as in the repair handler, built once for the whole
                        // batch.
                        String head = "" + "un" + (char) 0x03 + MainReportDatabaseManager.getUn() + (char) 0x02;
                        while (!list.isEmpty()) {
                            String str;
                            SimpleLog simpleLog = list.element();
                            str = simpleLog.getData();
                            Transfer_data.append(head).append(str).append((char) 0x0e);

                            getStrToMap(str, (char) 0x02, (char) 0x03);

                            list.poll();
                        }

                        int sems_agreed_status = Settings.System
                                .getInt(mContext.getContentResolver(), "samsung_errorlog_agree", 0);
                        Log.i(TAG, "samsung_errorlog_agree : " + sems_agreed_status);

                        // Same consent rule: a setting of 0 discards the upload text but keeps the
                        // parsed results.
                        if (sems_agreed_status == 0) {
                            Transfer_data.setLength(0);
                        }

                        if (data != null) {
                            Log.i(TAG, "list getCount = " + data.size());
                            isSupport = true;
                        }
                        mIsDone = true;
                        Log.i(TAG, "getDataDQA finished normally.");
                    }

                    @Override
                    public void onFail(Result arg0) {
                        mIsDone = true;
                        Log.i(TAG, "getDataDQA FAIL : " + arg0.getResultCode());
                    }
                }).build());
            }
        } else {
            // Versions from 130000000 to 130700000 inclusive read from the getdata URI, whatever
            // the repair mode, because this test comes before the repair check.
            if (packageInfo.versionCode <= 130700000 && packageInfo.versionCode >= 130000000) {
                // support data
                cursor = mContext.getContentResolver()
                        .query(Uri.parse(PROVIDER_URI_DATA), null, null, null, null);
                Log.i(TAG, "URI = " + PROVIDER_URI_DATA);
            } else if (Utils.isDeviceUserRepairMode(mContext)) {
                // Repair mode needs a version from 300600000 up to but not including 320400000
                // before the repair URI is queried. Otherwise the fetch ends with nothing read and
                // isSupport unchanged.
                if (packageInfo.versionCode < 300600000 || packageInfo.versionCode >= 320400000) {
                    Log.i(TAG, "checkDQACopyResult not support");
                    mIsDone = true;
                    return;
                }

                // checkDQACopyResult reports 0 on any error or missing cursor, so only a provider
                // answer of exactly 1 lets the repair query go ahead.
                if (checkDQACopyResult() != 1) {
                    Log.i(TAG, "checkDQACopyResult Fail");
                    mIsDone = true;
                    return;
                }

                // Repair-mode reads go to the separate provider authority used by
                // checkDQACopyResult.
                cursor = mContext.getContentResolver()
                        .query(Uri.parse(PROVIDER_URI_REPAIR), null, null, null, null);
                Log.i(TAG, "URI = " + PROVIDER_URI_REPAIR);
            } else {
                // All remaining cases, outside the old version range and not in repair mode, query
                // the standard getdb URI.
                cursor = mContext.getContentResolver()
                        .query(Uri.parse(PROVIDER_URI), null, null, null, null);
                Log.i(TAG, "URI = " + PROVIDER_URI);
            }

            // A null cursor marks the agent unsupported. A non-null one, even with zero rows,
            // marks it supported, which is the state deleteDataDQA later checks.
            if (cursor == null) {
                Log.i(TAG, "cursor getCount null");
                isSupport = false;
                mIsDone = true;
                return;
            } else {
                Log.i(TAG, "cursor getCount = " + cursor.getCount());
                isSupport = true;
            }

            // Copies each row's _id, data and timestamp columns into a SimpleLog, then closes the
            // cursor before any parsing begins.
            list.clear();
            while (cursor.moveToNext()) {
                SimpleLog simpleLog = new SimpleLog();

                simpleLog.setId(cursor.getString(cursor.getColumnIndex("_id")));
                simpleLog.setData(cursor.getString(cursor.getColumnIndex("data")));
                simpleLog.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));

                list.add(simpleLog);
            }
            cursor.close();

            // Same upload format and drain order as the request path: one head per record and a
            // 0x0e after each.
            String head = "" + "un" + (char) 0x03 + MainReportDatabaseManager.getUn() + (char) 0x02;
            while (!list.isEmpty()) {
                String str;
                SimpleLog simpleLog = list.element();
                str = simpleLog.getData();
                Transfer_data.append(head).append(str).append((char) 0x0e);

                getStrToMap(str, (char) 0x02, (char) 0x03);

                list.poll();
            }

            // Same consent rule as the request path; it applies after parsing, so the static
            // results are filled either way.
            int sems_agreed_status = Settings.System
                    .getInt(mContext.getContentResolver(), "samsung_errorlog_agree", 0);
            Log.i(TAG, "samsung_errorlog_agree : " + sems_agreed_status);

            if (sems_agreed_status == 0) {
                Transfer_data.setLength(0);
            }

            mIsDone = true;
            Log.i(TAG, "getDataDQA finished normally.");
        }
    }

    /**
     * Asks the provider to delete its records, but only while the last fetch found a source.
     * Selection and arguments are null, so the request carries no filter.
     */
    public void deleteDataDQA() {
        if (this.isDqaModel()) {
            Log.i(TAG, "_BC_ deleteDataDQA");
            mContext.getContentResolver()
                    .delete(Uri.parse(PROVIDER_URI_DEL), null, null); // Delete db
        }
    }

    /**
     * Reads the result column of the first row returned by the repair provider's copyresult URI.
     * It returns 0 when the cursor is null or when reading throws any Exception or Error, and the
     * cursor is closed in finally on every path.
     */
    public int checkDQACopyResult() {
        Log.i(TAG, "checkDQACopyResult");

        int result = 0;
        Cursor cursor = null;
        try {
            // Copy status comes from its own path on the repair authority, separate from the getdb
            // read that depends on it.
            Uri pUri = Uri.parse("content://0@com.samsung.android.dqagent.decsprovider/copyresult");
            cursor = mContext.getContentResolver().query(pUri, null, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex("result");
                result = cursor.getInt(idx);
                Log.i(TAG, "checkDQACopyResult result : " + result);
            }
        } catch (Exception e_Exception) {
            Log.i(TAG, "checkDQACopyResult Exception");
            e_Exception.printStackTrace();
        } catch (Error e_Error) {
            Log.i(TAG, "checkDQACopyResult Error");
            e_Error.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns the shared upload builder itself, writing NA into it when it is empty. The NA stays
     * until the next getDataDQA clears the builder, and a caller that edits the returned builder
     * changes the shared state.
     */
    public static StringBuilder getBigData() {
        if (Transfer_data.length() == 0) {
            Transfer_data.append("NA");
        }
        return Transfer_data;
    }

    /**
     * Upload text built by getDataDQA: for each record, the un head, the raw record, then a 0x0e
     * terminator.
     */
    static StringBuilder Transfer_data = new StringBuilder();

    /**
     * App lists filled from OVHT, SLUG and AAPP records in getStrToMap and formatted by the three
     * getters below. getDataDQA does not clear them, so they grow across fetches.
     */
    static ArrayList<AppInfo> OverheatAppList = new ArrayList<>();
    static ArrayList<AppInfo> SluggishAppList = new ArrayList<>();
    static ArrayList<AppInfo> BackgroundBattAppList = new ArrayList<>();

    /**
     * One app entry; only the fields its list needs are set. Overheat entries use time, both
     * process names, overheat type and the AP and battery averages; sluggish entries use only
     * package and time; background-battery entries use package, time, percent and power.
     */
    static class AppInfo {
        public String mTime;
        public String mProcess1;
        public String mProcess2;
        public String mOverheatType;
        public String mPackageName;
        public String mAvg_AP;
        public String mAvg_BAT;
        public String mPercent;
        public String mPower;
    }

    /**
     * Builds name|time|process1|process2|type&& for each non-system app whose AVG_AP minus AVG_BAT
     * is at least 100 and whose overheat type is 5. Example: 450 and 330 give 120, class 2, so the
     * app is listed if its type is 5; 430 and 400 give 30, class 1, and it is left out. A package
     * that is no longer installed throws NameNotFoundException and is skipped.
     */
    public static StringBuilder getOverHeatList() {
        StringBuilder mSmartManagerListBody = new StringBuilder();
        mSmartManagerListBody.setLength(0);

        for (AppInfo appInfo : OverheatAppList) {
            try {
                ApplicationInfo aInfo = mPackageManager.getApplicationInfo(appInfo.mPackageName, PackageManager.GET_META_DATA);
                boolean isSystem = true;
                if (aInfo != null) {
                    // An app counts as system when it has FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP
                    // set, and system apps are not listed.
                    isSystem = (aInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0 ? false : true;
                }

                // Uses the installed label rather than the package name, falling back to (unknown)
                // when no ApplicationInfo is available.
                String mAppName = String.valueOf(aInfo != null ? mPackageManager.getApplicationLabel(aInfo) : "(unknown)");

                if (!isSystem) {
                    int a = Integer.parseInt(appInfo.mAvg_AP);
                    int b = Integer.parseInt(appInfo.mAvg_BAT);

                    // Difference classes: from -50 to 50 is class 1, 100 or more is class 2, and
                    // anything else, such as 70 or -80, stays 0. Only class 2 is reported.
                    int overheatChk = (a - b);
                    String overheatR = "0";
                    if (overheatChk <= 50 && overheatChk >= -50) {
                        overheatR = "1";
                    }
                    if (overheatChk >= 100) {
                        overheatR = "2";
                    }

                    if (overheatR.equals("2")) {
                        if (appInfo.mOverheatType.equals("5")) {
                            mSmartManagerListBody.append(mAppName).append("|").append(appInfo.mTime)
                                    .append("|").append(appInfo.mProcess1).append("|")
                                    .append(appInfo.mProcess2).append("|").append(appInfo.mOverheatType)
                                    .append("&&");
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {

            }
        }

        return mSmartManagerListBody;
    }

    /**
     * Lists name|time&& for each non-system app from SLUG records, leaving out one app whose label
     * equals a fixed string. Uninstalled packages are skipped through the catch.
     */
    public static StringBuilder getSluggishList() {
        StringBuilder mSmartManagerListBody = new StringBuilder();
        mSmartManagerListBody.setLength(0);

        for (AppInfo appInfo : SluggishAppList) {
            try {
                ApplicationInfo aInfo = mPackageManager.getApplicationInfo(appInfo.mPackageName, PackageManager.GET_META_DATA);
                boolean isSystem = true;
                if (aInfo != null) {
                    isSystem = (aInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0 ? false : true;
                }

                String mAppName = String.valueOf(aInfo != null ? mPackageManager.getApplicationLabel(aInfo) : "(unknown)");

                if (!mAppName.equals("Galaxy Diagnostics") && !isSystem) {
                    mSmartManagerListBody.append(mAppName).append("|").append(appInfo.mTime)
                            .append("&&");
                }
            } catch (PackageManager.NameNotFoundException e) {

            }
        }

        return mSmartManagerListBody;
    }

    /**
     * Formats each non-system app from AAPP records as name|time|percent|power&&. Uninstalled
     * packages are skipped through the catch.
     */
    public static StringBuilder getBackgroundBattUsageList() {
        StringBuilder mAppListBody = new StringBuilder();
        mAppListBody.setLength(0);

        for (AppInfo appInfo : BackgroundBattAppList) {
            try {
                ApplicationInfo aInfo = mPackageManager.getApplicationInfo(appInfo.mPackageName, PackageManager.GET_META_DATA);
                boolean isSystem = true;
                if (aInfo != null) {
                    isSystem = (aInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0 ? false : true;
                }

                String mAppName = String.valueOf(aInfo != null ? mPackageManager.getApplicationLabel(aInfo) : "(unknown)");

                if (!isSystem) {
                    mAppListBody.append(mAppName);
                    mAppListBody.append("|");
                    mAppListBody.append(appInfo.mTime);
                    mAppListBody.append("|");
                    mAppListBody.append(appInfo.mPercent);
                    mAppListBody.append("|");
                    mAppListBody.append(appInfo.mPower);
                    mAppListBody.append("&&");
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return mAppListBody;
    }

    /**
     * Lines of time (seconds precision), tab, function code, tab and raw payload for communication
     * codes. getCPDqaData and getCommunicationBigData read it, and getDataDQA clears it before
     * each fetch.
     */
    static ArrayList<String> CommunicationList = new ArrayList<String>();

    /**
     * Subset of the communication lines for three codes, stamped with the yy-MM-dd_HH:mm:ss time.
     */
    static ArrayList<String> NetworkList = new ArrayList<String>();

    /**
     * Per-record lists for display, connector, fall, reset and count events. getDataDQA does not
     * clear any of these.
     */
    static ArrayList<UBConnInfo> UBConnList = new ArrayList<UBConnInfo>();

    static ArrayList<CTCConnInfo> CTCConnList = new ArrayList<CTCConnInfo>();

    /**
     * Fall holders added when FF_HEIGHT is read; getFallList filters them by drop type and height.
     */
    static ArrayList<FallInfo> FallListData = new ArrayList<FallInfo>();

    static ArrayList<String> ResetData = new ArrayList<String>();

    static ArrayList<CountInfo> AICLCountList = new ArrayList<>();

    static ArrayList<CountInfo> SwellingCountList = new ArrayList<>();

    static ArrayList<CountInfo> AFCCountList = new ArrayList<>();

    static ArrayList<CountInfo> CCSHORTCountList = new ArrayList<>();

    /**
     * Wi-Fi and hearable-device lists; getDataDQA clears these four before each fetch.
     */
    public static ArrayList<WifiAppInfo> WifiAppList = new ArrayList<>();

    public static ArrayList<WifiConnectionInfo> WifiConnectionList = new ArrayList<>();

    public static ArrayList<HearableBtDisconnectionInfo> HearableBtDisconnection = new ArrayList<>();

    public static ArrayList<HearableSoundMuteInfo> HearableSoundMute = new ArrayList<>();

    /**
     * Built from ONOF records: comm_time, the on_app package and the on_enb value, all as raw
     * strings.
     */
    public static class WifiAppInfo {
        public String mTime;
        public String mPackageName;
        public String mOnOff;
    }

    /**
     * Built from DISC records: comm_time, apdr as the connection time and ap_oui as the AP name.
     */
    public static class WifiConnectionInfo {
        public String mTime;
        public String mConnectionTime;
        public String mAPName;
    }

    /**
     * Built from an LLDI JSON payload. toString gives time,device,status,rssi, with the link
     * status placed before the RSSI.
     */
    public static class HearableBtDisconnectionInfo {
        public String mTime;
        public String mDeviceName;
        public double mRSSI;
        public int mLinkListStatus;

        @Override
        public String toString() {
            return mTime + "," + mDeviceName + "," + mLinkListStatus + "," + mRSSI;
        }
    }

    /**
     * Built from a CINF JSON payload. toString gives time,device,playTime,muteCount.
     */
    public static class HearableSoundMuteInfo {
        public String mTime;
        public String mDeviceName;
        public int mPlayTime;
        public int mMuteCount;

        @Override
        public String toString() {
            return mTime + "," + mDeviceName + "," + mPlayTime + "," + mMuteCount;
        }
    }

    /**
     * Built from MRSI records: comm_time, FF_DROP_TYPE and FF_HEIGHT as raw strings. The height is
     * parsed only later, by getFallList.
     */
    public static class FallInfo {
        public String mTime;
        public String mType;
        public String mHeight;
    }

    /**
     * As getStrToMap fills it, mConnCount holds a display label, MAIN DISPLAY or SUB DISPLAY,
     * rather than a number.
     */
    public static class UBConnInfo {
        public String mTime;
        public String mConnCount;
    }

    /**
     * Date (yyyy-MM-dd) and the raw count string of one threshold hit.
     */
    public static class CountInfo {
        public String mTime;
        public String mCount;
    }

    /**
     * Connector event: the detect key as type, the date and the raw count.
     */
    public static class CTCConnInfo {
        public String mType;
        public String mTime;
        public String mConnCount;
    }

    /**
     * Returns null rather than an empty list when nothing was collected. Otherwise it returns the
     * shared list itself, so a later fetch changes what the caller holds.
     */
    public static ArrayList<String> getCommunicationBigData() {
        if (CommunicationList.size() == 0) {
            return null;
        } else {
            return CommunicationList;
        }
    }

    public static ArrayList<String> getNetworkListFromBigData() {
        if (NetworkList.size() == 0) {
            return null;
        } else {
            return NetworkList;
        }
    }

    /**
     * Returns the one shared counts object; getDataDQA zeroes its fields in place at the start of
     * each fetch rather than replacing it.
     */
    public static FingerPrintRecogRate getFingerPrintRecognitionRateBigData() {
        return FingerPrintRate;
    }

    public static StringBuilder getAICLCountList() {
        return getCountList(AICLCountList);
    }

    public static StringBuilder getSwellingCountList() {
        return getCountList(SwellingCountList);
    }

    public static StringBuilder getAFCCountList() {
        return getCountList(AFCCountList);
    }

    public static StringBuilder getCCSHORTCountList() {
        return getCountList(CCSHORTCountList);
    }

    /**
     * Joins entries as time|count&&. Example: two entries dated d1 and d2 with counts 7 and 12
     * give d1|7&&d2|12&&. An empty list gives an empty builder.
     */
    public static StringBuilder getCountList(ArrayList<CountInfo> CountList) {
        StringBuilder mCountListBody = new StringBuilder();
        mCountListBody.setLength(0);
        for (CountInfo countInfo : CountList) {
            try {
                mCountListBody.append(countInfo.mTime);
                mCountListBody.append("|");
                mCountListBody.append(countInfo.mCount);
                mCountListBody.append("&&");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mCountListBody;
    }

    /**
     * Each entry becomes date|label&&, the label being the display name stored in mConnCount.
     */
    public static StringBuilder getUBConnList() {
        StringBuilder mUBConnListBody = new StringBuilder();
        mUBConnListBody.setLength(0);
        for (UBConnInfo ubconnInfo : UBConnList) {
            try {
                mUBConnListBody.append(ubconnInfo.mTime);
                mUBConnListBody.append("|");
                mUBConnListBody.append(ubconnInfo.mConnCount);
                mUBConnListBody.append("&&");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mUBConnListBody;

    }

    /**
     * Each entry becomes type|date|count&&, and the joined text is logged before it is returned.
     */
    public static StringBuilder getCTCConnList() {
        StringBuilder mCTCConnListBody = new StringBuilder();
        mCTCConnListBody.setLength(0);
        for (CTCConnInfo ctcconnInfo : CTCConnList) {
            try {
                mCTCConnListBody.append(ctcconnInfo.mType);
                mCTCConnListBody.append("|");
                mCTCConnListBody.append(ctcconnInfo.mTime);
                mCTCConnListBody.append("|");
                mCTCConnListBody.append(ctcconnInfo.mConnCount);
                mCTCConnListBody.append("&&");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i(TAG, "_BC_ CTCList :" + mCTCConnListBody);
        return mCTCConnListBody;
    }

    /**
     * Keeps falls by a height threshold that depends on the drop type: no type needs at least 100,
     * HARD needs at least 90, and any other type is dropped. Example: height 95 is kept for HARD
     * but not without a type. A height that does not parse as an int throws inside the try, so
     * that entry is skipped. Kept entries are written as time|height&&.
     */
    public static StringBuilder getFallList() {
        StringBuilder mFallListBody = new StringBuilder();
        mFallListBody.setLength(0);
        int height;
        String type;
        for (FallInfo fallInfo : FallListData) {
            try {
                height = Integer.parseInt(fallInfo.mHeight);
                type = fallInfo.mType;
                Log.i(TAG, "_BC_ TYPE :" + type);
                // Only the exact string HARD matches the second case; other type strings fall
                // through and are not written.
                if (type == null) {
                    if (height >= 100) {
                        mFallListBody.append(fallInfo.mTime);
                        mFallListBody.append("|");
                        mFallListBody.append(fallInfo.mHeight);
                        mFallListBody.append("&&");
                    }
                } else if (type.equals("HARD")) {
                    if (height >= 90) {
                        mFallListBody.append(fallInfo.mTime);
                        mFallListBody.append("|");
                        mFallListBody.append(fallInfo.mHeight);
                        mFallListBody.append("&&");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i(TAG, "_BC_ FallList :" + mFallListBody);
        return mFallListBody;
    }

    /**
     * Joins reset entries with a trailing & after each one. The catch returns null only if the
     * iteration itself throws.
     */
    public static StringBuilder getResetData() {
        try {
            StringBuilder mResetBody = new StringBuilder();
            mResetBody.setLength(0);

            for (String ssar : ResetData) {
                mResetBody.append(ssar);
                mResetBody.append("&");
            }

            return mResetBody;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * One communication line per row, newline-terminated, drawn from the same list that
     * getCommunicationBigData returns.
     */
    public static StringBuilder getCPDqaData() {

        try {
            StringBuilder mCPDqaBody = new StringBuilder();
            mCPDqaBody.setLength(0);

            for (String ssar : CommunicationList) {
                mCPDqaBody.append(ssar);
                mCPDqaBody.append("\n");
            }

            return mCPDqaBody;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Entries of the form time=level from COOL records; getCooldownList joins them with an & after
     * each.
     */
    public static ArrayList<String> CooldownList = new ArrayList<>();

    public static StringBuilder getCooldownList() {
        StringBuilder CooldownBody = new StringBuilder();

        for (String ssar : CooldownList) {
            CooldownBody.append(ssar);
            CooldownBody.append("&");
        }

        Log.d(TAG, "cooldownlist : " + CooldownBody.toString());
        return CooldownBody;
    }

    /**
     * LOW_TEMP_BURN_INFO bundles carrying TIME, TYPE and PKG, one for each CMHT payload that
     * parses with both keys.
     */
    public static List<GDBundle> lowTempBurnList = new ArrayList<>();

    public static List<GDBundle> getLowTempBurnList() {
        Log.i(TAG, "getLowTempBurnList : " + lowTempBurnList.toString());
        return lowTempBurnList;
    }

    /**
     * Entries of the form date=count for camera I2CF_AF values above 0; cleared before each fetch.
     */
    public static ArrayList<String> Cam_Front_AF_I2C_FAIL = new ArrayList<>();

    public static ArrayList<String> getCamF_AF_I2C_List() {
        Log.i(TAG, "getCamF_AF_I2C_List : " + Cam_Front_AF_I2C_FAIL);
        return Cam_Front_AF_I2C_FAIL;
    }

    /**
     * Entries of the form date=count for CC_STUCK values above 0; cleared before each fetch.
     */
    public static ArrayList<String> Pmic_stuck = new ArrayList<>();

    public static ArrayList<String> getPmicStuck_List() {
        Log.i(TAG, "getPmicStuck_List : " + Pmic_stuck);
        return Pmic_stuck;
    }

    /**
     * Single shared instance holding the latest parsed value for each fingerprint key. A later
     * record overwrites the value rather than adding to it.
     */
    public static FingerPrintRecogRate FingerPrintRate = new FingerPrintRecogRate();

    public static class FingerPrintRecogRate {
        public int FPQP_count = 0;
        public int FPQI_count = 0;
        public int FPQD_count = 0;
        public int FPQS_count = 0;
        public int FPQW_count = 0;
        public int FPQF_count = 0;
        public int FPQL_count = 0;
        public int FPIS_count = 0;
        public int FPIF_count = 0;
    }

    /**
     * TSP wet and noise entries of the form time=count, for the main screen (TWET, TNOI) and the
     * sub screen (TWET2, TNOI2). Counts of 0 or less are not recorded, and getDataDQA does not
     * clear these lists.
     */
    public static ArrayList<String> Tsp_NoiseMode = new ArrayList<>();
    public static ArrayList<String> Tsp_NoiseMode_sub = new ArrayList<>();

    public static ArrayList<String> Tsp_WetMode = new ArrayList<>();
    public static ArrayList<String> Tsp_WetMode_sub = new ArrayList<>();

    /**
     * Each entry is followed by &, so two entries give t1=2&t2=5& with a trailing separator. The
     * three getters below work the same way on their own lists.
     */
    public static StringBuilder getWetModeList() {
        StringBuilder mWetModeList = new StringBuilder();

        for (String ssar : Tsp_WetMode) {
            mWetModeList.append(ssar);
            mWetModeList.append("&");
        }

        Log.d(TAG, "WetModeList : " + mWetModeList.toString());
        return mWetModeList;
    }

    public static StringBuilder getWetModeList_sub() {
        StringBuilder mWetModeList = new StringBuilder();

        for (String ssar : Tsp_WetMode_sub) {
            mWetModeList.append(ssar);
            mWetModeList.append("&");
        }

        Log.d(TAG, "WetModeList_sub : " + mWetModeList.toString());
        return mWetModeList;
    }

    public static StringBuilder getNoiseModeList() {
        StringBuilder mNoiseModeList = new StringBuilder();

        for (String ssar : Tsp_NoiseMode) {
            mNoiseModeList.append(ssar);
            mNoiseModeList.append("&");
        }

        Log.d(TAG, "NoiseModeList : " + mNoiseModeList.toString());
        return mNoiseModeList;
    }

    public static StringBuilder getNoiseModeList_sub() {
        StringBuilder mNoiseModeList = new StringBuilder();

        for (String ssar : Tsp_NoiseMode_sub) {
            mNoiseModeList.append(ssar);
            mNoiseModeList.append("&");
        }

        Log.d(TAG, "NoiseModeList_sub : " + mNoiseModeList.toString());
        return mNoiseModeList;
    }

    /**
     * Battery daily thermistor ranges from a BATD record. The fail and value fields start as
     * Uncheck and keep it unless assigned.
     */
    public static class ThermistorInfo {
        public String mTime;
        public String mIsFailMax = "Uncheck";
        public String mIsFailAvg = "Uncheck";
        public String mMaxVal = "Uncheck";
        public String mMinVal = "Uncheck";
        public String mAVGVal = "Uncheck";
        public String mBATT_THM_MIN;
        public String mBATT_THM_MAX;
        public String mSUB_BATT_THM_MIN;
        public String mSUB_BATT_THM_MAX;
        public String mUSB_THM_MIN;
        public String mUSB_THM_MAX;
        public String mCHG_THM_MIN;
        public String mCHG_THM_MAX;
        public String mCHG_BATT_THM_MIN;
        public String mCHG_BATT_THM_MAX;
        public String mCHG_SUB_BATT_THM_MIN;
        public String mCHG_SUB_BATT_THM_MAX;
        public String mCHG_USB_THM_MIN;
        public String mCHG_USB_THM_MAX;
        public String mCHG_CHG_THM_MIN;
        public String mCHG_CHG_THM_MAX;

        @Override
        public String toString() {
            // Renders time(...) with six comma-separated groups. Each thermistor group lists min,
            // max, charging min and charging max joined by slashes, and unassigned fields print as
            // Uncheck or null.
            String resultString = mTime + "(";
            resultString += "IS_FAIL_MAX_DIFF:" + mIsFailMax + "/" + mMinVal + "/" + mMaxVal + ",";
            resultString += "IS_FAIL_AVG_DIFF:" + mIsFailAvg + "/" + mAVGVal + ",";
            resultString += "BATT_THM:" + mBATT_THM_MIN + "/" + mBATT_THM_MAX + "/" + mCHG_BATT_THM_MIN + "/" + mCHG_BATT_THM_MAX + ",";
            resultString += "SUB_BATT_THM:" + mSUB_BATT_THM_MIN + "/" + mSUB_BATT_THM_MAX + "/" + mCHG_SUB_BATT_THM_MIN + "/" + mCHG_SUB_BATT_THM_MAX + ",";
            resultString += "USB_THM:" + mUSB_THM_MIN + "/" + mUSB_THM_MAX + "/" + mCHG_USB_THM_MIN + "/" + mCHG_USB_THM_MAX + ",";
            resultString += "CHG_THM:" + mCHG_THM_MIN + "/" + mCHG_THM_MAX + "/" + mCHG_CHG_THM_MIN + "/" + mCHG_CHG_THM_MAX + ")";

            return resultString;
        }
    }

    /**
     * Filled from BATD records; getDataDQA clears it before each fetch.
     */
    public static ArrayList<ThermistorInfo> Thermistor_list = new ArrayList<>();

    /**
     * Date and count pair for TAAS and TTSP keys; toString joins the two with &&.
     */
    public static class DateCountInfo {
        public String mTime;
        public String mCount;


        @Override
        public String toString() {
            return mTime + "&&" + mCount;
        }

        /**
         * Parses, then reformats, with the US locale and the yyyy-MM-dd HH:mm pattern, so a
         * parseable string comes back with ASCII digits. If parsing fails, Unknown is returned.
         */
        public static String exhangeDateFormat(String stringDate) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            String returnDate = "Unknown";
            try {
                Date parseDate = dateFormat.parse(stringDate);
                returnDate = dateFormat.format(parseDate);
            } catch (Exception e) {

            } catch (Error e) {

            }
            return returnDate;
        }

        /**
         * True when the string parses with the US-locale pattern. DateFormat.parse reads from the
         * start and may ignore trailing text, so a longer string can still pass.
         */
        public static boolean isValidDate(String stringDate) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            boolean isValid = false;
            try {
                Date parseDate = dateFormat.parse(stringDate);
                isValid = true;
            } catch (Exception e) {
            } catch (Error e) {
            }
            return isValid;
        }

        /**
         * Orders newer times first by comparing the second item's date with the first's. If either
         * time fails to parse, the pair compares as equal. It parses with the default locale,
         * unlike the two helpers above.
         */
        public static Comparator<DateCountInfo> CompareDate = new Comparator<DateCountInfo>() {
            @Override
            public int compare(DateCountInfo preItem, DateCountInfo postItem) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                int CompareResult = 0;
                try {
                    Date data1 = dateFormat.parse(preItem.mTime);
                    Date data2 = dateFormat.parse(postItem.mTime);

                    CompareResult = data2.compareTo(data1);
                } catch (Exception e) {
                } catch (Error e) {
                }

                return CompareResult;
            }
        };
    }

    /**
     * TAAS counts by date. A count that is 0 or empty is skipped, and getDataDQA does not clear
     * these lists.
     */
    public static ArrayList<DateCountInfo> TAAS_CASA = new ArrayList<>();

    public static ArrayList<DateCountInfo> TAAS_CASB = new ArrayList<>();

    /**
     * Main and 2-suffixed touch-screen counts from TTSP payloads, one entry per record whose count
     * is not the zero form.
     */
    public static ArrayList<DateCountInfo> TTSP_TCHK = new ArrayList<>();
    public static ArrayList<DateCountInfo> TTSP_TCHK2 = new ArrayList<>();
    public static ArrayList<DateCountInfo> TTSP_TCOM = new ArrayList<>();
    public static ArrayList<DateCountInfo> TTSP_TCOM2 = new ArrayList<>();
    public static ArrayList<DateCountInfo> TTSP_TITO = new ArrayList<>();
    public static ArrayList<DateCountInfo> TTSP_TITO2 = new ArrayList<>();

    /**
     * True once a source answered, meaning a non-null cursor or a non-null request result. It is
     * set false when the agent is missing or the cursor is null, and deleteDataDQA runs only while
     * it is true.
     */
    static boolean isSupport = false;

    public static boolean isDqaModel() {
        return isSupport;
    }

    /**
     * Every key from every valid JSON payload, stored under function code, plus sign and key (for
     * example UUSB+CC_CSHORT) with its raw value, plus derived flag and total entries. Later
     * records overwrite earlier values for the same key, and getDataDQA does not clear the map.
     */
    static HashMap<String, String> param = new HashMap<String, String>();

    /**
     * Flag strings that start as false and are only ever set to true within this class, so once
     * raised they stay raised for the life of the process.
     */
    static String CC_SHORT = "false";
    static String TSP_COMM = "false";
    static String BT_ERROR = "false";
    static String NFC_ERROR = "false";
    static String NFC_CHECK = "false";
    static String VSYSOVP = "false";
    static String AFCERROR = "false";
    static String DCDTMO = "false";
    static String ACC = "false";
    static String GYRO = "false";
    static String MAG = "false";
    static String BARO = "false";
    static String PROXI_LIGHT = "false";
    static String AICL_COUNT = "false";
    static String SWELLING_CHARGING_COUNT = "false";

    /**
     * Occurrence counts, not sums of values: each ERROR_REASON key in a BTHW record adds 1, and
     * each CE_FWE key in a POSF record adds 1.
     */
    static int BT_ERROR_CNT = 0;
    static int NFC_ERROR_CNT = 0;

    static String BLVE = "false";
    /**
     * Running sum of BLVE values and number of BLVE entries seen; their ratio is the average
     * tested against 100.
     */
    static Double BLVE_CNT = 0.0;
    static Double BLVE_DAY = 0.0;
    static String DRSN = "false";
    /**
     * Running sums of the second and third slash-separated fields of DRSN values.
     */
    static int DRSN_Airplane = 0;
    static int DRSN_UPSM = 0;

    /**
     * Cumulative totals summed from parsed values across all records and all fetches; none of them
     * is reset in this class.
     */
    static int UB_CON_CNT = 0;
    static int SUB_UB_CON_CNT = 0;
    static int SUB_BAT_CON_CNT = 0;
    static int MAIN_BAT_CON_CNT = 0;
    static int MAIN_DIGITIZ_CON_CNT = 0;
    static int SUB_LOWER_CON_CNT = 0;
    static int UPPER_C2C_CON_CNT = 0;
    static int LOWER_C2C_CON_CNT = 0;
    static int SUB_CON_CNT = 0;
    static int WLVTM_TOTAL = 0;
    static int PNVLO3E = 0;
    static int PNVLI1E = 0;
    static int PNELVDE = 0;
    static int PNDSIE = 0;
    static int PNESDE = 0;
    static int QCT_RCV_CNT = 0;

    static int AICL_CNT = 0;
    static int SWELLING_CNT = 0;
    static int AFC_CNT = 0;
    static int CCSHORT_CNT = 0;

    /**
     * Parses one record made of fields separated by ch1, each field being a key and a value
     * separated by the first ch2. The first pass reads ftn (the function code) and ts (epoch
     * milliseconds). The second pass handles each nlg payload by function code, then walks its
     * JSON keys into param and the threshold checks. Example: ftn UUSB with nlg {"CC_CSHORT":"3"}
     * stores UUSB+CC_CSHORT=3, adds a CC short entry dated from ts, and raises CC_SHORT.
     */
    public static HashMap<String, String> getStrToMap(String str, char ch1, char ch2) {
        HashMap<String, String> mMap = new HashMap<>();
        String[] token = str.split(String.valueOf(ch1));

        // One holder each for overheat, sluggish, background-battery and fall data per record.
        // Each holder is added to its list by reference when its trigger key is read, so fields
        // set from later keys still appear in the listed entry.
        AppInfo mAppInfo = new AppInfo();
        AppInfo mSluggishInfo = new AppInfo();
        AppInfo mBackgroundBattAppInfo = new AppInfo();
        FallInfo mTempFallInfo = new FallInfo();
        String func = null;
        String comm_time = null;
        String day = null;
        String comm_time_SSAR = null;
        String daily_time = null;

        // Walks the fields from last to first, so if ftn or ts appears twice, the first occurrence
        // in the record is the one kept.
        for (int i = token.length - 1; i >= 0; i--) {
            String[] nlg_token = token[i].split(String.valueOf(ch2), 2);

            if (nlg_token[0].equals("ftn")) {
                func = nlg_token[1];
            }

            if (nlg_token[0].equals("ts")) {
                // Formats the epoch-millisecond ts four ways in the default locale and time zone:
                // comm_time at minute precision, comm_time_SSAR with a two-digit year and an
                // underscore, daily_time at second precision, and day as the date alone. A
                // non-numeric ts throws NumberFormatException out of this method.
                Long TS = Long.valueOf(nlg_token[1]);
                long MilsTS = TS.longValue();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                        Locale.getDefault());
                comm_time = dateFormat.format(TS);

                SimpleDateFormat dateFormatForSSAR = new SimpleDateFormat("yy-MM-dd_HH:mm:ss", Locale.getDefault());
                comm_time_SSAR = dateFormatForSSAR.format(TS);

                SimpleDateFormat ddateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                daily_time = ddateFormat.format(TS);

                SimpleDateFormat dateDAY = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                day = dateDAY.format(TS);


            }
        }

        // The fields are walked twice because this pass needs func and the times found by the
        // first. Without ftn, func stays null: the function-specific blocks are skipped and
        // generic keys are stored as null+key.
        for (int i = token.length - 1; i >= 0; i--) {
            String[] nlg_token = token[i].split(String.valueOf(ch2), 2);

            if (nlg_token[0].equals("nlg")) {
                // The blocks below may replace nlg with its stripped form for the checks that follow
                String nlg = nlg_token[1];
                // Function-specific handling; the generic JSON walk further down runs for every
                // nlg whether or not this block does.
                if (func != null) {

                    //==Communication DQA
                    if (func.contains("SIMD") || func.contains("MMRJ") || func.contains("DROP") || func.contains("PDPF") ||
                            func.contains("NSVC") || func.contains("MUTE") || func.contains("CRSH") || func.contains("MIPI") ||
                            func.contains("CEND") || func.contains("SCGF") || func.contains("ENST") || func.contains("NRHT") ||
                            func.contains("SMSI") || func.contains("SMOT") || func.contains("REGI") || func.contains("PSCI") ||
                            func.contains("ATTF") || func.contains("RLFC") || func.contains("UICC") || func.contains("TFEI") ||
                            func.contains("RFPD") || func.contains("REST") || func.contains("DSTA") || func.contains("PDPI") ||
                            func.contains("ATTI") || func.contains("RLFI") || func.contains("PMLI") || func.contains("SMSS") ||
                            func.contains("SMSF") || func.contains("SCGC")) {
                        // Communication codes are matched with contains, so a longer code that
                        // includes one of them also counts. The line holds the seconds-precision
                        // time, a tab, the code, a tab and the raw payload.
                        String logFormat = daily_time + "\t" + func + "\t" + nlg;
                        CommunicationList.add(logFormat);
                        // These three codes also go to the network list, stamped with the
                        // yy-MM-dd_HH:mm:ss time.
                        if (func.contains("SCGF") || func.contains("ENST") || func.contains("NRHT")) {
                            String NetworkFormat = comm_time_SSAR + "\t" + func + "\t" + nlg;
                            NetworkList.add(NetworkFormat);
                        }
                    }

                    //==Fingerprint Recognition Rate DQA
                    //FPQP
                    if (func.contains("FPQP") && valid_json(nlg) == true) {
                        // Strips braces and quotes, splits on commas and takes the value of the
                        // key equal to the code itself. Example: {"FPQP":"12","X":"3"} becomes
                        // FPQP:12,X:3, giving a count of 12. A value that is not an int sets the
                        // count to 0.
                        nlg = nlg.replaceAll("\\{|\\}|\"", "");
                        String[] FPQP_token = nlg.split(",");

                        for (String tempFPQP_Token : FPQP_token) {
                            if (tempFPQP_Token.contains(":")) {
                                String[] FPQP_val = tempFPQP_Token.split(":", 2);

                                if (FPQP_val[0].equals("FPQP")) {
                                    try {
                                        FingerPrintRate.FPQP_count = Integer.parseInt(FPQP_val[1]);
                                    } catch (Exception e) {
                                        FingerPrintRate.FPQP_count = 0;
                                    }
                                }
                            }
                        }
                    }

                    //FPQI
                    if (func.contains("FPQI") && valid_json(nlg) == true) {
                        // Same steps as the FPQP block, for the FPQI key. If an earlier block in
                        // this record already stripped nlg, valid_json fails on the stripped text
                        // and this block is skipped; the same holds for the fingerprint blocks
                        // that follow.
                        nlg = nlg.replaceAll("\\{|\\}|\"", "");
                        String[] FPQI_token = nlg.split(",");

                        for (String tempFPQI_Token : FPQI_token) {
                            if (tempFPQI_Token.contains(":")) {
                                String[] FPQI_val = tempFPQI_Token.split(":", 2);

                                if (FPQI_val[0].equals("FPQI")) {
                                    try {
                                        FingerPrintRate.FPQI_count = Integer.parseInt(FPQI_val[1]);
                                    } catch (Exception e) {
                                        FingerPrintRate.FPQI_count = 0;
                                    }
                                }
                            }
                        }
                    }

                    //FPQD
                    if (func.contains("FPQD") && valid_json(nlg) == true) {
                        nlg = nlg.replaceAll("\\{|\\}|\"", "");
                        String[] FPQD_token = nlg.split(",");

                        for (String tempFPQD_Token : FPQD_token) {
                            if (tempFPQD_Token.contains(":")) {
                                String[] FPQD_val = tempFPQD_Token.split(":", 2);

                                if (FPQD_val[0].equals("FPQD")) {
                                    try {
                                        FingerPrintRate.FPQD_count = Integer.parseInt(FPQD_val[1]);
                                    } catch (Exception e) {
                                        FingerPrintRate.FPQD_count = 0;
                                    }
                                }
                            }
                        }
                    }

                    //FPQS
                    if (func.contains("FPQS") && valid_json(nlg) == true) {
                        nlg = nlg.replaceAll("\\{|\\}|\"", "");
                        String[] FPQS_token = nlg.split(",");

                        for (String tempFPQS_Token : FPQS_token) {
                            if (tempFPQS_Token.contains(":")) {
                                String[] FPQS_val = tempFPQS_Token.split(":", 2);

                                if (FPQS_val[0].equals("FPQS")) {
                                    try {
                                        FingerPrintRate.FPQS_count = Integer.parseInt(FPQS_val[1]);
                                    } catch (Exception e) {
                                        FingerPrintRate.FPQS_count = 0;
                                    }
                                }
                            }
                        }
                    }

                    //FPQW
                    if (func.contains("FPQW") && valid_json(nlg) == true) {
                        nlg = nlg.replaceAll("\\{|\\}|\"", "");
                        String[] FPQW_token = nlg.split(",");

                        for (String tempFPQW_Token : FPQW_token) {
                            if (tempFPQW_Token.contains(":")) {
                                String[] FPQW_val = tempFPQW_Token.split(":", 2);

                                if (FPQW_val[0].equals("FPQW")) {
                                    try {
                                        FingerPrintRate.FPQW_count = Integer.parseInt(FPQW_val[1]);
                                    } catch (Exception e) {
                                        FingerPrintRate.FPQW_count = 0;
                                    }
                                }
                            }
                        }
                    }

                    //FPQF
                    if (func.contains("FPQF") && valid_json(nlg) == true) {
                        nlg = nlg.replaceAll("\\{|\\}|\"", "");
                        String[] FPQF_token = nlg.split(",");

                        for (String tempFPQF_Token : FPQF_token) {
                            if (tempFPQF_Token.contains(":")) {
                                String[] FPQF_val = tempFPQF_Token.split(":", 2);

                                if (FPQF_val[0].equals("FPQF")) {
                                    try {
                                        FingerPrintRate.FPQF_count = Integer.parseInt(FPQF_val[1]);
                                    } catch (Exception e) {
                                        FingerPrintRate.FPQF_count = 0;
                                    }
                                }
                            }
                        }
                    }

                    //FPIS
                    if (func.contains("FPIS") && valid_json(nlg) == true) {
                        nlg = nlg.replaceAll("\\{|\\}|\"", "");
                        String[] FPIS_token = nlg.split(",");

                        for (String tempFPIS_Token : FPIS_token) {
                            if (tempFPIS_Token.contains(":")) {
                                String[] FPIS_val = tempFPIS_Token.split(":", 2);

                                if (FPIS_val[0].equals("FPIS")) {
                                    try {
                                        FingerPrintRate.FPIS_count = Integer.parseInt(FPIS_val[1]);
                                    } catch (Exception e) {
                                        FingerPrintRate.FPIS_count = 0;
                                    }
                                }
                            }
                        }
                    }

                    //FPIF
                    if (func.contains("FPIF") && valid_json(nlg) == true) {
                        nlg = nlg.replaceAll("\\{|\\}|\"", "");
                        String[] FPIF_token = nlg.split(",");

                        for (String tempFPIF_Token : FPIF_token) {
                            if (tempFPIF_Token.contains(":")) {
                                String[] FPIF_val = tempFPIF_Token.split(":", 2);

                                if (FPIF_val[0].equals("FPIF")) {
                                    try {
                                        FingerPrintRate.FPIF_count = Integer.parseInt(FPIF_val[1]);
                                    } catch (Exception e) {
                                        FingerPrintRate.FPIF_count = 0;
                                    }
                                }
                            }
                        }
                    }

                    //FPQL
                    if (func.contains("FPQL") && valid_json(nlg) == true) {
                        nlg = nlg.replaceAll("\\{|\\}|\"", "");
                        String[] FPQL_token = nlg.split(",");

                        for (String tempFPQL_Token : FPQL_token) {
                            if (tempFPQL_Token.contains(":")) {
                                String[] FPQL_val = tempFPQL_Token.split(":", 2);

                                if (FPQL_val[0].equals("FPQL")) {
                                    try {
                                        FingerPrintRate.FPQL_count = Integer.parseInt(FPQL_val[1]);
                                    } catch (Exception e) {
                                        FingerPrintRate.FPQL_count = 0;
                                    }
                                }
                            }
                        }
                    }

                    //==Wi-Fi APP
                    if (func.contains("ONOF") && valid_json(nlg) == true) {
                        // Builds one Wi-Fi app entry per ONOF record from on_app and on_enb. A
                        // missing key leaves its field null, and the entry is added anyway.
                        WifiAppInfo mInfo = new WifiAppInfo();
                        mInfo.mTime = comm_time;
                        nlg = nlg.replaceAll("\\{|\\}|\"", "");
                        String[] token_nlg = nlg.split(",");

                        for (String tempN_Token : token_nlg) {
                            if (tempN_Token.contains(":")) {
                                String[] nlg_val = tempN_Token.split(":", 2);

                                if (nlg_val[0].equals("on_app")) {
                                    mInfo.mPackageName = nlg_val[1];
                                }

                                if (nlg_val[0].equals("on_enb")) {
                                    mInfo.mOnOff = nlg_val[1];
                                }
                            }
                        }
                        WifiAppList.add(mInfo);
                    }

                    //==Wi-Fi Connection
                    if (func.contains("DISC") && valid_json(nlg) == true) {
                        // apdr becomes the connection time and ap_oui the AP name, both kept as
                        // raw strings.
                        WifiConnectionInfo mInfo = new WifiConnectionInfo();
                        mInfo.mTime = comm_time;
                        nlg = nlg.replaceAll("\\{|\\}|\"", "");
                        String[] token_nlg = nlg.split(",");

                        for (String tempN_Token : token_nlg) {
                            if (tempN_Token.contains(":")) {
                                // Split limit 2 keeps any later colons in the value: ap_oui:aa:bb
                                // gives key ap_oui and value aa:bb.
                                String[] nlg_val = tempN_Token.split(":", 2);

                                if (nlg_val[0].equals("apdr")) {
                                    mInfo.mConnectionTime = nlg_val[1];
                                }

                                if (nlg_val[0].equals("ap_oui")) {
                                    mInfo.mAPName = nlg_val[1];
                                }
                            }
                        }
                        WifiConnectionList.add(mInfo);
                    }

                    //==Hearable Devices Bluetooth Connection
                    if (func.contains("LLDI") && valid_json(nlg) == true) {
                        // Parsed with JSONObject rather than by splitting, so the typed getters
                        // apply. A missing or mistyped LI_DEV, LI_RSS or LI_RES throws
                        // JSONException and no entry is added.
                        HearableBtDisconnectionInfo mInfo = new HearableBtDisconnectionInfo();
                        try {
                            mInfo.mTime = comm_time;
                            JSONObject jsonNLG = new JSONObject(nlg);
                            mInfo.mDeviceName = jsonNLG.getString("LI_DEV");
                            mInfo.mRSSI = jsonNLG.getDouble("LI_RSS");
                            mInfo.mLinkListStatus = jsonNLG.getInt("LI_RES");

                            HearableBtDisconnection.add(mInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    //==Hearable Devices Sound Play Muting
                    if (func.contains("CINF") && valid_json(nlg) == true) {
                        // Same approach for CINF: NAME, STDU_I and EVCT must all be present, with
                        // integer values for the last two, or no entry is added.
                        HearableSoundMuteInfo mInfo = new HearableSoundMuteInfo();
                        try {
                            mInfo.mTime = comm_time;
                            JSONObject jsonNLG = new JSONObject(nlg);
                            mInfo.mDeviceName = jsonNLG.getString("NAME");
                            mInfo.mPlayTime = jsonNLG.getInt("STDU_I");
                            mInfo.mMuteCount = jsonNLG.getInt("EVCT");

                            HearableSoundMute.add(mInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    //==Low Temperature Burn (LTB)
                    if (func.contains("CMHT")) {
                        // The payload is logged whether or not it is JSON; a bundle is added only
                        // when it parses and has both TYPE and PKG.
                        Log.i(TAG, "LOW TEMPERATURE BURN : " + nlg);
                        if (valid_json(nlg) == true) {
                            try {
                                JSONObject jsonObject = new JSONObject(nlg);
                                GDBundle b = new GDBundle("LOW_TEMP_BURN_INFO");
                                b.putString("TIME", comm_time);
                                b.putString("TYPE", jsonObject.getString("TYPE"));
                                b.putString("PKG", jsonObject.getString("PKG"));
                                lowTempBurnList.add(b);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.i(TAG, "lowTempBurnList :" + lowTempBurnList.toString());
                    }

                    //==BatteryDailyData
                    if (func.equals("BATD") && valid_json(nlg) == true) {
                        // Exact match on BATD, unlike the contains checks above. All sixteen _D
                        // keys must be present, since the entry is added only after every
                        // getString succeeds.
                        try {
                            JSONObject jsonTHM_LOG = new JSONObject(nlg);
                            ThermistorInfo mInfo = new ThermistorInfo();
                            mInfo.mTime = comm_time;
                            mInfo.mBATT_THM_MIN = jsonTHM_LOG.getString("BATT_THM_MIN_D");
                            mInfo.mBATT_THM_MAX = jsonTHM_LOG.getString("BATT_THM_MAX_D");
                            mInfo.mCHG_BATT_THM_MIN = jsonTHM_LOG.getString("CHG_BATT_THM_MIN_D");
                            mInfo.mCHG_BATT_THM_MAX = jsonTHM_LOG.getString("CHG_BATT_THM_MAX_D");
                            mInfo.mSUB_BATT_THM_MIN = jsonTHM_LOG.getString("SUB_BATT_THM_MIN_D");
                            mInfo.mSUB_BATT_THM_MAX = jsonTHM_LOG.getString("SUB_BATT_THM_MAX_D");
                            mInfo.mCHG_SUB_BATT_THM_MIN = jsonTHM_LOG.getString("CHG_SUB_BATT_THM_MIN_D");
                            mInfo.mCHG_SUB_BATT_THM_MAX = jsonTHM_LOG.getString("CHG_SUB_BATT_THM_MAX_D");
                            mInfo.mUSB_THM_MIN = jsonTHM_LOG.getString("USB_THM_MIN_D");
                            mInfo.mUSB_THM_MAX = jsonTHM_LOG.getString("USB_THM_MAX_D");
                            mInfo.mCHG_USB_THM_MIN = jsonTHM_LOG.getString("CHG_USB_THM_MIN_D");
                            mInfo.mCHG_USB_THM_MAX = jsonTHM_LOG.getString("CHG_USB_THM_MAX_D");
                            mInfo.mCHG_THM_MIN = jsonTHM_LOG.getString("CHG_THM_MIN_D");
                            mInfo.mCHG_THM_MAX = jsonTHM_LOG.getString("CHG_THM_MAX_D");
                            mInfo.mCHG_CHG_THM_MIN = jsonTHM_LOG.getString("CHG_CHG_THM_MIN_D");
                            mInfo.mCHG_CHG_THM_MAX = jsonTHM_LOG.getString("CHG_CHG_THM_MAX_D");
                            Thermistor_list.add(mInfo);
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                        }
                    }

                    // Date used for the TAAS / TTSP counts
                    String date_param = comm_time;
                    // Falls back to exhangeDateFormat when the getOnlyASCII form of comm_time does
                    // not parse as yyyy-MM-dd HH:mm in the US locale. That yields either a
                    // reformatted time or Unknown.
                    if (!DateCountInfo.isValidDate(Common.getOnlyASCII(comm_time))) {
                        date_param = DateCountInfo.exhangeDateFormat(comm_time);
                    }

                    // Adds the CASA and CASB counts dated by date_param. Each key is read in its
                    // own try, so a missing CASA does not stop CASB, and a count of 0 or empty is
                    // skipped.
                    if (func.equals("TAAS") && valid_json(nlg) == true) {
                        try {
                            JSONObject jsonTAAS_LOG = new JSONObject(nlg);
                            DateCountInfo mInfo = new DateCountInfo();
                            mInfo.mTime = date_param;
                            mInfo.mCount = jsonTAAS_LOG.getString("CASA");
                            if (!"0".equals(mInfo.mCount) && !"".equals(mInfo.mCount)) {
                                TAAS_CASA.add(mInfo);
                            }
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonTAAS_LOG = new JSONObject(nlg);
                            DateCountInfo mInfo = new DateCountInfo();
                            mInfo.mTime = date_param;
                            mInfo.mCount = jsonTAAS_LOG.getString("CASB");
                            if (!"0".equals(mInfo.mCount) && !"".equals(mInfo.mCount)) {
                                TAAS_CASB.add(mInfo);
                            }
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                        }
                    }

                    // TCHK, TCOM and TITO are read unconditionally and fall into their catch when
                    // absent, while the 2-suffixed keys are checked with has first. Each key sits
                    // in its own try, so one failure does not stop the rest.
                    if (func.equals("TTSP") && valid_json(nlg) == true) {
                        try {
                            JSONObject jsonTSP_LOG = new JSONObject(nlg);
                            try {
                                DateCountInfo mInfo = new DateCountInfo();
                                mInfo.mTime = date_param;
                                mInfo.mCount = jsonTSP_LOG.getString("TCHK");
                                if (!"0".equals(mInfo.mCount) && !"".equals(mInfo.mCount)) {
                                    TTSP_TCHK.add(mInfo);
                                }
                            } catch (Exception | Error e) {
                                e.printStackTrace();
                            }

                            try {
                                if (jsonTSP_LOG.has("TCHK2")) {
                                    DateCountInfo mInfo = new DateCountInfo();
                                    mInfo.mTime = date_param;
                                    mInfo.mCount = jsonTSP_LOG.getString("TCHK2");
                                    if (!"0".equals(mInfo.mCount) && !"".equals(mInfo.mCount)) {
                                        TTSP_TCHK2.add(mInfo);
                                    }
                                }
                            } catch (Exception | Error e) {
                                e.printStackTrace();
                            }

                            try {
                                DateCountInfo mInfo = new DateCountInfo();
                                mInfo.mTime = date_param;
                                mInfo.mCount = jsonTSP_LOG.getString("TCOM");
                                if (!"0".equals(mInfo.mCount) && !"".equals(mInfo.mCount)) {
                                    TTSP_TCOM.add(mInfo);
                                }
                            } catch (Exception | Error e) {
                                e.printStackTrace();
                            }

                            try {
                                if (jsonTSP_LOG.has("TCOM2")) {
                                    DateCountInfo mInfo = new DateCountInfo();
                                    mInfo.mTime = date_param;
                                    mInfo.mCount = jsonTSP_LOG.getString("TCOM2");
                                    if (!"0".equals(mInfo.mCount) && !"".equals(mInfo.mCount)) {
                                        TTSP_TCOM2.add(mInfo);
                                    }
                                }
                            } catch (Exception | Error e) {
                                e.printStackTrace();
                            }

                            try {
                                DateCountInfo mInfo = new DateCountInfo();
                                mInfo.mTime = date_param;
                                mInfo.mCount = jsonTSP_LOG.getString("TITO");
                                // TITO counts as no event when it equals the eight-character zero
                                // string, where the other keys use 0.
                                if (!"00000000".equals(mInfo.mCount) && !"".equals(mInfo.mCount)) {
                                    TTSP_TITO.add(mInfo);
                                }
                            } catch (Exception | Error e) {
                                e.printStackTrace();
                            }

                            try {
                                if (jsonTSP_LOG.has("TITO2")) {
                                    DateCountInfo mInfo = new DateCountInfo();
                                    mInfo.mTime = date_param;
                                    mInfo.mCount = jsonTSP_LOG.getString("TITO2");
                                    if (!"00000000".equals(mInfo.mCount) && !"".equals(mInfo.mCount)) {
                                        TTSP_TITO2.add(mInfo);
                                    }
                                }
                            } catch (Exception | Error e) {
                                e.printStackTrace();
                            }
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                        }
                    }

                    //==Reseting Data
                    if (func.contains("REST")) {
                        // REST entries join the time and the payload with no separator, while the
                        // ETR codes below store the payload alone. A REST code was also added to
                        // the communication list above.
                        ResetData.add(comm_time + nlg);
                    }

                    if (func.contains("ETRA")) {
                        ResetData.add(nlg);
                    }

                    if (func.contains("ETRB")) {
                        ResetData.add(nlg);
                    }

                    if (func.contains("ETRC")) {
                        ResetData.add(nlg);
                    }

                    if (func.contains("ETRM")) {
                        ResetData.add(nlg);
                    }

                    if (func.contains("ETRF")) {
                        ResetData.add(nlg);

                    }

                    if (func.contains("ETRT")) {
                        ResetData.add(nlg);

                    }
                }

                // Generic walk over the current nlg. A payload already stripped by an earlier
                // block no longer parses as JSON, so this walk is skipped for it.
                if (valid_json(nlg) == true) {
                    String replaceNLG = nlg;
                    replaceNLG = replaceNLG.replaceAll("\\{|\\}|\"", "");
                    String[] token_nlg = replaceNLG.split(",");

                    for (String tempN_Token : token_nlg) {
                        if (tempN_Token.contains(":")) {
                            String[] nlg_val = tempN_Token.split(":", 2);

                            // Stored before the checks below. Example: func BATT with payload
                            // {"VSYS_OVP":"3"} stores BATT+VSYS_OVP = 3, and the VSYS_OVP check
                            // then adds BATT+VSYSOVP = true and BATT+VSYS_OVP_CNT = 3.
                            param.put(func + "+" + nlg_val[0], nlg_val[1]);

                            //Check OVHT Data
                            if (nlg_val[0].equals("OVHT_FG_PKG")) {
                                mAppInfo.mPackageName = nlg_val[1];
                                mAppInfo.mTime = comm_time;

                                // The entry joins the overheat list as soon as its package key is
                                // read. OVHT_TOP_1, OVHT_TOP_2, the type and the averages fill the
                                // same object before or after, because the list holds the
                                // reference.
                                OverheatAppList.add(mAppInfo);
                            }

                            if (nlg_val[0].equals("OVHT_TOP_1")) {
                                mAppInfo.mProcess1 = nlg_val[1];
                            }

                            if (nlg_val[0].equals("OVHT_TOP_2")) {
                                mAppInfo.mProcess2 = nlg_val[1];
                            }

                            if (nlg_val[0].equals("OVHT_TYPE_Tot")) {
                                mAppInfo.mOverheatType = nlg_val[1];
                            }

                            if (nlg_val[0].equals("AVG_AP")) {
                                mAppInfo.mAvg_AP = nlg_val[1];
                            }

                            if (nlg_val[0].equals("AVG_BAT")) {
                                mAppInfo.mAvg_BAT = nlg_val[1];
                            }

                            //Check SLUG Data
                            if (nlg_val[0].equals(" PACK") && func.equals("SLUG")) {
                                // Matches the SLUG package key with a leading space, the form the
                                // key takes after the comma split when a space follows the comma.
                                mSluggishInfo.mPackageName = nlg_val[1];
                                mSluggishInfo.mTime = comm_time;

                                SluggishAppList.add(mSluggishInfo);
                            }

                            //Check Background Battery Usage App
                            if (nlg_val[0].equals("PACK") && func.equals("AAPP")) {
                                // AAPP fields go into one holder per record, and the holder is
                                // listed only when POWR is read. A record without POWR therefore
                                // adds nothing to the list.
                                mBackgroundBattAppInfo.mPackageName = nlg_val[1];
                                mBackgroundBattAppInfo.mTime = comm_time;
                            }

                            if (nlg_val[0].equals("PERC") && func.equals("AAPP")) {
                                mBackgroundBattAppInfo.mPercent = nlg_val[1];
                            }

                            if (nlg_val[0].equals("POWR") && func.equals("AAPP")) {
                                mBackgroundBattAppInfo.mPower = nlg_val[1];

                                BackgroundBattAppList.add(mBackgroundBattAppInfo);
                            }

                            // Check COM
                            if (nlg_val[0].equals("TCOM") && func.equals("TTSP")) {
                                // TCOM above 1000 in a single record raises TSP_COMM and stores
                                // that record's count. Example: 1200 raises it, 1000 does not. The
                                // test is per record, not on a total.
                                try {
                                    int TCOM_cnt = Integer.parseInt(nlg_val[1]);
                                    if (TCOM_cnt > 1000) {
                                        TSP_COMM = "true";
                                        param.put(func + "+" + "TSP_COMM", TSP_COMM);
                                        param.put(func + "+" + "TSP_COM_CNT", nlg_val[1]);
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }

                            // Check BT Error Reason
                            if (nlg_val[0].equals("ERROR_REASON") && func.equals("BTHW")) {
                                // Counts ERROR_REASON keys across all BTHW records; the 501st
                                // occurrence raises BT_ERROR. The running count is stored on every
                                // occurrence.
                                BT_ERROR_CNT += 1;
                                if (BT_ERROR_CNT > 500) {
                                    BT_ERROR = "true";
                                    param.put(func + "+" + "BT_ERROR", BT_ERROR);
                                }
                                param.put(func + "+" + "BT_ERROR_CNT", Integer.toString(BT_ERROR_CNT));
                            }

                            // Check NFC Error Reason
                            if (nlg_val[0].equals("CE_FWE") && func.equals("POSF")) {
                                // Same occurrence counting for CE_FWE keys in POSF records,
                                // raising NFC_ERROR after 1000.
                                NFC_ERROR_CNT += 1;
                                if (NFC_ERROR_CNT > 1000) {
                                    NFC_ERROR = "true";
                                    param.put(func + "+" + "NFC_ERROR", NFC_ERROR);
                                }
                                param.put(func + "+" + "NFC_ERROR_CNT", Integer.toString(NFC_ERROR_CNT));
                            }

                            // Check NFC CHECK
                            if ((Build.MODEL.contains("N95") || Build.MODEL.contains("G96") || Build.MODEL.contains("N96")
                                    || Build.MODEL.contains("SC-02K") || Build.MODEL.contains("SCV38") || Build.MODEL.contains("SC-03K")
                                    || Build.MODEL.contains("SCV39") || Build.MODEL.contains("SC-01L") || Build.MODEL.contains("SCV40")) && nlg_val[0]
                                    .equals("ESES") && func.equals("ESES") && !"0".equals(nlg_val[1])) {
                                // Applies only when the model name contains one of a fixed set of
                                // substrings and the ESES value is not the string 0.
                                NFC_CHECK = "true";
                                param.put(func + "+" + "NFC_CHECK", NFC_CHECK);
                            }

                            // Check PMIC VSYSOVP
                            if (nlg_val[0].equals("VSYS_OVP") && func.equals("BATT") && !"0"
                                    .equals(nlg_val[1])) {
                                // Any VSYS_OVP value other than the string 0 raises the flag, and
                                // the raw value is stored as the count.
                                VSYSOVP = "true";
                                param.put(func + "+" + "VSYSOVP", VSYSOVP);
                                param.put(func + "+" + "VSYS_OVP_CNT", nlg_val[1]);
                            }

                            // The three CC short keys, CC_CSHORT, CC_SVSHT and CC_SGSHT, share
                            // CCSHORT_CNT; each positive value adds a dated entry and raises
                            // CC_SHORT. Example: values 3 and 2 in one record give two entries for
                            // that day and a stored total of 5.
                            if (nlg_val[0].equals("CC_CSHORT") && func.equals("UUSB")) {
                                try {
                                    int CCSHORT = Integer.parseInt(nlg_val[1]);
                                    if (CCSHORT > 0) {
                                        CountInfo mInfo = new CountInfo();
                                        mInfo.mTime = day;
                                        mInfo.mCount = nlg_val[1];
                                        CCSHORTCountList.add(mInfo);

                                        // Check PMIC CC_SHORT
                                        CC_SHORT = "true";
                                        // The value is parsed again for the sum; it already parsed
                                        // above, so this cannot fail here.
                                        CCSHORT_CNT += Integer.parseInt(nlg_val[1]);
                                        param.put(func + "+" + "CC_SHORT", CC_SHORT);
                                        param.put(func + "+" + "CC_SHORT_CNT", Integer.toString(CCSHORT_CNT));
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }

                            if (nlg_val[0].equals("CC_SVSHT") && func.equals("UUSB")) {
                                try {
                                    int CCSHORT = Integer.parseInt(nlg_val[1]);
                                    if (CCSHORT > 0) {
                                        CountInfo mInfo = new CountInfo();
                                        mInfo.mTime = day;
                                        mInfo.mCount = nlg_val[1];
                                        CCSHORTCountList.add(mInfo);

                                        // Check PMIC CC_SHORT
                                        CC_SHORT = "true";
                                        CCSHORT_CNT += Integer.parseInt(nlg_val[1]);
                                        param.put(func + "+" + "CC_SHORT", CC_SHORT);
                                        param.put(func + "+" + "CC_SHORT_CNT", Integer.toString(CCSHORT_CNT));
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }

                            if (nlg_val[0].equals("CC_SGSHT") && func.equals("UUSB")) {
                                try {
                                    int CCSHORT = Integer.parseInt(nlg_val[1]);
                                    if (CCSHORT > 0) {
                                        CountInfo mInfo = new CountInfo();
                                        mInfo.mTime = day;
                                        mInfo.mCount = nlg_val[1];
                                        CCSHORTCountList.add(mInfo);

                                        // Check PMIC CC_SHORT
                                        CC_SHORT = "true";
                                        CCSHORT_CNT += Integer.parseInt(nlg_val[1]);
                                        param.put(func + "+" + "CC_SHORT", CC_SHORT);
                                        param.put(func + "+" + "CC_SHORT_CNT", Integer.toString(CCSHORT_CNT));
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }

                            // AFC errors count only above 20 per record: 21 adds an entry and adds
                            // 21 to AFC_CNT, while 20 adds nothing.
                            if (nlg_val[0].equals("M_AFCERR") && func.equals("UUSB")) {
                                try {
                                    int AFC = Integer.parseInt(nlg_val[1]);
                                    if (AFC > 20) {
                                        CountInfo mInfo = new CountInfo();
                                        mInfo.mTime = day;
                                        mInfo.mCount = nlg_val[1];
                                        AFCCountList.add(mInfo);

                                        // Check PMIC M_AFCERR
                                        AFCERROR = "true";
                                        AFC_CNT += Integer.parseInt(nlg_val[1]);
                                        param.put(func + "+" + "AFCERROR", AFCERROR);
                                        param.put(func + "+" + "AFCERROR_CNT", Integer.toString
                                                (AFC_CNT));
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }

                            // M_DCDTMO values above 20 add an entry to AFCCountList and raise
                            // DCDTMO.
                            if (nlg_val[0].equals("M_DCDTMO") && func.equals("UUSB")) {
                                try {
                                    int DCDTMO_cnt = Integer.parseInt(nlg_val[1]);
                                    if (DCDTMO_cnt > 20) {
                                        CountInfo mInfo = new CountInfo();
                                        mInfo.mTime = day;
                                        mInfo.mCount = nlg_val[1];
                                        AFCCountList.add(mInfo);

                                        // Check PMIC M_DCDTMO
                                        DCDTMO = "true";
                                        AFC_CNT += Integer.parseInt(nlg_val[1]);

                                        param.put(func + "+" + "DCDTMO", DCDTMO);
                                        param.put(func + "+" + "DCDTMO_CNT", Integer.toString
                                                (AFC_CNT));
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }

                            // Positive CC_STUCK values become date=value entries; any parse
                            // failure is ignored.
                            if (nlg_val[0].equals("CC_STUCK") && func.equals("UUSB")) {
                                try {
                                    int PMIC_STUCK = Integer.parseInt(nlg_val[1]);
                                    if (PMIC_STUCK > 0) {
                                        Pmic_stuck.add(day + "=" + nlg_val[1]);
                                    }
                                } catch (Exception | Error e) {

                                }
                            }

                            //SPK_TEMP_MAX
                            if (nlg_val[0].equals("SPK_TEMP_MAX") && func.equals("AUDI")) {
                                // Speaker temperature maxima are kept only strictly between 200
                                // and 10000, so 200 itself is dropped. RCV_TEMP_MAX below uses the
                                // same range.
                                try {
                                    if (Double.parseDouble(nlg_val[1]) > 200.0 && Double.parseDouble(nlg_val[1]) < 10000.0) {
                                        param.put(func + "+" + "SPK_TEMP_MAX_F", nlg_val[1]);
                                    }
                                } catch (NumberFormatException e) {
                                }
                            }

                            //SPK_TEMP_OVERCNT
                            if (!Build.MODEL.contains("G96") && nlg_val[0].equals("SPK_TEMP_OVERCNT") && func.equals("AUDI")) {
                                // Over-count values above 20 are stored unless the model name
                                // contains a fixed substring. RCV_TEMP_OVERCNT below follows the
                                // same rule.
                                try {
                                    if (Integer.parseInt(nlg_val[1]) > 20) {
                                        param.put(func + "+" + "SPK_TEMP_OVERCNT_F", nlg_val[1]);
                                    }
                                } catch (NumberFormatException e) {
                                }
                            }

                            //RCV_TEMP_MAX
                            if (nlg_val[0].equals("RCV_TEMP_MAX") && func.equals("AUDI")) {
                                try {
                                    if (Double.parseDouble(nlg_val[1]) > 200.0 && Double.parseDouble(nlg_val[1]) < 10000.0) {
                                        param.put(func + "+" + "RCV_TEMP_MAX_F", nlg_val[1]);
                                    }
                                } catch (NumberFormatException e) {
                                }
                            }

                            //RCV_TEMP_OVERCNT
                            if (!Build.MODEL.contains("G96") && nlg_val[0].equals("RCV_TEMP_OVERCNT") && func.equals("AUDI")) {
                                try {
                                    if (Integer.parseInt(nlg_val[1]) > 20) {
                                        param.put(func + "+" + "RCV_TEMP_OVERCNT_F", nlg_val[1]);
                                    }
                                } catch (NumberFormatException e) {
                                }
                            }

                            // Check MOVEMENT
                            if (nlg_val[0].equals("ACC_PROBE") && func.equals("MRSI") && !"SUCCESS".equals(nlg_val[1]) && !"N/A".equals(nlg_val[1]) && !"".equals(nlg_val[1])) {
                                // In MRSI records, each sensor probe or stuck key raises its flag
                                // for any value other than its passing word (SUCCESS or NOT
                                // STUCK), N/A or an empty string.
                                Log.i(TAG, "ACC_PROBE = " + nlg_val[1]);
                                ACC = "true";
                                param.put(func + "+" + "ACC", ACC);
                            }
                            if (nlg_val[0].equals("ACC_STUCK") && func.equals("MRSI") && !"NOT STUCK".equals(nlg_val[1]) && !"N/A".equals(nlg_val[1]) && !"".equals(nlg_val[1])) {
                                Log.i(TAG, "ACC_STUCK = " + nlg_val[1]);
                                ACC = "true";
                                param.put(func + "+" + "ACC", ACC);
                            }
                            if (nlg_val[0].equals("GYRO_PROBE") && func.equals("MRSI") && !"SUCCESS".equals(nlg_val[1]) && !"N/A".equals(nlg_val[1]) && !"".equals(nlg_val[1])) {
                                Log.i(TAG, "GYRO_PROBE = " + nlg_val[1]);
                                GYRO = "true";
                                param.put(func + "+" + "GYRO", GYRO);
                            }
                            if (nlg_val[0].equals("GYRO_STUCK") && func.equals("MRSI") && !"NOT STUCK".equals(nlg_val[1]) && !"N/A".equals(nlg_val[1]) && !"".equals(nlg_val[1])) {
                                Log.i(TAG, "GYRO_STUCK = " + nlg_val[1]);
                                GYRO = "true";
                                param.put(func + "+" + "GYRO", GYRO);
                            }

                            if (nlg_val[0].equals("MAG_PROBE") && func.equals("MRSI") && !"SUCCESS".equals(nlg_val[1]) && !"N/A".equals(nlg_val[1]) && !"".equals(nlg_val[1])) {
                                Log.i(TAG, "MAG_PROBE = " + nlg_val[1]);
                                MAG = "true";
                                param.put(func + "+" + "MAG", MAG);
                            }

                            if (nlg_val[0].equals("BARO_PROBE") && func.equals("MRSI") && !"SUCCESS".equals(nlg_val[1]) && !"N/A".equals(nlg_val[1]) && !"".equals(nlg_val[1])) {
                                Log.i(TAG, "BARO_PROBE = " + nlg_val[1]);
                                BARO = "true";
                                param.put(func + "+" + "BARO", BARO);
                            }
                            if (nlg_val[0].equals("BARO_STUCK") && func.equals("MRSI") && !"NOT STUCK".equals(nlg_val[1]) && !"N/A".equals(nlg_val[1]) && !"".equals(nlg_val[1])) {
                                Log.i(TAG, "BARO_STUCK = " + nlg_val[1]);
                                BARO = "true";
                                param.put(func + "+" + "BARO", BARO);
                            }

                            // Check PROX_LIGHT
                            if (nlg_val[0].equals("PROXI_LIGHT_PROBE") && func.equals("MRSI") && !"SUCCESS".equals(nlg_val[1]) && !"N/A".equals(nlg_val[1]) && !"".equals(nlg_val[1])) {
                                Log.i(TAG, "PROXI_LIGHT_PROBE = " + nlg_val[1]);
                                PROXI_LIGHT = "true";
                                param.put(func + "+" + "PROXI_LIGHT", PROXI_LIGHT);
                            }

                            //AICL
                            if (nlg_val[0].equals("AICL_CNT_D") && func.equals("BATD")) {
                                // AICL counts above 5 in a record add a dated entry and
                                // accumulate. AICL_IS and AICL_COUNT are written only when a
                                // record passes the threshold.
                                try {
                                    int AICL = Integer.parseInt(nlg_val[1]);
                                    if (AICL > 5) {
                                        CountInfo mInfo = new CountInfo();
                                        mInfo.mTime = day;
                                        mInfo.mCount = nlg_val[1];
                                        AICLCountList.add(mInfo);

                                        // Check AICL_COUNT
                                        AICL_COUNT = "true";
                                        AICL_CNT += Integer.parseInt(nlg_val[1]);
                                        param.put(func + "+" + "AICL_IS", AICL_COUNT);
                                        param.put(func + "+" + "AICL_COUNT", Integer.toString(AICL_CNT));
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }

                            // Check High_Swelling_COUNT
                            if (nlg_val[0].equals("HIGH_SWELLING_CNT_D") && func.equals("BATD")) {
                                // The high, low and wireless-high swelling daily counts all feed
                                // SwellingCountList and SWELLING_CNT, with the same threshold of
                                // above 5.
                                try {
                                    int SWELLING = Integer.parseInt(nlg_val[1]);
                                    if (SWELLING > 5) {
                                        CountInfo mInfo = new CountInfo();
                                        mInfo.mTime = day;
                                        mInfo.mCount = nlg_val[1];
                                        SwellingCountList.add(mInfo);

                                        // Check SWELLING_CHARGING_COUNT
                                        SWELLING_CHARGING_COUNT = "true";
                                        SWELLING_CNT += Integer.parseInt(nlg_val[1]);
                                        param.put(func + "+" + "SWELLING_CHARGING_IS", SWELLING_CHARGING_COUNT);
                                        param.put(func + "+" + "SWELLING_CHARGING_COUNT", Integer.toString(SWELLING_CNT));
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }

                            // Check Low_Swelling_COUNT
                            if (nlg_val[0].equals("LOW_SWELLING_CNT_D") && func.equals("BATD")) {
                                try {
                                    int SWELLING = Integer.parseInt(nlg_val[1]);
                                    if (SWELLING > 5) {
                                        CountInfo mInfo = new CountInfo();
                                        mInfo.mTime = day;
                                        mInfo.mCount = nlg_val[1];
                                        SwellingCountList.add(mInfo);

                                        // Check SWELLING_CHARGING_COUNT
                                        SWELLING_CHARGING_COUNT = "true";
                                        SWELLING_CNT += Integer.parseInt(nlg_val[1]);
                                        param.put(func + "+" + "SWELLING_CHARGING_IS", SWELLING_CHARGING_COUNT);
                                        param.put(func + "+" + "SWELLING_CHARGING_COUNT", Integer.toString(SWELLING_CNT));
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }

                            // Check WC_High_Swelling_COUNT
                            if (nlg_val[0].equals("WC_HIGH_SWELLING_CNT_D") && func.equals("BATD")) {
                                try {
                                    int SWELLING = Integer.parseInt(nlg_val[1]);
                                    if (SWELLING > 5) {
                                        CountInfo mInfo = new CountInfo();
                                        mInfo.mTime = day;
                                        mInfo.mCount = nlg_val[1];
                                        SwellingCountList.add(mInfo);

                                        // Check SWELLING_CHARGING_COUNT
                                        SWELLING_CHARGING_COUNT = "true";
                                        SWELLING_CNT += Integer.parseInt(nlg_val[1]);
                                        param.put(func + "+" + "SWELLING_CHARGING_IS", SWELLING_CHARGING_COUNT);
                                        param.put(func + "+" + "SWELLING_CHARGING_COUNT", Integer.toString(SWELLING_CNT));
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }

                            // Check HIGH_SWELLING_COUNT
                            if (nlg_val[0].equals("HIGH_SWELLING_CNT") && func.equals("BATT")) {
                                // Stored as a raw string with no threshold.
                                try {
                                    param.put(func + "+" + "HIGH_SWELLING_CNT", nlg_val[1]);
                                } catch (NumberFormatException e) {
                                }
                            }

                            // Check BLVE
                            if (nlg_val[0].equals("BLVE") && func.equals("BPCN")) {
                                // BLVE values form a running average over every BPCN entry seen.
                                // Example: values 150 and 80 give 230 / 2 = 115, above 100, so
                                // BLVE_IS becomes true. The day count, sum and average are stored
                                // each time.
                                try {
                                    BLVE_DAY += 1;
                                    BLVE_CNT += Double.parseDouble(nlg_val[1]);
                                    if ((BLVE_CNT / BLVE_DAY) > 100) {
                                        BLVE = "true";
                                        param.put(func + "+" + "BLVE_IS", BLVE);
                                    }
                                    param.put(func + "+" + "BLVE_DAY", Double.toString(BLVE_DAY));
                                    param.put(func + "+" + "BLVE_CNT", Double.toString(BLVE_CNT));
                                    param.put(func + "+" + "BLVE_D_CNT", Double.toString((BLVE_CNT / BLVE_DAY)));
                                } catch (NumberFormatException e) {

                                }
                            }

                            //DRSN
                            if (nlg_val[0].equals("DRSN") && func.equals("BPCN")) {
                                try {
                                    // DRSN holds slash-separated fields. Fields 1 and 2 are added
                                    // to the airplane and UPSM totals, and field 0 is not used.
                                    // Example: x/2/0 adds 2 and 0, which raises DRSN.
                                    String[] dis_ap_token = nlg_val[1].split("/");
                                    DRSN_Airplane += Integer.parseInt(dis_ap_token[1]);
                                    DRSN_UPSM += Integer.parseInt(dis_ap_token[2]);

                                    if (DRSN_Airplane > 0 || DRSN_UPSM > 0) {
                                        DRSN = "true";
                                        param.put(func + "+" + "DRSN_IS", DRSN);
                                        param.put(func + "+" + "DRSN_AIRPLANE", Integer.toString(DRSN_Airplane));
                                        param.put(func + "+" + "DRSN_UPSM", Integer.toString(DRSN_UPSM));
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }

                            // FF_DROP_TYPE sets the type on the record's fall holder. FF_HEIGHT
                            // dates the holder and adds it to the list, and getFallList filters it
                            // later by height.
                            if (nlg_val[0].equals("FF_DROP_TYPE") && func.equals("MRSI")) {
                                mTempFallInfo.mType = nlg_val[1];
                            }

                            if (nlg_val[0].equals("FF_HEIGHT") && func.equals("MRSI")) {
                                mTempFallInfo.mTime = comm_time;
                                mTempFallInfo.mHeight = nlg_val[1];

                                // Added by reference, so a type read after the height still lands
                                // on the listed entry.
                                FallListData.add(mTempFallInfo);
                            }

                            if (nlg_val[0].equals("FF_TIME") && func.equals("MRSI")) {
                            }

                            //UB_CON
                            if (nlg_val[0].equals("UB_CON") && func.equals("DPUI") && !"0".equals(nlg_val[1])) {
                                // Each non-zero UB_CON value adds one dated MAIN DISPLAY entry and
                                // adds its value to UB_CON_CNT. A non-numeric value still adds the
                                // entry but leaves the total unchanged.
                                UBConnInfo mInfo = new UBConnInfo();
                                mInfo.mTime = day;
                                mInfo.mConnCount = "MAIN DISPLAY";
                                UBConnList.add(mInfo);
                                try {
                                    UB_CON_CNT += Integer.parseInt(nlg_val[1]);
                                    param.put(func + "+" + "UB_CON_CNT", Integer.toString(UB_CON_CNT));
                                } catch (NumberFormatException e) {

                                }
                            }

                            //SUB_UB_CON
                            if (nlg_val[0].equals("SUB_UB_CON") && func.equals("DPUI") && !"0".equals(nlg_val[1])) {
                                UBConnInfo mInfo = new UBConnInfo();
                                mInfo.mTime = day;
                                mInfo.mConnCount = "SUB DISPLAY";
                                UBConnList.add(mInfo);
                                try {
                                    SUB_UB_CON_CNT += Integer.parseInt(nlg_val[1]);
                                    param.put(func + "+" + "SUB_UB_CON_CNT", Integer.toString(SUB_UB_CON_CNT));
                                } catch (NumberFormatException e) {

                                }
                            }

                            //SUB_BAT_DETECT
                            if (nlg_val[0].equals("SUB_BAT_DETECT") && func.equals("COND") && !"0".equals(nlg_val[1])) {
                                // Each COND detect key whose value is not 0 adds a typed, dated
                                // entry with the raw count and sums into its own total. A
                                // non-numeric count still adds the entry.
                                CTCConnInfo mInfo = new CTCConnInfo();
                                mInfo.mType = "SUB_BAT_DETECT";
                                mInfo.mTime = day;
                                mInfo.mConnCount = nlg_val[1];
                                CTCConnList.add(mInfo);
                                try {
                                    SUB_BAT_CON_CNT += Integer.parseInt(nlg_val[1]);
                                    param.put(func + "+" + "SUB_BAT_CON_CNT", Integer.toString(SUB_BAT_CON_CNT));
                                } catch (NumberFormatException e) {

                                }
                            }
                            //MAIN_BAT_DETECT
                            if (nlg_val[0].equals("MAIN_BAT_DETECT") && func.equals("COND") && !"0".equals(nlg_val[1])) {
                                CTCConnInfo mInfo = new CTCConnInfo();
                                mInfo.mType = "MAIN_BAT_DETECT";
                                mInfo.mTime = day;
                                mInfo.mConnCount = nlg_val[1];
                                CTCConnList.add(mInfo);
                                try {
                                    MAIN_BAT_CON_CNT += Integer.parseInt(nlg_val[1]);
                                    param.put(func + "+" + "MAIN_BAT_CON_CNT", Integer.toString(MAIN_BAT_CON_CNT));
                                } catch (NumberFormatException e) {

                                }
                            }
                            //MAIN_DIGITIZER_DETECT
                            if (nlg_val[0].equals("MAIN_DIGITIZER_DETECT") && func.equals("COND") && !"0".equals(nlg_val[1])) {
                                CTCConnInfo mInfo = new CTCConnInfo();
                                mInfo.mType = "MAIN_DIGITIZER_DETECT";
                                mInfo.mTime = day;
                                mInfo.mConnCount = nlg_val[1];
                                CTCConnList.add(mInfo);
                                try {
                                    MAIN_DIGITIZ_CON_CNT += Integer.parseInt(nlg_val[1]);
                                    param.put(func + "+" + "MAIN_DIGITIZ_CON_CNT", Integer.toString(MAIN_DIGITIZ_CON_CNT));
                                } catch (NumberFormatException e) {

                                }
                            }
                            //SUB_LOWER_DETECT
                            if (nlg_val[0].equals("SUB_LOWER_DETECT") && func.equals("COND") && !"0".equals(nlg_val[1])) {
                                CTCConnInfo mInfo = new CTCConnInfo();
                                mInfo.mType = "SUB_LOWER_DETECT";
                                mInfo.mTime = day;
                                mInfo.mConnCount = nlg_val[1];
                                CTCConnList.add(mInfo);
                                try {
                                    SUB_LOWER_CON_CNT += Integer.parseInt(nlg_val[1]);
                                    param.put(func + "+" + "SUB_LOWER_CON_CNT", Integer.toString(SUB_LOWER_CON_CNT));
                                } catch (NumberFormatException e) {

                                }
                            }
                            //UPPER_C2C_DETECT
                            if (nlg_val[0].equals("UPPER_C2C_DETECT") && func.equals("COND") && !"0".equals(nlg_val[1])) {
                                CTCConnInfo mInfo = new CTCConnInfo();
                                mInfo.mType = "UPPER_C2C_DETECT";
                                mInfo.mTime = day;
                                mInfo.mConnCount = nlg_val[1];
                                CTCConnList.add(mInfo);
                                try {
                                    UPPER_C2C_CON_CNT += Integer.parseInt(nlg_val[1]);
                                    param.put(func + "+" + "UPPER_C2C_CON_CNT", Integer.toString(UPPER_C2C_CON_CNT));
                                } catch (NumberFormatException e) {

                                }
                            }
                            //LOWER_C2C_DETECT
                            if (nlg_val[0].equals("LOWER_C2C_DETECT") && func.equals("COND") && !"0".equals(nlg_val[1])) {
                                CTCConnInfo mInfo = new CTCConnInfo();
                                mInfo.mType = "LOWER_C2C_DETECT";
                                mInfo.mTime = day;
                                mInfo.mConnCount = nlg_val[1];
                                CTCConnList.add(mInfo);
                                try {
                                    LOWER_C2C_CON_CNT += Integer.parseInt(nlg_val[1]);
                                    param.put(func + "+" + "LOWER_C2C_CON_CNT", Integer.toString(LOWER_C2C_CON_CNT));
                                } catch (NumberFormatException e) {

                                }
                            }
                            //SUB_CONNECT
                            if (nlg_val[0].equals("SUB_CONNECT") && func.equals("COND") && !"0".equals(nlg_val[1])) {
                                CTCConnInfo mInfo = new CTCConnInfo();
                                mInfo.mType = "SUB_CONNECT";
                                mInfo.mTime = day;
                                mInfo.mConnCount = nlg_val[1];
                                CTCConnList.add(mInfo);
                                try {
                                    SUB_CON_CNT += Integer.parseInt(nlg_val[1]);
                                    param.put(func + "+" + "SUB_CON_CNT", Integer.toString(SUB_CON_CNT));
                                } catch (NumberFormatException e) {

                                }
                            }

                            // Check CC_WLVTM
                            if (nlg_val[0].equals("CC_WLVTM") && func.equals("UUSB")) {
                                // The CC_WLVTM total is stored even when the value does not parse,
                                // since the put comes after the try.
                                try {
                                    WLVTM_TOTAL += Integer.parseInt(nlg_val[1]);
                                } catch (NumberFormatException e) {

                                }
                                // The key is stored as _TOTAL, so param holds both this running
                                // sum and the per-record raw value under UUSB+CC_WLVTM.
                                param.put(func + "+" + "CC_WLVTM_TOTAL", Integer.toString(WLVTM_TOTAL));
                            }

                            //==CoolDown
                            if ((nlg_val[0].equals("LV") || nlg_val[0].equals("ELV")) && func.equals("COOL")) {
                                // LV and ELV keys both add time=value entries to the cooldown
                                // list.
                                Log.i(TAG, "COOLDOWN  : nlgValue[1] " + nlg_val[1]);
                                CooldownList.add(comm_time + "=" + nlg_val[1]);
                            }

                            //==Cam F-AF I2C FAIL
                            try {
                                // The try wraps the condition itself because the int parse happens
                                // inside it; a non-numeric value is ignored.
                                if (nlg_val[0].equals("I2CF_AF") && func.equals("CAMI") && Integer.parseInt(nlg_val[1]) > 0) {
                                    Cam_Front_AF_I2C_FAIL.add(day + "=" + nlg_val[1]);
                                }
                            } catch (NumberFormatException e) {

                            }

                            // Check PNVLO3E
                            if (nlg_val[0].equals("PNVLO3E") && func.equals("DPUI")) {
                                // DPUI panel counters each keep a running sum stored under
                                // key_TOTAL, written even when the value fails to parse. The four
                                // panel counters below follow the same pattern.
                                try {
                                    PNVLO3E += Integer.parseInt(nlg_val[1]);
                                } catch (NumberFormatException e) {

                                }
                                param.put(func + "+" + "PNVLO3E_TOTAL", Integer.toString(PNVLO3E));
                            }

                            // Check PNVLI1E
                            if (nlg_val[0].equals("PNVLI1E") && func.equals("DPUI")) {
                                try {
                                    PNVLI1E += Integer.parseInt(nlg_val[1]);
                                } catch (NumberFormatException e) {

                                }
                                param.put(func + "+" + "PNVLI1E_TOTAL", Integer.toString(PNVLI1E));
                            }

                            // Check PNELVDE
                            if (nlg_val[0].equals("PNELVDE") && func.equals("DPUI")) {
                                try {
                                    PNELVDE += Integer.parseInt(nlg_val[1]);
                                } catch (NumberFormatException e) {

                                }
                                param.put(func + "+" + "PNELVDE_TOTAL", Integer.toString(PNELVDE));
                            }

                            // Check PNDSIE
                            if (nlg_val[0].equals("PNDSIE") && func.equals("DPUI")) {
                                try {
                                    PNDSIE += Integer.parseInt(nlg_val[1]);
                                } catch (NumberFormatException e) {

                                }
                                param.put(func + "+" + "PNDSIE_TOTAL", Integer.toString(PNDSIE));
                            }

                            // Check PNESDE
                            if (nlg_val[0].equals("PNESDE") && func.equals("DPUI")) {
                                try {
                                    PNESDE += Integer.parseInt(nlg_val[1]);
                                } catch (NumberFormatException e) {

                                }
                                param.put(func + "+" + "PNESDE_TOTAL", Integer.toString(PNESDE));
                            }

                            // Check QCT_RCV_CNT
                            if (nlg_val[0].equals("QCT_RCV_CNT") && func.equals("DPCQ")) {
                                // Same running-sum pattern for QCT_RCV_CNT in DPCQ records.
                                try {
                                    QCT_RCV_CNT += Integer.parseInt(nlg_val[1]);
                                } catch (NumberFormatException e) {

                                }
                                param.put(func + "+" + "QCT_RCV_CNT_TOTAL", Integer.toString(QCT_RCV_CNT));
                            }

                            //==TSP Wet Mode
                            if (nlg_val[0].equals("TWET") && func.equals("TTSP")) {
                                // TSP wet and noise counts above 0 become time=count entries, with
                                // the main screen and sub screen kept in separate lists.
                                try {
                                    int TWET_cnt = Integer.parseInt(nlg_val[1]);
                                    if (TWET_cnt > 0) {
                                        Tsp_WetMode.add(comm_time + "=" + nlg_val[1]);
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }

                            //==TSP Wet Mode (Sub Screen)
                            if (nlg_val[0].equals("TWET2") && func.equals("TTSP")) {
                                try {
                                    int TWET_cnt = Integer.parseInt(nlg_val[1]);
                                    if (TWET_cnt > 0) {
                                        Tsp_WetMode_sub.add(comm_time + "=" + nlg_val[1]);
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }

                            //==TSP Noise Mode
                            if (nlg_val[0].equals("TNOI") && func.equals("TTSP")) {
                                try {
                                    int TNOI_cnt = Integer.parseInt(nlg_val[1]);
                                    if (TNOI_cnt > 0) {
                                        Tsp_NoiseMode.add(comm_time + "=" + nlg_val[1]);
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }

                            //==TSP Noise Mode (Sub Screen)
                            if (nlg_val[0].equals("TNOI2") && func.equals("TTSP")) {
                                try {
                                    int TNOI_cnt = Integer.parseInt(nlg_val[1]);
                                    if (TNOI_cnt > 0) {
                                        Tsp_NoiseMode_sub.add(comm_time + "=" + nlg_val[1]);
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }
                        }
                    }
                }
            }

            // Every field, nlg included, also goes into the returned map under its own key. A
            // field with no ch2 is stored whole with a null value, and a repeated key ends with
            // the first field's value because of the reverse walk.
            if (nlg_token.length < 2) {
                mMap.put(token[i], null);
            } else {
                mMap.put(nlg_token[0], nlg_token[1]);
            }

        }

        return mMap;
    }

    /**
     * Accepts a string that parses as a JSON object without an empty-string key, or as a JSON
     * array. Null, any other text, and objects that have an empty key give false.
     */
    public static boolean valid_json(String json) {
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // An object that has an empty-string key is treated as invalid even though it
                // parsed.
                if (jsonObject.has("")) {
                    return false;
                }

            } catch (JSONException e) {
                // Text that is not an object is tried as an array; only when both parses fail is
                // it invalid.
                try {
                    JSONArray jsonArray = new JSONArray(json);
                } catch (JSONException e1) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Looks up a function+key entry in param, for example UUSB+CC_SHORT. It returns not support
     * while param is empty and not exist yet when the key is missing, and logs the result either
     * way.
     */
    public static String getDataValue(String str) {
        String value;

        if (!param.isEmpty()) {
            if (param.containsKey(str)) {
                value = param.get(str).toString();
            } else {
                value = "not exist yet";
            }
        } else {
            value = "not support";
        }

        Log.i(TAG, "_BC_ getDataValue -" + str + " : " + value);
        return value;
    }

    /**
     * Returns the storage unique number, uppercased, from the first of five sysfs sources that
     * exists. When only the eMMC CID file is found, the value is built from the CID and name
     * files, and when none exists a fixed default string is returned.
     */
    public static String getUn() {
        // The first existing file wins, and its content is used without any check.
        if (new File(JDM_FILE_PATH).exists()) {
            return Common.GetTextFromFile(JDM_FILE_PATH).toUpperCase(Locale.getDefault());
        }
        if (new File(UN_UFS_R_OS_FILE_PATH).exists()) {
            return Common.GetTextFromFile(UN_UFS_R_OS_FILE_PATH).toUpperCase(Locale.getDefault());
        }
        if (new File(UN_UFS_FILE_PATH).exists()) {
            return Common.GetTextFromFile(UN_UFS_FILE_PATH).toUpperCase(Locale.getDefault());
        }
        if (new File(UN_EMMC_R_OS_FILE_PATH).exists()) {
            return Common.GetTextFromFile(UN_EMMC_R_OS_FILE_PATH).toUpperCase(Locale.getDefault());
        }
        if (new File(UN_EMMC_CID_FILE_PATH).exists()) {
            // Default kept if building the CID-based value throws.
            String UN_EMMC_CID = "000000000000000000";
            String str_mmcblk0_cid_value = Common.GetTextFromFile(UN_EMMC_CID_FILE_PATH);
            String str_mmcblk0_name_value = Common.GetTextFromFile(UN_EMMC_MEMORYNAME_FILE_PATH);

            String year_char;
            try {
                // The first two CID characters choose which two characters of the device name are
                // used: 15 takes name positions 0-1, 02 or 45 takes 3-4, 11 or 90 takes 1-2, FE
                // takes 4-5, and any other prefix takes none.
                String mid = str_mmcblk0_cid_value.substring(0, 2);
                if (mid.equalsIgnoreCase("15")) {
                    year_char = str_mmcblk0_name_value.substring(0, 2);
                } else if (mid.equalsIgnoreCase("02") || mid.equalsIgnoreCase("45")) {
                    year_char = str_mmcblk0_name_value.substring(3, 5);
                } else if (mid.equalsIgnoreCase("11") || mid.equalsIgnoreCase("90")) {
                    year_char = str_mmcblk0_name_value.substring(1, 3);
                } else if (mid.equalsIgnoreCase("FE")) {
                    year_char = str_mmcblk0_name_value.substring(4, 6);
                } else {
                    year_char = "";
                }

                // The result is c, the two name characters, and CID characters 18 to 29,
                // uppercased: 15 characters when a prefix matched. A CID or name too short for
                // these substrings throws, and the default string is returned instead.
                UN_EMMC_CID = "c" + year_char + str_mmcblk0_cid_value.substring(18, 30);
                UN_EMMC_CID = UN_EMMC_CID.toUpperCase(Locale.getDefault());
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            return UN_EMMC_CID;
        } else {
            // Reached only when none of the five files exists.
            return "000000000000000000";
        }
    }
}
