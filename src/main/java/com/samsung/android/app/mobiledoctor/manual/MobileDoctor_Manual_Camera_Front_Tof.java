/*
 * Runs a manual check of a front time-of-flight camera by handing the test to an external factory
 * camera activity and mapping its outcome to a pass, fail, skip or N/A result. Support is decided
 * from a sysfs camera-ID list or the device model and stored in the static flag mCameraFrontTof,
 * which onIsNotTestDisable or init sets and onResume reads. onResume then checks for a calibration
 * file and picks one of four launch paths by SDK level and model. Some paths first copy the
 * bundled html assets into the app's external files directory. Every outcome goes through
 * setGdResult, then sendDiagResult with "CameraFrontTof||" plus the result, then finish().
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
import com.samsung.android.app.mobiledoctor.common.Defines;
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

@DiagnosticsUnitAnno(DiagType = DiagType.MANUAL, Repair = false, DiagOrder = 30170, DiagCode = "AJA")
public class MobileDoctor_Manual_Camera_Front_Tof extends MobileDoctorBaseActivity {

    private static final String TAG = "Camera_Front_Tof";

    /**
     * Holds "pass", "fail", "skip" or "na"; it is appended to "CameraFrontTof||" to build the
     * string passed to sendDiagResult.
     */
    private String mTotalResult;
    /**
     * Only read in mOnClick, where it is dismissed and cleared if it is showing.
     */
    private PopupWindow mPopupWindow;
    /**
     * Launch selectors: callIntent_Tos acts only on ForTos, and callIntent only on the other
     * three.
     */
    private static final int ForBeyond = 0;
    private static final int ForDavinch = 1;
    private static final int ForQos = 2;
    private static final int ForTos = 3;
    /**
     * Static so that the static onIsNotTestDisable can set it without an instance; nothing shown
     * resets it to false, so once set it stays true for the process.
     */
    public static boolean mCameraFrontTof = false;
    Intent intent = new Intent();
    private TextView failText;
    View popupView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (handleOnCreate()) {
            return;
        }

        try {
            // An excepted diag code takes the same route as a missing file, so the test ends as
            // N/A instead of running.
            if (isExceptedTest(getDiagCode())) throw new FileNotFoundException();
            init();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "Not Support rear_tof feature - N/A");
            Log.i(TAG, "Camera Tof Test Finish");
            finish();
            mTotalResult = "na";
            setGdResult(Defines.ResultType.NA);
            sendDiagResult("CameraFrontTof" + "||" + mTotalResult);
            Log.i(TAG, "[total count] na");
            Log.i(TAG, "FileNotFoundException");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the test should be disabled, meaning the sysfs ID list has no "81"
     * substring and the model matches neither listed model; it also sets the shared flag as a side
     * effect.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager mDeviceInfoManager, GDBundle gdBundle) {
        String cCameraFrontTofSupport = Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds");
        Log.i(TAG, "tofCameraInfo : " + cCameraFrontTofSupport);
        if (cCameraFrontTofSupport.contains("81")||
            Build.MODEL.contains("G977") || Build.MODEL.contains("A805")) {
               mCameraFrontTof = true;
        }

        return !mCameraFrontTof;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handleOnResume()) {
            return;
        }
        // This path reports NS, while the exception path in onCreate reports NA; both send "na" as
        // the text result.
        if (mCameraFrontTof == false) {
            Log.i(TAG, "Not Support rear tof camera feature - N/A");
            Log.i(TAG, "Camera tof Test Finish");
            finish();
            mTotalResult = "na";
            setGdResult(Defines.ResultType.NS);
            sendDiagResult("CameraFrontTof" + "||" + mTotalResult);
            Log.i(TAG, "[total count] na");
        } else {
            // The fail layout is set before launching so that onActivityResult can later find its
            // text view and buttons.
            setContentView(R.layout.camera_fail);
            // Order matters: a missing calibration file always wins, then SDK 33 or higher on a
            // device whose first SDK is also 33 or higher, then SDK 29 or higher. For example, a
            // device on SDK 33 that first shipped with SDK 31 falls through to ForQos.
            if (getTofCalValue()==false) {
                Dialog();
            } else if (Build.VERSION.SDK_INT >= 33 && SemCompat.SEM_FIRST_SDK_INT >= 33) {
                callIntent_Tos(ForTos);
            } else if (Build.VERSION.SDK_INT >= 29){
                callIntent(ForQos);
            } else if (Build.MODEL.contains("G977") || Build.MODEL.contains("A805")) {
                callIntent(ForBeyond);
            } else {
                callIntent(ForDavinch);
            }
        }
    }

    /**
     * Repeats the support test from onIsNotTestDisable but only ever sets the flag to true, never
     * to false.
     */
    private void init() throws IOException {
        String cCameraFrontTofSupport = Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds");
        Log.i(TAG, "tofCameraInfo : " + cCameraFrontTofSupport);
        if (cCameraFrontTofSupport.contains("81") ||
            Build.MODEL.contains("G977") || Build.MODEL.contains("A805")) {
            mCameraFrontTof = true;
            Log.i(TAG, "mCameraFrontTof = true");
        }
    }

    /**
     * Any value other than ForTos launches nothing, which leaves the activity open on the fail
     * layout with no result reported.
     */
    public void callIntent_Tos(int typeTof){
        Intent intent = new Intent("com.sec.factory.camera.ACTION_CAMERASCRIPT");
        if (typeTof == ForTos) {
            // If the service-center activity cannot be started, the html assets are copied out and
            // the same activity is retried with a relative page and an empty code; if that fails
            // too, the test ends as fail.
            try {
                intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");
                intent.putExtra("page","/ascenter/tof.html?camid=FD1");
                startActivityForResult(intent, 0);
            }catch (Exception e){
                Log.i(TAG, "onCreate: not exist activity" + e.getMessage());
                Common.copyAssets("html", getExternalFilesDir(null).getAbsolutePath(), this);
                intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");
                intent.putExtra("page","tof.html?camid=FD1&preview=320240");
                intent.putExtra("code","");
                try {
                    startActivityForResult(intent, 0);
                } catch (Exception ex) {
                    Log.i(TAG, "not exist activity" + ex.getMessage());
                    // Calling onActivityResult directly with RESULT_CANCELED reuses its fail path,
                    // so the result is reported and the activity finishes as though the launched
                    // activity had been cancelled.
                    onActivityResult(0, RESULT_CANCELED, null);
                }
            }
        }
    }

    /**
     * ForBeyond and ForDavinch always copy assets first and point "home" at the copied html
     * directory; they differ only in the preview size in the page query, 240180 versus 320240.
     * ForQos first tries the non-v2 activity with an absolute page. ForTos or any other value
     * falls out of the switch without launching.
     */
    public void callIntent(int typeTof) {
        Intent intent = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");
        switch (typeTof) {
            case ForBeyond:
                copyAssets("html", getExternalFilesDir(null).getAbsolutePath());
                intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
                intent.putExtra("home", getExternalFilesDir(null).getAbsolutePath() + "/html");
                intent.putExtra("page", "tof.html?camid=FD1&preview=240180");
                intent.putExtra("code","");
                startActivityForResult(intent,0);
                break;
            case ForDavinch:
                copyAssets("html", getExternalFilesDir(null).getAbsolutePath());
                intent.setClassName("com.sec.factory.cameralyzer","com.sec.factory.cameralyzer.v2.CzrV2Activity");
                intent.putExtra("home",getExternalFilesDir(null).getAbsolutePath() + "/html");
                intent.putExtra("page", "tof.html?camid=FD1&preview=320240");
                intent.putExtra("code","");
                startActivityForResult(intent,0);
                break;
            case ForQos:
                try {
                    intent.setClassName("com.sec.factory.cameralyzer","com.sec.factory.cameralyzer.CzrV2Activity");
                    intent.putExtra("page", "/ascenter/tof.html?camid=FD1");
                    startActivityForResult(intent,0);
                } catch (Exception e) {
                    Log.i(TAG, "onCreate: not exist activity" + e.getMessage());
                    // The fallback copies assets through Common.copyAssets instead of the local
                    // copyAssets and sets no "home" extra, unlike the ForBeyond and ForDavinch
                    // paths.
                    Common.copyAssets("html", getExternalFilesDir(null).getAbsolutePath(), this);
                    intent.setClassName("com.sec.factory.cameralyzer","com.sec.factory.cameralyzer.v2.CzrV2Activity");
                    // The preview size here follows the same model split that onResume uses to
                    // choose between ForBeyond and ForDavinch.
                    if (Build.MODEL.contains("G977") || Build.MODEL.contains("A805")) {
                        intent.putExtra("page", "tof.html?camid=FD1&preview=240180");
                    }else{
                        intent.putExtra("page", "tof.html?camid=FD1&preview=320240");
                    }
                    intent.putExtra("code","");
                    startActivityForResult(intent,0);
                }
                break;
        }
    }

    /**
     * requestCode is ignored. Only RESULT_OK counts as pass; any other code, including
     * RESULT_CANCELED from the back key or from the missing-activity path, is recorded as fail.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "Camera FrontTof Test [requestCode] - " + requestCode + " [resultCode] - " + resultCode);
        if (resultCode == RESULT_OK) {
            mTotalResult = "pass";
            setGdResult(Defines.ResultType.PASS);
            Log.i(TAG, "[total count] pass");

            String tempResult = "CameraFrontTof" + "||" + mTotalResult;
            Log.i(TAG, "Camera FrontTof Test Finish");
            sendDiagResult(tempResult);
            finish();
        } else {
            mTotalResult = "fail";
            setGdResult(Defines.ResultType.FAIL);
            Log.i(TAG, "[total count] fail");

            String tempResult = "CameraFrontTof" + "||" + mTotalResult;
            Log.i(TAG, "Camera FrontTof Test Finish");
            sendDiagResult(tempResult);
            finish();

            // After the fail result has been sent, the error text and all three buttons are shown;
            // pressing one goes through mOnClick, which sends a result again.
            failText = (TextView) findViewById(R.id.camera_fail_comment);
            failText.setText(R.string.auto_camera_open_error);

            Button button_pass = (Button) findViewById(R.id.btn_pass);
            Button button_fail = (Button) findViewById(R.id.btn_fail);
            Button button_skip = (Button) findViewById(R.id.btn_skip);
            button_pass.setVisibility(View.VISIBLE);
            button_fail.setVisibility(View.VISIBLE);
            button_skip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each known button sets its own result; for any other id the base handler runs, and the
     * shared tail below still sends whatever mTotalResult currently holds.
     */
    @Override
    public void mOnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass";
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                mTotalResult = "fail";
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                mTotalResult = "skip";
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(view);
                break;
        }
        String tempResult = "CameraFrontTof" + "||" + mTotalResult;
        Log.i(TAG, "Camera FrontTof Test Finish");

        // The popup is dismissed before finish() so that no window stays attached to a finishing
        // activity; it is then nulled so a repeat click skips this step.
        if(mPopupWindow != null && mPopupWindow.isShowing()){
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        finish();

        sendDiagResult(tempResult);
    }

    /**
     * Recurses over the asset tree while dirPath stays fixed, so the files under dirPath mirror
     * the asset paths. An empty listing means localPath is treated as a file. For example, "html"
     * containing "tof.html" creates dirPath/html, then copyAssets("html/tof.html", dirPath)
     * reaches copyFile, which writes dirPath/html/tof.html.
     */
    private void copyAssets(String localPath, String dirPath) {
        final AssetManager assetManager = this.getAssets();

        final String[] assets;
        try {
            assets = assetManager.list(localPath);
            if (assets.length == 0) {
                copyFile(localPath, dirPath);
            } else {

                final String spath = dirPath + "/" + localPath;
                final File file = new File(spath);

                // If the directory cannot be created, the failure is only logged and the recursion
                // goes on; each child write then fails separately inside copyFile.
                if (file.exists() || file.mkdir()) {
                } else {
                    Log.e(TAG, "No create external directory: " + file);
                }

                for (final String name : assets) {
                    copyAssets(localPath + "/" + name, dirPath);
                }
            }
        } catch (final IOException e) {
            Log.e(TAG, "I/O Exception", e);
        }
    }

    /**
     * Streams the asset in 1024-byte chunks into dirPath/localPath, overwriting any existing file
     * because FileOutputStream is opened without append. Any exception is only logged, so a partly
     * written file can remain.
     */
    private void copyFile(String localPath, String dirPath) {
        Log.i(TAG, "copyAssets: " + localPath + " , " + dirPath);
        final AssetManager assetManager = this.getAssets();

        final String spath = dirPath + "/" + localPath;
        try (InputStream is = assetManager.open(localPath);
             OutputStream out = new FileOutputStream(spath)) {

            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            is.close();
            out.flush();
            out.close();
        } catch (final Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Only the file's existence is checked, not its contents, so an empty calibration file still
     * counts as calibrated.
     */
    private boolean getTofCalValue(){
        File tofHistory = new File("/efs/FactoryApp/front_tof_cal_data");

        if(tofHistory.exists()) {
            Log.i(TAG, "TofCal_history exists");
            return true;
        } else {
            Log.i(TAG, "TofCal_history not exists");
            return false;
        }
    }

    /**
     * The dialog cannot be cancelled and has a single button, which records fail. It is shown only
     * when the activity is not finishing, so no dialog is attached to an activity that is closing.
     */
    private void Dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.IDS_CAMERA_SUB_TOFCAL_GUIDE))
            .setCancelable(false)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.i(TAG, "Camera TofTest FAIL");
                    finish();
                    mTotalResult = "fail";
                    setGdResult(Defines.ResultType.FAIL);
                    String tempResult = "CameraFrontTof" + "||" + mTotalResult;
                    sendDiagResult(tempResult);
                    Log.i(TAG, "[total count] fail");
                }
            });
            if(!this.isFinishing()){
                AlertDialog alert = builder.create();
                alert.setTitle("Need for ToF Calibration");
                alert.show();
            }
    }

    /**
     * Every result path passes through here; it builds a record tagged "AJ" and "FrontTof" with
     * the result string and hands it, with the diag code, to the base setResult.
     */
    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt resultTxt = new GdResultTxt("AJ", "FrontTof", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int execTime) {
        setGdResult(resultType);
    }

}
