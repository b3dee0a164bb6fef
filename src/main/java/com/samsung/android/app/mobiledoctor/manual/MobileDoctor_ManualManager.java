/*
 * Runs a sequence of manual hardware checks that a connected PC requests as a comma-separated list
 * of test codes, launching one test activity at a time. StartDiagnosis splits the list and starts
 * the first activity. Each activity reports its outcome through SendData, which posts to a private
 * looper thread. That handler forwards the result over the main activity's socket service and
 * starts the next test. Static fields hold the feature flags, found once in a background thread,
 * plus the progress counters and the popup widgets that getTitle and subwayUpdate use to show the
 * current test name and its position in the run.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.MobileDoctorMainActivity;
import com.samsung.android.app.mobiledoctor.MobileDoctor_End;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.AccessoryType;
import com.samsung.android.app.mobiledoctor.common.Defines.DiagnosticManagerStatus;
import com.samsung.android.app.mobiledoctor.common.Defines.ManualTestItems;
import com.samsung.android.app.mobiledoctor.socket.MobileDoctorSocketService;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MobileDoctor_ManualManager {
	private static String TAG = MobileDoctor_ManualManager.class
			.getSimpleName();
	/**
	 * Last inflater passed to getTitle; a repeat call with the same inflater returns early, so the
	 * title popup is built at most once per screen. StartDiagnosis clears it.
	 */
	private static LayoutInflater mCurrentLayoutInflater = null;

	/**
	 * Hardware and software feature flags. Each starts false, and only the detection thread
	 * started in the constructor ever sets one, and only to true. They are static, so they persist
	 * across instances and are never reset.
	 */
	public static boolean mAccelerometer = false;
	public static boolean mCameraFront = false;
	public static boolean mCameraRearDual = false;
	public static boolean mCameraFrontDual = false;
	public static boolean mFingerPrintFeature = false;
	public static boolean mSpen = false;
	public static boolean mIris = false;
	public static boolean mProximity = false;
	public static boolean mHoveringFinger = false;
	public static boolean mHoveringSpen = false;
	public static boolean mGyroFeature = false;
	public static boolean mHRMFeature = false;
	public static boolean mCompassFeature = false;
	public static boolean mAmbientFeature = false;
	public static boolean mBluetoothFeature = false;
	public static boolean mWifiFeature = false;
	public static boolean mSdCard = false;
	public static boolean mTablet = false;
	public static boolean mMst = false;
	public static boolean mWifiOnly = false;
	public static boolean mWarranty = false;
	public static boolean mSmartManager = false;
	public static boolean mDeviceScan = false;
	public static boolean mOtg = false;
	/**
	 * Value of the system property named by the CTR_ISO resource, read by the detection thread;
	 * null until that thread reaches it.
	 */
	public static String countryIso = null;
	
	/**
	 * Set when the audio policy dump contains the BUILTIN_MIC string (mBuintInMic) or the SUB_MIC
	 * string (mSubMic).
	 */
	public static boolean mBuintInMic = false;
	public static boolean mSubMic = false;

	/**
	 * Progress of the current run. StartNextDiagnosis sets TESTING or ACCESSORY_TESTING, and the
	 * result handler moves it to TEST_FINISHED, SENDING and SEND_FINISHED. IsAccessoryTest and
	 * SendAllTestResult branch on it.
	 */
	private DiagnosticManagerStatus mStatus = DiagnosticManagerStatus.NONE;

	/**
	 * Static context used by the static helpers (getStringFromRes reads resources through it), so
	 * they only work after a constructor call has set it.
	 */
	public static Context mContext;

	/**
	 * Test codes from the last StartDiagnosis call, in run order; mCurrentIndex indexes into it.
	 * It is null after Initialize, which getTitle checks for.
	 */
	private static String[] mRequestedManualTestList;

	/**
	 * Title popup shown at the bottom of the screen by getTitle and dismissed by destoryTitleView;
	 * tView holds the test name and tViewGuide its guide text.
	 */
	public static PopupWindow mTitleViewWindow;
	public static View titleView;
	public static View subwayProgressView;
	public static TextView tView;
	public static TextView tViewGuide;
	
	/**
	 * Buttons of the progress strip ("subway") that subwayUpdate fills in from mCurrentIndex and
	 * mTotalCount.
	 */
	static Button sBtnStart, sBtnPrev, sBtnCurr, sBtnNext, sBtnEnd;
	
	/**
	 * Blink animation loaded once in the constructor and exposed for other screens to reuse.
	 */
	public static Animation anim;
	public static String mPrevResult;
	
	/**
	 * Keys are ManualTestItems ordinals, as returned by GetItemIndexByTestCode; values are the
	 * activity classes StartNextDiagnosis launches.
	 */
	Map<Integer, Class<?>> mManualTestActivityListMap;
	private Map<Integer, String> ManualTestResultMap;

	private String mTotalResultString;

	/**
	 * mTotalCount is the number of codes in the current run; the pass, fail and na counters are
	 * only reset here, in Initialize.
	 */
	public static int mTotalCount;
	public static int mTotalPassCount;
	public static int mTotalFailCount;
	public static int mTotalNaCount;
	/**
	 * Zero-based position in mRequestedManualTestList. The handler increments it as each result
	 * arrives, so after the last result it equals mTotalCount and no longer indexes a code.
	 */
	public static int mCurrentIndex;

	/**
	 * Dedicated looper thread; results are handled and the next activity is launched on it,
	 * including the one-second pause in StartNextDiagnosis.
	 */
	private HandlerThread ManualTestLooperThread;
	static Handler ManualTestHandler;

	/**
	 * Must run before any static method here: it sets mContext, builds the code-to-activity map,
	 * starts feature detection and creates ManualTestHandler, which SendData needs. Feature flags
	 * may still read false for a short time after it returns, until the detection thread sets
	 * them.
	 */
	public MobileDoctor_ManualManager(Context context) {
		mContext = context;

		// Map relationship init
		mManualTestActivityListMap = new HashMap<Integer, Class<?>>();
		// Every ordinal that GetItemIndexByTestCode can return has an entry here; a new test code
		// needs a line here and a branch there, or StartNextDiagnosis builds an Intent with a null
		// class.
		mManualTestActivityListMap.put(ManualTestItems.APP_BLACK_LIST.ordinal(),
				MobileDoctor_Manual_App_BlackList.class);

		mManualTestActivityListMap.put(
				ManualTestItems.DISPLAY_COLOR_BAD_PIXEL.ordinal(),
				MobileDoctor_Manual_Display_Bitmissing_Brightness.class);
		mManualTestActivityListMap.put(
				ManualTestItems.DISPLAY_DISTORTION.ordinal(),
				MobileDoctor_Manual_Display_Distortion.class);
		mManualTestActivityListMap.put(
				ManualTestItems.DISPLAY_DIMMING.ordinal(),
				MobileDoctor_Manual_Display_Dimming.class);
		mManualTestActivityListMap.put(
				ManualTestItems.DISPLAY_BRIGHTNESS.ordinal(),
				MobileDoctor_Manual_Display_Brightness.class);

		mManualTestActivityListMap.put(
				ManualTestItems.SOUND_SPEAKER_2ND_MIC.ordinal(),
				MobileDoctor_Manual_Sound_Speaker_2nd_Mic.class);
		mManualTestActivityListMap.put(
				ManualTestItems.SOUND_RECEIVER_1ST_MIC.ordinal(),
				MobileDoctor_Manual_Sound_Receiver_1st_Mic.class);
		mManualTestActivityListMap.put(
				ManualTestItems.SOUND_FREQUENCY_PLAYBACK.ordinal(),
				MobileDoctor_Manual_Sound_Frequency_Playback.class);
		mManualTestActivityListMap.put(
				ManualTestItems.SOUND_EARPHONE_LOOPBACK.ordinal(),
				MobileDoctor_Manual_Sound_Earphone_Loopback.class);
		mManualTestActivityListMap.put(
				ManualTestItems.SOUND_STEREO_SPEAKER.ordinal(),
				MobileDoctor_Manual_Sound_Stereo_Speaker.class);

		mManualTestActivityListMap.put(
				ManualTestItems.TOUCH_SINGLE_TOUCH.ordinal(),
				MobileDoctor_Manual_Touch_Single.class);
		mManualTestActivityListMap.put(
				ManualTestItems.TOUCH_MULTI_TOUCH.ordinal(),
				MobileDoctor_Manual_Touch_Multi.class);
		mManualTestActivityListMap.put(
				ManualTestItems.TOUCH_DRAG_GRID.ordinal(),
				MobileDoctor_Manual_Touch_Drag_Grid.class);
		mManualTestActivityListMap.put(
				ManualTestItems.TOUCH_DRAG_DRAWING.ordinal(),
				MobileDoctor_Manual_Touch_Drag_Drawing.class);
		mManualTestActivityListMap.put(
				ManualTestItems.TOUCH_EDGE_TOUCH.ordinal(),
				MobileDoctor_Manual_Touch_Edge.class);
		mManualTestActivityListMap.put(ManualTestItems.TSP_CAL.ordinal(),
					MobileDoctor_Manual_TspCalibration.class);
		
		mManualTestActivityListMap.put(ManualTestItems.FORCE_TOUCH_CAL.ordinal(),
				MobileDoctor_Manual_ForceTouchCalibration.class);

		mManualTestActivityListMap.put(ManualTestItems.CAMERA_FRONT.ordinal(),
				MobileDoctor_Manual_Camera_Front.class);
		mManualTestActivityListMap.put(ManualTestItems.CAMERA_REAR.ordinal(),
				MobileDoctor_Manual_Camera_Rear.class);
		mManualTestActivityListMap.put(
				ManualTestItems.CAMERA_FRONT_MULTISHOT.ordinal(),
				MobileDoctor_Manual_Camera_Front_Multishot.class);
		mManualTestActivityListMap.put(
				ManualTestItems.CAMERA_REAR_MULTISHOT.ordinal(),
				MobileDoctor_Manual_Camera_Rear_Multishot.class);
		mManualTestActivityListMap.put(ManualTestItems.CAMERA_VIDEO.ordinal(),
				MobileDoctor_Manual_Camera_Video.class);
		mManualTestActivityListMap.put(ManualTestItems.CAMERA_REAR_DUAL.ordinal(),
				MobileDoctor_Manual_Camera_Rear_Dual.class);
		mManualTestActivityListMap.put(ManualTestItems.CAMERA_FRONT_DUAL.ordinal(),
				MobileDoctor_Manual_Camera_Front_Dual.class);

		mManualTestActivityListMap.put(ManualTestItems.NFC.ordinal(),
				MobileDoctor_Manual_NFC_Read.class);

		mManualTestActivityListMap.put(ManualTestItems.VIBRATOR.ordinal(),
				MobileDoctor_Manual_Vibrator.class);

		mManualTestActivityListMap.put(ManualTestItems.BUTTON.ordinal(),
				MobileDoctor_Manual_Button.class);

		mManualTestActivityListMap.put(ManualTestItems.EARPHONE.ordinal(),
				MobileDoctor_Manual_Earphone.class);

		mManualTestActivityListMap.put(ManualTestItems.S_PEN.ordinal(),
				MobileDoctor_Manual_Spen.class);

		mManualTestActivityListMap.put(ManualTestItems.PROXIMITY.ordinal(),
				MobileDoctor_Manual_Proximity.class);

		mManualTestActivityListMap.put(ManualTestItems.ORIENTATION.ordinal(),
				MobileDoctor_Manual_Orientation.class);
		mManualTestActivityListMap.put(ManualTestItems.INCLINOMETER.ordinal(),
				MobileDoctor_Manual_Inclinometer.class);
		mManualTestActivityListMap.put(ManualTestItems.ACCELEROMETER.ordinal(),
				MobileDoctor_Manual_Accelerometer.class);

		mManualTestActivityListMap.put(ManualTestItems.GESTURE.ordinal(),
				MobileDoctor_Manual_Gesture.class);
		
		mManualTestActivityListMap.put(ManualTestItems.IR_LED.ordinal(),
				MobileDoctor_Manual_IR_LED.class);
		
		mManualTestActivityListMap.put(ManualTestItems.LED_ALERT.ordinal(),
				MobileDoctor_Manual_LED.class);
		
		mManualTestActivityListMap.put(ManualTestItems.HOVERING_FINGER.ordinal(),
				MobileDoctor_Manual_Hovering_Finger.class);
		mManualTestActivityListMap.put(ManualTestItems.HOVERING_SPEN.ordinal(),
				MobileDoctor_Manual_Hovering_Spen.class);
		
		mManualTestActivityListMap.put(ManualTestItems.SLEEP_MODE.ordinal(),
				MobileDoctor_Manual_Sleep.class);
		
		mManualTestActivityListMap.put(ManualTestItems.SD_CARD.ordinal(),
				MobileDoctor_Manual_SDCard.class);
		
		mManualTestActivityListMap.put(ManualTestItems.S_VIEW_COVER.ordinal(),
				MobileDoctor_Manual_SViewCover.class);
		
		mManualTestActivityListMap.put(ManualTestItems.BARCODE.ordinal(),
				MobileDoctor_Manual_Barcode.class);
		mManualTestActivityListMap.put(ManualTestItems.HDMI.ordinal(),
				MobileDoctor_Manual_HDMI.class);
		mManualTestActivityListMap.put(ManualTestItems.OTG.ordinal(),
				MobileDoctor_Manual_OTG.class);
		mManualTestActivityListMap.put(ManualTestItems.CHARGER.ordinal(),
				MobileDoctor_Manual_Charger.class);
		mManualTestActivityListMap.put(
				ManualTestItems.IRIS.ordinal(),
				MobileDoctor_Manual_Iris.class);
		
		mManualTestActivityListMap.put(
				ManualTestItems.FORCE_TOUCH_TEST.ordinal(),
				MobileDoctor_Manual_ForceTouchTest.class);
		
		mManualTestActivityListMap.put(
				ManualTestItems.WATER_PROOF_TEST.ordinal(),
				MobileDoctor_Manual_WaterProofTest.class);
		
		mManualTestActivityListMap.put(
				ManualTestItems.TSP_CAL_TEST.ordinal(),
				MobileDoctor_Manual_Tsp_Cal_Test.class);
		
		mManualTestActivityListMap.put(
				ManualTestItems.BATTERY_INIT.ordinal(),
				MobileDoctor_Manual_Battery_initialize.class);
		
		// No code in GetItemIndexByTestCode maps to DIAGNOSTIC_RESULT, so StartNextDiagnosis never
		// launches this entry from a requested list.
		mManualTestActivityListMap.put(ManualTestItems.DIAGNOSTIC_RESULT.ordinal(),
				MobileDoctor_End.class);
		
		// Detect hardware and software features in the background
		new Thread(new Runnable() {
			// Each probe runs a command or reads a node named by a string resource, then tests the
			// output with a plain substring match. A feature string that appears anywhere in the
			// output, even inside a longer name, sets the flag.
			@Override
			public void run() {
				// The first command's output drives the camera, sensor, pen, iris, hover, radio
				// and OTG flags below.
				String currentFeatures = Utils
						.shellCommand(mContext.getResources().getString(
								R.string.PM_LIST));
				if (currentFeatures.contains(mContext.getResources().getString(
						R.string.FCAM_SPT))) {
					mCameraFront = true;
				}
				if (currentFeatures
						.contains(mContext.getResources().getString(R.string.ACCEL_SPT))) {
					mAccelerometer = true;
				}
				if (currentFeatures.contains(mContext.getResources().getString(
						R.string.FINGER_SPT))
						|| currentFeatures.contains(mContext.getResources()
								.getString(R.string.FINGER_MGR_SPT))) {
					mFingerPrintFeature = true;
				}
				if (currentFeatures
						.contains(mContext.getResources().getString(R.string.SPEN_SPT))) {
					mSpen = true;
				}
								
				if (currentFeatures.contains(mContext.getResources().getString(R.string.IRIS_SPT))){
					mIris = true;
				}

				if (currentFeatures.contains(mContext.getResources().getString(
						R.string.PROX_SPT))) {
					mProximity = true;
				}
				// Finger hovering counts only on devices without the pen feature string; with a
				// pen, the next check reports pen hovering instead, so at most one of the two
				// hover flags is set.
				if (currentFeatures.contains(mContext.getResources().getString(
						R.string.HOVER_SPT))
						&& !currentFeatures.contains(mContext.getResources()
								.getString(R.string.SPEN_SPT))) {
					mHoveringFinger = true;
				}
				// Uses the same SPEN_SPT match as mSpen, so mHoveringSpen always ends up equal to
				// mSpen.
				if (currentFeatures.contains(mContext.getResources().getString(
						R.string.SPEN_SPT))) {
					mHoveringSpen = true;
				}
				if (currentFeatures.contains(mContext.getResources().getString(
						R.string.GYRO_SPT))) {
					mGyroFeature = true;
				}
				if (currentFeatures.contains(mContext.getResources().getString(
						R.string.HRM_SPT))) {
					mHRMFeature = true;
				}
				if (currentFeatures.contains(mContext.getResources().getString(
						R.string.COMPASS_SPT))) {
					mCompassFeature = true;
				}
				if (currentFeatures.contains(mContext.getResources().getString(
						R.string.AMBI_SPT))) {
					mAmbientFeature = true;
				}

				if (currentFeatures.contains(mContext.getResources().getString(
						R.string.BT_SPT))) {
					mBluetoothFeature = true;
				}
				if (currentFeatures.contains(mContext.getResources().getString(
						R.string.WIFI_SPT))) {
					mWifiFeature = true;
				}
				if (currentFeatures.contains(mContext.getResources().getString(
						R.string.OTG_SPT)))
					mOtg = true;

				// The output variable is reused: the SD card, tablet, MST, Wi-Fi-only and warranty
				// checks below match against this second command's output, not the first.
				currentFeatures = Utils.shellCommand(mContext.getResources()
						.getString(R.string.GETPROP));

				if (currentFeatures
						.contains(mContext.getResources().getString(R.string.SD_SPT))) {
					mSdCard = true;
				}
				if (currentFeatures
						.contains(mContext.getResources().getString(R.string.TB_SPT))) {
					mTablet = true;
				}
				if (currentFeatures
						.contains(mContext.getResources().getString(R.string.MST_SPT))) {
					mMst = true;
				}
				if (currentFeatures.contains(mContext.getResources().getString(
						R.string.WIFI_ONLY))) {
					mWifiOnly = true;
				}
				// These two checks match against the output of a third command, the package
				// listing, rather than the feature or property output.
				if (currentFeatures.contains(mContext.getResources().getString(
						R.string.WRT_BIT))) {
					mWarranty = true;
				}

				String wSoftwareFeature = Utils.shellCommand(mContext
						.getResources().getString(R.string.PMLIST_PKG));

				if (wSoftwareFeature
						.contains(mContext.getResources().getString(R.string.SM_SPT))) {
					mSmartManager = true;
				}
				if (wSoftwareFeature
						.contains(mContext.getResources().getString(R.string.DS_SPT))) {
					mDeviceScan = true;
				}
				// The audio policy output is checked for the two microphone strings; each flag is
				// set on its own, so a device can report both.
				String audioPolicyParser = Utils.shellCommand(mContext.getResources().getString(R.string.AUDIO_POLICY));
				if(audioPolicyParser.contains(mContext.getResources().getString(R.string.BUILTIN_MIC))){
					mBuintInMic = true;
				}
				if(audioPolicyParser.contains(mContext.getResources().getString(R.string.SUB_MIC))){
					mSubMic = true;
				}
				
				// Read straight from the system properties, not from shell output.
				countryIso = SystemProperties.get(mContext.getResources()
						.getString(R.string.CTR_ISO));
				
				// A second route to mSdCard: the flag is set if either the property output matched
				// above or this node exists.
				File sdcardSupport = new File(
						mContext.getResources().getString(R.string.SD_CHK_NODE));
				if (sdcardSupport.exists()) {
					mSdCard = true;
				}
				
				// Each dual camera info file is read as one line; the flag is set only when that
				// line contains "VALID=Y". The front file is read only after the rear one.
				String dualCameraInfo = Utils.readOneLine(mContext.getResources().getString(R.string.REAR_DURAL_CAMERAINFO));
				Log.d(TAG, "rearDualCameraInfo : "+dualCameraInfo);
				if(dualCameraInfo.contains("VALID=Y")){
					mCameraRearDual = true;
					Log.d(TAG, "mCameraRearDual = true");
				}
				dualCameraInfo = Utils.readOneLine(mContext.getResources().getString(R.string.FRONT_DURAL_CAMERAINFO));
				Log.d(TAG, "FrontDualCameraInfo : "+dualCameraInfo);
				if(dualCameraInfo.contains("VALID=Y")){
					mCameraFrontDual = true;
					Log.d(TAG, "mCameraFrontDual = true");
				}
			}
		}).start();

		// ManualTestResultMap is created here, but nothing shown reads or writes it.
		ManualTestResultMap = new HashMap<Integer, String>();

		// Create a thread to handle message
		ManualTestLooperThread = new HandlerThread(TAG);
		// The thread must be started before getLooper is called, or the Handler below would have
		// no looper to attach to.
		ManualTestLooperThread.start();
		ManualTestHandler = new Handler(
				ManualTestLooperThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// msg.what carries the item ordinal but is only logged; the handler always follows
				// mCurrentIndex, not the sender's item.
				Log.d(TAG, "msg.what - " + msg.what + " obj - " + msg.obj);

				// Replaces rather than appends, so if the socket was down when an earlier result
				// arrived, that result is overwritten here and is never sent.
				mTotalResultString = (String) msg.obj;
				mTotalResultString += "<*/>";
				mCurrentIndex++;

				// Guards against results that arrive after the last test; once mCurrentIndex
				// passes mTotalCount the message is ignored.
				if (mCurrentIndex <= mTotalCount) {
					MobileDoctorMainActivity MainActivity = MobileDoctorMainActivity
							.getInstance();
					MobileDoctorSocketService socketService = MainActivity
							.getSocketService();
					// Set before the socket check, so a result held while disconnected leaves the
					// status at TEST_FINISHED, which SendAllTestResult later accepts.
					mStatus = DiagnosticManagerStatus.TEST_FINISHED;

					// Check socket
					if (MainActivity.IsSocketConnected()) {
						// The next test is started only inside this connected branch; if the
						// socket is down, the run pauses after the current test and nothing here
						// resumes it.
						mStatus = DiagnosticManagerStatus.SENDING;
						Log.d(TAG, "Test Finished - result = "
								+ mTotalResultString);
						// The value 5552 is passed as a string along with the result, the same
						// call and value SendAllTestResult uses.
						if (mTotalResultString != null) {
							socketService.sendDataToPc(
									Integer.toString(5552),
									mTotalResultString);
							mStatus = DiagnosticManagerStatus.SEND_FINISHED;
						}

						if (mCurrentIndex < mTotalCount) {
							StartNextDiagnosis();
						}
					} else {
						Log.d(TAG, "mSocketConnect is not connected");
					}
				}
			}
		};					
		// Loaded on the constructor's thread; the animation resource must exist or loadAnimation
		// throws and construction fails.
		anim = AnimationUtils.loadAnimation(mContext, R.anim.blink_anim);
	}

	/**
	 * Clears the requested list, the pending result and the counters. It leaves mCurrentIndex and
	 * mStatus as they were; StartDiagnosis resets the index when the next run begins.
	 */
	public void Initialize() {
		Log.d(TAG, "Initialize()");
		mRequestedManualTestList = null;
		mTotalResultString = "";

		mTotalCount = 0;
		mTotalPassCount = 0;
		mTotalFailCount = 0;
		mTotalNaCount = 0;
	}

	/**
	 * Static entry point for the test activities. It posts the result to the handler thread rather
	 * than running it on the caller, so launching the next activity never happens on the reporting
	 * activity's thread. It needs ManualTestHandler to exist, which the constructor provides.
	 */
	public static void SendData(int ItemIndex, String data) {
		Message msg = ManualTestHandler.obtainMessage();
		msg.what = ItemIndex;
		msg.obj = data;
		ManualTestHandler.sendMessage(msg);
	}

	/**
	 * Starts a new run from a comma-separated code list such as "AF0,AH0". split keeps any empty
	 * middle entries; those map to -1 and stall the run in StartNextDiagnosis.
	 */
	public void StartDiagnosis(String testList) {
		Log.d(TAG, "StartDiagnosis()");
		Log.d(TAG, "ManualTestList = " + testList);
		mRequestedManualTestList = testList.split(",");
		mTotalCount = mRequestedManualTestList.length;

		mCurrentIndex = 0;
		mTotalResultString = "";
		// Forgetting the cached inflater makes the next getTitle call rebuild the popup even if a
		// screen passes an inflater it used in an earlier run.
		mCurrentLayoutInflater = null;
		
		StartNextDiagnosis();
	}

	/**
	 * Launches the test for the code at mCurrentIndex. Callers must keep mCurrentIndex below
	 * mTotalCount: StartDiagnosis calls it with index 0 and the handler only calls it while the
	 * index is below mTotalCount.
	 */
	private void StartNextDiagnosis() {
		int nItemIndex = GetItemIndexByTestCode(mRequestedManualTestList[mCurrentIndex]);

		Log.d(TAG, "StartNextDiagnosis() code = "
				+ mRequestedManualTestList[mCurrentIndex] + ", nItemIndex = "
				+ nItemIndex);

		// Unknown codes give -1 and fail this range check, as do START and END themselves; only a
		// log line is written, so no activity starts and no result ever arrives to advance the
		// run.
		if ((nItemIndex > ManualTestItems.START.ordinal())
				&& (nItemIndex < ManualTestItems.END.ordinal())) {
			// These five items wait on an external attachment or event, and the ACCESSORY_TESTING
			// status lets IsAccessoryTest and UpdateAccessoryResult route connection events to
			// them.
			if (nItemIndex == ManualTestItems.HDMI.ordinal()
					|| nItemIndex == ManualTestItems.OTG.ordinal()
					|| nItemIndex == ManualTestItems.FORCE_TOUCH_TEST.ordinal()
					|| nItemIndex == ManualTestItems.WATER_PROOF_TEST.ordinal()
					|| nItemIndex == ManualTestItems.CHARGER.ordinal()) {
				mStatus = DiagnosticManagerStatus.ACCESSORY_TESTING;
			} else {
				mStatus = DiagnosticManagerStatus.TESTING;
			}
			Log.d(TAG, "Cnt_check_nItemIndex = " + nItemIndex);
			Class<?> CurrentTestActivity = mManualTestActivityListMap
					.get(nItemIndex);
			Intent intent = new Intent(mContext, CurrentTestActivity);
			// Camera tests also get FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS so their task does not
			// appear in the recent-apps list. CAMERA_FRONT is tested twice in this condition,
			// which has no effect on the result.
			if (nItemIndex == ManualTestItems.CAMERA_FRONT.ordinal()
					|| nItemIndex == ManualTestItems.CAMERA_REAR.ordinal()
					|| nItemIndex == ManualTestItems.CAMERA_FRONT_MULTISHOT
							.ordinal()
					|| nItemIndex == ManualTestItems.CAMERA_FRONT.ordinal()
					|| nItemIndex == ManualTestItems.CAMERA_REAR_MULTISHOT
							.ordinal() 
					|| nItemIndex == ManualTestItems.CAMERA_VIDEO.ordinal()
					|| nItemIndex == ManualTestItems.CAMERA_REAR_DUAL.ordinal()
					|| nItemIndex == ManualTestItems.CAMERA_FRONT_DUAL.ordinal()) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			} 
			else if(nItemIndex == ManualTestItems.BARCODE.ordinal() ) {
				// On KitKat or older the barcode test is skipped: eight "na" fields are reported
				// under the label "Barcode" through SendData. Because that goes through the
				// handler, the index still advances and the next test starts as if the activity
				// had finished.
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
					String TotalResult = "na&&na&&na&&na&&na&&na&&na&&na";
					Log.d(TAG, "BARCODE Sensor Test Not Available. Finish!!");
					
					String data = "Barcode"+ "||" + TotalResult;
					SendData(ManualTestItems.BARCODE.ordinal(), data);
					return;
				}
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			}
			// Waits one second before each launch. On the handler thread this also delays any
			// other result messages queued behind it.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			Log.d(TAG, "Cnt_check_nItemIndex = " + nItemIndex);
			
			// mContext may not be an activity, which is why the other branches add
			// FLAG_ACTIVITY_NEW_TASK before this call.
			mContext.startActivity(intent);
		} else {
			Log.d(TAG, "StartNextDiagnosis() wrong parameter!");
		}
	}

	/**
	 * Answers whether an accessory event of the given AccessoryType ordinal belongs to the running
	 * test. It is true only while the status is ACCESSORY_TESTING and the current item matches the
	 * type. ALL covers OTG, HDMI and CHARGER; any other type returns false.
	 */
	public boolean IsAccessoryTest(int type) {
		boolean bResult = false;
		if (mStatus == DiagnosticManagerStatus.ACCESSORY_TESTING) {
			int currentIndex = GetItemIndexByTestCode(mRequestedManualTestList[mCurrentIndex]);
			if (type == Defines.AccessoryType.OTG.ordinal()) {
				if (currentIndex == ManualTestItems.OTG.ordinal()) {
					bResult = true;
				}
				Log.d(TAG, "IsAccessoriesTest() type = " + type + ", result = "
						+ bResult);
			} else if (type == Defines.AccessoryType.HDMI.ordinal()) {
				if (currentIndex == ManualTestItems.HDMI.ordinal()) {
					bResult = true;
				}
				Log.d(TAG, "IsAccessoriesTest() type = " + type + ", result = "
						+ bResult);
			} else if (type == Defines.AccessoryType.CHARGING.ordinal()) {
				if (currentIndex == ManualTestItems.CHARGER.ordinal()) {
					bResult = true;
				}
				Log.d(TAG, "IsAccessoriesTest() type = " + type + ", result = "
					+ bResult);
			} 
			else if (type == Defines.AccessoryType.GALAXY_MUST.ordinal()) {
				// GALAXY_MUST matches the force touch and water proof tests and also TSP_CAL.
				// TSP_CAL does not set ACCESSORY_TESTING in StartNextDiagnosis, so it only matches
				// if the status was already ACCESSORY_TESTING.
				if (currentIndex == ManualTestItems.FORCE_TOUCH_TEST.ordinal() || 
					currentIndex == ManualTestItems.WATER_PROOF_TEST.ordinal() ||
					currentIndex == ManualTestItems.TSP_CAL.ordinal() ) {
					bResult = true;
				}
				Log.d(TAG, "IsAccessoriesTest() type = " + type + ", result = "
						+ bResult);
			}
			else if (type == Defines.AccessoryType.ALL.ordinal()) {
				if (currentIndex == ManualTestItems.OTG.ordinal() ||
						currentIndex == ManualTestItems.HDMI.ordinal() ||
						currentIndex == ManualTestItems.CHARGER.ordinal() ) {
					bResult = true;
				}
				Log.d(TAG, "IsAccessoriesTest() type = " + type + ", result = "
						+ bResult);
			}
			
		}
		return bResult;
	}

	/**
	 * Forwards an accessory outcome to the static result method of the matching test activity, and
	 * only when the current item is that test. Unlike IsAccessoryTest it does not check mStatus.
	 * It reads mRequestedManualTestList[mCurrentIndex], so it must only be called while a run is
	 * in progress.
	 */
	public void UpdateAccessoryResult(AccessoryType type , boolean result) {
		Log.d(TAG, "UpdateAccessoryResult : tyep = "+type+", result = "+result);
		int currentIndex = GetItemIndexByTestCode(mRequestedManualTestList[mCurrentIndex]);
		if (type == Defines.AccessoryType.OTG) {
			if (currentIndex == ManualTestItems.OTG.ordinal()) {
				MobileDoctor_Manual_OTG.sendOtgResult(result);
			}
		} else if (type == Defines.AccessoryType.HDMI) {
			if (currentIndex == ManualTestItems.HDMI.ordinal()) {
				MobileDoctor_Manual_HDMI.sendHdmiResult(result);
			}
		} else if (type == Defines.AccessoryType.CHARGING_NORMAL) {
			if (currentIndex == ManualTestItems.CHARGER.ordinal()) {
				MobileDoctor_Manual_Charger.normalResult_func(result);
			}
		} else if (type == Defines.AccessoryType.CHARGING_AFC) {
			if (currentIndex == ManualTestItems.CHARGER.ordinal()) {
				// The AFC charging callback takes no argument, so the result flag is dropped for
				// this type.
				MobileDoctor_Manual_Charger.afcResult_func();
			}
		}else if (type == Defines.AccessoryType.CHARGING_WIRELESS) {
			if (currentIndex == ManualTestItems.CHARGER.ordinal()) {
				MobileDoctor_Manual_Charger.wirelessResult_func(result);
			}
		}
	}

	/**
	 * Maps a PC test code to a ManualTestItems ordinal. The match ignores case ("af0" works like
	 * "AF0"), and any other code, including null, gives -1. Each ordinal returned here must have
	 * an entry in mManualTestActivityListMap.
	 */
	private static int GetItemIndexByTestCode(String code) {
		int nIndex = -1;
		if ("AC0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.APP_BLACK_LIST.ordinal();
		}
		else if ("AF0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.DISPLAY_COLOR_BAD_PIXEL.ordinal();
		} else if ("AF1".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.DISPLAY_DISTORTION.ordinal();
		} else if ("AF2".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.DISPLAY_DIMMING.ordinal();
		} else if ("AF3".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.DISPLAY_BRIGHTNESS.ordinal();
		} 
		else if ("AH0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.SOUND_SPEAKER_2ND_MIC.ordinal();
		} else if ("AH1".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.SOUND_RECEIVER_1ST_MIC.ordinal();
		} else if ("AH2".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.SOUND_FREQUENCY_PLAYBACK.ordinal();
		} else if ("AH3".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.SOUND_EARPHONE_LOOPBACK.ordinal();
		} else if ("AH4".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.SOUND_STEREO_SPEAKER.ordinal();
		} 
		else if ("AI0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.TOUCH_SINGLE_TOUCH.ordinal();
		} else if ("AI1".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.TOUCH_MULTI_TOUCH.ordinal();
		} else if ("AI2".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.TOUCH_DRAG_GRID.ordinal();
		} else if ("AI3".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.TOUCH_DRAG_DRAWING.ordinal();
		} else if ("AI4".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.TOUCH_EDGE_TOUCH.ordinal();
		} 
		else if ("AI5".equalsIgnoreCase(code)) {
				nIndex = ManualTestItems.TSP_CAL.ordinal();
		}
		
		else if ("AI6".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.FORCE_TOUCH_CAL.ordinal();
		}
		else if ("AJ0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.CAMERA_FRONT.ordinal();
		} else if ("AJ1".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.CAMERA_REAR.ordinal();
		} else if ("AJ2".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.CAMERA_FRONT_MULTISHOT.ordinal();
		} else if ("AJ3".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.CAMERA_REAR_MULTISHOT.ordinal();
		} else if ("AJ4".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.CAMERA_VIDEO.ordinal();
		} else if ("AJ5".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.CAMERA_REAR_DUAL.ordinal();
		} else if ("AJ6".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.CAMERA_FRONT_DUAL.ordinal();
		} else if ("AM0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.NFC.ordinal();
		} else if ("AN0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.VIBRATOR.ordinal();
		} else if ("AO0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.BUTTON.ordinal();
		} else if ("AP0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.EARPHONE.ordinal();
		} else if ("AR0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.S_PEN.ordinal();
		} else if ("AV0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.ORIENTATION.ordinal();
		} else if ("AW0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.INCLINOMETER.ordinal();
		} else if ("AY0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.ACCELEROMETER.ordinal();
		} else if ("BB0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.GESTURE.ordinal();
		} else if ("BC0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.PROXIMITY.ordinal();
		}
		else if ("BE0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.IR_LED.ordinal();
		}
		else if ("BJ0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.LED_ALERT.ordinal();
		}
		else if ("BK0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.HOVERING_FINGER.ordinal();
		} else if ("BK1".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.HOVERING_SPEN.ordinal();
		}
		else if ("BL0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.SD_CARD.ordinal();
		}
		else if ("BM0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.SLEEP_MODE.ordinal();
		}
		else if ("BO0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.S_VIEW_COVER.ordinal();
		}
		
		else if ("BP0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.BARCODE.ordinal();
		}  else if ("BR0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.HDMI.ordinal();
		}  else if ("BS0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.OTG.ordinal();
		} else if ("BW0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.CHARGER.ordinal();
		} else if ("CA0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.IRIS.ordinal();
		}
		
		else if ("DA0".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.FORCE_TOUCH_TEST.ordinal();
		}
		else if ("DA1".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.WATER_PROOF_TEST.ordinal();
		}
		
		else if ("DA2".equalsIgnoreCase(code)) {
			nIndex = ManualTestItems.TSP_CAL_TEST.ordinal();
		}
		
		else if ("DA3".equalsIgnoreCase(code)) {
				nIndex = ManualTestItems.BATTERY_INIT.ordinal();
			}

		// -1 lies below every ordinal, so it fails the START..END range check in
		// StartNextDiagnosis.
		return nIndex;
	}

	public DiagnosticManagerStatus GetStatus() {
		return mStatus;
	}

	/**
	 * Sends a result the handler held back because the socket was down, when the status is
	 * TEST_FINISHED or ACCESSORY_TESTING. It returns true only if the send was made. It does not
	 * restart the run; the next test still has to be started some other way.
	 */
	public boolean SendAllTestResult() {
		boolean bResult = false;
		if (mStatus == DiagnosticManagerStatus.TEST_FINISHED
				|| mStatus == DiagnosticManagerStatus.ACCESSORY_TESTING) {
			// This is a reference comparison. It works here because every reset assigns the
			// literal "", while the handler always builds a new string by concatenation.
			if (mTotalResultString != "") {
				// Check socket
				MobileDoctorMainActivity MainActivity = MobileDoctorMainActivity
						.getInstance();
				if (MainActivity.IsSocketConnected()) {
					MobileDoctorSocketService socketService = MainActivity
							.getSocketService();
					mStatus = DiagnosticManagerStatus.SENDING;
					socketService.sendDataToPc(
							Integer.toString(5552),
							mTotalResultString);
					// Clearing after sending keeps a second call from sending the same result
					// again.
					mTotalResultString = "";
					mStatus = DiagnosticManagerStatus.SEND_FINISHED;
					bResult = true;
				} else {
					// Status and pending result are left unchanged, so a later call can retry.
					Log.d(TAG,
							"Need to send test result but socket is not connected");
				}
			}
		}
		return bResult;
	}

	/**
	 * Dismisses the title popup only when it is showing; a popup that exists but is not showing
	 * keeps its reference.
	 */
	public static void destoryTitleView() {
		if (mTitleViewWindow!=null && mTitleViewWindow.isShowing()) {
			mTitleViewWindow.dismiss();
			mTitleViewWindow = null;
		}
	}


	/**
	 * Shows the current test's name and guide in a bottom popup. It returns without doing anything
	 * when no run is active, the index is out of range, or the same inflater was already used. An
	 * exception while inflating or showing is printed and the method carries on.
	 */
	public static void getTitle(LayoutInflater inflater) {

		Log.d(TAG, "mCurrentIndex : " + mCurrentIndex
				+ " mRequestedManualTestList.length : "
				+ (mRequestedManualTestList == null ? 0 : mRequestedManualTestList.length));

		// The null and bounds checks matter because after the last result mCurrentIndex equals the
		// list length.
		if (mRequestedManualTestList == null || mCurrentIndex < 0 || mRequestedManualTestList.length <= mCurrentIndex)
			return;
		
			// The log text says "!=" but this branch runs when the inflaters are equal; the early
			// return is what stops the popup from being built twice for one screen.
			if (mCurrentLayoutInflater == inflater) {
				Log.d(TAG, "mCurrentLayoutInflater != inflater, so return!");
				return;
			} else {
				mCurrentLayoutInflater = inflater;
			}
			
			int currentIndexStatus = GetItemIndexByTestCode(mRequestedManualTestList[mCurrentIndex]);
			Log.d(TAG, "totalTest : " + mTotalCount + " currentTest : "
					+ mCurrentIndex + " currentIndexStatus :" + currentIndexStatus);

        try {

				// Inflated with no parent, so the layout is hosted only by the PopupWindow created
				// below.
				titleView = inflater.inflate(R.layout.titleview_layout, null);

				if (titleView != null) {

					mTitleViewWindow = new PopupWindow(titleView, WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT);

					// An animation style of -1 makes the popup use the platform's default window
					// animation.
					mTitleViewWindow.setAnimationStyle(-1);
					// Placed at the bottom of the screen, with a vertical offset taken from the
					// main activity's mTitleBottomMargin field, so
					// MobileDoctorMainActivity.getInstance() must not be null here.
					mTitleViewWindow.showAtLocation(titleView, Gravity.BOTTOM, 0, MobileDoctorMainActivity.getInstance().mTitleBottomMargin);

					tView = (TextView) titleView.findViewById(R.id.currTestTxtView);
					tViewGuide = (TextView) titleView.findViewById(R.id.textView1);
					// Both strings come from the same code. For codes that have no guide entry,
					// tViewGuide receives null, which shows as empty text.
					String currTestName = getStringFromRes(mRequestedManualTestList[mCurrentIndex], true);
					String currTestGuide =  getStringFromRes(mRequestedManualTestList[mCurrentIndex], false);
					
					Log.d(TAG, "currTestName : " + currTestName + " currTestGuide : " + currTestGuide);

					tView.setText(currTestName);
					tViewGuide.setText(currTestGuide);
				} else {
					Log.d(TAG, "titleView is null ");
				}

			} catch (Exception e) {
				// Catching here keeps a layout or window error from crashing the calling screen;
				// the popup is then simply not shown.
				e.printStackTrace();
			}

	}


	/**
	 * Fills the progress strip in the given view. Unlike getTitle it does not check
	 * mRequestedManualTestList for null, so it must only run during a run.
	 */
	public static void subwayUpdate(View view) {
		
		// Returns when the index is past the last code, for example after the final result has
		// been handled.
		if (mCurrentIndex < 0 || mRequestedManualTestList.length <= mCurrentIndex)
			return;
		
		int currentIndexStatus = GetItemIndexByTestCode(mRequestedManualTestList[mCurrentIndex]);
		Log.d(TAG, "totalTest : " + mTotalCount + " currentTest : "
				+ mCurrentIndex + " currentIndexStatus :" + currentIndexStatus);
		// sBtnStart is looked up but its text and visibility are not changed here.
		sBtnStart = (Button) view.findViewById(R.id.sub_start_idx);
		sBtnPrev = (Button) view.findViewById(R.id.btn_sub_prev);
		sBtnCurr = (Button) view.findViewById(R.id.btn_sub_cur);
		sBtnNext = (Button) view.findViewById(R.id.sub_next_idx);
		sBtnEnd = (Button) view.findViewById(R.id.sub_end_idx);

		// Labels are one-based. Example with 3 tests at index 0: previous "0" is hidden, current
		// "1", next "2" is shown, end "3". At index 2: previous "2", current "3", next "4" is
		// hidden because 3 >= 3.
		sBtnPrev.setText(String.valueOf(mCurrentIndex));
		sBtnCurr.setText(String.valueOf(mCurrentIndex + 1));
		sBtnNext.setText(String.valueOf(mCurrentIndex + 2));
		sBtnEnd.setText(String.valueOf(mTotalCount));

		// The previous marker is only shown after the first test, since index 0 has no earlier
		// test.
		if (mCurrentIndex == 0) {
			sBtnPrev.setVisibility(View.INVISIBLE);
		} else {
			sBtnPrev.setVisibility(View.VISIBLE);
		}
		// The next marker is hidden on the last test so it never shows a number above mTotalCount.
		if (mCurrentIndex + 1 >= mTotalCount) {
			sBtnNext.setVisibility(View.INVISIBLE);
		} else {
			sBtnNext.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Returns the display title when which is true, otherwise the guide text. Unknown codes give
	 * null for both. The switch is case sensitive, unlike GetItemIndexByTestCode, so "af0" starts
	 * a test but gets no title here. A null code throws when the switch runs, and a null which
	 * throws when it is unboxed.
	 */
	public static String getStringFromRes(String code, Boolean which)
	{
		String title = null;
		String guide = null;
		
		Log.d(TAG, "code : " + code);

		// Every branch reads resources through the static mContext, so the constructor must have
		// run first.
		switch (code) {
		
		case "AC0":
			title = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_APP_DEFECT);
			guide = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_APP_DEFECT_GUIDE);
			break;
		case "AF0":
			title = mContext.getResources().getString(R.string.IDS_DISPLAY_SUB_COLOR_BAD_PIXEL);
			guide = mContext.getResources().getString(R.string.IDS_DISPLAY_SUB_COLOR_BAD_PIXEL_GUIDE);
			break;
		case "AF1":
			title = mContext.getResources().getString(R.string.IDS_DISPLAY_SUB_DISTORTION);
			guide = mContext.getResources().getString(R.string.IDS_DISPLAY_SUB_DISTORTION_GUIDE);
			break;
		case "AF2":
			title = mContext.getResources().getString(R.string.IDS_DISPLAY_SUB_DIM);
			guide = mContext.getResources().getString(R.string.IDS_DISPLAY_SUB_DIM_GUIDE);
			break;
		case "AF3":
			title = mContext.getResources().getString(R.string.IDS_DISPLAY_SUB_BRIGHT);
			guide = mContext.getResources().getString(R.string.IDS_DISPLAY_SUB_BRIGHT_GUIDE);
			break;
		case "AH0":
			title = mContext.getResources().getString(R.string.IDS_SOUND_SUB_SPK_2ND_MIC);
			guide = mContext.getResources().getString(R.string.IDS_SOUND_SUB_SPK_2ND_MIC_GUIDE);
			break;
		case "AH1":
			title = mContext.getResources().getString(R.string.IDS_SOUND_SUB_REV_1ST_MIC);
			guide = mContext.getResources().getString(R.string.IDS_SOUND_SUB_REV_1ST_MIC_GUIDE);
			break;
		case "AH2":
			title = mContext.getResources().getString(R.string.IDS_SOUND_SUB_FRQ_PLAYBACK);
			guide = mContext.getResources().getString(R.string.IDS_SOUND_SUB_FRQ_PLAYBACK_GUIDE);
			break;
		case "AH3":
			title = mContext.getResources().getString(R.string.IDS_SOUND_SUB_EARPHONE_LOOPBACK);
			guide = mContext.getResources().getString(R.string.IDS_SOUND_SUB_EARPHONE_LOOPBACK_GUIDE);
			break;
		case "AH4":
			title = mContext.getResources().getString(R.string.IDS_SOUND_SUB_STEREO_SPK);
			guide = mContext.getResources().getString(R.string.IDS_SOUND_SUB_STEREO_SPK_GUIDE);
			break;
		case "AI0":
			title = mContext.getResources().getString(R.string.IDS_INPUT_SUB_STOUCH);
			guide = mContext.getResources().getString(R.string.IDS_INPUT_SUB_STOUCH_GUIDE);
			break;
		case "AI1":
			title = mContext.getResources().getString(R.string.IDS_INPUT_SUB_MTOUCH);
			guide = mContext.getResources().getString(R.string.IDS_INPUT_SUB_MTOUCH_GUIDE);
			break;
		case "AI2":
			title = mContext.getResources().getString(R.string.IDS_INPUT_SUB_GRID_DRAG);
			guide = mContext.getResources().getString(R.string.IDS_INPUT_SUB_GRID_DRAG_GUIDE);
			break;
		case "AI3":
			title = mContext.getResources().getString(R.string.IDS_INPUT_SUB_DRAWING_DRAG);
			guide = mContext.getResources().getString(R.string.IDS_INPUT_SUB_DRAWING_DRAG_GUIDE);
			break;
		case "AI4":
			title = mContext.getResources().getString(R.string.IDS_INPUT_SUB_EDGE_TOUCH);
			guide = mContext.getResources().getString(R.string.IDS_INPUT_SUB_EDGE_TOUCH_GUIDE);
			break;
		// Tsp calibration, force touch calibration and both hovering tests set only a title; their
		// guide stays null.
		case "AI5":
			title = mContext.getResources().getString(R.string.IDS_INPUT_SUB_TSP_CAL);
			break;
			
		case "AI6":
			title = mContext.getResources().getString(R.string.IDS_INPUT_SUB_FORCETOUCH);
			break;

		case "AJ0":
			title = mContext.getResources().getString(R.string.IDS_CAMERA_SUB_FRONT_CAM);
			guide = mContext.getResources().getString(R.string.IDS_CAMERA_SUB_FRONT_CAM_GUIDE);
			break;
		case "AJ1":
			title = mContext.getResources().getString(R.string.IDS_CAMERA_SUB_REAR_CAM);
			guide = mContext.getResources().getString(R.string.IDS_CAMERA_SUB_REAR_CAM_GUIDE);
			break;
		case "AJ2":
			title = mContext.getResources().getString(R.string.IDS_CAMERA_SUB_MSHOT_FCAM);
			guide = mContext.getResources().getString(R.string.IDS_CAMERA_SUB_MSHOT_FCAM_GUIDE);
			break;
		case "AJ3":
			title = mContext.getResources().getString(R.string.IDS_CAMERA_SUB_MSHOT_RCAM);
			guide = mContext.getResources().getString(R.string.IDS_CAMERA_SUB_MSHOT_RCAM_GUIDE);
			break;
		case "AJ4":
			title = mContext.getResources().getString(R.string.IDS_CAMERA_SUB_VIDEO);
			guide = mContext.getResources().getString(R.string.IDS_CAMERA_SUB_VIDEO_GUIDE);
			break;
		// Rear dual and front dual reuse the plain rear and front camera strings, so the popup
		// cannot tell them apart from the single camera tests.
		case "AJ5":
			title = mContext.getResources().getString(R.string.IDS_CAMERA_SUB_REAR_CAM);
			guide = mContext.getResources().getString(R.string.IDS_CAMERA_SUB_REAR_CAM_GUIDE);
			break;
		case "AJ6":
			title = mContext.getResources().getString(R.string.IDS_CAMERA_SUB_FRONT_CAM);
			guide = mContext.getResources().getString(R.string.IDS_CAMERA_SUB_FRONT_CAM_GUIDE);
			break;
		case "AM0":
			title = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_NFC);
			guide = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_NFC_GUIDE);
			break;
		case "AN0":
			title = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_VIB);
			guide = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_VIB_GUIDE);
			break;
		case "AO0":
			title = mContext.getResources().getString(R.string.IDS_COSMETIC_SUB_BUTTON);
			guide = mContext.getResources().getString(R.string.IDS_COSMETIC_SUB_BUTTON_GUIDE);
			break;
		case "AP0":
			title = mContext.getResources().getString(R.string.IDS_SOUND_SUB_EARPHONE_RECOGNIZE);
			guide = mContext.getResources().getString(R.string.IDS_SOUND_SUB_EARPHONE_RECOGNIZE_GUIDE);
			break;
		case "AR0":
			title = mContext.getResources().getString(R.string.IDS_INPUT_SUB_SPEN);
			guide = mContext.getResources().getString(R.string.IDS_INPUT_SUB_SPEN_GUIDE);
			break;
		case "AV0":
			title = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_ORI_COMPASS);
			guide = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_ORI_COMPASS_GUIDE);
			break;
		case "AW0":
			title = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_INCLINOMETER);
			guide = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_INCLINOMETER_GUIDE);
			break;
		case "AY0":
			title = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_ACCELER);
			guide = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_ACCELER_GUIDE);
			break;
		case "BB0":
			title = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_GESTURE);
			guide = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_GESTURE_GUIDE);
			break;
		case "BC0":
			title = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_PROXIMITY);
			guide = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_PROXIMITY_GUIDE);
			break;
		case "BE0":
			title = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_IR);
			guide = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_IR_REMOTE_CON_GUIDE);
			break;
		case "BJ0":
			title = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_LED_ALERT);
			guide = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_LED_ALERT_GUIDE);
			break;
		case "BK0":
			title = mContext.getResources().getString(R.string.IDS_INPUT_SUB_FIN_HOVERING);
			break;
		case "BK1":
			title = mContext.getResources().getString(R.string.IDS_INPUT_SUB_SPEN_HOVERING);
			break;
		case "BL0":
			title = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_SDCARD);
			guide = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_SDCARD_GUIDE);
			break;
		case "BM0":
			title = mContext.getResources().getString(R.string.IDS_DISPLAY_SUB_SLEEP);
			guide = mContext.getResources().getString(R.string.IDS_DISPLAY_SUB_SLEEP_GUIDE);
			break;
		case "BO0":
			title = mContext.getResources().getString(R.string.IDS_CONNECTIVITY_SUB_SVIEW);
			guide = mContext.getResources().getString(R.string.IDS_CONNECTIVITY_SUB_SVIEW_GUIDE);
			break;
		case "BP0":
			title = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_BARCODE);
			guide = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_BARCODE_GUIDE);
			break;

		case "BR0":
			title = mContext.getResources().getString(R.string.IDS_CONNECTIVITY_SUB_HDMI);
			guide = mContext.getResources().getString(R.string.IDS_CONNECTIVITY_SUB_HDMI_GUIDE);
			break;

		case "BS0":
			title = mContext.getResources().getString(R.string.IDS_CONNECTIVITY_SUB_OTG);
			guide = mContext.getResources().getString(R.string.IDS_CONNECTIVITY_SUB_OTG_GUIDE);
			break;

		case "BW0":
			title = mContext.getResources().getString(R.string.IDS_CHARGING_SUB_ACCESSORY_CHARGER);
			guide = mContext.getResources().getString(R.string.IDS_CHARGING_SUB_ACCESSORY_CHARGER_GUIDE_1);
			break;

		case "CA0":
			title = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_IRIS);
			guide = mContext.getResources().getString(R.string.IDS_FAULTY_SUB_IRIS_GUIDE);
			break;
		
		// These four codes use fixed English text instead of string resources, so they are not
		// localized.
		case "DA0":
			title = "Force Touch Test";
			guide = "Please Start Force Touch Test";
			break;
		
		case "DA1":
			title = "Water Proof Test";
			guide = "Please Start Water Proof Test";
			break;
		
		case "DA2":
			title = "Tsp Calibration";
			guide = "Please Start Tsp Calibration";
			break;
		
		case "DA3":
			title = "Battery Initialize";
			guide = "Please Start Battery Initialization";
			break;
		}
		
		// which is unboxed here, which is why a null argument fails at this line.
		return which?(title):guide;
		
	}	
}
