/*
 * Decides the RF MIPI verdict for its owner MobileDoctor_Auto_RfMipi, which runs it directly on
 * the caller's thread. Excepted codes, Wi-Fi-only devices and models whose name contains "A600FN"
 * get NA without reading logs. Otherwise getRfMipiInfo is called, and its return value together
 * with owner.mTotalResult picks FAIL, PASS or NA. A summary string is built in every case and
 * passed to owner.SendResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.os.Build;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.common.Defines;

class RfMipiResultTask implements Runnable
{
  private final MobileDoctor_Auto_RfMipi owner;

  RfMipiResultTask(MobileDoctor_Auto_RfMipi owner) {
    this.owner = owner;
  }
  
  public void run()
  {
    boolean bResRfInfo = false;
    // This stays "RfMipi||na" on the NA paths and becomes "RfMipi||pass" or "RfMipi||fail"
    // otherwise.
    String FailCntStr = "RfMipi||na";
    boolean isExcepted = owner.isExceptedTest(owner.getDiagCode());
    
    if ((isExcepted) || (DeviceInfoManager.mWifiOnly)  || (Build.MODEL.contains("A600FN")))
    {
      Log.i(MobileDoctor_Auto_RfMipi.TAG, "not support");
      owner.setGdResult(Defines.ResultType.NA);
      Log.i(MobileDoctor_Auto_RfMipi.TAG, "[total count] na");
    }else {
        // False here (model without DQA data, no data, or an exception) leads to NA; true means
        // mTotalResult was just set to "pass" or "fail", which picks PASS or FAIL.
        bResRfInfo = owner.getRfMipiInfo();
        if ((bResRfInfo) && (owner.mTotalResult.contains("fail"))){
          FailCntStr = "RfMipi||" + owner.mTotalResult;
          if (owner.mTotalResult.contains("fail"))
          {
            owner.setGdResult(Defines.ResultType.FAIL);
            Log.i(MobileDoctor_Auto_RfMipi.TAG, "[total count] fail");
          }
      } else if ((bResRfInfo) && ((MobileDoctor_Auto_RfMipi.mTotalmRfMipiCnt == 0) || (owner.mTotalResult.contains("pass"))))
      {
        FailCntStr = "RfMipi||" + owner.mTotalResult;
        owner.setGdResult(Defines.ResultType.PASS);
        Log.i(MobileDoctor_Auto_RfMipi.TAG, "[total count] pass");
      }
      else
      {
        Log.i(MobileDoctor_Auto_RfMipi.TAG, "not support");
        owner.setGdResult(Defines.ResultType.NA);
        Log.i(MobileDoctor_Auto_RfMipi.TAG, "[total count] na");
      }
    }

    owner.SendResult(FailCntStr);
  }
}
