/*
 * Shows the burn-in notice text above a signature pad and returns the outcome through setResult to
 * the activity that started it, not through a service. Agree, once at least one touch point is
 * recorded, captures the screenshot layout as bytes and returns RESULT_OK with the Base64 image
 * under the "contents" extra. Disagree returns RESULT_CANCELED with an empty intent. The clear
 * button empties the pad, and the back key is swallowed with a toast, so a button press is the
 * only way out.
 */
package com.samsung.android.app.mobiledoctor.signpad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.utils.Utils;

public class mobiledoctor_signpad_burnin extends Activity
{
    /**
     * Uses the same log tag text as the other signpad activity, so both log under one tag.
     */
    private static final String TAG = "mobiledoctor_signpad";
    Button btn_agree;
    Button btn_disagree;
    Button btn_clear;
    TextView content_terms;
    signview sv;
    RelativeLayout screenshot;
    private Handler mMenuHandler;

    private String mSignpadResult;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signpad_burn);

        // keep the signpad visible over the lock screen and with the screen on
        int mFlags  = 	WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

        getWindow().addFlags(mFlags);

        content_terms= (TextView) findViewById(R.id.text_terms);
        btn_agree= (Button) findViewById(R.id.btn_agree);
        btn_disagree= (Button) findViewById(R.id.btn_disagree);
        btn_clear= (Button) findViewById(R.id.btn_clear);

        content_terms.setMovementMethod(new ScrollingMovementMethod());
        content_terms.setText(getResources().getString(R.string.IDS_BURNIN_NOTI_MSG));

        sv= (signview)findViewById(R.id.signpad);

        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_APP_SWITCH, true);
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_HOME, true);

        btn_agree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // sign_check returns true for an empty pad, so only a pad with at least one
                // recorded point reaches the capture branch; otherwise a toast asks for a
                // signature.
                boolean flag = sv.sign_check();
                Log.i(TAG,"check value : " + flag);
                if(flag==false)
                {
                    RelativeLayout layout = (RelativeLayout)findViewById(R.id.screenshot);

                    byte[] mVisitDate_buffer = saveScreenShotSignpad(mobiledoctor_signpad_burnin.this, layout);

                    Intent data = new Intent();
                    // The caller reads the image from the "contents" extra; Base64.DEFAULT wraps
                    // the text with line breaks.
                    data.putExtra("contents", Base64.encodeToString(mVisitDate_buffer, Base64.DEFAULT));
                    setResult(RESULT_OK, data);
                    finish();
                }
                else
                {
                    Toast.makeText(mobiledoctor_signpad_burnin.this, R.string.no_sign ,100).show();
                }
            }
        });

        btn_disagree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // An empty intent is still passed, so the caller receives non-null data along with
                // RESULT_CANCELED.
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });

        btn_clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sv.clear();
            }
        });
    }

    /**
     * Same capture as the other signpad: it enables the drawing cache and converts the cached
     * bitmap through Utils.bitmapToByteArray with the argument 260.
     */
    public static byte[] saveScreenShotSignpad(Context mContext, View view) {
        view.setDrawingCacheEnabled(true);

        // get the bitmap and store it in the byte array.
        byte[] bytes = Utils.bitmapToByteArray(view.getDrawingCache(),260);

        return bytes;
    }

    /**
     * Holds a result string and image bytes set once in the constructor; the getter named
     * ImagePath returns the byte array.
     */
    public class MobileDoctor_Signpad_Result
    {

        private static final String TAG ="MobileDoctor_Signpad_Result";
        private byte[] mTest_Result_ImageBuffer;

        private String mSignPadResult;

        public MobileDoctor_Signpad_Result(String result,  byte[] imageBuffer)
        {
            Log.i(TAG,"MobileDoctor_Signpad_Result result="+result+", imagepath : " +imageBuffer);
            mSignPadResult = result;
            mTest_Result_ImageBuffer = imageBuffer;
        }
        public String getTestCaseResult()
        {
            return mSignPadResult;
        }

        public byte[] getTestCaseImagePath() {
            return mTest_Result_ImageBuffer;
        }

    }

    @Override
    public void onBackPressed() {
        // Without super.onBackPressed the back key cannot finish the activity or produce a result;
        // only agree or disagree does.
        Toast.makeText(this, getString(R.string.backkey_sign), Toast.LENGTH_SHORT).show();
    }

}
