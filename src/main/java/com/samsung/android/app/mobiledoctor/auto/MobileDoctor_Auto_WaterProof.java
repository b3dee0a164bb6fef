/*
 * Reads the device's wet-detect log on a background thread and collects, over roughly the last
 * year, how many wet episodes occurred, how long they lasted, and how many charging intervals
 * happened while wet and how long those took. It then adds a total read from the report database,
 * scaled down by 60. Korea and other targets use different thresholds on the combined time to
 * decide pass or fail. It sends the counts in a TEST_RESULT message and then reports the result
 * through setGdResult, which also writes the counts into the result text. OQC runs for non-Korea
 * targets and excepted tests report NS or NA without reading anything.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * The worker thread writes the counter fields, and setGdResult reads them when it builds the
 * result text.
 */
@DiagnosticsUnitAnno(DiagCode = "CC0", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_WaterProof extends MobileDoctorBase {

    private static String TAG = MobileDoctor_Auto_WaterProof.class.getSimpleName();

    String mWaterResult = "";

    /**
     * These four strings are filled only after the log scan ends, so the NS and NA paths in
     * startDiagnosis report them empty.
     */
    String wetCount = "";
    String wetTime = "";
    String chargingCount = "";
    String chargingTime = "";
    String strWLVTM_TOTAL = "";
    /**
     * Holds the database total divided by 60. The verdict adds it to ChargingTime before comparing
     * with the threshold.
     */
    int  WLVTM = 0 ;


    @Override
    public void Initialize(Context context, Handler m_handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle gd) {
        Log.i(TAG, "startDiagnosis");

        // A missing TARGET_KOREA key counts as Korea here (default "true") but as non-Korea in the
        // verdict below (default "false").
        if (GdPreferences.get( mContext , "PROC_TYPE", "IQC").contains("OQC")
                && GdPreferences.get( mContext , "TARGET_KOREA", "true").contentEquals("false")) {
            setGdResult(ResultType.NS);
        } else if (!isExceptedTest(getDiagCode())) {
            // File reading and the database lookup run off the caller's thread, and the result is
            // set from this thread when it finishes.
            Thread waterProofTag = new Thread(new Runnable() {
                public void run() {
                    mWaterResult = "pass";
                    String charge_list = "";
                    String m_LogType = "";
                    String validDate = "";
                    int WD_Start_Time = 0;
                    int CD_Start_Time = 0;
                    // Marks an open wet episode: WD opens it and DD closes it. CD and CR entries
                    // are only counted while it is open.
                    boolean water = false;
                    int WetTime = 0;
                    int WetCount = 0;
                    int ChargingTime = 0;
                    int ChargingCount = 0;
                    FileInputStream fs = null;
                    DataInputStream is = null;
                    BufferedReader br = null;
                    File wet_log_file = new File("/data/log/wet_detect.log");

                    if(wet_log_file.exists()){
                        Log.i(TAG, "wet_log_file.exists() ");
                        Calendar calendar = Calendar.getInstance();
                        // The cutoff is today minus one year, written as yyyyMMdd. Comparing these
                        // as integers keeps calendar order because the digits run from year down
                        // to day.
                        calendar.add(Calendar.YEAR, -1);
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH) + 1;
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        String m_Data =  String.format(Locale.US, "%04d%02d%02d", year, month, day);
                        Log.i(TAG, "m_Data: " + m_Data);


                        try {
                            fs = new FileInputStream("/data/log/wet_detect.log");
                            is = new DataInputStream(fs);
                            br = new BufferedReader(new InputStreamReader(is));
                            String strTemp = "";
                            while ((strTemp = br.readLine()) != null) {

                                // Blank and whitespace-only lines are skipped.
                                if (strTemp == null || "".equals(strTemp.trim())) {
                                    continue;
                                }

                                StringTokenizer st = new StringTokenizer(strTemp, " ");
                                if (st.hasMoreTokens()) {
                                    // Stripping '/' and ':' from the first token should leave
                                    // yyyyMMddHHmm digits. A token shorter than 12 digits makes
                                    // substring throw, and the catch below then turns the whole
                                    // run into NA.
                                    strTemp = st.nextToken().replace("/", "").replace(":", "").trim();
                                    validDate = strTemp.substring(0, 8);
                                    Log.i(TAG, "validDate: " + validDate);

                                    // minutes from the full date, hour and minute digits of the log timestamp
                                    Calendar logCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                    logCal.clear();
                                    logCal.set(Integer.parseInt(strTemp.substring(0, 4)), Integer.parseInt(strTemp.substring(4, 6)) - 1,
                                            Integer.parseInt(strTemp.substring(6, 8)), Integer.parseInt(strTemp.substring(8, 10)),
                                            Integer.parseInt(strTemp.substring(10, 12)));
                                    // Minutes since the epoch in UTC, so differences between
                                    // entries give elapsed minutes even across midnight.
                                    int checkTime = (int) (logCal.getTimeInMillis() / 60000L);

                                    Log.i(TAG, "LogDate: " + strTemp);
                                    // A line with no second token throws NoSuchElementException,
                                    // and the run ends as NA.
                                    m_LogType = st.nextToken();
                                    Log.i(TAG, "LogType: " + m_LogType);

                                    int date = Integer.valueOf(validDate);
                                    int month_ = Integer.valueOf(m_Data);
                                    // Entries dated before the cutoff are ignored completely,
                                    // including any WD or DD among them.
                                    if (date >= month_) {
                                        // A second WD while an episode is already open is ignored,
                                        // so episode time always runs from the first WD.
                                        if (m_LogType.matches("WD")) {
                                            if (!water) {
                                                WetCount++;
                                                WD_Start_Time = checkTime;
                                                water = true;
                                            }
                                        }

                                        // Each CD inside an episode restarts CD_Start_Time and
                                        // appends its timestamp digits to charge_list; the next CR
                                        // then appends "|minutes&&" to that entry.
                                        if (m_LogType.matches("CD")) {
                                            if (water) {
                                                ChargingCount++;
                                                charge_list += strTemp;
                                                CD_Start_Time = checkTime;
                                            }
                                        }

                                        // Minutes since the last CD. A CD at 13:20 and a CR at
                                        // 13:35 the same day give 15.
                                        // Anything over 10 marks fail at once.
                                        if (m_LogType.matches("CR")) {
                                            if (water) {
                                                int charge_time = checkTime - CD_Start_Time;
                                                    if(charge_time > 10){
                                                        mWaterResult = "fail";
                                                    }
                                                // Every CR inside an episode adds to ChargingTime,
                                                // so two CRs of 4 and 7 minutes give 11.
                                                ChargingTime += charge_time;
                                                charge_list += "|" + Integer.toString(charge_time) + "&&";
                                            }
                                        }

                                        if (m_LogType.matches("DD")) {
                                            if (water) {
                                                // A WD at 10:00 followed by a DD at 10:45 adds 45 to
                                                // WetTime. A log that ends with an episode still
                                                // open adds nothing for it.
                                                WetTime += checkTime - WD_Start_Time;
                                                water = false;
                                            }
                                        }

                                    }
                                } else {
                                    break;
                                }
                            }
                        } catch (IOException | RuntimeException e) {
                            // A read or parse error gives an NA result. Counters keep whatever was gathered
                            // before the error.
                            mWaterResult = "na";
                            Log.e(TAG, "wet_log_file OPEN FAIL() ", e);
                        } finally {
                            // The readers are closed in reverse order of opening. A close error is
                            // only printed and does not change the result.
                            try {
                                if (br != null) {
                                    br.close();
                                }
                                if (is != null) {
                                    is.close();
                                }
                                if (fs != null) {
                                    fs.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }else{
                    Log.i(TAG, "wet_log_file not exist ");
                        // With no log file all counts stay zero, so only the database total can
                        // still produce a fail.
                        mWaterResult = "pass";
                    }

                    try {
                        // The value is parsed and integer-divided by 60, e.g. 150 gives 2. A
                        // missing or non-numeric value, or any exception, leaves WLVTM at 0.
                        strWLVTM_TOTAL = MainReportDatabaseManager.getDataValue("UUSB+CC_WLVTM_TOTAL");
                        WLVTM = Integer.parseInt(strWLVTM_TOTAL);
                        WLVTM = WLVTM/60;
                        Log.i(TAG, "LPM Charging WLVTM : "+ WLVTM);
                    }catch(Exception e){
                        WLVTM = 0;
                        e.printStackTrace();
                    }

                    wetCount = Integer.toString(WetCount);
                    wetTime = Integer.toString(WetTime);
                    chargingCount = Integer.toString(ChargingCount);
                    chargingTime = Integer.toString(ChargingTime);

                    // The literal "null" goes into TEST_LIST when no charging interval was seen.
                    if ("".equals(charge_list)) {
                        charge_list = "null";
                    }

                    // The message is sent before the result is set, and it carries no wet time.
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                            .putString("CHARGING_CNT", chargingCount)
                            .putString("CHARGING_TIME", chargingTime)
                            .putString("WET_COUNT", wetCount)
                            .putString("WLVTM", Integer.toString(WLVTM))
                            .putString("TEST_LIST", charge_list));





                    // A read or parse failure gives NA no matter what the counters hold.
                    if(mWaterResult == "na") {
                        setGdResult(ResultType.NA);
                    } else {
                        boolean isTargetKorea= GdPreferences.get(mContext ,"TARGET_KOREA", "false").contentEquals("true");
                        Log.i(TAG, "isTargetKorea : " + (isTargetKorea));

                        if (isTargetKorea) {
                            // For Korea the verdict depends only on this sum and replaces any
                            // earlier per-interval fail: ChargingTime 3 with WLVTM 2 gives 5 and
                            // passes, while 3 with 3 fails. A single CR over 10 minutes already
                            // pushes ChargingTime past 5.
                            if(ChargingTime + WLVTM > 5) {
                                mWaterResult = "fail";
                            } else {
                                mWaterResult = "pass";
                            }
                        } else {
                            // For other targets a sum over 60 fails, e.g. 40 plus 25 gives 65. A
                            // fail set earlier by a single CR over 10 minutes is kept.
                            if(ChargingTime + WLVTM > 60) {
                                mWaterResult = "fail";
                            }

                            if(mWaterResult != "fail") {
                                mWaterResult = "pass";
                            } else {
                                mWaterResult = "fail";
                            }
                        }

                        if (mWaterResult == "pass") {
                            setGdResult(ResultType.PASS);
                        } else if (mWaterResult == "fail") {
                            setGdResult(ResultType.FAIL);
                        } else if (mWaterResult == "check") {
                            setGdResult(ResultType.CHECK);
                        }
                    }
                    // This summary string is only written to the log.
                    String Result = "WaterProof" + "||" +
                            mWaterResult + "||" +
                            wetCount + "||" +
                            wetTime + "||" +
                            chargingCount + "||" +
                            chargingTime + "||" +
                            charge_list;
                    Log.i(TAG,"Result : " + Result);
                }
            });
            waterProofTag.start();
        } else {
            Log.i(TAG, "ExceptedTest()");
            setGdResult(ResultType.NA);
        }
    }

    /**
     * Builds the result text with the current counters and WLVTM. It is shared by the normal path,
     * the NS and NA paths, and both overrides below.
     */
    private void setGdResult(ResultType result) {
        GdResultTxt txt = new GdResultTxt("CC", "WaterProof", Utils.getResultString(result));
        txt.addValue("WetCount", wetCount);
        txt.addValue("WetTime", wetTime);
        txt.addValue("ChargingCount", chargingCount);
        txt.addValue("ChargingTime", chargingTime);
        txt.addValue("WLVTM", WLVTM);
        setResult(result,
                new GdResultTxtBuilder(mContext, Utils.getResultString(result),
                        getDiagCode(), "", txt));
    }

    @Override
    public void handleGdException(GDBundle gd) {
        // Any exception reported by the framework becomes NA.
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle gd,
                               int progressValue) {
        // The bundle and progress arguments are dropped, so every call goes through the
        // single-argument version.
        setGdResult(result);
    }

}
