package com.samsung.android.app.mobiledoctor.auto;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;

class MobileDoctor_Auto_TSPCheck$1 implements Runnable {
    final MobileDoctor_Auto_TSPCheck tspCheck;

    MobileDoctor_Auto_TSPCheck$1(MobileDoctor_Auto_TSPCheck mobileDoctor_Auto_TSPCheck) {
        this.tspCheck = mobileDoctor_Auto_TSPCheck;
    }

    public void run() {
        // Reads the stored TTSP+TITO result string from the report database.
        String resultStr = MainReportDatabaseManager.getDataValue("TTSP+TITO");
        try {
            // Last two characters hold the check code
            String resultCode = resultStr.substring(resultStr.length() - 2, resultStr.length());
            // NA is reported when the test is excepted or when resultStr is one of the marker
            // texts or a part of one.
            if (this.tspCheck.isExceptedTest(this.tspCheck.getDiagCode()) || "not support".contains(resultStr) || "not exist yet".contains(resultStr)) {
                this.tspCheck.setGdResult(ResultType.NA);
                Log.i(MobileDoctor_Auto_TSPCheck.TAG, "Result : TSPCheck||na");
                this.tspCheck.SendResult("TSPCheck||na");
                return;
            }
            // "00" means pass; any other two-character suffix means check.
            if ("00".equals(resultCode)) {
                this.tspCheck.mTSPCheckResult = "pass";
            } else {
                this.tspCheck.mTSPCheckResult = "check";
            }
            if (this.tspCheck.mTSPCheckResult == "pass") {
                this.tspCheck.setGdResult(ResultType.PASS);
            } else if (this.tspCheck.mTSPCheckResult == "fail" || this.tspCheck.mTSPCheckResult == "check") {
                this.tspCheck.setGdResult(ResultType.CHECK);
            }
            String checkValue = "TSPCheck||" + this.tspCheck.mTSPCheckResult;
            Log.i(MobileDoctor_Auto_TSPCheck.TAG, "Result : " + checkValue);
            this.tspCheck.SendResult(checkValue);
        } catch (Exception e) {
            this.tspCheck.setGdResult(ResultType.NA);
            Log.i(MobileDoctor_Auto_TSPCheck.TAG, "Result : TSPCheck||na");
            this.tspCheck.SendResult("TSPCheck||na");
        }
    }
}
