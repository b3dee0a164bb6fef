/*
 * Runs a manual check for foldable devices in two phases: a pre-test that counts CLOSE events from
 * a folding-state sensor until three have been seen, then a touch test where the user must hold
 * two circles at a time on the screen. The Handler drives the flow. PRE_TEST registers the sensor
 * listener, FINISH_PRETEST arms the touch listeners, and CHECK polls checkCondition every 200 ms
 * until a result is sent. The touch listeners write shared touch flags that checkCondition reads.
 * sendResult reports both step outcomes with screenshots and then finishes. Static counters and
 * the saved display density outlive a single activity instance and are cleared in setGdResult.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.LtUtil;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.view.SemWindowManager;

/**
 * Per-run state is split. Instance fields are reset by init on each launch. The static fields
 * close_cnt, sensorChecked, isChangedDensity, mDensityBefore and isSent persist across instances
 * until setGdResult, rollBackDensity or init clears them.
 */
@DiagnosticsUnitAnno(DiagCode = "AY2", DiagOrder = 30380, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Folding_Flating extends MobileDoctorBaseActivity {
	private static final String TAG = "MobileDoctor_Manual_Folding_Flating";
	/**
	 * These three values are compared by exact float equality against sensorEvent.values[0] in
	 * FoldingStateListener.
	 */
	private static final float TABLE_MODE_EVENT_CLOSE = 0.0F;
	private static final float TABLE_MODE_EVENT_HALF_FOLDED = 1.0F;
	private static final float TABLE_MODE_EVENT_OPEN = 2.0F;
	/**
	 * These are message codes for mHandler. CHECK re-posts itself, PRE_TEST starts the sensor
	 * phase, and FINISH_PRETEST starts the touch phase.
	 */
	private static final int CHECK = 0;
	private static final int PRE_TEST = 1;
	private static final int FINISH_PRETEST = 2;

	TextView mText;
	TextView mTextPreTest;
	TextView mText_result;
	Button inside1;
	Button inside2;
	Button outside1;
	Button outside2;
	ImageView GuideLine;
	ImageView allow_1;
	ImageView allow_2;
	ImageView allow_3;
	ImageView allow_4;

	/**
	 * Set true only for the models that get the landscape layout in onCreate.
	 */
	private boolean isVerticalmodel;
	/**
	 * Step 0 expects the two inner circles to be held. Step 1 expects the two outer circles.
	 * checkCondition moves the test from 0 to 1 once step 0 has a verdict and all four circles are
	 * released.
	 */
	int mStep;
	/**
	 * Each flag is set on ACTION_DOWN and cleared on ACTION_UP by the listeners installed in
	 * doReady4FlatTest, and read on every CHECK poll.
	 */
	boolean isTouched_Out1;
	boolean isTouched_Out2;
	boolean isTouched_In1;
	boolean isTouched_In2;
	/**
	 * Static so that rollBackDensity can restore the user's density even if it runs on a later
	 * instance.
	 */
	private static boolean isChangedDensity;
	private static int mDensityBefore;
	/**
	 * Static once-only guard for sendResult. Once it is set, the CHECK loop stops re-posting
	 * itself.
	 */
	static boolean isSent;
	boolean isMenu = false;

	/**
	 * Verdicts of step 0 (_1) and step 1 (_2). sendResult maps each pair to "pass", "fail" or
	 * "NotTest".
	 */
	boolean pass_1;
	boolean fail_1;
	boolean pass_2;
	boolean fail_2;
	/**
	 * Counts consecutive CHECK polls with the same touch pattern. After a pattern change the first
	 * poll makes it 1, and the poll that finds it at 15 records the verdict. That is the 16th
	 * poll, about 3.2 s of steady holding at 200 ms per poll.
	 */
	int times;
	/**
	 * Number of counted CLOSE events. When it is 3 or more at onCreate, the pre-test is skipped.
	 */
	private static int close_cnt;
	/**
	 * Ensures each close is counted once. It is set on the first CLOSE event and re-armed only by
	 * an OPEN event.
	 */
	private static boolean sensorChecked;

	private String mTotalResult;
	private SensorManager mSensorManager;
	private Sensor mFoldingSensor;
  /**
   * Starts at the OPEN value and is overwritten with every sensor reading.
   */
  private float mFoldingState = 2.0f;
	private FoldingStateListener mFoldingSensorEvtListener = new FoldingStateListener();
  private String TestInfo_1 = "";
	private String TestInfo_2 = "";
	/**
	 * Pattern seen on the previous poll, compared with the current one to detect changes.
	 */
	private String touchStatus = "";
	/**
	 * Screenshot bytes taken when each step reaches its verdict. sendResult Base64-encodes them
	 * when they are non-null.
	 */
	byte[] imageBuffer1;
	byte[] imageBuffer2;

	/**
	 * Set in checkCondition when step 1 starts on F70, SCV47 or SCG04 models, and reported as
	 * "Is181".
	 */
	private boolean is181_model = false;

	/**
	 * All phase changes and polling run on this handler's thread, so the touch flags, times and
	 * mStep are read and written in one sequence.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == CHECK) {
				checkCondition();
				// sendResult has run, so polling stops. Otherwise the next check is posted 200 ms
				// later.
				if(isSent){
					mHandler.removeMessages(CHECK);
				}else{
					mHandler.sendEmptyMessageDelayed(CHECK, 200);
				}
			}else if (msg.what == PRE_TEST) {
				mTextPreTest.setText(getString(R.string.folding_flating_preTest) + "(" + close_cnt + "/3)");
				doPreTest();
			}else if (msg.what == FINISH_PRETEST) {
				// The touch listeners are installed before the first CHECK, so polls only start
				// once touches can be recorded.
				doReady4FlatTest();
				mHandler.sendEmptyMessageDelayed(CHECK, 200);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (handleOnCreate()) return;

		Log.i(TAG, "onCreate");

		// Three outcomes: an excepted diag code reports NA, a model in the foldable list runs the
		// test, and any other model reports NS. The model list matches the one in
		// onIsNotTestDisable.
		if (isExceptedTest(getDiagCode())) {
			doNA();
		} else if ((Common.isFolderableModels() ||
					  Build.MODEL.contains("F70")|| Build.MODEL.contains("SCV47") || Build.MODEL.contains("SCG04")||
					  Build.MODEL.contains("F91")||Build.MODEL.contains("F71")||Build.MODEL.contains("F93")||Build.MODEL.contains("SC-55C")||Build.MODEL.contains("SCG16")
					  ||Build.MODEL.contains("F72")||Build.MODEL.contains("SC-54C")||Build.MODEL.contains("SCG17")
					  ||Build.MODEL.contains("W7023")||Build.MODEL.contains("F73")||Build.MODEL.contains("SCG23")||Build.MODEL.contains("SC-54D")||Build.MODEL.contains("W7024")
					  ||Build.MODEL.contains("F74")||Build.MODEL.contains("SCG29")||Build.MODEL.contains("SC-54E")||Build.MODEL.contains("W7025"))) {
					  // This subset of models is forced to landscape and uses
					  // activity_folding_flating. The rest of the list uses the 4profit layout.
					  if(Build.MODEL.contains("F70")||Build.MODEL.contains("SCV47") ||Build.MODEL.contains("SCG04")||Build.MODEL.contains("F71")||Build.MODEL.contains("F72")||Build.MODEL.contains("SC-54C")
						  ||Build.MODEL.contains("SCG17")||Build.MODEL.contains("W7023")||Build.MODEL.contains("F73")||Build.MODEL.contains("SCG23")
						  ||Build.MODEL.contains("SC-54D")||Build.MODEL.contains("W7024")||Build.MODEL.contains("F74")||Build.MODEL.contains("SCG29")||Build.MODEL.contains("SC-54E")||Build.MODEL.contains("W7025")) {
				  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				  setContentView(R.layout.activity_folding_flating);
				  isVerticalmodel = true;
			  } else {
				  setContentView(R.layout.activity_folding_flating_4profit);
			  }
			  // Forces density 480 before the views are measured. The saved value is restored
			  // later by rollBackDensity.
			  getResulition();
			  init();
			  int height = Common.getDeviceHeight(this);
			  int width = Common.getDeviceWidth(this);
			  // On O_MR1 and later, height and width are replaced with the real display metrics,
			  // and the window is made fullscreen and allowed to draw into the cutout.
			  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
					// LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
					try {
					  getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
						  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						  View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						  View.SYSTEM_UI_FLAG_FULLSCREEN |
						  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
						  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						  WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
						  WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

					  DisplayMetrics displayMericsOri = new DisplayMetrics();
					  getWindowManager().getDefaultDisplay().getRealMetrics(displayMericsOri);
					  height = displayMericsOri.heightPixels;
					  width = displayMericsOri.widthPixels;

					  Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
					  WindowManager.LayoutParams lp = getWindow().getAttributes();
					  lp.layoutInDisplayCutoutMode =
						  WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
					  getWindow().setAttributes(lp);
					} catch (NoSuchFieldError e) {
					  Log.i(TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
					}
			  }

			  setTitleDescriptionText(getResources().getString(R.string.folding_flating_title),
			  getResources().getString(R.string.folding_flating_guide));
			  // Starts with the FAIL popup style. checkCondition switches to PASS_FAIL only when
			  // step 1 passes.
			  setResultPopupStyle(Defines.ResultPopupStyle.FAIL);

			  outside1 = (Button)findViewById(R.id.ouside_1);
			  inside1 = (Button)findViewById(R.id.inside_1);
			  inside2 = (Button)findViewById(R.id.inside_2);
			  outside2 = (Button)findViewById(R.id.outside_2);
			  mText = (TextView)findViewById(R.id.textView);
			  mText_result = (TextView)findViewById(R.id.result_textView);
			  mTextPreTest = (TextView)findViewById(R.id.textViewPreTest);
		  inside1 = (Button)findViewById(R.id.inside_1);
			  GuideLine = (ImageView)findViewById(R.id.imageViewGuide);

			  allow_1 = (ImageView)findViewById(R.id.allow_1);
			  allow_2 = (ImageView)findViewById(R.id.allow_2);
			  allow_3 = (ImageView)findViewById(R.id.allow_3);
			  allow_4 = (ImageView)findViewById(R.id.allow_4);

			  GuideLine.setVisibility(View.INVISIBLE);
			  allow_1.setVisibility(View.INVISIBLE);
			  allow_2.setVisibility(View.INVISIBLE);
			  allow_3.setVisibility(View.INVISIBLE);
			  allow_4.setVisibility(View.INVISIBLE);

			  mText.setText(getString(R.string.folding_flating_title));
			  mText_result.setVisibility(View.INVISIBLE);

			  // All circles start fully transparent. doReady4FlatTest later reveals the inner
			  // pair, and checkCondition reveals the outer pair at step 1.
			  inside1.setAlpha(0);
			  inside2.setAlpha(0);
			  outside1.setAlpha(0);
			  outside2.setAlpha(0);

			  // Because close_cnt is static, a relaunch after three closes goes straight to the
			  // touch test.
			  if (close_cnt >= 3) {
				  mHandler.sendEmptyMessageDelayed(FINISH_PRETEST, 200);
			  } else {
				  mHandler.sendEmptyMessageDelayed(PRE_TEST, 200);
			  }
		} else {
			doNS();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int mKeyCode = keyCode;
		// Menu, app switch and home all reach the base class as KEYCODE_MENU.
		if (mKeyCode == KeyEvent.KEYCODE_MENU || mKeyCode == KeyEvent.KEYCODE_APP_SWITCH || mKeyCode == KeyEvent.KEYCODE_HOME) {
			Log.i(TAG, "onKeyDown : KEYCODE_MENU");
			mKeyCode = KeyEvent.KEYCODE_MENU;
		}
		return super.onKeyDown(mKeyCode, event);
	}


	/**
	 * Returns true (test disabled) unless the device is foldable per Common or its model contains
	 * one of the listed strings. The list is the same one used in onCreate.
	 */
	public static boolean onIsNotTestDisable(Context mContext, DeviceInfoManager mgr, final GDBundle bd) {
		return !(Common.isFolderableModels() ||
			Build.MODEL.contains("F70")|| Build.MODEL.contains("SCV47")|| Build.MODEL.contains("SCG04")||
			Build.MODEL.contains("F91")||Build.MODEL.contains("F71")||Build.MODEL.contains("F93")||Build.MODEL.contains("SC-55C")||Build.MODEL.contains("SCG16")
				||Build.MODEL.contains("F72")||Build.MODEL.contains("SC-54C")||Build.MODEL.contains("SCG17")
				||Build.MODEL.contains("W7023")||Build.MODEL.contains("F73")||Build.MODEL.contains("SCG23")||Build.MODEL.contains("SC-54D")||Build.MODEL.contains("W7024")
				||Build.MODEL.contains("F74")||Build.MODEL.contains("SCG29")||Build.MODEL.contains("SC-54E")||Build.MODEL.contains("W7025"));


	}

	/**
	 * Resets the per-run progress. isSent is static, so clearing it here lets a new instance send
	 * its own result.
	 */
	private void init() {
		mStep = 0;
		times = 0;
		pass_1 = false;
		pass_2 = false;
		fail_1 = false;
		fail_2 = false;
		isSent = false;
	}

	/**
	 * Called on every CHECK poll. It records the current touch pattern, then either counts toward
	 * a verdict or does nothing, depending on mStep and which circles are held.
	 */
	private void checkCondition(){
		// Any change restarts the hold count. For example, going from "23" to "234" while holding
		// sets times back to 0.
		if(!touchStatus.equals(getResultInfo())){
			Log.i(TAG,"status changed!!");
			times = 0;
		}
		touchStatus = getResultInfo();

		// First step decided and every circle released: switch to the outer-circle step
		if((!isTouched_In1&&!isTouched_In2&&!isTouched_Out1&&!isTouched_Out2)&&(pass_1||fail_1)){
			mStep = 1;
			if(Build.MODEL.contains("F70")|| Build.MODEL.contains("SCV47")||Build.MODEL.contains("SCG04")){
				mText.setText(getString(R.string.folding_flating_181));
				is181_model=true;
			}else{
				mText.setText(getString(R.string.folding_flating_181_5));
			}
			mText_result.setVisibility(View.INVISIBLE);
			outside1.setBackgroundResource(R.drawable.circle_inactive_2);
			outside2.setBackgroundResource(R.drawable.circle_inactive_2);
			outside1.setAlpha(100);
			outside2.setAlpha(100);
			inside1.setAlpha(0);
			inside2.setAlpha(0);
		}

		// In step 0, holding both inner circles is the OK case. Any held pair that includes an
		// outer circle is the NG case. A single circle, or none, matches neither case and does not
		// count.
		if(mStep == 0){
			if(isTouched_In1&&isTouched_In2){
				Log.i(TAG,"OK conditions");
				if(times == 15){
					Log.i(TAG,"PASS!!  mStep : "+mStep);
					mText_result.setText("PASS");
					mText_result.setVisibility(View.VISIBLE);
					imageBuffer1 = Utils.saveScreenShot(this, getWindow().getDecorView(), null);
					pass_1 = true;
					TestInfo_1 = getResultInfo();
				}else{
					times += 1;
				}
				// An outer circle pressed while the inner pair is held is greyed rather than shown
				// as a red warning.
				if(isTouched_Out1){
					outside1.setBackgroundResource(R.drawable.circle_inactive_2);
					outside1.setAlpha(0.2f);
					allow_1.setVisibility(View.INVISIBLE);
				}
				if(isTouched_Out2){
					outside2.setBackgroundResource(R.drawable.circle_inactive_2);
					outside2.setAlpha(0.2f);
					allow_4.setVisibility(View.INVISIBLE);
				}
			}else if((isTouched_Out1&&isTouched_Out2)||(isTouched_In1&&isTouched_Out2)||(isTouched_Out1&&isTouched_In2)){
				Log.i(TAG,"NG conditions");
				if(times == 15){
					Log.i(TAG,"FAIL!!  mStep : "+mStep);
					mText_result.setText("FAIL    ");
					mText_result.setVisibility(View.VISIBLE);
					imageBuffer1 = Utils.saveScreenShot(this, getWindow().getDecorView(), null);
					fail_1 = true;
					TestInfo_1 = getResultInfo();
				}else{
					times += 1;
				}
			}else{
				Log.i(TAG,"No conditions");
			}
		}else{
			// Step 1 mirrors step 0 with the roles swapped: both outer circles are OK, and any
			// pair that includes an inner circle is NG.
			if(isTouched_Out1&&isTouched_Out2){
				Log.i(TAG,"OK conditions");
				if(times == 15){
          Log.i(TAG,"PASS!!  mStep : "+mStep);
					setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
					mText_result.setText("PASS");
					mText_result.setVisibility(View.VISIBLE);
					pass_2 = true;
					TestInfo_2 = getResultInfo();
					imageBuffer2 = Utils.saveScreenShot(this, getWindow().getDecorView(), null);
					// Only a step-1 verdict sends the result automatically. A step-0 verdict only
					// unlocks step 1.
					sendResult("AUTO");
				}else{
					times += 1;
				}
				if(isTouched_In1){
					inside1.setBackgroundResource(R.drawable.circle_inactive_2);
					inside1.setAlpha(0.2f);
					allow_2.setVisibility(View.INVISIBLE);
				}
				if(isTouched_In2){
					inside2.setBackgroundResource(R.drawable.circle_inactive_2);
					inside2.setAlpha(0.2f);
					allow_3.setVisibility(View.INVISIBLE);
				}
			}else if((isTouched_In1&&isTouched_In2)||(isTouched_In1&&isTouched_Out2)||(isTouched_Out1&&isTouched_In2)){
				Log.i(TAG,"NG conditions");
				if(times == 15){
					Log.i(TAG,"FAIL!!  mStep : "+mStep);
					mText_result.setText("FAIL");
					mText_result.setVisibility(View.VISIBLE);
					fail_2 = true;
					TestInfo_2 = getResultInfo();
					imageBuffer2 = Utils.saveScreenShot(this, getWindow().getDecorView(), null);
					sendResult("AUTO");
				}else{
					times += 1;
				}
			}else{
				Log.i(TAG,"No conditions");
			}
		}
	}

	/**
	 * Builds a TEST_RESULT bundle with both step outcomes, their touch patterns, the Is181 flag
	 * and the screenshots. It then sets the GD result from the trigger and finishes. The static
	 * isSent makes every call after the first return early.
	 */
	private void sendResult(String trigger){
		Log.i(TAG,"sendResult : "+trigger);
		if(isSent){
			return;
		}else{
			isSent = true;
		}
		Log.i(TAG,"TestResult_1 : "+pass_1+"/ "+TestInfo_1);
		Log.i(TAG,"TestResult_2 : "+pass_2+"/ "+TestInfo_2);
		GDNotiBundle bundle = new GDNotiBundle("TEST_RESULT");
		// Pass takes priority over fail, and neither gives "NotTest". For example, pass_1=false
		// and fail_1=true gives "fail".
		bundle.putString("TestResult_1" , pass_1==true?"pass":fail_1==true?"fail":"NotTest").putString("Info_1", TestInfo_1)
				.putString("TestResult_2" , pass_2==true?"pass":fail_2==true?"fail":"NotTest").putString("Info_2", TestInfo_2)
					.putBoolean("Is181", is181_model);

		// Encoding failures are caught so the bundle is still sent, just without the images.
		try {
			if (imageBuffer1 != null) {
				bundle.putString("IMAGE1", Base64.encodeToString(imageBuffer1, Base64.DEFAULT));
			}

			if (imageBuffer2 != null) {
				bundle.putString("IMAGE2", Base64.encodeToString(imageBuffer2, Base64.DEFAULT));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

		sendDiagMessage(bundle);
		// AUTO yields PASS only when both steps passed. For example, step 0 failing and step 1
		// passing gives FAIL. The other triggers come from the pass, fail and skip buttons.
		if("AUTO".equals(trigger)){
			if(pass_1&&pass_2){
				Log.i(TAG, "[total count] " + "pass");
				setGdResult(Defines.ResultType.PASS);
			}else{
				Log.i(TAG, "[total count] " + "fail");
				setGdResult(Defines.ResultType.FAIL);
			}
		}else if("pass".equals(trigger)){
			Log.i(TAG, "[total count] " + "pass");
			setGdResult(Defines.ResultType.PASS);
		}else if("fail".equals(trigger)){
			Log.i(TAG, "[total count] " + "fail");
			setGdResult(Defines.ResultType.FAIL);
		}else if("skip".equals(trigger)){
			Log.i(TAG, "[total count] " + "skip");
			setGdResult(Defines.ResultType.USKIP);
		}else {
			Log.i(TAG,"No case!!");
		}

		// Finishing happens after setGdResult, which has already restored the density and reset
		// the static counters.
		finish();
	}

	/**
	 * Encodes the held circles as digits in a fixed order: 1=Out1, 2=In1, 3=In2, 4=Out2. Both
	 * inner circles give "23", and none gives "". The fixed order makes the same set of fingers
	 * produce the same string in any press order, which the change detection in checkCondition
	 * relies on.
	 */
	private String getResultInfo(){
		String info_1 = "";
		if(isTouched_Out1){
			info_1 += "1";
		}
		if(isTouched_In1){
			info_1 += "2";
		}
		if(isTouched_In2){
			info_1 += "3";
		}
		if(isTouched_Out2){
			info_1 += "4";
		}

		return info_1;
	}

	/**
	 * Shows the guide and the inner circles, then installs the four touch listeners. Each listener
	 * only updates its flag and its circle's look; checkCondition decides the result.
	 */
	private void doReady4FlatTest(){
		mTextPreTest.setVisibility(View.INVISIBLE);
		GuideLine.setVisibility(View.VISIBLE);
		mText.setText(getString(R.string.folding_flating_178_5));
		inside1.setAlpha(100);
		inside2.setAlpha(100);

		// Every listener returns false, so the Button's own touch handling still runs after the
		// flag is updated.
		outside1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent ev) {
				final int action = ev.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						isTouched_Out1 = true;
						// In step 0 an outer press is a warning in red. The exception is when the
						// inner pair is already held and counting (times>0), in which case the
						// circle is greyed instead.
						if(mStep == 0){
							if(times>0&&isTouched_In1&&isTouched_In2){
								outside1.setBackgroundResource(R.drawable.circle_inactive_2);
								outside1.setAlpha(0.2f);
								allow_1.setVisibility(View.INVISIBLE);
							}else{
              outside1.setAlpha(100);
							outside1.setBackgroundResource(R.drawable.circle_active_red_2);
							allow_1.setImageResource(R.drawable.allow_red);
							allow_1.setVisibility(View.VISIBLE);
							}
						}else{
							outside1.setBackgroundResource(R.drawable.circle_active_2);
							allow_1.setImageResource(R.drawable.allow);
							allow_1.setVisibility(View.VISIBLE);
						}
						Log.i(TAG, "outside1 ACTION_DOWN");
						break;
					case MotionEvent.ACTION_UP:
						isTouched_Out1 = false;
						allow_1.setVisibility(View.INVISIBLE);
						// In step 0 a released outer circle becomes invisible again. In step 1 it
						// returns to the inactive drawable.
						if(mStep == 0){
						outside1.setAlpha(0);
						}else{
							outside1.setBackgroundResource(R.drawable.circle_inactive_2);
						}
						Log.i(TAG, "outside1 ACTION_UP");
						break;
				}
				return false;
			}
		});
		outside2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent ev) {
				final int action = ev.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						isTouched_Out2 = true;
						if(mStep == 0){
							if(times>0&&isTouched_In1&&isTouched_In2){
								outside2.setBackgroundResource(R.drawable.circle_inactive_2);
								outside2.setAlpha(0.2f);
								allow_4.setVisibility(View.INVISIBLE);
							}else{
							outside2.setAlpha(100);
							outside2.setBackgroundResource(R.drawable.circle_active_red_2);
							allow_4.setImageResource(R.drawable.allow_red);
							allow_4.setVisibility(View.VISIBLE);
							}
						}else{
							outside2.setBackgroundResource(R.drawable.circle_active_2);
							allow_4.setImageResource(R.drawable.allow);
							allow_4.setVisibility(View.VISIBLE);
						}
						Log.i(TAG, "outside2 ACTION_DOWN");
						break;
					case MotionEvent.ACTION_UP:
						isTouched_Out2 = false;
						allow_4.setVisibility(View.INVISIBLE);
						if(mStep == 0){
						outside2.setAlpha(0);
						}else{
							outside2.setBackgroundResource(R.drawable.circle_inactive_2);
						}
						Log.i(TAG, "outside2 ACTION_UP");
						break;
				}
				return false;
			}
		});
		inside1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent ev) {
				final int action = ev.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						isTouched_In1 = true;
						// Inner circles mirror the outer logic. They are red warnings during step
						// 1 and normal active circles during step 0.
						if(mStep == 1){
							if(times>0&&isTouched_Out1&&isTouched_Out2){
								inside1.setBackgroundResource(R.drawable.circle_inactive_2);
								inside1.setAlpha(0.2f);
								allow_2.setVisibility(View.INVISIBLE);
							}else{
							inside1.setAlpha(100);
							inside1.setBackgroundResource(R.drawable.circle_active_red_2);
							allow_2.setImageResource(R.drawable.allow_red);
							allow_2.setVisibility(View.VISIBLE);
							}
						}else{
							inside1.setBackgroundResource(R.drawable.circle_active_2);
							allow_2.setImageResource(R.drawable.allow);
							allow_2.setVisibility(View.VISIBLE);
						}
						Log.i(TAG, "inside1 ACTION_DOWN");
						break;
					case MotionEvent.ACTION_UP:
						isTouched_In1 = false;
						allow_2.setVisibility(View.INVISIBLE);
						if(mStep == 1){
							inside1.setAlpha(0);
						}else{
							inside1.setBackgroundResource(R.drawable.circle_inactive_2);
						}
						Log.i(TAG, "inside1 ACTION_UP");
						break;
				}
				return false;
			}
		});
		inside2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent ev) {
				final int action = ev.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						isTouched_In2 = true;
						if(mStep == 1){
							if(times>0&&isTouched_Out1&&isTouched_Out2){
								inside2.setBackgroundResource(R.drawable.circle_inactive_2);
								inside2.setAlpha(0.2f);
								allow_3.setVisibility(View.INVISIBLE);
							}else{
							inside2.setAlpha(100);
							inside2.setBackgroundResource(R.drawable.circle_active_red_2);
							allow_3.setImageResource(R.drawable.allow_red);
							allow_3.setVisibility(View.VISIBLE);
							}
						}else{
							inside2.setBackgroundResource(R.drawable.circle_active_2);
							allow_3.setImageResource(R.drawable.allow);
							allow_3.setVisibility(View.VISIBLE);
						}
						Log.i(TAG, "inside2 ACTION_DOWN");
						break;
					case MotionEvent.ACTION_UP:
						isTouched_In2 = false;
						allow_3.setVisibility(View.INVISIBLE);
						if(mStep == 1){
						inside2.setAlpha(0);
						inside2.setBackgroundResource(R.drawable.circle_active_red_2);
						}else{
							inside2.setBackgroundResource(R.drawable.circle_inactive_2);
						}
						Log.i(TAG, "inside2 ACTION_UP");
						break;
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (handleOnResume()) return;

		Log.i(TAG, "onResume");

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Restores the property set in doPreTest and unregisters the sensor listener. Pending messages
	 * are removed so no CHECK poll or phase change runs on a destroyed activity.
	 */
	@Override
	protected void onDestroy() {

		Utils.shellCommand("setprop net.mirrorlink.on 0");

		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mFoldingSensorEvtListener);
		}

		mHandler.removeCallbacksAndMessages(null);

		super.onDestroy();
	}

	private void doTestFlating() {
	}

	/**
	 * Sets the system property, registers the listener on the first sensor of the listed type and
	 * keeps the screen on. Any failure, such as an empty sensor list making get(0) throw, skips
	 * straight to the touch test via FINISH_PRETEST.
	 */
	private void doPreTest(){
		try {
			Utils.shellCommand("setprop net.mirrorlink.on 1");
			mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
			// Vendor folding state sensor type
			mFoldingSensor = mSensorManager.getSensorList(65695).get(0);
			mSensorManager.registerListener(mFoldingSensorEvtListener, mFoldingSensor, SensorManager.SENSOR_DELAY_NORMAL);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessageDelayed(FINISH_PRETEST, 200);
		} catch (Error e) {
			e.printStackTrace();
			mHandler.sendEmptyMessageDelayed(FINISH_PRETEST, 200);
		}
	}

	/**
	 * Reports NA and sends the same summary string as doNS.
	 */
	private void doNA(){
		setGdResult(Defines.ResultType.NA);
		Log.i(TAG, "[total count] " + "NA");
		finish();
		sendDiagResult("FoldingFlatness||na");
	}

	private void doNS(){
		setGdResult(Defines.ResultType.NS);
		Log.i(TAG, "[total count] " + "NA");
		finish();
		sendDiagResult("FoldingFlatness||na");
	}

	/**
	 * Counts closes for the pre-test. Each CLOSE event after an OPEN adds one to close_cnt, and
	 * the third posts FINISH_PRETEST.
	 */
	private class FoldingStateListener implements SensorEventListener {
		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
			Log.i(TAG, "FoldingStateListener, onSensorChanged event0 :  " + sensorEvent.values[0]);
			mFoldingState = sensorEvent.values[0];
			if(sensorEvent.values[0] == TABLE_MODE_EVENT_CLOSE) {
				Log.i(TAG, "FoldingStateListener, onSensorChanged TABLE_MODE_EVENT_CLOSE");
				// Calls LtUtil.setSystemKeyBlock for KEYCODE_POWER with true while the device
				// reports CLOSE. The OPEN branch calls it again with false.
				LtUtil.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_POWER, true);
				// Repeated CLOSE events without an OPEN count once. For example, CLOSE, CLOSE,
				// OPEN, CLOSE gives close_cnt 2.
				if (!sensorChecked) {
					sensorChecked = true;
					close_cnt++;
					// Posted once, on the CLOSE event that brings the count to 3.
					if(close_cnt==3){
						mHandler.sendEmptyMessageDelayed(FINISH_PRETEST, 200);
					}
				}
				// Each CLOSE event vibrates for 500 ms, counted or not, and refreshes the "(n/3)"
				// progress text.
				final Vibrator vib = (Vibrator) getSystemService (VIBRATOR_SERVICE);
				if (vib != null) {
					vib.vibrate(500);
				}
				mTextPreTest.setText(getString(R.string.folding_flating_preTest) + "(" + close_cnt + "/3)");
				Log.i(TAG, "FoldingStateListener, onSensorChanged close_cnt:" + close_cnt);
			}

			else if(sensorEvent.values[0] == TABLE_MODE_EVENT_HALF_FOLDED) {
				Log.i(TAG, "FoldingStateListener, onSensorChanged TABLE_MODE_EVENT_HALF_FOLDED");
			}

			else if(sensorEvent.values[0] == TABLE_MODE_EVENT_OPEN) {
				Log.i(TAG, "FoldingStateListener, onSensorChanged TABLE_MODE_EVENT_OPEN");
				LtUtil.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_POWER,false);
				// Re-arms counting so the next CLOSE event increments close_cnt.
				sensorChecked = false;

				if(close_cnt==1){

				}else if(close_cnt>=2){

				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	}


	/**
	 * The pass, fail and skip buttons send the bundle through sendResult with that trigger.
	 * Execution then continues to the summary below, which is sent after finish.
	 */
	@Override
	public void mOnClick(View v) {
		String mSummaryText = "FoldingFlatness";
		switch(v.getId()){
			case R.id.btn_pass:
				Toast.makeText(MobileDoctor_Manual_Folding_Flating.this, R.string.pass, Toast.LENGTH_SHORT).show();
				mTotalResult = "pass";
				sendResult("pass");
				break;

			case R.id.btn_fail:
				Toast.makeText(MobileDoctor_Manual_Folding_Flating.this, R.string.fail, Toast.LENGTH_SHORT).show();
				mTotalResult = "fail";
				sendResult("fail");
				break;

			case R.id.btn_skip:
				Toast.makeText(MobileDoctor_Manual_Folding_Flating.this, R.string.skipped, Toast.LENGTH_SHORT).show();
				mTotalResult = "skip";
				sendResult("skip");
				break;

			default:
				super.mOnClick(v);
				break;
		}

		// For example, the pass button produces "FoldingFlatness||pass".
		String data = mSummaryText + "||" + mTotalResult;
		Log.i(TAG, "data : " + data);

		finish();
		sendDiagResult(data);

	}

	/**
	 * Reads the user density. If it is not 480, the value is saved in the static fields and
	 * density 480 is forced through a shell command. Any failure shows a blocking alert and the
	 * test continues at the current density.
	 */
	private void getResulition(){
		try {
			int density = SemWindowManager.getInstance().getUserDensity();
			Log.i(TAG," density : "+density);
			if(density != 480){
				mDensityBefore = density;
				Log.i(TAG,"mDensityBefore : "+mDensityBefore+" [cmd] wm density 480");
				Utils.shellCommand(new String[]{"sh", "-c", "wm density 480"});
				isChangedDensity = true;
			}

		}catch (Exception e){
			Log.i(TAG, "setForcedDisplaySizeDensity() exception");
			e.printStackTrace();

			Dialog();

		}catch (Error e){
			Log.i(TAG, "setForcedDisplaySizeDensity() exception");
			e.printStackTrace();

			Dialog();
		}

	}
	/**
	 * Non-cancelable alert whose Confirm button only logs, so the user must acknowledge it before
	 * continuing.
	 */
	private void Dialog(){




		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.folding_flating_densityAlret))
				.setCancelable(false)
				.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						Log.i(TAG,"Start TSP self test ");

					}
				});

		final AlertDialog dialog = alert.create();
		dialog.setTitle("Density is not appropriate");
		dialog.show();

	}


	/**
	 * Every result path funnels here. It stores the result text, restores the density and clears
	 * the static pre-test counters so the next launch repeats the three closes.
	 */
	private void setGdResult(Defines.ResultType result) {
		GdResultTxt resultTxt = new GdResultTxt("BO", "UpdateFoldingFlatness", Utils.getResultString(result));
		setResult(result, new GdResultTxtBuilder(MobileDoctor_Manual_Folding_Flating.this, Utils.getResultString(result), getDiagCode(), "", resultTxt));
		rollBackDensity();
		close_cnt = 0;
		sensorChecked = false;
	}

	/**
	 * Results set by the base class take the same path, so the density is also restored there.
	 */
	@Override
	protected void setGdResult(Defines.ResultType result, GDBundle bd, int execution) {
		setGdResult(result);
	}

	@Override
	public void handleGdException(GDBundle bd) {
		setGdResult(Defines.ResultType.NA);
	}

	/**
	 * Restores the saved density only when this class changed it and a non-zero value was saved.
	 * For example, a saved 420 runs "wm density 420".
	 */
	private void rollBackDensity(){

		try{
			if(isChangedDensity && mDensityBefore != 0){
				Log.i(TAG,"rollback mDensityBefore : "+mDensityBefore);
				Utils.shellCommand(new String[]{"sh", "-c", String.format("wm density %d", mDensityBefore)});
			}
			// Cleared whether or not a restore ran, so a second call does nothing.
			isChangedDensity = false;
			mDensityBefore = 0;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
