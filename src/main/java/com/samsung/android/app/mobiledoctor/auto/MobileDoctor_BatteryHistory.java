/*
 * Collects fall and log history for diagnosis code BNA. startDiagnosis parses /data/system/ff_data
 * into a delimited string, copies a log file to external storage as bsoh.log, reads the fall list
 * from MainReportDatabaseManager, and sends both strings to the host in a TEST_RESULT message.
 * startDiagnosis does not set a result itself. The result comes later: PASS or NS when the host
 * sends SEND_EVENT, depending on isSupportBsoh, or NA when handleGdException runs.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.control.GdBatteryManager;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

@DiagnosticsUnitAnno(DiagCode = "BNA",
        DiagType = DiagType.AUTO, Local = true)

public class MobileDoctor_BatteryHistory extends MobileDoctorBase {
    private final String TAG = getClass().getSimpleName();
    /**
     * Replaced by the builder from MainReportDatabaseManager.getFallList() in startDiagnosis
     * before it is sent.
     */
    StringBuilder FallList = new StringBuilder();
    GdBatteryManager mBatteryManager = null;

    @Override
    public void Initialize(Context context, Handler uiHandler) {
        mBatteryManager = new GdBatteryManager();
        // Without this listener the SEND_EVENT message would never reach the unit, and no PASS or
        // NS result would be set.
        setHostNotificationListener(mHostNotificationListener);
    }

    private final IHostNotificationListener mHostNotificationListener
            = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage hostNoti) {
            if (hostNoti == null) {
                return;
            }
            // Messages whose what is anything other than SEND_EVENT are ignored.
            if (hostNoti.getWhat().contentEquals("SEND_EVENT")) {
                Log.i(TAG, "onHostMessageReceived : SEND_EVENT");
                if (mBatteryManager.isSupportBsoh()) {
                    setGdResult(Defines.ResultType.PASS);
                } else {
                    setGdResult(Defines.ResultType.NS);
                }
            }
        }
    };

    @Override
    public void startDiagnosis(GDBundle testBundle) {
        Log.i(TAG, "StartDiagnosis");
        String Fall_log = "";
        File file = new File("/data/system/ff_data");

        if (file.exists()) {
            Log.i(TAG, "file.exists() ");
            try (DataInputStream in = new DataInputStream(new FileInputStream("/data/system/ff_data"));
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String LogDate, type, height;
                    if (!"".equals(line.trim())) {
                        // Tokens are split on spaces: timestamp, height, then type. For example, a
                        // first token "aaaa/bb/cc/dd:ee:ff.ggg" loses its separators to become
                        // "aaaabbccddeeff.ggg", and the substring below keeps "aaaabbccddeeff".
                        StringTokenizer st = new StringTokenizer(line, " ");
                        if (st.hasMoreTokens()) {
                            LogDate = st.nextToken().replace("/", "").replace(":", "");
                            //  fall log reader는 필요한 date만 필요하기 때문에 length 제한함
                            LogDate = LogDate.substring(0, 14);
                            LogDate = LogDate.trim();
                            Log.i(TAG, "LogDate: " + LogDate);
                            height = st.nextToken();
                            Log.i(TAG, "Height: " + height);
                        } else {
                            break;
                        }
                        if (st.hasMoreTokens()) {
                            type = st.nextToken();
                            Log.i(TAG, "Type: " + type);
                            // Each entry is appended as date|height|type followed by &&, so a
                            // non-empty result always ends with &&.
                            Fall_log += LogDate + "|" + height + "|" + type + "&&";
                        } else {
                            Log.i(TAG, "old fall log type.");
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                Log.i(TAG, "log_file OPEN FAIL() ", e);
            }
        } else {
            Log.i(TAG, "log_file not exist ");
        }
        // In case of not existing /data/system/ff_data or 'no permission'issue.
        if ("".equals(Fall_log)) {
            Fall_log = "null";
        }

        String GLLogPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/log";
        // mkdir creates only the last path level and its result is not checked, so a failed create
        // shows up later as a copy exception that copyDirectory logs.
        tryCreateDir(GLLogPath);
        // The source is a single file path, so copyDirectory takes its file-copy branch unless
        // that path is a directory.
        copyDirectory(new File("/data/data/com.samsung.sait.sohservice/data/logs.tsv"), new File(GLLogPath+"/bsoh.log"));

        FallList = MainReportDatabaseManager.getFallList();
        Log.i(TAG, "FallList : " + FallList);
        Log.i(TAG, "Fall_log : " + Fall_log);

        sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                .putString("LOG_LIST", Fall_log)
                .putString("FALL_LIST", FallList.toString()));
    }

    private void tryCreateDir(String path) {
        try {
            File targetDir = new File(path);
            if (!targetDir.exists()) {
                targetDir.mkdir();
            }
        }  catch (Exception e) {
            Log.e(TAG, "tryCreateDir() Exception : " + e.getMessage());
        }
    }
    /**
     * Copies a file, or a directory tree recursively, creating missing target directories with
     * mkdir. Files are streamed in 1024-byte chunks, and any exception is logged and ends that
     * copy, which can leave a partial target. An empty or unlistable directory returns right after
     * its target directory is made.
     */
    private void copyDirectory(File sourceLocation, File targetLocation) {
        String[] children;
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }
            children = sourceLocation.list();
            if (children == null || children.length <= 0) {
                return;
            }
            for (String child : children) {
                copyDirectory(new File(sourceLocation, child), new File(targetLocation, child));
            }
        } else {
            try (FileInputStream in = new FileInputStream(sourceLocation);
                 FileOutputStream out = new FileOutputStream(targetLocation)) {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, and the > 0 test ends the loop there.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } catch (Exception e) {
                Log.e(TAG, "copyDirectory() Exception : " + e.getMessage());
            }
        }
    }
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Drops data and duration and reports only the result type.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType,
                               GDBundle data, int duration) {
        setGdResult(resultType);
    }

    /**
     * Builds the result text with fixed "ZL" and "Test1" fields plus the result string for the
     * type.
     */
    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt gdResultTxt = new GdResultTxt("ZL", "Test1",
                Utils.getResultString(resultType));

        setResult(resultType, new GdResultTxtBuilder(mContext,
                Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt));
    }
}
