package com.samsung.android.app.mobiledoctor.manual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;


/**
 * Manual charger check that watches battery and wireless power sharing broadcasts and marks each
 * charger type that passes.
 */
@DiagnosticsUnitAnno(Repair = false,
		DiagCode = "BW3",
		DiagOrder = 30151,
		DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_ChargingTotal extends MobileDoctorBaseActivity
{

	private static String TAG = MobileDoctor_Manual_ChargingTotal.class.getSimpleName();
	private static Context mContext;

	private static ImageView imgCurrAcce;
	
	public int plugType = 0;
	private String mMeasuring_plugType = "NONE";
	public int level = 0;

	private Handler mTimerHandler = new Handler();
	private Runnable mRunnable;

	static RadioGroup rd_wps_mode;
	static RadioButton rd_btn_wps_mode_phone;
	static ToggleButton tg_wps_en;
	String sysfsVal;
	static TextView type_result_normal;
	static TextView type_result_wireless;
	static TextView type_result_wps;
	static Button btn_start;
	
	/**
	 * Results start at -1. A value of 1 or more counts as pass; the jig retries DIRECT and AFC
	 * only while their result is -2 or 0.
	 */
	int total_result_afc = -1;
	int total_result_wps = -1;
	int total_result_direct = -1;
	boolean total_result = false;
	
	boolean bIsSupportAFC = false;
	boolean bIsSupportWPS = false;
	
	boolean bIsDisconnected = false;

	boolean bIsSupportDirect = false;

	boolean bisPlugedAC = false;

	boolean isDesConnectOneSide = false;
	boolean isNeededAutoMeasuring = false;

	private boolean USE_JIG = false;
	private int numOfTry = 0;
	private boolean isReadyToSendCMD = false;

	/**
	 * This receiver moves the state among DISABLED, ENABLED and CHARGING from sharing transmitter
	 * events.
	 */
	public enum status {
		DISABLED,
		ENABLING,
		ENABLED,
		CONNECTED,
		CHARGING
	}
	status wirelessPowerSharingStatus = status.DISABLED;
	boolean mToggle_wps_btn = false;
	
	boolean needReset = false;


	private BroadcastReceiver mBroadcastReceiverCurrent = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.i(TAG, "mBroadcastReceiver - action : " + action);

			// The vendor battery event carries its own plug type but no level, so the level is
			// read separately; the platform broadcast carries both.
			if (action.equals("com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT")) {
				plugType = intent.getIntExtra("sec_plug_type", 0);
				level = getBatteryLevel();
			} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				plugType = intent.getIntExtra("plugged", 0);

				level = intent.getIntExtra("level", 0);
			}

			// Sharing transmitter events take the first branch; both battery broadcasts fall
			// through to the plug handling below.
			if (!action.equals(Intent.ACTION_BATTERY_CHANGED)
					&& !action.equals("com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT")) {
				if (action.equals("com.samsung.server.BatteryService.action.WIRELESS_POWER_SHARING_TX_EVENT")) {
					int type = intent.getIntExtra("tx_event", 0);

					Log.i(TAG, "[ACTION_WIRELESS_POWER_SHARING_TX_EVENTD] : "
							+ type);
					// bit 0: sharing turned on, bit 1: a device is being charged
					if ((type & (1 << 0)) != 0) {
						rd_wps_mode.setVisibility(View.VISIBLE);
						rd_btn_wps_mode_phone.setChecked(true);

						type_result_wps.setText("Tx On");

						type_result_wps.setBackgroundColor(Color.rgb(255, 187,
								0));

						wirelessPowerSharingStatus = status.ENABLED;
						isNeededAutoMeasuring = true;
						mTimerHandler.removeMessages(0);

					}
					// Both bits can arrive in one event, so the state can go to ENABLED and then
					// straight to CHARGING within the same broadcast.
					if ((type & (1 << 1)) != 0) {
						Log.i(TAG,
								"[ACTION_WIRELESS_POWER_SHARING_TX_EVENTD] : charging.. ");

						wirelessPowerSharingStatus = status.CHARGING;

						type_result_wps.setText("Connected");
						type_result_wps.setBackgroundColor(Color.rgb(255, 94, 0));
						btn_start.setText(mContext.getResources().getString(
								R.string.auto_camera_loading));
						btn_start.setVisibility(View.VISIBLE);
						btn_start.setEnabled(false);
						mTimerHandler.postDelayed(mRunnable, 5000);
						mMeasuring_plugType = "WPS";
					}
					// A zero event is acted on only once, while sharing is not already DISABLED,
					// so repeated zero events leave the screen alone.
					if ((type == 0)
							&& (wirelessPowerSharingStatus != status.DISABLED)) {
						Log.i(TAG,
								"[ACTION_WIRELESS_POWER_SHARING_TX_EVENTD] : disabled ");

						wirelessPowerSharingStatus = status.DISABLED;
						// With a normal charger plugged in, the start button belongs to that
						// measurement and stays visible.
						if(!bisPlugedAC){
							Log.i(TAG, "[devuser] : WPS disabled ");
							btn_start.setVisibility(View.GONE);
						}
						rd_wps_mode.setVisibility(View.GONE);
						tg_wps_en.setChecked(false);
						mToggle_wps_btn = false;
						isNeededAutoMeasuring = true;
						mTimerHandler.removeMessages(0);

						if(bIsDisconnected) {
							imgCurrAcce.setImageResource(R.drawable.char_normal);
						}

						if (total_result_wps >= 1) {
							type_result_wps.setText(mContext.getResources()
									.getString(R.string.pass));
							type_result_wps.setBackgroundColor(Color.rgb(39,
									158, 255));
						} else {
							type_result_wps.setText(getString(R.string.ready_test));
							type_result_wps.setBackgroundColor(Color.rgb(199,
									199, 199));
						}

					}

				}
			} else {
				// On devices with sharing, any new power input clears the sharing UI. It also
				// switches sharing off when wc_tx_en reads "1".
				if (bIsSupportWPS) {
					if(plugType == 0) {
						bIsDisconnected = true;
						if(needReset)
						{
							setEnableWirelessPowerSharing(false);
						}
					} else {
						Log.i(TAG, "disable Wireless Power Sharing");
						bIsDisconnected = false; 
						
						rd_wps_mode.setVisibility(View.GONE);

						if(!bisPlugedAC)
						{
							btn_start.setVisibility(View.GONE);
							mTimerHandler.removeMessages(0);
						}

						if (total_result_wps >= 1) {
							type_result_wps.setText(mContext.getResources()
									.getString(R.string.pass));
							type_result_wps.setBackgroundColor(Color.rgb(39,
									158, 255));
						} else {
							type_result_wps.setText(getString(R.string.ready_test));
							type_result_wps.setBackgroundColor(Color.rgb(199,
									199, 199));
						}
						tg_wps_en.setChecked(false);
						mToggle_wps_btn = false;
						
						try {
							sysfsVal = readNode("/sys/class/power_supply/battery/wc_tx_en");
						} catch(Exception e) {
							e.printStackTrace();
						}
						if("1".equals(sysfsVal)){
							setEnableWirelessPowerSharing(false);
						}						
					}
					
				}
				
				if(plugType == 0)
				{
					bisPlugedAC = false;
					Log.i(TAG,"bisPlugedAC : "+ bisPlugedAC);
					// Unplugging after AFC or direct has already passed is recorded as a one-sided
					// disconnect.
					if (total_result_afc >= 1
							|| total_result_direct >= 1)
					{
						isDesConnectOneSide = true;
					}
				}

				Log.i(TAG, "plugType : " + plugType + " level : " + level);

				
				try {
					sysfsVal = readNode("/sys/class/power_supply/battery/hv_charger_status");
				} catch(Exception e) {
					// A failed read is treated as status "0".
					sysfsVal = "0";
				}

				if (plugType == BatteryManager.BATTERY_PLUGGED_USB) {

					imgCurrAcce.setImageResource(R.drawable.char_usb);


					btn_start.setVisibility(View.GONE);
					mTimerHandler.removeMessages(0);

					Log.i(TAG, "connectStatus char_usb");
					endLoading();


					Log.i(TAG, "Reconnecting popup");
					if (USE_JIG) {
						if (isReadyToSendCMD) {
							Log.i(TAG, "USE JIG"
									+ " total_result : " + total_result
									+ " numOfTry : " + numOfTry);
							// At most 3 jig commands are sent. Each try waits longer: 17000,
							// 22000, then 27000 ms per charger still untested. Example: on the
							// second try with both DIRECT and AFC pending, the wait is 2 × 22000 =
							// 44000 ms.
							if (!total_result && numOfTry < 3) {
								int waitingTime = 0;
								int waitingUnit = 17000 + (numOfTry * 5000);
								GDNotiBundle bundle = new GDNotiBundle(
										"START_CHARGER_JIG_TEST");

								if ((total_result_direct == -2)
										|| (total_result_direct == 0)) {
									bundle.putInt("DIRECT", waitingUnit);
									waitingTime += waitingUnit;
								}

								if ((total_result_afc == -2)
										|| (total_result_afc == 0)) {
									bundle.putInt("AFC", waitingUnit);
									waitingTime += waitingUnit;
								}

								bundle.putInt("USB", 0);
								sendDiagMessage(bundle);
								numOfTry++;
								// Further USB events are ignored until the jig has had time to
								// cycle through the requested chargers.
								isReadyToSendCMD = false;
								final int finalWatingTime = waitingTime;
								// If nothing is pending, waitingTime is 0 and the flag is set
								// again on the next pass of the main loop.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										Log.i(TAG,
												"isReadyToSendCMD set as true after :"
														+ finalWatingTime);
										isReadyToSendCMD = true;
									}
								}, waitingTime);
							} else {
								sendResult4JIG();
							}
						} else {
							Log.i(TAG,
									"USE JIG Nothing to do. No finish margin timer ");
						}
					} else {
						sendResult();
					}

				} else if (plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {

					btn_start.setVisibility(View.VISIBLE);
					imgCurrAcce.setImageResource(R.drawable.char_wireless);
					type_result_wireless.setText(mContext.getResources()
							.getString(R.string.pass));
					type_result_wireless.setBackgroundColor(Color.rgb(39, 158,
							255));
					Log.i(TAG, "connectStatus char_wireless");
					btn_start.setText(mContext.getResources().getString(
							R.string.auto_camera_loading));
					btn_start.setEnabled(false);
					mTimerHandler.removeMessages(0);
					mTimerHandler.postDelayed(mRunnable, 5000);
					mMeasuring_plugType = "WIRELESS";


				} else if (plugType == 0) {

					if(!mToggle_wps_btn) {
						imgCurrAcce.setImageResource(R.drawable.char_normal);
						btn_start.setVisibility(View.GONE);
						isNeededAutoMeasuring = true;
						mTimerHandler.removeMessages(0);
					}

					Log.i(TAG, "connectStatus disconnect");
				} else if (plugType == BatteryManager.BATTERY_PLUGGED_AC) {
				// AC input changes the screen only when isNeedCheckNode() returns true; otherwise
				// the event does nothing here.
				if(isNeedCheckNode()){
					
					bisPlugedAC = true;
					btn_start.setVisibility(View.VISIBLE);
					imgCurrAcce.setImageResource(R.drawable.char_normal);

					type_result_normal.setText(mContext.getResources()
							.getString(R.string.pass));

					type_result_normal.setBackgroundColor(Color.rgb(39, 158,
							255));

					Log.i(TAG, "connectStatus char_normal");
					btn_start.setText(mContext.getResources().getString(
							R.string.auto_camera_loading));

					btn_start.setEnabled(false);

					int delayTime = 5000;
					// These models get 15 s instead of 5 s before the measurement runnable starts.
					if (Build.MODEL.contains("E426") || Build.MODEL.contains("A226")) 
					{
						delayTime = 15000;
						Log.i(TAG, "Normal charger: long delay applied : "+delayTime);
						mTimerHandler.removeMessages(0);
					}

					mTimerHandler.postDelayed(mRunnable, delayTime);
					
						// AFC and direct results are evaluated right away, before the delayed
						// measurement runs.
						if (bIsSupportAFC) {
							afcResult_func();
						}

						if (bIsSupportDirect) {
							directResult_func();
						}
						
						mMeasuring_plugType = "NORMAL";
				   }
				}

			}
		}
	};

}
