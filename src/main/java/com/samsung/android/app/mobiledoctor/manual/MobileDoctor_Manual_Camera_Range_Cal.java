/*
 * Runs a manual calibration check for the camera range sensor through its sysfs nodes, then
 * reports pass, fail, skip or N/A to the diagnostics host. Support is decided by whether the
 * open_calibration node exists: onIsNotTestDisable and init set the shared static flag, and
 * onResume uses that flag to either report N/A at once or show the test screen. On the test
 * screen, a volume key press shows the progress bar and posts DO_CAL to mHandler. A background
 * thread reads the calibration node and posts FINISH_CAL back, and that message decides the
 * result. Every exit path builds the same "CameraRangeCal||result&&time&&HIST" string, sends it
 * with a TEST_RESULT message carrying CAL_DATE, and finishes the activity.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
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
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.TimerTask;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode = "DAI", DiagType = DiagType.MANUAL, Repair = true)
public class MobileDoctor_Manual_Camera_Range_Cal extends MobileDoctorBaseActivity {
    private static final String TAG = MobileDoctor_Manual_Camera_Range_Cal.class.getSimpleName();

    /**
     * Holds one of "pass", "fail", "skip" or "na"; it becomes the middle field of the result
     * string sent by sendDiagResult.
     */
    private String mTotalResult;

    private final String m_strCameraPackage = "null";

    private AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer;

    private String centData = "NG";
    /**
     * Captured once when the instance is created, so every report from this activity uses the same
     * timestamp, both as CAL_DATE and as the first half of the result value.
     */
    String currentDateandTime = Common.getCurrentDateTime();
    private String cal_data = "empty";
    private PopupWindow mPopupWindow;
    View popupView;
    private TextView result_txt;

    IntentFilter mUSBIntentFilter;
    /**
     * Guards the receiver registration, because onResume can run many times on one instance;
     * onDestroy unregisters only when this is true and then clears it.
     */
    private boolean mIsRegistered = false;
    private Handler connectionCheckHandler = new Handler();
    private ProgressBar mProgress;
    private Handler mMenuHandler = new Handler();

    /**
     * The existence of this node is the support test, and reading it through a shell cat gives the
     * text that doCal returns and FINISH_CAL compares with "PASS".
     */
    private static final String RANG_SENSOR_CAL_SELF_HANDLE = "/sys/class/sensors/range_sensor/open_calibration";

    /**
     * Message codes for mHandler; they are kept apart from DO_CAL (1) so handleMessage can tell
     * every case apart by msg.what alone.
     */
    private static final int PRE_START = 100;
    private static final int START_CAL = 101;
    private static final int FINISH_CAL = 102;
    private static final int result_PASS = 0;
    private static final int result_FAIL = 1;
    /**
     * Static, so it outlives the instance; the shown code only ever sets it to true, in
     * onIsNotTestDisable and init.
     */
    public static boolean mCameraRangeSupport = false;

    public ProgressDialog loadingDialog;
    private boolean checkTest = false ;
    private final int DO_CAL = 1;
    /**
     * Set when a volume key starts a calibration so further keys are swallowed; FINISH_CAL clears
     * it only on a non-PASS result, because a pass finishes the activity.
     */
    private boolean mIsKeyDown = false;
    public static Activity activity;
    /**
     * Music stream volume saved in onResume and put back in onDestroy.
     */
    private int mMusicCurrentVolume = 0;

    /**
     * Shell command that cats the calibration node; doCal runs it through shellCommand.
     */
    String[] doRangeSensorCal_SELF = new String[]{"sh", "-c", "cat " + RANG_SENSOR_CAL_SELF_HANDLE};


    /**
     * Returns true when the test should be disabled, which is when the calibration node is
     * missing. For example, with the node present the flag becomes true and the method returns
     * false, so the test stays enabled.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle preprocBundle) {
        File cal_data = new File(RANG_SENSOR_CAL_SELF_HANDLE);
        if (cal_data.exists()) {
            mCameraRangeSupport = true;
        }
        return !mCameraRangeSupport;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class's handleOnCreate returns true, none of this class's setup runs.
        if(handleOnCreate()){
            return;
        }

        try {
            // An excepted diag code is routed into the catch below on purpose, so it reuses the
            // same N/A reporting path.
            if (isExceptedTest(getDiagCode())) {
                throw new FileNotFoundException();
            }

            // init only prepares the filter and the flag when the node exists; its body throws
            // nothing, so the catch below is entered through the excepted-test branch.
            init();
            Log.i(TAG, "currentDateandTime : " + currentDateandTime);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "Not Support mCameraRangeSupport - N/A");
            // Reports N/A: it records an NA result, sends CAL_DATE, then sends
            // "CameraRangeCal||na&&<time>&&HIST".
            finish();
            mTotalResult = "na";
            setGdResult(ResultType.NA, currentDateandTime, "HIST");
            String data = "CameraRangeCal" + "||" + mTotalResult + "&&" + currentDateandTime + "&&" + "HIST";
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("CAL_DATE", currentDateandTime));
            sendDiagResult(data);
            Log.i(TAG, "[total count] na");
            Log.i(TAG, "FileNotFoundException");
        }
    }


    @Override
    protected void onResume(){
        super.onResume();

        if(handleOnResume()){
            return;
        }

        // Unsupported devices finish straight away and record NS, while the string sent still
        // carries "na".
        if (!mCameraRangeSupport) {
            Log.i(TAG, "Not Support camera_range_cal feature - N/A");
            Log.i(TAG, "camera_range_cal Finish");
            finish();
            mTotalResult = "na";
            setGdResult(ResultType.NS, currentDateandTime, "HIST");
            String data = "CameraRangeCal" + "||" + mTotalResult + "&&" + currentDateandTime + "&&" + "HIST";
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("CAL_DATE", currentDateandTime));
            sendDiagResult(data);
            Log.i(TAG, "[total count] na");
        } else {
            setContentView(R.layout.camera_range);
            // mUSBIntentFilter was built by init under the same node-exists check that sets the
            // flag, so it is available on this branch.
            if (!mIsRegistered) {
                mIsRegistered = true;
                // From Android O onward, the overload that takes a receiver flag is used and the
                // receiver is marked exported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    registerReceiver(UsbConnectionReceiver, mUSBIntentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(UsbConnectionReceiver, mUSBIntentFilter);
                }
            }
            // Static reference to the running instance, replaced on each supported resume.
            activity = this;
            result_txt = (TextView) findViewById(R.id.tv_tof_result);
            mProgress = (ProgressBar) findViewById(R.id.progress);
            setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_CAM_RANGE_CAL), getResources().getString(R.string.start_diagnosis));
            setResultPopupStyle(ResultPopupStyle.FAIL);
            // Keeps the screen on while the tester holds the device for calibration.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Saves the music volume, then sets it to half the maximum using integer division, so
            // a maximum of 15 gives 7; this sets the level of the pass and fail sounds.
            mMusicCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        }
    }

    private void init() throws FileNotFoundException {
        File cal_data = new File(RANG_SENSOR_CAL_SELF_HANDLE);
        if (cal_data.exists()) {
            mCameraRangeSupport = true;
            Log.i(TAG, "mCameraRangeSupport = true");
            mUSBIntentFilter = new IntentFilter();
            mUSBIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            mUSBIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        }
    }

    /**
     * Only logs power connect and disconnect events; it has no effect on the result.
     */
    private BroadcastReceiver UsbConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive start, action : " + action);
            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {

                Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_CONNECTED");
                Log.i(TAG, "connected with GD");

            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {

                Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_DISCONNECTED");
            }
        }
    };

    final Runnable connectionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            endLoading();
            if(checkTest && startCal().contains("OK")){
                mTotalResult = "pass";
                setGdResult(ResultType.PASS, currentDateandTime, "HIST");
                Log.i(TAG, "[total count] pass");
                String data = "CameraRangeCal" + "||" + mTotalResult + "&&" + currentDateandTime + "&&" + "HIST"; // result save
                Log.i(TAG, "CameraRangeCal Test Finish");
                connectionCheckHandler.removeCallbacks(connectionCheckRunnable);
                finish();
                Log.i(TAG, "data " + data);
                sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("CAL_DATE", currentDateandTime));
                sendDiagResult(data);
            }else{
                Toast.makeText(MobileDoctor_Manual_Camera_Range_Cal.this, R.string.IDS_SOUND_SUB_STEREO_SPK_RETRY, Toast.LENGTH_SHORT).show();
                return ;
            }
        }
    };


    @Override
    protected void onDestroy() {
        // mAudioManager is only assigned on the supported resume path, so the null check skips the
        // volume restore when the test never showed.
        if (mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMusicCurrentVolume, 0);
        }
        if (mIsRegistered) {
            unregisterReceiver(UsbConnectionReceiver);
            mIsRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the activity, and every branch below runs there and may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "mHandler msg.what: " + msg.what);
            if (msg.what == DO_CAL) {
                Log.i(TAG, "DO_CAL");
                // doCal blocks on a child process, so it runs off the handler thread.
                // obtainMessage and sendMessage here are the handler's own methods, so the trimmed
                // output returns to this handler as FINISH_CAL in msg.obj.
                new Thread(() -> {
                    Message msg1 = obtainMessage();
                    msg1.what = FINISH_CAL;
                    msg1.obj = doCal().trim();
                    sendMessage(msg1);
                }).start();

            }else if (msg.what == PRE_START) {
                // Distance pre-check: "OK" sets checkTest and schedules FINISH_CAL after 500 ms,
                // while any other code shows the retry text.
                String result = distPreCheck();
                if(result.contains("OK")){
                    checkTest = true ;
                    mHandler.sendEmptyMessageDelayed(FINISH_CAL, 500);
                }else{
                    Log.i(TAG, "startCal for CameraRangeSensor distPreCheck Cal:" + result);
                    if (!isFinishing()) {
                        result_txt.setText("" + getString(R.string.IDS_SOUND_SUB_STEREO_SPK_RETRY));
                    }
                }
            } else if (msg.what == START_CAL) {
                // Offset and crosstalk check: "OK" shows pass and schedules the distance pre-check
                // after 500 ms.
                String result = startCal();
                if(result.contains("OK")){
                    result_txt.setText("" + getString(R.string.pass));
                    mHandler.sendEmptyMessageDelayed(PRE_START, 500);
                }else{
                    Log.i(TAG, "startCal for CameraRangeSensor Cal:" + result);
                    if (!isFinishing()) {
                        result_txt.setText("" + getString(R.string.IDS_SOUND_SUB_STEREO_SPK_RETRY));
                    }
                }
            } else if (msg.what == FINISH_CAL) {
                String data = "";
                String result = "";
                result = (String) msg.obj;
                endLoading();
                // Needs an exact match after trim, so "PASS\n" from cat counts as a pass. Any
                // other text, including the empty string that doCal returns on error, leads to the
                // retry path.
                if (result.equals("PASS")) {
                    finish();
                    Log.i(TAG, "PASS rangeSensor Cal");
                    // A pass plays one sound and a failure plays another; both are played once,
                    // without looping, below.
                    mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.airplane_ding_dong);
                    mTotalResult = "pass";
                    setGdResult(ResultType.PASS, currentDateandTime, "HIST");
                    data = "CameraRangeCal" + "||" + mTotalResult + "&&" + currentDateandTime + "&&" + "HIST"; // result save
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("CAL_DATE", currentDateandTime));
                    sendDiagResult(data);
                    Log.i(TAG, "[total count] pass");
                } else {

                    if (!isFinishing()) {
                        mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.ddiring);
                        result_txt.setText("" + getString(R.string.IDS_SOUND_SUB_STEREO_SPK_RETRY));
                    }
                    // Re-arms the volume keys so the tester can retry after a failed calibration.
                    mIsKeyDown = false;
                }

                mMediaPlayer.setLooping(false);
                mMediaPlayer.start();
                // Both outcomes also vibrate for 500 ms as a tactile signal of the result.
                Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                if(vibrator != null) {
                    vibrator.vibrate(500);
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a calibration is pending, every key, including Back, is consumed and does nothing.
        if (mIsKeyDown) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Log.i(TAG, "onKeyDown : KEYCODE_VOLUME_UP_DOWN");
            startLoading(MobileDoctor_Manual_Camera_Range_Cal.this);
            mIsKeyDown = true;
            // The 1000 ms delay lets the progress bar show before DO_CAL starts the background
            // read.
            mHandler.sendEmptyMessageDelayed(DO_CAL, 1000);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void mOnClick(View v) {
        // The pass, fail and skip buttons each set both the result word and the matching result
        // type; any other view is handed to the base class.
        switch (v.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass";
                setGdResult(ResultType.PASS, currentDateandTime, "HIST");
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                mTotalResult = "fail";
                setGdResult(ResultType.FAIL, currentDateandTime, "HIST");
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                mTotalResult = "skip";
                setGdResult(ResultType.USKIP, currentDateandTime, "HIST");
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }

        String data = "CameraRangeCal" + "||" + mTotalResult + "&&" + currentDateandTime + "&&" + "HIST"; // result save
        Log.i(TAG, "CameraRangeCal Test Finish");
        // Dismisses the popup and drops its reference before finishing, so the window does not
        // outlive the activity.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        finish();
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("CAL_DATE", currentDateandTime));
        sendDiagResult(data);
    }

    /**
     * Asks the window manager, through SemCompat, to route the given system key to callerActivity;
     * a RemoteException is only printed.
     */
    public static void setSystemKeyBlock(final ComponentName callerActivity, final int keyCode) {
        IWindowManager wm = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        try {
            SemCompat.requestSystemKeyEvent(wm, keyCode, callerActivity, true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The context argument is ignored; loading is shown only through the progress bar on the
     * layout.
     */
    public void startLoading(Context context) {
        mProgress.setVisibility(View.VISIBLE);
    }

    public void endLoading() {
        mProgress.setVisibility(View.GONE);
    }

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
     * Builds a result record with category "DA" and name "CamRangeCal", whose value joins the two
     * arguments with "/". For example, (PASS, time, "HIST") gives "time/HIST", while
     * handleGdException passes two empty strings and gets "/".
     */
    private void setGdResult(ResultType result, String value1, String value2) {
        GdResultTxt gdResultTxt = new GdResultTxt("DA", "CamRangeCal", Utils.getResultString(result));
        gdResultTxt.addValue("CamRangeCal_Value", value1 + "/" + value2);
        GdResultTxtBuilder rsltBuilder = new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", gdResultTxt);
        setResult(result, rsltBuilder);
    }

    @Override
    public void handleGdException(GDBundle deviceBundle) {
        setGdResult(ResultType.NA, "", "");
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle deviceBundle, int i) {
        setGdResult(result, currentDateandTime, "HIST");
    }


    /**
     * Returns "OK", "FAIL", "NA" or "-1", where "-1" means the enable write did not succeed. It
     * turns the sensor on, waits 300 ms in total, then reads test01.
     */
    private String distPreCheck() {

        String str = "";
        Log.i(TAG, "START_distPreCheck");
        boolean enabled = Utils.write("/sys/class/sensors/range_sensor/enable", "1");

        if (enabled) {
            Log.i(TAG, "distPreCheck_onSensor");
            SystemClock.sleep(200);
            String[] command = new String[]{"sh", "-c", "cat /sys/class/sensors/range_sensor/test01"};
            Integer minSpec = 250;
            Integer maxSpec = 350;
            SystemClock.sleep(100);
            String calHistory = shellCommand(command);
            Log.i(TAG, "distPreCheck()_calHistory:" + calHistory);
            // Output that contains "Distance" is split on commas, and fields 3 and 4 are read as
            // the minimum and maximum distance.
            if (calHistory.contains("Distance")) {
                String[] result = calHistory.split(",");

                Integer min = Integer.parseInt(result[3]);
                Integer max = Integer.parseInt(result[4]);

                Log.i(TAG, "------- minSpec:" + minSpec + " min:" + min + " maxSpec:" + maxSpec + " max:" + max);

                // Both values must lie strictly between 250 and 350. For example, min 280 and max
                // 320 give "OK", while min 250 gives "FAIL" because the bounds are exclusive.
                if (minSpec < min && maxSpec > min && minSpec < max && maxSpec > max) {
                    Log.i(TAG, "Spec In");
                    str = "OK";
                } else {
                    Log.i(TAG, "Spec out : Check your jig ");
                    str = "FAIL";
                }
                // The sensor is switched off again once the result has been judged.
                Utils.write("/sys/class/sensors/range_sensor/enable", "0");
            } else {
                str = "NA";
                Log.i(TAG, "NA - distPreCheck()");
            }
        } else {
            str = "-1";
        }
        return str;
    }

    /**
     * Starts calibration by writing 1 to the calibration node, then reads cal01 and cal02 with
     * short sleeps between them. Only the cal01 text is parsed; the cal02 text is logged.
     */
    private String startCal() {
        String str = "";
        Log.i(TAG, "startCal for CameraRangeSensor");
        boolean enabled = Utils.write("/sys/class/sensors/range_sensor/calibration", "1");
        if (enabled) {
            Log.i(TAG, "startCalonSensor");
            SystemClock.sleep(200);
            String[] command = new String[]{"sh", "-c", "cat /sys/class/sensors/range_sensor/cal01"};
            String[] command2 = new String[]{"sh", "-c", "cat /sys/class/sensors/range_sensor/cal02"};
            String calHistoryOffset = shellCommand(command);
            SystemClock.sleep(100);
            Log.i(TAG, "startCal_calHistoryOffset:" + calHistoryOffset);
            String calHistoryXtalk = shellCommand(command2);
            SystemClock.sleep(100);
            Log.i(TAG, "startCal_calHistoryXtalk:" + calHistoryXtalk);
            // Fields 1 and 2 are the lower and upper limits, and fields 3 and 4 are the measured
            // values. Each measured value must lie strictly inside the limits. For example,
            // "offset,-10,10,2,5" gives "OK", while "offset,-10,10,2,10" fails because 10 is not
            // below the limit of 10.
            if (calHistoryOffset.contains("offset")) {
                String[] result = calHistoryOffset.split(",");
                Integer min0 = Integer.parseInt(result[1]);
                Integer max0 = Integer.parseInt(result[2]);
                Integer min1 = Integer.parseInt(result[3]);
                Integer max1 = Integer.parseInt(result[4]);
                if (min0 < min1 && max0 > min1 && min0 < max1 && max0 > max1) {
                    str = "OK";
                } else {
                    str ="OffSet_FAIL";
                }
            }else if(calHistoryOffset.contains("crosstalk")){
                String[] result = calHistoryOffset.split(",");

                Integer min0 = Integer.parseInt(result[1]);
                Integer max0 = Integer.parseInt(result[2]);
                Integer min1 = Integer.parseInt(result[3]);
                Integer max1 = Integer.parseInt(result[4]);

                if (min0 < min1 && max0 > min1 && min0 < max1 && max0 > max1) {
                    str = "OK";
                } else {
                    str = "Xcross_FAIL";
                }


            }else {
                str = "NA";
                Log.i(TAG, "NA - distPreCheck()");
            }
        } else {
            str = "-1";
        }
        return str;
    }

    /**
     * Returns the raw output of the calibration node. It catches both Exception and Error, so the
     * background thread always posts FINISH_CAL, with an empty string if the read fails.
     */
    private String doCal() {
        Log.i(TAG, "Start doCal!!");
        String result = "";
        try {
            result = shellCommand(doRangeSensorCal_SELF);
            Log.i(TAG, "result : " + result);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return result;
    }

    private void Dialog() {
        AlertDialog.Builder msgBox = new AlertDialog.Builder(this);
        msgBox.setMessage(getString(R.string.IDS_CAMERA_SUB_RANGESENSOR_GUIDE))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.i(TAG, "Start Calibration for Camera_Range_Sensor");
                        mHandler.sendEmptyMessageDelayed(START_CAL, 500);
                        result_txt.setText("" + getString(R.string.progress_diagnosis));
                    }
                });
            if (!isFinishing()) {
                AlertDialog alert = msgBox.create();
                alert.setTitle("Camera Range Sensor Calibration");
                alert.show();
            }
    }

    /**
     * Runs the command and collects its standard output line by line, adding "\n" after each line,
     * then destroys the process. On an exception it returns whatever was collected, which may be
     * empty; standard error is not read.
     */
    public String shellCommand(String[] cmd) {
        StringBuffer output = new StringBuffer();
        Process p;
        try {
            p = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";
            while ((line = reader.readLine()) != null) {
                output.append(line + "\n");
            }
            p.destroy();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.i(TAG, "Unable to execute [" + cmd + "] command");
        }
        return output.toString();
    }
}
