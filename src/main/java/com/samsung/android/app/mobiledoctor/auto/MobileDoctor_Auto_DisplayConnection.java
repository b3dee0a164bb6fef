/*
 * Runs an automatic check of whether the main display panel and an optional sub panel report a
 * connection through their conn_det files under sys/class/lcd. startDiagnosis first loads stored
 * connection-history counters from the report database on a background thread. CheckDisplayStatus
 * then reads both files once and, if the main file is usable, starts a Timer that polls them every
 * 100 ms with the task built in CheckStatusJob. The task marks a panel as failed on any
 * disconnected reading. After its sample limit it sends a notification and maps panel and history
 * outcomes to PASS, FAIL or CHECK. Every outcome goes through setGdResult, which stops the timer
 * and packages the current field values.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

@DiagnosticsUnitAnno(DiagCode = "AF8", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_DisplayConnection extends MobileDoctorBase {

	private static String TAG = MobileDoctor_Auto_DisplayConnection.class.getSimpleName();
	/**
	 * Created by CheckStatusJob and handed to timer_UB.schedule, so it must exist before the timer
	 * is started.
	 */
	private TimerTask timerJob;
	/**
	 * Holds the running poll timer, or null when none is running; stopTimer clears it.
	 */
	Timer timer_UB;

    String mTotalResult = "na";
	String DisplayConnection = "";
	String DisplayConnection_sub = "";
	String mainCount = "";
    String subCount = "";
	String PNVLO3E_Count = "";
	String PNVLI1E_Count = "";
	String PNELVDE_Count = "";
	String PNDSIE_Count = "";
	String PNESDE_Count = "";
	String QCT_RCV_CNT = "";
	StringBuilder UBConList = new StringBuilder();
	/**
	 * Per-panel outcomes that start at pass and, once set to fail by a poll, stay fail for the
	 * rest of the run.
	 */
	String Main_Result = "pass", Sub_Result = "pass";
    /**
     * Stay pass in OQC, because the history check only runs outside OQC.
     */
    String Main_History_Result ="pass", Sub_History_Result = "pass";
	/**
	 * Number of poll samples before the result is decided; 300 samples at the 100 ms period is
	 * about 30 s, and CheckStatusJob lowers it to 10 outside OQC.
	 */
	int TIME = 300;
	@Override
	public void Initialize(Context mContext, Handler mDiagApp) {
		this.mContext = mContext;
	}

	@Override
	public void startDiagnosis(GDBundle bundle) {
		Log.i(TAG, "startDiagnosis");

		// These models return NS straight away, without reading the database or the panel files.
		if(Common.isJDMmodel()) {
			setGdResult(ResultType.NS);
			return;
		}
		// Database and file reads run on a separate thread; all later work and the result are
		// produced from this thread or the timer thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// These are loaded before any result is set, so every outcome below reports the
				// history counters alongside it.
				UBConList = MainReportDatabaseManager.getUBConnList();
				mainCount = MainReportDatabaseManager.getDataValue("DPUI+UB_CON_CNT");
				subCount = MainReportDatabaseManager.getDataValue("DPUI+SUB_UB_CON_CNT");
				PNVLO3E_Count = MainReportDatabaseManager.getDataValue("DPUI+PNVLO3E_TOTAL");
				PNVLI1E_Count = MainReportDatabaseManager.getDataValue("DPUI+PNVLI1E_TOTAL");
				PNELVDE_Count = MainReportDatabaseManager.getDataValue("DPUI+PNELVDE_TOTAL");
				PNDSIE_Count = MainReportDatabaseManager.getDataValue("DPUI+PNDSIE_TOTAL");
				PNESDE_Count = MainReportDatabaseManager.getDataValue("DPUI+PNESDE_TOTAL");
				QCT_RCV_CNT = MainReportDatabaseManager.getDataValue("DPCQ+QCT_RCV_CNT");
				Log.i(TAG, "UB_CON HW param : " + mainCount);
				Log.i(TAG, "SUB_UB_CON HW param : " + subCount);
				if (isExceptedTest(getDiagCode())) {
					setGdResult(ResultType.NA);

				} else {
					try {

						CheckDisplayStatus();

					} catch (IOException e) {
						// Stops any timer that was already started, so a failed check cannot keep
						// polling after reporting NA.
						stopTimer();
						e.printStackTrace();
						setGdResult(ResultType.NA);
						Log.i(TAG, "[total count] na");
					}
				}
			}
		}).start();




	}
	/**
	 * Calling stopTimer first makes any result, from any path, end the polling. Fields not yet
	 * read are reported with their initial values, so an early NS or NA carries an empty CurrConn.
	 */
	private void setGdResult(ResultType rt) {
		stopTimer();
		GdResultTxt resultText = new GdResultTxt("AF", "DisplayConnection", Utils.getResultString(rt));
		resultText.addValue("CurrConn", DisplayConnection);
		resultText.addValue("CurrConn_sub", DisplayConnection_sub);
		resultText.addValue("HistoryConnCOUNT", mainCount);
		resultText.addValue("HistoryConnCOUNT_sub", subCount);
		resultText.addValue("PNVLO3E_Count", PNVLO3E_Count);
		resultText.addValue("PNVLI1E_Count", PNVLI1E_Count);
		resultText.addValue("PNELVDE_Count", PNELVDE_Count);
		resultText.addValue("PNDSIE_Count", PNDSIE_Count);
		resultText.addValue("PNESDE_Count", PNESDE_Count);
		resultText.addValue("QCT_RCV_CNT", QCT_RCV_CNT);
		resultText.addValue("UBConList", UBConList.toString());

		GdResultTxtBuilder resultBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(rt), getDiagCode(), "",
				resultText);
		setResult(rt, resultBuilder);

	}
	@Override
	public void handleGdException(GDBundle bundle) {
		stopTimer();
		setGdResult(ResultType.NA);
	}

	@Override
	protected void setGdResult(ResultType rt, GDBundle bundle, int iRetry) {
		setGdResult(rt);
	}

	public void CheckDisplayStatus() throws IOException {
		Log.i(TAG, "CheckDisplayStatus");

		try {
			File connDet_main = new File("sys/class/lcd/panel/conn_det");
			File connDet_sub = new File("sys/class/lcd/panel1/conn_det");
			// A missing main file means the check does not apply (NS). The sub file is optional
			// and only read when present.
			if (isExceptedTest(getDiagCode()) || !connDet_main.exists()){
				Log.i(TAG, "connDet.exists() EMPTY!");
				setGdResult(ResultType.NS);
				return;
			}
			//Main Display Start
			DisplayConnection = Common.GetTextFromFile("sys/class/lcd/panel/conn_det");
			Log.i(TAG, "connDet.exists() :  connDet - " + DisplayConnection);
			// A main reading of -1 at the start gives NA and no polling. During polling, -1 on the
			// main panel does not count as a failure.
			if(DisplayConnection.equals("-1")){
				setGdResult(ResultType.NA);
				return;
			}
			//Main Display End

			//Sub Display Start
			if (connDet_sub.exists()) {
				DisplayConnection_sub = Common.GetTextFromFile("sys/class/lcd/panel1/conn_det");
				Log.i(TAG, "connDet_sub.exists() :  connDet_sub - " + DisplayConnection_sub);
			}
			//Sub Display End

		} catch (Exception e) {
			Log.i(TAG, "Exception : NA");
			setGdResult(ResultType.NA);
			return;

		}

		// Must run before schedule, because it is what assigns timerJob.
		CheckStatusJob();
		timer_UB = new Timer();
		// No initial delay and a 100 ms period. With TIME 10, samples are taken at 0 to 900 ms and
		// the result is decided on the run at about 1000 ms.
		timer_UB.schedule(timerJob, 0, 100);

	}
	private void CheckStatusJob() {

		Log.i(TAG, "CheckStatusJob");

		// Falls back to IQC when no process type is stored, so the short 10-sample run is the
		// default.
		String mProcType = GdPreferences.get(mContext, "PROC_TYPE", "IQC");
		// Outside OQC, poll only 10 times
		if(!"OQC".equals(mProcType)){
			TIME = 10;
		}
		try {
			timerJob = new TimerTask() {
				// The counter belongs to this task instance, so each new task starts counting from
				// zero.
				int cnt = 0;

				@Override
				public void run() {

					// Post-increment means runs with cnt from 0 to TIME-1 take samples, and run
					// number TIME+1 reports.
					if (cnt++ < TIME) {
						File connDet_main = new File("sys/class/lcd/panel/conn_det");
						File connDet_sub = new File("sys/class/lcd/panel1/conn_det");

						//Main Start
						if (connDet_main.exists()) {
							DisplayConnection = Common.GetTextFromFile("sys/class/lcd/panel/conn_det");
							// Only the first disconnected reading changes the outcome; later
							// readings cannot return it to pass.
							if (DisplayConnection.equals("disconnected")&&Main_Result.equals("pass")) {
							    Main_Result = "fail";
							} else if(Main_Result.equals("pass")){
								Main_Result = "pass";
							}
						}
						//Main End
						if (connDet_sub.exists()) {
							DisplayConnection_sub = Common.GetTextFromFile("sys/class/lcd/panel1/conn_det");
							// Unlike the main panel, the sub panel also fails when it reads -1.
							if ((DisplayConnection_sub.equals("disconnected")||DisplayConnection_sub.equals("-1"))&&Sub_Result.equals("pass")) {
							    Sub_Result = "fail";
							} else if(Sub_Result.equals("pass")){
								Sub_Result = "pass";
							}
						}
					} else {
						// stop timer
						Log.i(TAG, "end Timer");
						// Cancelled before reporting so the timer cannot fire again and report a
						// second time.
						stopTimer();

						Log.i(TAG, "Main_Result : " + Main_Result);
						Log.i(TAG, "Sub_Result : " + Sub_Result);
						// Sends the raw readings, per-panel outcomes and history counters to the
						// handler before the final result is set.
						sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("CurrConn", Main_Result.toString())
								.putString("CurrConn_sub", Sub_Result.toString())
								.putString("DisplayConnection", DisplayConnection.toString())
								.putString("DisplayConnection_sub", DisplayConnection_sub.toString())
								.putString("HistoryConn", mainCount.toString())
								.putString("HistoryConn_sub", subCount.toString())
								.putString("HistoryConn_List", UBConList.toString())
								.putString("PNVLO3E_Count", PNVLO3E_Count.toString())
								.putString("PNVLI1E_Count", PNVLI1E_Count.toString())
								.putString("PNELVDE_Count", PNELVDE_Count.toString())
								.putString("PNDSIE_Count", PNDSIE_Count.toString())
								.putString("PNESDE_Count", PNESDE_Count.toString())
								.putString("QCT_RCV_CNT", QCT_RCV_CNT.toString()));

                        String mProcType = GdPreferences.get(mContext, "PROC_TYPE", "IQC");
                        Log.i(TAG, "mProcType : " + mProcType);
                        // Outside OQC, a recorded connection history needs a check.
                        if(!"OQC".equals(mProcType)) {
                            // contains is called on the marker, so a count of exactly 0 or a
                            // missing/unsupported marker passes. Any other count, e.g. 3, needs a
                            // check.
                            if (!("0".contains(mainCount) || "not exist yet".contains(mainCount) || "not support".contains(mainCount))) {
                                Main_History_Result = "check";
                            } else {
                                Main_History_Result = "pass";
                            }
                            if (!("0".contains(subCount) || "not exist yet".contains(subCount) || "not support".contains(subCount))) {
                                Sub_History_Result = "check";
                            } else {
                                Sub_History_Result = "pass";
                            }
                        }

						// All four pass gives pass. A live panel failure takes precedence over a
						// history check, so a fail plus a check gives fail.
						if(Main_Result == "pass" && Sub_Result == "pass" && Main_History_Result == "pass" && Sub_History_Result == "pass" ) {
							mTotalResult = "pass";
						} else if(Main_Result == "fail" || Sub_Result == "fail"){
							mTotalResult = "fail";
						} else if(Main_History_Result == "check" || Sub_History_Result == "check"){
							mTotalResult = "check";
						}

						// The total result string maps one-to-one onto a ResultType; anything
						// unmatched falls through to FAIL.
						if (mTotalResult == "pass") {
							setGdResult(ResultType.PASS);
							Log.i(TAG, "[total count] pass");
						} else if (mTotalResult == "na") {
							setGdResult(ResultType.NA);
							Log.i(TAG, "[total count] na");
						} else if (mTotalResult == "ns") {
							setGdResult(ResultType.NS);
							Log.i(TAG, "[total count] ns");
						} else if (mTotalResult == "check") {
							setGdResult(ResultType.CHECK);
							Log.i(TAG, "[total count] check");
						} else  {
							setGdResult(ResultType.FAIL);
							Log.i(TAG, "[total count] fail");
						}
					}
				}

			};
		} catch (Exception e) {
			stopTimer();
			e.printStackTrace();
			setGdResult(ResultType.NA);
		}

	}
	/**
	 * Nulling the field makes repeated calls do nothing, so setGdResult and the error paths can
	 * all call it.
	 */
	private void stopTimer() {
		if (timer_UB != null) {
			Log.i(TAG, "stopTimer");
			timer_UB.cancel();
			timer_UB = null;
		}

	}

}
