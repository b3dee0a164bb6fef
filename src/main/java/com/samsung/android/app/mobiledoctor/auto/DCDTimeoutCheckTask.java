/*
 * Runs the DCD timeout check for a MobileDoctor_Auto_DCDTimeout owner. It reads the timeout value
 * and its count from MainReportDatabaseManager and writes the count and a verdict string into the
 * owner's fields. It then calls the owner's setGdResult, which reads that count back into the
 * result text.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;

class DCDTimeoutCheckTask implements Runnable {
    final MobileDoctor_Auto_DCDTimeout owner;

    DCDTimeoutCheckTask(MobileDoctor_Auto_DCDTimeout timeout){
        this.owner = timeout;
    }

    @Override
    public void run() {
        String dataValue = MainReportDatabaseManager.getDataValue("UUSB+DCDTMO");
        // The count must be stored on the owner before any setGdResult call, because setGdResult
        // copies strDCDTMOCNT into DCD_TMO_CNT.
        this.owner.strDCDTMOCNT = MainReportDatabaseManager.getDataValue("UUSB+DCDTMO_CNT");
        // The contains test asks whether the stored value appears inside the literal, so a value
        // of exactly "not support" matches.
        if ((this.owner.isExceptedTest(this.owner.getDiagCode())) || ("not support".contains(dataValue))) {
            this.owner.setGdResult(ResultType.NA);
            // This string is only logged; unlike the other units, it is not passed to a SendResult
            // call.
            String naResult = "DCDTimeout" + "||na" + "&&" + this.owner.strDCDTMOCNT;
            Log.i(MobileDoctor_Auto_DCDTimeout.TAG, "Result : " + naResult);
        } else {
            if ("not exist yet".contains(dataValue)) {
                this.owner.mDCDTMOResult = "pass";
            } else {
                this.owner.mDCDTMOResult = "check";
            }

        // The == reference comparison matches because mDCDTMOResult was just assigned one of these
        // interned literals.
        if (this.owner.mDCDTMOResult == "pass") {
          this.owner.setGdResult(ResultType.PASS);
        }else if ((this.owner.mDCDTMOResult == "fail") || (this.owner.mDCDTMOResult == "check")){
          this.owner.setGdResult(ResultType.CHECK);
        }
        String result = "DCDTimeout" + "||" + this.owner.mDCDTMOResult + "&&" + this.owner.strDCDTMOCNT;
        Log.i(MobileDoctor_Auto_DCDTimeout.TAG, "Result : " + result);
      }
    }
}
