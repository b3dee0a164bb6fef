/*
 * Runs a manual charger check as an activity that waits for plug events, works out which charging
 * path is active (plain AC, AFC fast charging, direct charging, wireless, or wireless power
 * sharing out of the phone) and measures its current while the screen is off. The battery
 * broadcast receiver updates plugType and the path flags, then posts mRunnable, which enables or
 * auto-clicks the start button. mOnClick then schedules the TimerTask from setCaptureTimerJob once
 * a second. When the task finishes a run it sends a FINISH_CURRENT_AM_* message to mHandler, which
 * checks the average against checkSpec, stores a per-path total_result_* code and recomputes
 * total_result through getAllresult. A pass is reported only once total_result is true, by
 * plugging USB (plugType 2) or pressing pass, while the fail and skip buttons report at any time;
 * all of this shares fields mutated from the main thread and the Timer thread.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.gdproxy.SEPVerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import com.samsung.android.compat.SemCompat;

/**
 * Registers the activity as the manual diagnostic unit with code BW0; DiagOrder sets where it sits
 * in the sequence of manual tests.
 */
@DiagnosticsUnitAnno(DiagCode = "BW0", DiagType = DiagType.MANUAL, DiagOrder = 30150, Repair = false)
public class MobileDoctor_Manual_ChargerTest extends MobileDoctorBaseActivity {
   private static String TAG = "MobileDoctor_Manual_ChargerTest";
   /**
    * Application context stored in onCreate and used for toasts, resources and preferences from
    * the receiver, the handler and the delayed runnables.
    */
   private static Context mContext;
   /**
    * Static reference to the running instance, assigned in onCreate.
    */
   public static Activity activityChager;
   /**
    * Progress dialog created by startLoading and dismissed by endLoading or endLoader; null means
    * none is showing, which is what keeps startLoading from stacking dialogs.
    */
   public ProgressDialog loadingDialog = null;
   /**
    * When true, AFC and direct charging are judged per connector side: the first side goes to
    * total_result_afc / total_result_direct and the second to the ...1 fields. It also selects the
    * three-column layout. Only the charger-jig preference turns it on.
    */
   private boolean CHECK_BOTH_SIDE = false;

   // audio
   private AudioManager mAudioManager;
   /**
    * Music volume saved in onCreate before it is forced to maximum for the end-of-run chime, and
    * written back in onDestroy.
    */
   private int mMusicCurrentVolume = 0;

   /**
    * Set once a final result has been reported, so sendResult and sendResult4JIG act at most once
    * even if USB events keep arriving.
    */
   public boolean bSentResult = false;

   /**
    * 1-based index of the current sample within a run; the task finishes a run when it reaches 10,
    * and setCaptureTimerJob resets it to 1.
    */
   public int cnt = 1;

   /**
    * Running sums of the samples in a run; after ten samples they become a trimmed mean (drop max
    * and min, divide by 8).
    */
   public int result_current = 0;
   public int result_voltage = 0;
   /**
    * Number of samples in the current run that met the spec on their own; a second such sample
    * ends the run early.
    */
   private int passCnt = 0;

   /**
    * Result of the last finished run, read by mHandler when it handles a FINISH message; -1 until
    * a run has finished.
    */
   public int mCurrentAvg = -1;
   public int mVoltageAvg = -1;
   /**
    * Per-path averages that go into the result strings, sendData and setGdResult; -1 means that
    * path was never measured.
    */
   public int mCurrentAvg_normal = -1;
   public int mCurrentAvg_afc = -1;
   public int mCurrentAvg_wireless = -1;
   public int mCurrentAvg_wps = -1;
   public int mCurrentAvg_direct = -1;

   PowerManager mPowerManager = null;

   /**
    * Plug type from the latest battery broadcast. 0 none, 1 AC, 2 USB, 4 wireless. It is read by
    * the timer task, getMeasureType, checkSpec and mOnClick to decide what is being measured.
    */
   public int plugType = 0;

   /**
    * Label (NORMAL, AFC, DC, WIRELESS or WPS) of the path most recently detected. When the cable
    * is pulled mid-run, the timer task uses it to choose which FINISH message reports the
    * disconnect.
    */
   private String mMeasuring_plugType = "NONE";

   /**
    * Battery capacity read once in init; -1 when the node cannot be parsed. Because -1 is below
    * every cut value in checkSpec, an unknown SOC never triggers the high-SOC pass by itself.
    */
   private int mBatt_soc = -1;
   /**
    * Battery level 0..100 from the latest broadcast; checkSpec requires both this and mBatt_soc to
    * be under the cut value before it applies the current window.
    */
   public int level = 0;
   public int min = 0;
   public int max = 0;
   public int minV = 0;
   public int maxV = 0;
   /**
    * Timer that drives a measurement run; replaced on every start click and cancelled by the task
    * itself when a run ends.
    */
   Timer timer;
   /**
    * Voltage and current samples of the current run, kept so that Collections.max/min can drop the
    * extremes from the ten-sample average.
    */
   public ArrayList<Integer> arrayListV = new ArrayList<Integer>();
   public ArrayList<Integer> arrayList = new ArrayList<Integer>();
   /**
    * Main-thread handler used only to post and cancel mRunnable. removeMessages(0) on it drops a
    * pending mRunnable, because posted runnables travel as messages with code 0.
    */
   private Handler mTimerHandler = new Handler();
   /**
    * Grows by one bundle on each sendData call, and the whole list is sent each time.
    */
   private List<GDBundle> mChargerCurrentList = new ArrayList<GDBundle>();
   /**
    * Result codes stored in total_result_*. Many checks use ">= RESULT_PASS", which accepts both
    * PASS (1) and RESULT_BATT_CUT_PASS (2). NA (-1), NT (-2, supported but not yet tested) and
    * FAIL_DISCONNECT (-3) all fall below it.
    */
   private static final int RESULT_FAIL = 0;
   private static final int RESULT_PASS = 1;
   private static final int RESULT_NA = -1;
   private static final int RESULT_NT = -2;
   /**
    * Message code handled by mHandler to show the AFC path as connected; it is kept apart from the
    * finish codes 1..5.
    */
   private static final int PASS_AFC = 6;
   private static final int RESULT_FAIL_DISCONNECT = -3;

   /**
    * Message codes the timer task sends to mHandler when a run ends; each names the path whose
    * result is recorded.
    */
   private static final int FINISH_CURRENT_AM_NORMAL = 1;
   private static final int FINISH_CURRENT_AM_AFC = 2;
   private static final int FINISH_CURRENT_AM_WIRELESS = 3;
   private static final int FINISH_CURRENT_AM_WPS = 4;
   private static final int FINISH_CURRENT_AM_DIRECT = 5;
   /**
    * Returned by checkSpec when the battery is at or above the cut SOC, where the current window
    * is not applied; it counts as a pass and is shown as "ok".
    */
   private static final int RESULT_BATT_CUT_PASS = 2;

   /**
    * Result string sent to the diag framework: the status, then the five path labels, then the
    * five average values, joined by "&&".
    */
   private static String mTotalResult;

   boolean isMenu = false;

   static TextView tv_Guide1;
   static TextView curr_total_result;
   static TextView currAm_normal_avg;
   static TextView currAm_afc_avg;
   static TextView currAm_direct_avg;
   static TextView currAm_wireless_avg;
   static TextView currAm_wps_avg;
   static TextView type_result_normal;
   static TextView type_result_afc;
   static TextView type_result_direct;
   static TextView type_result_wireless;
   static TextView type_result_wps;
   static TextView currAm_afc_avg1;
   static TextView currAm_direct_avg1;
   static Button btn_start;
   /**
    * Per-path result codes. All start as NA, init moves the supported paths to NT, and mHandler
    * sets PASS, FAIL, high-SOC pass or disconnect. The ...1 fields hold the second-side result and
    * are preset to PASS when sides are not checked separately, so they never block getAllresult.
    */
   int total_result_normal = RESULT_NA;
   int total_result_afc = RESULT_NA;
   int total_result_afc1 = RESULT_NA;
   int total_result_wireless = RESULT_NA;
   int total_result_wps = RESULT_NA;
   int total_result_direct = RESULT_NA;
   int total_result_direct1 = RESULT_NA;
   /**
    * Outcome of the last getAllresult call. It gates sendResult and sendResult4JIG, and decides
    * whether the menu popup offers a pass button.
    */
   boolean total_result = false;

   /**
    * True when init switched the always-on display setting off, so that onDestroy switches it back
    * on.
    */
   private boolean AODMODE = false;

   /**
    * Support flags filled in by init from sysfs nodes, a platform feature flag and model names.
    * Unsupported paths stay NA and are ignored by getAllresult.
    */
   boolean bIsSupportAFC = false;
   boolean bIsSupportWirelessCharger = false;
   boolean mIsRegistered = false;
   boolean bIsSupportWPS = false;
   /**
    * True while no cable is plugged on a device that supports power sharing. onToggleClicked only
    * lets the sharing toggle act in this state.
    */
   boolean bIsDisconnected = false;
   boolean bIsSupportDirect = false;
   /**
    * True while an AC charger accepted by isNeedCheckNode is plugged; it stops repeated AC
    * broadcasts from restarting the normal-charger flow.
    */
   boolean bisPlugedAC = false;
   /**
    * Set when the charger is unplugged after AFC or direct charging has already passed. From then
    * on, isOtherSide and isOtherSide_DC route the next result into the second-side fields.
    */
   boolean isDesConnectOneSide = false;
   boolean isChecked2side = false;

   /**
    * When set, the next mRunnable clicks the start button on its own instead of only enabling it.
    * Disconnects and sharing events set it.
    */
   boolean isNeededAutoMeasuring = false;
   /**
    * Content of the direct charging status node, read 3.5 s after an AC plug. "1" makes DC the
    * measured path, ahead of AFC and normal.
    */
   String direct_charging_status;
   /**
    * Reused scratch value: holds either the wireless transmit enable node or the high-voltage
    * charger status node, depending on which code read it last.
    */
   String sysfsVal;

   /**
    * Charger-jig mode from preferences. The test then asks an external jig to switch chargers over
    * USB messages, for at most three attempts.
    */
   private boolean USE_JIG = false;
   private int numOfTry = 0;
   /**
    * Cleared after each jig command and set again after the jig's expected busy time, so USB
    * events in between do not send another command.
    */
   private boolean isReadyToSendCMD = false;

   /**
    * Parsed high-voltage charger status. A value above 0 means AFC is active, and -1 means the
    * node could not be read.
    */
   private int afcStatus;

   static RadioGroup rd_wps_mode;
   static RadioButton rd_btn_wps_mode_phone;
   static RadioButton rd_btn_wps_mode_gear;
   static ToggleButton tg_wps_en;

   /**
    * Wireless power sharing states. This class assigns DISABLED, ENABLED and CHARGING from the
    * transmit events.
    */
   public enum status {
      DISABLED, ENABLING, ENABLED, CONNECTED, CHARGING
   }

   status wirelessPowerSharingStatus = status.DISABLED;
   /**
    * Mirrors the sharing toggle. While it is true, a disconnect does not reset the charger image,
    * and the timer task measures sharing output instead of aborting.
    */
   boolean mToggle_wps_btn = false;
   boolean needReset = false;
   /**
    * Saved value of the wireless transmit stop-capacity node, restored in onDestroy; "30" is used
    * when no backup was read.
    */
   String mSysfsVal_TH = "30";

   /**
    * Sharing receiver type picked with the radio buttons: 1 phone, 2 gear, -1 none. It selects the
    * WPS_1 or WPS_2 window in checkSpec.
    */
   int wps_mode = -1;

   /**
    * mWakeLock_On wakes and holds the screen at the end of a run. It is not reference counted, so
    * one release frees it. mWakeLock_partial keeps the CPU sampling while mOnClick has put the
    * screen to sleep.
    */
   PowerManager.WakeLock mWakeLock_On;
   PowerManager.WakeLock mWakeLock_partial;
   public static Animation anim;

   /**
    * Player for the chime at the end of a run; the previous instance is released before each new
    * one and in onDestroy.
    */
   private MediaPlayer mMediaPlayer;

   /**
    * Runnable rebuilt in onResume. The receiver and the AFC/direct checks post it a few seconds
    * after a path is detected.
    */
   private Runnable mRunnable;

   /**
    * Platform battery broadcast used on API levels above 29 in place of ACTION_BATTERY_CHANGED.
    * Its plug type extra is EXTRA_SEC_PLUG_TYPE_SUMMARY, and it carries no level.
    */
   public static final String ACTION_SEC_BATTERY_EVENT = "com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT";
   public static final String ACTION_WIRELESS_POWER_SHARING_TX_EVENT =
      "com.samsung.server.BatteryService.action.WIRELESS_POWER_SHARING_TX_EVENT";
   public static final String EXTRA_SEC_PLUG_TYPE_SUMMARY = "sec_plug_type";
   public static final String EXTRA_TX_EVENT = "tx_event";

   public static final String AOD_MODE_ON = "aod_mode";
   /**
    * Bits of the tx_event extra. Both can be set in one event, and an event value of 0 means
    * sharing went off.
    */
   public static final int BATTERY_TX_EVENT_WIRELESS_POWER_SHARING_TX_ENABLED = 0x0001;
   public static final int BATTERY_TX_EVENT_WIRELESS_POWER_SHARING_RX_CONNECTED = 0x0002;

   private static ImageView imgCurrAcce;

   /**
    * Warning dialogs built on first use by AlertDetectDialog and reused afterwards, so repeated
    * detections never stack copies.
    */
   private AlertDialog mAlertDialog_Short;
   private AlertDialog mAlertDialog_Charger;
   /**
    * Task built by setCaptureTimerJob and scheduled by mOnClick. A new one is made for each run,
    * because a cancelled Timer cannot run a task again.
    */
   private TimerTask timerJob;

   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // When the base class reports that it handled creation, none of the setup below runs.
      if (handleOnCreate())
         return;

      // In jig mode, both sides of AFC and direct are checked, and the first jig command may go
      // out on the first USB event.
      String JIG = GdPreferences.get(getApplicationContext(), "ENABLE_USING_CHARGER_JIG", "OFF");
      if (JIG.contentEquals("ON")) {
         Log.i(TAG, "ENABLE_USING_CHARGER_JIG : ON, Set USE_JIG true");
         USE_JIG = true;
         CHECK_BOTH_SIDE = true;
         isReadyToSendCMD = true;
      }
      // Picks the layout before any findViewById. The both-sides layout holds the extra ...1 value
      // views that init looks up.
      if (CHECK_BOTH_SIDE)
         setContentView(R.layout.accessory_charger_repair_3);
      else
         setContentView(R.layout.accessory_charger_repair);
      Log.i(TAG, "onCreate()");

      btn_start = (Button)findViewById(R.id.btn_start);
      // Hidden until a charger path is detected; the receiver makes it visible and posts mRunnable
      // to enable or press it.
      btn_start.setVisibility(View.GONE);
      imgCurrAcce = (ImageView)findViewById(R.id.imCharger);
      rd_wps_mode = (RadioGroup)findViewById(R.id.wps_mode);
      rd_btn_wps_mode_phone = (RadioButton)findViewById(R.id.wps_mode_phone);
      rd_btn_wps_mode_gear = (RadioButton)findViewById(R.id.wps_mode_gear);
      tg_wps_en = (ToggleButton)findViewById(R.id.tg_wps_en);

      rd_wps_mode.setVisibility(View.GONE);

      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      int width = dm.widthPixels;
      int height = dm.heightPixels;
      getWindow().addFlags(0x680080);

      // Screens 480 px wide or narrower get 10sp labels so the result columns fit.
      if (width <= 480) {
         txt_nor = (TextView)findViewById(R.id.type_nor);
         txt_afc = (TextView)findViewById(R.id.type_afc);
         txt_wire = (TextView)findViewById(R.id.type_direct);
         txt_direct = (TextView)findViewById(R.id.type_wire);

         txt_nor.setTextSize(10);
         txt_afc.setTextSize(10);
         txt_wire.setTextSize(10);
         txt_direct.setTextSize(10);
         tg_wps_en.setTextSize(10);
      }

      // Records the sharing receiver type. Both getMeasureType and the WPS finish branch read
      // wps_mode to choose between the phone and gear windows.
      rd_wps_mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
         @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
               case R.id.wps_mode_phone:
                  wps_mode = 1;
                  break;
               case R.id.wps_mode_gear:
                  wps_mode = 2;
                  break;
            }
         }
      });

      activityChager = this;

      // The transmit event is always watched. Plug changes come from the platform battery event
      // above API 29, and from ACTION_BATTERY_CHANGED otherwise.
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(ACTION_WIRELESS_POWER_SHARING_TX_EVENT);
      if (Build.VERSION.SDK_INT > 29)
         intentFilter.addAction(ACTION_SEC_BATTERY_EVENT);
      else
         intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

      // The flag pairs this registration with the single unregister in onDestroy. The receiver
      // runs on the main thread, so it cannot fire before onCreate, and init below, have returned.
      if (!mIsRegistered) {
         mIsRegistered = true;
         // The overload that takes a flags argument only exists from API 26.
         if (Build.VERSION.SDK_INT >= 26)
            registerReceiver(mBroadcastReceiverCurrent, intentFilter, 2);
         else
            registerReceiver(mBroadcastReceiverCurrent, intentFilter);
      }

      mContext = getApplicationContext();
      mPowerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
      mWakeLock_On = mPowerManager.newWakeLock(
         PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "wakeLock");
      // Not reference counted, so each run may call acquire again, and one release in onResume
      // drops it.
      mWakeLock_On.setReferenceCounted(false);
      mWakeLock_partial = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLock");
      anim = AnimationUtils.loadAnimation(this, R.anim.blink_anim);

      mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
      // Saves the user's music volume, then raises it to maximum so the chime at the end of a run
      // is audible. onDestroy puts the saved value back.
      mMusicCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

      // Excluded tests and models report NA straight away and skip init. The string holds six "na"
      // fields and the five -1 values that the averages still have here, for example
      // "na&&na&&na&&na&&na&&na&&-1&&-1&&-1&&-1&&-1".
      if (isExceptedTest(getDiagCode()) || isExceptedModel()) {
         bSentResult = true;
         total_result = true;
         mTotalResult = "na&&na&&na&&na&&na&&na&&" + mCurrentAvg_normal + "&&" + mCurrentAvg_afc + "&&" + mCurrentAvg_direct
            + "&&" + mCurrentAvg_wireless + "&&" + mCurrentAvg_wps;
         Log.i(TAG, "Accessory Charger test NA");
         finish();
         sendDiagResult("ChargerTest||" + mTotalResult);
         Toast.makeText(mContext, R.string.na, Toast.LENGTH_SHORT).show();
         setGdResult(Defines.ResultType.NA, mCurrentAvg_normal, mCurrentAvg_afc, mCurrentAvg_direct, mCurrentAvg_wireless,
            mCurrentAvg_wps);
         Log.i(TAG, "[total count] Na");
      } else {
         init();
      }
   }

   @Override protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
      return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
   }

   /**
    * Reads the sticky ACTION_BATTERY_CHANGED intent; passing a null receiver returns it without
    * registering. It returns the level extra, or -1 when the extra is absent. The receiver calls
    * it for the platform battery event, which carries no level.
    */
   private int getBatteryLevel() {
      Intent batteryIntent = null;
      if (Build.VERSION.SDK_INT >= 26)
         batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), 2);
      else
         batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

      return level;
   }

   /**
    * True for model names containing the one listed substring; such devices get an NA result in
    * onCreate.
    */
   private boolean isExceptedModel() {
      boolean retV = false;
      if (Build.MODEL.contains("A013")) {
         retV = true;
         Log.i(TAG, "isExceptedModel TRUE");
      }
      return retV;
   }

   /**
    * Handler for the sharing toggle. It only acts when bIsDisconnected shows no cable, since a
    * cable in place makes the receiver turn sharing off again. Otherwise it warns and unchecks.
    * Each accepted click flips mToggle_wps_btn and writes the transmit enable node.
    */
   public void onToggleClicked(View view) {
      Log.i(TAG, "onToggleClicked , plugType : " + plugType);

      if (!bIsDisconnected) {
         Toast.makeText(mContext, getString(R.string.IDS_DIAGNOSTICS_COMPLETE_DISCONNECT_USB), Toast.LENGTH_SHORT).show();
         tg_wps_en.setChecked(false);

      } else {
         if (mToggle_wps_btn) {
            Log.i(TAG, "try Disable WirelessPowerSharing");
            imgCurrAcce.setImageResource(R.drawable.char_normal);
            rd_wps_mode.setVisibility(View.GONE);
            btn_start.setVisibility(View.GONE);
            // Drops any pending auto-start, so a measurement cannot begin after sharing is
            // switched off.
            mTimerHandler.removeMessages(0);
            setEnableWirelessPowerSharing(false);
            tg_wps_en.setChecked(false);
            mToggle_wps_btn = false;
         } else {
            Log.i(TAG, "try enable WirelessPowerSharing");
            imgCurrAcce.setImageResource(R.drawable.wireless_charge_en);
            rd_wps_mode.setVisibility(View.VISIBLE);
            // Defaults the receiver type to phone (wps_mode 1) whenever sharing is switched on.
            rd_btn_wps_mode_phone.setChecked(true);
            setEnableWirelessPowerSharing(true);
            tg_wps_en.setChecked(true);
            mToggle_wps_btn = true;
         }
      }
   }

   @Override protected void onResume() {
      super.onResume();
      if (handleOnResume())
         return;

      Log.i(TAG, "onResume()");
      // Coming back to the foreground means the screen is on again, so the locks taken for a run
      // are released here.
      if (mWakeLock_partial.isHeld())
         mWakeLock_partial.release();
      if (mWakeLock_On.isHeld())
         mWakeLock_On.release();

      // Rebuilt on each resume. It auto-clicks start once after a disconnect or sharing event
      // armed isNeededAutoMeasuring, and otherwise only re-enables the button for a manual start.
      mRunnable = new Runnable() {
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

   @Override public void onDestroy() {
      Log.i(TAG, "onDestroy()");

      // Clearing the flag first pairs this unregister with the one registration in onCreate.
      if (mIsRegistered) {
         mIsRegistered = false;
         unregisterReceiver(mBroadcastReceiverCurrent);
      }
      // Puts the always-on display back only if init turned it off.
      if (AODMODE) {
         Settings.System.putInt(getContentResolver(), AOD_MODE_ON, 1);
         Log.i(TAG, "AOD Mode Enabled!! : " + Settings.System.getInt(getContentResolver(), AOD_MODE_ON, 0));
         AODMODE = false;
      }

      if (mAudioManager != null) {
         mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMusicCurrentVolume, 0);
      }
      // Cancels a pending mRunnable and any running Timer, so nothing touches views or sysfs after
      // the activity is gone.
      if (mTimerHandler != null) {
         mTimerHandler.removeCallbacks(mRunnable);
      }
      if (timer != null) {
         timer.cancel();
         timer = null;
      }
      if (mWakeLock_On != null) {
         while (mWakeLock_On.isHeld())
            mWakeLock_On.release();
      }
      if (mMediaPlayer != null) {
         mMediaPlayer.release();
         mMediaPlayer = null;
      }

      // Writes mSysfsVal_TH back to the transmit stop-capacity node. writeSysfs leaves the node
      // alone when it is absent or not writable.
      storeStopTH(false);

      // In jig mode, leaving while USB is not the current plug sends the jig a command with only
      // USB 0.
      if (USE_JIG && plugType != 2) {
         GDNotiBundle gdbundle = new GDNotiBundle("START_CHARGER_JIG_TEST");
         gdbundle.putInt("USB", 0);
         sendDiagMessage(gdbundle);
      }

      super.onDestroy();
   }

   /**
    * Timer task form of endLoading: it dismisses the progress dialog and clears the reference.
    */
   class endLoader extends TimerTask {
      @Override public void run() {
         if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
         }
      }
   }

   /**
    * Decides whether an AC plug event should start the normal-charger flow. It does so when AC was
    * not already marked plugged, or when the high-voltage status is 0 or the direct status is "0".
    * It declines while fast charging is already active or the status string is empty. Example: AC
    * marked plugged, sysfsVal "1", direct "1" gives false, so repeated broadcasts during AFC do
    * not reset the UI. The receiver reads sysfsVal from the high-voltage status node just before
    * this call.
    */
   private boolean isNeedCheckNode() {
      boolean isCheck = true;
      if (!bisPlugedAC) {
         Log.i(TAG, "unPlugged AC ");
         isCheck = true;
      } else if (!"".equals(sysfsVal)) {    // bisPlugedAC : true
         if (Integer.parseInt(sysfsVal) == 0 || "0".equals(direct_charging_status)) {
            isCheck = true;
         } else {
            isCheck = false;
         }
      } else {
         Log.i(TAG, "No hv_charger_status node!!");
         isCheck = false;
      }
      return isCheck;
   }

   public void init() {
      // Tablets get their own USB connector image; all paths start from the "connect USB" picture.
      if (DeviceInfoManager.mTablet) {
         Log.i(TAG, "mTablet - " + DeviceInfoManager.mTablet);
         imgCurrAcce.setImageResource(R.drawable.char_usb_t);
      } else {
         imgCurrAcce.setImageResource(R.drawable.char_usb);
      }

      type_result_normal = (TextView)findViewById(R.id.result_nor);
      type_result_afc = (TextView)findViewById(R.id.result_afc);
      type_result_direct = (TextView)findViewById(R.id.result_direct);
      type_result_wireless = (TextView)findViewById(R.id.result_wire);
      type_result_wps = (TextView)findViewById(R.id.result_wps);

      currAm_normal_avg = (TextView)findViewById(R.id.curr_normal_avg);
      currAm_normal_avg.setText(getString(R.string.ready_test));
      currAm_afc_avg = (TextView)findViewById(R.id.curr_afc_avg);
      type_result_afc.setText(getString(R.string.notavailable));
      currAm_afc_avg.setText(getString(R.string.notavailable));
      currAm_direct_avg = (TextView)findViewById(R.id.curr_direct_avg);
      type_result_direct.setText(getString(R.string.notavailable));
      currAm_direct_avg.setText(getString(R.string.notavailable));

      // In single-side mode, the second-side results are preset to PASS so the AND checks in
      // getAllresult reduce to the first side.
      if (CHECK_BOTH_SIDE) {
         currAm_afc_avg1 = (TextView)findViewById(R.id.curr_afc_avg1);
         currAm_afc_avg1.setText(getString(R.string.notavailable));
         currAm_direct_avg1 = (TextView)findViewById(R.id.curr_direct_avg1);
         currAm_direct_avg1.setText(getString(R.string.notavailable));
      } else {
         total_result_afc1 = RESULT_PASS;
         total_result_direct1 = RESULT_PASS;
      }
      currAm_wireless_avg = (TextView)findViewById(R.id.curr_wireless_avg);
      type_result_wireless.setText(getString(R.string.eng_notavailable));
      currAm_wireless_avg.setText(getString(R.string.eng_notavailable));

      currAm_wps_avg = (TextView)findViewById(R.id.curr_wps_avg);
      type_result_wps.setText(getString(R.string.eng_notavailable));
      currAm_wps_avg.setText(getString(R.string.eng_notavailable));

      curr_total_result = (TextView)findViewById(R.id.curr_total_result);
      curr_total_result.setText(getString(R.string.ready_test));

      // The guide text stays visible only when the preferences mark a Korea IQC process, which is
      // also the condition that selects the lenient policy in getAllresult.
      if ((GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true"))
         && (GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("IQC"))) {
      } else {
         tv_Guide1 = (TextView)findViewById(R.id.tv_Guide1);
         tv_Guide1.setVisibility(View.INVISIBLE);
      }

      // The first call records baseline hardware-parameter counters. Later calls from mHandler
      // compare against it, so only counters that rise during the test are flagged.
      doHWparamOperation();

      try {
         // readNode returns "-1" for a node it cannot open, which parses to -1. An empty node
         // gives "", whose NumberFormatException also lands on -1.
         mBatt_soc = Integer.parseInt(readNode("/sys/class/power_supply/battery/capacity"));
      } catch (Exception ex) {
         mBatt_soc = -1;
      }
      Log.i(TAG, "mBatt_soc : " + mBatt_soc);

      // AFC counts as supported when either AFC disable node exists or the model name matches one
      // of the listed substrings; one listed model name is always excluded.
      File afc_disable_file = new File("/sys/class/sec/switch/afc_disable");
      File afc_disable_file_A5 = new File("/sys/class/sec/afc/afc_disable");


      int aod_check = Settings.System.getInt(getContentResolver(), AOD_MODE_ON, 0);
      Log.i(TAG, "aod_check : " + aod_check);
      // The always-on display is switched off for the test, and the flag remembers that it was on.
      if (Settings.System.getInt(getContentResolver(), AOD_MODE_ON, 0) == 1) {
         AODMODE = true;
         Log.i(TAG, "AODMODE_1 : " + AODMODE);
         Settings.System.putInt(getContentResolver(), AOD_MODE_ON, 0);
         Log.i(TAG, "AOD Mode Disabled! : " + Settings.System.getInt(getContentResolver(), AOD_MODE_ON, 0));
      }

      if ((afc_disable_file.exists() || afc_disable_file_A5.exists() || Build.MODEL.contains("A91")
         || Build.MODEL.contains("A71") || Build.MODEL.contains("A51") || Build.MODEL.contains("A52")
         || Build.MODEL.contains("A72") || Build.MODEL.contains("G891A") || Build.MODEL.contains("G892A"))
         && !Build.MODEL.contains("A102U")) {
         Log.i(TAG, "file exist - Support AFC");
         bIsSupportAFC = true;
      }

      if (bIsSupportAFC == false)
         Log.i(TAG, "file exist - Not_Support AFC");

      // Wireless charging counts as supported on a phone whose wireless present node reads "1", or
      // on any model matching the listed names. The node check is skipped for tablets.
      String wireless_present_nodeVal = "0";
      try {
         wireless_present_nodeVal = readNode("/sys/class/power_supply/wireless/present");
      } catch (Exception ex) {
      }
      Log.i(TAG, " mTablet : " + DeviceInfoManager.mTablet + " WirelessCharg_nodeVal : " + wireless_present_nodeVal);

      if ((DeviceInfoManager.mTablet == false && "1".equals(wireless_present_nodeVal)) || Build.MODEL.contains("G92")
         || Build.MODEL.contains("G93") || Build.MODEL.contains("N92") || Build.MODEL.contains("W20")
         || Build.MODEL.contains("G89") || Build.MODEL.contains("G95") || Build.MODEL.contains("N93") 
         || Build.MODEL.contains("N95") || Build.MODEL.contains("G96") || Build.MODEL.contains("N96") 
         || Build.MODEL.contains("G97")
         || Build.MODEL.contains("F90") || Build.MODEL.contains("SC-01K") || Build.MODEL.contains("SCV37")
         || Build.MODEL.contains("SC-02K") || Build.MODEL.contains("SCV38") || Build.MODEL.contains("SC-03K")
         || Build.MODEL.contains("SCV39") || Build.MODEL.contains("SC-01L") || Build.MODEL.contains("SCV40")
         || Build.MODEL.contains("SCV41") || Build.MODEL.contains("SCV42") || Build.MODEL.contains("SC-04L")
         || Build.MODEL.contains("SC-03L") || Build.MODEL.contains("SCV44")) { // support wireless charger
         Log.i(TAG, " Support wirelessCharger");
         bIsSupportWirelessCharger = true;
      }
	
      // The feature class may not exist on a device; a NoClassDefFoundError is caught, and power
      // sharing then stays unsupported.
      try {
         bIsSupportWPS = SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_BATTERY_SUPPORT_WIRELESS_TX");
      } catch (NoClassDefFoundError e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Direct charging counts as supported when its status node reads "0" or "1". It is still
      // dropped from the test at or above the cut SOC (80, or 50 on two listed models), because
      // checkSpec would only return a high-SOC pass there. Example: SOC 85 with cut 80 leaves
      // direct at NA. A SOC of -1 never drops it.
      if (isSupportDIRECT()) {
         Log.i(TAG, " Support Direct Charger");
         bIsSupportDirect = true;
         int cutVal = 80;
         if (Build.MODEL.contains("A70") || Build.MODEL.contains("A80")) {
            cutVal = 50;
         }
         Log.i(TAG, "mBatt_soc : " + mBatt_soc + " cutVal : " + cutVal);
         if (mBatt_soc >= cutVal) {
            Log.i(TAG, "Support But cannot test for Direct Charging because of HIGH batt_level");
            Toast.makeText(mContext, "Direct charging of this device is not available(by batt level " + cutVal + "%",
               Toast.LENGTH_LONG).show();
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

         // Backs up the stop-capacity threshold and sets it to 1, then switches sharing off if it
         // is already on, so the test always starts with sharing off.
         try {
            sysfsVal = readNode("/sys/class/power_supply/battery/wc_tx_en");
            storeStopTH(true);
         } catch (Exception e) {
            sysfsVal = "-1";
            mSysfsVal_TH = "30";
         }

         if ("1".equals(sysfsVal)) {
            setEnableWirelessPowerSharing(false);
         }
         total_result_wps = RESULT_NT;

      } else {
         // Devices without power sharing get a toggle that cannot be pressed.
         tg_wps_en.setClickable(false);
      }

      if (bIsSupportWirelessCharger) {
         type_result_wireless.setText(getString(R.string.ready_test));
         currAm_wireless_avg.setText(getString(R.string.ready_test));
         currAm_wireless_avg.setBackgroundColor(Color.rgb(255, 191, 0));

         total_result_wireless = RESULT_NT;
      }

      // Supported AFC and direct paths become NT, which getAllresult treats as not yet passed. In
      // both-sides mode the second side also starts at NT.
      if (bIsSupportAFC) {
         type_result_afc.setText(getString(R.string.ready_test));
         currAm_afc_avg.setText(getString(R.string.ready_test));
         currAm_afc_avg.setBackgroundColor(Color.rgb(255, 191, 0));
         total_result_afc = RESULT_NT;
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

   private BroadcastReceiver mBroadcastReceiverCurrent = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         Log.i(TAG, "mBroadcastReceiver - action : " + action);

         // The platform battery event carries no level, so the level is taken from the sticky
         // ACTION_BATTERY_CHANGED intent.
         if (action.equals(ACTION_SEC_BATTERY_EVENT)) {
            plugType = intent.getIntExtra(EXTRA_SEC_PLUG_TYPE_SUMMARY, 0);    // AC 1 USB 2 WIRELESS 4
            level = getBatteryLevel();    // 0~100
         } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);    // AC 1 USB 2 WIRELESS 4
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
         }

         if (action.equals(Intent.ACTION_BATTERY_CHANGED) || action.equals(ACTION_SEC_BATTERY_EVENT)) {
            // With power sharing supported, every plug change first settles sharing. No cable
            // means the toggle may be used. A cable means sharing is turned off, and its UI goes
            // back to pass or ready, because the measurement needs plugType 0.
            if (bIsSupportWPS) {    /* check Disconnect Y-Charger */
               if (plugType == 0) {    /* Disconnected!! */
                  bIsDisconnected = true;
                  if (needReset) {
                     setEnableWirelessPowerSharing(false);
                  }
               } else {
                  Log.i(TAG, "disable Wireless Power Sharing");
                  bIsDisconnected = false;
                  rd_wps_mode.setVisibility(View.GONE);

                  // While an AC measurement is running, the start button is kept, and so is its
                  // pending auto-start.
                  if (!bisPlugedAC) {
                     btn_start.setVisibility(View.GONE);
                     mTimerHandler.removeMessages(0);
                  }
                  if (total_result_wps >= RESULT_PASS) {
                     type_result_wps.setText(mContext.getResources().getString(R.string.pass));
                     type_result_wps.setBackgroundColor(Color.rgb(39, 158, 255));
                  } else {
                     type_result_wps.setText(getString(R.string.ready_test));
                     type_result_wps.setBackgroundColor(Color.rgb(199, 199, 199));
                  }

                  tg_wps_en.setChecked(false);
                  mToggle_wps_btn = false;
                  try {
                     sysfsVal = readNode("/sys/class/power_supply/battery/wc_tx_en");
                  } catch (Exception ex) {
                     ex.printStackTrace();
                  }
                  if ("1".equals(sysfsVal)) {
                     setEnableWirelessPowerSharing(false);
                  }
               }
            }

            // Unplugging clears bisPlugedAC so the next AC plug counts as new. If AFC or direct
            // already passed, it also marks the first side as done, so the next AFC or DC result
            // fills the second-side fields.
            if (plugType == 0) {    /* Unplugged AC FOR DIRECT CHARGING */
               bisPlugedAC = false;
               Log.i(TAG, "bisPlugedAC : " + bisPlugedAC);
               if (total_result_afc >= RESULT_PASS || total_result_direct >= RESULT_PASS) { /* 2side check */
                  isDesConnectOneSide = true;
               }
            }
            Log.i(TAG, "plugType : " + plugType + " level : " + level);
	        
            // Fresh high-voltage status for isNeedCheckNode below. readNode reports an unreadable
            // node as "-1" rather than throwing, so the "0" fallback only covers other exceptions.
            try {
               sysfsVal = readNode("/sys/class/power_supply/battery/hv_charger_status");
            } catch (Exception ex) {
               sysfsVal = "0";    // normal
            }

            // USB is not a measured path; it ends the test. Plugging USB after total_result turned
            // true sends the pass result. Before that, sendResult only logs.
            if (plugType == 2) {    // usb
               imgCurrAcce.setImageResource(R.drawable.char_usb);
               btn_start.setVisibility(View.GONE);
               mTimerHandler.removeMessages(0);
               Log.i(TAG, "connectStatus char_usb");
               endLoading();
               Log.i(TAG, "Reconnecting popup");

               if (USE_JIG) {
                  if (isReadyToSendCMD) {
                     Log.i(TAG, "USE JIG total_result : " + total_result + " numOfTry : " + numOfTry);
                     // Jig retries: waitForPolling = 17000 + numOfTry*5000 ms, i.e. 17000, 22000,
                     // 27000 for tries 0..2. Each path still NT or FAIL adds one wait to
                     // blockOffTime. Example: try 1 with direct and AFC both pending blocks new
                     // commands for 44000 ms. After three tries, or once everything passed,
                     // sendResult4JIG is tried instead.
                     if (total_result == false && numOfTry < 3) {
                        int waitForPolling = 17 * 1000 + numOfTry * 5 * 1000;
                        int blockOffTime = 0;
                        GDNotiBundle gdbundle = new GDNotiBundle("START_CHARGER_JIG_TEST");
                        if (total_result_direct == RESULT_NT || total_result_direct == RESULT_FAIL) {
                           blockOffTime += waitForPolling;
                           gdbundle.putInt("DIRECT", waitForPolling);
                        }
                        if (total_result_afc == RESULT_NT || total_result_afc == RESULT_FAIL) {
                           blockOffTime += waitForPolling;
                           gdbundle.putInt("AFC", waitForPolling);
                        }
                        gdbundle.putInt("USB", 0);

                        sendDiagMessage(gdbundle);

                        numOfTry++;
                        isReadyToSendCMD = false;
                        final int finalWatingTime = blockOffTime;
                        new Handler().postDelayed(new Runnable() {
                           public void run() {
                              Log.i(TAG, "isReadyToSendCMD set as true after :" + finalWatingTime);

                              isReadyToSendCMD = true;
                           }
                        }, blockOffTime);
                     } else {
                        sendResult4JIG();
                     }
                  } else {
                     Log.i(TAG, "USE JIG Nothing to do. No finish margin timer ");
                  }
               } else {
                  sendResult();
               }

            } else if (plugType == 4) {    // wireless
               btn_start.setVisibility(View.VISIBLE);
               imgCurrAcce.setImageResource(R.drawable.char_wireless);
               type_result_wireless.setText(mContext.getResources().getString(R.string.pass));
               type_result_wireless.setBackgroundColor(Color.rgb(39, 158, 255));
               Log.i(TAG, "connectStatus char_wireless");

               btn_start.setText(mContext.getResources().getString(R.string.auto_camera_loading));
               btn_start.setEnabled(false);

               mTimerHandler.removeMessages(0);
               mTimerHandler.postDelayed(mRunnable, 5000);

               mMeasuring_plugType = "WIRELESS";

            } else if (plugType == 0) {    // disconnect
               if (!mToggle_wps_btn) {
                  imgCurrAcce.setImageResource(R.drawable.char_normal);
                  btn_start.setVisibility(View.GONE);
                  isNeededAutoMeasuring = true;
                  mTimerHandler.removeMessages(0);
               }
               Log.i(TAG, "connectStatus disconnect");
            } else if (plugType == 1) {    // ac
               if (isNeedCheckNode()) {
                  bisPlugedAC = true;
                  btn_start.setVisibility(View.VISIBLE);
                  imgCurrAcce.setImageResource(R.drawable.char_normal);
                  type_result_normal.setText(mContext.getResources().getString(R.string.pass));
                  type_result_normal.setBackgroundColor(Color.rgb(39, 158, 255));
                  Log.i(TAG, "connectStatus char_normal");
                  btn_start.setText(mContext.getResources().getString(R.string.auto_camera_loading));
                  btn_start.setEnabled(false);

                  int delayTime = 5000;
                  if (Build.MODEL.contains("E426") || Build.MODEL.contains("A226")) {
                     Log.i(TAG, "Normal charger: long delay applied : 15000");
                     mTimerHandler.removeMessages(0);
                     delayTime = 15000;
                  }
                  mTimerHandler.postDelayed(mRunnable, delayTime);

                  if (bIsSupportAFC) {
                     afcResult_func();
                  }
                  if (bIsSupportDirect)
                     directResult_func();

                  mMeasuring_plugType = "NORMAL";
               }
            }
         } else if (action.equals(ACTION_WIRELESS_POWER_SHARING_TX_EVENT)) {
            // The bits are tested separately, so an event of 3 runs both branches: sharing
            // enabled, then receiver connected (CHARGING).
            int txEvent = intent.getIntExtra(EXTRA_TX_EVENT, 0);
            Log.i(TAG, "[ACTION_WIRELESS_POWER_SHARING_TX_EVENTD] : " + txEvent);
            // Sharing is on: show the receiver-type choice and arm the auto-start, so the run
            // starts by itself once a receiver connects.
            if ((txEvent & BATTERY_TX_EVENT_WIRELESS_POWER_SHARING_TX_ENABLED) != 0) {
               rd_wps_mode.setVisibility(View.VISIBLE);
               rd_btn_wps_mode_phone.setChecked(true);
               type_result_wps.setText("Tx On");
               type_result_wps.setBackgroundColor(Color.rgb(255, 187, 0));
               wirelessPowerSharingStatus = status.ENABLED;
               isNeededAutoMeasuring = true;
               mTimerHandler.removeMessages(0);
            }
            // A receiver is drawing power: mark CHARGING and post mRunnable in 5 s. Because the
            // enable event armed isNeededAutoMeasuring, that post clicks start by itself.
            if ((txEvent & BATTERY_TX_EVENT_WIRELESS_POWER_SHARING_RX_CONNECTED) != 0) {
               Log.i(TAG, "[ACTION_WIRELESS_POWER_SHARING_TX_EVENTD] : charging.. ");
               wirelessPowerSharingStatus = status.CHARGING;
               type_result_wps.setText("Connected");
               type_result_wps.setBackgroundColor(Color.rgb(255, 94, 0));
               btn_start.setText(mContext.getResources().getString(R.string.auto_camera_loading));
               btn_start.setVisibility(View.VISIBLE);
               btn_start.setEnabled(false);
               mTimerHandler.postDelayed(mRunnable, 5000);
               mMeasuring_plugType = "WPS";
            }
            // An event of 0 after any non-disabled state means sharing went off. Toggle, buttons
            // and labels are reset, and the sharing label keeps a pass earned earlier.
            if (txEvent == 0 && wirelessPowerSharingStatus != status.DISABLED) {
               Log.i(TAG, "[ACTION_WIRELESS_POWER_SHARING_TX_EVENTD] : disabled ");
               wirelessPowerSharingStatus = status.DISABLED;
               if (!bisPlugedAC) {
                  Log.i(TAG, "[devone] : WPS disabled ");
                  btn_start.setVisibility(View.GONE);
               }
               rd_wps_mode.setVisibility(View.GONE);
               tg_wps_en.setChecked(false);
               mToggle_wps_btn = false;
               isNeededAutoMeasuring = true;
               mTimerHandler.removeMessages(0);
               if (bIsDisconnected) {
                  imgCurrAcce.setImageResource(R.drawable.char_normal);
               }
               if (total_result_wps >= RESULT_PASS) {
                  type_result_wps.setText(mContext.getResources().getString(R.string.pass));
                  type_result_wps.setBackgroundColor(Color.rgb(39, 158, 255));
               } else {
                  type_result_wps.setText(getString(R.string.ready_test));
                  type_result_wps.setBackgroundColor(Color.rgb(199, 199, 199));
               }
            }
         }
      }
   };

   /**
    * Checks for AFC 3000 ms after the AC plug (4000 ms on one listed model), giving the charger
    * time to negotiate. An empty or "-1" status means no node, and afcStatus becomes -1. A value
    * above 0 switches the UI to AFC and restarts the auto-start timer, so the run measures AFC
    * rather than normal charging. afcStatus persists and steers getMeasureType and the timer task.
    */
   public void afcResult_func() {
      int afcResultWaitSec = 3000;
      if (Build.MODEL.contains("A207")) {
         afcResultWaitSec = 4000;
      }
      new Handler().postDelayed(new Runnable() {
         public void run() {
            String readStr = "0";
            try {
               readStr = readNode("/sys/class/power_supply/battery/hv_charger_status");
            } catch (Exception ex) {

            }
            Log.i(TAG, "hv_charger_status : " + readStr);
            if ("".equals(readStr) || "-1".equals(readStr)) {
               Log.i(TAG, "No hv_charger_status node!!");
               afcStatus = -1;
            } else {
               afcStatus = Integer.parseInt(readStr);
               if (afcStatus > 0) {
                  mMeasuring_plugType = "AFC";

                  imgCurrAcce.setImageResource(R.drawable.char_afc);
                  type_result_afc.setText(mContext.getResources().getString(R.string.pass));
                  type_result_afc.setBackgroundColor(Color.rgb(39, 158, 255));
                  Log.i(TAG, "connectStatus char_afc");

                  btn_start.setText(mContext.getResources().getString(R.string.auto_camera_loading));
                  btn_start.setEnabled(false);

                  int delayTime = 5000;
                  if (Build.MODEL.contains("A226")) {
                     Log.i(TAG, "devone A226 : delay5000");
                     mTimerHandler.removeMessages(0);
                     delayTime = 6000;
                  }
                  mTimerHandler.removeMessages(0);
                  mTimerHandler.postDelayed(mRunnable, delayTime);
               }
            }
         }
      }, afcResultWaitSec);
   }

   /**
    * Reads the direct charging status 3500 ms after the AC plug, after the AFC check. "1" switches
    * the UI to DC and restarts the auto-start timer. Any unreadable value leaves the field as
    * something other than "1", so the path stays AFC or normal.
    */
   public void directResult_func() {
      new Handler().postDelayed(new Runnable() {
         public void run() {
            try {
               direct_charging_status = readNode("/sys/class/power_supply/battery/direct_charging_status");
            } catch (Exception ex) {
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
               mTimerHandler.removeMessages(0);
               mTimerHandler.postDelayed(mRunnable, 5000);
            }
         }
      }, 3500);

   }

   /**
    * Reads the battery current node and returns its integer, or 0 when the node is absent. The
    * timer task divides values of 10000 or more in magnitude by 1000. Example: 1500000 becomes
    * 1500, while 1500 is kept as is.
    */
   private int currentNow() {
      Log.i(TAG, "current Now Check ");
      int currentNow = 0;
      File currentNow_file = new File("/sys/class/power_supply/battery/batt_current_ua_now");
      if (currentNow_file.exists()) {
         Log.i(TAG, "file exist - currentNow");
         String current_string = GetTextFromFile("/sys/class/power_supply/battery/batt_current_ua_now");
         if (!current_string.isEmpty() || !"".equals(current_string)) {
            currentNow = Integer.parseInt(current_string);
         }
      } else {
         Log.i(TAG, "file not exist - currentNow");
      }

      Log.i(TAG, "currentNow - " + currentNow);
      return currentNow;
   }

   /**
    * Reads the main-battery current node and returns its integer, or 0 when the node is absent.
    */
   private int mainBattCurrent() {
      Log.i(TAG, "mainBattCurrent");
      int mainBatterAmps = 0;
      File mainBatterAmps_file = new File("sys/class/power_supply/battery/batt_main_current_ma");
      if (mainBatterAmps_file.exists()) {
         String mainBatterAmps_string = GetTextFromFile("sys/class/power_supply/battery/batt_main_current_ma");
         if (!mainBatterAmps_string.isEmpty() || !"".equals(mainBatterAmps_string)) {
            mainBatterAmps = Integer.parseInt(mainBatterAmps_string);
         }
      } else {
         Log.i(TAG, "file not exist - mainBattCurrent");
      }
      Log.i(TAG, "mainBattCurrent - " + mainBatterAmps);
      return mainBatterAmps;
   }

   /**
    * Same as mainBattCurrent, for the sub-battery current node.
    */
   private int subBattCurrent() {
      Log.i(TAG, "subBattCurrent");
      int subBatterAmps = 0;
      File subBatterAmps_file = new File("sys/class/power_supply/battery/batt_sub_current_ma");
      if (subBatterAmps_file.exists()) {
         String subBatterAmps_string = GetTextFromFile("sys/class/power_supply/battery/batt_sub_current_ma");
         if (!subBatterAmps_string.isEmpty() || !"".equals(subBatterAmps_string)) {
            subBatterAmps = Integer.parseInt(subBatterAmps_string);
         }
      } else {
         Log.i(TAG, "file not exist - subBattCurrent");
      }
      Log.i(TAG, "subBattCurrent - " + subBatterAmps);
      return subBatterAmps;
   }

   /**
    * Builds the per-second task for one run. With sharing on, no cable and a receiver charging, it
    * samples sharing voltage and current. With any cable, it samples battery current. With no
    * cable, it ends the run as a disconnect. Each sample is checked with checkSpec against the
    * live path. A run ends at the tenth sample, at the second passing sample, or, for cable
    * charging, at a high-SOC pass.
    */
   private void setCaptureTimerJob() {
      Log.i(TAG, "plugType : " + plugType + "  wirelessPowerSharingStatus : " + wirelessPowerSharingStatus);
      // Cleared before each run so a disconnect in an earlier run does not force the new one to
      // RESULT_FAIL_DISCONNECT, and the samples of an unfinished run do not enter the new one.
      mIsDisConDuringMeasureing = false;
      cnt = 1;
      passCnt = 0;
      result_current = 0;
      result_voltage = 0;
      arrayList.clear();
      arrayListV.clear();
      try {
         timerJob = new TimerTask() {
            public void run() {
               // Sharing output is only measured with no cable in, since a cable makes the
               // receiver switch sharing off.
               if (mToggle_wps_btn && plugType == 0 && wirelessPowerSharingStatus == status.CHARGING) {
                  Log.i(TAG, "Measure WPS Vol / Curr");
                  updateVolCur();
                  Log.i(TAG, "add  :V " + currVWPS + "  Am : " + currAmWPS);
                  arrayListV.add(currVWPS);
                  arrayList.add(currAmWPS);
                  int retV = checkSpec("none", currAmWPS, currVWPS);
                  if (retV == RESULT_PASS)
                     passCnt++;

                  if (cnt < 11) {
                     result_voltage += currVWPS;
                     result_current += currAmWPS;

                     // Ending a run. With two passing samples, the latest sample is the result.
                     // Otherwise the ten samples are averaged without their max and min. Example:
                     // 400, eight samples of 500, and 3000 sum to 7400; removing 3000 and 400
                     // leaves 4000, and 4000/8 = 500.
                     if (cnt == 10 || passCnt > 1) {
                        if (passCnt > 1) {
                           mCurrentAvg = currAmWPS;
                           mVoltageAvg = currVWPS;
                           Log.i(TAG, "[EARLY FINISH] mCurrentAvg : " + mCurrentAvg + " mVoltageAvg : " + mVoltageAvg
                              + " cnt : " + cnt);
                        } else {
                           max = Collections.max(arrayList);
                           min = Collections.min(arrayList);
                           maxV = Collections.max(arrayListV);
                           minV = Collections.min(arrayListV);
                           result_current = result_current - max - min;
                           result_voltage = result_voltage - maxV - minV;
                           Log.i(TAG, "curr_max : " + max + " curr_min : " + min);
                           Log.i(TAG, "volt_max : " + maxV + " volt_min : " + minV);
                           result_current /= 8;
                           result_voltage /= 8;
                           Log.i(TAG, "avg_current : " + result_current + " avg_voltage : " + result_voltage);
                           mCurrentAvg = result_current;
                           mVoltageAvg = result_voltage;
                        }
                        // Wakes the screen to show the outcome, clears the run state, and stops
                        // the Timer from inside its own task. cnt is set to 0 so the increment
                        // below leaves it at 1.
                        mWakeLock_On.acquire();
                        cnt = 0;
                        passCnt = 0;
                        min = 0;
                        minV = 0;
                        max = 0;
                        maxV = 0;
                        result_current = 0;
                        result_voltage = 0;
                        arrayList.clear();
                        arrayListV.clear();
                        timer.cancel();
                        mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_WPS, 0);
                        if (mMediaPlayer != null)
                           mMediaPlayer.release();
                        mMediaPlayer = MediaPlayer.create(mContext, R.raw.airplane_ding_dong);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();
                     }
                     cnt = cnt + 1;

                  }

               } else if (plugType != 0) {
                  int batCurrent = currentNow();
                  // Normalises the battery current reading as described at currentNow, so values
                  // go on in the same scale as the spec windows.
                  if (batCurrent >= 10000 || batCurrent <= -10000)
                     batCurrent /= 1000;
                  Log.i(TAG, "curr_b4 : " + batCurrent + " cnt : " + cnt);

                  arrayList.add(batCurrent);
                  int retV = checkSpec("none", batCurrent, 0);
                  if (retV == RESULT_PASS)
                     passCnt++;

                  if (cnt < 11) {
                     result_current += batCurrent;
                     // A high-SOC result ends the run on its first sample without changing
                     // mCurrentAvg. mHandler then runs checkSpec again and records "ok" rather
                     // than a value.
                     if (cnt == 10 || passCnt > 1 || retV == RESULT_BATT_CUT_PASS) {
                        if (retV == RESULT_BATT_CUT_PASS) {
                           Log.i(TAG, "Nothing to do..");
                        } else if (passCnt > 1) {
                           mCurrentAvg = batCurrent;
                           Log.i(TAG, "[EARLY FINISH] mCurrentAvg : " + mCurrentAvg + " cnt : " + cnt);
                        } else {
                           max = Collections.max(arrayList);
                           min = Collections.min(arrayList);
                           result_current = result_current - max - min;
                           Log.i(TAG, "curr_max : " + max + " curr_min : " + min);
                           result_current /= 8;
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

                        // Chooses the finish message with the same priority as getMeasureType:
                        // wireless; then, on AC, DC before AFC before normal; anything else is
                        // reported as normal.
                        if (plugType == 4) {
                           mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_WIRELESS, 0);
                        } else if (plugType == 1) {
                           if ("1".equals(direct_charging_status)) {
                              mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_DIRECT, 0);
                           } else if (afcStatus > 0) {
                              mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_AFC, 0);
                           } else {
                              mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_NORMAL, 0);
                           }
                        } else {
                           mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_NORMAL, 0);
                        }
                        if (mMediaPlayer != null)
                           mMediaPlayer.release();
                        mMediaPlayer = MediaPlayer.create(mContext, R.raw.airplane_ding_dong);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();

                        // The button is a view, so its reset is posted to the UI thread; the Timer
                        // thread cannot touch it.
                        runOnUiThread(new Runnable() {
                           @Override public void run() {
                              btn_start.setEnabled(true);
                              btn_start.setText(mContext.getResources().getString(R.string.IDS_CHARGING_SUB_CURRENT));
                           }
                        });

                     }
                     cnt = cnt + 1;
                  }
               } else {
                  // The cable was pulled mid-run. The flag makes checkSpec return
                  // RESULT_FAIL_DISCONNECT, and the finish message for the last detected path lets
                  // mHandler record that. Wireless and sharing labels send no message here.
                  Log.i(TAG, "disconnected !!!");
                  if (timer != null) {
                     timer.cancel();
                     timer = null;
                  }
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
         };
      } catch (Exception e) {
      }

   }

   /**
    * Maps the live plug and sharing state to a checkSpec window name. Sharing uses the selected
    * receiver type. AC prefers DC, then AFC, then normal. Anything else, including USB, gives
    * "none", which checkSpec fails.
    */
   private String getMeasureType() {
      String retV = "";

      if (plugType == 0 && wirelessPowerSharingStatus == status.CHARGING) {    /* WPS status */
         if (wps_mode == 1) {    // phone
            retV = "WPS_1";
         } else if (wps_mode == 2) {    // gear
            retV = "WPS_2";
         } else {
            retV = "none";
            Log.i(TAG, "[checkSpec] WPS No case !!");
         }
      } else if (plugType == 4) {    // Wireless
         retV = "WIRELESS";
      } else if (plugType == 1) {    // AC charger
         if ("1".equals(direct_charging_status)) {
            retV = "DC";
         } else if (afcStatus > 0) {
            retV = "AFC";
         } else {
            retV = "NORMAL";
         }
      } else {
         // USB - Not Support
         retV = "none";
         Log.i(TAG, "[checkSpec] No case !!");
      }
      return retV;
   }

   /**
    * Set by the timer task when the cable is pulled mid-run. While it is set, every checkSpec call
    * returns RESULT_FAIL_DISCONNECT, until the next run clears it.
    */
   private boolean mIsDisConDuringMeasureing = false;

   /* return : 0=fail 1=pass 2=pass due to soc -3=disconnected while measuring */
   private int checkSpec(String measure_type, int a, int b) {
      Log.i(TAG, "[checkSpec] mBatt_soc : " + mBatt_soc
         + " plugType : " + plugType + " type : " + measure_type + " curr : " + a + " volt : " + b + " level : " + level);

      if (mIsDisConDuringMeasureing) {
         return RESULT_FAIL_DISCONNECT;
      }

      // Timer samples pass "none" so the window follows the live path; mHandler passes an explicit
      // name so the result matches the finish message.
      if ("none".equals(measure_type)) {
         measure_type = getMeasureType();
      }

      // Sharing windows use both current (a, mA) and voltage (b, mV) with open lower and closed
      // upper bounds. Example: phone mode with 1600 mA at 9000 mV passes, while 100 mA fails.
      if ("WPS_1".equals(measure_type)) {    /* Phone : 0.1A ~ 1.6A / 6.5V ~ 9V */
         if ((100 < a && a <= 1600) && (6500 < b && b <= 9000)) {
            Log.i(TAG, "[PHONE] [100 < curr <= 1600] && [6500 < volt <= 9000] PASS");
            return RESULT_PASS;
         } else {
            Log.i(TAG, "[PHONE] [100 < curr <= 1600] && [6500 < volt <= 9000] FAIL");
            return RESULT_FAIL;
         }
      } else if ("WPS_2".equals(measure_type)) {    /* Gear : 0.1A ~ 2.0A / 4V ~ 8V */
         if ((100 < a && a <= 2000) && (4000 < b && b <= 8000)) {
            Log.i(TAG, "[GEAR] [100 < curr <= 2000] && [4000 < volt <= 8000] PASS");
            return RESULT_PASS;
         } else {
            Log.i(TAG, "[GEAR] [100 < curr <= 2000] && [4000 < volt <= 8000] FAIL");
            return RESULT_FAIL;
         }
      } else if ("WIRELESS".equals(measure_type)) {
         int size = 80;
         if (mBatt_soc < size && level < size) {
            if (a > 700 && a <= 3550) {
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
      } else if ("DC".equals(measure_type)) {
         int cutVal = 80;
         if (Build.MODEL.contains("A70") || Build.MODEL.contains("A80")) {
            cutVal = 50;
         }
         if (mBatt_soc < cutVal && level < cutVal) {
            String charging_mode = readNode("/sys/class/power_supply/battery/charging_type");
            Log.i(TAG, "[DirectCharger] charging_type : " + charging_mode);
            if ("PDIC_APDO".equals(charging_mode)) {
               if (a >= 1000 && a <= 8800) {
                  Log.i(TAG, "[DC][1000 <= curr <= 8800] PASS");
                  return RESULT_PASS;
               } else {
                  Log.i(TAG, "[DC][1000 <= curr <= 8800] FAIL");
                  return RESULT_FAIL;
               }
            } else {
               Log.i(TAG, "[DC][1000 <= curr <= 8800] FAIL");
               return RESULT_FAIL;
            }
         } else {
            Log.i(TAG, "[DC][1000 <= curr <= 8800] RESULT_BATT_CUT_PASS");
            return RESULT_BATT_CUT_PASS;
         }
      } else if ("AFC".equals(measure_type)) {
         int cutVal = 80;
         if (mBatt_soc < cutVal && level < cutVal) {
            if (a > 1000 && a <= 4000) {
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
      } else if ("NORMAL".equals(measure_type)) {
         int cutVal = 80;
         if (mBatt_soc < cutVal && level < cutVal) {
            if (a > 650 && a <= 2500) {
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
         Log.i(TAG, "[checkSpec] No case RESULT_FAIL type : " + measure_type);
         return RESULT_FAIL;
      }
   }

   @Override public void mOnClick(View v) {
      switch (v.getId()) {
         case R.id.btn_start:
            // Start is refused on USB, and while sharing is toggled on but no receiver is
            // charging.
            if (plugType == 2) {
               Toast.makeText(this, "Please Connect Charger.", Toast.LENGTH_SHORT).show();
            } else if (mToggle_wps_btn && plugType == 0 && wirelessPowerSharingStatus != status.CHARGING) {
               Toast.makeText(this, getString(R.string.IDS_WIRELESS_POWER_SHARING_START_NO_CONN), Toast.LENGTH_SHORT)
                  .show();
            } else {
               // Each start cancels the previous Timer, so only one task samples at a time.
               if (timer != null) {
                  timer.cancel();
                  timer = null;
               }
               try {
                  // Turns the screen off so display load does not distort the battery current.
                  // Older platform API versions call PowerManager.goToSleep and newer ones the
                  // compat wrapper. The partial wake lock keeps the CPU, and so the Timer, running
                  // while the screen is off.
                  PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                  if (SEPVerManager.getSEPApiVer() < 2402) {
                     pm.goToSleep(SystemClock.uptimeMillis());
                  } else {
                     SemCompat.semGoToSleep(pm, SystemClock.uptimeMillis());
                  }

                  mWakeLock_partial.acquire();
               } catch (SecurityException e) {
                  e.printStackTrace();
                  Log.e(TAG, "SecurityException");

                  if (plugType == 0 && wirelessPowerSharingStatus == status.CHARGING) {    /* WPS status */
                     mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_WPS, 300);
                  } else if (plugType == 1) {    // AC
                     if ("1".equals(direct_charging_status)) {
                        mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_DIRECT, 0);
                     } else if (afcStatus > 0) {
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

               // The first sample is taken after 2500 ms (10000 ms on two listed models) to let
               // the charging current settle, then one sample every 1000 ms.
               int delayTime = 2500;
               if (Build.MODEL.contains("A207") || Build.MODEL.contains("M015")) {
                  delayTime = 10000;
               }
               timer.schedule(timerJob, delayTime, 1000);

            }

            break;

         case R.id.btn_pass:
            sendResult();

            break;
         case R.id.btn_fail:
            // The fail report uses the same layout as the pass string: status, the five labels as
            // shown on screen, then the five averages.
            mTotalResult =
               "fail&&" + type_result_normal.getText() + "&&" + type_result_afc.getText() + "&&" + type_result_direct
                  .getText() + "&&" + type_result_wireless.getText() + "&&" + type_result_wps.getText() + "&&"
                  + mCurrentAvg_normal + "&&" + mCurrentAvg_afc + "&&" + mCurrentAvg_direct + "&&"
                  + mCurrentAvg_wireless + "&&" + mCurrentAvg_wps;
            sendData();
            Log.i(TAG, "Accessory Charger test btn_fail mTotalResult : " + mTotalResult);
            Log.i(TAG, "Accessory Charger test finish");
            Log.i(TAG, "ChargerTest : ||" + mTotalResult);
            finish();
            sendDiagResult("ChargerTest||" + mTotalResult);
            Toast.makeText(mContext, R.string.fail, Toast.LENGTH_SHORT).show();
            setGdResult(Defines.ResultType.FAIL, mCurrentAvg_normal, mCurrentAvg_afc, mCurrentAvg_direct, mCurrentAvg_wireless,
               mCurrentAvg_wps);
            Log.i(TAG, "[total count] fail");

            break;
         case R.id.btn_skip:
            mTotalResult =
               "skip&&" + type_result_normal.getText() + "&&" + type_result_afc.getText() + "&&" + type_result_direct
                  .getText() + "&&" + type_result_wireless.getText() + "&&" + type_result_wps.getText() + "&&"
                  + mCurrentAvg_normal + "&&" + mCurrentAvg_afc + "&&" + mCurrentAvg_direct + "&&"
                  + mCurrentAvg_wireless + "&&" + mCurrentAvg_wps;

            sendData();
            Log.i(TAG, "Accessory Charger test finish");
            finish();
            sendDiagResult("ChargerTest||" + mTotalResult);
            Toast.makeText(mContext, R.string.skipped, Toast.LENGTH_SHORT).show();
            setGdResult(Defines.ResultType.USKIP, mCurrentAvg_normal, mCurrentAvg_afc, mCurrentAvg_direct, mCurrentAvg_wireless,
               mCurrentAvg_wps);
            Log.i(TAG, "[total count] Skip");
            break;
         default:
            super.mOnClick(v);
            break;
      }
   }

   /**
    * Reports a pass only when getAllresult last returned true and nothing was reported yet;
    * otherwise it only logs. Pass button and USB plug both come here.
    */
   private void sendResult() {
      if ((total_result) && (!bSentResult)) {
         bSentResult = true;
         mTotalResult = "pass&&" + type_result_normal.getText() + "&&" + type_result_afc.getText() + "&&"
            + type_result_direct.getText() + "&&" + type_result_wireless.getText() + "&&" + type_result_wps.getText()
            + "&&" + mCurrentAvg_normal + "&&" + mCurrentAvg_afc + "&&" + mCurrentAvg_direct + "&&" + mCurrentAvg_wireless
            + "&&" + mCurrentAvg_wps;

         sendData();
         Toast.makeText(mContext, R.string.pass, Toast.LENGTH_SHORT).show();
         setGdResult(Defines.ResultType.PASS, mCurrentAvg_normal, mCurrentAvg_afc, mCurrentAvg_direct, mCurrentAvg_wireless,
            mCurrentAvg_wps);

         Log.i(TAG, "ChargerTest : ||" + mTotalResult);
         DeviceInfoManager.mHistoryCharger = true;
         finish();
         sendDiagResult("ChargerTest||" + mTotalResult);
         Log.i(TAG, "[total count] pass");

      } else {
         Log.i(TAG, "sendResult() : Not finished test Or sent result already : total_result : " + total_result
            + "bSentResult : " + bSentResult);
      }
   }

   /**
    * Jig form of sendResult, under the same guard. It sends the charger bundle and result, but no
    * diag result string.
    */
   private void sendResult4JIG() {
      if ((total_result) && (!bSentResult)) {
         bSentResult = true;
         Log.i(TAG, "sendResult4JIG() : total_result : " + total_result);
         Defines.ResultType finalResultType = (total_result) ? Defines.ResultType.PASS : Defines.ResultType.FAIL;
         sendData();
         Toast.makeText(mContext, "" + finalResultType, Toast.LENGTH_SHORT).show();
         setGdResult(finalResultType, mCurrentAvg_normal, mCurrentAvg_afc, mCurrentAvg_direct, mCurrentAvg_wireless,
            mCurrentAvg_wps);

         Log.i(TAG, "ChargerTest : ||" + mTotalResult);
         DeviceInfoManager.mHistoryCharger = true;
         finish();
      } else {
         Log.i(TAG, "sendResult4JIG() : Not finished test Or sent result already : total_result : " + total_result
            + "bSentResult : " + bSentResult);
      }
   }

   /**
    * Converts a result code to the text placed in the charger bundle; unknown codes become "N/A".
    */
   private String getResultByType(int result_type, String result_str) {
      String retV = "";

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
      Log.i(TAG, "[getResultByType] " + result_str + " result_type : " + result_type + "  retV: " + retV);

      return retV;
   }

   /**
    * Builds the CHARGER_RESULT_INFO bundle: SOC, result and average for each path, the port status
    * bits and each hardware counter history as list text, for example "[3, 4]". In both-sides mode
    * the second-side direct result is reported, and the second-side AFC result too unless a jig is
    * used. The bundle joins mChargerCurrentList and the whole list is sent.
    */
   private void sendData() {
      GDBundle chargerBundle = new GDBundle("CHARGER_RESULT_INFO");
      chargerBundle.putInt("SOC", mBatt_soc);
      if (CHECK_BOTH_SIDE) {
         if (USE_JIG) {
            chargerBundle.putString("AFC_RESULT", getResultByType(total_result_afc, "AFC_RESULT"));
         } else {
            chargerBundle.putString("AFC_RESULT", getResultByType(total_result_afc1, "AFC_RESULT"));
         }
         chargerBundle.putString("DIRECT_RESULT", getResultByType(total_result_direct1, "DIRECT_RESULT"));

      } else {
         chargerBundle.putString("AFC_RESULT", getResultByType(total_result_afc, "AFC_RESULT"));
         chargerBundle.putString("DIRECT_RESULT", getResultByType(total_result_direct, "DIRECT_RESULT"));
      }
      chargerBundle.putInt("AFC_VALUE", mCurrentAvg_afc);
      chargerBundle.putInt("DIRECT_VALUE", mCurrentAvg_direct);
      chargerBundle.putString("NORMAL_RESULT", getResultByType(total_result_normal, "NORMAL_RESULT"));
      chargerBundle.putInt("NORMAL_VALUE", mCurrentAvg_normal);
      chargerBundle.putString("WIRELESS_RESULT", getResultByType(total_result_wireless, "WIRELESS_RESULT"));
      chargerBundle.putInt("WIRELESS_VALUE", mCurrentAvg_wireless);
      chargerBundle.putString("WPS_RESULT", getResultByType(total_result_wps, "WPS_RESULT"));
      chargerBundle.putInt("WPS_VALUE", mCurrentAvg_wps);
      Log.i(TAG, "[getResultByType] PORT_STATUS : " + mPortStatus);
      chargerBundle.putInt("PORT_STATUS", mPortStatus);
      chargerBundle.putString("PORT_CSHORT", mCC_CSHORT.toString());
      chargerBundle.putString("PORT_SVSHT", mCC_SVSHT.toString());
      chargerBundle.putString("PORT_SGSHT", mCC_SGSHT.toString());
      chargerBundle.putString("PORT_AFCERR", mM_AFCERR.toString());
      chargerBundle.putString("PORT_M_DCDTMO", mM_DCDTMO.toString());
      mChargerCurrentList.add(chargerBundle);
      // The sharing history flag follows whether sharing ended with a pass or high-SOC pass.
      if (total_result_wps >= RESULT_PASS)
         DeviceInfoManager.mHistoryWPS = true;
      else
         DeviceInfoManager.mHistoryWPS = false;
      sendDiagMessage(new GDNotiBundle("CHARGER_CURRENT").putBundleList("CHARGER_RESULT_LIST", mChargerCurrentList));

   }

   /**
    * Records the unit result with the five averages as "normal/afc/direct/wireless/wps", for
    * example "1000/-1/-1/-1/-1" when only normal charging was measured.
    */
   private void setGdResult(Defines.ResultType resultType, int curr_normal, int curr_afc, int curr_direct, int curr_wireless,
      int curr_wps) {
      GdResultTxt result_txt = new GdResultTxt("DA", "CurtChk", Utils.getResultString(resultType));
      String result_value = curr_normal + "/" + curr_afc + "/" + curr_direct + "/" + curr_wireless + "/" + curr_wps;
      result_txt.addValue("CurtChk_Value", result_value);
      setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", result_txt));
   }

   /**
    * A framework exception ends the unit as NA with zero values.
    */
   @Override public void handleGdException(GDBundle data) {
      setGdResult(Defines.ResultType.NA, 0, 0, 0, 0, 0);
   }

   /**
    * Framework-driven result: the bundle and count are ignored and the stored averages are
    * reported.
    */
   @Override protected void setGdResult(Defines.ResultType resultType, GDBundle data, int count) {
      setGdResult(resultType, mCurrentAvg_normal, mCurrentAvg_afc, mCurrentAvg_direct, mCurrentAvg_wireless,
         mCurrentAvg_wps);
   }

   /**
    * Returns the trimmed first line of a file, or "" when the file is empty, missing or
    * unreadable. readNode reports a missing file as "-1", so the two must not be swapped.
    */
   private static String GetTextFromFile(String filepath) {
      String result = "";
      BufferedReader br = null;
      try {
         br = new BufferedReader(new FileReader(filepath), 8096);
         result = br.readLine();
         if (result == null)
            result = "";
         else {
            result = result.trim();
         }
         Log.i(TAG, "GetTextFromFile : result - " + result);
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      } catch (NullPointerException e) {
         e.printStackTrace();
      } finally {
         if (br != null) {
            try {
               br.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      if (result == null) {
         result = "";
      }
      return result;
   }

   /**
    * Menu, recents and home are all treated as menu, which opens the result popup. A pass choice
    * is offered only when total_result is true.
    */
   @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
      if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_APP_SWITCH) || keyCode == KeyEvent.KEYCODE_HOME) {
         keyCode = KeyEvent.KEYCODE_MENU;
         Log.i(TAG, "onKeyDown : KEYCODE_MENU");
         Log.i(TAG, "plugType : " + plugType);
         Log.i(TAG, "ChargerTest : " + "pass&&" + mCurrentAvg_normal + "&&" + mCurrentAvg_afc + "&&" + mCurrentAvg_wireless + "&&"
            + mCurrentAvg_wps);
         if (total_result)
            setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL_SKIP);
         else
            setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
      }
      return super.onKeyDown(keyCode, event);
   }

   /**
    * Shows a cancelable progress dialog unless one is already showing.
    */
   public void startLoading(Context context) {
      if (loadingDialog == null)
         loadingDialog = ProgressDialog.show(context, "Connecting...", "Please Wait...", false, true);
   }

   public void endLoading() {
      if (loadingDialog != null) {
         loadingDialog.dismiss();
         loadingDialog = null;
      }
   }

   private static final String HW_PARAM_USB = "/sys/class/usb_notify/usb_control/hw_param";

   /**
    * History of each hardware-parameter counter, one reading per doHWparamOperation call;
    * comparing the last two readings detects a rise.
    */
   private List<Integer> mCC_CSHORT = new ArrayList<>();
   private List<Integer> mCC_SVSHT = new ArrayList<>();
   private List<Integer> mCC_SGSHT = new ArrayList<>();
   private List<Integer> mM_AFCERR = new ArrayList<>();
   private List<Integer> mM_DCDTMO = new ArrayList<>();
   /**
    * Bit set built from the PORT_* flags below and sent as PORT_STATUS. Each counter has a DET
    * bit, set on a rise, and a RCOV bit, set when a later reading no longer rises. PORT_UPDATED
    * marks that any rise was seen.
    */
   private int mPortStatus = 0;

   private final static int PORT_UPDATED = 0x1;
   private final static int PORT_CSHORT_DET = 0x2;
   private final static int PORT_CSHORT_RCOV = 0x4;
   private final static int PORT_SVSHT_DET = 0x8;
   private final static int PORT_SVSHT_RCOV = 0x10;
   private final static int PORT_SGSHT_DET = 0x20;
   private final static int PORT_SGSHT_RCOV = 0x40;
   private final static int PORT_AFCERR_DET = 0x80;
   private final static int PORT_AFCERR_RCOV = 0x100;
   private final static int PORT_DCDTMO_DET = 0x200;
   private final static int PORT_DCDTMO_RCOV = 0x400;

   /* return : 1=parsed -1=no node -2=empty node -11=error */
   private int doHWparamOperation() {
      Log.i(TAG, "storeHWparam mode");
      int retV = 0;
      try {
         File file = new File(HW_PARAM_USB);
         if (file.exists()) {
            Log.i(TAG, "file exist : " + HW_PARAM_USB);
            String hwParam_String = GetTextFromFile(HW_PARAM_USB);

            if (hwParam_String.isEmpty() && "".equals(hwParam_String)) {
               Log.i(TAG, "hwParam_String empty: " + hwParam_String);
               retV = -2;
            } else {
               Log.i(TAG, "hwParam_String : " + hwParam_String);
               // "CC_CSHORT:1,CC_SVSHT:X,CC_SGSHT:Y,M_AFCERR:A,M_DCDTMO:B" style string: remove quotes, then compare results
               hwParam_String = hwParam_String.replace("\"", "");
               String[] strArr = hwParam_String.split(",");
               Log.i(TAG, "params : " + Arrays.toString(strArr));

               for (String item : strArr) {
                  if (item.contains("CC_CSHORT")) {
                     Log.i(TAG, "CC_CSHORT parsing");
                     retV = doHWparamOperation_add_compare("CC_CSHORT", item, mCC_CSHORT);
                     Log.i(TAG, "mCC_CSHORT : " + mCC_CSHORT);

                  } else if (item.contains("CC_SVSHT")) {
                     Log.i(TAG, "CC_SVSHT parsing");
                     retV = doHWparamOperation_add_compare("CC_SVSHT", item, mCC_SVSHT);
                     Log.i(TAG, "mCC_SVSHT : " + mCC_SVSHT);

                  } else if (item.contains("CC_SGSHT")) {
                     Log.i(TAG, "CC_SGSHT parsing");
                     retV = doHWparamOperation_add_compare("CC_SGSHT", item, mCC_SGSHT);
                     Log.i(TAG, "mCC_SGSHT : " + mCC_SGSHT);

                  } else if (item.contains("M_AFCERR")) {
                     Log.i(TAG, "M_AFCERR parsing");
                     retV = doHWparamOperation_add_compare("M_AFCERR", item, mM_AFCERR);
                     Log.i(TAG, "mM_AFCERR : " + mM_AFCERR);

                  } else if (item.contains("M_DCDTMO")) {
                     Log.i(TAG, "M_DCDTMO parsing");
                     retV = doHWparamOperation_add_compare("M_DCDTMO", item, mM_DCDTMO);
                     Log.i(TAG, "mM_DCDTMO : " + mM_DCDTMO);

                  }
               }
               retV = 1;
            }
         } else {
            Log.i(TAG, "file not exist : " + HW_PARAM_USB);
            retV = -1;
         }
      } catch (Exception | Error ex) {
         ex.printStackTrace();
         retV = -11;
      }
      Log.i(TAG, "doHWparamOperation retv : " + retV);
      return retV;
   }

   /* return : 0=added -1=malformed item -2=error */
   private int doHWparamOperation_add_compare(String type, String input, List<Integer> argList) {
      Log.i(TAG, "doHWparamOperation_add_compare type : " + type + " item : " + input + " history : " + argList);
      int retV = 0;
      try {
         String[] temp = input.split(":");
         if (temp.length == 2) {
            int value = Integer.parseInt(temp[1]);
            argList.add(value);
            Log.i(TAG, "type : " + type + " : " + argList);

            if (argList.size() > 1) {
               int diff = (int)(argList.get(argList.size() - 1)) - (int)(argList.get(argList.size() - 2));
               if (diff > 0) {
                  Log.i(TAG, "diff dected : " + type + " " + argList.get(argList.size() - 2) + " -> "
                     + argList.get(argList.size() - 1));

                  if ("CC_CSHORT".equals(type)) {
                     mPortStatus |= (PORT_CSHORT_DET | PORT_UPDATED);
                     mPortStatus &= ~PORT_CSHORT_RCOV;
                     Log.i(TAG, "type : " + type + " mPortStatus: " + mPortStatus + " : " + argList);
                     // Cable short counters use warning 1; AFC error and DCD timeout use warning
                     // 2.
                     AlertDetectDialog(1);    // Display
                  }

                  if ("CC_SVSHT".equals(type)) {
                     mPortStatus |= (PORT_SVSHT_DET | PORT_UPDATED);
                     mPortStatus &= ~PORT_SVSHT_RCOV;
                     Log.i(TAG, "[DETECT] type : " + type + " mPortStatus: " + mPortStatus + " : " + argList);
                     AlertDetectDialog(1);
                  }

                  if ("CC_SGSHT".equals(type)) {
                     mPortStatus |= (PORT_SGSHT_DET | PORT_UPDATED);
                     mPortStatus &= ~PORT_SGSHT_RCOV;
                     Log.i(TAG, "[DETECT] type : " + type + " mPortStatus: " + mPortStatus + " : " + argList);
                     AlertDetectDialog(1);
                  }

                  if ("M_AFCERR".equals(type)) {
                     mPortStatus |= (PORT_AFCERR_DET | PORT_UPDATED);
                     mPortStatus &= ~PORT_AFCERR_RCOV;
                     Log.i(TAG, "[DETECT] type : " + type + " mPortStatus: " + mPortStatus + " : " + argList);
                     AlertDetectDialog(2);
                  }

                  if ("M_DCDTMO".equals(type)) {
                     mPortStatus |= (PORT_DCDTMO_DET | PORT_UPDATED);
                     mPortStatus &= ~PORT_DCDTMO_RCOV;
                     Log.i(TAG, "[DETECT] type : " + type + " mPortStatus: " + mPortStatus + " : " + argList);
                     AlertDetectDialog(2);
                  }

               } else {
                  if (mPortStatus != 0) {
                     if ("CC_CSHORT".equals(type)) {
                        if ((mPortStatus & PORT_CSHORT_DET) != 0 && (mPortStatus & PORT_CSHORT_RCOV) == 0) {
                           mPortStatus |= PORT_CSHORT_RCOV;
                           Log.i(TAG, "[RECOVER] type : " + type + " mPortStatus: " + mPortStatus + " : " + argList);
                        }
                     }
                     if ("CC_SVSHT".equals(type)) {
                        if ((mPortStatus & PORT_SVSHT_DET) != 0 && (mPortStatus & PORT_SVSHT_RCOV) == 0) {
                           mPortStatus |= PORT_SVSHT_RCOV;
                           Log.i(TAG, "[RECOVER] type : " + type + " mPortStatus: " + mPortStatus + " : " + argList);
                        }
                     }
                     if ("CC_SGSHT".equals(type)) {
                        if ((mPortStatus & PORT_SGSHT_DET) != 0 && (mPortStatus & PORT_SGSHT_RCOV) == 0) {
                           mPortStatus |= PORT_SGSHT_RCOV;
                           Log.i(TAG, "[RECOVER] type : " + type + " mPortStatus: " + mPortStatus + " : " + argList);
                        }
                     }
                     if ("M_AFCERR".equals(type)) {
                        if ((mPortStatus & PORT_AFCERR_DET) != 0 && (mPortStatus & PORT_AFCERR_RCOV) == 0) {
                           mPortStatus |= PORT_AFCERR_RCOV;
                           Log.i(TAG, "[RECOVER] type : " + type + " mPortStatus: " + mPortStatus + " : " + argList);
                        }
                     }
                     if ("M_DCDTMO".equals(type)) {
                        if ((mPortStatus & PORT_DCDTMO_DET) != 0 && (mPortStatus & PORT_DCDTMO_RCOV) == 0) {
                           mPortStatus |= PORT_DCDTMO_RCOV;
                           Log.i(TAG, "[RECOVER] type : " + type + " mPortStatus: " + mPortStatus + " : " + argList);
                        }
                     }
                  }
               }
            }

            retV = 0;
         } else {
            retV = -1;
         }
      } catch (Exception | Error ex) {
         ex.printStackTrace();
         retV = -2;
      }

      return retV;
   }

   /**
    * Shows the warning for the given type, 1 for a port short or 2 for an adapter/cable problem.
    * Each dialog is built once and not shown again while already on screen.
    */
   private void AlertDetectDialog(int type) {
      if (type == 1) {
         if (mAlertDialog_Short == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.charger_short_det_title));
            builder.setMessage(getString(R.string.charger_short_det_desc));
            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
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

      if (type == 2) {
         if (mAlertDialog_Charger == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.charger_adapter_cable_title));
            builder.setMessage(getString(R.string.charger_adapter_cable_desc));
            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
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
    * Latest sharing output voltage (mV) and current (mA), written by updateVolCur on the Timer
    * thread and read just after in the same tick.
    */
   private int currVWPS = 0;
   private int currAmWPS = 0;
   /**
    * False while any counter has risen without a later recovery. Example: CSHORT DET plus UPDATED
    * (3) gives false; adding CSHORT RCOV (7) gives true again. mHandler then forces normal, AFC
    * and DC results to FAIL.
    */
   private boolean isPASSShortResult() {
      boolean retV = true;
      if ((((mPortStatus & PORT_CSHORT_DET) != 0) && ((mPortStatus & PORT_CSHORT_RCOV) == 0))
         || (((mPortStatus & PORT_SVSHT_DET) != 0) && ((mPortStatus & PORT_SVSHT_RCOV) == 0))
         || (((mPortStatus & PORT_SGSHT_DET) != 0) && ((mPortStatus & PORT_SGSHT_RCOV) == 0))
         || (((mPortStatus & PORT_AFCERR_DET) != 0) && ((mPortStatus & PORT_AFCERR_RCOV) == 0))
         || (((mPortStatus & PORT_DCDTMO_DET) != 0) && ((mPortStatus & PORT_DCDTMO_RCOV) == 0)) ) {
         Log.i(TAG, "isPASSShortResult retV : " + false + " mPortStatus : " + mPortStatus);
         retV = false;
      }
      return retV;
   }

   /**
    * True when AFC already passed and the charger was unplugged since, so the current AFC result
    * belongs to the second side.
    */
   private boolean isOtherSide() {
      return (total_result_afc >= RESULT_PASS && isDesConnectOneSide) ? true : false;
   }

   private boolean isOtherSide_DC() {
      return (total_result_direct >= RESULT_PASS && isDesConnectOneSide) ? true : false;
   }

   /**
    * Combines the per-path results under one of two policies. With the Korea IQC preferences, no
    * supported path may fail, but untested ones are allowed. If AFC is supported, at least one of
    * AFC, direct, sharing or wireless must also be a pass. Example: only normal passed with AFC
    * still NT gives false. Otherwise, every supported path must be a pass or high-SOC pass. Normal
    * must pass only when AFC is unsupported; when AFC is supported it need only not have failed.
    */
   private boolean getAllresult() {
      if ((GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true"))
         && (GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("IQC"))) {
         // Korean IQC condition
         boolean normal = total_result_normal != RESULT_FAIL && total_result_normal != RESULT_FAIL_DISCONNECT;
         boolean wireless = true;
         boolean afc = true;
         boolean wps = true;
         boolean dc = true;
         if (bIsSupportWirelessCharger && total_result_wireless == RESULT_FAIL) {
            wireless = false;
         }
         if (bIsSupportDirect) {
            if (CHECK_BOTH_SIDE) {
               if (total_result_direct == RESULT_FAIL || total_result_direct1 == RESULT_FAIL) {
                  dc = false;
               }
            } else {
               if (total_result_direct == RESULT_FAIL || total_result_direct == RESULT_FAIL_DISCONNECT) {
                  dc = false;
               }
            }
         }
         if (bIsSupportWPS && total_result_wps == RESULT_FAIL) {
            wps = false;
         }
         if (bIsSupportAFC) {
            // besides no failure, at least one of the measured paths has to pass
            if (CHECK_BOTH_SIDE) {
               // Jig policy: AFC must not have failed, direct must not have failed, and one of the
               // listed results must be a pass.
               if (USE_JIG) {
                  return total_result_afc != RESULT_FAIL && dc
                     && (total_result_afc >= RESULT_PASS || total_result_direct1 >= RESULT_PASS
                     || total_result_wps >= RESULT_PASS || total_result_wireless >= RESULT_PASS);
               }
               afc = (total_result_afc == RESULT_FAIL || total_result_afc == RESULT_FAIL_DISCONNECT
                  || total_result_afc1 == RESULT_FAIL || total_result_afc1 == RESULT_FAIL_DISCONNECT) ? false : true;
               return normal && wireless && afc && wps && dc
                  && (total_result_afc1 >= RESULT_PASS || total_result_direct1 >= RESULT_PASS
                  || total_result_wps >= RESULT_PASS || total_result_wireless >= RESULT_PASS);
            } else {
               afc = (total_result_afc == RESULT_FAIL || total_result_afc == RESULT_FAIL_DISCONNECT) ? false : true;
               return normal && wireless && afc && wps && dc
                  && (total_result_afc >= RESULT_PASS || total_result_direct >= RESULT_PASS
                  || total_result_wps >= RESULT_PASS || total_result_wireless >= RESULT_PASS);
            }
         } else {
            return normal && wireless && wps && dc;
         }
      } else {
         boolean normal = true;
         boolean wireless = true;
         boolean afc = true;
         boolean wps = true;
         boolean dc = true;

         if (bIsSupportWirelessCharger && total_result_wireless < RESULT_PASS) {
            wireless = false;
         }
         // Both direct results must pass. In single-side mode init preset the second-side result
         // to PASS, so only the first side counts.
         if (bIsSupportDirect && (total_result_direct < RESULT_PASS || total_result_direct1 < RESULT_PASS)) {
            dc = false;
         }
         if (bIsSupportAFC) {
            if (total_result_afc >= RESULT_PASS && total_result_afc1 >= RESULT_PASS)
               afc = true;
            else
               afc = false;
            if (total_result_normal == RESULT_FAIL || total_result_normal == RESULT_FAIL_DISCONNECT)
               normal = false;
         } else {
            if (total_result_normal >= RESULT_PASS)
               normal = true;
            else
               normal = false;
         }
         if (bIsSupportWPS && total_result_wps < RESULT_PASS) {
            wps = false;
         }
         return normal && wireless && afc && wps && dc;
      }
   }

   /**
    * Writes "1" or "0" to the wireless transmit enable node. Returns 0 on success, or -1 with a
    * toast when the write fails. With needReset set, the node is written "0" first and the flag
    * cleared.
    */
   private int setEnableWirelessPowerSharing(boolean enable) {
      int retV = -1;

      int result = -1;
      if (enable) {
         if (needReset) {
            Log.i(TAG, "need node reset!!");
            result = writeSysfs("/sys/class/power_supply/battery/wc_tx_en", "0");
            needReset = false;
         }
         Log.i(TAG, "Set node enable");
         result = writeSysfs("/sys/class/power_supply/battery/wc_tx_en", "1");
         if (result != 0) {
            Toast.makeText(this, getString(R.string.not_available), Toast.LENGTH_SHORT).show();
            return retV;
         } else {
            Log.i(TAG, "Set node enable : okay");
         }
         retV = 0;

      } else {
         Log.i(TAG, "Set node disable");
         result = writeSysfs("/sys/class/power_supply/battery/wc_tx_en", "0");
         if (result != 0) {
            Toast.makeText(this, getString(R.string.not_available), Toast.LENGTH_SHORT).show();
            return retV;
         }
         retV = 0;
      }
      return retV;
   }

   /**
    * Direct charging is supported when its status node reads "0" or "1". A node that cannot be
    * read gives "-1" and so counts as unsupported.
    */
   public static boolean isSupportDIRECT() {
      String supportDirectchagingNodeVal = "-1";
      try {
         supportDirectchagingNodeVal = readNode("/sys/class/power_supply/battery/direct_charging_status");
      } catch (Exception e) {}
      return "1".equals(supportDirectchagingNodeVal) || "0".equals(supportDirectchagingNodeVal);
   }

   /**
    * Writes the value as UTF-8 to a sysfs node. Returns -1 without writing when the node is
    * absent, not writable or the value is null, -1 on an IOException, and 0 otherwise; the stream
    * is closed in every case.
    */
   public static int writeSysfs(String path, String value) {
      File sysfs = new File(path);
      if ((sysfs.exists() == false) || (sysfs.canWrite() == false) || (value == null)) {
         Log.i(TAG,
            "writeSysfs:: path() : " + path + " exist() : " + sysfs.exists() + " canWrite() : " + sysfs.canWrite());
         return -1;
      }
      Log.i(TAG, "writeSysfs:: path = " + path + ", value = " + value);
      FileOutputStream fos = null;
      try {
         fos = new FileOutputStream(path);
         fos.write(value.getBytes("UTF-8"));
         fos.flush();
         Log.i(TAG, "writeSysfs: OKAY " + value);
      } catch (IOException e) {
         Log.i(TAG, "e = " + e.getMessage());
         return -1;
      } finally {
         if (fos != null) {
            try {
               fos.close();
            } catch (IOException e) {
               Log.i(TAG, "e = " + e.getMessage());
            }
         }
      }
      return 0;
   }

   /**
    * Reads sharing input voltage and current into the two fields. A node that cannot be opened
    * reads as "-1", giving -1.
    */
   private void updateVolCur() {
      Log.i(TAG, "updateVolCur");
      currVWPS = Integer.valueOf(readNode("/sys/class/power_supply/battery/wc_tx_mfc_vin_from_uno"));
      currAmWPS = Integer.valueOf(readNode("/sys/class/power_supply/battery/wc_tx_mfc_iin_from_uno"));
      Log.i(TAG, "updateVolCur vol : " + currVWPS + "  curr : " + currAmWPS);
   }

   /**
    * Returns the trimmed first line of a node: "-1" when the file cannot be opened or read, ""
    * when it is empty. Callers test for both strings as "no value".
    */
   private static String readNode(String filepath) {
      String result = "-1";
      Log.i(TAG, "readNodefilepath: " + filepath);
      BufferedReader br = null;
      try {
         br = new BufferedReader(new FileReader(filepath), 8096);
         result = br.readLine();
         if (result != null) {
            result = result.trim();
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         if (br != null) {
            try {
               br.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      if (result == null) {
         result = "";
      }
      return result;
   }

   /**
    * true saves the current transmit stop-capacity threshold and sets it to 1 for the test; false
    * writes the saved value back. Only successful writes are logged.
    */
   private void storeStopTH(boolean isBackup) {
      int result = -1;
      if (isBackup) {    // backup
         mSysfsVal_TH = readNode("/sys/class/power_supply/battery/wc_tx_stop_capacity");
         result = writeSysfs("/sys/class/power_supply/battery/wc_tx_stop_capacity", "1");
         if (result == 0) {
            Log.i(TAG, "Backup stop Theshold value : " + mSysfsVal_TH + "  And Set Threshold val as 1 tempoloary");
         }
      } else {    // restore
         result = writeSysfs("/sys/class/power_supply/battery/wc_tx_stop_capacity", mSysfsVal_TH);
         if (result == 0) {
            Log.i(TAG, "Restore stop Theshold : " + mSysfsVal_TH);
         }
      }
   }

   /**
    * Created on the main thread, so finish messages from the Timer task are handled here, where
    * views may be touched. Each message first stores the run's average for its path, then judges
    * it against that path's window. Normal, AFC and DC also pass through the hardware-parameter
    * check, which can force FAIL. Last, the overall result is recomputed.
    */
   private Handler mHandler = new Handler() {
      @Override public void handleMessage(Message msg) {
         Log.i(TAG, " mHandler msg.what: " + msg.what + " level : " + level + " avg : " + mCurrentAvg);
         if (msg.what == PASS_AFC) {
            imgCurrAcce.setImageResource(R.drawable.char_afc);
            type_result_afc.setText(mContext.getResources().getString(R.string.pass));
            type_result_afc.setBackgroundColor(Color.rgb(39, 158, 255));
            Log.i(TAG, "connectStatus char_afc");

            btn_start.setText(mContext.getResources().getString(R.string.auto_camera_loading));
            btn_start.setEnabled(false);

            mTimerHandler.postDelayed(mRunnable, 5000);

         } else {
            if (msg.what == FINISH_CURRENT_AM_NORMAL) {
               currAm_normal_avg.setText(String.valueOf(mCurrentAvg));
               mCurrentAvg_normal = mCurrentAvg;
            } else if (msg.what == FINISH_CURRENT_AM_AFC) {
               // In both-sides mode the value goes to the second-side view once the first side
               // passed and was unplugged; otherwise it goes to the first-side view.
               if (CHECK_BOTH_SIDE) {
                  if (isOtherSide()) {
                     currAm_afc_avg1.setText(String.valueOf(mCurrentAvg));
                  } else {
                     currAm_afc_avg.setText(String.valueOf(mCurrentAvg));
                  }
                  mCurrentAvg_afc = mCurrentAvg;

               } else {
                  currAm_afc_avg.setText(String.valueOf(mCurrentAvg));
                  mCurrentAvg_afc = mCurrentAvg;
               }
            } else if (msg.what == FINISH_CURRENT_AM_DIRECT) {
               if (CHECK_BOTH_SIDE) {
                  if (isOtherSide_DC()) {
                     currAm_direct_avg1.setText(String.valueOf(mCurrentAvg));
                  } else {
                     currAm_direct_avg.setText(String.valueOf(mCurrentAvg));
                  }
                  mCurrentAvg_direct = mCurrentAvg;
               } else {
                  currAm_direct_avg.setText(String.valueOf(mCurrentAvg));
                  mCurrentAvg_direct = mCurrentAvg;
               }
            } else if (msg.what == FINISH_CURRENT_AM_WIRELESS) {
               currAm_wireless_avg.setText(String.valueOf(mCurrentAvg));
               mCurrentAvg_wireless = mCurrentAvg;
            } else if (msg.what == FINISH_CURRENT_AM_WPS) {
               currAm_wps_avg.setText(String.valueOf(mCurrentAvg));
               mCurrentAvg_wps = mCurrentAvg;
            }

            // Normal charger: a high-SOC pass shows "ok" in place of the value, and a mid-run
            // disconnect shows "Disconnected" with a check label.
            if (msg.what == FINISH_CURRENT_AM_NORMAL) {
               int result_type = checkSpec("NORMAL", mCurrentAvg, 0);
               doHWparamOperation();
               if (isPASSShortResult() == false) {
                  Log.i(TAG, "[NORMAL] Short detected. FAIL");
                  currAm_normal_avg.setText("Detected");
                  result_type = RESULT_FAIL;
               }
               if (result_type == RESULT_PASS) {
                  total_result_normal = RESULT_PASS;
                  currAm_normal_avg.setBackgroundColor(Color.rgb(39, 158, 255));
               } else if (result_type == RESULT_FAIL) {
                  total_result_normal = RESULT_FAIL;
                  currAm_normal_avg.setBackgroundColor(Color.rgb(255, 99, 93));
               } else if (result_type == RESULT_BATT_CUT_PASS) {
                  total_result_normal = RESULT_BATT_CUT_PASS;
                  currAm_normal_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                  currAm_normal_avg.setText(getString(R.string.ok));
               } else if (result_type == RESULT_FAIL_DISCONNECT) {
                  total_result_normal = RESULT_FAIL_DISCONNECT;
                  currAm_normal_avg.setText("Disconnected");
                  currAm_normal_avg.setBackgroundColor(Color.rgb(255, 191, 0));
                  type_result_normal.setText(mContext.getResources().getString(R.string.check));
                  type_result_normal.setBackgroundColor(Color.rgb(255, 99, 93));
               } else {
                  Log.i(TAG, "No case FINISH_CURRENT_AM_NORMAL, result : " + result_type);
               }

            } else if (msg.what == FINISH_CURRENT_AM_AFC) {
               int result_type = checkSpec("AFC", mCurrentAvg, 0);
               // Reading the counters again after the run catches shorts or AFC/DCD errors that
               // rose while charging; an unrecovered rise turns this result into FAIL.
               doHWparamOperation();
               if (isPASSShortResult() == false) {
                  Log.i(TAG, "[AFC] Short detected. FAIL");
                  currAm_afc_avg.setText("Detected");
                  result_type = RESULT_FAIL;
               }
               if (result_type == RESULT_PASS) {
                  // First-side AFC pass in both-sides mode: the second side is set to FAIL until
                  // it is measured. If the second-side direct result already passed, the
                  // second-side AFC result is set to pass as well.
                  if (CHECK_BOTH_SIDE) {
                     if (isOtherSide()) {
                        total_result_afc1 = RESULT_PASS;
                        currAm_afc_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                     } else {
                        total_result_afc = RESULT_PASS;
                        total_result_afc1 = RESULT_FAIL;
                        currAm_afc_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                        if(total_result_direct1 >= RESULT_PASS) {
                           total_result_afc1 = RESULT_PASS;
                           currAm_afc_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                        }
                     }
                  } else {
                     total_result_afc = RESULT_PASS;
                     currAm_afc_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                  }
               } else if (result_type == RESULT_FAIL) {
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
               } else if (result_type == RESULT_BATT_CUT_PASS) {
                  if (CHECK_BOTH_SIDE) {
                     if (isOtherSide()) {
                        total_result_afc1 = RESULT_BATT_CUT_PASS;
                        currAm_afc_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                        currAm_afc_avg1.setText(getString(R.string.ok));
                     } else {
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
                  } else {
                     total_result_afc = RESULT_BATT_CUT_PASS;
                     currAm_afc_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                     currAm_afc_avg.setText(getString(R.string.ok));
                  }
               } else if (result_type == RESULT_FAIL_DISCONNECT) {
                  // A disconnect is stored in the first-side AFC field in both modes.
                  total_result_afc = RESULT_FAIL_DISCONNECT;
                  currAm_afc_avg.setText("Disconnected");
                  currAm_afc_avg.setBackgroundColor(Color.rgb(255, 191, 0));
                  type_result_afc.setText(mContext.getResources().getString(R.string.check));
                  type_result_afc.setBackgroundColor(Color.rgb(255, 99, 93));
               } else {
                  Log.i(TAG, "No case FINISH_CURRENT_AM_AFC, result : " + result_type);
               }
            } else if (msg.what == FINISH_CURRENT_AM_DIRECT) {
               int result_type = checkSpec("DC", mCurrentAvg, 0);
               doHWparamOperation();
               if (isPASSShortResult() == false) {
                  Log.i(TAG, "[DC] Short detected. FAIL");
                  currAm_direct_avg.setText("Detected");
                  result_type = RESULT_FAIL;
               }
               if (result_type == RESULT_PASS) {
                  Log.i(TAG, "[DirectCharger] PASS");
                  // DC uses the same side logic as AFC: a first-side pass sets the second side to
                  // FAIL, unless the second-side AFC result already passed.
                  if (CHECK_BOTH_SIDE) {
                     if (isOtherSide_DC()) {
                        total_result_direct1 = RESULT_PASS;
                        currAm_direct_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                     } else {
                        total_result_direct = RESULT_PASS;
                        total_result_direct1 = RESULT_FAIL;
                        currAm_direct_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                        if(total_result_afc1 >= RESULT_PASS) {
                           total_result_direct1 = RESULT_PASS;
                           currAm_direct_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                        }
                     }
                  } else {
                     total_result_direct = RESULT_PASS;
                     currAm_direct_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                  }
               } else if (result_type == RESULT_FAIL) {
                  Log.i(TAG, "[DirectCharger] FAIL");
                  if (CHECK_BOTH_SIDE) {
                     if (isOtherSide_DC()) {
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
               } else if (result_type == RESULT_BATT_CUT_PASS) {
                  if (CHECK_BOTH_SIDE) {
                     if (isOtherSide_DC()) {
                        total_result_direct1 = RESULT_BATT_CUT_PASS;
                        currAm_direct_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                        currAm_direct_avg1.setText(getString(R.string.ok));
                     } else {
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
                  } else {
                     total_result_direct = RESULT_BATT_CUT_PASS;
                     currAm_direct_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                     currAm_direct_avg.setText(getString(R.string.ok));
                  }
               } else if (result_type == RESULT_FAIL_DISCONNECT) {
                  total_result_direct = RESULT_FAIL_DISCONNECT;
                  currAm_direct_avg.setText("Disconnected");
                  currAm_direct_avg.setBackgroundColor(Color.rgb(255, 191, 0));
                  type_result_direct.setText(mContext.getResources().getString(R.string.check));
                  type_result_direct.setBackgroundColor(Color.rgb(255, 99, 93));
               } else {
                  Log.i(TAG, "No case FINISH_CURRENT_AM_DIRECT, result : " + result_type);
               }
            } else if (msg.what == FINISH_CURRENT_AM_WIRELESS) {
               // Wireless gets no hardware-parameter check, and a disconnect code falls through to
               // the log.
               int result_type = checkSpec("WIRELESS", mCurrentAvg, 0);
               if (result_type == RESULT_PASS) {
                  total_result_wireless = RESULT_PASS;
                  currAm_wireless_avg.setBackgroundColor(Color.rgb(39, 158, 255));
               } else if (result_type == RESULT_FAIL) {
                  total_result_wireless = RESULT_FAIL;
                  currAm_wireless_avg.setBackgroundColor(Color.rgb(255, 99, 93));
               } else if (result_type == RESULT_BATT_CUT_PASS) {
                  total_result_wireless = RESULT_BATT_CUT_PASS;
                  currAm_wireless_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                  currAm_wireless_avg.setText(getString(R.string.ok));
               } else {
                  Log.i(TAG, "No case FINISH_CURRENT_AM_WIRELESS, result : " + result_type);
               }
            } else if (msg.what == FINISH_CURRENT_AM_WPS) {
               // A sharing pass switches sharing off and resets its UI. A fail leaves sharing on
               // so the run can be repeated. With no receiver type chosen, nothing is judged.
               if (wps_mode == 2) {    // gear

                  int result_type = checkSpec("WPS_2", mCurrentAvg, mVoltageAvg);

                  if (result_type == RESULT_PASS) {
                     total_result_wps = RESULT_PASS;
                     currAm_wps_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                     type_result_wps.setText(mContext.getResources().getString(R.string.pass));
                     type_result_wps.setBackgroundColor(Color.rgb(39, 158, 255));
                     mToggle_wps_btn = false;
                     imgCurrAcce.setImageResource(R.drawable.char_normal);
                     rd_wps_mode.setVisibility(View.GONE);
                     btn_start.setVisibility(View.GONE);
                     mTimerHandler.removeMessages(0);
                     tg_wps_en.setChecked(false);
                     setEnableWirelessPowerSharing(false);

                  } else if (result_type == RESULT_FAIL) {
                     total_result_wps = RESULT_FAIL;
                     currAm_wps_avg.setBackgroundColor(Color.rgb(255, 99, 93));
                  } else {
                     Log.i(TAG, "No case WPS_2, result : " + result_type);
                  }

               } else if (wps_mode == 1) {    // phone

                  int result_type = checkSpec("WPS_1", mCurrentAvg, mVoltageAvg);
                  if (result_type == RESULT_PASS) {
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
                  } else if (result_type == RESULT_FAIL) {
                     Log.i(TAG, "avg_current : " + result_current + " avg_voltage : " + result_voltage);
                     total_result_wps = RESULT_FAIL;
                     currAm_wps_avg.setBackgroundColor(Color.rgb(255, 99, 93));
                  } else {
                     Log.i(TAG, "No case WPS_1, result : " + result_type);
                  }
               }

            }
            // The overall label is recomputed after every finished run, so a later fail can turn
            // an earlier overall pass back into fail.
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
   /**
    * Labels looked up only on screens 480 px wide or narrower, where onCreate shrinks their text.
    */
   static TextView txt_nor;
   static TextView txt_afc;
   static TextView txt_wire;
   static TextView txt_direct;

}
