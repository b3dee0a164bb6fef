package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.R;
import android.os.Message;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;
import android.provider.Settings;
import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.feature.SemFloatingFeature;
import android.content.DialogInterface;
import java.util.Arrays;
import java.util.Collections;
import android.os.SystemClock;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;
import com.samsung.android.compat.SemCompat;
import android.view.KeyEvent;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;

@DiagnosticsUnitAnno(DiagCode = "BW3", DiagType = DiagType.MANUAL, DiagOrder = 30151, Repair = false)
public class MobileDoctor_Manual_ChargingTotal extends MobileDoctorBaseActivity {
    /**
     * Message code for mHandler that shows AFC as connected and posts mRunnable after five
     * seconds. It is handled in its own branch, so unlike the finish codes below it neither grades
     * anything nor recomputes the overall verdict.
     */
    private static final int PASS_AFC = 6;

    /**
     * Application context set in onCreate. The receiver, mHandler and the timer task use it for
     * resources, toasts and the completion sound, so those paths need onCreate to have run first.
     */
    private static Context mContext;

    /**
     * Per-mode result codes kept in the total_result_* fields. Callers test ">= RESULT_PASS" so
     * that PASS (1) and BATT_CUT_PASS (2) both count as passing, which relies on this numeric
     * order: NA (-1), NT (-2), disconnect (-3) and FAIL (0) all fall below 1. getResultByType
     * turns each code into the text sent to the host.
     */
    private static final int RESULT_NA = -1;
    private static final int RESULT_NT = -2;
    private static final int RESULT_FAIL = 0;
    private static final int RESULT_PASS = 1;
    private static final int RESULT_BATT_CUT_PASS = 2;
    private static final int RESULT_FAIL_DISCONNECT = -3;

    private static String TAG = MobileDoctor_Manual_ChargingTotal.class.getSimpleName();
    /**
     * Result string joined with "&&": verdict word, the five type labels as shown on screen, then
     * the five averages. It is sent with the prefix "ChargerTest||", e.g.
     * "pass&&Pass&&...&&1200&&-1&&-1&&800&&-1".
     */
    private static String mTotalResult;
    public static final String ACTION_SEC_BATTERY_EVENT = "com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT";
    public static final String EXTRA_TX_EVENT = "tx_event";
    public static final int BATTERY_TX_EVENT_WIRELESS_POWER_SHARING_TX_ENABLED = 1;
    public static final int BATTERY_TX_EVENT_WIRELESS_POWER_SHARING_RX_CONNECTED = 2;
    /**
     * Sharing state set only by the receiver: bit 0 of the tx event sets ENABLED, bit 1 sets
     * CHARGING, and an event of 0 sets DISABLED. The start button and the timer task both need
     * CHARGING before they treat a measurement as WPS.
     */
    public static enum status {
        DISABLED,
        ENABLING,
        ENABLED,
        CONNECTED,
        CHARGING
    }

    /**
     * Battery percentage read once from the capacity node in init, or -1 when that read fails.
     * checkSpec and the direct charging cut compare it with 80 or 50, and -1 falls below both, so
     * a failed read counts as low charge.
     */
    private int mBatt_soc = -1;
    /**
     * Battery level refreshed on each battery broadcast. checkSpec grades current only while both
     * this and mBatt_soc are below its limit; otherwise it returns BATT_CUT_PASS.
     */
    public int level = 0;
    /**
     * Largest and smallest current and voltage samples of one run, found when ten samples are in
     * and taken out of the sum before averaging; all four go back to 0 when a run ends.
     */
    public int min = 0;
    public int max = 0;
    public int minV = 0;
    public int maxV = 0;
    /**
     * Voltage samples of a WPS run; arrayList below holds the current samples of every run.
     * setCaptureTimerJob clears both before each run, and a finishing run clears them again.
     */
    public ArrayList<Integer> arrayListV = new ArrayList<Integer>();
    public ArrayList<Integer> arrayList = new ArrayList<Integer>();

    /**
     * Main-thread handler used only to post mRunnable. removeMessages(0) on it also drops a
     * pending mRunnable, because posted runnables are queued as messages whose what is 0, so that
     * call is how a new settle delay replaces an older one.
     */
    private Handler mTimerHandler = new Handler();

    // AFC port information
    private static final int PORT_UPDATED = 0x01;
    private static final int PORT_CSHORT_DET = 0x02;
    private static final int PORT_CSHORT_RCOV = 0x04;
    private static final int PORT_SVSHT_DET = 0x08;
    private static final int PORT_SVSHT_RCOV = 0x10;
    private static final int PORT_SGSHT_DET = 0x20;
    private static final int PORT_SGSHT_RCOV = 0x40;

    private static final int PORT_AFCERR_DET = 0x80;
    private static final int PORT_AFCERR_RCOV = 0x100;
    private static final int PORT_DCDTMO_DET = 0x200;
    private static final int PORT_DCDTMO_RCOV = 0x400;

    // current measurement finished, per charger type
    private static final int FINISH_CURRENT_AM_NORMAL = 1;
    private static final int FINISH_CURRENT_AM_AFC = 2;
    private static final int FINISH_CURRENT_AM_WIRELESS = 3;
    private static final int FINISH_CURRENT_AM_WPS = 4;
    private static final int FINISH_CURRENT_AM_DIRECT = 5;

    public static final String ACTION_WIRELESS_POWER_SHARING_TX_EVENT = "com.samsung.server.BatteryService.action.WIRELESS_POWER_SHARING_TX_EVENT";
    public static final String EXTRA_SEC_PLUG_TYPE_SUMMARY = "sec_plug_type";
    /**
     * Same path that doHWparamOperation reads as a literal.
     */
    private static final String HW_PARAM_USB = "/sys/class/usb_notify/usb_control/hw_param";
    public static final String AOD_MODE_ON = "aod_mode";

    private AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer;

    /**
     * Views kept in static fields so the receiver, mHandler and the timer task's UI calls can
     * reach them. onCreate and init assign them, and onReceive dereferences several of them
     * without null checks.
     */
    static RadioGroup rd_wps_mode;
    static RadioButton rd_btn_wps_mode_phone, rd_btn_wps_mode_gear;
    static ToggleButton tg_wps_en;
    static Button btn_start;
    /**
     * Charging fail counts taken from the host's NOTI_BATT_INFO message and written into the
     * result text by setGdResult. They keep their last values when a message of another kind
     * arrives.
     */
    int Fail2Count = 0, Fail7count = 0, Fail30Count = 0;
    /**
     * Stays "NA" until the host listener receives any message, then becomes "CHECK" or "PASS" from
     * the three fail counts.
     */
    String chargingError_result = "NA";
    /**
     * Created in onResume and posted after each settle delay. When run it either consumes
     * isNeededAutoMeasuring and clicks start, or enables the start button for a manual start.
     */
    private Runnable mRunnable;
    public static Animation anim;
    private static ImageView imgCurrAcce;

    static TextView tv_Guide1, curr_total_result;
    static TextView type_result_afc, type_result_wireless, type_result_wps, type_result_normal, type_result_direct;
    static TextView currAm_normal_avg, currAm_afc_avg;
    static TextView currAm_afc_avg1, currAm_direct_avg1;
    static TextView currAm_wireless_avg, currAm_wps_avg;
    static TextView currAm_direct_avg;
    static TextView txt_nor;
    static TextView txt_afc;
    static TextView txt_direct;
    static TextView txt_wire;

    /**
     * Task built by setCaptureTimerJob and scheduled on timer by the start button; it runs on the
     * Timer thread, not the main thread.
     */
    private TimerTask timerJob;
    public static Activity activityChager;
    public ProgressDialog loadingDialog;
    /**
     * mWakeLock_On is a full wake lock acquired when a run finishes so the screen comes back on;
     * mWakeLock_partial is acquired when start puts the screen to sleep so the CPU keeps sampling.
     * onResume releases both.
     */
    PowerManager.WakeLock mWakeLock_On;
    PowerManager.WakeLock mWakeLock_partial;
    Timer timer;


    /**
     * History values filled by the background thread in onCreate and copied into the result text
     * by setGdResult; they stay empty if the result is built before that thread ends.
     */
    String wetCount = "", wetTime = "", chargingCount = "", chargingTime = "";
    String strWLVTM_TOTAL = "";
    int WLVTM = 0;
    String strAICLCount = "";

    StringBuilder strAICL_List = new StringBuilder();

    String strSwellingCharingCount = "";
    String strSwellingTotalCount = "";

    StringBuilder strSwelling_List = new StringBuilder();
    String strAFCERRORCNT = "";
    String strDCDTMOCNT = "";

    StringBuilder strAFC_List = new StringBuilder();
    String mCCShortResult = "";
    StringBuilder strSHORT_List = new StringBuilder();

    /**
     * Set with USE_JIG from the jig preference. It picks the three-column layout and makes AFC and
     * direct keep a second reading in total_result_afc1 and total_result_direct1; when false init
     * sets those second results to PASS so they never hold back the verdict.
     */
    private boolean CHECK_BOTH_SIDE = false;
    /**
     * Music volume saved in onCreate before it is raised to the maximum for the completion sound;
     * onDestroy puts this value back.
     */
    private int mMusicCurrentVolume = 0;


    /**
     * Set by sendResult and sendResult4JIG before they report, and in onCreate on the excepted
     * path, so a later unplug or button press cannot report a second time.
     */
    public boolean bSentResult = false;
    /**
     * One-based sample counter of the current run. The timer task sums samples while it is below
     * 11 and ends the run at 10 or earlier.
     */
    public int cnt = 1;
    public int result_current = 0;
    public int result_voltage = 0;
    private int passCnt = 0;
    /**
     * Last run's result, read by mHandler for whichever mode just finished. It is -1 until a run
     * ends, and a run that stops at high charge or on disconnect leaves the earlier value in
     * place.
     */
    public int mCurrentAvg = -1;
    public int mVoltageAvg = -1;
    /**
     * Per-mode averages copied from mCurrentAvg by mHandler. -1 means not yet measured, and that
     * -1 is what goes into the result strings and setGdResult.
     */
    public int mCurrentAvg_normal = -1;
    public int mCurrentAvg_afc = -1;
    public int mCurrentAvg_wireless = -1;
    public int mCurrentAvg_wps = -1;
    public int mCurrentAvg_direct = -1;

    PowerManager mPowerManager = null;

    /**
     * Plug type from the last battery broadcast. The code compares it with BatteryManager values:
     * 0 unplugged, 1 AC, 2 USB and 4 wireless.
     */
    public int plugType = 0;
    /**
     * Mode of the connection being measured. AC sets "NORMAL", the delayed status checks turn it
     * into "AFC" or "DC", and the wireless and WPS events set their own names. When the plug is
     * lost mid-run the timer task uses it to pick the finish code to send.
     */
    private String mMeasuring_plugType = "NONE";
    /**
     * Grows by one bundle on each sendData call, and the whole list is sent each time.
     */
    private List<GDBundle> mChargerCurrentList = new ArrayList<>();

    boolean isMenu = false;
    /**
     * Created on first use and reused, and each is shown only while not already showing, so
     * repeated detections raise at most one dialog of each kind.
     */
    private AlertDialog mAlertDialog_Short, mAlertDialog_Charger;

    /**
     * Latest WPS current and voltage, written by updateVolCur on the Timer thread and summed by
     * the WPS branch of the task.
     */
    private int currAmWPS = 0, currVWPS = 0;
    /**
     * Start as NA. init sets NT for each supported mode, mHandler writes the graded code, and the
     * *1 fields hold the second-side AFC and direct results.
     */
    int total_result_normal = RESULT_NA, total_result_afc = RESULT_NA, total_result_afc1 = RESULT_NA, total_result_wireless = RESULT_NA, total_result_wps = RESULT_NA, total_result_direct = RESULT_NA, total_result_direct1 = RESULT_NA;
    /**
     * Verdict from the last getAllresult call. sendResult and sendResult4JIG report only when it
     * is true, and onKeyDown offers a PASS button only then.
     */
    boolean total_result = false;
    /**
     * Value read from hv_charger_status by afcResult_func: -1 when the read failed, and above 0
     * when AFC is active. The timer task and the start button route AC runs to the AFC finish code
     * when it is positive.
     */
    private int afcStatus;

    /**
     * True only when init switched the aod_mode setting from 1 to 0; onDestroy then sets it back
     * to 1 and clears this flag.
     */
    private boolean AODMODE = false;
    boolean bIsSupportAFC = false;
    boolean bIsSupportWirelessCharger = false;
    /**
     * Guards registerReceiver in onCreate and unregisterReceiver in onDestroy so each happens
     * once.
     */
    boolean mIsRegistered = false;
    boolean bIsSupportWPS = false;
    /**
     * Set when a WPS-capable device sees plug type 0 and cleared when any plug appears.
     * onToggleClicked refuses to enable sharing unless it is true, so a cable has to be removed
     * before WPS can start.
     */
    boolean bIsDisconnected = false;
    boolean bIsSupportDirect = false;
    /**
     * True once an AC connection has been accepted. It keeps the start button visible when sharing
     * events would hide it, and on later AC broadcasts it makes isNeedCheckNode consult the
     * charger status nodes.
     */
    boolean bisPlugedAC = false;
    /**
     * Set when the cable is pulled after AFC or direct has passed. With it set, isOtherSide and
     * isOtherSide_DC return true, so in both-side mode the next AFC or direct run goes to the
     * second-side fields.
     */
    boolean isDesConnectOneSide = false;
    boolean isChecked2side = false;
    /**
     * When true, the next mRunnable clicks start by itself and then clears this flag; later
     * runnables only enable the button. Unplugging and the sharing events arm it again.
     */
    boolean isNeededAutoMeasuring = false;
    private boolean USE_JIG = false;

    /**
     * Jig retry state: numOfTry counts switch requests, up to three, and isReadyToSendCMD is false
     * while the jig is given time to run the modes it was asked for.
     */
    private int numOfTry = 0;
    private boolean isReadyToSendCMD = false;
    status  wirelessPowerSharingStatus = status.DISABLED;
    boolean mToggle_wps_btn = false;
    boolean needReset = false;
    /**
     * Stop capacity saved from the wc_tx_stop_capacity node before init writes "1" there;
     * onDestroy writes it back. It keeps "30" when no backup was taken.
     */
    String mSysfsVal_TH = "30";

    /**
     * Sharing target chosen on the radio group: 1 for phone and 2 for gear. While it is -1, a WPS
     * finish message grades nothing and no WPS range can be applied.
     */
    int wps_mode = -1;
    /**
     * Set by the timer task when plugType drops to 0 during a run, which makes checkSpec return
     * RESULT_FAIL_DISCONNECT for the finish message; setCaptureTimerJob clears it before each run.
     */
    private boolean mIsDisConDuringMeasureing = false;
    private int mHWparmResult = 0;
    /**
     * Histories of the hw_param fault counters, one entry per read. The baseline comes from init
     * and one more entry is added after each wired grading, so a counter rise between reads can be
     * spotted.
     */
    private List<Integer> mCC_CSHORT = new ArrayList<>();
    private List<Integer> mCC_SVSHT = new ArrayList<>();
    private List<Integer> mCC_SGSHT = new ArrayList<>();
    private List<Integer> mM_AFCERR = new ArrayList<>();
    private List<Integer> mM_DCDTMO = new ArrayList<>();
    private int mPortStatus = 0;
    /**
     * Contents of the direct_charging_status node read 3.5 s after AC connects. "1" sends AC runs
     * to the DC finish code and ranges; it stays null until that check has run.
     */
    String direct_charging_status;
    String mWaterResult = "", mAICLCountResult = "", mSwellingChargingResult = "", mAFCErrorResult = "";

    /**
     * Holds whichever node the receiver or init last read, wc_tx_en or hv_charger_status;
     * isNeedCheckNode parses it as the charger status.
     */
    String sysfsVal;
    // Collects the charging fail counts from the host and flags CHECK when five or more are reported.
    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {

        @Override
        public void onHostMessageReceived(GDHostMessage message) {

            // Any non-null message sets the verdict below, so a message of another kind re-grades
            // the counts kept from the last NOTI_BATT_INFO. Example: counts 2, 2 and 1 add up to
            // 5, giving "CHECK"; 2, 1 and 1 give "PASS".
            if (message != null) {
                if (message.getWhat().contentEquals("NOTI_BATT_INFO")) {

                    Fail2Count = message.getInt("CHARGING_FAIL_COUNT2",0);
                    Fail7count  = message.getInt("CHARGING_FAIL_COUNT7",0);
                    Fail30Count  = message.getInt("CHARGING_FAIL_COUNT30",0);
                }

                if(Fail2Count + Fail7count + Fail30Count >=5)
                    chargingError_result = "CHECK";
                else
                    chargingError_result = "PASS";

            }
        }
    };




	


	
	
	





	


	/**
	 * Receives sharing tx events and battery events, the vendor event on SDK above 29 and
	 * ACTION_BATTERY_CHANGED otherwise. Battery events refresh plugType and level and then drive
	 * the screen by plug type: USB submits or drives the jig, wireless and AC schedule a run, and
	 * unplugging resets the screen. Every callback runs on the main thread, which is why it can
	 * touch views and create Handlers directly.
	 */
	private BroadcastReceiver mBroadcastReceiverCurrent = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.i(TAG, "mBroadcastReceiver - action : " + action);

			// The vendor event gives only the plug type, so level is read from the sticky battery
			// intent; the standard event gives both.
			if (action.equals("com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT")) {
				plugType = intent.getIntExtra("sec_plug_type", 0);
				level = getBatteryLevel();
			} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				plugType = intent.getIntExtra("plugged", 0);

				level = intent.getIntExtra("level", 0);
			}

			// Only the tx event takes this branch; both battery actions go to the else branch
			// below.
			if (!action.equals(Intent.ACTION_BATTERY_CHANGED)
					&& !action.equals("com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT")) {
				if (action.equals("com.samsung.server.BatteryService.action.WIRELESS_POWER_SHARING_TX_EVENT")) {
					int type = intent.getIntExtra("tx_event", 0);

					Log.i(TAG, "[ACTION_WIRELESS_POWER_SHARING_TX_EVENTD] : "
							+ type);
					// bit 0: sharing turned on, bit 1: a device is being charged
					if ((type & (1 << 0)) != 0) {
						// Both bits can come in one event. Example: type 3 first marks sharing
						// ENABLED and arms auto measuring, then marks it CHARGING and posts
						// mRunnable, so the run starts by itself five seconds later.
						rd_wps_mode.setVisibility(View.VISIBLE);
						rd_btn_wps_mode_phone.setChecked(true);

						type_result_wps.setText("Tx On");

						type_result_wps.setBackgroundColor(Color.rgb(255, 187,
								0));

						wirelessPowerSharingStatus = status.ENABLED;
						isNeededAutoMeasuring = true;
						// Drops any pending mRunnable so an earlier settle delay cannot start a
						// run in the middle of the sharing setup.
						mTimerHandler.removeMessages(0);

					}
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
						// Five-second settle time before the WPS run; mMeasuring_plugType is set
						// just after so a disconnect during that run maps to no finish code.
						mTimerHandler.postDelayed(mRunnable, 5000);
						mMeasuring_plugType = "WPS";
					}
					// Acts only when sharing was on, so repeated zero events don't reset the views
					// again.
					if ((type == 0)
							&& (wirelessPowerSharingStatus != status.DISABLED)) {
						Log.i(TAG,
								"[ACTION_WIRELESS_POWER_SHARING_TX_EVENTD] : disabled ");

						wirelessPowerSharingStatus = status.DISABLED;
						// With AC plugged the start button stays for the wired run; otherwise it
						// is hidden along with the mode choice.
						if(!bisPlugedAC){
							Log.i(TAG, "[devuser] : WPS disabled ");
							btn_start.setVisibility(View.GONE);
						}
						rd_wps_mode.setVisibility(View.GONE);
						tg_wps_en.setChecked(false);
						mToggle_wps_btn = false;
						isNeededAutoMeasuring = true;
						mTimerHandler.removeMessages(0);

						// The plain charger image goes back only once a disconnect has been seen,
						// so a screen showing a live cable keeps its image.
						if(bIsDisconnected) {
							imgCurrAcce.setImageResource(R.drawable.char_normal);
						}

						// A WPS mode that already passed keeps showing pass; one not yet passed
						// goes back to ready.
						if (total_result_wps >= RESULT_PASS) {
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
				// On a sharing-capable device, plug type 0 opens the way for the WPS toggle; any
				// plug hides the WPS controls and writes 0 to wc_tx_en when the node still reads
				// "1", so sharing is off while charging.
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

						if (total_result_wps >= RESULT_PASS) {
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
							// readNode returns "-1" on a failed read, so only "1" turns sharing
							// off.
							sysfsVal = readNode("/sys/class/power_supply/battery/wc_tx_en");
						} catch(Exception e) {
							e.printStackTrace();
						}
						if("1".equals(sysfsVal)){
							setEnableWirelessPowerSharing(false);
						}						
					}
					
				}
				
				// Pulling the cable after AFC or direct passed marks one side as done, so in
				// both-side mode the next fast charge result goes to the second-side fields.
				if(plugType == 0)
				{
					bisPlugedAC = false;
					Log.i(TAG,"bisPlugedAC : "+ bisPlugedAC);
					if (total_result_afc >= RESULT_PASS
							|| total_result_direct >= RESULT_PASS)
					{
						isDesConnectOneSide = true;
					}
				}

				Log.i(TAG, "plugType : " + plugType + " level : " + level);

				
				// Saved for isNeedCheckNode; a read failure inside readNode gives "-1", and the
				// catch here gives "0".
				try {
					sysfsVal = readNode("/sys/class/power_supply/battery/hv_charger_status");
				} catch(Exception e) {
					sysfsVal = "0";
				}

				// USB is not measured. It acts as the finish signal: without the jig it calls
				// sendResult, which reports only if the verdict is already pass; with the jig it
				// asks for the modes still missing.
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
							// Jig retries stop after three tries or once the verdict passes, and
							// then sendResult4JIG reports.
							if (!total_result && numOfTry < 3) {
								int waitingTime = 0;
								// Wait per requested mode grows 5 s per try: 17000 ms on try 0,
								// 22000 on try 1 and 27000 on try 2. Example: on try 1 with both
								// direct and AFC untested, the bundle asks for both and
								// isReadyToSendCMD comes back after 44000 ms.
								int waitingUnit = 17000 + (numOfTry * 5000);
								GDNotiBundle bundle = new GDNotiBundle(
										"START_CHARGER_JIG_TEST");

								// Only NT or FAIL modes are asked for again; NA (unsupported) and
								// passed modes are left out.
								if ((total_result_direct == RESULT_NT)
										|| (total_result_direct == RESULT_FAIL)) {
									bundle.putInt("DIRECT", waitingUnit);
									waitingTime += waitingUnit;
								}

								if ((total_result_afc == RESULT_NT)
										|| (total_result_afc == RESULT_FAIL)) {
									bundle.putInt("AFC", waitingUnit);
									waitingTime += waitingUnit;
								}

								// "USB" 0 is put last so the jig ends on USB, which brings the
								// flow back to this branch.
								bundle.putInt("USB", 0);
								sendDiagMessage(bundle);
								numOfTry++;
								isReadyToSendCMD = false;
								final int finalWatingTime = waitingTime;
								// The wait is counted on the main thread; USB events that arrive
								// before it ends just log and do nothing.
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

					// Being on a wireless pad is enough to mark the wireless type as passed; the
					// current check follows five seconds later through mRunnable.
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

					// With the WPS toggle off, unplugging resets the image, hides start and arms
					// auto measuring so the next connection runs by itself; with the toggle on the
					// sharing views are left alone.
					if(!mToggle_wps_btn) {
						imgCurrAcce.setImageResource(R.drawable.char_normal);
						btn_start.setVisibility(View.GONE);
						isNeededAutoMeasuring = true;
						mTimerHandler.removeMessages(0);
					}

					Log.i(TAG, "connectStatus disconnect");
				} else if (plugType == BatteryManager.BATTERY_PLUGGED_AC) {
				// The first AC broadcast is always accepted. Later ones pass only when the charger
				// status node reads 0 or direct status is "0". Example: a repeat broadcast during
				// AFC with hv_charger_status "1" and direct status "1" is ignored, so an ongoing
				// AFC session is not reset to normal.
				if(isNeedCheckNode()){
					
					bisPlugedAC = true;
					btn_start.setVisibility(View.VISIBLE);
					imgCurrAcce.setImageResource(R.drawable.char_normal);

					// The AC type shows pass at once; the current grade is written later by
					// mHandler.
					type_result_normal.setText(mContext.getResources()
							.getString(R.string.pass));

					type_result_normal.setBackgroundColor(Color.rgb(39, 158,
							255));

					Log.i(TAG, "connectStatus char_normal");
					btn_start.setText(mContext.getResources().getString(
							R.string.auto_camera_loading));

					btn_start.setEnabled(false);

					// Settle time is 5 s, or 15 s for two model strings, and only for those two is
					// a pending runnable removed before the new one is posted.
					int delayTime = 5000;
					if (Build.MODEL.contains("E426") || Build.MODEL.contains("A226")) 
					{
						delayTime = 15000;
						Log.i(TAG, "Normal charger: long delay applied : "+delayTime);
						mTimerHandler.removeMessages(0);
					}

					mTimerHandler.postDelayed(mRunnable, delayTime);
					
						// These checks run 3 s (4 s on one model) and 3.5 s later and, if fast or
						// direct charging is active, switch mMeasuring_plugType and post a fresh
						// runnable after removing the pending one. Example: AC at t=0 posts at 5
						// s; AFC seen at 3 s reposts for 8 s; direct seen at 3.5 s reposts for 8.5
						// s.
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







    // msg.what: 1 normal, 2 AFC, 3 wireless, 4 WPS, 5 direct charger, 6 AFC connected.
    // checkSpec result: 1 pass, 0 fail, 2 ok, -3 disconnected.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread. The first block records the average for the finished mode,
            // the second grades it; the grading may then overwrite the shown number with
            // "Detected", "OK" or "Disconnected".
            Log.i(TAG, " mHandler msg.what: " + msg.what + " level : " + level + " avg : " + mCurrentAvg);

            // Same screen change that afcResult_func makes when it detects AFC, but without
            // changing mMeasuring_plugType.
            if (msg.what == PASS_AFC) {
                imgCurrAcce.setImageResource(R.drawable.char_afc);
                type_result_afc.setText(mContext.getResources().getString(R.string.pass));
                type_result_afc.setBackgroundColor(Color.rgb(39, 158, 255));
                Log.i(TAG, "connectStatus char_afc");
                btn_start.setText(mContext.getResources().getString(R.string.auto_camera_loading));
                btn_start.setEnabled(false);
                mTimerHandler.postDelayed(mRunnable, 1000 * 5);
            } else {
                if (msg.what == FINISH_CURRENT_AM_NORMAL) {
                    currAm_normal_avg.setText(String.valueOf(mCurrentAvg));
                    mCurrentAvg_normal = mCurrentAvg;
                }
                else if (msg.what == FINISH_CURRENT_AM_AFC) {
                    if (CHECK_BOTH_SIDE) {
                        // In both-side mode the value goes to the second column once the first
                        // side has passed and the cable was pulled; mCurrentAvg_afc always keeps
                        // only the latest value.
                        if (isOtherSide())
                            currAm_afc_avg1.setText(String.valueOf(mCurrentAvg));
                        else
                            currAm_afc_avg.setText(String.valueOf(mCurrentAvg));
                        mCurrentAvg_afc = mCurrentAvg;
                    } else {
                        currAm_afc_avg.setText(String.valueOf(mCurrentAvg));
                        mCurrentAvg_afc = mCurrentAvg;
                    }
                }
                else if (msg.what == FINISH_CURRENT_AM_DIRECT) {
                    if (CHECK_BOTH_SIDE) {
                        if (isOtherSide_DC())
                            currAm_direct_avg1.setText(String.valueOf(mCurrentAvg));
                        else
                            currAm_direct_avg.setText(String.valueOf(mCurrentAvg));
                        mCurrentAvg_direct = mCurrentAvg;
                    }
                    else {
                        currAm_direct_avg.setText(String.valueOf(mCurrentAvg));
                        mCurrentAvg_direct = mCurrentAvg;
                    }
                }
                else if (msg.what == FINISH_CURRENT_AM_WIRELESS) {
                    currAm_wireless_avg.setText(String.valueOf(mCurrentAvg));
                    mCurrentAvg_wireless = mCurrentAvg;
                }
                else if (msg.what == FINISH_CURRENT_AM_WPS) {
                    currAm_wps_avg.setText(String.valueOf(mCurrentAvg));
                    mCurrentAvg_wps = mCurrentAvg;
                }

                if (msg.what == FINISH_CURRENT_AM_NORMAL) {
                    // Wired grades re-read hw_param right after checkSpec so a fault counter rise
                    // since the last read can fail the mode. Example: baseline CC_CSHORT 3, now 4,
                    // so mPortStatus becomes 0x03, isPASSShortResult returns false and the result
                    // turns to FAIL with "Detected".
                    int result = checkSpec("NORMAL", mCurrentAvg, 0);
                    doHWparamOperation();

                    if (!isPASSShortResult()) {
                        Log.i(TAG, "[NORMAL] Short detected. FAIL");
                        result = RESULT_FAIL;
                        currAm_normal_avg.setText("Detected");
                    }

                    // BATT_CUT_PASS shows "OK" in place of the number because at high charge the
                    // current was never checked against a range.
                    if(result == RESULT_PASS) {
                        total_result_normal = RESULT_PASS;
                        currAm_normal_avg.setBackgroundColor(Color.rgb(39, 158, 255));

                    }
                    else if(result == RESULT_FAIL) {
                        total_result_normal = RESULT_FAIL;
                        currAm_normal_avg.setBackgroundColor(Color.rgb(255, 99, 93));
                    }  else if (result == RESULT_BATT_CUT_PASS) {
                        total_result_normal = RESULT_BATT_CUT_PASS;
                        currAm_normal_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                        currAm_normal_avg.setText(getString(R.string.ok));
                    }else if(result == RESULT_FAIL_DISCONNECT){
                        total_result_normal = RESULT_FAIL_DISCONNECT;
                        currAm_normal_avg.setText("Disconnected");
                        currAm_normal_avg.setBackgroundColor(Color.rgb(255, 191, 0));
                        type_result_normal.setText(mContext.getResources().getString(R.string.check));
                        type_result_normal.setBackgroundColor(Color.rgb(255, 99, 93));
                    }
                    else {
                        Log.i(TAG, "No case FINISH_CURRENT_AM_NORMAL, result : " + result);
                    }
                }

                else if (msg.what == FINISH_CURRENT_AM_AFC) {
                    int result = checkSpec("AFC", mCurrentAvg, 0);
                    doHWparamOperation();

                    if (!isPASSShortResult()) {
                        Log.i(TAG, "[AFC] Short detected. FAIL");
                        result = RESULT_FAIL;
                        currAm_afc_avg.setText("Detected");
                    }
                    // A first-side pass sets the second side to FAIL as a placeholder, unless the
                    // direct second side has already passed, in which case the AFC second side
                    // copies the pass.
                    if(result == RESULT_PASS) {
                        if (CHECK_BOTH_SIDE) {
                            if (isOtherSide()) {
                                total_result_afc1 = RESULT_PASS;
                                currAm_afc_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                            } else {
                                total_result_afc = RESULT_PASS;
                                total_result_afc1 = RESULT_FAIL;
                                currAm_afc_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                                if (total_result_direct1 >= RESULT_PASS) {
                                    total_result_afc1 = RESULT_PASS;
                                    currAm_afc_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                                }
                            }
                        } else {
                            total_result_afc = RESULT_PASS;
                            currAm_afc_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                        }
                    }
                    else if(result == RESULT_FAIL) {
                        if (CHECK_BOTH_SIDE) {
                            if (isOtherSide()) {
                                total_result_afc1 = RESULT_FAIL;
                                currAm_afc_avg1.setBackgroundColor(Color.rgb(255, 99, 93));
                            } else {
                                total_result_afc = RESULT_FAIL;
                                currAm_afc_avg.setBackgroundColor(Color.rgb(255, 99, 93));
                            }
                        } else {
                            total_result_afc = RESULT_FAIL;
                            currAm_afc_avg.setBackgroundColor(Color.rgb(255, 99, 93));
                        }

                    }
                    else if(result == RESULT_BATT_CUT_PASS){
                        if(CHECK_BOTH_SIDE) {
                            if(isOtherSide()) {
                                total_result_afc1 = RESULT_BATT_CUT_PASS;
                                currAm_afc_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                                currAm_afc_avg1.setText(getString(R.string.ok));
                            }
                            else {
                                total_result_afc = RESULT_BATT_CUT_PASS;
                                total_result_afc1 = RESULT_FAIL;
                                currAm_afc_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                                currAm_afc_avg.setText(getString(R.string.ok));
                                if(total_result_direct1 >= RESULT_PASS) {
                                    total_result_afc1 = RESULT_BATT_CUT_PASS;
                                    currAm_afc_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                                    currAm_afc_avg1.setText(getString(R.string.ok));
                                }
                            }
                        }
                        else {
                            total_result_afc = RESULT_BATT_CUT_PASS;
                            currAm_afc_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                            currAm_afc_avg.setText(getString(R.string.ok));
                        }
                    }
                    else if(result == RESULT_FAIL_DISCONNECT){
                        // Disconnect results always land in the first-side fields, whatever
                        // CHECK_BOTH_SIDE says.
                        total_result_afc = RESULT_FAIL_DISCONNECT;
                        currAm_afc_avg.setText("Disconnected");
                        currAm_afc_avg.setBackgroundColor(Color.rgb(255, 191, 0));
                        type_result_afc.setText(mContext.getResources().getString(R.string.check));
                        type_result_afc.setBackgroundColor(Color.rgb(255, 99, 93));
                    }
                    else {
                        Log.i(TAG, "No case FINISH_CURRENT_AM_AFC, result : " + result);
                    }
                }
                else if (msg.what == FINISH_CURRENT_AM_DIRECT) {
                    int result = checkSpec("DC", mCurrentAvg, 0);
                    doHWparamOperation();

                    if (!isPASSShortResult()) {
                        Log.i(TAG, "[DC] Short detected. FAIL");
                        result = RESULT_FAIL;
                        currAm_direct_avg.setText("Detected");
                    }

                    // Same two-sided rule as AFC, with the AFC second side taking the place of the
                    // direct second side.
                    if(result == RESULT_PASS) {
                        Log.i(TAG, "[DirectCharger] PASS");
                        if (CHECK_BOTH_SIDE) {
                            if (isOtherSide_DC()) {
                                total_result_direct1 = RESULT_PASS;
                                currAm_direct_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                            } else {
                                total_result_direct = RESULT_PASS;
                                total_result_direct1 = RESULT_FAIL;
                                currAm_direct_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                                if (total_result_afc1 >= RESULT_PASS) {
                                    total_result_direct1 = RESULT_PASS;
                                    currAm_direct_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                                }
                            }
                        } else {
                            total_result_direct = RESULT_PASS;
                            currAm_direct_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                        }
                    }
                    else if(result == RESULT_FAIL) {
                        Log.i(TAG, "[DirectCharger] FAIL");
                        if (CHECK_BOTH_SIDE) {
                            if (isOtherSide()) {
                                total_result_direct1 = RESULT_FAIL;
                                currAm_direct_avg1.setBackgroundColor(Color.rgb(255, 99, 93));
                            } else {
                                total_result_direct = RESULT_FAIL;
                                currAm_direct_avg.setBackgroundColor(Color.rgb(255, 99, 93));
                            }
                        } else {
                            total_result_direct = RESULT_FAIL;
                            currAm_direct_avg.setBackgroundColor(Color.rgb(255, 99, 93));
                        }
                    }
                    else if(result == RESULT_BATT_CUT_PASS){
                        if(CHECK_BOTH_SIDE) {
                            if(isOtherSide_DC()) {
                                total_result_direct1 = RESULT_BATT_CUT_PASS;
                                currAm_direct_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                                currAm_direct_avg1.setText(getString(R.string.ok));
                            }
                            else {
                                total_result_direct = RESULT_BATT_CUT_PASS;
                                total_result_direct1 = RESULT_FAIL;
                                currAm_direct_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                                currAm_direct_avg.setText(getString(R.string.ok));
                                if(total_result_afc1 >= RESULT_PASS) {
                                    total_result_direct1 = RESULT_BATT_CUT_PASS;
                                    currAm_direct_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                                    currAm_direct_avg1.setText(getString(R.string.ok));
                                }
                            }
                        }
                        else {
                            total_result_direct = RESULT_BATT_CUT_PASS;
                            currAm_direct_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                            currAm_direct_avg.setText(getString(R.string.ok));
                        }
                    }
                    else if(result == RESULT_FAIL_DISCONNECT){
                        total_result_direct = RESULT_FAIL_DISCONNECT;
                        currAm_direct_avg.setText("Disconnected");
                        currAm_direct_avg.setBackgroundColor(Color.rgb(255, 191, 0));
                        type_result_direct.setText(mContext.getResources().getString(R.string.check));
                        type_result_direct.setBackgroundColor(Color.rgb(255, 99, 93));
                    }
                    else {
                        Log.i(TAG, "No case FINISH_CURRENT_AM_DIRECT, result : " + result);
                    }

                }
                else if (msg.what == FINISH_CURRENT_AM_WIRELESS) {
                    // Wireless runs are graded without re-reading hw_param, so port faults do not
                    // affect them.
                    int result = checkSpec("WIRELESS", mCurrentAvg, 0);

                    if(result == RESULT_PASS) {
                        total_result_wireless = RESULT_PASS;
                        currAm_wireless_avg.setBackgroundColor(Color.rgb(39, 158, 255));

                    }
                    else if(result == RESULT_FAIL){

                        total_result_wireless = RESULT_FAIL;
                        currAm_wireless_avg.setBackgroundColor(Color.rgb(255, 99, 93));
                    }
                    else if(result == RESULT_BATT_CUT_PASS){
                        total_result_wireless = RESULT_BATT_CUT_PASS;
                        currAm_wireless_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                        currAm_wireless_avg.setText(getString(R.string.ok));
                    }
                    else {
                        Log.i(TAG, "No case FINISH_CURRENT_AM_WIRELESS, result : " + result);
                    }

                }
                else if (msg.what == FINISH_CURRENT_AM_WPS) {
                    // Nothing is graded when wps_mode is neither 1 nor 2, so total_result_wps
                    // keeps its earlier value.
                    int result;
                    // WPS_1 and WPS_2 both grade current together with mVoltageAvg.
                    if (wps_mode == 1) {
                        result = checkSpec("WPS_1", mCurrentAvg, mVoltageAvg);
                        // A pass also turns sharing off and resets the toggle, closing the WPS
                        // session; a fail leaves sharing on so the user can run it again.
                        if(result == RESULT_PASS) {
                            total_result_wps = RESULT_PASS;
                            currAm_wps_avg.setBackgroundColor(Color.rgb(39, 158, 255));

                            type_result_wps.setText(mContext.getResources().getString(R.string.pass));
                            type_result_wps.setBackgroundColor(Color.rgb(39, 158, 255));
                            imgCurrAcce.setImageResource(R.drawable.char_normal);

                            rd_wps_mode.setVisibility(View.GONE);
                            btn_start.setVisibility(View.GONE);
                            mTimerHandler.removeMessages(0);
                            tg_wps_en.setChecked(false);
                            mToggle_wps_btn = false;
                            setEnableWirelessPowerSharing(false);
                        }
                        else if(result == RESULT_FAIL) {
                            Log.i(TAG, "avg_current : " + result_current + " avg_voltage : " + result_voltage);
                            total_result_wps = RESULT_FAIL;
                            currAm_wps_avg.setBackgroundColor(Color.rgb(255, 99, 93));

                        }else {
                            Log.i(TAG, "No case WPS_1, result : " + result);
                        }
                    } else if (wps_mode == 2) {
                        result = checkSpec("WPS_2", mCurrentAvg, mVoltageAvg);
                        if(result == RESULT_PASS) {
                            total_result_wps = RESULT_PASS;
                            currAm_wps_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                            type_result_wps.setText(mContext.getResources().getString(R.string.pass));
                            type_result_wps.setBackgroundColor(Color.rgb(39, 158, 255));
                            imgCurrAcce.setImageResource(R.drawable.char_normal);

                            rd_wps_mode.setVisibility(View.GONE);
                            btn_start.setVisibility(View.GONE);
                            mTimerHandler.removeMessages(0);
                            tg_wps_en.setChecked(false);
                            mToggle_wps_btn = false;
                            setEnableWirelessPowerSharing(false);
                        }
                        else if(result == RESULT_FAIL) {
                            total_result_wps = RESULT_FAIL;
                            currAm_wps_avg.setBackgroundColor(Color.rgb(255, 99, 93));
                        }else {
                            Log.i(TAG, "No case WPS_2, result : " + result);
                        }
                    }
                }

                // The verdict is recomputed after every finish message, so a later failure can
                // turn an earlier overall pass back to fail.
                if (getAllresult()) {
                    total_result = true;
                    curr_total_result.setText(getString(R.string.eng_pass));
                    curr_total_result.setBackgroundColor(Color.rgb(39, 158, 255));
                } else {
                    total_result = false;
                    curr_total_result.setText(getString(R.string.eng_fail));
                    curr_total_result.setBackgroundColor(Color.rgb(255, 191, 0));
                }
            }
        }
    };













	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class handles creation itself, nothing here runs and no receiver is
		// registered.
		if(handleOnCreate())
		{
		  	return;
		}

		// The listener is set before the stats request, so the reply with the fail counts is not
		// lost.
		setHostNotificationListener(mHostNotificationListener);
		sendDiagMessage(new GDNotiBundle("BATTERY_STATS_PARSING_START"));

        //Exception
		if(isExceptedTest(getDiagCode())) {
			// Excepted units report NA with the -1 averages and close before any layout is set.
			setGdResult(Defines.ResultType.NA,mCurrentAvg_normal,mCurrentAvg_afc,mCurrentAvg_direct,mCurrentAvg_wireless,mCurrentAvg_wps);
			finish();
			return;
		}

		// Reads battery history from the report database, works out four pass/check/na labels and
		// the water result, and sends them all in one RESULT message. It runs while the main
		// thread goes on with layout and registration, so setGdResult may see these fields still
		// empty if a result is built early.
		new Thread(new Runnable() {

			@Override
			public void run() {

				String result;

				result = MainReportDatabaseManager.getDataValue("BATD+AICL_IS");
				strAICLCount = MainReportDatabaseManager.getDataValue("BATD+AICL_COUNT");
				strAICL_List = MainReportDatabaseManager.getAICLCountList();

				String result_swelled = MainReportDatabaseManager.getDataValue("BATD+SWELLING_CHARGING_IS");
				strSwellingCharingCount= MainReportDatabaseManager.getDataValue("BATD+SWELLING_CHARGING_COUNT");
				strSwellingTotalCount = MainReportDatabaseManager.getDataValue("BATT+HIGH_SWELLING_CNT");
				strSwelling_List = MainReportDatabaseManager.getSwellingCountList();

				String strAfcError= MainReportDatabaseManager.getDataValue("UUSB+AFCERROR");
				String strDcdTmo= MainReportDatabaseManager.getDataValue("UUSB+DCDTMO");
				strAFCERRORCNT = MainReportDatabaseManager.getDataValue("UUSB+AFCERROR_CNT");
				strDCDTMOCNT =  MainReportDatabaseManager.getDataValue("UUSB+DCDTMO_CNT");
				strAFC_List = MainReportDatabaseManager.getAFCCountList();

				String strCCShortResult = MainReportDatabaseManager.getDataValue("UUSB+CC_SHORT");
				strSHORT_List = MainReportDatabaseManager.getCCSHORTCountList();

				// A value counts as pass when "not exist yet" contains it; otherwise it is "check"
				// only on an isDqaModel model whose value isn't part of "not support", else "na".
				// The same rule is used for swelling, AFC errors and CC short.
				if ("not exist yet".contains(result)) {
					mAICLCountResult = "pass";
				} else {
					if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(result))
						mAICLCountResult = "check";
					else
						mAICLCountResult = "na";
				}
				if ("not exist yet".contains(result_swelled)) {
					mSwellingChargingResult = "pass";
				} else {
					if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(result_swelled))
						mSwellingChargingResult = "check";
					else
						mSwellingChargingResult = "na";

				}
				// AFC errors pass only when both error sources are absent, and are "check" only
				// when neither is unsupported.
				if ("not exist yet".contains(strAfcError) && "not exist yet".contains(strDcdTmo)) {
					mAFCErrorResult = "pass";
				} else {
					if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(strAfcError) && !"not support".contains(strDcdTmo))
						mAFCErrorResult = "check";
					else
						mAFCErrorResult = "na";
				}
				if ("not exist yet".contains(strCCShortResult)) {
					mCCShortResult = "pass";
				} else {
					if (MainReportDatabaseManager.isDqaModel() && !"not support".contains(strCCShortResult))
						mCCShortResult = "check";
					else
						mCCShortResult = "na";				
				}		
				String testList = "";
				int wetCnt = 0;
				int chargeCnt = 0;
				int wetTotalTime = 0;
				int chargeTotalTime = 0;
			
				// Starts as pass; a long charge while wet, or the totals at the end, can change
				// it.
				mWaterResult = "pass"; // default

				File wet_log_file = new File("/data/log/wet_detect.log");

				if (wet_log_file.exists()) {

					Log.i(TAG, "wet_log_file.exists() ");

					String validDate = "";
					// Cutoff date one year back, formatted as eight digits; month is 0-based in
					// Calendar, hence the + 1, and %02d pads one-digit months and days with a
					// zero.
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.YEAR, -1);
					int year = cal.get(Calendar.YEAR);
					int month = cal.get(Calendar.MONTH) + 1;  // month 0~11
					int day = cal.get(Calendar.DAY_OF_MONTH);
					String m_Data = String.format(Locale.US, "%04d%02d%02d", year, month, day);
					
					Log.i(TAG, "m_Data: " + m_Data);
	
					DataInputStream  inStream = null;
					BufferedReader  reader = null;
					FileInputStream   fstream = null;

					boolean isWater = false;
					int SToday = 0;
					int today = 0;

					try {
						testList = "";
						wetCnt = 0;
						chargeCnt = 0;
						wetTotalTime = 0;
						chargeTotalTime = 0;
						int chargeTime = 0;
	
						String wet_line;
						fstream = new FileInputStream("/data/log/wet_detect.log");
						//Get the object of DataInputStream
						inStream = new DataInputStream(fstream);
						reader = new BufferedReader(new InputStreamReader(inStream));

						// 5st (get line for Date by reader)
	
						 while ((wet_line = reader.readLine()) != null) {
							if (wet_line != null && !"".equals(wet_line.trim())) {
								StringTokenizer str = new StringTokenizer(wet_line, " ");
								if (str.hasMoreTokens()) {
									String strDate = str.nextToken();
									// The first token loses its '/' and ':' characters, leaving
									// digits. The first eight are the date, and digits 6 to 12
									// give day, hour and minute, turned into minutes within the
									// month. Example: day 05, hour 13, minute 20 gives 5*1440 +
									// 13*60 + 20 = 8000.
									strDate = strDate.replace("/", "");
									strDate = strDate.replace(":", "");
									strDate = strDate.trim();
	
									validDate = strDate.substring(0, 8);
									Log.i(TAG, "validDate: " + validDate);
	
									today = Integer.parseInt(strDate.substring(6, 8)) * 1440
										+ Integer.parseInt(strDate.substring(8, 10)) * 60 + Integer.parseInt(strDate.substring(10, 12));
	
									Log.i(TAG, "LogDate: " + strDate);
	
									String LogType = str.nextToken();
									Log.i(TAG, "LogType: " + LogType);
	
									// 7st (check 1 year)
									if ((Integer.valueOf(validDate)) >= (Integer.valueOf(m_Data))) {
										// 8st Interest sign event
	
										if (LogType.matches("WD") ) {   // Water Detection
											// Log events drive a small state machine: the first WD
											// opens a wet period, further WD lines are ignored
											// until DD closes it, and CD and CR count only while
											// wet.
											if (!isWater) {
												wetCnt++;
												SToday = today;
	
												isWater = true;
											}  // first WD & wetcount++
										}
										if (LogType.matches("CD") ) {   // Charger Connection Detection
											// Each charge while wet is counted and its timestamp
											// appended to testList, which records every charge as
											// "date|minutes&&".
											if (isWater) {
												chargeCnt++;	
												testList += strDate;
												chargeTime = today;
											}
										}
	
										if (LogType.matches("CR") ) {   // Charger Remove Detection
											if (isWater) {
												// Any single charge while wet longer than 10 minutes
												// fails the water check. Example: CD at 8000 and CR
												// at 8015 give 15, so the result is "fail" and
												// testList gets "|15&&".
												int chargeDight = today - chargeTime;
	
												if (chargeDight > 10) {
													mWaterResult = "fail";
												}
												
												chargeTotalTime += chargeDight;
												testList += "|" + Integer.toString(chargeDight) + "&&";
											}
										}	
	
										if (LogType.matches("DD") ) {    // Dry Detection
											if (isWater) {
												// The wet period's length, from its first WD to this
												// DD, is added to the total wet time.
												int chargeDight = today - SToday;
												wetTotalTime += chargeDight;

												isWater = false;
											}
										}	
									}
								}
							}
						}

					} catch (IOException ioe) {
						// Only an I/O error marks the water result as "na"; the final rule below
						// can still change it.
						mWaterResult = "na";

						Log.e(TAG, "wet_log_file OPEN FAIL() ", ioe);

					} finally {
						try {
							if (reader != null)
								reader.close();
							if (inStream != null)
								inStream.close();
							if (fstream != null)
								fstream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}  else {
					Log.i(TAG, "wet_log_file not exist ");
					mWaterResult = "pass";
					testList = "";
					wetCnt = 0;
					chargeCnt = 0;
					wetTotalTime = 0;
					chargeTotalTime = 0;
				}
			 	
				
				 try {
					// The stored total is divided by 60 using integer division, e.g. 150 becomes
					// 2; a missing or non-numeric value makes it 0.
					strWLVTM_TOTAL = MainReportDatabaseManager.getDataValue("UUSB+CC_WLVTM_TOTAL");
					WLVTM = Integer.parseInt(strWLVTM_TOTAL);
					WLVTM = WLVTM / 60;
					Log.i(TAG, "LPM Charging WLVTM : " + WLVTM);
				 } catch (Exception ex) {
										 WLVTM = 0;
					ex.printStackTrace();
				 } 				
			 	
				//----- WATER Logic
				wetCount = Integer.toString(wetCnt);
				wetTime = Integer.toString(wetTotalTime);
				chargingCount = Integer.toString(chargeCnt);
				chargingTime = Integer.toString(chargeTotalTime);

				if ("".equals(testList))
					testList = "null";

				// Final rule: for the Korea target only the totals count, so a sum above 5 fails
				// and anything else passes, even after a long single charge; elsewhere a sum above
				// 60 or an earlier single-charge fail gives "fail". Example: 4 minutes charged and
				// WLVTM 2 fail for Korea but pass elsewhere.
				boolean isTargetKorea  = GdPreferences.get(getApplicationContext(), "TARGET_KOREA", "false").contentEquals("true");
				Log.i(TAG, "isTargetKorea : " + isTargetKorea);

				// only Korean
				if (isTargetKorea) {
					if ((chargeTotalTime + WLVTM) > 5) {
						mWaterResult = "fail";
					}
					else
						mWaterResult = "pass";
				} else {
					if (((chargeTotalTime + WLVTM) > 60) || mWaterResult == "fail") {
						mWaterResult = "fail";
					} else {
						mWaterResult = "pass";
					}
				}

					// One message carries all history labels, counts and lists; it is sent from
					// this worker thread once the log has been read.
					sendDiagMessage(new GDNotiBundle("RESULT")
							.putString("AICL", strAICLCount)
							.putString("AICL_RESULT", mAICLCountResult)
							.putString("AICL_LIST", strAICL_List.toString())
							.putString("SWELLING", strSwellingCharingCount)
							.putString("SWELLING_TOTAL", strSwellingTotalCount)
							.putString("SWELLING_RESULT", mSwellingChargingResult)
							.putString("SWELLING_LIST", strSwelling_List.toString())
							.putString("AFC_RESULT", mAFCErrorResult)
							.putString("CCSHORT_RESULT", mCCShortResult)
							.putString("CHARGING_CNT", chargingCount)
							.putString("CHARGING_TIME", chargingTime)
							.putString("WET_COUNT", wetCount)
							.putString("WLVTM", Integer.toString(WLVTM))
							.putString("TEST_LIST", testList)
							.putString("WET_RESULT", mWaterResult)
							.putString("AFC_LIST", strAFC_List.toString())
							.putString("CCSHORT_LIST", strSHORT_List.toString())
					);

			}
		}).start();
		
		// To use charger jig, prefer should set "ON"
		if(GdPreferences.get(getApplicationContext(), "ENABLE_USING_CHARGER_JIG", "OFF").contentEquals("ON")) {
			Log.i(TAG, "ENABLE_USING_CHARGER_JIG : ON, Set USE_JIG true");
			USE_JIG = true;
			CHECK_BOTH_SIDE = true;
			isReadyToSendCMD = true;
		}

		// The both-side layout holds the extra *_avg1 views that init and mHandler look up only
		// when CHECK_BOTH_SIDE is set.
		if (CHECK_BOTH_SIDE)
			setContentView(R.layout.accessory_charger_repair_3);
		else
            setContentView(R.layout.accessory_charger_repair);

		Log.i(TAG, "onCreate()");

		btn_start = (Button) findViewById(R.id.btn_start);	
		btn_start.setVisibility(View.GONE);
		
		imgCurrAcce = (ImageView) findViewById(R.id.imCharger);

		rd_wps_mode = (RadioGroup) findViewById(R.id.wps_mode);
		rd_btn_wps_mode_phone = (RadioButton) findViewById(R.id.wps_mode_phone);
		rd_btn_wps_mode_gear = (RadioButton) findViewById(R.id.wps_mode_gear);
		tg_wps_en = (ToggleButton) findViewById(R.id.tg_wps_en);

		rd_wps_mode.setVisibility(View.GONE);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;

		// These flags let the screen turn on over the lock screen when the full wake lock wakes it
		// after a run.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);		

		// smaller text on narrow screens
		if (width <= 480) {
			txt_nor = (TextView) findViewById(R.id.type_nor);
			txt_afc = (TextView) findViewById(R.id.type_afc);
			txt_wire = (TextView) findViewById(R.id.type_direct);
			txt_direct = (TextView) findViewById(R.id.type_wire);

			txt_nor.setTextSize(10);
			txt_afc.setTextSize(10);
			txt_wire.setTextSize(10);
			txt_direct.setTextSize(10);

			tg_wps_en.setTextSize(10);
		}

		// The selection sets wps_mode for WPS grading. The receiver's setChecked on the phone
		// button goes through this listener when it changes the selection, which sets mode 1.
		rd_wps_mode.setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
							case R.id.wps_mode_phone:
								wps_mode = 1;
								break;
							case R.id.wps_mode_gear:
								wps_mode = 2;
								break;
							default:
								break;
						}
					}
				}
		);
		
		activityChager = this;

		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.samsung.server.BatteryService.action.WIRELESS_POWER_SHARING_TX_EVENT");
			// SDK above 29 listens for the vendor battery event, older versions for the standard
			// sticky battery action; the sharing tx action is added on every version.
			if (Build.VERSION.SDK_INT > 29) {
				intentFilter.addAction("com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT");

			} else {
				intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			}

			if (!mIsRegistered) {
				mIsRegistered = true;
				if (Build.VERSION.SDK_INT >= 26) {
					registerReceiver(mBroadcastReceiverCurrent, intentFilter, Context.RECEIVER_EXPORTED);
					} else {
					registerReceiver(mBroadcastReceiverCurrent, intentFilter);
				}
			}
		}

		// Set after registration but before any callback, since callbacks run on the main thread
		// only after onCreate returns.
		mContext = getApplicationContext();
		mPowerManager = (PowerManager) mContext.getSystemService(POWER_SERVICE);

		mWakeLock_On = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "wakeLock");
		// Not reference counted, so one release in onResume clears the lock however many runs
		// acquired it.
		mWakeLock_On.setReferenceCounted(false);
		mWakeLock_partial = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLock");		
		
		anim = AnimationUtils.loadAnimation(MobileDoctor_Manual_ChargingTotal.this, R.anim.blink_anim);	
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mMusicCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The completion chime plays at full music volume; onDestroy puts back the level saved
		// just above.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);		

		// finish() only schedules the close, so the result string, the toast and setGdResult below
		// still run.
		if (isExceptedTest(getDiagCode()) || isExceptedModel()) {
			bSentResult = true;
			total_result = true;
			mTotalResult = "na&&na&&na&&na&&na&&na&&"+mCurrentAvg_normal +"&&" + mCurrentAvg_afc+ "&&"+mCurrentAvg_direct+"&&"+mCurrentAvg_wireless+"&&"+mCurrentAvg_wps;
			Log.i(TAG, "Accessory Charger test NA");
			finish();
			sendDiagResult("ChargerTest||" + mTotalResult);
			Toast.makeText(mContext, R.string.na, Toast.LENGTH_SHORT).show();
			setGdResult(Defines.ResultType.NA,mCurrentAvg_normal,mCurrentAvg_afc,mCurrentAvg_direct,mCurrentAvg_wireless,mCurrentAvg_wps);
			Log.i(TAG, "[total count] Na");
		} else 
			init();

	}
















	@Override
	protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
		return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
	}

	/**
	 * Passing a null receiver returns the current sticky battery intent without registering; level
	 * is -1 when the extra is missing.
	 */
	private int getBatteryLevel() {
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

	/**
	 * Sharing can only be switched on after a disconnect has been seen. Turning it off writes 0 to
	 * wc_tx_en and hides the WPS controls; turning it on writes 1, shows the mode choice and
	 * selects phone, which sets wps_mode 1 through the radio listener.
	 */
	public void onToggleClicked(View view) { // toggle wps btn
		Log.i(TAG, "onToggleClicked , plugType : " + plugType);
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
			mTimerHandler.removeMessages(0);

			setEnableWirelessPowerSharing(false);

			tg_wps_en.setChecked(false);
			mToggle_wps_btn = false;
		} else {
			Log.i(TAG, "try enable WirelessPowerSharing");
			imgCurrAcce.setImageResource(R.drawable.wireless_charge_en);
			rd_wps_mode.setVisibility(View.VISIBLE);
			rd_btn_wps_mode_phone.setChecked(true);
			setEnableWirelessPowerSharing(true);

			tg_wps_en.setChecked(true);
			mToggle_wps_btn = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When the base class takes the resume, the wake locks stay as they are and mRunnable is
		// not rebuilt.
		if (handleOnResume()) {
			return;
		}

		Log.i(TAG, "onResume()");

		// Returning to the screen releases the partial lock taken by the start button and the full
		// lock taken when a run finished.
		if (mWakeLock_partial.isHeld()) {
			mWakeLock_partial.release();
		}

		if (mWakeLock_On.isHeld()) {
			mWakeLock_On.release();
		}

		// A new runnable is built on each resume. The first time it runs after auto measuring was
		// armed it clicks start, otherwise it only enables the start button for a manual run.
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

		// Cleanup unregisters the receiver, puts back AOD and the volume, cancels the timer and
		// the pending runnable, and frees the player and the full wake lock.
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
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMusicCurrentVolume, 0);
		}

		if (mTimerHandler != null) {
			mTimerHandler.removeCallbacks(mRunnable);
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		if (mWakeLock_On != null && mWakeLock_On.isHeld()) {
			mWakeLock_On.release();
		}

		// Writes back the saved stop capacity, or "30" if init never took a backup.
		storeStopTH(false);

		// With the jig, leaving asks it to switch back to USB, unless the last plug type seen was
		// already USB.
		if (USE_JIG && !(plugType == 2)) {
			GDNotiBundle bundle = new GDNotiBundle("START_CHARGER_JIG_TEST");
			bundle.putInt("USB", 0);
			sendDiagMessage(bundle);
		}

		super.onDestroy();
	}

	/**
	 * Decides whether an AC broadcast is a new wired connection. The first one always is; later
	 * ones need hv_charger_status 0 or direct status "0", and an empty status gives false.
	 * Example: sysfsVal "-1" is not 0, so the direct status decides.
	 */
	private boolean isNeedCheckNode() {
		boolean bResult = false;
		if (!bisPlugedAC) {
			Log.i(TAG, "unPlugged AC ");
			return true;
		}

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

	/**
	 * Looks up result views, sets start labels, reads the hw_param baseline and battery
	 * percentage, turns off AOD, detects AFC, wireless, WPS and direct support and marks each
	 * supported mode NT. Modes left unsupported stay NA, which getAllresult ignores through the
	 * support flags.
	 */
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

		if (CHECK_BOTH_SIDE) {
			currAm_afc_avg1 = (TextView) findViewById(R.id.curr_afc_avg1);
			currAm_afc_avg1.setText(getString(R.string.notavailable));
			currAm_direct_avg1 = (TextView) findViewById(R.id.curr_direct_avg1);
			currAm_direct_avg1.setText(getString(R.string.notavailable));
		} else {
			total_result_afc1 = RESULT_PASS; // second side is not checked
			total_result_direct1 = RESULT_PASS; // second side is not checked
		}
		currAm_wireless_avg = (TextView) findViewById(R.id.curr_wireless_avg);
		type_result_wireless.setText(getString(R.string.eng_notavailable));
		currAm_wireless_avg.setText(getString(R.string.eng_notavailable));
		currAm_wps_avg = (TextView) findViewById(R.id.curr_wps_avg);
		type_result_wps.setText(getString(R.string.eng_notavailable));
		currAm_wps_avg.setText(getString(R.string.eng_notavailable));

		curr_total_result = (TextView) findViewById(R.id.curr_total_result);
		curr_total_result.setText(getString(R.string.ready_test));

		// The first guide text stays visible only for the Korea target in the IQC process.
		if (!(GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true") && GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("IQC"))) {
			tv_Guide1 = (TextView) findViewById(R.id.tv_Guide1);
			tv_Guide1.setVisibility(View.INVISIBLE);
		}

		// First hw_param read only fills each history list with a baseline, since add_compare
		// needs two entries before it can see a rise.
		doHWparamOperation();

		try {
			// A missing or non-numeric capacity gives -1 here, which later counts as below every
			// charge limit.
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

		// Turns AOD off for the test and remembers that it did, so onDestroy turns it back on.
		if (Settings.System.getInt(getContentResolver(), "aod_mode", 0) == 1) {
			AODMODE = true;
			Log.i(TAG, "AODMODE_1 : " + AODMODE);
			Settings.System.putInt(getContentResolver(), "aod_mode", 0);
			Log.i(TAG, "AOD Mode Disabled! : " + Settings.System.getInt(getContentResolver(), "aod_mode", 0));
		}

		// AFC is supported when either afc_disable node exists or the model string matches the
		// list, except for one model string.
		if ((node_afc_file1.exists() || node_afc_file2.exists() || Build.MODEL.contains("A91") || Build.MODEL.contains("A71") || Build.MODEL.contains("A51") || Build.MODEL.contains("A52") || Build.MODEL.contains("A72") || Build.MODEL.contains("G891A") || Build.MODEL.contains("G892A"))
				&& !Build.MODEL.contains("A102U")) {
			Log.i(TAG, "file exist - Support AFC");
			bIsSupportAFC = true;
		}

		if (!bIsSupportAFC) {
			Log.i(TAG, "file exist - Not_Support AFC");
		}

		String WirelessCharg_nodeVal = "0";
		try {
			WirelessCharg_nodeVal = readNode("/sys/class/power_supply/wireless/present");
		} catch (Exception e) {
		}

		Log.i(TAG, " mTablet : " + DeviceInfoManager.mTablet + " WirelessCharg_nodeVal : " + WirelessCharg_nodeVal);

		// Wireless charging is supported when a phone reports wireless present as "1", or when the
		// model string matches the list.
		if ((DeviceInfoManager.mTablet == false && "1".equals(WirelessCharg_nodeVal)) || Build.MODEL.contains("G92") || Build.MODEL.contains("G93") || Build.MODEL.contains("N92") || Build.MODEL.contains("W20") || Build.MODEL.contains("G89") || Build.MODEL.contains("G95")
				|| Build.MODEL.contains("N93") || Build.MODEL.contains("N95") || Build.MODEL.contains("G96") || Build.MODEL.contains("N96") || Build.MODEL.contains("G97") || Build.MODEL.contains("F90") || Build.MODEL.contains("SC-01K") || Build.MODEL.contains("SCV37")
				|| Build.MODEL.contains("SC-02K") || Build.MODEL.contains("SCV38") || Build.MODEL.contains("SC-03K") || Build.MODEL.contains("SCV39") || Build.MODEL.contains("SC-01L") || Build.MODEL.contains("SCV40") || Build.MODEL.contains("SCV41") || Build.MODEL.contains("SCV42")
				|| Build.MODEL.contains("SC-04L") || Build.MODEL.contains("SC-03L") || Build.MODEL.contains("SCV44")) {
			Log.i(TAG, " Support wirelessCharger");
			bIsSupportWirelessCharger = true;
		}

		try {
			// The catches leave bIsSupportWPS false when the feature class or flag cannot be read.
			bIsSupportWPS = SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_BATTERY_SUPPORT_WIRELESS_TX");

		} catch (NoClassDefFoundError ne) {
			ne.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Direct charging is skipped at high charge: the cut is 50 for two model strings and 80
		// otherwise. Example: 85 percent is at least 80, so direct becomes unsupported and a toast
		// explains why.
		if (isSupportDIRECT()) {
			Log.i(TAG, " Support Direct Charger");
			bIsSupportDirect = true;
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

			if (Build.MODEL.contains("A055")) {
				Log.i(TAG, "A055 model is NA of Direct Charging.");
				bIsSupportDirect = false;
			}
		}

		if (bIsSupportWPS) {

			type_result_wps.setText(getString(R.string.ready_test));
			currAm_wps_avg.setText(getString(R.string.ready_test));
			currAm_wps_avg.setBackgroundColor(Color.rgb(255, 191, 0));

			try
			{
				// Reads the current sharing state and stores the stop capacity backup, then writes
				// 0 to wc_tx_en if sharing was left on, so the test starts with sharing off.
				sysfsVal = readNode("/sys/class/power_supply/battery/wc_tx_en");
				storeStopTH(true);
			} catch(Exception e){
				sysfsVal = "-1";
				mSysfsVal_TH = "30";
			}
			// Disable wps node
			if("1".equals(sysfsVal)) setEnableWirelessPowerSharing(false);

			// NT marks a supported mode not yet measured; the normal rule fails it, while the
			// Korea IQC rule lets it through.
			total_result_wps = RESULT_NT;
		} else {
			// Without WPS support the toggle cannot be pressed, so bIsDisconnected and
			// mToggle_wps_btn keep the toggle path closed.
			tg_wps_en.setClickable(false);
		}

		if (bIsSupportWirelessCharger) {
			type_result_wireless.setText(getString(R.string.ready_test));
			currAm_wireless_avg.setText(getString(R.string.ready_test));
			currAm_wireless_avg.setBackgroundColor(Color.rgb(255, 191, 0));
			total_result_wireless = RESULT_NT;
		}

		if (bIsSupportAFC) {
			type_result_afc.setText(getString(R.string.ready_test));
			currAm_afc_avg.setText(getString(R.string.ready_test));
			currAm_afc_avg.setBackgroundColor(Color.rgb(255, 191, 0));
			total_result_afc = RESULT_NT;
			// Both-side mode gives the second AFC column its own ready state and NT result.
			if (CHECK_BOTH_SIDE) {
				currAm_afc_avg1.setText(getString(R.string.ready_test));
				currAm_afc_avg1.setBackgroundColor(Color.rgb(255, 191, 0));
				total_result_afc1 = RESULT_NT;
			}
		}

		if (bIsSupportDirect) {
			type_result_direct.setText(getString(R.string.ready_test));
			currAm_direct_avg.setText(getString(R.string.ready_test));
			currAm_direct_avg.setBackgroundColor(Color.rgb(255, 191, 0));
			total_result_direct = RESULT_NT;
			if (CHECK_BOTH_SIDE) {
				currAm_direct_avg1.setText(getString(R.string.ready_test));
				currAm_direct_avg1.setBackgroundColor(Color.rgb(255, 191, 0));
				total_result_direct1 = RESULT_NT;
			}
		}
	}


    // This stays "NONE" until a delayed status check sets "AFC" or "DC".
    // This is a bit set of fault detections and recoveries, kept in
    // doHWparamOperation_add_compare.

    private int mainBattCurrent() {
        Log.i(TAG, "mainBattCurrent");
        int get_retv = 0;
        if (new File("sys/class/power_supply/battery/batt_main_current_ma").exists()) {
            String curr = MobileDoctor_Manual_ChargingTotal.GetTextFromFile("sys/class/power_supply/battery/batt_main_current_ma");
            if (curr.isEmpty() || "".equals(curr)) {
                get_retv = 0;
            } else {
                get_retv = Integer.parseInt(curr);
            }
        } else {
            Log.i(TAG, "file not exist - mainBattCurrent");
        }
        Log.i(TAG, "mainBattCurrent - " + get_retv);
        return get_retv;
    }

    private int subBattCurrent() {
        Log.i(TAG, "subBattCurrent");
        int get_retv = 0;
        if (new File("sys/class/power_supply/battery/batt_sub_current_ma").exists()) {
            String curr = MobileDoctor_Manual_ChargingTotal.GetTextFromFile("sys/class/power_supply/battery/batt_sub_current_ma");
            if (curr.isEmpty() || "".equals(curr)) {
                get_retv = 0;
            } else {
                get_retv = Integer.parseInt(curr);
            }
        } else {
            Log.i(TAG, "file not exist - subBattCurrent");
        }
        Log.i(TAG, "subBattCurrent - " + get_retv);
        return get_retv;
    }

    private int currentNow() {
        Log.i(TAG, "current Now Check ");
        int get_retv = 0;
        // Value read in raw node units; the timer task turns values of 10000 or more in magnitude
        // into milliamps by dividing by 1000.
        if (new File("/sys/class/power_supply/battery/batt_current_ua_now").exists()) {
            Log.i(TAG, "file exist - currentNow");
            String curr = MobileDoctor_Manual_ChargingTotal.GetTextFromFile("/sys/class/power_supply/battery/batt_current_ua_now");
            if (curr.isEmpty() || "".equals(curr)) {
                get_retv = 0;
            } else {
                get_retv = Integer.parseInt(curr);
            }
        } else {
            Log.i(TAG, "file not exist - currentNow");
        }
        Log.i(TAG, "currentNow - " + get_retv);

        return get_retv;
    }


    /**
     * Returns 1 when the node was parsed, -1 when it is missing, -2 when empty and -11 on any
     * exception or error; callers here use only the side effects. Quotes are stripped and the text
     * split on commas. Example: "\"CC_CSHORT\":3,\"M_AFCERR\":0" gives "CC_CSHORT:3" and
     * "M_AFCERR:0", and each item goes to the first name it contains.
     */
    private int doHWparamOperation() {
        String hwParam_String;
        Log.i(TAG, "storeHWparam mode");
        int get_retv = 0;
        try {
            if (new File("/sys/class/usb_notify/usb_control/hw_param").exists()) {
                Log.i(TAG, "file exist : /sys/class/usb_notify/usb_control/hw_param");
                hwParam_String = MobileDoctor_Manual_ChargingTotal.GetTextFromFile("/sys/class/usb_notify/usb_control/hw_param");
                if (hwParam_String.isEmpty() && "".equals(hwParam_String)) {
                    Log.i(TAG, "hwParam_String empty: " + hwParam_String);
                    get_retv = -2;
                } else {
                    Log.i(TAG, "hwParam_String : " + hwParam_String);

                    String[] params;
                    get_retv = 1;
                    String param = hwParam_String.replace("\"", "");
                    params = param.split(",");
                    Log.i(TAG, "params : " + Arrays.toString(params));

                    for (String p : params) {
                        if (p.contains("CC_CSHORT")) {
                            Log.i(TAG, "CC_CSHORT parsing");
                            doHWparamOperation_add_compare("CC_CSHORT", p, mCC_CSHORT);
                            Log.i(TAG, "mCC_CSHORT : " + mCC_CSHORT);
                        } else if (p.contains("CC_SVSHT")) {
                            Log.i(TAG, "CC_SVSHT parsing");
                            doHWparamOperation_add_compare("CC_SVSHT", p, mCC_SVSHT);
                            Log.i(TAG, "mCC_SVSHT : " + mCC_SVSHT);
                        } else if (p.contains("CC_SGSHT")) {
                            Log.i(TAG, "CC_SGSHT parsing");
                            doHWparamOperation_add_compare("CC_SGSHT", p, mCC_SGSHT);
                            Log.i(TAG, "mCC_SGSHT : " + mCC_SGSHT);
                        } else if (p.contains("M_AFCERR")) {
                            Log.i(TAG, "M_AFCERR parsing");
                            doHWparamOperation_add_compare("M_AFCERR", p, mM_AFCERR);
                            Log.i(TAG, "mM_AFCERR : " + mM_AFCERR);

                        } else if (p.contains("M_DCDTMO")) {
                            Log.i(TAG, "M_DCDTMO parsing");
                            doHWparamOperation_add_compare("M_DCDTMO", p, mM_DCDTMO);
                            Log.i(TAG, "mM_DCDTMO : " + mM_DCDTMO);
                        }
                    }
                }
            } else {
                Log.i(TAG, "file not exist : /sys/class/usb_notify/usb_control/hw_param");
                get_retv = -1;
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            get_retv = -11;
        }

        Log.i(TAG, "doHWparamOperation retv : " + get_retv);
        return get_retv;
    }

    /**
     * Adds the item's value to its history and compares the last two entries. A rise sets that
     * fault's detect bit plus bit 0x01, clears its recover bit and shows a dialog; no rise sets
     * the recover bit of a fault already detected. Returns -1 when the item does not split into
     * exactly two parts and -2 on a parse error.
     */
    private int doHWparamOperation_add_compare(String string, String p, List<Integer> list) {
        Log.i(TAG, "doHWparamOperation_add_compare type : " + string + " item : " + p + " history : " + list);
        int get_retv = 0;
        try {
            String[] spl_p = p.split(":");
            if (spl_p.length == 2) {
                list.add(Integer.parseInt(spl_p[1]));
                Log.i(TAG, "type : " + string + " : " + list);
                if (list.size() > 1) {
                    if ((list.get(list.size() - 1) - list.get(list.size() - 2)) > 0) {
                        Log.i(TAG, "diff dected : " + string + " " + list.get(list.size() - 2) + " -> " + list.get(list.size() - 1));
                        if ("CC_CSHORT".equals(string)) {
                            // Example for CC_CSHORT: from 0, (0 | 0x03) & ~0x04 gives 0x03. A
                            // later read with no rise gives 0x03 | 0x04 = 0x07, and a further rise
                            // gives 0x03 again, so the latest change always wins.
                            mPortStatus = (mPortStatus | 0x03) & (~0x04);
                            Log.i(TAG, "type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                            AlertDetectDialog(1);
                        }
                        if ("CC_SVSHT".equals(string)) {
                            mPortStatus = (mPortStatus | 0x09) & (~0x10);
                            Log.i(TAG, "[DETECT] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                            AlertDetectDialog(1);
                        }
                        if ("CC_SGSHT".equals(string)) {
                            mPortStatus = (mPortStatus | 0x21) & (~0x40);
                            Log.i(TAG, "[DETECT] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                            AlertDetectDialog(1);
                        }
                        if ("M_AFCERR".equals(string)) {
                            mPortStatus = (mPortStatus | 0x81) & (~0x100);
                            Log.i(TAG, "[DETECT] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                            AlertDetectDialog(2);
                        }
                        if ("M_DCDTMO".equals(string)) {
                            mPortStatus = (mPortStatus | 0x201) & (~0x400);
                            Log.i(TAG, "[DETECT] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                            AlertDetectDialog(2);
                        }
                    } else {
                        //no increase detected, mark recovery of earlier detections
                        if (mPortStatus != 0x00) {
                            //CC_CSHORT <recover check>
                            if ("CC_CSHORT".equals(string)) {
                                // Recovery is recorded only for a fault already detected and not
                                // yet recovered; detect bits are never cleared.
                                if ((((mPortStatus) & (0x02)) != 0x00) && (((mPortStatus) & (0x04)) == 0x00)) {
                                    mPortStatus = mPortStatus | 0x04;
                                    Log.i(TAG, "[RECOVER] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                                }
                            }
                            //CC_SVSHT <recover check>
                            if ("CC_SVSHT".equals(string)) {
                                if ((((mPortStatus) & (0x08)) != 0x00) && (((mPortStatus) & (0x10)) == 0x00)) {
                                    mPortStatus = mPortStatus | 0x10;
                                    Log.i(TAG, "[RECOVER] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                                }
                            }
                            //CC_SGSHT <recover check>
                            if ("CC_SGSHT".equals(string)) {
                                if ((((mPortStatus) & (0x20)) != 0x00) && (((mPortStatus) & (0x40)) == 0x00) ) {
                                    mPortStatus = mPortStatus | 0x40;
                                    Log.i(TAG, "[RECOVER] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                                }
                            }
                            //M_AFCERR <recover check>
                            if ("M_AFCERR".equals(string)) {
                                if ((((mPortStatus) & (0x80)) != 0x00) && (((mPortStatus) & (0x100)) == 0x00) ) {
                                    mPortStatus = mPortStatus | 0x100;
                                    Log.i(TAG, "[RECOVER] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                                }
                            }
                            //M_DCDTMO <recover check>
                            if ("M_DCDTMO".equals(string)) {
                                if ((((mPortStatus) & (0x200)) != 0x00) && (((mPortStatus) & (0x400)) == 0x00) ) {
                                    mPortStatus = mPortStatus | 0x400;
                                    Log.i(TAG, "[RECOVER] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                                }
                            }
                        }
                    }
                }

            } else {
                get_retv = -1;
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            get_retv = -2;
        }
        return get_retv;
    }

    /**
     * Mode 1 shows the short dialog and mode 2 the adapter or cable dialog; each is built once and
     * shown only while not already on screen. It is reached from init and mHandler, both on the
     * main thread.
     */
    private void AlertDetectDialog(int alert_move) {
        if (alert_move == 1) {
            if (mAlertDialog_Short == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MobileDoctor_Manual_ChargingTotal.this);
                builder.setTitle(getString(R.string.charger_short_det_title));
                builder.setMessage(getString(R.string.charger_short_det_desc));
                builder.setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.i(TAG, "Display problem occured");
                                dialog.dismiss();
                            }
                        });
                mAlertDialog_Short = builder.create();
            }
            if (!mAlertDialog_Short.isShowing()) {
                mAlertDialog_Short.show();
            }
        }
        if (alert_move == 2) {
            if (mAlertDialog_Charger == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MobileDoctor_Manual_ChargingTotal.this);
                builder.setTitle(getString(R.string.charger_adapter_cable_title));
                builder.setMessage(getString(R.string.charger_adapter_cable_desc));
                builder.setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.i(TAG, "Display problem occured");
                                dialog.dismiss();
                            }
                        });
                mAlertDialog_Charger = builder.create();
            }
            if (!mAlertDialog_Charger.isShowing()) {
                mAlertDialog_Charger.show();
            }
        }
    }



    /**
     * After 4 s on one model string and 3 s otherwise, reads hv_charger_status. Empty or "-1" sets
     * afcStatus -1; a positive value switches the screen to AFC and posts a fresh runnable after 5
     * s, or 6 s on another model string. Both branches do the same work and differ only in the
     * delay.
     */
    public void afcResult_func() {
        if (Build.MODEL.contains("A207")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String status = "0";
                    try {
                        status = readNode("/sys/class/power_supply/battery/hv_charger_status");
                    } catch (Exception e) {

                    }
                    Log.i(TAG, "hv_charger_status : " + status);
                    if ("".equals(status) || "-1".equals(status)) {
                        Log.i(TAG, "No hv_charger_status node!!");
                        afcStatus = -1;
                    } else {
                        afcStatus = Integer.parseInt(status);
                        if (afcStatus > 0) {
                            mMeasuring_plugType = "AFC";
                            imgCurrAcce.setImageResource(R.drawable.char_afc);
                            type_result_afc.setText(mContext.getResources().getString(R.string.pass));
                            type_result_afc.setBackgroundColor(Color.rgb(39, 158, 255));
                            Log.i(TAG, "connectStatus char_afc");
                            btn_start.setText(mContext.getResources().getString(R.string.auto_camera_loading));
                            btn_start.setEnabled(false);
                            int callback_timer = 5000;
                            if (Build.MODEL.contains("A226")) {
                                Log.i(TAG, "dev A226 : delay5000");
                                callback_timer = 6000;
                                mTimerHandler.removeMessages(0);
                            }
                            // Drops the runnable posted for the plain wired run, so only the AFC
                            // run starts.
                            mTimerHandler.removeMessages(0);
                            mTimerHandler.postDelayed(mRunnable, callback_timer);
                        }
                    }
                }
            }, 4000);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String status = "0";
                    try {
                        status = readNode("/sys/class/power_supply/battery/hv_charger_status");
                    } catch (Exception e) {

                    }
                    Log.i(TAG, "hv_charger_status : " + status);
                    if ("".equals(status) || "-1".equals(status)) {
                        Log.i(TAG, "No hv_charger_status node!!");
                        afcStatus = -1;
                    } else {
                        afcStatus = Integer.parseInt(status);
                        if (afcStatus > 0) {
                            mMeasuring_plugType = "AFC";
                            imgCurrAcce.setImageResource(R.drawable.char_afc);
                            type_result_afc.setText(mContext.getResources().getString(R.string.pass));
                            type_result_afc.setBackgroundColor(Color.rgb(39, 158, 255));
                            Log.i(TAG, "connectStatus char_afc");
                            btn_start.setText(mContext.getResources().getString(R.string.auto_camera_loading));
                            btn_start.setEnabled(false);
                            int callback_timer = 5000;
                            if (Build.MODEL.contains("A226")) {
                                Log.i(TAG, "dev A226 : delay5000");
                                callback_timer = 6000;
                                mTimerHandler.removeMessages(0);
                            }
                            mTimerHandler.removeMessages(0);
                            mTimerHandler.postDelayed(mRunnable, callback_timer);
                        }
                    }
                }
            }, 3000);
        }
    }

    /**
     * 3.5 s after AC, reads direct_charging_status; "1" switches the screen and mode to direct and
     * posts a fresh runnable 5 s later. A read failure leaves "-1" from readNode or "0" from the
     * catch, and neither triggers the change.
     */
    public void directResult_func() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    direct_charging_status = readNode("/sys/class/power_supply/battery/direct_charging_status");
                } catch (Exception e) {
                    direct_charging_status = "0";
                }
                Log.i(TAG, "direct_status : " + direct_charging_status);

                if ("1".equals(direct_charging_status)) {
                    mMeasuring_plugType = "DC";
                    imgCurrAcce.setImageResource(R.drawable.char_direct);
                    type_result_direct.setText(mContext.getResources().getString(R.string.pass));
                    type_result_direct.setBackgroundColor(Color.rgb(39, 158, 255));
                    Log.i(TAG, "connectStatus direct");
                    btn_start.setText(mContext.getResources().getString(R.string.auto_camera_loading));
                    btn_start.setEnabled(false);
                    // Drops any pending runnable from the wired or AFC checks, so the direct run
                    // is the one that starts.
                    mTimerHandler.removeMessages(0);
                    mTimerHandler.postDelayed(mRunnable, 5000);
                }


            }
        }, 3500);
    }



    /**
     * Resets counters and the disconnect flag, then builds the task. Each tick takes one WPS
     * sample when sharing to a device, or one charge current sample while plugged; an unplug
     * mid-run stops the timer and sends the finish code for mMeasuring_plugType.
     */
    private void setCaptureTimerJob() {
        Log.i(TAG, "plugType : "+ plugType + "  wirelessPowerSharingStatus : " + wirelessPowerSharingStatus);

        mIsDisConDuringMeasureing = false;
        cnt = 1;
        passCnt = 0;
        result_current = 0;
        result_voltage = 0;
        arrayList.clear();
        arrayListV.clear();

        try {
            timerJob = new TimerTask() {
                @Override
                public void run() {

                    if(mToggle_wps_btn && plugType == 0 && wirelessPowerSharingStatus == status.CHARGING){
                        Log.i(TAG, "Measure WPS Vol / Curr");
                        updateVolCur();
                        Log.i(TAG, "add  :V " + currVWPS + "  Am : " + currAmWPS);
                        arrayListV.add(Integer.valueOf(currVWPS));
                        arrayList.add(Integer.valueOf(currAmWPS));
                        int res2 = checkSpec("none",currAmWPS,currVWPS);
                        if (res2 == RESULT_PASS) {
                            passCnt++;
                        }
                        // cnt rises once per tick, after the block, so the check below sums ten
                        // samples by cnt == 10.
                        if (cnt <11){
                            result_voltage = result_voltage + currVWPS;
                            result_current = result_current + currAmWPS;

                            // A WPS run ends at ten samples or after two in-spec samples. Early
                            // finish keeps the latest sample; ten samples drop the max and min and
                            // divide the other eight. Example: 900, eight of 1000 and 1500 sum to
                            // 10400; less 1500 and 900 leaves 8000, and 8000 / 8 = 1000.
                            if (cnt == 10||passCnt>1) {
                                if (passCnt > 1) {
                                    mCurrentAvg = currAmWPS;
                                    mVoltageAvg = currVWPS;
                                    Log.i(TAG, "[EARLY FINISH] mCurrentAvg : " + mCurrentAvg + " mVoltageAvg : " + mVoltageAvg + " cnt : " + cnt);
                                } else {
                                    max = Collections.max(arrayList);
                                    min = Collections.min(arrayList);
                                    maxV = Collections.max(arrayListV);
                                    minV = Collections.min(arrayListV);
                                    result_current = result_current - max - min;
                                    result_voltage = result_voltage - maxV - minV;

                                    Log.i(TAG, "curr_max : " + max + " curr_min : " + min);
                                    Log.i(TAG, "volt_max : " + maxV + " volt_min : " + minV);
                                    result_current = result_current / 8;
                                    result_voltage = result_voltage / 8;
                                    Log.i(TAG, "avg_current : " + result_current + " avg_voltage : " + result_voltage);

                                    mCurrentAvg = result_current;
                                    mVoltageAvg = result_voltage;
                                }
                                // The full wake lock turns the screen on when the run ends;
                                // onResume releases it.
                                mWakeLock_On.acquire();

                                cnt = 0;
                                passCnt= 0;
                                min = 0;
                                minV = 0;
                                max = 0;
                                maxV = 0;
                                result_current = 0;
                                result_voltage = 0;
                                arrayList.clear();
                                arrayListV.clear();
                                // Cancelling from inside the task stops further ticks; the run's
                                // grading is handed to mHandler because this code runs on the
                                // Timer thread.
                                timer.cancel();

                                mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_WPS, 0);
                                if (mMediaPlayer != null) mMediaPlayer.release();
                                mMediaPlayer = MediaPlayer.create(mContext, R.raw.airplane_ding_dong);
                                mMediaPlayer.setLooping(false);
                                mMediaPlayer.start();
                            }
                            cnt++;

                        }

                    }else {

                        if (plugType != 0) {
                            int res;
                            int curr_b4 = currentNow();

                            // Values of 10000 or more in magnitude are taken as microamps and converted to milliamps
                            if (curr_b4 >= 10000 || curr_b4 <=-10000){
                                curr_b4 = curr_b4/1000;
                            }

                            Log.i(TAG, "curr_b4 : " + curr_b4 + " cnt : " + cnt);

                            arrayList.add(Integer.valueOf(curr_b4));
                            // Each sample is checked against the mode's range as the run goes. A
                            // high-charge result ends the run at the first sample and leaves
                            // mCurrentAvg as it was, since mHandler then grades "OK" without the
                            // number.
                            res = checkSpec("none",curr_b4,0);
                            if (res == RESULT_PASS) {
                                passCnt++;
                            }
                            if (cnt < 11) {
                                result_current = result_current + curr_b4;
                                if (cnt == 10 || passCnt > 1 || res == RESULT_BATT_CUT_PASS) {
                                    if (res == RESULT_BATT_CUT_PASS) {
                                        Log.i(TAG, "Nothing to do..");
                                    } else if (passCnt > 1) {
                                        mCurrentAvg = curr_b4; //charging current has passed the spec more than once
                                        Log.i(TAG, "[EARLY FINISH] mCurrentAvg : " + mCurrentAvg + " cnt : " + cnt);
                                    } else {
                                        max = Collections.max(arrayList);
                                        min = Collections.min(arrayList);
                                        result_current = result_current - max - min;
                                        Log.i(TAG, "curr_max : " + max + " curr_min : " + min);
                                        result_current = result_current / 8;
                                        Log.i(TAG, "avg_current : " + result_current);
                                        mCurrentAvg = result_current;
                                    }
                                    mWakeLock_On.acquire();

                                    cnt = 0;
                                    passCnt = 0;
                                    min = 0;
                                    max = 0;
                                    result_current = 0;
                                    arrayList.clear();
                                    timer.cancel();

                                    // The finish code comes from the same rules as getMeasureType:
                                    // wireless, direct when its status is "1", AFC when afcStatus
                                    // is positive, otherwise normal.
                                    if (plugType == 4) {
                                        mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_WIRELESS, 0);
                                    } else if (plugType == 1) {
                                        if ("1".equals(direct_charging_status)) {
                                            mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_DIRECT, 0);
                                        } else {
                                            if (afcStatus > 0) {
                                                mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_AFC, 0);
                                            } else {
                                                mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_NORMAL, 0);
                                            }
                                        }
                                    } else {
                                        mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_NORMAL, 0);
                                    }

                                    if (mMediaPlayer != null) mMediaPlayer.release();
                                    mMediaPlayer = MediaPlayer.create(mContext, R.raw.airplane_ding_dong);
                                    mMediaPlayer.setLooping(false);
                                    mMediaPlayer.start();
                                    // The start button is re-enabled on the UI thread so the user
                                    // can run the mode again.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            btn_start.setEnabled(true);
                                            btn_start.setText(mContext.getResources().getString(R.string.IDS_CHARGING_SUB_CURRENT));
                                        }
                                    });
                                }
                                cnt++;
                            }
                        } else {
                            Log.i(TAG, "disconnected !!!");
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }

                            // This flag makes checkSpec return RESULT_FAIL_DISCONNECT. Only DC,
                            // AFC and NORMAL send a finish code; wireless, WPS and "NONE" runs
                            // just stop.
                            mIsDisConDuringMeasureing = true;
                            Log.i(TAG, "mMeasuring_plugType : " + mMeasuring_plugType);

                            if ("DC".equals(mMeasuring_plugType)) {
                                mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_DIRECT, 0);
                            } else if ("AFC".equals(mMeasuring_plugType)) {
                                mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_AFC, 0);
                            } else if ("NORMAL".equals(mMeasuring_plugType)) {
                                mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_NORMAL, 0);
                            }
                        }
                    }
                }
            };

        } catch(Exception e) {}
    }
    /**
     * Picks the range set for a sample: WPS_1 or WPS_2 while sharing to a device, wireless on a
     * pad, and DC, AFC or NORMAL on AC. It returns "none" otherwise, which checkSpec grades as
     * FAIL.
     */
    private String getMeasureType(){

        if(plugType == 0 && wirelessPowerSharingStatus == status.CHARGING){
            if(wps_mode == 1){
                return "WPS_1";
            }else if(wps_mode == 2){
                return "WPS_2";
            }else{
                Log.i(TAG, "[checkSpec] WPS No case !!");
            }
        }else {

            if (plugType == 4) {
                return "WIRELESS";
            } else if (plugType == 1) {
                return "1".equals(direct_charging_status) ? "DC" : afcStatus > 0 ? "AFC" : "NORMAL";
            } else {
                Log.i(TAG, "[checkSpec] No case !!");
            }
        }
        return "none";
    }
















    /**
     * @param type measure type ("none" resolves to the current measure type)
     * @param curr current average
     * @param volt voltage
     * @return 1 pass, 0 fail, 2 pass at high SOC, -3 disconnected during measuring
     */
    private int checkSpec(String type, int curr, int volt) {
        String chargingType;

        Log.i(TAG, "[checkSpec] mBatt_soc : " + mBatt_soc
                + " plugType : " + plugType
                + " type : " + type
                + " curr : " + curr
                + " volt : " + volt
                + " level : " + level);

        // A disconnect during the run wins over every type and range.
        if (mIsDisConDuringMeasureing) {
            return RESULT_FAIL_DISCONNECT;
        }

        if ("none".equals(type)) {
            type = getMeasureType();
        }

        // Each range excludes its lower bound and includes its upper bound, except DC, which
        // includes both. Example: WPS_1 passes 1600 mA at 9000 mV but fails 100 mA.
        if ("WPS_1".equals(type)) { //For phone
            if ((100 < curr) && (curr <= 1600) && (6500 < volt) && (volt <= 9000)) {
                Log.i(TAG, "[PHONE] [100 < curr <= 1600] && [6500 < volt <= 9000] PASS");
                return RESULT_PASS;
            } else {
                Log.i(TAG, "[PHONE] [100 < curr <= 1600] && [6500 < volt <= 9000] FAIL");
                return RESULT_FAIL;
            }
        } else if ("WPS_2".equals(type)) { //For gear
            if ((100 < curr) && (curr <= 2000) && (4000 < volt) && (volt <= 8000)) {
                Log.i(TAG, "[GEAR] [100 < curr <= 2000] && [4000 < volt <= 8000] PASS");
                return RESULT_PASS;
            } else {
                Log.i(TAG, "[GEAR] [100 < curr <= 2000] && [4000 < volt <= 8000] FAIL");
                return RESULT_FAIL;
            }
        } else if ("WIRELESS".equals(type)) {
            // The charge limit is checked before the range: at 80 or more by either reading, the
            // result is BATT_CUT_PASS whatever the current.
            if (mBatt_soc < 80 && level < 80) {
                if ((700 < curr) && (curr <= 3550)) {
                    Log.i(TAG, "[WIRELESS][700 <= curr <= 3550] PASS");
                    return RESULT_PASS;
                } else {
                    Log.i(TAG, "[WIRELESS][700 <= curr <= 3550] FAIL");
                    return RESULT_FAIL;
                }
            } else {
                Log.i(TAG, "[WIRELESS][700 <= curr <= 3550] RESULT_BATT_CUT_PASS");
                return RESULT_BATT_CUT_PASS;
            }

        } else if ("DC".equals(type)) {
            // Direct charging uses a cut of 50 for two model strings and 80 otherwise, and also
            // needs charging_type "PDIC_APDO". Example: 1000 mA passes DC but fails AFC, which
            // needs more than 1000.
            int constSoc = 80;
            if (Build.MODEL.contains("A70") || Build.MODEL.contains("A80")) {
                constSoc = 50;
            }
            if (mBatt_soc < constSoc && level < constSoc) {
                chargingType = readNode("/sys/class/power_supply/battery/charging_type");
                Log.i(TAG, "[DirectCharger] charging_type : " + chargingType);
                if ("PDIC_APDO".equals(chargingType) && (1000 <= curr) && (curr <= 8800)) {
                    Log.i(TAG, "[DC][1000 <= curr <= 8800] PASS");
                    return RESULT_PASS;
                } else {
                    Log.i(TAG, "[DC][1000 <= curr <= 8800] FAIL");
                    return RESULT_FAIL;
                }
            } else {
                Log.i(TAG, "[DC][1000 <= curr <= 8800] RESULT_BATT_CUT_PASS");
                return RESULT_BATT_CUT_PASS;
            }

        } else if ("AFC".equals(type)) {
            if (mBatt_soc < 80 && level < 80) {
                if ((1000 < curr) && (curr <= 4000)) {
                    Log.i(TAG, "[AFC][1000 <= curr <= 4000] PASS");
                    return RESULT_PASS;
                } else {
                    Log.i(TAG, "[AFC][1000 <= curr <= 4000] FAIL");
                    return RESULT_FAIL;
                }
            } else {
                Log.i(TAG, "[AFC][1000 <= curr <= 4000] RESULT_BATT_CUT_PASS");
                return RESULT_BATT_CUT_PASS;
            }
        } else if ("NORMAL".equals(type)) {
            if (mBatt_soc < 80 && level < 80) {
                if ((650 < curr) && (curr <= 2500)) {
                    Log.i(TAG, "[NORMAL][650 <= curr <= 2500] PASS");
                    return RESULT_PASS;
                } else {
                    Log.i(TAG, "[NORMAL][650 <= curr <= 2500] FAIL");
                    return RESULT_FAIL;
                }
            } else {
                Log.i(TAG, "[NORMAL][650 <= curr <= 2500] RESULT_BATT_CUT_PASS");
                return RESULT_BATT_CUT_PASS;
            }
        } else {
            Log.i(TAG, "[checkSpec] No case RESULT_FAIL type : " + type);
            return RESULT_FAIL;
        }
    }

    @Override
    public void mOnClick(View v) {
        // Fail and skip build the result string from the labels shown now and report at once; pass
        // goes through sendResult, which reports only when the verdict is true.
        switch (v.getId()) {
            case R.id.btn_fail:
                mTotalResult = "fail" + "&&" + type_result_normal.getText()
                        + "&&" + type_result_afc.getText() + "&&" + type_result_direct.getText()
                        + "&&" + type_result_wireless.getText() + "&&" + type_result_wps.getText()
                        + "&&" + mCurrentAvg_normal + "&&" + mCurrentAvg_afc + "&&" + mCurrentAvg_direct
                        + "&&" + mCurrentAvg_wireless + "&&" + mCurrentAvg_wps;

                sendData();
                Log.i(TAG, "Accessory Charger test btn_fail mTotalResult : " + mTotalResult);
                Log.i(TAG, "Accessory Charger test finish");
                Log.i(TAG, "ChargerTest : ||" + mTotalResult);
                finish();

                sendDiagResult("ChargerTest||" + mTotalResult);
                Toast.makeText(mContext, R.string.fail, Toast.LENGTH_SHORT).show();
                setGdResult(Defines.ResultType.FAIL, mCurrentAvg_normal, mCurrentAvg_afc, mCurrentAvg_direct, mCurrentAvg_wireless, mCurrentAvg_wps);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_pass:
                sendResult();
                break;
            case R.id.btn_skip:
                mTotalResult = "skip" + "&&" + type_result_normal.getText()
                        + "&&" + type_result_afc.getText() + "&&" + type_result_direct.getText()
                        + "&&" + type_result_wireless.getText() + "&&" + type_result_wps.getText()
                        + "&&" + mCurrentAvg_normal + "&&" + mCurrentAvg_afc + "&&" + mCurrentAvg_direct
                        + "&&" + mCurrentAvg_wireless + "&&" + mCurrentAvg_wps;
                sendData();
                Log.i(TAG, "Accessory Charger test finish");
                finish();
                sendDiagResult("ChargerTest||" + mTotalResult);
                Toast.makeText(mContext, R.string.skipped, Toast.LENGTH_SHORT).show();
                setGdResult(Defines.ResultType.USKIP, mCurrentAvg_normal, mCurrentAvg_afc, mCurrentAvg_direct, mCurrentAvg_wireless, mCurrentAvg_wps);
                Log.i(TAG, "[total count] Skip");
                break;
            case R.id.btn_start:
                // Plug type 2 (USB) is refused here, since USB only acts as the finish signal in
                // the receiver.
                if (plugType == 2) {
                    Toast.makeText(this, "Please Connect Charger.", Toast.LENGTH_SHORT).show();
                    break;
                }

                // wireless power sharing needs a connected device to start
                if (mToggle_wps_btn && plugType == 0) {
                    if (wirelessPowerSharingStatus != status.CHARGING) {
                        Toast.makeText(this, getString(R.string.IDS_WIRELESS_POWER_SHARING_START_NO_CONN), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                // Stops any earlier run before a new one, so two tasks never sample at once.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                PowerManager pm;
                try {
                    pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                    // Puts the screen to sleep through the call chosen by SEP API version, below
                    // 2402 or not, and keeps the CPU on with the partial lock. If sleeping is not
                    // allowed, the mode is graded at once from the current mCurrentAvg, and the
                    // timer below still starts a run.
                    if (SEPVerManager.getSEPApiVer() < 2402) {
                        pm.goToSleep(SystemClock.uptimeMillis());
                    } else {
                        SemCompat.semGoToSleep(pm, SystemClock.uptimeMillis());
                    }
                    mWakeLock_partial.acquire();
                } catch (java.lang.SecurityException e) {
                    e.printStackTrace();
                    Log.e(TAG, "SecurityException");
                    if (plugType == 0 && wirelessPowerSharingStatus == status.CHARGING) {
                        mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_WPS, 300);
                    } else if (plugType == 1) {
                        if ("1".equals(direct_charging_status)) {
                            mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_DIRECT, 0);
                        } else if (afcStatus > 0) {
                            // if afcStatus is 0, AFC is disabled. else AFC is enabled
                            mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_AFC, 0);
                        } else {
                            mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_NORMAL, 0);
                        }
                    } else if (plugType == 4) {
                        mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_WIRELESS, 1500);
                    } else {
                        mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_NORMAL, 300);
                    }
                }
                setCaptureTimerJob();
                timer = new Timer();
                // First sample comes after 2.5 s, or 10 s on two model strings, then one per
                // second, so a full ten-sample run lasts about 11.5 s.
                int iniCheckDelay = 2500;
                // longer initial delay on these models
                if (Build.MODEL.contains("A207") || Build.MODEL.contains("M015")) {
                    iniCheckDelay = 10000;
                }
                timer.schedule(timerJob, iniCheckDelay, 1000L); // initial delay, then every 1 sec
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

    /**
     * Reports only once and only when the verdict is pass; sendData goes first so the host gets
     * the detail list before the summary string.
     */
    private void sendResult() {
        if (total_result && !this.bSentResult) {
            this.bSentResult = true;
            mTotalResult = "pass" + "&&" + type_result_normal.getText()
                    + "&&" + type_result_afc.getText() + "&&" + type_result_direct.getText()
                    + "&&" + type_result_wireless.getText() + "&&" + type_result_wps.getText()
                    + "&&" + mCurrentAvg_normal + "&&" + mCurrentAvg_afc + "&&" + mCurrentAvg_direct
                    + "&&" + mCurrentAvg_wireless + "&&" + mCurrentAvg_wps;

            sendData();
            Toast.makeText(mContext, R.string.pass, Toast.LENGTH_SHORT).show();
            setGdResult(Defines.ResultType.PASS, mCurrentAvg_normal, mCurrentAvg_afc, mCurrentAvg_direct, mCurrentAvg_wireless, mCurrentAvg_wps);
            Log.i(TAG, "ChargerTest : ||" + mTotalResult);
            DeviceInfoManager.mHistoryCharger = true;
            finish();
            sendDiagResult("ChargerTest||" + mTotalResult);
            Log.i(TAG, "[total count] pass");
        } else {
            Log.i(TAG, "sendResult() : Not finished test Or sent result already : total_result : " + total_result + "bSentResult : " + bSentResult);
        }
    }

    /**
     * Jig variant: sends the detail bundle and the result like sendResult, but no "ChargerTest||"
     * summary string.
     */
    private void sendResult4JIG() {
        if (total_result && !this.bSentResult) {
            this.bSentResult = true;
            Log.i(TAG, "sendResult4JIG() : total_result : " + total_result);

            Defines.ResultType rt = total_result ? Defines.ResultType.PASS : Defines.ResultType.FAIL;

            sendData();
            Toast.makeText(mContext, rt.toString(), Toast.LENGTH_SHORT).show();

            setGdResult(rt, mCurrentAvg_normal, mCurrentAvg_afc, mCurrentAvg_direct, mCurrentAvg_wireless, mCurrentAvg_wps);

            Log.i(TAG, "ChargerTest : ||" + mTotalResult);
            DeviceInfoManager.mHistoryCharger = true;
            finish();
        } else {
            Log.i(TAG, "sendResult4JIG() : Not finished test Or sent result already : total_result : " + total_result + "bSentResult : " + bSentResult);
        }
    }

    /**
     * Unknown codes map to "N/A"; _mTAG is used only in the log line.
     */
    private String getResultByType(int result_type, String _mTAG) {
        String retV;

        if (result_type == RESULT_PASS) {
            retV = "PASS";
        } else if (result_type == RESULT_FAIL) {
            retV = "FAIL";
        } else if (result_type == RESULT_NA) {
            retV = "NA";
        } else if (result_type == RESULT_NT) {
            retV = "NT";
        } else if (result_type == RESULT_BATT_CUT_PASS) {
            retV = "Pass_HighSOC";
        } else if (result_type == RESULT_FAIL_DISCONNECT) {
            retV = "Fail_Disconnect";
        } else {
            retV = "N/A";
        }
        Log.i(TAG, "[getResultByType] " + _mTAG + " result_type : " + result_type + "  retV: " + retV);
        return retV;
    }

    /**
     * In both-side mode the AFC result comes from the first side with the jig and from the second
     * side otherwise, and direct always from the second side. Port status goes as an int and each
     * history as list text such as "[3, 4]". The WPS history flag follows whether WPS passed.
     */
    private void sendData() {
        GDBundle chargerInfoBundle = new GDBundle("CHARGER_RESULT_INFO");
        chargerInfoBundle.putInt("SOC", this.mBatt_soc);

        if (CHECK_BOTH_SIDE) {
            if (USE_JIG) {
                chargerInfoBundle.putString("AFC_RESULT", getResultByType(total_result_afc, "AFC_RESULT"));
            } else {
                chargerInfoBundle.putString("AFC_RESULT", getResultByType(total_result_afc1, "AFC_RESULT"));
            }
            chargerInfoBundle.putString("DIRECT_RESULT", getResultByType(total_result_direct1,  "DIRECT_RESULT"));
        } else {
            chargerInfoBundle.putString("AFC_RESULT",getResultByType( total_result_afc,  "AFC_RESULT"));
            chargerInfoBundle.putString("DIRECT_RESULT", getResultByType(total_result_direct,  "DIRECT_RESULT"));
        }
        chargerInfoBundle.putInt("AFC_VALUE", this.mCurrentAvg_afc);
        chargerInfoBundle.putInt("DIRECT_VALUE", this.mCurrentAvg_direct);

        chargerInfoBundle.putString("NORMAL_RESULT", getResultByType(total_result_normal,  "NORMAL_RESULT"));
        chargerInfoBundle.putInt("NORMAL_VALUE", this.mCurrentAvg_normal);

        chargerInfoBundle.putString("WIRELESS_RESULT", getResultByType(total_result_wireless,  "WIRELESS_RESULT"));
        chargerInfoBundle.putInt("WIRELESS_VALUE", this.mCurrentAvg_wireless);

        chargerInfoBundle.putString("WPS_RESULT", getResultByType(total_result_wps,  "WPS_RESULT"));
        chargerInfoBundle.putInt("WPS_VALUE", this.mCurrentAvg_wps);

        Log.i(TAG, "[getResultByType] PORT_STATUS : " + this.mPortStatus);
        chargerInfoBundle.putInt("PORT_STATUS", this.mPortStatus);
        chargerInfoBundle.putString("PORT_CSHORT", this.mCC_CSHORT.toString());
        chargerInfoBundle.putString("PORT_SVSHT", this.mCC_SVSHT.toString());
        chargerInfoBundle.putString("PORT_SGSHT", this.mCC_SGSHT.toString());
        chargerInfoBundle.putString("PORT_AFCERR", this.mM_AFCERR.toString());
        chargerInfoBundle.putString("PORT_M_DCDTMO", this.mM_DCDTMO.toString());

        mChargerCurrentList.add(chargerInfoBundle);

        if(total_result_wps >=RESULT_PASS){
            DeviceInfoManager.mHistoryWPS = true;
        }else{
            DeviceInfoManager.mHistoryWPS = false;
        }
        GDNotiBundle cGDNotiBundle = new GDNotiBundle("CHARGER_CURRENT");
        cGDNotiBundle.putBundleList("CHARGER_RESULT_LIST", mChargerCurrentList);
        sendDiagMessage(cGDNotiBundle);
    }

    /**
     * Averages are joined with "/" in the order normal, AFC, direct, wireless, WPS, e.g.
     * "1200/-1/-1/800/-1", and sent with the history values gathered by the host listener and the
     * background thread.
     */
    private void setGdResult(Defines.ResultType rt, int normal, int afc, int direct,int wireless, int wps) {

        GdResultTxt gdTxt = new GdResultTxt("DA","CurtChk", Utils.getResultString(rt));
        gdTxt.addValue("CurtChk_Value",normal+"/"+afc+"/"+direct+"/"+wireless+"/"+wps);
        gdTxt.addValue("ChargingError",chargingError_result );
        gdTxt.addValue("Fail2Count",Fail2Count );
        gdTxt.addValue("Fail7count",Fail7count );
        gdTxt.addValue("Fail30Count",Fail30Count );
        gdTxt.addValue("AICL",mAICLCountResult );
        gdTxt.addValue("AICLCount",strAICLCount);
        gdTxt.addValue("SwellingCharging",mSwellingChargingResult );
        gdTxt.addValue("SwellingTotalCount",strSwellingTotalCount );
        gdTxt.addValue("SwellingChargingCount",strSwellingCharingCount );
        gdTxt.addValue("UpdateAFCErrorCheck",mAFCErrorResult );
        gdTxt.addValue("AFC_ERROR_CNT",strAFCERRORCNT );
        gdTxt.addValue("DCD_TMO_CNT",strDCDTMOCNT );
        gdTxt.addValue("UpdateCCShortStatus",mCCShortResult );
        gdTxt.addValue("WaterProof",mWaterResult );
        gdTxt.addValue("WetCount",wetCount );
        gdTxt.addValue("WetTime",wetTime );
        gdTxt.addValue("ChargingCount",chargingCount );
        gdTxt.addValue("ChargingTime",chargingTime );
        gdTxt.addValue("WLVTM",WLVTM );

        setResult(rt,new GdResultTxtBuilder(mContext, Utils.getResultString(rt),getDiagCode(),"",gdTxt));
   }










    @Override
    public void handleGdException(GDBundle bundle) {
        // An exception from the host gives NA with every average as 0.
        setGdResult(Defines.ResultType.NA, 0, 0, 0, 0, 0);
    }

    @Override
    protected void setGdResult(Defines.ResultType resType, GDBundle gdBundle, int countofNA) {
        // The bundle and NA count passed in are not used; the current averages are reported.
        setGdResult(resType, mCurrentAvg_normal, mCurrentAvg_afc, mCurrentAvg_direct, mCurrentAvg_wireless, mCurrentAvg_wps);
    }


    /**
     * Returns the first line trimmed, or "" when the file is missing, empty or unreadable;
     * readNode returns "-1" on a failed read instead.
     */
    private static String GetTextFromFile(String sFile) {
        BufferedReader fp = null;
        String strText = "";

        try {
            fp = new BufferedReader(new FileReader(sFile), 8096);
            strText = fp.readLine();

            if (strText == null) {
                strText = "";
            } else {
                strText = strText.trim();
            }
            Log.i(TAG, "GetTextFromFile : result - " + strText);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException nullpE) {
            nullpE.printStackTrace();
        } finally {
            try {
                if (fp != null)
                    fp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (strText == null) {
            return "";
        } else {
            return strText;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // Home, menu and app switch are all passed on as menu; the popup offers PASS only when
            // the verdict is true.
            case KeyEvent.KEYCODE_APP_SWITCH:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_HOME:
                Log.i(TAG, "onKeyDown : KEYCODE_MENU");
                Log.i(TAG, "plugType : " + plugType);
                Log.i(TAG, "ChargerTest : pass&&" + mCurrentAvg_normal + "&&" + mCurrentAvg_afc + "&&" + mCurrentAvg_wireless + "&&" + mCurrentAvg_wps);
                if (total_result) {
                    setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL_SKIP);
                } else {
                    setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
                }
                keyCode = KeyEvent.KEYCODE_MENU;
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only one loading dialog exists at a time; endLoading dismisses it and clears the field so it
     * can be shown again.
     */
    public void startLoading(Context context) {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show(context, "Connecting...", "Please Wait...", false, true);
        }

    }

    public void endLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Fails while any fault has its detect bit set without its recover bit. Example: 0x81 (AFC
     * error detected) has 0x80 set and 0x100 clear, so it returns false; 0x181 returns true.
     */
    private boolean isPASSShortResult() {
        boolean ret = true;

        if ((((mPortStatus & 0x02) != 0) && ((mPortStatus & 0x04) == 0))
                || (((mPortStatus & 0x08) != 0) && ((mPortStatus & 0x10) == 0))
                || (((mPortStatus & 0x20) != 0) && ((mPortStatus & 0x40) == 0))
                || (((mPortStatus & 0x80) != 0) && ((mPortStatus & 0x100) == 0))
                || (((mPortStatus & 0x200) != 0) && ((mPortStatus & 0x400) == 0))) {
            ret = false;
            Log.i(TAG, "isPASSShortResult retV : " + ret + " mPortStatus : " + mPortStatus);
        }

        return ret;
    }

    private boolean isOtherSide() {
        // True once the first AFC side has passed and the cable has been pulled, which sends the
        // next AFC result to the second side.
        return total_result_afc >= RESULT_PASS && isDesConnectOneSide? true : false;
    }

    private boolean isOtherSide_DC() {
        return total_result_direct >= RESULT_PASS && isDesConnectOneSide ? true : false;
    }

    /**
     * Korea IQC is lenient: only FAIL, and for some modes disconnect, blocks, so NT and NA pass,
     * but with AFC supported at least one of AFC, direct, WPS or wireless must have passed.
     * Elsewhere every supported mode must reach PASS or BATT_CUT_PASS, and normal must pass only
     * when AFC is unsupported. Example: AFC supported, normal NA, AFC and AFC second side PASS
     * gives true.
     */
    private boolean getAllresult() {
        boolean isTargetKorea = GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true");

        if (isTargetKorea && GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("IQC")) {
            boolean normal = (total_result_normal != RESULT_FAIL && total_result_normal != RESULT_FAIL_DISCONNECT);
            boolean wireless = (bIsSupportWirelessCharger && total_result_wireless == RESULT_FAIL) ? false : true;
            boolean direct = true;
            if (bIsSupportDirect) {
                if (CHECK_BOTH_SIDE) {
                    direct = (total_result_direct != RESULT_FAIL && total_result_direct1 != RESULT_FAIL);
                } else {
                    direct = (total_result_direct != RESULT_FAIL && total_result_direct != RESULT_FAIL_DISCONNECT);
                }
            }
            boolean wps = (bIsSupportWPS && total_result_wps == RESULT_FAIL) ? false : true;
            if (bIsSupportAFC) {
                if (CHECK_BOTH_SIDE) {
                    if (USE_JIG) {
                        return (total_result_afc != RESULT_FAIL && direct && (total_result_afc >= RESULT_PASS || total_result_direct1 >= RESULT_PASS || total_result_wps >= RESULT_PASS || total_result_wireless >= RESULT_PASS)) ? true : false;

                    } else {
                        boolean afc_and_afc1 = (total_result_afc != RESULT_FAIL && total_result_afc != RESULT_FAIL_DISCONNECT) && (total_result_afc1 != RESULT_FAIL && total_result_afc1 != RESULT_FAIL_DISCONNECT);
                        return (normal && wireless && afc_and_afc1 && wps && direct && (total_result_afc1 >= RESULT_PASS || total_result_direct1 >= RESULT_PASS || total_result_wps >= RESULT_PASS || total_result_wireless >= RESULT_PASS)) ? true : false;
                    }
                } else {
                    boolean afc = (total_result_afc != RESULT_FAIL && total_result_afc != RESULT_FAIL_DISCONNECT);
                    return (normal && wireless && afc && wps && direct && (total_result_afc >= RESULT_PASS || total_result_direct >= RESULT_PASS || total_result_wps >= RESULT_PASS || total_result_wireless >= RESULT_PASS)) ? true : false;
                }
            } else {
                return (normal && wireless && wps && direct) ? true : false;
            }

        } else {
            boolean wireless = (bIsSupportWirelessCharger && total_result_wireless < RESULT_PASS) ? false : true;
            boolean direct = true;
            if (bIsSupportDirect) {
                // In single-side mode init sets total_result_direct1 to PASS, so only the first
                // side decides here; the AFC check below uses total_result_afc1 the same way.
                if (total_result_direct < RESULT_PASS || total_result_direct1 < RESULT_PASS) {
                    direct = false;
                }
            }
            boolean afc = true;
            boolean normal = true;

            if (bIsSupportAFC) {
                if (total_result_afc >= RESULT_PASS && total_result_afc1 >= RESULT_PASS) {
                    afc = true;
                } else {
                    afc = false;
                }

                normal = (total_result_normal != RESULT_FAIL && total_result_normal != RESULT_FAIL_DISCONNECT);
            } else {
                if (total_result_normal >= RESULT_PASS) {
                    normal = true;
                } else {
                    normal = false;
                }
            }
            boolean wps = (bIsSupportWPS && total_result_wps < RESULT_PASS) ? false : true;

            return (normal && wireless && afc && wps && direct) ? true : false;
        }
    }

    /**
     * Writes "1" or "0" to wc_tx_en and returns 0 on success or -1 after a toast when the write
     * fails. If needReset is set, enabling first writes "0" and clears the flag.
     */
    private int setEnableWirelessPowerSharing(boolean stat) {
        int wpsEnable = -1;
        if (stat) {
            if (needReset) {
                Log.i(TAG, "need node reset!!");
                writeSysfs("/sys/class/power_supply/battery/wc_tx_en", "0");
                needReset = false;
            }
            Log.i(TAG, "Set node enable");
            wpsEnable = writeSysfs("/sys/class/power_supply/battery/wc_tx_en", "1");
            if (wpsEnable != 0) {
                Toast.makeText(this, getString(R.string.not_available), Toast.LENGTH_SHORT).show();
                return wpsEnable; // -1 : error
            }
            else
                Log.i(TAG, "Set node enable : okay");
        } else {
            Log.i(TAG, "Set node disable");
            wpsEnable = writeSysfs("/sys/class/power_supply/battery/wc_tx_en", "0");
            if (wpsEnable != 0) {
                Toast.makeText(this, getString(R.string.not_available), Toast.LENGTH_SHORT).show();
                return wpsEnable; // -1 : error
            }
        }
        return 0;
    }

    /**
     * Supported when the node reads "0" or "1"; a read failure gives "-1", which counts as not
     * supported.
     */
    public static boolean isSupportDIRECT() {
        boolean isSupport = false;
        String mtxtVal = "-1";
        try {
            mtxtVal = readNode("/sys/class/power_supply/battery/direct_charging_status");
        } catch (Exception e) {
            // keep the default value, which means not supported
        }

        isSupport = ("1".equals(mtxtVal) || "0".equals(mtxtVal)) ? true : false;


        return isSupport;
    }

    /**
     * Writes the value as UTF-8 bytes with no newline. Returns 0 on success and -1 when the file
     * is missing, not writable, the value is null or the write throws.
     */
    public static int writeSysfs(String writePath, String writeValue) {
        int result = -1;
        File file = new File(writePath);

        if (file.exists() && file.canWrite() && writeValue != null) {
            Log.i(TAG, "writeSysfs:: path = " + writePath + ", value = " + writeValue);
            FileOutputStream fos = null;
            try {

                fos = new FileOutputStream(writePath);
                fos.write(writeValue.getBytes("UTF-8"));
                fos.flush();

                Log.i(TAG, "writeSysfs: OKAY " + writeValue);

                result = 0;

            } catch (IOException e) {
                Log.i(TAG, "e = " + e.getMessage());
                result = -1;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    Log.i(TAG, "e = " + e.getMessage());
                }
            }
        } else {
            result = -1;
            Log.i(TAG, "writeSysfs:: path() : " + writePath + " exist() : " + file.exists() + " canWrite() : " + file.canWrite());
        }

        return result;
    }


    /**
     * Reads the sharing input voltage and current; a failed read gives "-1", parsed as -1, which
     * fails both WPS ranges.
     */
    private void updateVolCur() {
        Log.i(TAG, "updateVolCur");
        currVWPS = Integer.valueOf(readNode("/sys/class/power_supply/battery/wc_tx_mfc_vin_from_uno")); //wireless IC DC Vol. node
        currAmWPS = Integer.valueOf(readNode("/sys/class/power_supply/battery/wc_tx_mfc_iin_from_uno")); //wireless IC DC Curr. node
        Log.i(TAG, "updateVolCur vol : " + currVWPS + "  curr : " + currAmWPS);
    }

    /**
     * Returns the trimmed first line, "" for an empty file, or "-1" when opening or reading fails.
     */
    private static String readNode(String filepath) {
        String result = "-1";
        BufferedReader fp = null;
        Log.i(TAG, "readNodefilepath: " + filepath);
        try {
            fp = new BufferedReader(new FileReader(filepath), 8096);
            result = fp.readLine();

            if (result != null) {
                result = result.trim();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fp != null)
                    fp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (result == null) {
            return "";
        } else {
            return result;
        }
    }

    /**
     * Backup saves the stop capacity and writes "1" for the test; restore writes the saved value
     * back. Both results are only logged.
     */
    private void storeStopTH(boolean backup) {
        int wpsEnable = -1;
        if (backup) {
            mSysfsVal_TH = readNode("/sys/class/power_supply/battery/wc_tx_stop_capacity");
            wpsEnable = writeSysfs("/sys/class/power_supply/battery/wc_tx_stop_capacity", "1");
            if (wpsEnable == 0) {
                Log.i(TAG, "Backup stop Theshold value : " + mSysfsVal_TH + "  And Set Threshold val as 1 tempoloary");
            }
        } else {
            wpsEnable = writeSysfs("/sys/class/power_supply/battery/wc_tx_stop_capacity", mSysfsVal_TH);
            if (wpsEnable == 0) {
                Log.i(TAG, "Restore stop Theshold : " + mSysfsVal_TH);
            }
        }
    }

    /**
     * Timer task that dismisses and clears the loading dialog, as endLoading does.
     */
    class endLoader extends TimerTask {
        @Override
        public void run() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }
}
