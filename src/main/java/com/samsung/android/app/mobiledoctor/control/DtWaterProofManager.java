/*
 * Runs a manual waterproof check by polling a barometer data file on a Timer and reporting each
 * stage as a "STEP=...|..." string through the sendResult overloads. runManualStep drives it: step
 * 1 only reports, step 2 resets the flags, reports and starts polling every two seconds, and step
 * 5 cancels the polling. Each poll reads up to 23 comma-separated readings and moves from
 * reference read (step 3) to measuring (step 4) to completion, after which the timer stops itself.
 * The poll and runManualStep both lock the manager instance, so their flag changes never
 * interleave. The string readers and date getters are separate helpers that read the same files.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DtWaterProofManager {
    public static final String WATERPROOF_BAROMETER_FILE_PATH2 = "/data/log/barometerData.LOG";
    public static final String WATERPROOF_BAROMETER_FILE_PATH ="/data/data/com.sec.android.app.hwmoduletest/files/barometerData";

    private Context mContext;
    /**
     * This field is static, so the step is shared by every instance of this class.
     */
    static int _currentStep;
    Timer _timer;
    TimerTask _timerTask;
    Boolean isRefRead = false;
    Boolean isMeasuring = false;
    Boolean isTestCompleted = false;
    int progress = 0;

    String cur_date;
    String expire_date;
    String cur_date_for_second;
    String expire_date_for_second;

    public DtWaterProofManager(Context context) {
        mContext = context;
    }

    private void initTimerTask() {
        _timerTask = new TimerTask() {
            public void run() {
                synchronized (DtWaterProofManager.this) {
                // A task that step 2 has since replaced with a new one does nothing if a pending
                // run still gets the lock.
                if (_timerTask != this) {
                    return;
                }
                // The file is only read if it was modified within the last 30 seconds, until the
                // reference has been read; after that its age is ignored.
                float[] progressData = readBarometerRecentFile(Calendar.SECOND, 30);
                if(progressData != null && progressData.length > 0) {
                    // The first poll with a positive first reading only marks the reference as
                    // read and reports step 3; measuring starts on later polls.
                    if (progressData[0] > 0) {
                        if (!isRefRead) {
                            isRefRead = true;
                            _currentStep = 3;
                            sendResult(_currentStep);
                            return;
                        }

                        // A positive final reading (index 22) counts as completion: all readings
                        // go out with PROGRESS=100 and both the task and the timer are cancelled,
                        // while _currentStep keeps its last value.
                        if (progressData[progressData.length - 1] > 0) {
                            isTestCompleted = true;
                            isMeasuring = false;
                            sendResult(_currentStep, progressData);
                            _timerTask.cancel();
                            _timer.cancel();

                            return;
                        } else {
                            // A positive second reading means measuring is under way; progress is
                            // 5 per positive reading, so 8 positive values give PROGRESS=40.
                            if (progressData[1] > 0) {
                                isTestCompleted = false;
                                isMeasuring = true;
                                _currentStep = 4;
                                sendResult(_currentStep, progress, progressData);
                            } else {
                                Log.i("Minky","waiting to measure");
                                isTestCompleted = false;
                                isMeasuring = false;
                            }
                        }
                    }
                }
                }
            }
        };
    }

    /**
     * Cancels any earlier timer and task before clearing the flags, so an old poll cannot carry on
     * with the new state.
     */
    private void initializeTest() {
        if (_timer != null) {
            _timer.cancel();
        }
        if (_timerTask != null) {
            _timerTask.cancel();
        }
        isRefRead = false;
        isMeasuring = false;
        isTestCompleted = false;
        progress = 0;
    }

    private void initializeTimer() {
        initTimerTask();
        // A cancelled Timer cannot schedule again, so a fresh one is made each time. initTimerTask
        // must come first because schedule uses the new _timerTask; the delay is 0 and the period
        // 2000 ms, so the first poll runs at once.
        _timer = new Timer();
        _timer.schedule(_timerTask, 0, 2 * 1000);
    }

    public synchronized void runManualStep(int nextStep) {
        Log.i("Minky","step="+nextStep);
        _currentStep = nextStep;
        switch (nextStep) {
            case 1:
                sendResult(_currentStep);
                break;
            case 2:
                initializeTest();
                sendResult(_currentStep);
                initializeTimer();
                break;
            case 5:
                // The null checks cover step 5 arriving before step 2 has ever started a timer.
                if(_timerTask != null ) {
                    _timerTask.cancel();
                }
                if(_timer != null) {
                    _timer.cancel();
                }
                break;
        }
    }

    /**
     * Returns null until readBarometerStringRecentFile has found its file, because expire_date is
     * only set there.
     */
    public String readRecentFileDate(){
        Log.i("MobileDoctor_Manual_WaterProofTest"," expire_date : "+expire_date);
        return expire_date;
    }

    /**
     * Returns "" when the file is missing or reading fails, "NoHistory" when its modification time
     * plus timeAmount of timeUnit is not after now, and the file text otherwise. For timeUnit
     * Calendar.MINUTE and 30, a file last modified at 10:15 stays readable until 10:45, and
     * expire_date records that time as yyyyMMddHHmm.
     */
    public String readBarometerStringRecentFile(int timeUnit, int timeAmount) {
        File f = new File(WATERPROOF_BAROMETER_FILE_PATH);
        File f2 = new File(WATERPROOF_BAROMETER_FILE_PATH2);
        String readData = "";

        if (f.exists()) {
            long fileTime = f.lastModified();
            Date currentTime = new Date(System.currentTimeMillis());
            Date lastFileTime = null;
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(fileTime));
            c.add(timeUnit, timeAmount);
            lastFileTime = c.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
            cur_date = sdf.format(currentTime);
            expire_date = sdf.format(lastFileTime);
            Log.i("MobileDoctor_Manual_WaterProofTest","cur_date : "+cur_date+" expire_date : "+expire_date);
            if (currentTime.before(lastFileTime)) {
                try {
                    readData = readStream(f);
                } catch(Exception ex) {
                    readData = "";
                }
            } else {
                readData = "NoHistory";
            }
        }
        Log.i("MobileDoctor_Manual_WaterProofTest","readBarometerStringRecentFile_readStream : "+readData);
        return readData;
    }

    /**
     * Makes the same check and gives the same results as readBarometerStringRecentFile, but on
     * WATERPROOF_BAROMETER_FILE_PATH2. It stores its dates in the _for_Second fields that
     * readRecentFileDate_for_Second returns.
     */
    public String readBarometerStringRecentFile_for_Second(int timeUnit, int timeAmount){
        File f = new File(WATERPROOF_BAROMETER_FILE_PATH2);
        String readData = "";
        if(f.exists()){
            long fileTime = f.lastModified();
            Date currentTime = new Date(System.currentTimeMillis());
            Date lastFileTime = null;
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(fileTime));
            c.add(timeUnit, timeAmount);
            lastFileTime = c.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
            cur_date_for_second = sdf.format(currentTime);
            expire_date_for_second = sdf.format(lastFileTime);
            Log.i("MobileDoctor_Manual_WaterProofTest","cur_date : "+cur_date_for_second+" expire_date : "+expire_date_for_second);
            if(currentTime.before(lastFileTime)){
                try{
                    readData = readStream(f);
                }catch(Exception ex){
                    readData = "";
                }
            }else {
                readData = "NoHistory";
            }
        }
        Log.i("MobileDoctor_Manual_WaterProofTest","readBarometerStringRecentFile_for_Second : "+readData);
        return readData;
    }

    public String readRecentFileDate_for_Second(){
        Log.i("MobileDoctor_Manual_WaterProofTest"," expire_date_for_second : "+expire_date_for_second);
        return expire_date_for_second;
    }

    /**
     * Joins the file's lines with nothing between them, so "1.0,2.0" and "3.0" on two lines read
     * as "1.0,2.03.0". Open or read errors are printed and whatever was read so far is returned;
     * both readers are closed afterwards.
     */
    public String readStream(File file){
        FileInputStream fis = null;
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try{
            fis = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(fis));
            String readLine = null;
            while((readLine = br.readLine()) != null){
                sb.append(readLine);
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }
        try{
            if (br != null) {
                br.close();
            }
        }catch(IOException e){
            e.printStackTrace();
        }

        try{
            if (fis != null) {
                fis.close();
            }
        }catch(IOException e){
            e.printStackTrace();
        }
        Log.i("MobileDoctor_Manual_WaterProofTest","readStream : "+sb.toString());
        return sb.toString();
    }

    /**
     * Returns 23 floats, each -1 unless parsed from the file. Parsing fills entries in order, and
     * a short or non-numeric list stops it at the first bad entry, leaving the rest at -1.
     * progress is reset and counts 5 for every positive value parsed, so 23 positives give 115.
     */
    public float[] readBarometerRecentFile(int timeUnit, int timeAmount){
        File f = new File(WATERPROOF_BAROMETER_FILE_PATH);
        float[] readData = new float[23];
        Arrays.fill(readData, -1);

        if(f.exists()){
            long fileTime = f.lastModified();
            Date currentTime = new Date(System.currentTimeMillis());
            Date lastFileTime = null;
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(fileTime));
            c.add(timeUnit, timeAmount);

            lastFileTime = c.getTime();
            // isRefRead lets a test that has already read its reference keep reading the file,
            // however old it is.
            if(currentTime.before(lastFileTime) || isRefRead){
                try{
                    String data = readStream(f);
                    String[] datalinesarray = data.split(",");
                    progress = 0;
                    for(int i=0; i<readData.length; i++) {
                        readData[i] = Float.parseFloat(datalinesarray[i]);
                        if (readData[i] > 0) progress = progress + 5;
                    }
                }catch(Exception ex){
                }
            }
        }
        return readData;
    }

    public void sendResult(int step) {
        sendResult("STEP=" + step);
    }

    public void sendResult(int step, int progress) {
        sendResult("STEP=" + step + "|PROGRESS=" + progress);
    }

    /**
     * Produces text such as "STEP=4|PROGRESS=40|DATA=1013.2,-1.0," with a comma after every value,
     * including the last.
     */
    public void sendResult(int step, int progress, float[] data) {
        StringBuilder result = new StringBuilder();
        result.append("STEP=" + step + "|");
        result.append("PROGRESS=" + progress + "|");
        result.append("DATA=");
        for (float item : data) {
            result.append(item + ",");
        }
        sendResult(result.toString());
    }

    /**
     * Same layout as the overload above, but with PROGRESS fixed at 100.
     */
    public void sendResult(int step, float[] data) {
        StringBuilder result = new StringBuilder();
        result.append("STEP=" + step + "|");
        result.append("PROGRESS=100|");
        result.append("DATA=");
        for (float item : data) {
            result.append(item + ",");
        }
        sendResult(result.toString());
    }

    /**
     * Writes each pair as "key=value|" in HashMap iteration order, which is not defined.
     */
    public void sendResult(int step, HashMap<String, String> data) {
        StringBuilder result = new StringBuilder();
        result.append("STEP=" + step + "|");
        for (String category : data.keySet()) {
            result.append(category + "=" + data.get(category) + "|");
        }
        sendResult(result.toString());
    }

    private void sendResult(String result) {
    }
}
