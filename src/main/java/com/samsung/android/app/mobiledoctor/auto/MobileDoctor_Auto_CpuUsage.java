/*
 * Diagnostic unit AE0 flags running non-system apps that show CPU use. startDiagnosis either
 * reports NA or seeds mCpuUsageAppList and starts CheckCpuUsage on a new thread. That thread calls
 * scanCpuUsage, which parses one snapshot of top into Apps_Cpu_Usage entries, and then looks up
 * each installed running app through getCpuUsage. Apps at 1% or more get a fail record, and the
 * final list goes to SendResult with a CHECK or PASS verdict. Initialize must run first, since it
 * supplies the PackageManager and ActivityManager the thread uses.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@DiagnosticsUnitAnno ( DiagCode = "AE0", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_CpuUsage extends MobileDoctorBase {
	private static String TAG = "MobileDoctor_Auto_CpuUsage";

	private PackageManager mPackageManager;
	private ActivityManager mActivityManager;
	// Holds records of the form status&&label&&package&&usage, joined by "||".
	private String mCpuUsageAppList;
	private boolean isAppSearching = false;

	@Override
	public void Initialize(Context context, Handler handl) {
		mContext = context;
		mPackageManager = mContext.getPackageManager();
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	}

	@Override
	public void startDiagnosis(GDBundle bundle) {
		Log.i(TAG, "startDiagnosis");
		if(isExceptedTest(getDiagCode())) { //not support
			Log.i(TAG, "Not Support CpuUsage feature - N/A");
			this.setGdResult(ResultType.NA, 0);
			Log.i(TAG, "[total count] na");
			SendResult("CPU||na");
			return;
		}else{
			// This leading pass placeholder stays at the front; any fail records are appended
			// after it.
			mCpuUsageAppList = "pass&&null&&null&&null||";
			CheckCpuUsage();
		}
	}

	// tcount is the number of running non-system apps matched, and CPU_Cnt is added only when it
	// is nonzero.
	private void setGdResult(ResultType resultType, int tcount) { //total count
		GdResultTxt resultTxt = new GdResultTxt("AE", "CPU", Utils.getResultString(resultType));
		if(tcount != 0){
			resultTxt.addValue("CPU_Cnt", tcount);
		}
		setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));
	}

	@Override
	public void handleGdException( GDBundle bundle ) {
		setGdResult(ResultType.NA, 0);
	}

	// Ignores the bundle and flag and reports no count.
	@Override
	protected void setGdResult( ResultType resultType, GDBundle bundle, int uic_flag) {
		setGdResult(resultType, 0);
	}

	public void CheckCpuUsage(){
		// The scan runs on a background thread, so startDiagnosis returns before any result is
		// set.
		new Thread(new Runnable(){
			@Override
			public void run(){
				if(!isAppSearching){
					isAppSearching = true;
				}
				ArrayList<Apps_Cpu_Usage> app_cpu_usage_list = null;
				// On a top failure the list comes back empty, so getCpuUsage yields "0%" for every
				// app.
				app_cpu_usage_list = scanCpuUsage();
				try {
					List<ApplicationInfo> installedapp = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
					List<RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();

					String cpuUsage, packageName;
					int tcount = 0;
					for(ApplicationInfo installedappInfo : installedapp){
						String[] pkgNameForUid = mPackageManager.getPackagesForUid(installedappInfo.uid);
						boolean isSystem = Utils.isTypeSystem(installedappInfo.uid, pkgNameForUid);

						// Excluded packages are skipped before their usage is looked up.
						if(Utils.checkExcluedPackage(installedappInfo.packageName))
							continue;

						cpuUsage = getCpuUsage(installedappInfo,app_cpu_usage_list);
						packageName = installedappInfo.packageName;

						// A comma decimal such as "1,5%" becomes "1.5%".
						if(cpuUsage.contains(",")) {
							cpuUsage = cpuUsage.replace(",", ".");
                            Log.i(TAG, " -> cpuUsage : " + cpuUsage);
						}

						if(!isSystem){
							for(RunningAppProcessInfo appProcInfo : appProcesses){
								// A process counts only when its name equals the package name,
								// ignoring case.
								if(appProcInfo.processName.equalsIgnoreCase(packageName)){
                                    Log.i(TAG, "getDisCharging_CPUUsage() [Running App] packageName :  "+ packageName+ ", CPU : " + cpuUsage);
									tcount++;
									// The percent sign is stripped before parsing: "3%" gives 3.
									// Text that is not a whole number throws and jumps to the
									// catch block, so no result is set.
									int str = Integer.parseInt(cpuUsage.replace("%", ""));
									// For example, 3 >= 1 produces a fail record carrying the
									// app's label, package and usage, while the "0%" default never
									// does.
									if(str >= 1){
										mCpuUsageAppList += "fail" + "&&"
																   + mPackageManager.getApplicationLabel(mPackageManager.getApplicationInfo(packageName,PackageManager.GET_META_DATA)).toString() + "&&"
																   + packageName + "&&"
																   + cpuUsage + "||";
									}
								} // end of if
							} // end of for(RunningApp)
						}// end of if(!isSystem)
					} // end of for(InstalledApp)

					// With no running non-system apps, a second pass placeholder follows the
					// leading one.
					if(tcount == 0){
						mCpuUsageAppList += "pass&&null&&null&&null";
					}

					SendResult("CpuUsage||" + mCpuUsageAppList);
					// Any fail record gives CHECK. The count passed is every matched running app,
					// not only the failing ones; for example, four running apps with one at 2%
					// give CHECK with CPU_Cnt 4.
					if(mCpuUsageAppList.contains("fail")){ //if Mobile Doctor didn't detect abnormal process => pass
						setGdResult(ResultType.CHECK, tcount);
						Log.i(TAG, "[total count] Check");
					} else {
						setGdResult(ResultType.PASS, tcount);
						Log.i(TAG, "[total count] pass");
					}

				} catch(Exception e) {
					// On an exception, neither SendResult nor setGdResult is called.
					e.printStackTrace();
					Log.e(TAG, "Unable to execute top command");
				}
			}
		}).start();
	}

	// Does a linear, case-insensitive search by package name and returns the first match's raw
	// usage text, or "0%" when top did not list the package.
	private String getCpuUsage(ApplicationInfo appInfo, ArrayList<Apps_Cpu_Usage> app_cpu_usage_list){
		for(int i=0; i<app_cpu_usage_list.size(); i++){
			if(appInfo.packageName.equalsIgnoreCase(app_cpu_usage_list.get(i).getProcessName())){
				return app_cpu_usage_list.get(i).getAppCpuUsage();
			}
		}
		return "0%";
	}

	// Runs top once and splits each trimmed line on runs of spaces. Only lines with exactly ten
	// fields whose last field contains a dot are kept; that last field is matched to an installed
	// package and field 2 is taken as the CPU text.
	private ArrayList<Apps_Cpu_Usage> scanCpuUsage(){
		ArrayList<Apps_Cpu_Usage> app_cpu_usage_list = new ArrayList<Apps_Cpu_Usage>();
		Process p = null;
		BufferedReader bufferReader = null;
		try {
			p = Runtime.getRuntime().exec("top -n 1");
			InputStream inputStream = p.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			bufferReader = new BufferedReader(inputStreamReader);
			String line;
			String[] cpusub;
			String[] para;
			List<ApplicationInfo> installedapp = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);

			while ((line = bufferReader.readLine()) != null) {
				line = line.trim();
				para = line.split("[ ]+");

				if(para.length == 10){
					if(para[9].contains(".")){
						for (ApplicationInfo appInfo : installedapp){
							if(para[9].equalsIgnoreCase(appInfo.packageName)){

								if(Utils.checkExcluedPackage(appInfo.packageName))
									continue;

								// parseInt throws if the text before "%" is not a whole number.
								// That ends the scan through the catch block and keeps only the
								// entries already added.
								cpusub = para[2].split("%");
								if(Integer.parseInt(cpusub[0]) > 0){
									Float str = Float.parseFloat(cpusub[0]);
								}
								app_cpu_usage_list.add(new Apps_Cpu_Usage(appInfo.packageName, para[2]));
								break;
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Unable to execute top command");
		} finally {
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (p != null) {
				p.destroy();
			}
		}
		return app_cpu_usage_list;
	}

	// Pairs a package name with the usage text exactly as top printed it, including the "%".
	private class Apps_Cpu_Usage{
		private String mProcessName;
		private String mAppCpuUsage;
		public Apps_Cpu_Usage(String processName, String appCpuUsage) {
			this.mProcessName = processName;
			this.mAppCpuUsage = appCpuUsage;
		}

		public String getProcessName() {
			return mProcessName;
		}

		public String getAppCpuUsage() {
			return mAppCpuUsage;
		}
	}

	// This class does nothing with the result string here.
	protected void SendResult(String _result){

	}

}
