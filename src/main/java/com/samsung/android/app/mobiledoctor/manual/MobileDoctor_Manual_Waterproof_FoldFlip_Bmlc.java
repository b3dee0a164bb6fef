/*
 * Runs a pressure-based waterproof leak test against a paired Bluetooth sensor and reports the
 * outcome to the calling activity through setResult. The user picks a bonded device whose name
 * contains "P Sensor", and a worker thread opens an RFCOMM socket. ConnectedBluetoothThread then
 * streams replies into mBluetoothHandler on the main thread, tagging each chunk with the current
 * staus so the handler knows whether it holds battery text, reference samples or measurement
 * readings. A run goes battery query, sensor on, reference averaging, then measurement. Readings
 * fill BaroData, and staged checks at idx 7, 11, 16 and 26 compute leak percentages and show PASS
 * or FAIL.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.GDBundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import com.samsung.android.compat.SemCompat;

/**
 * State lives in fields shared between the main thread, the reader thread and delayed runnables.
 * Several fields are static: the Baro_Ref and Baro_Total accumulators, the two result TextViews
 * and loadingDialog. Those are shared across instances and keep their values after this one
 * finishes.
 */
public class MobileDoctor_Manual_Waterproof_FoldFlip_Bmlc extends MobileDoctorBaseActivity {
    private static final String TAG = MobileDoctor_Manual_Waterproof_FoldFlip_Bmlc.class.getSimpleName();

    /**
     * Points to the running instance once onCreate has assigned it.
     */
    public static Activity activityWaterProofBLE = null;
    private String m_strCameraPackage = "null";
    private String centData = "NG";
    /**
     * Set true by any passing check and false by the failing ones; onResume and
     * connectionCheckRunnable read it to redraw or auto-report a pass.
     */
    private boolean isPassWaterProof = false;
    String expireDate = "";
    String history_data = "NoHistory";
    String cur_date;
    String curDate = "";

    /**
     * Leak percentages as text. They start at "0.0" and are overwritten either with the raw float
     * string from a check method or with a two-decimal string from one of the history builders,
     * whichever ran last.
     */
    String lleak = "0.0";
    String sleak = "0.0";

    /**
     * Which half is under test, read from the Folder_Main and Folder_Sub extras. Main takes
     * precedence when both are true, and the flag decides whether mainResult or subResult receives
     * the verdict.
     */
    private boolean main_waterproof = false;
    private boolean sub_waterproof = false;

    private Handler mMenuHandler = new Handler();
    private Handler connectionCheckHandler = new Handler();

    private Context mContext;

    private TextView mTextResult;
    private Button mBtn_Start;
    private TextView mLleak;
    private TextView mSleak;
    private TextView mBatteryCheck;
    private String mTotalResult;
    private TextView mReferenceVale;
    Intent intent;
    static TextView mTestscreen;

    /***********************bluetooth variable ************************/
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mBluetoothSocket;
    BluetoothDevice mBluetoothDevice;

    /**
     * Bonded devices from the last listPairedDevices call; connectSelectedDevice searches this set
     * by name.
     */
    Set<BluetoothDevice> mPairedDevices;
    List<String> mListPairedDevices;
    /**
     * Null until a connection succeeds; each command method checks it before writing, so commands
     * issued without a sensor are silently skipped.
     */
    ConnectedBluetoothThread mThreadConnectedBluetooth;

    /**
     * Message codes for mBluetoothHandler. READ, REF and CHECK double as values of staus, so the
     * reader thread tags each chunk with the mode selected by the last command.
     * BT_CONNECTING_STATUS carries no payload.
     */
    static final int BT_REQUEST_ENABLE = 1;
    static final int BT_MESSAGE_READ = 2;
    static final int BT_MESSAGE_REF = 3;
    static final int BT_MESSAGE_CHECK = 4;
    static final int BT_CONNECTING_STATUS = 5;
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord when connecting to the selected
     * sensor.
     */
    static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Raw numeric replies are summed into Baro_Total during the reference phase and averaged into
     * Baro_Ref when END arrives. Baro_Ref then seeds BaroData[0] and LowestData.
     */
    static float Baro_Ref = 0;
    static float Baro_Total = 0;
    /**
     * Mode tag the reader thread attaches to every chunk it posts. The command methods write it on
     * the main thread before sending, so a reply that arrives after a later command is interpreted
     * under the newer mode.
     */
    int staus = BT_MESSAGE_READ;
    /**
     * idx is the next BaroData slot to fill during measurement and starts at 2 after the
     * reference. cnt counts reference samples, then measurement readings seen before the drop is
     * found.
     */
    int idx = 0;
    int cnt = 0;
    /**
     * Counts readings since the last recorded sample; a sample is stored when it has reached 9,
     * that is on every tenth reading.
     */
    int timeidx = 0;

    /**
     * bBattCheck starts true and only a LOW battery reply clears it, so the start chain proceeds
     * when no battery reply arrives within its 500 ms wait. bSensorCheck is true once a socket has
     * connected; a failed connect or write clears it.
     */
    Boolean bBattCheck = true;
    Boolean bSensorCheck = false;
    /**
     * Turns true once the pressure has dropped more than L_LEAK_INITIAL_CHECK_SPEC below the
     * reference, switching readings from drop detection to periodic sampling; Barometer_Check_Stop
     * clears it.
     */
    Boolean findLowestData = false;

    /**
     * Measurement layout: [0] is the reference, [1] is the lowest reading at the moment the drop
     * was detected, and [2] to [25] hold one sample per ten readings. The leak getters treat a
     * value of 1 or less as not yet measured.
     */
    float BaroData[] = new float[31];
    float LowestData = 0;

    String currentDateandTime = Common.getCurrentDateTime();
    /**
     * Minimum drop from the reference that starts sampling, and the minimum BaroData[0] -
     * BaroData[6] accepted by checkInitialValue. With a reference of 100.5, a reading of 98.3 is a
     * drop of 2.2 and starts sampling.
     */
    public final static float L_LEAK_INITIAL_CHECK_SPEC = 2.0f;
    private TextView[] txt_itemName;
    private TextView[] txt_measure;
    private TextView result_txt;
    static TextView mTableTestResult;

    /**
     * Values held in cal_step. PRE_START queries the battery and takes the reference; START_CAL
     * marks a run in progress and schedules the measurement.
     */
    private static final int PRE_START = 100;
    private static final int START_CAL = 101;
    private static final int FINISH_CAL = 102;
    /**
     * Route names indexed by the AUDIO_PATH_* constants; setAudioPath sends the chosen one as the
     * factory_test_route audio parameter.
     */
    private static final String[] AUDIO_PATH = { "spk", "rcv", "ear", "hdmi", "off" };

    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;
    private boolean mIs_Fold = false;
    private boolean mIsRegistered = false;
    private int cal_step = PRE_START;

    /**
     * Re-entry guard for the stage checks. It is set when one starts, so further tokens arriving
     * while idx still equals 11, 16 or 26 don't rerun it. The handler clears it whenever idx is at
     * any other value, and a new run clears it too. While set, it also keeps drop detection from
     * starting sampling.
     */
    private boolean mIsCheckingLleak = false;

    private ListView mListView;
    /**
     * Backing list for the on-screen samples. It is cleared at each start and then gets #0 for the
     * reference, #1 for the lowest reading and #2 to #25 for periodic samples.
     */
    private List<HistoryItem> mValueList = new ArrayList<HistoryItem>();
    private WaterProofTestAdapter mAdaptor;
    public static boolean mCameraRangeSupport = false;
    /**
     * Verdict codes sent as main_result and sub_result: -3 means no verdict, -1 is a pass and
     * equals Activity.RESULT_OK, and -2 is a fail.
     */
    private int mainResult = -3;
    private int subResult = -3;
    /**
     * Set at the end of onCreate; onResume redraws a stored PASS or FAIL only when it is true.
     */
    private boolean checkWaterProof = false;

    /**
     * Becomes 1 once onSaveInstanceState has run. onResume then rebuilds and redraws the previous
     * result instead of clearing it.
     */
    int bCheck = 0;
    /**
     * Shared progress dialog. startLoading shows it only when none exists, and endLoading
     * dismisses and clears it.
     */
    public static ProgressDialog loadingDialog = null;
    /**
     * Holds cnt / 10 each time cnt reaches a multiple of ten; for example cnt 250 gives 25.
     */
    int sec = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) {
            return ;
        }
        // Setup sits in one try block, so an exception at any step skips the remaining setup,
        // including the button listener and the device picker, and is only logged.
        try {
            setResultPopupStyle(Defines.ResultPopupStyle.FAIL, false);
            main_waterproof = false;
            sub_waterproof = false;

            setContentView(R.layout.waterproof_mlc_new_ui);
            // Binds mValueList to the list view before any sample is added, so later
            // notifyDataSetChanged calls on mAdaptor have a view to refresh.
            initTable();

            intent = getIntent();

            mTestscreen = (TextView) findViewById(R.id.main_sub);

            mTextResult = (TextView)findViewById(R.id.final_result);
            mBtn_Start = (Button)findViewById(R.id.start_button);
            mLleak = (TextView)findViewById(R.id.l_leak);
            mSleak = (TextView)findViewById(R.id.s_leak);
            mReferenceVale = (TextView)findViewById(R.id.stringid_referenceValue);
            mBatteryCheck = (TextView)findViewById(R.id.batteryValue);
            mTableTestResult = (TextView)findViewById(R.id.final_table_result);

            // The result text starts hidden; the battery, reference and check paths make it
            // visible when they show a message or verdict.
            mTextResult.setVisibility(View.INVISIBLE);
            mTestscreen.setVisibility(View.VISIBLE);

            // These extras pick which half is tested and whether it is a fold or flip model; the
            // model only changes the instruction text in mTestscreen.
            main_waterproof = intent.getBooleanExtra("Folder_Main", false);
            sub_waterproof = intent.getBooleanExtra("Folder_Sub", false);
            mIs_Fold = intent.getBooleanExtra("Fold_Flip", false);

            Log.i(TAG, "main_waterproof " + main_waterproof);
            Log.i(TAG, "sub_waterproof " + sub_waterproof);
            Log.i(TAG, "mIs_Fold " + mIs_Fold);

            if(main_waterproof) {
                if(mIs_Fold) {
                    mTestscreen.setText(R.string.IDS_WRT_FOLD_RIGHT);
                }else {
                    mTestscreen.setText(R.string.IDS_WRT_FLIP_TOP);
                }
                mTestscreen.setTextColor(Color.BLUE);
                mTestscreen.setTextSize(20.f);
            }else if(sub_waterproof) {
                if(mIs_Fold) {
                    mTestscreen.setText(R.string.IDS_WRT_FOLD_LEFT);
                }else {
                    mTestscreen.setText(R.string.IDS_WRT_FLIP_BOTTOM);
                }
                mTestscreen.setTextColor(Color.BLUE);
                mTestscreen.setTextSize(20.f);
            }else {
                Log.i(TAG, "else main_waterproof " + main_waterproof);
                Log.i(TAG, "else sub_waterproof " + sub_waterproof);
            }

            // getDefaultAdapter returns null on devices without Bluetooth. In that case only a log
            // is written here, and listPairedDevices later fails inside its own try block.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if(mBluetoothAdapter==null)
                Log.i(TAG, "mBluetoothAdapter == null");
            else if(!mBluetoothAdapter.isEnabled())
            {
                Log.i(TAG, "!mBluetoothAdapter.isEnabled()");
                // Asks the user to turn Bluetooth on. listPairedDevices below runs right away
                // without waiting for this request, so it may still find the adapter disabled and
                // show the notice dialog.
                Intent bluetoothEnabledIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(bluetoothEnabledIntent, BT_REQUEST_ENABLE);
            }

            // mContext must be set before listPairedDevices runs, because its notice dialogs are
            // built with it.
            mContext = this;
            activityWaterProofBLE = MobileDoctor_Manual_Waterproof_FoldFlip_Bmlc.this;

            mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

            // The click does its work 1 s later. If a run is already past PRE_START, the
            // measurement is stopped and the step reset, so the click restarts from the battery
            // check. The button is then disabled until a reference completes or the battery check
            // fails.
            mBtn_Start.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "Start Calibration for BLE_WRT on Click");
                            if(cal_step != PRE_START) {
                                cal_step = PRE_START;
                                Log.i(TAG, "cal_step = PRE_START");
                                Barometer_Check_Stop();
                                mBtn_Start.setEnabled(false);
                            }
                            StrButtonClicked(cal_step);
                            startMedia(R.raw.ddiring);
                            mBtn_Start.setText("Re-start");
                        }
                    }, 1000);


                }
            });


            // The device picker opens immediately, so a sensor can be chosen before Start is
            // pressed. The power filter built below is registered in onResume, which runs after
            // onCreate.
            checkWaterProof = true;
            listPairedDevices();
            mUSBIntentFilter = new IntentFilter();
            mUSBIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            mUSBIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            // BaroData is still all zero here, so both leak getters return -100 and lleak and
            // sleak become "-100.00".
            getWaterProofTestHistory();

        } catch (Exception e) {
            Log.i(TAG, "Exception BLE_WRT");
            e.printStackTrace();
        }
    }

    /**
     * Returns cur_date as stored; the history builders copy it into curDate.
     */
    public String readCurrentDate() {
        Log.i(TAG, " cur_date : " + cur_date);
        return cur_date;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Once state has been saved, returning to the activity makes onResume redraw the last
        // result rather than clear it.
        bCheck = 1;
        Log.i(TAG, "[onSaveInstanceState] bCheck : " + bCheck);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handleOnResume()) {
            return ;
        }
        try {
            Log.i(TAG, "[onResume] bCheck : " + bCheck);
            // what 0 clears the result text; what 1 redraws PASS from isPassWaterProof, or a FAIL
            // already measured, when checkWaterProof is set.
            mMenuHandler = new Handler() {
                public void handleMessage(Message msg) {
                    // Update UI
                    if(mTextResult == null)  {
                        Log.i(TAG, "[onResume] 0 mTextResult == null");
                        return;
                    }
                    if(msg.what == 0){
                        Log.i(TAG, "[onResume] 1");
                        if(mTextResult == null)  {
                            Log.i(TAG, "[onResume] null");
                        }

                        mTextResult.setText("");
                    }
                    else if(msg.what == 1) {
                        Log.i(TAG, "[onResume] msg.what = 1 ");

                        // This branch only redraws. The FAIL case requires the table cell to
                        // already show FAIL, so a FAIL from the time-out or a stage check is kept;
                        // anything else clears the text.
                        if(checkWaterProof && isPassWaterProof)
                        {
                            Log.i(TAG, "[onResume] 2");
                            mTextResult.setText(getString(R.string.IDS_RESULT) + " : PASS");
                            mTableTestResult.setText("PASS");
                            mTableTestResult.setTextColor(Color.BLUE);
                            mTextResult.setTextColor(Color.BLUE);
                        }
                        else if(checkWaterProof && !isPassWaterProof && "FAIL".contentEquals(mTableTestResult.getText()))
                        {

                            Log.i(TAG, "[onResume] 3");
                            mTextResult.setText(getString(R.string.IDS_RESULT) + " : FAIL");
                            mTableTestResult.setText("FAIL");
                            mTableTestResult.setTextColor(Color.RED);
                            mTextResult.setTextColor(Color.RED);
                        }
                        else
                        {
                            Log.i(TAG, "[onResume] 4");
                            mTextResult.setText("");

                        }

                    }

                };
            };

            // A fresh start clears the result text after 500 ms. A return after
            // onSaveInstanceState first rebuilds history_data from BaroData and then redraws PASS
            // or FAIL.
            if(bCheck == 0) {
                Log.i(TAG, "[onResume] 5");
                mMenuHandler.sendEmptyMessageDelayed(0, 500);
            }
            else {
                Log.i(TAG, "[onResume] 6");
                getWaterProofTestHistory();
                Log.i(TAG, "[onResume] 7");
                mMenuHandler.sendEmptyMessageDelayed(1, 500);
            }

            // mIsRegistered makes registration happen once per instance across repeated onResume
            // calls, and lets onDestroy unregister only what was registered.
            if(!mIsRegistered) {
                mIsRegistered = true;
                Log.i(TAG, "[onResume] 8");

                // From API level 26 the flag overload is used and the receiver is marked exported;
                // older levels use the two-argument form.
                if (Build.VERSION.SDK_INT >= 26) {
                    registerReceiver(UsbConnectionReceiver, mUSBIntentFilter,
                            Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(UsbConnectionReceiver, mUSBIntentFilter);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    protected void onDestroy() {
        super.onDestroy();

        // Sends the sensor-off command while the socket is still open, then closes the socket; the
        // reader loop exits only through an IOException.
        Barometer_Off();
        Log.i(TAG, "onDestroy 1");
        if (mThreadConnectedBluetooth != null)
            mThreadConnectedBluetooth.cancel();
        Log.i(TAG, "onDestroy 2");
        if (mIsRegistered) {
            mIsRegistered = false;
            unregisterReceiver(UsbConnectionReceiver);
        }

        // Dropping queued handler messages keeps pending sensor chunks from reaching views after
        // destruction.
        if(mBluetoothHandler!=null)
        {
            mBluetoothHandler.removeCallbacksAndMessages(null);
        }

        if(mMenuHandler!=null)
        {
            mMenuHandler.removeMessages(0);
            mMenuHandler.removeCallbacks(null);
        }

    }
    public void initTable()
    {
        // The adapter wraps mValueList itself, so list changes only show after
        // notifyDataSetChanged.
        mAdaptor = new WaterProofTestAdapter(this,R.layout.water_proof_barometer_list,mValueList);
        mListView = (ListView) findViewById(R.id.data_list);
        mListView.setAdapter(mAdaptor);
        mListView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume keys act as a hands-free Start, and both branches return true so the system
        // volume does not change. Without a connected sensor they reopen the device picker and, if
        // a run was in progress, stop it and reset to PRE_START. With a sensor they start a run
        // only from PRE_START and are otherwise swallowed.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP :
            case KeyEvent.KEYCODE_VOLUME_DOWN :
                Log.i(TAG, "onKeyDown : KEYCODE_VOLUME_UP_DOWN");
                if(!bSensorCheck)
                {
                    listPairedDevices();
                    if(cal_step != PRE_START) {
                        Log.i(TAG, "show BT list again");
                        cal_step = PRE_START;
                        stopMedia();
                        Barometer_Check_Stop();
                        StrButtonClicked(cal_step);
                        startMedia(R.raw.ddiring);
                    }
                    return true;
                }
                if(cal_step == PRE_START) {
                    Log.i(TAG, "Start Calibration for BLE_WRT in cal_step == PRE_START");
                    StrButtonClicked(cal_step);
                    startMedia(R.raw.ddiring);
                }
                return true;

            // Menu and app-switch rebuild the history strings, then fall through to the base
            // handler.
            case KeyEvent.KEYCODE_MENU :
            case KeyEvent.KEYCODE_APP_SWITCH:
                Log.i(TAG, "onKeyDown : KEYCODE_MENU");
                getWaterProofTestHistory();
                break;
        }
        return super.onKeyDown(keyCode, event);

    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void mOnClick(View v) {
        // finish() runs after every branch. The fail button first returns RESULT_CANCELED with the
        // leak strings, verdict codes and six BaroData samples, then stops sound and measurement.
        // btn_pass finishes without setting a result in this method.
        switch(v.getId()) {
            case R.id.btn_pass:
                break;

            case R.id.btn_fail:
                getWaterProofTestHistory();
                Intent intent = new Intent();
                intent.putExtra("lleak", lleak);
                intent.putExtra("sleak", sleak);
                intent.putExtra("history_data", history_data);
                intent.putExtra("expireDate", expireDate);
                intent.putExtra("main_result", mainResult);
                intent.putExtra("sub_result", subResult);
                // These six indices are the ones the leak formulas read: 0 and 6 for the reference
                // span, 10 and 15 for the two L-leak variants, and 16 and 25 for the S leak.
                try {
                    intent.putExtra("barometer[0]", String.valueOf(BaroData[0]));
                    intent.putExtra("barometer[6]", String.valueOf(BaroData[6]));
                    intent.putExtra("barometer[10]", String.valueOf(BaroData[10]));
                    intent.putExtra("barometer[15]", String.valueOf(BaroData[15]));
                    intent.putExtra("barometer[16]", String.valueOf(BaroData[16]));
                    intent.putExtra("barometer[25]", String.valueOf(BaroData[25]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setResult(RESULT_CANCELED, intent);
                stopMedia();
                Barometer_Check_Stop();
                mBluetoothHandler.removeCallbacksAndMessages(null);
                break;
            default:
                super.mOnClick(v);
                break;
        }

        finish();
    }



    /**
     * Looks up the window manager binder and passes it, with the key code and component, to the
     * compat system-key request; a RemoteException is only printed.
     */
    public static void setSystemKeyBlock(ComponentName name, int keycode) {
        IWindowManager windowManager = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
        try {
            SemCompat.requestSystemKeyEvent(windowManager, keycode, name, true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both overrides are empty; this activity hands its results back only through setResult.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int resultCode) {

    }

    @Override
    public void handleGdException(GDBundle gdBundle) {

    }

    /**
     * Entry point of a run for both steps. Clearing mValueList first empties the on-screen sample
     * list even when the sensor is not connected and the method falls back to the device picker.
     */
    public void StrButtonClicked(int step){
        Log.i(TAG,"StrButtonClicked 1");
        if(mValueList != null)
            mValueList.clear();
        mAdaptor.notifyDataSetChanged();

        if(mTextResult == null) {
            Log.i(TAG,"StrButtonClicked mTextResult == null");
            return;
        }

        if(!bSensorCheck) {
            Log.i(TAG,"StrButtonClicked 2");
            listPairedDevices();
            return;
        }

        // PRE_START chain: battery query now, battery decision 500 ms later, sensor on, then the
        // reference request 4 s after that. cal_step becomes START_CAL immediately, so a Start
        // press during the chain takes the restart path.
        if(step == PRE_START) {
            Log.i(TAG,"StrButtonClicked 3");
            mTextResult.setText("");
            mTableTestResult.setText("");
            mLleak.setText("");
            mSleak.setText("");
            Log.i(TAG,"start_button Click");
            mIsCheckingLleak = false;
            findLowestData = false;
            mBtn_Start.setEnabled(false);
            Log.i(TAG,"StrButtonClicked 6");
            if(mReferenceVale != null)
                mReferenceVale.setText("");

            // CheckBattery only writes the query; bBattCheck is updated later, when the reply
            // chunk reaches mBluetoothHandler.
            CheckBattery();


            cal_step = START_CAL;

            // The battery reply is handled on the main thread, so the decision is posted 500 ms
            // later instead of blocking that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
            // If the LOW reply arrived in time, the run stops with a charge message and the button
            // is re-enabled. cal_step stays START_CAL, so the next Start press goes through the
            // restart path.
            if(!bBattCheck)
            {
                mTextResult.setVisibility(View.VISIBLE);
                mTextResult.setText(R.string.IDS_WATERPROOF_BLE_CHARGE_MLC_BATTERY);
                mTextResult.setTextColor(Color.BLACK);
                mTextResult.setTextSize(20.f);
                mBtn_Start.setEnabled(true);
                Log.i(TAG,"StrButtonClicked 7");
                return;
            }


            // Barometer_Ref runs 4 s after the on command. Replies arriving in between are tagged
            // BT_MESSAGE_READ and matter only if they contain a battery keyword.
            Barometer_On();
            Log.i(TAG,"StrButtonClicked 8");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG,"StrButtonClicked 9");
                    Barometer_Ref();
                }
            }, 4000);
                }
            }, 500);
        }
        else if (step ==  START_CAL) { // call barometer_check
            // Reached from the REF branch once a reference is complete; the measurement command is
            // sent 4 s later.
            Log.i(TAG,"mBtn_Start enable");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG,"StrButtonClicked 10");
                    Barometer_Check();
                }
            }, 4000);

        }
    }

    /**
     * Sets staus to READ before writing, so the reply to the on command is handled by the battery
     * branch.
     */
    public void Barometer_On() {

        if(mThreadConnectedBluetooth!=null){
            staus = BT_MESSAGE_READ;
            mThreadConnectedBluetooth.write("AT+BAROMETE=0,1,0\r");
        }

    }

    /**
     * Sends the sensor-off command when connected and stops any playing sound in every case.
     */
    public void Barometer_Off() {
        if(mThreadConnectedBluetooth!=null){
            staus = BT_MESSAGE_READ;
            mThreadConnectedBluetooth.write("AT+BAROMETE=0,0,0\r");
            Log.i(TAG,"Barometer_Off");
        }
        stopMedia();

    }

    /**
     * Starts the reference phase by switching staus to REF and zeroing the accumulators and cnt.
     * Zeroing after the write is still in time, because replies are handled on the main thread,
     * which is busy in this method.
     */
    public void Barometer_Ref() {
        if(mThreadConnectedBluetooth!=null){
            staus = BT_MESSAGE_REF;
            mThreadConnectedBluetooth.write("AT+BAROMETE=0,2,0\r");
            Baro_Ref = 0;
            Baro_Total = 0;
            cnt=0;
            Log.i(TAG,"Barometer_Check_ref");
            startMedia(R.raw.second_countdown_beeping_tones);
        }

    }
    /**
     * Starts or restarts measurement; the CHECK branch calls it again whenever an END token
     * arrives, so sampling continues across bursts. Only Baro_Total is reset here; idx, timeidx,
     * LowestData and BaroData carry over.
     */
    public void Barometer_Check(){
        Log.i(TAG,"Barometer_Check");
        if(mThreadConnectedBluetooth!=null){
            staus = BT_MESSAGE_CHECK;
            mThreadConnectedBluetooth.write("AT+BAROMETE=1,2,0\r");
            Baro_Total = 0;

        }
    }
    /**
     * Stop leaves staus at CHECK, so chunks still arriving go to the CHECK branch. Clearing
     * findLowestData sends those readings back to drop detection instead of sampling.
     */
    public void Barometer_Check_Stop(){
        if(mThreadConnectedBluetooth!=null){
            mThreadConnectedBluetooth.write("AT+BAROMETE=1,0,0\r");
            Log.i(TAG,"Barometer_Check_Stop");
        }
        findLowestData = false;

    }


    /**
     * The reply is matched on "BATTERY OK" or "LOW" in the READ branch.
     */
    public void CheckBattery() {
        Log.i(TAG,"CheckBattery 6");
        if(mThreadConnectedBluetooth!=null){
            staus = BT_MESSAGE_READ;
            mThreadConnectedBluetooth.write("AT+GETBATTERY?\r");
        }
        Log.i(TAG,"CheckBattery 7");
    }

    /**
     * Accepts anything Double.parseDouble parses, including signs, exponents, "NaN", "Infinity"
     * and surrounding whitespace. The handler removes CR LF pairs before calling it.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch(NumberFormatException e) {
            return false;
        }
    }

    /**
     * Final stage at idx 26: it computes both leaks and passes only when L is in (-30, 16] and S
     * is in [-30, 12], then stops the measurement either way. For example, BaroData[0]=100,
     * [6]=95, [15]=95.5, [16]=95.4 and [25]=95.9 give L=10 and S=10, a pass.
     */
    public void checkBarodata(){
        if(mIsCheckingLleak) {
            Log.i(TAG, "Not Run checkBarodata already called");
            return;
        }

        Log.i(TAG, "start checkBarodata");
        // The guard is set before the null checks, so an early return here still blocks reruns
        // until idx moves on.
        mIsCheckingLleak = true;
        Log.i(TAG,"checkBarodata 1");
        if(mTextResult == null)  {
            Log.i(TAG,"checkBarodata mTextResult == null");
            return;
        }
        if(mLleak == null)  {
            Log.i(TAG,"checkBarodata mLleak == null");
            return;
        }
        if(mSleak == null)  {
            Log.i(TAG,"checkBarodata mSleak == null");
            return;
        }

        // expireDate records when this verdict was computed and is sent under that extra name.
        expireDate = Common.getCurrentDateTime();

        // Both verdicts are reset to -3, so only the half under test carries -1 or -2.
        mainResult = -3;
        subResult = -3;

        float value0 = getLLeak();
        lleak = String.valueOf(value0);
        mLleak.setText(lleak);
        // The colour bounds match the pass bounds below. The lower L bound is exclusive and the S
        // bound inclusive, so a value of exactly -30 colours L red but S blue.
        if(value0>-30 && value0 <= 16)
            mLleak.setTextColor(Color.BLUE);
        else
            mLleak.setTextColor(Color.RED);

        float value1 = getSLeak();
        sleak = String.valueOf(value1);
        mSleak.setText(sleak);
        if(value1 >= -30 && value1 <= 12)
            mSleak.setTextColor(Color.BLUE);
        else
            mSleak.setTextColor(Color.RED);


        mTextResult.setVisibility(View.VISIBLE);

        if(value0 > -30 && value0 <= 16 && value1 >= -30 && value1 <= 12) {

            mTextResult.setText("PASS");
            mTableTestResult.setText("PASS");
            mTableTestResult.setTextColor(Color.BLUE);
            isPassWaterProof = true;
            mTextResult.setTextSize(50.f);
            mTextResult.setTextColor(Color.BLUE);
            startMedia(R.raw.decision4);
            if (main_waterproof == true) {
                mainResult = -1;
            } else if (sub_waterproof == true) {
                subResult = -1;
            }

            // getWaterProofTestHistory returns true in every path, so this block runs on every
            // pass. It reformats lleak and sleak to two decimals before they are packed, so 10.0
            // is sent as "10.00".
            if (getWaterProofTestHistory()) {
                Intent intent = new Intent();
                intent.putExtra("lleak", lleak);
                intent.putExtra("sleak", sleak);
                intent.putExtra("history_data", history_data);
                intent.putExtra("expireDate", expireDate);
                intent.putExtra("main_result", mainResult);
                intent.putExtra("sub_result", subResult);
                try {
                    intent.putExtra("barometer[0]", String.valueOf(BaroData[0]));
                    intent.putExtra("barometer[6]", String.valueOf(BaroData[6]));
                    intent.putExtra("barometer[10]", String.valueOf(BaroData[10]));
                    intent.putExtra("barometer[15]", String.valueOf(BaroData[15]));
                    intent.putExtra("barometer[16]", String.valueOf(BaroData[16]));
                    intent.putExtra("barometer[25]", String.valueOf(BaroData[25]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setResult(RESULT_OK, intent);
                Log.i(TAG, "checkBarodata: main_waterproof = " + mainResult + " sub_waterproof = " + subResult + " iResult" + RESULT_OK);
                // With main or sub set, the verdict is -1, equal to RESULT_OK, so the activity
                // finishes. With neither flag set, both stay -3 and the screen stays open showing
                // PASS.
                if (mainResult == RESULT_OK || subResult == RESULT_OK) {
                    finish();
                }
            }
        }
        else {
            // On a fail the activity stays open; the verdict code is updated but no result intent
            // is set in this branch.
            mTextResult.setText("FAIL");
            isPassWaterProof = false;
            mTextResult.setTextSize(50.f);
            mTextResult.setTextColor(Color.RED);
            mTableTestResult.setText("FAIL");
            mTableTestResult.setTextColor(Color.RED);
            startMedia(R.raw.fail_buzzer);
            if(main_waterproof==true) {
                mainResult = -2;
            }
            else if(sub_waterproof==true) {
                subResult = -2;
            }
        }

        // Runs after both branches, even after finish() was called above, because finish only
        // schedules teardown.
        Barometer_Check_Stop();
        mBluetoothHandler.removeCallbacksAndMessages(null);
        Log.i(TAG,"checkBarodata 2");
    }

    /**
     * L leak as a percentage of the initial drop: 100 * (BaroData[15] - BaroData[6]) /
     * (BaroData[0] - BaroData[6]). It returns -100 when the drop from [0] to [6] is under 2, or
     * when any of the three samples is 1 or less.
     */
    public float getLLeak(){
        Log.i(TAG,"getLLeak 1");
        float value = -100;

        // The -100 result lies below every lower pass bound, so each calling check reports a fail
        // or the minus-value message.
        if(BaroData[0] > 1 && BaroData[6] > 1 && (BaroData[0] - BaroData[6]) < 2) {
            Log.i(TAG,"getLLeak 1: BaroData[0] = " + BaroData[0] + " BaroData[1] = " + BaroData[6] + " v1 =" + (BaroData[0] - BaroData[6]));
            return value;
        }

        if(BaroData[0] > 1 && BaroData[6] > 1 && BaroData[15] > 1) {
            float v1 = (BaroData[15] - BaroData[6]);
            float v2 = (BaroData[0] - BaroData[6]);
            float v3 = (v1/v2);
            Log.i(TAG,"getLLeak 2: BaroData[0] = " + BaroData[0] + "  BaroData[6]  = " + BaroData[6] + " BaroData[15] =" + BaroData[15]);
            Log.i(TAG,"CalculatePressure:getLLeak_1=" + String.valueOf(v1) + ", v2=" + String.valueOf(v2) + ", v3=" + String.valueOf(v3));
            value = (100 *(v1 / v2));
        }
        Log.i(TAG,"CalculatePressure:getLLeak_value=" + String.format("%.2f",value) + "%");
        return value;
    }
    /**
     * S leak uses the late pair: 100 * (BaroData[25] - BaroData[16]) / (BaroData[0] -
     * BaroData[6]). It has the same -100 fallbacks as getLLeak and also requires [16] and [25] to
     * exceed 1.
     */
    public float getSLeak(){
        Log.i(TAG,"getSLeak 1");
        float value = -100;

        if(BaroData[0] > 1 && BaroData[6] > 1 && (BaroData[0] - BaroData[6]) < 2) {
            return value;
        }
        if(BaroData[0] > 1 && BaroData[6] > 1 && BaroData[16] > 1 && BaroData[25] > 1 ) {

            float v1 = (BaroData[25] - BaroData[16]);
            float v2 = (BaroData[0] - BaroData[6]);
            float v3 = (v1/v2);
            Log.i(TAG,"getSLeak 2: BaroData[0] = " + BaroData[0] + "  BaroData[6]  = " + BaroData[6] + " BaroData[16] =" + BaroData[11] + " BaroData[25] = " + BaroData[25]);

            Log.i(TAG,"CalculatePressure:getSLeak_v1=" + String.valueOf(v1) + ", v2=" + String.valueOf(v2) + ", v3=" + String.valueOf(v3));
            value = (100 *(v1 / v2));
        }
        Log.i(TAG,"CalculatePressure:getSLeak_value=" + String.format("%.2f",value) + "%");
        return value;
    }

    /**
     * Stage at idx 7. If the reference-to-[6] drop is under 2.0, it stops the measurement and
     * shows the initial-condition failure; for example, [0]=100.5 and [6]=99.0 differ by 1.5 and
     * fail. It has no re-entry guard, so it runs for each non-keyword token while idx is 7, and it
     * leaves isPassWaterProof and the verdict codes untouched.
     */
    public void checkInitialValue(){
        Log.i(TAG,"checkInitialValue");
        if(mTextResult == null) {
            Log.i(TAG,"checkInitialValue mTextResult null");
            return;
        }

        if (BaroData[0] > 1 && BaroData[6] > 1 && (BaroData[0] - BaroData[6]) < L_LEAK_INITIAL_CHECK_SPEC) {
            Barometer_Check_Stop();
            mBluetoothHandler.removeCallbacksAndMessages(null);
            mTextResult.setVisibility(View.VISIBLE);
            mTextResult.setText(R.string.IDS_WRT_INITCONDITION_VALUE);
            mTableTestResult.setText("FAIL");
            mTableTestResult.setTextColor(Color.RED);
            startMedia(R.raw.fail_buzzer);
            Log.i(TAG, "checkInitialValue: Lleak < L_LEAK_INITIAL_CHECK_SPEC = " + (BaroData[0] - BaroData[6]) );
        }
    }


    /**
     * Stage at idx 11, the early pass. A reduced L from BaroData[10] in (-15, 6] passes and
     * finishes at once with RESULT_OK; for example, [0]=100, [6]=95 and [10]=95.2 give 4. Below
     * -15 it stops with the minus-value message. Above 6 it does nothing, so sampling continues to
     * idx 16.
     */
    public void checkLleakBarodata(){
        if(mIsCheckingLleak) {
            Log.i(TAG, "Not checkLleakBarodata");
            return;
        }

        Log.i(TAG, "start checkLleakBarodata");
        mIsCheckingLleak = true;

        if(mLleak == null)  {
            Log.i(TAG,"checkLleakBarodata mLleak == null");
            return;
        }

        if(mSleak == null)  {
            Log.i(TAG,"checkLleakBarodata mSleak == null");
            return;
        }

        if(mTextResult == null)  {
            Log.i(TAG,"checkLleakBarodata mTextResult == null");
            return;
        }

        expireDate = Common.getCurrentDateTime();

        mainResult = -3;
        subResult = -3;

        float value0 = getReducedLLeak();
        lleak = String.valueOf(value0);
        mLleak.setText(lleak);
        if(value0 >-15 && value0 <= 6)
            mLleak.setTextColor(Color.BLUE);
        else
            mLleak.setTextColor(Color.RED);

        mTextResult.setVisibility(View.VISIBLE);

        if(value0 > -15 && value0 <= 6) {
            mTextResult.setText("PASS");
            isPassWaterProof = true;
            mTextResult.setTextSize(50.f);
            mTextResult.setTextColor(Color.BLUE);
            mTableTestResult.setText("PASS");
            mTableTestResult.setTextColor(Color.BLUE);
            startMedia(R.raw.decision4);
            if(main_waterproof==true) {
                mainResult = -1;
            }
            else if(sub_waterproof==true) {
                subResult = -1;
            }
            else
                Log.i(TAG, "checkLleakBarodata: mainResult = " + mainResult + " subResult = " + subResult + " iResult-1");


            // Rewrites lleak as a two-decimal string, sets sleak back to "0.0" and builds
            // history_data from [0] to [10], so the extras below carry only early-stage data.
            getLleakWaterProofTestHistory();
            Intent intent = new Intent();
            intent.putExtra("lleak", lleak);
            intent.putExtra("sleak", sleak);
            intent.putExtra("history_data", history_data);
            intent.putExtra("expireDate", expireDate);
            intent.putExtra("main_result", mainResult);
            intent.putExtra("sub_result", subResult);
            try
            {
                intent.putExtra("barometer[0]", String.valueOf(BaroData[0]));
                intent.putExtra("barometer[6]", String.valueOf(BaroData[6]));
                intent.putExtra("barometer[10]", String.valueOf(BaroData[10]));
                intent.putExtra("barometer[15]", String.valueOf(BaroData[15]));
                intent.putExtra("barometer[16]", String.valueOf(BaroData[16]));
                intent.putExtra("barometer[25]", String.valueOf(BaroData[25]));
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            setResult(RESULT_OK, intent);
            Barometer_Check_Stop();
            mBluetoothHandler.removeCallbacksAndMessages(null);
            Log.i(TAG, "checkLleakBarodata 1: main_waterproof = " + mainResult + " sub_waterproof = " + subResult + " iResult" + RESULT_OK);
            finish();
        }
        else if(value0 < -15) {
            Barometer_Check_Stop();
            mBluetoothHandler.removeCallbacksAndMessages(null);
            mTextResult.setText(R.string.IDS_WRT_MINUS_VALUE);
            mTableTestResult.setText("FAIL");
            mTableTestResult.setTextColor(Color.RED);
            startMedia(R.raw.fail_buzzer);
            Log.i(TAG, "checkLleakBarodata: Lleak < -15 = " + value0 );
            Log.i(TAG, "checkLleakBarodata 2: mainResult = " + mainResult + " subResult = " + subResult + " iResult0");
        } else {
            Log.i(TAG, "checkLleakBarodata: Lleak > 6 = " + value0 );
            Log.i(TAG, "checkLleakBarodata 3: mainResult = " + mainResult + " subResult = " + subResult + " iResult0");
        }
    }

    /**
     * Same rules as getLLeak, but measured at BaroData[10]: 100 * ([10] - [6]) / ([0] - [6]).
     */
    public float getReducedLLeak(){
        float value = -100;
        Log.i(TAG,"getReducedLLeak");

        if(BaroData[0] > 1 && BaroData[6] > 1 && (BaroData[0] - BaroData[6]) < 2) {
            return value;
        }

        if(BaroData[0] > 1 && BaroData[6] > 1 && BaroData[10] > 1) {
            float v1 = (BaroData[10] - BaroData[6]);
            float v2 = (BaroData[0] - BaroData[6]);
            float v3 = (v1/v2);
            Log.i(TAG,"getLLeak 2: BaroData[0] = " + BaroData[0] + "  BaroData[6]  = " + BaroData[6] + " BaroData[10] =" + BaroData[10]);
            Log.i(TAG,"getReducedLLeak CalculatePressure:getLLeak_1=" + String.valueOf(v1) + ", v2=" + String.valueOf(v2) + ", v3=" + String.valueOf(v3));
            value = (100 *(v1 / v2));
        }
        Log.i(TAG,"getReducedLLeak CalculatePressure:getLLeak_value=" + String.format("%.2f",value) + "%");
        return value;
    }

    /**
     * Returns true in every path. history_data is "0" followed directly by [0], then [1] to [10]
     * separated by commas; [0]=100.5 and [1]=98.3 make it begin "0100.5,98.3,".
     */
    public boolean getLleakWaterProofTestHistory() {
        Log.i(TAG,"getLleakWaterProofTestHistory start ");
        lleak = "0.0";
        sleak = "0.0";
        curDate = readCurrentDate();

        lleak = String.format("%.2f",getReducedLLeak());
        history_data = "0";
        int i = 0;
        for(i = 0; i < 11; i++)
        {
            if (i < 10){
                history_data = history_data + BaroData[i] + ",";
            }
            else
            {
                history_data = history_data + BaroData[10];
            }
        }

        Log.i(TAG,"getLleakWaterProofTestHistory : "+history_data+" lleak : "+ lleak + " sleak : "+ sleak + " curDate : "+ curDate);

        return true;
    }

    /**
     * Like getLleakWaterProofTestHistory but uses getLLeak, and writes [0] to [14] with each value
     * followed by a comma.
     */
    public boolean getLleakNormalWaterProofTestHistory() {
        Log.i(TAG,"getLleakWaterProofTestHistory start ");
        lleak = "0.0";
        sleak = "0.0";
        curDate = readCurrentDate();

        lleak = String.format("%.2f",getLLeak());
        history_data = "0";
        int i = 0;
        for(i = 0; i < 15 ; i++)
        {
            if (i < 15){
                history_data = history_data + BaroData[i] + ",";
            }
            else
            {
                history_data = history_data + BaroData[15];
            }
        }

        Log.i(TAG,"getLleakNormalWaterProofTestHistory : "+history_data+" lleak : "+ lleak + " sleak : "+ sleak + " curDate : "+ curDate);

        return true;
    }

    /**
     * Stage at idx 16, the full L leak from BaroData[15]. Above 16 it fails with the verdict set
     * to -2. Below -30 it fails with an explanatory message and no verdict code. Anything in
     * between, including exactly -30, lets sampling continue to idx 26. For example, [0]=100,
     * [6]=95 and [15]=96 give 20, a fail.
     */
    public void checkNormalLleakBarodata(){
        if(mIsCheckingLleak) {
            Log.i(TAG, "Not checkNormalLleakBarodata");
            return;
        }

        Log.i(TAG, "start checkNormalLleakBarodata");
        mIsCheckingLleak = true;

        if(mLleak == null)  {
            Log.i(TAG,"checkLleakBarodata mLleak == null");
            return;
        }

        if(mTextResult == null)  {
            Log.i(TAG,"checkLleakBarodata mTextResult == null");
            return;
        }

        expireDate = Common.getCurrentDateTime();

        mainResult = -3;
        subResult = -3;

        float value0 = getLLeak();
        lleak = String.valueOf(value0);
        mLleak.setText(lleak);
        if(value0 >-30 && value0 <= 16)
            mLleak.setTextColor(Color.BLUE);
        else
            mLleak.setTextColor(Color.RED);

        mTextResult.setVisibility(View.VISIBLE);

        if(value0 > 16) {
            mTextResult.setText("FAIL");
            isPassWaterProof = false;
            mTextResult.setTextSize(50.f);
            mTextResult.setTextColor(Color.RED);
            mTableTestResult.setText("FAIL");
            mTableTestResult.setTextColor(Color.RED);
            getLleakNormalWaterProofTestHistory();

            Barometer_Check_Stop();
            mBluetoothHandler.removeCallbacksAndMessages(null);
            Log.i(TAG, "checkNormalLleakBarodata FAIL");
            startMedia(R.raw.fail_buzzer);
            if(main_waterproof==true) {
                mainResult = -2;
            }
            else if(sub_waterproof==true) {
                subResult = -2;
            }
        } else if(value0 < -30) {
            getLleakNormalWaterProofTestHistory();
            Barometer_Check_Stop();
            mBluetoothHandler.removeCallbacksAndMessages(null);
            Log.i(TAG, "checkNormalLleakBarodata FAIL");
            startMedia(R.raw.fail_buzzer);
            mTextResult.setText("The WRT result is failed because the L leak is Large minus value, Please check test condition and retry the test");
            mTableTestResult.setText("FAIL");
            mTableTestResult.setTextColor(Color.RED);
            Log.i(TAG, "checkLleakBarodata: Lleak < -30 = " + value0 );
        } else {
            Log.i(TAG, "checkNormalLleakBarodata: Lleak <= 16");
        }
    }

    /**
     * Builds the picker from bonded devices whose name contains "P Sensor", and shows the pairing
     * notice instead when none qualify. Choosing an entry passes its name to
     * connectSelectedDevice. A null adapter makes isEnabled throw, which the catch only logs.
     */
    void listPairedDevices(){
        try {
            Log.i(TAG, "listPairedDevices ");
            if(mBluetoothAdapter.isEnabled())
            {
                Log.i(TAG, "mBluetoothAdapter.isEnabled() ");
                mPairedDevices = mBluetoothAdapter.getBondedDevices();

                if(mPairedDevices.size()>0){
                    Log.i(TAG, "mPairedDevices.size() > 0");
                    Log.i(TAG, "mPairedDevices.size() " + mPairedDevices.size());
                    AlertDialog.Builder Builder = new AlertDialog.Builder((Context)this);
                    Builder.setTitle(R.string.IDS_WATERPROOF_BLE_BLUETOOTH_SELECT);

                    mListPairedDevices = new ArrayList<>();
                    Log.i(TAG, "mPairedDevices.size() > 0 1");
                    for(BluetoothDevice device : mPairedDevices){
                        Log.i(TAG, "test 1");
                        if(device!=null){
                            Log.i(TAG, "test 2");
                            if (device.getName() != null) {

                                Log.i(TAG, "test 5");
                                if(device.getName().contains("P Sensor"))
                                {
                                    Log.i(TAG, "device.getName() = " + device.getName());
                                    mListPairedDevices.add(device.getName());
                                }
                                else
                                {
                                    Log.i(TAG, "mPairedDevices.size() > 0 8 No P Sensor");
                                    Log.i(TAG, "test 3");
                                }


                            }
                            else{
                                Log.i(TAG, "device.getName() == null");
                                Log.i(TAG, "test 4");
                            }
                        }
                        else
                        {
                            Log.i(TAG, "mPairedDevices.size() device == null");
                            Log.i(TAG, "test 5");
                        }
                    }

                    Log.i(TAG, "mPairedDevices.size() > 0 2");
                    // Every name in the list already contains "P Sensor", so this ends up true
                    // exactly when the list is non-empty.
                    boolean isExistPsensor = false;
                    for(String BtListName : mListPairedDevices){
                        Log.i(TAG, "BtListName " + BtListName);
                        if(BtListName.contains("P Sensor"))
                        {
                            isExistPsensor = true;
                        }
                        else
                        {
                            Log.i(TAG, "BtListName No");
                        }

                    }
                    // The click index maps back to a name, not a device, so devices sharing a name
                    // resolve to the first match in connectSelectedDevice.
                    final CharSequence[] items = mListPairedDevices.toArray(new CharSequence[mListPairedDevices.size()]);

                    Log.i(TAG, "isExistPsensor = " + isExistPsensor);
                    if(!isExistPsensor)
                    {
                        pairBTPopup();
                        return;
                    }

                    Log.i(TAG, "mPairedDevices.size() > 0 3");
                    Builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            connectSelectedDevice(items[item].toString());
                            Log.i(TAG, "mPairedDevices.size() > 0 4");
                        }
                    });

                    AlertDialog alert = Builder.create();
                    alert.show();

                }
                else{
                    Log.i(TAG, "mPairedDevices.size() > 0 5");
                    pairBTPopup();
                }
            }
            else
            {
                // With Bluetooth off, the notice offers only OK, which shows a toast. The picker
                // is not reopened here; the user has to enable Bluetooth and then press Start or a
                // volume key.
                AlertDialog alertDialog = new AlertDialog.Builder(mContext).
                        setTitle("Notice").
                        setMessage(R.string.IDS_WATERPROOF_BLE_BLUETOOTH_DISABLE).
                        setCancelable(false).
                        setPositiveButton("OK", new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface
                                                                dialog, int which) {
                                        Toast.makeText(getApplicationContext(),R.string.IDS_WATERPROOF_BLE_BLUETOOTH_DISABLE,Toast.LENGTH_LONG).show();
                                    }
                                }).show();
            }
        } catch (Exception e) {
            Log.i(TAG, "listPairedDevices ex");
            e.printStackTrace();
        }
    }

    public void pairBTPopup() {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).
                setTitle("Notice").
                setMessage(R.string.IDS_WATERPROOF_BLE_BLUETOOTH_PAIR).
                setCancelable(false).
                setPositiveButton("OK", new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface
                                                        dialog, int which) {
                                Toast.makeText(getApplicationContext(),R.string.IDS_WATERPROOF_BLE_BLUETOOTH_PAIR,Toast.LENGTH_LONG).show();
                            }
                        }).show();
    }




    /**
     * Runs on the main thread and receives every chunk from the reader thread. msg.what is the
     * staus value at read time, so the same bytes are taken as battery text, reference samples or
     * measurement readings depending on the last command sent.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mBluetoothHandler = new Handler(){
        public void handleMessage(android.os.Message msg){
            String message = null;
            // Connection-status messages are posted without a byte payload, so decoding is skipped
            // for them; message stays null and no branch below uses it.
            if(msg.what != BT_CONNECTING_STATUS && msg.what != BT_REQUEST_ENABLE){
                try {
                    message = new String((byte[]) msg.obj, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // Battery reply: "BATTERY OK" shows Good, while a chunk containing "LOW" shows Bad,
            // clears bBattCheck and sounds the buzzer. A READ chunk with neither keyword changes
            // nothing.
            if(msg.what == BT_MESSAGE_READ){
                Log.i(TAG, "BT_MESSAGE_READ");
                if(message.contains("BATTERY OK"))
                {
                    Log.i(TAG, "BATTERY OK");
                    mBatteryCheck.setText("Good");
                    mBatteryCheck.setTextColor(Color.BLUE);
                    bBattCheck = true;
                }
                else if (message.contains("LOW"))
                {
                    Log.i(TAG, "BATTERY LOW");
                    mBatteryCheck.setText("Bad");
                    mBatteryCheck.setTextColor(Color.RED);
                    bBattCheck = false;
                    startMedia(R.raw.fail_buzzer);

                }
            }

            if(msg.what == BT_MESSAGE_REF){
                Log.i(TAG, "BT_MESSAGE_REF");

                // Replies are blank-line-separated tokens, and leftover CR LF pairs are removed
                // after the split. Numeric tokens accumulate until an END token arrives with a
                // non-zero total, so a reference spread over several chunks still averages
                // correctly.
                String[] tmp = message.split("\r\n\r\n");
                boolean bRefDone = false;
                for (int i=0;i<tmp.length;i++) {
                    tmp[i]=tmp[i].replaceAll("\r\n","");
                    Log.i(TAG, "Barotmp["+i+"]"+tmp[i]);
                    if(isNumeric(tmp[i]))
                    {
                        Baro_Total = Baro_Total +Float.parseFloat(tmp[i]);
                        cnt = cnt+1;
                    }
                    else if (tmp[i].contains("END") && Baro_Total != 0)
                    {
                        // average of the raw samples, scaled to the pressure unit
                        Baro_Ref = Baro_Total/cnt/4096;
                        // Counters are reset for measurement: cnt now counts readings before the
                        // drop, idx starts at slot 2 because [0] and [1] are reserved, and
                        // LowestData starts at the reference. For example, samples 409600 and
                        // 413696 average 411648, which gives a reference of 100.5.
                        cnt = 0;
                        idx = 2;
                        timeidx = 0;
                        Baro_Total = 0;
                        LowestData = Baro_Ref;
                        bRefDone = true;
                        Log.i(TAG, "Reference value: " + String.valueOf(Baro_Ref));
                    }
                }
                mTextResult.setVisibility(View.VISIBLE);
                // A chunk without END leaves Baro_Ref at the 0 set by Barometer_Ref, so the
                // waiting message stays until the completing chunk arrives.
                if(Baro_Ref<=0) {
                    Log.i(TAG, "Baro_Ref<=0 : Reference is not valid");
                    mTextResult.setText(R.string.IDS_WATERPROOF_BLE_CHECKING_REFVALUE);
                    mTextResult.setTextSize(20.f);
                    mTextResult.setTextColor(Color.BLACK);
                }
                else if (bRefDone) {
                    // On the completing chunk the reference is shown, the button is re-enabled,
                    // measurement is scheduled and entry #0 is added to the list.
                    mTextResult.setText("Reference value: " + String.valueOf(Baro_Ref));
                    mTextResult.setTextSize(20.f);
                    mTextResult.setTextColor(Color.BLACK);

                    Log.i(TAG, "Baro_Ref>0 : START_CAL");
                    startMedia(R.raw.airplane_ding_dong);
                    mReferenceVale.setText(String.valueOf(Baro_Ref));

                    mBtn_Start.setEnabled(true);
                    // Moves on to the leak check after the 4 s delay in
                    // StrButtonClicked(START_CAL), once for the chunk that completes the reference.
                    StrButtonClicked(START_CAL);

                    HistoryItem item = new HistoryItem(0, Baro_Ref);
                    mValueList.add(item);
                    mAdaptor.notifyDataSetChanged();
                }
            }

            if(msg.what == BT_MESSAGE_CHECK){
                Log.i(TAG, "BT_MESSAGE_CHECK : cnt = " + cnt);
                // Time-out of drop detection. cnt grows only while waiting for the drop, so 1000
                // readings without a drop of more than 2.0 end the run as FAIL; the verdict codes
                // are not changed.
                if(cnt >= 1000)
                {
                    Barometer_Check_Stop();
                    mTextResult.setVisibility(View.VISIBLE);
                    mTextResult.setText("FAIL");
                    isPassWaterProof = false;
                    mTextResult.setTextSize(50.f);
                    mTextResult.setTextColor(Color.RED);
                    mTableTestResult.setText("FAIL");
                    mTableTestResult.setTextColor(Color.RED);
                    Log.i(TAG, "BT_MESSAGE_CHECK mBtn_Start enable");
                    Log.i(TAG, "Barometer_Check_Stop cnt : " + cnt);

                    return;
                }

                // Keyword tokens are skipped. END ends a sensor burst, and Barometer_Check
                // reissues the measurement command so readings continue.
                String[] tmp = message.split("\r\n\r\n");
                for (int i=0;i<tmp.length;i++) {
                    tmp[i]=tmp[i].replaceAll("\r\n","");



                    if(tmp[i].contains("OK"))
                    {
                        continue;
                    }

                    else if (tmp[i].contains("ERROR"))
                    {
                        continue;
                    }
                    else if (tmp[i].contains("START"))
                    {
                        continue;
                    }
                    else if (tmp[i].contains("END"))
                    {
                        Log.i(TAG, "Barometer_Check : " +tmp[i]);
                        Barometer_Check();
                        continue;
                    }
                    else
                    {
                        tmp[i]=tmp[i].replaceAll("\r\n","");
                        if(isNumeric(tmp[i])) {
                            // BaroData[0] is refreshed from Baro_Ref on each numeric token, so a
                            // new reference also replaces the first slot.
                            BaroData[0] = Baro_Ref;
                            // A raw reading of 0 is ignored entirely.
                            if ((Float.parseFloat(tmp[i])/4096) != 0 ) {

                                if (findLowestData) {
                                    // record one sample every 10 readings
                                    if (idx < 26 && timeidx == 9) {
                                        // The sample is the raw reading divided by 4096, the same
                                        // scaling as the reference; raw 389120 gives 95.0.
                                        BaroData[idx] = (Float.parseFloat(tmp[i]) / 4096);
                                        Log.i(TAG, "Barodata : [" + idx + "] = " + BaroData[idx]);
                                        startMedia(R.raw.second_countdown_beeping_tones_2);
                                        HistoryItem item = new HistoryItem(idx, BaroData[idx]);
                                        mValueList.add(item);
                                        mAdaptor.notifyDataSetChanged();
                                        idx++;
                                        timeidx = 0;
                                    } else if (idx > 25) {
                                        Log.i(TAG, "idx > 25 true");
                                        Barometer_Check_Stop();
                                    } else {
                                        timeidx++;
                                    }
                                }
                                else {
                                    // Drop detection tracks the running minimum, and only a new
                                    // minimum can start sampling; every other reading adds to cnt
                                    // for the time-out. For example, a reference of 100.5 and a
                                    // reading of 98.3 give a drop of 2.2 and start sampling with
                                    // BaroData[1] = 98.3.
                                    if (LowestData > (Float.parseFloat(tmp[i]) / 4096)) {
                                        LowestData = (Float.parseFloat(tmp[i]) / 4096);

                                        if ((BaroData[0] - LowestData) > L_LEAK_INITIAL_CHECK_SPEC && !mIsCheckingLleak) {
                                            Log.i(TAG, "BaroData[0] - LowestData > 2.0f true");
                                            findLowestData = true;
                                            mTextResult.setVisibility(View.INVISIBLE);
                                            // timeidx is still 0 from the reference, so slot [2]
                                            // is written on the tenth reading after this one.
                                            BaroData[1] = LowestData;
                                            HistoryItem item = new HistoryItem(1, BaroData[1]);
                                            mValueList.add(item);
                                            mAdaptor.notifyDataSetChanged();
                                            startMedia(R.raw.second_countdown_beeping_tones_2);
                                        } else {
                                            cnt = cnt + 1;
                                            if (cnt % 10 == 0) {
                                                sec = cnt / 10;
                                            }
                                        }


                                    } else {
                                        cnt = cnt + 1;
                                        if (cnt % 10 == 0) {
                                            sec = cnt / 10;
                                        }
                                    }
                                }

                            }


                        }
                        // Stage checks fire on the token that moved idx onto 7, 11, 16 or 26, and
                        // on later tokens while idx stays there, subject to mIsCheckingLleak. At
                        // any other idx the guard is released.
                        if(idx == 7){
                            checkInitialValue();
                        }
                        else if(idx == 11){
                            Log.i(TAG, "idx==11");
                            checkLleakBarodata();
                        }
                        else if (idx == 16) {
                            Log.i(TAG, "idx==16");
                            checkNormalLleakBarodata();
                        }
                        else if(idx == 26){
                            Log.i(TAG, "idx==26");
                            checkBarodata();
                        }
                        else {

                            if(timeidx == 9)
                                Log.i(TAG, "idx = " + idx);
                            mIsCheckingLleak = false;
                        }
                    }
                }

            }
        }
    };
    // Bluetooth attach

    void connectSelectedDevice(String selectedDeviceName) {
        // Finds the bonded device by exact name, closes any previous connection, and connects on a
        // new thread because connect() blocks until the link is up or fails.
        for(BluetoothDevice tempDevice : mPairedDevices){
            if(selectedDeviceName.equals(tempDevice.getName())){
                mBluetoothDevice = tempDevice;
                break;
            }
        }
        if (mThreadConnectedBluetooth != null) {
            mThreadConnectedBluetooth.cancel();
            mThreadConnectedBluetooth = null;
        }
        new Thread(new Runnable() {
            public void run() {
        try {
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(BT_UUID);
            mBluetoothSocket.connect();
            // bSensorCheck is written from this worker thread and read on the main thread by
            // StrButtonClicked and onKeyDown.
            mThreadConnectedBluetooth = new ConnectedBluetoothThread(mBluetoothSocket);
            mThreadConnectedBluetooth.start();
            bSensorCheck = true;
            // The status message has arg1 set to 1 and no payload; the handler has no branch for
            // it.
            mBluetoothHandler.obtainMessage(BT_CONNECTING_STATUS, 1, -1).sendToTarget();
        } catch (IOException e) {
            if (mBluetoothSocket != null) {
                try {
                    mBluetoothSocket.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            // Toasts need the main thread, so the failure message is posted through
            // mBluetoothHandler.
            mBluetoothHandler.post(new Runnable() {
                public void run() {
            Toast.makeText(getApplicationContext(), R.string.IDS_WATERPROOF_BLE_ERROR_BLUETOOTH, Toast.LENGTH_LONG).show();
                }
            });
            bSensorCheck = false;
        }
            }
        }).start();
    }


    /**
     * Owns the connected socket: run() reads on its own thread and posts chunks to
     * mBluetoothHandler, write() is called from the main thread, and cancel() closes the socket.
     */
    private class ConnectedBluetoothThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedBluetoothThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = mmSocket.getInputStream();
                tmpOut = mmSocket.getOutputStream();
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), R.string.IDS_WATERPROOF_BLE_ERROR_SOCKET , Toast.LENGTH_LONG).show();
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Each chunk passes through this queue: it is offered, filled via peek and removed by poll
         * in the same iteration, so at most one entry is held.
         */
        private Queue<byte[]> bufferQueue = new LinkedList<byte[]>();

        @Override
        public void run() {

            byte[] buffer = new byte[4096];
            int bytes;

            while (true) {
                try {
                    // The loop polls available() instead of blocking in read. Once data is seen it
                    // waits 100 ms so more of the reply can arrive, then reads what is available
                    // into the 4096-byte buffer.
                    if(mmInStream.available() != 0) {
                        SystemClock.sleep(100);
                        bytes = mmInStream.available();
                        bytes = mmInStream.read(buffer, 0, bytes);
                        bufferQueue.offer(new byte[bytes]);
                        System.arraycopy(buffer, 0, bufferQueue.peek(), 0, bytes);

                        // staus is read at post time, so the tag reflects the command most
                        // recently sent when the chunk was read, not necessarily the command that
                        // produced it.
                        mBluetoothHandler.obtainMessage(staus, bytes, -1, bufferQueue.poll()).sendToTarget();
                    }
                } catch (IOException e) {
                    // Any IOException from the stream ends the thread.
                    break;
                }
            }
        }

        public void write(String str) {
            // getBytes uses the platform default charset; the commands are plain text ending in a
            // carriage return.
            byte[] bytes = str.getBytes();
            try {
                mmOutStream.write(bytes);
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), R.string.IDS_WATERPROOF_BLE_ERROR_TRANSFERRING, Toast.LENGTH_LONG).show();
                e.printStackTrace();
                Log.i(TAG, "An error occurred while transferring data");

                // A failed write marks the sensor as disconnected, so the next Start or volume
                // press reopens the picker.
                bSensorCheck = false;
            }
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), R.string.IDS_WATERPROOF_BLE_ERROR_SOCKET, Toast.LENGTH_LONG).show();
            }
        }
    }
    // Bluetooth detach

    private BroadcastReceiver UsbConnectionReceiver = new BroadcastReceiver() {
        // When power connects, a background thread sends two BACK key presses 100 ms apart,
        // because sendKeyDownUpSync may not be called on the main thread. Power disconnects are
        // only logged.
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i(TAG, "onReceive start, action : "+action);

            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_CONNECTED");
                new Thread(new Runnable() {
                    public void run() {
                        Instrumentation inst = new Instrumentation();
                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                        SystemClock.sleep(100);
                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                        SystemClock.sleep(100);
                    }
                }).start();
                Log.i(TAG, "connected with GD");
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                    }
                };

                thread.start();
            }
            else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_DISCONNECTED");
            }

        }
    };

    IntentFilter mUSBIntentFilter;

    /**
     * Renders each HistoryItem into the measured_number and measured_pressure cells, reusing
     * convertView when one is given; on any exception it returns null.
     */
    private static class WaterProofTestAdapter extends ArrayAdapter<HistoryItem> {
        public WaterProofTestAdapter(Context context, int textViewResourceId, List<HistoryItem> objects)
        {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TableLayout TestPerformerList;
            try {
                HistoryItem item = getItem(position);
                Log.i(TAG, "getView 1");
                if (convertView == null)
                {
                    TestPerformerList = (TableLayout) LayoutInflater.from(getContext()).inflate(R.layout.water_proof_barometer_list, parent, false);
                    Log.i(TAG, "getView 2");
                }
                else
                {
                    TestPerformerList = (TableLayout) convertView;
                    Log.i(TAG, "getView 3");
                }

                TextView number = (TextView) TestPerformerList.findViewById(R.id.measured_number);
                Log.i(TAG, "getView 4");
                TextView pressure = (TextView) TestPerformerList.findViewById(R.id.measured_pressure);
                Log.i(TAG, "getView 5");

                number.setText(item.getNum());
                Log.i(TAG, "getView 6");
                Log.i(TAG, "getView 7");
                pressure.setText(item.getValue());
                Log.i(TAG, "getView 8");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return TestPerformerList;
        }
    }

    private void initUI() {

    }

    /**
     * A row of the sample list: the number is "#" plus the BaroData index and the value is the
     * float as text, so index 6 with 95.0 shows "#6" and "95.0".
     */
    private static class HistoryItem
    {
        private String mNumber = "";
        private String mValue = "";

        public HistoryItem(int index, float max)
        {
            mNumber = "#" + String.valueOf(index);
            mValue = String.valueOf(max);
        }

        public String getNum()
        {
            return this.mNumber;
        }

        public String getValue()
        {
            return this.mValue;
        }
    }

    /**
     * Plays a raw sound over the speaker route. Any current player is stopped and released, and
     * the calling thread sleeps 200 ms before the new player starts at music volume index 10.
     * Every caller here runs on the main thread.
     */
    private void startMedia(int resId) {
        Log.i(TAG, "start startMedia");

        setAudioPath(AUDIO_PATH_SPK);

        if(mMediaPlayer != null)
        {
            mMediaPlayer.stop();
            release();
            try
            {
                Thread.sleep(200);
            } catch (InterruptedException e){
                e.printStackTrace();
            }

        }

        mMediaPlayer = MediaPlayer.create(this,resId);
        mMediaPlayer.setLooping(false);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        mMediaPlayer.start();

        Log.i(TAG, "end startMedia");

    }

    /**
     * Stops and releases the player, waits 200 ms even when nothing was playing, and then switches
     * the factory audio route off.
     */
    private  void stopMedia() {
        Log.i(TAG, "start stopMedia");
        if (mMediaPlayer != null)
        {
            mMediaPlayer.stop();
            release();
        }
        try
        {
            Thread.sleep(200);
        } catch (InterruptedException e){
            e.printStackTrace();
        }
        setAudioPath(AUDIO_PATH_OFF);
        Log.i(TAG, "end stopMedia");
    }

    /**
     * Nulls the field so startMedia and stopMedia don't reuse a released player.
     */
    private void release(){
        if(mMediaPlayer!=null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

    }

    /**
     * Indices into AUDIO_PATH, from 0 for the speaker to 4 for off.
     */
    public static final int AUDIO_PATH_SPK = 0;
    public static final int AUDIO_PATH_RCV = 1;
    public static final int AUDIO_PATH_EAR = 2;
    public static final int AUDIO_PATH_HDMI = 3;
    public static final int AUDIO_PATH_OFF = 4;

    /**
     * inPath must be 0 to 4; AUDIO_PATH_OFF (4) sends "factory_test_route=off".
     */
    public void setAudioPath(int inPath) {
        if (mAudioManager != null) {
            mAudioManager.setParameters("factory_test_route=" + AUDIO_PATH[inPath]);
        }
    }

    /**
     * On true it unregisters the power receiver, packs the leak strings and history, sets
     * RESULT_OK and finishes; on false it only logs. In this class only connectionCheckRunnable
     * calls it.
     */
    private void autoResult(boolean result) {
        if(result)
        {
            unregisterReceiver(UsbConnectionReceiver);

            if(getWaterProofTestHistory()) {
                Intent intent = new Intent();
                intent.putExtra("lleak", lleak);
                intent.putExtra("sleak", sleak);
                intent.putExtra("history_data", history_data);
                intent.putExtra("expireDate", expireDate);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        else
            Log.i(TAG, "result_pass?????" + result);

    }

    /**
     * Returns true in every path. It rebuilds lleak and sleak as two-decimal strings from
     * BaroData, and history_data as "0" followed directly by [0], then [1] to [25] separated by
     * commas. With all-zero data the leaks become "-100.00".
     */
    public boolean getWaterProofTestHistory() {
        Log.i(TAG,"WaterProofTestHistory start ");
        lleak = "0.0";
        sleak = "0.0";
        curDate = readCurrentDate();
        lleak = String.format("%.2f",getLLeak());
        sleak = String.format("%.2f",getSLeak());
        history_data = "0";
        int i = 0;
        for(i = 0; i < 26; i++)
        {
            if (i < 25){
                history_data = history_data + BaroData[i] + ",";
            }
            else
            {
                history_data = history_data + BaroData[25];
            }
        }

        Log.i(TAG,"WaterProofTestHistory : "+history_data+" lleak : "+ lleak + " sleak : "+ sleak + " curDate : "+ curDate);

        return true;
    }

    /**
     * Does nothing when no dialog is showing.
     */
    public void endLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
    /**
     * Shows a cancelable progress dialog only when none exists; because the field is static, there
     * is one dialog across instances.
     */
    public void startLoading(Context context) {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show(context, "Connecting...", "Please Wait...", false, true);
        }
    }

    /**
     * Ends the loading dialog, removes any further pending copy of itself, rebuilds history, and
     * reports a pass through autoResult; a stored fail is only logged.
     */
    final Runnable connectionCheckRunnable  = new Runnable(){
        public void run(){
            endLoading();
            connectionCheckHandler.removeCallbacks(connectionCheckRunnable);

            if(getWaterProofTestHistory()) {
                if (isPassWaterProof)
                    autoResult(true);
                else
                    Log.i(TAG, "[total count] fail");
            }

        }
    };
}
