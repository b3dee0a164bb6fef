/*
 * Grades how reliably the device completes calls by combining the platform call log with call-drop
 * and call-end records from the report database, then sends summaries, per-call lists and a
 * pass/check/NA result. startDiagnosis runs the steps in a fixed order, and each step leaves its
 * output in fields that later steps read. getCallLogSummary counts calls and fills the weekly maps
 * and mWeekDate that getWeeklyCallLog reports. readBigCallDropedData fills mCallDropBigDataList
 * and mCendCnt. makeCallFailLogText sorts those drops into category counters, and getCallLogResult
 * turns the counters into a success rate and grade.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.BlockedNumberContract.BlockedNumbers;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.GdSystemProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registered as an automatic diagnostic under code AG4; the lint suppression covers the call-log
 * and blocked-number provider queries made below without explicit permission checks.
 */
@SuppressLint("MissingPermission")
@DiagnosticsUnitAnno(DiagCode = "AG4", DiagType = DiagType.AUTO)
public class MobileDoctor_Auto_Communication_CallDrop extends MobileDoctorBase {
	private static final String TAG = "MobileDoctor_Auto_Communication_CallDrop";
	private TelephonyManager mTelephonyManager;
	private String log;
	private String mCallLogInfoList = "";
	/**
	 * Service open date read once in Initialize. makeCallFailLogText expects it as yyyyMMdd;
	 * getServiceOpenDate can also return values such as "unknown".
	 */
	private String mOpenDate;

	/**
	 * Cutoff day one month before now, as yyyyMMdd text, recomputed by both readBigCallDropedData
	 * and makeCallFailLogText; it is compared as an integer, so the digit order must stay year,
	 * month, day.
	 */
	private String m_Date;

	/**
	 * Value of ro.csc.country_code; when it equals "KOREA", both the call-log rows and the drop
	 * records dated before the service open date are skipped.
	 */
	private String mCountryCode;

	private String mCallDate;

	private final String DETECT_DIR = "/data/log";
	private final String DETECT_NEWCALLFAIL_DIR = "/data/log/err";
	private final String CALLDROP_FILENAME = "CallDropInfoLog.txt";

	private final String CALLDROP_FILEPATH = DETECT_DIR + "/" + CALLDROP_FILENAME;
	private final String CALLFAIL_FILENAME = "csdiag_callfail_info.dat";
	private final String CALLFAIL_FILEPATH = DETECT_NEWCALLFAIL_DIR + "/" + CALLFAIL_FILENAME;

	public final String OLD_FLAG = ".old";
	final public Uri CONTENT_URI = android.provider.CallLog.Calls.CONTENT_URI;
	/**
	 * Call-log provider URI used on API 26 and above, except in the maintenance-mode branch of
	 * getCallHistoryCursor.
	 */
	final public Uri CONTENT_URI_OREO = Uri.parse("content://logs/call");
	/**
	 * Maintenance-mode call-log URI addressed to user 0. It is queried only above API 34 when the
	 * device is in repair mode and log consent is given.
	 */
	private final Uri CONTENT_URI_MAINTENANCE = Uri.parse("content://0@contacts.maintenance/call");
	final public String NUMBER = "number";
	final public String DATE = "date";
	final public String DURATION = "duration";
	final public String TYPE = "type";
	final public String LOG_TYPE = "logtype";
	final public String SEC_END_TYPE = "sec_end_type";
	final public String END_CALL_THIRDAPP_NAME = "sec_3rd_end_call";
	/**
	 * Log-type values used both in the SQL filter from getSelection and to bucket counts: 100 is
	 * counted as 3G voice, 1000 as 4G voice, and 500 as video.
	 */
	final public int LOG_TYPE_CALL = 100;
	final public int LOG_TYPE_VIDEO = 500;
	final public int LOG_TYPE_VOLTE_VOICE = 1000;

	/**
	 * Drop records from the last month, rebuilt on each run; its size becomes mTotalCallDrop in
	 * getCallLogResult.
	 */
	private List<callDropInformation> mCallDropBigDataList = new ArrayList<callDropInformation>();

	/**
	 * Newest-first ordering, passed only to the maintenance-mode query; the other queries use the
	 * platform call-log default order.
	 */
	public final String DEFAULT_SORT_ORDER = "date DESC";

	@Override
	public void Initialize(Context context, Handler handler) {
		mContext = context;
		mCallLogInfoList = "";
		// Resolved only here, so a later change to the open date is not seen until Initialize runs
		// again.
		mOpenDate = getServiceOpenDate();
		Log.i(TAG, "result opendate :" + mOpenDate);
		mCountryCode = SystemProperties.get("ro.csc.country_code");
		return;
	}

	@Override
	public void startDiagnosis(GDBundle gdBundle) {
		// Must be set before getCallLogSummary and getBlockedNumbers, because both choose their
		// data source from it.
		mIsMaintenanceMode = Utils.isDeviceUserRepairMode(mContext);
		mNeedDisplayBandInfo = false;
		// Per-run state is reset so that a repeated diagnosis does not add to the counts of an
		// earlier run.
		mCallDropBigDataList.clear();
		mTotalCallLog = 0;
		String strResult = "na";
		// getCallLogSummary rebuilds mWeekDate and the weekly maps, so it has to run before
		// getWeeklyCallLog reads them.
		getCallLogSummary();
		getBlockedNumbers(mContext);
		getWeeklyCallLog();
		// Drops must be loaded before makeCallFailLogText classifies them, and getCallLogResult
		// then uses both the list size and the category counters.
		mIsExistBigData = readBigCallDropedData();
		makeCallFailLogText();
		strResult = getCallLogResult();
		SendResult();
		// "pass" from getCallLogResult gives PASS, including its insufficient-data path, which
		// leaves strResult at "pass". "check" gives CHECK only when at least one call-fail bundle
		// exists; any other outcome, such as the empty string, gives NA.
		if (strResult == "pass") {
			setGdResult(ResultType.PASS);
		} else if (strResult == "check" && callFailInfoList.size() > 0) {
			setGdResult(ResultType.CHECK);
		} else {
			setGdResult(ResultType.NA);
		}
	}

	/**
	 * Loads drop records from the report database, keeping only those dated after the one-month
	 * cutoff, and counts CEND rows. The database is read only on DQA models; on other models the
	 * list stays empty and the method returns false. Any exception stops the scan and returns
	 * false, but records already added stay in the list.
	 */
	private boolean readBigCallDropedData() {
		try {
			String timestamp;
			String type;
			String data;

			// Reset here because getCallLogResult adds this count to the drop count to form the
			// total call count.
			mCendCnt = 0;

			if (MainReportDatabaseManager.isDqaModel()) {
				Date date1 = new Date();
				Date date2 = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
				Calendar calendar = Calendar.getInstance();

				// Calendar.MONTH is zero-based, so the +1 below turns it back into a calendar
				// month before it is formatted as yyyyMMdd.
				calendar.add(Calendar.MONTH, -1);
				int year_1m_ago = calendar.get(Calendar.YEAR);
				int month_1m_ago = calendar.get(Calendar.MONTH) + 1;
				int day_1m_ago = calendar.get(Calendar.DAY_OF_MONTH);
				m_Date = String.format(Locale.US, "%04d%02d%02d", year_1m_ago, month_1m_ago, day_1m_ago);

				// Each entry is tab-separated as timestamp, type and JSON data; a null result
				// means there is nothing to read.
				ArrayList<String> dbData = MainReportDatabaseManager.getCommunicationBigData();

				if (dbData == null) {
					return false;
				}
				for (String log : dbData) {
					String[] logData = log.split("\t");
					// Rows with fewer than three fields are ignored and add neither a drop nor a
					// CEND count.
					if (logData.length >= 3) {
						timestamp = logData[0];
						type = logData[1];
						data = logData[2];

						// Only rows whose type contains DROP and whose data passes the JSON check
						// become drop records; the CEND test further down is independent.
						if (type.contains("DROP") && MainReportDatabaseManager.valid_json(data)) {
							JSONObject resultJson = new JSONObject(data);

							String timestamp2 = timestamp;
							callDropInformation callDropInformationdata = new callDropInformation();

							callDropInformationdata.timeStamp = timestamp;

							String timestamp3 = timestamp;

							// Stamps with a two-digit year get "20" prefixed. The '_' is then
							// replaced and dashes removed, so the first eight characters read as
							// yyyyMMdd. A stamp shorter than two characters, or one whose first
							// eight characters are not digits, throws and ends the whole scan.
							if (!(timestamp2.substring(0, 2)).contains("20")) {
								Log.i(TAG, "timestamp2 : " + timestamp2);
								timestamp3 = "20" + timestamp;
							}

							timestamp3 = timestamp3.replace('_', ' ');

							timestamp3 = timestamp3.replace("-", "");
							timestamp3 = timestamp3.substring(0, 8);

							int calldropdate = Integer.valueOf(timestamp3);
							int systemdata = Integer.valueOf(m_Date);

							// only drops within the last month are counted
							if (calldropdate <= systemdata) {
								continue;
							}

							// Keys are matched by substring, so a key counts if the tag appears
							// anywhere in it. Only String values are copied; numeric JSON values
							// leave the field at its default "0".
							for (Iterator it = resultJson.keys(); it.hasNext();) {
								String key = (String) it.next();

								if (key.contains("Ctyp")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.Ctyp = (String) codeTmp;
									}
								}
								if (key.contains("Csta")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.Csta = (String) codeTmp;
									}
								}
								if (key.contains("Etyp")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.Etyp = (String) codeTmp;

									}
								}
								if (key.contains("PLMN")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.PLMN = (String) codeTmp;
									}
								}
								if (key.contains("ACT_")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.ACT_ = (String) codeTmp;

									}
								}
								if (key.contains("RAC_")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.RAC_ = (String) codeTmp;
									}
								}
								if (key.contains("LAC_")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.LAC_ = (String) codeTmp;
									}
								}
								if (key.contains("TAC_")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.TAC_ = (String) codeTmp;
									}
								}
								if (key.contains("C_ID")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.C_ID = (String) codeTmp;
									}
								}
								if (key.contains("TAC_")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.TAC_ = (String) codeTmp;
									}
								}
								if (key.contains("PhID")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.PhID = (String) codeTmp;

									}
								}
								if (key.contains("DLCh")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.DLCh = (String) codeTmp;
									}
								}
								if (key.contains("C_ID")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.C_ID = (String) codeTmp;
									}
								}
								if (key.contains("RgSt")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.RjCu = (String) codeTmp;
									}
								}

								if (key.contains("Mo_S")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.Mo_S = (String) codeTmp;
									}
								}

								if (key.contains("CAUs")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.CAUs = (String) codeTmp;
									}
								}
								if (key.contains("MuRB")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.MuRB = (String) codeTmp;
									}
								}
								if (key.contains("RSS0")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.RSS0 = (String) codeTmp;

									}
								}
								if (key.contains("RxP0")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.RxP0 = (String) codeTmp;

									}
								}
								if (key.contains("RxQ0")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.RxQ0 = (String) codeTmp;
									}
								}
								if (key.contains("SNR0")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.SNR0 = (String) codeTmp;
									}
								}
								if (key.contains("RSS1")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.RSS1 = (String) codeTmp;
									}
								}
								if (key.contains("RxP1")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.RxP1 = (String) codeTmp;
									}
								}
								if (key.contains("RxQ1")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.RxQ1 = (String) codeTmp;
									}
								}
								if (key.contains("SNR1")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.SNR1 = (String) codeTmp;
									}
								}
								if (key.contains("BLER")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.BLER = (String) codeTmp;
									}
								}
								if (key.contains("D_Tx")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.D_Tx = (String) codeTmp;
									}
								}
								if (key.contains("A_Tx")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.A_Tx = (String) codeTmp;
									}
								}
								if (key.contains("I_RC")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.I_RC = (String) codeTmp;
									}
								}
								if (key.contains("SIPR")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.SIPR = (String) codeTmp;
									}
								}
								if (key.contains("GRIP")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.GRIP = (String) codeTmp;
									}
								}
								if (key.contains("PROX")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.PROX = (String) codeTmp;
									}
								}
								if (key.contains("USB_")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.USB_ = (String) codeTmp;
									}
								}
								if (key.contains("EARJ")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.EARJ = (String) codeTmp;

									}
								}
								if (key.contains("AUST")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.AUST = (String) codeTmp;

									}
								}
								if (key.contains("CDTP")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.CDTP = (String) codeTmp;

									}
								}
								if (key.contains("TxAS")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.TxAS = (String) codeTmp;

									}
								}
								if (key.contains("F_Rx")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.F_Rx = (String) codeTmp;
									}
								}
								if (key.contains("RSS2")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.RSS2 = (String) codeTmp;

									}
								}
								if (key.contains("RxP2")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.RxP2 = (String) codeTmp;

									}
								}
								if (key.contains("RxQ2")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.RxQ2 = (String) codeTmp;

									}
								}
								if (key.contains("SNR2")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.SNR2 = (String) codeTmp;
									}
								}
								if (key.contains("RxP3")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.RxP3 = (String) codeTmp;
									}
								}
								if (key.contains("RxQ3")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.RxQ3 = (String) codeTmp;
									}
								}
								if (key.contains("SNR3")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.SNR3 = (String) codeTmp;
									}
								}
								if (key.contains("Tmod")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.Tmod = (String) codeTmp;
									}
								}
								if (key.contains("OLIX")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.OLIX = (String) codeTmp;
									}
								}
								if (key.contains("CLTC")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.CLTC = (String) codeTmp;
									}
								}
								if (key.contains("B4B3")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.B4B3 = (String) codeTmp;
									}
								}
								if (key.contains("C_Tx")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.C_Tx = (String) codeTmp;

									}
								}
								if (key.contains("N_Tx")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.N_Tx = (String) codeTmp;
									}
								}
								if (key.contains("CHGT")) {
									Object codeTmp = resultJson.get(key);

									if (codeTmp instanceof String) {
										callDropInformationdata.CHGT = (String) codeTmp;
									}
								}
								if (key.contains("BATL")) {
									Object codeTmp = resultJson.get(key);
									if (codeTmp instanceof String) {
										callDropInformationdata.BATL = (String) codeTmp;
									}
								}
							}
							// A record is added after all of its keys have been read, so any field
							// missing from the JSON keeps its "0" default.
							mCallDropBigDataList.add(callDropInformationdata);
							Log.i(TAG, "Time " + callDropInformationdata.timeStamp + " PLMN : " + callDropInformationdata.PLMN + " ACT_ : "
									+ callDropInformationdata.ACT_ + " LAC_ : " + callDropInformationdata.LAC_ + " TAC_ : "
									+ callDropInformationdata.TAC_ + " phid : " + callDropInformationdata.PhID + " Csta : "
									+ callDropInformationdata.Csta + " dlch : " + callDropInformationdata.DLCh + " EventType : "
									+ callDropInformationdata.Etyp + " MultiRab : " + callDropInformationdata.MuRB + " SipResponse : "
									+ callDropInformationdata.SIPR + " rsrp : " + callDropInformationdata.RxP0 + " rsrp1 : " + callDropInformationdata.RxP1
									+ " SNR0 : " + callDropInformationdata.SNR0 + " Rsrq : " + callDropInformationdata.RxQ0 + " Bler : "
									+ callDropInformationdata.BLER);
						}

						// CEND rows are counted whether or not they fall within the last month,
						// and they feed mTotalCallLog.
						if (type.contains("CEND")) {
							mCendCnt++;
						}
					}
				}
			}
			// True only when at least one drop within the last month was stored.
			if (mCallDropBigDataList.size() > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Turns each stored drop into a CALL_FAIL_INFO bundle and adds it to exactly one category
	 * counter. It returns false if any record throws during parsing, which leaves the remaining
	 * records unprocessed.
	 */
	private boolean makeCallFailLogText() {
		try {
			callFailInfoList.clear();
			Date date1 = new Date();
			Date date2 = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
			Calendar calendar = Calendar.getInstance();
			Date callFailTime;

			calendar.add(Calendar.MONTH, -1);
			int year_1m_ago = calendar.get(Calendar.YEAR);
			int month_1m_ago = calendar.get(Calendar.MONTH) + 1;
			int day_1m_ago = calendar.get(Calendar.DAY_OF_MONTH);
			m_Date = String.format(Locale.US, "%04d%02d%02d", year_1m_ago, month_1m_ago, day_1m_ago);
			try {
				// If mOpenDate is null or does not parse as yyyyMMdd (for example "unknown"),
				// date1 keeps the current time. The Korea filter below then skips every drop dated
				// before now.
				if (mOpenDate != null) {
					date1 = sdf2.parse(mOpenDate);
					Log.i(TAG, "mOpenDate : " + mOpenDate);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Counters are zeroed here; mTotalCallDrop is overwritten again with the list size in
			// getCallLogResult.
			mTotalCallDrop = 0;
			mNetworkDrop = 0;
			mEnviromentDrop = 0;
			mDeviceDrop = 0;
			mUsimDrop = 0;
			mUnknownDrop = 0;
			mCallConFail = 0;
			mNormalCallDrop = 0;

			for (int i = 0; i < mCallDropBigDataList.size(); i++) {
				String date = mCallDropBigDataList.get(i).timeStamp;
				// The yyyy-MM-dd pattern reads only the leading date, and text after it, such as
				// "_HH:mm:ss", is ignored. A two-digit-year stamp gets "20" prefixed first, and a
				// failed parse throws out to the outer catch.
				callFailTime = sdf.parse((date.substring(0, 2)).contains("20") ? date : "20" + date);

				if (!(date.substring(0, 2)).contains("20")) {
					Log.i(TAG, "timestamp2 : " + date);
				}

				String calltype = mCallDropBigDataList.get(i).Ctyp;

				String plmn = mCallDropBigDataList.get(i).PLMN;
				String act = mCallDropBigDataList.get(i).ACT_;
				try {
					// One drop with ACT equal to 4 is enough to ask the UI to show band
					// information; a non-numeric ACT is only logged.
					if (!mNeedDisplayBandInfo && !TextUtils.isEmpty(act) && Integer.parseInt(act) == 4)
						mNeedDisplayBandInfo = true;
				} catch (Exception e) {
					Log.i(TAG, "Check ACT error: " + e.getMessage());
				}
				String dlch = mCallDropBigDataList.get(i).DLCh;
				String callstate = mCallDropBigDataList.get(i).Csta;
				String eventtype = mCallDropBigDataList.get(i).Etyp;
				String cause = mCallDropBigDataList.get(i).CAUs;
				String multirab = mCallDropBigDataList.get(i).MuRB;
				String sip = mCallDropBigDataList.get(i).SIPR;
				String psc = mCallDropBigDataList.get(i).PhID;
				String rscp = mCallDropBigDataList.get(i).RxP0;
				String rsrp0 = mCallDropBigDataList.get(i).RxP0;
				String rsrp1 = mCallDropBigDataList.get(i).RxP1;
				String ecno = mCallDropBigDataList.get(i).RxQ0;
				String sinr = mCallDropBigDataList.get(i).SNR0;
				String rsrq = mCallDropBigDataList.get(i).RxQ0;
				String bler = mCallDropBigDataList.get(i).BLER;
				String tac = mCallDropBigDataList.get(i).TAC_;
				String phid = mCallDropBigDataList.get(i).PhID;

				Log.i(TAG, "Country code :" + SystemProperties.get("ro.csc.country_code"));
				// in Korea, drops before the service open date are skipped
				if (mCountryCode.equals("KOREA")) {
					if (date1.after(callFailTime)) {
						Log.i(TAG, "CallFail Log opendate : " + date1 + " callfailTime : " + callFailTime);
						continue;
					}
				}

				// Defaults of "0" parse cleanly, but a non-numeric string in any of these fields
				// throws and ends processing of all records.
				int nowEventType = Integer.valueOf(eventtype);
				int nowcallState = Integer.valueOf(callstate);
				int nowcallType = Integer.valueOf(calltype);
				int nowCause = Integer.valueOf(cause);
				int nowSipResponse = Integer.valueOf(sip);

				// typeFactory is pure, so every call here returns the same value. Because each
				// TypeName value has its own branch, each record lands in exactly one counter and
				// the final else is never reached.
				if (typeFactory(nowcallType, nowcallState, nowEventType, nowCause, nowSipResponse) == TypeName.Network) {
					mNetworkDrop++;
				} else if (typeFactory(nowcallType, nowcallState, nowEventType, nowCause, nowSipResponse) == TypeName.Environment) {
					mEnviromentDrop++;
				} else if (typeFactory(nowcallType, nowcallState, nowEventType, nowCause, nowSipResponse) == TypeName.Device) {
					mDeviceDrop++;
				} else if (typeFactory(nowcallType, nowcallState, nowEventType, nowCause, nowSipResponse) == TypeName.WrongUSIM) {
					mUsimDrop++;
				} else if (typeFactory(nowcallType, nowcallState, nowEventType, nowCause, nowSipResponse) == TypeName.Unknown) {
					mUnknownDrop++;
				} else if (typeFactory(nowcallType, nowcallState, nowEventType, nowCause, nowSipResponse) == TypeName.CallConFail) {
					mCallConFail++;
				} else if (typeFactory(nowcallType, nowcallState, nowEventType, nowCause, nowSipResponse) == TypeName.Normal) {
					mNormalCallDrop++;
				} else {
					Log.i(TAG, "No typeFactory");
				}

				// RSCP and RSRP0 both carry RxP0, ECNO and RSRQ both carry RxQ0, and PSC and PHID
				// both carry PhID.
				GDBundle gdCallFailInfoBundle = new GDBundle("CALL_FAIL_INFO");
				gdCallFailInfoBundle.putString("DATE", date);
				gdCallFailInfoBundle.putString("PLMN", plmn);
				gdCallFailInfoBundle.putString("ACT", act);
				gdCallFailInfoBundle.putString("CALLTYPE", calltype);
				gdCallFailInfoBundle.putString("CALLSTATE", callstate);
				gdCallFailInfoBundle.putString("EVENTTYPE", eventtype);
				gdCallFailInfoBundle.putString("CAUSE", cause);
				gdCallFailInfoBundle.putString("MULTIRAB", multirab);
				gdCallFailInfoBundle.putString("SIP", sip);
				gdCallFailInfoBundle.putString("PSC", psc);
				gdCallFailInfoBundle.putString("RSCP", rscp);
				gdCallFailInfoBundle.putString("RSRP0", rsrp0);
				gdCallFailInfoBundle.putString("RSRP1", rsrp1);
				gdCallFailInfoBundle.putString("ECNO", ecno);
				gdCallFailInfoBundle.putString("SINR", sinr);
				gdCallFailInfoBundle.putString("RSRQ", rsrq);
				gdCallFailInfoBundle.putString("BLER", bler);
				gdCallFailInfoBundle.putString("DLCH", dlch);
				gdCallFailInfoBundle.putString("TAC", tac);
				gdCallFailInfoBundle.putString("PHID", phid);

				callFailInfoList.add(gdCallFailInfoBundle);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Call types 4 to 6 go to the SIP-based classifier and all others to the event/cause
	 * classifier with "CS". For example, call type 5 with call state 3 gives CallConFail, while
	 * call type 1 with event 16 gives WrongUSIM.
	 */
	private TypeName typeFactory(int calltype, int callstate, int eventcause, int nowcause, int sip) {
		Boolean isvolte = calltype >= 4 && calltype <= 6;
		if (isvolte) {
			return typeFactoryVolte(sip, callstate, eventcause);
		} else {
			return typeFactoryCSCall(eventcause, nowcause, "CS");
		}
	}

	/**
	 * Only Device, Network and Environment lower the success rate in getCallLogResult; the other
	 * categories are counted and reported without changing the grade.
	 */
	public enum TypeName {
		Normal, Network, Environment, Device, Unknown, CallConFail, WrongUSIM
	}

	/**
	 * Classifies by event value first and, for some events, by cause. With the "CS" argument that
	 * typeFactory passes, isvolte is false, so the VoLTE-only branches under events 1 and 2 are
	 * not taken.
	 */
	private TypeName typeFactoryCSCall(int eventcause, int cause, String callnetwork) {
		Boolean isvolte = callnetwork == "VoLTE";
		switch (eventcause) {

		// For events 10 and 11, network-related causes map to Network, 16 to Normal and the long
		// list to Device. For example, event 10 with cause 50 is Device, and with cause 1 it is
		// Unknown.
		case 10:
		case 11:
			switch (cause) {
			case 34:
			case 38:
			case 41:
			case 42:
			case 43:
			case 44:
				return TypeName.Network;
			case 6:
			case 8:
				return TypeName.Network;
			case 16:
				return TypeName.Normal;
			case 3:
			case 28:
			case 29:
			case 30:
			case 31:
			case 47:
			case 49:
			case 50:
			case 55:
			case 57:
			case 58:
			case 63:
			case 65:
			case 68:
			case 69:
			case 70:
			case 79:
			case 81:
			case 87:
			case 88:
			case 91:
			case 95:
			case 96:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 111:
			case 127:
				return TypeName.Device;
			}
			return TypeName.Unknown;

		// Events 16 and 17 are WrongUSIM whatever the cause.
		case 16:
		case 17:
			return TypeName.WrongUSIM;

		case -1:
		case 0:
			return TypeName.Normal;

		// Events 1 and 2 use the same cause groups as 10 and 11, but the long list maps to
		// Environment instead of Device. For example, event 1 with cause 50 is Environment, and
		// with cause 7 it is Normal when isvolte is false.
		case 1:
		case 2:
			switch (cause) {
			case 34:
			case 38:
			case 41:
			case 42:
			case 43:
			case 44:
				return TypeName.Network;
			case 6:
			case 7:
			case 8:
				if (isvolte) {
					if (cause == 8) {
						return TypeName.Environment;
					}
					return TypeName.Network;
				} else {
					return TypeName.Normal;
				}
			case 16:
				return TypeName.Normal;
			case 3:
			case 28:
			case 29:
			case 30:
				if (isvolte) {
					return TypeName.Environment;
				}
				return TypeName.Normal;
			case 31:
			case 47:
			case 49:
			case 50:
			case 55:
			case 57:
			case 58:
			case 63:
			case 65:
			case 68:
			case 69:
			case 70:
			case 79:
			case 81:
			case 87:
			case 88:
			case 91:
			case 95:
			case 96:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 111:
			case 127:
				return TypeName.Environment;
			}
			return TypeName.Unknown;

		case 3:
		case 4:
			return TypeName.Environment;

		case 5:
			return TypeName.Network;
		}
		// Any event value not listed above, including ones above 17, is Unknown.
		return TypeName.Unknown;
	}

	/**
	 * Call state 3 is checked first, so it yields CallConFail whatever the SIP code.
	 */
	private TypeName typeFactoryVolte(int sipResponse, int callstate, int eventtype) {
		if (callstate == 3) {
			return TypeName.CallConFail;
		}
		// The SIP code is consulted only for call states 1 or 4, or event 20. For example, state 1
		// with SIP 503 is Network, and state 2 with event 0 is Unknown.
		if (callstate == 1 || callstate == 4 || eventtype == 20) {
			// classify by SIP response code
			switch (sipResponse) {
			case 0:
			case 200:
			case 380:
			case 415:
			case 486:
			case 487:
				return TypeName.Normal;
			case 403:
			case 404:
			case 408:
			case 480:
			case 500:
			case 501:
			case 502:
			case 503:
			case 504:
			case 603:
			case 1107:
			case 1701:
			case 5480:
			case 5503:
			case 6000:
				return TypeName.Network;
			case 606:
			case 1114:
			case 1401:
				return TypeName.Environment;
			case 1001:
				return TypeName.Device;
			default:
				return TypeName.Unknown;
			}
		} else {
			return TypeName.Unknown;
		}
	}

	@SuppressWarnings("unused")
	public void getWeeklyCallLog() {
		StringBuilder sb = new StringBuilder();
		for (String date : this.mWeekDate) {
			sb.append(date).append(",").append(this.weeklyCallSummary.get(date)).append(",").append(this.weeklyReceiveSummary.get(date)).append(";");
		}
		try {
			// When mWeekDate is empty the index is -1 and this throws; the exception is caught and
			// an empty string is sent.
			sb.deleteCharAt(sb.length() - 1);
		} catch (Exception e) {

			e.printStackTrace();
		}

		sendDiagMessage(new GDNotiBundle("WEEKLY_CALL_INFO").putString("WEEKLY_CALL", sb.toString()));
	}

	/**
	 * Formats call times both for the TIME field of each call bundle and for each line of
	 * call_log.txt.
	 */
	@SuppressLint("SimpleDateFormat")
	public final SimpleDateFormat YMDHMSFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * Sizes the eachCallDrop_Info array.
	 */
	private final int MAX_SAVE_COUNT = 40;
	/**
	 * Keyed by yyyyMMdd day; one map holds counts of dialed calls and the other counts of received
	 * calls for the last seven days.
	 */
	private Map<String, Integer> weeklyCallSummary;
	private Map<String, Integer> weeklyReceiveSummary;

	/**
	 * Walks the call-log cursor once. It counts calls by log type and call type, builds a
	 * CALL_DETAIL_INFO bundle per row and fills the weekly maps. It also writes the raw rows to
	 * call_log.txt and sends the totals; the counts it stores are later used by getCallLogResult's
	 * caller and the result message.
	 */
	private void getCallLogSummary() {

		callDetailInfo.clear();
		Cursor callLog = getCallHistoryCursor(mContext);

		StringBuilder CallData = new StringBuilder();
		weeklyCallSummary = new HashMap<String, Integer>();
		// Each initWeeklyCallSummary call also clears and refills mWeekDate, so both maps are
		// keyed by the same seven days.
		weeklyCallSummary = initWeeklyCallSummary();
		weeklyReceiveSummary = new HashMap<String, Integer>();
		weeklyReceiveSummary = initWeeklyCallSummary();
		// init data.
		String strFirstDate = null;
		String strEndDate = null;
		String callTime = "";
		String endCallThirdApp = "";

		int LVC4G = 0;
		int Dialed4G = 0;
		int CallMissed4G = 0;
		int Voicemail4G = 0;
		int LVC3G = 0;
		int Dialed3G = 0;
		int CallMissed3G = 0;
		int Voicemail3G = 0;
		int RejectedNum3G = 0;
		int RejectListNum3G = 0;
		int RejectedNum4G = 0;
		int RejectListNum4G = 0;
		int videoReceived = 0;
		int videoDialed = 0;
		int videoMissed = 0;
		int videoVoicemail = 0;
		int videoRejected = 0;
		int videoRejectList = 0;

		boolean mFoundEndTypeField;
		boolean mFoundThirdAppField;
		boolean mFoundLogTypeField;
		// Column presence is checked once; with a null cursor the list is empty and all three
		// flags are false.
		String[] columnName = callLog != null ? callLog.getColumnNames() : new String[0];
		mFoundEndTypeField = (Arrays.asList(columnName).contains("sec_end_type"));
		mFoundThirdAppField = (Arrays.asList(columnName).contains("sec_3rd_end_call"));
		mFoundLogTypeField = (Arrays.asList(columnName).contains("logtype"));

		// Zero means the open date is unknown, which turns off the Korea filter further down.
		long milliseconds = getServiceOpenDateinMillis();
		try {
			// With a null cursor this throws and is caught; the null check that follows keeps the
			// loop from running.
			callLog.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (callLog != null && callLog.getCount() > 0) {
			CallData = new StringBuilder();
			do {
				int gCallEndValue = -1;
				int logTypeValue = -1;
				endCallThirdApp = "";
				String sType = callLog.getString(callLog.getColumnIndex(TYPE));
				long callingTime = callLog.getLong(callLog.getColumnIndex(DATE));
				String strDuration = "";
				try {
					strDuration = callLog.getString(callLog.getColumnIndex(DURATION));
				} catch (Exception e) {
				}
				if (mFoundLogTypeField) {
					try {
						// When logtype is absent or unreadable the value stays -1. Such a row
						// matches no case of the switch below, so it is listed in the details but
						// not counted.
						logTypeValue = callLog.getInt(callLog.getColumnIndex(LOG_TYPE));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					if (mFoundEndTypeField) {
						gCallEndValue = callLog.getInt(callLog.getColumnIndex(SEC_END_TYPE));
					}
				} catch (Exception e) {
				}

				Date callDate = new Date(callingTime);

				callTime = YMDHMSFormat.format(callDate);

				try {
					if (mFoundThirdAppField) {
						// The stored package name is turned into its app label; if the package is
						// not installed, the label is left empty.
						String endCallThirdAppPackage = callLog.getString(callLog.getColumnIndex(END_CALL_THIRDAPP_NAME));

						if (endCallThirdAppPackage != null) {
							try {
								final PackageManager pm = mContext.getPackageManager();
								ApplicationInfo ai = pm.getApplicationInfo(endCallThirdAppPackage, 0);
								endCallThirdApp = pm.getApplicationLabel(ai).toString();
							} catch (final PackageManager.NameNotFoundException e) {
								endCallThirdApp = "";
							} catch (final Exception e2) {
								endCallThirdApp = "";
							}
						}
					}
				} catch (Exception e) {
				}

				// The raw line is appended before the Korea filter, so call_log.txt also holds
				// calls from before the open date that the bundles and counts leave out.
				CallData.append(String.format("%s,%s,%s,%s,%s\n", callTime, logTypeValue, sType, strDuration, gCallEndValue));

				// in Korea, calls before the service open date are skipped
				if (mCountryCode.equals("KOREA")) {
					// A continue inside do-while still jumps to moveToNext, so skipped rows also
					// skip the first/last date tracking and the weekly counts.
					if (milliseconds != 0) {
						if (callingTime < milliseconds) {
							continue;
						}
					}
				}

				GDBundle gdCallDetailInfoBundle = new GDBundle("CALL_DETAIL_INFO");
				gdCallDetailInfoBundle.putString("TIME", callTime);
				gdCallDetailInfoBundle.putString("LOGTYPE", String.valueOf(logTypeValue));
				gdCallDetailInfoBundle.putString("CALL_TYPE", sType);
				gdCallDetailInfoBundle.putString("DURATION", strDuration);
				gdCallDetailInfoBundle.putString("CALLENDTYPE", String.valueOf(gCallEndValue));
				gdCallDetailInfoBundle.putString("3RDCALLEND_APP", endCallThirdApp);

				callDetailInfo.add(gdCallDetailInfoBundle);

				// The TYPE column is compared as text against "1" to "6"; any other log type or
				// type value adds to no counter.
				switch (logTypeValue) {
				case LOG_TYPE_CALL:
					if (MESSAGE_TYPE_RECEIVED.equals(sType)) {
						LVC3G++;
					} else if (MESSAGE_TYPE_DIALED.equals(sType)) {
						Dialed3G++;
					} else if (MESSAGE_TYPE_MISSED.equals(sType)) {
						CallMissed3G++;
					} else if (MESSAGE_TYPE_VOICEMAIL.equals(sType)) {
						Voicemail3G++;
					} else if (MESSAGE_TYPE_REJECTED.equals(sType)) {
						RejectedNum3G++;
					} else if (MESSAGE_TYPE_REFUSEDLIST.equals(sType)) {
						RejectListNum3G++;
					}
					break;
				case LOG_TYPE_VOLTE_VOICE:
					if (MESSAGE_TYPE_RECEIVED.equals(sType)) {
						LVC4G++;
					} else if (MESSAGE_TYPE_DIALED.equals(sType)) {
						Dialed4G++;
					} else if (MESSAGE_TYPE_MISSED.equals(sType)) {
						CallMissed4G++;
					} else if (MESSAGE_TYPE_VOICEMAIL.equals(sType)) {
						Voicemail4G++;
					} else if (MESSAGE_TYPE_REJECTED.equals(sType)) {
						RejectedNum4G++;
					} else if (MESSAGE_TYPE_REFUSEDLIST.equals(sType)) {
						RejectListNum4G++;
					}
					break;
				case LOG_TYPE_VIDEO:
					if (MESSAGE_TYPE_RECEIVED.equals(sType)) {
						videoReceived++;
					} else if (MESSAGE_TYPE_DIALED.equals(sType)) {
						videoDialed++;
					} else if (MESSAGE_TYPE_MISSED.equals(sType)) {
						videoMissed++;
					} else if (MESSAGE_TYPE_VOICEMAIL.equals(sType)) {
						videoVoicemail++;
					} else if (MESSAGE_TYPE_REJECTED.equals(sType)) {
						videoRejected++;
					} else if (MESSAGE_TYPE_REFUSEDLIST.equals(sType)) {
						videoRejectList++;
					}
					break;
				}

				// The cursor is ordered newest first, so the first kept row gives the latest date
				// and the last row gives the earliest. If the last row is filtered out,
				// strFirstDate stays null.
				String date = time2String(callingTime);
				if (strEndDate == null) {
					strEndDate = date;
				}
				if (callLog.isLast()) {
					strFirstDate = date;
				}

				try {
					// Only calls after midnight six days ago are counted, dialed ("2") in one map
					// and received ("1") in the other. A null TYPE throws NullPointerException,
					// which is caught, so the row is skipped here only.
					if (getWeekAgo().before(new java.util.Date(callingTime))) {
						String typeName = sType;
						int count = 0;
						if (weeklyCallSummary.containsKey(date)) {
							count = weeklyCallSummary.get(date);
						}
						int ResCount = 0;
						if (weeklyReceiveSummary.containsKey(date)) {
							ResCount = weeklyReceiveSummary.get(date);
						}
						if (typeName.equals(MESSAGE_TYPE_DIALED)) {
							weeklyCallSummary.put(time2String(callingTime), count + 1);
						} else if (typeName.equals(MESSAGE_TYPE_RECEIVED)) {
							weeklyReceiveSummary.put(time2String(callingTime), ResCount + 1);
						}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			} while (callLog.moveToNext());
			// The file is written only when the cursor had rows; otherwise any call_log.txt from
			// an earlier run is left in place.
			callLog("call_log.txt", CallData.toString());
		}
		// Sent even with no rows, in which case both dates are null and all counts are zero.
		sendDiagMessage(new GDNotiBundle("CALLSUMMARY_TOTAL_INFO").putString("FIRSTDATE", strFirstDate).putString("LASTDATE", strEndDate)
				.putString("3G_CALL_RECEIVED", String.valueOf(LVC3G)).putString("3G_CALL_DIALED", String.valueOf(Dialed3G))
				.putString("3G_CALL_MISSED", String.valueOf(CallMissed3G)).putString("3G_CALL_VOICEMAIL", String.valueOf(Voicemail3G))
				.putString("3G_CALL_REJECTED", String.valueOf(RejectedNum3G)).putString("3G_CALL_REJECT_LIST", String.valueOf(RejectListNum3G))
				.putString("4G_CALL_RECEIVED", String.valueOf(LVC4G)).putString("4G_CALL_DIALED", String.valueOf(Dialed4G))
				.putString("4G_CALL_MISSED", String.valueOf(CallMissed4G)).putString("4G_CALL_VOICEMAIL", String.valueOf(Voicemail4G))
				.putString("4G_CALL_REJECTED", String.valueOf(RejectedNum4G)).putString("4G_CALL_REJECT_LIST", String.valueOf(RejectListNum4G))
				.putString("VIDEO_CALL_RECEIVED", String.valueOf(videoReceived)).putString("VIDEO_CALL_DIALED", String.valueOf(videoDialed))
				.putString("VIDEO_CALL_MISSED", String.valueOf(videoMissed)).putString("VIDEO_CALL_VOICEMAIL", String.valueOf(videoVoicemail))
				.putString("VIDEO_CALL_REJECTED", String.valueOf(videoRejected))
				.putString("VIDEO_CALL_REJECT_LIST", String.valueOf(videoRejectList)));

		// Totals combine 3G and 4G voice only; video calls are reported above but are left out of
		// these four counts.
		mReceivedCallCnt = LVC3G + LVC4G;
		mDialedCallCnt = Dialed3G + Dialed4G;
		mMissedCallCnt = CallMissed3G + CallMissed4G;
		mElseCnt = RejectListNum3G + RejectedNum3G + Voicemail3G + RejectListNum4G + RejectedNum4G + Voicemail4G;

		sendDiagMessage(new GDNotiBundle("CALLFAIL_LOG_INFO").putString("RECV", Integer.toString(mReceivedCallCnt))
				.putString("DIAL", Integer.toString(mDialedCallCnt)).putString("MISSED", Integer.toString(mMissedCallCnt))
				.putString("ELSE", Integer.toString(mElseCnt)).putString("OPENDATE", mOpenDate));

		// Sums all kept rows, not just the last seven days.
		mTotalCallLogforWeek = mReceivedCallCnt + mDialedCallCnt + mMissedCallCnt + mElseCnt;
		if (callLog != null) {
			callLog.close();
		}
	}

	/**
	 * Replaces DETECT_DIR/filename with the given data followed by a newline. Nothing is written
	 * if the directory does not exist, and write errors are only printed; the method is
	 * synchronized so concurrent callers do not interleave on the same file.
	 */
	public synchronized void callLog(String filename, String data) {

		if ((new File(DETECT_DIR)).exists() == false) {
			return;
		}

		BufferedWriter bufWriter;

		File file = new File(DETECT_DIR + File.separator + filename);
		try {
			if (file.exists()) {
				file.delete();
			}

			if (file.createNewFile()) {
				Log.i(TAG, "create file created");
			}
			// Append mode has no effect here because any existing file was deleted just before.
			bufWriter = new BufferedWriter(new FileWriter(file.getAbsolutePath(), true));
			bufWriter.write(String.format("%s", data));
			bufWriter.write("\n");
			bufWriter.flush();
			bufWriter.close();

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Chooses URI and projection by API level. API 26 to 28 use logs/call with the Oreo
	 * projection. API 29 and above use the maintenance URI with all columns in maintenance mode
	 * above 34, and otherwise the ROS projection, retrying with the Oreo projection if the query
	 * throws. Below 26 the standard call-log URI is used with the ALOHA projection, falling back
	 * to GB. The logtype filter applies to every query except the maintenance one.
	 */
	private Cursor getCallHistoryCursor(Context context) {
		Cursor callHistoryCursor;

		if (android.os.Build.VERSION.SDK_INT < 29 && android.os.Build.VERSION.SDK_INT >= 26) {
			callHistoryCursor = context.getContentResolver().query(CONTENT_URI_OREO, CALL_PROJECTION_OREO, getSelection(), null,
					android.provider.CallLog.Calls.DEFAULT_SORT_ORDER);
			Log.i(TAG, "Build.VERSION.SDK_INT : " + android.os.Build.VERSION.SDK_INT);
			return callHistoryCursor;
		} else {

			if (android.os.Build.VERSION.SDK_INT >= 29) {
				try {
					if (android.os.Build.VERSION.SDK_INT > 34 && mIsMaintenanceMode && Utils.isAgreeLogMaintenanceMode()) {
						Log.i(TAG, "getCallHistoryCursor() - Maintenance mode");
						callHistoryCursor = context.getContentResolver().query(CONTENT_URI_MAINTENANCE, null, null, null, DEFAULT_SORT_ORDER);
						if (callHistoryCursor != null) Log.i(TAG, "getCallHistoryCursor() - Maintenance mode cursor count : " + callHistoryCursor.getCount());
					} else {
						callHistoryCursor = context.getContentResolver().query(CONTENT_URI_OREO, CALL_PROJECTION_ROS, getSelection(), null,
								android.provider.CallLog.Calls.DEFAULT_SORT_ORDER);

					}
					Log.i(TAG, "CALL_PROJECTION_ROS Build.VERSION.SDK_INT : " + android.os.Build.VERSION.SDK_INT);
					return callHistoryCursor;
				} catch (Exception e) {
					callHistoryCursor = context.getContentResolver().query(CONTENT_URI_OREO, CALL_PROJECTION_OREO, getSelection(), null,
							android.provider.CallLog.Calls.DEFAULT_SORT_ORDER);
					return callHistoryCursor;
				}
			} else {
				try {
					callHistoryCursor = context.getContentResolver().query(CONTENT_URI, CALL_PROJECTION_ALOHA, getSelection(), null,
							android.provider.CallLog.Calls.DEFAULT_SORT_ORDER);
					return callHistoryCursor;
				} catch (Exception e) {
					callHistoryCursor = context.getContentResolver().query(CONTENT_URI, CALL_PROJECTION_GB, getSelection(), null,
							android.provider.CallLog.Calls.DEFAULT_SORT_ORDER);
					return callHistoryCursor;
				}
			}
		}

	}

	/**
	 * Formats in the default time zone, so the day keys match the dates from getWeekAgo and the
	 * current time.
	 */
	private String time2String(Long milli) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(new Date(milli));
	}

	/**
	 * Midnight six days ago, local time. Together with today this spans seven calendar days; the
	 * locale argument does not change the time zone.
	 */
	private Date getWeekAgo() {

		Calendar c = Calendar.getInstance(Locale.KOREA);
		c.add(Calendar.DATE, -6);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		return c.getTime();
	}

	/**
	 * Days from getWeekAgo to today as yyyyMMdd, in order; filled by getWeekDate and read by
	 * getWeeklyCallLog.
	 */
	private ArrayList<String> mWeekDate = new ArrayList<String>();

	/**
	 * Adds the given day, then recurses one day later until the day equals today. The start must
	 * not be later than today; from getWeekAgo it adds seven entries. Only the innermost call
	 * returns true, and callers ignore the result.
	 */
	private Boolean getWeekDate(Date date) {

		mWeekDate.add(time2String(date.getTime()));
		Calendar cal = null;

		ArrayList<String> weekZone = new ArrayList<String>();

		if (time2String(date.getTime()).equals(time2String(System.currentTimeMillis()))) {
			return true;
		} else {
			cal = Calendar.getInstance();
			cal.setTimeInMillis(date.getTime());
			cal.add(Calendar.DATE, 1);
			getWeekDate(new Date(cal.getTimeInMillis()));
		}
		return false;
	}

	private Map<String, Integer> initWeeklyCallSummary() {

		Map<String, Integer> map = new HashMap<String, Integer>();
		mWeekDate.clear();
		getWeekDate(getWeekAgo());
		// The map is seeded with zeros only when the walk gave exactly seven days; otherwise an
		// empty map is returned.
		if (mWeekDate.size() == 7) {
			for (String date : mWeekDate) {
				map.put(date, 0);
			}
		}
		return map;
	}

	/**
	 * Reads the activation date from ril.actdate, with "unknown" as the default. An empty,
	 * "unknown" or "0000"-containing value is retried through reflection on
	 * android.os.SystemProperties. On models whose name contains N96, it falls back to the first
	 * line of the call-fail files. The result is returned as found, so it may still be "unknown"
	 * or empty.
	 */
	public String getServiceOpenDate() {
		String opedate = "";

		String[] oCallfailDatPath = {"csdiag_callfail_count.dat", CALLFAIL_FILEPATH + OLD_FLAG};

		try {
			opedate = GdSystemProperties.get("ril.actdate", "unknown");
		} catch (Exception e) {
		}
		if (opedate == "" || opedate == "unknown" || opedate.contains("0000")) {

			try {
				Class foo = Class.forName("android.os.SystemProperties");
				Method method = foo.getMethod("get", new Class[]{String.class, String.class});
				opedate = (String) method.invoke(foo, "ril.actdate", "unknown");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (android.os.Build.MODEL.contains("N96")) {
			if (opedate == "" || opedate == "unknown" || opedate.contains("0000")) {

				// readFirstLine keeps the line of the last existing path in the array, so the .old
				// file wins when both files exist. The first tab field, in yy-MM-dd_HH:mm:ss form,
				// is reformatted as yyyyMMdd.
				String call_str = readFirstLine(oCallfailDatPath);
				if (call_str != null && call_str != "") {
					String[] callfail_array = call_str.split("\t");
					String callfailTime = callfail_array[0];

					SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd_HH:mm:ss");
					Date date = null;

					try {
						date = sdf.parse(callfailTime);
						SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
						opedate = sdf2.format(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return opedate;
	}

	/**
	 * Returns the first line of the last existing file in the array, or an empty string when none
	 * exists or the last one is empty. Each earlier reader is closed before the next is opened,
	 * and the finally block closes the last.
	 */
	private String readFirstLine(String[] oFilePathArray) {
		StringBuilder oRetStrBld = new StringBuilder();
		String oReadLine;
		FileReader oFr = null;
		BufferedReader oBr = null;
		try {
			for (String oFilePath : oFilePathArray) {
				File oFile = new File(oFilePath);
				if (oFile.exists()) {
					oRetStrBld = new StringBuilder();
					if (oBr != null) {
						try {
							oBr.close();
						} catch (Exception e) {
						}
					}
					oFr = new FileReader(oFile.getAbsolutePath());
					oBr = new BufferedReader(oFr);
					oReadLine = oBr.readLine();
					if (oReadLine != null) {
						oRetStrBld.append(oReadLine);
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (oFr != null) {
				try {
					oFr.close();
				} catch (Exception e) {
				}
			}

			if (oBr != null) {
				try {
					oBr.close();
				} catch (Exception e) {
				}
			}
		}
		return oRetStrBld.toString();
	}

	@SuppressWarnings("deprecation")
	public long getServiceOpenDateinMillis() {
		long result = 0;

		try {
			String opedate = "";
			opedate = getServiceOpenDate();

			if (opedate != null && opedate.length() == 8) {

				String year = opedate.substring(0, 4);
				String month = opedate.substring(4, 6);
				String day = opedate.substring(6, 8);

				Calendar cal = Calendar.getInstance();
				cal = Calendar.getInstance(Locale.KOREA);
				cal.set(Calendar.YEAR, Integer.parseInt(year));
				// Calendar months are zero-based, so a month text of "03" is set as 2.
				cal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
				cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);

				Log.i(TAG, "opendate :" + year + "/" + month + "/" + day + "/" + cal.getTimeInMillis());

				result = cal.getTimeInMillis();

			} else {
				result = 0;
			}
		} catch (Exception e) {
			result = 0;
		}
		return result; // 0 is invalid.
	}

	/**
	 * Replaces all but the last four characters with '*'. For example, a ten-character number
	 * becomes six asterisks followed by its last four characters. A number of four characters or
	 * fewer is returned unchanged, and null gives "".
	 */
	public String SetPhoneNumMask(String oPhoneNumber) {
		if (oPhoneNumber == null) {
			return "";
		}
		try {
			char[] tempChars = oPhoneNumber.toCharArray();
			int oLastIndex = oPhoneNumber.length() - 4;
			for (int i = 0; i < oLastIndex; i++) {
				tempChars[i] = '*';
			}
			return String.valueOf(tempChars);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	@SuppressLint("NewApi")
	public void getBlockedNumbers(Context context) {
		blockedCallInfo.clear();
		Cursor cursor = null;

		if (android.os.Build.VERSION.SDK_INT > 24) {

			Context mainContext = null;
			if (mIsMaintenanceMode && Utils.isAgreeLogMaintenanceMode()) {
				try {
					Class[] params = new Class[2];
					params[0] = UserHandle.class;
					params[1] = int.class;

					Method method = Context.class.getDeclaredMethod("createContextAsUser", params);
					Object object = null;
					method.setAccessible(true);

					object = method.invoke(mContext, UserHandle.getUserHandleForUid(0), 0);
					if (object != null) {
						mainContext = (Context) object;
					} else {
						Log.e(TAG, "getBlockedNumbers() ] mainContext is null in Maintenance mode.");
					}
				} catch (Exception e) {
					Log.e(TAG, "getBlockedNumbers() ] Get context Exception : " + e.getMessage());
				}
			}

			if (mainContext == null)
				mainContext = context;

			try {
				cursor = mainContext.getContentResolver().query(
						BlockedNumbers.CONTENT_URI,
						new String[]{
								BlockedNumbers.COLUMN_ID,
								BlockedNumbers.COLUMN_ORIGINAL_NUMBER,
								BlockedNumbers.COLUMN_E164_NUMBER
						},
						null,
						null,
						null);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						final int originalNumberIndex = cursor.getColumnIndex(BlockedNumbers.COLUMN_ORIGINAL_NUMBER);
						// Rows without the original-number column are skipped rather than added
						// with an empty number.
						if (originalNumberIndex >= 0) {
							final String blockedNumber = cursor.getString(originalNumberIndex);
							String strPhoneNumber;
							GDBundle gdBundle = new GDBundle("BLOCK_CALL_INFO");
							strPhoneNumber = SetPhoneNumMask(blockedNumber);
							Log.i(TAG, "blockedNumber : " + strPhoneNumber);

							gdBundle.putString("PHONE_NUMBER", strPhoneNumber);
							blockedCallInfo.add(gdBundle);
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				Log.e(TAG, "getBlockedNumbers() ] query Exception : " + e.getMessage());
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} else {
			Log.i(TAG, "getBlockedNumbers - Build.VERSION.SDK_INT <= 24");
		}
		return;
	}

	/**
	 * Builds "(logtype=100 OR logtype=500 OR logtype=1000)", which keeps voice, VoLTE and video
	 * rows.
	 */
	private String getSelection() {
		return "(" + LOG_TYPE + "=" + LOG_TYPE_CALL + " OR " + LOG_TYPE + "=" + LOG_TYPE_VIDEO + " OR " + LOG_TYPE + "=" + LOG_TYPE_VOLTE_VOICE + ")";
	}

	/**
	 * Total calls are CEND rows plus drops, and the rate is (total − device − network −
	 * environment drops) / total × 100. For example, with total 200 and 2 device, 3 network and 1
	 * environment drop, the rate is 194/200 = 97.00%, grade A, pass. Grades are S at 97.5 and
	 * above, A at 95, B at 90, C at 85 and D below 85; B, C and D give "check".
	 */
	private String getCallLogResult() {
		String callRate = "na";
		String strGrade = "na";
		String strResult = "pass";
		Log.i(TAG, "mCend : " + mCendCnt);
		// Counts every stored drop, including those makeCallFailLogText skipped before the open
		// date, which are missing from the category counters.
		mTotalCallDrop = mCallDropBigDataList.size();
		mTotalCallLog = mCendCnt + mTotalCallDrop;
		// With 100 or more calls the total is never zero, so the division cannot fail.
		if (mTotalCallDrop != 0 && mTotalCallLog >= 100) {

			Log.i(TAG, "mTotalCallLog: " + mTotalCallLog);
			Log.i(TAG, "mTotalCallDrop: " + mTotalCallDrop);
			double dCallrate = (((double) mTotalCallLog - ((double) mDeviceDrop + (double) mNetworkDrop + (double) mEnviromentDrop)) / (double) mTotalCallLog) * 100;
			Log.i(TAG, "dCallrate: " + dCallrate + "getCallLogResult mDeviceDrop : " + mDeviceDrop + " mNetworkDrop : " + mNetworkDrop
					+ " mEnviromentDrop : " + mEnviromentDrop);

			if (97.5d <= dCallrate) {
				strGrade = "S";
				strResult = "pass";
			} else if ((95.0d <= dCallrate) && (dCallrate < 97.5d)) {
				strGrade = "A";
				strResult = "pass";
			} else if ((90.0d <= dCallrate) && (dCallrate < 95d)) {
				strGrade = "B";
				strResult = "check";
			} else if ((85.0d <= dCallrate) && (dCallrate < 90d)) {
				strGrade = "C";
				strResult = "check";
			} else if (dCallrate < 85.0d) {
				strGrade = "D";
				strResult = "check";
			} else {
				strGrade = "";
				strResult = "";
			}
			callRate = String.format(Locale.US, "%.2f", dCallrate) + "%";
		} else if ((mTotalCallDrop >= 10) && (mTotalCallLog < 100) && (mTotalCallLog > 10)) {
			double dCallrate = (((double) mTotalCallLog - ((double) mDeviceDrop + (double) mNetworkDrop + (double) mEnviromentDrop)) / (double) mTotalCallLog) * 100;
			if (97.5d <= dCallrate) {
				strGrade = "S";
				strResult = "pass";
			} else if ((95.0d <= dCallrate) && (dCallrate < 97.5d)) {
				strGrade = "A";
				strResult = "pass";
			} else if ((90.0d <= dCallrate) && (dCallrate < 95d)) {
				strGrade = "B";
				strResult = "check";
			} else if ((85.0d <= dCallrate) && (dCallrate < 90d)) {
				strGrade = "C";
				strResult = "check";
			} else if (dCallrate < 85.0d) {
				strGrade = "D";
				strResult = "check";
			} else {
				strGrade = "E";
				strResult = "";
			}
			callRate = String.format(Locale.US, "%.2f", dCallrate) + "%";

		} else if (mTotalCallDrop == 0 && mTotalCallLog >= 100) { // 100% assumed
			strGrade = "S";
			strResult = "pass";
			callRate = String.format(Locale.US, "%.2f", 100.0) + "%";
			Log.i(TAG, "mTotalCallDrop == 0 && mTotalCallLog >= 100" + "mTotalCallLog mDeviceDrop : " + mDeviceDrop + " mNetworkDrop : " + mNetworkDrop
					+ " mEnviromentDrop : " + mEnviromentDrop);
		} else {

			// Anything else, such as 1 to 9 drops with fewer than 100 calls, reports grade "na"
			// but leaves strResult at "pass".
			Log.i(TAG, "mTotalCallLog: " + mTotalCallLog);
			Log.i(TAG, "mTotalCallDrop: " + mTotalCallDrop);
			callRate = "na";
			strGrade = "na";
		}

		sendDiagMessage(new GDNotiBundle("CALLDROP_TOTAL_INFO").putString("GRADE", strGrade).putString("CALLRATE", callRate)
				.putString("TOTAL_CALL_LOG", String.valueOf(mTotalCallLog)).putString("TOTAL_CALL_DROP", String.valueOf(mTotalCallDrop))
				.putString("TOTAL_DROP_DEVICE", String.valueOf(mDeviceDrop)).putString("TOTAL_DROP_NW", String.valueOf(mNetworkDrop))
				.putString("TOTAL_DROP_ENV", String.valueOf(mEnviromentDrop)).putString("TOTAL_DROP_USIM", String.valueOf(mUsimDrop))
				.putString("TOTAL_DROP_UNKN", String.valueOf(mUnknownDrop)).putString("TOTAL_DROP_CALLFAIL", String.valueOf(mCallConFail))
				.putString("TOTAL_DROP_NORMAL", String.valueOf(mNormalCallDrop)).putString("TOTAL_DROP_CEND", String.valueOf(mCendCnt)));
		return strResult;

	}

	/**
	 * Sends the three lists built during the run: call-fail bundles with the band-info flag,
	 * per-call details and masked blocked numbers.
	 */
	protected void SendResult() {

		sendDiagMessage(new GDNotiBundle("CALL_FAIL_TEST_RESULT").putBundleList("CALL_FAIL_LIST", callFailInfoList)
				.putBoolean("NEED_TO_DISPLAY_BAND_INFO", mNeedDisplayBandInfo));

		sendDiagMessage(new GDNotiBundle("CALL_DETAIL_INFO_RESULT").putBundleList("CALL_DETAIL_INFO_LIST", callDetailInfo));
		sendDiagMessage(new GDNotiBundle("BLOCK_CALL_INFO_RESULT").putBundleList("BLOCK_CALL_DETAIL_INFO_LIST", blockedCallInfo));
	}

	/**
	 * The bundle and sub-code are ignored; the result is built from the current counters only.
	 */
	@Override
	protected void setGdResult(ResultType mResultType, GDBundle gdBundle, int subCode) {
		this.setGdResult(mResultType);
	}

	protected void setGdResult(ResultType mResultType) {

		// CallDropCount_RF carries the total drop count from getCallLogResult, not a separate RF
		// category.
		GdResultTxt rtRootNode = new GdResultTxt("AG", "UpdateCallDrop_Result", Utils.getResultString(mResultType));

		rtRootNode.addValue("CallDropCount_Net", this.mNetworkDrop);
		rtRootNode.addValue("CallDropCount_Env", this.mEnviromentDrop);
		rtRootNode.addValue("CallDropCount_Dev", this.mDeviceDrop);
		rtRootNode.addValue("CallDropCount_RF", this.mTotalCallDrop);

		setResult(mResultType,
				new GdResultTxtBuilder(mContext, Utils.getResultString(mResultType), getDiagCode(), "", rtRootNode));
	}

	/**
	 * Any exception is reported as NA with whatever counters are set at that point, which may
	 * still hold values from an earlier run.
	 */
	@Override
	public void handleGdException(GDBundle gdBundle) {

		setGdResult(ResultType.NA);
	}

	public class callCallDropInfo {
		private String date;
		private String plmn;
		private String calltype;
		private String callstate;
		private String eventtype;
		private String cause;
		private String multirab;
		private String sip;
		private String psc;
		private String rscp;
		private String rsrp0;
		private String rsrp1;
		private String ecno;
		private String sinr;
		private String rsrq;
		private String bler;
		private String dlch;
	}

	private final String[] eachCallDrop_Info = new String[MAX_SAVE_COUNT];
	/**
	 * Text forms of the call-log TYPE codes 1 to 6, matched against the TYPE column as strings in
	 * getCallLogSummary.
	 */
	public final String MESSAGE_TYPE_RECEIVED = "1";
	public final String MESSAGE_TYPE_DIALED = "2";
	public final String MESSAGE_TYPE_MISSED = "3";
	public final String MESSAGE_TYPE_VOICEMAIL = "4";
	public final String MESSAGE_TYPE_REJECTED = "5";
	public final String MESSAGE_TYPE_REFUSEDLIST = "6";
	/**
	 * Category counters, reset in makeCallFailLogText and read by getCallLogResult and
	 * setGdResult.
	 */
	public int mTotalCallLogforWeek = 0;
	public int mTotalCallDrop = 0;
	public int mNetworkDrop = 0;
	public int mEnviromentDrop = 0;
	public int mDeviceDrop = 0;
	public int mUsimDrop = 0;
	public int mUnknownDrop = 0;
	public int mCallConFail = 0;
	public int mNormalCallDrop = 0;

	/**
	 * CEND rows plus stored drops, set in getCallLogResult.
	 */
	private int mTotalCallLog = 0;

	private int mReceivedCallCnt = 0;
	private int mDialedCallCnt = 0;
	private int mMissedCallCnt = 0;
	private int mElseCnt = 0;

	/**
	 * Bundle lists, each cleared by the method that fills it and sent together by SendResult.
	 */
	List<GDBundle> callFailInfoList = new ArrayList<GDBundle>();
	List<GDBundle> callDetailInfo = new ArrayList<GDBundle>();
	List<GDBundle> blockedCallInfo = new ArrayList<GDBundle>();

	private boolean mExistBigData = false;

	/**
	 * Number of CEND rows seen in the report database, reset at the start of
	 * readBigCallDropedData.
	 */
	private int mCendCnt = 0;

	/**
	 * One drop record built from a JSON row. Every field defaults to "0" so that fields missing
	 * from the JSON parse as 0 during classification; timeStamp is always overwritten from the
	 * row.
	 */
	private class callDropInformation {
		private String timeStamp = "9999-12-31";
		private String Ctyp = "0";
		private String Csta = "0";
		private String Etyp = "0";
		private String PLMN = "0";
		private String ACT_ = "0";
		private String RAC_ = "0";
		private String LAC_ = "0";
		private String TAC_ = "0";
		private String C_ID = "0";
		private String PhID = "0";
		private String DLCh = "0";
		private String RgSt = "0";
		private String RjCu = "0";
		private String Mo_S = "0";
		private String CAUs = "0";
		private String MuRB = "0";
		private String RSS0 = "0";
		private String RxP0 = "0";
		private String RxQ0 = "0";
		private String SNR0 = "0";
		private String RSS1 = "0";
		private String RxP1 = "0";
		private String RxQ1 = "0";
		private String SNR1 = "0";
		private String BLER = "0";
		private String D_Tx = "0";
		private String A_Tx = "0";
		private String I_RC = "0";
		private String SIPR = "0";
		private String GRIP = "0";
		private String PROX = "0";
		private String USB_ = "0";
		private String EARJ = "0";
		private String AUST = "0";
		private String CDTP = "0";
		private String TxAS = "0";
		private String F_Rx = "0";
		private String RSS2 = "0";
		private String RxP2 = "0";
		private String RxQ2 = "0";
		private String SNR2 = "0";
		private String RSS3 = "0";
		private String RxP3 = "0";
		private String RxQ3 = "0";
		private String SNR3 = "0";
		private String Tmod = "0";
		private String OLIX = "0";
		private String CLTC = "0";
		private String B4B3 = "0";
		private String C_Tx = "0";
		private String N_Tx = "0";
		private String CHGT = "0";
		private String BATL = "0";
	}

	@SuppressLint("InlinedApi")
	public final String[] CALL_PROJECTION = new String[]{
			android.provider.CallLog.Calls.TYPE,
			android.provider.CallLog.Calls.CACHED_NAME,
			android.provider.CallLog.Calls.NUMBER,
			android.provider.CallLog.Calls._ID,
			android.provider.CallLog.Calls.DATE,
			android.provider.CallLog.Calls.DURATION,
	};

	/**
	 * Smallest projection, used when the query with the ALOHA projection below API 26 throws.
	 */
	public final String[] CALL_PROJECTION_GB = new String[]{
			android.provider.CallLog.Calls.NUMBER,
			android.provider.CallLog.Calls.DATE,
			android.provider.CallLog.Calls.DURATION,
			android.provider.CallLog.Calls.TYPE,
	};

	public final String[] CALL_PROJECTION_ALOHA = new String[]{
			android.provider.CallLog.Calls.NUMBER,
			android.provider.CallLog.Calls.DATE,
			android.provider.CallLog.Calls.DURATION,
			android.provider.CallLog.Calls.TYPE,
			LOG_TYPE
	};

	/**
	 * Adds logtype and sec_end_type; used on API 26 to 28 and as the fallback on API 29 and above.
	 */
	public final String[] CALL_PROJECTION_OREO = new String[]{
			android.provider.CallLog.Calls.NUMBER,
			android.provider.CallLog.Calls.DATE,
			android.provider.CallLog.Calls.DURATION,
			android.provider.CallLog.Calls.TYPE,
			LOG_TYPE,
			SEC_END_TYPE
	};

	/**
	 * Adds the third-party end-call column, used on API 29 and above outside maintenance mode.
	 */
	public final String[] CALL_PROJECTION_ROS = new String[]{
			android.provider.CallLog.Calls.NUMBER,
			android.provider.CallLog.Calls.DATE,
			android.provider.CallLog.Calls.DURATION,
			android.provider.CallLog.Calls.TYPE,
			LOG_TYPE,
			SEC_END_TYPE,
			END_CALL_THIRDAPP_NAME
	};

	private boolean mIsExistBigData = false;
	/**
	 * Set at the start of each startDiagnosis; selects the maintenance-mode call-log URI and the
	 * user-0 blocked-number lookup.
	 */
	private boolean mIsMaintenanceMode = false;
	/**
	 * Reset per run and set by makeCallFailLogText when any drop reports ACT 4.
	 */
	private boolean mNeedDisplayBandInfo = false;
}
