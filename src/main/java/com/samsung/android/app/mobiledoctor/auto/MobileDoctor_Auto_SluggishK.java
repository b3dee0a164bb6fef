/*
 * Runs the automatic AE9 diagnostic using the same message flow as AE2, with two differences.
 * First, an OQC, non-Korea process gets NS before anything else happens. Second, START carries a
 * TYPE flag that tells the host whether /proc/kperfmon exists on the device. After START, the host
 * may ask for app labels and icons with GET_MORE_APP_INFO; the listener adds them to both lists
 * and sends them back. COMPLETE records PASS. Results are written under the same "AE"/"Sluggish"
 * name that AE2 uses.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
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

import java.io.File;
import java.util.List;

@DiagnosticsUnitAnno(DiagCode = "AE9", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_SluggishK extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_SluggishK";
    /**
     * This is the kernel proc entry whose presence getTouchDelayFileType checks; its contents are
     * never read here.
     */
    public static final String PROC_TOUCH_DELAY_FILE_PATH = "/proc/kperfmon";

    public void Initialize( Context context, Handler handler ) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "StartDiagnosis()");

        // The defaults let the test run when nothing is stored. For example, PROC_TYPE "OQC" with
        // TARGET_KOREA "false" gives NS, while "OQC" with "true" continues. Because contains is
        // used, any PROC_TYPE that includes "OQC" counts.
        String proctype = GdPreferences.get(mContext, "PROC_TYPE", "IQC");
        String targetKorea = GdPreferences.get(mContext, "TARGET_KOREA", "true");
        if (proctype.contains("OQC") && targetKorea.contentEquals("false")) {
            setGdResult(ResultType.NS);
            return;
        }

        // This check runs after the OQC gate, so a skipped OQC test reports NS even if it is also
        // excepted.
        if (isExceptedTest(getDiagCode()) == false) {
            /* register host message listener */
            setHostNotificationListener(mHostNotificationListener);
            // TYPE is either 0 or 2, as returned by getTouchDelayFileType.
            sendDiagMessage(new GDNotiBundle("START").putInt("TYPE", getTouchDelayFileType()));
        } else {
            setGdResult(ResultType.NA);
        }
    }

    /**
     * Returns 2 if the file exists and 0 otherwise. An exception from the existence check, such as
     * a SecurityException, is printed and also gives 0. The method is static, so it can be called
     * without an instance, and it logs the value it returns.
     */
    public static int getTouchDelayFileType() {
        int isSupport = 0; // 2 : /proc/kperfmon exists
        try {
            File f = new File(PROC_TOUCH_DELAY_FILE_PATH);
            if (f.exists()) {
                isSupport = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isSupport : " + isSupport);
        return isSupport;
    }

    /**
     * Uses the "AE"/"Sluggish" category and name, identical to AE2, so the two are told apart only
     * by getDiagCode.
     */
    private void setGdResult(ResultType result) {
        GdResultTxt resultTxt = new GdResultTxt("AE", "Sluggish", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle bundle, int customResult) {
        // bundle and customResult are ignored; only the result type is recorded.
        setGdResult(result);
    }

    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage msg) {
            // Null messages and any what other than the two handled below cause no action.
            if (msg != null) {
                String what = msg.getWhat();
                if (what.contentEquals("GET_MORE_APP_INFO")) {
                    Log.i(TAG, "get : GET_MORE_APP_INFO");
                    List<GDBundle> appList = msg.getBundleList("PACKAGE_LIST1", "DTApp");
                    List<GDBundle> eventList = msg.getBundleList("PACKAGE_LIST2", "DTApp");

                    PackageManager pm = mContext.getPackageManager();
                    for (GDBundle app : appList) {
                        String pkgName = app.getString("PACKAGE_NAME", null);
                        try {
                            // A failed lookup prints the stack trace and leaves that entry without
                            // name and icon, and the loop goes on to the next package.
                            ApplicationInfo appinfo = pm.getApplicationInfo(pkgName, 0);
                            String appName = pm.getApplicationLabel(appinfo).toString();
                            String appIconStr = Utils.getIconStringByapp(pm, pkgName);
                            app.putString("APP_NAME", appName);
                            app.putString("APP_ICON", appIconStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The second list is filled in the same way as the first.
                    for (GDBundle app : eventList) {
                        String pkgName = app.getString("PACKAGE_NAME", null);
                        try {
                            ApplicationInfo appinfo = pm.getApplicationInfo(pkgName, 0);
                            String appName = pm.getApplicationLabel(appinfo).toString();
                            String appIconStr = Utils.getIconStringByapp(pm, pkgName);
                            app.putString("APP_NAME", appName);
                            app.putString("APP_ICON", appIconStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Log.i(TAG, "send : GET_MORE_APP_INFO_RESULT");
                    // The first list is returned under PACKAGE_LIST, not PACKAGE_LIST1, and the
                    // second under PACKAGE_LIST2.
                    sendDiagMessage(new GDNotiBundle("GET_MORE_APP_INFO_RESULT").putBundleList("PACKAGE_LIST", appList).putBundleList("PACKAGE_LIST2", eventList));
                } else if (what.contentEquals("COMPLETE")) {
                    Log.i(TAG, "send result : PASS");
                    setGdResult(ResultType.PASS);
                }
            }
        }
    };
}
