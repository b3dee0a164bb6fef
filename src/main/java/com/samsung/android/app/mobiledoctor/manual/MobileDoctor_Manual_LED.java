/*
 * Runs an LED check that needs the red LED's sysfs brightness and control nodes and is skipped on
 * models whose Build.MODEL contains "T67", "A920" or "G977". Unsupported devices send
 * "Led||na&&na&&na&&na", record NA and finish. On supported devices onCreate sets the layout,
 * records PASS and finishes with no operator step. The remaining members drive a colour sequence
 * held in nColorState: each touch release advances it, and setcolorstate writes the LED kernel
 * nodes through Support. The menu key picks the popup buttons from that state, and mOnClick turns
 * the choice into a four-token result string.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

import java.io.File;

@DiagnosticsUnitAnno(DiagCode = "BJ0", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_LED extends MobileDoctorBaseActivity {
	
	public static final int KITKAT = 19;
	public static Animation anim;
	private String mTotalResult;
	private ImageView circleImage;
	private TextView txtcolorstate;
	private static final String TAG = "MobileDoctor_Manual_LED";

	/**
	 * Ordered values: onTouchEvent adds one per release, so the sequence runs -1 → 0 red → 1 green
	 * → 2 blue → 3 end → 4 finish, and setcolorstate sends anything outside 0..3 to its default
	 * branch.
	 */
	private final int COLORSTATE_INIT = -1;
	private final int COLORSTATE_RED = 0;
	private final int COLORSTATE_GREEN = 1;
	private final int COLORSTATE_BLUE = 2;
	private final int COLORSTATE_END = 3;
	private final int COLORSTATE_FINISH = 4;

	/**
	 * Both strings are looked up by id in Support's table when the activity is constructed, and
	 * are the raw values written to the LED kernel nodes.
	 */
	private String LED_OFF = Support.instance().GetStringById("LED_POWER_MIN");
	private String LED_ON = Support.instance().GetStringById("LED_POWER_MAX");
	private int LED_ON_BRIGHTNESS = Support.instance().GetIntById(
			"LED_POWER_MAX");
	private final String LED_POWER_LOW = "0";
	/**
	 * Starts at INIT (-1), which setcolorstate treats like any unknown state: it only writes
	 * LED_BLUE off.
	 */
	private int nColorState = COLORSTATE_INIT;

	boolean isMenu = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (handleOnCreate())
			return;
		
		File LED_BRIGHTNESS = new File("/sys/class/leds/led_r/brightness");
		File LED_CTRL = new File("/sys/class/sec/led/led_r");

		// Both sysfs nodes must exist; if either is missing, or the model matches one of the
		// listed substrings, the test is reported as NA.
		if (isExceptedTest(getDiagCode()) || !LED_BRIGHTNESS.exists()
				|| !LED_CTRL.exists() || Build.MODEL.contains("T67") || Build.MODEL.contains("A920") || Build.MODEL.contains("G977"))
		{
			Log.i(TAG, "Not Support LED Test - N/A");
			Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
			// Four "na" tokens joined by "&&", the same shape as the pass, fail and skip strings
			// in mOnClick.
			mTotalResult = "na&&na&&na&&na";
			String strResult = "Led" + "||" + mTotalResult;
			Log.i(TAG, "LED test was skipped and go to next TC");
			finish();
			sendDiagResult(strResult);
			setGdResult(Defines.ResultType.NA);
			Log.i(TAG, "[total count] na");
			return;
		}

		Log.i(TAG, "Support LED Test and start the test");

		setContentView(R.layout.activity_mobile_doctor_led);
		// On this path, PASS is recorded and the activity closes straight away; no "Led||..."
		// string is sent from here.
		setGdResult(Defines.ResultType.PASS);
		finish();

	}

	private void setGdResult(Defines.ResultType resultType) {
		GdResultTxt resultTxt = new GdResultTxt("BJ", "LED",
				Utils.getResultString(resultType));
		resultTxt.addValue("LED_RED",Utils.getResultString(resultType));
		resultTxt.addValue("LED_GREEN",Utils.getResultString(resultType));
		resultTxt.addValue("LED_BLUE",Utils.getResultString(resultType));

		GdResultTxtBuilder builder = new GdResultTxtBuilder(
				this.getApplicationContext(),
				Utils.getResultString(resultType), getDiagCode(), "", resultTxt);

		setResult(resultType, builder);
	}

	@Override
	public void handleGdException(GDBundle bundle) {
		setGdResult(Defines.ResultType.NA);
	}

	@Override
	protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int col) {
		setGdResult(resultType);
	}

	@Override
	public void mOnClick(View v) {
		String strResult = null;
		int keyId = v.getId();
		
		// Each verdict first applies END, which writes all three LEDs off, then finishes, sends
		// the result and records GD. Example: btn_skip gives "Led||skip&&skip&&skip&&skip" with
		// USKIP.
		switch (keyId) {
		case R.id.btn_pass:
			Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
			mTotalResult = "pass&&pass&&pass&&pass";
			strResult = "Led" + "||" + mTotalResult;
			Log.i(TAG, "test pass and go to next TC");
			setcolorstate(COLORSTATE_END);
			finish();
			sendDiagResult(strResult);
			setGdResult(Defines.ResultType.PASS);
			Log.i(TAG, "[total count] pass");
			break;
		case R.id.btn_fail:
			Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
			Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
			mTotalResult = "fail&&fail&&fail&&fail";
			strResult = "Led" + "||" + mTotalResult;
			Log.i(TAG, "test pass and go to next TC");
			setcolorstate(COLORSTATE_END);
			finish();
			sendDiagResult(strResult);
			setGdResult(Defines.ResultType.FAIL);
			Log.i(TAG, "[total count] fail");
			break;
		case R.id.btn_skip:
			Toast.makeText(this, R.string.skipped, Toast.LENGTH_SHORT)
					.show();
			mTotalResult = "skip&&skip&&skip&&skip";
			strResult = "Led" + "||" + mTotalResult;
			Log.i(TAG, "test pass and go to next TC");
			setcolorstate(COLORSTATE_END);
			finish();
			sendDiagResult(strResult);
			setGdResult(Defines.ResultType.USKIP);
			Log.i(TAG, "[total count] Skip");
			break;
		default:
			// Ids other than the three verdict buttons go to the base class; nothing is finished
			// or sent.
			super.mOnClick(v);
			break;
		}
	}

	/**
	 * Pass is offered only once the sequence has reached END. Before that, only fail and skip are
	 * offered.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both the menu and the recent-apps keys choose the popup style before the key reaches the
		// base class's onKeyDown. A state of 3 or 4 gives PASS_FAIL_SKIP; -1 through 2 gives
		// FAIL_SKIP.
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
			Log.i(TAG, "onKeyDown : KEYCODE_MENU");
			if (nColorState >= COLORSTATE_END) {
				setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL_SKIP);
			} else {
				setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setcolorstate(int _nColorState) {
		// The state is stored before the switch, so onKeyDown and onPause see the new value even
		// when it falls into the default branch.
		nColorState = _nColorState;
		switch (nColorState) {
		// Each colour step writes the other two LEDs off before writing its own LED on, so at most
		// one channel is left at LED_ON after the step.
		case COLORSTATE_RED:
			txtcolorstate.setText(R.string.red);
			// ARGB literal: opaque red, matching the LED being lit; the green, blue and black
			// literals below follow the same layout.
			txtcolorstate.setTextColor(0xFFFF0000);
			Support.instance().WriteKernelById("LED_GREEN", LED_OFF);
			Support.instance().WriteKernelById("LED_BLUE", LED_OFF);
			Support.instance().WriteKernelById("LED_RED", LED_ON);
			Log.i(TAG, "LED_RED On!!");
			break;
		case COLORSTATE_GREEN:
			txtcolorstate.setText(R.string.green);
			txtcolorstate.setTextColor(0xFF00FF00);
			Support.instance().WriteKernelById("LED_RED", LED_OFF);
			Support.instance().WriteKernelById("LED_BLUE", LED_OFF);
			Support.instance().WriteKernelById("LED_GREEN", LED_ON);
			Log.i(TAG, "LED_GREEN On!!");
			break;
		case COLORSTATE_BLUE:
			txtcolorstate.setText(R.string.blue);
			txtcolorstate.setTextColor(0xFF0000FF);
			Support.instance().WriteKernelById("LED_RED", LED_OFF);
			Support.instance().WriteKernelById("LED_GREEN", LED_OFF);
			Support.instance().WriteKernelById("LED_BLUE", LED_ON);
			Log.i(TAG, "LED_BLUE On!!");
			break;
		case COLORSTATE_END:
			txtcolorstate.setText(R.string.end);
			txtcolorstate.setTextColor(0xFF000000);
			Support.instance().WriteKernelById("LED_RED", LED_OFF);
			Support.instance().WriteKernelById("LED_GREEN", LED_OFF);
			Support.instance().WriteKernelById("LED_BLUE", LED_OFF);
			Log.i(TAG, "LED Off!!");
			break;
		// FINISH (4), INIT (-1) and any higher value land here and only write LED_BLUE off.
		default:
			Log.i(TAG, "FINISH!!!");
			Support.instance().WriteKernelById("LED_BLUE", LED_OFF);
			break;
		}
	}

	private void setLED(int rDuty, int gDuty, int bDuty) {
		Log.i(TAG, "setMix : " + String.format("%02X", rDuty)
				+ String.format("%02X", gDuty) + String.format("%02X", bDuty));
		String ledRGB = String.format("%02X", rDuty)
				+ String.format("%02X", gDuty) + String.format("%02X", bDuty);
		if (android.os.Build.VERSION.SDK_INT > KITKAT) {
			ledRGB = ledRGB + " 60000 1";
			Log.i(TAG, "VERSION.SDK_INT is higher than KITKAT");
		}
		Log.i(TAG, "setLED" + ledRGB);

		Support.instance().WriteKernelById("LED_BLINK", "0x" + ledRGB);
	}
	
	public void onPause() {
		super.onPause();

		// Re-applies the current step on pause, rewriting the kernel values for whatever colour
		// state the sequence is in.
		setcolorstate(this.nColorState);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// Pre-increment, so the state advances before it is applied; from INIT the first
			// release gives RED (0). The count keeps rising past FINISH, and every later value
			// uses the default branch.
			setcolorstate(++this.nColorState);
			break;
		}
		// Returns true for every touch event, including actions other than ACTION_UP.
		return true;
	}

}
