/*
 * Checks for a recorded airplane-mode history file and reports its recent ON/OFF entries.
 * startDiagnosis first returns NS for a test SIM when the Korea target preference is set.
 * Otherwise it runs checkAiplaneModeFile, which fills APM_List with raw lines and lets
 * makeAttachLogText turn those from the last month into APM_INFO bundles. A successful parse leads
 * to SendResult publishing the bundles and then a PASS. A missing file, a failed parse, an
 * excluded test or a Wi-Fi-only device give NA.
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
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@DiagnosticsUnitAnno(DiagCode = "AGP", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_AirPlaneModeOnOff extends MobileDoctorBase {

    private static String TAG = "MobileDoctor_Auto_AirPlaneModeOnOff";

    private final String DETECT_DIR = "/data/log/err";
    private final String CSDIAG_APMFILENAME = "csdiag_airplane_mode_info.dat";

    /**
     * Field positions within a log line after it is split; fields 2 and 3 are not read.
     */
    private final int APMMODE_LOG_DATE = 0;
    private final int APMMODE_LOG_TIME = 1;
    private final int APMMODE_LOG_ONOFF = 4;

    /**
     * Raw lines of the history file, cleared and refilled on each read.
     */
    private final List<String> APM_List = new ArrayList<String>();
    String mAPMMODELogInfoList = "";

    /**
     * Entries kept for reporting; cleared and rebuilt on each parse.
     */
    private final List<GDBundle> aPmmodeloginfoList = new ArrayList<GDBundle>();
    private String m_Date;
    public boolean existFile = false;
    private int logCount;

    /**
     * Track the last reported state so repeated ON or repeated OFF entries can be skipped; both
     * are reset at the start of each parse.
     */
    public boolean mAlreadyOn = false;
    public boolean mAlreadyOff = false;

    @Override
    public void Initialize(Context c, Handler h) {
        mContext = c;
    }

    @Override
    public void startDiagnosis(GDBundle gDBundle) {
        Log.i(TAG, "startDiagnosis");

        String key = "TARGET_KOREA";
        // The preference is stored as text, so only the exact string "true" enables this branch; a
        // missing key defaults to "false".
        if(GdCpManager.mIsTestSimCard && GdPreferences.get(mContext, key, "false").contentEquals("true") ) {
            Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            sendDiagMessage(new GDNotiBundle("TEST_SIM").putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
            setGdResult(ResultType.NS);
            return;
        }

       existFile = false;

       // The file is read before the exclusion check, so it is parsed even on runs that end with
       // NA.
       existFile = checkAiplaneModeFile();
       if (isExceptedTest(getDiagCode()) == true || DeviceInfoManager.mWifiOnly) {
           setGdResult(ResultType.NA);
       } else {
           try {
               // existFile is true when the file was found and parsed, even if it had no lines;
               // PASS then comes without any entry list.
               if (existFile) {
                   sendDiagMessageResult(ResultType.PASS);
               } else {
                   setGdResult(ResultType.NA);
               }
           } catch (Exception ex) {
               Log.i(TAG, "Exception " + ex);
               setGdResult(ResultType.NA);
           }
       }
    }

    private void sendDiagMessageResult(ResultType resultType) {
        SendResult();
        setGdResult(resultType);
    }

    protected void SendResult() {
        // Nothing is sent when the file was empty or no entry fell inside the last month.
        if(aPmmodeloginfoList.size() > 0)
        {

            GDNotiBundle rbd = new GDNotiBundle("APM_TEST_RESULT");
            rbd.putBundleList("APM_LIST", aPmmodeloginfoList);
            sendDiagMessage(rbd);

        }
    }

    /**
     * Returns false for a missing file or a parse failure; any exception while checking is logged
     * and also yields false.
     */
    public boolean checkAiplaneModeFile() {
        try {
            APM_List.clear();

            File file = new File(DETECT_DIR + "/" + CSDIAG_APMFILENAME);
            if(file.exists())
            {
                ReadFile(DETECT_DIR + "/" + CSDIAG_APMFILENAME);

                if(makeAttachLogText() == true)
                    return true;
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception" + e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An IOException part-way through keeps the lines already read and their count.
     */
    public void ReadFile(String path) {
        logCount = 0;
        try (FileReader fl = new FileReader(new File(path));
            BufferedReader bf = new BufferedReader(fl);) {
            String sLine = "";
            while ((sLine = bf.readLine()) != null) {
                APM_List.add(sLine);
                logCount += 1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String decrypt(String value, int seed) {
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            int c = value.charAt(i);
            if (c >= '`' && c != 'v') {
                // characters from '`' upward, other than 'v', are not shifted
            } else {
                c -= 32;
            }
            c -= seed;
            if (c < 0)
                c += (127);
            result.append((char) (c));
        }
        return result.toString();
    }
    /**
     * Returns true for an empty file and for a full pass over the lines. Any exception, such as a
     * malformed date, returns false, which makes the whole check report NA.
     */
    private boolean makeAttachLogText() {

        try {
            mAlreadyOff = false;
            mAlreadyOn = false;
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, -1); // only entries from the last month are reported

            mAPMMODELogInfoList = "";
            aPmmodeloginfoList.clear();

            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Formatted as yyyymmdd so that the cutoff and each log date can be compared as plain
            // integers in date order.
            m_Date = String.format(Locale.US, "%04d%02d%02d", year, month,
                    day);
            Log.i(TAG, "m_Date: "  + m_Date);

            if (logCount> 0) {
                for (int i = 0; i < APM_List.size(); i++) { // read line by line
                    // The pattern splits on a single tab or a single space, so consecutive
                    // separators yield empty fields and shift the later indices.
                    String []slog = APM_List.get(i).split("\t| ");
                    String dateStr  = "no data";
                    String dateInfo = "no data";
                    String mDatetData = "";
                    String mMOpOn = "no data";

                    if(slog.length > APMMODE_LOG_DATE){
                        mDatetData = slog[APMMODE_LOG_DATE];
                        // Unless Utils.isFourDigitYear accepts the field, "20" is prepended; then
                        // underscores become spaces, dashes are dropped and the first eight
                        // characters are kept. A field shaped "YY-MM-DD_hh:mm" thus becomes
                        // "20YYMMDD". A field shorter than eight characters at this point throws
                        // and ends the parse.
                        if(!Utils.isFourDigitYear(mDatetData)){
                            mDatetData = "20"+mDatetData;
                        }
                        mDatetData = mDatetData.replace("_"," ");
                        mDatetData = mDatetData.replace("-","");
                        mDatetData = mDatetData.substring(0, 8);
                        dateStr  = mDatetData;
                    }
                    // Entries dated on or after the cutoff day are kept; a date that is not a
                    // number throws here and fails the whole parse.
                    if (Integer.valueOf(dateStr) >= Integer
                            .valueOf(m_Date)) {
                        // A line with fewer than five fields keeps "no data" as its state and is
                        // still reported.
                        if(APMMODE_LOG_ONOFF < slog.length){
                            mMOpOn = String.valueOf(slog[APMMODE_LOG_ONOFF]);
                        }

                        if(slog.length > APMMODE_LOG_TIME){
                            // A line with only one field keeps "no data", because the time is read
                            // from the second field.
                            dateInfo = slog[APMMODE_LOG_DATE]+" "+ slog[APMMODE_LOG_TIME];
                        }

                        // Entries whose state is neither ON nor OFF are never skipped and leave
                        // both flags unchanged.
                        if ((mMOpOn.contentEquals("ON") && mAlreadyOn)
                                || (mMOpOn.contentEquals("OFF") && mAlreadyOff)) {
                            continue;
                        } else {
                            GDBundle data = new GDBundle("APM_INFO");
                            data.putString("DATE", dateInfo);
                            data.putString("ONOFF", mMOpOn);
                            aPmmodeloginfoList.add(data);

                            // The flags do not simply mirror the last state: after an OFF, an ON
                            // only clears mAlreadyOff. For ON, ON, ON the second and third entries
                            // are skipped. For OFF, ON, ON all three are kept, because mAlreadyOn
                            // is only set by the second ON.
                            if (mMOpOn.contentEquals("ON") && mAlreadyOff) {
                                mAlreadyOff = false;
                            } else if (mMOpOn.contentEquals("ON") && !mAlreadyOn) {
                                mAlreadyOn = true;
                            }

                            // Mirrors the ON case: an OFF after a recorded ON only clears
                            // mAlreadyOn, and mAlreadyOff is set by the next OFF.
                            if (mMOpOn.contentEquals("OFF") && mAlreadyOn) {
                                mAlreadyOn = false;
                            } else if (mMOpOn.contentEquals("OFF") && !mAlreadyOff) {
                                mAlreadyOff = true;
                            }
                        }
                    }
                }
            } else {
                // An empty file counts as success, so the caller reports PASS with no entries.
                Log.i(TAG, "else mAPMMODELogInfoList No Apm history!!");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage()  );
            return false;
        }

        return true;
    }

    /**
     * Builds the result text under section "AG" and hands it to setResult; every outcome of this
     * check passes through here.
     */
    private void setGdResult(ResultType resultType) {
        GdResultTxt resultTxt = new GdResultTxt("AG", "UpdateAPM_Result",
                Utils.getResultString(resultType));
        GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType),
                getDiagCode(), "", resultTxt);
        setResult(resultType, builder);
    }

    @Override
    public void handleGdException(GDBundle gDBundle) {
        setGdResult(ResultType.NA);
    }

    /**
     * Bundle and id are ignored; only the result type is used.
     */
    @Override
    protected void setGdResult(ResultType resultType, GDBundle bundle, int id) {
        setGdResult(resultType);
    }

}
