/*
 * Decides whether the battery shows a swelling pattern by scanning a timestamped log file and
 * measuring how far apart its entries are. startDiagnosis runs IsBatterySwelling, which takes the
 * production year and month from the stored serial number and reads each line containing "|". It
 * records two day counts, which are then sent to the host in a "SWELLING_DAYS" notification. The
 * verdict is held in mResult and only reported when the host later sends "DIAG_COMPLETE", which
 * turns true into CHECK and false into PASS.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Registered as an automatic diagnostic under code "BNC" with repair disabled.
 */
@DiagnosticsUnitAnno(DiagCode = "BNC", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_BatterySwelling extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_BatterySwelling";

    static final String LOG_ERRP = "/data/system/users/service/data/eRR.p";

    /**
     * Days from the first of the production month to the first log entry after the production
     * date; stays 0 if no such entry is read.
     */
    private int mFirstMax = 0;
    /**
     * Largest gap in days between consecutive in-order log entries after the start point; it only
     * grows.
     */
    private int mSecondMax = 0;
    private Boolean mResult = false;

    @Override
    public void Initialize(Context context, Handler handler) {
        this.mContext = context;
    }

    @Override
    public boolean onPreStart(GDBundle gdBundle) {
        return false;
    }

    protected void SendResult(String berror) {
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");

        // Excluded tests report NA at once, and no listener or notification is set up.
        if (isExceptedTest(this.getDiagCode())) {
            Log.i(TAG, "isExceptedTest");
            setGdResult(ResultType.NA);
            return;
        }

        setHostNotificationListener(mHostNotificationListener);

        // The verdict is computed before the notification is sent, so the listener below reads a
        // settled value.
        mResult = IsBatterySwelling();

        GDNotiBundle notiBundle = new GDNotiBundle("SWELLING_DAYS")
            .putInt("FIRST", mFirstMax)
            .putInt("SECOND", mSecondMax);
        sendDiagMessage(notiBundle);
    }

    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(final GDHostMessage msg) {
            if (msg != null && msg.getWhat().contentEquals("DIAG_COMPLETE")) {
                if (mResult) {
                    Log.i(TAG, "IsBatterySwelling CHECK");
                    setGdResult(ResultType.CHECK);
                } else {
                    Log.i(TAG, "IsBatterySwelling PASS");
                    setGdResult(ResultType.PASS);
                }
            }
        }
    };

    /**
     * Returns true once any in-order gap between consecutive entries reaches five whole months.
     * Example: production 2021-03, lines at 2021-05-10 12:00:00 and 2021-11-12 12:00:00 give
     * mFirstMax 70 and a six-month gap, so the result is true and mSecondMax is 186.
     */
    private Boolean IsBatterySwelling() {
        Boolean bSwelling = false;
        Boolean bCheckPoint = false;
        Boolean bStartPoint = false;
        BufferedReader br = null;

        try {
            LocalDateTime endTime;
            LocalDateTime startTime = LocalDateTime.of(2000, 01, 01, 00, 00, 00);

            int ProductionYear = Utils.GetDeviceProductionYear(GdPreferences.get(mContext, "SERIAL_NO", ""));
            int ProductionMonth = Utils.GetDeviceProductionMonth(GdPreferences.get(mContext, "SERIAL_NO", ""));
            // The day is fixed to 1, so every device counts from the start of its production
            // month.
            String productionDate = String.format(Locale.US, "%04d-%02d-%02d 00:00:00.000", ProductionYear, ProductionMonth, 1);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
            LocalDateTime mProductionDate = LocalDateTime.parse(productionDate, formatter);
            LocalDateTime firstDate = LocalDateTime.parse(productionDate, formatter);
            mProductionDate.plusMonths(5);

            Log.i(TAG, "IsBatterySwelling productionDate : " + mProductionDate);

            FileInputStream fstream = new FileInputStream(LOG_ERRP);
            DataInputStream in = new DataInputStream(fstream);
            br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            ArrayList listStr = new ArrayList<String>();

            while ((strLine = br.readLine()) != null) {
                // Only lines containing "|" are treated as log entries; other lines are ignored.
                if (strLine.contains("|")) {
                    String DatSubStr = GetErrpDate(strLine);
                    endTime = LocalDateTime.parse(DatSubStr, formatter);
                    // Entries up to and including the production date are skipped until the first
                    // later entry becomes the start point.
                    if (bStartPoint == false) {
                        int result = mProductionDate.compareTo(endTime);
                        if (result < 0) {
                            bStartPoint = true;
                            startTime = endTime;

                            Log.i(TAG, "IsBatterySwelling isStartPoint : " + bStartPoint);

                            long cntDay = ChronoUnit.DAYS.between(firstDate, startTime);
                            mFirstMax = (int)cntDay;
                        }
                        continue;
                    } else {
                        int result = startTime.compareTo(endTime);
                        // An entry older than the current reference time is skipped and does not
                        // move the reference forward.
                        if (result > 0) {
                            bCheckPoint = true;
                            continue;
                        }

                        // MONTHS.between counts whole months only, so a gap of 4 months and 29
                        // days does not count as swelling.
                        long diffMonth = ChronoUnit.MONTHS.between(startTime, endTime);

                        if (diffMonth >= 5) {
                            bSwelling = true;

                            long cntDay = ChronoUnit.DAYS.between(startTime, endTime);
                            if (mSecondMax < cntDay)
                                mSecondMax = (int)cntDay;

                            Log.i(TAG, "IsBatterySwelling isSwelling : " + true);
                        } else {
                            bCheckPoint = false;

                            long cntDay = ChronoUnit.DAYS.between(startTime, endTime);
                            if (mSecondMax < cntDay)
                                mSecondMax = (int)cntDay;
                        }
                        // Each accepted entry becomes the new reference, so gaps are measured
                        // between neighbours and not from the first entry.
                        startTime = endTime;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (bSwelling) return true;
        return false;
    }

    /**
     * Takes the first 19 characters (for example "2021-05-10 12:00:00") and appends ".000" so the
     * text matches the millisecond pattern used by the caller.
     */
    private String GetErrpDate(String String) {
        try {
            String sTime_hh_mm_ss = String.substring(0, 19);
            String mlSec = ".000";
            sTime_hh_mm_ss += mlSec;

            return sTime_hh_mm_ss;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when the line is shorter than 19 characters; parsing "NA" then throws in
        // the caller.
        return "NA";
    }

    /**
     * Wraps the result in a text record labelled "BN"/"BatterySwelling" before handing it to the
     * base class.
     */
    private void setGdResult(ResultType resultType) {
        GdResultTxt result_txt = new GdResultTxt("BN", "BatterySwelling", Utils.getResultString(resultType));
        GdResultTxtBuilder gd_result_txt = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType),
            getDiagCode(), "", result_txt);

        setResult(resultType, gd_result_txt);
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType resultType, GDBundle gdBundle, int i) {
        setGdResult(resultType);
    }
}
