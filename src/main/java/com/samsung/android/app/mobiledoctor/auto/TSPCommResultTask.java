/*
 * Reads two stored TTSP values, a status and a count, and stores them on the owning unit. It then
 * reports NA, PASS or CHECK through the owner's setGdResult and passes a summary string to
 * SendResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines;

class TSPCommResultTask implements Runnable{
    final MobileDoctor_Auto_TSPComm owner;
    TSPCommResultTask(MobileDoctor_Auto_TSPComm auto){
        this.owner = auto;
    }

    @Override
    public void run() {
        String ResultRaw = MainReportDatabaseManager.getDataValue("TTSP" + "+" + "TSP_COMM");
        this.owner.strTSPCOMCNT = MainReportDatabaseManager.getDataValue("TTSP" + "+" + "TSP_COM_CNT");
        // Tests whether the stored value appears inside the literal "not support", so the exact
        // text "not support" matches; that case gives NA, as does an excepted test.
        if (this.owner.isExceptedTest(this.owner.getDiagCode()) || "not support".contains(ResultRaw)) {
            this.owner.setGdResult(Defines.ResultType.NA);
            String RRaw = "TSPComm||na" + "&&" + this.owner.strTSPCOMCNT;
            Log.i(MobileDoctor_Auto_TSPComm.TAG, "Result : " + RRaw);
            this.owner.SendResult(RRaw);
        } else {
            // Uses the same substring test: a stored "not exist yet" gives pass, and any other
            // stored status gives check, which takes the CHECK branch below.
            if ("not exist yet".contains(ResultRaw)) {
                this.owner.mTSPCommResult = "pass";
            } else {
                this.owner.mTSPCommResult = "check";
            }
            if(this.owner.mTSPCommResult == "pass"){
                this.owner.setGdResult(Defines.ResultType.PASS);
            }
            else if(this.owner.mTSPCommResult == "fail" || this.owner.mTSPCommResult == "check"){
                this.owner.setGdResult(Defines.ResultType.CHECK);
            }
            String RRaw = "TSPComm||" + this.owner.mTSPCommResult + "&&" + this.owner.strTSPCOMCNT;
            Log.i(MobileDoctor_Auto_TSPComm.TAG, "Result : " + RRaw);
            this.owner.SendResult(RRaw);
        }
    }
}
