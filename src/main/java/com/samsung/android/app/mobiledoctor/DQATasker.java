/*
 * Collects DQA report data in the background through MainReportDatabaseManager and later deletes
 * it together with several device log files. doInBackground runs once per instance. Below API 31
 * it reads the data for every model not in a fixed list; from API 31 it reads only when a system
 * property reports support and the process-type preference is not OQC. It sets mIsDone at the end
 * of every path. Another thread calls waitForReady to poll until both this task and the manager
 * are done, and deleteDQA clears the stored data and the files.
 */
package com.samsung.android.app.mobiledoctor;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;

public class DQATasker extends AsyncTask<Context, Void, Void> {

    private final String TAG = "DQATasker";
    /**
     * volatile because these are written on the background thread and read from the thread calling
     * waitForReady.
     */
    private volatile boolean mIsDone = false;
    private volatile boolean mIsExecuted = false;

    /**
     * Stays null when the model or device is excluded, and waitForReady and deleteDQA then have
     * nothing to do with it.
     */
    private volatile MainReportDatabaseManager mDbManager = null;

    public DQATasker() {
    }

    public boolean IsExecuted() {
        return mIsExecuted;
    }

    public void waitForReady() {
        // If called before doInBackground has created the manager, this returns at once without
        // waiting.
        if (mDbManager == null) {
            Log.i(TAG, "No need to wait");
            return;
        }

        // 600 checks with 100 ms sleeps give a limit of about 60 seconds; on timeout the method
        // returns with no signal to the caller.
        int limit = 600;
        while (limit > 0) {
            if (mIsDone == true && mDbManager.isDone() == true) {
                Log.i(TAG, "The DQA data was ready. count =" + limit);
                break;
            }

            try {
                Log.i(TAG, "Wait until the DQA data is ready. count =" + limit);
                // The counter drops before the sleep, so an interrupted sleep still uses up one
                // check.
                limit--;
                Thread.sleep(100);
            } catch (Exception e) {
                Log.e(TAG, "waitForReady() Exception - " + e.getMessage());
            }
        }
    }

    @Override
    protected Void doInBackground(Context... context) {
        // Guard keeps the work to a single run per instance.
        if (mIsExecuted) {
            Log.i(TAG, "DqaTasker already executed");
            return null;
        }

        mIsExecuted = true;

        Log.i(TAG, "DqaTasker is executing...");
        if (Build.VERSION.SDK_INT < 31) {
            // these models are skipped
            if (Build.MODEL.contains("A520") || Build.MODEL.contains("A720") )
            {
            }
            else if (Build.MODEL.contains("A320")) {

            }
            else if (Build.MODEL.contains("SCV32")) {
                
            }
            else if (Build.MODEL.contains("SC-04J")) {
                
            }

            else if (Build.MODEL.contains("T29")) {
                
            }
            else
            {
                // Every model not matched above reads the data using the first context argument; a
                // failure is printed and mIsDone is still set.
                try {
                    mDbManager = new MainReportDatabaseManager(context[0]);
                    mDbManager.getDataDQA();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (Build.VERSION.SDK_INT > 30) {
            try {
                // The getprop output must contain "true"; any other output leaves mDbManager null.
                String supportDQA = Utils.shellCommand("getprop sys.hqm.support");
                Log.i(TAG, "supportDQA:" + supportDQA);
                if (supportDQA.contains("true")) {
                    // PROC_TYPE reads as "IQC" when unset; any value containing "OQC" skips
                    // reading.
                    if (!GdPreferences.get(context[0], "PROC_TYPE", "IQC").contains("OQC")) {
                        mDbManager = new MainReportDatabaseManager(context[0]);
                        mDbManager.getDataDQA();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Set on every path, including excluded models and caught exceptions, so waitForReady then
        // depends only on the manager's isDone.
        mIsDone = true;
        return null;
    }

    public void deleteDQA() {
        Log.i(TAG, "BroadcastReceiver : ACTION_DEL_DQA");
        // Only a manager created in doInBackground can clear data; the files below are removed
        // either way.
        if (mDbManager != null) {
            mDbManager.deleteDataDQA();
        }

        // Each file is deleted only if it exists and the result is logged; a failure does not stop
        // the later deletions.
        File eRRFile = new File("/data/system/users/service/data/eRR.p");
        if (eRRFile.exists()) {
            if (eRRFile.delete())
                Log.i(TAG, "eRR del : success");
            else
                Log.i(TAG, "eRR del : fail");
        }
        File RRFile = new File("/data/system/users/service/data/RR.p");
        if (RRFile.exists()) {
            if (RRFile.delete())
                Log.i(TAG, "RR del : success");
            else
                Log.i(TAG, "RR del : fail");
        }

        File RCFile = new File("/data/system/users/service/data/RC.p");
        if (RCFile.exists()) {
            if (RCFile.delete())
                Log.i(TAG, "RC del : success");
            else
                Log.i(TAG, "RC del : fail");
        }
        File CallFile = new File("/data/log/CallDropInfoLog.txt");
        if (CallFile.exists()) {
            if (CallFile.delete())
                Log.i(TAG, "Call del : success");
            else
                Log.i(TAG, "Call del : fail");
        }
        // The "log" directory under external storage is removed with all its contents.
        String _BClogFile = Environment.getExternalStorageDirectory().getPath() + "/log";
        File _BCFile = new File(_BClogFile);
        if (_BCFile.exists()) {
            if (removeDIR(_BClogFile))
                Log.i(TAG, "_BC_ : success");
            else
                Log.i(TAG, "_BC_ : fail");
        }
        File hqm_emlogcntFile = new File("/data/system/hqm_emlogcnt");
        if (hqm_emlogcntFile.exists()) {
            if (hqm_emlogcntFile.delete())
                Log.i(TAG, "hqm_emlogcnt del : success");
            else
                Log.i(TAG, "hqm_emlogcnt del : fail");
        }
        File wetDetectFile = new File("/data/log/wet_detect.log");
        if (wetDetectFile.exists()) {
            if (wetDetectFile.delete())
                Log.i(TAG, "wet_Detect del : success");
            else
                Log.i(TAG, "wet_Detect del : fail");
        }
    }

    /**
     * Deletes depth first and returns true only if every entry and the path itself are gone; when
     * listFiles returns null, only the path itself is deleted.
     */
    private boolean removeDIR(String path) {
        File[] file = (new File(path)).listFiles();
        boolean result = true;
        try {
            if (file != null && file.length > 0) {
                for (int i = 0; i < file.length; i++) {
                    if (file[i].isFile()) {
                        if (!file[i].delete())
                            result = false;
                    } else {
                        // A failed subdirectory marks the result false, but the loop goes on with
                        // the rest.
                        if (!removeDIR(file[i].getPath()))
                            result = false;
                    }
                    file[i].delete();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "DIR REMOVE Exception - " + e.getMessage());
            Log.i(TAG, "DIR REMOVE FAIL!!");
            return false;
        }

        // The delete runs before the && check, so the path is still tried when a child failed;
        // e.g. one undeletable file makes result false and the non-empty directory's delete fails
        // too.
        return (new File(path)).delete() && result;
    }
}
