/*
 * Finds apps with heavy background mobile data use over the last seven days. It opens a network
 * stats session and builds a mobile template from the subscriber id. It then sums rx and tx bytes
 * per distinct UID among installed apps, flagging any UID above 140,000,000 bytes. Each flagged
 * app lands in two places. One is a name/total pair list that forms the result text and the
 * returned string. The other is a bundle list, sorted largest first, that is sent to the host as
 * "BG_USAGE". The result is CHECK with count and list when anything is flagged, PASS otherwise,
 * and NA on errors. startDiagnosis closes the session in a finally block after every path.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.telephony.MultiSimManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@DiagnosticsUnitAnno(DiagCode = "AE6", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_BackgroundDataUsage extends MobileDoctorBase {

    private static String TAG = "MobileDoctor_Auto_BackgroundDataUsage";
    /**
     * Opened in GetBackgroundData and always closed and nulled by startDiagnosis, so each run
     * starts without a session.
     */
    private INetworkStatsSession mStatsSession = null;
    private INetworkStatsService mStatsService = null;
    private NetworkTemplate mDataTemplate = null;
    private ActivityManager mActivityMgr = null;
    private PackageManager pm;
    /**
     * Recreated at the start of each run so that flagged apps do not accumulate across runs.
     */
    private List<GDBundle> largerBackGroundDataUsageList;

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        pm = mContext.getPackageManager();
    }

    @Override
    public void startDiagnosis(GDBundle param) {
        Log.i(TAG, "startDiagnosis");
        largerBackGroundDataUsageList = new ArrayList<GDBundle>();
        String result = "";

        if(isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Not Support BackgroundDataUsage feature - N/A");
            // Uses the same "BackgroundData||na" string that the error paths in GetBackgroundData
            // return.
            result = "BackgroundData||na";
            SendResult(result);
            setGdResult(ResultType.NA, 0, "");
            Log.i(TAG, "[total count] na");
            return;
        }
        // An IOException leaves result as the empty string. The finally block still closes any
        // session that was opened.
        try {
            result = GetBackgroundData();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mStatsSession != null) {
                try {
                    mStatsSession.close();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mStatsSession = null;
            }
        }
        Log.i(TAG, "Result : "+result);
        SendResult(result);
        return;
    }

    protected void SendResult(String result) {
        return;
    }

    private String GetBackgroundData() throws IOException {
        mActivityMgr = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE));
        String str = "", list = "", grade = "";

        ArrayList<Apps_Background_data> tempList = new ArrayList<Apps_Background_data>();
        tempList.clear();

        mStatsService = INetworkStatsService.Stub.asInterface(ServiceManager.getService(Context.NETWORK_STATS_SERVICE));
        mDataTemplate = NetworkTemplate.buildTemplateMobileAll("310260000000000");
        try {
            // A RemoteException is rethrown unchecked and escapes startDiagnosis after the finally
            // block. An IllegalStateException leaves the session null, so the first history query
            // throws a NullPointerException, which the catch below turns into NA.
            mStatsSession = mStatsService.openSession();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        long now = System.currentTimeMillis();
        final Bundle args = new Bundle();
        args.putParcelable("template", mDataTemplate);
        args.putLong("start", now);
        args.putLong("end", now);

        try {
            long start = 0;
            long end =0;
            long mRxBytes = 0;
            long mTxBytes = 0;
            NetworkTemplate myNetworkTemplate = null;
            NetworkStatsHistory network = null;
            NetworkStatsHistory.Entry entry1;
            // 10 is FIELD_RX_BYTES (2) combined with FIELD_TX_BYTES (8).
            int fields = 10; // rx bytes | tx bytes

            try {
            	// Below API 21 the subscriber id comes from SIM slot 0 through MultiSimManager. If
            	// that class is absent, the run reports NA.
            	if (Build.VERSION.SDK_INT < 21) {
                    try {
                        myNetworkTemplate = NetworkTemplate.buildTemplateMobileAll(MultiSimManager.getSubscriberId(0));		//Platform API
                    } catch (NoClassDefFoundError e) {
                        Log.e(TAG, "NoClassDefFoundError Exception");
                        setGdResult(ResultType.NA, 0, "");
                        str = "BackgroundData||na";
                        Log.i(TAG, "[total count] na");
                        return str;
                    }
                } else {
                    TelephonyManager tm = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
                    myNetworkTemplate = NetworkTemplate.buildTemplateMobileAll(tm.getSubscriberId());
                }
                network = mStatsSession.getHistoryForNetwork(myNetworkTemplate, fields);
                Log.e(TAG, "[qauser] network"+network);
                NetworkStatsHistory.Entry entry = null;
                if(network != null)
                {
                    // 1000*60*60*24*7 = 604,800,000 ms, which still fits in an int before it is
                    // widened for the subtraction.
                    start = now - (1000*60*60*24*7); //last 7 days
                    end = now;
                    Log.e(TAG, "[qauser] start: "+start + "  end: "+end+"  now : "+now);
                }

                // With no network history, start and end stay 0, so every per-UID query below
                // covers the empty window from 0 to 0.
                if(network != null)
                    entry = network.getValues(start, end, now, null);
                if (entry != null) {
                    mRxBytes += entry.rxBytes;
                    mTxBytes += entry.txBytes;
                }
                // GET_UNINSTALLED_PACKAGES also lists apps that were uninstalled but whose data
                // was kept.
                List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
                List<Integer> uidList = new ArrayList<Integer>();

                for(int i = 0; i < appList.size(); i++){
                    ApplicationInfo mApp = appList.get(i);

                    int  mUid = mApp.uid;

                    // Apps sharing a UID are counted once, under the label of the first such app
                    // in the list.
                    if (uidList.contains(mUid))
                        continue;

                    uidList.add(mUid);

                    // Asks for set 0 (SET_DEFAULT, traffic while not in the foreground) and tag 0
                    // (TAG_NONE), which makes these per-UID totals background usage.
                    network = mStatsSession.getHistoryForUid(myNetworkTemplate, mUid, 0, 0, fields);

                    // If this history is null, the resulting NullPointerException ends the whole
                    // scan with NA, losing any apps already found.
                    entry1 = network.getValues(start, end, now, null);

                    long tx = entry1.txBytes;
                    long rx = entry1.rxBytes;
                    long total = tx+rx;

                    //Divide data usage by final data usage threshold(140M) to detect app that uses bg data
                    if (total > 140000000L){
                        tempList.add(new Apps_Background_data(mApp.loadLabel(pm).toString(),Long.toString(total)));
                        GDBundle larger = new GDBundle("APP_INFO");
                        larger.putString("APP_ICON", Utils.getIconStringByapp(pm , mApp.packageName));
                        larger.putString("APP_NAME",mApp.loadLabel(pm).toString());
                        larger.putString("BG_DATA_USAGE", Long.toString(total));
                        largerBackGroundDataUsageList.add(larger);
                        // Re-sorting after each insertion keeps the bundle list ordered largest
                        // first.
                        Collections.sort(largerBackGroundDataUsageList, CompareSizesByValue);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception");
                e.printStackTrace();

                setGdResult(ResultType.NA, 0, "");
                Log.i(TAG, "[total count] fail");
                return "BackgroundData||na";
            }
        } catch (NoSuchMethodError e) {
            Log.e(TAG, "NoSuchMethodError");
            setGdResult(ResultType.NA, 0, "");
            Log.i(TAG, "[total count] na");
            return "BackgroundData||na" + str + "||";
        }

        int size =tempList.size();
        str = "";
        list = "";
        // Builds two encodings of the flagged apps. For one app "Foo" at 150000000 bytes, str
        // becomes "||Foo&&150000000" and list becomes "Foo/150000000/null|".
        for (int i = 0; i < size; i++) {
            String mAppName = tempList.get(i).getProcessName();
            String mTotal = tempList.get(i).getBackgroundData();
            str += "||" + mAppName + "&&" + mTotal;
            list += mAppName + "/" + mTotal +"/null"+"|";
        }
        if (size > 0) {
            if(largerBackGroundDataUsageList.size() > 0)
            {
                GDNotiBundle result = new GDNotiBundle("BG_USAGE");
                result.putBundleList("APP_LIST", largerBackGroundDataUsageList);
                sendDiagMessage(result);
            }
            setGdResult(ResultType.CHECK, size, list);
            Log.i(TAG, "[total count] fail");
            grade ="check";
        } else {
            setGdResult(ResultType.PASS, 0, "");
            Log.i(TAG, "[total count] pass");
            grade ="pass";
        }

        // Gives "BackgroundData||pass||" when nothing is flagged, or for the example above
        // "BackgroundData||check||Foo&&150000000||".
        str = "BackgroundData||" + grade + str + "||";
        return str;
    }

    /**
     * Pairs an app label with its background byte total as a decimal string.
     */
    public static class Apps_Background_data {
        private String mProcessName;
        private String mAppBackgroundData;

        public Apps_Background_data(String mProcessName, String mAppBackgroundData){
            this.mProcessName = mProcessName;
            this.mAppBackgroundData = mAppBackgroundData;
        }

        public String getProcessName()  {
            return mProcessName;
        }

        public String getBackgroundData()    {
            return mAppBackgroundData;
        }
    }

    /**
     * Strips any KB, MB or GB suffix and compares the numbers as floats in reverse, so larger
     * usage sorts first. A missing value counts as "0". A non-numeric value throws
     * NumberFormatException, which inside the scan loop ends the run with NA.
     */
    private static Comparator<GDBundle> CompareSizesByValue = new Comparator<GDBundle>() {
        @Override
        public int compare(GDBundle lhs, GDBundle rhs) {
            String str1 = lhs.getString("BG_DATA_USAGE", "0");
            String str2 = rhs.getString("BG_DATA_USAGE", "0");
            if(str1.contains("KB")){
                str1 = str1.replace("KB","");
            }
            if(str1.contains("MB")){
                str1 = str1.replace("MB","");
            }
            if(str1.contains("GB")){
                str1 = str1.replace("GB","");
            }
            if(str2.contains("KB")){
                str2 = str2.replace("KB","");
            }
            if(str2.contains("MB")){
                str2 = str2.replace("MB","");
            }
            if(str2.contains("GB")){
                str2 = str2.replace("GB","");
            }
            float mstr1 = Float.parseFloat(str1);
            float mstr2 =  Float.parseFloat(str2);
            return Float.compare(mstr2,mstr1);

        }
    };

    @Override
    public void handleGdException(GDBundle param) {
        setGdResult(ResultType.NA,0,"");
        return;
    }

    @Override
    protected void setGdResult(ResultType rst, GDBundle result, int resultID) {
        // Whatever rst is, this records NA with count 0 and an empty list.
        setGdResult(ResultType.NA, 0, "");
        return;
    }

    /**
     * Stores the flagged-app count and the "name/total/null|" list in the result text under the
     * "AE" category.
     */
    private void setGdResult(ResultType result, int count, String list)    {
        GdResultTxt resultTxt = new GdResultTxt("AE", "BackgroundData",Utils.getResultString(result));
        resultTxt.addValue("BackgroundData_Cnt", count);
        resultTxt.addValue("BackgroundData_List", list);
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "",resultTxt));
    }
}
