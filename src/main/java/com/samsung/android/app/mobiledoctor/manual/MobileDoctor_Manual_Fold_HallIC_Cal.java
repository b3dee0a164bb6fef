/*
 * Runs a manual diagnostic that calibrates a digital hall sensor and reports the outcome through
 * the base activity's result and message calls. onCreate picks one of three paths: report N/A or
 * not supported and finish; a fold-count flow driven by a table-mode sensor, where a pass needs
 * two close events and a node value above 170; or a calibration flow. In the calibration flow, a
 * button press, a volume-change broadcast or the automatic press in onResume starts the FACM
 * service. Its ready callback sends the calibration AT command, and its result callback sends a
 * check command and then passes or returns to retry. While calibration runs, two accelerometer
 * listeners average angles over ten samples and count postures that meet the model's condition;
 * five or more turns the calibration answer into a retry. mStatus, isInFACMTest and cnt are shared
 * between the UI handlers, the sensor listener and the FACM callbacks, and onDestroy undoes the
 * registrations, key block and properties set earlier.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdFACMManager;
import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.LtUtil;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagType = DiagType.MANUAL, DiagOrder = 19900, DiagCode = "DAG", Repair = true, OTPRequired = true)
public class MobileDoctor_Manual_Fold_HallIC_Cal extends MobileDoctorBaseActivity {
    private static final String TAG 			= MobileDoctor_Manual_Fold_HallIC_Cal.class.getSimpleName();
    private Handler mMenuHandler 				= new Handler();
    boolean isMenu 								= false;
    String hall_ic_data 						= "NA";
    private FoldingStateListener mFoldingSensorEvtListener = new FoldingStateListener();
    private float mFoldingState = 2F;
    /**
     * Number of close events from the table-mode sensor; the fold-count flow needs at least 2
     * before its start button appears and before a pass is possible, and onDestroy resets it to 0.
     */
    private int close_cnt =0 ;
    /**
     * Set to 1 when the activity is recreated from saved state or when state is saved, and back to
     * 0 in onDestroy; in this class it is only logged.
     */
    int bCheck = 0;
    /**
     * Guards the one-time registration of the volume receiver and both accelerometer listeners in
     * onCreate, and tells onDestroy whether to unregister them.
     */
    private boolean mIsRegistered				= false;
    /**
     * True from the moment a calibration starts until an FACM callback reports an answer or a
     * failure; it blocks a second start from the button or the volume key and enables posture
     * counting in mAccListener.
     */
    private boolean isInFACMTest				= false;
    GdFACMManager mFACM;
    private String mTotalResult;
    static Button button;
    static TextView tv_result;
    /**
     * Sensor type passed to getDefaultSensor for the second accelerometer; mAccListener tells its
     * events apart from the main accelerometer's by this type.
     */
    private static final int SEM_ACCELEROMETER_SUB = 65687;
    /**
     * Sensor type whose first listed sensor supplies the close, half-folded and open events for
     * the fold-count flow.
     */
    private static final int TYPE_TABLE_MODE = 65695;
    private SensorManager mSensorManager;
    private Sensor mMainAccSensor;
    private Sensor mSubAccSensor;
    private MediaPlayer mMediaPlayer;
    /**
     * Latest ten-sample averaged angles in degrees per axis for the main and second
     * accelerometers; both stay null until each sensor has filled one averaging window, and the
     * posture check waits for both.
     */
    long mMainAccAngle[];
    long mSubAccAngle[];
    private AccAverage mMainAverageCounter = new AccAverage();
    private AccAverage mSubAverageCounter = new AccAverage();
    /**
     * Counts averaged accelerometer readings that meet the posture condition while a calibration
     * runs; it is reset to 0 at each start and compared against 5 when the calibration command
     * answers OK.
     */
    private int cnt;
    /**
     * Set in onCreate for folder models outside the step-by-step list; then onResume presses start
     * after one second, and a verified calibration passes without a Step 2 press.
     */
    private boolean isAuto = false; //automatic cal flag
    private static final float TABLE_MODE_EVENT_CLOSE = 0.0f;
    private static final float TABLE_MODE_EVENT_HALF_FOLDED = 1.0f;
    private static final float TABLE_MODE_EVENT_OPEN = 2.0f;
    private Sensor mFoldingSensor;
    /**
     * Label restored on the start button whenever a calibration ends in failure or retry; it
     * becomes Start Cal in automatic mode.
     */
    private String mStartButtonStr = "Step 1";
    /**
     * Remembers that onCreate switched factory running on, so onDestroy switches it off only in
     * that case.
     */
    private boolean isSetFactoryRunning = false;
    /**
     * Taken from isDev_AT for models outside the folding-type list; it selects the unfolding
     * posture check, the display type 5 gate on the start button and the unfolding messages.
     */
    private boolean doCalFolded = false;
    private Button button_AT;
    static Button button2;
    private boolean triggeredByVolume = false;

    /**
     * Matches the build model name against a fixed list of substrings; a match selects the
     * fold-count flow in onCreate and keeps the base class screen type.
     */
    private boolean isFoldingType() {
        boolean result = false;
        if(Build.MODEL.contains("F70") ||
                Build.MODEL.contains("SCV47") ||
                Build.MODEL.contains("SCG04") ||
                Build.MODEL.contains("F91") ||
                Build.MODEL.contains("SCG05") ||
                Build.MODEL.contains("W2021")) {
            result = true;
        }
        Log.i(TAG, "isFoldingType " + result);
        return result;
    }

    /**
     * Restricts the test to the sub screen only when the model is outside the folding-type list
     * but passes isDev_AT; every other case uses the base class choice.
     */
    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        if (isFoldingType()) {
            return super.onSetAllowedScreenType();
        } else if (isDev_AT()) {
            return Defines.DiagUnitAllowedScreenType.SUB_ONLY;
        } else {
            return super.onSetAllowedScreenType();  //Default
        }
    }

    /**
     * Once the diagnostics service binds, fetches its FACM manager and registers mFACMListener
     * under this test's code; until then mFACM stays null, so the start handlers skip starting the
     * service.
     */
    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);

        mFACM = mDiagnosticsService.getFACMManager();
        mFACM.addOnFACMCommandListener(getDiagCode(), mFACMListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) return;

        //savedInstanceState will not be null if this activity is re-launched.
        if ( savedInstanceState != null ) {
            //When activity is re-initialized after saving the current state.
            bCheck = 1;
        }

        // An excepted test records NA with the current data, which is still its initial NA,
        // finishes, and sends a result string such as DigitalHallICCal||na&&NA.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Not Support Fold_HallIC_Cal - N/A");
            mTotalResult = "na&&" + hall_ic_data;
            setGdResult(Defines.ResultType.NA, hall_ic_data);
            String processed = "DigitalHallICCal||" + mTotalResult;
            finish();
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("HALLIC_DATA", hall_ic_data));
            sendDiagResult((processed));
            Log.i(TAG, "[total count] na");
        } else if(isSupportByNode() && !isNotTargetModel() && !isW7023_SkipVer()) {
            if (isFoldingType()) {
                doCalFoldingType();
            } else {
                doCalFolded = isDev_AT();
                Log.i(TAG, "doCalFolded : " + doCalFolded);
                // Listed folder models run step by step in factory mode, the others calibrate automatically.
                if(!doCalFolded) {
                    if(Build.MODEL.contains("F72") || Build.MODEL.contains("SC-54C")
                            || Build.MODEL.contains("SCG17") || Build.MODEL.contains("W7023")
                            || Build.MODEL.contains("F73") || Build.MODEL.contains("SCG23")
                            || Build.MODEL.contains("SC-54D") || Build.MODEL.contains("W7024")
                            || Build.MODEL.contains("F74") || Build.MODEL.contains("SCG29")
                            || Build.MODEL.contains("SC-54E")) {
                        // Only remembers the switch when SetFactoryRunning reports success, so
                        // onDestroy never switches off a mode this activity did not switch on.
                        if(Common.SetFactoryRunning(true))
                            isSetFactoryRunning = true;
                    } else {
                        // Other folder models calibrate without Step 2: start begins disabled and
                        // grey, the finish button is hidden, and onResume presses start for the
                        // user.
                        isAuto = true;
                        mStartButtonStr = "Start Cal";
                    }
                }
                // Both calibration modes share the fold-count layout; only the text colour, size
                // and button setup differ below.
                setContentView(R.layout.fold_hall_ic_cal);
                setTitleDescriptionText("Digital Hall IC Cal", getString(R.string.hallic_start_desc));
                setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                tv_result = findViewById(R.id.tv_result);
                tv_result.setTextColor(Color.RED);

                if (doCalFolded) { //Folded-Main disp
                    tv_result.setText(getString(R.string.hallic_not_unfolding));
                } else {
                    //When folder model.
                    tv_result.setGravity(Gravity.CENTER);
                    tv_result.setTextSize(20 );
                    tv_result.setText(getString(R.string.hallic_not_folding));
                }

                button_AT = findViewById(R.id.btn_start);

                if(isAuto) {
                    button_AT.setTextColor(Color.LTGRAY);
                    button_AT.setEnabled(false);
                    button_AT.setText("Start cal");
                    button2 = findViewById(R.id.btn_finish);
                    button2.setVisibility(View.INVISIBLE);
                } else {
                    button_AT.setTextColor(Color.BLUE);
                    button_AT.setText("Step 1");
                    button2 = findViewById(R.id.btn_finish);
                    button2.setTextColor(Color.LTGRAY);
                    button2.setText("Step 2");
                    button2.setEnabled(false);
                }

                // Volume changes act as a second start trigger; the receiver and both
                // accelerometer listeners are registered together under mIsRegistered, so
                // onDestroy can undo them as a group.
                IntentFilter intent_filter = new IntentFilter();
                intent_filter.addAction("android.media.VOLUME_CHANGED_ACTION");
                if (false == mIsRegistered) {
                    mIsRegistered = true;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        this.registerReceiver(mBroadcastReceiver, intent_filter, Context.RECEIVER_EXPORTED);
                    } else {
                        this.registerReceiver(mBroadcastReceiver, intent_filter);
                    }

                    mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
                    mMainAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                    mSubAccSensor = mSensorManager.getDefaultSensor(SEM_ACCELEROMETER_SUB);
                    // Both accelerometers feed the same listener at game rate, and the listener
                    // separates them by sensor type.
                    mSensorManager.registerListener(mAccListener, mMainAccSensor, SensorManager.SENSOR_DELAY_GAME);
                    mSensorManager.registerListener(mAccListener, mSubAccSensor, SensorManager.SENSOR_DELAY_GAME);
                }

                // Start handler: reads the display device type from the configuration and starts
                // only when it matches the mode, 5 on the folded path and -1 or 0 for folder
                // models. Starting greys the button, resets cnt, sets the reboot popup flag and
                // asks the FACM manager to start; the ready callback then sends the calibration
                // command.
                button_AT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(doCalFolded) {
                            if(SemCompat.semDisplayDeviceType(getResources().getConfiguration()) == 5 &&
                                    !isInFACMTest) {
                                //calibrate
                                isInFACMTest = true;
                                triggeredByVolume = false;
                                button_AT.setTextColor(Color.LTGRAY);
                                button_AT.setText("Step 1 - Calibrating...");
                                button_AT.setEnabled(false);
                                tv_result.setText(getString(R.string.hallic_not_unfolding));
                                if (mFACM != null) {
                                    mFACM.startFACMService(getDiagCode());
                                }
                                cnt = 0;
                                GdGlobal.mShowRebootPopup = true;
                            } else {
                                // A press while the display type does not match, or while a
                                // calibration runs, only shows a toast and changes no state.
                                Toast.makeText(MobileDoctor_Manual_Fold_HallIC_Cal.this, R.string.IDS_FOLD_DEVICE, Toast.LENGTH_SHORT).show();
                            }
                        } else { //Folder Model.
                            if((SemCompat.semDisplayDeviceType(getResources().getConfiguration()) == -1
                                    || SemCompat.semDisplayDeviceType(getResources().getConfiguration()) == 0)
                                    && !isInFACMTest) {
                                isInFACMTest = true;
                                triggeredByVolume = false;
                                button_AT.setTextColor(Color.LTGRAY);
                                tv_result.setText(getString(R.string.hallic_not_folding));
                                if(isAuto) {
                                    button_AT.setText("Calibrating...");
                                } else {
                                    button_AT.setText("Step 1 - Calibrating...");
                                }
                                button_AT.setEnabled(false);
                                if (mFACM != null) {
                                    mFACM.startFACMService(getDiagCode());
                                }
                                cnt = 0;
                                GdGlobal.mShowRebootPopup = true;
                            } else {
                                Log.i(TAG, "Not meet cal condition. Not started cal.");
                                Toast.makeText(MobileDoctor_Manual_Fold_HallIC_Cal.this, R.string.IDS_UNFOLD_DEVICE, Toast.LENGTH_SHORT).show();
                                // In automatic mode the button begins disabled, so a refused start
                                // re-enables it for a manual retry.
                                if(isAuto) {
                                    button_AT.setTextColor(Color.BLUE);
                                    button_AT.setEnabled(true);
                                }
                            }
                        }
                    }
                });

                // Step 2 handler, also invoked directly by the FACM callback in automatic mode:
                // records PASS with the current data and finishes without sending a diag message
                // or result string.
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "pass");
                        tv_result.setText("Result : " + getString(R.string.eng_pass));
                        setGdResult(Defines.ResultType.PASS, hall_ic_data);
                        finish();
                    }
                });
                // The FACM callbacks treat IDLE as no command outstanding.
                mStatus = TEST_STEP.IDLE;
            }

        } else { //not supported by node or model
            // Unsupported devices record NS rather than NA, but the result string sent is the same
            // na form, for example DigitalHallICCal||na&&NA.
            Log.i(TAG, "Not Support Fold_HallIC_Cal - N/A");
            mTotalResult = "na&&" + hall_ic_data;
            setGdResult(Defines.ResultType.NS, hall_ic_data);
            String processed = "DigitalHallICCal||" + mTotalResult;
            finish();
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("HALLIC_DATA", hall_ic_data));
            sendDiagResult((processed));
            Log.i(TAG, "[total count] na");
        }
    }

    /**
     * Starts the same calibration as the start button when any volume change arrives and none is
     * running, but without the display type check; it also vibrates and plays a sound, releasing
     * any earlier player first so only one is held.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "mBroadcastReceiver - action : " + action);
            // Volume key starts the calibration.
            if (action.equals("android.media.VOLUME_CHANGED_ACTION") && !isInFACMTest) {
                isInFACMTest = true;
                triggeredByVolume = true;
                button_AT.setTextColor(Color.LTGRAY);
                if (isAuto) {
                    button_AT.setText("Calibrating...");
                } else {
                    button_AT.setText("Step 1 - Calibrating...");
                }
                button_AT.setEnabled(false);
                Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibe != null) {
                    vibe.vibrate(500);
                }
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                }
                mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.ddiring);
                if (mMediaPlayer != null) {
                    mMediaPlayer.setLooping(false);
                    mMediaPlayer.start();
                }
                if (mFACM != null) {
                    mFACM.startFACMService(getDiagCode());
                }
                cnt = 0;
                GdGlobal.mShowRebootPopup = true;
            }
        }
    };

    /**
     * Decides support from sysfs nodes: an existing read_data node gives true; otherwise the
     * threshold node must exist, and if a not_cal_device node exists its line must be exactly 0.
     * For example, no read_data, threshold present and not_cal_device reading 1 gives false, while
     * threshold present and no not_cal_device gives true.
     */
    private static boolean isSupportByNode() {
        String angle = "/sys/class/sensors/digital_hall/read_data";
        boolean exist_angle_file = new File(angle).exists();
        boolean exist_folding_file = new File("/sys/class/sec/digital_hall/digital_hall_thd").exists();
        Log.i(TAG, "exist_angle_file : " + exist_angle_file + " exist_folding_file : " + exist_folding_file);
        boolean res = true;
        if (!exist_angle_file) {
            if (exist_folding_file) {
                final String node = "/sys/class/sec/digital_hall/";
                if (new File(node + "not_cal_device").exists()) {  //node for disable.
                    String notCalV = Utils.readOneLine(node + "not_cal_device");
                    Log.i(TAG, "notCalV : " + notCalV);
                    res = "0".equals(notCalV); //0 means this model need to do cal.
                }
            } else {    //no node file.
                res = false;
            }
        }
        Log.i(TAG, "isSupportByNode : " + res);
        return res;
    }

    /**
     * Applies only to model names containing W7023 on SDK levels below TIRAMISU; other devices
     * never skip. For those, the trimmed PDA build property is compared with a fixed build string;
     * appearing within it keeps calibration enabled, any other value skips, and any exception or
     * error while reading also skips.
     */
    private boolean isW7023_SkipVer() {
        boolean res = false;
        try {
            if(!Build.MODEL.contains("W7023") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return res;
            }
            String pdaVer = Utils.shellCommand("getprop ro.build.PDA");
            pdaVer = pdaVer.trim();
            Log.i(TAG,  "PDA Ver : " + pdaVer);
            if("W7023ZCU1AVK1".contains(pdaVer)) {
                res = false;    //Enabled temp bin for Cal.
                Log.i(TAG,  "Temp Bin for Cal. Enabled!");
            } else {
                res = true;     //skip this model.
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = true;
        } catch (Error e) {
            e.printStackTrace();
            res = true;
        }

        return res;
    }

    /**
     * Sets up the fold-count flow: sets a system property that onDestroy resets, listens to the
     * first table-mode sensor, and shows the close count out of 2 with both buttons hidden. An
     * exception or error anywhere, including an empty sensor list making get(0) throw, records
     * FAIL and finishes.
     */
    private void doCalFoldingType() {
        try {
            Log.i(TAG, "doCalFoldingType()");
            Utils.shellCommand("setprop net.mirrorlink.on 1");
            mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            mFoldingSensor = mSensorManager.getSensorList(TYPE_TABLE_MODE).get(0);
            mSensorManager.registerListener(mFoldingSensorEvtListener, mFoldingSensor, SensorManager.SENSOR_DELAY_NORMAL);
            setContentView(R.layout.fold_hall_ic_cal);
            setTitleDescriptionText(getResources().getString(R.string.digital_hallic_cal), getResources().getString(R.string.digital_hallic_cal_guide));
            setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            tv_result = findViewById(R.id.tv_result);
            tv_result.setVisibility(View.VISIBLE);
            tv_result.setText(getResources().getString(R.string.hallic_folder_count) + ": " + close_cnt + "/2");
            button2 = findViewById(R.id.btn_finish);
            button2.setVisibility(View.INVISIBLE);
            button = findViewById(R.id.btn_start);
            button.setVisibility(View.INVISIBLE);

            // Checks the node value only after at least 2 closes; a value above 170 passes and
            // finishes, and anything else resets the count to 0, hides the button and asks for a
            // retry.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "start - Fold_Hall_IC_Call");
                    Toast.makeText(MobileDoctor_Manual_Fold_HallIC_Cal.this, R.string.start, Toast.LENGTH_SHORT).show();
                    tv_result.setVisibility(View.VISIBLE);
                    String res = getCalHistory();
                    if (close_cnt >= 2) {
                        if (isCalOver(res)) {
                            hall_ic_data = res;
                            autoResult(true);
                        } else {
                            close_cnt = 0;
                            button.setVisibility(View.INVISIBLE);
                            tv_result.setText(getResources().getString(R.string.hallic_folder_count) + ": " + close_cnt + "/2\n" + getResources().getString(R.string.digital_hallic_cal_retry));
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mTotalResult = "fail&&" + hall_ic_data;
            setGdResult(Defines.ResultType.FAIL, hall_ic_data);
            finish();
        } catch (Error e) {
            e.printStackTrace();
            mTotalResult = "fail&&" + hall_ic_data;
            setGdResult(Defines.ResultType.FAIL, hall_ic_data);
            finish();
        }
    }

    /**
     * Counts close events and blocks the power key while the device reports closed, lifting the
     * block on open. The start button is shown only by an event arriving when close_cnt is already
     * 2 or more: for close, close, open, the counts become 1 and 2, and the open event sees 2 and
     * shows the button.
     */
    private class FoldingStateListener implements SensorEventListener {
        public FoldingStateListener(){
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            Log.i(TAG, "FoldingStateListener, onSensorChanged event0 :  " + event.values[0] );
            mFoldingState = event.values[0];

            if (event.values[0] == TABLE_MODE_EVENT_CLOSE) {
                Log.i(TAG, "FoldingStateListener, onSensorChanged TABLE_MODE_EVENT_CLOSE");
                LtUtil.setSystemKeyBlock(MobileDoctor_Manual_Fold_HallIC_Cal.this.getComponentName(), KeyEvent.KEYCODE_POWER, true);
                if ( close_cnt >= 2 ) {
                    button.setVisibility(View.VISIBLE);
                }
                // The count is checked before it is incremented, so the second close alone does
                // not reveal the button.
                close_cnt++;
                Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibe != null) {
                    vibe.vibrate(500);
                }
                tv_result.setText(getResources().getString(R.string.hallic_folder_count) + ": " + close_cnt + "/2");
                Log.i(TAG, "FoldingStateListener, onSensorChanged close_cnt:" + close_cnt);

            } else if (event.values[0] == TABLE_MODE_EVENT_HALF_FOLDED) {
                Log.i(TAG, "FoldingStateListener, onSensorChanged TABLE_MODE_EVENT_HALF_FOLDED");
            } else if (event.values[0] == TABLE_MODE_EVENT_OPEN) {
                Log.i(TAG, "FoldingStateListener, onSensorChanged TABLE_MODE_EVENT_OPEN");
                LtUtil.setSystemKeyBlock(MobileDoctor_Manual_Fold_HallIC_Cal.this.getComponentName(), KeyEvent.KEYCODE_POWER, false);
                if ( close_cnt >= 2 ) {
                    button.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }


    }

    /**
     * Which AT command is awaiting an answer: none, the calibration command, or the check command
     * sent after calibration succeeds.
     */
    enum TEST_STEP {
        IDLE,
        SENT_CAL_CMD,
        SENT_CHECKING_CAL_CMD

    }

    /**
     * Drives the command sequence: onFACMReady sends the calibration command, onFACMCommandResult
     * moves from calibration to checking to success or back to IDLE, and onFACMFailure restarts
     * the service up to 100 times.
     */
    private final GdFACMManager.OnFACMListener mFACMListener = new GdFACMManager.OnFACMListener() {
        @Override
        public void onFACMCommandResult(String resp, int tid) {
            Log.i(TAG, "[onFACMCommandResult] response : " +resp);
            // The answer word is the second colon-separated piece cut at its first newline, or the
            // whole response when there is no colon; for example, A:OK,1 followed by a newline and
            // more text gives OK,1.
            String[] response = resp.split(":");
            String respWord = resp;

            if (response.length > 1) {
                response = response[1].split("\n");
                respWord = response[0];
            }

            Log.i(TAG, "[respWord] :" +respWord);

            // An OK carrying 0,0,0 for the calibration command counts as no data read: the attempt
            // fails and the start button is restored. It is tested before the general OK branch,
            // which would otherwise accept it.
            if (mStatus == TEST_STEP.SENT_CAL_CMD && respWord.contains("OK,0,0,0")) {
                Log.i(TAG, "No read data!!");
                tv_result.setText(getString(R.string.digital_hallic_cal_fail));
                isInFACMTest = false;
                button_AT.setTextColor(Color.BLUE);
                button_AT.setText(mStartButtonStr);
                button_AT.setEnabled(true);
                mStatus = TEST_STEP.IDLE;
            } else if (respWord.contains("OK")) {
                // A calibration OK ends posture counting. If 5 or more posture readings were
                // counted during calibration, the user is sent back to retry; otherwise the check
                // command is sent and the state moves to checking.
                if (mStatus == TEST_STEP.SENT_CAL_CMD) {
                    isInFACMTest = false;
                    if (cnt >=5) {
                        Log.i(TAG, "folding/unfolding detected : "+cnt);
                        mStatus = TEST_STEP.IDLE;
                        button_AT.setEnabled(true);
                        button_AT.setTextColor(Color.BLUE);
                        button_AT.setText(mStartButtonStr);
                        if(doCalFolded) {
                            tv_result.setText(getString(R.string.hallic_tryagain));
                        } else {
                            tv_result.setText(getString(R.string.hallic_tryagain_folding));
                        }
                    } else {
                        Log.i(TAG, "SENT_CHECKING_CAL_CMD  AT+HAICTEST=0,16");
                        tv_result.setText("Result :  Done Calibration " + getString(R.string.IDS_CAMERA_SUB_UDC_CAL_CHECKING));
                        mStatus = TEST_STEP.SENT_CHECKING_CAL_CMD;
                        // The answer to the check command returns through this same callback, now
                        // with mStatus set to SENT_CHECKING_CAL_CMD.
                        mFACM.sendCommand(getDiagCode(), "AT+HAICTEST=0,16\r\n");
                    }
                }
                else if (mStatus == TEST_STEP.SENT_CHECKING_CAL_CMD) {
                    // A check OK is the success path: it plays a sound, and in automatic mode
                    // clicks Step 2 to record PASS and finish; in step mode it enables Step 2 for
                    // the user.
                    tv_result.setText("Result : " + getString(R.string.IDS_CAMERA_SUB_UDC_CAL_CHECKING) + "OK");
                    button_AT.setTextColor(Color.LTGRAY);
                    //ring sound
                    if (mMediaPlayer != null) {
                        mMediaPlayer.release();
                    }
                    mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.airplane_ding_dong);
                    if (mMediaPlayer != null) {
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();
                    }
                    if (isAuto) {
                        button_AT.setText("Cal Finished");
                        button2.callOnClick(); //auto
                    } else {
                        button_AT.setText("Step 1 - Finished");
                        button2.setTextColor(Color.BLUE);
                        button2.setEnabled(true);
                    }
                }
                else {
                    Log.i(TAG, "mFACMHandler [OK]: No case!!");
                }
            } else if (respWord.contains("NG")) {
                // An NG answer at either step shows the failure text and returns to IDLE with
                // start re-enabled; NG with no outstanding command is only logged.
                Log.i(TAG, "mStatus :" + mStatus);
                if (mStatus == TEST_STEP.SENT_CAL_CMD) {
                    Log.i(TAG, "FINISH_CAL_FAIL");
                    tv_result.setText(getString(R.string.digital_hallic_cal_fail));
                    isInFACMTest = false;
                    button_AT.setTextColor(Color.BLUE);
                    button_AT.setText(mStartButtonStr);
                    button_AT.setEnabled(true);
                    mStatus = TEST_STEP.IDLE;
                } else if (mStatus == TEST_STEP.SENT_CHECKING_CAL_CMD) {
                    Log.i(TAG, "FINISH_CHECKING_CAL_FAIL");
                    tv_result.setText(getString(R.string.digital_hallic_cal_fail));
                    isInFACMTest = false;
                    button_AT.setTextColor(Color.BLUE);
                    button_AT.setText(mStartButtonStr);
                    button_AT.setEnabled(true);
                    mStatus = TEST_STEP.IDLE;
                } else {
                    Log.i(TAG, "mFACMHandler [NG]: No case!!");
                }
            } else {
                Log.i(TAG, "mFACMHandler : No case!!");
            }
        }

        @Override
        public void onFACMReady() {
            // Every successful service start arrives here, so all three start paths lead to the
            // calibration command being sent.
            Log.i(TAG, "SENT_CAL_CMD  AT+HAICTEST=0,11");
            mStatus = TEST_STEP.SENT_CAL_CMD;
            mFACM.sendCommand(getDiagCode(), "AT+HAICTEST=0,11\r\n");
        }

        @Override
        public void onFACMFailure(int cause) {
            // Cause 1 only restarts the service, while cause 0 enables it first; both share
            // mTryCnt, and at 100 tries they reset it and restore the start button with a message.
            isInFACMTest = false;
            if (cause == 1) { //socket failure
                Log.i(TAG, "FAIL_TO_CONNECT_SOCKET - FAIL cnt : " +mTryCnt);
                if (mTryCnt < 100) {
                    mTryCnt++;
                    if (mFACM != null)       mFACM.startFACMService(getDiagCode());
                } else {
                    mTryCnt = 0;
                    button_AT.setTextColor(Color.BLUE);
                    button_AT.setText(mStartButtonStr);
                    button_AT.setEnabled(true);
                    tv_result.setText("Result : FACM socket has not connected yet...");
                }
            } else if (cause == 0) { //FACM module not loaded
                Log.i(TAG, "FACM module has not loaded!! cnt : " +mTryCnt);
                if (mTryCnt < 100) {
                    mTryCnt++;
                    mFACM.enableFACMService();
                    mFACM.startFACMService(getDiagCode());
                } else {
                    mTryCnt = 0;
                    button_AT.setTextColor(Color.BLUE);
                    button_AT.setText(mStartButtonStr);
                    button_AT.setEnabled(true);
                    tv_result.setText("Result : Time Out!!\nFACM module has not loaded. "
                            + "try later...");
                }
            }
        }
    };

    /**
     * Converts one raw three-axis reading into the angle in degrees between each axis and the
     * reading's vector, rounded to whole degrees; any other length gives null. For example, (0, 0,
     * 9.8) gives 90, 90 and 0.
     */
    private long[] getAngle(float[] raw) {
        long res[] = null;
        {
            if (raw != null && raw.length == 3) {
                float dX = raw[0];
                float dY = raw[1];
                float dZ = raw[2];

                // angle of each axis against the gravity vector, in degrees
                double pitch = Math.acos(dX / Math.sqrt(dX*dX + dY*dY + dZ*dZ)) * 180.0 / 3.141592;
                double roll = Math.acos(dY / Math.sqrt(dX*dX + dY*dY + dZ*dZ)) * 180.0 / 3.141592;
                double yaw = Math.acos(dZ / Math.sqrt(dX*dX + dY*dY + dZ*dZ)) * 180.0 / 3.141592;
                res = new long[3];
                res[0] = Math.round(pitch);
                res[1] = Math.round(roll);
                res[2] = Math.round(yaw);
            }
        }
        return res;
    }

    /**
     * Ring buffer of the last ten angle triples for one sensor; putAccs ignores null or short
     * input, so a null from getAngle leaves the buffer unchanged.
     */
    private class AccAverage {
        private static final int COUNT = 10;
        private long mAccXs[];
        private long mAccYs[];
        private long mAccZs[];
        private int mIndex = 0;

        public AccAverage() {
            mAccXs = new long[COUNT];
            mAccYs = new long[COUNT];
            mAccZs = new long[COUNT];
        }

        public void putAccs(long accs[]) {
            if (accs != null && accs.length >= 3) {
                long x = accs[0];
                long y = accs[1];
                long z = accs[2];

                mAccXs[mIndex] = x;
                mAccYs[mIndex] = y;
                mAccZs[mIndex] = z;
                mIndex++;
                if (mIndex >= COUNT) {
                    mIndex = 0;
                }
            }
        }

        // returns an average only once a full window of samples is collected
        public long[] getAverage() {
            // The index wraps to 0 after every tenth accepted sample, so a new average appears
            // once per ten readings; nine readings of 90 and one of 100 give 91 per axis.
            if (mIndex != 0)
                return null;
            long[] avgs = {getAverage(mAccXs), getAverage(mAccYs), getAverage(mAccZs)};
            return avgs;
        }

        private long getAverage(long[] mAccs) {
            long sum = 0;
            int i = 0;
            while (i < COUNT) {
                sum += mAccs[i];
                i++;
            }
            // Integer division truncates, so a sum of 905 over ten gives 90.
            sum = sum / COUNT;
            return sum;
        }
    }

    /**
     * Feeds each sensor's readings into its own averager; only when a new average completes for
     * either sensor and both have one does it add the two sensors' angles per axis and compare the
     * sums with 180.
     */
    SensorEventListener mAccListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // do nothing
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case SEM_ACCELEROMETER_SUB:
                    mSubAverageCounter.putAccs(getAngle(event.values.clone()));
                    long[] subAngle = mSubAverageCounter.getAverage();
                    if (null == subAngle)  return;
                    mSubAccAngle = subAngle;
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    mMainAverageCounter.putAccs(getAngle(event.values.clone()));
                    long[] mainAngle = mMainAverageCounter.getAverage();
                    if (null == mainAngle)  return;
                    mMainAccAngle = mainAngle;
                    break;
            }
            if(null != mMainAccAngle && null != mSubAccAngle) {  //check first
                // On the folded path, a reading counts when both the x and z sums are more than 10
                // degrees away from 180; x 150 with z 200 counts, while an x sum of 185 does not.
                if(doCalFolded) {
                    if (isInFACMTest && Math.abs(180 - (mMainAccAngle[0] + mSubAccAngle[0])) > 10 && Math.abs(180 - (mMainAccAngle[2] + mSubAccAngle[2])) > 10) {
                        //180 check
                        Log.i(TAG, "[devuser] unfolding Check  x: " + (mMainAccAngle[0] + mSubAccAngle[0]) + " y:" + (mMainAccAngle[1] + mSubAccAngle[1]) + " z:" + (mMainAccAngle[2] + mSubAccAngle[2]));
                        cnt++;
                        Log.i(TAG, "[devuser] Detect Unfolding status!! : " + cnt );
                    }
                } else { //folding model.
                    // Folder models use the y and z sums when hasMidSubDispModel is true and the x
                    // and z sums otherwise; a reading counts when both chosen sums are within 10
                    // degrees of 180, for example 175 and 183.
                    if(Common.hasMidSubDispModel()) {
                        if (isInFACMTest && Math.abs(180 - (mMainAccAngle[1] + mSubAccAngle[1])) < 10 && Math.abs(180 - (mMainAccAngle[2] + mSubAccAngle[2])) < 10) {
                            //180 check
                            Log.i(TAG, "[devuser] flip folding Check  y: " + (mMainAccAngle[1] + mSubAccAngle[1]) + " z:" + (mMainAccAngle[2] + mSubAccAngle[2]));
                            cnt++;
                            Log.i(TAG, "[devuser] Detect folding status!! : " + cnt );
                        }
                    } else { //other folder model.
                        if (isInFACMTest && Math.abs(180 - (mMainAccAngle[0] + mSubAccAngle[0])) < 10 && Math.abs(180 - (mMainAccAngle[2] + mSubAccAngle[2])) < 10) {
                            //180 check + folding check
                            Log.i(TAG, "[devuser] folder folding Check  x: " + (mMainAccAngle[0] + mSubAccAngle[0]) + " z:" + (mMainAccAngle[2] + mSubAccAngle[2]));
                            cnt++;
                            Log.i(TAG, "[devuser] Detect folding status!! : " + cnt );
                        }
                    }
                }
            }
        }
    };

    /**
     * Applies to four model name substrings; for them, the build version property read through
     * getprop must parse as an integer below 40101, so 40100 gives true and 40101 or an unparsable
     * value gives false.
     */
    private boolean isDev_AT() {
        boolean res = false;
        if(Build.MODEL.contains("F92") || Build.MODEL.contains("W2022") ||
                Build.MODEL.contains("SC-55B") || Build.MODEL.contains("SCG11")) {
            //Check oneui ver.
            try {
                String oneUiVer = Utils.shellCommand("getprop ro.build.version.oneui");
                oneUiVer = oneUiVer.trim();
                Log.i(TAG,  "oneUiVer : " + oneUiVer);
                if(Integer.parseInt(oneUiVer) < 40101) {
                    res =  true;
                }
            } catch ( Exception e) {
                e.printStackTrace();
            } catch ( Error e) {
                e.printStackTrace();
            }
            if(res) Log.i(TAG,  "isDev_AT true");
        }
        return res;
    }

    /**
     * A match sends onCreate to the not-supported branch even when the sensor nodes exist.
     */
    private boolean isNotTargetModel() {
        boolean result = false;
        if(Build.MODEL.contains("F90") ||
                Build.MODEL.contains("SCV44") ||
                Build.MODEL.contains("W2020") ||
                Build.MODEL.contains("F71") ||
                Build.MODEL.contains("SCG12") ||
                Build.MODEL.contains("SC-54B")) {
            result = true;
        }
        return result;
    }

    /**
     * Retry count for FACM start failures; both failure causes share it, and it is reset only when
     * the limit of 100 is reached.
     */
    private int mTryCnt = 0;
    /**
     * Outstanding FACM command; written by the ready callback and the result handler, and set to
     * IDLE at the end of the calibration setup in onCreate.
     */
    TEST_STEP mStatus = TEST_STEP.IDLE;
    /**
     * Undoes setup in groups. It clears the property set by doCalFoldingType and stops the FACM
     * service. The receiver and accelerometer listener are unregistered only if registered, and
     * the table-mode listener and power-key block only if that sensor was found. It releases the
     * player and switches factory running off only if this activity turned it on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Utils.shellCommand("setprop net.mirrorlink.on 0");
        if (mFACM != null) {
            mFACM.stopFACMService(getDiagCode());
        }

        if (mIsRegistered) {
            unregisterReceiver(mBroadcastReceiver);
            if ( mSensorManager != null ) {
                mSensorManager.unregisterListener(mAccListener);
            }
        }
        if (mFoldingSensor != null) {
            mSensorManager.unregisterListener(mFoldingSensorEvtListener);
            LtUtil.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_POWER, false);
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if(isSetFactoryRunning) { //back to disable factory mode
            if (Common.SetFactoryRunning(false))
                isSetFactoryRunning = false;
        }
        close_cnt = 0; //initialize
        bCheck = 0; //default value for re-init (chk)
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Set flag for saving current state.
        bCheck = 1;
        Log.i(TAG, "[onSaveInstanceState] bCheck : " + bCheck);
    }

    /**
     * Static check usable without an instance: returns true when the read_data node is absent and
     * false when it exists; the arguments are not read.
     */
    public static boolean onIsNotTestDisable(android.content.Context context,DeviceInfoManager
            DeviceInfoManager, GDBundle arg){
        boolean exist_flag = new File("/sys/class/sensors/digital_hall/read_data").exists();
        Boolean.valueOf(exist_flag).getClass();
        return !(exist_flag);
    }

    /**
     * In automatic mode, presses start one second after each resume; callOnClick runs the listener
     * even though the button is disabled, and the handler refuses a second start while
     * isInFACMTest is true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (handleOnResume()) return;

        Log.i(TAG, "[onResume] bCheck : " + bCheck);
        Log.i(TAG, "[onResume] data : " + getCalHistory());
        if(isAuto) { //start cal automatically
            Log.i(TAG, "do automatically!!");
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    button_AT.callOnClick();
                }
            }, 1000);
        }
    }

    /**
     * Pass, fail and skip buttons each record a result with the current data, then finish and send
     * a message and a result string; for example, pass with data 175 sends
     * DigitalHallICCal||pass&&175. Other views go to the base class and return before sending.
     */
    @Override
    public void mOnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass&&" + hall_ic_data;
                setGdResult(Defines.ResultType.PASS, hall_ic_data);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                mTotalResult = "fail&&" + hall_ic_data;
                setGdResult(Defines.ResultType.FAIL, hall_ic_data);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                mTotalResult = "skip&&" + hall_ic_data;
                setGdResult(Defines.ResultType.USKIP, hall_ic_data);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(view);
                return;
        }
        String processed = "DigitalHallICCal||" + mTotalResult;
        finish();
        Log.i(TAG, "[total result] : " + processed);
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("HALLIC_DATA", hall_ic_data));
        sendDiagResult((processed));
    }

    /**
     * Menu and app-switch keys refresh hall_ic_data from the node and, when two closes were seen
     * and the value is above 170, switch the result popup to pass/fail; the key is always passed
     * on to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_MENU || keyCode==KeyEvent.KEYCODE_APP_SWITCH){
            Log.i(TAG, "onKeyDown : KEYCODE_MENU");
            hall_ic_data = getCalHistory();
            if ( close_cnt >= 2 && isCalOver(hall_ic_data)) {
                setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads one line from the read_data node and keeps the trimmed text before the first comma, so
     * 175 ,12 gives 175; a line without a comma is returned as read. If the read yields null,
     * contains throws and the string false is returned, which isCalOver rejects.
     */
    public String getCalHistory(){
        Log.i(TAG, "getCalHistory Check ");
        String res;
        String angle = "/sys/class/sensors/digital_hall/read_data";
        res = Utils.readOneLine(angle);
        Log.i(TAG, "NodeCalData : " + res);
        try {
            if(res.contains(",")) {
                String[] strParts = res.split(",");
                res = strParts[0].trim();
            } else {
                Log.i(TAG, "Not found - :");
            }
            return res;
        } catch ( Exception e) {
            e.printStackTrace();
            Log.i(TAG, "ForceTouch_Not_Supported_with_error");
            return "false";
        }
    }

    /**
     * Passes only values that parse as integers above 170: 171 passes, while 170 and any
     * non-number fail.
     */
    private boolean isCalOver(String value) {
        try {
            return Integer.parseInt(value) > 170;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Only the true case acts, recording PASS, finishing and sending both the diag message and the
     * result string; false only logs.
     */
    private void autoResult(boolean result) {
        if(result){
            mTotalResult = "pass&&" + hall_ic_data;
            setGdResult(Defines.ResultType.PASS, hall_ic_data);
            String processed = "DigitalHallICCal||" + mTotalResult;
            Log.i(TAG, "[total count] pass");
            finish();
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("HALLIC_DATA", hall_ic_data));
            sendDiagResult((processed));
        }else{
            Log.i(TAG, "result_pass?????" + result);
        }
    }

    /**
     * Builds the result text with DA and DigitalHallIC and the data under the Angle key, then
     * hands it to setResult with the result type; every result path in this class goes through
     * here.
     */
    private void setGdResult(Defines.ResultType type, String hallIC_data) {
        GdResultTxt gdResult = new GdResultTxt("DA", "DigitalHallIC", Utils.getResultString(type));
        gdResult.addValue("Angle", hallIC_data);

        setResult(type, new GdResultTxtBuilder(this, Utils.getResultString(type), getDiagCode(), "", gdResult));
    }

    /**
     * Base-class result requests ignore the bundle and time and reuse hall_ic_data.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle item, int time) {
        setGdResult(resultType, hall_ic_data);
    }

    /**
     * Exceptions reported by the base class record NA with empty data.
     */
    @Override
    public void handleGdException(GDBundle item) {
        setGdResult(Defines.ResultType.NA, "");
    }
}
