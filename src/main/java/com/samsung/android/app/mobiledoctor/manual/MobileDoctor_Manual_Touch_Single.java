/*
 * Runs the single-touch manual check under diag code AI0 and reports the outcome two ways: as a
 * "TouchSingle||<result>" diag string and as an AI/Single result record. onCreate either reports
 * N/A for an excepted diag code, or inflates the single-touch layout, records PASS and finishes at
 * once. Button clicks and the polling runnable end with the same reporting steps. Every result
 * record is built by the one-argument setGdResult, and both base-class hooks delegate to it.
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
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "AI0", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Touch_Single extends MobileDoctorBaseActivity {

	private static final String TAG = "MobileDoctor_Manual_Touch_Single";
	private String mTotalResult;

	public static Animation anim;
	private Handler singletouchHandler = new Handler();
	boolean isMenu = false;
	private Handler mMenuHandler;
	/**
	 * btn and isDone are package-visible so TouchSingleMoveListener can move the button and count
	 * taps on this activity.
	 */
	Button btn;
	int isDone = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (handleOnCreate()) {
			return;
		}

		// An excepted diag code ends the test before any layout is set; finish is requested first,
		// then the N/A string and record are sent.
		if (isExceptedTest(getDiagCode())) {
			Log.i(TAG, "Not Support TouchSinglefeature - N/A");
			mTotalResult = "na";
			String result = "TouchSingle||" + mTotalResult;
			finish();
			sendDiagResult(result);
			setGdResult(ResultType.NA);
			Log.i(TAG, "[total count] na");
			return;
		}

		setContentView(R.layout.display_singletouch);		
        setGdResult(ResultType.PASS);
        finish();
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
        // Pass, fail and skip all end here: the string takes whatever mTotalResult the switch set,
        // and the activity finishes before the string is sent.
        String result = "TouchSingle||" + mTotalResult;
        Log.i(TAG, "Single Touch test finish");
        finish();
        
        sendDiagResult(result);
    }

	/**
	 * Checks the tap count once a second by re-posting itself on singletouchHandler. After the
	 * third tap isDone reaches 3, which is above 2, so it stops re-posting and reports pass on the
	 * UI thread.
	 */
	final Runnable singletouchRunnable = new Runnable() {			
		public void run() {
			if(isDone > 2 ){	
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mTotalResult = "pass";
						String result = "TouchSingle||" + mTotalResult;
						Log.i(TAG, "Single Touch test finish");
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
        // The record carries the fixed labels AI and Single plus the result's string form; the
        // builder also gets the diag code and an empty extra field.
        GdResultTxt gdResultTxt = new GdResultTxt("AI", "Single", Utils.getResultString(result));
        GdResultTxtBuilder builder = new GdResultTxtBuilder(getApplicationContext(), Utils.getResultString(result),
                getDiagCode(), "", gdResultTxt);
        setResult(result, builder);
	}

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle gdBundle, int CntResultType) {
        // The bundle and count are ignored; only the result type reaches the record.
        setGdResult(result);
    }
}
