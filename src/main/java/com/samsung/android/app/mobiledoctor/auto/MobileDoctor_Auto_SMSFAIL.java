/*
 * Scans the communication big-data records for SMS send failures, then sets a result and posts a
 * list of the failures it found. startDiagnosis first settles test-SIM Korea targets, excepted
 * tests and Wi-Fi-only devices without reading anything. Otherwise a background thread calls
 * getSMSFailInfo. That method runs readSMSFailLogFile to fill SMSFail_info_Lines, then
 * makeSMSFLogText, which keeps the entries from the last month and fills mSmsFailureList,
 * mSMSFailLogInfoList and the static mTotalSMSFail. The fields are shared between these steps, so
 * the steps must run in that order, and the thread resets them before each run.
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

/**
 * Registers this unit as automatic, non-repair diagnostic code AGO.
 */
@DiagnosticsUnitAnno(DiagCode = "AGO", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_SMSFAIL extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_SMSFAIL";


    /**
     * Tab-joined lines of the form date, then each matching ENDR or ITER value, written by
     * readSMSFailLogFile and read by makeSMSFLogText.
     */
    private List<String> SMSFail_info_Lines = new ArrayList<>();
    /**
     * Column indexes into a tab-split SMSFail_info_Lines entry: 0 is the date and 1 is the first
     * failure marker.
     */
    private final int SMSF_LOG_DATE = 0;
    private final int SMSF_LOG_ENDR = 1;
    /**
     * Static, so every instance shares it; it is zeroed at the start of each run and counts only
     * entries inside the one-month window.
     */
    public static int mTotalSMSFail = 0;
    /**
     * One SMS_FAIL_INFO bundle per counted failure, with DATE and ENDR keys; SendResult posts this
     * list.
     */
    private List<GDBundle> mSmsFailureList = new ArrayList<>();

    /**
     * Accumulates one "SMSFail&&date&&endr||" segment per counted failure.
     */
    String mSMSFailLogInfoList = "";
    public String mTotalResult = "";
    /**
     * Cutoff as an eight-digit yyyyMMdd string, one month before now.
     */
    private String m_Date;
    private int logCount;

    @Override
    public void Initialize(Context context, Handler handler) {
        this.mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        // A test SIM on a Korea target ends as NS after a TEST_SIM notification, and SendResult is
        // not called on this path.
        if (GdCpManager.mIsTestSimCard && GdPreferences.get(this.mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            sendDiagMessage(new GDNotiBundle("TEST_SIM").putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
            setGdResult(Defines.ResultType.NS);
            return;
        } else if (isExceptedTest(getDiagCode()) || DeviceInfoManager.mWifiOnly) {
            if (isExceptedTest(getDiagCode())) {
                Log.i(TAG, "This device is Wifi-only model - N/A");
                setGdResult(Defines.ResultType.NA);
                SendResult("SMSFail||na");
                Log.i(TAG, "[total count] na");
            } else if (DeviceInfoManager.mWifiOnly) {
                Log.i(TAG, "This device is Wifi-only model - NS");
                setGdResult(Defines.ResultType.NS);
                SendResult("SMSFail||na");
                Log.i(TAG, "[total count] ns");
            } else {
                Log.i(TAG, "This device is Wifi-only model - N/A");
                setGdResult(Defines.ResultType.NA);
                SendResult("SMSFail||na");
                Log.i(TAG, "[total count] na");
            }
        } else {
            // Runs off the caller's thread because getSMSFailInfo sleeps for 1.5 s and queries the
            // report database.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mTotalSMSFail = 0;
                    // The "na" payload stays unless the read succeeds.
                    String mResult = "SMSFail||na";
                    if (!DeviceInfoManager.mWifiOnly) {
                        mSMSFailLogInfoList = "";
                        mSmsFailureList.clear();
                        boolean mResponsThread = getSMSFailInfo();
                        // The summary is prefixed with "check||", so the contains test below
                        // matches and one or more failures give CHECK.
                        if (mResponsThread && mTotalSMSFail > 0) {
                            mTotalResult = "check||" + mSMSFailLogInfoList;
                            mResult = "SMSFail||" + mTotalResult;
                            if (mTotalResult.contains("fail") || mTotalResult.contains("check")) {
                                setGdResult(Defines.ResultType.CHECK);
                                Log.i(TAG, "[total count] fail");
                            } else {
                                setGdResult(Defines.ResultType.PASS);
                                Log.i(TAG, "[total count] fail");
                            }
                        } else if (mResponsThread && mTotalSMSFail == 0) {
                            mTotalResult = "pass||" + mSMSFailLogInfoList;
                            mResult = "SMSFail||" + mTotalResult;
                            setGdResult(Defines.ResultType.PASS);
                            Log.i(TAG, "[total count] pass");
                        } else {
                            Log.i(TAG, "not support");
                            setGdResult(Defines.ResultType.NA);
                            Log.i(TAG, "[total count] na");
                        }
                    } else {
                        Log.i(TAG, "not support");
                        setGdResult(Defines.ResultType.NA);
                        Log.i(TAG, "[total count] na");
                    }
                    SendResult(mResult);
                }
            }).start();
        }
    }

    /**
     * Returns false when the records can't be read, otherwise whatever makeSMSFLogText returns. An
     * interrupted sleep is only printed and the read goes on.
     */
    private boolean getSMSFailInfo() {
        boolean makeBigComList = false;
        try {
            mTotalSMSFail = 0;
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!readSMSFailLogFile()) {
            return false;
        }
        if (makeSMSFLogText()) {
            makeBigComList = true;
        }
        return makeBigComList;
    }

    // Collects SMS big-data entries reporting ENDR 0x8F or an empty SCA on IMS send
    private boolean readSMSFailLogFile() {
        try {
            // Only DQA models have these records; any other model returns false, which leads to
            // NA.
            if (MainReportDatabaseManager.isDqaModel()) {
                SMSFail_info_Lines.clear();
                new ArrayList();
                ArrayList mBig_com_Lines = MainReportDatabaseManager.getCommunicationBigData();
                if (mBig_com_Lines == null) {
                    return false;
                }
                Iterator it = mBig_com_Lines.iterator();
                String strType = null;
                String strDate = null;
                while (it.hasNext()) {
                    String strLine = (String) it.next();
                    // Each record is expected to hold date, type and a JSON payload, separated by
                    // tabs.
                    String[] strArray = strLine.split("\\t");
                    // A record with fewer than three fields keeps the date and type of the
                    // previous record and uses the whole line as its payload.
                    if (strArray.length >= 3) {
                        strDate = strArray[0];
                        strType = strArray[1];
                        strLine = strArray[2];
                    }
                    // Only SMSI and SMOT records whose payload is valid JSON are examined.
                    if (strType != null && (strType.contains("SMSI") || strType.contains("SMOT")) && MainReportDatabaseManager.valid_json(strLine)) {
                        String strInfo = strDate;
                        // Braces and quotes are stripped and the rest is split on commas into
                        // key:value pairs, so {"ENDR":"0x8F"} becomes ENDR:0x8F.
                        for (String content : strLine.replaceAll("\\{|\\}|\"", "").split(",")) {
                            if (content.contains(":")) {
                                // A limit of 2 keeps any colons that are inside the value.
                                String[] strData = content.split(":", 2);
                                // Accepts ENDR 8F with or without the 0x prefix, in either case.
                                if (strData[0].equals("ENDR") && (strData[1].equals("0x8F") || strData[1].equals("8F") || strData[1].equals("0x8f") || strData[1].equals("8f"))) {
                                    strInfo = strInfo + "\t" + strData[1];
                                }
                                if (strData[0].equals("ITER") && strData[1].equals("SSM_sendSMSOverIMS_emptySCA")) {
                                    strInfo = strInfo + "\t" + strData[1];
                                }
                            }
                        }
                        // Keeps the line only when a marker was appended, so a matching record
                        // yields "date\t0x8F" and non-matching records are only logged.
                        if (strInfo.contains("0x8F") || strInfo.contains("8F") || strInfo.contains("0x8f") || strInfo.contains("8f") || strInfo.contains("SSM_sendSMSOverIMS_emptySCA")) {
                            SMSFail_info_Lines.add(strInfo);
                        }
                        Log.i(TAG, "Info_bigdata 2 : " + strInfo);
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

    // Counts the collected failures dated within the last month
    private boolean makeSMSFLogText() {
        try {
            mTotalSMSFail = 0;
            mSmsFailureList.clear();
            String Date = "";
            String Endr = "";
            // Subtracts one month from now; Calendar.MONTH is zero-based, hence the +1, and
            // Locale.US keeps the digits ASCII.
            Calendar calender = Calendar.getInstance();
            calender.add(Calendar.MONTH, -1);
            int last_year = calender.get(Calendar.YEAR);
            int last_month = calender.get(Calendar.MONTH) + 1;
            int last_day = calender.get(Calendar.DATE);
            this.m_Date = String.format(Locale.US, "%04d%02d%02d", new Object[]{Integer.valueOf(last_year), Integer.valueOf(last_month), Integer.valueOf(last_day)});
            Log.i(TAG, "m_Date: " + this.m_Date);
            if (SMSFail_info_Lines.size() > 0) {
                for (int idx = 0; idx < SMSFail_info_Lines.size(); idx++) {
                    Date = "no data";
                    Endr = "no data";
                    String DateValue = "no data";
                    String[] info_split = SMSFail_info_Lines.get(idx).split("\\t");
                    if (info_split.length > 0) {
                        Date = info_split[SMSF_LOG_DATE];
                        String timestamp;
                        // Two-digit-year dates get a "20" prefix so that every date has the same
                        // eight-digit form.
                        if (Utils.isFourDigitYear(Date)) {
                            Log.i(TAG, "timestamp1 : " + Date);
                            timestamp = Date;
                        } else {
                            Log.i(TAG, "timestamp2 : " + Date);
                            timestamp = "20" + Date;
                        }
                        // Turns "yy-MM-dd_HH:mm" into "20yyMMdd HH:mm" and keeps the first eight
                        // characters, giving yyyyMMdd.
                        DateValue = timestamp.replace("_", " ").replace("-", "").substring(0, 8);
                    }
                    // With both values at a fixed width of eight digits, numeric order matches
                    // date order, so entries on or after the cutoff are counted. A non-numeric
                    // date throws, which makes the method return false.
                    if (Integer.valueOf(DateValue).intValue() >= Integer.valueOf(this.m_Date).intValue()) {
                        // Column 1 holds the first marker appended by readSMSFailLogFile; if it is
                        // absent the value stays "no data".
                        if (SMSF_LOG_ENDR < info_split.length) {
                            Endr = String.valueOf(info_split[SMSF_LOG_ENDR]);
                        }
                        Log.i(TAG, "Endr : " + Endr);
                        this.mSMSFailLogInfoList += "SMSFail&&" + Date + "&&" + Endr + "||";
                        GDBundle mSmsFailure = new GDBundle("SMS_FAIL_INFO");
                        mSmsFailure.putString("DATE", Date);
                        mSmsFailure.putString("ENDR", Endr);
                        this.mSmsFailureList.add(mSmsFailure);
                        mTotalSMSFail++;
                    }
                }
                Log.i(TAG, "mSMSFailLogInfoList : " + this.mSMSFailLogInfoList);
                return true;
            }
            // An empty list still returns true, so the count stays zero and the result is PASS.
            Log.i(TAG, "mSMSFailLogInfoList : null");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Wraps the current mSmsFailureList in an SMS_FAIL_TEST_RESULT notification under
     * SMS_FAIL_LIST.
     */
    protected void SendResult(String Result) {
        GDNotiBundle GDNotiResult = new GDNotiBundle("SMS_FAIL_TEST_RESULT").putBundleList("SMS_FAIL_LIST", this.mSmsFailureList);
        sendDiagMessage(GDNotiResult);
        Log.i(TAG, "mSmsFailureList.size() : " + this.mSmsFailureList.size());
    }

    /**
     * Builds the result detail under category AG, labelled "Sms fail", from the result's display
     * string.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt gdResultDetailText = new GdResultTxt("AG", "Sms fail", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(this.mContext, Utils.getResultString(result), getDiagCode(), "", gdResultDetailText));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle noti, int errorCode) {
        setGdResult(result);
    }
}
