/*
 * Static device-test helpers: they read single values from sysfs and property nodes, classify the
 * device by model substrings and platform feature flags, copy bundled assets to external storage,
 * send log-collection broadcasts, and validate camera and display calibration data. Every method
 * is static, and the only mutable shared state is camInfo, camInfoBundle and the cached
 * supportCamtypeIF string. camInfo has to be filled before doParsingCamInfo runs, and getCamType
 * only returns non-empty values after that parse. Most methods log and swallow failures, returning
 * a fallback such as "", "NA", "N/A", false, 0 or null instead of throwing.
 */
package com.samsung.android.app.mobiledoctor.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.UserHandle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.ByteUtil;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.bio.fingerprint.SemFingerprintManager;
import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.gdproxy.GdSystemProperties;
import com.samsung.gdproxy.SEPVerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.samsung.android.compat.SemCompat;

public class Common {
    private static final String TAG = "Common";
    /**
     * Raw comma-separated camera description whose entries are slash-separated triples; it is
     * assigned outside this class and turned into camInfoBundle entries by doParsingCamInfo, which
     * does nothing while it is empty.
     */
    public static String camInfo = "";
    /**
     * Cache for isSupportCamTypeIF: empty means not computed yet, after which it holds "yes" or
     * "no" for the rest of the process.
     */
    private static String supportCamtypeIF = "";
    /**
     * Key/value store filled by doParsingCamInfo and read by getCamType with "" as the default;
     * nothing in this class ever clears it, so entries from earlier parses remain.
     */
    public static GDBundle camInfoBundle = new GDBundle("CAM_INFO");
    /**
     * Slot numbers into the flag line read by getSvcNv, running 1 to 8, where slot n is character
     * n-1 of that line; getSvcNv sizes its array from NV_MULTI_CAM_CAL, so that constant must stay
     * the highest slot.
     */
    public static int NV_TSP_CAL = 1;
    public static int NV_SPK_CAL = 2;
    public static int NV_FT_CAL = 3;
    public static int NV_OPTICAL_FINGER_PRINT_CAL = 4;
    public static int NV_TOF_CAM_CAL = 5;
    public static int NV_DIGIT_HALL_IC_CAL = 6;
    public static int NV_MMWAVE_RF_CAL = 7;
    public static int NV_MULTI_CAM_CAL = 8;

    public static int getDeviceWidth(Context context) {
        // "window" is the Context.WINDOW_SERVICE name; the deprecated Display.getWidth reports the
        // width for the current rotation, so it swaps with the height when the device turns.
        Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
        int width = display.getWidth();
        Log.i(TAG, "display.getWidth() : " + width);
        return width;
    }

    public static int getDeviceHeight(Context context) {
        // Same lookup as getDeviceWidth; the height also follows the current rotation.
        Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
        int height = display.getHeight();
        Log.i(TAG, "display.getHeight() : " + height);
        return height;
    }

    /**
     * Returns just the first line of the file, trimmed, or "" when the file is empty, missing or
     * unreadable; because failures only print a stack trace, callers cannot tell an empty node
     * from an error.
     */
    public static String GetTextFromFile(String fileName) {
        String val = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(fileName), 8096);
            String curLine = reader.readLine();
            if (curLine != null) {
                val = curLine.trim();
            }
            Log.i(TAG, "GetTextFromFile : result - " + val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The close runs after the try, so it also runs when reading failed after the open
        // succeeded; reader is null only when the open itself threw.
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return val;
    }

    /**
     * Returns "NA" when the node is absent, while CheckFrontCameraFw uses "N/A", so callers
     * comparing against the missing-node sentinel must use the matching spelling; a present but
     * unreadable node yields "" instead.
     */
    public static String CheckFrontCameraFw_Factory() {
        String strRet;
        File front_file = new File("/sys/class/camera/front/front_checkfw_factory");
        if (front_file.exists()) {
            Log.i(TAG, "front_file.exists() ");
            strRet = GetTextFromFile("/sys/class/camera/front/front_checkfw_factory");
        } else {
            strRet = "NA";
        }
        Log.i(TAG, "front_checkfw_factory : " + strRet);
        return strRet;
    }

    /**
     * Same flow as the factory check but reads the front_camfw node and uses "N/A" as the
     * missing-node value.
     */
    public static String CheckFrontCameraFw() {
        String strRet;
        File front_file = new File("/sys/class/camera/front/front_camfw");
        if (front_file.exists()) {
            Log.i(TAG, "front_file.exists() ");
            strRet = GetTextFromFile("/sys/class/camera/front/front_camfw");
        } else {
            strRet = "N/A";
        }
        Log.i(TAG, " front_camfw : " + strRet);
        return strRet;
    }

    /**
     * Rear counterpart of CheckFrontCameraFw_Factory with the same "NA" sentinel for a missing
     * node.
     */
    public static String CheckRearCameraFw_Factory() {
        String strRet;
        File rear_file = new File("/sys/class/camera/rear/rear_checkfw_factory");
        if (rear_file.exists()) {
            strRet = GetTextFromFile("/sys/class/camera/rear/rear_checkfw_factory");
        } else {
            strRet = "NA";
        }
        Log.i(TAG, "rear_fw_chk : " + strRet);
        return strRet;
    }

    /**
     * Rear counterpart of CheckFrontCameraFw, returning "N/A" when rear_camfw does not exist.
     */
    public static String CheckRearCameraFw() {
        String strRet;
        File rear_file = new File("/sys/class/camera/rear/rear_camfw");
        if (rear_file.exists()) {
            strRet = GetTextFromFile("/sys/class/camera/rear/rear_camfw");
        } else {
            strRet = "N/A";
        }
        Log.i(TAG, " rear_fwVer_chk : " + strRet);
        return strRet;
    }

    public static boolean isGalaxyS5Model() {
        // A substring match, so any model string that contains G900 anywhere counts.
        if (Build.MODEL.contains("G900")) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the camera test package for this platform level is installed: the first
     * package name is checked when either Build.VERSION.SDK_INT or SemCompat.SEM_FIRST_SDK_INT is
     * below 33, and the second only when both are 33 or higher. The supported_cameraIds read is
     * only logged.
     */
    public static boolean camVersionCheck(Context context) {
        boolean isInstall;
        Log.i(TAG, "supportCam : " + Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds"));
        String verName = "com.sec.factory.cameralyzer";
        if (Build.VERSION.SDK_INT < 33 || SemCompat.SEM_FIRST_SDK_INT < 33) {
            isInstall = isInstallApp(context, verName);
            Log.i(TAG, "isInstallCZR : " + isInstall);
        } else {
            verName = "com.sec.factory.camera";
            isInstall = isInstallApp(context, verName);
            Log.i(TAG, "isInstallFACAM : " + isInstall);
        }
        return isInstall;
    }

    /**
     * Works in two stages: at SEP API level 2801 or higher it asks the fingerprint manager for the
     * sensor type, and type 2 returns true at once; at lower levels, or for any other type, the
     * answer comes from the model-substring list.
     */
    public static boolean isOpticalFPModels(Context context) {
        boolean isOpticalFP = false;
        if (SEPVerManager.getSEPApiVer() >= 2801) {
            int SensorTypeSEP = SemFingerprintManager.createInstance(context).getCharacteristics().getSensorType();
            Log.i(TAG, "SEPApiVer SENSOR_TYPE : " + SensorTypeSEP);
            if (SensorTypeSEP == 2) {
                // Every call that reaches this branch deletes the cell_id file if it exists,
                // before returning true, so merely querying support has this side effect; the
                // delete result is only logged.
                File delPath = new File("efs/biometrics/meta/cell_id");
                if (delPath.exists()) {
                    Log.i(TAG, "delete_cell_info : " + delPath.delete());
                }
                return true;
            }
        }
        if (Build.MODEL.contains("A50") || Build.MODEL.contains("A70") || Build.MODEL.contains("A80") || Build.MODEL.contains("T86")) {
            isOpticalFP = true;
        }
        return isOpticalFP;
    }

    public static boolean isGuardianMModel() {
        // Any non-empty value counts as support whatever its content; only a value equal to ""
        // returns false.
        String boot_prop = GdSystemProperties.get("ro.boot.grdm_status");
        Log.i(TAG, "isGuardianMModel : " + boot_prop);
        if ("".equals(boot_prop)) {
            Log.i(TAG, "Not support");
            return false;
        }
        return true;
    }

    public static boolean isFolderableModels() {
        // The negated AND chain is equivalent to an OR of contains checks, so a model qualifies
        // when any listed substring occurs in Build.MODEL.
        if (!Build.MODEL.contains("F90") && !Build.MODEL.contains("SCV44") && !Build.MODEL.contains("W2020") && !Build.MODEL.contains("F91") && !Build.MODEL.contains("F92") && !Build.MODEL.contains("F93") && !Build.MODEL.contains("F94") && !Build.MODEL.contains("F95") && !Build.MODEL.contains("SC-55B") && !Build.MODEL.contains("SC-55C") && !Build.MODEL.contains("SC-55D") && !Build.MODEL.contains("SC-55E") && !Build.MODEL.contains("SCG16") && !Build.MODEL.contains("SCG05") && !Build.MODEL.contains("SCG11") && !Build.MODEL.contains("SCG22") && !Build.MODEL.contains("SCG28") && !Build.MODEL.contains("W2021") && !Build.MODEL.contains("W2022") && !Build.MODEL.contains("W9023") && !Build.MODEL.contains("W9024") && !Build.MODEL.contains("W9025")) {
            return false;
        }
        return true;
    }

    public static boolean hasMidSubDispModel() {
        // Same substring rule as isFolderableModels, applied to a separate list of model codes.
        if (!Build.MODEL.contains("F71") && !Build.MODEL.contains("F72") && !Build.MODEL.contains("F73") && !Build.MODEL.contains("F74") && !Build.MODEL.contains("SC-54B") && !Build.MODEL.contains("SC-54C") && !Build.MODEL.contains("SC-54D") && !Build.MODEL.contains("SC-54E") && !Build.MODEL.contains("SCG12") && !Build.MODEL.contains("SCG17") && !Build.MODEL.contains("SCG23") && !Build.MODEL.contains("SCG29") && !Build.MODEL.contains("W7023") && !Build.MODEL.contains("W7024") && !Build.MODEL.contains("W7025")) {
            return false;
        }
        return true;
    }

    public static boolean isSpenBtModels() {
        // True when Build.MODEL contains any listed code; matching by substring means a short code
        // such as N97 also covers every longer model string that includes it.
        if (!Build.MODEL.contains("N96") && !Build.MODEL.contains("N97") && !Build.MODEL.contains("T86") && !Build.MODEL.contains("SC-01M") && !Build.MODEL.contains("SCV45") && !Build.MODEL.contains("N77") && !Build.MODEL.contains("SC-53A") && !Build.MODEL.contains("SCG06") && !Build.MODEL.contains("N98") && !Build.MODEL.contains("S908") && !Build.MODEL.contains("S918") && !Build.MODEL.contains("S928")) {
            return false;
        }
        return true;
    }

    public static boolean isSpenBattDistinguishModels() {
        // This list is the isSpenBtModels list without N96, N77 and S928, so every model matched
        // here also passes isSpenBtModels.
        if (!Build.MODEL.contains("N97") && !Build.MODEL.contains("T86") && !Build.MODEL.contains("SC-01M") && !Build.MODEL.contains("SCV45") && !Build.MODEL.contains("SC-53A") && !Build.MODEL.contains("SCG06") && !Build.MODEL.contains("N98") && !Build.MODEL.contains("S908") && !Build.MODEL.contains("S918")) {
            return false;
        }
        return true;
    }

    public static boolean supportUpDownButton() {
        // Only models containing T260 report no up/down buttons; every other model returns true.
        // The same code marks a model as having no camera or speaker in isNoCamModel and
        // isNoSpeakerModel.
        if (Build.MODEL.contains("T260")) {
            Log.i(TAG, "Not support up and down button!");
            return false;
        }
        return true;
    }

    public static boolean supportBixbyButton() {
        // Substring OR over the listed codes; the force-touch list below overlaps heavily with
        // this one but is not identical.
        if (!Build.MODEL.contains("G95") && !Build.MODEL.contains("G892A") && !Build.MODEL.contains("N95") && !Build.MODEL.contains("W2018") && !Build.MODEL.contains("W2019") && !Build.MODEL.contains("G96") && !Build.MODEL.contains("N96") && !Build.MODEL.contains("G885") && !Build.MODEL.contains("A920") && !Build.MODEL.contains("G887") && !Build.MODEL.contains("SC-01K") && !Build.MODEL.contains("SCV37") && !Build.MODEL.contains("SC-02K") && !Build.MODEL.contains("SCV38") && !Build.MODEL.contains("SC-03K") && !Build.MODEL.contains("SCV39") && !Build.MODEL.contains("SC-01L") && !Build.MODEL.contains("SCV40") && !Build.MODEL.contains("G97") && !Build.MODEL.contains("SC-04L") && !Build.MODEL.contains("SC-03L") && !Build.MODEL.contains("SCV41") && !Build.MODEL.contains("SCV42") && !Build.MODEL.contains("SC-05L")) {
            return false;
        }
        return true;
    }

    public static boolean supportForceTouchButton() {
        // Same substring rule; this list includes several codes that the previous list does not,
        // such as SC-02J and SCV36.
        if (!Build.MODEL.contains("G95") && !Build.MODEL.contains("G892A") && !Build.MODEL.contains("N95") && !Build.MODEL.contains("G96") && !Build.MODEL.contains("N96") && !Build.MODEL.contains("SC-01K") && !Build.MODEL.contains("SCV37") && !Build.MODEL.contains("SC-02K") && !Build.MODEL.contains("SCV38") && !Build.MODEL.contains("SC-03K") && !Build.MODEL.contains("SCV39") && !Build.MODEL.contains("SC-01L") && !Build.MODEL.contains("SCV40") && !Build.MODEL.contains("SC-02J") && !Build.MODEL.contains("SCV36") && !Build.MODEL.contains("SC-03J") && !Build.MODEL.contains("SCV35")) {
            return false;
        }
        return true;
    }

    public static boolean supportUserButton() {
        // The operator check runs first and wins: when isKodiakOperator is true the result is
        // false whatever the model, and the reflection lookup is repeated on every call.
        if (isKodiakOperator()) {
            return false;
        }
        if (Build.MODEL.contains("G889") || Build.MODEL.contains("T54") || Build.MODEL.contains("G715") || Build.MODEL.contains("T57") || Build.MODEL.contains("G525") || Build.MODEL.contains("G736") || Build.MODEL.contains("T636") || Build.MODEL.contains("G556") || Build.MODEL.contains("X300") || Build.MODEL.contains("X306") || Build.MODEL.contains("X308")) {
            Log.i(TAG, "Support user button()");
            return true;
        }
        return false;
    }

    public static boolean supportEmergencyButton() {
        // Same operator gate as supportUserButton; all three codes here also appear in that
        // method's list, so any model reporting this button also reports a user button.
        if (isKodiakOperator()) {
            return false;
        }
        if (Build.MODEL.contains("G889") || Build.MODEL.contains("G715") || Build.MODEL.contains("G736")) {
            Log.i(TAG, "Support emergency button()");
            return true;
        }
        return false;
    }

    public static boolean isBeyondModel() {
        // The four separate checks amount to an OR over G97, SCV41, SCV42, SC-03L, SC-04L and
        // SC-05L.
        if (Build.MODEL.contains("G97") || Build.MODEL.contains("SCV41")) {
            return true;
        }
        if (Build.MODEL.contains("SCV42")) {
            return true;
        }
        if (Build.MODEL.contains("SC-03L") || Build.MODEL.contains("SC-04L")) {
            return true;
        }
        if (Build.MODEL.contains("SC-05L")) {
            return true;
        }
        return false;
    }

    /**
     * Reads the PTT feature flag through reflection on a static field first, and consults the
     * floating-feature store only when that lookup throws; get(0) passes a placeholder receiver,
     * which a static field read ignores.
     */
    public static boolean isKodiakOperator() {
        boolean isKodiak;
        try {
            Class<?> pf_common = Class.forName("com.sec.android.app.SecProductFeature_COMMON");
            isKodiak = pf_common != null ? ((Boolean) pf_common.getField("SEC_PRODUCT_FEATURE_COMMON_SUPPORT_PTT").get(0)).booleanValue() : false;
        } catch (Exception e) {
            e.printStackTrace();
            // Assigned false before the fallback so the flag is definitely set if the fallback
            // fails too; NoClassDefFoundError gets its own catch because it is an Error, which
            // catch (Exception) would not intercept.
            isKodiak = false;
            try {
                isKodiak = SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_COMMON_SUPPORT_PTT");
                Log.i(TAG, "Floating isKodiakOperator : " + isKodiak);
            } catch (NoClassDefFoundError e2) {
                e2.printStackTrace();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        if (isKodiak) {
            Log.i(TAG, "isKodiakOperator : true");
        } else {
            Log.i(TAG, "isKodiakOperator : false");
        }
        return isKodiak;
    }

    /**
     * True when Build.MODEL contains any of the five listed codes, compared as substrings.
     */
    public static boolean isHRGBHRMSensor() {
        if (!Build.MODEL.contains("G960") && !Build.MODEL.contains("G965") && !Build.MODEL.contains("N960") && !Build.MODEL.contains("G973") && !Build.MODEL.contains("G975")) {
            return false;
        }
        return true;
    }

    /**
     * Runs the argument array directly as a process (a shell only if cmd names one) and gathers
     * standard output line by line, appending '\n' after each, so non-empty output always ends in
     * a newline; standard error is not read. On failure it returns whatever was collected so far,
     * possibly "".
     */
    public static String shellCommand(String[] cmd) {
        StringBuffer s2 = new StringBuffer();
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                s2.append(line);
                s2.append('\n');
            }
            // Reached only after readLine returns null, meaning the process has closed its
            // standard output.
            p.destroy();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.i(TAG, "Unable to execute [" + cmd[0] + "] command");
            Log.i(TAG, "Unable to execute [" + cmd[1] + "] command");
        }
        return s2.toString();
    }

    /**
     * Produces a fixed-width 15-character stamp in the default time zone; because the fields run
     * from year down to second, these strings sort lexically in time order.
     */
    public static String getCurrentDateTime() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    /**
     * Deletes depth-first: subdirectories are emptied by recursion before the final delete removes
     * the now-empty directory. A plain file also works, because listFiles returns null for it and
     * only the final delete runs. Failed deletes and exceptions are ignored, so a partial removal
     * goes unreported.
     */
    public static void DeleteDir(String dirPath) {
        try {
            File file = new File(dirPath);
            File[] files = file.listFiles();
            if (files != null) {
                for (File asd : files) {
                    if (asd.isDirectory()) {
                        DeleteDir(asd.getAbsolutePath());
                    } else {
                        asd.delete();
                    }
                }
            }
            file.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors an asset subtree into dir: AssetManager.list returns no entries for a plain file, so
     * that case goes to copyFile. For a folder it creates dir/file and recurses on each child
     * using the asset-relative path, so parents always exist before their children and a single
     * mkdir per level is enough. An empty asset folder also lists no entries, so it is handed to
     * copyFile, where the failed open is logged.
     */
    public static void copyAssets(String file, String dir, Context context) {
        AssetManager assetManager = context.getAssets();
        try {
            String[] files = assetManager.list(file);
            if (files.length == 0) {
                copyFile(file, dir, context);
                return;
            }
            String strPath = dir + "/" + file;
            File path = new File(strPath);
            if (!path.exists()) {
                if (!path.mkdir()) {
                    Log.e(TAG, "No create external directory: " + path);
                }
            }
            for (String copyAssets : files) {
                copyAssets(file + "/" + copyAssets, dir, context);
            }
        } catch (IOException e) {
            Log.e(TAG, "I/O Exception", e);
        }
    }

    /**
     * Streams a single asset to dir/filename in 1 KB chunks; filename may contain slashes, so its
     * parent directory must already exist, which copyAssets ensures. FileOutputStream truncates an
     * existing file, so an earlier copy is overwritten.
     */
    public static void copyFile(String filename, String dir, Context context) {
        Log.i(TAG, "copyAssets: " + filename + " , " + dir);
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        OutputStream myOutput = null;
        try {
            inputStream = assetManager.open(filename);
            String strOutFilename = dir + "/" + filename;
            myOutput = new FileOutputStream(strOutFilename);
            byte[] buffer = new byte[1024];
            while (true) {
                int length = inputStream.read(buffer);
                if (length == -1) {
                    break;
                }
                myOutput.write(buffer, 0, length);
            }
            // The finally block closes both streams again; any exception from that repeat close is
            // swallowed by the empty catches.
            inputStream.close();
            myOutput.flush();
            myOutput.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                }
            }
            if (myOutput != null) {
                try {
                    myOutput.close();
                } catch (IOException e3) {
                }
            }
        }
    }

    public static boolean getPath(Context mContext, String file_path) {
        // Returns whether file_path exists, logging either outcome; nothing is created or copied
        // here.
        if (new File(file_path).exists()) {
            Log.i(TAG, "file_exists path=" + file_path);
            return true;
        }
        Log.i(TAG, "file_not_exists path=" + file_path);
        return false;
    }

    public static boolean getHtmlPath(Context mContext, String html_fileName) {
        // Looks for html/<name>.html under the app's external files directory; when it is missing,
        // the whole html asset folder is copied there and false is still returned, so a second
        // call normally finds the file.
        String strPath = mContext.getExternalFilesDir(null).getAbsolutePath() + "/html/" + html_fileName + ".html";
        if (new File(strPath).exists()) {
            Log.i(TAG, "html_file exists path=" + strPath);
            return true;
        }
        copyAssets("html", mContext.getExternalFilesDir(null).getAbsolutePath(), mContext);
        Log.i(TAG, "html_file not exists path=" + strPath);
        return false;
    }

    public static String getSlideMotorCnt(Context context) {
        // Runs cat through sh and returns the first output line; if the file is missing, cat
        // writes only to standard error, the captured text is "", and "".split("\n") yields one
        // empty element, so the result is "".
        String[] cmd = new String[]{"sh", "-c", "cat /efs/CamMotorSlideCnt"};
        String val = shellCommand(cmd);
        String[] result = val.split("\n");
        Log.i(TAG, "getSlideMotorCnt : " + val + " result[0] : " + result[0]);
        return result[0];
    }

    /**
     * Reads the flag line and maps character j-1 to slot j for slots NV_TSP_CAL through
     * NV_MULTI_CAM_CAL; for example, the line "PPNNNNNP" makes slots 1, 2 and 8 return true. A
     * missing file or an empty line returns false.
     */
    public static boolean getSvcNv(Context context, int loc) {
        boolean result = false;
        File pfile = new File("/efs/FactoryApp/svc_cal_nv");
        Log.i(TAG, "Check svcNv path: /efs/FactoryApp/svc_cal_nv");
        if (pfile.exists()) {
            String strRet = GetTextFromFile("/efs/FactoryApp/svc_cal_nv");
            Log.i(TAG, "getSvcNv exists :" + strRet);
            if (strRet.length() > 0) {
                // Sized NV_MULTI_CAM_CAL + 1 = 9 so indices match slot numbers directly; index 0
                // keeps the default '\0'.
                char[] supportSVCNv = new char[(NV_MULTI_CAM_CAL + 1)];
                for (int j = NV_TSP_CAL; j <= NV_MULTI_CAM_CAL; j++) {
                    supportSVCNv[j] = strRet.charAt(j - 1);
                    Log.i(TAG, "supportSVCNv[" + j + "]=" + supportSVCNv[j]);
                }
                // Only an uppercase 'P' counts as set; any other character, and slot 0, give
                // false.
                if (supportSVCNv[loc] == 'P') {
                    result = true;
                }
            }
            Log.i(TAG, "getSvcNv_result:" + result + " index = " + loc);
            return result;
        }
        Log.i(TAG, "no data file");
        return false;
    }

    public static boolean isInstallApp(Context context, String targetPackage) {
        // Linear scan of the installed-package list fetched with flags 0, comparing package names
        // exactly and case-sensitively.
        List<PackageInfo> pkgList = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < pkgList.size(); i++) {
            if (targetPackage.equals(pkgList.get(i).packageName)) {
                Log.i(TAG, "have_same appName : " + targetPackage + " / " + pkgList.get(i).packageName);
                return true;
            }
        }
        Log.i(TAG, "Do not have_same appName : " + targetPackage + " / ");
        return false;
    }

    /**
     * Models containing A207 return true immediately; otherwise the manufacturing type comes from
     * reflection, falls back to the floating-feature store only if reflection throws, and only the
     * exact lowercase value "jdm" counts.
     */
    public static boolean isJDMmodel() {
        String fieldJDM;
        if (Build.MODEL.contains("A207")) {
            return true;
        }
        boolean rtn = false;
        try {
            Class<?> pf_common = Class.forName("com.sec.android.app.SecProductFeature_COMMON");
            if (pf_common != null) {
                fieldJDM = (String) pf_common.getField("SEC_PRODUCT_FEATURE_COMMON_CONFIG_DEVICE_MANUFACTURING_TYPE").get(0);
                Log.i(TAG, "fieldJDM : " + fieldJDM);
                if ("jdm".equals(fieldJDM)) {
                    rtn = true;
                }
            }
        } catch (Exception e) {
            try {
                fieldJDM = SemFloatingFeature.getInstance().getString("SEC_FLOATING_FEATURE_COMMON_CONFIG_DEVICE_MANUFACTURING_TYPE");
                Log.i(TAG, "Floating fieldJDM : " + fieldJDM);
                if ("jdm".equals(fieldJDM)) {
                    rtn = true;
                }
            } catch (NoClassDefFoundError e2) {
            } catch (Exception e3) {
            }
        }
        return rtn;
    }

    /**
     * Sends the DIAGTOOLEX broadcast to the user handle for uid 0 with an extra flag set. If that
     * call fails with an Exception or an Error, the broadcast is sent again to an explicitly named
     * receiver component in the current user.
     */
    public static void get5Glog(Context context) {
        try {
            Intent intenttest = new Intent("com.samsung.android.mobiledoctor.DIAGTOOLEX");
            intenttest.addFlags(16777216);
            context.sendBroadcastAsUser(intenttest, UserHandle.getUserHandleForUid(0));
        } catch (Exception e) {
            e.printStackTrace();
            Intent intenttest = new Intent("com.samsung.android.mobiledoctor.DIAGTOOLEX");
            intenttest.setComponent(new ComponentName("com.sec.app.RilErrorNotifier", "com.sec.app.RilErrorNotifier.PhoneErrorReceiver"));
            context.sendBroadcast(intenttest);
        } catch (Error e2) {
            e2.printStackTrace();
            Intent intenttest = new Intent("com.samsung.android.mobiledoctor.DIAGTOOLEX");
            intenttest.setComponent(new ComponentName("com.sec.app.RilErrorNotifier", "com.sec.app.RilErrorNotifier.PhoneErrorReceiver"));
            context.sendBroadcast(intenttest);
        }
    }

    /**
     * Same send-as-user-then-fallback pattern as get5Glog, except the fallback is an implicit
     * broadcast with no component set.
     */
    public static void getAPMlog(Context context) {
        try {
            Log.i(TAG, "getAPMlog()");
            context.sendBroadcastAsUser(new Intent("com.samsung.android.mobiledoctor.GETAPMDATAFILES"), UserHandle.getUserHandleForUid(0));
        } catch (Exception e) {
            e.printStackTrace();
            context.sendBroadcast(new Intent("com.samsung.android.mobiledoctor.GETAPMDATAFILES"));
        } catch (Error e2) {
            e2.printStackTrace();
            context.sendBroadcast(new Intent("com.samsung.android.mobiledoctor.GETAPMDATAFILES"));
        }
    }

    public static boolean isNewQRtestmodel(Context context) {
        int verCode = getCameralyzerVer(context);
        Log.i(TAG, "isNewQRtestmodel() verCode : " + verCode);
        // getCameralyzerVer returns 0 when the package is absent, which is below the threshold and
        // yields false.
        if (verCode >= 311911190) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same branch rule as camVersionCheck, so both agree on which package is checked; it
     * returns the deprecated int versionCode, or 0 when the package is not installed.
     */
    public static int getCameralyzerVer(Context context) {
        int verCode = 0;
        String targetPackage = "com.sec.factory.cameralyzer";
        try {
            if (Build.VERSION.SDK_INT < 33 || SemCompat.SEM_FIRST_SDK_INT < 33) {
                verCode = context.getPackageManager().getPackageInfo(targetPackage, 128).versionCode;
            } else {
                verCode = context.getPackageManager().getPackageInfo("com.sec.factory.camera", 128).versionCode;
            }
            Log.i(TAG, "verName : " + verCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    /**
     * Maps positions 0 through 8 to fixed RGB colours; every other position, negatives included,
     * gets the final colour, so positions 9, 10 and up all share it.
     */
    public static int getDeviceColor(int position) {
        if (position == 0) {
            return Color.rgb(244, 148, 0);
        }
        if (position == 1) {
            return Color.rgb(101, 86, 164);
        }
        if (position == 2) {
            return Color.rgb(0, 64, 24);
        }
        if (position == 3) {
            return Color.rgb(0, 120, 255);
        }
        if (position == 4) {
            return Color.rgb(0, 53, 197);
        }
        if (position == 5) {
            return Color.rgb(170, 227, 171);
        }
        if (position == 6) {
            return Color.rgb(74, 135, 72);
        }
        if (position == 7) {
            return Color.rgb(255, 219, 68);
        }
        if (position == 8) {
            return Color.rgb(150, 79, 159);
        }
        return Color.rgb(170, 206, 56);
    }

    /**
     * Deletes a fixed set of files under /sdcard when present; each delete result is ignored, so a
     * file that cannot be removed stays without notice.
     */
    public static void removeTempFile() {
        File poc_file = new File("/sdcard/poc.vec");
        File preview_w_file = new File("/sdcard/Preview_W.png");
        File preview_w_low_file = new File("/sdcard/Preview_W_Low.png");
        File measuring_before_file = new File("/sdcard/Measuring_Before_JND.png");
        File summary_file = new File("/sdcard/Summary.png");
        File sb_file = new File("/sdcard/SecBurninProfiler.apk");
        File compare_file = new File("/sdcard/Compare.log");
        if (measuring_before_file.exists()) {
            measuring_before_file.delete();
        }
        if (summary_file.exists()) {
            summary_file.delete();
        }
        if (poc_file.exists()) {
            poc_file.delete();
        }
        if (preview_w_file.exists()) {
            preview_w_file.delete();
        }
        if (preview_w_low_file.exists()) {
            preview_w_low_file.delete();
        }
        if (sb_file.exists()) {
            sb_file.delete();
        }
        if (compare_file.exists()) {
            compare_file.delete();
        }
        Log.i(TAG, "removeTempFile()_burnin_data");
    }

    /**
     * Accepts a calibration file only if it belongs to this device. Checks run in order: front
     * module id readable, display cell id readable, file exactly 1921 bytes, then both embedded
     * ids equal to the live ones. The first failed check returns false, and byte 15 between the
     * two fields is never compared.
     */
    public static boolean checkUDC_CAL_History(String cal_path) {
        Log.i(TAG, "checkUDC_CAL_History : " + cal_path);
        try {
            String module_id = Utils.readOneLine("/sys/class/camera/front/front_moduleid");
            if (module_id == null || module_id == "") {
                Log.e(TAG, "checkEquipmentIDs read moduleid fail");
                return false;
            }
            // ReadOCTACellID returns "N/A" rather than "" when the node cannot be read, so that
            // case passes this check and is rejected later by the id comparison.
            String cell_id = ReadOCTACellID();
            if (cell_id == null || cell_id == "") {
                Log.e(TAG, "checkEquipmentIDs read octa cell id fail");
                return false;
            }
            byte[] cal_data = Utils.readBytesFile(cal_path);
            if (!checkCalMapBuffer(cal_data)) {
                Log.e(TAG, "checkEquipmentIDs fail to read cal map from " + cal_path);
                return false;
            }
            // The cal map stores the module id at offset 0 and the OCTA cell id at offset 16
            byte[] read_module_id_cali = new byte[15];
            byte[] read_cell_id_cali = new byte[22];
            System.arraycopy(cal_data, 0, read_module_id_cali, 0, 15);
            System.arraycopy(cal_data, 16, read_cell_id_cali, 0, 22);
            // The byte slices are decoded with the default charset and compared with equals, so
            // the live ids must be exactly 15 and 22 characters long to match; a shorter live id
            // never equals the fixed-length slice.
            String read_module_id = new String(read_module_id_cali);
            String read_cell_id = new String(read_cell_id_cali);
            if (!module_id.equals(read_module_id)) {
                Log.e(TAG, "checkEquipmentIDs module id mismatch : " + module_id + " : " + read_module_id);
                return false;
            } else if (!cell_id.equals(read_cell_id)) {
                Log.e(TAG, "checkEquipmentIDs octa cell id mismatch : " + cell_id + " : " + read_cell_id);
                return false;
            } else {
                Log.i(TAG, "checkUDC_CAL_History OK !!");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } catch (Error e2) {
            e2.printStackTrace();
            return false;
        }
    }

    /**
     * Reads 32 bytes as 16 pairs, each turned into the decimal text "whole.fraction" built from
     * the two signed byte values; bytes 12 and 5 give "12.5", and bytes 12 and 50 give the same
     * 12.5. Only pairs 2, 5, 7, 8 and 12 are range-checked, and a failure clears rtn while the
     * loop continues so every value is still logged.
     */
    public static boolean checkUdcData() {
        boolean rtn = true;
        Log.i(TAG, "checkUdcData");
        try {
            byte[] udcData = Utils.readBytesFile("/sys/class/lcd/panel/udc_data");
            if (udcData == null || udcData.length == 0) {
                Log.i(TAG, "UDC data is Invalid");
                return false;
            }
            Log.i(TAG, "udcData :" + ByteUtil.byteBufferToString(udcData, 32));
            for (int i = 0; i < 16; i++) {
                int index = i * 2;
                // A negative second byte produces text like "1.-3", which Float.parseFloat
                // rejects; like data shorter than 32 bytes, this throws and makes the method
                // return false.
                float udcFloat = Float.parseFloat(String.format("%d.%d", Byte.valueOf(udcData[index]), Byte.valueOf(udcData[index + 1])));
                Log.i(TAG, "UDC_DATA[" + i + "] " + udcFloat);
                if (i == 2) {
                    if (udcFloat < 5.0f || udcFloat > 25.0f) {
                        Log.i(TAG, "UDC_DATA[" + i + "] [5, 25] FAIL");
                        rtn = false;
                    } else {
                        Log.i(TAG, "UDC_DATA[" + i + "] [5, 25] OK");
                    }
                }
                if (i == 5) {
                    if (udcFloat < 22.0f || udcFloat > 42.0f) {
                        Log.i(TAG, "UDC_DATA[" + i + "] [22, 42] FAIL");
                        rtn = false;
                    } else {
                        Log.i(TAG, "UDC_DATA[" + i + "][22, 42] OK");
                    }
                }
                if (i == 7) {
                    if (udcFloat < 25.0f || udcFloat > 45.0f) {
                        Log.i(TAG, "UDC_DATA[" + i + "][25, 45] FAIL");
                        rtn = false;
                    } else {
                        Log.i(TAG, "UDC_DATA[" + i + "][25, 45] OK");
                    }
                }
                if (i == 8) {
                    if (udcFloat < 28.0f || udcFloat > 48.0f) {
                        Log.i(TAG, "[UDC_DATA[" + i + "]28, 48] FAIL");
                        rtn = false;
                    } else {
                        Log.i(TAG, "[UDC_DATA[" + i + "]28, 48] OK");
                    }
                }
                if (i == 12) {
                    // The float is widened to double for this comparison; 31.5 and 51.5 are exact
                    // in float, so the result is the same as a float comparison.
                    if (udcFloat < 31.5d || udcFloat > 51.5d) {
                        Log.i(TAG, "UDC_DATA[" + i + "][31.5, 51.5] FAIL");
                        rtn = false;
                    } else {
                        Log.i(TAG, "UDC_DATA[" + i + "][31.5, 51.5] OK");
                    }
                }
            }
            return rtn;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Joins all lines of the cell_id node without separators and returns "N/A" if opening or
     * reading throws.
     */
    private static String ReadOCTACellID() {
        String octaCellID = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/class/lcd/panel/cell_id")));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    reader.close();
                    return octaCellID;
                }
                octaCellID = octaCellID + line;
            }
        } catch (Exception e) {
            Log.i(TAG, "OCTA Cell ID is not available");
            return "N/A";
        }
    }

    private static boolean checkCalMapBuffer(byte[] readData) {
        // The null test must come first to avoid dereferencing null; after that, the exact
        // 1921-byte size alone decides validity, and the other branches only choose the log
        // message.
        if (readData == null || readData.length == 0 || readData.length != 1921) {
            Log.e(TAG, "checkCalMapBuffer invalid data input");
            if (readData == null) {
                Log.e(TAG, "checkCalMapBuffer data is null");
            } else {
                Log.e(TAG, "checkCalMapBuffer data size : " + readData.length);
            }
            return false;
        }
        return true;
    }

    public static boolean isSupportUDC_Erase(Context context) {
        int verCode = getCameralyzerVer(context);
        Log.i(TAG, "isSupportUDC_Erase() verCode : " + verCode);
        // Same version-threshold pattern as isNewQRtestmodel; a missing package reads as 0 and
        // gives false.
        if (verCode >= 342109130) {
            return true;
        }
        return false;
    }

    /**
     * Builds a CameraCharacteristics key by name and returns the first id from the space-separated
     * supported_cameraIds list whose value for that key is 6. Ids whose lookup throws are skipped,
     * including one where the key is absent and intValue is called on null. Returns null when
     * nothing matches or the list cannot be read.
     */
    public static String getUdcCameraId(Context context) {
        try {
            CameraCharacteristics.Key<Integer> SU_PHYSICAL_TYPE_INT32 = new CameraCharacteristics.Key<>("samsung.android.sensor.info.physicalType", Integer.class);
            CameraManager cm = (CameraManager) context.getSystemService("camera");
            for (String id : Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds").split(" ")) {
                try {
                    if (cm.getCameraCharacteristics(id).get(SU_PHYSICAL_TYPE_INT32).intValue() == 6) {
                        return id;
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e2) {
        }
        return null;
    }

    public static boolean isSupportCamTypeIF(Context context) {
        try {
            Log.i(TAG, "isSupportCamTypeIF : " + supportCamtypeIF);
            // The first call decides, requiring SDK_INT 31 or higher and a package version of at
            // least 340000000, and caches the outcome; a package that is not installed reads as
            // version 0, so "no" stays cached until the process restarts.
            if (supportCamtypeIF == "") {
                int verCode = getCameralyzerVer(context);
                Log.i(TAG, "Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT + "  CZR verCode : " + verCode);
                if (Build.VERSION.SDK_INT < 31 || verCode < 340000000) {
                    supportCamtypeIF = "no";
                    return false;
                }
                supportCamtypeIF = "yes";
                return true;
            } else if (supportCamtypeIF == "yes") {
                return true;
            } else {
                if (supportCamtypeIF != "no") {
                    Log.i(TAG, "No case!! ");
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Splits camInfo on commas and each entry on slashes; only entries with exactly three parts
     * are stored, keyed by the middle part with the third as the value. For example, "a/b/c,d/e"
     * stores b mapped to c and skips "d/e".
     */
    public static void doParsingCamInfo() {
        try {
            Log.i(TAG, "doParsingCamInfo camInfo : " + camInfo);
            if (camInfo != "") {
                String[] parseResult = camInfo.split(",");
                for (String str : parseResult) {
                    String[] sResult = str.split("/");
                    if (sResult.length == 3) {
                        String camLoc = sResult[0];
                        String camType = sResult[1];
                        camInfoBundle.putString(camType, sResult[2]);
                    }
                }
                Log.i(TAG, "doParsingCamInfo result " + camInfoBundle.toJsonString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e2) {
            e2.printStackTrace();
        }
    }

    /**
     * The lookup key is the middle field stored by doParsingCamInfo, whatever name the argument
     * carries; before any parse, or for an unknown key, it returns "".
     */
    public static String getCamType(String camLoc) {
        Log.i(TAG, "getCamType : camLoc : " + camLoc);
        return camInfoBundle.getString(camLoc, "");
    }

    public static String getOnlyASCII(String s) {
        // Removes every character outside printable ASCII, space through tilde, so tabs, newlines
        // and all non-ASCII characters are dropped.
        Matcher newMatcher = Pattern.compile("[^ -~]").matcher(s);
        return newMatcher.replaceAll("");
    }

    /**
     * Same T260 substring test as isNoSpeakerModel, but it returns a boxed Boolean.
     */
    public static Boolean isNoCamModel() {
        boolean result;
        if (Build.MODEL.contains("T260")) {
            Log.i(TAG, "isNoCamModel : true");
            result = true;
        } else {
            result = false;
        }
        return Boolean.valueOf(result);
    }

    public static boolean isNoSpeakerModel() {
        if (Build.MODEL.contains("T260")) {
            Log.i(TAG, "isNoSpeakerModel : true");
            return true;
        }
        return false;
    }

    /**
     * Writes the property and then reads it back, returning true only when the value read equals
     * the requested "true" or "false", so a write that silently fails reports false.
     */
    public static boolean SetFactoryRunning(Boolean enable) {
        String val = null;
        boolean isEnable = false;
        try {
            GdSystemProperties.set("sys.factory.runningFactoryApp", enable.toString());
            String factoryRunningMode = GdSystemProperties.get("sys.factory.runningFactoryApp");
            val = factoryRunningMode;
            Log.i(TAG, "val after set : " + factoryRunningMode);
            if (enable.toString().equals(val)) {
                isEnable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e2) {
            e2.printStackTrace();
        }
        Log.i(TAG, "EnableFactoryRunning return : " + isEnable);
        return isEnable;
    }

    /**
     * Parses the trimmed getprop output; an empty or non-numeric result makes parseInt throw, and
     * the default 40000 is returned.
     */
    public static int getOneUiVer() {
        int oneUiVer = 40000;
        try {
            String str = Utils.shellCommand("getprop ro.build.version.oneui").trim();
            Log.i(TAG, "oneUiVer : " + str);
            oneUiVer = Integer.parseInt(str);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e2) {
            e2.printStackTrace();
        }
        return oneUiVer;
    }

    public static boolean isUsedRepairRole(Context context) {
        try {
            // True only when the stored REPAIR_MODE preference is exactly "USED_REPAIR"; the
            // default "QC" or any exception gives false.
            return GdPreferences.get(context, "REPAIR_MODE", "QC").contentEquals("USED_REPAIR");
        } catch (Exception e) {
            return false;
        }
    }
}
