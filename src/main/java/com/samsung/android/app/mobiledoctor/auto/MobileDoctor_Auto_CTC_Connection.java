/*
 * Runs an automatic connector check for a fixed set of device models by polling a sysfs
 * connector-state file and reporting pass, fail, check, not-supported or not-applicable.
 * startDiagnosis filters the model, then on a background thread loads stored history counters from
 * the report database and calls CheckStatus. CheckStatus reads the connector files once, builds
 * the polling task with CheckStatusJob and schedules it every 100 ms on a Timer. The task latches
 * per-connector detect flags into shared fields and, when its tick budget runs out, combines the
 * current flags with the history values into one verdict. Every outcome goes through setGdResult,
 * which stops the timer before it publishes the result text.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@DiagnosticsUnitAnno(DiagCode = "CN1", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_CTC_Connection extends MobileDoctorBase {

    /**
     * Log tag for this unit. Timer and task fields are shared between CheckStatus, the task itself
     * and stopTimer, which cancels and clears the timer.
     */
    private static String TAG = "MobileDoctor_Auto_CTC_Connection";
    Timer timer_CTC;
    private TimerTask timerJob;

    /**
     * Combined verdict string, which is chosen only at the end of polling from Current_Result and
     * History_Result.
     */
    String mTotalResult = "na";
    /**
     * Current readings start at "0" and are reported as they stand, so an early NS or NA result
     * carries these defaults. Detect fields later hold the raw sysfs value, "none", or a latched
     * "1".
     */
    String Connector_count = "0";
    String Connector_state = "";
    String SUB_BAT_DETECT = "0";
    String MAIN_BAT_DETECT = "0";
    String MAIN_DIGITIZER_DETECT = "0";
    String SUB_LOWER_DETECT = "0";
    String UPPER_C2C_DETECT = "0";
    String LOWER_C2C_DETECT = "0";
    String SUB_CONNECT = "0";

    /**
     * Stored values read from the report database in startDiagnosis; they stay empty if the model
     * check ends the run first.
     */
    String history_SUB_BAT_DETECT = "";
    String history_MAIN_BAT_DETECT = "";
    String history_MAIN_DIGITIZER_DETECT = "";
    String history_SUB_LOWER_DETECT = "";
    String history_UPPER_C2C_DETECT = "";
    String history_LOWER_C2C_DETECT = "";
    String history_SUB_CONNECT = "";

    StringBuilder CTCConList = new StringBuilder();

    /**
     * History_Result keeps its "pass" default when the process type is OQC, because only the
     * non-OQC path assigns it.
     */
    String Current_Result = "pass";
    String History_Result = "pass";

    /**
     * Polling tick budget at 100 ms per tick: 300 ticks (about 30 s) for OQC, lowered to 10 (about
     * 1 s) for any other process type.
     */
    int TIME = 300;
    /**
     * Static, so parsed key/value pairs persist across ticks and instances; a key seen once stays
     * present even if a later read omits it.
     */
    static HashMap<String, String> param = new HashMap<String, String>();

    @Override
    public void Initialize(Context aContext, Handler aHandler) {
        mContext = aContext;
    }

    /**
     * Returns NS at once on excluded or unlisted models; otherwise the database reads and the
     * whole check run off the calling thread.
     */
    @Override
    public void startDiagnosis(GDBundle aData) {
        Log.i(TAG, "startDiagnosis");

        if (Common.isJDMmodel() || MobileDoctor_Auto_CTC_Connection.isC2CModel(Build.MODEL) == false) {
            Log.i(TAG, "[total count] ns");
            setGdResult(ResultType.NS);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // History must be loaded before CheckStatus, because the final task compares these
                // strings and would throw on null-free assumptions if they were never set.
                CTCConList = MainReportDatabaseManager.getCTCConnList();
                history_SUB_BAT_DETECT = MainReportDatabaseManager.getDataValue("COND+SUB_BAT_CON_CNT");
                history_MAIN_BAT_DETECT = MainReportDatabaseManager.getDataValue("COND+MAIN_BAT_CON_CNT");
                history_MAIN_DIGITIZER_DETECT = MainReportDatabaseManager.getDataValue("COND+MAIN_DIGITIZ_CON_CNT");
                history_SUB_LOWER_DETECT = MainReportDatabaseManager.getDataValue("COND+SUB_LOWER_CON_CNT");
                history_UPPER_C2C_DETECT = MainReportDatabaseManager.getDataValue("COND+UPPER_C2C_CON_CNT");
                history_LOWER_C2C_DETECT = MainReportDatabaseManager.getDataValue("COND+LOWER_C2C_CON_CNT");
                history_SUB_CONNECT = MainReportDatabaseManager.getDataValue("COND+SUB_CON_CNT");
                Log.i(TAG, "history_SUB_BAT_DETECT : " + history_SUB_BAT_DETECT);
                Log.i(TAG, "history_MAIN_BAT_DETECT : " + history_MAIN_BAT_DETECT);
                Log.i(TAG, "history_MAIN_DIGITIZER_DETECT : " + history_MAIN_DIGITIZER_DETECT);
                Log.i(TAG, "history_SUB_LOWER_DETECT : " + history_SUB_LOWER_DETECT);
                Log.i(TAG, "history_UPPER_C2C_DETECT : " + history_UPPER_C2C_DETECT);
                Log.i(TAG, "history_LOWER_C2C_DETECT : " + history_LOWER_C2C_DETECT);
                Log.i(TAG, "history_SUB_CONNECT : " + history_SUB_CONNECT);
                // A unit excluded by configuration reports NA without touching sysfs.
                if (isExceptedTest(getDiagCode())) {
                    setGdResult(ResultType.NA);
                } else {
                    try {
                        CheckStatus();
                    } catch (IOException e) {
                        stopTimer();
                        e.printStackTrace();
                        setGdResult(ResultType.NA);
                        Log.i(TAG, "[total count] na");
                    }
                }
            }
        }).start();
    }

    /**
     * Plain prefix match on the build model string; any model not starting with one of these
     * prefixes is treated as unsupported.
     */
    public static boolean isC2CModel(String model) {
        return model.startsWith("SM-F721")
                || model.startsWith("SM-F936")
                || model.startsWith("SM-F711")
                || model.startsWith("SM-F926")
                || model.startsWith("SM-F731")
                || model.startsWith("SM-F946")
                || model.startsWith("SM-S91")
                || model.startsWith("SM-S92")
                || model.startsWith("SM-S93")
                || model.startsWith("SM-F741")
                || model.startsWith("SM-F956")
                || model.startsWith("SM-F958");
    }

    /**
     * Cancels polling first so no further tick can overwrite fields or publish a second result,
     * then packs every current and history value plus the connection list into the result text
     * under the "CN" prefix.
     */
    private void setGdResult(ResultType result) {
        stopTimer();
        GdResultTxt txt = new GdResultTxt("CN", "CTC_Connection", Utils.getResultString(result));

        txt.addValue("Connector_count", Connector_count);
        txt.addValue("SUB_BAT_DETECT", SUB_BAT_DETECT);
        txt.addValue("MAIN_BAT_DETECT", MAIN_BAT_DETECT);
        txt.addValue("MAIN_DIGITIZER_DETECT", MAIN_DIGITIZER_DETECT);
        txt.addValue("SUB_LOWER_DETECT", SUB_LOWER_DETECT);
        txt.addValue("UPPER_C2C_DETECT", UPPER_C2C_DETECT);
        txt.addValue("LOWER_C2C_DETECT", LOWER_C2C_DETECT);
        txt.addValue("SUB_CONNECT", SUB_CONNECT);

        txt.addValue("history_SUB_BAT_DETECT", history_SUB_BAT_DETECT);
        txt.addValue("history_MAIN_BAT_DETECT", history_MAIN_BAT_DETECT);
        txt.addValue("history_MAIN_DIGITIZER_DETECT", history_MAIN_DIGITIZER_DETECT);
        txt.addValue("history_SUB_LOWER_DETECT", history_SUB_LOWER_DETECT);
        txt.addValue("history_UPPER_C2C_DETECT", history_UPPER_C2C_DETECT);
        txt.addValue("history_LOWER_C2C_DETECT", history_LOWER_C2C_DETECT);
        txt.addValue("history_SUB_CONNECT", history_SUB_CONNECT);
        txt.addValue("CTCConList", CTCConList.toString());

        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", txt));
    }

    /**
     * Framework error path: stops polling and reports NA with whatever values were gathered so
     * far.
     */
    @Override
    public void handleGdException(GDBundle aData) {
        stopTimer();
        setGdResult(ResultType.NA);
    }

    /**
     * The bundle and error code are ignored; only the result type is forwarded.
     */
    @Override
    protected void setGdResult(ResultType aResultType, GDBundle aData, int aErrorCode) {
        setGdResult(aResultType);
    }

    /**
     * A missing connector_count file means the kernel does not expose the detection node, so the
     * result is NS rather than a failure.
     */
    public void CheckStatus() throws IOException {
        Log.i(TAG, "CheckStatus");

        try {
            File conn_count = new File("/sys/class/sec/sec_detect_conn/connector_count");
            if (!conn_count.exists()) {
                Log.i(TAG, "conn_count.exists() EMPTY!");
                setGdResult(ResultType.NS);
                return;
            }

            Connector_count = Common.GetTextFromFile("/sys/class/sec/sec_detect_conn/connector_count");
            Log.i(TAG, "connector_count - " + Connector_count);

            Connector_state = Common.GetTextFromFile("/sys/class/sec/sec_detect_conn/connector_state");
            Log.i(TAG, "connector_state - " + Connector_state);
        } catch (Exception e) {
            Log.i(TAG, "Exception : NA");
            setGdResult(ResultType.NA);
            return;
        }

        // CheckStatusJob must run before schedule, because it assigns timerJob; scheduling a null
        // task would throw.
        CheckStatusJob();
        timer_CTC = new Timer();
        // Zero delay and a 100 ms period, so the first poll runs immediately and the verdict comes
        // after TIME more ticks.
        timer_CTC.schedule(timerJob, 0, 100);
    }

    /**
     * Builds, but does not start, the polling task; each call creates a new task whose counter
     * restarts at zero.
     */
    private void CheckStatusJob() {
        Log.i(TAG, "CheckStatusJob");

        // PROC_TYPE defaults to "IQC", so an unset preference takes the short 10-tick budget.
        if (!"OQC".equals(GdPreferences.get(mContext, "PROC_TYPE", "IQC"))) {
            TIME = 10;
        }

        try {
            timerJob = new TimerTask() {

                int cnt = 0;

                // Runs on the Timer thread. For cnt 0 to TIME-1 it polls; the next tick computes
                // and publishes the verdict, so with TIME 10 the result comes at about 1 s.
                @Override
                public void run() {
                    // "cnt" is 1/10 seconds
                    if (cnt++ < TIME) {
                        File conn_state = new File("/sys/class/sec/sec_detect_conn/connector_state");
                        // If the state node vanishes during polling, the run ends as NS.
                        if (!conn_state.exists()) {
                            stopTimer();
                            Log.i(TAG, "conn_state.exists() EMPTY!");
                            setGdResult(ResultType.NS);
                            return;
                        }

                        Connector_state = Common.GetTextFromFile("/sys/class/sec/sec_detect_conn/connector_state");
                        // Quotes are stripped before splitting, so a line such as
                        // "SUB_BAT_DETECT":"1","SUB_CONNECT":"0" becomes SUB_BAT_DETECT:1 and
                        // SUB_CONNECT:0 pairs.
                        Connector_state = Connector_state.replaceAll("\\\"", "");
                        String[] elements = Connector_state.split(",");

                        for (String param2 : elements) {
                            if (param2.contains(":")) {
                                // Split limit 2 keeps any later colons inside the value; elements
                                // without a colon are skipped.
                                String[] result = param2.split(":", 2);
                                param.put(result[0], result[1]);
                            }
                        }

                        // With no parsed pairs at all, the fields keep their "0" defaults, which
                        // the verdict counts as clean.
                        if (!param.isEmpty()) {
                            // Each flag latches: once it reads "1" it is never overwritten.
                            // Example: ticks reading 0, then 1, then 0 leave SUB_BAT_DETECT at
                            // "1", so the run fails. A key never seen becomes "none".
                            if (param.containsKey("SUB_BAT_DETECT")
                                    && !SUB_BAT_DETECT
                                            .equals("1")) {
                                SUB_BAT_DETECT = param.get("SUB_BAT_DETECT").toString();
                            } else if (!SUB_BAT_DETECT.equals("1")) {
                                SUB_BAT_DETECT = "none";
                            }

                            if (param.containsKey("MAIN_BAT_DETECT")
                                    && !MAIN_BAT_DETECT
                                            .equals("1")) {
                                MAIN_BAT_DETECT = param.get("MAIN_BAT_DETECT").toString();
                            } else if (!MAIN_BAT_DETECT.equals("1")) {
                                MAIN_BAT_DETECT = "none";
                            }

                            if (param.containsKey("MAIN_DIGITIZER_DETECT")
                                    && !MAIN_DIGITIZER_DETECT
                                            .equals("1")) {
                                MAIN_DIGITIZER_DETECT = param.get("MAIN_DIGITIZER_DETECT").toString();
                            } else if (!MAIN_DIGITIZER_DETECT.equals("1")) {
                                MAIN_DIGITIZER_DETECT = "none";
                            }

                            if (param.containsKey("SUB_LOWER_DETECT")
                                    && !SUB_LOWER_DETECT
                                            .equals("1")) {
                                SUB_LOWER_DETECT = param.get("SUB_LOWER_DETECT").toString();
                            } else if (!SUB_LOWER_DETECT.equals("1")) {
                                SUB_LOWER_DETECT = "none";
                            }

                            if (param.containsKey("UPPER_C2C_DETECT")
                                    && !UPPER_C2C_DETECT
                                            .equals("1")) {
                                UPPER_C2C_DETECT = param.get("UPPER_C2C_DETECT").toString();
                            } else if (!UPPER_C2C_DETECT.equals("1")) {
                                UPPER_C2C_DETECT = "none";
                            }

                            if (param.containsKey("LOWER_C2C_DETECT")
                                    && !LOWER_C2C_DETECT
                                            .equals("1")) {
                                LOWER_C2C_DETECT = param.get("LOWER_C2C_DETECT").toString();
                            } else if (!LOWER_C2C_DETECT.equals("1")) {
                                LOWER_C2C_DETECT = "none";
                            }

                            if (param.containsKey("SUB_CONNECT")
                                    && !SUB_CONNECT
                                            .equals("1")) {
                                SUB_CONNECT = param.get("SUB_CONNECT").toString();
                            } else if (!SUB_CONNECT.equals("1")) {
                                SUB_CONNECT = "none";
                            }
                        }
                    } else {
                        // Tick budget exhausted: polling stops before the verdict so no later tick
                        // races with the result.
                        Log.i(TAG, "end Timer");
                        stopTimer();

                        Log.i(TAG, "SUB_BAT_DETECT : " + SUB_BAT_DETECT);
                        Log.i(TAG, "MAIN_BAT_DETECT : " + MAIN_BAT_DETECT);
                        Log.i(TAG, "MAIN_DIGITIZER_DETECT : " + MAIN_DIGITIZER_DETECT);
                        Log.i(TAG, "SUB_LOWER_DETECT : " + SUB_LOWER_DETECT);
                        Log.i(TAG, "UPPER_C2C_DETECT : " + UPPER_C2C_DETECT);
                        Log.i(TAG, "LOWER_C2C_DETECT : " + LOWER_C2C_DETECT);
                        Log.i(TAG, "SUB_CONNECT : " + SUB_CONNECT);

                        // Current_Result is pass only when all seven flags are "0" or "none"; any
                        // other value, including a latched "1", makes it fail.
                        if ((SUB_BAT_DETECT.equals("0") || SUB_BAT_DETECT.equals("none"))
                                && (MAIN_BAT_DETECT.equals("0") || MAIN_BAT_DETECT.equals("none"))
                                && (MAIN_DIGITIZER_DETECT.equals("0") || MAIN_DIGITIZER_DETECT.equals("none"))
                                && (SUB_LOWER_DETECT.equals("0") || SUB_LOWER_DETECT.equals("none"))
                                && (UPPER_C2C_DETECT.equals("0") || UPPER_C2C_DETECT.equals("none"))
                                && (LOWER_C2C_DETECT.equals("0") || LOWER_C2C_DETECT.equals("none"))
                                && (SUB_CONNECT.equals("0") || SUB_CONNECT.equals("none"))) {
                            Current_Result = "pass";
                        } else {
                            Current_Result = "fail";
                        }

                        // The full set of readings and history is sent as a TEST_RESULT
                        // notification before the final result is set.
                        sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                                .putString("CONN_COUNT", Connector_count.toString())
                                .putString("SUB_BAT_DETECT", SUB_BAT_DETECT.toString())
                                .putString("MAIN_BAT_DETECT", MAIN_BAT_DETECT.toString())
                                .putString("MAIN_DIGITIZER_DETECT", MAIN_DIGITIZER_DETECT.toString())
                                .putString("SUB_LOWER_DETECT", SUB_LOWER_DETECT.toString())
                                .putString("UPPER_C2C_DETECT", UPPER_C2C_DETECT.toString())
                                .putString("LOWER_C2C_DETECT", LOWER_C2C_DETECT.toString())
                                .putString("SUB_CONNECT", SUB_CONNECT.toString())
                                .putString("history_SUB_BAT_DETECT", history_SUB_BAT_DETECT.toString())
                                .putString("history_MAIN_BAT_DETECT", history_MAIN_BAT_DETECT.toString())
                                .putString("history_MAIN_DIGITIZER_DETECT", history_MAIN_DIGITIZER_DETECT.toString())
                                .putString("history_SUB_LOWER_DETECT", history_SUB_LOWER_DETECT.toString())
                                .putString("history_UPPER_C2C_DETECT", history_UPPER_C2C_DETECT.toString())
                                .putString("history_LOWER_C2C_DETECT", history_LOWER_C2C_DETECT.toString())
                                .putString("history_SUB_CONNECT", history_SUB_CONNECT.toString())
                                .putString("CTCConList", CTCConList.toString()));

                        // History is judged only outside OQC: pass only when every stored value is
                        // "not exist yet" or "not support", and any other stored value gives
                        // check.
                        if (!"OQC".equals(GdPreferences.get(mContext, "PROC_TYPE", "IQC"))) {
                            if ((history_SUB_BAT_DETECT.equals("not exist yet")
                                    || history_SUB_BAT_DETECT.equals("not support"))
                                    && (history_MAIN_BAT_DETECT.equals("not exist yet")
                                            || history_MAIN_BAT_DETECT.equals("not support"))
                                    && (history_MAIN_DIGITIZER_DETECT.equals("not exist yet")
                                            || history_MAIN_DIGITIZER_DETECT.equals("not support"))
                                    && (history_SUB_LOWER_DETECT.equals("not exist yet")
                                            || history_SUB_LOWER_DETECT.equals("not support"))
                                    && (history_UPPER_C2C_DETECT.equals("not exist yet")
                                            || history_UPPER_C2C_DETECT.equals("not support"))
                                    && (history_LOWER_C2C_DETECT.equals("not exist yet")
                                            || history_LOWER_C2C_DETECT.equals("not support"))
                                    && (history_SUB_CONNECT.equals("not exist yet")
                                            || history_SUB_CONNECT.equals("not support"))) {
                                History_Result = "pass";
                            } else {
                                History_Result = "check";
                            }
                        }

                        // Current failure outranks history. Example: current pass with history
                        // check gives check; current fail with history pass gives fail.
                        if (Current_Result == "pass" && History_Result == "pass") {
                            mTotalResult = "pass";
                        } else if (Current_Result == "fail") {
                            mTotalResult = "fail";
                        } else if (History_Result == "check") {
                            mTotalResult = "check";
                        }

                        Log.i(TAG, "Current_Result : " + Current_Result);
                        Log.i(TAG, "History_Result : " + History_Result);
                        Log.i(TAG, "mTotalResult : " + mTotalResult);

                        // The verdict string is mapped to the matching result type; anything
                        // unmatched falls through to FAIL.
                        if (mTotalResult == "pass") {
                            setGdResult(ResultType.PASS);
                            Log.i(TAG, "[total count] pass");
                        } else if (mTotalResult == "na") {
                            setGdResult(ResultType.NA);
                            Log.i(TAG, "[total count] na");
                        } else if (mTotalResult == "ns") {
                            setGdResult(ResultType.NS);
                            Log.i(TAG, "[total count] ns");
                        } else if (mTotalResult == "check") {
                            setGdResult(ResultType.CHECK);
                            Log.i(TAG, "[total count] check");
                        } else {
                            setGdResult(ResultType.FAIL);
                            Log.i(TAG, "[total count] fail");
                        }
                    }
                }
            };
        } catch (Exception e) {
            stopTimer();
            e.printStackTrace();
            setGdResult(ResultType.NA);
        }
    }

    /**
     * Null check makes repeated calls harmless, since setGdResult, the task and the error paths
     * may each call this; clearing the field lets a null timer mean not running.
     */
    private void stopTimer() {
        if (timer_CTC != null) {
            Log.i(TAG, "stopTimer");
            timer_CTC.cancel();
            timer_CTC = null;
        }
    }
}
