/*
 * Shows a short transition screen with the DIAG_CODE extra from its launching intent followed by "
 * starting...". It keeps itself visible over the lock screen and closes itself two seconds after
 * it is created.
 */
package com.samsung.android.app.mobiledoctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.utils.Utils;

public class RecreateActivity extends Activity {

    private final static String TAG = "RecreateActivity";
    public static final int KEYCODE_WINK = 1082;
    private static final int SAMSUNG_INPUTKEYCODE = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set window flags
        Window window = getWindow();
        // These flags turn the screen on, keep it on, and show or dismiss the keyguard, so the
        // message can be seen even while the device is locked.
        window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Each of the app-switch, home and KEYCODE_WINK codes is passed with true to
        // Utils.setSystemKeyBlock under this activity's component name.
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_APP_SWITCH, true);
        Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_HOME, true);
        Utils.setSystemKeyBlock(this.getComponentName(), KEYCODE_WINK, true);
        setContentView(R.layout.activity_recreate);
        Log.i(TAG, "Start RecreateActivity");
        Intent recreateIntent = getIntent();
        if (null != recreateIntent) {
            String diagCode = recreateIntent.getStringExtra("DIAG_CODE");
            TextView descText = (TextView) findViewById(R.id.recreate_desc);
            // If the extra is absent, getStringExtra returns null and the label reads "null
            // starting...".
            descText.setText(diagCode + " starting...");
        }
        // The Handler uses the main thread's looper, so finish runs on the UI thread 2000 ms after
        // onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Close recreate activity");
                finish();
            }
        }, 2000);
    }

}
