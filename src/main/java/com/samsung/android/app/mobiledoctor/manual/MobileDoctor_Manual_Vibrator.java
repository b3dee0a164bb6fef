/*
 * Runs a vibration motor check in one of two modes. In manual mode, a tap on the start button
 * plays one, two or three pulses chosen at random. The user must press the matching quiz button
 * and then say whether the motor made noise. In auto mode, turned on by a stored preference, the
 * device must lie still and flat while each try plays one long pulse and an accelerometer listener
 * looks for a jump between readings; a jump above the threshold passes, otherwise the test retries
 * up to four times with alternating sampling rates and then reports a CHECK result. mHandler
 * sequences the auto steps, and isSent blocks any second result.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.DiagUnitAllowedScreenType;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode = "AN0", Repair = false,DiagType = DiagType.MANUAL,DiagOrder = 30480)
public class MobileDoctor_Manual_Vibrator extends MobileDoctorBaseActivity implements View.OnTouchListener {
	private static final String TAG = "MobileDoctor_Manual_Vibrator";
	/**
	 * Message codes for mHandler: START begins a try once the device is stable, CHECK runs after
	 * each auto-mode vibration ends, and SEND_PASS reports a pass.
	 */
	private static final int START = 0;
	private static final int CHECK = 1;
	private static final int SEND_PASS = 2;
	private static final int SEND_FAIL = 3;
	/**
	 * Only the existence of this path is checked, in auto mode, to set isf0Model, which goes out
	 * as F0_MODEL with every auto-mode result.
	 */
	private static final String VIB_DATA = "/sys/class/sec_vib_inputff/control/f0_stored";
	int intervalSecond;
	Handler timerHandler = new Handler();

	/**
	 * Blink animation shared through static fields with setBtnAnim, which applies it to the three
	 * static quiz buttons.
	 */
	public static Animation anim;

	
	Button vibrateButton;

	ImageView vibrateImage;
	LinearLayout vibrateProgressLayout;
	static Button qBtn1;
	static Button qBtn2;
	static Button qBtn3;
	private int magnitudeLevel;
	private Method mMethodMagnitude;
	Vibrator vibrator; // object of the vibrator system service.
	Boolean isButtonDown = false;
	Date startDate = null;

	int[] levelToMagnitude = { 2000, 4000, 6000, 8000, 10000 };
	int mMagnitude = 2;
	boolean isMenu = false;

	private String mTotalResult;

	private ArrayList<String> mResult = new ArrayList<String>();
	/**
	 * Number of pulses in the pattern just played, 1 to 3. A value of 0 means no pattern is
	 * pending, so every quiz button counts as wrong and the sensor pass condition cannot be met.
	 */
	public int rVal = 0;	
	TextView operation_guide;

	/**
	 * Largest per-axis jump between two accelerometer readings that counts as a felt vibration in
	 * auto mode; onCreate lowers it to 0.1 for a few models.
	 */
	private float vibrateThreshold = 0.3f;
	/**
	 * maxDelta is the largest jump in the current try. The game and fastest variants keep the best
	 * value seen while testing at each sampling rate across all tries. All three are reported.
	 */
	float maxDelta = 0;
	float maxDelta_game = 0;
	float maxDelta_fastest = 0;

	/**
	 * Set from the TARGET_KOREA preference; it selects auto mode and is the only case in which the
	 * sensor listener acts.
	 */
	Boolean bAutoTest = false;
	private View btn_start;

	private Sensor mSensor;
	/**
	 * Set once a result has been sent; mOnClick and the CHECK step do nothing further once it is
	 * true.
	 */
	private boolean isSent = false;
	private SensorManager mSensorManager;
	private float[] mValues;
	/**
	 * True from doTest until a reading is unstable or the activity resumes; only readings taken
	 * while it is true can lead to a pass.
	 */
	private boolean isInTesting = false;

	/**
	 * Current auto-mode try, 1 to 4. Its parity picks the sampling rate: odd tries use
	 * SENSOR_DELAY_GAME and even tries use SENSOR_DELAY_FASTEST.
	 */
	private int mTry = 1;
	/**
	 * isStable turns true after more than three stable readings in a row, counted by mStableCnt,
	 * and any unstable reading resets both.
	 */
	private boolean isStable = false;
	private int mStableCnt = 0;
	private int samplingMode = SensorManager.SENSOR_DELAY_GAME;
	/**
	 * Returns true when the vibrator service reports no vibrator hardware; it needs only a
	 * context, not an activity instance.
	 */
	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle) {
        Vibrator _vibrator =(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        return !_vibrator.hasVibrator();

    }

	/**
	 * Every result path funnels here: it builds the result text under the AN code with the
	 * Vibration label and passes it to setResult along with the string form of the type.
	 */
	private void setGdResult(ResultType _t) {
		GdResultTxt resultStr = new GdResultTxt("AN", "Vibration", Utils.getResultString(_t));
		setResult(_t,new GdResultTxtBuilder(getApplicationContext(), Utils.getResultString(_t),getDiagCode(),"",resultStr));
	}

	@Override
	public void handleGdException(GDBundle gdBundle) {
		setGdResult(ResultType.NA);
	}

	@Override
	@Deprecated
	protected void setGdResult(ResultType _t, GDBundle result, int result_id) {
		setGdResult(_t);
	}

	@Override
	protected DiagUnitAllowedScreenType onSetAllowedScreenType() {
		return DiagUnitAllowedScreenType.MAIN_SUB;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When handleOnCreate returns true, setup ends here, so none of the views or the vibrator
		// are assigned on that path.
		if(handleOnCreate())return;

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Two early exits: an excluded diag code reports NA, and a device without a vibrator
		// reports NS. Both send Vibrator||na, finish and set isSent.
		if (isExceptedTest(getDiagCode())) {
			Log.i(TAG, "Not Support Vibrator : " + vibrator.hasVibrator());
			Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
			mTotalResult = "na";
			String resultStr = "Vibrator||" + mTotalResult;
			Log.i(TAG,"test pass and go to next TC : N/A");
			finish();
			sendDiagResult(resultStr);
			setGdResult(ResultType.NA);
			isSent = true;
			Log.i(TAG, "[total count] na");
		} else {
			if(!vibrator.hasVibrator()) {
				Log.i(TAG, "Not Support Vibrator : " + vibrator.hasVibrator());
				Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
				mTotalResult = "na";
				String resultStr = "Vibrator||" + mTotalResult;
				Log.i(TAG,"test pass and go to next TC : N/A");
				finish();
				sendDiagResult(resultStr);
				setGdResult(ResultType.NS);
				isSent = true;
				Log.i(TAG, "[total count] na");
			} else {
				setContentView(R.layout.activity_mobile_doctor_vibration);			
				setTitleDescriptionText(getResources().getString(R.string.IDS_FAULTY_SUB_VIB), getResources().getString(R.string.IDS_FAULTY_SUB_VIB_GUIDE));
				setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);
				vibrateButton = (Button) findViewById(R.id.btn_start);
				qBtn1 = (Button) findViewById(R.id.Button01);
				qBtn2 = (Button) findViewById(R.id.Button02);
				qBtn3 = (Button) findViewById(R.id.Button03);
				vibrateImage = (ImageView) findViewById(R.id.imageView1);

				// The preference is compared as the text true. The window flags let the auto test
				// run while the device is locked or the screen is off.
				if (GdPreferences.get(this,"TARGET_KOREA","false").contentEquals("true")) {
					Log.i(TAG, "TARGET_KOREA true, Set vibrator test as AUTO mode!!");
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					bAutoTest = true; 
					// The sysfs path's existence is only recorded; any throwable is logged and
					// leaves isf0Model false.
					try {
						File file = new File(VIB_DATA);
						if (file.exists() == true) {
							isf0Model = true;
						}
					}catch(Error| Exception e) {
						e.printStackTrace();
					}
				}

				// Auto mode hides every button, since doTest starts the vibration itself and the
				// sensor decides the result, and it shows the guide text instead.
				if (bAutoTest) {
					qBtn1.setVisibility(View.INVISIBLE);
					qBtn2.setVisibility(View.INVISIBLE);
					qBtn3.setVisibility(View.INVISIBLE);
					vibrateButton.setVisibility(View.INVISIBLE);

					operation_guide = (TextView)findViewById(R.id.operation_guide);
					operation_guide.setVisibility(View.VISIBLE);
					operation_guide.setText(getString(R.string.vibrator_auto_ready));
					// These model strings get the lower threshold of 0.1; all other models keep
					// 0.3.
					if (Build.MODEL.contains("F92") || Build.MODEL.contains("W2022") || Build.MODEL.contains("SC-55B") || Build.MODEL.contains("SCG11")) {
						vibrateThreshold = 0.1f;
					}
					Log.i(TAG, "vibrateThreshold : "+vibrateThreshold);
				}

				// load the animation
				anim = AnimationUtils.loadAnimation(this,
						R.anim.blink_anim);

				// setMagnitude is looked up by reflection, and the field is left null if the
				// lookup throws.
				try {
					mMethodMagnitude = vibrator.getClass().getMethod("setMagnitude", int.class); // optional setMagnitude method of the vibrator
				} catch (Exception e) {
					mMethodMagnitude = null;
				}

			}
		}
	}
	
	/**
	 * Asks whether the motor made noise after a correct answer. Yes reports FAIL with
	 * IS_OCCURE_NOISE True, and No reports PASS with False; both finish and set isSent.
	 */
	private void Dialog() {
		AlertDialog.Builder alert_confirm = new AlertDialog.Builder(MobileDoctor_Manual_Vibrator.this);
		alert_confirm.setTitle(getString(R.string.IDS_FAULTY_SUB_VIB_MOTOR_CHECK_TITLE));
		alert_confirm.setMessage(getString(R.string.IDS_FAULTY_SUB_VIB_MOTOR_CHECK_DESC));
		alert_confirm.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG,"test fail and go to next TC");
				finish();
				sendDiagMessage(new GDNotiBundle("TEST_RESULT").putBoolean("SOLVE_QUIZ", true).putString("IS_OCCURE_NOISE", "True"));
				setGdResult(ResultType.FAIL);
				isSent = true;
			}
		});
		alert_confirm.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG,"test pass and go to next TC");
				finish();
				sendDiagMessage(new GDNotiBundle("TEST_RESULT").putBoolean("SOLVE_QUIZ", true).putString("IS_OCCURE_NOISE", "False"));
				setGdResult(ResultType.PASS);
				isSent = true;
				dialog.dismiss();
			}
		});
		alert_confirm.create().show();
	}

	
	@Override
	public void mOnClick(View v) {

		// Once a result is sent, every tap is ignored, including the start click that doTest
		// performs in auto mode.
		if (isSent) {
			Log.i(TAG, "Test result sent already.");
			return;
		}
		switch (v.getId()) {
		// Hiding the start button tells the quiz handlers a pattern has started. rVal is then 1, 2
		// or 3 because nextInt(3) yields 0 to 2. In auto mode the same call plays the long auto
		// pulse instead of a pattern.
		case R.id.btn_start:
			vibrateButton.setVisibility(View.GONE);
			vibrateImage.setImageResource(R.drawable.vib_start_dev);

			Random r = new Random();
			rVal = r.nextInt(3) + 1;
			Log.i(TAG, "rVal" + rVal);
			vibrator(rVal, bAutoTest);
			break;
		case R.id.Button01:
			Log.i(TAG, "Button01 pressed");
			// Button01 is right only for the single-pulse pattern (rVal 1); Button02 and Button03
			// follow the same rule for 2 and 3.
			if (rVal == 1) {
				Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
				Log.i(TAG, "[total count] pass");
				Dialog();
			} else {
				Toast.makeText(this, "Wrong", Toast.LENGTH_SHORT).show();
				// A wrong answer after a start resets the screen so a new random pattern can be
				// played. Before any start, only the toast appears.
				if (vibrateButton.getVisibility() == View.GONE) {
					vibrateButton.setVisibility(View.VISIBLE);
					vibrator.cancel();
					setBtnAnim(false);
					rVal = 0;
					vibrateImage.setImageResource(R.drawable.vib_default_dev);
				}
			}
			break;
		case R.id.Button02:
			Log.i(TAG, "Button02 pressed");
			if (rVal == 2) {
				Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
				Log.i(TAG, "[total count] pass");
				Dialog();
			} else {
				Toast.makeText(this, "Wrong", Toast.LENGTH_SHORT).show();
				if (vibrateButton.getVisibility() == View.GONE) {
					vibrateButton.setVisibility(View.VISIBLE);
					vibrator.cancel();
					setBtnAnim(false);
					rVal = 0;
					vibrateImage.setImageResource(R.drawable.vib_default_dev);
				}
			}
			break;
		case R.id.Button03:
			Log.i(TAG, "Button03 pressed");
			if (rVal == 3) {
				Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
				Log.i(TAG, "[total count] pass");
				Dialog();
			} else {
				Toast.makeText(this, "Wrong", Toast.LENGTH_SHORT).show();
				if (vibrateButton.getVisibility() == View.GONE) {
					vibrateButton.setVisibility(View.VISIBLE);
					vibrator.cancel();
					setBtnAnim(false);
					rVal = 0;
					vibrateImage.setImageResource(R.drawable.vib_default_dev);
				}
			}
			break;
		// The pass, fail and skip buttons report directly: each sends Vibrator||<result>, finishes
		// and sets isSent.
		case R.id.btn_pass:
			Log.i(TAG, "btn_pass pressed");
			Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
			mTotalResult = "pass";
			String resultStrPass = "Vibrator||" + mTotalResult;
			Log.i(TAG,"test pass and go to next TC");
			finish();
			sendDiagResult(resultStrPass);
			setGdResult(ResultType.PASS);
			isSent = true;
			Log.i(TAG, "[total count] pass");
			break;
		case R.id.btn_fail:
			Log.i(TAG, "btn_fail pressed");
			Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
			mTotalResult = "fail";
			String resultStrFail = "Vibrator||" + mTotalResult;
			Log.i(TAG,"test pass and go to next TC");
			finish();
			sendDiagResult(resultStrFail);
			setGdResult(ResultType.FAIL);
			isSent = true;
			Log.i(TAG, "[total count] fail");
			break;
		case R.id.btn_skip:
			Log.i(TAG, "btn_skip pressed");
			Toast.makeText(this, R.string.skipped, Toast.LENGTH_SHORT).show();
			mTotalResult = "skip";
			String resultStrSkip = "Vibrator||" + mTotalResult;
			Log.i(TAG,"test pass and go to next TC");
			finish();
			sendDiagResult(resultStrSkip);
			setGdResult(ResultType.USKIP);
			isSent = true;
			Log.i(TAG, "[total count] Skip");
			break;
		default:
			// Any other id goes to the base activity's handler.
			super.mOnClick(v);
			break;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops any pattern, restores the start screen and unregisters the accelerometer
		// listener, then normal key handling continues.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (vibrateButton.getVisibility() == View.GONE) {
				vibrateButton.setVisibility(View.VISIBLE);
				vibrator.cancel();
				setBtnAnim(false);
				rVal = 0;
				vibrateImage.setImageResource(R.drawable.vib_default_dev);
			}
			maxDelta = 0;
			mSensorManager.unregisterListener(mListener);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		rVal = 0;
		maxDelta = 0;
		vibrateImage.setImageResource(R.drawable.vib_default_dev);
		mSensorManager.unregisterListener(mListener);
	}

	@Override
	protected void onPause() {
		// Clearing pending START, CHECK and SEND_PASS messages stops any try from continuing while
		// paused. onResume re-registers the listener and restarts stability detection while
		// keeping mTry.
		if(vibrator!=null)vibrator.cancel();
		maxDelta = 0;
		if(mSensorManager!=null)mSensorManager.unregisterListener(mListener);
		mHandler.removeCallbacksAndMessages(null);
		setBtnAnim(false);
		super.onPause();
	}

	/**
	 * Plays the pattern for vibtype, or the auto pulse when mode is true, choosing the vibrate API
	 * by platform level.
	 */
	private void vibrator(int vibtype, boolean mode) { // repeat -1: play the pattern once
		Log.i(TAG, "[GD vibrator] " + vibtype + " " + mode);
		vibrator.cancel();
		// Waveforms alternate off and on durations, starting with off. The auto pattern is one
		// 3000 ms pulse and pattern1 is one 2000 ms pulse. Pattern2 runs off 0, on 0, then off 800
		// and on 400 twice, giving two 400 ms pulses, and pattern3 gives three. So the pulse count
		// equals vibtype, which the quiz buttons match.
		long[] autoPattern = { 0, 3000 };
		long[] pattern1 = {0, 2000};
		long[] pattern2 = {0, 0, 800, 400, 800, 400};
		long[] pattern3 = {0, 0, 600, 400, 600, 400, 600 ,400};
		try {
			// When both conditions hold, a VibrationEffect is built; otherwise the older long[]
			// overloads are used.
			if (SEPVerManager.getSEPApiVer() >= 3001 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Log.i(TAG, "[GD vibrator From R] SEM : " + SEPVerManager.getSEPApiVer());
				VibrationEffect effect = null;
				if (mode) {
					effect = VibrationEffect.createWaveform(autoPattern, -1);
					// CHECK fires 4000 ms after the start, 1000 ms after the 3000 ms pulse ends;
					// the legacy path waits 3100 ms.
					mHandler.sendEmptyMessageDelayed(CHECK, 4000);
				} else {
					switch (vibtype) {
						case 1:
							effect = VibrationEffect.createWaveform(pattern1, -1);
							break;
						case 2:
							effect = VibrationEffect.createWaveform(pattern2, -1);
							break;
						case 3:
							effect = VibrationEffect.createWaveform(pattern3, -1);
							break;
						default:
							break;
					}
					// The quiz buttons blink only in manual mode.
					setBtnAnim(true);
				}

				// Through SemCompat, the effect gets the maximum magnitude type whenever one was
				// built.
				if (effect != null)
					SemCompat.semSetMagnitudeType(effect, SemCompat.SemMagnitudeType.TYPE_MAX);

				if (SEPVerManager.getSEPApiVer() >= 3300) {
					Log.i(TAG, "[GD vibrator vib T]");
					// The VibrationAttributes overload needs API 33; it uses alarm usage with the
					// bypass flag set.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						VibrationAttributes vibrationAttributes = new VibrationAttributes.Builder()
								.setUsage(VibrationAttributes.USAGE_ALARM)
								.setFlags(VibrationAttributes.FLAG_BYPASS_INTERRUPTION_POLICY, VibrationAttributes.FLAG_BYPASS_INTERRUPTION_POLICY)
								.build();

						vibrator.vibrate(effect, vibrationAttributes);
					}
				} else {
					Log.i(TAG, "[GD vibrator vib R ~ S]");

					AudioAttributes audioAttributes = new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_ALARM)
							.setFlags(64).build(); // bypass interruption policy

					vibrator.vibrate(effect, audioAttributes);
				}
			} else {
				// SEM API version for Legacy
				Log.i(TAG, "[GD vibrator ~Q Legacy");
				if (mode) {
					vibrator.vibrate(autoPattern, -1);
					mHandler.sendEmptyMessageDelayed(CHECK, 3100);
				} else {
					switch (vibtype) {
						case 1:
							vibrator.vibrate(pattern1, -1);
							break;
						case 2:
							vibrator.vibrate(pattern2, -1);
							break;
						case 3:
							vibrator.vibrate(pattern3, -1);
							break;
						default:
							break;
					}
					setBtnAnim(true);
				}
			}
		} catch (Exception e) {
			// Any throwable from the vibrate calls is only logged, and the activity stays open.
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/* Make blinking animation */
	public static void setBtnAnim(boolean type) {

			// Passing null clears the animation. The buttons are static fields, so they refer to
			// the views from the most recent onCreate.
			if (type) {
				qBtn1.setAnimation(anim);
				qBtn2.setAnimation(anim);
				qBtn3.setAnimation(anim);
			} else {
				qBtn1.setAnimation(null);
				qBtn2.setAnimation(null);
				qBtn3.setAnimation(null);
			}
	}

	/**
	 * Set when the sysfs file exists; sent as F0_MODEL.
	 */
	private boolean isf0Model = false;
	/**
	 * Created without a Looper, so it runs on the thread that constructs the activity, the main
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "mHandler msg.what: " + msg.what);
			// START polls once a second until the device is stable, then starts a try.
			if (msg.what == START) {
				if (isStable) {
					doTest();
				} else {
					mHandler.sendEmptyMessageDelayed(START,1000);
				}
			} else if (msg.what == CHECK) {
				if (!isSent) {
					// After four tries without a pass, the CHECK that arrives with mTry at 4
					// reports a CHECK result with all the measured maxima. Tries 1 and 3 sample at
					// game rate, and tries 2 and 4 at the fastest rate.
					if (mTry > 3) {
						sendDiagMessage(new GDNotiBundle("TEST_RESULT")
								.putString("MAX_SENSED_VALUE", String.format(Locale.US, "%.3f", maxDelta))
								.putString("MAX_SENSED_VALUE_G", String.format(Locale.US, "%.3f", maxDelta_game))
								.putString("MAX_SENSED_VALUE_F", String.format(Locale.US, "%.3f", maxDelta_fastest))
								.putString("TRY_CNT", Integer.toString(mTry))
								.putBoolean("F0_MODEL", isf0Model));
						setGdResult(ResultType.CHECK);

						isSent = true;
						finish();
					} else {
						mTry++;
						Log.i(TAG, "maxDelta_game : " + maxDelta_game + " maxDelta_fastest : " + maxDelta_fastest);
						
						if (mTry % 2 == 0) {
							samplingMode = SensorManager.SENSOR_DELAY_FASTEST;
							Log.i(TAG, "[SENSOR_DELAY_FASTEST]");
						} else {
							samplingMode = SensorManager.SENSOR_DELAY_GAME;
							Log.i(TAG, "[SENSOR_DELAY_GAME]");
						}
						
						// Re-registering applies the new rate. Zeroing maxDelta makes the next try
						// start from nothing, and START waits a second before trying again.
						maxDelta = 0;
						mSensorManager.unregisterListener(mListener);
						mSensorManager.registerListener(mListener, mSensor, samplingMode);
						
						mHandler.sendEmptyMessageDelayed(START, 1000);
					}
				} else {
					Log.i(TAG, "Sent Already??");
				}
			} else if (msg.what == SEND_PASS) {
				// Posted by the listener once a reading crosses the threshold; it reports PASS
				// with the same measurement fields.
				sendDiagMessage(new GDNotiBundle("TEST_RESULT")
						.putString("MAX_SENSED_VALUE", String.format(Locale.US, "%.3f", maxDelta))
						.putString("MAX_SENSED_VALUE_G", String.format(Locale.US, "%.3f", maxDelta_game))
						.putString("MAX_SENSED_VALUE_F", String.format(Locale.US, "%.3f", maxDelta_fastest))
						.putString("TRY_CNT", Integer.toString(mTry))
						.putBoolean("F0_MODEL", isf0Model));
				setGdResult(ResultType.PASS);
				isSent = true;
				finish();
			} else {
				Log.i(TAG, "Other case..");
			}
		}
	};

	/**
	 * The listener keeps the previous reading and the time of the last processed event across
	 * registrations; before any reading, the previous values are 0.
	 */
	private final SensorEventListener mListener = new SensorEventListener() {
		
		private float lastX;
		private float lastY;
		private float lastZ;
		private float deltaX = 0;
		private float deltaY = 0;
		private float deltaZ = 0;
		private float newX = 0;
		private float newY = 0;
		private float newZ = 0;
		int count = 0;
		private long lastUpdate = 0;
		
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Readings are ignored outside auto mode.
			if (!bAutoTest) return;

			long curTime = System.currentTimeMillis();
			// Events are processed at most once every 500 ms, so each delta compares two single
			// readings at least half a second apart. Example: Z going from 9.80 to 9.45 gives a
			// deltaZ of 0.35, above the default 0.3 threshold.
			if ((curTime - lastUpdate) > 500) {
				lastUpdate = curTime;


				deltaX = Math.abs(lastX - event.values[0]);
				deltaY = Math.abs(lastY - event.values[1]);
				deltaZ = Math.abs(lastZ - event.values[2]);

				Log.i(TAG," lastX : "+lastX+" lastY : "+lastY+" lastZ : "+lastZ);
				Log.i(TAG," newX : "+event.values[0]+" newY : "+event.values[1]+" newZ : "+event.values[2]);
				Log.i(TAG,"deltaX " + deltaX + " deltaY " + deltaY + " deltaZ "
						+ deltaZ);

				lastX = event.values[0];
				lastY = event.values[1];
				lastZ = event.values[2];

				// Only readings from a flat, still device count. The fourth stable reading in a
				// row (count above 3) posts START once.
				if (isStable(3f, event.values[0],event.values[1],event.values[2])) {
					mStableCnt++;
					if (mStableCnt > 3 && !isStable) {
						isStable = true;
						mHandler.sendEmptyMessageDelayed(START, 0);
					}
					// maxDelta also grows while waiting for a try to begin; doTest zeroes it so
					// that only readings from the try count.
					if (Math.max(deltaX, Math.max(deltaY, deltaZ)) > maxDelta) {
						maxDelta = Math.max(deltaX, Math.max(deltaY, deltaZ));
					}

					if (isInTesting) {
						if (samplingMode == SensorManager.SENSOR_DELAY_GAME) {
							if (maxDelta > maxDelta_game) {
								maxDelta_game = maxDelta;
								Log.i(TAG, " maxDelta_game: " + maxDelta_game);
							}
						} else {
							if (maxDelta > maxDelta_fastest) {
								maxDelta_fastest = maxDelta;
								Log.i(TAG, " maxDelta_fastest: " + maxDelta_fastest);
							}
						}
					}

					Log.i(TAG, samplingMode+" maxDelta : " + maxDelta+" isInTesting : "+isInTesting+"  mTry: "+mTry);
					// A pass needs a jump above the threshold while testing with a pattern started
					// (rVal above 0). The listener is removed first, so later readings cannot post
					// another SEND_PASS.
					if (maxDelta > vibrateThreshold && rVal > 0
							&& isInTesting) {
						Log.i(TAG, "maxDelta : "+maxDelta+"  vibrateThreshold "+vibrateThreshold+"  rVal "+rVal);
						mSensorManager.unregisterListener(mListener);
						mHandler.sendEmptyMessage(SEND_PASS);
					}
				} else {
					// Movement or tilt aborts the current try: vibration stops, testing ends, and
					// stability must be counted again from zero.
					Log.i(TAG, "Not Stable!!");
					vibrator.cancel();
					isInTesting = false;
					operation_guide.setText(getString(R.string.vibrator_auto_ready));
					isStable = false;
					mStableCnt = 0;
				}


			}
		}
	};
	/**
	 * Flat means X and Y below the threshold and |Z| above 10 minus the threshold. With 3, the
	 * reading (0.2, -0.5, 9.8) passes since 9.8 > 7, while (0.2, 5.0, 8.0) fails on Y. The sign of
	 * Z is not checked, so face down also counts.
	 */
	private boolean isStable(float threshold, float X, float Y, float Z) {
		float gValue = 10-threshold;
		if (Math.abs(X) < threshold && Math.abs(Y) < threshold && gValue < Math.abs(Z) ) {
			Log.i(TAG, "isStable true");
			return true;
		}
		return false;
	}


	/**
	 * Shows try n of 4, opens the testing window, clears maxDelta and performs a click on the
	 * hidden start button.
	 */
	private void doTest() {
		operation_guide.setText("Try : "+mTry+"/4\n"+getString(R.string.progress_diagnosis));
		isInTesting = true;
		maxDelta = 0;
		vibrateButton.callOnClick();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When handleOnResume returns true, sensor setup is skipped.
		if(handleOnResume())return;

		Log.i(TAG,"onResume");
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		//SensorManager.SENSOR_DELAY_NORMAL = 3, SENSOR_DELAY_UI = 2,SENSOR_DELAY_GAME = 1 SENSOR_DELAY_FASTEST = 0
		
		if (mTry % 2 == 0) {
			// Uses the same parity rule as the CHECK step, so a resume keeps the rate of the
			// current try.
			samplingMode = SensorManager.SENSOR_DELAY_FASTEST;
			Log.i(TAG, "[SENSOR_DELAY_FASTEST]");
		} else {
			samplingMode = SensorManager.SENSOR_DELAY_GAME;
			Log.i(TAG, "[SENSOR_DELAY_GAME]");
		}
		
		// Registered on every resume and removed in onPause.
		mSensorManager.registerListener(mListener, mSensor, samplingMode);

		// A resumed activity always waits for fresh stability before testing again.
		isInTesting = false;
		isStable = false;
		mStableCnt =0;

		Log.i(TAG, "isInTesting : "+isInTesting +"  isStable : "+isStable+" mStableCnt : "+mStableCnt);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves touch events to the views' normal handling.
		return false;
	}

	private Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(MobileDoctor_Manual_Vibrator.this, R.string.pass, Toast.LENGTH_SHORT).show();
			Log.i(TAG, "Pass_vib ");
			mTotalResult = "pass";
			String resultStr = "Vibrator||" + mTotalResult;
			finish();
			sendDiagResult(resultStr);
			setGdResult(ResultType.PASS);
			Log.i(TAG, "[total count] pass");
		}
	};
}
