/*
 * Runs the RF MIPI auto check. It pulls communication log lines from MainReportDatabaseManager and
 * keeps those whose type mentions MIPI and whose payload carries PID_. Each kept line is condensed
 * into a tab-separated summary of day, tag, PID and MID. makeRfMipiLogText then judges only the
 * last summary and stores "pass" or "fail" in mTotalResult, which RfMipiResultTask reads to report
 * PASS, FAIL or NA through setGdResult. readRfMipiLogFile must run before makeRfMipiLogText
 * because it fills mRfMipi_info_Lines and logCount, and getRfMipiInfo keeps that order.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@DiagnosticsUnitAnno(DiagCode="AGC", DiagType=DiagType.AUTO, Repair=false)
public class MobileDoctor_Auto_RfMipi extends MobileDoctorBase {

    /**
     * Static, so it is shared by every instance and never reset in this class; it grows by one on
     * each evaluation that found at least one summary line, and RfMipiResultTask treats zero as
     * one of its pass conditions.
     */
    public static int mTotalmRfMipiCnt;
    /**
     * Empty until the first successful evaluation, then "pass" or "fail"; it keeps its value
     * between runs on the same instance.
     */
    public String mTotalResult = "";
    public final String OLD_FLAG = ".old";

    /**
     * Field positions in a summary line after makeRfMipiLogText splits it on tab or space: day,
     * type tag, PID value, MID value.
     */
    private final int RFMIPI_LOG_DATE = 0;
    private final int RFMIPI_LOG_TYPE = 1;
    private final int RFMIPI_LOG_PID = 2;
    private final int RFMIPI_LOG_MID = 3;


    static String TAG = "MobileDoctor_Auto_RfMipi";

    private static final String DETECT_DIR = "/data/log/err";

    private static final String CSDIAG_RfMipi_FILE = "csdiag_rf_Mipi.dat";
    private static final String CSDIAG_RfMipi_FILEPATH = DETECT_DIR + "/" + CSDIAG_RfMipi_FILE;
    public static String[] CSDIAG_RfMipiPath = null;

    // Information List
    private List<String> mRfMipi_info_Lines = new ArrayList<String>();

    /**
     * Date one month before now, formatted as yyyyMMdd, e.g. year 2024 month 3 day 5 gives
     * "20240305"; it is only logged.
     */
    private String m_Date;
    private String log;
    /**
     * Number of summary lines stored by the last read; makeRfMipiLogText judges only when it is
     * above zero.
     */
    private int logCount;

    private static final String CSDIAG_RfMipi_COUNTFILE = "csdiag_pdpfail_count.dat";
    private static final String CSDIAG_RfMipi_COUNT_FILEPATH = DETECT_DIR + "/" + CSDIAG_RfMipi_COUNTFILE;

    public class RfMipiInfos {
        private String OccurTime;
        private String Type;
        private String Pid;
        private String Mid;
    }


    /**
     * Puts the ".old" path before the current one in CSDIAG_RfMipiPath.
     */
    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        CSDIAG_RfMipiPath = new String[] {
                CSDIAG_RfMipi_FILEPATH + OLD_FLAG,
                CSDIAG_RfMipi_FILEPATH };
    }


    /**
     * RfMipiResultTask is run directly, so the diagnosis blocks the calling thread, including the
     * 1.5 second pause in getRfMipiInfo.
     */
    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");

        // The log-based verdict comes from getRfMipiInfo, which RfMipiResultTask calls.
        new RfMipiResultTask(this).run();
    }

    /**
     * Pauses 1.5 seconds, then reads and evaluates in that order; false from either step stops
     * early, and RfMipiResultTask maps false to NA. An interrupted sleep is only printed and the
     * method carries on.
     */
    final boolean getRfMipiInfo() {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        if(readRfMipiLogFile() == false) {
            return false;
        }

        if(makeRfMipiLogText(log) == false) {
            return false;
        }

        return true;
    }



    private boolean readRfMipiLogFile() {

        try {

            String s;
            String timestamp = null;
            String type = null;
            mRfMipi_info_Lines.clear();
            logCount = 0;

            // Models for which isDqaModel is false give false here, so the check ends as NA
            // instead of pass.
            if (!MainReportDatabaseManager.isDqaModel())
                return false;

            ArrayList<String> logLines = new ArrayList<String>();
            logLines = MainReportDatabaseManager.getCommunicationBigData();
            if (logLines == null)
                return false;

            // Each line is expected as timestamp, type and payload separated by tabs.
            for (String line : logLines) {
                String[] split_line = line.split("\t");
                s = line;
                // A line with fewer than three tab fields reuses the timestamp and type from the
                // previous line. If no earlier line set them, the line is skipped.
                if (split_line.length >= 3) {
                    timestamp = split_line[0];
                    type = split_line[1];
                    s = split_line[2];
                }

                // A line qualifies only when its type contains "MIPI" and its payload contains
                // "PID_"; e.g. type "RF_MIPI" with payload {"PID_":"0000","MID_":"12"} is kept.
                if (type != null && type.contains("MIPI") && s.contains("PID_")) {
                    String data = s;
                    // Only the text before the first space of the timestamp is kept as the day.
                    String[] split_timestamp = timestamp.split(" ");
                    s = split_timestamp[0];
                    StringBuilder stringBuilder = null;
                    String line_summary = "";

                    // Payloads that fail valid_json are dropped without being counted.
                    if (MainReportDatabaseManager.valid_json(data)) {
                        // Braces and double quotes are removed and pairs split on commas; the
                        // split on the first colon keeps any colons inside a value.
                        String[] split_s = data.replaceAll("\\{|\\}|\"", "").split(",");
                        for (String split_data : split_s) {
                            if (split_data.contains(":")) {
                                String[] split_data_value = split_data.split(":", 2);
                                // The PID_ pair appends "Big" and the value to the current text,
                                // and the MID_ pair appends its value, so pair order matters:
                                // {"PID_":"0000","MID_":"12"} gives "<day>\tBig\t0000\t12", while
                                // MID_ first puts the MID value before "Big".
                                if (split_data_value[0].equals("PID_")) {
                                    stringBuilder = new StringBuilder(s);
                                    line_summary = stringBuilder.append("\t").append("Big").toString();
                                    stringBuilder = new StringBuilder(line_summary);
                                    line_summary = stringBuilder.append("\t").append(split_data_value[1]).toString();
                                    s = line_summary;
                                }
                                if (split_data_value[0].equals("MID_")) {
                                    stringBuilder = new StringBuilder(s);
                                    line_summary = stringBuilder.append("\t").append(split_data_value[1]).toString();
                                    s = line_summary;
                                }
                            }
                        }
                        mRfMipi_info_Lines.add(s);
                        Log.i(TAG, "Info_bigdata 2 : " + s);
                        logCount++;
                    }
                }
            }
            // Returns true even when no line matched; the caller then sees logCount of zero.
            return true;
        } catch(Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }

    }

    private boolean makeRfMipiLogText(String logText) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -1);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int date = calendar.get(Calendar.DAY_OF_MONTH);

            m_Date = String.format(Locale.US, "%04d%02d%02d", year, month, date);

            Log.i(TAG, "m_Date: " + m_Date);

            // With no stored lines the verdict is "pass" and log is set to a placeholder.
            if(logCount > 0) {

                String logInfo[] = null;
                RfMipiInfos model = new RfMipiInfos();
                // Only the most recent stored line decides the verdict; earlier lines are kept but
                // not examined.
                String remain = mRfMipi_info_Lines.get(mRfMipi_info_Lines.size() - 1);


                // Splitting on tab or a single space means a value containing a space shifts the
                // later fields.
                logInfo = remain.split("\t| ");
                int logNum = logInfo.length;


                if(RFMIPI_LOG_TYPE < logNum) {
                    Log.i(TAG, "logInfo[RFMIPI_LOG_TYPE]: " + logInfo[RFMIPI_LOG_TYPE]);
                    model.Type = String.valueOf(logInfo[RFMIPI_LOG_TYPE]);
                } else {
                    model.Type = "";
                }
                Log.i(TAG, "model.Type : " + model.Type);

                if(RFMIPI_LOG_PID < logNum) {
                    model.Pid = String.valueOf(logInfo[RFMIPI_LOG_PID]);
                } else {
                    model.Pid = "";
                }
                Log.i(TAG, "model.Pid : " + model.Pid);

                if(RFMIPI_LOG_MID < logNum) {
                    model.Mid = String.valueOf(logInfo[RFMIPI_LOG_MID]);
                } else {
                    model.Mid = "";
                }
                Log.i(TAG, "model.Mid : " + model.Mid);

                mTotalmRfMipiCnt++;
                // For the "Big" tag, a PID or MID of exactly "0000" passes and anything else
                // fails; e.g. PID "0000", MID "12" passes, while PID "0010", MID "12" fails.
                if("Big".equals(model.Type)) {
                    if("0000".equals(model.Pid) || "0000".equals(model.Mid)) {
                        mTotalResult = "pass";
                        Log.i(TAG, "mTotalResult : " + mTotalResult);
                    } else {
                        mTotalResult = "fail";
                        Log.i(TAG, "mTotalResult : " + mTotalResult);
                    }
                } else if("0".equals(model.Type)) {
                    if("0".equals(model.Pid) || "0".equals(model.Mid)) {
                        mTotalResult = "pass";
                        Log.i(TAG, "mTotalResult : " + mTotalResult);
                    } else {
                        mTotalResult = "fail";
                        Log.i(TAG, "mTotalResult : " + mTotalResult);
                    }
                } else {
                    mTotalResult = "pass";
                    Log.i(TAG, "mTotalResult : " + mTotalResult);
                }

            } else {
                log = "no information...";
                mTotalResult = "pass";
            }
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }
    }

    final void setGdResult(Defines.ResultType result) {

        // The result text carries only the verdict string under the "AG"/"RfMipi" labels, with no
        // extra values.
        GdResultTxt resultTxt = new GdResultTxt("AG", "RfMipi", Utils.getResultString(result));

        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", resultTxt));
    }



    /**
     * Any exception during the diagnosis is reported as NA.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int errCode) {
        setGdResult(result);
    }

    protected void SendResult(String resultString) {
    }
}
