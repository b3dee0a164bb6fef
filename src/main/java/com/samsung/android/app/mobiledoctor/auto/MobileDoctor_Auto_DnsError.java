/*
 * Rates mobile-data DNS failures recorded on the device. startDiagnosis first stops early for a
 * test SIM on a Korea-targeted build. Otherwise it calls checkMobileDataDNSFile, which has
 * DecryptFile read each line of a log file under /data/log/err, shift it back character by
 * character with decrypt, and store it in DnsError_List. The same call builds one DNS_INFO bundle
 * per well-formed line, with the app label and icon. startDiagnosis then rates CHECK if any line's
 * fail count reaches 20, PASS if none does, and NA or NS when data is missing or the device is
 * Wi-Fi only, and finally sends the bundles.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdCpManager;
import com.samsung.android.app.mobiledoctor.GdPreferences;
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

@DiagnosticsUnitAnno(DiagCode = "AGH", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_DnsError extends MobileDoctorBase{

    private static String TAG = "MobileDoctor_Auto_DnsError";
	private final String DETECT_DIR = "/data/log/err";
	private final String CSDIAG_MOBILEDATADNSERROR_FILENAME = "mobiledata_dns.dat";
	/**
	 * Holds one shifted-back line of the log file per entry; checkMobileDataDNSFile clears and
	 * refills it, then startDiagnosis reads it again for the fail counts.
	 */
	private List<String> DnsError_List = new ArrayList<String>();
	public boolean existFile = false;
	public boolean isS10 = false;
	List<String> mDnsError_List;
	/**
	 * One DNS_INFO bundle per parsed line, cleared at the start of each run and sent by
	 * SendResult.
	 */
	List<GDBundle> mDNSList;


	public MobileDoctor_Auto_DnsError(){
		mDnsError_List = new ArrayList<String>();
		mDNSList = new ArrayList<GDBundle>();
	}

	@Override
	public void Initialize(Context context,Handler handler) {
		mContext = context;
	}

	@Override
	public void startDiagnosis(GDBundle params) {
		Log.i(TAG, "startDiagnosis");

		// A test SIM on a Korea-targeted build ends the run as NS right here, so no
		// DNS_TEST_RESULT message is sent for it.
		if(GdCpManager.mIsTestSimCard && GdPreferences.get(mContext,"TARGET_KOREA","false").contentEquals("true")){
			Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
			sendDiagMessage(new GDNotiBundle("TEST_SIM")
					.putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
			setGdResult(Defines.ResultType.NS);
			return;
		}

		String GDSCAN_RESULTAG = "DataDns||na";
		existFile = false;
		if(Build.MODEL.contains("G97"))
			isS10 = true;
		else
			isS10 = true;

		if(!isExceptedTest(getDiagCode()) && isS10){

			mDNSList.clear();

			// Must run before the loop below, because it clears and refills both DnsError_List and
			// mDNSList.
			existFile = checkMobileDataDNSFile();

			if(!DeviceInfoManager.mWifiOnly && existFile) {
				try{
					int i;
					// A file that exists but is empty leaves the list empty, so i stays 0, equals
					// the size, and the result is PASS.
					for (i = 0; i < DnsError_List.size();i++){
						// Splits on a tab or a single space, and field 4 is the fail count. A line
						// with fewer than five fields or a non-numeric count throws, and the whole
						// run becomes NA.
						String[] arr_data = DnsError_List.get(i).split("\t| ");
						int check_count = 20;
						int err_count = Integer.parseInt(arr_data[4]);
						// The first line with 20 or more fails ends the scan as CHECK; for
						// example, a count of 25 stops the loop there, while 19 lets it go on.
						if(err_count >= check_count){
							GDSCAN_RESULTAG = "DataDns||check";
							setGdResult(Defines.ResultType.CHECK);
							break;
						}
					}
					// no entry reached the failure threshold
					if(i == DnsError_List.size()){
						GDSCAN_RESULTAG = "DataDns||pass";
						setGdResult(Defines.ResultType.PASS);
					}

				}catch (Exception e){
					Log.i(TAG,"Exception "+e  );
					setGdResult(Defines.ResultType.NA);
				}
			}
			else if(isExceptedTest(getDiagCode())||DeviceInfoManager.mWifiOnly){
				if(isExceptedTest(getDiagCode())){
					setGdResult(Defines.ResultType.NA);
				}else if(!isExceptedTest(getDiagCode()) && DeviceInfoManager.mWifiOnly) {
					setGdResult(Defines.ResultType.NS);
					Log.i(TAG, "Result NS");
					}
			}
			else{
				// Mobile data is available but the log file is missing, so there is nothing to
				// rate.
				setGdResult(Defines.ResultType.NA);
			}
		}
		else {
			setGdResult(Defines.ResultType.NA);
		}

		// Sent on every path except the test-SIM return, even when the list is empty.
		SendResult(GDSCAN_RESULTAG);
	}

	protected void SendResult(String resultAG) {
		sendDiagMessage(new GDNotiBundle("DNS_TEST_RESULT")
				.putBundleList("DNS_LIST", mDNSList));
		Log.i(TAG,"mDNSList.size() : "+mDNSList.size());
	}


	/**
	 * Returns true only if the log file exists; any exception while building bundles outside the
	 * inner catch gives false.
	 */
	public boolean checkMobileDataDNSFile() {
		boolean bReturn = false;
		try {
			PackageManager pm = mContext.getPackageManager();
			File DETECT_FILE = null;
			int MESSAGE_SIZE = 12;

			DnsError_List.clear();
			DETECT_FILE = new File(DETECT_DIR + "/" + CSDIAG_MOBILEDATADNSERROR_FILENAME);

			// Reading happens before the exists check: a missing file makes FileReader throw
			// inside DecryptFile, which catches it, so the list stays empty and the method returns
			// false.
			DecryptFile(DETECT_DIR + "/" + CSDIAG_MOBILEDATADNSERROR_FILENAME);

			if (DETECT_FILE.exists()) {
				bReturn = true;
				for(int i = 0; i < DnsError_List.size(); i++){
					String StringArray[] = DnsError_List.get(i).split(" ");
					// Only lines with at least ten space-separated tokens become bundles. Token 8
					// is the package, and tokens 9 onward, joined with single spaces, form the
					// network name; for example, tokens 9 and 10 being My and Net give My Net.
					if(StringArray.length > (MESSAGE_SIZE - 3)) {
						StringBuilder sb = new StringBuilder();
						sb.append(StringArray[(MESSAGE_SIZE - 3)]);
						for (int index = (MESSAGE_SIZE - 2); index < StringArray.length; index++)
							sb.append(" ").append(StringArray[index]);
						try {
							ApplicationInfo app = null;
							String appName = "";
							String iconString = "";
							// An unknown package leaves the label and icon empty, but the bundle
							// is still added.
							try {
								app = pm.getApplicationInfo(StringArray[8], 0);
								appName = pm.getApplicationLabel(app).toString();
								iconString = Utils.getIconStringByapp(pm,StringArray[8]);
								appName = (app != null) ? pm.getApplicationLabel(app).toString() : "(unknown)";
							} catch (PackageManager.NameNotFoundException e){

							}
							if(appName == null)
								continue;
							GDBundle gdBundle = new GDBundle("DNS_INFO");
							gdBundle.putString("DATE", StringArray[0]);
							gdBundle.putString("NWTYPE", StringArray[1]);
							gdBundle.putString("ERRORREASON", StringArray[2]);
							gdBundle.putString("CACHE", StringArray[3]);
							gdBundle.putString("RSSIBAR", StringArray[7]);
							gdBundle.putString("FAILCOUNT", StringArray[4]);
							gdBundle.putString("ISGOOGLE_QUERY_SUCCESS", StringArray[5]);
							gdBundle.putString("ROAM", StringArray[6]);
							gdBundle.putString("APPICON", iconString);
							gdBundle.putString("PACKAGE", appName);
							gdBundle.putString("NETWORKNAME", sb.toString());
							mDNSList.add(gdBundle);
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
					}
				}
			}
			else {
				bReturn = false;
			}
		} catch (Exception e) {
			Log.i(TAG,"Exception"+e);
			e.printStackTrace();
			bReturn = false;
		}
		return bReturn;
	}

	/**
	 * Appends each line, shifted back with key 54, to DnsError_List. An IOException stops the
	 * reading and keeps the lines read so far.
	 */
	public void DecryptFile(String csFile) {
		try {
			int key = 54;
			File file =new File(csFile);
			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr);
			String strLine = "";
			while((strLine = br.readLine()) != null) {
				if(strLine != null)
				{
					String str = decrypt(strLine, key);
					DnsError_List.add(str);
				}
			}
			br.close();
			fr.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works one character at a time: codes below 96, and 'v', first drop by 32, then the shift is
	 * subtracted, and a negative result wraps by adding 127. For 'A' (65): 65 - 32 = 33, 33 - 54 =
	 * -21, and -21 + 127 = 106, which is 'j'.
	 */
	public static String decrypt(String message, int shift) {
		String str = "";
		int length = message.length();
		for(int x = 0; x < length; x++) {
			int c = message.charAt(x);
			if(c < 96 || c == 'v') {
				c -= 32;
			}

			if(c - shift < 0) {
				str += (char)((c - shift) + 127);
			}
			else {
				str += (char)(c - shift);
			}
		}
		return str;
	}


	/**
	 * Wraps the result type in result text for the AG group and passes it to setResult; every
	 * outcome of this unit goes through here.
	 */
	private void setGdResult(Defines.ResultType resultType) {
		GdResultTxt gdResultTxt = new GdResultTxt("AG","UpdateDNSerror_Result",Utils.getResultString(resultType));
		GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(mContext,Utils.getResultString(resultType), getDiagCode(), "",gdResultTxt);
		setResult(resultType, gdResultTxtBuilder);
	}


	@Override
	public void handleGdException(GDBundle response) {
		setGdResult(Defines.ResultType.NA);
	}


	/**
	 * Delegates to the one-argument form, dropping params and progress.
	 */
	@Override
	protected void setGdResult(Defines.ResultType resultType, GDBundle params, int progress) {
		setGdResult(resultType);
	}
}
