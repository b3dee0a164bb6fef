/*
 * Shows a terms text above a signature pad and reports the user's choice to a bound
 * DiagnosticsService as a "DEVICE_SIGN_PAD" notification. onCreate wires the agree, disagree and
 * clear buttons to the signview and binds to the service; the connection callbacks keep
 * mDiagnosticsService set only while the binding is live. Agree needs at least one recorded touch
 * point, then sends "Signpad||pass||" plus the Base64 screenshot of the layout; disagree sends
 * "Signpad||fail||null". Either choice finishes the activity, while the back key only shows a
 * toast.
 */
package com.samsung.android.app.mobiledoctor.signpad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

import com.samsung.android.app.mobiledoctor.DiagnosticsService;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.utils.Utils;

public class mobiledoctor_signpad extends Activity
{
    private static final String TAG = "mobiledoctor_signpad";
    /**
     * Set in onServiceConnected and cleared by the other connection callbacks; every send checks
     * it for null, so a choice made before the service connects finishes the activity without any
     * notification.
     */
    private DiagnosticsService.LocalBinder mDiagnosticsService;
    private ServiceConnection mDiagnosticsServiceConnection = null;
    Button btn_agree;
    Button btn_disagree;
    Button btn_clear;
    TextView content_terms;
    signview sv;
    RelativeLayout screenshot;
    private int mDeviceNum;

    private Handler mMenuHandler;

    /**
     * Result string built by the button handlers, with three fields separated by "||": the name,
     * pass or fail, then the Base64 image or the text null.
     */
    private String mSignpadResult;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signpad);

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
        content_terms.setText(getResources().getString(R.string.content_terms));

        sv= (signview)findViewById(R.id.signpad);

        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_APP_SWITCH, true);
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_HOME, true);

        btn_agree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // sign_check is true when no touch point is recorded, so the flag==false branch
                // means something was touched on the pad; a single tap counts too.
                boolean flag = sv.sign_check();
                Log.i(TAG,"check value : " + flag);
                if(flag==false)
                {
                    RelativeLayout layout = (RelativeLayout) findViewById(R.id.screenshot);

                    byte[] mVisitDate_buffer = saveScreenShotSignpad(mobiledoctor_signpad.this, layout);

                    // Base64.DEFAULT wraps its output with line breaks, so the image field of this
                    // message spans several lines.
                    mSignpadResult = "Signpad||pass||"+ Base64.encodeToString(mVisitDate_buffer, Base64.DEFAULT);
                    if(mDiagnosticsService != null){
                        mDiagnosticsService.sendNotification("DEVICE_SIGN_PAD", new GDNotiBundle().setMessage(mSignpadResult));
                    }

                    finish();
                }
                else
                {
                    Toast.makeText(mobiledoctor_signpad.this, R.string.no_sign ,100).show();
                }
            }
        });

        btn_disagree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fail result carries the literal text null in the image field, and
                // GdGlobal.mDisagree is set to "T" as static state readable outside this activity.
                mSignpadResult = "Signpad" + "||"+"fail"+"||"+"null";
                GdGlobal.mDisagree = "T";
                if(mDiagnosticsService != null){
                    mDiagnosticsService.sendNotification("DEVICE_SIGN_PAD", new GDNotiBundle().setMessage(mSignpadResult));
                }
                finish();
            }
        });

        btn_clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sv.clear();
            }
        });

        // Reads the stored channel number as text and parses it, defaulting to 9 when the
        // preference is absent; a non-numeric stored value makes parseInt throw here.
        mDeviceNum = Integer.parseInt(GdPreferences.get(this, "CHANNEL_NUMBER", "9"));

        mDiagnosticsService = null;
        mDiagnosticsServiceConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName className, IBinder service) {
                mDiagnosticsService = (DiagnosticsService.LocalBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mDiagnosticsService = null;
                // Losing the service ends the signpad, whereas onBindingDied and onNullBinding
                // below only clear the binder and leave the screen open.
                finish();
            }

            @Override
            public void onBindingDied(ComponentName name) {
                Log.i(TAG, "DiagnosticsService onBindingDied.");
                mDiagnosticsService = null;
            }

            @Override
            public void onNullBinding(ComponentName name) {
                Log.i(TAG, "DiagnosticsService onNullBinding.");
                mDiagnosticsService = null;
            }
        };

        // Flags 0 omits BIND_AUTO_CREATE, so this bind does not start the service and the binder
        // arrives only once the service is running. A false return, such as when the service
        // cannot be found, closes the activity at once.
        if(false == bindService(new Intent(this, DiagnosticsService.class), mDiagnosticsServiceConnection, 0)) {
            Log.e(TAG, "fail to bind diagnosticsservice. finished.");
            finish();
        }
    }

    /**
     * Turns on the view's drawing cache and hands the cached bitmap to Utils.bitmapToByteArray
     * with the argument 260.
     */
    public static byte[] saveScreenShotSignpad(Context mContext, View view) {
        view.setDrawingCacheEnabled(true);

        // get the bitmap and store it in the byte array.
        byte[] bytes = Utils.bitmapToByteArray(view.getDrawingCache(),260);

        return bytes;
    }

    /**
     * Value holder pairing a result string with an image byte array; the getter named ImagePath
     * returns those bytes, not a path.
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
        // Not calling super.onBackPressed means the back key never finishes the activity; it only
        // shows this toast.
        Toast.makeText(this, getString(R.string.backkey_sign), Toast.LENGTH_SHORT).show();
    }

}
