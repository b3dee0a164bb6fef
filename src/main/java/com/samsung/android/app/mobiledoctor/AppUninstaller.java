/*
 * Removes this tool's own packages from the device and reports which non-system apps are
 * installed. uninstallApp first asks the shared DeviceStateManager, given once through the static
 * setter, to restore what it changed, then reads a preference that can skip removal. Otherwise
 * uninstallApps turns off debugging settings (outside repair mode) and calls the hidden
 * package-deletion method through reflection for three fixed packages. getInstalledAppList works
 * on its own and builds a text list of apps.
 */
package com.samsung.android.app.mobiledoctor;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class AppUninstaller {
    private static final String TAG = "GDUninstaller";
    /**
     * Static, so every instance shares the one manager; it stays null until setDeviceStateManager
     * is called, and until then rollbackStatus does nothing.
     */
    private static DeviceStateManager mDeviceStateManager;
    /**
     * Passed as the flags argument of each deletePackage call.
     */
    public static final int DELETE_ALL_USERS = 2;

    private Context mContext;
    /**
     * Set by the first uninstallApps call that gets a non-empty array and never cleared, so an
     * instance removes packages at most once.
     */
    private boolean mIsUninstallingApp;

    public AppUninstaller(Context context) {
        this.mContext = context;
        this.mIsUninstallingApp = false;
    }

    public static void setDeviceStateManager(DeviceStateManager deviceStateManager) {
        mDeviceStateManager = deviceStateManager;
    }

    public void rollbackStatus() {
        Log.i(TAG, "rollbackStatus");
        // restoreState ignores repeat calls, so only the first call that reaches it restores
        // anything.
        if (mDeviceStateManager != null) {
            mDeviceStateManager.restoreState();
        }
    }

    private void disableDeveloperOptions() {
        Log.i(TAG, "disable developer options");
        // These two writes sit outside any try, so an exception here ends uninstallApps before any
        // package is removed and reaches the caller of uninstallApp.
        Settings.Secure.putInt(mContext.getContentResolver(), android.provider.Settings.Secure.ADB_ENABLED, 0);
        Settings.Secure.putInt(mContext.getContentResolver(),
                "development_settings_enabled", 0);

        try {
            // Disabling the developer settings screen is best effort; any failure is swallowed,
            // and DONT_KILL_APP leaves the settings app running.
            ComponentName cn = new ComponentName("com.android.settings",
                    "com.android.settings.Settings$DevelopmentSettingsDashboardActivity");
            mContext.getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {

        }
    }

    private void uninstallApps(String[] packages) {
        if (packages == null || packages.length == 0) {
            Log.i(TAG, "uninstallApps() There is no package name.");
            return;
        }

        // Later calls return here, even if the first call's deletions failed.
        if (mIsUninstallingApp) {
            return;
        }
        mIsUninstallingApp = true;

        Log.i(TAG, "uninstallApps() called");

        // In repair mode the debugging settings are left as they are, but the packages are still
        // removed.
        if (Utils.isDeviceUserRepairMode(mContext)) {
            Log.i(TAG, "ignored to be disabled developer options : repair mode true");
        } else {
            disableDeveloperOptions();

        }

        try {
            Class[] paramTypes = new Class[3];
            paramTypes[0] = String.class;
            paramTypes[1] = IPackageDeleteObserver.class;
            paramTypes[2] = int.class;

            // PackageManager.deletePackage is hidden, so it is called through reflection
            Method method = mContext.getPackageManager().getClass().getMethod("deletePackage", paramTypes);
            method.setAccessible(true);

            for (int i = 0; i < packages.length; i++) {
                try {
                    // Each package gets a fresh observer whose callbacks only log, so this method
                    // neither waits for nor learns each deletion's outcome.
                    IPackageDeleteObserver pd = new IPackageDeleteObserver.Stub() {
                        @Override
                        public void packageDeleted(String packageName, int returnCode) throws RemoteException {
                            Log.i(TAG, "packageDeleted() packageName = " + packageName + ", returnCode " + returnCode);
                        }

                        public void packageDeleted(boolean succeeded) throws RemoteException {
                            Log.i(TAG, "packageDeleted() succeeded" + succeeded);
                        }
                    };

                    // A failure for one package is printed and the loop goes on to the next.
                    method.invoke(mContext.getPackageManager(), packages[i], pd, DELETE_ALL_USERS);

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public void uninstallApp() {
        // State is restored before the skip check, so it happens even when removal is skipped.
        rollbackStatus();

        String skipString = "SKIP_UNINSTALL_APK";
        // A missing preference reads as "false"; only the exact string "true" skips removal.
        String value = GdPreferences.get(mContext, skipString, "false");

        // SKIP_UNINSTALL_APK : uninstallApp() skipped
        if (value.contentEquals("true")) {
            Log.i(TAG, "unInstallApp skipped");
            Toast.makeText(mContext, "unInstallApp skipped.", Toast.LENGTH_LONG).show();
        } else {
            Log.i(TAG, "unInstallApp !! executed");

            uninstallApps(new String[] { "com.samsung.android.app.mobiledoctor", "com.samsung.benchmarks",
                    "com.samsung.android.app.mobiledoctor.gdvpn" });

        }
    }

    /**
     * Builds one line per listed app as "Label(package, version)" ending in CRLF, e.g.
     * "Notes(com.example.notes, 2.1)\r\n"; returns an empty string when no app qualifies.
     */
    public String getInstalledAppList() {
        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> appinfos = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        String appList = "";

        for (ApplicationInfo appinfo : appinfos) {

            String pkg[] = pm.getPackagesForUid(appinfo.uid);
            // isTypeSystem decides from the uid and every package sharing it; only entries where
            // it returns false are listed.
            boolean check = Utils.isTypeSystem(appinfo.uid, pkg);

            // Excluded packages are skipped before anything else, including the end check below.
            if (Utils.checkExcluedDataCachePackage(appinfo.packageName)) {
                continue;
            }

            try {
                if (!check) {
                    ApplicationInfo app = null;
                    String packageName = null;
                    packageName = appinfo.packageName;
                    try {
                        app = pm.getApplicationInfo(packageName, 0);

                    } catch (PackageManager.NameNotFoundException exp) {
                        app = null;
                    }

                    // If the info lookup failed, the label becomes "(unknown)" and the line is
                    // still added when getPackageInfo succeeds.
                    String applicationName = String.valueOf(app != null ? pm.getApplicationLabel(app) : "(unknown)");
                    // getPackageInfo runs before the append, so if it throws NameNotFoundException
                    // nothing is added for this app.
                    appList += applicationName + "(" + packageName + ", "
                            + pm.getPackageInfo(packageName, 0).versionName + ")\r\n";
                }

                // The loop stops as soon as an entry's package name equals that of the list's last
                // entry.
                if (appinfo.packageName.equals(appinfos.get(appinfos.size() - 1).packageName)) {
                    break;

                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                continue;
            }
        }

        return appList;
    }
}
