/*
 * Diagnostic unit CCD holds the state for the DCD timeout check. startDiagnosis runs
 * DCDTimeoutCheckTask on the calling thread; the task fills strDCDTMOCNT and mDCDTMOResult and
 * then calls setGdResult. The package-private fields and the final setGdResult are reached through
 * that task, and each result records the count under DCD_TMO_CNT.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "CCD", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_DCDTimeout extends MobileDoctorBase {
  static String TAG = "MobileDoctor_Auto_DCDTimeout";

  /**
   * The task writes this count before calling setGdResult, which reads it.
   */
  String strDCDTMOCNT = "";
  String mDCDTMOResult = "";

  @Override
  public void Initialize(Context context, Handler handler)
  {
    this.mContext = context;
  }

  @Override
  public void startDiagnosis(GDBundle bundle)
  {
    Log.i(TAG, "startDiagnosis");
    // DCDTimeoutCheckTask sets PASS, CHECK or NA.
    new DCDTimeoutCheckTask(this).run();
  }

  final void setGdResult(Defines.ResultType resultType)
  {
    GdResultTxt resultTxt = new GdResultTxt("CC", "UpdateDCDTimeout", Utils.getResultString(resultType));
    resultTxt.addValue("DCD_TMO_CNT", this.strDCDTMOCNT);
    setResult(resultType, new GdResultTxtBuilder(this.mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));
  }

  @Override
  public void handleGdException(GDBundle bundle)
  {
    // The NA result carries whatever count was last stored, which is "" before any run.
    setGdResult(ResultType.NA);
  }

  @Override
  protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int uicFlag)
  {
    setGdResult(resultType);
  }
}
