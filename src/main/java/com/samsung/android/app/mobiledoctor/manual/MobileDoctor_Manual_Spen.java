/*
 * Runs a manual S Pen check in which the tester traces over boxes along all four screen edges and
 * both diagonals, and the check passes once every box has been touched. Touches on the surface
 * view add stroke samples to the shared static arPoints list and flag the boxes they land in,
 * while a background thread keeps repainting the surface from an offscreen bitmap. When every box
 * is flagged, the next pen lift reports pass, and the Pass, Fail and Skip buttons can report a
 * result at any time. Excluded tests and devices without S Pen report "na" and close at once.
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
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.MobileDoctor_Utils_DragMyPoint;
import com.samsung.android.app.mobiledoctor.utils.MobileDoctor_Utils_DragMyRect;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import com.samsung.android.compat.SemCompat;

/**
 * Activity that hosts the drag surface and owns the result state; isSendResult keeps
 * sendDiagResult to one call per instance, whichever finish path runs first.
 */
@DiagnosticsUnitAnno(DiagCode = "AR0", DiagOrder = 30450, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Spen extends MobileDoctorBaseActivity {
    private static final String TAG = "Manual_Spen";
    private static final int HIDE_MENU_BAR = 0;
    private static final int DELAY_RESULT = 1;

    /**
     * Pen detection values, each compared for equality in onTouchEvent against the event's meta
     * state, source and first-pointer tool type; 2 equals MotionEvent.TOOL_TYPE_STYLUS.
     */
    private static final int AMETA_PEN_ON = 0x200;
    private static final int ICECREAM_AMETA_PEN_ON = 0x6002;
    private static final int TOOL_TYPE_STYLUS = 2;

    /**
     * Stroke samples in touch order, added on the UI thread and read on the draw thread, with both
     * sides locking on the list itself; saved to the instance bundle under "points" and restored
     * in onCreate.
     */
    static public ArrayList<MobileDoctor_Utils_DragMyPoint> arPoints = null;
    Iterator<MobileDoctor_Utils_DragMyRect> itr;

    /**
     * Set by draw() once every box is flagged, then checked on ACTION_UP to report a pass.
     */
    private boolean mCheckUp;
    /**
     * Grows by 50 for each frame of the draw loop and is never reset, so after 200 frames (past
     * 10000) each pen lift stops the loop until the next pen-down.
     */
    private int sec;

    /**
     * The only thread allowed to run the draw loop; assigning a new thread here makes any older
     * loop exit at its next check.
     */
    private volatile Thread drawThread = null;
    private MobileDoctor_Check_SPenDiagnosisDragViewSurface myView = null;
    /**
     * Set by pause() and by a late pen lift to end the loop; resume() and ACTION_DOWN clear it and
     * start a fresh thread.
     */
    private boolean shouldStop = false;
    private String mTotalResult;
    private DisplayMetrics mDisplayMetrics;


    /**
     * Box counts: 20 in each side column, 11 in the top and bottom rows.
     */
    private int HEIGHT_BASIS_SIZE = 20;
    private int WIDTH_BASIS_SIZE = 11;

    /**
     * Divisors that size the diagonal boxes; the height divisor is 19 rather than 20.
     */
    private int HEIGHT_BASIS_CROSS_SIZE = 19;
    private int WIDTH_BASIS_CROSS_SIZE = 11;

    /**
     * Boxes per diagonal, 40 each; the same values plus 3 are also the divisors for diagonal
     * spacing.
     */
    private int HEIGHT_BASIS_CROSS = 40;
    private int WIDTH_BASIS_CROSS = 40;

    /**
     * 20*2 + 11*2 + 40*2 + 1 = 143 paint sets: one for each of the 142 boxes, plus a spare last
     * one whose white fill paints the background in surfaceCreated.
     */
    private int TOTAL_SIZE = (HEIGHT_BASIS_SIZE * 2) + (WIDTH_BASIS_SIZE * 2) + (HEIGHT_BASIS_CROSS * 2) + 1;

    /**
     * Set to true and never changed in this class, so onTouchEvent always takes the pen-filter
     * branch.
     */
    private boolean mIsWacom = true;

    FrameLayout frame;
    /**
     * Static flag meaning the foldable view is waiting to be built in onConfigurationChanged.
     */
    private static boolean isNeededSetDisp;

    private boolean isSendResult = false;
    boolean isMenu = false;

    private AlertDialog mDialog;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (handleOnCreate()) {
            return;
        }

        // Reset per instance so that this activity sends its own result once.
        isSendResult = false;
            
		// Excluded tests and devices without S Pen end here with an NS result and an "na" report.
		if (isExceptedTest(getDiagCode()) || !DeviceInfoManager.mSpen) {
			Log.i(TAG, "Not Support Spen feature - N/A");

			// Runs exactly once; finish() only schedules closing, so the result is still sent
			// after it.
			do {
				mTotalResult = "na";
				setGdResult(ResultType.NS);
				String str = "Spen||" + mTotalResult;

				finish();
                if (!isSendResult) {
                    sendDiagResult(str);
                    Log.i(TAG, "[total count] na");
                    isSendResult = true;
                }
			} while (false);

			return;
		}

    	setContentView(R.layout.display_spendiagnosismain);

        setTitleDescriptionText(getResources().getString(R.string.IDS_INPUT_SUB_SPEN), getResources().getString(R.string.IDS_INPUT_SUB_SPEN_GUIDE));
        setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);

	    frame = (FrameLayout) findViewById(R.id.frame);
        // A recreated activity keeps the strokes drawn so far, while a fresh start begins with an
        // empty list.
        if (savedInstanceState != null) {
            arPoints = (ArrayList<MobileDoctor_Utils_DragMyPoint>) savedInstanceState.getSerializable("points");
        } else {
            arPoints = new ArrayList<MobileDoctor_Utils_DragMyPoint>();
        }

	    isNeededSetDisp = false;
	    // On a foldable shown on the sub display, the view is created later in onConfigurationChanged
	    if (!Common.isFolderableModels()) {
            // Lets the window extend into the short-edge display cutout so the surface covers it;
            // builds without that field throw NoSuchFieldError, which is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                try {
                    Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                    WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
                    layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    getWindow().setAttributes(layoutParams);
                } catch (NoSuchFieldError e) {
                    Log.i(TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                }
            }

	        // Real metrics must be filled before the view is built, because its constructor sizes
	        // every box from them in setPaints.
	        mDisplayMetrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getRealMetrics(mDisplayMetrics);
	        myView = new MobileDoctor_Check_SPenDiagnosisDragViewSurface(this);
	        frame.addView(myView);

	    } else if (isSubDisplay()) {
	        // View creation is deferred here, and onConfigurationChanged builds it later.
	        isNeededSetDisp = true;
	    } else {
            // Other foldable displays get the same cutout setup and immediate view creation as
            // non-foldables.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                try {
                    Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                    WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
                    layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    getWindow().setAttributes(layoutParams);
                } catch (NoSuchFieldError e) {
                    Log.i(TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                }
            }

	        mDisplayMetrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getRealMetrics(mDisplayMetrics);
	        myView = new MobileDoctor_Check_SPenDiagnosisDragViewSurface(this);
	        frame.addView(myView);
	    }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Reapplied on every configuration change, including changes that don't build the view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            try {
                Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(layoutParams);
            } catch (NoSuchFieldError e) {
                Log.i(TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
            }
        }

        // Builds the deferred view once, when the configuration reports display device type 0
        // while isNeededSetDisp is still set; clearing the flag first keeps later changes from
        // adding a second view.
        if (SemCompat.semDisplayDeviceType(newConfig) == 0 && isNeededSetDisp) {
		    isNeededSetDisp = false;
	        frame = (FrameLayout) findViewById(R.id.frame);
	        mDisplayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(mDisplayMetrics);
            myView = new MobileDoctor_Check_SPenDiagnosisDragViewSurface(this);
            frame.addView(myView);
	    }
    }

    /**
     * True only when the SEP API version is at least 2802 and the current configuration reports
     * display device type 5.
     */
    private boolean isSubDisplay() {
        return (SEPVerManager.getSEPApiVer() >= 2802 && SemCompat.semDisplayDeviceType(getResources().getConfiguration()) == 5);
    }

    /**
     * Static hook that returns true, meaning the test is disabled, when the device has no S Pen;
     * none of its parameters are used.
     */
    @SuppressWarnings({"unused", "NullableProblems"})
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdbundle) {
        return !DeviceInfoManager.mSpen;
    }

    /**
     * SurfaceView that builds the box layout and paints and is also the draw loop's Runnable;
     * touches are handled on the UI thread while draw() runs on drawThread.
     */
    public class MobileDoctor_Check_SPenDiagnosisDragViewSurface extends SurfaceView implements SurfaceHolder.Callback, Runnable {
        Bitmap mBitmap;
        Canvas canvas;
        private Context mContext;

        /**
         * Per-box paints indexed like rects: white fill for untouched boxes, green fill for
         * touched ones, and a 3px black outline.
         */
        private ArrayList<Paint> paintFs = new ArrayList<Paint>();
        private ArrayList<Paint> paintFs2 = new ArrayList<Paint>();
        private ArrayList<Paint> paintSs = new ArrayList<Paint>();

        /**
         * Target boxes in order: left column, right column, top row, bottom row, then the two
         * diagonals; each box has an rDraw flag that touches set and nothing in this class clears.
         */
        private ArrayList<MobileDoctor_Utils_DragMyRect> rects = new ArrayList<MobileDoctor_Utils_DragMyRect>();
        SurfaceHolder mHolder;
        Handler mHandler;
        private int rectTag;
        private int posX, posY;
        private int color;
        Message msg;
        private LinearLayout layout;

        /**
         * Registers for surface callbacks, which start the draw loop once the surface exists, and
         * builds the boxes from mDisplayMetrics.
         */
        public MobileDoctor_Check_SPenDiagnosisDragViewSurface(Context c) {
            super(c);
            mContext = c;
            mHolder = getHolder();
            mHolder.addCallback(this);
            setPaints();
        }

        public MobileDoctor_Check_SPenDiagnosisDragViewSurface(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        /**
         * Worked example at 1080x2400: side boxes are about 98 wide (1080/11) and 120 tall
         * (2400/20), and the top and bottom rows step 98.18 across.
         */
        private void setPaints() {
            float widthValue_h = (float) mDisplayMetrics.heightPixels / HEIGHT_BASIS_SIZE;
            float widthValue_w = (float) mDisplayMetrics.widthPixels / WIDTH_BASIS_SIZE;

            float widthValue_cross_h = (float) mDisplayMetrics.heightPixels / HEIGHT_BASIS_CROSS_SIZE;
            float widthValue_cross_w = (float) mDisplayMetrics.widthPixels / WIDTH_BASIS_CROSS_SIZE;

            // At 1080x2400 the diagonal steps are (1080 - 98.18) / 43 ≈ 22.8 across and (2400 -
            // 126.3) / 43 ≈ 52.9 down.
            float cross_gap_w = (mDisplayMetrics.widthPixels - widthValue_cross_w * 1) / (HEIGHT_BASIS_CROSS + 3);
            float cross_gap_h = (mDisplayMetrics.heightPixels - widthValue_cross_h * 1) / (WIDTH_BASIS_CROSS + 3);

            rectTag = 0;

            // Creates TOTAL_SIZE sets of three paints, so every box index i has paints at index i
            // in all three lists.
            for (int i = 0; i < TOTAL_SIZE; i++) {
                Paint paintF = new Paint();
                paintF.setColor(Color.WHITE);
                paintF.setStyle(Paint.Style.FILL);

                Paint paintF2 = new Paint();
                paintF2.setColor(Color.GREEN);
                paintF2.setStyle(Paint.Style.FILL);

                Paint paintS = new Paint();
                paintS.setStyle(Paint.Style.STROKE);
                paintS.setStrokeWidth(3f);
                paintS.setColor(Color.BLACK);

                paintFs.add(paintF);
                paintFs2.add(paintF2);
                paintSs.add(paintS);
            }

            //left
            for (int i = 0; i < HEIGHT_BASIS_SIZE; i++) {
                // Each box top is one step times i minus 1 and its bottom is exactly the next
                // box's top, so the column tiles without gaps; box 0 starts at y -1.
                Rect r = new Rect(0, (int) (widthValue_h * i) - 1, (int) widthValue_w, (int) (widthValue_h * i) - 1 + (int) widthValue_h);
                MobileDoctor_Utils_DragMyRect myR = new MobileDoctor_Utils_DragMyRect(r, rectTag, false);
                rects.add(myR);
            }

            //right
            for (int i = 0; i < HEIGHT_BASIS_SIZE; i++) {
                // Mirrors the left column against the right edge, ending at widthPixels - 1.
                Rect r = new Rect((int) (mDisplayMetrics.widthPixels - widthValue_w - 1), (int) (widthValue_h * i) - 1, mDisplayMetrics.widthPixels - 1, (int) (widthValue_h * i) - 1 + (int) widthValue_h);
                MobileDoctor_Utils_DragMyRect myR = new MobileDoctor_Utils_DragMyRect(r, rectTag, false);
                rects.add(myR);
            }
            //top

            for (int i = 0; i < WIDTH_BASIS_SIZE; i++) {
                // The top row tiles across in steps of widthValue_w the same way, starting one
                // pixel left of each step.
                Rect r = new Rect((int) (widthValue_w * i) - 1, 0, (int) (widthValue_w * i) - 1 + (int) (widthValue_w), (int) widthValue_h);
                MobileDoctor_Utils_DragMyRect myR = new MobileDoctor_Utils_DragMyRect(r, rectTag, false);
                rects.add(myR);
            }
            //bottom

            for (int i = 0; i < WIDTH_BASIS_SIZE; i++) {
                // The bottom row uses the top row's columns, ending at heightPixels - 1.
                Rect r = new Rect((int) (widthValue_w * i) - 1, (int) (mDisplayMetrics.heightPixels - widthValue_h - 1), (int) (widthValue_w * i) - 1 + (int) widthValue_w, mDisplayMetrics.heightPixels - 1);
                MobileDoctor_Utils_DragMyRect myR = new MobileDoctor_Utils_DragMyRect(r, rectTag, false);
                rects.add(myR);
            }
            //diagonal from top-left to bottom-right
            for (int i = 0; i < HEIGHT_BASIS_CROSS; i++) {
                // At 1080x2400 box 0 is about (45, 126)-(143, 189) and box 39 about (936,
                // 2188)-(1034, 2251), so the chain runs from near the top-left toward the
                // bottom-right.
                Rect r = new Rect((int) ((i + 2) * cross_gap_w), (int) (widthValue_cross_h + i * cross_gap_h), (int) ((i + 2) * cross_gap_w + (int) (widthValue_cross_w)), (int) (widthValue_cross_h + i * cross_gap_h + (int) (widthValue_cross_h / 2)));
                MobileDoctor_Utils_DragMyRect myR = new MobileDoctor_Utils_DragMyRect(r, rectTag, false);
                rects.add(myR);
            }
            //diagonal from bottom-left to top-right
            for (int i = 0; i < HEIGHT_BASIS_CROSS; i++) {
                // Uses the same columns but measures each top up from the bottom edge with a
                // 1.6-step offset; at 1080x2400 box 0 starts near y 2189 (2400 - (126.3 +
                // 1.6*52.9)).
                Rect r = new Rect((int) ((i + 2) * cross_gap_w), (int) (mDisplayMetrics.heightPixels - (widthValue_cross_h + (i + 1.6) * cross_gap_h)), (int) ((i + 2) * cross_gap_w + (int) (widthValue_cross_w)), (int) (mDisplayMetrics.heightPixels - (widthValue_cross_h + (i + 1.6) * cross_gap_h) + (int) (widthValue_cross_h / 2)));
                MobileDoctor_Utils_DragMyRect myR = new MobileDoctor_Utils_DragMyRect(r, rectTag, false);
                rects.add(myR);
            }
        }

        @Override
        public void run() {
            while (!shouldStop && Thread.currentThread() == drawThread) {
                sec += 50;
                draw();
            }
        }

        private MobileDoctor_Utils_DragMyPoint point;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Input counts when any one of meta state, source or tool type matches a pen value;
            // with mIsWacom false, only events that have both the pen meta state and the stylus
            // tool type would be ignored.
            if (mIsWacom) {
                int pen_metaState = event.getMetaState();
                int source = event.getSource();
                int tool_type = event.getToolType(0);

                if (pen_metaState == AMETA_PEN_ON
                        || source == ICECREAM_AMETA_PEN_ON
                        || tool_type == TOOL_TYPE_STYLUS) {
                    drawByEvent(event);
                }
            } else {
                int pen_metaState = event.getMetaState();
                int tool_type = event.getToolType(0);

                if (pen_metaState == AMETA_PEN_ON
                        && tool_type == TOOL_TYPE_STYLUS) {

                } else {
                    drawByEvent(event);
                }
            }
            // Always consumes the event, so touches that fail the filter are dropped rather than
            // passed on.
            return true;
        }

        /**
         * Reads only the first pointer's current coordinates; batched historical samples in a move
         * are not used.
         */
        private void drawByEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                    // A late lift can leave the loop stopped, so a new pen-down restarts drawing
                    // on a fresh thread.
                    if (shouldStop) {
                        shouldStop = false;
                        drawThread = new Thread(this);
                        drawThread.start();
                    }

                    color = Color.BLUE;
                    posX = (int) event.getX();
                    posY = (int) event.getY();

                    // bDraw false marks a stroke start, so draw() doesn't join this point to the
                    // last point of the previous stroke.
                    MobileDoctor_Utils_DragMyPoint p = new MobileDoctor_Utils_DragMyPoint(posX, posY, false, color);
                    synchronized (arPoints) {
                        arPoints.add(p);
                    }

                    // Flags every box containing the point; boxes can overlap, for example
                    // diagonal box 0 with the left column, so one sample can flag several.
                    itr = rects.iterator();

                    while (itr.hasNext()) {
                        MobileDoctor_Utils_DragMyRect temp = itr.next();
                        if (temp.r.contains(posX, posY)) {
                            temp.rDraw = true;
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    posX = (int) event.getX();
                    posY = (int) event.getY();

                    // Move samples keep the colour set on pen-down and are joined to the sample
                    // before them.
                    MobileDoctor_Utils_DragMyPoint p = new MobileDoctor_Utils_DragMyPoint(posX, posY, true, color);
                    synchronized (arPoints) {
                        arPoints.add(p);
                    }

                    itr = rects.iterator();

                    while (itr.hasNext()) {
                        MobileDoctor_Utils_DragMyRect temp = itr.next();
                        if (temp.r.contains(posX, posY)) {
                            temp.rDraw = true;
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_UP:
                    // Once sec passes 10000, lifting the pen stops the draw loop until the next
                    // pen-down.
                    if (sec > 10000) {
                        shouldStop = true;
                    }
                    // Only draw() sets mCheckUp, so a pass needs every box flagged and at least
                    // one frame drawn after that before this lift.
                    if (mCheckUp) {
                        mTotalResult = "pass";
                        setGdResult(ResultType.PASS);
                        String str = "Spen||" + mTotalResult;
                        finish();
                        if (!isSendResult) {
                            sendDiagResult(str);
                            Log.i(TAG, "[total count] pass");
                            isSendResult = true;
                        }
                    }
                    break;
            }
        }

        /**
         * Creates the offscreen bitmap at the view's size, paints the white background with the
         * spare last paint and every box white with a black outline, then starts the draw loop.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            int w = getWidth();
            int h = getHeight();
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            Bitmap bmp = Bitmap.createBitmap(w, h, conf);
            Canvas c = new Canvas();
            c.setBitmap(bmp);
            mBitmap = bmp;
            canvas = c;

            Rect r = new Rect(0, 0, mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
            canvas.drawRect(r, paintFs.get(paintFs.size() - 1));

            int viewTag = 0;
            for (int i = 0; i < rects.size(); i++) {
                canvas.drawRect(rects.get(i).r, paintFs.get(viewTag));
                canvas.drawRect(rects.get(i).r, paintSs.get(viewTag));
                viewTag++;
            }

            // Started each time the surface is created, taking over from any earlier drawThread.
            drawThread = new Thread(this);
            drawThread.start();
        }

        /**
         * Starts a new loop only if one was stopped; a loop that is still running is left alone.
         */
        public void resume() {
            if (shouldStop) {
                shouldStop = false;
                drawThread = new Thread(this);
                drawThread.start();
            }
        }

        /**
         * The running loop sees the flag and exits on its next iteration.
         */
        public void pause() {
            shouldStop = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }

        /**
         * Each frame copies the offscreen bitmap to the surface, then paints flagged boxes green
         * and redraws every stroke segment into that bitmap, so those changes reach the screen on
         * the following frame.
         */
        public void draw() {
            Canvas c = null;
            try {
                c = mHolder.lockCanvas(null);
                if (c == null) {
                    return;
                }
                // Clears the surface before the base view and the bitmap are drawn over it.
                c.drawColor(0, PorterDuff.Mode.CLEAR);
                super.draw(c);
                c.drawBitmap(mBitmap, 0, 0, null);

                int drawCount = 0;

                // Counts flagged boxes while painting them; the count is compared with
                // rects.size() below.
                for (int i = 0; i < rects.size(); i++) {
                    if (rects.get(i).rDraw) {
                        canvas.drawRect(rects.get(i).r, paintFs2.get(i));
                        canvas.drawRect(rects.get(i).r, paintSs.get(i));
                        drawCount++;
                    }
                }

                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setDither(true);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeJoin(Paint.Join.ROUND);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeWidth(7);
                // Holds the list lock for the whole pass so a touch can't add a point mid-loop;
                // every segment is drawn again on every frame.
                if (arPoints != null) {
                    synchronized (arPoints) {
                    for (int i = 0; i < arPoints.size(); i++) {
                        point = arPoints.get(i);

                        try {
                            if (point.bDraw == true) {
                                // The first sample has no predecessor, so it is joined to itself
                                // as a zero-length segment.
                                if (i == 0) {
                                    p.setColor(point.color);
                                    canvas.drawLine(arPoints.get(i).x, arPoints.get(i).y, point.x, point.y, p);
                                } else {
                                    p.setColor(point.color);
                                    canvas.drawLine(arPoints.get(i - 1).x, arPoints.get(i - 1).y, point.x, point.y, p);
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            Log.e(TAG, "ArrayIndexOutOfBoundsException");
                        }
                    }
                    }
                }
                // All 142 boxes are flagged, so the check is marked complete and Pass joins the
                // result popup; the pass itself is reported on the next pen lift.
                if (drawCount == rects.size()) {
                    mCheckUp = true;
                    setResultPopupStyle(ResultPopupStyle.PASS_FAIL_SKIP);
                }
            }
            finally {
                // If posting the frame throws, the diagnosis is restarted through retryDiag.
                if (c != null) {
                    try {
                        mHolder.unlockCanvasAndPost(c);
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                        Log.i(TAG, "Restart activity!!");
                        retryDiag();
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate can restore the strokes after the activity is recreated.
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
        if (handleOnResume()) {
            return;
        }
        // Restarts the loop stopped in onPause; myView is still null on the NS path and while the
        // foldable view is deferred.
        if (myView != null) {
            myView.resume();
        }
        // Hides the status and navigation bars and lets them reappear only briefly on a swipe, so
        // the surface can use the whole screen.
        getWindow().getDecorView().setSystemUiVisibility((View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN));
    }


    @Override
    protected void onPause() {
        // Stops the draw loop before the activity pauses.
        if (myView != null) {
            myView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
     	super.onWindowFocusChanged(hasFocus);
     	Log.i(TAG, " onWindowFocusChanged : " + hasFocus);
        // Reapplies the same full-screen flags as onResume each time the window regains focus.
        if (hasFocus) {
	        getWindow().getDecorView().setSystemUiVisibility((View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_FULLSCREEN));
        }
    }

    /**
     * Reads the epen_insert entry by running cat in /sys/class/sec/sec_epen, returning its output
     * or an empty string if the command fails.
     */
    public String getPenCheck() throws InterruptedException {
        Log.i(TAG, "getWetModeCheck");
        String cmd_cd = "cd /sys/class/sec/sec_epen";
        String cmd_cat = "cat " + "epen_insert";


        String[] args1 = {"sh", "-c", cmd_cd};

        String[] args2 = {"sh", "-c", cmd_cat};

        return shellCommand(args2);
    }

    /**
     * Runs cmd with the epen sysfs folder as its working directory, collects each stdout line
     * followed by a newline, then destroys the process; on any exception it logs and returns
     * whatever was read so far.
     */
    public String shellCommand(String[] cmd) {
        StringBuffer output = new StringBuffer();
        String line = "";

        File dir = new File("/sys/class/sec/sec_epen");

        Process p;

        try {
            p = Runtime.getRuntime().exec(cmd, null, dir);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((line = reader.readLine()) != null) {
                output.append(line + "\n");
            }
            p.destroy();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.i(TAG, "Unable to execute [" + cmd + "] command");
        }

        String multiLine = output.toString();
        Log.i(TAG, "multiLine :" + multiLine);
        return multiLine;
    }

    /**
     * Handles the Pass, Fail and Skip buttons; any other id goes to the base class and skips the
     * reporting below.
     */
    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass";
                setGdResult(ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                mTotalResult = "fail";
                setGdResult(ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                mTotalResult = "skip";
                setGdResult(ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                return;
        }

        String str = "Spen||" + mTotalResult;

        Log.i(TAG, "test pass and go to next TC");

        // finish() only schedules closing, and the isSendResult guard keeps a second click from
        // sending again.
        finish();
        if (!isSendResult) {
            sendDiagResult(str);
            isSendResult = true;
        }
    }

    /**
     * Builds the result text with fixed fields and passes it to setResult together with the diag
     * code; every result path in this activity goes through here.
     */
    private void setGdResult(ResultType resultType) {
        GdResultTxt gdResultTxt = new GdResultTxt("AR", "SPen", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt));
    }

    /**
     * Any GD exception is recorded as NA.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(ResultType.NA);
    }

    /**
     * The bundle and index are ignored, and only the result type is used.
     */
    @Override
    protected void setGdResult(ResultType resultType, GDBundle bundle, int i) {
        setGdResult(resultType);
    }
}
