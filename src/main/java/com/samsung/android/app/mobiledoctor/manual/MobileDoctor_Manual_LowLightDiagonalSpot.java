/*
 * Runs a manual low-light display check only on devices whose Build.MODEL contains "SM-S928";
 * other models and excluded diag codes record NS and close. On supported devices it goes
 * fullscreen, saves four brightness-related settings, and forces manual mode, brightness 71 and
 * zero for the two extra keys. needToRecoverSettings links that change to onDestroy, which writes
 * the saved values back once and then clears the flag. The operator's pass, fail or skip goes
 * through setGdResult, which also finishes, so recording any result ends the activity.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

public class MobileDoctor_Manual_LowLightDiagonalSpot extends MobileDoctorBaseActivity {
    private static final String TAG = MobileDoctor_Manual_LowLightDiagonalSpot.class.getSimpleName();

    /**
     * True only between forcing the settings and restoring them. This keeps the NS early exits
     * from writing the unset int fields (all 0) back into the settings in onDestroy.
     */
    private boolean needToRecoverSettings = false;
    /**
     * Saved originals, read with fallbacks for absent keys: manual mode, brightness 200, and 0 for
     * the two extra keys.
     */
    private int screenBrightnessMode;
    private int screenBrightness;
    private int screenExtraBrightness;
    private int screenEadEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate())
            return;

        Log.i(TAG, "onCreate");
        // The layout is set before the exclusion and model checks, so it is inflated even when the
        // test reports NS and closes at once.
        setContentView(R.layout.activity_mobile_doctor_manual_low_light_diagonal_spot);
        if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NS);
            return;
        }

        if (!isGalaxyS24Ultra()) {
            setGdResult(Defines.ResultType.NS);
            return;
        }

        setTitleDescriptionText(getResources().getString(R.string.IDS_DISPLAY_LOW_LIGHT_DIAGNOCAL_SPOT),
                getResources().getString(R.string.IDS_DISPLAY_LOW_LIGHT_DIAGNOCAL_SPOT_GUIDE));
        setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL_SKIP);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Sticky immersive mode hides the status and navigation bars, and the layout flags let
        // content fill the area behind them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Save the current display settings so they can be restored in onDestroy
        screenBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        // This key lives in the Secure table, not System, and is restored through Settings.Secure
        // as well.
        screenExtraBrightness = Settings.Secure.getInt(getContentResolver(), "screen_extra_brightness", 0);
        screenEadEnabled = Settings.System.getInt(getContentResolver(), "ead_enabled", 0);

        // Manual mode is written first so the fixed level of 71 below takes effect instead of the
        // automatic one.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 71);
        Settings.Secure.putInt(getContentResolver(), "screen_extra_brightness", 0);
        Settings.System.putInt(getContentResolver(), "ead_enabled", 0);
        // Set only after all four writes succeed; if a write throws, the flag stays false and
        // onDestroy restores nothing.
        needToRecoverSettings = true;
        Log.i(TAG, "current settings : BrightnessMode : " + screenBrightnessMode + ", Brightness : " + screenBrightness + ", ExtraBrightness : " + screenExtraBrightness + ", EadEnabled : " + screenEadEnabled);
    }

    private boolean isGalaxyS24Ultra() {
        return Build.MODEL.contains("SM-S928");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the base class's handleOnResume returns true, the rest of onResume is skipped.
        if (handleOnResume())
            return;

        Log.i(TAG, "onResume");
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Each value is written back to the same table it was read from. The flag is then cleared,
        // so a second pass restores nothing.
        if (needToRecoverSettings == true) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, screenBrightnessMode);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, screenBrightness);
            Settings.Secure.putInt(getContentResolver(), "screen_extra_brightness", screenExtraBrightness);
            Settings.System.putInt(getContentResolver(), "ead_enabled", screenEadEnabled);
            needToRecoverSettings = false;
            Log.i(TAG, "recovery settings : BrightnessMode : " + screenBrightnessMode + ", Brightness : " + screenBrightness + ", ExtraBrightness : " + screenExtraBrightness + ", EadEnabled : " + screenEadEnabled);
        }

        super.onDestroy();
    }

    @Override
    public void mOnClick(View view) {
        // No finish here; setGdResult closes the activity for all three verdicts.
        int viewId = view.getId();
        if (viewId == R.id.btn_pass) {
            setGdResult(Defines.ResultType.PASS);
        } else if (viewId == R.id.btn_fail) {
            setGdResult(Defines.ResultType.FAIL);
        } else if (viewId == R.id.btn_skip) {
            setGdResult(Defines.ResultType.USKIP);
        } else {
            super.mOnClick(view);
        }
    }

    private void setGdResult(Defines.ResultType resultType) {
        // Fixed pair "AF"/"LowLightDiagonalSpot" plus the result string. The builder adds the diag
        // code, setResult records it, and finish follows, so even handleGdException ends the
        // activity.
        GdResultTxt resultTxt = new GdResultTxt("AF", "LowLightDiagonalSpot", Utils.getResultString(resultType));
        GdResultTxtBuilder builder = new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "",
                resultTxt);

        setResult(resultType, builder);
        finish();
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int meaBundleId) {
        setGdResult(resultType);
    }
}
