/*
 * Runs a manual force-touch check by reading a pressure calibration value from the touchscreen
 * sysfs command interface before the test, launching an external force-touch test activity, and
 * reading the value again afterwards. A pass needs three things: the Start button was pressed, the
 * new center value is within 150..1500, and it differs from the value read in onCreate. The
 * re-check runs when power is connected, through a receiver registered in onResume and
 * unregistered in onDestroy. Pressing menu or app-switch also re-checks, but that only enables the
 * pass/fail popup. Devices that cannot report the value get NS at once.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "DA0", DiagType = DiagType.MANUAL, OTPRequired = true, Repair = true)

public class MobileDoctor_Manual_ForceTouchTest extends MobileDoctorBaseActivity {
	private static final String TAG = MobileDoctor_Manual_ForceTouchTest.class.getSimpleName();

	/**
	 * Set only when Start is pressed; both pass checks require it, and mOnClick uses it to decide
	 * whether to clear the reported center value.
	 */
	private boolean checkFTTest = false;

	/**
	 * Filled by getForceCalHistory; -1 means not read yet. FTCal_b4_center keeps the baseline read
	 * in onCreate, and -100 there means unsupported.
	 */
	int FTCal_left = -1;
	int FTCal_center = -1;
	int FTCal_b4_center = -1;
	int FTCal_right = -1;

	private Intent intent;

	private final Handler connectionCheckHandler = new Handler();
	public Activity activityFtCalTest = null;

	// ///////////////////////////////////////////////////////////////////////////////
	// Callback method
	// ///////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(handleOnCreate())
			return;

		// The baseline must be taken before the external test runs, because a pass later requires
		// the center value to have changed from it.
		FTCal_b4_center = getForceCalHistory();

		if (isExceptedTest(getDiagCode()) || FTCal_b4_center == -100 || Build.MODEL.contains("SM-W20")) {
			// N/A
			Log.i(TAG,"Not Support Force Touch - N/A");
			sendDiagnosticResult(ResultType.NS);
			Log.i(TAG,"[total count] na");
		} else {
			setContentView(R.layout.force_touch_test);

			setTitleDescriptionText(getResources().getString(R.string.IDS_INPUT_SUB_FORCETOUCH),
					getResources().getString(R.string.IDS_COSMETIC_SUB_BUTTON_FORCETOUCH_GUIDE));
			setResultPopupStyle(Defines.ResultPopupStyle.FAIL);

			// Keeps the screen on while the user goes to and returns from the external test.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			activityFtCalTest = this;
			Button btnStart = (Button) findViewById(R.id.btn_start);
			btnStart.setOnClickListener(view -> {
				// Check ForceTouch test Start
				Log.i(TAG,"start - FORCE_TOUCH test features: ");
				checkFTTest = true;
				intent = new Intent();
				intent.setClassName("com.sec.android.app.factorykeystring", "com.sec.android.app.status.ForceTouchTest");
				startActivity(intent);
			});

			// The filter is only built on the supported path, and onResume registers the receiver
			// with it.
			mUSBIntentFilter = new IntentFilter();
			mUSBIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
			mUSBIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(handleOnResume())
			return;

		// The flag stops a second registration on later resumes; the receiver stays registered
		// until onDestroy.
		if (!mIsRegistered) {
			mIsRegistered = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// This version is API 26 OR ABOVE.
				registerReceiver(UsbConnectionReceiver, mUSBIntentFilter, RECEIVER_EXPORTED);
			} else {
				registerReceiver(UsbConnectionReceiver, mUSBIntentFilter);
				// This can work on below API 26 version with no issue.
			}
		}
	}

	/**
	 * Re-reads the calibration and passes on success; a failed check only logs, so the test stays
	 * open for another attempt.
	 */
	final Runnable connectionCheckRunnable = new Runnable() {

		@Override
		public void run() {
			FTCal_center = getForceCalHistory();

			Log.i(TAG,"checkFTtest:" + checkFTTest
						+ " FTCal_center:" + FTCal_center
						+ " FTCal_b4_center:" + FTCal_b4_center);

			// Example: with Start pressed and a baseline of 300, a new center of 420 passes. A new
			// center of 300 fails because it is unchanged, and 1600 fails because it is out of
			// range.
			if (checkFTTest && FTCal_center >= 150 && FTCal_center <= 1500 && FTCal_b4_center != FTCal_center) {
				Log.i(TAG,"[total count] pass");
				// Drops any copies of this runnable still queued by repeated power events before
				// the result is sent.
				connectionCheckHandler.removeCallbacks(connectionCheckRunnable);
				sendDiagnosticResult(ResultType.PASS);
			} else {
				Log.i(TAG,"Fail");
			}
		}
	};

	private final BroadcastReceiver UsbConnectionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG,"onReceive start, action : " + action);

			if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
				Log.i(TAG,"UsbConnectionReceiver() ACTION_POWER_CONNECTED");

				// A zero delay still defers the sysfs read to the handler queue instead of running
				// it inside onReceive.
				connectionCheckHandler.postDelayed(connectionCheckRunnable, 0);

			} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
				Log.i(TAG,"UsbConnectionReceiver() ACTION_POWER_DISCONNECTED");

			}
		}
	};

	IntentFilter mUSBIntentFilter;
	private boolean mIsRegistered = false;

	@Override
	protected void onDestroy() {
		if (mIsRegistered) {
			unregisterReceiver(UsbConnectionReceiver);
			mIsRegistered = false;
		}
		super.onDestroy();
	}

    @Override
    public void mOnClick(View v) {
        // NOT_FINISHED marks clicks that are not result buttons; those go to the base class and
        // send no result.
        ResultType resultType = ResultType.NOT_FINISHED;
        switch (v.getId()) {
            case R.id.btn_pass:
                resultType = ResultType.PASS;
                Log.i(TAG,"[total count] pass");
                break;
            case R.id.btn_fail:
                resultType = ResultType.FAIL;
                Log.i(TAG,"[total count] fail");
                break;
            case R.id.btn_skip:
                resultType = ResultType.USKIP;
                Log.i(TAG,"[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }

		// When the external test was never started, the reported center becomes -1 instead of any
		// value read earlier; left and right are not reset.
		if(!checkFTTest){
			FTCal_center = -1;
		}

        if (resultType != ResultType.NOT_FINISHED) {
            sendDiagnosticResult(resultType);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:	// 82
            case KeyEvent.KEYCODE_APP_SWITCH:	// 187
				// Uses the same pass rule as connectionCheckRunnable, but only switches the popup
				// to PASS_FAIL so the user can choose pass. The key event is still passed on to
				// super.
				FTCal_center = getForceCalHistory();
				Log.i(TAG,"checkFTTest:" + checkFTTest
						+ " FTCal_center:" + FTCal_center
						+ " FTCal_b4_center:" + FTCal_b4_center);

				if (checkFTTest && FTCal_center >= 150 && FTCal_center <= 1500 && FTCal_b4_center != FTCal_center) {
					Log.i(TAG,"onKeyDown setResultPopupStyle : PASS_FAIL");
					setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
				}
                Log.i(TAG,"onKeyDown : KEYCODE_MENU");
                break;
        }
        return super.onKeyDown(keyCode, msg);
    }

    private String shellCommand(String[] cmd) {
		return Utils.shellCommand(cmd);
    }

	public int getForceCalHistory() {
		Log.i(TAG,"Force_cal_History Check ");
		// The command must be written to the cmd node before cmd_result is read, since the result
		// node answers the last command written.
		String[] set_cmd = {"sh", "-c", "echo get_pressure_strength,3 > /sys/class/sec/tsp/cmd"};
		String[] get_cmd = {"sh", "-c", "cat /sys/class/sec/tsp/cmd_result"};
		String orientation = "";
		String[] parser;

		shellCommand(set_cmd);
		orientation = shellCommand(get_cmd);
		Log.i(TAG,"forceCalHistory : " + orientation);

		try {
			// Keeps the text after the first colon; with a result such as "x:120,300,140" this
			// leaves "120,300,140".
			if (orientation.contains(":")) {
				orientation = orientation.split(":")[1].trim();
				Log.i(TAG,"forceCalHistory : " + orientation);
			} else {
				Log.i(TAG,"Not found - :");
			}

			// An explicit not-supported reply yields -100, which onCreate turns into an NS result.
			if (orientation.contains("NA") || orientation.contains("not_support_cmd")) {
				Log.i(TAG,"ForceTouch_Not_Supported");
				return -100;
			}

			// The fields are assigned in order, so "120,300,140" sets left 120, center 300 and
			// right 140. Fewer than three fields or a non-number throws and returns -100, possibly
			// after some fields were already updated.
			parser = orientation.split(",");
			FTCal_left = Integer.parseInt(parser[0]);
			FTCal_center = Integer.parseInt(parser[1]);
			FTCal_right = Integer.parseInt(parser[2]);
			Log.i(TAG," FTCal_center : " + FTCal_center);
		} catch (Exception e) {
			e.printStackTrace();

			Log.i(TAG,"ForceTouch_Not_Supported_with_error");
			return -100;
		}

		// Besides returning the center value, this call overwrites the three shared fields that
		// results report.
		return FTCal_center;
	}

    /**
     * Packs the result and the three calibration values under the DA code and hands them to the
     * base class setResult.
     */
    private void setGdResult(ResultType type, Integer left, Integer center, Integer right){
		GdResultTxtBuilder builder;
		GdResultTxt gdResultTxt;

		gdResultTxt = new GdResultTxt("DA", "FtCal", Utils.getResultString(type));
		gdResultTxt.addValue("FtCal_Left_Value",left);
		gdResultTxt.addValue("FtCal_Center_Value",center);
		gdResultTxt.addValue("FtCal_Right_Value",right);

		builder = new GdResultTxtBuilder(this, Utils.getResultString(type), getDiagCode(), "", gdResultTxt);

		setResult(type, builder);
	}

    /**
     * Sends the TEST_RESULT message with the current values, records the same values as the
     * result, then closes the activity.
     */
    private void sendDiagnosticResult(ResultType type) {
		sendDiagMessage(new GDNotiBundle("TEST_RESULT")
				.putInt("LEFT_VAL", FTCal_left)
				.putInt("CENTER_VAL", FTCal_center)
				.putInt("RIGHT_VAL", FTCal_right));

		setGdResult(type, FTCal_left, FTCal_center, FTCal_right);

		finish();
    }

	@Override
	public void handleGdException(GDBundle dataBundle) {
		// On an exception the result is NA with all three values reported as zero.
		setGdResult(ResultType.NA, 0, 0, 0);
	}

	@Override
	protected void setGdResult(ResultType type, GDBundle rspBundle, int duration_secs) {
		setGdResult(type, FTCal_left, FTCal_center, FTCal_right);
	}

}
