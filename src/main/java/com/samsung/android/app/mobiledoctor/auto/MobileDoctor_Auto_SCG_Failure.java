/*
 * Reports recent SCG failure records found in the device's communication big-data log.
 * startDiagnosis returns NS for a test SIM on a Korea target, NA for an excepted code, and NS for
 * Wi-Fi-only devices or devices without 5G support. Otherwise readSGCFailLogFile turns each SCGF
 * log entry into a tab-separated line held in SCGFail_info_Lines. makeSCGFLogText then keeps the
 * lines dated within the past month as bundles in mSub6FailList. Any kept entries are sent in a
 * notification and graded CHECK. Lines that exist but none of which are recent give NA, and no
 * lines at all give PASS.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdCpManager;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno (DiagType = DiagType.AUTO, DiagCode = "AGJ", Repair = false)
public class MobileDoctor_Auto_SCG_Failure extends MobileDoctorBase {

	private static String TAG = "MobileDoctor_Auto_SCG_Failure";

	/* Field positions in a composed SCGF line */
	private final int SCGF_LOG_DATE = 0;
	// Values sit in odd slots and the even slots become tab separators, so a composed line reads
	// date, PLMN, TAC, LTE band, NR band, fail type, which matches the *_TEST positions below.
	private final int SCGF_LOG_PLMN = 1;
	private final int SCGF_LOG_TAC = 3;
	private final int SCGF_LOG_LTEBAND = 5;
	private final int SCGF_LOG_NRBAND = 7;
	private final int SCGF_LOG_FAILTYPE = 9;

	/* Field positions after splitting a stored SCGF line by tabs */
	private final int SCGF_LOG_DATE_TEST = 0;
	private final int SCGF_LOG_PLMN_TEST = 1;
	private final int SCGF_LOG_TAC_TEST = 2;
	private final int SCGF_LOG_LTEBAND_TEST = 3;
	private final int SCGF_LOG_NRBAND_TEST = 4;
	private final int SCGF_LOG_FAILTYPE_TEST = 5;
	
	private final int NRHT_LOG_DATE = 0;
	private final int NRHT_LOG_ST = 1;
	private final int NRHT_LOG_ET = 3;
	
	private final int NRHT_LOG_DATE_TEST = 0;
	private final int NRHT_LOG_ST_TEST = 1;
	private final int NRHT_LOG_ET_TEST = 2;	
	
	public static int mTotalSCGFail = 0;
	// Number of SCGF lines composed by the last read; it is reset at the start of each read.
	private int logCount = 0;
	private final String DEFAULT_NETWORK_MODE_PROPERTY_NAME = "ro.telephony.default_network";
	
	String mSCGFailLogInfoList = "";

	// Cleared at the start of each run, filled by makeSCGFLogText and sent by SendResult.
	List<GDBundle> mSub6FailList = new ArrayList<GDBundle>();
	public String mTotalResult = "";
	public boolean mIsSupport5G = false;
	
	
	private List<String> SCGFail_info_Lines = new ArrayList<>();
	private List<String> NRHT_info_Lines = new ArrayList<>();
	// Cutoff date in yyyyMMdd form, set by makeSCGFLogText.
	private String m_Date;
	
	@Override
	public void Initialize(Context context, Handler handler) {
		mContext = context;
	}

	@Override
	public void startDiagnosis(GDBundle bundle) {

		Log.i(TAG, "startDiagnosis");
		
		// A test SIM on a device whose TARGET_KOREA preference is "true" sends a TEST_SIM
		// notification and reports NS.
		if(GdCpManager.mIsTestSimCard && 
				GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true"))
		{
			Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
		    sendDiagMessage(new GDNotiBundle("TEST_SIM").
				putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));

			setGdResult(ResultType.NS);
			return;
		}
		
		mIsSupport5G = getIs5Gsupport();
		Log.i(TAG, "mIsSupport5G = " + mIsSupport5G);
		if(isExceptedTest(getDiagCode()) || DeviceInfoManager.mWifiOnly == true || !mIsSupport5G)
		{
			if(isExceptedTest(getDiagCode())){
				Log.i(TAG, "not support");
				setGdResult(ResultType.NA);
				Log.i(TAG, "[total count] na isExceptedTest(getDiagCode()) == true");
			}else if(DeviceInfoManager.mWifiOnly == false && mIsSupport5G){	
				Log.i(TAG, "not support");
				setGdResult(ResultType.NA);
				Log.i(TAG, "[total count] na");
			}else{
				// Reached for Wi-Fi-only devices or devices without 5G support.
				Log.i(TAG, "not support");
				setGdResult(ResultType.NS);
				Log.i(TAG, "[total count] DeviceInfoManager.mWifiOnly || mIsSupport5G==false");

			}
		}else 
		{
			 mSub6FailList.clear();
			 // A false return covers non-DQA models, a missing big-data list, no SCGF lines and
			 // read errors, and all of these report PASS.
			 if(getSCGFailInfo() == true)
			 {
			 	// Lines were found, but none fell on or after the cutoff, or every entry failed to
			 	// parse.
			 	if(mSub6FailList.size() > 0) {

			 		sendDiagMessage(ResultType.CHECK);
					Log.i(TAG, "mSub6FailList.size() > 0");
			 	}
			 	else{
					setGdResult(ResultType.NA);
					Log.i(TAG, "[total count] na");
			 	}
				
			 }else{
				 setGdResult(ResultType.PASS);
				 Log.i(TAG, "[total count] pass");
			 	}

			}
		}
	
	private boolean getIs5Gsupport(){
		int defaultNetPrefValue;
		try{
			// A non-numeric property value throws and falls through to false. Values above 22
			// count as 5G support: 23 gives true and 22 gives false.
			defaultNetPrefValue = Integer.parseInt(SemCompat.semGetTelephonyProperty(0, DEFAULT_NETWORK_MODE_PROPERTY_NAME, "0"));
			Log.i(TAG, "getIs5Gsupport = " + defaultNetPrefValue);
			if (defaultNetPrefValue > 22) {
				return true;
			} 
			return false;
		} catch(Exception e) {
			e.printStackTrace();
		} catch(Error e) {
			e.printStackTrace();
		}
		return false;
	}
	
	// Returns true only when the read finds at least one SCGF line and the filtering step
	// completes.
	private boolean getSCGFailInfo() {

		boolean isSuccess = readSGCFailLogFile();
		if (isSuccess == false)
			return false;
		
		isSuccess = makeSCGFLogText();
		if (isSuccess == true)
		{
			return true;
		}
		return false;
	}

	private boolean readSGCFailLogFile() {
		try {

			logCount = 0;

			// Only DQA models are read; every other model returns false here.
			if(MainReportDatabaseManager.isDqaModel()) {

				int iteration_index = 0;
				String[] arrLine = null;
				String logTime = null;
				String logTitle = null;
				String logInfo = null;				
				String updateSCGFLineText = null;
				List<String> scgf_arr_line_list = new ArrayList<String>();
				int result_GD_index = 0;	
				
				SCGFail_info_Lines.clear();
				String[] SCGFailLine = new String[10];
				
				List<String> communicationBigData_arr_line_list = MainReportDatabaseManager.getCommunicationBigData();
				
				if(communicationBigData_arr_line_list == null)
					return false;

				lineLoop:
				for (String curStrLine : communicationBigData_arr_line_list) {

					// Fields beyond the third are ignored.
					arrLine = curStrLine.split("\t");
					// A line with fewer than three tab fields is skipped.
					if (arrLine.length >= 3) {

						logTime = arrLine[0];
						logTitle = arrLine[1];
						logInfo = arrLine[2];
					} else {
						continue;
					}

					// Every slot is reset for each line, so values from an earlier entry never
					// carry over.
					for (iteration_index = 0; iteration_index < 10; iteration_index++) {

						SCGFailLine[iteration_index] = "0";
					}

					if (logTitle.contains("SCGF")) 
					{
						updateSCGFLineText = logTime + "\t";
						
						// An entry whose info is not valid JSON is skipped and not counted.
						if(MainReportDatabaseManager.valid_json(logInfo)) 
						{
							Log.i(TAG, "SCGF :: " + logInfo);
							// Braces and quotes are stripped, and the pairs are split on commas;
							// for example, {"PLMN":"x","TAC":"y"} yields PLMN:x and TAC:y.
							arrLine = logInfo.replaceAll("\\{|\\}|\"", "").split(",");

							for (String stringData : arrLine) 
							{
								if (stringData.contains(":")) {

									result_GD_index = 0;
									// The split stops at the first colon, so a value that contains
									// colons stays whole; keys must match exactly, including case.
									scgf_arr_line_list = java.util.Arrays.asList(stringData.split(":", 2));
									
									if (scgf_arr_line_list.get(result_GD_index).equals("PLMN"))
										SCGFailLine[SCGF_LOG_PLMN] = scgf_arr_line_list.get(result_GD_index + 1);

									if (scgf_arr_line_list.get(result_GD_index).equals("TAC"))
										SCGFailLine[SCGF_LOG_TAC] = scgf_arr_line_list.get(result_GD_index + 1);

									if (scgf_arr_line_list.get(result_GD_index).equals("LBnd")) {
											SCGFailLine[SCGF_LOG_LTEBAND] = scgf_arr_line_list.get(result_GD_index + 1);
									}

									if (scgf_arr_line_list.get(result_GD_index).equals("NBnd")) {
											SCGFailLine[SCGF_LOG_NRBAND] = scgf_arr_line_list.get(result_GD_index + 1);
									}
									if (scgf_arr_line_list.get(result_GD_index).equals("Ftyp")) {

										// Entries with fail type "L" are skipped entirely
										if (scgf_arr_line_list.get(result_GD_index + 1).contentEquals("L"))
											continue lineLoop;
										else
											SCGFailLine[SCGF_LOG_FAILTYPE] = scgf_arr_line_list.get(result_GD_index + 1);
									}
								}
							}

							// The loop starts at slot 1 because the timestamp and its tab are
							// already prefixed; slot 0 is never appended.
							for (iteration_index = 1; iteration_index < 10; iteration_index++) {

								if (iteration_index % 2 == 0) {
									SCGFailLine[iteration_index] = "\t";
								} else if (SCGFailLine[iteration_index] == null || SCGFailLine[iteration_index].equals("0")) {
									SCGFailLine[iteration_index] = "0";
								}

								updateSCGFLineText = updateSCGFLineText + SCGFailLine[iteration_index];
							}

							// A zero count after the loop makes the read return false.
							logCount += 1;
							SCGFail_info_Lines.add(updateSCGFLineText);
						}
					}
				}

				if(logCount != 0) {
					return true;
				}else {
					return false;
				}
			}else {
				return false;
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Read Exception: " + e.getMessage());
			return false;
		} 
	}

	private boolean makeSCGFLogText() {
		
		try {
			
			// The cutoff is one month before now; Calendar months are zero-based, hence the plus
			// one.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -1);

			int intYear = cal.get(Calendar.YEAR);
			int intMonth = cal.get(Calendar.MONTH) + 1;
			int intDay = cal.get(Calendar.DAY_OF_MONTH);

			m_Date = String.format(Locale.US,"%04d%02d%02d", intYear, intMonth, intDay);
			Log.i(TAG, "m_Date: " +m_Date);
			
			if (SCGFail_info_Lines.size() > 0) 
			{
				String year = null;
				String date = null;
				String PLMN = null;
				String TAC = null;
				String LTEBAND = null;
				String NRBAND = null;
				String FAILTYPE = null;
				String TIME = null;

				for(int index = 0; index < SCGFail_info_Lines.size(); index++)
				{
					try {
					String[] info_array = SCGFail_info_Lines.get(index).split("\t");
					int info_length = info_array.length;
					if(info_length > 0)
					{
						year = info_array[SCGF_LOG_DATE_TEST];
						// A timestamp without a four-digit year gets "20" prefixed.
						// Underscores become spaces, dashes are removed, and the first 8
						// characters are kept, so "YY-MM-DD_..." becomes "20YYMMDD".
						if(Utils.isFourDigitYear(year))
						{
							date = year.replace("_", " ").replace("-", "").substring(0, 8);
						}else
						{
							date = ("20" + year).replace("_", " ").replace("-", "").substring(0, 8);
						}
					}else
					{
						year = "no data";
						date = "no data";
					}
					
					// Lines dated on or after the cutoff are kept. A non-numeric date, or a
					// timestamp under 8 characters, throws here, and that entry is skipped.
					if(Integer.valueOf(date) >= Integer.valueOf(m_Date))
					{
						PLMN = SCGF_LOG_PLMN_TEST < info_length ? String.valueOf(info_array[SCGF_LOG_PLMN_TEST]) : "no data";
						TAC = SCGF_LOG_TAC_TEST < info_length ? String.valueOf(info_array[SCGF_LOG_TAC_TEST]) : "no data";
						LTEBAND = SCGF_LOG_LTEBAND_TEST < info_length ? String.valueOf(info_array[SCGF_LOG_LTEBAND_TEST]) : null;
						NRBAND = SCGF_LOG_NRBAND_TEST < info_length ? String.valueOf(info_array[SCGF_LOG_NRBAND_TEST]) : "no data";
						FAILTYPE = SCGF_LOG_FAILTYPE_TEST < info_length ? String.valueOf(info_array[SCGF_LOG_FAILTYPE_TEST]) : null;

						GDBundle scgf = new GDBundle("SCGF_INFO");
						// DATE holds the raw timestamp, not the trimmed yyyyMMdd form.
						scgf.putString("DATE", year);
						scgf.putString("PLMN", PLMN);
						scgf.putString("TAC", TAC);
						scgf.putString("LTEBAND", LTEBAND);
						scgf.putString("NRBAND", NRBAND);
						scgf.putString("FAILTYPE", FAILTYPE);
						scgf.putString("TIME", TIME);
						mSub6FailList.add(scgf);
					}
					} catch (Exception e) {
						Log.e(TAG, "Entry skipped: " + e.getMessage());
					}
				}
			}else {

				Log.i(TAG, "mSCGFailLogInfoList : " + "null");
				return false;
			}
		}	
		catch (Exception e) 
		{
			Log.e(TAG, "Read Exception: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	// Sends the SCGF_LIST notification only when at least one entry was kept.
	protected void SendResult()
	{
		if (mSub6FailList.size() > 0)
		{
		    sendDiagMessage(new GDNotiBundle("SCGF_TEST_RESULT").
		    		putBundleList("SCGF_LIST", mSub6FailList));
			Log.i(TAG, "mSub6FailList.size() : " + mSub6FailList.size());
		}
	}
	
	// The notification is sent before the result is set.
	private void sendDiagMessage(final ResultType resultType) 
	{
		SendResult();
		setGdResult(resultType);
		
	}
	// Builds the result text with the "AG" code and the "SCG_failure" label, and adds no values.
	private void setGdResult(final ResultType resultType)
	{
		GdResultTxt txt = new GdResultTxt("AG",
				"SCG_failure", Utils.getResultString(resultType));

		setResult(resultType, new GdResultTxtBuilder(mContext, 
				Utils.getResultString(resultType), 
				getDiagCode(), "", txt));
	}
	
	// Any exception reported through this hook becomes NA.
	@Override
	public void handleGdException(GDBundle gd) {

		setGdResult(ResultType.NA);
	}

	@Override
	protected void setGdResult(ResultType resultType, GDBundle gd, int errCode) {
		setGdResult(resultType);
	}
}
