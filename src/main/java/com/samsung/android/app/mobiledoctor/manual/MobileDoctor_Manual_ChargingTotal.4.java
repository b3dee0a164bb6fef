package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Manual charging diagnostic (BW3). It measures charger currents through the UI and, on a
 * background thread, reports battery history: AICL, swelling, AFC/DCD timeout, CC short and
 * charging while wet.
 */
@DiagnosticsUnitAnno(DiagCode = "BW3", DiagOrder = 30151, DiagType = DiagType.MANUAL,Repair = false)
public class MobileDoctor_Manual_ChargingTotal extends MobileDoctorBaseActivity {
	private static Context mContext = null;
	private static String TAG = "MobileDoctor_Manual_ChargingTotal";
	public static Activity activityChager;
	private static ImageView imgCurrAcce;
	public static Animation anim;
	static Button btn_start;
	static RadioGroup rd_wps_mode;
	static RadioButton rd_btn_wps_mode_phone;
	static RadioButton rd_btn_wps_mode_gear;
	static ToggleButton tg_wps_en;
	private static String mTotalResult;
	private AudioManager mAudioManager;
	PowerManager.WakeLock mWakeLock_On;
	PowerManager.WakeLock mWakeLock_partial;
	static TextView txt_nor;
	static TextView txt_afc;
	static TextView txt_wire;
	static TextView txt_direct;

	String mWaterResult = "";
	String wetCount = "";
	String wetTime = "";
	String chargingCount = "";
	String chargingTime = "";

	String strWLVTM_TOTAL = "";
	int WLVTM = 0 ;
	String mAICLCountResult = "";
	String strAICLCount = "";
	StringBuilder strAICL_List = new StringBuilder();
	String mSwellingChargingResult = "";
	String strSwellingCharingCount = "";
	String strSwellingTotalCount = "";
	StringBuilder strSwelling_List = new StringBuilder();

	String mAFCErrorResult = "";
	String strAFCERRORCNT = "";
	String strDCDTMOCNT = "";
	StringBuilder strAFC_List = new StringBuilder();

	String mCCShortResult = "";
	StringBuilder strSHORT_List = new StringBuilder();

	private boolean CHECK_BOTH_SIDE = false;
	private int mMusicCurrentVolume = 0;

	public boolean bSentResult = false;

	public int mCurrentAvg_normal = -1;
	public int mCurrentAvg_afc = -1;
	public int mCurrentAvg_wireless = -1;
	public int mCurrentAvg_wps = -1;
	public int mCurrentAvg_direct = -1;
	PowerManager mPowerManager = null;

	boolean total_result = false;

	boolean mIsRegistered = false;

	private boolean USE_JIG = false;
	private boolean isReadyToSendCMD = false;

	int wps_mode = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class has already handled this launch, no listener, thread, receiver or
		// layout is set up.
		if(handleOnCreate())
		{
		  	return;
		}

		setHostNotificationListener(mHostNotificationListener);
		sendDiagMessage(new GDNotiBundle("BATTERY_STATS_PARSING_START"));

        //Exception
		if(isExceptedTest(getDiagCode())) {
			// An excepted test ends here as NA, before the history thread or any UI starts. All
			// current averages are still -1 at this point.
			setGdResult(Defines.ResultType.NA,mCurrentAvg_normal,mCurrentAvg_afc,mCurrentAvg_direct,mCurrentAvg_wireless,mCurrentAvg_wps);
			finish();
			return;
		}

		// Database reads and the wet log parse run off the UI thread. Every outcome is delivered
		// in the single RESULT message at the end.
		new Thread(new Runnable() {

			@Override
			public void run() {

				String result;

				result = MainReportDatabaseManager.getDataValue("BATD+AICL_IS");
				strAICLCount = MainReportDatabaseManager.getDataValue("BATD+AICL_COUNT");
				strAICL_List = MainReportDatabaseManager.getAICLCountList();

				String result_swelled = MainReportDatabaseManager.getDataValue("BATD+SWELLING_CHARGING_IS");
				strSwellingCharingCount= MainReportDatabaseManager.getDataValue("BATD+SWELLING_CHARGING_COUNT");
				strSwellingTotalCount = MainReportDatabaseManager.getDataValue("BATT+HIGH_SWELLING_CNT");
				strSwelling_List = MainReportDatabaseManager.getSwellingCountList();

				String strAfcError= MainReportDatabaseManager.getDataValue("UUSB+AFCERROR");
				String strDcdTmo= MainReportDatabaseManager.getDataValue("UUSB+DCDTMO");
				strAFCERRORCNT = MainReportDatabaseManager.getDataValue("UUSB+AFCERROR_CNT");
				strDCDTMOCNT =  MainReportDatabaseManager.getDataValue("UUSB+DCDTMO_CNT");
				strAFC_List = MainReportDatabaseManager.getAFCCountList();

				String strCCShortResult = MainReportDatabaseManager.getDataValue("UUSB+CC_SHORT");
				strSHORT_List = MainReportDatabaseManager.getCCSHORTCountList();

				// The test is reversed: the check passes when the stored value is "not exist yet"
				// or a substring of it. Otherwise the result is "check" only on DQA models whose
				// value is not "not support", and "na" everywhere else.
				if ("not exist yet".contains(result)) {
					mAICLCountResult = "pass";
				} else {
					if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(result))
						mAICLCountResult = "check";
					else
						mAICLCountResult = "na";
				}
				if ("not exist yet".contains(result_swelled)) {
					mSwellingChargingResult = "pass";
				} else {
					if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(result_swelled))
						mSwellingChargingResult = "check";
					else
						mSwellingChargingResult = "na";

				}
				// Both the AFC error and the DCD timeout entries must be absent to pass. Both must
				// be supported for "check".
				if ("not exist yet".contains(strAfcError) && "not exist yet".contains(strDcdTmo)) {
					mAFCErrorResult = "pass";
				} else {
					if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(strAfcError) && !"not support".contains(strDcdTmo))
						mAFCErrorResult = "check";
					else
						mAFCErrorResult = "na";
				}
				if ("not exist yet".contains(strCCShortResult)) {
					mCCShortResult = "pass";
				} else {
					if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(strCCShortResult))
						mCCShortResult = "check";
					else
						mCCShortResult = "na";				
				}		
				String testList = "";
				int wetCnt = 0;
				int chargeCnt = 0;
				int wetTotalTime = 0;
				int chargeTotalTime = 0;
			
				mWaterResult = "pass"; // default

				File wet_log_file = new File("/data/log/wet_detect.log");

				if (wet_log_file.exists()) {

					Log.i(TAG, "wet_log_file.exists() ");

					String validDate = "";
					Calendar cal = Calendar.getInstance();
					// Cutoff is one year ago as yyyyMMdd. Numeric order of that form matches date
					// order, which lets the integer comparison below work.
					cal.add(Calendar.YEAR, -1);
					int year = cal.get(Calendar.YEAR);
					int month = cal.get(Calendar.MONTH) + 1;  // month 0~11
					int day = cal.get(Calendar.DAY_OF_MONTH);
					String m_Data = String.format(Locale.US, "%04d%02d%02d", year, month, day);
					
					Log.i(TAG, "m_Data: " + m_Data);
	
					DataInputStream  inStream = null;
					BufferedReader  reader = null;
					FileInputStream   fstream = null;

					boolean isWater = false;
					int SToday = 0;
					int today = 0;

					try {
						testList = "";
						wetCnt = 0;
						chargeCnt = 0;
						wetTotalTime = 0;
						chargeTotalTime = 0;
						int chargeTime = 0;
	
						String wet_line;
						fstream = new FileInputStream("/data/log/wet_detect.log");
						//Get the object of DataInputStream
						inStream = new DataInputStream(fstream);
						reader = new BufferedReader(new InputStreamReader(inStream));

						// 5st (get line for Date by reader)
	
						 while ((wet_line = reader.readLine()) != null) {
							if (wet_line != null && !"".equals(wet_line.trim())) {
								StringTokenizer str = new StringTokenizer(wet_line, " ");
								if (str.hasMoreTokens()) {
									// The first token is the timestamp. With '/' and ':' removed
									// it is read as yyyyMMddHHmm, and at least 12 digits are
									// needed.
									String strDate = str.nextToken();
									strDate = strDate.replace("/", "");
									strDate = strDate.replace(":", "");
									strDate = strDate.trim();
	
									validDate = strDate.substring(0, 8);
									Log.i(TAG, "validDate: " + validDate);
	
									// Minutes counted from the start of the month: day*1440 +
									// hour*60 + minute. For example, day 05 at 13:20 gives 5*1440
									// + 13*60 + 20 = 8000.
									today = Integer.parseInt(strDate.substring(6, 8)) * 1440
										+ Integer.parseInt(strDate.substring(8, 10)) * 60 + Integer.parseInt(strDate.substring(10, 12));
	
									Log.i(TAG, "LogDate: " + strDate);
	
									// The second token is the event type: WD, CD, CR or DD.
									String LogType = str.nextToken();
									Log.i(TAG, "LogType: " + LogType);
	
									// 7st (check 1 year)
									if ((Integer.valueOf(validDate)) >= (Integer.valueOf(m_Data))) {
										// 8st Interest sign event
	
										if (LogType.matches("WD") ) {   // Water Detection
											// A wet episode starts at the first WD. Repeated WDs
											// are ignored until DD ends the episode, so wetCnt
											// counts episodes, not WD lines.
											if (!isWater) {
												wetCnt++;
												SToday = today;
	
												isWater = true;
											}  // first WD & wetcount++
										}
										// Chargers connected while dry are ignored. Each wet
										// connection appends its timestamp to testList.
										if (LogType.matches("CD") ) {   // Charger Connection Detection
											if (isWater) {
												chargeCnt++;	
												testList += strDate;
												chargeTime = today;
											}
										}
	
										if (LogType.matches("CR") ) {   // Charger Remove Detection
											if (isWater) {
												// Minutes between connect and remove. For example,
												// CD at 8000 and CR at 8012 gives 12.
												int chargeDight = today - chargeTime;
	
												// Any single wet charging session longer than 10
												// minutes marks failure. Only the non-Korea verdict
												// below keeps this flag.
												if (chargeDight > 10) {
													mWaterResult = "fail";
												}
												
												chargeTotalTime += chargeDight;
												// testList entries look like
												// "<timestamp>|<minutes>&&".
												testList += "|" + Integer.toString(chargeDight) + "&&";
											}
										}	
	
										// Dry detection closes the episode and adds its length to
										// wetTotalTime.
										if (LogType.matches("DD") ) {    // Dry Detection
											if (isWater) {
												int chargeDight = today - SToday;
												wetTotalTime += chargeDight;

												isWater = false;
											}
										}	
									}
								}
							}
						}

					} catch (IOException ioe) {
						// The verdict below always overwrites this with pass or fail.
						mWaterResult = "na";

						Log.e(TAG, "wet_log_file OPEN FAIL() ", ioe);

					} finally {
						try {
							if (reader != null)
								reader.close();
							if (inStream != null)
								inStream.close();
							if (fstream != null)
								fstream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}  else {
					Log.i(TAG, "wet_log_file not exist ");
					mWaterResult = "pass";
					testList = "";
					wetCnt = 0;
					chargeCnt = 0;
					wetTotalTime = 0;
					chargeTotalTime = 0;
				}
			 	
				
				 try {
					strWLVTM_TOTAL = MainReportDatabaseManager.getDataValue("UUSB+CC_WLVTM_TOTAL");
					// A value that does not parse, such as a status text, leaves WLVTM at 0.
					// Integer division truncates, so 150 becomes 2.
					WLVTM = Integer.parseInt(strWLVTM_TOTAL);
					WLVTM = WLVTM / 60;
					Log.i(TAG, "LPM Charging WLVTM : " + WLVTM);
				 } catch (Exception ex) {
										 WLVTM = 0;
					ex.printStackTrace();
				 } 				
			 	
				//----- WATER Logic
				wetCount = Integer.toString(wetCnt);
				wetTime = Integer.toString(wetTotalTime);
				chargingCount = Integer.toString(chargeCnt);
				chargingTime = Integer.toString(chargeTotalTime);

				// Sent as "null" so the TEST_LIST field always carries a value.
				if ("".equals(testList))
					testList = "null";

				boolean isTargetKorea  = GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true");
				Log.i(TAG, "isTargetKorea : " + isTargetKorea);

				// only Korean
				if (isTargetKorea) {
					// Korea: wet charging minutes plus WLVTM above 5 fails, for example 3 + 3 = 6.
					// The per-session 10-minute flag is ignored here.
					if ((chargeTotalTime + WLVTM) > 5) {
						mWaterResult = "fail";
					}
					else
						mWaterResult = "pass";
				} else {
					// Elsewhere the limit is 60 minutes in total, or any single session over 10
					// minutes.
					if (((chargeTotalTime + WLVTM) > 60) || mWaterResult == "fail") {
						mWaterResult = "fail";
					} else {
						mWaterResult = "pass";
					}
				}

					// One bundle carries every history result. The keys are what the receiver of
					// RESULT reads.
					sendDiagMessage(new GDNotiBundle("RESULT")
							.putString("AICL", strAICLCount)
							.putString("AICL_RESULT", mAICLCountResult)
							.putString("AICL_LIST", strAICL_List.toString())
							.putString("SWELLING", strSwellingCharingCount)
							.putString("SWELLING_TOTAL", strSwellingTotalCount)
							.putString("SWELLING_RESULT", mSwellingChargingResult)
							.putString("SWELLING_LIST", strSwelling_List.toString())
							.putString("AFC_RESULT", mAFCErrorResult)
							.putString("CCSHORT_RESULT", mCCShortResult)
							.putString("CHARGING_CNT", chargingCount)
							.putString("CHARGING_TIME", chargingTime)
							.putString("WET_COUNT", wetCount)
							.putString("WLVTM", Integer.toString(WLVTM))
							.putString("TEST_LIST", testList)
							.putString("WET_RESULT", mWaterResult)
							.putString("AFC_LIST", strAFC_List.toString())
							.putString("CCSHORT_LIST", strSHORT_List.toString())
					);

			}
		}).start();
		
		// To use charger jig, prefer should set "ON"
		if(GdPreferences.get(getApplicationContext(), "ENABLE_USING_CHARGER_JIG", "OFF").contentEquals("ON")) {
			// Jig mode also switches to the both-side layout and allows sending commands.
			Log.i(TAG, "ENABLE_USING_CHARGER_JIG : ON, Set USE_JIG true");
			USE_JIG = true;
			CHECK_BOTH_SIDE = true;
			isReadyToSendCMD = true;
		}

		if (CHECK_BOTH_SIDE)
			setContentView(R.layout.accessory_charger_repair_3);
		else
            setContentView(R.layout.accessory_charger_repair);

		Log.i(TAG, "onCreate()");

		btn_start = (Button) findViewById(R.id.btn_start);	
		// The start button and the WPS mode group stay hidden here.
		btn_start.setVisibility(View.GONE);
		
		imgCurrAcce = (ImageView) findViewById(R.id.imCharger);

		rd_wps_mode = (RadioGroup) findViewById(R.id.wps_mode);
		rd_btn_wps_mode_phone = (RadioButton) findViewById(R.id.wps_mode_phone);
		rd_btn_wps_mode_gear = (RadioButton) findViewById(R.id.wps_mode_gear);
		tg_wps_en = (ToggleButton) findViewById(R.id.tg_wps_en);

		rd_wps_mode.setVisibility(View.GONE);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);		

		// smaller text on narrow screens
		if (width <= 480) {
			txt_nor = (TextView) findViewById(R.id.type_nor);
			txt_afc = (TextView) findViewById(R.id.type_afc);
			txt_wire = (TextView) findViewById(R.id.type_direct);
			txt_direct = (TextView) findViewById(R.id.type_wire);

			txt_nor.setTextSize(10);
			txt_afc.setTextSize(10);
			txt_wire.setTextSize(10);
			txt_direct.setTextSize(10);

			tg_wps_en.setTextSize(10);
		}

		rd_wps_mode.setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// wps_mode is 1 for phone and 2 for gear. It stays -1 until a choice is
						// made.
						switch (checkedId) {
							case R.id.wps_mode_phone:
								wps_mode = 1;
								break;
							case R.id.wps_mode_gear:
								wps_mode = 2;
								break;
							default:
								break;
						}
					}
				}
		);
		
		activityChager = this;

		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.samsung.server.BatteryService.action.WIRELESS_POWER_SHARING_TX_EVENT");
			// Above API 29, battery updates come from the SEC battery event instead of
			// ACTION_BATTERY_CHANGED.
			if (Build.VERSION.SDK_INT > 29) {
				intentFilter.addAction("com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT");

			} else {
				intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			}

			// The flag keeps the receiver from being registered twice.
			if (!mIsRegistered) {
				mIsRegistered = true;
				if (Build.VERSION.SDK_INT >= 26) {
					registerReceiver(mBroadcastReceiverCurrent, intentFilter, Context.RECEIVER_EXPORTED);
					} else {
					registerReceiver(mBroadcastReceiverCurrent, intentFilter);
				}
			}
		}

		mContext = getApplicationContext();
		mPowerManager = (PowerManager) mContext.getSystemService(POWER_SERVICE);

		// Both wake locks are only created here, not acquired.
		mWakeLock_On = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "wakeLock");
		mWakeLock_partial = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLock");		
		
		anim = AnimationUtils.loadAnimation(MobileDoctor_Manual_ChargingTotal.this, R.anim.blink_anim);	
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The previous music volume is kept in mMusicCurrentVolume before the stream is raised to
		// its maximum.
		mMusicCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);		

		if (isExceptedTest(getDiagCode()) || isExceptedModel()) {
			bSentResult = true;
			total_result = true;
			// Six "na" fields, then the averages in the order normal, afc, direct, wireless, wps.
			// With nothing measured yet this gives "na&&na&&na&&na&&na&&na&&-1&&-1&&-1&&-1&&-1".
			mTotalResult = "na&&na&&na&&na&&na&&na&&"+mCurrentAvg_normal +"&&" + mCurrentAvg_afc+ "&&"+mCurrentAvg_direct+"&&"+mCurrentAvg_wireless+"&&"+mCurrentAvg_wps;
			Log.i(TAG, "Accessory Charger test NA");
			finish();
			// bSentResult is set first, so the result counts as already sent.
			sendDiagResult("ChargerTest||" + mTotalResult);
			Toast.makeText(mContext, R.string.na, Toast.LENGTH_SHORT).show();
			setGdResult(Defines.ResultType.NA,mCurrentAvg_normal,mCurrentAvg_afc,mCurrentAvg_direct,mCurrentAvg_wireless,mCurrentAvg_wps);
			Log.i(TAG, "[total count] Na");
		} else 
			init();

	}
}
