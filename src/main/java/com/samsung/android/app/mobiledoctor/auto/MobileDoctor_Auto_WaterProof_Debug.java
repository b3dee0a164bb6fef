/*
 * Runs an automatic check of charging-related history. It grades four report-database flags, scans
 * a wet-detection log for moisture episodes and charging done while wet, and sends the findings in
 * one message. startDiagnosis does all of this on a background thread. The thread fills instance
 * fields with counts and minutes, combines charge minutes with a stored WLVTM total into a water
 * verdict, and adds a service open date, burn-in text and a folding count. setGdResult builds the
 * stored result from those same fields, so the values it records are whatever the thread has set
 * by the time it runs.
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
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.GdSystemProperties;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.TimeZone;

@DiagnosticsUnitAnno(DiagCode = "CCZ", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_WaterProof_Debug extends MobileDoctorBase {
    /**
     * File whose full text getBurnInCalHistory reports when it exists. Otherwise "NA" is reported.
     */
    private static final String BURN_IN_RESULT_PATH = "/efs/afc/rewrited";


    /**
     * Water verdict built by the background thread: "pass", "fail" or "na". The result step near
     * the end also tests for "check".
     */
    String mWaterResult = "";
    String wetCount = "";
    String wetTime = "";
    String chargingCount = "";
    String chargingTime = "";
    String strWLVTM_TOTAL = "";
    /**
     * WLVTM total from the database after integer division by 60. For example, a stored "150"
     * gives 2. A missing or unparsable value gives 0.
     */
    int WLVTM = 0;
    String mAICLCountResult = "";
    String strAICLCount = "";
    String mSwellingChargingResult = "";
    String strSwellingCharingCount = "";
    String strSwellingTotalCount = "";
    String mAFCErrorResult = "";
    String strAFCERRORCNT = "";
    String strDCDTMOCNT = "";
    String mCCShortResult = "";
    String mSvcOpenDate = "";
    String mFoldingCnt = "";
    private static String TAG = MobileDoctor_Auto_WaterProof_Debug.class.getSimpleName();

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        // Any process type containing "IQC" sends the parsing-start notice. The default "IQC"
        // sends it too.
        String process_type = GdPreferences.get(this.mContext, "PROC_TYPE", "IQC");
        if (process_type.contains("IQC"))
            sendDiagMessage(new GDNotiBundle("BATTERY_STATS_PARSING_START"));

        // Excepted units skip every scan and record a result at once, with all count fields still
        // empty.
        if (!isExceptedTest(getDiagCode())) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Each flag read below is graded into pass, check or na. The counts are kept
                    // in fields for the result message and the result text.
                    String strBATD_AICL_IS = MainReportDatabaseManager.getDataValue("BATD+AICL_IS");
                    strAICLCount = MainReportDatabaseManager.getDataValue("BATD+AICL_COUNT");
                    String strBATD_SWELLING_CHARGING_IS = MainReportDatabaseManager.getDataValue(
                            "BATD+SWELLING_CHARGING_IS");
                    strSwellingCharingCount = MainReportDatabaseManager.getDataValue(
                            "BATD+SWELLING_CHARGING_COUNT");
                    strSwellingTotalCount = MainReportDatabaseManager.getDataValue(
                            "BATT+HIGH_SWELLING_CNT");
                    String strUUSB_AFCERROR_IS = MainReportDatabaseManager.getDataValue("UUSB+AFCERROR");
                    String strUUSB_DCDTMO_IS = MainReportDatabaseManager.getDataValue("UUSB+DCDTMO");
                    strAFCERRORCNT = MainReportDatabaseManager.getDataValue("UUSB+AFCERROR_CNT");
                    strDCDTMOCNT = MainReportDatabaseManager.getDataValue("UUSB+DCDTMO_CNT");
                    String strUUSB_CC_SHORT_IS = MainReportDatabaseManager.getDataValue("UUSB+CC_SHORT");

                    // The flag passes when its stored value is a substring of "not exist yet", so
                    // the exact text "not exist yet" passes. Any other value is "check" on DQA
                    // models unless it is a substring of "not support", and "na" otherwise.
                    if ("not exist yet".contains(strBATD_AICL_IS)) {
                        mAICLCountResult = "pass";
                    } else {
                        if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(strBATD_AICL_IS)) {
                            mAICLCountResult = "check";
                        } else {
                            mAICLCountResult = "na";
                        }
                    }

                    if ("not exist yet".contains(strBATD_SWELLING_CHARGING_IS)) {
                        mSwellingChargingResult = "pass";
                    } else {
                        if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(strBATD_SWELLING_CHARGING_IS)) {
                            mSwellingChargingResult = "check";
                        } else {
                            mSwellingChargingResult = "na";
                        }
                    }

                    // AFC passes only when both the AFC error flag and the DCD timeout flag read
                    // as absent. "check" needs both flags to be supported on a DQA model.
                    if ("not exist yet".contains(strUUSB_AFCERROR_IS) && "not exist yet".contains(strUUSB_DCDTMO_IS)) {
                        mAFCErrorResult = "pass";
                    } else {
                        if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(strUUSB_AFCERROR_IS) && !"not support".contains(strUUSB_DCDTMO_IS)) {
                            mAFCErrorResult = "check";
                        } else {
                            mAFCErrorResult = "na";
                        }
                    }

                    if ("not exist yet".contains(strUUSB_CC_SHORT_IS)) {
                        mCCShortResult= "pass";
                    } else {
                        if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(strUUSB_CC_SHORT_IS)) {
                            mCCShortResult = "check";
                        } else {
                            mCCShortResult = "na";
                        }
                    }

                    // Starts the verdict at pass so that only log entries or thresholds can lower
                    // it.
                    mWaterResult = "pass";

                    final String wet_log_filename = "/data/log/wet_detect.log";
                    String m_Data = "";
                    File f = new File(wet_log_filename);
                    String whole_log = "";
                    // Counters for the scan. min is the current entry's minute stamp. minutes_wet
                    // and minutes_charging hold the minute that opened the current wet episode and
                    // the current charge.
                    int wetcount, chargingcount, min, wetminutes = 0, chargingminutes = 0, minutes_wet = 0, minutes_charging = 0;
                    wetcount = chargingcount = min = wetminutes = chargingminutes = minutes_wet = minutes_charging = 0;

                    if (f.exists()) {
                        Log.i(TAG, "wet_log_file.exists() ");
                        // Only log entries from the last year are counted
                        Calendar c = Calendar.getInstance();
                        // Builds the cutoff as a yyyyMMdd string exactly one calendar year before
                        // now, in local time.
                        c.add(Calendar.YEAR, -1);
                        int year = c.get(Calendar.YEAR);
                        int month = c.get(Calendar.MONTH) + 1;
                        int day = c.get(Calendar.DAY_OF_MONTH);
                        m_Data = String.format(Locale.US, "%04d%02d%02d", year, month, day);

                        Log.i(TAG, "m_Data: " + m_Data);

                        FileInputStream fReader = null;
                        DataInputStream dIn = null;
                        BufferedReader buffer = null;
                        StringTokenizer stk;
                        try {
                            boolean isWetState = false;

                            // The reader chain is closed in the finally block below, whether or
                            // not the loop completes.
                            fReader = new FileInputStream(wet_log_filename);
                            dIn = new DataInputStream(fReader);
                            buffer = new BufferedReader(new InputStreamReader(dIn));
                            String line;
                            String strLogDate;
                            String ValidDate;
                            String strLogType;
                            whole_log = "";

                            while ((line = buffer.readLine()) != null) {
                                if (line == null || "".equals(line.trim()))
                                    continue;

                                stk = new StringTokenizer(line, " ");
                                if (!stk.hasMoreTokens())
                                    break;

                                strLogDate = stk.nextToken();
                                strLogDate = strLogDate.replace("/", "").replace(":", "").trim();
                                if (strLogDate.length() < 12 || !strLogDate.substring(0, 12).matches("\\d{12}") || !stk.hasMoreTokens())
                                    continue;
                                // Keeps the yyyyMMdd part for the cutoff comparison. The full 12
                                // digits feed the minute stamp.
                                ValidDate = strLogDate.substring(0, 8);
                                Log.i(TAG, "validDate: "+ ValidDate);
                                // The first token must hold at least 12 digits once "/" and ":"
                                // are stripped, read as yyyyMMddHHmm, and a second token must
                                // follow. Other lines are skipped. Minutes count from the epoch
                                // in UTC, so an episode may span a month end.
                                Calendar logCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                logCal.clear();
                                logCal.set(Integer.parseInt(strLogDate.substring(0, 4)), Integer.parseInt(strLogDate.substring(4, 6)) - 1, Integer.parseInt(strLogDate.substring(6, 8)), Integer.parseInt(strLogDate.substring(8, 10)), Integer.parseInt(strLogDate.substring(10, 12)));
                                // Minutes since the epoch stay well inside the int range, so the
                                // cast keeps the value.
                                min = (int) (logCal.getTimeInMillis() / 60000L);
                                Log.i(TAG, "LogDate: " + strLogDate);

                                strLogType = stk.nextToken();
                                Log.i(TAG, "LogType: " + strLogType);
                                // Both sides are 8-digit yyyyMMdd numbers, so numeric order
                                // matches date order. Entries older than the cutoff are read but
                                // change nothing.
                                if (Integer.valueOf(ValidDate) >= Integer.valueOf(m_Data)) {
                                    // matches with a plain two-letter pattern is an exact
                                    // comparison. A WD entry opens a wet episode only when none is
                                    // open, so a repeated WD keeps the first start minute.
                                    if (strLogType.matches("WD") && !isWetState) {
                                        wetcount++;
                                        minutes_wet = min;
                                        isWetState = true;

                                    }

                                    // A CD entry counts a charge start only during a wet episode.
                                    // It appends the 12-digit stamp to whole_log and records the
                                    // start minute.
                                    if (strLogType.matches("CD") && isWetState) {
                                        chargingcount++;
                                        whole_log += strLogDate;
                                        minutes_charging = min;
                                    }

                                    // A CR entry during a wet episode closes a charge. For
                                    // example, a CR 15 minutes after the last CD gives a timediff
                                    // of 15. That is above 10, so the verdict is set to fail, 15
                                    // is added to chargingminutes, and "|15&&" is appended after
                                    // the CD stamp.
                                    if (strLogType.matches("CR") && isWetState) {
                                        int timediff = min - minutes_charging;
                                        if (timediff > 10)
                                            mWaterResult = "fail";

                                        chargingminutes += timediff;
                                        whole_log += "|" + timediff + "&&";
                                    }

                                    // A DD entry closes an open wet episode and adds its length to
                                    // wetminutes. An episode still open at the end of the log adds
                                    // no wet minutes, though its WD is counted.
                                    if (strLogType.matches("DD")) {
                                        if (isWetState) {
                                            wetminutes += min - minutes_wet;
                                            isWetState = false;
                                        }
                                    }
                                }
                            }

                        } catch (IOException e) {
                            // A read error marks the result na, but the Korea threshold step
                            // below overwrites it.
                            mWaterResult = "na";
                            Log.e(TAG, "wet_log_file OPEN FAIL() ", e);
                        } finally {
                            // Errors while closing are only printed, so they do not change the
                            // verdict.
                            try {
                                if (buffer != null)
                                    buffer.close();
                                if (dIn != null)
                                    dIn.close();
                                if (fReader != null)
                                    fReader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        // With no log file, all counts and minutes stay 0 and the verdict is pass.
                        Log.i(TAG, "wet_log_file not exist ");
                        mWaterResult = "pass";
                    }

                    try {
                        // Any failure here, including a non-numeric value, leaves WLVTM at 0 and
                        // the scan verdict unchanged.
                        strWLVTM_TOTAL =
                                MainReportDatabaseManager.getDataValue("UUSB+CC_WLVTM_TOTAL");
                        WLVTM = Integer.parseInt(strWLVTM_TOTAL);
                        WLVTM = WLVTM / 60;
                        Log.i(TAG, "LPM Charging WLVTM : " + WLVTM);
                    } catch (Exception e) {
                        WLVTM = 0;
                        e.printStackTrace();
                    }

                    // These string copies are what the result message and setGdResult read.
                    wetCount = Integer.toString(wetcount);
                    wetTime = Integer.toString(wetminutes);
                    chargingCount = Integer.toString(chargingcount);
                    chargingTime = Integer.toString(chargingminutes);
                    // With no charge events, the literal text "null" is sent as TEST_LIST.
                    if ("".equals(whole_log))
                        whole_log = "null";

                    boolean isTargetKorea = GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true");
                    Log.i(TAG, "isTargetKorea : " + isTargetKorea);

                    if (isTargetKorea){
                        // For Korea targets the stricter total alone decides the verdict. For
                        // example, 3 charge minutes plus a WLVTM of 3 gives 6, which is above 5,
                        // so the verdict is fail. A total of 5 or less passes and replaces any
                        // earlier "na".
                        if ((chargingminutes + WLVTM) > 5 ){
                            mWaterResult="fail";
                        } else {
                            mWaterResult = "pass";
                        }
                    } else{
                        // Outside Korea an earlier per-session "fail" is kept. Otherwise the
                        // result fails only when charge minutes plus WLVTM exceed 60, and an
                        // earlier "na" is kept.
                        if ((chargingminutes + WLVTM > 60) || mWaterResult == "fail")
                            mWaterResult = "fail";
                        else if (mWaterResult != "na")
                             mWaterResult = "pass";
                    }

                    // Read on this background thread, together with the folding count, before the
                    // message is built.
                    mSvcOpenDate = getServiceOpenDate();

                    // Reads the folding count through a shell cat. Empty output is reported as
                    // "NA".
                    String[] cmdGetFoldingCnt = {"sh", "-c", "cat /efs/SlideCount"};
                    mFoldingCnt = Utils.shellCommand(cmdGetFoldingCnt);

                    if (mFoldingCnt.isEmpty()) mFoldingCnt = "NA";

                    // Sends every grade, count and verdict in one message. The two USB overheat
                    // values and the burn-in text are read at this moment and are not kept in
                    // fields.
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                            .putString("AICL", strAICLCount)
                            .putString("AICL_RESULT", mAICLCountResult)
                            .putString("SWELLING", strSwellingCharingCount)
                            .putString("SWELLING_TOTAL", strSwellingTotalCount)
                            .putString("SWELLING_RESULT", mSwellingChargingResult)
                            .putString("AFC_RESULT", mAFCErrorResult)
                            .putString("CCSHORT_RESULT", mCCShortResult)
                            .putString("mWaterResult", mWaterResult)
                            .putString("CHARGING_CNT", chargingCount)
                            .putString("CHARGING_TIME", chargingTime)
                            .putString("WET_COUNT", wetCount)
                            .putString("WLVTM", Integer.toString(WLVTM))
                            .putString("TEST_LIST", whole_log)
                            .putString("USB_OVERHEAT_ALONE", MainReportDatabaseManager.getDataValue("BATT+USB_OVERHEAT_ALONE"))
                            .putString("USB_OVERHEAT_RAPID_CHANGE", MainReportDatabaseManager.getDataValue("BATT+USB_OVERHEAT_RAPID_CHANGE"))
                            .putString("BURN_IN_RESULT", getBurnInCalHistory())
                            .putString("SVC_OPEN_DATE", mSvcOpenDate)
                            .putString("FOLDING_ACCM_CNT", mFoldingCnt)
                    );

                    // Each of the four verdict values records NS, so the water verdict reaches
                    // outside code through the TEST_RESULT message and the log line below, not
                    // through the result type.
                    if (mWaterResult == "pass") {
                        setGdResult(Defines.ResultType.NS);
                    } else if (mWaterResult == "fail") {
                        setGdResult(Defines.ResultType.NS);
                    } else if (mWaterResult == "check") {
                        setGdResult(Defines.ResultType.NS);
                    } else if (mWaterResult == "na") {
                        setGdResult(Defines.ResultType.NS);
                    }

                    // Log-only summary in which the fields are joined by "||" in a fixed order,
                    // ending with the charge list.
                    String wetResult = "WaterProof" + "||" + mWaterResult + "||" + wetCount + "||" + wetTime + "||" + chargingCount + "||" + chargingTime + "||" + whole_log;
                    Log.i(TAG, "Result : " + wetResult);
                }
            });
            t.start();
        } else {
            Log.i(TAG, "ExceptedTest()");
            setGdResult(Defines.ResultType.NS);
        }
    }

    /**
     * Returns "NA" unless BURN_IN_RESULT_PATH exists. If it exists, returns whatever
     * Common.GetTextFromFile reads from it.
     */
    private String getBurnInCalHistory() {
        String retStr = "NA";
        File file = new File(BURN_IN_RESULT_PATH);
        if (file.exists()) {
            Log.i(TAG, "file.exists() ");
            retStr = Common.GetTextFromFile(BURN_IN_RESULT_PATH);
        }
        Log.i(TAG, "getBurnInCalHistory : " + retStr);
        return retStr;
    }

    /**
     * Builds the stored result text under "CC"/"WaterProof" from the count fields and WLVTM.
     * Called before the thread fills them, it records empty strings and whatever WLVTM holds.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt txt = new GdResultTxt("CC", "WaterProof", Utils.getResultString(result));
        txt.addValue("WetCount", wetCount);
        txt.addValue("WetTime", wetTime);
        txt.addValue("ChargingCount", chargingCount);
        txt.addValue("ChargingTime", chargingTime);
        txt.addValue("WLVTM", WLVTM);
        txt.addValue("SwellingTotalCount", strSwellingTotalCount);
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", txt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // An exception raised during the diagnostic is recorded as NS with the current field
        // values.
        setGdResult(Defines.ResultType.NS);
    }

    @Override
    protected void setGdResult(Defines.ResultType pResult, GDBundle bundle, int testTime) {
        // The base-class form ignores the bundle and test time and uses the single-argument
        // builder.
        setGdResult(pResult);
    }

    /**
     * Gets the activation date from the ril.actdate property. If the value is empty, "unknown" or
     * contains "0000", it retries through the platform SystemProperties class by reflection. Any
     * unexpected exception in the whole method returns "NA".
     */
    public String getServiceOpenDate() {
        String openDate="";
        String errorPath ;
        String errorFile;
        try {
             openDate = GdSystemProperties.get("ril.actdate", "unknown");
            if (openDate.equals("") || openDate.equals("unknown") || openDate.contains("0000")) {
                try {
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class, String.class);
                    // get is a static method, so the receiver passed to invoke is ignored.
                    openDate = (String) (get.invoke(c, "ril.actdate", "unknown"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("opendate",Build.MODEL+"/"+Build.MODEL.contains("96"));
            // Only for model names containing "N96", and only while the date is still missing, the
            // date is taken from the call-fail count log.
            if(Build.MODEL.contains("N96") && (Objects.equals(openDate, "")||Objects.equals(openDate, "unknown")||openDate.contains("0000"))){
                errorPath = "/data/log/err"+File.separator+"csdiag_callfail_count.dat";
                errorFile = errorPath+".old";
                // readFirstLine returns the first line of the last existing path, so the ".old"
                // file wins when both files exist.
                String line = readFirstLine(new String[]{errorPath, errorFile});
                if(!(line).equals("")){
                    // The timestamp is the text before the first tab. A line without a tab is used
                    // whole.
                    String errorActivationTime = line.split("\t")[0];
                    String inputPattern = "yy-MM-dd_HH:mm:ss";
                    // Parsing and formatting both use the default time zone, so a value in
                    // yy-MM-dd_HH:mm:ss form keeps its calendar day when rewritten as yyyyMMdd. A
                    // parse error keeps the earlier openDate.
                    DateFormat inputFormat = new SimpleDateFormat(inputPattern);
                    try {
                        Date date = inputFormat.parse(errorActivationTime);
                        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyyMMdd");
                        if(date!=null) {
                            openDate = outputFormat.format(date);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            openDate = "NA";
        }
        Log.i(TAG, "getServiceOpenDate at " + openDate);
        return openDate;
    }

    /**
     * Returns the first line of the last file in filePath that exists. It returns an empty string
     * when no file exists or the last existing file is empty.
     */
    private String readFirstLine(String[] filePath) {
        StringBuilder stringBuilder = new StringBuilder();
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            for (String key : filePath) {
                File file = new File(key);
                if (file.exists()) {
                    stringBuilder = new StringBuilder();
                    // Closes the reader for an earlier file before the next existing file is
                    // opened.
                    if (bufferedReader != null) bufferedReader.close();
                    fileReader = new FileReader(file.getAbsolutePath());
                    bufferedReader = new BufferedReader(fileReader);
                    String tempString;
                    if ((tempString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(tempString);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closes the reader for the last file opened. Close errors are logged and do not
                // change the returned text.
                if (fileReader != null) {
                    fileReader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                Log.e("readFirstLine", "Exception : " + e.getMessage());
            }
        }
        return stringBuilder.toString();
    }
}
