/*
 * Runs an automatic diagnostic over stored communication log lines and reports PASS or CHECK,
 * depending on whether recent call-mute events qualify for reporting. readCallMuteBigData turns
 * tab-separated lines whose type contains MUTE and whose third field is JSON into
 * callMuteInformation records. When the JSON has no PhID, it fills the phone ID and channel from
 * the closest CEND or DROP line. parseCallMuteBigData keeps the last month's records, builds
 * bundles for the reportable ones, and has countMute tally mutes into counters split by
 * isBadCondition. sendResultAndDiagMessage then sends the bundle list and counters and records the
 * result. All of this runs through instance fields, so the order is read, parse, send;
 * startDiagnosis resets the counters and the parse step resets the reported list and RTP count.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Registered as diagnostic AG8 of the automatic kind with no repair step; the result goes out both
 * as notification bundles and as a GdResultTxt record built in setGdResult.
 */
@DiagnosticsUnitAnno(DiagCode = "AG8", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Communication_CallMute extends MobileDoctorBase {
    private static final String TAG = MobileDoctor_Auto_Communication_CallMute.class.getSimpleName();
    /**
     * Set from readCallMuteBigData on each run; true only when at least one MUTE record passed all
     * of its filters.
     */
    private boolean mExistBigData = false;
    /**
     * Counters filled by countMute, one pair per mute kind (RAMT, UBMT, RNMT, DBMT). The _ws
     * member of a pair counts entries whose signal values satisfy isBadCondition, and the other
     * counts the rest. startDiagnosis zeroes all of them before reading.
     */
    private int mRamt_ws = 0;
    private int mRamt = 0;
    private int mUbmt_ws = 0;
    private int mUbmt = 0;
    private int mRnmt_ws = 0;
    private int mRnmt = 0;
    private int mDbmt_ws = 0;
    private int mDbmt = 0;
    /**
     * Counts entries whose RSMT value is positive and that no earlier field in countMute's order
     * claimed; no signal split applies to it.
     */
    private int mRsmt = 0;
    /**
     * Running sum of the ECNT values of every entry that countMute places in a counter; for
     * example, two counted entries with ECNT 3 and 5 give 8.
     */
    private int mMute_ECNT = 0;
    /**
     * Cutoff as an eight-digit yyyyMMdd string, one month before the current date;
     * parseCallMuteBigData drops entries dated earlier.
     */
    private String m_Date;
    /**
     * Codes for the radio access type carried in each record's ACT value. countMute compares
     * against these fields, while parseCallMuteBigData uses the same numbers 1, 2 and 4 as
     * literals.
     */
    public int NONE = 0;
    public int GSM = 1;
    public int UMTS = 2;
    public int VOLTE = 4;
    /**
     * Number of reported entries whose end-command value is 2; reset at the start of each parse
     * and sent only with a CHECK result.
     */
    private int mRtpCount = 0;
    /**
     * Bundles for the entries judged reportable within the last month; a non-empty list is what
     * turns the result into CHECK.
     */
    private List<GDBundle> callMuteInfoList = new ArrayList<GDBundle>();
    /**
     * Records parsed from the log by readCallMuteBigData, in log order, before the date filter is
     * applied.
     */
    private List<callMuteInformation> mCallMuteBigDataList = new ArrayList<>();

    /**
     * Phone ID and downlink channel chosen for an entry without its own PhID. They come from
     * whichever CEND or DROP line lies nearer in time, or are "-" when neither can be used.
     */
    private String mPhid;
    private String mDlch;
    /**
     * Values read from the CEND or DROP line found by the forward scan; set only when that scan
     * finds a line.
     */
    private String mPhidF;
    private String mDlchF;
    /**
     * Values read from the CEND or DROP line found by the backward scan; set only when that scan
     * finds a line.
     */
    private String mPhidB;
    private String mDlchB;

    /**
     * Only the context is kept, for the preference lookup and the result builder; the handler is
     * not stored.
     */
    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle data) {
        Log.i(TAG, "startDiagnosis");

        // With a test SIM on a Korea-targeted setup the test is skipped: a TEST_SIM notice goes
        // out and the result is NS, before any counter is reset.
        if(GdCpManager.mIsTestSimCard && GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            sendDiagMessage(new GDNotiBundle("TEST_SIM").putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
            setGdResult(Defines.ResultType.NS);
            return;
        }

        // Reset before every run so counts from an earlier run do not carry into this one; the
        // reported list and RTP count are reset later in parseCallMuteBigData.
        mExistBigData = false;
        mCallMuteBigDataList.clear();
        mRamt_ws = mRamt = mUbmt_ws = mUbmt = mRnmt_ws = mRnmt = mDbmt_ws = mDbmt = mRsmt = 0;
        mMute_ECNT = 0;
        // Excluded tests and Wi-Fi-only devices stop here. Wi-Fi-only takes precedence and yields
        // NS; any other exclusion yields NA.
        if (isExceptedTest(getDiagCode()) || DeviceInfoManager.mWifiOnly) {
            if (DeviceInfoManager.mWifiOnly) {
                Log.i(TAG, "mWifiOnly NS");
                setGdResult(Defines.ResultType.NS);
            } else{
                setGdResult(Defines.ResultType.NA);
                Log.i(TAG, "NA");
            }

            return;
        }

        // Without stored mute records (non-DQA model, no log, or nothing passing the filters),
        // parsing is skipped and the run ends with PASS.
        mExistBigData = readCallMuteBigData();

        if (mExistBigData) {
            Log.i(TAG, "mExistBigData = " + mExistBigData);
            parseCallMuteBigData();

            // CHECK only when at least one record from the last month was reportable. Entries that
            // were only counted, such as short mutes, still give PASS, which sends just the RSMT
            // and ECNT counts.
            if (callMuteInfoList.size() > 0) {
                sendResultAndDiagMessage(Defines.ResultType.CHECK);
            } else {
                sendResultAndDiagMessage(Defines.ResultType.PASS);
            }
        } else {
            sendResultAndDiagMessage(Defines.ResultType.PASS);
        }
    }

    /**
     * Signal values handed to isBadCondition. Fields a caller does not set stay 0, so countMute
     * fills only those relevant to the RAT being checked.
     */
    public static class Signal {
        int rsrp = 0;
        int sinr = 0;
        int bler = 0;
        int rscp = 0;
        int eclo = 0;
        int rat_type = 0;
    }

    /**
     * Judges signal quality with per-RAT thresholds, and any single failing value is enough. For
     * VOLTE, rsrp -110, sinr 5, bler 10 is bad because -110 <= -106, while rsrp -100, sinr 1, bler
     * 39 is not. For GSM or UMTS only rscp and eclo are checked, so rscp -90 with eclo -13 is bad.
     */
    private boolean isBadCondition(int rat_type, Signal signal) {
        boolean ret = false;

        if (rat_type == VOLTE)
            ret = signal.rsrp <= -106 || signal.sinr <= 0 || signal.bler >= 40;
        else if (rat_type == GSM || rat_type == UMTS)
            ret = signal.rscp <= -106 || signal.eclo <= -13;
        else
            ret = signal.rsrp <= -106 || signal.sinr <= 0 || signal.bler >= 50 || signal.rscp <= -106 || signal.eclo <= -13;

        return ret;
    }

    /**
     * Filters mCallMuteBigDataList to the last month and copies each kept record into a
     * callMuteInfos, then decides whether it is reported, counted, or both. Reported entries
     * become CALL_MUTE_INFO bundles in callMuteInfoList. Every reported entry and every short-mute
     * entry also goes through countMute. Any exception escaping the per-entry checks ends the
     * loop, keeping what was gathered so far.
     */
    private void parseCallMuteBigData() {
        try {
            callMuteInfoList.clear();

            // Subtracting a month lets Calendar handle the year wrap and shorter months itself, so
            // going back from January lands in December of the previous year.
            Calendar m_calendar = Calendar.getInstance();
            m_calendar.add(Calendar.MONTH, -1);

            mRtpCount = 0;

            int year = m_calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, hence the +1 to get a month in the range 1 to 12.
            int month = m_calendar.get(Calendar.MONTH) + 1;
            int day = m_calendar.get(Calendar.DAY_OF_MONTH);

            // Zero-padding to yyyyMMdd makes integer order match calendar order, so the cutoff
            // test below is a plain numeric comparison.
            m_Date = String.format(Locale.US, "%04d%02d%02d", year, month, day);

            for (int i = 0; i < mCallMuteBigDataList.size(); i++) {
                callMuteInfos MuteInfos = new callMuteInfos();
                String time = mCallMuteBigDataList.get(i).timeStamp;

                // Reduce the timestamp to yyyyMMdd to keep only the last month
                String date = time;
                // A two-digit-year stamp gets the century prefixed, so "yy-MM-dd_HH:mm:ss" becomes
                // "20yyMMdd" after the next two steps.
                if(!Utils.isFourDigitYear(date))
                    date = "20"+date;

                date = date.replace("_", " ").replace("-", "");
                // Once dashes are gone, the first eight characters are yyyyMMdd; for example,
                // "yyyy-MM-dd HH:mm:ss" becomes "yyyyMMdd HH:mm:ss". A shorter stamp or non-digits
                // throw here, and the outer catch ends parsing for all later entries.
                date = date.substring(0,8);
                int just_time = Integer.valueOf(date);
                // Entries dated on or after the cutoff day are kept; older ones are skipped
                // without being counted.
                if(just_time >= Integer.valueOf(m_Date)) {
                    // Copied field by field, with ecio renamed to eclo, cinr to SINR and lbnd to
                    // band; the bundle keys below follow these names.
                    MuteInfos.rx_no_data_mute = mCallMuteBigDataList.get(i).rnmt;
                    MuteInfos.rx_all_mute = mCallMuteBigDataList.get(i).ramt;
                    MuteInfos.dl_bler_mute = mCallMuteBigDataList.get(i).dbmt;
                    MuteInfos.ul_bler_mute = mCallMuteBigDataList.get(i).ubmt;
                    MuteInfos.rx_short_mute = mCallMuteBigDataList.get(i).rsmt;
                    MuteInfos.mute_ECNT = mCallMuteBigDataList.get(i).ecnt;
                    MuteInfos.rat_type = mCallMuteBigDataList.get(i).act;
                    MuteInfos.codectype = mCallMuteBigDataList.get(i).cdtp;
                    MuteInfos.callpath = mCallMuteBigDataList.get(i).path;
                    MuteInfos.volumelevel = mCallMuteBigDataList.get(i).vmlv;
                    MuteInfos.calldirection = mCallMuteBigDataList.get(i).cdir;
                    MuteInfos.callendcmd = mCallMuteBigDataList.get(i).ecmd;
                    MuteInfos.RSCP = mCallMuteBigDataList.get(i).rscp;
                    MuteInfos.RSRP = mCallMuteBigDataList.get(i).rsrp;
                    MuteInfos.eclo = mCallMuteBigDataList.get(i).ecio;
                    MuteInfos.SINR = mCallMuteBigDataList.get(i).cinr;
                    MuteInfos.BLER = mCallMuteBigDataList.get(i).bler;
                    MuteInfos.PHID = mCallMuteBigDataList.get(i).phid;
                    MuteInfos.plmn = mCallMuteBigDataList.get(i).plmn;
                    MuteInfos.tac = mCallMuteBigDataList.get(i).tac;
                    MuteInfos.DLCH = mCallMuteBigDataList.get(i).dlch;
                    MuteInfos.band = mCallMuteBigDataList.get(i).lbnd;

                    // Stays false unless a branch below sets it. An entry whose values fail to
                    // parse as integers is therefore not reported, and not counted either when the
                    // failure comes first.
                    boolean isReportable = false;
                    try {
                        // A short-mute value of exactly 1 sends the entry straight to countMute
                        // without reporting it, whatever its other mute fields hold.
                        if (Integer.valueOf(MuteInfos.rx_short_mute) == 1) {
                            countMute(MuteInfos);
                        } else {
                            // An entry qualifies only if some mute field or the end command is
                            // set, and only for RAT 1, 2 or 4; other RAT values are dropped
                            // without a log line.
                            if ((Integer.valueOf(MuteInfos.rx_no_data_mute)) != 0 ||
                                    (Integer.valueOf(MuteInfos.rx_all_mute)) != 0 ||
                                    (Integer.valueOf(MuteInfos.callendcmd)) >= 1 ||
                                    (Integer.valueOf(MuteInfos.dl_bler_mute)) != 0 ||
                                    (Integer.valueOf(MuteInfos.ul_bler_mute)) != 0) {
                                if ((Integer.valueOf(MuteInfos.rat_type)) == 1 ||
                                        (Integer.valueOf(MuteInfos.rat_type)) == 2 ||
                                        (Integer.valueOf(MuteInfos.rat_type)) == 4) {
                                    // For RAT 1 or 2, a BLER mute alone is not reported; it also
                                    // needs a no-data mute, an all-mute, or an end command of 1 or
                                    // more. For example, RAT 2 with DBMT 1 and RNMT, RAMT and ECMD
                                    // all 0 is dropped, while the same entry with RNMT 1 is
                                    // reported. For RAT 4, every qualifying entry is reported.
                                    if ((Integer.valueOf(MuteInfos.rat_type)) != 4 &&
                                            ((Integer.valueOf(MuteInfos.dl_bler_mute)) > 0 ||
                                                    (Integer.valueOf(MuteInfos.ul_bler_mute)) > 0)) {
                                        if (!((Integer.valueOf(MuteInfos.rx_no_data_mute)) == 0 &&
                                                (Integer.valueOf(MuteInfos.rx_all_mute)) == 0 &&
                                                (Integer.valueOf(MuteInfos.callendcmd)) < 1)) {
                                            isReportable = true;
                                        }
                                    } else {
                                        isReportable = true;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // The DATE key carries the raw stamp, not the shortened yyyyMMdd form used for
                    // the cutoff.
                    if (isReportable) {
                        GDBundle info = new GDBundle("CALL_MUTE_INFO");
                        info.putString("DATE", time);
                        info.putString("RXNODATA", MuteInfos.rx_no_data_mute);
                        info.putString("RXALLM", MuteInfos.rx_all_mute);
                        info.putString("DLBLERM", MuteInfos.dl_bler_mute);
                        info.putString("ULBLERM", MuteInfos.ul_bler_mute);
                        info.putString("RAT", MuteInfos.rat_type);
                        info.putString("CODEC", MuteInfos.codectype);
                        info.putString("CALLPATH", MuteInfos.callpath);
                        info.putString("VOLUME", MuteInfos.volumelevel);
                        info.putString("CALLDIRECT", MuteInfos.calldirection);
                        info.putString("CALLENDCMD", MuteInfos.callendcmd);
                        info.putString("RSCP", MuteInfos.RSCP);
                        info.putString("RSRP", MuteInfos.RSRP);
                        info.putString("ECLO", MuteInfos.eclo);
                        info.putString("SINR", MuteInfos.SINR);
                        info.putString("BLER", MuteInfos.BLER);
                        info.putString("PHID", MuteInfos.PHID);
                        info.putString("DLCH", MuteInfos.DLCH);
                        info.putString("TAC", MuteInfos.tac);
                        info.putString("PLMN", MuteInfos.plmn);
                        info.putString("BAND", MuteInfos.band);
                        // Every reported entry goes through countMute. An entry reported only
                        // because of its end command, with no positive mute field, matches none of
                        // countMute's branches and stays out of the counters.
                        countMute(MuteInfos);

                        callMuteInfoList.add(info);
                        // End command 2 is tallied separately and sent as RTPCOUNT in the CHECK
                        // message.
                        if(Integer.valueOf(MuteInfos.callendcmd)==2)
                            mRtpCount++;
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-entry working copy of the fields that parseCallMuteBigData and countMute need, still as
     * strings; each number is parsed with Integer.valueOf where it is used.
     */
    public class callMuteInfos {
        private String rx_no_data_mute;
        private String rx_all_mute;
        private String dl_bler_mute;
        private String ul_bler_mute;
        private String rx_short_mute;
        private String mute_ECNT;
        private String rat_type;
        private String codectype;
        private String callpath;
        private String volumelevel;
        private String calldirection;
        private String callendcmd;
        private String RSCP;
        private String RSRP;
        private String eclo;
        private String SINR;
        private String BLER;
        private String PHID;
        private String plmn;
        private String tac;
        private String DLCH;
        private String band;
    }

    /**
     * One MUTE log entry as parsed by readCallMuteBigData, with every value kept as the string
     * found in the JSON.
     */
    public class callMuteInformation {
        private String timeStamp;
        private String plmn;
        private String act;
        private String lac;
        private String tac;
        private String phid;
        private String rnmt;
        private String ramt;
        private String path;
        private String vmlv;
        private String cdir;
        private String ecmd;
        private String cdtp;
        private String rscp;
        private String ecio;
        private String rsrp;
        private String cinr;
        private String bler;
        private String dbmt;
        private String ubmt;
        private String txsf;
        private String ecnt;
        private String smbu;
        private String tmbu;
        private String sams;
        private String tpmc;
        private String tsmc;
        private String rbmt;
        private String rsmt;
        private String lbnd;
        private String dlch;

        /**
         * Every field starts as "0" so that a key absent from the JSON still parses as the number
         * 0 later. The placeholder time stamp is replaced right after construction in
         * readCallMuteBigData.
         */
        public callMuteInformation() {
            timeStamp = "9999-12-31";
            plmn = "0";
            act = "0";
            lac = "0";
            tac = "0";
            phid = "0";
            rnmt = "0";
            ramt = "0";
            path = "0";
            vmlv = "0";
            cdir = "0";
            ecmd = "0";
            cdtp = "0";
            rscp = "0";
            ecio = "0";
            rsrp = "0";
            cinr = "0";
            bler = "0";
            dbmt = "0";
            ubmt = "0";
            txsf = "0";
            ecnt = "0";
            smbu = "0";
            tmbu = "0";
            sams = "0";
            tpmc = "0";
            tsmc = "0";
            rbmt = "0";
            rsmt = "0";
            lbnd = "0";
            dlch = "0";
        }
    }

    /**
     * Adds an entry to at most one counter, choosing the first positive mute field in a fixed
     * order per RAT, and adds its ECNT to mMute_ECNT. For VOLTE the order is UBMT, RNMT, RAMT,
     * DBMT, RSMT. For GSM and UMTS it is RNMT, RAMT, RSMT, so BLER mutes on those RATs go
     * uncounted. Other RAT values are only logged.
     */
    public void countMute(callMuteInfos countInfo) {
        Signal signal = new Signal();

        try {
            // Only BLER, RSRP and SINR are parsed for VOLTE, the values isBadCondition checks for
            // that RAT. For example, UBMT 1 and RNMT 3 with RSRP -100, SINR 5 and BLER 10 raise
            // only mUbmt, since UBMT comes first and the signal is not bad.
            if (Integer.valueOf(countInfo.rat_type) == VOLTE) {
                signal.bler = Integer.valueOf(countInfo.BLER);
                signal.rsrp = Integer.valueOf(countInfo.RSRP);
                signal.sinr = Integer.valueOf(countInfo.SINR);

                if (Integer.valueOf(countInfo.ul_bler_mute) > 0) {
                    if (isBadCondition(Integer.valueOf(countInfo.rat_type), signal)) {
                        this.mUbmt_ws++;
                    } else {
                        this.mUbmt++;
                    }

                    this.mMute_ECNT += Integer.valueOf(countInfo.mute_ECNT);
                } else if (Integer.valueOf(countInfo.rx_no_data_mute) > 0) {
                    if (isBadCondition(Integer.valueOf(countInfo.rat_type), signal)) {
                        this.mRnmt_ws++;
                    } else {
                        this.mRnmt++;
                    }

                    this.mMute_ECNT += Integer.valueOf(countInfo.mute_ECNT);
                } else if (Integer.valueOf(countInfo.rx_all_mute) > 0) {
                    if (isBadCondition(Integer.valueOf(countInfo.rat_type), signal)) {
                        this.mRamt_ws++;
                    } else {
                        this.mRamt++;
                    }

                    this.mMute_ECNT += Integer.valueOf(countInfo.mute_ECNT);
                } else if (Integer.valueOf(countInfo.dl_bler_mute) > 0) {
                    if (isBadCondition(Integer.valueOf(countInfo.rat_type), signal)) {
                        this.mDbmt_ws++;
                    } else {
                        this.mDbmt++;
                    }

                    this.mMute_ECNT += Integer.valueOf(countInfo.mute_ECNT);
                } else if (Integer.valueOf(countInfo.rx_short_mute) > 0) {
                    this.mRsmt++;
                    this.mMute_ECNT += Integer.valueOf(countInfo.mute_ECNT);
                } else {
                    Log.i(TAG, "volte Count");
                }
            } else if ((Integer.valueOf(countInfo.rat_type) == GSM || Integer.valueOf(countInfo.rat_type) == UMTS)) {
                // RSCP and ECIO are the only signal values parsed here, matching the GSM/UMTS test
                // in isBadCondition.
                signal.rscp = Integer.valueOf(countInfo.RSCP);
                signal.eclo = Integer.valueOf(countInfo.eclo);
                if (Integer.valueOf(countInfo.rx_no_data_mute) > 0) {
                    if (isBadCondition(Integer.valueOf(countInfo.rat_type), signal)) {
                        this.mRnmt_ws++;
                    } else {
                        this.mRnmt++;
                    }

                    this.mMute_ECNT += Integer.valueOf(countInfo.mute_ECNT);
                } else if (Integer.valueOf(countInfo.rx_all_mute) > 0) {
                    if (isBadCondition(Integer.valueOf(countInfo.rat_type), signal)) {
                        this.mRamt_ws++;
                    } else {
                        this.mRamt++;
                    }

                    this.mMute_ECNT += Integer.valueOf(countInfo.mute_ECNT);
                } else if (Integer.valueOf(countInfo.rx_short_mute) > 0) {
                    this.mRsmt++;
                    this.mMute_ECNT += Integer.valueOf(countInfo.mute_ECNT);
                } else {
                    Log.i(TAG, "voice Count");
                }

            } else {
                Log.i(TAG, "modelinfo.rat_type : "+countInfo.rat_type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Gap in ms from the mute to the next CEND/DROP entry; -2 if none follows, -1 on error
    private long findCendForwardCount(int position, long lMuteTime, ArrayList<String> mSAPdata) {
        // -1 stays as the result unless a CEND or DROP line is found or the scan finishes without
        // one.
        long findGap = -1;

        try {
            // A null or empty list or a negative position leaves the result at -1 without
            // scanning.
            if (mSAPdata != null && position >= 0 && mSAPdata.size() != 0) {
                String line = "";
                String line_time = "";
                int isFind = 0;

                // The scan starts at the mute line itself and moves toward the end of the list.
                for (int i = position; i < mSAPdata.size(); i++) {
                    String line1 = mSAPdata.get(i);

                    String[] tempData = null;
                    tempData = line1.split("\t");
                    // A line with fewer than three tab fields keeps the time and type of the last
                    // well-formed line, so it is tested against those values.
                    if (tempData.length >= 3) {
                        line_time = tempData[0];
                        line = tempData[1];
                        String str_Log = tempData[2];

                    }
                    // Stops at the first line whose type contains CEND or DROP. The gap is in
                    // milliseconds; for example, a mute at 10:00:05 and a CEND at 10:00:08 give
                    // 3000. Both times have whole-second precision, so a real gap is a multiple of
                    // 1000 and cannot be mistaken for -1 or -2.
                    if (line.contains("CEND") || line.contains("DROP")) {
                        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        long lTime = simpleDate.parse(line_time).getTime();
                        findGap = lTime - lMuteTime;
                        // Braces and quotes are stripped so "PhID":"x" pairs split on commas and
                        // then on the first colon, and a value keeps any further colons. A key
                        // absent from the entry leaves the field as "-".
                        mPhidF = "-";
                        mDlchF = "-";
                        String temp = mSAPdata.get(i).replaceAll("\\{|\\}|\"", "");
                        for (String line_split : temp.split(",")) {
                            if (line_split.contains(":") == true) {
                                String[] infos = line_split.split(":", 2);
                                if (infos[0].equals("PhID")) {
                                    mPhidF = infos[1];
                                }

                                if (infos[0].equals("DLCh")) {
                                    mDlchF = infos[1];
                                }
                            }
                        }
                        Log.i(TAG, "mPhidF : " + mPhidF + " mDlchF : " + mDlchF);
                        isFind = 1;
                        break;
                    }
                }

                // -2 marks a finished scan with no match, which the caller handles differently
                // from -1.
                if (isFind == 0) {
                    findGap = -2;
                    Log.i(TAG, "No findCendForwardCount DROP & CEND");
                }

            } else {
                Log.i(TAG, "findCendForwardCount  return -1 ");
            }
        } catch (Exception e) {
            Log.i(TAG, "findCendForwardCount  Exception ");
            e.printStackTrace();
        }
        return findGap;
    }

    // Gap in ms from the previous CEND/DROP entry to the mute; -2 if none precedes, -1 on error
    private long findCendBackwardCount(int position, long lMuteTime, ArrayList<String> mSAPdata) {
        // Mirror of findCendForwardCount with the same -1 and -2 results and the same PhID/DLCh
        // extraction, but it scans toward the start and stores into mPhidB and mDlchB.
        long findGap = -1;
        try {
            if (mSAPdata != null && position >= 0 && mSAPdata.size() != 0) {
                String line = "";
                String line_time = "";
                int isFind = 0;
                // Includes the mute line itself and runs down to index 0, so the first match is
                // the closest earlier CEND or DROP line.
                for (int i = position; i >= 0; i--) {
                    String line1 = mSAPdata.get(i);

                    String[] tempData = null;
                    tempData = line1.split("\t");
                    if (tempData.length >= 3) {
                        line_time = tempData[0];
                        line = tempData[1];
                        String str_Log = tempData[2];
                    }
                    if (line.contains("CEND") || line.contains("DROP")) {
                        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        long lTime = simpleDate.parse(line_time).getTime();
                        // Mute time minus call-end time, so a CEND at 10:00:01 before a mute at
                        // 10:00:05 gives 4000.
                        findGap = lMuteTime - lTime;
                        mPhidB = "-";
                        mDlchB = "-";
                        // Parsed the same way as in the forward scan; "-" remains for a key the
                        // line does not carry.
                        String temp = mSAPdata.get(i).replaceAll("\\{|\\}|\"", "");
                        for (String line_split : temp.split(",")) {
                            if (line_split.contains(":") == true) {
                                String[] infos = line_split.split(":", 2);

                                if (infos[0].equals("PhID")) {
                                    mPhidB = infos[1];
                                }

                                if (infos[0].equals("DLCh")) {
                                    mDlchB = infos[1];
                                }
                            }
                        }
                        Log.i(TAG, "mPhidB : " + mPhidB + " mDlchB : " + mDlchB);
                        isFind = 1;
                        break;
                    }
                }

                if (isFind == 0) {
                    findGap = -2;
                    Log.i(TAG, "No findCendBackwardCount DROP & CEND");
                }

            } else {
                Log.i(TAG, "findCendBackwardCount  return -1 ");
            }
        } catch (Exception e) {
            Log.i(TAG, "findCendBackwardCount  Exception ");
            e.printStackTrace();
        }
        return findGap;
    }

    /**
     * Builds mCallMuteBigDataList from the communication log and returns true when it holds at
     * least one record. A line is kept only when its type contains MUTE, its payload is valid
     * JSON, and the payload mentions a mute field.
     */
    private boolean readCallMuteBigData() {
        boolean rc = false;

        try {
            // Non-DQA models read nothing and return false, which leads to PASS.
            if (MainReportDatabaseManager.isDqaModel() == false)
                return rc;

            String time = null;
            String temp = null;
            String[] tempData = null;
            ArrayList<String> mSAPdata;
            String plmn = null;
            String act = null;
            String lac = null;
            String tac = null;
            String phid = null;
            String rnmt = null;
            String ramt = null;
            String path = null;
            String vmlv = null;
            String cdir = null;
            String ecmd = null;
            String cdtp = null;
            String rscp = null;
            String ecio = null;
            String rsrp = null;
            String cinr = null;
            String bler = null;
            String dbmt = null;
            String ubmt = null;
            String ecnt = null;
            String rbmt = null;
            String rsmt = null;
            String lbnd = null;

            mSAPdata = MainReportDatabaseManager.getCommunicationBigData();

            // Cleared before the null check, so a missing log still leaves the list empty.
            mCallMuteBigDataList.clear();

            if (mSAPdata == null)
                return rc;

            Iterator<String> keys;

            // Each line is judged on its own. A skipped line stays in mSAPdata, so the call-end
            // scans can still reach it.
            for (String communicationTemp : mSAPdata) {
                tempData = communicationTemp.split("\t");

                // indexOf gives the position of the first equal line, so duplicate lines all
                // search for call ends from the first copy's position.
                int iSAPposition = mSAPdata.indexOf(communicationTemp);
                // A line needs time, type and payload separated by tabs; anything beyond the third
                // field is ignored.
                if (tempData.length < 3) {
                    Log.i(TAG, "Not Temp length : "+ tempData.length);
                    continue;
                } else {
                    time = tempData[0];
                    String infoType = tempData[1];
                    temp = tempData[2];
                    // Only lines whose type contains MUTE become records; CEND and DROP lines are
                    // used only by the two scans.
                    if (!infoType.contains("MUTE"))
                        continue;
                    else {
                        // Checked first because building a JSONObject from a malformed payload
                        // would throw and end the whole read.
                        if (MainReportDatabaseManager.valid_json(temp) == false) {
                            Log.i(TAG, "Not Jason = "+ time +" "+temp);
                            continue;
                        }

                        // A plain substring test on the whole payload, so a mute tag appearing in
                        // any key or value lets the line through.
                        if (!(temp.contains("RAMT") || temp.contains("RNMT") || temp.contains("DBMT") || temp.contains("UBMT") || temp.contains("RSMT"))) {
                            Log.i(TAG, "Not communicationTemp.contains(\"RAMT\")|| communicationTemp.contains(\"RNMT\") || communicationTemp.contains(\"DBMT\") || communicationTemp.contains(\"UBMT\")");
                            continue;
                        }
                        boolean bDualSIM = false;
                        // A payload mentioning PhID keeps its own phone ID; only payloads without
                        // it get one from the nearest call-end line below. DLCh is set only
                        // through that lookup, so records with a PhID keep DLCH "0".
                        if(temp.contains("PhID_") || temp.contains("PhID")) {
                            bDualSIM = true;
                        }

                        JSONObject jsonObject = new JSONObject(temp);

                        callMuteInformation MuteInfos = new callMuteInformation();
                        MuteInfos.timeStamp = time;

                        // Keys are matched by substring rather than equality, and each test runs
                        // independently, so a key containing two tags fills both fields. Only
                        // String values are taken, so a numeric JSON value leaves its field at
                        // "0".
                        keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            temp = keys.next();
                            Object Jason = null;
                            if (temp.contains("PLMN")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    plmn = (String) Jason;
                                    MuteInfos.plmn = plmn;
                                }
                            }

                            if (temp.contains("ACT_")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    act = (String) Jason;
                                    MuteInfos.act = act;
                                }
                            }

                            if (temp.contains("LAC_")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    lac = (String) Jason;
                                    MuteInfos.lac = lac;
                                }
                            }

                            if (temp.contains("TAC_")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    tac = (String) Jason;
                                    MuteInfos.tac = tac;
                                }
                            }

                            if (temp.contains("PhID_") || temp.contains("PhID")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    phid = (String) Jason;
                                    MuteInfos.phid = phid;
                                }
                            }

                            if (temp.contains("RNMT")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    rnmt = (String) Jason;
                                    MuteInfos.rnmt = rnmt;
                                }
                            }

                            if (temp.contains("RAMT")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    ramt = (String) Jason;
                                    MuteInfos.ramt = ramt;
                                }
                            }

                            if (temp.contains("PATH")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    path = (String) Jason;
                                    MuteInfos.path = path;
                                }
                            }

                            if (temp.contains("VMLV")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    vmlv = (String) Jason;
                                    MuteInfos.vmlv = vmlv;
                                }
                            }

                            if (temp.contains("CDIR")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    cdir = (String) Jason;
                                    MuteInfos.cdir = cdir;
                                }
                            }

                            if (temp.contains("ECMD")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    ecmd = (String) Jason;
                                    MuteInfos.ecmd = ecmd;
                                }
                            }

                            if (temp.contains("CDTP")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    cdtp = (String) Jason;
                                    MuteInfos.cdtp = cdtp;
                                }
                            }

                            if (temp.contains("RSCP")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    rscp = (String) Jason;
                                    MuteInfos.rscp = rscp;
                                }
                            }

                            if (temp.contains("ECIO")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    ecio = (String) Jason;
                                    MuteInfos.ecio = ecio;
                                }
                            }

                            if (temp.contains("RSRP")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    rsrp = (String) Jason;
                                    MuteInfos.rsrp = rsrp;
                                }
                            }

                            if (temp.contains("CINR")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    cinr = (String) Jason;
                                    MuteInfos.cinr = cinr;
                                }
                            }

                            if (temp.contains("BLER")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    bler = (String) Jason;
                                    MuteInfos.bler = bler;
                                }
                            }

                            if (temp.contains("DBMT")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    dbmt = (String) Jason;
                                    MuteInfos.dbmt = dbmt;
                                }
                            }

                            if (temp.contains("UBMT")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    ubmt = (String) Jason;
                                    MuteInfos.ubmt = ubmt;
                                }
                            }

                            if (temp.contains("RSMT")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    rsmt = (String) Jason;
                                    MuteInfos.rsmt = rsmt;
                                }
                            }

                            if (temp.contains("RBMT")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    rbmt = (String) Jason;
                                    MuteInfos.rbmt = rbmt;
                                }
                            }

                            if (temp.contains("LBND")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    lbnd = (String) Jason;
                                    MuteInfos.lbnd = lbnd;
                                }
                            }

                            if (temp.contains("ECNT")) {
                                Jason = jsonObject.get(temp);

                                if (Jason instanceof String) {
                                    ecnt = (String) Jason;
                                    MuteInfos.ecnt = ecnt;
                                }
                            }
                        }
                        try
                        {
                            // Without a PhID in the entry, take it from the nearest CEND/DROP entry
                            if( !bDualSIM) {
                                long lMuteTime = -1;

                                Log.i(TAG, "Mute time : " + time);
                                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // A mute time that does not fit "yyyy-MM-dd HH:mm:ss" throws here,
                                // and the record keeps PhID and DLCH "0" from its constructor.
                                lMuteTime = simpleDate.parse(time).getTime();

                                long lMuteForwardCount = -1;
                                long lMuteBackwardCount = -1;
                                lMuteForwardCount = findCendForwardCount(iSAPposition, lMuteTime, mSAPdata);
                                lMuteBackwardCount = findCendBackwardCount(iSAPposition, lMuteTime, mSAPdata);

                                // If either scan fails with -1, both values become "-", even when
                                // the other scan succeeded.
                                if(lMuteBackwardCount == -1 || lMuteForwardCount == -1) {
                                    mPhid = "-";
                                    mDlch = "-";
                                }
                                else if(lMuteBackwardCount ==-2 || lMuteForwardCount ==-2) {
                                    if( lMuteBackwardCount !=-2 && lMuteForwardCount !=-2 ) {
                                        long lMuteBackwardGap = Math.abs(lMuteBackwardCount);
                                        long lMuteForwardGap = Math.abs(lMuteForwardCount);
                                        if(lMuteBackwardGap > lMuteForwardGap) {
                                            mPhid = mPhidF;
                                            mDlch = mDlchF;
                                        }
                                        else {
                                            mPhid = mPhidB;
                                            mDlch = mDlchB;
                                        }
                                    }
                                    else if(lMuteBackwardCount ==-2 && lMuteForwardCount !=-2) {
                                        mPhid = mPhidF;
                                        mDlch = mDlchF;
                                    }
                                    else if(lMuteBackwardCount !=-2 && lMuteForwardCount ==-2) {
                                        mPhid = mPhidB;
                                        mDlch = mDlchB;
                                    }
                                    else {
                                        mPhid = "-";
                                        mDlch = "-";
                                    }
                                }
                                else {
                                    long lMuteBackwardGap = Math.abs(lMuteBackwardCount);
                                    long lMuteForwardGap = Math.abs(lMuteForwardCount);
                                    if(lMuteBackwardGap > lMuteForwardGap) {
                                        mPhid = mPhidF;
                                        mDlch = mDlchF;
                                    }
                                    else {
                                        mPhid = mPhidB;
                                        mDlch = mDlchB;
                                    }
                                }
                                MuteInfos.phid = mPhid;
                                MuteInfos.dlch = mDlch;
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Added even when the lookup above failed, since that exception is caught
                        // locally.
                        mCallMuteBigDataList.add(MuteInfos);


                        Log.i(TAG, "Time "+MuteInfos.timeStamp + " PLMN : " + MuteInfos.plmn + " ACT_ : " + MuteInfos.act + " LAC_ : " + MuteInfos.lac + " TAC_ : " + MuteInfos.tac + " phid : " + MuteInfos.phid
                                + " rnmt : " + MuteInfos.rnmt + " ramt : " + MuteInfos.ramt + " ubmt : " + MuteInfos.ubmt + " dbmt : " + MuteInfos.dbmt + " path : " + MuteInfos.path + " vmlv : " + MuteInfos.vmlv
                                + " CDIR : " + MuteInfos.cdir + " ecmd : " + MuteInfos.ecmd + " cdtp : " + MuteInfos.cdtp + " rsrp : " + MuteInfos.rsrp + " cinr : " + MuteInfos.cinr + " bler : " + MuteInfos.bler + " lbnd : " + MuteInfos.lbnd);
                    }
                }
            }

            // Reached only when the loop finishes. An exception escaping the loop skips this
            // check, so the method returns false even if some records were already added.
            if (mCallMuteBigDataList.size() > 0)
                rc = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rc;
    }

    /**
     * Sends the reported list and the counters, then records the result. PASS carries only the
     * RSMT and ECNT counts. Any other type sends every counter plus RTPCOUNT and is recorded as
     * CHECK, whatever type was passed in.
     */
    private void sendResultAndDiagMessage(Defines.ResultType resultType) {
        if (resultType == Defines.ResultType.PASS) {
            sendDiagMessage(new GDNotiBundle("CALL_MUTE_TEST_RESULT")
                    .putBundleList("CALL_MUTE_LIST", callMuteInfoList));

            sendDiagMessage(new GDNotiBundle("CALL_MUTE_COUNT")
                    .putString("RSMT",String.valueOf(mRsmt))
                    .putString("ECNT",String.valueOf(mMute_ECNT)));

            setGdResult(Defines.ResultType.PASS);
        } else {
            sendDiagMessage(new GDNotiBundle("CALL_MUTE_TEST_RESULT").putBundleList("CALL_MUTE_LIST", callMuteInfoList));

            sendDiagMessage(new GDNotiBundle("CALL_MUTE_COUNT").putString("RNMT_WS", String.valueOf(mRnmt_ws))
                    .putString("RNMT", String.valueOf(mRnmt))
                    .putString("RAMT_WS", String.valueOf(mRamt_ws))
                    .putString("RAMT", String.valueOf(mRamt))
                    .putString("UBMT_WS", String.valueOf(mUbmt_ws))
                    .putString("UBMT", String.valueOf(mUbmt))
                    .putString("DBMT_WS", String.valueOf(mDbmt_ws))
                    .putString("DBMT", String.valueOf(mDbmt))
                    .putString("RSMT", String.valueOf(mRsmt))
                    .putString("RTPCOUNT", String.valueOf(mRtpCount))
                    .putString("ECNT", String.valueOf(mMute_ECNT))
            );

            setGdResult(Defines.ResultType.CHECK);
        }
    }

    /**
     * Routes the base-class result call to the local builder; the bundle and error code are not
     * used.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle data, int errorInfo) {
        setGdResult(resultType);
    }

    /**
     * Wraps the result string in an AG record named UpdateCallMute_Result and hands it, with the
     * diag code, to setResult. Every outcome of this unit, NS and NA included, passes through
     * here.
     */
    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt resultTxt_AG_U = new GdResultTxt("AG","UpdateCallMute_Result", Utils.getResultString(resultType));

        GdResultTxtBuilder resultTxtBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt_AG_U);
        setResult(resultType, resultTxtBuilder);
    }

    /**
     * Any exception the framework reports for this unit ends it with NA.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }
}
