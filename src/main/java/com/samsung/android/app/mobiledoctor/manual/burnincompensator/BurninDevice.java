/*
 * Identifies the device's display model from a full model string and answers per-model questions
 * used for burn-in compensation. deviceNameMap links each short name to the model-code fragments
 * that identify it. setModelName, reached through getInstance, runs a private matching chain that
 * stores the short name, screen resolution, checker size and camera-hole flag in static fields.
 * The static queries (getPOCVectorSize, getVectorType, checkSupportModel, getCaliAngle) then
 * switch on that stored short name, so setModelName must run first; until it matches, the short
 * name is empty. checkSupportModel also probes sysfs and device nodes and reads the last three
 * characters of the build's incremental version.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Every field here is static, so the single instance carries no state of its own: values written
 * through instance setters are the same ones the static getters read, and they persist for the
 * life of the class.
 */
public class BurninDevice {
    public static final String TAG = "acaran";
    private static BurninDevice mBurninDevice = null;

    /**
     * Key order matters: this is a LinkedHashMap, so keySet iterates in insertion order, and
     * getIndexOf plus the default branch of getVectorType depend on that order. Moving or
     * inserting a key before "S21" changes which models get vector type 3.
     */
    public static final LinkedHashMap<String, String[]> deviceNameMap;

    static {
        // Each value lists substrings that isModel looks for inside a full model name, so one
        // short name covers several codes, e.g. "S10+" covers "SM-G975", "SC-04L", "SC-05L" and
        // "SCV42".
        deviceNameMap = new LinkedHashMap<String, String[]>() {
            {
                put("S8", new String[]{"SM-G950", "SC-02J", "SCV36"});
                put("S8+", new String[]{"SM-G955", "SC-03J", "SCV35"});
                put("Note8", new String[]{"SM-N950", "SC-01K", "SCV37"});
                put("S9", new String[]{"SM-G960", "SC-02K", "SCV38"});
                put("S9+", new String[]{"SM-G965", "SC-03K", "SCV39"});
                put("Note9", new String[]{"SM-N960", "SC-01L", "SCV40"});
                put("A6+", new String[]{"SM-A605"});
                put("A7", new String[]{"SM-A750"});
                put("A8_Star", new String[]{"SM-G885"});
                put("S10e", new String[]{"SM-G970"});
                put("S10", new String[]{"SM-G973", "SC-03L", "SCV41"});
                put("S10+", new String[]{"SM-G975", "SC-04L", "SC-05L", "SCV42"});
                put("S10_5G", new String[]{"SM-G977"});
                put("Note10", new String[]{"SM-N970", "SM-N971"});
                put("Note10+", new String[]{"SM-N975", "SM-N976", "SC-01M", "SCV45"});
                put("A30", new String[]{"SM-A305"});
                put("A50", new String[]{"SM-A505"});
                put("A51", new String[]{"SM-A515"});
                put("A70", new String[]{"SM-A705"});
                put("S20", new String[]{"SM-G980", "SM-G981", "SC-51A", "SCG01"});
                put("S20+", new String[]{"SM-G986", "SM-G985", "SC-52A", "SCG02"});
                put("S20U", new String[]{"SM-G988", "SCG03"});
                put("Note20", new String[]{"SM-N981", "SM-N980"});
                put("Note20U", new String[]{"SM-N986", "SM-N985", "SC-53A", "SCG04"});
                put("S21", new String[]{"SM-G991", "SC-51B", "SCG09"});
                put("S21+", new String[]{"SM-G996", "SCG10"});
                put("S21U", new String[]{"SM-G998", "SC-52B"});
                put("S22", new String[]{"SM-S901"});
                put("S22+", new String[]{"SM-S906"});
                put("S22U", new String[]{"SM-S908"});
                put("S23", new String[]{"SM-S911"});
                put("S23+", new String[]{"SM-S916"});
                put("S23U", new String[]{"SM-S918"});
                put("S24", new String[]{"SM-S921"});
                put("S24+", new String[]{"SM-S926"});
                put("S24U", new String[]{"SM-S928"});
                put("S25", new String[]{"SM-S931"});
                put("S25+", new String[]{"SM-S936"});
                put("S25U", new String[]{"SM-S938"});
            }
        };
    }

    private BurninDevice() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; because
     * state is static, callers see shared values whichever reference they hold.
     */
    public static BurninDevice getInstance() {
        if (mBurninDevice == null) {
            mBurninDevice = new BurninDevice();
        }

        return mBurninDevice;
    }

    /**
     * Returns true when any fragment registered for shortModel appears inside longModelName.
     * Example: isModel("S10+", "SM-G975F") finds "SM-G975" as the first fragment and returns true,
     * while isModel("S10", "SM-G975F") checks "SM-G973", "SC-03L" and "SCV41" and returns false.
     */
    public static boolean isModel(String shortModel, String longModelName) {
        String[] modelNames;
        int length;
        int i = 0;

        // shortModel must be a key of deviceNameMap; for an unknown key get returns null and
        // reading length throws NullPointerException.
        modelNames = deviceNameMap.get(shortModel);
        length = modelNames.length;

        while (i < length) {
            // Matching uses contains rather than equals, so suffixed codes such as "SM-G950F" or
            // "SM-G950N" still match the fragment "SM-G950".
            if (longModelName.contains(modelNames[i])) {
                return true;
            }
            i++;
        }

        return false;
    }

    /**
     * Returns the insertion position of shortModel among the map keys, or -1 when it is absent
     * (including the empty short name). Example: "S8" is 0 and "S21" is 24. The key set is copied
     * into a new list on every call.
     */
    public static int getIndexOf(String shortModel) {
        return new ArrayList<String>(deviceNameMap.keySet()).indexOf(shortModel);
    }

    /**
     * Result depends on the short name stored by setModelName. Any short name not listed falls
     * through and returns -1, which covers the empty name, A70, the S20 family, Note20U, S21
     * through S23, and the S25 models.
     */
    public static int getPOCVectorSize() {
        // vectorSize : cal vector size according to the model by binary file size
        int vectorSize = -1;
        switch (mShortName) {
            case "S8":
            case "S8+":
                vectorSize = 532816;
                break;
            case "Note8":
                vectorSize = 546008;
                break;
            case "S9":
            case "S9+":
            case "Note9":
                vectorSize = 536706;
                break;
            case "S10":
            case "S10+":
            case "S10_5G":
            case "Note10+":
                vectorSize = 551186;
                break;
            case "Note10":
            case "S10e":
                vectorSize = 310846;
                break;
            case "A7":
            case "A6+":
            case "A8_Star":
                vectorSize = 302686;
                break;
            case "Note20":
                vectorSize = 327680;
                break;
            case "A30":
            case "A50":
                vectorSize = 319032;
                break;
            case "A51":
                vectorSize = 327192;
                break;
            case "S24":
            case "S24+":
            case "S24U":
                vectorSize = 121820;
                break;
        }
        return vectorSize;
    }

    /**
     * Groups models into types 0 to 3 by the stored short name; the explicit cases cover type 1,
     * type 2 and the S20 and Note20U group of type 3, and everything else is decided by map
     * position.
     */
    public static int getVectorType() {
        int vectorType;
        switch (mShortName) {
            case "S10":
            case "S10_5G":
            case "S10+":
            case "S10e":
            case "S9":
            case "S9+":
            case "Note9":
            case "Note10":
            case "Note10+":
            case "Note20":
            case "A7":
            case "A6+":
            case "A8_Star":
            case "A51":
                vectorType = 1;
                break;

            case "A30":
            case "A50":
            case "A70":
                vectorType = 2;
                break;

            case "Note20U":
            case "S20":
            case "S20+":
            case "S20U":
                vectorType = 3;
                break;

            default:
                // models listed from S21 onwards use type 3
                if (getIndexOf("S21") <= getIndexOf(mShortName)) {
                    vectorType = 3;
                } else {
                    vectorType = 0;
                }
                break;
        }
        return vectorType;
    }

    // return -1 : not support burn-in compensation
    // return 0 : model that supports burn-in compensation. But prerequisite for running burn-in compensation are not met. It is disabled
    // return 1 : model that supports burn-in compensation and prerequisite for running burn-in compensation are met. It is enabled
    public static int checkSupportModel(String modelName) {
        // modelName is used only for logging and the "SM-F91" prefix test; every other decision
        // uses the short name stored earlier by setModelName.
        boolean canExecBurnin;
        int isSupportModel = 0;
        Log.i(TAG, "checkSupportModel = " + modelName);
        Log.i(TAG, "Build.VERSION.INCREMENTAL : " + Build.VERSION.INCREMENTAL);
        String versionName = Build.VERSION.INCREMENTAL;
        // Keeps the last three characters of Build.VERSION.INCREMENTAL, e.g. an incremental ending
        // in "TF5" gives "TF5". The string must have at least three characters, otherwise
        // substring throws StringIndexOutOfBoundsException.
        versionName = versionName.substring(versionName.length() - 3);
        Log.i(TAG, "Version Name : " + versionName);

        // Models whose name starts with "SM-F91" skip the short-name switch entirely. They need
        // poc_mca and "/dev/poc1" instead of "/dev/poc", and this branch can return only 1 or 0,
        // never -1.
        if (modelName.startsWith("SM-F91")) {
            canExecBurnin = (new File("/sys/class/lcd/panel/poc_mca")).exists() && (new File("/dev/poc1")).exists();

            return canExecBurnin ? 1 : 0;
        }

        switch (mShortName) {
            case "S10":
            case "S10+":
            case "S10_5G":
            case "S10e":
            case "Note10":
            case "Note10+":
            case "Note20":
            case "A30":
            case "A50":
            case "A70":
            case "A6+":
            case "A7":
            case "A8_Star":
                // For these models support depends only on the poc_mca sysfs entry and the
                // "/dev/poc" node both existing.
                isSupportModel = existsPocMcaFile() ? 1 : 0;
                break;

            case "S8":
            case "S8+":
            case "Note8":
                // This older group needs the poc and poc_onoff sysfs entries plus "/dev/poc";
                // poc_mca is not consulted.
                isSupportModel = existsPocOnOffFiles() ? 1 : 0;
                break;

            // The version check compares strings lexicographically, character by character. "TF4",
            // "TF5" and "TF6" fall inside the blocked range and give 0 without touching the file
            // system. "TF3" and "TF7" fall outside it, and so does "TFA", because 'A' sorts after
            // '6'; those cases go on to the poc_mca and "/dev/poc" test.
            case "S9":
            case "S9+":
            case "Note9":
                //If pda version is related to TF4, TF5, and TF6, burnin compensation can not run
                if (versionName.compareTo("TF4") >= 0 && versionName.compareTo("TF6") <= 0) {
                    canExecBurnin = false;
                } else {
                    canExecBurnin = existsPocMcaFile();
                }
                isSupportModel = canExecBurnin ? 1 : 0;
                break;
            case "A51":
                // A51 is reported as unsupported regardless of which files exist.
                isSupportModel = -1;
                break;

            case "S20":
            case "S20+":
            case "S20U":
                // Again a lexicographic comparison: "TF9" is below "TFA" because '9' sorts before
                // 'A', giving 0; "TFB" or "TG1" give 1. No files are checked for this group.
                if (versionName.compareTo("TFA") >= 0) {
                    isSupportModel = 1;
                } else {
                    isSupportModel = 0;
                }
                break;

            default:
                // Reached by Note20U and every model from S21 onward, which return 1 without any
                // file check. The short name is empty only when setModelName never matched, or was
                // never called, and that case returns -1.
                if (mShortName.length() > 0) {
                    isSupportModel = 1;
                } else {
                    isSupportModel = -1;
                }
        }

        return isSupportModel;
    }

    /**
     * True only when both the poc_mca sysfs entry and the "/dev/poc" node exist.
     */
    public static boolean existsPocMcaFile() {
        return (new File("/sys/class/lcd/panel/poc_mca")).exists() && (new File("/dev/poc")).exists();
    }

    /**
     * Requires all three paths to exist; a missing "/dev/poc" alone makes it false.
     */
    public static boolean existsPocOnOffFiles() {
        return (new File("/sys/class/lcd/panel/poc")).exists() && (new File("/sys/class/lcd/panel/poc_onoff")).exists() && (new File("/dev/poc")).exists();
    }

    /**
     * Returns the flag written by the last matching setModelName call; it stays false until then.
     */
    public static boolean hasCameraHole() {
        return mHasCameraHole;
    }

    /**
     * Uses the same "SM-F91" prefix that checkSupportModel treats separately, so models that
     * return true here take that early branch.
     */
    public static boolean isTopSubDev(String modelfullname) {

        return modelfullname.startsWith("SM-F91");
    }

    /**
     * Prefix test on the full name. "SM-G950FD" starts with "SM-G950F" and returns true, while
     * "SM-G950U" matches none of the six prefixes and returns false.
     */
    public static boolean useShortFirstWrite(String modelfullname) {

        if (modelfullname.startsWith("SM-N950F"))
            return true;
        if (modelfullname.startsWith("SM-N950N"))
            return true;
        if (modelfullname.startsWith("SM-G950F"))
            return true;
        if (modelfullname.startsWith("SM-G950N"))
            return true;
        if (modelfullname.startsWith("SM-G955F"))
            return true;
        if (modelfullname.startsWith("SM-G955N"))
            return true;

        return false;
    }

    /**
     * Shared state filled by setBurninDeviceAttributes and read by both the static and the
     * instance getters. The short name starts empty, and checkSupportModel treats an empty name as
     * unsupported.
     */
    private static String mShortName = "";
    /**
     * Defaults to 1 until setSpotMura replaces it; nothing in the model matching changes it.
     */
    private static int mSpotMura = 1;
    private static int[] mScreenResolution = new int[2]; // first width, second height
    private static int[] mCheckerSize = new int[2]; // first width, second height
    private static boolean mHasCameraHole = false;
    private static boolean mEdgeDisplay = false;

    /**
     * Walks the models in a fixed order, which differs from the map order, and only the first
     * branch whose isModel test succeeds runs. If no branch matches, nothing is written, so the
     * fields keep their earlier values; on the first call that leaves the empty short name. Every
     * short name tested here is a key of deviceNameMap, which isModel requires.
     */
    private void setBurninDeviceAttributes(String modelfullname) {
        // Each branch writes the short name, the width and height pair and the checker width and
        // height, then sets the camera-hole flag. Some branches also set the edge flag to true.
        if (isModel("S8", modelfullname)) {
            mShortName = "S8";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 2960;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 148;
            mHasCameraHole = false;
            mEdgeDisplay = true;
        } else if (isModel("S8+", modelfullname)) {
            mShortName = "S8+";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 2960;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 148;
            mHasCameraHole = false;
            mEdgeDisplay = true;
        } else if (isModel("S9", modelfullname)) {
            mShortName = "S9";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 2960;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 148;
            mHasCameraHole = false;
            mEdgeDisplay = true;
        } else if (isModel("S9+", modelfullname)) {
            mShortName = "S9+";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 2960;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 148;
            mHasCameraHole = false;
            mEdgeDisplay = true;
        } else if (isModel("S10e", modelfullname)) {
            mShortName = "S10e";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2280;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 120;
            mHasCameraHole = true;
        } else if (isModel("S10", modelfullname)) {
            mShortName = "S10";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 3040;
            mCheckerSize[0] = 160;
            mCheckerSize[1] = 160;
            mHasCameraHole = true;
            mEdgeDisplay = true;
        } else if (isModel("S10+", modelfullname)) {
            mShortName = "S10+";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 3040;
            mCheckerSize[0] = 160;
            mCheckerSize[1] = 160;
            mHasCameraHole = true;
            mEdgeDisplay = true;
        } else if (isModel("S10_5G", modelfullname)) {
            mShortName = "S10_5G";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 3040;
            mCheckerSize[0] = 160;
            mCheckerSize[1] = 160;
            mHasCameraHole = true;
            mEdgeDisplay = true;
        } else if (isModel("Note8", modelfullname)) {
            mShortName = "Note8";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 2960;
            mCheckerSize[0] = 80;
            mCheckerSize[1] = 80;
            mHasCameraHole = false;
            mEdgeDisplay = true;
        } else if (isModel("Note9", modelfullname)) {
            mShortName = "Note9";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 2960;
            mCheckerSize[0] = 80;
            mCheckerSize[1] = 80;
            mHasCameraHole = false;
            mEdgeDisplay = true;
        } else if (isModel("Note10", modelfullname)) {
            mShortName = "Note10";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2280;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 120;
            mHasCameraHole = true;
            mEdgeDisplay = true;
        } else if (isModel("Note10+", modelfullname)) {
            mShortName = "Note10+";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 3040;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 152;
            mHasCameraHole = true;
            mEdgeDisplay = true;
        } else if (isModel("Note20", modelfullname)) {
            mShortName = "Note20";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2400;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 120;
            mHasCameraHole = true;
            mEdgeDisplay = true;
        } else if (isModel("Note20U", modelfullname)) {
            mShortName = "Note20U";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 3088;
            mCheckerSize[0] = 180;
            mCheckerSize[1] = 193;
            mHasCameraHole = true;
            mEdgeDisplay = true;
        } else if (isModel("A6+", modelfullname)) {
            mShortName = "A6+";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2220;
            mCheckerSize[0] = 60;
            mCheckerSize[1] = 60;
            mHasCameraHole = false;
        } else if (isModel("A7", modelfullname)) {
            mShortName = "A7";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2220;
            mCheckerSize[0] = 60;
            mCheckerSize[1] = 60;
            mHasCameraHole = false;
        } else if (isModel("A8_Star", modelfullname)) {
            mShortName = "A8_Star";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2220;
            mCheckerSize[0] = 60;
            mCheckerSize[1] = 60;
            mHasCameraHole = false;
        } else if (isModel("S20", modelfullname)) {
            mShortName = "S20";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 3200;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 160;
            mHasCameraHole = true;
            mEdgeDisplay = true;
        } else if (isModel("S20+", modelfullname)) {
            mShortName = "S20+";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 3200;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 160;
            mHasCameraHole = true;
            mEdgeDisplay = true;
        } else if (isModel("S20U", modelfullname)) {
            mShortName = "S20U";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 3200;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 160;
            mHasCameraHole = true;
            mEdgeDisplay = true;
        } else if (isModel("A51", modelfullname)) {
            mShortName = "A51";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2400;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 120;
            mHasCameraHole = true;
        } else if (isModel("A30", modelfullname)) {
            mShortName = "A30";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2340;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 180;
            mHasCameraHole = true;
        } else if (isModel("A50", modelfullname)) {
            mShortName = "A50";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2340;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 180;
            mHasCameraHole = true;
        } else if (isModel("A70", modelfullname)) {
            mShortName = "A70";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2340;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 120;
            mHasCameraHole = true;
        } else if (isModel("S21", modelfullname)) {
            mShortName = "S21";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2400;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 120;
            mHasCameraHole = false;
        } else if (isModel("S21+", modelfullname)) {
            mShortName = "S21+";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2400;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 120;
            mHasCameraHole = false;
        } else if (isModel("S21U", modelfullname)) {
            mShortName = "S21U";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 3200;
            mCheckerSize[0] = 160;
            mCheckerSize[1] = 160;
            mHasCameraHole = false;
            mEdgeDisplay = true;
        } else if (isModel("S22", modelfullname)) {
            mShortName = "S22";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2340;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 117;
            mHasCameraHole = false;
        } else if (isModel("S22+", modelfullname)) {
            mShortName = "S22+";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2340;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 117;
            mHasCameraHole = false;
        } else if (isModel("S22U", modelfullname)) {
            mShortName = "S22U";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 3088;
            mCheckerSize[0] = 160;
            mCheckerSize[1] = 193;
            mHasCameraHole = false;
            mEdgeDisplay = true;
        } else if (isModel("S23", modelfullname)) {
            mShortName = "S23";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2340;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 117;
            mHasCameraHole = false;
        } else if (isModel("S23+", modelfullname)) {
            mShortName = "S23+";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2340;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 117;
            mHasCameraHole = false;
        } else if (isModel("S23U", modelfullname)) {
            mShortName = "S23U";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 3088;
            mCheckerSize[0] = 160;
            mCheckerSize[1] = 193;
            mHasCameraHole = false;
            mEdgeDisplay = true;
        } else if (isModel("S24", modelfullname)) {
            mShortName = "S24";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2340;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 195;
            mHasCameraHole = false;
        } else if (isModel("S24+", modelfullname)) {
            mShortName = "S24+";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 3120;
            mCheckerSize[0] = 160;
            mCheckerSize[1] = 195;
            mHasCameraHole = false;
        } else if (isModel("S24U", modelfullname)) {
            mShortName = "S24U";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 3120;
            mCheckerSize[0] = 160;
            mCheckerSize[1] = 195;
            mHasCameraHole = false;
        } else if (isModel("S25", modelfullname)) {
            mShortName = "S25";
            mScreenResolution[0] = 1080;
            mScreenResolution[1] = 2340;
            mCheckerSize[0] = 120;
            mCheckerSize[1] = 195;
            mHasCameraHole = false;
        } else if (isModel("S25+", modelfullname)) {
            mShortName = "S25+";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 3120;
            mCheckerSize[0] = 160;
            mCheckerSize[1] = 195;
            mHasCameraHole = false;
        } else if (isModel("S25U", modelfullname)) {
            mShortName = "S25U";
            mScreenResolution[0] = 1440;
            mScreenResolution[1] = 3120;
            mCheckerSize[0] = 160;
            mCheckerSize[1] = 195;
            mHasCameraHole = false;
        }
    }

    /**
     * The only public way to run the matching chain; call it before any getter or switch that
     * depends on the short name.
     */
    public void setModelName(String modelName) {
        setBurninDeviceAttributes(modelName);
    }

    /**
     * Overwrites the shared static value, so getSpotMura returns it for every caller afterwards.
     */
    public void setSpotMura(int spotMura) {
        mSpotMura = spotMura;
    }

    /**
     * Returns the static array itself, not a copy. Callers see later setModelName updates, and
     * anything a caller writes into it changes the value for every other reader.
     */
    public int[] getScreenResolution() {
        return mScreenResolution;
    }

    /**
     * Like getScreenResolution, this hands out the shared static array, with index 0 as width and
     * index 1 as height.
     */
    public int[] getCheckerSize() {
        return mCheckerSize;
    }

    /**
     * Empty until setModelName matches a model; checkSupportModel relies on that empty value to
     * return -1.
     */
    public static String getShortName() {
        return mShortName;
    }

    /**
     * Maps the stored short name to one of four fixed values: 17, 5, 15 or 0. Unlisted names,
     * including S8, S9, S10, S20 and the empty name, fall to the default of 0.
     */
    public int getCaliAngle() {
        switch (mShortName) {
            case "S10_5G":
            case "S20U":
            case "S21":
            case "S21+":
            case "S21U":
            case "S22":
            case "S22+":
            case "S22U":
            case "S23":
            case "S23+":
            case "S23U":
            case "S24":
            case "S25":
            case "S10e":
            case "Note9":
            case "Note10":
            case "Note10+":
            case "Note20U":
                return 17;
            case "S24+":
            case "S25+":
                return 5;
            case "S24U":
            case "S25U":
                return 15;
            default:
                return 0;
        }
    }

    /**
     * Returns 1 unless setSpotMura has been called.
     */
    public static int getSpotMura() {
        return mSpotMura;
    }
}
