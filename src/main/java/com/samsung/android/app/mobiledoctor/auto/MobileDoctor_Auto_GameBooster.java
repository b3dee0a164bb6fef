/*
 * Reads the allow-more-heat secure settings and reports CHECK when a heat history is recorded.
 * getGameBoosterMode builds a "<status>|<history>" string: status is PASS when
 * allow_more_heat_value is set and NOTSUPPORT otherwise, and history is the reformatted
 * allow_more_heat_history. startDiagnosis stores that string in mGameBoosterData before setting
 * any result, because setGdResult attaches it to every result text. A usable history gives CHECK
 * and forwards the string to the host, while the other cases give NA, or NS when unsupported or
 * excepted.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagType = DiagType.AUTO, DiagCode = "CD1", Local = true)
public class MobileDoctor_Auto_GameBooster extends MobileDoctorBase {
  private static final String TAG = MobileDoctor_Auto_GameBooster.class.getSimpleName();
  /**
   * Verdict text, either na or check, used for the log line and to decide whether the host is
   * notified.
   */
  private String mTotalResult;
  /**
   * Starts as empty text, so setGdResult always has a non-null value to attach.
   */
  private String mGameBoosterData = "";

  @Override
  public void Initialize(Context context, Handler handler) {
    mContext = context;
  }

  @Override
  public void startDiagnosis(GDBundle data) {
    Log.i(TAG, "startDiagnosis");
    mGameBoosterData = getGameBoosterMode(mContext);

    Log.i(TAG,"Game Booster mGameBoosterData = " + mGameBoosterData);
    // When the value setting is absent, the status stays NOTSUPPORT, so that device lands here as
    // NS even if a history exists.
    if (isExceptedTest(getDiagCode()) || mGameBoosterData.contains("NOTSUPPORT")) {
      Log.i(TAG, "Game Booster not support");
      mTotalResult = "na";
      setGdResult(ResultType.NS);

      // Built only for logging; its history field is the literal text null.
      String rResult = "GameBooster" + "||" + mTotalResult + "||" + "null";
      Log.i(TAG, "Result : " + rResult);
    } else {
      Log.i(TAG, "Game Booster support");
      // Data is "<mode>|<history>"; the separator must be escaped for the regex
      String[] mGameBoosterResult = mGameBoosterData.split("\\|", -1);

      // Because the split limit is -1, a trailing empty history such as "PASS|" still gives two
      // elements, so index 1 below is present.
      Log.i(TAG,"Game Booster GameBoosterResult size = " + mGameBoosterResult.length);
      for (String result : mGameBoosterResult) {
        Log.i(TAG, "Game Booster GameBoosterResult[i] = " + result);
      }
      // Any non-empty history other than the "empty" marker counts as CHECK. A missing history
      // setting is appended as empty text.
      if (mGameBoosterResult[1].length() != 0) {
        if (!mGameBoosterResult[1].contains("empty")) {
          Log.i(TAG, "Game Booster check");
          mTotalResult = "check";
          setGdResult(ResultType.CHECK);
        } else {
          Log.i(TAG, "Game Booster empty");
          mTotalResult = "na";
          setGdResult(ResultType.NA);
        }
      } else {
        Log.i(TAG, "Game Booster empty");
        mTotalResult = "na";
        setGdResult(ResultType.NA);
      }

      if (mTotalResult.equals("check")) {
        // Only the CHECK case notifies the host, sending the whole "<status>|<history>" string
        // under GAME_BOOSTER.
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("GAME_BOOSTER", mGameBoosterData));
      }
    String rResult = "GameBooster" + "||" + mTotalResult + "||" + mGameBoosterData;
    Log.i(TAG, "Result : " + rResult);
    }
  }

  private String getGameBoosterMode(Context context) {
    String mAmhResult = "NOTSUPPORT";
    String amhHistory = "";
    StringBuilder mGameBoosterResult = new StringBuilder();
    try {
      // -1 is the absent marker, so any stored value, including 0, makes the status PASS.
      int amhValue = Settings.Secure.getInt(context.getContentResolver(), "allow_more_heat_value", -1);
      if (amhValue != -1) {
        mAmhResult = "PASS";
      }
      amhHistory = Settings.Secure.getString(context.getContentResolver(), "allow_more_heat_history");

      Log.i(TAG, "amhValue = " + amhValue);
      Log.i(TAG, "amhHistory = " + amhHistory);

      if (amhHistory != null) {
        String amhHistoryParsing ="";
        StringBuilder tempStringBuilder = new StringBuilder();
        // Each comma-separated entry is split on dashes: the first two fields are joined by a
        // space, and the third becomes ON unless it is exactly 0. For example, "a-b-0,c-d-3"
        // becomes "a b-OFF&c d-ON&", with a trailing &.
        String[] items = amhHistory.split(",");
        for (String item : items) {
          String[] history = item.split("-");
          if (!history[2].equals("0")) {
            history[2] = "ON";
          } else {
            history[2] = "OFF";
          }
          tempStringBuilder.append(history[0] + " " + history[1] + "-" + history[2]);
          tempStringBuilder.append('&');
        }
        amhHistoryParsing = tempStringBuilder.toString();
        amhHistory = amhHistoryParsing;
        Log.i(TAG, "amhHistoryParsing = " + amhHistory);
      }

      if (amhValue != -1) {
        mAmhResult = "PASS";
      }
    } catch (Exception e) {
      Log.i(TAG, "get amh exception!!");
      // If the failure comes after the value was read, the status may already be PASS, giving
      // "PASS|empty", which startDiagnosis reports as NA.
      amhHistory = "empty";
      e.printStackTrace();
    }

    // An absent history setting is written as empty text, giving for example "NOTSUPPORT|".
    mGameBoosterResult.append(mAmhResult).append('|').append(amhHistory == null ? "" : amhHistory);
    return mGameBoosterResult.toString();
  }

  private void setGdResult(ResultType result) {
    GdResultTxt gdResultTxt;
    GdResultTxtBuilder resultTxtBuilder;

    gdResultTxt = new GdResultTxt("CD", "GameBooster", Utils.getResultString(result));
    // Every result, including NS and NA, carries the current mGameBoosterData under
    // GameBoosterHistory.
    gdResultTxt.addValue("GameBoosterHistory", mGameBoosterData);
    resultTxtBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", gdResultTxt);

    setResult(result, resultTxtBuilder);
  }

  @Override
  protected void setGdResult(ResultType result, GDBundle data, int value) {
    setGdResult(result);
  }

  @Override
  public void handleGdException(GDBundle data) {
    setGdResult(ResultType.NA);
  }


}
