/*
 * Runs a manual check of the under-display camera calibration history and, on OQC units that need
 * it, launches an external camera app to calibrate or erase. In onCreate, init sorts the device
 * into not-supported, pass, fail or calibration-needed, records most outcomes right away and sets
 * doCal only in the last case. onResume then builds the screen, the start button and the message
 * handler, but only when doCal is true. The launched app's answer comes back through
 * onActivityResult, which posts a delayed message to that handler, and the handler records the
 * final result and finishes.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode="AJG", DiagType=DiagType.MANUAL, Repair=false)
public class MobileDoctor_Manual_UDC_CalChecking extends MobileDoctorBaseActivity{
	/**
	 * Static so that the static onIsNotTestDisable can log with it.
	 */
	private static final String TAG = MobileDoctor_Manual_UDC_CalChecking.class.getSimpleName();
	/**
	 * Becomes true only when init finds no valid calibration history; it is reported as a string
	 * in the result bundles.
	 */
	private Boolean isNeededCAL = false;

	/**
	 * UDC CAL applies only to Under-Display Camera models.
	 * CZR does not report the CAL result, so the CAL history in the data path is checked.
	 * Target path : /efs/FactoryApp/camera_udc_calibration_info_FW1_5100
	 */

	private static final int result_PASS = 0;
	/**
	 * These three values are used as Message.what codes between onActivityResult and the handler
	 * built in onResume.
	 */
	private static final int result_FAIL = 1;
	private static final int result_PASS_DEL = 2;
	private static final String UDC_Cal_data = "efs/FactoryApp/camera_udc_calibration_info_FW1_5100";
	/**
	 * Set only on the OQC path of init; onResume checks it to decide whether to build the
	 * calibration screen.
	 */
	private Boolean doCal = false;

	public static Activity activity;
	/**
	 * Returns true, meaning the test is disabled, unless the SDK is at least Q and Common reports
	 * a UDC camera id; for example, an SDK below Q always gives true.
	 */
	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager manager, GDBundle gdBundle){
		Boolean mCameraUDC = false;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			if (Common.getUdcCameraId(context) != null) {
				Log.i(TAG, " mCameraUDC = true");
				mCameraUDC = true;
			}
		}
		return !mCameraUDC;
	}

	/**
	 * Stays "Unknown" unless init reaches the history-NG branch, which sets it to "SpecIn" or
	 * "SpecOut"; the start button reads it to choose erase or calibration.
	 */
	private String isSpecOutUbData = "Unknown";
	/**
	 * Taken once when the instance is created, so every result this activity records carries the
	 * same timestamp.
	 */
	String currentDateandTime = Common.getCurrentDateTime();

	private TextView result_txt;
	private PopupWindow mPopupWindow;
	Button button;
	public ProgressDialog loadingDialog;
	View popupView;

	/**
	 * This plain Handler has no handleMessage, so messages posted before onResume replaces it are
	 * dropped.
	 */
	private Handler mMenuHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(handleOnCreate())
			return;
		try
		{
			// An excepted test jumps into the catch below, which records N/A; exceptions raised
			// inside init's own try are logged there and never reach this catch.
			if (isExceptedTest(getDiagCode())) {
				throw new Exception();
			}
			init();
			Log.i(TAG, "currentDateandTime : " + currentDateandTime);
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "Not Support UDC feature - N/A");
			Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
			Log.i(TAG, "Camera UDC Cal Finish");
			finish();
			setGdResult(Defines.ResultType.NA, currentDateandTime, "HIST");
			Log.i(TAG, "[total count] na");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(handleOnResume())
			return;

		// When doCal is false, init has already recorded a result and called finish, so no screen
		// is built.
		if(doCal) {
			setContentView(R.layout.camera_start);
			// A static reference to this activity, set each time the calibration screen is built.
			activity = this;
			result_txt = findViewById(R.id.tv_tof_result);
			result_txt.setText("UDC calibration is required!!");
			setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_UDC_CAL), getResources().getString(R.string.start_diagnosis));
			setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			button = findViewById(R.id.btn_start);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// SpecOut UB data leads to an erase request (option 1); any other value leads
					// to a calibration request (option 0).
					if ("SpecOut".equals(isSpecOutUbData)) {
						// The newer launch path needs both the running SDK and SEM_FIRST_SDK_INT
						// to be at least TIRAMISU; a device updated to TIRAMISU from an older
						// first SDK still uses callIntent.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && SemCompat.SEM_FIRST_SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							Log.i(TAG, "Call CZR for erase T OS");
							callIntentTos(1);
						}
						else{
							Log.i(TAG, "Call CZR for erase");
							callIntent(1);
						}
					} else {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && SemCompat.SEM_FIRST_SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							Log.i(TAG, "Call CZR for UDC CAL T OS");
							callIntentTos(0);
						}
						else{
							Log.i(TAG, "Call CZR for UDC CAL");
							callIntent(0);
						}
					}
				}
			});
			// Replaced here rather than at field creation, so it is ready before any result that
			// onActivityResult posts.
			mMenuHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == result_PASS) {
						Log.i(TAG, "result_PASS");
						// A successful calibration counts as PASS only if the history check on the
						// same path that UDC_Cal_data holds now succeeds; otherwise it is recorded
						// as FAIL.
						if (Common.checkUDC_CAL_History("efs/FactoryApp/camera_udc_calibration_info_FW1_5100")) {
							Log.i(TAG, "[total count] pass");
							result_txt.setText("Result : " + getString(R.string.eng_pass));
							sendDiagMessage(new GDNotiBundle("TEST_RESULT")
									.putString("SUCC_TIME", currentDateandTime)
									.putString("UDC_STATUS", "CAL_SUCCESS")
									.putString("isNeededCAL", isNeededCAL.toString())
									.putString("isSpecOutUbData", isSpecOutUbData));
							setGdResult(Defines.ResultType.PASS, currentDateandTime, "HIST");
							finish();
						} else {
							Log.i(TAG, "[total count] fail");
							result_txt.setText("Result : " + getString(R.string.eng_fail));
							sendDiagMessage(new GDNotiBundle("TEST_RESULT")
									.putString("UDC_STATUS", "CAL_FAIL")
									.putString("isNeededCAL", isNeededCAL.toString())
									.putString("isSpecOutUbData", isSpecOutUbData));
							setGdResult(Defines.ResultType.FAIL, currentDateandTime, "HIST");
							finish();
						}
					} else if(msg.what == result_PASS_DEL) {
						Log.i(TAG, "[total count] result_PASS_DEL");
						result_txt.setText("Result : " + getString(R.string.eng_pass));
						sendDiagMessage(new GDNotiBundle("TEST_RESULT")
								.putString("SUCC_TIME", currentDateandTime)
								.putString("UDC_STATUS", "CAL_DEL_SUCCESS"));
						setGdResult(Defines.ResultType.PASS, currentDateandTime, "HIST");
						finish();
					} else if (msg.what == result_FAIL) {
						Log.i(TAG, "result_FAIL");
						result_txt.setText("Result : " + getString(R.string.eng_fail));
					} else {
						Log.i(TAG, "No case!! Do nothing.");
					}
				}
			};

		} else { Log.i(TAG, "No needed CAL.. No case.."); }
	}

	private void init () throws Exception {
		// PROC_TYPE falls back to "IQC" when no value is stored, which sends a unit needing
		// calibration down the FAIL path.
		String sRawProcType = GdPreferences.get(this, "PROC_TYPE", "IQC");
		// These model substrings are recorded as N/S before any camera check runs.
		if (Build.MODEL.contains("F95")
				|| Build.MODEL.contains("SC-55E") || Build.MODEL.contains("SCG28") || Build.MODEL.contains("W9025")) {
			Log.i(TAG, "UDC CAL is not required model");
			setGdResult(Defines.ResultType.NS, currentDateandTime, "HIST");
			finish();
			return;
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (Common.getUdcCameraId(this) != null) {
					Log.i(TAG, " mCameraUDC = true");
					// Without erase support the test is N/S and no calibration is tried.
					if (!Common.isSupportUDC_Erase(this)) {
						Log.i(TAG, "CZR not support UDC Erase. - N/S");
						sendDiagMessage(new GDNotiBundle("TEST_RESULT")
								.putString("UDC_STATUS", "OLD_CZR_VER"));
						setGdResult(Defines.ResultType.NS, currentDateandTime, "HIST");
						finish();
					}
					else if (!Common.checkUDC_CAL_History(UDC_Cal_data)) {
						Log.i(TAG, " CAL history NG. UDC CAL is needed");
						isNeededCAL = true;
						// UB data in spec skips the calibration-data file check and goes straight
						// to the process-type decision.
						if (Common.checkUdcData()) {
							isSpecOutUbData = "SpecIn";
							Log.i(TAG, " UB data spec In.");
						} else {
							isSpecOutUbData = "SpecOut";
							Log.i(TAG, " UB data spec Out.");

							// With spec-out UB data and no file at the calibration data path, the
							// test passes without trying calibration.
							boolean getPath = Common.getPath(this, UDC_Cal_data);
							if(getPath == false){
								Log.i(TAG, " UDC Cal data Not exist");
								sendDiagMessage(new GDNotiBundle("TEST_RESULT")
										.putString("UDC_STATUS", "NOT_TRY_CAL_NOCALDATA")
										.putString("isNeededCAL", isNeededCAL.toString())
										.putString("isSpecOutUbData", isSpecOutUbData));
								setGdResult(Defines.ResultType.PASS, currentDateandTime, "HIST");
								finish();
								return;
							}
						}
						// For example, with no history, spec-in data and PROC_TYPE "OQC", only
						// doCal is set here, and onResume shows the start button.
						if("IQC".equals(sRawProcType)){
							Log.i(TAG, " [IQC] fail");
							sendDiagMessage(new GDNotiBundle("TEST_RESULT")
									.putString("UDC_STATUS", "IQC_FAIL"));
							setGdResult(Defines.ResultType.FAIL, currentDateandTime, "HIST");
							finish();
						} else if("OQC".equals(sRawProcType)){
							Log.i(TAG, " [OQC] Cal needed");
							doCal = true;
						} else {
							// Any other PROC_TYPE records FAIL without sending a notification
							// bundle.
							Log.i(TAG, " [No case] fail");
							setGdResult(Defines.ResultType.FAIL, currentDateandTime, "HIST");
							finish();
						}
					} else {
						Log.i(TAG, " CAL history OK");
						sendDiagMessage(new GDNotiBundle("TEST_RESULT")
								.putString("UDC_STATUS", "NOT_TRY_CAL")
								.putString("isNeededCAL", isNeededCAL.toString())
								.putString("isSpecOutUbData", isSpecOutUbData));
						setGdResult(Defines.ResultType.PASS, currentDateandTime, "HIST");
						finish();
					}
				} else {
					Log.i(TAG, "Not support UDC");
					setGdResult(Defines.ResultType.NS, currentDateandTime, "HIST");
					finish();
				}
			} else {
				Log.i(TAG, "Not support SDK version : " + Build.VERSION.SDK_INT);
				setGdResult(Defines.ResultType.NS, currentDateandTime, "HIST");
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The option doubles as the request code, so onActivityResult can tell an erase request (1)
	 * from a calibration request (0).
	 */
	public void callIntentTos (int option) {
		int opt = option;
		Intent in = new Intent("com.sec.factory.camera.ACTION_CAMERASCRIPT");
		in.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");

		if(opt == 1) {
			Log.i(TAG, "Call Intent for Erase");
			in.putExtra("page", "/ascenter/udccal.html?erase=on");
			startActivityForResult(in, 1);
	    } else {
			Log.i(TAG, "Call Intent for UDC Cal");
			in.putExtra("page", "/ascenter/udccal.html");
            startActivityForResult(in, 0);
        }
	}

	/**
	 * Same request-code scheme as callIntentTos, but it targets the component used below TIRAMISU.
	 */
	public void callIntent (int option) {
		int opt = option;
	    Intent in = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");
        in.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");

        if(opt == 1) {
			Log.i(TAG, "Call Intent for Erase");
            in.putExtra("page", "/ascenter/udccal.html?erase=on");
			startActivityForResult(in, 1);
        } else {
		    Log.i(TAG, "Call Intent for UDC Cal");
            in.putExtra("page", "/ascenter/udccal.html");
			startActivityForResult(in, 0);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "UDC Cal [requestCode] - " + requestCode + " [resultCode] - " + resultCode);
		// -1 is Activity.RESULT_OK; any other result code, cancel included, is posted as
		// result_FAIL for both request codes, and request codes other than 0 and 1 post nothing.
		if(resultCode == -1) {
			if (requestCode == 0) {
				// The 500 ms delay means the handler runs after the return to this activity, not
				// within this callback.
				mMenuHandler.sendEmptyMessageDelayed(result_PASS, 500);
			} else if (requestCode == 1) {
				mMenuHandler.sendEmptyMessageDelayed(result_PASS_DEL, 500);
			}
		} else {
			if (requestCode == 0) {
				mMenuHandler.sendEmptyMessageDelayed(result_FAIL, 500);
			} else if (requestCode == 1) {
				mMenuHandler.sendEmptyMessageDelayed(result_FAIL, 500);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// These keys are only logged; every key is still passed to the superclass.
		if(keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
			Log.i(TAG, "onKeyDown : KEYCODE_MENU");
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void mOnClick(View v)
	{
		// Skip, pass and fail each record their result; other views go to the superclass, and in
		// every case the popup, if showing, is dismissed and the activity finishes.
		switch(v.getId()) {
		case R.id.btn_skip:
			Toast.makeText(this, R.string.skipped, Toast.LENGTH_SHORT).show();
			setGdResult(Defines.ResultType.USKIP, currentDateandTime, "HIST");
			Log.i(TAG, "[total count] Skip");
		 break;
		case R.id.btn_pass:
			Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
			setGdResult(Defines.ResultType.PASS, currentDateandTime, "HIST");
			Log.i(TAG, "[total count] pass");
			break;
		case R.id.btn_fail:
			Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
			setGdResult(Defines.ResultType.FAIL, currentDateandTime, "HIST");
			Log.i(TAG, "[total count] fail");
			break;
		default:
			super.mOnClick(v);
		}
		Log.i(TAG, "UDC CAL Finish");
		if (this.mPopupWindow != null && this.mPopupWindow.isShowing()) {
			this.mPopupWindow.dismiss();
			this.mPopupWindow = null;
		}
		finish();
	}

	/**
	 * Stores the history value as date + "/" + histPath; for a date D and "HIST" that is "D/HIST".
	 */
	private void setGdResult(Defines.ResultType result, String date, String histPath){
		GdResultTxt retText = new GdResultTxt("AJ", "UDC_CalChecking", Utils.getResultString(result));
		retText.addValue("UDC_CalChecking_HIST", date + "/" + histPath);
		setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", retText));
	}
	@Override
	public void handleGdException(GDBundle gdBundle) {
		// Both arguments are empty, so the stored history value is just "/".
		setGdResult(Defines.ResultType.NA,"","");
	}

	@Override
	protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int i) {
		setGdResult(resultType, currentDateandTime, "HIST");
	}
}
