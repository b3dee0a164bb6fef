package com.samsung.android.app.mobiledoctor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

/**
 * Intro screen the older main activity shows over itself when it starts: the app's name for two
 * seconds, then it closes.
 */
public class IntroActivity extends Activity {

    private final static String TAG = "IntroActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView introText = new TextView(this);
        introText.setText(getApplicationInfo().loadLabel(getPackageManager()));
        setContentView(introText);
        Log.i(TAG, "Start IntroActivity");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Close intro activity");
                finish();
            }
        }, 2000);
    }
}
