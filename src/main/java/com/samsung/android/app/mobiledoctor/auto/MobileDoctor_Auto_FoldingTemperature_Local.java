/*
 * Runs the folding-temperature check as a local auto unit whose result arrives from the host
 * rather than being measured here. startDiagnosis reports NS when the model checks find no folding
 * support and NA when the diag code is excepted. Otherwise it registers the host listener and, on
 * a new thread, sends a START_FOLDING_TEMPERATURE notification. The listener then turns the host's
 * DIAG_COMPLETE reply into the final result through setGdResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagType = DiagType.AUTO, DiagCode = "BO3", Local = true)
public class MobileDoctor_Auto_FoldingTemperature_Local extends MobileDoctorBase {
  private static final String TAG = "FoldingTemperatureLocal";

  @Override
  public void Initialize(Context context, Handler handler) {
    mContext = context;
  }

  @Override
  public void startDiagnosis(GDBundle data) {

    Log.i(TAG, "startDiagnosis");

    // Support is checked before the exception list, so an unsupported device reports NS even when
    // its code is also excepted.
    if (!isFoldingModeSupport()) {
      setGdResult(ResultType.NS);
    } else if (isExceptedTest(getDiagCode())) {
      setGdResult(ResultType.NA);
    } else {
      // The listener is set before the thread starts, so it is in place before the request goes
      // out.
      setHostNotificationListener(mHostNotificationListener);
      new Thread(mDiagnosisRunnable).start();
    }
  }
  private static boolean isFoldingModeSupport() {

    // True when the model string contains any of the three substrings, or when either Common
    // helper reports a foldable or mid/sub display model; for example, a model string containing
    // F70 is supported even if both helpers return false.
    boolean foldingModeSupport = (Build.MODEL.contains("F70")
            || Build.MODEL.contains("SCV47")
            || Build.MODEL.contains("SCG04")
            || Common.isFolderableModels()
            || Common.hasMidSubDispModel());

    return foldingModeSupport;
  }

  private final Runnable mDiagnosisRunnable = new Runnable() {
    @Override
    public void run() {
      GDNotiBundle bundle = new GDNotiBundle("START_FOLDING_TEMPERATURE");
      sendDiagMessage(bundle);
    }
  };

  private void setGdResult(ResultType result) {
    GdResultTxt gdResultTxt;
    GdResultTxtBuilder resultTxtBuilder;

    // The result text uses category BO and item FoldingTemperature, and the same result string
    // goes to both the text entry and the builder.
    gdResultTxt = new GdResultTxt("BO", "FoldingTemperature", Utils.getResultString(result));
    resultTxtBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", gdResultTxt);

    setResult(result, resultTxtBuilder);
  }

  private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
    @Override
    public void onHostMessageReceived(GDHostMessage hostMessageBundle) {

      if (hostMessageBundle != null) {
        if (hostMessageBundle.getWhat().contentEquals("DIAG_COMPLETE")) {
          // A missing RESULT key defaults to NA, and NA, like any value other than PASS or CHECK,
          // maps to NS; for example, FAIL also becomes NS.
          String result = hostMessageBundle.getString("RESULT", "NA");
          setGdResult(result.contentEquals("PASS") ? ResultType.PASS : result.contentEquals("CHECK") ? ResultType.CHECK : ResultType.NS);
        }
      }

    }
  };

  @Override
  protected void setGdResult(ResultType result, GDBundle data, int value) {
    // The base-class hook is routed to the single-argument form; data and value are ignored.
    setGdResult(result);
  }

  @Override
  public boolean onPreStart(GDBundle data) {
    // Always returns false, whatever data is passed.
    return false;
  }

  @Override
  public void handleGdException(GDBundle data) {
    // Any exception the base reports ends this unit with NA.
    setGdResult(ResultType.NA);
  }

}
