/*
 * Decides whether touch input was delayed by scanning a one-time logcat dump of the InputReader
 * and InputDispatcher tags. startDiagnosis either records NA for an excepted test or starts a
 * worker thread. That thread gets the dump from getInputReaderLogcat, which runs logcat through
 * RunProcess. checkTouchDelayed then sets the shared mTouchDelay word, and sendResult turns the
 * word into a result type and a "TouchDelay||word" message passed to SendResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@DiagnosticsUnitAnno(DiagCode = "AID", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_TouchDelay extends MobileDoctorBase {

    private static String TAG = "MobileDoctor_Auto_TouchDelay";
    private final String LOG_DELAY_INPUTDISPATCHER = "Waiting for application to become ready for input";
    /**
     * Outcome word for the worker thread's steps: checkTouchDelayed may change it from "pass" to
     * "fail", and sendResult maps it to a result type.
     */
    String mTouchDelay = "pass";

    @Override
    public void Initialize(Context dContext, Handler rMobileDoctorUnit) {
        this.mContext = dContext;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "StartDiagnosis()");
        // An excepted test records NA and returns at once, so no thread starts and SendResult is
        // not called for this run.
        if(isExceptedTest(getDiagCode())){
            Log.i(TAG, "[total count] na");
            setGdResult(Defines.ResultType.NA);
            return;
        }

        // Reset before each run so a "fail" left by an earlier run does not carry into this one.
        mTouchDelay = "pass";

        // Log collection and the check run off the calling thread; the steps must stay in this
        // order because sendResult reads the word that checkTouchDelayed wrote.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String logMessage = "";
                try {
                    Log.i(TAG, "Logcat start");
                    // If the dump throws, logMessage stays empty, nothing matches in
                    // checkTouchDelayed, and the run reports pass.
                    logMessage = getInputReaderLogcat();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                checkTouchDelayed(logMessage);
                Log.i(TAG, "Logcat end");
                sendResult();
            }
        }).start();
    }

    private void sendResult() {
        // "fail" and "check" both map to FAIL and "na" maps to NA; a word matching no branch
        // records no result but is still sent below, e.g. as "TouchDelay||fail".
        if(mTouchDelay == "pass") {
            setGdResult(Defines.ResultType.PASS);
        }
        else if(mTouchDelay == "fail" || mTouchDelay == "check"){
            setGdResult(Defines.ResultType.FAIL);
        }
        else if(mTouchDelay == "na") {
            setGdResult(Defines.ResultType.NA);
        }

        String result = "TouchDelay" + "||" + mTouchDelay;

        Log.i(TAG, "Result : " + result);
        SendResult(result);
    }

    private void setGdResult(Defines.ResultType type) {
        GdResultTxt resultTxt = new GdResultTxt("AI",
                "UpdateTouchDelay",
                Utils.getResultString(type));
        setResult(type, new GdResultTxtBuilder(mContext, Utils.getResultString(type), getDiagCode(), "", resultTxt));
    }

    private void checkTouchDelayed(String message) {
        try {
            // Only a dump containing the waiting message is examined. Then fewer than two
            // occurrences of "InputDispatcher" mean failure: a count of 1 gives "fail", while 2 or
            // more leaves "pass".
            if(message.contains(LOG_DELAY_INPUTDISPATCHER)) {
                int patternCount = StringOccurrenceCount(message, "InputDispatcher");
                Log.i(TAG,"patternCount="+patternCount);
                if(patternCount < 2) {
                    mTouchDelay = "fail";
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            // Any exception during the check counts as failure.
            mTouchDelay = "fail";
        }
    }

    /**
     * Returns the number of non-overlapping regex matches of pattern in msg; for example
     * "InputDispatcher" appearing on three lines gives 3.
     */
    private int StringOccurrenceCount(String msg, String pattern) {

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(msg);

        int i = 0;
        while(m.find()) {
            i++;
        }
        return i;
    }


    // InputReader Logcat
    public static String getInputReaderLogcat() throws Exception {
        // -d dumps the current buffer and exits instead of following; -s silences every other tag,
        // leaving InputReader and InputDispatcher at Info and above.
        String[] inputCommand = { "logcat", "-d", "-s", "InputReader:I", "InputDispatcher:I" };
        return RunProcess(inputCommand);
    }


    // Toast Logcat
    public static String getViewRootImplLogcat() throws Exception {
        String[] viewsettingCommand = { "logcat", "-d", "-s", "Toast:V" };
        return RunProcess(viewsettingCommand);
    }

    public static String RunProcess(String[] command) throws Exception {

        StringBuilder rtnLog = new StringBuilder();
        Runtime runTime = Runtime.getRuntime();

        Process process = null;
        try {

            process = runTime.exec(command);
        } catch (Exception e) {
            e.printStackTrace();
        }

        InputStream inputStream = process.getInputStream();
        InputStreamReader isr = new InputStreamReader(inputStream);
        BufferedReader br = new BufferedReader(isr, 1024);
        String sLine = "";
        sLine = br.readLine();
        rtnLog.append(sLine);
        // Reading stops at the end of output, at the first empty line, or once about 30000
        // characters are collected, so a long log is cut short rather than fully buffered.
        while ((sLine != null) && (!sLine.equals("")) && (rtnLog.length() < 30000)) {

            sLine = br.readLine();

            rtnLog.append(sLine);
            rtnLog.append("\n");
        }

        br.close();
        isr.close();
        inputStream.close();

        try {
            // The process is destroyed after its output is read; a failure here is only logged,
            // and the collected text is still returned.
            process.destroy();
        } catch (Exception eProcess) {
            eProcess.printStackTrace();
        }

        return rtnLog.toString();
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // Any unhandled diagnostic exception is reported as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle bundle, int resId) {
        // bundle and resId are ignored; only the type is recorded.
        setGdResult(type);
    }

    protected void SendResult(String message){
    };
}
