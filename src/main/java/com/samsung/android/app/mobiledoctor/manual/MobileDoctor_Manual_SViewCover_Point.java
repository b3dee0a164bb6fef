/*
 * Draws one filled, anti-aliased circle at a set center and radius in the paint's current color,
 * black by default. setColor repaints at once, while setPoint and setRadius take effect only on
 * the next draw.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MobileDoctor_Manual_SViewCover_Point extends View {
	/** X,Y point */
	private float x, y;
	/** radius */
	private float radius;
	/** paint */
	private Paint mPaint;
	private int mScreenWidth;
	private int mScreenHeight;

	public MobileDoctor_Manual_SViewCover_Point(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MobileDoctor_Manual_SViewCover_Point(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MobileDoctor_Manual_SViewCover_Point(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.BLACK);
	}

	/**
	 * Coordinates are in view pixels, as onDraw uses them directly. No invalidate is called, so
	 * callers set the color afterwards or otherwise force a redraw.
	 */
	public void setPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(x, y, radius, mPaint);
	}
}
