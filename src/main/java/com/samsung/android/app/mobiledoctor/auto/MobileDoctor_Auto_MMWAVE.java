/*
 * Judges mmWave modem health for diag code AGL from modem log files, only on 5G-capable,
 * non-Wi-Fi-only devices with country code USA or JP. startDiagnosis handles the test-SIM case,
 * resets the retry counter and starts a worker thread that decides eligibility. An eligible run
 * posts to mMessagesHandler, which requests 5G logs until a log file appears or three requests
 * were made, then calls startTest. startTest fills MMwave_List via checkRFModemFile and ReadFile,
 * scans it with isMMWaveProblem, sets the verdict through setGdResult and sends collected FAIL
 * lines with SendResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdCpManager;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Common;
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
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode = "AGL", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_MMWAVE extends MobileDoctorBase {
	private static String TAG = "MobileDoctor_Auto_MMWAVE";

	private static final String DETECT_DIR = "/data/log/err";
	private static final String DETECT_DIR2 = "/data/vendor/log/err";

	private static final String CSDIAG_RFMODEM_FILENAME = "modem_sub_cs_data.txt";
	private static final String CSDIAG_RFMODEM_FILENAME2 = "modem_mmW_cs_data.txt";
	/**
	 * Static and rebuilt by both checkRFModemFile and ismmWaveFile, so all instances share it.
	 */
	private static String[] Csdiag_rf_files;

	private List<String> MMwave_List = new ArrayList<String>();
	/**
	 * Gets one MMWAVE_INFO bundle per FAIL line found by isMMWaveProblem; SendResult sends it only
	 * when it is non-empty.
	 */
	private List<GDBundle> mMMwave_infoList = new ArrayList<GDBundle>();

	public boolean existFile = false;
	/**
	 * Set true by ReadFile only when a file contains the exact end marker; startTest resets it
	 * before reading.
	 */
	public boolean existMMwave = false;

	/**
	 * Written on the worker thread in startDiagnosis and read later by startTest on the handler's
	 * thread.
	 */
	public boolean mIsSupport5G = false;
	private String mCountryCode = "";
	
	private static final int MESSAGE_MMWAVE_LOG_COMPLETED = 1;
	private final String DEFAULT_NETWORK_MODE_PROPERTY_NAME = "ro.telephony.default_network";
	
	@Override
	public void Initialize(Context mContext, Handler uiHandler) {
		this.mContext = mContext;
	}

	@Override
	public void startDiagnosis(GDBundle gdbBundle) {
		Log.i(TAG, "startDiagnosis");

		mCountryCode = SystemProperties.get("ro.csc.country_code");
		Log.i(TAG, "Country code :" + mCountryCode);

		// A test SIM on a device whose TARGET_KOREA preference is "true" ends the run with NS
		// after sending a TEST_SIM notice. No thread or log request is started.
		if (GdCpManager.mIsTestSimCard
				&& GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
			Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
			sendDiagMessage(new GDNotiBundle("TEST_SIM").putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
			setGdResult(Defines.ResultType.NS);
			return;
		}

		
		// Resets the static retry counter so each diagnosis gets up to three log requests.
		init();
		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mIsSupport5G = getIs5Gsupport();
					Log.i(TAG, "mIsSupport5G" + " = " + mIsSupport5G);

					// Only this branch leads to a file check, and its three-second sleep happens
					// on the worker thread. The else-if chain below is ordered, so an excluded
					// diag code takes precedence: excluded and not 5G gives NA, not NS. A 5G
					// device outside USA and JP falls through to the final NA.
					if (!isExceptedTest(getDiagCode()) && !DeviceInfoManager.mWifiOnly && mIsSupport5G
							&& (mCountryCode.contentEquals("USA") || mCountryCode.contentEquals("JP"))) {
						Thread.sleep(3000);
						mMessagesHandler.sendEmptyMessageDelayed(MESSAGE_MMWAVE_LOG_COMPLETED, 0);
					} else if (isExceptedTest(getDiagCode())) {
						Log.i(TAG, "isExceptedTest(getDiagCode()) ");
						setGdResult(Defines.ResultType.NA);
					} else if (!mIsSupport5G) {
						Log.i(TAG, "! mIsSupport5G ");
						setGdResult(Defines.ResultType.NS);
					} else if (DeviceInfoManager.mWifiOnly) {
						Log.i(TAG, "mWifiOnly");
						setGdResult(Defines.ResultType.NS);
					} else {
						Log.i(TAG, "else");
						setGdResult(Defines.ResultType.NA);
					}
				} catch (Exception e) {
					e.printStackTrace();
					setGdResult(Defines.ResultType.NA);
				}
			}
		}).start();		
		
	}
	private void init () 
	{
		count = 0;
	}
	
	/**
	 * FAIL needs both a FAIL line and an end marker. With a marker but no FAIL line the verdict is
	 * PASS, and without any marker it is NA. isMMWaveProblem runs before existMMwave is tested, so
	 * FAIL lines are collected into mMMwave_infoList even when the verdict ends up NA. SendResult
	 * runs after every path, including exceptions.
	 */
	private void startTest()
	{
		try {
			existFile = false;
			existMMwave = false;
			existFile = checkRFModemFile();

			if (!DeviceInfoManager.mWifiOnly && existFile && mIsSupport5G) {
				try {
					if (isMMWaveProblem() && existMMwave) {
						setGdResult(Defines.ResultType.FAIL);
					} else if (existMMwave) {
						setGdResult(Defines.ResultType.PASS);
					} else {
						setGdResult(Defines.ResultType.NA);
					}

				} catch (Exception e) {
					Log.i(TAG, "Exception " + e);
					setGdResult(Defines.ResultType.NA);
				}

			} else {
				setGdResult(Defines.ResultType.NA);

			}

		} catch (Exception e) {
			e.printStackTrace();
			setGdResult(Defines.ResultType.NA);
		}
		
		SendResult();
	}

	/**
	 * Reads the default-network property for slot 0 through SemCompat and treats any value above
	 * 22 as 5G support. For example, "26" gives true, while "22" or the default "0" gives false. A
	 * non-numeric value throws NumberFormatException; that, or any Error, is caught and gives
	 * false.
	 */
	private boolean getIs5Gsupport() {
		try {
			int defaultNetworkBitmask = Integer
					.parseInt(SemCompat.semGetTelephonyProperty(0, DEFAULT_NETWORK_MODE_PROPERTY_NAME, "0"));
			Log.i(TAG, "getIs5Gsupport = " + defaultNetworkBitmask);

			if (defaultNetworkBitmask > 22)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Sends nothing when no FAIL line was collected; the verdict itself is set separately through
	 * setGdResult.
	 */
	protected void SendResult() {
		if (mMMwave_infoList.size() > 0) {
			sendDiagMessage(new GDNotiBundle("MMWAVE_TEST_RESULT")
					.putBundleList("MMWAVE_FAIL_LIST", mMMwave_infoList));
			Log.i(TAG, "mMMwave_infoList.size() : " + mMMwave_infoList.size());
		}
	}

	public boolean checkRFModemFile() {
		try {
			MMwave_List.clear();
			// Every existing candidate is read in this order. ReadFile clears MMwave_List each
			// time, so each file's lines are collected and put back together afterwards.
			// existMMwave stays true if any file reached the end marker.
			List<String> allLines = new ArrayList<String>();
			// Sub-file paths come before the mmW paths, and for each name the non-vendor directory
			// comes first; allLines keeps that order.
			Csdiag_rf_files = new String[] { DETECT_DIR + "/" + CSDIAG_RFMODEM_FILENAME,
					DETECT_DIR2 + "/" + CSDIAG_RFMODEM_FILENAME, DETECT_DIR + "/" + CSDIAG_RFMODEM_FILENAME2,
					DETECT_DIR2 + "/" + CSDIAG_RFMODEM_FILENAME2 };
			boolean isCreate = false;
			for (int i = 0; i < Csdiag_rf_files.length; i++) {
				File file = new File(Csdiag_rf_files[i]);
				if (file.getName().equals(CSDIAG_RFMODEM_FILENAME) || file.getName().equals(CSDIAG_RFMODEM_FILENAME2)) {
					if (file.exists()) {
						Log.i(TAG, Csdiag_rf_files[i] + " : " + file.exists());
						ReadFile(Csdiag_rf_files[i]);
						allLines.addAll(MMwave_List);
						isCreate = true;
					}
				}
				Log.i(TAG, Csdiag_rf_files[i] + " : " + file.exists());
			}
			MMwave_List.clear();
			MMwave_List.addAll(allLines);
			// True when at least one candidate existed, whether or not its end marker was found.
			return isCreate;
		} catch (Exception e) {
			Log.i(TAG, "Exception" + e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Checks existence only, without reading. It also clears MMwave_List, so it must not run
	 * between checkRFModemFile and isMMWaveProblem. The handler calls it only before startTest,
	 * which refills the list.
	 */
	public boolean ismmWaveFile() {
		try {
			MMwave_List.clear();
			Csdiag_rf_files = new String[] { DETECT_DIR + "/" + CSDIAG_RFMODEM_FILENAME,
					DETECT_DIR2 + "/" + CSDIAG_RFMODEM_FILENAME, DETECT_DIR + "/" + CSDIAG_RFMODEM_FILENAME2,
					DETECT_DIR2 + "/" + CSDIAG_RFMODEM_FILENAME2 };
			boolean isCreate = false;
			for (int i = 0; i < Csdiag_rf_files.length; i++) {
				File file = new File(Csdiag_rf_files[i]);
				if ((file.getName().equals(CSDIAG_RFMODEM_FILENAME) && file.exists()) || (file.getName().equals(CSDIAG_RFMODEM_FILENAME2) && file.exists())) {
					Log.i(TAG, "ismmWaveFile " + Csdiag_rf_files[i] + " : " + file.exists());
					isCreate = true;
				} 
			}
			return isCreate;
		} catch (Exception e) {
			Log.i(TAG, "Exception" + e);
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Every line before the exact end marker is kept, and the marker itself is not. A file without
	 * the marker is kept whole and leaves existMMwave unchanged. Example: "DEV_INST=1 PASS", "==
	 * MMW DEVICE CHECK END ==", "later" yields ["DEV_INST=1 PASS"] and sets existMMwave.
	 */
	public void ReadFile(String filename) {
		MMwave_List.clear();
		try {

			File file = new File(filename);
			FileReader reader = new FileReader(file);
			BufferedReader buf_reader = new BufferedReader(reader);
			String line;

			while ((line = buf_reader.readLine()) != null) {
				if (line.equals("== MMW DEVICE CHECK END ==")) {
					Log.i(TAG, line);
					existMMwave = true;
					break;
				} else {
					MMwave_List.add(line);
					Log.i(TAG, line);
				}
			}
			buf_reader.close();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every line is examined, so all FAIL lines are recorded rather than just the first. Lines
	 * containing DEV_INST=0 are skipped even if they contain FAIL. For ["DEV_INST=0 FAIL",
	 * "DEV_INST=1 FAIL"], one MMWAVE_INFO bundle holding the second line under INFO is added and
	 * true is returned.
	 */
	public boolean isMMWaveProblem() {
		try {
			boolean isModemProblem = false;
			for (int i = 0; i < MMwave_List.size(); i++) {

				String line = MMwave_List.get(i);
				Log.i(TAG, line);

				if (line.contains("DEV_INST=0")) {

				} else if (line.contains("FAIL")) {
					GDBundle info = new GDBundle("MMWAVE_INFO");
					info.putString("INFO", line);

					mMMwave_infoList.add(info);
					isModemProblem = true;

				}
			}
			return isModemProblem;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Static, so shared by all instances; counts the 5G log requests made by the handler.
	 */
	static int count = 0;
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructs this object. handleMessage therefore runs there, not on the worker thread.
	 */
	private Handler mMessagesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				Log.i(TAG, "mMessagesHandler()");
				int iWhat = msg.what;
				if (iWhat == MESSAGE_MMWAVE_LOG_COMPLETED) {
					Log.i(TAG, "read completed!");
					// Retries the 5G log request up to 3 times while no mmWave file exists
					if (!MobileDoctor_Auto_MMWAVE.this.ismmWaveFile() && count < 3) {
						// The message is re-posted before the logs are requested. With count
						// starting at 0 and no file appearing, requests go out at counts 0, 1 and
						// 2, with messages 1.5 s apart. The fourth message sees count 3 and runs
						// startTest.
						mMessagesHandler.sendEmptyMessageDelayed(MESSAGE_MMWAVE_LOG_COMPLETED, 1500);
						Log.i(TAG, "get5Glog : " + count);
						Common.get5Glog(mContext);
						count++;
						
					} else {
						// Both branches run startTest; the second only adds a log line with the
						// retry count.
						if(MobileDoctor_Auto_MMWAVE.this.ismmWaveFile()) {
							startTest();
						}else {
							startTest();
							Log.i(TAG, "3 + : " + count);
						}
						mMessagesHandler.removeMessages(0);
							
					}
				}
			} catch (Exception e) {
				// Any exception while handling still runs startTest, so a verdict is set.
				e.printStackTrace();
				startTest();
			}
		}
	};
	
	/**
	 * Same result-recording path as the legacy unit, but under the UpdateMMWave_Result key.
	 */
	private void setGdResult(Defines.ResultType result) {
		GdResultTxt gdResultTxt = new GdResultTxt("AG", "UpdateMMWave_Result", Utils.getResultString(result));
		setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", gdResultTxt));
	}

	@Override
	public void handleGdException(GDBundle gdbBundle) {
		setGdResult(Defines.ResultType.NA);
	}

	@Override
	protected void setGdResult(Defines.ResultType gdresult, GDBundle arg1, int arg2) {
		// The bundle and int arguments are ignored; only the result type is forwarded.
		setGdResult(gdresult);
	}
}
