/*
 * Decides a diagnostic result from a shifted-text log file in the device's error-log directory,
 * mostly on a background thread. startDiagnosis clears the shared lists, then
 * checkMobileDataTPFile calls DecryptFile, which appends one decoded line per file line to
 * MobileDataTp_List. PASS needs at least one entry, a device that is not Wi-Fi-only and country
 * code KOREA; makeTpList then sends the entries as bundles. Other outcomes are NA for KOREA and NS
 * elsewhere, and a Korean test SIM gets NS at once. isRatChange and isWeakSignal scan the same
 * list, so they only see data after a diagnosis has filled it.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemProperties;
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

@DiagnosticsUnitAnno(DiagCode = "AGG", DiagType = DiagType.AUTO, Local = true, Repair = false)
public class MobileDoctor_Auto_MobileDataTp extends MobileDoctorBase
{
	private static String TAG = MobileDoctor_Auto_MobileDataTp.class.getSimpleName();
	/**
	 * Holds the decoded lines of mobiledata_tp.dat; DecryptFile only appends to it on success, so
	 * callers clear it before reading again.
	 */
	private List<String> MobileDataTp_List = new ArrayList<String>();
	private List<String> MobileDataTp2_List = new ArrayList<String>();
	private static final String DETECT_DIR = "/data/log/err";
	private static final String CSDIAG_MOBILEDATATP_FILENAME = "mobiledata_tp.dat";
	private static final String CSDIAG_MOBILEDATATP2_FILENAME = "mobiledata_tp2.dat";
	/**
	 * Set by the diagnosis thread to whether the file exists and gave at least one line;
	 * isExistFile returns it.
	 */
	public boolean existFile = false;
	public boolean existFile2 = false;
	private String mCountryCode;
	public boolean isRatChange = false;
	public boolean isWeakSignal = false;
	Intent mIntent;
	List<GDBundle> mTPList = new ArrayList<GDBundle>();

	@Override
	public void Initialize(Context context, Handler handler)
	{
		mContext = context;
	}

	@Override
	public void startDiagnosis(GDBundle arg)
	{
		Log.i(TAG, "startDiagnosis");

		// Only when both the test-SIM flag and the stored TARGET_KOREA preference hold does the
		// unit skip the file and report NS on the caller's thread.
		if(GdCpManager.mIsTestSimCard && GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true"))
		{
			Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
			sendDiagMessage(new GDNotiBundle("TEST_SIM").putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
			setGdResult(Defines.ResultType.NS);
		}
		else
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Default reply; only the PASS branch replaces it, appending existFile2 after
					// a second "||".
					String Result = "DataTp||na";
					mCountryCode = SystemProperties.get("ro.csc.country_code");
					Log.i(TAG, "Country code :" + mCountryCode);
					// Both lists are cleared on each run because DecryptFile and makeTpList
					// append, and a repeated diagnosis would otherwise carry old entries.
					mTPList.clear();
					existFile = false;
					try
					{
						MobileDataTp_List.clear();
						if(!isExceptedTest(getDiagCode()))
						{
							existFile = checkMobileDataTPFile();
							// Turning null into an empty string keeps the equals("KOREA") checks
							// below from throwing.
							if(mCountryCode == null)
								mCountryCode = "";

							if(mCountryCode != null)
							{
								// Example: a Korean phone with a cellular radio and three decoded
								// lines gets PASS and sends three TP_INFO bundles; the same phone
								// with a missing or empty file gets NA.
								if(!DeviceInfoManager.mWifiOnly && existFile && mCountryCode.equals("KOREA"))
								{
									Log.i(TAG, "existFile : " + existFile);
									Result = "DataTp||pass" + "||" + existFile2;
									makeTpList();
									setGdResult(Defines.ResultType.PASS);
								}
								else
								{
									if(mCountryCode.equals("KOREA"))
									{
										Log.i(TAG, "existFile : " + existFile);
										setGdResult(Defines.ResultType.NA);
									}
									else
									{
										Log.i(TAG, "existFile : " + existFile);
										setGdResult(Defines.ResultType.NS);
									}
								}
							}
							else
							{
								Log.i(TAG, "existFile : " + existFile);
								setGdResult(Defines.ResultType.NA);
							}
						}
						else
						{
							// Excluded tests skip the file but still split NA versus NS by
							// country, as the normal path does.
							if(mCountryCode.equals("KOREA"))
							{
								Log.i(TAG, "existFile : " + existFile);
								setGdResult(Defines.ResultType.NA);
							}
							else
							{
								Log.i(TAG, "existFile : " + existFile);
								setGdResult(Defines.ResultType.NS);
							}
						}
					}
					catch(Exception e)
					{
						// Any exception maps to the same country split as a missing file.
						e.printStackTrace();
						if(mCountryCode.equals("KOREA"))
						{
							Log.i(TAG, "existFile : " + existFile);
							setGdResult(Defines.ResultType.NA);
						}
						else
						{
							Log.i(TAG, "existFile : " + existFile);
							setGdResult(Defines.ResultType.NS);
						}
					}
					SendResult(Result);
				}
			}
			).start();
		}
	}

	public void makeTpList()
	{
		// Each decoded line becomes its own TP_INFO bundle with the text under DATA_TP, in file
		// order.
		for(int i = 0; i < MobileDataTp_List.size(); ++i)
		{
			GDBundle TPInfo = new GDBundle("TP_INFO", false);
			String curTP = MobileDataTp_List.get(i).toString();
			TPInfo.putString("DATA_TP", curTP);
			mTPList.add(TPInfo);
		}
		// The SDK level goes out before the list message.
		sendDiagMessage(new GDNotiBundle("DATA_TP_OS").putInt("DATA_OS", Build.VERSION.SDK_INT));
		sendDiagMessage(new GDNotiBundle("DATA_TP_TEST_RESULT").putBundleList("TP_LIST", mTPList));
	}

	public boolean isExistFile()
	{
		return existFile;
	}

	/**
	 * Each line is split on single tabs or spaces and its sixth field parsed as an integer; a
	 * value at or below 1 sets the flag and stops the scan. Example: "a b c d e 0" gives field
	 * "0", so the result is true. A short line, a doubled separator (which yields an empty field)
	 * or a non-number throws and resets the flag to false. Once true, the field stays true across
	 * calls unless a later scan throws.
	 */
	public boolean isRatChange()
	{
		try
		{
			for(int i = 0; i < MobileDataTp_List.size(); i++)
			{
				int curRxdBm = Integer.parseInt(MobileDataTp_List.get(i).split("\t| ")[5]);
				if(curRxdBm <= 1)
				{
					isRatChange = true;
					break;
				}
			}
		}
		catch(Exception e)
		{
			isRatChange = false;
		}
		return isRatChange;
	}

	/**
	 * Applies the same sixth-field test and reset-on-exception rule as isRatChange, but keeps its
	 * own flag.
	 */
	public boolean isWeakSignal()
	{
		try
		{
			for(int i = 0; i < MobileDataTp_List.size(); i++)
			{
				int curRxdBm = Integer.parseInt(MobileDataTp_List.get(i).split("\t| ")[5]);
				if(curRxdBm <= 1)
				{
					isWeakSignal = true;
					break;
				}
			}
		}
		catch(Exception e)
		{
			isWeakSignal = false;
		}
		return isWeakSignal;
	}

	/**
	 * Decodes first, then returns true only when the file exists and the list holds at least one
	 * line. A missing file makes DecryptFile's reader throw, which empties the list, so the result
	 * is false.
	 */
	public boolean checkMobileDataTPFile()
	{
		boolean ret = false;
		try
		{
			File corefile = new File(DETECT_DIR + "/" + CSDIAG_MOBILEDATATP_FILENAME);
			DecryptFile(DETECT_DIR + "/" + CSDIAG_MOBILEDATATP_FILENAME);
			if(corefile != null && corefile.exists() && MobileDataTp_List.size() > 0)
				ret = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Same check for mobiledata_tp2.dat, counted against MobileDataTp2_List.
	 */
	public boolean checkMobileDataTPFile2()
	{
		boolean ret = false;
		try
		{
			File corefile = new File(DETECT_DIR + "/" + CSDIAG_MOBILEDATATP2_FILENAME);
			DecryptFile2(DETECT_DIR + "/" + CSDIAG_MOBILEDATATP2_FILENAME);
			if(corefile != null && corefile.exists() && MobileDataTp2_List.size() > 0)
				ret = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Reads line by line, decodes each with key 54 and appends to MobileDataTp_List; on an
	 * IOException both that list and mTPList are emptied, dropping lines already read.
	 */
	public void DecryptFile(String File)
	{
		try
		{
			File file = new File(File);
			FileReader filereader = new FileReader(file);
			BufferedReader bufreader = new BufferedReader(filereader);
			String line = "";
			while((line = bufreader.readLine()) != null)
				MobileDataTp_List.add(decrypt(line, 54));
			bufreader.close();
			filereader.close();
		}
		catch(IOException e)
		{
			MobileDataTp_List.clear();
			mTPList.clear();
			e.printStackTrace();
		}
	}

	/**
	 * Works like DecryptFile but fills MobileDataTp2_List and logs each decoded line; on failure
	 * it clears only that list.
	 */
	public void DecryptFile2(String File)
	{
		try
		{
			File file = new File(File);
			FileReader filereader = new FileReader(file);
			BufferedReader bufreader = new BufferedReader(filereader);
			String line = "";
			while((line = bufreader.readLine()) != null)
			{
				MobileDataTp2_List.add(decrypt(line, 54));
				Log.i(TAG, decrypt(line, 54));
			}
			bufreader.close();
			filereader.close();
		}
		catch(IOException e)
		{
			MobileDataTp2_List.clear();
			e.printStackTrace();
		}
	}

	// Reverses a simple character shift by key, wrapping below zero by 127
	public static String decrypt(String message, int key)
	{
		String decryptedMsg = "";
		for(int i = 0; i < message.length(); i++)
		{
			int ch = message.charAt(i);
			// Characters below 96, and 'v', first drop by 32 before the key is taken off. Example
			// with key 54: 'A' (65) becomes 33, then -21, then 106 after the wrap.
			if(ch < 96 || ch == 'v')
				ch -= 32;
			ch -= key;
			if(ch < 0)
				ch += 127;

			decryptedMsg += (char)ch;
		}
		return decryptedMsg;
	}

	/**
	 * Wraps the result type in result text labelled "AG"/"UpdateMobileTP_Result" and hands both to
	 * setResult; every outcome in this class goes through here.
	 */
	private void setGdResult(Defines.ResultType resultType)
	{
		GdResultTxt gdResultTxt = new GdResultTxt("AG", "UpdateMobileTP_Result", Utils.getResultString(resultType));
		GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt);
		setResult(resultType, gdResultTxtBuilder);
	}

	/**
	 * Any exception reported by the framework ends the unit as NA.
	 */
	@Override
	public void handleGdException(GDBundle arg)
	{
		setGdResult(Defines.ResultType.NA);
	}

	/**
	 * Framework hook; the completion bundle and resource id are ignored and only the result type
	 * is recorded.
	 */
	@Override
	protected void setGdResult(Defines.ResultType result, GDBundle complete, int resId)
	{
		setGdResult(result);
	}

	protected void SendResult(String Result)
	{

	}
}
