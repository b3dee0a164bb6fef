/*
 * Finds the automatic diagnostic units, creates one of each, and runs the requested ones by
 * diagnostic code in two parallel streams, normal and local. Each stream runs on its own worker
 * thread with at most three units outstanding at a time. Unit class names come from a raw
 * resource, and only classes carrying DiagnosticsUnitAnno are kept and indexed by code. A start
 * call sorts the requested codes by annotation order and hands them to a worker, which calls each
 * unit's start and waits for free slots. Units report back through the static setResultCount,
 * which frees a slot, records the result in a shared counter and notifies the static listener,
 * including once isTestFinished holds.
 */
package com.samsung.android.app.mobiledoctor;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.common.ResultCounter;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.GdResultTxtException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import junit.framework.Assert;

import org.json.JSONArray;

public class GdAutoManager
{
    private final static String TAG = "GdAutoManager";

    private final Context mContext;

    /**
     * Handed to each unit in createAutoTestList; setWirelessConnected only updates this field.
     */
    private boolean mIsWirelessConnected;
    /**
     * Cache of the annotated unit classes found by getAllClazz; it is filled once and then reused.
     */
    private List<Class> mAllAutoClasses;
    /**
     * Pending codes of the normal run. Non-null means a normal run is in progress: the worker sets
     * it back to null when its loop ends, and startDiagnosis, checkDiagnosis and
     * waitForStopRunDiagThread all test it for that.
     */
    private Queue<String> mRequestedProfileQueue;
    /**
     * One unit instance per diagnostic code, shared by both run streams and by the stop, check and
     * destroy calls.
     */
    private Map<String, MobileDoctorBase> mAutoTestMap;
    private final DiagnosticsService.LocalBinder mDiagnosticsService;

    /**
     * Set by cancelDiagnosis and read by both worker threads between dispatches; startDiagnosis
     * resets it to false when it launches a normal run.
     */
    private volatile boolean mCancelRunDiag;
    /**
     * Latest local worker; waitForStopRunLocalDiagThread asks it whether its loop is still active.
     */
    private LocalTestThread mLocalTestThread;
    /**
     * Static so that the static setResultCount, called by units, can reach it; the last listener
     * set by any instance is the one used.
     */
    private static IAutoDiagStatusListener mAutoDiagStatusListener = null;
    /**
     * Maximum number of units started but not yet reported, applied separately to the normal and
     * the local stream.
     */
    private final int mRunningTaskMaxCount = 3;
    /**
     * Units dispatched by the normal worker and not yet reported through setResultCount;
     * increments and decrements happen under the class lock, but the worker loop reads it without
     * the lock.
     */
    private static volatile int mRunningTaskCount = 0;
    private static volatile int mRunningLocalTaskCount = 0;
    /**
     * Results of the normal run keyed by diagnostic code; isTestFinished compares its count with
     * mAllResultCount.
     */
    private static ResultCounter mResultCounter = null;
    private static ResultCounter mLocalResultCounter = null;
    /**
     * Number of codes queued for the current normal run, set when the worker starts; initialize
     * sets it to 0.
     */
    private static volatile int mAllResultCount = 0;
    private static volatile int mAllLocalResultCount = 0;
    /**
     * Annotation of each created unit by diagnostic code; used for sorting, for the Local split in
     * the info getters, and for duplicate detection.
     */
    private Map<String, DiagnosticsUnitAnno> mAutoAnnoMap;

    /**
     * Builds all units right away, so every unit class is loaded and initialized when the manager
     * is constructed; a construction failure is thrown out of here through Assert.fail.
     */
    public GdAutoManager(Context context, DiagnosticsService.LocalBinder diagnosticsService) {
        mContext = context;
        mIsWirelessConnected = false;
        mDiagnosticsService = diagnosticsService;
        createAutoTestList(null);
    }

    /**
     * Returns a JSON array string of the codes whose annotation is not Local, for example
     * ["A","B"]; the order follows HashMap iteration, not DiagOrder.
     */
    public String getDiagUnitInfo()
    {
        JSONArray autoInfoArray = new JSONArray();
        for(final DiagnosticsUnitAnno anno : mAutoAnnoMap.values())
        {
            if(!anno.Local())
            {
                autoInfoArray.put(anno.DiagCode());
            }
        }

        return autoInfoArray.toString();
    }
    /**
     * Works like getDiagUnitInfo but keeps only the codes whose annotation is marked Local.
     */
    public String getLocalDiagUnitInfo()
    {
        JSONArray localAutoInfoArray = new JSONArray();
        for(final DiagnosticsUnitAnno anno : mAutoAnnoMap.values())
        {
            if(anno.Local())
            {
                localAutoInfoArray.put(anno.DiagCode());
            }
        }

        return localAutoInfoArray.toString();
    }

    /**
     * Stored statically, so this listener also receives results for units run by any other
     * instance.
     */
    public void setDiagStatusListener(IAutoDiagStatusListener listener)
    {
        mAutoDiagStatusListener = listener;
    }

    /**
     * Normal-run worker that consumes mRequestedProfileQueue, keeps up to three units outstanding,
     * and then stays in a Looper loop.
     */
    private class StartAutoTestThread implements Runnable
    {
        /**
         * Forwarded in each PROGRESS_STATUS notification; it is true when the run was launched
         * from checkDiagnosis.
         */
        private final boolean mIsDiagnosticsChecking;

        public StartAutoTestThread(boolean checking) {
            mIsDiagnosticsChecking = checking;
        }
        /**
         * Throws, which ends the worker thread with this exception.
         */
        private void handleDiagnosticsNotExist(String diagCode) {
            throw new RuntimeException("Exception: DiagCode" + diagCode + " is not existed. Please check the diagCode.");
        }

        /**
         * Returns the first stack frame whose text contains "mobiledoctor", which is the app frame
         * nearest the throw point, so it can be logged with the message; if no frame matches, it
         * returns a fixed text.
         */
        private String getFirstGdStackTrace(Exception e)
        {
            String tmp = null;
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            for(StackTraceElement ste : stackTraceElements)
            {
                if ((ste != null) && ((tmp = ste.toString()).contains("mobiledoctor")))
                {
                    return tmp;
                }
            }

            return "No GD stacktrace";
        }

        /**
         * Blocks until GdManualManager reports that all repairs are finished. It polls once per
         * second for at most 3600 polls, about an hour, and logs every 30th poll. After the limit
         * it returns anyway, and exceptions from sleep are logged before the loop continues.
         */
        private void waitForAllRepairFinished()
        {
            Log.i(TAG, "waitForAllRepairFinished auto start");
            for(int i = 0;i < 3600 && !GdManualManager.isAllRepairFinished();i++)
            {
                try
                {
                    Thread.sleep(1000);
                    if(i%30==0)
                        Log.i(TAG, "waitForAllRepairFinished auto count=" + i);
                }
                catch(Exception e)
                {
                    Log.e(TAG, "waitForAllRepairFinished() ] exception : " + e.getMessage());
                }
            }
            Log.i(TAG, "waitForAllRepairFinished auto exit");
        }

        public void run()
        {
            Log.i(TAG, "StartAutoTestThread start");

            // Gives this thread a message queue, so handlers created by units on this thread
            // during onPreStart or start have a looper; Looper.loop at the end then serves them.
            Looper.prepare();
            DiagnosticsService.setWantKeep(true);

            // Starts a fresh tally: with 5 queued codes, mAllResultCount becomes 5, and
            // isTestFinished then waits for 5 normal results.
            mRunningTaskCount = 0;
            mResultCounter = new ResultCounter("GdAutoResultCounter");
            mAllResultCount = mRequestedProfileQueue.size();
            // Waits for repairs only when there is something to run.
            if (!mRequestedProfileQueue.isEmpty()) {
                waitForAllRepairFinished();
            }
            while (!mRequestedProfileQueue.isEmpty())
            {
                // Cancellation is checked only between dispatches; units that have already started
                // keep running.
                if(mCancelRunDiag)
                {
                    Log.i(TAG, "Run diag was cancelled.");
                    break;
                }
                // While three units are outstanding, the loop spins here until setResultCount
                // frees a slot.
                if(mRunningTaskCount < mRunningTaskMaxCount)
                {
                    String diagCode = mRequestedProfileQueue.poll();
                    Log.i(TAG, "StartAuto = " + diagCode + " runningTaskCount:" + mRunningTaskCount);
                    try
                    {
                        // The progress notification goes out before the unit starts; if sending
                        // fails, the error is only printed and the unit still runs.
                        mDiagnosticsService.sendNotification("DIAG_MANAGER",
                                new GDNotiBundle("PROGRESS_STATUS").putString("DIAG_CODE", diagCode)
                                        .putString("DIAG_TYPE", "AUTO").putBoolean("IS_CHECKING_DIAG", mIsDiagnosticsChecking));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    MobileDoctorBase mobileDoctorBase = mAutoTestMap.get(diagCode);
                    if (mobileDoctorBase == null)
                    {
                        handleDiagnosticsNotExist(diagCode);
                    }
                    else
                    {
                        // If onPreStart returns true, start is skipped. isSetResult records that
                        // onPreStart failed and that handleGdException(null) has already taken
                        // over.
                        boolean isSetResult = false;
                        boolean isReturn = false;
                        try
                        {
                            isReturn = mobileDoctorBase.onPreStart(null);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.e(TAG, "DiagCode " + diagCode + " has Exception in PreStart. msg:" + e.getMessage() + " " + getFirstGdStackTrace(e));
                            isSetResult = true;
                            mobileDoctorBase.handleGdException(null);
                        }
                        catch (Error error)
                        {
                            error.printStackTrace();
                            Log.e(TAG, "DiagCode " + diagCode + " has Error in PreStart. msg:" + error.getMessage());
                            isSetResult = true;
                            mobileDoctorBase.handleGdException(null);
                        }
                        if (!isReturn && !isSetResult) {
                            try {
                                // An exception from start is packed into a GD_EXCEPTION bundle
                                // with its message and first app frame and handed to the unit; a
                                // failure inside that handler is only printed.
                                mobileDoctorBase.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                                String stackTrace = getFirstGdStackTrace(e);
                                Log.e(TAG, "DiagCode " + diagCode + " has Exception in start. msg:" + e.getMessage() + " " + stackTrace);
                                try
                                {
                                    GDBundle bundle = new GDBundle("GD_EXCEPTION");
                                    bundle.putString("ERROR_MESSAGE", e.getMessage());
                                    bundle.putString("ERROR_STACKTRACE", stackTrace);
                                    mobileDoctorBase.handleGdException(bundle);
                                }
                                catch (Exception e2)
                                {
                                    e2.printStackTrace();
                                }
                            }
                        }
                    }
                    // A slot is taken for every dispatched code; setResultCount gives it back when
                    // the unit reports.
                    synchronized (GdAutoManager.class) {
                        mRunningTaskCount++;
                    }
                    try
                    {
                        // Short pause between dispatches; an interrupt just ends the pause early.
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            // Marks the normal run as over for startDiagnosis, checkDiagnosis and
            // waitForStopRunDiagThread, both after the queue empties and after a cancel.
            mRequestedProfileQueue = null;

            // Does not return until the looper is quit, so the thread stays alive to process
            // messages posted to it.
            Looper.loop();
        }
    }

    /**
     * True only when both counters exist and each has as many results as its expected total. For
     * example, 4 normal codes and 2 local codes need counts of 4 and 2. If no local run has
     * started since initialize, the local total is 0, so the local counter must report 0 results.
     * The tally is logged either way.
     */
    public static boolean isTestFinished()
    {
        boolean isTestFinished = false;
        if(mResultCounter != null && mResultCounter.getAllResultCount() == mAllResultCount) {
            if(mLocalResultCounter != null && mLocalResultCounter.getAllResultCount() == mAllLocalResultCount) {
                isTestFinished = true;
                Log.i(TAG, "isTestFinished auto true" + mResultCounter.getAllResultCount()+ "/" + mAllResultCount
                        + "," + mLocalResultCounter.getAllResultCount()+ "/" + mAllLocalResultCount);
            }
        }
        if(!isTestFinished) {
            if (mResultCounter == null || mLocalResultCounter == null) {
                Log.e(TAG, "ResultCount or is null.");
            }
            else {
                Log.i(TAG, "isTestFinished false Auto FinishedCount/AllCount="
                        + mResultCounter.getAllResultCount() + "/" + mAllResultCount
                        + " LocalAuto FinishedCount/AllCount=" + mLocalResultCounter.getAllResultCount() + "/" + mAllLocalResultCount);
            }
        }
        return isTestFinished;
    }

    /**
     * Returns true when the stream's counter is missing or the code's result is anything other
     * than NOT_FINISHED, so a missing counter counts as already set.
     */
    public static boolean isResultSet(String diagCode, boolean isLocalDiag) {
        boolean isSet = false;
        ResultCounter tmpResultCounter = mResultCounter;
        if(isLocalDiag)
            tmpResultCounter = mLocalResultCounter;

        if(tmpResultCounter == null || tmpResultCounter.getResult(diagCode) != Defines.ResultType.NOT_FINISHED)
            isSet = true;
        return isSet;
    }

    /**
     * Entry point for units reporting a result. It records the result in the matching stream's
     * counter, frees one of that stream's slots (never going below 0), and tells the listener
     * about this code. If isTestFinished then holds, it also reports that all runs are done. A
     * failure in the progress callback is printed and ignored, but a failure in
     * OnAllAutoDiagFinished propagates to the caller.
     */
    public static void setResultCount(String diagCode, Defines.ResultType result, boolean isLocalDiag)
    {
        Log.i(TAG, "setResultCount id=" + diagCode + " result=" + result + " isLocal=" + isLocalDiag);
        if(!isLocalDiag) {
            if (mResultCounter != null)
                mResultCounter.setResult(diagCode, result);
            // This lock matches the one the worker threads hold when they increment.
            synchronized (GdAutoManager.class) {
                if (mRunningTaskCount > 0)
                    mRunningTaskCount--;
            }
        }
        else {
            if (mLocalResultCounter != null)
                mLocalResultCounter.setResult(diagCode, result);
            synchronized (GdAutoManager.class) {
                if (mRunningLocalTaskCount > 0)
                    mRunningLocalTaskCount--;
            }
        }

        if (mAutoDiagStatusListener != null) {
            try {
                mAutoDiagStatusListener.OnProgressAutoDiagFinished(diagCode, result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(GdAutoManager.isTestFinished())
        {
            if(mAutoDiagStatusListener != null) {
                mAutoDiagStatusListener.OnAllAutoDiagFinished();
            }
        }

    }

    /**
     * Clears the normal running flag, replaces both counters with empty ones and sets both totals
     * to 0; it does not touch the unit instances or a running worker.
     */
    public void initialize()
    {
        Log.i(TAG, "Initialize()");
        mRequestedProfileQueue = null;
        mResultCounter = new ResultCounter("GdAutoResultCounter");
        mLocalResultCounter = new ResultCounter("GdAutoLocalResultCounter");
        mAllResultCount = 0;
        mAllLocalResultCount = 0;
        Log.i(TAG, "mRunningTaskMaxCount : " + mRunningTaskMaxCount);
    }

    public void setWirelessConnected(boolean isWirelessConnected)
    {
        mIsWirelessConnected = isWirelessConnected;
    }

    /**
     * Reads the class names, loads each one from the auto subpackage, and keeps those annotated
     * with DiagnosticsUnitAnno; the list is cached, so later calls return the same list.
     */
    private List<Class> getAllClazz()
    {
        if(mAllAutoClasses != null)
            return mAllAutoClasses;

        String[] profileClassNames = getAutoClassNames();
        mAllAutoClasses = new LinkedList<>();
        String packageNameStr = "";
        for(String profileStr : profileClassNames)
        {
            try
            {
                packageNameStr = "com.samsung.android.app.mobiledoctor.auto." + profileStr;
                Class clazz = Class.forName(packageNameStr);
                if(clazz.isAnnotationPresent(DiagnosticsUnitAnno.class))
                {
                    Annotation anno = clazz.getAnnotation(DiagnosticsUnitAnno.class);
                    DiagnosticsUnitAnno diagUnit = (DiagnosticsUnitAnno)anno;
                    if(diagUnit!= null)
                    {
                        mAllAutoClasses.add(clazz);
                    }
                }
            }
            catch(ClassNotFoundException e)
            {
                // Names listed in the resource but not present as classes are skipped silently.
                continue;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any other loading failure aborts through Assert.fail, which throws with the
                // class name, model and SDK level.
                Assert.fail("Fail to create auto instance. Name =" + packageNameStr + " Model = " + Build.MODEL + " SDK_INT = " + Build.VERSION.SDK_INT);
            }
        }
        return mAllAutoClasses;
    }

    /**
     * For each class, creates an instance through the no-arg constructor, then calls
     * setDiagnosticsService, onCreate(context, 0), Initialize(context, handler) and
     * setWirelessConnected in that order before registering it by DiagCode. The constructor passes
     * a null handler.
     */
    private void createAutoTestList(Handler handler)
    {
        mAutoTestMap = new HashMap<>();
        mAutoAnnoMap = new HashMap<>();
        mAllAutoClasses = getAllClazz();
        Iterator iterClass = mAllAutoClasses.iterator();
        String className = "";
        while(iterClass.hasNext())
        {
            Class clazz = (Class)iterClass.next();
            Constructor constructor;
            try
            {
                className = clazz.getName();
                constructor = clazz.getConstructor(null);
                Object instance = constructor.newInstance(null);
                if (instance == null) {
                    Log.i(TAG, className + " : fail to get object");
                    continue;
                }

                Annotation anno = clazz.getAnnotation(DiagnosticsUnitAnno.class);
                DiagnosticsUnitAnno diagUnit = (DiagnosticsUnitAnno)anno;

                Log.i(TAG, className + " instance created DiagCode = " + diagUnit.DiagCode());
                MobileDoctorBase mobileDoctorClass = (MobileDoctorBase)instance;
                mobileDoctorClass.setDiagnosticsService(mDiagnosticsService);
                mobileDoctorClass.onCreate(mContext, 0);
                mobileDoctorClass.Initialize(mContext, handler);
                mobileDoctorClass.setWirelessConnected(mIsWirelessConnected);
                mAutoTestMap.put(diagUnit.DiagCode(), mobileDoctorClass);

                // This check runs after the unit is already in mAutoTestMap, so on a duplicate the
                // later instance has replaced the earlier one there when Assert.fail throws.
                if(mAutoAnnoMap.containsKey(diagUnit.DiagCode()))
                {
                    Assert.fail("Duplicated Diagcode Exception. Please check the diagCode " + diagUnit.DiagCode());
                }

                mAutoAnnoMap.put(diagUnit.DiagCode(), diagUnit);

            }
            catch (Exception e)
            {
                e.printStackTrace();
                Assert.fail("Fail to create auto instance. Name =" + className + " Model = " + Build.MODEL + " SDK_INT = " + Build.VERSION.SDK_INT);
            }
        }
    }

    /**
     * Reads only the first line of the raw resource and turns a bracketed list into class names.
     * For example, "[Alpha.java, Beta.java]" loses ".java", the brackets and the spaces to become
     * "Alpha,Beta", which then splits into {"Alpha", "Beta"}.
     */
    private String[] getAutoClassNames() {
        String[] autoList = null;
        try (InputStream is = mContext.getResources().openRawResource(R.raw.adu);
             InputStreamReader ir = new InputStreamReader(is);
             BufferedReader br = new BufferedReader(ir)) {
            String line = br.readLine();
            line = line.replace(".java", "");
            line = line.replace("]", "");
            line = line.replace("[", "");
            line = line.replace(" ", "");
            autoList = line.split(",");
        } catch (IOException e) {
            // A read failure aborts through Assert.fail with the model and SDK level.
            Assert.fail("Fail to read adu. Model = " + Build.MODEL + " SDK_INT = " + Build.VERSION.SDK_INT);
        }
        return autoList;
    }

    /**
     * Drops codes that have no annotation and orders the rest by ascending DiagOrder. For example,
     * codes X (order 5), Z (unknown) and Y (order 2) give {Y, X}. Null or empty input is returned
     * as is.
     */
    private String[] sortDiagOrder(String[] autoDiagCodes)
    {
        if(autoDiagCodes != null && autoDiagCodes.length >= 1)
        {
            List<DiagnosticsUnitAnno> tmpAnnoList = new ArrayList<>();
            for(String diagCode : autoDiagCodes)
            {
                DiagnosticsUnitAnno anno = mAutoAnnoMap.get(diagCode);
                if(anno != null)
                {
                    tmpAnnoList.add(anno);
                }
            }

            Comparator<DiagnosticsUnitAnno> cmp = new Comparator<DiagnosticsUnitAnno>()
            {
                @Override
                public int compare(DiagnosticsUnitAnno o1, DiagnosticsUnitAnno o2)
                {
                    return o1.DiagOrder() - o2.DiagOrder();
                }
            };

            // List.sort is available from API 24; on older releases the filtered codes keep their
            // request order.
            if(Build.VERSION.SDK_INT >= 24)
            {
                tmpAnnoList.sort(cmp);
            }

            List<String> tmpDiagCodes = new ArrayList<>();
            for(DiagnosticsUnitAnno anno : tmpAnnoList)
            {
                tmpDiagCodes.add(anno.DiagCode());
            }
            autoDiagCodes = tmpDiagCodes.toArray(new String[tmpDiagCodes.size()]);
        }
        return autoDiagCodes;
    }

    /**
     * Same frame search as in the worker classes, used when logging stopDiagnosis and
     * checkDiagnosis failures.
     */
    private String getFirstGdStackTrace(Exception e)
    {
        String tmp = null;
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        for(StackTraceElement ste : stackTraceElements)
        {
            if ((ste != null) && ((tmp = ste.toString()).contains("mobiledoctor")))
            {
                return tmp;
            }
        }

        return "No GD stacktrace";
    }

    /**
     * Raises the cancel flag, then waits up to about 15 seconds for each worker loop to end,
     * normal first and then local; units that have already started are not stopped here.
     */
    public void cancelDiagnosis(){
        mCancelRunDiag = true;
        waitForStopRunDiagThread();
        waitForStopRunLocalDiagThread();
    }

    /**
     * Polls every 100 ms, at most 150 times (about 15 s), and returns as soon as the normal queue
     * is null; after the limit it returns even if the run is still going.
     */
    private void waitForStopRunDiagThread(){
        Log.i(TAG, "waitForStopRunDiagThread start");
        for(int i = 0;i < 150;i++)
        {
            try
            {
                if(mRequestedProfileQueue == null)
                {
                    return;
                }
                Thread.sleep(100);
                Log.i(TAG, "waitForStopRunDiagThread count=" + i);
            }
            catch(Exception e)
            {
            }
        }
        Log.i(TAG, "waitForStopRunDiagThread exit");
    }
    /**
     * Same bounded wait, ending when there is no local worker or its queue has been dropped.
     */
    private void waitForStopRunLocalDiagThread(){
        Log.i(TAG, "waitForStopRunLocalDiagThread start");
        for(int i = 0;i < 150;i++)
        {
            try
            {
                if(mLocalTestThread == null || !mLocalTestThread.isLocalDiagRunning())
                {
                    return;
                }
                Thread.sleep(100);
                Log.i(TAG, "waitForStopRunLocalDiagThread count=" + i);
            }
            catch(Exception e)
            {
            }
        }
        Log.i(TAG, "waitForStopRunLocalDiagThread exit");
    }

    /**
     * Asks each known unit in the comma-separated list to stop. Unknown codes are ignored, and an
     * Exception or Error from one unit is logged so the rest still get the call. Queues and
     * counters are left as they are.
     */
    public void stopDiagnosis(String testList){
        if(testList == null)
        {
            Log.e(TAG, "stopDiagnosis() ]  ignored, invalid param");
            return;
        }

        String[] profileString = testList.split(",");
        for (String diagCode : profileString)
        {
            MobileDoctorBase mobileDoctorBase = mAutoTestMap.get(diagCode);
            if(mobileDoctorBase != null) {
                try {
                    mobileDoctorBase.stopDiagnosis(null);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    String stackTrace = getFirstGdStackTrace(e);
                    Log.e(TAG, "DiagCode " + diagCode + " has Exception in stopDiagnosis. msg:" + e.getMessage() + " " + stackTrace);
                }
                catch(Error error)
                {
                    error.printStackTrace();
                    Log.e(TAG, "DiagCode " + diagCode + " has Error in stopDiagnosis. msg:"+ error.getMessage());
                }
            }
        }
    }


    //This should be called after finishing diagnosis.
    public void checkDiagnosis(String testList) {
        // Refuses while a normal run is active. Otherwise it restarts each known unit, then reruns
        // the whole list as a checking run through startDiagnosis with isCheckingDiag set to true.
        if(mRequestedProfileQueue != null)
        {
            Log.i(TAG, "checkDiagnosis ignored, diagnosis is running. This should be called after finishing diagnosis.");
            return;
        }

        String[] profileString = testList.split(",");
        for (String diagCode : profileString)
        {
            MobileDoctorBase mobileDoctorBase = mAutoTestMap.get(diagCode);
            if(mobileDoctorBase != null) {
                try
                {
                    mobileDoctorBase.restartDiagnosis(null);
                }
                catch(GdResultTxtException e)
                {
                    // GdResultTxtException passes to the caller and skips startDiagnosis; any
                    // other Exception or Error is logged and the loop continues.
                    throw  e;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    String stackTrace = getFirstGdStackTrace(e);
                    Log.e(TAG, "DiagCode " + diagCode + " has Exception in restartDiagnosis. msg:" + e.getMessage() + " " + stackTrace);
                }
                catch(Error error)
                {
                    error.printStackTrace();
                    Log.e(TAG, "DiagCode " + diagCode + " has Error in restartDiagnosis. msg:"+ error.getMessage());
                }
            }
        }
        startDiagnosis(testList, true);
    }

    /**
     * Local run: cleans and sorts the list in the same way as startDiagnosis, announces the order
     * as AUTO_LOCAL_ORDER, then starts a new LocalTestThread with a fresh local counter and total.
     */
    public void startLocalDiagnosis(String testList) {
        if (testList == null || testList.length() < 1)
        {
            Log.i(TAG, "StartDiagnosis ignored, no local test item.");
            return;
        }
        
        Log.i(TAG, "startLocalDiagnosis testList = " + testList);
        // Splitting with limit -1 keeps trailing empty parts, and removeAll then drops every
        // blank. For example, "A,,B," splits into A, "", B, "" and leaves A, B.
        String[] profileString = testList.split(",", -1);
        List<String> profileList = new ArrayList<>(Arrays.asList(profileString));
        String[] blankStr = new String[] {"", null};
        profileList.removeAll( Arrays.asList(blankStr));

        String[] sortedDiagCodes = sortDiagOrder(profileList.toArray(new String[profileList.size()]));
        LinkedList<String> mLocalRequestedProfileQueue = new LinkedList<>(Arrays.asList(sortedDiagCodes));

        // The order notification is sent even when no codes remain to run.
        mDiagnosticsService.sendNotification("DIAG_MANAGER",
                new GDNotiBundle("DIAG_EXECUTION_ORDER").putList("AUTO_LOCAL_ORDER", sortedDiagCodes));

        if(mLocalRequestedProfileQueue.size() > 0)
        {
            mAllLocalResultCount = mLocalRequestedProfileQueue.size();
            mLocalResultCounter = new ResultCounter("GdAutoLocalResultCounter");
            mLocalTestThread = new LocalTestThread(mLocalRequestedProfileQueue);
            (new Thread(mLocalTestThread)).start();
        }

    }

    /**
     * Normal run: refuses an empty list or a run that is already in progress. Otherwise it fills
     * mRequestedProfileQueue with the cleaned and sorted codes, announces them as
     * AUTO_NORMAL_ORDER, and starts a StartAutoTestThread.
     */
    public void startDiagnosis(String testList, boolean isCheckingDiag) {

        if (testList == null || testList.length() < 1)
        {
            Log.i(TAG, "StartDiagnosis ignored, no test item.");
            return;
        }
        else if(mRequestedProfileQueue != null)
        {
            Log.i(TAG, "StartDiagnosis already started");
            return;
        }

        mRequestedProfileQueue = new LinkedList<>();
        Log.i(TAG, "StartDiagnosis testList = " + testList);
        String[] profileString = testList.split(",", -1);
        List<String> profileList = new ArrayList<>(Arrays.asList(profileString));
        String[] blankStr = new String[] {"", null};
        profileList.removeAll(Arrays.asList(blankStr));

        String[] sortedDiagCodes = sortDiagOrder(profileList.toArray(new String[profileList.size()]));
        mRequestedProfileQueue.addAll( Arrays.asList(sortedDiagCodes));

        mDiagnosticsService.sendNotification("DIAG_MANAGER",
                new GDNotiBundle("DIAG_EXECUTION_ORDER").putList("AUTO_NORMAL_ORDER", sortedDiagCodes));

        if(mRequestedProfileQueue.size() > 0)
        {
            // Clears an earlier cancel only when a worker is actually launched.
            mCancelRunDiag = false;
            Log.i(TAG, "mRequestedProfileQueue size=" + mRequestedProfileQueue.size());
            (new Thread(new StartAutoTestThread(isCheckingDiag))).start();
        }
    }

    /**
     * Creates the global total counter on first use, then records the result by code.
     */
    public static void setTotalResultCounter(String diagCode, Defines.ResultType result)
    {
        if(GdGlobal.mTotalResultCounter == null)
        {
            GdGlobal.mTotalResultCounter = new ResultCounter("TotalResultCounter");
        }
        GdGlobal.mTotalResultCounter.setResult(diagCode, result);
    }

    /**
     * Same create-on-first-use pattern, applied to the global repair counter.
     */
    public static void setRepairResultCounter(String diagCode, Defines.ResultType result)
    {
        if(GdGlobal.mRepairResultCounter == null)
        {
            GdGlobal.mRepairResultCounter = new ResultCounter("TotalResultCounter");
        }
        GdGlobal.mRepairResultCounter.setResult(diagCode, result);
    }

    /**
     * Calls onDestroy on every unit; Exception and Error are caught per unit, so one failing unit
     * does not keep the others from being destroyed. The map itself stays filled.
     */
    public void destroyDiagUnit()
    {
        Log.i(TAG, "destroyDiagUnit starting");
        if (mAutoTestMap != null)
        {
            for (MobileDoctorBase mobileDoctorBase : mAutoTestMap.values())
            {
                if(mobileDoctorBase != null)
                {
                    try
                    {
                        Log.i(TAG, "start destroyDiagUnit " + mobileDoctorBase.toString());
                        mobileDoctorBase.onDestroy(mContext, new GDBundle("BASE_DESTROY_BUNDLE"));
                        Log.i(TAG, "end destroyDiagUnit " + mobileDoctorBase.toString());
                    }
                    catch(Exception | Error e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.i(TAG, "destroyDiagUnit finished");
    }

    /**
     * Local-run worker: consumes its own queue with the same three-slot limit, but it runs no
     * onPreStart step, skips unknown codes and has no Looper.
     */
    private class LocalTestThread implements Runnable
    {
        /**
         * Non-null while the run loop is active; it is set to null at the end, and
         * isLocalDiagRunning reports that.
         */
        private Queue<String> mProfiles;
        public LocalTestThread(Queue<String> profiles) {
            mProfiles = profiles;
        }

        public boolean isLocalDiagRunning() {
            return mProfiles != null;
        }

        /**
         * Same frame search as the outer getFirstGdStackTrace.
         */
        private String getFirstGdStackTrace(Exception e)
        {
            String tmp = null;
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            for(StackTraceElement ste : stackTraceElements)
            {
                if ((ste != null) && ((tmp = ste.toString()).contains("mobiledoctor")))
                {
                    return tmp;
                }
            }

            return "No GD stacktrace";
        }

        /**
         * Same bounded repair wait of about an hour as the normal worker.
         */
        private void waitForAllRepairFinished()
        {
            Log.i(TAG, "waitForAllRepairFinished local start");
            for(int i = 0;i < 3600 && !GdManualManager.isAllRepairFinished();i++)
            {
                try
                {
                    Thread.sleep(1000);
                    if(i%30==0)
                        Log.i(TAG, "waitForAllRepairFinished local count=" + i);
                }
                catch(Exception e)
                {
                    Log.e(TAG, "waitForAllRepairFinished() ] exception = " + e.getMessage());
                }
            }
            Log.i(TAG, "waitForAllRepairFinished local exit");
        }

        @Override
        public void run()
        {
            Log.i(TAG, "LocalTestThread start");

            if(!mProfiles.isEmpty())
                waitForAllRepairFinished();

            // Slots start empty for each local run once the repair wait is over.
            mRunningLocalTaskCount = 0;

            while(!mProfiles.isEmpty())
            {
                if (mCancelRunDiag)
                {
                    Log.i(TAG, "RunLocalDiag was cancelled.");
                    break;
                }
                if(mRunningLocalTaskCount < mRunningTaskMaxCount)
                {
                    String diagCode = mProfiles.poll();
                    Log.i(TAG, "Start Local Auto = " + diagCode + ", mRunningLocalTaskCount : " + mRunningLocalTaskCount);
                    MobileDoctorBase mobileDoctorBase = mAutoTestMap.get(diagCode);
                    // Unknown codes are only logged here, whereas the normal worker throws; the
                    // slot is still counted below.
                    if(mobileDoctorBase == null)
                    {
                        Log.e(TAG, "No unitbase about diagCode="  + diagCode);
                    }
                    else
                    {
                        // A unit that is not marked local ends this thread with an exception.
                        if(!mobileDoctorBase.isLocalDiag())
                        {
                            throw new RuntimeException("Exception: DiagCode " + diagCode + " is not Local Diag. Please check the annotation first. ");
                        }
                        try
                        {
                            // Same PROGRESS_STATUS notification as in the normal run, always with
                            // IS_CHECKING_DIAG set to false.
                            mDiagnosticsService.sendNotification("DIAG_MANAGER",
                                    new GDNotiBundle("PROGRESS_STATUS").putString("DIAG_CODE", diagCode)
                                            .putString("DIAG_TYPE", "AUTO").putBoolean("IS_CHECKING_DIAG", false));
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        try
                        {
                            // The unit is started directly; a failure goes to handleGdException in
                            // a GD_EXCEPTION bundle, as in the normal worker.
                            mobileDoctorBase.start();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            String stackTrace = getFirstGdStackTrace(e);
                            Log.e(TAG, "local DiagCode " + diagCode + " has Exception in start. msg:" + e.getMessage() + " " + stackTrace);
                            try
                            {
                                GDBundle bundle = new GDBundle("GD_EXCEPTION");
                                bundle.putString("ERROR_MESSAGE", e.getMessage());
                                bundle.putString("ERROR_STACKTRACE", stackTrace);
                                mobileDoctorBase.handleGdException(bundle);
                            }
                            catch(Exception e2)
                            {
                                e2.printStackTrace();
                            }
                        }
                    }
                    // This lock is shared with setResultCount's decrement of the local count.
                    synchronized (GdAutoManager.class) {
                        mRunningLocalTaskCount++;
                    }
                }
            }
            // Signals waitForStopRunLocalDiagThread that the loop has ended, whether the queue
            // emptied or the run was cancelled.
            mProfiles = null;
        }
    }
}
