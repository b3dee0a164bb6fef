/*
 * Drives a host-led check of third-party apps: startDiagnosis registers a listener and sends
 * DIAG_START, and from then on the host decides what happens. When the host sends a package list,
 * handleBundleList adds the app's label, icon, whether it runs now and whether it may be deleted
 * to each entry, and sends the same list back. The result is set to PASS only when the host sends
 * DIAG_COMPLETE, so the unit stays pending until then.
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

import java.util.List;

@DiagnosticsUnitAnno(DiagCode = "ZL1", DiagType = DiagType.AUTO, Local = true, Repair = false)
public class MobileDoctor_DisplayTouch3rdApp extends MobileDoctorBase {
    private static String TAG = "DisplayTouch3rdApp";

    /**
     * Dispatches on the message's what string. Messages with other names are ignored.
     */
    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage message) {
            if (message != null) {
                String what = message.getWhat();
                if (what.contentEquals("GET_MORE_APP_INFO")) {
                    // Each bundle in the list carries a PACKAGE_NAME entry and is filled in place.
                    List<GDBundle> bundles = message.getBundleList("PACKAGE_LIST", "DT3rdApp");
                    handleBundleList(bundles);
                } else if (what.contentEquals("DIAG_COMPLETE")) {
                    setGdResult(Defines.ResultType.PASS);
                } else if (what.contentEquals("DELETE_APKS")) {
                    List<String> packageNames = message.getList("PACKAGE_NAMES");
                    deleteApks(packageNames);
                } else if (what.contentEquals("STOP_APP")) {
                    String packageName = message.getString("PACKAGE_NAME", null);
                    stopApp(packageName);
                }
            }
        }
    };

    private void deleteApks(List<String> packageNames) {
    }

    private void stopApp(String packageName) {
    }

    /**
     * Returns false for system apps and updated system apps, and true otherwise. This includes the
     * case where the package lookup throws, for example for an unknown name.
     */
    private boolean isDeletableApk(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        if(pm != null){
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA);
                if(appInfo != null){
                    boolean b = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM)
                            | (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
                    return !b;
                }
            } catch (Exception e) {
            }

        }
        return true;
    }

    /**
     * Matches a process name exactly against the package name, so a process whose name differs
     * from its package name is not counted as running.
     */
    private boolean isAppRunning(List<ActivityManager.RunningAppProcessInfo> processInfoList, String packageName) {
        boolean isRunningNow = false;
        for (ActivityManager.RunningAppProcessInfo appProcess : processInfoList) {
            if (appProcess.processName.contentEquals(packageName)) {
                isRunningNow = true;
                break;
            }
        }
        return isRunningNow;
    }

    /**
     * Reads the running-process list once and checks every package against it. Entries keep their
     * original order, and the modified bundles are sent back under the same key.
     */
    private void handleBundleList(List<GDBundle> bundles) {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        PackageManager packageManager = mContext.getPackageManager();
        for (GDBundle bundle : bundles) {
            String packageName = bundle.getString("PACKAGE_NAME", null);
            try {
                // If the lookup or icon conversion fails, APP_NAME and APP_ICON are left out, but
                // the running and deletable flags below are still added.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                String appName = packageManager.getApplicationLabel(applicationInfo).toString();
                String icon = Utils.getIconStringByapp(packageManager, packageName);
                bundle.putString("APP_NAME", appName);
                bundle.putString("APP_ICON", icon);
            } catch (Exception e) {
                Log.i(TAG, "Exception GettingAppIconName :" + packageName);
                e.printStackTrace();
            }

            bundle.putBoolean("IS_RUNNING_NOW", isAppRunning(processInfoList, packageName));
            bundle.putBoolean("IS_DELETABLE_APK", isDeletableApk(packageName));
        }

        sendDiagMessage(new GDNotiBundle("GET_MORE_APP_INFO_RESULT").putBundleList("PACKAGE_LIST", bundles));
    }

    @Override
    public void Initialize(Context context, Handler uiHandler) {
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG,"StartDiagnosis");
        if(isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
            return;
        }

        // The listener must be registered before DIAG_START is sent, so that the host's replies
        // are received.
        setHostNotificationListener(mHostNotificationListener);
        sendDiagMessage(new GDNotiBundle("DIAG_START"));
    }

    protected void SendResult(String strDetail) {
    }

    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt resultTxt = new GdResultTxt("ZL","Test1", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The bundle and error code are ignored; everything is reported through the single-argument
     * form with the "ZL" result text.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int errorCode) {
        setGdResult(resultType);
    }
}
