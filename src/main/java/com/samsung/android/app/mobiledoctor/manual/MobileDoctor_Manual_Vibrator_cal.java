/*
 * Runs a vibrator calibration diagnostic. Support is first decided from sysfs nodes. The
 * accelerometer then waits for the device to lie flat, and a chain of AT commands is driven
 * through the FACM manager, with mStatus advanced on each response. The test ends with PASS and
 * the returned frequency, or with a reload and a visible Retry button. The sensor callback and the
 * FACM listener share isStable, istried, isInFACMTest, cnt and mStatus. On foldables, averaged
 * main and sub accelerometer angles count unfold events, and more than five of them abort the
 * sequence.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdFACMManager;
import com.samsung.android.app.mobiledoctor.GdGlobal;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode = "DAO", DiagType = DiagType.MANUAL, OTPRequired = true, Repair = true)
public class MobileDoctor_Manual_Vibrator_cal extends MobileDoctorBaseActivity {
	private static final String TAG = MobileDoctor_Manual_Vibrator_cal.class.getSimpleName();
	/**
	 * Sysfs nodes read by isSupportVibCal; VIB_WAY takes precedence when it exists.
	 */
	private static final String VIB_DATA                = "/sys/class/sec_vib_inputff/control/f0_stored";
	private static final String VIB_WAY                 = "/sys/class/sec_vib_inputff/control/f0_cal_way";
	/**
	 * Set only when support was decided from VIB_DATA; it then makes isNoNeedCheckVendorModel
	 * return true. Being static, it stays set for later instances in the same process.
	 */
	private static boolean doOld =false;
	public static Activity activity;

	/**
	 * Passed to getDefaultSensor as the sensor type for the sub accelerometer; readings of this
	 * type go to mSubAverageCounter.
	 */
	private static final int SEM_ACCELEROMETER_SUB = 65687;
	/**
	 * Read by isNS_LE; a value of "0" skips the two vendor-check commands.
	 */
	private static final String LE_SUPPORT = "/sys/class/sec_vib_inputff/control/le_support";
	private SensorManager mSensorManager;
	private Sensor mMainAccSensor;
	private Sensor mSubAccSensor;
	/**
	 * Guards both listener registration in onCreate and unregistration in onDestroy.
	 */
	private boolean mIsRegistered = false;
	/**
	 * True while a command sequence runs; unfold counting depends on it, and on foldables it
	 * blocks a second start.
	 */
	private boolean isInFACMTest = false;

	private AccAverage mMainAverageCounter = new AccAverage();
	private AccAverage mSubAverageCounter = new AccAverage();
	long[] mMainAccAngle;
	long[] mSubAccAngle;

	/**
	 * Set once startTest really starts; while true, the sensor loop neither auto-starts nor resets
	 * the prompt text, until Retry clears it.
	 */
	private boolean istried = false;
	private boolean isStable = false;
	/**
	 * Consecutive throttled accelerometer samples that passed isStable; reset by any unstable
	 * sample.
	 */
	private int mStableCnt = 0;
	/**
	 * Unfold detections since the last start; the next OK response aborts once it exceeds 5.
	 */
	private int cnt=0;
	/**
	 * Message shown when the reload response after an abort or failure arrives.
	 */
	private String mFailMsg = "";
	private String mFreq = "None";
	/**
	 * FACM start retries; after 10 failures the sequence stops and Retry is shown.
	 */
	private int mTryCnt = 0;
	static Button button;
	static Button button2;
	private Button button_AT;

	static TextView tv_result;
	GdFACMManager 	mFACM;
	TEST_STEP 		mStatus = TEST_STEP.IDLE;

	/**
	 * Each value records which command's response is awaited, so onFACMCommandResult knows what to
	 * send next.
	 */
	enum TEST_STEP{
		IDLE,
		SENT_LOAD_CMD,
		SENT_VENDOR_CMD_1,
		SENT_VENDOR_CMD_2,
		SENT_CAL_CMD,
		SENT_RELOAD_CMD,
		SENT_RELOAD_FAIL
	}

    /**
     * Support rules: if VIB_WAY exists, only the exact value "MANUAL" counts. Otherwise VIB_DATA
     * must exist and read as something other than the unsupported-operation error or "NonE"; in
     * that case doOld is set. Any thrown exception or error yields false.
     */
    public static boolean isSupportVibCal(){
    	Log.i(TAG, "isSupportVibCal");
    	try {
    		if(isFlip6Model()) {
				Log.i(TAG, "Flip6 not required f0 cal");
				return false;
			} else if ( new File(VIB_WAY).exists()){
				Log.i(TAG, "Exist : " + VIB_WAY);
				String modeinfo = localReadOneLine(VIB_WAY);
				Log.i(TAG, "Val : " + modeinfo);
				if( "MANUAL".equals(modeinfo) ) {
					Log.i(TAG, "isSupportVibCal true");
					return true;
				} else {
					return false;
				}
			} else {
				Log.i(TAG, "Not exist VIB_WAY, check with VIB_DATA");
				if ( new File(VIB_DATA).exists()){
					Log.i(TAG, "Exist : " + VIB_DATA);
					String data = localReadOneLine(VIB_DATA);
					Log.i(TAG, "Val : " + data);
					// "NonE" is what localReadOneLine returns for an empty or unreadable file.
					if (data.contains("Operation not supported on transport endpoint") || ("NonE".equals(data))) {
						return false;
					}
				} else {
					Log.i(TAG, "Not exist VIB_DATA, isSupportVibCal false");
					return false;
				}
				Log.i(TAG, "isSupportVibCal true And no need LE");
				doOld = true;
				return true;
			}
		}catch (Exception e){
    		e.printStackTrace();
		}catch (Error e){
    		e.printStackTrace();
		}
    	return false;
    }

	/**
	 * Returns the trimmed first line, or "NonE" when the file has no line or reading throws
	 * IOException (a missing file included).
	 */
	public static String localReadOneLine(String strFilePath) {
		StringBuilder sb = new StringBuilder();

		Log.i(TAG, "readOneLine filepath: "+strFilePath);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(strFilePath), 8096);
			String line = reader.readLine();
			if( line != null ){
				line = line.trim();
			}
			sb.append(line != null ? line : "NonE");
		} catch (IOException e) {
			e.printStackTrace();
			sb.append("NonE");
		} finally {
			try {
				if( reader != null ){
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Order matters: an excepted test reports NA, an unsupported one reports NS, and only then is
	 * the UI built and the sensors registered.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (handleOnCreate()) return;
		if (isExceptedTest(getDiagCode())) {
			Log.i(TAG, "Excepted Vibrator_cal - N/A");
			setGdResult(Defines.ResultType.NA, "Excepted NA");
			finish();
			Log.i(TAG, "[total count] na");
		} else if (!isSupportVibCal()) {
			Log.i(TAG, "Not Support Vibrator_cal - N/S");
			setGdResult(Defines.ResultType.NS, "NotSupport");
			finish();
			Log.i(TAG, "[total count] ns");
		} else {
			setContentView(R.layout.vib_motor_cal);
			setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			tv_result =  (TextView) findViewById(R.id.tv_result);

			if(Common.isFolderableModels()) {
				((TextView) findViewById(R.id.title)).setText(getString(R.string.vibrator_not_notouch_fold));
				((TextView) findViewById(R.id.tv_result)).setText(getString(R.string.vibratorcal_auto_ready_fold));
				((TextView) findViewById(R.id.desc)).setText(getString(R.string.vibratorcal_auto_desc_fold));
			} else {
				((TextView) findViewById(R.id.title)).setText(getString(R.string.vibrator_not_notouch));
				((TextView) findViewById(R.id.tv_result)).setText(getString(R.string.vibratorcal_auto_ready));
				((TextView) findViewById(R.id.desc)).setText(getString(R.string.vibratorcal_auto_desc));
			}

			// The Retry button stays hidden until a failure or reload path makes it visible.
			button_AT = (Button) findViewById(R.id.btn_start);
			button_AT.setTextColor(Color.BLUE);
			button_AT.setText("Retry");
			button_AT.setVisibility(View.INVISIBLE);

			if (!mIsRegistered) {
				mIsRegistered = true;
				mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				mMainAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				mSubAccSensor = mSensorManager.getDefaultSensor(SEM_ACCELEROMETER_SUB);
				mSensorManager.registerListener(mAccListener, mMainAccSensor,
						SensorManager.SENSOR_DELAY_GAME);
				mSensorManager.registerListener(mAccListener, mSubAccSensor,
						SensorManager.SENSOR_DELAY_GAME);
			}
			// Only wires Retry and resets mStatus; the test itself starts from the sensor callback
			// once the device is stable.
			doReadforVibCal();
		}
	}

	/**
	 * Matches a fixed set of model-name substrings; a match makes isSupportVibCal report
	 * unsupported.
	 */
	private static boolean isFlip6Model() {
		return android.os.Build.MODEL.contains("F74") ||
				android.os.Build.MODEL.contains("SCG29") ||
				android.os.Build.MODEL.contains("SC-54E") ||
				android.os.Build.MODEL.contains("W7025");
	}

	@Override
	protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
		if (Common.isFolderableModels()) {
			return Defines.DiagUnitAllowedScreenType.SUB_ONLY;
		} else {
			return super.onSetAllowedScreenType();
		}
	}

	/**
	 * mFACM stays null until this callback runs, which is why startTest and onDestroy check it
	 * before use.
	 */
	@Override
	protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
		super.onDiagnosticsServiceConnected(name, service);
		mFACM = mDiagnosticsService.getFACMManager();
		mFACM.addOnFACMCommandListener(getDiagCode(), mFACMListener);
	}

	/**
	 * Retry clears istried, so the sensor loop may auto-start again. It starts immediately only
	 * when the last sample was stable.
	 */
	private void doReadforVibCal() {
		button_AT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				button_AT.setVisibility(View.INVISIBLE);
				istried = false;
				if(isStable) startTest(); else Log.i(TAG, "button_AT Not Stable!!");
			}
		});
		mStatus = TEST_STEP.IDLE;
	}

	private final GdFACMManager.OnFACMListener mFACMListener = new GdFACMManager.OnFACMListener() {

		@Override
		public void onFACMCommandResult(String response, int resultCode) {
			Log.i(TAG, "[onFACMCommandResult] response : " + response);
			String freq = "None";
			// For example, "X:1,170\r\nOK" gives tokens[1] = "1,170\r\nOK", whose first line is
			// "1,170\r". A response without ':' is used whole.
			String[] tokens = response.split(":");
			String respWord = response;
			if (tokens.length > 1) {
				tokens = tokens[1].split("\n");
				respWord = tokens[0];
			}

			Log.i(TAG, "[respWord] :" + respWord);

			// Any response without "NG" is treated as success.
			if ( !respWord.contains("NG") ) {
				Log.i(TAG, "OK resp");
				// The status check keeps a repeated OK from sending another reload while the abort
				// reload is pending.
				if(cnt > 5 && mStatus != TEST_STEP.SENT_RELOAD_FAIL) { mStatus = TEST_STEP.SENT_RELOAD_FAIL; Log.i(TAG, "unfolding detected.. cnt: " + cnt); reLoadData(getString(R.string.hallic_tryagain)); return; }
				// Success chain: LOAD, then either both vendor checks or straight to CAL, then
				// RELOAD, then PASS.
				if ( mStatus == TEST_STEP.SENT_LOAD_CMD ) {
					if(isNoNeedCheckVendorModel()) { Log.i(TAG, "SENT_CAL_CMD  AT+VIBRTEST=1,0"); tv_result.setText("Calibrating..."); mStatus = TEST_STEP.SENT_CAL_CMD; mFACM.sendCommand(getDiagCode(), "AT+VIBRTEST=1,0\r\n"); }
					else { Log.i(TAG, "SENT_VENDOR_CMD_1  AT+VIBRTEST=1,2"); tv_result.setText("Check vendor(1/2)..."); mStatus = TEST_STEP.SENT_VENDOR_CMD_1; mFACM.sendCommand(getDiagCode(), "AT+VIBRTEST=1,2\r\n"); }
				} else if ( mStatus == TEST_STEP.SENT_VENDOR_CMD_1 ) {
					Log.i(TAG, "SENT_VENDOR_CMD_2  AT+VIBRTEST=1,3"); tv_result.setText("Check vendor(2/2)..."); mStatus = TEST_STEP.SENT_VENDOR_CMD_2; mFACM.sendCommand(getDiagCode(), "AT+VIBRTEST=1,3\r\n");
                } else if ( mStatus == TEST_STEP.SENT_VENDOR_CMD_2 ) {
					Log.i(TAG, "SENT_VENDOR_CMD  AT+VIBRTEST=1,0"); tv_result.setText("Calibrating..."); mStatus = TEST_STEP.SENT_CAL_CMD; mFACM.sendCommand(getDiagCode(), "AT+VIBRTEST=1,0\r\n");
				} else if ( mStatus == TEST_STEP.SENT_CAL_CMD ) {
					Log.i(TAG, "SENT_RELOAD_CMD  AT+VIBRTEST=0,11");
					try {
						// Strips "1," and carriage returns, so "1,170\r" becomes "170", which is
						// kept for the PASS message.
						freq = respWord.replace("1,", "").replace("\r", "");
					} catch (Exception e) { e.printStackTrace(); freq = respWord; } catch (Error e) { e.printStackTrace(); freq = respWord; }
					Log.i(TAG, "mFreq :" + freq);
					mFreq = freq;
					tv_result.setText("Reload data..."); mStatus = TEST_STEP.SENT_RELOAD_CMD; mFACM.sendCommand(getDiagCode(), "AT+VIBRTEST=0,11\r\n");
				} else if ( mStatus == TEST_STEP.SENT_RELOAD_CMD ) {
					Log.i(TAG, "finish SENT_RELOAD_CMD");
					tv_result.setText("Reload data OK");
					setGdResult(Defines.ResultType.PASS, "PASS : " + mFreq);
					Log.i(TAG, "[total count] pass"); finish();
				} else if ( mStatus == TEST_STEP.SENT_RELOAD_FAIL ) {
					// The reload after an abort has finished; show the stored message and offer
					// Retry from IDLE.
					Log.i(TAG, "OK reload by FAIL"); tv_result.setText(mFailMsg); isInFACMTest = false; button_AT.setEnabled(true); mStatus = TEST_STEP.IDLE; button_AT.setVisibility(View.VISIBLE);
				}
				else Log.i(TAG, "mFACMHandler [OK]: No case!!");
			} else {
				// An NG in any step sends a reload with the fail message. An NG on that reload
				// still ends with Retry shown.
				Log.i(TAG, "NG resp mStatus :" + mStatus);
				if ( mStatus == TEST_STEP.SENT_RELOAD_FAIL ) {
					Log.i(TAG, "NG !! RELOAD by FAIL"); tv_result.setText(mFailMsg); isInFACMTest = false; button_AT.setEnabled(true); mStatus = TEST_STEP.IDLE; button_AT.setVisibility(View.VISIBLE);
				} else {
					if ( mStatus == TEST_STEP.SENT_LOAD_CMD ) Log.i(TAG, "FAIL LOAD_CMD");
					else if ( mStatus == TEST_STEP.SENT_CAL_CMD ) Log.i(TAG, "FAIL CAL_CMD");
					else if ( mStatus == TEST_STEP.SENT_VENDOR_CMD_1 ) Log.i(TAG, "FAIL VENDOR_CMD 1");
					else if ( mStatus == TEST_STEP.SENT_VENDOR_CMD_2 ) Log.i(TAG, "FAIL VENDOR_CMD 2");
					else Log.i(TAG, "mFACMHandler [NG]: No case!!");
					mStatus = TEST_STEP.SENT_RELOAD_FAIL; reLoadData(getString(R.string.digital_hallic_cal_fail));
				}
			}

		}

		// Called once the FACM service is up; the load command opens the chain.
		@Override
		public void onFACMReady() {
			Log.i(TAG, "SENT_CAL_CMD  AT+VIBRTEST=0,10");
			mStatus = TEST_STEP.SENT_LOAD_CMD; tv_result.setText("Loading data... ");
			mFACM.sendCommand(getDiagCode(), "AT+VIBRTEST=0,10\r\n");
		}

		// isInFACMTest is cleared on every failure, retries included, so unfold counting pauses.
		// Mode 1 only restarts the service, mode 0 also enables it, and any other mode does
		// nothing more.
		@Override
		public void onFACMFailure(int failMode) {

			isInFACMTest = false;
			if(failMode == 1) {
				Log.i(TAG, "FAIL_TO_CONNECT_SOCKET - FAIL cnt : " + mTryCnt);
				if(mTryCnt < 10) {
					mTryCnt++;
					if(mFACM != null) mFACM.startFACMService(getDiagCode());
				}
				else { mTryCnt = 0; button_AT.setEnabled(true); mStatus = TEST_STEP.SENT_RELOAD_FAIL; button_AT.setVisibility(View.VISIBLE); tv_result.setText("Result : FACM socket has not connected yet..."); }
			} else if(failMode == 0) {
				Log.i(TAG, "FACM module has not loaded!! cnt : "+mTryCnt);
				if(mTryCnt < 10) { mTryCnt++; mFACM.enableFACMService(); mFACM.startFACMService(getDiagCode()); }
				else {
					mTryCnt = 0; button_AT.setEnabled(true); mStatus = TEST_STEP.SENT_RELOAD_FAIL; button_AT.setVisibility(View.VISIBLE);
					tv_result.setText("Result : Time Out!!\nFACM module has not loaded. try later...");
				}
			}
		}
	};

	/**
	 * True skips the two vendor commands. It depends on doOld, which isSupportVibCal sets earlier
	 * in onCreate.
	 */
	private boolean isNoNeedCheckVendorModel() {
		if(android.os.Build.MODEL.contains("F936") ||
				android.os.Build.MODEL.contains("SCG16") ||
				android.os.Build.MODEL.contains("SC-55C") ||
				android.os.Build.MODEL.contains("W9023") ||
				android.os.Build.MODEL.contains("S928") ||
				android.os.Build.MODEL.contains("SC-52E") ||
				android.os.Build.MODEL.contains("SCG26") ||
				android.os.Build.MODEL.contains("S921B") ||
				android.os.Build.MODEL.contains("S921N") ||

				android.os.Build.MODEL.contains("S926B") ||
				android.os.Build.MODEL.contains("S926N") ||

				isNS_LE() ||
				doOld ) {
			Log.i(TAG, "isNoNeedCheckVendorModel true!");
			return true;
		}
		return false;
	}

	/**
	 * True only when LE_SUPPORT exists and reads exactly "0".
	 */
	private boolean isNS_LE(){
		if(new File(LE_SUPPORT).exists()){
			String mInfo = localReadOneLine(LE_SUPPORT);
			Log.i(TAG, "LE_SUPPORT: "+mInfo);
			if("0".equals(mInfo)){
				return true;
			}
		} else Log.i(TAG, "LE_SUPPORT not exist!!");
		return false;
	}

	/**
	 * Callers set mStatus to SENT_RELOAD_FAIL first, so the reload response reaches the branch
	 * that shows msg.
	 */
	private void reLoadData(String msg) { Log.i(TAG, "SENT_RELOAD_DATA  AT+VIBRTEST=0,11"); mFailMsg = msg; mFACM.sendCommand(getDiagCode(), "AT+VIBRTEST=0,11\r\n"); }

	/**
	 * On foldables it starts only when semDisplayDeviceType is 5 and no sequence is running, and
	 * it shows a toast when the type differs. Elsewhere it starts unconditionally.
	 */
	private void startTest() {
		if(Common.isFolderableModels()) {
			Log.i(TAG, "onClick, isInFACMTest: "+isInFACMTest);
			if(SemCompat.semDisplayDeviceType(getResources().getConfiguration()) == 5 && !isInFACMTest) {
				Log.i(TAG, "onClick, start: ");
				isInFACMTest = true;
				tv_result.setText(getString(R.string.vibratorcal_auto_ready_fold));
				// The if covers only startFACMService; cnt = 0 always runs.
				if(mFACM != null) mFACM.startFACMService(getDiagCode()); cnt = 0;
				GdGlobal.mShowRebootPopup = true;
				istried = true;
			} else if(SemCompat.semDisplayDeviceType(getResources().getConfiguration()) != 5) {
				Toast.makeText(this, R.string.IDS_FOLD_DEVICE, Toast.LENGTH_SHORT).show();
			}
		} else {
			Log.i(TAG, "onClick, isInFACMTest: "+isInFACMTest);
			isInFACMTest = true;
			tv_result.setText(getString(R.string.vibratorcal_auto_ready));
			if(mFACM != null) mFACM.startFACMService(getDiagCode()); cnt = 0;
			GdGlobal.mShowRebootPopup = true;
			istried = true;
		}
	}

	/**
	 * With threshold 1, |x| < 1, |y| < 1 and |z| > 9 are all required. For example (0.2, -0.3,
	 * 9.8) passes, but (1.5, 0, 9.6) fails on x.
	 */
	private boolean isStable(float threshold, float angleX, float angleY, float angleZ){
		if (Math.abs(angleX) < threshold && Math.abs(angleY) < threshold && (10.f-threshold) < Math.abs(angleZ) ) {
			if(!isStable) Log.i(TAG, "isStable true");
			return true;
		} else {
			if(isStable) Log.i(TAG, "isStable false");
			return false;
		}
	}

	/**
	 * Angle in degrees between each axis and the measured gravity vector. For example (0, 0, 9.8)
	 * gives {90, 90, 0}. It returns null unless exactly three values are given.
	 */
	private long[] getAngle(float [] values) {
		if (values != null && values.length == 3) {
			float x = values[0];
			float y = values[1];
			float z = values[2];
			double normOfG = Math.sqrt(x * x + y * y + z * z);
			return new long []{
					Math.round(Math.acos(x / normOfG) * 180 / 3.141592),
					Math.round(Math.acos(y / normOfG) * 180 / 3.141592),
					Math.round(Math.acos(z / normOfG) * 180 / 3.141592)
			};
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mFACM != null) mFACM.stopFACMService(getDiagCode());
		if ( mIsRegistered ) { if ( mSensorManager != null ) { mSensorManager.unregisterListener(mAccListener); } }
	}

	/**
	 * Returns true when the unit is unsupported; calling it can also set doOld.
	 */
	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle) {
		return !isSupportVibCal();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (handleOnResume()) return;
		Log.i(TAG, "[onResume]");
	}

	/**
	 * Every path finishes the activity, including ids handled by the superclass.
	 */
	@Override
	public void mOnClick(View v) {
		switch(v.getId()) {
			case R.id.btn_pass:
				setGdResult(Defines.ResultType.PASS, "Manual PASS");
				Log.i(TAG, "[total count] pass");
				break;
			case R.id.btn_fail:
				setGdResult(Defines.ResultType.FAIL, "Manual FAIL");
				Log.i(TAG, "[total count] fail");
				break;
			case R.id.btn_skip:
				setGdResult(Defines.ResultType.USKIP, "Manual USKIP");
				Log.i(TAG, "[total count] Skip");
				break;
			default:
				super.mOnClick(v);
				break;
		}
		finish();
	}

	/**
	 * Sends the message notification, then records the result with a fixed "dummy" value.
	 */
	private void setGdResult(Defines.ResultType result, String str) {
		sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("MSG", str));

		GdResultTxt resultTxt = new GdResultTxt("DA", "VibratorMotorCal", Utils.getResultString(result));

		resultTxt.addValue("dummy", "0");

		setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultTxt));
	}

	@Override
	public void handleGdException(GDBundle gdBundle) { setGdResult(Defines.ResultType.NA, "HandleException NA"); }

	/**
	 * Ignores gdBundle and k and records the result with "NONE".
	 */
	@Override
	protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int k) {
		setGdResult(result, "NONE");
	}

	SensorEventListener mAccListener = new SensorEventListener() {
		private long lastUpdate=0;

		@Override
		public void onSensorChanged(SensorEvent event) {
			int sensorType = event.sensor.getType();

			switch(sensorType) {
				case Sensor.TYPE_ACCELEROMETER:
					long curTime = System.currentTimeMillis();
					// Stability is sampled at most every 500 ms. Auto-start happens on the fourth
					// consecutive stable sample, and only if not already tried.
					if ((curTime - lastUpdate) > 500) {
						lastUpdate = curTime;

						if ( isStable(1.f, event.values[0],event.values[1],event.values[2]) ) {
							mStableCnt++;
							if(mStableCnt > 3 && !istried) { isStable = true; startTest(); }
						} else {
							if(!istried) {
								if(Common.isFolderableModels()) { tv_result.setText(getString(R.string.vibratorcal_auto_ready_fold)); }
								else { tv_result.setText(getString(R.string.vibratorcal_auto_ready)); }
							}
							isStable = false;
							mStableCnt = 0;
						}
					}

					// Every main event, throttled or not, feeds the averager. A new average
					// appears only after each tenth stored sample.
					mMainAverageCounter.putAccs(getAngle(event.values.clone()));
					long[] ret = mMainAverageCounter.getAverage();
					// Returning here skips the unfold check for this event.
					if (ret == null) return;
					mMainAccAngle = ret;
					break;

				case SEM_ACCELEROMETER_SUB:
					mSubAverageCounter.putAccs(getAngle(event.values.clone()));
					ret = mSubAverageCounter.getAverage();
					if (ret == null) return;
					mSubAccAngle = ret;
					break;
			}

			if(mMainAccAngle != null && mSubAccAngle != null && Common.isFolderableModels()) {
				// Counts an event when both the x-angle sum and the z-angle sum of the main and
				// sub averages differ from 180 by more than 10. For example, x angles of 90 and 75
				// sum to 165, which is 15 away. The y sum is only logged.
				if (isInFACMTest && (Math.abs(180 - (mMainAccAngle[0] + mSubAccAngle[0])) > 10) && (Math.abs(180 - (mMainAccAngle[2] + mSubAccAngle[2])) > 10)) {
					Log.i(TAG, "[jdoe] unfolding Check  x: " + (mMainAccAngle[0] + mSubAccAngle[0]) + " y:" + (mMainAccAngle[1] + mSubAccAngle[1]) + " z:" + (mMainAccAngle[2] + mSubAccAngle[2]));
					cnt++;
					Log.i(TAG, "[jdoe] Detect Unfolding status!! : " + cnt);
				}
			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int i) { }
	};

	/**
	 * Ring buffer of 10 angle triples. getAverage answers only when the write index is 0, which
	 * happens after every tenth put, and also before any put or when a null input was ignored at
	 * that point.
	 */
	private class AccAverage {
		private static final int COUNT = 10;
		private long[] mAccXs = new long[COUNT];
		private long[] mAccYs = new long[COUNT];
		private long[] mAccZs = new long[COUNT];
		private int mIndex = 0;
		public AccAverage() {}

		public void putAccs(long[] accs) {
			if (accs == null || accs.length < 3) return;
			long accX = accs[0];
			long accY = accs[1];
			long accZ = accs[2];

			mAccXs[mIndex] = accX;
			mAccYs[mIndex] = accY;
			mAccZs[mIndex] = accZ;
			mIndex = mIndex + 1;
			if (mIndex >= COUNT) mIndex = 0;
		}

		public long[] getAverage() {
			if (mIndex != 0) return null;
			long aveX = getAverage(mAccXs);
			long aveY = getAverage(mAccYs);
			long aveZ = getAverage(mAccZs);
			return new long[] {aveX, aveY, aveZ};
		}

		private long getAverage(long[] src) {
			long sum = 0;
			for (int i = 0; i < COUNT; i++)
				sum += src[i];
			// Integer division truncates, so a sum of 905 gives 90.
			return sum / COUNT;
		}
	}
}
