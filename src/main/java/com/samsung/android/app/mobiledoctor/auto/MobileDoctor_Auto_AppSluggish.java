/*
 * Runs an automatic diagnostic that reports the sluggish-app list from MainReportDatabaseManager.
 * Unsupported setups get NS and an excepted diag code gets NA. Otherwise the list is sent to the
 * host as LOG_LIST in a TEST_RESULT notification and a result is recorded. mBatteryUsageResult
 * only carries the pass-or-check decision from the fetch to setGdResult, which always embeds
 * SluggishList in the GdResultTxt.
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

@DiagnosticsUnitAnno(DiagCode="CC9", DiagType=DiagType.AUTO, Repair=false)
public class MobileDoctor_Auto_AppSluggish extends MobileDoctorBase {
    
  private static String TAG = MobileDoctor_Auto_AppSluggish.class
      .getSimpleName();
  String mBatteryUsageResult = "";
  StringBuilder SluggishList = new StringBuilder();

  @Override
  public void Initialize(Context context, Handler aHandler) {
    mContext = context;

  }
  @Override
  public void startDiagnosis(GDBundle input) {
    Log.i(TAG, "startDiagnosis");

    // Both conditions must hold for NS: PROC_TYPE OQC with TARGET_KOREA true still runs, and the
    // defaults IQC and true never skip.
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
      SluggishList = MainReportDatabaseManager.getSluggishList();
      if(SluggishList.length() != 0) {
        // Any non-empty list, even a single entry, makes the result CHECK rather than FAIL.
        mBatteryUsageResult = "check";
      } else {
        mBatteryUsageResult = "pass";
        SluggishList.append("null");
      }
      sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("LOG_LIST", SluggishList.toString()));
	  if(mBatteryUsageResult == "pass") {
        setGdResult(ResultType.PASS);
	  }else if(mBatteryUsageResult == "fail" || mBatteryUsageResult == "check") {
		setGdResult(ResultType.CHECK);
	  }
      Objects.toString(SluggishList);
   }else {
    setGdResult(ResultType.NA);
   }  
  }

  private void setGdResult(ResultType result) {
    GdResultTxt resultTxt = new GdResultTxt("CC", "AppSluggish",
        Utils.getResultString(result));

    // The builder is added as it stands; on the NS paths it is still the field's initial empty
    // builder unless an earlier run replaced it.
    resultTxt.addValue("SluggishList", SluggishList);

    setResult(
        result,
        new GdResultTxtBuilder(mContext, Utils.getResultString(result),
            getDiagCode(), "", resultTxt));
  }
  @Override
  public void handleGdException(GDBundle gdBundle) {
	setGdResult(ResultType.NA);
  }
  /**
   * The bundle and int arguments are ignored, so only the result type reaches the text result.
   */
  @Override
  protected void setGdResult(ResultType arg0, GDBundle arg1, int arg2) {
	setGdResult(arg0);
  }
}
