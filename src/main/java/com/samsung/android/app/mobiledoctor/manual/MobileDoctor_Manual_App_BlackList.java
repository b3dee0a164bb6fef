/*
 * Runs a manual diagnostic that checks for flagged apps by counting rows returned from a
 * device-security content provider. onCreate first decides whether the test applies at all. It
 * finishes with "na" when DeviceInfoManager.mSmartManager is off, when the diag code is excepted,
 * or when the country code is US or CA. Otherwise it shows a layout whose start button launches
 * the security screen through an implicit intent. Unless the model name contains G95 or G39,
 * initComponents reads the scan history and detection counts to decide pass or fail, and picks the
 * result popup style. The operator's pass, fail and skip buttons go through mOnClick, which stores
 * the verdict in mTotalResult and finishes.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.gdproxy.GdSystemProperties;

public class MobileDoctor_Manual_App_BlackList extends MobileDoctorBaseActivity {

	private static final String TAG = "MobileDoctor_Manual_App_BlackList";

	private TextView txt;
	private String mTotalResult;
	private Intent intent;
	boolean mIsSupportSmartManager = false;
	String mCountryIso = "";
	boolean isMenu = false;
	Bitmap originalBitmap, blurred;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (handleOnCreate()) return;
		Log.i(TAG, "onCreate()");
        // The country code is compared case-insensitively below, so "us" and "US" both lead to the
        // N/A path.
        mCountryIso=GdSystemProperties.get("ro.csc.countryiso_code");
        if(DeviceInfoManager.mSmartManager){
            mIsSupportSmartManager = true;
        }

		// Both conditions must hold: the feature flag is on and the diag code is not in the
		// excepted list; failing either one goes to the else branch, which finishes with "na".
		if (mIsSupportSmartManager && !isExceptedTest(getDiagCode())) {
			Log.i(TAG, "CountIso  : " + mCountryIso);
			if(mCountryIso.equalsIgnoreCase("US")||mCountryIso.equalsIgnoreCase("CA")){
				Log.i(TAG, "Not_Support BlackList App Defect feature - N/A : ");
				finish();
				mTotalResult = "na";
				Log.i(TAG, "[total count] "+mTotalResult);
			}
			else {			
				setContentView(R.layout.blacklist_security);

				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				setTitle(R.string.IDS_FAULTY_SUB_APP_DEFECT);

                // This is a substring match on Build.MODEL, so any model containing G95 or G39
                // skips the automatic provider check and depends only on the start button and the
                // operator's result buttons.
                if(!Build.MODEL.contains("G95") && !Build.MODEL.contains("G39")) {
                    initComponents();
                }

				final Button btn_start = (Button) findViewById(R.id.btn_start);
				btn_start.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i(TAG, "start - BlackList App Defect features: " + mIsSupportSmartManager);
						// Implicit action intent; if no activity handles it, the
						// ActivityNotFoundException is caught and the test ends as "na" instead of
						// crashing.
						intent = new Intent("com.samsung.android.sm.ACTION_SECURITY");
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							Log.i("Device Scan error:", e.toString());
							finish();
							mTotalResult = "na";
							Log.i(TAG, "[total count] "+mTotalResult);
						}
					}
				});

			}
		} else {
			Log.i(TAG, "Not Support BlackList App Defect feature - N/A");
			finish();
			mTotalResult = "na";
			Log.i(TAG, "[total count] "+mTotalResult);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (handleOnResume()) return;
		Log.i(TAG, "onResume()");
	}

	/**
	 * Each of the three result buttons stores its verdict and then reaches finish(); any other
	 * view id goes to the base class, and finish() still runs after it.
	 */
	@Override
	public void mOnClick(View v) {
		switch (v.getId()) {
			case R.id.btn_pass:
				mTotalResult = "pass";
				Log.i(TAG, "[total count] "+mTotalResult);
			break;
			case R.id.btn_fail:
				mTotalResult = "fail";
				Log.i(TAG, "[total count] "+mTotalResult);
			break;
			case R.id.btn_skip:
				mTotalResult = "skip";
				Log.i(TAG, "[total count] Skip");
			break;
			default:
				super.mOnClick(v);
			break;
		}
		Log.i(TAG, "BalckList App Defect test pass and go to next TC");
		finish();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG, "BalckList App Defect test onKeyUp");

		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_APP_SWITCH:
				Log.i(TAG, "onKeyUp : KEYCODE_MENU");
				break;

			default:
				break;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void setGdResult(Defines.ResultType result, GDBundle extReq, int finish) {
	}

	@Override
	public void handleGdException(GDBundle bundle) {
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
	}

	/**
	 * Sums the two provider row counts; for example, 2 threat rows plus 1 aasa row gives 3, and
	 * any total above zero counts as a detection in initComponents.
	 */
	public int findMalwareCnt() {
		int malwareCount = getAntiMalwareCount();
		int aasaCount = getAASACount();
		int totalCount = malwareCount + aasaCount;
		Log.i(TAG, "findMalwareCnt : " + totalCount + " malWare : " + malwareCount + " aasa : " + aasaCount);
		return totalCount;
	}

	/**
	 * Returns the number of rows from the last_scanned_time query, not a timestamp; a null cursor
	 * or a SecurityException leaves it at 0, which initComponents treats as no recorded scan.
	 */
	public int getDeviceScanHistory() {
		int radioIndicator = 0;
		try {
			Uri contentUri = Uri.parse("content://com.samsung.android.sm.security.devicesecurityprovider/preference");
			Uri queryUri = Uri.withAppendedPath(contentUri, "last_scanned_time");

			Cursor cursor = getApplicationContext().getContentResolver().query(queryUri, null, null, null, null);
			Log.i(TAG, "getDeviceScanHistory Cursor : " + cursor);

			if (cursor != null) {
				radioIndicator = cursor.getCount();
				cursor.close();
			}
		} catch (SecurityException sE) {
			sE.printStackTrace();
			Log.e(TAG, "SecurityException");
		}
		Log.i(TAG, "getDeviceScanHistory : " + radioIndicator);
		return radioIndicator;
	}

	/**
	 * Each row of the threat table counts as one detection; a null cursor or a SecurityException
	 * yields 0.
	 */
	public int getAntiMalwareCount() {
		int antiMalwareDetectionCount = 0;
		try {
			Uri contentUri = Uri.parse("content://com.samsung.android.sm.security.devicesecurityprovider/threat");

			Cursor cursor = getApplicationContext().getContentResolver().query(contentUri, null, null, null, null);

			if (cursor != null) {
				antiMalwareDetectionCount = cursor.getCount();
				cursor.close();
			}
		} catch (SecurityException sE) {
			sE.printStackTrace();
			Log.e(TAG, "SecurityException");
		}
		Log.i(TAG, "getAntiMalwareCount : " + antiMalwareDetectionCount);
		return antiMalwareDetectionCount;
	}

	/**
	 * Same pattern as getAntiMalwareCount, but for the aasa table.
	 */
	public int getAASACount() {
		int aasaDetectionCount = 0;
		try {
			Uri contentUri = Uri.parse("content://com.samsung.android.sm.security.devicesecurityprovider/aasa");

			Cursor cursor = getApplicationContext().getContentResolver().query(contentUri, null, null, null, null);

			if (cursor != null) {
				aasaDetectionCount = cursor.getCount();
				cursor.close();
			}
		} catch (SecurityException sE) {
			sE.printStackTrace();
			Log.e(TAG, "SecurityException");
		}
		Log.i(TAG, "getAASACount : " + aasaDetectionCount);
		return aasaDetectionCount;
	}

	/**
	 * When a scan has been recorded, the verdict is decided at once: a fail toast and finish if
	 * any detections exist, otherwise a pass toast and finish. Without a recorded scan, nothing is
	 * decided here.
	 */
	private void initComponents() {
        Log.i(TAG, "initComponents");

		if (getDeviceScanHistory() > 0) {
			if (findMalwareCnt() > 0) {
				Toast toast = Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT);
				toast.show();
				Log.i(TAG, "BalckList App Defect test pass and go to next TC");
				finish();
				mTotalResult = "fail";
				Log.i(TAG, "[total count] "+mTotalResult);
			} else {
				Toast toast = Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT);
				toast.show();
				Log.i(TAG, "BalckList App Defect test pass and go to next TC");
				finish();
				mTotalResult = "pass";
				Log.i(TAG, "[total count] "+mTotalResult);
			}
		}

		// Runs whether or not the block above called finish(), and queries the provider again
		// instead of reusing the earlier count. FAIL is used only when detections exist; otherwise
		// PASS_FAIL leaves the choice to the operator.
		if (findMalwareCnt() > 0) {
            setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
		} else {
            setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
		}
	}

}
