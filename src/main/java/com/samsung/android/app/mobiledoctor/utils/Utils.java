/*
 * Static helpers for file and process I/O, hashing and Base64 encoding, device and build checks,
 * system settings changes, and conversion of icons and screenshots to PNG bytes or Base64 text.
 * Many methods catch their own failures and return null, an empty string or a fixed default
 * instead of throwing. Some static state links methods: acquireCpuWakeLock and releaseCpuLock
 * share one wake lock, and getIconStringByapp caches icons per package. getIconStringByapp falls
 * back to the icon built by createDefaultIcon, which stays null until that method has run. The
 * reflection helpers reach platform classes by name, and the shell helpers return a command's
 * standard output as text.
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.IWindowManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import com.samsung.android.compat.SemCompat;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Application IDs that isTypeOem treats as OEM-owned, so isTypeSystem does not class them as
     * system even though they are below FIRST_APPLICATION_UID.
     */
    private static final int AID_SPAY = 1200; ///< Samsung Pay
    private static final int AID_SPASS = 1201; ///< Samsung Pass
    /**
     * Application IDs from 0 up to this bound count as system in isTypeSystem; IDs at or above it
     * are ordinary apps and fall through to the package-name check.
     */
    private static final int FIRST_APPLICATION_UID = 10000;
    /**
     * Inclusive bounds of an OEM ID range; isTypeOem checks both ends with <= and >=, so 5000 and
     * 5999 both match.
     */
    private static final int AID_OEM_RESERVED_2_START = 5000;
    private static final int AID_OEM_RESERVED_2_END = 5999;

    /**
     * Shared by acquireCpuWakeLock and releaseCpuLock; non-null means a lock is held, and release
     * resets it to null so a later acquire builds a new lock.
     */
    private static PowerManager.WakeLock sCpuWakeLock;

    /**
     * Package names that make isTypeSystem return true for an app-range UID when any of the file's
     * packages matches exactly (case-sensitive).
     */
    private static final String[] mSystemPackageArray = {
        "com.android.providers.calendar",
        "com.android.providers.media",
        "com.android.systemui",
    };
    /**
     * Lazily created by getIconStringByapp; maps a package name to its Base64 PNG icon. Only
     * successful conversions are stored, and entries are never removed.
     */
    private static Map<String, String> mIconCache = null;
    public static final int BUILD_VERSION_CODES_KITKAT_WATCH = 20;
    /**
     * Base64 PNG set by createDefaultIcon and returned by getIconStringByapp when no icon could be
     * built; null until createDefaultIcon succeeds.
     */
    private static String mDefaultIcon = null;

    private static final int ROOT_UID = 0;
    /**
     * Binary size steps used by chageStrAppUsageData; each unit is 1024 times the one before, so
     * ONE_TB is 1024^4 bytes.
     */
    private static final long ONE_KB = 1024;
    private static final long ONE_MB = ONE_KB * ONE_KB;
    private static final long ONE_GB = ONE_KB * ONE_MB;
    private static final long ONE_TB = ONE_KB * ONE_GB;

    /**
     * Returns true only when both writing and closing succeed; FileWriter(String) truncates an
     * existing file, so the whole content is replaced.
     */
    public static boolean write(String fname, String str) {
        boolean ret = false;
        FileWriter writer = null;
        try {
            writer = new FileWriter(fname);
            writer.write(str);
        } catch(Exception e) {
            if (writer != null) {
                try {
                    writer.close();
                } catch(IOException e1) {
                }
            }
            return ret;
        }
        try {
            writer.close();
            ret = true;
        } catch(IOException e) {
        }
        return ret;
    }

    /**
     * Returns the first line of the file with surrounding whitespace trimmed, or "" for a null
     * path, an empty file or any read error.
     */
    public static String readOneLine(String filePath) {
        if(filePath == null)
            return "";

        BufferedReader reader = null;
        String fileStr = "";
        try {
            reader = new BufferedReader(new FileReader(filePath), 8096);
            fileStr = reader.readLine();
            if(fileStr != null)
                fileStr = fileStr.trim();
        } catch (IOException e) {
            Log.e(TAG, "readOneLine() ] IOException : " + e.getMessage());
        } finally {
            try {
                if(reader != null) reader.close();
            } catch (IOException e) {
                Log.e(TAG, "readOneLine() ] IOException : " + e.getMessage());
            }
        }

        // readLine returns null on an empty file, and this maps that case to "" so callers never
        // receive null.
        if(fileStr == null)
            return "";

        return fileStr;
    }

    /**
     * Looks up the window manager binder by its service name and passes the key code, component
     * and block flag on to SemCompat.requestSystemKeyEvent; a RemoteException is only printed.
     */
    public static void setSystemKeyBlock(ComponentName componentName, int nKey, boolean block) {
        IWindowManager wm = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
        try {
            SemCompat.requestSystemKeyEvent(wm, nKey, componentName, block);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The returned bytes are a PNG scaled to width 540, built before any file work, so a failed
     * save still returns them. When path is non-null the full-size bitmap is also written there as
     * PNG.
     */
    public static byte[] saveScreenShotByBitmap(final Context context, final Bitmap bitmap, String path) {
        byte[] capturedImage = bitmapToByteArray(bitmap,540);
        if(path != null) {
            FileOutputStream fos = null;
            try {
                File imageFile = new File(path);
                fos = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch(IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch(IOException e1) {
                    }
                }
            }
        }
        return capturedImage;
    }

    /**
     * Captures the root view's drawing cache and returns it as a PNG scaled to width 540 through
     * bitmapToByteArray.
     */
    public static byte[] saveScreenShot(final Context context, final View view, String path) {
        View rootView = view.getRootView();
        rootView.setDrawingCacheEnabled(true);

        Bitmap bitmap = rootView.getDrawingCache();
        byte[] capturedImage = bitmapToByteArray(bitmap,540);

        return capturedImage;
    }

    /**
     * An nSize of 0 encodes the bitmap at its own size; any other value is passed to
     * getResizedBitmap as the target width. PNG is lossless, so the quality argument 100 has no
     * effect on the output.
     */
    public static byte[] bitmapToByteArray(final Bitmap bitmap, int nSize) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if(nSize == 0)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        else {
            Bitmap newBitmap = getResizedBitmap(bitmap, nSize);
            newBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return stream.toByteArray();
    }

    /**
     * The ratio is width over height and the height is derived from the requested width, so the
     * aspect ratio is kept. Example: 1080x1920 at width 540 gives ratio 0.5625 and height 960.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth) {
        float ratio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
        int newHeight;
        if(ratio > 0) {
            newHeight = (int)(newWidth / ratio);
        } else {
            newHeight = newWidth;
            newWidth = (int)(newWidth * ratio);
        }

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Picks the largest unit not exceeding the value and formats two decimals. Example: 1572864 is
     * at least ONE_MB and below ONE_GB, so it becomes 1572864/1048576 = "1.50MB". Values below
     * 1024 still use KB, e.g. 512 gives "0.50KB".
     */
    public static String chageStrAppUsageData(float rxTx) {
        String formattedRxtx = null;

        if(rxTx < ONE_MB) {
            formattedRxtx = String.format(Locale.US, "%.2f", rxTx / ONE_KB) + "KB";
        }else if(rxTx >= ONE_MB && rxTx < ONE_GB) {
            formattedRxtx = String.format(Locale.US, "%.2f", rxTx / ONE_MB) + "MB";
        }else if(rxTx >= ONE_GB && rxTx < ONE_TB) {
            formattedRxtx = String.format(Locale.US, "%.2f", rxTx / ONE_GB) + "GB";
        }else if(rxTx >= ONE_TB) {
            formattedRxtx = String.format(Locale.US, "%.2f", rxTx / ONE_TB) + "TB";

        }
        // Locale.US already formats with a dot, so this replacement only acts if a comma reaches
        // the string.
        if(!TextUtils.isEmpty(formattedRxtx) && formattedRxtx.contains(",")) {
            formattedRxtx = formattedRxtx.replace(",", ".");
        }
        return formattedRxtx;
    }

    /**
     * Calls the static get(String) of SystemProperties by reflection with a null receiver. If the
     * class or method is missing, each helper returns null and the null flows on, so the result is
     * null instead of an exception.
     */
    public static String getSystemProperty(final String key) {
        final Class<?> systemProperties = tryClassForName("android.os.SystemProperties");
        final Method getMethod = tryGetMethod(systemProperties, "get", String.class);
        return tryInvoke(getMethod, null, key);
    }

    public static Class<?> tryClassForName(final String name) {
        try {
            return Class.forName(name);
        } catch (final ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * getDeclaredMethod finds only methods declared on klass itself, including non-public ones,
     * not inherited ones. A null klass throws NullPointerException, which the catch turns into
     * null.
     */
    public static Method tryGetMethod(final Class<?> klass, final String methodName, final Class<?>... types) {
        try {
            return klass.getDeclaredMethod(methodName, types);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * InvocationTargetException means the invoked method itself threw, and that is rethrown
     * wrapped; lookup problems such as a null method return null. The cast to T is erased, so a
     * wrong type fails at the caller's assignment, not here.
     */
    public static <T> T tryInvoke(final Method method, final Object object, final Object... args) {
        try {
            @SuppressWarnings("unchecked")
            final T t = (T) method.invoke(object, args);
            return t;
        } catch (final InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * If the static-IP setting is 1 the stored static address string is returned as is and may be
     * null; a missing setting leaves -1 and the address is taken from WifiInfo.
     */
    public static String getWifiConnectedIpAddress(final Context context, final WifiInfo wifiInfo){
        // get WifiInfo ip address
        int isUseStatic = -1;
        try {
            isUseStatic = Settings.System.getInt(context.getContentResolver(), "wifi_use_static_ip");

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        String strIpInfo;
        if(isUseStatic == 1) {
            strIpInfo = Settings.System.getString(context.getContentResolver(), "wifi_static_ip");
        } else {
            // The int holds the first octet in its low byte. Example: 0x0101A8C0 gives C0, A8, 01,
            // 01, printed as 192.168.1.1.
            int intAddress = wifiInfo.getIpAddress();
            strIpInfo = String.format("%d.%d.%d.%d",
                    (intAddress & 0xFF),
                    (intAddress >> 8 & 0xFF),
                    (intAddress >> 16 & 0xFF),
                    (intAddress >> 24 & 0xFF));
        }
        Log.i(TAG, "getWifiConnectedIpAddress strIpInfo : "+strIpInfo);
        return strIpInfo;
    }

    // Acquires a screen-on wake lock and keeps a reference to it for releaseCpuLock
    public static void acquireCpuWakeLock(final Context context) {
        Log.e(TAG, "Acquiring cpu wake lock");
        // An existing lock is kept as is, so repeated calls do not stack acquisitions and one
        // releaseCpuLock undoes them.
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock keeps the screen bright, turns it on when acquired and leaves it on briefly
        // after release. It has no timeout and stays held until releaseCpuLock.
        sCpuWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, "Manual Test Started...");
        sCpuWakeLock.acquire();
    }

    /**
     * Does nothing when no lock is held; otherwise releases it and clears the field so
     * acquireCpuWakeLock can create a new one.
     */
    static void releaseCpuLock() {
        Log.e(TAG, "Releasing cpu wake lock");
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }

    // Packages excluded from data and cache clearing
    public static boolean checkExcluedDataCachePackage(final String pkgName){
        // Matching is exact apart from letter case; a null name throws NullPointerException at the
        // first comparison.
        if(pkgName.equalsIgnoreCase("com.samsung.android.app.mobiledoctor")
                || pkgName.equalsIgnoreCase("com.samsung.benchmarks")
                || pkgName.equalsIgnoreCase("com.sec.android.app.launcher")
                || pkgName.equalsIgnoreCase("com.samsung.android.app.mobiledoctor.gdvpn")
                || pkgName.equalsIgnoreCase("com.sec.android.inputmethod")
                || pkgName.equalsIgnoreCase("com.google.android.gms")
                || pkgName.equalsIgnoreCase("com.samsung.android.MtpApplication")
                || pkgName.equalsIgnoreCase("com.android.bluetooth")
                || pkgName.equalsIgnoreCase("com.sec.chaton")
                || pkgName.equalsIgnoreCase("com.sec.knox.seandroid")
                || pkgName.equalsIgnoreCase("com.sec.android.app.SecSetupWizard")
                || pkgName.equalsIgnoreCase("com.samsung.android.scloud.backup")
                || pkgName.equalsIgnoreCase("com.android.settings")
                || pkgName.equalsIgnoreCase("com.android.providers.settings")
                || pkgName.equalsIgnoreCase("com.sec.android.widgetapp.activeapplicationwidget")
                || pkgName.equalsIgnoreCase("com.android.providers.telephony")
                || pkgName.equalsIgnoreCase("com.sec.spp.push") // SamsungPushService
                || pkgName.equalsIgnoreCase("com.osp.app.signin") // SamsungAccount app
                || pkgName.equalsIgnoreCase("com.android.systemui") // system ui
                || pkgName.equalsIgnoreCase("com.android.packageinstaller")
                || pkgName.equalsIgnoreCase("com.android.providers.calendar") // calendarstorage
                || pkgName.equalsIgnoreCase("com.android.providers.contacts") // contactstorage
                || pkgName.equalsIgnoreCase("com.android.contacts"))
            return true;
        else
            return false;
    }

    // Packages excluded from the task killer
    public static boolean checkExcluedPackage(final String pkgName){
        // Same case-insensitive exact matching as the data-cache list, over a different set of
        // packages; a null name throws NullPointerException.
        if(pkgName.equalsIgnoreCase("com.samsung.android.app.mobiledoctor")
                || pkgName.equalsIgnoreCase("com.samsung.benchmarks")
                || pkgName.equalsIgnoreCase("com.samsung.android.app.mobiledoctor.gdvpn")
                || pkgName.equalsIgnoreCase("com.sec.android.app.launcher")
                || pkgName.equalsIgnoreCase("com.sec.android.inputmethod")
                || pkgName.equalsIgnoreCase("com.samsung.android.honeyboard") // honeyboard
                || pkgName.equalsIgnoreCase("com.sec.factory.cameralyzer") // cameralyzer
                || pkgName.equalsIgnoreCase("com.sec.factory.camera")) // camera
            return true;
        else
            return false;
    }

    /**
     * True when a log stamp already starts with a four-digit year "20yy", so it needs no "20"
     * prefix; "20-12-17_..." (a two-digit year 2020) is not. A stamp shorter than two throws.
     */
    public static boolean isFourDigitYear(String stamp) {
        // Example: "2021-05-01" starts with "20" and its third character '2' is a digit, so it
        // returns true.
        return stamp.substring(0, 2).contains("20") && stamp.length() > 2 && Character.isDigit(stamp.charAt(2));
    }

    // check device is S5
    public static boolean isGalaxyS5Model(){
        // Compares the whole model string, ignoring case, against a fixed list, so a model with
        // any extra suffix does not match.
        if (Build.MODEL.equalsIgnoreCase("SM-G9006") || Build.MODEL.equalsIgnoreCase("SM-G9008V")
                || Build.MODEL.equalsIgnoreCase("SM-G9008W")|| Build.MODEL.equalsIgnoreCase("SM-G9009D")
                || Build.MODEL.equalsIgnoreCase("SM-G9009W") || Build.MODEL.equalsIgnoreCase("SM-G900A")
                || Build.MODEL.equalsIgnoreCase("SM-G900D") || Build.MODEL.equalsIgnoreCase("SM-G900F")
                || Build.MODEL.equalsIgnoreCase("SM-G900FQ")|| Build.MODEL.equalsIgnoreCase("SM-G900H")
                || Build.MODEL.equalsIgnoreCase("SM-G900I") || Build.MODEL.equalsIgnoreCase("SM-G900J")
                || Build.MODEL.equalsIgnoreCase("SM-G900K") || Build.MODEL.equalsIgnoreCase("SM-G900L")
                || Build.MODEL.equalsIgnoreCase("SM-G900M")
                || Build.MODEL.equalsIgnoreCase("SM-G900P") || Build.MODEL.equalsIgnoreCase("SM-G900R")
                || Build.MODEL.equalsIgnoreCase("SM-G900S") || Build.MODEL.equalsIgnoreCase("SM-G900T")
                || Build.MODEL.equalsIgnoreCase("SM-G900V") || Build.MODEL.equalsIgnoreCase("SM-G900W8")
                || Build.MODEL.equalsIgnoreCase("SM-G900X"))
            return true;
        else
            return false;
    }

    public static boolean isFold3Model() {
        // Uses substring matching, so any model string that contains one of these fragments
        // anywhere matches.
        if (Build.MODEL.contains("F926")  || Build.MODEL.contains("W2022") ||
                Build.MODEL.contains("SC-55B") || Build.MODEL.contains("SCG11"))
            return true;

        return false;
    }

    /**
     * True for API level 21 and above, since the constant is 20 and the test is strictly greater.
     */
    public static boolean isLollipop() {
        if(Build.VERSION.SDK_INT > BUILD_VERSION_CODES_KITKAT_WATCH )
            return true;
        else
            return false;
    }

    /**
     * Runtime.exec(String) splits the command on whitespace with no shell, so pipes, redirects and
     * quotes are not interpreted. Only standard output is read, each line ends with '\n', and on
     * failure whatever was read so far is returned.
     */
    public static String shellCommand(String command) {
        StringBuilder output = new StringBuilder();

        if(command == null)
            return output.toString();

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                }
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
            Log.e(TAG, "Unable to execute ["+command+"] command");
        } finally {
            if(process != null)
                try {
                    // Destroying the process in finally ends it even when reading failed partway.
                    process.destroy();
                } catch (Exception e) {
                    Log.e(TAG, "shellCommand() ] exception : " + e.getMessage());
                }
        }

        return output.toString();
    }

    /**
     * The array is passed as argv with no splitting, so callers pass "sh", "-c", command to get
     * shell parsing, as getLcdType does. Output and failure handling match the single-string
     * overload.
     */
    public static String shellCommand(String[] command) {
        StringBuilder output = new StringBuilder();

        if(command == null)
            return output.toString();

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                }
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
            Log.i(TAG, "shellCommand Exception in [" + Arrays.toString(command)+"]" + " exception:"+ex.getMessage());
        } finally {
            if(process != null)
                try {
                    process.destroy();
                } catch (Exception e) {
                    Log.e(TAG, "shellCommand() ] exception : " + e.getMessage());
                }
        }

        return output.toString();
    }

    /**
     * Encodes the whole file as lowercase hex, two characters per byte, so a 3-byte file gives 6
     * characters and an empty file gives "". Returns null if the file cannot be opened or fails to
     * close.
     */
    public static String fileToHex(String path) {
        String ret = null;
        FileInputStream fis = null;

        try {
            StringBuilder sb = new StringBuilder();
            fis = new FileInputStream(path);

            while(fis.available()>0){
                // each byte as two hex digits
                sb.append(String.format("%02x", fis.read()));
            }
            ret = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = null;
                }
        }
        return ret;
    }

    /**
     * The buffer is sized from file.length() before opening. A missing file makes the open throw,
     * so null is returned, and a close failure also yields null.
     */
    public static byte[] readBytesFile(String path) {
        byte[] bytes = null;

        FileInputStream fis = null;
        try {
            File file = new File(path);
            byte[] buffer = new byte[(int) file.length()];
            fis = new FileInputStream(file);
            fis.read(buffer);
            bytes = buffer;
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    bytes = null;
                }
            }
        }
        return bytes;
    }

    public static String extractFileHashSHA256(String filepath) {
        String digest = null;
        RandomAccessFile file = null;

        try {
            // Returns 64 lowercase hex characters, or null if the file cannot be opened, read or
            // closed.
            file = new RandomAccessFile (filepath , "r");
            // The buffer holds at most 8192 bytes, so larger files are read in chunks. An
            // empty file skips the loop and yields the digest of empty input.
            int bufsize = (int) Math.min(file.length(), 8192);
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[bufsize];
            int chunk = 0;
            long i = file.length ();
            // Each pass hashes min(remaining, bufsize) bytes in order. Example: a 20000-byte file
            // is read as 8192, 8192 and 3616 bytes.
            while ( i > 0 ) {
                chunk = (int) ((i > bufsize) ? bufsize : i);
                file.read (buffer, 0, chunk);
                sha256.update (buffer, 0, chunk);
                i = i - chunk;
            }
            buffer = new byte[sha256.getDigestLength()];
            buffer = sha256.digest();
            StringBuilder shaChecker = new StringBuilder();
            for (byte b : buffer) {
                // Adding 0x100 makes every byte a three-digit hex number from 100 to 1ff, and
                // substring(1) keeps the last two digits with any leading zero. Example: 0x0a
                // becomes "10a", then "0a".
                shaChecker.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            digest = shaChecker.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    digest = null;
                }
            }
        }
        return digest;
    }

    /**
     * Android gives each user a UID range of 100000, so the remainder removes the user part.
     * Example: 1010123 gives app ID 10123.
     */
    private static int getAppId(int uid) {
        return uid % 100000;
    }

    /**
     * Exact, case-sensitive match; null elements in arr are fine, but a null target throws
     * NullPointerException.
     */
    private static boolean contains(String[] arr, String target) {
        for (String e : arr) {
            if (target.equals(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * OEM IDs are checked first, so 1200, 1201 and 5000 to 5999 return false even though they are
     * below 10000. Other IDs from 0 to 9999 are system. App-range or negative IDs fall through to
     * the package-name check, where any listed package makes the result true.
     */
    public static boolean isTypeSystem(int fileUid, String[] packages) {
        int appId = getAppId(fileUid);
        if(isTypeOem(appId)) {
            return false;
        } else if (appId >= ROOT_UID && appId < FIRST_APPLICATION_UID) {
            return true;
        }

        if (packages != null) {
            for (String name : packages) {
                if (contains(mSystemPackageArray, name)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Both ends of the reserved range count; 4999 and 6000 do not match.
     */
    private static boolean isTypeOem(int appId) {
        return appId == AID_SPAY || appId == AID_SPASS
                || (appId >= AID_OEM_RESERVED_2_START && appId <= AID_OEM_RESERVED_2_END);
    }

    /**
     * Null or empty format uses "yyyyMMddHHmmss", giving 14 digits for the current time in UTC.
     */
    public static String getUtcTime(String format) {
        // The fixed fallback is returned when the pattern is invalid.
        if(format == null || format.equals("")) {
            format = "yyyyMMddHHmmss";
        }

        String utcTime = "20000102030405";
        try {
            SimpleDateFormat utcFormat = new SimpleDateFormat(format);
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date cDate = new Date();
            utcTime = utcFormat.format(cDate);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return utcTime;
    }

    /**
     * Joins the three values with %s, so a null argument becomes "null", then hashes the bytes in
     * the platform's default charset with SHA-256. Returns 64 lowercase hex characters, or "" if
     * SHA-256 is unavailable.
     */
    public static String getHashValue(String imei, String senderId, String utcTime){
        String returnValue = "";
        String source = String.format("%s%s%s",imei,senderId,utcTime);

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(source.getBytes());

            byte byteData[] = md.digest();
            StringBuilder returnValue_temp = new StringBuilder();
            for (byte aByteData : byteData) {
                // Same two-digit hex step as extractFileHashSHA256: adding 0x100 keeps leading
                // zeros, then substring(1) drops the extra digit.
                returnValue_temp.append(Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1));
            }

            returnValue = returnValue_temp.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Null and empty input get the markers "NULL!" and "EMPTY!"; others become Base64 of the UTF-8
     * bytes. DEFAULT flags wrap lines and add a trailing newline, e.g. "abc" gives "YWJj\n".
     * Base64 never contains '!', so the markers cannot clash with real output.
     */
    public static String ToAdbEsParam(String str){
        if(str == null) return "NULL!";
        if(str.contentEquals("")) return "EMPTY!";

        String base64 = "NULL!";
        try {
            base64 = new String(Base64.encode(str.getBytes("UTF-8"),Base64.DEFAULT),"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64;
    }

    /**
     * Reverses ToAdbEsParam: "NULL!" gives null, "EMPTY!" gives "", and other text is
     * Base64-decoded as UTF-8. A null argument or text that fails to decode returns defText.
     */
    public static String fromAdbEsParam(String encodingText, String defText){
        if (encodingText == null) return defText;
        if (encodingText.equals("NULL!")) {
            Log.i(TAG, "fromAdbEsParam return null");
            return null;
        }
        if (encodingText.equals("EMPTY!")) {
            Log.i(TAG, "fromAdbEsParam return empty");
            return "";
        }
        String unbase64 = defText;
        try {
            unbase64 = new String(Base64.decode(encodingText.getBytes("UTF-8"), Base64.DEFAULT),"UTF-8");
        } catch (Exception e) {
            Log.i(TAG, "fromAdbEsParam return default");
            return defText;
        }
        return unbase64;
    }

    /**
     * USKIP maps to "SKIP" and NA to "N/A"; any other value, including null, also gives "N/A".
     */
    public static String getResultString(Defines.ResultType type) {
        if (type == Defines.ResultType.PASS)
            return "PASS";
        else if (type == Defines.ResultType.FAIL)
            return "FAIL";
        else if (type == Defines.ResultType.NA)
            return "N/A";
        else if (type == Defines.ResultType.USKIP)
            return "SKIP";
        else if (type == Defines.ResultType.CHECK)
            return "CHECK";
        else if (type == Defines.ResultType.NS)
            return "NS";
        else
            return "N/A";
    }

    /**
     * Upper-cases the input before comparing, so "pass" and "Pass" both give PASS. For the six
     * listed types this is the inverse of getResultString; null and unknown strings give NA.
     */
    public static Defines.ResultType getResultType(String resultStr){
        String upStr;
        if(resultStr != null)
            upStr = resultStr.toUpperCase();
        else
            return Defines.ResultType.NA;

        if (upStr.contentEquals("PASS"))
            return Defines.ResultType.PASS;
        else if (upStr.contentEquals("FAIL"))
            return Defines.ResultType.FAIL;
        else if (upStr.contentEquals("N/A"))
            return Defines.ResultType.NA;
        else if (upStr.contentEquals("SKIP"))
            return Defines.ResultType.USKIP;
        else if (upStr.contentEquals("CHECK"))
            return Defines.ResultType.CHECK;
        else if (upStr.contentEquals("NS"))
            return Defines.ResultType.NS;
        else
            return Defines.ResultType.NA;
    }

    /**
     * Returns early below API 21, where Context.getDrawable is not available, leaving mDefaultIcon
     * null. Must run before getIconStringByapp for its fallback to be non-null.
     */
    public static void createDefaultIcon(Context context) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        Drawable defaultIcon = context.getDrawable(R.drawable.empty_app_icon);
        if(defaultIcon !=null) {
            Bitmap bitmap = getBitmapFromDrawable(defaultIcon);
            if(bitmap != null) {
                mDefaultIcon = getStringFromBitmap(bitmap);
                Log.i(TAG, "DefaultIcon created");
            }
        }
    }

    /**
     * Null arguments return null at once without the fallback. A cache miss loads the app icon,
     * converts it to a 40x40 PNG in Base64 and caches it.
     */
    public static String getIconStringByapp(PackageManager pm, String applicationName) {
        if(mIconCache == null)
            mIconCache = new HashMap<>();
        String iconString = null;
        try {
            if (pm == null || applicationName == null)
                return iconString;
            iconString = mIconCache.get(applicationName);
            if (iconString == null) {
                    Drawable icon = pm.getApplicationIcon(applicationName);
                    if (icon != null) {
                        Bitmap bitmap = getBitmapFromDrawable(icon);
                        if(bitmap != null) {
                            iconString = getStringFromBitmap(bitmap);
                            if (iconString != null)
                                mIconCache.put(applicationName, iconString);
                        }
                    }
                }
        } catch (Exception | Error e) {
            e.printStackTrace();
            return iconString;
        }
        // Reached when no icon could be built without an exception; the result is then
        // mDefaultIcon, which is null if createDefaultIcon never succeeded.
        if(iconString == null) {
            iconString = mDefaultIcon;
            Log.i(TAG, "DefaultIcon was set for "+applicationName);
        }
        return iconString;
    }

    /**
     * Base64 DEFAULT flags wrap the output in lines, so the returned string contains newlines.
     */
    private static String getStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baStream);
        byte[] arrayFromBitmapPicture = baStream.toByteArray();
        return Base64.encodeToString(arrayFromBitmapPicture,Base64.DEFAULT);
    }

    /**
     * Draws the drawable at its intrinsic size, then scales to 40x40 without filtering. A drawable
     * with no intrinsic size reports -1, and createBitmap then throws IllegalArgumentException.
     */
    private static Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        bitmap = Bitmap.createScaledBitmap(bitmap, 40, 40, false);
        return  bitmap;
    }

    //Api to get lcdtype of the device
    public static String getLcdType() throws FileNotFoundException{
        String lcdType = "";
        // Runs through sh -c so the string gets shell parsing; the result keeps cat's trailing
        // newline and is "" if the file cannot be read.
        String[] lcdCommand = {"sh", "-c", "cat /sys/class/lcd/panel/lcd_type"};
        Log.i(TAG, "getLcdType");
        lcdType = Utils.shellCommand(lcdCommand);
        Log.i(TAG, "lcdType : " + lcdType);
        return lcdType;
    }

    // Api to get current refresh rate
    public static boolean getRefreshRate(Context context ) {
        // A missing setting reads as 2. Any non-zero value is written back as 2 and 0 stays 0, so
        // a stored 1 becomes 2. The value is read again and the result is true unless it is 0.
        int value = Settings.Secure.getInt(context.getContentResolver(),"refresh_rate_mode",2);
        boolean isRefresh_rate;
        if(value != 0){
            isRefresh_rate = true;
        }else{
            isRefresh_rate = false;
        }
        Log.i(TAG, "Setting for isRefresh_rate 120hz: "+isRefresh_rate);

        // Apply to system
        if(!isRefresh_rate) {
            Settings.Secure.putInt(context.getContentResolver(),"refresh_rate_mode",0);
        } else {
            Settings.Secure.putInt(context.getContentResolver(),"refresh_rate_mode", 2);
        }

        int chk_isRefresh_rate = Settings.Secure.getInt(context.getContentResolver(),
                "refresh_rate_mode", 2);
        boolean bRefreshRate = true;
        if(chk_isRefresh_rate == 0) {
            bRefreshRate = false;
        }
        Log.i(TAG, "Setting for chk_isRefresh_rate 120hz: "+bRefreshRate);
        return bRefreshRate;
    }

    /**
     * Uses flags 0 and defers to the three-argument overload.
     */
    public static PackageInfo getPackageInfoMaintenance(final PackageManager packageManager, final String packageName) {
        return getPackageInfoMaintenance(packageManager, packageName, 0);
    }

    public static PackageInfo getPackageInfoMaintenance(final PackageManager packageManager, final String packageName, final int flags) {
        PackageInfo packageInfo = null;

        try {
            // Always queries user 0; any exception is logged and null is returned.
            packageInfo = SemCompat.semGetPackageInfoAsUser(packageManager, packageName, flags, 0);
        } catch (Exception e) {
            Log.e(TAG, "getPackageInfoMaintenance() ] Exception : " + e.getMessage());
        }

        return packageInfo;
    }

    public static ApplicationInfo getApplicationInfoMaintenance(final PackageManager packageManager, final String packageName) {
        return getApplicationInfoMaintenance(packageManager, packageName, 0);
    }

    /**
     * Returns null when the package is unknown or the lookup fails, otherwise the ApplicationInfo
     * in its PackageInfo.
     */
    public static ApplicationInfo getApplicationInfoMaintenance(final PackageManager packageManager, final String packageName, final int flags) {
        ApplicationInfo appInfo = null;

        try {
            PackageInfo packageInfo =  getPackageInfoMaintenance(packageManager, packageName, flags);
            if(packageInfo == null) {
                Log.e(TAG, "getApplicationInfoMaintenance() ] package info is null");
                return null;
            }

            appInfo = packageInfo.applicationInfo;
        } catch (Exception e) {
            Log.e(TAG, "getApplicationInfoMaintenance() ] Exception : " + e.getMessage());
        }

        return appInfo;
    }

    public static List<ApplicationInfo> getApplicationInfoListMaintenance(final PackageManager packageManager) {
        List<ApplicationInfo> appInfoList = new ArrayList<>();

        try {
            // PackageManager.PackageInfoFlags exists only from API 33. Installed packages for user
            // 0 are fetched with meta-data, and a failure returns a new empty list instead of
            // partial results.
            List<PackageInfo> pkgAppsList = SemCompat.semGetInstalledPackagesAsUser(packageManager, PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA), 0);
            for(PackageInfo packageInfo : pkgAppsList) {
                appInfoList.add(packageInfo.applicationInfo);
            }

        } catch (Exception e) {
            Log.e(TAG, "getApplicationInfoListMaintenance() ] Exception : " + e.getMessage());
            return new ArrayList<>();
        }

        return appInfoList;
    }

    /**
     * Zero and negative sizes give "0 KB". Example: 1536 gives log1024 of about 1.06, so 1 group;
     * 1536/1024 = 1.5, formatted "1.5 KB". 500 gives 0 groups and "500 Bytes".
     */
    public static String adaptSizeByUnit(long size) {
        String resultAppSize = "0 KB";

        if (size <= 0)
            return resultAppSize;

        String[] units = new String[]{"Bytes", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // The pattern keeps at most one decimal place and uses the default locale's decimal
        // separator.
        resultAppSize = new DecimalFormat("###0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];

        return resultAppSize;
    }

    /**
     * Both branches only add window flags and never clear them; enabled also shows the window over
     * the lock screen and dismisses the keyguard. Any exception is printed and ignored.
     */
    public static void setFullScreen(Activity activity, boolean enabled) {
        try {
            Window window = activity.getWindow();
            if (window != null) {
                if(enabled) {
                    int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                    window.addFlags(flags);
                } else {
                    int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                    window.addFlags(flags);
                }
                int visitedibility = window.getDecorView().getSystemUiVisibility();
                // The result is only logged and does not affect the flags applied below.
                boolean isImmersiveModeEnabled = ((visitedibility | 0x1000) == visitedibility);
                Log.d(TAG, "isImmersiveModeEnabled = " + isImmersiveModeEnabled);

                int flag =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

                // XOR flips each of the six bits, so bits already set are cleared; calling the
                // method twice returns those bits to their earlier state.
                window.getDecorView().setSystemUiVisibility(visitedibility ^ flag);

                // Display-cutout modes exist from API 28; short-edges mode lets the content extend
                // into the cutout area.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        Log.d(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                        WindowManager.LayoutParams lp = window.getAttributes();
                        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        window.setAttributes(lp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds a public setAirplaneMode(boolean) on the runtime class of the connectivity service.
     * Returns true only when the call completes; a missing method or a call that throws is caught
     * and gives false.
     */
    public static boolean setAirplaneMode(Context context, boolean enabled) {
        if (context == null) {
            return false;
        }
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (mgr == null) {
            return false;
        }
        try {
            final Method setAirplaneModeMethod
                    = Class.forName(mgr.getClass().getName()).getMethod(
                            "setAirplaneMode", boolean.class);
            if (setAirplaneModeMethod != null) {
                setAirplaneModeMethod.setAccessible(true);
                setAirplaneModeMethod.invoke(mgr, enabled);
                Log.d(TAG, "setAirplaneMode: called successfully");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "setAirplaneMode: failed");
        return false;

    }

    public static boolean getAndroidVersionCheck() {
        return false;
    }

    /**
     * Prefers the app's external cache directory and builds a path under external storage when it
     * is null, missing or the lookup throws. The built path is only returned, not created.
     */
    public static String getCacheDirPath(Context context) {
        String path;

        try {
            File cacheDir = context.getExternalCacheDir();
            if(cacheDir == null || !cacheDir.exists()) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + "Android" + File.separator + "data" + File.separator
                        + "com.samsung.android.app.mobiledoctor" + File.separator + "cache";
                Log.d(TAG, "case 2 path=" + path);
            } else {
                path = cacheDir.getAbsolutePath();
                Log.d(TAG, "path=" + path);
            }
        } catch (Exception e) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "Android" + File.separator + "data" + File.separator
                    + "com.samsung.android.app.mobiledoctor" + File.separator + "cache";
            e.printStackTrace();
        }

        return path;
    }

    //Read stream from output of a file
    public static String readStream(File OpenPath) {
        StringBuilder cmdOutput = new StringBuilder();
        InputStreamReader isr = null;
        BufferedReader br = null;
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(OpenPath);
            isr = new InputStreamReader(fileInputStream);
            br = new BufferedReader(isr);

            String line;
            while((line = br.readLine()) != null){
                cmdOutput.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if (isr != null) isr.close();
                if (br != null) br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fileInputStream != null) fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return cmdOutput.toString();
    }

    /**
     * User rotation only applies while auto-rotate is off, so auto-rotate is switched off first
     * when on. If the auto-rotate setting is missing, the rotation is written through the settings
     * shell command instead.
     */
    public static void rotateScreen(Context context, int rotation) {
        try {
            if(Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            }
            Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, rotation);
        } catch (Settings.SettingNotFoundException e) {
            String cmds[] = {"sh", "-c", String.format("settings put system user_rotation %d", rotation)};
            Utils.shellCommand(cmds);
        }
    }

    /**
     * Scans running processes for the pid and looks up its process name as a package name. A
     * failed lookup, e.g. for a process named "pkg:service", is logged and the scan continues, so
     * the result is null.
     */
    public static String getDefaultPackageNameByPid(ActivityManager amb, PackageManager packageManager, int pid) {
        String packageName = null;

        List<ActivityManager.RunningAppProcessInfo> pids = amb.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : pids) {
            try {
                Log.d(TAG, "getDefaultPackageNameByPid : " + info.pid + " " + info.processName);
                if (info.pid == pid) {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(info.processName, PackageManager.GET_META_DATA);
                    packageName = applicationInfo.packageName;
                    break;
                }
            } catch (Throwable throwable) {
                Log.e(TAG, "Error checking process information.", throwable);
            }
        }
        return packageName;
    }

    public static boolean isDeviceUserRepairMode(Context context) {
        Log.i(TAG, "Check MaintenanceMode mode");
        try {
            // Returns true only when the context and activity manager are available and the
            // current user id is 77; any error is printed and gives false.
            if(context != null) {
                // check MaintenanceMode mode
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if(activityManager != null){
                    int currentUserId = SemCompat.semGetCurrentUser();
                    // user 77 is the maintenance mode user
                    if (currentUserId == 77) {
                        // Maintenance state
                        Log.i(TAG, "MaintenanceMode mode: true");
                        return true;
                    }
                } else {
                    Log.i(TAG, "MaintenanceMode mode: activitymanager is null");
                    return false;
                }
            } else {
                Log.i(TAG, "MaintenanceMode mode: context is null");
                return false;
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        Log.i(TAG, "MaintenanceMode mode: false");
        return false;
    }

    public static boolean isAgreeLogMaintenanceMode() {
        // Only checks that the path exists; its contents and whether it is a file or a directory
        // are not checked.
        File logMaintenanceModeFile = new File("/data/log/repairdump");
        if (logMaintenanceModeFile.exists() == true) {
            Log.i(TAG, "isAgreeLogMaintenanceMode - true");
            return true;
        } else {
            Log.i(TAG, "isAgreeLogMaintenanceMode - false");
            return false;
        }
    }

    // check device is NoReceiver
    public static boolean isNoReceiverModel(){
        // Substring matching, so any model string containing one of these fragments anywhere
        // counts.
        if (Build.MODEL.contains("X20") || Build.MODEL.contains("X21") || Build.MODEL.contains("X30") ||
                Build.MODEL.contains("X11") || Build.MODEL.contains("T636") || Build.MODEL.contains("T509"))
            return true;
        else
            return false;
    }

    /**
     * Needs exactly 11 characters and maps the character at index 3 to a year. Example: 'R' there
     * gives 2021. A letter not in the table, or a lowercase one, makes get return null; unboxing
     * then throws and 9999 is returned.
     */
    public static int GetDeviceProductionYear(String SerialNumber) {
        if(SerialNumber == null) return 9999;
        if(SerialNumber.length() != 11) return 9999;

        Map<Character, Integer> YearTable = new HashMap<>();
        YearTable.put('B', 2011); YearTable.put('C', 2012); YearTable.put('D', 2013); YearTable.put('F', 2014);
        YearTable.put('G', 2015); YearTable.put('H', 2016); YearTable.put('J', 2017); YearTable.put('K', 2018);
        YearTable.put('M', 2019); YearTable.put('N', 2020); YearTable.put('R', 2021); YearTable.put('T', 2022);

        try {
            return YearTable.get(SerialNumber.charAt(3));
        } catch (Exception e) {
            return 9999;
        }
    }

    /**
     * Maps the character at index 4: '1' to '9' give 1 to 9 and 'A' to 'C' give 10 to 12. Any
     * other character, a null serial or a wrong length gives 12.
     */
    public static int GetDeviceProductionMonth(String SerialNumber) {
        if(SerialNumber == null) return 12;
        if(SerialNumber.length() != 11) return 12;

        Map<Character, Integer> MonthTable = new HashMap<>();
        MonthTable.put('1', 1); MonthTable.put('2', 2); MonthTable.put('3', 3); MonthTable.put('4', 4);
        MonthTable.put('5', 5); MonthTable.put('6', 6); MonthTable.put('7', 7); MonthTable.put('8', 8);
        MonthTable.put('9', 9); MonthTable.put('A', 10); MonthTable.put('B', 11); MonthTable.put('C', 12);

        try {
            return MonthTable.get(SerialNumber.charAt(4));
        } catch (Exception e) {
            return 12;
        }
    }

    /**
     * mkdir creates only the last path element, so it fails quietly if a parent is missing; the
     * result is not checked.
     */
    public static void tryCreateDir(String path){
        try {
            File file = new File(path);
            if (!file.exists())
                file.mkdir();
        } catch (Exception ignore) { }
    }
}
