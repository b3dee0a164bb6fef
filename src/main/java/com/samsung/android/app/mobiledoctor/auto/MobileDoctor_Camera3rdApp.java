/*
 * Runs an automatic diagnostic step that mostly reacts to the host. startDiagnosis does one of two
 * things: it records NA for an excepted test, or it registers the listener and sends DIAG_START.
 * After that, host events drive the unit. GET_MORE_APP_INFO has handleBundleList add each
 * package's label, icon string, running state and deletability, then send the list back.
 * DIAG_COMPLETE records PASS. Every result, including the NA from handleGdException and the
 * base-class three-argument override, is built by the one-argument setGdResult.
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

@DiagnosticsUnitAnno(DiagCode = "ZL5", DiagType = DiagType.AUTO, Local = true)
public class MobileDoctor_Camera3rdApp extends MobileDoctorBase {
    private static final String TAG = "Camera3rdApp";

    /**
     * Dispatches host messages by event name once startDiagnosis has registered it. A null message
     * or an unmatched name is ignored.
     */
    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage msg) {
            if (msg != null) {
                String eventName = msg.getWhat();
                if (eventName.contentEquals("GET_MORE_APP_INFO")) {
                    // The bundles in this list are filled in place by handleBundleList, and the
                    // same list object is sent back to the host.
                    List<GDBundle> packageList = msg.getBundleList("PACKAGE_LIST", "DT3rdApp");
                    handleBundleList(packageList);
                } else if (eventName.contentEquals("DIAG_COMPLETE")) {
                    // Within this listener, only DIAG_COMPLETE produces a PASS result.
                    setGdResult(Defines.ResultType.PASS);
                } else if (eventName.contentEquals("DELETE_APKS")) {
                    List<String> packageNameList = msg.getList("PACKAGE_NAMES");
                    deleteApks(packageNameList);
                } else if (eventName.contentEquals("STOP_APP")) {
                    String packageName = msg.getString("PACKAGE_NAME", null);
                    stopApp(packageName);
                }
            }
        }
    };

    /**
     * Starts from true, so the answer stays true in three cases: no package manager, the lookup
     * throws (for example, the package is not installed), or no info is returned. For an installed
     * app with FLAG_SYSTEM set, the masked value is nonzero and the result is false. A plain user
     * app has neither flag, so the mask gives 0 and the result is true.
     */
    private boolean isDeletableApk(String packageName) {
        boolean isDeletable = true;

        PackageManager packageManager = mContext.getPackageManager();
        if (packageManager != null) {
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    // System apps and updated system apps are not deletable
                    isDeletable = (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0;
                }
            } catch (Exception e) {
            }
        }

        return isDeletable;
    }

    /**
     * Matches a process name exactly against the package name and stops at the first hit. An empty
     * list gives false, and a process named with a suffix after the package name does not match.
     */
    private boolean isAppRunning(List<ActivityManager.RunningAppProcessInfo> processInfos, String packageName) {
        boolean isRunning = false;

        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.processName.contentEquals(packageName)) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }

    private void handleBundleList(List<GDBundle> packageList) {
        // The running-process snapshot is taken once before the loop, so every package is checked
        // against the same list.
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcessList = activityManager.getRunningAppProcesses();

        PackageManager packageManager = mContext.getPackageManager();

        for (GDBundle bundle : packageList) {
            String packageName = bundle.getString("PACKAGE_NAME", null);

            // If the lookup or the label fails, APP_NAME and APP_ICON are simply left out of that
            // bundle, and the loop carries on with the next package.
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);

                String applicationName = packageManager.getApplicationLabel(applicationInfo).toString();
                String iconString = Utils.getIconStringByapp(packageManager, packageName);

                bundle.putString("APP_NAME", applicationName);
                bundle.putString("APP_ICON", iconString);
            } catch (Exception e) {
            }

            // These two flags are set outside the try block, so they are added even when the
            // lookup failed. A package that is not installed gets IS_DELETABLE_APK true because
            // isDeletableApk defaults to true.
            bundle.putBoolean("IS_RUNNING_NOW", isAppRunning(runningProcessList, packageName));
            bundle.putBoolean("IS_DELETABLE_APK", isDeletableApk(packageName));
        }

        sendDiagMessage(new GDNotiBundle("GET_MORE_APP_INFO_RESULT")
                .putBundleList("PACKAGE_LIST", packageList));
    }

    private void setGdResult(Defines.ResultType resultType) {
        // The result text uses fixed labels, and the same result string is passed again as the
        // builder's display text.
        GdResultTxt resultTxt = new GdResultTxt("ZL", "Test1", Utils.getResultString(resultType));

        String txt = Utils.getResultString(resultType);
        setResult(resultType, new GdResultTxtBuilder(mContext, txt, getDiagCode(), "", resultTxt));
    }

    @Override
    public void startDiagnosis(final GDBundle controlInBundle) {
        Log.i(TAG, "StartDiagnosis");
        // An excepted test records NA and returns before the listener is registered, so DIAG_START
        // is never sent.
        if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
            return;
        }

        // The listener is registered before DIAG_START goes out, so host replies to that message
        // can be dispatched.
        setHostNotificationListener(mHostNotificationListener);
        sendDiagMessage(new GDNotiBundle("DIAG_START"));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // Diagnostics was not terminated normally
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Drops extra and optionCode, so every base-class result request uses the same result text as
     * the other paths.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle extra, int optionCode) {
        setGdResult(resultType);
    }

    @Override
    public void Initialize(Context context, Handler guiHandler) {

    }

    protected void SendResult(String result) {

    }

    private void deleteApks(List<String> packageNameList) {
    }

    private void stopApp(String packageName) {
    }
}
