/*
 * Scans a water-detection log for WD entries and reports their times, giving CHECK when the latest
 * entry is less than one day old. startDiagnosis either reports NA for an excepted test or calls
 * parseWaterDetectLog. That method collects normalized timestamps into mWaterDet_hist, sends them
 * in a WATER_DET_HIST notice with a STATUS value, and sets the result. A missing file or a file
 * with no entries passes; a read failure gives NA.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@DiagnosticsUnitAnno(DiagCode = "AHE", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_WaterDetectHist extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_WaterDetectHist";
    private final String WET_LOG = "/data/log/wet_detect.log";
    /**
     * Timestamps from WD lines; the list is rebuilt on each parse and kept in file order until
     * sorted.
     */
    private List<String> mWaterDet_hist = new ArrayList();
    private String mLatestEvent_Date;
    /**
     * Minute-precision format shared by parsing, formatting and the comparator.
     */
    private DateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd/HH:mm", Locale.US);
    // sorts dates newest first
    private Comparator<String> CompareDate = new Comparator<String>() {
        @Override
        public int compare(String s1, String s2) {
            // A value that fails to parse compares equal to any other, so its position is left to
            // the sort.
            try {
                Date date1 = mDateFormat.parse(s1);
                Date date2 = mDateFormat.parse(s2);
                return date2.compareTo(date1);
            } catch (Exception e) {
            } catch (Error e2) {
            }
            return 0;
        }
    };

    @Override
    public void Initialize(Context mContext, Handler mHandler) {
        this.mContext = mContext;
    }

    @Override
    public void startDiagnosis(GDBundle request) {
        Log.i(TAG,"startDiagnosis");

        if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
        } else {
            parseWaterDetectLog();
        }
    }

    private void parseWaterDetectLog() {
        try {
            Log.i(TAG, "parseWaterDetectLog");

            mWaterDet_hist = new ArrayList<String>();
            if (new File(WET_LOG).exists() == true) {

                FileInputStream fis = new FileInputStream(WET_LOG);
                BufferedReader input = new BufferedReader(new InputStreamReader(fis));

                String line; //format : yyyy/MM/dd/HH:mm WD (water detection)
                while ((line = input.readLine()) != null) {
                    Date detectDate;
                    String mDetectTime;
                    // Only lines that split on single spaces into exactly two tokens, with WD
                    // second, are kept; an extra space or trailing word drops the line.
                    String[] item = Common.getOnlyASCII(line).split(" ");
                    for (String value : item) {
                        Log.i(TAG, "item : " + value);
                    }
                    if (item.length == 2) {
                        try {
                            if ("WD".equals(item[1].trim())) {
                                // Parsing and then re-formatting normalizes the stored text; a bad
                                // date is caught here, so only that line is skipped.
                                detectDate = mDateFormat.parse(item[0]);
                                mDetectTime = mDateFormat.format(detectDate);
                                Log.i(TAG, " detectDate : " + detectDate);
                                mWaterDet_hist.add(mDetectTime);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Error e) {
                            e.printStackTrace();
                        }
                    }
                }
                input.close();
            } else {
                // No log file is treated as no detections: PASS, with STATUS NO_FILE and an empty
                // list.
                Log.i(TAG,"NoFile [total count] PASS");
                sendDiagMessage(new GDNotiBundle("WATER_DET_HIST")
                        .putList("WATER_DET_HIST_LIST", mWaterDet_hist)
                        .putString("STATUS", "NO_FILE"));
                setGdResult(Defines.ResultType.PASS);
                return;
            }
        } catch (Exception | Error e) {
            // Any failure while opening or reading gives NA with STATUS NOT_OPEN, sending whatever
            // entries were collected before it.
            e.printStackTrace();
            Log.i(TAG,"[total count] NA");
            sendDiagMessage(new GDNotiBundle("WATER_DET_HIST")
                    .putList("WATER_DET_HIST_LIST", mWaterDet_hist)
                    .putString("STATUS", "NOT_OPEN"));
            setGdResult(Defines.ResultType.NA);
            return;
        }
        if (mWaterDet_hist.size() >= 1) {
            // The latest event is the last WD line in file order, taken before sorting, so STATUS
            // shows that entry even if an earlier line holds a newer time.
            mLatestEvent_Date = mWaterDet_hist.get(mWaterDet_hist.size() - 1);
            // List.sort exists only from API 24; on older devices the list is sent in file order.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                mWaterDet_hist.sort(CompareDate);
            }
            Log.i(TAG, "mWaterDet_hist : " + mWaterDet_hist);
            sendDiagMessage(new GDNotiBundle("WATER_DET_HIST")
                    .putList("WATER_DET_HIST_LIST", mWaterDet_hist)
                    .putString("STATUS", mLatestEvent_Date));
            // Example: when run at 12:00, jTime is 12:00 the previous day. An event at 13:00 that
            // day is after it and gives CHECK, while one at 11:00 gives PASS.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1);
            Date jTime = cal.getTime();
            Log.i(TAG, "jTime : " + jTime + " mLatestEvent_Date : " + mLatestEvent_Date);
            try {
                Date toCompare_Date = mDateFormat.parse(mLatestEvent_Date);
                if (jTime.before(toCompare_Date)) // detected within the last day
                {
                    Log.i(TAG, "[total count] CHECK");
                    setGdResult(Defines.ResultType.CHECK);
                } else {
                    Log.i(TAG,"[total count] PASS");
                    setGdResult(Defines.ResultType.PASS);
                }
                } catch (Exception | Error e) {
                    // A latest date that cannot be parsed ends the run as NA, after the notice was
                    // already sent.
                    e.printStackTrace();
                    setGdResult(Defines.ResultType.NA);
                }
        } else {
            // The file existed but held no valid WD line: PASS with STATUS EMPTY.
            Log.i(TAG, "[total count] PASS");
            sendDiagMessage(new GDNotiBundle("WATER_DET_HIST")
                    .putList("WATER_DET_HIST_LIST", mWaterDet_hist)
                    .putString("STATUS", "EMPTY"));
            setGdResult(Defines.ResultType.PASS);
        }
    }

    /**
     * Reports under group AH and item WATER_DET_HIST; the exception handler and the three-argument
     * override both route here.
     */
    private void setGdResult(Defines.ResultType resultType){
        GdResultTxt resultTxt = new GdResultTxt("AH", "WATER_DET_HIST", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle reason) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int arg) {
        setGdResult(resultType);
    }
}
