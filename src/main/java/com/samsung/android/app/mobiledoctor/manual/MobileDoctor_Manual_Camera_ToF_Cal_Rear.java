/*
 * Runs a manual check of the rear ToF (time-of-flight) camera calibration and reports a pass,
 * fail, skip or not-available result to the diagnostics framework. Support is detected from a
 * sysfs camera-id list or the device model, and the result is kept in the static mCameraRearTof
 * flag. onResume either reports the test as unsupported and finishes, or shows the start screen
 * and listens for power connect broadcasts. The start button launches an external camera-script
 * activity; its result, a power connection or the pass/fail/skip buttons then lead to reading the
 * calibration file in /efs and reporting. The checkTest flag stays false until a launch succeeds,
 * and a calibration value can only pass after that.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.TimerTask;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagType = DiagType.MANUAL, DiagCode = "DA9", OTPRequired = true, Repair = true)
public class MobileDoctor_Manual_Camera_ToF_Cal_Rear extends MobileDoctorBaseActivity {
    private static final String TAG = MobileDoctor_Manual_Camera_ToF_Cal_Rear.class.getSimpleName();
    public static Activity activity;
    /**
     * Static so that the static onIsNotTestDisable and the instance lifecycle methods share it;
     * once set true it is never reset here, so it stays true for the life of the process.
     */
    public static boolean mCameraRearTof = false;
    /**
     * Message codes posted to mMenuHandler from onActivityResult; they are unrelated to ResultType
     * values.
     */
    private static final int result_FAIL = 1;
    private static final int result_PASS = 0;
    public ProgressDialog loadingDialog;
    IntentFilter mUSBIntentFilter;
    private boolean mIsRegistered = false;
    View popupView;
    private TextView result_txt;
    private String m_path;
    private String m_strCameraPackage = "null";
    private PopupWindow mPopupWindow;
    private String centData = "NG";
    private boolean previewStatus = false;
    /**
     * Captured once when the activity is created, so every result reported by this instance
     * carries the same timestamp.
     */
    String currentDateandTime = Common.getCurrentDateTime();
    private String mTotalResult;
    /**
     * Holds the raw file text, then the extracted third comma field, before it is parsed as a
     * float.
     */
    private String cal_data = "empty";
    private Handler connectionCheckHandler = new Handler();
    private Handler mMenuHandler = new Handler();
    /**
     * Becomes true only after a calibration activity was launched without an exception;
     * getTofCalValue refuses to pass while it is false.
     */
    private boolean checkTest = false;

    /**
     * Selectors for callIntent and callIntentTos; each picks a target activity and a page query
     * string.
     */
    private final static int ForBeyond = 0;
    private final static int ForR1 = 1;
    private final static int ForDavinch = 2;
    private final static int ForQos = 3;
    private final static int ForTos = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default Setting
        if (handleOnCreate()) {
            return;
        }

        try {
            // Throwing here reuses the catch block below, so excepted tests are reported exactly
            // like unsupported hardware.
            if (isExceptedTest(getDiagCode())) {
                throw new FileNotFoundException();
            }
            init();
            Log.i(TAG, "currentDateandTime : " + currentDateandTime);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "Not Support rear_tof feature - N/A");
            Log.i(TAG, "CameraRearTofCal Test Finish");
            finish();
            // The activity finishes first, and the NA result and the result string are sent
            // afterwards from the same call.
            mTotalResult = "na";
            setGdResult(ResultType.NA, currentDateandTime, "HIST");
            String resultdata = "CameraRearTofCal||" + mTotalResult + "&&" + currentDateandTime+ "&&HIST";
            sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                    .putString("SUCC_TIME",currentDateandTime));
            sendDiagResult(resultdata);
            Log.i(TAG, "[total count] na");
            Log.i(TAG, "FileNotFoundException");
        }
    }

    /**
     * Returns true when the test should be disabled, i.e. when no rear ToF camera is detected; it
     * sets the shared static flag as a side effect.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfo, GDBundle deviceInfoBundle) {

        String tofCameraInfo = Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds");

        Log.i(TAG, "tofCameraInfo : " + tofCameraInfo);

        // Support is detected if the camera-id text contains "80" or the model string matches one
        // specific model; either condition sets the flag.
        if (tofCameraInfo.contains("80") || Build.MODEL.contains("G977")) {
            mCameraRearTof = true;
        }

        return !mCameraRearTof;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Default Setting
        if (handleOnResume()) {
            return;
        }

        // Not supported: reports NS here, whereas the catch in onCreate reports NA, and both send
        // the "na" result string.
        if (!mCameraRearTof) {
            Log.i(TAG, "Not Support rear tof camera feature - N/A");
            Log.i(TAG, "Camera tof Test Finish");
            finish();
            mTotalResult = "na";
            setGdResult(ResultType.NS, currentDateandTime, "HIST");
            String resultdata = "CameraRearTofCal||" + mTotalResult + "&&" + currentDateandTime+ "&&HIST";
            sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                    .putString("SUCC_TIME",currentDateandTime));
            sendDiagResult(resultdata);
            Log.i(TAG, "[total count] na");
        } else {
            setContentView(R.layout.camera_start);

            // The flag prevents double registration when onResume runs again after returning from
            // the launched camera activity; onDestroy clears it.
            if (!mIsRegistered) {
                mIsRegistered = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    registerReceiver(UsbConnectionReceiver, mUSBIntentFilter, Context.RECEIVER_EXPORTED);
                }else{
                    registerReceiver(UsbConnectionReceiver, mUSBIntentFilter);
                }
            }            /* Default setting Start*/
            // Stored in a public static field so that code outside this instance can reach the
            // running activity.
            activity = this;

            result_txt = findViewById(R.id.tv_tof_result);
            setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_REAR_TOF_CAM),
                    getResources().getString(R.string.start_diagnosis));

            // FAIL style until getTofCalValue finds an in-spec value and switches to PASS_FAIL.
            setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


            // TOF Test Button
            findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // Picks the launch path by OS level first and by model only on older OS
                        // levels; the newest path uses callIntentTos, the others callIntent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                && SemCompat.SEM_FIRST_SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            Log.i(TAG, "ToF_Cal_Rear_Tos");
                            callIntentTos(ForTos);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            callIntent(ForQos);
                        } else if (Build.MODEL.contains("A80")) {
                            // R1 model earlier than Q OS device
                            callIntent(ForR1);
                        } else if (Build.MODEL.contains("G977")) {
                            callIntent(ForBeyond);
                        } else {
                            callIntent(ForDavinch);
                        }
                        // Reached only if no ActivityNotFoundException was thrown, so a failed
                        // launch leaves checkTest false and later file checks fail.
                        checkTest = true;
                    } catch (ActivityNotFoundException ex) {
                        Log.i(TAG, "ActivityNotFoundException exception");
                    }
                }
            });

            // Recreated on every onResume in supported mode; it receives the delayed messages
            // posted by onActivityResult.
            mMenuHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    // A RESULT_OK from the camera activity is not trusted alone: the calibration
                    // file is re-read and may still show fail.
                    if (msg.what == result_PASS) {
                        Log.i(TAG, "[onResume] msg.what = 0 [pass] ");
                        if (getTofCalValue()) {
                            result_txt.setText("Result : " + getString(R.string.eng_pass));

                        } else {
                            result_txt.setText("Result : " + getString(R.string.eng_fail));
                        }
                    } else if (msg.what == result_FAIL) {
                        Log.i(TAG, "[onResume] msg.what = 1 [fail]");

                        result_txt.setText("Result : " + getString(R.string.eng_fail));

                    }

                }
            };
        }
    }

    private void init() throws FileNotFoundException {
        /*Default Setting*/

        String tofCameraInfo = Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds");
        Log.i(TAG, "tofCameraInfo : " + tofCameraInfo);

        if (tofCameraInfo.contains("80") || Build.MODEL.contains("G977")) {
            mCameraRearTof = true;
            Log.i(TAG, "mCameraRearTof = true");
            mUSBIntentFilter = new IntentFilter();
            mUSBIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            mUSBIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        }

    }

    /**
     * Listens for power connect and disconnect; only a connection triggers evaluation, and a
     * disconnection is only logged.
     */
    private BroadcastReceiver UsbConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive start, action : " + action);

            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_CONNECTED");
                // The 200 ms delay gives time before the calibration file is read in
                // connectionCheckRunnable.
                connectionCheckHandler.postDelayed(connectionCheckRunnable, 200);
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_DISCONNECTED");
            }
        }
    };


    /**
     * Triggered by a power connection: on an in-spec calibration value it reports pass and
     * finishes, otherwise it shows a retry toast and the test stays open.
     */
    final Runnable connectionCheckRunnable = new Runnable() {
        public void run() {

            endLoading();
            if (getTofCalValue()) {
                mTotalResult = "pass";
                setGdResult(ResultType.PASS, currentDateandTime, "HIST");
                Log.i(TAG, "[total count] pass");
                String resultdata = "CameraRearTofCal||" + mTotalResult + "&&" + currentDateandTime+ "&&HIST";
                Log.i(TAG, "CameraRearTofCal Test Finish");

                // Drops any further queued runs of this runnable, so repeated connect broadcasts
                // cannot report twice after finishing.
                connectionCheckHandler.removeCallbacks(connectionCheckRunnable);
                finish();
                Log.i(TAG, "data " + resultdata);
                sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                        .putString("SUCC_TIME",currentDateandTime));
                sendDiagResult(resultdata);

            } else {
                Toast.makeText(MobileDoctor_Manual_Camera_ToF_Cal_Rear.this, R.string.IDS_SOUND_SUB_STEREO_SPK_RETRY, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Unregisters the receiver only if onResume registered it, since unregistering a receiver that
     * was never registered throws.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mIsRegistered) {
            unregisterReceiver(UsbConnectionReceiver);
            mIsRegistered = false;
        }
    }

    /**
     * Only the ForTos selector launches anything; any other value returns without starting an
     * activity.
     */
    public void callIntentTos(int type) {
        Intent mIntent = new Intent("com.sec.factory.camera.ACTION_CAMERASCRIPT");
        if(type == ForTos) {
            mIntent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");
            mIntent.putExtra("page", "/ascenter/tof_cal.html?camid=RD1&dist=308");
            startActivityForResult(mIntent, 0);
        }
    }

    /**
     * Every branch starts the activity with request code 0, and its result is handled in
     * onActivityResult.
     */
    public void callIntent(int type) {
        Intent mIntent = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");
        switch (type) {
            case ForBeyond:
                // When the new-QR check is true, the activity is addressed by page path only;
                // otherwise the html assets are first copied to the app's external files directory
                // and passed as "home".
                if (Common.isNewQRtestmodel(MobileDoctor_Manual_Camera_ToF_Cal_Rear.this)) {
                    mIntent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
                    mIntent.putExtra("page", "/ascenter/tof_cal.html?camid=RD1&dist=308&preview=240180");
                    startActivityForResult(mIntent, 0);
                } else {
                    Common.copyAssets("html", getExternalFilesDir(null).getAbsolutePath(), MobileDoctor_Manual_Camera_ToF_Cal_Rear.this);
                    mIntent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
                    mIntent.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
                    mIntent.putExtra("page", "tof_cal.html?camid=RD1&dist=308&preview=240180");
                    startActivityForResult(mIntent, 0);
                }

                break;
            case ForR1:
                if (Common.isNewQRtestmodel(MobileDoctor_Manual_Camera_ToF_Cal_Rear.this)) {
                    mIntent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
                    mIntent.putExtra("page", "/ascenter/tof_cal.html?camid=RD1&dist=308&preview=240180");
                    startActivityForResult(mIntent, 0);

                } else {
                    Common.copyAssets("html", getExternalFilesDir(null).getAbsolutePath(), MobileDoctor_Manual_Camera_ToF_Cal_Rear.this);
                    mIntent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
                    mIntent.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
                    mIntent.putExtra("page", "tof_cal.html?camid=RD1&dist=312&preview=240180");
                    startActivityForResult(mIntent, 0);
                }

                break;
            case ForDavinch:
                if (Common.isNewQRtestmodel(MobileDoctor_Manual_Camera_ToF_Cal_Rear.this)) {
                    mIntent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
                    mIntent.putExtra("page", "/ascenter/tof_cal.html?camid=RD1&dist=308&preview=320240");
                    startActivityForResult(mIntent, 0);

                } else {
                    Common.copyAssets("html", getExternalFilesDir(null).getAbsolutePath(), MobileDoctor_Manual_Camera_ToF_Cal_Rear.this);
                    mIntent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
                    mIntent.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
                    mIntent.putExtra("page", "tof_cal.html?camid=RD1&dist=308&preview=320240");
                    mIntent.putExtra("code", "");
                    startActivityForResult(mIntent, 0);
                }
                break;
            // Tries the CzrV2Activity class first; any exception falls back to copying the assets
            // and targeting the v2 package class with a home directory.
            case ForQos:
                try {
                    mIntent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
                    mIntent.putExtra("page", "/ascenter/tof_cal.html?camid=RD1&dist=308");
                    startActivityForResult(mIntent, 0);

                } catch (Exception e) {
                    Log.i(TAG, "onCreate: not exist activity" + e.getMessage());
                    Common.copyAssets("html", getExternalFilesDir(null).getAbsolutePath(), MobileDoctor_Manual_Camera_ToF_Cal_Rear.this);
                    mIntent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
                    mIntent.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
                    mIntent.putExtra("page", "tof_cal.html?camid=RD1&dist=308&preview=320240");
                    mIntent.putExtra("code", "");
                    startActivityForResult(mIntent, 0);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Only resultCode matters; after 500 ms the handler shows the on-screen pass or fail text,
     * while the diag result itself is sent elsewhere.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "Camera RearTof Test [requestCode] - " + requestCode + " [resultCode] - " + resultCode);

        if (resultCode == RESULT_OK) {
            mMenuHandler.sendEmptyMessageDelayed(result_PASS, 500);
        } else {
            mMenuHandler.sendEmptyMessageDelayed(result_FAIL, 500);
        }
    }

    /**
     * Menu and app-switch keys re-run the calibration check for its side effects (file cleanup,
     * popup style); the returned value is discarded.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
            Log.i(TAG, "onKeyDown : KEYCODE_MENU");
            getTofCalValue();
        }
        return super.onKeyDown(keyCode, event);
    }


    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Pass, fail and skip map to PASS, FAIL and USKIP; any other view id is passed to the base
     * class, and the code below still runs for it.
     */
    @Override
    public void mOnClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_pass) {
            mTotalResult = "pass";
            setGdResult(ResultType.PASS, currentDateandTime, "HIST");
            Log.i(TAG, "[total count] pass");
        } else if (id == R.id.btn_fail) {
            mTotalResult = "fail";
            setGdResult(ResultType.FAIL, currentDateandTime, "HIST");
            Log.i(TAG, "[total count] fail");
        } else if (id == R.id.btn_skip) {
            mTotalResult = "skip";
            setGdResult(ResultType.USKIP, currentDateandTime, "HIST");
            Log.i(TAG, "[total count] Skip");
        } else {
            super.mOnClick(v);
        }

        // Result string format: name||result&&timestamp&&HIST, e.g. "CameraRearTofCal||pass&&"
        // followed by the time and "&&HIST".
        String resultdata = "CameraRearTofCal||" + mTotalResult + "&&" + currentDateandTime+ "&&HIST";

        Log.i(TAG, "CameraRearTofCal Test Finish");
        // The popup is dismissed before finish() and the reference is cleared.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        finish();
        sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                .putString("SUCC_TIME", currentDateandTime));
        sendDiagResult(resultdata);
    }

    /**
     * Asks the window manager service, through SemCompat, to route the given key code to the
     * component; a RemoteException is only printed.
     */
    public static void setSystemKeyBlock(ComponentName componentName, int KEY_CODE) {
        IWindowManager mWindowService = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
        try {
            SemCompat.requestSystemKeyEvent(mWindowService, KEY_CODE, componentName, true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Timer task that dismisses and clears the loading dialog in the same way as endLoading.
     */
    class endLoader extends TimerTask {
        public void run() {

            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

        }
    }

    /**
     * Only one dialog exists at a time; show() is called with a determinate style and cancelable
     * set to true.
     */
    public void startLoading(Context context) {
        if (loadingDialog == null) {
            Log.i(TAG, "startLoading");
            loadingDialog = ProgressDialog.show(context, "Connecting...", "Please Wait...",
                    false, true);
        }
    }

    public void endLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }


    /**
     * Reads the rear calibration file and returns true only if its value has a magnitude strictly
     * between 0 and 100 and a calibration launch happened; a pass also switches the popup to
     * PASS_FAIL.
     */
    private boolean getTofCalValue() {
        File f_TOF_file_path = new File("/efs/FactoryApp/rear_tof_cal_data");
        File del_rear_tof_file2 = new File("/efs/FactoryApp/rear_tof_cal_data_2");
        // If the secondary file exists, both files are deleted, so the existence check below is
        // then false and the method returns false.
        if (del_rear_tof_file2.exists()) {
            del_rear_tof_file2.delete();
            boolean f_tof_del = f_TOF_file_path.delete();
            Log.i(TAG, "del_rear_tof_file2 : " + f_tof_del);
        }
        if (f_TOF_file_path.exists()) {

            cal_data = Common.GetTextFromFile("/efs/FactoryApp/rear_tof_cal_data");
            Log.i(TAG, "TofCal_history exists :" + cal_data);
            // Comma-separated content keeps only the third field, trimmed: "a,b, 12.5" gives
            // "12.5"; text without commas is parsed whole.
            if (cal_data.contains(",")) {
                cal_data = cal_data.split(",")[2].trim();
                Log.i(TAG, "cal_data - " + cal_data);
            }

            // The value must parse as a float; its absolute value is only logged here, and the
            // check below parses the text again.
            float f_cal_data = Math.abs(Float.parseFloat(cal_data));
            Log.i(TAG, "f_cal_data : " + f_cal_data);

            // Examples: 12.5 or -12.5 pass (when checkTest is true); 0, 100 and -150 fail because
            // both bounds are strict.
            if (Math.abs(Float.parseFloat(cal_data)) < 100 && Math.abs(Float.parseFloat(cal_data)) > 0 && checkTest) {
                Log.i(TAG, "cal_data - tof_cal_specIn :" + cal_data);
                setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
                return true;
            } else {
                Log.i(TAG, "cal_data - tof_cal_specOut :" + cal_data);
                return false;
            }
        } else {
            Log.i(TAG, "TofCal_history not exists");
            return false;
        }
    }

    /**
     * Builds the diag record under category "DA" and name "RearTofCal" with one value, nowtime +
     * "/" + mdTime, e.g. the timestamp followed by "/HIST".
     */
    private void setGdResult(ResultType result, String nowtime, String mdTime) {
        GdResultTxt gdResultTxt = new GdResultTxt("DA", "RearTofCal", Utils.getResultString(result));

        // With the empty strings passed by handleGdException, this value is just "/".
        gdResultTxt.addValue("TofCal_Value_Rear", nowtime + "/" + mdTime);

        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", gdResultTxt));
    }

    /**
     * On a framework exception the test is recorded as NA with an empty time and an empty mode.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA, "", "");
    }

    /**
     * The bundle and startX arguments are ignored; the result is always recorded with this
     * activity's creation timestamp and "HIST".
     */
    @Override
    protected void setGdResult(ResultType result, GDBundle bundle, int startX) {
        setGdResult(result, currentDateandTime, "HIST");
    }
}
