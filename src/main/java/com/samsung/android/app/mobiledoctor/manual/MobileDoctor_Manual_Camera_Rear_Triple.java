/*
 * Runs a manual diagnostic for a third rear camera: it decides whether the device has one,
 * launches an external camera test, and turns the outcome into a pass, fail, skip, NS or NA result
 * for the host. onCreate runs checkQR and init, and any not-supported case is thrown as
 * FileNotFoundException and reported as NS. onResume reports NS when no third rear camera is
 * flagged; otherwise it picks a QR-script launch (callCmdTos or callCmdCzr) or a direct camera
 * test (callCmdFac). The outcome arrives through onActivityResult or the manual buttons in
 * mOnClick, which set the result, send it and finish. For some models, hardware error counters
 * from a sysfs node are snapshotted before and after the test and their differences are reported.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.GdSystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import com.samsung.android.compat.SemCompat;

/**
 * Rear Triple Camera Test Activity class (QR Test)
 */
@DiagnosticsUnitAnno(
        DiagCode = "AJ8",
        DiagOrder = 30230,
        DiagType = DiagType.MANUAL,
        Repair = false
)
public class MobileDoctor_Manual_Camera_Rear_Triple extends MobileDoctorBaseActivity {
    private static final String TAG = MobileDoctor_Manual_Camera_Rear_Triple.class.getSimpleName();
    /**
     * Sysfs node read by parseParam. It holds one line of comma-separated "key":"value" pairs with
     * per-camera hardware counters, which parseEachCam turns into a CamParam.
     */
    private static final String REAR3_HWPARAM = "/sys/class/camera/rear/rear3_hwparam";

    private String m_strCameraPackage = "null";

    private Context mContext;
    private TextView failText;
    /**
     * Counter snapshot taken in onResume before the external test starts. It is null when the node
     * line was empty or when the model is outside the list that takes snapshots.
     */
    private CamParam mCamParamList_before;
    /**
     * Counter snapshot taken in setGdResult after the test; getDiff subtracts the before snapshot
     * from it.
     */
    private CamParam mCamParamList_after;
    View popupView;
    /**
     * Launch intent for the non-QR path, filled and started by callCmdFac.
     */
    Intent intent = new Intent();
    private PopupWindow mPopupWindow;
    private String m_path;
    /**
     * Static, so it outlives this activity instance. init and onIsNotTestDisable only ever set it
     * to true, and onResume reads it to choose between the not-supported path and the real test.
     */
    public static boolean mCameraRearTriple = false;
    /**
     * True when Common.camVersionCheck allows the QR-script camera path. It is set in checkQR and
     * again in init, and onResume reads it to choose callCmdTos/callCmdCzr over callCmdFac.
     */
    private boolean sCzr = false;
    /**
     * Lower bound of the time window deleteImgFile uses to find the image captured during this
     * test; init resets it as its last step.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Set from a system property only on models where Common.isJDMmodel is true. It forces the
     * triple-camera flag in init and the rear_3 argument in callCmdFac.
     */
    private boolean JDMprop4rear3rdCam = false;

    /**
     * Module ID sent with every result; it stays "na" until ModuleCommon.getCameraModuleID fills
     * it.
     */
    private String moduleID3 = "na";
    private String mTotalResult; //final result

    /**
     * Per-counter differences computed by getDiff (after minus before), or -1 each when a snapshot
     * is missing.
     */
    private int I2C_AF_RESULT = 0;
    private int I2C_OIS_RESULT = 0;
    private int I2C_SEN_RESULT = 0;

    private int MIPI_SEN_RESULT = 0;

    private int I2C_EEP_RESULT = 0;
    private int CRC_EEP_RESULT = 0;

    private int AF_FAIL_RESULT = 0;
    /**
     * AF info text copied from the after snapshot only; it is not diffed.
     */
    private String AF_INFO_RESULT = "null";

    /**
     * Used only to format the deleteImgFile window bounds for the log.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    public final static String DCIM = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";

    /**
     * Static flag sent to the host in the CHECK_QR message. checkQR only ever lowers it to 0, so
     * once cleared it stays 0 for the rest of the process. onResume uses it to choose between the
     * QR and non-QR layouts.
     */
    public static int use_QR = 1;

    /**
     * Does nothing more when the base handleOnCreate returns true. Otherwise it runs checkQR and
     * init. init and the excepted-test check both signal "not supported" by throwing
     * FileNotFoundException, and the catch turns that into an NS result, a
     * "CameraRearTrip||na&&<module ID>" message and finish().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (handleOnCreate()) {
            return;
        }

        m_strCameraPackage = "com.sec.factory.camera";
        mContext = this;

        try {
            if (!isExceptedTest(getDiagCode())) {
                checkQR();
                init();
            } else throw new FileNotFoundException();
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            // During the sequential all-camera test moduleID3 keeps its default "na", so the
            // message reads "CameraRearTrip||na&&na".
            if(!MobileDoctor_Manual_Camera_Sequential_Test.mCameraAllTest)
                moduleID3 = ModuleCommon.getCameraModuleID(mContext, 3); //rear3rd camera module ID

            Log.i(TAG, "Not Support rear Trip camera feature - N/A");

            Log.i(TAG, "Camera Trip Test Finish");
            // finish() only requests teardown; the NS result below is still set and sent in this
            // call.
            finish();
            mTotalResult = "na";
            setGdResult(ResultType.NS ,moduleID3);
            sendDiagResult("CameraRearTrip" + "||" + mTotalResult + "&&" + moduleID3);
            Log.i(TAG, "[total count] " + "na");

            Log.i(TAG, "FileNotFoundException");
        }
    }

    /**
     * Static check that needs no activity instance. It returns true for a G970 model whose caminfo
     * line is empty, and otherwise true unless a third rear camera is detected. Because
     * mCameraRearTriple is static and never cleared here, a detection by any earlier call keeps
     * this method returning false.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle) {
        Boolean JDMprop4rear3rdCam = false;
        if (Common.isJDMmodel()) {
            String pf_rearTrip = GdSystemProperties.get("sys.rearcamera3rd.support");
            Log.i(TAG, "[JDM] sys.rearcamera3rd.support : " + pf_rearTrip);
            JDMprop4rear3rdCam = "1".equals(pf_rearTrip);
        }

        String rearTripCameraInfo = Utils.readOneLine("/sys/class/camera/rear/rear3_caminfo");
        Log.i(TAG, "rearTripCameraInfo : " + rearTripCameraInfo);
        if (((rearTripCameraInfo == null) || rearTripCameraInfo.isEmpty()) && Build.MODEL.contains("G970")) {
            return true;
        }

        // && binds tighter than ||, so this reads as (info non-null and containing "VALID=Y") or
        // any listed model or the JDM property. A listed model therefore counts as having the
        // camera even when the info line is null.
        if (rearTripCameraInfo != null && rearTripCameraInfo.contains("VALID=Y") || Build.MODEL.contains("A75") || Build.MODEL.contains("A92")
                || Build.MODEL.contains("G887") || Build.MODEL.contains("A505") || Build.MODEL.contains("G97")
                || Build.MODEL.contains("F90") || Build.MODEL.contains("SCV44") || Build.MODEL.contains("G770") || Build.MODEL.contains("M115") || Build.MODEL.contains("A115")
                || JDMprop4rear3rdCam)
            mCameraRearTriple = true;

        return !mCameraRearTriple;
    }

    /**
     * Runs on each resume once the base handler declines. Without a detected third rear camera it
     * reports NS and finishes. With one it picks the launch path: the QR/script camera when sCzr
     * is set, or else a fail-style layout with manual pass, fail and skip buttons plus an
     * immediate callCmdFac launch.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (handleOnResume()) {
            return;
        }

        if (!mCameraRearTriple) {
            moduleID3 = ModuleCommon.getCameraModuleID(mContext, 3); //rear3rd camera module ID

            Log.i(TAG, "Not Support rear Trip camera feature - N/A");

            Log.i(TAG, "Camera Trip Test Finish");
            finish();
            mTotalResult = "na";
            setGdResult(ResultType.NS, moduleID3);
            sendDiagResult("CameraRearTrip" + "||" + mTotalResult + "&&" + moduleID3);
            Log.i(TAG, "[total count] " + "na");

        } else {

            // For these models the before snapshot of the counters is taken here, so setGdResult
            // can diff it against the after snapshot once a result is reported.
            if (Build.MODEL.contains("S911") || Build.MODEL.contains("S916") || Build.MODEL.contains("S918") || Build.MODEL.contains("F731") || Build.MODEL.contains("F946")
                    || Build.MODEL.contains("S921") || Build.MODEL.contains("S926") || Build.MODEL.contains("S928") || Build.MODEL.contains("F741") || Build.MODEL.contains("F956")
                    || Build.MODEL.contains("S931") || Build.MODEL.contains("S936") || Build.MODEL.contains("S938")) {
                parseParam(true);
            }

            if (sCzr) {
                // use_QR comes from checkQR, which onCreate runs before this method.
                if (use_QR == 1) {
                    setContentView(R.layout.cam_czr_test);
                    setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_TRIP_QR_TEST), getResources().getString(R.string.start_diagnosis));
                } else {
                    setContentView(R.layout.cam_not_qr_test);
                    setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_TRIP_CAM), getResources().getString(R.string.start_diagnosis));
                }
                setResultPopupStyle(ResultPopupStyle.FAIL);
                // Keeps the display on while the screen waits for the user to press start.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // Build.VERSION.SDK_INT and SemCompat.SEM_FIRST_SDK_INT must both be at least
                // TIRAMISU for the service-center camera entry; any other case takes the
                // cameralyzer path.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && SemCompat.SEM_FIRST_SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Log.i(TAG, "support_FACAM");
                    callCmdTos();

                } else {
                    Log.i(TAG, "support_CZR");
                    callCmdCzr();
                }
            } else {
                // No QR path: this layout's buttons let the tester report by hand through mOnClick
                // while the external camera test runs.
                setContentView(R.layout.camera_fail);
                failText = findViewById(R.id.camera_fail_comment);
                failText.setText(R.string.auto_camera_open_error);
                Button pass = findViewById(R.id.btn_pass);
                Button fail = findViewById(R.id.btn_fail);
                Button skip = findViewById(R.id.btn_skip);
                pass.setVisibility(View.VISIBLE);
                fail.setVisibility(View.VISIBLE);
                skip.setVisibility(View.VISIBLE);
                Log.i(TAG, "not_support_CZR");
                callCmdFac();
            }
        }
    }



    /**
     * Decides whether the QR-code capture is used. use_QR drops to 0 for the listed models, when
     * camVersionCheck fails, or when both SDK values are TIRAMISU or newer. The value is then
     * reported to the host before init runs.
     */
    private void checkQR() {
        sCzr = Common.camVersionCheck(mContext);

        if (Build.MODEL.contains("G991N") || Build.MODEL.contains("G996N") || (Build.MODEL.contains("G998N"))
                || Build.MODEL.contains("S901N") || Build.MODEL.contains("S906N") || (Build.MODEL.contains("S908N"))
                || Build.MODEL.contains("F721N") || Build.MODEL.contains("F936N") || !sCzr
                || ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && SemCompat.SEM_FIRST_SDK_INT >= Build.VERSION_CODES.TIRAMISU))) {
            use_QR = 0; // no qr code
            Log.i(TAG, "use_QR = false");
        }

        //add to pass QR status
        GDNotiBundle gdnoti = new GDNotiBundle("CHECK_QR");
        gdnoti.putInt("USE_QR", use_QR);
        sendDiagMessage(gdnoti);
    }

    /**
     * Checks that the test applies and throws FileNotFoundException for each not-supported case,
     * so onCreate's catch reports NS. The checks run in order: the OQC condition, a running
     * sequential all-camera test, and a G970 model with an empty caminfo line. When none throws,
     * it may set mCameraRearTriple, refreshes sCzr, prepares the qrtest HTML path and restarts the
     * startTime window.
     */
    private void init() throws FileNotFoundException {
        // By the defaults, a missing TARGET_KOREA reads as "false" and a missing PROC_TYPE as
        // "IQC", so both must be stored for this branch to throw. The branch is skipped when both
        // SDK values reach TIRAMISU, and for every listed model.
        if (GdPreferences.get(this, "TARGET_KOREA", "false").contentEquals("true")
                && GdPreferences.get(this, "PROC_TYPE", "IQC").contains("OQC")
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || SemCompat.SEM_FIRST_SDK_INT < Build.VERSION_CODES.TIRAMISU)
                && !Build.MODEL.contains("G991N") && !Build.MODEL.contains("G996N") && (!Build.MODEL.contains("G998N"))
                && !Build.MODEL.contains("S901N") && !Build.MODEL.contains("S906N") && (!Build.MODEL.contains("S908N"))
                && !Build.MODEL.contains("F721N") && !Build.MODEL.contains("F936N")) {

            throw new FileNotFoundException("CameraRearTriple KOR OQC NA");
        }

        if(MobileDoctor_Manual_Camera_Sequential_Test.mCameraAllTest) {
            Log.i(TAG, "mCameraAllTest : Rear Triple camera");
            throw new FileNotFoundException("mCameraAllTest : NS Rear Triple camera");
        }

        // Same property check as onIsNotTestDisable, but the result goes into the instance field
        // that callCmdFac also reads.
        if (Common.isJDMmodel()){
            String pf_rearTrip = GdSystemProperties.get("sys.rearcamera3rd.support");
            Log.i(TAG, "[JDM] sys.rearcamera3rd.support : " + pf_rearTrip);

            JDMprop4rear3rdCam = "1".equals(pf_rearTrip);
        }

        String rearTripCameraInfo = Utils.readOneLine("/sys/class/camera/rear/rear3_caminfo");
        Log.i(TAG, "rearTripCameraInfo : " + rearTripCameraInfo);
        if (((rearTripCameraInfo == null) || rearTripCameraInfo.isEmpty()) && Build.MODEL.contains("G970"))
            throw new FileNotFoundException("RearTripleCameraInfo is empty");

        // Only sets the flag; a device that fails this test keeps whatever value the static field
        // already holds.
        if (rearTripCameraInfo != null && rearTripCameraInfo.contains("VALID=Y") || Build.MODEL.contains("A75") || Build.MODEL.contains("A92")
                 || Build.MODEL.contains("G887") || Build.MODEL.contains("A505") || Build.MODEL.contains("G97")
                 || Build.MODEL.contains("F90") || Build.MODEL.contains("SCV44") || Build.MODEL.contains("G770") || Build.MODEL.contains("M115") || Build.MODEL.contains("A115")
                 || JDMprop4rear3rdCam) {
            mCameraRearTriple = true;
            Log.i(TAG, "mCameraRearTriple = true");
        }

        // Recomputed after checkQR; the qrtest HTML path is prepared only when the script-based QR
        // page can be used.
        sCzr = Common.camVersionCheck(mContext);
        if (sCzr) {
            Common.getHtmlPath(mContext, "qrtest");
        }

        Log.i(TAG, "Support_Czr = " + sCzr);

        // Restarts the window so deleteImgFile only considers files modified after setup finished.
        startTime = System.currentTimeMillis();
    }

    /**
     * Reads the hardware-parameter line once. Its parse is stored as the before snapshot when
     * front is true, or as the after snapshot when false. onResume is the only caller passing
     * true, and setGdResult the only caller passing false.
     */
    private void parseParam(boolean front) {
        final String rear3Param = Utils.readOneLine(REAR3_HWPARAM);
        Log.i(TAG, "rear3 node info : " + REAR3_HWPARAM);
        if (front) {
            Log.i(TAG, "rear3 before hw_param : " + rear3Param);
            mCamParamList_before = parseEachCam(rear3Param);
        } else {
            Log.i(TAG, "rear3 after hw_param : " + rear3Param);
            mCamParamList_after = parseEachCam(rear3Param);
        }
    }

    /**
     * Turns one hwparam line into a CamParam. Each comma-separated token is matched by substrings
     * of its key, in the branch order shown, and its quoted value loses its first and last
     * character before parsing. For example, the token "I2C_AF":"3" splits on ':' into the quoted
     * key and quoted 3, and substring(1, length-1) leaves 3. An empty line returns null. An absent
     * key, or one whose value is an empty quoted string, keeps the default 0 (or "null" for AF
     * info).
     */
    CamParam parseEachCam(String rear3Param) {
        int I2C_AF_Param = 0;
        int I2C_OIS_Param = 0;
        int I2C_SEN_Param = 0;
        int MIPI_SEN_Param = 0;
        int I2C_EEP_Param = 0;
        int CRC_EEP_Param = 0;
        int AF_FAIL_Param = 0;
        String AF_INFO_Param = "null";

        CamParam parseCamList = null;
        if (!"".equals(rear3Param)) {
            String[] paramKeyList = rear3Param.split(",");

            for (int i = 0; i < paramKeyList.length; i++) {
                String key = paramKeyList[i];
                Log.i(TAG, "key _Param : " + key);

                // Tested before the AF FAIL and AF INFO branches, so any key holding both I2C and
                // AF lands here.
                if (key.contains("I2C") && key.contains("AF")) {
                    String rearParams[] = key.split(":");
                    String af_json = rearParams[1];

                    if (!"\"\"".equals(rearParams[1])) {
                        try {
                            Integer i2c_af = Integer.parseInt(af_json.substring(1, af_json.length() - 1));
                            I2C_AF_Param = i2c_af;
                        } catch (NumberFormatException e) {
                            I2C_AF_Param = -1;
                        }
                    }
                } else if (key.contains("I2C") && key.contains("OIS")) {
                    String rearParams[] = key.split(":");
                    String ois_json = rearParams[1];

                    if (!"\"\"".equals(rearParams[1])) {

                        // A non-numeric value here throws NumberFormatException out of this
                        // method, because only the I2C AF branch catches it.
                        Integer i2c_ois = Integer.parseInt(ois_json.substring(1, ois_json.length() - 1));
                        I2C_OIS_Param = i2c_ois;

                    }
                } else if (key.contains("I2C") && key.contains("SEN")) {
                    String rearParams[] = key.split(":");
                    String sen_json = rearParams[1];

                    if (!"\"\"".equals(rearParams[1])) {

                        Integer i2c_sen = Integer.parseInt(sen_json.substring(1, sen_json.length() - 1));
                        I2C_SEN_Param = i2c_sen;

                    }
                } else if (key.contains("MIPI") && key.contains("SEN")) {
                    String rearParams[] = key.split(":");
                    String mipi_json = rearParams[1];

                    if (!"\"\"".equals(rearParams[1])) {

                        Integer mipi_sen = Integer.parseInt(mipi_json.substring(1, mipi_json.length() - 1));
                        MIPI_SEN_Param = mipi_sen;

                    }
                } else if (key.contains("I2C") && key.contains("EEP")) {
                    String rearParams[] = key.split(":");
                    String eep_json = rearParams[1];

                    if (!"\"\"".equals(rearParams[1])) {

                        Integer i2c_eep = Integer.parseInt(eep_json.substring(1, eep_json.length() - 1));
                        I2C_EEP_Param = i2c_eep;

                    }
                } else if (key.contains("CRC") && key.contains("EEP")) {
                    String rearParams[] = key.split(":");
                    String crc_json = rearParams[1];

                    if (!"\"\"".equals(rearParams[1])) {

                        Integer crc_eep = Integer.parseInt(crc_json.substring(1, crc_json.length() - 1));
                        CRC_EEP_Param = crc_eep;

                    }
                } else if (key.contains("AF") && key.contains("FAIL")) {
                    String rearParams[] = key.split(":");
                    String af_fail_json = rearParams[1];

                    if (!"\"\"".equals(rearParams[1])) {

                        Integer af_fail = Integer.parseInt(af_fail_json.substring(1, af_fail_json.length() - 1));
                        AF_FAIL_Param = af_fail;

                    }
                } else if (key.contains("AF") && key.contains("INFO")) {
                    Log.i(TAG, "[afTest] key : " + key);
                    String rearParams[] = key.split(":");
                    Log.i(TAG, "[afTest] af_info[] : " + Arrays.toString(rearParams));

                    if (!"\"\"".equals(rearParams[1])) {
                        // the AF info value itself contains a comma, so its second half is the next token
                        String af_info_code = rearParams[1].substring(1, rearParams[1].length());
                        // The next token holds 34 and the closing quote; dropping the last
                        // character leaves 34, and the two halves are joined as "12, 34". The loop
                        // still visits that next token, but it matches none of the key tests.
                        String af_info_hall = paramKeyList[i + 1].substring(0, paramKeyList[i + 1].length() - 1);

                        Log.i(TAG, "[afTest] af_code : " + af_info_code + " af_hall : " + af_info_hall);

                        String af_info = af_info_code + ", " + af_info_hall;
                        AF_INFO_Param = af_info;

                        Log.i(TAG, "[afTest] AF_INFO_Param : " + AF_INFO_Param);
                    }
                }
            }
            // Built even when no key matched, so a non-empty line yields a snapshot of zeros at
            // worst.
            parseCamList = new CamParam(I2C_AF_Param, I2C_OIS_Param, I2C_SEN_Param, MIPI_SEN_Param, I2C_EEP_Param, CRC_EEP_Param, AF_FAIL_Param, AF_INFO_Param);
        }
        return parseCamList;
    }

    /**
     * Removes files the test left behind before the base teardown. Exception and Error are both
     * caught so that super.onDestroy() always runs.
     */
    @Override
    protected void onDestroy() {
        try {
            // m_path is only set by a requestCode 1 result that carries a data_filepath extra.
            if (m_path != null) {
                //file delete
                String[] aryCapture_Result_Org = m_path.split("/");
                // Rebuilds the parent directory from the path segments. For /a/b/x.jpg the split
                // gives ["", "a", "b", "x.jpg"] and the loop yields "//a/b/". java.io.File
                // normalizes the doubled slash, so the file resolved is /a/b/x.jpg.
                String directory_path = "/";
                for (int lop = 0; lop < aryCapture_Result_Org.length - 1; lop++) {
                    directory_path += aryCapture_Result_Org[lop] + "/";
                }
                String file_name = aryCapture_Result_Org[aryCapture_Result_Org.length - 1];
                File deleteFrontFile = new File(directory_path, file_name);
                if (deleteFrontFile.exists()) {
                    deleteFrontFile.delete();
                }
                // From N on, the directory is rescanned through MediaScannerConnection; older
                // releases get an ACTION_MEDIA_MOUNTED broadcast instead, so the media store drops
                // the deleted image.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    MediaScannerConnection.scanFile(this,
                            new String[]{Uri.parse("file://" + directory_path).getPath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String s, Uri uri) {
                                    Log.i(TAG, "onScanCompleted");
                                }
                            });
                } else {
                    sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + directory_path)));
                }
            }

            String cal_Img_folder_1 = Environment.getExternalStorageDirectory() + "/log/fImage/";
            File deleteFile = new File(cal_Img_folder_1);
            Log.i(TAG, "cal_Img_folder_1: " + cal_Img_folder_1 + " deleteFileName : " + deleteFile.getName());
            // File.delete() removes only an empty directory, so Common.DeleteDir is then called on
            // the same path; the scan broadcast tells the media store that the folder changed.
            if (deleteFile.exists()) {
                deleteFile.delete();

                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(deleteFile);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);

                Common.DeleteDir(cal_Img_folder_1);
            }
        } catch (Exception error) {
            error.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }

        super.onDestroy();
    }


    /**
     * Sets up the start button for the TIRAMISU path. A click launches the factory camera's
     * service-center activity with a QR page set to qrcode off and showimage on, under request
     * code 2. If that launch throws, it retries with the local html home and the qrtest page under
     * request code 3. A missing activity there is only logged, which leaves the user on this
     * screen.
     */
    public void callCmdTos() {

        Button start_Btn = findViewById(R.id.btn_start);

        start_Btn.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i(TAG, "start - qr capture T OS");
                Intent qrTest = new Intent("com.sec.factory.camera.ACTION_CAMERASCRIPT");

                // Repeats onResume's check at click time; the else branch only logs.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && SemCompat.SEM_FIRST_SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                    try {
                        qrTest.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");

                        Log.i(TAG, "This model is normal capture mode");
                        qrTest.putExtra("page", "/ascenter/qrcode.html?facing=R&no=2&qrcode=off&showimage=on");
                        startActivityForResult(qrTest, 2);
                    } catch (Exception e) {
                        Log.i(TAG, "onCreate: not exist activity" + e.getMessage());
                        qrTest.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");
                        qrTest.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
                        qrTest.putExtra("page", "qrtest.html?camid=R&cType=2");
                        qrTest.putExtra("code", "");
                        try {
                            startActivityForResult(qrTest, 3);
                        } catch (ActivityNotFoundException e2) {
                            Log.i(TAG, "ActivityNotFoundException exception");
                        }
                    }

                } else {
                    Log.i(TAG, "callCmdTos SDK NG");
                }
            }
        });
    }

    /**
     * Sets up the start button for the cameralyzer path. From Q on it launches CzrV2Activity with
     * the QR page under request code 2, and on failure falls back to the v2 class with the local
     * html page under request code 3. Before Q, the class, page and request code depend on
     * Common.isNewQRtestmodel and the F700 model. Unlike callCmdTos, an ActivityNotFoundException
     * from the fallback launch is not caught here.
     */
    public void callCmdCzr() {

        Button start_Btn = findViewById(R.id.btn_start);
        start_Btn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "start - qr capture ");
                Intent qrTest = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        qrTest.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");

                        // These are the same models for which checkQR sets use_QR to 0, and here
                        // they get a page with the QR code turned off.
                        if (Build.MODEL.contains("G991N") || Build.MODEL.contains("G996N") || (Build.MODEL.contains("G998N"))
                                || Build.MODEL.contains("S901N") || Build.MODEL.contains("S906N") || (Build.MODEL.contains("S908N"))
                                || Build.MODEL.contains("F721N") || Build.MODEL.contains("F936N")) {
                            Log.i(TAG, "This model is normal capture mode");
                            qrTest.putExtra("page", "/ascenter/qrcode.html?facing=R&no=2&qrcode=off&showimage=on");
                        } else {
                            qrTest.putExtra("page", "/ascenter/qrcode.html?facing=R&no=2");
                        }
                        startActivityForResult(qrTest, 2);
                    } catch (Exception e) {
                        Log.i(TAG, "onCreate: not exist activity" + e.getMessage());
                        qrTest.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
                        qrTest.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
                        qrTest.putExtra("page", "qrtest.html?camid=R&cType=2");
                        qrTest.putExtra("code", "");
                        startActivityForResult(qrTest, 3);
                    }
                } else if (Common.isNewQRtestmodel(mContext)) {
                    qrTest.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
                    qrTest.putExtra("page", "/ascenter/qrcode.html?facing=R&no=2");
                    startActivityForResult(qrTest, 2);
                } else {
                    if (Build.MODEL.contains("F700")) {
                        qrTest.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
                    } else {
                        qrTest.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
                    }
                    // Points the camera app at the html pages under this app's external files
                    // directory.
                    qrTest.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
                    qrTest.putExtra("page", "qrtest.html?camid=R&cType=2");
                    qrTest.putExtra("code", "");
                    startActivityForResult(qrTest, 3);

                }
            }
        });

    }

    /**
     * Launches the non-QR camera test at once from onResume. The target is the first installed of
     * three alternative test apps, checked in a fixed order, or else the factory camera's
     * CameraTestActivity. The "PRE" test type and a camera argument are added, and it starts under
     * request code 2, so onActivityResult reports pass on RESULT_OK and fail otherwise. Launch
     * failures are only logged, leaving the manual buttons as the way to finish.
     */
    public void callCmdFac() {

        boolean jdmCam = Common.isInstallApp(mContext, "com.factory.mmigroup");
        Log.i(TAG, "jdmCam WT : " + jdmCam);
        if (jdmCam) {
            intent.setClassName("com.factory.mmigroup", "com.factory.mmigroup.cameraitem.cameranewitem.CameraApiTwoTest");
        } else {
            jdmCam = Common.isInstallApp(mContext, "com.val.hardware");
            if (jdmCam) {
                Log.i(TAG, "jdm_HC");
                intent.setClassName("com.val.hardware", "com.val.diagnostics.subcamera.SubCameraActivity");
                // SINGLE_TOP reuses that activity instead of stacking a second copy when it is
                // already on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else {
                jdmCam = Common.isInstallApp(mContext, "com.longcheer.midtest");
                if (jdmCam) {
                    Log.i(TAG, "jdm_LongCheer");
                    intent.setClassName("com.longcheer.midtest", "com.longcheer.midtest.camera.CameraTestForSS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                } else
                    intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.CameraTestActivity");
            }
        }

        intent.putExtra("testtype", "PRE");
        intent.putExtra("arg1", "rear_swide");
        // putExtra overwrites the earlier arg1, so listed models and the JDM property send rear_3
        // instead of rear_swide.
        if(Build.MODEL.contains("A305") || Build.MODEL.contains("A505") || Build.MODEL.contains("A705") || Build.MODEL.contains("A750C")
                || Build.MODEL.contains("A606") || Build.MODEL.contains("F90") || Build.MODEL.contains("G887") || Build.MODEL.contains("A207")
                || Build.MODEL.contains("SCV44") || Build.MODEL.contains("M115") || Build.MODEL.contains("A115") || JDMprop4rear3rdCam) {
            intent.putExtra("arg1", "rear_3");
        }

        try {
            startActivityForResult(intent, 2);
        } catch (SecurityException e) {
            Log.i(TAG, "MobileDoctor_Manual_Camera_Triple SecurityException exception");
        } catch (ActivityNotFoundException e) {
            Log.i(TAG, "ActivityNotFoundException exception");
        }
    }

    /**
     * Subtracts the before counters from the after counters, so each value counts what changed
     * during this test; for example, I2C_AF 2 before and 5 after reports 3. If either snapshot is
     * null, every counter becomes -1 and AF info becomes "null". The results go to the host in one
     * OPEN_CAM_RESULT message.
     */
    public void getDiff(){
        if ((mCamParamList_before != null) && (mCamParamList_after != null)) {
            I2C_AF_RESULT = mCamParamList_after.I2C_AF - mCamParamList_before.I2C_AF;
            I2C_OIS_RESULT = mCamParamList_after.I2C_OIS - mCamParamList_before.I2C_OIS;
            I2C_SEN_RESULT = mCamParamList_after.I2C_SEN - mCamParamList_before.I2C_SEN;
            MIPI_SEN_RESULT = mCamParamList_after.MIPI_SEN - mCamParamList_before.MIPI_SEN;
            I2C_EEP_RESULT = mCamParamList_after.I2C_EEP - mCamParamList_before.I2C_EEP;
            CRC_EEP_RESULT = mCamParamList_after.CRC_EEP - mCamParamList_before.CRC_EEP;
            AF_FAIL_RESULT = mCamParamList_after.AF_FAIL - mCamParamList_before.AF_FAIL;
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

        GDNotiBundle gdnoti = new GDNotiBundle("OPEN_CAM_RESULT")
                .putInt("CAM_I2C_AF_RESULT", I2C_AF_RESULT)
                .putInt("CAM_I2C_OIS_RESULT", I2C_OIS_RESULT)
                .putInt("CAM_I2C_SEN_RESULT", I2C_SEN_RESULT)
                .putInt("CAM_MIPI_SEN_RESULT", MIPI_SEN_RESULT)
                .putInt("CAM_I2C_EEP_RESULT", I2C_EEP_RESULT)
                .putInt("CAM_CRC_EEP_RESULT", CRC_EEP_RESULT)
                .putInt("CAM_AF_FAIL_RESULT", AF_FAIL_RESULT)
                .putString("CAM_AF_INFO_RESULT", AF_INFO_RESULT);
        sendDiagMessage(gdnoti);
    }

    /**
     * Handles the external activity's return, first removing the captured image from DCIM whatever
     * the outcome. requestCode 1 with RESULT_OK hands the returned file path to the image viewer
     * and finishes without a result. requestCode 2 or 3 reports pass on RESULT_OK and fail on any
     * other code, then finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Log.i(TAG, "resultCode = " + resultCode + " requestCode : " + requestCode);

        deleteImgFile(DCIM);

        String value = "";

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                m_path = data.getStringExtra("data_filepath");
                // Without a path the activity stays open and no result is sent.
                if (m_path == null)
                    return;

                Intent intent = new Intent();
                intent.setClass(this, MobileDoctor_Manual_Camera_ImageView.class);
                intent.putExtra("bg_filepath", m_path);
                intent.putExtra("CAMERA_TYPE", "REAR_TRIPLE_CAMERA");
                startActivity(intent);
                finish();
            } else if (requestCode == 2||requestCode == 3) {
                moduleID3 = ModuleCommon.getCameraModuleID(mContext, 3); //rear3rd camera module ID
                mTotalResult = "pass";
                setGdResult(ResultType.PASS, moduleID3);
                Log.i(TAG, "[total count] " + "pass");
                value = "CameraRearTrip" + "||" + mTotalResult + "&&" + moduleID3;
                Log.i(TAG, "Triple Camera Test Finish");
                sendDiagResult(value);
                finish();
            }
        } else if (requestCode == 2 || requestCode == 3) {
            moduleID3 = ModuleCommon.getCameraModuleID(mContext, 3); //rear3rd camera module ID
            mTotalResult = "fail";
            setGdResult(ResultType.FAIL, moduleID3);
            Log.i(TAG, "[total count] " + "fail");
            value = "CameraRearTrip" + "||" + mTotalResult + "&&" + moduleID3;
            Log.i(TAG, "Camera Trip Test Finish");
            sendDiagResult(value);
            finish();
        }
    }

    /**
     * Deletes at most one file: the first one listFiles returns whose lastModified is after
     * startTime and not after now. With startTime 1000 and now 5000, a file stamped 3000 is chosen
     * but one stamped exactly 1000 is not. listFiles has no defined order, so with several matches
     * it is unspecified which one goes. A media-scan broadcast then updates the media store.
     */
    private void deleteImgFile(String mFilePath) {

        File folder = new File(mFilePath);
        boolean exists = folder.exists();
        String bcurrent_date;
        String bexpired_date;
        if (exists) {
            File[] list = new File(mFilePath).listFiles();

            long currentRawTime = startTime;
            long expiredRawTime = System.currentTimeMillis();

            bcurrent_date = dateFormat.format(currentRawTime);
            bexpired_date = dateFormat.format(expiredRawTime);


            Log.i(TAG, "currentRawTime : " + currentRawTime + " current_date : " + bcurrent_date);
            Log.i(TAG, "expiredRawTime : " + expiredRawTime + " expired_date : " + bexpired_date);

            File Delete_targetFile = null;
            for (File imgFile : list) {
                if ((currentRawTime < imgFile.lastModified()) && (expiredRawTime >= imgFile.lastModified())) {
                    Delete_targetFile = imgFile;
                    break;
                }
            }
            if (Delete_targetFile != null) {
                Log.i(TAG, "Delete_targetFile.getName() : " + Delete_targetFile.getName());
                boolean bFileDel = Delete_targetFile.delete();
                Log.i(TAG, "bFileDel : " + bFileDel);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(Delete_targetFile);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            }
        }else {
            Log.i(TAG, "no_img_file path : " + mFilePath);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the manual pass, fail and skip buttons of the fail layout. Each records its result;
     * then any showing popup is dismissed, the activity finishes and
     * "CameraRearTrip||<result>&&<module ID>" is sent. Any other view goes to the base handler
     * first and still reaches finish and send, with mTotalResult holding whatever was set before.
     */
    @Override
    public void mOnClick(View v) {
        moduleID3 = ModuleCommon.getCameraModuleID(mContext, 3);
        switch (v.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass";
                setGdResult(ResultType.PASS, moduleID3);
                Log.i(TAG, "[total count] " + "pass");
                break;
            case R.id.btn_fail:
                mTotalResult = "fail";
                setGdResult(ResultType.FAIL, moduleID3);
                Log.i(TAG, "[total count] " + "fail");
                break;
            case R.id.btn_skip:
                mTotalResult = "skip";
                setGdResult(ResultType.USKIP, moduleID3);
                Log.i(TAG, "[total count] " + "Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }

        String value = "CameraRearTrip" + "||" + mTotalResult + "&&" + moduleID3;
        Log.i(TAG, "Camera Trip Test Finish");

        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }
        }
        finish();
        sendDiagResult(value);
    }

    /**
     * Copies an asset path into outPath recursively. AssetManager.list returns an empty array for
     * a plain file, which is copied. A directory is created under outPath with the same relative
     * path, and each child is copied in turn. I/O errors from listing are logged and stop that
     * branch.
     */
    private void copyAssets(String assetPath, String outPath) {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list(assetPath);
            if (files.length == 0) {
                copyFile(assetPath, outPath);
            } else {
                String fullPath = outPath + "/" + assetPath;
                File dir = new File(fullPath);
                if (!dir.exists())
                    if (!dir.mkdir())
                        Log.e(TAG, "No create external directory: " + dir);
                for (int i = 0; i < files.length; i++) {
                    copyAssets(assetPath + "/" + files[i], outPath);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "I/O Exception", e);
        }
    }

    /**
     * Streams one asset to outPath plus its asset-relative name through a 1 KB buffer. The parent
     * directory must already exist; copyAssets creates directories before copying their children.
     * Errors are logged only.
     */
    private void copyFile(String filename, String outPath) {
        Log.i(TAG, "copyAssets: " + filename + " , " + outPath);
        AssetManager assetManager = getAssets();

        InputStream in = null;
        OutputStream out = null;

        try {
            int read;
            in = assetManager.open(filename);
            String newFileName = outPath + "/" + filename;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Snapshot of the counters parsed from one hwparam line. Its fields are private yet read
     * directly by getDiff, which Java allows between an outer class and its inner class.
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

        public CamParam(int i2c_af, int i2c_ois, int i2c_sen, int mipi, int i2c_eep, int crc_eep, int af_fail, String af_info) {
            this.I2C_AF = i2c_af;
            this.I2C_OIS = i2c_ois;
            this.I2C_SEN = i2c_sen;
            this.MIPI_SEN = mipi;
            this.I2C_EEP = i2c_eep;
            this.CRC_EEP = crc_eep;
            this.AF_FAIL = af_fail;
            this.AF_INFO = af_info;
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
     * Central sink for every outcome. For the listed models it first takes the after snapshot and
     * runs getDiff, so the counter message is sent before the result. It then wraps the result
     * with the module ID under the "CameraModuleId" key and passes it to setResult.
     */
    private void setGdResult(ResultType result, String result_txt) {
        if (Build.MODEL.contains("S911") || Build.MODEL.contains("S916") || Build.MODEL.contains("S918") || Build.MODEL.contains("F731") || Build.MODEL.contains("F946")
                || Build.MODEL.contains("S921") || Build.MODEL.contains("S926") || Build.MODEL.contains("S928") || Build.MODEL.contains("F741") || Build.MODEL.contains("F956")
                || Build.MODEL.contains("S931") || Build.MODEL.contains("S936") || Build.MODEL.contains("S938")) {
            parseParam(false);
            getDiff();
        }

        GdResultTxt commonRT = new GdResultTxt("AJ", "Trip", Utils.getResultString(result));
        commonRT.addValue("CameraModuleId", result_txt);
        GdResultTxtBuilder builder = new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", commonRT);
        setResult(result, builder);
    }

    /**
     * Reports NA with an empty module ID when the base class hits an exception.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(ResultType.NA, "");
    }

    /**
     * Base-class entry point: gdBundle and viewId are ignored, and the current moduleID3 is used.
     */
    @Override
    protected void setGdResult(ResultType resultType, GDBundle gdBundle, int viewId) {
        setGdResult(resultType, moduleID3);
    }
}
