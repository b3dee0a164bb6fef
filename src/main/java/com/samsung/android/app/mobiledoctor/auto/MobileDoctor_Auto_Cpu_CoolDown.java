/*
 * Diagnostic unit CCQ reports CPU cool-down entries. On DQA models it reads the cool-down list
 * from MainReportDatabaseManager, returning CHECK when the list has content and PASS otherwise,
 * and sends a TEST_RESULT notification carrying the list on CHECK. Excluded tests and non-DQA
 * models report NA. The list field is shared with setGdResult, which writes it into the result
 * text.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno ( DiagCode = "CCQ", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Cpu_CoolDown extends MobileDoctorBase {
	
	private static String TAG = "MobileDoctor_Auto_Cpu_CoolDown";
// On NA paths this stays the initial empty builder, so CpuCoolDownList is recorded empty.
StringBuilder CpuCoolLIST = new StringBuilder();
String mCpuCoolList = "";
	
	@Override
	public void Initialize(Context mContext, Handler handler) {
		this.mContext = mContext;
	}

	@Override
	public void startDiagnosis(GDBundle mGDBundle) {
		Log.d(TAG, "startDiagnosis");
		if(isExceptedTest(getDiagCode())) { //not support
			setGdResult(ResultType.NA);
			Log.i(TAG, "Result : CpuCoolDown||na||null");
			SendResult("CpuCoolDown||na||null");
		} else if(MainReportDatabaseManager.isDqaModel()) { //check dqa support
			// This must be assigned before setGdResult, which reads CpuCoolLIST into the result
			// text.
			CpuCoolLIST = MainReportDatabaseManager.getCooldownList();
			if(CpuCoolLIST.length() != 0){
				mCpuCoolList = "check";
			}else{
				mCpuCoolList = "pass";
				// "null" is appended so the result string still has a list part, for example
				// CpuCoolDown||pass||null.
				CpuCoolLIST.append("null");
			}

			// The == reference comparison matches because mCpuCoolList was just assigned one of
			// these interned literals.
			if(mCpuCoolList == "pass"){
				setGdResult(ResultType.PASS);
			}else if(mCpuCoolList == "fail" || mCpuCoolList == "check"){
				setGdResult(ResultType.CHECK);
			}
			String result = "CpuCoolDown" + "||" + mCpuCoolList + "||" + CpuCoolLIST;
			Log.i(TAG, "Result : " + result);
			SendResult(result);
			// Only the check case notifies, and it passes the full list text under COOLDOWN_LIST.
			if(mCpuCoolList == "check"){
				sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("COOLDOWN_LIST",CpuCoolLIST.toString()));
			}
		} else {
			setGdResult(ResultType.NA);
			Log.i(TAG, "Result : CpuCoolDown||na||null");
			SendResult("CpuCoolDown||na||null");
		}
		
	}

	private void setGdResult(ResultType resultType) {
		GdResultTxt resultTxt = new GdResultTxt ("CC","CpuCoolDown", Utils.getResultString(resultType));
		resultTxt.addValue("CpuCoolDownList", CpuCoolLIST);
		setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));
	}

	@Override
	public void handleGdException( GDBundle bundle ) {
		setGdResult(ResultType.NA);
	}

	@Override
	protected void setGdResult( ResultType resultType, GDBundle bundle, int uic_flag) {
		setGdResult(resultType);
	}
	
	// This class does nothing with the result string here.
	protected void SendResult(String _result){
	}
	
}
