/*
 * Runs a manual check of the front upper camera by launching an external camera test activity and
 * turning its outcome, or the user's pass/fail/skip choice, into a diagnostic result. onCreate
 * calls init to read the supported camera ids and the version check, then either reports N/A or NS
 * at once, waits on a start button (callCmdCzr) or launches the test directly (callCmdFac). The
 * outcome comes back through onActivityResult, which first removes the newest captured photo and
 * then reports, or shows buttons handled by mOnClick. On some models callCmdFac stores a "before"
 * hardware-parameter snapshot and setGdResult takes the "after" one and sends their difference.
 * Without the earlier snapshot, getDiff sends -1 for each counter.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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
import java.text.SimpleDateFormat;
import java.util.Arrays;

@DiagnosticsUnitAnno(DiagCode = "AJC", DiagOrder = 30180, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Camera_Front_Upper extends MobileDoctorBaseActivity {
    private static final String TAG = MobileDoctor_Manual_Camera_Front_Upper.class.getSimpleName();
    /**
     * Sysfs node read by parseParam once before the test and once after. Its line is a
     * comma-separated list of KEY:"value" entries that parseEachCam takes apart.
     */
    private static final String FRONT2_HWPARAM = "/sys/class/camera/front/front2_hwparam";
    private static final int ForCrown = 0;
    private static final int ForBeyond = 1;
    /**
     * Static, so a value set by onIsNotTestDisable carries over to onCreate. Nothing in this class
     * sets it back to false.
     */
    public static boolean mCameraFrontUpper = false;
    View popupView;
    /**
     * Folder scanned by deleteImgFile when the camera test returns.
     */
    public static final String DCIM = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
    private PopupWindow mPopupWindow;
    private TextView failText;
    private String m_path, m_strCameraPackage = "null";
    private ImageView image;
    private Context mContext;
    Intent intent = new Intent();
    private boolean sCzr = false;
    /**
     * Lower bound of the time window deleteImgFile uses to pick the photo taken during this test.
     * init sets it again right before the test can start.
     */
    private long startTime = System.currentTimeMillis();
    private String mTotalResult;
    private TextView result_txt;
    /**
     * Module id put in every result message and result text. It stays "na" until
     * ModuleCommon.getCameraModuleID refreshes it on a result path.
     */
    private String fmoduleID3 = "na";
    /**
     * Snapshot parsed from FRONT2_HWPARAM before the test. It stays null on models outside the
     * callCmdFac list, and getDiff then sends -1 values.
     */
    private CamParam mCamParamList_before;
    private CamParam mCamParamList_after;
    /**
     * Holds one parsed snapshot of the hardware-parameter counters, with AF_INFO kept as a joined
     * text value.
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

        public CamParam(int i2c_af, int i2c_ois, int i2c_sen, int mipi_sen, int i2c_eep, int crc_eep, int af_fail, String af_info) {
            I2C_AF = i2c_af;
            I2C_OIS = i2c_ois;
            I2C_SEN = i2c_sen;
            MIPI_SEN = mipi_sen;
            I2C_EEP = i2c_eep;
            CRC_EEP = crc_eep;
            AF_FAIL = af_fail;
            AF_INFO = af_info;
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
     * Differences between the after and before snapshots, filled by getDiff. All are -1 and
     * AF_INFO_RESULT is "null" when either snapshot is missing.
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
     * Used only to format the deletion time window for the log.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return Defines.DiagUnitAllowedScreenType.SUB_ONLY;
    }

    /**
     * Returns false when the supported camera id line contains "71" or "73", and true otherwise.
     * It also sets the static flag as a side effect. Example: "0,1,71" contains "71", so the flag
     * becomes true and the method returns false.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfo, GDBundle gdBundle) {
        String CameraInfo = Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds");
        Log.i(TAG, "CameraInfo : " + CameraInfo);
        if (CameraInfo.contains("71") || CameraInfo.contains("73")) {
            mCameraFrontUpper = true;
        }

        if(mCameraFrontUpper == true) {
            return false;
        }else{
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, none of the test setup below runs.
        if(handleOnCreate())
            return;


        m_strCameraPackage = "com.sec.factory.camera";
        mContext = this;
        try {
            // An excepted diag code reports NA right away. finish() only asks the activity to
            // close, so the result lines after it still run.
            if(isExceptedTest(getDiagCode())){
                fmoduleID3 = ModuleCommon.getCameraModuleID(mContext, 13);
                Log.i(TAG,"Not Support front_upper camera feature - N/A");
                Log.i(TAG, "Camera front_upper Test Finish");
                finish();
                mTotalResult = "na";
                setGdResult(Defines.ResultType.NA, fmoduleID3);
                this.sendDiagResult("CameraFrontUpper" + "||" + mTotalResult + "&&" +fmoduleID3 );
                Log.i(TAG, "[total count] " + "na");
                return;
            }else{
                // init may set mCameraFrontUpper and sCzr, and the branch below reads both. If it
                // throws, the catch logs the exception and the branch still runs with whatever
                // init had set.
                init();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "FileNotFoundException");
        }

        if (mCameraFrontUpper) {
            // The sCzr path shows a start screen and waits for btn_start. The other path launches
            // the camera test at once over the camera_fail layout.
            if (sCzr){
                setContentView(R.layout.camera_start);
                setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                image = (ImageView) findViewById(R.id.imageView1);
                result_txt = (TextView) findViewById(R.id.tv_tof_result);

                // These model substrings only swap in a different illustration on the start
                // screen.
                if(Build.MODEL.contains("F90") || Build.MODEL.contains("SCV44") || Build.MODEL.contains("F91")
                || Build.MODEL.contains("SCG05") || Build.MODEL.contains("W2021")){
                    image.setImageResource(R.drawable.slide_cam);
                }

                setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_UPPER_TEST), getResources().getString(R.string.start_diagnosis));
                result_txt.setVisibility(View.GONE);
                Log.i(TAG, "support_CZR");
                // This only registers the button listener. The test starts when the user taps
                // start.
                callCmdCzr();
            }else {
                setContentView(R.layout.camera_fail);
                callCmdFac();
            }
        }else {
            // Front upper camera not supported on this device
            fmoduleID3 = ModuleCommon.getCameraModuleID(mContext, 13);
            Log.i(TAG,"Not Support front_upper camera feature - N/A");
            Log.i(TAG, "Camera front_upper Test Finish");
            finish();
            mTotalResult = "na";
            // Unsupported hardware reports NS, while the excepted-test branch above reports NA.
            // Both send "na" as the text result.
            setGdResult(Defines.ResultType.NS, fmoduleID3);
            this.sendDiagResult("CameraFrontUpper" + "||" + mTotalResult + "&&" +fmoduleID3 );
            Log.i(TAG, "[total count] " + "na");
        }

    }

    /**
     * Launches the external test with request code 2. If the launch is refused or the activity is
     * missing, it calls onActivityResult with RESULT_CANCELED itself, so those cases take the same
     * path as a failed test.
     */
    public void callCmdFac() {
        if(Build.MODEL.contains("F731") || Build.MODEL.contains("F946") || Build.MODEL.contains("F741")
        || Build.MODEL.contains("F956")) {
            // On these models the "before" counters are read here. setGdResult reads the "after"
            // counters at reporting time for the same model list.
            parseParam(true);
        }
        int live_version = Common.getCameralyzerVer(getApplicationContext());
        Log.i(TAG, "upper camera verCode : " + live_version);
        intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.CameraTestActivity");
        intent.putExtra("testtype", "PRE");
        // The version from Common.getCameralyzerVer picks the arg1 value. Example: 508700100 or
        // higher sends "upper_mipi", and 508700099 sends "upper".
        if (live_version >= 508700100) {
            // Newer camera test app versions run the MIPI variant of the upper test
            Log.i(TAG, "upper camera manual test");
            intent.putExtra("arg1", "upper_mipi");
        } else {
            intent.putExtra("arg1", "upper");
        }
        try {
            startActivityForResult(intent, 2);
        } catch (SecurityException e) {
            Log.i(TAG, "MobileDoctor_Manual_Camera_Dual SecurityException exception");
            // A null Intent is fine here because onActivityResult never reads its data argument.
            onActivityResult(2, RESULT_CANCELED, null);
        } catch (ActivityNotFoundException e) {
            Log.i(TAG, "ActivityNotFoundException exception");
            onActivityResult(2, RESULT_CANCELED, null);
        }

    }

    /**
     * Subtracts each before counter from its after counter. Example: I2C_AF before 3 and after 5
     * gives I2C_AF_RESULT 2. AF_INFO is not a count, so it is taken from the after snapshot alone.
     * The notification is sent in both branches.
     */
    public void getDiff() {
        if(mCamParamList_before != null && mCamParamList_after != null) {
            I2C_AF_RESULT = (mCamParamList_after.I2C_AF - mCamParamList_before.I2C_AF);
            I2C_OIS_RESULT = (mCamParamList_after.I2C_OIS - mCamParamList_before.I2C_OIS);
            I2C_SEN_RESULT = (mCamParamList_after.I2C_SEN - mCamParamList_before.I2C_SEN);
            MIPI_SEN_RESULT = (mCamParamList_after.MIPI_SEN - mCamParamList_before.MIPI_SEN);
            I2C_EEP_RESULT = (mCamParamList_after.I2C_EEP - mCamParamList_before.I2C_EEP);
            CRC_EEP_RESULT = (mCamParamList_after.CRC_EEP - mCamParamList_before.CRC_EEP);
            AF_FAIL_RESULT = (mCamParamList_after.AF_FAIL - mCamParamList_before.AF_FAIL);
            AF_INFO_RESULT = mCamParamList_after.AF_INFO;
        }else{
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

        sendDiagMessage(new GDNotiBundle("OPEN_CAM_RESULT").putInt("CAM_I2C_AF_RESULT", I2C_AF_RESULT)
                .putInt("CAM_I2C_OIS_RESULT", I2C_OIS_RESULT).putInt("CAM_I2C_SEN_RESULT", I2C_SEN_RESULT)
                .putInt("CAM_MIPI_SEN_RESULT", MIPI_SEN_RESULT).putInt("CAM_I2C_EEP_RESULT", I2C_EEP_RESULT)
                .putInt("CAM_CRC_EEP_RESULT", CRC_EEP_RESULT).putInt("CAM_AF_FAIL_RESULT", AF_FAIL_RESULT)
                .putString("CAM_AF_INFO_RESULT", AF_INFO_RESULT));
    }
    /**
     * Reads the same supported-id line as onIsNotTestDisable, so the flag is set even when that
     * static check did not run first. It can only set the flag to true.
     */
    private void init() throws FileNotFoundException {
        String CameraInfo = Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds");
        Log.i(TAG, "CameraInfo : " + CameraInfo);
        if (CameraInfo.contains("71") || CameraInfo.contains("73")) {
            mCameraFrontUpper = true;
            Log.i(TAG, "mCameraFrontUpper = true");
        }
        // sCzr decides two things: whether onCreate shows the start button, and whether a non-OK
        // result fails automatically or asks the user.
        sCzr = Common.camVersionCheck(mContext);
        Log.i(TAG, "Support_Czr = " + sCzr);
        if(sCzr)
            Common.getHtmlPath(mContext, "qrtest");

        // Restarting the clock here keeps photos saved before the test from falling in
        // deleteImgFile's window.
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onBackPressed() {
        // Not calling super keeps the activity open, so the test can only end through a result
        // path.
        Toast.makeText(this, getString(R.string.backkey_pressed), Toast.LENGTH_SHORT).show();
        return;
    }


    /**
     * true stores the parsed line as the before snapshot, and false stores it as the after
     * snapshot.
     */
    private void parseParam(boolean flag) {
        String CameraInfo = Utils.readOneLine(FRONT2_HWPARAM);
        Log.i(TAG, "front2 node info : " + FRONT2_HWPARAM);
        if (flag) {
            Log.i(TAG, "front2 before hw_param : " + CameraInfo);
            mCamParamList_before = parseEachCam(CameraInfo);
        }else {
            Log.i(TAG, "front2 after hw_param : " + CameraInfo);
            mCamParamList_after = parseEachCam(CameraInfo);
        }
    }

    /**
     * mParam is built only inside the branch. If the branch is skipped it stays null, and getDiff
     * treats that as a missing snapshot.
     */
    CamParam parseEachCam(String mStr) {
        CamParam mParam = null;
        String[] params_List;
        if (mStr != "") {
            params_List = mStr.split(",");
            int i2c_af_Param = 0;
            int i2c_ois_Param = 0;
            int i2c_sen_Param = 0;
            int mipi_sen_Param = 0;
            int i2c_eep_Param = 0;
            int crc_eep_Param = 0;
            int af_fail_Param = 0;
            String af_info_Param = "null";

            // Each entry is split on ':' and its value has its first and last characters removed
            // to drop the quotes. Example: I2C_AF:"3" gives idt[1] = "3" with quotes, and the
            // substring gives 3.
            for (int k = 0; k < params_List.length; k++) {

                String key = params_List[k];
                Log.i(TAG, "key _Param : " + key);
                String[] idt = key.split(":");

                // The else-if order matters. An entry containing both I2C and AF is taken by this
                // branch before the AF_FAIL and AF_INFO checks are reached.
                if (key.contains("I2C") && key.contains("AF")){
                    // A value of two bare quote characters is skipped, so that counter keeps its
                    // default 0.
                    if(!("\"\"".equals(idt[1]))) {
                        String code = (idt[1]).substring(1, idt[1].length() - 1);
                        try {
                            i2c_af_Param = Integer.parseInt(code);
                        } catch (NumberFormatException e) {
                            // A non-numeric I2C_AF value becomes -1 instead of ending the parse.
                            i2c_af_Param = -1;
                        }
                    }
                }else if (key.contains("I2C") && key.contains("OIS")){
                    if(!("\"\"".equals(idt[1]))) {
                        String code = (idt[1]).substring(1, idt[1].length() - 1);
                        i2c_ois_Param = Integer.parseInt(code);
                    }
                }else if (key.contains("I2C") && key.contains("SEN")){
                    if(!("\"\"".equals(idt[1]))) {
                        String code = (idt[1]).substring(1, idt[1].length() - 1);
                        i2c_sen_Param = Integer.parseInt(code);
                    }
                }else if (key.contains("MIPI") && key.contains("SEN")){
                    if(!("\"\"".equals(idt[1]))) {
                        String code = (idt[1]).substring(1, idt[1].length() - 1);
                        mipi_sen_Param = Integer.parseInt(code);
                    }
                }else if (key.contains("I2C") && key.contains("EEP")){
                    if(!("\"\"".equals(idt[1]))) {
                        String code = (idt[1]).substring(1, idt[1].length() - 1);
                        i2c_eep_Param = Integer.parseInt(code);
                    }
                }else if (key.contains("CRC") && key.contains("EEP")){
                    if(!("\"\"".equals(idt[1]))) {
                        String code = (idt[1]).substring(1, idt[1].length() - 1);
                        crc_eep_Param = Integer.parseInt(code);
                    }
                }else if (key.contains("AF") && key.contains("FAIL")){
                    if(!("\"\"".equals(idt[1]))) {
                        String code = (idt[1]).substring(1, idt[1].length() - 1);
                        af_fail_Param = Integer.parseInt(code);
                    }
                }else if (key.contains("AF") && key.contains("INFO")){
                    Log.i(TAG,"[afTest] key : " + key);
                    String[] af_info = key.split(":");
                    Log.i(TAG,"[afTest] af_info[] : " + Arrays.toString(af_info));
                    // The AF_INFO value holds a comma, so the split on ',' breaks it across this
                    // entry and the next. The leading quote is cut from this part and the trailing
                    // quote from the next. Example: AF_INFO:"12,34" gives af_code 12 and af_hall
                    // 34, stored as "12, 34". The loop then visits the "34" entry, which matches
                    // no key, and ignores it.
                    if (!("\"\"".equals(af_info[1]))) {
                        // AF info spans two comma-separated entries: code and hall value
                        String af_code = af_info[1].substring(1, af_info[1].length());
                        String af_hall = params_List[k + 1].substring(0, params_List[k + 1].length() - 1);
                        Log.i(TAG, "[afTest] af_code : " + af_code + " af_hall : " + af_hall);
                        af_info_Param = af_code + ", " + af_hall;
                        Log.i(TAG,"[afTest] AF_INFO_Param : " + af_info_Param);
                    }
                }
            }

            // Counters whose keys never appeared keep 0, and AF_INFO keeps "null".
            mParam = new CamParam(i2c_af_Param, i2c_ois_Param, i2c_sen_Param, mipi_sen_Param, i2c_eep_Param, crc_eep_Param, af_fail_Param, af_info_Param);

        }
        return mParam;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int reqCode, int resulCode, Intent data) {
        // Runs before any result handling, on success, cancel and launch failure alike.
        deleteImgFile(DCIM);
        // Only request code 2 with RESULT_OK reports a pass. RESULT_OK with any other code does
        // nothing.
        if (resulCode == RESULT_OK) {
            switch (reqCode) {
                case 2:
                    fmoduleID3 = ModuleCommon.getCameraModuleID(mContext, 13);
                    mTotalResult = "pass";
                    setGdResult(Defines.ResultType.PASS, fmoduleID3);
                    Log.i(TAG, "[total count] " + mTotalResult);
                    String message = "CameraFrontUpper" + "||" + mTotalResult + "&&" +fmoduleID3 ;
                    Log.i(TAG, "Camera FrontUpper Finish");
                    this.sendDiagResult(message);
                    finish();
                    break;
                default:
                    break;
            }
        }else{
            // With sCzr a non-OK result is reported as a failure directly. Otherwise the pass,
            // fail and skip buttons are shown and mOnClick reports the user's choice.
            if(sCzr){
                fmoduleID3 = ModuleCommon.getCameraModuleID(mContext, 13);
                mTotalResult = "fail";
                setGdResult(Defines.ResultType.FAIL, fmoduleID3);
                Log.i(TAG, "[total count] " + "fail");
                String message = "CameraFrontUpper" + "||" + mTotalResult + "&&" +fmoduleID3 ;
                Log.i(TAG, "Camera FrontUpper Finish");
                this.sendDiagResult(message);
                finish();
            }else{
                setContentView(R.layout.camera_fail);
                failText = (TextView)findViewById(R.id.camera_fail_comment);
                failText.setText(R.string.auto_camera_open_error);
                Button pass = (Button)findViewById(R.id.btn_pass);
                Button fail = (Button)findViewById(R.id.btn_fail);
                Button skip = (Button)findViewById(R.id.btn_skip);

                pass.setVisibility(View.VISIBLE);
                fail.setVisibility(View.VISIBLE);
                skip.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Deletes at most one file: the first one in listFiles order whose lastModified lies after
     * startTime and no later than now. Example: startTime 1000 and now 5000 delete a file stamped
     * 3000, but keep one stamped exactly 1000.
     */
    private void deleteImgFile(String URL) {
        File file = new File(URL);
        File[] tempFile;
        if (file.exists()) {
            long currentRawTime = startTime;
            long expiredRawTime = System.currentTimeMillis();

            file = new File(URL);    //SDCard Path
            tempFile = file.listFiles();

            String current_date = dateFormat.format(currentRawTime);
            String expired_date = dateFormat.format(expiredRawTime);


            Log.i(TAG, "currentRawTime : " + currentRawTime + " current_date : " + current_date);
            Log.i(TAG, "expiredRawTime : " + expiredRawTime + " expired_date : " + expired_date);

            File Delete_targetFile = null;
            for (File tempfile : tempFile) {
                if ((currentRawTime < tempfile.lastModified()) && (expiredRawTime >= tempfile.lastModified())) {
                    Delete_targetFile = tempfile;
                    break;
                }
            }

            if (Delete_targetFile != null) {
                Log.i(TAG, "Delete_targetFile.getName() : " + Delete_targetFile.getName());
                boolean bFileDel = Delete_targetFile.delete();
                Log.i(TAG, "bFileDel : " + bFileDel);

                //remove gallery cache
                Intent mCdi = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri mUri = Uri.fromFile(Delete_targetFile);
                mCdi.setData(mUri);
                sendBroadcast(mCdi);
            }

        }else{
            Log.i(TAG, "no_img_file path : " + URL);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }



    /**
     * The module id is read again before each button result. The three result buttons map to PASS,
     * FAIL and USKIP. Any other view id goes to the base class.
     */
    @Override
    public void mOnClick(View v) {
        fmoduleID3 = ModuleCommon.getCameraModuleID(mContext, 13);
        switch(v.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass";
                setGdResult(Defines.ResultType.PASS, fmoduleID3);
                Log.i(TAG, "[total count] " + mTotalResult);
                break;
            case R.id.btn_fail:
                mTotalResult = "fail";
                setGdResult(Defines.ResultType.FAIL, fmoduleID3);
                Log.i(TAG, "[total count] " + mTotalResult);
                break;
            case R.id.btn_skip:
                mTotalResult = "skip";
                setGdResult(Defines.ResultType.USKIP, fmoduleID3);
                Log.i(TAG, "[total count] " + "Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }
        String message = "CameraFrontUpper" + "||" + mTotalResult + "&&" +fmoduleID3 ;
        Log.i(TAG, "Camera FrontUpper Finish");
        // The popup is dismissed before finish() so its window does not outlive the activity.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        finish();
        this.sendDiagResult(message);
    }

    /**
     * Must run after the camera_start layout is set, because btn_start is looked up from the
     * current content view.
     */
    public void callCmdCzr() {
        ((Button) findViewById(R.id.btn_start)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG, "start - qr capture ");
                callCmdFac();
            }
        });
    }

    /**
     * Every result path in this class ends here. On the listed models the after snapshot and diff
     * are taken at reporting time. On NA or NS paths no before snapshot exists, so the diff is
     * sent as -1 values.
     */
    private void setGdResult(Defines.ResultType resultType, String fmoduleID3) {

        if(Build.MODEL.contains("F731") || Build.MODEL.contains("F946") || Build.MODEL.contains("F741")
            || Build.MODEL.contains("F956")) {
            parseParam(false);
            getDiff();
        }
        // The result text carries the labels "AJ" and "FrontUpper", the result string, and the
        // module id passed in.
        GdResultTxt infoText = new GdResultTxt("AJ", "FrontUpper", Utils.getResultString(resultType));
        infoText.addValue("CameraModuleId", fmoduleID3);
        setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", infoText));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // An exception reported through GDBundle becomes an NA result with an empty module id.
        setGdResult(Defines.ResultType.NA, "");
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int testResult) {
        // Ignores the bundle and testResult, and reports with the module id stored in the field.
        setGdResult(resultType, fmoduleID3);
    }
}
