/*
 * Runs the automatic AE2 diagnostic as an exchange of messages with the host. If the test is not
 * excepted, startDiagnosis registers a listener and sends START. If it is excepted, it records NA
 * at once. While the diagnostic runs, the host can send GET_MORE_APP_INFO. The listener then adds
 * each package's label and icon string to both received bundle lists and returns them in
 * GET_MORE_APP_INFO_RESULT. A COMPLETE message records PASS. Every outcome, including the
 * exception hook, goes through the private setGdResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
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

import java.util.List;

@DiagnosticsUnitAnno(DiagCode = "AE2", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Sluggish extends MobileDoctorBase {

    private static String TAG = "MobileDoctor_Auto_Sluggish";
    
    /**
     * Only the context is kept and the handler is ignored. setGdResult and the listener's
     * PackageManager lookup both dereference mContext, so this must run before startDiagnosis.
     */
    public void Initialize( Context context, Handler handler ) {
        mContext = context;
    }
    
    protected void SendResult(String testResult) {
    }
    

    @Override
    public void startDiagnosis(GDBundle bundle) {

        Log.i(TAG, "StartDiagnosis()");

        // An excepted test never contacts the host and ends immediately with NA.
        if (isExceptedTest(getDiagCode()) == false) {
            /* register host message listener */
            setHostNotificationListener(mHostNotificationListener);
            sendDiagMessage(new GDNotiBundle("START"));
        } else {
            setGdResult(ResultType.NA);
        }
    }

    private void setGdResult(ResultType result) {
        // The same result string from Utils is used twice: once in the "AE"/"Sluggish" result text
        // and once as the builder's own result string, next to the diagnostic code and an empty
        // string.
        GdResultTxt resultTxt = new GdResultTxt("AE", "Sluggish", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle bundle, int customResult) {
        setGdResult(result);
    }

    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage msg) {
            // Null messages are ignored, and so is any message whose what is neither
            // GET_MORE_APP_INFO nor COMPLETE.
            if (msg != null) {
                String what = msg.getWhat();
                if (what.contentEquals("GET_MORE_APP_INFO")) {
                    // Both lists come from the host under PACKAGE_LIST1 and PACKAGE_LIST2. Their
                    // entries are filled in place and then sent back unchanged in order.
                    List<GDBundle> appList = msg.getBundleList("PACKAGE_LIST1", "DTApp");
                    List<GDBundle> eventList = msg.getBundleList("PACKAGE_LIST2", "DTApp");

                    PackageManager pm = mContext.getPackageManager();
                    for (GDBundle app : appList) {
                        String pkgName = app.getString("PACKAGE_NAME", null);
                        try {
                            // Any exception during lookup, such as a package that is not
                            // installed, skips only that entry and leaves it without APP_NAME and
                            // APP_ICON.
                            ApplicationInfo appinfo = pm.getApplicationInfo(pkgName, 0);
                            String appName = pm.getApplicationLabel(appinfo).toString();
                            String appIconStr = Utils.getIconStringByapp(pm, pkgName);
                            app.putString("APP_NAME", appName);
                            app.putString("APP_ICON", appIconStr);
                        } catch (Exception e) {
                            // packages that can't be resolved are left without name and icon
                        }
                    }

                    // The second list gets the same per-package enrichment as the first.
                    for (GDBundle app : eventList) {
                        String pkgName = app.getString("PACKAGE_NAME", null);
                        try {
                            ApplicationInfo appinfo = pm.getApplicationInfo(pkgName, 0);
                            String appName = pm.getApplicationLabel(appinfo).toString();
                            String appIconStr = Utils.getIconStringByapp(pm, pkgName);
                            app.putString("APP_NAME", appName);
                            app.putString("APP_ICON", appIconStr);
                        } catch (Exception e) {
                            // packages that can't be resolved are left without name and icon
                        }
                    }

                    // The first list goes back under PACKAGE_LIST rather than PACKAGE_LIST1, while
                    // the second keeps PACKAGE_LIST2. The host must read these reply keys.
                    sendDiagMessage(new GDNotiBundle("GET_MORE_APP_INFO_RESULT").putBundleList("PACKAGE_LIST", appList).putBundleList("PACKAGE_LIST2", eventList));
                } else if (what.contentEquals("COMPLETE")) {
                    // COMPLETE is the only route to PASS, and this listener never reports CHECK or
                    // FAIL.
                    setGdResult(ResultType.PASS);
                }
            }
        }
    };
}
