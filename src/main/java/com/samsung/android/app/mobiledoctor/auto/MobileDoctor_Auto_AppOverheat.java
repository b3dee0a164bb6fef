/*
 * Runs an automatic diagnostic that reports the app-overheat list read from
 * MainReportDatabaseManager. startDiagnosis first screens out unsupported setups. It then fetches
 * the list, sends it to the host as a TEST_RESULT notification and records a result: a non-empty
 * list gives CHECK and an empty one gives PASS. Every path ends in the private setGdResult, which
 * packs OverHeatList into the result text, so that field has to be set before the result is
 * written.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.Objects;

@DiagnosticsUnitAnno(DiagCode="CC7", DiagType=DiagType.AUTO, Repair=false)
public class MobileDoctor_Auto_AppOverheat extends MobileDoctorBase {
    
  private static String TAG = MobileDoctor_Auto_AppOverheat.class
      .getSimpleName();
  String mOverheatResult = "";
  StringBuilder OverHeatList = new StringBuilder();
  
  @Override
  public void Initialize(Context context, Handler aHandler) {
    mContext = context;
  }
  @Override
  public void startDiagnosis(GDBundle input) {
    Log.i(TAG, "startDiagnosis");

    // NS is reported only when the process type contains OQC and the Korea flag is explicitly
    // false. A missing TARGET_KOREA preference defaults to true and lets the test run.
    if(GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("OQC") && GdPreferences.get(mContext, "TARGET_KOREA", "true").contentEquals("false")) {
      setGdResult(ResultType.NS);
      return;
    }
    if(!MainReportDatabaseManager.isDqaModel()){
      Log.i(TAG,"Not support DQAgent");
      setGdResult(ResultType.NS);
      return;
    }
    if (!isExceptedTest(getDiagCode()) && MainReportDatabaseManager.isDqaModel()) {
      OverHeatList = MainReportDatabaseManager.getOverHeatList();
      if(OverHeatList.length() != 0) {
        mOverheatResult = "check";
      } else {
        mOverheatResult = "pass";
        // An empty list is replaced by the text null, so both the notification and the result text
        // carry a visible value.
        OverHeatList.append("null");
      }
      sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("LOG_LIST", OverHeatList.toString()));
	  if(mOverheatResult == "pass") {
        setGdResult(ResultType.PASS);
	  }else if(mOverheatResult == "fail" || mOverheatResult == "check") {
		setGdResult(ResultType.CHECK);
	  }
      Objects.toString(OverHeatList);
   }else {
    // Reached only for an excepted diag code, because the DQA check above has already returned for
    // unsupported models.
    setGdResult(ResultType.NA);
   }  
  }

  private void setGdResult(ResultType result) {
    GdResultTxt resultTxt = new GdResultTxt("CC", "AppOverheat",
        Utils.getResultString(result));

    resultTxt.addValue("OverHeatList", OverHeatList);

    setResult(
        result,
        new GdResultTxtBuilder(mContext, Utils.getResultString(result),
            getDiagCode(), "", resultTxt));
  }
  @Override
  public void handleGdException(GDBundle gdBundle) {
    setGdResult(ResultType.NA);
  }
  @Override
  protected void setGdResult(ResultType arg0, GDBundle arg1, int arg2) {
    setGdResult(arg0);
  }
}
