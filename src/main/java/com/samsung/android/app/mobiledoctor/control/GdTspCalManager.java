/*
 * Checks whether the touch panel needs calibration, runs the calibration through sysfs command
 * nodes, and reports each outcome through OnTspCalListener. A caller first asks isTspCalNeeded, or
 * isSubLcdTspCallNeeded, which also switches fallback paths to the tsp2 folder. That check reads
 * the feature node and the calibration history, and either reports NS, NA or PASS at once and
 * returns false, or returns true. startTspCal then posts START_CAL to a main-looper handler, which
 * writes the force-calibration command and, on an "OK" reply, posts message 2 to reread the
 * history and judge it, sending failures to retryTspCal. The count, location and mCheckVer fields
 * are shared state written by getTspCalHistory and read by both judging paths.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.compat.SemCompat;

public class GdTspCalManager {
    private final String TAG = "GdTspCalManager";
    /**
     * onTspCalResultCompleted receives the final verdict; onTspCalRetryProgressed receives the
     * failed-attempt count so far and the limit of 3 used by retryTspCal.
     */
    public interface OnTspCalListener {
        void onTspCalResultCompleted(Defines.ResultType result);
        void onTspCalRetryProgressed(int currRetryCount, int maxRetryCount);
    }
    private final Handler mHandler;
    private final OnTspCalListener mCallback;
    private final Activity mActivity;
    private final Context mContext;
    /**
     * Counts failed calibration attempts for the life of this manager; only the constructor sets
     * it to zero.
     */
    private int mRetryCount;
    /**
     * Once isSubLcdTspCallNeeded sets this, getNewTspFilePath maps every later fallback path to
     * tsp2 instead of tsp1; nothing clears it.
     */
    private boolean mIsSubLCD;

    public GdTspCalManager(Activity activity, OnTspCalListener callback) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mCallback = callback;
        mRetryCount = 0;
        mIsSubLCD = false;

        // Messages run on the main thread, and each sysfs access inside them waits 500 ms in
        // getValue, so one START_CAL pass can block that thread for a second or more when the
        // fallback path is also tried.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "TSP_CAL mHandler msg.what: " + msg.what);
                switch (msg.what) {
                    case START_CAL: {
                        String result = null;
                        try {
                            result = setTspCal();
                        } catch (Exception e) {
                            Log.e(TAG, "START_CAL Exception : " + e.getMessage());
                        }
                        // A null result comes from an exception; getValue itself yields "" or "NA"
                        // on failure, and neither contains "OK", so all three cases count as a
                        // failed attempt.
                        if (result != null && result.contains("OK")) {
                            // finish calibration
                            mHandler.sendEmptyMessageDelayed(2, 500);
                        } else {
                            Log.i(TAG, "START_CAL retry cal");
                            retryTspCal();
                        }
                        break;
                    }
                    // Posted only by the START_CAL success path, 500 ms after the calibration
                    // command answered OK.
                    case 2: {
                        try {
                            Log.i(TAG, "FINISH_CAL");
                            // The reboot flag is global and sticky: once any pass sets it true,
                            // later passes do not recompute it.
                            if (!GdGlobal.mShowRebootPopup){
                                GdGlobal.mShowRebootPopup = needReboot();
                                Log.i(TAG, "FINISH_CAL - need to reboot : " + GdGlobal.mShowRebootPopup);
                            }
                            // Rereading the history refreshes mCurCalCount, mCurCalLocation and
                            // mCheckVer, which judge4cal reads next.
                            mCurCal = getTspCalHistory(false);
                            // judge4cal reports the result itself whenever it returns true; a
                            // false return or an "NA" history counts as one more failed attempt.
                            if (!"NA".equals(mCurCal) && judge4cal()) {
                                // do nothing.
                            } else {
                                Log.i(TAG, "FINISH_CAL retry cal");
                                retryTspCal();
                            }
                        } catch (Exception e) {
                            // An exception here reports NA directly and does not retry.
                            Log.e(TAG, "TSP Cal finish na - Exception : " + e.getMessage());
                            if (mCallback != null) mCallback.onTspCalResultCompleted(Defines.ResultType.NA);
                        }
                        break;
                    }
                }
            }
        };
    }

    /**
     * Stays -1 until a history reply is parsed; set from two hex characters of that reply.
     */
    private int mCurCalCount = -1;
    private int mPrevCalCount = -1;
    /**
     * Holds the raw history string; it starts as the text "null" until the first read.
     */
    private String mCurCal = "null";
    /**
     * Changes only when the history has a '.' and is parsed in the location format; otherwise it
     * keeps its earlier value, starting at "null".
     */
    private String mCurCalLocation = "null";
    private String mPrevCalLocation = "";
    /**
     * True when the last non-empty history reply began with "C"; it selects both the parse format
     * and the judging rule.
     */
    private boolean mCheckVer = false;
    /**
     * The finish message uses the literal 2, so these two codes must stay distinct.
     */
    private final int START_CAL = 1;

    /**
     * Retrieves the current calibration count.
     *
     * @return the current calibration count
     */
    public int getCurCalCount() {
        return mCurCalCount;
    }

    /**
     * Retrieves the previous calibration count.
     *
     * @return the previous calibration count
     */
    public int getPrevCalCount() {
        return mPrevCalCount;
    }

    /**
     * Retrieves the current calibration.
     *
     * @return The current calibration.
     */
    public String getCurCal() {
        return mCurCal;
    }

    /**
     * Retrieves the location of the current touch sensor calibration.
     *
     * @return The location of the current touch sensor calibration.
     */
    public String getCurCalLocation() {
        return mCurCalLocation;
    }

    /**
     * Retrieves the previous calibration location.
     *
     * @return the previous calibration location
     */
    public String getPrevCalLocation() {
        return mPrevCalLocation;
    }

    /**
     * This method is used to start the touch screen calibration process.
     *
     */
    public void startTspCal() {
        int delay = 500;
        mHandler.sendEmptyMessageDelayed(START_CAL, delay);
    }

    /**
     * Checks whether the main display is in use.
     *
     * @param context The context of the method.
     * @return Returns true if the model is not foldable or the main display is in use, otherwise false.
     */
    public boolean isMainDisplay(Context context) {
        // Devices outside the foldable model list always count as using the main display.
        if (!Common.isFolderableModels()) return true;

        Configuration config = context.getResources().getConfiguration();
        // Any display device type other than 0 counts as not the main display.
        if (SemCompat.semDisplayDeviceType(config) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the sub display is in use.
     *
     * @param context The context of the display.
     * @return Returns true if the sub display is in use.
     */
    public boolean isSubDisplay(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return SemCompat.semDisplayDeviceType(config) == 5;
    }

    /**
     * Checks if the touch screen calibration is needed for the sub LCD.
     *
     * @param isSupport Boolean value indicating if the support is available
     * @return Boolean value indicating if the touch screen calibration is needed or not
     */
    public boolean isSubLcdTspCallNeeded(boolean isSupport){
        // This flag is never reset, so every later fallback path on this manager uses tsp2. Wet
        // mode returns true without reading the history or reporting anything.
        mIsSubLCD = true;
        if(isWetMode()){
            Log.i(TAG, "isSubLcdTspCallNeeded() ] isWetMode : true");
            return true;
        }
        return isTspCalNeeded(isSupport);
    }

    /**
     * Checks if the touch panel calibration is needed.
     *
     * @param isSupport a boolean indicating the support call
     * @return true if the touch panel calibration is needed, false otherwise
     */
    public boolean isTspCalNeeded(boolean isSupport) {
        boolean result = true;
        int result_cal = 0;
        try {

            // Both this node and the history are read first at the tsp path and retried at tsp1 or
            // tsp2 when the reply is empty.
            String data = Utils.readOneLine("/sys/class/sec/tsp/support_feature");
            if (TextUtils.isEmpty(data)) {
                Log.i(TAG, "isTspCalNeeded() ] Check again TSP MisCal new node");
                data = Utils.readOneLine(getNewTspFilePath("/sys/class/sec/tsp/support_feature"));
            }
            if (TextUtils.isEmpty(data)) {
                result_cal = 0;
                Log.i(TAG, "Not support TSP MultiCal - not exist node !!");
            } else {
                // A non-numeric reply throws here and is caught below, which reports NA. For
                // example, 1024 has bit 0x400 set, so multi-calibration is treated as supported
                // and the check reports NS.
                int value = Integer.parseInt(data);
                if ((value & 0x400) != 0) {
                    result_cal = 1;
                    Log.i(TAG, "Support TSP MultiCal by node: " + " " + Build.MODEL + " sysfsVal : " + data);
                } else {
                    result_cal = 0;
                }
            }

            // getTspCalHistory sets the current count and location first, so the prev fields keep
            // the values from this check even after message 2 rereads the history.
            mCurCal = getTspCalHistory(false);
            mPrevCalCount = mCurCalCount;
            mPrevCalLocation = mCurCalLocation;

            Log.i(TAG, "isTspCalNeeded() ] CurCal : " + mCurCal);

            // Any of these markers, or the multi-cal feature bit, reports NS and skips
            // calibration. The "NA" marker also covers the empty-history case, where
            // getTspCalHistory returns "NA".
            if (mCurCal.contains("NotAvailable") || (mCurCal.contains("NA") || mCurCal.contains("N/A")) || result_cal == 1) {
                // not support TSPCalibration
                Log.i(TAG, "isTspCalNeeded() ] TSP Cal finish - ns");
                if (mCallback != null) mCallback.onTspCalResultCompleted(Defines.ResultType.NS);
                return false;
            }

            // A history beginning with "CFF" always needs calibration, before any model or count
            // rule is applied.
            if (mCurCal.startsWith("CFF")) {
                Log.i(TAG, "isTspCalNeeded() ] startsWith(CFF) - true");
                return true;
            }

            // On these models only the location decides. The location may still be its initial
            // "null" when the history had no '.', which does not contain "TUNE", so PASS is
            // reported.
            if (checkSupportDefaultCal()) {
                // Run TSP cal only when the location is "TUNE".
                if (mCurCalLocation.contains("TUNE")) {
                    Log.i(TAG, "isTspCalNeeded() ] Location is TUNE - need TSP cal.");
                    return true;
                } else {
                    Log.i(TAG, "isTspCalNeeded() ] Location is not TUNE - TSP cal skipped.");
                    if (mCallback != null) mCallback.onTspCalResultCompleted(Defines.ResultType.PASS);
                    return false;
                }
            }

            // With isSupport, the miscalibration command runs, and an NG or large third value
            // forces calibration; otherwise control falls through to the count checks.
            if (isSupport && (isSupportMisCal() || Common.isBeyondModel())) {
                if (getMisCalMode()) {
                    return true;
                }
            }
            // Without isSupport, every history that got this far needs calibration.
            if(!isSupport) return true;

        } catch (Exception e) {
            // not support TSPCalibration
            Log.i(TAG, "isTspCalNeeded() ] TSP Cal finish - exception case na : " + e.getMessage());
            if (mCallback != null) mCallback.onTspCalResultCompleted(Defines.ResultType.NA);
            return false;
        }

        // Valid counts are 1 to 129. For example, a hex field of 82 parses to 130, fails this test
        // and requires calibration.
        boolean isCalCountAvailable = mCurCalCount > 0 && mCurCalCount < 130;
        boolean isCurCalLocationAvailable = mCurCalLocation.contains("CENT") || mCurCalLocation.contains("LCIA");

        // In the "C" format the location must also contain CENT or LCIA; otherwise only the count
        // is checked, and PASS is reported when it is in range.
        if (mCheckVer) {
            if (!isCurCalLocationAvailable || !isCalCountAvailable) {
                result = true;
            } else {
                result = false;
                // TSP Cal PASS
                if (mCallback != null) mCallback.onTspCalResultCompleted(Defines.ResultType.PASS);
            }
        } else if (!isCalCountAvailable) {
            result = true;
        } else {
            result = false;
            // TSP Cal PASS
            if (mCallback != null) mCallback.onTspCalResultCompleted(Defines.ResultType.PASS);
        }

        return result;
    }

    /**
    * Checks if default calibration is supported based on the device model.
    * @return true if default calibration is supported, false otherwise.
    */
    private boolean checkSupportDefaultCal() {
        Log.i(TAG, "checkSupportDefaultCal() ] Model : " + Build.MODEL);

        // True when the model string contains any listed substring, or when SEM_FIRST_SDK_INT is
        // at least 35.
        return Build.MODEL.contains("S90") ||
                Build.MODEL.contains("S91") ||
                Build.MODEL.contains("S92") ||
                Build.MODEL.contains("SC-52E") ||
                Build.MODEL.contains("SC-51E") ||
                Build.MODEL.contains("S93") ||

                Build.MODEL.contains("F72") ||
                Build.MODEL.contains("SC-54C") ||
                Build.MODEL.contains("SCG17") ||
                Build.MODEL.contains("W7023") ||

                Build.MODEL.contains("F73") ||
                Build.MODEL.contains("SC-54D") ||
                Build.MODEL.contains("SCG23") ||
                Build.MODEL.contains("W7024") ||

                Build.MODEL.contains("F74") ||
                Build.MODEL.contains("SC-54E") ||
                Build.MODEL.contains("SCG29") ||
                Build.MODEL.contains("W7025") ||

                Build.MODEL.contains("F93") ||
                Build.MODEL.contains("SC-55C") ||
                Build.MODEL.contains("SCG16") ||
                Build.MODEL.contains("W9023") ||

                Build.MODEL.contains("F94") ||
                Build.MODEL.contains("SC-55D") ||
                Build.MODEL.contains("SCG22") ||
                Build.MODEL.contains("W9024") ||

                Build.MODEL.contains("F95") ||
                Build.MODEL.contains("SC-55E") ||
                Build.MODEL.contains("SCG28") ||

                Build.MODEL.contains("SM-F958N") ||
                Build.MODEL.contains("W9025") ||

                SemCompat.SEM_FIRST_SDK_INT >= 35;
    }

    /**
     * Checks if the current device model requires a reboot.
     * The reboot check is based on the model name "F73" and if the current proc type is "OQC".
     *
     * @return true if the device model is "F73" and the proc type is "OQC", otherwise false.
     */
    private boolean needReboot() {
        String model = Build.MODEL;
        if (model.contains("F73")) {
            // The PROC_TYPE preference defaults to "IQC", so a reboot is flagged only when a
            // stored value contains "OQC".
            String procType = GdPreferences.get(mContext, "PROC_TYPE", "IQC");
            return procType.contains("OQC");
        }
        return false;
    }

    /**
     * String.replace rewrites every "/tsp/" in the text, so whole shell commands can be passed in.
     * For example, "echo x > /sys/class/sec/tsp/cmd" becomes ".../tsp1/cmd", or ".../tsp2/cmd" for
     * the sub LCD.
     */
    private String getNewTspFilePath(String file){
       String replaceFolder = "/tsp1/";
       if(mIsSubLCD){
           replaceFolder = "/tsp2/";
       }
       return file.replace("/tsp/", replaceFolder);
    }

    private void retryTspCal(){
        mRetryCount++;
        int MAX_RETRY_COUNT = 3;

        // The count goes up before this test, so the third failure reports FAIL, and the first two
        // report progress as 1/3 and 2/3.
        if (mRetryCount >= MAX_RETRY_COUNT) {
            Log.i(TAG, "retryTspCal() ] Over MAX_RETRY_COUNT - fail");
            if (mCallback != null) mCallback.onTspCalResultCompleted(Defines.ResultType.FAIL);
        } else {
            // If the activity is gone or finishing, the run ends as FAIL instead of reporting
            // progress.
            if (mActivity != null && !mActivity.isFinishing()) {
                if (mCallback != null) mCallback.onTspCalRetryProgressed(mRetryCount, MAX_RETRY_COUNT);
            } else {
                Log.e(TAG, "retryTspCal() ] Activity is finish - fail");
                if (mCallback != null) mCallback.onTspCalResultCompleted(Defines.ResultType.FAIL);
            }
        }
    }

    /**
     * Returns true only after it has sent a result to the listener; false tells the finish handler
     * to retry.
     */
    private boolean judge4cal(){
        boolean result = false;

        boolean isCalCountAvailable = mCurCalCount > 0 && mCurCalCount < 130;
        boolean isCurCalLocationAvailable = mCurCalLocation.contains("CENT") || mCurCalLocation.contains("LCIA");
        if(mCheckVer){
            if (!isCurCalLocationAvailable || !isCalCountAvailable) {
                result = false;
            } else {
                Defines.ResultType tspCalType = Defines.ResultType.PASS;
                // The miscalibration command runs again here, so an NG reply turns a valid count
                // and location into FAIL.
                if (getMisCalMode()) {
                    tspCalType = Defines.ResultType.FAIL;
                    Log.i(TAG, "judge4cal() ] getMisCalMode = true. result is FAIL");
                } else {
                    tspCalType = Defines.ResultType.PASS;
                    Log.i(TAG, "judge4cal() ] getMisCalMode = false. result is PASS");
                }

                // TSP Cal Result
                if (mCallback != null) mCallback.onTspCalResultCompleted(tspCalType);
                result = true;
            }
        }else{
            // Without the "C" format, only the count window matters, and an in-range count passes
            // without a miscalibration check.
            if(isCalCountAvailable){
                Defines.ResultType tspCalType = Defines.ResultType.PASS;
                Log.i(TAG, "judge4cal() ] pass");
                if (mCallback != null) mCallback.onTspCalResultCompleted(tspCalType);
                result = true;
            }else{
                result =  false;
            }
        }

        return result;
    }

    /**
     * Checks if the current mode is wet.
     * @return True if the current mode is wet, False otherwise.
    */
    private boolean isWetMode(){
        Log.i(TAG, "isWetMode()");
        // getValue never returns null, and any reply containing the digit 1 counts as wet; "" or
        // "NA" mean not wet.
        String wetData = getValue("echo get_wet_mode > /sys/class/sec/tsp/cmd");
        if(TextUtils.isEmpty(wetData)){
            wetData = getValue(getNewTspFilePath("echo get_wet_mode > /sys/class/sec/tsp/cmd"), true);
            Log.i(TAG, "isWetMode() ] Check again WET new node : "+ wetData);
        }
        return wetData.contains("1");
    }

    /**
     * Retrieves the history of the TSP calibration.
     *
     * @param isExceptCP Whether to parse the history as count and location separated by '.'
     * @return The TSP calibration history
     */
    public String getTspCalHistory(boolean isExceptCP) {
        String calHistory = getValue("echo get_pat_information > /sys/class/sec/tsp/cmd");
        if(TextUtils.isEmpty(calHistory)){
            Log.i(TAG, "getTspCalHistory() ] check again TSP cal history new node");
            calHistory = getValue(getNewTspFilePath("echo get_pat_information > /sys/class/sec/tsp/cmd"), true);
        }
        Log.i(TAG, "getTspCalHistory() ] calHistory - " + calHistory);

        // An empty or "NA" reply returns "NA" and leaves the count, location and mCheckVer
        // unchanged.
        if (TextUtils.isEmpty(calHistory) || calHistory.equals("NA")) return "NA";

        mCheckVer = calHistory.startsWith("C");
        if (isExceptCP || mCheckVer) {
            if (calHistory.contains(".")) {
                Log.i(TAG, "getTspCalHistory() ] calHistory contains '.'");
                String clocHistory[] = calHistory.split("\\.");
                // For a history of "C0A.CENT", the part before the dot gives substring "0A", which
                // parses as hex 10, and the part after gives "CENT". A part too short for these
                // substrings throws, and the calling method reports NA.
                mCurCalCount = Integer.parseInt(clocHistory[0].trim().substring(1, 3), 16);
                mCurCalLocation = clocHistory[1].trim().substring(0, 4); // CENT or LCIA
            }
        } else {
            // In the other format, characters 1 and 2 are read as hex; for "A82", that gives 130.
            // The location is not touched.
            mCurCalCount = Integer.parseInt(calHistory.substring(1, 3), 16);
        }

        Log.i(TAG, "getTspCalHistory() ] currCalCnt - " + mCurCalCount + " currCalLocation - " + mCurCalLocation);
        return calHistory;
    }

    /**
     * Get the miscalibration value.
     *
     * @return The miscalibration value.
     */
    private String getMisCalValue() {
        Log.i(TAG, "getMisCalValue");
        String value = getValue("echo run_miscalibration > /sys/class/sec/tsp/cmd");
        if(TextUtils.isEmpty(value)){
           Log.i(TAG, "getMisCalValue() ] Check again MISCAL_ECHO new node");
           value = getValue(getNewTspFilePath("echo run_miscalibration > /sys/class/sec/tsp/cmd"), true);
        }
        return value;
    }

    /**
     * Checks if the current device supports MisCal.
     * @return True if the device supports MisCal, false otherwise.
    */
    private boolean isSupportMisCal() {
        String mSysfsPath = "/sys/class/sec/tsp/support_feature";
        String sysfsVal = Utils.readOneLine(mSysfsPath);
        if(TextUtils.isEmpty(sysfsVal)) {
            Log.i(TAG, "isSupportMisCal() ] Check again TSP MisCal new node");
            sysfsVal = Utils.readOneLine(getNewTspFilePath(mSysfsPath));
        }

        Log.i(TAG, "MisCal_support_feature :  " + sysfsVal);

        // An empty reply from both paths means miscalibration is not supported.
        if(sysfsVal.isEmpty()){
            Log.i(TAG, "Not support TSP MisCal no node !!");
        }else {
            // A non-numeric reply throws out of this method, and isTspCalNeeded's catch reports
            // NA.
            int value = Integer.parseInt(sysfsVal);
            if ((value & 0x200) != 0){
                Log.i(TAG, "Support TSP MisCal by node: " + " " + Build.MODEL + " sysfsVal : " + sysfsVal);
                return true;
            }else Log.i(TAG, "Not support TSP MisCal!! : " + Build.MODEL + " sysfsVal : " + sysfsVal);
        }
        return false;
    }

    /**
     * Retrieves the MisCal mode from the current TSP value.
     *
     * @return The MisCal mode.
     */
    private boolean getMisCalMode() {
        Log.i(TAG, "getMisCalMode");
        String MisCalV = getMisCalValue();
        Log.i(TAG, "getMisCalMode() ] value : " + MisCalV);

        // An empty or OK reply means no miscalibration, and NG means miscalibration. Otherwise, a
        // third comma field of 256 or more also counts; for example, "0,0,300" returns true. A
        // parse failure is logged and returns false.
        if (TextUtils.isEmpty(MisCalV) || MisCalV.contains("OK")) {
            Log.i(TAG, "getMisCalMode() ] Mis_Cal OK");
        } else if (MisCalV.contains("NG")) {
            Log.i(TAG, "getMisCalMode() ] Mis_Cal NG");
            return true;
        } else {
            try {
                if (MisCalV.contains(",")) {
                    String arrMisCal[] = MisCalV.split(",");
                    if (arrMisCal.length > 2) {
                        int z = Integer.parseInt(arrMisCal[2]);
                        if (256 <= z) {
                            Log.i(TAG, "getMisCalMode() ] misCal v : " + z);
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getMisCalMode() ] Exception : " + e.getMessage());
            }
        }
        return false;
    }

    private String setTspCal() {
        // The caller treats any reply containing "OK" as a successful calibration run.
        String result = getValue("echo run_force_calibration,67 > /sys/class/sec/tsp/cmd");
        if(TextUtils.isEmpty(result)) {
            Log.i(TAG, "setTspCal() ] Check again TSP CAL new node");
            result = getValue(getNewTspFilePath("echo run_force_calibration,67 > /sys/class/sec/tsp/cmd"), true);
        }
        Log.i(TAG, "setTspCal() ] value : " + result);
        return result;
    }

    private String getValue(String cmd) {
        return getValue(cmd, false);
    }
    private String getValue(String cmd, boolean isNewTspPath) {
        // The command is written in one shell, and the reply is read from cmd_result in a second
        // shell, switched to the tsp1 or tsp2 folder when isNewTspPath is set.
        String[] shell_command = new String[]{"sh", "-c", cmd};
        String[] get_cmd_result = new String[]{"sh", "-c", isNewTspPath ? getNewTspFilePath("cat /sys/class/sec/tsp/cmd_result") : "cat /sys/class/sec/tsp/cmd_result"};
        String result = "";

        Utils.shellCommand(shell_command);
        try {
            // This gives the driver time to produce cmd_result. An interrupt is rethrown
            // unchecked, and the handler and isTspCalNeeded catch it as a generic Exception.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        result = Utils.shellCommand(get_cmd_result);

        // An empty string is what triggers each caller's fallback to the new node path.
        if (TextUtils.isEmpty(result)) {
            Log.i(TAG, "getValue() ] empty result");
            return "";
        } else {
            Log.i(TAG, "getValue() ] result : " + result);
        }

        // Only the text between the first and second colon is kept. For example,
        // "get_pat_information:C0A.CENT" gives "C0A.CENT". A reply with no colon, or nothing after
        // it, stays "NA".
        String value_result = "NA";
        try{
            if (result.contains(":")) {
                value_result = result.split(":")[1].trim();
            } else {
                Log.i(TAG, "getValue() ] Not found ':'");
            }
        }catch (Exception e){
            Log.e(TAG, "getValue() - Exception : " + e.getMessage() );
        }
        return value_result;
    }
}
