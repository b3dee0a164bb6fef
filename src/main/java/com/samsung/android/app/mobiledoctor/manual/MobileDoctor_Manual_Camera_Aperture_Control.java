/*
 * Opens the first rear-facing camera and streams a repeating preview request onto the TextureView.
 * Each completed capture refreshes the cached ISO, exposure time, compensation and aperture, which
 * the getters return. The activity starts the background thread first so the camera callbacks run
 * there, then opens the camera. Once isPreviewing reports true, it may lock exposure and then
 * change the aperture; each change rebuilds the repeating request from the one shared builder.
 * Luminance measurement runs on the activity's main handler instead, sampling one pixel per grid
 * cell about every 33 ms until stopMeasure.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.util.Collections;

/**
 * Camera2 control of the aperture test: previews the rear camera on the test's TextureView, reads
 * ISO, shutter speed, exposure compensation and aperture from each capture result, switches AE
 * off and sets the aperture by hand, and measures the mean luminance of a 3x3 grid of the preview
 * over LUMINABCE_MEASURE_DURATION ms, handing it back with MSG_LUMINANCE_MEASURE_ACQUISITION.
 */
public class MobileDoctor_Manual_Camera_Aperture_Control {
    private static final String TAG = "Camera_Aperture_Control";

    /** 0: preview with auto exposure; 1: manual exposure and aperture. */
    public static int mState = 0;

    private final MobileDoctor_Manual_Camera_Aperture mActivity;
    private final CameraManager mCameraManager;
    private String mCameraId;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mSession;
    private CaptureRequest.Builder mRequestBuilder;
    private TextureView mTextureView;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Becomes true at the first completed capture and false only in closeCamera.
     */
    private volatile boolean mPreviewing;
    /**
     * Written by the capture callback on the background thread and read by the getters from other
     * threads, hence volatile; each keeps its last non-null value and is 0 until the first capture
     * completes.
     */
    private volatile int mIso;
    private volatile long mShutterSpeed;
    private volatile long mEvLevel;
    private volatile float mAperture;
    /**
     * Running luminance sums per grid cell, index row*3+column, divided by mMeasuredFrames only
     * when read.
     */
    private final long[] mLuminanceSum = new long[9];
    private int mMeasuredFrames;
    private boolean mMeasuring;

    public MobileDoctor_Manual_Camera_Aperture_Control(MobileDoctor_Manual_Camera_Aperture activity, Application application) {
        mActivity = activity;
        mCameraManager = (CameraManager) application.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Must run before openCamera so the callbacks given mBackgroundHandler are delivered on this
     * thread.
     */
    public void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraApertureBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    public void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // quitSafely lets already queued callbacks finish before the looper stops; the handler
            // is dropped so later calls see null.
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    public void openCamera(int width, int height, TextureView textureView) {
        mTextureView = textureView;
        try {
            // Takes the first camera id reporting LENS_FACING_BACK; ids with no facing value are
            // skipped.
            for (String id : mCameraManager.getCameraIdList()) {
                Integer facing = mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    mCameraId = id;
                    break;
                }
            }
            if (mCameraId == null) {
                Log.i(TAG, "no rear camera");
                return;
            }
            // The preview buffer is sized to the given width and height before any session targets
            // this texture.
            textureView.getSurfaceTexture().setDefaultBufferSize(width, height);
            mCameraManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // Opening is asynchronous, so the session is only built once the device
                    // arrives here.
                    mCameraDevice = camera;
                    createPreviewSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    closeCamera();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.i(TAG, "camera error " + error);
                    closeCamera();
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            Log.i(TAG, "openCamera failed: " + e);
        }
    }

    private void createPreviewSession() {
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            Surface surface = new Surface(texture);
            // The one builder kept for the session; later manual settings are set on it and picked
            // up when updatePreview rebuilds the request.
            mRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mRequestBuilder.addTarget(surface);
            mCameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mSession = session;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.i(TAG, "preview session failed");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.i(TAG, "createPreviewSession failed: " + e);
        }
    }

    private void updatePreview() {
        if (mSession == null) {
            return;
        }
        try {
            // A new repeating request replaces the running one, so every call re-issues the
            // builder's current settings; before the session is configured the call does nothing.
            mSession.setRepeatingRequest(mRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
                    Long ss = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    Integer ev = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                    Float aperture = result.get(CaptureResult.LENS_APERTURE);
                    // A key missing from a result keeps the previous value rather than resetting
                    // it to 0.
                    mIso = iso != null ? iso : mIso;
                    mShutterSpeed = ss != null ? ss : mShutterSpeed;
                    mEvLevel = ev != null ? ev : mEvLevel;
                    mAperture = aperture != null ? aperture : mAperture;
                    mPreviewing = true;
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.i(TAG, "updatePreview failed: " + e);
        }
    }

    public void closeCamera() {
        mPreviewing = false;
        // The session is closed before the device that owns it; both are nulled so a second call
        // does nothing more.
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    public boolean isPreviewing() {
        return mPreviewing;
    }

    /** Locks the exposure that auto exposure has reached, so that only the aperture changes it. */
    public void setManualSetting() {
        if (mRequestBuilder == null) {
            return;
        }
        // Turns AE off and copies in the ISO and exposure time last reported, so the exposure
        // stops moving; if no capture has completed yet, both are 0.
        mState = 1;
        mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        mRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, mIso);
        mRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mShutterSpeed);
        updatePreview();
    }

    public void setManualAperture(float aperture) {
        if (mRequestBuilder == null) {
            return;
        }
        // Takes effect only through the rebuild in updatePreview below.
        mRequestBuilder.set(CaptureRequest.LENS_APERTURE, aperture);
        updatePreview();
    }

    public float[] getSupportedAperture() {
        try {
            // A missing key or any exception gives an empty array rather than null.
            float[] apertures = mCameraManager.getCameraCharacteristics(mCameraId)
                    .get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
            return apertures != null ? apertures : new float[0];
        } catch (Exception e) {
            return new float[0];
        }
    }

    public float getCurrentIAperture() {
        return mAperture;
    }

    public int getCurrentISO() {
        return mIso;
    }

    public long getCurrentShutterSpeed() {
        return mShutterSpeed;
    }

    public long getCurrentEvLevel() {
        return mEvLevel;
    }

    /** Adds the preview frames of the next LUMINABCE_MEASURE_DURATION ms to the 3x3 grid sums. */
    public void startMeasure() {
        // Sums and frame count are cleared so each measurement starts fresh; the first frame is
        // taken at once and the stop message is queued for the end of the window.
        java.util.Arrays.fill(mLuminanceSum, 0);
        mMeasuredFrames = 0;
        mMeasuring = true;
        addFrame();
        mActivity.mMainHandler.sendEmptyMessageDelayed(MobileDoctor_Manual_Camera_Aperture.MSG_LUMINANCE_MEASURE_STOP,
                MobileDoctor_Manual_Camera_Aperture.LUMINABCE_MEASURE_DURATION);
    }

    private void addFrame() {
        if (!mMeasuring) {
            return;
        }
        // A null bitmap adds nothing to the sums or the frame count, but the next poll is still
        // scheduled.
        Bitmap frame = mTextureView != null ? mTextureView.getBitmap() : null;
        if (frame != null) {
            int w = frame.getWidth(), h = frame.getHeight();
            for (int cell = 0; cell < 9; cell++) {
                // Samples the centre pixel of each cell: for a 300x600 bitmap, cell 5 (row 1,
                // column 2) gives x = 2*300/3+50 = 250 and y = 1*600/3+100 = 300.
                int x = (cell % 3) * w / 3 + w / 6, y = (cell / 3) * h / 3 + h / 6;
                int c = frame.getPixel(x, y);
                // Integer Rec. 601 luma, truncated per frame: a pixel (200,100,50) gives
                // (59800+58700+5700)/1000 = 124.
                mLuminanceSum[cell] += (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
            }
            mMeasuredFrames++;
        }
        // Reposts itself about every 33 ms; the chain ends only when a later call finds mMeasuring
        // false.
        mActivity.mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                addFrame();
            }
        }, 33);
    }

    public void stopMeasure() {
        // Clearing the flag ends the polling chain at its next step, so the sums no longer change
        // once the acquisition message is handled.
        mMeasuring = false;
        mActivity.mMainHandler.sendEmptyMessage(MobileDoctor_Manual_Camera_Aperture.MSG_LUMINANCE_MEASURE_ACQUISITION);
    }

    public int[] getMeaseuredLuminance() {
        int[] luminance = new int[9];
        for (int i = 0; i < 9; i++) {
            // Mean per cell over the counted frames, truncated: a sum of 1245 over 10 frames gives
            // 124; with no frames every cell is 0 instead of dividing by zero.
            luminance[i] = mMeasuredFrames > 0 ? (int) (mLuminanceSum[i] / mMeasuredFrames) : 0;
        }
        return luminance;
    }
}
