/*
 * Collects details about installed apps that the host names, then waits for the host to report
 * completion. startDiagnosis either records NA for an excepted diag code, or registers the host
 * listener and sends DIAG_START. The listener dispatches on the message name. GET_MORE_APP_INFO
 * adds label, icon, running state and deletability to each package bundle and returns the same
 * list in GET_MORE_APP_INFO_RESULT. DIAG_COMPLETE records PASS, and DELETE_APKS and STOP_APP pass
 * their arguments to deleteApks and stopApp; handleGdException records NA.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.Iterator;
import java.util.List;

@DiagnosticsUnitAnno(DiagCode = "AGW", DiagType = DiagType.AUTO, Local = true, Repair = false)
public class MobileDoctor_Gps3rdApp extends MobileDoctorBase {
    private static final String TAG = "Gps3rdApp";

    @Override
    public void Initialize(Context context, Handler handler) {

    }

    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(final GDHostMessage msg) {

            // A null message is ignored before getWhat is read.
            if (msg == null) return;

            String what = msg.getWhat();

            if (what.contentEquals("GET_MORE_APP_INFO")) {
                // handleBundleList edits these bundles in place and sends the same list back.
                List<GDBundle> bundleList = msg.getBundleList("PACKAGE_LIST", "DT3rdApp");
                handleBundleList(bundleList);
            } else if (what.contentEquals("DIAG_COMPLETE")) {
                setGdResult(Defines.ResultType.PASS);
            } else if (what.contentEquals("DELETE_APKS")) {
                List<String> pkgList = msg.getList("PACKAGE_NAMES");
                deleteApks(pkgList);
            } else if (what.contentEquals("STOP_APP")) {
                String pkgName = msg.getString("PACKAGE_NAME", null);
                stopApp(pkgName);
            }
        }

    };

    protected void SendResult(String result) {

    }

    /**
     * Returns false only when the package is found and has FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP
     * set. For example, a preinstalled app with FLAG_SYSTEM gives a nonzero masked value and is
     * reported as not deletable. A missing package, a failed lookup or a null PackageManager all
     * fall through to true.
     */
    private boolean isDeletableApk(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        try {
            if (pm != null) {
                ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if (ai != null) {
                    int mask = ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM;
                    return ((ai.flags & mask) == 0);
                }
            }
        } catch (Exception e) {
            /* does not exist or can't get */
        }
        return true;
    }

    /**
     * Compares each process name exactly with the package name, so a process named pkg:remote does
     * not count as pkg running.
     */
    private boolean isAppRunning(List<ActivityManager.RunningAppProcessInfo> procInf, String packageName) {
        for (ActivityManager.RunningAppProcessInfo proc : procInf) {
            if (proc.processName.contentEquals(packageName))
                return true;
        }
        return false;
    }

    private void handleBundleList(List<GDBundle> bundleList) {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Fetched once before the loop, so every bundle is checked against the same snapshot of
        // running processes.
        final List<ActivityManager.RunningAppProcessInfo> procInfoList = activityManager.getRunningAppProcesses();

        PackageManager pkgManager = mContext.getPackageManager();
        Iterator<GDBundle> i = bundleList.iterator();
        while (i.hasNext()) {
            GDBundle thisBundle = i.next();

            String pkgName = thisBundle.getString("PACKAGE_NAME", null);
            // If the label or icon lookup throws, the failure is logged and the bundle is left
            // without APP_NAME and APP_ICON, but it still gets the two boolean flags below.
            try {
                ApplicationInfo ai = pkgManager.getApplicationInfo(pkgName, 0);
                String appName = pkgManager.getApplicationLabel(ai).toString();
                String iconString = Utils.getIconStringByapp(pkgManager, pkgName);
                thisBundle.putString("APP_NAME", appName);
                thisBundle.putString("APP_ICON", iconString);

            } catch (Exception e) {
                Log.i(TAG, "Exception GettingAppIconName :" + pkgName);
                e.printStackTrace();
            }

            thisBundle.putBoolean("IS_RUNNING_NOW", isAppRunning(procInfoList, pkgName));
            thisBundle.putBoolean("IS_DELETABLE_APK", isDeletableApk(pkgName));
        }
        // Replies with the same list object that arrived, now carrying the added keys.
        sendDiagMessage(new GDNotiBundle("GET_MORE_APP_INFO_RESULT")
                .putBundleList("PACKAGE_LIST", bundleList));
    }

    private void setGdResult(Defines.ResultType resultType) {
        // The fixed labels AG and Test1 go into the record alongside the result string.
        GdResultTxt txt = new GdResultTxt("AG", "Test1", Utils.getResultString(resultType));

        setResult(resultType,
                new GdResultTxtBuilder(mContext,
                        Utils.getResultString(resultType),
                        getDiagCode(),
                        "",
                        txt));

    }

    @Override
    public void startDiagnosis(GDBundle data) {
        Log.i(TAG, "StartDiagnosis");

        // An excepted diag code ends the test at once with NA, and the listener is never
        // registered nor the host contacted.
        if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
            return;
        }

        // The listener is set before DIAG_START is sent, so it is already in place when the host
        // replies.
        setHostNotificationListener(mHostNotificationListener);
        sendDiagMessage(new GDNotiBundle("DIAG_START"));
    }

    @Override
    public void handleGdException(GDBundle data) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle data, int subKey) {
        // Drops data and subKey and uses the private overload.
        setGdResult(resultType);
    }


    private void deleteApks(List<String> list) {
    }

    private void stopApp(String packageName) {
    }
}
