/*
 * Manual test for the sub display of foldable models. It covers the screen with an RGB pattern,
 * and each tap toggles this window's brightness between the system brightness setting and a dim
 * value read from resources. The user then records pass, fail or skip. The automatic brightness
 * mode is read at creation and forced off while the test is in the foreground. It is written back
 * on pause and after a result button. The result popup starts in the FAIL style and switches to
 * PASS_FAIL once a dim has been undone by a tap.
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
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "AF6", DiagOrder = 50000, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Display_Dimming_SubLcd extends MobileDoctorBaseActivity {
    private final String TAG = "Dimming_SubLcd";
    boolean isMenu;
    /**
     * Incremented each time a tap brings the window back from the dim value to the system
     * brightness.
     */
    private int dimmingcount;
    /**
     * True while the window override holds the dim value; flipped by every touch-down and cleared
     * in onPause, so the next tap after resuming dims again.
     */
    private boolean isDimming;
    private String mTotalResult;
    private PowerManager mPowerManager;
    Resources resources;
    /**
     * Brightness mode read in onCreate; it keeps the field default 0 when the setting is missing,
     * and that value is what mOnClick writes back.
     */
    private int mAutoBrightness;

    public MobileDoctor_Manual_Display_Dimming_SubLcd() {
        this.dimmingcount = 0;
        this.isMenu = false;
        this.isDimming = false;
        this.mPowerManager = null;
        this.resources = null;
    }

    /**
     * Returns true after recording NA when the device is not a foldable model, and false
     * otherwise.
     */
    public boolean onPreStart(Context context) {
        if (!Common.isFolderableModels()) {
            Log.i(TAG, "onPreStart - NA");
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na onPreStart");
            return true;
        }
        return false;
    }

    /**
     * Same foldable check as onPreStart, but static and without recording a result.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager dm, GDBundle gdBundle) {
        if (!Common.isFolderableModels()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (handleOnCreate()) return;

        // Unsupported units record NS; finish() only requests closing, so the result call after it
        // still runs in this method.
        if (isExceptedTest(getDiagCode()) || !Common.isFolderableModels()) {
            Log.i(TAG, "Not Support DisplayDimmingSubLcd feature - N/S");
            finish();
            setGdResult(Defines.ResultType.NS);
        } else {
            try {
                // Mode 1 is automatic. It is switched off so the window override below is not
                // adjusted, and it is written back on pause and on a result click.
                mAutoBrightness = Settings.System.getInt(getContentResolver(),
                        "screen_brightness_mode");

                // Turn off automatic brightness while the test is running
                if (mAutoBrightness == 1) setBrightnessMode(0);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            // Kept so onTouchEvent can read the dim value on every tap; it is only assigned on the
            // supported path.
            resources = getApplicationContext().getResources();

            View view = new View(this);
            // Keeps the display from timing out while the user is comparing brightness levels.
            view.setKeepScreenOn(true);

            view.setBackgroundResource(R.drawable.rgb_pattern);
            setContentView(view);

            setTitleDescriptionText(getResources().getString(R.string.IDS_DISPLAY_SUB_DIM) + " - Sub LCD", getResources().getString(R.string.IDS_DISPLAY_SUB_DIM_GUIDE));
            // Starts with the FAIL popup style; onTouchEvent changes it to PASS_FAIL after the
            // first return from dim.
            setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
        }

    }

    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return Defines.DiagUnitAllowedScreenType.SUB_ONLY;
    }

    @Override
    protected void onPause() {
        // Puts the window override back to the system brightness (255 if the setting is missing),
        // so the dim level does not persist while the activity is in the background.
        setBrightness(Settings.System.getInt(getContentResolver(),
                "screen_brightness", 255));
        isDimming = false;
        // Give automatic brightness back while the test is not in the foreground.
        if (mAutoBrightness == 1) setBrightnessMode(mAutoBrightness);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Mirrors onPause: automatic mode is switched off again only if it was on at creation.
        super.onResume();
        // Turn off automatic brightness again while the test is running
        if (mAutoBrightness == 1) setBrightnessMode(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int currentBrightness = 255;

        // Only ACTION_DOWN toggles; all other actions are still consumed by returning true.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Each touch toggles between the system brightness and the dim value
            if (isDimming) {
                currentBrightness = Settings.System.getInt(getContentResolver(),
                        "screen_brightness", 255);

                dimmingcount++;
                setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);

            } else {
                // Not dimming yet, so the next level is the resource dim value, read fresh on each
                // tap.
                currentBrightness = resources.getInteger(R.integer.mc_dim_value);
            }

            isDimming = !isDimming;

            // Trace: the first tap sets the dim value and isDimming becomes true. The second tap
            // reads a system brightness of, say, 128, sets 128/255 ≈ 0.50 and switches the popup
            // to PASS_FAIL.
            setBrightness(currentBrightness);
            Log.i(TAG, "onTouchEvent " + (isDimming ? "DIM" : "NO DIM"));

        }
        return true;
    }

    /**
     * Writes the global system setting, not just this window, which is why the saved mode is
     * restored on pause and on a result click.
     */
    public void setBrightnessMode(int mode) {
        Settings.System.putInt(getContentResolver(), "screen_brightness_mode", mode);
    }

    /**
     * Converts a 0–255 level into the window's 0.0–1.0 fraction with float division: 255 gives
     * 1.0, 0 gives 0.0. Only this window's brightness changes.
     */
    private void setBrightness(int curBrightness) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = curBrightness / 255.0f;
        getWindow().setAttributes(params);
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
                break;
        }

        setBrightnessMode(mAutoBrightness);

        Log.i(TAG, "DisplayDimmingSubLcd Test Finish");
        finish();
    }

    /**
     * Wraps the result in a GdResultTxt under "AF"/"DimmingSub" with an empty detail string and
     * hands it to setResult with this unit's diag code.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt gdResultTxt = new GdResultTxt("AF", "DimmingSub", Utils.getResultString(result));
        String detailedResult = "";
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), detailedResult, gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int errorTime) {
        setGdResult(result);
    }

}
