/*
 * Loads the manual diagnostic units and runs them one at a time, reporting progress and results to
 * a bound service. At construction it reads class names from a raw resource and keeps the classes
 * that carry DiagnosticsUnitAnno. Each unit's DiagCode maps to its class, its annotation and, when
 * construction succeeds, an instance. startDiagnosis splits comma-separated code lists into a
 * local queue and a normal queue, places repair units first, resets the result counters and
 * launches the first unit. Each later startNextDiagnosis call launches one more unit, draining the
 * local queue before the normal one, while setResultCounter records results and fires the
 * all-finished callback once both counters reach their totals. Most state is static, so it is
 * shared by every instance, and a new instance replaces the background handler that forwards
 * notifications to the service.
 */
package com.samsung.android.app.mobiledoctor;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.ResultCounter;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;

public class GdManualManager {
    private static String TAG = GdManualManager.class.getSimpleName();
    /**
     * Set by each constructor call and used to open the raw resource, invoke onPreStart and start
     * activities, so the most recently constructed manager's context serves all of them.
     */
    public static Context mContext = null;
    /**
     * Replaced by each constructor call; sendDiagData posts to it and only logs when it is still
     * null.
     */
    static Handler ManualTestHandler; //ManualTest를 위한 메인 Handler에서 사용한다.

    private Map<String, Class<?>> mManualTestMap; // 메뉴얼 테스트의 DiagCode에 대응되는 Class 오브젝트 딕셔너리
    private Map<String, DiagnosticsUnitAnno> mManualAnnoMap; // 메뉴얼 테스트의 DiagCode에 대응되는 DiagnosticsUnitAnno 딕셔너리
    private Map<String, Object> mManualInstances; // 메뉴얼 테스트의 DiagCode에 대응되는 인스턴스
    /**
     * Filled once by getAllClazz and then returned as cached on every later call.
     */
    private List<Class> mAllManualClasses; //전체 매뉴얼 테스트 리스트

    /**
     * Normal-unit queue; recreated by initialize and on cancel, filled by startDiagnosis, and
     * polled one code per handleDiagnosis call.
     */
    private static Queue<String> mRequestedProfileQueue;
    /**
     * Code most recently polled from either queue; startNextDiagnosis ignores finish reports for
     * any other code, and a recreate only relaunches when the codes match.
     */
    private String     mRunningDiagCode;
    /**
     * Set by cancelDiagnosis and cleared by startDiagnosis; it takes effect at the next
     * startNextDiagnosis call.
     */
    private boolean    mCancelRunDiag = false;
    private static Queue<String> mRequestedLocalProfileQueue;
    private static IManualDiagStatusListener mManualDiagStatusListener;


    /**
     * Queue sizes captured when a run starts; isTestFinished compares the counters against these
     * totals.
     */
    private static int mAllResultCount;
    private static int mAllLocalResultCount;

    /**
     * Replaced by initialize and by every startDiagnosis, so results recorded before a new run do
     * not count toward it.
     */
    private static ResultCounter mResultCounter;
    private static ResultCounter mLocalResultCounter;
    /**
     * Repair-unit codes collected by sortDiagOrder; only initialize resets it to null, so each
     * startDiagnosis call in between appends to the same list.
     */
    private static List<String> mAllRepairUnitDiagCode;

    private HandlerThread ManualTestLooperThread;

    /**
     * Builds a JSON array of the DiagCodes of non-local units, for example ["A","B"], in HashMap
     * iteration order rather than DiagOrder.
     */
    public String getDiagUnitInfo(){
        JSONArray array = new JSONArray();
        for (DiagnosticsUnitAnno anno: mManualAnnoMap.values()){
            if(!anno.Local()){
                array.put(anno.DiagCode());
            }
        }
        return array.toString();
    }

    /**
     * Same as getDiagUnitInfo but keeps only units whose annotation has Local set.
     */
    public String getLocalDiagUnitInfo(){
        JSONArray array = new JSONArray();
        for (DiagnosticsUnitAnno anno: mManualAnnoMap.values()){
            if(anno.Local()){
                array.put(anno.DiagCode());
            }
        }
        return array.toString();
    }

    /**
     * Returns 0 until initialize or startDiagnosis has created the counter.
     */
    public static int getFinishedResultCount(){
        if(mResultCounter != null){
            return mResultCounter.getAllResultCount();
        }else{
            return 0;
        }
    }

    /**
     * Returns false at the first repair code still NOT_FINISHED in the global repair counter; a
     * null code list or a null global counter gives true.
     */
    public static boolean isAllRepairFinished() {
        if(mAllRepairUnitDiagCode != null){
            String diagCode = null;
            for(Iterator<String> it =  mAllRepairUnitDiagCode.iterator(); it.hasNext();) {
                diagCode = it.next();
                if(GdGlobal.mRepairResultCounter != null && (GdGlobal.mRepairResultCounter.getResult(diagCode) == Defines.ResultType.NOT_FINISHED)){
                    return false;
                }
            }
        }
        return true;
    }

    public static int getAllResultCount(){
        return mAllResultCount;
    }

    /**
     * A code counts as set when either the normal or the local counter holds a result other than
     * NOT_FINISHED for it.
     */
    public static boolean isResultSet(String diagCode){
        if(mResultCounter != null && mResultCounter.getResult(diagCode) != Defines.ResultType.NOT_FINISHED){
            return true;
        }

        if(mLocalResultCounter != null && (mLocalResultCounter.getResult(diagCode) != Defines.ResultType.NOT_FINISHED)){
            return true;
        }
        return false;
    }

    /**
     * Records the result in the local or the normal counter, notifies the per-unit listener, then
     * checks whether the whole run is complete; while the counters are null the result is not
     * stored, but the listener is still called.
     */
    public static void setResultCounter(String diagCode,Defines.ResultType result,boolean isLocal){
        Log.i(TAG, "setResultCount id=" + diagCode + " result=" + result + " isLocal=" + isLocal);

        if(isLocal == false) {
            if (mResultCounter != null) {
                mResultCounter.setResult(diagCode, result);
            }
        }else{
            if(mLocalResultCounter != null){
                mLocalResultCounter.setResult(diagCode,result);
            }
        }

        // Exceptions and errors from the listener are caught so the completion check below still
        // runs.
        if(mManualDiagStatusListener != null){
            try {
                mManualDiagStatusListener.OnProgressManualDiagFinished(diagCode, result);
            }catch( Exception e){
                e.printStackTrace();
            }catch( Error e){
                e.printStackTrace();
            }
        }

        // Checked after every result, so it fires whenever both counters match their totals at
        // that moment.
        if(isTestFinished() && mManualDiagStatusListener != null){
            mManualDiagStatusListener.OnAllManualDiagFinished();
        }
    }

    /**
     * Before any counter exists isTestFinished returns false, so this reports a running test.
     */
    public boolean isTestRunning(){
        return !isTestFinished();
    }

    /**
     * Must run before startDiagnosis, which dereferences both queues; it also clears the
     * repair-code list.
     */
    public void initialize(){
        Log.i(TAG, "Initialize()");
        mRequestedProfileQueue = new LinkedList<>();
        mRequestedLocalProfileQueue = new LinkedList<>();

        mResultCounter = new ResultCounter("GdManualResultCounter");
        mLocalResultCounter = new ResultCounter("GdLocalManualResultCounter");

        mAllResultCount = 0;
        mAllLocalResultCount = 0;

        mAllRepairUnitDiagCode = null;
    }

    public void setDiagStatusListener(IManualDiagStatusListener listener){
        mManualDiagStatusListener = listener;
    }

    /**
     * Forwarded to each launched unit activity as IS_WIRELESS_CONNECTED.
     */
    private boolean mIsWirelessConnected;
    public void setWirelessConnected(boolean connected){
        mIsWirelessConnected = connected;
    }

    /**
     * Static so the static methods sendDiagData, addHostNotificationListener and
     * handleResultMessage can reach the service.
     */
    private static DiagnosticsService.LocalBinder mDiagnosticsService = null;
    /**
     * Builds the DiagCode maps before any diagnosis can be requested, then replaces the background
     * handler.
     */
    public GdManualManager(Context context, DiagnosticsService.LocalBinder localService) {
        mContext = context;
        mDiagnosticsService = localService;
        mIsWirelessConnected = false;

        createManualTestList();

        // quitSafely lets messages that are already due on the old looper be delivered and drops
        // later ones before the new thread takes over.
        if (ManualTestHandler != null) {
            ManualTestHandler.getLooper().quitSafely();
        }
        ManualTestLooperThread = new HandlerThread(TAG);
        ManualTestLooperThread.start();

        // Runs on its own HandlerThread, so notifications reach the service off the caller's
        // thread and in posting order.
        ManualTestHandler = new Handler(ManualTestLooperThread.getLooper()) {
            private void handleResultMessage(Message msg){    //메니져에 결과를 보낸다.
                // msg.obj is the GDNotiBundle put there by sendDiagData; the receiver name
                // defaults to an empty string when the message has no data bundle.
                GDNotiBundle data = (GDNotiBundle) msg.obj;
                Bundle b = msg.getData();
                String receiver_name = "";
                if(b != null){
                    receiver_name = b.getString("receiver_name");
                    b.getInt("hint");
                }
                // Notifications are sent only while the binder is alive; otherwise Assert.fail
                // throws an AssertionFailedError on this handler thread.
                if(mDiagnosticsService.isBinderAlive())
                {
                    if(data != null) {
                        mDiagnosticsService.sendNotification(receiver_name, data);
                    }
                }else{
                    junit.framework.Assert.fail("DiagnosticsService binder is not Alive. Please check about it.");
                }
            }

            // Only what code 9999 is acted on; any other message is just logged.
            public void handleMessage(Message msg) {
                Log.i(TAG,"msg.what - "+msg.what);
                switch (msg.what) {
                    case 9999:
                        handleResultMessage(msg);
                        break;
                }
            }
        };
    }

    /**
     * Reads the first line of the raw resource and turns it into bare class names; for example,
     * "[A.java, B.java]" becomes "A,B" and then {"A","B"}.
     */
    private String[] getManualClassNames(){
        String[] tmp = null;
        try (InputStream is = mContext.getResources().openRawResource(R.raw.mdu);
             InputStreamReader isr = new InputStreamReader(is);
             BufferedReader br = new BufferedReader(isr)) {
            // Every space is removed, not only those after commas, before the line is split on
            // commas.
            tmp = br.readLine().replace(".java","").replace("]","").replace("[","").replace(" ","").split(",");
        } catch (IOException e) {
            junit.framework.Assert.fail("Fail to read adu. Model = " + android.os.Build.MODEL + " SDK_INT = " + android.os.Build.VERSION.SDK_INT);
        }

        return tmp ;
    }

    /**
     * Loads each listed name from the manual subpackage and keeps only classes with a
     * DiagnosticsUnitAnno annotation; names with no matching class are skipped without a log.
     */
    private List<Class> getAllClazz(){
        if(mAllManualClasses != null) return mAllManualClasses;

        String[] classNames = getManualClassNames();

        mAllManualClasses = new LinkedList<>();
        String name2 = "";
        for(String name : classNames) {
            try {
                name2 = "com.samsung.android.app.mobiledoctor.manual." + name;

                // Get The manual class from the name list
                Class clazz = Class.forName(name2);

                if (clazz.isAnnotationPresent(DiagnosticsUnitAnno.class)) {

                    DiagnosticsUnitAnno anno = (DiagnosticsUnitAnno) clazz.getAnnotation(DiagnosticsUnitAnno.class);
                    if (anno != null) {
                        mAllManualClasses.add(clazz);
                    }
                }
            } catch (ClassNotFoundException e) { // To avoid nosuchclassfound exception

            } catch (Exception e) {
                e.printStackTrace();
                // Assert.fail throws, so any other loading failure ends the whole scan, not just
                // this name.
                junit.framework.Assert.fail("Fail to create manual instance. Name ="+name2+" Model = " + android.os.Build.MODEL + " SDK_INT = " + android.os.Build.VERSION.SDK_INT);
            }
        }
        return mAllManualClasses;
    }

    /**
     * Fills the three DiagCode maps from the annotated classes.
     */
    private void createManualTestList(){// Called from the constructor.
        mManualTestMap = new HashMap<>();
        mManualAnnoMap = new HashMap<>();
        mManualInstances = new HashMap<>();

        // Returns the cached list if getAllClazz already ran.
        mAllManualClasses = getAllClazz();

        getManualClassNames();

        String diagCode2 = "";
        for(Class clazz : mAllManualClasses) {
            DiagnosticsUnitAnno anno = null;
            try {
                diagCode2 = clazz.getName();

                anno = (DiagnosticsUnitAnno) clazz.getAnnotation(DiagnosticsUnitAnno.class);
                if(anno == null) continue;
                // Assert.fail throws an AssertionFailedError, which is an Error, so the catch
                // below does not take it and a duplicate DiagCode aborts construction.
                if(mManualAnnoMap.containsKey(anno.DiagCode())){
                    junit.framework.Assert.fail("Duplicated Diagcode Exception. Please check the diagCode " + anno.DiagCode());
                }

                mManualTestMap.put(anno.DiagCode(), clazz);
                mManualAnnoMap.put(anno.DiagCode(), anno);
            } catch (Exception e) {
                e.printStackTrace();
                junit.framework.Assert.fail("Fail to create manual instance. Name ="+diagCode2+" Model = " + android.os.Build.MODEL + " SDK_INT = " + android.os.Build.VERSION.SDK_INT);
                continue;
            }

            try {
                // Needs an accessible no-argument constructor; on failure the code keeps its class
                // and annotation but has no instance, so callOnPreStart returns false for it and
                // its activity is launched directly.
                Object instance = clazz.newInstance();
                mManualInstances.put(anno.DiagCode(),instance);
            }catch(Exception e){

            }
        }
    }/**
     * Returns true when every requested manual and local manual test has a result.
     */
    public static boolean isTestFinished(){

        // Both counters must match their totals; for example, with 3 normal and 2 local codes
        // queued, counts of 3 and 2 give true, while 3 and 1 give false.
        if(mResultCounter != null && mResultCounter.getAllResultCount() == mAllResultCount) {

            if(mLocalResultCounter != null && mLocalResultCounter.getAllResultCount() == mAllLocalResultCount) {
                Log.i(TAG,"isTestFinished manual true : "+mResultCounter.getAllResultCount()+"/"+mAllResultCount+","+mLocalResultCounter.getAllResultCount()+"/"+mAllLocalResultCount);
                return true;
            }
        }

        if(mResultCounter != null && mLocalResultCounter != null) {
            Log.i(TAG, "isTestFinished false Manual FinishedCount/AllCount=" + mResultCounter.getAllResultCount() + "/" + mAllResultCount + " LocalManual FinishedCount/AllCount=" + mLocalResultCounter.getAllResultCount() + "/" + mAllLocalResultCount);
        }else{
            Log.e(TAG, "ResultCount or is null.");
        }
        return false;
    }

    /**
     * Looks up onPreStart(Context) declared on the unit class itself and invokes it on the stored
     * instance. A true result means the unit handles its own start and no activity is launched. A
     * missing method, a missing instance or any throw yields false, so the activity is launched.
     */
    private boolean callOnPreStart(Class clazz, String diagCode){
        boolean callReserved = false;
        try {
            Method m = clazz.getDeclaredMethod("onPreStart", Context.class);
            if(m != null) {
                Object instance = mManualInstances.get(diagCode);
                if(instance != null) {
                    callReserved = (boolean) m.invoke(instance, mContext);
                    Log.i(TAG, "DiagCode" + diagCode + " onPreStart called.");
                }
            }
        } catch(NoSuchMethodException e){
            Log.i(TAG, "DiagCode " + diagCode + " has not onPreStart. skipped.");
        } catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, "DiagCode " + diagCode + " has Exception in onPreStart.");
        } catch(Error e){
            e.printStackTrace();
            Log.e(TAG, "DiagCode " + diagCode + " has Error in onPreStart.");
        }

        return callReserved;
    }

    /**
     * Polls one local code and launches it; returns true when a code was taken, which stops
     * startNextDiagnosis from touching the normal queue, and false when the local queue is empty
     * or the polled value is null.
     */
    private boolean handleLocalDiagnosis(boolean checking){
        String diagCode;
        Class testClazz;

        if(mRequestedLocalProfileQueue != null && !mRequestedLocalProfileQueue.isEmpty()) {
            diagCode = mRequestedLocalProfileQueue.poll();
            Log.i(TAG,"handleLocalDiagnosis code = " + diagCode);
            // Set before the null check, so a null entry also clears the running code.
            mRunningDiagCode = diagCode;

            if(diagCode == null) {
                Log.i(TAG,"handleLocalDiagnosis end. diagCode is null");
                return false;
            }

            testClazz = mManualTestMap.get(diagCode);
            if(testClazz == null){
                // A queued code with no registered class stops the run with a RuntimeException,
                // which propagates out of startNextDiagnosis.
                throw new RuntimeException("Exception: DiagCode" + diagCode +" is not existed. Please check the diagCode.");
            }

            if(!callOnPreStart(testClazz,diagCode)){
                callStartActivity(testClazz, diagCode, checking, false);
            }
        }else {
            Log.i(TAG,"handleLocalDiagnosis end. empty");
            return false;
        }

        return true;
    }

    /**
     * Starts GdDiagUnitLauncher with the unit's code, class name and run flags, then reports
     * PROGRESS_STATUS to DIAG_MANAGER. Launch failures are logged and rethrown to the caller.
     * Failures in the status report are only printed.
     */
    private boolean callStartActivity(Class testClazz, String diagCode, boolean checking, boolean recreated) {
        try {
            Intent intent = new Intent(mContext, GdDiagUnitLauncher.class);
            // Needed because the context is not necessarily an Activity, and starting an activity
            // from such a context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setAction("ACTION_LAUNCH_DIAGUNIT_ACTIVITY");
            intent.putExtra("DIAG_CODE", diagCode);
            intent.putExtra("CLASS_NAME", testClazz.getName());
            intent.putExtra("IS_DIAGNOSTICS_CHECKING", checking);
            intent.putExtra("SELECTED_PARTS_LIST", GdGlobal.mSelectedPartsList);
            intent.putExtra("CREATED_AGAIN", recreated);
            intent.putExtra("IS_WIRELESS_CONNECTED", mIsWirelessConnected);

            mContext.startActivity(intent);
            Log.i(TAG, "DiagCode" + diagCode + " activity call requested.");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "DiagCode " + diagCode + " has Exception in startActivity.");
            throw e;
        } catch (Error e) {
            e.printStackTrace();
            Log.e(TAG, "DiagCode " + diagCode + " has Error in startActivity.");
            throw e;
        }

        try {
            // Posted through the background handler, so the service receives this status after the
            // launch request.
            sendDiagData(new GDNotiBundle("PROGRESS_STATUS")
                    .putString("DIAG_CODE", diagCode).putString("DIAG_TYPE","MANUAL")
                    .putBoolean("IS_CHECKING_DIAG",checking), "DIAG_MANAGER", 0);
        }catch( Exception e){
            e.printStackTrace();
        }

        return true;
    }
    /**
     * Relaunches the currently running unit with CREATED_AGAIN set, only when the recreated code
     * equals it; for example, running "X" and recreated "Y" only logs. The queue is not polled and
     * onPreStart is not called.
     */
    private boolean handleRecreateDiagnosis(boolean checking,String recreatedDiagCode) {
        String diagCode;
        Class testClazz;

        diagCode = mRunningDiagCode;
        Log.i(TAG,"handleRecreateDiagnosis code = " + diagCode);
        if(diagCode == null || recreatedDiagCode == null) {
            Log.i(TAG,"handleDiagnosis end. null.");
            return true;
        }

        if(!diagCode.contentEquals(recreatedDiagCode)){
            Log.i(TAG,"handleDiagnosis end. diagCode is not matched" + diagCode + ", " + recreatedDiagCode);
            return true;
        }

        testClazz = mManualTestMap.get(diagCode);
        if(testClazz == null){
            throw new RuntimeException("Exception: DiagCode" + diagCode +" is not existed. Please check the diagCode.");
        }

        callStartActivity(testClazz, diagCode, checking, true);

        return true;
    }

    /**
     * Polls and launches one normal unit like handleLocalDiagnosis, but returns true even when the
     * queue is empty; startNextDiagnosis does not use the result.
     */
    private boolean handleDiagnosis(boolean checking) {
        String diagCode;
        Class testClazz;

        if(mRequestedProfileQueue != null && !mRequestedProfileQueue.isEmpty()) {
            diagCode = mRequestedProfileQueue.poll();
            Log.i(TAG,"handleDiagnosis code = " + diagCode);
            mRunningDiagCode = diagCode;

            if(diagCode == null) {
                Log.i(TAG,"handleDiagnosis end. null.");
                return true;
            }

            testClazz = mManualTestMap.get(diagCode);
            if(testClazz == null){
                throw new RuntimeException("Exception: DiagCode" + diagCode +" is not existed. Please check the diagCode.");
            }

            if(!callOnPreStart(testClazz,diagCode)){
                callStartActivity(testClazz, diagCode, checking, false);
            }
        }else {
            Log.i(TAG,"handleDiagnosis end. empty");
        }

        return true;
    }

    /**
     * Synchronized on the manager. It handles, in order: a cancel, a recreate, a stale finish
     * report, then the local queue before the normal one. For example, with "A" running, a finish
     * for "B" is ignored, while a finish for "A" launches the next queued code.
     */
    public synchronized void startNextDiagnosis(boolean checkingDiag, String finishedDiagCode, boolean recreated, String recreatedDiagCode) {
        if(mCancelRunDiag){
            Log.i(TAG,"StartNextDiagnosis end. cancelled");
            // The cancel flag stays set, so every later call also returns here until
            // startDiagnosis clears it.
            mRequestedProfileQueue = new LinkedList<>();
            mRequestedLocalProfileQueue = new LinkedList<>();
            mRunningDiagCode = null;
            return;
        }

        if(recreated){
            handleRecreateDiagnosis(checkingDiag, recreatedDiagCode);
            return;
        }

        // A null finishedDiagCode, as passed by startDiagnosis, skips this check.
        if(finishedDiagCode != null && !finishedDiagCode.equals(mRunningDiagCode)){
            Log.i(TAG,"StartNextDiagnosis ignored. finishedDiagCode is not same with running diagCode :" + mRunningDiagCode +":" + finishedDiagCode);
            return;
        }

        // Normal units start only once the local queue is empty.
        if (handleLocalDiagnosis(checkingDiag)) return;
        handleDiagnosis(checkingDiag);
    }

    /**
     * Posts a notification for the given receiver to the manual test handler.
     *
     * @param data GDNotiBundle
     * @param receiverName String
     * @param duration int, passed as "hint"
     */
    public static void sendDiagData(GDNotiBundle data, String receiverName, int duration) {
        // Checked before the data, so a missing receiver name drops the message even when the data
        // is valid.
        if (receiverName == null || receiverName.isEmpty()) {
            Log.e(TAG, "receiver name is null. Ignored. ");
            return;
        }

        if (data == null) {
            Log.e(TAG, "data is null. Ignored." );
        } else if(ManualTestHandler == null) {
            Log.e(TAG, "failed to sendDiagData receiverName=" + receiverName + " data=" + data.toString());
        } else {
            // call send result
            Message msg = ManualTestHandler.obtainMessage();
            // Matches the only case handled by the handler's handleMessage.
            msg.what = 9999;
            msg.obj = data;
            Bundle b = new Bundle();
            b.putString("receiver_name",receiverName);
            b.putInt("hint",duration);
            msg.setData(b);
            ManualTestHandler.sendMessage(msg);
        }
    }

    /**
     * Drops codes with no annotation and places repair units first, then the others, each group in
     * ascending DiagOrder; it also records the repair codes. For example, C (repair, order 2), A
     * (repair, order 5) and B (non-repair, order 1) give C, A, B.
     */
    private String[] sortDiagOrder(String[] diagCodeList){
        if(diagCodeList == null || diagCodeList.length < 1) return diagCodeList;

        List<DiagnosticsUnitAnno> annoList = new ArrayList<>();
        List<DiagnosticsUnitAnno> annoList2 = new ArrayList<>();

        DiagnosticsUnitAnno anno = null;
        for(int i=0;i<diagCodeList.length;i++){
            anno = mManualAnnoMap.get(diagCodeList[i]);
            if(anno != null){
                if(anno.Repair() == true) {
                    annoList.add(anno);
                    if(mAllRepairUnitDiagCode == null){
                        mAllRepairUnitDiagCode = new LinkedList<>();
                    }
                    mAllRepairUnitDiagCode.add(anno.DiagCode());
                }else{
                    annoList2.add(anno);
                }
            }
        }

        Comparator<DiagnosticsUnitAnno> comparator = new Comparator<DiagnosticsUnitAnno>(){
            @Override
            public int compare(DiagnosticsUnitAnno lhs, DiagnosticsUnitAnno rhs) {
                return lhs.DiagOrder() - rhs.DiagOrder();
            }
        };

        // List.sort needs API level 24; below that level each group keeps its request order.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            annoList.sort(comparator);
            annoList2.sort(comparator);
        }

        List<String> diagCodeList2 = new ArrayList<>();
        for(DiagnosticsUnitAnno a : annoList) {
            diagCodeList2.add(a.DiagCode());
        }

        for(DiagnosticsUnitAnno a : annoList2) {
            diagCodeList2.add(a.DiagCode());
        }

        return diagCodeList2.toArray(new String[diagCodeList2.size()]);
    }

    /**
     * True when any known code in the list requires OTP; unknown codes are ignored, and a null
     * array gives false.
     */
    public boolean hasOtpRequiredProfile(String[] profiles){
        if(profiles == null || mManualAnnoMap == null) return false;

        DiagnosticsUnitAnno anno;
        for (int i = 0; i < profiles.length; i++) {
            anno = mManualAnnoMap.get(profiles[i]);
            if(anno != null && anno.OTPRequired() == true){
                return true;
            }
        }

        return false;
    }

    /**
     * Runs only normal units in checking mode; no local codes are requested.
     */
    public void checkDiagnosis(String requestProfiles){
        startDiagnosis(requestProfiles, null, true);
    }

    /**
     * Queues and announces the requested codes, resets the totals and counters, then launches the
     * first unit.
     */
    public void startDiagnosis(String requestProfiles, String requestLocalProfiles, boolean checkingdiag) {
        if ((requestProfiles == null || requestProfiles.length() < 1)
                && (requestLocalProfiles == null || requestLocalProfiles.length() < 1)) {
            Log.i(TAG, "StartDiagnosis ignored, no test item.");
            return;
        }

        // A local run still in progress rejects the whole request, including its normal codes.
        if (!mRequestedLocalProfileQueue.isEmpty()) {
            Log.i(TAG, "startDiagnosis ignored. Local Diagnosis is running.");
            return;
        }

        if (requestLocalProfiles != null && requestLocalProfiles.length() > 0) {
            // Empty entries are removed; for example, "A,,B," splits into A, "" and B, because
            // split drops trailing empties, and the removal leaves A and B.
            String[] diagCodes = requestLocalProfiles.split(",");
            List<String> diagCodeList = new ArrayList<>(Arrays.asList(diagCodes));
            diagCodeList.removeAll(Arrays.asList("", null));

            String[] sortedDiagCodes = sortDiagOrder(diagCodeList.toArray(new String[diagCodeList.size()]));

            for (String diagCode : sortedDiagCodes) {
                Log.i(TAG, "request_local_profile_queue added:" + diagCode);
                mRequestedLocalProfileQueue.add(diagCode);
            }

            // Sent directly through the binder, unlike the handler-posted notifications from
            // sendDiagData.
            mDiagnosticsService.sendNotification("DIAG_MANAGER",
                    new GDNotiBundle("DIAG_EXECUTION_ORDER")
                            .putList("MANUAL_LOCAL_ORDER", sortedDiagCodes));
        }

        if (!mRequestedProfileQueue.isEmpty()) {
            Log.i(TAG, "startDiagnosis ignored. Diagnosis is running.");
            return;
        }

        if (requestProfiles != null && requestProfiles.length() > 0) {
            String[] diagCodes = requestProfiles.split(",");
            List<String> diagCodeList = new ArrayList<>(Arrays.asList(diagCodes));
            diagCodeList.removeAll(Arrays.asList("", null));

            String[] sortedDiagCodes = sortDiagOrder(diagCodeList.toArray(new String[diagCodeList.size()]));

            for (String diagCode : sortedDiagCodes) {
                Log.i(TAG, "request_profile_queue added:" + diagCode);
                mRequestedProfileQueue.add(diagCode);
            }

            mDiagnosticsService.sendNotification("DIAG_MANAGER",
                    new GDNotiBundle("DIAG_EXECUTION_ORDER")
                            .putList("MANUAL_NORMAL_ORDER", sortedDiagCodes));
        }

        if (mRequestedProfileQueue.size() > 0 || mRequestedLocalProfileQueue.size() > 0) {
            // Set only when something was queued.
            DiagnosticsService.setWantKeep(true);
        }

        // Taken before the first poll, so a code listed twice counts twice.
        mAllResultCount = mRequestedProfileQueue.size();
        mAllLocalResultCount = mRequestedLocalProfileQueue.size();

        // Fresh counters, so results recorded before this point do not count toward the new
        // totals.
        mResultCounter = new ResultCounter("GdManualResultCounter");
        mLocalResultCounter = new ResultCounter("GdLocalManualResultCounter");

        // Cleared before the first launch; otherwise a pending cancel would empty the new queues
        // at once.
        mCancelRunDiag = false;

        startNextDiagnosis(checkingdiag, null, false, null);
    }

    /**
     * Does not stop the running unit; the queues are cleared at the next startNextDiagnosis call.
     */
    public void cancelDiagnosis(){
        mCancelRunDiag = true;
    }

    /**
     * Creates the global total counter on first use.
     */
    public static void setTotalResultCounter(String diagCode,Defines.ResultType result){
        if(GdGlobal.mTotalResultCounter == null){
            GdGlobal.mTotalResultCounter = new ResultCounter("TotalResultCounter");
        }

        if(GdGlobal.mTotalResultCounter != null){
            GdGlobal.mTotalResultCounter.setResult(diagCode,result);
        }
    }


    /**
     * Creates the global repair counter on first use; isAllRepairFinished reads this counter.
     */
    public static void setRepairResultCounter(String diagCode,Defines.ResultType result){
        if(GdGlobal.mRepairResultCounter == null){
            GdGlobal.mRepairResultCounter = new ResultCounter("RepairResultCounter");
        }

        if(GdGlobal.mRepairResultCounter != null){
            GdGlobal.mRepairResultCounter.setResult(diagCode,result);
        }
    }

    /**
     * For each annotated class, invokes onIsNotTestDisable(Context, DeviceInfoManager, GDBundle)
     * with a null receiver and collects one bundle holding the code and its result. Classes
     * without that declared method are left out. A failing call is logged and skipped. The list is
     * always sent, even when empty.
     */
    public void sendNotTestDisableResult(Context context,DeviceInfoManager dim,GDBundle bundle){
        Log.i(TAG,"sendNotTestDisableResult");
        mAllManualClasses = getAllClazz();
        List<GDBundle> notTestDisableList = new LinkedList<>();
        for(Class clazz : mAllManualClasses) {
            DiagnosticsUnitAnno anno = (DiagnosticsUnitAnno) clazz.getAnnotation(DiagnosticsUnitAnno.class);
            try {
                Method m = clazz.getDeclaredMethod("onIsNotTestDisable",Context.class,DeviceInfoManager.class,GDBundle.class);
                if(m != null) {
                    // With a null receiver only a static method can be invoked; an instance method
                    // throws here and the class is skipped.
                    boolean isNotTestDisable = (boolean) m.invoke(null,context,dim,bundle);

                    GDBundle notTestDisableResult = new GDBundle("NOT_TEST_DISABLE_RESULT_BUNDLE");
                    notTestDisableResult.putString("DIAG_CODE",anno.DiagCode());
                    notTestDisableResult.putBoolean("IS_NOT_TEST_DISABLE",isNotTestDisable);

                    notTestDisableList.add(notTestDisableResult);
                }
            } catch(NoSuchMethodException e){

            } catch(Exception e){
                e.printStackTrace();
                Log.i(TAG,"sendNotTestDisableResult exception");
            } catch(Error e){
                e.printStackTrace();
                Log.i(TAG,"sendNotTestDisableResult error");
            }
        }
        mDiagnosticsService.sendNotification("DIAG_MANAGER",
                new GDNotiBundle("NOT_TEST_DISABLE_RESULT")
                        .putBundleList("NOT_TEST_DISABLE_BUNDLE_LIST", notTestDisableList));
    }

    /**
     * Returns false until a constructor has stored the service binder.
     */
    public static boolean addHostNotificationListener(String diagCode, IHostNotificationListener listener){
        if(mDiagnosticsService != null){
            return mDiagnosticsService.addHostNotificationListener(diagCode,listener);
        }else{
            return false;
        }
    }

    public void setDeviceNumber(int num) {
    }
}
