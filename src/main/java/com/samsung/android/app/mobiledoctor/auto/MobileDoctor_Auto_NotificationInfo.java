/*
 * Reads toast records from a block-history file and answers host requests for app names and icons.
 * startDiagnosis sets NA for an excepted test and NS for the global target. Otherwise
 * getTostMessage parses the file into TOAST_INFO bundles carrying time, app label, message and
 * icon, and sends them as TOAST_APP. The listener registered in Initialize handles later host
 * messages: GET_APP_INFO is answered through makeNotiInfoList, and READY_FOR_RESULT sets PASS, so
 * the normal path only passes once that message arrives. Initialize must run first because it sets
 * the PackageManager that both parsing paths use.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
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

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@DiagnosticsUnitAnno(DiagCode="AN1", DiagType= DiagType.AUTO, Repair=false)
public class MobileDoctor_Auto_NotificationInfo extends MobileDoctorBase {

    private static String TAG = "MobileDoctor_Auto_NotificationInfo";
    private final String blockhistory = "/data/log/err/mobiledata_blockhistory.dat";
    /**
     * Filled by getTostMessage and never cleared in this class, so a later parse adds to the
     * entries already gathered.
     */
    List<GDBundle> toastAppList = new ArrayList<>();

    private PackageManager mPackageManager;
    private ActivityManager mActivityManager;

    private final String LOG_TOAST_Keyword1 = "Toast";
    private final String LOG_TOAST_Keyword2 = "HANDLE SHOW";
    private final String LOG_TOAST_Keyword3 = "packageName";

    private List<String> _toastShowedPIDList = new ArrayList<>();
    private List<GDBundle> mRespAppList = null;

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        mActivityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Registering here lets GET_APP_INFO and READY_FOR_RESULT be handled after startDiagnosis
        // has returned.
        setHostNotificationListener(mHostNotificationListener);
    }

    @Override
    public void startDiagnosis(GDBundle obj) {
        Log.i(TAG, "startDiagnosis");

        if(isExceptedTest(getDiagCode())){
            setGdResult(Defines.ResultType.NA);
        }
        else if(GdPreferences.get(mContext,"TARGET_GLOBAL", "false").contentEquals("true")){
            setGdResult(Defines.ResultType.NS);
        }
        else {
            // No result is set on this path; it is set when the host sends READY_FOR_RESULT.
            getTostMessage();
        }
    }

    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage msg) {
            // A null message is ignored.
            if (msg == null) return;

            String what = msg.getWhat();

            if(what.contentEquals("GET_APP_INFO")){
                Log.i(TAG, "GET_APP_INFO");

                List<GDBundle> list = msg.getBundleList("PACKAGE_NAME_LIST", "RequestApp");

                // The bundles from the host are enriched in place and sent back as
                // GET_MORE_APP_INFO_RESULT.
                makeNotiInfoList(list);
            }
            else if(what.contentEquals("READY_FOR_RESULT")) {
                setGdResult(Defines.ResultType.PASS);
            }
        }
    };

    private void sendNotiResut(){
        // Nothing is sent while mRespAppList is null.
        if (null != mRespAppList){
            GDNotiBundle bundle = new GDNotiBundle("NOTI_INFO_LIST");
            bundle.putBundleList("PACKAGE_LIST", mRespAppList);
            bundle.putList("TOAST_RESULT_LIST", _toastShowedPIDList);
            sendDiagMessage(bundle);
        }
    }



    private void getToastHistory(){
        String toastViewRootLogcat = "";
        try{
            Log.i(TAG, "Logcat start");
            // If this call fails, the empty string is still passed on below.
            toastViewRootLogcat = MobileDoctor_Auto_TouchDelay.getViewRootImplLogcat();
            Log.i(TAG, "result : "+toastViewRootLogcat);
        }catch(Exception e){
            e.printStackTrace();
        }
        Log.i(TAG, "Logcat end");
        checkToastShowed(toastViewRootLogcat);
    }

    private void getTostMessage(){
        // A missing or unreadable file drops to the catch, which still sends TOAST_APP with the
        // current list, so the host gets a reply either way.
        try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(blockhistory)))) {

            String temp;
            Log.i(TAG, "update_GCT");

            while((temp = br.readLine())!=null){
                Log.i(TAG, "[temp] : "+temp);
                // Single quotes delimit the message: "10:00 com.example.app 'Blocked' x" splits
                // into "10:00 com.example.app ", "Blocked" and " x". Java's split drops trailing
                // empty strings, so a line ending right at the closing quote gives only two parts
                // and is joined with the next line.
                String[] items = temp.split("'");
                Log.i(TAG, "items.length: "+items.length);

                // A record may be split over several lines; keep joining until the quoted message is complete
                while(items.length<3){
                    Log.i(TAG, "WHILE ");
                    String next = br.readLine();
                    if(next == null){
                        break;
                    }
                    temp += next;
                    Log.i(TAG, "[temp1] : "+temp);
                    items = temp.split("'");
                    Log.i(TAG, "[items1] : "+items);
                }
                // Input ended inside an unfinished record, so parsing stops and what was gathered
                // so far is sent.
                if(items.length<3){
                    break;
                }
                temp.trim();

                String message = items[1];
                // Splitting on a space or tab makes the first token the time and the second the
                // package name, e.g. "10:00" and "com.example.app" in the example above.
                String[] packageInfo = items[0].split(" |\t");

                if(packageInfo.length >1) {
                    try {
                        Log.i(TAG, "add items  : " +packageInfo[0] +"," + packageInfo[1] + "," + message);

                        // This app's own entries are left out.
                        if(!packageInfo[1].contains("com.samsung.android.app.mobiledoctor")){
                            // An unknown package throws here, and the catch skips that record.
                            ApplicationInfo appInfo = mPackageManager.getApplicationInfo(packageInfo[1], 0);
                            String label = mPackageManager.getApplicationLabel(appInfo).toString();
                            String icon = Utils.getIconStringByapp(mPackageManager, packageInfo[1]);

                            GDBundle bundle = new GDBundle("TOAST_INFO");
                            bundle.putString("TIME", packageInfo[0]);
                            // PACKAGE_NAME carries the app label, not the package name.
                            bundle.putString("PACKAGE_NAME", label);
                            bundle.putString("TOAST_MSG", message);
                            bundle.putString("ICON", icon);

                            toastAppList.add(bundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.i(TAG, "_toastShowedPIDList : " + _toastShowedPIDList);
            sendDiagMessage(new GDNotiBundle("TOAST_APP").putBundleList("TOAST_INFO_LIST", toastAppList));

        } catch (Exception e) {
            e.printStackTrace();
            sendDiagMessage(new GDNotiBundle("TOAST_APP").putBundleList("TOAST_INFO_LIST", toastAppList));
        }
    }

    private void checkToastShowed(String tempLog){
        // Parses the file again, which sends TOAST_APP again, before the PID list goes out as
        // TOAST_INFO.
        getTostMessage();

        if(_toastShowedPIDList != null){
            GDNotiBundle bundle = new GDNotiBundle("TOAST_INFO");
            bundle.putList("TOAST_INFO_LIST" ,_toastShowedPIDList);
            sendDiagMessage(bundle);
        }
    }

    private void setGdResult(Defines.ResultType result) {
        // Builds the result text under "CC"/"NotiInfo" for the given result type.
        GdResultTxt gdResultTxt = new GdResultTxt("CC","NotiInfo",Utils.getResultString(result));
        GdResultTxtBuilder txtBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", gdResultTxt);
        setResult(result, txtBuilder);
    }

    @Override
    public void handleGdException(GDBundle obj) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle obj, int version){
        setGdResult(result);
    }

    protected void SendResult(String result) {

    }

    /**
     * Adds APP_NAME and APP_ICON to each host bundle in place and sends the same list back. A
     * package that cannot be resolved keeps its bundle without those keys. A null list returns
     * without sending any reply.
     */
    private void makeNotiInfoList(List<GDBundle> respPackageList) {

        Log.i(TAG, "makeNotiInfoList" + respPackageList);
        if (respPackageList == null) return;

        for (GDBundle app : respPackageList) {
            // A missing name defaults to "", whose lookup throws, leaving that bundle unchanged.
            String id = app.getString("PACKAGE_NAME", "");
            try {
                ApplicationInfo appInfo = mPackageManager.getApplicationInfo(id, 0);

                String label = mPackageManager.getApplicationLabel(appInfo).toString();
                String icon = Utils.getIconStringByapp(mPackageManager, id);

                app.putString("APP_NAME", label);
                app.putString("APP_ICON", icon);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        sendDiagMessage(new GDNotiBundle("GET_MORE_APP_INFO_RESULT").putBundleList("PACKAGE_LIST", respPackageList));
    }
}
