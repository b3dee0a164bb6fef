package com.samsung.android.app.mobiledoctor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * The device's surface where Robolectric's differs: as a device does once the attached view has its size, the
 * surface is created (its callbacks' surfaceCreated, then surfaceChanged with that size), and it gives the view
 * a canvas to draw on (Robolectric's gives none). robolectric.properties gives it to the tests and the start
 * command alike.
 */
@Implements(SurfaceView.class)
public class DeviceSurfaceShadow extends ShadowSurfaceView {
    @RealObject
    private SurfaceView mSurfaceView;
    private boolean mCreated;
    private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return mHolder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        mSurfaceView.getViewTreeObserver().addOnPreDrawListener(() -> {
            if (!mCreated && mSurfaceView.getWidth() > 0 && mSurfaceView.getHeight() > 0) {
                mCreated = true;
                for (SurfaceHolder.Callback callback : new ArrayList<>(mHolder.getCallbacks())) callback.surfaceCreated(mHolder);
                mHolder.emitSurfaceChanged(mHolder.getRequestedFormat(), mSurfaceView.getWidth(), mSurfaceView.getHeight());
            }
            return true;
        });
    }
}
