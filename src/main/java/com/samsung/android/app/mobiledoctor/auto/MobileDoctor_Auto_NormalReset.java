/*
 * Reads a device reset log, counts the reset entries from the past month by type and reports them
 * as the result of the AA0 automatic diagnostic. Initialize zeroes the counters and startDiagnosis
 * picks the reader: CheckResetLogE parses the pipe-separated eRR.p when it exists, otherwise
 * CheckResetLog parses the space-separated RR.p. Each reader appends one "TYPE|YYYY.MM.DD value&&"
 * entry per matching line to a string, sends that string as LOG_LIST in a TEST_RESULT message, and
 * then calls setGdResult. setGdResult reads the shared counter fields, so Initialize must run
 * before startDiagnosis for the counts to start at zero.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;


@DiagnosticsUnitAnno(DiagCode = "AA0", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_NormalReset extends MobileDoctorBase
{

    /**************************************************************************************
     *                                      Variables
     *************************************************************************************/
    private static String TAG = "MobileDoctor_Auto_NormalReset";

    // File Path Variables
    static final String LOG_PATH = "/data/system/users/service/data/RR.p";
    /**
     * startDiagnosis tests for this same path with its own literal, so the two must stay equal for
     * the eRR.p reader to be chosen.
     */
    static final String LOG_PATH_E = "/data/system/users/service/data/eRR.p";

    // Count Variables
    int NPCnt = 0;
    /**
     * Each counter is raised once per reported entry of its type and only reset in Initialize;
     * setGdResult reports all six.
     */
    int RPCnt = 0;
    int MPCnt = 0;
    int BPCnt = 0;
    int PFSRCnt = 0;

    // Check date variables
    private String m_Date;
    /**
     * Counts NP entries classified NP_E in eRR.p; these are kept out of NPCnt.
     */
    int NP_E_Cnt = 0;


    /**************************************************************************************
     *                                     Constructor
     *************************************************************************************/
    @Override
    public void Initialize(Context context, Handler handler) {

        // mContext is read later by GdPreferences and by the result builder in setGdResult.
        mContext = context;

        // Reset here because both log readers only add to these fields.
        NPCnt = 0;
        RPCnt = 0;
        MPCnt = 0;
        BPCnt = 0;
        PFSRCnt = 0;
        NP_E_Cnt = 0;
    }

    @Override
    public void startDiagnosis(GDBundle msg) {

        Log.i(TAG, "startDiagnosis");

        // Missing preferences default to IQC and true, so a device is skipped as NS only when it
        // is set to OQC and explicitly not targeting Korea.
        if (GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("OQC")
                && GdPreferences.get(mContext, "TARGET_KOREA", "true").contentEquals("false")) {
            setGdResult(Defines.ResultType.NS);
            return;
        }

        // Decide Normal Reset test depending on Log location
        if (!isExceptedTest(getDiagCode())) {
            // The reader methods catch their own parsing and open failures, so an IOException
            // reaching this catch comes from closing the streams in their finally blocks.
            try {
                // The newer eRR.p format wins whenever the file exists, even if RR.p is also
                // present.
                File file = new File("/data/system/users/service/data/eRR.p");
                if (file.exists()) {
                    CheckResetLogE();
                } else {
                    CheckResetLog();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // When a close throws, the reader skipped its own message and result, so NA is set
                // here with the counts gathered so far.
                setGdResult(Defines.ResultType.NA);
            }
        } else {
            // No log is read, so the result carries whatever the counters already hold.
            Log.i(TAG, "ExceptedTest()");
            setGdResult(Defines.ResultType.NA);
        }
    }

    // Log file check - /data/system/users/service/data/RR.p
    public void CheckResetLog() throws IOException {

        FileInputStream fstream = null;
        DataInputStream in = null;
        BufferedReader br = null;
        ArrayList<String> al = new ArrayList<String>();
        // Entries are appended as "TYPE|YYYY.MM.DD value&&", each ending in "&&", including the
        // last.
        String tcpPacket = "";
        String tLine;

        // Stays PASS unless the catch below runs; the counts, not this value, show how many resets
        // were found.
        Defines.ResultType resultType = Defines.ResultType.PASS;

        // Set now date -> To check it is one month after or not
        Calendar now = Calendar.getInstance();
        // Entries dated on or after this day, one calendar month back from now, are reported.
        now.add(Calendar.MONTH, -1);
        int mYear = now.get(Calendar.YEAR);
        // Calendar.MONTH is zero based, so index 0 becomes month 01 in the formatted string.
        int mMonth = now.get(Calendar.MONTH) + 1; // Note: zero based!
        int mDay = now.get(Calendar.DAY_OF_MONTH);
        // Formatted as eight digits YYYYMMDD, so comparing the values as integers orders dates
        // correctly.
        m_Date = String.format(Locale.US, "%04d%02d%02d", mYear, mMonth, mDay);

        try {
            fstream = new FileInputStream(LOG_PATH);
            in = new DataInputStream(fstream);
            br = new BufferedReader(new InputStreamReader(in));

            while (true) {
                tLine = br.readLine();

                if (tLine == null)
                {
                    break;
                }

                // Blank lines are skipped but every other line, headers included, is kept in al.
                if (tLine != null && !"".equals(tLine.trim())) {
                    al.add(tLine);

                    // The pattern must match the whole line, so any line starting with LOG is
                    // treated as a header and not counted.
                    if (tLine.matches("LOG.*")) {
                        continue;
                    }

                    //process each line using some method
                    StringTokenizer st = new StringTokenizer(tLine, " ");

                    String Logdate = "";
                    String LogNum = "";
                    String LogType = "";

                    // A line without date and time ends the reading
                    if (st.hasMoreTokens()) {
                        Logdate = st.nextToken();
                        // A date token like YYYY-MM-DD becomes YYYYMMDD; a token that is not
                        // numeric then makes Integer.valueOf throw, which the catch turns into NA.
                        Logdate = Logdate.replace("-", "");
                        Logdate = Logdate.trim();

                        if (st.hasMoreTokens()) {
                            LogNum = st.nextToken();
                            // A line with exactly two tokens makes this nextToken throw
                            // NoSuchElementException, ending the read with an NA result.
                            LogType = st.nextToken();
                        } else {
                            // A line with a single token stops reading the whole file; lines after
                            // it are ignored.
                            break;
                        }
                    } else {
                        break;
                    }

                    if (Integer.valueOf(Logdate) >= Integer.valueOf(m_Date)) {
                        // The pattern is tested against the whole line rather than the type token,
                        // so one line that contains several of these codes is reported and counted
                        // once per code. For a type token NP|, date YYYYMMDD and value 3, the
                        // appended entry is "NP|YYYY.MM.DD 3&&".
                        if (tLine.matches(".*NP.*")) {
                            tcpPacket += (LogType.replace("|", ""));
                            tcpPacket += ('|');
                            tcpPacket += (Logdate.substring(0, 4) + ".");
                            tcpPacket += (Logdate.substring(4, 6) + ".");
                            tcpPacket += (Logdate.substring(6, 8) + " ");
                            tcpPacket += (LogNum);
                            tcpPacket += ("&&");
                            NPCnt++;
                        }

                        if (tLine.matches(".*RP.*")) {
                            tcpPacket += (LogType.replace("|", ""));
                            tcpPacket += ('|');
                            tcpPacket += (Logdate.substring(0, 4) + ".");
                            tcpPacket += (Logdate.substring(4, 6));
                            tcpPacket += (".");
                            tcpPacket += (Logdate.substring(6, 8) + " ");
                            tcpPacket += (LogNum);
                            tcpPacket += ("&&");
                            RPCnt++;
                        }

                        if (tLine.matches(".*MP.*")) {
                            tcpPacket += (LogType.replace("|", ""));
                            tcpPacket += ('|');
                            tcpPacket += (Logdate.substring(0, 4) + ".");
                            tcpPacket += (Logdate.substring(4, 6));
                            tcpPacket += (".");
                            tcpPacket += (Logdate.substring(6, 8) + " ");
                            tcpPacket += (LogNum);
                            tcpPacket += ("&&");
                            MPCnt++;
                        }

                        if (tLine.matches(".*BP.*")) {
                            tcpPacket += (LogType.replace("|", ""));
                            tcpPacket += ('|');
                            tcpPacket += (Logdate.substring(0, 4) + ".");
                            tcpPacket += (Logdate.substring(4, 6));
                            tcpPacket += (".");
                            tcpPacket += (Logdate.substring(6, 8) + " ");
                            tcpPacket += (LogNum);
                            tcpPacket += ("&&");
                            BPCnt++;
                        }

                        if (tLine.matches(".*PF_SR.*")) {
                            tcpPacket += (LogType.replace("|", ""));
                            tcpPacket += ('|');
                            tcpPacket += (Logdate.substring(0, 4) + ".");
                            tcpPacket += (Logdate.substring(4, 6));
                            tcpPacket += (".");
                            tcpPacket += (Logdate.substring(6, 8) + " ");
                            tcpPacket += (LogNum);
                            tcpPacket += ("&&");
                            PFSRCnt++;
                        }
                    }
                }
            }

            if (al.size() > 0) {
                String[] stockArr = new String[al.size()];
                stockArr = al.toArray(stockArr);
            }

        } catch (Exception e) {
            // Any failure while opening or reading leaves the entries and counts gathered so far
            // and marks the result NA.
            resultType = Defines.ResultType.NA;
        } finally {
            if (br != null) {
                br.close();
            }
            if (in != null) {
                in.close();
            }
            if (fstream != null) {
                fstream.close();
            }
        }

        // If nothing was appended, tcpPacket still holds the empty literal it started with, so the
        // receiver gets the text null instead of an empty list.
        if (tcpPacket == "") {
            tcpPacket = "null";
        }

        // The log list is sent before the result is set, so the receiver has the entries when the
        // result arrives.
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("LOG_LIST", tcpPacket));

        setGdResult(resultType);
    }

    // Log file check - /data/system/users/service/data/eRR.p
    public void CheckResetLogE() throws IOException {

        FileInputStream fstream = null;
        DataInputStream in = null;
        BufferedReader br = null;
        ArrayList<String> al = new ArrayList<String>();
        String tcpPacket = "";
        String tLine;

        Defines.ResultType resultType = Defines.ResultType.PASS;

        // Set now date -> To check it is one month after or not
        Calendar now = Calendar.getInstance();
        // Same one-month cutoff as CheckResetLog, formatted YYYYMMDD into m_Date.
        now.add(Calendar.MONTH, -1);
        int mYear = now.get(Calendar.YEAR);
        int mMonth = now.get(Calendar.MONTH) + 1; // Note: zero based!
        int mDay = now.get(Calendar.DAY_OF_MONTH);
        m_Date = String.format(Locale.US, "%04d%02d%02d", mYear, mMonth, mDay);

        Log.i(TAG, "m_Data: " + m_Date);

        try {
            fstream = new FileInputStream(LOG_PATH_E);
            in = new DataInputStream(fstream);
            br = new BufferedReader(new InputStreamReader(in));

            String logDate;
            String logTime;
            // Declared outside the loop because the type and reason of one processed line are used
            // to classify the next one.
            String logType = "";
            String logReason = "";

            // firstLog drops only an NP on the first parsed line; LPMOn, NPNoneLog and NoPowerLog
            // record what the previous line said about low power mode and a no-power reason.
            boolean firstLog = true;
            boolean LPMOn = false;
            boolean NPNoneLog = false;
            boolean NoPowerLog = false;

            while (true) {
                tLine = br.readLine();

                if (tLine == null) {
                    Log.i(TAG, "[total count] pass");
                    break;
                }

                if (tLine != null && !"".equals(tLine.trim())) {
                    al.add(tLine);

                    // Only lines starting with "202" are parsed; others stay in al but change no
                    // state.
                    if (!tLine.startsWith("202")) {
                        continue;
                    }

                    // A data line is split on "|": field 0 holds date and time, field 1 a state
                    // checked for ON or LPM, field 2 the type and field 3 an optional REASON text.
                    // A line without a "|", without a space in field 0 or with a time shorter than
                    // eight characters throws here or below, giving NA.
                    String[] TmpDeviceInfo = tLine.split("\\|");
                    String[] dateTime = TmpDeviceInfo[0].split(" ");

                    logDate = dateTime[0].trim();
                    logDate = logDate.replace("-", "");
                    logDate = logDate.trim();

                    logTime = dateTime[1].trim();
                    logTime = logTime.substring(0, 8);

                    if(TmpDeviceInfo.length > 2) {
                        logType = TmpDeviceInfo[2].trim();
                        Log.i(TAG, "LogType: " + logType);
                    } else {
                        logType = "";
                    }

                    // The first NP entry is skipped
                    if(firstLog && logType.equals("NP"))
                    {
                        firstLog = false;
                        continue;
                    }

                    // Older lines are not reported but still fall through to the state updates
                    // below, so they can affect how the next line is classified.
                    if (Integer.valueOf(logDate) >= Integer.valueOf(m_Date)) {

                        // matches needs the full string, so each block below compares logType for
                        // equality and at most one of them runs per line.
                        String Reset_Result = "NP";

                        // NP Type, judged by the reason of the previous entry
                        if (logType.matches("NP")) {
                            // logReason holds the previous line's REASON field. For example, a
                            // previous reason containing userrequested plus ON in this line's
                            // state gives NP_U; the same reason without ON drops this entry.
                            if (logReason.contains("userrequested") && TmpDeviceInfo[1].contains("ON")) {
                                // NP_U - user request full power off
                                Reset_Result = "NP_U";
                                NPCnt++;
                            } else if (logReason.contains("recovery") && TmpDeviceInfo[1].contains("ON")) {
                                // NP_F - factory reset
                                Reset_Result = "NP_F";
                                NPCnt++;
                            } else if (logReason.contains("userrequested")) {
                                firstLog = false;
                                // These continue paths skip the state updates at the end of the
                                // loop, so logReason, LPMOn and NPNoneLog keep the values from the
                                // line before this one.
                                continue;
                            } else if (logReason.contains("no power")) {
                                firstLog = false;
                                // The next line that carries LPM then sets NPNoneLog instead of
                                // LPMOn, which makes a following NP or RP report as NP_N.
                                NoPowerLog = true;
                                continue;
                            } else if (LPMOn) {
                                // NP_L - low power mode
                                NPCnt++;
                                Reset_Result = "NP_L";
                            } else if (NPNoneLog) {
                                NPCnt++;
                                Reset_Result = "NP_N";
                            } else if (logReason.equals("") && TmpDeviceInfo[1].contains("ON")) {
                                // NP_E goes to its own counter and not to NPCnt.
                                Log.i(TAG, "abnormal NP REASON: " + logReason); // Abnormal log
                                // NP_E - cause unclear
                                Reset_Result = "NP_E";
                                NP_E_Cnt++;
                            } else {
                                // An NP with any other reason keeps the default name NP and counts
                                // in NPCnt.
                                Log.i(TAG, "NP REASON: " + logReason);
                                NPCnt++;
                            }

                            tcpPacket += (Reset_Result);
                            tcpPacket += ('|');
                            tcpPacket += (logDate.substring(0, 4) + ".");
                            tcpPacket += (logDate.substring(4, 6));
                            tcpPacket += (".");
                            tcpPacket += (logDate.substring(6, 8) + " ");
                            tcpPacket += (logTime);
                            tcpPacket += ("&&");
                        }

                        // An RP after low power mode or a no-power sequence is reported as NP_L or
                        // NP_N and counted in NPCnt instead of RPCnt; any other RP without a user
                        // request counts as RP_F.
                        if (logType.matches("RP")) {
                            if (logReason.contains("userrequested") && TmpDeviceInfo[1].contains("ON")) {
                                // RP_U - user requested
                                Reset_Result = ("RP_U");
                                RPCnt++;
                            } else {
                                if (logReason.contains("userrequested")) {
                                    firstLog = false;
                                    continue;
                                } else if (LPMOn) {
                                    // NP_L - low power mode
                                    Reset_Result = ("NP_L");
                                    NPCnt++;
                                } else if (NPNoneLog) {
                                    Reset_Result = ("NP_N");
                                    NPCnt++;
                                } else {
                                    Reset_Result = ("RP_F");
                                    RPCnt++;
                                }
                            }

                            tcpPacket += (Reset_Result);
                            tcpPacket += ('|');
                            tcpPacket += (logDate.substring(0, 4) + ".");
                            tcpPacket += (logDate.substring(4, 6));
                            tcpPacket += (".");
                            tcpPacket += (logDate.substring(6, 8) + " ");
                            tcpPacket += (logTime);
                            tcpPacket += ("&&");
                        }

                        // MP, BP and PF_SR entries use the type name as it appears and are not
                        // affected by the previous line's state.
                        if (logType.matches("MP")) {
                            tcpPacket += (logType);
                            tcpPacket += ('|');
                            tcpPacket += (logDate.substring(0, 4) + ".");
                            tcpPacket += (logDate.substring(4, 6));
                            tcpPacket += (".");
                            tcpPacket += (logDate.substring(6, 8) + " ");
                            tcpPacket += (logTime);
                            tcpPacket += ("&&");
                            MPCnt++;
                        }

                        if (logType.matches("BP")) {
                            tcpPacket += (logType);
                            tcpPacket += ('|');
                            tcpPacket += (logDate.substring(0, 4) + ".");
                            tcpPacket += (logDate.substring(4, 6));
                            tcpPacket += (".");
                            tcpPacket += (logDate.substring(6, 8) + " ");
                            tcpPacket += (logTime);
                            tcpPacket += ("&&");
                            BPCnt++;
                        }

                        if (logType.matches("PF_SR")) {
                            tcpPacket += (logType);
                            tcpPacket += ('|');
                            tcpPacket += (logDate.substring(0, 4) + ".");
                            tcpPacket += (logDate.substring(4, 6));
                            tcpPacket += (".");
                            tcpPacket += (logDate.substring(6, 8) + " ");
                            tcpPacket += (logTime);
                            tcpPacket += ("&&");
                            PFSRCnt++;
                        }
                    }

                    // The flags describe only the line just processed: a line without LPM clears
                    // both, and an LPM line after a no-power NP turns into the no-power state once
                    // and clears NoPowerLog.
                    if (TmpDeviceInfo[1].contains("LPM"))
                    {
                        if(NoPowerLog)
                        {
                            LPMOn = false;
                            NoPowerLog = false;
                            NPNoneLog = true;
                        }
                        else
                        {
                            NPNoneLog = false;
                            LPMOn = true;
                        }
                    }
                    else
                    {
                        LPMOn = false;
                        NPNoneLog = false;
                    }

                    // Only a fourth field containing REASON is kept as the reason for the next
                    // line; otherwise the reason is cleared.
                    if (TmpDeviceInfo.length > 3 && TmpDeviceInfo[3].contains("REASON"))
                    {
                        logReason = TmpDeviceInfo[3].trim();
                        Log.i(TAG, "logReason: " + logReason);
                    }
                    else
                    {
                        logReason = "";
                    }

                    // Cleared after any processed line, so an NP that is not on the first parsed
                    // line is never dropped as the first entry.
                    firstLog = false;
                }
            }

            if (al.size() > 0) {
                String[] stockArr = new String[al.size()];
                stockArr = al.toArray(stockArr);
            }

        } catch (Exception e) {
            // A missing eRR.p, a malformed line or a bad date ends the read here; the entries and
            // counts gathered before the failure are still sent.
            Log.i(TAG, "OpenLogFile() ", e);
            Log.i(TAG, "Result -> NA");
            resultType = Defines.ResultType.NA;
        } finally {
            if (br != null) {
                br.close();
            }
            if (in != null) {
                in.close();
            }
            if (fstream != null) {
                fstream.close();
            }
        }

        if (tcpPacket == "") {
            tcpPacket = "null";
        }

        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("LOG_LIST", tcpPacket));

        setGdResult(resultType);
    }

    /**
     * Builds the result text under code AA and name Reset with all six counters as values, then
     * hands it to setResult with the result string and diag code. Every path to a result, NS, NA,
     * PASS or an exception, goes through here, so the counts are reported in each case.
     */
    private void setGdResult(Defines.ResultType resultType)
    {
        GdResultTxt resultTxt = new GdResultTxt("AA",
                "Reset", Utils.getResultString(resultType));

        resultTxt.addValue("NP", NPCnt);
        resultTxt.addValue("RP", RPCnt);
        resultTxt.addValue("MP", MPCnt);
        resultTxt.addValue("BP", BPCnt);
        resultTxt.addValue("PF_SR", PFSRCnt);
        resultTxt.addValue("NP_E", NP_E_Cnt);

        setResult(resultType, new GdResultTxtBuilder(this.mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle msg) {
        // Reports NA while keeping the counts already gathered.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int i) {
        // The bundle and the int are ignored; only the result type is used.
        setGdResult(resultType);
    }
}
