/*
 * Runs a manual color check on a second panel. On mid-sub-display models, a full-screen ImageView
 * is placed on the second built-in display through a Presentation; on foldable models, the
 * layout's background view is used. Each tap on that view steps through a fixed color list, and
 * after the last color the end message appears and the result popup becomes pass/fail. A pass,
 * fail or skip press in mOnClick records the result through setGdResult and closes the activity.
 * onPreStart and onIsNotTestDisable use the same device check to exclude models that are neither
 * foldable nor mid-sub-display.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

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

import java.util.ArrayList;

/**
 * Registers this class as a manual diagnostic under code AF4, with the same DiagOrder value as the
 * sub-LCD brightness unit.
 */
@DiagnosticsUnitAnno(DiagType = DiagType.MANUAL,
                     DiagCode = "AF4",
                     Repair = false, DiagOrder = 50000)
public class MobileDoctor_Manual_Display_Bitmissing_Brightness_SubLcd extends MobileDoctorBaseActivity {
    private static final String TAG = "ColorBadPixelSub";

    /**
     * Index of the next color in mColors. It starts at 0 and rises by one per tap until it equals
     * mColors.size(), after which taps change nothing.
     */
    int mColorIndex = 0;
    /**
     * The tapped view whose background shows the current color. It is created in code and hosted
     * by mPresentation on mid-sub-display models, and inflated from the layout otherwise.
     */
    ImageView mRGBView;
    /**
     * Assigned only on the mid-sub-display path, so it stays null on foldable models; the click
     * handler checks for that before using it.
     */
    TextView mDescriptionTextView;

    /**
     * Activity window attributes, which showTextExtDisp also reuses as layout params for the end
     * text.
     */
    WindowManager.LayoutParams params;
    /**
     * Stays null unless initializeSubDisplay found a cover display and created it; onDestroy and
     * onWindowFocusChanged check for null.
     */
    Presentation mPresentation;

    /**
     * Static list rebuilt by setColorList on every onCreate; its order is the tap order.
     */
    private static ArrayList<Integer> mColors;

    /**
     * Records NA and returns true when the device has neither a foldable nor a mid sub display;
     * otherwise returns false and records nothing.
     */
    public boolean onPreStart(Context context) {
        if (!Common.isFolderableModels() && !Common.hasMidSubDispModel()) {
            Log.i(TAG, "onPreStart - NA");
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na onPreStart");
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops setup whenever the base class's handleOnCreate returns true.
        if (handleOnCreate()) {
            return;
        }

        // Same device check as onPreStart plus the exception list, but this path records NS rather
        // than NA and finishes before recording.
        if (isExceptedTest(getDiagCode()) || (!Common.isFolderableModels() && !Common.hasMidSubDispModel())) {
            Log.i(TAG, "Not Support DisplayBitmissingSubLcd feature - N/S");
            finish();
            setGdResult(Defines.ResultType.NS);
            return;
        }

        setTitleDescriptionText(getResources().getString(R.string.IDS_DISPLAY_SUB_COLOR_BAD_PIXEL) + " (Sub LCD)", getResources().getString(R.string.IDS_DISPLAY_SUB_COLOR_BAD_PIXEL_GUIDE));

        // The popup offers only fail until every color has been shown; the click handler then
        // switches it to pass/fail.
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL);

        // Must run before any tap, because the click handler reads mColors.size() and
        // mColors.get().
        setColorList();

        if (Common.hasMidSubDispModel()) {
            setContentView(R.layout.display_bit_missing_sub);
            mDescriptionTextView = (TextView) findViewById(R.id.bit_missing_message_view);

            mRGBView = new ImageView(this);
            // Red is shown before the first tap and is not in mColors, so the user sees red,
            // green, blue, black and white in turn.
            mRGBView.setBackgroundColor(Color.RED); // initial color before the first tap

            // mRGBView has to exist before this call, because initializeSubDisplay adds it to the
            // presentation.
            initializeSubDisplay();

        } else { // for folderable model
            setContentView(R.layout.display_bit_missing);
            mRGBView = (ImageView) findViewById(R.id.background);
        }

        params = getWindow().getAttributes();

        // Half of the 0 to 1 screenBrightness range.
        params.screenBrightness = (float) 0.5;

        mRGBView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With the four colors, taps 1 to 4 set green, blue, black and white. On the
                // fourth tap mColorIndex is 3, so 3 + 1 == 4 triggers the end message and the
                // pass/fail popup; the index then becomes 4 and later taps fall through.
                if (mColorIndex < mColors.size()) {
                    mRGBView.setBackgroundColor(mColors.get(mColorIndex));
                    if (mColorIndex + 1 == mColors.size()) {
                        if (mDescriptionTextView != null) {
                            mDescriptionTextView.setText(R.string.brighttestend);
                        }
                        if (Common.hasMidSubDispModel()) {
                            // On mid-sub-display models the end text is also laid over the
                            // presentation, where the color view is shown.
                            showTextExtDisp(mPresentation, getString(R.string.brighttestend));
                        }

                        setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);

                    }
                    mColorIndex++;
                }
            }
        });

        // On API 27 the attributes are only re-applied; from API 28 SHORT_EDGES lets the window
        // draw into a cutout on the short edges. NoSuchFieldError covers runtimes where that field
        // does not exist.
        if (Build.VERSION.SDK_INT >= 27) {
            try {
                Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                if (Build.VERSION.SDK_INT >= 28) {
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
                getWindow().setAttributes(lp);
            } catch (NoSuchFieldError e) {
                Log.i(TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the turn-screen-on flag and dismisses the presentation, so it does not remain on
        // the cover display after the activity is destroyed.
        if (mPresentation != null) {
            mPresentation.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            mPresentation.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean bool) {
        super.onWindowFocusChanged(bool);
        // When the activity loses focus, the presentation is shown again with keep-screen-on, so
        // the color pattern stays lit on the cover display.
        if (!bool) {
            if (mPresentation != null) {
                mPresentation.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mPresentation.show();
            }
        }
    }

    /**
     * Takes the second entry of the built-in display list as the cover display, then builds a
     * fullscreen presentation on it that hosts mRGBView.
     */
    private void initializeSubDisplay() {
        DisplayManager displayManger = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManger.getDisplays("com.samsung.android.hardware.display.category.BUILTIN");
        Display coverDisplay = displays[1];

        Log.i(TAG, "initializeSubDisplay coverDisplay : " + coverDisplay);

        if (coverDisplay != null) {
            // The presentation is created once; later calls reuse the existing one.
            if (mPresentation == null) {
                mPresentation = new Presentation(this, coverDisplay);

                Log.i(TAG, "initializeSubDisplay mPresentation was set: " + mPresentation);
            }

            if (mPresentation != null) {
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                View decorView = mPresentation.getWindow().getDecorView();
                // Hides the status and navigation bars on the cover display, so the color fills
                // the whole panel.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

                WindowManager.LayoutParams lp = mPresentation.getWindow().getAttributes();
                if (Build.VERSION.SDK_INT >= 28) {
                    // ALWAYS lets the presentation draw into cutout areas on every edge; below API
                    // 28 the attributes are re-applied unchanged.
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                }
                mPresentation.getWindow().setAttributes(lp);

                // The color view is added at full size before show(); FLAG_TURN_SCREEN_ON is then
                // set on the shown window.
                mPresentation.addContentView(mRGBView, layoutParams);
                mPresentation.show();
                mPresentation.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            }
        }
    }

    /**
     * Adds a new centered TextView over the presentation's existing content, sized by the
     * activity's window attributes. A null presentation adds nothing.
     */
    private void showTextExtDisp(Presentation p, String str) {
        TextView centerTextView = new TextView(this);
        centerTextView.setText(str);
        centerTextView.setGravity(Gravity.CENTER);

        if (p != null) {
            p.addContentView(centerTextView, params);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handleOnResume()) {
            return;
        }
    }

    /**
     * Replaces the list rather than appending to it, so repeated onCreate calls still give four
     * colors.
     */
    public void setColorList() {
        mColors = new ArrayList<Integer>();

        mColors.add(Color.GREEN);
        mColors.add(Color.BLUE);
        mColors.add(Color.BLACK);
        mColors.add(Color.WHITE);
    }

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
        case R.id.btn_pass:
            setGdResult(Defines.ResultType.PASS);
            Log.i(TAG, "[total count] pass");
            break;
        case R.id.btn_fail:
            setGdResult(Defines.ResultType.FAIL);
            Log.i(TAG, "[total count] fail");
            break;
        case R.id.btn_skip:
            setGdResult(Defines.ResultType.USKIP);
            Log.i(TAG, "[total count] Skip");
            break;
        default:
            super.mOnClick(v);
            return;
        }

        Log.i(TAG, "DisplayBitmissingSubLcd Test Finish");
        finish();
    }

    /**
     * Wraps the result string in a text record tagged "AF" and "BitmissingSubLcd", then hands it
     * with the diag code to setResult.
     */
    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt resultTxt = new GdResultTxt("AF", "BitmissingSubLcd", Utils.getResultString(resultType));

        setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));

    }

    /**
     * Returns true exactly when onPreStart would report NA, that is, when the device is neither
     * foldable nor a mid-sub-display model.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle) {
        if (!Common.isFolderableModels() && !Common.hasMidSubDispModel()) {
            return true;
        }

        return false;
    }

    @Override
    public void handleGdException(GDBundle mGdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        if (Common.hasMidSubDispModel()) {
            return Defines.DiagUnitAllowedScreenType.EXT_ONLY;
        } else {
            return Defines.DiagUnitAllowedScreenType.SUB_ONLY;
        }
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int jobType) {
        setGdResult(resultType);
    }
}
