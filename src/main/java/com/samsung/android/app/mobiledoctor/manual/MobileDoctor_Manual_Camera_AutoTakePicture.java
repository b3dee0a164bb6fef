/*
 * Finds the first camera with the requested facing, shows its preview as the content view and
 * takes one JPEG, which it writes under external storage. The picture is taken on the first
 * surface change after the preview is set up. Results go back through setResult: the saved path
 * and finish time on success, or result code 1 with the error text on any failure along the way.
 * The camera is released in onDestroy either way.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;

/**
 * One shot of the multishot camera tests: opens the camera named by the CAMERA_TYPE extra
 * (FRONT_CAMERA or REAR_CAMERA), takes one picture into the CameraTest folder and returns
 * RESULT_OK with "fileName" and "endTime", or result code 1 with "Error".
 */
public class MobileDoctor_Manual_Camera_AutoTakePicture extends Activity {
    private static final String TAG = "AutoTakePicture";
    private Camera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or unrecognised CAMERA_TYPE falls back to the rear camera.
        int facing = "FRONT_CAMERA".equals(getIntent().getStringExtra("CAMERA_TYPE"))
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        try {
            int id = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The id < 0 condition stops the scan at the first matching camera.
            for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    id = i;
                }
            }
            if (id < 0) {
                finishWithError("No camera facing " + facing);
                return;
            }
            mCamera = Camera.open(id);
            CameraPreview preview = new CameraPreview(this, mCamera);
            setContentView(preview);
            mCamera.startPreview();
            // A picture needs the preview running on a surface: CameraPreview sets it once the surface
            // is there, and this callback, added after it, then takes the picture once.
            preview.getHolder().addCallback(new SurfaceHolder.Callback() {
                // surfaceChanged can run more than once; this flag lets only the first call take a
                // picture.
                private boolean mTaken;

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    if (mTaken) {
                        return;
                    }
                    mTaken = true;
                    try {
                        mCamera.takePicture(null, null, new Camera.PictureCallback() {
                            @Override
                            public void onPictureTaken(byte[] data, Camera camera) {
                                // Saving and finishing happen in this JPEG callback, so the
                                // activity stays open until the picture arrives.
                                savePicture(data);
                            }
                        });
                    } catch (Exception e) {
                        finishWithError(String.valueOf(e));
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });
        } catch (Exception e) {
            finishWithError(String.valueOf(e));
        }
    }

    private void savePicture(byte[] data) {
        File dir = new File(Environment.getExternalStorageDirectory(), "CameraTest");
        dir.mkdirs();
        // Millisecond timestamp names keep repeated runs from overwriting earlier pictures.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
        } catch (Exception e) {
            finishWithError(String.valueOf(e));
            return;
        }
        Log.i(TAG, "saved " + file);
        // endTime is read after the file is written, so it includes the save.
        setResult(RESULT_OK, new Intent().putExtra("fileName", file.getPath())
                .putExtra("endTime", System.currentTimeMillis()));
        finish();
    }

    private void finishWithError(String error) {
        Log.i(TAG, "error: " + error);
        setResult(1, new Intent().putExtra("Error", error));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Runs after every finish path, success or error, so the camera is released whichever way
        // the shot ends.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        super.onDestroy();
    }
}
