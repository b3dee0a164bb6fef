/*
 * Base for diagnostic units whose concrete class carries DiagnosticsUnitAnno, which supplies the
 * diag code, device type, repair and local flags, and run timeout. start() runs startDiagnosis on
 * a background thread after the 2fix and used-repair block checks, turning exceptions and errors
 * into handleGdException. A second thread counts down the annotation's timeout and raises
 * handleGdException if no result exists by then. setResult records at most one result per diag
 * code and routes it into GdAutoManager counters by the local and repair flags. onCreate must
 * supply the context and setDiagnosticsService the binder before start and messaging use them.
 */
package com.samsung.android.app.mobiledoctor.common;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DiagnosticsService;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdAutoManager;
import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultCertHubBuilder;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.core.DeviceType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.GdResultTxtException;

import java.util.Arrays;
import java.util.HashSet;

@SuppressWarnings("SameParameterValue")
public abstract class MobileDoctorBase {
private final static String TAG = "GdBase";

    /**
     * Set by onCreate and cleared by onDestroy. start() and isExceptedTest read preferences
     * through it, so onCreate has to come first.
     */
    protected Context mContext;
    /**
     * Countdown shared by startTimeOutThread, which sets it, and the timeout thread, which
     * decrements it once per second. Zero means no countdown is running, and only then is a new
     * timeout thread created. A second start() during a countdown just refills the counter.
     */
    private volatile int mRunTimeoutSeconds = 0;
    /**
     * Stays null until setDiagnosticsService is called. While it is null,
     * setHostNotificationListener does nothing and sendDiagMessage logs and drops the message.
     */
    protected DiagnosticsService.LocalBinder mDiagnosticsService;
    private boolean mIsWirelessConnected;

    protected boolean isWirelessConnected() {return mIsWirelessConnected;}

    public abstract void Initialize(Context context, Handler handler);

    /**
     * Keyed on both the diag code and the local flag. It gates setResult and ends the timeout loop
     * early.
     */
    private boolean isResultSet() {return GdAutoManager.isResultSet(getDiagCode(), isLocalDiag());}

    /**
     * Synchronized, so for one instance the isResultSet check and the counter updates run as one
     * step. The first result wins, and later calls, such as a timeout firing after a real result,
     * return false.
     */
    public final synchronized boolean setResult(Defines.ResultType result, GdResultTxtBuilder resultBuilder) {
        if (isResultSet()) {
            Log.i(TAG, "Ignored to SetResult! result=" + result +  " for " + getDiagCode() + ", Already Result Set!!");
            return false;
        }

        // A local unit reaches the cert hub builder only when the RUN_STANDALONE_SERVICE
        // preference is exactly "true". Its result count is updated either way.
        if (isLocalDiag()) {
            if (GdPreferences.get(mContext, "RUN_STANDALONE_SERVICE", "false").contentEquals("true"))
                new GdResultCertHubBuilder().setResult(getDiagCode(), resultBuilder);

            GdAutoManager.setResultCount(getDiagCode(), result, isLocalDiag());
        } else {
            GdResultCertHubBuilder certBuilder = new GdResultCertHubBuilder();
            final String diagCode = getDiagCode();
            certBuilder.setResult(diagCode, resultBuilder);

            // The repair flag is set on resultBuilder after that builder was passed to the cert
            // hub builder. A null resultBuilder skips only the flag, and the counter calls still
            // run.
            if (isRepairDiag()) {
                if (resultBuilder != null)
                    resultBuilder.setRepairMode(true);

                GdAutoManager.setRepairResultCounter(diagCode, result);
            } else {
                GdAutoManager.setTotalResultCounter(diagCode, result);
            }
            GdAutoManager.setResultCount(diagCode, result, isLocalDiag());
        }
        return true;
    }

    @Override
    public String toString() {
        return "MobileDcotorBase DiagCode:" + getDiagCode();
    }

    /**
     * Reads the annotation on every call. With no annotation or an empty DiagCode, it returns
     * "XXX", so all such units share one result key.
     */
    public String getDiagCode() {
        DiagnosticsUnitAnno ann = this.getClass().getAnnotation(DiagnosticsUnitAnno.class);
        if (ann != null) {
            String diagCode = ann.DiagCode();
            if (diagCode != null && !diagCode.isEmpty())
                return diagCode;
        }
        Log.e(TAG, "Invalid DiagCode detected..");

        return "XXX";
    }

    /**
     * Defaults to SMARTPHONE when the class has no annotation.
     */
    protected DeviceType getProductType() {
        DiagnosticsUnitAnno ann = this.getClass().getAnnotation(DiagnosticsUnitAnno.class);
        if (ann != null)
            return ann.DeviceType();
        Log.e(TAG, "Invalid DeviceType detected..");

        return DeviceType.SMARTPHONE;
    }

    /**
     * Requires the annotation on the concrete class. Without it, this and isLocalDiag,
     * getDiagRunTimeoutSecond and getReceiverName throw NullPointerException.
     */
    protected boolean isRepairDiag() {
        return this.getClass().getAnnotation(DiagnosticsUnitAnno.class).Repair();
    }

    /**
     * Returns false when the annotation is absent, unlike isRepairDiag.
     */
    public final boolean isUsedRepairQualificationRequiredDiag () {
        DiagnosticsUnitAnno ann = this.getClass().getAnnotation(DiagnosticsUnitAnno.class);
        return ann != null && ann.UsedRepairQualificationRequired();
    }

    public final boolean isLocalDiag() {
        return this.getClass().getAnnotation(DiagnosticsUnitAnno.class).Local();
    }

    public final int getDiagRunTimeoutSecond() {
        return this.getClass().getAnnotation(DiagnosticsUnitAnno.class).DiagRunTimeoutSecond();
    }

    /**
     * Returns true first when the annotation's device type string differs, ignoring case, from the
     * PRODUCT_TYPE preference (default "SMARTPHONE"). Otherwise it returns true only when inDiag
     * is a whole entry of the comma-separated except list: with "AB,CD", the input "CD" matches,
     * but "C" and " CD" do not, since entries are not trimmed.
     */
    public boolean isExceptedTest(String inDiag) {
        DiagnosticsUnitAnno ann = this.getClass().getAnnotation(DiagnosticsUnitAnno.class);
        if (ann != null && !GdPreferences.get(mContext, "PRODUCT_TYPE", "SMARTPHONE").equalsIgnoreCase(ann.DeviceType().getStringValue())) {
            Log.i("MobileDoctorBase", "not matched PRODUCT_TYPE = " +  ann.DeviceType().getStringValue());
            Log.i("MobileDoctorBase", "not matched  PRODUCT_TYPE setting = " + GdPreferences.get(mContext, "PRODUCT_TYPE", "SMARTPHONE"));
            return true;
        }

        // Reads the static list once into a local variable, so the checks below all see the same
        // value. An empty list or an empty inDiag gives false.
        String list = DiagnosticsService.mExceptTestList;
        if (list != null) {
            if (list == null || list.length() == 0 || inDiag == null || inDiag.length() == 0) {
                return false;
            } else {
                if (new HashSet<>(Arrays.asList(list.split(","))).contains(inDiag)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void setWirelessConnected(boolean value) {
        this.mIsWirelessConnected = value;
    }

    public void onCreate(Context context, int flag) {
        this.mContext = context;
    }

    /**
     * Only the context is cleared. The binder and the wireless flag keep their values.
     */
    public void onDestroy(Context context, GDBundle bundle) {
        mContext = null;
    }

    public final void setDiagnosticsService(DiagnosticsService.LocalBinder service) {
        mDiagnosticsService = service;
    }

    public void restartDiagnosis(GDBundle bundle) {}
    public boolean onPreStart(GDBundle bundle) { return false; }
    public abstract void startDiagnosis(GDBundle bundle);
    public void stopDiagnosis(GDBundle bundle) {}
    /**
     * Subclasses turn a result and hint into their report. handleGdException reaches this with NA.
     */
    protected abstract void setGdResult(Defines.ResultType result, GDBundle bundle, int hint);
    /** Older family: the run manager's handler, which a unit gets in Initialize and SendResult posts to. */
    protected Handler mHandler;
    /** Older family: the run manager starts a unit here; a unit of that family overrides it. */
    public void StartDiagnosis() {}
    /** Older family: a unit hands its result text ("Name||result&&...") to the run manager. */
    protected void SendResult(String result) {}
    /**
     * Ignores the incoming bundle, which may be null, and reports NA with a new "GD_EX_BUNDLE"
     * bundle and hint 0. The 2fix, used-repair and timeout markers therefore matter only to
     * subclasses that override this.
     */
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA, new GDBundle("GD_EX_BUNDLE"), 0);
    }

    /**
     * Always returns true. The timeout thread starts even when the task thread returns early
     * because the unit is blocked, and that timeout thread stops once a result exists.
     */
    public boolean start() {
        Thread taskThread = new Thread(new Runnable() {
            // Walks the frames in order and keeps the first one whose text contains
            // "mobiledoctor". It also stores that frame in DiagnosticsService.mLastErroStackTrace,
            // which the fallback text never overwrites.
            private String getFirstGdStackTrace(Throwable nje) {
                // Collect first added stacktrace in our GD codes.
                for (StackTraceElement stackTrace : nje.getStackTrace()) {
                    if (stackTrace != null) {
                        String tmpTrace = stackTrace.toString();
                        if (tmpTrace.contains("mobiledoctor")) {
                            DiagnosticsService.mLastErroStackTrace = tmpTrace;
                            return tmpTrace;
                        }
                    }
                }
                return "No GD stacktrace";
            }

            // Blocks only when all three hold. The preference defaults to "false", so a missing
            // preference blocks, while "FALSE" in upper case does not.
            boolean isUsedRepairDiagUnitRunBlocked() {
                // if can not run blocked diagUnit as those condition, do not run.
                return (isUsedRepairRole() && isUsedRepairQualificationRequiredDiag() &&
                        GdPreferences.get(mContext, "IS_USED_REPAIR_QUALIFIED", "false").contentEquals("false"));
            }

            // Applies only when IS_2FIX_GLOBAL_ENABLED parses as true, ignoring case. Once
            // enabled, a unit is blocked unless the process type's default list names it. For
            // example, with PROC_TYPE "OQC" and IS_2FIX_GLOBAL_OQC_DEFAULT "AB,CD", code "CD"
            // runs. Matching is by substring, so "C" would run too.
            boolean is2FixDiagUnitRunBlocked() {
                // if can not run blocked diagUnit as those condition, do not run.
                if (Boolean.parseBoolean(GdPreferences.get(mContext, "IS_2FIX_GLOBAL_ENABLED", "false"))) {
                    if (Boolean.parseBoolean(GdPreferences.get(mContext, "IS_2FIX_GLOBAL_BLOCKED", "false"))) {
                        return true;
                    } else {
							 // In OQC mode, if diagUnit is 2fix required by default, 2fix block is released only for the diagUnit.
                        return ((GdPreferences.get(mContext, "PROC_TYPE", "").contains("OQC") &&
                                GdPreferences.get(mContext, "IS_2FIX_GLOBAL_OQC_DEFAULT", "").contains(getDiagCode())) ||
                                (GdPreferences.get(mContext, "PROC_TYPE", "").contains("IQC") &&
                                        GdPreferences.get(mContext, "IS_2FIX_GLOBAL_IQC_DEFAULT", "").contains(getDiagCode()))) ? false : true;
                    }
                }
                return false;
            }

            @Override
            public void run(){
                try {
                    Log.i(TAG, "UnitBase is running... diagCode=" + getDiagCode());
                    // Lowers only this worker thread's priority. The timeout thread keeps its
                    // default priority.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    // The 2fix check runs before the used-repair check, so a unit blocked by both
                    // reports only the 2fix bundle.
                    if (is2FixDiagUnitRunBlocked()) {
                        Log.i(TAG, "DiagUnit " + getDiagCode() + " was blocked 2fix.");
                        handleGdException(
                                new GDBundle("2FIX_BUNDLE")
                                        .putBoolean("DIAGUNIT_2FIX_BLOCKED", true));
                        return;
                    }

                    if (isUsedRepairDiagUnitRunBlocked()) {
                        Log.i(TAG, "DiagUnit " + getDiagCode() + " was blocked USED REPAIR.");
                        handleGdException(
                                new GDBundle("USED_REPAIR_BUNDLE")
                                        .putBoolean("DIAGUNIT_USED_REPAIR_BLOCKED", true));
                        return;
                    }
                startDiagnosis(new GDBundle("startDiagnosisBundle").putString("SELECTED_PARTS_LIST", GdGlobal.mSelectedPartsList));
                } catch (GdResultTxtException be) {
                    throw be;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "DiagCode has Exception in start thread. msg : " + e.getMessage() + " " + getFirstGdStackTrace(e));
                    handleGdException(null);
                } catch (Error er) {
                    er.printStackTrace();
                    Log.e(TAG, "DiagCode has Error in start thread. msg : " + er.getMessage() + " " + getFirstGdStackTrace(er));
                    handleGdException(null);
                }
            }
        });
        taskThread.start();

        startTimeOutThread();
        return true;
    }

    /**
     * The thread is created before the counter is refilled, because the zero test is what tells
     * whether a countdown is already running.
     */
    private void startTimeOutThread() {
        final String diagCode = getDiagCode();
        Thread runTimeoutThread = null;

        if (mRunTimeoutSeconds == 0) {
            runTimeoutThread = new Thread(new Runnable() {
                @Override
                public void run(){
                    try {
                        // Checks for a result once a second, so a finished unit ends the wait
                        // within about one second.
                        while (mRunTimeoutSeconds > 0 && !isResultSet()) {
                            Thread.sleep(1000);
                            mRunTimeoutSeconds -= 1;
                            // Logs every 30 seconds. A 90-second timeout logs at 60, 30 and 0.
                            if (mRunTimeoutSeconds%30 == 0)
                                Log.i(TAG, "DiagCode " + diagCode + " RunTimeout remain=" + mRunTimeoutSeconds);
                        }
                    } catch (Exception e){
                    }

                    try {
                        // A timeout of 0 skips the wait, so the unit is reported as timed out at
                        // once unless a result already exists. Each expiry appends "CODE," to
                        // GdGlobal.mTimeOutDiagUnit, for example "AB," and then "AB,CD,".
                        if (!isResultSet()) {
                            Log.i(TAG, "DiagCode " + diagCode + " RunTimeout expired. raised run_timeout_exception. diagCode=" + diagCode);
                            GdGlobal.mTimeOutDiagUnit += diagCode + ",";
                            handleGdException(
                                    new GDBundle("RUN_TIMEOUT_EXCEPTION")); // It will call set Result.
                        }
                    }catch (Exception e) {}

                    // Resetting the counter to zero lets the next startTimeOutThread create a
                    // fresh thread.
                    mRunTimeoutSeconds = 0;
                }
            });
        }

        // Assigned before start(), so the new thread sees the full count on its first loop test.
        mRunTimeoutSeconds = getDiagRunTimeoutSecond();
        if (runTimeoutThread != null)
            runTimeoutThread.start();
    }

    /**
     * Same source as getDiagCode, but it falls back to an empty string instead of "XXX".
     */
    protected String getReceiverName() {
        String diagCode = "";
        DiagnosticsUnitAnno ann = this.getClass().getAnnotation(DiagnosticsUnitAnno.class);
        diagCode = ann.DiagCode();
        if (diagCode != null && !diagCode.isEmpty()) {
            return diagCode;
        }
        return "";
    }

    protected void setHostNotificationListener(IHostNotificationListener listener) {
        if (mDiagnosticsService != null) {
            mDiagnosticsService.addHostNotificationListener(getReceiverName(), listener);
        }
    }

    protected void sendDiagMessage(GDNotiBundle bundle) {
        sendDiagMessage(getReceiverName(), bundle, 0);
    }

    protected void sendDiagMessage(String receiver, GDNotiBundle bundle) {
        sendDiagMessage(receiver, bundle, 0);
    }

    /**
     * Both public overloads pass hint 0. A null bundle or a missing binder is logged and the
     * message is dropped.
     */
    private void sendDiagMessage(String receiver, GDNotiBundle bundle, int hint) {
        if (bundle != null) {
            bundle.setHint(hint);

            if (mDiagnosticsService != null) {
                mDiagnosticsService.sendNotification(receiver, bundle);
            } else {
                Log.e(TAG, "mDiagnosticsService is null. Ignored.");
            }
        } else {
            Log.e(TAG, "GdNotiBundle is null. Ignored.");
        }
    }

    protected boolean isUsedRepairRole() {
       return Common.isUsedRepairRole(mContext);
   }
}
