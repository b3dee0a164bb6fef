/*
 * Runs the manual check of the rear second camera. onCreate first decides whether the test
 * applies, using the diag-code exclusion, preferences, whether a sequential all-camera run is
 * active and the sysfs caminfo node. When it does not apply, it reports "na" with result NS and
 * finishes. onResume then picks one of three paths: the calibration-fail dialog, a QR capture
 * activity that starts when the start button is tapped, or a factory camera activity launched at
 * once with manual pass/fail/skip buttons behind it. Results come back through onActivityResult,
 * mOnClick or calDialog. Each of these passes through setGdResult and sends a
 * "CameraRearDual||<result>&&<moduleId>" string with sendDiagResult. On the listed model codes,
 * the hw_param counters are read once before launch and once at report time, and their differences
 * are sent as OPEN_CAM_RESULT.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import com.samsung.gdproxy.GdSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagType = DiagType.MANUAL, DiagCode = "AJ5", DiagOrder = 30240, Repair = false)
public class MobileDoctor_Manual_Camera_Rear_Dual extends MobileDoctorBaseActivity {
	private static final String TAG = MobileDoctor_Manual_Camera_Rear_Dual.class.getSimpleName();
	/**
	 * Folder scanned by deleteImgFile for the capture made during the test, unless the jdm_HC
	 * launch path was used.
	 */
	public static final String DCIM = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
	/**
	 * Used instead of DCIM by onActivityResult when callCmdFac chose the path that sets jdm_HC.
	 */
	public static final String huaqin_img_file_path = Environment.getExternalStorageDirectory() + "/Pictures/";
	/**
	 * Node read by parseParam; its single line is a comma-separated list of key:"value" tokens
	 * that parseEachCam splits.
	 */
	private static final String REAR2_HWPARAM = "/sys/class/camera/rear/rear2_hwparam";
	/**
	 * Node read by isSupportRearDualCam; the camera counts as present when the line contains
	 * "VALID=Y".
	 */
	private static final String REAR_DURAL_CAMERAINFO = "/sys/class/camera/rear/rear2_caminfo";
	/**
	 * onResume reads this to choose between reporting NS and running the test; init only ever sets
	 * it to true, and being static it keeps a true value across instances.
	 */
	public static boolean mCameraRearDual = false;
	/**
	 * 1 selects the QR layout in onResume; checkQR lowers it to 0 and sends the value in the
	 * CHECK_QR message.
	 */
	public static int use_QR = 1;

	private Context mContext;
	private String m_strCameraPackage = "null";
	private TextView  failText;
	private String m_path;
	/**
	 * Makes callCmdFac launch at most once per instance, even when onResume runs again while the
	 * camera activity is returning.
	 */
	private boolean mPerfomedTest = false;
	private Button btn_start;
	private PopupWindow mPopupWindow;
	/**
	 * Counter snapshot taken in onResume (parseParam(true)); null when the node is empty, which
	 * makes getDiff report -1 for every counter.
	 */
	private CamParam mCamParamList_before;
	/**
	 * Counter snapshot taken in setGdResult (parseParam(false)) just before the result is
	 * recorded.
	 */
	private CamParam mCamParamList_after;
	/**
	 * Launch intent shared by callCmdFac; because that method runs only once, its class name and
	 * extras are set only once.
	 */
	Intent intent = new Intent();
	/**
	 * Result of Common.camVersionCheck; it is recomputed in checkQR and init, and in onResume it
	 * selects the QR capture path over the factory camera path.
	 */
	private boolean sCzr = false;
	/**
	 * Lower time bound used by deleteImgFile; init resets it, so only files written after
	 * initialisation are candidates for deletion.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Set when callCmdFac launches the activity that stores images under huaqin_img_file_path
	 * rather than DCIM.
	 */
	private boolean jdm_HC = false;

	private String mTotalResult;
	/**
	 * Stays "na" until ModuleCommon.getCameraModuleID(mContext, 2) fills it. It is appended after
	 * "&&" in every result string.
	 */
	private String moduleID2 = "na";
	private TextView result_txt;

	private String mCamType = "";

	/**
	 * Counter differences filled by getDiff (after minus before), or -1 when either snapshot is
	 * missing.
	 */
	private int I2C_AF_RESULT = 0;
	private int I2C_OIS_RESULT = 0;
	private int I2C_SEN_RESULT = 0;
	private int MIPI_SEN_RESULT = 0;
	private int I2C_EEP_RESULT = 0;
	private int CRC_EEP_RESULT = 0;
	private int AF_FAIL_RESULT = 0;
	/**
	 * "code, hall" text taken from the after snapshot, or "null".
	 */
	private String AF_INFO_RESULT = "null";

	View popupView;
	/**
	 * Used only to log the start and end of the deletion window in deleteImgFile.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// When the base class has already handled creation, nothing below runs, including the NA
		// reporting path.
		if(handleOnCreate()) return;

		m_strCameraPackage = "com.sec.factory.camera";
		mContext = this;

		try {

			// An excluded diag code reuses the FileNotFoundException path, so it is reported as NS
			// just like an unsupported device.
			if(isExceptedTest(getDiagCode())) {
				throw new FileNotFoundException();
			}

			// checkQR runs before init because it needs mContext, which is set just above, and it
			// sends CHECK_QR before any support decision.
			checkQR();

			init();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if( !MobileDoctor_Manual_Camera_Sequential_Test.mCameraAllTest)
				moduleID2 = ModuleCommon.getCameraModuleID(mContext, 2);
			Log.i(TAG, "Not Support rear dual camera feature - N/A");
			Log.i(TAG, "Camera Dual Test Finish");
			// finish() only schedules closing, so setGdResult and sendDiagResult below still run
			// on this live activity.
			finish();
			mTotalResult = "na";
			setGdResult(Defines.ResultType.NS, moduleID2);

			String result = "CameraRearDual||" + mTotalResult +"&&"+ moduleID2;
			sendDiagResult(result);
			Log.i(TAG, "[total count] na");
			Log.i(TAG, "FileNotFoundException");
		}
	}

	/**
	 * Static hook that returns true when isSupportRearDualCam finds no rear dual camera; it is the
	 * negation of that check.
	 */
	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager manager, GDBundle param) {
		boolean isRearDual = isSupportRearDualCam();
		return !isRearDual;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If the base class consumed onResume, no launch path is chosen.
		if(handleOnResume()) return;

		// mCameraRearDual was set by init during onCreate; false here means no supported second
		// rear camera, so the result is NS with the current module ID.
		if(!mCameraRearDual) {
			Log.i(TAG, "Not Support rear dual camera feature - N/A");
			moduleID2 = ModuleCommon.getCameraModuleID(mContext, 2);
			Log.i(TAG, "Camera Dual Test Finish");
			finish();
			mTotalResult = "na";
			setGdResult(Defines.ResultType.NS, moduleID2);

			String result = "CameraRearDual||" + mTotalResult +"&&"+ moduleID2;
			sendDiagResult(result);
			Log.i(TAG, "[total count] na");

		} else {

			boolean multi_Cal = false;

			// Listed model codes take the "before" counter snapshot now; setGdResult takes the
			// matching "after" snapshot when the result is recorded.
			if(Build.MODEL.contains("S911")||Build.MODEL.contains("S916")||Build.MODEL.contains("S918")||
					Build.MODEL.contains("F731")||Build.MODEL.contains("F946")||
					Build.MODEL.contains("S921")||Build.MODEL.contains("S926")||Build.MODEL.contains("S928")||
					Build.MODEL.contains("F741")||Build.MODEL.contains("F956")||
					Build.MODEL.contains("S931")||Build.MODEL.contains("S936")||Build.MODEL.contains("S938") ) {
				parseParam(true);
			}

			// True only when the calibration file exists and every stored module ID matches the
			// live ones or is missing.
			multi_Cal = calHistoryCheck4multiCal();

			// Only the listed model codes are stopped by a failed calibration match; they get
			// calDialog, whose only button records FAIL. Other models continue regardless of
			// multi_Cal.
			if(!multi_Cal && (Build.MODEL.contains("G98")||Build.MODEL.contains("SC-51A")||Build.MODEL.contains("SCG01")||Build.MODEL.contains("SC-52A")|| Build.MODEL.contains("SCG02")) ){
				calDialog();
			} else {
				// QR path: the layout depends on use_QR. Both callCmdTos and callCmdCzr only
				// attach a listener, so capture starts when the user taps the start button.
				if (sCzr) {
					if (use_QR == 1) {
						setContentView(R.layout.cam_czr_test);
						setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_DUAL_QR_TEST), getResources().getString(R.string.start_diagnosis));
					} else {
						setContentView(R.layout.cam_not_qr_test);
						setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_DUAL_CAM), getResources().getString(R.string.start_diagnosis));
					}
					setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					// Both the running SDK and the device's first SDK must be 33 or above to use
					// the factory camera activity; otherwise the cameralyzer activity is used.
					if (Build.VERSION.SDK_INT >= 33 && SemCompat.SEM_FIRST_SDK_INT >= 33) {
						Log.i(TAG, "support_FACAM");
						callCmdTos();
					} else {
					Log.i(TAG, "support_CZR");
					callCmdCzr();
					}
				} else {  //not_support_CZR 

					setContentView(R.layout.camera_fail);
					failText = (TextView) findViewById(R.id.camera_fail_comment);
					failText.setText(R.string.auto_camera_open_error);

					Button passBtn = (Button) findViewById(R.id.btn_pass);
					Button failBtn = (Button) findViewById(R.id.btn_fail);
					Button skipBtn = (Button) findViewById(R.id.btn_skip);

					passBtn.setVisibility(View.VISIBLE);
					failBtn.setVisibility(View.VISIBLE);
					skipBtn.setVisibility(View.VISIBLE);
					Log.i(TAG, "not_support_CZR");

					// For these three model codes, the layout is replaced by a waiting screen with
					// the start button hidden, and the launch is delayed by 3000 ms. The Handler
					// is created on the UI thread, so callCmdFac runs there.
					if (Build.MODEL.contains("A115") || Build.MODEL.contains("A025") || Build.MODEL.contains("A035")) {
						Log.i(TAG, "not_support_CZR");
						setContentView(R.layout.camera_start);
						result_txt = (TextView) findViewById(R.id.tv_tof_result);
						result_txt.setText("Waiting few seconds for camera opening...");

						btn_start = (Button) findViewById(R.id.btn_start);
						btn_start.setVisibility(View.INVISIBLE);

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								callCmdFac();
							}
						}, 3000);
					} else {
						callCmdFac();
					}
				}
			}
		}
	}
	
	/**
	 * Returns true only when the listed package is installed and neither property reads "1". Note
	 * that cal_history_support and isServiceCal read the same property.
	 */
	private boolean HC_needCAL() {

		boolean needCal = false;
		String cal_history_support = GdSystemProperties.get("sys.camera_multical_history_support");
		Boolean isHC = Common.isInstallApp(mContext, "com.val.hardware");
		String isFactoryCal = GdSystemProperties.get("sys.camera_cali_factory_flag.support");
		String isServiceCal = GdSystemProperties.get("sys.camera_multical_history_support");
		Log.i(TAG , "HC_needCAL : isHC : " + isHC + " cal_history_support : " + cal_history_support + " isFactoryCal : " + isFactoryCal+" isServiceCal : " + isServiceCal );

		if(isHC && !"1".equals(isFactoryCal) && !"1".equals(isServiceCal)) {
			needCal = true;
		}

		return needCal;
	}

	/**
	 * The dialog cannot be cancelled and has one button, so dismissing it always records FAIL,
	 * finishes the activity and sends the result.
	 */
	private void calDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.IDS_CAMERA_CALIBRATION))
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int id) {
						Log.i(TAG , "Need Calibration for Camera " );
							moduleID2 = ModuleCommon.getCameraModuleID(mContext, 2);
							mTotalResult = "fail";
							setGdResult(Defines.ResultType.FAIL, moduleID2);
							Log.i(TAG, "[total count] " + mTotalResult);

							String result = "CameraRearDual||" + mTotalResult + "&&" + moduleID2;
							Log.i(TAG, "Camera Dual Test Finish");
							Log.i(TAG, "Camera Front Test Finish bcos Open camera fail. need change camera module!!!");
							if (mPopupWindow != null && mPopupWindow.isShowing()) {
								mPopupWindow.dismiss();
								mPopupWindow = null;
							}
							finish();
							sendDiagResult(result);
					}
				});

		// Skips showing the dialog while the activity is finishing, so no window is added to an
		// activity that is going away.
		if (this.isFinishing()) {

		} else {
			AlertDialog alert = builder.create();
			alert.setTitle("Calibration Fail");
			alert.show();
		}
	}

		/**
		 * Returns true when the file for pair 1_2 exists and each of the four stored calibration
		 * module IDs either appears in the live module ID string or is missing. It returns false
		 * when that file is absent.
		 */
		public boolean calHistoryCheck4multiCal() {
			Log.i(TAG, "Check Current_Cal");
			boolean checkOK=false;

			File filecheck= new File("/efs/FactoryApp/camera_tilt_calibration_info_1_2");
			Log.i(TAG, "Check Current_Cal path: /efs/FactoryApp/camera_tilt_calibration_info_1_2");
			if(filecheck.exists()) {
				int nullcnt=0;
				int match_count=0;
				//check module ID
				String[] moduleID=new String[4];
				String[] cal_moduleID=new String[4];
				// The four live rear module IDs are read through a shell cat of the sysfs nodes;
				// the order of moduleID follows the node numbers.
				String[] cat_moudule_cmd1 = new String[]{"sh", "-c", "cat /sys/devices/svc/Camera/SVC_rear_module"};
				String[] cat_moudule_cmd2 = new String[]{"sh", "-c", "cat /sys/devices/svc/Camera/SVC_rear_module2"};
				String[] cat_moudule_cmd3 = new String[]{"sh", "-c", "cat /sys/devices/svc/Camera/SVC_rear_module3"};
				String[] cat_moudule_cmd4 = new String[]{"sh", "-c", "cat /sys/devices/svc/Camera/SVC_rear_module4"};
				moduleID[0]=Utils.shellCommand(cat_moudule_cmd1);
				moduleID[1]=Utils.shellCommand(cat_moudule_cmd2);
				moduleID[2]=Utils.shellCommand(cat_moudule_cmd3);
				moduleID[3]=Utils.shellCommand(cat_moudule_cmd4);


				String path00 = "/efs/FactoryApp/camera_tilt_calibration_info_0_1";
				String path01 = "/efs/FactoryApp/camera_tilt_calibration_info_0_3";
				String path02 = "/efs/FactoryApp/camera_tilt_calibration_info_1_2";
				String path03 = "/efs/FactoryApp/camera_tilt_calibration_info_3_1";

				// Each calibration file supplies a 16-byte ID through byteToString; a file that
				// cannot be read yields the text "null".
				cal_moduleID[0]= byteToString(getByteArr(path00));
				cal_moduleID[1]= byteToString(getByteArr(path01));
				cal_moduleID[2]= byteToString(getByteArr(path02));
				cal_moduleID[3]= byteToString(getByteArr(path03));

				int i;
				int cnt= moduleID.length;


				// Live IDs are joined as "[a/b/c/d]" and newlines are stripped, so shell output
				// with trailing newlines still matches by substring.
				String tModuleID = "[" + moduleID[0] + "/" + moduleID[1] + "/" + moduleID[2] + "/" + moduleID[3] + "]";
				if (tModuleID.contains("\n")){
					tModuleID =tModuleID.replace("\n","");
				}

				tModuleID = tModuleID.trim();

				Log.i(TAG, "tModuleId=" + tModuleID);
				// Matching is by substring anywhere in the joined string, not by position. For
				// example, stored IDs B, C, a missing file and Z against live [A/B/C/D] give 2
				// matches plus 1 null, which makes 3 rather than 4, so the check fails.
				for(i = 0; i < cnt; i++){
					if(cal_moduleID[i] == "null"){
						nullcnt += 1;
					}
					if (tModuleID.contains(cal_moduleID[i])){
						match_count += 1;
					} else {
						Log.i(TAG, "not_matched_tModuleId["+ i +"]="+cal_moduleID[i]);
					}
				}


				Log.i(TAG, "match_cnt=" + match_count +" null_cnt="+nullcnt);
				if (match_count+nullcnt == cnt){
					checkOK=true;
				}
			}else{
				Log.i(TAG, "no data file");
			}
			return checkOK;
		}

	/**
	 * Copies the file one byte at a time into memory. It returns null on any IOException,
	 * including a missing file, which callers treat as "no data".
	 */
	private byte[] getByteArr(String filepath) {

			ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
			try {
				FileInputStream inputstream = new FileInputStream(filepath);
				int content;
				while ((content = inputstream.read()) != -1) {
					outputstream.write(content);
				}
				inputstream.close();
				return outputstream.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Takes exactly 16 bytes starting at offset 606 in the platform default charset and trims
		 * them. Data shorter than 622 bytes makes the String constructor throw
		 * StringIndexOutOfBoundsException, and nothing here catches it.
		 */
		String byteToString(byte[] data) {
			String str="null";
			if(data != null){
				String str2 = new String(data,606,16);
				str2=str2.trim();
				Log.i(TAG, "byteToString str2[" + str2 + "]");
				str=str2;
			}
			return str;
		}

	/**
	 * Returns false, meaning calibration is done, when the shell output of the calib_result file
	 * contains the character 1 anywhere. For example, "0,1" counts as done. Any other output
	 * returns true.
	 */
	public boolean calHistoryCheck() {

		Log.i(TAG, "Check Current_Cal");
		boolean result =true;

		File filecheck= new File("/mnt/vendor/persist/camera/calib_result");
		Log.i(TAG, "Check Current_Cal path: /mnt/vendor/persist/camera/calib_result");
		Log.i(TAG, "Check resultCal : " + Utils.readOneLine("/mnt/vendor/persist/camera/calib_result"));
		if(filecheck.exists())
			Log.i(TAG, "Current_Cal exists :" + Common.GetTextFromFile("/mnt/vendor/persist/camera/calib_result"));
		else
			Log.i(TAG, "no data file");

		String cmd = "cat /mnt/vendor/persist/camera/calib_result";
		String[] cmdinput = { "sh", "-c", cmd };

		String calHistory = Utils.shellCommand(cmdinput);
		Log.i(TAG, "calHistory - " + calHistory);


		if ( calHistory.contains("1") ) {
			Log.i(TAG, "Camera_Calibration_done");
			result=false;
		} else{
			Log.i(TAG, "Need to Camera_Calibration");
			result=true;
		}


		return result;
	}

	/**
	 * Refreshes sCzr first, because the QR decision depends on it. use_QR drops to 0 for the
	 * listed models, for devices without CZR support, or when both the running SDK and the first
	 * SDK are 33 or above.
	 */
	private void checkQR() {

		sCzr = Common.camVersionCheck(mContext);

		if (Build.MODEL.contains("G991N")||Build.MODEL.contains("G996N")||Build.MODEL.contains("G998N") || Build.MODEL.contains("S901N")||Build.MODEL.contains("S906N")||Build.MODEL.contains("S908N") || Build.MODEL.contains("F721N")||Build.MODEL.contains("F936N") || sCzr == false || (Build.VERSION.SDK_INT >= 33 && SemCompat.SEM_FIRST_SDK_INT >= 33)){
			use_QR = 0;
			Log.i(TAG, "use_QR = false");
		}

		GDNotiBundle sendBundle = new GDNotiBundle("CHECK_QR");
		sendBundle.putInt("USE_QR", use_QR);
		sendDiagMessage(sendBundle);
	}

	/**
	 * Throws FileNotFoundException for the not-applicable cases so that onCreate's catch block
	 * reports NS. Otherwise it records dual-camera support and restarts the image time window.
	 */
	private void init() throws FileNotFoundException {

		String target_korea = "true";
		String proc_type = "IQC";

		// The "true" and "IQC" initial values are replaced straight away by the stored
		// preferences, whose defaults are "false" and "IQC".
		target_korea = GdPreferences.get(this, "TARGET_KOREA", "false");
		proc_type = GdPreferences.get(this, "PROC_TYPE", "IQC");

		// For a Korean target in an OQC process, the test is NA unless the device runs SDK 33 or
		// above with first SDK 33 or above, or is one of the listed models.
		if (target_korea.contentEquals("true") && proc_type.contains("OQC")) {
			if ((Build.VERSION.SDK_INT < 33 || SemCompat.SEM_FIRST_SDK_INT < 33) && (!Build.MODEL.contains("G991N")) && (!Build.MODEL.contains("G996N")) && (!Build.MODEL.contains("G998N") && (!Build.MODEL.contains("S901N"))) && (!Build.MODEL.contains("S906N")) && (!Build.MODEL.contains("S908N") && (!Build.MODEL.contains("F721N"))) && (!Build.MODEL.contains("F936N")))
				throw new FileNotFoundException("CameraRearDual KOR OQC NA");
		}

		// Inside the sequential all-camera run this unit always reports NA.
		if (MobileDoctor_Manual_Camera_Sequential_Test.mCameraAllTest) {
			Log.i(TAG, "mCameraAllTest : Rear Dual camera");
			throw new FileNotFoundException("mCameraAllTest : NS Rear Dual camera");
		}

		if(isSupportRearDualCam()) {
			mCameraRearDual = true;
			Log.i(TAG, "mCameraRearDual = true");
		}

		// sCzr is read again here, after checkQR; only when it is true is Common.getHtmlPath
		// called with "qrtest".
		sCzr = Common.camVersionCheck(mContext);
		Log.i(TAG, "Support_Czr = " + sCzr);
		if (sCzr) {
			Common.getHtmlPath(mContext, "qrtest");
		}

		startTime = System.currentTimeMillis();
	}

	/**
	 * The model exclusion list is checked first. A107 and A207 appear in both lists, so they end
	 * up unsupported. Other devices are supported when the caminfo node reports VALID=Y, the model
	 * is in the inclusion list, or a JDM device sets the property to "1".
	 */
	private static boolean isSupportRearDualCam() {
		boolean isRearDualCam;

		if(Build.MODEL.contains("A015")||Build.MODEL.contains("S111DL")||Build.MODEL.contains("A107")||Build.MODEL.contains("A207")||Build.MODEL.contains("G96")||Build.MODEL.contains("N96")) {
			isRearDualCam = false;
		} else {
			boolean bSupportRearDual = false;
			boolean jdm_multicamera = false;

			if(Common.isJDMmodel()) {
				String hw_rear2 = GdSystemProperties.get("sys.rearcamera2nd.support");
				Log.i(TAG, "[JDM] sys.rearcamera2nd.support : " + hw_rear2);
				if ("1".equals(hw_rear2))
					jdm_multicamera = true;
			}

			String rearDualCameraInfo = Utils.readOneLine(REAR_DURAL_CAMERAINFO);
			Log.i(TAG, "rearDualCameraInfo : " + rearDualCameraInfo);
			if(rearDualCameraInfo.contains("VALID=Y") ||
					Build.MODEL.contains("A705")||Build.MODEL.contains("A107")||
					Build.MODEL.contains("A207")||Build.MODEL.contains("M115")||
					Build.MODEL.contains("A115")||Build.MODEL.contains("M446")||
					jdm_multicamera)
				bSupportRearDual = true;

			isRearDualCam = bSupportRearDual;
		}
		return isRearDualCam;
	}

	/**
	 * true stores the reading in the before snapshot and false stores it in the after snapshot;
	 * both come from the same node.
	 */
	private void parseParam(boolean for_what) {
		String rear2 = Utils.readOneLine(REAR2_HWPARAM);
		Log.i(TAG, "rear2 node info : " + REAR2_HWPARAM);
		if(for_what) {
			Log.i(TAG, "rear2 before hw_param : " + rear2);
			mCamParamList_before = parseEachCam(rear2);
		}
		else {
			Log.i(TAG, "rear2 after hw_param : " + rear2);
			mCamParamList_after = parseEachCam(rear2);
		}
	}

	/**
	 * An empty node line gives null, which getDiff turns into -1 for every counter. Each matched
	 * token's value has its first and last characters removed; for example, I2C_AF:"3" becomes 3.
	 * An empty value ("") leaves the counter at 0.
	 */
	CamParam parseEachCam(String param) {
		CamParam mCamParamList_tmp = null;
		if(!"".equals(param)) {
			String[] params;

			params = param.split(",");

			int I2C_AF_Param = 0;
			int I2C_OIS_Param = 0;
			int I2C_SEN_Param = 0;
			int MIPI_SEN_Param = 0;
			int I2C_EEP_Param = 0;
			int CRC_EEP_Param = 0;
			String AF_INFO_Param = "null";
			int AF_FAIL_Param = 0;
			String AF_Code_Param = "null";
			String AF_Hall_Param = "null";

			for(int i=0; i<params.length; i++) {
				String key_Param = params[i];
				Log.i(TAG, "key _Param : " + key_Param);

					// The branches are tested in order, and a token takes the first one whose two
					// keywords it contains. Only this AF branch turns a non-numeric value into -1;
					// in the other branches NumberFormatException propagates to the caller.
					if (key_Param.contains("I2C") && key_Param.contains("AF")) {
						String[] tmp = key_Param.split(":");
						// A token without ':' makes tmp[1] throw ArrayIndexOutOfBoundsException in
						// any of these branches.
						if(!("\"\"".equals(tmp[1]))) {
							String tmp2 = tmp[1];
							tmp2 = tmp2.substring(1, tmp2.length()-1);
							try {
								I2C_AF_Param = Integer.parseInt(tmp2);
							} catch(NumberFormatException ex) {
								I2C_AF_Param = -1;
							}
						}
					} else if (key_Param.contains("I2C") && key_Param.contains("OIS")) {
						String[] tmp = key_Param.split(":");
						if(!("\"\"".equals(tmp[1]))) {
							String tmp2 = tmp[1];
							tmp2 = tmp2.substring(1, tmp2.length()-1);
							I2C_OIS_Param = Integer.parseInt(tmp2);
						}
					} else if (key_Param.contains("I2C") && key_Param.contains("SEN")) {
						String[] tmp = key_Param.split(":");
						if(!("\"\"".equals(tmp[1]))) {
							String tmp2 = tmp[1];
							tmp2 = tmp2.substring(1, tmp2.length()-1);
							I2C_SEN_Param = Integer.parseInt(tmp2);
						}
					} else if (key_Param.contains("MIPI") && key_Param.contains("SEN")) {
						String[] tmp = key_Param.split(":");
						if(!("\"\"".equals(tmp[1]))) {
							String tmp2 = tmp[1];
							tmp2 = tmp2.substring(1, tmp2.length()-1);
							MIPI_SEN_Param = Integer.parseInt(tmp2);
						}
					} else if (key_Param.contains("I2C") && key_Param.contains("EEP")) {
						String[] tmp = key_Param.split(":");
						if(!("\"\"".equals(tmp[1]))) {
							String tmp2 = tmp[1];
							tmp2 = tmp2.substring(1, tmp2.length()-1);
							I2C_EEP_Param = Integer.parseInt(tmp2);
						}
					} else if (key_Param.contains("CRC") && key_Param.contains("EEP")) {
						String[] tmp = key_Param.split(":");
						if(!("\"\"".equals(tmp[1]))) {
							String tmp2 = tmp[1];
							tmp2 = tmp2.substring(1, tmp2.length()-1);
							CRC_EEP_Param = Integer.parseInt(tmp2);
						}
					} else if (key_Param.contains("AF") && key_Param.contains("FAIL")) {
						String[] tmp = key_Param.split(":");
						if(!("\"\"".equals(tmp[1]))) {
							String tmp2 = tmp[1];
							tmp2 = tmp2.substring(1, tmp2.length()-1);
							AF_FAIL_Param = Integer.parseInt(tmp2);
						}
					} else if (key_Param.contains("AF") && key_Param.contains("INFO")) {
						Log.i(TAG, "[afTest] key : " + key_Param);
						String[] tmp = key_Param.split(":");
						Log.i(TAG, "[afTest] af_info[] : " + Arrays.toString(tmp));
						// The AF info value spans two comma-split tokens. For example,
						// AF_INFO:"120,340" becomes the tokens AF_INFO:"120 and 340", giving code
						// "120", hall "340" and the result "120, 340". It needs a following token;
						// when AF_INFO is the last token, params[i+1] throws.
						if(!("\"\"".equals(tmp[1]))) {
							String tmp21 = tmp[1];
							String tmp31 =  params[i+1];
							AF_Code_Param = tmp21.substring(1, tmp21.length());
							AF_Hall_Param = tmp31.substring(0, tmp31.length()-1);
							Log.i(TAG, "[afTest] af_code : " + AF_Code_Param + " af_hall : " + AF_Hall_Param);
							AF_INFO_Param = AF_Code_Param + ", " + AF_Hall_Param;
							Log.i(TAG, "[afTest] AF_INFO_Param : " + AF_INFO_Param);
						}
					} 
			}
				// The snapshot keeps only seven counters and the AF info text; the AF code and
				// hall values exist only inside that text.
				mCamParamList_tmp =	new CamParam(I2C_AF_Param, I2C_OIS_Param, I2C_SEN_Param, MIPI_SEN_Param, I2C_EEP_Param, CRC_EEP_Param, AF_FAIL_Param, AF_INFO_Param);
		} else {
			mCamParamList_tmp = null;
		}
		return mCamParamList_tmp;

	}

	@Override
	protected void onDestroy() {
		try {
			// m_path is set only by a request-1 result. The directory is rebuilt from the split
			// parts; for example, "/sdcard/DCIM/a.jpg" gives "//sdcard/DCIM/" and "a.jpg", and
			// File collapses the doubled separator.
			if(m_path != null) {
				String[] split = m_path.split("/");
				String path2del = "/";
				for (int i = 0; i < split.length - 1; i++) {
					path2del += split[i] + "/";
				}
				String filename2del = split[split.length - 1];
				File file2del = new File(path2del,filename2del);
				if(file2del.exists()) {
					boolean bFileDel = file2del.delete();
				}

				// From API 24 the emptied folder is rescanned with MediaScannerConnection; older
				// releases get a MEDIA_MOUNTED broadcast for that folder instead.
				if (Build.VERSION.SDK_INT >= 24) {
					MediaScannerConnection.scanFile(this, new String[] {Uri.parse("file://" + path2del).getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(final String path, final Uri uri) {
							Log.i(TAG, "onScanCompleted");
						}
					});
				} else {
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + path2del)));
				}
			}

			String cal_Img_folder_0 = Environment.getExternalStorageDirectory() + "/log/fImage/";
			File cal_Img_folder_1 = new File(cal_Img_folder_0);
			
			Log.i(TAG , "cal_Img_folder_1: " + cal_Img_folder_0 + " deleteFileName : " + cal_Img_folder_1.getName());
			
			// File.delete() removes a directory only when it is empty, so Common.DeleteDir is also
			// called on the same path after the media-scan broadcast.
			if(cal_Img_folder_1.exists()) {
				boolean bFileDel = cal_Img_folder_1.delete();
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(cal_Img_folder_1);
				mediaScanIntent.setData(contentUri);
				sendBroadcast(mediaScanIntent);
				Common.DeleteDir(cal_Img_folder_0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Only attaches the start-button listener. The tap launches the factory camera QR page with
	 * request code 2. If that launch throws, the same class is retried with the local qrtest.html
	 * page and request code 3; if that also fails, only a log line is written.
	 */
	public void callCmdTos()
	{
	Button start = (Button) findViewById(R.id.btn_start);
		start.setOnClickListener(new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "start - qr capture T OS");
			Intent intent = new Intent("com.sec.factory.camera.ACTION_CAMERASCRIPT");
			// Repeats onResume's SDK condition; when it does not hold, the tap only writes a log
			// line.
			if (Build.VERSION.SDK_INT >= 33 && SemCompat.SEM_FIRST_SDK_INT >= 33) {
				try
				{
					intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");
					Log.i(TAG, "This model is normal capture mode");
					intent.putExtra("page", "/ascenter/qrcode.html?facing=R&no=1&qrcode=off&showimage=on");
					startActivityForResult(intent, 2);
				} catch (Exception e) {
					Log.i(TAG, "onCreate: not exist activity"+ e.getMessage());
					intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");
					intent.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
					intent.putExtra("page", "qrtest.html?camid=R&cType=1");
					intent.putExtra("code", "");
					try {
						startActivityForResult(intent, 3);
					} catch (ActivityNotFoundException e2) {
						Log.i(TAG, "ActivityNotFoundException exception");
					}
				}
			}else
				{
					Log.i(TAG , "callCmdTos SDK NG");
				};
			}
		});
	}

	/**
	 * Only attaches the start-button listener. From Android Q the QR page is opened with request
	 * code 2, and any exception falls back to the v2 activity with the local qrtest page and
	 * request code 3. Below Q, models flagged by isNewQRtestmodel use code 2, and the rest use the
	 * local page with code 3.
	 */
	public void callCmdCzr() {
		Button start = (Button) findViewById(R.id.btn_start);
		start.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "start - qr capture ");
				Intent intent = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					try
					{
					intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
					// These model codes take a plain capture: QR decoding is off and the image is
					// shown.
					if( Build.MODEL.contains("G991N")||Build.MODEL.contains("G996N")||Build.MODEL.contains("G998N")  || Build.MODEL.contains("S901N")||Build.MODEL.contains("S906N")||Build.MODEL.contains("S908N")  || Build.MODEL.contains("F721N")||Build.MODEL.contains("F936N") ) {
						Log.i(TAG, "This model is normal capture mode");
						intent.putExtra("page", "/ascenter/qrcode.html?facing=R&no=1&qrcode=off&showimage=on");
					} else {
						intent.putExtra("page", "/ascenter/qrcode.html?facing=R&no=1");
					}
						startActivityForResult(intent, 2);
					} catch (Exception e) {
						Log.i(TAG, "onCreate: not exist activity"+ e.getMessage());
						intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
						intent.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
						intent.putExtra("page", "qrtest.html?camid=R&cType=1");
						intent.putExtra("code", "");
						startActivityForResult(intent, 3);
					}
				} else if(Common.isNewQRtestmodel(mContext)){
					intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
					intent.putExtra("page", "/ascenter/qrcode.html?facing=R&no=1");
					startActivityForResult(intent, 2);
				} else{
					if (Build.MODEL.contains("F700") || Build.MODEL.contains("SCV47")) {
						intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
					} else{
						intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
					}
					intent.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
					intent.putExtra("page", "qrtest.html?camid=R&cType=1");
					intent.putExtra("code", "");
					startActivityForResult(intent, 3);
				}
			}
		});
	}

	/**
	 * Picks the first installed test app in a fixed order: the first package, then the HC package
	 * (which sets jdm_HC), then the third, and otherwise the factory camera. It launches with
	 * request code 2 and the extras testtype=PRE and arg1=rear_sub.
	 */
	public void callCmdFac() {
		if (mPerfomedTest) return;
		mPerfomedTest = true;

// JDM 1st camera
		boolean jdmCam = Common.isInstallApp(mContext, "com.factory.mmigroup");
		Log.i(TAG, "jdmCam : " + jdmCam);
		if(jdmCam)
		{
			intent.setClassName("com.factory.mmigroup","com.factory.mmigroup.cameraitem.cameranewitem.CameraApiTwoTest");
		} else if( Common.isInstallApp(mContext, "com.val.hardware")) {
			jdm_HC = true;
			Log.i(TAG, "jdm_HC");
			intent.setClassName("com.val.hardware","com.val.diagnostics.subcamera.SubCameraActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else if( Common.isInstallApp(mContext, "com.longcheer.midtest")){
			Log.i(TAG, "jdm_LongCheer");
			intent.setClassName("com.longcheer.midtest","com.longcheer.midtest.camera.CameraTestForSS");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else {
			intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.CameraTestActivity");
		}

		intent.putExtra("testtype", "PRE");
		intent.putExtra("arg1", "rear_sub"); // Select Camera ID argument
		try {
			startActivityForResult(intent, 2);
		} catch (SecurityException e)
		{
			Log.i(TAG, "MobileDoctor_Manual_Camera_Dual SecurityException exception");
		}catch(ActivityNotFoundException e)
		{
			Log.i(TAG, "ActivityNotFoundException exception");
			setContentView(R.layout.camera_fail);
			failText = (TextView) findViewById(R.id.camera_fail_comment);
			failText.setText(R.string.auto_camera_open_error);
			findViewById(R.id.btn_pass).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_fail).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_skip).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each counter difference is after minus before; for example, I2C_AF going from 2 to 5 gives
	 * 3. AF_INFO is taken only from the after snapshot. The message is sent even when both
	 * snapshots are missing, and then every value is -1.
	 */
	public void getDiff() {

		if(mCamParamList_before != null && mCamParamList_after != null) {
			I2C_AF_RESULT = mCamParamList_after.I2C_AF - mCamParamList_before.I2C_AF;
			I2C_OIS_RESULT = mCamParamList_after.I2C_OIS - mCamParamList_before.I2C_OIS;
			I2C_SEN_RESULT = mCamParamList_after.I2C_SEN - mCamParamList_before.I2C_SEN;
			MIPI_SEN_RESULT = mCamParamList_after.MIPI_SEN - mCamParamList_before.MIPI_SEN;
			I2C_EEP_RESULT = mCamParamList_after.I2C_EEP - mCamParamList_before.I2C_EEP;
			CRC_EEP_RESULT = mCamParamList_after.CRC_EEP - mCamParamList_before.CRC_EEP;
			AF_FAIL_RESULT = mCamParamList_after.AF_FAIL - mCamParamList_before.AF_FAIL;
			AF_INFO_RESULT = mCamParamList_after.AF_INFO;
		} else {
			Log.i(TAG, "mCamParamList null");
			I2C_AF_RESULT = -1;
			I2C_OIS_RESULT = -1;
			I2C_SEN_RESULT = -1;
			MIPI_SEN_RESULT = -1;
			I2C_EEP_RESULT = -1;
			CRC_EEP_RESULT = -1;
			AF_FAIL_RESULT = -1;
			AF_INFO_RESULT = "null";
		}

		GDNotiBundle sendBundle = new GDNotiBundle("OPEN_CAM_RESULT");
		sendBundle.putInt("CAM_I2C_AF_RESULT", I2C_AF_RESULT);
		sendBundle.putInt("CAM_I2C_OIS_RESULT", I2C_OIS_RESULT);
		sendBundle.putInt("CAM_I2C_SEN_RESULT", I2C_SEN_RESULT);
		sendBundle.putInt("CAM_MIPI_SEN_RESULT", MIPI_SEN_RESULT);
		sendBundle.putInt("CAM_I2C_EEP_RESULT", I2C_EEP_RESULT);
		sendBundle.putInt("CAM_CRC_EEP_RESULT", CRC_EEP_RESULT);
		sendBundle.putInt("CAM_AF_FAIL_RESULT", AF_FAIL_RESULT);
		sendBundle.putString("CAM_AF_INFO_RESULT",AF_INFO_RESULT);
		sendDiagMessage(sendBundle);
	}

	/**
	 * The capture made during the test is deleted first, from DCIM or, when jdm_HC is set, from
	 * huaqin_img_file_path. The extras are only logged and do not affect the result.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, "Camera Dual Test [resultCode] - "+ resultCode+" [requestCode] - "+ requestCode);
		deleteImgFile(jdm_HC?huaqin_img_file_path:DCIM);
		String factory_flg = "";
		String serviceCal_flg = "";
		String doServiceCal = "";
		if(null != data &&  null != data.getExtras()) {
			factory_flg = data.getExtras().getString("factory_flg","");
			serviceCal_flg = data.getExtras().getString("serviceCal_flg","");
			doServiceCal = data.getExtras().getString("doServiceCal","");

			Log.i(TAG , "factory_flg : " +factory_flg + " serviceCal_flg : " +serviceCal_flg + " doServiceCal([0]Fail/[1]Success/[2]NotTried)" + doServiceCal);
		}

		if (resultCode == RESULT_OK) {
			// Request code 1 opens the image viewer with the returned path and then finishes; none
			// of the launch methods here start request 1. A null path leaves the activity open
			// with no result sent.
			if (requestCode == 1) {
				m_path = data.getStringExtra("data_filepath");
				if (m_path != null) {
					Intent intent = new Intent();
					intent.setClass(MobileDoctor_Manual_Camera_Rear_Dual.this, MobileDoctor_Manual_Camera_ImageView.class);
					intent.putExtra("bg_filepath", m_path);
					intent.putExtra("CAMERA_TYPE", "REAR_DUAL_CAMERA");
					startActivity(intent);
					MobileDoctor_Manual_Camera_Rear_Dual.this.finish();
				}
			} else if (requestCode == 3 || requestCode == 2) {

				moduleID2 = ModuleCommon.getCameraModuleID(mContext, 2);
				mTotalResult = "pass";
				setGdResult(Defines.ResultType.PASS, moduleID2);
				Log.i(TAG, "[total count] pass");
				String result = "CameraRearDual||" + mTotalResult + "&&" + moduleID2;
				Log.i(TAG, "Camera Dual Test Finish");
				sendDiagResult(result);
				finish();
			}
		} else {
			// Any non-OK result for codes 2 or 3 records FAIL. Other codes only refresh moduleID2.
			moduleID2 = ModuleCommon.getCameraModuleID(mContext, 2);
			if (requestCode == 2) {
				mTotalResult = "fail";
				setGdResult(Defines.ResultType.FAIL, moduleID2);
				Log.i(TAG, "[total count] fail");
				String result = "CameraRearDual||" + mTotalResult + "&&" + moduleID2;
				Log.i(TAG, "Camera Dual Test Finish");
				sendDiagResult(result);
				finish();
			}
			else if (requestCode == 3)
			{
				mTotalResult = "fail";
				setGdResult(Defines.ResultType.FAIL, moduleID2);
				Log.i(TAG, "[total count] fail");
				String result = "CameraRearDual||" + mTotalResult + "&&" + moduleID2;
				Log.i(TAG, "Camera Dual Test Finish");
				sendDiagResult(result);
				finish();
			}
		}
	}

	/**
	 * Deletes at most one file: the first in listFiles order, which is unspecified, whose
	 * last-modified time lies in (startTime, now]. It then broadcasts a media scan for that file
	 * so galleries drop it.
	 */
	private void deleteImgFile(String path) {
		if(new File(path).exists()) {
			long currentRawTime = startTime,
					expiredRawTime = System.currentTimeMillis(),
					raw_time = 0;
			File TempFile;
			File[] files = new File(path).listFiles();

			String current_date = dateFormat.format(currentRawTime); //start_time
			String expired_date = dateFormat.format(expiredRawTime); //end_time

			Log.i(TAG,"currentRawTime : "+currentRawTime+" current_date : "+current_date);
			Log.i(TAG,"expiredRawTime : "+expiredRawTime+" expired_date : "+expired_date);
			File Delete_targetFile = null;
			for (int ii = 0; files.length > ii; ii++) { //Getting_target_FileName
				TempFile = files[ii];
				raw_time = TempFile.lastModified();
				// Files modified exactly at startTime are excluded, while files modified at the
				// current time are included.
				if ((currentRawTime < raw_time) && (expiredRawTime >= raw_time)) {
					Delete_targetFile = TempFile;
					break;
				}
			}

			if(Delete_targetFile != null) {
				Log.i(TAG, "Delete_targetFile.getName() : "+Delete_targetFile.getName());
				boolean bFileDel = Delete_targetFile.delete();
				Log.i(TAG, "bFileDel : " + bFileDel);
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(Delete_targetFile);
				mediaScanIntent.setData(contentUri);
				sendBroadcast(mediaScanIntent);
			}
		} else {
			Log.i(TAG, "no_img_file path : "+path);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Refreshes the module ID and maps the pass, fail and skip buttons to PASS, FAIL and USKIP.
	 * For any other view it calls the base handler, but still finishes and sends a result built
	 * from the current mTotalResult, which reads "null" if nothing was recorded.
	 */
	@Override
	public void mOnClick(View v) {
		
		moduleID2 = ModuleCommon.getCameraModuleID(mContext, 2);

		switch (v.getId()) {
			case R.id.btn_pass:
				mTotalResult = "pass";
				setGdResult(Defines.ResultType.PASS, moduleID2);
				Log.i(TAG, "[total count] " + mTotalResult);
				break;
			case R.id.btn_fail:
				mTotalResult = "fail";
				setGdResult(Defines.ResultType.FAIL, moduleID2);
				Log.i(TAG, "[total count] " + mTotalResult);
				break;
			case R.id.btn_skip :
				mTotalResult = "skip";
				setGdResult(Defines.ResultType.USKIP, moduleID2);
				Log.i(TAG, "[total count] Skip");
				break;
			default:
				super.mOnClick(v);
				break;
		}
		String result = "CameraRearDual||" + mTotalResult +"&&"+ moduleID2;
		Log.i(TAG, "Camera Dual Test Finish");

		// The popup is dismissed before finish() so that its window is not left attached to a
		// closing activity.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}

		finish();

		sendDiagResult(result);
	}

	/**
	 * Every reporting path goes through here. On the listed model codes it first reads the after
	 * snapshot and sends the counter differences, so the after reading is taken at the moment the
	 * result is decided.
	 */
	private void setGdResult(Defines.ResultType result, String moduleID2) {
        if(Build.MODEL.contains("S911")||Build.MODEL.contains("S916")||Build.MODEL.contains("S918")||
        		Build.MODEL.contains("F731")||Build.MODEL.contains("F946")||
        		Build.MODEL.contains("S921")||Build.MODEL.contains("S926")||Build.MODEL.contains("S928")||
        		Build.MODEL.contains("F741")||Build.MODEL.contains("F956")||
        		Build.MODEL.contains("S931")||Build.MODEL.contains("S936")||Build.MODEL.contains("S938") ) {
            parseParam(false);
            getDiff();
        }
        // The result text is tagged "AJ"/"Dual" and carries the module ID; an empty ID is passed
        // through unchanged, as in the NA case.
        GdResultTxt resultTxt = new GdResultTxt("AJ", "Dual", Utils.getResultString(result));
		resultTxt.addValue("CameraModuleId", moduleID2);

		setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultTxt));
	}

	@Override
	public void handleGdException(GDBundle bundle) {
		// On a framework exception, NA is recorded with an empty module ID; no sendDiagResult
		// string is sent from here.
		setGdResult(Defines.ResultType.NA, "");
	}

	/**
	 * Holds one reading of the hw_param counters. getDiff subtracts two of these field by field,
	 * and AF_INFO holds the "code, hall" text or "null".
	 */
	class CamParam {
		private int I2C_AF;
		private int I2C_OIS;
		private int I2C_SEN;
		private int MIPI_SEN;
		private int I2C_EEP;
		private int CRC_EEP;
		private int AF_FAIL; 
		private String AF_INFO;

		public CamParam(int I2C_AF_VALUE, int I2C_OIS_VALUE, int I2C_SEN_VALUE, int MIPI_SEN_VALUE, int I2C_EEP_VALUE, int CRC_EEP_VALUE, int AF_FAIL_VALUE, String AF_INFO_VALUE) {
			this.I2C_AF = I2C_AF_VALUE;
			this.I2C_OIS = I2C_OIS_VALUE;
			this.I2C_SEN = I2C_SEN_VALUE;
			this.MIPI_SEN = MIPI_SEN_VALUE;
			this.I2C_EEP = I2C_EEP_VALUE;
			this.CRC_EEP = CRC_EEP_VALUE;
			this.AF_FAIL = AF_FAIL_VALUE;
			this.AF_INFO = AF_INFO_VALUE;
		}

		@Override
		public String toString() {
			return "CamParam{" +
					"I2C_AF=" + I2C_AF +
					", I2C_OIS=" + I2C_OIS +
					", I2C_SEN=" + I2C_SEN +
					", MIPI_SEN=" + MIPI_SEN +
					", I2C_EEP=" + I2C_EEP +
					", CRC_EEP=" + CRC_EEP +
					", AF_FAIL=" + AF_FAIL +
					", AF_INFO=" + AF_INFO +
					'}';
		}
	}

	/**
	 * The bundle and logcode are ignored; the result is recorded with whatever module ID moduleID2
	 * currently holds.
	 */
	@Override
	protected void setGdResult(Defines.ResultType result, GDBundle bundle, int logcode) {
		setGdResult(result, moduleID2);
	}
}
