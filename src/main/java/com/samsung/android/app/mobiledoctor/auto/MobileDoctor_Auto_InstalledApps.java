/*
 * Measures how much data and cache storage each installed app uses and flags apps whose cache
 * reaches 2 GB. startDiagnosis resets the shared run state and returns N/A when this test is
 * excluded. Otherwise it picks a background-thread check by SDK level: below 26 it queries sizes
 * asynchronously through a reflected getPackageSizeInfo, and it counts outstanding callbacks in
 * mPending; from 26 it queries StorageStatsManager one package at a time. Both paths append a
 * record per measured app to mInstalledAppList and collect flagged apps into
 * largerCacheUsedAppList. They then set PASS or CHECK and, when apps were flagged, send a
 * CACHE_USAGE notification; Initialize supplies the PackageManager both paths need, so it must run
 * first.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageStats;
import android.os.Handler;
import android.os.RemoteException;
import android.os.storage.StorageManager;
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Declares this unit as automatic diagnostic AE4 with no repair step.
 */
@DiagnosticsUnitAnno(DiagCode = "AE4", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_InstalledApps extends MobileDoctorBase {

	private static String TAG = MobileDoctor_Auto_InstalledApps.class.getSimpleName();
	private PackageManager mPackageManager;
	/**
	 * Accumulates one record per measured app in the form
	 * "pass|fail&&label&&package&&data&&cache||"; any "fail" substring in it decides a CHECK
	 * result.
	 */
	private String mInstalledAppList;
	private IPackageStatsObserver pkgStatsObserver;
	/**
	 * Number of apps appended to mInstalledAppList in this run; zero means the final report sends
	 * a placeholder record of five nulls.
	 */
	private int mList;
	/**
	 * Outstanding size queries on the pre-26 path; it is set to the full count before the first
	 * query so callbacks, which may arrive on other threads, cannot reach zero before every
	 * package has been asked.
	 */
	private volatile int mPending;
	/**
	 * Flagged apps as APP_INFO bundles holding icon, label and cache string, kept sorted after
	 * every add and sent in the CACHE_USAGE notification.
	 */
	private List<GDBundle> largerCacheUsedAppList;

	// Sorts by cache usage number, largest first (unit suffix is stripped, not converted)
	private static Comparator<GDBundle> CompareSizesByValue = new Comparator<GDBundle>()
	{
		// Orders descending: for lhs "2.5GB" and rhs "3.1GB" it returns Float.compare(3.1, 2.5) =
		// 1, so rhs sorts first.
		public int compare(GDBundle lhs, GDBundle rhs)
		{
			// A bundle without CACHE_USAGE falls back to "0" and ranks as zero.
			String lbytes = lhs.getString("CACHE_USAGE", "0");
			String rbytes = rhs.getString("CACHE_USAGE", "0");

			if (lbytes.contains("KB")){
			    lbytes = lbytes.replace("KB", "");
			}

			if (lbytes.contains("MB")){
    			lbytes = lbytes.replace("MB", "");
            }

			if (lbytes.contains("GB")){
    			lbytes = lbytes.replace("GB", "");
            }

			if (rbytes.contains("KB")){
			    rbytes = rbytes.replace("KB", "");
			}

			if (rbytes.contains("MB")){
    			rbytes = rbytes.replace("MB", "");
            }

			if (rbytes.contains("GB")){
			    rbytes = rbytes.replace("GB", "");
            }

			// The sides are swapped on purpose (right value first), which is what makes the order
			// largest-first.
			float usageLeft = Float.parseFloat(rbytes);
			float usageRight = Float.parseFloat(lbytes);
			return Float.compare(usageLeft, usageRight);
		}
	};

	/**
	 * Caches the context and its PackageManager; both check paths read mPackageManager from worker
	 * threads.
	 */
	public void Initialize(Context context, Handler handler) {
		// init Context
		mContext = context;

		mPackageManager = mContext.getPackageManager();
	}

	@Override
	public void startDiagnosis(GDBundle data) {
		Log.i(TAG, "startDiagnosis");
		// A new list each run keeps flagged apps from an earlier run out of this run's
		// notification.
		largerCacheUsedAppList = new ArrayList<GDBundle>();
		
		mInstalledAppList = "";
		mList = 0;

		// An excluded unit reports N/A with the placeholder "InstalledApps||na" and starts no
		// thread.
		if (isExceptedTest(getDiagCode())) {
			Log.i(TAG, "Not Support Humidity feature - N/A");
			setGdResult(ResultType.NA);

			Log.i(TAG, "[total count] na but count as pass");
            SendResult("InstalledApps||na");
	
			return;
		}

		// StorageStatsManager exists only from API 26 (Android O), so older releases use the
		// reflected size query.
		if (android.os.Build.VERSION.SDK_INT < 26) { // Android O
			CheckInstalledApps();
		} else {
			Log.i(TAG, " android.os.Build.VERSION.SDK_INT : " + android.os.Build.VERSION.SDK_INT);
			CheckInstalledAppsAdvanced();
		}
	}

	/**
	 * Wraps the result string in a result text under "AE"/"Resource" and hands both to setResult.
	 */
	private void setGdResult(ResultType result) {
		GdResultTxt gdResultTxt = new GdResultTxt("AE", "Resource", Utils.getResultString(result));
		setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "",
		        gdResultTxt));
	}

	@Override
	public void handleGdException(GDBundle data) {
		setGdResult(ResultType.NA);
	}

	/**
	 * Data and extra are ignored; every result goes through the one-argument form.
	 */
	@Override
	protected void setGdResult(ResultType result, GDBundle data, int extra) {
		setGdResult(result);
	}

	protected void SendResult(String str){

	}

	public void CheckInstalledApps() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// get a list of installed apps.
				List<ApplicationInfo> installedApps = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
				Log.i(TAG, "CheckInstalledApps() installedApps.size() = " + installedApps.size());

				// First pass counts non-excluded packages so mPending is complete before any
				// callback can decrement it.
				int queried = 0;
				for (ApplicationInfo info : installedApps) {
					if (!Utils.checkExcluedDataCachePackage(info.packageName)) {
						queried++;
					}
				}
				mPending = queried;

				for (ApplicationInfo appInfo : installedApps) {
					try {

						// Uses the same exclusion test as the count above, so the number of
						// queries matches mPending.
						if(Utils.checkExcluedDataCachePackage(appInfo.packageName)) {
							continue;
						}
						
						// A new observer per package; the field keeps the latest one so the catch
						// blocks can pass it to reportFailedQuery.
						pkgStatsObserver = new IPackageStatsObserver.Stub() {
							public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
									throws RemoteException {
								// Serializes callbacks so mPending, mList, the record string and
								// the flagged list are updated one at a time.
								synchronized (MobileDoctor_Auto_InstalledApps.this) {
								mPending--;
								if (succeeded) {
									try {
										// Apps with neither data nor cache still count down
										// mPending but add no record.
										if( pStats.cacheSize <= 0 && pStats.dataSize <= 0 ) {
											
										}
										else{
											String strDataSize = Utils.chageStrAppUsageData(pStats.dataSize);
											String strCache = Utils.chageStrAppUsageData(pStats.cacheSize);

											// A comma decimal separator is turned into a dot so
											// Float.parseFloat in checkUsage and the comparator
											// can read it, e.g. "1,5MB" becomes "1.5MB".
											if(strDataSize.contains(",")){
												strDataSize = strDataSize.replace(",", ".");
												Log.i(TAG, " -> dataSize : " + strDataSize);
											}

											if(strCache.contains(",")){
												strCache = strCache.replace(",", ".");
												Log.i(TAG, " -> strCache : " + strCache);
											}

											mList++;

											String checkUsage;
											checkUsage = checkUsage(strDataSize, strCache) ? "pass" : "fail";

											mInstalledAppList = mInstalledAppList + checkUsage + "&&"
													+ mPackageManager
													.getApplicationLabel(
															mPackageManager.getApplicationInfo(
																	pStats.packageName,
																	PackageManager.GET_META_DATA))
													.toString()
													+ "&&" + pStats.packageName + "&&" + strDataSize + "&&"
													+ strCache + "||";

											// Add to LargerCacheUsedAppList
											if(checkUsage == "fail"){
												// Flagged apps are re-sorted after each add, so the
												// list is always largest-cache first.
												String cacheString = strCache;												
												GDBundle cacheInfo = new GDBundle("APP_INFO");
												cacheInfo.putString("APP_ICON", Utils.getIconStringByapp(mPackageManager, pStats.packageName));
												cacheInfo.putString("APP_NAME", mPackageManager.getApplicationLabel(mPackageManager.getApplicationInfo(pStats.packageName, PackageManager.GET_META_DATA)).toString());
												cacheInfo.putString("CACHE_USAGE", cacheString);
												largerCacheUsedAppList.add(cacheInfo);														    	
												Collections.sort(largerCacheUsedAppList, CompareSizesByValue);
											}
										}

									} catch (NameNotFoundException e) {
										// getApplicationInfo throws this when the package can no
										// longer be resolved; that app's record is then not
										// appended.
										e.printStackTrace();
									}
								}

										// The overall result is reported only from the callback
										// that completes the last outstanding package query.
										// Earlier callbacks only add to the shared list.
										if (mPending == 0) {
											// Only the callback that brings mPending to zero
											// builds and sends the final report.
											String SendString = "";
											
											if (mList == 0) {
												SendString = "InstalledApps"
														+ "||null&&null&&null&&null&&null";
											
												setGdResult(ResultType.PASS);
												Log.i(TAG, "[total count] pass");
											} else {
												SendString = "InstalledApps" + "||" + mInstalledAppList;

												// Check the large Cached Apps
												if(mInstalledAppList.contains("fail")) {
												    // The notification is sent only when at least one
												    // flagged bundle was collected.
												    if ( largerCacheUsedAppList.size() > 0 ) {
                                                        GDNotiBundle gdNotiBundle = new GDNotiBundle("CACHE_USAGE");
                                                        sendDiagMessage(gdNotiBundle.putBundleList("APP_LIST", largerCacheUsedAppList));
                                        			}

													setGdResult(ResultType.CHECK);
													Log.i(TAG, "[total count] fail");
												} else {
													setGdResult(ResultType.PASS);
													Log.i(TAG, "[total count] pass");
												}
											}

											SendResult(SendString);
											return;
										}
								}
							}
						};

						Method method;
						// getPackageSizeInfo is not public API, so it is looked up by reflection
						// with the (String, IPackageStatsObserver) signature.
						method = mPackageManager.getClass().getMethod("getPackageSizeInfo",
								new Class[] { String.class, IPackageStatsObserver.class });
						if (method != null) {
							method.setAccessible(true);
							try {
								method.invoke(mPackageManager, appInfo.packageName, pkgStatsObserver);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
								// Delivering a failed callback by hand still counts this package
								// down, so the final report can fire.
								reportFailedQuery(pkgStatsObserver);
							} catch (IllegalAccessException e) {
								e.printStackTrace();
								reportFailedQuery(pkgStatsObserver);
							} catch (InvocationTargetException e) {
								e.printStackTrace();
								reportFailedQuery(pkgStatsObserver);
							}

						}
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
						// getMethod fails after the observer for this package was created, so that
						// observer is the one reported as failed.
						reportFailedQuery(pkgStatsObserver);
					}
				}

				// When no package is queried no callback reports, so the result is
				// reported here instead.
				if (queried <= 0) {
					setGdResult(ResultType.PASS);
					Log.i(TAG, "[total count] pass");
					SendResult("InstalledApps"+"||null&&null&&null&&null&&null");
				}
			}
		}).start();
	}

	/**
	 * Queries StorageStatsManager synchronously for every installed package on a background
	 * thread, with no package exclusion, and reports when it reaches the list's last entry.
	 */
	public void CheckInstalledAppsAdvanced(){
        new Thread(new Runnable() {

			StorageStatsManager ssm;
		
			
			
			@Override
			public void run() {
				Context context;
				PackageManager pm;
				try {
					// get a list of installed apps.
					List<ApplicationInfo> installedApps = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
					Log.i(TAG, "CheckInstalledApps() installedApps.size() = " + installedApps.size());

					context = mContext;
					pm = mContext.getPackageManager();
					ssm = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
					
					StorageManager storageManager = (StorageManager) mContext. getSystemService(Context.STORAGE_SERVICE);
		
					for (ApplicationInfo appInfo : installedApps) {
						
						try {
                        // Uses the app's own storage volume and the current user; an exception
                        // here is caught per app so the loop continues.
                        StorageStats stats = ssm.queryStatsForPackage(appInfo.storageUuid, appInfo.packageName,
                                android.os.Process.myUserHandle());

						// Apps with neither data nor cache add no record.
						if( stats.getCacheBytes() <= 0 && stats.getDataBytes() <= 0 ) {
							
						}
						else{
													
							String strDataSize = Utils.chageStrAppUsageData(stats.getDataBytes());
							String strCache = Utils.chageStrAppUsageData(stats.getCacheBytes());

							if(strDataSize.contains(",")){
								strDataSize = strDataSize.replace(",", ".");
								Log.i(TAG, " -> dataSize : " + strDataSize);
							}

							if(strCache.contains(",")){
								strCache = strCache.replace(",", ".");
								Log.i(TAG, " -> strCache : " + strCache);
							}

							mList++;

							String checkUsage;
							checkUsage = checkUsage(strDataSize, strCache) ? "pass" : "fail";

							mInstalledAppList = mInstalledAppList + checkUsage + "&&"
									+ mPackageManager
									.getApplicationLabel(
											mPackageManager.getApplicationInfo(
													appInfo.packageName,
													PackageManager.GET_META_DATA))
									.toString()
									+ "&&" + appInfo.packageName + "&&" + strDataSize + "&&"
									+ strCache + "||";

							// Add to LargerCacheUsedAppList
							if(checkUsage == "fail"){
								String cacheString = strCache;
								
								GDBundle cacheInfo = new GDBundle("APP_INFO");
								cacheInfo.putString("APP_ICON", Utils.getIconStringByapp(mPackageManager, appInfo.packageName));
								cacheInfo.putString("APP_NAME", mPackageManager.getApplicationLabel(mPackageManager.getApplicationInfo(appInfo.packageName, PackageManager.GET_META_DATA)).toString());
								cacheInfo.putString("CACHE_USAGE", cacheString);
								largerCacheUsedAppList.add(cacheInfo);														    	
								Collections.sort(largerCacheUsedAppList, CompareSizesByValue);
							}
						}						

						} catch (Exception e) {
							// One failing package does not stop the loop, so the final report
							// below is still reached.
							e.printStackTrace();
						}

						// The final report runs after the last list entry is handled, whether or
						// not its query succeeded, and return ends the thread.
						if (appInfo.packageName.equals(installedApps.get(installedApps.size() - 1).packageName)) {
							String SendString = "InstalledApps";
							
							if (mList == 0) {
								SendString += "||null&&null&&null&&null&&null";
							
								setGdResult(ResultType.PASS);
								Log.i(TAG, "[total count] pass");
							} else {
								SendString = SendString + "||" + mInstalledAppList;												

								// Check the large Cached Apps
								
								if(mInstalledAppList.contains("fail")) {
									if ( largerCacheUsedAppList.size() > 0 ) {
										GDNotiBundle gdNotiBundle = new GDNotiBundle("CACHE_USAGE");
										sendDiagMessage(gdNotiBundle.putBundleList("APP_LIST", largerCacheUsedAppList));
									}

									setGdResult(ResultType.CHECK);
									Log.i(TAG, "[total count] fail");
								} else {
									setGdResult(ResultType.PASS);
									Log.i(TAG, "[total count] pass");
								}
							}

							SendResult(SendString);
							return;
						}
					}

					// With an empty app list the loop never reaches the report above, so PASS is
					// reported here.
					if (installedApps.size() <= 0) {
						setGdResult(ResultType.PASS);
						Log.i(TAG, "[total count] pass");
						SendResult("InstalledApps"+"||null&&null&&null&&null&&null");
					}
				} catch (Exception e) {
					// Errors are caught as well so no throwable escapes run(), where by default on
					// Android an uncaught one ends the process.
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Calls the observer directly with null stats and succeeded false; the null is never read
	 * because the failure branch skips pStats, and the decrement and possible final report run on
	 * the calling thread.
	 */
	private void reportFailedQuery(IPackageStatsObserver observer) {
		try {
			observer.onGetStatsCompleted(null, false);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	// Passes while the cache, in KB, stays below 2 GB
	private boolean checkUsage(String dataSize, String cache) {
		float dataSizeVal = 0, cacheSize = 0;

		if (dataSize.contains("KB")) {
			dataSizeVal = Float.parseFloat(dataSize.replace("KB", ""));
		} else if (dataSize.contains("MB")) {
			dataSizeVal = Float.parseFloat(dataSize.replace("MB", ""));
		} else {
			dataSizeVal = Float.parseFloat(dataSize.replace("GB", ""));
		}

		// A cache string with neither KB nor MB is treated as GB, and MB and GB values are scaled
		// to KB.
		if (cache.contains("KB")) {
			cacheSize = Float.parseFloat(cache.replace("KB", ""));
		} else if (cache.contains("MB")) {
			cacheSize = Float.parseFloat(cache.replace("MB", "")) * 1024;
		} else {
			cacheSize = Float.parseFloat(cache.replace("GB", "")) * 1024 * 1024;
		}

		// The limit is 2*1024*1024 = 2097152 KB: "1.9GB" gives 1992294.4 KB and passes, while
		// "2GB" gives exactly 2097152 and fails.
		return !(cacheSize >= 2*1024*1024);
	}
}
