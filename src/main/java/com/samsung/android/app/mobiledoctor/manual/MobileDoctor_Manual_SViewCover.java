/*
 * Runs a manual cover (hall sensor) diagnostic screen and reports its result. As written, onCreate
 * either stops after the base class's handleOnCreate or reports "not supported" and finishes. The
 * rest of the class is a hall-sensor state machine. CheckingFolderState reads one or two sysfs
 * states through hallIc_by_sysfs and hallIc_by_sysfs2 and steps nHallICTestState through working
 * and release checks, recoloring the marker views as it goes. DisplayResult vibrates and sets
 * RESULT_OK once all four pass flags hold. The machine is driven by the self-reposting 500 ms
 * handler message, by folder key events and by configuration changes, and only the state number
 * survives instance-state saving.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Support;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

@DiagnosticsUnitAnno(DiagCode = "BO0", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_SViewCover extends MobileDoctorBaseActivity {

	private static final String TAG = "SViewCover";

	/**
	 * Finishes and records NS through setGdResult, which writes "0" for both values; unlike doNA,
	 * no diag result message is sent.
	 */
	private void doNS() {
		finish();
		setGdResult(Defines.ResultType.NS);
	}

	/**
	 * Sends the message "Sviewcover||na&&na": the empty middle field gives the two adjacent pipes.
	 */
	private void doNA() {
		mTotalResult = "na" + "&&" + "na";
		String resultMessage = "Sviewcover" + "|" + "|" + mTotalResult;

		finish();
		sendDiagResult(resultMessage);
		setGdResult(Defines.ResultType.NA);
		Log.i(TAG, "[total count] na");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the base class's handling returns true, nothing else in this method runs.
		if (handleOnCreate())
			return;

		Log.i(TAG, "onCreate");
		// Uses the same node that onIsNotTestDisable checks, but whatever isExceptedTest or
		// exists() return, control falls through to doNS.
		File file = new File("/sys/class/sec/sec_key/hall_detect");
		Log.i(TAG, "onCreate1");
		Log.i(TAG, "onCreate isSupport = false");
		if (!isExceptedTest(getDiagCode())) {
			file.exists();
		}
		/* Reported as not supported */
		doNS();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy ");

		String support_bookcover = Support.instance().GetStringById(
				"SUPPORT_BOOK_COVER");
		String dual_lcd_folder = Support.instance().GetStringById(
				"SUPPORT_DUAL_LCD_FOLDER");
		Log.i(TAG, "[SUPPORT_BOOK_COVER = " + support_bookcover);
		Log.i(TAG, "SUPPORT_DUAL_LCD_FOLDER = " + dual_lcd_folder);

		// Only these two configurations drop queued polling messages here; the handler also stops
		// re-posting on its own once isFinishing() is true.
		if ("true".equals(support_bookcover)
				|| "true".equals(dual_lcd_folder)) {
			stopTimer();
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/* Consume the home key */
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}

		String dual_lcd_folder = Support.instance().GetStringById(
				"SUPPORT_DUAL_LCD_FOLDER");
		Log.i(TAG, "SUPPORT_DUAL_LCD_FOLDER = " + dual_lcd_folder);
		// On a dual LCD folder, key code 0 and the folder codes 234 and 235 trigger an immediate
		// state check; the key is still passed on to the base class afterwards.
		if ("true".equals(dual_lcd_folder)
				&&

				(keyCode == 0
						|| keyCode == KEYCODE_FOLDER_OPEN
						|| keyCode == KEYCODE_FOLDER_CLOSE)) {
			Log.i(TAG, "SUPPORT_DUAL_LCD_FOLDERTemporary checking flip status");
			CheckingFolderState(); /* Temporary checking flip status */

		}
		return super.onKeyDown(keyCode, event);
	}

	/** Hall IC Test */
	protected static final int KEY_TIMER_EXPIRED = 0x1;
	/**
	 * Delay in milliseconds between polls, so the state is checked about twice a second.
	 */
	protected static final int MILLIS_IN_SEC = 500;
	protected Handler mTimerHandler;
	/** Folder State */
	public static final int FOLDER_STATE_OPEN = 0;
	/**
	 * These values match what hallIc_by_sysfs returns: 0 open, 1 closed, 2 unreadable or unknown
	 * text.
	 */
	public static final int FOLDER_STATE_CLOSE = 1;
	public static final int FOLDER_STATE_ERROR = 2;
	/** Test Case */
	public static final int TESTCASE_ONCREATE_RELEASE_CHECK = 0;
	/**
	 * Standard path is 0 → 1 → 2 and the cover path is 3 → 4; both continue to 5 → 6 → 7 only when
	 * HALL_IC_TEST_2ND is "true".
	 */
	public static final int TESTCASE_WORKING_CHECK = 1;
	public static final int TESTCASE_RELEASE_CHECK = 2;
	public static final int TESTCASE_CLOSE_CHECK = 3;
	public static final int TESTCASE_OPEN_CHECK = 4;
	public static final int TESTCASE_START_RELEASE_CHECK2 = 5;

	public static final int TESTCASE_WORKING_CHECK2 = 6;
	public static final int TESTCASE_RELEASE_CHECK2 = 7;

	/**
	 * Opaque red, shown on a marker while its sensor is in the active step.
	 */
	public static final int FONT_COLOR_FAILD = 0xFFFF0000;
	public static final int FONT_COLOR_PASS = 0xFF0000FF;

	private Vibrator mVibrator;
	private Timer mSYSFS_FolderChcekingTimer;
	/**
	 * Current TESTCASE_* step; it is the only test state written to the saved instance bundle.
	 */
	private int nHallICTestState;
	private String mTotalResult;
	private TableLayout mHallIcTestTable;
	/**
	 * Looked up only when the matching config flag is "true", and CheckingFolderState touches it
	 * only under the same flag.
	 */
	private MobileDoctor_Manual_SViewCover_Point mHallICPoint;
	private MobileDoctor_Manual_SViewCover_Point mHallICPoint2;

	private TimerTask mmyTask;

	boolean isMenu;

	/**
	 * All four flags must be true for DisplayResult to mark the test passed.
	 */
	private boolean mIsReleasePass;
	private boolean mIsWorkingPass;
	private boolean mIsReleasePass2;
	private boolean mIsWorkingPass2;
	private boolean mIsHallICTestAllPass;

	private boolean mIsPressedBackkey;
	private long mCurrentTime;
	private CountDownTimer _timer;
	/**
	 * Folder key codes matched in onKeyDown.
	 */
	private final int KEYCODE_FOLDER_OPEN = 234;
	private final int KEYCODE_FOLDER_CLOSE = 235;

	public MobileDoctor_Manual_SViewCover() {
		this.mIsReleasePass = false;
		this.mIsWorkingPass = false;
		this.mIsReleasePass2 = false;
		this.mIsWorkingPass2 = false;
		this.mIsHallICTestAllPass = false;
		this.nHallICTestState = TESTCASE_ONCREATE_RELEASE_CHECK;
		this.isMenu = false;

		this.mIsPressedBackkey = false;
		this.mCurrentTime = 0;

		// A no-argument Handler binds to the looper of the thread that constructs the activity.
		this.mTimerHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Ignore any message other than the poll tick.
				if (msg.what != KEY_TIMER_EXPIRED)
					return;

				mIsPressedBackkey = false;
				Log.i(TAG, "handleMessageKEY_TIMER_EXPIRED");

				// Each tick checks the state and queues the next tick 500 ms later, so after
				// startTimer at t=0 checks run at 500, 1000, 1500 ms and so on, until finishing or
				// stopTimer.
				if (!isFinishing()) {
					CheckingFolderState();
					mTimerHandler.sendEmptyMessageDelayed(KEY_TIMER_EXPIRED,
							MILLIS_IN_SEC);
				}
			}
		};
	}

	/**
	 * Queues only the first tick; the handler re-arms itself, so each further call starts another
	 * independent chain.
	 */
	protected void startTimer() {
		Log.i(TAG, "startTimer", null);
		mTimerHandler.sendEmptyMessageDelayed(KEY_TIMER_EXPIRED,
				MILLIS_IN_SEC);
	}

	/**
	 * Removes every pending tick, which ends all running chains.
	 */
	protected void stopTimer() {
		Log.i(TAG, "stopTimer", null);
		mTimerHandler.removeMessages(KEY_TIMER_EXPIRED);
	}

	/**
	 * The result stays RESULT_CANCELED unless all checks passed; vibration is cancelled and the
	 * activity finishes after one second.
	 */
	public void onExit() {
		Log.i(TAG, "onExit" + "mIsHallICTestAllPass: " + mIsHallICTestAllPass);
		if (!mIsHallICTestAllPass) {
			setResult(RESULT_CANCELED);
		}

		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mVibrator.cancel();
				finish();

			}
		}, 1 * 1000);
	}

	public void CheckingFolderState() {
		/* Advances the hall IC test state machine from the current sysfs values */
		int nHallIc_by_sysfs = hallIc_by_sysfs();
		int nHallIc_by_sysfs2 = hallIc_by_sysfs2();
		Log.i(TAG, "CheckingFolderState" + "nHallICTestState: "
				+ nHallICTestState);
		String hall_ic_test = Support.instance().GetStringById("HALL_IC_TEST");
		String hall_ic_test_2nd = Support.instance().GetStringById(
				"HALL_IC_TEST_2ND");

		switch (nHallICTestState) {
		case TESTCASE_ONCREATE_RELEASE_CHECK:
			// Waits for any non-zero reading, so an unreadable sensor (2) also advances to the
			// working check.
			if (nHallIc_by_sysfs == 0) {
				return;
			}
			nHallICTestState = TESTCASE_WORKING_CHECK;

			if ("true".equals(hall_ic_test)) {
				mHallICPoint.setColor(Color.BLACK);
			}
			break;
		case TESTCASE_WORKING_CHECK:
			// Reading 0 completes the working check; DisplayResult then vibrates for 700 ms.
			if (nHallIc_by_sysfs == 0) {
				mIsWorkingPass = true;
				DisplayResult(TESTCASE_WORKING_CHECK);
				nHallICTestState = TESTCASE_RELEASE_CHECK;

				if ("true".equals(hall_ic_test)) {
					mHallICPoint.setColor(FONT_COLOR_FAILD);
				}
			}
			break;
		case TESTCASE_RELEASE_CHECK:
			// Without a second sensor the state stays here. Once all flags are true, repeated
			// readings of 1 are absorbed by DisplayResult's early return.
			if (nHallIc_by_sysfs == 1) {
				mIsReleasePass = true;
				DisplayResult(TESTCASE_RELEASE_CHECK);

				if ("true".equals(hall_ic_test)) {
					mHallICPoint.setColor(Color.BLACK);
				}
				if ("true".equals(hall_ic_test_2nd)) {
					nHallICTestState = TESTCASE_START_RELEASE_CHECK2;
				}
			}
			break;
		case TESTCASE_CLOSE_CHECK:
			// Cover path: closing (1) counts as the working check, reported under the
			// WORKING_CHECK code so DisplayResult's matching branch fires.
			if (nHallIc_by_sysfs == 1) {
				mIsWorkingPass = true;
				DisplayResult(TESTCASE_WORKING_CHECK);
				nHallICTestState = TESTCASE_OPEN_CHECK;

				if ("true".equals(hall_ic_test)) {
					mHallICPoint.setColor(FONT_COLOR_FAILD);
				}
			}
			break;
		case TESTCASE_OPEN_CHECK:
			// Opening (0) counts as the release check, reported under the RELEASE_CHECK code.
			if (nHallIc_by_sysfs == 0) {
				mIsReleasePass = true;
				DisplayResult(TESTCASE_RELEASE_CHECK);

				if ("true".equals(hall_ic_test)) {
					mHallICPoint.setColor(Color.BLACK);
				}
				if ("true".equals(hall_ic_test_2nd)) {
					nHallICTestState = TESTCASE_START_RELEASE_CHECK2;
				}
			}
			break;
		case TESTCASE_START_RELEASE_CHECK2:
			// Still reads the first sensor: it waits until that sensor leaves 1 (value 0 or 2)
			// before the second sensor is tested.
			if (nHallIc_by_sysfs == 1) {
				return;
			}
			nHallICTestState = TESTCASE_WORKING_CHECK2;

			if ("true".equals(hall_ic_test_2nd)) {
				mHallICPoint2.setColor(Color.BLACK);
			}
			break;
		case TESTCASE_WORKING_CHECK2:
			// Steps 6 and 7 read the second sensor: 1 passes working, then 0 passes release. Step
			// 7 is terminal.
			if (nHallIc_by_sysfs2 == 1) {
				mIsWorkingPass2 = true;
				DisplayResult(TESTCASE_WORKING_CHECK2);
				nHallICTestState = TESTCASE_RELEASE_CHECK2;
				if ("true".equals(hall_ic_test_2nd)) {
					mHallICPoint2.setColor(FONT_COLOR_FAILD);
				}
			}
			break;

		case TESTCASE_RELEASE_CHECK2:
			if (nHallIc_by_sysfs2 == 0) {
				mIsReleasePass2 = true;
				DisplayResult(TESTCASE_RELEASE_CHECK2);
				if ("true".equals(hall_ic_test_2nd)) {
					mHallICPoint2.setColor(Color.BLACK);
				}
			}
			break;
		}
	}

	/** Hall IC Test UI initiation */
	private void HallICTestInit() {

		// Without a "mm" unit, the values are used as pixels. With "mm", applyDimension scales all
		// three values by xdpi/25.4: for example, 10 mm at 320 xdpi gives about 126 px.
		if ("true".equals(Support.instance().GetStringById("HALL_IC_TEST"))) {
			mHallICPoint = (MobileDoctor_Manual_SViewCover_Point) findViewById(R.id.hallicpoint);
			mHallICPoint.setVisibility(View.VISIBLE);
			PointF point = Support.instance().GetViewPointFById(
					"HALL_IC_TEST_POINT");
			float xx = point.x;
			float yy = point.y;
			float rr = Support.instance().GetFloatById("HALL_IC_TEST_SIZE");

			String units = Support.instance().GetStringById("HALL_IC_TEST_UNIT");
			Log.i(TAG, "HallICTestInit" + "unit: " + units);
			if ("mm".equalsIgnoreCase(units)) {
				xx = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_MM, point.x,
						getResources().getDisplayMetrics());
				yy = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_MM, point.y,
						getResources().getDisplayMetrics());
				rr = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_MM, rr,
						getResources().getDisplayMetrics());
			}
			mHallICPoint.setRadius(rr);
			mHallICPoint.setPoint(xx, yy);
			Log.i(TAG, "HallICTestInit" + "radius = " + rr);
			Log.i(TAG, "HallICTestInit" + "pxX = " + xx);
			Log.i(TAG, "HallICTestInit" + "pxY = " + yy);
		}

		// With no second sensor, its flags are preset true so a single sensor can reach the
		// all-pass state.
		if ("true".equals(Support.instance().GetStringById("HALL_IC_TEST_2ND"))) {
			mHallICPoint2 = (MobileDoctor_Manual_SViewCover_Point) findViewById(R.id.hallicpoint2);
			mHallICPoint2.setVisibility(View.VISIBLE);

			PointF point2 = Support.instance().GetViewPointFById(
					"HALL_IC_TEST_2ND_POINT");
			float xx = point2.x;
			float yy = point2.y;
			float rr = Support.instance().GetFloatById("HALL_IC_TEST_2ND_SIZE");

			String units = Support.instance().GetStringById(
					"HALL_IC_TEST_2ND_UNIT");
			Log.i(TAG, "HallICTestInit" + "unit2: " + units);
			Log.i(TAG, "HallICTestInit" + "unit2: " + units);
			if ("mm".equalsIgnoreCase(units)) {
				xx = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_MM, point2.x,
						getResources().getDisplayMetrics());
				yy = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_MM, point2.y,
						getResources().getDisplayMetrics());
				rr = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_MM, rr,
						getResources().getDisplayMetrics());
			}
			mHallICPoint2.setRadius(rr);
			mHallICPoint2.setPoint(xx, yy);
			Log.i(TAG, "HallICTestInit" + "radius2 = " + rr);
			Log.i(TAG, "HallICTestInit" + "pxX2 = " + xx);
			Log.i(TAG, "HallICTestInit" + "pxY2 = " + yy);
		} else {
			mIsReleasePass2 = true;
			mIsWorkingPass2 = true;
		}

		// The state is reset here; cover configurations override it just below.
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		nHallICTestState = TESTCASE_ONCREATE_RELEASE_CHECK;
		/* Book cover / dual LCD folder start with the close check */
		String support_bookcover = Support.instance().GetStringById(
				"SUPPORT_BOOK_COVER");
		String dual_lcd_folder = Support.instance().GetStringById(
				"SUPPORT_DUAL_LCD_FOLDER");
		Log.i(TAG, "SUPPORT_BOOK_COVER = " + support_bookcover);
		Log.i(TAG, "SUPPORT_DUAL_LCD_FOLDER = " + dual_lcd_folder);
		if ("true".equals(support_bookcover)
				|| "true".equals(dual_lcd_folder)) {
			nHallICTestState = TESTCASE_CLOSE_CHECK;
		}

		// A 1000 ms countdown with one tick whose onTick is empty; it does nothing until start()
		// is called, then finishes the activity about one second later.
		_timer = new CountDownTimer(1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				Log.i(TAG, "onFinish" + "onFinish Countdown Timer End");
				mIsPressedBackkey = false;
				mVibrator.cancel();
				finish();
			}
		};
	}

	private void DisplayResult(int nCurrentTest) {
		Log.i(TAG, "DisplayResult " + "mIsWorkingPass = " + mIsWorkingPass
				+ ", mIsReleasePass : " + mIsReleasePass
				+ " mIsWorkingPass2 = " + mIsWorkingPass2
				+ ", mIsReleasePass2 : " + mIsReleasePass2);
		Log.i(TAG, "DisplayResult" + "nCurrentTest = " + nCurrentTest);

		// After all checks pass, later calls neither vibrate nor set the result again.
		if (mIsHallICTestAllPass) {
			return;
		}

		// Each branch vibrates for 700 ms only when the step's flag was just set by the caller.
		if ((nCurrentTest == TESTCASE_WORKING_CHECK) && mIsWorkingPass) {
			mVibrator.vibrate(700);
		}

		if ((nCurrentTest == TESTCASE_RELEASE_CHECK) && mIsReleasePass) {
			mVibrator.vibrate(700);
		}

		if ((nCurrentTest == TESTCASE_WORKING_CHECK2) && mIsWorkingPass2) {
			mVibrator.vibrate(700);
		}

		if ((nCurrentTest == TESTCASE_RELEASE_CHECK2) && mIsReleasePass2) {
			mVibrator.vibrate(700);
		}

		// Once all four flags are true the result becomes RESULT_OK; onExit keeps that result
		// instead of cancelling.
		if (mIsWorkingPass && mIsReleasePass && mIsWorkingPass2
				&& mIsReleasePass2) {
			mIsHallICTestAllPass = true;
			setResult(RESULT_OK);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChangedonConfigurationChanged");
		// Re-checks immediately instead of waiting for the next poll tick.
		CheckingFolderState();
	}

	/**
	 * With SUPPORT_BOOK_COVER "true", the text "OPEN" maps to 0 and "CLOSE" to 1. Otherwise raw
	 * "0" maps to 1 and "1" to 0. Anything else, including "" from a failed read, or an exception
	 * returns 2.
	 */
	private int hallIc_by_sysfs() {
		Log.i(TAG, "hallIc_by_sysfs", null);
		String state;
		String filepath;
		try {
			filepath = Support.instance().GetStringById("PATH_HALLIC_STATE");
			state = readOneLine(filepath);
			Log.i(TAG, "hallIc_by_sysfs" + "state value ( " + state + " )");

			String support_bookcover = Support.instance().GetStringById(
					"SUPPORT_BOOK_COVER");

			if ("true".equals(support_bookcover)) {
				if (state.equals("OPEN")) {
					return 0;
				} else if (state.equals("CLOSE")) {
					return 1;
				}
			} else {
				if (state.equals("0")) {
					return 1;
				} else if (state.equals("1")) {
					return 0;
				}
			}
		} catch (Exception ex) {
			Log.i(TAG, "hallIc_by_sysfs" + "Exception");
		}

		return 2;
	}

	/**
	 * Returns the first line trimmed, or "" when the file cannot be opened or read or is empty; it
	 * never returns null.
	 */
	private String readOneLine(String fname) {
		BufferedReader brd;
		String line = null;
		Log.i(TAG, "readOneLine" + "filepath: " + fname);
		try {
			brd = new BufferedReader(new FileReader(fname), 8096);
			try {
				line = brd.readLine();
				if (null != line) {
					line = line.trim();
				}
			} catch (IOException ex) {
				line = "";
				ex.printStackTrace();
			} finally {
				try {
					brd.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} catch (IOException ex) {
			line = "";
			ex.printStackTrace();
		}

		if (null == line) {
			line = "";
		}
		return line;
	}

	/**
	 * Same mapping as hallIc_by_sysfs on PATH_HALLIC_STATE2, and the book-cover flag picks text or
	 * numeric mode here as well.
	 */
	private int hallIc_by_sysfs2() {
		Log.i(TAG, "hallIc_by_sysfs", null);
		String state;
		String filepath;

		try {
			filepath = Support.instance().GetStringById("PATH_HALLIC_STATE2");
			state = readOneLine(filepath);
			Log.i(TAG, "hallIc_by_sysfs2" + "state value ( " + state + " )");

			String support_bookcover = Support.instance().GetStringById(
					"SUPPORT_BOOK_COVER");

			if ("true".equals(support_bookcover)) {
				if (state.equals("OPEN")) {
					return 0;
				} else if (state.equals("CLOSE")) {
					return 1;
				}
			} else {
				if (state.equals("0")) {
					return 1;
				} else if (state.equals("1")) {
					return 0;
				}
			}
		} catch (Exception ex) {
			Log.i(TAG, "hallIc_by_sysfs" + "Exception");
		}

		return 2;
	}

	@Override
	protected void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		Log.i(TAG, "onSaveInstanceStateputInt" + "State:" + nHallICTestState);
		// Pass flags and marker colors are not saved, so after recreation the step continues while
		// those restart from constructor values.
		saveInstanceState.putInt("nHallICTestState", nHallICTestState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle restoreInstanceState) {
		super.onRestoreInstanceState(restoreInstanceState);
		Log.i(TAG, "onRestoreInstanceStatenow" + "State:" + nHallICTestState);
		// getInt gives 0, the first step, when the key is absent.
		nHallICTestState = restoreInstanceState.getInt("nHallICTestState");
		Log.i(TAG, "onRestoreInstanceStategetInt" + "State:" + nHallICTestState);
	}

	@Override
	public void mOnClick(View v) {
		// Each button finishes, sends "Sviewcover||<a>&&<b>" and records the GD result; the method
		// keeps running after finish(). Skip sends "na&&skip".
		switch (v.getId()) {
		case R.id.btn_fail:

			Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();

			mTotalResult = "fail" + "&&" + "fail";

			String resultMessage = "Sviewcover" + "|" + "|" + mTotalResult;

			Log.i(TAG, "HallIC test finish");
			finish();
			sendDiagResult(resultMessage);
			setGdResult(Defines.ResultType.FAIL);
			Log.i(TAG, "[total count] fail");
			break;
		case R.id.btn_pass:

			Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();

			mTotalResult = "pass" + "&&" + "pass";
			resultMessage = "Sviewcover" + "|" + "|" + mTotalResult;

			Log.i(TAG, "HallIC test finish");
			finish();
			sendDiagResult(resultMessage);
			setGdResult(Defines.ResultType.PASS);
			Log.i(TAG, "[total count] pass");
			break;
		case R.id.btn_skip:
			Toast.makeText(this, R.string.skip, Toast.LENGTH_SHORT).show();

			mTotalResult = "na" + "&&" + "skip";
			resultMessage = "Sviewcover" + "|" + "|" + mTotalResult;

			Log.i(TAG, "HallIC test finish");
			finish();
			sendDiagResult(resultMessage);
			setGdResult(Defines.ResultType.USKIP);
			Log.i(TAG, "[total count] Skip");
			break;
		default:
			super.mOnClick(v);
			break;
		}
	}

	/**
	 * Both values get the same word; a type with no branch, such as NS, writes "0".
	 */
	private void setGdResult(Defines.ResultType resultType) {
		GdResultTxt txt = new GdResultTxt(//
				"BO", //
				"SView", //
				Utils.getResultString(resultType));
		String result = "0";
		if (resultType == Defines.ResultType.PASS) {
			result = "pass";
		} else if (resultType == Defines.ResultType.FAIL) {
			result = "fail";
		} else if (resultType == Defines.ResultType.NA) {
			result = "na";
		} else if (resultType == Defines.ResultType.USKIP) {
			result = "skip";
		}
		txt.addValue("Result_Working", result);
		txt.addValue("Result_Release", result);

		GdResultTxtBuilder builder = new GdResultTxtBuilder(this,
				Utils.getResultString(resultType),
				getDiagCode(), "", txt);
		setResult(resultType, builder);
	}

	@Override
	public void handleGdException(GDBundle bundle) {
		setGdResult(Defines.ResultType.NA);
	}

	@Override
	protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int what) {
		setGdResult(resultType);
	}

	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager dim,
			GDBundle bundle) {
		File file = new File("/sys/class/sec/sec_key/hall_detect");
		String hall_ic_test = Support.instance().GetStringById("HALL_IC_TEST");
		// Returns false only when hall_detect exists and HALL_IC_TEST is anything but "false",
		// including when the setting is unset.
		if (file.exists() && !"false".equals(hall_ic_test)) {
			return false;
		}

		return true;
	}
}
