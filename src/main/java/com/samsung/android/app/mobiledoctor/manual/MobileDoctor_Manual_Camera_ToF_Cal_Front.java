/*
 * Runs a manual front time-of-flight camera calibration check. It detects support from the rear
 * camera id list in sysfs or the device model, launches an external factory camera activity with a
 * tof_cal page, and then judges the calibration value stored in a file under /efs. The flow is
 * onCreate and init, then onResume, which either reports "na" or shows the start screen, registers
 * a power receiver and builds the result handler. The start button launches the intent and sets
 * checkTest. onActivityResult, a power-connected broadcast or the pass/fail/skip buttons lead to
 * the result. Each finishing path builds "CameraFrontTofCal||result&&time&&HIST", calls finish()
 * and sends it through sendDiagMessage and sendDiagResult.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.TimerTask;
import com.samsung.android.compat.SemCompat;

/**
 * Marks the activity as the manual diagnostic unit with code DA8, with the OTPRequired and Repair
 * flags set.
 */
@DiagnosticsUnitAnno(DiagCode = "DA8", DiagType = DiagType.MANUAL, OTPRequired = true, Repair = true)
public class MobileDoctor_Manual_Camera_ToF_Cal_Front extends MobileDoctorBaseActivity {

    private static final String TAG = MobileDoctor_Manual_Camera_ToF_Cal_Front.class.getSimpleName();
    private PopupWindow mPopupWindow;
    /**
     * Launch configurations: callIntentTos acts only on ForTos, and callIntent handles the other
     * four values.
     */
    private static final int ForBeyond = 0;
    private static final int ForR1 = 1;
    private static final int ForDavinch = 2;
    private static final int ForQos = 3;
    private static final int ForTos = 4;

    public static Activity activity;
    /**
     * Message codes posted by onActivityResult and read by mMenuHandler.
     */
    private static final int result_PASS=0;
    private static final int result_FAIL=1;

    /**
     * Static support flag, set to true by onIsNotTestDisable or init and never set back to false
     * in this class, so once true it stays true for later instances.
     */
    public static boolean mCameraFrontTof = false;
    private String mTotalResult;
    private TextView result_txt;
    public ProgressDialog loadingDialog;
    private boolean previewStatus = false;

    /**
     * Captured once when the activity is constructed; every result string and history entry from
     * this instance carries this same timestamp.
     */
    String currentDateandTime = Common.getCurrentDateTime();
    /**
     * Holds the raw file text or its third comma-separated field after getTofCalValue runs.
     */
    private String cal_data = "empty";
    private Handler connectionCheckHandler = new Handler();
    /**
     * Starts as a plain Handler so it is never null; onResume replaces it with one that handles
     * result_PASS and result_FAIL.
     */
    private Handler mMenuHandler = new Handler();
    /**
     * Becomes true only after the start button launches the camera activity without an
     * ActivityNotFoundException; getTofCalValue requires it, so an existing calibration file alone
     * cannot pass before a launch in this instance.
     */
    private boolean checkTest = false;

    IntentFilter mUSBIntentFilter;
    /**
     * Prevents a second registration when onResume runs again, and is cleared in onDestroy after
     * unregistering.
     */
    private boolean mIsRegistered = false;
    View popupView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(handleOnCreate()) return;
        try {
            // Excluded tests throw FileNotFoundException on purpose to reuse the N/A reporting in
            // the catch block, which also covers init's declared exception.
            if(isExceptedTest(getDiagCode())) {
                throw new FileNotFoundException();
            }
            init();
            Log.i(TAG, "currentDateandTime : "+currentDateandTime);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "Not Support front_tof feature - N/A");
            Log.i(TAG, "CameraFrontTofCal Test Finish");
            finish();
            mTotalResult = "na";
            // Records result type NA here, while the unsupported branch of onResume records NS,
            // although both send the text "na".
            setGdResult(Defines.ResultType.NA, currentDateandTime, "HIST");
            String data = "CameraFrontTofCal||" + mTotalResult + "&&" + currentDateandTime + "&&HIST";
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("SUCC_TIME", currentDateandTime));
            sendDiagResult(data);
            Log.i(TAG, "[total count] na");
            Log.i(TAG, "FileNotFoundException");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(handleOnResume()) return;

        // False when neither the camera id list nor the model matched during init, so the test
        // ends at once without showing its screen.
        if (!mCameraFrontTof) {
            Log.i(TAG, "Not Support Front_tof camera feature - N/A");
            Log.i(TAG, "CameraFrontTofCal Test Finish");
            finish();
            mTotalResult = "na";
            setGdResult(Defines.ResultType.NS, currentDateandTime, "HIST");
            String data = "CameraFrontTofCal||" + mTotalResult + "&&" + currentDateandTime + "&&HIST";
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("SUCC_TIME", currentDateandTime));
            sendDiagResult(data);
            Log.i(TAG, "[total count] na");
        }
        else {
            setContentView(R.layout.camera_start);
            if (!mIsRegistered) {
                mIsRegistered = true;
                // On API 26 and later the flags overload is used with RECEIVER_EXPORTED. The
                // filter was built in init only for supported devices, which is the only case that
                // reaches this branch.
                if (Build.VERSION.SDK_INT >= 26) {
                    registerReceiver(UsbConnectionReceiver, mUSBIntentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(UsbConnectionReceiver, mUSBIntentFilter);
                }
            }

            activity = MobileDoctor_Manual_Camera_ToF_Cal_Front.this;
            result_txt = (TextView) findViewById(R.id.tv_tof_result);

            setTitleDescriptionText("" + getResources().getString(R.string.IDS_CAMERA_SUB_FRONT_TOF_CAM), getResources().getString(R.string.start_diagnosis));
            setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
            // Keeps the display on while the operator waits for the external calibration to
            // finish.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            String html_name = "tof_cal";
            Common.getHtmlPath(this, html_name);

            final Button startbutton = (Button) findViewById(R.id.btn_start);

            startbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Takes the Tos path only when both the running SDK and the device's first
                        // SDK are at least 33; for example, a device first shipped below 33 and
                        // later upgraded still takes the Qos path. Below Q the model picks the
                        // page: G977 uses Beyond, A80 uses R1, and anything else uses Davinch.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && SemCompat.SEM_FIRST_SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                            Log.i(TAG, "ToF_Cal_Front_Tos");
                            callIntentTos(ForTos);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            callIntent(ForQos);
                        } else {
                            if (Build.MODEL.contains("G977"))
                                callIntent(ForBeyond);
                            else if (Build.MODEL.contains("A80"))
                                callIntent(ForR1);
                            else
                                callIntent(ForDavinch);
                        }
                        checkTest = true;
                    } catch (ActivityNotFoundException ex) {
                        Log.i(TAG, "ActivityNotFoundException exception");
                    }
                }
            });

            // Recreated on every supported resume; the no-argument constructor binds it to the
            // main thread's looper, so result text updates run on the UI thread.
            mMenuHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == result_PASS) {
                        Log.i(TAG, "[onResume] msg.what = 0 [pass] ");

                        // A successful activity result still shows fail unless the stored
                        // calibration value passes getTofCalValue.
                        if (getTofCalValue()) {
                            result_txt.setText("Result : " + MobileDoctor_Manual_Camera_ToF_Cal_Front.this.getString(R.string.eng_pass));
                        } else {
                            result_txt.setText("Result : " + MobileDoctor_Manual_Camera_ToF_Cal_Front.this.getString(R.string.eng_fail));
                        }
                    } else if (msg.what == result_FAIL) {
                        Log.i(TAG, "[onResume] msg.what = 1 [fail]");
                        result_txt.setText("Result : " + MobileDoctor_Manual_Camera_ToF_Cal_Front.this.getString(R.string.eng_fail));
                    }
                }
            };
        }
    }

    /**
     * Static support check that returns true when no front ToF camera is detected. The "81" test
     * is a substring match, so any id line containing those two characters counts as supported. As
     * a side effect it sets the shared static flag.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfo, GDBundle info) {
        String tofCameraInfo = Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds");
        Log.i(TAG, "tofCameraInfo : " + tofCameraInfo);
        if (tofCameraInfo.contains("81") || Build.MODEL.contains("G977") || Build.MODEL.contains("A805"))
            mCameraFrontTof = true;
        return !mCameraFrontTof;
    }

    /**
     * Repeats the support detection from onIsNotTestDisable and, only when supported, builds the
     * power connected/disconnected filter that onResume registers.
     */
    private void init() throws FileNotFoundException {
        String tofCameraInfo = Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds");
        Log.i(TAG, "tofCameraInfo : " + tofCameraInfo);
        if (tofCameraInfo.contains("81") || Build.MODEL.contains("G977") || Build.MODEL.contains("A805")) {
            mCameraFrontTof = true;
            Log.i(TAG, "mCameraFrontTof = true");
            mUSBIntentFilter = new IntentFilter();
            mUSBIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            mUSBIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only if onResume registered, avoiding an exception for a receiver that was
        // never registered.
        if (mIsRegistered) {
            unregisterReceiver(UsbConnectionReceiver);
            mIsRegistered = false;
        }
    }

    /**
     * Starts the factory camera ServiceCenterSupportActivity with request code 0; any stage other
     * than ForTos launches nothing.
     */
    public void callIntentTos(int stage) {
        Intent intent = new Intent("com.sec.factory.camera.ACTION_CAMERASCRIPT");

        if (stage == ForTos) {
            intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");
            intent.putExtra("page", "/ascenter/tof_cal.html?camid=FD1&dist=313&preview=240180");
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Launches the cameralyzer activity with request code 0. Beyond uses dist 313, R1 and Davinch
     * use 312, and Davinch alone uses a 320240 preview. Qos passes no "home" extra and an
     * /ascenter page path. An unmatched stage launches nothing.
     */
    public void callIntent(int stage) {
        Intent intent = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");
        switch (stage) {
            case ForBeyond:
                // Common.isNewQRtestmodel chooses between the two cameralyzer activity class
                // names.
                if (Common.isNewQRtestmodel(this))
                    intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
                else
                    intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
                // Points the external page loader at the html folder under this app's external
                // files directory.
                intent.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
                intent.putExtra("page", "tof_cal.html?camid=FD1&dist=313&preview=240180");
                startActivityForResult(intent, 0);
                break;
            case ForR1:
                if (Common.isNewQRtestmodel(this))
                    intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
                else
                    intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
                intent.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
                intent.putExtra("page", "tof_cal.html?camid=FD1&dist=312&preview=240180");
                startActivityForResult(intent, 0);
                break;
            case ForDavinch:
                if (Common.isNewQRtestmodel(this))
                    intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
                else
                    intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
                intent.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
                intent.putExtra("page", "tof_cal.html?camid=FD1&dist=312&preview=320240");
                startActivityForResult(intent, 0);
                break;
            case ForQos:
                intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
                intent.putExtra("page", "/ascenter/tof_cal.html?camid=FD1&dist=313&preview=240180");
                startActivityForResult(intent, 0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "Camera FrontTof Test [requestCode] - " + requestCode + " [resultCode] - " + resultCode);
        // Request code 0 queues result_PASS on RESULT_OK and result_FAIL on any other code after a
        // 500 ms delay; other request codes are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    mMenuHandler.sendEmptyMessageDelayed(result_PASS, 500);
                    break;
            }
        } else {
            switch (requestCode) {
                case 0:
                    mMenuHandler.sendEmptyMessageDelayed(result_FAIL, 500);
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu or app-switch keys enable the pass/fail popup style only when the calibration value
        // is valid; the key event is still passed to the base class.
        switch(keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH:
                Log.i(TAG, "onKeyDown : KEYCODE_MENU");
                if (getTofCalValue()) {
                    setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The pass, fail and skip buttons set both mTotalResult and the GD result type. Every click
     * that reaches this method, including ones the base class handles in the default case, then
     * finishes the activity and sends the result string.
     */
    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass";
                setGdResult(Defines.ResultType.PASS, currentDateandTime, "HIST");
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                mTotalResult = "fail";
                setGdResult(Defines.ResultType.FAIL, currentDateandTime, "HIST");
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                mTotalResult = "skip";
                setGdResult(Defines.ResultType.USKIP, currentDateandTime, "HIST");
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }

        String data = "CameraFrontTofCal||" + mTotalResult + "&&" + currentDateandTime + "&&HIST";

        Log.i(TAG, "Camera FrontTof Test Finish");
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }
        }
        finish();
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("SUCC_TIME", currentDateandTime));
        sendDiagResult(data);
    }

    /**
     * Shows at most one cancelable "Connecting..." dialog and keeps a reference so endLoading can
     * dismiss it.
     */
    public void startLoading(Context context) {
        if (loadingDialog == null) {
            Log.i(TAG, "startLoading");
            loadingDialog = ProgressDialog.show(context, "Connecting...", "Please Wait...", false, true);
        }
    }

    /**
     * Dismisses and clears the dialog so a later startLoading can show a new one.
     */
    public void endLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Performs the same dismissal as endLoading in a form that can be scheduled on a
     * java.util.Timer.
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
     * Power connection triggers an immediate calibration check through connectionCheckHandler;
     * disconnection is only logged.
     */
    private BroadcastReceiver UsbConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive start, action : " + action);
            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_CONNECTED");
                connectionCheckHandler.postDelayed(connectionCheckRunnable, 0);
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_DISCONNECTED");
            }
        }
    };

    /**
     * Runs on each power connection. It first closes any loading dialog, then either finishes with
     * pass or shows a retry toast and leaves the activity open for another attempt.
     */
    final Runnable connectionCheckRunnable = new Runnable() {

        @Override
        public void run() {
            endLoading();

            if (getTofCalValue()) {
                setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
                mTotalResult = "pass";
                setGdResult(Defines.ResultType.PASS, currentDateandTime, "HIST");
                Log.i(TAG, "[total count] pass");
                String data = "CameraFrontTofCal||" + mTotalResult + "&&" + currentDateandTime + "&&HIST";
                Log.i(TAG, "CameraRearTofCal Test Finish");
                // Drops any queued repeat of this runnable before the activity finishes.
                connectionCheckHandler.removeCallbacks(connectionCheckRunnable);
                finish();
                Log.i(TAG, "data " + data);
                sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("SUCC_TIME", currentDateandTime));
                sendDiagResult(data);
            } else {
                Toast.makeText(MobileDoctor_Manual_Camera_ToF_Cal_Front.this, R.string.IDS_SOUND_SUB_STEREO_SPK_RETRY, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Reads the front ToF calibration file. If it contains a comma, the third field, trimmed, is
     * taken; otherwise the whole text is parsed. The result is valid when 0 < |value| < 100 and
     * checkTest is set. For example, "x,y,-42.5" gives 42.5 and passes, while "0" or "150" fail.
     * Fewer than three fields throws ArrayIndexOutOfBoundsException, and non-numeric text throws
     * NumberFormatException.
     */
    private boolean getTofCalValue() {
        float f_cal_data;

        if (new File("/efs/FactoryApp/front_tof_cal_data").exists()) {
            cal_data = Common.GetTextFromFile("/efs/FactoryApp/front_tof_cal_data");
            Log.i(TAG,"TofCal_history exists :"+cal_data);
            if (cal_data.contains(",")) {
                String str[] = cal_data.split(",");
                cal_data = str[2].trim();
                Log.i(TAG,"cal_data : "+cal_data);
            }
            f_cal_data = Math.abs(Float.parseFloat(cal_data));
            Log.i(TAG,"f_cal_data : "+f_cal_data);
            if (f_cal_data < 100 && f_cal_data > 0 && checkTest)
                return true;
            else
                return false;
        } else {
            Log.i(TAG,"TofCal_history not exists");
            return false;
        }
    }

    /**
     * Builds a history entry named FrontTofCal under "DA" whose TofCal_Value_Front value is
     * "time/HIST", and passes it with the diag code to the base setResult.
     */
    private void setGdResult(Defines.ResultType resultType, String currentDateandTime, String HistData) {
        GdResultTxt histNResult = new GdResultTxt("DA", "FrontTofCal", Utils.getResultString(resultType));
        histNResult.addValue("TofCal_Value_Front", currentDateandTime + "/" + HistData);
        setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", histNResult));
    }

    /**
     * On a diagnostic exception records NA with an empty timestamp and history tag.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA, "", "");
    }
    /**
     * Maps the base class's bundle-based result call to the local version, ignoring the bundle and
     * data and using this instance's timestamp with "HIST".
     */
    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle bundle, int data) {
        setGdResult(type, currentDateandTime, "HIST");
    }
}
