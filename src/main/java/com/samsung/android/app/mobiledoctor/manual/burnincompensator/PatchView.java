/*
 * Image view that displays a bitmap decoded from a file path. On creation it sets the host window
 * to stay on and to show over the lock screen.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

import com.samsung.android.app.mobiledoctor.manual.MobileDoctorManualBurnInCalTest;

public class PatchView extends AppCompatImageView {
    private final MobileDoctorManualBurnInCalTest mainActivity;
    Bitmap mBitmap = null;

    public PatchView(MobileDoctorManualBurnInCalTest mainActivity, Context context) {
        super(context);
        this.mainActivity = mainActivity;

        this.mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }



    /**
     * Recycles the previous bitmap before decoding the new one, so the old pixels are freed. If
     * decoding fails, decodeFile returns null and the view is cleared.
     */
    public void setImage(String path){

        if(this.mBitmap != null){

            this.mBitmap.recycle();
            this.mBitmap = null;

        }

        this.mBitmap = BitmapFactory.decodeFile(path);
        setImageBitmap(mBitmap);
        invalidate();

    }
}
