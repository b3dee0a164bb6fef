package com.samsung.android.app.mobiledoctor.manual;

import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ManualTestItems;

/**
 * Older manual run: barcode beaming of eight symbologies. The operator picks a symbology (its
 * handler is MobileDoctor_Manual_Barcode$4 … $9, by selection number) and judges it with Pass or
 * Fail; leaving with Back reports the eight fields, and a symbology nobody judged stays "na".
 */
public class MobileDoctor_Manual_Barcode extends ManualCheckActivity {
    private static final String TAG = "Manual_Barcode";

    static Animation anim;
    int resID;
    Button button2, button3, button4, button5, button6, button8;
    Button btnPass, btnFail;
    TextView beamingTxt;
    ImageView beamingImg;
    String Result_EAN_13 = "na";
    String Result_EAN_8 = "na";
    String Result_CODE_39 = "na";
    String Result_CODE_128 = "na";
    String Result_Interleaved_2of5 = "na";
    String Result_GS1_Databar = "na";

    @Override
    protected ManualTestItems getItem() {
        return ManualTestItems.BARCODE;
    }

    @Override
    protected String getResultName() {
        return "Barcode";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_barcode);
        anim = AnimationUtils.loadAnimation(this, R.anim.blink_anim);
        button2 = (Button) findViewById(R.id.button2);
        button3 = (Button) findViewById(R.id.button3);
        button4 = (Button) findViewById(R.id.button4);
        button5 = (Button) findViewById(R.id.button5);
        button6 = (Button) findViewById(R.id.button6);
        button8 = (Button) findViewById(R.id.button8);
        btnPass = (Button) findViewById(R.id.btnPass);
        btnFail = (Button) findViewById(R.id.btnFail);
        beamingTxt = (TextView) findViewById(R.id.beamingTxt);
        beamingImg = (ImageView) findViewById(R.id.beamingImg);
        button2.setOnClickListener(new MobileDoctor_Manual_Barcode$4(this));
        button3.setOnClickListener(new MobileDoctor_Manual_Barcode$5(this));
        button4.setOnClickListener(new MobileDoctor_Manual_Barcode$6(this));
        button5.setOnClickListener(new MobileDoctor_Manual_Barcode$7(this));
        button6.setOnClickListener(new MobileDoctor_Manual_Barcode$8(this));
        button8.setOnClickListener(new MobileDoctor_Manual_Barcode$9(this));
        btnPass.setOnClickListener(v -> judge("pass"));
        btnFail.setOnClickListener(v -> judge("fail"));
    }

    /** Pass or Fail for the symbology shown, lit as its handler lights it on a later pick. */
    private void judge(String result) {
        switch (resID) {
            case 2: Result_EAN_13 = result; break;
            case 3: Result_EAN_8 = result; break;
            case 4: Result_CODE_39 = result; break;
            case 5: Result_CODE_128 = result; break;
            case 6: Result_Interleaved_2of5 = result; break;
            case 8: Result_GS1_Databar = result; break;
        }
        btnPass.setBackgroundResource(result == "pass" ? R.drawable.pass_emt : R.drawable.pass_inactive_emt);
        btnFail.setBackgroundResource(result == "fail" ? R.drawable.fail_emt : R.drawable.fail_inactive_emt);
    }

    @Override
    public void onBackPressed() {
        sendResult("na");
    }

    /** Fields by selection number 1 to 8; 1 and 7 have no button and stay "na". */
    @Override
    protected String getResultFields(String result) {
        return String.join("&&", "na", Result_EAN_13, Result_EAN_8, Result_CODE_39, Result_CODE_128,
                Result_Interleaved_2of5, "na", Result_GS1_Databar);
    }

    /** Only the picked symbology's button shows as selected. */
    void onResourceInit() {
        for (Button button : new Button[] {button2, button3, button4, button5, button6, button8}) {
            button.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        }
    }

    @Override
    protected void stopPart() {
        StopBeaming();
    }

    // The beaming coil is a device that can't be had here: these three are a plain stand-in that
    // logs and beams nothing.
    void onBarcodeBeamInit(int id) {
        Log.i(TAG, "onBarcodeBeamInit() " + id);
    }

    void StartBeaming() {
        Log.i(TAG, "StartBeaming()");
    }

    void StopBeaming() {
        Log.i(TAG, "StopBeaming()");
    }
}
