/*
 * Defines the AF3 brightness unit. In onCreate, after base handling, it either records NA through
 * doNA for an excepted test or records PASS and finishes at once. The seek-bar listener maps
 * progress to window brightness and switches the result popup between fail-only and pass/fail
 * around 80. mOnClick records the user's choice, finishes the activity, then sends
 * "DisplayBrightness||" plus the lower-case result through sendDiagResult.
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
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.Random;

@DiagnosticsUnitAnno(DiagType = DiagType.MANUAL,
                     DiagCode = "AF3",
                     Repair = false)
public class MobileDoctor_Manual_Display_Brightness extends MobileDoctorBaseActivity {

    private static final String TAG = "Display_Brightness";

    /**
     * Lower-case result word appended to the command string. The pass-listener class also writes
     * it.
     */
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
        setContentView(R.layout.display_brightness);

        if (isExceptedTest(getDiagCode())) {
            doNA();
        } else {
            // The non-excepted path records PASS and finishes without waiting for any input.
            setGdResult(Defines.ResultType.PASS);
            finish();
        }
    }

    /**
     * Places btn at a random point in the top-left quarter; for a 1080x2400 display, x falls in
     * 0..539 and y in 0..1199. Random.nextInt throws IllegalArgumentException if half a dimension
     * is 0.
     */
    private void randomXY(DisplayMetrics displaymetrics) {
        Random rand = new Random();
        int x = rand.nextInt((displaymetrics.widthPixels / 2));
        int y = rand.nextInt((displaymetrics.heightPixels / 2));
        btn.setX(x);
        btn.setY(y);
    }

    /**
     * Progress above 80 shows btn and allows pass/fail; below 80 hides it and allows only fail.
     * Exactly 80 leaves the previous state. Brightness is (progress + 1) / 100, so progress 20
     * gives 0.21 and progress 99 gives 1.0.
     */
    private SeekBar.OnSeekBarChangeListener BrightnessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar BrightnessSeekbar, int progress, boolean fromUser) {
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
            if (BrightnessSeekbar.getId() == R.id.brightness_seekbar) {
                WindowManager.LayoutParams layoutParams = MobileDoctor_Manual_Display_Brightness.this.getWindow().getAttributes();
                layoutParams.screenBrightness = (progress + 1) / ((float) 100);
                MobileDoctor_Manual_Display_Brightness.this.getWindow().setAttributes(layoutParams);
            }
        }

        public void onStartTrackingTouch(SeekBar BrightnessSeekbar) {
        }

        public void onStopTrackingTouch(SeekBar BrightnessSeekbar) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (handleOnResume()) {
            return;
        }

        Log.i(TAG, "onResume");
        // Progress 20 is below the threshold, so each resume brings back the fail-only state at
        // brightness 0.21.
        BrightnessSeekbar.setProgress(20);
    }

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
        case R.id.btn_pass: // pass
            Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
            mTotalResult = "pass";
            setGdResult(Defines.ResultType.PASS);
            Log.i(TAG, "[total count] " + mTotalResult);
            break;
        case R.id.btn_fail:
            Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
            mTotalResult = "fail";
            setGdResult(Defines.ResultType.FAIL);
            Log.i(TAG, "[total count] " + mTotalResult);
            break;
        case R.id.btn_skip:
            Toast.makeText(this, R.string.skipped, Toast.LENGTH_SHORT).show();
            mTotalResult = "skip";
            setGdResult(Defines.ResultType.USKIP);
            Log.i(TAG, "[total count] Skip");
            break;
        default:
            super.mOnClick(v);
            return;
        }

        String cmd = "DisplayBrightness||" + mTotalResult;
        Log.i(TAG, "Brightness test finish");
        finish();

        sendDiagResult(cmd);
    }

    /**
     * Builds the text record tagged "AF" and "Brightness" and passes it with the diag code to
     * setResult.
     */
    final void setGdResult(Defines.ResultType result) {
        GdResultTxt resultTxt = new GdResultTxt("AF", "Brightness", Utils.getResultString(result));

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

    /**
     * Records NA, finishes, then sends "DisplayBrightness||na".
     */
    private void doNA() {
        setGdResult(Defines.ResultType.NA);
        Log.i(TAG, "[total count] NA");
        finish();

        String cmd = "DisplayBrightness||" + "na";
        sendDiagResult(cmd);
    }
}
