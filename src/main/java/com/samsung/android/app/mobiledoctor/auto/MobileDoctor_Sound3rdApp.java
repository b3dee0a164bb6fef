/*
 * Gathers information about installed apps that the host asks about, and finishes when the host
 * says so. startDiagnosis records NA for an excepted diag code; otherwise it installs the host
 * listener and sends DIAG_START. Host messages are matched by name. GET_MORE_APP_INFO annotates
 * each package bundle with label, icon, running state and deletability and returns the list as
 * GET_MORE_APP_INFO_RESULT. DIAG_COMPLETE records PASS, and DELETE_APKS and STOP_APP hand their
 * arguments to deleteApks and stopApp; handleGdException records NA.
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

@DiagnosticsUnitAnno(DiagCode = "ZL3", DiagType = DiagType.AUTO, Local = true, Repair = false)
public class MobileDoctor_Sound3rdApp extends MobileDoctorBase {
    private static String TAG = "Sound3rdApp";

    @Override
    public void Initialize(Context context, Handler handler) {

    }

    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(final GDHostMessage msg) {

            // A null message is dropped before its name is read.
            if (msg == null) return;

            String what = msg.getWhat();

            if (what.contentEquals("GET_MORE_APP_INFO")) {
                // The returned bundles are annotated in place by handleBundleList and sent back as
                // the same list.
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
     * A package whose flags include FLAG_UPDATED_SYSTEM_APP or FLAG_SYSTEM gives a nonzero masked
     * value and returns false, while a plain user-installed app gives 0 and returns true. Lookup
     * failures and a null PackageManager also give true.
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
     * The match is exact, so a process whose name adds a suffix to the package name is not
     * counted.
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
        // Read once, so all bundles in this request share one snapshot of running processes.
        final List<ActivityManager.RunningAppProcessInfo> procInfoList = activityManager.getRunningAppProcesses();

        PackageManager pkgManager = mContext.getPackageManager();
        Iterator<GDBundle> i = bundleList.iterator();
        while (i.hasNext()) {
            GDBundle thisBundle = i.next();

            String pkgName = thisBundle.getString("PACKAGE_NAME", null);
            // Lookup failures are swallowed without logging. The bundle then has no APP_NAME or
            // APP_ICON, but the flags below are still added.
            try {
                ApplicationInfo ai = pkgManager.getApplicationInfo(pkgName, 0);
                String appName = pkgManager.getApplicationLabel(ai).toString();
                String iconString = Utils.getIconStringByapp(pkgManager, pkgName);
                thisBundle.putString("APP_NAME", appName);
                thisBundle.putString("APP_ICON", iconString);

            } catch (Exception e) {
            }

            thisBundle.putBoolean("IS_RUNNING_NOW", isAppRunning(procInfoList, pkgName));
            thisBundle.putBoolean("IS_DELETABLE_APK", isDeletableApk(pkgName));
        }
        // The incoming list object is returned to the host with the new keys attached.
        sendDiagMessage(new GDNotiBundle("GET_MORE_APP_INFO_RESULT")
                .putBundleList("PACKAGE_LIST", bundleList));
    }

    private void setGdResult(Defines.ResultType resultType) {
        // Labels the record ZL and Test1 with the result string for this unit's diag code.
        GdResultTxt txt = new GdResultTxt("ZL", "Test1", Utils.getResultString(resultType));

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

        // For an excepted diag code the result is NA, and no listener is installed.
        if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
            return;
        }

        // Installing the listener first means it is ready before the host can answer DIAG_START.
        setHostNotificationListener(mHostNotificationListener);
        sendDiagMessage(new GDNotiBundle("DIAG_START"));
    }

    @Override
    public void handleGdException(GDBundle data) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle data, int subKey) {
        // Ignores data and subKey and forwards to the private overload.
        setGdResult(resultType);
    }


    private void deleteApks(List<String> list) {
    }

    private void stopApp(String packageName) {
    }

}
