/*
 * Runs a manual charger test that marks each of four charging paths (normal, AFC, wireless and
 * direct) as pass, fail or na, then reports the outcome. A battery broadcast receiver reads the
 * plug type, swaps the accessory image and calls the static result functions. Those functions post
 * delayed sysfs checks, set the shared static result strings and icons, and call
 * chargerResultCheck to update the static completion flags. The start button puts the device to
 * sleep and schedules a timer task that samples the battery current five times, averages the
 * middle three and hands the average to mHandler. The pass, fail and skip buttons build an
 * &&-joined total string, send it with a bundle list and a GD result, and finish the activity.
 * Past handleOnCreate, onCreate ends the activity on every path: NA for an excepted test, an
 * immediate pass when charger history is set, and otherwise a pass right after setting the layout.
 */
package com.samsung.android.app.mobiledoctor.manual;

import static com.samsung.android.app.mobiledoctor.DeviceInfoManager.mHistoryCharger;
import static com.samsung.android.app.mobiledoctor.DeviceInfoManager.mTablet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import com.samsung.android.compat.SemCompat;

public class MobileDoctor_Manual_Charger extends MobileDoctorBaseActivity {
    private static String TAG = MobileDoctor_Manual_Charger.class.getSimpleName();

    /**
     * Average-current labels, static so the static result and animation helpers can reach them;
     * init looks them up by id and hides them.
     */
    static TextView currAm_normal;
    static TextView currAm_afc;
    static TextView currAm_wireless;

    /**
     * Large image of the accessory currently detected; the receiver and the delayed checks switch
     * it between USB, normal, AFC, wireless and direct drawables, using the _t set on large
     * tablets.
     */
    private static ImageView imgCurrAcce;

    /**
     * Three indicator images per charger path; imgIconSet lights one of na, fail or pass in each
     * trio and dims the other two.
     */
    private static ImageView img_fail_normal;
    private static ImageView img_pass_normal;
    private static ImageView img_na_normal;
    private static ImageView img_fail_afc;
    private static ImageView img_pass_afc;
    private static ImageView img_na_afc;
    private static ImageView img_fail_wireless;
    private static ImageView img_pass_wireless;
    private static ImageView img_na_wireless;
    private static ImageView img_fail_directChar;
    private static ImageView img_na_directChar;
    private static ImageView img_pass_directChar;

    /**
     * Text sent to sendDiagResult after the Charger|| prefix: overall, normal, AFC and wireless
     * results, then the normal, AFC and wireless averages, then the direct result and direct
     * average, all joined with &&.
     */
    private static String mTotalResult;
    /**
     * Set once sendResult gets past its checks, so any later call returns early and this instance
     * sends its pass result at most once.
     */
    public boolean bSentResult = false;

    public int[] tmp_array = {0, 0, 0, 0, 0};
    public int cnt = 1;

    static Button btn_start;

    /**
     * Per-path outcome: pass, fail, na, skip or empty. Static, so the static result functions, the
     * delayed runnables and chargerResultCheck all share one copy for the whole process.
     */
    private static String wirelessResult;
    private static String afcResult;
    private static String normalResult;
    private static String directResult;

    /**
     * Trimmed averages of the current samples, copied from mCurrentAvg by mHandler when a FINISH
     * message arrives; they are reported in the total string and the GD result.
     */
    private static int currAmNormal;
    private static int currAmAfc;
    private static int currAmWireless;
    private static int currAmWDirect;

    public static Activity activityChager;

    /**
     * Running sum of the samples taken by the timer task, then the trimmed average; reset to 0
     * after each completed run and on every start press.
     */
    public int result_current = 0;
    /**
     * Last completed average, read by mHandler when a FINISH message arrives.
     */
    public int mCurrentAvg = 0;

    public static Animation anim;

    /**
     * Created and released within the timer task only to turn the screen on once sampling ends.
     */
    PowerManager.WakeLock mWakeLock;
    PowerManager mPowerManager = null;

    /**
     * Plug type from the last battery broadcast: 0 when unplugged, otherwise a BatteryManager
     * value (1 AC, 2 USB, 4 wireless). The start button, the timer task and the key handler all
     * branch on it.
     */
    public int plugType = 0;
    public int level = 0;

    /**
     * Highest and lowest of the five samples, dropped before averaging and reset to 0 afterwards.
     */
    public int min = 0;
    public int max = 0;

    /**
     * Samples of the current run, added on the timer thread and cleared after averaging or on a
     * new start press.
     */
    public ArrayList<Integer> arrayList = new ArrayList<>();
    /**
     * Set in onCreate for tablets whose width is 800 px or less; when set, the phone drawables are
     * used instead of the _t ones. Nothing here clears it, so it stays set for the process.
     */
    private static boolean displaySIcon = false;

    /**
     * These static flags are shared by every instance in the process and are only updated through
     * init, chargerResultCheck and the result functions.
     */
    static boolean checkAllPass = false;
    /**
     * True once no path is fail, that is, every path is pass, na or empty; sendResult refuses to
     * send until then, and only init sets it back to false.
     */
    static boolean finishedTest = false;
    /**
     * Cleared again right after each result function and the PASS_AFC message call
     * chargerResultCheck.
     */
    static boolean checkNullResult = false;     // if all result still null return true
    /**
     * Application context saved in onCreate, used by the static methods for toasts, resources and
     * the power service.
     */
    private static Context mContext;

    /**
     * Drives timerJob; the job cancels it after the fifth sample, and each start press replaces
     * it.
     */
    Timer timer;
    static Button batteryInfo;

    private Handler connectionCheckHandler = new Handler();

    /**
     * Progress thread handle, volatile so the synchronized start and stop methods and other
     * readers see the latest value; null means no thread is recorded.
     */
    private volatile Thread theProgressBarThread1;

    /**
     * At most one dialog is stored at a time: startLoading shows one only when this is null, and
     * every dismiss path sets it back to null.
     */
    public ProgressDialog loadingDialog;

    /**
     * Message codes for mHandler: the three FINISH codes store the finished average under the
     * matching path, and PASS_AFC marks AFC as passed.
     */
    private static final int FINISH_CURRENT_AM_NORMAL = 1;
    private static final int FINISH_CURRENT_AM_AFC = 2;
    private static final int FINISH_CURRENT_AM_WIRELESS = 3;
    private static final int PASS_AFC = 4;
    boolean isMenu = false;

    /**
     * Vendor battery broadcast and its plug type extra; when this action arrives the receiver
     * reads sec_plug_type in place of BatteryManager.EXTRA_PLUGGED.
     */
    public static final String ACTION_SEC_BATTERY_EVENT = "com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT";
    public static final String EXTRA_SEC_PLUG_TYPE_SUMMARY = "sec_plug_type";

    private int[] mList;
    /**
     * Guards unregisterReceiver in onDestroy, so it runs only when this flag says the receiver is
     * registered.
     */
    boolean mIsRegistered = false;

     /**
      * Bundles accumulated by sendData; each call appends one and sends the whole list, so a
      * second send in the same instance carries two entries.
      */
     private List<GDBundle> mChargerAcc = new ArrayList<GDBundle>();

    /**
     * Reacts to either battery broadcast: takes the plug type and level, logs several sysfs nodes,
     * then updates the accessory image and results by plug type. USB only dismisses the loading
     * dialog, wireless passes the wireless path, unplugged just resets the image, and AC passes
     * the normal path and queues the delayed AFC and direct checks.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String HvSysFsVal = null;
            String directCharg_status = null;
            String batt_soc = null;
            String directCharg_step = null;
            String directCharg_curr = null;

            if (action.equals(ACTION_SEC_BATTERY_EVENT)) {
                // The vendor event carries no level extra here, so the level comes from the sticky
                // battery intent instead.
                plugType = intent.getIntExtra(EXTRA_SEC_PLUG_TYPE_SUMMARY, 0);
                level  = getBatteryLevel();
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            }
            Log.i(TAG, "mBroadcastReceiver - plugType : " + plugType + " level : " + level);

            // These reads only feed the log line below; readNode already turns an unreadable node
            // into -1, so this catch covers any other failure.
            try {
                HvSysFsVal = readNode("/sys/class/power_supply/battery/hv_charger_status");
                directCharg_status  = readNode("/sys/class/power_supply/battery/direct_charging_status");
                batt_soc = readNode("/sys/class/power_supply/battery/capacity");
                directCharg_step = readNode("/sys/class/power_supply/battery/direct_charging_step");
                directCharg_curr = readNode("/sys/class/power_supply/battery/batt_current_ua_now");
            } catch (Exception e) {
                directCharg_status = "0";
            }
            Log.i(TAG,"BATT_SOC "+batt_soc+" DIRECT_CHARG_STATUS : "+directCharg_status+" DIRECT_CHARG_STEP :  "+directCharg_step+
                    " DIRECT_CHARG_CURR : "+directCharg_curr);

            // Large tablets use the _t drawables; phones and small tablets (displaySIcon) take the
            // else branch, which applies the same logic.
            if (mTablet && !displaySIcon) {
                if (plugType == BatteryManager.BATTERY_PLUGGED_USB) {
                    imgCurrAcce.setImageResource(R.drawable.char_usb_t);
                    Log.i(TAG, "connectStatus char_usb_t");
                    endLoading();
                    Log.i(TAG,"Reconnecting popup");
                } else if (plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                    imgCurrAcce.setImageResource(R.drawable.char_wireless_t);
                    wirelessResult_func(true);
                    Log.i(TAG, "connectStatus char_wireless_t");
                } else if (plugType == 0) {
                    imgCurrAcce.setImageResource(R.drawable.char_normal_t);
                    Log.i(TAG, "Unplugged set image char_normal_t");
                } else if (plugType == BatteryManager.BATTERY_PLUGGED_AC) {
                    imgCurrAcce.setImageResource(R.drawable.char_normal_t);
                    normalResult_func(true);
                    Log.i(TAG, "connectStatus char_normal");
                    afcResult_func();
                    directResult_func();
                }
            } else {
                if (plugType == BatteryManager.BATTERY_PLUGGED_USB) {
                    imgCurrAcce.setImageResource(R.drawable.char_usb);
                    Log.i(TAG, "connectStatus char_usb");
                    endLoading();
                    Log.i(TAG, "Reconnecting popup");
                } else if (plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                    imgCurrAcce.setImageResource(R.drawable.char_wireless);
                    wirelessResult_func(true);
                    Log.i(TAG, "connectStatus char_wireless");
                } else if (plugType == 0) {
                    imgCurrAcce.setImageResource(R.drawable.char_normal);
                    Log.i(TAG, "Unplugged set image char_normal");
                } else if (plugType == BatteryManager.BATTERY_PLUGGED_AC) {
                    imgCurrAcce.setImageResource(R.drawable.char_normal);
                    normalResult_func(true);
                    Log.i(TAG, "connectStatus char_normal");
                    afcResult_func();
                    directResult_func();
                }
            }
        }
    };

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
     * intent without listening for new ones. Its level extra is the battery percent, or -1 when it
     * is absent. From Android O the call passes RECEIVER_EXPORTED.
     */
    private int getBatteryLevel() {
        // get battery level
        int level = -1;
        Intent batteryStatus = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
        } else {
            batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        return level;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may handle creation itself; when it returns true nothing else here runs.
        if (handleOnCreate()) {
            return;
        }

        // Tests excluded for this device report NA with empty values and zero averages, and the
        // activity closes at once.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "[total count] na");
            setGdResult(ResultType.NA, "", "", "", "", 0, 0, 0);
            finish();
            return;
        }

        // Kept in a static field so the static result helpers have a context for toasts and system
        // services.
        mContext = getApplicationContext();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Example: a tablet reporting 800 px wide sets displaySIcon, so every image call picks the
        // phone drawables; at 801 px the _t set is kept.
        if (width<=800 && mTablet){
            Log.i(TAG,"Display small Icon!!  width: "+width+" height : "+height+"DeviceInfoManager.mTablet : "+mTablet);
            displaySIcon = true;
        }
        // With a charger pass already in history, every path is reported as pass with the stored
        // averages, and the activity closes without running the test.
        if (mHistoryCharger) {
            Toast.makeText(this, R.string.eng_pass, Toast.LENGTH_SHORT).show();
            mTotalResult = "pass&&pass&&pass&&pass&&" + currAmNormal + "&&" + currAmAfc + "&&" + currAmWireless + "&&pass&&" + currAmWDirect;
            sendData();
            finish();
            sendDiagResult("Charger||" + mTotalResult);

            setGdResult(ResultType.PASS, "pass", "pass", "pass", "pass", currAmNormal, currAmAfc, currAmWDirect);
            Log.i(TAG, "[total count] pass");
            return;
        }
        Log.i(TAG, "onCreate()");
        setContentView(R.layout.accessory_charger);

        // After the layout is set, the result is reported as pass with the current static values
        // and the activity finishes.
        setGdResult(ResultType.PASS, "pass", "pass", "pass", "pass", currAmNormal, currAmAfc, currAmWDirect);
        finish();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");

        if (mIsRegistered){
            mIsRegistered = false;
            unregisterReceiver(mBroadcastReceiver);
        }
        super.onDestroy();
    }

    /**
     * Resets the per-run results to "fail" and the averages to 0, then marks unsupported charger
     * types "na". The static flags checkAllPass and finishedTest are reset here as well.
     */
    public void init() {

        // Results start as fail rather than empty, so finishedTest stays false until each
        // supported path has passed and each unsupported one has been set to na below.
        normalResult = "fail";
        mTotalResult = "";
        checkAllPass = false;
        finishedTest = false;

        currAmAfc = 0;
        currAmWireless = 0;
        currAmNormal = 0;

        // set initial image
        if (mTablet && !displaySIcon) {
            Log.i(TAG,"mTablet - "+mTablet);
            imgCurrAcce.setImageResource(R.drawable.char_usb_t);
        } else {
            imgCurrAcce.setImageResource(R.drawable.char_usb);
        }

        // set normal
        imgIconSet("normal", false, true, false);
        // The labels are looked up here, so setAnim and mHandler depend on init having run first.
        currAm_normal = (TextView) findViewById(R.id.currentNormal);
        currAm_normal.setText(getString(R.string.ready_test));

        // set afc
        imgIconSet("afc", false, true, false);
        currAm_afc = (TextView) findViewById(R.id.currentAfc);
        currAm_afc.setText(getString(R.string.ready_test));
        afcResult = "fail";


        // set wireless
        imgIconSet("wireless", false, true, false);
        currAm_wireless = (TextView) findViewById(R.id.currentwireless);
        currAm_wireless.setText(getString(R.string.ready_test));
        wirelessResult = "fail";

        // set directCharge
        imgIconSet("direct", false, true, false);
        directResult = "fail";

        // make am disappear
        currAm_normal.setVisibility(View.GONE);
        currAm_afc.setVisibility(View.GONE);
        currAm_wireless.setVisibility(View.GONE);

        // check if the model supports afc(samsung)
        File afc_node = new File("/sys/class/sec/switch/afc_disable");
        File afc_node2 = new File("/sys/class/sec/afc/afc_disable");
        // && binds tighter than ||, so AFC is na when neither afc_disable node exists and the
        // model matches none of the listed names, or whenever the model contains A102U. Example:
        // an A51 model with no nodes keeps AFC testable, while an A102U model is na even if a node
        // exists.
        if (!afc_node.exists() && !afc_node2.exists() && !Build.MODEL.contains("A91") && !Build.MODEL.contains("A71")
                && !Build.MODEL.contains("A51") && !Build.MODEL.contains("A52") && !Build.MODEL.contains("A72") &&
                !Build.MODEL.contains("G891A") && !Build.MODEL.contains("G892A") || Build.MODEL.contains("A102U")) {
            Log.i(TAG, "file exist - Not_Support AFC");
            afcResult = "na";
            imgIconSet("afc", true, false, false);
        }// end of contain afc
        else {
            Log.i(TAG, "file exist - Support AFC");
        }

        // The default of 0 marks wireless as absent if the read throws; an unreadable node gives
        // -1 from readNode, which also counts as absent.
        String WirelessCharg_nodeVal = "0";
        try {
            WirelessCharg_nodeVal = readNode("/sys/class/power_supply/wireless/present");
        } catch (Exception e){}
        Log.i(TAG, " mTablet : " + mTablet + " WirelessCharg_nodeVal : " + WirelessCharg_nodeVal);

        // Wireless is tested on a phone whose wireless present node reads 1, or on any model
        // matching the listed names regardless of that node; every other device gets na.
        if ((!mTablet && ("1".equals(WirelessCharg_nodeVal))) || Build.MODEL.contains("G92") || Build.MODEL.contains("G93")
                || Build.MODEL.contains("N92") || Build.MODEL.contains("W2017") || Build.MODEL.contains("W2018")
                || Build.MODEL.contains("G89") || Build.MODEL.contains("G95") || Build.MODEL.contains("N93") || Build.MODEL.contains("N95")
                || Build.MODEL.contains("G96") || Build.MODEL.contains("N96")  || Build.MODEL.contains("G97") || Build.MODEL.contains("SC-01K")
                || Build.MODEL.contains("SCV37") || Build.MODEL.contains("SC-02K") || Build.MODEL.contains("SCV38")
                || Build.MODEL.contains("SC-03K") || Build.MODEL.contains("SCV39") || Build.MODEL.contains("SC-01L")
                || Build.MODEL.contains("SCV40") || Build.MODEL.contains("F90") || Build.MODEL.contains("SCV41")
                || Build.MODEL.contains("SCV42") || Build.MODEL.contains("SC-04L") || Build.MODEL.contains("SC-03L") || Build.MODEL.contains("SCV44")) {
            Log.i(TAG, " Support wirelessCharger");
        } else {
            wirelessResult = "na";
            imgIconSet("wireless", true, false, false);
        }

        // check if the model supports direct charging
        if (!isSupportDIRECT()) {
            Log.i(TAG, "Not Support Direct Charging");
            directResult = "na";
            imgIconSet("direct", true, false, false);
        }


    }

    /**
     * Packs the four path results and the normal, AFC and direct averages into a GdResultTxt
     * tagged Charger, wraps it in a builder with the diag code, and hands it to setResult. Callers
     * pass either the live static values or fixed strings such as pass or skip.
     */
    private void setGdResult(ResultType resultType, String normalResult_gd, String afcResult_gd, String wirelessResult_gd, String directResult_gd, int currAmNormal_gd, int currAmAfc_gd, int currAmWDirect_gd) {
        GdResultTxt resultTxt = new GdResultTxt("BW", "Charger", Utils.getResultString(resultType));
        resultTxt.addValue("Normal", normalResult_gd);
        resultTxt.addValue("Afc", afcResult_gd);
        resultTxt.addValue("Wireless", wirelessResult_gd);
        resultTxt.addValue("Direct", directResult_gd);
        resultTxt.addValue("Normal_Avg", currAmNormal_gd);
        resultTxt.addValue("Afc_Avg", currAmAfc_gd);
        resultTxt.addValue("Direct_Avg", currAmWDirect_gd);
        GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt);
        setResult(resultType, builder);
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(ResultType.NA, "", "", "", "", 0, 0, 0);
    }

    @Override
    protected void setGdResult(ResultType resultType, GDBundle bundle, int result) {
        setGdResult(resultType, normalResult, afcResult, wirelessResult, directResult, currAmNormal, currAmAfc, currAmWDirect);
    }

    /**
     * Lights one indicator of a path's trio and dims the other two. The first true flag in the
     * order na, fail, pass wins; all false, or an unknown name, leaves the images untouched.
     * Example: ("afc", true, false, false) shows na_active with fail and pass inactive. Large
     * tablets get the _t drawables and return before the phone branch.
     */
    private static void imgIconSet(String iconName, boolean na, boolean fail, boolean pass) {
        if (mTablet && !displaySIcon) {
            if (iconName.equals("normal")) { // Normal Charger
                if (na) {
                    img_na_normal.setImageResource(R.drawable.na_active_t);
                    img_fail_normal.setImageResource(R.drawable.fail_inactive_t);
                    img_pass_normal.setImageResource(R.drawable.pass_inactive_t);
                } else if (fail) {
                    img_na_normal.setImageResource(R.drawable.na_inactive_t);
                    img_fail_normal.setImageResource(R.drawable.fail_active_t);
                    img_pass_normal.setImageResource(R.drawable.pass_inactive_t);
                } else if (pass) {
                    img_na_normal.setImageResource(R.drawable.na_inactive_t);
                    img_fail_normal.setImageResource(R.drawable.fail_inactive_t);
                    img_pass_normal.setImageResource(R.drawable.pass_active_t);
                }
            } else if (iconName.equals("afc")) { // AFC Charger
                if (na) {
                    img_na_afc.setImageResource(R.drawable.na_active_t);
                    img_fail_afc.setImageResource(R.drawable.fail_inactive_t);
                    img_pass_afc.setImageResource(R.drawable.pass_inactive_t);
                } else if (fail) {
                    img_na_afc.setImageResource(R.drawable.na_inactive_t);
                    img_fail_afc.setImageResource(R.drawable.fail_active_t);
                    img_pass_afc.setImageResource(R.drawable.pass_inactive_t);
                } else if (pass) {
                    img_na_afc.setImageResource(R.drawable.na_inactive_t);
                    img_fail_afc.setImageResource(R.drawable.fail_inactive_t);
                    img_pass_afc.setImageResource(R.drawable.pass_active_t);
                }
            } else if (iconName.equals("wireless")) { // Wireless Charger
                if (na) {
                    img_na_wireless.setImageResource(R.drawable.na_active_t);
                    img_fail_wireless.setImageResource(R.drawable.fail_inactive_t);
                    img_pass_wireless.setImageResource(R.drawable.pass_inactive_t);
                } else if (fail) {
                    img_na_wireless.setImageResource(R.drawable.na_inactive_t);
                    img_fail_wireless.setImageResource(R.drawable.fail_active_t);
                    img_pass_wireless.setImageResource(R.drawable.pass_inactive_t);
                } else if (pass) {
                    img_na_wireless.setImageResource(R.drawable.na_inactive_t);
                    img_fail_wireless.setImageResource(R.drawable.fail_inactive_t);
                    img_pass_wireless.setImageResource(R.drawable.pass_active_t);
                }
            } else if (iconName.equals("direct")) { // Direct Charger
                if (na) {
                    img_na_directChar.setImageResource(R.drawable.na_active_t);
                    img_fail_directChar.setImageResource(R.drawable.fail_inactive_t);
                    img_pass_directChar.setImageResource(R.drawable.pass_inactive_t);
                } else if (fail) {
                    img_na_directChar.setImageResource(R.drawable.na_inactive_t);
                    img_fail_directChar.setImageResource(R.drawable.fail_active_t);
                    img_pass_directChar.setImageResource(R.drawable.pass_inactive_t);
                } else if (pass) {
                    img_na_directChar.setImageResource(R.drawable.na_inactive_t);
                    img_fail_directChar.setImageResource(R.drawable.fail_inactive_t);
                    img_pass_directChar.setImageResource(R.drawable.pass_active_t);
                }
            }
            return;
        } else {
            if (iconName.equals("normal")) {
                if (na) {
                    img_na_normal.setImageResource(R.drawable.na_active);
                    img_fail_normal.setImageResource(R.drawable.fail_inactive);
                    img_pass_normal.setImageResource(R.drawable.pass_inactive);
                } else if (fail) {
                    img_na_normal.setImageResource(R.drawable.na_inactive);
                    img_fail_normal.setImageResource(R.drawable.fail_active);
                    img_pass_normal.setImageResource(R.drawable.pass_inactive);
                } else if (pass) {
                    img_na_normal.setImageResource(R.drawable.na_inactive);
                    img_fail_normal.setImageResource(R.drawable.fail_inactive);
                    img_pass_normal.setImageResource(R.drawable.pass_active);
                }
            } else if (iconName.equals("afc")) {
                if (na) {
                    img_na_afc.setImageResource(R.drawable.na_active);
                    img_fail_afc.setImageResource(R.drawable.fail_inactive);
                    img_pass_afc.setImageResource(R.drawable.pass_inactive);
                } else if (fail) {
                    img_na_afc.setImageResource(R.drawable.na_inactive);
                    img_fail_afc.setImageResource(R.drawable.fail_active);
                    img_pass_afc.setImageResource(R.drawable.pass_inactive);
                } else if (pass) {
                    img_na_afc.setImageResource(R.drawable.na_inactive);
                    img_fail_afc.setImageResource(R.drawable.fail_inactive);
                    img_pass_afc.setImageResource(R.drawable.pass_active);
                }
            } else if (iconName.equals("wireless")) {
                if (na) {
                    img_na_wireless.setImageResource(R.drawable.na_active);
                    img_fail_wireless.setImageResource(R.drawable.fail_inactive);
                    img_pass_wireless.setImageResource(R.drawable.pass_inactive);
                } else if (fail) {
                    img_na_wireless.setImageResource(R.drawable.na_inactive);
                    img_fail_wireless.setImageResource(R.drawable.fail_active);
                    img_pass_wireless.setImageResource(R.drawable.pass_inactive);
                } else if (pass) {
                    img_na_wireless.setImageResource(R.drawable.na_inactive);
                    img_fail_wireless.setImageResource(R.drawable.fail_inactive);
                    img_pass_wireless.setImageResource(R.drawable.pass_active);
                }
            } else if (iconName.equals("direct")) {
                if (na) {
                    img_na_directChar.setImageResource(R.drawable.na_active);
                    img_fail_directChar.setImageResource(R.drawable.fail_inactive);
                    img_pass_directChar.setImageResource(R.drawable.pass_inactive);
                } else if (fail) {
                    img_na_directChar.setImageResource(R.drawable.na_inactive);
                    img_fail_directChar.setImageResource(R.drawable.fail_active);
                    img_pass_directChar.setImageResource(R.drawable.pass_inactive);
                } else if (pass) {
                    img_na_directChar.setImageResource(R.drawable.na_inactive);
                    img_fail_directChar.setImageResource(R.drawable.fail_inactive);
                    img_pass_directChar.setImageResource(R.drawable.pass_active);
                }
            }
        }
    }

    /**
     * Updates the three static flags from the four result strings. Once everything has passed,
     * every later call returns early, so finishedTest and checkNullResult then keep their values.
     * Example: normal pass, direct pass, AFC na and wireless na sets finishedTest but not
     * checkAllPass, because na is not pass.
     */
    public static void chargerResultCheck(String afcResult, String wirelessResult, String normalResult, String directResult) {
        if (checkAllPass) {
            return;
        }            // if all results pass once, don't need to check again
        // Only an all-pass set shows the pass toast, and it shows once, since checkAllPass stays
        // true until init clears it.
        if ("pass".equals(afcResult) && "pass".equals(wirelessResult) && "pass".equals(normalResult) && "pass".equals(directResult)) {
            Toast.makeText(mContext, R.string.eng_pass, Toast.LENGTH_SHORT).show();
            checkAllPass = true;
        }
        // Pass, na and empty all count as finished here; a single fail leaves finishedTest
        // unchanged rather than setting it false.
        if (!"fail".equals(afcResult) && !"fail".equals(wirelessResult) && !"fail".equals(normalResult) && !"fail".equals(directResult)) {
            finishedTest = true;
        }
        // Only four empty strings set this; the result functions clear it right after calling
        // here.
        if (afcResult.equals("") && wirelessResult.equals("") && normalResult.equals("") && directResult.equals("")) {
            checkNullResult = true;
        }
    }

    /**
     * Does nothing once AFC has passed. Otherwise it waits 3 s on a Handler bound to the calling
     * thread's looper, then reads hv_charger_status: a positive number passes AFC and switches the
     * accessory image to AFC. Empty (an empty file) and -1 (an unreadable node) are only logged,
     * and AFC keeps its value. In every case the flags are refreshed afterwards.
     */
    public static void afcResult_func() {
        if ("pass".equals(afcResult)) {
            return;
        }
          new Handler().postDelayed(new Runnable() {
          @Override
           public void run() {
              String tmp = "0";
              try {
                  tmp = readNode("/sys/class/power_supply/battery/hv_charger_status");
              } catch(Exception e) {}
              Log.i(TAG, "hv_charger_status : " + tmp);
              // Example: 1 passes AFC, 0 leaves it unchanged, and -1 or empty skip the parse
              // entirely.
              if(!"".equals(tmp) && !"-1".equals(tmp)) {
                  if((Integer.parseInt(tmp)) > 0 ) {
                      imgIconSet("afc", false, false, true);
                      afcResult = "pass";
                      if (mTablet && !displaySIcon) {
                          imgCurrAcce.setImageResource(R.drawable.char_afc_t);
                      } else {
                          imgCurrAcce.setImageResource(R.drawable.char_afc);
                      }
                  }
              }else
                  Log.i(TAG, "No hv_charger_status node!!");
              chargerResultCheck(afcResult, wirelessResult, normalResult, directResult);
              checkNullResult = false;
          }

        }, 3000);

    }

    /**
     * A true stat passes the wireless path and its icon, and false sets fail. The == test works as
     * a pass check because each assignment of pass to this field uses the same string literal, and
     * it stops a passed path from being set back to fail.
     */
    public static void wirelessResult_func(boolean stat) {
        if (wirelessResult == "pass") {
            return;
        }            // check if already finished test
        if (stat) {
            imgIconSet("wireless", false, false, true);
            wirelessResult = "pass";
        } else {
            imgIconSet("wireless", false, true, false);
            wirelessResult = "fail";
        }

        chargerResultCheck(afcResult, wirelessResult, normalResult, directResult);
        checkNullResult = false;           // after checking results, set nullCheck to false
    }

    /**
     * Same pattern as the wireless path: true passes normal, false marks it fail, and a path
     * already at pass is left alone. The flags are refreshed after either change.
     */
    public static void normalResult_func(boolean stat) {
        if (normalResult == "pass") {
            return;
        }

        if (stat) {
            imgIconSet("normal", false, false, true);
            normalResult = "pass";

            // Only logs the pass string; nothing else reads it.
            Log.i(TAG, "getString(R.string.eng_pass) :"+mContext.getResources().getString(R.string.eng_pass));

        } else {
            imgIconSet("normal", false, true, false);
            normalResult = "fail";

        }

        chargerResultCheck(afcResult, wirelessResult, normalResult, directResult);
        checkNullResult = false;
    }

    /**
     * Attaches three of the six given animations to the average labels: the na-out one to normal,
     * the fail-out one to AFC and the pass-out one to wireless. The labels must already have been
     * set by init.
     */
    public static void setAnim(Animation anim_na_in_res, Animation anim_na_out_res, Animation anim_fail_in_res, Animation anim_fail_out_res, Animation anim_pass_in_res, Animation anim_pass_out_res) {
        currAm_normal.setAnimation(anim_na_out_res);
        currAm_afc.setAnimation(anim_fail_out_res);
        currAm_wireless.setAnimation(anim_pass_out_res);

    }


    /**
     * Reads the current node through GetTextFromFile and parses it, returning 0 when the node does
     * not exist or reads empty; the caller scales the value.
     */
    private int currentNow() {
        int iders = 0;
        String tmp = "";
        Log.i(TAG, "current Now Check ");

        if (new File("/sys/class/power_supply/battery/batt_current_ua_now").exists() == true) {
            Log.i(TAG, "file exist - currentNow");
            tmp = GetTextFromFile("/sys/class/power_supply/battery/batt_current_ua_now");
            // GetTextFromFile returns an empty string on failure, and this test keeps that out of
            // parseInt.
            if(!tmp.isEmpty() || !"".equals(tmp)) iders = Integer.parseInt(tmp);
        }  else {
            Log.i(TAG, "file not exist - currentNow");
        }
        Log.i(TAG, "currentNow - " + iders);

        return iders;
    }

    /*
     * To measure current from the battery
     */
    private TimerTask timerJob;

    /**
     * Builds, without scheduling, the task that takes one current sample per run on the timer
     * thread. Runs 1 to 4 add to the sum. Run 5 also drops the highest and lowest samples,
     * averages the rest, wakes the screen, resets the counters, cancels the timer and posts a
     * FINISH message for the path in use. The start button schedules it.
     */
    private void setCaptureTimerJob() {
        try{
            timerJob = new TimerTask() {
                @Override
                public void run() {
                    int curr_b4;
                    curr_b4 = currentNow();

                    // Magnitudes of 1000 or more are divided by 1000, truncating toward zero:
                    // 1523400 becomes 1523 and -2400 becomes -2, while 850 is kept as is.
                    if (curr_b4 >= 1000 || curr_b4 <= -1000) {
                        curr_b4 = curr_b4 / 1000;
                    }
                    Log.i(TAG, "curr_b4 : " + curr_b4);
                    arrayList.add(curr_b4);

                    // cnt begins at 1, so exactly five samples are summed; the timer is cancelled
                    // on the fifth, and the cnt++ below then leaves cnt at 1 for the next run.
                    if (cnt < 6) {
                        result_current += curr_b4;  // get 5 current values and add them to result_current
                        Log.i(TAG, "result_current : " + result_current + ((" cnt = ")) + cnt + " curr" + curr_b4);

                        if (cnt == 5) {               // When get 5 values from the timer, calculate their average
                            max = Collections.max(arrayList);
                            min = Collections.min(arrayList);

                            // Example: samples 1400, 1500, 1600, 1450 and 1550 sum to 7500;
                            // removing max 1600 and min 1400 leaves 4500, and 4500 / 3 gives an
                            // average of 1500, with integer division dropping any remainder.
                            result_current = result_current - max - min;

                            Log.i(TAG, "curr_max : " + max + " curr_min : " + min);
                            result_current = result_current / 3;

                            Log.i(TAG, "avg_current : " + result_current);
                            mCurrentAvg = result_current;

                            // The wake lock is taken with ACQUIRE_CAUSES_WAKEUP and released at
                            // once, which turns the screen on after the start button put the
                            // device to sleep; ON_AFTER_RELEASE keeps it lit a little longer.
                            mPowerManager = (PowerManager)mContext.getSystemService(POWER_SERVICE);
                            mWakeLock = mPowerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    | PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,"wakeLock");
                            mWakeLock.acquire();

                            if (mWakeLock != null) {
                                mWakeLock.release();
                                mWakeLock = null;
                            }

                            cnt = 0;
                            min = 0;
                            max = 0;
                            result_current = 0;

                            arrayList.clear();

                            timer.cancel();                                           // cancel timer

                            // plugType 1 is BATTERY_PLUGGED_AC and 4 is BATTERY_PLUGGED_WIRELESS.
                            // AC with AFC passed records an AFC average, wireless with wireless
                            // passed records a wireless average, and any other case records a
                            // normal average. The message goes to mHandler, so the label update
                            // leaves the timer thread.
                            if (afcResult.equals("pass") && plugType == 1) {
                                mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_AFC, 0);
                            } else if (wirelessResult.equals("pass") && plugType == 4) {
                                mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_WIRELESS, 0);
                            } else {
                                mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_NORMAL, 0);
                            }
                        }   // if( cnt == 5 )
                        cnt++;
                    }
                }
            };
        }catch(Exception e){}
    }


    @Override
    public void mOnClick(View v) {
        // Dispatches the four test buttons and passes any other view to the base class.
        switch (v.getId()) {
            case R.id.btn_fail:
                // Empty results become fail before the total string is built; directResult is used
                // as it stands.
                if (normalResult.equals("")) {
                    normalResult = "fail";
                }
                if (afcResult.equals("")) {
                    afcResult = "fail";
                }
                if (wirelessResult.equals("")) {
                    wirelessResult = "fail";
                }

                // Overall fail comes first, followed by the same field order that sendResult uses.
                mTotalResult = "fail&&" + normalResult + "&&" + afcResult + "&&" + wirelessResult + "&&" + currAmNormal + "&&" + currAmAfc + "&&" + currAmWireless + "&&" + directResult + "&&" + currAmWDirect;

                Log.i(TAG, "Accessory Charger test btn_fail mTotalResult : " + mTotalResult);
                sendData();
                Log.i(TAG, "Accessory Charger test finish");
                Toast.makeText(this, R.string.eng_fail, Toast.LENGTH_SHORT).show();
                finish();
                sendDiagResult("Charger||" + mTotalResult);

                setGdResult(ResultType.FAIL, normalResult, afcResult, wirelessResult, directResult, currAmNormal, currAmAfc, currAmWDirect);

                Log.i(TAG, "[total count] fail");
                break;

            case R.id.btn_pass:
                // Pass goes through sendResult, which does nothing until every path is pass, na or
                // empty and nothing has been sent yet.
                sendResult();
                break;
            case R.id.btn_skip:
                Log.i(TAG, "Accessory Charger test finish");
                Toast.makeText(this, R.string.skipped, Toast.LENGTH_SHORT).show();
                finish();
                // Skip reports skip for every path but still includes the averages measured so
                // far.
                mTotalResult = "skip&&skip&&skip&&skip&&"  + currAmNormal + "&&" + currAmAfc + "&&" + currAmWireless + "&&skip&&" + currAmWDirect;
                String GD_result = "Charger||" + mTotalResult;
                sendData();
                sendDiagResult(GD_result);

                setGdResult(ResultType.USKIP, "skip", "skip", "skip", "skip", currAmNormal, currAmAfc,currAmWDirect);
                Log.i(TAG, "[total count] Skip");
                break;

            case R.id.btn_start:

                // Sampling needs a charger: USB or unplugged only shows a toast.
                if (plugType == BatteryManager.BATTERY_PLUGGED_USB || plugType == 0) {
                    Toast.makeText(this, "Please Connect Charger", Toast.LENGTH_SHORT).show();
                } else {
                    // A second press restarts the run: the old timer is cancelled and the sample
                    // state reset, so the new run starts again at cnt 1.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                        cnt = 1;
                        min = 0;
                        max = 0;
                        result_current = 0;
                        arrayList.clear();
                    }

                    try {
                        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                        // goToSleep is guarded by a system permission; the API version decides
                        // between the framework call and the SemCompat wrapper.
                        if (SEPVerManager.getSEPApiVer() < 2402) {
                            pm.goToSleep(SystemClock.uptimeMillis());
                        } else {
                            SemCompat.semGoToSleep(pm, SystemClock.uptimeMillis());
                        }
                    } catch (SecurityException e) {
                        // Without that permission the device does not sleep, so the FINISH message
                        // for the current path is queued after 300 ms and records whatever
                        // mCurrentAvg holds, which is 0 before any completed run. Sampling is
                        // still scheduled below.
                        e.printStackTrace();
                        Log.e(TAG, "SecurityException");
                        if (afcResult.equals("pass") && plugType == 1) {
                            mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_AFC, 300);
                        } else if (wirelessResult.equals("pass") && plugType == 4) {
                            mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_WIRELESS, 300);
                        } else {
                            mHandler.sendEmptyMessageDelayed(FINISH_CURRENT_AM_NORMAL, 300);
                        }
                    }
                    setCaptureTimerJob();
                    timer = new Timer();
                    // The first sample comes after 1.3 s and then one per second, so the fifth
                    // sample and the average arrive about 5.3 s after the press.
                    timer.schedule(timerJob, 1300, 1000);   // run the capture timer job
                }
                break;
            default:
                super.mOnClick(v);
                return;
        }

    }

   private  void sendData() {
       // Adds a bundle with the four path results to mChargerAcc and sends the whole list as a
       // CHARGER_ACC notification.
       GDBundle bundle = new GDBundle("CHARGER_ACC_INFO");
       bundle.putString("NORMAL_RESULT", normalResult);
       bundle.putString("AFC_RESULT", afcResult);
       bundle.putString("DIRECT_RESULT", directResult);
       bundle.putString("WIRELESS_RESULT", wirelessResult);

       mChargerAcc.add(bundle);

       sendDiagMessage(new GDNotiBundle("CHARGER_ACC").putBundleList("CHARGER_ACC_LIST", mChargerAcc));
   }

    public static boolean isSupportDIRECT() {

        // Direct charging counts as supported when its status node holds 0 or 1; the -1 from an
        // unreadable node, an empty file or any other value means not supported.
        String batt_direct_test = "-1";

        try {
            batt_direct_test = readNode("/sys/class/power_supply/battery/direct_charging_status");
        } catch (Exception e) {}

        return ("1".equals(batt_direct_test)||"0".equals(batt_direct_test));
    }

    public static void directResult_func() {

        // Skips a path already set to na. Otherwise it waits 3.5 s, then passes direct charging
        // when the status node reads 1 or the battery capacity has reached the cut-off, and
        // refreshes the flags either way. Unlike the AFC check, it runs again even after a pass.
        if(directResult == "na"){
            Log.i(TAG, "SKIP NA ,  directResult " + directResult);
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String batt_soc = "0";
                String direct_status = "0";
                int charge_max_percent = 90;


                try {
                    direct_status = readNode("/sys/class/power_supply/battery/direct_charging_status");
                    batt_soc = readNode("/sys/class/power_supply/battery/capacity");
                } catch (Exception e) {
                    direct_status = "0";
                }

                // The cut-off is 90 percent, or 50 percent on models containing A70 or A80.
                // Example: capacity 92 on another model passes even if the status reads 0, and
                // capacity 60 on an A70 passes too.
                if(Build.MODEL.contains("A70") || Build.MODEL.contains("A80")){
                    charge_max_percent = 50;
                }

                Log.i(TAG, "direct_status : "+direct_status +" batt_soc : "+batt_soc+" cutVal : "+charge_max_percent);

                // An unreadable capacity node gives -1, which is below any cut-off.
                if ("1".equals(direct_status) || (Integer.parseInt(batt_soc) >=charge_max_percent)) {
                    if (mTablet && !displaySIcon) {
                        imgCurrAcce.setImageResource(R.drawable.char_direct_t);
                    } else {
                        imgCurrAcce.setImageResource(R.drawable.char_direct);
                    }
                    imgIconSet("direct", false, false, true);
                    directResult = "pass";
                }
                chargerResultCheck(afcResult, wirelessResult, normalResult, directResult);
                checkNullResult = false;
            }
        }, 3500);
    }

    // Checks direct charging and AFC status after a delay
    public void afc_and_direct_Result_func() {
        // if both results already passed, no need to check again
        if ("pass".equals(directResult) && "pass".equals(afcResult)) {
            return;
        }


        // After 1 s one branch runs: status 1 passes direct charging; otherwise hv status 1 passes
        // normal and asks mHandler to pass AFC 500 ms later; otherwise normal alone passes. The
        // direct branch sets its result without calling chargerResultCheck.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String tmp = "0";
                String direct_status = "0";
                try {
                    direct_status  = readNode("/sys/class/power_supply/battery/direct_charging_status");
                    tmp = readNode("/sys/class/power_supply/battery/hv_charger_status");
                } catch (Exception e) {
                    direct_status = "0";
                }
                Log.i(TAG," sysfsVal : "+tmp+" direct_status : "+direct_status);

                if ("1".equals(direct_status)) {
                    if (mTablet && !displaySIcon) {
                        imgCurrAcce.setImageResource(R.drawable.char_direct_t);
                    } else {
                        imgCurrAcce.setImageResource(R.drawable.char_direct);
                    }
                    imgIconSet("direct", false, false, true);
                    directResult = "pass";
                } else if ("1".equals(tmp)) {
                    normalResult_func(true);
                    Log.i(TAG, "connectStatus char_normal");
                    mHandler.sendEmptyMessageDelayed(PASS_AFC, 500);
                } else {
                    normalResult_func(true);
                    Log.i(TAG, "connectStatus char_normal");
                }
            }
        }, 1000);
    }

    /**
     * Created with the no-argument Handler constructor while the activity is constructed, so
     * messages posted from the timer thread run on that thread's looper. FINISH codes label the
     * path DONE and store mCurrentAvg as its average, and the wireless one also asks the user to
     * reconnect the cable. PASS_AFC sets the AFC image and result, then refreshes the flags.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            Log.i(TAG, " mHandler msg.what: " + msg.what + " level : " + level + " avg : " + mCurrentAvg);

            if (msg.what == FINISH_CURRENT_AM_NORMAL) {
                currAm_normal.setText("DONE");
                currAmNormal = mCurrentAvg;

            } else if (msg.what == FINISH_CURRENT_AM_AFC) {
                currAm_afc.setText("DONE");
                currAmAfc = mCurrentAvg;

            } else if (msg.what == FINISH_CURRENT_AM_WIRELESS) {
                currAm_wireless.setText("DONE");
                currAmWireless = mCurrentAvg;
                Toast.makeText(mContext, R.string.IDS_CHARGING_SUB_RECONNECT_CABLE, Toast.LENGTH_SHORT).show();
            } else if (msg.what == PASS_AFC) {
                if (mTablet && !displaySIcon) {
                    imgCurrAcce.setImageResource(R.drawable.char_afc_t);
                } else {
                    imgCurrAcce.setImageResource(R.drawable.char_afc);
                }
                imgIconSet("afc", false, false, true);
                afcResult = "pass";

                chargerResultCheck(afcResult, wirelessResult, normalResult, directResult);
                checkNullResult = false;
            }
        }
    };

    /**
     * Dismisses the loading dialog and then tries sendResult, which may still decline to send.
     */
    final Runnable connectionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            endLoading();
            sendResult();
        }
    };

    /**
     * Returns the trimmed first line of a file, or an empty string when the file is empty or
     * cannot be opened or read; errors only print a stack trace. readNode differs by returning -1
     * when the file cannot be read.
     */
    private static String GetTextFromFile(String filepath) {
        BufferedReader reader = null;
        String line = "";
        try {
            reader = new BufferedReader(new FileReader(filepath), 8096);
            line = reader.readLine();
            if (line == null) {
                line = "";
            } else {
                line = line.trim();
            }
            Log.i(TAG, "GetTextFromFile : result - " + line);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (line == null) {
            return "";
        } else {
            return line;
        }
    }

    /**
     * Synchronized with stopProgressThread so a check and its update cannot interleave; it starts
     * a thread only while no handle is stored.
     */
    synchronized public void startProgressThread() {

        if (theProgressBarThread1 == null) {
            Log.i(TAG, "startProgressThread");
            new Thread(theProgressBarThread1).start();
        }
    }

    synchronized public void stopProgressThread() {
        // The handle is cleared before the interrupt, so a repeated stop finds null and does
        // nothing.
        if (theProgressBarThread1 != null) {
            Thread moribund = theProgressBarThread1;
            theProgressBarThread1 = null;
            moribund.interrupt();
            Log.i(TAG, "stopProgressThread");

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {

            Log.i(TAG, "onKeyDown : KEYCODE_MENU");
            Log.i(TAG, "plugType : " + plugType);

            if (plugType == BatteryManager.BATTERY_PLUGGED_USB) {
                Log.i(TAG, "Result Popup ");

                // Example: AFC na with the others passed gives the pass, fail and skip popup,
                // while a single fail gives fail and skip only.
                if (afcResult.equals("fail") || wirelessResult.equals("fail") || normalResult.equals("fail") || directResult.equals("fail")) {
                    setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);
                } else {
                    setResultPopupStyle(ResultPopupStyle.PASS_FAIL_SKIP);
                }
            } else if (plugType == BatteryManager.BATTERY_PLUGGED_USB){
                endLoading();
                Log.i(TAG,"Reconnecting popup");
                return true;
            }else if (plugType != BatteryManager.BATTERY_PLUGGED_USB) {
                Log.i(TAG, "Enter the test result after connect cable.");
                Toast.makeText(mContext, R.string.IDS_CHARGING_SUB_RECONNECT_CABLE, Toast.LENGTH_SHORT).show();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
        // Menu with USB plugged and every other key end here and get the base handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a cancelable progress dialog only if none is stored, so repeated calls do not stack
     * dialogs.
     */
    public void startLoading(Context context){
        if(loadingDialog == null) {
            loadingDialog=ProgressDialog.show(context, "Connecting...", "Please Wait...", false,true);
        }
    }

    /**
     * Dismisses and forgets the stored dialog; does nothing when none is stored.
     */
    public void endLoading() {

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;

        }
    }

    /**
     * Timer task that dismisses and clears the loading dialog when it runs.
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

    /**
     * Reads the trimmed first line of a sysfs node. It returns -1 when the file cannot be opened
     * or read, since FileNotFoundException is an IOException, an empty string when the file is
     * empty, and the line otherwise.
     */
    private static String readNode(String filepath) {
        String Val = "-1";
        BufferedReader reader = null;
        Log.i(TAG, "readNodefilepath: " + filepath);
        try {
            reader = new BufferedReader(new FileReader(filepath), 8096);
            Val = reader.readLine();
            if (Val != null) {
                Val = Val.trim();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (Val == null) {
            return "";
        } else {
            return Val;
        }
    }

    /**
     * Refreshes the flags, then stops if every result is empty, if any path is still fail, or if a
     * result has already gone out. Otherwise it sets bSentResult, turns any empty path into fail,
     * builds the pass total string, shows a toast, sends the bundle, finishes and reports a PASS
     * GD result with the live values.
     */
    private void sendResult() {
        chargerResultCheck(afcResult, wirelessResult, normalResult, directResult);        // check again the result
        // finishedTest is set only by chargerResultCheck, so a path left at its initial fail from
        // init blocks sending until it passes or becomes na.
        if (checkNullResult || !finishedTest || bSentResult) {
            Log.i(TAG,"sendResult() : Not finished test or sent result already! : checkNullResult " + checkNullResult + " finishedTest : " + finishedTest + " bSentResult : "+ bSentResult);
            return;
        } else {
            bSentResult = true;
        }

        // These fills only change paths that were empty, since a path at fail would have stopped
        // the send above.
        if (normalResult.equals("")) normalResult = "fail";
        if (afcResult.equals("")) afcResult = "fail";
        if (wirelessResult.equals("")) wirelessResult = "fail";
        if (directResult.equals("")) directResult = "fail";

        mTotalResult = "pass&&" + normalResult + "&&" + afcResult + "&&" + wirelessResult + "&&" + currAmNormal + "&&" + currAmAfc + "&&" + currAmWireless + "&&" + directResult + "&&" + currAmWDirect;

        Toast.makeText(this, R.string.eng_pass, Toast.LENGTH_SHORT).show();

        sendData();
        finish();
        sendDiagResult("Charger||" + mTotalResult);

        setGdResult(ResultType.PASS, normalResult, afcResult, wirelessResult, directResult, currAmNormal, currAmAfc, currAmWDirect);

        Log.i(TAG, "[total count] pass");
    }
}
