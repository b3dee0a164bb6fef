/*
 * Runs the touch-screen calibration step under diag code AI5, driving a GdTspCalManager through a
 * chain of non-cancelable dialogs and reporting the calibration count and site. onCreate reports
 * NS when the repair counter already holds a DA2 result; otherwise it creates the manager and
 * calls initializeForCal. That method shows a folder-open guide or the calibration guide, or
 * reports NS. Each dialog's Yes button either re-shows a dialog or reaches startCal, which starts
 * the manager. The manager calls back through mTspCalListener with retries or a final result, and
 * sendDiagnosticResult reports and finishes.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.GdTspCalManager;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "AI5", DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_TspCalibration extends MobileDoctorBaseActivity {

    private final String TAG = this.getClass().getSimpleName();

    private GdTspCalManager mTspCalManager;
    /**
     * mRetryCount and mMaxTryCount are filled only by retry callbacks; a count of 0 keeps the
     * retry prefix out of the dialog text.
     */
    private int mRetryCount;
    private int mMaxTryCount;
    /**
     * Set to this activity in onCreate after the skip check; the dialogs and display checks read
     * it, so they must not run before that point.
     */
    private Context mContext;
    /**
     * Always true, so each isTspCalNeeded call here also requests the miscalibration check.
     */
    private final boolean mIsNeedToCheckMisCal = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) {
            return;
        }

        Log.i(TAG, "onCreate()");

        if (isSkipTspCal()) {
            Log.i(TAG, "onCreate() - NS");
            sendDiagnosticResult(ResultType.NS);
            return;
        }

        mContext = this;
        mRetryCount = 0;
        mTspCalManager = new GdTspCalManager(this, mTspCalListener);

        initializeForCal();
    }

    private boolean isSkipTspCal() {
        // Any DA2 state other than NOT_FINISHED counts as ready. The NS path then runs while
        // mTspCalManager is still null, and sendDiagnosticResult covers that with placeholder
        // values.
        if (GdGlobal.mRepairResultCounter.getResult("DA2") != ResultType.NOT_FINISHED) {
            Log.i(TAG, "isSkipTspCal() - Repair TSP cal is ready so this cal skipped.");
            return true;
        }

        return false;
    }

    private final GdTspCalManager.OnTspCalListener mTspCalListener = new GdTspCalManager.OnTspCalListener() {

        @Override
        public void onTspCalResultCompleted(ResultType result) {
            sendDiagnosticResult(result);
        }

        @Override
        public void onTspCalRetryProgressed(int curCount, int maxCount) {
            mRetryCount = curCount;
            mMaxTryCount = maxCount;
            Dialog(true, mTspCalManager.isMainDisplay(MobileDoctor_Manual_TspCalibration.this));
        }
    };

    private void initializeForCal() {
        // Off the main display the user first sees the folder-open guide. On it, a needed
        // calibration shows the calibration guide with the result popup turned off, and an
        // unneeded one ends with NS.
        if (!mTspCalManager.isMainDisplay(mContext)) {
            Log.i(TAG, "initializeForCal() Not Main Display");
            Dialog(false, false);
        } else if (mTspCalManager.isTspCalNeeded(mIsNeedToCheckMisCal)) {
            Log.i(TAG, "initializeForCal() TspCalNeeded");
            setResultPopupStyle(Defines.ResultPopupStyle.NONE);
            Dialog(true, mTspCalManager.isMainDisplay(mContext));
        } else {
            Log.i(TAG, "initializeForCal() Does not need TSP cal - NS");

            sendDiagnosticResult(ResultType.NS);
        }
    }

    /**
     * isMaindisp receives the dialog's isCalDialog flag. False means the folder-open guide was
     * confirmed, so the calibration guide is shown next, and only confirming that guide starts the
     * manager.
     */
    private void startCal(boolean isMaindisp) {
        if (!isMaindisp) {
            Dialog(true, true);
        } else {
            Log.i(TAG, "Start Calibration for Main Display TSP ");
            mTspCalManager.startTspCal();
        }
    }

    /**
     * isCheckedNeeded true means the need for calibration is already known, so Yes skips the
     * re-check. isCalDialog picks the calibration guide over the folder-open guide and is passed
     * on to startCal.
     */
    private void Dialog(final boolean isCheckedNeeded, final boolean isCalDialog) {
        setContentView(R.layout.tsp_cal_bg);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        String message = "";
        Log.i(TAG, "Dialog mRetryCount : " + mRetryCount);
        if (mRetryCount != 0) {
            message += "Retry(" + mRetryCount + "/" + mMaxTryCount + ")\r\n";
            Log.i(TAG, "Dialog message : " + message);
        }
        message += isCalDialog ? getString(R.string.IDS_INPUT_SUB_TSP_CAL_GUIDE)
                : getString(R.string.IDS_FAULTY_SUB_FOLDER_OPERATION_OPEN_GUIDE);
        Log.i(TAG, "Dialog message : " + message);
        alertDialog.setMessage(message).setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i(TAG, "Dialog() onClick");
                        // Yes re-checks the display each time; while still off the main display,
                        // it re-shows the folder-open guide with the same isCheckedNeeded.
                        if (mTspCalManager.isMainDisplay(mContext)) {
                            if (isCheckedNeeded || mTspCalManager.isTspCalNeeded(mIsNeedToCheckMisCal)) {
                                startCal(isCalDialog);
                            } else {
                                Log.i(TAG, "Dialog() - onClick - Does not need TSP cal - NS");
                                sendDiagnosticResult(ResultType.NS);
                            }
                        } else {
                            Dialog(isCheckedNeeded, false);
                        }
                    }
                });
        // No dialog is shown once the activity is finishing, since it would be attached to a
        // closing window.
        if (!isFinishing()) {
            AlertDialog alert = alertDialog.create();
            alert.setTitle("TSP Calibration");
            alert.show();
        }
    }

    @Override
    public void mOnClick(View v) {
        // PASS is the starting value, so the btn_pass branch only logs.
        ResultType result = ResultType.PASS;

        switch (v.getId()) {
            case R.id.btn_skip:
                result = ResultType.USKIP;
                Log.i(TAG, "mOnClick() - Skip");
                break;
            case R.id.btn_fail:
                result = ResultType.FAIL;
                Log.i(TAG, "mOnClick() - fail");
                break;
            case R.id.btn_pass:
                Log.i(TAG, "mOnClick() - pass");
                break;
            default:
                super.mOnClick(v);
                break;
        }

        sendDiagnosticResult(result);
    }

    private void setGdResult(ResultType result, Integer count, String location) {
        GdResultTxt gdResultTxt = new GdResultTxt("AI", "TspCal", Utils.getResultString(result));
        gdResultTxt.addValue("TspCal_Count", count.intValue());
        gdResultTxt.addValue("TspCal_Site", location);
        GdResultTxtBuilder builder = new GdResultTxtBuilder(this, Utils.getResultString(result),
                getDiagCode(), "", gdResultTxt);
        setResult(result, builder);
    }

    private void sendDiagnosticResult(ResultType resultType) {
        // A null manager, as on the DA2 skip path, gives "null" text and -1 counts; an NS result
        // forces the same placeholders even when a manager exists.
        String report_cal_data = mTspCalManager == null ? "null" : mTspCalManager.getCurCal();
        int report_count = mTspCalManager == null ? -1 : mTspCalManager.getCurCalCount();
        String report_location =
                mTspCalManager == null ? "null" : mTspCalManager.getCurCalLocation();
        int report_prevCount = mTspCalManager == null ? -1 : mTspCalManager.getPrevCalCount();
        String report_prevLocation =
                mTspCalManager == null ? "null" : mTspCalManager.getPrevCalLocation();

        if (resultType == ResultType.NS) {
            report_cal_data = "null";
            report_count = -1;
            report_location = "null";
            report_prevCount = -1;
            report_prevLocation = "null";
        }

        Log.i(TAG, "sendDiagnosticResult() - resultType : " + resultType);
        Log.i(TAG, "sendDiagnosticResult() - CAL_VAL : " + report_cal_data + " / CAL_CNT : "
                + report_count + " / LOCATION : " + report_location);
        // The TEST_RESULT message carries both the current and the previous calibration count and
        // site. The record written next keeps only the current count and site, and then the
        // activity finishes.
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("CAL_VAL", report_cal_data)
                .putInt("CAL_CNT", report_count).putString("LOCATION", report_location)
                .putInt("PREV_CNT", report_prevCount).putString("PREV_LOCATION", report_prevLocation));

        setGdResult(resultType, report_count, report_location);
        finish();
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // An exception records N/A with count 0 and an empty site, unlike the -1 and "null"
        // placeholders used elsewhere.
        setGdResult(ResultType.NA, 0, "");
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle gdBundle, int CntResultType) {
        // Reads the live count and site from the manager, or -1 and "null" when it was never
        // created.
        int report_count = mTspCalManager == null ? -1 : mTspCalManager.getCurCalCount();
        String report_location =
                mTspCalManager == null ? "null" : mTspCalManager.getCurCalLocation();

        setGdResult(result, report_count, report_location);
    }

}
