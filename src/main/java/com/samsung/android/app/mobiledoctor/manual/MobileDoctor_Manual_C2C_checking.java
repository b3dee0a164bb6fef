/*
 * Runs a manual multi-stage check of a foldable device and reports one combined result. onResume
 * starts the first stage, which checks the sub-PBA property and the RF log and waits until the
 * accelerometer is still and flat before the gyro step. FINISH_GYRO_TEST then starts the folding
 * stage: the folding-sensor listener counts closures while timers poll temperature,
 * battery-connection, speaker-feedback and display-TE nodes every 100 ms and a background task
 * records audio. Stages are driven by mHandler messages and the shared mStatus field. Each setter
 * stores a sub-result and refreshes its icon through setIcon, which recomputes mTotalResult;
 * sendResult then posts the bundle and finishes.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.auto.MobileDoctor_Auto_Thermistor;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.GdAudioTrackPlayer;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers the activity as the manual diagnostic with code "AY8", and Repair=false, for the
 * framework that reads DiagnosticsUnitAnno.
 */
@DiagnosticsUnitAnno(DiagCode = "AY8", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_C2C_checking extends MobileDoctorBaseActivity{
	private static final String TAG = "MobileDoctor_Manual_C2C_checking";

	/**
	 * One status icon per sub-check. setIcon swaps each icon's image between pass, fail, check and
	 * inactive, and starts or stops its blink.
	 */
	private ImageView icon_power;
	private ImageView icon_gyro;
	private ImageView icon_audio;
	private ImageView icon_rf;
	private ImageView icon_therm;
	private ImageView icon_black_dsp;
	private ImageView icon_subPba;
	private ImageView icon_slug_dsp;
	/**
	 * anim1 blinks the icons of checks still in progress. anim3 blinks the red description text
	 * while the folding stage waits for closures.
	 */
	public Animation anim1;
	public Animation anim3;
	private TextView mNotiText;
	private TextView mDescText;
	private LinearLayout mBtnGrop;
	private Button mStartButton;
	private Button mStartNormalButton;
	private Button mStartNgButton;
	private Button mSendResultButton;

	/**
	 * Set only when Common.SetFactoryRunning(true) returned true, so onDestroy clears the
	 * factory-running flag only if this activity set it.
	 */
	private boolean isSetFactoryRunning = false;
	/**
	 * System property read through getprop in checkSubPbaId. Its value is matched against the
	 * model string.
	 */
	private static final String SUB_PBA_PROP = "ro.boot.subpcb";
	/**
	 * Battery-ID node polled on every thermistor tick. Any change in the value read fails the
	 * thermistor check.
	 */
	private static final String MAIN_BATT_ID_NODE = "/sys/class/power_supply/battery/batt_battery_id";

	/**
	 * mStatus holds this value only until startTestGyro runs. onResume starts the first stage only
	 * while mStatus is still IDLE.
	 */
	private final static int IDLE = 0;

	/**
	 * Guards sendResult so the bundle is sent and setGdResult runs at most once, even if both the
	 * send button and a dialog call it.
	 */
	private boolean isSent;
	/**
	 * Set when the total is PASS but the auto thermistor history reports "fail". It is sent as
	 * IS_RETURN_REQ.
	 */
	private boolean isReturnReq = false;
	private Sensor mFoldingSensor;
	private SensorManager mSensorManager;


	/**
	 * Shared stage marker. It is written by both sensor listeners and the handler, and read by
	 * checkResult_BlackDSP to decide whether sub-results may be promoted to PASS. Gyro stages use
	 * values 1 to 5 and folding stages use 6 to 11.
	 */
	private int mStatus = IDLE;
	private float mFoldingState = 2;
	/**
	 * Counts open-to-half-folded transitions. Counts of 1, 6, 10 and 20 post START_FOLDING_TEST,
	 * FINISH_AUDIO_TEST, FINISH_FOLDING_TEST_EARLY and FINISH_FOLDING_TEST. Counts above 20 are
	 * ignored.
	 */
	private int close_cnt = 0;
	/**
	 * A half-folded event counts only if an open event came since the last counted one. Repeated
	 * half-folded events therefore add nothing.
	 */
	private boolean isOpened = false;

	/**
	 * Handler message codes, also stored in mStatus. They do not overlap the gyro codes 1 to 5, so
	 * one field can hold either kind.
	 */
	private static final int FINISH_FOLDING_TEST_EARLY = 7;
	private static final int START_FOLDING_TEST = 6;
	private static final int FINISH_FOLDING_TEST = 8;
	private static final int FINISH_BLACK_DSP = 9;
	private static final int FINISH_AUDIO_TEST = 10;
	private static final int SEND_RESULT = 11;

	private FoldingStateListener mFoldingSensorEvtListener = new FoldingStateListener();

	/**
	 * Starts as FAIL. updateTotalResult overwrites it only when one of its three rules matches, so
	 * a mix of PASS and NOT_FINISHED leaves the last value in place. The pass, fail and skip
	 * buttons in mOnClick set it directly.
	 */
	private Defines.ResultType mTotalResult = Defines.ResultType.FAIL;
	/**
	 * Set when checkNShowDialog_CTCver finds the production date at or past its threshold. It is
	 * sent as CTC_09.
	 */
	private Boolean isNewCTCVer = false;
	/**
	 * Set by either button of the new-CTC dialog. This makes sendResult skip the dialog gate on
	 * its next call.
	 */
	private Boolean isConfirmCTCVerPopUp = false;

	/**
	 * Turns folding-sensor values into the closure count that drives the audio and final stages of
	 * the folding test.
	 */
	private class FoldingStateListener implements SensorEventListener {

		public FoldingStateListener() {
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// The closed state is ignored. Only the half-folded state after an open state counts
			// as one closure.
			mFoldingState = event.values[0];
			if (event.values[0] == TABLE_MODE_EVENT_CLOSE)
				return;
			if (event.values[0] == TABLE_MODE_EVENT_HALF_FOLDED) {
				if (!isOpened)
					return;
				isOpened = false;
				close_cnt++;
				Log.i(TAG, "FoldingStateListener, onSensorChanged close_cnt:" + close_cnt);
				// The first closure starts the audio recording. The 200 ms delay routes the start
				// through mHandler on its own message.
				if (close_cnt == 1) {
					mStatus = START_FOLDING_TEST;
					mHandler.sendEmptyMessageDelayed(START_FOLDING_TEST, 200);
				}else if (close_cnt == 6){
					mStatus = FINISH_AUDIO_TEST;
					mDescText.setAnimation(null);
					mHandler.sendEmptyMessageDelayed(FINISH_AUDIO_TEST, 200);
				} else if (close_cnt == 10) {
					mStatus = FINISH_FOLDING_TEST_EARLY;
					mHandler.sendEmptyMessageDelayed(FINISH_FOLDING_TEST_EARLY, 200);
				} else if (close_cnt == 20) {
					mStatus = FINISH_FOLDING_TEST;
					mHandler.sendEmptyMessageDelayed(FINISH_FOLDING_TEST, 200);
				} else if (close_cnt > 20) {
					return;
				}

				// The text views are updated through runOnUiThread. For example, at the third
				// closure the text ends with "(3/20)".
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mNotiText.setGravity(Gravity.CENTER);
						// After the recording stops (closure 6) and at closure 10, the description
						// turns black and carries the counter. At other counts the guide text
						// shows the playing message with the counter.
						if(mStatus == FINISH_AUDIO_TEST || mStatus == FINISH_FOLDING_TEST_EARLY) {
							mDescText.setTextColor(Color.BLACK);
							mDescText.setText(getString(R.string.IDS_C2C_CHECKING_DESC1) + "(" + close_cnt + "/20)");
							mNotiText.setText(getString(R.string.IDS_C2C_CHECKING_FOLDING_DESC_1));
						} else {
							mNotiText.setText(getString(R.string.IDS_SOUND_SPEAKER_1ST_MIC_TEST_PLAY_SOUND_PLAYING) + "\n"
									+ getString(R.string.IDS_C2C_CHECKING_DESC1) + "(" + close_cnt + "/20)");
						}
					}
				});

			} else if (event.values[0] == TABLE_MODE_EVENT_OPEN) {
				// Arms the next half-folded event to be counted.
				isOpened = true;
			}
		}
	}
	/**
	 * Set by MyRecordTask.stopRecord or finishPlay to its output file. MyPlayTask returns early
	 * while it is still null.
	 */
	private String mRecordedPcmFilePath;
	/**
	 * Players for the two reference clips. Each is released and recreated on every play, and
	 * released again in stopTest.
	 */
	private MediaPlayer mMediaPlayer_NG;
	private MediaPlayer  mMediaPlayer_Normal;
	/**
	 * Non-null from startTestAudio until finishPlay clears it in stopTest.
	 */
	private MyRecordTask mRecorderTask;
	/**
	 * Non-null while a playback task exists. The reference-clip buttons refuse to play while it is
	 * set, and MyPlayTask.onPostExecute clears it.
	 */
	private MyPlayTask mRecordedPlayTask;
	/**
	 * Timers for the polling jobs. Each is scheduled with no initial delay and a 100 ms period.
	 */
	Timer timer_Pwr,timer_TE;
	private Timer timer_Therm,timer_SpkOutFB;
	private TimerTask timerJob_Pwr,timerJob_Therm,timerJob_TE,timerJob_SpkOutFB;
	/**
	 * Folding-sensor values. Only HALF_FOLDED and OPEN change state; CLOSE is ignored.
	 */
	private static final float TABLE_MODE_EVENT_CLOSE 			= 0f;
	private static final float TABLE_MODE_EVENT_HALF_FOLDED	 	= 1f;
	private static final float TABLE_MODE_EVENT_OPEN 			= 2f;

	/**
	 * Sensor type passed to getDefaultSensor in startGyroTest. A null return fails the gyro check.
	 */
	private static final int SEM_ACCELEROMETER_SUB = 65687;
	/**
	 * Gyro-stage values for mStatus. NOT_READY moves to READY on a still, flat sample, READY moves
	 * to START after the wait count runs out, and FINISH_GYRO_TEST is only a message.
	 */
	private static final int GYRO_TEST_NOT_READY = 1;
	private static final int GYRO_TEST_CHECK_MAIN_UPDATES = 2;
	private static final int GYRO_TEST_READY = 3;
	private static final int GYRO_TEST_START = 4;
	private static final int FINISH_GYRO_TEST = 5;
	Sensor mMainAccSensor;
	Sensor mSubAccSensor;
	private AudioManager mAudioManager;
	/**
	 * -1 means the music volume was never changed, so onDestroy restores it only after
	 * startTestAudio has saved it.
	 */
	private int mCurrentMusicVolume = -1;
	/**
	 * True while a reference clip is considered playing. It blocks the other clip and recorded
	 * playback until the button's timed reset or stop clears it.
	 */
	private boolean mIsPlayAudio = false;

	/**
	 * Still samples left after READY before the gyro step starts. It is reset to MAX_WAIT_COUNT on
	 * every detected movement and starts at 0.
	 */
	private int mWaitCount;
	private AccAverage mMainAverageCounter;
	/**
	 * Display TE node. A read of "0" fails the sluggish-DSP check, and an empty read marks it NA.
	 */
	static final String TE_CHECK =  "/sys/class/lcd/panel/te_check";

	private boolean isPauseTE = false;

	public static final String SPK_OUT_FB_NOW = "/sys/class/audio/amp/temperature_max_1";
	public static final String SPK_OUT_FB_MAX = "/sys/class/audio/amp/temperature_keep_max_1";

	/**
	 * Minimums start at 1000 and maximums at -1000, so the first real sample replaces both. The
	 * diff stays -2000 until a sample arrives and is sent as-is if none does.
	 */
	private Integer min_SpkOutFB =1000;
	private Integer max_SpkOutFB =-1000;
	private Integer maxHistory_SpkOutFB =-1000;
	private Integer diff_SpkOutFB = max_SpkOutFB - min_SpkOutFB;

	/**
	 * Running minimum, maximum and spread of each temperature node, updated by the thermistor job.
	 * A spread of 200 or more, or a minimum of -100 or less, fails the check.
	 */
	private Integer min_usb =1000;
	private Integer max_usb =-1000;
	private Integer diff_usb = max_usb - min_usb;
	private Integer min_sub =1000;
	private Integer max_sub =-1000;
	private Integer diff_sub = max_sub - min_sub;
	private Integer min_wpc =1000;
	private Integer max_wpc =-1000;
	private Integer diff_wpc = max_wpc - min_wpc;

	/**
	 * Power sub-results. The connection job sets main and sub, CheckResetLogE sets history, and
	 * checkResult combines them into the total.
	 */
	private Defines.ResultType mResult_Pwr_total = Defines.ResultType.NOT_FINISHED;
	private Defines.ResultType mResult_pwr_main = Defines.ResultType.NOT_FINISHED;
	private Defines.ResultType mResult_pwr_sub = Defines.ResultType.NOT_FINISHED;
	private Defines.ResultType mResult_pwr_history = Defines.ResultType.NOT_FINISHED;
	/**
	 * Sluggish-DSP (TE) result, shown on icon_slug_dsp.
	 */
	private Defines.ResultType mResult_TE_MONITOR = Defines.ResultType.NOT_FINISHED;

	/**
	 * When set, a new DSP-log parsing thread returns at once instead of parsing.
	 */
	private boolean islogging = false;
	/**
	 * Marker-line counts from the DSP debug log. Nothing resets them, so each parse adds to the
	 * earlier totals.
	 */
	private int BlackDSP_deb_reg_cnt;
	private int BlackDSP_esd_irq_cnt;
	private int BlackDSP_ss_is_ub_cnt;
	private int BlackDSP_total_cnt;

	/**
	 * True when init read non-empty output from the debug node. onResume then parses the log
	 * instead of asking the user through Dialog.
	 */
	private Boolean mIsSupportDspDbgLog = false;
	private Defines.ResultType mResult_BlackDSP_total = Defines.ResultType.NOT_FINISHED;
	private Defines.ResultType mResult_BlackDSP_deb_reg = Defines.ResultType.NOT_FINISHED;
	private Defines.ResultType mResult_BlackDSP_esd_irq = Defines.ResultType.NOT_FINISHED;
	private Defines.ResultType mResult_BlackDSP_ss_is_ub = Defines.ResultType.NOT_FINISHED;
	/**
	 * Set to FAIL by the "yes" answer in Dialog. Promoted to PASS at the final stage when still
	 * not FAIL.
	 */
	private Defines.ResultType mResult_BlackDSP_popUp = Defines.ResultType.NOT_FINISHED;
	/**
	 * Both dialogs are built on first use and reused afterwards.
	 */
	private AlertDialog mDialog;
	private AlertDialog mDialogCTCVer;

	/**
	 * Distinct battery IDs seen during polling. A second distinct value fails the thermistor
	 * check.
	 */
	private List<String> mMainBattIDs = new ArrayList<String>();

	private Defines.ResultType mResult_Therm = Defines.ResultType.NOT_FINISHED;

	private static final boolean ENABLE_AUDIO_ANALYSIS = true;
	private Defines.ResultType mResult_Audio_SpkOutFB = Defines.ResultType.NOT_FINISHED;
	private Defines.ResultType mResult_Audio_Record = Defines.ResultType.NOT_FINISHED;
	private Defines.ResultType mResult_Audio_total = Defines.ResultType.NOT_FINISHED;
	/**
	 * Top three frequency and strength strings parsed by genFreqTop. They stay null when the
	 * analyzer string does not parse.
	 */
	private String freq_1, freq_2, freq_3;
	private String f_strth_1, f_strth_2, f_strth_3;
	/**
	 * One of INVALID, LOW_1ST_STR, NORMAL_PASS or NEED_SPK_CHECK, set by checkResult_AudioFreq. It
	 * stays null when that method throws.
	 */
	private String mSpkResultCode;
	private String mAudioAnalyResult;
	/**
	 * Copy of the DSP debug node under the dump folder. removeKenelLog deletes it in stopTest.
	 */
	private String mDspDebugLog_path;

	/**
	 * With the first sample counted as READY, 51 consecutive still, flat samples must follow a
	 * movement before the gyro step starts.
	 */
	private final int MAX_WAIT_COUNT = 50;
	/**
	 * Node read by runSelfTest. It is used only when isOffGyroSelf is false.
	 */
	private final String mSelfTestFilePathName = "/sys/class/sensors/sub_gyro_sensor/selftest";
	private String mSelfTestResult;
	/**
	 * While true, startGyroTest only checks that the sub accelerometer exists and does not run the
	 * self-test node.
	 */
	private boolean isOffGyroSelf = true;
	/**
	 * Set by the first accelerometer event. The GYRO_TEST_CHECK_MAIN_UPDATES message ten seconds
	 * after start reports NA if it is still false.
	 */
	private boolean isMainAccUpdated = false;
	private Boolean isProbeFail_MainGyro = false;
	private Defines.ResultType mResult_Gyro = Defines.ResultType.NOT_FINISHED;

	private Defines.ResultType mResult_SubPbaID = Defines.ResultType.NOT_FINISHED;
	/**
	 * Raw property value, trimmed. It keeps "NOT_FINISHED" until checkSubPbaId reads it.
	 */
	private String subPbaID = "NOT_FINISHED";

	private Defines.ResultType mResult_RfMipi = Defines.ResultType.NOT_FINISHED;
	private String rfMipiResult = "NOT_FINISHED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order of the checks: exclusion list first (NA), then model support (NS), and only then
		// layout inflation. On the early paths no view fields are set.
		super.onCreate(savedInstanceState);

		if (handleOnCreate()) return;
		Log.i(TAG, "onCreate");

		if (isExceptedTest(getDiagCode())) {
			doNA(); return;
		}

		if (!isSupportModel()) {
			doNS();
			return;
		}

		setContentView(R.layout.activity_c2c_checking);
		// SKIP popup style. updateTotalResult switches it to FAIL_SKIP once any sub-check fails.
		setResultPopupStyle(Defines.ResultPopupStyle.SKIP);

		icon_power = (ImageView) findViewById(R.id.icon_power);
		icon_gyro = (ImageView) findViewById(R.id.icon_gyro);
		icon_audio = (ImageView) findViewById(R.id.icon_audio);
		icon_therm = (ImageView) findViewById(R.id.icon_thermistor);
		icon_black_dsp = (ImageView) findViewById(R.id.icon_black_dsp);
		icon_subPba = (ImageView) findViewById(R.id.icon_sub_pba);
		icon_rf =(ImageView) findViewById(R.id.icon_rf_mipi);
		icon_slug_dsp = (ImageView) findViewById(R.id.icon_slug_dsp);

		anim1 = AnimationUtils.loadAnimation(this,R.anim.blink_anim_reverse1);
		anim3 = AnimationUtils.loadAnimation(this,R.anim.blink_anim_reverse3);

		mNotiText = (TextView) findViewById(R.id.operation_guide);
		mDescText = (TextView) findViewById(R.id.desc);

		mBtnGrop = (LinearLayout) findViewById(R.id.btnPlayGroup);
		mSendResultButton = (Button) findViewById(R.id.send_result_button);
		mStartButton = (Button) findViewById(R.id.play_sound_button);
		mStartNormalButton = (Button) findViewById(R.id.play_normal_button);
		mStartNgButton = (Button) findViewById(R.id.play_ng_button);
		// The play buttons and the send button stay hidden until the audio and final stages reveal
		// them.
		mBtnGrop.setVisibility(View.INVISIBLE);

		mSendResultButton.setVisibility(View.INVISIBLE);
		// The sub-PBA row appears only for isFlip3Model. The RF row appears only for isFlip4Model
		// with TARGET_KOREA set to "true", the same condition startRfMipi tests.
		if (!isFlip3Model()) {((TableRow) findViewById(R.id.table_sub_pba)).setVisibility(View.GONE);}
		if (!(isFlip4Model() && (GdPreferences.get(this, "TARGET_KOREA", "false").contentEquals("true")))){
			((TableRow) findViewById(R.id.table_rf)).setVisibility(View.GONE);
		}
		init();
	}
	/**
	 * Supported when any family check matches. onIsNotTestDisable reuses this check.
	 */
	private static boolean isSupportModel() {
		return isFlip3Model() || isFlip4Model() || isFlip5Model() || isFlip6Model();
	}

	/**
	 * Matches substrings of Build.MODEL, so any model containing "F71", such as one containing
	 * "F711N", counts as this family.
	 */
	private static boolean isFlip3Model() {
		return (Build.MODEL.contains("F71"))||(Build.MODEL.contains("SC-54B"))||(Build.MODEL.contains("SCG12"));
	}
	private static boolean isFlip4Model() {
		return (Build.MODEL.contains("F72"))||(Build.MODEL.contains("SC-54C"))||(Build.MODEL.contains("SCG17"))||(Build.MODEL.contains("W7023"));
	}
	private static boolean isFlip5Model() {
		return (Build.MODEL.contains("F73"))||(Build.MODEL.contains("SCG23"))||(Build.MODEL.contains("SC-54D"))||(Build.MODEL.contains("W7024"));
	}
	private static boolean isFlip6Model() {
		return (Build.MODEL.contains("F74"))||(Build.MODEL.contains("SCG29"))||(Build.MODEL.contains("SC-54E"))||(Build.MODEL.contains("W7025"));
	}
	/**
	 * Detects DSP debug-node support and resets the temperature and speaker min, max and diff
	 * trackers. Errors are only printed.
	 */
	private void init() {
		Log.i(TAG, "[init]");
		try {
			// Any non-empty output from reading the node counts as support.
			String check = Utils.shellCommand("cat /dev/sec_display_debug");
			if(!"".equals(check)) {
				Log.i(TAG, "mIsSupportDspDbgLog  true");
				mIsSupportDspDbgLog = true;
			}

			min_usb =1000;min_sub =1000;min_wpc =1000;
			max_usb =-1000;max_sub =-1000;max_wpc =-1000;
			diff_usb = max_usb - min_wpc;
			diff_sub = max_sub - min_sub;
			diff_wpc = max_wpc - min_wpc;

			min_SpkOutFB =1000;max_SpkOutFB =-1000;maxHistory_SpkOutFB = -1000;
			diff_SpkOutFB = max_SpkOutFB - min_SpkOutFB;

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	/**
	 * Starts the folding stage after the gyro step. It shows the instructions, sets the factory
	 * flag, and registers for the folding sensor.
	 */
	private void doReady_foldingtest() {
		try {
			mDescText.setAnimation(anim3);
			mDescText.setTextColor(Color.RED);
			mDescText.setText(getString(R.string.IDS_C2C_CHECKING_DESC));
			mNotiText.setGravity(Gravity.LEFT);
			mNotiText.setText(getString(R.string.IDS_C2C_CHECKING_FOLDING_DESC) + "\n\n" +
					getString(R.string.IDS_C2C_CHECKING_FOLDING_DESC_1));

			// Records the flag only when setting succeeds, so onDestroy undoes only what was done.
			if (Common.SetFactoryRunning(true)) {
				isSetFactoryRunning = true;
			}

			mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			// vendor sensor reporting the folding state
			mFoldingSensor = mSensorManager.getSensorList(65695).get(0);
			// If the sensor list is empty, get(0) throws. The catch then fails the gyro result and
			// posts FINISH_FOLDING_TEST so the run still ends.
			mSensorManager.registerListener(mFoldingSensorEvtListener, mFoldingSensor, SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {
			e.printStackTrace();
			setGyroResult(Defines.ResultType.FAIL);
			mHandler.sendEmptyMessageDelayed(FINISH_FOLDING_TEST, 200);
		} catch (Error e) {
			e.printStackTrace();
			setGyroResult(Defines.ResultType.FAIL);
			mHandler.sendEmptyMessageDelayed(FINISH_FOLDING_TEST, 200);				}
		// Outside the try, so the polling checks start even when sensor setup failed. With zero
		// delay they run after the current handler message, in the order thermistor, power,
		// black-DSP icon, speaker feedback, TE.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startTestThermistor();
				startTestPower();
				startTestBlackDSP();
				startTestSpkOutFB();
				startTEcheck();
			}
		}, 0);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu, app-switch and home keys are all passed to the base handler as KEYCODE_MENU.
		if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH || keyCode == KeyEvent.KEYCODE_HOME)) {
			Log.i(TAG, "onKeyDown : KEYCODE_MENU");
			keyCode = KeyEvent.KEYCODE_MENU;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true for unsupported models, using the same model check as onCreate.
	 */
	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceinfo, GDBundle param) {
		return !isSupportModel();
	}


	/**
	 * Finalizes the remaining sub-results with staggered posts: black DSP and TE at once,
	 * thermistor at 1000 ms, power at 1500 ms, and the send button at 1800 ms. Each setter
	 * refreshes the total through setIcon, so the button shows the combined result. These posts
	 * use fresh Handlers, so stopTest's removal of mHandler messages does not cancel them.
	 */
	private void checkResult()
	{
		Log.i(TAG, "[checkResult]");

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Any thermistor state other than FAIL, NOT_FINISHED included, becomes PASS.
				// setThermRersult also cancels the thermistor timer.
				if(Defines.ResultType.FAIL.equals(mResult_Therm)){
					setThermRersult(Defines.ResultType.FAIL);
				} else{
					setThermRersult(Defines.ResultType.PASS);}
			}
		}, 1000);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				//Power
				//main battery/sub battery
				Log.i(TAG, "mResult_pwr_history : " + String.valueOf(mResult_pwr_history));
				Log.i(TAG, "abnormal_NP_count : " + abnormal_NP_count);

				// Main and sub become PASS unless the connection job failed them. History becomes
				// PASS unless the reset-log parse marked it CHECK.
				if(!Defines.ResultType.FAIL.equals(mResult_pwr_main)) {
					mResult_pwr_main = Defines.ResultType.PASS; }

				if(!Defines.ResultType.FAIL.equals(mResult_pwr_sub)) {
					mResult_pwr_sub = Defines.ResultType.PASS; }

				if(!Defines.ResultType.CHECK.equals(mResult_pwr_history)) {
					mResult_pwr_history = Defines.ResultType.PASS; }

				// Either connection FAIL gives total FAIL. Otherwise a history CHECK gives CHECK,
				// else PASS. Example: main PASS, sub PASS, history CHECK gives a total of CHECK.
				if(!Defines.ResultType.FAIL.equals(mResult_pwr_main) && !Defines.ResultType.FAIL.equals(mResult_pwr_sub))
				{
					if(Defines.ResultType.CHECK.equals(mResult_pwr_history))
					{setPowerRersult(Defines.ResultType.CHECK); }
					else
					{setPowerRersult(Defines.ResultType.PASS); }
				} else
				{setPowerRersult(Defines.ResultType.FAIL); }
			}
		}, 1500);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Black DSP becomes PASS unless already FAIL. The parse thread started just before
				// by the handler may still set FAIL after this post runs.
				if(Defines.ResultType.FAIL.equals(mResult_BlackDSP_total))
				{	setBlackDSPResult(Defines.ResultType.FAIL); }
				else
				{	setBlackDSPResult(Defines.ResultType.PASS); }
			}
		}, 0);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// TE keeps FAIL or NA. Any other state, NOT_FINISHED included, becomes PASS.
				if(Defines.ResultType.FAIL.equals(mResult_TE_MONITOR))
				{	setTERersult(Defines.ResultType.FAIL); }
				else if(Defines.ResultType.NA.equals(mResult_TE_MONITOR))
				{	setTERersult(Defines.ResultType.NA); }
				else
				{	setTERersult(Defines.ResultType.PASS); }
			}
		}, 0);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mSendResultButton.setVisibility(View.VISIBLE);
				mSendResultButton.setEnabled(true);
			}
		}, 1800);

	}
	/**
	 * Reads the production year and month from the SERIAL_NO preference through Utils. Models of
	 * the isFlip4Model family and the year 9999 never show the dialog.
	 */
	private boolean checkNShowDialog_CTCver() {
		int year = Utils.GetDeviceProductionYear(GdPreferences.get(this, "SERIAL_NO", ""));
		int month = Utils.GetDeviceProductionMonth(GdPreferences.get(this, "SERIAL_NO", ""));
		Log.i(TAG, "GetDeviceProductionYear/Month = " + year + "/" + month);

		if (isFlip4Model()) {
			Log.i(TAG, "not support model(flip4)");
			return false;
		} else if (year == 9999)  {
			Log.i(TAG, "ProdInfo is invalid!!");
			return false;
		} else {
			// The cut-off is year 2022 at month 9, or month 8 for models containing "F711N".
			// Example: 2022 month 8 qualifies on an F711N model but not on others, and any later
			// year qualifies.
			int defaultMonth = 9;
			if (Build.MODEL.contains("F711N")) {defaultMonth = 8;}
			if ((2022 == year && month >= defaultMonth) || 2022 < year ) {
				Log.i(TAG, "isNewCTCVer true");
				isNewCTCVer = true;
				// Shows the dialog and returns true, so sendResult stops and waits for the user's
				// answer.
				Dialog_newCTCVer();
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Packs every sub-result and measurement into one FOLDING_CTC bundle, sends it, maps
	 * mTotalResult to setGdResult, and finishes.
	 */
	private void sendResult() {
		Log.i(TAG, "[sendResult] isSent : " + isSent);

		// The gate applies only to a FAIL total before the user has answered the dialog. Each
		// dialog button sets the confirm flag, and its "quit" button calls sendResult again.
		if(!isConfirmCTCVerPopUp && Defines.ResultType.FAIL.equals(mTotalResult) && checkNShowDialog_CTCver()) {
			return;
		}

		// Placed after the dialog gate, so an answered dialog can still reach the send below.
		if (isSent) {return;}
		isSent = true;

		// A PASS whose thermistor history in the auto test reads "fail" queues "<diagcode>_SET" in
		// GdGlobal.mReturnPopUp_reqCode and flags the bundle.
		if (Defines.ResultType.PASS.equals(mTotalResult) && "fail".equals(MobileDoctor_Auto_Thermistor.mThermistorResult_hist)) {
			GdGlobal.mReturnPopUp_reqCode.add(getDiagCode() + "_SET");
			isReturnReq = true;
			Log.i(TAG, "[Return request] CTC OK but Therm hist Fail!!");
		}

		// An exception while building or sending skips the rest of the block, setGdResult
		// included, but finish() below still runs.
		try {
			List<GDBundle> mBundleList = new ArrayList<GDBundle>();
			GDBundle bundle_asic = new GDBundle( "FOLDING_CTC_INFO");

			// Keys are grouped by sub-check: audio, gyro angles and movement, thermistor ranges
			// and battery IDs, power, black-DSP counts, sub-PBA, RF and sluggish DSP.
			bundle_asic
					.putString("AUDIO_RESULT_TOTAL", mResult_Audio_total.toString())
					.putString("AUDIO_RECORD", mResult_Audio_Record.toString())
					.putString("AUDIO_RECORD_RESULT_CODE", mSpkResultCode)
					.putString("AUDIO_SPK_OUT_FB_RESULT", mResult_Audio_SpkOutFB.toString())
					.putString("AUDIO_SPK_OUT_FB_MAX_HISTORY", maxHistory_SpkOutFB.toString())
					.putString("AUDIO_SPK_OUT_FB_MIN", min_SpkOutFB.toString())
					.putString("AUDIO_SPK_OUT_FB_MAX", max_SpkOutFB.toString())
					.putString("AUDIO_SPK_OUT_FB_DIFF", diff_SpkOutFB.toString())
					.putString("AUDIO_ANALYZER_FREQ_1", freq_1)
					.putString("AUDIO_ANALYZER_FREQ_2", freq_2)
					.putString("AUDIO_ANALYZER_FREQ_3", freq_3)
					.putString("AUDIO_ANALYZER_F_STRTH_1", f_strth_1)
					.putString("AUDIO_ANALYZER_F_STRTH_2", f_strth_2)
					.putString("AUDIO_ANALYZER_F_STRTH_3", f_strth_3)

					.putString("GYRO_RESULT", mResult_Gyro.toString())
					.putString("GYRO_MAIN_GYRO_FAIL", isProbeFail_MainGyro.toString())
					.putString("GYRO_ANGLE_X_MIN", Float.toString(mMainAverageCounter.mAngleX_min))
					.putString("GYRO_ANGLE_X_MAX", Float.toString(mMainAverageCounter.mAngleX_max))
					.putString("GYRO_ANGLE_Y_MIN", Float.toString(mMainAverageCounter.mAngleY_min))
					.putString("GYRO_ANGLE_Y_MAX", Float.toString(mMainAverageCounter.mAngleY_max))
					.putString("GYRO_ANGLE_Z_MIN", Float.toString(mMainAverageCounter.mAngleZ_min))
					.putString("GYRO_ANGLE_Z_MAX", Float.toString(mMainAverageCounter.mAngleZ_max))
					.putString("GYRO_MOVING_VAL", Float.toString(mMainAverageCounter.maxVar_max))

					.putString("THERM_RESULT", mResult_Therm.toString())
					.putString("THERM_INFO_MIN_WPC", min_wpc.toString())
					.putString("THERM_INFO_MAX_WPC", max_wpc.toString())
					.putString("THERM_INFO_DIFF_WPC", diff_wpc.toString())
					.putString("THERM_INFO_MIN_SUB", min_sub.toString())
					.putString("THERM_INFO_MAX_SUB", max_sub.toString())
					.putString("THERM_INFO_DIFF_SUB", diff_sub.toString())
					.putString("THERM_INFO_MIN_USB", min_usb.toString())
					.putString("THERM_INFO_MAX_USB", max_usb.toString())
					.putString("THERM_INFO_DIFF_USB", diff_usb.toString())
					.putString("THERM_INFO_MAIN_BATT_IDs", mMainBattIDs.toString())

					.putString("POWER_TOTAL_RESULT", mResult_Pwr_total.toString())
					.putString("POWER_INFO_MAIN", mResult_pwr_main.toString())
					.putString("POWER_INFO_SUB", mResult_pwr_sub.toString())
					.putString("POWER_INFO_NP_RESULT", mResult_pwr_history.toString())
					.putString("POWER_INFO_NP_CNT", Integer.toString(abnormal_NP_count))

					.putString("BLACK_DSP_TOTAL_RESULT", mResult_BlackDSP_total.toString())
					.putString("BLACK_DSP_TOTAL_RESULT_CNT", Integer.toString(BlackDSP_total_cnt))
					.putString("BLACK_DSP_DSP_REG", mResult_BlackDSP_deb_reg.toString())
					.putString("BLACK_DSP_DSP_REG_CNT", Integer.toString(BlackDSP_deb_reg_cnt))
					.putString("BLACK_DSP_ESDIRQ", mResult_BlackDSP_esd_irq.toString())
					.putString("BLACK_DSP_ESDIRQ_CNT", Integer.toString(BlackDSP_esd_irq_cnt))
					.putString("BLACK_DSP_SS_IS_UB", mResult_BlackDSP_ss_is_ub.toString())
					.putString("BLACK_DSP_SS_IS_UB_CNT", Integer.toString(BlackDSP_ss_is_ub_cnt))
					.putString("BLACK_DSP_SUPPORT_NODE", mIsSupportDspDbgLog.toString())
					.putString("BLACK_DSP_POPUP", mResult_BlackDSP_popUp.toString())

					.putString("SUB_PBA_ID_RESULT", mResult_SubPbaID.toString())
					.putString("SUB_PBA_ID", subPbaID )

					.putString("RF_MIPI_RESULT", mResult_RfMipi.toString())

					.putString("SLUGGISH_DSP_RESULT", mResult_TE_MONITOR.toString())
					.putString("CTC_09", isNewCTCVer.toString())
					.putBoolean("IS_RETURN_REQ", isReturnReq);
			mBundleList.add(bundle_asic);

			// The single info bundle is wrapped in a one-element list inside a GDNotiBundle and
			// posted through sendDiagMessage.
			GDNotiBundle retVal = new GDNotiBundle( "FOLDING_CTC");
			retVal.putBundleList("FOLDING_CTC_LIST", mBundleList);
			sendDiagMessage(retVal);
			Log.i(TAG, "folding C2C bundle : " + bundle_asic.toJsonString());


			// Maps the total to the framework result. NOT_FINISHED or any other value only logs
			// "No case!!" and sets no result.
			if (Defines.ResultType.PASS.equals(mTotalResult)) {
				Log.i(TAG, "[total count] pass");
				setGdResult(Defines.ResultType.PASS);
			} else if (Defines.ResultType.FAIL.equals(mTotalResult)) {
				Log.i(TAG, "[total count] fail");
				setGdResult(Defines.ResultType.FAIL);
			} else if (Defines.ResultType.CHECK.equals(mTotalResult)) {
				Log.i(TAG, "[total count] check");
				setGdResult(Defines.ResultType.CHECK);
			} else if (Defines.ResultType.USKIP.equals(mTotalResult)) {
				Log.i(TAG, "[total count] uskip");
				setGdResult(Defines.ResultType.USKIP);
			} else if (Defines.ResultType.NA.equals(mTotalResult) ) {
				Log.i(TAG, "[total count] NA");
				setGdResult(Defines.ResultType.NA);
			} else {
				Log.i(TAG, "No case!!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		finish();
	}



	/**
	 * Builds the TE job, then polls it every 100 ms. The icon blinks only if no TE result exists
	 * yet.
	 */
	private void startTEcheck() {
		Log.i(TAG, "startTEcheck");
		setChekTEJob();
		timer_TE = new Timer();
		timer_TE.schedule(timerJob_TE,0,100);
		if(mResult_TE_MONITOR == Defines.ResultType.NOT_FINISHED) {
			setIcon(icon_slug_dsp,null,true); }
	}

	/**
	 * Each tick reads the TE node unless paused. An empty read marks NA and a read of "0" marks
	 * FAIL, and both stop the timer. Any other value keeps polling.
	 */
	private void setChekTEJob() {
		Log.i(TAG, "setChekTEJob");
		try {
			timerJob_TE = new TimerTask() {
				@Override
				public void run() {
					if(!isPauseTE) {
						String log = Utils.readOneLine(TE_CHECK);

						if ("".equals(log)) {
							Log.i(TAG, "te_check Not Support!!");
							setTERersult(Defines.ResultType.NA);
							finishTEmonitor();
						}
						else {try
						{
							// The log is non-empty here, so "0".contains(log) holds only for the
							// exact text "0".
							if ("0".contains(log)) {
								Log.i(TAG, "fail te_check");
								setTERersult(Defines.ResultType.FAIL);
								finishTEmonitor();
							} } catch(NumberFormatException e) {
							Log.e(TAG, "Handling NumberFormatException"); e.printStackTrace(); } }}}}; }
		catch (Exception e) {
			e.printStackTrace();
		}

	}
	private void setPauseTE(boolean val) {
		isPauseTE = val;
	}

	/**
	 * Cancels and clears the timer. The cleared reference makes stopTest skip it.
	 */
	private void finishTEmonitor() {
		if (timer_TE != null) {
			timer_TE.cancel();
			timer_TE = null;
		}
	}

	/**
	 * Called from setThermRersult, so the first thermistor result of any kind stops the polling.
	 */
	private void finishTherm () {
		if (timer_Therm != null) {
			timer_Therm.cancel();
			timer_Therm = null;
		}
	}
	/**
	 * Reset-history log parsed once by CheckResetLogE when the file exists.
	 */
	static final String LOG_PATH_E = "/data/system/users/service/data/eRR.p";
	/**
	 * Parses the reset history once on a background thread while the connection job polls every
	 * 100 ms. Both write the power fields that checkResult reads later.
	 */
	private void startTestPower() {
		Log.i(TAG, "startTestPower");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (new File(LOG_PATH_E).exists()) {
						CheckResetLogE();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} } }).start();


		setChekPowerJob();
		timer_Pwr = new Timer();
		timer_Pwr.schedule(timerJob_Pwr, 0, 100);

		if(mResult_Pwr_total == Defines.ResultType.NOT_FINISHED) {
			setIcon(icon_power,null,true); }
	}

	private boolean isSelfTestFileExist() {
		File f = new File(mSelfTestFilePathName);
		return f.exists();
	}

	/**
	 * Reads the self-test node through a shell. Passes only when the comma list has at least 14
	 * fields and fields 12 and 13 both start with "1". A null or shorter output fails.
	 */
	private boolean runSelfTest() {
		Log.i(TAG, "runSelfTest");
		String cmd = "cat " + mSelfTestFilePathName;
		String ret = Utils.shellCommand(new String[]{"sh", "-c", cmd});
		Log.i(TAG, "runSelfTest result=" + ret);
		mSelfTestResult = ret;

		if (ret == null) return false;
		String arr[] = ret.split(",");
		if (arr == null || arr.length < 14) return false;
		if (arr[12] == null || !arr[12].startsWith("1")) return false;
		if (arr[13] == null || !arr[13].startsWith("1")) return false;
		return true;
	}

	/**
	 * Runs the gyro verdict on a background thread. setIcon posts its UI work with runOnUiThread,
	 * so the setters can be called from here. FINISH_GYRO_TEST then moves to the folding stage
	 * after 200 ms.
	 */
	private void startGyroTest() {
		Log.i(TAG, "startGyroTest");
		new Thread(new Runnable() {
			@Override public void run() {
				if (isOffGyroSelf) {
					mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
					mSubAccSensor = mSensorManager.getDefaultSensor(SEM_ACCELEROMETER_SUB);
					if (mSubAccSensor == null) {setGyroResult(Defines.ResultType.FAIL);}
					else {setGyroResult(Defines.ResultType.PASS);}
				} else {
					if (runSelfTest()) {setGyroResult(Defines.ResultType.PASS);}
					else {setGyroResult(Defines.ResultType.FAIL);}}
				mHandler.sendEmptyMessageDelayed(FINISH_GYRO_TEST, 200); } }).start(); }

	/**
	 * Stores the gyro result and updates its icon. The icon update also recomputes the total.
	 */
	private void setGyroResult(Defines.ResultType result) {
		mResult_Gyro = result;
		setIcon(icon_gyro,result,false);
		Log.i(TAG, "setGyroResult result : " + mResult_Gyro);
	}
	private void setSubPbaIDResult(Defines.ResultType result) {
		mResult_SubPbaID = result;
		setIcon(icon_subPba,result,false);
		Log.i(TAG, "setSubPbaIDResult result : " + mResult_SubPbaID);
	}
	/**
	 * While running (finished false), the icon blinks with the interim result. When finished, only
	 * the field is stored, because setAudioResult sets the icon from the combined audio total.
	 */
	private void setSpkOutFBResult(Defines.ResultType result, boolean finished) {
		mResult_Audio_SpkOutFB = result;
		if (!finished) {
			setIcon(icon_audio,mResult_Audio_SpkOutFB,true);
		}
		Log.i(TAG, "setSpkOutFBResult result : " + mResult_Audio_SpkOutFB + " finished : " + finished);
		Log.i(TAG, "setSpkOutFBResult min_SpkOutFB : " +min_SpkOutFB+" max_SpkOutFB : "+max_SpkOutFB+" diff_SpkOutFB : "+diff_SpkOutFB+" maxHistory_SpkOutFB : "+maxHistory_SpkOutFB);
	}
	private void setRfMifiResult(Defines.ResultType result) {
		mResult_RfMipi = result;
		setIcon(icon_rf,mResult_RfMipi,false);
		Log.i(TAG, "setRfMifiResult result : " + mResult_RfMipi);
	}

	/**
	 * Gives each axis's angle to the gravity vector in degrees as asin(component / magnitude) *
	 * 180 / pi, with pi taken as 3.141592. Example: (0, 0, 9.8) gives r = 9.8 and angles of about
	 * (0, 0, 90). A zero vector gives all zeros.
	 */
	private float[] getAngle (float[] acc) {
		// A null or wrong-length input returns null, which putAngle ignores.
		if (acc == null || acc.length != 3) return null;
		float x = acc[0], y = acc[1], z = acc[2];
		float angle[] = new float[3];
		angle[0] = angle[1] = angle[2] = 0;
		double r;
		r = Math.sqrt(x*x + y*y + z*z);
		if (r != 0) {
			angle[0] = (float) (180 * Math.asin(x / r) / 3.141592);
			angle[1] = (float) (180 * Math.asin(y / r) / 3.141592);
			angle[2] = (float) (180 * Math.asin(z / r) / 3.141592);
		}
		return angle;
	}
	/**
	 * First stage after onResume. With no accelerometer, the run ends at once with an NA total.
	 * Otherwise events feed mAccListener and a ten-second check for missing updates is posted.
	 */
	private void startTestGyro() {
		Log.i(TAG, "startTestGyro");
		mMainAverageCounter = new AccAverage();
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		mMainAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		if(mMainAccSensor == null)
		{
			Log.i(TAG, "main gyro has problem!!! NA");
			isProbeFail_MainGyro = true;
			mTotalResult = Defines.ResultType.NA;
			sendResult();
			return;
		}
		mSensorManager.registerListener(mAccListener, mMainAccSensor, SensorManager.SENSOR_DELAY_UI);

		mStatus = GYRO_TEST_NOT_READY;
		// The icon blink and the update check start only while no gyro result exists yet.
		if(mResult_Gyro == Defines.ResultType.NOT_FINISHED) {
			setIcon(icon_gyro,null,true);
			mHandler.sendEmptyMessageDelayed(GYRO_TEST_CHECK_MAIN_UPDATES, 10000);
		}
		mDescText.setText(getResources().getString(R.string.IDS_C2C_CHECKING_GYRO_TITLE));
	}
	/**
	 * Before START, each sample is tested for stillness and flatness to advance NOT_READY, READY
	 * and START. From START until FINISH_GYRO_TEST unregisters it, every sample updates the angle
	 * extremes and the peak variance through storeVal.
	 */
	SensorEventListener mAccListener = new SensorEventListener() {
		@Override public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				isMainAccUpdated = true;
				float angle[];
				angle = getAngle(event.values.clone());
				mMainAverageCounter.putAngle(angle);
				mMainAverageCounter.putAccs(event.values.clone());

				if (mStatus != GYRO_TEST_START) {
					if (!mMainAverageCounter.isMoved(false) && mMainAverageCounter.isFlat()) {
						runOnUiThread(new Runnable() {@Override public void run() {
							mNotiText.setText(R.string.IDS_SELFTEST_DIAG_STARTED);}});

						// Trace: the first still, flat sample moves NOT_READY to READY without
						// decrementing, then 50 more decrement 50 to 0. The sample that reaches 0
						// sets START. mWaitCount starts at 0, so before any movement the start
						// follows READY at once.
						if (mStatus == GYRO_TEST_NOT_READY) {mStatus = GYRO_TEST_READY;}
						else if (mStatus == GYRO_TEST_READY && mWaitCount > 0) {mWaitCount--;}

						if (mWaitCount <= 0 && mStatus == GYRO_TEST_READY) {
							mStatus = GYRO_TEST_START;
							// Three seconds pass before the gyro verdict. Status is already START,
							// so those samples are recorded by storeVal.
							mHandler.postDelayed(new Runnable() {@Override public void run() {
								startGyroTest();}}, 3000);}
					} else {
						runOnUiThread(new Runnable() {@Override public void run() {
							mNotiText.setText(R.string.IDS_MOVEMENT_DETECTED);}});
						// Any movement or tilt restarts the wait from the beginning.
						mStatus = GYRO_TEST_NOT_READY;
						mWaitCount = MAX_WAIT_COUNT;}
				} else {
					mMainAverageCounter.storeVal();}}
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Builds the thermistor job and polls it every 100 ms until setThermRersult cancels the timer.
	 */
	private void startTestThermistor()
	{
		Log.i(TAG, "startTestThermistor");
		setChekThermJob();
		timer_Therm = new Timer();
		timer_Therm.schedule(timerJob_Therm, 0, 100);

		if(mResult_Therm == Defines.ResultType.NOT_FINISHED) {
			setIcon(icon_therm,null,true); }
	}

	/**
	 * setChekSpkOutFBJob reads the history maximum once before the periodic job starts.
	 */
	private void startTestSpkOutFB() {
		Log.i(TAG, "startTestSpkOutFB");
		setChekSpkOutFBJob();
		timer_SpkOutFB = new Timer();
		timer_SpkOutFB.schedule(timerJob_SpkOutFB, 0, 100);

		if(mResult_Audio_SpkOutFB == Defines.ResultType.NOT_FINISHED) {
			setIcon(icon_audio,null,true); }
	}

	/**
	 * Only starts the icon blink. Parsing happens in checkResult_BlackDSP on resume and at the
	 * final stage.
	 */
	private void startTestBlackDSP() {
		Log.i(TAG, "startTestBlackDSP");

		if(mResult_BlackDSP_total == Defines.ResultType.NOT_FINISHED) {
			setIcon(icon_black_dsp,null,true); }
	}

	/**
	 * Priority is any FAIL, then all PASS, then any CHECK. Audio, sub-PBA, RF and TE may be NA in
	 * the PASS rule; thermistor, gyro, power and black DSP must be PASS. Example: power CHECK with
	 * all others PASS matches only the third rule and gives CHECK.
	 */
	private void updateTotalResult() {
		Log.i(TAG, "updateTotalResult mResult_Therm : " + mResult_Therm + " + mResult_Gyro :" + mResult_Gyro
				+ " + mResult_Pwr_total :" + mResult_Pwr_total
				+ " + mResult_BlackDSP_total :" + mResult_BlackDSP_total
				+ " + mResult_Audio_total :" + mResult_Audio_total
				+ " + mResult_SubPbaID :" + mResult_SubPbaID
				+ " + mResult_RfMipi :" + mResult_RfMipi
				+ " + mResult_TE_MONITOR :" + mResult_TE_MONITOR);

		if (Defines.ResultType.FAIL.equals(mResult_Therm) || Defines.ResultType.FAIL.equals(mResult_Gyro)
				|| Defines.ResultType.FAIL.equals(mResult_Pwr_total) || Defines.ResultType.FAIL.equals(mResult_BlackDSP_total)
				|| Defines.ResultType.FAIL.equals(mResult_Audio_total) || Defines.ResultType.FAIL.equals(mResult_SubPbaID)
				|| Defines.ResultType.FAIL.equals(mResult_RfMipi) || Defines.ResultType.FAIL.equals(mResult_TE_MONITOR)) {
			Log.i(TAG, "updateTotalResult FAIL");
			mTotalResult = Defines.ResultType.FAIL;
			// After a failure the result popup may be a fail-skip.
			setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

		} else if (Defines.ResultType.PASS.equals(mResult_Therm) && Defines.ResultType.PASS.equals(mResult_Gyro)
				&& Defines.ResultType.PASS.equals(mResult_Pwr_total) && Defines.ResultType.PASS.equals(mResult_BlackDSP_total)
				&& (Defines.ResultType.PASS.equals(mResult_Audio_total) || Defines.ResultType.NA.equals(mResult_Audio_total))
				&& (Defines.ResultType.PASS.equals(mResult_SubPbaID) || Defines.ResultType.NA.equals(mResult_SubPbaID))
				&& (Defines.ResultType.PASS.equals(mResult_RfMipi) || Defines.ResultType.NA.equals(mResult_RfMipi))
				&& (Defines.ResultType.PASS.equals(mResult_TE_MONITOR) || Defines.ResultType.NA.equals(mResult_TE_MONITOR))) {
			Log.i(TAG, "updateTotalResult PASS");
			mTotalResult = Defines.ResultType.PASS;

		} else if (Defines.ResultType.CHECK.equals(mResult_Therm) || Defines.ResultType.CHECK.equals(mResult_Gyro)
				|| Defines.ResultType.CHECK.equals(mResult_Pwr_total) || Defines.ResultType.CHECK.equals(mResult_BlackDSP_total)
				|| Defines.ResultType.CHECK.equals(mResult_Audio_total) || Defines.ResultType.CHECK.equals(mResult_SubPbaID)
				|| Defines.ResultType.CHECK.equals(mResult_RfMipi) || Defines.ResultType.CHECK.equals(mResult_TE_MONITOR)) {
			Log.i(TAG, "updateTotalResult CHECK");
			mTotalResult = Defines.ResultType.CHECK;
		}
		// The send button shows blue for PASS, red for FAIL, and orange "check" for any other
		// total.
		if (Defines.ResultType.PASS.equals(mTotalResult)) {
			mSendResultButton.setText(R.string.pass);
			mSendResultButton.setBackgroundResource(R.drawable.btn_solid_blue);
		} else if (Defines.ResultType.FAIL.equals(mTotalResult)) {
			mSendResultButton.setText(R.string.fail);
			mSendResultButton.setBackgroundResource(R.drawable.btn_solid_red);
		} else {
			mSendResultButton.setText(R.string.check);
			mSendResultButton.setBackgroundResource(R.drawable.btn_solid_orange);
		}
	}

	/**
	 * Copies the DSP debug node to a text file in the dump folder (/data/log/GDDump in user-repair
	 * mode, else /sdcard/GDDump). It then scans the copy for three marker strings, each match
	 * adding to its counter and marking its sub-result FAIL.
	 */
	private void checkDspDbgLog() {
		Log.i(TAG, "checkDspDbgLog");

		final String TRIAGE_PATH = (Utils.isDeviceUserRepairMode(this) ? "/data/log/GDDump" : "/sdcard/GDDump");
		tryCreateDir(TRIAGE_PATH);
		// In repair mode the dump folder is opened up with chmod -R 707 before the copy.
		if(Utils.isDeviceUserRepairMode(this)) {
			try {
				String fname = "chmod -R 707 /data/log/GDDump";
				Runtime.getRuntime().exec(fname);
			} catch (Exception e) { e.printStackTrace(); }
		}

		String path = "/dev/sec_display_debug";
		mDspDebugLog_path = TRIAGE_PATH + "/" + getDiagCode() + "_sec_display_debug" + ".txt";
		String copyCmd = "cat " + path + " > " + mDspDebugLog_path;
		Utils.shellCommand(new String[]{"sh", "-c", copyCmd});


		try
		{ File file = new File(mDspDebugLog_path); if (file.exists())
		{FileReader fr = new FileReader(mDspDebugLog_path); BufferedReader br = new BufferedReader(fr);
			// One line can match several markers and add to several counters.
			String line = ""; while ((line = br.readLine()) != null)
			{ if (line.contains("ss_read_ddi_debug_reg => 0")) { Log.i(TAG, "ss_read_ddi_debug_reg !!"); BlackDSP_deb_reg_cnt ++; mResult_BlackDSP_deb_reg = Defines.ResultType.FAIL; }
				if (line.contains("esd_irq_handler => 0")) { Log.i(TAG, "esd_irq_handler !!"); BlackDSP_esd_irq_cnt ++; mResult_BlackDSP_esd_irq = Defines.ResultType.FAIL; }
				if (line.contains("ss_is_ub_connected")) { Log.i(TAG, "ss_is_ub_connected !!"); BlackDSP_ss_is_ub_cnt ++; mResult_BlackDSP_ss_is_ub = Defines.ResultType.FAIL; } }
			br.close(); fr.close(); } else { Log.i(TAG, "No file!!!"); }} catch (Exception e) { e.printStackTrace(); }  catch (Error e) { e.printStackTrace(); }

	}

	/**
	 * Parses the log on a background thread. Any FAIL marker or a "yes" in the dialog fails black
	 * DSP at once. PASS is given only at the final stage: FINISH_FOLDING_TEST, or the early finish
	 * with a failure present.
	 */
	private void checkResult_BlackDSP()
	{
		Log.i(TAG, "checkResult_BlackDSP");
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(islogging)
				{
					Log.i(TAG, "islogging already.. return!!");
					return;
				}
				islogging = true;

				checkDspDbgLog();

				// The total count is the sum of the three cumulative counters, so it grows with
				// every parse.
				BlackDSP_total_cnt = BlackDSP_deb_reg_cnt + BlackDSP_esd_irq_cnt + BlackDSP_ss_is_ub_cnt;
				if(Defines.ResultType.FAIL.equals(mResult_BlackDSP_deb_reg)
						|| Defines.ResultType.FAIL.equals(mResult_BlackDSP_esd_irq)
						|| Defines.ResultType.FAIL.equals(mResult_BlackDSP_ss_is_ub)
						|| Defines.ResultType.FAIL.equals(mResult_BlackDSP_popUp) )
				{	setBlackDSPResult(Defines.ResultType.FAIL); }

				// Before the final stage, sub-results stay NOT_FINISHED, so the PASS rule below
				// cannot match.
				if(mStatus == FINISH_FOLDING_TEST
						|| (mStatus == FINISH_FOLDING_TEST_EARLY && isEarlyFinish())){
					if(!Defines.ResultType.FAIL.equals(mResult_BlackDSP_deb_reg))
					{mResult_BlackDSP_deb_reg = Defines.ResultType.PASS;}
					if(!Defines.ResultType.FAIL.equals(mResult_BlackDSP_esd_irq))
					{mResult_BlackDSP_esd_irq = Defines.ResultType.PASS; }
					if(!Defines.ResultType.FAIL.equals(mResult_BlackDSP_ss_is_ub))
					{mResult_BlackDSP_ss_is_ub = Defines.ResultType.PASS; }
					if(!Defines.ResultType.FAIL.equals(mResult_BlackDSP_popUp))
					{mResult_BlackDSP_popUp = Defines.ResultType.PASS; }

					Log.i(TAG, "mResult_BlackDSP_deb_reg : " + String.valueOf(mResult_BlackDSP_deb_reg) + "("+BlackDSP_deb_reg_cnt+")"
							+ " mResult_BlackDSP_esd_irq : " + String.valueOf(mResult_BlackDSP_esd_irq) + "("+BlackDSP_esd_irq_cnt+")"
							+ " mResult_BlackDSP_ss_is_ub : " + String.valueOf(mResult_BlackDSP_ss_is_ub) + "("+BlackDSP_ss_is_ub_cnt+")"
							+ " mResult_BlackDSP_popUp : " +  String.valueOf(mResult_BlackDSP_popUp)
							+ " BlackDSP_total_cnt : " + BlackDSP_total_cnt );

					if(Defines.ResultType.PASS.equals(mResult_BlackDSP_deb_reg)
							&& Defines.ResultType.PASS.equals(mResult_BlackDSP_esd_irq)
							&& Defines.ResultType.PASS.equals(mResult_BlackDSP_ss_is_ub)
							&& Defines.ResultType.PASS.equals(mResult_BlackDSP_popUp) )
					{
						setBlackDSPResult(Defines.ResultType.PASS);
					}
				}
				islogging = false;
			}
		}).start();
	}


	private void checkResult_SluggishDSP() {
		Log.i(TAG, "checkResult_SluggishDSP");
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(islogging)
				{
					Log.i(TAG, "islogging already.. return!!");
					return;
				}
				islogging = true;

				checkDspDbgLog();

				BlackDSP_total_cnt = BlackDSP_deb_reg_cnt + BlackDSP_esd_irq_cnt + BlackDSP_ss_is_ub_cnt;
				if(Defines.ResultType.FAIL.equals(mResult_BlackDSP_deb_reg)
						|| Defines.ResultType.FAIL.equals(mResult_BlackDSP_esd_irq)
						|| Defines.ResultType.FAIL.equals(mResult_BlackDSP_ss_is_ub)
						|| Defines.ResultType.FAIL.equals(mResult_BlackDSP_popUp) )
				{	setBlackDSPResult(Defines.ResultType.FAIL); }

				if(mStatus == FINISH_FOLDING_TEST
						|| (mStatus == FINISH_FOLDING_TEST_EARLY && isEarlyFinish())){
					if(!Defines.ResultType.FAIL.equals(mResult_BlackDSP_deb_reg))
					{mResult_BlackDSP_deb_reg = Defines.ResultType.PASS;}
					if(!Defines.ResultType.FAIL.equals(mResult_BlackDSP_esd_irq))
					{mResult_BlackDSP_esd_irq = Defines.ResultType.PASS; }
					if(!Defines.ResultType.FAIL.equals(mResult_BlackDSP_ss_is_ub))
					{mResult_BlackDSP_ss_is_ub = Defines.ResultType.PASS; }
					if(!Defines.ResultType.FAIL.equals(mResult_BlackDSP_popUp))
					{mResult_BlackDSP_popUp = Defines.ResultType.PASS; }

					Log.i(TAG, "mResult_BlackDSP_deb_reg : " + String.valueOf(mResult_BlackDSP_deb_reg) + "("+BlackDSP_deb_reg_cnt+")"
							+ " mResult_BlackDSP_esd_irq : " + String.valueOf(mResult_BlackDSP_esd_irq) + "("+BlackDSP_esd_irq_cnt+")"
							+ " mResult_BlackDSP_ss_is_ub : " + String.valueOf(mResult_BlackDSP_ss_is_ub) + "("+BlackDSP_ss_is_ub_cnt+")"
							+ " mResult_BlackDSP_popUp : " +  String.valueOf(mResult_BlackDSP_popUp)
							+ " BlackDSP_total_cnt : " + BlackDSP_total_cnt );

					if(Defines.ResultType.PASS.equals(mResult_BlackDSP_deb_reg)
							&& Defines.ResultType.PASS.equals(mResult_BlackDSP_esd_irq)
							&& Defines.ResultType.PASS.equals(mResult_BlackDSP_ss_is_ub)
							&& Defines.ResultType.PASS.equals(mResult_BlackDSP_popUp) )
					{
						setBlackDSPResult(Defines.ResultType.PASS);
					}
				}
				islogging = false;
			}
		}).start();
	}

	/**
	 * Plays the ddiring clip once, releasing the player when it completes. It then stops the
	 * recorder, which publishes the recorded file path, and cancels any recorded playback.
	 */
	private void stopAudioTest() {
		Log.i(TAG, "stopAudioTest");
		MediaPlayer mp = MediaPlayer.create(this, R.raw.ddiring); mp.setLooping(false);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) { player.release(); }
		});
		mp.start();

		if (mRecorderTask != null) {
			mRecorderTask.stopRecord();
		}
		if (mRecordedPlayTask != null) {
			mRecordedPlayTask.cancelPlaying();
		}
	}

	/**
	 * The strings compared are those that checkSubPbaId returns, so each contains call acts as an
	 * exact match here.
	 */
	private void startSubPbaIDTest() {
		Log.i(TAG, "startSubPbaIDTest");
		setIcon(icon_subPba,null,true);
		String log = checkSubPbaId();
		if("pass".contains(log)) {
			setSubPbaIDResult(Defines.ResultType.PASS);
		} else if("na".contains(log)) {
			setSubPbaIDResult(Defines.ResultType.NA);
		} else if ("fail".contains(log)){
			setSubPbaIDResult(Defines.ResultType.FAIL);
		} else {
			Log.i(TAG, "No case : " + log);
		}
	}

	/**
	 * Only the isFlip3Model family is checked; other models return "na". Any exception, such as a
	 * null shell result before trim, leaves the default "fail".
	 */
	private String checkSubPbaId() {
		String result = "fail";

		try
		{
			subPbaID = Utils.shellCommand("getprop " + SUB_PBA_PROP).trim();
			Log.i(TAG, Build.MODEL + " sub_pba_id : " + subPbaID);

			if (isFlip3Model()) {
				// Property "0" passes only on models containing F711U, F711W, SC-54B or SCG12.
				// Example: a model containing "F711N" with "0" fails, but with "4" or "5" it
				// passes.
				if ("0".equals(subPbaID)) {
					if ((Build.MODEL.contains("F711U")) ||
							(Build.MODEL.contains("F711W")) ||
							(Build.MODEL.contains("SC-54B")) ||
							(Build.MODEL.contains("SCG12"))) {
						result = "pass";
					} else {
						result = "fail";
					}
				} else if ("4".equals(subPbaID)) {
					if ((Build.MODEL.contains("F711B")) ||
							(Build.MODEL.contains("F7110")) ||
							(Build.MODEL.contains("F711N"))) {
						result = "pass";
					} else {
						result = "fail";
					}
				} else if ("5".equals(subPbaID)) {
					if ((Build.MODEL.contains("F711B")) ||
							(Build.MODEL.contains("F7110")) ||
							(Build.MODEL.contains("F711N"))) {
						result = "pass";
					} else {
						result = "fail";
					}
				} else if ("6".equals(subPbaID)) {
					if ((Build.MODEL.contains("SC-54B")) ||
							(Build.MODEL.contains("SCG12"))) {
						result = "pass";
					}
				} else {
					Log.i(TAG, "No case !!");
					result = "fail";
				}
			} else {
				Log.i(TAG, "Flip4. temporaly : NA");
				return "na";
			}
		}catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		Log.i(TAG, "checkSubPbaId : " + result);
		return result;
	}
	/**
	 * Runs only under the same condition that shows the RF row. A missing modem log gives NA, and
	 * any exception also gives NA.
	 */
	private void startRfMipi() {
		Log.i(TAG, "startRfMipi");
		if (isFlip4Model() && (GdPreferences.get(this, "TARGET_KOREA", "false").contentEquals("true"))) {
			setIcon(icon_rf, null, true);
			try {

				if (!checkRFModemFile()) {
					setRfMifiResult(Defines.ResultType.NA);
					return;
				}
				Log.i(TAG, "Sub6_List : " + Sub6_List);
				// FAIL requires all five listed device entries to appear among the lines before
				// the end marker. Any subset of them still passes.
				if (Sub6_List.contains("FAIL DEV 0 : MID=0x217 , PID=0x687 , USID=0x9, CH=0") &&
						Sub6_List.contains("FAIL DEV 1 : MID=0x217 , PID=0x585 , USID=0x7, CH=0") &&
						Sub6_List.contains("FAIL DEV 2 : MID=0x217 , PID=0x585 , USID=0x6, CH=0") &&
						Sub6_List.contains("FAIL DEV 3 : MID=0x217 , PID=0x68a , USID=0x2, CH=0") &&
						Sub6_List.contains("FAIL DEV 4 : MID=0x217 , PID=0x68a , USID=0x1, CH=0")
				) {
					setRfMifiResult(Defines.ResultType.FAIL);
				} else {
					setRfMifiResult(Defines.ResultType.PASS);
				}
			} catch (Exception | Error e) {
				e.printStackTrace();
				setRfMifiResult(Defines.ResultType.NA);
			}
		} else {
			Log.i(TAG, "Not KOREA Flip4. NA");
			setRfMifiResult(Defines.ResultType.NA);
		}

	}
	/**
	 * Lines from the modem log up to the end marker. It is cleared on each checkRFModemFile call.
	 */
	private final List<String> Sub6_List=new ArrayList<String>();
	private boolean existSub6 = false;

	/**
	 * Clears the list, fills it from the modem log if that file exists, and returns true only when
	 * the file exists.
	 */
	public  boolean checkRFModemFile() {
		try {
			Sub6_List.clear();
			String modeml_log_path = new String("/data/vendor/log/err/modem_cs_data.txt");
			File modem_file = new File(modeml_log_path);
			boolean ret = false;
			if (modem_file.exists()) {
				ReadFile2(modeml_log_path);
				ret = true;
			}
			Log.i(TAG, modeml_log_path + " : " + modem_file.exists());
			return ret;
		} catch (Exception | Error e) {
			Log.i(TAG, "Exception" + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads lines into Sub6_List until either end-marker line, which is excluded. An IOException
	 * is printed and keeps the lines read so far.
	 */
	public void ReadFile2(String fname){

		String temp;

		try {
			File sdcard = new File(fname);
			FileReader filereader = new FileReader(sdcard);
			try (BufferedReader b = new BufferedReader(filereader)) {
				while ((temp = b.readLine()) != null) {
					if (temp.contains("== DEVICE CHECK END ==")||temp.contains("== LEGACY DEVICE CHECK END ==")) {
						Log.i(TAG, "END");
						existSub6 = true;
						break;
					}
					Sub6_List.add(temp);
				}
			} catch (Throwable e) {
				try {
					filereader.close();
				} catch (Throwable ex) {
					e.addSuppressed(ex);
				}
				throw e;
			}
			filereader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops all polling, audio and sensor listening, and removes every pending mHandler message.
	 * It runs on the final stage, in setGdResult and in onDestroy, so every step is null-checked
	 * and may repeat.
	 */
	private void stopTest() {
		Log.i(TAG, "stopTest");
		if(mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		if(timer_Therm != null) {
			timer_Therm.cancel();
		}
		if(timer_Pwr != null) {
			timer_Pwr.cancel();
		}
		if(timer_TE != null) {
			timer_TE.cancel();
		}
		if(timer_SpkOutFB != null) {
			timer_SpkOutFB.cancel();
		}

		// finishPlay also moves the UI to the playback stage and attaches the send-result
		// listener. That listener is set only through this path.
		if (mRecorderTask != null) {
			mRecorderTask.finishPlay();
		}
		if (mRecordedPlayTask != null) {
			mRecordedPlayTask.cancelPlaying();
		}
		if(mMediaPlayer_NG != null) {
			mMediaPlayer_NG.release();
		}

		if(mMediaPlayer_Normal != null) {
			mMediaPlayer_Normal.release();
		}

		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mFoldingSensorEvtListener);
		}
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mAccListener);
		}
		// When no log copy exists yet, the path is null. new File(null) then throws, and
		// removeKenelLog catches it.
		removeKenelLog();
	}
	/**
	 * Each tick reads the WPC, sub-battery and USB temperature nodes and the battery ID. Empty
	 * reads are skipped and unparsable ones are logged. Any failure calls setThermRersult, which
	 * cancels the timer, though the rest of the current tick still runs.
	 */
	private void setChekThermJob() {
		Log.i(TAG, "setChekThermJob");
		try {
			timerJob_Therm = new TimerTask() {
				@Override
				public void run() {
					String log = Utils.readOneLine("/sys/class/power_supply/battery/batt_wpc_temp");
					if ("".equals(log)) {
						Log.i(TAG, "batt_wpc_temp Not Support!!");
					} else {
						try {
							int val = Integer.parseInt(log);

							if ( val > max_wpc)
							{ max_wpc = val; }
							if ( val < min_wpc)
							{ min_wpc = val; }
							diff_wpc = max_wpc - min_wpc;

							// Example: readings 250 then 460 give a diff of 210, and any reading
							// of -100 or less fails at once.
							if (diff_wpc >= 200 || min_wpc <= -100) {
								Log.i(TAG, "fail batt_wpc_temp : " + val);
								setThermRersult(Defines.ResultType.FAIL);
							}
						} catch (NumberFormatException e) {
							Log.e(TAG, "Handling NumberFormatException");
							e.printStackTrace();
						}
					}

					log = Utils.readOneLine("/sys/class/power_supply/battery/sub_bat_temp");
					if ("".equals(log)) {
						Log.i(TAG, "sub_bat_temp Not Support!!");
					} else {
						try {
							int val = Integer.parseInt(log);

							if ( val > max_sub)
							{ max_sub = val; }
							if ( val < min_sub)
							{ min_sub = val; }
							diff_sub = max_sub - min_sub;

							if (diff_sub >= 200 || min_sub <= -100) {
								Log.i(TAG, "fail sub_batt_temp : " + val);
								setThermRersult(Defines.ResultType.FAIL);
							}
						} catch (NumberFormatException e) {
							Log.e(TAG, "Handling NumberFormatException");
							e.printStackTrace();
						}
					}

					log = Utils.readOneLine("/sys/class/power_supply/battery/usb_temp");
					if ("".equals(log)) {
						Log.i(TAG, "usb_temp Not Support!!");
					} else {
						try {
							int val = Integer.parseInt(log);

							if ( val > max_usb)
							{ max_usb = val; }
							if ( val < min_usb)
							{ min_usb = val; }
							diff_usb = max_usb - min_usb;

							if (diff_usb >= 200 || min_usb <= -100) {
								Log.i(TAG, "fail usb_temp : " + val);
								setThermRersult(Defines.ResultType.FAIL);
							}
						} catch (NumberFormatException e) {
							Log.e(TAG, "Handling NumberFormatException");
							e.printStackTrace();
						}
					}

					String batt_id = Utils.readOneLine(MAIN_BATT_ID_NODE).trim();
					if ("".equals(batt_id)) {
						Log.i(TAG, "MAIN_BATT_ID_NODE Not Support!!");
					} else {
						try {
							// The first ID read seeds the list. A later, different ID is appended,
							// so two entries mean the ID changed during the test.
							if(mMainBattIDs.isEmpty()) {mMainBattIDs.add(batt_id);}
							if(!mMainBattIDs.contains(batt_id)) {
								mMainBattIDs.add(batt_id);
								Log.i(TAG, "fail MAIN_BATT_ID : " + String.valueOf(mMainBattIDs));
								setThermRersult(Defines.ResultType.FAIL);}
						} catch (Exception e) {e.printStackTrace();}
						catch (Error e) {e.printStackTrace();}
					}
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the historic maximum once, where 150 or more marks CHECK. The job then tracks the
	 * current speaker-feedback reading every 100 ms.
	 */
	private void setChekSpkOutFBJob() {
		Log.i(TAG, "setChekSpkOutFBJob");
		try {
			String log = Utils.readOneLine(SPK_OUT_FB_MAX);
			if ("".equals(log)) {
				Log.i(TAG, "SPK_OUT_FB_MAX Not Support!!");
			} else {
				try {
					maxHistory_SpkOutFB = Integer.parseInt(log);
					Log.i(TAG, "maxHistory_SpkOutFB : " + maxHistory_SpkOutFB);
					if(maxHistory_SpkOutFB >= 150) {
						setSpkOutFBResult(Defines.ResultType.CHECK, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}  catch (Error e) {
					e.printStackTrace();
				}
			}

			timerJob_SpkOutFB = new TimerTask() {
				@Override
				public void run() {
					String log = Utils.readOneLine(SPK_OUT_FB_NOW);
					if ("".equals(log)) {
						Log.i(TAG, "SPK_OUT_FB_NOW Not Support!!");
					} else {
						try {
							int val = Integer.parseInt(log);

							// Zero readings are skipped, so they do not pull the minimum to 0.
							// Example: 120, 0, 155 gives min 120, max 155, diff 35, and FAIL at
							// 155.
							if(val != 0)
							{
								if ( val > max_SpkOutFB)
								{ max_SpkOutFB = val;}
								if ( val < min_SpkOutFB)
								{ min_SpkOutFB = val; }
								diff_SpkOutFB = max_SpkOutFB - min_SpkOutFB;

								// FAIL is set once and replaces an earlier CHECK. The timer keeps
								// updating the range afterwards.
								if (max_SpkOutFB >= 150 && mResult_Audio_SpkOutFB != Defines.ResultType.FAIL) {
									Log.i(TAG, "fail SPK_OUT_FB_MAX : " + val);
									setSpkOutFBResult(Defines.ResultType.FAIL, false);
								}
							}
						} catch (NumberFormatException e) {
							Log.e(TAG, "Handling NumberFormatException");
							e.printStackTrace();
						} catch (Error e) {
							e.printStackTrace();
						}
					}
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each tick reads the main and sub battery-connection nodes. A read of "0" fails that side and
	 * the power total. The timer keeps running, so a lasting 0 sets FAIL again every tick until
	 * stopTest.
	 */
	private void setChekPowerJob() {
		Log.i(TAG, "setChekPowerJob");
		try {
			timerJob_Pwr = new TimerTask() {
				@Override
				public void run() {
					String con_mainBatt = Utils.readOneLine("sys/class/power_supply/battery/batt_main_con_det");
					String con_subBatt = Utils.readOneLine("sys/class/power_supply/battery/batt_sub_con_det");

					if ("".equals(con_mainBatt)) {
						Log.i(TAG, "con_mainBatt Not Support!!");
					} else {
						try {
							// Non-numeric main readings are dropped by the NumberFormatException
							// catch before the "0" test.
							Integer.parseInt(con_mainBatt);

							if ("0".contains(con_mainBatt)) {
								Log.i(TAG, "fail con_mainBatt");
								mResult_pwr_main = Defines.ResultType.FAIL;
								setPowerRersult(Defines.ResultType.FAIL);
							}
						} catch (NumberFormatException e) {
							Log.e(TAG, "Handling NumberFormatException");
							e.printStackTrace();
						}
					}

					if ("".equals(con_subBatt)) {
						Log.i(TAG, "con_subBatt Not Support!!");
					} else {
						try {
							if ("0".contains(con_subBatt)) {
								Log.i(TAG, "fail con_subBatt");
								mResult_pwr_sub = Defines.ResultType.FAIL;
								setPowerRersult(Defines.ResultType.FAIL);
							}
						} catch (NumberFormatException e) {
							Log.e(TAG, "Handling NumberFormatException");
							e.printStackTrace();
						}
					}
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the polling first, so no further tick can overwrite the result being set.
	 */
	private void setThermRersult(Defines.ResultType result) {
		finishTherm();

		mResult_Therm = result;
		setIcon(icon_therm,result,false);
		Log.i(TAG, "setThermRersult result : " + result + " MainBattIDs : " + mMainBattIDs);
		Log.i(TAG, "setThermRersult WPC min/max/diff : " + min_wpc + "/" + max_wpc + "/" + diff_wpc);
		Log.i(TAG, "setThermRersult SUB min/max/diff : " + min_sub + "/" + max_sub + "/" + diff_sub);
		Log.i(TAG, "setThermRersult USB min/max/diff : " + min_usb + "/" + max_usb + "/" + diff_usb);
	}

	private void setPowerRersult(Defines.ResultType result) {
		mResult_Pwr_total = result;
		setIcon(icon_power,result,false);
		Log.i(TAG, "setPowerRersult result : " + result);
	}

	private void setBlackDSPResult(Defines.ResultType result) {
		mResult_BlackDSP_total = result;
		setIcon(icon_black_dsp,result,false);
		Log.i(TAG, "setBlackDSPResult result : " + result);
	}
	private void setTERersult(Defines.ResultType result) {
		mResult_TE_MONITOR = result;
		setIcon(icon_slug_dsp,result,false);
		Log.i(TAG, "setTERersult result : " + result);
	}

	/**
	 * INVALID analysis gives NA. Otherwise a top strength of 10 or less fails. A pass is
	 * NORMAL_PASS when any of the top three frequencies is within 990..1010 inclusive, else
	 * NEED_SPK_CHECK.
	 */
	private void checkResult_AudioFreq()
	{
		Log.i(TAG, "checkResult_AudioFreq");
		try
		{
			if("INVALID".equals(mAudioAnalyResult))
			{
				Log.i(TAG, "Invalid test...");
				mResult_Audio_Record = Defines.ResultType.NA;
				mSpkResultCode = "INVALID";

			} else
			{
				// If genFreqTop left a strength null, parseDouble throws and the catch leaves the
				// record result unchanged.
				if((Double.parseDouble(f_strth_1) <= 10))
				{
					Log.i(TAG, "[checkResult_AudioFreq] Fail Top1 : " + freq_1 + "("+ f_strth_1 + ")");
					mResult_Audio_Record = Defines.ResultType.FAIL;
					mSpkResultCode = "LOW_1ST_STR";
				} else
				{
					Log.i(TAG, "[checkResult_AudioFreq] PASS Top1 : " + freq_1 + "("+ f_strth_1 + ")");
					mResult_Audio_Record = Defines.ResultType.PASS;

					// Example: freq_1 "2000", freq_2 "1000.5" passes as NORMAL_PASS through the
					// second pair.
					if(		((Double.parseDouble(freq_1) >= 990) && (Double.parseDouble(freq_1) <= 1010))
							|| ((Double.parseDouble(freq_2) >= 990) && (Double.parseDouble(freq_2) <= 1010))
							|| ((Double.parseDouble(freq_3) >= 990) && (Double.parseDouble(freq_3) <= 1010)))
					{
						Log.i(TAG, "[checkResult_AudioFreq] Normal PASS");
						mSpkResultCode = "NORMAL_PASS";
					}else
					{
						Log.i(TAG, "[checkResult_AudioFreq] Conditional PASS. needed spk check");
						mSpkResultCode = "NEED_SPK_CHECK";
					}
				}

			}
		} catch (Exception | Error e) {
			e.printStackTrace();
		}

	}
	/**
	 * True when any of the eight sub-results is FAIL. It gates the early finish at ten closures
	 * and the final black-DSP promotion.
	 */
	private boolean isEarlyFinish() {
		if (Defines.ResultType.FAIL.equals(mResult_Therm) || Defines.ResultType.FAIL.equals(mResult_Gyro)
				|| Defines.ResultType.FAIL.equals(mResult_Pwr_total) || Defines.ResultType.FAIL.equals(mResult_BlackDSP_total)
				|| Defines.ResultType.FAIL.equals(mResult_Audio_total) || Defines.ResultType.FAIL.equals(mResult_SubPbaID)
				|| Defines.ResultType.FAIL.equals(mResult_RfMipi) || Defines.ResultType.FAIL.equals(mResult_TE_MONITOR)) {
			return true;
		}
		return false;
	}
	/**
	 * Finalizes speaker feedback: FAIL and CHECK are kept, and anything else becomes PASS. It then
	 * combines it with the recording result.
	 */
	private void setAudioResult() {
		Log.i(TAG, "setAudioResult mResult_Audio_Record : " + mResult_Audio_Record
				+ " mResult_Audio_SpkOutFB : " + mResult_Audio_SpkOutFB);

		if(Defines.ResultType.FAIL.equals(mResult_Audio_SpkOutFB))
		{	setSpkOutFBResult(Defines.ResultType.FAIL,true); }
		else if(Defines.ResultType.CHECK.equals(mResult_Audio_SpkOutFB))
		{	setSpkOutFBResult(Defines.ResultType.CHECK,true); }
		else
		{	setSpkOutFBResult(Defines.ResultType.PASS,true); }

		// FAIL beats CHECK, both PASS gives PASS, and a recording NA with the other PASS gives NA.
		// Example: record NA with feedback CHECK gives CHECK.
		if (Defines.ResultType.FAIL.equals(mResult_Audio_Record)
				|| Defines.ResultType.FAIL.equals(mResult_Audio_SpkOutFB) )
		{
			Log.i(TAG, "setAudioResult FAIL");
			mResult_Audio_total = Defines.ResultType.FAIL;
		}  else if (Defines.ResultType.CHECK.equals(mResult_Audio_Record)
					|| Defines.ResultType.CHECK.equals(mResult_Audio_SpkOutFB)) {
			Log.i(TAG, "setAudioResult FAIL");
			mResult_Audio_total = Defines.ResultType.CHECK;

		} else if (Defines.ResultType.PASS.equals(mResult_Audio_Record)
				&& Defines.ResultType.PASS.equals(mResult_Audio_SpkOutFB) )
		{
			Log.i(TAG, "setAudioResult PASS");
			mResult_Audio_total = Defines.ResultType.PASS;
		} else if(Defines.ResultType.NA.equals(mResult_Audio_Record)) {
			mResult_Audio_total = Defines.ResultType.NA;
			Log.i(TAG, "Invalid result setAudioResult NA");

		} else
		{
			// A recording still NOT_FINISHED with feedback PASS leaves the total unchanged.
			// setIcon then keeps the old image and stops the blink.
			Log.i(TAG, "No case!!!");
		}

		setIcon(icon_audio,mResult_Audio_total,false);
		Log.i(TAG, "setAudioResult result : " + mResult_Audio_total);
	}

	/**
	 * Runs on the UI thread. A null or NA result shows the inactive image, and NOT_FINISHED
	 * matches no branch and keeps the current image. Every call ends in updateTotalResult, so the
	 * total is recomputed after each sub-result change.
	 */
	private void setIcon(final ImageView icon, final Defines.ResultType result, final boolean isAnim)
	{
		runOnUiThread(new Runnable() { @Override public void run() {
		Log.i(TAG, "[setIcon] icon : " + icon + "  Result : " + result);
		try {
			if(result == null)
			{ icon.setImageResource(R.drawable.pass_inactive); }
			else if (result == Defines.ResultType.PASS)
			{ icon.setImageResource(R.drawable.pass_active); }
			else if (result == Defines.ResultType.FAIL)
			{ icon.setImageResource(R.drawable.fail_active); }
			else if (result == Defines.ResultType.CHECK)
			{ icon.setImageResource(R.drawable.check_active); }
			else if (result == Defines.ResultType.NA)
			{ icon.setImageResource(R.drawable.pass_inactive); }

			if(isAnim)
			{ icon.setAnimation(anim1); }
			else
			{ icon.setAnimation(null);}

			updateTotalResult();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		}});
	}
	/**
	 * Runs after a playback ends and rebinds the play button as a toggle. A click cancels a
	 * playback task in progress, or starts a replay when none exists.
	 */
	private void goConfirmRecordedAudioPlay() {
		Log.i(TAG, "goConfirmRecordedAudioPlay");

		mNotiText.setText(R.string.IDS_C2C_CHECKING_AUDIO_NOTI);
		mBtnGrop.setVisibility(View.VISIBLE);

		mStartButton.setText(R.string.IDS_C2C_CHECKING_PLAY_RECORDED);
		mStartButton.setEnabled(true);
		mIsPlayAudio = false;

		mStartButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mIsPlayAudio) {
					Log.i(TAG, "playing...  return");
					return;
				}

				if (mRecordedPlayTask != null) {
					mRecordedPlayTask.cancelPlaying();
					mStartButton.setText(R.string.IDS_C2C_CHECKING_PLAY_RECORDED);
				} else {
					goReplayRecordedAudio();
				}
			}
		});
	}

	private void goReplayRecordedAudio() {
		Log.i(TAG, "goReplayRecordedAudio");
		playRecordedAudioAsync();
	}

	/**
	 * Creates only one directory level and ignores any error.
	 */
	private void tryCreateDir(String dirName) {
		try{
			File path=new File(dirName);
			if(!path.exists()){path.mkdir();}
		}catch(Exception e){}
	}

	private void startTestAudio() {
		if (mRecorderTask != null) {
			Log.i(TAG, "Ignored. Recorder task is already running.");
		}

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Saves the current music volume for onDestroy, then sets half the maximum by integer
		// division (maximum 15 gives 7) with no UI flags.
		mCurrentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2,
				0);

		mRecorderTask = new MyRecordTask(this);
		mRecorderTask.execute();
		Log.i(TAG, "record audio ready");
	}
	/**
	 * Binds all four buttons for the playback stage. Each reference-clip button toggles its clip
	 * and refuses to start while another clip or the recorded playback is active.
	 */
	private void goPlayRecordedAudio() {
		mNotiText.setText(R.string.IDS_C2C_CHECKING_AUDIO_NOTI);
		mBtnGrop.setVisibility(View.VISIBLE);

		mStartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "mStartButton clicked goPlayRecordedAudio");
				playRecordedAudioAsync();
			}
		});

		mStartNgButton.setOnClickListener(new OnClickListener() {
			// Each listener has its own Handler, so stopping one clip cancels only that clip's
			// timed UI reset.
			private Handler localHnd = new Handler();

			@Override
			public void onClick(View v) {
				Log.i(TAG, "mStartNgButton onClick");

				if (mMediaPlayer_NG != null && mMediaPlayer_NG.isPlaying()) {
					localHnd.removeCallbacksAndMessages(null);
					mIsPlayAudio = false;
					mNotiText.setText(R.string.IDS_C2C_CHECKING_AUDIO_NOTI);
					mStartNgButton.setText(R.string.IDS_C2C_CHECKING_PLAY_NG);
					mMediaPlayer_NG.stop();
				} else if (mIsPlayAudio || mRecordedPlayTask != null) {
					Log.i(TAG, "playing...  return");
				} else {
					Log.i(TAG, "start play");
					mIsPlayAudio = true;
					if (mMediaPlayer_NG != null) {
						mMediaPlayer_NG.release();
					}
					mMediaPlayer_NG = MediaPlayer.create(getApplicationContext(), R.raw.ctc_ng_5s);
					mMediaPlayer_NG.start();
					mNotiText.setText(R.string.IDS_C2C_CHECKING_PLAYING_NG);
					mStartNgButton.setText(R.string.IDS_C2C_CHECKING_STOP_NG);
					// The reset runs 7500 ms after start whether or not the clip ended sooner.
					// Until then mIsPlayAudio blocks other playback.
					localHnd.postDelayed(new Runnable() {
						@Override
						public void run() {
							mIsPlayAudio = false;
							mNotiText.setText(R.string.IDS_C2C_CHECKING_AUDIO_NOTI);
							mStartNgButton.setText(R.string.IDS_C2C_CHECKING_PLAY_NG);
						}
					}, 7500);
				}
			}
		});

		mStartNormalButton.setOnClickListener(new OnClickListener() {
			private Handler localHnd = new Handler();

			@Override public void onClick(View v) {
				Log.i(TAG, "mStartNormalButton onClick");

				if (mMediaPlayer_Normal != null && mMediaPlayer_Normal.isPlaying()) {
					Log.i(TAG, "mStartNormalButton StopAudio");
					localHnd.removeCallbacksAndMessages(null);
					mIsPlayAudio = false;
					mNotiText.setText(R.string.IDS_C2C_CHECKING_AUDIO_NOTI);
					mStartNormalButton.setText(R.string.IDS_C2C_CHECKING_PLAY_NORMAL);
					mMediaPlayer_Normal.stop();
				} else if (mIsPlayAudio || mRecordedPlayTask != null) {
					Log.i(TAG, "playing...  return");
				} else {
					Log.i(TAG, "start play");
					mIsPlayAudio = true;
					if (mMediaPlayer_Normal != null) {
						mMediaPlayer_Normal.release();
					}
					mMediaPlayer_Normal = MediaPlayer.create(getApplicationContext(), R.raw.ctc_normal_5s);
					mMediaPlayer_Normal.start();
					mNotiText.setText(R.string.IDS_C2C_CHECKING_PLAYING_NORMAL);
					mStartNormalButton.setText(R.string.IDS_C2C_CHECKING_STOP_NORMAL);
					localHnd.postDelayed(new Runnable() {
						@Override
						public void run() {
							mIsPlayAudio = false;
							mNotiText.setText(R.string.IDS_C2C_CHECKING_AUDIO_NOTI);
							mStartNormalButton.setText(R.string.IDS_C2C_CHECKING_PLAY_NORMAL);
						}
					}, 8500);
				}
			}
		});

		mSendResultButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "mSendResultButton clicked");
				// The send is delayed 500 ms through mHandler, so it is dropped if stopTest clears
				// the queue first.
				mHandler.sendEmptyMessageDelayed(SEND_RESULT,500);
			}
		});
	}
	/**
	 * A first click starts a playback task. A click while one exists cancels it and restores the
	 * label.
	 */
	private void playRecordedAudioAsync() {
		if(mIsPlayAudio) {return;}
		if (mRecordedPlayTask == null) {
			mRecordedPlayTask = new MyPlayTask(this);
			mRecordedPlayTask.execute();
		} else {
			Log.i(TAG, "Ignored. Maybe already playing the recorded audio.");
			stopPlayingRecordedAudio();
			mStartButton.setText(R.string.IDS_C2C_CHECKING_PLAY_RECORDED);
		}
	}
	private void stopPlayingRecordedAudio() {
		if (mRecordedPlayTask != null) {
			mRecordedPlayTask.cancelPlaying();
		}
	}
	/**
	 * Plays the recorded PCM file on a background thread and then moves the UI back to the replay
	 * prompt. It holds the activity and reads and writes its fields directly.
	 */
	private static class MyPlayTask extends AsyncTask<Void, Void, Void> {

		private MobileDoctor_Manual_C2C_checking mActivity;
		private GdAudioTrackPlayer mPlayer;

		public MyPlayTask(MobileDoctor_Manual_C2C_checking activity) {
			mActivity = activity;
			mPlayer = null;
		}

		public void cancelPlaying() {
			if (mPlayer != null) {
				Log.i(TAG, "MyPlayTask cancelPlaying");
				mPlayer.cancelPlaying();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mActivity.mNotiText.setText(R.string.IDS_C2C_CHECKING_PLAYING_RECORDED);
			mActivity.mStartButton.setText(R.string.IDS_C2C_CHECKING_STOP_RECORDED);
		}

		private void playRecordedAudio() {
			Log.i(TAG, "playRecordedAudio enter");

			// The path is null until the recorder publishes it.
			if (mActivity.mRecordedPcmFilePath == null) {
				Log.i(TAG, "mRecordedPcmFilePath is null");
				return;
			}

			// Plays 48 kHz stereo 16-bit PCM through a speaker track with a 1024-byte buffer.
			// release runs right after play on this thread.
			mPlayer = new GdAudioTrackPlayer(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 1024);
			mPlayer.setPlayingBufferSize(1024);
			mPlayer.createSpeakerTrack();
			mPlayer.setInputSource(new File(mActivity.mRecordedPcmFilePath));
			mPlayer.play();

			mPlayer.release();
			Log.i(TAG, "playRecordedAudio finished");
		}

		@Override
		protected Void doInBackground(Void... params) {
			playRecordedAudio();
			return null;
		}

		/**
		 * A destroyed or finishing activity is left alone. Otherwise the button is rebound and the
		 * task reference is cleared, so the next click creates a new task.
		 */
		@Override
		protected void onPostExecute(Void res) {
			super.onPostExecute(res);

			// check if activity is valid
			if (mActivity.isDestroyed() || mActivity.isFinishing()) {
				return;
			}

			mActivity.goConfirmRecordedAudioPlay();
			mActivity.mRecordedPlayTask = null;
		}
	}

	/**
	 * Records up to 180 seconds from the main microphone at 48 kHz stereo 16-bit while a looping
	 * raw clip plays. When record returns, it stores the analyzer result and parses the top
	 * frequencies into the activity.
	 */
	private static class MyRecordTask extends AsyncTask<Object, Integer, Boolean>{

		private MobileDoctor_Manual_C2C_checking mActivity;
		private AudioRecorder mRecorder;
		private String mOutputFilePath;
		private MediaPlayer mMediaPlayer;
		private final int RECORDING_TIME_SECONDS = 180;

		public MyRecordTask(MobileDoctor_Manual_C2C_checking activity) {
			mActivity = activity;
			mRecorder = null;
		}

		public void cancelRecording() {
			if (mRecorder != null) {
				mRecorder.cancelRecording();
			}
		}

		private void tryCreateDir(String dirName) {
			try{
				File path = new File(dirName);
				if(!path.exists()) {path.mkdir();}
			} catch(Exception e) {}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			Log.i(TAG,"record audio thread started");
			// Gives the recording thread the urgent-audio priority.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			mRecorder = new AudioRecorder(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, 16384);
			mRecorder.createMainMicRecord();
			mRecorder.enableAudioAnalyzer(ENABLE_AUDIO_ANALYSIS);
			final String TRIAGE_PATH = (Utils.isDeviceUserRepairMode(mActivity) ? "/data/log/GDDump" : "/sdcard/GDDump");
			tryCreateDir(TRIAGE_PATH);
			if(Utils.isDeviceUserRepairMode(mActivity)) {
				try {
					String fname = "chmod -R 707 /data/log/GDDump";
					Runtime.getRuntime().exec(fname);
				} catch (Exception e) { e.printStackTrace(); }
			}

			// Example: in user mode with diag code AY8, the file is
			// /sdcard/GDDump/AY8_48000_16bit_default.pcm.
			mOutputFilePath = TRIAGE_PATH + "/" + mActivity.getDiagCode() + "_48000_16bit_default.pcm";
			mRecorder.setOutputFileName(mOutputFilePath);
			publishProgress(RECORDING_TIME_SECONDS);

			mMediaPlayer = MediaPlayer.create(mActivity, R.raw.one_khz);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.start();

			mRecorder.record(RECORDING_TIME_SECONDS, new AudioRecorder.GdRecordingStateListener() {

				@Override
				public void onRecordProgress(int remain) {
					publishProgress(RECORDING_TIME_SECONDS - remain);
				}

			});
			// These fields are written from the background thread and read later on the final
			// stage by checkResult_AudioFreq.
			mActivity.mAudioAnalyResult = mRecorder.getAudioAnalyzerResult();
			Log.i(TAG, "[stopRecord] mAudioAnalyResult : " + mActivity.mAudioAnalyResult);
			mActivity.genFreqTop();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Called at the sixth closure. It stops recording and the tone and publishes the path, but
		 * leaves the task reference set.
		 */
		public void stopRecord() {
			Log.i(TAG, "record audio finished");
			if (mRecorder != null) {mRecorder.cancelRecording();}
			if (mMediaPlayer != null) {mMediaPlayer.release();}
			mActivity.mRecordedPcmFilePath = mOutputFilePath;
		}

		/**
		 * Called from stopTest. Like stopRecord, it also opens the playback stage if the activity
		 * is still alive, and clears the task reference.
		 */
		public void finishPlay() {
			Log.i(TAG, "record audio finished");
			if (mRecorder != null) {mRecorder.cancelRecording();}
			if (mMediaPlayer != null) {mMediaPlayer.release();}
			mActivity.mRecordedPcmFilePath = mOutputFilePath;

			if (!mActivity.isDestroyed() && !mActivity.isFinishing()) {
				mActivity.goPlayRecordedAudio();
			}
			mActivity.mRecorderTask = null;
		}
	}

	/**
	 * Dispatches the stage messages posted by the sensor listeners, the gyro thread and the send
	 * button, all on the thread that created the handler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i(TAG, "mHandler msg.what: " + msg.what);

			if (msg.what == GYRO_TEST_CHECK_MAIN_UPDATES) {
				Log.i(TAG, "[GYRO_TEST_CHECK_MAIN_UPDATES]");
				// No accelerometer event within ten seconds marks the main sensor as failed and
				// ends the run with an NA total.
				if (!isMainAccUpdated) {
					Log.i(TAG, "[GYRO_TEST_CHECK_MAIN_UPDATES] Main Acc has not updated!! NA");
					isProbeFail_MainGyro = true;
					mTotalResult = Defines.ResultType.NA;
					sendResult();
					return;
				}

			} else if (msg.what == FINISH_GYRO_TEST) {
				Log.i(TAG, "[storeVal] mAngleX : " + mMainAverageCounter.mAngleX_min + "/" + mMainAverageCounter.mAngleX_max + " mAngleY : " + mMainAverageCounter.mAngleY_min
						+ "/" + mMainAverageCounter.mAngleY_max + " mAngleZ : " + mMainAverageCounter.mAngleZ_min + "/" + mMainAverageCounter.mAngleZ_max
						+ " movingVal_max : " + mMainAverageCounter.maxVar_max
				);
				// Unregistering stops storeVal from recording more samples before the folding
				// stage starts.
				if (mSensorManager != null) { mSensorManager.unregisterListener(mAccListener); }
				doReady_foldingtest();
			}
			else if(msg.what == START_FOLDING_TEST) {
				Log.i(TAG, "[START_FOLDING_TEST]");
				startTestAudio();
			}
			else if(msg.what == FINISH_AUDIO_TEST) {
				Log.i(TAG, "[FINISH_AUDIO_TEST]");
				stopAudioTest();
			}
			else if(msg.what == FINISH_FOLDING_TEST_EARLY) {
				Log.i(TAG, "[FINISH_FOLDING_TEST_EARLY]");

				if(isEarlyFinish()) {
					// At ten closures the run ends now only if something has failed. Otherwise
					// counting continues to 20.
					mHandler.sendEmptyMessageDelayed(FINISH_FOLDING_TEST, 0);
				}
			}
			else if(msg.what == FINISH_FOLDING_TEST) {
				// Stops all activity first, so the polled values are fixed. The record result is
				// evaluated before setAudioResult, which reads it. checkResult then finalizes the
				// rest and shows the send button.
				Log.i(TAG, "[FINISH_FOLDING_TEST]");
				mDescText.setVisibility(View.GONE);
				stopTest();
				checkResult_BlackDSP();
				checkResult_AudioFreq();
				setAudioResult();

				checkResult();
			}else if(msg.what == FINISH_BLACK_DSP) {
				Log.i(TAG, "[FINISH_BLACK_DSP]");
			} else if(msg.what == SEND_RESULT) {
				Log.i(TAG, "[SEND_RESULT]");
				sendResult();
			} else {
				Log.i(TAG, "[ELSE]" );
			}
		}
	};

	/**
	 * Used when the debug node is unsupported, to ask the user whether a black-screen problem
	 * occurred. "Yes" fails black DSP, and "no" only dismisses, so the final stage can still
	 * promote it to PASS.
	 */
	private void Dialog() {
		if (mDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.IDS_C2C_CHECKING_BLACK_DSP));
			builder.setMessage(getString(R.string.IDS_C2C_CHECKING_OCCUR_DSP));
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.i(TAG, "Display problem occured");
					mResult_BlackDSP_popUp = Defines.ResultType.FAIL;
					setBlackDSPResult(Defines.ResultType.FAIL);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.i(TAG, "Display problem occured");
					dialog.dismiss();
				}
			});
			mDialog = builder.create();
		}
		if(!mDialog.isShowing()) {mDialog.show();}
	}

	/**
	 * Both buttons set the confirm flag. "Recreate" restarts the diagnostic through retryDiag, and
	 * "exit" calls sendResult again, which now passes the dialog gate.
	 */
	private void Dialog_newCTCVer() {

		if (mDialogCTCVer == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.IDS_C2C_CHECKING_DIALOG_NEWCTC_CONTEXT));

			//  confirm button click
			builder.setPositiveButton(getString(R.string.IDS_DIAG_RECREATE),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.i(TAG, "popup confirm");
							dialog.dismiss();
							isConfirmCTCVerPopUp = true;
							retryDiag();
						}
					});

			//  quit button click
			builder.setNegativeButton(getString(R.string.IDS_REALLY_EXIT_OK_BUTTON),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.i(TAG, "popup quit");
							dialog.dismiss();
							isConfirmCTCVerPopUp = true;
							sendResult();
						}
					});

			mDialogCTCVer = builder.create();
		}
		if (!mDialogCTCVer.isShowing()) {mDialogCTCVer.show();}
	}
	/**
	 * The first resume (IDLE) starts the sub-PBA, gyro and RF checks. Later resumes re-check the
	 * display: they parse the debug log when supported, or otherwise ask the user unless black DSP
	 * has already failed.
	 */
	@Override protected void onResume() {
		super.onResume();
		if (handleOnResume()) return;
		Log.i(TAG, "onResume mStatus : " + mStatus);
		Log.i(TAG, "onResume te_check");
		// TE polling resumes whenever the activity is in the foreground.
		setPauseTE(false);
		if(mStatus == IDLE) {
			startSubPbaIDTest();
			startTestGyro();
			startRfMipi();
		} else {
			if (mIsSupportDspDbgLog) {
				checkResult_BlackDSP();}
			else {
				if (!Defines.ResultType.FAIL.equals(mResult_BlackDSP_total)) {
					Dialog();}}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause te_check ");
		// TE reads are skipped while paused. The timer itself keeps running.
		setPauseTE(true);
	}

	/**
	 * Stops everything, clears the factory flag only if this activity set it, and restores the
	 * saved music volume if one was saved.
	 */
	@Override
	protected void onDestroy() {
		stopTest();

		if(isSetFactoryRunning) {
			if (Common.SetFactoryRunning(false)) {
				isSetFactoryRunning = false;}}

		if (mCurrentMusicVolume != -1) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					mCurrentMusicVolume,
					0);
		}
		super.onDestroy();
	}
	/**
	 * Deletes the DSP log copy. A null path throws inside the try and is caught.
	 */
	private void removeKenelLog() {
		try
		{
			File file = new File(mDspDebugLog_path);
			if(file.exists()) { file.delete(); }
		} catch (Exception e) {
			e.printStackTrace();
		}  catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * The fail, pass and skip buttons override the total. Every click, including ids handled by
	 * the base class, then goes through sendResult, whose FAIL gate may open the CTC dialog first.
	 */
	@Override
	public void mOnClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_fail) {
			mTotalResult = Defines.ResultType.FAIL;
		} else if (id == R.id.btn_pass) {
			mTotalResult = Defines.ResultType.PASS;
		} else if (id == R.id.btn_skip) {
			mTotalResult = Defines.ResultType.USKIP;
		} else {
			super.mOnClick(v);
		}
		sendResult();
	}

	/**
	 * Stops all work, then reports the result with a GdResultTxt tagged "AY" and "foldingC2C".
	 */
	private void setGdResult(Defines.ResultType result) {
		stopTest();
		GdResultTxt resultTxt = new GdResultTxt("AY", "foldingC2C", Utils.getResultString(result));
		resultTxt.addValue("dummy", "0");
		setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultTxt));
	}

	@Override
	public void handleGdException(GDBundle param) {
		setGdResult(Defines.ResultType.NA);
	}

	@Override
	protected void setGdResult(Defines.ResultType result, GDBundle param, int code) {
		setGdResult(result);
	}

	/**
	 * Called from onCreate before any view exists. stopTest's null checks and removeKenelLog's
	 * catch let it run there.
	 */
	private void doNA() {
		setGdResult(Defines.ResultType.NA);
		Log.i(TAG, "[total count] NA");
		finish();
	}

	private void doNS() {
		setGdResult(Defines.ResultType.NS);
		Log.i(TAG, "[total count] NS");
		finish();
	}

	/**
	 * Abnormal no-power count from the reset log. It is written by the background parser and read
	 * when checkResult and sendResult run.
	 */
	private int abnormal_NP_count;
	/**
	 * Counts abnormal NP entries dated on or after three days ago. An entry counts when it has ON,
	 * the line before left no LPM reset state and no reason, and the reason was not user-requested
	 * or recovery. Five or more set the power history to CHECK.
	 */
	public void CheckResetLogE() throws IOException{
		abnormal_NP_count = 0;
		Calendar rightNow = Calendar.getInstance();
		rightNow.add(Calendar.DATE, -3);
		int year = rightNow.get(Calendar.YEAR);
		int month = rightNow.get(Calendar.MONTH);
		month++;
		int day = rightNow.get(Calendar.DAY_OF_MONTH);
		// The cut-off is a yyyyMMdd number from the date three days back; month is incremented
		// because Calendar months start at 0.
		String m_Data = String.format(Locale.US, "%04d%02d%02d", year, month, day);
		Log.i(TAG, "m_Data: " + m_Data);

		FileInputStream in = null;
		DataInputStream din = null;
		BufferedReader br = null;
		boolean power_on_reset = false, power_off_reset = false, no_power = false, first= true;
		String reason = "";
		try {
			in = new FileInputStream(LOG_PATH_E);
			din = new DataInputStream(in);
			br = new BufferedReader(new InputStreamReader(din));

			String strLine = "";
			ArrayList<String> logList = new ArrayList<String>();

			while ((strLine = br.readLine()) != null) {
				if (strLine == null || "".equals(strLine.trim())) {
					continue;
				}

				logList.add(strLine);
				// Only lines starting with "202" are parsed. Fields split on '|' are date and
				// time, power state, status, and an optional REASON field.
				if (strLine.startsWith("202")) {
					String[] sArray = strLine.split("\\|");
					String getDate = sArray[0].split(" ")[0].trim().replace("-","").trim();

					String status;
					if (sArray.length > 2)
					{
						status = sArray[2].trim();
					} else {status = "";}

					// A leading NP entry is skipped. first is cleared after any parsed line, so
					// only an NP on the very first dated line is skipped.
					if (first && status.equals("NP")) {
						first = false;
					} else {
						lineCheck: {
							// reason and the reset flags still hold the previous line's values
							// here. Example: the previous line had ON with no reason, and the
							// current in-window line has ON and NP, so the count rises.
							if (Integer.valueOf(getDate) >= Integer.valueOf(m_Data) && status.matches("NP")
									&& !(reason.contains("userrequested") && sArray[1].contains("ON"))
									&& !(reason.contains("recovery") && sArray[1].contains("ON"))) {
								// these reasons leave the power state and the reason of this line unchanged
								if(reason.contains("userrequested")){
									break lineCheck;
								}else if(reason.contains("no power")){
									no_power = true;
									break lineCheck;
								}else if(!power_on_reset && !power_off_reset &&reason.equals("") && sArray[1].contains("ON")) {
									abnormal_NP_count ++;
									if (abnormal_NP_count >= 5) {
										mResult_pwr_history = Defines.ResultType.CHECK;
									}
								}
							}
							// An LPM line sets a power-on reset if no-power was pending, else a
							// power-off reset. Any other state clears both flags for the next
							// line.
							if(sArray[1].contains("LPM")){
								if(no_power) {
									power_on_reset = true;
									power_off_reset = false;
									no_power = false;
								}else {
									power_off_reset = true;
									power_on_reset = false;
								}
							}else{
								power_off_reset =false;
								power_on_reset = false;
							}

							// A reason is kept only from a fourth field containing REASON.
							// Otherwise it is cleared.
							if(sArray.length > 3 && sArray[3].contains("REASON")){

								reason = sArray[3].trim();
							}else
								reason = "";
						}
					}
					first= false;
				}
			}
			br.close();
			din.close();
			in.close();
		} catch (Exception e) {
			Log.i(TAG, "OpenLogFile() ", e);
		} finally {
			if (br != null) {
				br.close();
			}

			if (din != null) {
				din.close();
			}

			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Expects exactly 10 comma-separated fields and takes the first three as "frequency:strength"
	 * pairs. Example: "1000.2:35.1" gives freq_1 "1000.2" and f_strth_1 "35.1". A malformed pair
	 * or a null input leaves those fields unset.
	 */
	private void genFreqTop() {
		try {
			String[] sArray = mAudioAnalyResult.split(",");
			if (sArray.length == 10) {
				if (sArray[0].split(":").length == 2) {
					freq_1 = sArray[0].split(":")[0];
					f_strth_1 = sArray[0].split(":")[1];
				} else {
					Log.i(TAG, "1st value invalid. : " + sArray[0].split(":"));
				}

				if (sArray[1].split(":").length == 2) {
					freq_2 = sArray[1].split(":")[0];
					f_strth_2 = sArray[1].split(":")[1];
				} else {
					Log.i(TAG, "2nd value invalid. : " + sArray[1].split(":"));
				}

				if (sArray[2].split(":").length == 2) {
					freq_3 = sArray[2].split(":")[0];
					f_strth_3 = sArray[2].split(":")[1];
				} else {
					Log.i(TAG, "3rd value invalid. : " + sArray[2].split(":"));
				}
				Log.i(TAG, "Top1 : " +freq_1+"("+f_strth_1+")"+" Top2 : " +freq_2+"("+f_strth_2+")"+" Top3 : " +freq_3+"("+f_strth_3+")");
			} else {
				Log.i(TAG, "The value has invalid. num of pair : " + sArray.length);
			}

		} catch (Error | Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the last ten accelerometer samples per axis and the latest tilt angles. It also tracks
	 * angle extremes and the peak variance, and storeVal updates these only during the gyro step.
	 */
	private class AccAverage  {
		private static final int COUNT = 10;
		private int mIndex;
		public float mAngleX_min = 1000F, mAngleX_max = -1000F;
		public float mAngleY_min = 1000F, mAngleY_max = -1000F;
		public float mAngleZ_min = 1000F, mAngleZ_max = -1000F;
		public float maxVar_max = -1000.0F;
		private float mAccXs[] = new float[COUNT];
		private float mAccYs[] = new float[COUNT];
		private float mAccZs[] = new float[COUNT];
		private float mAngleX = 0, mAngleY = 0, mAngleZ = 0;

		public AccAverage() {
		}

		/**
		 * Writes into a ring of ten slots. The first nine samples mix with zero-filled slots, so
		 * isMoved reports movement until the ring is full.
		 */
		public void putAccs(float[] acc) {
			if (acc != null && acc.length >= 3) {
				mAccXs[mIndex] = acc[0];
				mAccYs[mIndex] = acc[1];
				mAccZs[mIndex] = acc[2];
				if (++mIndex >= COUNT) {mIndex = 0;}
			}
		}

		public void putAngle(float[] angle) {
			if (angle != null && angle.length >= 3) {
				mAngleX = angle[0];
				mAngleY = angle[1];
				mAngleZ = angle[2];
			}
		}

		public float[] getAverage() {
			if (mIndex != 0) {return null;}
			float[] avgs = new float[3];
			avgs[0] = getAverage(mAccXs);
			avgs[1] = getAverage(mAccYs);
			avgs[2] = getAverage(mAccZs);
			return avgs;
		}

		/**
		 * Plain mean over all ten slots, empty slots included.
		 */
		private float getAverage(float[] arr) {
			float avg = 0;
			for (int i = 0; i < COUNT; i++) { avg += arr[i]; }
			avg /= (float)COUNT;
			return avg;
		}

		private float getAccSquareAvg(float[] arr) {
			float avg = 0;
			for (int i = 0; i < COUNT; i++) {avg += arr[i] * arr[i];}
			avg /= (float)COUNT;
			return avg;
		}

		/**
		 * X and Y are compared signed, so any negative angle passes. Z must be beyond ±80 degrees.
		 * Example: lying face up, (0, 0, 9.8) gives about (0, 0, 90) and counts as flat.
		 */
		private boolean isFlat() {
			if (mAngleX < 10 && mAngleY < 10 && (mAngleZ > 80 || mAngleZ < -80)) {return true;}
			return false;
		}

		/**
		 * Widens the angle ranges with the latest angles and, through isMoved(true), raises the
		 * peak variance sent as GYRO_MOVING_VAL.
		 */
		private void storeVal() {
			if (mAngleX < mAngleX_min) {mAngleX_min = mAngleX;}
			if (mAngleX > mAngleX_max) {mAngleX_max = mAngleX;}
			if (mAngleY < mAngleY_min) {mAngleY_min = mAngleY;}
			if (mAngleY > mAngleY_max) {mAngleY_max = mAngleY;}
			if (mAngleZ < mAngleZ_min) {mAngleZ_min = mAngleZ;}
			if (mAngleZ > mAngleZ_max) {mAngleZ_max = mAngleZ;}
			isMoved(true);
		}

		/**
		 * Takes each axis's variance as the mean of squares minus the squared mean and keeps the
		 * largest, with a negative X variance clamped to 0. Example: nine 9.8 values and one 8.8
		 * give 94.18 - 94.09 = 0.09, which is below 0.5, so not moved. A single 9.8 with nine
		 * zeros gives 8.64, which counts as moved.
		 */
		private boolean isMoved(boolean isStoreVal) {
			float avg = 0;
			float sqAvg = 0;
			float var = 0;

			avg = getAverage(mAccXs);
			sqAvg = getAccSquareAvg(mAccXs);
			var = sqAvg - (avg * avg);
			if (!(0 < var)) {var = 0.0F;}

			avg = getAverage(mAccYs);
			sqAvg = getAccSquareAvg(mAccYs);
			if(var < sqAvg - (avg * avg)) { var = sqAvg - (avg * avg); }

			avg = getAverage(mAccZs);
			sqAvg = getAccSquareAvg(mAccZs);
			if(var < sqAvg - (avg * avg)) { var = sqAvg - (avg * avg); }
			if(isStoreVal && (var > maxVar_max))
			{ maxVar_max = var; }

			if (var < 0.5) {return false;}
			return true;}
	}
}
