/*
 * Collects memory usage for running processes and sends it to the host as one delimited text.
 * startDiagnosis first checks whether the test is excluded and then reads the IS_64BIT_PROCESS
 * preference. It then registers a host listener, starts a background scan and reports PASS without
 * waiting for that scan. The worker thread reads total memory from /proc/meminfo, asks
 * ActivityManager for per-process PSS and posts the formatted rows to SendingHandler, which
 * forwards them as a NOTIFY_MEMINFO notification. A GIVE_ME_MEMINFO host message starts the same
 * scan again, and Initialize must run first because it sets the managers the scan reads.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Registered as an automatic local diagnostic under code AEB, with no repair step.
 */
@DiagnosticsUnitAnno(DiagCode = "AEB", DiagType = DiagType.AUTO, Local = true, Repair = false)
public class MobileDoctor_Auto_ResouceMonitor extends MobileDoctorBase{
    private static String TAG = MobileDoctor_Auto_ResouceMonitor.class.getSimpleName();

    private ActivityManager mActivityManager;
    private PackageManager mPackageManager;
    /**
     * Maps each pid to its process name; it is replaced on every call to the outer getPID and read
     * by the outer getMemoryUsage.
     */
    private HashMap<Integer, String> mMapPidToPackage;
    /**
     * Created once in Initialize and never cleared, so each call to the outer getMemoryUsage
     * appends to the entries of earlier calls.
     */
    private ArrayList<MemoryDataUtil> mMemoryList;
    /**
     * Holds the status word sent with the result: "na", "ns" or "pass".
     */
    private String mMemoryUsageAppList;
    private int mNumOfFailApp;

    private boolean isAppSearching = false;

    /**
     * Must be called before startDiagnosis, since the scan and getLabel use the managers set here;
     * the handler argument is not stored.
     */
    public void Initialize(Context context, Handler handler){
        this.mContext = context;
        mPackageManager = mContext.getPackageManager();
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mMemoryList = new ArrayList<MemoryDataUtil>();
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");
        // An excluded diagnostic code ends the test as NA before any memory is read.
        if ( isExceptedTest(getDiagCode())) {
            mMemoryUsageAppList = "na";
            SendResult("MemoryUsage||" + mMemoryUsageAppList);
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] NA");
            return;
        }

        // The preference defaults to "false", so a device with no stored value is reported as NS.
        if ( GdPreferences.get(mContext, "IS_64BIT_PROCESS", "false").contentEquals("false")) {
            mMemoryUsageAppList = "ns";
            SendResult("MemoryUsage||" + mMemoryUsageAppList);
            setGdResult(Defines.ResultType.NS);
            Log.i(TAG, "[total count] NS");
            return;
        }
        // The listener is registered before the first scan so that later GIVE_ME_MEMINFO requests
        // from the host can start new scans.
        setHostNotificationListener(mHostNotificationListener);
        // This only starts a thread and returns, so the PASS below is set before the memory list
        // is sent and does not depend on its contents.
        getMemTotalUsageList(mActivityManager, mPackageManager);
        mMemoryUsageAppList = "pass&&null&&null&&null||";
        Log.i(TAG, "[total count] PASS");
        mMemoryUsageAppList = "pass";
        SendResult("MemoryUsage||" + mMemoryUsageAppList);
        setGdResult(Defines.ResultType.PASS);
        Log.i(TAG, "[total count] PASS");

    }
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType r, GDBundle gdBundle, int debugId) {
        setGdResult(r);
    }

    /**
     * Wraps the result in a text record with code "AE" and label "Memory" before handing it to
     * setResult.
     */
    private void setGdResult(Defines.ResultType r){
        GdResultTxt txt = new GdResultTxt("AE", "Memory", Utils.getResultString(r));
        GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext, Utils.getResultString(r), getDiagCode(), "", txt);
        setResult(r, builder);
    }


    /**
     * One row of the report; all four values are kept as strings so they can be joined directly by
     * addSeparator.
     */
    public class MemoryDataUtil{

        private String PID;
        private String Title;
        private String Size;
        private String AppName;
        /**
         * Used by getMemoryUsage with raw PSS in KB, so a PSS of 2048 is stored as the text
         * "2048".
         */
        public MemoryDataUtil(int PID, String Title, long size, String AppName){
            this.PID = PID + "";
            this.Title = Title;
            this.Size = size + "";
            this.AppName = AppName;
        }
        /**
         * Used by scanMemoryUsage, where the size is already formatted text from
         * Utils.adaptSizeByUnit.
         */
        public MemoryDataUtil(int PID, String Title, String size, String AppName){
            this.PID = PID + "";
            this.Title = Title;
            this.Size = size;
            this.AppName = AppName;
        }
        public String getPID() { return PID; }
        public String getTitle() { return Title; }
        public String getSize() { return Size; }
        public String getAppName() { return AppName; }
    }
    /**
     * Per-scan helper with its own pid map and list, separate from the outer fields; getLabel
     * calls inside it resolve through the outer mPackageManager, because the packageManager
     * argument is not stored.
     */
    public class MemoryUsageInfo{

        private ActivityManager mActivityManager;
        private HashMap<Integer, String> mMapPidToPackage;
        private ArrayList<MemoryDataUtil> mMemoryList;

        public MemoryUsageInfo(ActivityManager activityManager, PackageManager packageManager){
            this.mActivityManager = activityManager;
            mMemoryList = new ArrayList<MemoryDataUtil>();
        }
        /**
         * Builds a fresh list on each call; the TreeMap orders rows by ascending pid and keeps the
         * last name seen for a repeated pid.
         */
        public ArrayList<MemoryDataUtil> scanMemoryUsage(){
            ActivityManager.MemoryInfo xMemoryInfo = new ActivityManager.MemoryInfo();
            ArrayList<MemoryDataUtil> list = new ArrayList<MemoryDataUtil>();

            mActivityManager.getMemoryInfo(xMemoryInfo);
            List<ActivityManager.RunningAppProcessInfo> procList = mActivityManager.getRunningAppProcesses();
            Map<Integer, String> pids = new TreeMap<Integer, String>();
            for(ActivityManager.RunningAppProcessInfo proc : procList)
                pids.put(proc.pid, proc.processName);
            Iterator<Integer> iter = pids.keySet().iterator();
            while(iter.hasNext()) {
                // getProcessMemoryInfo takes an array of pids; passing one pid at a time gives one
                // entry per process.
                int[] i = new int[1];
                i[0] = iter.next();
                for(Debug.MemoryInfo memoryInfo : mActivityManager.getProcessMemoryInfo(i)) {
                    // getTotalPss is in KB, so it is multiplied by 1024 to give bytes before
                    // formatting; for example, 2048 KB becomes 2097152 bytes.
                    list.add(new MemoryDataUtil(i[0], pids.get(i[0]), Utils.adaptSizeByUnit(memoryInfo.getTotalPss() * 1024L), getLabel(pids.get(i[0]))));
                }
            }
            return list;
        }
        /**
         * Refreshes the pid map through getPID first; rows follow HashMap order, and sizes stay in
         * raw KB.
         */
        public ArrayList<MemoryDataUtil> getMemoryUsage(){
            Set<Integer> PIDs = getPID().keySet();
            Iterator<Integer> iter = PIDs.iterator();
            while(iter.hasNext()){
                int pid = iter.next();
                int[] i = new int[1];
                i[0] = pid;
                ActivityManager.MemoryInfo xMemoryInfo = new ActivityManager.MemoryInfo();
                mActivityManager.getMemoryInfo(xMemoryInfo);
                Debug.MemoryInfo[] infos = mActivityManager.getProcessMemoryInfo(i);
                for(Debug.MemoryInfo info : infos) {
                    mMemoryList.add(new MemoryDataUtil(pid, mMapPidToPackage.get(pid), info.getTotalPss(), getLabel(mMapPidToPackage.get(pid))));
                }
            }
            return mMemoryList;
        }

        /**
         * A repeated pid keeps the process name of the last entry; the map is also stored in the
         * field that getMemoryUsage reads.
         */
        private HashMap<Integer, String> getPID(){
            HashMap<Integer, String> PIDs = new HashMap<>();
            List<ActivityManager.RunningAppProcessInfo> procList = mActivityManager.getRunningAppProcesses();
            Iterator<ActivityManager.RunningAppProcessInfo> iter = procList.iterator();
            while(iter.hasNext()){
                ActivityManager.RunningAppProcessInfo data = iter.next();
                PIDs.put((Integer)data.pid, data.processName);
            }
            this.mMapPidToPackage = PIDs;
            return PIDs;
        }

        /**
         * The first line of /proc/meminfo is MemTotal in KB, so "MemTotal:    3809252 kB"
         * collapses to "MemTotal: 3809252 kB" and splits into three tokens, giving 3809252.
         */
        public long getTotalMemory() {

            RandomAccessFile reader = null;
            String load = null;
            long totalMemorySize = 0;

            try {
                reader = new RandomAccessFile("/proc/meminfo", "r");
                load = reader.readLine();

                String[] totrm = load.replaceAll(" +", " ").split(" ");
                if (totrm.length >= 2)
                    totalMemorySize = Long.valueOf(totrm[1]);
            } catch (IOException ex) {
                // A read failure leaves the total at 0, and that value is still sent as the Total
                // row.
                ex.printStackTrace();
            } finally {
                // The file is closed in finally so the descriptor is released even when reading
                // fails.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return totalMemorySize;
        }

    }

    /**
     * Process names that are not installed package names make the lookup throw, so the raw name is
     * returned instead; for example, "com.app:remote" stays as it is.
     */
    private String getLabel(String data){
        String label = "";
        try {
            ApplicationInfo info = mPackageManager.getApplicationInfo(data, PackageManager.GET_META_DATA);
            label = mPackageManager.getApplicationLabel(info).toString();
        } catch (Exception e) {
            label = data;
        }
        return label;
    }
    /**
     * Same lookup as MemoryUsageInfo.getPID, but it writes the outer mMapPidToPackage.
     */
    private HashMap<Integer, String> getPID(){
        HashMap<Integer, String> PIDs = new HashMap<>();
        List<ActivityManager.RunningAppProcessInfo> procList = mActivityManager.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> iter = procList.iterator();
        while(iter.hasNext()){
            ActivityManager.RunningAppProcessInfo data = iter.next();
            PIDs.put((Integer)data.pid, data.processName);
        }
        this.mMapPidToPackage = PIDs;
        return PIDs;
    }

    /**
     * Appends to the shared mMemoryList, with sizes in raw KB.
     */
    public ArrayList<MemoryDataUtil> getMemoryUsage(){
        Set<Integer> PIDs = getPID().keySet();
        Iterator<Integer> iter = PIDs.iterator();
        while(iter.hasNext()){
            int pid = iter.next();
            int[] i = new int[1];
            i[0] = pid;
            ActivityManager.MemoryInfo xMemoryInfo = new ActivityManager.MemoryInfo();
            mActivityManager.getMemoryInfo(xMemoryInfo);
            Debug.MemoryInfo[] infos = mActivityManager.getProcessMemoryInfo(i);
            for(Debug.MemoryInfo info : infos) {
                mMemoryList.add(new MemoryDataUtil(pid, mMapPidToPackage.get(pid), info.getTotalPss(), getLabel(mMapPidToPackage.get(pid))));
            }
        }
        return mMemoryList;
    }

    /**
     * Same as MemoryUsageInfo.scanMemoryUsage: a fresh list sorted by pid, with sizes in formatted
     * bytes.
     */
    public ArrayList<MemoryDataUtil> scanMemoryUsage(){
        ActivityManager.MemoryInfo xMemoryInfo = new ActivityManager.MemoryInfo();
        ArrayList<MemoryDataUtil> list = new ArrayList<MemoryDataUtil>();

        mActivityManager.getMemoryInfo(xMemoryInfo);
        List<ActivityManager.RunningAppProcessInfo> procList = mActivityManager.getRunningAppProcesses();
        Map<Integer, String> pids = new TreeMap<Integer, String>();
        for(ActivityManager.RunningAppProcessInfo proc : procList)
            pids.put(proc.pid, proc.processName);
        Iterator<Integer> iter = pids.keySet().iterator();
        while(iter.hasNext()) {
            int[] i = new int[1];
            i[0] = iter.next();
            for(Debug.MemoryInfo memoryInfo : mActivityManager.getProcessMemoryInfo(i)) {
                list.add(new MemoryDataUtil(i[0], pids.get(i[0]), Utils.adaptSizeByUnit(memoryInfo.getTotalPss() * 1024L), getLabel(pids.get(i[0]))));
            }
        }
        return list;
    }

    /**
     * Overwrites both manager fields and starts a new thread on every call; it returns before any
     * data is collected.
     */
    public void getMemTotalUsageList(ActivityManager activityManager, PackageManager packageManager){

        this.mActivityManager = activityManager;
        this.mPackageManager = packageManager;

        Thread mThread = new Thread(new Runnable() {
            public void run() {

                StringBuilder SB = new StringBuilder();
                ActivityManager.MemoryInfo xMemoryInfo = new ActivityManager.MemoryInfo();
                mActivityManager.getMemoryInfo(xMemoryInfo);

                // A new helper is created on each run, so its row list starts empty and rows from
                // earlier scans are never repeated.
                MemoryUsageInfo muUsage = new MemoryUsageInfo(mActivityManager, mPackageManager);
                long memory = muUsage.getTotalMemory();

                ArrayList<MemoryDataUtil> list = muUsage.getMemoryUsage();

                // The result is a list of comma-joined records ending in "|", for example
                // "Total,3809252|Not Use,1171875|1234,com.x,56000,X|"; Total comes from
                // /proc/meminfo in KB.
                SB.append(addSeparator("Total", memory+""));
                // availMem is in bytes and the division runs before the string concatenation, so
                // 1200000000 becomes 1171875 KB, the same unit as Total.
                SB.append(addSeparator("Not Use", xMemoryInfo.availMem / 1024+""));
                Iterator<MemoryDataUtil> iter = list.iterator();
                while(iter.hasNext()) {
                    MemoryDataUtil data = iter.next();
                    SB.append(addSeparator(data.getPID(), data.getTitle(), data.getSize(), data.getAppName()));
                }
                // The text is passed through the handler so that sendDiagMessage runs on the
                // handler's thread instead of this worker.
                Message message = SendingHandler.obtainMessage();
                message.what = 0;
                message.obj = SB.toString();
                SendingHandler.sendMessage(message);
            }

        });
        mThread.start();
    }

    /**
     * Joins its arguments with commas and ends the record with "|", so ("Total", "10") gives
     * "Total,10|".
     */
    private String addSeparator(String... arr){
        return TextUtils.join(",",arr)+"|";
    }

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * this object; exceptions from sending are caught and printed.
     */
    private Handler SendingHandler = new Handler(){
        public void handleMessage(Message msg){
            Log.i(TAG, "TSP_CAL mHandler msg.what: "+msg.what);
            try {
                switch(msg.what) {
                    case 0:
                        sendDiagMessage(new GDNotiBundle("NOTIFY_MEMINFO").putString("LIST", msg.obj.toString()));
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {

        @Override
        public void onHostMessageReceived(GDHostMessage hostMessage) {
            // Only the exact text GIVE_ME_MEMINFO starts a rescan, and each rescan starts another
            // thread.
            if ( hostMessage != null && hostMessage.getWhat().contentEquals("GIVE_ME_MEMINFO"))
            {
                getMemTotalUsageList(mActivityManager, mPackageManager);
            }
        }
    };

    /**
     * Keeps packages without the FLAG_SYSTEM bit whose names do not start with the listed prefixes
     * and are not "mobiledoctor" in any letter case.
     */
    private List<String> getThirdAppPackageName(){
        List<ApplicationInfo> installedApps;
        List<String> thirdAppList = new ArrayList<String>();
        installedApps = this.mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : installedApps) {

            if((appInfo.flags & ApplicationInfo.FLAG_SYSTEM)!=1 && (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!=1 &&
                    !appInfo.packageName.startsWith("sec_container") &&
                    !appInfo.packageName.startsWith("com.samsung") &&
                    !appInfo.packageName.startsWith("com.sec") &&
                    !appInfo.packageName.equalsIgnoreCase("mobiledoctor")){
                thirdAppList.add(appInfo.packageName);
            }
        }
        return  thirdAppList;
    }

    /**
     * Receives strings of the form "MemoryUsage||status", such as "MemoryUsage||pass", from
     * startDiagnosis.
     */
    protected void SendResult(String result){
    }

}
