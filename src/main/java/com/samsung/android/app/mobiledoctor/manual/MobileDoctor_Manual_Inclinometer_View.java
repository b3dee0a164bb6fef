/*
 * Draws a two-axis bubble: one foreground bitmap placed at a point whose x comes from the X
 * position and whose y comes from the Y position, both measured from the view's centre. The
 * activity feeds both setters the same clamped roll and pitch it gives the single-axis bars. Each
 * setter scales and stores its value against its own range. onMeasure sets each axis's pixel
 * travel from the display size for onDraw to use, and no background bitmap is drawn.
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

public class MobileDoctor_Manual_Inclinometer_View extends View {
    private Bitmap mBmpForeground;
    private Bitmap mBmpBackgroud;
    private RectF mRect1 = new RectF();
    private RectF mRect2 = new RectF();
    private RectF mRect3 = new RectF();
    /**
     * Horizontal travel at full X position: half the display width minus the left padding.
     */
    private int mProgWidth;
    /**
     * Separate ranges for each axis; each setter ignores values outside its own ±max, and onDraw
     * divides by both.
     */
    private int mMaxX = 1000;
    private int mMaxY = 1000;
    private int mPosX = 0;
    private int mPosY = 0;
    /**
     * Vertical travel at full Y position: a quarter of the display height.
     */
    private int mProgHeight = 0;
    private boolean mIsDrawable;

    private Context context;

    public MobileDoctor_Manual_Inclinometer_View(Context context) {
        super(context);
        this.context = context;
    }

    public MobileDoctor_Manual_Inclinometer_View(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MobileDoctor_Manual_Inclinometer_View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Decodes only a foreground bitmap, and mIsDrawable then switches onDraw from a rectangle to
     * that bitmap.
     */
    public void setDrawable(int rsid1) {
        mBmpForeground = BitmapFactory.decodeResource(getResources(), rsid1);
        mIsDrawable = true;
    }

    public void setMaxX(int max) {
        if (max > 0) {
            mMaxX = max;
            invalidate();
        }
    }

    public int getMaxX() {
        return mMaxX;
    }

    public void setMaxY(int max) {
        if (max > 0) {
            mMaxY = max;
            invalidate();
        }
    }
    public int getMaxY() {
        return mMaxY;
    }

    /**
     * Out-of-range X values are dropped and the last X is kept, while kept values scale to 85%, so
     * 500 is stored as 425. Y is handled on its own, so one axis can update while the other is
     * dropped.
     */
    public void setPosX(int pos) {
        if (pos > mMaxX || pos < -mMaxX) {
            return;
        }
        mPosX = (int) (pos * 0.85);
        invalidate();
    }

    public int getPosX() {
        return mPosX;
    }

    public void setPosY(int pos) {
        if (pos > mMaxY || pos < -mMaxY) {
            return;
        }
        mPosY = (int) (pos * 0.85);
        invalidate();
    }

    public int getPosY() {
        return mPosY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect1.right = (getWidth() >> 1);
        // x uses the horizontal bar's formula, the centre plus mProgWidth * mPosX / mMaxX in
        // integer math. For example, 540 + 540 * 425 / 1000 = 540 + 229 = 769.
        mRect1.left = mRect1.right + mProgWidth * mPosX / mMaxX;
        mRect1.bottom = getHeight() - getPaddingBottom();
        mRect1.top = getPaddingTop();
        mRect2.right = getWidth() - getPaddingRight();
        mRect2.left = getPaddingLeft();
        mRect2.bottom = mProgHeight;
        // y uses the vertical bar's formula, the centre minus (mProgHeight - top padding) * mPosY
        // / mMaxY, so a positive Y moves the marker up.
        mRect2.top = (getHeight() >> 1) - (mProgHeight - getPaddingTop()) * mPosY / mMaxY;

        int progressX = getPosX();
        int progressY = getPosY();

        if (progressX > 0 && progressY > 0) {
            if (mIsDrawable) {
                // The bitmap is centred on the point (mRect1.left, mRect2.top).
                canvas.drawBitmap(mBmpForeground, mRect1.left - (mBmpForeground.getWidth() >> 1), mRect2.top - (mBmpForeground.getHeight() >> 1), null);
            } else {
                canvas.drawRect(mRect1, null);
            }

        } else {
            if (mIsDrawable) {
                canvas.drawBitmap(mBmpForeground, mRect1.left - (mBmpForeground.getWidth() >> 1), mRect2.top - (mBmpForeground.getHeight() >> 1), null);
            } else {
                canvas.drawRect(mRect1, null);
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int dWidth = display.getWidth();

        int w = display.getWidth();
        int h = display.getHeight();
        // Height defaults to half the display height and width to the full display width. AT_MOST
        // caps each default and EXACTLY replaces it, while the travel values stay tied to the
        // display.
        h = h >> 1;
        mProgWidth = (w / 2) - getPaddingLeft();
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
