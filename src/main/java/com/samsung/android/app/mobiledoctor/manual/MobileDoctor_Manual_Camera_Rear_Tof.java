/*
 * Runs a manual rear ToF camera check inside an activity. Support is decided from a sysfs
 * camera-id line and the device model, and an unsupported device reports "na" and finishes. On a
 * supported device, onResume shows the fail layout and then does one of two things: if the
 * calibration file is missing it asks the user to calibrate, otherwise it hands the test to an
 * external camera-script activity chosen by SDK level and model. That activity's result, or a tap
 * on pass, fail or skip, becomes both a "CameraRearTof||<result>" message sent through
 * sendDiagResult and a GD result built by setGdResult. The static mCameraRearTof flag carries the
 * support decision from onIsNotTestDisable or init into onResume.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(Repair = false, DiagCode = "AJB", DiagOrder = 30210, DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_Camera_Rear_Tof extends MobileDoctorBaseActivity {
    private static final String TAG;
    /**
     * Static, so one support decision is shared by every instance; the shown code only ever sets
     * it to true, and onResume reads it to choose between the N/A path and the test.
     */
    public static boolean mCameraRearTof;
    /**
     * Selector values for callIntent's branches; ForBeyond and ForDavinch are also passed as
     * request codes to startActivityForResult.
     */
    private static final int ForBeyond = 0;
    private static final int ForDavinch = 1;
    private static final int ForQos = 2;
    private static final int ForTos = 3;
    private String m_path;
    private String m_strCameraPackage = "null";
    private PopupWindow mPopupWindow;
    View popupView;
    private TextView failText;
    /**
     * Defaults to "NG" until parseData stores the first comma-separated field of some data string
     * here.
     */
    private String centData = "NG";
    private boolean previewStatus = false;
    /**
     * Holds "pass", "fail", "skip" or "na"; every reporting path appends it to "CameraRearTof||"
     * before sending.
     */
    private String mTotalResult;
    Intent intent = new Intent();
    static {
        TAG = "MobileDoctor_Manual_Camera_Rear_Tof";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may fully handle creation, in which case none of the support checks below
        // run.
        if (this.handleOnCreate()) return;

        try {
            // An excepted diag code is routed into the same catch block as a failed init, so both
            // end with an "na" report and an NA GD result.
            if (this.isExceptedTest(this.getDiagCode())) throw new FileNotFoundException();
            this.init();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "Not Support rear_tof feature - N/A");
            Log.i(TAG, "Camera Tof Test Finish");
            this.finish();
            this.mTotalResult = "na";
            this.setGdResult(ResultType.NA);
            this.sendDiagResult("CameraRearTof||" + this.mTotalResult);
            Log.i(TAG, "[total count] " + this.mTotalResult);
            Log.i(TAG, "FileNotFoundException");
        }
    }

    /**
     * Runs the same support test as init, but statically and before the activity exists. It
     * returns true, meaning the test is disabled, only when neither the camera-id line nor the
     * model matched. It also leaves the shared flag set for onResume.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle) {
        String tofCameraInfo = Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds");
        Log.i(TAG, "tofCameraInfo : " + tofCameraInfo);

        // Matches either a "80" substring anywhere in the sysfs line or one of three model
        // substrings. Because the match is a plain contains, a line such as "0,80,2" also
        // qualifies.
        if (tofCameraInfo.contains("80") || Build.MODEL.contains("G977") || Build.MODEL.contains("A805") || Build.MODEL.contains("N976U")) {
            mCameraRearTof = true;
        }

        if (mCameraRearTof == false) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The base class may consume the resume, which skips both the N/A report and the launch.
        if (this.handleOnResume()) return;

        if (mCameraRearTof == false) {
            Log.i(TAG, "Not Support rear tof camera feature - N/A");
            Log.i(TAG, "Camera tof Test Finish");
            this.finish();
            this.mTotalResult = "na";
            // The unsupported case here sets an NS GD result even though the text result is "na",
            // whereas the onCreate path sets NA.
            this.setGdResult(ResultType.NS);
            this.sendDiagResult("CameraRearTof||" + this.mTotalResult);
            Log.i(TAG, "[total count] " + this.mTotalResult);
        } else {
            // This layout must be in place before onActivityResult or mOnClick look up the fail
            // text and the three buttons by id.
            this.setContentView(R.layout.camera_fail);
            // Without the calibration file, no camera activity is started; the dialog's only
            // button records a fail instead.
            if (!this.getTofCalValue()) {
                Dialog();
            } else {
                // Both the running SDK and the first SDK must be 33 or higher. For example, a
                // device running 33 that first shipped with 30 falls through to ForQos.
                if (android.os.Build.VERSION.SDK_INT >= 33 && SemCompat.SEM_FIRST_SDK_INT >= 33) {
                    this.callIntent(ForTos);
                } else if (android.os.Build.VERSION.SDK_INT >= 29) {
                    this.callIntent(ForQos);
                } else if (!Build.MODEL.contains("A805") && !Build.MODEL.contains("G977")) {
                    this.callIntent(ForDavinch);
                } else {
                    this.callIntent(ForBeyond);
                }
            }
        }
    }

    private void init() throws FileNotFoundException {
        String tofCameraInfo = Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds");
        Log.i(TAG, "tofCameraInfo : " + tofCameraInfo);

        if (tofCameraInfo.contains("80") || Build.MODEL.contains("G977") || Build.MODEL.contains("A805") || Build.MODEL.contains("N976U")) {
            mCameraRearTof = true;
            Log.i(TAG, "mCameraRearTof = true");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds an intent for a camera-script activity that loads a tof page with camid RD1. The
     * preferred target takes an "/ascenter/..." page path. The fallback first copies the bundled
     * "html" assets to external storage, then passes "home" as that folder plus a relative page, a
     * preview value and an empty "code".
     */
    public void callIntent(int qrFlag) {
        switch (qrFlag) {
            case ForTos:
                Intent tosIntent = new Intent("com.sec.factory.camera.ACTION_CAMERASCRIPT");

                try {
                    tosIntent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");
                    tosIntent.putExtra("page", "/ascenter/tof.html?camid=RD1");
                    // The break sits inside the try, so a successful launch skips the fallback;
                    // only an exception thrown while setting up or starting the intent reaches the
                    // catch.
                    this.startActivityForResult(tosIntent, ForBeyond);
                    break;
                } catch (Exception e) {
                    // Fall back to the bundled html pages
                    this.copyAssets("html", this.getExternalFilesDir(null).getAbsolutePath());
                    tosIntent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");
                    tosIntent.putExtra("home", this.getExternalFilesDir(null).getAbsolutePath() + "/html");
                    Log.i(TAG, "Original_tof.html");
                    tosIntent.putExtra("page", "tof.html?camid=RD1&preview=" + "240180");
                    tosIntent.putExtra("code", "");
                    try {
                        this.startActivityForResult(tosIntent, ForBeyond);
                    } catch (Exception ex) {
                        Log.i(TAG, "not exist activity" + ex.getMessage());
                        // When even the fallback activity cannot start, a cancelled result is fed
                        // straight into onActivityResult, so the test is reported as a fail rather
                        // than left hanging.
                        this.onActivityResult(ForBeyond, RESULT_CANCELED, null);
                    }
                }
                break;
            case ForQos:
                Intent qosIntent = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");

                try {
                    qosIntent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
                    qosIntent.putExtra("page", "/ascenter/tof.html?camid=RD1");
                    this.startActivityForResult(qosIntent, ForBeyond);
                    break;
                } catch (Exception e) {
                    // Fall back to the bundled html pages
                    this.copyAssets("html", this.getExternalFilesDir(null).getAbsolutePath());
                    qosIntent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
                    qosIntent.putExtra("home", this.getExternalFilesDir(null).getAbsolutePath() + "/html");
                    Log.i(TAG, "Original_tof.html");
                    qosIntent.putExtra("page", "tof.html?camid=RD1"
                            + "&preview=" + "240180");
                    qosIntent.putExtra("code", "");
                    // Unlike the ForTos branch, this fallback launch has no inner try, so an
                    // exception here propagates out of callIntent.
                    this.startActivityForResult(qosIntent, ForBeyond);
                }
                break;
            case ForBeyond:
                Intent beyondIntent;
                beyondIntent = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");

                // The choice between the new V2 activity and the asset-copy fallback is made up
                // front by Common.isNewQRtestmodel, not by catching a launch failure.
                if (Common.isNewQRtestmodel(this)) {
                    beyondIntent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
                    beyondIntent.putExtra("page", "/ascenter/tof.html?camid=RD1&preview=" + "240180");
                    this.startActivityForResult(beyondIntent, ForBeyond);
                } else {
                    this.copyAssets("html", this.getExternalFilesDir(null).getAbsolutePath());
                    beyondIntent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
                    beyondIntent.putExtra("home", this.getExternalFilesDir(null).getAbsolutePath() + "/html");
                    Log.i(TAG, "Original_tof.html");
                    beyondIntent.putExtra("page", "tof.html?camid=RD1&preview=" + "240180");
                    beyondIntent.putExtra("code", "");
                    this.startActivityForResult(beyondIntent, ForBeyond);
                }
                break;
            case ForDavinch:
                Intent davinchIntent = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");

                if (Common.isNewQRtestmodel(this)) {
                    davinchIntent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
                    // The Davinch pages use preview "320240", while every other branch passes
                    // "240180".
                    davinchIntent.putExtra("page", "/ascenter/tof.html?camid=RD1&preview=" + "320240");
                    this.startActivityForResult(davinchIntent, ForDavinch);
                } else {
                    this.copyAssets("html", this.getExternalFilesDir(null).getAbsolutePath());
                    davinchIntent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
                    davinchIntent.putExtra("home", this.getExternalFilesDir(null).getAbsolutePath() + "/html");
                    Log.i(TAG, "Original_tof.html");
                    davinchIntent.putExtra("page", "tof.html?camid=RD1&preview=" + "320240");
                    davinchIntent.putExtra("code", "");
                    this.startActivityForResult(davinchIntent, ForDavinch);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "Camera RearTof Test [requestCode] - " + requestCode + " [resultCode] - " + resultCode);
        String result;

        if (resultCode == RESULT_OK) {
            this.mTotalResult = "pass";
            this.setGdResult(ResultType.PASS);
            Log.i(TAG, "[total count] " + this.mTotalResult);
            result = "CameraRearTof||" + this.mTotalResult;
            Log.i(TAG, "Camera RearTof Test Finish");
            this.sendDiagResult(result);
            this.finish();
        } else {
            this.mTotalResult = "fail";
            this.setGdResult(ResultType.FAIL);
            Log.i(TAG, "[total count] " + this.mTotalResult);
            result = "CameraRearTof||" + this.mTotalResult;
            Log.i(TAG, "Camera RearTof Test Finish");
            this.sendDiagResult(result);
            this.finish();
            // The fail branch then fills the layout set in onResume with an error text and reveals
            // the pass, fail and skip buttons handled by mOnClick.
            this.failText = (TextView) this.findViewById(R.id.camera_fail_comment);
            this.failText.setText(R.string.auto_camera_open_error);
            Button btn_pass = (Button) this.findViewById(R.id.btn_pass);
            Button btn_fail = (Button) this.findViewById(R.id.btn_fail);
            Button btn_skip = (Button) this.findViewById(R.id.btn_skip);
            btn_pass.setVisibility(View.VISIBLE);
            btn_fail.setVisibility(View.VISIBLE);
            btn_skip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fail:
                this.mTotalResult = "fail";
                this.setGdResult(ResultType.FAIL);
                Log.i(TAG, "[total count] " + this.mTotalResult);
                break;
            case R.id.btn_skip:
                this.mTotalResult = "skip";
                this.setGdResult(ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            case R.id.btn_pass:
                this.mTotalResult = "pass";
                this.setGdResult(ResultType.PASS);
                Log.i(TAG, "[total count] " + this.mTotalResult);
                break;
            default:
                super.mOnClick(v);
                return;
        }

        String result = "CameraRearTof||" + this.mTotalResult;
        Log.i(TAG, "Camera RearTof Test Finish");
        // The popup is dismissed before finish and the field cleared, so a second report does not
        // touch a stale window.
        if (this.mPopupWindow != null && this.mPopupWindow.isShowing()) {
            this.mPopupWindow.dismiss();
            this.mPopupWindow = null;
        }

        this.finish();
        this.sendDiagResult(result);
    }

    // Recursively copies an asset file or directory into the target directory
    private void copyAssets(String assetPath, String targetDir) {
        AssetManager assetManager = this.getAssets();

        try {
            String[] children = assetManager.list(assetPath);
            String path;
            if (children.length == 0) {
                this.copyFile(assetPath, targetDir);
            } else {
                path = targetDir + "/" + assetPath;
                File dir = new File(path);
                // mkdir creates a single level. That is enough here because the recursion creates
                // each parent before descending into its children. A failure is only logged, and
                // the child copies then fail inside copyFile.
                if (!dir.exists() && !dir.mkdir()) {
                    Log.e(TAG, "No create external directory: " + dir);
                }

                int count = children.length;

                for (int i = 0; i < count; ++i) {
                    path = children[i];
                    this.copyAssets(assetPath + "/" + path, targetDir);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "I/O Exception", e);
        }

    }

    /**
     * Streams one asset to the same relative path under targetDir in 1024-byte chunks until read
     * returns -1. Any error, such as a missing parent directory, is logged and the partial file is
     * left as is.
     */
    private void copyFile(String assetPath, String targetDir) {
        Log.i(TAG, "copyAssets: " + assetPath + " , " + targetDir);
        AssetManager assetManager = this.getAssets();

        String outPath = targetDir + "/" + assetPath;
        // Try-with-resources closes both streams even when reading or writing throws; the explicit
        // closes below just run earlier on success.
        try (InputStream in = assetManager.open(assetPath);
             OutputStream out = new FileOutputStream(outPath)) {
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
     * Keeps and returns only the text before the first comma, so "12,34" gives "12"; a string with
     * no comma is returned whole.
     */
    private String parseData(String data) {
        return this.centData = data.split(",")[0];
    }

    /**
     * Only the file's existence is checked, so an empty calibration file still lets the test
     * proceed to the camera launch.
     */
    private boolean getTofCalValue() {
        File calFile = new File("/efs/FactoryApp/rear_tof_cal_data");
        if (calFile.exists()) {
            Log.i(TAG, "TofCal_history exists");
            return true;
        } else {
            Log.i(TAG, "TofCal_history not exists");
            return false;
        }
    }

    /**
     * The dialog cannot be cancelled and has a single button, so the user's only way out records a
     * fail. It is skipped when the activity is already finishing, to avoid showing a window on a
     * closing activity.
     */
    private void Dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getString(R.string.IDS_CAMERA_SUB_TOFCAL_GUIDE)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG, "Camera TofTest FAIL");
                MobileDoctor_Manual_Camera_Rear_Tof.this.finish();
                MobileDoctor_Manual_Camera_Rear_Tof.this.mTotalResult = "fail";
                MobileDoctor_Manual_Camera_Rear_Tof.this.setGdResult(ResultType.FAIL);
                String result = "CameraRearTof||" + MobileDoctor_Manual_Camera_Rear_Tof.this.mTotalResult;
                MobileDoctor_Manual_Camera_Rear_Tof.this.sendDiagResult(result);
                Log.i(TAG, "[total count] " + MobileDoctor_Manual_Camera_Rear_Tof.this.mTotalResult);
            }
        });
        if (!this.isFinishing()) {
            AlertDialog dialog = builder.create();
            dialog.setTitle("Need for ToF Calibration");
            dialog.show();
        }

    }

    private void setGdResult(ResultType resultType) {
        // The GD entry pairs the fixed "AJ" and "RearTof" labels with the result string. That
        // string is passed both to the entry and to the builder, together with this unit's diag
        // code.
        GdResultTxt resultTxt = new GdResultTxt("AJ", "RearTof", Utils.getResultString(resultType));
        GdResultTxtBuilder resultTxtBuilder = new GdResultTxtBuilder(this, Utils.getResultString(resultType), this.getDiagCode(), "", resultTxt);
        this.setResult(resultType, resultTxtBuilder);
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        this.setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType resultType, GDBundle gdBundle, int index) {
        this.setGdResult(resultType);
    }
}
