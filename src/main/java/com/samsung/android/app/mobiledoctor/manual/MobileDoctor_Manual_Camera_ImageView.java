/*
 * Shows the photo a camera test captured, lets the tester mark it pass, fail or skip, and reports
 * that verdict for the camera named by the CAMERA_TYPE extra. onCreate reads firmware check
 * strings, a slide motor count and an action type, then decodes the image at bg_filepath scaled
 * down to the screen, rotates it (and mirrors it for front cameras) and shows it; with no path it
 * reports fail at once. Each verdict goes through setGdResult, which stores a result record under
 * the code from getDiagCode_imageView, and through a "Type||result&&..." string passed to
 * sendDiagResult after finish(). onDestroy deletes the captured file and asks the media scanner to
 * rescan.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.samsung.android.app.mobiledoctor.GdManualManager;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultCertHubBuilder;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;

public class MobileDoctor_Manual_Camera_ImageView extends MobileDoctorBaseActivity {
    private static final String TAG = "MobileDoctor_Manual_Camera_ImageView";
    /**
     * Both bitmaps are static, so they belong to the class rather than to one activity instance;
     * vgaDispBitmap is the mirrored copy of mRotatedBitmap that is shown for front cameras.
     */
    private static Bitmap vgaDispBitmap;
    private static Bitmap mRotatedBitmap;
    private Context mContext;
    private int count = 0;
    /**
     * Real display size in pixels. onCreate sets it before getBitmapFromFile divides by it to pick
     * a sample size.
     */
    private int SCREEN_WIDTH;
    private int SCREEN_HEIGHT;
    private String mTotalResult;
    private String mFrontFwChk;
    private String mRearFwChk;
    private ImageView image;
    private String path;
    /**
     * Factory firmware verdicts start as pass. Each becomes fail when its factory check does not
     * return OK, compared ignoring case.
     */
    private String mRearFwChkResult = "pass";
    private String mFrontFwChkResult = "pass";
    private String FW_rear_cam = null;
    private String FW_rear_cam_factory = null;
    private String FW_front_cam = null;
    private String FW_front_cam_factory = null;
    private Handler mMenuHandler;
    boolean isMenu = false;
    /**
     * Slide motor count from the launch intent. mSlideCountAfter is read at report time and joined
     * to it as before_after, so 12 and 14 give 12_14.
     */
    private String mSlideCount = "na";
    private String mSlideCountAfter = "na";
    /**
     * onCreate fills Action_type from the service history file. It stays "empty" when no type
     * entry is found, and only the rear camera reports carry it.
     */
    private String Action_type = "empty";
    private String getDiagCode = "empty";
    /**
     * Camera type from the CAMERA_TYPE extra. An empty or unknown value matches none of the
     * branches, so no report string is sent for it.
     */
    private String mCameaType = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleOnCreate comes from the base activity. When it returns true, none of the setup
        // below runs.
        if(handleOnCreate()){
            return;
        }

        setContentView(R.layout.camera_image_view);
        mContext = this;
        setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
        Intent getIntent = getIntent();
        Bundle bundleCamera = getIntent.getExtras();

        // With no extras, mCameaType keeps its empty default. With extras but no CAMERA_TYPE key,
        // it becomes None.
        if (bundleCamera != null) {
            mCameaType = bundleCamera.getString("CAMERA_TYPE", "None");
        }

        // The firmware strings are read once here and reused by every report built later. The
        // factory check below therefore sees the same values that get reported.
        FW_front_cam = Common.CheckFrontCameraFw();
        FW_front_cam_factory = Common.CheckFrontCameraFw_Factory();
        FW_rear_cam = Common.CheckRearCameraFw();
        FW_rear_cam_factory = Common.CheckRearCameraFw_Factory();

        if(!"OK".equalsIgnoreCase(FW_front_cam_factory)){
            Log.i(TAG, "Front camera Firmware Fail for Factory ");
            mFrontFwChkResult = "fail";
        }
        if(!"OK".equalsIgnoreCase(FW_rear_cam_factory)){
            Log.i(TAG, "Rear camera Firmware Fail for Factory ");
            mRearFwChkResult = "fail";
        }

        // This is null when the extra is absent, and the front report then carries the text null.
        mSlideCount = getIntent().getStringExtra("mCamMotorSlideCnt");
        if(mSlideCount != null){
            Log.i(TAG, "mSlideCount : "+mSlideCount);
        }

        // Joined as factory&&current&&result. A null value is joined as the text "null".
        mFrontFwChk = FW_front_cam_factory+"&&"+FW_front_cam+"&&"+mFrontFwChkResult;
        mRearFwChk = FW_rear_cam_factory+"&&"+FW_rear_cam+"&&"+mRearFwChkResult;

        // Reads the service history file through a shell. The first comma-separated piece that
        // contains type is split on a colon, and the part after the colon, with double quotes
        // removed, becomes Action_type. For a piece such as "type":"abc" this gives abc.
        String command = "cat /efs/sec_efs/SVC";
        String[] shellCommand = {"sh", "-c", command};
        String subHistory = Utils.shellCommand(shellCommand);
        String[] test = subHistory.split(",");
        if (subHistory.contains("type") == true) {
            for (int i = 0; i < test.length; i++) {
                if (test[i].contains("type") == true) {
                    String[] test2 = test[i].split(":");
                    Action_type = test2[1].replace("\"", "");
                    Log.i(TAG, "Action_type:" + Action_type);
                    break;
                }

            }
        } else {
            Log.i(TAG, "R_History_empty");
        }

        image = (ImageView) findViewById(R.id.camera_image_preview);

        // With no image path, fail is stored and the report string for the camera type is sent at
        // once. This front string carries only the intent count, with no after value. finish()
        // only asks the activity to close, so sendDiagResult still runs after it. The method then
        // goes on, and getBitmapFromFile returns null for a null path, so the return below ends
        // it.
        path = getIntent().getStringExtra("bg_filepath");
        if (path == null) {
            mTotalResult = "fail";
            setGdResult(Defines.ResultType.FAIL);
            if (mCameaType.equalsIgnoreCase("FRONT_CAMERA")) {
                String ModuleId = ModuleCommon.getCameraModuleID(mContext, 11);
                String data = "CameraFront||" + mTotalResult + "&&" + mFrontFwChk +"&&"+ mSlideCount+"&&"+ModuleId;
                Log.i(TAG, "CameraFrontTest Finish : data - " + data);
                finish();
                sendDiagResult(data);
            } else if (mCameaType.equalsIgnoreCase("REAR_CAMERA")) {
                String ModuleId = ModuleCommon.getCameraModuleID(mContext, 1);
                String data = "CameraRear||" + mTotalResult + "&&" + mRearFwChk+"&&"+ ModuleId + "&&" + Action_type;
                Log.i(TAG, "CameraRear Test Finish : data - " + data);
                finish();
                sendDiagResult(data);
            } else if (mCameaType.equalsIgnoreCase("FRONT_DUAL_CAMERA")) {
                String ModuleId = ModuleCommon.getCameraModuleID(mContext, 12);
                String data = "CameraFrontDual||" + mTotalResult + "&&" + ModuleId;
                Log.i(TAG, "Camera Front Dual Test Finish");
                finish();
                sendDiagResult(data);
            } else if (mCameaType.equalsIgnoreCase("REAR_DUAL_CAMERA")) {
                String ModuleId = ModuleCommon.getCameraModuleID(mContext, 2);
                String data = "CameraRearDual||" + mTotalResult + "&&" + ModuleId;
                Log.i(TAG, "Camera Rear Dual Test Finish");
                finish();
                sendDiagResult(data);
            } else if (mCameaType.equalsIgnoreCase("REAR_TRIPLE_CAMERA")) {
                String ModuleId = ModuleCommon.getCameraModuleID(mContext, 3);
                String data = "CameraRearTrip||" + mTotalResult + "&&" + ModuleId;
                Log.i(TAG, "Camera Rear Trip Test Finish");
                finish();
                sendDiagResult(data);
            }
        }

        // getRealSize includes the system bars, so the sample size is chosen against the full
        // panel size.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        SCREEN_WIDTH = size.x;
        SCREEN_HEIGHT = size.y;
        Log.i("CameraTest", "path : "+path);
        Bitmap bitmap = null;
        // SCREEN_WIDTH and SCREEN_HEIGHT must be set before this call. A missing file or a failed
        // decode leaves the view empty and skips the title setup below.
        bitmap = getBitmapFromFile(path);

        if(bitmap == null)
            return;

        // Both bitmaps are built for every type. Front and front dual cameras show the 270 degree
        // image mirrored left to right, and every other type shows the 90 degree image as is.
        mRotatedBitmap = rotateBitmap(bitmap);
        vgaDispBitmap = FlipVerticalBitmap(mRotatedBitmap);
        if (mCameaType.equalsIgnoreCase("FRONT_CAMERA") || mCameaType.equalsIgnoreCase("FRONT_DUAL_CAMERA")) {
            Log.i(TAG, "Front Camera, path : " +path);
            image.setImageDrawable(new BitmapDrawable(getResources(), vgaDispBitmap));
        } else {
            Log.i(TAG, "Rear Camera, path : " +path);
            image.setImageDrawable(new BitmapDrawable(getResources(), mRotatedBitmap));
        }

        // Only the single front and rear types have the OQC auto pass. Dual and triple types wait
        // for a button press.
        if (mCameaType.equalsIgnoreCase("FRONT_CAMERA")) {
            setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_FRONT_CAM), getResources().getString(R.string.IDS_CAMERA_SUB_FRONT_CAM_GUIDE));
            // In an OQC process, front and rear results are sent without user input unless
            // CAMERA_MANUAL is exactly "ON". sendResultAuto sets mTotalResult to pass before the
            // send.
            if(GdPreferences.get(this, "PROC_TYPE", "IQC").contains("OQC")) {
                if (GdPreferences.get(this, "CAMERA_MANUAL", "OFF").contentEquals("ON")) {
                    Log.i(TAG, "Front Cam Manual");
                } else {
                    Log.i(TAG, "Front Cam auto pass");
                    this.sendResultAuto();
                }
            }
        } else if (mCameaType.equalsIgnoreCase("REAR_CAMERA")) {
            setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_REAR_CAM), getResources().getString(R.string.IDS_CAMERA_SUB_REAR_CAM_GUIDE));
            if(GdPreferences.get(this, "PROC_TYPE", "IQC").contains("OQC")){
                if (GdPreferences.get(this, "CAMERA_MANUAL", "OFF").contentEquals("ON")) {
                    Log.i(TAG, "Rear Cam Manual");
                } else {
                    Log.i(TAG, "Rear Cam auto pass");
                    this.sendResultAuto();
                }
            }
        } else if (mCameaType.equalsIgnoreCase("FRONT_DUAL_CAMERA")) {
            setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_FRONT_DUAL_CAM), getResources().getString(R.string.IDS_CAMERA_SUB_REAR_CAM_GUIDE));
        } else if (mCameaType.equalsIgnoreCase("REAR_DUAL_CAMERA")) {
            setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_DUAL_CAM), getResources().getString(R.string.IDS_CAMERA_SUB_REAR_CAM_GUIDE));
        } else if (mCameaType.equalsIgnoreCase("REAR_TRIPLE_CAMERA")) {
            setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_TRIP_CAM), getResources().getString(R.string.IDS_CAMERA_SUB_REAR_CAM_GUIDE));
        }
    }

    @Override
    protected void onDestroy() {
        // With no path, nothing was captured, so only the base cleanup runs.
        if (path == null) {
            super.onDestroy();
            return;
        }
        // Rebuilds the parent directory by joining every segment but the last with slashes. For
        // /sdcard/dir/pic.jpg the split gives an empty first segment, so path_capture is
        // /sdcard/dir and file_name is pic.jpg.
        String[] folder = path.split("/");
        String path_capture = folder[0];
        String file_name = folder[folder.length - 1];
        for (int i = 1; i < folder.length - 1; i++) { path_capture = path_capture + "/" + folder[i]; }
        File file = new File(path_capture, file_name);
        if(file.exists()) {
            file.delete();
        }
        // Builds the parent again, this time starting from a slash. For the example above this
        // gives //sdcard/dir/, and the same file name under it is deleted if it still exists.
        String remove_folder = "/";
        String[] folder_name = path.split("/");
        for (int i = 0; i < folder_name.length - 1; i++) {
            remove_folder = remove_folder+folder_name[i] +"/";
        }
        String remove_run_folder = folder_name[folder_name.length - 1];
        File remove_file = new File(remove_folder, remove_run_folder);
        if(remove_file.exists()) {
            remove_file.delete();
        }

        // The parent directory path is handed to Common.DeleteDir only after both file deletions.
        Common.DeleteDir(path_capture);

        // From Android N on, the folder path is handed to MediaScannerConnection.scanFile, whose
        // callback only logs. Older releases broadcast ACTION_MEDIA_SCANNER_SCAN_FILE with the
        // deleted file's URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{Uri.parse("file://" + remove_folder).getPath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(TAG, "onScanCompleted");}});
        } else {
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(Uri.fromFile(file));
            sendBroadcast(scanFileIntent);
        }
        // On the path-present branch, super.onDestroy runs only after all the cleanup above.
        super.onDestroy();

    }

    /**
     * Reports pass without a button press and builds the same strings as mOnClick for the single
     * front and rear types. finish() and sendDiagResult run first and setGdResult runs last, so
     * the stored record sees the joined slide count. Any other type only logs, but a pass is still
     * stored.
     */
    private void sendResultAuto() {
        mTotalResult = "pass";
        if (mCameaType.equalsIgnoreCase("FRONT_CAMERA")) {
            mSlideCountAfter = Common.getSlideMotorCnt(this);
            mSlideCount = mSlideCount + "_" + mSlideCountAfter;
            Log.i(TAG, "total_mSlideCount : " + mSlideCount);
            String ModuleId = ModuleCommon.getCameraModuleID(mContext, 11);
            String data = "CameraFront||" + mTotalResult + "&&" + mFrontFwChk+"&&"+mSlideCount+"&&"+ModuleId;
            Log.i(TAG, "Camera Front Test Finish data :" + data);
            finish();
            sendDiagResult(data);
        } else if (mCameaType.equalsIgnoreCase("REAR_CAMERA")) {
            String ModuleId = ModuleCommon.getCameraModuleID(mContext, 1);
            String data = "CameraRear||" + mTotalResult + "&&" + mRearFwChk+"&&"+ModuleId+"&&"+Action_type;
            Log.i(TAG, "Camera Rear Test Finish - data :" + data);
            finish();
            sendDiagResult(data);
        } else {
            Log.i(TAG, "No Case!!");
        }
        setGdResult(Defines.ResultType.PASS);
    }

    /**
     * Empties and then removes a directory under external storage. dirName is appended directly to
     * the storage root, so it must start with a slash, for example /DCIM/test. Each subdirectory
     * recurses with the longer relative name and each file is deleted. The directory itself is
     * deleted last, because File.delete fails on a directory that still has contents.
     */
    public void setDirEmpty(String dirName){
        String rawPicPath = Environment.getExternalStorageDirectory().toString() + dirName;
        File rawPicDir = new File(rawPicPath);
        File[] rawPics = rawPicDir.listFiles();

        if(rawPicDir.exists()){
            for (File file : rawPics) {
                if (file.isDirectory()) {
                    setDirEmpty(dirName + "/" + file.getName());
                } else {
                    file.delete();
                }
            }
            rawPicDir.delete();
        }
    }

    /**
     * Decodes in two passes: a bounds-only pass reads the pixel size, then a real decode is
     * downsampled to about the screen size. Returns null for a null path or a missing file, and
     * BitmapFactory also returns null when the file cannot be decoded.
     */
    private Bitmap getBitmapFromFile(String path) {
        if (path == null)
            return null;

        File file = new File(path);

        if (!file.exists())
            return null;

        Bitmap bm = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        // Integer ratios of image size to screen size; the larger ratio picks the sample size. A
        // 4000x3000 image on a 1080x2340 screen gives 3 and 1, so the sample size comes from 3,
        // which calculateSampleSize turns into 2.
        int xSampleSize = options.outWidth / SCREEN_WIDTH;
        int ySampleSize = options.outHeight / SCREEN_HEIGHT;

        if (xSampleSize > ySampleSize)
            options.inSampleSize = calculateSampleSize(xSampleSize);
        else
            options.inSampleSize = calculateSampleSize(ySampleSize);

        // inJustDecodeBounds must be reset here, or the second decode would again return no
        // bitmap.
        options.inJustDecodeBounds = false;

        bm = BitmapFactory.decodeFile(path, options);
        return bm;
    }

    /**
     * Rounds the ratio down to an even number, and values below 2 give 1: 3 gives 2, 5 gives 4,
     * and 0 or 1 gives 1. BitmapFactory itself rounds a sample size down to a power of two, so 6
     * acts as 4.
     */
    private int calculateSampleSize(int originalSize) {
        return (originalSize >= 2) ? ((originalSize / 2) * 2) : 1;
    }

    /**
     * Returns a new bitmap turned 270 degrees for front and front dual cameras and 90 degrees for
     * every other type, so width and height swap. A null input gives null. The final true turns on
     * filtering while the matrix is applied.
     */
    private Bitmap rotateBitmap(Bitmap srcBit) {
        if (srcBit == null)
            return null;

        Matrix matrix = new Matrix();
        if (mCameaType.equalsIgnoreCase("FRONT_CAMERA") || mCameaType.equalsIgnoreCase("FRONT_DUAL_CAMERA")) {
            matrix.postRotate(270);
        } else {
            matrix.postRotate(90);
        }

        Bitmap dstBitmap = Bitmap.createBitmap(srcBit, 0, 0, srcBit.getWidth(), srcBit.getHeight(), matrix, true);

        return dstBitmap;
    }

    /**
     * Scaling x by -1 and y by 1 swaps left and right and keeps top and bottom. A null input gives
     * null.
     */
    private Bitmap FlipVerticalBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;

        Matrix m = new Matrix();
        m.postScale(-1, 1);

        Bitmap dstBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), m, true);

        return dstBitmap;
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {

    }

    /**
     * Maps the skip, pass and fail buttons to a verdict and stores it through setGdResult before
     * any report string is built. Any other view goes to the base class and returns without a
     * report. The front string is
     * CameraFront||verdict&&factory&&current&&fwresult&&before_after&&moduleId, so a count of 12
     * before and 14 after reads 12_14.
     */
    @Override
    public void mOnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_skip: //skip
                mTotalResult = "skip";
                setGdResult(Defines.ResultType.USKIP);
                break;
            case R.id.btn_pass: //pass
                mTotalResult = "pass";
                setGdResult(Defines.ResultType.PASS);
                break;
            case R.id.btn_fail: //fail
                mTotalResult = "fail";
                setGdResult(Defines.ResultType.FAIL);
                break;
            default:
                super.mOnClick(view);
                return;
        }

        // For an unknown camera type the verdict was already stored above, but no report string is
        // sent and the activity stays open.
        Log.i(TAG, "Camera Type : " + mCameaType);
        if (mCameaType.equalsIgnoreCase("FRONT_CAMERA")) {
            mSlideCountAfter = Common.getSlideMotorCnt(this);
            mSlideCount = mSlideCount + "_" + mSlideCountAfter;
            Log.i(TAG, "total_mSlideCount : " + mSlideCount);
            String ModuleId = ModuleCommon.getCameraModuleID(mContext, 11);
            String data = "CameraFront||" + mTotalResult + "&&" + mFrontFwChk+"&&"+mSlideCount+"&&"+ModuleId;
            Log.i(TAG, "Camera Front Test Finish data :" + data);
            finish();
            sendDiagResult(data);
        } else if (mCameaType.equalsIgnoreCase("REAR_CAMERA")) {
            String ModuleId = ModuleCommon.getCameraModuleID(mContext, 1);
            String data = "CameraRear||" + mTotalResult + "&&" + mRearFwChk+"&&"+ModuleId+"&&"+Action_type;
            Log.i(TAG, "Camera Rear Test Finish - data :" + data);
            finish();
            sendDiagResult(data);
        } else if (mCameaType.equalsIgnoreCase("FRONT_DUAL_CAMERA")) {
            String ModuleId = ModuleCommon.getCameraModuleID(mContext, 12);
            String data = "CameraFrontDual||" + mTotalResult + "&&" + ModuleId;
            Log.i(TAG, "Camera Front Dual Test Finish");
            finish();
            sendDiagResult(data);
        } else if (mCameaType.equalsIgnoreCase("REAR_DUAL_CAMERA")) {
            String ModuleId = ModuleCommon.getCameraModuleID(mContext, 2);
            String data = "CameraRearDual||" + mTotalResult + "&&" + ModuleId;
            Log.i(TAG, "Camera Rear Dual Test Finish");
            finish();
            sendDiagResult(data);
        } else if (mCameaType.equalsIgnoreCase("REAR_TRIPLE_CAMERA")) {
            String ModuleId = ModuleCommon.getCameraModuleID(mContext, 3);
            String data = "CameraRearTrip||" + mTotalResult + "&&" + ModuleId;
            Log.i(TAG, "Camera Rear Trip Test Finish");
            finish();
            sendDiagResult(data);
        } else {
            Log.i(TAG, "Camera Type : Wrong!");
        }
    }

    /**
     * Only the back key is remapped, and only when the model string contains one of these
     * substrings. Every other key reaches the base class unchanged.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // On these models the back key is handled as the menu key
        if(keyCode == KeyEvent.KEYCODE_BACK &&
            (Build.MODEL.contains("G95") || Build.MODEL.contains("G892A") || Build.MODEL.contains("N95"))) {
            keyCode = KeyEvent.KEYCODE_MENU;
        }

        return super.onKeyDown(keyCode,event);
    }

    /**
     * Builds a GdResultTxt with AJ and a section name per camera type, adds the values that type
     * reports, and wraps it under the diag code for setCameraResult. Called from mOnClick, it runs
     * before the slide count is joined, so SlideMotorCount holds only the intent value. For an
     * unknown type the inner record stays null and the diag code is empty.
     */
    private void setGdResult(Defines.ResultType resultTypeCameraType) {
        GdResultTxt resultTxtBuilder = null;
        Log.i(TAG, "Camera_mCameaType:" + mCameaType);
        if (mCameaType.equalsIgnoreCase("FRONT_CAMERA")) {
            String ModuleId = ModuleCommon.getCameraModuleID(mContext, 11);
            resultTxtBuilder = new GdResultTxt("AJ", "Front", Utils.getResultString(resultTypeCameraType));
            resultTxtBuilder.addValue("Result_Front_FW", FW_front_cam);
            resultTxtBuilder.addValue("Result_Front_FW_Factory", FW_front_cam_factory);
            resultTxtBuilder.addValue("Result_Front_FW_Result", mFrontFwChkResult);
            resultTxtBuilder.addValue("SlideMotorCount", mSlideCount);
            resultTxtBuilder.addValue("CameraModuleId" , ModuleId);
        } else if (mCameaType.equalsIgnoreCase("REAR_CAMERA")) {
            String ModuleId = ModuleCommon.getCameraModuleID(mContext, 1);
            resultTxtBuilder = new GdResultTxt("AJ", "Rear", Utils.getResultString(resultTypeCameraType));
            resultTxtBuilder.addValue("Result_Rear_FW", FW_rear_cam);
            resultTxtBuilder.addValue("Result_Rear_FW_Factory", FW_rear_cam_factory);
            resultTxtBuilder.addValue("Result_Rear_FW_Result", mRearFwChkResult);
            resultTxtBuilder.addValue("CameraModuleId" , ModuleId);
            resultTxtBuilder.addValue("ActionType" , Action_type);
        } else if (mCameaType.equalsIgnoreCase("FRONT_DUAL_CAMERA")) {
            String ModuleId = ModuleCommon.getCameraModuleID(mContext, 12);
            resultTxtBuilder = new GdResultTxt("AJ", "FrontDual", Utils.getResultString(resultTypeCameraType));
            resultTxtBuilder.addValue("CameraModuleId" , ModuleId);
        } else if (mCameaType.equalsIgnoreCase("REAR_DUAL_CAMERA")) {
            String ModuleId = ModuleCommon.getCameraModuleID(mContext, 2);
            resultTxtBuilder = new GdResultTxt("AJ", "Dual", Utils.getResultString(resultTypeCameraType));
            resultTxtBuilder.addValue("CameraModuleId" , ModuleId);
        } else if (mCameaType.equalsIgnoreCase("REAR_TRIPLE_CAMERA")) {
            String ModuleId = ModuleCommon.getCameraModuleID(mContext, 3);
            resultTxtBuilder = new GdResultTxt("AJ","Trip", Utils.getResultString(resultTypeCameraType));
            resultTxtBuilder.addValue("CameraModuleId" , ModuleId);
        } else {
            Log.i(TAG, "mCameaType:" + mCameaType);
        }

        final GdResultTxtBuilder _resultTxt = new GdResultTxtBuilder(this, Utils.getResultString(resultTypeCameraType) , getDiagCode_imageView(mCameaType), "", resultTxtBuilder);
        setCameraResult(resultTypeCameraType,  _resultTxt);

    }

    /**
     * Stores the built record under the diag code and updates both result counters in
     * GdManualManager. It returns true every time, and the shown caller ignores that value.
     */
    private boolean setCameraResult(Defines.ResultType resultType, GdResultTxtBuilder resultTxtBuilder) {
        GdResultCertHubBuilder _resultCertHub = new GdResultCertHubBuilder();
        String diagCode = getDiagCode_imageView(mCameaType);
        _resultCertHub.setResult(diagCode, resultTxtBuilder);
        GdManualManager.setTotalResultCounter(diagCode, resultType);
        GdManualManager.setResultCounter(diagCode, resultType, false);
        return true;
    }

    /**
     * Maps the camera type, ignoring case, to a fixed diag code. Any type that matches none of the
     * branches, including None and the empty default, yields empty.
     */
    private String getDiagCode_imageView(String mCameaType){
        String diagCode ="empty";
        if (mCameaType.equalsIgnoreCase("FRONT_CAMERA")) {
            diagCode = "AJ0";
        }else if (mCameaType.equalsIgnoreCase("REAR_CAMERA")) {
            diagCode = "AJ1";
        }else if (mCameaType.equalsIgnoreCase("FRONT_DUAL_CAMERA")) {
            diagCode = "AJ6";
        }else if (mCameaType.equalsIgnoreCase("REAR_DUAL_CAMERA")) {
            diagCode = "AJ5";
        }else if (mCameaType.equalsIgnoreCase("REAR_TRIPLE_CAMERA")) {
            diagCode = "AJ8";
        }else{
            diagCode = "empty";
        }
        Log.i(TAG, "DiagCode:" +diagCode);
        return diagCode;
    }

    /**
     * Base class entry point for results. The bundle and error type are dropped, and only the
     * result type reaches the camera setGdResult above.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int errorType) {
        setGdResult(resultType);
    }

    /**
     * Gives the base class the same diag code the reports use. The value depends on mCameaType,
     * which onCreate sets.
     */
    @Override
    protected String getDiagCode() {
        return getDiagCode_imageView(mCameaType);
    }
}
