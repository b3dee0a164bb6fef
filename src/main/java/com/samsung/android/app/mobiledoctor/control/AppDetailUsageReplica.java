/*
 * Keeps one uid's battery-usage figures, copied from either of the two platform AppDetailUsage
 * types or from another replica, and lets later records for the same uid be added in with append.
 * Each constructor also resolves a display name for the uid through getDefaultPackageName, which
 * branches on mIsMaintenanceMode. toJSONObject and toString expose only a subset of the figures,
 * and the getters give the rest.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.sdhms.SemBatteryStats;
import com.samsung.android.sdhms.SemBatteryUsageStats;

import org.json.JSONObject;

import java.util.Locale;

public class AppDetailUsageReplica {
    private final String TAG = "AppDetailUsageReplica";

    /**
     * This is the key of the record: append adds a record only when its uid equals this one, and
     * the field is final, so a replica never changes identity.
     */
    private final int _uid;
    private double _powerUsage;
    private double _screenPowerUsage;
    private long _foregroundTime;
    private long _backgroundTime;

    private long _cpuTime;
    private long _wakelockTime;
    private long _mobileDataUsage;
    private long _wifiDataUsage;
    private int _wakeAlarmCount;
    private long _gpsTime;
    private long _audioTime;
    private long _mobileRadioActiveTime;
    public String _packageName;
    /**
     * Chooses between the Utils maintenance lookups and the plain PackageManager calls inside
     * getDefaultPackageName.
     */
    private boolean mIsMaintenanceMode;

    /**
     * Leaves every figure at zero, _packageName null and _uid at -1; append compares -1 with each
     * incoming uid, so it adds a record only if that record's uid is also -1.
     */
    public AppDetailUsageReplica() {
        _uid = -1;
    }

    /**
     * Copies all twelve figures one by one; the SemBatteryUsageStats constructor below does the
     * same through the same getter names.
     */
    public AppDetailUsageReplica(SemBatteryStats.AppDetailUsage usage, Context mContext, boolean isMaintenanceMode) {
        _uid = usage.getUid();
        _powerUsage = usage.getPowerUsage();
        _screenPowerUsage = usage.getScreenPowerUsage();
        _foregroundTime = usage.getForegroundTime();
        _backgroundTime = usage.getBackgroundTime();

        _cpuTime = usage.getCpuTime();
        _wakelockTime = usage.getWakelockTime();
        _mobileDataUsage = usage.getMobileDataUsage();
        _wifiDataUsage = usage.getWifiDataUsage();
        _wakeAlarmCount = usage.getWakeAlarmCount();
        _gpsTime = usage.getGpsTime();
        _audioTime = usage.getAudioTime();
        _mobileRadioActiveTime = usage.getMobileRadioActiveTime();
        // This must be assigned before the next line, because getDefaultPackageName reads it to
        // pick its lookup calls.
        mIsMaintenanceMode = isMaintenanceMode;
        _packageName = getDefaultPackageName(mContext, _uid);
    }

    public AppDetailUsageReplica(SemBatteryUsageStats.AppDetailUsage usage, Context mContext, boolean isMaintenanceMode) {
        _uid = usage.getUid();
        _powerUsage = usage.getPowerUsage();
        _screenPowerUsage = usage.getScreenPowerUsage();
        _foregroundTime = usage.getForegroundTime();
        _backgroundTime = usage.getBackgroundTime();

        _cpuTime = usage.getCpuTime();
        _wakelockTime = usage.getWakelockTime();
        _mobileDataUsage = usage.getMobileDataUsage();
        _wifiDataUsage = usage.getWifiDataUsage();
        _wakeAlarmCount = usage.getWakeAlarmCount();
        _gpsTime = usage.getGpsTime();
        _audioTime = usage.getAudioTime();
        _mobileRadioActiveTime = usage.getMobileRadioActiveTime();
        mIsMaintenanceMode = isMaintenanceMode;
        _packageName = getDefaultPackageName(mContext, _uid);
    }

    /**
     * Copies the figures of another replica but not its _packageName; the name is looked up again
     * with the given context and maintenance flag, so it can differ from the source's.
     */
    public AppDetailUsageReplica(AppDetailUsageReplica usage, Context mContext, boolean isMaintenanceMode) {
        _uid = usage.get_uid();
        _powerUsage = usage.get_powerUsage();
        _screenPowerUsage = usage.get_screenPowerUsage();
        _foregroundTime = usage.get_foregroundTime();
        _backgroundTime = usage.get_backgroundTime();
        _cpuTime = usage.get_cpuTime();
        _wakelockTime = usage.get_wakelockTime();
        _mobileDataUsage = usage.get_mobileDataUsage();
        _wifiDataUsage = usage.get_wifiDataUsage();
        _wakeAlarmCount = usage.get_wakeAlarmCount();
        _gpsTime = usage.get_gpsTime();
        _audioTime = usage.get_audioTime();
        _mobileRadioActiveTime = usage.get_mobileRadioActiveTime();
        mIsMaintenanceMode = isMaintenanceMode;
        _packageName = getDefaultPackageName(mContext, _uid);
    }

    /**
     * Resolves a uid to a name in stages: a fixed table of system uids, then "UID=<uid>", then a
     * package of that uid with an icon, the sole package when there is just one, or a shared-user
     * package with a resolvable label. For example, uid 1000 gives "AID_SYSTEM" and uid 10123 with
     * no packages gives "UID=10123". Any exception other than NameNotFoundException ends the
     * search, and the value reached so far is returned.
     */
    public String getDefaultPackageName(Context context, int uid) {
        String pkgNoUid = "";
        try {
            PackageManager pkgManager = context.getPackageManager();
            // This runs before the uid table is consulted, so an exception from this call or from
            // getPackageManager ends the method through the outer catch, even for a uid listed
            // below.
            String[] pkgNames = pkgManager.getPackagesForUid(uid);
            if (uid == 0) pkgNoUid = "AID_ROOT";
            else if (uid == 1000) pkgNoUid = "AID_SYSTEM";
            else if (uid == 1001) pkgNoUid = "AID_RADIO";
            else if (uid == 1002) pkgNoUid = "AID_BLUETOOTH";
            else if (uid == 1003) pkgNoUid = "AID_GRAPHICS";
            else if (uid == 1004) pkgNoUid = "AID_INPUT";
            else if (uid == 1005) pkgNoUid = "AID_AUDIO";
            else if (uid == 1006) pkgNoUid = "AID_CAMERA";
            else if (uid == 1007) pkgNoUid = "AID_LOG";
            else if (uid == 1008) pkgNoUid = "AID_COMPASS";
            else if (uid == 1009) pkgNoUid = "AID_MOUNT";
            else if (uid == 1010) pkgNoUid = "AID_WIFI";
            else if (uid == 1011) pkgNoUid = "AID_ADB";
            else if (uid == 1012) pkgNoUid = "AID_INSTALL";
            else if (uid == 1013) pkgNoUid = "AID_MEDIA";
            else if (uid == 1014) pkgNoUid = "AID_DHCP";
            else if (uid == 1015) pkgNoUid = "AID_SDCARD_RW";
            else if (uid == 1016) pkgNoUid = "AID_VPN";
            else if (uid == 1017) pkgNoUid = "AID_KEYSTORE";
            else if (uid == 1018) pkgNoUid = "AID_USB";
            else if (uid == 1019) pkgNoUid = "AID_DRM";
            else if (uid == 1020) pkgNoUid = "AID_MDNSR";
            else if (uid == 1021) pkgNoUid = "AID_GPS";
            else if (uid == 1022) pkgNoUid = "AID_UNUSED1";
            else if (uid == 1023) pkgNoUid = "AID_MEDIA_RW";
            else if (uid == 1024) pkgNoUid = "AID_MTP";
            else if (uid == 1025) pkgNoUid = "AID_UNUSED2";
            else if (uid == 1026) pkgNoUid = "AID_DRMRPC";
            else if (uid == 1027) pkgNoUid = "AID_NFC";
            else if (uid == 1028) pkgNoUid = "AID_SDCARD_R";
            else if (uid == 1029) pkgNoUid = "AID_CLAT";
            else if (uid == 1030) pkgNoUid = "AID_LOOP_RADIO";
            else if (uid == 1031) pkgNoUid = "AID_MEDIA_DRM";
            else if (uid == 1032) pkgNoUid = "AID_PACKAGE_INFO";
            else if (uid == 1033) pkgNoUid = "AID_SDCARD_PICS";
            else if (uid == 1034) pkgNoUid = "AID_SDCARD_AV";
            else if (uid == 1035) pkgNoUid = "AID_SDCARD_ALL";
            else if (uid == 1036) pkgNoUid = "AID_LOGD";
            else if (uid == 1037) pkgNoUid = "AID_SHARED_RELRO";
            else if (uid == 1038) pkgNoUid = "AID_JACK";
            else if (uid == 5004) pkgNoUid = "AID_SEC_CMH";

            // A uid found in the table is returned at once, without looking at its packages.
            if (!"".equals(pkgNoUid)) return pkgNoUid;
            pkgNoUid = "UID=" + uid;
            // A uid with no packages keeps the "UID=<uid>" form.
            if (pkgNames == null) return pkgNoUid;

            // labels starts as a copy of the package names, and each entry is overwritten with the
            // app label as it loads; the names used for the result always come from pkgNames.
            String[] labels = new String[pkgNames.length];
            System.arraycopy(pkgNames, 0, labels, 0, pkgNames.length);

            // Picks the first package whose ApplicationInfo has a nonzero icon resource. For
            // packages a (icon 0) and b (icon set), pkgNoUid becomes "b" and the loop stops; if no
            // package has an icon, pkgNoUid stays "UID=<uid>".
            for (int i = 0; i < labels.length; i++) {
                try {
                    ApplicationInfo ai = null;
                    if (mIsMaintenanceMode) {
                        ai = Utils.getApplicationInfoMaintenance(pkgManager, labels[i]);
                    } else {
                        ai = pkgManager.getApplicationInfo(labels[i], 0);
                    }
                    if (ai != null) {
                        labels[i] = ai.loadLabel(pkgManager).toString();
                        if (ai.icon != 0) {
                            pkgNoUid = pkgNames[i];
                            break;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package is only logged, and the loop goes on to the next name.
                    Log.i(TAG, "Error while retrieving app info for package " + pkgNames[i], e);
                }
            }

            // With exactly one package, its name is returned even when the icon loop found no
            // icon.
            if (pkgNames.length == 1) return pkgNames[0];

            // With several packages, the first one that declares a shared-user label resolving to
            // text ends the method. It returns its own name if its app has an icon, and otherwise
            // whatever the icon loop left in pkgNoUid; if no package qualifies, that earlier value
            // is returned at the end.
            for (String name : pkgNames) {
                try {
                    PackageInfo pi = null;
                    if (mIsMaintenanceMode) {
                        pi = Utils.getPackageInfoMaintenance(pkgManager, name);
                    } else {
                        pi = pkgManager.getPackageInfo(name, 0);
                    }
                    if (pi != null && pi.sharedUserLabel != 0) {
                        CharSequence nm = pkgManager.getText(name, pi.sharedUserLabel, pi.applicationInfo);
                        if (nm != null) {
                            if (pi.applicationInfo.icon != 0) {
                                pkgNoUid = name;
                            }
                            return pkgNoUid;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.i(TAG, "Error while retrieving package info for package " + name, e);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return pkgNoUid;
    }

    /**
     * Adds each figure of the record into this one when the uids match, and silently ignores a
     * record with another uid. It returns this so calls can be chained; for example, power 1.5
     * followed by an append of 2.25 gives 3.75. The package name is not touched, and the long and
     * int sums wrap on overflow as Java arithmetic does.
     */
    public AppDetailUsageReplica append(SemBatteryStats.AppDetailUsage usage) {
        if (_uid == usage.getUid()) {
            _powerUsage += usage.getPowerUsage();
            _screenPowerUsage += usage.getScreenPowerUsage();
            _foregroundTime += usage.getForegroundTime();
            _backgroundTime += usage.getBackgroundTime();
            _cpuTime += usage.getCpuTime();
            _wakelockTime += usage.getWakelockTime();
            _mobileDataUsage += usage.getMobileDataUsage();
            _wifiDataUsage += usage.getWifiDataUsage();
            _wakeAlarmCount += usage.getWakeAlarmCount();
            _gpsTime += usage.getGpsTime();
            _audioTime += usage.getAudioTime();
            _mobileRadioActiveTime += usage.getMobileRadioActiveTime();
        }

        return this;
    }

    /**
     * Same accumulation as the SemBatteryStats overload, for the other platform record type.
     */
    public AppDetailUsageReplica append(SemBatteryUsageStats.AppDetailUsage usage) {
        if (_uid == usage.getUid()) {
            _powerUsage += usage.getPowerUsage();
            _screenPowerUsage += usage.getScreenPowerUsage();
            _foregroundTime += usage.getForegroundTime();
            _backgroundTime += usage.getBackgroundTime();
            _cpuTime += usage.getCpuTime();
            _wakelockTime += usage.getWakelockTime();
            _mobileDataUsage += usage.getMobileDataUsage();
            _wifiDataUsage += usage.getWifiDataUsage();
            _wakeAlarmCount += usage.getWakeAlarmCount();
            _gpsTime += usage.getGpsTime();
            _audioTime += usage.getAudioTime();
            _mobileRadioActiveTime += usage.getMobileRadioActiveTime();
        }

        return this;
    }

    public int get_uid() {
        return _uid;
    }

    public double get_powerUsage() {
        return _powerUsage;
    }

    public double get_screenPowerUsage() {
        return _screenPowerUsage;
    }

    public long get_foregroundTime() {
        return _foregroundTime;
    }

    public long get_backgroundTime() {
        return _backgroundTime;
    }

    public long get_cpuTime() {
        return _cpuTime;
    }

    public long get_wakelockTime() {
        return _wakelockTime;
    }

    public long get_mobileDataUsage() {
        return _mobileDataUsage;
    }

    public long get_wifiDataUsage() {
        return _wifiDataUsage;
    }

    public int get_wakeAlarmCount() {
        return _wakeAlarmCount;
    }

    public long get_gpsTime() {
        return _gpsTime;
    }

    public long get_audioTime() {
        return _audioTime;
    }

    public long get_mobileRadioActiveTime() { return _mobileRadioActiveTime; }

    /**
     * Only uid, power, foreground/background time and package name are written. Power is a
     * two-decimal string: 12.345 becomes "12.35", with a dot whatever the device locale. A
     * null _packageName leaves the key out, because org.json removes a key put with null.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("uid", _uid);
            jsonObj.put("power", String.format(Locale.US, "%.2f", _powerUsage));
            jsonObj.put("foregroundTime", _foregroundTime);
            jsonObj.put("backgroundTime", _backgroundTime);
            jsonObj.put("packageName", _packageName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Gives the same text as toJSONObject().toString(), so it carries only the JSON subset of the
     * fields.
     */
    public String toString() {
        return toJSONObject().toString();
    }
}
