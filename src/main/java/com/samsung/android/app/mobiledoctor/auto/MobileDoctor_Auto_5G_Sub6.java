/*
 * Runs an automatic check that gives a pass, fail, check, not-supported or NA result from modem
 * check log files, communication big data and, on some models, a satellite-mode probe.
 * startDiagnosis resets the per-run fields and may read and send RFPD big data. It then either
 * starts the China satellite probe or schedules a delayed message on a main-looper handler. The
 * handler polls for two modem log files, retrying up to ten times. readFile fills Sub6_List and
 * existSub6, and startTest uses them with the MID, PID and RLF values from big data to choose the
 * result. The list-based setGdResult is used when detailed lines are parsed, and the result-type
 * overload otherwise.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import com.samsung.android.compat.SemCompat;

/**
 * Registered through the annotation under diag code "AGM" as an automatic diagnostic unit. The
 * fields below hold state for one run and are shared between startDiagnosis, the handler and the
 * satellite callback.
 */
@DiagnosticsUnitAnno(DiagCode = "AGM", DiagType = DiagType.AUTO)
public class MobileDoctor_Auto_5G_Sub6 extends MobileDoctorBase {
    private final String TAG = this.getClass().getSimpleName();
    private final int MESSAGE_SUB6_LOG_CHECK = 1;
    /**
     * Lines collected from the modem log files by readFile. It is cleared at the start of each run
     * and read by isSUB6Problem and readMipFromCsModemFile.
     */
    private final List<String> Sub6_List = new ArrayList<>();
    /**
     * Set true only when readFile meets an end marker. Without it startTest reports NA even when a
     * file was found.
     */
    private boolean existSub6 = false;
    /**
     * Retry counter for the log-file poll. It is reset to 0 before polling starts and allows at
     * most ten rescheduled checks.
     */
    private int count = 0;
    /**
     * MID_ and PID_ values from the last matching big-data entry. They stay "" when none is found
     * and are written into the result text by setGdResult(ResultType).
     */
    private String mMidValue = "";
    private String mPidValue = "";
    /**
     * mCountryCode must be read before any is*Model check, because those checks call contains on
     * it. mMsg holds the last MSG_ string from RFPD entries and stays null if none was read.
     */
    private String mCountryCode, mMsg;
    /**
     * RLF counters parsed from RLFC big-data entries. They default to "0" and are sent together by
     * sendRLFMessage.
     */
    private String mWRLF = "0";
    private String mLRLF = "0";
    private String mLRCF = "0";
    private String mLSRF = "0";
    /**
     * One GDBundle per parsed MID line, sent as MIPI_LIST in the detailed result message.
     */
    List<GDBundle> mMipiInfoList = new ArrayList<>();
    private boolean mIsUSASatelliteModel = false;
    private boolean mIsChinaSatelliteModel = false;
    /**
     * Result of the China satellite probe: "NA" when it could not run, "TRUE" when the mode is
     * enabled or the enable request returned 0, and "FALSE" otherwise.
     */
    private String mResultChinaSatellite = "NA";

    /**
     * Filled in step with mMipiInfoList by makeMipiList, and passed to the list-based setGdResult
     * to build the FAIL result text.
     */
    List<Mipi> mMipiList = new ArrayList<>();
    /**
     * Values parsed from one MID line. Any field is null when its key was missing from the line.
     */
    private static class Mipi {
        String Dev;
        String mid;
        String pid;
        String usid;
        String ch;
    }

    /**
     * Only stores the context. It is later used for the telephony service, the main executor and
     * the result builders.
     */
    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        // Every per-run field is reset before any check, so nothing from an earlier run leaks into
        // this result.
        mIsUSASatelliteModel = false;
        mIsChinaSatelliteModel = false;
        mResultChinaSatellite = "NA";
        mMidValue = "";
        mPidValue = "";
        mMipiInfoList.clear();
        mMipiList.clear();
        Sub6_List.clear();
        try {
            if (isExceptedTest(getDiagCode())) {
                Log.i(TAG, "Excepted");
                setGdResult(Defines.ResultType.NA);
            } else {
                // Wifi-only devices finish here with NS, and no log polling is scheduled for them.
                if (DeviceInfoManager.mWifiOnly) {
                    Log.i(TAG, "wifi only");
                    setGdResult(Defines.ResultType.NS);
                } else {
                    // SystemProperties.get returns "" when the property is unset, so the contains
                    // calls in the model checks do not see null.
                    mCountryCode = SystemProperties.get("ro.csc.country_code");
                    Log.i(TAG, "CountryCode: " + mCountryCode);
                    // RFPD big data is read, and its message sent, only for the listed models. The
                    // log-file check below runs for all other models too.
                    if (isB6Q6() || isKoreaModel() || isUSAModel() || isGlobalModel()) {
                        readRFPDBigdata();
                        sendMsgInfo();
                    }
                    count = 0;
                    existSub6 = false;

                    mIsUSASatelliteModel = isUSASatelliteModel();
                    Log.i(TAG, "startDiagnosis() - IsUSASatelliteModel: " + mIsUSASatelliteModel);
                    // The China probe runs only when the device is not a USA satellite model. In
                    // both satellite cases startTest later sends the matching satellite message.
                    if (mIsUSASatelliteModel == false && isChinaSatelliteModel()) {
                        Log.i(TAG, "startDiagnosis() - IsChinaSatelliteModel: true");
                        mIsChinaSatelliteModel = true;

                        // A true return means an enable request was issued, and its callback
                        // schedules the log check after 500 ms. For any false return the check is
                        // scheduled here instead.
                        if (checkSatelliteChina() == false) {
                            Log.i(TAG, "startDiagnosis() - Fail to check satellite mode for china, continue to check mipi.");
                            sendHandlerMsgLogCheck(1000);
                        }
                    } else {
                        // Devices without the China probe wait 3000 ms before the first log-file
                        // check.
                        sendHandlerMsgLogCheck(3000);
                    }
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "startDiagnosis() - Exception : " + e.getMessage());
            Log.i(TAG, "startDiagnosis() - NA");
            setGdResult(Defines.ResultType.NA);
        }
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Every call to this three-argument form reports NA through the private one-argument overload.
     * Its arguments are ignored.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle resultBundle, int vendorStat) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Removing any pending check first keeps at most one MESSAGE_SUB6_LOG_CHECK queued, so the
     * satellite callback and the retry loop cannot both run a check.
     */
    private void sendHandlerMsgLogCheck(long timeGap) {
        if (mMessagesHandler.hasMessages(MESSAGE_SUB6_LOG_CHECK))
            mMessagesHandler.removeMessages(MESSAGE_SUB6_LOG_CHECK);

        mMessagesHandler.sendEmptyMessageDelayed(MESSAGE_SUB6_LOG_CHECK, timeGap);
    }

    /**
     * Uses the first slot whose SIM is READY. It returns true only when setSatelliteModeEnable
     * issued a request. Returns false with "NA" when no slot is ready or on any throwable, and
     * false with "TRUE" when the satellite state is already non-null.
     */
    private boolean checkSatelliteChina() {
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            int modemCount = getSimCount(tm);
            int checkSlotIndex = -1;

            for (int slotIndex = 0; slotIndex < modemCount; slotIndex++) {
                if (getSimState(tm, slotIndex) == TelephonyManager.SIM_STATE_READY) {
                    checkSlotIndex = slotIndex;
                    break;
                }
            }
            Log.i(TAG, "checkSatelliteChina() ] checkSlotIndex : " + checkSlotIndex);
            if (checkSlotIndex == -1) {
                Log.i(TAG, "checkSatelliteChina() ] Not Exist to check sim slot index");
                mResultChinaSatellite = "NA";
                return false;
            }

            // A null satellite state is treated as the mode not being enabled, so enabling is
            // requested on the chosen slot.
            if (SemCompat.semGetSatelliteState(tm, checkSlotIndex) == null) {
                Log.i(TAG, "SatelliteState - not enabled, so try to enable");
                return setSatelliteModeEnable(tm, checkSlotIndex, true);
            } else {
                Log.i(TAG, "SatelliteState - already enabled");
                mResultChinaSatellite = "TRUE";
            }
        } catch (Exception | Error e) {
            Log.e(TAG, "checkSatelliteChina() ] Exception or Error : " + e.getMessage());
            mResultChinaSatellite = "NA";
        }

        return false;
    }

    /**
     * Sends an asynchronous request and returns true whenever the call does not throw. It returns
     * false only when an enable request throws, and then also sets "NA". A throwing disable
     * request is only logged and still returns true.
     */
    private boolean setSatelliteModeEnable(TelephonyManager tm, int checkSlotIndex, boolean enabled) {
        try {
            // The callback runs on the main executor. After an enable result it records TRUE for
            // result 0 and FALSE otherwise, asks to disable the mode, and schedules the log check.
            // The disable callback only logs, because enabled is false there.
            SemCompat.semRequestSatelliteMode(tm, checkSlotIndex, enabled, mContext.getMainExecutor(), result -> {
                Log.i(TAG, "callback() - enabled: " + enabled + ", result: " + result);
                if (enabled) {
                    mResultChinaSatellite = result == 0 ? "TRUE" : "FALSE";
                    Log.i(TAG, "callback() - result China Satellite enabled : " + mResultChinaSatellite);
                    setSatelliteModeEnable(tm, checkSlotIndex, false);
                    sendHandlerMsgLogCheck(500);
                }
            });
        } catch (Exception | Error e) {
            Log.e(TAG, "setSatelliteModeEnable() ] Exception or Error : " + e.getMessage());
            if (enabled) {
                mResultChinaSatellite = "NA";
                return false;
            }
        }

        return true;
    }

    /**
     * Defaults to 1. On API R and later it uses getActiveModemCount, and on M through Q it uses
     * getPhoneCount. Below M, or when the call throws, the default of 1 is kept.
     */
    private int getSimCount(TelephonyManager tm) {
        int modemCount = 1;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                modemCount = tm.getActiveModemCount();
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                modemCount = tm.getPhoneCount();
        } catch (Exception | Error e) {
            Log.e(TAG, "getSimCount() ] Exception or Error : " + e.getMessage());
        }

        Log.i(TAG, "getSimCount() ] Modem count is = " + modemCount);
        return modemCount;
    }

    /**
     * The argument is the slot index chosen by checkSatelliteChina. On API S and later the
     * platform call is tried first, with a SemCompat fallback when that method is missing at
     * runtime. Other exceptions leave 0, which is not READY.
     */
    private int getSimState(TelephonyManager tm, int subId) {
        int SimState = 0;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                SimState = tm.getSimState(subId);
            else
                SimState = SemCompat.semGetSimState(tm, subId);
        } catch (NoSuchMethodError e) {
            Log.i(TAG, "getSimState ] NoSuchMethodError : " + e.getMessage());
            SimState = SemCompat.semGetSimState(tm, subId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return SimState;
    }

    /**
     * Sends the four RLF counters as last parsed by readRfMipiValue, or "0" when no RLFC entry set
     * them.
     */
    private void sendRLFMessage() {
        sendDiagMessage(new GDNotiBundle("TEST_RLFC")
                .putString("WRLF", mWRLF)
                .putString("LRLF", mLRLF)
                .putString("LRCF", mLRCF)
                .putString("LSRF", mLSRF)
        );
    }

    /**
     * isUSA selects which of the two notifications is sent. The China one carries both the model
     * flag and the probe result string.
     */
    private void sendSatelliteMessage(boolean isUSA) {
        if (isUSA) {
            Log.i(TAG, "sendSatelliteMessage - IsUSASatelliteModel: " + mIsUSASatelliteModel);
            sendDiagMessage(new GDNotiBundle("USA_SATELLITE_CHECK_RESULT")
                    .putBoolean("IS_USA_SATELLITE_MODEL", mIsUSASatelliteModel)
            );
        } else {
            Log.i(TAG, "sendSatelliteMessage - IsChinaSatelliteModel: " + mIsChinaSatelliteModel+ ", ResultChinaSatellite: " + mResultChinaSatellite);
            sendDiagMessage(new GDNotiBundle("CHINA_SATELLITE_CHECK_RESULT")
                    .putBoolean("IS_CHINA_SATELLITE_MODEL", mIsChinaSatelliteModel)
                    .putString("RESULT_CHINA_SATELLITE", mResultChinaSatellite)
            );
        }
    }


    /**
     * checkModemFile is true when at least one log file existed on the last poll. A satellite
     * model gets its satellite message before any result is chosen.
     */
    private void startTest(boolean checkModemFile) {
        if (mIsUSASatelliteModel) {
            sendSatelliteMessage(true);
        } else if (mIsChinaSatelliteModel) {
            sendSatelliteMessage(false);
        }

        if (checkModemFile) {
            try {
                // Big data is parsed first, so MID, PID and the RLF counters are set before any
                // result message or result text uses them.
                readRfMipiValue();
                // Both conditions must hold: some line reports FAIL, and an end marker was read.
                if (isSUB6Problem() && existSub6) {
                    boolean isIncludingMipiInfo = readMipFromCsModemFile();
                    Log.i(TAG, "startTest() ] isIncludingMipiInfo = " + isIncludingMipiInfo);
                    // When at least one MID line was parsed, the detailed per-device list is sent
                    // and becomes the FAIL result. Otherwise a summary with the big-data MID and
                    // PID is sent and FAIL is reported.
                    if (isIncludingMipiInfo) {
                        if (mMipiInfoList != null) {
                            Log.i(TAG, "startTest() ] Mipi detail Information in file");
                            sendDiagMessage(new GDNotiBundle("RF_MODULE_TEST_DETAIL_MODEL").putString("MODEL_NAME", Build.MODEL));
                            sendDiagMessage(new GDNotiBundle("RF_MODULE_TEST_DETAIL_RESULT").putBundleList("MIPI_LIST", mMipiInfoList));
                        }
                        sendRLFMessage();
                        setGdResult(mMipiList);
                    } else {
                        Log.i(TAG, "startTest() ] No mipi detail Information in file");
                        sendDiagMessage(new GDNotiBundle("RF_MODULE_TEST_RESULT")
                                .putString("MODEL_NAME", Build.MODEL)
                                .putString("MID", mMidValue)
                                .putString("PID", mPidValue)
                        );
                        sendRLFMessage();
                        setGdResult(Defines.ResultType.FAIL);
                    }
                    return;
                } else if (existSub6) {
                    Log.i(TAG, "startTest() ] PASS");
                    sendRLFMessage();
                    if (mIsChinaSatelliteModel) {
                        if ("FALSE".equals(mResultChinaSatellite)) {
                            setGdResult(Defines.ResultType.FAIL);
                            return;
                        }
                    }
                    setGdResult(Defines.ResultType.PASS);
                    return;
                } else {
                    setGdResult(Defines.ResultType.NA);
                }
            } catch (Exception e) {
                Log.i(TAG, "startTest() ] Exception " + e);
                setGdResult(Defines.ResultType.NA);
            }
        } else if (Build.MODEL.contains("N976T") || Build.MODEL.contains("N976V")) {
            setGdResult(Defines.ResultType.CHECK);
        } else if (DeviceInfoManager.mWifiOnly) {
            Log.i(TAG, "startTest() ] Wifi only model, NS");
            setGdResult(Defines.ResultType.NS);
        } else {
            setGdResult(Defines.ResultType.NA);
        }
    }

    /**
     * Both paths are checked on every call, and both files are read when both exist, so Sub6_List
     * can hold lines from each. Polling retries only when neither file exists, so lines are never
     * appended twice in one run.
     */
    private boolean checkRFModemFile() {
        boolean isExist = false;
        // The sub file is read in non-legacy mode and the cs file in legacy mode, matched by file
        // name below.
        String[] filePath = {"/data/log/err/modem_sub_cs_data.txt", "/data/vendor/log/err/modem_cs_data.txt"};
        for (String filename : filePath) {
            File file = new File(filename);
            boolean isFileExist = file.exists();
            Log.i(TAG, "checkRFModemFile() ] " + filename + " exist : " + isFileExist);
            if(file.getName().equals("modem_sub_cs_data.txt") && isFileExist){
                readFile(file, false);
                isExist = true;
            }
            if(file.getName().equals("modem_cs_data.txt") && isFileExist){
                readFile(file, true);
                isExist = true;
            }
        }
        return isExist;
    }

    /**
     * Returns true when at least one line containing "MID" also contains a colon. makeMipiList
     * gets the text before the first colon and the text between the first and second colons. A
     * throwable turns the return value to false, but list entries added before it remain.
     */
    private boolean readMipFromCsModemFile() {
        boolean isIncludingMipiInfo = false;

        try {
            for (int i = 0; i < Sub6_List.size(); i++) {
                Log.i(TAG, "Sub6_List (" + i + ") " + Sub6_List.get(i));
                if (Sub6_List.get(i).contains("MID")) {
                    String[] mipiInfo = Sub6_List.get(i).split(":");
                    if (mipiInfo.length > 1) {
                        isIncludingMipiInfo = true;
                        makeMipiList(mipiInfo[0], mipiInfo[1]);
                    }
                }
            }
        } catch (Exception | Error e) {
            Log.i(TAG, "readMipFromCsModemFile() - Exception : " + e.getMessage());
            isIncludingMipiInfo = false;
        }
        return isIncludingMipiInfo;
    }

    /**
     * Example: mipiPid "R1 X DEV0 " gives DEV "DEV0" from the third token. mipiValue " MID=1A,
     * PID=2B" becomes "MID=1A,PID=2B" and splits into MID,1A,PID,2B. Every neighbour pair is
     * stored, so the extra pair 1A->PID is stored too, but lookups of MID and PID still get 1A and
     * 2B.
     */
    private void makeMipiList(String mipiPid, String mipiValue) {
        try {
            String mipiStrTrim = mipiValue.trim().replace(" ", "");
            Log.i(TAG, "after mipiStrTrim = " + mipiStrTrim);
            String [] mipiSplit = mipiStrTrim.split("[,=]");
            Map<String, String> contentData = new HashMap<>();

            // The pattern matches one whitespace character, so runs of spaces give empty tokens
            // that count toward the index-2 position used for DEV.
            String[] mipiSplit2 = mipiPid.trim().split("\\s| ");
            for (int i = 0; i < mipiSplit2.length; i++) {
                if (i == 2) {
                    contentData.put("DEV", mipiSplit2[2]);
                }
            }

            for (int i = 0; i < mipiSplit.length; i++) {
                Log.i(TAG, "mipiSplit[" + i + "] = " + mipiSplit[i]);
                if (i + 1 < mipiSplit.length) {
                    contentData.put(mipiSplit[i], mipiSplit[i + 1]);
                }
            }

            Mipi mipi = new Mipi();
            mipi.Dev = contentData.get("DEV");
            mipi.mid = contentData.get("MID");
            mipi.pid = contentData.get("PID");
            mipi.usid = contentData.get("USID");
            mipi.ch = contentData.get("CH");
            // The same values go both to mMipiList for the result text and to a MIPI_INFO bundle
            // for the detail message. A missing key puts null in both.
            mMipiList.add(mipi);

            GDBundle mipiDetailInfo = new GDBundle("MIPI_INFO");

            mipiDetailInfo.putString("DEV", contentData.get("DEV"));
            mipiDetailInfo.putString("MID", contentData.get("MID"));
            mipiDetailInfo.putString("PID", contentData.get("PID"));
            mipiDetailInfo.putString("USID", contentData.get("USID"));
            mipiDetailInfo.putString("CH", contentData.get("CH"));

            mMipiInfoList.add(mipiDetailInfo);
        } catch (Exception | Error e) {
            Log.i(TAG, "makeMipiList() - Exception : " + e.getMessage());
        }
    }

    /**
     * Runs only on DQA models and reads communication big data line by line. Matching entries
     * overwrite the shared fields, so the last matching entry in the list wins.
     */
    private void readRfMipiValue() {
        try {
            if (MainReportDatabaseManager.isDqaModel()) {
                String tempString = null;
                ArrayList<String> mCommunicationList = MainReportDatabaseManager.getCommunicationBigData();
                if (mCommunicationList == null) {
                    Log.i(TAG, "readRfMipivalue() - CommunicationList is null");
                    return;
                }

                for (String line : mCommunicationList) {
                    // Lines are split on tabs, or on single spaces when that gives fewer than three
                    // tokens, and need at least three tokens. Token 1 is the type and token 2 is the JSON.
                    String[] tempsplit = line.split("\t");
                    if (tempsplit.length < 3) {
                        tempsplit = line.split(" ");
                    }
                    String temp = line;
                    if (tempsplit.length >= 3) {
                        tempString = tempsplit[1];
                        temp = tempsplit[2];
                    }
                    // A line is kept when its type contains MIPI and its JSON part contains PID_,
                    // or when its type contains RLFC, and in both cases the JSON must be valid.
                    if (tempString == null || !((tempString.contains("MIPI") && temp.contains("PID_")) || tempString.contains("RLFC"))
                            || !MainReportDatabaseManager.valid_json(temp)) {
                        continue;
                    }

                    String json = temp;
                    // Braces and quotes are removed and the text is split on commas. For example
                    // {"PID_":"12","MID_":"34"} gives PID_:12 and MID_:34. Splitting each piece
                    // with limit 2 keeps any later colons in the value.
                    String tempComma = json.replaceAll("[{}\"]", "");
                    String[] commasplit = tempComma.split(",");
                    for (String s : commasplit) {
                        if (!s.contains(":")) {
                            continue;
                        }
                        String[] temp1 = s.split(":", 2);
                        if (temp1[0].equals("PID_")) {
                            mPidValue = temp1[1];
                            Log.i(TAG, "mPidValue  : " + mPidValue);
                        }
                        if (temp1[0].equals("MID_")) {
                            mMidValue = temp1[1];
                            Log.i(TAG, "mMidValue  : " + mMidValue);
                        }
                        if (temp1[0].equals("WRLF")) {
                            mWRLF = temp1[1];
                        }
                        if (temp1[0].equals("LRLF")) {
                            mLRLF = temp1[1];
                        }
                        if (temp1[0].equals("LRCF")) {
                            mLRCF = temp1[1];
                        }
                        if (temp1[0].equals("LSRF")) {
                            mLSRF = temp1[1];
                        }
                    }
                }
            } else {
                Log.i(TAG, "Not Dqa Model");
            }
        } catch (Exception e) {
            Log.e(TAG, "readRfMipivalue() - Read Exception: " + e.getMessage());
        }
    }

    /**
     * These checks match a substring of Build.MODEL plus the country code. The first three compare
     * case-sensitively, while the two satellite checks upper-case the country code first.
     */
    private boolean isKoreaModel() {
        return (Build.MODEL.contains("SM-S928N") && mCountryCode.contains("KOREA"));
    }

    private boolean isGlobalModel() {
        return (Build.MODEL.contains("SM-S928") && !mCountryCode.contains("USA"));
    }

    private boolean isUSAModel() {
        return (Build.MODEL.contains("SM-S921") && mCountryCode.contains("USA"));
    }

    private boolean isUSASatelliteModel() {
        return (Build.MODEL.contains("S93") && mCountryCode.toUpperCase().contains("USA"));
    }

    private boolean isChinaSatelliteModel() {
        return (Build.MODEL.contains("S9380") && mCountryCode.toUpperCase().contains("CHINA"));
    }

    /**
     * True when Build.MODEL contains any of the six listed substrings, with no country condition.
     */
    private boolean isB6Q6() {
        return (Build.MODEL.contains("F95")
                || Build.MODEL.contains("SC-55E")
                || Build.MODEL.contains("SCG28")
                || Build.MODEL.contains("F74")
                || Build.MODEL.contains("SC-54E")
                || Build.MODEL.contains("SCG29")
        );
    }

    /**
     * String.valueOf turns a null mMsg, left when no MSG_ value was read, into the text "null".
     */
    private void sendMsgInfo(){
        sendDiagMessage(new GDNotiBundle("RFPD_INFO").putString("RFPD_MSG",String.valueOf(mMsg)));
    }

    /**
     * Only tab-separated lines are accepted. The first line with fewer than three fields, or an
     * RFPD entry with invalid JSON, ends the whole scan, keeping any mMsg already set. Within a
     * valid RFPD object, every string value whose key contains MSG_ overwrites mMsg.
     */
    private void readRFPDBigdata() {
        try {
            Log.i(TAG, "readRFPDBigdata()");
            if (MainReportDatabaseManager.isDqaModel()) {
                ArrayList<String> mCommunicationList = MainReportDatabaseManager.getCommunicationBigData();
                if (mCommunicationList == null) {
                    Log.i(TAG, "readRFPDBigdata() - communicationList is null");
                    return;
                }
                for (String temp : mCommunicationList) {
                    String[] tempsplit = temp.split("\t");
                    if (tempsplit.length >= 3) {
                        String tempDate = tempsplit[0];  //날짜
                        String tempString = tempsplit[1]; //타입명
                        String tempJson = tempsplit[2]; //Json문자열

                        if (tempString.contains("RFPD")) {
                            if (MainReportDatabaseManager.valid_json(tempJson)) {
                                JSONObject jsonObject = new JSONObject(tempJson);
                                for (Iterator iterator = jsonObject.keys(); iterator.hasNext(); ) {
                                    String key = (String) iterator.next();
                                    if (key.contains("MSG_")) {
                                        Object obj = jsonObject.get(key);
                                        if (obj instanceof String) {
                                            mMsg = (String) obj;
                                        }
                                    }
                                }

                            } else {
                                Log.i(TAG, "Not JSON = " + tempDate + " / " + tempJson);
                                return;
                            }
                        }
                    } else {
                        Log.i(TAG, "Not Temp length 3 : " + tempsplit.length);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "readRFPDBigdata() - Read Exception: " + e.getMessage());
        }
    }

    /**
     * In legacy mode every line before an end marker is collected. Otherwise only "SUB6 DEVICE
     * CHECK RESULT" lines are kept. existSub6 becomes true only when a marker line is reached.
     * Lines read before an exception stay in Sub6_List.
     */
    private void readFile(File file, boolean isLegacy) {
        try {
            String filePath = file.getName();
            Log.i(TAG, "ReadFile() - filePath : " + filePath + ", isLegacy : " + isLegacy);
            String mLine = "";
            try (FileReader fileReader = new FileReader(file);
                 BufferedReader reader = new BufferedReader(fileReader)) {
                while ((mLine = reader.readLine()) != null) {
                    Log.i(TAG, mLine);
                    if (isLegacy) {
                        // legacy file: every line up to the end marker is collected
                        if (mLine.contains("== DEVICE CHECK END ==") || mLine.contains("== LEGACY DEVICE CHECK END ==")) {
                            Log.i(TAG, "END");
                            existSub6 = true;
                            break;
                        }
                        Sub6_List.add(mLine);
                    } else {
                        if (mLine.contains("SUB6 DEVICE CHECK RESULT")) {
                            Log.i(TAG, mLine);
                            Sub6_List.add(mLine);
                        }
                        if (mLine.contains("SUB6 DEVICE CHECK END")) {
                            Log.i(TAG, mLine);
                            existSub6 = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "ReadFile() - Exception: " + e.getMessage());
        }
    }

    /**
     * Returns false for an empty list or when scanning throws.
     */
    private boolean isSUB6Problem() {
        boolean result = false;

        Log.i(TAG, "isSUB6Problem() - Sub6_List.size() : " + Sub6_List.size());
        try {
            for (String item : Sub6_List) {
                // Header and end-marker lines ("DEVICE CHECK", except "SUB6 DEVICE CHECK RESULT"
                // lines) and DEV_INST lines are never counted as failures, even if they contain
                // "FAIL". The first other line containing "FAIL" decides the result.
                if ((item.contains("DEVICE CHECK") && !item.contains("SUB6 DEVICE CHECK RESULT"))
                        || item.contains("DEV_INST")) {
                    continue;
                } else if (item.contains("FAIL")) {
                    result = true;
                    Log.i(TAG, "isSUB6Problem() - item : " + item);
                    break;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "isSUB6Problem() - Exception: " + e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Used for every outcome except the detailed FAIL. It writes the big-data MID and PID along
     * with both China satellite fields.
     */
    private void setGdResult(Defines.ResultType Result) {
        String resultString = Utils.getResultString(Result);
        GdResultTxt resultTxt = new GdResultTxt("AG", "UpdateSub6_Result", resultString);
        resultTxt.addValue("UpdateSub6_midvalue", mMidValue);
        resultTxt.addValue("UpdateSub6_pidvalue", mPidValue);
        resultTxt.addValue("UpdateSub6_IsChinaSatelliteModel", String.valueOf(mIsChinaSatelliteModel));
        resultTxt.addValue("UpdateSub6_ResultChinaSatellite", mResultChinaSatellite);
        setResult(Result, new GdResultTxtBuilder(mContext, resultString, getDiagCode(), "", resultTxt));
    }

    /**
     * The result is always FAIL. Each Mipi entry adds its five values under the same keys in list
     * order, followed by the two China satellite fields.
     */
    private void setGdResult(List<Mipi> mipiList) {
        Log.i(TAG, "setGdResult() - FAIL with mipi list");
        Defines.ResultType Result = Defines.ResultType.FAIL;

        String resultString = Utils.getResultString(Result);
        GdResultTxt resultTxt = new GdResultTxt("AG", "UpdateSub6_Result", resultString);

        for (Mipi item : mipiList) {
            resultTxt.addValue("UpdateSub6_DevValue", item.Dev);
            resultTxt.addValue("UpdateSub6_midvalue", item.mid);
            resultTxt.addValue("UpdateSub6_pidvalue", item.pid);
            resultTxt.addValue("UpdateSub6_Usidvalue", item.usid);
            resultTxt.addValue("UpdateSub6_Chvalue", item.ch);
            Log.i(TAG, "Dev = " + item.Dev + " Mid = " + item.mid + "Pid = " + item.pid + " Usid = " + item.usid + "Ch = " + item.ch);
        }

        resultTxt.addValue("UpdateSub6_IsChinaSatelliteModel", String.valueOf(mIsChinaSatelliteModel));
        resultTxt.addValue("UpdateSub6_ResultChinaSatellite", mResultChinaSatellite);
        setResult(Result, new GdResultTxtBuilder(mContext, resultString, getDiagCode(), "", resultTxt));
    }


    /**
     * Bound to the main looper, so log checks run on the same thread as the satellite callback,
     * which uses the main executor. The two never interleave.
     */
    private final Handler mMessagesHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            boolean isCheck = false;

            try {
                switch (msg.what) {
                    case MESSAGE_SUB6_LOG_CHECK:
                        isCheck = checkRFModemFile();

                        // count starts at 0 and each retry waits 1000 ms, so at most eleven checks
                        // run: the first one and then ten retries. After that startTest runs with
                        // the last isCheck.
                        if (isCheck == false && count < 10) {
                            sendHandlerMsgLogCheck(1000);
                            Log.i(TAG, "Sub6 file Check count : " + count);
                            count++;
                        } else {
                            // Clears any check still queued, for example one scheduled by the
                            // satellite callback, so startTest runs once for this poll.
                            if (mMessagesHandler.hasMessages(MESSAGE_SUB6_LOG_CHECK))
                                mMessagesHandler.removeMessages(MESSAGE_SUB6_LOG_CHECK);

                            startTest(isCheck);
                        }
                        break;

                    default:
                        break;
                }
            }
            catch (Exception e) {
                Log.e(TAG, "MessagesHandler() - Exception: " + e.getMessage());
                startTest(isCheck);
            }
        }
    };
}
