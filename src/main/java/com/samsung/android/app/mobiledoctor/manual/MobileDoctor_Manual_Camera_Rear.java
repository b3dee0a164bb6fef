/*
 * Runs the rear camera check of a device diagnostics suite, either by hand or automatically.
 * onCreate reads firmware status, picks the camera and builds the preview, and onResume opens it
 * through chooseCamera. The capture listener optionally turns on the torch, autofocuses and takes
 * a JPEG, which the picture callback saves and passes to an image viewer. In auto mode a Handler
 * loop presses capture and reopens the camera until a picture exists or the tries run out. Every
 * exit path records a result through setGdResult and usually sends a "CameraRear||" string; on
 * listed models a hardware counter node is read before and after, and its difference is reported
 * through getDiff.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

/**
 * Annotated as manual diagnostic unit AJ1, while the result text built in setGdResult uses the
 * group code "AJ" with the item "Rear".
 */
@DiagnosticsUnitAnno(DiagCode = "AJ1", DiagType = DiagType.MANUAL, DiagOrder = 30250, Repair = false)
public class MobileDoctor_Manual_Camera_Rear extends MobileDoctorBaseActivity {
    /**
     * Holds one line of comma-separated quoted "KEY":"value" entries. parseParam reads it once in
     * onCreate and again after capture or when a result is set, and only on the models listed
     * there.
     */
    private static final String REAR_HWPARAM = "/sys/class/camera/rear/rear_hwparam";
    private static final String TAG = "MobileDoctor_Manual_Camera_Rear";
    /**
     * Static, so it holds the most recently created instance of this activity until that instance
     * is destroyed.
     */
    private static Context mContext;
    private Button capture;
    private LinearLayout cameraPreview;
    private TextView failText;
    /**
     * Snapshot taken after the test. It stays null if parseParam(false) never ran or the node line
     * was empty, and getDiff then reports -1 for every counter.
     */
    private CamParam mCamParamList_after;
    /**
     * Snapshot taken in onCreate on the listed models only, so on other models getDiff always
     * takes its all -1 branch.
     */
    private CamParam mCamParamList_before;
    /**
     * Legacy camera handle. chooseCamera opens it, releaseCamera drops it before each reopen, and
     * it is finally released in onPause for manual runs or in onDestroy for auto runs.
     */
    private Camera mCamera;
    /**
     * Read right after the camera opens. The capture listener edits and reapplies this same object
     * to switch the flash to torch mode.
     */
    Camera.Parameters mCameraParameter;
    /**
     * A fresh callback from getPictureCallback is stored on every successful open; takePicture
     * calls pass it in as the JPEG callback.
     */
    private Camera.PictureCallback mPicture;
    private CameraPreview mPreview;
    /**
     * Starts as "firmware&&factory status&&check result" from onCreate. companion_check replaces
     * it with "check result&&companion reading", so later result strings carry the shorter form.
     */
    private String mRearFwChk;
    /**
     * Stays "pass" unless the factory firmware status in onCreate is anything other than "OK",
     * compared without regard to case.
     */
    private String mRearFwChkResult = "pass";
    /**
     * Holds pass, fail, skip, na or ns, and becomes the first field after "CameraRear||" in every
     * result string.
     */
    private String mTotalResult;
    /**
     * Set only from the path returned by an external camera app in onActivityResult. onDestroy
     * deletes that file and rescans its folder.
     */
    private String m_path;
    View popupView;
    private String m_strCameraPackage = "null";
    /**
     * Focus mode read when the camera opens. Only "auto" and "macro" make the capture listener run
     * autofocus before the shutter; any other value, or null before the first open, takes the
     * picture directly.
     */
    private String AutoFocusMode = null;
    private PopupWindow mPopupWindow;
    private Button switchCamera;
    /**
     * Result of findCamera: 0 when camera 0 faces back, -1 when it does not, -99 when querying it
     * threw. chooseCamera only opens the camera for values of 0 or more.
     */
    private int cameraId = 0;
    /**
     * Set in onCreate from the flash system feature. Only the non-listed model branch of the
     * capture listener reads it.
     */
    private boolean supportFlash = false;
    /**
     * Created with the activity and released in onDestroy; nothing else here uses it.
     */
    MediaRecorder recorder = new MediaRecorder();
    private final MediaActionSound mShutterSound = new MediaActionSound();
    private String FW_rear_cam = null;
    private String FW_rear_cam_factory = null;
    /**
     * Last companion node reading, kept as "empty" until companion_check runs on one of its four
     * model prefixes.
     */
    private String vCompanion = "empty";
    /**
     * Reused by callCmdFac, which sets its target class and extras on each call.
     */
    Intent intent = new Intent();
    private boolean sCzr = false;
    /**
     * Service type taken from the /efs/sec_efs/SVC entry in initialize, or "empty" when no entry
     * contains "type". It is the last field of every result string.
     */
    private String Action_type = "empty";
    /**
     * "na" until ModuleCommon.getCameraModuleID fills it. The auto timeout, onCreate and picture
     * write failure paths report whatever value it holds at that moment.
     */
    private String moduleID1 = "na";
    /**
     * True only when the stored process type contains "OQC" and the manual camera preference is
     * not "ON". It keeps the camera open across onPause, hides the capture button and starts the
     * Handler loop.
     */
    private boolean isAuto = false;
    /**
     * Counts capture presses made by the Handler. The loop stops once it passes 5.
     */
    private int numOfTry = 0;
    /**
     * Each *_RESULT field holds after minus before for its counter once getDiff runs, -1 when a
     * snapshot was missing, and 0 before getDiff ever runs.
     */
    private int I2C_AF_RESULT = 0;
    private int I2C_OIS_RESULT = 0;
    private int I2C_SEN_RESULT = 0;
    private int MIPI_SEN_RESULT = 0;
    private int I2C_EEP_RESULT = 0;
    private int CRC_EEP_RESULT = 0;
    private int AF_FAIL_RESULT = 0;
    /**
     * The AF info text from the later snapshot, "code, hall", or "null".
     */
    private String AF_INFO_RESULT = "null";

    // Auto mode: message 0 presses capture (gives up after 5 tries), message 1 reopens the camera
    Handler mHandler = new Handler() {
        // Message 0 presses capture and posts message 1 after 5 seconds. Message 1 reopens the
        // camera and posts message 0 after 2 seconds, so one try takes about 7 seconds.
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage msg.what: " + msg.what);
            if (msg.what == 0) {
                // Trace: the first message 0 sees numOfTry 0, presses and makes it 1. The sixth
                // press makes it 6, and the next message 0 sees 6 > 5 and fails. That gives six
                // presses at most.
                if (MobileDoctor_Manual_Camera_Rear.this.numOfTry > 5) {
                    MobileDoctor_Manual_Camera_Rear.this.mTotalResult = "fail";
                    MobileDoctor_Manual_Camera_Rear.this.setGdResult(Defines.ResultType.FAIL, MobileDoctor_Manual_Camera_Rear.this.FW_rear_cam, MobileDoctor_Manual_Camera_Rear.this.FW_rear_cam_factory, MobileDoctor_Manual_Camera_Rear.this.mRearFwChkResult, MobileDoctor_Manual_Camera_Rear.this.moduleID1, MobileDoctor_Manual_Camera_Rear.this.Action_type);
                    Log.i(TAG, "[total count] fail");
                    String result = "CameraRear||" + MobileDoctor_Manual_Camera_Rear.this.mTotalResult + "&&" + MobileDoctor_Manual_Camera_Rear.this.mRearFwChk + "&&" + MobileDoctor_Manual_Camera_Rear.this.moduleID1 + "&&" + MobileDoctor_Manual_Camera_Rear.this.Action_type;
                    Log.i(TAG, "Camera Rear Test Finish bcos Open camera fail. need change camera module!!!");
                    if (MobileDoctor_Manual_Camera_Rear.this.mPopupWindow != null && MobileDoctor_Manual_Camera_Rear.this.mPopupWindow.isShowing()) {
                        MobileDoctor_Manual_Camera_Rear.this.mPopupWindow.dismiss();
                        MobileDoctor_Manual_Camera_Rear.this.mPopupWindow = null;
                    }
                    MobileDoctor_Manual_Camera_Rear.this.finish();
                    MobileDoctor_Manual_Camera_Rear.this.sendDiagResult(result);
                } else if (MobileDoctor_Manual_Camera_Rear.this.pictureFile == null && MobileDoctor_Manual_Camera_Rear.this.capture != null && !MobileDoctor_Manual_Camera_Rear.this.isFinishing()) {
                    Log.i(TAG, "callOnClick");
                    // callOnClick runs captrureListener synchronously, even though the button is
                    // hidden in auto mode.
                    MobileDoctor_Manual_Camera_Rear.this.capture.callOnClick();
                    MobileDoctor_Manual_Camera_Rear.this.numOfTry++;
                    MobileDoctor_Manual_Camera_Rear.this.mHandler.sendEmptyMessageDelayed(1, 5000);
                }
            } else if (msg.what == 1 && MobileDoctor_Manual_Camera_Rear.this.pictureFile == null && MobileDoctor_Manual_Camera_Rear.this.capture != null && !MobileDoctor_Manual_Camera_Rear.this.isFinishing()) {
                Log.i(TAG, "chooseCamera");
                MobileDoctor_Manual_Camera_Rear.this.chooseCamera();
                MobileDoctor_Manual_Camera_Rear.this.mHandler.sendEmptyMessageDelayed(0, 2000);
            }
        }
    };
    /**
     * Non-null only once onPictureTaken has obtained an output file. The Handler treats that as
     * success and stops retrying.
     */
    File pictureFile = null;
    /**
     * Takes one still picture, lighting the torch first where the device allows it. Its outcome
     * arrives later in mPicture, not in this method.
     */
    View.OnClickListener captrureListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // Hidden at once so a second tap cannot start another capture while this one is in
                // progress. It is made visible again only on an exception in manual mode.
                MobileDoctor_Manual_Camera_Rear.this.capture.setVisibility(View.INVISIBLE);
                // Models whose Build.MODEL contains none of these codes light the torch through
                // the legacy parameters. The listed models go to the camera2 branch instead.
                if (!Build.MODEL.contains("G97") && !Build.MODEL.contains("F90") && !Build.MODEL.contains("SCV41") && !Build.MODEL.contains("SCV42") && !Build.MODEL.contains("SC-03L") && !Build.MODEL.contains("SC-04L") && !Build.MODEL.contains("SC-05L") && !Build.MODEL.contains("A107") && !Build.MODEL.contains("N97") && !Build.MODEL.contains("SC-01M") && !Build.MODEL.contains("SCV45") && !Build.MODEL.contains("SCV44") && !Build.MODEL.contains("F700")) {
                    if (MobileDoctor_Manual_Camera_Rear.this.supportFlash) {
                        try {
                            // mCameraParameter is null until chooseCamera succeeds, so a tap
                            // before any open skips the torch without failing.
                            if (MobileDoctor_Manual_Camera_Rear.this.mCameraParameter != null) {
                                MobileDoctor_Manual_Camera_Rear.this.mCameraParameter.setFlashMode("torch");
                                MobileDoctor_Manual_Camera_Rear.this.mCamera.setParameters(MobileDoctor_Manual_Camera_Rear.this.mCameraParameter);
                            } else {
                                Log.i(TAG, "mCameraParameter is null !!! ");
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "jdoe!!! ");
                            e.printStackTrace();
                            Log.i(TAG, "ActivityNotFoundException exception");
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= 23) {
                    // These models turn the torch on through camera2
                    CameraManager cameraManager = (CameraManager) MobileDoctor_Manual_Camera_Rear.this.getSystemService("camera");
                    try {
                        // Camera id "0" is hard-coded to match findCamera, which also only checks
                        // camera 0. A CameraAccessException is logged and capture goes on without
                        // the torch.
                        cameraManager.setTorchMode("0", true);
                        Log.i(TAG, "setTorchMode on ");
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                        Log.i(TAG, "CameraAccessException on ");
                    }
                }
                Log.i(TAG, "AutofocusMode : " + MobileDoctor_Manual_Camera_Rear.this.AutoFocusMode);
                // Null-safe check. AutoFocusMode is null if chooseCamera never succeeded, and then
                // the direct-capture branch below runs.
                if (MobileDoctor_Manual_Camera_Rear.this.AutoFocusMode != null && (MobileDoctor_Manual_Camera_Rear.this.AutoFocusMode.equals("auto") || MobileDoctor_Manual_Camera_Rear.this.AutoFocusMode.equals("macro"))) {
                    MobileDoctor_Manual_Camera_Rear.this.mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        // The picture is taken whether or not focus succeeded. The shutter sound
                        // plays first, and the 200 ms sleep puts a gap between the sound and the
                        // shot.
                        public void onAutoFocus(boolean success, Camera camera) {
                            mShutterSound.play(0);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.i(TAG, "camera.takePicture!!! ");
                            camera.takePicture(null, null, MobileDoctor_Manual_Camera_Rear.this.mPicture);
                        }
                    });
                } else {
                    Log.i(TAG, "Not support AutofocusMode : " + MobileDoctor_Manual_Camera_Rear.this.AutoFocusMode);
                    // Without autofocus a null camera is only logged. In auto mode the Handler
                    // will reopen the camera and press again.
                    if (MobileDoctor_Manual_Camera_Rear.this.mCamera != null) {
                        mShutterSound.play(0);
                        MobileDoctor_Manual_Camera_Rear.this.mCamera.takePicture(null, null, MobileDoctor_Manual_Camera_Rear.this.mPicture);
                    } else {
                        Log.i(TAG, "mCamera is null !!! ");
                    }
                }
            } catch (Exception e) {
                // Any failure, including a null mCamera in the autofocus branch, lands here.
                // Manual runs get the button back to retry; auto runs rely on the Handler loop.
                Log.i(TAG, "Exception : " + e);
                e.printStackTrace();
                if (!MobileDoctor_Manual_Camera_Rear.this.isAuto) {
                    MobileDoctor_Manual_Camera_Rear.this.capture.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Static check that returns true when the package manager reports no camera feature at all.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfo, GDBundle bundle) {
        return !context.getPackageManager().hasSystemFeature("android.hardware.camera");
    }

    /**
     * Same feature check as onIsNotTestDisable with the opposite sense. onResume uses it to report
     * the test as not supported.
     */
    private boolean hasCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature("android.hardware.camera")) {
            return true;
        }
        return false;
    }

    /**
     * Records a plain FAIL with every detail value empty. It sends no "CameraRear||" string and
     * does not finish the activity.
     */
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.FAIL, "", "", "", "", "");
    }

    /**
     * Sets up state, or ends the test at once when the firmware pass belongs to a sequential run
     * or camera lookup threw. The camera itself is not opened here; that happens in onResume.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true the base class has handled creation, and none of the
        // setup below runs, including setting mContext.
        if (!handleOnCreate()) {
            mContext = this;
            setContentView(R.layout.activity_camera_rear);
            setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
            FW_rear_cam = Common.CheckRearCameraFw();
            FW_rear_cam_factory = Common.CheckRearCameraFw_Factory();
            // Any factory status other than "OK", including null, marks the firmware check as
            // failed. The test still goes on, and the flag is only carried into the result.
            if (!"OK".equalsIgnoreCase(FW_rear_cam_factory)) {
                Log.i(TAG, "Rear camera Firmware Fail for Factory ");
                this.mRearFwChkResult = "fail";
            }
            // Example: firmware "A" with factory status "OK" gives "A&&OK&&pass".
            this.mRearFwChk = FW_rear_cam + "&&" + FW_rear_cam_factory + "&&" + this.mRearFwChkResult;
            getWindow().addFlags(128);
            // When the sequential camera test owns the run, this unit records NS and closes before
            // touching the camera.
            if (MobileDoctor_Manual_Camera_Sequential_Test.mCameraAllTest) {
                Log.i(TAG, "mCameraAllTest : NS Rear camera");
                setGdResult(Defines.ResultType.NS, FW_rear_cam, FW_rear_cam_factory, this.mRearFwChkResult, moduleID1, Action_type);
                finish();
                return;
            }
            // Model list repeated in getPictureCallback and setGdResult. On these models the
            // counter node is snapshotted now so getDiff can compare it later.
            if (Build.MODEL.contains("S911") || Build.MODEL.contains("S916") || Build.MODEL.contains("S918") || Build.MODEL.contains("F731") || Build.MODEL.contains("F946") || Build.MODEL.contains("S921") || Build.MODEL.contains("S926") || Build.MODEL.contains("S928") || Build.MODEL.contains("F741") || Build.MODEL.contains("F956") || Build.MODEL.contains("S931") || Build.MODEL.contains("S936") || Build.MODEL.contains("S938")) {
                parseParam(true);
            }
            this.cameraId = findCamera();
            // Only -99, an exception while querying camera 0, ends the test here. -1 carries on
            // and is reported as a failure by chooseCamera during onResume.
            if (this.cameraId == -99) {
                // A model flagged by Common.isNoCamModel is reported as not supported instead of
                // failed.
                if (Common.isNoCamModel()) {
                    this.mTotalResult = "ns";
                    setGdResult(Defines.ResultType.NS, FW_rear_cam, FW_rear_cam_factory, this.mRearFwChkResult, moduleID1, Action_type);
                    Log.i(TAG, "[total count] NS");
                } else {
                    this.mTotalResult = "fail";
                    setGdResult(Defines.ResultType.FAIL, FW_rear_cam, FW_rear_cam_factory, this.mRearFwChkResult, moduleID1, Action_type);
                    Log.i(TAG, "[total count] fail");
                }
                // Example: fail, firmware check "A&&OK&&pass", module "na" and type "empty" give
                // "CameraRear||fail&&A&&OK&&pass&&na&&empty".
                String result = "CameraRear||" + this.mTotalResult + "&&" + this.mRearFwChk + "&&" + moduleID1 + "&&" + Action_type;
                Log.i(TAG, "Camera Rear Test Finish bcos Open camera fail. need change camera module!!!");
                if (this.mPopupWindow != null && this.mPopupWindow.isShowing()) {
                    this.mPopupWindow.dismiss();
                    this.mPopupWindow = null;
                }
                finish();
                sendDiagResult(result);
                return;
            }
            // Must run before onResume calls chooseCamera, which needs mPreview to exist.
            initialize();
            Common.getHtmlPath(this, "qrtest");
            supportFlash = mContext.getPackageManager().hasSystemFeature("android.hardware.camera.flash");
            Log.i(TAG, "supportFlash : " + supportFlash);
            // The process type defaults to "IQC" when unset, so auto mode needs a stored value
            // containing "OQC".
            if (GdPreferences.get(this, "PROC_TYPE", "IQC").contains("OQC")) {
                if (GdPreferences.get(this, "CAMERA_MANUAL", "OFF").contentEquals("ON")) {
                    Log.i(TAG, "Rear Camera Manual Test");
                    // Leaving here keeps isAuto false, so an OQC run with the manual preference on
                    // behaves as a manual test.
                    return;
                }
                getWindow().addFlags(6815872);
                this.isAuto = true;
            }
        }
    }

    /**
     * before=true fills mCamParamList_before and false fills mCamParamList_after. Each call
     * re-reads the node, so the latest call decides what getDiff sees.
     */
    private final void parseParam(boolean before) {
        String hwparam = Utils.readOneLine(REAR_HWPARAM);
        Log.i(TAG, "rear node info : /sys/class/camera/rear/rear_hwparam");
        if (before) {
            Log.i(TAG, "rear before hw_param : " + hwparam);
            this.mCamParamList_before = parseEachCam(hwparam);
            return;
        }
        Log.i(TAG, "rear after hw_param : " + hwparam);
        this.mCamParamList_after = parseEachCam(hwparam);
    }

    /**
     * Holds the counters of one snapshot. Fields keep their default of 0, or "null" for AF_INFO,
     * when the node lacks an entry or its value is "".
     */
    class CamParam {
        private int AF_FAIL;
        private String AF_INFO;
        private int CRC_EEP;
        private int I2C_AF;
        private int I2C_EEP;
        private int I2C_OIS;
        private int I2C_SEN;
        private int MIPI_SEN;

        /**
         * Arguments arrive in the order parseEachCam gathers them, which getDiff then reads field
         * by field.
         */
        public CamParam(int I2C_AF2, int I2C_OIS2, int I2C_SEN2, int MIPI_SEN2, int I2C_EEP2, int CRC_EEP2, int AF_FAIL2, String AF_INFO2) {
            this.I2C_AF = I2C_AF2;
            this.I2C_OIS = I2C_OIS2;
            this.I2C_SEN = I2C_SEN2;
            this.MIPI_SEN = MIPI_SEN2;
            this.I2C_EEP = I2C_EEP2;
            this.CRC_EEP = CRC_EEP2;
            this.AF_FAIL = AF_FAIL2;
            this.AF_INFO = AF_INFO2;
        }

        public String toString() {
            return "CamParam{I2C_AF=" + this.I2C_AF + ", I2C_OIS=" + this.I2C_OIS + ", I2C_SEN=" + this.I2C_SEN + ", MIPI_SEN=" + this.MIPI_SEN + ", I2C_EEP=" + this.I2C_EEP + ", CRC_EEP=" + this.CRC_EEP + ", AF_FAIL=" + this.AF_FAIL + ", AF_INFO=" + this.AF_INFO + '}';
        }
    }

    // Parses the comma separated "KEY":"value" entries of the hw_param node
    CamParam parseEachCam(String hwparam) {
        // Each counter stays 0 unless a matching entry with a non-empty value is found. A later
        // duplicate key overwrites an earlier one.
        int I2C_AF = 0;
        int I2C_OIS = 0;
        int I2C_SEN = 0;
        int MIPI_SEN = 0;
        int I2C_EEP = 0;
        int CRC_EEP = 0;
        int AF_FAIL = 0;
        String AF_INFO = "null";

        CamParam camParam = null;
        // An empty line gives null instead of a CamParam, which makes getDiff report -1 for all
        // counters.
        if (!"".equals(hwparam)) {
            String[] keyparams = hwparam.split(",");
            int i = 0;
            while (i < keyparams.length) {
                String key_Param = keyparams[i];
                Log.i(TAG, "key _Param : " + key_Param);
                // Checks run in this order and the first match wins. A key holding both "I2C" and
                // "AF" always goes to I2C_AF even if it also holds other words, and "AF_FAIL" is
                // tested only after the I2C, MIPI and CRC keys.
                if (!key_Param.contains("I2C") || !key_Param.contains("AF")) {
                    if (!key_Param.contains("I2C") || !key_Param.contains("OIS")) {
                        if (!key_Param.contains("I2C") || !key_Param.contains("SEN")) {
                            if (!key_Param.contains("MIPI") || !key_Param.contains("SEN")) {
                                if (!key_Param.contains("I2C") || !key_Param.contains("EEP")) {
                                    if (!key_Param.contains("CRC") || !key_Param.contains("EEP")) {
                                        if (!key_Param.contains("AF") || !key_Param.contains("FAIL")) {
                                            if (key_Param.contains("AF") && key_Param.contains("INFO")) {
                                                Log.i(TAG, "[afTest] key : " + key_Param);
                                                String[] af_info = key_Param.split(":");
                                                Log.i(TAG, "[afTest] af_info[] : " + Arrays.toString(af_info));
                                                // Trace: "\"AF_INFO\":\"120,340\"" is split by the
                                                // comma into two entries. The first gives "\"120",
                                                // and dropping its first char leaves "120"; the next
                                                // entry "340\"" loses its last char, leaving "340".
                                                // The result is "120, 340", and the leftover entry
                                                // matches no key on its own turn.
                                                if (!"\"\"".equals(af_info[1])) {
                                                    // AF_INFO spans two entries: code and hall value
                                                    String code = af_info[1].substring(1, af_info[1].length());
                                                    String hallValue = keyparams[i + 1];
                                                    String hall = hallValue.substring(0, hallValue.length() - 1);
                                                    Log.i(TAG, "[afTest] af_code : " + code + " af_hall : " + hall);
                                                    AF_INFO = code + ", " + hall;
                                                    Log.i(TAG, "[afTest] AF_INFO_Param : " + AF_INFO);
                                                }
                                            }
                                        } else {
                                            String[] af_fail = key_Param.split(":");
                                            if (!"\"\"".equals(af_fail[1])) {
                                                String affail1 = af_fail[1];
                                                // Values keep their quotes after the split on ':',
                                                // so substring(1, length-1) strips them. For example
                                                // "\"4\"" becomes 4.
                                                AF_FAIL = Integer.parseInt(affail1.substring(1, affail1.length() - 1));
                                            }
                                        }
                                    } else {
                                        String[] crceep1 = key_Param.split(":");
                                        if (!"\"\"".equals(crceep1[1])) {
                                            String crceep = crceep1[1];
                                            CRC_EEP = Integer.parseInt(crceep.substring(1, crceep.length() - 1));
                                        }
                                    }
                                } else {
                                    String[] i2ceep = key_Param.split(":");
                                    if (!"\"\"".equals(i2ceep[1])) {
                                        String i2ceep1 = i2ceep[1];
                                        I2C_EEP = Integer.parseInt(i2ceep1.substring(1, i2ceep1.length() - 1));
                                    }
                                }
                            } else {
                                String[] mipisen1 = key_Param.split(":");
                                if (!"\"\"".equals(mipisen1[1])) {
                                    String mipisen = mipisen1[1];
                                    MIPI_SEN = Integer.parseInt(mipisen.substring(1, mipisen.length() - 1));
                                }
                            }
                        } else {
                            String[] i2csen1 = key_Param.split(":");
                            if (!"\"\"".equals(i2csen1[1])) {
                                String i2csen = i2csen1[1];
                                I2C_SEN = Integer.parseInt(i2csen.substring(1, i2csen.length() - 1));
                            }
                        }
                    } else {
                        String[] i2cOIS = key_Param.split(":");
                        if (!"\"\"".equals(i2cOIS[1])) {
                            String i2cOIS1 = i2cOIS[1];
                            I2C_OIS = Integer.parseInt(i2cOIS1.substring(1, i2cOIS1.length() - 1));
                        }
                    }
                } else {
                    // Example: "\"I2C_AF\":\"3\"" splits into the quoted key and "\"3\"", and the
                    // quotes are stripped to give 3.
                    String[] i2caf1 = key_Param.split(":");
                    if (!"\"\"".equals(i2caf1[1])) {
                        String i2caf = i2caf1[1];
                        try {
                            I2C_AF = Integer.parseInt(i2caf.substring(1, i2caf.length() - 1));
                        } catch (NumberFormatException e) {
                            // Only this counter turns a non-numeric value into -1. In the other
                            // branches Integer.parseInt throws out of parseEachCam.
                            I2C_AF = -1;
                        }
                    }
                }
                i++;
            }
            camParam = new CamParam(I2C_AF, I2C_OIS, I2C_SEN, MIPI_SEN, I2C_EEP, CRC_EEP, AF_FAIL, AF_INFO);
        }
        return camParam;
    }

    /**
     * Removes the external app's picture and rescans its folder, releases the camera and stops the
     * Handler loop for auto runs, then frees the recorder and sound, and clears the static context
     * if it still points here.
     */
    protected void onDestroy() {
        if (this.m_path != null) {
            // Trace for "/sdcard/DCIM/a.jpg": the split gives "", "sdcard", "DCIM", "a.jpg".
            // Joining all but the last gives "//sdcard/DCIM/", which java.io.File normalises, and
            // the name "a.jpg".
            String[] dir_array = this.m_path.split("/");
            String dir_path = "/";
            for (int i = 0; i < dir_array.length - 1; i++) {
                dir_path = dir_path + dir_array[i] + "/";
            }
            File file = new File(dir_path, dir_array[dir_array.length - 1]);
            if (file.exists()) {
                file.delete();
            }
            // From API 24 the folder is rescanned through MediaScannerConnection. Older releases
            // broadcast MEDIA_MOUNTED for it instead.
            if (Build.VERSION.SDK_INT >= 24) {
                MediaScannerConnection.scanFile(this, new String[]{Uri.parse("file://" + dir_path).getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(MobileDoctor_Manual_Camera_Rear.TAG, "onScanCompleted");
                    }
                });
            } else {
                sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse("file://" + dir_path)));
            }
        }
        // Auto runs skip the release in onPause, so the camera is released here. Removing message
        // 0 stops further capture presses from being handled after destroy.
        if (this.isAuto) {
            if (this.mCamera != null) {
                this.mCamera.setPreviewCallback(null);
                this.mCamera.stopPreview();
                this.mCamera.release();
                this.mCamera = null;
            }
            releaseCamera();
            this.mHandler.removeMessages(0);
            this.mHandler.removeCallbacks(null);
        }
        recorder.release();
        mShutterSound.release();
        // The instance check keeps a newer instance's static context from being cleared by an
        // older one's destroy.
        if (mContext == this) {
            mContext = null;
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the folder path the same way as onDestroy and rescans it, without deleting
     * anything.
     */
    private void mediaScanner() {
        if (this.m_path != null) {
            String[] dir_array = this.m_path.split("/");
            String dir_path = "/";
            for (int i = 0; i < dir_array.length - 1; i++) {
                dir_path = dir_path + dir_array[i] + "/";
            }
            if (Build.VERSION.SDK_INT >= 24) {
                MediaScannerConnection.scanFile(this, new String[]{Uri.parse("file://" + dir_path).getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(MobileDoctor_Manual_Camera_Rear.TAG, "onScanCompleted");
                    }
                });
            } else {
                sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse("file://" + dir_path)));
            }
        }
    }

    /**
     * Turns the two snapshots into per-counter increases and sends them as an OPEN_CAM_RESULT
     * notification. setGdResult calls it, so every recorded result on the listed models sends one.
     */
    public void getDiff() {
        // A missing snapshot sends all counters as -1 and AF info as "null" instead of a partial
        // difference.
        if (this.mCamParamList_before == null || this.mCamParamList_after == null) {
            Log.i(TAG, "mCamParamList null");
            this.I2C_AF_RESULT = -1;
            this.I2C_OIS_RESULT = -1;
            this.I2C_SEN_RESULT = -1;
            this.MIPI_SEN_RESULT = -1;
            this.I2C_EEP_RESULT = -1;
            this.CRC_EEP_RESULT = -1;
            this.AF_FAIL_RESULT = -1;
            this.AF_INFO_RESULT = "null";
        } else {
            // Example: I2C_SEN going from 2 before to 5 after reports 3.
            this.I2C_AF_RESULT = this.mCamParamList_after.I2C_AF - this.mCamParamList_before.I2C_AF;
            this.I2C_OIS_RESULT = this.mCamParamList_after.I2C_OIS - this.mCamParamList_before.I2C_OIS;
            this.I2C_SEN_RESULT = this.mCamParamList_after.I2C_SEN - this.mCamParamList_before.I2C_SEN;
            this.MIPI_SEN_RESULT = this.mCamParamList_after.MIPI_SEN - this.mCamParamList_before.MIPI_SEN;
            this.I2C_EEP_RESULT = this.mCamParamList_after.I2C_EEP - this.mCamParamList_before.I2C_EEP;
            this.CRC_EEP_RESULT = this.mCamParamList_after.CRC_EEP - this.mCamParamList_before.CRC_EEP;
            this.AF_FAIL_RESULT = this.mCamParamList_after.AF_FAIL - this.mCamParamList_before.AF_FAIL;
            // AF info is text, so the after value is sent as is instead of a difference.
            this.AF_INFO_RESULT = this.mCamParamList_after.AF_INFO;
        }
        sendDiagMessage(new GDNotiBundle("OPEN_CAM_RESULT").putInt("CAM_I2C_AF_RESULT", this.I2C_AF_RESULT).putInt("CAM_I2C_OIS_RESULT", this.I2C_OIS_RESULT).putInt("CAM_I2C_SEN_RESULT", this.I2C_SEN_RESULT).putInt("CAM_MIPI_SEN_RESULT", this.MIPI_SEN_RESULT).putInt("CAM_I2C_EEP_RESULT", this.I2C_EEP_RESULT).putInt("CAM_CRC_EEP_RESULT", this.CRC_EEP_RESULT).putInt("CAM_AF_FAIL_RESULT", this.AF_FAIL_RESULT).putString("CAM_AF_INFO_RESULT", this.AF_INFO_RESULT));
    }

    /**
     * Handles the result of an external camera app launched with callCmdFac or callCmdCzr. A
     * returned file path goes to the image viewer; otherwise OK alone counts as a pass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "Camera Rear Test [requestCode] - " + requestCode + " [resultCode] - " + resultCode);
        // Results from both external camera apps (request codes 2 and 3) arrive here and are not
        // told apart. data must be non-null when the result is OK.
        if (resultCode == RESULT_OK) {
            this.m_path = data.getStringExtra("data_filepath");
            Log.i(TAG, "m_path : " + this.m_path);
            // With a path the verdict is left to the image viewer activity, and this activity
            // closes without sending a result.
            if (this.m_path != null) {
                Intent intent = new Intent();
                intent.setClass(this, MobileDoctor_Manual_Camera_ImageView.class);
                intent.putExtra("bg_filepath", this.m_path);
                intent.putExtra("CAMERA_TYPE", "REAR_CAMERA");
                startActivity(intent);
                finish();
                return;
            }
            // An OK result without a file path counts as a pass here.
            moduleID1 = ModuleCommon.getCameraModuleID(mContext, 1);
            this.mTotalResult = "pass";
            setGdResult(Defines.ResultType.PASS, FW_rear_cam, FW_rear_cam_factory, this.mRearFwChkResult, moduleID1, Action_type);
            Log.i(TAG, "[total count] pass");
            String result = "CameraRear||" + this.mTotalResult + "&&" + this.mRearFwChk + "&&" + moduleID1 + "&&" + Action_type;
            Log.i(TAG, "Camera Rear Test Finish");
            sendDiagResult(result);
            finish();
            return;
        }
        // Any non-OK result swaps in the fail layout so the user can choose pass, fail or skip.
        // Those buttons reach mOnClick.
        setContentView(R.layout.camera_fail);
        this.failText = (TextView) findViewById(R.id.camera_fail_comment);
        this.failText.setText(R.string.auto_camera_open_error);
        Button pass_bu = (Button) findViewById(R.id.btn_pass);
        Button fail_bu = (Button) findViewById(R.id.btn_fail);
        Button skip_bu = (Button) findViewById(R.id.btn_skip);
        pass_bu.setVisibility(View.VISIBLE);
        fail_bu.setVisibility(View.VISIBLE);
        skip_bu.setVisibility(View.VISIBLE);
    }

    /**
     * Menu and app-switch keys are consumed and open the fail popup once; a second press while it
     * exists does nothing. Back closes the popup and still goes on to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
            Log.i(TAG, "onKeyDown : KEYCODE_MENU");
            if (this.mPopupWindow == null) {
                this.popupView = getLayoutInflater().inflate(R.layout.result_popup_fail, null);
                this.mPopupWindow = new PopupWindow(this.popupView, -1, -1);
                this.mPopupWindow.setAnimationStyle(-1);
                this.mPopupWindow.showAtLocation(this.popupView, 17, 0, -100);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && this.mPopupWindow != null && this.mPopupWindow.isShowing()) {
            this.mPopupWindow.dismiss();
            this.mPopupWindow = null;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Turns the pass, fail or skip button into a recorded result, then closes the popup and
     * activity and sends the result string.
     */
    public void mOnClick(View v) {
        // Read before the id check, so every button's result carries a fresh module id.
        moduleID1 = ModuleCommon.getCameraModuleID(mContext, 1);
        int id = v.getId();
        if (id == R.id.btn_fail) {
            this.mTotalResult = "fail";
            setGdResult(Defines.ResultType.FAIL, FW_rear_cam, FW_rear_cam_factory, this.mRearFwChkResult, moduleID1, Action_type);
            Log.i(TAG, "[total count] fail");
        } else if (id == R.id.btn_pass) {
            this.mTotalResult = "pass";
            setGdResult(Defines.ResultType.PASS, FW_rear_cam, FW_rear_cam_factory, this.mRearFwChkResult, moduleID1, Action_type);
            Log.i(TAG, "[total count] pass");
        } else if (id == R.id.btn_skip) {
            this.mTotalResult = "skip";
            setGdResult(Defines.ResultType.USKIP, FW_rear_cam, FW_rear_cam_factory, this.mRearFwChkResult, moduleID1, Action_type);
            Log.i(TAG, "[total count] Skip");
        } else {
            // Other ids go to the base class. The method still goes on to finish and send whatever
            // mTotalResult already holds, which is null if nothing set it.
            super.mOnClick(v);
        }
        // Sent after finish() is called; finishing only marks the activity for closing, so
        // sendDiagResult still runs.
        String result = "CameraRear||" + this.mTotalResult + "&&" + this.mRearFwChk + "&&" + moduleID1 + "&&" + Action_type;
        Log.i(TAG, "Camera Rear Test Finish");
        if (this.mPopupWindow != null && this.mPopupWindow.isShowing()) {
            this.mPopupWindow.dismiss();
            this.mPopupWindow = null;
        }
        finish();
        sendDiagResult(result);
    }

    /**
     * Opens the camera each time the activity comes to the front, unless the base class handled
     * the resume, the test is excepted, or the device has no camera.
     */
    public void onResume() {
        super.onResume();
        if (!handleOnResume()) {
            // Excepted tests record NA and close without opening the camera.
            if (isExceptedTest(getDiagCode())) {
                moduleID1 = ModuleCommon.getCameraModuleID(mContext, 1);
                this.mTotalResult = "na";
                setGdResult(Defines.ResultType.NA, FW_rear_cam, FW_rear_cam_factory, this.mRearFwChkResult, moduleID1, Action_type);
                Log.i(TAG, "[total count] na");
                String result = "CameraRear||" + this.mTotalResult + "&&" + this.mRearFwChk + "&&" + moduleID1 + "&&" + Action_type;
                Log.i(TAG, "Camera Rear Test Finish");
                finish();
                sendDiagResult(result);
            } else if (!hasCamera(this)) {
                moduleID1 = ModuleCommon.getCameraModuleID(mContext, 1);
                Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
                this.mTotalResult = "na";
                // Records the type NS while the result string says "na", so the two outputs use
                // different words for this case.
                setGdResult(Defines.ResultType.NS, FW_rear_cam, FW_rear_cam_factory, this.mRearFwChkResult, moduleID1, Action_type);
                Log.i(TAG, "[total count] na");
                String result2 = "CameraRear||" + this.mTotalResult + "&&" + this.mRearFwChk + "&&" + moduleID1 + "&&" + Action_type;
                Log.i(TAG, "Camera Rear Test Finish");
                finish();
                sendDiagResult(result2);
            } else {
                // In manual mode onPause released the camera, so it is reopened on every resume.
                // In auto mode chooseCamera releases the held camera before reopening.
                chooseCamera();
                if (this.isAuto) {
                    Log.i(TAG, "isAuto");
                    this.capture.setVisibility(View.INVISIBLE);
                    // The pending check keeps repeated resumes from starting a second Handler
                    // loop.
                    if (!this.mHandler.hasMessages(0)) {
                        this.mHandler.sendEmptyMessageDelayed(0, 2000);
                    }
                }
            }
        }
    }

    /**
     * Looks at camera 0 only and returns 0 when it faces back (facing 0), -1 when it does not, and
     * -99 when the query throws.
     */
    private int findCamera() {
        try {
            Log.i(TAG, "numberOfCameras : " + Camera.getNumberOfCameras());
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, camInfo);
            if (camInfo.facing == 0) {
                Log.i(TAG, "This is RearCamera : 0");
                return 0;
            }
            return -1;
        } catch (Exception e) {
            Log.e(TAG, "findCamera err");
            e.printStackTrace();
            return -99;
        }
    }

    /**
     * Adds the preview view, wires the capture button and reads the service type. mCamera is still
     * null here, so the preview gets its camera later through refreshCamera in chooseCamera.
     */
    public void initialize() {
        this.cameraPreview = (LinearLayout) findViewById(R.id.camera_preview);
        this.mPreview = new CameraPreview(mContext, this.mCamera);
        this.cameraPreview.addView(this.mPreview);
        this.capture = (Button) findViewById(R.id.button_capture);
        this.capture.setOnClickListener(this.captrureListener);
        setFullScreen();
        // Result is only logged here.
        this.sCzr = Common.camVersionCheck(mContext);
        Log.i(TAG, "sCzr : " + this.sCzr);
        // Runs the cat through a shell; a reply without "type" leaves Action_type as "empty".
        String see = Utils.shellCommand(new String[]{"sh", "-c", "cat /efs/sec_efs/SVC"});
        if (see.contains("type")) {
            for (String str : see.split(",")) {
                if (str.contains("type")) {
                    // Example: the entry "\"type\":\"B\"" splits on ':' to "\"B\"", and removing
                    // quotes gives "B". Only the first matching entry is used.
                    this.Action_type = str.split(":")[1].replace("\"", "");
                    Log.i(TAG, "Action_type:" + this.Action_type);
                    return;
                }
            }
            return;
        }
        Log.i(TAG, "R_History_empty");
    }

    /**
     * Starts the external analyser page for the rear camera with request code 3. Its result comes
     * back to onActivityResult like code 2.
     */
    public void callCmdCzr() {
        Intent intent2 = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");
        intent2.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
        intent2.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
        intent2.putExtra("page", "qrtest.html?camid=R&cType=0");
        intent2.putExtra("code", "");
        // Unlike callCmdFac there is no catch here, so a missing target activity throws to the
        // caller.
        startActivityForResult(intent2, 3);
    }

    /**
     * Starts the external factory camera test for the rear camera with request code 2. A
     * SecurityException or missing activity is only logged, and no result is recorded then.
     */
    public void callCmdFac() {
        this.intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.CameraTestActivity");
        this.intent.putExtra("testtype", "PRE");
        this.intent.putExtra("arg1", "rear");
        try {
            startActivityForResult(this.intent, 2);
        } catch (SecurityException e) {
            Log.i(TAG, "MobileDoctor_Manual_Camera SecurityException exception");
        } catch (ActivityNotFoundException e2) {
            Log.i(TAG, "ActivityNotFoundException exception");
        }
    }

    /**
     * Returns true when camera "0" reports any hardware level other than legacy. It returns false
     * below API 24 or when the characteristics cannot be read.
     */
    boolean camVersionCheck() {
        // The node's content is only logged and does not affect the answer.
        String supportCam = Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds");
        Log.i(TAG, "supportCam : " + supportCam);
        if (Build.VERSION.SDK_INT < 24) {
            return false;
        }
        try {
            // Anything other than LEGACY (2) is treated as HAL3
            if (((CameraManager) getSystemService("camera")).getCameraCharacteristics("0").get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL).intValue() != 2) {
                Log.i(TAG, "Hal3");
                return true;
            }
            return false;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the rear camera and hands it to the preview, or records a failure and ends the test
     * when no rear camera was found. An open failure ends a manual test but is left for the auto
     * loop to retry.
     */
    public void chooseCamera() {
        try {
            if (this.cameraId >= 0) {
                // Releasing first lets the Handler's message 1 reopen a camera that is already
                // held without leaking it.
                releaseCamera();
                this.mCamera = Camera.open(this.cameraId);
                this.mCameraParameter = this.mCamera.getParameters();
                this.AutoFocusMode = this.mCameraParameter.getFocusMode();
                this.mPicture = getPictureCallback();
                // The preview needs the new handle before the display orientation is set and
                // before the next capture.
                this.mPreview.refreshCamera(this.mCamera);
                Log.i(TAG, "Success Camera open for cameraId : " + this.cameraId);
                this.mCamera.setDisplayOrientation(90);
                return;
            }
            // Reached only when findCamera returned -1, since -99 already ended the test in
            // onCreate.
            moduleID1 = ModuleCommon.getCameraModuleID(mContext, 1);
            this.mTotalResult = "fail";
            setGdResult(Defines.ResultType.FAIL, FW_rear_cam, FW_rear_cam_factory, this.mRearFwChkResult, moduleID1, Action_type);
            Log.i(TAG, "[total count] fail");
            String result = "CameraRear||" + this.mTotalResult + "&&" + this.mRearFwChk + "&&" + moduleID1 + "&&" + Action_type;
            Log.i(TAG, "Camera Rear Test Finish");
            if (this.mPopupWindow != null && this.mPopupWindow.isShowing()) {
                this.mPopupWindow.dismiss();
                this.mPopupWindow = null;
            }
            finish();
            sendDiagResult(result);
        } catch (Exception e) {
            Log.i(TAG, "jdoe !! ");
            e.printStackTrace();
            // Manual runs fail straight away; auto runs only log and wait for message 0, which
            // will hit the try limit if the open keeps failing.
            if (!this.isAuto) {
                moduleID1 = ModuleCommon.getCameraModuleID(mContext, 1);
                this.mTotalResult = "fail";
                setGdResult(Defines.ResultType.FAIL, FW_rear_cam, FW_rear_cam_factory, this.mRearFwChkResult, moduleID1, Action_type);
                Log.i(TAG, "[total count] fail");
                String result2 = "CameraRear||" + this.mTotalResult + "&&" + this.mRearFwChk + "&&" + moduleID1 + "&&" + Action_type;
                Log.i(TAG, "Camera Rear Test Finish bcos Open camera fail. need change camera module!!!");
                if (this.mPopupWindow != null && this.mPopupWindow.isShowing()) {
                    this.mPopupWindow.dismiss();
                    this.mPopupWindow = null;
                }
                finish();
                sendDiagResult(result2);
                return;
            }
            Log.i(TAG, "chooseCamera Exception try Again!!");
        }
    }

    /**
     * Manual runs free the camera whenever the activity leaves the foreground, and onResume
     * reopens it. Auto runs keep it so the Handler loop can go on.
     */
    protected void onPause() {
        super.onPause();
        if (!this.isAuto) {
            if (this.mCamera != null) {
                this.mCamera.setPreviewCallback(null);
                this.mCamera.stopPreview();
                this.mCamera.release();
                this.mCamera = null;
            }
            releaseCamera();
        }
    }

    /**
     * Saves the JPEG bytes, opens the image viewer on the saved path and closes this activity. A
     * write error records a failure instead.
     */
    private Camera.PictureCallback getPictureCallback() {
        return new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {
                // Assigning this before the write is what stops the Handler loop. It stays null
                // only if the folder cannot be created.
                MobileDoctor_Manual_Camera_Rear.this.pictureFile = MobileDoctor_Manual_Camera_Rear.getOutputMediaFile();
                if (MobileDoctor_Manual_Camera_Rear.this.pictureFile == null) {
                    Log.i(MobileDoctor_Manual_Camera_Rear.TAG, "pictureFile is null !!! ");
                    // Returning here leaves pictureFile null, so in auto mode message 1 reopens
                    // the camera and tries again.
                    return;
                }
                String fileSize = String.valueOf(MobileDoctor_Manual_Camera_Rear.this.pictureFile.length() / 1024);
                Log.i(MobileDoctor_Manual_Camera_Rear.TAG, "fileSize : " + Integer.parseInt(fileSize));
                // companion_check runs here for its side effects on vCompanion and mRearFwChk; the
                // returned flag is only logged.
                Log.i(MobileDoctor_Manual_Camera_Rear.TAG, "companion_check : " + MobileDoctor_Manual_Camera_Rear.this.companion_check());
                try {
                    // try-with-resources closes the stream even if write throws, and the
                    // IOException is handled below.
                    try (FileOutputStream fos = new FileOutputStream(MobileDoctor_Manual_Camera_Rear.this.pictureFile)) {
                        fos.write(data);
                    }
                    String mPicturePath = MobileDoctor_Manual_Camera_Rear.this.pictureFile.getAbsolutePath();
                    Log.i(MobileDoctor_Manual_Camera_Rear.TAG, "getDirectoryPath : " + mPicturePath);
                    if (mPicturePath != null) {
                        Intent intent = new Intent();
                        intent.setClass(MobileDoctor_Manual_Camera_Rear.mContext, MobileDoctor_Manual_Camera_ImageView.class);
                        intent.putExtra("bg_filepath", mPicturePath);
                        intent.putExtra("CAMERA_TYPE", "REAR_CAMERA");
                        // Takes the after snapshot and sends the counter difference before the
                        // viewer starts, while this activity is still alive.
                        if (Build.MODEL.contains("S911") || Build.MODEL.contains("S916") || Build.MODEL.contains("S918") || Build.MODEL.contains("F731") || Build.MODEL.contains("F946") || Build.MODEL.contains("S921") || Build.MODEL.contains("S926") || Build.MODEL.contains("S928") || Build.MODEL.contains("F741") || Build.MODEL.contains("F956") || Build.MODEL.contains("S931") || Build.MODEL.contains("S936") || Build.MODEL.contains("S938")) {
                            MobileDoctor_Manual_Camera_Rear.this.parseParam(false);
                            MobileDoctor_Manual_Camera_Rear.this.getDiff();
                        }
                        // The viewer receives the path and the camera type. This activity finishes
                        // without a result string, so the verdict comes from the viewer.
                        MobileDoctor_Manual_Camera_Rear.this.startActivity(intent);
                        MobileDoctor_Manual_Camera_Rear.this.finish();
                    }
                } catch (IOException e) {
                    // A failed write is a test failure with the module id held at that moment.
                    Log.i(MobileDoctor_Manual_Camera_Rear.TAG, "picture write fail : " + e);
                    MobileDoctor_Manual_Camera_Rear.this.mTotalResult = "fail";
                    MobileDoctor_Manual_Camera_Rear.this.setGdResult(Defines.ResultType.FAIL, MobileDoctor_Manual_Camera_Rear.this.FW_rear_cam, MobileDoctor_Manual_Camera_Rear.this.FW_rear_cam_factory, MobileDoctor_Manual_Camera_Rear.this.mRearFwChkResult, MobileDoctor_Manual_Camera_Rear.this.moduleID1, MobileDoctor_Manual_Camera_Rear.this.Action_type);
                    MobileDoctor_Manual_Camera_Rear.this.sendDiagResult("CameraRear||" + MobileDoctor_Manual_Camera_Rear.this.mTotalResult + "&&" + MobileDoctor_Manual_Camera_Rear.this.mRearFwChk + "&&" + MobileDoctor_Manual_Camera_Rear.this.moduleID1 + "&&" + MobileDoctor_Manual_Camera_Rear.this.Action_type);
                    MobileDoctor_Manual_Camera_Rear.this.finish();
                }
            }
        };
    }

    /**
     * Picks "torch", or else "on", from the supported flash modes when enabling, or "off" when
     * disabling. It leaves the mode unchanged when none is supported.
     */
    private static void doSetTorch(Camera.Parameters parameters, boolean newSetting) {
        String flashMode;
        if (newSetting) {
            flashMode = findSettableValue(parameters.getSupportedFlashModes(), "torch", "on");
        } else {
            flashMode = findSettableValue(parameters.getSupportedFlashModes(), "off");
        }
        if (flashMode != null) {
            parameters.setFlashMode(flashMode);
        }
    }

    /**
     * Returns the first desired value in argument order that the supported list contains, or null
     * when none match or the list is null. Example: supported [off, torch] with desired torch, on
     * gives "torch".
     */
    private static String findSettableValue(Collection<String> supportedValues, String... desiredValues) {
        Log.i(TAG, "Supported values: " + supportedValues);
        String result = null;
        if (supportedValues != null) {
            int length = desiredValues.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                String desiredValue = desiredValues[i];
                if (supportedValues.contains(desiredValue)) {
                    result = desiredValue;
                    break;
                }
                i++;
            }
        }
        Log.i(TAG, "Settable value: " + result);
        return result;
    }

    /**
     * Creates the GD_Camera folder under /sdcard if needed and returns a new file name without
     * creating the file. It returns null only when the folder cannot be made.
     */
    private static File getOutputMediaFile() {
        File mediaStorageDir = new File("/sdcard/", "GD_Camera");
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.i(TAG, "mediaStorageDir mkdirs fail !!! ");
            return null;
        }
        // Names have one-second resolution, so two captures within the same second get the same
        // name and the second write replaces the first.
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
    }

    /**
     * Release without stopping the preview; onPause and onDestroy stop the preview themselves
     * before calling this.
     */
    private void releaseCamera() {
        if (this.mCamera != null) {
            this.mCamera.release();
            this.mCamera = null;
        }
    }

    /**
     * Applies fixed system UI visibility flags to the root view.
     */
    public void setFullScreen() {
        findViewById(android.R.id.content).getRootView().setSystemUiVisibility(4871);
    }

    /**
     * Only models whose name contains one of these four codes run the check; all others return
     * false and leave vCompanion and mRearFwChk unchanged.
     */
    public boolean companion_check() {
        if (!Build.MODEL.contains("G93") && !Build.MODEL.contains("G95") && !Build.MODEL.contains("N93") && !Build.MODEL.contains("N95")) {
            return false;
        }
        // Writing 1 triggers the check, and the 500 ms sleep gives it time before the node is read
        // back.
        Utils.shellCommand(new String[]{"sh", "-c", "echo 1 > /sys/class/camera/rear/companion_ic_check"});
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.vCompanion = Utils.shellCommand(new String[]{"sh", "-c", "cat sys/class/camera/rear/companion_ic_check"});
        Log.i(TAG, "get_Companion_result : " + this.vCompanion);
        boolean vEnable = false;
        // Returns true when the reading lacks "73C3", which is then logged as a companion error.
        if (!this.vCompanion.contains("73C3")) {
            Log.i(TAG, "Companion_error_replace_PBA");
            vEnable = true;
        }
        // Replaces the firmware detail in mRearFwChk, so any result string sent afterwards carries
        // the check result and the companion reading instead.
        this.mRearFwChk = this.mRearFwChkResult + "&&" + this.vCompanion;
        Log.i(TAG, "get_Companion_result_mRearFwChk : " + this.mRearFwChk);
        return vEnable;
    }

    /**
     * Records one result with the firmware, module and service type details. On the listed models
     * it first re-reads the counter node and sends the diff, so the after snapshot matches the
     * moment the result is set.
     */
    private void setGdResult(Defines.ResultType mResultType, String FW_rear_cam, String FW_rear_cam_factory, String mRearFwChkResult, String moduleID1, String Action_type2) {
        if (Build.MODEL.contains("S911") || Build.MODEL.contains("S916") || Build.MODEL.contains("S918") || Build.MODEL.contains("F731") || Build.MODEL.contains("F946") || Build.MODEL.contains("S921") || Build.MODEL.contains("S926") || Build.MODEL.contains("S928") || Build.MODEL.contains("F741") || Build.MODEL.contains("F956") || Build.MODEL.contains("S931") || Build.MODEL.contains("S936") || Build.MODEL.contains("S938")) {
            parseParam(false);
            getDiff();
        }
        // Example: a PASS gives group "AJ", item "Rear" and the result text for PASS, followed by
        // the five key/value pairs below.
        GdResultTxt resultTxt = new GdResultTxt("AJ", "Rear", Utils.getResultString(mResultType));
        resultTxt.addValue("Result_Rear_FW", FW_rear_cam);
        resultTxt.addValue("Result_Rear_FW_Factory", FW_rear_cam_factory);
        resultTxt.addValue("Result_Rear_FW_Result", mRearFwChkResult);
        resultTxt.addValue("CameraModuleId", moduleID1);
        resultTxt.addValue("ActionType", Action_type2);
        setResult(mResultType, new GdResultTxtBuilder(this, Utils.getResultString(mResultType), getDiagCode(), "", resultTxt));
    }

    /**
     * Override used by the base class. It ignores bundle and resId and reports the current fields
     * through the private overload.
     */
    protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int resId) {
        setGdResult(resultType, FW_rear_cam, FW_rear_cam_factory, this.mRearFwChkResult, moduleID1, Action_type);
    }
}
