/*
 * Runs the barcode step of the older manual run on top of ManualCheckActivity. Each symbology
 * button has its own listener, which stores the selection number in resID, greys every button,
 * restarts beaming for that number, highlights its own button and lights Pass or Fail from that
 * symbology's stored verdict. judge writes the operator's verdict into the field that resID picks.
 * Back goes through the parent's sendResult, which stops beaming and hands the eight joined fields
 * to MobileDoctor_ManualManager before the screen finishes.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ManualTestItems;

/**
 * Older manual run: barcode beaming of eight symbologies. The operator picks a symbology (its
 * handler is one of the listeners below, by selection number) and judges it with Pass or
 * Fail; leaving with Back reports the eight fields, and a symbology nobody judged stays "na".
 */
public class MobileDoctor_Manual_Barcode extends ManualCheckActivity {
    /**
     * Used by the beaming methods; the listeners log with the same text written out directly.
     */
    private static final String TAG = "Manual_Barcode";

    /**
     * Loaded again on each onCreate. Being static, the listeners read it through the class, and
     * all instances share the last one loaded.
     */
    static Animation anim;
    /**
     * Selection number of the symbology on show: 0 until the first pick, then 2 to 6 or 8. It is
     * the case that judge matches and the place of the field in getResultFields.
     */
    int resID;
    Button button2, button3, button4, button5, button6, button8;
    Button btnPass, btnFail;
    TextView beamingTxt;
    ImageView beamingImg;
    /**
     * One verdict per symbology, each "na", "pass" or "fail". Only judge changes them, and each
     * listener reads its own to light Pass or Fail.
     */
    String Result_EAN_13 = "na";
    String Result_EAN_8 = "na";
    String Result_CODE_39 = "na";
    String Result_CODE_128 = "na";
    String Result_Interleaved_2of5 = "na";
    String Result_GS1_Databar = "na";

    /**
     * Its ordinal is the index that sendResult passes to MobileDoctor_ManualManager.SendData.
     */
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
        // The parent builds its own Pass/Fail layout and calls startPart. startPart is not
        // overridden here and returns true, so no early "na" is sent. The setContentView below
        // then replaces the parent's layout with manual_barcode.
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
        // Handlers are bound by selection number: button2 to EAN-13, button3 to EAN-8, button4 to
        // Code 39, button5 to Code 128, button6 to Interleaved 2 of 5 and button8 to GS1 Databar.
        button2.setOnClickListener(new Ean13Listener(this));
        button3.setOnClickListener(new Ean8Listener(this));
        button4.setOnClickListener(new Code39Listener(this));
        button5.setOnClickListener(new Code128Listener(this));
        button6.setOnClickListener(new Interleaved2of5Listener(this));
        button8.setOnClickListener(new Gs1DatabarListener(this));
        // The lambdas pass literals that judge stores as they are, so a field only ever holds
        // "na", "pass" or "fail".
        btnPass.setOnClickListener(v -> judge("pass"));
        btnFail.setOnClickListener(v -> judge("fail"));
    }

    /** Pass or Fail for the symbology shown, lit as its handler lights it on a later pick. */
    private void judge(String result) {
        // Example: after a pick of Code 128, resID is 5, so Fail sets Result_CODE_128 to "fail".
        // Before any pick, resID is 0, no case matches, and only the button backgrounds change.
        switch (resID) {
            case 2: Result_EAN_13 = result; break;
            case 3: Result_EAN_8 = result; break;
            case 4: Result_CODE_39 = result; break;
            case 5: Result_CODE_128 = result; break;
            case 6: Result_Interleaved_2of5 = result; break;
            case 8: Result_GS1_Databar = result; break;
        }
        // Lights the chosen button and shows the inactive drawable on the other one.
        btnPass.setBackgroundResource(result == "pass" ? R.drawable.pass_emt : R.drawable.pass_inactive_emt);
        btnFail.setBackgroundResource(result == "fail" ? R.drawable.fail_emt : R.drawable.fail_inactive_emt);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the screen closes only through the finish() in sendResult. The
        // "na" argument has no effect because getResultFields here builds the text from the stored
        // fields. The parent's isFinishing check stops a second Back from sending again.
        sendResult("na");
    }

    /** Fields by selection number 1 to 8; 1 and 7 have no button and stay "na". */
    @Override
    protected String getResultFields(String result) {
        // Example: if EAN-13 passed and Code 128 failed, this gives
        // na&&pass&&na&&na&&fail&&na&&na&&na, and sendResult sends it as "Barcode||" followed by
        // that text.
        return String.join("&&", "na", Result_EAN_13, Result_EAN_8, Result_CODE_39, Result_CODE_128,
                Result_Interleaved_2of5, "na", Result_GS1_Databar);
    }

    /** Only the picked symbology's button shows as selected. */
    void onResourceInit() {
        // Each listener calls this before it lights its own button. The order matters, because
        // lighting first would be undone here.
        for (Button button : new Button[] {button2, button3, button4, button5, button6, button8}) {
            button.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        }
    }

    @Override
    protected void stopPart() {
        // The parent's sendResult calls this before the result is sent, so leaving with Back stops
        // beaming.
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

    /**
     * Handler for selection 2, EAN-13. It is static, holds the activity in barcode and reaches the
     * activity's fields directly. The other five handlers take the same steps with their own
     * number, button, toast text and field.
     */
    static class Ean13Listener implements View.OnClickListener {
        final MobileDoctor_Manual_Barcode barcode;

        Ean13Listener(MobileDoctor_Manual_Barcode barcode) {
            this.barcode = barcode;
        }

        public void onClick(View view) {
                Log.i("Manual_Barcode", "button2() onClick()");
                Toast.makeText(barcode, "EAN-13", Toast.LENGTH_SHORT).show();
                // Set first, so a later Pass or Fail goes into Result_EAN_13.
                barcode.resID = 2;
                barcode.onResourceInit();
                // Beaming of the previous pick is stopped before the new symbology is set up and
                // started.
                barcode.StopBeaming();
                barcode.onBarcodeBeamInit(2);

                barcode.StartBeaming();
                // Lit after onResourceInit has greyed all six, so only this button stands out.
                barcode.button2.setBackgroundColor(barcode.getResources().getColor(android.R.color.holo_blue_light));


                // Shows the stored verdict again when the operator comes back to this symbology. A
                // verdict of "na" lights neither button.
                if (barcode.Result_EAN_13 == "pass"){
                    barcode.btnPass.setBackgroundResource(R.drawable.pass_emt);
                    barcode.btnFail.setBackgroundResource(R.drawable.fail_inactive_emt);
                }else if(barcode.Result_EAN_13== "fail"){
                    barcode.btnPass.setBackgroundResource(R.drawable.pass_inactive_emt);
                    barcode.btnFail.setBackgroundResource(R.drawable.fail_emt);

                }else{
                    barcode.btnFail.setBackgroundResource(R.drawable.fail_inactive_emt);
                    barcode.btnPass.setBackgroundResource(R.drawable.pass_inactive_emt);
                }
                // Pass, Fail and the beaming text and image are made visible on every pick, and
                // both views get the shared blink animation.
                barcode.btnPass.setVisibility(View.VISIBLE);
                barcode.btnFail.setVisibility(View.VISIBLE);
                barcode.beamingTxt.setVisibility(View.VISIBLE);
                barcode.beamingImg.setVisibility(View.VISIBLE);
                barcode.beamingTxt.setAnimation(MobileDoctor_Manual_Barcode.anim);
                barcode.beamingImg.setAnimation(MobileDoctor_Manual_Barcode.anim);
            }

    }

    /**
     * Selection 3, EAN-8; its verdict lives in Result_EAN_8, the third field of the result text.
     */
    static class Ean8Listener implements View.OnClickListener {
        final MobileDoctor_Manual_Barcode barcode;

        Ean8Listener(MobileDoctor_Manual_Barcode barcode) {
            this.barcode = barcode;
        }

        public void onClick(View view) {
                Log.i("Manual_Barcode", "button3() onClick()");
                Toast.makeText(barcode, "EAN-8", Toast.LENGTH_SHORT).show();
                barcode.resID = 3;
                barcode.onResourceInit();
                barcode.StopBeaming();
                barcode.onBarcodeBeamInit(3);

                barcode.StartBeaming();
                barcode.button3.setBackgroundColor(barcode.getResources().getColor(android.R.color.holo_blue_light));


                if (barcode.Result_EAN_8 == "pass"){
                    barcode.btnPass.setBackgroundResource(R.drawable.pass_emt);
                    barcode.btnFail.setBackgroundResource(R.drawable.fail_inactive_emt);
                }else if(barcode.Result_EAN_8== "fail"){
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

    /**
     * Selection 4, Code 39; its verdict lives in Result_CODE_39, the fourth field.
     */
    static class Code39Listener implements View.OnClickListener {
        final MobileDoctor_Manual_Barcode barcode;

        Code39Listener(MobileDoctor_Manual_Barcode barcode) {
            this.barcode = barcode;
        }

        public void onClick(View view) {
                Log.i("Manual_Barcode", "button4() onClick()");
                Toast.makeText(barcode, "Code 39", Toast.LENGTH_SHORT).show();
                barcode.resID = 4;
                barcode.onResourceInit();
                barcode.StopBeaming();
                barcode.onBarcodeBeamInit(4);

                barcode.StartBeaming();
                barcode.button4.setBackgroundColor(barcode.getResources().getColor(android.R.color.holo_blue_light));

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

    /**
     * Selection 5, Code 128; its verdict lives in Result_CODE_128, the fifth field.
     */
    static class Code128Listener implements View.OnClickListener {
        final MobileDoctor_Manual_Barcode barcode;

        Code128Listener(MobileDoctor_Manual_Barcode barcode) {
            this.barcode = barcode;
        }

        public void onClick(View view) {
                Log.i("Manual_Barcode", "button5() onClick()");
                Toast.makeText(barcode, "Code 128", Toast.LENGTH_SHORT).show();
                barcode.resID = 5;
                barcode.onResourceInit();
                barcode.StopBeaming();
                barcode.onBarcodeBeamInit(5);

                barcode.StartBeaming();
                barcode.button5.setBackgroundColor(barcode.getResources().getColor(android.R.color.holo_blue_light));


                if (barcode.Result_CODE_128 == "pass"){
                    barcode.btnPass.setBackgroundResource(R.drawable.pass_emt);
                    barcode.btnFail.setBackgroundResource(R.drawable.fail_inactive_emt);
                }else if(barcode.Result_CODE_128== "fail"){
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

    /**
     * Selection 6, Interleaved 2 of 5; its verdict lives in Result_Interleaved_2of5, the sixth
     * field.
     */
    static class Interleaved2of5Listener implements View.OnClickListener {
        final MobileDoctor_Manual_Barcode barcode;

        Interleaved2of5Listener(MobileDoctor_Manual_Barcode barcode) {
            this.barcode = barcode;
        }

        public void onClick(View view) {
                Log.i("Manual_Barcode", "button6() onClick()");
                Toast.makeText(barcode, "Interleaved 2 of 5", Toast.LENGTH_SHORT).show();
                barcode.resID = 6;
                barcode.onResourceInit();
                barcode.StopBeaming();
                barcode.onBarcodeBeamInit(6);

                barcode.StartBeaming();
                barcode.button6.setBackgroundColor(barcode.getResources().getColor(android.R.color.holo_blue_light));


                if (barcode.Result_Interleaved_2of5 == "pass"){
                    barcode.btnPass.setBackgroundResource(R.drawable.pass_emt);
                    barcode.btnFail.setBackgroundResource(R.drawable.fail_inactive_emt);
                }else if(barcode.Result_Interleaved_2of5== "fail"){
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

    /**
     * Selection 8, GS1 Databar; its verdict lives in Result_GS1_Databar, the last field of
     * getResultFields.
     */
    static class Gs1DatabarListener implements View.OnClickListener {
        final MobileDoctor_Manual_Barcode barcode;

        Gs1DatabarListener(MobileDoctor_Manual_Barcode barcode) {
            this.barcode = barcode;
        }

        public void onClick(View view) {
                Log.i("Manual_Barcode", "button8() onClick()");
                Toast.makeText(barcode, "GS1 Databar", Toast.LENGTH_SHORT).show();
                // 8 and not 7, so that judge's case 8 and the eighth field line up with this
                // symbology.
                barcode.resID = 8;
                barcode.onResourceInit();
                barcode.StopBeaming();
                barcode.onBarcodeBeamInit(8);

                barcode.StartBeaming();
                barcode.button8.setBackgroundColor(barcode.getResources().getColor(android.R.color.holo_blue_light));

                // Lights Pass or Fail the same way judge does when resID is 8.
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
}
