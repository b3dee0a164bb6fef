/*
 * Runs a manual test that updates the TSP firmware of a second display when the host supplies a
 * newer image. onCreate chooses the sysfs paths for the device type, then init reads the model
 * name and the current version through shell commands. mMainHandler then asks the host for the
 * target version, checks it in isNeededUpdate, and asks the host to push the image into mPath.
 * When the host replies through mHostNotificationListener, firmUpdateHandler points the kernel
 * firmware search path at mPath, starts the update, polls its status and posts OK or FAIL back to
 * mMainHandler. sendResult reports once, and onDestroy restores the saved firmware path and
 * removes any folders this run created.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Presentation;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.DiagUnitAllowedScreenType;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import com.samsung.android.compat.SemCompat;

/**
 * 
 * @brief MobileDoctor_Manual_Tsp_FirmUpdate_Sub activity. 
 * Support TSP Update. 
 **/

@DiagnosticsUnitAnno(DiagCode = "AIH", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Tsp_FirmUpdate_Sub extends MobileDoctorBaseActivity {
	private static final String TAG = "MobileDoctor_Manual_Tsp_FirmUpdate_Sub";

	/**
	 * State codes kept in mStatus. Five of them (INIT, REQUEST_FIRM_INFO, DO_UPDATE_FIRM,
	 * CALL_FIRM_UP_CMD, FINISH_FIRM_UP) also serve as message codes for mMainHandler, and
	 * onConfigurationChanged checks only IDLE.
	 */
	private static final int IDLE							= 0x00;
	private static final int INIT 						= 0x01;
	private static final int REQUEST_FIRM_INFO				= 0x02;
	private static final int DELIV_FIRM_INFO_RESULT 		= 0x03;

	private static final int DO_UPDATE_FIRM				= 0x04;
	private static final int REQUEST_FIRM_PUSH 				= 0x05;
	private static final int DELIV_FIRM_PUSH_RESULT 		= 0x06;

	private static final int CALL_FIRM_UP_CMD 				= 0x07;
	private static final int FINISH_FIRM_UP 				= 0x08;

	/**
	 * Message codes for firmUpdateHandler only. Their values overlap the state codes above, so
	 * they must never be posted to mMainHandler.
	 */
	private static final int SET_FIRM_PATH 				= 0x00;
	private static final int FIRM_DO_UPDATE 				= 0x01;
	private static final int FIRM_GET_STATUS 				= 0x02;
	private static final int FIRM_GET_RESULT 				= 0x03;

	/**
	 * Each directory matches the path echoed by its own variant of TspSetFirmPath. mPath starts at
	 * FIRM_DIR, and init_MidSubmodel switches it to FIRM_DIR_FILP.
	 */
	private static final String FIRM_DIR = "/mnt/sdcard/Firmware/TSP/";
	private static final String FIRM_DIR_FILP = "/mnt/sdcard/Firmware/TSP2/";

	private TextView mNotiText;
	private TextView mCoverView;
	private TextView mTitle;
	private TextView mCurrText;
	private TextView mNewText;
	private int mStatus = IDLE;

	private String mCurrVer;
	private String mNewVer;
	private String mModelName;

	private String mPath = FIRM_DIR;
	/**
	 * Guards sendResult so that only the first result is reported and the activity is finished
	 * only once.
	 */
	private boolean isSent = false;
	/**
	 * Stays null until SET_FIRM_PATH saves the kernel's search path, and onDestroy writes it back
	 * only when it is non-null.
	 */
	private String mOrigin_firmPath=null;
	/**
	 * Set by createFolder: 0 means nothing was created, 1 means only mPath was created, and 2
	 * means the /mnt/sdcard/Firmware parent was created too. onDestroy deletes to match.
	 */
	private int isCreatFold = 0;

	/**
	 * When true, isNeededUpdate skips the type and version comparison, but its null and length
	 * checks still apply.
	 */
	private final static boolean FORCEUPDATE = false;

	DisplayManager mDisplayManager;
	Display[] mDisplays;
	Presentation mPresentation;

	/**
	 * Each command runs through "sh -c", so the redirections are handled by the shell. These
	 * fields are not final because init_MidSubmodel swaps them for their tsp2 variants.
	 */
	String[] TspGetFirmPath = new String[]{"sh","-c", "cat sys/module/firmware_class/parameters/path"}; 	 
	String[] TspSetFirmPath = new String[]{"sh","-c", "echo -n /mnt/sdcard/Firmware/TSP/ > sys/module/firmware_class/parameters/path"}; 	  
	/**
	 * The driver reports progress for this command through cmd_status and its outcome through
	 * cmd_result, which the two commands below read.
	 */
	String[] TspUpdateCmd = new String[]{"sh","-c", "echo fw_update,1 > /sys/class/sec/tsp/cmd"};	
	String[] checkStatus = new String[]{"sh","-c", "cat sys/class/sec/tsp/cmd_status"};	
	String[] TspResult = new String[]{"sh","-c", "cat /sys/class/sec/tsp/cmd_result"};	
	/**
	 * Only sends the query; getTSPFirmVer waits one second and then reads the answer through
	 * TspResult.
	 */
	String[] TspGetFirmVerCmd = new String[]{"sh","-c", "echo get_fw_ver_ic > /sys/class/sec/tsp/cmd"};	

	/**
	 * Created with the no-argument Handler constructor, so it runs on the thread that builds the
	 * activity, and every shell command in this chain blocks that thread. cnt is shared across the
	 * steps and counts status polls.
	 */
	Handler firmUpdateHandler = new Handler(){
		int cnt = 0;
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"firmUpdadeHandler msg.what : " + msg.what);

			if(msg.what == SET_FIRM_PATH){
				// The current path is saved before it is overwritten, so onDestroy can restore it
				// even if the update later fails.
				mOrigin_firmPath = shellCommand(TspGetFirmPath).trim();
				Log.i(TAG,"[SET_FIRM_PATH] mOrigin_firmPath : " + mOrigin_firmPath);
				String result = shellCommand(TspSetFirmPath);
				Log.i(TAG,"[SET_FIRM_PATH] after  : " + shellCommand(TspGetFirmPath) + "result : "
						+ result);
				cnt = 0;
				sendEmptyMessageDelayed(FIRM_DO_UPDATE,0);

			}else if(msg.what == FIRM_DO_UPDATE){
				Log.i(TAG,"[FIRM_DO_UPDATE] start");
				Log.i(TAG,"[FIRM_DO_UPDATE] sent cmd!! : " + shellCommand(TspUpdateCmd));
				cnt = 0;
				// The first status check comes one second after the update command.
				sendEmptyMessageDelayed(FIRM_GET_STATUS, 1000);

			}else if(msg.what == FIRM_GET_STATUS){
				String status = shellCommand(checkStatus);
				Log.i(TAG,"TSP_GET_STATUS : " + status + " cnt : " + cnt);
				// shellCommand output ends with a newline
				if("RUNNING".equals(status.trim()) && cnt < 60){
					cnt++;
					sendEmptyMessageDelayed(FIRM_GET_STATUS, 1000);
				}else{
					Log.i(TAG,"finish update");
					sendEmptyMessageDelayed(FIRM_GET_RESULT, 0);
				}

			}else if(msg.what == FIRM_GET_RESULT){
				String status = shellCommand(TspResult);
				Log.i(TAG,"FIRM_GET_RESULT : " + status);
				Message mMsg = mMainHandler.obtainMessage();
				mMsg.what = FINISH_FIRM_UP;
				// Both substrings must appear in the result. Output containing "fw_update" but not
				// "OK" counts as FAIL, and so does empty output.
				if(status.contains("fw_update") && status.contains("OK")){
					Log.i(TAG,"OK");
					mMsg.obj = "OK";
				} else {
					Log.i(TAG,"FAIL");
					mMsg.obj = "FAIL";
				}
				mMainHandler.sendMessage(mMsg);
			}else{
				Log.i(TAG,"firmUpdadeHandler : No case");
			}

		}
	};

	/**
	 * Runs the main sequence: INIT, REQUEST_FIRM_INFO, DO_UPDATE_FIRM, CALL_FIRM_UP_CMD,
	 * FINISH_FIRM_UP. Each step is posted either by the previous step or by the host listener.
	 */
	Handler mMainHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG,"mMenuHandler msg.what : " + msg.what);

			if(msg.what == INIT){
				Log.i(TAG,"INIT");
				mStatus = INIT;
				init();
				mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_MODEL_CHECKING);

			}else if(msg.what == REQUEST_FIRM_INFO){
				Log.i(TAG,"Send GET_TSP_INFO msg");
				mStatus = REQUEST_FIRM_INFO;

				mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_MODEL_CHECKING);
				// The host answers with a TSP_FIRM_INFO message, which mHostNotificationListener
				// handles.
				sendDiagMessage(new GDNotiBundle("GET_TSP_FIRM_INFO"));

			}else if(msg.what == DO_UPDATE_FIRM){
				Log.i(TAG,"DO_UPDATE_FIRM");
				mStatus = DO_UPDATE_FIRM;

				// Reached only after the listener has set mNewVer from the host's list; mCurrVer
				// was read earlier in getDevInfo.
				if(isNeededUpdate()){
					mStatus = REQUEST_FIRM_PUSH;

					mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_COPYING);

					mNewText.setText(mNewVer);
					// For example, mModelName "X123" and mNewVer "ABCDEFGH1F" give
					// "X123-SUB_ABCDEFGH1F.bin", which the host is asked to place in mPath.
					String sFileName = mModelName + "-SUB_" +mNewVer+ ".bin";
					// The folder is created before the push request so the host has a destination,
					// and isCreatFold records what onDestroy must remove.
					createFolder(mPath);
					Log.i(TAG,"REQUEST_FIRM_PUSH : " + sFileName);
					sendDiagMessage(new GDNotiBundle("REQUEST_FIRM_PUSH").putString("PATH", mPath).putString("FILE", sFileName));
				}else{
					Log.i(TAG,"No needed firm update");
					sendResult(ResultType.NA,"NA_NO_NEEDED");
				}				

			}else if(msg.what == CALL_FIRM_UP_CMD){
				mStatus = CALL_FIRM_UP_CMD;
				try{
					String retstr = (String)msg.obj;
					Log.i(TAG,"CALL_FIRM_UP_CMD result : " + retstr);

					if("OK".equals(retstr)){				
						mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_UPDATING);
						firmUpdateHandler.sendEmptyMessageDelayed(SET_FIRM_PATH, 0);
					}else{
						mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_COPY_FAIL);
					}
				}catch(Exception e){
					e.printStackTrace();
				}catch(Error err){
					err.printStackTrace();
				}

			}else if(msg.what == FINISH_FIRM_UP){
				Log.i(TAG,"FINISH_FIRM_UP : " + msg.toString());
				mStatus = FINISH_FIRM_UP;
				try{
					String retstr = (String)msg.obj;
					Log.i(TAG,"FINISH_FIRM_UP result : " + retstr);
					if("OK".equals(retstr)){
						// Re-reads the version from the IC, which blocks for about a second, and
						// the values must match exactly. getTSPFirmVer trims the version, so this
						// equality test is not affected by the trailing newline.
						if(mNewVer.equals(getTSPFirmVer())){
							Log.i(TAG,"SUCCESS matched updated ver!!");

							mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_PASS);
							sendResult(ResultType.PASS,"OK_UPDATED");
						}else{
							Log.i(TAG,"Not match updated ver!!");
							mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_FAIL_MISM);
							sendResult(ResultType.FAIL,"NG_VER_NOT_MATCH");
						}						
					}else{
						Log.i(TAG,"NG returned");

						mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_FAIL_ERR);
						sendResult(ResultType.FAIL,"NG_CMD_ERROR");
					}
				}catch(Exception e){
					e.printStackTrace();
				}catch(Error err){
					err.printStackTrace();
				}
			}else{
				Log.i(TAG,"mMainHandler No case");
			}

		}
	};

	/**
	 * Registered in init. It is the only path that moves the sequence from REQUEST_FIRM_INFO to
	 * DO_UPDATE_FIRM, and from the firmware push to CALL_FIRM_UP_CMD.
	 */
	private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener(){
		@Override
		public void onHostMessageReceived(GDHostMessage msg) {
			if(msg == null) { 
				return; 
			}
			String sMsg = msg.getWhat();
			if(sMsg.contentEquals("TSP_FIRM_INFO")) {
				mStatus = DELIV_FIRM_INFO_RESULT;
				Log.i(TAG,"TSP_FIRM_INFO : " + msg.toString());

				String sRet = msg.getString("TSP_FIRM_INFO_RESULT", "");
				if("OK".equals(sRet)){

					GDBundle bundle = msg.getBundle("TSP_FIRM_INFO_BUNDLE", "TSP_FIRM_INFO");
					// The lookup key is the model name plus "-SUB", for example "X123-SUB". A
					// missing key yields "NO_TARGET", which ends the test as NA.
					mNewVer = bundle.getString(mModelName+"-SUB","NO_TARGET");
					Log.i(TAG,"mNewVer : " + mNewVer);

					if("NO_TARGET".equals(mNewVer)){
						Log.i(TAG,"NO_TARGET");
						sendResult(ResultType.NA,"NA_NO_TARGET");
					}else{
						Log.i(TAG,"TSP Firmware exist!!");
						mMainHandler.sendEmptyMessageDelayed(DO_UPDATE_FIRM, 1000);
					}
				}else if("NO_LIST".equals(sRet)){
					Log.i(TAG,"NO_LIST");
					sendResult(ResultType.NA,"NA_NO_LIST");
				}else{
					// Any other reply is only logged, so no result is sent and no further step is
					// posted.
					Log.i(TAG,"No case : " + sRet);
				}
			}
			else if(sMsg.contentEquals("TSP_FIRM_PUSH_RESULT")){
				mStatus = DELIV_FIRM_PUSH_RESULT;
				Log.i(TAG,"TSP_FIRM_PUSH_RESULT : " + msg.toString());

				String sRet = msg.getString("RESULT", "");
				Message mMsg = mMainHandler.obtainMessage();
				mMsg.what = CALL_FIRM_UP_CMD;
				// Any value other than "OK", including a missing key that defaults to "", is
				// forwarded as "NG".
				if("OK".equals(sRet)){
					Log.i(TAG,"OK");
					mMsg.obj = "OK";
				} else {
					Log.i(TAG,"NG");
					mMsg.obj = "NG";
				}
				mMainHandler.sendMessage(mMsg);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class reports that it has handled creation, none of the setup below runs.
		if(handleOnCreate()){
			return;
		}

		Log.i(TAG,"onCreate");
		isSent = false;
		setContentView(R.layout.tsp_firm_update);
		// The window turns the screen on, shows over the keyguard and stays awake for the whole
		// update.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mNotiText = (TextView)findViewById(R.id.operation_guide);	
		mCurrText = (TextView)findViewById(R.id.curr_ver_result);
		mNewText = (TextView)findViewById(R.id.new_ver_result);

		final TextView titleText = (TextView)findViewById(R.id.title);
		final TextView mCurrVerText = (TextView)findViewById(R.id.curr_ver_text);
		final TextView mNewVerText = (TextView)findViewById(R.id.new_ver_text);

		titleText.setTextSize(25.0f);
		mCurrVerText.setTextSize(20.0f);
		mNewVerText.setTextSize(20.0f);
		mCurrText.setTextSize(20.0f);
		mNewText.setTextSize(20.0f);
		mNotiText.setTextSize(25.0f);
		mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_UPDATE_DESC);

		// The branches are checked in order: excluded test, then the TARGET_KOREA preference being
		// "false", then models with a mid/sub display apart from the listed model strings, then
		// foldables. Any other device ends the test as NA.
		if(isExceptedTest(getDiagCode()))
		{
			Log.i(TAG,"TSPFirmUpdate finish");
			sendResult(Defines.ResultType.NA, "NA_EXCEPTED");
		}else if(GdPreferences.get(MobileDoctor_Manual_Tsp_FirmUpdate_Sub.this, "TARGET_KOREA","false").contentEquals("false")){		
			Log.i(TAG,"TSPFirmUpdate finish");
			sendResult(ResultType.NA,"NS_GLOBAL");
		}else if(Common.hasMidSubDispModel() && (!(Build.MODEL.contains("F71") || 
				Build.MODEL.contains("SC-54B") || Build.MODEL.contains("SCG12")))){
			// init_MidSubmodel must run before INIT is handled, because init and both handlers
			// read the fields it replaces.
			init_DisplaySubs();
			init_MidSubmodel();
			mMainHandler.sendEmptyMessageDelayed(INIT, 2000);
		}else if(Common.isFolderableModels()){
			// Below that API level the display device type call is not used, and the test ends as
			// NA.
			if(SEPVerManager.getSEPApiVer() < 2802){ //Bringup SEP API version 
				Log.i(TAG,"Not foldable dev info");
				sendResult(ResultType.NA,"NS_NOT_VALID_INFO");
			}else{
				if(SemCompat.semDisplayDeviceType(getResources().getConfiguration()) == 5){
					init();
					mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_MODEL_CHECKING);
				}else{
					// No result is sent here; onConfigurationChanged posts INIT later, once the
					// device type becomes 5 while mStatus is still IDLE.
					Log.i(TAG,"Folding open status!!");
				}
			}
		}else{
			Log.i(TAG,"Not foldable dev info");
			sendResult(ResultType.NA,"NS_NOT_VALID_INFO");
		}
	}

	@Override
	protected DiagUnitAllowedScreenType onSetAllowedScreenType()
	{
		// Limits the test to the sub screen through the base class.
		return DiagUnitAllowedScreenType.SUB_ONLY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG,"onDestroy()");
		// Pending messages are removed first, so no queued step runs shell commands or updates
		// views after teardown.
		firmUpdateHandler.removeCallbacksAndMessages(null);
		mMainHandler.removeCallbacksAndMessages(null);
		// A null saved path means SET_FIRM_PATH never ran, so there is nothing to restore.
		if(mOrigin_firmPath != null){
			// Writes the saved path back with the same relative sysfs path that SET_FIRM_PATH
			// used.
			String[] rollBackCmd = new String[]{"sh","-c", "echo -n " + mOrigin_firmPath + " > sys/module/firmware_class/parameters/path"};
			shellCommand(rollBackCmd);
			Log.i(TAG,"[RollBack path] mOrigin_firmPath : " + mOrigin_firmPath + " after rollBack path : " + shellCommand(TspGetFirmPath));
		}

		if(mPresentation != null) {
			// Clears the same window flag that init_DisplaySubs added before it dismissed the
			// presentation.
			mPresentation.getWindow().clearFlags( 2097152);
			mPresentation.dismiss();
		}
		// With a value of 2, deleting /mnt/sdcard/Firmware also removes mPath, which lies inside
		// it.
		if(isCreatFold == 1){
			Log.i(TAG,"Remove folder " + mPath);
			Common.DeleteDir(mPath);
		}else if(isCreatFold == 2){
			Log.i(TAG,"Remove folder /mnt/sdcard/Firmware");
			Common.DeleteDir("/mnt/sdcard/Firmware");
		}else{
			Log.i(TAG,"No remove folder because not created");
		}		
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Starts the sequence only while mStatus is IDLE, so a configuration change during a run
		// does not restart it.
		if(SemCompat.semDisplayDeviceType(newConfig) == 5){
			Log.i(TAG,"Send INIT");
			if(mStatus == IDLE){
				mMainHandler.sendEmptyMessageDelayed(INIT,1 * 1000);
			}
		}
	}

	/**
	 * The first call wins and later calls return at once. The activity is finished before
	 * TEST_RESULT is sent, and mCurrVer or mNewVer is still null if that version was never read.
	 */
	private void sendResult(Defines.ResultType result, String msg) {
		Log.i(TAG,"sendResult");
		if(isSent){
			Log.i(TAG, "result has sent already!!");
			return;
		}else{
			isSent = true;
		}
		finish();
		sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("MSG", msg).
				putString("CURR_VER", mCurrVer).putString("NEW_VER", mNewVer));

		setGdResult(result, mCurrVer, mNewVer);
		Log.i(TAG,"[total count] " + result);
	}

	/**
	 * Redirects every sysfs command from tsp to tsp2 and the image folder to FIRM_DIR_FILP.
	 */
	private void init_MidSubmodel(){
		TspSetFirmPath = new String[]{"sh","-c", "echo -n /mnt/sdcard/Firmware/TSP2/ > sys/module/firmware_class/parameters/path"}; 	 
		TspUpdateCmd = new String[]{"sh","-c", "echo fw_update,1 > /sys/class/sec/tsp2/cmd"};	
		checkStatus = new String[]{"sh","-c", "cat /sys/class/sec/tsp2/cmd_status"};	
		TspResult = new String[]{"sh","-c", "cat /sys/class/sec/tsp2/cmd_result"};	
		TspGetFirmVerCmd = new String[]{"sh","-c", "echo get_fw_ver_ic > /sys/class/sec/tsp2/cmd"};	
		mPath = FIRM_DIR_FILP;
	}

	/**
	 * getDevInfo blocks for about a second while it reads the version. If getDevInfo already
	 * reported NS_NO_DEV_INFO, the NS_NOT_VALID_INFO below is dropped by the isSent guard; after
	 * an exception it is the result that gets sent.
	 */
	private void init() {
		Log.i(TAG,"init");

		if(getDevInfo() == true){
			mCurrText.setText(mCurrVer);	
			setHostNotificationListener(mHostNotificationListener); 
			setResultPopupStyle(ResultPopupStyle.FAIL);
			mMainHandler.sendEmptyMessageDelayed(REQUEST_FIRM_INFO,1 * 1000);
		} else{	
			Log.i(TAG,"Not valid dev info");
			sendResult(ResultType.NA,"NS_NOT_VALID_INFO");
		}		
	}

	/**
	 * Takes the display at index 1 of the built-in category and shows a full-screen white label
	 * there while the test runs on the sub screen. The presentation is dismissed in onDestroy.
	 */
	private void init_DisplaySubs() {
		mDisplayManager = (DisplayManager) this.getSystemService(DISPLAY_SERVICE);
		mDisplays = mDisplayManager.getDisplays("com.samsung.android.hardware.display.category.BUILTIN");
		Display coverDisplay = mDisplays[1];
		Log.i(TAG,"init_DisplaySub coverDisplay : " + coverDisplay);
		if(coverDisplay != null) {
			mPresentation = new Presentation(this, coverDisplay);	
			Log.i(TAG,"init_DisplaySub mPresentation : " + mPresentation);

			mCoverView = new TextView(this);
			mCoverView.setText("TSP Firmware Update");
			mCoverView.setBackgroundColor(MobileDoctor_Manual_Tsp_FirmUpdate_Sub.this.getResources().getColor(R.color.white));
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mCoverView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			mPresentation.addContentView(mCoverView, lp);

			mPresentation.show();
			mPresentation.getWindow().addFlags(2097152);
		}
	}

	// check whether Firmware is need to be updated or not
	private boolean isNeededUpdate(){
		// A version has 10 characters: 8 characters of type, then a 2-digit hex revision. For
		// example, current "ABCDEFGH0A" gives revision 10 and new "ABCDEFGH1F" gives 31; the types
		// match and 10 < 31, so the result is true. A different type or a revision that is not
		// greater returns false. A non-hex suffix throws, the exception is caught, and the method
		// returns false.
		boolean ret = false; 
		Boolean beUp = false;
		beUp = FORCEUPDATE;
		try{
			// test firmware file format : SSYSXXXXXX
			if(mCurrVer == null || mNewVer == null){
				Log.i(TAG,"firmVer is null : " + mCurrVer + " " + mNewVer);				
				return ret;
			}else if(mCurrVer.length() != 10 || mNewVer.length() != 10){
				Log.i(TAG,"firmVer length not correct : " + mCurrVer.length() + " " + mNewVer.length());		
				return ret;
			}

			String currType = mCurrVer.substring(0, 8);
			int currVer = Integer.parseInt(mCurrVer.substring(8, 10), 16);

			String newType = mNewVer.substring(0, 8);
			int newVer  = Integer.parseInt(mNewVer.substring(8, 10), 16);

			Log.i(TAG,"currType : " + currType + " currVer : " + currVer + " newType : " + newType + " newVer : " + newVer);

			if(beUp){
				ret = true;
			}else if(currType.equals(newType) && currVer < newVer){
				ret = true;
				Log.i(TAG,"TSP type and ver satisfied to update");
			}else{
				Log.i(TAG,"Not match type or latest ver applied already!!");
			}			
		}catch(Exception e){
			e.printStackTrace();
		}catch(Error err){
			err.printStackTrace();
		}

		return ret;
	}

	@Override
	public void onResume(){
		super.onResume();
		handleOnResume();	
	}

	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager infoManager, GDBundle params) {
		// Returns true only on devices that are neither foldable nor mid/sub display models.
		return (!Common.isFolderableModels() && !Common.hasMidSubDispModel());
	}

	private boolean getDevInfo(){
		Log.i(TAG,"getDevInfo");
		boolean bRet = false;
		// An exception here returns false without reporting a result, and init then reports
		// NS_NOT_VALID_INFO.
		try{
			mModelName = getModelName();
			mCurrVer = getTSPFirmVer();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		Log.i(TAG,"mModelName : " + mModelName + " mCurrVer : " + mCurrVer);
		// An empty model name or an empty version both report NS_NO_DEV_INFO.
		if(!"".equals(mModelName) && !"".equals(mCurrVer)){
			Log.i(TAG,"OK GET_DEVICE_INFO");
			bRet = true;
		}else{
			Log.i(TAG,"Fail GET_DEVICE_INFO");	
			sendResult(ResultType.NA,"NS_NO_DEV_INFO");
		}

		return bRet;
	}

	private String getModelName(){
		String ret = "";
		Log.i(TAG, "Model : " + Build.MODEL);
		// The model must split into exactly two parts on "-". "SM-X123" gives "X123", while
		// "SMX123" or "SM-X123-A" gives "".
		String modelarr[] = Build.MODEL.split("-");
		if(modelarr.length == 2){
			ret = modelarr[1];
		}else{
			Log.i(TAG, "length err");
		}
		Log.i(TAG,"getModelName : " + ret);
		return ret;
	}

	/**
	 * Writes the query, waits one second and reads cmd_result. Output such as
	 * "get_fw_ver_ic:ABCDEFGH0A\n" yields "ABCDEFGH0A". Without the marker, or with more than one
	 * colon, the raw untrimmed output is returned, and exceptions inside are swallowed.
	 */
	private String getTSPFirmVer() throws InterruptedException {
		Log.i(TAG, "Start getTSPFirmVer!!");
		String ret = "";
		try {		
			shellCommand(TspGetFirmVerCmd);
			Thread.sleep(1000);
			ret = shellCommand(TspResult);
			Log.i(TAG, "result : " + ret);
			if(ret.contains("get_fw_ver_ic")){
				String verarr[] = ret.split(":");
				if(verarr.length == 2){
					ret = verarr[1].trim();
				}else if(verarr.length == 1){
					ret = verarr[0].trim();
				}else{
					Log.i(TAG, "length err");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error err) {
			err.printStackTrace();
		}
		Log.i(TAG, "TSP Firmware version : " + ret);
		return ret;
	}

	/**
	 * Runs synchronously and reads stdout only, appending "\n" after each line. It returns "" when
	 * the command fails or prints nothing, so callers can trim the result or test it with contains
	 * without checking for null.
	 */
	public String shellCommand(String[] command) {
		StringBuffer bufShell = new StringBuffer();
		String line = null;
		try {
			Log.i(TAG, "[shellCommand] : " + Arrays.toString(command));
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader_stdin = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while((line = reader_stdin.readLine()) != null ) {
				bufShell.append(line + "\n");
			}
			process.destroy();
		} catch(Exception e) {
			e.fillInStackTrace();
			Log.i(TAG, "Unable to execute [" + command + "] command");
		}
		return bufShell.toString();
	}

	private void createFolder(String path){
		try {
			File mFirmDir = new File(path);
			// isCreatFold changes only when mPath does not exist yet, so a folder that was already
			// there is never deleted in onDestroy.
			if(!mFirmDir.exists()){
				isCreatFold = 1;
				File mSubDir = new File("/mnt/sdcard/Firmware");
				if(!mSubDir.exists()){
					Log.i(TAG,"mkdir : /mnt/sdcard/Firmware");
					mSubDir.mkdir();
					isCreatFold = 2;
				}
				Log.i(TAG,"mkdir : " + path);
				mFirmDir.mkdir();
			}
		}catch(Exception e){
			e.printStackTrace();
		}catch(Error err){
			err.printStackTrace();
		}
	}

	@Override
	public void mOnClick(View v) {
		// After a result has been sent, the isSent guard turns both buttons into no-ops.
		switch(v.getId()) {
		case R.id.btn_fail:
			Log.i(TAG,"[total count] fail");
			sendResult(ResultType.FAIL,"MANUAL_FAIL");
			break;
		case R.id.btn_skip:
			Log.i(TAG,"[total count] skip");
			sendResult(ResultType.USKIP,"MANUAL_SKIP");
			break;
		default:
			super.mOnClick(v);
			break;
		}
	}

	private void setGdResult(ResultType result, String prevVer, String version){
		GdResultTxt GDRT = new GdResultTxt("AI","TspFirmUpdateSub",Utils.getResultString(result));
		// Stored as "previous/new", for example "ABCDEFGH0A/ABCDEFGH1F". A version that was never
		// read appears as "null" through string concatenation.
		GDRT.addValue("TspFirmUpdateSub_result", prevVer + "/" + version);
		GdResultTxtBuilder gdBuilder = new GdResultTxtBuilder(getApplicationContext(), Utils.getResultString(result), getDiagCode(), "", GDRT);
		setResult(result, gdBuilder);
	}

	@Override
	public void handleGdException(GDBundle params) {
		// Reports NA with whichever versions have been read so far.
		setGdResult(ResultType.NA, mCurrVer, mNewVer);
	}

	@Override
	protected void setGdResult(ResultType result, GDBundle bundle, int selectedId) {
		// Ignores the bundle and selectedId and reports only the two version fields.
		setGdResult(result, mCurrVer, mNewVer);
	}

}
