/*
 * Runs a manual charging check for a wireless pen that charges while inserted in the device. It
 * polls a remote pen service for connection state, address, firmware, battery level and signal,
 * and watches insert/remove broadcasts. It times a charging run, then counts ten presses of the
 * pen button, and reports pass, fail, skip or not-supported. onCreate either builds the screen and
 * registers the insert receiver, or reports N/A and finishes at once. onResume creates
 * mMenuHandler, whose message codes drive a state machine that starts at HIDE_MENU_BAR. Service
 * replies update the views, mBattLvl and bBattChk_detail through addTransactionLog, and
 * isSendResult keeps the result to a single send.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.feature.SemFloatingFeature;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * All views and state-machine steps are handled on the main thread, by mMenuHandler,
 * connectionCheckHandler and the per-request reply handlers. Only the two progress workers run off
 * it, and they reach the UI solely through mHandler.post.
 */
@DiagnosticsUnitAnno(DiagCode = "AR1", DiagOrder = 30451, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Spen_ChargingTest extends MobileDoctorBaseActivity {

    private static final String TAG = MobileDoctor_Manual_Spen_ChargingTest.class.getSimpleName();

    //////////////////////////////////////////
    //Handler Msg
    private static final int UPDATE_CURRENT = 1;
    private static final int FINISH_ONE_CYCLE = 2;
    private static final int BATT_NOT_FULL = 1;
    /**
     * Used as an mMenuHandler code that shows fail and sends the fail result; 99 keeps it apart
     * from the menu codes 0 to 6.
     */
    private static final int RESULT_FAIL = 99;

    /**
     * BATT_CHECK, FINAL_CHECK and BATT_CHECK4_Davinc share mMenuHandler with HIDE_MENU_BAR,
     * UPDATE_CURRENT, SPEN_NOT_INSERT and SPEN_BUTTON_START. They must stay distinct because
     * handleMessage dispatches on msg.what alone.
     */
    private static final int BATT_CHECK = 4;
    private static final int FINAL_CHECK = 5;
    private static final int BATT_CHECK4_Davinc = 6;

    /******************************************* S PEN Color ID ********************************************/
    private static final String SPEN_BLACK = "S Pen Black";
    /**
     * Body-colour labels shown in tv_body_Color and copied into the result string; getPenColorId
     * picks one for each CMF code.
     */
    private static final String SPEN_LAVENDER = "S Pen Lavender";
    private static final String SPEN_COPPER = "S Pen Copper";
    private static final String SPEN_YELLOW = "S Pen Yellow";
    private static final String SPEN_SILVER = "S Pen Silver";

    /**************************************** SPEN Service info. *******************************************/
    private static final String CONNECT = "0";
    /**
     * Each reply carries the request id back under BUNDLE_KEY_REQUEST_ID, and addTransactionLog
     * switches on its string form. These values line up with the order of the five requests in
     * onServiceConnected, because mReqId starts at 0 and rises by one per request.
     */
    private static final String ADDR = "1";
    private static final String FW = "2";
    private static final String LEVEL = "3";
    private static final String RSSI = "4";


    /**************************************** TC Button layout info. *****************************************/
    Button btn_getInfo, btn_batt_lv;
    /**
     * Filled from 0 to 100 by the worker threads, one step per service poll.
     */
    ProgressBar progressBar_circle;

    /**************************************** TC View layout info. *******************************************/
    View R_Layer;
    /**
     * Its image is set by getPenColorId to match the pen's body colour.
     */
    ImageView iv_spen_attach;
    /**
     * The status, address, firmware, level and signal views are filled from service replies. Their
     * current text, rather than separate fields, is what the result string and the GDNotiBundle
     * carry.
     */
    TextView tv_body_Color, tv_signal_info, tv_lvl_info, tv_fw_info, tv_stat_info, tv_btn_info, tv_result_info;
    /**
     * tv_pen_memo_color is tinted by getPenColorId; tv_addr_info is blanked to "null" while the
     * pen is not connected.
     */
    TextView tv_pen_memo_color, tv_addr_info;

    /**************************************** TC status variable *********************************************/

    private final static int HIDE_MENU_BAR = 0;
    /**
     * HIDE_MENU_BAR (0) starts the flow, SPEN_NOT_INSERT (2) follows a pen removal, and
     * SPEN_BUTTON_START (3) prompts for the ten button presses.
     */
    private final static int SPEN_BUTTON_START = 3;
    private static final int SPEN_NOT_INSERT = 2;

    /**
     * Read once in onCreate and only logged.
     */
    String configSpec;
    /**
     * Counts pen button presses in onKeyDown, capped at 10 and reset to 0 on each insertion; the
     * press prompts appear only while it is below 10.
     */
    int evt_count;

    /**
     * The activity itself, passed to ProgressDialog.show by connectionCheckRunnable.
     */
    Context mContext;
    /**
     * Set once a result has been sent, so later pass, fail or N/A paths don't send or finish a
     * second time.
     */
    private boolean isSendResult = false;
    /**
     * Runs connectionCheckRunnable on the main thread; it is kept apart from mMenuHandler so that
     * onDestroy can cancel the polling with removeCallbacks.
     */
    private Handler connectionCheckHandler = new Handler();
    boolean isMenu = false;
    /**
     * Created in onResume and null before then, which is why onDestroy null-checks it. The insert
     * receiver and onKeyDown also post to it, so both assume onResume has already run.
     */
    private Handler mMenuHandler;
    /**
     * memo_color is the name getPenColorId maps from cmfCode, starting at "White". cmfCode is the
     * system setting read by getPenCmf and may become null.
     */
    private String memo_color = "White", cmfCode = "";
    /**
     * Stays -1 until getPenCmf reads the switch setting, which yields 1 when the setting is
     * absent.
     */
    private int mWritingColor = -1;

    boolean conn_status = false;
    /**
     * Fields of the latest service reply, overwritten by every reply handler and read only right
     * after being set.
     */
    Boolean isSuccess = false;
    Object requestId = null;
    Object resultValue = null;
    Object errorMsg = null;

    /**
     * Step counter of the current worker, from 0 up to mResultPercentage. It is written by the
     * worker and read by the runnables it posts to the main thread.
     */
    private int mResultProgress = 0;
    /**
     * Upper bound of the worker loop. The posted runnables lower it to the current step to end a
     * run early, and onDestroy sets it to 0 so a running worker stops after its current sleep. It
     * is volatile because the main thread writes it and the worker reads it.
     */
    private volatile int mResultPercentage = 100;
    /**
     * True while a measurement worker thread runs.
     */
    private volatile boolean mMeasuring = false;
    /**
     * Last battery percentage parsed from a LEVEL reply; it is 0 until the first reply arrives.
     */
    private int mBattLvl = 0;
    /**
     * Baseline level saved before a charging run, by BATT_CHECK or by the 10 to 79 branch, so that
     * resultProgress4Davinc can measure the rise.
     */
    private int mBattLvl_b4 = 0;
    private AlertDialog mDialog;
    /**
     * Eleven fields joined with "&&": verdict, cmfCode, status, writing colour, body colour,
     * address, firmware, level, signal, memo colour and button count. "Spen_Charging||" is put in
     * front of it when it is sent.
     */
    private String mTotalResult;
    /**
     * Guards registration so that onDestroy unregisters only what onCreate registered; the N/A
     * branch never registers.
     */
    boolean mIsRegistered = false;
    /**
     * Holds the latest penInsert extra from the insert broadcast. It is false until a broadcast
     * arrives, so the flow keeps asking the user to insert the pen.
     */
    boolean isInserted = false;

    /**
     * Only addTransactionLog sets it true, on a "connected" status, and only step 100 of
     * resultProgress4Davinc clears it. connectionCheckRunnable polls until it is true, and
     * HIDE_MENU_BAR uses it to choose between waiting for a connection and BATT_CHECK. It also
     * selects the detailed checks in resultProgress4Davinc.
     */
    boolean bBattChk_detail = false;

    /**
     * Bound to the main looper because field initialisers run on the main thread. The workers post
     * their UI updates here; its handleMessage only logs.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "msg.what : " + msg.what);
            if (msg.what == UPDATE_CURRENT) {
                Log.i(TAG, "UPDATE_CURRENT");
            } else if (msg.what == FINISH_ONE_CYCLE) {
                Log.i(TAG, "FINISH_ONE_CYCLE ");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // handleOnCreate belongs to the base class; when it returns true the rest of the setup is
        // skipped.
        if (handleOnCreate()) return;

        isSendResult = false;

        mContext = this;

        // Records that the feature lookup failed, whether the class is missing or the call threw;
        // either case makes the test not supported below.
        boolean mNoClassDef = false;
        try {
            configSpec = SemFloatingFeature.getInstance().getString("SEC_FLOATING_FEATURE_COMMON_CONFIG_BLE_SPEN_SPEC", "");
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Log.i(TAG, "NoClassDefFoundError SEC_FLOATING_FEATURE_COMMON_CONFIG_BLE_SPEN_SPEC");
            mNoClassDef = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Exception SEC_FLOATING_FEATURE_COMMON_CONFIG_BLE_SPEN_SPEC");
            mNoClassDef = true;
        }
        Log.i(TAG, "configSpec : " + configSpec);
        DeviceInfoManager.mSpen = DeviceInfoManager.mSpen;
        Log.i(TAG, "support :" + DeviceInfoManager.mSpen);

        // The full test needs four things: the diag code must not be excluded, the device must
        // report pen support, the model must be in Common.isSpenBtModels, and the feature class
        // must have loaded. Otherwise the else branch reports N/A and finishes.
        if (!isExceptedTest(getDiagCode()) && DeviceInfoManager.mSpen && Common.isSpenBtModels() && !mNoClassDef) {
            setContentView(R.layout.spen_charging);
            setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
            tv_body_Color = findViewById(R.id.tv_spen_body_color);
            tv_stat_info = findViewById(R.id.tv_stat_info);
            tv_addr_info = findViewById(R.id.tv_addr_info);
            tv_fw_info = findViewById(R.id.tv_fw_info);
            tv_lvl_info = findViewById(R.id.tv_lvl_info);
            tv_signal_info = findViewById(R.id.tv_signal_info);
            tv_btn_info = findViewById(R.id.tv_btn_info);
            tv_result_info = findViewById(R.id.tv_result_info);
            tv_pen_memo_color = findViewById(R.id.tv_pen_memo_color);
            iv_spen_attach = findViewById(R.id.iv_spen_attach);

            btn_getInfo = findViewById(R.id.btn_getInfo);
            btn_batt_lv = findViewById(R.id.btn_batt_lv);

            R_Layer = findViewById(R.id.relativeLayer);

            // Starts from the default black label with no background; getPenColorId replaces it
            // once the CMF code is read.
            tv_body_Color.setBackgroundColor(Color.TRANSPARENT);
            tv_body_Color.setText(SPEN_BLACK);

            progressBar_circle = findViewById(R.id.progressBar_circle);

            evt_count = 0;

            // The progress overlay stays hidden until UPDATE_CURRENT starts a charging run.
            R_Layer.setVisibility(View.GONE);

            // Only the pen insert/remove action is received; the receiver reads its penInsert
            // extra.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.samsung.pen.INSERT");

            setTitleDescriptionText(getResources().getString(R.string.IDS_INPUT_SUB_SPEN_CHARGING), getResources().getString(R.string.IDS_INPUT_SUB_SPEN_CHARGING_GUIDE));

            // Registered once, and only on this branch. From API 26 the three-argument overload is
            // used with RECEIVER_EXPORTED, so broadcasts sent by other apps reach the receiver.
            if (!mIsRegistered) {
                mIsRegistered = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    registerReceiver(mBroadcastReceiver, filter, RECEIVER_EXPORTED);
                } else {
                    registerReceiver(mBroadcastReceiver, filter);
                }
            }

        } else {
            Log.i(TAG, "Not Support Spen feature - N/A");
            Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
            // Keeps the same eleven-field layout as the pass and fail strings. Placeholders read
            // "null", and cmfCode ("") and mWritingColor (-1) still hold their initial values.
            mTotalResult = "na&&" + cmfCode + "&&" + "null" + "&&" + mWritingColor + "&&" + "null" + "&&" + "null" + "&&" + "null" + "&&" + "null" + "&&" + "null" + "&&" + "null" + "&&" + "null";
            setGdResult(Defines.ResultType.NS);

            String data = "Spen_Charging" + "||" + mTotalResult;

            // Not-supported is reported once, and the activity closes without showing its layout.
            if (!isSendResult) {
                sendDiagResult(data);
                Log.i(TAG, "[total count] na");
                finish();
                isSendResult = true;
            }
        }
    }

    /**
     * Starts one charging run on models without distinct battery checks. A worker steps from 1 to
     * 100, polling the service and sleeping 600 ms each step, so a full run lasts about 60 s (100
     * × 0.6 s). The run ends early once mBattLvl reaches 100, and the button prompt is queued.
     */
    public void resultProgress(){
        // Ignores the call while any worker runs, so repeated UPDATE_CURRENT messages don't start
        // overlapping loops.
        if (mMeasuring) return;
        mMeasuring = true;
        // Restores the full bound, because an earlier run may have lowered it to the step at which
        // it stopped.
        mResultPercentage = 100;

        new Thread(new Runnable() {
            @Override
            public void run() {
                mResultProgress = 0;

                while(mResultProgress < mResultPercentage) {
                    mResultProgress += 1;

                    // Update the progress bar
                    mHandler.post(new Runnable() {
                        public void run() {
                            progressBar_circle.setProgress(mResultProgress);

                            // Checked on every step. The first step that sees a level of 100 or
                            // more sets mResultPercentage to that step, which makes the worker's
                            // loop condition false, and then queues SPEN_BUTTON_START after 500
                            // ms.
                            if(mBattLvl >= 100){
                                mResultPercentage = mResultProgress;
                                Log.i(TAG, "mResultPercentage : "+mResultPercentage);
                                mMenuHandler.sendEmptyMessageDelayed(SPEN_BUTTON_START, 500);
                                btn_batt_lv.setText(" Complete \n" + mBattLvl + "%");
                                R_Layer.setVisibility(View.GONE);
                            }else{
                                Log.i(TAG, "Not_charged_Batt - mBattLvl : "+ mBattLvl);
                            }

                            // At the last step the overlay is hidden and a not-charging toast is
                            // shown; no verdict is sent from this runnable.
                            if(mResultProgress == 100){
                                Log.i(TAG, "finish_progress_60sec");
                                R_Layer.setVisibility(View.GONE);
                                Toast.makeText(MobileDoctor_Manual_Spen_ChargingTest.this, getString(R.string.charge_not_charging), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // doInterfaceTest is called from the worker, but its replies arrive later on
                    // the main thread. A step's runnable may therefore see the level from an
                    // earlier poll.
                    try {
                        doInterfaceTest();
                        Thread.sleep(600);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared however the loop ended, which lets the next UPDATE_CURRENT start a new
                // run.
                mMeasuring = false;
            }
        }).start();
    }

    /**
     * Charging run for models where Common.isSpenBattDistinguishModels() is true. It steps from 1
     * to 100 with a 900 ms sleep, about 90 s in all. It judges either the rise over mBattLvl_b4 or
     * the absolute level, depending on bBattChk_detail.
     */
    public void resultProgress4Davinc(){
        if (mMeasuring) return;
        mMeasuring = true;
        mResultPercentage = 100;

        new Thread(new Runnable() {
            @Override
            public void run() {
                mResultProgress = 0;

                while(mResultProgress < mResultPercentage) {
                    mResultProgress += 1;

                    // Update the progress bar
                    mHandler.post(new Runnable() {
                        public void run() {
                            progressBar_circle.setProgress(mResultProgress);
                            // Shows both step and level every step, for example "Progress : 17% "
                            // followed by "Battery : 45%" on a second line.
                            btn_batt_lv.setText("Progress : " + mResultProgress + "% " + "\nBattery : " + mBattLvl + "%");

                            Log.i(TAG,"bBattChk_detail : "+bBattChk_detail);
                            // The detailed branch runs while bBattChk_detail is true, that is
                            // after a connected reply and before step 100 of such a run clears it.
                            // It judges charging speed by the rise from mBattLvl_b4.
                            if(bBattChk_detail){
                                // At step 17, about 15 s at 900 ms a step, a rise of 20 points or
                                // more fails as over-charging. For example, baseline 40 and level
                                // 60 gives 60 >= 40 + 20, so the run stops and a fail is queued 1
                                // s later.
                                if(mResultProgress == 17){
                                    if(mBattLvl >= mBattLvl_b4+20) {
                                        mResultPercentage = mResultProgress;
                                        Log.i(TAG, "mResultPercentage : " + mResultPercentage);
                                        btn_batt_lv.setText("Warning! Over Charged \n" + mBattLvl + "%");
                                        R_Layer.setVisibility(View.GONE);
                                        mMenuHandler.sendEmptyMessageDelayed(RESULT_FAIL, 1000);// 1 second
                                    }
                                }else if(mResultProgress == 100){
                                    // Cleared before judging, so later runs use the absolute-level
                                    // checks until another connected reply sets it again.
                                    bBattChk_detail = false;

                                    mResultPercentage = mResultProgress;

                                    // A gain of under 9 points over the full run fails as slow
                                    // charging. Baseline 40 with level 48 gives 8 < 9, a fail;
                                    // level 49 gives 9, which is normal, and the button prompt
                                    // follows.
                                    if(mBattLvl - mBattLvl_b4 < 9){
                                        Log.i(TAG, "mResultPercentage : " + mResultPercentage);
                                        btn_batt_lv.setText("Warning! Slow Charged \n" + mBattLvl + "%");
                                        R_Layer.setVisibility(View.GONE);
                                        mMenuHandler.sendEmptyMessageDelayed(RESULT_FAIL, 1000);// 1 second
                                    }else{
                                        Log.i(TAG, "mResultPercentage : " + mResultPercentage);
                                        btn_batt_lv.setText("Normal Charged\n" + mBattLvl + "%");
                                        mMenuHandler.sendEmptyMessageDelayed(SPEN_BUTTON_START, 500);
                                        R_Layer.setVisibility(View.GONE);
                                    }
                                }
                            }else{
                                // The absolute checks run at the last step, or earlier as soon as
                                // the level reaches 80.
                                if((mResultProgress == 100) || (mBattLvl >= 80)){
                                    Log.i(TAG, "finish_progress_60sec mBattLvl : " + mBattLvl);
                                    btn_batt_lv.setText(mBattLvl + "%");

                                    // A level of 80 or more counts as charged; the run stops and
                                    // the button prompt is queued.
                                    if(mBattLvl >= 80){
                                        mResultPercentage = mResultProgress;
                                        Log.i(TAG, "mResultPercentage : " + mResultPercentage);
                                        mMenuHandler.sendEmptyMessageDelayed(SPEN_BUTTON_START, 500);
                                        btn_batt_lv.setText(" Complete \n" + mBattLvl + "%");
                                        R_Layer.setVisibility(View.GONE);
                                    }else if((mBattLvl >= 10) && (mBattLvl <= 79)) {
                                        mResultPercentage = mResultProgress;
                                        mBattLvl_b4 = mBattLvl;
                                        mMenuHandler.sendEmptyMessageDelayed(BATT_CHECK4_Davinc, 500);
                                        btn_batt_lv.setText("Not Complete" + "\n" + mBattLvl + "%");
                                        R_Layer.setVisibility(View.GONE);
                                    }else{
                                        Log.i(TAG, "Not_charged_Batt - mBattLvl : "+ mBattLvl);
                                        Toast.makeText(MobileDoctor_Manual_Spen_ChargingTest.this, getString(R.string.charge_not_charging), Toast.LENGTH_SHORT).show();
                                        mMenuHandler.sendEmptyMessageDelayed(RESULT_FAIL, 1000);// 1 second
                                    }
                                }
                            }
                        }
                    });

                    try {
                        doInterfaceTest();
                        // 900 ms per step here, against 600 ms in resultProgress.
                        Thread.sleep(900);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mMeasuring = false;
            }
        }).start();
    }


    /**
     * Static, so every instance of this activity shares it. startLoading creates it only when none
     * exists, and endLoading dismisses and clears it.
     */
    public static ProgressDialog loadingDialog = null;   // Progress Dialog 선언
    /**
     * Safe to call repeatedly; a null dialog is skipped.
     */
    public void endLoading() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    // Show LoadingProgressDialog
    public void startLoading(Context context, boolean Cancelable) {
        // Create new Dialog
        if (this.loadingDialog == null)
            this.loadingDialog = ProgressDialog.show(context, "Connecting with S Pen","Please Wait...",  false, true);
    }
    /*************************************************************************************
     **     Method getPenCheck()
     *************************************************************************************/
    public String getPenCheck() throws InterruptedException {
        Log.i(TAG, "getPenCheck");
        String[] command = {"sh", "-c", "cd /sys/class/sec/sec_epen"};
        // The relative name works because shellCommand sets the working directory to
        // /sys/class/sec/sec_epen. The text returned ends each line read with a newline.
        String penCheck = shellCommand(new String[]{"sh", "-c", "cat epen_insert"});
        return penCheck;
    }

    /*************************************************************************************
     **     Method shellCommand(String[] command)
     *************************************************************************************/
    public String shellCommand(String[] command) {
        // Collects every stdout line followed by "\n". On any exception, whatever was read so far
        // is returned, which may be an empty string.
        StringBuffer output = new StringBuffer();
        Process process;
        File path = new File("/sys/class/sec/sec_epen");

        try {
            // A null environment makes the child inherit this process's environment; the third
            // argument sets its working directory.
            process = Runtime.getRuntime().exec(command, null, path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = "";
            while (((line = reader.readLine()) != null)) {

                output.append(line + "\n");
            }
            process.destroy();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.i(TAG, "Unable to execute [" + command + "] command");
        }

        String newOutput = output.toString();
        Log.i(TAG, "multiLine :" + newOutput);
        return newOutput;
    }

    /*************************************************************************************
     **     Method addTransactionLog(Object reqId, Object result)
     *************************************************************************************/
    private void addTransactionLog(Object reqId, Object result) {

        // Runs on the main thread for each successful reply and routes the value by request id.
        // Both arguments must be non-null, because toString is called on each.
        String id_info =  reqId.toString();
        String info = result.toString();
        Log.i(TAG, "[id] : "+id_info+" [result] = "+info);

        switch(id_info){

            case CONNECT:
                tv_stat_info.setText(info);
                    // Any status other than "connected" blanks the four detail views to "null", so
                    // a result taken while disconnected carries "null" for them. A connected reply
                    // only sets bBattChk_detail.
                    if(!info.equals("connected")) {
                        Log.i(TAG, "Try connecting... ");
                        tv_addr_info.setText("null");
                        tv_fw_info.setText("null");
                        tv_lvl_info.setText("null");
                        tv_signal_info.setText("null");
                    }else {
                        bBattChk_detail = true;
                    }
                break;

            case ADDR:
                tv_addr_info.setText(info);
                break;

            case FW:
                tv_fw_info.setText(info);
                break;

            case LEVEL:
                tv_lvl_info.setText(info+"%");

                // The value must be a decimal integer string, or parseInt throws. The level view
                // is updated before parsing.
                mBattLvl = Integer.parseInt(info);
                // A full pen marks the level view with the pass colour; nothing resets it if the
                // level later drops.
                if(mBattLvl >= 100) {
                    tv_lvl_info.setBackgroundColor(Color.rgb(39, 158, 255));
                }
                break;

            case RSSI:
                // The absolute value is used, so -60 and 60 both give 60. Only 41 to 81 counts as
                // strong, which means -30 and -90 both show weak.
                int strength = Math.abs(Integer.parseInt(info));
                Log.i(TAG,"[strength] : "+strength);

                if(strength >40 && strength < 82) {
                    tv_signal_info.setText(R.string.signal_network_strength_strong);
                }else {
                    tv_signal_info.setText(R.string.signal_network_strength_weak);
                }
                break;
            // Unknown ids are ignored.
            default :

        }

    }

    /*************************************************************************************
     **     Method doInterfaceTest()
     *************************************************************************************/
    private void doInterfaceTest() {

        // A new connection object is made for each call, so mReqId restarts at 0 and the ids match
        // CONNECT through RSSI. onServiceConnected sends all five requests and then unbinds at
        // once. Replies are routed through the replyTo Messenger attached to each request.
        ServiceConnection mConnection = new ServiceConnection() {
            private int mReqId = 0;

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, "onServiceConnected : " + name + ", " + service);
                Messenger messenger = new Messenger(service);
                requestCommand(messenger, BindingApiConstants.CMD_GET_CONNECTION_STATE);
                requestCommand(messenger, BindingApiConstants.CMD_GET_ADDRESS);
                requestCommand(messenger, BindingApiConstants.CMD_GET_FIRMWARE_VER);
                requestCommand(messenger, BindingApiConstants.CMD_GET_BATTERY_LEVEL);
                requestCommand(messenger, BindingApiConstants.CMD_GET_RSSI);
                // Unbinding right after the sends keeps each poll to one bind/unbind pair; every
                // doInterfaceTest call binds again.
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, "onServiceDisconnected : " + name);
            }

            private void requestCommand(Messenger messenger, String cmd) {
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString(BindingApiConstants.BUNDLE_KEY_CMD, cmd);
                bundle.putInt(BindingApiConstants.BUNDLE_KEY_REQUEST_ID, mReqId);
                msg.setData(bundle);
                // Each request gets its own reply Handler, created on the thread running
                // onServiceConnected, the main thread, so addTransactionLog can update views.
                msg.replyTo = new Messenger(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        Bundle bundle = msg.getData();

                        // The shared reply fields are overwritten by every reply. A reply with
                        // isSuccess false is dropped without touching any view.
                        isSuccess = bundle.getBoolean(BindingApiConstants.BUNDLE_KEY_IS_SUCCESS);
                        requestId = bundle.get(BindingApiConstants.BUNDLE_KEY_REQUEST_ID);
                        resultValue = bundle.get(BindingApiConstants.BUNDLE_KEY_RESULT_VALUE);
                        errorMsg = bundle.get(BindingApiConstants.BUNDLE_KEY_ERROR_MSG);

                        if (isSuccess) {
                            addTransactionLog(requestId, resultValue);
                        }

                    }
                });
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "onServiceConnected : e=" + e, e);
                }
                // Incremented after the send, so the next request gets the next id.
                mReqId++;
            }
        };

        try {
            // Binds by explicit component. If the service can't be found, bindService returns
            // false and no callback arrives, so every view keeps its current value.
            String spenServicePkg = "com.samsung.android.service.aircommand";
            String spenServiceCls = "com.samsung.android.service.aircommand.remotespen.external.RemoteSpenBindingService";
            Intent intent = new Intent();
            intent.setClassName(spenServicePkg, spenServiceCls);
            Log.i(TAG, "doInterfaceTest : tring to bind..");
            boolean ret = bindService(intent, mConnection, BIND_AUTO_CREATE);

            Log.i(TAG, "doInterfaceTest : ret=" + ret);
        } catch (SecurityException e) {
            Log.e(TAG, "doInterfaceTest : Failed to start Ble Spen service " + e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /*************************************************************************************
     **     Method onResume()
     *************************************************************************************/
    @Override
    protected void onResume() {
        super.onResume();

        // handleOnResume belongs to the base class; when it returns true no handler is created and
        // the flow doesn't start.
        if (handleOnResume()) return;

        // A fresh handler is created on each resume. Messages already queued on an earlier one are
        // still delivered to it, because only onDestroy removes them.
        mMenuHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "msg.what : " + msg.what);
                // Entry step, entered again after each insertion and once a connection is
                // confirmed. It reads the CMF code, refreshes the colour views and polls the
                // service. It then waits for a connection, or moves to BATT_CHECK when
                // bBattChk_detail is already true.
                if (msg.what == HIDE_MENU_BAR) {

                    isMenu = false;
                    // getPenCmf may itself send a fail result and finish when the CMF setting is
                    // absent; the rest of this step still runs.
                    getPenColorId(getPenCmf());
                    doInterfaceTest();
                    Log.i(TAG,"bBattChk_detail false");
                    if(!bBattChk_detail) {
                        // Connection polling starts only with the pen inserted; otherwise the user
                        // is asked to insert it and the flow waits for the insert broadcast.
                        if (isInserted) {
                            endLoading();
                            // Any loading dialog left from an earlier wait is closed first;
                            // connectionCheckRunnable opens its own within 200 ms.
                            connectionCheckHandler.postDelayed(connectionCheckRunnable, 200);
                        } else {
                            Toast.makeText(MobileDoctor_Manual_Spen_ChargingTest.this, getString(R.string.IDS_COSMETIC_SUB_SPEN_CHARGE_GUIDE2), Toast.LENGTH_LONG).show();
                        }
                    }else {
                        mMenuHandler.sendEmptyMessageDelayed(BATT_CHECK, 200);
                    }
                } else if(msg.what == BATT_CHECK){
                    // Below 100, the current level becomes the baseline and a charging run starts
                    // 500 ms later. At 100 the pen is already full, so only the button-press
                    // prompt is shown, and only while fewer than ten presses have been counted.
                    if (mBattLvl < 100) {
                        mBattLvl_b4 = mBattLvl;
                        mMenuHandler.sendEmptyMessageDelayed(UPDATE_CURRENT, 500);
                    }else{
                        if(evt_count < 10){
                            Toast.makeText(MobileDoctor_Manual_Spen_ChargingTest.this, getString(R.string.IDS_COSMETIC_SUB_SPEN_CHARGE_GUIDE1), Toast.LENGTH_LONG).show();
                        }
                    }
                }else if (msg.what == UPDATE_CURRENT) {
                    // A run starts only with the pen inserted; the model check picks which
                    // measuring variant runs.
                    if(isInserted) {
                        R_Layer.setVisibility(View.VISIBLE);
                        if (Common.isSpenBattDistinguishModels()) {
                            resultProgress4Davinc();
                        }else {
                            resultProgress();
                        }
                    }else{
                        Toast.makeText(MobileDoctor_Manual_Spen_ChargingTest.this, getString(R.string.IDS_COSMETIC_SUB_SPEN_CHARGE_GUIDE2), Toast.LENGTH_LONG).show();
                    }
                }else if (msg.what == SPEN_NOT_INSERT) {
                    // After removal, a pen that isn't full is asked to be reinserted; a full pen
                    // goes on to the button-press prompt.
                    if (mBattLvl < 100) {
                        tv_body_Color.setText("Please Insert S-Pen");
                    }else{
                        mMenuHandler.sendEmptyMessageDelayed(SPEN_BUTTON_START, 500);
                    }
                }else if (msg.what == SPEN_BUTTON_START) {
                    // Prompts and marks the count red only while fewer than 10 presses are
                    // counted; at 10, onKeyDown has already queued FINAL_CHECK.
                    if(evt_count < 10) {
                        Toast.makeText(MobileDoctor_Manual_Spen_ChargingTest.this, getString(R.string.IDS_COSMETIC_SUB_SPEN_CHARGE_GUIDE1), Toast.LENGTH_LONG).show();
                        tv_btn_info.setBackgroundColor(Color.rgb(255, 99, 93));
                    }
                }else if (msg.what == FINAL_CHECK) {
                    // Queued by onKeyDown from the tenth press on. Models with distinct battery
                    // checks pass at a level of 10 or more, and others need 90 or more. Below the
                    // threshold it goes back to BATT_CHECK after 1 s instead of failing.
                    if (Common.isSpenBattDistinguishModels()) {
                        if (mBattLvl >= 10) {
                            // isSendResult is set before anything is sent, so FINAL_CHECK messages
                            // from later presses do nothing.
                            if(!isSendResult) {
                                isSendResult = true;
                                tv_result_info.setText(R.string.pass);
                                tv_result_info.setBackgroundColor(Color.rgb(39, 158, 255));
                                Toast.makeText(MobileDoctor_Manual_Spen_ChargingTest.this, R.string.pass, Toast.LENGTH_SHORT).show();
                                // The result string and the GDNotiBundle carry the same eleven
                                // values, read from the views as they stand at this moment.
                                mTotalResult = "pass" + "&&" + cmfCode + "&&" + tv_stat_info.getText().toString() + "&&" + mWritingColor + "&&" + tv_body_Color.getText().toString() + "&&" + tv_addr_info.getText().toString() + "&&" + tv_fw_info.getText().toString() + "&&" + tv_lvl_info.getText().toString() + "&&" + tv_signal_info.getText().toString() + "&&" + memo_color + "&&" + tv_btn_info.getText().toString();
                                setGdResult(Defines.ResultType.PASS);

                                Log.i(TAG, "[total count] pass");
                                String data = "Spen_Charging" + "||" + mTotalResult;
                                Log.i(TAG, "data : " + data);
                                GDNotiBundle info = new GDNotiBundle("TEST_RESULT").putString("CMF_CODE", cmfCode).putString("STATUS", tv_stat_info.getText().toString()).putInt("WRITE_COLOR", mWritingColor).putString("BODY_COLOR", tv_body_Color.getText().toString()).putString("ADDRESS", tv_addr_info.getText().toString()).putString("FIRMWARE", tv_fw_info.getText().toString()).putString("BATT_LEVEL", tv_lvl_info.getText().toString()).putString("SIGNAL", tv_signal_info.getText().toString()).putString("MEMO_COLOR", memo_color).putString("BUTTON_CNT", tv_btn_info.getText().toString());
                                sendDiagMessage(info);
                                sendDiagResult(data);
                                finish();
                            }
                        }else{
                            mMenuHandler.sendEmptyMessageDelayed(BATT_CHECK, 1000);// 1 second
                        }
                    } else {
                        if (mBattLvl >= 90) {
                            tv_result_info.setText(R.string.pass);
                            tv_result_info.setBackgroundColor(Color.rgb(39, 158, 255));
                            Toast.makeText(MobileDoctor_Manual_Spen_ChargingTest.this, R.string.pass, Toast.LENGTH_SHORT).show();
                            mTotalResult = "pass" + "&&" + cmfCode + "&&" + tv_stat_info.getText().toString() + "&&" + mWritingColor + "&&" + tv_body_Color.getText().toString() + "&&" + tv_addr_info.getText().toString() + "&&" + tv_fw_info.getText().toString() + "&&" + tv_lvl_info.getText().toString() + "&&" + tv_signal_info.getText().toString() + "&&" + memo_color + "&&" + tv_btn_info.getText().toString();
                            setGdResult(Defines.ResultType.PASS);

                            Log.i(TAG, "[total count] pass");
                            String data = "Spen_Charging" + "||" + mTotalResult;
                            Log.i(TAG, "data : " + data);
                            // On this path the pass text and stored result are rebuilt on every
                            // FINAL_CHECK, but only the first one sends and finishes.
                            if (!isSendResult) {
                                GDNotiBundle info = new GDNotiBundle("TEST_RESULT").putString("CMF_CODE", cmfCode).putString("STATUS", tv_stat_info.getText().toString()).putInt("WRITE_COLOR", mWritingColor).putString("BODY_COLOR", tv_body_Color.getText().toString()).putString("ADDRESS", tv_addr_info.getText().toString()).putString("FIRMWARE", tv_fw_info.getText().toString()).putString("BATT_LEVEL", tv_lvl_info.getText().toString()).putString("SIGNAL", tv_signal_info.getText().toString()).putString("MEMO_COLOR", memo_color).putString("BUTTON_CNT", tv_btn_info.getText().toString());
                                sendDiagMessage(info);
                                sendDiagResult(data);
                                finish();
                                isSendResult = true;
                            }
                        } else {
                            mMenuHandler.sendEmptyMessageDelayed(BATT_CHECK, 1000);// 1 second
                        }
                    }
                }else if (msg.what == BATT_CHECK4_Davinc) {
                    // Starts another run through UPDATE_CURRENT 1 s later. If the previous worker
                    // hasn't yet cleared mMeasuring, that start does nothing.
                    mMenuHandler.sendEmptyMessageDelayed(UPDATE_CURRENT, 1000);// 1 second
                }else if (msg.what == RESULT_FAIL) {
                    // The fail text is shown every time, but a result is sent only if no pass or
                    // fail was sent before.
                    tv_result_info.setText(R.string.fail);
                    tv_result_info.setBackgroundColor(Color.rgb(255, 99, 93));
                    if (!isSendResult) {
                        isSendResult = true;
                        mTotalResult = "fail" + "&&" + cmfCode + "&&" + tv_stat_info.getText().toString() + "&&" + mWritingColor + "&&" + tv_body_Color.getText().toString() + "&&" + tv_addr_info.getText().toString() + "&&" + tv_fw_info.getText().toString() + "&&" + tv_lvl_info.getText().toString() + "&&" + tv_signal_info.getText().toString() + "&&" + memo_color + "&&" + tv_btn_info.getText().toString();
                        setGdResult(Defines.ResultType.FAIL);

                        Log.i(TAG, "[total count] fail");
                        String data = "Spen_Charging" + "||" + mTotalResult;
                        Log.i(TAG, "data : " + data);
                        GDNotiBundle info = new GDNotiBundle("TEST_RESULT").putString("CMF_CODE", cmfCode).putString("STATUS", tv_stat_info.getText().toString()).putInt("WRITE_COLOR", mWritingColor).putString("BODY_COLOR", tv_body_Color.getText().toString()).putString("ADDRESS", tv_addr_info.getText().toString()).putString("FIRMWARE", tv_fw_info.getText().toString()).putString("BATT_LEVEL", tv_lvl_info.getText().toString()).putString("SIGNAL", tv_signal_info.getText().toString()).putString("MEMO_COLOR", memo_color).putString("BUTTON_CNT", tv_btn_info.getText().toString());
                        sendDiagMessage(info);
                        sendDiagResult(data);
                        finish();
                    }
                }
            }
        };
        // HIDE_MENU_BAR is the first step of the flow.
        mMenuHandler.sendEmptyMessageDelayed(HIDE_MENU_BAR, 500);
    }


    /**
     * Polls every 500 ms until a connected reply sets bBattChk_detail, calling doInterfaceTest
     * each time and keeping the loading dialog up. Once connected, it closes the dialog and enters
     * HIDE_MENU_BAR again, which now takes the BATT_CHECK branch. It repeats until it connects or
     * onDestroy removes it.
     */
    final Runnable connectionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!bBattChk_detail) {
                doInterfaceTest();
                startLoading(mContext, false);
                connectionCheckHandler.postDelayed(this, 500);
            } else {
                endLoading();
                Log.i(TAG, "SPen_CONNECTED");
                Toast.makeText(MobileDoctor_Manual_Spen_ChargingTest.this, getString(R.string.connect_connected), Toast.LENGTH_LONG).show();
                mMenuHandler.sendEmptyMessageDelayed(HIDE_MENU_BAR, 500);
            }
        }
    };

    /**
     * An insertion resets the press count to 0 and restarts the flow at HIDE_MENU_BAR. A removal
     * hides the progress overlay and queues SPEN_NOT_INSERT.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.samsung.pen.INSERT".equals(intent.getAction())) {
                // A missing extra is read as removed.
                isInserted = intent.getBooleanExtra("penInsert", false);
                if(isInserted) {
                    Log.i(TAG, "isInsertPen attached ");

                    evt_count = 0;
                    tv_btn_info.setText(evt_count+"/"+"10");
                    mMenuHandler.sendEmptyMessageDelayed(HIDE_MENU_BAR, 500);
                }else{
                    R_Layer.setVisibility(View.GONE);
                    Log.i(TAG, "isInsertPen dettached and mBattLvl : " + mBattLvl);
                    mMenuHandler.sendEmptyMessageDelayed(SPEN_NOT_INSERT, 500);
                }
            }
        }
    };

    /*************************************************************************************
     **     Method onPause()
     *************************************************************************************/
    @Override
    protected void onPause() {
        super.onPause();
    }

    /*************************************************************************************
     **     Method onDestroy()
     *************************************************************************************/
    @Override
    protected void onDestroy() {
        if (mDialog != null) {
            mDialog.dismiss();
        }

        // Lowering the bound to 0 makes any running worker leave its loop after its current sleep.
        // Queued messages and posted updates on both handlers are removed next.
        mResultPercentage = 0;
        mHandler.removeCallbacksAndMessages(null);
        if (mMenuHandler != null) {
            mMenuHandler.removeCallbacksAndMessages(null);
        }
        connectionCheckHandler.removeCallbacks(connectionCheckRunnable);
        endLoading();

        if(mIsRegistered){
            mIsRegistered = false;
            unregisterReceiver(mBroadcastReceiver);
        }

        super.onDestroy();
    }

    /*************************************************************************************
     **     Method getPenCmf()
     *************************************************************************************/
    public String getPenCmf(){

        // Reads the CMF code from the "spen_writing_color" setting, and the writing-colour switch
        // with a default of 1. A null code counts as a fail: a fail result is sent and the
        // activity finishes, unless a result was already sent. Null is still returned, so
        // getPenColorId falls back to the default.
        cmfCode = Settings.System.getString(getContentResolver(), "spen_writing_color");
        mWritingColor = Settings.System.getInt(getContentResolver(), "spen_writing_color_switch", 1);
        Log.i(TAG, "getPenCmf : " + cmfCode + " mWritingColor : " + mWritingColor);

        if (cmfCode == null){
            Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
            mTotalResult = "fail" + "&&" + cmfCode + "&&" + tv_stat_info.getText().toString() + "&&" + mWritingColor + "&&" + tv_body_Color.getText().toString() + "&&" + tv_addr_info.getText().toString() + "&&" + tv_fw_info.getText().toString() + "&&" + tv_lvl_info.getText().toString() + "&&" + tv_signal_info.getText().toString() + "&&" + memo_color + "&&" + tv_btn_info.getText().toString();
            setGdResult(Defines.ResultType.FAIL);

            Log.i(TAG, "[total count] fail");
            String data = "Spen_Charging" + "||" + mTotalResult;
            Log.i(TAG, "test pass and go to next TC");
            Log.i(TAG, "data : " + data);
            if (!isSendResult) {
                GDNotiBundle info = new GDNotiBundle("TEST_RESULT").putString("CMF_CODE", cmfCode).putString("STATUS", tv_stat_info.getText().toString()).putInt("WRITE_COLOR", mWritingColor).putString("BODY_COLOR", tv_body_Color.getText().toString()).putString("ADDRESS", tv_addr_info.getText().toString()).putString("FIRMWARE", tv_fw_info.getText().toString()).putString("BATT_LEVEL", tv_lvl_info.getText().toString()).putString("SIGNAL", tv_signal_info.getText().toString()).putString("MEMO_COLOR", memo_color).putString("BUTTON_CNT", tv_btn_info.getText().toString());
                sendDiagMessage(info);
                sendDiagResult(data);
                finish();
                isSendResult = true;
            }
        }

        return cmfCode;
    }


    /*************************************************************************************
     **     Method getPenColorId()
     **             Maps the pen CMF code to the memo color, body color and image
     *************************************************************************************/
    public void getPenColorId(String cmfCode){
        Log.i(TAG, "getPenColorId");

        // an absent CMF code falls back to the default pen
        String color_id = cmfCode != null ? cmfCode : "";

        // Each case sets memo_color, the body label, the memo-text tint and the pen image. "ZK"
        // and every unknown code give the same black/white result; the default case only adds a
        // log line.
        switch(color_id) {
            case "AS":
                memo_color = "Purple";
                tv_body_Color.setText(SPEN_SILVER);
                tv_pen_memo_color.setTextColor(getResources().getColor(R.color.spen_light_purple));
                iv_spen_attach.setImageResource(R.drawable.s_pen_silver);
                break;
            case "BS":
                memo_color = "Blue";
                tv_body_Color.setText(SPEN_SILVER);
                tv_pen_memo_color.setTextColor(getResources().getColor(R.color.spen_sky));
                iv_spen_attach.setImageResource(R.drawable.s_pen_silver);
                break;
            case "LP":
                memo_color = "Lavender";
                tv_body_Color.setText(SPEN_LAVENDER);
                tv_pen_memo_color.setTextColor(getResources().getColor(R.color.spen_purple));
                iv_spen_attach.setImageResource(R.drawable.s_pen_laven);
                break;
            case "PN":
                memo_color = "Cooper";
                tv_body_Color.setText(SPEN_COPPER);
                tv_pen_memo_color.setTextColor(getResources().getColor(R.color.spen_orange));
                iv_spen_attach.setImageResource(R.drawable.s_pen_copper);
                break;
            case "VS":
                memo_color = "SkyBlue";
                tv_body_Color.setText(SPEN_SILVER);
                tv_pen_memo_color.setTextColor(getResources().getColor(R.color.spen_light_sky));
                iv_spen_attach.setImageResource(R.drawable.s_pen_silver);
                break;
            case "YZ":
                memo_color = "Yellow";
                tv_body_Color.setText(SPEN_YELLOW);
                tv_pen_memo_color.setTextColor(getResources().getColor(R.color.spen_yellow));
                iv_spen_attach.setImageResource(R.drawable.s_pen_gold);
                break;
            case "ZK":
                memo_color = "White";
                tv_body_Color.setText(SPEN_BLACK);
                tv_pen_memo_color.setTextColor(getResources().getColor(R.color.spen_white));
                iv_spen_attach.setImageResource(R.drawable.s_pen_black);
                break;
            default :
                memo_color = "White";
                tv_body_Color.setText(SPEN_BLACK);
                tv_pen_memo_color.setTextColor(getResources().getColor(R.color.spen_white));
                iv_spen_attach.setImageResource(R.drawable.s_pen_black);
                Log.i(TAG, "default_cmf");
                break;

        }
        Log.i(TAG, "[Pen Color ID] CmfCode : " + cmfCode+" penColor : "+memo_color);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        Log.i(TAG,"keyCode : "+keyCode+" KeyEvent : "+event);

        // Pen button presses arrive as DPAD_DOWN, and each press polls the service and adds one to
        // the count. Below ten, the count stays red and the result view shows fail, but nothing is
        // sent.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
            Log.i(TAG, "-------- Spen_DPAD_DOWN Pressed --------"+"mBattLvl "+mBattLvl);
            doInterfaceTest();
                evt_count++;

            // From the tenth press on, the count stays at 10. Models with distinct battery checks
            // queue FINAL_CHECK to judge the level. Others queue it only at level 100, and
            // otherwise mark the level and the result red.
            if (evt_count >= 10) {
                evt_count = 10;
                tv_btn_info.setText(evt_count+"/10");


                if (Common.isSpenBattDistinguishModels()) {
                    tv_btn_info.setBackgroundColor(Color.rgb(39, 158, 255));
                    mMenuHandler.sendEmptyMessageDelayed(FINAL_CHECK, 500);
                } else {
                    if (mBattLvl < 100) {
                        tv_lvl_info.setBackgroundColor(Color.rgb(255, 99, 93));
                        tv_result_info.setText(R.string.fail);
                        tv_result_info.setBackgroundColor(Color.rgb(255, 99, 93));
                    } else {
                        tv_btn_info.setBackgroundColor(Color.rgb(39, 158, 255));
                        mMenuHandler.sendEmptyMessageDelayed(FINAL_CHECK, 500);
                    }
                }
            } else {
                tv_btn_info.setText(evt_count+"/10");
                tv_btn_info.setBackgroundColor(Color.rgb(255, 99, 93));

                tv_result_info.setText(R.string.fail);
                tv_result_info.setBackgroundColor(Color.rgb(255, 99, 93));
            }
        }
        // Returns the base class result, so the key still gets its default handling.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void mOnClick(View v) {
        // btn_getInfo refreshes service data and the pen colour without ending the test. Pass,
        // fail and skip each build the result string and then reach the shared send below; any
        // other id goes to the base class.
        switch (v.getId()) {
            case R.id.btn_getInfo:
                doInterfaceTest();
                getPenColorId(getPenCmf());
                return;
            case R.id.btn_pass:
                Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
                mTotalResult = "pass" + "&&" + cmfCode + "&&" + tv_stat_info.getText().toString() + "&&" + mWritingColor + "&&" + tv_body_Color.getText().toString() + "&&" + tv_addr_info.getText().toString() + "&&" + tv_fw_info.getText().toString() + "&&" + tv_lvl_info.getText().toString() + "&&" + tv_signal_info.getText().toString() + "&&" + memo_color + "&&" + tv_btn_info.getText().toString();
                setGdResult(Defines.ResultType.PASS);

                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
                mTotalResult = "fail" + "&&" + cmfCode + "&&" + tv_stat_info.getText().toString() + "&&" + mWritingColor + "&&" + tv_body_Color.getText().toString() + "&&" + tv_addr_info.getText().toString() + "&&" + tv_fw_info.getText().toString() + "&&" + tv_lvl_info.getText().toString() + "&&" + tv_signal_info.getText().toString() + "&&" + memo_color + "&&" + tv_btn_info.getText().toString();
                setGdResult(Defines.ResultType.FAIL);

                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                Toast.makeText(this, R.string.skipped, Toast.LENGTH_SHORT).show();
                mTotalResult = "skip" + "&&" + cmfCode + "&&" + tv_stat_info.getText().toString() + "&&" + mWritingColor + "&&" + tv_body_Color.getText().toString() + "&&" + tv_addr_info.getText().toString() + "&&" + tv_fw_info.getText().toString() + "&&" + tv_lvl_info.getText().toString() + "&&" + tv_signal_info.getText().toString() + "&&" + memo_color + "&&" + tv_btn_info.getText().toString();
                setGdResult(Defines.ResultType.USKIP);

                Log.i(TAG, "[total count] Skipped");
                break;
            default:
                super.mOnClick(v);
                return;
        }

        String data = "Spen_Charging" + "||" +mTotalResult;

        Log.i(TAG, "test pass and go to next TC");
        Log.i(TAG, "data : " +data);
        // Only the first verdict is sent and finishes the activity; a later tap only updates the
        // toast and the stored result text.
        if(!isSendResult) {
            GDNotiBundle info = new GDNotiBundle("TEST_RESULT").putString("CMF_CODE", cmfCode).putString("STATUS", tv_stat_info.getText().toString()).putInt("WRITE_COLOR", mWritingColor).putString("BODY_COLOR", tv_body_Color.getText().toString()).putString("ADDRESS", tv_addr_info.getText().toString()).putString("FIRMWARE", tv_fw_info.getText().toString())
                    .putString("BATT_LEVEL", tv_lvl_info.getText().toString()).putString("SIGNAL", tv_signal_info.getText().toString()).putString("MEMO_COLOR", memo_color).putString("BUTTON_CNT", tv_btn_info.getText().toString());
            sendDiagMessage(info);
            sendDiagResult(data);
            finish();
            isSendResult = true;
        }
    }

    /**
     * Wraps the verdict in an "AR"/"SpenCharging" result text and passes it, with the diag code,
     * to setResult. Every verdict path calls it, not-supported included.
     */
    private void setGdResult(Defines.ResultType type) {
        GdResultTxt resultTxt = new GdResultTxt("AR", "SpenCharging", Utils.getResultString(type));
        setResult(type, new GdResultTxtBuilder(this, Utils.getResultString(type), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // A GD exception is recorded as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle bundle, int num) {
        setGdResult(type);
    }
}
