/*
 * Makes the VSYS over-voltage decision for MobileDoctor_Auto_VSYSOVP from two main report values.
 * It writes the count and the outcome into the owner's fields before recording. An excluded test
 * or an unsupported flag gives NA. A flag not yet present passes, and any other flag value gives
 * CHECK rather than FAIL.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;

class VsysOvpCheck implements Runnable
{
	final MobileDoctor_Auto_VSYSOVP owner;
	VsysOvpCheck(MobileDoctor_Auto_VSYSOVP owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		/*------------------ VSYSOVP ------------------------*/
		String strVSYSOVP = MainReportDatabaseManager.getDataValue("BATT+VSYSOVP");
		// Read before any result is recorded, so every record, including NA, carries the count.
		owner.strVSYSOVPCNT = MainReportDatabaseManager.getDataValue("BATT+VSYS_OVP_CNT");
		if (owner.isExceptedTest(owner.getDiagCode()) || "not support".contains(strVSYSOVP)) 
		{
			owner.setGdResult(ResultType.NA);

			final String send = "VSYSOVP||na" + "&&" + owner.strVSYSOVPCNT;
			Log.i(MobileDoctor_Auto_VSYSOVP.TAG, "Result : " + send);
			owner.SendResult(send);
		} 
		else
		{
			// Substring test against "not exist yet"; for example a stored "12" is not contained
			// in it and leads to CHECK.
			if("not exist yet".contains(strVSYSOVP))
			{
				owner.mVSYSOVPResult = "pass";
			}
			else
			{
				owner.mVSYSOVPResult = "check";
			}
			
			if (owner.mVSYSOVPResult == "pass")
			{
				owner.setGdResult(ResultType.PASS);
			} 
			else if (owner.mVSYSOVPResult == "fail" || owner.mVSYSOVPResult == "check")
			{
				owner.setGdResult(ResultType.CHECK);
			}
			
			final String send = "VSYSOVP||" + owner.mVSYSOVPResult + "&&" + owner.strVSYSOVPCNT;
			Log.i(MobileDoctor_Auto_VSYSOVP.TAG, "Result : " + send);
			owner.SendResult(send);
		}
	}
}
