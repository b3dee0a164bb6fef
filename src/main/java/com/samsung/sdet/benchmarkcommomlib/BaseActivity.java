/*
 * Base for benchmark screens that fixes the screen to portrait, keeps it on, and checks on every
 * resume whether Wi-Fi or mobile data is connected. When one is, it shows a dialog that can only
 * be left through its OK button, and that button opens airplane-mode settings. Subclasses get this
 * behaviour by calling through to these super methods.
 */
package com.samsung.sdet.benchmarkcommomlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

public abstract class BaseActivity extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

	@Override
	protected void onResume() {
		super.onResume();
		checkNewtworkConnection();
	}

    /**
     * Returns false when a network is connected and the dialog was shown, and true when neither
     * Wi-Fi nor mobile data is connected.
     */
    public boolean checkNewtworkConnection() {
        boolean ret = true;
    	if (Util.getInstance().isWifiConnected(this) || Util.getInstance().isMobileConnected(this)){
    		ret = false;
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("Please Disable Network Connection!");
	    	builder.setNegativeButton("OK", new android.content.DialogInterface.OnClickListener() {
	    		
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			showSettingsActivity();
	    		}
	    	});
	    	builder.setCancelable(false);
	    	AlertDialog dialog = builder.create();
	    	dialog.show();
    	}
    	return ret;
    }

	private void showSettingsActivity() {
		Intent intent = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
		startActivity(intent);
	}

}
