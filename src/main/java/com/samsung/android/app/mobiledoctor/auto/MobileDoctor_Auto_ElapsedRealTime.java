/*
 * Reads the time since boot from SystemClock.elapsedRealtime and formats it as
 * days:hours:minutes:seconds. It rates CHECK when the device has run ten or more days without a
 * reboot, and PASS otherwise. Both rated outcomes first send the formatted time in an
 * ELAPSED_TIME_RESULT message, while an excepted test or any exception gives NA without that
 * message. The formatted value is kept in a static field, so all instances share it and it keeps
 * the last run's value.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.concurrent.TimeUnit;

@DiagnosticsUnitAnno(DiagCode = "AEA", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_ElapsedRealTime extends MobileDoctorBase{
    private static String TAG = "MobileDoctor_Auto_ElapsedRealTime";
    public static String elapsedRealtime = "000:00:00:00";
    public static String elapsedrealtime_result = "";

    @Override
    public void Initialize(Context context,Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle params) {
        Log.i(TAG, "startDiagnosis");


        try{
            elapsedRealtime = formatInterval(SystemClock.elapsedRealtime());
            Log.i(TAG, "Elapsed Real Time - "+ elapsedRealtime);

            String[] timesplit = elapsedRealtime.split(":");
            // The day field is zero-padded to at least three digits, so parsing the first part
            // gives the whole day count.
            int tempday = Integer.parseInt(timesplit[0]);
            Log.i(TAG, "Elapsed Real Time[day] - "+ tempday);

            if(!isExceptedTest(getDiagCode()) && elapsedRealtime != null){
                // The threshold is inclusive: 10 days and 0 hours already gives CHECK.
                if(tempday >= 10){
                    sendDiagMessageAndResult(Defines.ResultType.CHECK);
                }else
                    sendDiagMessageAndResult(Defines.ResultType.PASS);
            }
            else{
                setGdResult(Defines.ResultType.NA);
            }
        }catch (Exception e){
            // Only set here; the normal paths leave it unchanged.
            elapsedrealtime_result = "na";
            setGdResult(Defines.ResultType.NA);
        }
    }

    private void sendDiagMessageAndResult(Defines.ResultType result) {
        sendDiagMessage(new GDNotiBundle("ELAPSED_TIME_RESULT")
                .putString("ELASPSED_TIME",elapsedRealtime));
        Log.i(TAG,"ELASPSED_TIME : "+ elapsedRealtime);
        setGdResult(result);
    }

    /**
     * Peels off whole days, then hours, minutes and seconds from what remains, and drops the
     * milliseconds. For example, 900,061,000 ms is 10 days, 10 hours, 1 minute and 1 second,
     * giving 010:10:01:01.
     */
    private static String formatInterval(final long l)
    {
        final long day  = TimeUnit.MILLISECONDS.toDays(l);
        final long hour = TimeUnit.MILLISECONDS.toHours(l - TimeUnit.DAYS.toMillis(day));
        final long min  = TimeUnit.MILLISECONDS.toMinutes(l - TimeUnit.DAYS.toMillis(day) - TimeUnit.HOURS.toMillis(hour));
        final long sec  = TimeUnit.MILLISECONDS.toSeconds(l - TimeUnit.DAYS.toMillis(day) - TimeUnit.HOURS.toMillis(hour) - TimeUnit.MINUTES.toMillis(min));


        return String.format("%03d:%02d:%02d:%02d", day,hour,min,sec);
    }


    /**
     * Builds result text under group AE and passes it to setResult.
     */
    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt gdResultTxt = new GdResultTxt("AE","ElapsedRealTime",Utils.getResultString(resultType));
        GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(this.mContext,Utils.getResultString(resultType), getDiagCode(), "",gdResultTxt);
        setResult(resultType, gdResultTxtBuilder);
    }


    @Override
    public void handleGdException(GDBundle response) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle params, int progress) {
        setGdResult(resultType);
    }
}
