/*
 * Reads a device reset-history log, counts entries of each type dated within the last month, and
 * reports PASS, FAIL, CHECK, NA or NS with the matching entries. startDiagnosis picks the parser:
 * CheckHwResetLogE when eRR.p exists, otherwise CheckHwResetLog on RR.p. Each parser builds an
 * "type|yyyy.MM.dd time&&" list, sends it in a TEST_RESULT message, then hands the verdict to
 * setGdResult. The count fields are shared between the parsers and setGdResult; Initialize zeroes
 * them, and without it they keep growing across runs.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;

@DiagnosticsUnitAnno(DiagCode = "AA1", DiagType = DiagType.AUTO)
public class MobileDoctor_Auto_AbnormalHwReset extends MobileDoctorBase {

    private final String TAG = MobileDoctor_Auto_AbnormalHwReset.class.getSimpleName();
    /**
     * Plain log read by CheckHwResetLog; its lines are space-separated date, time and step tokens.
     */
    final String LOG_PATH = "/data/system/users/service/data/RR.p";
    /**
     * Pipe-separated log read by CheckHwResetLogE; merely existing makes startDiagnosis prefer it
     * over LOG_PATH.
     */
    final String LOG_PATH_E = "/data/system/users/service/data/eRR.p";
    /**
     * Cutoff date as an eight-digit yyyyMMdd string, rebuilt by each parser; log dates are
     * compared against it as integers.
     */
    private String m_Date;

    /**
     * Running counts per entry type, reported by setGdResult; unlike the local counters in the
     * parsers they are reset only by Initialize.
     */
    int WPCnt = 0;
    int TPCnt = 0;
    int PPCnt = 0;
    int SPCnt = 0;
    int NP_E_Cnt = 0;
    /**
     * Sent as POPUP_IS in the extended result message; nothing shown here sets it to true.
     */
    private boolean isReturnReq = false;

    @Override
    public void Initialize(Context mContext, Handler mEventHandler) {
        this.mContext = mContext;
        WPCnt = 0;
        TPCnt = 0;
        PPCnt = 0;
        SPCnt = 0;
        NP_E_Cnt = 0;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");

        // An OQC process whose TARGET_KOREA preference is exactly "false" skips the log check and
        // reports NS.
        if(GdPreferences.get(mContext,"PROC_TYPE", "IQC").contains("OQC") && GdPreferences.get(mContext,"TARGET_KOREA","true").contentEquals("false")){
            setGdResult(Defines.ResultType.NS);
        }else {

            if (!isExceptedTest(getDiagCode())) {
                try {
                    // Only the presence of the extended log is tested; if it exists but cannot be
                    // opened the result is NA, with no fallback to LOG_PATH.
                    if (new File(LOG_PATH_E).exists()) {
                        CheckHwResetLogE();
                    } else {
                        CheckHwResetLog();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    setGdResult(Defines.ResultType.NA);
                }
            } else {
                Log.i(TAG, "ExceptedTest()");
                setGdResult(Defines.ResultType.NA);

            }
        }
    }

    /**
     * Counts WP, TP, PP and SP entries dated on or after m_Date and decides the verdict from the
     * per-run counts, with extra rules keyed on Build.MODEL substrings.
     */
    public void CheckHwResetLog() throws IOException {
        String logList = "";
        Defines.ResultType ret = Defines.ResultType.NA;
        // FAIL thresholds: more than 3 WP/TP hits, or 20 or more PP hits; fewer than 5 SP hits
        // passes on the listed models.
        int passThreshold_4 = 20;
        int passThreshold_5 = 5;
        int passThreshold = 3;

        Calendar cal;
        int aYear, aMonth, aDate;
        cal = Calendar.getInstance();
        // Moving back one calendar month gives the cutoff; MONTH is zero-based, so one is added
        // before formatting.
        cal.add(Calendar.MONTH, -1);
        aYear = cal.get(Calendar.YEAR);
        aMonth = cal.get(Calendar.MONTH) + 1;
        aDate = cal.get(Calendar.DAY_OF_MONTH);
        m_Date = String.format(Locale.US, "%04d%02d%02d", aYear, aMonth, aDate);

        FileInputStream fis = null;
        DataInputStream dis = null;
        BufferedReader br = null;
        String text = "";
        try {
            fis = new FileInputStream(LOG_PATH);
            dis = new DataInputStream(fis);
            br = new BufferedReader(new InputStreamReader(dis));

            int WP_cnt = 0;
            int PP_cnt = 0;
            int sp_cnt = 0;

            while ((text = br.readLine()) != null) {
                // Blank lines and lines starting with LOG are headers and are skipped rather than
                // parsed.
                if (("").equals(text.trim()) || text.matches("LOG.*")) {
                    continue;
                }
                StringTokenizer tokenizer = new StringTokenizer(text, " ");
                if (!tokenizer.hasMoreTokens()) {
                    // A line with no date or no time token ends the whole scan, keeping the counts
                    // gathered so far.
                    break;
                }
                String date = tokenizer.nextToken().replace("-", "").trim();
                if (!tokenizer.hasMoreTokens()) {
                    break;
                }
                String time = tokenizer.nextToken();
                // The third token is the step shown in the list; a line with exactly two tokens
                // throws here and the catch turns the run into NA.
                String step = tokenizer.nextToken();

                // A non-numeric date throws NumberFormatException, also caught as NA; logList
                // keeps whatever was appended before.
                if (Integer.valueOf(date) >= Integer.valueOf(m_Date)) {
                    // The patterns match anywhere in the line, so one line containing several type
                    // codes is appended and counted once per code.
                    if (text.matches(".*WP.*")) {
                        logList = logList + step.replace("|", "")
                                + "|" + String.valueOf(date).substring(0, 4) + "." + String.valueOf(date).substring(4, 6) + "." + String.valueOf(date).substring(6, 8)
                                + " " + time + "&&";

                        WP_cnt++;
                        WPCnt++;
                    }
                    if (text.matches(".*TP.*")) {
                        logList = logList + step.replace("|", "")
                                + "|" + String.valueOf(date).substring(0, 4) + "." + String.valueOf(date).substring(4, 6) + "." + String.valueOf(date).substring(6, 8)
                                + " " + time + "&&";

                        // TP hits share WP_cnt, so for example 2 WP plus 2 TP lines give WP_cnt 4,
                        // which exceeds passThreshold and fails.
                        WP_cnt++;
                        TPCnt++;
                    }

                    if (text.matches(".*PP.*")) {
                        logList = logList + step.replace("|", "")
                                + "|" + String.valueOf(date).substring(0, 4) + "." + String.valueOf(date).substring(4, 6) + "." + String.valueOf(date).substring(6, 8)
                                + " " + time + "&&";

                        PP_cnt++;
                        PPCnt++;
                        // On G93 models each PP hit also counts toward WP_cnt, so a single PP line
                        // fails through the first rule below.
                        if (Build.MODEL.contains("G93")) {
                            WP_cnt++;
                        }
                    }

                    if (text.matches(".*SP.*")) {
                        logList = logList + step.replace("|", "")
                                + "|" + String.valueOf(date).substring(0, 4) + "." + String.valueOf(date).substring(4, 6) + "." + String.valueOf(date).substring(6, 8)
                                + " " + time + "&&";

                        sp_cnt++;
                        SPCnt++;
                    }
                }
            }
            // Rules are tried in order; the first match sets ret. G93 fails on any WP_cnt, all
            // models fail past the count thresholds, and models outside the listed set otherwise
            // pass.
            if (Build.MODEL.contains("G93") && WP_cnt > 0) {
                ret = Defines.ResultType.FAIL;
            } else if (WP_cnt > passThreshold || PP_cnt >= passThreshold_4) {
                ret = Defines.ResultType.FAIL;
            } else if (!Build.MODEL.contains("G93") && !Build.MODEL.contains("G95") && !Build.MODEL.contains("G96") && !Build.MODEL.contains("G97") && !Build.MODEL.contains("G98")&&
                        !Build.MODEL.contains("N92") && !Build.MODEL.contains("N93") && !Build.MODEL.contains("N95") && !Build.MODEL.contains("N96") && !Build.MODEL.contains("N97") && !Build.MODEL.contains("N98")&&
                        !Build.MODEL.contains("SC-01K") && !Build.MODEL.contains("SCV37")&& !Build.MODEL.contains("SC-02K") && !Build.MODEL.contains("SCV38") && !Build.MODEL.contains("SC-03K") && !Build.MODEL.contains("SCV39")&& !Build.MODEL.contains("SC-01L") && !Build.MODEL.contains("SCV40")
                    ) {
                ret = Defines.ResultType.PASS;
            } else if (sp_cnt < passThreshold_5) {
                ret = Defines.ResultType.PASS;
            } else {
                ret = Defines.ResultType.CHECK;
            }

        } catch (Exception e) {
            ret = Defines.ResultType.NA;
        } finally {
            if (br != null) br.close();
            if (dis != null) dis.close();
            if (fis != null) fis.close();
        }

        // An empty list is sent as the text "null".
        if (logList.equals("")) {
            logList = "null";
        }
        String temp = logList;

        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("LOG_LIST", temp));
        setGdResult(ret);
    }

    /**
     * Parses the pipe-separated log, reclassifies NP entries using the previous line's reason and
     * LPM state, copies the log to a dump folder for Korea targets, and reports NP_E and SP counts
     * with the list.
     */
    public void CheckHwResetLogE() throws IOException {
        String logList = "";
        String logType = "";
        Defines.ResultType ret = Defines.ResultType.NA;
        int passThreshold_4 = 20;
        int passThreshold_5 = 5;
        int passThreshold = 3;

        Calendar cal;
        int aYear, aMonth, aDate;
        cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        aYear = cal.get(Calendar.YEAR);
        aMonth = cal.get(Calendar.MONTH) + 1;
        aDate = cal.get(Calendar.DAY_OF_MONTH);
        m_Date = String.format(Locale.US, "%04d%02d%02d", aYear, aMonth, aDate);
        Log.i(TAG, "m_Data: " + m_Date);

        FileInputStream fis = null;
        DataInputStream dis = null;
        BufferedReader br = null;
        String text = "";
        try {
            fis = new FileInputStream(LOG_PATH_E);
            dis = new DataInputStream(fis);
            br = new BufferedReader(new InputStreamReader(dis));

            int WP_cnt = 0;
            int PP_cnt = 0;
            String beforeReason = "";
            boolean reasonStatus = false;
            boolean isLPM_A53 = false;
            boolean isPowerOff = false;
            boolean isFirstCheck = true;

            while ((text = br.readLine()) != null) {
                if (("").equals(text.trim())) {
                    continue;
                }
                // Only lines starting with "202" are treated as entries; other lines are skipped.
                if (!text.startsWith("202")) {
                    continue;
                }
                // Fields after splitting on '|': data[0] is "date time", data[1] holds ON or LPM
                // markers, data[2] the entry type and data[3] an optional REASON text. A line
                // without a '|' throws at data[1] below and the run ends as NA.
                String data[] = text.split("\\|");
                String dayAndTime[] = data[0].split(" ");
                String date = dayAndTime[0].trim();
                date = date.replace("-", "").trim();
                String time = dayAndTime[1].trim();
                // Only the first eight characters of the time are kept; a shorter time throws and
                // leads to NA.
                time = time.substring(0, 8);

                if (data.length > 2) {
                    logType = data[2].trim();
                    Log.i(TAG, "LogType: " + logType);
                } else {
                    logType = "";
                }

                // A leading NP entry is ignored
                if (isFirstCheck && logType.equals("NP")) {
                    // isFirstCheck is cleared on the first counted line either way, so only an NP
                    // on that line is skipped. The continue also bypasses the state updates at the
                    // end of the loop.
                    isFirstCheck = false;
                    continue;
                } else {
                    isFirstCheck = false;
                }

                // Like the plain parser, only entries on or after m_Date are listed and counted,
                // but the LPM and reason state below is updated for every line.
                if (Integer.parseInt(date) >= Integer.parseInt(m_Date)) {
                    if (logType.matches("NP")) {
                        String type = "NP";
                        // NP classification uses state left by the previous line, checked in
                        // order: a userrequested or recovery reason with ON becomes NP_U or NP_F;
                        // userrequested without ON is dropped; a no-power reason sets reasonStatus
                        // and drops the line; otherwise LPM or power-off state gives NP_L or NP_N;
                        // an empty reason with ON becomes SP and raises NP_E_Cnt.
                        if (beforeReason.contains("userrequested") && data[1].contains("ON")) {
                            type = "NP_U";
                        } else if (beforeReason.contains("recovery") && data[1].contains("ON")) {
                            type = "NP_F";
                        } else if (beforeReason.contains("userrequested")) {
                            // These continues skip the state update at the loop end, so
                            // beforeReason and the LPM flags carry over unchanged to the next
                            // line.
                            continue;
                        } else if (beforeReason.contains("no power")) {
                            reasonStatus = true;
                            continue;

                        } else if (isLPM_A53) {
                            type = "NP_L";
                        } else if (isPowerOff) {
                            type = "NP_N";
                        } else if (beforeReason.equals("") && data[1].contains("ON")) {
                            Log.i(TAG, "abnormal NP REASON: " + beforeReason);
                            type = "SP";
                            NP_E_Cnt += 1;
                        }
                        // NP lines matching none of the cases are still listed, with the type NP.
                        logList = logList + type
                                + "|" + String.valueOf(date).substring(0, 4) + "." + String.valueOf(date).substring(4, 6) + "." + String.valueOf(date).substring(6, 8)
                                + " " + time + "&&";
                    }

                    if (logType.matches("WP")) {
                        logList = logList + logType
                                + "|" + String.valueOf(date).substring(0, 4) + "." + String.valueOf(date).substring(4, 6) + "." + String.valueOf(date).substring(6, 8)
                                + " " + time + "&&";

                        WP_cnt++;
                        WPCnt++;
                    }

                    if (logType.matches("TP")) {
                        logList = logList + logType
                                + "|" + String.valueOf(date).substring(0, 4) + "." + String.valueOf(date).substring(4, 6) + "." + String.valueOf(date).substring(6, 8)
                                + " " + time + "&&";

                        // TP increments WP_cnt as in the plain parser, so WP and TP share the
                        // threshold of 3.
                        WP_cnt++;
                        TPCnt++;
                    }

                    if (logType.matches("PP")) {
                        logList = logList + logType
                                + "|" + String.valueOf(date).substring(0, 4) + "." + String.valueOf(date).substring(4, 6) + "." + String.valueOf(date).substring(6, 8)
                                + " " + time + "&&";

                        PP_cnt++;
                        PPCnt++;
                            if (Build.MODEL.contains("G93")) {
                            WP_cnt++;
                        }
                    }

                    if (logType.matches("SP")) {
                        logList = logList + logType
                                + "|" + String.valueOf(date).substring(0, 4) + "." + String.valueOf(date).substring(4, 6) + "." + String.valueOf(date).substring(6, 8)
                                + " " + time + "&&";

                        // Only the SPCnt field is raised here, and the verdict below uses that
                        // field, so SP hits from earlier runs without Initialize also count.
                        SPCnt++;
                    }
                }

                // An LPM entry after a "no power" reason counts as a power-off
                if (data[1].contains("LPM")) {
                    // reasonStatus, set by a no-power NP, turns the next LPM line into a power-off
                    // state for the following NP, which is then listed as NP_N; any LPM line
                    // without it sets the LPM state instead, and a non-LPM line clears both.
                    if (reasonStatus) {
                        isLPM_A53 = false;
                        isPowerOff = true;
                        reasonStatus = false;
                    } else {
                        isLPM_A53 = true;
                        isPowerOff = false;
                    }
                } else {
                    isLPM_A53 = false;
                    isPowerOff = false;
                }

                // The reason is remembered only when a fourth field contains REASON; otherwise it
                // is cleared, which makes an NP with ON on the next line count as SP.
                if (data.length > 3 && data[3].contains("REASON")) {
                    beforeReason = data[3].trim();
                    Log.i(TAG, "logReason: " + beforeReason);
                } else {
                    beforeReason = "";
                }
            }

            if (Build.MODEL.contains("G93") && WP_cnt > 0) {
                ret = Defines.ResultType.FAIL;
                Log.i(TAG, "[total count] FAIL");
            } else if (GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true") && Build.MODEL.contains("A53") && NP_E_Cnt >= 10) {
                ret = Defines.ResultType.FAIL;
                Log.i(TAG, "A53 KOR NP_E");
            }else if (GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("false") && Build.MODEL.contains("A53") && NP_E_Cnt >= 10) {
                ret = Defines.ResultType.FAIL;
                Log.i(TAG, "A53 GLOBAL NP_E");
            }else if (WP_cnt > passThreshold || PP_cnt >= passThreshold_4) {
                ret = Defines.ResultType.FAIL;
                Log.i(TAG, "[total count] FAIL");
            } else if (SPCnt < passThreshold_5 && NP_E_Cnt < 10) {
                ret = Defines.ResultType.PASS;
                Log.i(TAG, "[total count] pass");
            } else {
                ret = Defines.ResultType.CHECK;
                Log.i(TAG, "[total count] SP CHECK");
            }

            // For Korea targets the log is copied to GDDump on external storage, or to
            // /data/log/GDDump in user repair mode, where the folder's permissions are also
            // changed.
            if (GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
                String desDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GDDump";
                if (Utils.isDeviceUserRepairMode(mContext)) {
                    desDir = "/data/log/GDDump";
                }
                tryCreateDir(desDir);
                Log.i(TAG, "dir() " + desDir);

                if (Utils.isDeviceUserRepairMode(mContext)) {
                    Process chmodProcess = null;
                    try {
                        chmodProcess = Runtime.getRuntime().exec("chmod -R 707 " + "/data/log/GDDump");
                        chmodProcess.waitFor();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (chmodProcess != null) chmodProcess.destroy();
                    }

                }
                // A failure in this copy is logged inside copyDirectory and does not change ret.
                copyDirectory(new File(LOG_PATH_E), new File(desDir + "/eRR.p"));

            }
        } catch (Exception e) {
            Log.i(TAG, "OpenLogFile() ", e);
            Log.i(TAG, "HW Result -> NA");
            ret = Defines.ResultType.NA;
        } finally {
            if (br != null) br.close();
            if (dis != null) dis.close();
            if (fis != null) fis.close();
        }

        if (logList == "") {
            logList = "null";
        }
        String temp = logList;

        // The message carries the NP_E and SP counts and POPUP_IS along with the list, which the
        // plain parser does not send.
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putInt("NP_E", NP_E_Cnt).putInt("SP", SPCnt).putBoolean("POPUP_IS", isReturnReq).putString("LOG_LIST", temp));
        setGdResult(ret);
    }

    private void tryCreateDir(String desDir) {
        // Creates only the last folder level; a missing parent or any exception leaves the folder
        // absent, and copyDirectory then logs the failed copy.
        try {
            File dir = new File(desDir);
            if (!dir.exists())
                dir.mkdir();
        } catch (Exception e) {

        }
    }

    /**
     * Copies a file, or a folder tree recursively, creating target folders as needed; an empty or
     * unreadable folder stops after creating the target. Each file streams in 1024-byte chunks,
     * and errors are logged per file without stopping the rest.
     */
    private void copyDirectory(File source, File target) {
        if (source.isDirectory()) {
            if (!target.exists()) {
                target.mkdir();
            }

            String[] sourceChildFile = source.list();
            if (sourceChildFile == null || sourceChildFile.length <= 0) {
                return;
            }
            for (String name : sourceChildFile) {
                copyDirectory(new File(source, name), new File(target, name));
            }
        } else {
            try (FileInputStream fis = new FileInputStream(source);
                 FileOutputStream fos = new FileOutputStream(target)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                fos.flush();
            } catch (Exception e) {
                Log.e(TAG, "Exception : " + e.getMessage());
            }
        }
    }

    /**
     * Wraps the verdict with the current count fields into a result text and publishes it through
     * setResult, so the counts shown reflect every run since Initialize.
     */
    private void setGdResult(Defines.ResultType retResult){
        GdResultTxt resultTxt = new GdResultTxt("AA", "HW", Utils.getResultString(retResult));
        resultTxt.addValue("WP", WPCnt);
        resultTxt.addValue("PP", PPCnt);
        resultTxt.addValue("TP", TPCnt);
        resultTxt.addValue("SP", SPCnt);
        resultTxt.addValue("NP_E", NP_E_Cnt);

        GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext,Utils.getResultString(retResult), getDiagCode(), "", resultTxt);
        setResult(retResult, builder);
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType retResult, GDBundle result,int resolutionSet) {
        setGdResult(retResult);
    }
}
