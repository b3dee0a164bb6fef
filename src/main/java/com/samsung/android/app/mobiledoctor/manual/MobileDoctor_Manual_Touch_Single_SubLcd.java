/*
 * Runs the single-touch manual check on the sub display under diag code AI7, reporting through a
 * "TouchSingleSubLcd||<result>" diag string and an AI/SingleSub result record. onCreate carries on
 * only when the diag code is not excepted and Common.isFolderableModels() is true; otherwise it
 * reports N/A. Past that check it mirrors the main-display test: clicks and the polling runnable
 * report through sendDiagResult. Every result record goes through the one-argument setGdResult,
 * which both base-class hooks call.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines.DiagUnitAllowedScreenType;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "AI7", DiagType = DiagType.MANUAL, Repair = false, DiagOrder = 50000)
public class MobileDoctor_Manual_Touch_Single_SubLcd extends MobileDoctorBaseActivity {
    private static final String TAG = "MobileDoctor_Manual_Touch_Single_SubLcd";
    private String mTotalResult;

    public static Animation anim;
    private Handler singletouchHandler = new Handler();
    boolean isMenu = false;
    private Handler mMenuHandler;
    /**
     * btn and isDone are package-visible so TouchSingleSubLcdMoveListener can reposition the
     * button and count taps.
     */
    Button btn;
    int isDone = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) {
            return;
        }

        // Both conditions must hold for the test to run; an excepted code or a model that isn't
        // folderable gives N/A. When it runs, the layout is set, PASS is recorded and the activity
        // finishes at once.
        if (!isExceptedTest(getDiagCode()) && Common.isFolderableModels()) {
            setContentView(R.layout.display_singletouch);
            setGdResult(ResultType.PASS);
            finish();
        } else {
            Log.i(TAG, "Not Support TouchSingleSubLcd feature - N/A");
            mTotalResult = "na";
            String result = "TouchSingleSubLcd||" + mTotalResult;
            finish();
            sendDiagResult(result);
            setGdResult(ResultType.NA);
            Log.i(TAG, "[total count] na");
        }
    }

    @Override
    protected DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return DiagUnitAllowedScreenType.SUB_ONLY;
    }

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fail:
                mTotalResult = "fail";
                setGdResult(ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_pass:
                mTotalResult = "pass";
                setGdResult(ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_skip:
                mTotalResult = "skip";
                setGdResult(ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
        }

        // Reached after any switch branch; finish is requested before the result string is sent.
        String result = "TouchSingleSubLcd||" + mTotalResult;
        Log.i(TAG, "TouchSingleSubLcd test finish");
        finish();

        sendDiagResult(result);
    }

    /**
     * Re-posts itself every 1000 ms until the listener has counted three taps (isDone 3 > 2), then
     * reports pass on the UI thread and stops re-posting.
     */
    final Runnable singletouchRunnable = new Runnable() {
        public void run() {
            if (isDone > 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTotalResult = "pass";
                        String result = "TouchSingleSubLcd||" + mTotalResult;
                        Log.i(TAG, "TouchSingleSubLcd test finish");
                        finish();
                        sendDiagResult(result);
                        setGdResult(ResultType.PASS);
                        Log.i(TAG, "[total count] pass");
                    }
                });
            } else {
                singletouchHandler.postDelayed(this, 1000);
            }
        }
    };

    private void setGdResult(ResultType result) {
        GdResultTxt gdResultTxt =
                new GdResultTxt("AI", "SingleSub", Utils.getResultString(result));
        GdResultTxtBuilder builder = new GdResultTxtBuilder(getApplicationContext(),
                Utils.getResultString(result), getDiagCode(), "", gdResultTxt);
        setResult(result, builder);
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle gdBundle, int CntResultType) {
        setGdResult(result);
    }
}
