/*
 * Counts the user apps that have a running process whose name matches the package name, reports
 * each with its icon, label and memory use, and grades the count. Initialize must run first,
 * because it sets the package and activity managers that the worker thread uses. startDiagnosis
 * resets the count text and calls checkRunningApps. On a new thread, checkRunningApps gets
 * per-process memory from scanMemoryUsage and walks the installed apps, looking up each app's
 * memory with getMemoryUsage. The matching apps are sorted by CompareSizesByValue, sent as a
 * notification, and the graded result is then set through setGdResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@DiagnosticsUnitAnno (DiagType = DiagType.AUTO, DiagCode = "AE3", Repair = false)
public class MobileDoctor_Auto_RunningApps extends MobileDoctorBase
{
	private static String TAG = "MobileDoctor_Auto_RunningApps";
	
	// Count text written into the result: empty after a reset, "null" when no app matched,
	// otherwise the decimal count.
	private String mRunningAppList;
	private boolean isAppSearching = false;
	// Set in Initialize and read on the worker thread started by checkRunningApps.
	private PackageManager mPackageManager;
	private ActivityManager mActivityManager;

	@Override
	public void Initialize(Context context, Handler handler)
	{
		mContext = context;
		mPackageManager = mContext.getPackageManager();
		mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	}

	@Override
	public void startDiagnosis(GDBundle bundle)
	{
		Log.i(TAG, "startDiagnosis");

		// An excepted diagnosis code reports NA straight away, and no scan thread is started.
		if (isExceptedTest(getDiagCode()))
		{
			handleNa();
			return;
		}
		// The reset comes before the scan, so an NA from a failed scan reports an empty count
		// rather than the previous run's value.
		mRunningAppList = "";
		checkRunningApps();
	}

	// Builds the result text with the "AE" code, the "RunningApp" label and the result string,
	// adds mRunningAppList as "Count", and passes it to setResult.
	private void setGdResult(final ResultType resultType)
	{
		GdResultTxt txt = new GdResultTxt("AE",
				"RunningApp", Utils.getResultString(resultType));
		txt.addValue("Count", mRunningAppList);

		setResult(resultType, new GdResultTxtBuilder(mContext, 
				Utils.getResultString(resultType), 
				getDiagCode(), "", txt));
	}


	private void handleNa()
	{
		Log.i(TAG, "not supported");
		setGdResult(ResultType.NA);
	}

	@Override
	public void handleGdException(GDBundle gd)
	{
		handleNa();
	}

	// The base-class form ignores the bundle and the error code and reports only the result type.
	@Override
	protected void setGdResult(ResultType resultType, GDBundle gd, int errCode) {
		setGdResult(resultType);
	}
	
	// The scan runs on a new thread, and the result is set from that thread. If anything inside
	// the try throws, including the sort, a log line is written and an NA result is set.
	public void checkRunningApps() {

	     new Thread(new Runnable() {             
	         public void run() {
	        	 if(!isAppSearching) {
	        		 isAppSearching = true;
	        	 }

	        	 ArrayList<Apps_Memory_Usage> running_AMU = scanMemoryUsage();
	     		 List<GDBundle> running_app_info = new ArrayList<GDBundle>();
	        	  
	        	 try {  	  
	        		// Each installed application is checked against the same snapshot of running
	        		// processes taken on the next line.
	        		List<ApplicationInfo> mApps = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
	     			List<RunningAppProcessInfo> pids = mActivityManager.getRunningAppProcesses();
	     			int nList = 0;
	     			String memoryUsage = "";
	     			
	     			for (ApplicationInfo info : mApps) {
	     				
	     				String[] packages = mPackageManager.getPackagesForUid(info.uid);
	     				boolean isSystemPackage = false;
	     			      
	     			    isSystemPackage = Utils.isTypeSystem(info.uid, packages);
	     			    
	     				// Excluded packages get no memory lookup and are never counted.
	     				if(Utils.checkExcluedPackage(info.packageName))
	     				{
	     					continue;

	     				}else {
	     					memoryUsage = getMemoryUsage(info, running_AMU);
							
							// A decimal comma becomes a dot so that Float.parseFloat in
							// CompareSizesByValue can read the value; for example, "12,5MB"
							// becomes "12.5MB".
							if(memoryUsage.contains(",")) {
								memoryUsage = memoryUsage.replace(",", ".");
								Log.i(TAG, " -> memoryUsage : " + memoryUsage);
							}
	     				}

	     				if(!isSystemPackage)
	     				{
	     					for (RunningAppProcessInfo pid : pids)
	     					{
	     						// Only a process whose name equals the package name, ignoring
	     						// case, counts; a process named "pkg:remote" does not match the
	     						// package "pkg".
	     						if (pid.processName.equalsIgnoreCase(info.packageName))
	     						{
	     							Log.i(TAG, "CheckRunningApps() [Running App] packageName :  " + info.packageName);
	     							nList++;     							

	     							GDBundle appsInfo = new GDBundle("APP_INFO");
	     							appsInfo.putString("APP_ICON", Utils.getIconStringByapp(mPackageManager, info.packageName));
	     							appsInfo.putString("APP_NAME", info.loadLabel(mPackageManager).toString());
	     							appsInfo.putString("PACKAGE_NAME", info.packageName);
	     							appsInfo.putString("MEMORY_USAGE", memoryUsage);
	     							running_app_info.add(appsInfo);

	     						}
	     					}
	     				}
	     			}

    				ResultType result = ResultType.NA;
	    			Log.i(TAG, "nList = " + nList);
	    			// No running user app is a PASS, with the count text set to "null".
	    			if (nList == 0)
	    			{	
	    				mRunningAppList = "null";
	    				result = ResultType.PASS;
						Log.i(TAG, "Result : pass");

	    			} else
	    			{	
	    				mRunningAppList = Integer.toString(nList);				
	    				// The threshold is inclusive: 39 running apps give PASS and 40 give CHECK.
	    				if(nList >= 40)
	    				{
		    				result = ResultType.CHECK;
		    				Log.i(TAG, "Result : check");
	    				}else {
		    				result = ResultType.PASS;
							Log.i(TAG, "Result : pass");
	    				}
	    			}
					GDNotiBundle ib_running_apps = new GDNotiBundle("RUNNING_APP_TEST_RESULT");
					ib_running_apps.putString("RESULT_APP_NUMBER", Integer.toString(nList));
					// The sort orders the list by memory, largest first, and runs before the
					// notification is sent.
					Collections.sort(running_app_info , CompareSizesByValue);
					ib_running_apps.putBundleList("APP_INFO_LIST", running_app_info);
					
					// The notification goes out before the result is set.
					sendDiagMessage(ib_running_apps);
					setGdResult(result);

	        	 } catch (Exception e) {
	        		 e.printStackTrace();
	        		 Log.e(TAG ,"Unable to execute top command");
	        		 setGdResult(ResultType.NA);
	        	 }
	         }
	     }).start();
	 }
	
	// Linear search that returns the memory string of the first entry whose process name equals
	// the package name, ignoring case, or "0MB" when none does.
	private String getMemoryUsage(ApplicationInfo info, ArrayList<Apps_Memory_Usage> list) {
		
		String memoryUsage = "0MB";
		
		for(int i = 0; i < list.size(); i++) {
			
			if(info.packageName.equalsIgnoreCase(list.get(i).getAppProcessName())) {
				
				memoryUsage = list.get(i).getAppMemoryUsage();
				break;
			}
		}
		
		return memoryUsage;
	}

	// Builds one name and memory entry per running process and queries the processes in ascending
	// pid order, because the TreeMap sorts by pid. getTotalPss reports kilobytes, so the value is
	// multiplied by 1024 before formatting; for example, 2048 KB becomes 2097152.
	private ArrayList<Apps_Memory_Usage> scanMemoryUsage() {
		
		MemoryInfo memInfo = new MemoryInfo();
		ArrayList<Apps_Memory_Usage> AMU_List = new ArrayList<Apps_Memory_Usage>(); 
		mActivityManager.getMemoryInfo(memInfo);

		List<RunningAppProcessInfo> procInfos = mActivityManager.getRunningAppProcesses();
	    Map<Integer, String> pidMap = new TreeMap<Integer, String>();

		for (RunningAppProcessInfo runningAppProcessInfo : procInfos)
		{
		    pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
		}

		//Iterate over the pidMap and get amount of memory used by each process. 
		Set<Integer> runningPidSet = pidMap.keySet();
		Iterator<Integer> pidIterator = runningPidSet.iterator();
		
		while (pidIterator.hasNext()) {
		    Integer pid = pidIterator.next();
		    // One pid is queried per call, so each returned entry maps back to its name through
		    // pidArr[0].
		    int pidArr[]= new int[1];
		    pidArr[0] = pid;

		    //now get the amount of memory used
		    android.os.Debug.MemoryInfo[] memInfoArr = mActivityManager.getProcessMemoryInfo(pidArr);
		    
		    for (android.os.Debug.MemoryInfo memoryInfo : memInfoArr) {

		    	AMU_List.add(new Apps_Memory_Usage(pidMap.get(pidArr[0]), Utils.chageStrAppUsageData((float)memoryInfo.getTotalPss() * 1024)));
		    }
		}
	
		return AMU_List;
	}
	
	// Pairs a process name with its formatted memory string, for lookup by getMemoryUsage.
	private class Apps_Memory_Usage {
		
		private String mProcessName;
		private String mAppMemoryUsage;
		
		public Apps_Memory_Usage(String processName, String memoryUsage) {

			mProcessName = processName;
			mAppMemoryUsage = memoryUsage;
		}
		
		public String getAppProcessName() 
		{
			return mProcessName;
		}
		
		public String getAppMemoryUsage() 
		{
			return mAppMemoryUsage;
		}
	}
	
	// The KB, MB and GB suffixes are stripped, and the numbers, scaled by their unit, are compared
	// in descending order. A value that still fails to
	// parse throws NumberFormatException.
	private Comparator<GDBundle> CompareSizesByValue = new Comparator<GDBundle>() 
	  {
	    @Override
	    public int compare(GDBundle b1, GDBundle b2) 
	    {
	    	// A bundle without MEMORY_USAGE is treated as "0".
	    	String w1Str = b1.getString("MEMORY_USAGE", "0");
	    	String w2Str = b2.getString("MEMORY_USAGE", "0");
	    	
	    	if(w1Str.contains("KB")) {
	    		w1Str = w1Str.replace("KB", "");
	    	}
	    	float m1 = 1f;
	    	if(w1Str.contains("MB")) {
	    		w1Str = w1Str.replace("MB", "");
	    		m1 = 1024f;
	    	}
	    	if(w1Str.contains("GB")) {
	    		w1Str = w1Str.replace("GB", "");
	    		m1 = 1024f * 1024f;
	    	}
	    	
	    	if(w2Str.contains("KB")) {
	    		w2Str = w2Str.replace("KB", "");
	    	}
	    	float m2 = 1f;
	    	if(w2Str.contains("MB")) {
	    		w2Str = w2Str.replace("MB", "");
	    		m2 = 1024f;
	    	}
	    	if(w2Str.contains("GB")) {
	    		w2Str = w2Str.replace("GB", "");
	    		m2 = 1024f * 1024f;
	    	}
	    	
	        // For example, "512KB" gives 512 and "1.5MB" gives 1.5 × 1024 = 1536, so the 1.5MB app
	        // sorts first.
	        float f1 = Float.parseFloat(w1Str) * m1;
	        float f2 = Float.parseFloat(w2Str) * m2;

	        // The arguments are swapped to give descending order.
	        return Float.compare(f2 , f1);
	    }

	  };
}
