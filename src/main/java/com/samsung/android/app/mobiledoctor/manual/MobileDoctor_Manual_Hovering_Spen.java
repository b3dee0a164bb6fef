/*
 * Runs a manual S Pen hover test: a full-screen surface shows a diagonal chain of 45 white target
 * rectangles, and each pen hover move turns any target under it green while the path is drawn in
 * blue. A background thread keeps redrawing the surface from an offscreen bitmap, sharing the
 * point list and the targets' flags with the UI thread under mPointsLock. Once every target is
 * green, the next hover move or exit reports a pass, finishes the activity and sends the result
 * once; pass, fail and skip buttons end the test by hand the same way. Excluded tests, and devices
 * without hover pen support, finish at once with an NA or NS result.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.MobileDoctor_Utils_DragMyPoint;
import com.samsung.android.app.mobiledoctor.utils.MobileDoctor_Utils_DragMyRect;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;

import java.util.ArrayList;
import java.util.Iterator;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode = "BK1", DiagOrder = 30440 , DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Hovering_Spen extends MobileDoctorBaseActivity {


	private static final String TAG = "MobileDoctor_Manual_Hovering_Spen";
	/**
	 * onHoverEvent compares the event's meta state with AMETA_PEN_ON and the event's source with
	 * ICECREAM_AMETA_PEN_ON.
	 */
	private static final int ICECREAM_AMETA_PEN_ON = 0x6002;
	private static final int LOLLIPOP_AMETA_PEN_ON = 0x5002;
	private static final int AMETA_PEN_ON = 0x0200;
	private static final int HIDE_MENU_BAR = 0;
	/**
	 * Same value as the platform's stylus tool type, and it is compared with the tool type of
	 * pointer 0.
	 */
	private static final int TOOL_TYPE_STYLUS = 2;

	private MobileDoctor_Check_SPenHoverDiagnosisDragViewSurface myView = null;
	FrameLayout frame;
	private Thread drawThread;
	/**
	 * Setting this ends the draw thread's loop, and it is volatile because the UI thread writes it
	 * while the draw thread reads it; restarting the loop means clearing it and starting a new
	 * Thread, as resume and hover enter do.
	 */
	private volatile boolean shouldStop = false;
	/**
	 * Guards arPoints and the targets' rDraw flags, which hover events change on the UI thread
	 * while draw() reads them on the draw thread.
	 */
	private final Object mPointsLock = new Object();
	/**
	 * Static, so it outlives one instance; onCreate replaces it with the saved list or a new empty
	 * one, and onSaveInstanceState stores it under "points".
	 */
	public static ArrayList<MobileDoctor_Utils_DragMyPoint> arPoints = null;
	Iterator<MobileDoctor_Utils_DragMyRect> itr;
	/**
	 * Grows by 50 on every pass of the draw loop, so it counts frames rather than clock time; a
	 * hover exit stops the loop only after it passes 10000, i.e. after more than 200 frames, and
	 * nothing resets it.
	 */
	private int sec;
	private String mTotalResult;
	private DisplayMetrics mDisplayMetrics;
	private int HEIGHT_BASIS_SIZE = 20;
	private int WIDTH_BASIS_SIZE = 11;
	private int HEIGHT_BASIS_CROSS_SIZE = 19;
	private int WIDTH_BASIS_CROSS_SIZE = 11;
	private int HEIGHT_BASIS_CROSS = 45;
	private int WIDTH_BASIS_CROSS = 40;

	/**
	 * 20*2 + 11*2 + 45*2 + 1 = 153, the count of each kind of paint made in setPaints; the first
	 * 45 pair with targets and index 152 fills the background.
	 */
	private int TOTAL_SIZE = HEIGHT_BASIS_SIZE * 2 + WIDTH_BASIS_SIZE * 2 + HEIGHT_BASIS_CROSS * 2 + 1;
	private AlertDialog mDialog;
	/**
	 * Set by the draw thread once every target is green and read on the UI thread on hover move
	 * and exit to report a pass.
	 */
	private volatile boolean mCheckUp;
	/**
	 * Never changed from true, so onHoverEvent always takes its first branch.
	 */
	private boolean mIsWacom = true;
	/**
	 * Set when the surface must wait for the main display; onConfigurationChanged builds the
	 * surface once and clears it.
	 */
	private static boolean isNeededSetDisp = false;
	boolean isMenu = false;
	/**
	 * Makes sendDiagResult run at most once, whichever pass or button path finishes the activity.
	 */
	private boolean isSendResult = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(handleOnCreate())
			return;

		setContentView(R.layout.display_spendiagnosismain);
		setTitleDescriptionText("S-Pen hovering", null);
		isSendResult = false;

		// Until all targets are hovered the popup offers only fail and skip; draw() switches it to
		// pass, fail and skip.
		setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

		// Excluded tests finish at once with an NA result, sent once.
		if (isExceptedTest(getDiagCode())) {
			mTotalResult = "na";
			String result = "HoveringSpen||"+mTotalResult;
			finish();
			if(!isSendResult) {
				sendDiagResult(result);
				setGdResult(Defines.ResultType.NA);
				Log.d(TAG, "[total count] na");
				isSendResult = true;
			}
		} else {
			if (!DeviceInfoManager.mHoveringSpen) { // not support Spen
				mTotalResult = "NS";
				Log.i(TAG, "Not Support Spen feature - N/A");
				finish();
				if(!isSendResult) {
					// The text result says na, while setResult gets NS because mTotalResult was
					// just set to "NS".
					sendDiagResult("HoveringSpen||na");
					if (mTotalResult.contains("NS"))
						setGdResult(Defines.ResultType.NS);
					else
						setGdResult(Defines.ResultType.NA);
					Log.i(TAG, "[total count] na");
					isSendResult = true;
				}
			} else {
				frame = (FrameLayout) findViewById(R.id.frame);

				// Restores the hover path after recreation so earlier strokes are drawn again.
				if (savedInstanceState != null)
					arPoints = (ArrayList<MobileDoctor_Utils_DragMyPoint>) savedInstanceState
						.getSerializable("points");
				else
						arPoints = new ArrayList<MobileDoctor_Utils_DragMyPoint>();

				if (Common.isFolderableModels() && isSubDisplay()) {
					// The view is created later, once the configuration switches to the main display
					isNeededSetDisp = true;
				} else {
					// On API 27 and later lets the window extend into the display cutout;
					// NoSuchFieldError covers runtimes that lack the field.
					if (Build.VERSION.SDK_INT >= 27) {
						try {
							Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
							WindowManager.LayoutParams lp = getWindow().getAttributes();
							lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
							getWindow().setAttributes(lp);
						}catch(NoSuchFieldError e) {
							Log.i(TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
						}
					}

					// setPaints and surfaceCreated size the targets and background from these real
					// metrics, so they must be filled before the surface is constructed.
					mDisplayMetrics = new DisplayMetrics();

					getWindowManager().getDefaultDisplay().getRealMetrics(mDisplayMetrics);

					myView = new MobileDoctor_Check_SPenHoverDiagnosisDragViewSurface(MobileDoctor_Manual_Hovering_Spen.this);
					frame.addView(myView);
				}
			}
		}
	}

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Build.VERSION.SDK_INT >= 27) {
			try {
				Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				getWindow().setAttributes(lp);
			} catch (NoSuchFieldError e) {
				Log.i(TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
			}
		}
		// Builds the deferred surface once the configuration reports display type 0 while the flag
		// is set; clearing the flag first keeps later changes from adding a second view.
		if (SemCompat.semDisplayDeviceType(newConfig) == 0 &&
				isNeededSetDisp) {
			isNeededSetDisp = false;

			frame = (FrameLayout) findViewById(R.id.frame);

			mDisplayMetrics = new DisplayMetrics();

			getWindowManager().getDefaultDisplay().getRealMetrics(mDisplayMetrics);

			myView = new MobileDoctor_Check_SPenHoverDiagnosisDragViewSurface(MobileDoctor_Manual_Hovering_Spen.this);
			frame.addView(myView);
		}

	}
    /**
     * True only on SEP API 2802 or later when the current configuration reports display device
     * type 5.
     */
    private boolean isSubDisplay(){
		return  SEPVerManager.getSEPApiVer() >= 2802 &&
				SemCompat.semDisplayDeviceType(getResources().getConfiguration()) == 5;
	}
	/**
	 * Returns true only when the device reports no S Pen.
	 */
	public static boolean onIsNotTestDisable(Context mContext, DeviceInfoManager dim, GDBundle gdBundle) {
		if (!DeviceInfoManager.mSpen)
			return true;
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate from the saved bundle, not in onRestoreInstanceState.
		outState.putSerializable("points", arPoints);
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(handleOnResume())
			return;

		// myView is null when the test ended early or the surface is still deferred, so only an
		// existing surface restarts its draw thread.
		if (myView != null) {
			myView.resume();
		}

		// Hides the status and navigation bars in sticky immersive mode; onWindowFocusChanged
		// applies the same flags whenever focus returns.
		getWindow().getDecorView().setSystemUiVisibility(
									View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
									View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
									View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Override
	protected void onPause() {
		// Only signals the draw thread to stop; it does not wait for the thread to end.
		if (myView != null) {
			myView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mDialog != null)
			mDialog.dismiss();

		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.i(TAG, "onWindowFocusChanged : " + hasFocus);
		if (hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(
									View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
									View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
									View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Surface that holds the targets and the hover path, handles hover input and draws on its own
	 * thread. draw() copies mBitmap to the screen and then paints green targets and path lines
	 * onto mBitmap through canvas, so new marks appear on the next frame.
	 */
	public class MobileDoctor_Check_SPenHoverDiagnosisDragViewSurface extends SurfaceView implements
			SurfaceHolder.Callback, Runnable {

		SurfaceHolder	mHolder;
		private Context mContext;
		Canvas canvas;
		Bitmap mBitmap;
		private MobileDoctor_Utils_DragMyPoint point;
		private int posX;
		private int posY;
		private int rectMode;
		Message msg;
		Handler mHandler;
		private int color;
		private LinearLayout layout;

		/**
		 * Each index holds a white fill, a green fill and a black three-pixel stroke; target i
		 * uses index i of each list.
		 */
		private ArrayList<Paint> paintFs = new ArrayList<Paint>();
		private ArrayList<Paint> paintFs2 = new ArrayList<Paint>();
		private ArrayList<Paint> paintSs = new ArrayList<Paint>();
		/**
		 * The diagonal targets; rDraw marks one the pen has hovered over.
		 */
		private ArrayList<MobileDoctor_Utils_DragMyRect> rects = new ArrayList<MobileDoctor_Utils_DragMyRect>();

		/**
		 * setPaints reads the outer activity's mDisplayMetrics, so the metrics must be filled
		 * before this constructor runs.
		 */
		public MobileDoctor_Check_SPenHoverDiagnosisDragViewSurface(Context context) {
			super(context);
			mContext = context;
			mHolder = this.getHolder();
			mHolder.addCallback(this);
			setPaints();
		}

		public MobileDoctor_Check_SPenHoverDiagnosisDragViewSurface(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		private void setPaints() {

			// Usable height is the real height minus getStatusBarHeight and getActionBarHeight;
			// divided by 19 it gives twice a target's height, and the width divided by 11 gives a
			// target's width.
			float HEIGHT_BASIS_CROSS_FLOAT = (float) (mDisplayMetrics.heightPixels - getStatusBarHeight() - getActionBarHeight())
				/ HEIGHT_BASIS_CROSS_SIZE;
			float WIDTH_BASIS_CROSS_FLOAT = (float) mDisplayMetrics.widthPixels
				/ WIDTH_BASIS_CROSS_SIZE;
			// These locals shadow the outer fields of the same names: the horizontal step divides
			// the width by outer HEIGHT_BASIS_CROSS + 3 = 48, and the vertical step divides the
			// remaining height by outer WIDTH_BASIS_CROSS + 3 = 43.
			float WIDTH_BASIS_CROSS = (float) mDisplayMetrics.widthPixels
				/ (MobileDoctor_Manual_Hovering_Spen.this.HEIGHT_BASIS_CROSS + 3);
			float HEIGHT_BASIS_CROSS;
			HEIGHT_BASIS_CROSS = (mDisplayMetrics.heightPixels - getStatusBarHeight() - getActionBarHeight() - HEIGHT_BASIS_CROSS_FLOAT * 1)
				/ (MobileDoctor_Manual_Hovering_Spen.this.WIDTH_BASIS_CROSS + 3);

			rectMode = 0;

			for (int i = 0; i < TOTAL_SIZE; i++) {
				Paint tempPaintF = new Paint();
				tempPaintF.setColor(Color.WHITE);
				tempPaintF.setStyle(Paint.Style.FILL);

				Paint tempPaintF2 = new Paint();
				tempPaintF2.setColor(Color.GREEN);
				tempPaintF2.setStyle(Paint.Style.FILL);

				Paint tempPaintS = new Paint();
				tempPaintS.setStyle(Paint.Style.STROKE);
				tempPaintS.setStrokeWidth(3);
				tempPaintS.setColor(Color.BLACK);

				paintFs.add(tempPaintF);
				paintFs2.add(tempPaintF2);
				paintSs.add(tempPaintS);
			}

			// Takes the action bar height, and every target's top is shifted down by it.
			int statusBarHeight = getActionBarHeight();
			// Diagonal row of target rects
			for (int i = 0; i < MobileDoctor_Manual_Hovering_Spen.this.HEIGHT_BASIS_CROSS; i++) {

				// For a 1080-pixel-wide screen the step is 1080/48 = 22.5 and each target is about
				// 1080/11 = 98 wide, so target 44 starts at x = 990.
				int left = (int) (WIDTH_BASIS_CROSS * i);
				int top = (int) (HEIGHT_BASIS_CROSS * i) + statusBarHeight;
				Rect initRect = new Rect(
						left,
						top,
						(int) (left + WIDTH_BASIS_CROSS_FLOAT),
						(int) (top + HEIGHT_BASIS_CROSS_FLOAT / 2));
				MobileDoctor_Utils_DragMyRect temp = new MobileDoctor_Utils_DragMyRect(initRect,
						rectMode, false);
				rects.add(temp);
			}

		}

		/**
		 * Draws frame after frame with no pause until shouldStop is set, adding 50 to sec each
		 * time.
		 */
		public void run() {
			while (!shouldStop) {
				sec += 50;
				draw();
			}
		}

		@Override
		public boolean onHoverEvent(MotionEvent e) {
			int action = e.getAction();

			// A hover is drawn when any one test matches: meta state equal to AMETA_PEN_ON, source
			// equal to ICECREAM_AMETA_PEN_ON, or stylus tool type for pointer 0.
			if (mIsWacom) {
				if (e.getMetaState() == AMETA_PEN_ON
						|| e.getSource() == ICECREAM_AMETA_PEN_ON
						|| e.getToolType(0) == TOOL_TYPE_STYLUS) {
					drawByEvent(e);
				}
			} else {
				if (e.getMetaState() == AMETA_PEN_ON
						&& e.getToolType(0) == TOOL_TYPE_STYLUS) {

				} else {
					drawByEvent(e);
				}
			}

			// Every hover event is consumed, whether drawn or not.
			return true;
		}

		/**
		 * Returns the pixel size of the platform dimen navigation_bar_height, or 0 if it is
		 * missing or the lookup throws.
		 */
		public int getStatusBarHeight() {
			int result = 0;

			try {
				int resourceId = getResources().getIdentifier(
						"navigation_bar_height", "dimen", "android");
				if (resourceId > 0) {
					result = getResources().getDimensionPixelSize(resourceId);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
		}

		/**
		 * Resolves the theme's actionBarSize to pixels with the current display metrics, or 0 if
		 * it does not resolve.
		 */
		public int getActionBarHeight() {
			int actionBarHeight = 0;

			try {
				TypedValue tv = new TypedValue();
				if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
					actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getContext()
							.getResources().getDisplayMetrics());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return actionBarHeight;
		}

		private void drawByEvent(MotionEvent motion) {
			int action = motion.getAction();
			posX = (int) motion.getX();
			posY = (int) motion.getY();

			switch (action) {
				// Adds a visible blue point and marks every target containing it, all under
				// mPointsLock because the draw thread walks the same list and flags.
				case MotionEvent.ACTION_HOVER_MOVE:
					color = Color.BLUE;
					MobileDoctor_Utils_DragMyPoint pointt = new MobileDoctor_Utils_DragMyPoint(
							posX, posY, true, color);

					synchronized (mPointsLock) {
					arPoints.add(pointt);
					itr = rects.iterator();

					while (itr.hasNext()) {
						MobileDoctor_Utils_DragMyRect rect = itr.next();
						if (rect.r.contains(posX, posY)) {
							rect.rDraw = true;
						}
					}
					}
					// mCheckUp is set only by draw() after all targets turn green, so the pass
					// comes on the first move after that frame.
					if (mCheckUp) {


						Toast.makeText(MobileDoctor_Manual_Hovering_Spen.this, R.string.pass, Toast.LENGTH_SHORT).show();
						mTotalResult = "pass";
						String result = "HoveringSpen||"+mTotalResult;
						finish();
						if(!isSendResult) {
							sendDiagResult(result);
							setGdResult(Defines.ResultType.PASS);
							Log.i(TAG, "[total count] pass");
							isSendResult = true;
						}
					}
					break;

				// Restarts the draw loop if an earlier exit stopped it, then adds a point with
				// bDraw false; draw() skips that point, so the next move draws from the enter
				// position rather than from the end of the last stroke.
				case MotionEvent.ACTION_HOVER_ENTER:

					if (shouldStop) {
						shouldStop = false;
						drawThread = new Thread(this);
						drawThread.start();
					}
					MobileDoctor_Utils_DragMyPoint pointtt = new MobileDoctor_Utils_DragMyPoint(
							posX, posY, false, color);
					synchronized (mPointsLock) {
					arPoints.add(pointtt);
					itr = rects.iterator();

					while (itr.hasNext()) {
						MobileDoctor_Utils_DragMyRect rect = itr.next();
						if (rect.r.contains(posX, posY)) {
							rect.rDraw = true;
						}
					}
					}
					break;

				case MotionEvent.ACTION_HOVER_EXIT:

					// Earlier exits leave the draw loop running.
					if (sec > 10000)
						shouldStop = true;
					if (mCheckUp) {
						Toast.makeText(MobileDoctor_Manual_Hovering_Spen.this, R.string.pass, Toast.LENGTH_SHORT).show();
						mTotalResult = "pass";
						String result = "HoveringSpen||"+mTotalResult;
						finish();
						if(!isSendResult) {
							sendDiagResult(result);
							setGdResult(Defines.ResultType.PASS);
							Log.i(TAG, "[total count] pass");
							isSendResult = true;
						}
					}

					break;
				default:
			}
		}

		public void surfaceChanged(final SurfaceHolder surfaceholder, final int format,
								   final int arg1, final int arg2) {

		}

		/**
		 * Creates the offscreen bitmap at the view's size, fills it white with the last paint,
		 * outlines every target, then starts the draw thread unless one is already alive.
		 */
		public void surfaceCreated(final SurfaceHolder arg0) {

			mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas c = new Canvas();

			c.setBitmap(mBitmap);
			canvas = c;

			Rect br = new Rect(0, 0,
					mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
			canvas.drawRect(br,
					paintFs.get(paintFs.size() - 1));
			for (int i = 0; i < rects.size(); i++) {
				canvas.drawRect(rects.get(i).r, paintFs.get(i));
				canvas.drawRect(rects.get(i).r, paintSs.get(i));

			}
			if (drawThread == null || !drawThread.isAlive()) {
				drawThread = new Thread(this);
				drawThread.start();
			}

		}

		/**
		 * The first start comes from surfaceCreated; this restarts the loop only after pause or a
		 * hover exit stopped it.
		 */
		public void resume() {
			if (shouldStop) {
				shouldStop = false;
				drawThread = new Thread(this);
				drawThread.start();
			}
		}

		public void pause() {
			shouldStop = true;

		}

		public void surfaceDestroyed(final SurfaceHolder arg0) {

		}

		/**
		 * Locks the surface, clears it, copies mBitmap onto it, then under the lock paints hovered
		 * targets and the path onto mBitmap and counts the green targets.
		 */
		public void draw() {

			Canvas c = null;
			try {
				c = mHolder.lockCanvas(null);
				int initcnt = 0;

				if (c != null) {
					c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					super.draw(c);
					c.drawBitmap(mBitmap, 0, 0, null);

					synchronized (mPointsLock) {
					for (int i = 0; i < rects.size(); i++) {
						if (rects.get(i).rDraw) {
							canvas.drawRect(rects.get(i).r, paintFs2.get(i));
							canvas.drawRect(rects.get(i).r, paintSs.get(i));
							initcnt++;
						}
					}

					Paint mPaint;
					mPaint = new Paint();
					mPaint.setAntiAlias(true);
					mPaint.setDither(true);
					mPaint.setStyle(Paint.Style.STROKE);
					mPaint.setStrokeJoin(Paint.Join.ROUND);
					mPaint.setStrokeCap(Paint.Cap.ROUND);
					mPaint.setStrokeWidth(7);

					if (null != arPoints) {

						for (int i = 0; i < arPoints.size(); i++) {
							point = arPoints.get(i);

							if (point != null) {
								try {
									if (point.bDraw == false)
										continue;
									// For i = 0 the line starts and ends at the same point, giving
									// a dot; later points join to the entry before them.
									if (i == 0) {
										mPaint.setColor(point.color);

										canvas.drawLine(arPoints.get(i).x,
												arPoints.get(i).y, point.x, point.y,
												mPaint);
									} else {
										mPaint.setColor(point.color);

										canvas.drawLine(arPoints.get(i - 1).x,
												arPoints.get(i - 1).y, point.x, point.y,
												mPaint);
									}
								} catch (ArrayIndexOutOfBoundsException e) {
									e.printStackTrace();
									Log.e(TAG, "ArrayIndexOutOfBoundsException");

								}
							}
						}
					}
					}
					// initcnt counts every green target anew each frame, so with 45 targets the
					// test completes on the frame where the 45th is marked.
					if (initcnt == rects.size()) {
						mCheckUp = true;
						setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL_SKIP);
					}

				}
			} finally {

				// If posting fails with any Exception or Error, the diagnostic restarts through
				// retryDiag.
				if (c != null) {
					try {
						mHolder.unlockCanvasAndPost(c);
					} catch (final Exception e) {
						e.printStackTrace();

						Log.i(TAG, "Restart activity!!");
						retryDiag();
					} catch (Error error) {
						error.printStackTrace();

						Log.i(TAG, "Restart activity!!");
						retryDiag();
					}
				}
			}
		}

	}

	/**
	 * Builds the result record from "BK", "SPenHovering" and the result string, and hands it to
	 * setResult with the diag code.
	 */
	private void setGdResult(Defines.ResultType resultType) {
		String [] res = {"BK", "SPenHovering", Utils.getResultString(resultType)};
		String finalResult = Utils.getResultString(resultType);
		GdResultTxt gdResultTxt = new GdResultTxt(res[0], res[1], res[2]);
		GdResultTxtBuilder gdResultBuilder = new GdResultTxtBuilder(getApplicationContext(), finalResult,
				MobileDoctor_Manual_Hovering_Spen.this.getDiagCode(), "", gdResultTxt);
		setResult(resultType, gdResultBuilder);
	}

	@Override
	public void handleGdException(GDBundle gdBundle) {
		setGdResult(Defines.ResultType.NA);
	}

	@Override
	protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int resultCount) {
		setGdResult(resultType);
	}

	@Override
	public void mOnClick(View v) {
		switch (v.getId()) {
			case R.id.btn_pass:
				Toast.makeText(MobileDoctor_Manual_Hovering_Spen.this, R.string.pass, Toast.LENGTH_SHORT).show();
				mTotalResult = "pass";
				setGdResult(Defines.ResultType.PASS);
				Log.i(TAG, "[total count] pass");
				break;
			case R.id.btn_fail:
				Toast.makeText(MobileDoctor_Manual_Hovering_Spen.this, R.string.fail, Toast.LENGTH_SHORT).show();
				mTotalResult = "fail";
				setGdResult(Defines.ResultType.FAIL);
				Log.i(TAG, "[total count] fail");

				break;
			case R.id.btn_skip:
				Toast.makeText(MobileDoctor_Manual_Hovering_Spen.this, R.string.skipped, Toast.LENGTH_SHORT).show();
				mTotalResult = "skip";
				setGdResult(Defines.ResultType.USKIP);
				Log.i(TAG, "[total count] Skip");
				break;
			default:
				super.mOnClick(v);
				return;
		}
		String result = "HoveringSpen||"+mTotalResult;
		Log.i(TAG, "test pass and go to next TC");
		finish();
		if(!isSendResult) {
			sendDiagResult(result);
			isSendResult = true;
		}
	}

}
