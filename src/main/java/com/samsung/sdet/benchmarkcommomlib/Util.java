/*
 * Singleton helper for the benchmark apps. It reports whether Wi-Fi or mobile data is connected,
 * builds timestamped result file paths on external storage, joins values into delimited strings
 * and launches another installed app by package and activity.
 */
package com.samsung.sdet.benchmarkcommomlib;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Util {

	private static Util instance = new Util();
	/**
	 * Formats the time as two-digit year, month and day, an underscore, then 24-hour hours,
	 * minutes and seconds.
	 */
	private static SimpleDateFormat dataform = new SimpleDateFormat("yyMMdd_HHmmss");

	public static final String TMP_FILE_NAME = ".tmp.csv";

	private Util() {
	};

	public static Util getInstance() {
		return instance;
	}

	/**
	 * A device without that network type returns null NetworkInfo, which counts as not connected.
	 */
	public boolean isMobileConnected(Context mContext) {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return ni != null ? ni.isConnected() : false;
	}

	public boolean isWifiConnected(Context mContext) {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return ni != null ? ni.isConnected() : false;
	}

	public static String getExternalStorageDir() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public boolean isWritableToExternalStorage() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	public static String getCurrentTime() {
		Date date = new Date(System.currentTimeMillis());
		return dataform.format(date);
	}

	public File getJustNamedFile() {
		return getJustNamedFile(null);
	}

	/**
	 * Only builds the path, external storage/SDETBenchmark/Result/time, plus "_" and postFix when
	 * given, then ".csv"; no directory or file is created here.
	 */
	public static File getJustNamedFile(String postFix) {
		return (postFix == null) ? (new File(getExternalStorageDir() + "/SDETBenchmark/Result/" + getCurrentTime() + ".csv"))
					: (new File(getExternalStorageDir() + "/SDETBenchmark/Result/" + getCurrentTime() + "_" + postFix + ".csv"));
	}

	/**
	 * Leading nulls are dropped but later ones print as "null", so join(",", null, "a", null)
	 * gives "a,null", and an empty or all-null input gives an empty string.
	 */
	public String join(String delimiter, Iterable<? extends Object> objs) {
		Iterator<? extends Object> iter = objs.iterator();
		StringBuilder buffer = new StringBuilder();
		// Leading null elements are skipped
		while (iter.hasNext()) {
			Object tmpObj = iter.next();
			if (tmpObj != null) {
				buffer.append(tmpObj);
				break;
			}
		}
		while (iter.hasNext()) {
			buffer.append(delimiter).append(iter.next());
		}
		return buffer.toString();
	}
	
	public String join(String delimiter, Object... objs) {
		ArrayList<Object> list = new ArrayList<Object>();
		Collections.addAll(list, objs);
		return join(delimiter, list);
	}
	
	/**
	 * Every element must be non-null, since its toString is called.
	 */
	public List<String> addPrefix(Object[] target, String prefix){
		List<String> retList = new ArrayList<String>();
		for(int i = 0; i < target.length; i++){
			retList.add(prefix + target[i].toString());
		}
		return retList;
	}

	/**
	 * If pkg is installed, its activity act starts in a new task, which lets a context that is not
	 * an activity launch it; otherwise a dialog asks the user to install apk, a name that is only
	 * displayed.
	 */
	public static void checkapk(Context context, String apk, String pkg,
			String act) {
		PackageManager packageManager = context.getPackageManager();

		try {
			packageManager.getApplicationInfo(pkg,
					PackageManager.GET_META_DATA);
			Intent intent1 = new Intent();
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.setComponent(new ComponentName(pkg, act));
			context.startActivity(intent1);

		} catch (PackageManager.NameNotFoundException e) {
			AlertDialog.Builder ab = new AlertDialog.Builder(context);
			ab.setMessage("Please install " + apk);
			ab.setPositiveButton(android.R.string.ok, null);
			ab.show();
		}
	}
}
