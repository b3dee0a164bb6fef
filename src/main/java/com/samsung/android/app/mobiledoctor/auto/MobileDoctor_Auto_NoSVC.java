/*
 * Counts recent no-service events found in the communication big-data log and reports them as a
 * diagnostic result. startDiagnosis first screens out a test SIM on the Korea target, excepted
 * tests and Wi-Fi-only devices. Otherwise getNoSvcInfo has readNoSvcLogFile turn raw entries into
 * tab-separated lines, then makeNoSvcLogText keeps the entries from the last month, makes a bundle
 * and an "&&" record for each, and counts them in the static mTotalNoSvc. That count chooses
 * CHECK, PASS or NA, and setGdResult writes it into the result text. SendResult then sends the
 * collected bundles, so the lists must be filled before it runs.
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

@DiagnosticsUnitAnno(DiagCode="AGB", DiagType=DiagType.AUTO)
public class MobileDoctor_Auto_NoSVC extends MobileDoctorBase {

    private static final String TAG = "MobileDoctor_Auto_NoSVC";

    /**
     * Lines of the form "timestamp<TAB>PLMN<TAB>LEV0 ... <TAB>LEV5" that readNoSvcLogFile fills
     * and makeNoSvcLogText consumes; they are cleared at the start of each read.
     */
    private final List<String> NoSvc_info_Lines = new ArrayList<>();
    private final List<String> APSNoSvc_info_Lines = new ArrayList<>();
    /**
     * Records joined as "NoSvc&&date&&HPLMN&&LEV0&&...&&LEV5!&!"; after the loop, "!@!", the APS
     * text and "||" are appended once.
     */
    String mNoSvcInfoList = "";
    String mAPSNoSvcInfoList = "";
    /**
     * Static, so the counts are shared by every instance and outlive a run. The no-service count
     * is reset when each run starts, and both counts are reset in getNoSvcInfo.
     */
    public static int mTotalNoSvc = 0;
    public static int mTotalAPSNoSvc = 0;
    /**
     * Either "check||" or "pass||" followed by mNoSvcInfoList; startDiagnosis picks CHECK or PASS
     * from this text.
     */
    public String mTotalResult = "";
    public String[] CSDIAG_NoSVCInfoPath;
    public final String OLD_FLAG = ".old";
    /**
     * Status text that makeNoSvcLogText sets to describe how the parse ended.
     */
    private String log;
    /**
     * One NOSERVICE_INFO_LIST bundle per counted entry; a run clears it before reading, and
     * SendResult sends it.
     */
    private final List<GDBundle> noServiceInfoList = new ArrayList<>();
    private final List<GDBundle> aPSInfoList = new ArrayList<>();

    @Override
    public void Initialize(Context context, Handler handler) {
        // Only the result strings are reset here; the line lists and bundle lists are cleared
        // later, in readNoSvcLogFile and startDiagnosis.
        mContext = context;
        mTotalResult = "";
        mNoSvcInfoList = "";
        // The ".old" path is listed ahead of the current one.
        CSDIAG_NoSVCInfoPath = new String[] {
                "/data/log/err/csdiag_nosvc_Info.dat" + OLD_FLAG,
                "/data/log/err/csdiag_nosvc_Info.dat"
        };
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        // Reset first so every branch, including the early test-SIM return, reports a count of
        // zero unless entries are counted below.
        mTotalNoSvc = 0;
        // A test SIM on the Korea target ends as NS and returns before SendResult, so no result
        // lists are sent in that case.
        if(GdCpManager.mIsTestSimCard && GdPreferences.get(mContext,"TARGET_KOREA", "false").contentEquals("true")){
            Log.i(TAG, "GdCpManager.mIsTestSimCard = "+GdCpManager.mIsTestSimCard);
            sendDiagMessage(new GDNotiBundle("TEST_SIM").putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
            setGdResult(Defines.ResultType.NS);
            return;
        }
        else if (!isExceptedTest(getDiagCode()) && !DeviceInfoManager.mWifiOnly) {

            mNoSvcInfoList = "";
            mAPSNoSvcInfoList = "";

            // Clearing here keeps bundles from an earlier run on this instance out of what
            // SendResult sends.
            this.noServiceInfoList.clear();
            this.aPSInfoList.clear();

            boolean status = getNoSvcInfo();
            mTotalAPSNoSvc = 0;

            if (status && mTotalNoSvc > 0) {
                // The text begins with "check", so the contains test below is true and any counted
                // entry ends as CHECK.
                mTotalResult = "check||"+mNoSvcInfoList;
                if (mTotalResult.contains("fail") || mTotalResult.contains("check")) {
                    setGdResult(Defines.ResultType.CHECK);
                    Log.i(TAG, "[total count] fail");
                } else {
                    setGdResult(Defines.ResultType.PASS);
                    Log.i(TAG, "[total count] PASS mTotalNoSvc > 0 || mTotalAPSNoSvc > 0");
                }
            } else if (status && mTotalNoSvc == 0) {
                mTotalResult = "pass||"+mNoSvcInfoList;
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "[total count] pass");
            } else {
                Log.i(TAG, "not support");
                setGdResult(Defines.ResultType.NA);
                Log.i(TAG, "[total count] na");
            }
        } else if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "not support");
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na isExceptedTest(getDiagCode()) == true");
        }
        else if(DeviceInfoManager.mWifiOnly){
            Log.i(TAG, "not support");
            setGdResult(Defines.ResultType.NS);
            Log.i(TAG, "[total count] ns");
        }
        else {
            Log.i(TAG, "not support");
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na");
        }
        // Sent on every path except the test-SIM return, with whatever the lists hold, possibly
        // nothing.
        SendResult("");
    }

    /**
     * Returns true only when both the read and the parse succeed; a true result with no qualifying
     * entries leaves mTotalNoSvc at 0, which startDiagnosis reports as PASS.
     */
    private boolean getNoSvcInfo() {
        try {
            mTotalNoSvc = 0;
            mTotalAPSNoSvc = 0;
            // Waits 1.5 s before reading; an interrupt is only printed, and the read still goes
            // ahead.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (readNoSvcLogFile()) {
            if(makeNoSvcLogText(log)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Builds NoSvc_info_Lines from the big-data list. Returns false for a non-DQA model, a null
     * list or any exception, and true otherwise, even when no entry matched.
     */
    private boolean readNoSvcLogFile() {
        try {

            NoSvc_info_Lines.clear();
            APSNoSvc_info_Lines.clear();
            if (MainReportDatabaseManager.isDqaModel()){
                String timeStamp = null;
                String str = null;
                String sub = null;
                String temp[] = new String[14];
                ArrayList<String> array = MainReportDatabaseManager.getCommunicationBigData();
                if (array == null)
                    return false;

                for (String element : array) {
                    String NSVCLog = element;
                    // Each element is expected as "timestamp<TAB>subject<TAB>payload"; only
                    // subjects containing "NSVC" are parsed further.
                    String buf[] = NSVCLog.split("\t");

                    if (buf.length >= 3){
                        timeStamp = buf[0];
                        sub = buf[1];
                        str = buf[2];
                    }

                    if(sub != null && sub.contains("NSVC")) {
                        String NoService_info = "" + timeStamp + "\t";
                        int i;
                        // Any slot the payload does not name keeps "0".
                        for (i = 0; i < 14; i++)
                            temp[i] = "0";

                        temp[0] = NoService_info;

                        String str2 = str;
                        // An entry whose payload is not valid JSON adds no line.
                        if (MainReportDatabaseManager.valid_json(str2)) {
                            // Stripping braces and double quotes lets the JSON split into
                            // key:value pairs on commas; a value that holds a comma is cut at it.
                            str2 = str2.replaceAll("\\{|\\}|\"", "");
                            String[] str0 = str2.split(",");

                            for (String element2 : str0) {
                                if (element2.contains(":")) {
                                    // Limit 2 keeps any further colons inside the value. Keys must
                                    // match exactly, and HPLM and PLMN share slot 1, so the later
                                    // of the two wins.
                                    String[] turnOver = element2.split(":", 2);
                                    if (turnOver[0].equals("HPLM") || turnOver[0].equals("PLMN"))
                                        temp[1] = turnOver[1];
                                    if (turnOver[0].equals("LEV0"))
                                        temp[3] = turnOver[1];
                                    if (turnOver[0].equals("LEV1"))
                                        temp[5] = turnOver[1];
                                    if (turnOver[0].equals("LEV2"))
                                        temp[7] = turnOver[1];
                                    if (turnOver[0].equals("LEV3"))
                                        temp[9] = turnOver[1];
                                    if (turnOver[0].equals("LEV4"))
                                        temp[11] = turnOver[1];
                                    if (turnOver[0].equals("LEV5"))
                                        temp[13] = turnOver[1];
                                }
                            }

                            // Values sit at odd indexes, tab separators at even ones
                            for (i = 1; i < 14; i++) {
                                if (i % 2 == 0)
                                    temp[i] = "\t";
                                else {
                                    if (temp[i] == null) {
                                        if (temp[i].equals("0"))
                                            temp[i] = "0";
                                    }
                                }
                                NoService_info = NoService_info + temp[i];
                            }
                            // Example: timestamp T with payload {"PLMN":"12345","LEV0":"3"} adds
                            // "T<TAB>12345<TAB>3<TAB>0<TAB>0<TAB>0<TAB>0<TAB>0".
                            NoSvc_info_Lines.add(NoService_info);
                        }
                    }
                }
                return true;
            }
            else{
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Keeps the lines dated on or after one month ago. Each kept entry goes into mNoSvcInfoList
     * and noServiceInfoList and is counted in mTotalNoSvc. Returns true when the loop finishes or
     * when there are no lines. An exception outside the per-field guards, such as a timestamp
     * shorter than eight characters or with non-digits in its first eight, returns false, and the
     * diagnosis becomes NA.
     */
    private boolean makeNoSvcLogText(String logText) {
        int i = 0;
        try {
            Calendar calendar = Calendar.getInstance();
            // The cutoff is the same day of the previous month. Calendar months start at 0, hence
            // the +1, and the yyyyMMdd form lets the cutoff compare as an integer.
            calendar.add(Calendar.MONTH, -1);
            int the_year = calendar.get(Calendar.YEAR);
            int the_month = calendar.get(Calendar.MONTH) + 1;
            int the_day = calendar.get(Calendar.DAY_OF_MONTH);
            String m_Date = String.format(Locale.US, "%04d%02d%02d", the_year, the_month, the_day);
            Log.i(TAG, "m_Date: " + m_Date);

            if (NoSvc_info_Lines.size() > 0 || APSNoSvc_info_Lines.size() > 0) {
                for (i = 0; i < NoSvc_info_Lines.size(); i++) {
                    NoSvcInfo noSvcInfo = new NoSvcInfo();
                    String[] Date = NoSvc_info_Lines.get(i).split("\t");
                    int k = Date.length;

                    if (k <= 0) continue;

                    String dateString = new String(Date[0]);
                    // A timestamp without a four-digit year gets that century prefix.
                    // Then "_" becomes a space, "-" is removed, and the first 8 characters are
                    // taken, so "yy-MM-dd_..." turns into "20yyMMdd".
                    String normalizedDate = Utils.isFourDigitYear(dateString) ? dateString : "20" + dateString;
                    normalizedDate = normalizedDate.replace("_", " ");
                    normalizedDate = normalizedDate.replace("-", "");
                    normalizedDate = normalizedDate.substring(0, 8);

                    // Only entries from the last month are reported
                    if (Integer.valueOf(normalizedDate) >= Integer.valueOf(m_Date)) {
                        try {
                            // Missing trailing fields become empty strings instead of throwing.
                            if (1 < k) {
                                noSvcInfo.HPLMN = String.valueOf(Date[1]);
                                // An entry whose HPLMN contains "00101" is skipped before anything
                                // is recorded or counted.
                                if (noSvcInfo.HPLMN.contains("00101")) {
                                    continue;
                                }
                            } else {
                                noSvcInfo.HPLMN = "";
                            }
                            try {
                                if (2 < k) {
                                    noSvcInfo.Level_0 = String.valueOf(Date[2]);
                                } else {
                                    noSvcInfo.Level_0 = "";
                                }
                            } catch (Exception ex) {
                                continue;
                            }
                            try {
                                if (3 < k) {
                                    noSvcInfo.Level_1 = String.valueOf(Date[3]);
                                } else {
                                    noSvcInfo.Level_1 = "";
                                }
                                if (4 < k) {
                                    noSvcInfo.Level_2 = String.valueOf(Date[4]);
                                } else {
                                    noSvcInfo.Level_2 = "";
                                }
                                try {
                                    if (5 < k) {
                                        noSvcInfo.Level_3 = String.valueOf(Date[5]);
                                    } else {
                                        noSvcInfo.Level_3 = "";
                                    }
                                    if (6 < k) {
                                        noSvcInfo.Level_4 = String.valueOf(Date[6]);
                                    } else {
                                        noSvcInfo.Level_4 = "";
                                    }
                                    if (7 < k) {
                                        noSvcInfo.Level_5 = String.valueOf(Date[7]);
                                    } else {
                                        noSvcInfo.Level_5 = "";
                                    }
                                } catch (Exception ex) {
                                    continue;
                                }
                            } catch (Exception ex) {
                                continue;
                            }
                        } catch (Exception ex) {
                            continue;
                        }

                        log = "View Data Stall logs";

                        // The record keeps the raw timestamp, not the normalized date.
                        mNoSvcInfoList += "NoSvc&&" + dateString + "&&" + noSvcInfo.HPLMN + "&&" +
                                noSvcInfo.Level_0 + "&&" +
                                noSvcInfo.Level_1 + "&&" +
                                noSvcInfo.Level_2 + "&&" +
                                noSvcInfo.Level_3 + "&&" +
                                noSvcInfo.Level_4 + "&&" +
                                noSvcInfo.Level_5 + "!&!";

                        GDBundle bundle = new GDBundle("NOSERVICE_INFO_LIST");
                        bundle.putString("DATE", dateString);
                        bundle.putString("HPLMN", noSvcInfo.HPLMN);
                        bundle.putString("LVL0", noSvcInfo.Level_0);
                        bundle.putString("LVL1", noSvcInfo.Level_1);
                        bundle.putString("LVL2", noSvcInfo.Level_2);
                        bundle.putString("LVL3", noSvcInfo.Level_3);
                        bundle.putString("LVL4", noSvcInfo.Level_4);
                        bundle.putString("LVL5", noSvcInfo.Level_5);

                        this.noServiceInfoList.add(bundle);

                        // The count is raised only after both outputs are added, so it equals the
                        // number of bundles.
                        mTotalNoSvc++;
                    }
                }
            } else {
                // With no lines the suffix below is not appended, so mNoSvcInfoList stays empty
                // and the result text becomes just "pass||".
                log = "no mNoSvcInfoList information...";
                return true;
            }
            // mAPSNoSvcInfoList was cleared in startDiagnosis and nothing here fills it, so an
            // empty APS part sits between "!@!" and "||".
            mNoSvcInfoList += "!@!" + mAPSNoSvcInfoList + "||";
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sends the no-service bundles and the APS bundles as two separate messages, each possibly
     * empty.
     */
    protected void SendResult(String result) {
        sendDiagMessage(new GDNotiBundle("NOSERVICE_RESULT").putBundleList("NOSERVICE_INFO_LIST", this.noServiceInfoList));
        Log.i(TAG, "noServiceInfoList.size() : " + this.noServiceInfoList.size());

        sendDiagMessage(new GDNotiBundle("APS_RESULT").putBundleList("APS_INFO_LIST", this.aPSInfoList));
        Log.i(TAG, "aPSInfoList.size() : " + this.aPSInfoList.size());

    }

    /**
     * Builds the result text under "AG"/"NoSVC" with mTotalNoSvc as NoSVCCount, so a nonzero count
     * shows only when this runs after counting.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt usage = new GdResultTxt("AG","NoSVC",Utils.getResultString(result));
        usage.addValue("NoSVCCount", mTotalNoSvc);
        GdResultTxtBuilder txtBuilder = new GdResultTxtBuilder(mContext,
                Utils.getResultString(result), getDiagCode(), "", usage);
        setResult(result, txtBuilder);
    }

    @Override
    public void handleGdException(GDBundle obj) {
        // Any exception passed to this unit ends it as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle obj, int version){
        // Only the result type is used; the bundle and version are ignored.
        setGdResult(result);
    }

    /**
     * Holds one parsed entry; the enclosing class reads and writes its private fields directly.
     */
    public static class NoSvcInfo {
        private String HPLMN;
        private String Level_0;
        private String Level_1;
        private String Level_2;
        private String Level_3;
        private String Level_4;
        private String Level_5;
    }

}
