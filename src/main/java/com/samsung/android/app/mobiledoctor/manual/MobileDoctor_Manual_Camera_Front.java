/*
 * Runs a manual front-camera diagnostic: it checks the front camera firmware status, opens camera
 * id 1 behind a live preview, captures a JPEG and passes it to
 * MobileDoctor_Manual_Camera_ImageView, or records pass, fail or skip from buttons on this screen.
 * Ending paths record a result through setGdResult and send a
 * "CameraFront||result&&fw&&factory&&fwResult&&slideCount&&moduleId" string through
 * sendDiagResult. In automatic (OQC) mode, mHandler alternates capture attempts and camera reopens
 * until a picture file exists or the retry limit is reached. On the listed model codes, counters
 * from FRONT_HWPARAM are read before and after the test, and their differences are sent as an
 * OPEN_CAM_RESULT message. When sCzr is set on a "T86" model, a camera test activity in another
 * package is launched instead, and its result code decides pass or fail.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@DiagnosticsUnitAnno(DiagType = DiagType.MANUAL, DiagCode = "AJ0", DiagOrder = 30200, Repair = false)
public class MobileDoctor_Manual_Camera_Front extends MobileDoctorBaseActivity {

    private static final String TAG = "MobileDoctor_Manual_Camera_Front";

    /**
     * Built once in initialize(); each camera that chooseCamera() opens is handed to it through
     * refreshCamera().
     */
    private CameraPreview mPreview;
    /**
     * Static; it holds the last created instance.
     */
    private static Context mContext;

    private LinearLayout cameraPreview;
    private TextView failText;

    private PopupWindow mPopupWindow;
    View popupView;

    private Button capture;
    private Camera mCamera;
    private Button switchCamera;

    private PictureCallback mPicture;
    private String AutoFocusMode = null;
    Parameters mCameraParameter;

    /**
     * Replaced in onCreate by findCamera(), which yields 1, -1 or -99; chooseCamera() treats any
     * negative value as a failure.
     */
    private int cameraId = 1;

    /**
     * Set only in onActivityResult for request code 1; onDestroy deletes the file at this path and
     * rescans its folder.
     */
    private String m_path;

    /**
     * Assigned in onPictureTaken; once it is non-null, both mHandler cases stop scheduling further
     * capture attempts.
     */
    File pictureFile = null;

    MediaRecorder recorder = new MediaRecorder();
    private final MediaActionSound mShutterSound = new MediaActionSound();
    /**
     * Read by parseParam() as one comma-separated line of quoted key:value pairs.
     */
    private static final String FRONT_HWPARAM = "/sys/class/camera/front/front_hwparam";

    /**
     * Stays "pass" unless the factory firmware check in onCreate returns something other than
     * "OK", compared ignoring case.
     */
    private String mFrontFwChkResult = "pass";
    private String FW_front_cam = null;
    private String FW_front_cam_factory = null;

    /**
     * Result word placed after "CameraFront||" in the message sent through sendDiagResult: "pass",
     * "fail", "skip", "na" or "ns".
     */
    private String mTotalResult;
    /**
     * Built in onCreate as fw&&factory&&fwResult and embedded unchanged in every result message
     * built later.
     */
    private String mFrontFwChk;
    private String mCamMotorSlideCntB4Preview = "na";
    private String mCamMotorSlideCntAfterPreview = "na";
    /**
     * Remains "na" unless mOnClick replaces it with the before and after counts joined by "_", for
     * example "12_13".
     */
    private String mCamMotorSlideCntTotal = "na";
    private String fmoduleID1 = "na";

    /**
     * Reused by callCmdFac() to target the external camera test activity.
     */
    Intent intent = new Intent();

    /**
     * For CZR Only
     */
    boolean sCzr = false;

    /**
     * Hardware counters read in onCreate (before) and again when a picture is taken or a result is
     * recorded (after); getDiff() subtracts them.
     */
    private CamParam mCamParamList_before;
    private CamParam mCamParamList_after;

    /**
     * True only in OQC processing when CAMERA_MANUAL is not "ON"; it enables the mHandler retry
     * loop and makes chooseCamera() failures non-final.
     */
    private boolean isAuto = false;
    /**
     * Counts capture attempts made by mHandler case 0; after the sixth attempt the next case 0
     * records a failure.
     */
    private int numOfTry = 0;

    /**
     * Per-counter differences (after minus before) filled by getDiff(), or -1 each when a snapshot
     * is missing.
     */
    private int I2C_AF_RESULT = 0,
            I2C_OIS_RESULT = 0,
            I2C_SEN_RESULT = 0,
            MIPI_SEN_RESULT = 0,
            I2C_EEP_RESULT = 0,
            CRC_EEP_RESULT = 0,
            AF_FAIL_RESULT = 0;
    private String AF_INFO_RESULT = "null";

    /**
     * Drives automatic mode: message 0 triggers a capture and schedules message 1 five seconds
     * later; message 1 reopens the camera and schedules message 0 two seconds later. The loop
     * repeats until a picture file exists, the activity is finishing, or the attempt limit is hit.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage msg.what: " + msg.what);
            switch (msg.what) {
                case 0:
                    // numOfTry reaches 6 after six capture attempts (0 through 5 each pass this
                    // check), so the seventh message 0 ends the test as a failure instead of
                    // capturing again.
                    if (numOfTry > 5) {
                        mTotalResult = "fail";
                        setGdResult(ResultType.FAIL, FW_front_cam, FW_front_cam_factory, mFrontFwChkResult, mCamMotorSlideCntTotal, fmoduleID1);
                        Log.i(TAG, "[total count] fail");

                        String msgString = "CameraFront" + "||" + mTotalResult + "&&" + mFrontFwChk + "&&" + mCamMotorSlideCntTotal + "&&" + fmoduleID1;
                        Log.i(TAG, "CameraFront Test Finish");
                        sendDiagResult(msgString);
                        finish();
                        return;
                    }
                    // A non-null pictureFile means a capture already produced a file, so no
                    // further attempt is scheduled and the loop ends.
                    if (pictureFile == null && capture != null && !isFinishing()) {
                        Log.i(TAG, "callOnClick");
                        capture.callOnClick();
                        numOfTry++;
                        // If no picture arrives within five seconds, message 1 reopens the camera
                        // before the next attempt.
                        sendEmptyMessageDelayed(1, 5000);
                    }
                    break;

                case 1:
                    if (pictureFile == null && capture != null && !isFinishing()) {
                        Log.i(TAG, "chooseCamera");
                        chooseCamera();
                        // The two-second delay gives the reopened camera and preview time to start
                        // before the next capture.
                        sendEmptyMessageDelayed(0, 2000);
                    }
                    break;
            }
        }
    };


    /**
     * Shared by the on-screen capture button and mHandler, which triggers it through
     * callOnClick().
     */
    View.OnClickListener captrureListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // The button is hidden before the shot and is not shown again here, so one tap
            // produces at most one capture request.
            capture.setVisibility(View.INVISIBLE);

            Log.i(TAG, "AutofocusMode : " + AutoFocusMode);
            try {
                // Autofocus runs first only when the current focus mode is auto or macro and the
                // model string does not contain "A805"; every other case shoots without focusing.
                if (AutoFocusMode != null && (AutoFocusMode.equals(Parameters.FOCUS_MODE_AUTO) || AutoFocusMode.equals(Parameters.FOCUS_MODE_MACRO)) && !android.os.Build.MODEL.contains("A805")) {
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {

                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            // The picture is taken whether or not focusing succeeded; the success
                            // flag is not checked.
                            mShutterSound.play(MediaActionSound.SHUTTER_CLICK);

                            try {
                                // Leaves 200 ms between the shutter sound and the capture call.
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Uses the callback built by getPictureCallback() for the currently
                            // open camera; only the JPEG callback is supplied.
                            camera.takePicture(null, null, mPicture);

                        }
                    });
                } else {
                    // Focus modes such as fixed or continuous land here and capture immediately.
                    Log.i(TAG, "Not support AutofocusMode : " + AutoFocusMode);
                    if (mCamera != null) {
                        mShutterSound.play(MediaActionSound.SHUTTER_CLICK);
                        mCamera.takePicture(null, null, mPicture);
                    } else
                        Log.i(TAG, "mCamera is null !!! ");
                }
            } catch (Exception w) {
                // Exceptions from autofocus or capture are only logged; in automatic mode the
                // handler's next message 1 reopens the camera and retries.
                Log.i(TAG, "Exception : " + w);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class reports that it handled creation, nothing below runs.
        if (handleOnCreate()) {
            return;
        }
        // Saved in the static field so later calls such as getCameraModuleID and the picture
        // callback use this instance.
        mContext = this;
        FW_front_cam = Common.CheckFrontCameraFw();
        FW_front_cam_factory = Common.CheckFrontCameraFw_Factory();
        // Taken before any preview so mOnClick can pair it with a later reading in
        // mCamMotorSlideCntTotal.
        mCamMotorSlideCntB4Preview = getSlideMotorCnt();
        Log.i(TAG, "mCamMotorSlideCntB4Preview :" + mCamMotorSlideCntB4Preview);


        // Any factory status other than "OK" (ignoring case), including null, marks the firmware
        // check as failed without stopping the test.
        if (!"OK".equalsIgnoreCase(FW_front_cam_factory)) {

            Log.i(TAG, "Front camera Firmware Fail for Factory ");
            mFrontFwChkResult = "fail";
        }
        mFrontFwChk = FW_front_cam + "&&" + FW_front_cam_factory + "&&" + mFrontFwChkResult;

        // While the sequential camera test runs, this screen records NS and closes without sending
        // a result message.
        if (MobileDoctor_Manual_Camera_Sequential_Test.mCameraAllTest) {
            Log.i(TAG, "mCameraAllTest : NS Front camera");
            setGdResult(ResultType.NS, FW_front_cam, FW_front_cam_factory, mFrontFwChkResult, mCamMotorSlideCntTotal, fmoduleID1);
            finish();
            return;
        }

        // A test listed as excepted for this DiagCode records NA and sends a message carrying
        // "na"; the layout is never set.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Not Support Front Camera - N/A");
            Log.i(TAG, "Camera Front Test Finish");
            finish();
            mTotalResult = "na";
            fmoduleID1 = ModuleCommon.getCameraModuleID(mContext, 11);
            setGdResult(ResultType.NA, FW_front_cam, FW_front_cam_factory, mFrontFwChkResult, mCamMotorSlideCntTotal, fmoduleID1);
            String msgString = "CameraFront" + "||" + mTotalResult + "&&" + mFrontFwChk + "&&" + mCamMotorSlideCntTotal + "&&" + fmoduleID1;
            sendDiagResult(msgString);
            Log.i(TAG, "[total count] na");

        } else if (DeviceInfoManager.mCameraFront &&
                mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            // Only this branch builds the UI; the other branches finish without a layout.
            setContentView(R.layout.activity_camera_front);
            setResultPopupStyle(ResultPopupStyle.FAIL);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // On these model codes a "before" counter snapshot is taken so later results can
            // report differences.
            if (android.os.Build.MODEL.contains("S911") || android.os.Build.MODEL.contains("S916")
                    || android.os.Build.MODEL.contains("S918") || android.os.Build.MODEL.contains("F731")
                    || android.os.Build.MODEL.contains("F946") || android.os.Build.MODEL.contains("S921")
                    || android.os.Build.MODEL.contains("S926") || android.os.Build.MODEL.contains("S928")
                    || android.os.Build.MODEL.contains("F741") || android.os.Build.MODEL.contains("F956")
                    || android.os.Build.MODEL.contains("S931") || android.os.Build.MODEL.contains("S936")
                    || android.os.Build.MODEL.contains("S938"))
                parseParam(true);

            // Only camera id 1 is checked; -99 means the query threw, which is handled just below.
            cameraId = findCamera();
            // On a failed query, models reported by Common.isNoCamModel() record NS and the others
            // record FAIL; both send a message and finish.
            if (cameraId == -99) {
                if (Common.isNoCamModel()) {
                    mTotalResult = "ns";
                    setGdResult(ResultType.NS, FW_front_cam, FW_front_cam_factory, mFrontFwChkResult, mCamMotorSlideCntTotal, fmoduleID1);
                    Log.i(TAG, "[total count] NS");
                } else {
                    mTotalResult = "fail";
                    setGdResult(ResultType.FAIL, FW_front_cam, FW_front_cam_factory, mFrontFwChkResult, mCamMotorSlideCntTotal, fmoduleID1);
                    Log.i(TAG, "[total count] fail");
                }

                String msgString = "CameraFront" + "||" + mTotalResult + "&&" + mFrontFwChk + "&&" + mCamMotorSlideCntTotal + "&&" + fmoduleID1;
                Log.i(TAG, "CameraFront Test Finish");
                sendDiagResult(msgString);
                finish();
                return;
            }
            // Runs before the OQC check so the capture button exists when automatic mode hides and
            // triggers it.
            initialize();

            // PROC_TYPE defaults to "IQC", so automatic mode requires an explicit OQC setting and
            // CAMERA_MANUAL not equal to "ON".
            if (GdPreferences.get(MobileDoctor_Manual_Camera_Front.this, "PROC_TYPE", "IQC").contains("OQC")) {
                if (GdPreferences.get(MobileDoctor_Manual_Camera_Front.this, "CAMERA_MANUAL", "OFF").contentEquals("ON")) {
                    Log.i(TAG, "Front Camera Manual Test");
                } else {
                    // Lets the unattended test run with the screen locked or off, keeping the
                    // display on for the whole run.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    isAuto = true;
                }
            }
        } else {
            // Reached when DeviceInfoManager.mCameraFront is false or the system lacks the
            // front-camera feature; the recorded type is NS while the message text carries "na".
            Log.i(TAG, "Not Support Front Camera - N/A");
            Log.i(TAG, "Camera Front Test Finish");
            finish();
            mTotalResult = "na";
            fmoduleID1 = ModuleCommon.getCameraModuleID(mContext, 11);
            setGdResult(ResultType.NS, FW_front_cam, FW_front_cam_factory, mFrontFwChkResult, mCamMotorSlideCntTotal, fmoduleID1);
            String msgString = "CameraFront" + "||" + mTotalResult + "&&" + mFrontFwChk + "&&" + mCamMotorSlideCntTotal + "&&" + fmoduleID1;
            sendDiagResult(msgString);
            Log.i(TAG, "[total count] na");
        }
    }

    /**
     * true stores the parsed line as the before snapshot; false stores it as the after snapshot,
     * replacing any earlier one.
     */
    private void parseParam(boolean bDiffBfAfCheck) {
        String s = Utils.readOneLine(FRONT_HWPARAM);
        Log.i(TAG, "front node info : " + FRONT_HWPARAM);
        if (bDiffBfAfCheck) {
            Log.i(TAG, "front before hw_param : " + s);
            mCamParamList_before = parseEachCam(s);
        } else {
            Log.i(TAG, "front after hw_param : " + s);
            mCamParamList_after = parseEachCam(s);
        }
    }

    /**
     * Returns null for an empty line; otherwise each comma-separated token is matched by
     * substrings of its key and its quoted value parsed, and unmatched counters stay 0. For
     * example the token "I2C_AF":"3" splits on ":" into "\"I2C_AF\"" and "\"3\"", the quotes are
     * stripped and I2C_AF becomes 3. A value of exactly "" (two quotes) leaves the counter at 0.
     */
    CamParam parseEachCam(String strParam) {
        CamParam mCamParamList = null;
        if (!"".equals(strParam)) {
            String[] splitTem = strParam.split(",");

            String AF_INFO_Param = "null";
            int I2C_AF_Param = 0,
                    I2C_OIS_Param = 0,
                    I2C_SEN_Param = 0,
                    MIPI_SEN_Param = 0,
                    I2C_EEP_Param = 0,
                    CRC_EEP_Param = 0,
                    AF_FAIL_Param = 0;

            // Order of the else-if tests matters: a token is assigned to the first key pattern it
            // matches, so a key with I2C, AF and FAIL counts as I2C_AF, not AF_FAIL.
            for (int i = 0; i < splitTem.length; i++) {
                String key_Param = splitTem[i];
                Log.i(TAG, "key _Param : " + key_Param);

                if (key_Param.contains("I2C") && key_Param.contains("AF")) {
                    String[] af_split = key_Param.split(":");
                    if (!"\"\"".equals(af_split[1])) {
                        String af_value = af_split[1];
                        // strip the surrounding quotes
                        af_value = af_value.substring(1, af_value.length() - 1);
                        try {
                            // Here a non-numeric value becomes -1.
                            I2C_AF_Param = Integer.parseInt(af_value);
                        } catch (NumberFormatException e) {
                            I2C_AF_Param = -1;
                        }
                    }
                } else if (key_Param.contains("I2C") && key_Param.contains("OIS")) {
                    String[] ff_split = key_Param.split(":");
                    if (!"\"\"".equals(ff_split[1])) {
                        String ff_value = ff_split[1];
                        ff_value = ff_value.substring(1, ff_value.length() - 1);
                        I2C_OIS_Param = Integer.parseInt(ff_value);
                    }
                } else if (key_Param.contains("I2C") && key_Param.contains("SEN")) {
                    String[] fd_split = key_Param.split(":");
                    if (!"\"\"".equals(fd_split[1])) {
                        String fd_value = fd_split[1];
                        fd_value = fd_value.substring(1, fd_value.length() - 1);
                        I2C_SEN_Param = Integer.parseInt(fd_value);
                    }
                } else if (key_Param.contains("MIPI") && key_Param.contains("SEN")) {
                    String[] af_split = key_Param.split(":");
                    if (!"\"\"".equals(af_split[1])) {
                        String af_value = af_split[1];
                        af_value = af_value.substring(1, af_value.length() - 1);
                        MIPI_SEN_Param = Integer.parseInt(af_value);
                    }
                } else if (key_Param.contains("I2C") && key_Param.contains("EEP")) {
                    String[] af_split = key_Param.split(":");
                    if (!"\"\"".equals(af_split[1])) {
                        String af_value = af_split[1];
                        af_value = af_value.substring(1, af_value.length() - 1);
                        I2C_EEP_Param = Integer.parseInt(af_value);
                    }
                } else if (key_Param.contains("CRC") && key_Param.contains("EEP")) {
                    String[] af_split = key_Param.split(":");
                    if (!"\"\"".equals(af_split[1])) {
                        String af_value = af_split[1];
                        af_value = af_value.substring(1, af_value.length() - 1);
                        CRC_EEP_Param = Integer.parseInt(af_value);
                    }
                } else if (key_Param.contains("AF") && key_Param.contains("FAIL")) {
                    String[] af_split = key_Param.split(":");
                    if (!"\"\"".equals(af_split[1])) {
                        String af_value = af_split[1];
                        af_value = af_value.substring(1, af_value.length() - 1);
                        AF_FAIL_Param = Integer.parseInt(af_value);
                    }
                } else if (key_Param.contains("AF") && key_Param.contains("INFO")) {
                    Log.i(TAG, "[afTest] key : " + key_Param);
                    String[] af_info = key_Param.split(":");
                    Log.i(TAG, "[afTest] af_info[] : " + Arrays.toString(af_info));
                    if (!"\"\"".equals(af_info[1])) {
                        // AF info spans two comma-separated tokens: code and hall value
                        String af_code = af_info[1].substring(1, af_info[1].length());
                        // This reads the token after the current one, so the AF info entry expects
                        // a following token in the line.
                        String af_hall = splitTem[i + 1].substring(0, splitTem[i + 1].length() - 1);
                        Log.i(TAG, "[afTest] af_code : " + af_code + " af_hall : " + af_hall);
                        AF_INFO_Param = af_code + ", " + af_hall;
                        Log.i(TAG, "[afTest] AF_INFO_Param : " + AF_INFO_Param);
                    }
                }
            }
            // All seven counters and the AF info string go into one snapshot; tokens that were
            // absent contribute 0 or "null".
            mCamParamList = new CamParam(I2C_AF_Param, I2C_OIS_Param, I2C_SEN_Param, MIPI_SEN_Param, I2C_EEP_Param, CRC_EEP_Param, AF_FAIL_Param, AF_INFO_Param);
        }
        return mCamParamList;
    }

    /**
     * Immutable snapshot of one FRONT_HWPARAM reading; getDiff() reads its fields directly to
     * compute after-minus-before values.
     */
    class CamParam {
        private int I2C_AF;
        private int I2C_OIS;
        private int I2C_SEN;
        private int MIPI_SEN;
        private int I2C_EEP;
        private int CRC_EEP;
        private int AF_FAIL;
        private String AF_INFO;

        public CamParam(int I2C_AF, int I2C_OIS, int I2C_SEN, int MIPI_SEN, int I2C_EEP, int CRC_EEP, int AF_FAIL, String AF_INFO) {
            this.I2C_AF = I2C_AF;
            this.I2C_OIS = I2C_OIS;
            this.I2C_SEN = I2C_SEN;
            this.MIPI_SEN = MIPI_SEN;
            this.I2C_EEP = I2C_EEP;
            this.CRC_EEP = CRC_EEP;
            this.AF_FAIL = AF_FAIL;
            this.AF_INFO = AF_INFO;
        }

        @Override
        public String toString() {
            return "CamParam{" +
                    "I2C_AF=" + I2C_AF +
                    ", I2C_OIS=" + I2C_OIS +
                    ", I2C_SEN=" + I2C_SEN +
                    ", MIPI_SEN=" + MIPI_SEN +
                    ", I2C_EEP=" + I2C_EEP +
                    ", CRC_EEP=" + CRC_EEP +
                    ", AF_FAIL=" + AF_FAIL +
                    ", AF_INFO=" + AF_INFO +
                    '}';
        }
    }

    /**
     * Releases the camera, recorder and shutter sound, stops the automatic retry loop, then
     * deletes any image path received from request code 1 and asks the media scanner to refresh
     * its folder.
     */
    @Override
    protected void onDestroy() {
        // Preview callbacks are cleared and the preview stopped before release; releaseCamera()
        // afterwards finds mCamera null and does nothing.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        releaseCamera();
        recorder.release();
        mShutterSound.release();
        // Pending message 0 is removed so a scheduled capture cannot run after destruction.
        if (isAuto) {
            mHandler.removeMessages(0);
            mHandler.removeCallbacks(null);
        }
        if (m_path != null) {
            String m_arr[] = m_path.split("/");
            String tmp_path = "/";
            // Rebuilds the parent folder from the path pieces: "/storage/x/a.jpg" splits into "",
            // "storage", "x", "a.jpg", giving "//storage/x/"; java.io.File collapses the doubled
            // slash when combined with "a.jpg".
            for (int i = 0; i < m_arr.length - 1; i++) {
                tmp_path = tmp_path + m_arr[i] + "/";
            }

            String m_fileName = m_arr[m_arr.length - 1];
            File m_file = new File(tmp_path, m_fileName);
            if (m_file.exists()) {
                m_file.delete();
            }

            // From API level N the folder is scanned with MediaScannerConnection; older levels
            // broadcast ACTION_MEDIA_MOUNTED for the folder URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                MediaScannerConnection.scanFile(this, new String[]{Uri.parse("file://" + tmp_path).getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(TAG, "onScanCompleted");
                    }
                });
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + tmp_path)));
            }
        }
        super.onDestroy();
    }

    /**
     * Same folder rebuild and rescan as onDestroy, without deleting the file.
     */
    private void mediaScanner() {
        if (m_path != null) {
            String m_arr[] = m_path.split("/");
            String tmp_path = "/";
            for (int i = 0; i < m_arr.length - 1; i++) {
                tmp_path = tmp_path + m_arr[i] + "/";
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                MediaScannerConnection.scanFile(this, new String[]{Uri.parse("file://" + tmp_path).getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(TAG, "onScanCompleted");
                    }
                });
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + tmp_path)));
            }

        }
    }

    /**
     * Returns true when the front camera is absent according to either
     * DeviceInfoManager.mCameraFront or the system feature flag.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager mDm, GDBundle bundle) {
        // The mDm and bundle arguments are not read.
        return !DeviceInfoManager.mCameraFront || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH:
                Log.i(TAG, "onKeyDown : KEYCODE_MENU");
                // Menu and app-switch keys open the full-screen fail popup once and are consumed;
                // a second press while it exists does nothing.
                if (mPopupWindow == null) {
                    popupView = getLayoutInflater().inflate(R.layout.result_popup_fail, null);
                    mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mPopupWindow.setAnimationStyle(-1);
                    mPopupWindow.showAtLocation(popupView, Gravity.CENTER, 0, -100);
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Back closes the popup if shown and still passes the key to the base class.
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the pass, fail and skip buttons; for other views the base handler runs, and the
     * slide-count, message and finish steps below run for every click.
     */
    @Override
    public void mOnClick(View v) {

        // The module id is read fresh on each click so the recorded result and message carry the
        // current value.
        fmoduleID1 = ModuleCommon.getCameraModuleID(mContext, 11);
        switch (v.getId()) {
            case R.id.btn_fail:
                mTotalResult = "fail";
                setGdResult(ResultType.FAIL, FW_front_cam, FW_front_cam_factory, mFrontFwChkResult, mCamMotorSlideCntTotal, fmoduleID1);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_pass:
                mTotalResult = "pass";
                setGdResult(ResultType.PASS, FW_front_cam, FW_front_cam_factory, mFrontFwChkResult, mCamMotorSlideCntTotal, fmoduleID1);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_skip:
                mTotalResult = "skip";
                setGdResult(ResultType.USKIP, FW_front_cam, FW_front_cam_factory, mFrontFwChkResult, mCamMotorSlideCntTotal, fmoduleID1);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }

        // setGdResult above has already run, so the stored result keeps the previous slide count
        // while the message below carries the new before_after total.
        mCamMotorSlideCntAfterPreview = getSlideMotorCnt();
        mCamMotorSlideCntTotal = mCamMotorSlideCntB4Preview + "_" + mCamMotorSlideCntAfterPreview;
        Log.i(TAG, "mCamMotorSlideCntTotal :" + mCamMotorSlideCntTotal);

        String msgString = "CameraFront" + "||" + mTotalResult + "&&" + mFrontFwChk + "&&" + mCamMotorSlideCntTotal + "&&" + fmoduleID1;
        Log.i(TAG, "Camera Front Test Finish");
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        // The popup is dismissed first so it does not outlive the finishing activity.
        finish();
        sendDiagResult(msgString);
    }

    /**
     * After the base check, a missing front-camera feature ends the test as NA; otherwise the
     * camera is opened here rather than in onCreate, so it is reacquired whenever the activity
     * resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (handleOnResume()) {
            return;
        }
        if (!hasCamera(MobileDoctor_Manual_Camera_Front.this)) {
            fmoduleID1 = ModuleCommon.getCameraModuleID(mContext, 11);
            mTotalResult = "na";
            setGdResult(ResultType.NA, FW_front_cam, FW_front_cam_factory, mFrontFwChkResult, mCamMotorSlideCntTotal, fmoduleID1);
            Log.i(TAG, "[total count] na");

            String msgString = "CameraFront" + "||" + mTotalResult + "&&" + mFrontFwChk + "&&" + mCamMotorSlideCntTotal + "&&" + fmoduleID1;
            Log.i(TAG, "Camera Front Test Finish");
            finish();
            sendDiagResult(msgString);
        } else {
            // With sCzr set on a model containing "T86" the preview is skipped and the external
            // camera test decides the result through request code 2.
            if (sCzr && android.os.Build.MODEL.contains("T86")) {
                Common.getHtmlPath(mContext, "qrtest");
                callCmdFac();
            } else {
                chooseCamera();
                if (isAuto) {
                    capture.setVisibility(View.INVISIBLE);
                    // The pending-message check keeps repeated resumes from starting a second
                    // retry loop; the first attempt runs two seconds after the camera is opened.
                    if (!mHandler.hasMessages(0)) mHandler.sendEmptyMessageDelayed(0, 2000);
                }
            }
            // Applied on every resume, since the system bars can reappear while the activity is
            // paused.
            setFullScreen();
        }
    }

    /**
     * Checks only camera id 1: returns 1 if it faces front, -1 if it faces another way, and -99 if
     * the query throws.
     */
    private int findCamera() {
        int cameraId = -1;
        try {
            Log.i(TAG, "numberOfCameras : " + Camera.getNumberOfCameras());
            CameraInfo cameraInfo = new CameraInfo();
            Camera.getCameraInfo(1, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = 1;
                Log.i(TAG, "This is FrontCamera : " + cameraId);
            }
            return cameraId;
        } catch (Exception e) {
            Log.e(TAG, "findCamera eff");
            e.printStackTrace();
            // -99 is distinct from -1 so onCreate can end the test immediately, while -1 reaches
            // chooseCamera() and fails there.
            return -99;
        }
    }

    /**
     * Must run after setContentView, since it looks up the preview container and capture button in
     * that layout.
     */
    public void initialize() {
        cameraPreview = (LinearLayout) findViewById(R.id.camera_preview);
        // The camera is still null at this point; chooseCamera() supplies it later through
        // refreshCamera().
        mPreview = new CameraPreview(mContext, mCamera);
        cameraPreview.addView(mPreview);

        capture = (Button) findViewById(R.id.button_capture);
        capture.setOnClickListener(captrureListener);

        sCzr = Common.camVersionCheck(mContext);
        Log.i(TAG, "Support_Czr = " + sCzr);
    }

    /**
     * Starts the external camera test with request code 2, asking for a "PRE" test of the front
     * camera; a security or missing-activity exception is only logged, so no result arrives in
     * that case.
     */
    public void callCmdFac() {
        intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.CameraTestActivity");
        intent.putExtra("testtype", "PRE");
        intent.putExtra("arg1", "front");
        try {
            startActivityForResult(intent, 2);
        } catch (SecurityException e) {
            Log.i(TAG, "MobileDoctor_Manual_Camera_Front SecurityException exception");
        } catch (ActivityNotFoundException anfe) {
            Log.i(TAG, "ActivityNotFoundException exception");
        }
    }

    /**
     * Subtracts the before snapshot from the after snapshot for each counter; for example I2C_AF
     * before 2 and after 5 gives 3. If either snapshot is missing, every counter reports -1 and AF
     * info reports "null". The values are sent as one OPEN_CAM_RESULT notification.
     */
    public void getDiff() {
        if (mCamParamList_before != null && mCamParamList_after != null) {
            I2C_AF_RESULT = mCamParamList_after.I2C_AF - mCamParamList_before.I2C_AF;
            I2C_OIS_RESULT = mCamParamList_after.I2C_OIS - mCamParamList_before.I2C_OIS;
            I2C_SEN_RESULT = mCamParamList_after.I2C_SEN - mCamParamList_before.I2C_SEN;
            MIPI_SEN_RESULT = mCamParamList_after.MIPI_SEN - mCamParamList_before.MIPI_SEN;
            I2C_EEP_RESULT = mCamParamList_after.I2C_EEP - mCamParamList_before.I2C_EEP;
            CRC_EEP_RESULT = mCamParamList_after.CRC_EEP - mCamParamList_before.CRC_EEP;
            AF_FAIL_RESULT = mCamParamList_after.AF_FAIL - mCamParamList_before.AF_FAIL;
            // AF info is text, so the latest reading is reported instead of a difference.
            AF_INFO_RESULT = mCamParamList_after.AF_INFO;
        } else {
            Log.i(TAG, "mCamParamList null");
            I2C_AF_RESULT = -1;
            I2C_OIS_RESULT = -1;
            I2C_SEN_RESULT = -1;
            MIPI_SEN_RESULT = -1;
            I2C_EEP_RESULT = -1;
            CRC_EEP_RESULT = -1;
            AF_FAIL_RESULT = -1;
            AF_INFO_RESULT = "null";
        }
        sendDiagMessage(new GDNotiBundle("OPEN_CAM_RESULT")
                .putInt("CAM_I2C_AF_RESULT", I2C_AF_RESULT)
                .putInt("CAM_I2C_OIS_RESULT", I2C_OIS_RESULT)
                .putInt("CAM_I2C_SEN_RESULT", I2C_SEN_RESULT)
                .putInt("CAM_MIPI_SEN_RESULT", MIPI_SEN_RESULT)
                .putInt("CAM_I2C_EEP_RESULT", I2C_EEP_RESULT)
                .putInt("CAM_CRC_EEP_RESULT", CRC_EEP_RESULT)
                .putInt("CAM_AF_FAIL_RESULT", AF_FAIL_RESULT)
                .putString("CAM_AF_INFO_RESULT", AF_INFO_RESULT)
        );
    }

    /**
     * Request 1 with a file path opens the image viewer; request 2 with RESULT_OK records a pass;
     * any non-OK result code records a failure and then shows the fail layout with pass, fail and
     * skip buttons.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG, "FrontCam_onActivityResult [requestCode] - " + requestCode + " [resultCode] - " + resultCode);
        if (resultCode == RESULT_OK) {

            if (requestCode == 1) {
                // The path comes from the "data_filepath" extra and is later used by onDestroy to
                // delete the file.
                m_path = data.getStringExtra("data_filepath");

                if (m_path != null) {
                    Intent intent = new Intent();
                    intent.setClass(MobileDoctor_Manual_Camera_Front.this, MobileDoctor_Manual_Camera_ImageView.class);
                    intent.putExtra("bg_filepath", m_path);
                    intent.putExtra("CAMERA_TYPE", "FRONT_CAMERA");
                    startActivity(intent);
                    finish();

                }
            } else if (requestCode == 2) {

                // An OK result from the external camera test is taken as a pass without inspecting
                // the returned data.
                fmoduleID1 = ModuleCommon.getCameraModuleID(mContext, 11);
                mTotalResult = "pass";
                setGdResult(ResultType.PASS, FW_front_cam, FW_front_cam_factory, mFrontFwChkResult, mCamMotorSlideCntTotal, fmoduleID1);
                Log.i(TAG, "[total count] pass");

                String msgString = "CameraFront" + "||" + mTotalResult + "&&" + mFrontFwChk + "&&" + mCamMotorSlideCntTotal + "&&" + fmoduleID1;
                Log.i(TAG, "Camera Front Test Finish");
                sendDiagResult(msgString);
                finish();
            }
        } else {

            // Any non-OK result, whatever the request code, records FAIL and sends the message
            // before the fail screen is shown.
            fmoduleID1 = ModuleCommon.getCameraModuleID(mContext, 11);
            mTotalResult = "fail";
            setGdResult(ResultType.FAIL, FW_front_cam, FW_front_cam_factory, mFrontFwChkResult, mCamMotorSlideCntTotal, fmoduleID1);
            Log.i(TAG, "[total count] fail");

            String msgString = "CameraFront" + "||" + mTotalResult + "&&" + mFrontFwChk + "&&" + mCamMotorSlideCntTotal + "&&" + fmoduleID1;
            Log.i(TAG, "CameraFront Test Finish");
            sendDiagResult(msgString);
            finish();

            // The fail layout is set after finish() has been requested, replacing the preview with
            // an error text and all three result buttons.
            setContentView(R.layout.camera_fail);
            failText = (TextView) findViewById(R.id.camera_fail_comment);
            failText.setText(R.string.auto_camera_open_error);
            Button pass = (Button) findViewById(R.id.btn_pass);
            Button fail = (Button) findViewById(R.id.btn_fail);
            Button skip = (Button) findViewById(R.id.btn_skip);
            pass.setVisibility(View.VISIBLE);
            fail.setVisibility(View.VISIBLE);
            skip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the camera chosen by findCamera(), replacing any camera already held, and wires it
     * into the preview; a negative id ends the test as a failure. mHandler calls it again between
     * automatic capture attempts.
     */
    public void chooseCamera() {
        Log.i(TAG, " chooseCamera()" + "_cameraId : " + cameraId);
        try {
            if (cameraId < 0) {

                fmoduleID1 = ModuleCommon.getCameraModuleID(mContext, 11);
                mTotalResult = "fail";
                setGdResult(ResultType.FAIL, FW_front_cam, FW_front_cam_factory, mFrontFwChkResult, mCamMotorSlideCntTotal, fmoduleID1);
                Log.i(TAG, "[total count] fail");

                String msgString = "CameraFront" + "||" + mTotalResult + "&&" + mFrontFwChk + "&&" + mCamMotorSlideCntTotal + "&&" + fmoduleID1;
                Log.i(TAG, "Camera Front Test Finish bcos findCamera is under 0");
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                }
                finish();
                sendDiagResult(msgString);

            } else {
                // A held camera must be released before Camera.open, which cannot open a camera
                // that is still in use.
                releaseCamera();
                mCamera = Camera.open(cameraId);

                mCameraParameter = mCamera.getParameters();

                // The focus mode read here decides whether the capture listener runs autofocus
                // first.
                AutoFocusMode = mCameraParameter.getFocusMode();
                // A new callback is built for each opened camera.
                mPicture = getPictureCallback();
                mPreview.refreshCamera(mCamera);
                Log.i(TAG, "Success Camera open for cameraId : " + cameraId);

                // Rotates the preview by 90 degrees to suit portrait display.
                mCamera.setDisplayOrientation(90);

            }
        } catch (Exception e) {
            Log.i(TAG, "ysyoon !! ");
            e.printStackTrace();

            // In automatic mode an open failure is only logged, so the next handler cycle can try
            // again; otherwise the test ends as a failure.
            if (isAuto) {
                Log.i(TAG, "chooseCamera Exception try Again!!");
            } else {
                fmoduleID1 = ModuleCommon.getCameraModuleID(mContext, 11);
                mTotalResult = "fail";
                setGdResult(ResultType.FAIL, FW_front_cam, FW_front_cam_factory, mFrontFwChkResult, mCamMotorSlideCntTotal, fmoduleID1);
                Log.i(TAG, "[total count] fail");

                String msgString = "CameraFront" + "||" + mTotalResult + "&&" + mFrontFwChk + "&&" + mCamMotorSlideCntTotal + "&&" + fmoduleID1;
                Log.i(TAG, "Camera Front Test Finish bcos Open camera fail. need change camera module!!!  error:" + e);
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                }
                finish();
                sendDiagResult(msgString);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "Camera onPause");
    }

    /**
     * Returns true only when the system reports a front-camera feature.
     */
    private boolean hasCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Builds the JPEG callback: the image is written to a new file under /sdcard/GD_Camera and its
     * path passed to the image viewer, which continues the test.
     */
    private PictureCallback getPictureCallback() {
        PictureCallback picture = new PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Assigning the file here, before the write, is what stops the mHandler retry
                // loop.
                pictureFile = getOutputMediaFile();
                // A null file means the picture folder could not be created; the image is dropped
                // and no result is recorded here.
                if (pictureFile == null) {
                    Log.i(TAG, "pictureFile is null !!! ");
                    return;
                }
                int fileSize = Integer.parseInt(String.valueOf(pictureFile.length() / 1024));
                Log.i(TAG, "fileSize : " + fileSize);

                try {
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    fos.write(data);
                    fos.close();
                    String filepath = pictureFile.getAbsolutePath();
                    Log.i(TAG, "getDirectoryPath : " + filepath);
                    Log.i(TAG, "mCamMotorSlideCntB4Preview :" + mCamMotorSlideCntB4Preview);

                    if (filepath != null) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, MobileDoctor_Manual_Camera_ImageView.class);
                        intent.putExtra("bg_filepath", filepath);
                        intent.putExtra("CAMERA_TYPE", "FRONT_CAMERA");
                        // The viewer receives the pre-preview slide count, not the before_after
                        // total.
                        intent.putExtra("mCamMotorSlideCnt", mCamMotorSlideCntB4Preview);

                        // On these model codes the after snapshot is read and the counter
                        // differences sent before the viewer opens.
                        if (android.os.Build.MODEL.contains("S911") || android.os.Build.MODEL.contains("S916")
                                || android.os.Build.MODEL.contains("S918") || android.os.Build.MODEL.contains("F731")
                                || android.os.Build.MODEL.contains("F946") || android.os.Build.MODEL.contains("S921")
                                || android.os.Build.MODEL.contains("S926") || android.os.Build.MODEL.contains("S928")
                                || android.os.Build.MODEL.contains("F741") || android.os.Build.MODEL.contains("F956")
                                || android.os.Build.MODEL.contains("S931") || android.os.Build.MODEL.contains("S936")
                                || android.os.Build.MODEL.contains("S938")) {
                            parseParam(false);
                            getDiff();

                        }

                        // The viewer is started before this activity finishes, so the verdict is
                        // made on the viewer screen.
                        startActivity(intent);
                        finish();
                    }
                } catch (IOException e) {
                    // A failed write ends the test as FAIL with a result message.
                    Log.i(TAG, "picture write fail : " + e);
                    fmoduleID1 = ModuleCommon.getCameraModuleID(mContext, 11);
                    mTotalResult = "fail";
                    setGdResult(ResultType.FAIL, FW_front_cam, FW_front_cam_factory, mFrontFwChkResult, mCamMotorSlideCntTotal, fmoduleID1);
                    String msgString = "CameraFront" + "||" + mTotalResult + "&&" + mFrontFwChk + "&&" + mCamMotorSlideCntTotal + "&&" + fmoduleID1;
                    sendDiagResult(msgString);
                    finish();
                }

            }
        };
        return picture;
    }

    /**
     * Returns /sdcard/GD_Camera/IMG_yyyyMMdd_HHmmss.jpg, creating the folder if needed, or null if
     * it cannot be created.
     */
    private static File getOutputMediaFile() {
        File mediaStorageDir = new File("/sdcard/", "GD_Camera");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.i(TAG, "mediaStorageDir mkdirs fail !!! ");
                return null;
            }
        }
        // The name has one-second resolution, so two captures in the same second map to the same
        // file and the later write replaces the earlier one.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        return mediaFile;
    }

    /**
     * Releases and clears mCamera; a no-op when no camera is held.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode, so swiped-in bars hide again
     * by themselves.
     */
    public void setFullScreen() {
        final int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = 0x00001000;

        final int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // The flags are set on the root view of the content area.
        final View decorView = findViewById(android.R.id.content).getRootView();
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Reads the slide-motor count through a shell "cat" and returns the first output line; for
     * output "12\n" it returns "12". An empty output, such as when the command fails, returns an
     * empty string.
     */
    private String getSlideMotorCnt() {
        String[] cmdString = {"sh", "-c", "cat /efs/CamMotorSlideCnt"};
        String out = shellCommand(cmdString);
        Log.i(TAG, "getSlideMotorCnt : " + out);

        String[] arrayOfString = out.split("\n");
        Log.i(TAG, "result[0] : " + arrayOfString[0]);
        return arrayOfString[0];
    }


    /**
     * Runs the command and collects its standard output line by line, each line followed by "\n";
     * on an exception it logs the first two command elements and returns whatever was read so far,
     * possibly an empty string.
     */
    public static String shellCommand(String[] command) {
        StringBuffer output = new StringBuffer();
        Process hProcess;
        try {
            hProcess = Runtime.getRuntime().exec(command);

            BufferedReader hReader = new BufferedReader(new InputStreamReader(hProcess.getInputStream()));
            String line = "";
            while ((line = hReader.readLine()) != null) {
                output.append(line + "\n");
            }

            // The process is destroyed once its output reaches end of stream.
            hProcess.destroy();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.i(TAG, "Unable to execute [" + command[0] + "] command");
            Log.i(TAG, "Unable to execute [" + command[1] + "] command");
        }

        return output.toString();
    }

    /**
     * Records the result with its firmware, slide-count and module-id values under the "AJ" /
     * "Front" result text. On the listed model codes it first takes a new after snapshot and sends
     * the counter differences, so each recorded result also triggers an OPEN_CAM_RESULT message.
     */
    private void setGdResult (Defines.ResultType resType, String FW_front_cam, String FW_front_cam_factory, String mFrontFwChkResult, String mCamMotorSlideCntTotal, String fmoduleID1) {
        if (android.os.Build.MODEL.contains("S911") || android.os.Build.MODEL.contains("S916")
                || android.os.Build.MODEL.contains("S918") || android.os.Build.MODEL.contains("F731")
                || android.os.Build.MODEL.contains("F946") || android.os.Build.MODEL.contains("S921")
                || android.os.Build.MODEL.contains("S926") || android.os.Build.MODEL.contains("S928")
                || android.os.Build.MODEL.contains("F741") || android.os.Build.MODEL.contains("F956")
                || android.os.Build.MODEL.contains("S931") || android.os.Build.MODEL.contains("S936")
                || android.os.Build.MODEL.contains("S938")) {
            parseParam(false);
            getDiff();
        }

        GdResultTxt gdResultTxt = new GdResultTxt("AJ", "Front", Utils.getResultString(resType));
        gdResultTxt.addValue("Result_Front_FW", FW_front_cam);
        gdResultTxt.addValue("Result_Front_FW_Factory", FW_front_cam_factory);
        gdResultTxt.addValue("Result_Front_FW_Result", mFrontFwChkResult);
        gdResultTxt.addValue("SlideMotorCount", mCamMotorSlideCntTotal);
        gdResultTxt.addValue("CameraModuleId", fmoduleID1);

        // The result string derived from the result type is passed both to the builder and,
        // earlier, to the result text.
        setResult(resType, new GdResultTxtBuilder(this, Utils.getResultString(resType), getDiagCode(), "", gdResultTxt));
    }

    /**
     * Records FAIL with every detail value empty, leaving the current firmware and slide-count
     * fields out of the result text.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(ResultType.FAIL, "", "", "", "", "");
    }

    /**
     * Base-class entry point; ignores the bundle and sub type and records the result with the
     * current firmware, slide-count and module-id fields.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int resultSubType) {
        setGdResult(resultType, FW_front_cam, FW_front_cam_factory, mFrontFwChkResult, mCamMotorSlideCntTotal, fmoduleID1);
    }

}
