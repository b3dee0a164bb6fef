/*
 * Runs a manual dimming check: it shows an RGB pattern, and each tap toggles the window brightness
 * between a low value from resources and the current system brightness setting. The system
 * brightness mode is read at start and switched to manual if it was automatic. That mode is
 * written back when a button is pressed, and in onDestroy when it was automatic. The result popup
 * starts as FAIL only and becomes PASS_FAIL once a tap has taken the screen out of the dim state.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(Repair = false, DiagCode = "AF2", DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_Display_Dimming extends MobileDoctorBaseActivity {
	private final String TAG = "Display_Dimming";
	/**
	 * Counts taps that leave the dim state; it is only ever incremented.
	 */
	private int dimmingcount = 0;
	boolean isMenu = false;
	private String mTotalResult;
	private boolean isDimming = false;
	/**
	 * Brightness mode read at start. It keeps its default 0 if the setting is missing, and
	 * mOnClick writes this value back.
	 */
	private int mAutoBrightness;
	private PowerManager mPowerManager = null;
	Resources resources = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(handleOnCreate()) return;
		// When the base class excludes this diag code, the test is recorded as NA and closed
		// before any UI is built.
		if (isExceptedTest(getDiagCode())) {
			doNA();
			return;
		}

		try {
			mAutoBrightness = android.provider.Settings.System.getInt(getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
			if (mAutoBrightness == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				setBrightnessMode(android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		resources = getApplicationContext().getResources();

		View dimmingTestUI = new View(this);
		dimmingTestUI.setKeepScreenOn(true);
		dimmingTestUI.setBackgroundResource(R.drawable.rgb_pattern);
		setContentView(dimmingTestUI);
		setTitleDescriptionText(getResources().getString(R.string.IDS_DISPLAY_SUB_DIM), getResources().getString(R.string.IDS_DISPLAY_SUB_DIM_GUIDE));
		setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
	}

	@Override
	protected void onPause() {
		// Resets the window to the system brightness (255 if unset) and clears isDimming, so on
		// return the screen is undimmed and the next tap dims again.
		setBrightness(android.provider.Settings.System.getInt(getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS, 255));
		isDimming = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Puts back the automatic mode switched off in onCreate, however the activity ends.
		if (mAutoBrightness == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			setBrightnessMode(mAutoBrightness);
		}
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int currentBrightness = 0;
			// First tap: isDimming is false, so the resource dim value is applied and isDimming
			// becomes true. Second tap: the system value, e.g. 128, is applied as 128/255 ≈ 0.50,
			// counted, and the pass option is enabled.
			if (isDimming) {
				currentBrightness = android.provider.Settings.System.getInt(getContentResolver(),
						android.provider.Settings.System.SCREEN_BRIGHTNESS, 255);
				dimmingcount++;

				setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
			} else {
				currentBrightness = resources.getInteger(R.integer.mc_dim_value);
			}
			isDimming = !isDimming;
			setBrightness(currentBrightness);
			Log.i(TAG, "onTouchEvent " + ((isDimming) ? "DIM" : "NO DIM"));
		}
		return true;
	}

	private void setBrightness(int value) {
		final WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Maps the 0–255 setting scale onto the 0.0–1.0 window override, so 64 gives about 0.25.
		// Only this window changes, not the system setting.
		float brightness = value / (float) 255;
		lp.screenBrightness = brightness;

		getWindow().setAttributes(lp);
	}

	public void setBrightnessMode(int mode) {
		android.provider.Settings.System.putInt(getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
				mode);
	}

	@Override
	public void mOnClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pass:
			mTotalResult = "pass";
			setGdResult(Defines.ResultType.PASS);
			Log.i(TAG, "[total count] pass");

			break;

		case R.id.btn_fail:
			mTotalResult = "fail";
			setGdResult(Defines.ResultType.FAIL);
			Log.i(TAG, "[total count] fail");

			break;

		case R.id.btn_skip:
			mTotalResult = "skip";
			setGdResult(Defines.ResultType.USKIP);
			Log.i(TAG, "[total count] Skip");

			break;

		default:
			super.mOnClick(v);
		}
		// Runs after every click, including those handed to the base class, writing back the start
		// mode and finishing.
		setBrightnessMode(mAutoBrightness);
		Log.i(TAG, "DisplayDimming Test Finish");
		finish();
	}

	/**
	 * Always reports false; none of the parameters are read.
	 */
	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdbundle) {
		return false;
	}

	/**
	 * Wraps the result type in a result text labelled "AF" and "Dimming" and passes it with the
	 * diag code to setResult.
	 */
	private void setGdResult(Defines.ResultType resultType) {
		GdResultTxt gdResultTxt = new GdResultTxt("AF", "Dimming", Utils.getResultString(resultType));
		GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(this,
			Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt);
		setResult(resultType, gdResultTxtBuilder);
	}		
	@Override
	public void handleGdException(GDBundle bundle) {
		setGdResult(Defines.ResultType.NA);
	}
	@Override
	protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int gdErrorResId) {
		setGdResult(resultType);
	}

    /**
     * Records NA and closes the activity without touching the brightness mode.
     */
    private void doNA() {
        setGdResult(Defines.ResultType.NA);
        Log.i(TAG, "[total count] NA");
        finish();
    }
}
