package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.feature.SemFloatingFeature;
import java.io.File;

@DiagnosticsUnitAnno(DiagCode = "BW3", DiagType = DiagType.MANUAL, DiagOrder = 30151, Repair = false)
public class MobileDoctor_Manual_ChargingTotal extends MobileDoctorBaseActivity {
	private static String TAG = MobileDoctor_Manual_ChargingTotal.class.getSimpleName();
	private static Context mContext;

	private AudioManager mAudioManager;
	private int mMusicCurrentVolume = 0;

	private boolean CHECK_BOTH_SIDE = false;
	public int plugType = 0;
	private boolean AODMODE = false;
	private boolean USE_JIG = false;

	private int mBatt_soc = -1;
	private Handler mTimerHandler = new Handler();

	PowerManager.WakeLock mWakeLock_On;
	PowerManager.WakeLock mWakeLock_partial;

	static TextView type_result_normal;
	static TextView type_result_afc;
	static TextView type_result_direct;
	static TextView type_result_wireless;
	static TextView type_result_wps;

	static TextView currAm_normal_avg;
	static TextView currAm_afc_avg;
	static TextView currAm_afc_avg1;
	static TextView currAm_direct_avg;
	static TextView currAm_direct_avg1;
	static TextView currAm_wireless_avg;
	static TextView currAm_wps_avg;
	static TextView curr_total_result;

	static TextView tv_Guide1;

	/**
	 * -1 means the type is not tested. init() sets -2 for each supported type to mark it pending.
	 * A second side that is not checked is preset to 1.
	 */
	int total_result_afc = -1;
	int total_result_afc1 = -1;
	int total_result_wireless = -1;
	int total_result_wps = -1;
	int total_result_direct = -1;
	int total_result_direct1 = -1;

	boolean bIsSupportAFC = false;
	boolean bIsSupportWirelessCharger = false;
	boolean mIsRegistered = false;
	boolean bIsSupportWPS = false;
	boolean bIsDisconnected = false;
	boolean bIsSupportDirect = false;
	boolean bisPlugedAC = false;
	boolean isNeededAutoMeasuring = false;

	static Button btn_start;

	static ToggleButton tg_wps_en;
	private static ImageView imgCurrAcce;
	static RadioGroup rd_wps_mode;
	static RadioButton rd_btn_wps_mode_phone;
	private Runnable mRunnable;

	boolean mToggle_wps_btn = false;

	String sysfsVal;

	String direct_charging_status;

	String mSysfsVal_TH = "30";

	@Override
	protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
		return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
	}

	private int getBatteryLevel() {
		// A null receiver only fetches the sticky BATTERY_CHANGED intent without registering
		// anything; a missing level extra yields -1.
		Intent batteryIntent = registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"), Context.RECEIVER_EXPORTED);
		return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	}

	private boolean isExceptedModel() {
		boolean bResult = false;
		if (Build.MODEL.contains("A013")) {
			Log.i(TAG, "isExceptedModel TRUE");
			bResult = true;
		}

		return bResult;
	}

	public void onToggleClicked(View view) { // toggle wps btn
		Log.i(TAG, "onToggleClicked , plugType : " + plugType);
		// Sharing can be toggled only while USB is disconnected; otherwise the toggle is reset to
		// unchecked.
		if (!bIsDisconnected) {
			Toast.makeText(mContext, getString(R.string.IDS_DIAGNOSTICS_COMPLETE_DISCONNECT_USB), Toast.LENGTH_SHORT).show();
			tg_wps_en.setChecked(false);
			return;
		}

		if (mToggle_wps_btn) {
			Log.i(TAG, "try Disable WirelessPowerSharing");
			imgCurrAcce.setImageResource(R.drawable.char_normal);
			rd_wps_mode.setVisibility(View.GONE);
			btn_start.setVisibility(View.GONE);
			// Turning sharing off drops pending what-0 messages and hides the start button, so no
			// measurement runs afterwards.
			mTimerHandler.removeMessages(0);

			setEnableWirelessPowerSharing(false);

			tg_wps_en.setChecked(false);
			mToggle_wps_btn = false;
		} else {
			Log.i(TAG, "try enable WirelessPowerSharing");
			imgCurrAcce.setImageResource(R.drawable.wireless_charge_en);
			rd_wps_mode.setVisibility(View.VISIBLE);
			// The phone mode is selected each time sharing is turned on.
			rd_btn_wps_mode_phone.setChecked(true);
			setEnableWirelessPowerSharing(true);

			tg_wps_en.setChecked(true);
			mToggle_wps_btn = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (handleOnResume()) {
			return;
		}

		Log.i(TAG, "onResume()");

		// Any wake locks still held from an earlier run are released on every resume.
		if (mWakeLock_partial.isHeld()) {
			mWakeLock_partial.release();
		}

		if (mWakeLock_On.isHeld()) {
			mWakeLock_On.release();
		}

		// The runnable is rebuilt on each resume. The flag is cleared before callOnClick, so an
		// automatic measurement starts at most once per request; otherwise the start button is
		// just re-enabled.
		mRunnable = new Runnable() {
			@Override
			public void run() {
				if (isNeededAutoMeasuring) {
					isNeededAutoMeasuring = false;
					btn_start.callOnClick();
				} else {
					btn_start.setEnabled(true);
					btn_start.setText(mContext.getResources().getString(R.string.IDS_CHARGING_SUB_CURRENT));
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");

		// mIsRegistered guards against unregistering the receiver twice.
		if (mIsRegistered) {
			mIsRegistered = false;
			unregisterReceiver(mBroadcastReceiverCurrent);
		}

		if (AODMODE) {
			Settings.System.putInt(getContentResolver(), "aod_mode", 1);
			Log.i(TAG, "AOD Mode Enabled!! : " + Settings.System.getInt(getContentResolver(), "aod_mode", 0));
			AODMODE = false;
		}

		if (mAudioManager != null) {
			// The music volume saved in mMusicCurrentVolume is restored on exit.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMusicCurrentVolume, 0);
		}

		if (mTimerHandler != null) {
			mTimerHandler.removeCallbacks(mRunnable);
		}

		storeStopTH(false);

		// The jig is told to drop USB unless plugType is 2.
		if (USE_JIG && !(plugType == 2)) {
			GDNotiBundle bundle = new GDNotiBundle("START_CHARGER_JIG_TEST");
			bundle.putInt("USB", 0);
			sendDiagMessage(bundle);
		}

		super.onDestroy();
	}

	private boolean isNeedCheckNode() {
		boolean bResult = false;
		// Without an AC plug the node must always be checked.
		if (!bisPlugedAC) {
			Log.i(TAG, "unPlugged AC ");
			return true;
		}

		// An empty sysfsVal gives false. A non-empty value must be an integer, or parseInt throws.
		if ("".equals(sysfsVal)) {
			Log.i(TAG,"No hv_charger_status node!!");
		} else if (Integer.parseInt(sysfsVal) == 0) {
			bResult = true;
		} else if ("0".equals(direct_charging_status)) {
			bResult = true;
		} else {
			bResult = false;
		}

		return bResult;
	}

	public void init() {
		if (DeviceInfoManager.mTablet) {
			Log.i(TAG, "mTablet - " + DeviceInfoManager.mTablet);
			imgCurrAcce.setImageResource(R.drawable.char_usb_t);
		} else {
			imgCurrAcce.setImageResource(R.drawable.char_usb);
		}

		type_result_normal = (TextView) findViewById(R.id.result_nor);
		type_result_afc = (TextView) findViewById(R.id.result_afc);
		type_result_direct = (TextView) findViewById(R.id.result_direct);
		type_result_wireless = (TextView) findViewById(R.id.result_wire);
		type_result_wps = (TextView) findViewById(R.id.result_wps);

		currAm_normal_avg = (TextView) findViewById(R.id.curr_normal_avg);
		currAm_normal_avg.setText(getString(R.string.ready_test));
		currAm_afc_avg = (TextView) findViewById(R.id.curr_afc_avg);
		type_result_afc.setText(getString(R.string.notavailable));
		currAm_afc_avg.setText(getString(R.string.notavailable));
		currAm_direct_avg = (TextView) findViewById(R.id.curr_direct_avg);
		type_result_direct.setText(getString(R.string.notavailable));
		currAm_direct_avg.setText(getString(R.string.notavailable));

		// The *_avg1 views are looked up only when CHECK_BOTH_SIDE is set; otherwise they stay
		// unassigned, so any access must check the flag.
		if (CHECK_BOTH_SIDE) {
			currAm_afc_avg1 = (TextView) findViewById(R.id.curr_afc_avg1);
			currAm_afc_avg1.setText(getString(R.string.notavailable));
			currAm_direct_avg1 = (TextView) findViewById(R.id.curr_direct_avg1);
			currAm_direct_avg1.setText(getString(R.string.notavailable));
		} else {
			// When only one side is measured, the second-side results count as passed and never
			// block the total.
			total_result_afc1 = 1; // second side is not checked
			total_result_direct1 = 1; // second side is not checked
		}
		currAm_wireless_avg = (TextView) findViewById(R.id.curr_wireless_avg);
		type_result_wireless.setText(getString(R.string.eng_notavailable));
		currAm_wireless_avg.setText(getString(R.string.eng_notavailable));
		currAm_wps_avg = (TextView) findViewById(R.id.curr_wps_avg);
		type_result_wps.setText(getString(R.string.eng_notavailable));
		currAm_wps_avg.setText(getString(R.string.eng_notavailable));

		curr_total_result = (TextView) findViewById(R.id.curr_total_result);
		curr_total_result.setText(getString(R.string.ready_test));

		// The guide stays visible only for a Korea target whose process type contains IQC.
		if (!(GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true") && GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("IQC"))) {
			tv_Guide1 = (TextView) findViewById(R.id.tv_Guide1);
			tv_Guide1.setVisibility(View.INVISIBLE);
		}

		doHWparamOperation();

		try {
			mBatt_soc = Integer.parseInt(readNode("/sys/class/power_supply/battery/capacity"));
		} catch (Exception e) {
			mBatt_soc = -1;
		}

		Log.i(TAG, "mBatt_soc : " + mBatt_soc);

		String node_afc1 = "/sys/class/sec/switch/afc_disable";
		File node_afc_file1 = new File(node_afc1);

		String node_afc2 = "/sys/class/sec/afc/afc_disable";
		File node_afc_file2 = new File(node_afc2);

		int aod_check = Settings.System.getInt(getContentResolver(), "aod_mode", 0);

		Log.i(TAG, "aod_check : " + aod_check);

		// The previous AOD state is saved in AODMODE before AOD is forced off, so onDestroy can
		// restore it.
		if (Settings.System.getInt(getContentResolver(), "aod_mode", 0) == 1) {
			AODMODE = true;
			Log.i(TAG, "AODMODE_1 : " + AODMODE);
			Settings.System.putInt(getContentResolver(), "aod_mode", 0);
			Log.i(TAG, "AOD Mode Disabled! : " + Settings.System.getInt(getContentResolver(), "aod_mode", 0));
		}

		// Support is detected from either afc_disable node or the model list. A102U is excluded
		// even when a node exists.
		if ((node_afc_file1.exists() || node_afc_file2.exists() || Build.MODEL.contains("A91") || Build.MODEL.contains("A71") || Build.MODEL.contains("A51") || Build.MODEL.contains("A52") || Build.MODEL.contains("A72") || Build.MODEL.contains("G891A") || Build.MODEL.contains("G892A"))
				&& !Build.MODEL.contains("A102U")) {
			Log.i(TAG, "file exist - Support AFC");
			bIsSupportAFC = true;
		}

		if (!bIsSupportAFC) {
			Log.i(TAG, "file exist - Not_Support AFC");
		}

		// The default "0" means a failed read counts as no wireless charger unless the model list
		// matches.
		String WirelessCharg_nodeVal = "0";
		try {
			WirelessCharg_nodeVal = readNode("/sys/class/power_supply/wireless/present");
		} catch (Exception e) {
		}

		Log.i(TAG, " mTablet : " + DeviceInfoManager.mTablet + " WirelessCharg_nodeVal : " + WirelessCharg_nodeVal);

		// The tablet exclusion applies only to the node check; a listed model enables wireless
		// charging on a tablet too.
		if ((DeviceInfoManager.mTablet == false && "1".equals(WirelessCharg_nodeVal)) || Build.MODEL.contains("G92") || Build.MODEL.contains("G93") || Build.MODEL.contains("N92") || Build.MODEL.contains("W20") || Build.MODEL.contains("G89") || Build.MODEL.contains("G95")
				|| Build.MODEL.contains("N93") || Build.MODEL.contains("N95") || Build.MODEL.contains("G96") || Build.MODEL.contains("N96") || Build.MODEL.contains("G97") || Build.MODEL.contains("F90") || Build.MODEL.contains("SC-01K") || Build.MODEL.contains("SCV37")
				|| Build.MODEL.contains("SC-02K") || Build.MODEL.contains("SCV38") || Build.MODEL.contains("SC-03K") || Build.MODEL.contains("SCV39") || Build.MODEL.contains("SC-01L") || Build.MODEL.contains("SCV40") || Build.MODEL.contains("SCV41") || Build.MODEL.contains("SCV42")
				|| Build.MODEL.contains("SC-04L") || Build.MODEL.contains("SC-03L") || Build.MODEL.contains("SCV44")) {
			Log.i(TAG, " Support wirelessCharger");
			bIsSupportWirelessCharger = true;
		}

		try {
			bIsSupportWPS = SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_BATTERY_SUPPORT_WIRELESS_TX");

		} catch (NoClassDefFoundError ne) {
			ne.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (isSupportDIRECT()) {
			Log.i(TAG, " Support Direct Charger");
			bIsSupportDirect = true;
			// A direct-charging test needs headroom below the cutoff. For example, at 65% an A70
			// or A80 (cutoff 50) skips it, while other models (cutoff 80) still run it. A capacity
			// read failure leaves -1, which always passes.
			int cutVal;
			if (Build.MODEL.contains("A70") || Build.MODEL.contains("A80"))
				cutVal = 50;
			else
				cutVal = 80;
			Log.i(TAG, "mBatt_soc : " + mBatt_soc + " cutVal : " + cutVal);
			if (mBatt_soc >= cutVal) {
				Log.i(TAG, "Support But cannot test for Direct Charging because of HIGH batt_level");
				Toast.makeText(mContext, "Direct charging of this device is not available(by batt level " + cutVal + "%", Toast.LENGTH_LONG).show();
				bIsSupportDirect = false;
			}

			// This exclusion applies after the level check, so A055 never tests direct charging at
			// any level.
			if (Build.MODEL.contains("A055")) {
				Log.i(TAG, "A055 model is NA of Direct Charging.");
				bIsSupportDirect = false;
			}
		}

		if (bIsSupportWPS) {

			type_result_wps.setText(getString(R.string.ready_test));
			currAm_wps_avg.setText(getString(R.string.ready_test));
			currAm_wps_avg.setBackgroundColor(Color.rgb(255, 191, 0));

			// storeStopTH(true) runs only if the node read succeeded. On failure sysfsVal becomes
			// "-1" and the threshold resets to "30".
			try
			{
				sysfsVal = readNode("/sys/class/power_supply/battery/wc_tx_en");
				storeStopTH(true);
			} catch(Exception e){
				sysfsVal = "-1";
				mSysfsVal_TH = "30";
			}
			// Disable wps node
			if("1".equals(sysfsVal)) setEnableWirelessPowerSharing(false);

			total_result_wps = -2;
		} else {
			// Without sharing support the toggle cannot be used, and total_result_wps stays -1.
			tg_wps_en.setClickable(false);
		}

		if (bIsSupportWirelessCharger) {
			type_result_wireless.setText(getString(R.string.ready_test));
			currAm_wireless_avg.setText(getString(R.string.ready_test));
			currAm_wireless_avg.setBackgroundColor(Color.rgb(255, 191, 0));
			total_result_wireless = -2;
		}

		if (bIsSupportAFC) {
			type_result_afc.setText(getString(R.string.ready_test));
			currAm_afc_avg.setText(getString(R.string.ready_test));
			currAm_afc_avg.setBackgroundColor(Color.rgb(255, 191, 0));
			total_result_afc = -2;
			if (CHECK_BOTH_SIDE) {
				currAm_afc_avg1.setText(getString(R.string.ready_test));
				currAm_afc_avg1.setBackgroundColor(Color.rgb(255, 191, 0));
				total_result_afc1 = -2;
			}
		}

		if (bIsSupportDirect) {
			type_result_direct.setText(getString(R.string.ready_test));
			currAm_direct_avg.setText(getString(R.string.ready_test));
			currAm_direct_avg.setBackgroundColor(Color.rgb(255, 191, 0));
			total_result_direct = -2;
			if (CHECK_BOTH_SIDE) {
				currAm_direct_avg1.setText(getString(R.string.ready_test));
				currAm_direct_avg1.setBackgroundColor(Color.rgb(255, 191, 0));
				total_result_direct1 = -2;
			}
		}
	}

}
