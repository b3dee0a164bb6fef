package com.samsung.android.app.mobiledoctor.manual;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.R;

/**
 * Click handler for the Code 39 button; the outer activity also serves as the Toast context.
 */
class MobileDoctor_Manual_Barcode$6 implements View.OnClickListener {
	final MobileDoctor_Manual_Barcode barcode;
	
	MobileDoctor_Manual_Barcode$6(MobileDoctor_Manual_Barcode barcode) {
		this.barcode = barcode;
	}

	public void onClick(View view) {
            Log.i("Manual_Barcode", "button4() onClick()");
            Toast.makeText(barcode, "Code 39", Toast.LENGTH_SHORT).show();
            // Selection number 4 goes to both resID and onBarcodeBeamInit; keep the two equal.
            barcode.resID = 4;
            barcode.onResourceInit();
            // Beaming is stopped before the re-init call and restarted only after it.
            barcode.StopBeaming();
            barcode.onBarcodeBeamInit(4);
            
            barcode.StartBeaming();
            barcode.button4.setBackgroundColor(barcode.getResources().getColor(android.R.color.holo_blue_light));
           
            // "pass" lights Pass, "fail" lights Fail; any other value, null included, leaves both
            // inactive.
            if (barcode.Result_CODE_39 == "pass"){
            	barcode.btnPass.setBackgroundResource(R.drawable.pass_emt);
            	barcode.btnFail.setBackgroundResource(R.drawable.fail_inactive_emt);
            }else if(barcode.Result_CODE_39== "fail"){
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
