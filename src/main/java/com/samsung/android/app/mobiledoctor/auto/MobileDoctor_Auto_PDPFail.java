/*
 * Turns PDPF-tagged records from the DQA communication store into a CHECK, PASS, NA or NS result.
 * startDiagnosis gives NS for a test SIM on a Korea target or for a Wi-Fi-only device, and NA for
 * an excluded test. Otherwise getPdpFailInfo waits, then readPdpFailLogFile turns each record's
 * JSON into a tab-separated line in mPdpFail_info_Lines. makePdpFailLogText then parses at most
 * the last 100 lines and keeps, as bundles in mDataCommList, those dated within the past month
 * whose end reason passes the filter. The read must run before the parse because both share
 * logCount and the line list. A non-empty list is sent as a DATA_COMM_TEST_RESULT message and
 * gives CHECK, an empty list gives PASS, and a failed read or parse gives NA.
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

@DiagnosticsUnitAnno(DiagCode = "AG7", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_PDPFail extends MobileDoctorBase {
    private static final String TAG = MobileDoctor_Auto_PDPFail.class.getSimpleName();

    private final String DETECT_DIR = "/data/log/err";
    private final String CSDIAG_PDPFAIL_FILE = "csdiag_pdpfail.dat";
    private final String CSDIAG_PDPFAIL_COUNTFILE = "csdiag_pdpfail_count.dat";
    private final String CSDIAG_PDPFAIL_FILEPATH = DETECT_DIR + "/" + CSDIAG_PDPFAIL_FILE;

    /**
     * Slots of the 38-entry dqa_Info array that readPdpFailLogFile fills from JSON keys, e.g. ENDR
     * goes to slot 3; the even slots between them become tab separators.
     */
    private final int PDPFAIL_LOG_DATE		 		= 0;
    private final int PDPFAIL_LOG_APN		 		= 1;
    private final int PDPFAIL_LOG_ENDREASON	 		= 3;
    private final int PDPFAIL_LOG_PLMN		 		= 5;
    private final int PDPFAIL_LOG_ACT				= 7;
    private final int PDPFAIL_LOG_RAC		 		= 9;
    private final int PDPFAIL_LOG_LAC		 		= 11;
    private final int PDPFAIL_LOG_TAC		 		= 13;
    private final int PDPFAIL_LOG_CID		 		= 15;
    private final int PDPFAIL_LOG_PSC		 		= 17;
    private final int PDPFAIL_LOG_PID		 		= 19;
    private final int PDPFAIL_LOG_DL_ARFCN	 		= 21;
    private final int PDPFAIL_LOG_REGSTATUS	 		= 23;
    private final int PDPFAIL_LOG_BLER       		= 37;

    /**
     * Field positions after an assembled line is split on tabs. Only odd slots carry values, so
     * slot 2k-1 lands at field k: ENDR in slot 3 becomes field 2, and RgSt in slot 23 becomes
     * field 12.
     */
    private final int PDPFAIL_LOG_DATE_TEST		 		= 0;
    private final int PDPFAIL_LOG_APN_TEST		 		= 1;
    private final int PDPFAIL_LOG_ENDREASON_TEST	 	= 2;
    private final int PDPFAIL_LOG_PLMN_TEST		 		= 3;
    private final int PDPFAIL_LOG_ACT_TEST				= 4;
    private final int PDPFAIL_LOG_RAC_TEST		 		= 5;
    private final int PDPFAIL_LOG_LAC_TEST		 		= 6;
    private final int PDPFAIL_LOG_TAC_TEST		 		= 7;
    private final int PDPFAIL_LOG_CID_TEST		 		= 8;
    private final int PDPFAIL_LOG_PSC_TEST		 		= 9;
    private final int PDPFAIL_LOG_PID_TEST		 		= 10;
    private final int PDPFAIL_LOG_DL_ARFCN_TEST	 		= 11;
    private final int PDPFAIL_LOG_REGSTATUS_TEST	 	= 12;

    /**
     * Number of lines built by the last readPdpFailLogFile call; makePdpFailLogText parses only
     * when this is above zero.
     */
    private int logCount;
    /**
     * One tab-separated line per accepted record, in the order getCommunicationBigData returned
     * them; cleared at the start of each read.
     */
    private final List<String> mPdpFail_info_Lines = new ArrayList<String>();

    public String[] CSDIAG_PDPFailPath;

    /**
     * Filtered records to report. It is cleared before each pass, and its size after
     * makePdpFailLogText decides CHECK versus PASS.
     */
    List<GDBundle> mDataCommList = new ArrayList<GDBundle>();

    public final String OLD_FLAG = ".old";

    /**
     * Lower date bound as yyyyMMdd for one month before now; records dated on or after it are
     * kept.
     */
    private String m_Date;

    /**
     * Limits parsing to the last 100 lines of mPdpFail_info_Lines.
     */
    private final int MAX_COUNT = 100;

    @Override
    public void Initialize(Context context, Handler caller) {
        mContext = context;

        // Holds the ".old" path first, then the current path under DETECT_DIR.
        CSDIAG_PDPFailPath = new String[] {CSDIAG_PDPFAIL_FILEPATH + OLD_FLAG, CSDIAG_PDPFAIL_FILEPATH};
    }

    @Override
    public void startDiagnosis(GDBundle data) {
        Log.i(TAG,"startDiagnosis");

        // A test SIM with the TARGET_KOREA preference set to "true" (default "false") skips the
        // check. The UI is told through a TEST_SIM notification, and the result is NS.
        if (GdCpManager.mIsTestSimCard && GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            Log.i(TAG, "GdCpManager.mIsTestSimCard = "+ GdCpManager.mIsTestSimCard);
            GDNotiBundle noti = new GDNotiBundle("TEST_SIM").putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard);
            sendDiagMessage(noti);
            setGdResult(Defines.ResultType.NS);
        } else {
            // The scan runs only for a non-excluded test on a device that is not Wi-Fi only. The
            // list is emptied first so a previous run's records are not reported again.
            if (isExceptedTest(getDiagCode()) == false && !DeviceInfoManager.mWifiOnly) {
                mDataCommList.clear();
                boolean res = getPdpFailInfo();

                // res is false only when reading or parsing failed, which gives NA; on success a
                // non-empty list gives CHECK and an empty one gives PASS.
                if (res == true && mDataCommList.size() > 0) {
                    sendDiagMessageResult(Defines.ResultType.CHECK);
                    Log.i(TAG, "[total count] check");
                } else if (res == true && mDataCommList.size() == 0) {
                    sendDiagMessageResult(Defines.ResultType.PASS);
                    Log.i(TAG, "[total count] pass");
                } else {
                    Log.i(TAG, "else not NA");
                    setGdResult(Defines.ResultType.NA);
                }
            } else {
                // An excluded test takes precedence over Wi-Fi only: excluded gives NA, Wi-Fi only
                // gives NS.
                if (isExceptedTest(getDiagCode())) {
                    setGdResult(Defines.ResultType.NA);
                    Log.i(TAG, "[total count] na isExceptedTest(getDiagCode()) == true");
                } else if(DeviceInfoManager.mWifiOnly) {
                    setGdResult(Defines.ResultType.NS);
                    Log.i(TAG, "[total count] ns");
                } else {
                    setGdResult(Defines.ResultType.NA);
                    Log.i(TAG, "[total count] na");
                }
            }
        }
    }

    /**
     * The record list is sent before the result is set.
     */
    public void sendDiagMessageResult(Defines.ResultType rType) {
        SendResult();

        setGdResult(rType);
    }

    protected void SendResult() {
        try {
            // Nothing is sent for an empty list, so PASS arrives without a DATA_COMM_TEST_RESULT
            // message.
            if (mDataCommList.size() > 0) {
                GDNotiBundle msg = new GDNotiBundle("DATA_COMM_TEST_RESULT").putBundleList("DATA_COMM_LIST", mDataCommList);
                sendDiagMessage(msg);

                Log.i(TAG,"mDataCommList.size() : " + mDataCommList.size());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private boolean getPdpFailInfo() {
        try {
            // Blocks the calling thread for 1.5 seconds before reading; an interrupt is printed
            // and the read goes on.
            Thread.sleep(1500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A failed read stops here, so makePdpFailLogText does not run on a partly built list.
        if (readPdpFailLogFile() == false) {
            return false;
        }

        if (makePdpFailLogText() == true) {
            return true;
        } else {
            return false;
        }
    }

    private boolean readPdpFailLogFile() {
        try {
            // Both are reset first so that lines from an earlier run are not counted twice.
            logCount = 0;

            mPdpFail_info_Lines.clear();

            // Non-DQA models return false, which startDiagnosis turns into NA.
            if(MainReportDatabaseManager.isDqaModel()) {
                String msgLine = null;
                String msgLine_json = null;

                // Reused for every record; each matching record resets all 38 slots to "0" before
                // filling them.
                String[] dqa_Info = new String[38];
                ArrayList<String> list = MainReportDatabaseManager.getCommunicationBigData();
                // A null list returns false, which ends as NA.
                if(list == null) return false;

                for(String strJSON : list) {
                    // Each entry needs at least three tab-separated fields: a stamp that becomes
                    // field 0 of the line and later the DATE, a type tag, and a JSON object.
                    // Fields past the third are ignored, and shorter entries are skipped.
                    String [] arrContextData = strJSON.split("\t");
                    if (arrContextData.length >= 3) {
                        msgLine = arrContextData[0];
                        msgLine_json = arrContextData[1];
                        strJSON = arrContextData[2];
                    } else {
                        continue;
                    }
                    // Matches any tag that contains PDPF, not only an exact tag.
                    if (msgLine_json.contains("PDPF")) {
                        String infoLine = msgLine + "\t";
                        for(int i = 0; i < 38; i++) {
                            dqa_Info[i] = "0";
                        }

                        dqa_Info[0] = infoLine;

                        // Records whose JSON fails valid_json are dropped and are not counted.
                        if(MainReportDatabaseManager.valid_json(strJSON)) {
                            // Flattened rather than parsed: braces and quotes are stripped, pairs
                            // are split on commas, and each pair is split on its first colon. So
                            // {"ENDR":"50","PLMN":"12345"} gives ENDR=50 and PLMN=12345, and a
                            // value that holds a comma is cut at that comma.
                            String dqa_arrContextData[] = strJSON.replaceAll("\\{|\\}|\"","").split(",");
                            for (String SingleData : dqa_arrContextData) {
                                if(SingleData.contains(":")){
                                    String[] debug  = SingleData.split(":", 2);
                                    // Unknown keys are ignored, and a missing key leaves "0" in
                                    // its slot.
                                    if(debug[0].equals("APN_")) {
                                        dqa_Info[1] = debug[1];
                                    }
                                    if(debug[0].equals("ENDR")) {
                                        dqa_Info[3] = debug[1];
                                    }
                                    if(debug[0].equals("PLMN")) {
                                        dqa_Info[5] = debug[1];
                                    }
                                    if(debug[0].equals("ACT_")) {
                                        dqa_Info[7] = debug[1];
                                    }
                                    if(debug[0].equals("RAC_")) {
                                        dqa_Info[9] = debug[1];
                                    }
                                    if(debug[0].equals("LAC_")) {
                                        dqa_Info[11] = debug[1];
                                    }
                                    if(debug[0].equals("TAC_")) {
                                        dqa_Info[13] = debug[1];
                                    }
                                    // PhID fills three slots, which become the CID, PSC and PID
                                    // fields of the parsed line.
                                    if(debug[0].equals("PhID")) {
                                        dqa_Info[15] = debug[1];
                                        dqa_Info[17] = debug[1];
                                        dqa_Info[19] = debug[1];
                                    }
                                    if(debug[0].equals("DLCh")) {
                                        dqa_Info[21] = debug[1];
                                    }
                                    if(debug[0].equals("RgSt")) {
                                        dqa_Info[23] = debug[1];
                                    }
                                }
                            }
                            // Odd slots contribute values and even slots contribute tabs. The
                            // result has 20 fields: the stamp, twelve mapped values and seven
                            // trailing "0" fields, e.g. stamp, internet, 50, 12345, 0 and so on,
                            // joined by tabs.
                            for(int i = 1; i < 38; i++) {
                                if(i % 2 == 0) {
                                    dqa_Info[i] = "\t";
                                }else {
                                    if(dqa_Info[i] == null && dqa_Info[i].equals("0")) {
                                        dqa_Info[i] = "0";
                                    }
                                }
                                infoLine += dqa_Info[i];
                            }
                            mPdpFail_info_Lines.add(infoLine);
                            logCount++;
                        }
                    }
                }
                // Returns true even when no PDPF record was found; logCount is then 0.
                return true;
            }else {
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }
    }

    private boolean makePdpFailLogText() {
        try {
            Calendar currentCal = Calendar.getInstance();
            // Calendar clamps the day when the earlier month is shorter, e.g. the 31st becomes the
            // last day of a 30-day month.
            currentCal.add(Calendar.MONTH, -1);

            mDataCommList.clear();

            // Convert DATE format
            int month = currentCal.get(currentCal.MONTH) + 1;
            // MONTH is zero-based, hence the +1 above. The eight-digit result is compared below as
            // an integer.
            m_Date = String.format(Locale.US, "%04d%02d%02d", currentCal.get(currentCal.YEAR), month, currentCal.get(currentCal.DAY_OF_MONTH));

            // With no lines the method returns true, and the empty list leads to PASS.
            if (logCount > 0) {
                // Walks from the last line backwards. With 150 lines endStart is 50, so indices
                // 149 down to 50 are parsed, exactly MAX_COUNT of them.
                int start = mPdpFail_info_Lines.size() - 1;
                int endStart = 0;
                if(mPdpFail_info_Lines.size() > MAX_COUNT) {
                    endStart = mPdpFail_info_Lines.size() - MAX_COUNT;
                }
                for (int cnt = start; cnt >= endStart; cnt--) {
                    PdpFailInfos pdpFailInfo = new PdpFailInfos();

                    // The field layout follows the *_TEST indices above.
                    String[] command = mPdpFail_info_Lines.get(cnt).split("\t");

                    int checkDataLen = command.length;

                    if (!mPdpFail_info_Lines.get(cnt).equals("") && !mPdpFail_info_Lines.get(cnt).equals(" ") && checkDataLen > 0) {
                        // day keeps the raw stamp for the DATE key; only the copy in stTmp is
                        // normalized.
                        String day = command[PDPFAIL_LOG_DATE_TEST];
                        String stTmp = day;
                        // A stamp without a four-digit year gets "20" prefixed. After "_"
                        // becomes a space and "-" is removed, the first eight characters must
                        // parse as yyyyMMdd. A stamp shorter than two or eight characters throws,
                        // which aborts the whole pass and returns false.
                        if(Utils.isFourDigitYear(stTmp) == false) {
                            stTmp = "20" + stTmp;
                        }
                        stTmp = stTmp.replace("_", " ");
                        String dateCmp = stTmp.replace("-","");
                        stTmp = dateCmp.substring(0, 8);

                        // The comparison is inclusive, so a record dated exactly m_Date is kept.
                        // Non-digits in the eight characters throw and abort the pass, as a short
                        // stamp does.
                        if (Integer.valueOf(stTmp).intValue() >= Integer
                                .valueOf(m_Date).intValue()) {
                            // APN, EndReason and PLMN default to "" when the line is short; the
                            // other fields stay null.
                            if (PDPFAIL_LOG_APN_TEST < checkDataLen)	{
                                pdpFailInfo.APN = String.valueOf(command[PDPFAIL_LOG_APN_TEST]);
                            } else {
                                pdpFailInfo.APN = "";
                            }

                            if (PDPFAIL_LOG_ENDREASON_TEST < checkDataLen) {
                                pdpFailInfo.EndReason = String.valueOf(command[PDPFAIL_LOG_ENDREASON_TEST]);
                            } else {
                                pdpFailInfo.EndReason = "";
                            }

                            if (PDPFAIL_LOG_PLMN_TEST < checkDataLen) {
                                pdpFailInfo.PLMN = String.valueOf(command[PDPFAIL_LOG_PLMN_TEST]);
                            } else {
                                pdpFailInfo.PLMN = "";
                            }

                            if(PDPFAIL_LOG_ACT_TEST < checkDataLen)			pdpFailInfo.ACT = String.valueOf(command[PDPFAIL_LOG_ACT_TEST]);
                            if(PDPFAIL_LOG_RAC_TEST < checkDataLen)			pdpFailInfo.RAC = String.valueOf(command[PDPFAIL_LOG_RAC_TEST]);
                            if(PDPFAIL_LOG_LAC_TEST < checkDataLen)			pdpFailInfo.LAC = String.valueOf(command[PDPFAIL_LOG_LAC_TEST]);
                            if(PDPFAIL_LOG_TAC_TEST < checkDataLen)			pdpFailInfo.TAC = String.valueOf(command[PDPFAIL_LOG_TAC_TEST]);
                            if(PDPFAIL_LOG_CID_TEST < checkDataLen)			pdpFailInfo.CID = String.valueOf(command[PDPFAIL_LOG_CID_TEST]);
                            if(PDPFAIL_LOG_PSC_TEST < checkDataLen)			pdpFailInfo.PSC = String.valueOf(command[PDPFAIL_LOG_PSC_TEST]);
                            if(PDPFAIL_LOG_PID_TEST < checkDataLen)			pdpFailInfo.PID = String.valueOf(command[PDPFAIL_LOG_PID_TEST]);
                            if(PDPFAIL_LOG_DL_ARFCN_TEST < checkDataLen)	pdpFailInfo.DL_ARFCN = String.valueOf(command[PDPFAIL_LOG_DL_ARFCN_TEST]);
                            if(PDPFAIL_LOG_REGSTATUS_TEST < checkDataLen)	pdpFailInfo.RegStatus = String.valueOf(command[PDPFAIL_LOG_REGSTATUS_TEST]);

                            // Traced: an EndReason of "50" or "308" is kept, "7" or "200" is
                            // skipped, and "" or any non-number throws and is skipped instead of
                            // aborting the pass.
                            try {
                                // Only end reasons in the checked set are reported
                                if (!(Integer.valueOf(pdpFailInfo.EndReason).intValue() == 8  ||
                                        Integer.valueOf(pdpFailInfo.EndReason).intValue() == 30 ||
                                        Integer.valueOf(pdpFailInfo.EndReason).intValue() == 26 ||
                                        Integer.valueOf(pdpFailInfo.EndReason).intValue() == 27 ||
                                        Integer.valueOf(pdpFailInfo.EndReason).intValue() == 28 ||
                                        Integer.valueOf(pdpFailInfo.EndReason).intValue() == 29 ||
                                        Integer.valueOf(pdpFailInfo.EndReason).intValue() == 50 ||
                                        Integer.valueOf(pdpFailInfo.EndReason).intValue() == 51 ||
                                        Integer.valueOf(pdpFailInfo.EndReason).intValue() == 52 ||
                                        Integer.valueOf(pdpFailInfo.EndReason).intValue() == 32 ||
                                        Integer.valueOf(pdpFailInfo.EndReason).intValue() == 33 ||
                                        Integer.valueOf(pdpFailInfo.EndReason).intValue() == 35 ||
                                        Integer.valueOf(pdpFailInfo.EndReason).intValue() == 111 ||
                                        (Integer.valueOf(pdpFailInfo.EndReason).intValue() >=8   &&
                                                Integer.valueOf(pdpFailInfo.EndReason).intValue() <=112)
                                        ||  Integer.valueOf(pdpFailInfo.EndReason).intValue() == 308
                                ) ) {
                                    continue;
                                }
                            } catch (Exception e) {
                                continue;
                            }

                            // One bundle per kept record, with DATE holding the stamp before
                            // normalization.
                            GDBundle data = new GDBundle("DATA_COMM_INFO");
                            data.putString("DATE", day);
                            data.putString("APN", pdpFailInfo.APN);
                            data.putString("ENDR", pdpFailInfo.EndReason);
                            data.putString("PLMN", pdpFailInfo.PLMN);
                            data.putString("ACT", pdpFailInfo.ACT);
                            data.putString("RAC", pdpFailInfo.RAC);
                            data.putString("LAC", pdpFailInfo.LAC);
                            data.putString("TAC", pdpFailInfo.TAC);
                            data.putString("CID", pdpFailInfo.CID);
                            data.putString("PSC", pdpFailInfo.PSC);
                            data.putString("DL_ARFCN", pdpFailInfo.DL_ARFCN);
                            data.putString("REGSTATUS", pdpFailInfo.RegStatus);

                            // Added from the highest index first, so the list runs from the end of
                            // mPdpFail_info_Lines toward its start.
                            mDataCommList.add(data);
                        }
                    }
                }
            } else {
                Log.i(TAG, "no Pdp Fail information... ");
                return true;
            }
            return true;
        } catch(Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Every outcome, including NS and NA, goes through here with the tags "AG" and "PDPFail".
     */
    private void setGdResult(Defines.ResultType rType) {
        GdResultTxt resultTxt = new GdResultTxt("AG", "PDPFail", Utils.getResultString(rType));
        setResult(rType,new GdResultTxtBuilder(mContext, Utils.getResultString(rType),getDiagCode(),"", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle data){
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Holds one parsed line; its private fields are reachable from the outer class because the
     * class is nested.
     */
    public static class PdpFailInfos {
        private String APN;
        private String EndReason;
        private String PLMN;
        private String ACT;
        private String RAC;
        private String LAC;
        private String TAC;
        private String CID;
        private String PID;
        private String PSC;
        private String DL_ARFCN;
        private String RegStatus;
    }

    /**
     * Drops the bundle and the code and sets only the result type.
     */
    @Override
    protected void setGdResult(Defines.ResultType rType, GDBundle data, int gdCode) {
        setGdResult(rType);
    }
}
