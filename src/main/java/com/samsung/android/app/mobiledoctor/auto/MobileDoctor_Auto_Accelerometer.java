/*
 * Reports the CCJ automatic check without measuring anything: startDiagnosis always sets NS, and
 * an exception passed in by the framework sets NA, both through the same result builder.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "CCJ", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Accelerometer extends MobileDoctorBase{

	private static String TAG = "MobileDoctor_Auto_Accelerometer";
    String mACCResult = "";

	@Override
	public void Initialize(Context c, Handler h) {
		mContext = c;
	}

	@Override
	public void startDiagnosis(GDBundle gDBundle) {
		Log.i(TAG, "startDiagnosis");
		// The incoming bundle is not read, so the outcome is NS on every run.
		setGdResult(ResultType.NS);


	}

	/**
	 * Builds the result text under section "CC" with the fixed label and hands it to setResult;
	 * every outcome of this check passes through here.
	 */
	private void setGdResult(ResultType resultType) {
		GdResultTxt resultTxt = new GdResultTxt("CC", "UpdateAccDQA",
				Utils.getResultString(resultType));
		GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType),
				getDiagCode(), "", resultTxt);
		setResult(resultType, builder);
	}

	@Override
	public void handleGdException(GDBundle gDBundle) {
		setGdResult(ResultType.NA);
	}

	/**
	 * Bundle and id are ignored; only the result type is passed on.
	 */
	@Override
	protected void setGdResult(ResultType resultType, GDBundle bundle, int id) {
		setGdResult(resultType);
	}

}
