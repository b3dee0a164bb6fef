/*
 * Runs the manual check of the second front camera: a status line read from sysfs decides whether
 * the hardware is present, and then an external camera activity is launched for a result. onCreate
 * calls init to set the static mCameraFrontDual flag and reports N/A if the test is excepted. The
 * first onResume either reports not-supported or shows the fail layout and launches the camera
 * once. onActivityResult removes the photo taken since startTime and then passes, hands off to the
 * image viewer, or reveals pass/fail/skip buttons that mOnClick turns into a verdict. Every
 * verdict goes through setGdResult and sendDiagResult as "CameraFrontDual||result&&moduleId".
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;

/**
 * The annotation gives this unit diagnostic code AJ6, ordering value 30190 and the manual type,
 * with Repair switched off.
 */
@DiagnosticsUnitAnno(DiagCode = "AJ6", DiagOrder = 30190, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Camera_Front_Dual extends MobileDoctorBaseActivity {
    private static final String TAG = "Camera_Front_Dual";

    View popupView;
    private PopupWindow mPopupWindow;
    private TextView failText;
    /**
     * Holds the literal text "null", not a null reference; onCreate overwrites it before any
     * launch and onKeyDown may swap it for a fallback package.
     */
    private String m_strCameraPackage = "null";
    /**
     * Shared by callCmdFac and callCmdFac2, so extras would pile up on repeat calls; the
     * mCameraLaunched guard in onResume keeps it to one launch.
     */
    Intent intent = new Intent();
    /**
     * Lower bound of the time window deleteImgFile uses to find the new photo; init and
     * callCmdFac2 reset it just before the camera runs.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Stays "na" until getCameraModuleID fills it in; the protected setGdResult override reports
     * whatever it holds at that moment.
     */
    private String fmoduleID2 = "na";
    private String mTotalResult;
    /**
     * Returning from the camera activity fires onResume again, so this flag stops the camera from
     * being relaunched in a loop.
     */
    private boolean mCameraLaunched = false;

    private static final int ForCrown = 0;
    private static final int ForBeyond = 1;

    /**
     * Static and set in onCreate; it is the context passed to getCameraModuleID from every result
     * path.
     */
    private static Context mContext;

    /**
     * Set from the camera's data_filepath extra; when non-null, onDestroy deletes that file and
     * rescans its folder.
     */
    private String m_path;

    /**
     * Used only to log the deleteImgFile time window in readable form.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Static flag written by both init and onIsNotTestDisable; it is only set true by a VALID=Y
     * line and only cleared by the model rule, so a true value lasts for the process otherwise.
     */
    public static boolean mCameraFrontDual = false;
    /**
     * Built once at class load from the external storage root; deleteImgFile scans this folder
     * after every camera result.
     */
    public static final String DCIM = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
    /**
     * Set true in onResume when the camera is launched; being public static, other classes can
     * read it.
     */
    public static boolean Isdualcam = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base handler returns true, the rest of setup, including the hardware check, is
        // skipped.
        if(handleOnCreate()) return;
        m_strCameraPackage = "com.sec.factory.camera";

        mContext = this;

        try {
            // A FileNotFoundException from init is only logged, so the activity continues with
            // mCameraFrontDual as it already stood.
            init();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "FileNotFoundException");
        }

        // Excepted tests report N/A at once; finish only asks the system to close, so the result
        // calls after it still run.
        if (isExceptedTest(getDiagCode())) {
            fmoduleID2 = ModuleCommon.getCameraModuleID(mContext, 12);

            Log.i(TAG, "Not Support front dual camera feature - N/A");
            Log.i(TAG, "Camera Front Dual Test Finish");
            finish();
            mTotalResult = "na";
            setGdResult(ResultType.NA, fmoduleID2);

            // Example: module ID "X1" gives "CameraFrontDual||na&&X1".
            String pass = "CameraFrontDual" + "||" + mTotalResult + "&&" + fmoduleID2;
            sendDiagResult(pass);
            Log.i(TAG, "[total count] na");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(handleOnResume()) return;

        // A missing second front camera is reported as NS here, while the excepted path in
        // onCreate reports NA; both send "na" as the text result.
        if (!mCameraFrontDual) {
            fmoduleID2 = ModuleCommon.getCameraModuleID(mContext, 12);
            Log.i(TAG, "Not Support front dual camera feature - N/A");
            Log.i(TAG, "Camera Front Dual Test Finish");
            finish();
            mTotalResult = "na";
            setGdResult(ResultType.NS, fmoduleID2);
            String pass = "CameraFrontDual" + "||" + mTotalResult + "&&" + fmoduleID2;
            sendDiagResult(pass);
            Log.i(TAG, "[total count] na");
        } else if (!mCameraLaunched) {
            mCameraLaunched = true;
            Isdualcam = true;
            // The fail layout is set before launching so that a failed camera result can find and
            // reveal the pass/fail/skip buttons.
            setContentView(R.layout.camera_fail);
            // The model check picks the launch: callCmdFac2 uses request code 1, whose OK result
            // goes to the image viewer, and callCmdFac uses request code 2, whose OK result passes
            // directly.
            if(Build.MODEL.contains("A53")){
                callCmdFac2();
            }else {
                callCmdFac();
            }
        }
    }

    /**
     * Static form of the hardware check that works without an activity; it returns true when no
     * usable second front camera is found, and it updates the shared mCameraFrontDual flag as a
     * side effect.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager device, GDBundle gdResult){

        String line1 = Utils.readOneLine("/sys/class/camera/front/front2_caminfo");

        Log.i(TAG, "FrontDualCameraInfo : " + line1);

        // A substring match, so any status line containing VALID=Y counts as present.
        if(line1.contains("VALID=Y")) {
            mCameraFrontDual = true;
            Log.i(TAG, "mCameraFrontDual = true");
        }
        // On API 28 or later, these model names override the sysfs line; for example, an A530
        // device reporting VALID=Y on API 29 ends with the flag false, and the method returns
        // true.
        if((Build.MODEL.contains("A530") || Build.MODEL.contains("A730") || Build.MODEL.contains("F91")
                || Build.MODEL.contains("SCG05") || Build.MODEL.contains("W2021")) && Build.VERSION.SDK_INT >= 28){
            mCameraFrontDual = false;
        }
        return !mCameraFrontDual;
    }


    /**
     * Launches the camera test activity with request code 2; if the launch throws, the exception
     * is only logged and no result is sent, so the activity stays on the fail layout.
     */
    public void callCmdFac() {
        intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.CameraTestActivity");
        intent.putExtra("testtype", "PRE");
        intent.putExtra("arg1", "front_sub");
        try {
            startActivityForResult(intent, 2);
        } catch (SecurityException secE) {
            Log.i(TAG, "MobileDoctor_Manual_Camera_Dual SecurityException exception");
        } catch (ActivityNotFoundException anotfeE) {
            Log.i(TAG, "ActivityNotFoundException exception");
        }
    }

    /**
     * Launches the camera by its class in m_strCameraPackage with request code 1, and resets
     * startTime first so the photo window begins at this launch.
     */
    public void callCmdFac2() {
        intent.setClassName(m_strCameraPackage, "com.sec.android.app.camera.Camera");
        intent.putExtra("camera_id", 3);
        intent.putExtra("ois_test", true);
        intent.putExtra("camcorder_preview_test", true);
        intent.putExtra("postview_test", true);
        try {
            startTime = System.currentTimeMillis();
            startActivityForResult(intent, 1);
        } catch (SecurityException secE) {
            Log.i(TAG, "MobileDoctor_Manual_Camera_Dual SecurityException exception");
        } catch (ActivityNotFoundException anotfeE) {
            Log.i(TAG, "ActivityNotFoundException exception");
        }
    }


    /**
     * Repeats the sysfs and model checks of onIsNotTestDisable without returning a value, then
     * stamps startTime.
     */
    private void init() throws FileNotFoundException {

        String line1 = Utils.readOneLine("/sys/class/camera/front/front2_caminfo");

        Log.i(TAG, "FrontDualCameraInfo : " + line1);

        if(line1.contains("VALID=Y")) {
            mCameraFrontDual = true;
            Log.i(TAG, "mCameraFrontDual = true");
        }
        if((Build.MODEL.contains("A530") || Build.MODEL.contains("A730") || Build.MODEL.contains("F91")
                || Build.MODEL.contains("SCG05") || Build.MODEL.contains("W2021")) && Build.VERSION.SDK_INT >= 28){
            mCameraFrontDual = false;
        }
        startTime = System.currentTimeMillis();

    }

    @Override
    protected void onDestroy() {
        if (m_path != null) {
            // Rebuilds the folder from the path pieces; "/a/b/x.jpg" splits into "", "a", "b" and
            // "x.jpg", so the loop yields "//a/b/" and the last piece is the file name.
            String[] array = m_path.split("/");
            String path = "";
            path = "/";
            for (int x = 0; x < array.length - 1; x++) {
                path += array[x] + "/";
            }
            String filename = array[array.length - 1];
            File file = new File(path, filename);
            if (file.exists()) {
                file.delete();//delete Image
            }
            // On API 24 and later the folder is rescanned through MediaScannerConnection; older
            // versions broadcast ACTION_MEDIA_MOUNTED for it instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Uri scanUri = Uri.parse("file://" + path);
                String[] paths = {scanUri.getPath()};
                MediaScannerConnection.scanFile(this, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(TAG, "onScanCompleted");
                    }
                });
            } else {

                Uri scanUri = Uri.parse("file://" + path);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, scanUri));
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG, "Camera Front_dual [requestCode] - " + requestCode + " [resultCode] - " + resultCode);

        // Runs before the result code is checked, so the photo taken in the window is removed on
        // success and on failure alike.
        deleteImgFile(DCIM);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                // Request code 2 with RESULT_OK passes straight away, with the module ID read
                // fresh.
                fmoduleID2 = ModuleCommon.getCameraModuleID(mContext, 12);
                mTotalResult = "pass";
                setGdResult(ResultType.PASS, fmoduleID2);
                Log.i(TAG, "[total count] pass");
                String pass = "CameraFrontDual" + "||" + mTotalResult + "&&" + fmoduleID2;
                Log.i(TAG, "Camera Dual Test Finish");
                sendDiagResult(pass);
                finish();

            } else {
                // Other OK results hand the saved photo to the image viewer and keep its path for
                // deletion in onDestroy; a null path leaves this activity open with nothing sent.
                String result_data = data.getStringExtra("data_filepath");
                m_path = result_data;
                if (result_data != null) {
                    Intent intent = new Intent();
                    intent.setClass(MobileDoctor_Manual_Camera_Front_Dual.this, MobileDoctor_Manual_Camera_ImageView.class);
                    intent.putExtra("bg_filepath", result_data);
                    intent.putExtra("CAMERA_TYPE", "FRONT_DUAL_CAMERA");
                    startActivity(intent);
                    finish();
                }
            }
        } else {
            // Request code 3 fails under the label CameraFrontTof with no module ID; there is no
            // return, so the button setup below runs as well.
            if (requestCode == 3) {
                //TOF is failed
                mTotalResult = "fail";
                setGdResult(ResultType.FAIL, fmoduleID2);
                Log.i(TAG, "[total count] fail");
                String pass = "CameraFrontTof" + "||" + mTotalResult;
                Log.i(TAG, "Camera FrontTof Test Finish");
                sendDiagResult(pass);
                finish();
            }
            // On any non-OK result, the open-error text and all three buttons are shown so that
            // the operator's choice in mOnClick settles the result.
            failText = (TextView) findViewById(R.id.camera_fail_comment);
            failText.setText(R.string.auto_camera_open_error);
            Button passButton = (Button) findViewById(R.id.btn_pass);
            Button failButton = (Button) findViewById(R.id.btn_fail);
            Button skipButton = (Button) findViewById(R.id.btn_skip);
            passButton.setVisibility(View.VISIBLE);
            failButton.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes one photo from the folder and asks the media scanner to drop it from the gallery.
     */
    private void deleteImgFile(String path) {
        File file = new File(path);
        File Delete_targetFile = null;

        if (file.exists() == true) {
            long currentRawTime = this.startTime;
            long expiredRawTime = System.currentTimeMillis();

            File[] fileAll_list = new File(path).listFiles();

            String current_date = dateFormat.format(currentRawTime);
            String expired_date = dateFormat.format(expiredRawTime);

            Log.i(TAG, "currentRawTime : " + currentRawTime + " current_date : " + current_date);
            Log.i(TAG, "expiredRawTime : " + expiredRawTime + " expired_date : " + expired_date);

            // Pick the first file written while the camera test was running
            for (File targetFile : fileAll_list) {
                // Takes the first listed file modified after startTime and no later than now; for
                // example, with startTime 1000 and now 5000, files stamped 900, 3000 and 4000
                // leave 3000 or 4000, whichever the listing gives first.
                if (currentRawTime < targetFile.lastModified() && expiredRawTime >= targetFile.lastModified()) {
                    Delete_targetFile = targetFile;
                    break;
                }
            }

            if (Delete_targetFile != null) {
                Log.i(TAG, "Delete_targetFile.getName() : " + Delete_targetFile.getName());
                boolean bFileDel = Delete_targetFile.delete();
                Log.i(TAG, "bFileDel : " + bFileDel);

                // A scan request for the deleted file lets the media store remove its stale entry.
                Intent intent1 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent1.setData(Uri.fromFile(Delete_targetFile));
                sendBroadcast(intent1);
            }
        } else {
            Log.i(TAG, "no_img_file path : " + path);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Resolves the camera package through a fallback chain; the last candidate is assigned
        // even when it is not installed.
        PackageManager pm = getPackageManager();
        try {
            pm.getApplicationInfo(m_strCameraPackage.toLowerCase(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            m_strCameraPackage = "com.sec.factory";
            try {
                pm.getApplicationInfo("com.sec.factory".toLowerCase(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e2) {
                m_strCameraPackage = "com.sec.android.app.factorytest";
                try {
                    pm.getApplicationInfo("com.sec.android.app.factorytest".toLowerCase(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e3) {
                    e3.printStackTrace();
                }
            }
        }

        // Notice dialog is built but never shown
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.notice_fullscreen_test, (ViewGroup) findViewById(R.id.notice_fullscreen));
        TextView textView = (TextView) popupView.findViewById(R.id.dialog_text);
        textView.setText(getString(R.string.camera_rear_explain));

        String title = getResources().getString(R.string.IDS_CAMERA_SUB_FRONT_CAM);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(popupView);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setClassName(m_strCameraPackage, "com.sec.android.app.camera.Camera");
                intent.putExtra("camera_id", 3);
                intent.putExtra("ois_test", true);
                intent.putExtra("camcorder_preview_test", true);
                intent.putExtra("postview_test", true);
                try {
                    startActivityForResult(intent, 1);
                } catch (SecurityException secE) {
                    Log.i(TAG, "tester MobileDoctor_Check_ImageActivity_front SecurityException exception");
                } catch (ActivityNotFoundException anotfeE) {
                    Log.i(TAG, "tester MobileDoctor_Check_ImageActivity_front ActivityNotFoundException exception");
                }
            }
        });
        builder.create();
        // Runs on every key-down event, so each press launches the camera again with request code
        // 1 and id 2 before the base handler runs.
        Intent intent = new Intent();
        intent.setClassName(m_strCameraPackage, "com.sec.android.app.camera.Camera");
        intent.putExtra("camera_id", 2);
        intent.putExtra("ois_test", true);
        intent.putExtra("camcorder_preview_test", true);
        intent.putExtra("postview_test", true);
        try {
            startActivityForResult(intent, 1);
        } catch (SecurityException secE) {
            Log.i(TAG, "SecurityException exception");
        } catch (ActivityNotFoundException anotfeE) {
            Log.i(TAG, "ActivityNotFoundException exception");
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    public void mOnClick(View v) {
        // The module ID is read before the switch so that every verdict carries it; other views go
        // to the base handler, and then the same finish and send follow with whatever mTotalResult
        // holds.
        fmoduleID2 = ModuleCommon.getCameraModuleID(mContext, 12);
        switch (v.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass";
                setGdResult(ResultType.PASS, fmoduleID2);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                mTotalResult = "fail";
                setGdResult(ResultType.FAIL, fmoduleID2);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                mTotalResult = "skip";
                setGdResult(ResultType.USKIP, fmoduleID2);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }
        String pass = "CameraFrontDual" + "||" + mTotalResult + "&&" + fmoduleID2;
        Log.i(TAG, "Camera Dual Test Finish");

        if ((mPopupWindow != null) && (mPopupWindow.isShowing())) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        finish();
        sendDiagResult(pass);
    }

    /**
     * Wraps the verdict in a group "AJ" entry named FrontDual with the module ID attached, and
     * hands it to the base setResult under this unit's code.
     */
    private void setGdResult(ResultType result, String moduleid) {
        GdResultTxt subResult = new GdResultTxt("AJ", "FrontDual", Utils.getResultString(result));
        subResult.addValue("CameraModuleId", moduleid);
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", subResult));
    }

    @Override
    public void handleGdException(GDBundle gdResult) {
        // Any exception reported by the framework becomes N/A with an empty module ID.
        setGdResult(ResultType.NA, "");
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle gdResult, int value) {
        setGdResult(result, fmoduleID2);
    }
}
