/*
 * Repair activity that, on models matched by isS8N8Models, sets or clears a flag file at
 * /efs/biometrics/meta/es and empties biometric folders under /data/vendor/biometrics. showScreen
 * shows a non-cancelable confirmation popup with a start button, plus a delete button that is
 * visible only when es already reads "1". Start writes "1" and delete writes "0". Both then clear
 * the info, meta and type folders and open a reboot dialog; its Yes broadcasts a reboot and
 * reports pass. Results go out through sendDiagResult as "FingerPrintCalS8N8||" plus a result
 * word, with mTotalResult holding the word on the non-button paths.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

@DiagnosticsUnitAnno(DiagCode = "DAL", DiagType = DiagType.MANUAL, OTPRequired = false, Repair = true)
public class MobileDoctor_Manual_S8N8FingerPrintChange extends MobileDoctorBaseActivity {

    private static final String TAG = MobileDoctor_Manual_S8N8FingerPrintChange.class.getSimpleName();
    /**
     * Holds the result word last built for sendDiagResult; it starts as "na" and is set to "pass"
     * only in the reboot dialog.
     */
    private String mTotalResult = "na";
    private Context mContext;
    /**
     * The confirmation popup currently shown, kept so removeCheckWifiPopup can dismiss it and
     * clear the reference.
     */
    private AlertDialog mAliveAlertDialog = null;
    AlertDialog mAlertDialog = null;
    Button button_start, button_delete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) return;

        mContext = this;
        // An excepted diag code and a non-matching model both send the same "na" string and
        // finish; only a matching model shows the screen.
        if (isExceptedTest(getDiagCode())) {
            mTotalResult = "na";
            Log.i(TAG, "[total count] na");
            String bundle_data = "FingerPrintCalS8N8" + "||" + mTotalResult;
            this.finish();
            Log.i(TAG, "data " + bundle_data);
            sendDiagResult(bundle_data);
        } else if (isS8N8Models()) {
            showScreen();
        } else {
            mTotalResult = "na";
            Log.i(TAG, "[total count] ns");
            String bundle_data = "FingerPrintCalS8N8" + "||" + mTotalResult;
            this.finish();
            Log.i(TAG, "data " + bundle_data);
            sendDiagResult(bundle_data);
        }
    }

    public boolean isS8N8Models() {

        // A plain substring check on Build.MODEL, so any model string that contains one of these
        // fragments counts as a match.
        return Build.MODEL.contains("G95") || Build.MODEL.contains("SCV36") || Build.MODEL.contains("SCV35")
                || Build.MODEL.contains("N95") || Build.MODEL.contains("SC-01K")
                || Build.MODEL.contains("SCV37") || Build.MODEL.contains("G892")
                || Build.MODEL.contains("SC-03J") || Build.MODEL.contains("SC-02J");
    }

    public void mOnClick(View v) {

        // Each button sends its own result string through sendDiagResult.
        // Every path, including the default one, finishes the activity.
        switch (v.getId()) {
            case R.id.btn_pass:
                String bundle_pass_data = "FingerPrintCalS8N8" + "||" + "pass";
                sendDiagResult(bundle_pass_data);
                Log.i(TAG, "[total count] pass");
                break;

            case R.id.btn_fail:
                String bundle_fail_data = "FingerPrintCalS8N8" + "||" + "fail";
                sendDiagResult(bundle_fail_data);
                Log.i(TAG, "[total count] fail");
                break;

            case R.id.btn_skip:
                String bundle_skip_data = "FingerPrintCalS8N8" + "||" + "skip";
                sendDiagResult(bundle_skip_data);
                Log.i(TAG, "[total count] Skip");
                break;
            default:

                super.mOnClick(v);

        }
        finish();
    }

    /**
     * Overwrites /efs/FactoryApp/svc_cal_nv with a fixed string and reads it back only for
     * logging. It returns false if the write or anything before the return throws.
     */
    private boolean startWriteWaterFlag() {

        String sttInfo = "/efs/FactoryApp/";
        File egisSensorDir = new File(sttInfo);
        try {
            BufferedWriter bufWriter = new BufferedWriter(
                    new FileWriter("/efs/FactoryApp/svc_cal_nv",
                            false));
            bufWriter.write("PPFFFFPPPFF");
            bufWriter.flush();
            bufWriter.close();
            String temp = water_Read();
            Log.i(TAG, "temp = " + temp);

        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Removes every file under file_path, going into subdirectories, but never deletes the
     * directories themselves. It returns false if the path does not exist.
     */
    private boolean deletedPath1(String file_path) {
        try {
            File f = new File(file_path);
            if (f.exists()) {
                // listFiles gives null when the path is not a directory or cannot be read; the
                // loop then throws, and the catch turns that into false.
                File[] c = f.listFiles();
                for (File f2 : c) {
                    if (f2.isDirectory()) {
                        deletedPath1(f2.getAbsolutePath());
                    } else {
                        f2.delete();
                    }
                }

                // The log text always names the info path, even during recursive calls on
                // subdirectories.
                Log.i(TAG, "deletedPath1 /data/vendor/biometrics/info success");

            } else {
                Log.i(TAG, "deletedPath1 /data/vendor/biometrics/info fail");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Deletes only the direct entries of the meta folder. File.delete returns false for a
     * non-empty subdirectory, and that result is ignored.
     */
    private boolean deletedPath2() {
        try {
            File f = new File("/data/vendor/biometrics/meta");
            if (f.exists()) {
                File[] files = f.listFiles();

                for (File f2 : files) {
                    f2.delete();
                }

                Log.i(TAG, "deletedPath2 /data/vendor/biometrics/meta success");
            } else {
                Log.i(TAG, "deletedPath2 /data/vendor/biometrics/meta fail");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Same as deletedPath2 but for the type folder: it deletes direct entries only and ignores
     * failed deletes.
     */
    private boolean deletedPath3() {
        try {
            File f = new File("/data/vendor/biometrics/type");
            if (f.exists()) {
                File[] files = f.listFiles();

                for (File f2 : files) {
                    f2.delete();
                }

                Log.i(TAG, "deletedPath3 /data/vendor/biometrics/type success");
            } else {
                Log.i(TAG, "deletedPath3 /data/vendor/biometrics/type fail");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    /**
     * Inflates the flag screen and wires its buttons; it is called only from onCreate on matching
     * models.
     */
    public void showScreen() {
        setContentView(R.layout.dreamgreat_fingerflag);

        button_start = (Button) findViewById(R.id.btn_start);
        button_delete = (Button) findViewById(R.id.btn_delete);

        setTitleDescriptionText(getResources().getString(R.string.IDS_COMM_SUB_DREAM_GREAT),
                "Please press button to write flag for S8, N8");
        // Read before the listeners are set. "1" enables the delete button; an empty file, any
        // other value, or "No" from a failed read hides it.
        String FLAG = es_Read();
        showCheckPopup();
        button_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Runs synchronously on the UI thread; the button text changes after it returns,
                // whatever startWriteFlag returned.
                startWriteFlag();
                button_start.setText("writing...");
                Log.i(TAG, "start -  startWriteFlag");
            }
        });
        if (FLAG.contentEquals("1")) {
            button_delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    deleteFlag();
                    button_delete.setText("deleting...");
                    Log.i(TAG, "start -  startresetFlag");
                }
            });
        } else {
            // INVISIBLE hides the button but keeps its place in the layout.
            button_delete.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Any earlier popup is dismissed first, so mAliveAlertDialog refers to at most one dialog.
     */
    private void showCheckPopup() {
        removeCheckWifiPopup();
        Log.i(TAG, "show checkWifiPopup");

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);

        // Non-cancelable, so the user must choose. Confirm only closes the popup and leaves the
        // screen up; not-confirmed reports "na" and finishes.
        alertBuilder.setTitle(R.string.IDS_REPAIR_CHANGE_FINGERSENSOR_WARNING)
                .setMessage(R.string.IDS_REPAIR_CHANGE_FINGERSENSOR_CONFIRM)
                .setPositiveButton(R.string.IDS_REPAIR_CHANGE_FINGERSENSOR_CONFIRMED,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeCheckWifiPopup();

                            }
                        })
                .setNegativeButton(R.string.IDS_REPAIR_CHANGE_FINGERSENSOR_NOTCONFIRMED,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                Log.i(TAG, "User pressed terminate button.");
                                mTotalResult = "na";
                                Log.i(TAG, "[total count] ns");
                                String bundle_pass_data = "FingerPrintCalS8N8" + "||" + mTotalResult;
                                finish();
                                Log.i(TAG, "data " + bundle_pass_data);
                                sendDiagResult(bundle_pass_data);
                            }
                        }).setCancelable(false);

        mAliveAlertDialog = alertBuilder.create();

        if (mAliveAlertDialog != null) mAliveAlertDialog.show();

    }

    private void removeCheckWifiPopup() {
        Log.i(TAG, "remove checkWifiPopup");
        if (mAliveAlertDialog != null) {
            mAliveAlertDialog.dismiss();
            mAliveAlertDialog = null;
        }
    }

    /**
     * Asks for a reboot after a flag write. It is reached only when writing es did not throw,
     * whatever the folder deletions returned.
     */
    private void rebootDialog() {
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Reboot to write flag success").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Log.i(TAG, "Start Reboot");
                        Log.i(TAG, "BroadcastReceiver : ACTION_REBOOT");
                        Intent mRebootIntent = new Intent();
                        // The pass result is sent right after the reboot broadcast; this path
                        // never calls finish itself.
                        mRebootIntent.setAction("android.intent.action.REBOOT");
                        mRebootIntent.putExtra("nowait", 1);
                        mRebootIntent.putExtra("interval", 1);
                        mRebootIntent.putExtra("window", 0);
                        sendBroadcast(mRebootIntent);
                        mTotalResult = "pass";
                        Log.i(TAG, "[total count] pass");
                        String bundle_pass_data = "FingerPrintCalS8N8" + "||" + mTotalResult;
                        Log.i(TAG, "data " + bundle_pass_data);
                        sendDiagResult(bundle_pass_data);

                    }
                });

        // Skips showing the dialog when the activity is already finishing.
        if (!this.isFinishing()) {
            AlertDialog alert = builder.create();
            alert.setTitle("Reboot");
            alert.show();

        }
    }

    /**
     * Creates /efs/biometrics/meta if it is missing, writes "1" to its es file and reads it back
     * for the log. It then clears the three biometric folders and shows the reboot dialog.
     */
    private boolean startWriteFlag() {

        String sttInfo = "/efs/biometrics/meta";
        File egisSensorDir = new File(sttInfo);
        if (!egisSensorDir.exists()) {
            egisSensorDir.mkdirs();
        }

        try {
            BufferedWriter bufWriter = new BufferedWriter(new FileWriter(egisSensorDir + "/es", false));
            bufWriter.write("1");
            bufWriter.flush();
            bufWriter.close();
            String temp = es_Read();
            Log.i(TAG, "temp = " + temp);
            // The boolean results of the three deletions are ignored, so a missing folder does not
            // stop the reboot prompt.
            deletedPath1("/data/vendor/biometrics/info");
            deletedPath2();
            deletedPath3();
            rebootDialog();

        } catch (Exception e) {

            // A failed write reports "na" and finishes instead of showing the reboot dialog.
            e.printStackTrace();
            mTotalResult = "na";
            Log.i(TAG, "[total count] na");
            String bundle_pass_data = "FingerPrintCalS8N8" + "||" + mTotalResult;
            finish();
            Log.i(TAG, "data " + bundle_pass_data);
            sendDiagResult(bundle_pass_data);

            return false;
        }

        return true;
    }

    /**
     * Mirror of startWriteFlag that writes "0". It returns false without sending any result when
     * the meta directory is missing, because it does not create it.
     */
    private boolean deleteFlag() {

        String sttInfo = "/efs/biometrics/meta";
        File egisSensorDir = new File(sttInfo);
        if (!egisSensorDir.exists()) {
            Log.i(TAG, "No egisSensorDir");
            return false;
        }

        try {
            BufferedWriter bufWriter = new BufferedWriter(new FileWriter(egisSensorDir + "/es", false));
            bufWriter.write("0");
            bufWriter.flush();
            bufWriter.close();
            String temp = es_Read();
            Log.i(TAG, "deleteFlag = " + temp);
            deletedPath1("/data/vendor/biometrics/info");
            deletedPath2();
            deletedPath3();
            rebootDialog();

        } catch (Exception e) {

            e.printStackTrace();
            mTotalResult = "na";
            Log.i(TAG, "[total count] na");
            String bundle_pass_data = "FingerPrintCalS8N8" + "||" + mTotalResult;
            finish();
            Log.i(TAG, "data " + bundle_pass_data);
            sendDiagResult(bundle_pass_data);

            return false;
        }
        return true;
    }
    /**
     * Returns the trimmed first line of the es file, or "" for an empty file. Any exception, such
     * as a missing file, gives "No".
     */
    public String es_Read() {
        String sttInfo = "";
        String line = "";
        try {
            BufferedReader bufReader = new BufferedReader(new FileReader(
                    "/efs/biometrics/meta/es"));
            line = bufReader.readLine();
            if (line == null) {
                line = "";
            }
            line = line.trim();
            sttInfo = line;
            Log.i(TAG, "es_Read : " + sttInfo);
            bufReader.close();
            return sttInfo;
        } catch (Exception e) {
            Log.i(TAG, "READ_ES FAIL");
            return "No";

        }

    }
    /**
     * Same read pattern as es_Read but for svc_cal_nv; "No" on any exception, and it logs the same
     * failure text.
     */
    public String water_Read() {
        String sttInfo = "";
        String line = "";
        try {
            BufferedReader bufReader = new BufferedReader(new FileReader(
                    "/efs/FactoryApp/svc_cal_nv"));
            line = bufReader.readLine();
            if (line == null) {
                line = "";
            }
            line = line.trim();
            sttInfo = line;
            Log.i(TAG, "water_Read : " + sttInfo);
            bufReader.close();
            return sttInfo;
        } catch (Exception e) {
            Log.i(TAG, "READ_ES FAIL");
            return "No";

        }

    }

    /**
     * Builds a result record under "DA" / "FingerPrintCalS8N8" with a single value "dummy" = 0,
     * and passes it to setResult with the diag code and an empty string.
     */
    private void setGdResult(ResultType result) {

        Log.i(TAG, "setGdResult" + result);
        GdResultTxt resultTxt = new GdResultTxt("DA", "FingerPrintCalS8N8", Utils.getResultString(result));
        resultTxt.addValue("dummy", 0);

        setResult(result, new GdResultTxtBuilder(getApplicationContext(), Utils.getResultString(result),
                getDiagCode(),
                "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle throwableGdBundle) {

    }

    /**
     * Ignores the bundle and diagCodeRef and records only the result type.
     */
    protected void setGdResult(ResultType resultType, GDBundle aGdBundle,
                               int diagCodeRef) {
        setGdResult(resultType);

    }

}
