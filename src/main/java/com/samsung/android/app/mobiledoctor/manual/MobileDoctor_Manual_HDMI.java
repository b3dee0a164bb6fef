/*
 * A manual HDMI connection check that listens for the HDMI audio plug broadcast and lets the
 * tester record pass, fail or skip. onCreate registers a receiver for the action that matches the
 * SDK level. A state extra above zero calls the static sendHdmiResult, which shows the connected
 * text and sets mCheck. mCheck decides whether the result popup opened by the menu or app-switch
 * key offers PASS. Because the receiver path is static, the connection state lives in static
 * fields that outlive the activity, and onDestroy clears mCheck and unregisters the receiver.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(
		DiagCode = "BR0", 
		DiagType     = DiagType.MANUAL,
		Repair       = false
)
public class MobileDoctor_Manual_HDMI extends MobileDoctorBaseActivity {
	/**
	 * These fields are static so that the static sendHdmiResult can reach the view, the context
	 * and the flags; they are shared by every instance of this activity.
	 */
	private static String TAG = "MobileDoctor_Manual_HDMI";
	private static String result;
	private static String mTotalResult;
	private static Context mContext;
	public static boolean mCheck;
	public static ProgressDialog loadingDialog;
	private static TextView connText;
	boolean isMenu = false;
	int SourceType;
	static boolean checkNullResult;
	public static Activity activityHdmi;
	
	private Handler connectionCheckHandler = new Handler();
	/**
	 * A missing state extra counts as 0, meaning disconnected. Both action names are accepted
	 * whichever one was registered.
	 */
	private BroadcastReceiver HDMIReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			int state;
			Log.i(TAG, "HDMIReceiver : detected");
			
			state = bundle.getInt("state", 0);
			if(action.equals("android.intent.action.HDMI_AUDIO_PLUG") || 
				action.equals("android.media.action.HDMI_AUDIO_PLUG")) {
				sendHdmiResult(state > 0);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nulling the receiver tells onDestroy not to unregister a receiver that was never
		// registered.
		if(handleOnCreate()) { HDMIReceiver = null; return; }
		setContentView(R.layout.accessory_hdmi);
		// KITKAT_WATCH and earlier use the intent action; later versions use the media action.
		String HDMI_HOTPLUG_EVENT_ACTION = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH ?
			"android.intent.action.HDMI_AUDIO_PLUG" : "android.media.action.HDMI_AUDIO_PLUG";

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(HDMI_HOTPLUG_EVENT_ACTION);

		// From Android O this overload with RECEIVER_EXPORTED is used, so broadcasts sent by the
		// system still reach the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(HDMIReceiver, new IntentFilter(iFilter), Context.RECEIVER_EXPORTED);
		}
		else {
			registerReceiver(HDMIReceiver, new IntentFilter(iFilter));
		}

		setTitleDescriptionText(getResources().getString(R.string.IDS_CONNECTIVITY_SUB_HDMI), getResources().getString(R.string.IDS_CONNECTIVITY_SUB_HDMI_GUIDE));
		connText = (TextView)findViewById(R.id.hdmi_conn_text);
		mContext = getApplicationContext();
		activityHdmi = this;
		init(SourceType);
	}
	
	/**
	 * Resets the stored result and shows the disconnected text; the SourceType argument does not
	 * affect what it does.
	 */
	public void init(int SourceType) {
		result = null;
		connText.setGravity(Gravity.CENTER);
		connText.setText(getString(R.string.connect_dis_connected));
	}
	
	public void resultCheck(String connResult) {
		if(connResult == null) {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.start_diagnosis), Toast.LENGTH_SHORT).show();
			checkNullResult = true;
		}
	}

	/**
	 * A disconnect sets the total to fail but leaves mCheck and the connected text as they are.
	 * Once a connection has been seen, PASS stays offered until onDestroy.
	 */
	public static void sendHdmiResult(boolean Connected) {

		Log.i(TAG, "sendHdmiResult result = " + Connected);
		if (Connected) {
			mTotalResult = "pass";
			mCheck = true;
			connText.setGravity(Gravity.CENTER);
			connText.setText(mContext.getString(R.string.connect_connected));
			connText.setTextColor(Color.parseColor("#FF0000"));
		} else {
			mTotalResult = "fail";
		}
	}

	/**
	 * Each button shows a toast, sends "Hdmi||pass", "Hdmi||fail" or "Hdmi||skip", finishes the
	 * activity and records the matching GD result.
	 */
	@Override
	public void mOnClick(View view) {
		String resultDatas = null;
		switch (view.getId()) {
		case R.id.btn_pass:
			Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
			mTotalResult = "pass";
			resultDatas = "Hdmi" + "||" + mTotalResult;
			finish();
			sendDiagResult(resultDatas);
			setGdResult(ResultType.PASS);
			Log.i(TAG, "[total count] pass");
			break;
		case R.id.btn_fail:
			Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
			mTotalResult = "fail";
			resultDatas = "Hdmi" + "||" + mTotalResult;
			finish();
			sendDiagResult(resultDatas);
			setGdResult(ResultType.FAIL);
			Log.i(TAG, "[total count] fail");
			break;
		case R.id.btn_skip:
			Toast.makeText(this, R.string.skip, Toast.LENGTH_SHORT).show();
			mTotalResult = "skip";
			resultDatas = "Hdmi" + "||" + mTotalResult;
			finish();
			sendDiagResult(resultDatas);
			setGdResult(ResultType.USKIP);
			Log.i(TAG, "[total count] Skip");
			break;
		default:
			super.mOnClick(view);
			break;
		}
	}

	@Override
	public void onDestroy() {
		// mCheck is static, so it is cleared here or the next run would offer PASS without any
		// connection.
		mCheck = false;
		super.onDestroy();
		if (HDMIReceiver != null) {
			unregisterReceiver(HDMIReceiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The popup style is chosen here, before the base class handles the key.
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
			Log.i(TAG, "onKeyDown : KEYCODE_MENU mCheck : " + mCheck);
			if(mCheck){
				setResultPopupStyle(ResultPopupStyle.PASS_FAIL_SKIP);
			} else {
				setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Clearing the static reference after dismissing lets startLoading show a new dialog later.
	 */
	public void endLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	/**
	 * Shows at most one dialog at a time; the final true makes it cancelable.
	 */
	public void startLoading(Context context) {
		if (loadingDialog == null) {
			loadingDialog = ProgressDialog.show(context, "Connecting...", "Please Wait...", false, true);
		}
	}

	/**
	 * The HDMI result carries no extra values, only the category, the name and the result string.
	 */
	private void setGdResult(ResultType resultType) {
		GdResultTxt gdResultTxt = new GdResultTxt("BB", "HDMI", Utils.getResultString(resultType));
		setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt));
	}

	@Override
	public void handleGdException(GDBundle gdBundle)
	{
		setGdResult(ResultType.NA);
	}

	@Override
	protected void setGdResult(ResultType type, GDBundle gdBundle, int reason)
	{
		setGdResult(type);
	}
}
