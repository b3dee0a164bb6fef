/*
 * Draws a vertical tilt bar in which a foreground bitmap marker moves up or down from the view's
 * vertical centre in proportion to the stored position. A background bitmap is stretched over the
 * padded area. setPos scales and stores a position within ±mMax, onMeasure sets the pixel travel
 * from a quarter of the display height, and onDraw combines them on each frame. Without
 * setDrawable the marker is drawn as a rectangle and no background appears.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class MobileDoctor_Manual_Inclinometer_VerticalView extends View {

    private Bitmap mBmpForeground;
    private Bitmap mBmpBackgroud;
    private RectF mRect1 = new RectF();
    private RectF mRect2 = new RectF();
    /**
     * Position range: setPos ignores values outside ±mMax, and onDraw divides by it, which setMax
     * keeps positive.
     */
    private int mMax = 1000;
    private int mPos = 0;
    /**
     * A quarter of the display height, set in onMeasure, used both as the travel at full position
     * and as the rectangle's bottom edge.
     */
    private int mProgHeight = 0;

    /**
     * Set by setDrawable once both bitmaps are decoded, and it switches onDraw from rectangle to
     * bitmaps.
     */
    private boolean mIsDrawable = false;
    private Context context;

    public MobileDoctor_Manual_Inclinometer_VerticalView(Context context) {
        super(context);
        this.context = context;
    }

    public MobileDoctor_Manual_Inclinometer_VerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MobileDoctor_Manual_Inclinometer_VerticalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void setMax(int max) {
        if (max > 0) {
            mMax = max;
            invalidate();
        }
    }

    public int getMax() {
        return mMax;
    }

    public void setDrawable(int rsid1, int rsid2) {
        mBmpForeground = BitmapFactory.decodeResource(getResources(), rsid1);
        mBmpBackgroud = BitmapFactory.decodeResource(getResources(), rsid2);
        mIsDrawable = true;
    }

    /**
     * Values beyond ±mMax are ignored and the previous position stays. Kept values are scaled to
     * 85%, so -1000 is stored as -850.
     */
    public void setPos(int pos) {
        if (pos > mMax || pos < -mMax) {
            return;
        }
        mPos = (int) (pos * 0.85);
        invalidate();
    }

    public int getPos() {
        return mPos;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect1.right = getWidth() - getPaddingRight();
        mRect1.left = getPaddingLeft();
        mRect1.bottom = mProgHeight;
        // The offset is subtracted from the centre, so positive positions move the marker up. On a
        // 1920-pixel display mProgHeight is 480; with a view 960 high, no top padding, mPos 680
        // and mMax 1000, top is 480 - 326 = 154.
        mRect1.top = (getHeight() >> 1) - (mProgHeight - getPaddingTop()) * mPos / mMax;
        mRect2.left = getPaddingLeft();
        mRect2.right = getWidth() - getPaddingRight();
        mRect2.bottom = getHeight() - getPaddingBottom();
        mRect2.top = getPaddingTop();

        int progress = getPos();

        if (progress > 0) {
            // A new Paint is created on each draw for the marker.
            Paint paint = new Paint();
            if (mIsDrawable) {
                // The bitmap sits 15 pixels right of the left padding and is centred vertically on
                // mRect1.top.
                canvas.drawBitmap(mBmpForeground, mRect1.left + 15, mRect1.top - (mBmpForeground.getHeight() >> 1), paint);
            } else {
                canvas.drawRect(mRect1, paint);
            }

        } else {
            Paint paint = new Paint();
            if (mIsDrawable) {
                canvas.drawBitmap(mBmpForeground, mRect1.left + 15, mRect1.top - (mBmpForeground.getHeight() >> 1), paint);
            } else {
                canvas.drawRect(mRect1, paint);
            }

        }

        // The background is drawn after the marker, stretched to the padded bounds held in mRect2.
        if (mIsDrawable) {
            canvas.drawBitmap(mBmpBackgroud, null, mRect2, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int dWidth = display.getWidth();
        int dHeight = display.getHeight();

        // Width defaults to 100 pixels and height to half the display height. An AT_MOST spec caps
        // each and an EXACTLY spec replaces it, while mProgHeight stays tied to the display.
        int w = 100;
        int h = dHeight >> 1;
        mProgHeight = display.getHeight() >> 2;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                w = Math.min(MeasureSpec.getSize(widthMeasureSpec), w);
                break;

            case MeasureSpec.EXACTLY:
                w = MeasureSpec.getSize(widthMeasureSpec);
                break;
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                h = Math.min(MeasureSpec.getSize(heightMeasureSpec), h);
                break;

            case MeasureSpec.EXACTLY:
                h = MeasureSpec.getSize(heightMeasureSpec);
                break;
        }

        setMeasuredDimension(w, h);
    }


}
