/*
 * Runs the manual check for a fourth rear camera module. It decides whether the device has that
 * module, launches an external camera test, and reports pass, fail, skip or not-supported both as
 * a "CameraRearQuad||<result>&&<module id>" string and as a structured result. onCreate runs
 * checkQR and init, and any FileNotFoundException raised there becomes a not-supported report;
 * onResume then either reports not-supported or picks one of three launch paths. The launched
 * activity's outcome arrives in onActivityResult, while on-screen buttons report through mOnClick.
 * On a fixed list of models, the rear4 hardware-parameter node is read before and after the test,
 * and the counter differences are sent as a separate message.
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
import android.widget.ImageView;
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
 * Quadruple Rear Camera Test Class
 */
@DiagnosticsUnitAnno(DiagCode = "AJ9", DiagOrder = 30220, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Camera_Rear_Quadruple extends MobileDoctorBaseActivity {

    private static final String TAG = "Camera_Rear_Quad";
    static TextView tv_result;
    static ImageView imageView;

    // QR test param
    private Context mContext;
    private String m_strCameraPackage = "null";
    /**
     * File path returned by the camera activity under request code 1; onDestroy deletes the file
     * it names and asks the media scanner to refresh its folder.
     */
    private String m_path;
    /**
     * Result word placed in the report string, one of "pass", "fail", "skip" or "na" in the shown
     * code.
     */
    private String mTotalResult;
    /**
     * Stays "na" on the not-supported path during a sequential all-camera test, because onCreate's
     * catch skips the module id lookup there.
     */
    private String moduleID4 = "na";

    /**
     * Result of Common.camVersionCheck, set in checkQR and again in init; onResume uses it to
     * choose the QR script launch over the plain camera test.
     */
    private boolean sCzr = false;

    Intent intent = new Intent();

    /* below is for Camera Quad */
    private static final String REAR4_HWPARAM = "/sys/class/camera/rear/rear4_hwparam";
    /**
     * Static, so it outlives this activity. The shown code only ever sets it to true, from
     * onIsNotTestDisable and from init, and onResume reports not-supported while it is still
     * false.
     */
    public static boolean mCameraRearQuadruple = false;
    private PopupWindow mPopupWindow;
    View popupView;

    /**
     * Lower bound for deleteImgFile: camera-folder files modified after this time, up to the
     * moment a result arrives, count as taken by this test. It is reset at the end of init.
     */
    private long startTime = System.currentTimeMillis();
    public static final String DCIM = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";

    /**
     * Set by init from the JDM property; when true, onResume launches callCmd4JDM instead of the
     * QR or plain path.
     */
    private boolean JDMprop4camTest4 = false;

    private TextView failText;

    // use QR test
    public static int use_QR = 1; // use QR basic
    /**
     * Used only to format timestamps for the log lines in deleteImgFile.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Returns at once when handleOnCreate says so. isExceptedTest and two checks in init raise
     * FileNotFoundException, which the catch turns into an NS result, a "CameraRearQuad||na&&<id>"
     * report and finish(). checkQR runs before init, so CHECK_QR is already sent if init then
     * throws.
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
            if (isExceptedTest(getDiagCode())) {
                throw new FileNotFoundException();
            }
            checkQR();
            init();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if(!MobileDoctor_Manual_Camera_Sequential_Test.mCameraAllTest) {
                moduleID4 = ModuleCommon.getCameraModuleID(mContext, 4);
            }
            Log.i(TAG, "Not Support Qurd camera feature - N/A");
            // finish() only requests the close; the result calls below still run in this method.
            finish();

            mTotalResult = "na";
            setGdResult(Defines.ResultType.NS, moduleID4);
            sendDiagResult("CameraRearQuad" + "||" + mTotalResult + "&&" + moduleID4);
            Log.i(TAG, "[total count] " + mTotalResult);
            Log.i(TAG, "FileNotFoundException");
        }
    }

    /**
     * Returns true when no fourth rear camera is found and false when one is. Support is detected
     * when the rear4_caminfo line contains "VALID=Y", the model string contains "A92", or, on JDM
     * models, sys.rearcamera4th.support equals "1". As a side effect it sets the static
     * mCameraRearQuadruple that onResume checks.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle bundle) {
        Boolean jdmProp4camTest4 = false;
        if(Common.isJDMmodel()) {
            Log.i(TAG, "[JDM] sys.cameracal.support : " + GdSystemProperties.get("sys.rearcamera4th.support"));
            if ("1".equals(GdSystemProperties.get("sys.rearcamera4th.support"))) {
                jdmProp4camTest4 = true;
            }
        }

        String rearQuadCameraInfo;
        rearQuadCameraInfo = Utils.readOneLine("/sys/class/camera/rear/rear4_caminfo");
        Log.i(TAG, "rearQuadCameraInfo : " + rearQuadCameraInfo);
        if (rearQuadCameraInfo.contains("VALID=Y") || Build.MODEL.contains("A92") || jdmProp4camTest4) {
            mCameraRearQuadruple = true;
            Log.i(TAG, "mCameraRearQuadruple = true");
        }
        if (mCameraRearQuadruple) return false;
        else return true;
    }

    /**
     * Reports NS while mCameraRearQuadruple is false. Otherwise, on the listed models, it takes
     * the before snapshot of the rear4 counters and then launches one test: the JDM path when
     * JDMprop4camTest4 is set, the QR script path when sCzr is set, or else the plain camera test
     * with pass, fail and skip buttons.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (handleOnResume()) {
            return;
        }
        if (mCameraRearQuadruple == false) {
            moduleID4 = ModuleCommon.getCameraModuleID(mContext, 4);
            Log.i(TAG, "Not Support rear Quad camera feature - N/A");
            Log.i(TAG, "Camera Quad Test Finish");
            finish();

            mTotalResult = "na";
            setGdResult(Defines.ResultType.NS, moduleID4);
            sendDiagResult("CameraRearQuad" + "||" + mTotalResult + "&&" + moduleID4);
            Log.i(TAG, "[total count] " + mTotalResult);
        } else {
            // setGdResult checks the same model list before reading the after snapshot; on other
            // models no OPEN_CAM_RESULT message is sent.
            if (Build.MODEL.contains("S911") || Build.MODEL.contains("S916") || Build.MODEL.contains("S918") || Build.MODEL.contains("F731") ||
                    Build.MODEL.contains("F946") || Build.MODEL.contains("S921") || Build.MODEL.contains("S926") || Build.MODEL.contains("S928") ||Build.MODEL.contains("F741") ||
                    Build.MODEL.contains("F956") || Build.MODEL.contains("S931") || Build.MODEL.contains("S936") || Build.MODEL.contains("S938")) {
                parseParam(true);
            }

            if (JDMprop4camTest4) {
                Log.i(TAG, "support_JDM 4th");
                callCmd4JDM();
            } else if (sCzr == true) {
                // use_QR was fixed in checkQR: 1 shows the QR layout and 0 the plain capture
                // layout. callCmdTos and callCmdCzr look up btn_start in whichever layout is set
                // here.
                if (use_QR == 1) {
                    setContentView(R.layout.cam_czr_test);
                    setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_QUAD_QR_TEST), getResources().getString(R.string.start_diagnosis));
                } else {
                    setContentView(R.layout.cam_not_qr_test);
                    setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_QUADRUPLE_CAM), getResources().getString(R.string.start_diagnosis));
                }

                setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
                // Make Screen Always ON
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // Both the running SDK and SemCompat.SEM_FIRST_SDK_INT must be 33 or more; the
                // same condition forces use_QR to 0 in checkQR.
                if (Build.VERSION.SDK_INT >= 33 && SemCompat.SEM_FIRST_SDK_INT >= 33) {
                    Log.i(TAG, "support_FACAM");
                    callCmdTos();
                } else {
                    Log.i(TAG, "support_CZR");
                    callCmdCzr();
                }
            } else {
                // mOnClick turns these buttons into a pass, fail or skip report, so a verdict can
                // still be given when callCmdFac's launch fails and is only logged.
                setContentView(R.layout.camera_fail);
                failText = (TextView) findViewById(R.id.camera_fail_comment);
                failText.setText(R.string.auto_camera_open_error);
                Button btn_pass = (Button) findViewById(R.id.btn_pass);
                Button btn_fail = (Button) findViewById(R.id.btn_fail);
                Button btn_skip = (Button) findViewById(R.id.btn_skip);
                btn_pass.setVisibility(View.VISIBLE);
                btn_fail.setVisibility(View.VISIBLE);
                btn_skip.setVisibility(View.VISIBLE);

                Log.i(TAG, "not_support_CZR");
                callCmdFac();
            }
        }
    }

    /**
     * Uses request code 2, so onActivityResult maps RESULT_OK to pass and any other result code to
     * fail. Launch errors are logged and reported as fail.
     */
    private void callCmd4JDM() {
        boolean jdmCam = Common.isInstallApp(mContext, "com.factory.mmigroup");
        Log.i(TAG, "jdmCam : " + jdmCam);
        if (jdmCam) {
            intent.setClassName("com.factory.mmigroup", "com.factory.mmigroup.cameraitem.cameranewitem.CameraApiTwoTest");
        } else if (Common.isInstallApp(mContext, "com.val.hardware")) {
            Log.i(TAG, "jdm_HC");
            intent.setClassName("com.val.hardware", "com.val.diagnostics.subcamera.SubCameraActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            Log.i(TAG,"No Category!!");
        }
        // These extras are added whichever package matched, and also when neither did, in which
        // case the intent carries no component.
        intent.putExtra("testtype", "PRE");
        intent.putExtra("arg1", "rear_4");

        try {
            startActivityForResult(intent, 2);
        } catch (SecurityException s) {
            Log.i(TAG, "SecurityException exception");
            sendJdmLaunchFail();
        } catch (ActivityNotFoundException e) {
            Log.i(TAG, "ActivityNotFoundException exception");
            sendJdmLaunchFail();
        }
    }

    /**
     * Reports a failed launch the same way onActivityResult reports a non-OK result for request
     * code 2, then closes.
     */
    private void sendJdmLaunchFail() {
        moduleID4 = ModuleCommon.getCameraModuleID(mContext, 4);
        mTotalResult = "fail";
        setGdResult(Defines.ResultType.FAIL, moduleID4);
        sendDiagResult("CameraRearQuad" + "||" + mTotalResult + "&&" + moduleID4);
        Log.i(TAG, "[total count] " + mTotalResult);
        finish();
    }

    /**
     * use_QR is static and only lowered to 0 here, so once cleared it stays 0 for later instances
     * in the same process. Example: a model outside the list, with camVersionCheck true and SDK
     * 31, keeps use_QR at 1; a device with SDK 34 and first SDK 34 gets 0.
     */
    private void checkQR() {
        sCzr = Common.camVersionCheck(mContext);

        if (Build.MODEL.contains("G998") || Build.MODEL.contains("SC-52B")|| Build.MODEL.contains("S908") || Build.MODEL.contains("SC-52C") || Build.MODEL.contains("SCG14") || sCzr == false ||
                (Build.VERSION.SDK_INT >= 33 && SemCompat.SEM_FIRST_SDK_INT >= 33)) {
            use_QR = 0;
            Log.i(TAG, "use_QR = false");
        }
        // Tells the diagnostics host which UI mode is in use through a CHECK_QR notice carrying
        // USE_QR.
        GDNotiBundle qrBundle = new GDNotiBundle("CHECK_QR");
        qrBundle.putInt("USE_QR", use_QR);
        sendDiagMessage(qrBundle);
    }

    /**
     * Throws FileNotFoundException as a not-supported signal that onCreate catches. Otherwise it
     * repeats the detection done in onIsNotTestDisable, sets the JDM flag, recomputes sCzr and
     * resets startTime.
     */
    private void init() throws FileNotFoundException {
        String procType = GdPreferences.get(this,"PROC_TYPE","IQC");
        boolean oqcType = procType.contains("OQC");
        // Example: PROC_TYPE "OQC", TARGET_KOREA "true" and SDK 31 make isKor true, and any model
        // outside the list below is then reported NS. With both SDK values at 33 or more, isKor is
        // false and this check is skipped.
        boolean isKor = GdPreferences.get(this,"TARGET_KOREA","false").contentEquals("true") && oqcType && (Build.VERSION.SDK_INT < 33 || SemCompat.SEM_FIRST_SDK_INT < 33);

        // get KOR devices
        if (isKor && !(Build.MODEL.contains("G991N") || Build.MODEL.contains("G996N") || Build.MODEL.contains("G998N") || Build.MODEL.contains("S901N") || Build.MODEL.contains("S906N") || Build.MODEL.contains("S908N")
                || Build.MODEL.contains("F721N") || Build.MODEL.contains("F936N"))) {
            throw new FileNotFoundException("CameraRearQuadruple KOR OQC NA");
        }

        // While the sequential all-camera test runs, this unit reports NS, and onCreate's catch
        // keeps moduleID4 at "na".
        if (MobileDoctor_Manual_Camera_Sequential_Test.mCameraAllTest) {
            Log.i(TAG, "mCameraAllTest : Rear Quadruple camera");
            throw new FileNotFoundException("mCameraAllTest : NS " + "Rear Quadruple camera");
        }

        if(Common.isJDMmodel()){
            Log.i(TAG, "[JDM] sys.cameracal.support : " + GdSystemProperties.get("sys.rearcamera4th.support"));
            if ("1".equals(GdSystemProperties.get("sys.rearcamera4th.support"))) {
                JDMprop4camTest4 = true;
            }
        }
        String rearQuadCameraInfo;
        rearQuadCameraInfo = Utils.readOneLine("/sys/class/camera/rear/rear4_caminfo");
        Log.i(TAG, "rearQuadCameraInfo : " + rearQuadCameraInfo);
        if (rearQuadCameraInfo.contains("VALID=Y")  || Build.MODEL.contains("A92") || JDMprop4camTest4) {
            mCameraRearQuadruple = true;
            Log.i(TAG, "mCameraRearQuadruple = true");
        }

        sCzr = Common.camVersionCheck(mContext);
        if (sCzr) {
            Common.getHtmlPath(mContext, "qrtest");
        }
        Log.i(TAG, "Support_Czr = " + sCzr);

        // Restarting the window here means deleteImgFile only considers files modified after init
        // finished.
        startTime = System.currentTimeMillis();
    }

    /**
     * true stores the snapshot taken before the test and false the one taken after; setGdResult
     * compares them through getDiff. An empty node line makes the stored snapshot null.
     */
    private void parseParam(boolean bParse) {
        String str_param_node = REAR4_HWPARAM;
        String str_param = Utils.readOneLine(str_param_node);
        Log.i(TAG, "rear4 node info : " + str_param_node);
        if (bParse) {
            Log.i(TAG, "rear4 before hw_param : " + str_param);
            mCamParamList_before = parseEachCam(str_param);
        } else {
            Log.i(TAG, "rear4 after hw_param : " + str_param);
            mCamParamList_after = parseEachCam(str_param);
        }

    }

    /**
     * Splits the line at commas and, for each token, picks a counter by the key words it contains,
     * tested in order, so a token holding both I2C and AF matches I2C_AF before the AF_FAIL or
     * AF_INFO branches. The value is the piece after the first colon with its first and last
     * character removed. A value of exactly two double quotes leaves the counter at 0. Example:
     * token "I2C_SEN":"4" gives text 4 and I2C_SEN 4. An empty line returns null.
     */
    CamParam parseEachCam(String str){

        String str_key_param;

        int I2C_AF_Param = 0;
        int I2C_OIS_Param = 0;
        int I2C_SEN_Param = 0;
        int MIPI_SEN_Param = 0;
        int I2C_EEP_Param = 0;
        int CRC_EEP_Param = 0;
        int AF_FAIL_Param = 0;
        String AF_INFO_Param = "null";

        CamParam cam = null;

        if(!"".equals(str)) {

            String key_arr[] = str.split(",");
            int key_arr_length = key_arr.length;

            int key0_arr_length;
            String key0_arr[];

            for (int i = 0; i < key_arr_length; i++) {
                str_key_param = key_arr[i];
                Log.i(TAG, "key _Param : " + str_key_param);

                if (str_key_param.contains("I2C") && str_key_param.contains("AF")) {
                    key0_arr = str_key_param.split(":");
                    if (!"\"\"".equals(key0_arr[1])) {
                        str_key_param = key0_arr[1];
                        key0_arr_length = str_key_param.length();
                        str_key_param = str_key_param.substring(1, key0_arr_length - 1);
                        // An empty-quoted value skips this block and leaves 0, so for this counter
                        // 0 means empty and -1 means not a number.
                        I2C_AF_Param = -1;
                        try {
                            I2C_AF_Param = Integer.parseInt(str_key_param);
                        } catch (NumberFormatException e) {
                            // keeps -1 when the value is not a number
                        }
                    }
                } else if (str_key_param.contains("I2C") && str_key_param.contains("OIS")) {
                    key0_arr = str_key_param.split(":");
                    if (!"\"\"".equals(key0_arr[1])) {
                        str_key_param = key0_arr[1];
                        key0_arr_length = str_key_param.length();
                        str_key_param = str_key_param.substring(1, key0_arr_length - 1);
                        I2C_OIS_Param = Integer.parseInt(str_key_param);
                    }
                } else if (str_key_param.contains("I2C") && str_key_param.contains("SEN")) {
                    key0_arr = str_key_param.split(":");
                    if (!"\"\"".equals(key0_arr[1])) {
                        str_key_param = key0_arr[1];
                        key0_arr_length = str_key_param.length();
                        str_key_param = str_key_param.substring(1, key0_arr_length - 1);
                        I2C_SEN_Param = Integer.parseInt(str_key_param);
                    }
                } else if (str_key_param.contains("MIPI") && str_key_param.contains("SEN")) {
                    key0_arr = str_key_param.split(":");
                    if (!"\"\"".equals(key0_arr[1])) {
                        str_key_param = key0_arr[1];
                        key0_arr_length = str_key_param.length();
                        str_key_param = str_key_param.substring(1, key0_arr_length - 1);
                        MIPI_SEN_Param = Integer.parseInt(str_key_param);
                    }
                } else if (str_key_param.contains("I2C") && str_key_param.contains("EEP")) {
                    key0_arr = str_key_param.split(":");
                    if (!"\"\"".equals(key0_arr[1])) {
                        str_key_param = key0_arr[1];
                        key0_arr_length = str_key_param.length();
                        str_key_param = str_key_param.substring(1, key0_arr_length - 1);
                        I2C_EEP_Param = Integer.parseInt(str_key_param);
                    }
                } else if (str_key_param.contains("CRC") && str_key_param.contains("EEP")) {
                    key0_arr = str_key_param.split(":");
                    if (!"\"\"".equals(key0_arr[1])) {
                        str_key_param = key0_arr[1];
                        key0_arr_length = str_key_param.length();
                        str_key_param = str_key_param.substring(1, key0_arr_length - 1);
                        CRC_EEP_Param = Integer.parseInt(str_key_param);
                    }
                } else if (str_key_param.contains("AF") && str_key_param.contains("FAIL")) {
                    key0_arr = str_key_param.split(":");
                    if (!"\"\"".equals(key0_arr[1])) {
                        str_key_param = key0_arr[1];
                        key0_arr_length = str_key_param.length();
                        str_key_param = str_key_param.substring(1, key0_arr_length - 1);
                        AF_FAIL_Param = Integer.parseInt(str_key_param);
                    }
                } else if (str_key_param.contains("AF") && str_key_param.contains("INFO")) {
                    // The AF info value holds a comma, so it spans two tokens: this token loses
                    // its opening quote and the next token loses its closing quote. Example:
                    // tokens "AF_INFO":"120 and 340" give AF_INFO_Param "120, 340". The loop also
                    // visits that next token as an ordinary token afterwards.
                    Log.i(TAG, "[afTest] key : " + str_key_param);
                    key0_arr = str_key_param.split(":");
                    String str_temp_test = Arrays.toString(key0_arr);
                    Log.i(TAG, "[afTest] af_info[] : " + str_temp_test);
                    if (!"\"\"".equals(key0_arr[1])) {
                        str_key_param = key0_arr[1];
                        key0_arr_length = str_key_param.length();
                        String str_af_code = str_key_param.substring(1, key0_arr_length);
                        // AF info value continues into the next comma-separated token
                        str_key_param = key_arr[i + 1];
                        key0_arr_length = str_key_param.length();
                        String str_af_hall = str_key_param.substring(0, key0_arr_length - 1);
                        Log.i(TAG, "[afTest] af_code : " + str_af_code + " af_hall : " + str_af_hall);
                        AF_INFO_Param = str_af_code + ", " + str_af_hall;
                        Log.i(TAG, "[afTest] AF_INFO_Param : " + AF_INFO_Param);
                    }

                }
            }

            cam = new CamParam(I2C_AF_Param, I2C_OIS_Param, I2C_SEN_Param, MIPI_SEN_Param, I2C_EEP_Param, CRC_EEP_Param, AF_FAIL_Param, AF_INFO_Param);
        }
        return cam;

    }

    /**
     * Holds one reading of the rear4 counters; getDiff reads its private fields directly, which
     * Java allows from the enclosing class.
     */
    class CamParam {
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

        private int I2C_AF;
        private int I2C_OIS;
        private int I2C_SEN;
        private int MIPI_SEN;
        private int I2C_EEP;
        private int CRC_EEP;
        private int AF_FAIL;
        private String AF_INFO;

        public CamParam(int i2cAf, int i2cOis, int i2cSen, int mipiSen, int i2cEep, int crcEep, int afFail, String afInfo) {
            I2C_AF = i2cAf;
            I2C_OIS = i2cOis;
            I2C_SEN = i2cSen;
            MIPI_SEN = mipiSen;
            I2C_EEP = i2cEep;
            CRC_EEP = crcEep;
            AF_FAIL = afFail;
            AF_INFO = afInfo;
        }
    }

    /**
     * Filled by parseParam(true) in onResume and parseParam(false) in setGdResult; either may be
     * null.
     */
    private CamParam mCamParamList_before;
    private CamParam mCamParamList_after;

    /**
     * Deletes the photo whose path came back under request code 1 and refreshes its folder, with a
     * media scan on API 24 and up or a media-mounted broadcast below. It then removes the
     * log/fImage folder. Any Exception or Error is printed so that super.onDestroy() still runs.
     */
    @Override
    protected void onDestroy() {
        String deleteFileName;
        String folderName;
        try {
            if (m_path != null) {
                folderName = "/";
                // Example: "/sdcard/DCIM/x.jpg" splits into "", "sdcard", "DCIM" and "x.jpg",
                // giving folder "//sdcard/DCIM/" and name "x.jpg"; java.io.File collapses the
                // doubled slash.
                String slash_array[] = m_path.split("/");
                for (int i = 0; i < slash_array.length - 1; i++) {
                    folderName = folderName + slash_array[i] + "/";
                }
                deleteFileName = slash_array[slash_array.length - 1];
                File deleteFile = new File(folderName, deleteFileName);
                if (deleteFile.exists())
                    deleteFile.delete();

                if (android.os.Build.VERSION.SDK_INT >= 24) {
                    String file[] = new String[1];
                    file[0] = Uri.parse("file://" + folderName).getPath();
                    MediaScannerConnection.scanFile(this, file, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {
                            Log.i("Camera_Rear_Quad", "onScanCompleted");
                        }
                    });
                } else {
                    sendBroadcast(
                            new Intent(
                                    Intent.ACTION_MEDIA_MOUNTED,
                                    Uri.parse("file://" + folderName)));
                }
            }

            String cal_Img_folder_1 = Environment.getExternalStorageDirectory()
                    + "/log/fImage/";
            File deleteFile1 = new File(cal_Img_folder_1);
            Log.i(TAG, "cal_Img_folder_1: " + cal_Img_folder_1
                    + " deleteFileName : " + deleteFile1.getName());
            // File.delete removes a directory only when it is empty, so Common.DeleteDir is called
            // on the same path afterwards.
            if (deleteFile1.exists()) {
                deleteFile1.delete();
                Intent intent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(deleteFile1));
                sendBroadcast(intent);
                Common.DeleteDir(cal_Img_folder_1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch(Error e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Wires btn_start to open a camera script page under request code 2, which onActivityResult
     * turns into pass or fail. If that launch throws, it retries with an HTML folder under the
     * app's external files directory and request code 3. onActivityResult acts only on codes 1 and
     * 2, so an outcome under code 3 records nothing in this class.
     */
    public void callCmdTos() {
        Button btn_start = findViewById(R.id.btn_start);
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "start - qr capture T OS");
                if (Build.VERSION.SDK_INT >= 33 && SemCompat.SEM_FIRST_SDK_INT >= 33) {
                    try {
                        Intent intent = new Intent("com.sec.factory.camera.ACTION_CAMERASCRIPT");
                        intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");
                        Log.i(TAG, "This model is normal capture mode");
                        intent.putExtra("page", "/ascenter/qrcode.html?facing=R&no=3&qrcode=off&showimage=on");
                        startActivityForResult(intent, 2);
                    } catch (Exception e1) {
                        Log.i(TAG, "onCreate: not exist activity" + e1.getMessage());
                        Intent intent2 = new Intent("com.sec.factory.camera.ACTION_CAMERASCRIPT");
                        intent2.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");
                        intent2.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
                        intent2.putExtra("page", "qrtest.html?camid=R&cType=3");
                        intent2.putExtra("code", "");
                        try {
                            startActivityForResult(intent2, 3);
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
     * Same button wiring as callCmdTos but with a different script activity. On API 29 and up it
     * tries the page launch with code 2 and falls back to the HTML-folder launch with code 3; the
     * listed models get the page with qrcode=off and showimage=on. Below API 29,
     * Common.isNewQRtestmodel picks between the code 2 page launch and the code 3 HTML launch.
     */
    public void callCmdCzr() {
        Button btn_start = findViewById(R.id.btn_start);
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "start - qr capture ");
                if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        Intent intent = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");
                        intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
                        if (Build.MODEL.contains("G998") || Build.MODEL.contains("SC-52B") || Build.MODEL.contains("S908") || Build.MODEL.contains("SC-52C") || Build.MODEL.contains("SCG14")) {
                            Log.i(TAG, "This model is normal capture mode");
                            intent.putExtra("page", "/ascenter/qrcode.html?facing=R&no=3&qrcode=off&showimage=on");
                        } else {
                            intent.putExtra("page", "/ascenter/qrcode.html?facing=R&no=3");
                        }
                        startActivityForResult(intent, 2);
                    } catch (Exception e1) {
                        Log.i(TAG, "onCreate: not exist activity" + e1.getMessage());
                        Intent intent2 = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");
                        intent2.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
                        intent2.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
                        intent2.putExtra("page", "qrtest.html?camid=R&cType=3");
                        intent2.putExtra("code", "");
                        startActivityForResult(intent2, 3);
                    }
                } else {
                    if (Common.isNewQRtestmodel(mContext)) {
                        Intent intent = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");
                        intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
                        intent.putExtra("page", "/ascenter/qrcode.html?facing=R&no=3");
                        startActivityForResult(intent, 2);
                    } else {
                        Intent intent = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");
                        if (Build.MODEL.contains("F700")) {
                            intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
                            Log.i(TAG, "start - setClassName for F700");
                        } else
                            intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
                        intent.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
                        intent.putExtra("page", "qrtest.html?camid=R&cType=3");
                        intent.putExtra("code", "");
                        startActivityForResult(intent, 3);
                    }
                }
            }
        });
    }

    /**
     * Launches the plain camera test under request code 2. A launch error is only logged and no
     * result is reported here, which leaves the buttons set up in onResume as the way to finish.
     */
    public void callCmdFac() {
        intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.CameraTestActivity");
        intent.putExtra("testtype", "PRE");
        intent.putExtra("arg1", "rear_tele");

        try {
            startActivityForResult(intent, 2);
        } catch (SecurityException s) {
            Log.i(TAG, "MobileDoctor_Manual_Camera_Dual SecurityException exception");
        } catch (ActivityNotFoundException e) {
            Log.i(TAG, "ActivityNotFoundException exception");
        }
    }

    /**
     * Counter differences, after minus before, filled by getDiff; every count is -1 when either
     * snapshot is missing.
     */
    private int I2C_AF_RESULT = 0;
    private int I2C_OIS_RESULT = 0;
    private int I2C_SEN_RESULT = 0;
    private int MIPI_SEN_RESULT = 0;
    private int I2C_EEP_RESULT = 0;
    private int CRC_EEP_RESULT = 0;
    private int AF_FAIL_RESULT = 0;
    private String AF_INFO_RESULT = "null";

    /**
     * Example: before I2C_SEN 2 and after 5 give I2C_SEN_RESULT 3. AF info is not differenced; the
     * after reading is sent as it is. When either snapshot is null, every count becomes -1 and AF
     * info becomes "null". All values go out in one OPEN_CAM_RESULT notice.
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
                .putString("CAM_AF_INFO_RESULT", AF_INFO_RESULT));
    }

    /**
     * deleteImgFile runs first for every request code. With RESULT_OK, code 1 opens the image
     * viewer on the returned path and closes without reporting, and code 2 reports pass; any other
     * result code under code 2 reports fail. The module id is looked up again right before
     * reporting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "resultCode = " + resultCode + " requestCode : " + requestCode);
        //dummy image file will be deleted.
        deleteImgFile(DCIM);
        String device;

        device = moduleID4;

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                m_path = data.getStringExtra("data_filepath");

                if (m_path != null) {
                    Intent intent = new Intent();
                    intent.setClass(MobileDoctor_Manual_Camera_Rear_Quadruple.this, com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Camera_ImageView.class);
                    intent.putExtra("bg_filepath", m_path);
                    intent.putExtra("CAMERA_TYPE", "REAR_QUAD_CAMERA");
                    startActivity(intent);
                    finish();
                }

            } else if (requestCode == 2) {
                moduleID4 = ModuleCommon.getCameraModuleID(mContext, 4);
                device = moduleID4;
                mTotalResult = "pass";
                setGdResult(Defines.ResultType.PASS, device);

                Log.i(TAG, "[total count] " + mTotalResult);
                String sResult = "CameraRearQuad" + "||" + mTotalResult + "&&" + device;
                Log.i(TAG, "Quadruple Camera Test Finish");
                sendDiagResult(sResult);

                finish();
            }
        } else {
            if (requestCode == 2) {
                moduleID4 = ModuleCommon.getCameraModuleID(mContext, 4);
                device = moduleID4;
                mTotalResult = "fail";
                setGdResult(Defines.ResultType.FAIL, device);

                Log.i(TAG, "[total count] " + mTotalResult);
                String sResult = "CameraRearQuad" + "||" + mTotalResult + "&&" + device;
                Log.i(TAG, "Camera Quad Test Finish");
                sendDiagResult(sResult);

                finish();
            }
        }
    }

    /**
     * Deletes at most one file, the first in listing order whose last-modified time is after
     * startTime and not after now, then broadcasts a scan request for its path. Example: with
     * startTime 1000, now 5000 and files modified at 800 and 3000, only the file at 3000 is
     * deleted. Nothing happens when the folder does not exist.
     */
    private void deleteImgFile(String path) {
        long currentRawTime;
        long expiredRawTime;

        File no_img_file = new File(path);
        if (no_img_file.exists()) {
            currentRawTime = startTime;
            expiredRawTime = System.currentTimeMillis();

            File[] files = new File(path).listFiles();
            File Delete_targetFile = null;

            String current_date = dateFormat.format(currentRawTime);
            String expired_date = dateFormat.format(expiredRawTime);
            Log.i(TAG, "currentRawTime : " + currentRawTime + " current_date : " + current_date);
            Log.i(TAG, "expiredRawTime : " + expiredRawTime + " expired_date : " + expired_date);

            // first file written while this test was running
            for (File file : files) {
                if (currentRawTime < file.lastModified() && expiredRawTime >= file.lastModified()) {
                    Delete_targetFile = file;
                    break;
                }
            }

            if (Delete_targetFile != null) {
                Log.i(TAG, "Delete_targetFile.getName() : " + Delete_targetFile.getName());
                boolean bFileDel = Delete_targetFile.delete();
                Log.i(TAG, "bFileDel : " + bFileDel);
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(Delete_targetFile));
                sendBroadcast(intent);
            }

        } else {
            Log.i(TAG, "no_img_file path : " + path);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up the module id and maps btn_pass, btn_fail and btn_skip to PASS, FAIL and USKIP. It
     * then dismisses the popup if it is showing, closes, and sends the report string. Other ids go
     * to the base class first and still reach finish() and sendDiagResult with whatever
     * mTotalResult holds.
     */
    @Override
    public void mOnClick(View v) {
        String device;

        moduleID4 = ModuleCommon.getCameraModuleID(mContext, 4);
        device = moduleID4;

        switch (v.getId()) {
            case R.id.btn_pass: // 액티비티로 부터 pass 결과를 전송 함
                mTotalResult = "pass";
                setGdResult(Defines.ResultType.PASS, device);
                Log.i(TAG, "[total count] " + mTotalResult);
                break;

            case R.id.btn_fail: // 액티비티로 부터 fail 결과를 전송 함
                mTotalResult = "fail";
                setGdResult(Defines.ResultType.FAIL, device);
                Log.i(TAG, "[total count] " + mTotalResult);
                break;

            case R.id.btn_skip:
                mTotalResult = "skip";
                setGdResult(Defines.ResultType.USKIP, device);
                Log.i(TAG, "[total count] " + "Skip");
                break;

            default:
                super.mOnClick(v);
                break;
        }

        String sResult = "CameraRearQuad" + "||" + mTotalResult + "&&" + device;
        Log.i(TAG, "Camera Quad Test Finish");

        if (null != mPopupWindow) {
            if (mPopupWindow.isShowing()) {
                // dismiss the popup window
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }
        }
        finish();
        sendDiagResult(sResult);
    }

    // copy file
    private void copyAssets(String path, String pathSD) {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list(path);
            if (files.length == 0) {
                copyFile(path, pathSD);

            } else {
                String dirSD = pathSD + "/" + path;
                File file = new File(dirSD);
                if (!file.exists()) {
                    if (!file.mkdir()) {
                        Log.e(TAG, "No create external directory: " + file);
                    }
                }
                for (String filename : files) {
                    copyAssets(path + "/" + filename, pathSD);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "I/O Exception", e);

        }
    }

    // copy file
    private void copyFile(String filename, String pathSD) {
        Log.i(TAG, "copyAssets: " + filename + " , " + pathSD);
        AssetManager assetManager = getAssets();

        InputStream in;
        OutputStream out;
        try {
            in = assetManager.open(filename);
            String newFileName = pathSD + "/" + filename;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * On the listed models, this is where the after snapshot is read and the differences are sent,
     * so they cover the whole run. On the not-supported path no before snapshot exists, and the
     * differences go out as -1. It then builds the result text with "AJ", "Qurd", the result word
     * and the module id, and hands it to the base setResult.
     */
    private void setGdResult(Defines.ResultType result, String moduleId) {
        if (Build.MODEL.contains("S911") || Build.MODEL.contains("S916") || Build.MODEL.contains("S918") || Build.MODEL.contains("F731") ||
                Build.MODEL.contains("F946") || Build.MODEL.contains("S921") || Build.MODEL.contains("S926") || Build.MODEL.contains("S928") ||Build.MODEL.contains("F741") ||
                Build.MODEL.contains("F956") || Build.MODEL.contains("S931") || Build.MODEL.contains("S936") || Build.MODEL.contains("S938")) {
            parseParam(false);
            getDiff();
        }

        String resultString = Utils.getResultString(result);
        // Create GD data type text
        GdResultTxt mGdResultTxt = new GdResultTxt("AJ", "Qurd", resultString);
        mGdResultTxt.addValue("CameraModuleId", moduleId);
        GdResultTxtBuilder builder = new GdResultTxtBuilder(this, resultString, getDiagCode(), "", mGdResultTxt);
        setResult(result, builder);
    }

    /**
     * Reports NA with an empty module id.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA, "");
    }

    /**
     * Ignores the bundle and error code and reports with the current moduleID4.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle data, int errorCode) {
        String device = moduleID4;
        setGdResult(result, device);
    }

}
