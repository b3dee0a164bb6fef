/*
 * Checks whether the baseband version can be read and reports PASS, CHECK, NA or NS, all on the
 * caller's thread. startDiagnosis picks the outcome and records it through setGdResult. It then
 * always sends a MODEMRECOG_INFO message with the version and builds a
 * "ModemState||state&&version" reply. Excluded tests and Wi-Fi-only devices skip the property read
 * and report the version as "unknown".
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "AG2", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_ModemRecognition extends MobileDoctorBase
{
	private static String TAG = MobileDoctor_Auto_ModemRecognition.class.getSimpleName();

	@Override
	public void Initialize(Context context, Handler handler)
	{
		mContext = context;
	}

	@Override
	public void startDiagnosis(GDBundle arg)
	{
		Log.i(TAG, "startDiagnosis");

		String modemState = "";
		String modemVer = "";
		// Only devices that are neither excluded nor Wi-Fi-only read gsm.version.baseband.
		if(!isExceptedTest(getDiagCode()) && !DeviceInfoManager.mWifiOnly)
		{
			modemVer = Utils.getSystemProperty("gsm.version.baseband");
			// Only the exact text "unknown" gives CHECK, so the reply becomes
			// "ModemState||check&&unknown"; any other value reports PASS.
			if("unknown".equals(modemVer))
			{
				setGdResult(Defines.ResultType.CHECK);
				modemState = "check";
				Log.i(TAG, "[total count] fail");
			}
			else
			{
				setGdResult(Defines.ResultType.PASS);
				modemState = "pass";
				Log.i(TAG, "[total count] pass");
			}
		}
		else
		{
			modemState = "na";
			modemVer = "unknown";
			// Exclusion takes precedence: an excluded Wi-Fi-only device gets NA, while a
			// Wi-Fi-only device that is not excluded gets NS.
			if(isExceptedTest(getDiagCode()))
			{
				setGdResult(Defines.ResultType.NA);
				Log.i(TAG, "[total count] na");
			}
			else if(DeviceInfoManager.mWifiOnly && !isExceptedTest(getDiagCode()))
			{
				setGdResult(Defines.ResultType.NS);
				Log.i(TAG, "[total count] ns");
			}
			else
			{
				setGdResult(Defines.ResultType.NA);
				Log.i(TAG, "[total count] na");
			}
		}
		// Example: an excluded device yields "ModemState||na&&unknown".
		String Result = "ModemState||" + modemState + "&&" + modemVer;
		// Sent on every path, so listeners get "unknown" whenever the property was not read.
		sendDiagMessage(new GDNotiBundle("MODEMRECOG_INFO").putString("MODEMVER", modemVer));
		SendResult(Result);
		Log.i(TAG, Result);
	}

	/**
	 * Result text is labelled "AG"/"ModemRecognition" and carries the same result string as the
	 * type.
	 */
	private void setGdResult(Defines.ResultType resultType)
	{
		GdResultTxt gdResultTxt = new GdResultTxt("AG", "ModemRecognition", Utils.getResultString(resultType));
		GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt);
		setResult(resultType, gdResultTxtBuilder);
	}

	@Override
	public void handleGdException(GDBundle arg)
	{
		setGdResult(Defines.ResultType.NA);
	}

	/**
	 * Framework hook; complete and resId are ignored and only the result type is recorded.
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
