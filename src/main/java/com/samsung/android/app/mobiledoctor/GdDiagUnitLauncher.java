/*
 * Acts as a full-screen relay: on an ACTION_LAUNCH_DIAGUNIT_ACTIVITY intent it shows the DIAG_CODE
 * text and starts the activity class named in CLASS_NAME. It passes along the selected parts list
 * and two flags. It blocks the app-switch key, the home key and one more system key for its own
 * component. It finishes as soon as it resumes after a pause, so returning from the started
 * activity closes it.
 */
package com.samsung.android.app.mobiledoctor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.utils.Utils;

public class GdDiagUnitLauncher extends Activity {
	// < System >
	private final static String TAG = "GdDiagUnitLauncher";
	private Context mContext;

	// < UI >
	private TextView mDescriptionTextView;

	// < Flag >
	private boolean isNeedToFinished;

	// < Android Life Cycle >
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();

		// turn screen on, keep screen on, dismiss keyguard, show when locked and 0x00400000
		this.getWindow().addFlags(6815872);
		Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_APP_SWITCH, true);
		Utils.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_HOME, true);
		Utils.setSystemKeyBlock(getComponentName(), 1082, true);
		setContentView(R.layout.activity_recreate);

		Log.i(TAG, "Start GdDiagUnitLauncher");

		mDescriptionTextView = findViewById(R.id.recreate_desc);

		isNeedToFinished = false;

		if (getIntent() != null) {
			if (getIntent().getAction() != null) {
				if (getIntent().getAction().contentEquals("ACTION_LAUNCH_DIAGUNIT_ACTIVITY")) {
					callDiagActivity(mContext, getIntent());
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Clearing the flag before the following onResume keeps a newly delivered launch intent
		// from closing the activity.
		isNeedToFinished = false;
		super.onNewIntent(intent);

		Log.i(TAG, "onNewIntent");

		if (intent != null) {
			if (intent.getAction() != null) {
				if (intent.getAction().contentEquals("ACTION_LAUNCH_DIAGUNIT_ACTIVITY")) {
					callDiagActivity(mContext, intent);
				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isNeedToFinished) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Set on every pause, so the next resume finishes the activity unless onNewIntent clears
		// the flag first.
		isNeedToFinished = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mContext = null;
	}

	// < Private Method >

	private void callDiagActivity(Context context, Intent intent) {
		// An unknown CLASS_NAME only logs an error. The description is set first, so the code is
		// shown even when the launch fails. CREATED_AGAIN and IS_WIRELESS_CONNECTED default to
		// false when absent.
		Intent diagIntent;
		if (intent != null) {
			String diagCode = intent.getStringExtra("DIAG_CODE");
			try {
				mDescriptionTextView.setText(diagCode);
				String className = intent.getStringExtra("CLASS_NAME");
				diagIntent = new Intent(context, Class.forName(className));
				// The parts list comes from the shared GdGlobal field, not from the incoming
				// intent.
				diagIntent.putExtra("SELECTED_PARTS_LIST", GdGlobal.mSelectedPartsList);
				diagIntent.putExtra("CREATED_AGAIN", intent.getBooleanExtra("CREATED_AGAIN", false));
				diagIntent.putExtra("IS_WIRELESS_CONNECTED", intent.getBooleanExtra("IS_WIRELESS_CONNECTED", false));
				startActivity(diagIntent);
				Log.i(TAG, "DiagCode" + diagCode + " activity started.");
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "Failed to call startActivity diagCode=" + diagCode);
			}
		}
	}
}
