/*
 * Runs an automatic check for network attach rejections recorded on the device. startDiagnosis
 * first handles the test-SIM, excluded and Wi-Fi-only cases, then calls getAttachFailInfo. That
 * calls readAttachFailLogFile, which turns matching communication big-data records into tab-joined
 * lines in AttachFail_info_Lines, and then makeAttachLogText, which parses those lines back into
 * GDBundle entries in attachFailInfoList. The two steps share that list and logCount, so the
 * reader must run first. The result is CHECK when entries remain, PASS when records were read but
 * all were filtered out, and NA when nothing usable was read.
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

@DiagnosticsUnitAnno(DiagCode = "AG5", DiagType = DiagType.AUTO)
public class MobileDoctor_Auto_AttachFail extends MobileDoctorBase {
    public static String[] CSDIAG_AttachFailPath;
    private static final String TAG = MobileDoctor_Auto_AttachFail.class.getSimpleName();
    private String log;
    /**
     * Number of lines the reader appended to AttachFail_info_Lines; makeAttachLogText treats zero
     * as no information and returns false, which ends in NA rather than PASS.
     */
    private int logCount;
    /**
     * Cutoff in yyyyMMdd form, set by makeAttachLogText to one month before the current time.
     */
    private String m_Date;
    private final String DETECT_DIR = "/data/log/err";
    private final String ATTACHFAIL_FAILNAME = "csdiag_mmrj_Info.dat";
    private final String ATTACHFAIL_FILEPATH = "/data/log/err/csdiag_mmrj_Info.dat";
    /**
     * These are the field positions within one tab-separated entry built by readAttachFailLogFile.
     */
    private final int ATTACHFAIL_LOG_DATE = 0;
    private final int ATTACHFAIL_LOG_HPLMN = 1;
    private final int ATTACHFAIL_LOG_SPLMN = 2;
    private final int ATTACHFAIL_LOG_ACT = 3;
    private final int ATTACHFAIL_LOG_PROC = 4;
    private final int ATTACHFAIL_LOG_REJCAUSE = 5;
    private final int ATTACHFAIL_LOG_TAC = 6;
    private final int ATTACHFAIL_LOG_LAC = 7;
    private final int ATTACHFAIL_LOG_RAC = 8;
    private final int ATTACHFAIL_LOG_CELL_ID = 9;
    public final String OLD_FLAG = ".old";
    String mAttachFailLogInfoList = "";
    /**
     * Tab-joined entries produced by readAttachFailLogFile, each starting with the record
     * timestamp; cleared at the start of every read that passes the model check.
     */
    private final List<String> AttachFail_info_Lines = new ArrayList();
    public String mTotalResult = "";
    /**
     * Parsed entries that passed the date and content filters; its size decides between PASS and
     * CHECK, and it is the payload SendResult sends to the host.
     */
    List<GDBundle> attachFailInfoList = new ArrayList();

    @Override
    public void Initialize(Context context, Handler handler) {
        this.mContext = context;
        // Refills the static path array on every Initialize and clears the result strings so
        // nothing carries over from a previous run.
        CSDIAG_AttachFailPath = new String[]{"/data/log/err/csdiag_mmrj_Info.dat.old", "/data/log/err/csdiag_mmrj_Info.dat"};
        this.mAttachFailLogInfoList = "";
        this.mTotalResult = "";
    }

    @Override
    public void startDiagnosis(GDBundle param) {
        String str = TAG;
        Log.i(str, "startDiagnosis");
        // A test SIM only matters when the Korea target preference is exactly "true"; then a
        // TEST_SIM notice goes to the host and the result is NS without reading any records.
        if (GdCpManager.mIsTestSimCard && GdPreferences.get(this.mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            Log.i(str, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            sendDiagMessage(new GDNotiBundle("TEST_SIM").putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
            setGdResult(Defines.ResultType.NS);
        } else if (isExceptedTest(getDiagCode()) || DeviceInfoManager.mWifiOnly) {
            // Reached when the test is excluded or the device is Wi-Fi only; exclusion always
            // gives NA, and only a Wi-Fi-only device that is not excluded gets NS, e.g.
            // excluded=false, wifiOnly=true makes this condition false and falls to the NS branch
            // below.
            if (!DeviceInfoManager.mWifiOnly || isExceptedTest(getDiagCode())) {
                Log.i(str, "not available");
                setGdResult(Defines.ResultType.NA);
                return;
            }
            Log.i(str, "not support");
            setGdResult(Defines.ResultType.NS);
        } else {
            // Cleared before gathering so bundles from an earlier run cannot inflate the count.
            this.attachFailInfoList.clear();
            boolean isAvaiableAttach = getAttachFailInfo();
            // PASS needs records to have been read, with every entry then dropped by the date,
            // home-network or reject-cause filters; a read failure, an exception or zero matching
            // records makes getAttachFailInfo false instead.
            if (isAvaiableAttach && this.attachFailInfoList.size() <= 0) {
                sendDiagMessageResult(Defines.ResultType.PASS);
                Log.i(str, "[total count] pass");
            } else if (!isAvaiableAttach || this.attachFailInfoList.size() <= 0) {
                Log.i(str, "else not available");
                setGdResult(Defines.ResultType.NA);
            } else {
                sendDiagMessageResult(Defines.ResultType.CHECK);
                Log.i(str, "[total count] fail");
            }
        }
    }

    /**
     * Sends the bundle list before recording the result; with an empty list, as on PASS, only the
     * result is recorded.
     */
    public void sendDiagMessageResult(Defines.ResultType result) {
        SendResult();
        setGdResult(result);
    }

    protected void SendResult() {
        if (this.attachFailInfoList.size() > 0) {
            sendDiagMessage(new GDNotiBundle("ATTACH_FAIL_TEST_RESULT").putBundleList("ATTACH_FAIL_LIST", this.attachFailInfoList));
        }
    }

    /**
     * Runs the reader and then the parser in that order, since the parser consumes the lines and
     * logCount the reader leaves behind; false from either step means the data is unavailable.
     */
    private boolean getAttachFailInfo() {
        if (!readAttachFailLogFile()) {
            return false;
        }
        if (!makeAttachLogText(this.log)) {
            return false;
        }
        return true;
    }

    /**
     * Collects big-data records whose key contains MMRJ and whose value is valid JSON, building
     * one line per record from the timestamp followed by tab-separated string values. Returns
     * false for non-DQA models, a null data list or any exception, and true otherwise even when no
     * record matched, leaving logCount at zero.
     */
    private boolean readAttachFailLogFile() {
        try {
            // Reset before the model check so an early return never leaves a count from an earlier
            // run.
            this.logCount = 0;
            if (!MainReportDatabaseManager.isDqaModel()) {
                return false;
            }
            Log.i(TAG, "readAttachFailLogFile 2 : ");
            this.AttachFail_info_Lines.clear();
            ArrayList<String> bigDatas = MainReportDatabaseManager.getCommunicationBigData();
            if (bigDatas == null) {
                return false;
            }
            Iterator<String> it = bigDatas.iterator();
            // Timestamp and key carry over to lines with fewer than three fields
            String mTimeStamp = null;
            String mKey = null;
            while (it.hasNext()) {
                String mValue = it.next();
                // A record normally reads timestamp, key and JSON value separated by tabs; fields
                // beyond the third are ignored.
                String[] bigDataList = mValue.split("\t");
                if (3 <= bigDataList.length) {
                    mTimeStamp = bigDataList[0];
                    mKey = bigDataList[1];
                    mValue = bigDataList[2];
                }
                // Before any three-field line has been seen, mKey is still null and the line is
                // skipped.
                if (mKey != null && mKey.contains("MMRJ") && MainReportDatabaseManager.valid_json(mValue)) {
                    JSONObject jsonObject = new JSONObject(mValue);
                    // Values are appended in the order the JSON object yields its keys, and only
                    // String values are taken, so a numeric or nested value is dropped and every
                    // later field shifts down one position.
                    Iterator<String> key_name = jsonObject.keys();
                    String log_info = mTimeStamp;
                    while (key_name.hasNext()) {
                        String mPref_key = key_name.next();
                        // Each pattern is tested independently, so a key that contains two of the
                        // patterns is appended once for each.
                        if (mPref_key.contains("HPLM")) {
                            Object info = jsonObject.get(mPref_key);
                            if (info instanceof String) {
                                log_info = log_info + "\t" + info;
                            }
                        }
                        if (mPref_key.contains("PLMN")) {
                            Object info2 = jsonObject.get(mPref_key);
                            if (info2 instanceof String) {
                                log_info = log_info + "\t" + info2;
                            }
                        }
                        if (mPref_key.contains("SERV")) {
                            Object info3 = jsonObject.get(mPref_key);
                            if (info3 instanceof String) {
                                log_info = log_info + "\t" + info3;
                            }
                        }
                        if (mPref_key.contains("ACT_")) {
                            Object info4 = jsonObject.get(mPref_key);
                            if (info4 instanceof String) {
                                log_info = log_info + "\t" + info4;
                            }
                        }
                        if (mPref_key.contains("ATC_")) {
                            Object info5 = jsonObject.get(mPref_key);
                            if (info5 instanceof String) {
                                log_info = log_info + "\t" + info5;
                            }
                        }
                        if (mPref_key.contains("PROC")) {
                            Object info6 = jsonObject.get(mPref_key);
                            if (info6 instanceof String) {
                                log_info = log_info + "\t" + info6;
                            }
                        }
                        if (mPref_key.contains("RJCU")) {
                            Object info7 = jsonObject.get(mPref_key);
                            if (info7 instanceof String) {
                                log_info = log_info + "\t" + info7;
                            }
                        }
                        if (mPref_key.contains("TAC_")) {
                            Object info8 = jsonObject.get(mPref_key);
                            if (info8 instanceof String) {
                                log_info = log_info + "\t" + info8;
                            }
                        }
                        if (mPref_key.contains("LAC_")) {
                            Object info9 = jsonObject.get(mPref_key);
                            if (info9 instanceof String) {
                                log_info = log_info + "\t" + info9;
                            }
                        }
                        if (mPref_key.contains("RAC_")) {
                            Object info10 = jsonObject.get(mPref_key);
                            if (info10 instanceof String) {
                                log_info = log_info + "\t" + info10;
                            }
                        }
                    }
                    // The line always starts with the timestamp, so even a record with no matching
                    // keys yields a one-field entry and counts toward logCount.
                    this.AttachFail_info_Lines.add(log_info);
                    Log.i(TAG, "Info_bigdata 2 : " + log_info);
                    this.logCount++;
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Turns each stored line back into fields, keeps those dated on or after the cutoff, skips
     * those whose home-network field contains 00101 or whose reject cause is exactly 0, and stores
     * the rest as ATTACH_FAIL_INFO bundles. Returns false when no lines were read or on any
     * exception, which startDiagnosis reports as NA.
     */
    private boolean makeAttachLogText(String result_log) {
        try {
            // Only entries from the last month are reported
            Calendar cal = Calendar.getInstance();
            // If the previous month lacks the current day, the day is clamped to that month's last
            // day.
            cal.add(Calendar.MONTH, -1);
            // Cleared again here so a repeated call within one run starts from an empty list.
            this.attachFailInfoList.clear();
            // Formats as yyyyMMdd from YEAR, MONTH and DAY_OF_MONTH; MONTH is zero-based, hence the
            // +1. As an eight-digit number, it compares in date order with the entry dates below.
            this.m_Date = String.format(Locale.US, "%04d%02d%02d", Integer.valueOf(cal.get(Calendar.YEAR)), Integer.valueOf(cal.get(Calendar.MONTH) + 1), Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            Log.i(TAG, "m_Date: " + this.m_Date);
            if (this.logCount > 0) {
                for (int i = 0; i < this.AttachFail_info_Lines.size(); i++) {
                    String String_date = "no data";
                    String mTimeStamp = "no data";
                    // split always yields at least one element, so the timestamp branch below
                    // always runs; trailing empty fields are dropped, which lowers mValueCount.
                    String[] mmrjInfo = this.AttachFail_info_Lines.get(i).split("\t");
                    int mValueCount = mmrjInfo.length;
                    if (mValueCount > 0) {
                        mTimeStamp = mmrjInfo[ATTACHFAIL_LOG_DATE];
                        Log.i(TAG, "timestamp1 : " + mTimeStamp);
                        // A stamp shaped like yyyy-MM-dd_HH:mm:ss becomes yyyyMMdd HH:mm:ss and
                        // then its first eight characters, yyyyMMdd; a stamp shorter than eight
                        // characters after this throws, and the catch below makes the whole call
                        // return false.
                        String mTimeStamp1 = mTimeStamp.replace("_", " ");
                        String mTimeStamp2 = mTimeStamp1.replace("-", "");
                        String mTimeStamp3 = mTimeStamp2.substring(0, 8);
                        Log.i(TAG, "LogDate: " + mTimeStamp3);
                        String_date = mTimeStamp3;
                    }
                    // Both sides are eight-digit numbers, so numeric order equals date order; a
                    // non-numeric prefix throws NumberFormatException and also ends in false.
                    if (Integer.parseInt(String_date) >= Integer.parseInt(this.m_Date)) {
                        // Missing fields default to "no data", except TAC and PROCEDURE, which
                        // stay null when absent.
                        String HPLMN = "no data";
                        String SPLMN = "no data";
                        String ACT = "no data";
                        String REJ_CAUSE = "no data";
                        String TAC = null;
                        String LAC = "no data";
                        String RAC = "no data";
                        String PROCEDURE = null;
                        String CellID = "no data";
                        // Each index test guards against shorter lines; a line of n fields fills
                        // only the positions below n.
                        if (ATTACHFAIL_LOG_HPLMN < mValueCount) {
                            HPLMN = String.valueOf(mmrjInfo[ATTACHFAIL_LOG_HPLMN]);
                            // An entry whose home-network field contains 00101 is left out
                            // entirely and adds no bundle.
                            if (HPLMN.contains("00101")) {
                                continue;
                            }
                        }
                        if (ATTACHFAIL_LOG_SPLMN < mValueCount) {
                            SPLMN = String.valueOf(mmrjInfo[ATTACHFAIL_LOG_SPLMN]);
                        }
                        if (ATTACHFAIL_LOG_ACT < mValueCount) {
                            ACT = String.valueOf(mmrjInfo[ATTACHFAIL_LOG_ACT]);
                        }
                        if (ATTACHFAIL_LOG_PROC < mValueCount) {
                            PROCEDURE = String.valueOf(mmrjInfo[ATTACHFAIL_LOG_PROC]);
                        }
                        if (ATTACHFAIL_LOG_REJCAUSE < mValueCount) {
                            REJ_CAUSE = String.valueOf(mmrjInfo[ATTACHFAIL_LOG_REJCAUSE]);
                            // Only a reject cause of exactly "0" is left out; a line without this
                            // field is still kept.
                            if (REJ_CAUSE.equals("0")) {
                                continue;
                            }
                        }
                        if (ATTACHFAIL_LOG_TAC < mValueCount) {
                            TAC = String.valueOf(mmrjInfo[ATTACHFAIL_LOG_TAC]);
                        }
                        if (ATTACHFAIL_LOG_LAC < mValueCount) {
                            LAC = String.valueOf(mmrjInfo[ATTACHFAIL_LOG_LAC]);
                        }
                        if (ATTACHFAIL_LOG_RAC < mValueCount) {
                            RAC = String.valueOf(mmrjInfo[ATTACHFAIL_LOG_RAC]);
                        }
                        if (ATTACHFAIL_LOG_CELL_ID < mValueCount) {
                            CellID = String.valueOf(mmrjInfo[ATTACHFAIL_LOG_CELL_ID]);
                        }
                        GDBundle mBundle = new GDBundle("ATTACH_FAIL_INFO");
                        // DATE carries the full original timestamp, not the trimmed yyyyMMdd used
                        // for filtering.
                        mBundle.putString("DATE", mTimeStamp);
                        mBundle.putString("HPLMN", HPLMN);
                        mBundle.putString("SPLMN", SPLMN);
                        mBundle.putString("ACT", ACT);
                        mBundle.putString("PROCEDURE", PROCEDURE);
                        mBundle.putString("REJCAUSE", REJ_CAUSE);
                        mBundle.putString("TAC", TAC);
                        mBundle.putString("LAC", LAC);
                        mBundle.putString("RAC", RAC);
                        mBundle.putString("CELLID", CellID);
                        this.attachFailInfoList.add(mBundle);
                    }
                }
                // True even when every line was filtered out, which startDiagnosis turns into
                // PASS.
                return true;
            } else {
                Log.i(TAG, "No Information");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }
    }

    private void setGdResult(Defines.ResultType result) {
        // The result text is tagged AG under the key UpdateAttachFail_Result and carries no extra
        // values.
        GdResultTxt resultTxt = new GdResultTxt("AG", "UpdateAttachFail_Result", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(this.mContext, Utils.getResultString(result), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle msg) {
        Log.i(TAG, "handleGdException()");
        // Any exception reported through the base class is recorded as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle msg, int data) {
        // Message and data are ignored; only the result type is recorded.
        setGdResult(result);
    }
}
