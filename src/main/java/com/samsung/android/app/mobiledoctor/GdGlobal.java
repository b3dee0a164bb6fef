/*
 * Holds process-wide static state for a diagnostic session and turns the shared result counters
 * into report strings. Callers fill mSelectedPartsList, mDisagree, the two ResultCounter fields
 * and mStopWatch before reading results. getGmTestResult reads the repair counter through
 * checkGmItemResult, getTestResult reads the total counter, and getRunningTime stops the shared
 * stopwatch. Both result methods return either "PASS" or a status and a code joined by a comma.
 */
package com.samsung.android.app.mobiledoctor;

import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.ResultCounter;
import com.samsung.android.app.mobiledoctor.control.GdLapTimer;
import com.samsung.android.app.mobiledoctor.utils.GdStopWatch;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class GdGlobal {
    // Global
    public static List<String> mReturnPopUp_reqCode = new ArrayList<>();
    public static boolean mIsUseVpnGranted = false;
    public static String mTimeOutDiagUnit = "";
    public static String mBurninSignImage = "";
    public static boolean mShowRebootPopup = false;
    /**
     * Shared stopwatch; getRunningTime reports "0.0" while it is null.
     */
    public static GdStopWatch mStopWatch = null;
    /**
     * Only the value "T" changes behaviour: getTestResult then reports SKIP.
     */
    public static String mDisagree = "F";

    public static GdLapTimer mRecreateTotalRunTime = null;
    public static boolean IS_TARGET_KOREA = false ;
    /**
     * Holds semicolon-terminated codes; getGmTestResult looks inside it for entries such as
     * "EXT;".
     */
    public static String mSelectedPartsList = ";";
    /**
     * Both counters stay null until assigned. getTestResult reads the total one, and
     * getGmTestResult and checkGmItemResult read the repair one, so each must be set before those
     * calls.
     */
    public static ResultCounter mTotalResultCounter = null;
    public static ResultCounter mRepairResultCounter = null;
    public static String mCompCode = "";

    /**
     * Uses the UTC clock. 'H' gives hours 0–23, and hour and minute are not zero-padded, so 9:05
     * renders as "9:5" followed by the AM/PM marker.
     */
    public static String getTestEndTime() {
        return Utils.getUtcTime("yyyy.M.d H:m a");
    }

    /**
     * True if any of the seventeen listed codes is FAIL in the repair counter, stopping at the
     * first one found; a FAIL under a code not listed here does not count.
     */
    public static boolean checkGmItemResult() {
        return (mRepairResultCounter.getResult("DA0") == Defines.ResultType.FAIL
                || mRepairResultCounter.getResult("DA1") == Defines.ResultType.FAIL
                || mRepairResultCounter.getResult("DA2") == Defines.ResultType.FAIL
                || mRepairResultCounter.getResult("DA3") == Defines.ResultType.FAIL
                || mRepairResultCounter.getResult("DA4") == Defines.ResultType.FAIL
                || mRepairResultCounter.getResult("DA5") == Defines.ResultType.FAIL
                || mRepairResultCounter.getResult("DA7") == Defines.ResultType.FAIL
                || mRepairResultCounter.getResult("DA8") == Defines.ResultType.FAIL
                || mRepairResultCounter.getResult("DA9") == Defines.ResultType.FAIL
                || mRepairResultCounter.getResult("DAB") == Defines.ResultType.FAIL
                || mRepairResultCounter.getResult("DAC") == Defines.ResultType.FAIL
                || mRepairResultCounter.getResult("DAE") == Defines.ResultType.FAIL
                || mRepairResultCounter.getResult("DAF") == Defines.ResultType.FAIL
                || mRepairResultCounter.getResult("DAG") == Defines.ResultType.FAIL
                || mRepairResultCounter.getResult("DAH") == Defines.ResultType.FAIL
                || mRepairResultCounter.getResult("DAJ") == Defines.ResultType.FAIL
                || mRepairResultCounter.getResult("DAI") == Defines.ResultType.FAIL
        );
    }

    public static String getGmTestResult() {
        String ret;

        boolean isCheckTest = false;
        ResultCounter resultCounter = mRepairResultCounter;
        String selectedItems = mSelectedPartsList;

        // Each replace removes every occurrence of the token and marks the run as a check test.
        if (selectedItems.contains("EXT;")) {
            selectedItems = selectedItems.replace("EXT;", "");
            isCheckTest = true;
        }

        if (selectedItems.contains("BRN;")) {
            selectedItems = selectedItems.replace("BRN;", "");
            isCheckTest = true;
        }

        if (selectedItems.contains("OPT;")) {
            selectedItems = selectedItems.replace("OPT;", "");
            isCheckTest = true;
        }

        // Shortcut to PASS when the list held only these three kinds of entry: "EXT;OPT;" becomes
        // "" and passes here, while ";EXT;" leaves ";" and falls through. After that the order
        // matters: an empty counter or any NOT_FINISHED result gives NONE before failures are
        // looked at, so a failed listed code next to an unfinished item still reports NONE.
        if (selectedItems.contains(";") == false && isCheckTest == true) {
            ret = "PASS";
        } else if (resultCounter.getAllResultCount() == 0) {
            ret = "NONE,D1004";
        } else if (resultCounter.getCount(Defines.ResultType.NOT_FINISHED) > 0) {
            ret = "NONE,D1004";
        } else if (checkGmItemResult()) {
            ret = "ERROR,D10002";
        } else {
            ret = "PASS";
        }

        return ret;
    }

    public static String getTestResult() {
        String ret;

        // A session that the customer disagreed with on the sign pad ("T") gives SKIP without
        // reading mTotalResultCounter. Any other value requires that counter to be set.
        if ("T".equals(mDisagree)) {
            ret = "SKIP,S10002";
        } else {
            ResultCounter resultCounter = mTotalResultCounter;
            // Checked in order: no results, then any FAIL, then whether the PASS, CHECK, NS, NA
            // and USKIP counts add up to the total. With 10 results, 9 PASS and 1 NOT_FINISHED,
            // the sum is 9, not 10, so the result is NONE.
            if (resultCounter.getAllResultCount() == 0) {
                ret = "NONE,D1004";
            } else if (resultCounter.getCount(Defines.ResultType.FAIL) > 0) {
                ret = "ERROR,D10002";
            } else if (resultCounter.getAllResultCount() == (resultCounter.getCount(Defines.ResultType.PASS) + resultCounter.getCount(Defines.ResultType.CHECK) + resultCounter.getCount(Defines.ResultType.NS) + resultCounter.getCount(Defines.ResultType.NA) + resultCounter.getCount(Defines.ResultType.USKIP))) {
                ret = "PASS";
            } else {
                ret = "NONE,D1004";
            }
        }

        return ret;
    }

    public static String getRunningTime() {
        String retRunningTime = "0.0";

        if (mStopWatch != null) {
            // Calls stop on the shared watch before formatting it, so reading the running time
            // also stops it.
            mStopWatch.stop();
            retRunningTime = mStopWatch.formatmmss();
        }

        return retRunningTime;
    }
}
