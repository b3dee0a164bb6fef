/*
 * Reports a fixed NA result for the modem chipset check without reading any device state.
 * startDiagnosis starts a thread that records NA through setGdResult and passes a reply string of
 * three na fields to SendResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "CC4", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_ModemChipset extends MobileDoctorBase
{
	private static String TAG = MobileDoctor_Auto_ModemChipset.class.getSimpleName();
	String mModemResult = "";

	@Override
	public void Initialize(Context context, Handler handler)
	{
		mContext = context;
	}

	@Override
	public void startDiagnosis(GDBundle arg)
	{
		Log.i(TAG, "startDiagnosis");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The reply holds three "&&"-separated fields after "MODEM_CHIPSET||", all na.
				String Result = "MODEM_CHIPSET||na&&na&&na";
				setGdResult(Defines.ResultType.NA);
				Log.i(TAG, "Result : " + Result);
				SendResult(Result);
			}
		}
		).start();
	}

	/**
	 * Result text is labelled "CC"/"ModemChipset"; every path in this class ends as NA.
	 */
	private void setGdResult(Defines.ResultType resultType)
	{
		GdResultTxt gdResultTxt = new GdResultTxt("CC", "ModemChipset", Utils.getResultString(resultType));
		GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt);
		setResult(resultType, gdResultTxtBuilder);
	}

	@Override
	public void handleGdException(GDBundle arg)
	{
		// Exceptions reported by the framework also give NA, the same as the normal outcome.
		setGdResult(Defines.ResultType.NA);
	}

	/**
	 * Framework hook; complete and resId are ignored.
	 */
	@Override
	protected void setGdResult(Defines.ResultType result, GDBundle complete, int resId)
	{
		setGdResult(result);
	}

	protected void SendResult(String Result)
	{

	}
}
