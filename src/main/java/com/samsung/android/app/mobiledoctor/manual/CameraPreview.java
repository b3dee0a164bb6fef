/*
 * Shows the camera preview on a SurfaceView whose camera may be null at construction and handed
 * over later through refreshCamera. Each refresh stops the preview, binds it to this view's holder
 * and starts it again, but only when both a camera and a surface exist. surfaceCreated and
 * surfaceChanged rerun the refresh with the stored camera, so the preview starts whichever of
 * camera and surface arrives last.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Preview surface of the camera tests. The camera may be given later by refreshCamera; the
 * preview restarts on it whenever the surface is there.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";
    private Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    public void refreshCamera(Camera camera) {
        mCamera = camera;
        // The camera is stored before this check, so one given before the surface exists is used
        // by the later surface callbacks.
        if (mCamera == null || getHolder().getSurface() == null) {
            return;
        }
        try {
            mCamera.stopPreview();
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            // A failing camera call is only logged; the view stays without a preview until the
            // next refresh.
            Log.i(TAG, "refreshCamera failed: " + e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        refreshCamera(mCamera);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        refreshCamera(mCamera);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
