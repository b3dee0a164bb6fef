/*
 * Reads battery health values (ASOC, BSOH, discharge cycle count, SBP fuel-gauge state of health
 * and cycle count, and the high-swelling count) by running cat commands through
 * Utils.shellCommand, and decides which of these the device supports. Support checks combine
 * Build.MODEL substring lists, file existence under /efs/FactoryApp and /sys/class/power_supply,
 * permission letters from an ls listing, and a floating feature flag. Numeric reads go through
 * getCommand and then readValue, which returns -1 on any failure, while readHSC parses a JSON
 * fragment instead. The battery IC and SBP flags are set only by checkSupportSBPModel and
 * checkSupportBatteryICModel, so their getters report false until those methods run.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.feature.SemFloatingFeature;

import java.io.File;

import org.json.JSONObject;

public class GdBatteryManager {

    private final String TAG = "GdBatteryManager";
    /**
     * Sentinel returned when a value cannot be read; callers test "> NOT_SUPPORT", so any read of
     * 0 or more counts as available.
     */
    private final int NOT_SUPPORT = -1;

    public enum Mode {
        DIAGNOSTIC,
        ASOC,
        BSOH,
        CYCLE,
        HSC,
        SBP_SOH,
        SBP_SOH_2ND,
        SBP_CYCLE,
        SBP_CYCLE_2ND;
    }

    /**
     * Each entry is matched as a substring of Build.MODEL, so a match anywhere in the model name
     * excludes the device. The list applies to every mode except ASOC and BSOH.
     */
    private final String[] BATTERY_DIAGNOSTIC_NOT_SUPPORT_MODELS = new String[] {
            "G92", "J200", "A705"
    };

    /**
     * A model containing any of these substrings is reported as not supporting ASOC.
     */
    private final String[] ASOC_NOT_SUPPORT_MODELS = new String[] {
            "A305", "A405", "A505", "G155", "M305"
    };

    /**
     * Opposite sense to the other two lists: a substring match here means BSOH is supported.
     */
    private final String[] BSOH_SUPPORT_MODELS = new String[] {
            "S91", "S90", "A236", "A047F", "A136", "M325", "A225", "A528"
    };

    /**
     * Reset to false at the start of each checkWriteFile call. It becomes true only when the
     * latest BSOH check saw both write bits, so an ASOC-mode check leaves it false.
     */
    private boolean mCanBsohFileWrite = false;
    private boolean mIsSupportBatteryICModel = false;
    private boolean mIsSupportSBPModel = false;
    private boolean mIsSupport2ndBatterySBPModel = false;

    public GdBatteryManager() {
    }

    /**
     * Returns false when the file is missing, the ls output is empty, or parsing throws. An output
     * shorter than six characters, for example, throws StringIndexOutOfBoundsException, which the
     * catch absorbs. Only BSOH mode can return true: "-rw-rw----" has 'w' at indices 2 and 5 and
     * gives true, while "-rw-r-----" has '-' at index 5 and gives false.
     */
    private boolean checkWriteFile(Mode mode) {
        mCanBsohFileWrite = false;
        Log.i(TAG, "checkWriteFile() ] mode : " + mode.toString());
        String filePath;

        if (mode == Mode.BSOH) {
            filePath = "/efs/FactoryApp/bsoh";
        } else {
            filePath = "/efs/FactoryApp/asoc";
        }

        File mFile = new File(filePath);
        if (mFile.exists()) {
            try {
                String cmd = "ls -al " + filePath;
                String rst_stream = Utils.shellCommand(cmd);
                if (TextUtils.isEmpty(rst_stream)) {
                    return mCanBsohFileWrite;
                }
                String fileInfo = rst_stream.trim();
                Log.i(TAG, "checkWriteFile() ] fileInfo: " + fileInfo);

                // Permission string "-rw-rw-...": index 2 is user write, index 5 is group write
                char userWrite = fileInfo.charAt(2);
                Log.i(TAG, "checkWriteFile() ] userWrite is " + userWrite);
                char groupWrite = fileInfo.charAt(5);
                Log.i(TAG, "checkWriteFile() ] groupWrite is " + groupWrite);

                if (mode == Mode.BSOH) {
                    if ('w' == userWrite && 'w' == groupWrite) {
                        mCanBsohFileWrite = true;
                    }
                    Log.i(TAG, "checkWriteFile() ] CanBsohFileWrite : " + mCanBsohFileWrite);
                }
            } catch (Exception e) {
                Log.e(TAG ,"checkWriteFile() ] Exception : " + e.getMessage());
            }
        } else {
            Log.i(TAG, "checkWriteFile() : not exist file");
            return false;
        }
        return mCanBsohFileWrite;
    }

    /**
     * DIAGNOSTIC has no backing file and throws IllegalArgumentException. readValue and
     * readStrValue catch this and return -1 and "" respectively.
     */
    private String getCommand(Mode mode) {
        String cmd = "";

        switch (mode) {
            case ASOC:
                cmd = "cat /efs/FactoryApp/asoc";
                break;
            case BSOH:
                cmd = "cat /efs/FactoryApp/bsoh";
                break;
            case CYCLE:
                cmd = "cat /efs/FactoryApp/batt_discharge_level";
                break;
            case HSC:
                cmd = "cat /sys/class/power_supply/battery/cisd_data_json";
                break;
            case SBP_SOH:
                cmd = "cat /sys/class/power_supply/sbp-fg/battery_state_of_health";
                break;
            case SBP_SOH_2ND:
                cmd = "cat /sys/class/power_supply/sbp-fg-2/battery_state_of_health";
                break;
            case SBP_CYCLE:
                cmd = "cat /sys/class/power_supply/sbp-fg/cycle";
                break;
            case SBP_CYCLE_2ND:
                cmd = "cat /sys/class/power_supply/sbp-fg-2/cycle";
                break;
            default:
                throw new IllegalArgumentException("Not support mode : " + mode);
        }
        return cmd;
    }

    /**
     * Parses the trimmed output as a double and truncates it to int. CYCLE values are divided by
     * 100, and 10000 is removed when the quotient is at least 10000: a raw 1234567 becomes 12345,
     * then 2345. Every other mode is capped at 100, so "103.7" becomes 103, then 100. Negative
     * values pass through unchanged. Empty or non-numeric output, or a thrown command, leaves -1.
     */
    private int readValue(Mode mode) {
        Log.i(TAG, "readValue() mode : " + mode);
        int rst = NOT_SUPPORT;

        try {
            String commands = getCommand(mode);
            Log.i(TAG, "readValue() cmd : " + commands);

            String output = Utils.shellCommand(new String[] {"sh", "-c", commands}).trim();
            Log.i(TAG, "readValue() value : " + output);

            if (!TextUtils.isEmpty(output)) {
                // The cast truncates toward zero, so "87.9" yields 87.
                rst = (int) Double.parseDouble(output);

                if (mode == Mode.CYCLE){
                    rst = rst / 100;

                    if ( rst >= 10000 ){
                        rst = rst - 10000;
                    }
                } else {
                    if (rst > 100) {
                        rst = 100;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG ,"readValue() Exception : " + e.getMessage());
        }

        Log.i(TAG, "readValue() result : " + rst);
        return rst;
    }

    /**
     * Returns the trimmed command output as is, with no numeric handling, or "" if anything
     * throws.
     */
    private String readStrValue(Mode mode) {
        String rst = "";

        try {
            Log.i(TAG, "readValue() mode : " + mode);

            String commands = getCommand(mode);
            Log.i(TAG, "readValue() cmd : " + commands);

            String output = Utils.shellCommand(new String[] {"sh", "-c", commands}).trim();
            Log.i(TAG, "readValue() value : " + output);

            rst = output;
        } catch (Exception e) {
            Log.e(TAG ,"readValue() Exception : " + e.getMessage());
        }

        return rst;
    }

    /**
     * For ASOC and DIAGNOSTIC-style modes, a list match means unsupported; for BSOH a match means
     * supported. For example, a model containing "A505" gives false for ASOC, and "SM-S901B"
     * contains "S90" and gives true for BSOH. Every mode other than ASOC and BSOH, including
     * CYCLE, HSC and the SBP modes, uses the diagnostic list.
     */
    public boolean isSupportModel(Mode mode) {
        String[] modelList = null;
        switch (mode) {
            case ASOC:
                modelList = ASOC_NOT_SUPPORT_MODELS;
                break;
            case BSOH:
                modelList = BSOH_SUPPORT_MODELS;
                break;
            default:
                modelList = BATTERY_DIAGNOSTIC_NOT_SUPPORT_MODELS;
                break;
        }
        for (String model : modelList) {
            if (Build.MODEL.contains(model)) {
                return (mode == Mode.BSOH) ? true : false;
            }
        }
        return (mode == Mode.BSOH) ? false : true;
    }

    public boolean isDiagnosticSupportModel() {
        return isSupportModel(Mode.DIAGNOSTIC);
    }

    /**
     * Requires an allowed model and an already-read value of 0 or more.
     */
    public boolean isSupportAsoc(double asoc_value) {
        if ((isSupportModel(Mode.ASOC)) && (asoc_value > -1)) {
            return true;
        }
        return false;
    }

    /**
     * Short-circuit order matters: a missing file skips both shell reads. When the file exists,
     * checkAsocFile already reads the value once for logging, and the second operand reads it
     * again.
     */
    public boolean isSupportAsocWithValue() {
        if (checkAsocFile() && (readASOCValue() > NOT_SUPPORT) && (isSupportModel(Mode.ASOC))) {
            Log.i(TAG, "isSupportAsocWithValue() : true");
            return true;
        }
        Log.i(TAG, "isSupportAsocWithValue() : false");
        return false;
    }

    /**
     * The BSOH file must show user and group write permission. JDM models need nothing more;
     * others also need the floating feature or a BSOH model-list match. Each call refreshes
     * mCanBsohFileWrite.
     */
    public boolean isSupportBsoh() {
        boolean canBsohFileWrite = checkWriteFile(Mode.BSOH);
        if (Common.isJDMmodel() && canBsohFileWrite) {
            Log.i(TAG, "isSupportBsoh() - JDM : true");
            return true;
        } else if (canBsohFileWrite) {
            if (SemFloatingFeature.getInstance().getBoolean(
                    "SEC_FLOATING_FEATURE_BATTERY_SUPPORT_BSOH_GALAXYDIAGNOSTICS") || isSupportModel(Mode.BSOH)) {
                Log.i(TAG, "isSupportBsoh() : true");
                return true;
            }
        }
        Log.i(TAG, "isSupportBsoh() : false");

        return false;
    }

    /**
     * The value is read first, so the shell read runs even when isSupportBsoh would fail.
     */
    public boolean isSupportBsohWithValue() {
        if ((readBSOHValue() > NOT_SUPPORT) && (isSupportBsoh())) {
            Log.i(TAG, "isSupportBsohWithValue() : true");
            return true;
        }
        Log.i(TAG, "isSupportBsohWithValue() : false");
        return false;
    }

    /**
     * This and the next two getters return false until the matching check method has been called.
     */
    public boolean isSupportBatteryICModel() {
        return mIsSupportBatteryICModel;
    }

    public boolean isSupportSBPModel() {
        return mIsSupportSBPModel;
    }

    public boolean isSupportSBPModel2ndBattery() {
        return mIsSupport2ndBatterySBPModel;
    }

    /**
     * Sets both SBP flags, but returns only the first one. The second-battery flag is set
     * independently and can be true even when the first is false.
     */
    public boolean checkSupportSBPModel() {
        File sbpFile = new File("/sys/class/power_supply/sbp-fg");
        mIsSupportSBPModel = sbpFile.exists();
        Log.i(TAG, "checkSupportSBPModel() : " + mIsSupportSBPModel);

        File secondSbpFile = new File("/sys/class/power_supply/sbp-fg-2");
        mIsSupport2ndBatterySBPModel = secondSbpFile.exists();
        Log.i(TAG, "checkSupport2ndBatterySBPModel() : " + mIsSupport2ndBatterySBPModel);
        return mIsSupportSBPModel;
    }

    public boolean checkSupportBatteryICModel() {
        File mFile = new File("/sys/class/power_supply/sec_auth");
        mIsSupportBatteryICModel = mFile.exists();
        Log.i(TAG, "checkSupportBatteryICModel() : " + mIsSupportBatteryICModel);
        return mIsSupportBatteryICModel;
    }

    /**
     * Only the exact trimmed text "1" counts as mounted; "0", empty, or anything else gives false.
     */
    public boolean isMountingBatteryIC() {
        String cmd = "cat /sys/class/power_supply/sec_auth/presense";
        String output = Utils.shellCommand(cmd);
        String icMountingValue = output.trim();
        Log.i(TAG, "isMountingBatteryIC() icMountingValue: " + icMountingValue);
        if (!TextUtils.isEmpty(icMountingValue) && ( "1".equals(icMountingValue))) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as isMountingBatteryIC: only a trimmed "1" is reported as genuine.
     */
    public boolean isGenuineBatteryIC() {
        String cmd = "cat /sys/class/power_supply/sec_auth/batt_auth";
        String output = Utils.shellCommand(cmd);
        String icGenuineValue = output.trim();
        Log.i(TAG, "isGenuineBatteryIC() icGenuineValue: " + icGenuineValue);
        if (!TextUtils.isEmpty(icGenuineValue) && ( "1".equals(icGenuineValue))) {
            return true;
        }
        return false;
    }

    /**
     * Reports the result of the last checkWriteFile call; it is false before any call.
     */
    public boolean canBsohFileWrite() {
        return mCanBsohFileWrite;
    }

    /**
     * Returns true whenever the file exists, whatever its content or permissions. The
     * checkWriteFile result is not used, but the call does reset mCanBsohFileWrite to false.
     */
    public boolean checkAsocFile() {
        Log.i(TAG, "checkAsocValue() ]");

        File asocFile = new File("/efs/FactoryApp/asoc");

        if (asocFile.exists()) {
            Log.i(TAG, "checkAsocValue() ] exist file");
            checkWriteFile(Mode.ASOC);
            Log.i(TAG, "checkAsocValue() ] asocFile size : " + asocFile.length());
            Log.i(TAG, "checkAsocValue() ] asocFile read line : " + readASOCValue());
        } else {
            Log.i(TAG, "checkAsocValue() ] not exist file");
            return false;
        }
        return true;
    }

    /**
     * True only when the file exists and readValue gives 0 or more after CYCLE scaling; a failed
     * read gives false even though the file exists.
     */
    public boolean checkBatteryCycleFile() {
        Log.i(TAG, "checkBatteryCycleFile() ]");

        File cycleFile = new File("/efs/FactoryApp/batt_discharge_level");

        if (cycleFile.exists()) {
            Log.i(TAG, "checkBatteryCycleFile() ] exist file");

            int value = readBatteryCycle();

            Log.i(TAG, "checkBatteryCycleFile() ] value : " + value);
            Log.i(TAG, "checkBatteryCycleFile() ] cycleFile canRead : " + cycleFile.canRead()
                    + " / canWrite : " + cycleFile.canWrite());

            if (value > NOT_SUPPORT) {
                return true;
            }
        } else {
            Log.i(TAG, "checkBatteryCycleFile() ] not exist file");
            return false;
        }
        return false;
    }

    public int readASOCValue() {
        return readValue(Mode.ASOC);
    }

    public int readBSOHValue() {
        return readValue(Mode.BSOH);
    }

    public int readBatteryCycle() {
        return readValue(Mode.CYCLE);
    }

    /**
     * True selects the sbp-fg-2 node, false selects sbp-fg; both values are capped at 100 by
     * readValue.
     */
    public int readSbpSOHValue(boolean readSecondBattery) {
        return readValue(readSecondBattery ? Mode.SBP_SOH_2ND : Mode.SBP_SOH);
    }

    public int readSbpBatteryCycle(boolean readSecondBattery) {
        return readValue(readSecondBattery ? Mode.SBP_CYCLE_2ND : Mode.SBP_CYCLE);
    }

    /**
     * Wraps the node text in braces, so the node is expected to hold comma-separated "key":value
     * pairs without outer braces. getString also accepts a numeric field, which is then parsed
     * with parseInt. This value bypasses readValue, so there is no cap at 100.
     */
    public int readHSC() {

        String cisd_data_json = readStrValue(Mode.HSC);
        if (!TextUtils.isEmpty(cisd_data_json)) {
            try {
                String cisd_data_json_str = "{" + cisd_data_json + "}";
                JSONObject jsonObj = new JSONObject(cisd_data_json_str);
                Log.i(TAG, "readHSC() ] jsonObj : " + jsonObj);

                if (jsonObj.has("HIGH_SWELLING_CNT")) {
                    return Integer.parseInt(jsonObj.getString("HIGH_SWELLING_CNT"));
                }
            } catch (Exception e) {
                Log.i(TAG, "readHSC() ] Exception : " + e.getMessage());
            }
        }
        // Also reached when the JSON parsed but lacked HIGH_SWELLING_CNT, or when parsing threw,
        // despite the log text.
        Log.i(TAG, "readHSC() ] empty cisd json");
        return NOT_SUPPORT;
    }
}
