// Stand-in for the vendor firmware's members on stock Android classes. A call recv.semX(a) is written
// SemCompat.semX(recv, a); a static call Cls.semX(a) is SemCompat.semX(a); an instance field read x.semF is
// SemCompat.semF(x); a static field Cls.SEM_F is the static field SemCompat.SEM_F; the vendor's nested types are
// nested here. Each member gives the plain stock default or hands the call to the stock or hidden AOSP call.
package com.samsung.android.compat;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.VibrationEffect;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.satellite.SatelliteManager;
import android.view.IWindowManager;
import android.view.View;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.IntConsumer;

public class SemCompat {
    /** The SDK level the device first shipped with; the current level when the platform does not say. */
    public static final int SEM_FIRST_SDK_INT = SystemProperties.getInt("ro.product.first_api_level", Build.VERSION.SDK_INT);

    public static final int SYSTEM_UI_FLAG_LAYOUT_IMMERSIVE_STICKY = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /** Display type of a configuration: 0 is the main display, the only one a stock device reports. */
    public static int semDisplayDeviceType(Configuration config) {
        return 0;
    }

    public static String semGetTelephonyProperty(int phoneId, String property, String defaultVal) {
        return TelephonyManager.getTelephonyProperty(phoneId, property, defaultVal);
    }

    public static int semGetSimState(TelephonyManager tm, int slotIndex) {
        return tm.getSimState(slotIndex);
    }

    /** No satellite mode is on. */
    public static Object semGetSatelliteState(TelephonyManager tm, int slotIndex) {
        return null;
    }

    /** A stock device has no satellite mode to switch: the callback is told the request is not supported. */
    public static void semRequestSatelliteMode(TelephonyManager tm, int slotIndex, boolean enable, Executor executor, IntConsumer callback) {
        executor.execute(() -> callback.accept(SatelliteManager.SATELLITE_RESULT_REQUEST_NOT_SUPPORTED));
    }

    /** The voice service state as an int (ServiceState.STATE_*). */
    public static int getServiceState(TelephonyManager tm) {
        ServiceState state = tm.getServiceState();
        return state == null ? ServiceState.STATE_OUT_OF_SERVICE : state.getState();
    }

    public static int getGsmSignalBar(SignalStrength signalStrength) {
        return signalStrength.getGsmLevel();
    }

    public static void semGoToSleep(PowerManager pm, long time) {
        pm.goToSleep(time);
    }

    public static void semWakeUp(PowerManager pm, long time, int reason, String details) {
        pm.wakeUp(time, reason, details);
    }

    public static void semWakeUp(PowerManager pm, long time, int reason) {
        pm.wakeUp(time, reason, null);
    }

    public static int semGetMyUserId() {
        return UserHandle.myUserId();
    }

    public static int semGetCurrentUser() {
        return ActivityManager.getCurrentUser();
    }

    public static void semForceStopPackage(ActivityManager am, String packageName) {
        am.forceStopPackage(packageName);
    }

    public static boolean semBindServiceAsUser(Context context, Intent service, ServiceConnection conn, int flags, UserHandle user) {
        return context.bindServiceAsUser(service, conn, flags, user);
    }

    public static PackageInfo semGetPackageInfoAsUser(PackageManager pm, String packageName, int flags, int userId) throws PackageManager.NameNotFoundException {
        return pm.getPackageInfoAsUser(packageName, flags, userId);
    }

    public static List<PackageInfo> semGetInstalledPackagesAsUser(PackageManager pm, PackageManager.PackageInfoFlags flags, int userId) {
        return pm.getInstalledPackagesAsUser(flags, userId);
    }

    /** Callback of the vendor fingerprint requests; nothing calls it here, as no request runs. */
    public static abstract class SemRequestCallback {
        public abstract void onRequested(int msgId);
    }

    /** No vendor sensor information. */
    public static String semGetSensorInfo(FingerprintManager fm) {
        return null;
    }

    /** The vendor sensor test is not supported: -1. */
    public static int semRunSensorTest(FingerprintManager fm, int type, int param, SemRequestCallback callback) {
        return -1;
    }

    public static int semGetSensorTestResult(FingerprintManager fm, byte[] outBuffer) {
        return -1;
    }

    /** The vendor request is not supported: -1. */
    public static int request(FingerprintManager fm, int cmd, byte[] inputBuf, byte[] outputBuf, int param, SemRequestCallback callback) {
        return -1;
    }

    /** No mask view is added, so there is no token. */
    public static IBinder semAddMaskView(FingerprintManager fm) {
        return null;
    }

    public static void semRemoveMaskView(FingerprintManager fm, IBinder token) {
    }

    /** No in-display sensor: an empty area. */
    public static Rect semGetSensorAreaInDisplay(FingerprintManager fm) {
        return new Rect();
    }

    public static int getFingerId(Fingerprint fp) {
        return fp.getBiometricId();
    }

    public static boolean semEnable(NfcAdapter adapter) {
        return adapter.enable();
    }

    public static boolean semDisable(NfcAdapter adapter) {
        return adapter.disable();
    }

    public static int semGetAdapterState(NfcAdapter adapter) {
        return adapter.getAdapterState();
    }

    public static void semEnableReaderMode(NfcAdapter adapter) {
        adapter.enableReaderOption(true);
    }

    public static void semDisableReaderMode(NfcAdapter adapter) {
        adapter.enableReaderOption(false);
    }

    public static void semEnableNdefPush(NfcAdapter adapter) {
        adapter.enableNdefPush();
    }

    public static void semDisableNdefPush(NfcAdapter adapter) {
        adapter.disableNdefPush();
    }

    /** A stock window manager does not hand system keys to an app: false. */
    public static boolean requestSystemKeyEvent(IWindowManager wm, int keyCode, ComponentName componentName, boolean request) throws RemoteException {
        return false;
    }

    public enum SemMagnitudeType {
        TYPE_MAX
    }

    /** A stock vibration effect has no magnitude type: nothing changes. */
    public static void semSetMagnitudeType(VibrationEffect effect, SemMagnitudeType type) {
    }
}
