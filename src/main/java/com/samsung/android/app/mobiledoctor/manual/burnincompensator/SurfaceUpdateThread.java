/*
 * Runs a background loop that keeps locking the given SurfaceView's canvas, drawing a fully
 * transparent colour and posting the frame, until the surface can no longer be locked. Before the
 * loop starts, the constructor switches off SurfaceView's internal DEBUG flag through reflection.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Field;

public class SurfaceUpdateThread extends Thread {
    public static final String TAG = "MobileDoctorManualBurnInCalTest";

    private SurfaceView mSurfaceView;

    public SurfaceUpdateThread(SurfaceView mSurfaceView) {
        this.mSurfaceView = mSurfaceView;
        Log.d("SurfaceUpdateThread", "SurfaceUpdateThread()");
        disableSurfaceViewLogging();
    }

    @Override
    public void run() {
        Log.d("SurfaceUpdateThread", "run()");
        while (true) {
            // The holder is fetched again on every pass and also serves as the lock object around
            // drawing.
            SurfaceHolder holder = mSurfaceView.getHolder();
            Canvas canvas = holder.lockCanvas();

            try {
                synchronized (holder) {
                    canvas.drawARGB(0, 0, 0, 0);
                }
            } finally {
                // Stop once the surface can no longer be locked
                if (canvas == null) {
                    // When lockCanvas yields null, this return ends the thread. Returning from
                    // finally also drops any exception thrown in the try block.
                    return;
                }
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
    private void disableSurfaceViewLogging() {
        try {
            // Reads SurfaceView's private static DEBUG field by reflection; set takes a null
            // target because the field is static. If the field is missing or cannot be accessed,
            // the exception is only logged and the view still works.
            Field field = SurfaceView.class.getDeclaredField("DEBUG");
            field.setAccessible(true);
            field.set(null, false);
            Log.i(TAG, "SurfaceView debug disabled");
        } catch (Exception e) {
            Log.e(TAG, "while trying to disable debug in SurfaceView",e);
        }
    }
}
