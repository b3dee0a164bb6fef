/*
 * Asks the host for a center code and saves the reply in preferences under ASC_CODE.
 * startDiagnosis reports NS for IQC process types or non-Korea targets and NA for an excepted
 * code. Otherwise it registers the listener and sends GET_CENTER_CODE. The unit gets its result
 * only when the host answers with RESULT_CENTER_CODE, which the listener stores and turns into
 * PASS.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagType = DiagType.AUTO, DiagCode = "LA1", DiagOrder = 50000, Local = true)
public class MobileDoctor_Auto_Get_Center_Code extends MobileDoctorBase {
  private final String TAG = getClass().getSimpleName();

  @Override
  public void Initialize(Context context, Handler handler) {
    mContext = context;
  }

  @Override
  public void startDiagnosis(GDBundle data) {
    Log.i(TAG, "startDiagnosis");

    // The defaults decide the unset cases: an unset PROC_TYPE reads as IQC and so gives NS, while
    // an unset TARGET_KOREA reads as true and lets the test go on.
    if ((GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("IQC")) ||
        GdPreferences.get(mContext, "TARGET_KOREA", "true").contentEquals("false")) {
      Log.i(TAG, "NS");
      setGdResult(ResultType.NS);
    } else if (isExceptedTest(getDiagCode())) {
      setGdResult(ResultType.NA);
    } else {
      // The listener is set before the request is sent, so the reply has a handler.
      setHostNotificationListener(mHostNotificationListener);
      sendDiagMessage(new GDNotiBundle("GET_CENTER_CODE"));
    }
  }

  private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
    @Override
    public void onHostMessageReceived(GDHostMessage hostMessageBundle) {

      if (hostMessageBundle != null) {
        if (hostMessageBundle.getWhat().contentEquals("RESULT_CENTER_CODE")) {
          // A reply without CENTER_CODE stores empty text and still passes; any other message type
          // is ignored and sets no result.
          String code = hostMessageBundle.getString("CENTER_CODE", "");
          Log.i(TAG, "RESULT_CENTER_CODE : " + code);
          GdPreferences.set(mContext, "ASC_CODE", code);
          setGdResult(ResultType.PASS);
        }
      }

    }
  };

  private void setGdResult(ResultType result) {
    GdResultTxt gdResultTxt;
    GdResultTxtBuilder resultTxtBuilder;

    // The result text uses category LA and item CenterCode.
    gdResultTxt = new GdResultTxt("LA", "CenterCode", Utils.getResultString(result));
    resultTxtBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", gdResultTxt);

    setResult(result, resultTxtBuilder);
  }

  @Override
  protected void setGdResult(ResultType result, GDBundle data, int value) {
    setGdResult(result);
  }
}
