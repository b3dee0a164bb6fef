/*
 * Runs a manual touchscreen calibration check for the sub display through the kernel touch command
 * files, and reports PASS, FAIL, NA or NS with a result string of the form
 * TspCalTestSubLcd||verdict&&a&&b. onCreate gates on model, SEP API version and device type 5,
 * then init reads wet mode and the stored calibration history and may end the test there.
 * Otherwise a guide dialog asks the user to start; its Yes posts START_CAL to mHandler, which
 * sends the force-calibration command and, on an OK reply, posts FINISH_CAL to re-read and judge
 * the history. getTspCalHistory fills the shared fields currCalCnt, currCalLocation and CheckVer,
 * which init and judge4cal read right after it. Failed attempts go through retryOrFail, which
 * reopens the guide until three are used up.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(
        DiagCode = "DAB",
        DiagOrder = 50000,
        DiagType = DiagType.MANUAL,
        Repair = false
)
public class  MobileDoctor_Manual_Tsp_Cal_Test_SubLcd extends MobileDoctorBaseActivity {
    private static final String TAG = MobileDoctor_Manual_Tsp_Cal_Test_SubLcd.class.getSimpleName();
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Message codes for mHandler: START_CAL runs the calibration command, FINISH_CAL re-reads the
     * history and judges it.
     */
    private static final int START_CAL = 1;
    private static final int FINISH_CAL = 2;
    boolean isMenu=false;
    /**
     * Both hold the literal text "null" until init assigns them, so an NS or skip result sent
     * before that carries "null&&null".
     */
    String curr_cal = "null";
    String sendCalCmd = "null";
    /**
     * Stays -1 until getTspCalHistory parses a count, which keeps it outside the valid range of 1
     * to 129 checked in init and judge4cal.
     */
    int currCalCnt = -1;
    String currCalLocation = "null";
    int mRetryCount = 0;
    /**
     * Set by getTspCalHistory: true when the history value starts with "C", which switches the
     * judgement to require a valid location as well as a valid count.
     */
    boolean CheckVer = false;
    private String mTspCalResult;
    /**
     * Integer read from /efs/SlideCount before the guide is shown; stays 0 when the guide is
     * reached through Dialog_fold.
     */
    int DeviceFoldingCount_b4 = 0;
    int DeviceFoldingCount_after = 0;

    /**
     * handleMessage runs on the thread whose looper this Handler bound to at construction, so the
     * shell commands and sleeps called from here run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "TSP_CAL mHandler msg.what: " + msg.what);
            String strResult = null;
            if (msg.what == START_CAL) {
                try {
                    strResult = setTspCal();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // On models containing "G93" an OK reply passes at once with the fixed count "07"
                // and location "CENT", without reading the history again.
                if (Build.MODEL.contains("G93")) {
                    if (strResult.contains("OK")) {
                        mTspCalResult = "TspCalTestSubLcd||pass&&" + "07" + "&&" + "CENT";
                        setGdResult(Defines.ResultType.PASS);
                        finish();
                        sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
                        sendDiagResult(mTspCalResult);
                        Log.i(TAG, "[total count] pass" + mTspCalResult);
                    }
                } else {
                    if (strResult.contains("OK")) {
                        // The 500 ms delay gives the controller time before FINISH_CAL reads the
                        // history that the calibration should have updated.
                        mHandler.sendEmptyMessageDelayed(MobileDoctor_Manual_Tsp_Cal_Test_SubLcd.FINISH_CAL, 500);
                    } else {
                        retryOrFail();
                    }
                }
            } else if (msg.what == FINISH_CAL) {
                try {
                    // The argument's value is not used for the verdict, since judge4cal overwrites
                    // it; only the fields that getTspCalHistory sets matter. A parse failure
                    // there, for instance a count that is not hexadecimal, lands in the catch and
                    // reports NA.
                    judge4cal(getTspCalHistory());
                } catch (Exception e) {
                    e.printStackTrace();
                    mTspCalResult = "TspCalTestSubLcd||na&&" + currCalCnt + "&&" + currCalLocation;
                    setGdResult(Defines.ResultType.NA);
                    Log.i(TAG, "TSP Cal finish - Exception");
                    finish();
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
                    sendDiagResult(mTspCalResult);
                    Log.i(TAG, "[total count] na");
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A true return means the base activity has already handled this start, so none of the
        // checks below run.
        if (handleOnCreate()) {
            return;
        }
        // Each new start of the test begins with a fresh retry budget for retryOrFail.
        mRetryCount = 0;
        // Runs only when the diag code is not excepted, the model name matches one of the listed
        // families and the SEP API version is at least 2802; every other case reports NS below.
        if ((isExceptedTest(getDiagCode()) == false) &&
                (Build.MODEL.contains("F90") ||
                        Build.MODEL.contains("SCV44") ||
                        Build.MODEL.contains("F91") ||
                        Build.MODEL.contains("SCG05") ||
                        (Build.MODEL.contains("W2021"))) && SEPVerManager.getSEPApiVer() >= 2802) {
            // Device type 5 leads to init and the guide; any other type first shows the folder
            // dialog, which loops until the type is 5.
            if (SemCompat.semDisplayDeviceType(getResources().getConfiguration()) == 5) {
                // init returns true only after it has sent a PASS result, so the guide appears
                // only when the history did not already pass.
                if (!init()) {
                    setContentView(R.layout.tsp_cal_bg);
                    // Baseline for the fold-count comparison in judge4cal; Integer.parseInt throws
                    // if the command output is not a plain integer.
                    DeviceFoldingCount_b4 = Integer.parseInt(Utils.shellCommand(new String[]{"sh", "-c", "cat /efs/SlideCount"}));
                    Log.i(TAG, "[DeviceFoldingCount_b4] : " + DeviceFoldingCount_b4);
                    Dialog();
                }
            } else {
                Dialog_fold();
            }
        } else {
            // An unsupported model, version or excepted code ends with NS while the text verdict
            // still reads "na".
            mTspCalResult = "TspCalTestSubLcd||na&&" + curr_cal + "&&" + sendCalCmd;
            setGdResult(Defines.ResultType.NS);
            Log.i(TAG, "TspCalTestSubLcd finish");
            Log.i(TAG, "[total count] na");
            finish();
            sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
            sendDiagResult(mTspCalResult);
        }
    }
    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return Defines.DiagUnitAllowedScreenType.SUB_ONLY;
    }
    /**
     * Shows the folder guide with a "Retry(n/3)" prefix after a failed attempt; Yes re-checks the
     * device type and either moves on to the calibration guide or shows this dialog again.
     */
    private void Dialog_fold() {
        String message = "";
        String message1 = "";
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        Log.i(TAG, "Dialog mRetryCount : " + mRetryCount);
        if (mRetryCount != 0) {
            message = "Retry(" + mRetryCount + "/3)\r\n";
            Log.i(TAG, "Dialog message : " + message);
        }
        message1 = getString(R.string.IDS_FAULTY_SUB_FOLDER_OPERATION_GUIDE);
        message = message + message1;
        Log.i(TAG, "Dialog message : " + message);
        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int id) {
                        Log.i(TAG, "Please close the folder screen");
                        if (SemCompat.semDisplayDeviceType(getResources().getConfiguration()) == 5) {
                            Dialog();
                        }else{
                            Dialog_fold();
                        }
                    }
                });
        if (!isFinishing()) {
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setTitle("TSP Calibration for Sub Lcd");
            alertDialog.show();
        }
    }
    /**
     * Calibration guide; it cannot be cancelled, so Yes is the only way forward, and it starts the
     * calibration after 500 ms through START_CAL.
     */
    private void Dialog() {
        String message = "";
        String message1 = "";
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        Log.i(TAG, "Dialog mRetryCount : " + mRetryCount);
        if (mRetryCount != 0) {
            message = "Retry(" + mRetryCount + "/3)\r\n";
            Log.i(TAG, "Dialog message : " + message);
        }
        message1 = getString(R.string.IDS_INPUT_SUB_TSP_CAL_GUIDE);
        message = message + message1;
        Log.i(TAG, "Dialog message : " + message);
        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int id) {
                        Log.i(TAG, "Start Calibration for TSP ");
                        mHandler.sendEmptyMessageDelayed(START_CAL, 500);
                    }
                });
        // Skipped once finish() has been called, since init and retryOrFail can end the activity
        // before a dialog would show.
        if (!isFinishing()) {
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setTitle("TSP Calibration");
            alertDialog.show();
        }
    }

    /**
     * Returns true only when a PASS result has been sent. A wet-mode reply containing "1" returns
     * false at once so the user runs the calibration through the guide.
     */
    private boolean init() {
        mTspCalResult = "";
        boolean istaken = false;
        try {
            String wet_mode = getWetModeCheck();
            if (wet_mode.contains("1")) {
                return false;
            } else {
                curr_cal = getTspCalHistory();
                // The assignment sets istaken to whether the history is unavailable; in that case
                // a forced calibration decides at once: an OK reply passes, anything else reports
                // NA.
                if (istaken = curr_cal.contains("NotAvailable") || curr_cal.contains("NA") || curr_cal.contains("N/A")) {
                    sendCalCmd = setTspCal();
                    if (sendCalCmd.contains("OK")) {
                        Log.i(TAG, "Double check logic");
                        mTspCalResult = "TspCalTestSubLcd||pass&&" + curr_cal + "&&" + sendCalCmd;
                        setGdResult(Defines.ResultType.PASS);
                        finish();
                        sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
                        sendDiagResult(mTspCalResult);
                        Log.i(TAG, "[total count] pass" + mTspCalResult);
                        return true;
                    } else {
                        mTspCalResult = "TspCalTestSubLcd||na&&" + curr_cal + "&&" + sendCalCmd;
                        setGdResult(Defines.ResultType.NA);
                        Log.i(TAG, "TSP Cal finish");
                        finish();
                        sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
                        sendDiagResult(mTspCalResult);
                        Log.i(TAG, "[total count] na");
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendCalCmd = setTspCal();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                mTspCalResult = "TspCalTestSubLcd||na&&" + curr_cal + "&&" + sendCalCmd;
                setGdResult(Defines.ResultType.NA);
                Log.i(TAG, "TSP Cal finish - exception case");
                finish();
                sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
                sendDiagResult(mTspCalResult);
                Log.i(TAG, "[total count] na");
                return false;
            }
            if (sendCalCmd.contains("OK")) {
                Log.i(TAG, "Double check logic");
                mTspCalResult = "TspCalTestSubLcd||pass&&" + curr_cal + "&&" + sendCalCmd;
                setGdResult(Defines.ResultType.PASS);
                finish();
                sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
                sendDiagResult(mTspCalResult);
                Log.i(TAG, "[total count] pass" + mTspCalResult);
                return true;
            } else {
                mTspCalResult = "TspCalTestSubLcd||na&&" + curr_cal + "&&" + sendCalCmd;
                setGdResult(Defines.ResultType.NA);
                Log.i(TAG, "TSP Cal finish - exception case");
                finish();
                sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
                sendDiagResult(mTspCalResult);
                Log.i(TAG, "[total count] na");
                return false;
            }
        }
        // Valid counts are 1 to 129 with both bounds excluded: a parsed 0x0A gives 10 and passes,
        // 0x82 gives 130 and fails, and the initial -1 fails.
        boolean isCalCnt = false;
        if (currCalCnt > 0 && currCalCnt < 130) {
            isCalCnt = true;
        }

        boolean isCalLocation = false;
        if (currCalLocation.contains("CENT") || currCalLocation.contains("LCIA")) {
            isCalLocation = true;
        }

        // With CheckVer the location must also contain "CENT" or "LCIA"; when count and location
        // are both valid a PASS result is sent.
        if (CheckVer) {
            // New history format: both count and location must be valid
            if (isCalLocation == false || isCalCnt == false) {
                istaken = false;
            } else {
                if (isCalLocation == true && isCalCnt == true) {
                    istaken = true;
                    mTspCalResult = "TspCalTestSubLcd||pass&&" + currCalCnt + "&&" + currCalLocation;
                    setGdResult(Defines.ResultType.PASS);
                    finish();
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
                    sendDiagResult(mTspCalResult);
                    Log.i(TAG, "[total count] pass" + mTspCalResult);
                } else if (CheckVer) {
                    istaken = true;
                    mTspCalResult = "TspCalTestSubLcd||pass&&" + currCalCnt + "&&" + currCalLocation;
                    setGdResult(Defines.ResultType.PASS);
                    finish();
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
                    sendDiagResult(mTspCalResult);
                    Log.i(TAG, "[total count] pass" + mTspCalResult);
                }
            }
        } else {
            // Older history format: only the count is judged, and currCalLocation keeps whatever
            // value it already had.
            if (isCalCnt == false) {
                istaken = false;
            } else {
                istaken = true;
                mTspCalResult = "TspCalTestSubLcd||pass&&" + currCalCnt + "&&" + currCalLocation;
                setGdResult(Defines.ResultType.PASS);
                finish();
                sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
                sendDiagResult(mTspCalResult);
                Log.i(TAG, "[total count] pass" + mTspCalResult);
            }
        }
        // false here means no result was sent, so onCreate goes on to show the guide.
        return istaken;
    }

    /**
     * Called from FINISH_CAL after getTspCalHistory has refreshed currCalCnt, currCalLocation and
     * CheckVer. It applies the same count and location rules as init and reads the fold count
     * again.
     */
    public boolean judge4cal(String cal_count) {
        boolean isCalCnt = false;
        if (currCalCnt> 0 && currCalCnt < 130) {
                isCalCnt = true;
        }
        boolean isCalLocation = false;
        if (currCalLocation.contains("CENT") || currCalLocation.contains("LCIA")) {
            isCalLocation = true;
        }
        // Read after the calibration to compare with DeviceFoldingCount_b4; a non-integer reply
        // throws, which FINISH_CAL reports as NA.
        DeviceFoldingCount_after = Integer.parseInt(Utils.shellCommand(new String[]{"sh", "-c", "cat /efs/SlideCount"}));
        Log.i(TAG, "[DeviceFoldingCount_after] : " + DeviceFoldingCount_after);
        // With CheckVer, a valid count and location send a PASS result through one of the two
        // branches below; either invalid value leaves cal_count as "false".
        if (CheckVer) {
            if(isCalLocation == false || isCalCnt == false){
                cal_count = "false";
            } else {
                if(isCalLocation == true && isCalCnt == true && DeviceFoldingCount_after!=DeviceFoldingCount_b4){
                    cal_count = "pass";
                    mTspCalResult = "TspCalTestSubLcd||pass&&" + currCalCnt + "&&" + currCalLocation;
                    setGdResult(Defines.ResultType.PASS);
                    finish();
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
                    sendDiagResult(mTspCalResult);
                    Log.i(TAG, "[total count] pass" + mTspCalResult);
                }
                else if(CheckVer) {
                    cal_count = "pass";
                    mTspCalResult = "TspCalTestSubLcd||pass&&" + currCalCnt + "&&" + currCalLocation;
                    setGdResult(Defines.ResultType.PASS);
                    finish();
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
                    sendDiagResult(mTspCalResult);
                    Log.i(TAG, "[total count] pass" + mTspCalResult);
                }
            }
        } else{
            if(isCalCnt == false){
                cal_count = "false";
            } else {
                cal_count = "pass";
                mTspCalResult = "TspCalTestSubLcd||pass&&" + currCalCnt + "&&" + currCalLocation;
                setGdResult(Defines.ResultType.PASS);
                finish();
                sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
                sendDiagResult(mTspCalResult);
                Log.i(TAG, "[total count] pass" + mTspCalResult);
            }
        }
        // True only when a pass result was sent. The incoming cal_count value is always
        // overwritten before this check. An invalid history uses one attempt, as a refused
        // calibration does in START_CAL.
        if (cal_count.contains("pass")) {
            return true;
        }else{
            retryOrFail();
            return false;
        }
    }

    /**
     * Each non-OK calibration reply or invalid history uses one attempt. With MAX_RETRY_COUNT 3,
     * the third failure reports FAIL and earlier ones reopen the guide with a "Retry(n/3)" prefix.
     */
    private void retryOrFail() {
        mRetryCount++;
        if (mRetryCount >= MAX_RETRY_COUNT) {
            mTspCalResult = "TspCalTestSubLcd||fail&&" + currCalCnt + "&&" + currCalLocation;
            setGdResult(Defines.ResultType.FAIL);
            finish();
            sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
            sendDiagResult(mTspCalResult);
            Log.i(TAG, "[total count] fail");
        } else if (!isFinishing()) {
            Dialog();
        }
    }

    /**
     * Writes get_pat_information to the touch command file, waits 100 ms and reads cmd_result. It
     * returns the text after the first colon, or "NA" when the reply has none. As a side effect it
     * sets CheckVer, currCalCnt and, for "C" values, currCalLocation.
     */
    public String getTspCalHistory() {

        Log.i(TAG, "Check Current_Cal");
        String gcsCMD = "echo get_pat_information > /sys/class/sec/tsp/cmd";
        String[] command = new String[]{"sh", "-c", gcsCMD};
        String resultCMD = "cat /sys/class/sec/tsp/cmd_result";
        String[] result_command = new String[]{"sh", "-c", resultCMD};

        String calHistory = "";
        String Cal_Count   = "";
        String Cal_status  = "";
        String cmd_result_word1 = "";
        String Current_Cal = "";
        shellCommand(command);
        // The pause lets the controller finish the command before cmd_result is read.
        SystemClock.sleep(100);
        calHistory = shellCommand(result_command);
        Log.i(TAG, "calHistory - " + calHistory);
        if (calHistory.contains(":")) {
            // Only the second colon field is kept; anything after a further colon is dropped.
            cmd_result_word1 = calHistory.split(":")[1].trim();
            Current_Cal = cmd_result_word1;
            Log.i(TAG, "Current_Cal - " + Current_Cal);
            CheckVer = Current_Cal.startsWith("C");
            if(CheckVer) {
                // Example "C0A.CENT12": the part before the dot is "C0A", whose characters 1 to 2,
                // "0A", parse as hex to 10, and the first four characters after the dot give
                // "CENT". Without a dot both fields keep their earlier values.
                if (Current_Cal.contains(".")) {
                    Cal_Count = Current_Cal.split("\\.")[0].trim();
                    Cal_status = Current_Cal.split("\\.")[1].trim();
                    // substring(1, 3) throws when the part before the dot is shorter than three
                    // characters; callers catch that.
                    currCalCnt = Integer.parseInt(Cal_Count.substring(1, 3), 16);
                    currCalLocation = Cal_status.substring(0, 4);
                    Log.i(TAG, "currCalLocation - " + currCalLocation + " count - " + Cal_Count);
                }
            }
            else{
                // Without the "C" prefix, characters 1 to 2 still parse as hex, for example "X1F"
                // gives 31, and currCalLocation is left unchanged.
                currCalCnt = Integer.parseInt(Current_Cal.substring(1, 3), 16);
            }
            Log.i(TAG, "currCalCnt - " + currCalCnt + " currCalLocation - " + currCalLocation);
            return Current_Cal;
        } else {
            Log.i(TAG, "NA - getTspCalHistory()");
            // init treats "NA" as an unavailable history and runs a forced calibration instead.
            return "NA";
        }
    }

    /**
     * Same command and result pattern as getTspCalHistory for get_wet_mode; a reply without a
     * colon makes the index lookup throw, which is caught so "NotAvailable" is returned.
     */
    public String getWetModeCheck() {
        Log.i(TAG, "getWetModeCheck");
        String gcsCMD;
        String calHistory = "";
        String cmd_result_word1 = "NotAvailable";
        gcsCMD = "echo get_wet_mode > /sys/class/sec/tsp/cmd";
        String[] command = new String[]{"sh", "-c", gcsCMD};
        String resultCMD = "cat /sys/class/sec/tsp/cmd_result";
        String[] result_command = new String[]{"sh", "-c", resultCMD};
        shellCommand(command);
        SystemClock.sleep(100);
        calHistory = shellCommand(result_command);
        try {
            cmd_result_word1 = calHistory.split(":")[1].trim();
            Log.i(TAG, "Wet_mode : " + cmd_result_word1);
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.i(TAG, "NotAvailable to get wet mode");
        }
        return cmd_result_word1;

    }

    /**
     * Writes run_force_calibration,67 to the touch command file, waits 500 ms and returns the text
     * after the first colon of cmd_result, or "NotAvailable". Callers only test the return for
     * "OK".
     */
    public String setTspCal() throws InterruptedException {
        Log.i(TAG, "setTspCal ");
        String sendCalCMD = "echo run_force_calibration,67 > /sys/class/sec/tsp/cmd";
        String[] command = new String[]{"sh", "-c", sendCalCMD};
        String resultCMD = "cat /sys/class/sec/tsp/cmd_result";
        String[] result_command = new String[]{"sh", "-c", resultCMD};
        String newStr;
        String result = "";
        shellCommand(command);
        // A longer wait than the history read, and an interrupted sleep propagates as
        // InterruptedException to the caller.
        Thread.sleep(500);
        result = shellCommand(result_command);
        Log.i(TAG, "setTspCal_result : " + result);
        if (result.contains(":")) {
            newStr = result.split(":")[1].trim();
            Log.i(TAG, "setTspCal_calValue : " + newStr);
        } else {
            Log.i(TAG, "Not found - :");
            newStr = "NotAvailable";
        }
        return newStr;
    }

    /**
     * Runs the command through Runtime.exec and returns its standard output with a newline after
     * each line. On any exception it logs and returns what was read so far, often an empty string,
     * so callers must not expect a colon.
     */
    public String shellCommand(String[] command) {
        StringBuffer output = new StringBuffer();
        Process p = null;

        String line = "";
        try {
            p = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing newline, so a one-line reply ends with "\n"; the
                // callers trim after splitting.
                output.append(line + "\n");
            }

            p.destroy();

        } catch (Exception e) {
            e.fillInStackTrace();
            Log.i(TAG, "Unable to execute [" + command + "] command");
        }
        return output.toString();
    }

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pass:
                mTspCalResult = "TspCalTestSubLcd||pass&&" + currCalCnt + "&&" + currCalLocation;
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                mTspCalResult = "TspCalTestSubLcd||fail&&" + currCalCnt + "&&" + currCalLocation;
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                // Skip reports the raw history and command reply, while pass and fail report the
                // parsed count and location.
                mTspCalResult = "TspCalTestSubLcd||skip&&" + curr_cal + "&&" + sendCalCmd;
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                return;
        }
        // mTspCalResult already carries the "TspCalTestSubLcd||" prefix, as every result does.
        finish();
        sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
        sendDiagResult(mTspCalResult);
    }

    /**
     * Builds the result record for the diag code with the fixed id "Receiver", the result text and
     * a single dummy value 0, then hands it to setResult.
     */
    private void setGdResult(Defines.ResultType result) {
        // GDResultTxt
        String ID = "Receiver";
        String RESULT = Utils.getResultString(result);
        GdResultTxt jsonObj = new GdResultTxt("DA", ID, RESULT);

        // Input Current data
        jsonObj.addValue("dummy", 0);

        // GdResultTxtBuilder
        GdResultTxtBuilder gdTxtBuilder = new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "",
                jsonObj);
        setResult(result, gdTxtBuilder);
    }

    /**
     * An exception reported through the base class records NA for this test.
     */
    @Override
    public void handleGdException(GDBundle data) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The bundle and the int argument are not used; only the result type is recorded.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle data, final int b) {
        setGdResult(result);
    }
}
