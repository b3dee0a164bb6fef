package com.samsung.android.app.mobiledoctor.manual;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.R;

/**
 * Click handler for the GS1 Databar button; the outer activity also serves as the Toast context.
 */
class MobileDoctor_Manual_Barcode$9 implements View.OnClickListener {
	final MobileDoctor_Manual_Barcode barcode;
	
	MobileDoctor_Manual_Barcode$9(MobileDoctor_Manual_Barcode barcode) {
		this.barcode = barcode;
	}

	public void onClick(View view) {
            Log.i("Manual_Barcode", "button8() onClick()");
            Toast.makeText(barcode, "GS1 Databar", Toast.LENGTH_SHORT).show();
            // Selection number 8 matches button8 and goes to both resID and onBarcodeBeamInit;
            // keep them equal.
            barcode.resID = 8;
            barcode.onResourceInit();
            // Beaming is stopped before the re-init call and restarted only after it.
            barcode.StopBeaming();
            barcode.onBarcodeBeamInit(8);
            
            barcode.StartBeaming();
            barcode.button8.setBackgroundColor(barcode.getResources().getColor(android.R.color.holo_blue_light));

            // "pass" lights Pass, "fail" lights Fail; any other value, null included, leaves both
            // inactive.
            if (barcode.Result_GS1_Databar == "pass"){
            	barcode.btnPass.setBackgroundResource(R.drawable.pass_emt);
            	barcode.btnFail.setBackgroundResource(R.drawable.fail_inactive_emt);
            }else if(barcode.Result_GS1_Databar== "fail"){
            	barcode.btnPass.setBackgroundResource(R.drawable.pass_inactive_emt);
            	barcode.btnFail.setBackgroundResource(R.drawable.fail_emt);
            	
            }else{
            	barcode.btnFail.setBackgroundResource(R.drawable.fail_inactive_emt);
            	barcode.btnPass.setBackgroundResource(R.drawable.pass_inactive_emt);
            }
            barcode.btnPass.setVisibility(View.VISIBLE);
            barcode.btnFail.setVisibility(View.VISIBLE);
            barcode.beamingTxt.setVisibility(View.VISIBLE);
            barcode.beamingImg.setVisibility(View.VISIBLE);
            barcode.beamingTxt.setAnimation(MobileDoctor_Manual_Barcode.anim);
            barcode.beamingImg.setAnimation(MobileDoctor_Manual_Barcode.anim);
        }
	
}
