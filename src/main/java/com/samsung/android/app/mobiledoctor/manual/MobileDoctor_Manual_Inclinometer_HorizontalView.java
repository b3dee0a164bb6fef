/*
 * Draws a horizontal tilt bar in which a foreground bitmap marker slides left or right of the
 * view's centre in proportion to the stored position. A background bitmap is stretched over the
 * padded area on top of it. setPos scales and stores a position within ±mMax, onMeasure sets the
 * pixel travel from the display width, and onDraw combines the two. Without setDrawable the marker
 * falls back to a rectangle and no background is drawn.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class MobileDoctor_Manual_Inclinometer_HorizontalView extends View {
    private Bitmap mBmpForeground;
    private Bitmap mBmpBackgroud;
    private RectF mRect1 = new RectF();
    private RectF mRect2 = new RectF();
    /**
     * Pixels the marker moves at full position: half the display width minus the left padding, set
     * in onMeasure.
     */
    private int mProgWidth;
    /**
     * Position range: setPos ignores values outside ±mMax, and onDraw divides by it, which setMax
     * keeps positive.
     */
    private int mMax = 1000;
    private int mPos = 0;
    /**
     * True once setDrawable has decoded both bitmaps; only then does onDraw use them.
     */
    private boolean mIsDrawable;

    private Context context;

    public MobileDoctor_Manual_Inclinometer_HorizontalView(Context context) {
        super(context);
        this.context = context;
    }

    public MobileDoctor_Manual_Inclinometer_HorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MobileDoctor_Manual_Inclinometer_HorizontalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void setDrawable(int rsid1, int rsid2) {
        mBmpForeground = BitmapFactory.decodeResource(getResources(), rsid1);
        mBmpBackgroud = BitmapFactory.decodeResource(getResources(), rsid2);
        mIsDrawable = true;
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

    public void setPos(int pos) {
        // Out-of-range values are dropped and the previous position stays. Kept values are scaled
        // to 85%, so 800 is stored as 680.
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
        mRect1.right = (getWidth() >> 1);
        // Marker x is the centre plus a share of mProgWidth in integer math. With mProgWidth 540,
        // mPos 680 and mMax 1000 it is 540 + 367 = 907, and negative positions move it left.
        mRect1.left = mRect1.right + mProgWidth * mPos / mMax;
        mRect1.bottom = getHeight() - getPaddingBottom();
        mRect1.top = getPaddingTop();
        mRect2.left = getPaddingLeft();
        mRect2.right = getWidth() - getPaddingRight();
        mRect2.bottom = getHeight() - getPaddingBottom();
        mRect2.top = getPaddingTop();

        int progress = getPos();

        if (progress > 0) {
            if (mIsDrawable) {
                // The bitmap is centred on the marker x and placed 13 pixels below the top
                // padding.
                canvas.drawBitmap(mBmpForeground, mRect1.left - (mBmpForeground.getWidth() >> 1), mRect1.top + 13, null);
            } else {
                canvas.drawRect(mRect1, null);
            }

        } else {
            if (mIsDrawable) {
                canvas.drawBitmap(mBmpForeground, mRect1.left - (mBmpForeground.getWidth() >> 1), mRect1.top + 13, null);

            } else {
                canvas.drawRect(mRect1, null);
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

        int w = display.getWidth();
        // Travel comes from the display width, not the measured width, so it stays the same
        // whatever width the parent grants.
        mProgWidth = (w / 2) - getPaddingLeft();

        // Width defaults to the display width, is capped by an AT_MOST spec and replaced by an
        // EXACTLY spec. Height follows the same rules with a default of 70 pixels.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                w = Math.min(MeasureSpec.getSize(widthMeasureSpec), w);
                break;

            case MeasureSpec.EXACTLY:
                w = MeasureSpec.getSize(widthMeasureSpec);
                break;
        }

        int h = 70;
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
