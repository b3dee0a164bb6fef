/*
 * Grades the modem from two sources: a hardware-defect report file under /data/log/err, and the
 * crash records in the communication big-data list. startDiagnosis first settles the NS and NA
 * cases. It then calls getResultHWdefect, which reads the report through isExitHWDefectFile and
 * ReadFile, and getCPCrashInfo, which collects crash lines with readCPCrashLogFile and counts them
 * per day with makeCPCrashLogText. These steps share state through fields: the defect verdict and
 * flag, the line list and logCount, and the running and maximum daily crash counts plus the FAIL
 * mark, which startDiagnosis resets just before calling them. sendDiagmessageTestResult then
 * reports the defect verdict and the maximum count and records the final result.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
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
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@DiagnosticsUnitAnno(DiagCode = "AG9", DiagType = DiagType.AUTO)
public class MobileDoctor_Auto_CPCrash extends MobileDoctorBase {

    public class CrashInfoModel{
        public String PLMN;
        public String File;
    }

    private static final String TAG = MobileDoctor_Auto_CPCrash.class.getSimpleName();
    /**
     * Directory of the defect report; the crash info and count file paths below are built from it
     * too.
     */
    private final String DETECT_DIR = "/data/log/err";

    private final String CSDIAG_CPCRASH_FILENAME = "csdiag_crash_info.dat";
    private final String CSDIAG_CPCRASH_COUNTFILE = "csdiag_crash_count.dat";
    private final String CSDIAG_CPCRASH_HW_DEFECTFILE = "modem_cs_hwdefect.txt";
    private final String CSDIAG_CPCRASH_FILEPATH = DETECT_DIR + "/" + CSDIAG_CPCRASH_FILENAME;
    private final String CSDIAG_CPCRASH_COUNT_FILEPATH = DETECT_DIR + "/" + CSDIAG_CPCRASH_COUNTFILE;
    private final String CSDIAG_CPCRASH_DEFECT_FILEPATH = DETECT_DIR + "/" + CSDIAG_CPCRASH_HW_DEFECTFILE;

    /**
     * Filled in Initialize, each with the .old-suffixed path first and the plain path second.
     */
    public String[] CSDIAG_CPCrashInfoPath;
    public String[] CSDIAG_CPCrashCountPath;

    /**
     * Tab-separated lines built by readCPCrashLogFile: the record date, then the File and InCa
     * values in the order their keys appear.
     */
    private List<String> CPCrash_info_Lines = new ArrayList<String>();
    public String mCrashInfo;

    /**
     * Set to FAIL by makeCPCrashLogText when one day's count reaches the limit; startDiagnosis
     * resets it to PASS before each check.
     */
    public ResultType mCrashResult = ResultType.PASS;
    private String mHwDefectResult = "PASS";

    private boolean mIsCheckedHwDefect = false;

    public final String OLD_FLAG = ".old";

    public boolean mIsExistcrashInfo = false;

    /**
     * mCrashCount is the running count for the day being scanned; mMaxCrashCount is the largest
     * value it held when a later crash of that same day was seen.
     */
    private int mCrashCount = 0;
    private int mMaxCrashCount=0;

    /**
     * Field indices into a tab-split line of CPCrash_info_Lines.
     */
    private final int CPCRASH_LOG_DATE = 0;
    private final int CPCRASH_LOG_CRASHINFO = 1;
    private int logCount;

    /**
     * Cutoff date as yyyyMMdd, one calendar month before now; only crash dates on or after it are
     * counted.
     */
    private String m_Date;

    @Override
    public void Initialize(Context context, Handler Handler)
    {
        mContext = context;

        CSDIAG_CPCrashInfoPath = new String[]{CSDIAG_CPCRASH_FILEPATH+OLD_FLAG,CSDIAG_CPCRASH_FILEPATH};
        CSDIAG_CPCrashCountPath = new String[]{CSDIAG_CPCRASH_COUNT_FILEPATH+OLD_FLAG,CSDIAG_CPCRASH_COUNT_FILEPATH};

    }
    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");

        // Korea-targeted builds report NS at once, without reading any data or resetting the
        // counters.
        String isKorea = GdPreferences.get(mContext, "TARGET_KOREA", "false");
        if (isKorea.contentEquals("true")) {
            setGdResult(ResultType.NS);
            return;
        }
        mCrashResult = ResultType.PASS;
        // An excepted diag code takes priority over wifi-only: an excepted test gives NA even on a
        // wifi-only device, and only a wifi-only device whose test is not excepted gives NS.
        if(isExceptedTest(getDiagCode())||DeviceInfoManager.mWifiOnly){
            if(DeviceInfoManager.mWifiOnly && !isExceptedTest(getDiagCode())) {
                Log.i(TAG, "mWifiOnly");
                setGdResult(ResultType.NS);
                Log.i(TAG, "[total count] ns : DeviceInfoManager.mWifiOnly");
            }else{
                Log.i(TAG, "isExceptedTest(getDiagCode())");
                setGdResult(ResultType.NA);
                Log.i(TAG, "[total count] na : Not isExceptedTest(getDiagCode()) == false && !DeviceInfoManager.mWifiOnly");
            }
        }else {
            // Zeroed here because makeCPCrashLogText only ever raises the maximum and continues
            // the running count.
            mMaxCrashCount = 0;
            mCrashCount=0;
            // The defect check runs first and on its own; its flag alone can force FAIL below.
            getResultHWdefect();
            mIsExistcrashInfo = getCPCrashInfo();
            // Crash data fails the test only when lines were parsed and some day reached the
            // limit; a latched hardware defect is enough either way.
            if ((mIsExistcrashInfo && mMaxCrashCount > 0 && (mCrashResult == ResultType.FAIL)) || mIsCheckedHwDefect) {
                try {
                    sendDiagmessageTestResult(ResultType.FAIL);
                } catch (Exception e) {
                    Log.i(TAG, "Exception");
                }
                Log.i(TAG, "[total count]  getCPCrashInfo() && mMaxCrashCount > 0");
            } else {
                try {
                    sendDiagmessageTestResult(ResultType.PASS);
                } catch (Exception e) {
                    Log.i(TAG, "Exception");
                }
            }
        }
    }
    
    private boolean isExitHWDefectFile() {

        // True when the report exists; ReadFile runs as a side effect, so mHwDefectResult is
        // filled before getResultHWdefect reads it.
        File target = new File(CSDIAG_CPCRASH_DEFECT_FILEPATH);

        if (target.exists()) {
            ReadFile(CSDIAG_CPCRASH_DEFECT_FILEPATH);
            Log.i(TAG, "modem_cs_hwdefect.txt");
            return true;
        } else {
            Log.i(TAG, "No modem_cs_hwdefect.txt");
            return false;
        }
    }

    /**
     * Scans the report line by line up to and including the first line containing DEVICE CHECK
     * END. Only lines with UPLL LOCK STATUS change the verdict: each is split on colons, and each
     * trimmed piece sets the verdict to FAIL or PASS in turn, so the last piece of the last such
     * line wins. For example "UPLL LOCK STATUS : FAIL" gives the pieces "UPLL LOCK STATUS" and
     * then "FAIL", ending at FAIL. An IOException is printed and leaves the verdict as it was.
     */
    public void ReadFile(String FileName){
        try{
        File file = new File(FileName);
        FileReader filereader = new FileReader(file);
        BufferedReader bufReader = new BufferedReader(filereader);
            String line = "";
            while((line = bufReader.readLine()) != null){
                if(line != null) {
                    if (line.contains("HW DEFECT RESULT")) {
                        Log.i(TAG, line);
                    } else if (line.contains("UPLL LOCK STATUS")) {
                        String hwdefects[] = line.split(":");
                        for (int i = 0; i < hwdefects.length; i++) {
                            hwdefects[i] = hwdefects[i].trim();

                            if(hwdefects[i].equalsIgnoreCase("FAIL")) {
                                Log.i(TAG, "hwdefects[" + i + "] = " + hwdefects[i]);
                                // The guard keeps a latched defect from being overwritten;
                                // getResultHWdefect clears the flag before reading, so on that
                                // path every piece updates the verdict.
                                if(!mIsCheckedHwDefect) {
                                    mHwDefectResult = "FAIL";
                                }
                            } else {
                                Log.i(TAG, "hwdefects[" + i + "] = " + hwdefects[i]);
                                if(!mIsCheckedHwDefect) {
                                    mHwDefectResult = "PASS";
                                }
                            }
                        }
                    }
                }
                // Checked after the line's own handling, so a marker line that also holds UPLL
                // LOCK STATUS is still parsed.
                if(line.contains("DEVICE CHECK END")) {
                    Log.i(TAG, line);
                    break;
                }
            }
            bufReader.close();
            filereader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the verdict and flag, then latches mIsCheckedHwDefect only when the file exists and
     * its verdict ends as FAIL; with no file, the device counts as having no defect.
     */
    private void getResultHWdefect() {
        mHwDefectResult="PASS";
        mIsCheckedHwDefect = false;
        if (isExitHWDefectFile()) {
            if (mHwDefectResult.equalsIgnoreCase("FAIL")) {
                Log.i(TAG, "mHwDefectResult = " + mHwDefectResult);
                mIsCheckedHwDefect = true;
            } else {
                Log.i(TAG, "mHwDefectResult = "+mHwDefectResult);
                mIsCheckedHwDefect = false;
            }
        } else {
            Log.i(TAG, "No ExistHWDefectFile");
        }
    }

    /**
     * True only when crash lines were collected and counting them did not throw; lines that all
     * fall before the cutoff still give true.
     */
    private boolean getCPCrashInfo() {
        if (!readCPCrashLogFile())
        {
            return false;
        }
        if (makeCPCrashLogText())
        {
            return true;
        } else {
            return false;
        }
    }
    private boolean readCPCrashLogFile()
    {
        try {
            logCount = 0;
            CPCrash_info_Lines.clear();

            // Non-DQA models have no data source here and return false.
            if(MainReportDatabaseManager.isDqaModel()) {
                String JaonInfo[] = null;
                List<String> items = new ArrayList<String>();

                ArrayList<String> bigDataList = MainReportDatabaseManager.getCommunicationBigData();
                if(bigDataList == null)
                {
                    return false;
                }
                String date = null;
                String type = null;
                String val = null;

                for (String item : bigDataList)
                {
                    items = new ArrayList<String>();
                    items = Arrays.asList(item.split("\t"));

                    // Records with fewer than three tab fields are skipped; any extra fields are
                    // ignored.
                    if (items.size() >= 3) {
                        date = items.get(0);
                        type = items.get(1);
                        val = items.get(2);
                    } else {
                        continue;
                    }

                    // Only records whose type contains CRSH and whose value passes valid_json
                    // become crash lines.
                    if (type.contains("CRSH") && MainReportDatabaseManager.valid_json(val)) {
                        // Strip braces and quotes, then keep the File and InCa values after the date
                        JaonInfo = val.replaceAll("\\{|\\}|\"", "").split(",");
                        String Info = date;
                        for (String split : JaonInfo)
                        {
                            if(split.contains(":")) {
                                // The limit of 2 keeps any colons inside the value intact. Because
                                // values follow the date in key order, CPCRASH_LOG_CRASHINFO later
                                // picks whichever of File or InCa came first.
                                String[] mdata = split.split(":", 2);
                                if (mdata[0].equals("File")) {
                                    Info += "\t" + mdata[1];
                                }
                                if (mdata[0].equals("InCa")) {
                                    Info += "\t" + mdata[1];
                                }
                            }
                        }
                        CPCrash_info_Lines.add(Info);
                        // logCount gates makeCPCrashLogText; it can stay 0 even when this method
                        // returns true.
                        logCount++;
                    }
                }
            } else {
                Log.e(TAG, "else MainReportDatabaseManager.isDqaModel()");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }
        return true;
    }

    private boolean makeCPCrashLogText()
    {
        try {

            // Only crashes from the last month are counted
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, -1);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH)+1;
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Calendar months are zero-based, hence the +1; the zero padding makes the yyyyMMdd
            // string compare correctly as an integer below.
            m_Date = String.format(Locale.US,"%04d%02d%02d",year,month,day);
            Log.i(TAG, "m_Date: "+m_Date);

            if(logCount > 0) {
                String date ="";
                for(int i=0; i<CPCrash_info_Lines.size(); i++) {
                    String Crash_info[] = CPCrash_info_Lines.get(i).split("\t");
                    if(Crash_info.length > 0) {
                        String crashDate = Crash_info[CPCRASH_LOG_DATE];
                        // Dates the check rejects get a 20 prefix. Underscores then become spaces,
                        // dashes are dropped and the first eight characters are kept, so a
                        // rejected date of the form yy-MM-dd_hh:mm becomes 20yyMMdd. A result that
                        // is too short or not numeric throws, and the method returns false.
                        if(!Utils.isFourDigitYear(crashDate)){
                            crashDate = "20" + crashDate;
                        }
                        crashDate = crashDate.replace("_", " ");
                        crashDate = crashDate.replace("-", "");
                        crashDate = crashDate.substring(0, 8);

                        if(Integer.valueOf(crashDate)>=Integer.valueOf(m_Date)) {
                            // Lines holding only a date blank mCrashInfo and leave the counts
                            // untouched.
                            if (CPCRASH_LOG_CRASHINFO < Crash_info.length) {
                                mCrashInfo = String.valueOf(Crash_info[CPCRASH_LOG_CRASHINFO]);
                                // Only the last seen day is remembered, so a day's crashes must be
                                // consecutive in the list for their count to build up. The first
                                // crash of a day sets the count to 0, and each later one checks
                                // the count and then increments it, so the k-th crash sees k-2.
                                // The maximum therefore trails by one, and FAIL is first set at a
                                // day's 42nd crash, when the checked count is 40.
                                if (!date.contains(crashDate)) {
                                    // A new day starts a new count
                                    mCrashCount = 0;
                                    date = crashDate;
                                } else {
                                    if (mMaxCrashCount < mCrashCount) {
                                        mMaxCrashCount = mCrashCount;
                                    }
                                    if(mCrashCount >= 40) {
                                        mCrashResult = ResultType.FAIL;
                                    }
                                    mCrashCount++;
                                }
                            } else {
                                mCrashInfo = "";
                            }
                        }
                    }
                }
            }
            else
            {
                // No crash lines gives false, so getCPCrashInfo is false and the result is PASS
                // unless a defect is latched.
                Log.i(TAG, "no CP Crash information...");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Reports mCrashCount, the running count of the last day scanned, rather than the maximum sent
     * in the CP_CRASH message; the NS and NA paths do not reset it first.
     */
    private void setGdResult(ResultType result) {
        GdResultTxt resultJson = new GdResultTxt("AG", "UpdateCpcrash_Result",
                Utils.getResultString(result));
        resultJson.addValue("CpCrashCount", mCrashCount);

        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result),
                getDiagCode(), "", resultJson));
    }

    protected void SendResult() {

        if (cpCrashInfoList != null) {
            sendDiagMessage(new GDNotiBundle("CPCRASH_TEST_RESULT")
                    .putBundleList("CPCRASH_LIST", cpCrashInfoList));
        }
    }

    List<GDBundle> cpCrashInfoList = new ArrayList<GDBundle>();

    /**
     * Sends the defect verdict and the maximum daily count as two separate messages, on PASS as
     * well as FAIL, before recording the result.
     */
    private void sendDiagmessageTestResult(ResultType result) {

        sendDiagMessage(new GDNotiBundle("HW_DEFECT_RESULT")
                .putString("HW_DEFECT", mHwDefectResult));

        sendDiagMessage(new GDNotiBundle("CP_CRASH")
                .putString("CP_CRASH_COUNT", Integer.toString(mMaxCrashCount) ));

        Log.i(TAG, "mMaxCrashCount : " + mMaxCrashCount);

        setGdResult(result);
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // Any exception raised during the check is recorded as NA.
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle gdData, int stage) {
        setGdResult(result);
    }

}
