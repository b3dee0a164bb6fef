/*
 * Defines the AF7 brightness unit for the sub display. Excepted tests and non-foldable models take
 * the NA path, which finishes, sends "DisplayBrightnessSubLcd||na" and then records NA. Other
 * devices load the layout, record PASS and finish at once. The seek-bar listener and mOnClick
 * follow the same rules as the main-display brightness unit but without toasts.
 * onSetAllowedScreenType limits the unit to the sub screen.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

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

import java.util.Random;

@DiagnosticsUnitAnno(DiagType = DiagType.MANUAL,
                     DiagCode = "AF7",
                     Repair = false, DiagOrder = 50000)
public class MobileDoctor_Manual_Display_Brightness_SubLcd extends MobileDoctorBaseActivity {

    private static final String TAG = "Display_Brightness_SubLcd";

    String mTotalResult;
    SeekBar BrightnessSeekbar;
    float initalBrightness;
    Button btn;
    @SuppressWarnings("unused")
    boolean isMenu = false;
    boolean passPopup = false;
    final DisplayMetrics displaymetrics = new DisplayMetrics();

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (handleOnCreate()) {
            return;
        }

        Log.i(TAG, "onCreate");
        // Unlike the main-display unit, a model that is not foldable also takes the NA path. The
        // command is sent before NA is recorded.
        if (isExceptedTest(getDiagCode()) || !Common.isFolderableModels()) {
            Log.i(TAG, "Not Support DisplayBrightnessSubLcd feature - N/A");
            mTotalResult = "na";
            String cmd = "DisplayBrightnessSubLcd||" + mTotalResult;

            finish();

            sendDiagResult(cmd);

            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na");
        } else {
            setContentView(R.layout.display_brightness);
            // Records PASS right after loading the layout, with no user step.
            setGdResult(Defines.ResultType.PASS);
            finish();
        }
    }

    /**
     * Returns the sub-screen type on every device, regardless of model.
     */
    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return Defines.DiagUnitAllowedScreenType.SUB_ONLY;
    }

    /**
     * Random position in the top-left quarter of the given metrics. Random.nextInt throws
     * IllegalArgumentException if half a dimension is 0.
     */
    private void randomXY(DisplayMetrics displaymetrics) {
        Random rand = new Random();
        int x = rand.nextInt((displaymetrics.widthPixels / 2));
        int y = rand.nextInt((displaymetrics.heightPixels / 2));
        btn.setX(x);
        btn.setY(y);
    }

    /**
     * Same threshold as the main-display unit: above 80 allows pass/fail and shows btn, below 80
     * allows only fail, and 80 changes nothing. Brightness is (progress + 1) / 100, so progress 81
     * gives 0.82.
     */
    private SeekBar.OnSeekBarChangeListener BrightnessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar brightnessSeekbar, int progress, boolean fromUser) {
            if (progress > 80) {
                passPopup = true;
                setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
                btn.setVisibility(View.VISIBLE);
            }
            if (progress < 80) {
                passPopup = false;
                setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
                btn.setVisibility(View.GONE);
            }
            if (brightnessSeekbar.getId() == R.id.brightness_seekbar) {
                WindowManager.LayoutParams layoutParams = MobileDoctor_Manual_Display_Brightness_SubLcd.this.getWindow().getAttributes();
                layoutParams.screenBrightness = (progress + 1) / ((float) 100);
                MobileDoctor_Manual_Display_Brightness_SubLcd.this.getWindow().setAttributes(layoutParams);
            }
        }

        public void onStartTrackingTouch(SeekBar brightnessSeekbar) {
        }

        public void onStopTrackingTouch(SeekBar brightnessSeekbar) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (handleOnResume()) {
            return;
        }

        Log.i(TAG, "onResume");
        // Resets to progress 20, which is brightness 0.21 and the fail-only state.
        BrightnessSeekbar.setProgress(20);
    }

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
        case R.id.btn_pass: // pass
            mTotalResult = "pass";
            setGdResult(Defines.ResultType.PASS);
            Log.i(TAG, "[total count] " + mTotalResult);
            break;
        case R.id.btn_fail:
            mTotalResult = "fail";
            setGdResult(Defines.ResultType.FAIL);
            Log.i(TAG, "[total count] " + mTotalResult);
            break;
        case R.id.btn_skip:
            mTotalResult = "skip";
            setGdResult(Defines.ResultType.USKIP);
            Log.i(TAG, "[total count] Skip");
            break;
        default:
            super.mOnClick(v);
            return;
        }

        String cmd = "DisplayBrightnessSubLcd||" + mTotalResult;
        Log.i(TAG, "DisplayBrightnessSubLcd test finish");
        finish();

        sendDiagResult(cmd);
    }

    /**
     * Tags the record "BrightnessSub" so results from this unit stay separate from the
     * main-display "Brightness" entries.
     */
    final void setGdResult(Defines.ResultType result) {
        GdResultTxt resultTxt = new GdResultTxt("AF", "BrightnessSub", Utils.getResultString(result));

        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle mGdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int jobType) {
        setGdResult(resultType);
    }
}
