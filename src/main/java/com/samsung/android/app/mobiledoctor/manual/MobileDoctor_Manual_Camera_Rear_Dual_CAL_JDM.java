/*
 * Runs a manual rear multi-camera calibration check by deciding whether the device supports it,
 * starting an external calibration activity, and turning the returned result code into a pass,
 * fail, skip or N/A report. onCreate calls init, which sets the static support flag and builds the
 * power intent filter. onResume then either reports N/A and finishes, or shows a start screen
 * whose button picks one of three launchers. Launchers use request code 0 or 1, and
 * onActivityResult branches on that code; a pass on request 1 also needs calHistoryCheck4multiCal
 * to find enough stored module IDs matching the current rear modules. The reporting paths build
 * "CameraRearDualCalJdm||<result>&&<errCode>" and record it through setGdResult.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import com.samsung.gdproxy.GdSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode = "DAE", DiagType = DiagType.MANUAL, OTPRequired = true, Repair = true)
public class MobileDoctor_Manual_Camera_Rear_Dual_CAL_JDM extends MobileDoctorBaseActivity {
    /**
     * Created lazily by startLoading and cleared by endLoading, so null means no progress dialog
     * is showing.
     */
    public ProgressDialog loadingDialog;
    private static final String TAG = MobileDoctor_Manual_Camera_Rear_Dual_CAL_JDM.class.getSimpleName();
    private String m_strCameraPackage = "null";
    private PopupWindow mPopupWindow;
    View popupView;
    /**
     * Reused by callCmdFacJDM only; its target component and extras are set there only when one of
     * two packages is installed.
     */
    Intent intent = new Intent();

    /**
     * Static so the static onIsNotTestDisable can read it without an instance; setSupportCamCAL
     * only ever sets it to true, and only init's reassembly rule sets it back to false.
     */
    public static boolean mCameraRearCal = false;
    private Context mContext;

    private TextView failText, result_txt;
    private String mTotalResult;
    private boolean sCzr = false;

    /**
     * Points at the most recently resumed instance that passed the support check.
     */
    public static Activity activity = null;

    //CameraMultiCAL
    private boolean mPerfomedTest = false;
    private boolean mTestNotComplete = false;
    /**
     * Starts as "None" and is overwritten only by request-1 results in onActivityResult; every
     * report sends it as ERR_CODE and CameraCalData, so a later pass, fail or skip button carries
     * the last calibration error code.
     */
    String errCode = "None";
    /**
     * Shown in result_txt on each resume; onActivityResult updates it before the activity resumes
     * again, so returning from the calibration app shows the latest outcome.
     */
    String error_solution = "Check your charts";
    /**
     * Set only when callCmdFacJDM's launch throws ActivityNotFoundException on a model containing
     * "A207"; a non-OK request-0 result then shows Dialog instead of reporting fail.
     */
    private boolean isFail207byNoPackage = false;

    private Handler connectionCheckHandler = new Handler();
    /**
     * Captured at construction and refreshed on each onResume; sent as SUCC_TIME with every
     * TEST_RESULT message.
     */
    private String currentDateandTime = Common.getCurrentDateTime();

    /**
     * Image folder under external storage that onDestroy removes, together with a second folder
     * under /log/fImage/.
     */
    public static final String cal_Img_folder = Environment.getExternalStorageDirectory() + "/fImage/";
    /**
     * Built in init, which onCreate runs before any onResume, so onResume always has a filter to
     * register with.
     */
    IntentFilter mUSBIntentFilter;
    /**
     * Keeps register and unregister paired: onResume can run many times but registers once, and
     * onDestroy unregisters only when this is true, since unregistering an unregistered receiver
     * throws IllegalArgumentException.
     */
    private boolean mIsRegistered = false;

    final Runnable connectionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            connectionCheckHandler.removeCallbacks(connectionCheckRunnable);
        }
    };

    /**
     * Only logs power connect and disconnect broadcasts; it changes no state of the test.
     */
    private BroadcastReceiver UsbConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i(TAG, "onReceive start, action : " + action);
            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_CONNECTED");
                Log.i(TAG, "connected with GD");

            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_DISCONNECTED");
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (handleOnCreate()) return;

        m_strCameraPackage = "com.sec.factory.camera";
        mContext = this;
        try {

            // Throwing here on an excepted diag code reuses the catch block below, so excepted
            // tests and init failures share one N/A report path.
            if (isExceptedTest(getDiagCode())) throw new FileNotFoundException();

            init();
            // Starting style is FAIL; a request-1 pass switches it to PASS_FAIL before finishing.
            setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "Not Support rear dual camera feature - N/A");
            // Reports N/A before the start screen is ever built; errCode is still "None" here, so
            // the sent result is "CameraRearDualCalJdm||na&&None".
            setGdResult(Defines.ResultType.NA, errCode);
            mTotalResult = "na" + "&&" + errCode;
            String totalResult = "CameraRearDualCalJdm||" + mTotalResult;
            sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                    .putString("ERR_CODE", errCode)
                    .putString("SUCC_TIME",currentDateandTime));
            sendDiagResult(totalResult);
            Log.i(TAG, "[total count] " + "na");
            finish();
            Log.i(TAG, "FileNotFoundException");
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        if (handleOnResume()) return;

        // Refreshed so SUCC_TIME reflects this resume rather than construction time.
        currentDateandTime = Common.getCurrentDateTime();

        // Reached when the model and property check failed or init's reassembly rule cleared the
        // flag; the result type is NS, while the result string still says "na".
        if (!mCameraRearCal) {
            Log.i(TAG, "Not Support rear_dual_camera_cal feature - N/A");
            setGdResult(Defines.ResultType.NS, errCode);
            mTotalResult = "na" + "&&" + errCode;
            String totalResult = "CameraRearDualCalJdm||" + mTotalResult;
            sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                    .putString("ERR_CODE", errCode)
                    .putString("SUCC_TIME",currentDateandTime));
            sendDiagResult(totalResult);
            Log.i(TAG, "[total count] " + "na");
            finish();
        } else {
            // The layout is rebuilt on every resume while the test is supported; the power
            // receiver is registered once and released at destroy.
            setContentView(R.layout.camera_start);
            result_txt = findViewById(R.id.tv_tof_result);
            if (!mIsRegistered) {
                mIsRegistered = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    registerReceiver(UsbConnectionReceiver, mUSBIntentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(UsbConnectionReceiver, mUSBIntentFilter);
                }
            }
            activity = this;
            // Shows the initial hint or whatever text onActivityResult left after the last
            // calibration attempt.
            result_txt.setText(error_solution);

            setTitleDescriptionText(getResources().getString(R.string.IDS_CAM_CALIBRATION), getResources().getString(R.string.start_diagnosis));

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Button btnStart = findViewById(R.id.btn_start);
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Order matters: any JDM model uses callCmdFacJDM first; otherwise running on
                    // API 33 or later and having SEM_FIRST_SDK_INT of at least 33 both select
                    // callCmdTos. For example, a non-JDM device running API 33 with
                    // SEM_FIRST_SDK_INT 31 falls through to callCmdCzr.
                    if (Common.isJDMmodel()) {
                        callCmdFacJDM();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && SemCompat.SEM_FIRST_SDK_INT >= 33) {
                        Log.i(TAG, "support_Multical_FACAM");
                        callCmdTos();
                    } else {
                        callCmdCzr();
                    }
                }
            });
        }

    }

    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {

        // Matching is by substring, so a MODEL such as "SM-F916B" matches "F91" and the test is
        // limited to the sub screen; other models use the base class choice.
        final String curModel = android.os.Build.MODEL;
        if (curModel.contains("F91") || curModel.contains("SCG05") || curModel.contains("W2021") ||
                curModel.contains("F92") || curModel.contains("W2022") || curModel.contains("SC-55B") || curModel.contains("SCG11")) {
            return Defines.DiagUnitAllowedScreenType.SUB_ONLY;
        }

        return super.onSetAllowedScreenType();
    }

    /**
     * Sets the static support flag when a JDM model reports the property "sys.cameracal.support"
     * as "1", or when MODEL contains any listed substring; it never clears the flag, and the
     * rear2_caminfo read is used only for logging.
     */
    private static void setSupportCamCAL(Context context) {

        int iCameraCalNew = 0;

        if (Common.isJDMmodel()) {
            Log.i(TAG, "[JDM] sys.cameracal.support : " + GdSystemProperties.get("sys.cameracal.support"));
            // Comparing from the literal side keeps a null property value from throwing; it simply
            // leaves iCameraCalNew at 0.
            if ("1".equals(GdSystemProperties.get("sys.cameracal.support"))) {
                iCameraCalNew = 1;
            }
        }

        String camInfoRage2 = Utils.readOneLine("/sys/class/camera/rear/rear2_caminfo");
        Log.i(TAG, "rearDualCameraInfo : " + camInfoRage2);

        // Each entry is a substring test, so one entry covers every MODEL containing it, for
        // example "SM-A135F" contains "A13".
        if (android.os.Build.MODEL.contains("A207") ||
                android.os.Build.MODEL.contains("A015") ||
                android.os.Build.MODEL.contains("S111DL") ||
                android.os.Build.MODEL.contains("A115") ||
                android.os.Build.MODEL.contains("S115DL") ||
                android.os.Build.MODEL.contains("M115") ||
                android.os.Build.MODEL.contains("G98") ||
                android.os.Build.MODEL.contains("SC-51A") ||
                android.os.Build.MODEL.contains("SCG01") ||
                android.os.Build.MODEL.contains("SC-52A") ||
                android.os.Build.MODEL.contains("SCG02") ||
                android.os.Build.MODEL.contains("N98") ||
                android.os.Build.MODEL.contains("M317") ||
                android.os.Build.MODEL.contains("M51") ||
                android.os.Build.MODEL.contains("F91") ||
                android.os.Build.MODEL.contains("SCG05") ||
                android.os.Build.MODEL.contains("SC-53A") ||
                android.os.Build.MODEL.contains("SCG06") ||
                android.os.Build.MODEL.contains("A42") ||
                android.os.Build.MODEL.contains("G99") ||
                android.os.Build.MODEL.contains("W2021") ||
                android.os.Build.MODEL.contains("A526") ||
                android.os.Build.MODEL.contains("A125") ||
                android.os.Build.MODEL.contains("G78") ||
                android.os.Build.MODEL.contains("M127") ||
                android.os.Build.MODEL.contains("A326") ||
                android.os.Build.MODEL.contains("A725") ||
                android.os.Build.MODEL.contains("A525") ||
                android.os.Build.MODEL.contains("SCG08") ||
                android.os.Build.MODEL.contains("E625") ||
                android.os.Build.MODEL.contains("A325") ||
                android.os.Build.MODEL.contains("A826") ||
                android.os.Build.MODEL.contains("M32") ||
                android.os.Build.MODEL.contains("A22") ||
                android.os.Build.MODEL.contains("E22") ||
                android.os.Build.MODEL.contains("M22") ||
                android.os.Build.MODEL.contains("F92") ||
                android.os.Build.MODEL.contains("F71") ||
                android.os.Build.MODEL.contains("A127") ||
                android.os.Build.MODEL.contains("A528") ||
                android.os.Build.MODEL.contains("W2022") ||
                android.os.Build.MODEL.contains("M52") ||
                android.os.Build.MODEL.contains("SC-55B") ||
                android.os.Build.MODEL.contains("SCG11") ||
                android.os.Build.MODEL.contains("SC-54B") ||
                android.os.Build.MODEL.contains("SCG12") ||
                android.os.Build.MODEL.contains("A13") ||
                android.os.Build.MODEL.contains("A33") ||
                android.os.Build.MODEL.contains("A536") ||
                android.os.Build.MODEL.contains("M23") ||
                android.os.Build.MODEL.contains("M33") ||
                android.os.Build.MODEL.contains("SC-52C") ||
                android.os.Build.MODEL.contains("SCG14") ||
                android.os.Build.MODEL.contains("SC-51C") ||
                android.os.Build.MODEL.contains("SCG13") ||
                android.os.Build.MODEL.contains("A736") ||
                android.os.Build.MODEL.contains("A235") ||
                android.os.Build.MODEL.contains("M53") ||
                android.os.Build.MODEL.contains("M13") ||
                android.os.Build.MODEL.contains("E13") ||
                android.os.Build.MODEL.contains("S53") ||
                android.os.Build.MODEL.contains("G73") ||
                android.os.Build.MODEL.contains("A04") ||
                android.os.Build.MODEL.contains("A236") ||
                android.os.Build.MODEL.contains("A146") ||
                android.os.Build.MODEL.contains("M146") ||
                android.os.Build.MODEL.contains("A546") ||
                android.os.Build.MODEL.contains("M546") ||
                android.os.Build.MODEL.contains("A346") ||
                android.os.Build.MODEL.contains("A245") ||
                android.os.Build.MODEL.contains("A145") ||
                android.os.Build.MODEL.contains("M346") ||
                android.os.Build.MODEL.contains("S711") ||
                android.os.Build.MODEL.contains("M446") ||
                android.os.Build.MODEL.contains("A256") ||
                android.os.Build.MODEL.contains("A15") ||
                android.os.Build.MODEL.contains("M156") ||
                iCameraCalNew != 0) {
            mCameraRearCal = true;
            Log.i(TAG, "mCameraRearCal = true");
        }

    }

    /**
     * Must run after setSupportCamCAL because the reassembly rule below can only turn an
     * already-set flag off.
     */
    private void init() throws FileNotFoundException {

        setSupportCamCAL(mContext);

        if (mCameraRearCal) {
            {
                // Reassembly rule: when the launch extras carry a SELECTED_PARTS_LIST that names
                // none of "PBA", "CAM" or "DSP", and either the after-sale camera package is
                // installed or MODEL matches the list, the test becomes unsupported. For example,
                // a list of "BATT" on a MODEL containing "G98" clears the flag, and onResume then
                // reports NS.
                if (getIntent().getExtras() != null) {
                    String selctedParts = getIntent().getExtras().getString("SELECTED_PARTS_LIST");
                    Log.i(TAG, "selctedParts : " + selctedParts);
                    if (!selctedParts.contains("PBA") && !selctedParts.contains("CAM") && !selctedParts.contains("DSP")) {
                        if (Common.isInstallApp(mContext, "com.sec.android.app.aftersalecamera") ||
                                android.os.Build.MODEL.contains("G98") || android.os.Build.MODEL.contains("N98") || android.os.Build.MODEL.contains("G99") ||
                                android.os.Build.MODEL.contains("F91") || android.os.Build.MODEL.contains("W2021") || android.os.Build.MODEL.contains("SC-51A") ||
                                android.os.Build.MODEL.contains("SCG01") || android.os.Build.MODEL.contains("SC-52A") || android.os.Build.MODEL.contains("SCG02") ||
                                android.os.Build.MODEL.contains("SCG05") || android.os.Build.MODEL.contains("SC-53A") || android.os.Build.MODEL.contains("SCG06") ||
                                android.os.Build.MODEL.contains("F92") || android.os.Build.MODEL.contains("F71") || android.os.Build.MODEL.contains("SC-55B") ||
                                android.os.Build.MODEL.contains("SCG11") || android.os.Build.MODEL.contains("W2022") || android.os.Build.MODEL.contains("SC-54B") ||
                                android.os.Build.MODEL.contains("SCG12") || android.os.Build.MODEL.contains("SC-52C") || android.os.Build.MODEL.contains("SCG14") ||
                                android.os.Build.MODEL.contains("SC-51C") || android.os.Build.MODEL.contains("SCG13") || android.os.Build.MODEL.contains("S711")) {
                            Log.i(TAG, "Camera Multi CAL NA by REASEMBLE & Model : " + android.os.Build.MODEL);
                            mCameraRearCal = false;
                        }
                    }
                }
            }

        }

        // Built whether or not the test is supported, though onResume registers the receiver only
        // on the supported branch.
        mUSBIntentFilter = new IntentFilter();
        mUSBIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        mUSBIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

    }

    /**
     * Returns true when the test is to be disabled, that is when setSupportCamCAL has not marked
     * the device supported; it does not apply init's reassembly rule, and because the flag is
     * static it can also see a value left by an earlier activity instance.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfomanager, GDBundle extra) {
        setSupportCamCAL(context);

        boolean fFlagTestDisable = true;

        if (mCameraRearCal)
            fFlagTestDisable = false;

        return fFlagTestDisable;
    }

    @Override
    protected void onDestroy() {
        // File.delete cannot remove a non-empty directory, so after the media scan broadcast for
        // the folder path, Common.DeleteDir is called to remove it.
        try {

            File deleteFileName = new File(cal_Img_folder);
            Log.i(TAG, "cal_Img_folder: " + cal_Img_folder + " deleteFileName : " + deleteFileName.getName());
            if (deleteFileName.exists()) {
                deleteFileName.delete();
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(deleteFileName));
                sendBroadcast(intent);
                Common.DeleteDir(cal_Img_folder);
            }

            final String cal_Img_folder_1 = Environment.getExternalStorageDirectory() + "/log/fImage/";
            deleteFileName = new File(cal_Img_folder_1);
            Log.i(TAG, "cal_Img_folder_1: " + cal_Img_folder_1 + " deleteFileName : " + deleteFileName.getName());
            if (deleteFileName.exists()) {
                deleteFileName.delete();
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(deleteFileName));
                sendBroadcast(intent);
                Common.DeleteDir(cal_Img_folder_1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        if (mIsRegistered) {
            unregisterReceiver(UsbConnectionReceiver);
            mIsRegistered = false;
        }

        super.onDestroy();
    }

    /**
     * One-shot per instance: mPerfomedTest is only ever set to true, so further taps on the start
     * button do nothing after the first launch.
     */
    public void callCmdFacJDM() {
        if (mPerfomedTest) {
            return;
        }

        mPerfomedTest = true;

        // Preference order is the after-sale camera package first and the second calibration
        // package next; with neither installed the field intent is started without a target set
        // here.
        boolean jdm_WT = Common.isInstallApp(mContext, "com.sec.android.app.aftersalecamera");
        Log.i(TAG, "jdm_WT : " + jdm_WT);

        if (jdm_WT) {
            // Models containing "A207" use the older activity class name inside the same package.
            if (usingOldActivity()) {
                intent.setClassName("com.sec.android.app.aftersalecamera", "com.westalgo.aftersalecamera.CameraActivity");
            } else {
                intent.setClassName("com.sec.android.app.aftersalecamera", "com.sec.android.app.aftersalecamera.CameraActivity");
            }
            intent.putExtra("testtype", "PRE");
            intent.putExtra("arg1", "rear_sub");

        } else if (Common.isInstallApp(mContext, "com.val.hardware")) {
            Log.i(TAG, "jdm_HC");
            intent.setClassName("com.val.hardware", "com.val.diagnostics.camcaliflag.CameraFlagActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("testtype", "PRE");
            intent.putExtra("arg1", "WRITE");
        } else {
            Log.i(TAG, "No category!!");
        }

        try {
            // Request code 0 routes the result to the second branch of onActivityResult.
            startActivityForResult(intent, 0);

        } catch (SecurityException e) {
            // A SecurityException is only logged; no result is reported and the start screen stays
            // up.
            Log.i(TAG, "MobileDoctor_Manual_Camera_Dual SecurityException exception");
        } catch (ActivityNotFoundException ex) {
            Log.i(TAG, "ActivityNotFoundException exception");
            if (android.os.Build.MODEL.contains("A207")) {
                isFail207byNoPackage = true;
                Log.i(TAG, "A207 No package..");
            }
        }

    }

    /**
     * Non-cancelable confirmation that reports N/A and finishes once the user presses Confirm; it
     * is shown only from the request-0 failure branch.
     */
    private void Dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please refer to service guide for A20s calibration")
                .setCancelable(false)
                .setPositiveButton("Confirm",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Log.i(TAG, "Not Support rear dual camera feature - N/A");
                                setGdResult(Defines.ResultType.NA, errCode);
                                mTotalResult = "na" + "&&" + errCode;
                                String totalResult = "CameraRearDualCalJdm||" + mTotalResult;
                                sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                                        .putString("ERR_CODE", errCode)
                                        .putString("SUCC_TIME",currentDateandTime));
                                sendDiagResult(totalResult);
                                Log.i(TAG, "[total count] " + "na");
                                finish();
                            }
                        });
        AlertDialog dialogTitle = builder.create();
        dialogTitle.setTitle("Please use Calibration APK !!");
        dialogTitle.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG, "Camera Multi Cal [requestCode] : " + requestCode + " [resultCode] : " + resultCode);

        // Request 1 comes from callCmdCzr and callCmdTos, and request 0 from callCmdFacJDM.
        if (requestCode == 1) {
            switch (resultCode) {
                case RESULT_OK:
                    // RESULT_OK alone is not enough: the stored calibration module IDs must also
                    // match the current rear modules, otherwise only the retry hint is set and
                    // nothing is reported.
                    if (calHistoryCheck4multiCal()) {
                        errCode = Integer.toString(resultCode);
                        error_solution = "" + mContext.getResources().getString(R.string.pass);
                        setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
                        sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                                .putString("ERR_CODE", errCode)
                                .putString("SUCC_TIME",currentDateandTime));
                        mTotalResult = "pass" + "&&" + errCode;
                        setGdResult(Defines.ResultType.PASS, errCode);
                        Log.i(TAG, "[total count] " + "pass");
                        String totalResult = "CameraRearDualCalJdm||" + mTotalResult;
                        if (mPopupWindow != null) {
                            if (mPopupWindow.isShowing()) {
                                mPopupWindow.dismiss();
                                mPopupWindow = null;
                            }
                        }

                        // The activity finishes before the final result is sent, matching the
                        // order used in mOnClick.
                        finish();
                        sendDiagResult(totalResult);
                    } else {
                        error_solution = "Not matched moduld ID" + "\n" + getString(R.string.IDS_SOUND_SUB_STEREO_SPK_RETRY);
                    }
                    break;

                case RESULT_CANCELED:
                    // RESULT_CANCELED is 0, so errCode becomes "0" and the screen shows "Error[0]"
                    // with the skipped text on resume; nothing is reported yet.
                    errCode = Integer.toString(resultCode);
                    error_solution  = "Error["+errCode+"] " +mContext.getResources().getString(R.string.skipped);
                    break;
                case -10:
                case -11:
                case -12:
                case -13:
                case -14:
                case -15:
                    // These codes are kept in decimal, so -12 becomes errCode "-12".
                    errCode = Integer.toString(resultCode);
                    Log.i(TAG, "Camera_multiCal_errCode"+errCode);
                    error_solution = "Error["+errCode+"]" + "\n"+ mContext.getResources().getString(R.string.multi_cal_camera_error);
                    break;
                default:
                    // Other codes are written in hex, and negative values come out as two's
                    // complement, for example -20 becomes "ffffffec"; a hex code containing "a10f"
                    // is then cut down to exactly "a10f".
                    errCode = Integer.toHexString(resultCode);
                    Log.i(TAG, "Camera_multiCal_errCode_default"+errCode);
                    error_solution = "Error[" + errCode +"]"+ ":\n" + mContext.getResources().getString(R.string.multi_cal_camera_error);

                    if (errCode.contains("a10f")) {
                        errCode = "a10f";
                    }
                    break;
            }
        } else if (requestCode == 0) {
            // Request 0 passes on RESULT_OK with no module ID check, and errCode is still "None"
            // unless an earlier request-1 result changed it.
            if (resultCode == RESULT_OK) {
                mTotalResult = "pass" + "&&" + errCode;
                setGdResult(Defines.ResultType.PASS, errCode);
                Log.i(TAG, "[total count] " + "pass");
                String totalResult = "CameraRearDualCalJdm||" + mTotalResult;
                Log.i(TAG, "Camera Dual Test Finish");
                sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                        .putString("ERR_CODE", errCode)
                        .putString("SUCC_TIME",currentDateandTime));
                sendDiagResult(totalResult);
                finish();
            } else {
                if (isFail207byNoPackage) Dialog();
                else {
                    mTotalResult = "fail" + "&&" + errCode;
                    setGdResult(Defines.ResultType.FAIL, errCode);
                    Log.i(TAG, "[total count] " + "fail");
                    String totalResult = "CameraRearDualCalJdm||" + mTotalResult;
                    Log.i(TAG, "Camera Dual Test Finish");
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                            .putString("ERR_CODE", errCode)
                            .putString("SUCC_TIME",currentDateandTime));
                    sendDiagResult(totalResult);
                    finish();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and app-switch keys are only logged and then passed to the base class like every
        // other key.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
            Log.i(TAG, "onKeyDown : KEYCODE_MENU");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True only for models whose MODEL contains "A207"; callCmdFacJDM uses it to pick the activity
     * class name.
     */
    private boolean usingOldActivity() {
        boolean oldActivity = false;
        if (android.os.Build.MODEL.contains("A207")) {
            oldActivity = true;
            Log.i(TAG, "usingOldActivity true");
        }

        return oldActivity;
    }

    /**
     * Unlike callCmdFacJDM there is no one-shot guard, so each tap relaunches the activity;
     * request code 1 sends the result to the module ID check path.
     */
    public void callCmdCzr() {
        Log.i(TAG, "start - Camera_multiCal");

        Intent intent = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");
        intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
        intent.putExtra("page", "/ascenter/multical.html");
        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException ex) {
            Log.i(TAG, "ActivityNotFoundException exception");
        }
    }

    /**
     * Same page extra and request code as callCmdCzr, but aimed at a different package and
     * activity; a missing activity is only logged.
     */
    public void callCmdTos() {
        Log.i(TAG, "start - Camera_multiCal T OS");
        Intent intent = new Intent("com.sec.factory.camera.ACTION_CAMERASCRIPT");
        intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");
        intent.putExtra("page", "/ascenter/multical.html");
        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException ex) {
            Log.i(TAG, "ActivityNotFoundException exception");
        }
    }

    /**
     * Returns false only when the calib_result file exists and its contents contain "1"; for
     * example "0" returns true, while "1" or "10" return false, and a missing file also returns
     * true.
     */
    public boolean calHistoryCheck() {

        Log.i(TAG, "Check Current_Cal");
        String calInfo0 = "";
        String calInfo = "/mnt/vendor/persist/camera/calib_result";
        File file0 = new File(calInfo);

        Log.i(TAG, "Check Current_Cal path: " + calInfo);
        if (file0.exists()) {
            String cmd_getSVCResult[] = {"sh", "-c", "cat /mnt/vendor/persist/camera/calib_result"};
            calInfo0 = Utils.shellCommand(cmd_getSVCResult);
            Log.i(TAG, "calHistory - " + calInfo0);
            if (calInfo0.contains("1")) {
                Log.i(TAG, "Camera_Calibration_done");
                return false;
            } else {
                Log.i(TAG, "Need to Camera_Calibration");
            }
        }
        return true;
    }

    /**
     * Pass rule: joins the four rear module IDs into one string, takes one ID from each of five
     * calibration files, and counts IDs found in that string plus files that could not be read. A
     * total of at least 4 out of 5 passes; for example 3 matches, 1 unreadable file and 1 mismatch
     * gives 4 and returns true.
     */
    public boolean calHistoryCheck4multiCal() {
        boolean iCurrentCamera_Cal = false;
        Log.i(TAG, "Check Current_Cal");
        String[] tModuleId = new String[4];
        int match_cnt = 0;
        int null_cnt = 0;

        String calInfo0_3 = "";
        String calInfo0_1 = "";
        String calInfo1_2 = "";
        String calInfo3_1 = "";
        String calInfo1_4 = "";

        String[] module_id0 = {"sh", "-c", "cat /sys/devices/svc/Camera/SVC_rear_module"};
        String[] module_id1 = {"sh", "-c", "cat /sys/devices/svc/Camera/SVC_rear_module2"};
        String[] module_id2 = {"sh", "-c", "cat /sys/devices/svc/Camera/SVC_rear_module3"};
        String[] module_id3 = {"sh", "-c", "cat /sys/devices/svc/Camera/SVC_rear_module4"};
        tModuleId[0] = Utils.shellCommand(module_id0);
        tModuleId[1] = Utils.shellCommand(module_id1);
        tModuleId[2] = Utils.shellCommand(module_id2);
        tModuleId[3] = Utils.shellCommand(module_id3);

        byte[] eact0 = getByteArr("/efs/FactoryApp/camera_tilt_calibration_info_0_1");
        byte[] eact1 = getByteArr("/efs/FactoryApp/camera_tilt_calibration_info_0_3");
        byte[] eact2 = getByteArr("/efs/FactoryApp/camera_tilt_calibration_info_1_2");
        byte[] eact3 = getByteArr("/efs/FactoryApp/camera_tilt_calibration_info_3_1");
        byte[] eact4 = getByteArr("/efs/FactoryApp/camera_tilt_calibration_info_1_4");

        calInfo0_1 = byteToString(eact0);
        calInfo0_3 = byteToString(eact1);
        calInfo1_2 = byteToString(eact2);
        calInfo3_1 = byteToString(eact3);
        calInfo1_4 = byteToString(eact4);

        String[] tModuleIdInfo = {calInfo0_1, calInfo0_3, calInfo1_2, calInfo3_1, calInfo1_4};

        // Builds a string such as "[A/B/C/D]" with newlines from the shell output removed;
        // matching is by substring, so a calibration ID matches if it appears anywhere in it, and
        // an ID that trims to empty always matches because contains("") is true.
        String tModuleIDPrev = "[" + tModuleId[0] + "/" + tModuleId[1] + "/" + tModuleId[2] + "/" + tModuleId[3] + "]";

        if (tModuleIDPrev.contains("\n")) tModuleIDPrev = tModuleIDPrev.replace("\n", "");

        tModuleIDPrev.trim();
        Log.i(TAG, "tModuleId=" + tModuleIDPrev);

        for (int i = 0; i < 5; i++) {

            // byteToString returns its "null" literal for a file that could not be read, and that
            // counts toward null_cnt rather than as a mismatch.
            if (tModuleIdInfo[i] == "null") {
                null_cnt = null_cnt + 1;
            }

            if (tModuleIDPrev.contains(tModuleIdInfo[i])) {
                match_cnt = match_cnt + 1;
            } else {
                Log.i(TAG, "not_matched_tModuleId[" + i + "]=" + tModuleIdInfo[i]);
            }
        }

        Log.i(TAG, "match_cnt=" + match_cnt + " null_cnt=" + null_cnt);

        // Allows one of the five calibration entries to disagree with the current modules.
        if (match_cnt + null_cnt >= 4) {
            iCurrentCamera_Cal = true;
        }

        return iCurrentCamera_Cal;

    }

    /**
     * Reads the whole file one byte at a time into memory; any IOException, including a missing
     * file, is logged and returns null, which byteToString turns into "null".
     */
    private byte[] getByteArr(String dir) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(dir);
            int content;
            //Read byte to byte
            while ((content = fis.read()) != -1) {
                bos.write(content);
            }
            byte[] byData = bos.toByteArray();
            fis.close();
            return byData;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the 16 bytes that start at offset 606, decodes them with the platform default charset
     * and trims them, so the file must hold at least 622 bytes; null input gives the text "null".
     */
    String byteToString(byte[] data) {
        String str2 = "null";
        String str3 = "null";
        if (data != null) {
            str2 = new String(data, 606, 16).trim();
            Log.i(TAG, "byteToString str2[" + str2 + "]");
            return str2;
        } else {
            return str3;
        }
    }

    public void startLoading(Context context) {
        if (loadingDialog == null) {
            Log.i(TAG, "startLoading");
            // Only one dialog is created at a time; it is not indeterminate and can be cancelled
            // by the user.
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
     * Handles the pass, fail and skip buttons of the result popup and reports with the errCode
     * left by the last calibration attempt; any other view goes to the base class and reports
     * nothing.
     */
    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass" + "&&" + errCode;
                setGdResult(Defines.ResultType.PASS, errCode);
                Log.i(TAG, "[total count] " + "pass");
                break;

            case R.id.btn_fail:
                mTotalResult = "fail" + "&&" + errCode;
                setGdResult(Defines.ResultType.FAIL, errCode);
                Log.i(TAG, "[total count] " + "fail");
                break;

            case R.id.btn_skip:
                mTotalResult = "skip" + "&&" + errCode;
                setGdResult(Defines.ResultType.USKIP, errCode);
                Log.i(TAG, "[total count] " + "Skip");
                break;

            default:
                super.mOnClick(v);
                return;
        }

        String totalResult = "CameraRearDualCalJdm||" + mTotalResult;
        Log.i(TAG, "Camera Dual Test Finish");

        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }
        }
        sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                .putString("ERR_CODE", errCode)
                .putString("SUCC_TIME",currentDateandTime));
        // The activity finishes before the final result is sent, matching the order in the
        // request-1 pass branch.
        finish();
        sendDiagResult(totalResult);
    }

    /**
     * Wraps the result type and value into a result record with the tags "DA" and "CameraDualCal"
     * and the value under "CameraCalData", then hands it with the diag code to setResult.
     */
    private void setGdResult(Defines.ResultType resultType, String value) {

        GdResultTxt gdResultTxt = new GdResultTxt("DA", "CameraDualCal", Utils.getResultString(resultType));
        gdResultTxt.addValue("CameraCalData", value);
        GdResultTxtBuilder gdResultBuilder = new GdResultTxtBuilder(this,
                Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt);

        setResult(resultType, gdResultBuilder);
    }

    /**
     * Records N/A with an empty value rather than the current errCode.
     */
    @Override
    public void handleGdException(GDBundle extra) {
        setGdResult(Defines.ResultType.NA, "");
    }

    /**
     * Ignores the bundle and the integer code and records the current errCode string instead.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle extra, int errorCode) {
        setGdResult(resultType, errCode);
    }

}
