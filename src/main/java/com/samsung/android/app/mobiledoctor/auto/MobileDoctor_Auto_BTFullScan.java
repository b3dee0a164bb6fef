/*
 * Runs a Bluetooth full scan check driven by the host: startDiagnosis registers a host listener
 * and sends the bluetooth_manager dumpsys output to the host. The host may then ask for app
 * details, and handleBundleList adds the label and encoded icon for each non-system package plus
 * the time since boot before sending the list back. The result is set only when the host sends
 * DIAG_COMPLETE: PASS or CHECK as reported, NS for any other or missing result.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;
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
import java.util.concurrent.TimeUnit;

@DiagnosticsUnitAnno(DiagCode = "AL4", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_BTFullScan extends MobileDoctorBase {
    private static String TAG = MobileDoctor_Auto_BTFullScan.class.getSimpleName();
    /**
     * Builds the same START_BT_FULL_SCAN request as startDiagnosis, capturing dumpsys output at
     * the moment it runs.
     */
    private Runnable mHelloRunnable = new Runnable() {
        @Override
        public void run() {
            MobileDoctor_Auto_BTFullScan.this.sendDiagMessage(new GDNotiBundle("START_BT_FULL_SCAN").putString("BT_DUMPSYS", Utils.shellCommand("dumpsys bluetooth_manager")));
        }
    };
    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage msg) {
            if (msg != null) {
                String what = msg.getWhat();
                if (what.contentEquals("DIAG_COMPLETE")) {
                    // RESULT defaults to NA when absent, so a reply without it ends as NS.
                    if (msg.getString("RESULT", "NA").contentEquals("PASS")) {
                        MobileDoctor_Auto_BTFullScan.this.setGdResult(Defines.ResultType.PASS);
                    } else if (msg.getString("RESULT", "NA").contentEquals("CHECK")) {
                        MobileDoctor_Auto_BTFullScan.this.setGdResult(Defines.ResultType.CHECK);
                    } else {
                        MobileDoctor_Auto_BTFullScan.this.setGdResult(Defines.ResultType.NS);
                    }
                } else if (what.contentEquals("GET_MORE_APP_INFO")) {
                    Log.i(MobileDoctor_Auto_BTFullScan.TAG, "GET_MORE_APP_INFO enter");
                    // The package list is filled in place and sent back whole, so the host gets
                    // every bundle it sent, enriched or not.
                    MobileDoctor_Auto_BTFullScan.this.handleBundleList(msg.getBundleList("PACKAGE_LIST", "BTFullScanApp"));
                }
            }
        }
    };

    @Override
    public void Initialize(Context context, Handler handler) {
        this.mContext = context;
    }

    /**
     * A bundle whose package cannot be looked up gets no name or icon, because the exception from
     * getApplicationInfo skips the rest of that iteration; if only the system-app check throws,
     * the package is treated as non-system and still gets its name and icon.
     */
    private void handleBundleList(List<GDBundle> bundleList) {
        PackageManager pm = this.mContext.getPackageManager();
        ApplicationInfo ai = null;
        Log.i(TAG, "handleBundleList bundleList.size() = " + bundleList.size());
        for (GDBundle bundle : bundleList) {
            String packageName = bundle.getString("PACKAGE_NAME", null);
            try {
                ai = pm.getApplicationInfo(packageName, 0);
                try {
                    String[] uidPackageNames = pm.getPackagesForUid(ai.uid);
                    boolean isSystemApp = Utils.isTypeSystem(ai.uid, uidPackageNames);
                    Log.i(TAG, "isSystemApp ai.uid = " + ai.uid);
                    Log.i(TAG, "isSystemApp isSystemApp = " + isSystemApp);
                    Log.i(TAG, "isSystemApp uidPackageNames = " + uidPackageNames);
                    // System apps are left without name and icon
                    if (isSystemApp) {
                        continue;
                    }
                } catch (Exception e) {
                    Log.i(TAG, "handleBundleList isSystemApp Exception = " + e);
                }
                String appName = pm.getApplicationLabel(ai).toString();
                String encodedIcon = Utils.getIconStringByapp(pm, packageName);
                Log.i(TAG, "handleBundleList appName = " + appName);
                bundle.putString("APP_NAME", appName);
                bundle.putString("APP_ICON", encodedIcon);
            } catch (Exception e2) {
                Log.i(TAG, "handleBundleList Exception = " + e2);
            }
        }
        // Time since boot, including deep sleep, formatted as days:hours:minutes:seconds.
        String mExtraData = formatInterval(SystemClock.elapsedRealtime());
        Log.i(TAG, "Elapsed Real Time - " + mExtraData);
        sendDiagMessage(new GDNotiBundle("GET_MORE_APP_INFO_RESULT").putBundleList("PACKAGE_LIST", bundleList).putString("ELASPSED_TIME_INFO", mExtraData));
    }

    @Override
    public void startDiagnosis(GDBundle param) {
        Log.i(TAG, "startDiagnosis");
        if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
            return;
        }
        // The listener is registered before the request goes out so a reply arriving right after
        // the send already has a receiver; excluded runs return NA before registering.
        setHostNotificationListener(this.mHostNotificationListener);
        sendDiagMessage(new GDNotiBundle("START_BT_FULL_SCAN").putString("BT_DUMPSYS", Utils.shellCommand("dumpsys bluetooth_manager")));
    }

    @Override
    public boolean onPreStart(GDBundle msg) {
        return false;
    }

    /**
     * Peels off whole days, then hours, minutes and seconds from what remains; e.g. 90061000 ms is
     * 1 day (86400000), leaving 3661000 for 1 hour, 61000 for 1 minute and 1000 for 1 second,
     * giving 001:01:01:01. Milliseconds are dropped, and more than 999 days widens the first
     * field.
     */
    private static String formatInterval(long l) {
        long days = TimeUnit.MILLISECONDS.toDays(l);
        long hours = TimeUnit.MILLISECONDS.toHours(l - TimeUnit.DAYS.toMillis(days));
        long minutes = TimeUnit.MILLISECONDS.toMinutes((l - TimeUnit.DAYS.toMillis(days)) - TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(((l - TimeUnit.DAYS.toMillis(days)) - TimeUnit.HOURS.toMillis(hours)) - TimeUnit.MINUTES.toMillis(minutes));
        return String.format("%03d:%02d:%02d:%02d", Long.valueOf(days), Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds));
    }

    private void setGdResult(Defines.ResultType result) {
        // The result text is tagged AL under the key BTFullScan and carries no extra values.
        GdResultTxt resultTxt = new GdResultTxt("AL", "BTFullScan", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(this.mContext, Utils.getResultString(result), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle msg) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle msg, int data) {
        setGdResult(result);
    }
}
