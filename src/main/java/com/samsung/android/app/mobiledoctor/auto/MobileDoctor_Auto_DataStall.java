/*
 * Counts mobile data stall events from the past month and reports them. On DQA models,
 * readDataStallLogFile fetches communication big-data rows from MainReportDatabaseManager, keeps
 * DSTA rows with valid JSON, and rewrites each one as a tab-separated line holding a timestamp, an
 * NRCN value and an SCNT value. makeDataStallLogText keeps the lines dated no earlier than one
 * month ago, adding a summary record and a GDBundle for each and counting them in mTotalDataStall.
 * startDiagnosis maps that count to CHECK, PASS or NA, and SendResult sends the bundles.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdCpManager;
import com.samsung.android.app.mobiledoctor.GdPreferences;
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

@DiagnosticsUnitAnno(DiagCode = "AGA", DiagType = DiagType.AUTO)
public class MobileDoctor_Auto_DataStall extends MobileDoctorBase {

    private static final String TAG = MobileDoctor_Auto_DataStall.class.getSimpleName();
    /**
     * Static, so every instance shares it. getDataStallInfo zeroes it before each read, and
     * makeDataStallLogText adds one for each counted line.
     */
    public static int mTotalDataStall;
    public String mTotalResult = "";
    private String log;
    /**
     * Number of DSTA rows turned into lines. makeDataStallLogText treats zero as no data and
     * writes 0 as the record list.
     */
    private int logCount;
    /**
     * Lines built by readDataStallLogFile in the form timestamp, tab, NRCN value, tab, SCNT value;
     * makeDataStallLogText parses them.
     */
    private final List<String> DataStall_info_Lines = new ArrayList<>();
    public String[] CSDIAG_DataStallInfoPath;
    public final String OLD_FLAG = ".old";
    /**
     * Concatenated DataStall&&timestamp&&recovery|| records, or 0 when no rows were read.
     * startDiagnosis prefixes it with check|| or pass||.
     */
    String mDataStallInfoList = "";
    List<GDBundle> mDataStallList = new ArrayList<>();
    /**
     * Holds the recovery value of one line while its record and bundle are built.
     */
    public static class DataStallInfo {
        private String RecoveryAction;
    }

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        mTotalResult = "";
        mDataStallInfoList = "";
        CSDIAG_DataStallInfoPath = new String[]{"/data/log/err/csdiag_datastall_info.dat" + OLD_FLAG, "/data/log/err/csdiag_datastall_info.dat"};
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        // A test SIM on a Korea target returns right after reporting NS, so SendResult is not
        // called on this path.
        if (GdCpManager.mIsTestSimCard && GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            sendDiagMessage(new GDNotiBundle("TEST_SIM")
                    .putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
            setGdResult(Defines.ResultType.NS); // test sim 상태에서는 NS(NotSupported) Item 이므로
            return;
        }

        boolean result;
        // An excepted code gives NA even on a Wi-Fi-only device, and a Wi-Fi-only device that is
        // not excepted gives NS.
        if (isExceptedTest(getDiagCode()) || DeviceInfoManager.mWifiOnly) {
            if (isExceptedTest(getDiagCode())) {
                Log.i(TAG, "not support");
                setGdResult(Defines.ResultType.NA);
                Log.i(TAG, "[total count] na");
            } else if (DeviceInfoManager.mWifiOnly && !isExceptedTest(getDiagCode())) {
                Log.i(TAG, "not support");
                setGdResult(Defines.ResultType.NS);
                Log.i(TAG, "[total count] ns");
            } else {
                Log.i(TAG, "not support");
                setGdResult(Defines.ResultType.NA);
                Log.i(TAG, "[total count] na");
            }
        } else {
            mDataStallInfoList = "";

            // A false result gives NA: a non-DQA model, a null row list, or a parse exception all
            // return false. When at least one stall is counted, mTotalResult starts with check||,
            // so the contains test selects CHECK. Zero counted stalls give PASS.
            result = getDataStallInfo();
            if (result && mTotalDataStall > 0) {
                mTotalResult = "check||" + mDataStallInfoList;

                if (mTotalResult.contains("fail") || mTotalResult.contains("check")) {
                    setGdResult(Defines.ResultType.CHECK);
                    Log.i(TAG, "[total count] fail");
                }else {
                    setGdResult(Defines.ResultType.PASS);
                    Log.i(TAG, "[total count] pass mTotalDataStall > 0");
                }
            } else if (result && mTotalDataStall == 0) {
                mTotalResult = "pass||" + mDataStallInfoList;
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "[total count] pass");
            } else {
                Log.i(TAG, "not support");
                setGdResult(Defines.ResultType.NA);
                Log.i(TAG, "[total count] na");
            }
        }

        // Runs on every path except the test-SIM return. mDataStallList is only cleared inside
        // makeDataStallLogText, so on the NA and NS paths it still holds whatever that method last
        // left.
        SendResult();
    }

    private boolean getDataStallInfo() {
        try {
            mTotalDataStall = 0;
            // Waits 1.5 seconds before reading. An interrupt only shortens the wait, and the read
            // still happens.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (!readDataStallLogFile()) {
            Log.i(TAG, "!readDataStallLogFile()");
            return false;
        }
        return makeDataStallLogText(log);
    }

    private boolean readDataStallLogFile() {
        try {
            logCount = 0;
            DataStall_info_Lines.clear();

            // Only DQA models have a source here; other models return false and end up NA.
            if (MainReportDatabaseManager.isDqaModel()){
                String current = null;
                String type = null;
                ArrayList<String> resultlist = MainReportDatabaseManager.getCommunicationBigData();

                // A null list fails the read, while an empty list succeeds with logCount 0.
                if (resultlist == null)
                    return false;
                String[] parsableString;

                // each row: timestamp \t type \t json payload
                for(String result:resultlist){
                    // A row with fewer than three fields keeps the timestamp and type of the
                    // previous row and uses the whole row as its payload.
                    parsableString = result.split("\t");
                    if(parsableString.length >=3) {
                        current = parsableString[0];
                        type = parsableString[1];
                        result = parsableString[2];
                    }
                    if(type != null && type.contains("DSTA")){
                        String timeText = current + "\t" ;
                        // Slot 0 holds the timestamp. Slots 1 and 3 take the NRCN and SCNT values
                        // and default to 0 when a key is absent; slot 2 becomes the tab between
                        // them.
                        String[] rowResult = new String[]{"0", "0", "0", "0"};

                        rowResult[0] = timeText;

                        if(MainReportDatabaseManager.valid_json(result)){
                            // Braces and double quotes are stripped and the text is split on
                            // commas, so nested objects flatten into extra pairs. Each pair is cut
                            // at its first colon only, so a value can keep later colons. For
                            // example, {"NRCN":"2","SCNT":"5"} becomes NRCN:2,SCNT:5, which gives
                            // NRCN 2 and SCNT 5.
                            String cleanJson = result.replaceAll("\\{|\\}|\"", "");
                            String[] breakinComma = cleanJson.split(",");
                            for(String s:breakinComma){
                                if(s.contains(":")){
                                    String[] innerelement = s.split(":",2);
                                    if(innerelement[0].equals("NRCN"))
                                        rowResult[1]=innerelement[1];
                                    if(innerelement[0].equals("SCNT"))
                                        rowResult[3]= innerelement[1];

                                }
                            }

                            // Appends slots 1 to 3 after the timestamp and tab, so the example
                            // above yields timestamp, tab, 2, tab, 5.
                            for (int j = 1; j < rowResult.length; j = j + 1) {
                                if (j % 2 == 0) {
                                    rowResult[j] = "\t";
                                } else {
                                    if (rowResult[j] == null)
                                        rowResult[j] = "0";
                                    if (rowResult[j].equals("0"))
                                        rowResult[j] = "0";
                                }
                                timeText += rowResult[j];
                            }

                            // Rows whose payload is not valid JSON are skipped and not counted.
                            DataStall_info_Lines.add(timeText);
                            logCount++;
                        }

                    }


                }
                return true;

            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }

    }

    private boolean makeDataStallLogText(String DataStall_info) {
        try {
            mDataStallList.clear();
            // The cutoff is the same day one month earlier, formatted as yyyyMMdd. Calendar clamps
            // the day when the earlier month is shorter, so a 31st following a 30-day month
            // becomes the 30th.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -1);

            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            String m_Date = String.format(Locale.US, "%04d%02d%02d", year, month, day);
            String LogDate = "";

            Log.i(TAG, "m_Date: " + m_Date);

            if (logCount > 0) {

                for (int i = 0; i < DataStall_info_Lines.size(); i++) {
                    DataStallInfo mData_DataStallInfo = new DataStallInfo();
                    // Field 0 is the timestamp, field 1 is the recovery value taken from NRCN, and
                    // field 2 is the SCNT value, which is not used here.
                    String[] arr = DataStall_info_Lines.get(i).split("\t");

                    int arrlen = arr.length;
                    if (0 < arrlen) {
                        String currentTimestamp = arr[0];
                        String fullTimestamp = currentTimestamp;

                        // A timestamp without a four-digit year gets 20 prepended, but only for
                        // the date comparison; the record and bundle keep the original text.
                        if (Utils.isFourDigitYear(currentTimestamp)) {

                            Log.i(TAG, "timestamp1 : " + currentTimestamp);

                        } else {
                            Log.i(TAG, "timestamp2 : " + currentTimestamp);
                            fullTimestamp = "20" + currentTimestamp;
                        }

                        // Dashes are removed and the first eight characters are read as yyyyMMdd,
                        // so 20yy-MM-dd_hh... becomes 20yyMMdd. If fewer than eight characters
                        // remain, or they are not digits, the code throws and the method returns
                        // false. Records, bundles and counts already built are kept.
                        LogDate = fullTimestamp.replace("_", " ").replace("-", "").substring(0, 8);
                        Log.i(TAG, "LogDate: " + LogDate);

                        // Comparing yyyyMMdd values as integers orders dates correctly, so lines
                        // dated on or after the cutoff day are counted.
                        if (Integer.parseInt(LogDate) >= Integer.parseInt(m_Date)) {

                            if (1 < arrlen) {
                                mData_DataStallInfo.RecoveryAction = String.valueOf(arr[1]);
                            } else {
                                mData_DataStallInfo.RecoveryAction = "";
                            }

                            log = "View Data Stall logs";

                            // Each counted line appends "DataStall&&timestamp&&recovery||", using
                            // the timestamp as stored, before any "20" prefix.
                            mDataStallInfoList += "DataStall&&" + currentTimestamp + "&&" + mData_DataStallInfo.RecoveryAction + "||";

                            GDBundle mDataStallInfo = new GDBundle("DATA_STALL_INFO");
                            mDataStallInfo.putString("DATE", currentTimestamp);
                            mDataStallInfo.putString("RECOVERY", mData_DataStallInfo.RecoveryAction);
                            mDataStallList.add(mDataStallInfo);

                            mTotalDataStall++;
                        }
                    }
                }
            } else {
                // With no rows at all, the record list becomes 0 and startDiagnosis reports
                // pass||0. If every row is older than the cutoff, the list stays empty and the
                // report is pass||.
                log = "no Data Stall information...";
                mDataStallInfoList = "0";
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }
    }

    protected void SendResult() {

        sendDiagMessage(new GDNotiBundle("DATASTALL_TEST_RESULT")
                .putBundleList("DATASTALL_LIST", mDataStallList));
        Log.i(TAG, "mDataStallList.size() : " + mDataStallList.size());
    }
    private void setGdResult(Defines.ResultType resultType) {
        // The result text uses group AG and key UpdateDataStall_Result with the string form of the
        // result type.
        GdResultTxt mGdResultTxt = new GdResultTxt("AG", "UpdateDataStall_Result", Utils.getResultString(resultType));
        setResult(
                resultType,
                new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", mGdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Any framework exception is reported as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int retryState) {
        // The bundle and retry state are ignored; only the result type is reported.
        this.setGdResult(resultType);
    }
}
