/*
 * Measures the external storage volume with StatFs, converts its free and total sizes to gigabytes
 * and grades them PASS or FAIL. startDiagnosis resets the three size fields and runs
 * getPerformance_Storage unless the test is excepted. That method grades the sizes and fills
 * mTotal, mUsed and mFree. The caller then sends those strings in a TEST_RESULT notification, and
 * setGdResult records the grade together with the same fields. The exception path and the
 * three-argument overload also go through setGdResult, so they report whatever the fields hold at
 * that moment.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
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

import java.io.File;
import java.util.Locale;

@DiagnosticsUnitAnno(DiagCode = "AE5", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_StorageUsage extends MobileDoctorBase {
	private static String TAG = "MobileDoctor_Auto_StorageUsage";

	/**
	 * Formatted sizes such as "53.50GB", written only at the end of getPerformance_Storage; they
	 * stay "0" when the test is excepted.
	 */
	String mTotal;
	String mUsed;
	String mFree;
	
	@Override
	public void Initialize(Context mContext, Handler mHandler) {
		this.mContext = mContext;
		mTotal = "0";
		mUsed = "0";
		mFree = "0";
	}

	@Override
	public void startDiagnosis(GDBundle gdBundle) {
		Log.i(TAG, "startDiagnosis");
		ResultType mResultType = ResultType.NA;
		
		// Reset so a repeat run cannot report sizes left over from an earlier run.
		mTotal = "0";
		mUsed = "0";
		mFree = "0";
		
		// An excepted test keeps the NA result and sends the zero values.
		if (!isExceptedTest(getDiagCode())) {
			mResultType = getPerformance_Storage();
		}
		
		GDNotiBundle notiBundle = new GDNotiBundle("TEST_RESULT");
		notiBundle.putString("RESULT_TOTAL", mTotal);
		notiBundle.putString("RESULT_USED", mUsed);
		notiBundle.putString("RESULT_FREE", mFree);
		sendDiagMessage(notiBundle);

		setGdResult(mResultType);
	}

	/**
	 * Both the builder and the notification read these fields, so they must already be set before
	 * this is called.
	 */
	private void setGdResult(ResultType mResultType) {
		GdResultTxt gdResultTxt = new GdResultTxt("AE", "Storage", Utils.getResultString(mResultType));
		gdResultTxt.addValue("Storage_Total", mTotal);
		gdResultTxt.addValue("Storage_Usage", mUsed);
		gdResultTxt.addValue("Starage_Free", mFree);
				
		setResult(mResultType, new GdResultTxtBuilder(mContext, Utils.getResultString(mResultType), getDiagCode(), "", gdResultTxt));
	}

	@Override
	public void handleGdException(GDBundle mGDBundle) {
		// Reports NA with the size fields as they currently stand.
		setGdResult(ResultType.NA);
	}

	@Override
	protected void setGdResult(ResultType mResultType, GDBundle mGDBundle, int arg2) {
		
		// The bundle and int arguments are ignored; only the result type is used.
		setGdResult(mResultType);
	}

	public ResultType getPerformance_Storage() {
		
		ResultType mRf = ResultType.NA;		

		long TotalInternalSDCard = 0;
		long AvailableInternalSDCard = 0;
		long usageInternalSDCard = 0;

		File mInternalFile = null;
		String externalStorageState = Environment.getExternalStorageState();
		
		String strInternalCardTotalSize;
		String strInternalCardAvailableSize;
		
		double CardTotalSize = 0;
		double CardAvailableSize = 0;

		Log.i(TAG, "getPerformance_Storage() ");

		// Only a mounted volume is measured; every other state leaves all sizes at zero before
		// they are converted below.
		if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
			try{
				mInternalFile = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(mInternalFile.getPath());
				long blockSize = stat.getBlockSize();
				long totalBlocks = stat.getBlockCount();
				int availableBlocks = stat.getAvailableBlocks();
				
				// Bytes are block count times block size, e.g. 1,000,000 blocks × 4096 bytes =
				// 4,096,000,000.
				TotalInternalSDCard = totalBlocks * blockSize;
				AvailableInternalSDCard = availableBlocks * blockSize;
			
				usageInternalSDCard = TotalInternalSDCard - AvailableInternalSDCard;
			
			}catch(IllegalArgumentException e){
				TotalInternalSDCard = 0;
				AvailableInternalSDCard = 0;
				usageInternalSDCard = 0;
			}
		} else if (externalStorageState.equals(Environment.MEDIA_UNMOUNTED)) {
		} else if (externalStorageState.equals(Environment.MEDIA_NOFS)) {
		} else if (externalStorageState.equals(Environment.MEDIA_UNMOUNTABLE)) {
		}

		Log.i(TAG, "getSystemInfo() TotalInternalSDCard : " + TotalInternalSDCard + ", usageInternalSDCard : "
				+ usageInternalSDCard);

		// The branches below expect a number followed by KB, MB or GB and scale it to GB, e.g.
		// "512MB" gives 512 / 1024 = 0.5.
		strInternalCardAvailableSize = Utils.chageStrAppUsageData(AvailableInternalSDCard);

		if (strInternalCardAvailableSize.contains("KB")) {
			CardAvailableSize = Float.parseFloat(strInternalCardAvailableSize.replace("KB", ""));
			CardAvailableSize = (CardAvailableSize / 1024) / 1024;
		} else if (strInternalCardAvailableSize.contains("MB")) {
			CardAvailableSize = Float.parseFloat(strInternalCardAvailableSize.replace("MB", ""));
			CardAvailableSize = (CardAvailableSize / 1024);
		} else if (strInternalCardAvailableSize.contains("GB")) {
			CardAvailableSize = Float.parseFloat(strInternalCardAvailableSize.replace("GB", ""));
		} else {
			strInternalCardAvailableSize.replace(strInternalCardAvailableSize.substring(strInternalCardAvailableSize.length() - 2), "");
			// Any other suffix falls back to a fixed 2.0 GB.
			CardAvailableSize = 2.0;
		} 
		Log.i(TAG, "Free Storage: " + CardAvailableSize + " GB");
		

		//Change Total Storage to GB
		strInternalCardTotalSize = Utils.chageStrAppUsageData(TotalInternalSDCard);		
		// Same conversion as for free space, e.g. "64GB" is parsed directly as 64.0.
		if (strInternalCardTotalSize.contains("KB")) {
			CardTotalSize = Float.parseFloat(strInternalCardTotalSize.replace("KB", ""));
			CardTotalSize = (CardTotalSize / 1024) / 1024;
		} else if (strInternalCardTotalSize.contains("MB")) {
			CardTotalSize = Float.parseFloat(strInternalCardTotalSize.replace("MB", ""));
			CardTotalSize = (CardTotalSize / 1024);
		} else if (strInternalCardTotalSize.contains("GB")) {
			CardTotalSize = Float.parseFloat(strInternalCardTotalSize.replace("GB", ""));
		} else {
			strInternalCardTotalSize.replace(strInternalCardTotalSize.substring(strInternalCardTotalSize.length() - 2), "");
			CardTotalSize = 2.0;
		}				
		Log.i(TAG, "Total Storage: " + CardTotalSize + " GB");
		
		//Check PASS/FAIL of Storage
		double nComparisonCardTotalSize = CardTotalSize / 10; // 10%
		
		// With 64 GB total, the 10% figure is 6.4, so the result fails only below 0.5 GB free.
		// With 3 GB total, the figure is 0.3, so at least 0.3 GB must be free.
		if (nComparisonCardTotalSize >= 0.5) { // if over 500Mb
			if (CardAvailableSize < 0.5) { //500Mb
				mRf = ResultType.FAIL;
			} else 
				mRf = ResultType.PASS;
			
		} else if (nComparisonCardTotalSize < 0.5) { // if less than 500Mb
			if (CardAvailableSize < nComparisonCardTotalSize) { // must be 10% left
				mRf = ResultType.FAIL;
			} else
				mRf = ResultType.PASS;
		}
		
		// Used space is derived rather than measured, e.g. 64.0 − 10.5 = 53.5.
		double nUsageSize = CardTotalSize - CardAvailableSize; //UsedSize = Total - Free
		
		//Build result text data
		mTotal = String.format(Locale.US, "%.2f", CardTotalSize) + "GB";
		// Locale.US keeps a "." decimal separator whatever the device locale, giving two decimals
		// such as "53.50GB".
		mUsed = String.format(Locale.US, "%.2f", nUsageSize) + "GB";
		mFree = String.format(Locale.US, "%.2f", CardAvailableSize) + "GB";
		
		return mRf;
	}

}
