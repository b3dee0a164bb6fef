/*
 * Runs an automatic diagnosis that, on 5G-capable phones, searches network big-data history for
 * entries whose type field contains ENST, and reports CHECK when any of them holds valid JSON.
 * startDiagnosis first rules out several cases: test SIMs on the Korea target, excepted tests,
 * Wi-Fi-only devices, and devices whose default-network property is 22 or below. It then calls
 * get5GENSTLog and keeps the text in mExitENST. sendDiagMessageResult forwards that text to the
 * UI, and setGdResult records the result through setResult. A second path, getENSTInfo, runs
 * readENSTLogFile to fill ENST_info_Lines and then makeENSTLogText to filter those rows by date,
 * so the two must run in that order.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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

import org.json.JSONException;
import org.json.JSONObject;
import com.samsung.android.compat.SemCompat;

/**
 * Diagnostic unit declared as automatic with code AGK; handleGdException and the three-argument
 * override both funnel into the private setGdResult, so every outcome is recorded the same way.
 */
@DiagnosticsUnitAnno(DiagType = DiagType.AUTO, DiagCode = "AGK")
public class MobileDoctor_Auto_5G_ENST extends MobileDoctorBase{
    private final static String TAG = MobileDoctor_Auto_5G_ENST.class.getSimpleName();

    /**
     * Index of the date token in each ENST_info_Lines row; makeENSTLogText reads a timestamp only
     * when the split row has more tokens than this.
     */
    private final int ENST_LOG_DATE = 0;
    /**
     * Tab-separated rows built by readENSTLogFile (date, STA values, then SCGF or NoSCGF) and read
     * by makeENSTLogText; cleared at the start of each read so rows do not pile up across reads.
     */
    private final List<String> ENST_info_Lines = new ArrayList<>();

    /**
     * Counts lines typed ENST seen by get5GENSTLog, including ones whose contents fail valid_json;
     * nothing in this class resets it, so repeated calls keep adding.
     */
    private int mLogCount = 0;
    /**
     * Rows added to ENST_info_Lines by the latest readENSTLogFile; makeENSTLogText skips its loop
     * when this is zero.
     */
    private int logCount = 0;

    public boolean mIsSupport5G = false;
    /**
     * Holds what get5GENSTLog returned: N/A, the joined timestamp and JSON rows, or nothing;
     * sendDiagMessageResult sends it as ENST_INFO.
     */
    private String mExitENST = "";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(final GDBundle extra) {
        Log.i(TAG, "startDiagnosis");

        // Must be read before the branch below, which gives NS when the default-network property
        // does not exceed 22.
        mIsSupport5G = getIs5Gsupport();
        Log.i(TAG, "mIsSupport5G = " + mIsSupport5G);

        // The test SIM check wins over every other case, but only when the TARGET_KOREA preference
        // (default false) is the text true; the UI gets a TEST_SIM notice before NS is set.
        if (GdCpManager.mIsTestSimCard && GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            GDNotiBundle diagbundle = new GDNotiBundle("TEST_SIM");
            diagbundle.putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard);
            sendDiagMessage(diagbundle);
            setGdResult(Defines.ResultType.NS);

        } else {
            // Inside this block the excepted-test check comes first, so an excepted Wi-Fi-only or
            // non-5G device reports NA rather than NS.
            if (isExceptedTest(getDiagCode()) || DeviceInfoManager.mWifiOnly || !mIsSupport5G) {
                if (isExceptedTest(getDiagCode())) {
                    Log.i(TAG, "Excepted");
                    setGdResult(Defines.ResultType.NA);
                    Log.i(TAG, "Result is NA");
                } else if (!mIsSupport5G) {
                    Log.i(TAG, "mIsSupport5G==false");
                    Log.i(TAG, "Result is NS");
                    setGdResult(Defines.ResultType.NS);
                } else if(DeviceInfoManager.mWifiOnly){
                    Log.i(TAG, "Result is NS");
                    setGdResult(Defines.ResultType.NS);
                } else {
                    Log.i(TAG, "Result is NA");
					setGdResult(Defines.ResultType.NA);
                }
            }else{
				// Kept in a field so sendDiagMessageResult can forward the log along with the
				// result.
				mExitENST = get5GENSTLog();
                // N/A means the model is not a DQA model or there is no network list; empty means
                // no ENST row survived parsing. Only a non-empty log with a list present reaches
                // CHECK.
                if(mExitENST.equals("N/A")||mExitENST.contentEquals("")||MainReportDatabaseManager.getNetworkListFromBigData()==null){
					// With no list or no rows the result is NS and the log is still sent; the
					// remaining case, N/A from a non-DQA model while a list exists, gives NA
					// without sending the log.
					if(MainReportDatabaseManager.getNetworkListFromBigData()==null||mExitENST.contentEquals("")){
                    	sendDiagMessageResult(Defines.ResultType.NS);
						Log.i(TAG, "No History Result : NS");
					}else{
						setGdResult(Defines.ResultType.NA);
						Log.i(TAG, "Result : NA");
					}
                }else{
                	sendDiagMessageResult(Defines.ResultType.CHECK);
                	Log.i(TAG, "Result : CHECK");
                }
       	    }
        }
    }

    /**
     * Turns each network big-data line whose type contains ENST and whose contents parse as JSON
     * into a row of timestamp, tab, contents, ending in a newline; e.g. stamp TAB [ENST] TAB
     * {"STA1":...} becomes stamp TAB {"STA1":...}. Returns N/A for non-DQA models or a null list.
     */
    public String get5GENSTLog(){
        StringBuilder mENSTLog = new StringBuilder();
        String ENSTtimestamp = null, ENSTtype = null, ENSTcontents = null; 
		// Reused for every line: slot 0 takes the timestamp and slot 1 the JSON, joined with a tab
		// when appended.
		String[] ENSTstrArr = new String[2];

        if(MainReportDatabaseManager.isDqaModel()){
            ArrayList<String> network = MainReportDatabaseManager.getNetworkListFromBigData();

            if(network == null){
                Log.i(TAG, "\"NA\"");
                return "N/A";
            } else {
                for(String line : network){
					// Reset so a value from the previous line cannot leak into this row.
					for(int i=0; i < 2; i++){
						ENSTstrArr[i] = "0";
					}
                    //a line without enough fields is taken whole as its contents
                    ENSTcontents = line;
                    // The pattern is a regex alternation of tab with tab, so it splits on each
                    // tab; a line with fewer than three fields leaves ENSTtimestamp and ENSTtype
                    // holding the previous line's values.
                    String[] tokens = line.split("\t|\t");
                    if(tokens.length >= 3){
                        ENSTtimestamp = tokens[0];              //16-10-10_08:28:35
                        ENSTtype = tokens[1];                   //[ENST]
                        ENSTcontents = tokens[2];               //{"STA1":"NW: MO: -10 dBm, MT: -14 dBm [LTE] ","STA2":"DPM: LTE[1]: -74dBm Rx: 123911320/0, Tx: 0/0""}
                    }

                    // mLogCount rises for every ENST-typed line, even when valid_json rejects the
                    // contents, but not when the JSONObject parse throws, since continue skips the
                    // increment.
                    if(ENSTtype != null && ENSTtype.contains("ENST")){
						ENSTstrArr[0] = ENSTtimestamp;

                        if(MainReportDatabaseManager.valid_json(ENSTcontents)){
                            try {
                                // Second parse check after valid_json; the object itself is
                                // discarded and only a thrown exception matters.
                                new JSONObject(ENSTcontents);
								ENSTstrArr[1] = ENSTcontents;
                            } catch (JSONException e) {
                                Log.i(TAG,"error occured :"+ENSTcontents);
                                e.printStackTrace();
                                continue;
                            }
                            mENSTLog.append(TextUtils.join("\t", ENSTstrArr));
                            mENSTLog.append("\n");
                        }
                        mLogCount += 1;
                    }
                }
                Log.i(TAG, "mLogCount : "+mLogCount);
                return mENSTLog.toString();
            }
        }else{
            Log.i(TAG, "\"NA\"");
            return "N/A";
        }
    }

    /**
     * Waits 1.5 seconds, then runs readENSTLogFile and makeENSTLogText in that order and returns
     * true only if both succeed; the read fills ENST_info_Lines and logCount, which the formatter
     * depends on.
     */
    private boolean getENSTInfo(){
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(!readENSTLogFile()){
            return false;
        }else {
            if (makeENSTLogText()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Parses the ro.telephony.default_network property (first argument 0, default 0) and treats
     * any value above 22 as 5G support, e.g. 23 gives true and 22 gives false. A non-integer
     * value, or any Exception or Error from the compat call, gives false.
     */
    private boolean getIs5Gsupport(){
        int is5Gsupport = 0;
        try{
            is5Gsupport = Integer.parseInt(SemCompat.semGetTelephonyProperty(0, "ro.telephony.default_network", "0"));
            Log.i(TAG, "getIs5Gsupport = "+is5Gsupport);

            if (is5Gsupport > 22)
                return true;

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds ENST_info_Lines from communication big data. Each ENST line with valid JSON becomes
     * its date token, then the string values of keys containing STA1 to STA4 in the JSONObject's
     * key order, then an SCGF or NoSCGF flag. Returns true for a DQA model with a non-null list,
     * and false otherwise or on any exception.
     */
    private boolean readENSTLogFile(){
        try {
            logCount = 0;
            if(MainReportDatabaseManager.isDqaModel()){
                ENST_info_Lines.clear();
                //internal variable
                String timestamp = null, type = null, contents = null; //string for big data
                String tempTimestamp = null, tempType = null; //string for SCGF data
                List<String> scgf = new ArrayList<String>(); //list for SCGF data
                List<String> contentsList = new ArrayList<String>(); //list for 5g ENST data
                ArrayList<String> details = MainReportDatabaseManager.getCommunicationBigData();
                // Fetched a second time so the SCGF scan has its own list, separate from the outer
                // loop.
                ArrayList<String> SCGFdetails = MainReportDatabaseManager.getCommunicationBigData();

                if(details == null){
                    return false;
                } else {    //parsing data from db
                    for (String line : details) {
                        //a line without enough fields is taken whole as its contents
                        contents = line;
                        // Splits on each tab or space, so a stamp whose date and time are
                        // separated by a space lands in two tokens, with the type in token 2.
                        String[] tokens = line.split("\t| ");
                        if (tokens.length >= 3) {
                            timestamp = tokens[0];              //16-10-10_08:28:35
                            type = tokens[2];                   //[ENST]
							contents = tokens[3];               //{"STA1":"NW: MO: -10 dBm, MT: -14 dBm [LTE] ","STA2":"DPM: LTE[1]: -74dBm Rx: 123911320/0, Tx: 0/0""}
                        }

                        if (type != null && type.contains("ENST")){
                            // After the split the token holds no space, so this keeps the whole
                            // token, which is compared for exact equality with each SCGF line's
                            // first token.
                            String enstLine = timestamp.split(" ")[0];  //SCGF filter
                            // Cleared for each ENST line so only matches for this line's date
                            // decide its flag.
                            scgf.clear();

                            for (String SCGFline : SCGFdetails) {
                                String[] SCGFtokens = SCGFline.split("\t| ");
                                if (SCGFtokens.length >= 3) {
                                    tempTimestamp = SCGFtokens[0];      //16-10-10_08:28:35
                                    tempType = SCGFtokens[2];           //[SCGF]
                                }

                                if (tempType != null && tempType.contains("SCGF")) {
                                    if (enstLine.equals(tempTimestamp)) {
                                        scgf.add("SCGF");
                                    }
                                }
                            }

                            if (type.contains("ENST") && MainReportDatabaseManager.valid_json(contents)) {
                                JSONObject jObj = new JSONObject(contents);
                                Iterator<String> keys = jObj.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();

                                    // Each STA key with a string value adds a tab and the value;
                                    // non-string values are dropped, so rows can be shorter, and
                                    // makeENSTLogText then fills the gaps with no data or null.
                                    if (key.contains("STA1")) {
                                        Object value = jObj.get(key);
                                        if (value instanceof String)
                                            enstLine += "\t"+value;
                                    }

                                    if (key.contains("STA2")) {
                                        Object value = jObj.get(key);
                                        if (value instanceof String)
                                            enstLine += "\t"+value;
                                    }

                                    if (key.contains("STA3")) {
                                        Object value = jObj.get(key);
                                        if (value instanceof String)
                                            enstLine += "\t"+value;
                                    }

                                    if (key.contains("STA4")) {
                                        Object value = jObj.get(key);
                                        if (value instanceof String)
                                            enstLine += "\t"+value;
                                    }
                                }
                                // Any SCGF line with the same first token marks the row SCGF;
                                // otherwise it is marked NoSCGF.
                                if(scgf.size()>0)
                                    enstLine+="\tSCGF";
                                else
                                    enstLine+="\tNoSCGF";

                                ENST_info_Lines.add(enstLine);
                                logCount++;
                            }
                        }
                    }
                }
                return true;
            }
        }catch(Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }

        // Reached only for non-DQA models.
        return false;
    }

    /**
     * Walks ENST_info_Lines and keeps rows dated no earlier than one month before now, splitting
     * each row on tab or space into date, STA fields and the SCGF flag. Returns true when the loop
     * finishes or there are no rows, and false if a row throws, such as a date token that is not
     * numeric or is shorter than eight characters.
     */
    private boolean makeENSTLogText(){
        try{
            //filter date: one month ago
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -1);
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1 for the yyyyMMdd cutoff.
            int month = cal.get(Calendar.MONTH)+(+1);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // Zero padding makes the cutoff an eight-digit yyyyMMdd number, e.g. month 3 and day 5
            // give 0305, so integer comparison orders dates correctly.
            String date = String.format(Locale.US, "%04d%02d%02d",year,month,day);
            Log.i(TAG,"date: "+date);

            String[] tokens;

            if(logCount > 0) {
                for (int i = 0; i < ENST_info_Lines.size(); i++) {
                    tokens = ENST_info_Lines.get(i).split("\t| ");
                    String timestamp = "no data";
                    String logDate = "no data";
                    String ENSTinfo = "no data";
                    String ENSTinfo2 = "no data";
                    String ENSTinfo3 = "no data";
                    String ENSTinfo4 = null;
                    String ENSTSCGF = null;

                    if (tokens.length > ENST_LOG_DATE) {
                        timestamp = tokens[0];              //16-10-10_08:28:35
                        String fullTimestamp = timestamp;
                        // A two-digit-year stamp gets 20 prepended, so yy-MM-dd becomes 20yy-MM-dd
                        // before the dashes are dropped and the first eight characters are taken
                        // as yyyyMMdd.
                        if(!Utils.isFourDigitYear(timestamp))
                        {
                            Log.i(TAG,"timestamp2 : "+timestamp);
                            fullTimestamp = "20"+timestamp;
                        }
                        logDate = fullTimestamp.replace("_", " ").replace("-", "").substring(0, 8);
                    }

                    int ENSTdate = Integer.parseInt(logDate);
                    int filterDate = Integer.parseInt(date);

                    // Rows on or after the cutoff day are kept; the tokens after the date fill
                    // STA_1 to STA_4 and SCGF in order, defaulting to no data for the first three
                    // and null for the last two.
                    if (ENSTdate >= filterDate) {
                        if (tokens.length > 1) {
                            ENSTinfo = String.valueOf(tokens[1]);
                        }
                        if (tokens.length > 2) {
                            ENSTinfo2 = String.valueOf(tokens[2]);
                        }
                        if (tokens.length > 3) {
                            ENSTinfo3 = String.valueOf(tokens[3]);
                        }
                        if (tokens.length > 4) {
                            ENSTinfo4 = String.valueOf(tokens[4]);
                        }
                        if (tokens.length > 5) {
                            ENSTSCGF = String.valueOf(tokens[5]);
                        }

                        GDBundle VolteData = new GDBundle("ENST_INFO");
                        VolteData.putString("DATE", timestamp);
                        VolteData.putString("STA_1", ENSTinfo);
                        VolteData.putString("STA_2", ENSTinfo2);
                        VolteData.putString("STA_3", ENSTinfo3);
                        VolteData.putString("STA_4", ENSTinfo4);
                        VolteData.putString("SCGF", ENSTSCGF);
                    } else {
                        continue;
                    }
                }
                return true;
            }
            else{
                Log.i(TAG, "mENSTLogInfoList : null");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        } //end of try
    }

    /**
     * Sends the stored log as ENST_INFO in an ENST_INFO_RESULT notice before recording the result,
     * so the UI receives the rows; used only for the NS and CHECK outcomes.
     */
    private void sendDiagMessageResult(Defines.ResultType result){
        sendDiagMessage(new GDNotiBundle("ENST_INFO_RESULT").putString("ENST_INFO",mExitENST));
        setGdResult(result);
    }

    /**
     * The one place a result is recorded: a GdResultTxt under AG with key Log_Result holding the
     * result string, wrapped in a GdResultTxtBuilder for this diag code.
     */
    private void setGdResult(Defines.ResultType result){
        GdResultTxt txtList = new GdResultTxt("AG", "Log_Result", Utils.getResultString(result));
		setResult(result,
                new GdResultTxtBuilder(mContext,
                        Utils.getResultString(result),
                        getDiagCode(),
                        "", txtList
                ));
    }

    /**
     * Any reported exception ends the test as NA.
     */
    @Override
    public void handleGdException(GDBundle exception) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Ignores the bundle and request code and records only the result type.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle resultbundle, int requestCode) {
        setGdResult(result);
    }
}
