/*
 * Gathers a phone's call history, modem drop and call-fail records and blocked numbers, sorts each
 * drop into a cause category, and turns the counts into a call success rate, a letter grade and a
 * pass, check or na result, all sent on as diagnostic messages. Initialize must run before
 * startDiagnosis, which drives every reader in a fixed order and then reports. The readers share
 * state through instance fields rather than return values: the drop counters, mTotalCallLog, the
 * weekly maps and the mCallLogInfoList text that grows record by record. The bundle lists they
 * fill are sent together at the end by SendResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.BlockedNumberContract;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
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
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.GdSystemProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MobileDoctor_Auto_CallDrop extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_CallDrop";

    private final String DETECT_DIR = "/data/log";
    private final String DETECT_NEWCALLFAIL_DIR = "/data/log/err";

    /**
     * Initialize fills this with the rotated call-fail path (the current path plus OLD_FLAG) first
     * and the current call-fail path second. Being static, it is shared by every instance, and
     * each Initialize call replaces it.
     */
    public static String[] CSDIAG_CallFailInfoPath;

    /**
     * Bundles of classified call-fail records. makeCallFailLogText clears and refills this list,
     * and SendResult sends it under CALL_FAIL_LIST.
     */
    List<GDBundle> callFailInfoList = new ArrayList<>();
    /**
     * One bundle per call-history row that passes the open-date filter. getCallLogSummary_Aloha
     * clears and refills this list, and SendResult sends it under CALL_DETAIL_INFO_LIST.
     */
    List<GDBundle> callDetailInfo = new ArrayList<>();
    /**
     * Masked blocked numbers. getBlockedNumbers clears this list and adds one bundle for each row
     * it reads successfully.
     */
    List<GDBundle> blockedCallInfo = new ArrayList<>();

    private TelephonyManager mTelephonyManager;

    /**
     * Read from ro.csc.country_code in Initialize. When it equals KOREA, call-fail records and
     * call-history rows dated before the service open date are left out of the counts. It is
     * compared with equals, so it must be set before startDiagnosis runs.
     */
    private String mCountryCode;
    /**
     * Service open date as returned by getServiceOpenDate. makeCallFailLogText parses it as
     * yyyyMMdd; any other form leaves that method's cutoff at the current time.
     */
    private String mOpenDate;
    /**
     * Set by getCallLogSummary to the yyyy.MM.dd HH:mm:ss time of the last row it read.
     * makeCallDropLogText counts only drop-log lines at or after this time, and returns false at
     * once when it is null.
     */
    private String mCallDate;
    public String CALL_LOG_PATH;
    public String MYPATH;
    /**
     * Status text such as 'View call drop logs' or 'No call drop information...'. The two
     * make...LogText methods take a parameter with the same name but write this field through
     * this.log.
     */
    private String log;
    /**
     * Number of CEND rows seen by readCallFailLogFile, which resets it at its start.
     * getCallLogResult adds it to the call total when categorized drops outnumber the logged
     * calls.
     */
    private int cEndlogCount;

    /**
     * The seven yyyyMMdd day strings from six days ago up to today, rebuilt by
     * initWeeklyCallSummary. They fix both the keys of the weekly maps and the order in which
     * getWeeklyCallLog prints them.
     */
    private List<String> mWeekDate = new ArrayList<>();
    /**
     * Dialed calls per day here and received calls per day in the next map, both keyed by the
     * strings in mWeekDate.
     */
    private Map<String, Integer> weeklyCallSummary;
    private Map<String, Integer> weeklyReceiveSummary;

    /**
     * Tab-joined DROP records built by readCallFailLogFile, which clears the list at its start;
     * makeCallFailLogText splits them back into fields.
     */
    private final List<String> CallFail_info_Lines = new ArrayList();
    /**
     * Suffix of the rotated call-fail file; Initialize lists the rotated path before the current
     * one.
     */
    public final String OLD_FLAG = ".old";
    public final Uri CONTENT_URI = CallLog.Calls.CONTENT_URI;
    /**
     * Provider URI queried on API 26 and later in place of CallLog.Calls.CONTENT_URI, for the
     * queries that ask for the logtype and end-type columns.
     */
    public final Uri CONTENT_URI_OREO = Uri.parse("content://logs/call");

    public final String NUMBER = "number";
    public final String DATE = "date";
    public final String DURATION = "duration";
    public final String TYPE = "type";
    public final String LOG_TYPE = "logtype";
    public final String SEC_END_TYPE = "sec_end_type";
    public final String END_CALL_THIRDAPP_NAME = "sec_3rd_end_call";
    /**
     * logtype values accepted by getSelection; getCallLogSummary_Aloha uses the same three to
     * split counts into voice, video and VoLTE voice groups.
     */
    public final int LOG_TYPE_CALL = 100;
    public final int LOG_TYPE_VIDEO = 500;
    public final int LOG_TYPE_VOLTE_VOICE = 1000;
    public final String DEFAULT_SORT_ORDER = "date DESC";
    public final SimpleDateFormat YMDHMSFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Plain-text drop log read by readCallDropLogFile, one comma-separated record per line.
     */
    private final String CALLDROP_FILENAME = "CallDropInfoLog.txt";
    private final String CALLDROP_FILEPATH = "/data/log/CallDropInfoLog.txt";

    /**
     * Call-fail file; its rotated copy is one of the files getServiceOpenDate may read on some
     * models.
     */
    private final String CALLFAIL_FILENAME = "csdiag_callfail_info.dat";
    private final String CALLFAIL_FILEPATH = "/data/log/err/csdiag_callfail_info.dat";

    /**
     * Capacity of eachCallDrop_Info; readCallDropLogFile stops storing lines once it holds this
     * many. The CALLDROP_LOG_ constants below are comma-split positions within each stored line.
     */
    private final int MAX_SAVE_COUNT = 40;
    private final int CALLDROP_LOG_DATE = 0;
    private final int CALLDROP_LOG_MAINCAUSE = 1;
    private final int CALLDROP_LOG_CAUSECODE = 2;
    private final int CALLDROP_LOG_PSC = 3;
    private final int CALLDROP_LOG_RSCP = 4;
    private final int CALLDROP_LOG_ECIO = 5;
    private final int CALLDROP_LOG_TX = 6;
    private final int CALLDROP_LOG_SIR = 7;
    private final int CALLDROP_LOG_MULTILAB = 8;
    private final int CALLDROP_LOG_ULCH = 9;
    private final int CALLDROP_LOG_DLCH = 10;
    private final int CALLDROP_LOG_CS_PS = 11;

    /**
     * Number of filled slots in eachCallDrop_Info. readCallDropLogFile resets it before reading;
     * readCallFailLogFile also adds one per DROP record without resetting it.
     */
    private int dRoplogCount;

    /**
     * Raw drop-log lines, filled from index 0 by readCallDropLogFile; only the first dRoplogCount
     * entries are read by makeCallDropLogText.
     */
    private final String[] eachCallDrop_Info = new String[MAX_SAVE_COUNT];
    /**
     * Call-type codes as stored in the call log's type column. getCallLogSummary_Aloha compares
     * them as strings against the cursor value, so a null type matches none of them.
     */
    public final String MESSAGE_TYPE_RECEIVED = "1";
    public final String MESSAGE_TYPE_DIALED = "2";
    public final String MESSAGE_TYPE_MISSED = "3";
    public final String MESSAGE_TYPE_VOICEMAIL = "4";
    public final String MESSAGE_TYPE_REJECTED = "5";
    public final String MESSAGE_TYPE_REFUSEDLIST = "6";
    /**
     * Accumulated report records, each ending in '||' with '&&' between its fields: one 'log'
     * record from getCallLogSummary, then 'drop' or 'callfail' records for categorized drops.
     * getCallLogResult appends the whole string as the last part of mTotalResult.
     */
    String mCallLogInfoList = "";
    /**
     * mTotalCallLog is the number of call-log rows read, at most 500. The m...Drop fields count
     * records by TypeName category, while mTotalCallDrop counts every record that passed the date
     * filter, whatever its category.
     */
    public int mTotalCallLog = 0;
    public int mTotalCallDrop = 0;
    public int mNetworkDrop = 0;
    public int mEnviromentDrop = 0;
    public int mDeviceDrop = 0;
    public int mUsimDrop = 0;
    public int mUnknownDrop = 0;
    public int mCallConFail = 0;
    public int mNormalCallDrop = 0;
    /**
     * Set by getCallLogResult: either 'na' alone, or result, grade, rate, call total and six drop
     * counts joined by '||', followed by mCallLogInfoList.
     */
    public String mTotalResult = "";

    /**
     * Slot indexes into the 86-entry items array of readCallFailLogFile. Values sit in odd slots
     * and even slots become tab separators, so the value in slot i lands at position (i + 1) / 2
     * when the joined line is split on tabs.
     */
    private final int CALLFAIL_LOG_CALLTYPE = 1;
    private final int CALLFAIL_LOG_CALLSTATE = 3;
    private final int CALLFAIL_LOG_EVENTTYPE = 5;
    private final int CALLFAIL_LOG_PLMN = 7;
    private final int CALLFAIL_LOG_ACT = 9;
    private final int CALLFAIL_LOG_RAC = 11;
    private final int CALLFAIL_LOG_LAC = 13;
    private final int CALLFAIL_LOG_TAC = 15;
    private final int CALLFAIL_LOG_PHID = 17;
    private final int CALLFAIL_LOG_DLCH = 19;
    private final int CALLFAIL_LOG_RGST = 21;
    private final int CALLFAIL_LOG_RJCAUSE = 23;
    private final int CALLFAIL_LOG_MO_S = 25;
    private final int CALLFAIL_LOG_CAUs = 27;
    private final int CALLFAIL_LOG_MULTIRAB = 29;
    private final int CALLFAIL_LOG_RSS0 = 31;
    private final int CALLFAIL_LOG_RSS1 = 33;
    private final int CALLFAIL_LOG_RxP0 = 35;
    private final int CALLFAIL_LOG_RxP1 = 37;
    private final int CALLFAIL_LOG_RxQ0 = 39;
    private final int CALLFAIL_LOG_RxQ1 = 41;
    private final int CALLFAIL_LOG_SNR0 = 43;
    private final int CALLFAIL_LOG_SNR1 = 45;
    private final int CALLFAIL_LOG_BLER = 47;
    private final int CALLFAIL_LOG_D_Tx = 49;
    private final int CALLFAIL_LOG_A_Tx = 51;
    private final int CALLFAIL_LOG_I_RC = 53;
    private final int CALLFAIL_LOG_SIPRESPONSE = 55;
    private final int CALLFAIL_LOG_GRIPSENSOR = 57;
    private final int CALLFAIL_LOG_PROXIMITY = 59;
    private final int CALLFAIL_LOG_USB = 61;
    private final int CALLFAIL_LOG_EARJ = 63;
    private final int CALLFAIL_LOG_AUST = 65;
    private final int CALLFAIL_LOG_TxAS = 67;
    private final int CALLFAIL_LOG_F_Rx = 69;
    private final int CALLFAIL_LOG_Tmod = 71;
    private final int CALLFAIL_LOG_OLIX = 73;
    private final int CALLFAIL_LOG_CLTC = 75;
    private final int CALLFAIL_LOG_B4B3 = 77;
    private final int CALLFAIL_LOG_C_Tx = 79;
    private final int CALLFAIL_LOG_N_Tx = 81;
    private final int CALLFAIL_LOG_CHGT = 83;
    private final int CALLFAIL_LOG_BATL = 85;

    /**
     * Positions after splitting a CallFail_info_Lines entry on tabs; each equals (slot + 1) / 2 of
     * its slot constant above. Example: CALLFAIL_LOG_SIPRESPONSE is 55, and (55 + 1) / 2 is 28,
     * the value here for the SIP response.
     */
    private final int CALLFAIL_LOG_DATE_TEST= 0;
    private final int CALLFAIL_LOG_CALLTYPE_TEST= 1;
    private final int CALLFAIL_LOG_CALLSTATE_TEST = 2;
    private final int CALLFAIL_LOG_EVENTTYPE_TEST = 3;
    private final int CALLFAIL_LOG_PLMN_TEST= 4;
    private final int CALLFAIL_LOG_PHID_TEST= 9;
    private final int CALLFAIL_LOG_DLCH_TEST= 10;
    private final int CALLFAIL_LOG_CAUs_TEST = 14;
    private final int CALLFAIL_LOG_MULTIRAB_TEST = 15;
    private final int CALLFAIL_LOG_RxP0_TEST = 18;
    private final int CALLFAIL_LOG_RxP1_TEST = 19;
    private final int CALLFAIL_LOG_RxQ0_TEST = 20;
    private final int CALLFAIL_LOG_SNR0_TEST = 22;
    private final int CALLFAIL_LOG_BLER_TEST = 24;
    private final int CALLFAIL_LOG_SIPRESPONSE_TEST = 28;
    /**
     * Drop categories returned by the classifiers. CallConFail comes from typeFactoryVolte alone;
     * typeFactoryCSCall returns the other six.
     */
    public enum TypeName {
        Normal, Network, Environment, Device, Unknown, CallConFail, WrongUSIM
    }

    private final String LOG = "log";
    public final String PKG_DIAGNOSTICTOOL = "com.samsung.android.app.mobiledoctor";
    /**
     * Field initializers run before Initialize, so MYPATH is still null when this value is first
     * built; Initialize assigns both fields again.
     */
    public String ACTION_LOG_PATH = MYPATH + File.separator + LOG + File.separator;

    /**
     * Columns read by getCallLogSummary from CallLog.Calls.CONTENT_URI.
     */
    private final String[] CALL_PROJECTION = {
            CallLog.Calls.TYPE,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.NUMBER,
            CallLog.Calls._ID,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION
    };

    /**
     * Projections from narrowest to widest, each adding one column to the one before.
     * getCallHistoryCursor tries a wider one first and retries with a narrower one when the query
     * throws, and getCallLogSummary_Aloha checks the returned column names before reading the
     * optional columns.
     */
    public final String[] CALL_PROJECTION_GB = new String[] {
            "number",
            "date",
            "duration",
            "type"
    };

    public final String[] CALL_PROJECTION_ALOHA = new String[] {
            "number",
            "date",
            "duration",
            "type",
            "logtype"
    };

    public final String[] CALL_PROJECTION_OREO = new String[] {
            "number",
            "date",
            "duration",
            "type",
            "logtype",
            "sec_end_type"
    };

    public final String[] CALL_PROJECTION_ROS = new String[] {
            "number",
            "date",
            "duration",
            "type",
            "logtype",
            "sec_end_type",
            "sec_3rd_end_call"
    };

    /**
     * Sets up the state that startDiagnosis and its helpers read, so it must run first: the
     * context, the storage paths, the open date, the country code and the call-fail path list.
     */
    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        mTotalResult = "";
        mCallLogInfoList = "";
        // External-storage tool directory; ACTION_LOG_PATH below is built under it.
        MYPATH = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/log/DiagnosticTool/";
        ACTION_LOG_PATH = MYPATH + "/log/";
        // Directory in which callLog writes call_log.txt, under the app's external cache path.
        CALL_LOG_PATH = getCacheDirPath(mContext) + "/calls/";

        // Loaded here and loaded again in startDiagnosis before the logs are read, so the later
        // value is the one makeCallFailLogText uses.
        mOpenDate = getServiceOpenDate();

        mCountryCode = SystemProperties.get("ro.csc.country_code");
        Log.i(TAG, "Country code :" + mCountryCode);

        CSDIAG_CallFailInfoPath = new String[]{CALLFAIL_FILEPATH + OLD_FLAG, CALLFAIL_FILEPATH};
    }

    /**
     * Returns the app's external cache directory when the context reports one that exists.
     * Otherwise, or if the lookup throws, it builds the matching cache path under external storage
     * from the package name.
     */
    public String getCacheDirPath(Context context) {
        String cacheDirPath = "";

        try {
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null && externalCacheDir.exists()) {
                cacheDirPath = externalCacheDir.getAbsolutePath();
            } else {
                cacheDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + "com.samsung.android.app.mobiledoctor" + File.separator + "cache";
            }
        } catch (Exception e) {
            cacheDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + "com.samsung.android.app.mobiledoctor" + File.separator + "cache";
            e.printStackTrace();
        }

        return cacheDirPath;
    }

    /**
     * Chooses among three outcomes: a test SIM on a Korea-targeted run reports NS and sends
     * nothing more; an excepted diag code or a Wi-Fi-only device reports NS or NA without reading
     * any logs; otherwise every log is read, graded and reported. SendResult runs only in the last
     * two cases.
     */
    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");
        if (GdCpManager.mIsTestSimCard && GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            if (GdCpManager.mIsTestSimCard) {
                Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
                sendDiagMessage(new GDNotiBundle("TEST_SIM")
                        .putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
                setGdResult(Defines.ResultType.NS);
            }

        } else {
            // The year, month and day strings built here feed only the log line below.
            long now = System.currentTimeMillis();
            Date date = new Date(now);
            SimpleDateFormat CurYearFormat = new SimpleDateFormat("yyyy");
            SimpleDateFormat CurMonthFormat = new SimpleDateFormat("MM");
            SimpleDateFormat CurDayFormat = new SimpleDateFormat("dd");
            String strCurYear = CurYearFormat.format(date);
            String strCurMonth = CurMonthFormat.format(date);
            String strCurDay = CurDayFormat.format(date);
            Log.i(TAG, "makeCallDropLogText strCurYear : " + strCurYear + " strCurMonth : " + strCurMonth + " strCurDay : "+ strCurDay);

            boolean isExcepted = false;
            String fileName = getDiagCode();
            isExcepted = isExceptedTest(fileName);
            String result = "CallDrop||na||na||na||na||na||na";
            // Worked cases: Wi-Fi only and not excepted gives NS; Wi-Fi only and excepted, or
            // excepted on a device with a mobile network, gives NA.
            if (isExcepted || DeviceInfoManager.mWifiOnly) {
                if (DeviceInfoManager.mWifiOnly && !isExceptedTest(getDiagCode())) {
                    Log.i(TAG, "mWifiOnly");
                    setGdResult(Defines.ResultType.NS);
                    Log.i(TAG, "[total count] NS");
                } else {
                    Log.i(TAG, "total count] na");
                    setGdResult(Defines.ResultType.NA);
                    Log.i(TAG, "[total count] na");
                }
            } else {
                // Cleared so records from an earlier run do not carry over; getCallLogSummary then
                // writes the first 'log' record into it.
                mCallLogInfoList = "";
                mOpenDate = getServiceOpenDate();

                // A missing or empty call log leaves nothing to rate, so the result is NA and none
                // of the later readers run.
                if (!getCallLogSummary()) {
                    Log.i(TAG, "not support");
                    setGdResult(Defines.ResultType.NA);
                    Log.i(TAG, "[total count] na");
                } else {
                    // Order matters: getWeeklyCallLog prints the mWeekDate list and weekly maps
                    // that getCallLogSummary_Aloha builds, and getCallLogResult grades the
                    // counters that getCallDropInfo fills against the mTotalCallLog that
                    // getCallLogSummary set.
                    getCallLogSummary_Aloha(mContext);
                    getBlockedNumbers(mContext);
                    getWeeklyCallLog();
                    getCallDropInfo();
                    getCallLogResult();
                    result = "CallDrop||" + mTotalResult;
                    Log.i(TAG, "mTotalResult: " + mTotalResult);
                    // The substring tests search only the leading result field, not the log
                    // entries. If none of the four words appears, no result is set here.
                    String resultField = mTotalResult.split("\\|\\|")[0];
                    // Example: a leading field of 'check' gives CHECK, 'pass' gives PASS, and the
                    // lone 'na' that getCallLogResult stores when no calls were read gives NA.
                    if (!resultField.contains("fail") && !resultField.contains("check")) {
                        if (resultField.contains("pass")) {
                            setGdResult(Defines.ResultType.PASS);
                            Log.i(TAG, "[total count] pass");
                        } else if (resultField.contains("na")) {
                            setGdResult(Defines.ResultType.NA);
                            Log.i(TAG, "[total count] na");
                        }
                    } else {
                        setGdResult(Defines.ResultType.CHECK);
                        Log.i(TAG, "[total count] fail");
                    }
                }
            }

            SendResult(result);
        }
    }

    /**
     * Sends the three bundle lists as separate messages. Each list holds whatever its filler last
     * put in it, so on the NA and NS paths it may be empty or hold bundles from an earlier run.
     */
    protected void SendResult(String items) {
        sendDiagMessage(new GDNotiBundle("CALL_FAIL_TEST_RESULT")
                .putBundleList("CALL_FAIL_LIST", callFailInfoList));
        sendDiagMessage(new GDNotiBundle("CALL_DETAIL_INFO_RESULT")
                .putBundleList("CALL_DETAIL_INFO_LIST", callDetailInfo));
        sendDiagMessage(new GDNotiBundle("BLOCK_CALL_INFO_RESULT")
                .putBundleList("BLOCK_CALL_DETAIL_INFO_LIST", blockedCallInfo));
    }

    /**
     * Maps a circuit-switched event type and cause code to a drop category, with a few cause codes
     * treated differently when the protocol is VoLTE. Event types pick the group first; only
     * network-side (1, 2) and handset-side (10, 11) events look at the cause code.
     */
    private TypeName typeFactoryCSCall(int mEventType, int mCauseCode, String mCallNetwork) {
        // Callers pass the literals 'VoLTE' or 'CS'. Java interns string literals, so this
        // identity test is true for the 'VoLTE' literal passed from this class.
        final Boolean mIsVoLTEProtocol = mCallNetwork == "VoLTE";
        // Example: event 2 with cause 41 returns Network, and event 4 returns Environment whatever
        // the cause.
        switch (mEventType) {
            case -1: //Undefine Call Drop (cause)
            case 0: //Call terminates normally
                return TypeName.Normal;
            case 1: //Network/Disconnect (cause)
            case 2: //Network/Release (cause)
                if (mCauseCode == 34            // #34 No circuit/channel available
                        || mCauseCode == 38     // #38 Network out of order
                        || mCauseCode == 41     // #41 Temporary failure
                        || mCauseCode == 42     // #42 Switching equip. congestion
                        || mCauseCode == 43     // #43 Access information discarded
                        || mCauseCode == 44) {  // #44 Requested ckt/chnl not available
                    return TypeName.Network;
                }
                if (mCauseCode == 6             // #06 Channel unacceptable
                        || mCauseCode == 7      // #07 Call awarded and being delivered in an established channel
                        || mCauseCode == 8) { // #08 Preemption
                    // For these three causes the protocol decides: over CS all three give Normal,
                    // while over VoLTE cause 8 gives Environment and causes 6 and 7 give Network.
                    return !mIsVoLTEProtocol ? TypeName.Normal : mCauseCode == 8 ? TypeName.Environment : TypeName.Network;
                } else if (mCauseCode == 16) {  // #16 Normal call clearing
                    return TypeName.Normal;
                } else if (mCauseCode == 3                  // #03 No route to destination
                        || mCauseCode == 28                // #28 Invalid number format
                        || mCauseCode == 29                // #29 Facility rejected
                        || mCauseCode == 30) {               // #30 Response to STATUS ENQ
                    // Example: event 1 with cause 28 is Environment over VoLTE but Normal over CS.
                    return mIsVoLTEProtocol ? TypeName.Environment : TypeName.Normal;
                } else if (mCauseCode == 31                // #31 Normal, unspecified
                        || mCauseCode == 47                // #47 Resource unavailable, unspecified
                        || mCauseCode == 49                // #49 Quality of service unavailable
                        || mCauseCode == 50                // #50 Requested facility not subscribed
                        || mCauseCode == 55                // #55 Incoming calls barred within CUG
                        || mCauseCode == 57                // #57 Bearer capability not authorized
                        || mCauseCode == 58                // #58 Bearer capability not presently available
                        || mCauseCode == 63                // #63 Service or option not available,unspecified
                        || mCauseCode == 65                // #65 Bearer service not implemented
                        || mCauseCode == 68                // #68 ACM equal to or greater than ACMmax
                        || mCauseCode == 69                // #69 Requested facility not implemented
                        || mCauseCode == 70                // #70 Only restricted digital information bearer
                        || mCauseCode == 79                // #79 Service or option not implemented
                        || mCauseCode == 81                // #81 Invalid transaction identifier value
                        || mCauseCode == 87                // #87 User not member of CUG
                        || mCauseCode == 88                // #88 Incompatible destination
                        || ((mCauseCode == 91))               // #91 Invalid transit network selection
                        || mCauseCode == 91                   // #91 Invalid transit network selection
                        || mCauseCode == 95                   // #95 Semantically incorrect message
                        || mCauseCode == 96                   // #96 Invalid mandatory information
                        || mCauseCode == 97                   // #97 Message type non-existent/not implemented
                        || mCauseCode == 98                   // #98 Message not compatible with call state
                        || mCauseCode == 99                   // #99 IE does not exist
                        || mCauseCode == 100                  // #100 Conditional IE error
                        || mCauseCode == 101                  // #101 Message not compatible with protocol state
                        || mCauseCode == 102                  // #102 Timer expiration
                        || mCauseCode == 111                  // #111 Protocol error, unspecified
                        || mCauseCode == 127) {               // #127 Internetworking, unspecified
                    return TypeName.Environment;
                }
                // A cause not named above, such as 17, gives Unknown for network-side events.
                return TypeName.Unknown;
            case 3: // Network/radio-link Reset (cause)
            case 4: //Environment/radio-link broken
                return TypeName.Environment;
            case 5: //Network/RRC conn rel (cause)
                return TypeName.Network;
            case 10:    //Hand-set/Disconnect (cause)
            case 11:    //Hand-set/Release (cause)
                // Handset-side events share the network-cause list with events 1 and 2 but ignore
                // the protocol: causes 6 and 8 give Network, 16 gives Normal, and the long list
                // gives Device instead of Environment. Example: event 10 with cause 31 is Device,
                // while event 1 with cause 31 is Environment. Cause 7 is not listed here and gives
                // Unknown.
                if (mCauseCode == 34            // #34 No circuit/channel available
                        || mCauseCode == 38     // #38 Network out of order
                        || mCauseCode == 41     // #41 Temporary failure
                        || mCauseCode == 42     // #42 Switching equip. congestion
                        || mCauseCode == 43     // #43 Access information discarded
                        || mCauseCode == 44) {  // #44 Requested ckt/chnl not available
                    return TypeName.Network;
                }
                if (mCauseCode == 6             // #06 Channel unacceptable
                        || mCauseCode == 8      // #08 Preemption
                        ) {
                    return TypeName.Network;
                } else if (mCauseCode == 16) {  // #16 Normal call clearing
                    return TypeName.Normal;
                } else if (mCauseCode == 3                  // #03 No route to destination
                        || mCauseCode == 28                // #28 Invalid number format
                        || mCauseCode == 29                // #29 Facility rejected
                        || mCauseCode == 30                // #30 Response to STATUS ENQ
                        || mCauseCode == 31                // #31 Normal, unspecified
                        || mCauseCode == 47                // #47 Resource unavailable, unspecified
                        || mCauseCode == 49                // #49 Quality of service unavailable
                        || mCauseCode == 50                // #50 Requested facility not subscribed
                        || mCauseCode == 55                // #55 Incoming calls barred within CUG
                        || mCauseCode == 57                // #57 Bearer capability not authorized
                        || mCauseCode == 58                // #58 Bearer capability not presently available
                        || mCauseCode == 63                // #63 Service or option not available,unspecified
                        || mCauseCode == 65                // #65 Bearer service not implemented
                        || mCauseCode == 68                // #68 ACM equal to or greater than ACMmax
                        || mCauseCode == 69                // #69 Requested facility not implemented
                        || mCauseCode == 70                // #70 Only restricted digital information bearer
                        || mCauseCode == 79                // #79 Service or option not implemented
                        || mCauseCode == 81                // #81 Invalid transaction identifier value
                        || mCauseCode == 87                // #87 User not member of CUG
                        || mCauseCode == 88                // #88 Incompatible destination
                        || ((mCauseCode == 91))               // #91 Invalid transit network selection
                        || mCauseCode == 91                   // #91 Invalid transit network selection
                        || mCauseCode == 95                   // #95 Semantically incorrect message
                        || mCauseCode == 96                   // #96 Invalid mandatory information
                        || mCauseCode == 97                   // #97 Message type non-existent/not implemented
                        || mCauseCode == 98                   // #98 Message not compatible with call state
                        || mCauseCode == 99                   // #99 IE does not exist
                        || mCauseCode == 100                  // #100 Conditional IE error
                        || mCauseCode == 101                  // #101 Message not compatible with protocol state
                        || mCauseCode == 102                  // #102 Timer expiration
                        || mCauseCode == 111                  // #111 Protocol error, unspecified
                        || mCauseCode == 127) {               // #127 Internetworking, unspecified
                    return TypeName.Device;
                }
                return TypeName.Unknown;
            // Events 16 and 17 count as a SIM problem; every event number not named in this
            // switch, such as 6 or 12, falls to Unknown.
            case 16:
            case 17:
                return TypeName.WrongUSIM;
            default:
                return TypeName.Unknown;
        }
    }

    /**
     * Call state 3 is a connection failure whatever the other values. For states 1 and 4, or event
     * type 20, the SIP response code picks the category from the fixed lists below; any other
     * state, or an unlisted code, gives Unknown. A record without a SIPR key keeps the default '0'
     * from readCallFailLogFile, which parses to 0 and, when the switch is reached, lands in the
     * first Normal case.
     */
    private TypeName typeFactoryVolte(int sipr, int call_state, int mEventType) {
        if (call_state == 3) {
            return TypeName.CallConFail;
        } else if (call_state == 1 || call_state == 4 || mEventType == 20) {
            switch (sipr) {
                // #Normal
                case 0x0000:
                case 0x00C8:
                case 0x017C:
                case 0x019F:
                case 0x01E6:
                case 0x01E7:
                    return TypeName.Normal;
                // #Network
                case 0x0193:
                case 0x0194:
                case 0x0198:
                case 0x01E0:
                case 0x01F4:
                case 0x01F5:
                case 0x01F6:
                case 0x01F7:
                case 0x01F8:
                case 0x025B:
                case 0x0453:
                case 0x06A5:
                case 0x1568:
                case 0x157F:
                case 0x1770:
                    return TypeName.Network;
                // #Environment
                case 0x025E:
                case 0x045A:
                case 0x0579:
                    return TypeName.Environment;
                // #Device
                case 0x03E9:
                    return TypeName.Device;
                default:
                    return TypeName.Unknown;
            }
        }
        return TypeName.Unknown;
    }

    /**
     * Call types 4 to 6 go to the SIP-based classifier; any other call type goes to the cause-code
     * classifier with the CS protocol. Example: call type 5, state 1 and SIP 0 give Normal through
     * typeFactoryVolte; call type 1, event 2 and cause 16 give Normal through typeFactoryCSCall.
     */
    private TypeName typeFactory(int sn, int call_state, int mEventType, int mCauseCode, int sipr) {
        final Boolean isVoLTE = sn >= 4 && sn <= 6 ? true : false;
        if (isVoLTE) {
            return typeFactoryVolte(sipr, call_state, mEventType);
        } else {
            return typeFactoryCSCall(mEventType, mCauseCode, "CS");
        }
    }

    /**
     * Fills CallFail_info_Lines and then classifies them, returning true only when both steps
     * succeed. makeCallFailLogText receives the current status field as its argument but writes
     * this.log itself.
     */
    @SuppressWarnings("unused")
    private boolean getCallDropInfo() {
        if (readCallFailLogFile()) {
            Log.i(TAG, "readCallFailLogFile");
            if (makeCallFailLogText(log)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds one tab-joined line per DROP record from the communication big-data rows and counts
     * CEND rows. Returns false on a model that isDqaModel rejects, when no big data comes back, or
     * when any row throws; otherwise true, even if no DROP row was found.
     */
    @SuppressWarnings("unused")
    private boolean readCallFailLogFile () {
        cEndlogCount = 0;
        CallFail_info_Lines.clear();
        try {
            if (!MainReportDatabaseManager.isDqaModel()) {
                Log.i(TAG, "No Dqa");
                return false;
            } else {
                // Reused for every DROP record and reset to '0' first, so a key missing from one
                // record never inherits another record's value.
                String[] items = new String[86];
                ArrayList<String> data = new ArrayList<>();

                ArrayList<String> bigdata = MainReportDatabaseManager.getCommunicationBigData();
                if (bigdata == null) return false;
                String timestamp = null;
                String category = null;

                Iterator it1 = bigdata.iterator();
                while (it1.hasNext()) {
                    String item = (String)it1.next();
                    String[] item_sub = item.split("\t");
                    // A row with fewer than three tab-separated parts reuses the timestamp and
                    // category of the row before it and treats the whole row as the payload.
                    if (item_sub.length >= 3) {
                        timestamp = item_sub[0];
                        category = item_sub[1];
                        item = item_sub[2];
                    }
                    // Only categories containing DROP become lines, with the timestamp from the
                    // first tab part kept as the line's first field. When the first rows have
                    // fewer than three tab parts, category is still null, the CEND test in the
                    // else branch throws, and the catch below returns false, dropping the
                    // remaining rows.
                    if (category != null && category.contains("DROP")) {
                        for (int z = 0; z < 86; z++) {
                            items[z]="0";
                        }
                        String LineMid = timestamp + "\t";
                        items[0] = LineMid;

                        // Records that fail the JSON check are skipped: no line is added and
                        // dRoplogCount is not raised.
                        if (MainReportDatabaseManager.valid_json(item)) {
                            // Flattens a one-level object by removing braces and quotes and
                            // splitting on commas. Example: {"Ctyp":"5","Csta":"1"} becomes the
                            // parts Ctyp:5 and Csta:1.
                            String[] x = item.replaceAll("\\{|\\}|\"","").split(",");
                            for (int n = 0; n < x.length; ++n){
                                if (x[n].contains(":")) {
                                    // The limit of 2 keeps any further colons inside the value, so
                                    // PLMN:a:b gives key PLMN and value a:b. Keys not listed below
                                    // are ignored.
                                    String[] y = x[n].split(":",2);
                                    if (y[0].equals("Ctyp")) items[CALLFAIL_LOG_CALLTYPE]  = y[1];
                                    if (y[0].equals("Csta")) items[CALLFAIL_LOG_CALLSTATE]    = y[1];
                                    if (y[0].equals("Etyp")) items[CALLFAIL_LOG_EVENTTYPE]   = y[1];
                                    if (y[0].equals("PLMN")) items[CALLFAIL_LOG_PLMN]        = y[1];
                                    if (y[0].equals("ACT_")) items[CALLFAIL_LOG_ACT]         = y[1];
                                    if (y[0].equals("RAC_")) items[CALLFAIL_LOG_RAC]         = y[1];
                                    if (y[0].equals("LAC_")) items[CALLFAIL_LOG_LAC]         = y[1];
                                    if (y[0].equals("TAC_")) items[CALLFAIL_LOG_TAC]         = y[1];
                                    if (y[0].equals("PhID")) items[CALLFAIL_LOG_PHID]        = y[1];
                                    if (y[0].equals("DLCh")) items[CALLFAIL_LOG_DLCH]        = y[1];
                                    if (y[0].equals("RgSt")) items[CALLFAIL_LOG_RGST]        = y[1];
                                    if (y[0].equals("RjCu")) items[CALLFAIL_LOG_RJCAUSE]     = y[1];
                                    if (y[0].equals("Mo_S")) items[CALLFAIL_LOG_MO_S]        = y[1];
                                    if (y[0].equals("CAUs")) items[CALLFAIL_LOG_CAUs]        = y[1];
                                    if (y[0].equals("MuRB")) items[CALLFAIL_LOG_MULTIRAB]   = y[1];
                                    if (y[0].equals("RSS0")) items[CALLFAIL_LOG_RSS0]        = y[1];
                                    if (y[0].equals("RSS1")) items[CALLFAIL_LOG_RSS1]        = y[1];
                                    if (y[0].equals("RxP0")) items[CALLFAIL_LOG_RxP0]        = y[1];
                                    if (y[0].equals("RxP1")) items[CALLFAIL_LOG_RxP1]        = y[1];
                                    if (y[0].equals("RxQ0")) items[CALLFAIL_LOG_RxQ0]        = y[1];
                                    if (y[0].equals("RxQ1")) items[CALLFAIL_LOG_RxQ1]        = y[1];
                                    if (y[0].equals("SNR0")) items[CALLFAIL_LOG_SNR0]        = y[1];
                                    if (y[0].equals("SNR1")) items[CALLFAIL_LOG_SNR1]        = y[1];
                                    if (y[0].equals("BLER")) items[CALLFAIL_LOG_BLER]        = y[1];
                                    if (y[0].equals("D_Tx")) items[CALLFAIL_LOG_D_Tx]        = y[1];
                                    if (y[0].equals("A_Tx")) items[CALLFAIL_LOG_A_Tx]        = y[1];
                                    if (y[0].equals("I_RC")) items[CALLFAIL_LOG_I_RC]        = y[1];
                                    if (y[0].equals("SIPR")) items[CALLFAIL_LOG_SIPRESPONSE] = y[1];
                                    if (y[0].equals("GRIP")) items[CALLFAIL_LOG_GRIPSENSOR]  = y[1];
                                    if (y[0].equals("PROX")) items[CALLFAIL_LOG_PROXIMITY]   = y[1];
                                    if (y[0].equals("USB_")) items[CALLFAIL_LOG_USB]         = y[1];
                                    if (y[0].equals("EARJ")) items[CALLFAIL_LOG_EARJ]        = y[1];
                                    if (y[0].equals("AUST")) items[CALLFAIL_LOG_AUST]        = y[1];
                                    if (y[0].equals("TxAS")) items[CALLFAIL_LOG_TxAS]        = y[1];
                                    if (y[0].equals("F_Rx")) items[CALLFAIL_LOG_F_Rx]        = y[1];
                                    if (y[0].equals("Tmod")) items[CALLFAIL_LOG_Tmod]        = y[1];
                                    if (y[0].equals("OLIX")) items[CALLFAIL_LOG_OLIX]        = y[1];
                                    if (y[0].equals("CLTC")) items[CALLFAIL_LOG_CLTC]        = y[1];
                                    if (y[0].equals("B4B3")) items[CALLFAIL_LOG_B4B3]        = y[1];
                                    if (y[0].equals("C_Tx")) items[CALLFAIL_LOG_C_Tx]        = y[1];
                                    if (y[0].equals("N_Tx")) items[CALLFAIL_LOG_N_Tx]        = y[1];
                                    if (y[0].equals("CHGT")) items[CALLFAIL_LOG_CHGT]        = y[1];
                                    if (y[0].equals("BATL")) items[CALLFAIL_LOG_BATL]        = y[1];
                                }
                            }

                            // odd slots hold values, even slots become tab separators
                            for (int z = 1; z < 86; z++) {
                                if(z % 2 == 0) {
                                    items[z] = "\t";
                                } else {
                                    if (items[z] == null && items[z].equals("0")) {
                                        items[z] = "0";
                                    }
                                }
                                // Starting from the timestamp and its tab, the loop appends one
                                // value for each odd z and one tab for each even z, so values and
                                // separators alternate.
                                LineMid = LineMid + items[z];
                            }
                            // The joined line is the timestamp followed by the 43 odd-slot values,
                            // all tab-separated: 44 parts in all, the layout that
                            // makeCallFailLogText splits.
                            CallFail_info_Lines.add(LineMid);
                            dRoplogCount++;
                        }
                    } else if(category.contains("CEND")) {
                        cEndlogCount++;
                    }
                }
                // Reached after every row has been processed, including when no row had a DROP
                // category.
                return true;
            }
        } catch(Exception e){
            Log.e(TAG, "Read Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Loads up to MAX_SAVE_COUNT lines of the plain-text drop log into eachCallDrop_Info and sets
     * dRoplogCount to the number stored. Returns false when the file does not exist.
     */
    @SuppressWarnings({"unused", "BanJNI"})
    private boolean readCallDropLogFile() {
        FileReader fileReader = null;
        BufferedReader bufReader = null;

        try {
            dRoplogCount = 0;

            if (!new File(CALLDROP_FILEPATH).exists()) {
                return false;
            }

            fileReader = new FileReader(CALLDROP_FILEPATH);
            bufReader = new BufferedReader(fileReader);

            String callDropData;
            // readLine runs before the count check, so once 40 lines are stored the 41st is read,
            // not stored, and the loop ends.
            while ((callDropData = bufReader.readLine()) != null && dRoplogCount < MAX_SAVE_COUNT) {
                eachCallDrop_Info[dRoplogCount++] = callDropData;
            }

            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Read FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Read IOException: " + e.getMessage());
        } finally {
            if(fileReader != null) {
                try {
                    fileReader.close();
                } catch(IOException e) {
                    Log.e(TAG, "Read fileReader Close IOException: " + e.getMessage());
                }
            }

            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch(IOException e) {
                    Log.e(TAG, "Read bufReader Close IOException: " + e.getMessage());
                }
            }
        }
        return true;
    }
    /**
     * Classifies the drop-log lines stored by readCallDropLogFile. Only lines timed at or after
     * mCallDate count; each counted line raises mTotalCallDrop and at most one category counter,
     * and lines in categories other than Normal and Unknown also append a 'drop' record to
     * mCallLogInfoList. Returns false when no lines are stored or mCallDate is null.
     */
    @SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted"})
    private boolean makeCallDropLogText(String log) {
        int dashCount;
        double nTimeStamp = 0.0;
        double nLogTime = 0.0;
        String timestampStr;
        String logTimeStamp;

        mNetworkDrop = 0;    //네트워크 이슈
        mEnviromentDrop = 0; //사용자 환경 이슈
        mDeviceDrop = 0;        //사용자 단말 이슈
        mUsimDrop = 0;       //USIM 이슈
        mUnknownDrop = 0;    //UNKNOWN
        mCallConFail = 0;

        int EventType;
        int Cause;

        if (dRoplogCount > 0) {
            // dashCount is set once before the loop, so the limit on kept values below spans all
            // lines, not one line.
            dashCount = 0;

            for (int csvFileIndex = 0; csvFileIndex < dRoplogCount; csvFileIndex++) {
                String[] csv = eachCallDrop_Info[csvFileIndex].split(",");

                int csvSize = csv.length;
                for (int ii = 2; ii < csvSize; ++ii) {
                    // From position 2 on, each '-1' becomes '-', except that a '-1' at position 6
                    // or 7 is kept while fewer than three replacements have been made in total.
                    // Example: with dashCount at 0, a '-1' at position 6 stays, while one at
                    // position 2 becomes '-' and raises dashCount to 1.
                    if (csv[ii].equals("-1") && !(((ii == 6) || (ii == 7)) && dashCount < 3)) {
                        csv[ii] = "-";
                        dashCount++;
                    }
                }

                if (csvSize > 0) {
                    timestampStr = csv[CALLDROP_LOG_DATE];
                    logTimeStamp = mCallDate;

                    // A null mCallDate ends the whole method with false, even partway through the
                    // lines.
                    if (logTimeStamp == null) {
                        this.log = "No call drop information...";
                        return false;
                    }

                    // Removing dots, spaces and colons turns a yyyy.MM.dd HH:mm:ss time into a
                    // 14-digit number, so comparing the numbers orders the times. Both sides must
                    // use that same layout, which getCallLogSummary produces for mCallDate.
                    String srtTimeStamp = timestampStr.replace(".", "").replace(" ", "").replace(":", "");
                    String strLogTime = logTimeStamp.replace(".", "").replace(" ", "").replace(":", "");

                    nTimeStamp = Double.valueOf(srtTimeStamp);
                    nLogTime = Double.valueOf(strLogTime);
                    Log.i(TAG, "makeCallDropLogText nTimeStamp" + nTimeStamp + " nLogTime : " + nLogTime);
                } else {
                    nTimeStamp = 0.0;
                    timestampStr = "no data";
                    nLogTime = 0.0;
                }

                String EventDate = timestampStr;

                String MainCause = null;
                if (CALLDROP_LOG_MAINCAUSE < csvSize) {
                    MainCause   = String.valueOf(csv[CALLDROP_LOG_MAINCAUSE]);
                }

                String CauseCode = null;
                if (CALLDROP_LOG_CAUSECODE < csvSize) {
                    CauseCode   = String.valueOf(csv[CALLDROP_LOG_CAUSECODE]);
                }

                String PSC  = null;
                if (CALLDROP_LOG_PSC < csvSize) {
                    PSC  = String.valueOf(csv[CALLDROP_LOG_PSC]);
                }

                String RSCP = null;
                if (CALLDROP_LOG_RSCP < csvSize) {
                    RSCP = String.valueOf(csv[CALLDROP_LOG_RSCP]);
                }

                String ECIO = null;
                if (CALLDROP_LOG_ECIO < csvSize) {
                    ECIO = String.valueOf(csv[CALLDROP_LOG_ECIO]);
                }

                String TX = null;
                if (CALLDROP_LOG_TX < csvSize) {
                    TX   = String.valueOf(csv[CALLDROP_LOG_TX]);
                }

                // When a multi-RAB value is present, its label from getMultilabState replaces the
                // TX value, so the record's TX field carries that label.
                if (CALLDROP_LOG_MULTILAB < csvSize) {
                    TX = String.valueOf(getMultilabState(csv[CALLDROP_LOG_MULTILAB]));
                }

                String DLCH = null;
                String ULCH = null;
                // Both channels are read only when position 10 exists; ULCH at position 9 sits
                // just below it.
                if (CALLDROP_LOG_DLCH < csvSize) {
                    DLCH = String.valueOf(csv[CALLDROP_LOG_DLCH]);
                    ULCH = String.valueOf(csv[CALLDROP_LOG_ULCH]);
                }

                String CS_PS  = null;
                if (CALLDROP_LOG_CS_PS < csvSize) {
                    CS_PS = String.valueOf(csv[CALLDROP_LOG_CS_PS]);
                }

                // Lines earlier than mCallDate are skipped and leave no trace in any counter.
                if(!(nTimeStamp < nLogTime)) {
                    this.log = "View call drop logs";
                    // CauseCode at position 2 may hold the '-' placeholder assigned above; being
                    // the same literal, it passes this identity test and is mapped to 0 before
                    // parsing.
                    if (MainCause == "-") MainCause = "0";
                    if (CauseCode == "-") CauseCode = "0";

                    // A value that is neither numeric nor a mapped placeholder makes valueOf throw
                    // NumberFormatException, which this method does not catch.
                    EventType = Integer.valueOf(MainCause);
                    Cause = Integer.valueOf(CauseCode);

                    // A PS bearer is classified with VoLTE rules, anything else with CS rules.
                    // Each branch calls the classifier again with the same arguments, so the
                    // result does not change along the chain. Normal results match no branch and
                    // only raise mTotalCallDrop below.
                    if("PS".equals(CS_PS)) {
                        if(typeFactoryCSCall(EventType, Cause, "VoLTE") == TypeName.Network) {
                            Log.i(TAG, "typeFactoryCSCall mNetworkDropVoLTE EventType : " + MainCause + "Cause" + CauseCode);
                            mCallLogInfoList = mCallLogInfoList + "drop" + "&&" + EventDate + "&&" + MainCause
                                    + "&&" + CauseCode + "&&" + PSC + "&&" + RSCP
                                    + "&&" + ECIO + "&&" + TX + "&&" + DLCH + "&&" + ULCH + "&&" + CS_PS + "||";
                            mNetworkDrop++;
                        } else if(typeFactoryCSCall(EventType, Cause, "VoLTE") == TypeName.Environment) {
                            Log.i(TAG, "typeFactoryCSCall mEnviromentDropVoLTE EventType : " + MainCause + "Cause" + CauseCode);
                            mCallLogInfoList = mCallLogInfoList + "drop" + "&&" + EventDate + "&&" + MainCause
                                    + "&&" + CauseCode + "&&" + PSC + "&&" + RSCP
                                    + "&&" + ECIO + "&&" + TX + "&&" + DLCH + "&&" + ULCH + "&&" + CS_PS + "||";
                            mEnviromentDrop++;
                        } else if(typeFactoryCSCall(EventType, Cause, "VoLTE") == TypeName.Device) {
                            Log.i(TAG, "typeFactoryCSCall mDeviceDropVoLTE EventType : " + MainCause + "Cause" + CauseCode);
                            mCallLogInfoList = mCallLogInfoList + "drop" + "&&" + EventDate + "&&" + MainCause
                                    + "&&" + CauseCode + "&&" + PSC + "&&" + RSCP
                                    + "&&" + ECIO + "&&" + TX + "&&" + DLCH + "&&" + ULCH + "&&" + CS_PS + "||";
                            mDeviceDrop++;
                        } else if(typeFactoryCSCall(EventType, Cause, "VoLTE") == TypeName.WrongUSIM) {
                            Log.i(TAG, "typeFactoryCSCall mUsimDropVoLTE EventType : " + MainCause + "Cause" + CauseCode);
                            mCallLogInfoList = mCallLogInfoList + "drop" + "&&" + EventDate + "&&" + MainCause
                                    + "&&" + CauseCode + "&&" + PSC + "&&" + RSCP
                                    + "&&" + ECIO + "&&" + TX + "&&" + DLCH + "&&" + ULCH + "&&" + CS_PS + "||";
                            mDeviceDrop++;
                        } else if(typeFactoryCSCall(EventType, Cause, "VoLTE") == TypeName.CallConFail) {
                            Log.i(TAG, "typeFactoryCSCall CallConFailVoLTE EventType : " + MainCause + "Cause" + CauseCode);
                            mCallLogInfoList = mCallLogInfoList + "drop" + "&&" + EventDate + "&&" + MainCause
                                    + "&&" + CauseCode + "&&" + PSC + "&&" + RSCP
                                    + "&&" + ECIO + "&&" + TX + "&&" + DLCH + "&&" + ULCH + "&&" + CS_PS + "||";
                            mDeviceDrop++;
                        } else if(typeFactoryCSCall(EventType, Cause, "VoLTE") == TypeName.Unknown) {
                            Log.i(TAG, "typeFactoryCSCall mUnknownDropVoLTE EventType : " + MainCause + "Cause" + CauseCode);
                            mUnknownDrop++;
                        }
                    } else {
                        if(typeFactoryCSCall(EventType, Cause, "CS") == TypeName.Network) {
                            Log.i(TAG, "typeFactoryCSCall mNetworkDropCS EventType : " + MainCause + "Cause" + CauseCode);
                            mCallLogInfoList = mCallLogInfoList + "drop" + "&&" + EventDate + "&&" + MainCause
                                    + "&&" + CauseCode + "&&" + PSC + "&&" + RSCP
                                    + "&&" + ECIO + "&&" + TX + "&&" + DLCH + "&&" + ULCH + "&&" + CS_PS + "||";
                            mNetworkDrop++;
                        } else if(typeFactoryCSCall(EventType, Cause, "CS") == TypeName.Environment) {
                            Log.i(TAG, "typeFactoryCSCall mEnviromentDropCS EventType : " + MainCause + "Cause" + CauseCode);
                            mCallLogInfoList = mCallLogInfoList + "drop" + "&&" + EventDate + "&&" + MainCause
                                    + "&&" + CauseCode + "&&" + PSC + "&&" + RSCP
                                    + "&&" + ECIO + "&&" + TX + "&&" + DLCH + "&&" + ULCH + "&&" + CS_PS + "||";
                            mEnviromentDrop++;
                        } else if(typeFactoryCSCall(EventType, Cause, "CS") == TypeName.Device) {
                            Log.i(TAG, "typeFactoryCSCall mDeviceDropCS EventType : " + MainCause + "Cause" + CauseCode);
                            mCallLogInfoList = mCallLogInfoList + "drop" + "&&" + EventDate + "&&" + MainCause
                                    + "&&" + CauseCode + "&&" + PSC + "&&" + RSCP
                                    + "&&" + ECIO + "&&" + TX + "&&" + DLCH + "&&" + ULCH + "&&" + CS_PS + "||";
                            mDeviceDrop++;
                        } else if(typeFactoryCSCall(EventType, Cause, "CS") == TypeName.WrongUSIM) {
                            Log.i(TAG, "typeFactoryCSCall mUsimDropCS EventType : " + MainCause + "Cause" + CauseCode);
                            mCallLogInfoList = mCallLogInfoList + "drop" + "&&" + EventDate + "&&" + MainCause
                                    + "&&" + CauseCode + "&&" + PSC + "&&" + RSCP
                                    + "&&" + ECIO + "&&" + TX + "&&" + DLCH + "&&" + ULCH + "&&" + CS_PS + "||";
                            mDeviceDrop++;
                        } else if(typeFactoryCSCall(EventType, Cause, "CS") == TypeName.CallConFail) {
                            Log.i(TAG, "typeFactoryCSCall CallConFailCS EventType : " + MainCause + "Cause" + CauseCode);
                            mCallLogInfoList = mCallLogInfoList + "drop" + "&&" + EventDate + "&&" + MainCause
                                    + "&&" + CauseCode + "&&" + PSC + "&&" + RSCP
                                    + "&&" + ECIO + "&&" + TX + "&&" + DLCH + "&&" + ULCH + "&&" + CS_PS + "||";
                            mDeviceDrop++;
                        } else if(typeFactoryCSCall(EventType, Cause, "CS") == TypeName.Unknown) {
                            Log.i(TAG, "typeFactoryCSCall mUnknownDropCS EventType : " + MainCause + "Cause" + CauseCode);
                            mUnknownDrop++;
                        }
                    }

                    mTotalCallDrop++;
                }
            }
            return true;
        } else {
            this.log = "No call drop information...";
            return false;
        }
    }
    /**
     * Classifies each line in CallFail_info_Lines with typeFactory, rebuilding callFailInfoList
     * and the drop counters. Returns true when there were lines to read, and false when there were
     * none or when a line throws, in which case the lines after it are not processed.
     */
    @SuppressWarnings("unused")
    private boolean makeCallFailLogText(String log) {
        String timestamp;
        String PLMN;
        String CallType;
        String CallState;
        String EventType;
        String CauS;
        String MultiRab;
        String SipResponse;

        String PSC;
        String RSCP;
        String RSRP0;
        String RSRP1;
        String ECNO;
        String SINR;
        String RSRQ;
        String BLER;
        String DLCH;

        try {
            // Cleared before anything else, so even a run that finds no lines sends an empty
            // CALL_FAIL_LIST.
            callFailInfoList.clear();
            Date callfailTime = new Date();
            Date opendate = new Date();
            SimpleDateFormat simpledataformat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat simpledataformat1 = new SimpleDateFormat("yyyyMMdd");

            // If mOpenDate is null or not in yyyyMMdd form, opendate stays at the current time, so
            // under the Korea filter below every record dated before now is left out.
            try {
                if (mOpenDate != null) {
                    opendate = simpledataformat1.parse(mOpenDate);
                    Log.i(TAG, "mOpenDate : " + mOpenDate);
                    Log.i(TAG, "opendate : " + opendate);
                }
            } catch (Exception ie) {
                ie.printStackTrace();
            }

            int csvSize2;
            // The counters are reset only when there is data; with no lines they keep the values
            // they already hold.
            if(CallFail_info_Lines.size() > 0) {
                mTotalCallDrop = 0;
                mNetworkDrop = 0;    //네트워크 이슈
                mEnviromentDrop = 0; //사용자 환경 이슈
                mDeviceDrop = 0;        //사용자 단말 이슈
                mUsimDrop = 0;       //USIM 이슈
                mUnknownDrop = 0;    //UNKNOWN
                mCallConFail = 0;
                mNormalCallDrop = 0;
                //item is tab by tab


                for (int csvFileIndex = 0; csvFileIndex < CallFail_info_Lines.size(); csvFileIndex++) {
                    String[] csv = CallFail_info_Lines.get(csvFileIndex).split("\t");

                    csvSize2 = csv.length;

                    if (csvSize2 > 0) {
                        timestamp = csv[CALLFAIL_LOG_DATE_TEST];
                        // parse reads the yyyy-MM-dd at the start of the timestamp and ignores the
                        // rest. A timestamp that does not start that way throws ParseException and
                        // ends the method through the outer catch.
                        callfailTime = simpledataformat.parse(timestamp);
                        if (!Utils.isFourDigitYear(timestamp)) {
                            Log.i(TAG, "timestamp2 : " + timestamp);
                        }

                        if (CALLFAIL_LOG_CALLTYPE_TEST < csvSize2) {
                            CallType    = String.valueOf(csv[CALLFAIL_LOG_CALLTYPE_TEST]);
                        } else {
                            CallType    = null;
                        }

                        // No bounds check here: lines built by readCallFailLogFile have 44 parts,
                        // but split drops trailing empty strings, so a record whose last values
                        // are all empty can be shorter.
                        PLMN        = String.valueOf(csv[CALLFAIL_LOG_PLMN_TEST]);
                        DLCH        = String.valueOf(csv[CALLFAIL_LOG_DLCH_TEST]);

                        if (CALLFAIL_LOG_CALLSTATE_TEST < csvSize2) {
                            CallState   = String.valueOf(csv[CALLFAIL_LOG_CALLSTATE_TEST]);
                        } else {
                            CallState   = null;
                        }

                        if (CALLFAIL_LOG_EVENTTYPE_TEST < csvSize2) {
                            EventType   = String.valueOf(csv[CALLFAIL_LOG_EVENTTYPE_TEST]);
                        } else {
                            EventType   = null;
                        }

                        if (CALLFAIL_LOG_CAUs_TEST < csvSize2) {
                            CauS   = String.valueOf(csv[CALLFAIL_LOG_CAUs_TEST]);
                        } else {
                            CauS   = null;
                        }

                        if (CALLFAIL_LOG_MULTIRAB_TEST < csvSize2) {
                            MultiRab   = String.valueOf(csv[CALLFAIL_LOG_MULTIRAB_TEST]);
                        } else {
                            MultiRab   = null;
                        }

                        if (CALLFAIL_LOG_SIPRESPONSE_TEST < csvSize2) {
                            SipResponse   = String.valueOf(csv[CALLFAIL_LOG_SIPRESPONSE_TEST]);
                        } else {
                            SipResponse   = null;
                        }

                        if (CALLFAIL_LOG_PHID_TEST < csvSize2) {
                            PSC  = String.valueOf(csv[CALLFAIL_LOG_PHID_TEST]);
                        } else {
                            PSC  = null;
                        }

                        // RSCP and RSRP0 both take the RxP0 value, and ECNO and RSRQ below both
                        // take the RxQ0 value.
                        if (CALLFAIL_LOG_RxP0_TEST < csvSize2) {
                            RSCP = String.valueOf(csv[CALLFAIL_LOG_RxP0_TEST]);
                        } else {
                            RSCP = null;
                        }

                        if (CALLFAIL_LOG_RxP0_TEST < csvSize2) {
                            RSRP0 = String.valueOf(csv[CALLFAIL_LOG_RxP0_TEST]);
                        } else {
                            RSRP0 = null;
                        }

                        if (CALLFAIL_LOG_RxP1_TEST < csvSize2) {
                            RSRP1   = String.valueOf(csv[CALLFAIL_LOG_RxP1_TEST]);
                        } else {
                            RSRP1   = null;
                        }

                        if (CALLFAIL_LOG_RxQ0_TEST < csvSize2) {
                            ECNO   = String.valueOf(csv[CALLFAIL_LOG_RxQ0_TEST]);
                        } else {
                            ECNO   = null;
                        }

                        if (CALLFAIL_LOG_SNR0_TEST < csvSize2) {
                            SINR   = String.valueOf(csv[CALLFAIL_LOG_SNR0_TEST]);
                        } else {
                            SINR   = null;
                        }

                        if (CALLFAIL_LOG_RxQ0_TEST < csvSize2) {
                            RSRQ    = String.valueOf(csv[CALLFAIL_LOG_RxQ0_TEST]);
                        } else {
                            RSRQ    = null;
                        }

                        if (CALLFAIL_LOG_BLER_TEST < csvSize2) {
                            BLER    = String.valueOf(csv[CALLFAIL_LOG_BLER_TEST]);
                        } else {
                            BLER    = null;
                        }

                        Log.i(TAG, "Country code :" + SystemProperties.get("ro.csc.country_code"));
                        // In Korea, records dated before the service open date are left out
                        // entirely, with no counter and no bundle. Elsewhere each record that
                        // parses is counted.
                        if (mCountryCode.equals("KOREA") && opendate.after(callfailTime)) {
                            Log.i(TAG, "CallFail Log opendate : " + opendate + " callfailTime : " + callfailTime);
                        } else {
                            this.log = "View call drop logs";

                            // Each of these fields must be a decimal integer. readCallFailLogFile
                            // fills missing keys with '0', but a value such as an empty string or
                            // '5a' throws NumberFormatException and ends the method through the
                            // outer catch.
                            int eventtype = Integer.valueOf(EventType);
                            int callstate = Integer.valueOf(CallState);
                            int calltype = Integer.valueOf(CallType);
                            int causecode = Integer.valueOf(CauS);
                            int SipR = Integer.valueOf(SipResponse);

                            // Unknown raises mUnknownDrop and Normal raises mNormalCallDrop
                            // without adding a 'callfail' record; each of the other categories
                            // appends one. Each record reaching this point, Normal included, also
                            // gets a bundle and raises mTotalCallDrop.
                            if(typeFactory(calltype, callstate, eventtype, causecode, SipR) == TypeName.Network) {
                                mCallLogInfoList = mCallLogInfoList+"callfail" + "&&" + timestamp + "&&" + CallType
                                        + "&&" + CallState + "&&" + EventType + "&&" + CauS
                                        + "&&" + MultiRab + "&&" + SipResponse + "&&" + PSC + "&&" + RSCP
                                        + "&&" + RSRP0 + "&&" + ECNO + "&&" + SINR + "&&" + RSRQ
                                        + "&&" + BLER+"||";
                                mNetworkDrop++;
                            } else if(typeFactory(calltype, callstate, eventtype, causecode, SipR) == TypeName.Environment) {
                                mCallLogInfoList = mCallLogInfoList+"callfail" + "&&" + timestamp + "&&" + CallType
                                        + "&&" + CallState + "&&" + EventType + "&&" + CauS
                                        + "&&" + MultiRab + "&&" + SipResponse + "&&" + PSC + "&&" + RSCP
                                        + "&&" + RSRP0 + "&&" + ECNO + "&&" + SINR + "&&" + RSRQ
                                        + "&&" + BLER+"||";
                                mEnviromentDrop++;
                            } else if(typeFactory(calltype, callstate, eventtype, causecode, SipR) == TypeName.Device) {
                                mCallLogInfoList = mCallLogInfoList+"callfail" + "&&" + timestamp + "&&" + CallType
                                        + "&&" + CallState + "&&" + EventType + "&&" + CauS
                                        + "&&" + MultiRab + "&&" + SipResponse + "&&" + PSC + "&&" + RSCP
                                        + "&&" + RSRP0 + "&&" + ECNO + "&&" + SINR + "&&" + RSRQ
                                        + "&&" + BLER+"||";
                                mDeviceDrop++;
                            } else if(typeFactory(calltype, callstate, eventtype, causecode, SipR) == TypeName.WrongUSIM) {
                                mCallLogInfoList = mCallLogInfoList+"callfail" + "&&" + timestamp + "&&" + CallType
                                        + "&&" + CallState + "&&" + EventType + "&&" + CauS
                                        + "&&" + MultiRab + "&&" + SipResponse + "&&" + PSC + "&&" + RSCP
                                        + "&&" + RSRP0 + "&&" + ECNO + "&&" + SINR + "&&" + RSRQ
                                        + "&&" + BLER+"||";
                                mUsimDrop++;
                            } else if(typeFactory(calltype, callstate, eventtype, causecode, SipR) == TypeName.Unknown) {
                                mUnknownDrop++;
                            } else if(typeFactory(calltype, callstate, eventtype, causecode, SipR) == TypeName.CallConFail) {
                                mCallLogInfoList = mCallLogInfoList+"callfail" + "&&" + timestamp + "&&" + CallType
                                        + "&&" + CallState + "&&" + EventType + "&&" + CauS
                                        + "&&" + MultiRab + "&&" + SipResponse + "&&" + PSC + "&&" + RSCP
                                        + "&&" + RSRP0 + "&&" + ECNO + "&&" + SINR + "&&" + RSRQ
                                        + "&&" + BLER+"||";
                                mCallConFail++;
                            } else if(typeFactory(calltype, callstate, eventtype, causecode, SipR) == TypeName.Normal) {
                                Log.i(TAG, "NoCount" );
                                mNormalCallDrop++;
                            } else {
                                Log.i(TAG, "No typeFactory");
                            }

                            // PLMN, RSRP1 and DLCH go into this bundle but not into the 'callfail'
                            // text record above.
                            GDBundle call_fail_info = new GDBundle("CALL_FAIL_INFO");
                            call_fail_info.putString("DATE", timestamp);
                            call_fail_info.putString("PLMN", PLMN);
                            call_fail_info.putString("CALLTYPE", CallType);
                            call_fail_info.putString("CALLSTATE", CallState);
                            call_fail_info.putString("EVENTTYPE", EventType);
                            call_fail_info.putString("CAUSE", CauS);
                            call_fail_info.putString("MULTIRAB", MultiRab);
                            call_fail_info.putString("SIP", SipResponse);
                            call_fail_info.putString("PSC", PSC);
                            call_fail_info.putString("RSCP", RSCP);
                            call_fail_info.putString("RSRP0", RSRP0);
                            call_fail_info.putString("RSRP1", RSRP1);
                            call_fail_info.putString("ECNO", ECNO);
                            call_fail_info.putString("SINR", SINR);
                            call_fail_info.putString("RSRQ", RSRQ);
                            call_fail_info.putString("BLER", BLER);
                            call_fail_info.putString("DLCH", DLCH);
                            callFailInfoList.add(call_fail_info);

                            mTotalCallDrop++;
                        }
                    }
                }

                return true;
            }else {
                this.log = "No call drop information...";
                Log.i(TAG, "No call drop information...");
                return false;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Maps an event-type number to a text label. Any value outside the listed ones gives 'Etc',
     * and a non-numeric string makes parseInt throw NumberFormatException.
     */
    @SuppressWarnings("unused")
    private String getDropReason(String CauseCode) {
        String DropReason;
        EventTypeLoop:
        switch(Integer.parseInt(CauseCode)) {
            case  -1://Undefine Call Drop (cause)
                DropReason= "Undefine Call Drop (cause)";
                break EventTypeLoop;

            case   0://Call terminates normally
                DropReason= "Call terminates normally";
                break EventTypeLoop;

            case   1://Network/Disconnect (cause)
                DropReason= "Network/Disconnect (cause)";
                break EventTypeLoop;

            case   2://Network/Release (cause)
                DropReason= "Network/Release (cause)";
                break EventTypeLoop;

            case   3://Network/radio-link Reset (cause)
                DropReason= "Network/radio-link Reset (cause)";
                break EventTypeLoop;

            case   4://Environment/radio-link broken
                DropReason= "Environment/radio-link broken";
                break EventTypeLoop;

            case   5://Network/RRC conn rel (cause)
                DropReason= "Network/RRC conn rel (cause)";
                break EventTypeLoop;

            case  10://Hand-set/Disconnect (cause)
                DropReason= "Hand-set/Disconnect (cause)";
                break EventTypeLoop;

            case  11://Hand-set/Release (cause)
                DropReason= "Hand-set/Release (cause)";
                break EventTypeLoop;

            default:
                DropReason= "Etc";
        }

        return DropReason;
    }

    /**
     * Example: '2' gives 'multi-RAB:O', '1' gives 'multi-RAB:X', and any other string gives
     * 'multi-RAB:-'; a null argument throws on equals.
     */
    @SuppressWarnings("unused")
    private String getMultilabState(String multilabStr) {
        String multiLabSate;

        if(multilabStr.equals("1")) {
            multiLabSate  = "multi-RAB:".concat("X");
        } else if(multilabStr.equals("2")) {
            multiLabSate  = "multi-RAB:".concat("O");
        } else {
            multiLabSate  = "multi-RAB:".concat("-");
        }

        return multiLabSate;
    }

    /**
     * Builds the filter (logtype=100 OR logtype=500 OR logtype=1000), so rows of other log types
     * are not returned by getCallHistoryCursor.
     */
    @SuppressWarnings("unused")
    private String getSelection() {
        String selection = "(logtype=100" +
                " OR " + LOG_TYPE + "=" +  String.valueOf(LOG_TYPE_VIDEO) +
                " OR " + LOG_TYPE + "=" +  String.valueOf(LOG_TYPE_VOLTE_VOICE) + ")";
        return selection;
    }

    /**
     * Picks URI and projection by API level: 26 to 28 query the logs provider with
     * CALL_PROJECTION_OREO and no retry; 29 and later try CALL_PROJECTION_ROS and retry with
     * CALL_PROJECTION_OREO if the query throws; below 26 use CallLog.Calls.CONTENT_URI with
     * CALL_PROJECTION_ALOHA, retrying with CALL_PROJECTION_GB. The cursor may be null, which
     * callers must check.
     */
    private Cursor getCallHistoryCursor(Context context) {
        Cursor cursor = null;

        if(Build.VERSION.SDK_INT < 29 && Build.VERSION.SDK_INT >= 26) {
            cursor = context.getContentResolver().query(
                    CONTENT_URI_OREO,
                    CALL_PROJECTION_OREO,
                    getSelection(),
                    null,
                    DEFAULT_SORT_ORDER);
            Log.i(TAG,"Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
        }
        else if (Build.VERSION.SDK_INT >= 29)
        {
            try{
                cursor = context.getContentResolver().query(
                        CONTENT_URI_OREO,
                        CALL_PROJECTION_ROS,
                        getSelection(),
                        null,
                        DEFAULT_SORT_ORDER);
                Log.i(TAG,"CALL_PROJECTION_ROS Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
            }
            catch (Exception e) {
                cursor = context.getContentResolver().query(
                        CONTENT_URI_OREO,
                        CALL_PROJECTION_OREO,
                        getSelection(),
                        null,
                        DEFAULT_SORT_ORDER);
            }
        }
        else {
            try{
                cursor = context.getContentResolver().query(
                        CONTENT_URI,
                        CALL_PROJECTION_ALOHA,
                        getSelection(),
                        null,
                        DEFAULT_SORT_ORDER);
            }
            catch (Exception e) {
                cursor = context.getContentResolver().query(
                        CONTENT_URI,
                        CALL_PROJECTION_GB,
                        getSelection(),
                        null,
                        DEFAULT_SORT_ORDER);
            }
        }
        return cursor;
    }

    /**
     * Formats in the default time zone, so day boundaries follow the device clock; the result also
     * serves as the key of the weekly maps.
     */
    private String time2String(Long lTime) {
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date(lTime);
        return dataFormat.format(date);
    }

    /**
     * Returns midnight six days ago, which together with today gives a seven-day window. Only
     * hour, minute and second are cleared, so the milliseconds keep their current value.
     */
    private Date getWeekAgo() {
        Calendar calendar = Calendar.getInstance(Locale.KOREA);
        calendar.add(Calendar.DATE, -6);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        return calendar.getTime();
    }

    /**
     * Adds the day of the given date, then recurses one day forward until it reaches today.
     * Example: starting from getWeekAgo it adds seven strings, oldest first. The top-level call
     * returns true only when the given date is already today, since the recursive result is not
     * passed back.
     */
    private Boolean getWeekDate(Date date){

        String sDate = time2String(date.getTime());
        String EndDate = time2String(System.currentTimeMillis());
        this.mWeekDate.add(time2String(date.getTime()));
        Calendar calendar;
        if (sDate.equals(EndDate)) {
            return true;
        } else {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, +1);
            getWeekDate(new Date(calendar.getTimeInMillis()));
        }
        return false;
    }

    /**
     * Clears mWeekDate, rebuilds it from getWeekAgo and returns a map with a zero for each of
     * those days. If the walk does not produce exactly seven days the map comes back empty, and
     * later lookups by day find nothing.
     */
    private Map<String, Integer> initWeeklyCallSummary() {
        Map<String, Integer> initialSampleSize = new HashMap<>();
        this.mWeekDate.clear();

        getWeekDate(getWeekAgo());

        if(mWeekDate.size() == 7) {
            for (String weekdate : this.mWeekDate) {
                initialSampleSize.put(weekdate, 0);
            }
        }
        return initialSampleSize;
    }
    /**
     * Reads ril.actdate through GdSystemProperties, falls back to android.os.SystemProperties by
     * reflection when the value looks unset, and on models whose name contains N96 falls back
     * again to the first line of a call-fail file. A failure in the first read is ignored and
     * leaves openDate empty.
     */
    public String getServiceOpenDate() {
        String openDate = "";
        try {
            openDate = GdSystemProperties.get("ril.actdate", "unknown");
        } catch (Exception e) {
        }

        // Checks by reference for the empty and 'unknown' strings, and by content for any value
        // containing '0000'.
        if (openDate == "" || openDate == "unknown" || openDate.contains("0000")) {
            try {
                Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method getMethod = systemPropertiesClass.getMethod("get", new Class[]{String.class, String.class});
                openDate = (String)getMethod.invoke(systemPropertiesClass, new Object[]{"ril.actdate", "unknown"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i("opendate", Build.MODEL + "/" + Build.MODEL.contains("96"));
        if (Build.MODEL.contains("N96") && (openDate == "" || openDate == "unknown" || openDate.contains("0000"))) {
            // readFirstLine keeps the first line of the last existing file in this list, so the
            // rotated call-fail file wins when it exists. Its first tab field is parsed as
            // yy-MM-dd_HH:mm:ss and turned into yyyyMMdd; a parse failure leaves openDate as it
            // was.
            String filelogs = this.readFirstLine(new String[]{"csdiag_callfail_count.dat", "/data/log/err/csdiag_callfail_info.dat.old"});
            if (filelogs != null && filelogs != "") {
                String result[] = filelogs.split("\t");
                SimpleDateFormat simpledataformat = new SimpleDateFormat("yy-MM-dd_HH:mm:ss");

                try {
                    Date OpenDate = simpledataformat.parse(result[0]);
                    openDate = new SimpleDateFormat("yyyyMMdd").format(OpenDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i(TAG, "result opendate :" + openDate);
        return openDate;
    }

    /**
     * Turns an 8-character yyyyMMdd open date into epoch milliseconds at local midnight of that
     * day, subtracting 1 from the month because Calendar months start at 0. Any other length, or a
     * parse error, returns 0, which getCallLogSummary_Aloha treats as no open-date filter.
     */
    public long getServiceOpenDateinMillis() {
        String openDate = "";
        long retVal = 0;

        try {
            openDate = getServiceOpenDate();

            if (openDate != null && openDate.length() == 8) {
                String year = openDate.substring(0, 4);
                String Month = openDate.substring(4, 6);
                String Day = openDate.substring(6, 8);
                Calendar aCal = Calendar.getInstance();
                Calendar GivenDate = Calendar.getInstance(Locale.KOREA);
                GivenDate.set(Calendar.YEAR, Integer.parseInt(year));
                GivenDate.set(Calendar.MONTH, Integer.parseInt(Month) - 1);
                GivenDate.set(Calendar.DAY_OF_MONTH, Integer.parseInt(Day));
                GivenDate.set(Calendar.HOUR_OF_DAY, 0);
                GivenDate.set(Calendar.MINUTE, 0);
                GivenDate.set(Calendar.SECOND, 0);
                retVal = GivenDate.getTimeInMillis();
                Log.i(TAG, "opendate :" + year + "/" + Month + "/" + Day + "/" + retVal);
            }
        } catch (Exception e) {
        }

        return retVal;
    }

    /**
     * Walks the filtered call history once and writes every row to call_log.txt. For rows that
     * pass the open-date filter it builds a detail bundle, counts the row by log type and call
     * type, and adds dialed and received calls from the last seven days to the weekly maps. Sends
     * the totals as CALLSUMMARY_TOTAL_INFO even when the cursor is null or empty, and returns
     * false in every case.
     */
    @SuppressWarnings({"unused", "BanJNI"})
    private boolean getCallLogSummary_Aloha(Context context) {
        StringBuilder sb = new StringBuilder();
        callDetailInfo.clear();
        int recvCall = 0;
        int dialCall = 0;
        int missedCall = 0;
        int vmCall = 0;

        int recvVideoCall = 0;
        int dialVideoCall = 0;
        int missedVideoCall = 0;
        int vmVideoCall = 0;

        int recvVolteCall = 0;
        int dialVolteCall = 0;
        int missedVolteCall = 0;
        int vmVolteCall = 0;

        int rejected3g = 0;
        int rejected4g = 0;
        int rejectedVideoCall = 0;
        int rejectList3g = 0;
        int rejectList4g = 0;
        int rejectListVideo = 0;
        String ThirdAppName = "";

        String startDate = null;
        String endDate = null;
        Cursor cursor = getCallHistoryCursor(context);
        this.weeklyCallSummary = new HashMap<>();
        // Both maps come from initWeeklyCallSummary; the second call clears and rebuilds mWeekDate
        // with the same seven days, so the two maps share one key set.
        this.weeklyCallSummary = initWeeklyCallSummary();
        this.weeklyReceiveSummary = new HashMap<>();
        this.weeklyReceiveSummary = initWeeklyCallSummary();

        final PackageManager pm = this.mContext.getPackageManager();

        String openDateinStr = getServiceOpenDate();
        Log.i(TAG, "openDate: " + openDateinStr);
        String CallDuration = "";
        String ThirdCallEnd = "";
        String CallDate = "";
        String CallType = "";
        int LogType = -1;
        int CallEndType = -1;
        long CallDatelong = 0;
        // The optional columns depend on which projection the query ended up with, so each is read
        // only if the cursor reports its name.
        boolean isAvaliable_CallEndType = cursor != null && Arrays.asList(cursor.getColumnNames()).contains(SEC_END_TYPE);
        boolean isAvaliable_ThirdCall = cursor != null && Arrays.asList(cursor.getColumnNames()).contains(END_CALL_THIRDAPP_NAME);
        boolean isAvaliable_LogType = cursor != null && Arrays.asList(cursor.getColumnNames()).contains(LOG_TYPE);
        long AvailableCallDate = getServiceOpenDateinMillis();
        try {
            // Wrapped so that a null cursor does not stop the method; the null check below then
            // skips the loop.
            cursor.moveToFirst();
        }catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null && cursor.getCount() > 0) {
            do {
                LogType = -1;
                CallEndType = -1;
                CallDuration = "";
                ThirdAppName = "";
                CallType = cursor.getString(cursor.getColumnIndex(TYPE));
                CallDatelong = cursor.getLong(cursor.getColumnIndex(DATE));
                if(isAvaliable_LogType) {
                    try {
                        LogType = cursor.getInt(cursor.getColumnIndex(LOG_TYPE));
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogType = -1;
                    }
                }

                if(isAvaliable_CallEndType) {
                    try{
                        CallEndType = cursor.getInt(cursor.getColumnIndex(SEC_END_TYPE));
                    } catch (Exception e) {
                    }
                }
                // Formatted with the shared yyyy/MM/dd HH:mm:ss pattern, used both for the file
                // line and for the TIME value of the bundle.
                CallDate  =  YMDHMSFormat.format(new Date(CallDatelong));

                try {
                    CallDuration = cursor.getString(cursor.getColumnIndex(DURATION));
                } catch (Exception e) {
                }
                // The third-party end-call column holds a package name, from which the app label
                // is looked up; an uninstalled package leaves ThirdAppName empty. ThirdCallEnd
                // itself is not reset between rows.
                if(isAvaliable_ThirdCall) {
                    try {
                        ThirdCallEnd  = cursor.getString(cursor.getColumnIndex(END_CALL_THIRDAPP_NAME));
                        if (ThirdCallEnd != null) {
                            Log.i(TAG, "appPackageName : " + ThirdCallEnd);
                            ThirdAppName = "";
                            try {
                                final ApplicationInfo ai = pm.getApplicationInfo(ThirdCallEnd, 0);
                                ThirdAppName = pm.getApplicationLabel(ai).toString();
                            } catch (final PackageManager.NameNotFoundException e) {
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Every row goes into the file text, including rows the open-date filter below
                // leaves out. Example: a dialed voice call of 35 seconds with no end-type column
                // gives time,100,2,35,-1.
                sb.append(String.format( "%s,%s,%s,%s,%s\n", CallDate,  LogType, CallType, CallDuration, CallEndType));

                // A row counts when the country is not KOREA, when no open date is known (0), or
                // when the call is at or after the open date.
                if (!this.mCountryCode.equals("KOREA") || AvailableCallDate == 0 || CallDatelong >= AvailableCallDate) {
                    GDBundle call_detail_info = new GDBundle("CALL_DETAIL_INFO");
                    call_detail_info.putString("TIME", CallDate);
                    call_detail_info.putString("LOGTYPE", String.valueOf(LogType));
                    call_detail_info.putString("CALL_TYPE", CallType);
                    call_detail_info.putString("DURATION", CallDuration);
                    call_detail_info.putString("CALLENDTYPE", String.valueOf(CallEndType));
                    call_detail_info.putString("3RDCALLEND_APP", ThirdAppName);
                    Log.i(TAG,"callEndType");
                    callDetailInfo.add(call_detail_info);

                    // A log type of -1 (column absent or unreadable), or any value other than the
                    // three constants, adds the detail bundle but no count.
                    switch (LogType) {
                        case LOG_TYPE_CALL:
                            if(MESSAGE_TYPE_RECEIVED.equals(CallType)) { recvCall++; }
                            else if(MESSAGE_TYPE_DIALED.equals(CallType)) { dialCall++; }
                            else if(MESSAGE_TYPE_MISSED.equals(CallType)) { missedCall++; }
                            else if(MESSAGE_TYPE_VOICEMAIL.equals(CallType)) { vmCall++; }
                            else if(MESSAGE_TYPE_REJECTED.equals(CallType)) { rejected3g++; }
                            else if(MESSAGE_TYPE_REFUSEDLIST.equals(CallType)) { rejectList3g++; }
                            break;
                        case LOG_TYPE_VIDEO:
                            if(MESSAGE_TYPE_RECEIVED.equals(CallType)) { recvVideoCall++; }
                            else if(MESSAGE_TYPE_DIALED.equals(CallType)) { dialVideoCall++; }
                            else if(MESSAGE_TYPE_MISSED.equals(CallType)) { missedVideoCall++; }
                            else if(MESSAGE_TYPE_VOICEMAIL.equals(CallType)) { vmVideoCall++; }
                            else if(MESSAGE_TYPE_REJECTED.equals(CallType)) { rejectedVideoCall++; }
                            else if(MESSAGE_TYPE_REFUSEDLIST.equals(CallType)) { rejectListVideo++; }
                            break;
                        case LOG_TYPE_VOLTE_VOICE:
                            if(MESSAGE_TYPE_RECEIVED.equals(CallType)) { recvVolteCall++; }
                            else if(MESSAGE_TYPE_DIALED.equals(CallType)) { dialVolteCall++; }
                            else if(MESSAGE_TYPE_MISSED.equals(CallType)) { missedVolteCall++; }
                            else if(MESSAGE_TYPE_VOICEMAIL.equals(CallType)) { vmVolteCall++; }
                            else if(MESSAGE_TYPE_REJECTED.equals(CallType)) { rejected4g++; }
                            else if(MESSAGE_TYPE_REFUSEDLIST.equals(CallType)) { rejectList4g++; }
                            break;
                    }

                    String strDate = time2String(cursor.getLong(cursor.getColumnIndex(DATE)));
                    // Rows come newest first, so startDate is the newest counted row. endDate is
                    // set only when the cursor's last row passes the filter; otherwise it stays
                    // null.
                    if(startDate == null) startDate = strDate;
                    if(cursor.isLast()) endDate = strDate;
                    try {
                        // Only calls after midnight six days ago feed the weekly maps: dialed (2)
                        // goes to weeklyCallSummary, received (1) to weeklyReceiveSummary, and
                        // other types are ignored. A null CallType throws on equals and is caught,
                        // skipping that row's weekly update.
                        if (getWeekAgo().before(new Date(cursor.getLong(cursor.getColumnIndex(DATE))))) {
                            int count = 0;
                            int recvCount = 0;
                            if (this.weeklyCallSummary.containsKey(strDate)) {
                                count = this.weeklyCallSummary.get(strDate);
                            }
                            if (this.weeklyReceiveSummary.containsKey(strDate)) {
                                recvCount = this.weeklyReceiveSummary.get(strDate);
                            }
                            if(CallType.equals("2")) {
                                this.weeklyCallSummary.put(time2String(cursor.getLong(cursor.getColumnIndex(DATE))), count+1);
                            } else if (CallType.equals("1")) {
                                this.weeklyReceiveSummary.put(time2String(cursor.getLong(cursor.getColumnIndex(DATE))), recvCount+1);
                            }
                        }
                    }catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            } while (cursor.moveToNext());
            // Written only when the cursor had rows; callLog replaces any earlier file of this
            // name.
            callLog("call_log.txt", sb.toString());
        }

        // rows are sorted newest first, so the last row holds the first date
        sendDiagMessage(new GDNotiBundle("CALLSUMMARY_TOTAL_INFO")
                .putString("FIRSTDATE", endDate)
                .putString("LASTDATE", startDate)
                .putString("3G_CALL_RECEIVED", String.valueOf(recvCall))
                .putString("3G_CALL_DIALED", String.valueOf(dialCall))
                .putString("3G_CALL_MISSED", String.valueOf(missedCall))
                .putString("3G_CALL_VOICEMAIL", String.valueOf(vmCall))
                .putString("3G_CALL_REJECTED", String.valueOf(rejected3g))
                .putString("3G_CALL_REJECT_LIST", String.valueOf(rejectList3g))
                .putString("4G_CALL_RECEIVED", String.valueOf(recvVolteCall))
                .putString("4G_CALL_DIALED", String.valueOf(dialVolteCall))
                .putString("4G_CALL_MISSED", String.valueOf(missedVolteCall))
                .putString("4G_CALL_VOICEMAIL", String.valueOf(vmVolteCall))
                .putString("4G_CALL_REJECTED", String.valueOf(rejected4g))
                .putString("4G_CALL_REJECT_LIST", String.valueOf(rejectList4g))
                .putString("VIDEO_CALL_RECEIVED", String.valueOf(recvVideoCall))
                .putString("VIDEO_CALL_DIALED", String.valueOf(dialVideoCall))
                .putString("VIDEO_CALL_MISSED", String.valueOf(missedVideoCall))
                .putString("VIDEO_CALL_VOICEMAIL", String.valueOf(vmVideoCall))
                .putString("VIDEO_CALL_REJECTED", String.valueOf(rejectedVideoCall))
                .putString("VIDEO_CALL_REJECT_LIST", String.valueOf(rejectListVideo)));
        if (cursor != null) cursor.close();
        return false;
    }

    /**
     * Sends the week as 'day,dialed,received' entries joined by ';' in mWeekDate order, with the
     * trailing ';' removed. Example: two days with 2 dialed, 0 received and 0 dialed, 1 received
     * give D1,2,0;D2,0,1. It needs getCallLogSummary_Aloha first; a day missing from a map prints
     * null, and an empty week makes deleteCharAt throw, which is caught, so an empty string is
     * sent.
     */
    @SuppressWarnings("unused")
    public void getWeeklyCallLog () {
        StringBuilder sb = new StringBuilder();
        for (String callDate : this.mWeekDate) {
            sb.append(callDate);
            sb.append(",");
            sb.append(this.weeklyCallSummary.get(callDate));
            sb.append(",");
            sb.append(this.weeklyReceiveSummary.get(callDate));
            sb.append(";");
        }
        try {
            sb.deleteCharAt(sb.length()-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendDiagMessage(new GDNotiBundle("WEEKLY_CALL_INFO")
                .putString("WEEKLY_CALL", sb.toString()));
    }

    /**
     * On API 25 and later, reads the blocked-number provider and adds one masked-number bundle per
     * row. If reading a row throws, the cursor is closed and the method returns, keeping the
     * bundles already added.
     */
    @SuppressWarnings({"unused", "BanJNI"})
    public void getBlockedNumbers(Context context) {
        blockedCallInfo.clear();

        if(Build.VERSION.SDK_INT > 24) {
            Cursor c = context.getContentResolver().query(BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                    new String[] { BlockedNumberContract.BlockedNumbers.COLUMN_ID,
                            BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER,
                            BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER},
                    null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // The row count fixes the number of iterations, and moveToNext is called at
                    // the end of each one.
                    int count = c.getCount();
                    String phoneNum;

                    for(int i = 0; i < count; i++) {
                        try {
                            phoneNum = c.getString(c.getColumnIndex(
                                    BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER));
                            String num = SetPhoneNumMask(phoneNum);

                            GDBundle blocke_call_info_item = new GDBundle("BLOCK_CALL_INFO");
                            Log.i(TAG, "number Phone number : " + num);
                            blocke_call_info_item.putString("PHONE_NUMBER", num);
                            blockedCallInfo.add(blocke_call_info_item);

                            c.moveToNext();
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                            c.close();
                            return;
                        }
                    }
                }
                c.close();
            }
        }

    }

    /**
     * Replaces every character except the last four with '*'. Example: ABCDEFGH becomes ****EFGH.
     * A string of four characters or fewer is returned unchanged, and null gives an empty string.
     */
    public String SetPhoneNumMask(String number) {
        if(number == null) return "";

        StringBuilder retVal = new StringBuilder();

        try {
            char[] masking = number.toCharArray();

            for(int i = 0; i < number.length()- 4; i++){
                masking[i] = '*';
            }

            retVal = retVal.append(masking);
            return String.valueOf(retVal);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Holds the instance lock for the whole write. Creates the directory when it is missing,
     * replaces the named file with this text plus a trailing newline, and prints any error without
     * passing it on.
     */
    public synchronized void callLog(String name, String call_log_list) {
        File path = new File(CALL_LOG_PATH);
        if(!path.exists()) {
            if(path.mkdirs()) {
                Log.i(TAG,"log dir maked");
            } else {
                Log.i(TAG,"log dir make failed");
            }
        }

        File file = new File(CALL_LOG_PATH + File.separator + name);

        try {
            // Deleting first means the append-mode writer below starts from an empty file.
            if (file.exists()) file.delete();
            if(file.createNewFile())
                Log.i(TAG, "create file created");

            BufferedWriter bufferedWriter =
                    new BufferedWriter(new FileWriter(file.getAbsolutePath(), true));
            bufferedWriter.write(String.format("%s", call_log_list));
            bufferedWriter.write("\n");
            bufferedWriter.flush();
            bufferedWriter.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Visits the paths in order; for each existing file it clears the buffer and reads the first
     * line, so the result is the first line of the last existing file. An I/O error stops the loop
     * with whatever was read so far. Returns an empty string when no file exists or all are empty.
     */
    @SuppressWarnings("unused")
    private String readFirstLine(String[] logFilePaths) {
        final StringBuilder log = new StringBuilder();

        FileReader fileReader = null;
        BufferedReader bufReader = null;
        for (int i=0; i<logFilePaths.length; i++) {

            try {
                File devFile = new File(logFilePaths[i]);
                if (devFile.exists()) {
                    log.setLength(0);
                    fileReader = new FileReader(devFile.getAbsolutePath());
                    bufReader = new BufferedReader(fileReader);
                    String data = bufReader.readLine();
                    if (data != null) {
                        log.append(data);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                break;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            } finally {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (Exception e) {
                    }
                }
                if (bufReader != null) {
                    try {
                        bufReader.close();
                    } catch (Exception e) {
                    }
                }
            }

        }
        return log.toString();
    }

    /**
     * Reads up to 500 call-log entries newest first, counting received (1), dialed (2), missed (3)
     * and all other types. It appends a 'log' record to mCallLogInfoList, sends CALLFAIL_LOG_INFO,
     * and sets mCallDate to the time of the last, oldest entry read and mTotalCallLog to the
     * number read. Returns false when the query returns null or no rows.
     */
    @SuppressWarnings("unused")
    private boolean getCallLogSummary() {
        int nCall = 0;
        int rCall = 0;
        int dCall = 0;
        int mCall = 0;
        int eCall = 0;
        String eTime = "";
        String sTime = "";

        Cursor callLogCursor = this.mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, CALL_PROJECTION, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);

        if(callLogCursor != null && callLogCursor.moveToFirst()) {
            if(callLogCursor.getCount() <= 0) { }
            else {
                while (!callLogCursor.isAfterLast()) {
                    ++nCall;
                    String type = callLogCursor.getString(callLogCursor.getColumnIndex(CallLog.Calls.TYPE));

                    if("1".equals(type)) {
                        ++rCall;
                    } else if("2".equals(type)) {
                        ++dCall;
                    } else if("3".equals(type)) {
                        ++mCall;
                    } else {
                        ++eCall;
                    }

                    long date = callLogCursor.getLong(callLogCursor.getColumnIndex(CallLog.Calls.DATE));
                    // The fixed en-US locale gives ASCII digits, so makeCallDropLogText can strip
                    // the separators from this value and parse it as a number.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", new Locale("en", "US"));
                    eTime = simpleDateFormat.format(new Date(date));

                    if(nCall == 1) {
                        sTime = eTime;
                    }

                    callLogCursor.moveToNext();

                    // Stops at 500 entries, so mTotalCallLog never exceeds 500 and, when more
                    // entries exist, eTime is the time of the 500th newest.
                    if(nCall == 500) {
                        break;
                    }
                }

                mCallLogInfoList = mCallLogInfoList+"log" + "&&" +eTime+"&&"+
                        Integer.toString(rCall)+"&&"+Integer.toString(dCall)+ "&&" +
                        Integer.toString(mCall)+"&&"+Integer.toString(eCall)+"&&"+
                        sTime+"||";
                sendDiagMessage(new GDNotiBundle("CALLFAIL_LOG_INFO")
                        .putString("DATE", eTime)
                        .putString("RECV", Integer.toString(rCall))
                        .putString("DIAL", Integer.toString(dCall))
                        .putString("MISSED", Integer.toString(mCall))
                        .putString("ELSE", Integer.toString(eCall))
                        .putString("STARTDATE", sTime));
                // makeCallDropLogText compares drop-log times against this value.
                mCallDate = eTime;
                mTotalCallLog = rCall+dCall+mCall+eCall;

                callLogCursor.close();
                return true;
            }
        }

        if (callLogCursor != null) callLogCursor.close();
        return false;
    }
    /**
     * Turns mTotalCallLog and the drop counters into a rate, a grade and a result, stored in
     * mTotalResult and sent as CALLDROP_TOTAL_INFO. Only device, network and environment drops
     * lower the rate, computed as (calls - (device + network + environment)) / calls * 100; USIM,
     * unknown, normal and connection-failure counts are reported but not subtracted.
     */
    @SuppressWarnings("unused")
    private void getCallLogResult() {
        Log.i(TAG, "cEndlogCount: " + cEndlogCount);
        Log.i(TAG,"mTotalCallDrop : " + mTotalCallDrop);
        String mTotalCallGrade;
        String mTotalCallRate;
        String mTotalCallTestResult = "pass";
        // Example: 200 calls with 6 recorded drops, 2 device, 3 network and 1 environment, give
        // (200 - 6) / 200 * 100 = 97.00%, grade A, pass.
        if ((mTotalCallDrop != 0) && (mTotalCallLog >= 100)) {
            Double dCallrate;
            Log.i(TAG, "mTotalCallLog: " + mTotalCallLog);
            Log.i(TAG, "mTotalCallDrop: " + mTotalCallDrop);
            // If categorized drops outnumber calls, the call total becomes their sum plus
            // cEndlogCount. Example: 120 calls with 130 such drops and 20 CEND rows give a total
            // of 150 and a rate of 20 / 150 * 100 = 13.33%, grade D.
            if ((mTotalCallLog - (mDeviceDrop + mNetworkDrop + mEnviromentDrop)) < 0) {
                mTotalCallLog = mDeviceDrop + mNetworkDrop + mEnviromentDrop + cEndlogCount;
            }
            Log.i(TAG, "after mTotalCallLog: " + mTotalCallLog);
            dCallrate = ((double)(mTotalCallLog - (mDeviceDrop + mNetworkDrop + mEnviromentDrop)) / mTotalCallLog) * 100;

            Log.i(TAG,"getCallLogResult mDeviceDrop : " + mDeviceDrop
                    + " mNetworkDrop : " +mNetworkDrop+ " mEnviromentDrop : " + mEnviromentDrop);
            Log.i(TAG, "dCallrate: " + dCallrate);

            // Thresholds: 97.5 and above is S, 95 and above A (both pass), 90 and above B, 85 and
            // above C, below 85 D (all three check).
            if (dCallrate >= 97.5) {
                mTotalCallGrade = "S";
                mTotalCallTestResult = "pass";
            } else if (dCallrate >= 95) {
                mTotalCallGrade = "A";
                mTotalCallTestResult = "pass";
            } else if (dCallrate >= (float) 90) {
                mTotalCallGrade = "B";
                mTotalCallTestResult = "check";
            } else if (dCallrate >= (float) 85) {
                mTotalCallGrade = "C";
                mTotalCallTestResult = "check";
            } else if (dCallrate < (float) 85) {
                mTotalCallGrade = "D";
                mTotalCallTestResult = "check";
            } else {
                mTotalCallGrade = "";
                mTotalCallTestResult = "";
            }
            mTotalCallRate = String.format(Locale.US, "%.2f",
                    dCallrate) + "%";
        } else if ((mTotalCallDrop >= 10) && (mTotalCallLog < 100)&& (mTotalCallLog != 0)) {
            // This branch covers fewer than 100 calls with 10 or more drops and grades them with
            // the same thresholds and the same adjustment for drops that outnumber calls.
            if ((mTotalCallLog - (mDeviceDrop + mNetworkDrop + mEnviromentDrop)) < 0) {
                mTotalCallLog = mDeviceDrop + mNetworkDrop + mEnviromentDrop + cEndlogCount;
            }
            Log.i(TAG, "mTotalCallLog: " + mTotalCallLog);
            Log.i(TAG, "mTotalCallDrop: " + mTotalCallDrop);
            Double dCallrate;
            dCallrate = ((double)(mTotalCallLog - (mDeviceDrop + mNetworkDrop + mEnviromentDrop)) / mTotalCallLog) * 100;
            if (dCallrate >= 97.5) {
                mTotalCallGrade = "S";
                mTotalCallTestResult = "pass";
            } else if (dCallrate >= 95) {
                mTotalCallGrade = "A";
                mTotalCallTestResult = "pass";
            } else if (dCallrate >= (float) 90) {
                mTotalCallGrade = "B";
                mTotalCallTestResult = "check";
            } else if (dCallrate >= (float) 85) {
                mTotalCallGrade = "C";
                mTotalCallTestResult = "check";
            } else if (dCallrate < (float) 85) {
                mTotalCallGrade = "D";
                mTotalCallTestResult = "check";
            } else {
                mTotalCallGrade = "E";
                mTotalCallTestResult = "";
            }
            mTotalCallRate = String.format(Locale.US, "%.2f",
                    dCallrate) + "%";
        } else if ((mTotalCallDrop == 0) && (mTotalCallLog >= 100)) {
            Log.i(TAG, "mTotalCallDrop == 0 && mTotalCallLog >= 100" +
                    "mTotalCallLog mDeviceDrop : " + mDeviceDrop
                    +" mNetworkDrop : " +mNetworkDrop+ " mEnviromentDrop : " + mEnviromentDrop);
            // No drops over 100 or more calls: a fixed 100.00% and grade S, with the result
            // keeping its initial 'pass'.
            mTotalCallRate = String.format(Locale.US, "%.2f", 100.0) + "%";
            mTotalCallGrade = "S";
        } else if((mTotalCallDrop != 0) && (mTotalCallLog < 100) && (mTotalCallLog >0)){
            Double dCallrate;
            dCallrate = ((double) (mTotalCallLog - (mDeviceDrop + mNetworkDrop + mEnviromentDrop)) / mTotalCallLog) * 100;
            Log.i(TAG, "mTotalCallDrop != 0 && (mTotalCallLog < 100 && mTotalCallLog !=0)" +
                    "mTotalCallLog mDeviceDrop : " + mDeviceDrop
                    +" mNetworkDrop : " +mNetworkDrop+ " mEnviromentDrop : " + mEnviromentDrop);
            if (dCallrate >= 97.5) {
                mTotalCallGrade = "S";
                mTotalCallTestResult = "pass";
            } else if (dCallrate >= (float)95) {
                mTotalCallGrade = "A";
                mTotalCallTestResult = "pass";
            } else if (dCallrate >= (float)90) {
                mTotalCallGrade = "B";
                mTotalCallTestResult = "check";
            } else if (dCallrate >= (float)85) {
                mTotalCallGrade = "C";
                mTotalCallTestResult = "check";
            } else if (dCallrate < (float)85) {
                mTotalCallGrade = "D";
                mTotalCallTestResult = "check";
            }else {
                mTotalCallGrade = "";
                mTotalCallTestResult = "";
            }
            mTotalCallRate = String.format(Locale.US, "%.2f",
                    dCallrate) + "%";
        } else if ((mTotalCallDrop == 0) && (mTotalCallLog < 100) && (mTotalCallLog != 0)) {
            Log.i(TAG, "mTotalCallDrop == 0 && mTotalCallLog < 100 && mTotalCallLog >= 10" +
                    "mTotalCallLog mDeviceDrop : " + mDeviceDrop
                    + " mNetworkDrop : " + mNetworkDrop + " mEnviromentDrop : " + mEnviromentDrop);
            mTotalCallRate = String.format(Locale.US, "%.2f", 100.0) + "%";
            mTotalCallGrade = "S";
        }else {
            Log.i(TAG, "mTotalCallLog: " + mTotalCallLog);
            Log.i(TAG, "mTotalCallDrop: " + mTotalCallDrop);
            // Reached when mTotalCallLog is 0, so rate, grade and result are all na.
            mTotalCallRate = "na";
            mTotalCallGrade = "na";
            mTotalCallTestResult = "na";
        }
        // With no calls the stored result is just 'na'; otherwise ten fields precede the records.
        // Example: pass||S||100.00%||120||0||0||0||0||0||0|| followed by the log record.
        if (mTotalCallLog == 0) {
            mTotalResult = "na";
        } else {
            mTotalResult = mTotalCallTestResult + "||" +    //pass or check
                    mTotalCallGrade + "||" +                //grade
                    mTotalCallRate +"||" +                  //callrate
                    mTotalCallLog + "||" +                  //total_callcount
                    mTotalCallDrop + "||" +                 //total_dropcount
                    mDeviceDrop+ "||" +                 //total_drop_device
                    mNetworkDrop+ "||" +                //total_drop_nw
                    mEnviromentDrop+ "||" +                //total_drop_env
                    mUsimDrop+ "||" +                //total_drop_usim
                    mUnknownDrop+ "||" +                //total_drop_unknown
                    mCallLogInfoList;                  //logs
        }
        Log.i(TAG,"mTotalResult: " + mTotalResult);
        // Sent even when the result is "na". TOTAL_DROP_NORMAL reports mNormalCallDrop, which
        // is reset with the other drop counters.
        sendDiagMessage(new GDNotiBundle("CALLDROP_TOTAL_INFO")
                .putString("GRADE", mTotalCallGrade)                                        //grade
                .putString("CALLRATE", mTotalCallRate)                                        //callrate
                .putString("TOTAL_CALL_LOG", String.valueOf(mTotalCallLog))       //total_callcount
                .putString("TOTAL_CALL_DROP", String.valueOf(mTotalCallDrop))      //total_dropcount
                .putString("TOTAL_DROP_DEVICE", String.valueOf(mDeviceDrop)) //total_drop_device
                .putString("TOTAL_DROP_NW", String.valueOf(mNetworkDrop))       //total_drop_nw
                .putString("TOTAL_DROP_ENV", String.valueOf(mEnviromentDrop))   //total_drop_env
                .putString("TOTAL_DROP_USIM", String.valueOf(mUsimDrop))       //total_drop_usim
                .putString("TOTAL_DROP_UNKN", String.valueOf(mUnknownDrop))    //total_drop_unknown
                .putString("TOTAL_DROP_CALLFAIL", String.valueOf(mCallConFail)) //Call Fail
                .putString("TOTAL_DROP_NORMAL", String.valueOf(mNormalCallDrop))
                .putString("TOTAL_DROP_CEND", String.valueOf(cEndlogCount))); //CallEndInfo
    }

    /**
     * Records the result type together with the network, environment and device drop counts and
     * the total drop count. On the NA and NS paths these counters hold whatever earlier steps or
     * runs left in them.
     */
    private void setGdResult(Defines.ResultType resType) {
        GdResultTxt gdResult = new GdResultTxt("AG", "UpdateCallDrop_Result", Utils.getResultString(resType));
        gdResult.addValue("CallDropCount_Net", mNetworkDrop);
        gdResult.addValue("CallDropCount_Env", mEnviromentDrop);
        gdResult.addValue("CallDropCount_Dev", mDeviceDrop);
        gdResult.addValue("CallDropCount_RF", mTotalCallDrop);

        setResult(resType, new GdResultTxtBuilder(mContext, Utils.getResultString(resType), getDiagCode(), "", gdResult));
    }

    /**
     * Any exception reported through the base class gives NA.
     */
    @Override
    public void handleGdException(GDBundle result_info) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Ignores the bundle list and the activity type and reports only the result type.
     */
    @Override
    protected void setGdResult(Defines.ResultType resType, GDBundle diagList, int activity_type) {
    	setGdResult(resType);
    }
}
