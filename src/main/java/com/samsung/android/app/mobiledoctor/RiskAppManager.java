/*
 * Works out which installed third-party apps match a list of known problem apps and publishes the
 * matches as an UPDATE_INSTALLED_RISK_APP notification on the RISK_APP_MANAGER channel. An update
 * starts from updateRiskApp or a host REQ_UPDATE_INSTALLED_RISK_APP message and runs
 * updateRiskAppList. When the TARGET_KOREA preference is "true", the host is asked for the list
 * and its GET_RISK_APP_LIST_* reply finishes the work through the listener. Otherwise an empty
 * result is published at once. mUpdateStatus is the shared state across all of this: readers block
 * while it is UPDATING, and once it is UPDATE_DONE later requests resend the cached bundle.
 */
package com.samsung.android.app.mobiledoctor;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RiskAppManager {

	private final String TAG = "RiskAppManager";

	/**
	 * Lifecycle of one update: NONE before any request, UPDATING while waiting for the host's
	 * reply, UPDATE_DONE once a result bundle (possibly empty) has been sent.
	 */
	public enum RiskAppUpdateStatus
	{
		NONE,
		UPDATING,
		UPDATE_DONE
	};
	
	
	private DiagnosticsService mDiagService;
	/**
	 * Last notification sent. It is null until the first result and is resent as-is for repeat
	 * requests after UPDATE_DONE.
	 */
	private GDNotiBundle mInstalledRiskAppsBundle;
	RiskAppUpdateStatus mUpdateStatus;
	private PackageManager mPackageManager;
	/**
	 * One package name per matched entry, added alongside mInstalledRiskAppList, so a package that
	 * matches several entries appears more than once.
	 */
	private List<String> mRiskApps;
	private List<RiskAppInfo> mInstalledRiskAppList;		
	
	/**
	 * Routes host commands by their what string. Each of the COMPLETE, EMPTY and FAILED replies
	 * ends by sending a notification and setting UPDATE_DONE, which releases any caller blocked in
	 * waitingUpdate.
	 */
	private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {

		@Override
		public void onHostMessageReceived(GDHostMessage message) {
			if(message == null)
				return;

			String command = message.getWhat();
			if(command.contentEquals("REQ_UPDATE_INSTALLED_RISK_APP"))
			{
				Log.i(TAG, "Received : REQ_UPDATE_INSTALLED_RISK_APP");
				// While UPDATING the request is dropped, because the pending host reply will
				// publish the result.
				if(mUpdateStatus == RiskAppUpdateStatus.NONE)
					updateRiskAppList();
				else if(mUpdateStatus == RiskAppUpdateStatus.UPDATE_DONE)
				{
					if(mInstalledRiskAppsBundle != null)
					{
						mDiagService.sendNotification("RISK_APP_MANAGER", mInstalledRiskAppsBundle);
					}
					else
					{
						// The status is reset first because updateRiskAppList returns at once when
						// it sees UPDATE_DONE.
						mUpdateStatus = RiskAppUpdateStatus.NONE;
						updateRiskAppList();
					}
				}
			}
			else if(command.contentEquals("GET_RISK_APP_LIST_COMPLETE"))
			{
				Log.i(TAG, "Received : GET_RISK_APP_LIST_COMPLETE");
				// A null list here is treated like an empty reply: an empty notification is sent
				// and the update is marked done.
				List<GDBundle> bundleList = message.getBundleList("RiskAppInfoList", "RiskAppFileInfo");
				if(bundleList != null)
				{
					updateInstalledRiskAppListFromPc(bundleList);
				}
				else
				{
					Log.i(TAG, "Received : bundleList == null");
					mInstalledRiskAppsBundle = new GDNotiBundle("UPDATE_INSTALLED_RISK_APP");
					mDiagService.sendNotification("RISK_APP_MANAGER", mInstalledRiskAppsBundle);
					mUpdateStatus = RiskAppUpdateStatus.UPDATE_DONE;
				}
			}
			else if(command.contentEquals("GET_RISK_APP_LIST_EMPTY"))
			{
				Log.i(TAG, "Received : GET_RISK_APP_LIST_EMPTY");
				mInstalledRiskAppsBundle = new GDNotiBundle("UPDATE_INSTALLED_RISK_APP");
				mDiagService.sendNotification("RISK_APP_MANAGER", mInstalledRiskAppsBundle);
				mUpdateStatus = RiskAppUpdateStatus.UPDATE_DONE;
			}
			else if(command.contentEquals("GET_RISK_APP_LIST_FAILED"))
			{
				Log.i(TAG, "Received : GET_RISK_APP_LIST_FAILED");
				mInstalledRiskAppsBundle = new GDNotiBundle("UPDATE_INSTALLED_RISK_APP");
				mDiagService.sendNotification("RISK_APP_MANAGER", mInstalledRiskAppsBundle);
				mUpdateStatus = RiskAppUpdateStatus.UPDATE_DONE;
			}
		}
	};

	/**
	 * One matched problem-app entry, holding both the list's data and the version found on the
	 * device.
	 */
	public class RiskAppInfo implements Cloneable
	{
		public String AppIcon;
		
		public String IssueCode;
		public String AppName;
		public String PackageName;
		public String Country;
		public String CurrentVersion;
		public String LatestAppVer;
		public String Problem;
		public String SymptomType;
		public String AppVerFrom;
		public String AppVerTo;
		public String ResolvedAppVer;
		public String Solution;
		public boolean AppDelete;

		/**
		 * Object.clone makes a field-by-field copy; every field is a String or a boolean.
		 */
		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
		
		@Override
		public String toString() {
			return AppName + "," + PackageName;
		}
		
		/**
		 * Serialises every field under a key identical to its field name, inside a bundle named
		 * RiskAppInfo.
		 */
		public GDBundle getBundle()
		{
			GDBundle bundle = new GDBundle("RiskAppInfo");
			
			bundle.putString("AppIcon",AppIcon);
			bundle.putString("IssueCode",IssueCode);
			bundle.putString("AppName",AppName);
			bundle.putString("PackageName",PackageName);
			bundle.putString("Country",Country);
			bundle.putString("CurrentVersion",CurrentVersion);
			bundle.putString("LatestAppVer",LatestAppVer);
			bundle.putString("Problem",Problem);
			bundle.putString("SymptomType",SymptomType);
			bundle.putString("AppVerFrom",AppVerFrom);
			bundle.putString("AppVerTo",AppVerTo);
			bundle.putString("ResolvedAppVer",ResolvedAppVer);
			bundle.putString("Solution",Solution);
			bundle.putBoolean("AppDelete", AppDelete);
			
			return bundle;
		}		
	};	
	
	/**
	 * With a null service no listener is registered and mPackageManager stays null, so the update
	 * paths, which call the service, cannot run.
	 */
	public RiskAppManager(DiagnosticsService diagnosticsService) {
		mDiagService = diagnosticsService;	
		if(mDiagService != null)
		{
			mPackageManager = mDiagService.getPackageManager();
			mDiagService.addHostNotificationListener("RISK_APP_MANAGER", mHostNotificationListener);
		}
		mInstalledRiskAppsBundle = null;
		mRiskApps = new ArrayList<String>();
		mInstalledRiskAppList = new ArrayList<RiskAppInfo>();
		mUpdateStatus = RiskAppUpdateStatus.NONE;
	}
	
	/**
	 * Starts an update only from NONE, so a running or finished update is not repeated. It always
	 * returns true.
	 */
	public boolean updateRiskApp() {
		Log.i(TAG, "updateRiskApp");
		if(mUpdateStatus == RiskAppUpdateStatus.NONE)
			updateRiskAppList();
		return true;
	}
	
	/**
	 * Polls every 100 ms for at most 600 rounds, about 60 seconds, logging every 50th round. It
	 * returns on UPDATE_DONE or on timeout, whichever comes first. An interrupt is only printed
	 * and the loop continues.
	 */
	private void waitingUpdate()
	{
		Log.i(TAG, "RiskAppManager waitingUpdate - start");
		int waitCount = 0;
		while(waitCount < 600 && mUpdateStatus != RiskAppUpdateStatus.UPDATE_DONE)
		{
			waitCount++;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if(waitCount%50 == 0)
				Log.i(TAG, "RiskAppManager Wait count = " + waitCount);
		}		
		Log.i(TAG, "RiskAppManager waitingUpdate - end");
	}
	
	/**
	 * Exact, case-sensitive lookup in mRiskApps. Before any update has run the list is empty, so
	 * the result is false.
	 */
	public boolean isRiskApp(String packgage) {
		if(mUpdateStatus == RiskAppUpdateStatus.UPDATING)
			waitingUpdate();

		if(mRiskApps != null)
			return mRiskApps.contains(packgage);
		
		return false;
	}
	
	/**
	 * Returns the live internal list, not a copy, after waiting out an update that is in progress.
	 */
	public List<RiskAppInfo> getInstalledRiskAppList() {	
		Log.i(TAG, "getInstalledRiskAppList");
		if(mUpdateStatus == RiskAppUpdateStatus.UPDATING)
			waitingUpdate();
		
		return mInstalledRiskAppList;
	}
	
	/**
	 * Collects installed apps that are not system apps and not otherwise excluded, reading each
	 * through the maintenance-mode helpers when the device is in user repair mode.
	 */
	private List<ApplicationInfo> getInstalledAppInfo()
	{
		List<ApplicationInfo> ResultAppArray = new ArrayList<ApplicationInfo>();
		
		boolean isMaintenanceMode = Utils.isDeviceUserRepairMode(mDiagService.getApplicationContext());
		Log.i(TAG, "getInstalledAppInfo - isMaintenanceMode : " + isMaintenanceMode);
		
		List<ApplicationInfo> installedApps = null;
		if(isMaintenanceMode)
			installedApps = Utils.getApplicationInfoListMaintenance(mPackageManager);
		else
			installedApps = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		
		Log.i(TAG, "installedApps size : " + installedApps.size());
		
		for (ApplicationInfo applicationInfo : installedApps) {
						
			// Both preinstalled system apps and updated system apps are skipped.
			if((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 || (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
				continue;
			 
			if(Utils.checkExcluedDataCachePackage(applicationInfo.packageName)) {
				continue;
			}
			
			if (applicationInfo.packageName.startsWith("sec_container")) {
				continue;
			}

			if (applicationInfo.packageName.startsWith("com.samsung")) {
				continue;
			}

			if (applicationInfo.packageName.startsWith("com.sec")) {
				continue;
			}

			if (applicationInfo.packageName.equalsIgnoreCase("com.samsung.android.app.mobiledoctor")) {
				continue;
			}
			
			try {
    			// Also drops apps whose uid Utils.isTypeSystem classes as system. Any exception in
    			// this block is printed and only that app is skipped.
    			if (Utils.isTypeSystem(applicationInfo.uid, mPackageManager.getPackagesForUid(applicationInfo.uid))) {
    				continue;
    			}
						
				ApplicationInfo appInfo1 = null;

				try {

					// The info is fetched again with flags 0. A null result or
					// NameNotFoundException skips the app.
					if(isMaintenanceMode)
						appInfo1 = Utils.getApplicationInfoMaintenance(mPackageManager, applicationInfo.packageName);
					else
						appInfo1 = mPackageManager.getApplicationInfo(applicationInfo.packageName, 0);
					
				
					if(appInfo1 == null)
						continue;
				
					ResultAppArray.add(appInfo1);
				} catch (PackageManager.NameNotFoundException e) {
					continue;
				}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}

		return ResultAppArray;		
	}
	
	/**
	 * Rebuilds both result lists from the host's bundles by matching each installed app against
	 * every entry, then publishes them. Any exception, for example NameNotFoundException from
	 * getPackageInfo, ends the whole pass. An empty notification is then sent and the lists keep
	 * whatever was added so far.
	 */
	private void updateInstalledRiskAppListFromPc(List<GDBundle> riskAppList) {

		if(riskAppList != null)
		{
			try
			{
				mInstalledRiskAppList.clear();
				mRiskApps.clear();			
				
				// Cutoff of six months before now, used for entries whose version range excludes
				// the installed version.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MONTH, -6);
				Date oldDate = cal.getTime();
		
				SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
				boolean isMaintenanceMode = Utils.isDeviceUserRepairMode(mDiagService.getApplicationContext());
				
				List<ApplicationInfo> installedApps = getInstalledAppInfo();
				
				Log.i(TAG, "updateRiskAppInfoFromPc - loop installedApps start : " + installedApps.size()); 
	
				PackageInfo pInfo = null;
				for(ApplicationInfo appInfo : installedApps) {
									
					if(appInfo == null)
						continue;
					
					String currentAppPackage = appInfo.packageName;
					String currentAppVersion;
	
					// In maintenance mode a missing PackageInfo yields an empty version instead of
					// an exception.
					if(isMaintenanceMode)
					{
						pInfo = Utils.getPackageInfoMaintenance(mPackageManager, appInfo.packageName);
						
						if(pInfo != null)
							currentAppVersion = pInfo.versionName;
						else
							currentAppVersion = "";
					}
					else
					{
						pInfo = mPackageManager.getPackageInfo(appInfo.packageName, 0);
						currentAppVersion = pInfo.versionName;	
					}
					
					if(currentAppVersion != null)
						currentAppVersion = currentAppVersion.trim();			
	
					// A null versionName becomes "" so the string comparisons below never see
					// null.
					if(currentAppVersion == null)
						currentAppVersion = "";

					// Every entry is checked, so one package can be added several times if several
					// entries name it.
					for (GDBundle riskApp : riskAppList) {
						
						String appName = riskApp.getString("AppName", "");
						String appVerFrom = riskApp.getString("AppVerFrom", "");
						String appVerTo = riskApp.getString("AppVerTo", "");
	
						String riskAppPackage = riskApp.getString("PackageName", "");
	
						if(riskAppPackage.equalsIgnoreCase(currentAppPackage)) {	
							// The range check compares strings case-insensitively, not
							// numerically, and "all" matches any version. For example, from "2.0"
							// and to "3.0" with current "2.5" gives "2.0" < "2.5" and "3.0" >
							// "2.5", so the entry is added directly. With current "3.1", "3.0" <
							// "3.1" puts it outside the range, so it then depends on the date
							// check.
							if(!appVerFrom.equalsIgnoreCase("all")
									&& (appVerFrom.compareToIgnoreCase(currentAppVersion) > 0 || appVerTo.compareToIgnoreCase(currentAppVersion) < 0)) {
								// outside the version range: only entries registered within the last six months are added
								try {
									// An unparsable RegDate is printed and that entry is skipped.
									if(transFormat.parse(riskApp.getString("RegDate", "")).after(oldDate))
										addInstalledRiskAppFromPc(riskApp, currentAppVersion);
								} catch (ParseException e) {
									e.printStackTrace();
								}
							} else {
								addInstalledRiskAppFromPc(riskApp, currentAppVersion);
							}
						}
					}
	
				}
	
				Log.i(TAG, "updateRiskAppInfoFromPc - loop installedApps end : " + installedApps.size());

				// The bundle is stored before sending so repeat requests can resend it without
				// recomputing.
				mInstalledRiskAppsBundle = new GDNotiBundle("UPDATE_INSTALLED_RISK_APP");
				
				List<GDBundle> riskAppInfoList = new ArrayList<GDBundle>();
				
				for(RiskAppInfo riskAppInfo : mInstalledRiskAppList) {
					riskAppInfoList.add(riskAppInfo.getBundle());
				}
				
				mInstalledRiskAppsBundle.putBundleList("InstalledRiskAppInfoList", riskAppInfoList);
				mDiagService.sendNotification("RISK_APP_MANAGER", mInstalledRiskAppsBundle);
				// The status is set only after the notification is sent.
				mUpdateStatus = RiskAppUpdateStatus.UPDATE_DONE;
				
			} 
			catch(Exception e)
			{  
				e.printStackTrace();
				Log.e(TAG,"exception while getting risk app list");
				mInstalledRiskAppsBundle = new GDNotiBundle("UPDATE_INSTALLED_RISK_APP");
				mDiagService.sendNotification("RISK_APP_MANAGER", mInstalledRiskAppsBundle);
				mUpdateStatus = RiskAppUpdateStatus.UPDATE_DONE;
			}
		}
		
		Log.i(TAG, "updateRiskAppInfoFromPc end");
	}
	
	/**
	 * Fills a RiskAppInfo from the bundle, using "" or false for missing keys. The icon comes from
	 * the device's own copy of the package, and the version is the one read on the device. It adds
	 * the entry to both lists.
	 */
	private void addInstalledRiskAppFromPc(GDBundle riskApp, String currentVersion) {
		RiskAppInfo info = new RiskAppInfo();
		
		info.PackageName = riskApp.getString("PackageName","");
		info.AppIcon = Utils.getIconStringByapp(mPackageManager,info.PackageName);
		info.CurrentVersion = currentVersion;

		info.IssueCode = riskApp.getString("IssueCode","");
		info.AppName = riskApp.getString("AppName","");
		info.Country = riskApp.getString("Country","");
		info.LatestAppVer = riskApp.getString("LatestAppVer","");
		info.Problem = riskApp.getString("Problem","");
		info.SymptomType = riskApp.getString("SymptomType","");
		info.AppVerFrom = riskApp.getString("AppVerFrom","");
		info.AppVerTo = riskApp.getString("AppVerTo","");
		info.ResolvedAppVer = riskApp.getString("ResolvedAppVer","");
		info.Solution = riskApp.getString("Solution","");
		info.AppDelete = riskApp.getBoolean("AppDelete",false);	
		
		Log.i(TAG, "addInstalledRiskAppFromPc add : "+info.PackageName+", from : "+info.AppVerFrom+", to : "+info.AppVerTo+", CurrentVer : "+currentVersion+", RegDate : "+riskApp.getString("RegDate", "") + ", AppDelete : " + info.AppDelete);
		mRiskApps.add(info.PackageName);

		mInstalledRiskAppList.add(info);
	}
	
	/**
	 * Same matching and publishing as the PC path, but over JSON entries in one of two key
	 * layouts. mRiskApps is not touched here.
	 */
	private void updateInstalledRiskAppListFromServer(JSONArray riskAppObject) {
		try {
			Log.i(TAG, "updateInstalledRiskAppListFromServer");	
			mInstalledRiskAppList.clear();

			// A null array still finishes the update, with an empty notification.
			if(riskAppObject == null)
			{
				Log.e(TAG, "riskAppObject == null");

				mInstalledRiskAppsBundle = new GDNotiBundle("UPDATE_INSTALLED_RISK_APP");
				mDiagService.sendNotification("RISK_APP_MANAGER", mInstalledRiskAppsBundle);
				mUpdateStatus = RiskAppUpdateStatus.UPDATE_DONE;
				
				return;
			}
			
			Log.i(TAG, "riskAppObject != null");			
						
			List<ApplicationInfo> installedApps = getInstalledAppInfo();
			
			PackageInfo pInfo = null;
			for (ApplicationInfo appInfo : installedApps) {
								
				if(appInfo == null) {
					continue;
				}
	
				String targetPackage = appInfo.packageName;
				pInfo = mPackageManager.getPackageInfo(appInfo.packageName,0);
				
				String currentAppVersion = pInfo.versionName;	
				
				if(currentAppVersion != null)
					currentAppVersion = currentAppVersion.trim();
	
				for (int i = 0; i < riskAppObject.length(); i++) {

					JSONObject object;
					try {
						object = riskAppObject.getJSONObject(i);
	
						// Entries without APK_TITLE use the PROGRAM_NM/APK_NM layout. The others
						// are matched on APK_TITLE.
						if(object.isNull("APK_TITLE"))
						{
	
							Log.i(TAG, "updateInstalledRiskAppListFromServer new");
				
							if(!object.isNull("PROGRAM_NM") && targetPackage.equalsIgnoreCase(object.getString("PROGRAM_NM"))) {
	
								String appVerFrom = object.getString("APP_VER_FROM");
								String appVerTo = object.getString("APP_VER_TO");
								// The range check is the same as in the PC path, but an
								// out-of-range entry is skipped outright, with no
								// registration-date exception. An exception on one entry is
								// printed and only that entry is skipped.
								if (!appVerFrom.equalsIgnoreCase("all") && (appVerFrom.compareToIgnoreCase(currentAppVersion) > 0 || appVerTo
										.compareToIgnoreCase(currentAppVersion) < 0))
								{
									continue;
								}
	
								addInstalledRiskAppFromServerEx(object, currentAppVersion);
							}
						}
						else
						{
							if (targetPackage.equalsIgnoreCase(object.getString("APK_TITLE"))) {
	
								String appVerFrom = object.getString("APP_VER_FROM");
								String appVerTo = object.getString("APP_VER_TO");
								
								if (!appVerFrom.equalsIgnoreCase("all") && (appVerFrom.compareToIgnoreCase(currentAppVersion) > 0 || appVerTo
										.compareToIgnoreCase(currentAppVersion) < 0)) {
									continue;
								}
	
								addInstalledRiskAppFromServer(object, currentAppVersion);
							}
						}
					} catch (Exception e) {					
						e.printStackTrace();
					}
				}
			}
			
			Log.i(TAG, "updateInstalledRiskAppListFromServer - loop installedApps end : " + installedApps.size());
			
			Log.i(TAG,"send - UPDATE_INSTALLED_RISK_APP");			
			mInstalledRiskAppsBundle = new GDNotiBundle("UPDATE_INSTALLED_RISK_APP");
			
			List<GDBundle> installedRiskAppList = new ArrayList<GDBundle>();
			
			Log.i(TAG, "updateInstalledRiskAppListFromServer - make bundle start : " + mInstalledRiskAppList.size()); 

			for(RiskAppInfo info : mInstalledRiskAppList) {
				installedRiskAppList.add(info.getBundle());
			}
			
			Log.i(TAG, "updateInstalledRiskAppListFromServer - make bundle end"); 
			
			mInstalledRiskAppsBundle.putBundleList("InstalledRiskAppInfoList", installedRiskAppList);
			mDiagService.sendNotification("RISK_APP_MANAGER", mInstalledRiskAppsBundle);
			mUpdateStatus = RiskAppUpdateStatus.UPDATE_DONE;
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,"exception while getting risk app list");
			mInstalledRiskAppsBundle = new GDNotiBundle("UPDATE_INSTALLED_RISK_APP");
			mDiagService.sendNotification("RISK_APP_MANAGER", mInstalledRiskAppsBundle);
			mUpdateStatus = RiskAppUpdateStatus.UPDATE_DONE;
		}
	}	
		
	/**
	 * Maps the PROGRAM_NM layout onto RiskAppInfo. Any missing key throws, so the entry is not
	 * added, but the closing log line still runs.
	 */
	private void addInstalledRiskAppFromServerEx(JSONObject riskApp, String currentVersion) {
		RiskAppInfo info = new RiskAppInfo();

		try {
			info.IssueCode = riskApp.getString("QUALITY_FAULT_CD");
			info.AppIcon = Utils.getIconStringByapp(mPackageManager,info.PackageName);
			info.CurrentVersion = currentVersion;
			
			info.AppName = riskApp.getString("PROGRAM_NM");
			info.PackageName = riskApp.getString("APK_NM");
			
			info.Country = riskApp.getString("OCCURRENCE_NATION");
			info.LatestAppVer = riskApp.getString("LATEST_APP_VER");
			info.Problem = riskApp.getString("PROBLEM");
			info.SymptomType = riskApp.getString("FAULT_APP_TYPE");
			info.AppVerFrom = riskApp.getString("APP_VER_FROM");
			info.AppVerTo = riskApp.getString("APP_VER_TO");
			info.ResolvedAppVer = riskApp.getString("RESOLVED_APP_VER");
			info.Solution = riskApp.getString("SOLUTION");
			
			mInstalledRiskAppList.add(info);
			Log.i(TAG, "addInstalledRiskAppFromServerEx : "+info.PackageName);
		} catch (Exception e) {			
			e.printStackTrace();
		}		
	
		Log.i(TAG, "addInstalledRiskAppFromServer add : "+info.PackageName+", from : "+info.AppVerFrom+", to : "+info.AppVerTo+", CurrentVer : "+currentVersion);
	}	

	/**
	 * Maps the APK_TITLE layout onto RiskAppInfo. Any missing key throws before the add, so
	 * nothing is added for that entry.
	 */
	private void addInstalledRiskAppFromServer(JSONObject riskApp, String currentVersion) {
		RiskAppInfo info = new RiskAppInfo();
		try {			
			info.IssueCode = riskApp.getString("ISSUE_CODE");
			info.AppIcon = Utils.getIconStringByapp(mPackageManager,info.PackageName);
			info.CurrentVersion = currentVersion;
			info.AppName = riskApp.getString("APP_TITLE");
			info.PackageName = riskApp.getString("APK_TITLE");
			info.Country = riskApp.getString("COUNTRY");
			info.LatestAppVer = riskApp.getString("LATEST_APP_VER");
			info.Problem = riskApp.getString("ISSUE_DESC");
			info.SymptomType = riskApp.getString("SYMPTOM_DESC");
			info.AppVerFrom = riskApp.getString("APP_VER_FROM");
			info.AppVerTo = riskApp.getString("APP_VER_TO");
			info.ResolvedAppVer = riskApp.getString("RESOLVED_APP_VER");
			info.Solution = riskApp.getString("SOLUTION");
			
			mInstalledRiskAppList.add(info);
			Log.i(TAG, "addInstalledRiskAppFromServer : "+info.PackageName);
		} catch (Exception e) {	
			e.printStackTrace();
		}		
	
		Log.i(TAG, "addInstalledRiskAppFromServer add : "+info.PackageName+", from : "+info.AppVerFrom+", to : "+info.AppVerTo+", CurrentVer : "+currentVersion);		
	}
	
	/**
	 * Does nothing once UPDATE_DONE. Otherwise it marks UPDATING, then either asks the host for
	 * the list or, when TARGET_KOREA is not "true", finishes at once with an empty result.
	 */
	private void updateRiskAppList() {	

		Log.i(TAG,"updateRiskAppList");
		
		if(mUpdateStatus == RiskAppUpdateStatus.UPDATE_DONE)
		{
			Log.e(TAG,"risk app list already updated!");						
			return;
		}
		
		mUpdateStatus = RiskAppUpdateStatus.UPDATING;
		
		// The preference is read as a string and defaults to "false" when unset.
		String value = GdPreferences.get(mDiagService.getApplicationContext(), "TARGET_KOREA", "false");
		if(value.contentEquals("true"))
		{
			Log.i(TAG, "[KOR] send : GET_RISK_APP_LIST");
			GDNotiBundle bundle = new GDNotiBundle("GET_RISK_APP_LIST");
			mDiagService.sendNotification("RISK_APP_MANAGER", bundle);
		}
		else
		{
			// No list is requested on this path: two UPDATE_INSTALLED_RISK_APP notifications
			// without an app list are sent, and the first is cached for later requests.
			mInstalledRiskAppsBundle = new GDNotiBundle("UPDATE_INSTALLED_RISK_APP");
			mDiagService.sendNotification("RISK_APP_MANAGER", mInstalledRiskAppsBundle);
			mUpdateStatus = RiskAppUpdateStatus.UPDATE_DONE;
			GDNotiBundle bundle = new GDNotiBundle("UPDATE_INSTALLED_RISK_APP");
			mDiagService.sendNotification("RISK_APP_MANAGER", bundle);
		}
	}
}
