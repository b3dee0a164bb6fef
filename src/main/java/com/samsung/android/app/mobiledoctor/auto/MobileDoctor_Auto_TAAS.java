/*
 * Reads the touch input monitor log at /efs/taas/taaslog and turns each app entry into a TAAS_INFO
 * bundle for the diagnosis report. startDiagnosis first gives NA for an excepted test and NS for a
 * device without support, decided by a touch sysfs feature bit or a floating feature. Otherwise
 * parseTaasLog splits entries into a user list and a factory list by comparing each timestamp with
 * the service open date from getServiceOpenDate. Both lists are sorted newest first and sent as
 * one TAAS message, and the result is CHECK when the user list has entries, else PASS. Initialize
 * must run first because parsing uses the stored PackageManager.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.gdproxy.GdSystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagType = DiagType.AUTO, DiagCode = "AIF", Repair = false)

public class MobileDoctor_Auto_TAAS extends MobileDoctorBase {
	private static String TAG = "MobileDoctor_Auto_TAAS";
	private final String taasLogPath = "/efs/taas/taaslog";
	private PackageManager mPackageManager;
	/**
	 * Entries dated after the service open date, or whose dates could not be compared; a non-empty
	 * list makes the result CHECK.
	 */
	List<GDBundle> taasList = null;
	/**
	 * Entries dated at or before the service open date; they are sent with the message but do not
	 * affect the result.
	 */
	List<GDBundle> taasList_fatory = null;
	/**
	 * Bit tested in the decimal value of the touch support_feature node; for example, a node value
	 * of 65536 has this bit set and means supported.
	 */
	public static final int SUPPORT_INPUT_MONITOR = 0x10000;
	/**
	 * Service open date in yyyyMMdd form, or unknown or NA, refreshed at the start of each parse.
	 */
	private String mSvcOpenDate = null;

	@Override
	public void Initialize(Context mContext, Handler mHandler) {
		this.mContext = mContext;
		// Kept for parseTaasLog, which resolves package names to labels and icons.
		mPackageManager = this.mContext.getPackageManager();
	}

	@Override
	public void startDiagnosis(GDBundle bundle) {
		Log.i(TAG,"startDiagnosis");
		String getDiagCode = getDiagCode();
		// The checks run in order: an excepted code gives NA, missing support gives NS, and only
		// then is the log read.
		if(isExceptedTest(getDiagCode)) {
			setGdResult(ResultType.NA);
			return;
		}

		if(!isSupportTAAS()) {
			setGdResult(ResultType.NS);
			return;
		}

		parseTaasLog();
	}

	@Override
	public void handleGdException(GDBundle bundle) {
		setGdResult(ResultType.NA);
	}

	protected void SendResult(String result) {

	}

	@Override
	protected void setGdResult(ResultType resultCode, GDBundle resultBundle, int diagErrCode) {
		setGdResult(resultCode);
	}

	/**
	 * Tries the ril.actdate property through the proxy, then by reflection on
	 * android.os.SystemProperties when the value is empty, unknown or contains 0000; a reflection
	 * failure keeps the first value.
	 */
	@SuppressLint("SimpleDateFormat")
	public String getServiceOpenDate(){
		String opendate;
	    try {
			opendate = GdSystemProperties.get("ril.actdate", "unknown");

	        if (opendate.equals("") || opendate.equals("unknown") || opendate.contains("0000")) {
	        	try {
	        		Class systemProperties = Class.forName("android.os.SystemProperties");
					Method get = systemProperties.getMethod("get", String.class, String.class);
					opendate = (String) get.invoke(systemProperties, "ril.actdate", "unknown");
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        }

			Log.i("opendate", Build.MODEL + "/" + Build.MODEL.contains("96"));
		    // Only on models whose name contains N96 is a third source tried: the first
		    // tab-separated field of the call-fail count file's first line, read as
		    // yy-MM-dd_HH:mm:ss and rewritten as yyyyMMdd; if parsing fails the earlier value
		    // stays.
		    if (Build.MODEL.contains("N96")) {
	            if ("".equals(opendate) || "unknown".equals(opendate) || Objects.requireNonNull(opendate).contains("0000")) {
	                String filepath = "/data/log/err" + File.separator + "csdiag_callfail_count.dat";
	                String fileBakPath = filepath + ".old";

	                // readFirstLine reads the backup after the main file, so when both exist the
	                // backup's first line is used.
	                String callinfo = readFirstLine(filepath, fileBakPath);

					if (!"".equals(callinfo))
	                {
	                    String[] callinfos = callinfo.split("\t");
						String date = callinfos[0];
	                    Date formatDate;

						@SuppressLint("SimpleDateFormat") DateFormat properForStr = new SimpleDateFormat("yy-MM-dd_HH:mm:ss");
						try {
		                     formatDate = properForStr.parse(date);
		                     DateFormat properForDate = new SimpleDateFormat("yyyyMMdd");
		                    if (formatDate != null)
							{
								opendate = properForDate.format(formatDate);
							}
		                }

						catch (ParseException e) {
		                    e.printStackTrace();
		                 }
					}
	            }
			}
		}
	    catch (Exception e) {
			// Any other failure yields NA, which parseTaasLog cannot parse as yyyyMMdd, so every
			// entry then goes to the user list.
			opendate = "NA";
	    }

		Log.i(TAG,"getServiceOpenDate at " +opendate);
		return opendate;
	}

	 /**
	  * Returns the first line of the last existing file among filePaths, or an empty string when
	  * none exists, the file is empty or reading fails; each existing file resets the builder, so
	  * earlier files are overridden.
	  */
	 private String readFirstLine(String... filePaths) {
		StringBuilder builder = new StringBuilder();
		FileReader reader = null;BufferedReader buffer = null;
		File inputFile;

		try
        {
            for (String filePath : filePaths) {
                inputFile = new File(filePath);
                if (inputFile.exists()) {
                    builder = new StringBuilder();
                    // Closes the previous file's reader before opening the next one.
                    if (buffer != null) buffer.close();
                    reader = new FileReader(inputFile.getAbsolutePath());
                    buffer = new BufferedReader(reader);

                    String line;
                    if ((line = buffer.readLine()) != null) {
                        builder.append(line);
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (reader != null) reader.close();
                if (buffer != null) buffer.close();
            }
            catch (Exception e)
            {
                Log.e("readFirstLine", "Exception : " + e.getMessage());
            }
        }
		return builder.toString();
	}

	@SuppressLint("SimpleDateFormat")
	private void parseTaasLog() {
		// The open date is read once per parse and reused for every line.
		mSvcOpenDate = getServiceOpenDate();
		FileInputStream fin = null;
		BufferedReader reader = null;
		String line = null;

		try {
			Log.i(TAG,"parseTaasLog");
			taasList = new ArrayList<GDBundle>();
			taasList_fatory = new ArrayList<GDBundle>();
			fin = new FileInputStream(taasLogPath);
			reader = new BufferedReader(new InputStreamReader(fin));

			while ((line = reader.readLine()) != null) {
				String filter = Common.getOnlyASCII(line);
				// Each line is reduced to ASCII and split on &&: the part before holds
				// space-separated fields, and the part after, trimmed, is the device name, or -
				// when absent.
				String[] data = filter.split("&&");
				String log = "-";

				if(data.length > 1) log = data[1].trim();
				String[] times = data[0].split(" ");
				
				try{
					// Only lines with exactly four fields are kept: time (yyyy/MMdd/HH:mm:ss),
					// type, an unused third field and package name; entries from this app's own
					// package are skipped.
					if( times.length == 4 && !"com.samsung.android.app.mobiledoctor".equalsIgnoreCase(times[3])){
						String iconString="";
						String appName = "";
						try{
							ApplicationInfo mAppInfo = mPackageManager.getApplicationInfo(times[3], 0);
							appName = mPackageManager.getApplicationLabel(mAppInfo).toString();
							iconString = Utils.getIconStringByapp(mPackageManager, times[3]);

						}catch (PackageManager.NameNotFoundException e) {
							iconString = null;
							appName = times[3];
						}
						GDBundle item = new GDBundle("TAAS_INFO");
						item.putString("TIME", times[0]);
						item.putString("APP_NAME", appName);
						item.putString("TYPE", times[1]);
						item.putString("ICON", iconString);
						item.putString("DEV_NAME", log);

						try {
							//삼성 service open time 보다 전이면 factory 로 이관.
							if (mSvcOpenDate != "unknown")
							{
								// The open date parses to midnight of that day, so an entry is a
								// user entry only when strictly later; an entry at exactly
								// midnight or earlier goes to the factory list.
								Date dt = new SimpleDateFormat("yyyyMMdd").parse(mSvcOpenDate);
								Date dt_ = new SimpleDateFormat("yyyy/MMdd/HH:mm:ss").parse(times[0]);

								if (dt.compareTo(dt_) < 0)
								{
									if(!isContained(taasList, item)) {
										taasList.add(item);
									}
								}
								else
								{
									if(!isContained(taasList_fatory, item)) {
										taasList_fatory.add(item);
									}
								}
							}
							else
								//서버에 없으면 일단 유저 data 로 처리.
							{
								if(!isContained(taasList, item)) {
									taasList.add(item);
								}
							}
						}
						catch (Exception | Error e)
						{
							e.printStackTrace();
							if(!isContained(taasList, item)) {
								taasList.add(item);
							}
						}
					}
				}catch (Exception | Error e){
					e.printStackTrace();

					GDBundle item = new GDBundle("TAAS_INFO");
					item.putString("TIME", times[0]);
					item.putString("APP_NAME", times[3]);
					item.putString("TYPE", times[1]);
					item.putString("ICON", null);
					item.putString("DEV_NAME", log);

					if(!isContained(taasList, item)) {
						taasList.add(item);
					}
				}
			}
			reader.close();

			// Newest entries first
			Comparator<GDBundle> CompareDate = new Comparator<GDBundle>(){
				// Compares b against a so later times sort first; if either time fails to parse,
				// the pair counts as equal.
				public int compare(GDBundle a, GDBundle b) {
					String str1 = a.getString("TIME","");
					String str2 = b.getString("TIME","");
					Date formatDate_1;
					Date formatDate_2;
					int Longdata = 0;

					SimpleDateFormat properForStr = new SimpleDateFormat("yyyy/MMdd/HH:mm:ss");

					try {
						formatDate_1 = properForStr.parse(str1);
						formatDate_2 = properForStr.parse(str2);
						Longdata = formatDate_2.compareTo(formatDate_1);
					}
					catch (Exception | Error e) {
						Longdata = 0;
					}
					return Longdata;
				}
			};

			taasList.sort(CompareDate);
			taasList_fatory.sort(CompareDate);

			GDNotiBundle msg = new GDNotiBundle("TAAS");
			msg.putBundleList("TAAS_INFO_LIST", taasList);
			msg.putBundleList("TAAS_INFO_FACTORY_LIST", taasList_fatory);
			sendDiagMessage(msg);

			// Only user entries decide the result; factory entries are reported but do not change
			// it.
			if(taasList.size() > 0) {
				setGdResult(ResultType.CHECK);
			} else {
				setGdResult(ResultType.PASS);
			}

		}catch (FileNotFoundException e) {
			e.printStackTrace();

			Log.i(TAG, "No log file, Not support");
			setGdResult(ResultType.NS);

		}catch (Exception e) {
			e.printStackTrace();

			GDNotiBundle msg = new GDNotiBundle("TAAS");
			msg.putBundleList("TAAS_INFO_LIST", taasList);
			sendDiagMessage(msg);

			setGdResult(ResultType.NA);
		}
	}

	/**
	 * Duplicates are judged by TIME alone, so a second entry with the same timestamp is dropped
	 * even if its app or type differ; any exception counts as not contained.
	 */
	private boolean isContained(List<GDBundle> list, GDBundle item)
	{
		try {
			for (GDBundle temp : list) {
				if (temp.getString("TIME", "").equals(item.getString("TIME", "-1"))) {
					return true;
				}
			}
		} catch (Exception | Error e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Devices whose first SDK level is below 33 are checked through the touch sysfs node, trying
	 * tsp1 before tsp; newer ones use the HFR mode floating feature, where any nonzero value means
	 * supported. A missing node, a non-numeric value or any thrown error leaves the result false.
	 */
	private boolean isSupportTAAS() {
		Log.i(TAG,"isSupportTAAS SemCompat.SEM_FIRST_SDK_INT: " + SemCompat.SEM_FIRST_SDK_INT);
		boolean bRet = false;
		String sysfsVal = "";

		if( SemCompat.SEM_FIRST_SDK_INT < 33) {
			try {
				sysfsVal = Utils.readOneLine("/sys/class/sec/tsp1/support_feature");
				Log.i(TAG,"/sys/class/sec/tsp1/support_feature : " + sysfsVal);
				if("".equals(sysfsVal)) {
					sysfsVal = Utils.readOneLine("/sys/class/sec/tsp/support_feature");
					Log.i(TAG,"/sys/class/sec/tsp/support_feature : " + sysfsVal);
				}

				if("".equals(sysfsVal)) {
					Log.i(TAG,"No featuer file. Not support TAAS");
				} else {
					if((Integer.parseInt(sysfsVal) & SUPPORT_INPUT_MONITOR) != 0) {
						Log.i(TAG,"Support TAAS by node:  " + Build.MODEL + " sysfsVal : " + sysfsVal);
						bRet = true;
					} else{
						Log.i(TAG,"Not Support TAAS by node: " + Build.MODEL + " sysfsVal : " + sysfsVal);
					}
				}
			} catch (Exception | Error e) {
				e.printStackTrace();
			}
		} else {
			try {
				int hfrSupport = SemFloatingFeature.getInstance().getInt("SEC_FLOATING_FEATURE_LCD_CONFIG_HFR_MODE");
				Log.i(TAG,"Floating TAAS support : " + hfrSupport);
				if(hfrSupport!=0) {
					bRet = true;
					Log.i(TAG, "Support TAAS by feature. value : " + hfrSupport);
				} else {
					Log.i(TAG, "Not Support TAAS by feature. value : " + hfrSupport);
				}
			} catch (Exception | Error e) {
				e.printStackTrace();
			}
		}
		return bRet;
	}

	/**
	 * Every result path ends here, wrapping the result string in an AI/TAASInfo entry before
	 * handing it to setResult.
	 */
	private void setGdResult(ResultType resultCode){
		GdResultTxt mGdResultTxt = new GdResultTxt("AI", "TAASInfo", Utils.getResultString(resultCode));
		GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultCode), getDiagCode(), "", mGdResultTxt);
		setResult(resultCode, builder);
	}
}
