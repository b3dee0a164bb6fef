/*
 * Runs a manual SD card check. Unless the test is excluded, the device is in repair mode or
 * DeviceInfoManager reports no SD card support, it shows a connect prompt and, while resumed,
 * polls every 100 ms for an external SD card location, broadcasting a connected or disconnected
 * action. The activity's own receiver catches those broadcasts, rechecks the mount state of the
 * first removable volume, stores the verdict as an extra on the received intent and updates the
 * prompt. The first connected verdict sends a pass result and finishes, and buttons let the user
 * pass, fail or skip.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.ExternalStorage;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;

@DiagnosticsUnitAnno(DiagCode = "BL0", DiagOrder = 30470, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_SDCard extends MobileDoctorBaseActivity {

	boolean isMenu = false;

	private static final String TAG = "MobileDoctor_Manual_SDCard";

	/* Layout definition for test */
	private ImageView image;
	private IntentFilter filter;
	private Intent intent;
	private boolean insertSdcard = false;
	private String mTotalResult;
	private boolean isSent = false;
	private boolean isReceiverRegistered = false;
	/**
	 * Holds null until the receiver stores the application context, because the initializer reads
	 * this same not-yet-set field. getExternalStorageStatus returns false while it is null.
	 */
	static Context mContext = getMtpContext();
	private static boolean sdCardExists = false;

	static Context getMtpContext() {
		return mContext;
	}

	/**
	 * Keeps the latest broadcast in intent, so populateSDList and the pass button read the
	 * connection verdict from that intent's extra.
	 */
	private BroadcastReceiver sdcardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {

			intent = i;
			mContext = context.getApplicationContext();
			sdCardExists = getExternalStorageStatus();
			
			// The volume check can override the action: an SD_DISCONNECTED broadcast while a
			// removable volume is mounted still gives true. When this test fails, sdCardExists is
			// false, so the else branch always matches and the extra is always set.
			if (intent.getAction().equals("android.intent.action.SD_CONNECTED") || sdCardExists) {
				intent.putExtra("isSDConnected", true);
			}else if (intent.getAction().equals("android.intent.action.SD_DISCONNECTED") || !sdCardExists){
				intent.putExtra("isSDConnected", false);
			}
			populateSDList();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class reports it handled creation, none of the result or layout work below
		// runs.
		if (handleOnCreate()) return;
		
		/* excluded test check */
		if (isExceptedTest(getDiagCode())) {
			mTotalResult = "na";
			String result = "Sdcard||" + mTotalResult;
			// finish only schedules the close, so the result calls after it still run.
			finish();
			sendDiagResult(result);
			setGdResult(ResultType.NA);
			Log.i(TAG, "[total count] " + mTotalResult);
		} else {
			/* check repair mode */
			if (Utils.isDeviceUserRepairMode(this)) {
				finish();
				setGdResult(ResultType.NS);
				Log.i(TAG, "[total count] repair mode!!  ns");
			} else {
				/* DiagCode SDCard check */
				if (!DeviceInfoManager.mSdCard) {
					// Sends "na" in the result text but records NS as the GD result.
					mTotalResult = "na";
					String result = "Sdcard||" + mTotalResult;
					finish();
					sendDiagResult(result);
					setGdResult(ResultType.NS);
					Log.i(TAG, "[total count] " + mTotalResult);
				} else {
					setContentView(R.layout.connect_usimsdcard);
					setTitleDescriptionText(getResources().getString(R.string.IDS_FAULTY_SUB_SDCARD),
							getResources().getString(R.string.IDS_FAULTY_SUB_SDCARD_GUIDE));
					connText = (TextView) findViewById(R.id.sdsim_conn_text);
				}
			}
		}
	}

	/**
	 * Returns true when the device has no SD card support or is in user repair mode, the same
	 * cases onCreate closes without showing the prompt.
	 */
	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager mCtx, GDBundle gdinf) {
		return (!DeviceInfoManager.mSdCard || Utils.isDeviceUserRepairMode(context)) ? true : false;
	}

	@Override
	public void mOnClick(View v) {
		switch (v.getId()) {
		case R.id.btn_skip:
			mTotalResult = "skip";
			String resultS = "Sdcard||" + mTotalResult;
			Log.i(TAG, "SD card test pass and go to next TC");
			finish();
			sendDiagResult(resultS);
			setGdResult(ResultType.USKIP);
			Log.i(TAG, "[total count] Skip");
			break;
		case R.id.btn_pass:
			// Reads the verdict from the last received broadcast, and an absent extra counts as
			// connected.
			if (intent.getBooleanExtra("isSDConnected", true)) {
				mTotalResult = "pass";
				String resultP = "Sdcard||" + mTotalResult;
				Log.i(TAG, "SD card test pass and go to next TC");
				finish();
				sendDiagResult(resultP);
				setGdResult(ResultType.PASS);
				Log.i(TAG, "[total count] " + mTotalResult);
			} else {
				Toast.makeText(this, "Please insert a SD Card!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_fail:
			mTotalResult = "fail";
			String resultF = "Sdcard||" + mTotalResult;
			Log.i(TAG, "SD card test pass and go to next TC");
			finish();
			sendDiagResult(resultF);
			setGdResult(ResultType.FAIL);
			Log.i(TAG, "[total count] " + mTotalResult);
			break;
		default:
			super.mOnClick(v);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (handleOnResume()) return;
		filter = new IntentFilter();
		filter.addAction("android.intent.action.SD_CONNECTED");
		filter.addAction("android.intent.action.SD_DISCONNECTED");
		filter.addAction("file");

		// Registers the receiver as exported from API level O on, and with the older overload
		// below that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(sdcardReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(sdcardReceiver, filter);
		}
		isReceiverRegistered = true;

		// A new handler is made on each resume, so the first mount check runs 100 ms after
		// resuming.
		mHandler = new Handler();
		mHandler.postDelayed(mRunnable, 100);
	}

	private void checkMounting() {

		// Any exception during the lookup is dropped, so that poll sends no broadcast.
		try {
			File sdFile = ExternalStorage.getAllStorageLocations().get("externalSdCard");

			if (sdFile != null) {
				sendBroadcast(new Intent("android.intent.action.SD_CONNECTED"));
			} else {
				sendBroadcast(new Intent("android.intent.action.SD_DISCONNECTED"));
			}
		} catch (Exception e) {
		}
	}

	private Handler mHandler;
	private TextView connText;

	/* polls the SD card mount state every 100 ms */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			checkMounting();
			// Reposting keeps the loop alive until onPause removes the callback.
			mHandler.postDelayed(mRunnable, 100);
		}
	};

	protected void populateSDList() {

	// Polling produces a broadcast every 100 ms, so isSent ensures the pass result is sent only
	// once. Later broadcasts fall to the else branch even when the card is connected.
	if (intent.getBooleanExtra("isSDConnected", true) && !isSent) {
			// Only reached while isSent is false, so this sets it to true.
			isSent = !isSent;
			connText.setGravity(Gravity.CENTER);
			connText.setText(getString(R.string.connect_connected));
			connText.setTextColor(Color.parseColor("#FF0000"));
			insertSdcard = true;

			setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL_SKIP);
			mTotalResult = "pass";
			String resultP = "Sdcard||" + mTotalResult;
			Log.i(TAG, "SD card test pass and go to next TC");
			finish();
			sendDiagResult(resultP);
			setGdResult(ResultType.PASS);
			Log.i(TAG, "[total count] " + mTotalResult);
		} else {
			// Shows the disconnected text and limits the result popup to fail or skip.
			connText.setGravity(Gravity.CENTER);
			connText.setText(getString(R.string.connect_dis_connected));
			insertSdcard = false;
			setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
		}
	}

	@Override
	protected void onPause() {
		// Polling stops before the receiver is unregistered. onResume registers it again on every
		// resume that runs the test, so only a registered receiver is unregistered here.
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		if (sdcardReceiver != null && isReceiverRegistered) {
			unregisterReceiver(sdcardReceiver);
			isReceiverRegistered = false;
		}
		super.onPause();
	}

	
	    /**
	     * Returns true only when the first removable volume exists and its state is MEDIA_MOUNTED.
	     * A missing context, storage manager, removable volume or state gives false, as does any
	     * other state.
	     */
	    public static boolean getExternalStorageStatus() {

	    	if (mContext == null) {
				return false;
			}
			StorageManager storageManager = (StorageManager) mContext.getSystemService(mContext.STORAGE_SERVICE);
			if (storageManager == null) {
				return false;
			} else {
				//external storage
				StorageVolume[] storageVolumes = storageManager.getVolumeList();
				String externalStoragePath = null;
	
				// Only the first removable volume is checked, even if there are several.
				for(int i=0 ; i < storageVolumes.length ; i++) {
					if(storageVolumes[i].isRemovable()) {
						externalStoragePath = storageVolumes[i].getPath();
						break;
					}
				}
	
				String status = externalStoragePath == null ? null : storageManager.getVolumeState(externalStoragePath);
	
				if (status != null) {
					if (!status.equals(Environment.MEDIA_MOUNTED)) {
						Log.e(TAG, "SDcard is not available");
						return false;
					} else {
						Log.e(TAG, "SDcard is available");
						// The caller also assigns the returned value to sdCardExists, so a mounted
						// card leaves it true either way.
						sdCardExists = true;
					}
					return true;
				}
			}
			return false;
	    }

	private void setGdResult(ResultType result) {
		// Tags the result with "BL" and "SDCard" and passes the same result string to both the
		// text and the builder.
		GdResultTxt resultTxt = new GdResultTxt("BL", "SDCard", Utils.getResultString(result));
	    setResult(result, new GdResultTxtBuilder(getApplicationContext(), Utils.getResultString(result), getDiagCode(), "", resultTxt));
	}

	@Override
	protected void setGdResult(ResultType enResultType, GDBundle gdInf, int gdinf_result) {
		// Drops gdInf and gdinf_result and records only the result type.
		setGdResult(enResultType);
	}

	@Override
	public void handleGdException(GDBundle gdinf) {
		// Any GD exception is recorded as NA.
		setGdResult(ResultType.NA);
	}

}
