/*
 * Decides the UV result once the support check in MobileDoctor_Auto_UV has passed. It reads the
 * expected and the reported product ID strings from Support and compares them ignoring case. A
 * match records PASS and anything else records FAIL, and each branch also passes a "Uv||" summary
 * to the owner's SendResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.utils.Support;

class UvProdIdCheck implements Runnable
{
	final MobileDoctor_Auto_UV owner;
	UvProdIdCheck(MobileDoctor_Auto_UV owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		/*------------------ UV Product ID check -------------------------*/
		String standardProdId = Support.instance().GetStringById("UV_PROD_ID_SPEC");
		Log.i(MobileDoctor_Auto_UV.TAG, "InitValues UV Prod ID Spec : " + standardProdId);

		String readIds = Support.instance().GetStringById("UV_PROD_ID");
		Log.i(MobileDoctor_Auto_UV.TAG, "### readID ####");

		// Case is ignored, so for example "ab12" matches "AB12" and passes.
		if (standardProdId.equalsIgnoreCase(readIds))
		{
			Log.i(MobileDoctor_Auto_UV.TAG, "onSensorChanged() - UV Pass");
			owner.setGdResult(ResultType.PASS);
			Log.i(MobileDoctor_Auto_UV.TAG,"[total count] pass");
			owner.SendResult("Uv||pass");
		} 
		else
		{
			Log.i(MobileDoctor_Auto_UV.TAG, "onSensorChanged() - UV Fail");
			owner.setGdResult(ResultType.FAIL);
			Log.i(MobileDoctor_Auto_UV.TAG, "[total count] fail");
			owner.SendResult("Uv||fail");
		}
	}
}
