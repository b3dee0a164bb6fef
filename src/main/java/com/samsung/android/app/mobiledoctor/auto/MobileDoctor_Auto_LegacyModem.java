/*
 * Diagnostics unit for code AGN that sets a PASS, FAIL or NA verdict from a modem log file.
 * checkRFModemFile finds the first existing candidate, and ReadFile copies the lines between its
 * check-result and check-end markers into Legacy_List. isLegacyProblem then scans that list for
 * FAIL, so the two must run in that order on the same instance. startDiagnosis drives this through
 * LegacyModemCheckTask on the calling thread, and every verdict goes through setGdResult into the
 * base class's setResult.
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
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Auto unit "AGN". The file-based verdict is set by LegacyModemCheckTask.
 */
@DiagnosticsUnitAnno(DiagCode = "AGN", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_LegacyModem extends MobileDoctorBase {
	static String TAG = "MobileDoctor_Auto_LegacyModem";

	private static final String DETECT_DIR = "/data/log/err";
	private static final String DETECT_DIR2 = "/data/vendor/log/err";

	private static final String CSDIAG_RFMODEM_FILENAME = "modem_cs_data.txt";
	private static final String CSDIAG_RFMODEMSUB_FILENAME = "modem_sub_cs_data.txt";
	/**
	 * Static and rebuilt on each checkRFModemFile call, so all instances share it.
	 */
	private static String[] Csdiag_rf_files;

	/**
	 * Filled by ReadFile, which clears it first, and read by isLegacyProblem.
	 */
	private List<String> Legacy_List = new ArrayList<String>();

	/**
	 * Written by LegacyModemCheckTask with the return value of checkRFModemFile.
	 */
	public boolean existFile = false;

	@Override
	public void Initialize(Context mContext, Handler uiHandler) {
		this.mContext = mContext;
	}

	@Override
	public void startDiagnosis(GDBundle gdbBundle) {
		Log.i(TAG, "startDiagnosis");

		// Runs the task synchronously on this thread rather than starting a new one.
		new LegacyModemCheckTask(this).run();

	}

	protected void SendResult(String result) {
		
	}

	/**
	 * Candidates are tried in order: the vendor-path full file first, then the non-vendor sub
	 * file. It returns true as soon as one exists, even if ReadFile then hits an IOException,
	 * which ReadFile swallows. It returns false when neither exists or a check throws.
	 */
	public boolean checkRFModemFile() {
		try {
			Csdiag_rf_files = new String[] { DETECT_DIR2 + "/" + CSDIAG_RFMODEM_FILENAME, DETECT_DIR + "/" + CSDIAG_RFMODEMSUB_FILENAME };

			// Reads the first of the candidate files that exists
			for (int i = 0; i < Csdiag_rf_files.length; i++) {
				File file = new File(Csdiag_rf_files[i]);
				Log.i(TAG, "Csdiag_rf_files file.exists() : " + file.exists());

				if (file.exists()) {
					Log.i(TAG, "file.exists() : " + file.exists());
					ReadFile(Csdiag_rf_files[i]);
					return true;
				}

			}
		} catch (Exception e) {
			Log.i(TAG, "Exception" + e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Only lines strictly between a start marker and the next end marker are kept; the marker
	 * lines themselves are not. The exact sub-file path accepts only the LEGACY markers, while any
	 * other path also accepts the plain DEVICE CHECK markers. Example: "x", "== LEGACY DEVICE
	 * CHECK RESULT ==", "A PASS", "B FAIL", "== LEGACY DEVICE CHECK END ==" gives ["A PASS", "B
	 * FAIL"]. An end marker stops reading even if no start marker was seen.
	 */
	public void ReadFile(String filename) {
		Legacy_List.clear();
		try {
			boolean isCheckRegiRESULT = false;
			if(filename.equals(DETECT_DIR + "/" + CSDIAG_RFMODEMSUB_FILENAME)) {

				File file = new File(filename);
				FileReader reader = new FileReader(file);
				BufferedReader buf_reader = new BufferedReader(reader);
				String line;
	
				while ((line = buf_reader.readLine()) != null) {
					if (line.contains("== LEGACY DEVICE CHECK RESULT ==")) {
						isCheckRegiRESULT = true;
						Log.i(TAG, line);
					} else if (line.equals("== LEGACY DEVICE CHECK END ==")) {
						Log.i(TAG, line);
						break;
					} else if (isCheckRegiRESULT) {							
						Log.i(TAG, line);
						Legacy_List.add(line);
	
					}
				}
				buf_reader.close();
				reader.close();
			}else {

				File file = new File(filename);
				FileReader reader = new FileReader(file);
				BufferedReader buf_reader = new BufferedReader(reader);
				String line;

				while ((line = buf_reader.readLine()) != null) {
					if (line.contains("== LEGACY DEVICE CHECK RESULT ==")) {
						isCheckRegiRESULT = true;
						Log.i(TAG, line);
					} else if (line.equals("== LEGACY DEVICE CHECK END ==")) {
						Log.i(TAG, line);
						break;
					} else if (line.contains("== DEVICE CHECK RESULT ==")) {
						isCheckRegiRESULT = true;
						Log.i(TAG, line);
					} else if (line.equals("== DEVICE CHECK END ==")) {
						Log.i(TAG, line);
						break;
					} else if (isCheckRegiRESULT) {
						Log.i(TAG, line);
						Legacy_List.add(line);

					}
				}
				buf_reader.close();
				reader.close();
			}	
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true at the first list line containing FAIL, skipping lines that contain LEGACY
	 * DEVICE CHECK RESULT. An empty list, or one with no such line, gives false.
	 */
	public boolean isLegacyProblem() {
		try {
			for (int i = 0; i < Legacy_List.size(); i++) {

				String line = Legacy_List.get(i);

				if (line.contains("LEGACY DEVICE CHECK RESULT")) {

				} else if (line.contains("FAIL")) {
					Log.i(TAG, line);
					return true;

				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}	


	/**
	 * Package-private so LegacyModemCheckTask can record verdicts. The result string goes into a
	 * GdResultTxt under AG / UpdateLTEModem_Result and also into the builder tagged with this
	 * unit's diag code.
	 */
	final void setGdResult(Defines.ResultType result) {
		GdResultTxt gdResultTxt = new GdResultTxt("AG", "UpdateLTEModem_Result", Utils.getResultString(result));
		setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", gdResultTxt));
	}	

	@Override
	public void handleGdException(GDBundle gdbBundle) {
		setGdResult(Defines.ResultType.NA);
	}

	@Override
	protected void setGdResult(Defines.ResultType gdresult, GDBundle arg1, int arg2) {
		setGdResult(gdresult);
	}
	
}
